/*
 * Declares a driver that reports its device kind, can be released, and streams either raw input
 * data or a bitmap to an output stream; the bitmap call also takes a printer id and a top margin,
 * and both calls return an int.
 */
package com.galvator.boha.usbprinterlib.interfaces_private;

import android.graphics.Bitmap;

import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;

import java.io.InputStream;
import java.io.OutputStream;

public interface IPrinterDriver {
    DeviceInfo.Kind deviceKind();

    void release();

    int streamData(InputStream dataStream, OutputStream out);
    int streamBitmap(int PRID, Bitmap sourceBitmap, int marginTop, OutputStream out);
}
