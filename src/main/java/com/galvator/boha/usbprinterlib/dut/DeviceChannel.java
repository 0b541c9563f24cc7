package com.galvator.boha.usbprinterlib.dut;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * One USB interface of a device with its IN and OUT endpoints. The connection is opened and
 * closed by DUTPullStatusThread under sync.
 */
public class DeviceChannel {
    public final UsbManager usbManager;
    public final UsbDevice device;
    public final UsbInterface usbInterface;
    public final UsbEndpoint epIn;
    public final UsbEndpoint epOut;
    public final Object sync = new Object();

    public UsbDeviceConnection usbDevConnection = null;
    public int lastError = 0;

    public DeviceChannel(UsbManager usbManager, UsbDevice device, UsbInterface usbInterface, UsbEndpoint epIn, UsbEndpoint epOut) {
        this.usbManager = usbManager;
        this.device = device;
        this.usbInterface = usbInterface;
        this.epIn = epIn;
        this.epOut = epOut;
    }

    public boolean isValid() {
        return usbManager != null && device != null && usbInterface != null && epIn != null && epOut != null;
    }
}
