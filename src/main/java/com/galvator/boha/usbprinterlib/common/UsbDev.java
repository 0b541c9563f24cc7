/*
 * Identifies a USB device by vendor and product ID alone, so equals, hashCode and
 * equalsToUsbDevice treat any two devices with the same pair as the same. getTypeStr maps the
 * product IDs known under PRNx.Device.DEVICE_VID to short labels. toString shows the pair in hex
 * with that label.
 */
package com.galvator.boha.usbprinterlib.common;

import android.hardware.usb.UsbDevice;

import java.util.Objects;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
public class UsbDev {
    public final int vid, pid;

    public UsbDev(int vid, int pid) {
        this.vid = vid;
        this.pid = pid;
    }

    // A null device gives null, so callers must check the result before use.
    public static UsbDev fromUsbDevice(UsbDevice usbDevice) {
        if (null == usbDevice) {
            return null;
        }
        return new UsbDev(usbDevice.getVendorId(), usbDevice.getProductId());
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public PRNx.PrinterType getType() {
        return PRNx.PrinterType.fromVidPid(vid, pid);
    }

    public String getTypeStr() {
        if (vid == PRNx.Device.DEVICE_VID) {
            switch (pid) {
                case PRNx.Device.DEVICE_PID_ITHACA9000:
                    return "I9000";
                case PRNx.Device.DEVICE_PID_XL9800:
                    return "XL9800";
                case PRNx.Device.DEVICE_PID_WS9900:
                    return "WS9900";
                case PRNx.Device.DEVICE_PID_DUT:
                    return "DUT";
            }
        }
        // Any other vendor or product gives an empty label, so toString prints e.g.
        // "[1234:5678]<>".
        return "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (null == obj) return false;
        if (! (obj instanceof UsbDev)) return false;
        UsbDev other = (UsbDev) obj;
        return !(vid != other.vid || pid != other.pid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vid, pid);
    }

    public boolean equalsToUsbDevice(UsbDevice udev) {
        if (null == udev) {
            return false;
        }
        return vid == udev.getVendorId() && pid == udev.getProductId();
    }

    @Override
    public String toString() {
        final String typeStr = getTypeStr();
        return String.format("[%04x:%04x]<%s>", vid, pid, typeStr);
    }
}
