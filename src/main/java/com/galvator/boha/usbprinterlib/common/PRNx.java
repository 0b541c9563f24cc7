/*
 * Shared constants for the USB printer library: models keyed by USB vendor and product id, cut
 * modes, ids for the left and right internal printers, page break codes, and integer result codes.
 * Success is 0, the failure codes are negative, and PRN_ERR and STAT codes share one number space.
 * StatusToString turns any code into its constant name for logs.
 */
package com.galvator.boha.usbprinterlib.common;

public class PRNx {
    public enum PrinterType {
        I9000,
        XL9800,
        WS9900;
        /**
         * Returns null when the vendor id differs or the product id has no model, as with
         * DEVICE_PID_DUT.
         */
        public static PrinterType fromVidPid(int vid, int pid)
        {
            if( Device.DEVICE_VID == vid ) {
                switch (pid) {
                    case Device.DEVICE_PID_ITHACA9000:
                        return I9000;
                    case Device.DEVICE_PID_XL9800:
                        return XL9800;
                    case Device.DEVICE_PID_WS9900:
                        return WS9900;
                }
            }
            return null;
        }
    };

    public enum Cut {
        Disabled,
        EveryLabel,
        LastLabel;

        /**
         * A null or empty name gives DefaultCutMode; otherwise the name must match a constant
         * exactly, case included, such as "EveryLabel".
         */
        public static Cut fromString(String name)
        {
            if( name==null || name.length() == 0 )
                return DefaultCutMode;
            Cut cut = Cut.valueOf(name);
            if( cut == null )
                return DefaultCutMode;
            return cut;
        }
    };
    public static final Cut DefaultCutMode = Cut.Disabled;



    /**
     * These values, -1 to -7 and -55, stay apart from every STAT code, since StatusToString
     * switches over both sets and duplicate case labels do not compile; new codes must stay
     * distinct too.
     */
    public static final int PRN_ERR_GRAPHICS = -1;
    public static final int PRN_ERR_LINE = -2;
    public static final int PRN_ERR_PAGE = -3;
    public static final int PRN_ERR_NO_STATUS = -4;
    public static final int PRN_ERR_NOT_READY = -5;
    public static final int PRN_ERR_CONF = -6;
    public static final int PRN_ERR_NOT_IMPLEMENTED = -7;
    public static final int PRN_ERR_FIO = -55;

    /**
     * Codes 1, 2 and 10 have no case in StatusToString, so StatusToString(STAT_UNDEFINED) returns
     * "undef-errorCode<2>".
     */
    public static final int STAT_SUCCESS = 0;
    public static final int STAT_CONN_ALREADY_OPEN = 1;
    public static final int STAT_UNDEFINED = 2;
    public static final int STAT_CANCELLED = 10;
    public static final int STAT_FWUPD = 11;

    public static final int STAT_CANNOT_OPEN_DEVICE = -10;
    public static final int STAT_CANNOT_CLAIM_INTERFACE = -11;
    public static final int STAT_CANNOT_GET_ENDPOINTS = -12;
    public static final int STAT_WRONG_INTERFACE_NUMBER = -13;
    public static final int STAT_CANNOT_CLEANUP_ENDPOINT = -14;
    public static final int STAT_CANNOT_WRITE = -15;
    public static final int STAT_CANNOT_READ = -16;
    public static final int STAT_CANNOT_CONFIG_INTERFACE = -17;
    public static final int STAT_WRONG_RESPONSE_LENG = -19;
    public static final int STAT_NO_USB_PERMISSION = -20;
    public static final int STAT_CANNOT_RESOLVE_DEVICE = -40;
    public static final int STAT_DISABLED = -43;
    public static final int STAT_WRONG_RESPONSE = -44;
    public static final int STAT_WRONG_ARGUMENT = -46;
    public static final int STAT_INTERNAL_ERROR = -48;
    public static final int STAT_PRINTER_NOT_OPEN = -50;
    public static final int STAT_CANNOT_CONNECT = -51;
    public static final int STAT_OFFLINE = -52;
    public static final int STAT_NOT_READY = -53;
    public static final int STAT_NO_PRINTER = -54;
    public static final int STAT_NO_FILE = -56;
    public static final int STAT_NO_DEVICE = -57;


    public static final int MASK                    = 0x7FFFFFF8;

    public static class Device {
        /**
         * The vendor id is written in decimal and the product ids in hex; fromVidPid compares
         * plain ints, so the base does not matter.
         */
        public static final int DEVICE_VID = 1555;

        public static final int DEVICE_PID_ITHACA9000 = 0x9000;
        public static final int DEVICE_PID_XL9800 = 0x9800;
        public static final int DEVICE_PID_WS9900 = 0x9900;
        public static final int DEVICE_PID_DUT = 0x9909;



        public static final int PRID_MASK = 0xff;
        /**
         * NetPrinterStatus branches on these two values; -4 addresses all printers and -1 marks an
         * invalid id.
         */
        public static final int PRID_INTERNAL_LEFT = 1;
        public static final int PRID_INTERNAL_RIGHT = 0;
        public static final int PRID_ALL_PRINTERS = -4;
        public static final int PRID_WRONG = -1;
        private static final int PRID_MIN = 0;
        private static final int PRID_MAX = 0xf;

    }

    /**
     * Falls back to "undef-errorCode<n>" for any unlisted value, so it never returns null.
     */
    public static String StatusToString(int stat)
    {
        switch (stat)
        {
            case STAT_SUCCESS: return "STAT_SUCCESS";
            case STAT_FWUPD: return "STAT_FWUPD";
            case STAT_CANNOT_OPEN_DEVICE: return "STAT_CANNOT_OPEN_DEVICE";
            case STAT_CANNOT_CLAIM_INTERFACE: return "STAT_CANNOT_CLAIM_INTERFACE";
            case STAT_CANNOT_GET_ENDPOINTS: return "STAT_CANNOT_GET_ENDPOINTS";
            case STAT_WRONG_INTERFACE_NUMBER: return "STAT_WRONG_INTERFACE_NUMBER";
            case STAT_CANNOT_CLEANUP_ENDPOINT: return "STAT_CANNOT_CLEANUP_ENDPOINT";
            case STAT_CANNOT_WRITE: return "STAT_CANNOT_WRITE";
            case STAT_CANNOT_READ: return "STAT_CANNOT_READ";
            case STAT_CANNOT_CONFIG_INTERFACE: return "STAT_CANNOT_CONFIG_INTERFACE";
            case STAT_WRONG_RESPONSE_LENG: return "STAT_WRONG_RESPONSE_LENG";
            case STAT_NO_USB_PERMISSION: return "STAT_NO_USB_PERMISSION";
            case STAT_CANNOT_RESOLVE_DEVICE: return "STAT_CANNOT_RESOLVE_DEVICE";
            case STAT_DISABLED: return "STAT_DISABLED";
            case STAT_WRONG_RESPONSE: return "STAT_WRONG_RESPONSE";
            case STAT_WRONG_ARGUMENT: return "STAT_WRONG_ARGUMENT";
            case STAT_INTERNAL_ERROR: return "STAT_INTERNAL_ERROR";
            case STAT_PRINTER_NOT_OPEN: return "STAT_PRINTER_NOT_OPEN";
            case STAT_CANNOT_CONNECT: return "STAT_CANNOT_CONNECT";
            case STAT_OFFLINE:  return "STAT_OFFLINE";
            case STAT_NOT_READY: return "STAT_NOT_READY";
            case STAT_NO_PRINTER: return "STAT_NO_PRINTER";
            case STAT_NO_FILE: return "STAT_NO_FILE";
            case STAT_NO_DEVICE: return "STAT_NO_DEVICE";

            case PRN_ERR_GRAPHICS: return "PRN_ERR_GRAPHICS";
            case PRN_ERR_LINE: return "PRN_ERR_LINE";
            case PRN_ERR_PAGE: return "PRN_ERR_PAGE";
            case PRN_ERR_NO_STATUS: return "PRN_ERR_NO_STATUS";
            case PRN_ERR_NOT_READY:  return "PRN_ERR_NOT_READY";
            case PRN_ERR_CONF: return "PRN_ERR_CONF";
            case PRN_ERR_NOT_IMPLEMENTED: return "PRN_ERR_NOT_IMPLEMENTED";
            case PRN_ERR_FIO: return "PRN_ERR_FIO";
        }

        return String.format("undef-errorCode<%d>", stat);
    }

    /**
     * Page break modes as plain int codes: DEFAULT is 0 and the others take 10 to 14.
     */
    public static class BreakPage {
        public static final int DEFAULT = 0;
        public static final int FORM = 11;
        public static final int LINE = 10;
        public static final int LINE_AND_FORM = 12;

        public static final int NONE = 13;
        public static final int BLACK_DOT = 14;
    }



}
