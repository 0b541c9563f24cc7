package com.galvator.boha.usbprinterlib.printstation;

/**
 * Runs jobs on a worker thread; both calls return false when the job was not queued.
 */
public interface IExecutor {
    boolean post(Runnable job);

    boolean postAndWait(Runnable job);
}
