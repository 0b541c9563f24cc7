/*
 * Contract for a printer job run by a USBPrinterManager. A job executes to a PrinterResponse, can
 * be cancelled or killed, and carries a priority, timeout, job id and printer id. It reports
 * start, reschedule and end through an IExecutorCompletion callback, and is Comparable so that
 * jobs can be ordered.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;

public interface IExecutable extends Comparable<IExecutable> {
    boolean isKilled();

    void cancel();

    void kill();

    PrinterResponse execute(final USBPrinterManager printerManager);

    void setJobResultCallback(IExecutorCompletion jobResultCallback);

    IExecutorCompletion getJobResultCallback();

    Priority getPriority();

    float getTimeoutValue();

    int getJobId();

    void setJobId(int id);

    boolean isCancelled();

    int getPRID();

    boolean isSimilarJob(IExecutable ref);

    boolean canMerge();

    interface IExecutorCompletion {
        void onJobStarted(PrinterResponse printerResponse);

        void onJobRescheduled(PrinterResponse printerResponse);

        void onJobEnded(PrinterResponse printerResponse);
    }

    enum Priority {
        LOW,
        NORMAL,
        HIGH,
        SERVICE
    }
}
