/*
 * Factory that builds an IPrintProxy implementation aimed at the printer service component named
 * by Constants.SERVICE_INTENT for the given context.
 */
package com.galvator.boha.usbprinterlib.client;

import android.content.Context;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;

public class PrinterProxy {

    public static IPrintProxy newInstance(Context context) {
        return new PrinterProxyImp(context, Constants.SERVICE_INTENT(context));
    }

    private static void log(String log) {
        Log.d("PrinterProxy", log);
    }

}
