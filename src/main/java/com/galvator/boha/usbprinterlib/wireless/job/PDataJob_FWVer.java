/*
 * Asks a printer for its firmware version. The base class writes the fixed request, and parseData
 * validates the single reply and decodes it to ASCII text. parseIncomeData keeps that text either
 * as the result or as the error message. createPrinterResponse then packages the job's errorCode
 * with those two strings.
 */
package com.galvator.boha.usbprinterlib.wireless.job;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.MemUtil;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;
import com.galvator.boha.usbprinterlib.printerInfo.TextFileContent;

import java.nio.charset.StandardCharsets;

public class PDataJob_FWVer extends PDataJob
{
    final public static byte[] cmd_FWVersion = new byte[]{0x05, 0x22};
    /**
     * Expected first two bytes of a valid reply.
     */
    final private static byte[] prefix = new byte[]{0x06, 0x22};


    final private int PRID;
    /**
     * After parseIncomeData runs, exactly one of resultString and errorString is set.
     */
    private String resultString = null;
    private String errorString = null;


    public PDataJob_FWVer(int PRID)
    {
        super();
        this.PRID = PRID;
    }

    @Override
    public int getPRID()
    {
        return PRID;
    }

    @Override
    protected byte[] getOutData(IPrinterDriver printerDriver)
    {
        return cmd_FWVersion;
    }

    @Override
    public PrintJobAbstract.Kind getKind()
    {
        return PrintJobAbstract.Kind.FWVersion;
    }

    @Override
    protected void parseIncomeData()
    {
        TextFileContent tf = parseData(incomeData);

        if (tf.errorCode == 0)
        {
            resultString = tf.text;
            errorString = null;
        }
        else
        {
            resultString = null;
            errorString = tf.text;
        }
    }

    public static TextFileContent parseData(byte[] bytes)
    {
        // Null input is treated as zero bytes, so it fails the first length check.
        int readBytesCount = bytes == null ? 0 : bytes.length;

        // Rejects replies of three bytes or fewer before bytes[2] is read.
        if (3 >= readBytesCount)
            return new TextFileContent(PRNx.STAT_WRONG_RESPONSE, "too few income bytes");

        String dbgResult = Utils.hexBufferToStringShort(bytes);

        if (!MemUtil.dataHasPrefix(bytes, prefix))
            return new TextFileContent(PRNx.STAT_WRONG_RESPONSE, "wrong prefix " + dbgResult);

        //length byte is offset by 0x28
        int leng = bytes[2] - 0x28;

        // The text must be at least two bytes long, and the reply must be exactly two prefix
        // bytes, one length byte and the text. With bytes[2] equal to 0x2D, leng is 5 and the
        // reply must be 8 bytes. A length byte above 0x7F is negative as a Java byte, so it is
        // rejected here.
        if (1 >= leng)
            return new TextFileContent(PRNx.STAT_WRONG_RESPONSE, "wrong leng1 " + leng);
        if (readBytesCount != leng + 3)
            return new TextFileContent(PRNx.STAT_WRONG_RESPONSE, "wrong leng2 " + leng);

        // Copies leng bytes starting after the three header bytes.
        byte[] strBuf = MemUtil.resizeBuffer(bytes, 3, leng);

        try
        {
            return new TextFileContent(new String(strBuf, StandardCharsets.US_ASCII));
        }
        catch(Exception e)
        {
            return new TextFileContent(PRNx.STAT_WRONG_RESPONSE, "cannot decode bytes to string " + e.toString());
        }

    }

    @Override
    public PrinterResponse createPrinterResponse(IPrintManager.Wireless printManager)
    {
        // errorCode is the job's own field, which parsing does not change, so a parse failure
        // shows only in errorString.
        PrinterResponse printerResponse = new PrinterResponse(getPRID());
        printerResponse.errorCode = errorCode;
        printerResponse.errorString = errorString;
        printerResponse.stringValue = resultString;
        return printerResponse;
    }

    @Override
    public void discard()
    {

    }

    private void setError(int errorCode, String errorString)
    {
        setErrorCode(errorCode);
        this.errorString = errorString;
        log("Err: " + errorString);
    }

    public String getErrorString()
    {
        return errorString;
    }

    protected void log(String dbg)
    {
        Log.d("PDataJob_FWVer", dbg);
    }
}
