/*
 * Adapts the IN endpoint of a USB device connection to InputStream so printer replies can be read.
 * read(byte[]) performs one bulk transfer per call, with a settable timeout that starts at 2000
 * ms.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class USBInputStream extends InputStream {
    private final UsbDeviceConnection mUsbDeviceConnection;
    private final UsbEndpoint mInEndpoint;

    private int BulkTransferTimeout = 2000;
    private int rqCounter = 0;
    private int debugLevel = 0;


    public USBInputStream(UsbDeviceConnection usbDeviceConnection, USBEndpoints endpoints) {
        if (usbDeviceConnection == null) throw new AssertionError();
        if (endpoints == null) throw new AssertionError();
        if (endpoints.epIn == null) throw new AssertionError();

        mUsbDeviceConnection = usbDeviceConnection;
        mInEndpoint = endpoints.epIn;
    }

    @Override
    public int read() throws IOException {
        return 0;
    }
    @Override
    public int read(byte[] bytes) throws IOException {
        ++rqCounter;

        // A null or empty array returns 0 without a transfer, though the request counter has
        // already advanced.
        if (bytes == null || bytes.length == 0) return 0;

        int len = bytes.length;

        // A single bulkTransfer fills at most the whole array; its result, a byte count or a
        // negative value on failure, is returned unchanged and a short count is not retried.
        int res = mUsbDeviceConnection.bulkTransfer(mInEndpoint, bytes, len, BulkTransferTimeout);

        // Reply bytes are logged only above debug level 2; a result of 0 is marked ?ok? and a
        // negative one err.
        if (debugLevel > 2) {
            String dbg = String.format("brd:#%03d [%02d]", rqCounter, res);
            if (debugLevel > 2) {  // whole buf to log...
                if (res > 0) {
                    dbg += "{";
                    for (int ii = 0; ii < res; ++ii) {
                        dbg += String.format("%02X ", bytes[ii]);
                    }
                    dbg += "}";
                } else if (res == 0) {
                    dbg += "?ok?";
                } else {
                    dbg += "err";
                }
            }
            log(dbg);
        }

        return res;
    }


    public void setTimeout(int toms) {
        BulkTransferTimeout = toms;
    }

    public void setDebugLevel(int dbglev) {
        debugLevel = dbglev;
    }

    private void log(String s) {
        Log.d("USB.IS", s);
    }
}
