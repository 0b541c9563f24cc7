/*
 * Maps a connected USB device to the library's printer descriptions by looking up its vendor and
 * product IDs with PRNx.PrinterType.fromVidPid. That type supplies the printer properties and the
 * number of mechanisms, and one mechanism record is built per mechanism, each with its own PRID
 * counted up from firstPRID. The two deviceInfoFromUsbDevice variants differ in where the
 * properties sit: on the DeviceInfo itself, or on each DeviceMechInfo2. The builders return null
 * when the device is null or its type or properties are not recognised.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.hardware.usb.UsbDevice;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo2;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceMechInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceMechInfo2;

import java.util.ArrayList;

//==========================================================================================
public class PrinterInfo {


    //------------------------------------------------------------
    // returns null on error
    public static DeviceInfo deviceInfoFromUsbDevice(UsbDevice usbDevice, int firstPRID) {
        if (usbDevice == null) return null;
        PRNx.PrinterType type = PRNx.PrinterType.fromVidPid(usbDevice.getVendorId(), usbDevice.getProductId());
        if (type == null) return null;

        PrinterProperties properties = getPrinterProperties(type);
        if (properties == null) return null;

        DeviceInfo di = new DeviceInfo(DeviceInfo.Kind.USB, properties, usbDevice.getProductName());
        // host holds UsbDevice.getDeviceName(), while the name passed to the constructor is
        // getProductName().
        di.host = usbDevice.getDeviceName();

        di.allMechInfo = new ArrayList<>();

        // For two mechanisms and firstPRID 4, the list gets PRID 4 at the Right position and PRID
        // 5 at the Left; a one-mechanism type gets firstPRID as Single, and a count of 0 leaves
        // the list empty.
        int mechCount = getMechCount(type);
        if (mechCount > 1) {
            for (int i = 0; i < mechCount; ++i) {
                DeviceInfo.MechPosition pos = ( i == 0  ? DeviceInfo.MechPosition.Right : DeviceInfo.MechPosition.Left);
                DeviceMechInfo mci = new DeviceMechInfo(firstPRID + i, pos);
                di.allMechInfo.add(mci);
            }
        } else if (mechCount > 0) {
            DeviceMechInfo mci = new DeviceMechInfo(firstPRID, DeviceInfo.MechPosition.Single);
            di.allMechInfo.add(mci);
        }
        return di;
    }


    //------------------------------------------------------------
    // returns null on error
    public static DeviceInfo2 deviceInfoFromUsbDevice2(UsbDevice usbDevice, int firstPRID) {
        if (usbDevice == null) return null;
        PRNx.PrinterType type = PRNx.PrinterType.fromVidPid(usbDevice.getVendorId(), usbDevice.getProductId());
        if (type == null) return null;

        PrinterProperties properties = getPrinterProperties(type);
        if (properties == null) return null;

        // DeviceInfo2 takes firstPRID directly and no properties; they are attached to each
        // mechanism below instead.
        DeviceInfo2 di = new DeviceInfo2(firstPRID, DeviceInfo.Kind.USB, usbDevice.getProductName());
        di.host = usbDevice.getDeviceName();

        di.allMechInfo = new ArrayList<>();

        int mechCount = getMechCount(type);
        if (mechCount > 1) {
            for (int i = 0; i < mechCount; ++i) {
                DeviceInfo.MechPosition pos = ( i == 0  ? DeviceInfo.MechPosition.Right : DeviceInfo.MechPosition.Left);
                DeviceMechInfo2 mci = new DeviceMechInfo2(firstPRID + i, pos, properties);
                di.allMechInfo.add(mci);
            }
        } else if (mechCount > 0) {
            DeviceMechInfo2 mci = new DeviceMechInfo2(firstPRID, DeviceInfo.MechPosition.Single, properties);
            di.allMechInfo.add(mci);
        }
        return di;
    }

    //------------------------------------------------------------
    // returns null on error
    public static UsbDevDescriptor descriptorFromUsbDevice(UsbDevice usbDevice) {
        if (usbDevice == null) return null;
        PRNx.PrinterType type = PRNx.PrinterType.fromVidPid(usbDevice.getVendorId(), usbDevice.getProductId());
        if (type == null) return null;

        // Unlike the builders above, this needs only a known type, not printer properties.
        return new UsbDevDescriptor(usbDevice, getMechCount(type));
    }

    //------------------------------------------------------------
    public static int getMechCount(PRNx.PrinterType type) {
        // The switch needs a non-null type, since switching on a null enum throws
        // NullPointerException; callers here check for null first. Unlisted types give 0.
        switch (type) {
            case XL9800: return 2;
            case WS9900: return 2;
            case I9000: return 1;
        }
        return 0;
    }

    //------------------------------------------------------------
    public static PrinterProperties getPrinterProperties(int vid, int pid) {
        PRNx.PrinterType type = PRNx.PrinterType.fromVidPid(vid, pid);
        return getPrinterProperties(type);
    }

    //------------------------------------------------------------
    public static PrinterProperties getPrinterProperties(PRNx.PrinterType type) {
        // Returns the shared static PRINTER_PROPERTIES of the matching encoder class, or null for
        // a null or unlisted type.
        if (type != null) {
            switch (type) {
                case I9000: return PrintEncoderI9000.PRINTER_PROPERTIES;
                case WS9900: return PrintEncoderWS9900.PRINTER_PROPERTIES;
                case XL9800: return PrintEncoderXL9800.PRINTER_PROPERTIES;
            }
        }
        return null;
    }


    //------------------------------------------------------------
    public static int getMechNumber(PRNx.PrinterType type) {
        // Gives the same counts as getMechCount but accepts null, returning 0 for it.
        if (type != null) {
            switch (type) {
                case I9000: return 1;
                case WS9900: return 2;
                case XL9800: return 2;
            }
        }
        return 0;
    }

    //------------------------------------------------------------
    public static int getMechNumber(int vid, int pid) {
        PRNx.PrinterType type = PRNx.PrinterType.fromVidPid(vid, pid);
        return getMechNumber(type);
    }
}
