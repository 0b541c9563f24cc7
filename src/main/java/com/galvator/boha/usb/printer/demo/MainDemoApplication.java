/*
 * Application subclass that exposes itself through a static accessor and, at startup, creates one
 * printer proxy per process, which getPrinterProxy hands out.
 */
package com.galvator.boha.usb.printer.demo;

import android.app.Application;
import android.util.Log;

import com.galvator.boha.usbprinterlib.client.PrinterProxy;
import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;

import transact.boha.usb.printer.demo.BuildConfig;

public class MainDemoApplication extends Application
{
    private IPrintProxy printerProxy;
    private static MainDemoApplication mainApplication;

    public static MainDemoApplication sharedApplication() {
        return mainApplication;
    }
    @Override
    public void onCreate() {
        // Set before super.onCreate, so sharedApplication is non-null from here on; before
        // onCreate runs, it returns null.
        mainApplication = this;
        super.onCreate();
        log("onCreate");
        printerProxy = PrinterProxy.newInstance(getApplicationContext());

        if(BuildConfig.DEBUG) {
            log("-enableDefaults()");
        }
    }

    public IPrintProxy getPrinterProxy() {
        return printerProxy;
    }

    private static void log(String msg){
        Log.d("MainApp", msg);
    }
}
