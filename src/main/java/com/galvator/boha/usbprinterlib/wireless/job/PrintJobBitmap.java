/*
 * Prints one raster image on a wireless printer. The image comes either from an in-memory Bitmap
 * or from a file descriptor that is decoded on demand. It is then dithered and handed to the
 * printer driver, which writes it with a repeat count to the output stream. The job runs at high
 * priority, asks for status checks and rescheduling after errors, and never reads a response. When
 * the job ends, its error code becomes a PrinterResponse. discard releases both image sources,
 * after which neither is left to print.
 */
package com.galvator.boha.usbprinterlib.wireless.job;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintJobBitmap extends PrintJobAbstract {
    /**
     * Passed unchanged to the driver and to the response, and shown as two hex digits by
     * debugDescription.
     */
    final int PRID;
    final int repeatCount;
    private Bitmap bitmap;
    private ParcelFileDescriptor parcelFileDescriptor;
    /**
     * Only used to warn about a repeated discard; it does not block any other method.
     */
    private boolean isDiscarded = false;

    public PrintJobBitmap(int PRID, Bitmap bmp, ParcelFileDescriptor parcelFileDescriptor, int repeatCount) {
        this.PRID = PRID;
        this.bitmap = bmp;
        this.parcelFileDescriptor = parcelFileDescriptor;
        this.repeatCount = repeatCount;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public IJobExecutable.Priority getPriority() {
        return IJobExecutable.Priority.HIGH;
    }

    @Override
    public int getRepeatCount() {
        return repeatCount;
    }

    @Override
    public Kind getKind() {
        return Kind.Raster;
    }

    @Override
    public int streamData(IPrinterDriver printerDriver, OutputStream outputStream) throws IOException {
        if (printerDriver == null) {
            throw new AssertionError();
        }
        if (outputStream == null) {
            throw new AssertionError();
        }

        // An in-memory bitmap takes precedence. The descriptor is decoded only when no bitmap was
        // given or discard has dropped it.
        Bitmap inBmp = bitmap != null ? bitmap : readBitmap();
        final Bitmap bmpDither = Utils.ditherBitmap(inBmp);

        // A null dither result ends the job with a log line and a return value of 0 instead of an
        // exception.
        if (bmpDither == null) {
            log("err: null bmp");
            return 0;
        }

        return printerDriver.streamBitmap(PRID, bmpDither, repeatCount, outputStream);
    }

    @Override
    public void discard() {
        // Repeated calls are allowed; they log a warning and run the same cleanup again.
        if (isDiscarded) {
            log("warn: already discarded");
        }

        isDiscarded = true;

        bitmap = null;
        if (parcelFileDescriptor != null) {
            try {
                // Close failures are ignored so discard always goes on to clear the descriptor
                // field.
                parcelFileDescriptor.close();
            } catch (Exception x) {}
            parcelFileDescriptor = null;
        }
    }

    /**
     * Decodes the bitmap from the file descriptor; the descriptor is replaced by a duplicate
     * so the data can be read again later.
     */
    public Bitmap readBitmap() {
        if (parcelFileDescriptor == null) {
            log("error: null FD");
            return null;
        }
        ParcelFileDescriptor desc = null;

        try {
            // The duplicate keeps the file open for a later read, because closing the
            // AutoCloseInputStream below also closes the descriptor it wraps. If dup throws, desc
            // stays null, so the next call logs "null FD" and returns null.
            desc = parcelFileDescriptor.dup();
        } catch (Exception x) {
            x.printStackTrace();
        }
        final ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        final Bitmap b = BitmapFactory.decodeStream(autoCloseInputStream);

        try {
            autoCloseInputStream.close();
        } catch (Exception x) {}

        // The original descriptor is closed by now, so only the duplicate is kept.
        parcelFileDescriptor = desc;
        return b;
    }

    @Override
    public boolean shouldReadResponse() {
        return false;
    }

    @Override
    public int readStream(IPrinterDriver printerDriver, InputStream inputStream) throws Exception {
        // Raster jobs only write; shouldReadResponse returns false, and this method throws if it
        // is called anyway.
        throw new Exception(getClass().getSimpleName() + " is not supposed to read stream");
    }

    @Override
    public PrinterResponse createPrinterResponse(IPrintManager.Wireless printManager) {
        // A non-negative errorCode counts as success. For example, 0 gives a successful response,
        // while -1 gives a failed one that carries -1.
        final PrinterResponse printerResponse = new PrinterResponse(getPRID(), errorCode >= 0, errorCode);
        printerResponse.jobId = this.jobId;
        printerResponse.setJobExitCode(this.jobExitCode);
        return printerResponse;
    }

    @Override
    public String debugDescription() {
        // For example, PRID 10 is shown as "0a".
        final String prid = String.format("%02x", PRID);
        // A descriptor is shown by its stat size in bytes and takes precedence over the bitmap. A
        // 384x200 bitmap gives "bmp:[384x200]", and with neither source the part is empty.
        final String sbmp = parcelFileDescriptor != null ? ("fd:" + parcelFileDescriptor.getStatSize()) : (bitmap != null ? ("bmp:" + "[" + bitmap.getWidth() + "x" + bitmap.getHeight() + "]") : "");
        return "PrintJobBitmap" + " #" + jobId + " <" + prid + ">:" + "{repeatCount:" + repeatCount + "; " + sbmp + "}";
    }

    @Override
    public int getPRID() {
        return PRID;
    }

    @Override
    public boolean shouldRescheduleAfterError() {
        return true;
    }

    @Override
    public boolean shouldCheckStatus() {
        return true;
    }

    @Override
    public String toString() {
        return debugDescription();
    }

    private void log(String txt) {
        Log.d("PrintJobBitmap", txt);
    }

}
