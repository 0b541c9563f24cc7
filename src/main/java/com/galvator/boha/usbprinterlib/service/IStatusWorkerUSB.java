package com.galvator.boha.usbprinterlib.service;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;

/**
 * What StatusUpdater needs to schedule its USB status jobs.
 */
public interface IStatusWorkerUSB {
    int scheduleJob(IExecutable job);

    IConfiguration getConfiguration();
}
