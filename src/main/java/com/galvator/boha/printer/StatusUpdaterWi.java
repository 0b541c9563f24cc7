/*
 * Polls a wireless printer's status on a timer and forwards only changed results to a client
 * Messenger. startStopStatusUpdate stores the messenger, builds a status job for one PRID and
 * starts a timer that, after a 2500 ms delay and then every 2500 ms, hands the current job to the
 * status worker. The job's callback turns each outcome into a PrinterResponse for
 * updateStatusIfNeeded, which sends message code 7682 on the first result or when mechanism
 * statuses differ from the last one sent. The timer thread reads currStatusJob, which the other
 * methods replace or clear, and a failed send stops polling.
 */
package com.galvator.boha.printer;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;
import com.galvator.boha.usbprinterlib.wireless.interaface.IStatusWorkerWi;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatusUpdaterWi {
    public int debugLevel = 0;
    /**
     * Both collaborators are held weakly; the timer task skips a run when the worker has been
     * cleared or collected.
     */
    private final WeakReference<IPrintManager.Wireless> printManager;
    private final WeakReference<IStatusWorkerWi> statusWorker;
    /**
     * Both the first-run delay and the period between polls, in milliseconds.
     */
    private final long UpdateInterval = 2500;
    private Messenger statusUpdateMessenger = null;
    private Timer statusUpdateTimer = null;
    /**
     * Copy of the last response actually sent; null before the first send and after a stop.
     */
    private PrinterResponse lastPrinterStatusResponse = null;
    /**
     * Results handled since start; while it is zero the next result is sent without comparison.
     */
    private int statusUpdateCounter = 0;
    private PDataJob_PSStatus currStatusJob = null;

    public StatusUpdaterWi(IStatusWorkerWi statusWorker, IPrintManager.Wireless printManager) {
        this.statusWorker = new WeakReference<>(statusWorker);
        this.printManager = new WeakReference<>(printManager);
    }

    /**
     * A null messenger stops polling. A non-null one starts it only if no timer exists; otherwise
     * the new messenger and PRID are ignored, and updateStatusPRID is the way to switch printers
     * while running.
     */
    public void startStopStatusUpdate(int PRID, final Messenger messenger) {
        if (messenger == null) {
            log("startStatUpd: stop");
            stopStatusUpdate();
        } else if (this.statusUpdateTimer != null) {
            log("startStatUpd: already started, skip");
        } else {
            this.statusUpdateMessenger = messenger;
            this.statusUpdateCounter = 0;
            this.currStatusJob = createStatusJob(PRID);
            log("startStatUpd --> start timer (2500ms)");
            this.statusUpdateTimer = new Timer();
            this.statusUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The field is read once into a local so a concurrent stop or PRID change
                    // cannot swap it between the null check and scheduleJob.
                    PDataJob_PSStatus statJob = currStatusJob;
                    IStatusWorkerWi worker = statusWorker.get();
                    if (statJob == null || worker == null) {
                        log("timer skip status upd");
                        return;
                    }
                    int job_id = worker.scheduleJob(statJob);
                    log("startStatUpd scheduleJob #" + job_id);
                }
            }, UpdateInterval, UpdateInterval);
        }
    }

    /**
     * Swaps the job only while polling runs and the PRID differs; the next tick schedules the new
     * job. The counter is not reset, so the new printer's first result is compared with the old
     * printer's last one.
     */
    public void updateStatusPRID(int PRID) {
        if (this.currStatusJob == null || this.statusUpdateTimer == null) {
            log("updateStatusPRID: not running, ignore");
        } else if (this.currStatusJob.getPRID() != PRID) {
            this.currStatusJob = createStatusJob(PRID);
        }
    }

    /**
     * Clearing currStatusJob makes any later tick skip, and clearing the last response means
     * nothing stale is compared after a restart.
     */
    public void stopStatusUpdate() {
        this.lastPrinterStatusResponse = null;
        this.statusUpdateMessenger = null;
        this.currStatusJob = null;
        if (this.statusUpdateTimer != null) {
            this.statusUpdateTimer.cancel();
            this.statusUpdateTimer = null;
        }
    }

    /**
     * After the stop, a tick still in progress finds no worker and skips scheduling.
     */
    public void onDestroy() {
        stopStatusUpdate();
        this.statusWorker.clear();
    }

    public void setDebugLevel(int level) {
        this.debugLevel = level;
    }

    /**
     * The print manager is captured when the job is built. Ended, offline and not-ready outcomes
     * all feed updateStatusIfNeeded; started and rescheduled only log, and connected does nothing.
     */
    private PDataJob_PSStatus createStatusJob(final int PRID) {
        final PDataJob_PSStatus statJob = new PDataJob_PSStatus(PRID);
        final IPrintManager.Wireless pm = this.printManager.get();
        statJob.setJobResultCallback(new IJobExecutable.IExecutorCompletionWi() {
            @Override
            public void onJobStarted(int job_id) {
                log("--Started " + job_id);
            }

            @Override
            public void onJobConnected(int job_id) {
            }

            @Override
            public void onJobEnded(int job_id) {
                log("--Ended " + job_id);
                PrinterResponse statusResponse = statJob.createPrinterResponse(pm);
                updateStatusIfNeeded(statusResponse);
            }

            @Override
            public void onJobRescheduled(int job_id) {
                log("--Rescheduled " + job_id);
            }

            @Override
            public void onJobPrinterOffline(int job_id) {
                // STAT_NO_PRINTER only changes the log text; the response is handled the same way.
                if (PRNx.STAT_NO_PRINTER == statJob.getErrorCode()) {
                    log("--PrinterOffline (no mech) " + job_id);
                } else {
                    log("--PrinterOffline " + job_id);
                }
                PrinterResponse statusResponse = statJob.createPrinterResponse(pm);
                updateStatusIfNeeded(statusResponse);
            }

            @Override
            public void onJobPrinterNotReady(int job_id) {
                log("--PrinterNotReady " + job_id);
                PrinterResponse statusResponse = statJob.createPrinterResponse(pm);
                updateStatusIfNeeded(statusResponse);
            }
        });
        return statJob;
    }

    private void updateStatusIfNeeded(PrinterResponse statusResponse) {
        // If the counter overflows past Integer.MAX_VALUE it turns negative and is reset to 0, so
        // the result after that is force-sent like the first one after start.
        boolean force_update = this.statusUpdateCounter == 0;
        this.statusUpdateCounter++;
        if (this.statusUpdateCounter < 0) {
            this.statusUpdateCounter = 0;
        }
        if (!force_update) {
            boolean statusEqual = areStatusesEqual(statusResponse, this.lastPrinterStatusResponse);
            if (statusEqual) {
                log("statuses equal, skip");
                return;
            }
        }
        // The copy from deepCopy becomes the baseline the next result is compared with.
        this.lastPrinterStatusResponse = statusResponse.deepCopy();
        Message updateMsg = statusResponse.makeMessage(7682);
        sendStatusUpdateMessage(updateMsg);
    }

    /**
     * Returns null for a null response or a missing printerStatusResponse; areStatusesEqual counts
     * two nulls as equal.
     */
    private List<PrinterMechStatus> getStatuses(PrinterResponse printerResponse) {
        if (printerResponse == null || printerResponse.printerStatusResponse == null) {
            return null;
        }
        return printerResponse.printerStatusResponse.getMechStatuses();
    }

    /**
     * Order-insensitive: both lists are sorted by PRID in place, then compared pairwise with
     * statusEqual, so lists from getMechStatuses are reordered as a side effect.
     */
    private boolean areStatusesEqual(PrinterResponse statusResponseL, PrinterResponse statusResponseR) {
        List<PrinterMechStatus> statusesL = getStatuses(statusResponseL);
        List<PrinterMechStatus> statusesR = getStatuses(statusResponseR);
        if (statusesL == null && statusesR == null) {
            return true;
        }
        if (statusesL == null || statusesR == null) {
            return false;
        }
        if (statusesL.size() != statusesR.size()) {
            return false;
        }
        Comparator<PrinterMechStatus> comparator = new Comparator<PrinterMechStatus>() {
            @Override
            public int compare(PrinterMechStatus ps1, PrinterMechStatus ps2) {
                // Masking the sign bit keeps both values in 0..Integer.MAX_VALUE, so the
                // subtraction cannot overflow; a PRID of -1 masks to 2147483647 and sorts after a
                // PRID of 5.
                return (ps1.PRID & Integer.MAX_VALUE) - (ps2.PRID & Integer.MAX_VALUE);
            }
        };
        Collections.sort(statusesL, comparator);
        Collections.sort(statusesR, comparator);
        for (int i = 0; i < statusesL.size(); i++) {
            PrinterMechStatus ps1 = statusesL.get(i);
            PrinterMechStatus ps2 = statusesR.get(i);
            if (!ps1.statusEqual(ps2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing messenger and a RemoteException both fall through to stopping the whole status
     * update.
     */
    private void sendStatusUpdateMessage(Message updateMsg) {
        try {
            if (this.statusUpdateMessenger != null) {
                this.statusUpdateMessenger.send(updateMsg);
                return;
            }
        } catch (RemoteException e) {
        }
        log("Status update: cannot send, stop status update");
        stopStatusUpdate();
    }

    /**
     * Logs only when debugLevel is above 0.
     */
    private void log(String str) {
        if (this.debugLevel > 0) {
            Log.d("StatusUpdaterWi", str);
        }
    }
}
