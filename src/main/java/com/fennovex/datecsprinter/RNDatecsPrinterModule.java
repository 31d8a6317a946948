/*
 * React Native module that exposes a Datecs Bluetooth printer to JavaScript through one current
 * PrinterSession at a time. connect builds the session on a background thread, registers it as
 * current before the blocking Bluetooth connect, and resolves with the session id. print,
 * printSelfTest and getStatus look up the current open session on the caller thread, then do the
 * printer I/O on a fresh thread and settle the promise there. Printer state changes come back
 * through SessionListener and are emitted as "status" device events tagged with the session id.
 * disconnect and host destruction clear the current session and close it.
 */
package com.fennovex.datecsprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.datecs.api.printer.Printer;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.Set;

public class RNDatecsPrinterModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String LOG_TAG = "RNDatecsPrinterModule";
    /**
     * Rejection codes shared by several methods; the print, self-test and status tasks pass their
     * own literal codes instead.
     */
    private static final String ERROR_CONNECT_ERROR = "CONNECT_ERROR";
    private static final String ERROR_NOT_CONNECTED_ERROR = "NOT_CONNECTED_ERROR";
    private static final String ERROR_SESSION_STARTED_ERROR = "SESSION_STARTED_ERROR";
    private static final String ERROR_DISCONNECT_ERROR = "DISCONNECT_ERROR";

    private final ReactApplicationContext reactContext;
    private final ReactPrinterWrapperSerializer serializer;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Read and written only through the synchronized getter and setter, which lock the module
     * instance, the same monitor that connect's check-and-set block holds.
     */
    private PrinterSession mPrinterSession;

    /**
     * Work that runTask runs on a background thread; runTask only logs what escapes, so each task
     * must settle its own promise.
     */
    private interface PrinterRunnable {
        void run() throws IOException;
    }

    public RNDatecsPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
        // Registration is what lets onHostDestroy close a session left open when the host goes
        // away.
        reactContext.addLifecycleEventListener(this);
        // Per the Android API this is null on hardware without Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        serializer = new ReactPrinterWrapperSerializer();
    }

    /**
     * The first check is a cheap early rejection on the caller thread, made without starting a
     * thread; the authoritative check is repeated under the lock inside the worker.
     */
    @ReactMethod
    public void connect(final String address, final Promise promise) {

        // Refuse while a session is open
        if (getCurrentSession() != null) {
            if (promise != null) {
                promise.reject(ERROR_SESSION_STARTED_ERROR, "close the session first.");
            }
            return;
        }

        // Perform connection in separate thread
        new Thread(new Runnable() {
            public void run() {
                Log.d(LOG_TAG, "Connecting to " + address + "...");
                // Every attempt gets a fresh session with a new random id, which tags all of its
                // events and is what the promise resolves with.
                final PrinterSession session = new PrinterSession(address, mBluetoothAdapter);
                final String sessionId = session.getId();

                try {
                    // Made current before connecting, so disconnect() can reach a session that is
                    // still connecting. Checked again here, so two connects can't both take it.
                    synchronized (RNDatecsPrinterModule.this) {
                        if (getCurrentSession() != null) {
                            if (promise != null) {
                                promise.reject(ERROR_SESSION_STARTED_ERROR, "close the session first.");
                            }
                            // The new session was never connected or stored, so nothing needs
                            // closing when it loses the race.
                            return;
                        }
                        setCurrentSession(session);
                    }
                    // Blocks until the socket and printer streams are set up. Each listener
                    // callback captures this session's id, so events from an older session still
                    // carry that session's id even after a newer one is current.
                    session.connect(new SessionListener() {
                        @Override
                        public void onBatteryStateChanged(boolean lowBattery) {
                            sendStatus(serializer.getLowBatteryEvent(sessionId, lowBattery));
                        }

                        @Override
                        public void onThermalHeadStateChanged(boolean overheated) {
                            sendStatus(serializer.getThermalHeadEvent(sessionId, overheated));
                        }

                        @Override
                        public void onPaperStateChanged(boolean hasPaper) {
                            sendStatus(serializer.getPaperEvent(sessionId, hasPaper));
                        }

                        @Override
                        public void onDisconnected() {
                            sendStatus(serializer.getDisconnectedEvent(sessionId));
                        }
                    });

                    // Reached only after PrinterSession.connect returned normally, so the printer
                    // exists unless it was closed since; the result looks like {sessionId:
                    // "<uuid>"}.
                    if (promise != null) {
                        promise.resolve(serializer.getConnectedResult(sessionId));
                    }
                } catch (Exception e) {
                    // Catches the IOException from PrinterSession.connect, including the one
                    // thrown when disconnect closed the session mid-connect. In that case the
                    // session is no longer current, so closeSession only calls disconnect, which
                    // returns at once because the session is already closed.
                    error("connect exception: " + e.getMessage());
                    if (promise != null) promise.reject(ERROR_CONNECT_ERROR, e);

                    // After a failed connect, clearing the session here lets a later connect call
                    // pass the "session started" checks.
                    closeSession(session);
                }
            }
        }).start();
    }

    /**
     * Runs synchronously on the caller thread. It resolves "DISCONNECTED" even with no current
     * session, since closeSession ignores null. During a connect it marks the session closed, and
     * the connecting thread then closes its own socket and rejects with CONNECT_ERROR.
     */
    @ReactMethod
    public void disconnect(final Promise promise) {
        try {

            closeSession(getCurrentSession());
            if (promise != null) promise.resolve("DISCONNECTED");
        } catch (Exception e) {
            if (promise != null) promise.reject(ERROR_DISCONNECT_ERROR, e);
        }
    }

    /**
     * val is tagged text; img is an array of numbers, each one byte of an encoded image file, and
     * it may be null or empty for text only.
     */
    @ReactMethod
    public void print(final String val, final ReadableArray img, final Promise promise) {
        final PrinterSession session = getConnectedSession(promise);
        if (session == null) {
            return;
        }

        runTask(new PrinterRunnable() {
            public void run() throws IOException {
                Printer printer = session.getPrinter();
                // The session was open when checked on the caller thread but may have closed
                // since, or may still be connecting, when the printer is not yet created; either
                // way this rejects as not connected.
                if (printer == null) {
                    if (promise != null) {
                        promise.reject(ERROR_NOT_CONNECTED_ERROR, "Not connected.");
                    }
                    return;
                }

                // Any failure inside, including a failed image decode, rejects with PRINT_ERROR,
                // so runTask's own handlers see nothing from this block.
                try {
                    int imgW = 0;
                    int imgH = 0;
                    int[] imgData = null;

                    // The (byte) cast keeps the low 8 bits, so JS values in either 0..255 or
                    // -128..127 both work: 255 and -1 both become the byte 0xFF.
                    if (img != null && img.size() > 0)
                    {
                        // get image from react native.
                        byte[] imgBytes = new byte[img.size()];
                        for (int i = 0; i < img.size(); i++) {
                            imgBytes[i] = (byte)img.getInt(i);
                        }

                        // get binary data
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // Returns null when the bytes are not a decodable image, so the getWidth
                        // call below then throws, and that ends as a PRINT_ERROR rejection.
                        Bitmap image = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opt);

                        // get bitmap info and calc width/height
                        imgW = image.getWidth();
                        imgH = image.getHeight();
                        // One ARGB int per pixel, row-major with a stride of imgW; for example, a
                        // 384×200 image gives 76800 ints.
                        imgData = new int[imgW * imgH];

                        image.getPixels(imgData, 0, imgW, 0, 0, imgW, imgH);
                        // The pixels were copied into imgData, so the bitmap can be released
                        // before printing.
                        image.recycle();
                    }

                    // replace some romanian characters
                    String text = val.replace("\u021B", "\u0163")
                            .replace("\u021A", "\u0162")
                            .replace("\u0219", "\u015f")
                            .replace("\u0218", "\u015e");

                    // select cp
                    printer.selectCodetable(14);

                    // print the given string
                    printer.printTaggedText(text, "windows-1250");
                    // Text goes out before the image and is flushed on its own. Above, the
                    // comma-below letters ț Ț ș Ș were mapped to their cedilla forms because
                    // windows-1250, the encoding handed to printTaggedText, has only the cedilla
                    // letters.
                    printer.flush();

                    // print the given decoded image if needed
                    if (imgData != null) {
                        // Printed only when an image was supplied and decoded; it is flushed
                        // before the paper feed.
                        printer.printCompressedImage(imgData, imgW, imgH, 0, false);
                        printer.flush();
                    }

                    // feed paper to push the receipt out
                    printer.feedPaper(110);

                    // Flush data
                    printer.flush();

                    // Resolves only after the final flush has returned.
                    if (promise != null) {
                        promise.resolve("PRINT_COMPLETED");
                    }
                } catch (Exception e) {
                    if (promise != null) {
                        promise.reject("PRINT_ERROR", e);
                    }
                }
            }
        });
    }

    /**
     * Same pattern as print: the session is checked on the caller thread, and the printer is
     * fetched and used on the task thread.
     */
    @ReactMethod
    public void printSelfTest(final Promise promise) {
        final PrinterSession session = getConnectedSession(promise);
        if (session == null) {
            return;
        }

        runTask(new PrinterRunnable() {
            public void run() throws IOException {
                Printer printer = session.getPrinter();
                if (printer == null) {
                    if (promise != null) {
                        promise.reject(ERROR_NOT_CONNECTED_ERROR, "Not connected.");
                    }
                    return;
                }

                try {
                    printer.printSelfTest();
                    printer.flush();

                    if (promise != null) {
                        promise.resolve("PRINT_SELF_TEST_COMPLETED");
                    }
                } catch (Exception e) {
                    if (promise != null) {
                        promise.reject("PRINT_SELF_TEST_ERROR", e);
                    }
                }
            }
        });
    }

    /**
     * Resolves {status: n} with the printer's raw status integer; no bits are interpreted here.
     */
    @ReactMethod
    public void getStatus(final Promise promise) {
        final PrinterSession session = getConnectedSession(promise);
        if (session == null) {
            return;
        }

        runTask(new PrinterRunnable() {
            public void run() throws IOException {
                Printer printer = session.getPrinter();
                if (printer == null) {
                    if (promise != null) {
                        promise.reject(ERROR_NOT_CONNECTED_ERROR, "Not connected.");
                    }
                    return;
                }

                try {
                    int status = printer.getStatus();
                    if (promise != null) {
                        promise.resolve(serializer.getStatus(status));
                    }
                } catch (Exception e) {
                    if (promise != null) {
                        promise.reject("GET_STATUS_ERROR", e);
                    }
                }
            }
        });
    }

    /**
     * Needs no session and runs on the caller thread. It resolves {items: [...]} with one
     * {address, bounded, name} map per bonded device, or an empty items array when nothing is
     * paired.
     */
    @ReactMethod
    public void getPairedDevices(final Promise promise) {

        final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        final DeviceCollection col = new DeviceCollection();

        for (BluetoothDevice b : bondedDevices) {
            col.add(b.getName(), b.getAddress());
        }

        promise.resolve(serializer.serialize(col));
    }

    /**
     * Returns the current session only while it is open; otherwise it rejects with
     * NOT_CONNECTED_ERROR and returns null, so callers just return. A session that is still
     * connecting passes this check, which is why each task checks the printer again.
     */
    private PrinterSession getConnectedSession(final Promise promise) {
        final PrinterSession session = getCurrentSession();
        if (session == null || session.getIsClosed()) {
            if (promise != null) {
                promise.reject(ERROR_NOT_CONNECTED_ERROR, "Not connected");
            }
            return null;
        }
        return session;
    }


    /**
     * Synchronized on the module, so it and getCurrentSession are atomic with connect's
     * check-and-set block.
     */
    private synchronized void setCurrentSession(PrinterSession session) {
        mPrinterSession = session;
    }

    private synchronized PrinterSession getCurrentSession() {
        return mPrinterSession;
    }

    private void error(String message) {
        Log.w(LOG_TAG, message);
    }

    /**
     * Starts a new thread per task; tasks are not queued or ordered against each other. Exceptions
     * are only printed and logged, and the promise is never touched here.
     */
    private void runTask(final PrinterRunnable task) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (IOException e) {
                    e.printStackTrace();
                    error("I/O error occurs: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    error("Critical error occurs: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Clears the current slot only if it still holds this session, so closing a stale session from
     * a failed connect never drops a newer one. disconnect may run more than once, since
     * PrinterSession.close returns early when already closed.
     */
    private void closeSession(PrinterSession session) {
        if (session == null) {
            return;
        }

        if (getCurrentSession() == session) {
            setCurrentSession(null);
        }
        session.disconnect();
    }

    @Override
    public String getName() {
        // The name under which JavaScript finds this module among the native modules.
        return "RNDatecsPrinter";
    }

    /**
     * Every event kind goes out under the one "status" event name; listeners tell them apart by
     * the map's type field.
     */
    private void sendStatus(WritableMap status) {
        Log.d(LOG_TAG, "send status");
        sendEvent(reactContext, "status", status);
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Nothing happens on resume or pause, so a session stays open while the app is in the
     * background.
     */
    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    /**
     * Closes whatever session is current; exceptions are logged so that teardown continues.
     */
    @Override
    public void onHostDestroy() {
        Log.d(LOG_TAG, "cleanup");
        try {
            closeSession(getCurrentSession());
        } catch (Exception ex) {
            Log.w(LOG_TAG, "errors on cleanup", ex);
        }
    }
}
