/*
 * Polls printer status every second and pushes changes to one subscriber Messenger.
 * startStopStatusUpdate either starts a java.util.Timer that hands a single status job to the
 * worker on every tick, or tears polling down when given null. When a job ends, its completion
 * callback compares the result with the last one sent. It posts a message only for the first
 * result after a start, or when the mechanical statuses differ. A failed send stops polling.
 */
package com.galvator.boha.usbprinterlib.service;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;
import com.galvator.boha.usbprinterlib.usbprint.PpJobs;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Updates statuses.
 */
public class StatusUpdater {
    /**
     * Any value above zero turns on debug logging.
     */
    static public int debugLevel = 0;

    final private IStatusWorkerUSB statusWorker;
    /**
     * Null means no subscriber. The field is volatile and is read once into a local before
     * sending, so a stop between the check and the send cannot cause a null dereference.
     */
    private volatile Messenger statusUpdateMessenger = null;
    /**
     * Non-null exactly while polling; startStopStatusUpdate uses it as the "already started" flag.
     */
    private Timer statusUpdateTimer = null;
    /**
     * Milliseconds, used as both the initial delay and the period.
     */
    private final long UpdateInterval = 1000;
    /**
     * Deep copy of the last response sent, used as the baseline for change detection.
     */
    private PrinterResponse lastPrinterStatusResponse = null;
    /**
     * Zero marks the next result as the first one, which is sent without comparison.
     */
    private int statusUpdateCounter = 0;

    /**
     * Request completion callback.
     * Statuses loop until it is cancelled from outside by stopStatusUpdate() call.
     */
    private final IExecutable.IExecutorCompletion completion = new IExecutable.IExecutorCompletion() {
        // Every finished status job ends here, so this drives all change detection and sending.
        @Override
        public void onJobEnded(PrinterResponse printerResponse) {
            updateStatusIfNeeded(printerResponse);
        }

        @Override
        public void onJobStarted(PrinterResponse printerResponse) {
            // nothing to do
        }

        @Override
        public void onJobRescheduled(PrinterResponse printerResponse) {
            // nothing to do
        }
    };

    public StatusUpdater(IStatusWorkerUSB worker) {
        statusWorker = worker;
    }

    /**
     * If messenger is null: stop status update, otherwise start status update (send statuses
     * to the provided messenger).
     */
    public void startStopStatusUpdate(final Messenger messenger) {
        if ( messenger == null ) {
            log("startStatUpd: stop");
            stopStatusUpdate();
        } else if ( statusUpdateTimer != null ) {
            // A second start while running is ignored even with a different messenger; the earlier
            // subscriber keeps receiving updates.
            log("startStatUpd: already started, skip");
        } else {
            statusUpdateMessenger = messenger;
            // Resetting the counter makes the first result after a restart go out even if it
            // matches what was sent before.
            statusUpdateCounter = 0;

            // status request job, rescheduled on every timer tick
            final PpJobs.GetPortStatusAllJob statJob = createStatusJob();
            log("startStatUpd --> start timer (" + UpdateInterval + "ms)");

            statusUpdateTimer = new Timer();   // java.util.Timer
            // The first tick fires after 1000 ms and then every 1000 ms. The same job object is
            // scheduled again on each tick, so its callback fires once per completed run.
            statusUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    final int jobNum = statusWorker.scheduleJob(statJob);
                    log("startStatUpd scheduleJob #" + jobNum);
                }
            }, UpdateInterval, UpdateInterval);
        }
    }

    /**
     * Cancelling stops future ticks, but a job already scheduled may still complete. Its result is
     * dropped in sendStatusUpdateMessage because the messenger is now null.
     */
    public void stopStatusUpdate() {
        // stop statuses
        lastPrinterStatusResponse = null;
        statusUpdateMessenger = null;
        if ( statusUpdateTimer != null ) {
            statusUpdateTimer.cancel();
            statusUpdateTimer = null;
        }
    }

    final private PpJobs.GetPortStatusAllJob createStatusJob() {
        // Job id 0 and the worker's configuration; attaching the completion callback routes each
        // result into updateStatusIfNeeded.
        final PpJobs.GetPortStatusAllJob job = new PpJobs.GetPortStatusAllJob(0, statusWorker.getConfiguration());
        job.setJobResultCallback(completion);

        return job;
    }

    private void updateStatusIfNeeded(final PrinterResponse printerResponse) {
        // check statuses equal
        final boolean firstLoop = ( statusUpdateCounter == 0 );
        // wrap around on overflow
        if ( ++statusUpdateCounter < 0 ) {
            // After Integer.MAX_VALUE the increment gives Integer.MIN_VALUE, which is reset to 0.
            // The next call then sees 0 and sends without comparing.
            statusUpdateCounter = 0;
        }

        if ( !firstLoop ) {
            // Compared against the last response actually sent, not the last one received, so only
            // real changes trigger a message.
            final boolean statusesEqual = areStatusesEqual(printerResponse, lastPrinterStatusResponse);
            if ( statusesEqual ) {
                log("statuses equal, skip");
                return;
            }
        }

        // save status to check equal
        lastPrinterStatusResponse = printerResponse.deepCopy();

        //---------------------------------------
        // update status
        final Message updateMsg = printerResponse.makeMessage(Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE | Constants.MESSAGE_RESPONSE_END);
        // Goes out only if a subscriber is still set at this moment.
        sendStatusUpdateMessage(updateMsg);
    }

    /**
     * Returns null when the response or its status part is missing; areStatusesEqual treats two
     * nulls as equal.
     */
    private List<PrinterMechStatus> getStatuses(final PrinterResponse printerResponse) {
        if ( printerResponse != null && printerResponse.printerStatusResponse != null ) {
            return printerResponse.printerStatusResponse.getMechStatuses();
        }

        return null;
    }

    /**
     * Compares several fields in Printer Statuses.
     * Returns true if equal.
     */
    private boolean areStatusesEqual(final PrinterResponse printerResponseL, final PrinterResponse printerResponseR) {
        // Both missing counts as equal, so no message goes out. Exactly one missing counts as a
        // change, so the first status after a gap is sent.
        List<PrinterMechStatus> statusesL = getStatuses(printerResponseL);
        List<PrinterMechStatus> statusesR = getStatuses(printerResponseR);

        // compare!
        if ( statusesL == null && statusesR == null ) {
            return true;
        } else if ( statusesL == null || statusesR == null ) {
            return false;
        }

        // both lists present
        if ( statusesL.size() != statusesR.size() ) {
            return false;
        }

        // sort both arrays
        Comparator<PrinterMechStatus> comparator = new Comparator<PrinterMechStatus>() {
            @Override
            public int compare(PrinterMechStatus ps1, PrinterMechStatus ps2) {
                // Masking clears the sign bit, so both operands are non-negative and their
                // difference cannot overflow; for example, a PRID of -1 sorts as 0x7FFFFFFF.
                return (ps1.PRID & 0x7FFFFFFF) - (ps2.PRID & 0x7FFFFFFF);
            }
        };
        // Sorting by PRID makes the comparison independent of the order in which the printer
        // listed the statuses. The sort runs on the lists getMechStatuses returned.
        Collections.sort(statusesL, comparator);
        Collections.sort(statusesR, comparator);

        for ( int i = 0; i < statusesL.size(); ++i ) {
            // compare each pair
            PrinterMechStatus ps1 = statusesL.get(i);
            PrinterMechStatus ps2 = statusesR.get(i);

            // PrinterMechStatus.statusEqual decides which fields count as a change.
            boolean statusEqual = ps1.statusEqual(ps2);
            if ( !statusEqual ) {
                return false;
            }
        }

        // all elements are equal
        return true;
    }

    private void sendStatusUpdateMessage(final Message updateMsg) {
        final Messenger messenger = statusUpdateMessenger;
        if ( messenger == null ) return;
        try {
            messenger.send(updateMsg);
        } catch (RemoteException e) {
            // Any RemoteException ends polling entirely, so the client must subscribe again to get
            // more updates.
            log("Status update: cannot send, stop status update");
            stopStatusUpdate();
        }
    }

    private void log(String text) {
        if (debugLevel > 0 ) {
            Log.d("StatusUpdater", text);
        }
    }
}
