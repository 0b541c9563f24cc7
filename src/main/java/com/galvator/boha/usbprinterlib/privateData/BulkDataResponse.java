/*
 * Collects the outcome of one bulk transfer, keyed by the request id: the write count, read
 * status, read bytes, an optional string and an error code. It then converts them into a
 * PrinterResponse.Buffer for the caller.
 */
package com.galvator.boha.usbprinterlib.privateData;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;

public class BulkDataResponse {

    public int rcOut;  // > 0 - OK ( a number of bytes written), <0 - error code or cmd status
    public int rcIn;   // if rcIn < 0 - error code
    public byte[] responseData;

    public final int PRID;
    public String stringValue;
    public int errorCode = 0;

    public BulkDataResponse(int PRID, int error) {
        this.PRID = PRID;
        errorCode = error;
    }

    public BulkDataResponse(BulkDataRequest request) {
        PRID = request.PRID;
    }

    /**
     * Returns this so calls can be chained, for example new
     * BulkDataResponse(request).setErrorCode(e).
     */
    public BulkDataResponse setErrorCode(int value) {
        rcIn = - 2; // marks the read as failed
        errorCode = value;
        return this;
    }

    /**
     * Only rcOut, responseData, errorCode and stringValue are passed on; rcIn is not part of the
     * result.
     */
    public PrinterResponse makePrinterResponse() {
        PrinterResponse.Buffer prnResp = new PrinterResponse.Buffer(PRID);
        prnResp.setResult(rcOut, responseData);
        prnResp.setError(errorCode, false, null);
        prnResp.stringValue = stringValue;
        return prnResp;
    }

    /**
     * A write of zero bytes counts as failure, as does any nonzero errorCode.
     */
    public boolean isSuccess() {        
        return  errorCode == 0 && rcOut > 0;
    }

    public String debugDescription() {
        String answer = "Resp#" + PRID;
        if (rcOut < 0) {
            answer += " <wr.err " + rcOut + ">";
        } else {
            answer += " <wr.OK " + rcOut + ">";
        }
        if (rcIn < 0) {
            answer += " <rd.err " + rcIn + ">";
        } else {
            answer += "rd.OK: " + Utils.hexBufferToStringShort(responseData);
        }
        return answer;
    }

}
