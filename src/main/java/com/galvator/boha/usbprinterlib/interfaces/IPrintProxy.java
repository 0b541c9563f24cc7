/*
 * Sets out the client API of the print service. A caller first connects with a
 * ServiceConnectionCallback, then issues printing, printer information, status, clock and wireless
 * configuration requests, most of which return a boolean and deliver their results later through a
 * callback. GenericCallback reports a job's life: jobScheduled with the printer and job ids, then
 * jobStarted, jobEnded and jobChanged with a response object. ResultCallback delivers a single
 * result value. The abstract Callback supplies an empty jobChanged, so implementers need only
 * write the other three.
 */
package com.galvator.boha.usbprinterlib.interfaces;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.galvator.boha.usbprinterlib.common.DataRTC;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo2;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;
import com.galvator.boha.usbprinterlib.printerInfo.TextFileContent;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.util.ArrayList;

public interface IPrintProxy {
    /** Starts the Print Service. */
    void startService();
    void disconnect();
    boolean isConnectedToService();
    /**
     * In the Example class this is called before printing, and its print methods check
     * isConnectedToService() first.
     */
    boolean connectToService(ServiceConnectionCallback cb);
    boolean setDebugLevel(int level, ResultCallback<Boolean> cb);
    void setErrorHandler(ResultCallback<PrinterResponse> cb);

    ////////////////////////////////////////// Printing API //////////////////////////////////////////
    boolean print(int PRID, String Commands, int copyNumber, GenericCallback<PrinterResponse> cb);
    /**
     * Takes the bitmap and copy count directly; the overload below takes a prebuilt IPrintJob,
     * which carries its own copy count.
     */
    boolean print(int PRID, Bitmap bitmap, int copyNumber, GenericCallback<PrinterResponse> cb);
    boolean print(IPrintJob pbp, GenericCallback<PrinterResponse> cb);
    boolean sendFile(int PRID, ParcelFileDescriptor pfd, GenericCallback<PrinterResponse> cb);

    boolean cancelPrinting(int PRID, ResultCallback<Boolean> cb);
    boolean cancelAllPrintJobs(ResultCallback<Boolean> cb);

    ////////////////////////////////////////// Printer Info API //////////////////////////////////////////
    String libVersion();

    /**
     * The firmware version arrives through GenericCallback<String>, so it is delivered through the
     * job event methods rather than a single onResult.
     */
    boolean requestFirmwareVersion(int PRID, GenericCallback<String> callback);
    /**
     * Returns its value directly instead of through a callback like getSystemInfoEx.
     */
    SystemInfoEx getCachedSystemInfo();
    boolean getSystemInfo(ResultCallback<SystemInfo> callback);
    boolean getSystemInfoEx(ResultCallback<SystemInfoEx> callback);
    boolean getTextFile(String fileName, ResultCallback<TextFileContent> callback);
    boolean getEthernetMacAddr(ResultCallback<TextFileContent> callback);

    boolean listAllPrinters(ResultCallback<ArrayList<DeviceInfo>> callback);
    boolean listAllPrinters2(ResultCallback<ArrayList<DeviceInfo2>> callback);
    boolean requestPrinterStatus(int PRID, GenericCallback<PrinterStatusResponse> callback);
    /**
     * Status updates go to the callback until stopStatusUpdate is called.
     */
    boolean subscribeToPrinterStatusUpdate(int timeoutSeconds, ResultCallback<PrinterStatusResponse> cb);
    boolean stopStatusUpdate();
    boolean setContrast(float level, ResultCallback<Float> cb);
    boolean setSystemTime(long javaDateTime, ResultCallback<String> cb);

    /**
     * The RTC calls take a port number rather than a PRID.
     */
    boolean getRTC(int portNumber, GenericCallback<DataRTC> callback);
    boolean putRTC(int portNumber, long time, GenericCallback<DataRTC> callback);

    boolean setWirelessConfig(IWirelessConfig wlConfig, ResultCallback<IWirelessConfig> callback);
    boolean getWirelessConfig(ResultCallback<IWirelessConfig> callback);

    interface GenericCallback<T>{
        /**
         * @param PRID - the print resource ID
         * @param jobID - the job ID
         * */
        void jobScheduled(int PRID, int jobID);
        void jobStarted(T response);
        void jobEnded(T response);
        void jobChanged(T response);
    }
    /**
     * Subclasses must still implement jobScheduled, jobStarted and jobEnded.
     */
    abstract class Callback<T> implements GenericCallback<T>{
        @Override public void jobChanged(T response){}
    }

    interface ResultCallback<T> {
        void onResult(T result);
    }
    /**
     * Delivers a status code and a message along with the result.
     */
    interface ResultCallback3<T> {
        void onResult(T result, int status, String message);
    }

    interface ServiceConnectionCallback {
        void connected();
        void disconnected();
    }
}
