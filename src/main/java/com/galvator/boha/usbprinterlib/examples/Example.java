/*
 * Shows how a caller drives the print service through an IPrintProxy: the constructor builds the
 * proxy from a Context, connectToService opens the connection, and each print method returns early
 * with only a log line unless isConnectedToService is true. printBitmap_simple hands over a bitmap
 * and a copy count with no callback. The other two build a PrintJobParcel, set its copy count and
 * tag, and pass a callback that logs each job event. Every job built here is tagged with the one
 * timestamp stored in clickButtonTimestamp.
 */
package com.galvator.boha.usbprinterlib.examples;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.galvator.boha.usbprinterlib.client.PrinterProxy;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.interfaces.IPrintJob;
import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;

public class Example {
    final IPrintProxy printProxy;
    final int TWIPS = 1440;
    static final String TAG = "Example";
    /**
     * Read once when the object is created, not at each click, so every job tagged by one Example
     * instance carries the same value.
     */
    long clickButtonTimestamp = System.currentTimeMillis();
    public Example(Context context){
        // The proxy is created here, but nothing can be printed until connectToService has been
        // called.
        printProxy = PrinterProxy.newInstance(context);
    }
    public void connectToService() {
        // The callbacks only log; the print methods below test isConnectedToService() themselves
        // rather than tracking these events.
        printProxy.connectToService(new IPrintProxy.ServiceConnectionCallback(){
            @Override
            public void connected() {
                Log.i(TAG, "Print Service is connected");
            }
            @Override
            public void disconnected() {
                Log.i(TAG, "Print Service is disconnected");
            }
        });
    }

    void printBitmap_simple(Bitmap bmp){
        // A null bitmap fails at once with AssertionError instead of being sent to the service.
        if(bmp == null) throw new AssertionError();
        // When not connected, the request is dropped with only a log line, so the caller gets no
        // error and no callback.
        if(!isConnectedToService()){
            Log.i(TAG, "not connected to service, please connect first");
            return;
        }
        int PRID = 1; // printer ID
        int copyNumber = 1; // print single copy
        // With a null callback, no job events for this print reach this class.
        this.printProxy.print(PRID, bmp, copyNumber, /*callback=*/null);
    }

    void printBitmap_extended(Bitmap bmp){
        if(bmp == null) throw new AssertionError();
        if(!isConnectedToService()){
            Log.i(TAG, "not connected to service, please connect first");
            return;
        }
        int PRID = 1;
        // The job is held as IPrintJob, but sTag exists only on PrintJobParcel, so the next line
        // casts to set it.
        IPrintJob printJob = new PrintJobParcel(PRID, bmp,/*continuous=*/false);
        printJob.setCopyNumber(1);
        ((PrintJobParcel)printJob).sTag = "click-print-button-time: " + clickButtonTimestamp;

        // Example of caller interacting with print service:
        this.printProxy.print(printJob, new IPrintProxy.GenericCallback<PrinterResponse>(){
            // jobScheduled receives only the two ids; the later events take a PrinterResponse
            // whose jobId and PRID fields are logged.
            @Override
            public void jobScheduled(int PRID, int jobID) {
                Log.i(TAG, "job #" + jobID + " scheduled on printer #" + PRID);
            }
            @Override
            public void jobStarted(PrinterResponse printerResponse) {
                Log.i(TAG, "job #" + printerResponse.jobId + " started on printer #" + printerResponse.PRID);
            }
            @Override
            public void jobEnded(PrinterResponse printerResponse) {
                Log.i(TAG, "job #" + printerResponse.jobId + " ended on printer #" + printerResponse.PRID);
            }
            @Override
            public void jobChanged(PrinterResponse printerResponse) {
                Log.i(TAG, "job #" + printerResponse.jobId + " changed on printer #" + printerResponse.PRID);
            }
        });
    }
    private boolean isConnectedToService(){
        // Requires both a proxy object and a live connection; either one missing makes the print
        // methods return early.
        return printProxy != null && printProxy.isConnectedToService();
    }

    /**
     * Unlike the two methods above, the printer id and bitmap come from the caller, and
     * labQuantity becomes the job's copy count.
     */
    void printLabelExample(int PRID, Bitmap bmp, int labQuantity) {
        if (!isConnectedToService()) {
            Log.i(TAG, "not connected to service");
            return;
        }

        PrintJobParcel printJob = new PrintJobParcel(PRID, bmp,/*continuous=*/false);
        printJob.setCopyNumber(labQuantity);

        // No cast is needed here because printJob is declared as PrintJobParcel.
        printJob.sTag = "click-print-button-time: " + clickButtonTimestamp;

        this.printProxy.print(printJob, new IPrintProxy.GenericCallback<PrinterResponse>(){
            @Override
            public void jobScheduled(int PRID, int jobID) {
                Log.i(TAG, "job #" + jobID + " scheduled on printer #" + PRID);
            }
            @Override
            public void jobStarted(PrinterResponse printerResponse) {
                Log.i(TAG, "job #" + printerResponse.jobId + " started on printer #" + printerResponse.PRID);
            }
            @Override
            public void jobEnded(PrinterResponse printerResponse) {
                Log.i(TAG, "job #" + printerResponse.jobId + " ended on printer #" + printerResponse.PRID);
            }
            @Override
            public void jobChanged(PrinterResponse printerResponse) {
                Log.i(TAG, "job #" + printerResponse.jobId + " changed on printer #" + printerResponse.PRID);
            }
        });
    }
}
