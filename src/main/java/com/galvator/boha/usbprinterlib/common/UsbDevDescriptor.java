/*
 * Describes one attached USB printer by vendor and product id (held in the UsbDev superclass, read
 * here as vid and pid), device id, two names and a mechanism count. Instances come from three
 * sources: fromUsbDevice, which derives the count from the device's interfaces; the field-by-field
 * constructor; and a Parcel. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Identity is decided by device id, vid and pid, while sorting uses
 * vid, pid and then deviceName.
 */
package com.galvator.boha.usbprinterlib.common;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class UsbDevDescriptor extends UsbDev implements Parcelable, Comparable<UsbDevDescriptor>
{
    /**
     * Lets Android rebuild descriptors from a Parcel through the private Parcel constructor.
     */
    public static final Creator<UsbDevDescriptor> CREATOR = new Creator<UsbDevDescriptor>()
    {
        @Override
        public UsbDevDescriptor createFromParcel(Parcel in)
        {
            return new UsbDevDescriptor(in);
        }

        @Override
        public UsbDevDescriptor[] newArray(int size)
        {
            return new UsbDevDescriptor[size];
        }
    };

    /**
     * Returns null for a null device or when the derived count is zero, so a non-null result
     * always has mechCount of at least 1.
     */
    public static UsbDevDescriptor fromUsbDevice(UsbDevice usbPrinter, int overrideMechCount)
    {
        if (usbPrinter == null)
            return null;
        int ifCount = usbPrinter.getInterfaceCount();
        int ifMechCount = 0;
        for (int i = 0; i < ifCount; i++)
        {
            UsbInterface iface = usbPrinter.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
            {
                int epCnt = iface.getEndpointCount();
                if (epCnt > 1) // only printer interfaces with more than one endpoint count as a mechanism
                {
                    ifMechCount++;
                }
            }
        }
        int mCount = 0;
        if (ifMechCount > 0)
        {
            // The override only applies when exactly one mechanism interface was found, and it is
            // capped at 2. For example, one interface with override 5 gives 2, and two interfaces
            // with override 1 give 2 because the override is ignored.
            if ((overrideMechCount > 0) && (1 == ifMechCount))
            {
                mCount = Math.min(overrideMechCount, 2);
            }
            else
            {
                mCount = ifMechCount;
            }
        }
        UsbDevDescriptor result = null;
        if (mCount > 0)
        {
            result = new UsbDevDescriptor(usbPrinter, mCount);
        }
        return result;
    }

    public final int deviceId;
    /**
     * deviceName holds UsbDevice.getDeviceName() and deviceNameEx holds getProductName(); both
     * stay writable after construction.
     */
    public String deviceName;
    public String deviceNameEx;
    public final int mechCount;

    public UsbDevDescriptor(UsbDevice usbPrinter, int mechCount)
    {
        super(usbPrinter.getVendorId(), usbPrinter.getProductId());
        this.deviceId = usbPrinter.getDeviceId();
        this.deviceName = usbPrinter.getDeviceName();
        this.deviceNameEx = usbPrinter.getProductName();
        // Negative counts are stored as 0; the field-by-field constructor below stores its
        // argument unchanged.
        this.mechCount = (mechCount < 0) ? 0 : mechCount;
    }

    public UsbDevDescriptor(int vid, int pid, int deviceId, int mechCount, String deviceName, String deviceNameEx)
    {
        super(vid, pid);
        this.deviceId = deviceId;
        this.mechCount = mechCount;
        this.deviceName = deviceName;
        this.deviceNameEx = deviceNameEx;
    }

    private UsbDevDescriptor(Parcel in)
    {
        // Java evaluates arguments left to right, so the first int read is vid and the second is
        // pid, matching writeToParcel.
        super(in.readInt(), in.readInt());
        this.deviceId = in.readInt();
        this.mechCount = in.readInt();
        this.deviceName = in.readString();
        this.deviceNameEx = in.readString();
    }

    /**
     * Matches on device id, vid and pid only; names and mechCount are ignored.
     */
    public boolean equalsToDevice(UsbDevice pDevice)
    {
        return (pDevice != null) && (deviceId == pDevice.getDeviceId()) && (vid == pDevice.getVendorId()) && (pid == pDevice.getProductId());
    }

    /**
     * The parameter type makes this an overload rather than an override of Object.equals, so only
     * callers holding a UsbDevDescriptor reach it.
     */
    public boolean equals(UsbDevDescriptor other)
    {
        return (other != null) && (deviceId == other.deviceId) && (vid == other.vid) && (pid == other.pid);
    }

    @Override
    public int compareTo(UsbDevDescriptor another)
    {
        // Returning -1 for null places null entries after every descriptor.
        if (another == null)
            return -1;
        if (vid != another.vid)
        {
            return (vid >= another.vid) ? 1 : -1;
        }
        if (pid != another.pid)
        {
            return (pid >= another.pid) ? 1 : -1;
        }
        // Equal vid and pid fall back to deviceName, not deviceId, so descriptors that equals()
        // treats as different can still compare as 0.
        return deviceName.compareTo(another.deviceName);
    }


    /**
     * Field order here is the wire format and must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(vid);
        dest.writeInt(pid);
        dest.writeInt(deviceId);
        dest.writeInt(mechCount);
        dest.writeString(deviceName);
        dest.writeString(deviceNameEx);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String debugDescription()
    {
        return String.format("PD.Descriptor{ %04X:[%04X:%04X] [%d] <%s> }", deviceId, vid, pid, mechCount, deviceName, deviceNameEx);
    }

    public String toString()
    {
        return String.format("[%04x:%04x] [%d] '%s' ", vid, pid, mechCount, deviceNameEx);
    }

}
