/*
 * Base for short request/reply jobs. A subclass supplies the request bytes through getOutData and
 * streamData writes them. readStream takes one reply chunk into incomeData and then calls
 * parseIncomeData so the subclass can decode it.
 */
package com.galvator.boha.usbprinterlib.wireless.job;

import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//base class for data cmd without long data
abstract class PDataJob extends PrintJobAbstract
{
    protected byte[] incomeData = null;
    protected int readBytesCount = -1;

    protected byte[] getOutData(IPrinterDriver printerDriver)
    {
        return null;
    }

    @Override
    public int streamData(IPrinterDriver printerDriver, OutputStream outputStream) throws IOException
    {
        byte[] outData = getOutData(printerDriver);
        // Missing or empty request data throws AssertionError even when assertions are disabled,
        // so a subclass that keeps the null default of getOutData fails here.
        if (outData == null) {assert false; throw new AssertionError();}
        if (outData.length <= 0) {assert false; throw new AssertionError();}
        outputStream.write(outData);
        return outData.length;
    }

    @Override
    public boolean shouldReadResponse()
    {
        return true;
    }

    @Override
    public int readStream(IPrinterDriver printerDriver, InputStream inputStream) throws Exception
    {
        byte[] bytesIn = new byte[256];
        // This is a single read of at most 256 bytes, so a longer reply is cut off. A result of -1
        // at end of stream leaves incomeData null before parsing.
        readBytesCount = inputStream.read(bytesIn);
        if (readBytesCount > 0)
            incomeData = Utils.resizeBuffer(bytesIn, readBytesCount);
        else
            incomeData = null;

        parseIncomeData();

        return readBytesCount;
    }

    protected void parseIncomeData()
    {

    }

    @Override
    public String debugDescription()
    {
        return this.getClass().getSimpleName() + " #" + jobId;
    }

    @Override
    public int getPRID()
    {
        return -1;
    }
}
