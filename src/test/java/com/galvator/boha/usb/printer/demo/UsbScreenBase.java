/*
 * Shared setup for the USB screen tests: before each test it starts PrinterService in usb mode and
 * opens MainActivity through one Driver, and after each test it destroys the service, so no
 * service outlives its test.
 */
package com.galvator.boha.usb.printer.demo;

import com.galvator.boha.printer.PrinterService;
import com.galvator.boha.start.Driver;
import com.galvator.boha.start.Host;
import com.galvator.boha.start.UsbPrinters;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The set-up the USB screen tests share: PrinterService in usb mode with MainActivity open through Driver. */
public abstract class UsbScreenBase {
    protected ServiceController<PrinterService> service;
    protected final Driver driver = new Driver();

    @Before
    public void openMain() {
        service = Host.startService(RuntimeEnvironment.getApplication(), "usb");
        // Set before open, so it already applies while MainActivity opens.
        driver.settleMillis = 100;
        driver.open(MainActivity.class);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    protected static UsbPrinters.Printer printer(String name) {
        // Looks a device up by name and casts it; the board is fetched the same way, under
        // "board".
        return (UsbPrinters.Printer) UsbPrinters.get(name);
    }
}
