/*
 * Turns incoming wireless-mode service messages into print-manager jobs and replies to the
 * sender's Messenger. The wireless print manager is handed in when the handler is built and is
 * kept in a field, unlike the USB handler, which looks its manager up each time. Print,
 * firmware-version and status requests become IJobExecutable jobs. Their completion callbacks send
 * a job-id reply, then change and end replies; the other commands query the manager or the stored
 * wireless settings and answer at once. Wireless settings are stored in the "Wireless.prefs"
 * preferences, which this handler both reads and writes.
 */
package com.galvator.boha.usbprinterlib.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.galvator.boha.printer.StatusUpdaterWi;
import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.debug.ZLog;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printstation.IPrintStationControl;
import com.galvator.boha.usbprinterlib.toremove.IPrinterState;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;
import com.galvator.boha.usbprinterlib.wireless.interaface.IStatusWorkerWi;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_FWVer;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;
import com.galvator.boha.usbprinterlib.wireless.job.PrintJobAbstract;
import com.galvator.boha.usbprinterlib.wireless.job.PrintJobBitmap;

import java.util.ArrayList;

/**
 * Also provides the configuration and job scheduling that the IStatusWorkerWi interface asks for.
 */
public class MessageHandlerWireless extends MessageHandlerAbstract implements IStatusWorkerWi {

	/**
	 * Set once in the constructor and cleared by stopManager, after which commands that use it no
	 * longer have a manager.
	 */
	private IPrintManager.Wireless printManager = null;
	@Override
	protected String TAG() { return "MHandlerWi"; }

	private StatusUpdaterWi statusUpdater;

	public MessageHandlerWireless( Context cx, IPrintStationControl printStationControl, IPrintManager.Wireless printManager){
		super(cx, printStationControl, cx.getSharedPreferences("Wireless.prefs", Context.MODE_PRIVATE));
		this.printManager = printManager;
        // The status updater shares the same print manager, so polling and jobs go through one
        // connection owner.
        statusUpdater = new StatusUpdaterWi(this, printManager);
        log("start with wirelessConfig: "+configuration.getWirelessConfig());
    }

	@Override
	protected IPrintManager printManager() {
		return printManager;
	}

	@Override
	public void stopManager() {
		// Each part is destroyed and then set to null, so calling this more than once does nothing
		// further.
		if(statusUpdater != null) {
            statusUpdater.stopStatusUpdate();
            statusUpdater.onDestroy();
            statusUpdater = null;
        }
        if(printManager != null) {
            printManager.onDestroy();
            printManager = null;
        }
	}

	@Override
	public void onDestroy() {
        stopManager();
		// With a null token, this removes every pending message and callback queued on this
		// handler, so nothing runs after teardown.
		removeCallbacksAndMessages(null);
	}

    @Override
    public SystemInfo.OperMode operationMode() {
		return SystemInfo.OperMode.Wireless;
	}


    public IPrintManager.Wireless getPrintManager() {
		return printManager;
	}

	@Override
	public void handleMessage(Message inMsg) {

		if (overHandleMessage(inMsg))
			return;

		final int idCommand = inMsg.what & Constants.MESSAGE_MASK; // command id, low byte carries the action

		switch (idCommand) {
			case Constants.MESSAGE_PRINT: {
				PrintJobParcel printParcel = PrintJobParcel.fromMessage(inMsg);
                ZLog.it("PRINT job.tag:" + printParcel.sTag+"; tm2:["+ printParcel.timestamp
                        +":"+ (System.currentTimeMillis()-printParcel.timestamp) +"] "+printParcel.getBitmap());

                // The job is built from the parcel's printer id, bitmap, file descriptor and copy
                // count.
                PrintJobBitmap jobBitmap = new PrintJobBitmap(
                        printParcel.getPRID(),
                        printParcel.getBitmap(),
                        printParcel.getFD(),
                        printParcel.getCopyNumber()
                );

                scheduleJob(jobBitmap, inMsg);
			}
			break;

			case Constants.MESSAGE_CANCEL_PRINT_JOB:
			{
				final int jobId = inMsg.arg2;
				final boolean cancelled = printManager.cancelJob(jobId);

                logV("MESSAGE_CANCEL_PRINT_JOB #" + jobId+"; "+(cancelled? "cancelled" : "not found"));

				Message backMsg = Message.obtain(null, idCommand);
				backMsg.replyTo = inMsg.replyTo;
				backMsg.arg1 = -4;
				backMsg.arg2 = (cancelled ? jobId : -1);
				doReply(backMsg);
			}
			break;
			case Constants.MESSAGE_CANCEL_ALL_PRINT_JOBS:
			{
				printManager.cancelAllJobs();
				Message backMsg = Message.obtain(null, idCommand);
				backMsg.replyTo = inMsg.replyTo;
				backMsg.arg1 = -4;
				backMsg.arg2 = -1;
				doReply(backMsg);
			}
			break;
			case Constants.MESSAGE_FIRMWARE_VERSION:
			{
                log("it might not implemented on BPS");
                PrintJobAbstract job = new PDataJob_FWVer(PRID(inMsg));
				scheduleJob(job, inMsg);
			}
			break;
			case Constants.MESSAGE_PRINTER_STATUS:
            case Constants.MESSAGE_PRINTER_STATUS_ALL:
            {
                // Both status commands share one job type, built from arg1 and set to high
                // priority so that it is not queued behind print jobs.
                PDataJob_PSStatus jobStatus = new PDataJob_PSStatus(inMsg.arg1);
                jobStatus.setPriority(IJobExecutable.Priority.HIGH);
				scheduleJob(jobStatus, inMsg);
			}
			break;
            case Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE:
                // Unlike the USB handler, the printer id from arg1 is passed as well as the
                // sender's Messenger.
                statusUpdater.startStopStatusUpdate(inMsg.arg1, inMsg.replyTo);
			break;
			case Constants.MESSAGE_WI_SETTINGS_SET:
			{
				WirelessConfig wirelessConfig = WirelessConfig.fromMessage(inMsg);
				// The new settings are saved before the next case runs, so the reply that follows
				// sends back the settings just stored.
				setWirelessConfig(wirelessConfig);
			}// no 'break;' intended
            case Constants.MESSAGE_WI_SETTINGS_GET:
            {
                final int PRID = PRID(inMsg);
                Message backMsg = Message.obtain(this, idCommand);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = PRID; // printerId

                // Settings are read back from preferences rather than from the configuration
                // object; when none can be built, the reply has no data.
                WirelessConfig config = WirelessConfig.fromSharedPreferences(preferences);
                if(config != null) {
                    Bundle bundle = config.createBundle();
                    backMsg.setData(bundle);
                }
                doReply(backMsg);
            }
			break;

			case Constants.MESSAGE_GET_PRINTER_STATE:
            {
                final int PRID = PRID(inMsg);
                Message backMsg = Message.obtain(this, idCommand);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = PRID;
                // arg2 is 1 here, whereas the properties reply uses 0.
                backMsg.arg2 = 1;

                IPrinterState state = printManager.getPrinterState(PRID);
                Bundle bundle = new Bundle();
                bundle.putParcelable("KEY_PRINT_PARAMETERS", state);

                backMsg.setData(bundle);
                doReply(backMsg);
            }
			break;

			case Constants.MESSAGE_GET_PRINTER_PROPERTIES:
			{
				final int PRID = PRID(inMsg);
				Message backMsg = Message.obtain(this, idCommand);
				backMsg.replyTo = inMsg.replyTo;
				backMsg.arg1 = PRID; // printerId
				backMsg.arg2 = 0;
				PrinterProperties printerProperties = printManager.getPrinterProperties(PRID);
				if (printerProperties != null) {
					Bundle bundle = printerProperties.createBundle();
					backMsg.setData(bundle);
				}
				doReply(backMsg);
			}
			break;

			case Constants.MESSAGE_GET_PRINTER_DESCRIPTORS:
            {
                // no USB devices in wireless mode
                ArrayList<UsbDevDescriptor> allDescriptors = new ArrayList<>();

                Message backMsg = Message.obtain(null, idCommand);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = 0;
                backMsg.arg2 = allDescriptors.size();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("KEY_PRINTERS_ARRAY", allDescriptors);
                backMsg.setData(bundle);
                doReply(backMsg);
            }
			break;
		default:
            methodNotSupported(inMsg);
		}
	}

	/**
	 * Ties a wireless job's lifecycle replies to the sender. The manager is copied into pm so the
	 * callbacks still have it even after stopManager clears the field.
	 */
	private void scheduleJob(final IJobExecutable job, final Message inMsg) {
        if(job == null)
            throw new AssertionError();
        if(inMsg == null)
            throw new AssertionError();

        ZLog.job(job, "prn.svc schedule");

		final int idCommand = inMsg.what & Constants.MESSAGE_MASK; // command id, low byte carries the action
		final Messenger replyTo = inMsg.replyTo;
		final int PRID = PRID(inMsg);
        final IPrintManager.Wireless pm = printManager;

		IJobExecutable.IExecutorCompletionWi completion = new IJobExecutable.IExecutorCompletionWi() {
            // Start, connect and not-ready events are only logged, and the sender gets no message
            // for them.
            public void onJobStarted(int jobId) {
                ZLog.job(job, "prn.svc onJobStarted");
            }

            public void onJobConnected(int jobId) {
                ZLog.job(job, "prn.svc onJobConnected");
            }

            @Override
            public void onJobEnded(int jobId){
                // The job builds its own result from the manager, and the reply takes its printer
                // id and job id from the job, not from the request.
                PrinterResponse printerResponse = job.createPrinterResponse(pm);
                Message endMessage = printerResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
                endMessage.arg1 =  job.getPRID();
                endMessage.arg2 = job.getJobId();

                endMessage.replyTo = replyTo;

                ZLog.job(job, "prn.svc onJobEnded");

                doReply(endMessage);

            }

            @Override
            public void onJobRescheduled(int jobId) {
                // A reschedule is reported as a success marked paused, carrying the request's
                // printer id and the callback's job id.
                PrinterResponse printerResponse = PrinterResponse.makeSuccess(jobId);
                printerResponse.markJobPaused();
                Message backMsg = printerResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_CHANGE);
                backMsg.replyTo = replyTo;
                backMsg.arg1 = PRID;
                backMsg.arg2 = jobId;

                ZLog.job(job, "prn.svc onJobRescheduled");
                doReply(backMsg);
            }

            @Override
            public void onJobPrinterOffline(int jobId) {
                // Going offline ends the job from the sender's view; it gets the same kind of end
                // reply as normal completion.
                PrinterResponse printerResponse = job.createPrinterResponse(pm);
                Message endMessage = printerResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
                endMessage.arg1 =  job.getPRID();
                endMessage.arg2 = job.getJobId();

                endMessage.replyTo = replyTo;
                ZLog.job(job, "prn.svc offline");
                doReply(endMessage);
            }

            @Override
            public void onJobPrinterNotReady(int jobId) {
                ZLog.job(job, "prn.svc not ready");
            }
        };

        job.setJobResultCallback(completion);

		final int jobId = pm.scheduleJob(job);
		tlog("scheduleJob #"+jobId);

		// This job-id reply is sent once scheduling returns, with the request's printer id and the
		// id the manager assigned.
		Message backMsg = Message.obtain(this, idCommand | Constants.MESSAGE_RESPONSE_JOBID);
		backMsg.replyTo = replyTo;
		backMsg.arg1 = PRID(inMsg);
		backMsg.arg2 = jobId;
		doReply(backMsg);
	}

    private void setWirelessConfig(WirelessConfig wirelessConfig) {
		log("setWirelessConfig: "+wirelessConfig);
        // A null config is not saved, yet it is still passed to the configuration and to the
        // manager below.
        if(wirelessConfig != null)
            wirelessConfig.saveToSharedPreferences( context.getSharedPreferences("Wireless.prefs", Context.MODE_PRIVATE) );
        if(configuration!=null)
            configuration.setWirelessConfig(wirelessConfig);

		if(printManager != null){
			// The manager is restarted with the new settings, so a settings change takes effect
			// without rebuilding this handler.
			printManager.startManager(wirelessConfig);
		}
	}

	@Override
	public IConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public int scheduleJob(IJobExecutable job) {
		return printManager.scheduleJob(job);
	}
}
