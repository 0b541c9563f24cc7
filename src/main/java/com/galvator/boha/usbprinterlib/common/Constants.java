/*
 * Constants shared by the printer client and service: the intent that targets the service
 * component, job id result codes, contrast bounds, message codes, Bundle keys and DeviceInfo file
 * paths. A message id is a command code in bits 8 to 23 combined with a response code in the low
 * byte. MessageAndStatusName splits such an id with the two masks and names each half for logging.
 */
package com.galvator.boha.usbprinterlib.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galvator.boha.usbprinterlib.R;

public class Constants {
    public static final String SERVICE_CLASS = "com.galvator.boha.printer.PrinterService";
    public static final String SERVICE_PACKAGE_DEFAULT = "transact.boha.printer.service";

    /**
     * Builds an explicit component intent with a fixed class name; only the package varies. A null
     * context falls back to SERVICE_PACKAGE_DEFAULT, and otherwise the package comes from the
     * boha_service_id string resource, so each app can point at its own service build.
     */
    public static Intent SERVICE_INTENT(Context context) {
        final Intent svcIntent = new Intent();
        String serviceId;
        if (context == null) {
            serviceId = SERVICE_PACKAGE_DEFAULT;
        } else {
            serviceId = context.getString(R.string.boha_service_id);
        }
        ComponentName cn = new ComponentName(serviceId, SERVICE_CLASS);
        svcIntent.setComponent(cn);
        return svcIntent;
    }

    /**
     * Job id results below zero; FileJobParcel.getJobID returns JOBID_UNDEFINED, that is -1.
     */
    public static final int JOBID_WRONG_PRID = -3;
    public static final int JOBID_OVERFLOW = -2;
    public static final int JOBID_UNDEFINED = -1;

    /**
     * DefaultContrast matches the 0.6 that ContrastDialog starts from when no value is set.
     */
    public static final float  MinContrast      =  0.05f;
    public static final float  DefaultContrast  =  0.6f;

    /**
     * MESSAGE_MASK keeps bits 8 to 23 for the command, and MESSAGE_RESPONSE_MASK keeps the low
     * byte for the response. For 0x1F03 they give command 0x1F00 (MESSAGE_SET_CONTRAST) and
     * response 0x03 (MESSAGE_RESPONSE_CHANGE).
     */
    public static final int MESSAGE_MASK                       = 0x00FFFF00;
    public static final int MESSAGE_RESPONSE_MASK              = 0x000000FF;


    /**
     * Response codes run from 1 to 4 and fit the low byte; 0 has no name and prints as undefined.
     */
    public static final int MESSAGE_RESPONSE_JOBID               = 0x01;
    public static final int MESSAGE_RESPONSE_END                 = 0x02;
    public static final int MESSAGE_RESPONSE_CHANGE              = 0x03;
    public static final int MESSAGE_RESPONSE_START               = 0x04;


    /**
     * Every command code is a multiple of 0x100, which leaves the low byte free for a response
     * code when the two are combined.
     */
    public static final int MESSAGE_PRINT                      = 0x0100;
    public static final int MESSAGE_CANCEL_PRINT_JOB           = 0x0200;
    public static final int MESSAGE_CANCEL_ALL_PRINT_JOBS      = 0x0300;
    public static final int MESSAGE_PRINTER_STATUS             = 0x0400;
    public static final int MESSAGE_FIRMWARE_VERSION           = 0x0500;
    public static final int MESSAGE_SOFT_RESET                 = 0x0600;
    public static final int MESSAGE_CONTROL_PIPE_REQUEST       = 0x0700;
    public static final int MESSAGE_CONTROL_PIPE_REQUEST_NOW   = 0x0800;
    public static final int MESSAGE_GET_PRINTER_DESCRIPTORS    = 0x0A00;
    public static final int MESSAGE_INTERRUPT_PRINTER          = 0x0B00;
    public static final int MESSAGE_SEND_PRN_FILE              = 0x0C00;
    public static final int MESSAGE_SEND_FILE                  = 0x0D00;
    public static final int MESSAGE_DEBUG_1                    = 0x1000;
    public static final int MESSAGE_DEBUG_2                    = 0x1100;
    public static final int MESSAGE_PRINT_DBG_CONTINUOUS       = 0x1200;
    public static final int MESSAGE_BULK_DATA_REQUEST          = 0x1300;
    public static final int MESSAGE_SET_PAPER                  = 0x1400;
    public static final int MESSAGE_GET_PAPER                  = 0x1500;
    public static final int MESSAGE_RELOAD_CONFIG              = 0x1600;
    public static final int MESSAGE_GET_PRINTER_STATE          = 0x1700;
    public static final int MESSAGE_GET_PRINTER_PROPERTIES     = 0x1800;
    public static final int MESSAGE_PRINTER_STATUS_ALL         = 0x1A00;
    public static final int MESSAGE_SYSTEM_INFO                = 0x1B00;
    public static final int MESSAGE_WRONG_COMMAND              = 0x1C00;
    public static final int MESSAGE_LIST_ALL_PRINTERS          = 0x1D00;
    public static final int MESSAGE_SUBSCRIBE_STAT_UPDATE      = 0x1E00;
    public static final int MESSAGE_SET_CONTRAST               = 0x1F00;
    public static final int MESSAGE_SET_DEBUG_LEVEL            = 0x2000;
    public static final int MESSAGE_PRINT_PCL                  = 0x2100;
    public static final int MESSAGE_GET_SERIAL                 = 0x2200;
    public static final int MESSAGE_SYSTEM_INFO_EX             = 0x2300;
    public static final int MESSAGE_GET_TEXT_FILE              = 0x2400;
    public static final int MESSAGE_GET_TEXT                   = 0x2500;
    public static final int MESSAGE_BOOT                       = 0x2700;
    public static final int MESSAGE_PRINT_TEXT                 = 0x2800;
    public static final int MESSAGE_LIST_ALL_PRINTERS2         = 0x2900;
    public static final int MESSAGE_START_FWUPD                = 0x2A00;
    public static final int MESSAGE_PUT_RTC                    = 0x2B00;
    public static final int MESSAGE_GET_RTC                    = 0x2C00;
    public static final int MESSAGE_SET_SYSTEM_TIME            = 0x2D00;
    public static final int MESSAGE_WI_SETTINGS_SET            = 0x3000;
    public static final int MESSAGE_WI_SETTINGS_GET            = 0x3100;

    /**
     * Expects the command part alone. A full id that still carries response bits, such as 0x0102,
     * matches no case and falls to the default.
     */
    public static String MessageName(int msg_id) {
        switch (msg_id) {
            case MESSAGE_PRINT:                      return "MESSAGE_PRINT";
            case MESSAGE_CANCEL_PRINT_JOB:           return "MESSAGE_CANCEL_PRINT_JOB";
            case MESSAGE_CANCEL_ALL_PRINT_JOBS:      return "MESSAGE_CANCEL_ALL_PRINT_JOBS";
            case MESSAGE_PRINTER_STATUS:             return "MESSAGE_PRINTER_STATUS";
            case MESSAGE_FIRMWARE_VERSION:           return "MESSAGE_FIRMWARE_VERSION";
            case MESSAGE_SOFT_RESET:                 return "MESSAGE_SOFT_RESET";
            case MESSAGE_CONTROL_PIPE_REQUEST:       return "MESSAGE_CONTROL_PIPE_REQUEST";
            case MESSAGE_CONTROL_PIPE_REQUEST_NOW:   return "MESSAGE_CONTROL_PIPE_REQUEST_NOW";
            case MESSAGE_GET_PRINTER_DESCRIPTORS:    return "MESSAGE_GET_PRINTER_DESCRIPTORS";
            case MESSAGE_INTERRUPT_PRINTER:          return "MESSAGE_INTERRUPT_PRINTER";
            case MESSAGE_SEND_PRN_FILE:              return "MESSAGE_SEND_PRN_FILE";
            case MESSAGE_SEND_FILE:                  return "MESSAGE_SEND_FILE";
            case MESSAGE_DEBUG_1:                    return "MESSAGE_DEBUG_1";
            case MESSAGE_DEBUG_2:                    return "MESSAGE_DEBUG_2";
            case MESSAGE_PRINT_DBG_CONTINUOUS:       return "MESSAGE_PRINT_DBG_CONTINUOUS";
            case MESSAGE_BULK_DATA_REQUEST:          return "MESSAGE_BULK_DATA_REQUEST";
            case MESSAGE_SET_PAPER:                  return "MESSAGE_SET_PAPER";
            case MESSAGE_GET_PAPER:                  return "MESSAGE_GET_PAPER";
            case MESSAGE_RELOAD_CONFIG:              return "MESSAGE_RELOAD_CONFIG";
            case MESSAGE_GET_PRINTER_STATE:          return "MESSAGE_GET_PRINTER_STATE";
            case MESSAGE_GET_PRINTER_PROPERTIES:     return "MESSAGE_GET_PRINTER_PROPERTIES";
            case MESSAGE_PRINTER_STATUS_ALL:         return "MESSAGE_PRINTER_STATUS_ALL";
            case MESSAGE_SYSTEM_INFO:                return "MESSAGE_SYSTEM_INFO";
            case MESSAGE_WRONG_COMMAND:              return "MESSAGE_WRONG_COMMAND";
            case MESSAGE_LIST_ALL_PRINTERS:          return "MESSAGE_LIST_ALL_PRINTERS";
            case MESSAGE_SUBSCRIBE_STAT_UPDATE:      return "MESSAGE_SUBSCRIBE_STAT_UPDATE";
            case MESSAGE_SET_CONTRAST:               return "MESSAGE_SET_CONTRAST";
            case MESSAGE_SET_DEBUG_LEVEL:            return "MESSAGE_SET_DEBUG_LEVEL";
            case MESSAGE_PRINT_PCL:                  return "MESSAGE_PRINT_PCL";
            case MESSAGE_GET_SERIAL:                 return "MESSAGE_GET_SERIAL";
            case MESSAGE_SYSTEM_INFO_EX:             return "MESSAGE_SYSTEM_INFO_EX";
            case MESSAGE_GET_TEXT_FILE:              return "MESSAGE_GET_TEXT_FILE";
            case MESSAGE_GET_TEXT:                   return "MESSAGE_GET_TEXT";
            case MESSAGE_BOOT:                       return "MESSAGE_BOOT";
            case MESSAGE_PRINT_TEXT:                 return "MESSAGE_PRINT_TEXT";
            case MESSAGE_LIST_ALL_PRINTERS2:         return "MESSAGE_LIST_ALL_PRINTERS2";
            case MESSAGE_START_FWUPD:                return "MESSAGE_START_FWUPD";
            case MESSAGE_PUT_RTC:                    return "MESSAGE_PUT_RTC";
            case MESSAGE_GET_RTC:                    return "MESSAGE_GET_RTC";
            case MESSAGE_SET_SYSTEM_TIME:            return "MESSAGE_SET_SYSTEM_TIME";
            case MESSAGE_WI_SETTINGS_SET:            return "MESSAGE_WI_SETTINGS_SET";
            case MESSAGE_WI_SETTINGS_GET:            return "MESSAGE_WI_SETTINGS_GET";
            // The mask value 0x00FFFF00 is itself named here, so an id with all command bits set
            // prints as MESSAGE_MASK instead of a hex number.
            case MESSAGE_MASK:                       return "MESSAGE_MASK";

            // %04X pads to at least four uppercase hex digits, so an unknown 0x0900 prints as
            // "<msg-no-name>#0x0900" and 0x10000 prints in full.
            default:                                 return String.format("<msg-no-name>#0x%04X", msg_id);
        }
    }

    /**
     * Unknown codes are padded to two hex digits, so 0 prints as "<msg-undefined>#0x00".
     */
    public static String ResponseName(int msg) {
        switch (msg) {
            case MESSAGE_RESPONSE_JOBID:          return "MESSAGE_RESPONSE_JOBID";
            case MESSAGE_RESPONSE_END:            return "MESSAGE_RESPONSE_END";
            case MESSAGE_RESPONSE_CHANGE:         return "MESSAGE_RESPONSE_CHANGE";
            case MESSAGE_RESPONSE_START:          return "MESSAGE_RESPONSE_START";
            default:                              return String.format("<msg-undefined>#0x%02X", msg);
        }
    }

    /**
     * Example: 0x0104 masks to command 0x0100 and response 0x04 and prints
     * "MESSAGE_PRINT+MESSAGE_RESPONSE_START". A bare command such as 0x0100 prints
     * "MESSAGE_PRINT+<msg-undefined>#0x00". Bits above 23 are dropped by both masks.
     */
    public static String MessageAndStatusName(int msg_id) {
        int idResponse = msg_id & MESSAGE_RESPONSE_MASK;
        int idCommand = msg_id & MESSAGE_MASK;
        return MessageName(idCommand) + "+" + ResponseName(idResponse);
    }

    /**
     * Bundle keys whose string equals the constant's name. KEY_PRINT_PARAMETERS is the same string
     * as FileJobParcel.PARCEL_KEY, and DataRTC stores its error code under KEY_INT_VALUE rather
     * than KEY_ERROR_CODE.
     */
    public static final String KEY_STRING_VALUE = "KEY_STRING_VALUE";
    public static final String KEY_STRING_VALUE2 = "KEY_STRING_VALUE2";
    public static final String KEY_PRINTER_RESPONSE = "KEY_PRINTER_RESPONSE";
    public static final String KEY_PRINTERS_ARRAY = "KEY_PRINTERS_ARRAY";
    public static final String KEY_LONG_VALUE = "KEY_LONG_VALUE";
    public static final String KEY_INT_VALUE = "KEY_INT_VALUE";
    public static final String KEY_FLOAT_VALUE = "KEY_FLOAT_VALUE";
    public static final String KEY_SYSTEM_INFO = "KEY_SYSTEM_INFO";
    public static final String KEY_DATA_SIZE = "KEY_DATA_SIZE";
    public static final String KEY_PRID = "KEY_PRID";
    public static final String KEY_COPY_NUMBER = "KEY_COPY_NUMBER";
    public static final String KEY_PRINT_PARAMETERS = "KEY_PRINT_PARAMETERS";
    public static final String KEY_REQUEST_PARAMETERS = "KEY_REQUEST_PARAMETERS";
    public static final String KEY_ERROR_CODE           = "KEY_ERROR_CODE";
    public static final String KEY_ERROR_STRING         = "KEY_ERROR_STRING";


    // ---------------------------------------------------
    // DeviceInfo stuff
    // ---------------------------------------------------
    public static final String DEVICE_INFO_DIR = "DeviceInfo";
    /**
     * These paths are relative, each placed under DEVICE_INFO_DIR, so this one reads
     * "DeviceInfo/firmwareId.txt".
     */
    public static final String DEVICE_INFO_FWID = DEVICE_INFO_DIR + "/firmwareId.txt";      // Build real firmware id
    public static final String DEVICE_INFO_ESN = DEVICE_INFO_DIR + "/esnNumber.txt";        // Electronic Serial Number
    public static final String DEVICE_INFO_SERIALNUMBER_FROM_MAC
                                                      = DEVICE_INFO_DIR + "/ethernetmac.txt";
    public static final String DEVICE_INFO_SERIALNUMBER = DEVICE_INFO_DIR + "/serialnumber.txt"; // Human-readable serial number

    /**
     * Absolute Linux sysfs path to the eth0 interface's hardware address, unlike the relative
     * DeviceInfo paths above.
     */
    public static final String ETHERNET_MAC_ADDR       = "/sys/class/net/eth0/address";

    public static final int        CMD_ETHERNET   = 1;
    public static final int        CMD_WIFI       = 2;
    public static final int        CMD_SHTEXT     = 3;

}
