/*
 * Wraps one message handler and one print manager behind an object that an Android service can
 * drive. Three static factories choose the transport (USB, wireless or file storage) and build the
 * matching handler. They pass it, with the print manager, to the protected constructor, which
 * wraps the handler in a Messenger whose binder clients use to reach it. onCreate and onDestroy
 * are forwarded to the handler, and system info and operation mode are read from it. Each
 * construction bumps a shared static counter that becomes the handler's name.
 */
package com.galvator.boha.usbprinterlib.service;

import android.content.Context;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.galvator.boha.usbprinterlib.filestorage.FileStoragePrintManager;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;
import com.galvator.boha.usbprinterlib.printstation.IPrintStationControl;
import com.galvator.boha.usbprinterlib.wireless.managers.WirelessPrintManager;

/**
 * Creates service object, provides onCreate and onDestroy event to it.
 * Also makes IBinder object available.
 */
public final class ServiceImp {
	/**
	 * Shared by all instances and incremented before use, so the first handler is named "1" and
	 * the second "2".
	 */
	static protected int instanceId = 0;
	final public IPrintManager printManager;
	final public Messenger messenger;
	final public MessageHandlerAbstract msgHandler;

	protected ServiceImp(MessageHandlerAbstract handler, IPrintManager printManager) {
		this.printManager = printManager;
		this.msgHandler = handler;
		// The Messenger routes every incoming message to this handler, so the binder from
		// getBinder reaches the same handler that gets the lifecycle calls.
		this.messenger = new Messenger(handler);
		++instanceId;
		handler.setName("" + instanceId);
	}

	/**
	 * Only the handler is built here; the caller supplies the print manager. A null argument fails
	 * with AssertionError.
	 */
	public static ServiceImp createUsbOnly(Context cx, IPrintStationControl printStationControl, IPrintManager printManager) {
		if ( cx == null ) throw new AssertionError();
		if ( printStationControl == null ) throw new AssertionError();
		if (printManager == null) throw new AssertionError();

		MessageHandlerUSB msgHandler = new MessageHandlerUSB(cx, printStationControl);
		return new ServiceImp(msgHandler, printManager);
	}

	/**
	 * The wireless manager is built from the configuration, handed to the handler, then started
	 * with the wireless config, so it is already running before the ServiceImp exists. The
	 * configuration and wireless config must be non-null, while cx is not checked.
	 */
	public static ServiceImp createWiOnly(final Context cx, final IPrintStationControl printStationControl) {
		if ( printStationControl == null ) throw new AssertionError();
		IConfiguration configuration = printStationControl.getConfiguration();
		if ( configuration == null ) throw new AssertionError();
		final IWirelessConfig wirelessConfig = configuration.getWirelessConfig();
		if ( wirelessConfig == null ) throw new AssertionError();

		final IPrintManager.Wireless printManager = new WirelessPrintManager(cx, configuration);
		final MessageHandlerWireless msgHandler = new MessageHandlerWireless(cx, printStationControl, printManager);
		printManager.startManager(wirelessConfig);
		log("start with wirelessConfig: " + wirelessConfig);

		return new ServiceImp(msgHandler, printManager);
	}

	/**
	 * The configuration is passed on without a null check, unlike the wireless factory.
	 */
	public static ServiceImp createFileStorage(final Context cx, final IPrintStationControl printStationControl) {
		if ( cx == null ) throw new AssertionError();
		if ( printStationControl == null ) throw new AssertionError();
		IConfiguration config = printStationControl.getConfiguration();

		FileStoragePrintManager printManager = new FileStoragePrintManager(cx, config);
		MessageHandlerFileStorage msgHandler = new MessageHandlerFileStorage(cx, printStationControl, printManager);
		return new ServiceImp(msgHandler, printManager);
	}

	/**
	 * Lifecycle calls go straight to the handler; this object holds no other state to set up or
	 * release.
	 */
	public void onCreate() {
		msgHandler.onCreate();
	}

	public void onDestroy() {
		msgHandler.onDestroy();
	}

	public IBinder getBinder() {
		return messenger.getBinder();
	}

	public SystemInfoEx getSystemInfo() {
		return msgHandler.getSystemInfo();
	}

	public SystemInfo.OperMode getOperationMode() {
		return msgHandler.operationMode();
	}

	public IPrintManager getPrintManager() {
		return printManager;
	}

	private static void log(String text) {
		Log.d("ServiceImp", text);
	}
}
