/*
 * Polls a printer's mechanism status. streamData writes the status command, and readStream takes
 * one reply chunk and parses it into a PrinterStatusResponse for the endpoint.
 * createPrinterResponse turns the outcome into a PrinterResponse. When no parsed status exists, it
 * builds a fallback whose mechanisms are all marked Offline, reusing the mechanism ids from the
 * last status held by the print manager's service descriptor when available. Unlike the base
 * class, this job stores a priority and resets its parsed state.
 */
package com.galvator.boha.usbprinterlib.wireless.job;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;
import com.galvator.boha.usbprinterlib.usbprint.CMD;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;
import com.galvator.boha.usbprinterlib.wireless.managers.NetServiceDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PDataJob_PSStatus extends PrintJobAbstract
{
    private byte[] incomeData = null;
    private boolean isValid = false;
    private PrinterStatusResponse printerStatusResponse = null;

    final private int PRID;

    /**
     * Stays null until setPriority is called; while it is null, getPriority reports NORMAL.
     */
    private Priority priority;


    public PDataJob_PSStatus(int PRID)
    {
        super();
        this.PRID = PRID;
        // The endpoint starts equal to PRID. Parsing and the fallback response both use
        // endpointId, so a later setEndpointId changes which id they report.
        this.endpointId = PRID;
    }

    @Override
    public Priority getPriority()
    {
        return priority != null ? priority : IJobExecutable.Priority.NORMAL;
    }

    @Override
    public void setPriority(Priority priority)
    {
        this.priority = priority;
    }

    @Override
    public void reset()
    {
        // The base reset already restores endpointId to PRID and clears cancelled. This override
        // also drops the parsed data, so createPrinterResponse falls back until a new reply
        // arrives.
        super.reset();
        printerStatusResponse = null;
        cancelled = false;
        incomeData = null;
    }

    @Override
    public int streamData(IPrinterDriver printerDriver, OutputStream outputStream) throws IOException
    {
        byte[] outData = CMD.CmdStatus;
        if (outData == null) {assert false; throw new AssertionError();}
        if (outData.length <= 0) {assert false; throw new AssertionError();}
        outputStream.write(outData);
        return outData.length;
    }

    @Override
    public int readStream(IPrinterDriver printerDriver, InputStream inputStream) throws Exception
    {
        // Cleared first so that an empty or failed read is parsed as no data rather than as the
        // previous reply.
        incomeData = null;

        byte[] bytesIn = new byte[256];
        int readBytesCount = inputStream.read(bytesIn);

        if (readBytesCount > 0)
            incomeData = Utils.resizeBuffer(bytesIn, readBytesCount);

        printerStatusResponse = parseIncomeData(printerDriver);
        // The job counts as valid only when the reply yielded at least one mechanism status.
        isValid = printerStatusResponse.getMechStatuses().size() > 0;
        return readBytesCount;
    }

    @Override
    public boolean shouldReadResponse()
    {
        return true;
    }

    @Override
    public Kind getKind()
    {
        return Kind.GetPSStatus;
    }

    private PrinterStatusResponse parseIncomeData(IPrinterDriver printerDriver)
    {
        // Uses endpointId, not PRID, as the base id for parsed mechanism statuses.
        int basicPRID = endpointId;

        PrinterStatusResponse resp = PrinterStatusResponse.parsePrinterStatusData(
                incomeData, basicPRID, DeviceInfo.Kind.Wireless);
        resp.setKind(DeviceInfo.Kind.Wireless);
        return resp;
    }

    @Override
    public void discard()
    {

    }

    @Override
    public int getPRID()
    {
        return PRID;
    }

    @Override
    public PrinterResponse createPrinterResponse(IPrintManager.Wireless printManager)
    {
        final DeviceInfo.Kind kind = DeviceInfo.Kind.Wireless;
        final int prid = endpointId;

        // Success means errorCode equals 0, as set by doneSuccess.
        PrinterResponse resultResponse = new PrinterResponse(prid, isSuccess(), 0);
        resultResponse.value = 0;
        resultResponse.jobId = jobId;
        resultResponse.setJobExitCode(jobExitCode);

        // A parsed reply is returned unchanged; everything below builds a substitute.
        if (printerStatusResponse != null)
        {
            resultResponse.printerStatusResponse = printerStatusResponse;
            return resultResponse;
        }

        PrinterStatusResponse s = new PrinterStatusResponse(prid, kind, errorCode);
        resultResponse.printerStatusResponse = s;

        ArrayList<PrinterMechStatus> mechStatusesNew = new ArrayList<>();
        s.setStatuses(mechStatusesNew);

        // noDesc stays true only when there is no print manager or the manager has no descriptor
        // for this id.
        boolean noDesc = true;
        if (printManager != null)
        {
            NetServiceDescriptor netServiceDescriptor =  printManager.getNetServiceDescriptor(prid);
            if (netServiceDescriptor != null)
            {
                noDesc = false;
                PDataJob_PSStatus lastPStatus = netServiceDescriptor.getLastStatus();
                // When an earlier status is cached, each of its mechanism ids is reported Offline
                // and the method returns here. This happens even if the cached list is null, in
                // which case the list stays empty.
                if (lastPStatus != null)
                {
                    PrinterStatusResponse lastStatusDescr = lastPStatus.printerStatusResponse;
                    if (lastStatusDescr != null)
                    {
                        List<PrinterMechStatus> cachedMechStatuses = lastStatusDescr.getMechStatuses();
                        if (cachedMechStatuses != null)
                        {
                            for (PrinterMechStatus cachedMS: cachedMechStatuses)
                            {
                                PrinterMechStatus mechStatus = new PrinterMechStatus(cachedMS.PRID, kind);
                                mechStatus.state = PrinterMechStatus.State.Offline;
                                mechStatusesNew.add(mechStatus);
                            }
                        }
                        return resultResponse;
                    }
                }
            }
        }

        // Offline with no descriptor yields an empty mechanism list. In any other remaining case
        // one Offline mechanism is added, with a negative id mapped to 0; for example, endpointId
        // -1 gives mechanism 0.
        if (PRNx.STAT_OFFLINE == errorCode && noDesc)
            return  resultResponse;

        int PRIDMech = prid >= 0 ? prid : 0;

        PrinterMechStatus stat = new PrinterMechStatus(PRIDMech, kind);
        stat.state = PrinterMechStatus.State.Offline;
        mechStatusesNew.add(stat);

        return  resultResponse;
    }

    public List<PrinterMechStatus> getPrinterStatusList()
    {
        return printerStatusResponse == null ? null : printerStatusResponse.getMechStatuses();
    }

    public PrinterMechStatus getMechStatus(int PRID)
    {
        return printerStatusResponse == null ? null : printerStatusResponse.getMechStatus(PRID);
    }

    public int getMechCount()
    {
        return printerStatusResponse == null ? 0 : printerStatusResponse.getMechStatuses().size();
    }

    public String getErrorString()
    {
        return printerStatusResponse == null ? null : printerStatusResponse.errorString;
    }

    public boolean isValid()
    {
        return isValid;
    }

    public boolean isSuccess()
    {
        return getErrorCode() == 0;
    }

    @Override
    public void doneSuccess()
    {
        // Only a non-negative errorCode is turned into success with errorCode 0. A negative one is
        // kept, and the job is just marked done.
        if (errorCode >= 0)
            super.doneSuccess();
        else
            super.done();
    }

    @Override
    public String debugDescription()
    {
        // Masks PRID to its low 16 bits and prints at least two hex digits: 5 gives 05, and -1
        // gives ffff.
        String hexID = String.format("%02x", PRID & 0xffff);
        String s = this.getClass().getSimpleName() + " #" + hexID + ": $" + jobId;

        s += "; errorCode:" + errorCode + "; ";

        if (printerStatusResponse == null)
            s +=  "printerStatusResponse=<null>";
        else
            s +=  printerStatusResponse.debugDescription();

        return s;
    }

    protected void log(String dbg)
    {
        Log.d("JobStatus", dbg);
    }
}
