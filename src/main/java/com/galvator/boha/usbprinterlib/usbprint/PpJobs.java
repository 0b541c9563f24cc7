/*
 * Defines the queueable printer jobs. Each one wraps a call, or a short sequence of calls, on
 * USBPrinterManager inside execute and returns the resulting PrinterResponse. AbstractJob holds
 * the shared state: the PRID, the configuration, a cancelled flag with a kill count, the job id
 * and the completion callback. Subclasses differ in what they send, their Priority, their timeout
 * and whether canMerge allows combining. The SERVICE priority goes to the control, bulk,
 * device-id, RTC and port-status jobs; all others use NORMAL. compareTo orders jobs by priority
 * and then by descending job id, so ids set through setJobId decide the order within a priority
 * level.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.FileJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.SystemInfoUtil;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printerInfo.TextFileContent;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_FWVer;

import java.nio.charset.StandardCharsets;

public class PpJobs {
    /**
     * Forwards a raw ControlPipeRequest unchanged and takes the job's PRID from the request
     * itself.
     */
    public static class ControlPipeJob extends AbstractJob {
        final ControlPipeRequest controlPipeRequest;

        public ControlPipeJob(IConfiguration configuration, ControlPipeRequest controlPipeRequest){
            super(controlPipeRequest.PRID, configuration);
            this.controlPipeRequest = controlPipeRequest;
        }

        @Override
        public Priority getPriority() {
            return Priority.SERVICE;
        }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            return printerManager.sendControlPipeRequest(controlPipeRequest);
        }

        @Override
        public boolean canMerge() { return false; }
    }
    /**
     * Forwards a raw BulkDataRequest unchanged and takes the job's PRID from the request itself.
     */
    public static class BulkDataJob extends AbstractJob {
        final BulkDataRequest bulkRequest;

        public BulkDataJob(IConfiguration configuration, BulkDataRequest bulkDataRequest){
            super(bulkDataRequest.PRID, configuration);
            this.bulkRequest = bulkDataRequest;
        }

        @Override
        public Priority getPriority() {
            return Priority.SERVICE;
        }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            return printerManager.sendBulkDataRequest(bulkRequest);
        }

        @Override
        public boolean canMerge() { return false; }
    }
    /**
     * Runs a timed loop that sends nothing to the printer: repeatCount rounds of about 200 ms
     * each, stopping early when cancelled or interrupted. For example, repeatCount 5 run without
     * interruption takes about one second and reports value 5.
     */
    public static class DebugJob1 extends AbstractJob {
        private final int repeatCount;
        public DebugJob1(int PRID, IConfiguration configuration, int repeatCount){
            super(PRID, configuration);
            this.repeatCount = repeatCount;
        }

        @Override
        public boolean canMerge() {
            return false;
        }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            log(">>dbg : begin");
            int i = 0;
            for(; i < repeatCount; i++) {
                log(">>dbg : " + i);
                // The check comes before the sleep, so a cancel during the final sleep does not
                // break the loop, but it still shows up as <interrupted> in the summary.
                if(isInterrupted()){
                    log(">>dbg : interrupted, break;");
                    break;
                }

                try{
                    Thread.sleep(200);
                }
                catch(Exception e){ Thread.currentThread().interrupt(); }
            }
            log(">>dbg : end");
            PrinterResponse printerResponse = PrinterResponse.makeSuccess(0x8000);
            // value holds the number of rounds started before the break, not repeatCount.
            printerResponse.value = i;
            // For example, PRID 3 with 5 of 5 rounds gives "Debug response <done>
            // arg:[03:[05:05]]".
            printerResponse.stringValue = "Debug response " + (isInterrupted() ? "<interrupted>":"<done>") + String.format(" arg:[%02d:[%02d:%02d]]", PRID, i, repeatCount);
            return printerResponse;
        }
    }
    /**
     * Queries the firmware id repeatedly and counts the failed queries. It is mergeable and gets a
     * fixed 2-unit timeout.
     */
    public static class DebugJob2 extends AbstractJob {
        private final int repeatCount;
        public DebugJob2(int PRID, IConfiguration configuration, int repeatCount){
            super(PRID, configuration);
            this.repeatCount = repeatCount;
        }

        @Override
        public boolean canMerge() {
            return true;
        }

        @Override
        public float getTimeoutValue() {
            return 2;
        }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            log(">>dbg : begin");
            int fail = 0;
            PrinterResponse printerResponse = null;
            int i = 0;
            for(; i < repeatCount; i++) {
                // Each round replaces the previous response, so the response returned is the last
                // round's, with its value and stringValue overwritten below.
                printerResponse = printerManager.inquireFWID(PRID);
                String txt = ">>dbg : " + i;
                if (printerResponse.success) {
                    txt += " success:{" + printerResponse.stringValue + "}";
                }
                else {
                    txt += " fail:{" + printerResponse.errorString + "}";
                }
                log(txt);

                if (!printerResponse.success)
                    fail++;

                // Stops as soon as the manager reports itself disabled, because further queries
                // could not reach the printer.
                if(printerManager.isDisabled()) {
                    log(">>dbg : disabled, break;");
                    break;
                }
                if(isInterrupted()){
                    log(">>dbg : interrupted, break;");
                    break;
                }

                try{
                    Thread.sleep(200);
                }
                catch(Exception e){ Thread.currentThread().interrupt(); }
            }
            log(">>dbg : end");
            printerResponse.value = i;
            // For example, PRID 7 with 3 of 3 rounds and one failure gives "Debug response <done>
            // #07:[03:03]->failed:01".
            printerResponse.stringValue = "Debug response " + (isInterrupted() ? "<interrupted>":"<done>") + String.format(" #%02d:[%02d:%02d]->failed:%02d", PRID, i, repeatCount, fail);
            return printerResponse;
        }
    }
    /**
     * Prints a system-information page. It first reads the firmware version over a bulk request,
     * then merges that with the host's system and network info into text, and sends the text as a
     * PRN buffer preceded by two line feeds.
     */
    public static class PrintSysInfoJob extends AbstractJob {
        final JobModels.PrnSysInfo prnSysInfo;

        public PrintSysInfoJob(IConfiguration configuration,  JobModels.PrnSysInfo prnSysInfo){
            super(prnSysInfo.PRID, configuration);
            this.prnSysInfo = prnSysInfo;
        }

        @Override
        public float getTimeoutValue() {
            return super.getTimeoutValue();
        }

        @Override
        public boolean canMerge() { return false; }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            //Printer's FW version : Start
            byte[] FWVerBuffer = PDataJob_FWVer.cmd_FWVersion;
            // Sends the same request and parse as the static GetFWIDJob.execute helper.
            BulkDataRequest request = new BulkDataRequest(0, FWVerBuffer, 200);
            PrinterResponse resp = printerManager.sendBulkDataRequest(request);
            // dbinfo is used without checking resp.success, so the page is printed whatever the
            // firmware query returned.
            TextFileContent dbinfo = PDataJob_FWVer.parseData(resp.getData());
            //Printer's FW version : Done
            String text = SystemInfoUtil.makeSystemInfoText(prnSysInfo.title, prnSysInfo.sysInfo, prnSysInfo.netInfo, dbinfo);

            byte[] prnBuf = text.getBytes(StandardCharsets.UTF_8);

            // The UTF-8 bytes become a PRN file that carries the caller's copy count.
            JobModels.PrnFile prnFile = new JobModels.PrnFile(prnSysInfo.PRID, prnSysInfo.copyNumber, prnBuf);

            // prefixSize must be at least lineFeeds.length, or the copy loop overruns prefix.
            int prefixSize = 2;
            int[] lineFeeds = {0x0A, 0x0A};
            byte[] prefix = new byte[prefixSize];
            for(int i = 0; i < lineFeeds.length; i++){
                prefix[i] = (byte)lineFeeds[i];
            }
            // The two line-feed bytes (0x0A) are stored as the file's prefix; printPrnFileBuffer
            // decides how that prefix is emitted.
            prnFile.bPrefix = prefix;

            return printerManager.printPrnFileBuffer(prnFile);
        }
    }

    /**
     * Streams the contents of a caller-supplied file descriptor to the printer, with a fixed
     * 10-unit timeout.
     */
    public static class SendFileJob extends AbstractJob {
        final FileJobParcel fileJobParcel;

        public SendFileJob(IConfiguration configuration, FileJobParcel fileJobParcel){
            super(fileJobParcel.PRID, configuration);
            this.fileJobParcel = fileJobParcel;
        }

        @Override
        public float getTimeoutValue() {
            return 10;
        }

        @Override
        public boolean canMerge() { return false; }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            // AutoCloseInputStream closes the ParcelFileDescriptor when the stream is closed. This
            // job uses the two-argument constructor, so the cancellable passed on is null.
            ParcelFileDescriptor.AutoCloseInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(fileJobParcel.parcelFileDescriptor);
            return printerManager.sendDataStream(fileJobParcel.PRID, is, cancellable);
        }
    }

    public static class PrintPrnFileJob extends AbstractJob {
        final JobModels.PrnFile prnFile;

        public PrintPrnFileJob(IConfiguration configuration,  JobModels.PrnFile prnFile){
            super(prnFile.PRID, configuration);
            this.prnFile = prnFile;
        }

        @Override
        public float getTimeoutValue() {
            int size = prnFile.buffer.length;
            // The division is integer division and happens before the float multiply. For example,
            // 3000 bytes gives 2.0 and anything under 1024 bytes gives 0.
            return size / 1024 * 1f;
        }

        @Override
        public boolean canMerge() { return false; }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            return printerManager.printPrnFileBuffer(prnFile);
        }
    }

    public static class PrintTextJob extends AbstractJob {
        final JobModels.PrnTextFile txtFile;

        public PrintTextJob(IConfiguration configuration, JobModels.PrnTextFile txtFile){
            super(txtFile.PRID, configuration);
            this.txtFile = txtFile;
        }

        @Override
        public float getTimeoutValue() {
            float timeout = 1;
            // A null buffer keeps the base value of 1. Otherwise the integer division drops the
            // remainder, so 5000 bytes gives 4.0 and anything under 1024 bytes gives 0.
            if(txtFile.buffer != null)
                timeout *= (txtFile.buffer.length / 1024);
            return timeout;
        }

        @Override
        public boolean canMerge() { return false; }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            return printerManager.printText(txtFile);
        }
    }

    public static class PrintRasterJob extends  AbstractJob {
        final JobModels.Print printJobModel;

        public PrintRasterJob(JobModels.Print printJobModel, IConfiguration configuration) {
            // The print model is passed as the job's Cancellable, so cancel() and kill() reach the
            // running print through printJobModel.
            super(printJobModel.PRID, configuration, printJobModel);
            this.printJobModel = printJobModel;
        }

        @Override
        public float getTimeoutValue() {
            // The timeout scales with the copy count. For example, a per-job timeout of 30 with 3
            // copies gives 90.
            return configuration.getPrintJobTimeout() * printJobModel.getCopyNumber();
        }

        @Override
        public boolean canMerge() {
            return false;
        }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            // Traces entry to and exit from the blocking print call, tagged with the job id.
            TLog.t("PrintRasterJob", "print.job #" + super.jobId + "-in");
            PrinterResponse printerResponse = printerManager.print(printJobModel);
            TLog.t("PrintRasterJob", "print.job #" + super.jobId + "-out");
            return printerResponse;
        }
    }

    /**
     * Reads the firmware id and turns the parsed TextFileContent into a PrinterResponse.
     */
    public static class GetFWIDJob extends AbstractJob {
        public GetFWIDJob(IConfiguration configuration, int PRID){
            super(PRID, configuration);
        }

        @Override
        public boolean canMerge() {
            return false;
        }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            TextFileContent content = execute(PRID, printerManager);
            PrinterResponse resp = new PrinterResponse(PRID);
            resp.stringValue = content.text;
            resp.errorString = content.errorText;
            resp.errorCode = content.errorCode;
            // success is derived from errorCode alone, and only errorCode 0 counts as success.
            resp.success = resp.errorCode == 0;
            return resp;
        }

        /**
         * This static helper performs the query without a job instance. The request it builds
         * always uses 0 as its first argument.
         */
        public static TextFileContent execute(int PRID, USBPrinterManager printerManager) {
            byte[] FWVerBuffer = PDataJob_FWVer.cmd_FWVersion;
            BulkDataRequest request = new BulkDataRequest(0, FWVerBuffer, 200);
            PrinterResponse resp = printerManager.sendBulkDataRequest(request);
            return PDataJob_FWVer.parseData(resp.getData());
        }
    }

    /**
     * A mergeable SERVICE-priority device-id query.
     */
    public static class GetDeviceIdJob extends AbstractJob {
        public GetDeviceIdJob(int PRID, IConfiguration configuration){
            super(PRID, configuration);
        }

        @Override
        public Priority getPriority() {
            return Priority.SERVICE;
        }

        @Override
        public boolean canMerge() {
            return true;
        }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            return printerManager.requestDeviceId(PRID);
        }
    }

    public static class PutRTCjob extends AbstractJob {
        /**
         * Passed to sendSetRTC as given. Its unit and epoch are set by that method.
         */
        final long datetime;

        public PutRTCjob(int PRID, IConfiguration configuration, long datetime){
            super(PRID , configuration);
            this.datetime = datetime;
        }

        @Override
        public Priority getPriority() {
            return Priority.SERVICE;
        }

        @Override
        public boolean canMerge() { return false; }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            return printerManager.sendSetRTC(PRID, datetime);
        }
    }

    public static class GetRTCjob extends AbstractJob {
        public GetRTCjob(int PRID, IConfiguration configuration){
            super(PRID , configuration);
        }

        @Override
        public Priority getPriority() {
            return Priority.SERVICE;
        }

        @Override
        public boolean canMerge() { return false; }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            return printerManager.sendGetRTC(PRID);
        }
    }

    /**
     * A mergeable SERVICE-priority status query for one port.
     */
    public static class GetPortStatusJob extends AbstractJob {
        public GetPortStatusJob(int PRID, IConfiguration configuration){
            super(PRID, configuration);
        }

        @Override
        public Priority getPriority() {
            return Priority.SERVICE;
        }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            return printerManager.getPortStatus(PRID);
        }

        @Override
        public boolean canMerge() {
            return true;
        }
    }

    /**
     * Inherits the SERVICE priority and mergeability, but queries every mechanism's status.
     * isSimilarJob compares exact classes, so it never counts as similar to a plain
     * GetPortStatusJob.
     */
    public static class GetPortStatusAllJob extends GetPortStatusJob {
        public GetPortStatusAllJob(int PRID, IConfiguration configuration){
            super(PRID, configuration);
        }
        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            return printerManager.getMechStatusAll(PRID);
        }
    }

    /**
     * The base for every job. It holds the cancellation state that long-running execute bodies
     * poll through isInterrupted, and it orders jobs for scheduling.
     */
    public static abstract class AbstractJob implements IExecutable {
        final int PRID;
        /**
         * volatile makes a cancel() issued from another thread visible to the thread running
         * execute.
         */
        private volatile boolean cancelled = false;
        /**
         * Counts kill() calls. isKilled only tests for a nonzero count, and reset() sets it back
         * to zero.
         */
        private int killedCount = 0;
        private int jobId;
        protected final  Protocols.Cancellable cancellable;
        protected final IConfiguration configuration;
        private IExecutorCompletion completionHandler;

        protected AbstractJob(int PRID, IConfiguration configuration){
            // With no Cancellable, cancel() only sets the flag, and execute has to poll
            // isInterrupted to notice it.
            cancellable = null;
            this.PRID = PRID;
            this.configuration = configuration;
        }

        protected AbstractJob(int PRID, IConfiguration configuration,  Protocols.Cancellable cancellable){
            this.cancellable = cancellable;
            this.PRID = PRID;
            this.configuration = configuration;
        }

        /**
         * Clears the cancel and kill state so the same job object can run again. Any attached
         * Cancellable is left as it is.
         */
        public void reset(){
            cancelled = false;
            killedCount = 0;
        }

        @Override
        public abstract boolean canMerge();

        @Override
        public Priority getPriority(){
            return Priority.NORMAL;
        }

        public void setJobId(int id){
            jobId = id;
        }

        public int getJobId(){
            return jobId;
        }

        public int getPRID() { return PRID; }

        public String idString() {
            return Utils.JobIdString(jobId);
        }

        @Override
        public void cancel() {
            cancelled = true;
            if(cancellable != null)
                cancellable.cancel();
        }

        public boolean isCancelled(){
            return cancelled;
        }

        /**
         * A kill is a counted cancel, so the job is cancelled through the same path and is also
         * marked as killed.
         */
        public void kill() {
            ++killedCount;
            cancel();
        }

        public boolean isKilled() { return killedCount != 0; }

        protected boolean isInterrupted(){
            // Thread.isInterrupted() only reads the thread's interrupt status without clearing it,
            // so repeated checks keep returning true.
            return cancelled || Thread.currentThread().isInterrupted();
        }

        public float getTimeoutValue(){
            return configuration.getJobTimeout();
        }

        public boolean isSimilarJob(IExecutable other){
            if(other == null )
                return false;
            // Two jobs are similar only when their runtime classes are identical and their PRIDs
            // match. For example, two GetRTCjob objects with PRID 2 are similar, while a
            // GetPortStatusAllJob and a GetPortStatusJob are not. A null argument gives false.
            return this.getClass() == other.getClass() && this.getPRID() == other.getPRID();
        }

        @Override
        public void setJobResultCallback(IExecutorCompletion completionHandler) {
            this.completionHandler = completionHandler;
        }

        @Override
        public IExecutorCompletion getJobResultCallback() {
            return completionHandler;
        }

        // Higher priority first, then by job id
        @Override
        public int compareTo(IExecutable another) {
            int result = another.getPriority().compareTo(getPriority());
            // When priorities are equal, the subtraction puts the larger id first. For example,
            // jobs 4 and 9 give 9 - 4 = 5 when job 4 is compared with job 9, so job 9 sorts ahead.
            return result != 0 ? result : another.getJobId() - getJobId();
        }

        protected void log(String text){
            // Every job writes under the tag "XJob", prefixed with its formatted job id.
            Log.d("XJob", idString() + ": " + text);
        }
    }
}
