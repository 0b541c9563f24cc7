/*
 * Turns incoming USB-mode service messages into printer actions and replies to the sender's
 * Messenger. While firmware-update mode is on, each message first goes to the firmware-update
 * handler, then to the base class's overHandleMessage, and only then to the command switch. Long
 * operations are wrapped as IExecutable jobs and scheduled on the print manager. The sender first
 * gets a job-id reply, then start, change and end replies from the job's completion callback.
 * Quick queries and cancels call the print manager directly and answer at once.
 */
package com.galvator.boha.usbprinterlib.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.FileJobParcel;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printstation.IPrintStationControl;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;
import com.galvator.boha.usbprinterlib.usbprint.JobModels;
import com.galvator.boha.usbprinterlib.usbprint.PpJobs;

import java.util.ArrayList;

/**
 * Also serves as the firmware-update handler's MainHandler, so that handler can schedule jobs and
 * send replies through this object.
 */
public class MessageHandlerUSB extends MessageHandlerAbstract implements IStatusWorkerUSB, T2USBFWUpdHandler.MainHandler{

	/**
	 * The log tag includes the handler name only when one is set, e.g. "hUsb<main>".
	 */
	@Override
	protected String TAG() { return name == null? "hUsb" : "hUsb<"+name+">"; }

    /**
     * Status updates are started and stopped only through this object, on subscribe messages and
     * on stopManager.
     */
    private final StatusUpdater statusUpdater = new StatusUpdater(this);
    /**
     * Non-null exactly while firmware-update mode is on; setFwupdMode creates and clears it.
     */
    private T2USBFWUpdHandler fwupdHandler;

	public MessageHandlerUSB(Context cx, IPrintStationControl printStationControl) {
		super(cx, printStationControl, cx.getSharedPreferences("Service.prefs", Context.MODE_PRIVATE));
		log("init-done");
	}

	@Override
	protected IPrintManager printManager() {
		// The print manager is looked up through the station on each call, so it is null once the
		// station reference returns null.
		IPrintStationControl psCtr = printStationRef.get();
		if(psCtr==null){
			log("err: no printStation");
			return null;
		}
		return psCtr.getPrinterManager();
	}

    /**
     * Returns null both when there is no manager and when the manager is not the USB variant.
     */
    private IPrintManager.USB printManagerUSB(){
        IPrintManager prnMgr = printManager();
		return prnMgr != null && prnMgr instanceof IPrintManager.USB
			? (IPrintManager.USB)prnMgr
			: null;
    }

	@Override
	public void stopManager() {
		// Only status polling is stopped here; the print manager itself is left running.
		statusUpdater.stopStatusUpdate();
	}

	@Override
	public void onDestroy() {
		stopManager();
	}

    @Override
    public SystemInfo.OperMode operationMode() {
        return SystemInfo.OperMode.USB;
    }

    @Override
	public void handleMessage(Message inMsg) {

        // In firmware-update mode that handler sees each message first, and a true result means it
        // fully handled it.
        if (fwupdHandler != null) {
            if (fwupdHandler.overHandleMessage(inMsg)) {
                return;
            }
        }

        if (overHandleMessage(inMsg))
            return;

		// Every case below matches on this masked id, and replies add response flags on top of it.
		final int idCommand = inMsg.what & Constants.MESSAGE_MASK; // command id, low byte carries the action

		IPrintManager.USB printManager = printManagerUSB();

		switch(idCommand){
			case Constants.MESSAGE_PRINT:
			{
				PrintJobParcel printParcel = PrintJobParcel.fromMessage(inMsg);
				tlog("MESSAGE_PRINT job.tag:"+ printParcel.sTag);
				tlog("MESSAGE_PRINT job.tm2:"+ printParcel.timestamp);
				JobModels.Print printJobModel = configuration.printJobModelFromParcel(printParcel);
                final IExecutable prnJob = new PpJobs.PrintRasterJob(printJobModel, configuration);

                // Parsing and job building happen now on this handler; the print work itself runs
                // when the manager executes the job.
                scheduleJob(prnJob, inMsg);
			}
			break;
			case Constants.MESSAGE_SEND_PRN_FILE:
			{
				JobModels.PrnFile prnFile = JobModels.PrnFile.fromMessage(inMsg);
                final IExecutable prnJob = new PpJobs.PrintPrnFileJob(configuration, prnFile);
                scheduleJob(prnJob, inMsg);
			}
			break;
            case Constants.MESSAGE_PRINT_TEXT:
			{
				JobModels.PrnTextFile txtFile = JobModels.PrnTextFile.fromMessage(inMsg);
				PpJobs.PrintTextJob textJob = new PpJobs.PrintTextJob(configuration, txtFile);
				scheduleJob(textJob, inMsg);
			}
			break;
			case Constants.MESSAGE_CANCEL_PRINT_JOB:
			{
				// The job to cancel comes in arg2; arg1 of the incoming message is not used here.
				final int jobId = inMsg.arg2;
				final boolean cancelled = printManager.cancelJob(jobId);

				logm(idCommand, ":"+jobId+"; "+(cancelled? "cancelled" : "not found"));

				Message backMsg = Message.obtain(null, idCommand);
				backMsg.replyTo = inMsg.replyTo;
				// Cancel replies put -4 in arg1 and the cancelled job id in arg2, e.g. cancelling
				// job 7 gives arg2 7 when found and -1 when not.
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
				// Cancelling every job has no single id to report, so arg2 is always -1.
				backMsg.arg2 = -1;
				doReply(backMsg);
			}
			break;
			case Constants.MESSAGE_FIRMWARE_VERSION:
			{
				final IExecutable job = new PpJobs.GetFWIDJob(configuration, PRID(inMsg));
				scheduleJob(job, inMsg);
			}
			break;
			case Constants.MESSAGE_PRINTER_STATUS:
			{
				IExecutable job = new PpJobs.GetPortStatusJob(PRID(inMsg), configuration );
				scheduleJob(job, inMsg);
			}
			break;
            case Constants.MESSAGE_START_FWUPD:
			{
				IPrintStationControl printStationCtr = printStationRef.get();
				String mode;
				if (printStationCtr != null) {
					// The station returns a text describing the update mode, which goes back in
					// the end reply's string value.
					mode = printStationCtr.startFWUpdate();
				} else {
					mode = "<null> station, skip";
				}
				// This reply goes out as soon as the update has been requested, with STAT_FWUPD as
				// its status.
				reply(inMsg, true, PRNx.STAT_FWUPD, mode);
			}
			break;
			case Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE:
				// Passes the sender's Messenger to the status updater, which uses it to start or
				// stop updates for that client.
				statusUpdater.startStopStatusUpdate(inMsg.replyTo);
			break;
            case Constants.MESSAGE_PRINTER_STATUS_ALL:
			{
				// Unlike the single-printer status case, arg1 is passed raw rather than through
				// PRID.
				IExecutable job = new PpJobs.GetPortStatusAllJob(inMsg.arg1, configuration);
				scheduleJob(job, inMsg);
			}
			break;
			case Constants.MESSAGE_PRINT_DBG_CONTINUOUS:
            {
                // This command answers straight away with a single end reply that carries
                // PRN_ERR_NOT_IMPLEMENTED.
                PrinterResponse printerResponse = new PrinterResponse(PRID(inMsg),false, PRNx.PRN_ERR_NOT_IMPLEMENTED);
                Message endMsg = printerResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
                endMsg.replyTo = inMsg.replyTo;
                doReply(endMsg);
            }
			break;
			case Constants.MESSAGE_GET_PRINTER_PROPERTIES:
			{
				final int PRID = PRID(inMsg);
				Message backMsg = Message.obtain(this, idCommand);
				backMsg.replyTo = inMsg.replyTo;
				backMsg.arg1 = PRID; // printerId
				// arg1 echoes the printer id; when the manager has no properties the reply carries
				// no data bundle at all.
				backMsg.arg2 = 0;
				PrinterProperties printerProperties = printManager.getPrinterProperties(PRID);
				if (printerProperties != null) {
					Bundle bundle = printerProperties.createBundle();
					backMsg.setData(bundle);
				}
				doReply(backMsg);
			}
			break;
			case Constants.MESSAGE_SEND_FILE:
			{
				FileJobParcel fileJobParcel = FileJobParcel.fromMessage(inMsg);
                final IExecutable prnJob = new PpJobs.SendFileJob(configuration, fileJobParcel);
				scheduleJob(prnJob, inMsg);
			}
			break;
			case Constants.MESSAGE_CONTROL_PIPE_REQUEST:
			{
				ControlPipeRequest request = ControlPipeRequest.fromMessage(inMsg);

				final IExecutable job = new PpJobs.ControlPipeJob( configuration, request);
				scheduleJob(job, inMsg);
			}
			break;
			case Constants.MESSAGE_CONTROL_PIPE_REQUEST_NOW:
			{
				// sent directly, without scheduling a job
				ControlPipeRequest request = ControlPipeRequest.fromMessage(inMsg);
				// The request runs here on the thread running handleMessage, and its result
				// becomes the only reply, sent without any job-id message.
				Message outMsg = printManager.sendControlPipeRequest(request).makeMessage(idCommand);
				outMsg.replyTo = inMsg.replyTo;
				doReply(outMsg);
			}
			break;
			case Constants.MESSAGE_BULK_DATA_REQUEST:
			{
				BulkDataRequest request = BulkDataRequest.fromMessage(inMsg);

				final IExecutable job = new PpJobs.BulkDataJob( configuration, request);
				scheduleJob(job, inMsg);
			}
            break;

            case Constants.MESSAGE_GET_PRINTER_DESCRIPTORS:
            {
                ArrayList<UsbDevDescriptor> allDescriptors = printManagerUSB().listAllDeviceDescriptors();

                Message backMsg = Message.obtain(null, idCommand);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = 0;
                // arg2 holds the count and the bundle holds the list itself, e.g. two attached
                // printers give arg2 2 and a two-entry array.
                backMsg.arg2 = allDescriptors.size();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("KEY_PRINTERS_ARRAY", allDescriptors);
                backMsg.setData(bundle);
                doReply(backMsg);
            }
            break;
			case Constants.MESSAGE_DEBUG_1:
			{
				IExecutable dbgJob = new PpJobs.DebugJob1(PRID(inMsg), configuration, inMsg.arg2 );
				scheduleJob(dbgJob, inMsg);
			}
			break;
			case Constants.MESSAGE_DEBUG_2:
			{
				IExecutable dbgJob = new PpJobs.DebugJob2(inMsg.arg1, configuration, inMsg.arg2 );
				scheduleJob(dbgJob, inMsg);
			}
			break;
			
			case Constants.MESSAGE_INTERRUPT_PRINTER:
				// No reply is sent for an interrupt; a positive return is the id of the
				// interrupted job.
				int jobId = printManager.interruptPrinter(PRID(inMsg));
				if(jobId > 0){
					log("interrupted #"+jobId);
				} else {
					log("not interrupted");
				}
			break;

			case Constants.MESSAGE_SOFT_RESET:
			{
				// The soft reset runs synchronously, and its response becomes a single end reply.
				PrinterResponse printerResponse = printManager.softReset(PRID(inMsg));
				Message endMsg = printerResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
				endMsg.replyTo = inMsg.replyTo;
				doReply(endMsg);
			}
			break;
			case Constants.MESSAGE_GET_RTC:
			{
				IExecutable job = new PpJobs.GetRTCjob(PRID(inMsg), configuration);
				scheduleJob(job, inMsg);
			}
			break;
			case Constants.MESSAGE_PUT_RTC:
			{
				Bundle inData = inMsg.getData();
				long datetime;
				// A missing bundle or a stored value of -1 both count as no date, so -1 itself can
				// never be sent as a time.
				if( inData == null
						|| -1==( datetime = inData.getLong( "KEY_LONG_VALUE", -1) ) )
				{
					// Returns before any job is built, so the only answer is the error reply.
					replyError(inMsg, PRNx.STAT_WRONG_ARGUMENT);
					return;
				}
				IExecutable job = new PpJobs.PutRTCjob(PRID(inMsg), configuration, datetime);
				scheduleJob(job, inMsg);
			}
			break;
			default:
				// Any id not listed above goes to the base class's not-supported reply.
				methodNotSupported(inMsg);
		}
	}

    /**
     * Ties a job's lifecycle replies to the sender. The command id and replyTo are captured now,
     * because the callbacks run later and cannot rely on the incoming Message still holding them.
     */
    private void scheduleJob(final IExecutable job, final Message inMsg) {
		if(job == null)
			throw new AssertionError();
		if(inMsg == null)
			throw new AssertionError();

		tlog("scheduleJob-in");
        final int idCommand = inMsg.what & Constants.MESSAGE_MASK; // command id, low byte carries the action
        final Messenger replyTo = inMsg.replyTo;
        IExecutable.IExecutorCompletion completion = new IExecutable.IExecutorCompletion() {

            @Override
            public void onJobStarted(PrinterResponse printerResponse){
                Message endMsg = printerResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_START);
                endMsg.replyTo = replyTo;
                doReply(endMsg);
            }

            @Override
            public void onJobEnded(PrinterResponse printerResponse) {
                Message endMsg = printerResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
                endMsg.replyTo = replyTo;
                doReply(endMsg);
            }

            @Override
            public void onJobRescheduled(PrinterResponse printerResponse) {
                Message endMsg = printerResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_CHANGE);
                endMsg.replyTo = replyTo;
                doReply(endMsg);
            }
        };

        // The callback is attached before the job is handed to the manager, so any report made
        // once the job runs has a target.
        job.setJobResultCallback(completion);

        final int jobId = scheduleJob(job);
        tlog("scheduleJob #"+jobId);
		
        // Right after scheduling, the sender learns the printer id and the job id; this reply is
        // separate from the start, change and end replies above.
        Message backMsg = Message.obtain(null, idCommand | Constants.MESSAGE_RESPONSE_JOBID);
        backMsg.replyTo = replyTo;
        backMsg.arg1 = PRID(inMsg);
        backMsg.arg2 = jobId;
        doReply(backMsg);
    }

    /**
     * Firmware-update mode is on exactly when the update handler exists.
     */
    public boolean isFWUpdMode() { return fwupdHandler != null; }
    public void setFwupdMode(boolean isFWUpd) {
        if (isFWUpd) {
            // A second request to enable keeps the existing handler rather than replacing it.
            if (fwupdHandler == null) fwupdHandler = new T2USBFWUpdHandler(this);
        }
        else
            fwupdHandler = null;
    }

    // { MainHandler impl

    @Override
    public int scheduleJob(IExecutable job) {
        // The firmware-update handler uses this to schedule its jobs on the current print manager.
        return printManager().scheduleJob(job);
    }

    @Override
    public void reply(Message backMsg) {
        super.doReply(backMsg);
    }
// } MainHandler impl

	@Override // IStatusWorkerUSB
	public void reply(Message inMsg, boolean success, int stat, String stringValue) {
		final int idCommand = inMsg.what & Constants.MESSAGE_MASK; // command id, low byte carries the action
		PrinterResponse printerResponse = new PrinterResponse(PRID(inMsg), success, stat);
		printerResponse.stringValue = stringValue;
		Message endMsg = printerResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
		endMsg.replyTo = inMsg.replyTo;
        endMsg.arg1 = inMsg.arg1; // msg ids
        endMsg.arg2 = inMsg.arg2;
		super.doReply(endMsg);
	}

    @Override
    public void setDebugLevel(int debugLevel) {
		super.setDebugLevel(debugLevel);
		// The debug level is passed on to the print manager as well, so its own logging follows
		// the same setting.
		printManager().setDebugLevel(debugLevel);
    }

    private void logm(int messageId, String msg){
        // Debug lines are logged only when the debug level is above zero.
        if(debugLevel <= 0) return;
		String sm = Constants.MessageName(messageId);
		Log.d("MessageHandlerUSB", sm + " : " + msg);
	}
}
