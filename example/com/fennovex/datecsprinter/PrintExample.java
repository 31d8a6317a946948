/*
 * Runs the module end to end under Robolectric. It pairs one Bluetooth device, attaches a
 * PrinterDevice to its socket and builds the module through RNDatecsPrinterPackage. It then calls
 * the module's methods in the order a JavaScript app would, printing each promise result, each
 * emitted event and what the printer recorded. Each step goes through JsSide.call, which blocks
 * until the promise settles, so the steps run strictly one after another, with connect ahead of
 * print, status, self test and the reports.
 */
package com.fennovex.datecsprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.fennovex.datecsprinter.stubs.JsSide;
import com.fennovex.datecsprinter.stubs.PrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does a React Native app's part under Robolectric, with the stand-in printer at the far end of
 * the Bluetooth link, and prints what happens. It asserts nothing. System properties: receipt.text,
 * receipt.png (a PNG file, optional) and printer.mode (raw or protocol).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        String text = System.getProperty("receipt.text", "Receipt no. 1\nTotal: 12.50\n");
        String png = System.getProperty("receipt.png", "");
        // Any printer.mode other than exactly "protocol" selects raw mode, where the printer
        // answers 'R' to the mode question and nothing is framed.
        boolean protocol = System.getProperty("printer.mode", "protocol").equals("protocol");

        // The host: one paired printer in reach.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Receipt printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The PrinterDevice has to hook the socket's shadow before connect asks for its streams;
        // the UUID is the standard Serial Port Profile one.
        PrinterDevice printer = new PrinterDevice(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")), protocol);

        // The app: registers the package, then its JavaScript calls the module.
        ReactApplicationContext context = JsSide.context(
                (name, data) -> System.out.println("event " + name + ": " + data));
        RNDatecsPrinterModule module =
                (RNDatecsPrinterModule) new RNDatecsPrinterPackage().createNativeModules(context).get(0);
        JavaOnlyArray img = new JavaOnlyArray();
        // With no receipt.png the image array stays empty.
        if (!png.isEmpty()) {
            for (byte b : Files.readAllBytes(Paths.get(png))) {
                img.pushInt(b);
            }
        }

        call("getPairedDevices", module::getPairedDevices);
        call("connect", p -> module.connect(ADDRESS, p));
        call("print", p -> module.print(text, img, p));
        // The text bytes are decoded as windows-1250, the charset the tests expect once code table
        // 14 is selected.
        System.out.println("printer got: code table " + printer.codeTable + ", feeds " + printer.feeds
                + ", text:\n" + new String(printer.text(), "windows-1250"));
        for (String image : printer.images) {
            System.out.println("printer got an image:\n" + image);
        }
        call("getStatus", module::getStatus);
        call("printSelfTest", module::printSelfTest);
        System.out.println("printer ran its self test " + printer.selfTests + " time(s)");
        // Reports only go out once the printer is framed, so raw mode skips them; the sleep gives
        // the reader threads time to print the resulting status events before disconnecting.
        if (protocol) {
            printer.report('H', false);
            printer.report('P', false);
            printer.report('B', true);
            Thread.sleep(500);
        }
        call("disconnect", module::disconnect);
        // Leaves time for events triggered by the link's end to print before the method returns.
        Thread.sleep(500);
    }

    /**
     * Prints what the promise resolved with, or "rejected CODE"; JsSide.call throws if nothing
     * settles within 10 seconds.
     */
    private static void call(String method, Consumer<Promise> call) throws Exception {
        System.out.println(method + ": " + JsSide.call(call));
    }
}
