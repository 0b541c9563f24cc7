/*
 * Turns a bitmap into printer data with the WS9900 encoder and writes it to an output stream, or
 * copies an input stream to an output stream unchanged. The encoder made by the last streamBitmap
 * call is kept, so deviceKind can report its kind and release can free its buffers. Both stream
 * methods return a byte count, or -1 if an exception stops them, and neither closes its streams.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.graphics.Bitmap;
import android.util.Log;

import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;
import com.galvator.boha.usbprinterlib.printer.PrintEncoderWS9900;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;

import java.io.InputStream;
import java.io.OutputStream;

/***
 * Encodes bitmaps for the printer and copies raw data streams to it.
 */

public class PrinterDriver implements IPrinterDriver
{
    /**
     * Replaced on each streamBitmap call; null before the first call and after release.
     */
    PrintEncoderWS9900 printEncoder;

    @Override
    public DeviceInfo.Kind deviceKind(){
        // Read once into a local so the null check and the call use the same encoder.
        PrintEncoderWS9900 printEncoder = this.printEncoder;
        return printEncoder == null ? null : printEncoder.deviceKind();
    }

    @Override
    public int streamBitmap(int PRID, Bitmap bitmap, int repeat, OutputStream os){
        if (bitmap == null)
            throw new AssertionError();
        if (os == null)
            throw new AssertionError();

        // Each call builds a fresh encoder with a default document config around the caller's
        // stream.
        PrintDocumentConfig cfg = new PrintDocumentConfig();
        printEncoder = new PrintEncoderWS9900(null, os, cfg);
        printEncoder.setBitmap(bitmap, PRID);
        printEncoder.setRepeatCount(repeat);

        int total = 0;
        try {
            // The sum covers the document start, one printLine per row from 0 to height-1, and the
            // document end; e.g. a 100-row bitmap adds the start, 100 line counts and the end.
            int written = printEncoder.startDocument(false);
            total += written;
            for (int iy = 0; iy < printEncoder.getHeight(); iy++) {
                written = printEncoder.printLine(iy);
                total += written;
            }
            total += printEncoder.endDocument();
        }
        catch(Exception e){
            log("streamBitmap error: " + e.getLocalizedMessage() );
            // Any exception discards the partial count.
            total = -1;
        }

        return total;
    }
    @Override
    public int streamData(InputStream is, OutputStream os){
        if (is == null)
            throw new AssertionError();
        if (os == null)
            throw new AssertionError();

        byte[] buffer = new byte[1024];
        int byteWritten = 0;

        try {
            int len;
            do {
                // read returns -1 only at end of stream, which ends the loop; a read of 0 bytes
                // writes nothing and reads again.
                len = is.read(buffer);
                if (len > 0) {
                    os.write(buffer, 0, len);
                    byteWritten += len;
                }
            } while (len >= 0);
        } catch (Exception x) {
            x.printStackTrace();
            // as in streamBitmap, a failed copy discards the partial count
            byteWritten = -1;
        }

        log("streamData");
        return byteWritten;
    }
    @Override
    public void release() {
        PrintEncoderWS9900 printEncoder = this.printEncoder;
        if (printEncoder != null){
            printEncoder.releaseDataBuffers();
            // Nulling the field means a second release does nothing and deviceKind returns null.
            this.printEncoder = null;
        }
    }

    private static void log(String s) {
        Log.d("PrinterDriver", s);
    }
}
