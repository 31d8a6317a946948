package com.fennovex.datecsprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.datecs.api.printer.Printer;
import com.datecs.api.printer.ProtocolAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One Bluetooth connection to the printer at a fixed address. Once closed it stays closed, so
 * reconnecting needs a new session. mId is a random UUID that tags every event of this session.
 */
class PrinterSession {
    private static final String LOG_TAG = "RNDatecsPrinterModule";
    private BluetoothAdapter mBluetoothAdapter;
    private SessionListener mSessionListener;
    private String mAddress;
    private ProtocolAdapter mProtocolAdapter;
    private Printer mPrinter;
    private BluetoothSocket mmSocket;
    private boolean closed;
    private String mId;

    public PrinterSession(String address, BluetoothAdapter bluetoothAdapter) {
        mBluetoothAdapter = bluetoothAdapter;
        mAddress = address;
        mId = UUID.randomUUID().toString();
    }

    public synchronized Printer getPrinter() {
        return mPrinter;
    }

    public String getAddress() {
        return mAddress;
    }

    public synchronized String getId() {
        return mId;
    }

    /**
     * Blocks until the socket connects, so call it off the UI thread. If both socket attempts
     * fail, the session is closed and the first failure is rethrown. If printer setup fails, the
     * session is closed and the failure is rethrown. If the session was closed while the socket
     * was connecting, the socket is closed and an IOException is thrown.
     */
    public void connect(SessionListener listener) throws IOException {
        mSessionListener = listener;

        // Use a temporary object that is later assigned to mmSocket.
        BluetoothSocket tmp = null;

        // Get a BluetoothSocket to connect with the given
        // BluetoothDevice. Due to Android device varieties, the
        // standard method may not work on every device, so a
        // reflection-based fallback is tried as well.

        final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mAddress);

        try {
            // This is the standard Serial Port Profile UUID, looked up through the device's SDP
            // record.
            tmp = device.createRfcommSocketToServiceRecord(PRINTER_UUID);
            tmp.connect();
        } catch (Exception e) {
            try {
                Log.d(LOG_TAG, "Trying fallback... after 300ms");
                if (tmp != null) {
                    tmp.close();
                }

                Thread.sleep(300);
                // createRfcommSocket is not public API, so it is reached by reflection. It opens
                // RFCOMM channel 1 directly, without an SDP lookup.
                tmp = (BluetoothSocket) device.getClass()
                        .getMethod("createRfcommSocket", new Class[]{int.class})
                        .invoke(device, 1);

                tmp.connect();

                Log.d(LOG_TAG, "Connected");
            } catch (Exception t) {
                // If we could not connect, close the socket
                // and get out
                Log.e(LOG_TAG, "Couldn't establish Bluetooth connection!");
                try {
                    if (tmp != null) {
                        tmp.close();
                    }
                } catch (IOException closeException) {
                    Log.d(LOG_TAG, "unable to close() socket.", closeException);
                }

                this.close();
                // This rethrows e, the first failure, not the fallback's failure t.
                throw e;
            }
        }

        // Stored only after a connect call has succeeded, and only while the session is open.
        synchronized (this) {
            if (getIsClosed()) {
                tmp.close();
                throw new IOException("The session was closed while connecting");
            }
            mmSocket = tmp;
        }

        // Get the input and output streams.
        InputStream tmpIn = mmSocket.getInputStream();
        OutputStream tmpOut = mmSocket.getOutputStream();

        try {
            this.initPrinter(tmpIn, tmpOut);
        } catch (IOException e) {
            this.close();
            throw e;
        }
    }

    public void disconnect() {
        this.close();
    }

    /**
     * Set streams to printer.
     *
     * @param is Input stream.
     * @param os Output stream.
     * @throws IOException
     */
    protected void initPrinter(InputStream is, OutputStream os) throws IOException {

        Log.d(LOG_TAG, "initPrinter...");
        // Instantiate ProtocolAdapter object.
        mProtocolAdapter = new ProtocolAdapter(is, os);
        // In protocol mode, printer commands go through channel 1 and the listener below raises
        // head, paper and battery events. In raw mode none of those events are raised.
        if (mProtocolAdapter.isProtocolEnabled()) {

            Log.d(LOG_TAG, "Protocol mode is enabled");
            // Subscribe to protocol events.
            mProtocolAdapter.setPrinterListener(new ProtocolAdapter.PrinterListener() {

                @Override
                public void onThermalHeadStateChanged(boolean overheated) {
                    if (overheated) {
                        Log.d(LOG_TAG, "Thermal head is overheated");
                    }

                    // mSessionListener is set at the top of connect, before initPrinter runs. This
                    // check only matters if null was passed in.
                    if (mSessionListener != null) {
                        mSessionListener.onThermalHeadStateChanged(overheated);
                    }
                }

                @Override
                public void onPaperStateChanged(boolean hasPaper) {
                    if (!hasPaper) {
                        Log.d(LOG_TAG, "Event: Paper out");
                    }

                    if (mSessionListener != null) {
                        mSessionListener.onPaperStateChanged(hasPaper);
                    }
                }

                @Override
                public void onBatteryStateChanged(boolean lowBattery) {
                    if (lowBattery) {
                        Log.d(LOG_TAG, "Low battery");
                    }

                    if (mSessionListener != null) {
                        mSessionListener.onBatteryStateChanged(lowBattery);
                    }
                }
            });

            // Get protocol channel for printer commands
            // and instantiate printer object.
            ProtocolAdapter.Channel channel = mProtocolAdapter.getChannel(1);
            mPrinter = new Printer(channel.getInputStream(), channel.getOutputStream());

        } else {
            Log.d(LOG_TAG, "Protocol mode is disabled");
            mPrinter = new Printer(mProtocolAdapter.getRawInputStream(), mProtocolAdapter.getRawOutputStream());
        }

        // Set connection state observer. The observer will receive a notification
        // when the printer disconnects.
        mPrinter.setConnectionListener(new Printer.ConnectionListener() {

            @Override
            public void onDisconnect() {
                // Registered in both modes, so a disconnect is always forwarded to the session
                // listener.
                Log.d(LOG_TAG, "Printer has disconnected.");

                if (mSessionListener != null) {
                    mSessionListener.onDisconnected();
                }
            }
        });
    }

    /**
     * Idempotent, because the flag is set before anything is closed and a second call returns at
     * once. Resources are released in order: socket, then printer, then protocol adapter.
     */
    private synchronized void close() {
        if (getIsClosed()) {
            return;
        }

        this.setIsClosed(true);
        this.closeBluetoothConnection();
        this.closePrinterConnection();
    }

    private synchronized void closeBluetoothConnection() {
        // The field is cleared before close, so getPrinter and later calls see null from here on.
        final BluetoothSocket socket = mmSocket;
        mmSocket = null;

        if (socket != null) {
            Log.d(LOG_TAG, "Close Bluetooth socket");
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void closePrinterConnection() {
        Printer printer = mPrinter;
        mPrinter = null;

        if (printer != null) {
            Log.d(LOG_TAG, "Close Printer");
            printer.close();
        }

        // Release protocol adapter.
        ProtocolAdapter adapter = mProtocolAdapter;
        mProtocolAdapter = null;

        if (adapter != null) {
            Log.d(LOG_TAG, "Close ProtocolAdapter");
            adapter.close();
        }
    }

    /**
     * Only ever set to true, never reset.
     */
    public synchronized boolean getIsClosed() {
        return closed;
    }

    private synchronized void setIsClosed(boolean closed) {
        this.closed = closed;
    }
}
