/*
 * Defines what every wireless printer job provides. A job writes its request to an output stream
 * and may read a reply from an input stream. It tracks its id, endpoint, priority, error state and
 * exit code, and turns its outcome into a PrinterResponse. Lifecycle hooks such as onJobStarted
 * and onJobEnded pair with the nested IExecutorCompletionWi callback, which receives the job id.
 */
package com.galvator.boha.usbprinterlib.wireless.interaface;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public interface IJobExecutable extends Comparable<IJobExecutable> {

    /**
     * Declaration order matters: PrintJobAbstract.compareTo orders jobs by ordinal, so LOW ranks
     * lowest and SERVICE highest.
     */
    enum Priority
    {
        LOW,
        NORMAL,
        HIGH,
        SERVICE,
    }

    int getPRID();

    Priority getPriority();

    void setPriority(IJobExecutable.Priority priority);

    int getJobExitCode();

    void setJobExitCode(int jobExitCode);

    int streamData(IPrinterDriver printerDriver, OutputStream outputStream) throws IOException;

    boolean shouldReadResponse();

    int readStream(IPrinterDriver printerDriver, InputStream inputStream) throws Exception;

    void setJobId(int jobId);

    int getJobId();

    void onJobStarted();

    void onJobConnected();

    void onJobEnded();

    void onJobScheduled();

    void onJobRescheduled();

    void onJobPrinterOffline();

    void onJobPrinterNotReady();

    void onJobNoPrinter();

    void doneSuccess();

    void done();

    void cancel();

    void reset();

    boolean isCancelled();

    void discard();

    void setError(Throwable th);

    Throwable getError();

    void setErrorCode(int errorCode);

    int getErrorCode();

    boolean isMultiJob();

    //for multiple jobs: create multiple jobs from this one and list of PRID's
    List<IJobExecutable> createSubJobs(ArrayList<Integer> PRIDs);

    void setJobResultCallback(IExecutorCompletionWi resultCallback);

    IExecutorCompletionWi getJobResultCallback();

    void setEndpointId(int endpointId);

    int getEndpointId();

    boolean isJobEnded();

    /**
     * Receives lifecycle notifications keyed by job id. PrintJobAbstract forwards to it only when
     * one has been set. There is no separate no-printer method, so a missing printer is reported
     * through onJobPrinterOffline.
     */
    public interface IExecutorCompletionWi
    {
        void onJobStarted(int jobId);
        void onJobConnected(int jobId);
        void onJobEnded(int jobId);
        void onJobPrinterOffline(int jobId);
        void onJobRescheduled(int jobId);
        void onJobPrinterNotReady(int jobId);
    }

    boolean shouldCheckStatus();

    PrinterResponse createPrinterResponse(IPrintManager.Wireless printManager);

    /**
     * In PrintJobAbstract, this is the number of seconds elapsed since the job was constructed.
     */
    double getAge();

    long  getTimestamp();

    String debugDescription();

    boolean shouldRescheduleAfterError();

    int getRepeatCount();
}
