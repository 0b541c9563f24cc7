/*
 * Runs a looper on its own thread and feeds jobs to it through a handler created inside run. Until
 * the thread has started and built that handler, post and postAndWait return false, as they also
 * do for a null job. quit stops the loop, drops queued jobs and clears the handler so that later
 * posts fail.
 */
package com.galvator.boha.usbprinterlib.printstation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class WorkLoopExecutor extends Thread implements IExecutor {

    private Looper looper;
    /**
     * Volatile because it is written on the loop thread and read by posting threads.
     */
    private volatile Handler workHandler;

    public WorkLoopExecutor() {
        super("work-loop-default");
    }

    @Override
    public boolean postAndWait(Runnable job) {
        // Read once into a local so a concurrent quit nulling the field cannot break the post
        // after the check.
        Handler handler = workHandler;
        if (handler == null || job == null) {
            return false;
        }

        LockJob lockJob = new LockJob(job);
        boolean br = handler.post(lockJob);
        lockJob.await();
        // Reports whether the job was queued, not how the job ended.
        return br;
    }

    @Override
    public boolean post(Runnable job) {
        Handler handler = workHandler;
        if (handler == null || job == null) {
            return false;
        }
        return handler.post(job);
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            looper = Looper.myLooper();
            workHandler = new Handler();
            Looper.loop();

            log("Runloop-End-OK");
        }
        catch (Exception x)
        {
            log("Runloop-End-Err " + x.getMessage());
        }
    }

    public void quit() {
        if (looper != null) {
            // Quitting the looper makes Looper.loop return in run, which then logs the normal end.
            looper.quit();
            looper = null;
        }

        interrupt();

        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }
    }

    private static void log(String msg) {
        Log.d("WorkLoopThread", msg);
    }
}
