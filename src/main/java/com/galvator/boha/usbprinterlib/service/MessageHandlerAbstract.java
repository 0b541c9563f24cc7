/*
 * Provides the shared half of the service's message protocol on the main looper. Subclasses supply
 * the tag, the print manager and the mode-specific commands, while overHandleMessage answers the
 * mode-independent requests and doReply delivers every answer to the requester's Messenger. A
 * reply keeps the masked command id of the request and goes back through the request's replyTo;
 * methodNotSupported and replyError build their error replies the same way. The station is held
 * weakly, so a command that needs it checks for null first.
 */
package com.galvator.boha.usbprinterlib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.SystemInfoUtil;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;
import com.galvator.boha.usbprinterlib.printerInfo.TextFileContent;
import com.galvator.boha.usbprinterlib.printstation.IPrintStationControl;
import com.galvator.boha.usbprinterlib.usbprint.TLog;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Base of the service's message handlers. It runs on the main looper, answers the commands that
 * do not depend on the operation mode (overHandleMessage) and sends every reply.
 */
public abstract class MessageHandlerAbstract extends Handler {

	protected final Context context;
	/**
	 * The handler does not keep the station alive; when it has been collected, MESSAGE_BOOT
	 * answers with a note instead of acting.
	 */
	protected final WeakReference<IPrintStationControl> printStationRef;
	protected final IConfiguration configuration;
	protected final SharedPreferences preferences;
	protected String name = null;
	protected int debugLevel = 0;

	protected abstract String TAG();

	protected abstract IPrintManager printManager();

	public abstract void stopManager();

	public abstract void onDestroy();

	public abstract SystemInfo.OperMode operationMode();

	public MessageHandlerAbstract(Context cx, IPrintStationControl printStationControl, SharedPreferences preferences) {
		super(Looper.getMainLooper());
		this.context = cx;
		this.printStationRef = new WeakReference<>(printStationControl);
		// The configuration is read from the station once, at construction, so getConfiguration
		// and getSystemInfo never need the station later.
		this.configuration = printStationControl.getConfiguration();
		this.preferences = preferences;
	}

	public void onCreate() {
		log("onCreate");
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
	}

	public IConfiguration getConfiguration() {
		return configuration;
	}

	public SystemInfoEx getSystemInfo() {
		return configuration.getSystemInfo();
	}

	/**
	 * Answers the commands no handler's switch takes. Returns false for every other command, which
	 * is left to the caller.
	 */
	public boolean overHandleMessage(Message inMsg) {
		final int idCommand = inMsg.what & Constants.MESSAGE_MASK; // command id, low byte carries the action
		final Bundle inData = inMsg.getData();
		// With a null target the reply can only be sent through replyTo. Cases that build their
		// own reply replace backMsg, and replyTo is copied after the switch so it covers both
		// kinds.
		Message backMsg = Message.obtain(null, idCommand);
		switch (idCommand) {
			case Constants.MESSAGE_SYSTEM_INFO_EX:
				getSystemInfo().writeMessage(backMsg);
				break;
			case Constants.MESSAGE_LIST_ALL_PRINTERS:
			case Constants.MESSAGE_LIST_ALL_PRINTERS2:
				backMsg.getData().putParcelableArrayList("KEY_PRINTERS_ARRAY", printManager().listAllPrinters2());
				break;
			case Constants.MESSAGE_SET_DEBUG_LEVEL:
				setDebugLevel(inMsg.arg1);
				// The reply echoes the level as stored, so the caller can confirm it.
				backMsg.arg1 = debugLevel;
				break;
			case Constants.MESSAGE_SET_CONTRAST:
			{
				float contrast = inData.getFloat("KEY_FLOAT_VALUE");
				Utils.setContrast(contrast);
				backMsg.getData().putFloat("KEY_FLOAT_VALUE", contrast);
			}
			break;
			case Constants.MESSAGE_GET_TEXT_FILE:
			{
				// The requested path is resolved under the external storage root, and the message
				// built from the file content replaces the plain reply.
				File file = new File(Environment.getExternalStorageDirectory(), inData.getString("KEY_STRING_VALUE"));
				backMsg = new SystemInfoUtil(context).getTextFileContent(file).makeMessage(idCommand);
			}
			break;
			case Constants.MESSAGE_GET_TEXT:
			{
				SystemInfoUtil sysInfoUtil = new SystemInfoUtil(context);
				TextFileContent text;
				switch (inMsg.arg1) {
					case Constants.CMD_ETHERNET:
						text = sysInfoUtil.getMacAddress();
						break;
					case Constants.CMD_SHTEXT:
						text = sysInfoUtil.getShText(inData.getString("KEY_STRING_VALUE"));
						break;
					// Any other arg1 answers with STAT_WRONG_ARGUMENT instead of failing.
					default:
						text = new TextFileContent(PRNx.STAT_WRONG_ARGUMENT);
				}
				backMsg = text.makeMessage(idCommand);
			}
			break;
			case Constants.MESSAGE_BOOT:
			{
				// The command string picks the action: "reconnect", "shutdown", anything else
				// (also none) reboots with it as the reason.
				String cmd = inData.getString("KEY_STRING_VALUE");
				IPrintStationControl psCtr = printStationRef.get();
				if (psCtr == null) {
					backMsg.getData().putString("KEY_STRING_VALUE", "<null> station, skip");
				} else if ("reconnect".equals(cmd)) {
					// The Bundle from reconnect replaces the reply's data as a whole; the shutdown
					// branch replies with empty data.
					backMsg.setData(psCtr.reconnect(inMsg.arg1));
				} else if ("shutdown".equals(cmd)) {
					psCtr.shutdown();
				} else {
					backMsg.getData().putString("KEY_STRING_VALUE", psCtr.reboot(cmd));
				}
			}
			break;
			case Constants.MESSAGE_SET_SYSTEM_TIME:
			{
				String res = "OK";
				try {
					new SystemInfoUtil(context).setSystemTime(inData.getLong("KEY_LONG_VALUE"));
				} catch (Exception x) {
					// A failure to set the clock is reported as its exception message instead of
					// "OK", and the reply is sent either way.
					res = x.getMessage();
				}
				backMsg.getData().putString("KEY_STRING_VALUE", res);
			}
			break;
			default:
				// An unknown command gets no reply here; the caller must handle it or reject it,
				// for example with methodNotSupported.
				return false;
		}
		backMsg.replyTo = inMsg.replyTo;
		doReply(backMsg);
		return true;
	}

	/**
	 * Sends the reply to its replyTo; a reply without one is dropped.
	 */
	public void doReply(Message backMsg) {
		// A one-way request has no replyTo; the dropped reply is logged only when debugLevel is
		// above 0.
		if (backMsg.replyTo == null) {
			logV("no replyTo, skip " + Constants.MessageAndStatusName(backMsg.what));
			return;
		}
		try {
			backMsg.replyTo.send(backMsg);
		} catch (RemoteException e) {
			log("cannot reply " + Constants.MessageAndStatusName(backMsg.what) + ": " + e.getMessage());
		}
	}

	/**
	 * The printer id travels in arg1.
	 */
	public static int PRID(Message inMsg) {
		return inMsg.arg1;
	}

	/**
	 * Answers with MESSAGE_WRONG_COMMAND and a not-implemented error naming the command.
	 */
	protected void methodNotSupported(Message inMsg) {
		final int idCommand = inMsg.what & Constants.MESSAGE_MASK;
		log("not supported: " + Constants.MessageName(idCommand));
		PrinterResponse errResponse = new PrinterResponse(PRID(inMsg));
		errResponse.setError(PRNx.PRN_ERR_NOT_IMPLEMENTED, Constants.MessageName(idCommand));
		// The error reply carries MESSAGE_WRONG_COMMAND as its what instead of the request's id,
		// so clients can tell it apart from a normal answer.
		Message backMsg = errResponse.makeMessage(Constants.MESSAGE_WRONG_COMMAND);
		backMsg.replyTo = inMsg.replyTo;
		doReply(backMsg);
	}

	/**
	 * Answers the request with a failed end-phase response carrying errorCode.
	 */
	protected void replyError(Message inMsg, int errorCode) {
		final int idCommand = inMsg.what & Constants.MESSAGE_MASK;
		PrinterResponse errResponse = new PrinterResponse(PRID(inMsg));
		errResponse.setError(errorCode, null);
		// ORs MESSAGE_RESPONSE_END into the command id, which gives the end-phase id of the
		// request's command.
		Message endMsg = errResponse.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
		endMsg.replyTo = inMsg.replyTo;
		doReply(endMsg);
	}

	protected void log(String text) {
		Log.d(TAG(), text);
	}

	protected void tlog(String text) {
		TLog.t(TAG(), text);
	}

	protected void logV(String text) {
		// Verbose logs appear only once setDebugLevel has set a positive level.
		if (debugLevel > 0) {
			Log.v(TAG(), text);
		}
	}
}
