/*
 * The host's part that Robolectric does not play: it creates the print service of a mode and
 * registers its binder for the client's intent, as Android would when the app binds to it.
 * Used by the start (AppStart) and the tests.
 */
package com.galvator.boha.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.galvator.boha.printer.PrinterService;
import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.printstation.PrintStation;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

public final class Host {
    private Host() {}

    /** usb, wireless or file: the station type that PrinterService reads from Service.prefs */
    public static int stationType(String mode) {
        switch (mode) {
            case "usb": return PrintStation.TYPE_USB;
            case "wireless": return PrintStation.TYPE_WIRELESS;
            case "file": return PrintStation.TYPE_FILE;
            default: throw new IllegalArgumentException("mode: usb, wireless or file, not " + mode);
        }
    }

    /**
     * Creates PrinterService in the given mode and makes the client's bind reach it; in usb mode it
     * attaches the printer stand-ins (UsbPrinters).
     */
    public static ServiceController<PrinterService> startService(Application app, String mode) {
        app.getSharedPreferences("Service.prefs", Context.MODE_PRIVATE).edit()
                .putInt("type", stationType(mode)).commit();
        ServiceController<PrinterService> service = Robolectric.buildService(PrinterService.class).create();
        Intent intent = Constants.SERVICE_INTENT(app);
        IBinder binder = service.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        if ("usb".equals(mode)) UsbPrinters.attachAll();
        return service;
    }

    /**
     * Lets the service's worker threads run for about the given time, running what they post to
     * the main looper as they go.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // the looper's clock follows real time, so delayed posts come due too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until done holds, for at most maxMillis; returns whether it holds. */
    public static boolean await(java.util.function.BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            settle(30);
        }
        return true;
    }
}
