/*
 * Data objects for jobs sent to the printer. Print carries one image, either as a Bitmap or as a
 * file descriptor that readBitmap turns into one, along with its document config, copy count, and
 * recovery and reschedule flags. PrnFile carries raw bytes with a copy count and is built directly
 * or from a Message bundle. PrnTextFile fills those bytes from ASCII text, while PrnSysInfo leaves
 * them empty and carries title, system and network info instead. Each job owns a JobLog that its
 * log methods forward to, plus a cancel flag.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.SysNetInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;

import java.nio.charset.StandardCharsets;

public final class JobModels {
    public static final class Print implements Protocols.LogCancellable {
        public final int PRID;
        public String sTag;
        private boolean isDiscarded = false;
        private boolean isRescheduled = false;
        private int copyNumber;
        private Bitmap bitmap;
        private ParcelFileDescriptor parcelFileDescriptor;
        private long timestamp;
        /**
         * Volatile so that a cancel issued on one thread is seen by a job running on another
         * thread without locking.
         */
        private volatile boolean cancelled = false;
        private boolean canRecover = true;
        private final PrintDocumentConfig printDocumentConfig;
        private int failCount = 0;
        private final JobLog logger;

        public Print(int PRID, int copyNumber, Bitmap bitmap, ParcelFileDescriptor parcelFileDescriptor, PrintDocumentConfig printDocumentConfig) {
            // The config is required; a null config fails at once with AssertionError.
            if (printDocumentConfig == null) throw new AssertionError();
            // The tag shows the id in two-digit hex; for example, PRID 26 gives
            // "JobModels.Print(#1a)".
            logger = new JobLog(String.format("JobModels.Print(#%02x)", PRID));
            this.PRID = PRID;
            this.copyNumber = copyNumber;
            this.bitmap = bitmap;
            this.parcelFileDescriptor = parcelFileDescriptor;
            this.printDocumentConfig = printDocumentConfig;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean hasFD() {
            return parcelFileDescriptor != null;
        }

        /**
         * Returns null when there is no descriptor or the data does not decode. Closing the stream
         * also closes the descriptor, so the image is read from it once and kept as the bitmap.
         */
        public Bitmap readBitmap() {
            // This branch is also taken after a first readBitmap, which clears the descriptor, so
            // a second call logs and returns null instead of rereading.
            if (parcelFileDescriptor == null) {
                log("error: null FD");
                return null;
            }
            Bitmap bmp;

            // AutoCloseInputStream takes over the descriptor and closes it together with the
            // stream.
            ParcelFileDescriptor.AutoCloseInputStream inputStream =
                    new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
            bmp = BitmapFactory.decodeStream(inputStream);
            // The field is replaced even when decoding fails, so a bad image leaves both the
            // bitmap and the descriptor null.
            bitmap = bmp;
            parcelFileDescriptor = null;
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            return bmp;
        }

        public ParcelFileDescriptor getFD() {
            return parcelFileDescriptor;
        }

        /**
         * Releases the image in both forms and marks the job discarded; a second call does nothing
         * more, because the descriptor is already null.
         */
        public void discard() {
            isDiscarded = true;
            bitmap = null;
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (Exception ignored) {
                }
                parcelFileDescriptor = null;
            }
        }

        public void setTimestamp() {
            // Wall-clock milliseconds; the overload below takes a given value instead.
            timestamp = System.currentTimeMillis();
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public PrintDocumentConfig getPrintDocumentConfig() {
            return printDocumentConfig;
        }

        public int getCopyNumber() {
            return copyNumber;
        }

        public void rescheduleCopyNumber(final int number) {
            copyNumber = number;
            // A copy count of 0 clears the reschedule flag; any other count, for example 2, sets
            // it until resetRescheduled is called.
            isRescheduled = number != 0;
        }

        public boolean getIsRescheduled() {
            return isRescheduled;
        }

        public void resetRescheduled() {
            isRescheduled = false;
        }

        public synchronized void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCanRecover(final boolean bVal) {
            canRecover = bVal;
        }

        public boolean getCanRecover() {
            return canRecover;
        }

        public int getFailCount() {
            return failCount;
        }

        public void incFailCount() {
            failCount++;
        }

        @Override
        public float log(String msg) {
            return logger.log(msg);
        }

        @Override
        public String logString() {
            return logger.logString();
        }

        @Override
        public void enableConsoleOutput(boolean enable) {
            logger.enableConsoleOutput(enable);
        }

        @Override
        public void markTime() {
            logger.markTime();
        }

        @Override
        public void appendDelta() {
            logger.appendDelta();
        }
    }

    public static class PrnFile implements Protocols.LogCancellable {
        public final int PRID;
        public final int copyNumber;
        public final byte[] buffer;
        public byte[] bPrefix, bSuffix;
        private volatile boolean cancelled = false;
        private final JobLog logger;

        public PrnFile(final int PRID, final int copyNumber, final byte[] buffer) {
            // The buffer must be non-null. The array is kept, not copied, so later changes to it
            // show up in the job.
            if (buffer == null) throw new AssertionError();
            logger = new JobLog("JobModels.PrnFile(PRID:" + PRID + ")");
            this.PRID = PRID;
            this.copyNumber = copyNumber;
            this.buffer = buffer;
        }

        /**
         * Reads the copy count and bytes from the message bundle and takes the printer id from
         * arg1; a null message or bundle throws AssertionError.
         */
        public static PrnFile fromMessage(Message message) {
            if (message == null) throw new AssertionError();
            Bundle bundle = message.getData();
            if (bundle == null) throw new AssertionError();

            final int size = bundle.getInt("KEY_DATA_SIZE");
            final int copyNumber = bundle.getInt("KEY_COPY_NUMBER");
            final byte[] buf = bundle.getByteArray("KEY_PRINT_PARAMETERS");
            // A size that disagrees with the array is only logged and the array is used as is; a
            // missing array throws NullPointerException here.
            if (size != buf.length) {
                Log.d("PrnFile", "wrong byte buf size");
            }
            return new PrnFile(message.arg1, copyNumber, buf);
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public float log(String msg) {
            return logger.log(msg);
        }

        @Override
        public String logString() {
            return logger.logString();
        }

        @Override
        public void enableConsoleOutput(boolean enable) {
            logger.enableConsoleOutput(enable);
        }

        @Override
        public void markTime() {
            logger.markTime();
        }

        @Override
        public void appendDelta() {
            logger.appendDelta();
        }
    }

    public static class PrnTextFile extends PrnFile {
        public PrnTextFile(int PRID, int copyNumber, final String text) {
            // US-ASCII encoding turns each non-ASCII character into "?", so every character
            // becomes one byte; a null text throws NullPointerException.
            super(PRID, copyNumber, text.getBytes(StandardCharsets.US_ASCII));
        }

        static public PrnTextFile fromMessage(Message message) {
            if (message == null) throw new AssertionError();
            Bundle bundle = message.getData();
            if (bundle == null) throw new AssertionError();

            if (message != null && bundle != null) {
                // The text comes from KEY_STRING_VALUE, not from the byte key that
                // PrnFile.fromMessage uses.
                final String text = bundle.getString("KEY_STRING_VALUE");
                final int copyNumber = bundle.getInt("KEY_COPY_NUMBER");
                return new PrnTextFile(message.arg1, copyNumber, text);
            }
            return null;
        }
    }

    public static class PrnSysInfo extends PrnFile {
        final String title;
        final SystemInfoEx sysInfo;
        final SysNetInfo netInfo;

        public PrnSysInfo(
                final int PRID,
                final int copyNumber,
                final String title,
                final SystemInfoEx sysInfo,
                final SysNetInfo netInfo) {
            // The byte buffer is empty; this job's content is held in title, sysInfo and netInfo.
            super(PRID, copyNumber, new byte[0]);
            this.title = title;
            this.sysInfo = sysInfo;
            this.netInfo = netInfo;
        }
    }
}
