/*
 * Ties a print station's hardware and services together according to a transport type fixed at
 * construction. For the USB type, the constructor builds a USB hub, a printer manager bound to
 * that hub and a DUT controller whose status events return to onStatusChange. Other types leave
 * all three null, so each USB path checks for null before using them. The constructor and
 * createServiceImp both write into the shared configuration: system info with its operation mode,
 * and for the wireless type a fallback wireless config. Net sharing is created lazily on first use
 * and stopped in onDestroy, while stop clears the main-thread handler and stops the printer
 * manager.
 */
package com.galvator.boha.usbprinterlib.printstation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.SystemInfoUtil;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.dut.DUTController;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printerInfo.SysNetInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;
import com.galvator.boha.usbprinterlib.service.ServiceImp;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;
import com.galvator.boha.usbprinterlib.usbprint.JobModels;
import com.galvator.boha.usbprinterlib.usbprint.PpJobs;
import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;
import com.galvator.boha.usbprinterlib.usbprint.UsbHubDut;

public class PrintStation implements DUTController.Listener {

    /**
     * Transport codes passed to the constructor; they decide which hardware objects exist, which
     * operation mode is reported and which service createServiceImp builds.
     */
    public static final int TYPE_USB = 100;
    public static final int TYPE_WIRELESS = 101;
    public static final int TYPE_FILE = 102;

    protected final Context context;
    protected final int type;
    protected final Handler delayHandler;
    protected final SystemInfoUtil systemInfoUtil;
    protected final USBPrinterManager usbPrinterManager;
    protected final UsbHubDut usbHub;

    protected final DUTController dutController;
    protected final IConfiguration config;

    public IConfiguration getConfiguration() {
        return config;
    }

    public PrintStation(final Context cx, final IConfiguration config, final int type) {
        // Fails fast here because both arguments are used unconditionally further down.
        if (cx == null) { throw new AssertionError(); }
        if (config == null) { throw new AssertionError(); }

        this.context = cx;
        this.config = config;

        this.type = type;
        systemInfoUtil = new SystemInfoUtil(cx);
        // Bound to the main looper, so anything posted here runs on the UI thread; stop removes
        // everything still queued on it.
        delayHandler = new Handler(Looper.getMainLooper());

        // Only the USB type owns hardware; the hub is created first because the printer manager
        // and the DUT controller both take it.
        if (type == TYPE_USB) {
            // UsbHub
            usbHub = new UsbHubDut(cx);

            // USBPrintManager
            usbPrinterManager = new USBPrinterManager(cx, config, usbHub);
            usbPrinterManager.setDebugLevel(2);

            // DUT
            dutController = new DUTController(cx, usbHub);
            dutController.setListener(this);
            // The listener is set before updates start, so the first status events already reach
            // onStatusChange.
            dutController.startStatusUpdate();
        }
        else {
            usbHub = null;
            usbPrinterManager = null;
            dutController = null;
        }

        // BuildInfo
        SystemInfoEx si = getSystemInfo();
        config.setSystemInfo(si);

        log("init-done");
    }

    public void onDestroy() {
        stopNetSharing();

        // dutController is null for non-USB types; net sharing is stopped before this, and the
        // printer manager is left to stop().
        if (dutController != null) {
            dutController.onDestroy();
        }
    }

    /**
     * Returns null, after logging, for an unknown type; TYPE_USB is the only case that hands the
     * printer manager to the service.
     */
    public ServiceImp createServiceImp(final IPrintStationControl psc) {
        ServiceImp si = null;
        switch (type) {
            case TYPE_FILE:
                si = ServiceImp.createFileStorage(context, psc);
                break;
            case TYPE_USB: {
                si = ServiceImp.createUsbOnly(context, psc, usbPrinterManager);
                break;
            }
            case TYPE_WIRELESS: {
                WirelessConfig wc;
                IWirelessConfig cwc = config.getWirelessConfig();
                // A default config with a fixed address, the default port and Auto mode is stored
                // only when none exists, so a previously set config is kept.
                if (cwc == null) {
                    wc = new WirelessConfig("172.18.180.1", WirelessConfig.DefaultPort, IWirelessConfig.Mode.Auto, 0);
                    config.setWirelessConfig(wc);
                }
                si = ServiceImp.createWiOnly(context, psc);
                break;
            }
            default:
                log("wrong type: " + type);
                break;
        }

        // Replaces the operation mode set in the constructor with the one the created service
        // reports.
        if (si != null && config.getSystemInfo() != null) {
            config.getSystemInfo().setOperationMode(si.getOperationMode());
        }
        return si;
    }

    public void stop() {
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }

        if (usbPrinterManager != null) {
            usbPrinterManager.stopManager();
        }
    }

    public DUTController getDUTController() {
        return dutController;
    }

    public String startFWUpdate() {
        // A new updater is built on each call; for non-USB types the manager and hub arguments are
        // null.
        FWUpdater fwu = new FWUpdater(context, config, usbPrinterManager, usbHub, systemInfoUtil);
        fwu.updateSystemTime(true); // correct system time
        return fwu.startFWUpdate();
    }


    //////////////
    ///// USB
    /////////////

    // DUTController listener; button codes: 0x10 print info, 0x20 cancel jobs, 0x40 power
    @Override
    public void onStatusChange(DUTController.StatusCommand command, int addr) {

        log(">>" + command + ":" + String.format("%02x", addr));

        // A power press cancels all jobs and shuts down, and a power release requests shutdown
        // again, so both edges of the power button trigger it; the info button prints with the
        // default completion, and unlisted codes are ignored.
        switch (command) {
            case ButtonPressed:
                switch (addr) {
                    case DUTController.BTN_CODE_INFO:
                        printSystemInfo(null);
                        break;
                    case DUTController.BTN_CODE_CANCEL:
                        if (usbPrinterManager != null) {
                            usbPrinterManager.cancelAllJobs();
                        }
                        break;
                    case DUTController.BTN_CODE_PWR:
                        if (usbPrinterManager != null) {
                            usbPrinterManager.cancelAllJobs();
                        }
                        log("(pwr-1)shutdown-in");
                        systemInfoUtil.shutdown();
                        log("(pwr-1)shutdown-out");
                        break;
                }
                break;
            case ButtonReleased:
                switch (addr) {
                    case DUTController.BTN_CODE_PWR:
                        log("(pwr-2)shutdown-in");
                        systemInfoUtil.shutdown();
                        log("(pwr-2)shutdown-out");
                        break;
                }
                break;
            case Attached:
                log("DUT Attached");
                break;
            case Detached:
                log("DUT Detached");
                break;
            case  Stopped:
                log("DUT Stopped");
                break;
        }
    }

    // Default completion callback
    final IExecutable.IExecutorCompletion defaultCompletionBlock = new IExecutable.IExecutorCompletion() {
        // Used by printSystemInfo when the caller passes null; each callback only logs.
        @Override
        public void onJobStarted(PrinterResponse arg) {
            log("onJobStarted");
        }

        @Override
        public void onJobEnded(PrinterResponse arg) {
            log("onJobEnded");
        }

        @Override
        public void onJobRescheduled(PrinterResponse arg) {
            log("onJobRescheduled");
        }
    };

    // App print job
    public void printSystemInfo(IExecutable.IExecutorCompletion cbl) {
        if (usbPrinterManager == null) {
            log("printSystemInfo: NULL mgr, skip");
            return;
        }

        log("printSystemInfo");

        // Job id 0 and one copy; system and network info are read fresh for every print.
        int PRID = 0;
        int Copies = 1;
        SystemInfoEx Info = getSystemInfo();
        SysNetInfo NetInfo = systemInfoUtil.getSysNetInfo();
        JobModels.PrnSysInfo data = new JobModels.PrnSysInfo(PRID, Copies, null, Info, NetInfo);
        PpJobs.PrintSysInfoJob job = new PpJobs.PrintSysInfoJob(config, data);
        job.setJobResultCallback( (cbl == null) ?  defaultCompletionBlock : cbl );
        usbPrinterManager.scheduleJob(job);
    }

    protected NetShareManager netShareManager;
    private void createNetShareManagerIfNeeded() {
        // Created only once, only for the USB type with a manager; otherwise the field stays null
        // and getNetShareManager returns null.
        if (netShareManager == null && usbPrinterManager != null && TYPE_USB == type) {
            SystemInfoEx si = getSystemInfo();
            // The config's system info is refreshed with mode USB before the share manager is
            // built from that config.
            si.setOperationMode(SystemInfo.OperMode.USB);
            config.setSystemInfo(si);
            netShareManager = new NetShareManager(context, config, usbPrinterManager, null);
        }
    }

    // manage net sharing
    public NetShareManager getNetShareManager() {
        createNetShareManagerIfNeeded();
        return netShareManager;
    }

    public void startNetSharing() {
        createNetShareManagerIfNeeded();
        if (netShareManager != null) {
            netShareManager.start();
        }
    }

    public void stopNetSharing() {
        // Does nothing if net sharing was never started through the methods above.
        if (netShareManager != null) {
            netShareManager.stop();
        }
    }


    //////////////
    ///// special commands
    /////////////

    public Bundle reconnect(int flag) {
        // The result is under KEY_STRING_VALUE: "no-usb" when there is no hub, otherwise the
        // message returned by requestPermissions.
        Bundle rv = new Bundle();
        if (usbHub == null) {
            rv.putString("KEY_STRING_VALUE", "no-usb");
        }
        else {
            String errMsg = usbHub.requestPermissions();
            rv.putString("KEY_STRING_VALUE", errMsg);
        }
        return rv;
    }

    public String reboot(final String arg) {
        return systemInfoUtil.reboot(arg);
    }

    public void shutdown() {
        systemInfoUtil.shutdown();
    }


    ///////////////
    //// priv's
    //////////////
    private SystemInfoEx getSystemInfo() {
        // Loaded from the build info on each call, then stamped with the mode derived from type.
        SystemInfoEx rv = systemInfoUtil.loadSystemInfo(config.getBuildInfo());
        rv.setOperationMode(getOperationMode());
        return rv;
    }

    /**
     * File and wireless types both report Wireless; any other code reports Undefined.
     */
    private SystemInfo.OperMode getOperationMode() {
        SystemInfo.OperMode rv = SystemInfo.OperMode.Undefined;
        switch (type) {
            case TYPE_USB:
                rv = SystemInfo.OperMode.USB;
                break;
            case TYPE_WIRELESS:
                rv = SystemInfo.OperMode.Wireless;
                break;
            case TYPE_FILE:
                rv = SystemInfo.OperMode.Wireless;
                break;
        }
        return rv;
    }



    private static void log(String msg) {
        Log.d("PrnStation", msg);
    }
}
