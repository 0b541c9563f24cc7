package com.galvator.boha.usbprinterlib.printstation;

import android.os.Bundle;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;

/**
 * What the service handlers may ask of the print station that hosts them.
 */
public interface IPrintStationControl {
    IConfiguration getConfiguration();

    IPrintManager getPrinterManager();

    String startFWUpdate();

    Bundle reconnect(int flag);

    String reboot(String arg);

    void shutdown();
}
