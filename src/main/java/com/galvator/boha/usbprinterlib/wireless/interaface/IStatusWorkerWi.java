package com.galvator.boha.usbprinterlib.wireless.interaface;

/**
 * What StatusUpdaterWi needs to schedule its wireless status jobs.
 */
public interface IStatusWorkerWi {
    int scheduleJob(IJobExecutable job);
}
