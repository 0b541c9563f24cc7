/*
 * Adapts the OUT endpoint of a USB device connection to OutputStream so command bytes can be sent.
 * Each array or slice write is one bulk transfer with a settable timeout that starts at 2000 ms.
 * Single-byte write always throws IOException.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Utils;

import java.io.IOException;
import java.io.OutputStream;

public class USBOutputStream extends OutputStream {
    private final UsbDeviceConnection mUsbDeviceConnection;
    private final UsbEndpoint mOutEndpoint;

    private int BulkTransferTimeout = 2000;

    private int rqCounter = 0;
    private int debugLevel = 0;

    //------------------------------------------------------------
    public USBOutputStream(UsbDeviceConnection usbDeviceConnection, USBEndpoints endpoints) {
        if (usbDeviceConnection == null) throw new AssertionError();
        if (endpoints == null) throw new AssertionError();
        if (endpoints.epOut == null) throw new AssertionError();

        mUsbDeviceConnection = usbDeviceConnection;
        mOutEndpoint = endpoints.epOut;
    }

    //------------------------------------------------------------
    @Override
    public void write(int i) throws IOException {
        throw new IOException("method not implemented");
    }

    //------------------------------------------------------------
    @Override
    public void write(byte[] bytes) throws IOException {
        if (bytes == null) throw new AssertionError();

        // Delegates to the slice overload, so every array write goes through its
        // transferred-length check.
        write(bytes, 0, bytes.length);
    }


    //------------------------------------------------------------
    @Override
    public void write(byte[] bytes, int pos, int len) throws IOException {

        ++rqCounter;

        // Null, empty or zero-length writes return without a transfer, but rqCounter has already
        // advanced, so logged request numbers can skip.
        if (bytes == null || bytes.length == 0) return;
        if (len == 0) return;

        // The offset overload of bulkTransfer sends len bytes starting at pos in one transfer.
        int res = mUsbDeviceConnection.bulkTransfer(mOutEndpoint, bytes, pos, len, BulkTransferTimeout);

        if (debugLevel > 2) {  // whole logs...
            // The bracket shows the whole array length and the result, not len; above level 3 up
            // to 48 bytes are dumped in hex with the rest counted, so 100 bytes print 48 and ++52.
            String dbg = String.format("bwr:#%03d [%02d->%02d]", rqCounter, bytes.length, res);
            if (debugLevel > 3) {
                int showLimit = 48;
                dbg += Utils.hexBufferToStringShort(bytes, pos, len > showLimit? showLimit : len);
                if (len > showLimit) {
                    int x = len - showLimit;
                    dbg += String.format("++%d", x);
                }
            }
            log(dbg);
        }

        // Any short or negative result, such as a timeout, becomes an IOException, so a partial
        // write never passes silently.
        if (res != len) {
            throw new IOException("wrong byte number (" + len + " != " + res +")");
        }
    }

    //------------------------------------------------------------
    public void setTimeout(int toms) {
        BulkTransferTimeout = toms;
    }

    public void setDebugLevel(int dbglev) {
        debugLevel = dbglev;
    }

    //------------------------------------------------------------
    private void log(String s) {
        Log.d("USB.OS", s);
    }

}
