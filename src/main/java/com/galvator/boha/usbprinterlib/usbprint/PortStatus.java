/*
 * Turns the result of a port status query into flags and text. With a zero return code the status
 * byte is decoded: bit 3 clear adds ERROR and bit 5 set adds PAPER_OUT. A non-zero code maps to
 * UNAVAILABLE, or to NO_PRINTER for a wrong interface number, with text from PRNx. The constructor
 * runs decodeStatus once to fill value and stringValue.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.text.TextUtils;

import com.galvator.boha.usbprinterlib.common.PRNx;

import java.util.ArrayList;

public final class PortStatus {
    public static final int PORT_STATUS_OK = 0;
    public static final int PORT_STATUS_PAPER_OUT = 1;
    public static final int PORT_STATUS_COVER_OPEN = 2;
    public static final int PORT_STATUS_WRONG_CODE = 4;
    public static final int PORT_STATUS_BUSY = 16;
    public static final int PORT_STATUS_ERROR = 32;
    public static final int PORT_STATUS_UNAVAILABLE = 128;
    /**
     * 129 has the PAPER_OUT bit set too, so formatPortStatusToString tests it, and UNAVAILABLE, by
     * equality before reading bits.
     */
    public static final int PORT_STATUS_NO_PRINTER = PORT_STATUS_UNAVAILABLE + 1;

    public final int status;
    public final int returnCode;

    public int value;
    public String stringValue;

    private PortStatus(int returnCode, byte status) {
        this.returnCode = returnCode;
        // The byte is sign-extended, so 0x80 is stored as -128; the formatters mask with 0xFF so
        // that it prints as 80.
        this.status = status;
        decodeStatus();
    }

    public static PortStatus success(byte status) {
        return new PortStatus(0, status);
    }

    public static PortStatus success() {
        // 0x18 has bit 3 set and bit 5 clear, so it decodes to OK.
        return new PortStatus(0, (byte) 0x18);
    }

    public static PortStatus error(int returnCode) {
        return new PortStatus(returnCode, (byte) 0);
    }

    void decodeStatus() {
        if (returnCode == 0) {
            // status byte:
            // 7 6 5 4 3 2 1 0
            // * * | | | | * *
            // | | | | | |___0
            // | | | | |_____1
            // | | | |_______2
            // | | |_3- printer ready
            // | |___4
            // |_____5
            value = PORT_STATUS_OK;

            if ((status & 0x08) == 0) {
                value |= PORT_STATUS_ERROR;
            }
            if ((status & 0x20) != 0) {
                value |= PORT_STATUS_PAPER_OUT;
            }
            // For example, status 0x20 has bit 3 clear and bit 5 set, giving value 0x21, which is
            // shown as "[20h] ERROR | PAPER_OUT".
            stringValue = String.format("[%02Xh] ", status & 0xFF) + formatPortStatusToString(value);
        } else {
            // Any non-zero code other than a wrong interface number is reported as UNAVAILABLE.
            if (returnCode != PRNx.STAT_WRONG_INTERFACE_NUMBER) value = PORT_STATUS_UNAVAILABLE;
            else value = PORT_STATUS_NO_PRINTER;

            stringValue = PRNx.StatusToString(returnCode);
        }
    }

    public boolean isSuccess() {
        return returnCode == 0;
    }

    public boolean isReady() {
        // This reads the raw bit, so an instance from error(), whose status is 0, is never ready.
        return (status & 0x08) != 0;
    }

    private static String PortStatusToString(int stat) {
        String statStr = formatPortStatusToString(stat);
        return String.format("[0x%02X] ", stat) + statStr;
    }

    private static String formatPortStatusToString(int stat) {
        if (stat == 0) {
            return "OK";
        }
        if (stat == PORT_STATUS_UNAVAILABLE) {
            return "UNAVAILABLE";
        }
        if (stat == PORT_STATUS_NO_PRINTER) {
            return "NO_PRINTER";
        }

        // Set flags are listed in a fixed order and joined with " | ".
        ArrayList<String> list = new ArrayList<>(4);
        if ((stat & PORT_STATUS_ERROR) != 0) list.add("ERROR");
        if ((stat & PORT_STATUS_PAPER_OUT) != 0) list.add("PAPER_OUT");
        if ((stat & PORT_STATUS_COVER_OPEN) != 0) list.add("COVER_OPEN");
        if ((stat & PORT_STATUS_WRONG_CODE) != 0) list.add("WRONG_CODE");
        if ((stat & PORT_STATUS_BUSY) != 0) list.add("BUSY");

        return TextUtils.join(" | ", list);
    }

    public String debugDescription() {
        return String.format("PortStatus{rc:%d; stat:0x%02X; val:0x%04X; --> '%s'}",
                returnCode, status & 0xFF, value, stringValue);
    }
}
