/*
 * Runs queued print jobs one after another on a single thread that the constructor starts.
 * scheduleTask stamps a job id and queues the job; workLoop takes jobs, and runJob executes them
 * against the USBPrinterManager and reports start, reschedule and end through the job's callback.
 * Other threads reach the running job through currentJob, which cancelJob, cancelAllJobs,
 * interruptPrinter and shutdownNow use. shutdownNow ends the loop for good.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.content.Context;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * USBPrinterManager's job queue: one worker thread runs the jobs one at a time, in their
 * compareTo order. A job id carries the PRID in bits 28-30 (see Utils.JobIdToPRID) and a running
 * number in the low 28 bits. A job that fails with a recoverable error is queued again, up to
 * MaxReschedules times.
 */
public class QueueTaskExecutor {
    private static final int MaxReschedules = 3;
    private static final long RescheduleDelay = 500; // ms

    private final USBPrinterManager printerManager;
    private final PriorityBlockingQueue<IExecutable> queue = new PriorityBlockingQueue<>();
    /**
     * Retry counts per job id, guarded by this; runJob drops a job's entry once the job ends.
     */
    private final HashMap<Integer, Integer> rescheduleCounts = new HashMap<>();
    private final Thread worker;
    private IConfiguration configuration;
    private volatile IExecutable currentJob = null;
    private volatile boolean shutdown = false;
    private int jobCounter = 0;
    private int debugLevel = 0;

    public QueueTaskExecutor(Context context, USBPrinterManager printerManager, IConfiguration configuration) {
        this.printerManager = printerManager;
        this.configuration = configuration;
        worker = new Thread(this::workLoop, "QueueTaskExecutor");
        worker.start();
    }

    /**
     * Returns the new job id, or JOBID_OVERFLOW when the queue is full or shut down.
     */
    public synchronized int scheduleTask(IExecutable job) {
        // The size check and the add share one lock, so two concurrent callers cannot both slip
        // past the limit; reschedule adds to the queue without this check.
        if (shutdown || queue.size() >= configuration.getMaxQueueSize()) {
            log("refused " + job.getClass().getSimpleName() + ", queue size " + queue.size());
            return Constants.JOBID_OVERFLOW;
        }
        // Example: after 0x0fffffff the next value is 0x10000000 & 0x0fffffff = 0, so the counter
        // cycles within the low 28 bits.
        jobCounter = (jobCounter + 1) & 0x0fffffff;
        // Example: PRID 2 and counter 5 give (2 << 28) | 5 = 0x20000005; a PRID above 7 loses its
        // higher bits.
        final int jobId = ((job.getPRID() & 0x7) << 28) | jobCounter;
        job.setJobId(jobId);
        queue.add(job);
        logd("scheduled " + Utils.JobIdString(jobId));
        return jobId;
    }

    /**
     * A queued job is removed and ends as cancelled; the running one is asked to stop. False when
     * no job has the id.
     */
    public boolean cancelJob(int jobId) {
        IExecutable running = currentJob;
        // The running job is only flagged; the job must notice the flag itself, and runJob then
        // reports it as cancelled.
        if (running != null && running.getJobId() == jobId) {
            running.cancel();
            return true;
        }
        for (IExecutable job : queue) {
            // remove returns false when the worker has just taken the job, so the loop goes on and
            // the call can return false for a job that has only just started.
            if (job.getJobId() == jobId && queue.remove(job)) {
                endCancelled(job);
                return true;
            }
        }
        return false;
    }

    public void cancelAllJobs() {
        ArrayList<IExecutable> jobs = new ArrayList<>();
        // Draining first empties the queue in one step; a job scheduled after the drain is not
        // touched.
        queue.drainTo(jobs);
        IExecutable running = currentJob;
        if (running != null) running.cancel();
        for (IExecutable job : jobs) endCancelled(job);
    }

    /**
     * Kills the running job when it prints on PRID. Returns its job id, else JOBID_UNDEFINED.
     */
    public int interruptPrinter(int PRID) {
        IExecutable running = currentJob;
        if (running == null || running.getPRID() != PRID) return Constants.JOBID_UNDEFINED;
        running.kill();
        // The interrupt breaks the worker out of a blocking call inside the killed job; workLoop
        // clears any leftover interrupt once the job returns.
        worker.interrupt();
        return running.getJobId();
    }

    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    /** Stops the worker; queued jobs are dropped. */
    public void shutdownNow() {
        shutdown = true;
        queue.clear();
        IExecutable running = currentJob;
        if (running != null) running.kill();
        worker.interrupt();
    }

    private void workLoop() {
        while (!shutdown) {
            IExecutable job;
            try {
                job = queue.take();
            } catch (InterruptedException e) {
                // An interrupt while idle only loops back to the shutdown check, which is how
                // shutdownNow stops a waiting worker.
                continue;
            }
            // A job flagged as cancelled while it sat in the queue ends without running.
            if (job.isCancelled()) {
                endCancelled(job);
                continue;
            }
            currentJob = job;
            runJob(job);
            currentJob = null;
            Thread.interrupted(); // an interrupt belongs to the job that just ended
        }
        log("stopped");
    }

    private void runJob(IExecutable job) {
        final int jobId = job.getJobId();
        final IExecutable.IExecutorCompletion callback = job.getJobResultCallback();
        PrinterResponse started = new PrinterResponse(job.getPRID());
        started.jobId = jobId;
        if (callback != null) callback.onJobStarted(started);

        PrinterResponse response;
        try {
            response = job.execute(printerManager);
        } catch (Exception e) {
            log("job " + Utils.JobIdString(jobId) + " threw " + e);
            response = new PrinterResponse(job.getPRID());
            response.setError(PRNx.STAT_INTERNAL_ERROR, e.toString());
        }
        // A job that throws or returns null still gets an error response, so a callback always
        // hears onJobEnded or onJobRescheduled.
        if (response == null) {
            response = new PrinterResponse(job.getPRID());
            response.setError(PRNx.STAT_INTERNAL_ERROR, "no response");
        }
        response.jobId = jobId;
        // A kill wins over a cancel, and only a plain recoverable failure is retried.
        if (job.isKilled()) {
            response.markJobKilled();
        } else if (job.isCancelled()) {
            response.markJobCancelled();
        } else if (!response.success && response.isCanRecover() && reschedule(job)) {
            if (callback != null) callback.onJobRescheduled(response);
            return;
        }
        synchronized (this) {
            rescheduleCounts.remove(jobId);
        }
        if (callback != null) callback.onJobEnded(response);
    }

    private boolean reschedule(IExecutable job) {
        synchronized (this) {
            Integer count = rescheduleCounts.get(job.getJobId());
            int n = count == null ? 0 : count;
            // Example: with MaxReschedules 3 a job runs at most four times, the first try plus
            // three requeues.
            if (shutdown || n >= MaxReschedules) return false;
            rescheduleCounts.put(job.getJobId(), n + 1);
        }
        logd("reschedule " + Utils.JobIdString(job.getJobId()));
        try {
            // The sleep runs on the worker thread, so the whole queue waits RescheduleDelay; an
            // interrupt here ends the job instead of retrying it.
            Thread.sleep(RescheduleDelay);
        } catch (InterruptedException e) {
            return false;
        }
        queue.add(job);
        return true;
    }

    private void endCancelled(IExecutable job) {
        PrinterResponse response = new PrinterResponse(job.getPRID());
        response.jobId = job.getJobId();
        response.setError(PRNx.STAT_CANCELLED, "cancelled before start");
        response.success = false;
        response.markJobCancelled();
        job.cancel();
        IExecutable.IExecutorCompletion callback = job.getJobResultCallback();
        if (callback != null) callback.onJobEnded(response);
    }

    private void logd(String text) {
        if (debugLevel > 0) log(text);
    }

    private static void log(String text) {
        Log.d("QueueTaskExecutor", text);
    }
}
