/*
 * Keeps the print service's settings, built from a Context and a BuildInfo, and turns an incoming
 * print parcel into a print job model. printJobModelFromParcel measures the image either from the
 * bitmap already in memory or by decoding only the bounds from the parcel's file descriptor. It
 * then derives the bytes per raster line and stores all three values in a new PrintDocumentConfig,
 * which travels with the JobModels.Print it returns. The wireless config and system info are plain
 * slots filled by their setters and read back by their getters. The timeouts, queue size, profiler
 * flag and log path come back as fixed values.
 */
package com.galvator.boha.usbprinterlib.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;
import com.galvator.boha.usbprinterlib.usbprint.JobModels;

public final class Configuration implements IConfiguration {

    private final Context context;
    private final BuildInfo buildInfo;

    /**
     * Returned unchanged by getJobTimeout; this class has no setter for it, and its units are not
     * stated here.
     */
    private float jobTimeout = 0.9F;
    private float printJobTimeout = 1.5F;


    /**
     * Copied into each PrintDocumentConfig that printJobModelFromParcel builds, so a change
     * reaches only jobs converted afterwards.
     */
    public boolean dbgFillMargins = false;

    private SystemInfoEx systemInfoEx;

    IWirelessConfig wirelessConfig;

    /**
     * Both arguments must be non-null or an AssertionError is thrown; instances come from
     * loadConfiguration.
     */
    private Configuration(Context cx, BuildInfo bi) {
        if (cx == null) throw new AssertionError();
        if (bi == null) throw new AssertionError();
        buildInfo = bi;
        context = cx;
    }

    public static Configuration loadConfiguration(Context cx, BuildInfo bi) {
        return new Configuration(cx, bi);
    }

    // ----------------------------------------------------------

    @Override
    public JobModels.Print printJobModelFromParcel(PrintJobParcel printParcel) {
        // A null parcel fails hard with an AssertionError, while a parcel that reports itself
        // invalid just yields null.
        if (printParcel == null) throw new AssertionError();
        if (printParcel == null) return null;
        if (!printParcel.isValid()) return null;

        int PRID = printParcel.PRID;

        PrintDocumentConfig printDocumentConfig = new PrintDocumentConfig();

        int imgWidth;
        int imgHeight;

        // A bitmap already in memory is measured directly, which avoids touching the file
        // descriptor.
        Bitmap bmp = printParcel.getBitmap();
        if (bmp != null) {
            imgWidth = printParcel.getBitmap().getWidth();
            imgHeight = printParcel.getBitmap().getHeight();
        } else {
            // With neither a bitmap nor a descriptor there is nothing to measure, so no job is
            // built.
            if (printParcel.getFD() == null) return null;
            // read only the image dimensions, without decoding the pixels
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(printParcel.getFD().getFileDescriptor(), null, opt);

            imgWidth = opt.outWidth;
            imgHeight = opt.outHeight;
        }

        // bytes per raster line, rounded up to whole bytes
        int bpl = imgWidth / 8 + ((imgWidth & 7) == 0 ? 0 : 1);

        // With imgWidth 100 the stride is 100/8 = 12, plus 1 for the 4 leftover pixels, so 13
        // bytes; a width of 64 gives exactly 8.
        printDocumentConfig.setRasterSize(imgWidth, imgHeight, bpl);

        printDocumentConfig.dbgFillMargins = dbgFillMargins;

        // Both the bitmap and the descriptor are passed on as the parcel holds them, so either one
        // may be null here.
        JobModels.Print jobPrint = new JobModels.Print(
                PRID,
                printParcel.getCopyNumber(),
                printParcel.getBitmap(),
                printParcel.getFD(),
                printDocumentConfig
        );

        // The timestamp and tag are copied so the job keeps the parcel's identity for later
        // matching and logging.
        jobPrint.setTimestamp(printParcel.timestamp);

        jobPrint.sTag = printParcel.sTag;

        return jobPrint;
    }

    @Override
    public float getJobTimeout() {
        return jobTimeout;
    }

    @Override
    public float getPrintJobTimeout() {
        return printJobTimeout;
    }

    @Override
    public int getMaxQueueSize() {
        return 99;
    }

    @Override
    public boolean isTimeProfilerEnabled() {
        return true;
    }

    @Override
    public String getLogPath() {
        return "/sdcard/Northwind/Apps/Northwind/PrintService/log.txt";
    }

    //------------------------------------------------------------------
    @Override
    public void setWirelessConfig(IWirelessConfig wirelessConfig) {
        // The value is logged before it is stored, and null is accepted, which clears the slot.
        log("setWirelessConfig:" + wirelessConfig);
        this.wirelessConfig = wirelessConfig;
    }

    @Override
    public IWirelessConfig getWirelessConfig() {
        return wirelessConfig;
    }

    @Override
    public IConfiguration.BuildInfo getBuildInfo() {
        return buildInfo;
    }

    @Override
    public SystemInfoEx getSystemInfo() {
        return systemInfoEx;
    }

    @Override
    public void setSystemInfo(SystemInfoEx sysInfo) {
        systemInfoEx = sysInfo;
    }

    // -----------------------------------------------------------------------
    private static void log(String msg) {
        Log.d("Configuration", msg);
    }
}
