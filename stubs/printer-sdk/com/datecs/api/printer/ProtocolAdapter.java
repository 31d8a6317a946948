/*
 * Stand-in for the printer maker's SDK class of this name, which no registry serves: a small
 * working replacement with only the members this module calls. On creation it asks the printer
 * (ESC ?) whether it works in protocol mode; it answers 'P' for protocol or 'R' for raw. In
 * protocol mode every transfer in either direction is a frame: STX, channel, two length bytes
 * (high first), payload. Channel 1 carries the printer's commands and answers; channel 0 carries
 * the printer's reports, a type ('H' head overheated, 'P' has paper, 'B' low battery) and a value
 * byte (0 or 1).
 */
package com.datecs.api.printer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ProtocolAdapter {
    private static final int FRAME_START = 0x02;
    private static final int MAX_PAYLOAD = 0xFFFF;

    public interface PrinterListener {
        void onThermalHeadStateChanged(boolean overheated);

        void onPaperStateChanged(boolean hasPaper);

        void onBatteryStateChanged(boolean lowBattery);
    }

    public class Channel {
        private final PipedInputStream mIn = new PipedInputStream();
        private final PipedOutputStream mFeed = new PipedOutputStream();
        private final OutputStream mOut;

        private Channel(final int number) throws IOException {
            mFeed.connect(mIn);
            // Written bytes go out as one frame on each flush.
            mOut = new ByteArrayOutputStream() {
                @Override
                public synchronized void flush() throws IOException {
                    writeFrame(number, toByteArray());
                    reset();
                }
            };
        }

        public InputStream getInputStream() {
            return mIn;
        }

        public OutputStream getOutputStream() {
            return mOut;
        }
    }

    private final InputStream mIn;
    private final OutputStream mOut;
    private final boolean mProtocolEnabled;
    private final Map<Integer, Channel> mChannels = new HashMap<>();
    private volatile PrinterListener mPrinterListener;

    public ProtocolAdapter(InputStream in, OutputStream out) throws IOException {
        mIn = in;
        mOut = out;
        out.write(new byte[]{0x1B, '?'});
        out.flush();
        int mode = in.read();
        if (mode < 0) {
            throw new EOFException("The printer did not tell its mode");
        }
        mProtocolEnabled = mode == 'P';
        if (mProtocolEnabled) {
            Thread reader = new Thread(this::readFrames, "protocol-reader");
            reader.setDaemon(true);
            reader.start();
        }
    }

    public boolean isProtocolEnabled() {
        return mProtocolEnabled;
    }

    public void setPrinterListener(PrinterListener listener) {
        mPrinterListener = listener;
    }

    public synchronized Channel getChannel(int number) throws IOException {
        Channel channel = mChannels.get(number);
        if (channel == null) {
            channel = new Channel(number);
            mChannels.put(number, channel);
        }
        return channel;
    }

    public InputStream getRawInputStream() {
        return mIn;
    }

    public OutputStream getRawOutputStream() {
        return mOut;
    }

    public void close() {
        try {
            mOut.close();
            mIn.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    private void writeFrame(int channel, byte[] payload) throws IOException {
        synchronized (mOut) {
            int off = 0;
            do {
                int len = Math.min(MAX_PAYLOAD, payload.length - off);
                mOut.write(new byte[]{FRAME_START, (byte) channel, (byte) (len >> 8), (byte) len});
                mOut.write(payload, off, len);
                off += len;
            } while (off < payload.length);
            mOut.flush();
        }
    }

    private void readFrames() {
        DataInputStream in = new DataInputStream(mIn);
        try {
            while (true) {
                if (in.readUnsignedByte() != FRAME_START) {
                    continue;
                }
                int channel = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (channel == 0) {
                    report(payload);
                } else {
                    getChannel(channel).mFeed.write(payload);
                }
            }
        } catch (IOException e) {
            // The link ended: so do the channels.
        }
        synchronized (this) {
            for (Channel channel : mChannels.values()) {
                try {
                    channel.mFeed.close();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        }
    }

    private void report(byte[] payload) {
        PrinterListener listener = mPrinterListener;
        if (listener == null || payload.length < 2) {
            return;
        }
        boolean value = payload[1] != 0;
        switch (payload[0]) {
            case 'H':
                listener.onThermalHeadStateChanged(value);
                break;
            case 'P':
                listener.onPaperStateChanged(value);
                break;
            case 'B':
                listener.onBatteryStateChanged(value);
                break;
            default:
                break;
        }
    }
}
