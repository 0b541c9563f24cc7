/*
 * Runs a print station as an Android service. onCreate loads a Configuration, overlays the
 * wireless settings saved in "Wireless.prefs" and reads the station type. It then builds the
 * PrintStation and the ServiceImp that the station creates for this service, and onBind hands that
 * ServiceImp's binder to every client. The IPrintStationControl methods forward to the station,
 * except getPrinterManager, which goes to the ServiceImp, so handlers reach the station only
 * through this service.
 */
package com.galvator.boha.printer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printstation.IPrintStationControl;
import com.galvator.boha.usbprinterlib.printstation.PrintStation;
import com.galvator.boha.usbprinterlib.service.ServiceImp;

/**
 * The printer service clients bind to. It hosts one print station, of the type stored under "type"
 * in "Service.prefs" (PrintStation.TYPE_USB when none is stored), and hands out the binder of the
 * station's ServiceImp.
 */
public class PrinterService extends Service implements IPrintStationControl {

    private PrintStation printStation;
    private ServiceImp serviceImp;

    @Override
    public void onCreate() {
        super.onCreate();
        Configuration configuration = Configuration.loadConfiguration(this, new IConfiguration.BuildInfo(null, null));
        // fromSharedPreferences returns null when no wireless mode was ever saved, so
        // setWirelessConfig may receive null here.
        configuration.setWirelessConfig(WirelessConfig.fromSharedPreferences(getSharedPreferences("Wireless.prefs", MODE_PRIVATE)));
        int type = getSharedPreferences("Service.prefs", MODE_PRIVATE).getInt("type", PrintStation.TYPE_USB);
        log("onCreate, type: " + type);

        printStation = new PrintStation(this, configuration, type);
        // Android calls onCreate before onBind, so serviceImp is set by the time a client asks for
        // the binder.
        serviceImp = printStation.createServiceImp(this);
        serviceImp.onCreate();
        if (type == PrintStation.TYPE_USB) {
            printStation.startNetSharing();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceImp.getBinder();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        // Teardown runs opposite to setup: the ServiceImp goes first, while the station it came
        // from still runs, and then the station is stopped and destroyed.
        serviceImp.onDestroy();
        printStation.stop();
        printStation.onDestroy();
        super.onDestroy();
    }

    // { IPrintStationControl impl

    @Override
    public IConfiguration getConfiguration() {
        return printStation.getConfiguration();
    }

    @Override
    public IPrintManager getPrinterManager() {
        return serviceImp.getPrintManager();
    }

    @Override
    public String startFWUpdate() {
        return printStation.startFWUpdate();
    }

    @Override
    public Bundle reconnect(int flag) {
        return printStation.reconnect(flag);
    }

    @Override
    public String reboot(String arg) {
        return printStation.reboot(arg);
    }

    @Override
    public void shutdown() {
        printStation.shutdown();
    }
    // } IPrintStationControl impl

    private static void log(String msg) {
        Log.d("PrinterService", msg);
    }
}
