/*
 * Robolectric tests of RNDatecsPrinterModule's promise results and status events. Each test builds
 * the module from RNDatecsPrinterPackage and attaches a PrinterDevice to the socket for the shared
 * address before connecting. It then calls module methods through JsSide.call, which blocks until
 * the promise resolves or gives "rejected CODE". The PrinterDevice flag picks raw or protocol mode
 * for each test. Only status events reach the events queue, where assertEvent takes them in
 * arrival order.
 */
package com.fennovex.datecsprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fennovex.datecsprinter.stubs.JsSide;
import com.fennovex.datecsprinter.stubs.PrinterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static com.fennovex.datecsprinter.stubs.JsSide.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RNDatecsPrinterModuleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Filled from the emitter callback on whichever thread emits; being a blocking queue, it lets
     * assertEvent wait for late events.
     */
    private final BlockingQueue<ReadableMap> events = new LinkedBlockingQueue<>();
    private ReactApplicationContext context;
    private RNDatecsPrinterModule module;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        context = JsSide.context((name, data) -> {
            if (name.equals("status")) {
                events.add((ReadableMap) data);
            }
        });
        module = (RNDatecsPrinterModule) new RNDatecsPrinterPackage().createNativeModules(context).get(0);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Tests assert on this socket after module.connect, so the module's link is expected to
        // reach this same socket shadow for ADDRESS.
        socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    /**
     * Casts the resolved value to a map, so a rejected connect shows up here as a
     * ClassCastException on the "rejected CODE" string.
     */
    private String connect() throws Exception {
        return ((ReadableMap) call(p -> module.connect(ADDRESS, p))).getString("sessionId");
    }

    /**
     * Waits up to 10 seconds; a missing event leaves null and fails with a NullPointerException.
     */
    private void assertEvent(String sessionId, String type, boolean value) throws InterruptedException {
        ReadableMap event = events.poll(10, TimeUnit.SECONDS);
        assertEquals(sessionId, event.getString("sessionId"));
        assertEquals(type, event.getString("type"));
        assertEquals(value, event.getBoolean("value"));
    }

    @Test
    public void getPairedDevicesResolvesEachPairedDevice() throws Exception {
        BluetoothDevice receipts = adapter.getRemoteDevice(ADDRESS);
        BluetoothDevice kitchen = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(receipts).setName("Receipts");
        shadowOf(kitchen).setName("Kitchen");
        // Compared as sets because the bonded set gives no order.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(receipts, kitchen)));

        ReadableArray items = ((ReadableMap) call(module::getPairedDevices)).getArray("items");

        HashSet<String> got = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            ReadableMap item = items.getMap(i);
            got.add(item.getString("name") + " " + item.getString("address") + " " + item.getBoolean("bounded"));
        }
        assertEquals(new HashSet<>(Arrays.asList(
                "Receipts 00:11:22:33:44:55 true", "Kitchen 66:77:88:99:AA:BB true")), got);
    }

    @Test
    public void connectResolvesSessionIdAndRefusesASecondSession() throws Exception {
        // Kept only for its side effect of hooking the socket's streams.
        new PrinterDevice(socket, false);

        // Throws IllegalArgumentException unless the session id is in UUID form.
        UUID.fromString(connect());

        assertTrue(socket.isConnected());
        // A second connect while the first session is open is expected to reject.
        assertEquals("rejected SESSION_STARTED_ERROR", call(p -> module.connect(ADDRESS, p)));
    }

    @Test
    public void connectRejectsWhenTheLinkFails() throws Exception {
        socket.close();
        shadowOf(socket).setConnectException(new IOException("refused"));

        assertEquals("rejected CONNECT_ERROR", call(p -> module.connect(ADDRESS, p)));
    }

    @Test
    public void connectRejectsWhenThePrinterSetupFails() throws Exception {
        // Once dropped, the printer throws on every write, so the SDK's mode question (ESC ?)
        // fails during setup.
        new PrinterDevice(socket, false).dropLink();

        assertEquals("rejected CONNECT_ERROR", call(p -> module.connect(ADDRESS, p)));
    }

    @Test
    public void printSendsCodeTableTextImageAndFeed() throws Exception {
        PrinterDevice printer = new PrinterDevice(socket, false);
        connect();
        // Worked example of the 1-bit raster. In row 0, pixels 0 and 9 are black and pixel 1
        // (0x800000, luma 299*128/1000 = 38) is dark, while 0xC0C0C0 has luma 192 and stays blank.
        // Row 1 is white apart from a fully transparent pixel 0, so it has no dots. Rows are
        // padded to two bytes, giving 16 characters per row.
        BufferedImage png = new BufferedImage(10, 2, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 10; x++) {
            png.setRGB(x, 0, x == 0 || x == 9 ? 0xFF000000 : x == 1 ? 0xFF800000 : 0xFFC0C0C0);
            png.setRGB(x, 1, x == 0 ? 0x00000000 : 0xFFFFFFFF);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ImageIO.write(png, "png", file);
        JavaOnlyArray img = new JavaOnlyArray();
        for (byte b : file.toByteArray()) {
            // Pushed as unsigned 0..255 values.
            img.pushInt(b & 0xFF);
        }

        assertEquals("PRINT_COMPLETED", call(p -> module.print("\u0103\u0218\u0219\u021A\u021B", img, p)));

        assertEquals(14, printer.codeTable);
        // ă Ş ş Ţ ţ in windows-1250: the comma-below letters went out as cedilla letters.
        assertArrayEquals(new byte[]{(byte) 0xE3, (byte) 0xAA, (byte) 0xBA, (byte) 0xDE, (byte) 0xFE},
                printer.text());
        assertEquals(Arrays.asList("##.......#......\n................"), printer.images);
        assertEquals(Arrays.asList(110), printer.feeds);
    }

    @Test
    public void printRejectsWithoutSessionAndOnADroppedLink() throws Exception {
        // With no session yet, NOT_CONNECTED_ERROR is expected even with a null image.
        assertEquals("rejected NOT_CONNECTED_ERROR", call(p -> module.print("receipt", null, p)));

        PrinterDevice printer = new PrinterDevice(socket, false);
        connect();
        // After the drop, PrinterDevice throws IOException on every write, which the test expects
        // to surface as PRINT_ERROR.
        printer.dropLink();

        assertEquals("rejected PRINT_ERROR", call(p -> module.print("receipt", null, p)));
    }

    @Test
    public void printSelfTestRunsThePrintersSelfTest() throws Exception {
        PrinterDevice printer = new PrinterDevice(socket, false);
        connect();

        assertEquals("PRINT_SELF_TEST_COMPLETED", call(module::printSelfTest));
        assertEquals(1, printer.selfTests);
    }

    @Test
    public void getStatusResolvesWhatThePrinterAnswers() throws Exception {
        PrinterDevice printer = new PrinterDevice(socket, true);
        // Set before connect, which is early enough: the printer only reads it when the DLE EOT 1
        // query arrives and answers it framed on channel 1.
        printer.status = 42;
        connect();

        assertEquals(42, ((ReadableMap) call(module::getStatus)).getInt("status"));
    }

    @Test
    public void protocolModeSendsPrinterReportsAsStatusEvents() throws Exception {
        PrinterDevice printer = new PrinterDevice(socket, true);
        String sessionId = connect();

        // Each report goes out as a channel 0 frame from PrinterDevice's single sender thread, so
        // events arrive in this order. Dropping the link ends the adapter's reader, and the test
        // expects a final disconnected event.
        printer.report('H', true);
        printer.report('P', false);
        printer.report('B', true);
        printer.dropLink();

        assertEvent(sessionId, "overheated", true);
        assertEvent(sessionId, "hasPaper", false);
        assertEvent(sessionId, "lowBattery", true);
        assertEvent(sessionId, "disconnected", true);
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        // Disconnect without a session still resolves DISCONNECTED.
        assertEquals("DISCONNECTED", call(module::disconnect));

        new PrinterDevice(socket, false);
        connect();

        assertEquals("DISCONNECTED", call(module::disconnect));
        assertFalse(socket.isConnected());
        assertEquals("rejected NOT_CONNECTED_ERROR", call(p -> module.print("receipt", null, p)));
    }

    @Test
    public void disconnectWhileConnectingClosesTheLink() throws Exception {
        new PrinterDevice(socket, false);
        // blockConnect holds the connect. The helper thread waits until the socket reports
        // connected, disconnects with a null promise whose outcome is not observed, then releases
        // the connect, which must then reject and leave the socket closed.
        shadowOf(socket).blockConnect();
        new Thread(() -> {
            while (!socket.isConnected()) {
                Thread.yield();
            }
            module.disconnect(null);
            shadowOf(socket).unblockConnect();
        }).start();

        assertEquals("rejected CONNECT_ERROR", call(p -> module.connect(ADDRESS, p)));
        assertFalse(socket.isConnected());
    }

    @Test
    public void hostDestroyClosesTheSession() throws Exception {
        new PrinterDevice(socket, false);
        connect();

        // Ending the host is expected to close the session's socket without any disconnect call.
        context.onHostDestroy();

        assertFalse(socket.isConnected());
    }
}
