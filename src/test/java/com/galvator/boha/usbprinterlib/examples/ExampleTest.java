/*
 * Runs Example's two bitmap prints and its label print against a USB-mode PrinterService, then
 * checks where the pages land. Both bitmap prints reach the WS9900's mechanism 1. The label gives
 * one two-copy print on the XL9800's mechanism 1, with one row per bitmap row.
 */
package com.galvator.boha.usbprinterlib.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galvator.boha.printer.PrinterService;
import com.galvator.boha.start.Host;
import com.galvator.boha.start.UsbPrinters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** Example's calls, in USB mode against the printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleTest {
    @Test
    public void examplePrintsReachTheirMechanisms() {
        ServiceController<PrinterService> service = Host.startService(RuntimeEnvironment.getApplication(), "usb");
        Example example = new Example(RuntimeEnvironment.getApplication());
        // Binding is asynchronous, so the test waits for the connection before printing.
        example.connectToService();
        assertTrue(Host.await(example.printProxy::isConnectedToService, 5000));
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        example.printBitmap_simple(bitmap);
        example.printBitmap_extended(bitmap);
        example.printLabelExample(5, bitmap, 2);
        UsbPrinters.Printer ws = (UsbPrinters.Printer) UsbPrinters.get("WS9900"), xl = (UsbPrinters.Printer) UsbPrinters.get("XL9800");
        // The prints finish asynchronously, so the test waits until every page has arrived before
        // checking mechanisms and rows.
        assertTrue(Host.await(() -> ws.prints.size() == 2 && xl.prints.size() == 1 && xl.prints.get(0).copies() == 2, 5000));
        for (UsbPrinters.Print p : ws.prints) assertEquals(1, p.mech);
        assertEquals(1, xl.prints.get(0).mech);
        // The 8-pixel-high bitmap gives 8 rows.
        assertEquals(8, xl.prints.get(0).rows().size());
        service.destroy();
    }
}
