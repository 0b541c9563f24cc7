/*
 * Holds the state and default behaviour shared by wireless jobs: ids, cancel flag, exit and error
 * codes, creation time, the result callback, and the ended and done flags. The lifecycle hooks
 * update that state, then forward to the callback with the job id. compareTo orders jobs by
 * priority. Subclasses override only the parts they need, such as priority, kind or sub-job
 * support.
 */
package com.galvator.boha.usbprinterlib.wireless.job;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;

import java.util.ArrayList;
import java.util.List;

public abstract class PrintJobAbstract implements IJobExecutable
{
    /**
     * Package-private so job classes in this package can read them directly; jobId starts as
     * Constants.JOBID_UNDEFINED and endpointId as -1.
     */
    int jobId, endpointId;
    protected boolean cancelled;
    protected int jobExitCode;
    protected Throwable throwableError;
    protected int errorCode;
    protected final long timestamp;
    protected IExecutorCompletionWi resultCallback;
    /**
     * onJobEnded sets isJobEnded. done, doneSuccess and the offline and no-printer hooks set
     * isJobDone, while onJobPrinterNotReady clears it.
     */
    protected boolean isJobEnded;
    protected boolean isJobDone;

    public PrintJobAbstract()
    {
        jobId = Constants.JOBID_UNDEFINED;
        endpointId = -1;
        cancelled = false;
        jobExitCode = -1;
        errorCode = PRNx.STAT_UNDEFINED;

        timestamp = System.currentTimeMillis();
        isJobEnded = isJobDone = false;
    }

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public void reset()
    {
        // The endpoint is taken from getPRID again, so an id given by setEndpointId does not
        // survive a reset. For PDataJob subclasses that keep getPRID at -1, the endpoint becomes
        // -1.
        endpointId = getPRID();
        cancelled = false;
        jobExitCode = -1;
        throwableError = null;
        errorCode = PRNx.STAT_UNDEFINED;
        isJobEnded = isJobDone = false;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public int getJobId()
    {
        return jobId;
    }

    @Override
    public void setJobId(int jobId)
    {
        this.jobId = jobId;
    }

    @Override
    public void setEndpointId(int endpointId)
    {
        this.endpointId = endpointId;
    }

    @Override
    public int getEndpointId()
    {
        return endpointId;
    }

    @Override
    public Priority getPriority()
    {
        return IJobExecutable.Priority.NORMAL;
    }

    @Override
    public void setPriority(Priority pr)
    {/*not by default*/}

    @Override
    public int getRepeatCount()
    {
        return 1;
    }

    @Override
    public void setJobExitCode(int jobExitCode)
    {
        this.jobExitCode = jobExitCode;
    }

    @Override
    public int getJobExitCode()
    {
        return this.jobExitCode;
    }

    @Override
    public void setError(Throwable throwableError) {    this.throwableError = throwableError;  }

    @Override
    public Throwable getError()
    {
        return throwableError;
    }

    @Override
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode()
    {
        return errorCode;
    }

    @Override
    public void setJobResultCallback(IExecutorCompletionWi resultCallback)
    {
        this.resultCallback = resultCallback;
    }

    @Override
    public IExecutorCompletionWi getJobResultCallback()
    {
        return resultCallback;
    }

    @Override
    public void onJobStarted()
    {
        if (resultCallback != null)
            resultCallback.onJobStarted(jobId);
    }

    @Override
    public void onJobConnected()
    {
        if (resultCallback != null)
            resultCallback.onJobConnected(jobId);
    }

    @Override
    public void onJobEnded()
    {
        isJobEnded = true;
        if (resultCallback != null)
            resultCallback.onJobEnded(jobId);
    }

    @Override
    public void onJobScheduled()
    {

    }

    @Override
    public void onJobRescheduled()
    {
        if (resultCallback != null)
            resultCallback.onJobRescheduled(jobId);
    }

    @Override
    public void onJobPrinterOffline()
    {
        errorCode = PRNx.STAT_OFFLINE;
        isJobDone = true;
        if (resultCallback != null)
            resultCallback.onJobPrinterOffline(jobId);
    }

    @Override
    public void onJobPrinterNotReady()
    {
        errorCode = PRNx.STAT_NOT_READY;
        // Not ready leaves the job not done, unlike offline or no printer.
        isJobDone = false;
        if (resultCallback != null)
            resultCallback.onJobPrinterNotReady(jobId);
    }

    @Override
    public void onJobNoPrinter()
    {
        errorCode = PRNx.STAT_NO_PRINTER;
        isJobDone = true;
        // A missing printer is reported through the offline callback, although errorCode stays
        // STAT_NO_PRINTER.
        if (resultCallback != null)
            resultCallback.onJobPrinterOffline(jobId);
    }

    @Override
    public void doneSuccess()
    {
        isJobDone = true;
        // Success is recorded as errorCode 0, which PDataJob_PSStatus.isSuccess checks.
        errorCode = 0;
    }

    @Override
    public void done()
    {
        isJobDone = true;
    }

    @Override
    public boolean isJobEnded()
    {
        return isJobEnded;
    }

    @Override
    public int compareTo(IJobExecutable job2)
    {
        int p1, p2;
        p1 = this.getPriority().ordinal();
        p2 = job2.getPriority().ordinal();
        // Compares priority ordinals and clamps the result to -1, 0 or 1. HIGH against LOW gives 2
        // - 0, returned as 1, so in ascending order higher priorities sort after lower ones.
        int res = p1 - p2;
        return res > 0 ? 1: (res < 0 ? -1 : 0);
    }

    public Kind getKind()
    {
        return null;
    }

    @Override
    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public double getAge()
    {
        // Converts milliseconds since construction to seconds, so 1500 ms gives 1.5. reset does
        // not restart it, because timestamp is final.
        return (System.currentTimeMillis() - timestamp) / 1000.0;
    }

    @Override
    public boolean shouldRescheduleAfterError()
    {
        return false;
    }

    @Override
    public boolean shouldCheckStatus()
    {
        return false;
    }

    @Override
    public List<IJobExecutable> createSubJobs(ArrayList<Integer> PRIDs)
    {
        return null;
    }

    @Override
    public boolean isMultiJob()
    {
        return  false;
    }

    /**
     * Returned by getKind; the base returns null, and each concrete job shown names its own kind.
     */
    enum Kind
    {
        Raster,
        FWVersion,
        PeriodicStatus,
        GetPSStatus;


    }
}
