/*
 * Stand-in for the printer on the far end of Robolectric's Bluetooth socket (tests and the example
 * only). It takes the module's bytes through the socket's output stream and keeps what it printed,
 * answers the mode and status questions, frames its answers in protocol mode and sends head, paper
 * and battery reports there on its caller's word, and can drop the link. Its answers go out from
 * one long-lived thread of its own. Commands are the ones the printer SDK stand-in sends.
 */
package com.fennovex.datecsprinter.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

public class PrinterDevice {
    private final boolean mProtocol;
    private final PipedOutputStream mToModule;
    private final BlockingQueue<byte[]> mAnswers = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream mLink = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mCommands = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mText = new ByteArrayOutputStream();
    private boolean mFramed;
    private boolean mDropped;

    public int codeTable = -1;
    public int selfTests;
    public int status;
    public final List<Integer> feeds = new ArrayList<>();
    /** Each printed image, a row a line: '#' for a dot, '.' for none. */
    public final List<String> images = new ArrayList<>();

    /**
     * Attaches to the socket before the module asks for its streams.
     */
    public PrinterDevice(BluetoothSocket socket, boolean protocol) {
        mProtocol = protocol;
        ShadowBluetoothSocket shadow = shadowOf(socket);
        mToModule = shadow.getInputStreamFeeder();
        shadow.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                receive(b, off, len);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
                dropLink();
            }
        });
        Thread sender = new Thread(this::sendAnswers, "printer-device");
        sender.setDaemon(true);
        sender.start();
    }

    /** The text bytes printed so far. */
    public synchronized byte[] text() {
        return mText.toByteArray();
    }

    /** Sends a report in protocol mode: 'H' head overheated, 'P' has paper, 'B' low battery. */
    public synchronized void report(char type, boolean value) {
        if (mFramed) {
            answer(0, new byte[]{(byte) type, (byte) (value ? 1 : 0)});
        }
    }

    public synchronized void dropLink() {
        if (!mDropped) {
            mDropped = true;
            mAnswers.add(new byte[0]);
        }
    }

    private void sendAnswers() {
        try {
            for (byte[] a; (a = mAnswers.take()).length > 0; ) {
                mToModule.write(a);
                mToModule.flush();
            }
            mToModule.close();
        } catch (IOException | InterruptedException e) {
            // The module's end is gone.
        }
    }

    private void answer(int channel, byte[] payload) {
        if (!mFramed) {
            mAnswers.add(payload);
            return;
        }
        byte[] frame = new byte[4 + payload.length];
        frame[0] = 0x02;
        frame[1] = (byte) channel;
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        mAnswers.add(frame);
    }

    private synchronized void receive(byte[] b, int off, int len) throws IOException {
        if (mDropped) {
            throw new IOException("The link is down");
        }
        mLink.write(b, off, len);
        byte[] link = mLink.toByteArray();
        int pos = 0;
        if (!mFramed) {
            // Unframed, the mode question comes alone, so the rest of the link is framed after it.
            mCommands.write(link, 0, link.length);
            pos = link.length;
            runCommands();
        }
        while (mFramed && link.length - pos >= 4) {
            int size = u16(link, pos + 2);
            if (link.length - pos < 4 + size) {
                break;
            }
            mCommands.write(link, pos + 4, size);
            pos += 4 + size;
            runCommands();
        }
        mLink.reset();
        mLink.write(link, pos, link.length - pos);
    }

    private void runCommands() {
        byte[] c = mCommands.toByteArray();
        int pos = 0;
        for (int used; pos < c.length && (used = command(c, pos)) > 0; ) {
            pos += used;
        }
        mCommands.reset();
        mCommands.write(c, pos, c.length - pos);
    }

    /** Runs the command at i and gives its length, or 0 while it is incomplete. */
    private int command(byte[] c, int i) {
        int n = c.length - i;
        int b0 = c[i] & 0xFF;
        int b1 = n > 1 ? c[i + 1] & 0xFF : -1;
        if (b0 == 0x1B && b1 == '?') {
            answer(1, new byte[]{(byte) (mProtocol ? 'P' : 'R')});
            mFramed = mProtocol;
            return 2;
        }
        if (b0 == 0x1B && (b1 == 0x74 || b1 == 0x4A) || b0 == 0x10 && b1 == 0x04) {
            if (n < 3) {
                return 0;
            }
            if (b1 == 0x74) {
                codeTable = c[i + 2] & 0xFF;
            } else if (b1 == 0x4A) {
                feeds.add(c[i + 2] & 0xFF);
            } else {
                answer(1, new byte[]{(byte) status});
            }
            return 3;
        }
        if (b0 == 0x1D && (b1 == 0x28 || b1 == 0x76)) {
            int head = b1 == 0x28 ? 5 : 8;
            if (n < head) {
                return 0;
            }
            int size = b1 == 0x28 ? u16le(c, i + 3) : u16le(c, i + 4) * u16le(c, i + 6);
            if (n < head + size) {
                return 0;
            }
            if (b1 == 0x28) {
                selfTests++;
            } else {
                images.add(raster(Arrays.copyOfRange(c, i + head, i + head + size), u16le(c, i + 4)));
            }
            return head + size;
        }
        if (n == 1 && (b0 == 0x1B || b0 == 0x10 || b0 == 0x1D)) {
            return 0;
        }
        mText.write(b0);
        return 1;
    }

    private static String raster(byte[] dots, int rowBytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < dots.length * 8; i++) {
            if (i > 0 && i % (rowBytes * 8) == 0) {
                out.append('\n');
            }
            out.append((dots[i / 8] & (0x80 >> (i % 8))) != 0 ? '#' : '.');
        }
        return out.toString();
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }

    private static int u16le(byte[] b, int i) {
        return b[i] & 0xFF | (b[i + 1] & 0xFF) << 8;
    }
}
