/*
 * Binds to a separate printer service and talks to it only through Android Messenger messages.
 * Each request method builds a Message whose what field is a command id, packs its arguments into
 * arg1, arg2 and a Bundle, attaches a fresh reply Messenger on the main looper, and passes it to
 * sendMessage. Replies arrive on the main thread, where masks split the command id from the
 * response stage before the result is routed to the caller's callback. The binding lifecycle
 * (connectToService, the ServiceConnection callbacks and disconnect) sets the service messenger
 * and the connected flag that most request methods check first, so those requests return false
 * until onServiceConnected has run. Status updates use one long-lived messenger and a list of
 * weakly held listeners, and the last status and system info are cached between calls.
 */
package com.galvator.boha.usbprinterlib.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.DataRTC;
import com.galvator.boha.usbprinterlib.common.FileJobParcel;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces.IPrintJob;
import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo2;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;
import com.galvator.boha.usbprinterlib.printerInfo.TextFileContent;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements both the public proxy interface and ServiceConnection, so this same instance is
 * passed to bindService and unbindService and receives its own connection events.
 */
public class PrinterProxyImp implements IPrintProxy, ServiceConnection {

    /**
     * Receives errors only from handleUnexpectedMessage: a built internal-error response for a
     * null reply, and the parsed response for a MESSAGE_WRONG_COMMAND reply. While null, those
     * errors are only logged.
     */
    private ResultCallback<PrinterResponse> errorHandler = null;
    /**
     * Stored by connectToService before binding; told connected() after the service messenger is
     * ready, and disconnected() from onServiceDisconnected, from disconnect and from failed sends.
     */
    private ServiceConnectionCallback serviceConnectionCallback;
    /**
     * Result of the last bindService call in connectToService. disconnect skips all work while it
     * is false and resets it after unbinding, even when unbindService threw.
     */
    private boolean isBound = false;
    /**
     * Overwritten by every MESSAGE_SYSTEM_INFO_EX reply, including the automatic one requested on
     * connect, and reset to null by cleanupOnDisconnect; getCachedSystemInfo returns it without a
     * service call.
     */
    public SystemInfoEx systemInfo = null;
    public String firmwareVersion = null;
    /**
     * Wraps the binder handed to onServiceConnected; sendMessage treats a null value as a lost
     * connection and tears the binding down.
     */
    private Messenger mServiceMessenger;
    /**
     * True between onServiceConnected and onServiceDisconnected or disconnect. Request methods
     * return false while it is false, so nothing is sent before the service has answered the bind.
     */
    private boolean mIsConnectedToService;
    /**
     * Re-entry guard: disconnect calls stopStatusUpdate, whose send can fail and call disconnect
     * again from inside sendMessage; with this flag set, that inner call returns at once instead
     * of unbinding twice.
     */
    private boolean isDisconnecting = false;
    private final Context mContext;
    /**
     * Must name an explicit component, because isServiceInstalled reads its package name; the same
     * intent is reused for binding, rebinding and startService.
     */
    private final Intent iService;
    /**
     * Listeners are held through WeakReference, so the proxy does not keep them alive: a caller
     * must hold its own strong reference, or updates stop once the listener is collected. Cleared
     * entries stay in the list and are skipped on delivery.
     */
    private ArrayList<WeakReference<ResultCallback<PrinterStatusResponse>>> statusUpdateListeners = new ArrayList<>();

    /**
     * Latest status pushed by the service, handed at once to each newly added listener;
     * stopStatusUpdate resets it to null.
     */
    private PrinterStatusResponse lastPrinterStatusResponse = null;

    /**
     * One reply messenger shared by all status subscriptions and kept for this object's lifetime,
     * so the service can keep pushing updates to the same target; its handler runs on the main
     * looper.
     */
    private Messenger statusUpdateMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inMsg) {
            // The reply's what field carries both the command id and the response stage; the two
            // masks split them, and every reply handler in this class decodes it the same way.
            int idResponse = inMsg.what & Constants.MESSAGE_RESPONSE_MASK;
            int idCommand = inMsg.what & Constants.MESSAGE_MASK;
            switch (idCommand) {
                case Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE:
                    int jobId;
                    switch (idResponse) {
                        case Constants.MESSAGE_RESPONSE_JOBID:
                            // In the JOBID stage arg2 carries the job id; for status updates it is
                            // only logged.
                            jobId = inMsg.arg2;
                            log(">> st update: jobScheduled: " + Utils.JobIdString(jobId));
                            break;
                        case Constants.MESSAGE_RESPONSE_END:
                            PrinterResponse prnResponse = PrinterResponse.fromMessage(inMsg);
                            PrinterStatusResponse printerStatusResponse = prnResponse == null ? null : prnResponse.printerStatusResponse;
                            lastPrinterStatusResponse = printerStatusResponse;
                            log("Got Update: " + (printerStatusResponse == null ? "<null>" : printerStatusResponse.debugDescription() ));
                            // The status pushed here may be null when the reply carries no
                            // response; listeners receive it as is, and the cache is overwritten
                            // with that null. A copy is walked, so a listener may subscribe or
                            // stop updates from its onResult.
                            for( WeakReference<ResultCallback<PrinterStatusResponse>> ref : new ArrayList<>(statusUpdateListeners) ) {
                                if( ref.get() != null ) {
                                    ref.get().onResult(printerStatusResponse);
                                }
                            }
                            break;
                        default:
                            // START and CHANGE stages, and any other stage, are only logged for
                            // status updates; listeners are called only on END.
                            log(">> st update: wrong back msg: " + Constants.MessageName(idCommand));
                            break;
                    }
                    break;
                default:
                    // A reply under any other command id takes the shared error path.
                    handleUnexpectedMessage(inMsg);
                    break;
            }
        }
    });

    /**
     * Both arguments are required and checked at once; no binding happens here, only in
     * connectToService.
     */
    public PrinterProxyImp(Context context, Intent intent) {
        if (context == null) throw new AssertionError();
        if (intent == null) throw new AssertionError();

        mContext = context;
        iService = intent;
    }

    @Override
    public String libVersion(){
        // Fixed version text of this proxy, returned without asking the service.
        return "Proxy.3.0.1";
    }

    // from ServiceConnection
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        log("onServiceConnected  " + componentName);
        // The messenger and flag are set before getSystemInfoEx, because that call returns false
        // unless connected and sendMessage needs the messenger to send.
        mServiceMessenger = new Messenger(iBinder);
        mIsConnectedToService = true;

        // With a null callback the reply only refreshes the cached systemInfo. The request is sent
        // before connected() is called, so the client is notified while it may still be
        // unanswered.
        getSystemInfoEx(null);
        if (serviceConnectionCallback != null) serviceConnectionCallback.connected();
    }

    // from ServiceConnection
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        log("onServiceDisconnected  " + componentName);
        // The flag and messenger are cleared before notifying, so requests made from inside
        // disconnected() fail fast. isBound stays true, as Android keeps this binding registered
        // and calls onServiceConnected again when the service is next running.
        mIsConnectedToService = false;
        mServiceMessenger = null;
        cleanupOnDisconnect();
        if (serviceConnectionCallback != null) serviceConnectionCallback.disconnected();
    }

    // from ServiceConnection
    @Override
    public void onBindingDied(ComponentName name) {
        log("onBindingDied:" + name + " / try to rebind");

        try {
            // The dead binding is dropped first; unbindService throws IllegalArgumentException
            // when this connection is not registered, and that is logged and ignored so the rebind
            // below still runs.
            mContext.unbindService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rebinds with the same connection object; a later onServiceConnected restores the
        // messenger and the connected flag.
        boolean bindOK = mContext.bindService(iService, this, Context.BIND_AUTO_CREATE);
        log("rebindOK: " + bindOK);
    }

    // from ServiceConnection
    @Override
    public void onNullBinding(ComponentName name) {
        log("onNullBinding:" + name);
        // The service returned a null binder, so no messenger can be built; disconnect unbinds and
        // resets state.
        disconnect();
    }

    public boolean isServiceInstalled() {
        PackageManager packageManager = mContext.getPackageManager();
        // getComponent returns null for an implicit intent, and the next line would then throw
        // NullPointerException outside the try block, so the intent must be explicit.
        ComponentName comp = iService.getComponent();
        String packageName = comp.getPackageName();
        try {
            // Flags 0 request only basic package info; the call serves as an existence check, with
            // NameNotFoundException meaning the package is absent.
            PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
            log("svc package info:" + pi);
            return true;
        } catch (PackageManager.NameNotFoundException x) {
            x.printStackTrace();
            log("Service Not Installed (" + packageName + ")");
            return false;
        } catch (Exception x) {
            x.printStackTrace();
            log("Undefined, Service Not Installed ? (" + packageName + ")");
            return false;
        }
    }

    /**
     * Returns whether bindService accepted the request, which is not the same as being connected:
     * the connected state is set later, on the main thread, in onServiceConnected. The callback is
     * stored before binding so it is in place when that event arrives.
     */
    public boolean connectToService(ServiceConnectionCallback scc) {
        if (!isServiceInstalled()) {
            log("Service (Package) not installed");
            return false;
        }
        serviceConnectionCallback = scc;
        isBound = mContext.bindService(iService, this, Context.BIND_AUTO_CREATE);
        if(!isBound) log("connectToService - not bound (" + iService + ")");
        return isBound;
    }

    public void disconnect() {
        // Nothing bound means nothing to undo, so a second call is harmless.
        if(!isBound) {
            log("disconnect, not bound, skip");
            return;
        }

        if (isDisconnecting) {
            log("disconnect, isDisconnecting, skip");
            return;
        }
        isDisconnecting = true;

        // Runs while the messenger may still be set, so the service is told to stop pushing; it
        // also clears the listener list and the cached status.
        stopStatusUpdate();

        try {
            mContext.unbindService(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Reset in finally so that a throwing unbindService still leaves the proxy unbound and
            // a later disconnect skips.
            isBound = false;
        }

        // Only a binding that had actually connected produces disconnected(); a bind that never
        // reached onServiceConnected is torn down silently.
        if (mIsConnectedToService && serviceConnectionCallback != null) {
            serviceConnectionCallback.disconnected();
        }
        mIsConnectedToService = false;
        // Drops the cached system info and firmware version.
        cleanupOnDisconnect();
        isDisconnecting = false;
    }

    public boolean isConnectedToService() {
        return mIsConnectedToService;
    }

    public void startService() {
        // Returns at once; the start is posted to the main looper and happens later, independent
        // of any binding state.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() { // 500 msec delay
            public void run() {
                Context cx = mContext;
                Intent intent = iService;
                if (cx != null && intent != null) cx.startService(intent);
            }
        }, 500);
    }

    public boolean print(int PRID, Bitmap bmp, int copyNumber, GenericCallback<PrinterResponse> callback) {
        // Wraps the bitmap in a PrintJobParcel with false as its third constructor argument and
        // the given copy count, then reuses the generic print path.
        PrintJobParcel printJob = new PrintJobParcel(PRID, bmp, false);
        printJob.setCopyNumber(copyNumber);
        return print(printJob, callback);
    }

    public boolean print(IPrintJob printJob, GenericCallback<PrinterResponse> callback) {
        // Returns true once the message is handed to the service; the print outcome arrives later
        // through the callback's scheduled, started, changed and ended calls as the service sends
        // each stage.
        if (!isConnectedToService()) return false;

        // The job builds its own payload; replyTo is attached afterwards so replies come back to
        // this request's handler.
        Message outMsg = printJob.makeMessage(Constants.MESSAGE_PRINT);
        // A fresh messenger per request routes replies to this callback without matching job ids;
        // its handler runs on the main looper, so every callback runs on the main thread.
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idResponse = inMsg.what & Constants.MESSAGE_RESPONSE_MASK;
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                int jobId;
                switch (idCommand) {
                    case Constants.MESSAGE_PRINT:
                        jobId = inMsg.arg2;
                        switch (idResponse) {
                            case Constants.MESSAGE_RESPONSE_JOBID:
                                log(">> print jobScheduled: " + Utils.JobIdString(jobId));
                                // The reply's arg1 and the job id from arg2 are forwarded
                                // together.
                                if (callback != null) callback.jobScheduled(inMsg.arg1, jobId);
                                break;
                            case Constants.MESSAGE_RESPONSE_START:
                                PrinterResponse prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> print jobConn: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                if (callback != null) callback.jobStarted(prnResponse);
                                break;
                            case Constants.MESSAGE_RESPONSE_END:
                                prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> print jobEnded: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                if (callback != null) callback.jobEnded(prnResponse);
                                break;
                            case Constants.MESSAGE_RESPONSE_CHANGE:
                                prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> print change: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                if (callback != null) callback.jobChanged(prnResponse);
                                break;
                            default:
                                log(">> print wrong back msg: " + idCommand);
                                break;
                        }
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        // A reply under another command id still ends the job with a null
                        // response, so a caller waiting for jobEnded is released.
                        if (callback != null) callback.jobEnded(null);
                        break;
                }
            }
        });

        return sendMessage(outMsg);
    }

    public boolean sendFile(int PRID, ParcelFileDescriptor parcelFileDescriptor, GenericCallback<PrinterResponse> callback) {
        // A null descriptor is rejected with AssertionError before the connection check.
        if (parcelFileDescriptor == null) throw new AssertionError();
        if (!isConnectedToService() || parcelFileDescriptor == null) return false;
        FileJobParcel fileJob;
        try {
            // Building the job reads from the descriptor and can fail; any exception is logged and
            // reported as false without sending.
            fileJob = new FileJobParcel(PRID, parcelFileDescriptor);
        } catch (Exception x) {
            log("cannot read file");
            x.printStackTrace();
            return false;
        }
        // Reply handling below mirrors the bitmap print path, keyed on MESSAGE_SEND_FILE instead.
        Message outMsg = fileJob.makeMessage(Constants.MESSAGE_SEND_FILE);
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idResponse = inMsg.what & Constants.MESSAGE_RESPONSE_MASK;
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                int jobId;
                switch (idCommand) {
                    case Constants.MESSAGE_SEND_FILE:
                        jobId = inMsg.arg2;
                        switch (idResponse) {
                            case Constants.MESSAGE_RESPONSE_JOBID:
                                log(">> sendf jobScheduled: " + Utils.JobIdString(jobId));
                                if (callback != null) callback.jobScheduled(inMsg.arg1, jobId);
                                break;
                            case Constants.MESSAGE_RESPONSE_START:
                                PrinterResponse prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> sendf jobConn: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                if (callback != null) callback.jobStarted(prnResponse);
                                break;
                            case Constants.MESSAGE_RESPONSE_END:
                                prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> sendf jobEnded: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                if (callback != null) callback.jobEnded(prnResponse);
                                break;
                            case Constants.MESSAGE_RESPONSE_CHANGE:
                                prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> sendf change: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                if (callback != null) callback.jobChanged(prnResponse);
                                break;
                            default:
                                log(">> sendf wrong back msg: " + idCommand);
                                break;
                        }
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.jobEnded(null);
                        break;
                }
            }
        });

        return sendMessage(outMsg);
    }

    public boolean print(int PRID, final String aString, int copyNumber, GenericCallback<PrinterResponse> callback) {
        if (!isConnectedToService()) return false;

        // The text job is built here rather than by a job class: arg1 carries the printer id, arg2
        // is 0, and the copy count and text go in the Bundle under the keys the service reads.
        Message outMsg = Message.obtain(null, Constants.MESSAGE_PRINT_TEXT);
        Bundle outData = new Bundle();
        outMsg.setData(outData);

        outMsg.arg1 = PRID;
        outMsg.arg2 = 0;
        outData.putInt("KEY_COPY_NUMBER", copyNumber);
        outData.putString("KEY_STRING_VALUE", aString);

        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idResponse = inMsg.what & Constants.MESSAGE_RESPONSE_MASK;
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                int jobId;
                switch (idCommand) {
                    case Constants.MESSAGE_PRINT_TEXT:
                        jobId = inMsg.arg2;
                        switch (idResponse) {
                            case Constants.MESSAGE_RESPONSE_JOBID:
                                log(">> print jobScheduled: " + Utils.JobIdString(jobId));
                                // The reply's arg1 and job id are forwarded as in the other print
                                // paths.
                                if (callback != null) callback.jobScheduled(inMsg.arg1, jobId);
                                break;
                            case Constants.MESSAGE_RESPONSE_START:
                                PrinterResponse prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> print jobConn: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                if (callback != null) callback.jobStarted(prnResponse);
                                break;
                            case Constants.MESSAGE_RESPONSE_END:
                                prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> print jobEnded: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                if (callback != null) callback.jobEnded(prnResponse);
                                break;
                            case Constants.MESSAGE_RESPONSE_CHANGE:
                                prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> print change: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                if (callback != null) callback.jobChanged(prnResponse);
                                break;
                            default:
                                log(">> print wrong back msg: " + idCommand);
                                break;
                        }
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        // Ends the job with null so the caller is not left waiting.
                        if (callback != null) callback.jobEnded(null);
                        break;
                }
            }
        });

        return sendMessage(outMsg);
    }

    /**
     * arg2 carries the job to cancel; the callback gets true only when the service echoes the same
     * id in arg2. Example: cancelPrinting(7) with reply arg2 7 gives true, reply arg2 -1 gives
     * false, and a reply under another command id gives null.
     */
    public boolean cancelPrinting(final int jobId, ResultCallback<Boolean> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_CANCEL_PRINT_JOB);
        outMsg.arg2 = jobId;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_CANCEL_PRINT_JOB:
                        int cancelledJobId = inMsg.arg2;
                        if (callback != null) callback.onResult(cancelledJobId == jobId);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });

        return sendMessage(outMsg);
    }

    /**
     * Any reply under the same command id is reported as true; nothing else in the reply is read.
     */
    public boolean cancelAllPrintJobs(ResultCallback<Boolean> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_CANCEL_ALL_PRINT_JOBS);
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_CANCEL_ALL_PRINT_JOBS:
                        if (callback != null) callback.onResult(true);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });

        return sendMessage(outMsg);
    }

    /**
     * One-shot status query with the printer id in arg1; unlike the print paths, only the END
     * stage delivers data to the callback.
     */
    public boolean requestPrinterStatus(int PRID, GenericCallback<PrinterStatusResponse> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_PRINTER_STATUS_ALL);
        outMsg.arg1 = PRID;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idResponse = inMsg.what & Constants.MESSAGE_RESPONSE_MASK;
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                int jobId;
                switch (idCommand) {
                    case Constants.MESSAGE_PRINTER_STATUS_ALL:
                        jobId = inMsg.arg2;
                        switch (idResponse) {
                            case Constants.MESSAGE_RESPONSE_JOBID:
                                // A negative job id means the service did not schedule the query;
                                // it is still forwarded to jobScheduled, so the callback must
                                // check its sign.
                                if (jobId < 0) {
                                    log(">> status jobScheduled NOT");
                                } else {
                                    log(">> status jobScheduled: " + Utils.JobIdString(jobId));
                                }
                                if (callback != null) callback.jobScheduled(inMsg.arg1, jobId);
                                break;
                            case Constants.MESSAGE_RESPONSE_START:
                                // START and CHANGE stages are only logged for a status query; the
                                // callback is not called.
                                log(">> status " + Constants.MessageAndStatusName(inMsg.what));
                                break;
                            case Constants.MESSAGE_RESPONSE_END:
                                PrinterResponse prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> status jobEnded: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                // END unwraps the nested printerStatusResponse; the callback gets
                                // null when the response is missing.
                                if (callback != null) callback.jobEnded(prnResponse == null ? null : prnResponse.printerStatusResponse);
                                break;
                            case Constants.MESSAGE_RESPONSE_CHANGE:
                                log(">> status " + Constants.MessageAndStatusName(inMsg.what));
                                break;
                            default:
                                log(">> status wrong back msg: " + Constants.MessageAndStatusName(inMsg.what));
                                break;
                        }
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.jobEnded(null);
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    public boolean requestFirmwareVersion(int PRID, GenericCallback<String> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_FIRMWARE_VERSION);
        // The printer id travels in arg1; only JOBID and END stages are handled below, and any
        // other stage is only logged.
        outMsg.arg1 = PRID;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idResponse = inMsg.what & Constants.MESSAGE_RESPONSE_MASK;
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                int jobId;
                switch (idCommand) {
                    case Constants.MESSAGE_FIRMWARE_VERSION:
                        jobId = inMsg.arg2;
                        switch (idResponse) {
                            case Constants.MESSAGE_RESPONSE_JOBID:
                                log(">> FW.ver jobScheduled: " + Utils.JobIdString(jobId));
                                if (callback != null) callback.jobScheduled(inMsg.arg1, jobId);
                                break;
                            case Constants.MESSAGE_RESPONSE_END:
                                PrinterResponse prnResponse = PrinterResponse.fromMessage(inMsg);
                                log(">> FW.ver jobEnded: " + (prnResponse == null ? "<null>" : prnResponse.debugDescription()));
                                String fwid = null;
                                // A failed or missing response yields a null version.
                                if (prnResponse != null && prnResponse.success) fwid = prnResponse.stringValue;
                                if (callback != null) callback.jobEnded(fwid);
                                break;
                            default:
                                log(">> FW.ver wrong back msg: " + Constants.MessageName(idCommand));
                                break;
                        }
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        // For a reply under another command id the callback gets the literal text
                        // "<NULL>" rather than null, so callers cannot rely on a null check alone
                        // here.
                        if (callback != null) callback.jobEnded("<NULL>");
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    public boolean controlPipeRequestNow(ControlPipeRequest request, ResultCallback<PrinterResponse> callback) {
        if (!isConnectedToService()) return false;

        // The request builds the message body; what is then overwritten with the immediate
        // command, replacing whatever makeMessage put there, and the reply handler matches on that
        // id.
        Message outMsg = request.makeMessage();
        outMsg.what = Constants.MESSAGE_CONTROL_PIPE_REQUEST_NOW;

        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_CONTROL_PIPE_REQUEST_NOW:
                        PrinterResponse prnResponse = PrinterResponse.fromMessage(inMsg);
                        // A single reply completes the request; the parsed response is passed on
                        // as is.
                        if (callback != null) callback.onResult(prnResponse);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });

        return sendMessage(outMsg);
    }

    public boolean getWirelessConfig(ResultCallback<IWirelessConfig> callback) {
        if (!isConnectedToService()) return false;

        // arg1 is sent as 0; the reply is parsed by WirelessConfig.fromMessage and handed over
        // unchanged.
        Message outMsg = Message.obtain(null, Constants.MESSAGE_WI_SETTINGS_GET);
        outMsg.arg1 = 0;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_WI_SETTINGS_GET:
                        WirelessConfig config = WirelessConfig.fromMessage(inMsg);
                        if (callback != null) {
                            callback.onResult(config);
                        }
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });

        return sendMessage(outMsg);
    }

    public boolean setWirelessConfig(IWirelessConfig config, ResultCallback<IWirelessConfig> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_WI_SETTINGS_SET);
        // Only the concrete WirelessConfig can be turned into a Bundle. Another implementation is
        // logged and the request is still sent with no data, as is a null config; the service's
        // reply still reaches the callback.
        if (config != null) {
            if( config instanceof WirelessConfig) {
                WirelessConfig castConfig =  (WirelessConfig) config;
                Bundle bundle = castConfig.createBundle();
                outMsg.setData(bundle);
            } else {
                log("Error: cannot cast IWirelessConfig to a concrete class (" + config + ")");
            }
        }
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_WI_SETTINGS_SET:
                    case Constants.MESSAGE_WI_SETTINGS_GET: // we changed, so get current config:
                        // The reply is parsed the same way under either command id.
                        WirelessConfig config = WirelessConfig.fromMessage(inMsg);
                        if (callback != null) callback.onResult(config);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });

        return sendMessage(outMsg);
    }


    public boolean setDebugLevel(int dbgLevel, ResultCallback<Boolean> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_SET_DEBUG_LEVEL);
        // The level travels in arg1; the log line below shows arg1 from the reply.
        outMsg.arg1 = dbgLevel;

        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_SET_DEBUG_LEVEL:
                        log("debug level set to: " + inMsg.arg1);
                        // Inside this case idCommand always equals MESSAGE_SET_DEBUG_LEVEL, so the
                        // callback receives true; null comes only from the default branch.
                        if (callback != null) callback.onResult(idCommand == Constants.MESSAGE_SET_DEBUG_LEVEL);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });

        return sendMessage(outMsg);
    }


    public boolean getSystemInfo(final ResultCallback<SystemInfo> callback) {
        // Adapts the extended reply to the plain SystemInfo form; a null result stays null.
        ResultCallback<SystemInfoEx> cb = new ResultCallback<SystemInfoEx>() {
            @Override
            public void onResult(SystemInfoEx result) {
                if (callback != null) callback.onResult(result == null ? null : result.toSystemInfo());
            }
        };
        return getSystemInfoEx(cb);
    }

    /**
     * Sends arg1 0; each reply overwrites the systemInfo cache, also with null, and the callback
     * may be null, as in the request made from onServiceConnected.
     */
    public boolean getSystemInfoEx(final ResultCallback<SystemInfoEx> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_SYSTEM_INFO_EX);
        outMsg.arg1 = 0;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_SYSTEM_INFO_EX:
                        SystemInfoEx sysInfo = SystemInfoEx.fromMessage(inMsg);
                        // The cache is written before the callback runs, so a callback calling
                        // getCachedSystemInfo sees the new value.
                        PrinterProxyImp.this.systemInfo = sysInfo;
                        log("got SystemInfo " + sysInfo);
                        if (callback != null) callback.onResult(sysInfo);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    public boolean listAllPrinters(final ResultCallback<ArrayList<DeviceInfo>> callback) {
        // The connection is checked here as well, so a disconnected proxy returns false before the
        // adapter is built.
        if (!isConnectedToService()) return false;

        ResultCallback<ArrayList<DeviceInfo2>> cb = new ResultCallback<ArrayList<DeviceInfo2>>() {
            @Override
            public void onResult(ArrayList<DeviceInfo2> result) {
                // Converts each DeviceInfo2 entry to the older DeviceInfo form before handing the
                // list on.
                if (callback != null) callback.onResult(DeviceInfo2.toV1List(result));
            }
        };
        return listAllPrinters2(cb);
    }

    public boolean listAllPrinters2(final ResultCallback<ArrayList<DeviceInfo2>> callback) {
        // This public variant logs a non-zero error code and then drops it, so its caller sees
        // only the list, which is null on error.
        ResultCallback3<ArrayList<DeviceInfo2>> cb = new ResultCallback3<ArrayList<DeviceInfo2>>() {
            @Override
            public void onResult(ArrayList<DeviceInfo2> result, int errorCode, String errorString) {
                if (errorCode != 0) log("Error (" + errorCode + "): " + errorString);
                if (callback != null) callback.onResult(result);
            }
        };
        return listAllPrinters2(cb);
    }

    /**
     * Private overload selected by the ResultCallback3 type; it delivers the error code and text
     * alongside the list.
     */
    private boolean listAllPrinters2(final ResultCallback3<ArrayList<DeviceInfo2>> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_LIST_ALL_PRINTERS2);
        outMsg.arg1 = 0;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_LIST_ALL_PRINTERS2:

                        Bundle bundle = inMsg.getData();
                        // The class loader must be set so the Bundle can rebuild DeviceInfo2
                        // parcelables written by the other process.
                        bundle.setClassLoader(DeviceInfo2.class.getClassLoader());
                        ArrayList<DeviceInfo2> listDeviceInfo = bundle.getParcelableArrayList("KEY_PRINTERS_ARRAY");
                        int errorCode = 0;
                        String errorString = null;
                        // Error fields are read only when no list came back; getInt gives 0 when
                        // the key is missing, so a null list can arrive with code 0.
                        if (listDeviceInfo == null) {
                            errorCode = bundle.getInt("KEY_ERROR_CODE");
                            errorString = bundle.getString("KEY_ERROR_STRING");
                        }
                        if (callback != null) callback.onResult(listDeviceInfo, errorCode, errorString);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        // An unexpected reply is reported as STAT_INTERNAL_ERROR with a null list.
                        if (callback != null) callback.onResult(null, PRNx.STAT_INTERNAL_ERROR, "<NULL>");
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    public boolean setContrast(float contrast, ResultCallback<Float> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_SET_CONTRAST);
        Bundle bundle = new Bundle();
        // The requested contrast goes in the Bundle under KEY_FLOAT_VALUE, and the reply carries a
        // value under the same key.
        bundle.putFloat("KEY_FLOAT_VALUE", contrast);
        outMsg.setData(bundle);
        outMsg.arg1 = 0;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_SET_CONTRAST:
                        if (callback != null) {
                            Bundle inData = inMsg.getData();
                            // The callback gets the value from the reply, not the one requested;
                            // getFloat returns 0.0 when the key is missing.
                            float setValue = inData.getFloat("KEY_FLOAT_VALUE");
                            if (callback != null) callback.onResult(setValue);
                        }
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    /**
     * Replaces any earlier handler; passing null makes unexpected-reply errors log-only.
     */
    public void setErrorHandler(ResultCallback<PrinterResponse> aErrorHandler) {
        errorHandler = aErrorHandler;
    }

    /**
     * No service call: null before the first system info reply and after a disconnect.
     */
    public SystemInfoEx getCachedSystemInfo() {
        return systemInfo;
    }

    public boolean getTextFile(String fname, ResultCallback<TextFileContent> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_GET_TEXT_FILE);
        Bundle outData = new Bundle();
        // The file name travels in the Bundle under KEY_STRING_VALUE; the reply is parsed into
        // TextFileContent.
        outData.putString("KEY_STRING_VALUE", fname);
        outMsg.setData(outData);
        outMsg.arg1 = 0;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_GET_TEXT_FILE:
                        TextFileContent fileRead = TextFileContent.fromMessage(inMsg);
                        log("got text " + fileRead);
                        if (callback != null) callback.onResult(fileRead);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    public boolean getEthernetMacAddr(ResultCallback<TextFileContent> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_GET_TEXT);
        // MESSAGE_GET_TEXT is shared with xCmd; arg1 (1 here, 3 there) is what tells the two
        // requests apart.
        outMsg.arg1 = 1;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_GET_TEXT:
                        TextFileContent fileRead = TextFileContent.fromMessage(inMsg);
                        log("got text " + fileRead);
                        if (callback != null) callback.onResult(fileRead);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    public boolean xCmd(String command, ResultCallback<TextFileContent> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_GET_TEXT);
        Bundle cmdBundle = new Bundle();
        // A null command is sent as an empty Bundle rather than skipped.
        if (command != null) {
            cmdBundle.putString("KEY_STRING_VALUE", command);
        }
        outMsg.setData(cmdBundle);
        outMsg.arg1 = 3;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_GET_TEXT:
                        TextFileContent fileRead = TextFileContent.fromMessage(inMsg);
                        log("got text " + fileRead);
                        if (callback != null) callback.onResult(fileRead);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    public boolean boot(String cmd, ResultCallback<String> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_BOOT);
        outMsg.arg1 = 0;
        outMsg.arg2 = 0;

        Bundle outData = new Bundle();
        outMsg.setData(outData);
        // The command string is optional; without it the request carries an empty Bundle.
        if (cmd != null) outData.putString("KEY_STRING_VALUE", cmd);

        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_BOOT:
                        Bundle bb = inMsg.getData();
                        // getString returns null when the reply has no string, and that null
                        // reaches the callback.
                        String str = bb.getString("KEY_STRING_VALUE");
                        if (callback != null) callback.onResult(str);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });

        return sendMessage(outMsg);
    }


    //
    // CONTINUOUS PRINTER STATUS
    //
    public boolean subscribeToPrinterStatusUpdate(final int PRID, final ResultCallback<PrinterStatusResponse> listener) {
        // A null listener is rejected before anything is sent.
        if (listener == null) {
            log("null listener, skip");
            return false;
        }
        // Listeners are compared by identity; a duplicate is rejected so it is not called twice
        // per update, and cleared references never match.
        for( WeakReference<ResultCallback<PrinterStatusResponse>> ref : statusUpdateListeners ) {
            if( ref.get() == listener) {
                log("already listener, skip");
                return false;
            }
        }
        WeakReference<ResultCallback<PrinterStatusResponse> > ref = new WeakReference<>(listener);
        statusUpdateListeners.add(ref);
        // send lastPrinterStatusResponse (cached) if available
        if (lastPrinterStatusResponse!=null ) listener.onResult(lastPrinterStatusResponse);

        // Every accepted subscription sends a new subscribe message with the printer id in arg1
        // and the shared status messenger; there is no connection check. If the send fails,
        // sendMessage calls disconnect, which, while bound, clears the list including the listener
        // just added.
        Message outMsg = Message.obtain(null, Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE);
        outMsg.arg1 = PRID;
        outMsg.replyTo = statusUpdateMessenger;
        return sendMessage(outMsg);
    }

    public boolean stopStatusUpdate() {
        // The cache and every listener are cleared before anything is sent, so no listener hears
        // another update even if the send fails.
        lastPrinterStatusResponse = null;
        statusUpdateListeners.clear();
        Message outMsg = Message.obtain(null, Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE);
        // The same command with no reply messenger is what marks this as a stop request rather
        // than a subscription. When the messenger is null, sendMessage calls disconnect, which
        // isDisconnecting stops from re-entering during a teardown.
        outMsg.replyTo = null;
        return sendMessage(outMsg);
    }

    //
    // SYSTEM
    //
    public boolean putRTC(int PRID, long timeStamp, final GenericCallback<DataRTC> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_PUT_RTC);
        Bundle bundle = new Bundle();
        // The timestamp travels under KEY_LONG_VALUE and arg1 is 0; the reply is turned into a
        // DataRTC for every stage.
        bundle.putLong("KEY_LONG_VALUE", timeStamp);
        outMsg.setData(bundle);
        outMsg.arg1 = 0;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                PrinterResponse.fromMessage(inMsg);
                // The stage is the low four bits of what and is compared with the
                // MESSAGE_RESPONSE_* constants; stages not listed below are ignored.
                int stage = inMsg.what & 0xf;
                int jobId;
                switch (idCommand) {
                    case Constants.MESSAGE_PUT_RTC:
                        jobId = inMsg.arg2;
                        DataRTC dataRTC = dataRTCfromMessage(inMsg);
                        if (callback != null) {
                            switch (stage) {
                                case Constants.MESSAGE_RESPONSE_JOBID:
                                    // jobScheduled receives the PRID the caller passed in rather
                                    // than the reply's arg1.
                                    callback.jobScheduled(PRID, jobId);
                                    break;
                                case Constants.MESSAGE_RESPONSE_END:
                                    callback.jobEnded(dataRTC);
                                    break;
                                case Constants.MESSAGE_RESPONSE_CHANGE:
                                    callback.jobEnded(dataRTC);
                                    break;
                                case Constants.MESSAGE_RESPONSE_START:
                                    callback.jobStarted(dataRTC);
                                    break;
                            }
                        }
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.jobEnded(null);
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    public boolean getRTC(int PRID, final GenericCallback<DataRTC> callback) {
        if (!isConnectedToService()) return false;

        // Same stage handling as putRTC, without a request payload; the read value arrives in the
        // DataRTC built from the reply.
        Message outMsg = Message.obtain(null, Constants.MESSAGE_GET_RTC);
        outMsg.arg1 = 0;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                int stage = inMsg.what & 0xf;
                int jobId;
                switch (idCommand) {
                    case Constants.MESSAGE_GET_RTC:
                        jobId = inMsg.arg2;
                        DataRTC dataRTC = dataRTCfromMessage(inMsg);
                        if (callback != null) {
                            switch (stage) {
                                case Constants.MESSAGE_RESPONSE_JOBID:
                                    callback.jobScheduled(PRID, jobId);
                                    break;
                                case Constants.MESSAGE_RESPONSE_END:
                                    callback.jobEnded(dataRTC);
                                    break;
                                case Constants.MESSAGE_RESPONSE_CHANGE:
                                    callback.jobEnded(dataRTC);
                                    break;
                                case Constants.MESSAGE_RESPONSE_START:
                                    callback.jobStarted(dataRTC);
                                    break;
                            }
                        }
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.jobEnded(null);
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    public boolean setSystemTime(long timeStamp, final ResultCallback<String> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_SET_SYSTEM_TIME);
        // Message.getData creates an empty Bundle when none is set, so the timestamp lands in the
        // message's own data.
        outMsg.getData().putLong("KEY_LONG_VALUE", timeStamp);
        outMsg.arg1 = 0;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                // Read before the switch; a missing key yields null, which the callback then
                // receives.
                String res = inMsg.getData() == null ? null : inMsg.getData().getString("KEY_STRING_VALUE", null);
                switch (idCommand) {
                    case Constants.MESSAGE_SET_SYSTEM_TIME:
                        if (callback != null) {
                            callback.onResult(res);
                        }
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        if (callback != null) callback.onResult(null);
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }

    public boolean getPrinterDescriptors(final ResultCallback<ArrayList<UsbDevDescriptor>> callback) {
        if (!isConnectedToService()) return false;

        Message outMsg = Message.obtain(null, Constants.MESSAGE_GET_PRINTER_DESCRIPTORS);
        outMsg.arg1 = 0;
        outMsg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inMsg) {
                int idCommand = inMsg.what & Constants.MESSAGE_MASK;
                switch (idCommand) {
                    case Constants.MESSAGE_GET_PRINTER_DESCRIPTORS:

                        Bundle bundle = inMsg.getData();
                        // The class loader lets the Bundle rebuild UsbDevDescriptor parcelables;
                        // the list is passed on as read, possibly null.
                        bundle.setClassLoader(UsbDevDescriptor.class.getClassLoader());
                        ArrayList<UsbDevDescriptor> descriptors = bundle.getParcelableArrayList("KEY_PRINTERS_ARRAY");
                        if (callback != null) callback.onResult(descriptors);
                        break;
                    default:
                        handleUnexpectedMessage(inMsg);
                        break;
                }
            }
        });
        return sendMessage(outMsg);
    }


    /**
     * Sends the caller's message as is: no connection check and no reply messenger is added, but
     * failures tear the binding down as for any other request.
     */
    public boolean dbgSendMessage(Message m) {
        return sendMessage(m);
    }

    /**
     * Single exit for every request; true means only that the message was handed to the service,
     * not that it was handled.
     */
    private boolean sendMessage(Message message) {
        if (message == null) {
            log("err: null message, skip");
            return false;
        }
        // A null messenger is treated as a lost connection: the binding is torn down and the
        // client told before returning false.
        if (mServiceMessenger == null) {
            log("err: null messenger, skip");
            disconnect();
            if (serviceConnectionCallback != null) serviceConnectionCallback.disconnected();
            return false;
        }
        try {
            // Messenger.send is one-way; it returns after queuing the message without waiting for
            // any reply.
            mServiceMessenger.send(message);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            log("on send exception: disconnecting...");
            disconnect();
            if (serviceConnectionCallback != null) serviceConnectionCallback.disconnected();
            return false;
        }
    }

    /**
     * Called by reply handlers when a reply arrives under a command id they did not send.
     */
    private void handleUnexpectedMessage(Message inMsg) {
        if (inMsg == null) {
            log("handleUnexpectedMessage(null)");
            if (errorHandler != null) {
                // A null reply is reported to errorHandler as an internal error with the text
                // "null message".
                PrinterResponse ev = new PrinterResponse(-1);
                ev.setError(PRNx.STAT_INTERNAL_ERROR, "null message");
                errorHandler.onResult(ev);
            }
            return;
        }

        int idCommand = inMsg.what & Constants.MESSAGE_MASK;
        // Only MESSAGE_WRONG_COMMAND replies are forwarded to errorHandler; every non-null
        // message, this one included, is logged below.
        if (idCommand == Constants.MESSAGE_WRONG_COMMAND) {
            PrinterResponse cmo = PrinterResponse.fromMessage(inMsg);
            if (errorHandler != null) {
                errorHandler.onResult(cmo);
            }
        }
        String warn = Constants.MessageName(idCommand);
        logm(idCommand, "unexpected response (" + inMsg + ") " + warn);
    }

    /**
     * Called from both onServiceDisconnected and disconnect, so stale values are not read after a
     * reconnect.
     */
    private void cleanupOnDisconnect() {
        systemInfo = null;
        firmwareVersion = null;
    }

    /**
     * Turns an RTC reply into DataRTC. A successful response copies PRID, error fields and the
     * long value; a failed one keeps the error fields and leaves longValue at its default; a
     * missing response gives PRID -1 with STAT_INTERNAL_ERROR.
     */
    private DataRTC dataRTCfromMessage(Message inMsg) {
        PrinterResponse prnResponse = PrinterResponse.fromMessage(inMsg);
        Bundle bb = inMsg.getData();
        DataRTC dataRTC = new DataRTC();
        if (prnResponse != null) {
            dataRTC.PRID = prnResponse.PRID;
            dataRTC.errorCode = prnResponse.errorCode;
            dataRTC.errorString = prnResponse.errorString;
            if (prnResponse.success) {
                // getLong returns 0 when the key is missing, so a success without a value reads as
                // 0.
                dataRTC.longValue = bb.getLong("KEY_LONG_VALUE");
            }
        } else {
            dataRTC.PRID = -1;
            dataRTC.errorCode = PRNx.STAT_INTERNAL_ERROR;
            dataRTC.errorString = "<null> response";
        }
        return dataRTC;
    }

    /**
     * Masks the low four bits to get the stage; an unknown stage logs nothing.
     */
    private void printStage(int stage) {
        switch (stage & 0xf) {
            case Constants.MESSAGE_RESPONSE_START:
                log("START");
                break;
            case Constants.MESSAGE_RESPONSE_CHANGE:
                log("CHANGE");
                break;
            case Constants.MESSAGE_RESPONSE_END:
                log("END");
                break;
            case Constants.MESSAGE_RESPONSE_JOBID:
                log("JOBID");
                break;
        }
    }

    /**
     * All output goes to one tag at debug level.
     */
    private void log(String msg) {
        Log.d("PrinterProxyImp", msg);
    }

    private void logm(int messageId, String msg) {
        // Prefixes the command name for messageId so unexpected replies can be told apart in the
        // log.
        Log.d("PrinterProxyImp", Constants.MessageName(messageId) + " ###: " + msg);
    }
}
