/*
 * Intercepts service messages while a printer firmware update runs and answers them with a fixed
 * firmware-update error instead of letting them through. overHandleMessage masks the command id,
 * then either sends an error reply, sends a reply with empty or default data, swallows the
 * message, or returns false so the caller handles it normally. Replies go through a MainHandler
 * held by a WeakReference. If that handler is gone, the reply is not sent and only a log line is
 * written.
 */
package com.galvator.boha.usbprinterlib.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRNx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds certain USB T2 functionality.
 */
public class T2USBFWUpdHandler {
    /**
     * Status code carried by every reply this class builds.
     */
    static final int fwupdErrorCode = PRNx.STAT_FWUPD;
    static final String fwupdErrorString = "Firmware update in progress, printer is not ready";

    /**
     * Held weakly, so this object does not keep the main handler alive.
     */
    private final WeakReference<MainHandler> mainHandlerRef;

    /**
     * reply(Message) sends a ready-made message; the four-argument form builds the answer from the
     * incoming message.
     */
    public interface MainHandler {
        void reply(Message msg);

        void reply(Message inMsg, boolean success, int stat, String stringValue);
    }


    public T2USBFWUpdHandler(MainHandler mainHandler) {
        super();
        this.mainHandlerRef = new WeakReference<>(mainHandler);
    }

    /**
     * Answers messages while a firmware update is in progress.
     * Returns true if the message was handled here.
     */
    public boolean overHandleMessage(final Message inMsg) {
        // command id bits, low byte dropped
        final int idCommand = (inMsg.what & Constants.MESSAGE_MASK);

        switch ( idCommand ) {
        case Constants.MESSAGE_PRINT:
        case Constants.MESSAGE_CANCEL_PRINT_JOB:
        case Constants.MESSAGE_CANCEL_ALL_PRINT_JOBS:
        case Constants.MESSAGE_PRINTER_STATUS:
        case Constants.MESSAGE_SOFT_RESET:
        case Constants.MESSAGE_CONTROL_PIPE_REQUEST:
        case Constants.MESSAGE_CONTROL_PIPE_REQUEST_NOW:
        case Constants.MESSAGE_GET_PRINTER_DESCRIPTORS:
        case Constants.MESSAGE_INTERRUPT_PRINTER:
        case Constants.MESSAGE_SEND_PRN_FILE:
        case Constants.MESSAGE_SEND_FILE:
        case Constants.MESSAGE_DEBUG_1:
        case Constants.MESSAGE_DEBUG_2:
        case Constants.MESSAGE_PRINT_DBG_CONTINUOUS:
        case Constants.MESSAGE_BULK_DATA_REQUEST:
        case Constants.MESSAGE_PRINTER_STATUS_ALL:
        case Constants.MESSAGE_PRINT_TEXT:
            // Each of these commands gets the same failure reply: success false, the
            // firmware-update code and text.
            replyErrorFWUpdInProgress(inMsg);
            return true;

        // MESSAGE_FIRMWARE_VERSION: not yet implemented, fwid may change after update is complete
            case Constants.MESSAGE_FIRMWARE_VERSION:
                log("MESSAGE_FIRMWARE_VERSION: not yet implemented, fwid may change after update is complete");
                // Sends the same failure reply as replyErrorFWUpdInProgress, with an extra log
                // line.
                reply(inMsg
                    , false
                    , fwupdErrorCode
                    , fwupdErrorString
                );
                return true;

        // Nothing is sent back, so a subscriber gets no answer and no status updates during the
        // update.
        case Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE:
            // "silent" ignore
            return true;

        case Constants.MESSAGE_START_FWUPD:
            // A start request gets success true but still carries the firmware-update code and
            // text.
            reply(inMsg
                , true
                , fwupdErrorCode
                , fwupdErrorString
            );
            return true;

        case Constants.MESSAGE_LIST_ALL_PRINTERS:
        case Constants.MESSAGE_LIST_ALL_PRINTERS2:
            {
                // Listing replies with an empty printer array plus the error code and text, so the
                // client sees no printers instead of a failure flag.
                final Message backMsg = Message.obtain();
                backMsg.what = idCommand;
                // Copied from the request so the reply carries the requester's Messenger.
                backMsg.replyTo = inMsg.replyTo;

                final Bundle backData = new Bundle();
                final ArrayList<Parcelable> printers_array = new ArrayList<>();
                backData.putParcelableArrayList("KEY_PRINTERS_ARRAY", printers_array);
                backData.putInt("KEY_ERROR_CODE", fwupdErrorCode);
                backData.putString("KEY_ERROR_STRING", fwupdErrorString);

                backMsg.setData(backData);
                doReply(backMsg);

                return true;
            }

        case Constants.MESSAGE_BOOT:
            // Boot is answered with only the error code and text in the bundle, without the
            // printer array used for listings.
            replyDefault(inMsg);
            return true;

            // False tells the caller the message was not handled here and should go through normal
            // processing.
            default:
                return false;
        }
    }

    private void replyErrorFWUpdInProgress(final Message inMsg) {
        reply(inMsg
            , false
            , fwupdErrorCode
            , fwupdErrorString
        );
    }

    private void replyDefault(final Message inMsg) {
        // The incoming message must be non-null; its masked id and replyTo are copied into the
        // answer.
        if ( inMsg == null ) throw new AssertionError();

        final int idCommand = (inMsg.what & Constants.MESSAGE_MASK);
        final Message backMsg = Message.obtain();
        backMsg.what = idCommand;
        backMsg.replyTo = inMsg.replyTo;

        final Bundle backData = new Bundle();
        backData.putInt("KEY_ERROR_CODE", fwupdErrorCode);
        backData.putString("KEY_ERROR_STRING", fwupdErrorString);

        backMsg.setData(backData);
        doReply(backMsg);
    }

    void doReply(Message backMsg) {
        // If the main handler has been garbage-collected, the reply is dropped and only logged.
        if ( mainHandlerRef != null && mainHandlerRef.get() != null) {
            mainHandlerRef.get().reply(backMsg);
        } else {
            log("error: no handler");
        }
    }

    void reply(final Message inMsg, final boolean success, final int stat, final String stringValue) {
        // Same weak-reference check as doReply; without a live handler, the four-argument reply is
        // lost.
        if ( mainHandlerRef != null && mainHandlerRef.get() != null) {
            mainHandlerRef.get().reply(inMsg, success, stat, stringValue);
        } else {
            log("error: no handler");
        }
    }

    static protected void log(String text) {
        Log.d("FWUpd", text);
    }
}
