/*
 * Encodes documents for the XL9800 printer type. It supplies the type's fixed properties (208 by
 * 208 dpi, 56 bytes or 448 dots per line), its USB device kind and the bytes that open a document.
 * startDocument can write a clear-and-init block first, then a short pre-body; endDocument sends
 * nothing.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintEncoderXL9800 extends PrintEncoder {

    static final int dpiH = 208;
    static final int dpiV = 208;

    static final int MaxWidth = 56;

    /**
     * Width is given in dots, 56 × 8 = 448; PrinterInfo.getPrinterProperties returns this shared
     * instance for XL9800.
     */
    static final PrinterProperties PRINTER_PROPERTIES = new PrinterProperties(dpiH, dpiV, MaxWidth * 8);

    //----------------------------------------------------------------------------------------------
    @Override
    public PRNx.PrinterType printerType() {
        return PRNx.PrinterType.XL9800;
    }

    //----------------------------------------------------------------------------------------------
    protected PrintEncoderXL9800(InputStream is, OutputStream os, PrintDocumentConfig printDocumentConfig) {
        super(is, os, printDocumentConfig);
    }

    @Override
    protected int getMaxWidth() {
        return MaxWidth;
    }

    @Override
    protected int getMaxHeight() {
        // Height comes from the inherited height field, not from a constant.
        return height;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public DeviceInfo.Kind deviceKind() {
        return DeviceInfo.Kind.USB;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public int startDocument(boolean shouldRestart) throws IOException {
        int res = 0;

        if (shouldRestart) {
            byte[] pre1 = new byte[] {0x18, 0x1B, 0x40, 0x0A, 0x0C};
            outputStream.write(pre1);
            res += pre1.length;
            log("startDocument: clear & init : " + res);
        }

        // The pre-body is one byte longer after a restart to hold the leading FeedForm, so a
        // restart writes 5 + 4 = 9 bytes in all and a plain start writes 3.
        int PreBodyLen = (shouldRestart ? 1 : 0) + 3;
        byte[] preBody = new byte[PreBodyLen];
        int ptr = 0;
        if (shouldRestart) {
            preBody[ptr++] = 0x0C; // FeedForm
        }

        // 1Bh 4Eh, the last byte stays 0
        preBody[ptr++] = 0x1B;
        preBody[ptr++] = 0x4E;

        outputStream.write(preBody);
        res += preBody.length;
        return res;

    }

    //----------------------------------------------------------------------------------------------
    @Override
    public int endDocument() throws IOException {
        return 0;
    }



    // --- коммуникация принтера ----------------------------------------------------------------

    protected static void log(String msg) {
        // Unlike the WS9900 USB encoder, this log is not gated by a debug level.
        Log.d("PE.XL9800", msg);
    }
}
