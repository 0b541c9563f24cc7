/*
 * Encodes the USB variant of the WS9900 protocol: document start, page end, status inquiry and
 * real-time-clock exchanges. startDocument picks one of two mechanisms by the low bit of PRID,
 * reads back any reply, then switches to graphics mode. Status and clock queries go through
 * performBulkRequest as BulkDataRequest objects. The static helpers build and decode clock data,
 * which uses BCD fields behind a three-byte ESC 'F' prefix.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.MemUtil;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.BulkDataResponse;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

//==============================================================================================================
public class PrintEncoderWS9900usb extends PrintEncoderWS9900 {

    /**
     * getRTC and cmdGetRTC both hand out this same array instance, so any write into it changes
     * the command that every later caller sends.
     */
    public static byte [] CmdGetRTC = new byte[]{27, 'F', 'G'};

    //------------------------------------------------------------
    @Override
    public DeviceInfo.Kind deviceKind() {
        return DeviceInfo.Kind.USB;
    }

    //------------------------------------------------------------
    protected PrintEncoderWS9900usb(InputStream is, OutputStream os, PrintDocumentConfig printDocumentConfig) {
        super(is, os, printDocumentConfig);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public int startDocument(boolean shouldRestart) throws IOException {

        int res = 0;

        // Only the lowest bit of PRID counts: PRID 4 gives mechanism 0 and PRID 5 gives 1, so the
        // select command below carries 100 or 101.
        int idx = PRID & 0x01; // mech index
        // shouldRestart appears only in this log line; the bytes sent do not depend on it.
        log("startDocument(usb, rst:" + shouldRestart + ", mech:" + idx + ")");

        // добавить команду выбора кареток
        byte mCmd = (byte) (100 + idx);
        byte[] selectCmd = new byte[] { 0x05, mCmd };
        outputStream.write(selectCmd);

        // The select reply is read only when an input stream exists, after a 100 ms pause for the
        // printer to answer; the bytes are logged and not checked, and an interrupted sleep is
        // swallowed.
        if (inputStream != null) {
            try {
                Thread.sleep(100);
            } catch (Exception ee) {
                // can ignore
            }
            byte[] resp = new byte[32];
            int bytesReceived = inputStream.read(resp);

            log2("sel.prn " + idx + " response:"
                    + "(" + bytesReceived + "):"
                    + Utils.hexBufferToStringShort(resp, 0 , bytesReceived));
        }

        // in all cases: 1Bh 2Ah 0Dh 00h 00h
        byte[] graphModeCmd = new byte[] {0x1B, 0x2A, 0x0D, 0x00, 0x00};
        outputStream.write(graphModeCmd);
        // The count returned covers only the five graph-mode bytes; the two-byte select command
        // written earlier is not added.
        res += graphModeCmd.length;
        return res;


    }



    @Override
    public int endPage() throws IOException {
        // 1Bh 76h 0Ch
        byte[] endPageCmd = new byte[] {0x1B, 0x76, 0x0C};
        outputStream.write(endPageCmd);
        return endPageCmd.length;
    }


    @Override
    protected long getReadDelay() {
        return 100L;
    }

    // --- коммуникация принтера ----------------------------------------------------------------------------

    // ( 05h ) 14h	Printer status inquiry
    // ответ - 10 байт
    @Override
    public BulkDataResponse inquirePrinterStatus() {

        byte[] cmd = new byte[] {0x05, 0x14};
        // Status is always requested with PRID 0, whatever mechanism is current.
        BulkDataRequest rq = new BulkDataRequest(0, cmd, 32);

        return performBulkRequest(rq);
    }

    //====================================  статус принтера ==========================================
    @Override
    public PrinterStatusResponse inquireMechStatuses(int basicPRID) {

        // result - bulkRequest.
        BulkDataResponse bqResp = inquirePrinterStatus();

        // Each failure returns a PrinterStatusResponse, not null: a missing response and null data
        // map to STAT_WRONG_RESPONSE, while a failed bulk request passes its own errorCode and
        // text through.
        if (bqResp == null) {
            return new PrinterStatusResponse(basicPRID, DeviceInfo.Kind.USB, PRNx.STAT_WRONG_RESPONSE, "cannot inquire printer status");
        }

        if (!bqResp.isSuccess()) {
            return new PrinterStatusResponse(basicPRID, DeviceInfo.Kind.USB, bqResp.errorCode,
                    "cannot inquire printer status; " + bqResp.stringValue);
        }

        byte [] data = bqResp.responseData;
        if (data == null) {
            return new PrinterStatusResponse(basicPRID, DeviceInfo.Kind.USB, PRNx.STAT_WRONG_RESPONSE, "cannot inquire printer status; <null data>");
        }
        if (data.length < 10) {
            return new PrinterStatusResponse(basicPRID, DeviceInfo.Kind.USB, PRNx.STAT_WRONG_RESPONSE, "too few income bytes");
        }

        // Longer replies are tried first as their last 10 bytes: the call gets an offset of length
        // minus 10 and a count of 10, so an 18-byte reply starts at offset 8. If that parse does
        // not succeed, control falls through and the full buffer is parsed instead.
        if (data.length > 10) {
            // странно, но факт: может прийти вначале что-то типа  " 1B 46 <что-то ещё> .. .8 bytes", а в хвосте - статус.
            log2("resize result data (" + bqResp.responseData.length + ")");
            byte[] nextData = MemUtil.resizeBuffer(bqResp.responseData,
                    bqResp.responseData.length - 10, 10);

            PrinterStatusResponse resp = PrinterStatusResponse.parsePrinterStatusData(nextData, basicPRID, DeviceInfo.Kind.USB);
            resp.setKind(deviceKind());
            if (resp.isSuccess()) {
                return resp;
            }

        }

        PrinterStatusResponse resp = PrinterStatusResponse.parsePrinterStatusData(bqResp.responseData, basicPRID, DeviceInfo.Kind.USB);
        resp.setKind(deviceKind());

        return resp;
    }

    // reimplemented
    @Override
    public BulkDataResponse setRTC(int PRID, long datetime)  {
        byte[] cmd = CmdSetRTC(datetime);
        BulkDataRequest rq = new BulkDataRequest(PRID, cmd, 32);

        return performBulkRequest(rq);

    }

    //------------------------------------------------------------
    // reimplemented
    @Override
    public BulkDataResponse getRTC(int PRID) {
        byte[] cmd = CmdGetRTC;

        BulkDataRequest rq = new BulkDataRequest(PRID, cmd, 32);

        return performBulkRequest(rq);
    }

    //------------------------------------------------------------
    // reimplemented
    @Override
    public byte[] cmdGetRTC() {
        return CmdGetRTC;
    }
    @Override
    public byte[] cmdSetRTC(long datetime) {
        return CmdSetRTC(datetime);
    }

    // reimplemented
    @Override
    public Date parseGetRTCResponse(byte[] buf) {
        return ParseGetRTCResponse(buf);
    }

    @Override
    public int parseSetRTCResponse(byte[] buf) {
        return ParseSetRTCResponse(buf);
    }

    //============================================================
    //============================================================
    //============================================================
    public static Date ParseGetRTCResponse(byte[] buf) {
        // A full reply is the three prefix bytes, then seconds, minutes, hours, weekday, day of
        // month, month and year in BCD, so it needs at least 10 bytes.
        byte[] cmd = new byte[] {27, 'F', 'G'};  // expected response prefix

        if (buf == null) {
            log("RTC: null buf");
            return null;
        }
        if (buf.length < 4) {
            log( "RTC: wrong buf leng");
            return null;
        }
        if (MemUtil.hasPrefix(buf, cmd) < 0) {
            log("RTC: wrong response");
            return null;
        }

        // The 4-byte length check runs first so byte 3 can be read; a value of 127 there marks a
        // clock-read error, and this order lets such a reply be recognised before the 10-byte
        // check.
        if (127 == buf[3]) {
            log("RTC: get time err");
            return null;
        }
        if (buf.length < 10) {
            log( "RTC: wrong buf leng");
            return null;
        }


        int second = bcd2int(buf[3]);
        int minute = bcd2int(buf[4]);
        int hour = bcd2int(buf[5]);
        //  buf[6] - week day
        int date = bcd2int(buf[7]);
        // Byte 8 holds the month in its low five bits and a century flag in bit 0x80: a year byte
        // of 0x07 adds 7 to 2000 when the flag is clear, or to 2100 when it is set. Fields that
        // are not valid BCD decode as 0.
        int month = bcd2int(buf[8] & 0x1F);
        int year = bcd2int(buf[9]);
        if ((buf[8] & 0x80) == 0)
            year += 2000;
        else
            year += 2100;

        // Calendar.getInstance starts from the current time in the default time zone, so fields
        // not set below, such as milliseconds, keep their current values; the month is shifted to
        // Calendar's zero-based form.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.DATE, date);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.YEAR, year);

        return  calendar.getTime();
    }

    //-----------------------------------------------------------
    /**
     * @param buf the answer from printer
     * @return the status byte of the answer, or a negative value on error
     */
    public static int ParseSetRTCResponse(byte[] buf) {
        byte[] cmd = new byte[] {27, 'F', 'S'};  // expected response prefix

        if (buf == null) {
            log("RTC: null buf");
            return -2;
        }
        if (buf.length < 4) {
            log( "RTC: wrong buf leng");
            return -3;
        }
        if (MemUtil.hasPrefix(buf, cmd) < 0) {
            log("RTC: wrong response");
            return -4;
        }

        // The status byte is masked to 0-255, so it cannot collide with the error codes -2, -3 and
        // -4 returned above.
        return (buf[3] & 0xFF);
    }

    //-----------------------------------------------------------
    public static byte[] CmdSetRTC(long datetime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(datetime));
        byte[] cmd = new byte[] {27, 'F', 'S', 0,0,0,0,0,0,0};

        int second = calendar.get(Calendar.SECOND);
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int date = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        cmd[3] = byte2BCD(second);
        cmd[4] = byte2BCD(minute);
        cmd[5] = byte2BCD(hour);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the mask leaves it unchanged and no
        // BCD conversion is needed.
        cmd[6] = (byte)(calendar.get(Calendar.DAY_OF_WEEK) & 0x07);
        cmd[7] = byte2BCD(date);
        cmd[8] = byte2BCD(month + 1);
        // From 2100 on, bit 0x80 of the month byte is set and the year minus 2100 is stored;
        // earlier years store year minus 2000.
        if (year >= 2100) {
            cmd[8] |= 0x80;
            cmd[9] = byte2BCD(year - 2100);
        } else {
            cmd[9] = byte2BCD(year - 2000);
        }

        return cmd;
    }

    //------------------------------------------------------------
    protected static byte byte2BCD(int num) {
        // Packs 0-99 into two BCD digits: 37 becomes (3 << 4) | 7 = 0x37.
        return (byte) ((num/10) << 4 | (num % 10));
    }

    //------------------------------------------------------------
    protected static int bcd2int(int num) {
        // Masking each nibble with 0x0F also removes sign-extended bits from a negative byte, so
        // 0x59 gives 59; if either nibble is above 9, as in 0x5A, it logs and returns 0.
        int n0 = (num >> 4) & 0x0F;
        int n1 = (num & 0x0F);
        if (n0 <= 9 && n1 <= 9) {
            return (n0 * 10 + n1);
        }

        log("wrong bcd" + String.format("0x%02x", (num & 0xff)));
        return 0;
    }

    //------------------------------------------------------------
    protected static void log(String msg) {
        // Gated on the inherited debugLevel; nothing is written at 0 or below.
        if (debugLevel > 0) {
            Log.d("WS9900usb", msg);
        }
    }


}
