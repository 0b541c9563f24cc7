/*
 * Wraps a Runnable so that another thread can block in await() until run() has finished, on
 * whatever thread executes it.
 */
package com.galvator.boha.usbprinterlib.printstation;

import java.util.concurrent.CountDownLatch;

public class LockJob implements Runnable {
    private final CountDownLatch doneSignal;
    private final Runnable runnableJob;

    public LockJob(Runnable runnableJob) {
        if (runnableJob==null) throw new AssertionError();
        doneSignal = new CountDownLatch(1);
        this.runnableJob = runnableJob;
    }

    /**
     * On interruption the interrupt flag is restored and await returns before the job has
     * finished.
     */
    public void await() {
        try {
            doneSignal.await();
        } catch (Exception x) {
            x.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            runnableJob.run();
        } finally {
            // Kept in finally so waiters are released even when the wrapped job throws.
            doneSignal.countDown();
        }
    }
}
