/*
 * Stand-in for the printer maker's SDK class of this name, which no registry serves: a small
 * working replacement with only the members this module calls. Each call becomes ESC/POS bytes
 * on the output stream. A reader thread takes the printer's answers off the input stream and tells
 * the ConnectionListener when the link ends or fails.
 */
package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Printer {
    private static final int ANSWER_TIMEOUT_SECONDS = 5;

    public interface ConnectionListener {
        void onDisconnect();
    }

    private final InputStream mIn;
    private final OutputStream mOut;
    private final BlockingQueue<Integer> mAnswers = new LinkedBlockingQueue<>();
    private volatile ConnectionListener mConnectionListener;

    public Printer(InputStream in, OutputStream out) {
        mIn = in;
        mOut = out;
        Thread reader = new Thread(this::readAnswers, "printer-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readAnswers() {
        try {
            for (int b; (b = mIn.read()) >= 0; ) {
                mAnswers.add(b);
            }
        } catch (IOException e) {
            // The link failed; handled as its end.
        }
        mAnswers.add(-1);
        ConnectionListener listener = mConnectionListener;
        if (listener != null) {
            listener.onDisconnect();
        }
    }

    public void setConnectionListener(ConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void selectCodetable(int table) throws IOException {
        mOut.write(new byte[]{0x1B, 0x74, (byte) table});
    }

    public void printTaggedText(String text, String charset) throws IOException {
        mOut.write(text.getBytes(charset));
    }

    /**
     * Sends the image as a 1-bit raster (GS v 0), one bit per pixel, set where the pixel is opaque
     * and dark. This stand-in neither compresses, aligns nor dithers.
     */
    public void printCompressedImage(int[] argb, int width, int height, int align, boolean dither)
            throws IOException {
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int luma = (299 * (p >> 16 & 0xFF) + 587 * (p >> 8 & 0xFF) + 114 * (p & 0xFF)) / 1000;
                if ((p >>> 24) >= 128 && luma < 128) {
                    raster[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        mOut.write(new byte[]{0x1D, 0x76, 0x30, 0,
                (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)});
        mOut.write(raster);
    }

    public void feedPaper(int lines) throws IOException {
        mOut.write(new byte[]{0x1B, 0x4A, (byte) lines});
    }

    public void printSelfTest() throws IOException {
        mOut.write(new byte[]{0x1D, 0x28, 0x41, 2, 0, 0, 2});
    }

    /**
     * Asks the printer (DLE EOT 1) and returns the byte it answers.
     */
    public int getStatus() throws IOException {
        mOut.write(new byte[]{0x10, 0x04, 0x01});
        mOut.flush();
        Integer status;
        try {
            status = mAnswers.poll(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (status == null) {
            throw new IOException("The printer did not answer");
        }
        if (status < 0) {
            mAnswers.add(-1);
            throw new IOException("The printer is disconnected");
        }
        return status;
    }

    public void flush() throws IOException {
        mOut.flush();
    }

    public void close() {
        try {
            mOut.close();
            mIn.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
