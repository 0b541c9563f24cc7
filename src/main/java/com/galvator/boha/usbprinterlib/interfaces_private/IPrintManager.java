/*
 * Declares the operations a printer manager exposes. A shared base covers configuration,
 * lifecycle, job cancellation and scheduling, printer listing and properties, and two
 * sub-interfaces add calls for their transport.
 */
package com.galvator.boha.usbprinterlib.interfaces_private;

import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo2;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.toremove.IPrinterState;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;
import com.galvator.boha.usbprinterlib.wireless.managers.NetServiceDescriptor;

import java.util.ArrayList;
import java.util.List;

/*
* Unified interface for printer manager to work with both USB
* and wireless printers.
*
*/

public interface IPrintManager {
    void setConfiguration(IConfiguration newConfig);

    void onDestroy();
    void stopManager();
    void cancelAllJobs();
    boolean cancelJob(int jobId);

    void setDebugLevel(int level);

    ArrayList<DeviceInfo2> listAllPrinters2();

    PrinterProperties getPrinterProperties(int printerId);

    int interruptPrinter(int printerId);

    int scheduleJob(IExecutable job);

    /**
     * Adds raw USB access: device descriptors, control-pipe requests and a soft reset, each
     * answered with a PrinterResponse.
     */
    interface USB extends IPrintManager {
        ArrayList<UsbDevDescriptor> listAllDeviceDescriptors();

        PrinterResponse sendControlPipeRequest(ControlPipeRequest request);

        PrinterResponse softReset(int printerId);
    }

    /**
     * Adds calls for network printers: the manager is started with a wireless configuration, and
     * callers can query the state, the network service descriptor and the job ids of one printer.
     */
    interface Wireless extends IPrintManager {
        void startManager(IWirelessConfig wirelessConfig);

        /**
         * This overloads scheduleJob(IExecutable) rather than overriding it, so the compiler picks
         * the version from the argument's static type.
         */
        int scheduleJob(IJobExecutable job);

        IPrinterState getPrinterState(int printerId);

        NetServiceDescriptor getNetServiceDescriptor(int printerId);

        List<Integer> getJobIds(int printerId);
    }
}
