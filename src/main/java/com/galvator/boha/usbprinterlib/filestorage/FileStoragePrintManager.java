/*
 * Implements IPrintManager as a virtual "File Storage" printer that writes print bitmaps into the
 * device's image MediaStore instead of sending them to hardware. The scheduling and cancel methods
 * return fixed values without doing any work. The listing, status and descriptor methods build the
 * same single device with two mechanisms, on ports 0 and 1, on every call. savePrintJobBitmap
 * names the image after the job's PRID and repeat count, has saveBitmap write it as PNG under
 * DCIM, and turns any failure into a PrinterResponse instead of throwing. The Context passed to
 * the constructor supplies the ContentResolver used for the write.
 */
package com.galvator.boha.usbprinterlib.filestorage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo2;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceMechInfo2;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;
import com.galvator.boha.usbprinterlib.wireless.job.PrintJobBitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FileStoragePrintManager implements IPrintManager {

    /**
     * Replaced by setConfiguration and set to null by onDestroy.
     */
    private IConfiguration configuration;
    private AtomicInteger idGenerator = new AtomicInteger(0);
    private int debugLevel = 0;
    /**
     * Only used to get the ContentResolver in saveBitmap.
     */
    private final Context context;

    public FileStoragePrintManager(Context cx, IConfiguration config){
        this.context = cx;
        this.configuration = config;
    }

    @Override
    public int interruptPrinter(int PRID) {
        // todo, implement this method
        return 0;
    }
    /**
     * Returns 0 without running the given executable.
     */
    @Override
    public int scheduleJob(IExecutable runnedAtomic) {
        return 0;
    }

    @Override
    public void cancelAllJobs() {

    }

    /**
     * Reports success for any id, including ids never issued.
     */
    @Override
    public boolean cancelJob(int jobId) {
        return true;
    }

    @Override
    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }
    @Override
    public void setDebugLevel(int level) {
        this.debugLevel = level;
    }

    @Override
    public void stopManager() {

    }

    @Override
    public void onDestroy() {
        // stopManager runs before the configuration is cleared.
        stopManager();
        configuration = null;
    }

    @Override
    public PrinterProperties getPrinterProperties(int PRID) {
        // The same values are returned for every PRID, so both mechanisms listed below share one
        // properties object.
        return new PrinterProperties(300, 300, 4096);
    }

    @Override
    public ArrayList<DeviceInfo2> listAllPrinters2() {
        ArrayList<DeviceInfo2> allDevInfo = new ArrayList<DeviceInfo2>();
        final PrinterProperties props = getPrinterProperties(0);
        final DeviceInfo2 deviceInfo = new DeviceInfo2(/*PRID=*/0, DeviceInfo.Kind.Wireless, /*serialNumber=*/"Virtual");
        // The device is added before its fields are filled in; the list holds the same reference,
        // so the assignments below still show up in the returned list.
        allDevInfo.add(deviceInfo);
        deviceInfo.location = "File Storage";
        deviceInfo.isResolved = true;
        deviceInfo.name = "File Storage";
        deviceInfo.host = null;
        final ArrayList<DeviceMechInfo2> allMechInfo = new ArrayList<DeviceMechInfo2>();
        deviceInfo.allMechInfo = allMechInfo;
        // Port 1 is Left and port 0 is Right, matching the "L" and "R" labels in
        // printerStatusResponse.
        final DeviceMechInfo2 mechInfo1 = new DeviceMechInfo2(/*port=*/1, DeviceInfo.MechPosition.Left, /*props=*/props);
        allMechInfo.add(mechInfo1);
        final DeviceMechInfo2 mechInfo2 = new DeviceMechInfo2(/*port=*/0, DeviceInfo.MechPosition.Right, /*props=*/props);
        allMechInfo.add(mechInfo2);
        return allDevInfo;
    }

    /**
     * Builds the same status for any PRID: both mechanisms Online with the same status code. The
     * kind argument applies only to the response itself; both mechanisms are always created as
     * Wireless.
     */
    public PrinterStatusResponse printerStatusResponse(int PRID, DeviceInfo.Kind kind){
        final PrinterStatusResponse response = new PrinterStatusResponse(PRID, kind);

        final PrinterMechStatus mechStatus1 = new PrinterMechStatus(/*port=*/0, DeviceInfo.Kind.Wireless);
        response.addStatus(mechStatus1);
        mechStatus1.stringValue = "File Image Storage R";
        mechStatus1.state = PrinterMechStatus.State.Online;
        mechStatus1.status = 24;

        final PrinterMechStatus mechStatus2 = new PrinterMechStatus(/*port=*/1, DeviceInfo.Kind.Wireless);
        response.addStatus(mechStatus2);
        mechStatus2.stringValue = "File Image Storage L";
        mechStatus2.state = PrinterMechStatus.State.Online;
        mechStatus2.status = 24;

        return response;
    }

    public ArrayList<UsbDevDescriptor> listAllDeviceDescriptors() {
        // A single descriptor that reports two mechanisms, matching the two ports used in the
        // listing and status methods.
        final UsbDevDescriptor descriptor = new UsbDevDescriptor(/*printer-port=*/0, 0, 0, /*numMechs=*/2, "File Image Storage", "Virtual File Image Storage");
        final ArrayList<UsbDevDescriptor> allDescriptors = new ArrayList<>();
        allDescriptors.add(descriptor);
        return allDescriptors;
    }

    public PrinterResponse savePrintJobBitmap(PrintJobBitmap pjb) {
        if(pjb == null) throw new AssertionError();
        Bitmap bmp0 = pjb.getBitmap();
        // Uses the bitmap already in memory and falls back to readBitmap(); if both are null, the
        // AssertionError below is thrown before the try block, so it reaches the caller.
        Bitmap bitmap = bmp0 == null? pjb.readBitmap() : bmp0;
        if(bitmap == null) throw new AssertionError();
        int PRID = pjb.getPRID();
        final int copyNumber = pjb.getRepeatCount();
        // For example, PRID 26 and 3 copies give title "#001a(3)" and a display name of
        // "boha_#001a(3)_" followed by the current time in milliseconds.
        final String title = String.format("#%04x(%d)", PRID, copyNumber);
        final String fname = "boha_" + title + "_" +System.currentTimeMillis();
        PrinterResponse resultResponse;
        try {
            Uri uri = saveBitmap(context, bitmap, fname, title);
            resultResponse = new PrinterResponse(PRID, true, 0);
            // On success the response's stringValue carries the new record's URI, or a placeholder
            // if none.
            resultResponse.stringValue = (uri == null)? "<uri=null>" : uri.toString();
        }catch (Exception x){
            log("cannot save file");
            x.printStackTrace();
            resultResponse = new PrinterResponse(PRID, false, PRNx.PRN_ERR_FIO);
            resultResponse.stringValue = x.getMessage();
        }
        return resultResponse;
    }
    /**
     * Inserts a MediaStore record, opens its output stream and compresses the bitmap into it; if
     * any of these steps throws IOException, the inserted record is deleted and the exception is
     * rethrown.
     */
    private Uri saveBitmap(Context context, Bitmap bitmap, String displayName, String title) throws IOException {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        // The RELATIVE_PATH column used below was added to MediaStore in Android API 29.
        final String relativeLocation = Environment.DIRECTORY_DCIM;

        final ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
        if(title != null) contentValues.put(MediaStore.MediaColumns.TITLE, title);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = resolver.insert(contentUri, contentValues);
            if (uri == null)
                throw new IOException("Failed to create new MediaStore record.");

            // try-with-resources closes the stream before the URI is returned, so the data is
            // written out by the time the caller gets the URI.
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null)
                    throw new IOException("Failed to open output stream.");

                // PNG is lossless, so Android ignores the quality value of 95 for this format.
                if (!bitmap.compress(format, 95, stream))
                    throw new IOException("Failed to save bitmap.");
            }
            return uri;
        } catch (IOException e) {
            // The record is deleted only if insert succeeded; the original exception is then
            // rethrown for savePrintJobBitmap to convert.
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }
            throw e;
        }
    }

    private static void log(String msg) {
        android.util.Log.d("FSPrintManager", msg);
    }
}
