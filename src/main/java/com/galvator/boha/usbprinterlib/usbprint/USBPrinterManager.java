/*
 * Manages USB printers for the library. It lists printer devices through a UsbHub and keeps one
 * PrinterConnector per PRID in a map whose keys pass through UsbHub.fixPRID. Most requests run
 * through doOpenPerformClose, which opens or retains the connector, runs a PerformOperation
 * callback on it and then releases it. Queued jobs go to a QueueTaskExecutor that receives this
 * manager, and sendPCLFile turns a PCL file into such a job. A counter of disable calls blocks
 * opening and stops copy loops, and stopManager shuts down the executor, hard-closes every
 * connector and releases the hub.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.MemUtil;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printer.PrintEncoder;
import com.galvator.boha.usbprinterlib.printer.PrinterInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo2;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.BulkDataResponse;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.privateData.DataBundle;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class USBPrinterManager implements IPrintManager.USB {
    /**
     * Starting capacity of openConnectors.
     */
    static private final int InitialCapacity = 8;
    /**
     * Static, so one level is shared by every manager instance; log prints when it is above 0 and
     * log2 only when it is at least 2.
     */
    static private int debugLevel = 0;
    private final Context context;
    private final UsbHub usbHub;
    /**
     * Set by stopManager; it is only read to log a second stop call, so a repeated stop still
     * runs.
     */
    private boolean isDead = false;
    /**
     * Count of setDisabled calls not yet matched by setEnabled; the manager is disabled while it
     * is positive. It is volatile because isDisabled reads it without taking the lock.
     */
    private volatile int disabledCount = 0;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss (EEE)");
    /**
     * Open connectors keyed by UsbHub.fixPRID(PRID), always through getOpenConnector,
     * addOpenConnector and removeOpenConnector, so every lookup uses the same normalized key.
     */
    private HashMap<Integer, PrinterConnector> openConnectors = new HashMap<>(InitialCapacity);
    /**
     * Set to null by stopManager, after which scheduleJob, cancelJob and cancelAllJobs log and
     * return instead of queueing.
     */
    private QueueTaskExecutor queueTaskExecutor;
    /**
     * Handed to the executor and to every PrinterConnector built in openPrinter, so connectors
     * opened after setConfiguration use the new value.
     */
    private IConfiguration configuration;

    /**
     * Rejects a null configuration with AssertionError, then builds the executor with a reference
     * to this manager and a hub of its own.
     */
    public USBPrinterManager(Context c, IConfiguration configuration) {
        if (null == configuration) throw new AssertionError();
        context = c;
        this.configuration = configuration;
        queueTaskExecutor = new QueueTaskExecutor(context, this, configuration);
        usbHub = new UsbHub(c);
    }

    /**
     * Same as the other constructor but uses the given hub; a null hub makes the listing methods
     * return null or empty results and the open methods report STAT_DISABLED.
     */
    public USBPrinterManager(Context c, IConfiguration configuration, UsbHub usbHub) {
        if (null == configuration) throw new AssertionError();
        context = c;
        this.configuration = configuration;
        queueTaskExecutor = new QueueTaskExecutor(context, this, configuration);
        this.usbHub = usbHub;
    }

    @Override
    public int scheduleJob(IExecutable job) {
        if (null == queueTaskExecutor) {
            log("null == queueTaskExecutor, wont schedule");
            return Constants.JOBID_UNDEFINED;
        }
        return queueTaskExecutor.scheduleTask(job);
    } //~ scheduleJob

    @Override
    public void cancelAllJobs() {
        if (null == queueTaskExecutor) {
            log("Error: null executor, skip");
            return;
        }
        queueTaskExecutor.cancelAllJobs();
    } //~ cancelAllJobs

    @Override
    public boolean cancelJob(int jobId) {
        if (null == queueTaskExecutor) {
            log("Error: null executor, skip");
            return false;
        }
        return queueTaskExecutor.cancelJob(jobId);
    }

    @Override
    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
        queueTaskExecutor.setConfiguration(configuration);
    }

    @Override
    public void setDebugLevel(int level) {
        debugLevel = level;
        PrinterConnector.setDebugLevel(level);
        queueTaskExecutor.setDebugLevel(debugLevel);
        UsbHub.setDebugLevel(level);
    }

    /**
     * Disabling nests: two setDisabled calls followed by one setEnabled leave the count at 1, so
     * the manager stays disabled until a second setEnabled.
     */
    synchronized public void setDisabled() {
        if (disabledCount < 0) log("setDisabled: was unbalanced call " + disabledCount);
        disabledCount += 1;
    }

    synchronized public void setEnabled() {
        // A count below zero means setEnabled ran more often than setDisabled; it is logged but
        // kept, so later setDisabled calls must first bring it back to zero.
        disabledCount -= 1;
        if (disabledCount < 0) log("setEnabled: unbalanced call " + disabledCount);
    }

    public boolean isDisabled() {
        return disabledCount > 0;
    }

    @Override
    public synchronized ArrayList<UsbDevDescriptor> listAllDeviceDescriptors() {
        ArrayList<UsbDevice> allPrinters = (null == usbHub) ? null : usbHub.listAllPrinters();
        if (null == allPrinters) return null;
        ArrayList<UsbDevDescriptor> allDescriptors = new ArrayList<UsbDevDescriptor>();
        for (final UsbDevice usbDevice : allPrinters) {
            UsbDevDescriptor desc = PrinterInfo.descriptorFromUsbDevice(usbDevice);
            if (null != desc) {
                allDescriptors.add(desc);
            }
        }
        return allDescriptors;
    } //~listAllDeviceDescriptors

    /**
     * Maps the device's vendor and product id to a printer type; openPrinter treats a null type as
     * a device it cannot resolve.
     */
    private PRNx.PrinterType getPrinterType(UsbDevice usbPrinter) {
        if (null == usbPrinter) throw new AssertionError();

        if (null == usbPrinter) return null;

        int vid = usbPrinter.getVendorId();
        int pid = usbPrinter.getProductId();
        return PRNx.PrinterType.fromVidPid(vid, pid);
    }

    public int getPrinterCount() {
        return (null == usbHub) ? 0 : usbHub.getCount();
    }

    public boolean isPrinterOnline() {
        return isPrinterOnline(PRNx.Device.PRID_ALL_PRINTERS);
    }

    /**
     * PRID -1 or PRID_ALL_PRINTERS asks whether any printer is attached (true when the hub count
     * is nonzero); any other PRID is checked only for validity in the hub. The device is not
     * opened and its permission is not checked.
     */
    public synchronized boolean isPrinterOnline(final int PRID) {
        if (isDisabled() || (null == usbHub)) {
            log("offline: DISABLED");
            return false;
        }
        if (-1 == PRID || PRNx.Device.PRID_ALL_PRINTERS == PRID) {
            int count = usbHub.getCount();
            log(count + " printers online");
            return 0 != count;
        }
        if (!usbHub.isValid(PRID)) {
            log("offline: " + String.format("#%04x", PRID));
            return false;
        }
        return true;
    } //~isPrinterOnline

    /**
     * Checks run in a fixed order and each failure has its own status: disabled, invalid PRID,
     * unknown device, no permission, openDevice failure, unknown type. An already open connector
     * is retained and its status returned, so every successful call needs a matching closePrinter.
     */
    public synchronized int openPrinter(final int PRID) {
        if (isDisabled() || (null == usbHub)) {
            log("Err:openPrinter: DISABLED (won't open)");
            return PRNx.STAT_DISABLED;
        }

        if (!usbHub.isValid(PRID)) return PRNx.STAT_WRONG_ARGUMENT;

        PrinterConnector printerConn = getOpenConnector(PRID);
        if (null != printerConn) {
            if (printerConn.isOpen()) {
                printerConn.retain();
                return printerConn.getStatus();
            }
            // A cached connector that no longer reports open, for example after interruptPrinter
            // hard-closed it, is discarded so a new one is built below.
            printerConn.hardClose();
            removeOpenConnector(PRID);
        }

        UsbDevice usbPrinter = usbHub.getDeviceWithPRID(PRID);
        if (null == usbPrinter) {
            log(String.format("openPrinter.1: no printer: #%04x", PRID));
            return PRNx.STAT_CANNOT_RESOLVE_DEVICE;
        }

        // Permission is checked before openDevice so the caller gets STAT_NO_USB_PERMISSION rather
        // than a generic open failure.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // check usb permission
        boolean isGranted = usbManager.hasPermission(usbPrinter);
        if (!isGranted) {
            log(String.format("openPrinter.2: permission not granted: #%04x", PRID));
            return PRNx.STAT_NO_USB_PERMISSION;
        }

        UsbDeviceConnection connection = null;
        // Exceptions from openDevice are only logged; the null connection that remains is reported
        // as STAT_CANNOT_OPEN_DEVICE.
        try {
            connection = usbManager.openDevice(usbPrinter);
        } catch (Exception xusb) {
            log("usb.openDevice: ");
            xusb.printStackTrace();
        }

        if (null == connection) {
            log(String.format("openPrinter.3: cannot open device: #%04x", PRID));
            return PRNx.STAT_CANNOT_OPEN_DEVICE;
        }

        PRNx.PrinterType printerType = getPrinterType(usbPrinter);
        if (null == printerType) {
            log(String.format("openPrinter.4: no printer: #%04x", PRID));
            // No connector owns the connection yet, so it is closed here to avoid leaving the
            // device open.
            connection.close();
            return PRNx.STAT_CANNOT_RESOLVE_DEVICE;
        }

        // From here the connector owns the connection; the status from open is returned even on
        // failure, but only an open connector is stored in the map.
        printerConn = new PrinterConnector(this.context, connection, configuration, printerType, PRID);
        int openStatus = printerConn.open(usbPrinter);
        if (!printerConn.isOpen()) {
            log(String.format("openPrinter.5: cannot open conn: #%04x", PRID));
            printerConn.close();
        } else {
            addOpenConnector(PRID, printerConn);
        }

        return openStatus;
    }

    /**
     * Releases one use of the connector, matching a retain in openPrinter. The map entry is
     * removed only when the connector no longer reports open, and 0 is returned in both cases.
     * Unlike openPrinter, this is not blocked while the manager is disabled.
     */
    public synchronized int closePrinter(int PRID) {
        if (null == usbHub) {
            log("Err: null hub");
            return PRNx.STAT_DISABLED;
        }
        if (!usbHub.isValid(PRID)) return PRNx.STAT_WRONG_ARGUMENT;

        PrinterConnector printerConn = getOpenConnector(PRID);
        if (null == printerConn) return PRNx.STAT_CANNOT_RESOLVE_DEVICE;

        printerConn.close();
        if (!printerConn.isOpen()) {
            removeOpenConnector(PRID);
        }
        return 0;
    }

    @Override
    public synchronized void stopManager() {
        if (isDead) log("Error: already dead");

        log("stopManager()");
        // The executor is shut down and cleared first, so scheduleJob, cancelJob and cancelAllJobs
        // afterwards log and return instead of queueing.
        if (null != queueTaskExecutor) {
            queueTaskExecutor.shutdownNow();
            queueTaskExecutor = null;
        }
        // kill all open connectors
        for (Integer key : openConnectors.keySet()) {
            PrinterConnector printerConn = getOpenConnector(key);
            printerConn.hardClose();
        }
        openConnectors.clear();
        if (null != usbHub) {
            // The hub is released on every call, including a repeated one.
            usbHub.onDestroy();
        }
        isDead = true;
    }

    @Override
    public void onDestroy() {
        stopManager();
    }

    @Override
    public int interruptPrinter(int PRID) {
        int jid = queueTaskExecutor.interruptPrinter(PRID);
        PrinterConnector printerConn = getOpenConnector(PRID);
        if (null != printerConn) {
            log("do kill #" + PRID);
            printerConn.hardClose();
        }
        return jid;
    }

    @Override
    public PrinterProperties getPrinterProperties(int PRID) {
        UsbDevDescriptor descriptor = getDescriptorWithPRID(PRID);
        if (null == descriptor) return null;
        return PrinterInfo.getPrinterProperties(descriptor.vid, descriptor.pid);
    }

    @Override
    public ArrayList<DeviceInfo2> listAllPrinters2() {
        ArrayList<UsbDevice> allDevices = (null == usbHub) ? null : usbHub.listAllPrinters();

        ArrayList<DeviceInfo2> allDeviceInfo = new ArrayList<DeviceInfo2>();
        if (null != allDevices) {
            for (final UsbDevice usbDevice : allDevices) {
                int firstPRID = usbHub.getFirstPRID(usbDevice);
                DeviceInfo2 deviceInfo = PrinterInfo.deviceInfoFromUsbDevice2(usbDevice, firstPRID);
                if (null != deviceInfo) {
                    allDeviceInfo.add(deviceInfo);
                }
            }
        }

        return allDeviceInfo;
    }

    /**
     * Null when there is no hub or no device for the PRID.
     */
    public UsbDevDescriptor getDescriptorWithPRID(int PRID) {
        UsbDevice usbDevice = (null == usbHub) ? null : usbHub.getDeviceWithPRID(PRID);
        return (null == usbDevice) ? null : PrinterInfo.descriptorFromUsbDevice(usbDevice);
    }

    /**
     * False when no connector is cached for the PRID; this does not touch the hub or the device.
     */
    synchronized public boolean isOpen(final int PRID) {
        final PrinterConnector printerConn = getOpenConnector(PRID);
        if (null == printerConn) return false;

        return printerConn.isOpen();
    }

    /**
     * Like the other request methods below, this wraps one connector call in doOpenPerformClose,
     * so the printer is opened or retained only for the call and released afterwards.
     */
    public PrinterResponse requestDeviceId(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("requestDeviceId");
                return printerConn.requestDeviceId(PRID);
            }
        });
    } //~ requestDeviceId

    /**
     * Can return null, because printerResponseFromPortStatus returns null when the connector
     * yields no port status.
     */
    public PrinterResponse getPortStatus(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("getPortStatus");
                PortStatus portStatus = printerConn.getPortStatus(PRID);
                return printerResponseFromPortStatus(PRID, portStatus);
            }
        });
    } //~getPortStatus

    /**
     * Probes PRIDs 0, 2 and 4 and skips any without a device; each probe adds the statuses of
     * every mechanism of that device. The result always reports success under PRID_ALL_PRINTERS,
     * and per-printer failures appear only as mechanism states.
     */
    public PrinterResponse getMechStatusAll(int PRID) {
        final PrinterStatusResponse printerStatusResponse = new PrinterStatusResponse(0, DeviceInfo.Kind.USB);
        for (int prid = 0; prid < 6; prid += 2) {
            UsbDevice usbDevice = (null == usbHub) ? null : usbHub.getDeviceWithPRID(prid);
            if (null == usbDevice) continue;
            PrinterStatusResponse nextPrinterResp = getMechStatuses(prid);
            if (null != nextPrinterResp) {
                printerStatusResponse.addStatuses(nextPrinterResp.getMechStatuses());
            }
        }

        final PrinterResponse resultResponse = new PrinterResponse(PRNx.Device.PRID_ALL_PRINTERS, true, 0);
        resultResponse.printerStatusResponse = printerStatusResponse;
        log2("getMechStatusAll result:" + printerStatusResponse.debugDescription());
        return resultResponse;
    } //~ getMechStatusAll

    /**
     * Negative PRIDs give null. When opening fails, onError builds one status per mechanism at
     * PRID, PRID+1 and so on, so a failed open still shows up in getMechStatusAll.
     */
    private PrinterStatusResponse getMechStatuses(final int PRID) {
        if (PRID < 0) {
            log(String.format("getMechStatuses: wrong PRID %02x, skip", PRID));
            return null;
        }
        // try to open, perform, close
        PrinterResponse respIntern = doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("getMechStatuses");
                PrinterResponse respWrap = new PrinterResponse(PRID);
                respWrap.printerStatusResponse = printerConn.getMechStatuses();
                return respWrap;
            }

            @Override
            PrinterResponse onError(int errorCode) {
                // Example: mechCount 2 at PRID 4 without permission gives entries for 4 and 5,
                // both NoPermission; any other error code gives Offline. With no descriptor the
                // status stays unset and getMechStatusAll skips it.
                UsbDevDescriptor desc = getDescriptorWithPRID(PRID);
                PrinterResponse respWrap = new PrinterResponse(PRID);
                if (null != desc) {
                    int mCount = desc.mechCount;

                    String errorStr = PRNx.StatusToString(errorCode);
                    PrinterStatusResponse printerStatusResponse = new PrinterStatusResponse(PRID, DeviceInfo.Kind.USB, errorCode, errorStr);

                    for (int i = 0; i < mCount; i += 1) {
                        PrinterMechStatus pms = new PrinterMechStatus(PRID + i, DeviceInfo.Kind.USB, 0, errorCode, errorStr);
                        if (errorCode == PRNx.STAT_NO_USB_PERMISSION) {
                            pms.state = PrinterMechStatus.State.NoPermission;
                        } else {
                            pms.state = PrinterMechStatus.State.Offline;
                        }
                        printerStatusResponse.addStatus(pms);
                    }
                    respWrap.printerStatusResponse = printerStatusResponse;
                }
                return respWrap;
            }
        });
        return respIntern.printerStatusResponse;
    } //~getMechStatuses

    /**
     * Both STAT_NO_USB_PERMISSION and STAT_CANNOT_CLAIM_INTERFACE map to NoPermission; codes not
     * listed map to Undefined.
     */
    private PrinterMechStatus.State stateFromErrorCode(int errorCode) {
        switch (errorCode) {
            case PRNx.STAT_SUCCESS:
                return PrinterMechStatus.State.Online;
            case PRNx.STAT_CANNOT_OPEN_DEVICE:
                return PrinterMechStatus.State.NotReady;
            case PRNx.STAT_NO_USB_PERMISSION:
                return PrinterMechStatus.State.NoPermission;
            case PRNx.STAT_CANNOT_CLAIM_INTERFACE:
                return PrinterMechStatus.State.NoPermission;
            case PRNx.STAT_CANNOT_RESOLVE_DEVICE:
                return PrinterMechStatus.State.NoPrinter;
            case PRNx.STAT_DISABLED:
                return PrinterMechStatus.State.Disabled;
            default:
                return PrinterMechStatus.State.Undefined;
        }
    } //~ stateFromErrorCode

    /**
     * Appends the error string and a newline, and does nothing when the response or its error
     * string is null.
     */
    private void addErrorString(StringBuilder sb, PrinterResponse pr) {
        if (null == pr) return;
        if (null == pr.errorString) return;
        sb.append(pr.errorString);
        sb.append("\n");
    } //~ addErrorString

    @Override
    public PrinterResponse softReset(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("softReset");
                return printerConn.softReset(PRID);
            }
        });
    } //~softReset

    /**
     * Rejects a null model with AssertionError; the printer is taken from the model's PRID.
     */
    public PrinterResponse print(final JobModels.Print printJobModel) {
        if (null == printJobModel) throw new AssertionError();

        return doOpenPerformClose(printJobModel.PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("print");
                return printerConn.printDocument(printJobModel);
            }
        });
    } //~ print

    /**
     * Blocks the calling thread until the status job ends, or returns null at once when the job is
     * refused. Each call has its own result, so a result from an earlier or concurrent call is
     * never returned. The latch releases only on onJobEnded, not on a reschedule.
     */
    public PrinterStatusResponse waitPrinterStatus() {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; onJobEnded writes the result into it.
        final PrinterStatusResponse[] printerStatusResponse = {null};
        final CountDownLatch doneSignal = new CountDownLatch(1);
        IExecutable job = new PpJobs.GetPortStatusAllJob(0, null);
        IExecutable.IExecutorCompletion completion = new IExecutable.IExecutorCompletion() {
            @Override
            public void onJobStarted(PrinterResponse printerResponse) {
                log("job-started");
            }

            @Override
            public void onJobEnded(PrinterResponse printerResponse) {
                log("job-ended");
                // A null job response gives a null result instead of an exception.
                printerStatusResponse[0] = (null == printerResponse) ? null : printerResponse.printerStatusResponse;
                doneSignal.countDown();
            } //~ onJobEnded

            @Override
            public void onJobRescheduled(PrinterResponse printerResponse) {
                log("job-rescheduled");
            }
        }; //~ IExecutorCompletion

        job.setJobResultCallback(completion);
        int jobId = scheduleJob(job);
        log("status job scheduled #" + jobId);
        // A refused job never ends, so there is nothing to wait for.
        if (jobId < 0) return null;

        try {
            // There is no timeout. If the wait is interrupted the exception is only printed, and
            // whatever result is present, possibly null, is returned.
            doneSignal.await();
        } catch (Exception x) {
            x.printStackTrace();
        }
        log("status job exit #" + jobId);
        return printerStatusResponse[0];
    } //~ waitPrinterStatus

    /**
     * Returns null when the file is null, outside the allowed size range, unreadable or has no
     * valid header; otherwise returns the buffer built by sendPCLStream. The input stream is
     * closed on every path after it is opened.
     */
    public byte[] sendPCLFile(File pclFile) {
        log("print file " + pclFile);
        if (null == pclFile) {
            log("null file");
            return null;
        }

        long length = pclFile.length();
        if (length < PCLHeader.MIN_SIZE) {
            log("file too short (" + pclFile.getAbsolutePath() + ")");
            return null;
        }
        // The upper limit is 1024 * 256 = 262144 bytes.
        if (length > (1024 * 256)) {
            log("file too large [" + length + "] " + pclFile.getAbsolutePath());
            return null;
        }

        PCLHeader pclHeader;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(pclFile);
            byte[] headBuf = new byte[256];
            // A single read may fill fewer than 256 bytes, so the count actually read is passed to
            // the parser with the buffer.
            int read1 = fileInputStream.read(headBuf);
            pclHeader = PCLHeader.fromData(headBuf, read1);
            log("print header: " + pclHeader);
        } catch (Exception x) {
            x.printStackTrace();
            try {
                if (null != fileInputStream) fileInputStream.close();
            } catch (Exception xc) {
            }
            return null;
        }

        if (null == pclHeader) {
            log("wrong file (" + pclFile.getAbsolutePath() + ")");
            try {
                fileInputStream.close();
            } catch (Exception x) {
            }
            return null;
        }
        // sendPCLStream uses this size to work out the body length; the cast cannot overflow
        // because the length was limited to 262144 above.
        pclHeader.fileSize = (int) length;
        byte[] responseBuf = sendPCLStream(fileInputStream, pclHeader);
        try {
            fileInputStream.close();
        } catch (Exception x) {
        }
        return responseBuf;
    } //~ sendPCLFile

    public PrinterResponse printPrnFileBuffer(final JobModels.PrnFile prnFile) {
        if (null == prnFile) throw new AssertionError();
        // The job model is also the Cancellable, so cancelling the job stops the copy loop in
        // printDataBundle.
        final DataBundle dataBundle = new DataBundle(prnFile.buffer, prnFile.bPrefix, prnFile.bSuffix);
        return printDataBundle(prnFile.PRID, prnFile.copyNumber, dataBundle, prnFile);
    }

    /**
     * Rejects a null cancellable with AssertionError. Before each copy it checks for cancellation
     * and for the disabled state. copyNum 0 or less returns success without sending anything.
     */
    public PrinterResponse printDataBundle(final int PRID, final int copyNum, final DataBundle dataBundle,
                                           final Protocols.Cancellable cancellable) {
        if (null == cancellable) throw new AssertionError();

        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("print-buf");
                PrinterResponse response = PrinterResponse.makeSuccess(PRID);
                for (int n = 0; n < copyNum; n += 1) {
                    // Cancelling keeps the last response: if it happens after the first of 3
                    // copies, that copy's response is returned, and if before any copy, a plain
                    // success.
                    if (cancellable.isCancelled()) {
                        log(String.format("cancelled on copy [%d:%d]", n, copyNum));
                        break;
                    }
                    if (isDisabled()) {
                        log(String.format("disabled on copy [%d:%d]", n, copyNum));
                        response.setError(PRNx.STAT_DISABLED, false, null);
                        break;
                    }
                    response = printerConn.sendPrnFile(PRID, dataBundle, cancellable);
                    // Any failed copy ends the loop, and its response is returned.
                    if (!response.success) break;
                } //~for
                return response;
            }
        });
    } //~ printDataBundle

    /**
     * cancellable may be null. The stream is closed here only after it has been sent; on the
     * cancelled, disabled and open-failure paths it stays open for the caller to close.
     */
    public PrinterResponse sendDataStream(final int PRID, final FileInputStream fileInputStream,
                                          final Protocols.Cancellable cancellable) {
        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("print-buf");
                PrinterResponse response = PrinterResponse.makeSuccess(PRID);
                if (null != cancellable) {
                    if (cancellable.isCancelled()) {
                        log("cancelled");
                        return response;
                    }
                }
                if (isDisabled()) {
                    log("disabled");
                    response.setError(PRNx.STAT_DISABLED, false, null);
                    return response;
                }
                response = printerConn.sendFileStream(PRID, fileInputStream);
                try {
                    fileInputStream.close();
                } catch (Exception x) {
                    x.printStackTrace();
                }
                return response;
            }
        });
    } //~ sendDataStream

    /**
     * Rejects a null model with AssertionError. The model is changed in place: for a WS9900 it
     * gets a two-byte prefix, and every model gets a two-byte suffix. A disabled state or a failed
     * copy returns at once; cancelling returns success.
     */
    public PrinterResponse printText(final JobModels.PrnTextFile txtFile) {
        if (null == txtFile) throw new AssertionError();

        return doOpenPerformClose(txtFile.PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("print-txt");
                if (PRNx.PrinterType.WS9900 == printerConn.printerType) {
                    // The select byte is 100 plus the low bit of the PRID: PRID 6 gives 100 and
                    // PRID 7 gives 101.
                    final byte sel = (byte) (100 + (txtFile.PRID & 1)); // 100 + 1-of-2

                    txtFile.bPrefix = new byte[2];
                    txtFile.bPrefix[0] = 0x05;
                    txtFile.bPrefix[1] = sel;
                }

                // A line feed followed by a form feed is appended after the text on every printer
                // type; for other types bPrefix keeps whatever the model already held.
                txtFile.bSuffix = new byte[2];
                txtFile.bSuffix[0] = 0x000A;
                txtFile.bSuffix[1] = 0x000C;

                for (int n = 0; n < txtFile.copyNumber; n += 1) {
                    if (txtFile.isCancelled()) {
                        log(String.format("cancelled on copy [%d:%d]", n, txtFile.copyNumber));
                        break;
                    }
                    if (isDisabled()) {
                        log(String.format("disabled on copy [%d:%d]", n, txtFile.copyNumber));
                        PrinterResponse result = PrinterResponse.error(txtFile.PRID);
                        result.setError(PRNx.STAT_DISABLED, false, null);
                        return result;
                    }
                    PrinterResponse partialResult = printerConn.sendPrnFile(txtFile);
                    if (!partialResult.success) {
                        return partialResult;
                    }
                } //~for

                return PrinterResponse.makeSuccess(txtFile.PRID);
            } //~perform
        });
    } //~printText

    @Override
    public PrinterResponse sendControlPipeRequest(final ControlPipeRequest controlPipeRequest) {
        if (null == controlPipeRequest) throw new AssertionError();

        return doOpenPerformClose(controlPipeRequest.PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("sendControlPipeRequest");
                return printerConn.sendControlPipeRequest(controlPipeRequest);
            }
        });
    } //~ sendControlPipeRequest

    /**
     * Rejects a null request with AssertionError; the connector's BulkDataResponse is turned into
     * a PrinterResponse.
     */
    public PrinterResponse sendBulkDataRequest(final BulkDataRequest bulkDataRequest) {
        if (null == bulkDataRequest) throw new AssertionError();

        return doOpenPerformClose(bulkDataRequest.PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("sendBulkDataRequest");

                BulkDataResponse bulkResponse = printerConn.performBulkRequest(bulkDataRequest);
                return bulkResponse.makePrinterResponse();
            }
        });
    }//~sendBulkDataRequest

    /**
     * On success the printer's clock is returned in the response's long value as milliseconds from
     * Date.getTime.
     */
    public PrinterResponse sendGetRTC(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                return performSendGetRTC(PRID, "sendGetRTC", printerConn);
            }
        });
    } //~sendGetRTC

    // use response.longValue to return RTC data
    public PrinterResponse sendSetRTC(final int PRID, final long datetime) {
        // Sets the clock and then reads it back in the same open session, so a successful response
        // carries the printer's clock after the change; if setting fails, the read is skipped.
        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                PrinterResponse response = performSendSetRTC(PRID, datetime, "sendSetRTC", printerConn);
                if (response.success) {
                    response = performSendGetRTC(PRID, "sendSetRTC2", printerConn);
                }
                return response;
            } //~perform
        });
    } //~sendSetRTC

    /**
     * The connector's encoder supplies the command; a null command means this encoder has no RTC
     * support and gives PRN_ERR_NOT_IMPLEMENTED. A failed transfer returns with stringValue set to
     * "bulk request error".
     */
    private PrinterResponse performSendGetRTC(final int PRID, final String dbgTag, PrinterConnector printerConn) {
        log2(dbgTag);
        PrintEncoder encoder = printerConn.getPrintEncoder(null);
        if (null == encoder) throw new AssertionError();

        byte[] cmd = encoder.cmdGetRTC();
        if (null == cmd) {
            final String err = "err: " + dbgTag + " - not implemented in " + encoder.getClass().getName();
            PrinterResponse resp = PrinterResponse.error(PRID);
            resp.setError(PRNx.PRN_ERR_NOT_IMPLEMENTED, err);
            log(err);
            return resp;
        }
        BulkDataRequest bulkDataRequest = new BulkDataRequest(PRID, cmd, 32);
        BulkDataResponse bulkResponse = printerConn.performBulkRequest(bulkDataRequest);
        if (!bulkResponse.isSuccess()) {
            bulkResponse.stringValue = "bulk request error";
            return bulkResponse.makePrinterResponse();
        }
        Date rtcDate = encoder.parseGetRTCResponse(bulkResponse.responseData);
        PrinterResponse printerResponse = bulkResponse.makePrinterResponse();
        // When the reply cannot be parsed the long value is cleared and the raw reply is put in
        // errorString, while the other response fields come from the successful transfer.
        if (null == rtcDate) {
            printerResponse.cleanLongValue();
            printerResponse.errorString = "cannot parse RTC ["
                    + MemUtil.buf2String(bulkResponse.responseData)
                    + "]";
        } else {
            printerResponse.setLongValue(rtcDate.getTime());
        }
        return printerResponse;
    } //~performSendGetRTC

    /**
     * Same flow as performSendGetRTC. A negative result from parseSetRTCResponse is logged and
     * written to stringValue, and the response is still built from the bulk transfer.
     */
    private PrinterResponse performSendSetRTC(final int PRID, final long datetime, final String dbgTag, PrinterConnector printerConn) {
        log2(dbgTag);
        PrintEncoder encoder = printerConn.getPrintEncoder(null);
        if (null == encoder) throw new AssertionError();

        byte[] cmd = encoder.cmdSetRTC(datetime);
        if (null == cmd) {
            final String err = "err: " + dbgTag + " - not implemented in " + encoder.getClass().getName();
            PrinterResponse resp = PrinterResponse.error(PRID);
            resp.setError(PRNx.PRN_ERR_NOT_IMPLEMENTED, err);
            log(err);
            return resp;
        }
        BulkDataRequest bulkDataRequest = new BulkDataRequest(PRID, cmd, 32);
        BulkDataResponse bulkResponse = printerConn.performBulkRequest(bulkDataRequest);
        if (!bulkResponse.isSuccess()) {
            bulkResponse.stringValue = "bulk request error";
            return bulkResponse.makePrinterResponse();
        }
        int rtcRC = encoder.parseSetRTCResponse(bulkResponse.responseData);
        if (rtcRC < 0) {
            String err = "RTC parser error (" + rtcRC + ")";
            log(err);
            bulkResponse.stringValue = err;
        }
        return bulkResponse.makePrinterResponse();
    } //~performSendSetRTC

    /**
     * Delegates to the connector for all statuses at this PRID, inside one open and close.
     */
    public PrinterResponse inquireAllPrinterStatus(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("inquireAllPrinterStatus");
                return printerConn.inquireAllPrinterStatus(PRID);
            }
        });
    } //~ inquireAllPrinterStatus

    /**
     * Delegates to the connector for the status at this PRID, inside one open and close.
     */
    public PrinterResponse inquirePrinterStatus(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("inquirePrinterStatus");
                return printerConn.inquirePrinterStatus(PRID);
            }
        });
    } //~ inquirePrinterStatus

    /**
     * Delegates to the connector for the printer id, inside one open and close.
     */
    public PrinterResponse inquirePrinterId(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("inquirePrinterId");
                return printerConn.inquirePrinterId(PRID);
            }
        });
    } //~ inquirePrinterId

    /**
     * Delegates to the connector for the firmware id, inside one open and close.
     */
    public PrinterResponse inquireFWID(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
            @Override
            PrinterResponse perform(PrinterConnector printerConn) {
                log2("inquireFWID");
                return printerConn.inquireFWID(PRID);
            }
        });
    } //~ inquireFWID

    /**
     * The checks run in order: an invalid PRID or no hub gives NoPrinter, a cached open connector
     * gives Online even while disabled, a missing device gives NoPrinter, and a disabled manager
     * gives NotReady. Otherwise the device is only present, not opened, yet still gives Online.
     */
    private PrinterMechStatus.State determinePrinterState(int PRID) {
        if ((null == usbHub) || !usbHub.isValid(PRID)) {
            return PrinterMechStatus.State.NoPrinter;
        }

        if (isOpen(PRID)) return PrinterMechStatus.State.Online;

        UsbDevice usbDevice = usbHub.getDeviceWithPRID(PRID);
        if (null == usbDevice) return PrinterMechStatus.State.NoPrinter;

        if (isDisabled()) return PrinterMechStatus.State.NotReady;

        return PrinterMechStatus.State.Online;
    } //~ determinePrinterState

    /**
     * Positions the stream just past the header, builds the print buffer from the rest of the file
     * and schedules a PrintPrnFileJob. The buffer from the header is returned as soon as the job
     * is queued, without waiting for the print to finish.
     */
    private byte[] sendPCLStream(FileInputStream fileInputStream, PCLHeader pclHeader) {
        if (null == fileInputStream) throw new AssertionError();
        if (null == pclHeader) throw new AssertionError();

        try {
            FileChannel fcc = fileInputStream.getChannel();
            fcc.position(pclHeader.headerSize);
        } catch (Exception x) {
            log("cannot position file, " + x.getMessage());
            return null;
        }

        // This default two-byte reply, carrying the header's prid64 byte, is returned when the
        // printer is offline or the body cannot be read; failures before it is built return null.
        final byte[] respBuf = new byte[]{0x15, 0x00};
        respBuf[1] = pclHeader.prid64();

        if (!isPrinterOnline(pclHeader.PRID)) {
            log("printer offline " + String.format("#%04x", pclHeader.PRID));
            return respBuf;
        }

        // Blocks until a status job on the executor ends; the resulting mechanism status is only
        // logged and does not stop the print.
        PrinterStatusResponse status = waitPrinterStatus();
        PrinterMechStatus mechStatus = (null == status) ? null : status.getStatus(pclHeader.PRID);
        log("Use m status: " + mechStatus);
        if (null != mechStatus) {
            log("state:" + mechStatus.state);
            if (mechStatus.state != PrinterMechStatus.State.NoPrinter) {
            }
        } else {
            log("null mech status");
        }

        UsbDevDescriptor descriptor = getDescriptorWithPRID(pclHeader.PRID);
        if (null == descriptor) {
            log("err: printer disappeared (null descriptor)");
            return null;
        }

        // The body is everything after the header: for example, fileSize 1000 with headerSize 64
        // gives 936 bytes.
        int bufSize = pclHeader.fileSize - pclHeader.headerSize;

        byte[] pclBuf;
        int PRID;
        boolean is9900 = PRNx.PrinterType.WS9900 == descriptor.getType();
        if (is9900) {
            // WS9900 needs a 2-byte mech select prefix
            pclBuf = new byte[2 + bufSize];
            pclBuf[0] = 0x05;
            pclBuf[1] = pclHeader.prid64();
            // Clearing the low bit addresses the device's even PRID (0x05 becomes 0x04), while the
            // prefix byte carries the header's own selection.
            PRID = pclHeader.PRID & 0xFE;
        } else {
            pclBuf = new byte[bufSize];
            PRID = pclHeader.PRID;
        }
        try {
            // A single read can return fewer than bufSize bytes; only a negative count is treated
            // as a failure.
            int read2 = fileInputStream.read(pclBuf, is9900 ? 2 : 0, bufSize);
            if (read2 < 0) {
                log("cannot read file to buf");
                return respBuf;
            }
        } catch (Exception x) {
            x.printStackTrace();
            return respBuf;
        }

        JobModels.PrnFile prnFile = new JobModels.PrnFile(PRID, pclHeader.copyNumber, pclBuf);

        PpJobs.PrintPrnFileJob prnJob = new PpJobs.PrintPrnFileJob(null, prnFile);

        prnJob.setJobResultCallback(new IExecutable.IExecutorCompletion() {

            @Override
            public void onJobStarted(PrinterResponse printerResponse) {
                log("prn-start " + printerResponse);
            }

            @Override
            public void onJobEnded(PrinterResponse printerResponse) {
                log("prn-end " + printerResponse);
            }

            @Override
            public void onJobRescheduled(PrinterResponse printerResponse) {
                log("prn-rst " + printerResponse);
            }
        });
        int jobId = scheduleJob(prnJob);
        log("print job scheduled #" + jobId);

        return pclHeader.createResponseBuffer(jobId);
    } //~ sendPCLStream


    /**
     * perform runs while the connector is open; onError returns null by default, which makes
     * doOpenPerformClose build a generic error response.
     */
    private static abstract class PerformOperation {
        abstract PrinterResponse perform(PrinterConnector printerConn);

        PrinterResponse onError(int errorCode) {
            return null;
        }
    } //~PerformOperation

    // opens the printer, performs the operation and closes the printer again
    private PrinterResponse doOpenPerformClose(final int PRID, PerformOperation operation) {
        tlog("doOpenPerformClose-in");
        int rc;
        PrinterConnector printerConn = null;
        try {
            // openPrinter either retains a cached connector or opens a new one; the connector is
            // fetched only for STAT_SUCCESS or STAT_CONN_ALREADY_OPEN, and any exception is
            // reported as STAT_NO_USB_PERMISSION.
            rc = openPrinter(PRID);
            if (PRNx.STAT_CONN_ALREADY_OPEN == rc || PRNx.STAT_SUCCESS == rc) {
                printerConn = getOpenConnector(PRID);
            }
        } catch (Exception x) {
            rc = PRNx.STAT_NO_USB_PERMISSION;
            log2("no usb permission");
        }

        if (null != printerConn && !PrinterConnector.isErrorStatus(rc)) {
            tlog("doOpenPerformClose-perform");
            PrinterResponse printerResponse = operation.perform(printerConn);
            tlog("doOpenPerformClose-done");
            // Releases only the use taken by the openPrinter above, so a printer that was already
            // open elsewhere stays open.
            closePrinter(PRID);
            tlog("doOpenPerformClose-out");
            return printerResponse;
        } //~endif
        tlog("doOpenPerformClose-err");
        PrinterResponse printerResponseErr = operation.onError(rc);
        if (null != printerResponseErr) return printerResponseErr;

        // The fallback error response has success false and code rc, for example the text "cannot
        // open printer #3; " followed by the status text for rc.
        PrinterResponse printerResponse = new PrinterResponse(PRID, false, rc);
        printerResponse.errorString = "cannot open printer #" + PRID + "; " + PRNx.StatusToString(rc);
        return printerResponse;
    } //~doOpenPerformClose

    /**
     * Returns null for a null port status; otherwise a success response with code 0 that carries
     * the port status value and string.
     */
    private static PrinterResponse printerResponseFromPortStatus(int PRID, PortStatus portStatus) {
        if (null == portStatus) return null;
        PrinterResponse response = new PrinterResponse(PRID, true, 0);
        response.value = portStatus.value;
        response.stringValue = portStatus.stringValue;
        return response;
    }

    /**
     * Any two PRIDs that UsbHub.fixPRID maps to the same key share one connector entry.
     */
    private PrinterConnector getOpenConnector(int PRID) {
        return openConnectors.get(Integer.valueOf(UsbHub.fixPRID(PRID)));
    }

    private void addOpenConnector(int PRID, PrinterConnector conn) {
        openConnectors.put(Integer.valueOf(UsbHub.fixPRID(PRID)), conn);
    }

    private void removeOpenConnector(int PRID) {
        openConnectors.remove(Integer.valueOf(UsbHub.fixPRID(PRID)));
    }

    /**
     * Logs under the tag "PrinterMgr" only when debugLevel is above 0.
     */
    private static void log(String msg) {
        if (debugLevel > 0) Log.d("PrinterMgr", msg);
    }

    private static void log2(String msg) {
        if (debugLevel >= 2) Log.d("PrinterMgr", msg);
    }

    /**
     * Sends the text to log, which depends on debugLevel, and also to TLog.t, which is called
     * whatever the debug level.
     */
    private static void tlog(String text) {
        log(text);
        TLog.t("PrinterMgr", text);
    }
}
