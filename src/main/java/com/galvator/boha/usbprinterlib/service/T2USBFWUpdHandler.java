package com.galvator.boha.usbprinterlib.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds certain USB T2 functionality.
 */
public class T2USBFWUpdHandler {
    /**
     * The same code and text are sent with every refusal while an update runs.
     */
    static final int fwupdErrorCode = 11;
    static final String fwupdErrorString = "Firmware update in progress, printer is not ready";

    /**
     * Held weakly so this helper does not keep the main handler alive. Once it is gone, replies
     * are only logged and dropped.
     */
    private final WeakReference<MainHandler> mainHandlerRef;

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
        final int idCommand = (inMsg.what & 0xFFFF00);

        // Returning false leaves the message to the caller's normal handling.
        switch ( idCommand ) {
        case 256:
        case 512:
        case 768:
        case 1024:
        case 1536:
        case 1792:
        case 2048:
        case 2560:
        case 2816:
        case 3072:
        case 3328:
        case 4096:
        case 4352:
        case 4608:
        case 4864:
        case 6656:
        case 10240:
            replyErrorFWUpdInProgress(inMsg);
            return true;

        // MESSAGE_FIRMWARE_VERSION: not yet implemented, fwid may change after update is complete
            case 1280:
                log("MESSAGE_FIRMWARE_VERSION: not yet implemented, fwid may change after update is complete");
                reply(inMsg
                    , false
                    , fwupdErrorCode
                    , fwupdErrorString
                );
                return true;

        // Consumed with no reply at all.
        case 7680:
            // "silent" ignore
            return true;

        // Reports success=true but still carries the update error code and text.
        case 10752:
            reply(inMsg
                , true
                , fwupdErrorCode
                , fwupdErrorString
            );
            return true;

        // Replies with an empty printer list plus the error. The reply's what is the masked
        // command, not the incoming value.
        case 7424:
        case 10496:
            {
                final Message backMsg = Message.obtain();
                backMsg.what = idCommand;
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

        case 9984:
            replyDefault(inMsg);
            return true;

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

    /**
     * Sends a raw reply with only the error code and text, and no success flag.
     */
    private void replyDefault(final Message inMsg) {
        if ( inMsg == null ) throw new AssertionError();

        final int idCommand = (inMsg.what & 0xFFFF00);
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
        if ( mainHandlerRef != null && mainHandlerRef.get() != null) {
            mainHandlerRef.get().reply(backMsg);
        } else {
            log("error: no handler");
        }
    }

    void reply(final Message inMsg, final boolean success, final int stat, final String stringValue) {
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
