/*
 * Answers service messages for file-storage mode using a FileStoragePrintManager, which the base
 * class also reaches through printManager(). handleMessage offers each message to the base class's
 * overHandleMessage first, then switches on the masked command id. Print jobs are saved as
 * bitmaps; status, device descriptors and properties come from the manager; cancels and the
 * firmware version get fixed replies. Control-pipe, bulk-data, PRN-file, text and unknown requests
 * go to methodNotSupported. Each reply copies the request's replyTo and is sent through doReply,
 * and lifecycle calls and the debug level are passed on to the manager.
 */
package com.galvator.boha.usbprinterlib.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.filestorage.FileStoragePrintManager;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printstation.IPrintStationControl;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;
import com.galvator.boha.usbprinterlib.wireless.job.PrintJobBitmap;

import java.util.ArrayList;

public class MessageHandlerFileStorage extends MessageHandlerAbstract {

    public MessageHandlerFileStorage(
            final Context cx,
            final IPrintStationControl printStationControl,
            final FileStoragePrintManager printManager) {
        // The base class gets this app's private "Service.prefs" preferences.
        super(cx, printStationControl, cx.getSharedPreferences("Service.prefs", Context.MODE_PRIVATE));
        this.printManager = printManager;
    }

    @Override
    protected String TAG() {
        return "MHandlerFS";
    }
    
    @Override
    protected IPrintManager printManager() {
        return printManager;
    }

    private final FileStoragePrintManager printManager;

    @Override
    public void stopManager() {
        // stopManager and onDestroy are passed straight to the manager, skipping it when it is
        // null.
        if (printManager != null) {
            printManager.stopManager();
        }
    }

    @Override
    public void onDestroy() {
        if (printManager != null) {
            printManager.onDestroy();
        }
    }

    @Override
    public SystemInfo.OperMode operationMode() {
        return SystemInfo.OperMode.Wireless;
    }

    @Override
    public void handleMessage(Message inMsg) {

        // When the base class handles the message itself, none of the cases below run.
        if (overHandleMessage(inMsg)) {
            return;
        }

        // Masking removes any bits outside MESSAGE_MASK from what; each reply uses this id ORed
        // with MESSAGE_RESPONSE_END.
        final int idCommand = inMsg.what & Constants.MESSAGE_MASK;
        logV(Constants.MessageName(idCommand) + String.format(" [0x%02X:0x%02X]", inMsg.arg1, inMsg.arg2));

        switch (idCommand) {
            
            case Constants.MESSAGE_PRINT: {
                PrintJobParcel printParcel = PrintJobParcel.fromMessage(inMsg);
                tlog("MESSAGE_PRINT job.tag:" + printParcel.sTag);
                tlog("MESSAGE_PRINT job.tm2:" + printParcel.timestamp);
                PrintJobBitmap jobBitmap = new PrintJobBitmap(
                        printParcel.getPRID(),
                        printParcel.getBitmap(),
                        printParcel.getFD(),
                        printParcel.getCopyNumber());
                // The job is stored through the manager rather than sent anywhere here, and its
                // response PRID becomes arg1 of the reply.
                PrinterResponse printerResponse = printManager.savePrintJobBitmap(jobBitmap);
                Message backMsg = printerResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = printerResponse.PRID;
                backMsg.arg2 = 256;
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_CANCEL_PRINT_JOB: {
                Message backMsg = Message.obtain(null, idCommand | Constants.MESSAGE_RESPONSE_END);
                backMsg.replyTo = inMsg.replyTo;
                // A single cancel echoes the request's arg2 in the reply, while cancel-all below
                // answers with -1 there; both set arg1 to -4.
                backMsg.arg1 = -4;
                backMsg.arg2 = inMsg.arg2;
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_CANCEL_ALL_PRINT_JOBS: {
                Message backMsg = Message.obtain(null, idCommand | Constants.MESSAGE_RESPONSE_END);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = -4;
                backMsg.arg2 = -1;
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_PRINTER_STATUS:
            case Constants.MESSAGE_PRINTER_STATUS_ALL:
            case Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE: {
                // All three status requests share one branch and get the same snapshot from the
                // manager, taken for index 0 and the Wireless kind.
                PrinterStatusResponse statusResponse = printManager.printerStatusResponse(0, DeviceInfo.Kind.Wireless);
                PrinterResponse status = new PrinterResponse(0, true, 0);
                status.printerStatusResponse = statusResponse;
                Message backMsg = status.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = 0;
                backMsg.arg2 = 256;
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_FIRMWARE_VERSION: {
                Message backMsg = Message.obtain(null, idCommand | Constants.MESSAGE_RESPONSE_END);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = 0;
                backMsg.arg2 = 256;
                // The fixed value 258 is sent in a PrinterResponse placed under
                // "KEY_PRINT_PARAMETERS" by hand rather than through makeMessage.
                PrinterResponse errorResponse = new PrinterResponse(0);
                errorResponse.value = 258;
                Bundle bundle = new Bundle();
                bundle.putParcelable("KEY_PRINT_PARAMETERS", errorResponse);
                backMsg.setData(bundle);
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_CONTROL_PIPE_REQUEST:
                methodNotSupported(inMsg);
                break;

            case Constants.MESSAGE_CONTROL_PIPE_REQUEST_NOW:
                methodNotSupported(inMsg);
                break;
                
            case Constants.MESSAGE_GET_PRINTER_DESCRIPTORS: {
                    ArrayList<UsbDevDescriptor> devices = printManager.listAllDeviceDescriptors();
                    int count = devices.size();
                    Message backMsg = Message.obtain(null, idCommand | Constants.MESSAGE_RESPONSE_END);
                    backMsg.replyTo = inMsg.replyTo;
                    backMsg.arg1 = 0;
                    // arg2 carries the device count so a receiver knows the list size; an empty
                    // list still gets a reply with 0.
                    backMsg.arg2 = count;

                    // Reply to the activity with list of devices found.
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("KEY_PRINTERS_ARRAY", devices);
                    backMsg.setData(bundle);
                    doReply(backMsg);
                }
                break;

            // Interrupt and the two debug messages only log; no reply is sent for them.
            case Constants.MESSAGE_INTERRUPT_PRINTER:
                log("FS: nothing to interrupt");
                break;
                
            case Constants.MESSAGE_SEND_PRN_FILE:
                log("FS ignore: MESSAGE_SEND_PRN_FILE");
                methodNotSupported(inMsg);
                break;

            case Constants.MESSAGE_DEBUG_1:
                log("debug-1 (nothing)");
                break;
                
            case Constants.MESSAGE_DEBUG_2:
                log("debug-2 (nothing)");
                break;

            case Constants.MESSAGE_PRINT_DBG_CONTINUOUS: {
                // Answers with a PrinterResponse that carries the request's PRID and
                // PRN_ERR_NOT_IMPLEMENTED, leaving arg1 and arg2 to makeMessage.
                PrinterResponse errResponse = new PrinterResponse(PRID(inMsg), false, PRNx.PRN_ERR_NOT_IMPLEMENTED);
                Message endMsg = errResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
                endMsg.replyTo = inMsg.replyTo;
                doReply(endMsg);
                break;
            }

            case Constants.MESSAGE_BULK_DATA_REQUEST:
                methodNotSupported(inMsg);
                break;

            case Constants.MESSAGE_GET_PRINTER_PROPERTIES: {
                int PRID = PRID(inMsg);
                // This reply's target is this handler, unlike the null targets used in the other
                // branches.
                Message msg =  Message.obtain(this, idCommand | Constants.MESSAGE_RESPONSE_END);
                msg.replyTo = inMsg.replyTo;
                msg.arg1 = PRID;
                msg.arg2 = 256;
                PrinterProperties props = printManager.getPrinterProperties(PRID);
                // With no properties for this PRID the reply still goes out, just without a data
                // Bundle.
                if (props != null) {
                    Bundle replyBundle = props.createBundle();
                    msg.setData(replyBundle);
                }
                doReply(msg);
            }
            break;

            case Constants.MESSAGE_PRINT_TEXT:
                log("FS ignore: MESSAGE_PRINT_TEXT");
                methodNotSupported(inMsg);
                break;

            // Any command id not listed above goes to methodNotSupported.
            default:
                methodNotSupported(inMsg);
                break;
        }
    }

    @Override
    public void setDebugLevel(int level) {
        // The level is also forwarded to the manager, so both use the same level.
        super.setDebugLevel(level);
        printManager.setDebugLevel(level);
    }

    private int debugLevel = 0;
    /**
     * Writes to the debug log only while debugLevel is above zero, prefixing the message name for
     * messageId.
     */
    private void logm(int messageId, final String msg) {
        if (debugLevel > 0) {
            Log.d(TAG(), Constants.MessageName(messageId) + " : " + msg);
        }
    }

}
