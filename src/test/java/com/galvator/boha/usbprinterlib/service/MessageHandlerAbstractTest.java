/*
 * Starts a PrinterService through Host in "usb" or "wireless" mode and talks to it only with raw
 * Messages. The Messages go through a Messenger wrapped around the binder from onBind. Replies
 * arrive on the main looper and are copied into the shared replies list. The send method fills in
 * what and arg1, can attach a replyTo messenger, and waits 100 ms for the looper to settle. The
 * last test skips the service and drives a StatusUpdater directly. It uses a fake worker that only
 * records the jobs it is given. The After method destroys whichever service a test started.
 */
package com.galvator.boha.usbprinterlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.galvator.boha.printer.PrinterService;
import com.galvator.boha.start.Host;
import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The base handler's rules, with raw messages to a bound PrinterService. */
@RunWith(RobolectricTestRunner.class)
public class MessageHandlerAbstractTest {
    /**
     * Holds copies of every reply in arrival order for the whole test, so later sends see earlier
     * replies too.
     */
    private final List<Message> replies = new ArrayList<>();
    private ServiceController<PrinterService> controller;
    private Messenger service;

    @After
    public void stopService() {
        // The controller is null when a test never called bind, as in the StatusUpdater test.
        if (controller != null) controller.destroy();
    }

    private void bind(String mode) {
        Application app = RuntimeEnvironment.getApplication();
        controller = Host.startService(app, mode);
        // Calls onBind directly instead of going through bindService, and takes the Messenger from
        // the binder it returns.
        service = new Messenger(controller.get().onBind(Constants.SERVICE_INTENT(app)));
    }

    private Message send(int what, int arg1, boolean withReply) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.arg1 = arg1;
        if (withReply) {
            msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message reply) {
                    // Copies the reply because the looper recycles the delivered Message once
                    // handleMessage returns.
                    replies.add(Message.obtain(reply));
                }
            });
        }
        service.send(msg);
        // Lets the main looper run so the service can handle the message and its reply can be
        // delivered before the list is read.
        Host.settle(100);
        // Returns the newest reply. A send that gets no reply of its own still returns an older
        // reply if one exists, or null if none does.
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    @Test
    public void answersItsOwnCommandsAndDropsRepliesWithoutReplyTo() throws Exception {
        bind("usb");
        // Without replyTo the handler has nowhere to answer, so nothing may be collected even
        // though the level is still set.
        send(Constants.MESSAGE_SET_DEBUG_LEVEL, 5, false);
        assertTrue(replies.isEmpty());
        // With a replyTo messenger, the reply repeats the command code and carries the new level,
        // 3, in arg1.
        Message reply = send(Constants.MESSAGE_SET_DEBUG_LEVEL, 3, true);
        assertEquals(Constants.MESSAGE_SET_DEBUG_LEVEL, reply.what);
        assertEquals(3, reply.arg1);
    }

    @Test
    public void unsupportedCommandGetsWrongCommandReply() throws Exception {
        bind("wireless");
        // In wireless mode GET_RTC is not handled. It is answered with the generic wrong-command
        // code, error -7, and text that names the command.
        Message reply = send(Constants.MESSAGE_GET_RTC, 0, true);
        assertEquals(Constants.MESSAGE_WRONG_COMMAND, reply.what);
        PrinterResponse response = PrinterResponse.fromMessage(reply);
        assertFalse(response.success);
        assertEquals(-7, response.errorCode);
        assertTrue(response.errorString, response.errorString.contains("MESSAGE_GET_RTC"));
    }

    @Test
    public void rejectedRequestGetsFailedEndReply() throws Exception {
        bind("usb");
        Message reply = send(Constants.MESSAGE_PUT_RTC, 0, true);
        // In USB mode PUT_RTC is accepted but refused. The reply code is the command OR'ed with
        // the end-of-response flag, and the response carries failure code -46.
        assertEquals(Constants.MESSAGE_PUT_RTC | Constants.MESSAGE_RESPONSE_END, reply.what);
        PrinterResponse response = PrinterResponse.fromMessage(reply);
        assertFalse(response.success);
        assertEquals(-46, response.errorCode);
    }

    @Test
    public void statusJobEndingAfterTheUpdatesStopSendsNothing() {
        List<IExecutable> scheduled = Collections.synchronizedList(new ArrayList<>());
        // The fake worker records each job it is given and returns 1 as the id. Its configuration
        // is null.
        StatusUpdater updater = new StatusUpdater(new IStatusWorkerUSB() {
            @Override public int scheduleJob(IExecutable job) { scheduled.add(job); return 1; }
            @Override public IConfiguration getConfiguration() { return null; }
        });
        // Starting the updates arms its timer, which sends scheduled jobs to the fake worker.
        updater.startStopStatusUpdate(new Messenger(new Handler(Looper.getMainLooper(), reply -> replies.add(Message.obtain(reply)))));
        assertTrue(Host.await(() -> !scheduled.isEmpty(), 5000)); // the timer's first tick
        updater.stopStatusUpdate();
        // The job ends only after the updates have stopped, so the updater must ignore that late
        // end and send no reply.
        scheduled.get(0).getJobResultCallback().onJobEnded(PrinterResponse.success(0)); // the job in flight ends
        Host.settle(100);
        assertTrue(replies.isEmpty());
    }
}
