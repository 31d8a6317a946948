/*
 * Callback contract that receives a React promise and a Datecs printer, and may throw IOException.
 */
package com.fennovex.datecsprinter;

import com.datecs.api.printer.Printer;
import com.facebook.react.bridge.Promise;

import java.io.IOException;

interface IPrinterRunable {
    public void run(Promise promise, Printer printer) throws  IOException;
}
