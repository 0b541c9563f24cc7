/*
 * Manages one USB printer connection on Android and the printing done over it. open() claims the
 * device's interfaces and a reference count tracks the users, so hardClose() runs only when the
 * last user closes. Control requests fetch the device ID, read the port status and send soft
 * resets. Two-byte command and reply exchanges run over streams built on an interface's endpoints.
 * doPrintDocument drives a PrintEncoder built over the interface chosen from PRID: it checks
 * readiness, prints every copy line by line through printPage, and re-checks status between
 * copies. The raw senders write prepared bytes or a file stream directly to the printer. The
 * claimed interfaces and the connection are shared by all of these paths and are only valid while
 * isOpen() is true.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printer.PrintEncoder;
import com.galvator.boha.usbprinterlib.printer.USBEndpoints;
import com.galvator.boha.usbprinterlib.printer.USBInputStream;
import com.galvator.boha.usbprinterlib.printer.USBOutputStream;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.BulkDataResponse;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.privateData.DataBundle;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.io.FileInputStream;

/**
 * Owns one UsbDeviceConnection for a printer identified by PRID and type; most transfer methods
 * check isOpen() first and return an error response instead of throwing when the connection is not
 * open.
 */
public class PrinterConnector {

	/**
	 * Timeout in milliseconds for every control transfer: device ID, port status, soft reset and
	 * raw control pipe requests.
	 */
	private static int CtrTransferTimeout = 4000;

	/**
	 * Passed as the force flag of claimInterface, which lets Android detach a kernel driver
	 * already bound to the interface.
	 */
	private static boolean forceClaim = true;

	/**
	 * Shared by every connector. At 0 logging is off. Above 0, messages are written through log().
	 * Above 1, each control transfer is also logged with its data, and a print job's console
	 * output is turned on.
	 */
	private static int debugLevel = 1;

	private	final	Context		context;
	private final	IConfiguration	configuration;
	public  final	PRNx.PrinterType printerType;
	public  final	int			PRID;
	/**
	 * Count of users of the open connection. open() sets it to 1 on success, and each later open()
	 * or retain() adds one. close() subtracts one and closes the device when it reaches zero, and
	 * hardClose() forces it to zero.
	 */
	private	volatile int	retainCount = 0;
	/**
	 * Last status code recorded by open(); 0 means success and is restored by hardClose().
	 * getStatus() reads it without taking the lock.
	 */
	private	int				connStatus = 0;

	/**
	 * When true, doPrintDocument and printPage log port and sensor snapshots through _dbgStatus;
	 * the four fields below are used only for that debug state.
	 */
	boolean				DEBUG		=	false;
	int					lastPortStatus	=	0;
	int					lastSensorStatus	=	0;
	int					statCount	=	0;
	long				theTimestamp	=	0L;

	private UsbDeviceConnection	connection;
	/**
	 * Interfaces claimed by open(), indexed as on the device; an entry is null where claiming
	 * failed. The interface used for printing is chosen by PRID's lowest bit, or is index 0 for
	 * WS9900.
	 */
	private UsbInterface[]	iface;


	/**
	 * The connection arrives already opened by the caller; no interface is claimed until
	 * open(device) runs.
	 */
	public PrinterConnector(Context cx, UsbDeviceConnection connection, IConfiguration configuration
			, PRNx.PrinterType printerType, int PRID
			) {
		log(String.format("PrnConn(#%03x: ", PRID) + printerType + ")");
		this.context = cx;
		this.connection = connection;
		this.configuration = configuration;
		this.printerType = printerType;

		this.PRID = PRID;
	}

	/**
	 * Sets the level for this class and for the encoder together, so both log at the same detail.
	 */
	static void	setDebugLevel(int level) {
		debugLevel = level;
		PrintEncoder.setDebugLevel(level);
	}

	/**
	 * Open means at least one holder; hardClose() and a failed claim leave the count at 0.
	 */
	synchronized boolean	isOpen() {
		return 0 < retainCount;
	}

	public  synchronized void   retain() {
		retainCount++;
	}

	public  synchronized void   release() {
		retainCount--;
	}

	private synchronized void   setRetainCount(int val) {
		retainCount = val;
	}

	private	int	setStatus(int status) {
		connStatus = status;
		return status;
	}

	private	void resetStatus() {
		setStatus(0);
	}

	public	int 	getStatus() {
		return connStatus;
	}

	/**
	 * Claims every interface of the device in order and stops at the first refusal. Example: with
	 * two interfaces, if interface 1 cannot be claimed, hardClose releases interface 0, closes the
	 * connection and sets it to null, and STAT_CANNOT_CLAIM_INTERFACE is returned. A later open()
	 * on this connector then fails with STAT_CANNOT_OPEN_DEVICE, because connection is null.
	 */
	synchronized int	open(UsbDevice device) {
		log("open(device); rt.cnt:" + retainCount);
		// A repeated open only raises the count and reports STAT_CONN_ALREADY_OPEN without
		// touching connStatus, so each such open must be paired with a close().
		if (isOpen()) {
			log("Warning: already open (" + retainCount + ")");
			retain();
			return PRNx.STAT_CONN_ALREADY_OPEN;
		}
		if (null == device) {
			log("Error: null device");
			return setStatus(PRNx.STAT_CANNOT_RESOLVE_DEVICE);
		}
		if (null == connection) {
			log("Error: null connection");
			return setStatus(PRNx.STAT_CANNOT_OPEN_DEVICE);
		}
		int	ifCount = device.getInterfaceCount();
		if (ifCount < 1) {
			log("Error: wrong interface number " + ifCount);
			return setStatus(PRNx.STAT_WRONG_INTERFACE_NUMBER);
		}
		boolean success = true;
		iface = new UsbInterface[ifCount];
		for (int i = 0; i < ifCount; i++) {
			UsbInterface	nface = device.getInterface(i);
			boolean	claimed = connection.claimInterface(nface, forceClaim);
			if (! claimed) {
				iface[i] = null;
				success = false;
				break;
			}
			iface[i] = nface;
		}
		if (! success) {
			log("Err: cannot open connection");
			hardClose();
			return setStatus(PRNx.STAT_CANNOT_CLAIM_INTERFACE);
		}
		// The count starts at 1, which stands for the caller of this successful open.
		setRetainCount(1);
		return setStatus(0);
	}

	/**
	 * Closes the device only when this release brings the count exactly to zero.
	 */
	synchronized void	close() {
		release();
		if (0 == retainCount) {
			hardClose();
		}
	}

	/**
	 * Releases every claimed interface and closes the connection whatever the retain count.
	 * Afterwards connection is null, so every isOpen() check fails and this connector cannot be
	 * opened again.
	 */
	public  synchronized void   hardClose() {
		if (connection != null) {
			if (iface != null) {
				for (int i = 0; i < iface.length; i++) {
					if (iface[i] != null) connection.releaseInterface(iface[i]);
				}
			}
			connection.close();
			connection = null;
		}
		resetStatus();
		setRetainCount(0);
	}


	/**
	 * Status codes below zero are errors; 0 and positive values are not.
	 */
	public static boolean	isErrorStatus(int status) {
		return status < 0;
	}

	/**
	 * Sends a class-specific, interface-targeted, device-to-host control request (requestType
	 * 0xA1) with request 0 into a 256-byte buffer. The reply starts with a two-byte length prefix,
	 * and the ID text follows it.
	 */
	synchronized PrinterResponse requestDeviceId(int PRID) {
		PrinterResponse	prnResponse = new PrinterResponse(PRID);
		if (! isOpen()) {
			log("printer not open");
			prnResponse.setError(PRNx.STAT_PRINTER_NOT_OPEN
					, "printer not open");
			return prnResponse;
		}
		int 	requestType = 0xA1;
		int	 	request	= 0;
		int	 	value	= 0;
		// Only the lowest PRID bit picks the interface here, even for WS9900.
		int     index = wIndex(PRID & 1);
		int 	length	= 256;
		byte[]	buffer = new byte[length];
		int 	rc = controlTransfer(requestType, request, value, index, buffer, length, CtrTransferTimeout);
		// Example: rc = 50 with a prefix of 0x00 0x20 gives id_size 32 and size 48, so the 32
		// bytes from offset 2 become the ID string. An rc of 2 or less, or a decoding exception,
		// falls through to STAT_WRONG_RESPONSE.
		if (rc > 2) {
			int	size = rc-2;
			// big-endian length prefix, read as unsigned bytes
			int	id_size = (buffer[0] & 0xFF)<<8 | (buffer[1] & 0xFF);
			if (id_size < size) {
				size = id_size;
			}
			byte[]	strBuf = new byte[size];
			for (int i = 0; i < size; i++) {
				strBuf[i] = buffer[i+2];
			}
			try {
				String	idString = new String(strBuf, "ASCII");
				prnResponse.stringValue = idString;
				return prnResponse;
			} catch (Exception ex) {
				log(ex.getMessage());
			}
		}
		log("error: get_device_id result: " + rc);
		prnResponse.setError(PRNx.STAT_WRONG_RESPONSE
				, "error: get_device_id result: " + rc);
		return prnResponse;
	}

/**
 * For WS9900 the statuses come from the encoder's bulk inquiry. For other types one
 * PrinterMechStatus is built per entry of iface, with mechanism IDs PRID, PRID+1 and so on, and
 * each is filled from a port-status control request. The encoder is built without a document
 * config, only for the inquiry.
 */
public PrinterStatusResponse	getMechStatuses() {
		PrintEncoder enc = getPrintEncoder(null);
		if (PRNx.PrinterType.WS9900 == printerType) {
			return enc.inquireMechStatuses(PRID);
		}
		PrinterStatusResponse	statResp = new PrinterStatusResponse(PRID, DeviceInfo.Kind.USB);
		for (int mechId = 0; mechId < iface.length; mechId++) {
			PrinterMechStatus mechStat = new PrinterMechStatus(PRID + mechId, DeviceInfo.Kind.USB);
			PortStatus portStat = getPortStatus(mechId);
			mechStat.setPortStatus(portStat);
			statResp.addStatus(mechStat);
		}
		return statResp;
	}

	public synchronized PortStatus	getPortStatus(int MECH_ID) {
		// WS9900 always uses interface 0. Other types use the lowest bit of MECH_ID, so 5 maps to
		// interface 1 and 4 to interface 0.
		int mechN = (PRNx.PrinterType.WS9900 == printerType) ? 0 : (MECH_ID & 1);
		if (! isOpen()) {
			log("PortStatus: printer not open");
			return PortStatus.error(PRNx.STAT_PRINTER_NOT_OPEN);
		}
		if (mechN >= iface.length) {
			log("PortStatus: wrong prn number " + MECH_ID);
			return PortStatus.error(PRNx.STAT_WRONG_INTERFACE_NUMBER);
		}
		// Class request 1 is read into an 8-byte buffer so that a longer reply still fits; only
		// the first byte is used as the status.
		int 	requestType = 0xA1;
		int	 	request	= 1;
		int	 	value	= 0;
		int     index = wIndex(mechN);
		int 	length	= 8;
		byte[]	buffer = new byte[length];
		int 	rc = controlTransfer(requestType, request, value, index, buffer, length, CtrTransferTimeout);
		// An rc of 0 and a negative transfer result both count as no reply.
		if (rc > 0) {
			if (1 != rc) {
				log("Warning: expected 1 byte, got "+rc);
			}
			byte status = buffer[0];
			return PortStatus.success(status);
		}
		return PortStatus.error(PRNx.STAT_WRONG_RESPONSE);
	}

	/**
	 * Host-to-device class request (requestType 0x21) with no data stage. The transfer result is
	 * stored unchanged as errorCode, so a negative rc reports the failure and 0 reports success.
	 */
	synchronized PrinterResponse softReset(int MECH_ID) {
		int mechN = MECH_ID & 1;
		PrinterResponse	prnResponse = new PrinterResponse(MECH_ID);
		if (! isOpen()) {
			log("printer not open");
			prnResponse.setError(PRNx.STAT_PRINTER_NOT_OPEN
					, "printer not open");
			return prnResponse;
		}
		int 	requestType = 0x21;
		int	 	request	= 2;
		int	 	value	= 0;
		int     index = wIndex(mechN);
		int 	length	= 0;
		byte[]	buffer = null;
		int 	rc = controlTransfer(requestType, request, value, index, buffer, length, CtrTransferTimeout);
		prnResponse.errorCode = rc;
		prnResponse.stringValue = "soft reset #" + MECH_ID + ": " + rc;
		return prnResponse;
	}

	/**
	 * Wraps doPrintDocument with job logging set by debugLevel: console output when above 1, and
	 * the job's collected log written once afterwards when above 0.
	 */
	public PrinterResponse printDocument(JobModels.Print printJob) {
		printJob.enableConsoleOutput(debugLevel > 1);
		PrinterResponse	prnResponse = doPrintDocument(printJob);
		if (debugLevel > 0) {
			log(printJob.logString());
		}
		return prnResponse;
	}

	/**
	 * Runs one print job: it builds an encoder, loads and optionally dithers the bitmap, checks
	 * readiness, then prints getCopyNumber() copies inside one document. Success returns from
	 * inside the loop. Any break lands in the tail below, which records how many copies remain so
	 * the job can be rescheduled.
	 */
	PrinterResponse doPrintDocument(JobModels.Print printJob) {
		int PRID = printJob.PRID;
		PrintDocumentConfig	printDocumentConfig = printJob.getPrintDocumentConfig();
		boolean isRescheduled = printJob.getIsRescheduled();

		PrinterResponse	prnResponse = new PrinterResponse(PRID);
		PrintEncoder printEncoder = getPrintEncoder(printDocumentConfig);
		if (null == printEncoder) {
			log("Err print: cannot create encoder");
			prnResponse.setError(PRNx.STAT_CANNOT_GET_ENDPOINTS, true
					, "cannot create print encoder");
			return prnResponse;
		}
		// A job backed by a file descriptor reads its bitmap from it; otherwise the job's
		// in-memory bitmap is used.
		Bitmap	inBmp = printJob.hasFD() ? printJob.readBitmap() : printJob.getBitmap(); // getBitmap or read from fd
		Bitmap	bitmap;
		if (printDocumentConfig.ditheringEnabled) {
			bitmap = Utils.ditherBitmap(inBmp);
		} else {
			bitmap = inBmp;
		}
		// Retrying cannot supply a missing bitmap, so the job is marked unrecoverable.
		if (null == bitmap) {
			printJob.log("[err] null bmp");
			printJob.setCanRecover(false);
			prnResponse.setError(PRNx.STAT_WRONG_ARGUMENT, false
					, "null bmp");
			return prnResponse;
		}
		printEncoder.setBitmap(bitmap, PRID);
		printJob.log("[encoder] " + (null == printEncoder ? "<null>" : printEncoder.debugDescription()));

		// Readiness must be confirmed before startDocument. checkPrintMechStatus has already
		// filled the response, and the error here replaces its code with PRN_ERR_NO_STATUS while
		// keeping the job's recoverable flag.
		if (! checkPrintMechStatus(printEncoder, printJob, prnResponse)) {
			prnResponse.setError(PRNx.PRN_ERR_NO_STATUS, printJob.getCanRecover()
					, "not ready");
			return prnResponse;
		}

		String	errorDetails = null;
		int copyNum = printJob.getCopyNumber();
		int printingError = 0;
		// The outer loop runs once. The normal path returns at its end, and every break, including
		// break document from the copy loop, goes to the failure handling after the loop.
		document:
		for (;;) {
			if (printJob.isCancelled()) {
				errorDetails = "cancelled";
				printingError = PRNx.STAT_CANCELLED;
				break;
			}
			printJob.log("[begin document]");
			if (DEBUG) {
				lastPortStatus = 0x18;
				statCount = 0;
				_dbgStatus(PRID);
			}
			try {
				// The job's rescheduled flag is handed to the encoder and cleared only after
				// startDocument succeeds, so a failed start keeps it set.
				printEncoder.startDocument(isRescheduled);
			} catch (Exception e) {
				printingError = -6;
				errorDetails = "cannot start document";
				printJob.log(errorDetails);
				break;
			}
			printJob.resetRescheduled();
			// copyNum counts down the copies still to print. It drops only after a page prints and
			// a status check after it passes, so at any break it still includes the copy in
			// progress.
			while (0 < copyNum) {
				if (printJob.isCancelled()) {
					errorDetails = "cancelled";
					printingError = PRNx.STAT_CANCELLED;
					break document;
				}
				printJob.markTime();
				printJob.log("[begin  page " + copyNum + "]");
				printingError = printPage(printEncoder, printJob);
				printJob.log("[end of page " + copyNum + "]");
				printJob.appendDelta();
				if (printingError != 0) {
					errorDetails = "print page error";
					break document;
				}

					// Runs up to three status checks, sleeping 50 ms after each failure. k reaches
					// 0 only when all three fail, which ends the document with PRN_ERR_NO_STATUS.
					int k;
					for (k = 3; 0 < k; k--) {
						if (checkPrintMechStatus(printEncoder, printJob, prnResponse)) {
							break;
						} else {
							// wait for a good status, if job pauses
							try {
								Thread.sleep(50);
							} catch (Exception e3) {

							}
						}
					}
					if (0 == k) {
						printingError = PRNx.PRN_ERR_NO_STATUS;
						errorDetails = "cannot get port status";
						printJob.log(errorDetails);
						break document;
					}

				copyNum--;
			}
			try {
				printEncoder.endDocument();
				printJob.log("[end document]");
			} catch (Exception e) {
				printJob.log("[cannot end document]");
				printingError = -3;
				errorDetails = "cannot end document";
				break;
			}
			if (PRNx.STAT_CANCELLED == printingError) {
				printJob.log("[cancelled]");
				break;
			}
			printJob.log("[done]");

			// The job's data and the encoder's buffers are released only after every copy printed;
			// the response then carries printingError 0 and is marked non-recoverable.
			printJob.discard();
			printEncoder.releaseDataBuffers();

			prnResponse.setError(printingError, false, errorDetails);
			if (printJob.getIsRescheduled()) {
				printJob.resetRescheduled();
			}
			return prnResponse;
		}
		// The failure is recoverable only when copies remain and the job was not cancelled.
		prnResponse.setError(printingError, !printJob.isCancelled() && 0 < copyNum, errorDetails);
		// Example: with three copies and the second page failing, copyNum is 2. It is raised to 3,
		// a soft reset is sent, and min(3, 3) reschedules 3 copies. If endDocument fails after all
		// pages, copyNum is 0, so no reset is sent and 0 copies are rescheduled.
		if (0 < copyNum) {
			++copyNum;
			// softReset keeps only the lowest PRID bit to choose the interface it resets.
			PrinterResponse r2 = softReset(PRID);
			printJob.log("doc-end:softReset:" + r2.stringValue);
		}
		copyNum = Math.min(printJob.getCopyNumber(), copyNum);
		printJob.rescheduleCopyNumber(copyNum);
		prnResponse.value = copyNum;
		printEncoder.releaseDataBuffers();
		return prnResponse;
	}

    /**
     * Fills prnResponse with the outcome and returns true only when the status was read and
     * reports ready. For WS9900 it queries through the encoder with the PRID passed through
     * UsbHub.fixPRID, then looks up this job's mechanism. For other types it reads the port status
     * of interface PRID & 1. A WS9900 reply that lacks this mechanism marks the job unrecoverable
     * and counts a failure.
     */
    private boolean checkPrintMechStatus(PrintEncoder printEncoder, JobModels.Print printJob, PrinterResponse prnResponse) {
    	assert null != printEncoder;
    	assert null != printJob;
    	assert null != prnResponse;
		printJob.log("MechStat GET " + String.format("#%02x", printJob.PRID));
		boolean			isSuccess = false;
		boolean			isReady = false;
        int				returnCode = 0;
        String			stringValue = null;
        int				statusCode = 0;
		if (PRNx.PrinterType.WS9900 == printerType) {
    		PrinterStatusResponse	mechResp = printEncoder.inquireMechStatuses(UsbHub.fixPRID(printJob.PRID));
			if (mechResp.isSuccess()) {
				PrinterMechStatus mechStat = mechResp.getMechStatus(printJob.PRID);
				if (null != mechStat) {
					isSuccess = mechStat.isSuccess();
					isReady = mechStat.isReady();
	    			returnCode = mechStat.errorCode;
					stringValue = mechStat.stringValue;
					statusCode = mechStat.status;
					printJob.setCanRecover(true);
				} else {
					printJob.log("discard, mech is absent");
					printJob.setCanRecover(false);
					printJob.incFailCount();
				}
			}
    	} else {
			int	mechN = printJob.PRID & 1;
			PortStatus portStatus = getPortStatus(mechN);
			if (null != portStatus) {
				isSuccess = portStatus.isSuccess();
				isReady = portStatus.isReady();
    			returnCode = portStatus.returnCode;
				stringValue = portStatus.stringValue;
				statusCode = portStatus.status;
			} else {
				printJob.incFailCount();
			}
        }
		// When nothing could be read, returnCode and stringValue stay 0 and null, so the response
		// carries code 0 while false is returned.
		if (! isSuccess) {
			printJob.log("MechStat: cannot get");
			prnResponse.setError(returnCode, printJob.getCanRecover()
					, stringValue);
			return false;
		}
		if(!isReady){

			printJob.log("MechStat: not ready");
			prnResponse.setError(PRNx.PRN_ERR_NOT_READY, printJob.getCanRecover()
					, stringValue);
			return false;
		}
		else{
		prnResponse.setError(0, printJob.getCanRecover()
				, stringValue);
		printJob.log(String.format("MechStat OK: %02xh", statusCode));
		return true;
		}
	}

    /**
     * Sends one page in this order: startPage, graphics mode, every bitmap row through printLine,
     * then endPage. Returns 0, STAT_CANCELLED, or the error code of the step that failed; a failed
     * startPage gives -6.
     */
    private int		printPage(PrintEncoder printEncoder, Protocols.LogCancellable logCancellable) {
    	assert null != printEncoder;
    	PrintDocumentConfig	printDocumentConfig = printEncoder.printDocumentConfig;
    	assert null != printDocumentConfig;
		int errCode = 0;
		try {
			printEncoder.startPage();
		} catch (Exception e) {
			logCancellable.log("cannot start page");
			return -6;
		}

		try {
			printEncoder.enterGraphicMode();
		} catch (Exception e) {
			logCancellable.log("cannot enter graphics mode");
			return PRNx.PRN_ERR_GRAPHICS;
		}


		if (DEBUG) {
			logCancellable.log("----- graphics ----");
			lastPortStatus = 0x18;
			statCount = 0;
			theTimestamp = System.currentTimeMillis();
			_dbgStatus(printEncoder.getPRID());
		}


		int	 height = printEncoder.getHeight();
		// Each row gets one retry after 150 ms. A second failure abandons the page with
		// PRN_ERR_LINE, and endPage is not called.
		for (int iy = 0; iy < height; iy++) {
			String errorDetails;
			try {
				printEncoder.printLine(iy);
			} catch (Exception e) {
				logCancellable.log("failed on line [" + iy + ":" + height + "], repeat");
				try {
					Thread.sleep(150);
				} catch (Exception e2) {

				}
				try {
					printEncoder.printLine(iy);
				} catch (Exception e2) {
					errorDetails = "failed on line again, break";
					logCancellable.log(errorDetails + " 2nd");
					return PRNx.PRN_ERR_LINE;
				}
			}

			// Cancellation is checked after every row, including a row that was just retried. On
			// cancel the remaining rows are skipped, but endPage still runs to close the page.
			if (null != logCancellable && logCancellable.isCancelled()) {
				errorDetails = "cancelled on line [" + iy + ":" + height + "]";
				logCancellable.log(errorDetails);
				errCode = PRNx.STAT_CANCELLED;
				break;
			}
		}

		// An endPage failure returns PRN_ERR_PAGE even when the page was cancelled.
		try {
			printEncoder.endPage();
		} catch (Exception e) {
			logCancellable.log("cannot end page");
			return PRNx.PRN_ERR_PAGE;
		}
		if (errCode == PRNx.STAT_CANCELLED) {
			return PRNx.STAT_CANCELLED;
		}
		return errCode;
	}

	/**
	 * Builds a new encoder on every call, with fresh input and output streams over the chosen
	 * interface's endpoints. It returns null when there is no connection, no interface array, an
	 * interface index out of range, or USBEndpoints.create returns null.
	 */
	public	PrintEncoder getPrintEncoder(PrintDocumentConfig printDocumentConfig) {
		return createPrintEncoder(printDocumentConfig);
	}

	private PrintEncoder	createPrintEncoder(PrintDocumentConfig printDocumentConfig) {
		if (null == connection) {
			log("Err: createPE, conn == null");
			return null;
		}
		if (null == iface) {
			log("Err: createPE, iface == null");
			return null;
		}
		// PRID & 1 picks interface 0 or 1, and WS9900 always uses 0. Example: PRID 3 on another
		// type uses iface[1], which must have been claimed.
		int ifNum = PRID & 1;
		if (PRNx.PrinterType.WS9900 == printerType) {
			ifNum = 0;
		}
		if (ifNum >= iface.length) {
			log("Err: createPE, wrong printer number #" + ifNum);
			return null;
		}
		USBEndpoints	endpoints = USBEndpoints.create(iface[ifNum]);
		if (null == endpoints) {
			log("Err: createPE, no endpoint(s)");
			return null;
		}
		USBInputStream is = new USBInputStream(connection, endpoints);
		USBOutputStream os = new USBOutputStream(connection, endpoints);
		return PrintEncoder.create(printerType, is, os, printDocumentConfig);
	}

	/**
	 * Same interface choice as createPrintEncoder, used by the raw stream helpers.
	 */
	private	int getIfNumber() {
		return (PRNx.PrinterType.WS9900 == printerType) ? 0 : PRID & 1;
	}

	/**
	 * Returns null after logging in the same cases as createPrintEncoder; the input-stream helper
	 * below follows the same checks.
	 */
	private	USBOutputStream	createOutputStream() {
		if (null == connection) {
			log("Err: createOutputStream, conn == null");
			return null;
		}
		if (null == iface) {
			log("Err: cannot create prn cmd, iface == null");
			return null;
		}
		int ifNumber = getIfNumber();
		if (ifNumber >= iface.length) {
			log("Err: wrong mech number #" + ifNumber);
			return null;
		}
		USBEndpoints	endpoints = USBEndpoints.create(iface[ifNumber]);
		if (null == endpoints) {
			log("no endpoint(s)");
			return null;
		}
		return new USBOutputStream(connection, endpoints);
	}

	private	USBInputStream	createInputStream() {
		if (null == connection) {
			log("Err: createOutputStream, conn == null");
			return null;
		}
		if (null == iface) {
			log("Err: cannot create prn cmd, iface == null");
			return null;
		}
		int ifNumber = getIfNumber();
		if (ifNumber >= iface.length) {
			log("Err: wrong mech number #" + ifNumber);
			return null;
		}
		USBEndpoints	endpoints = USBEndpoints.create(iface[ifNumber]);
		if (null == endpoints) {
			log("no endpoint(s)");
			return null;
		}
		return new USBInputStream(connection, endpoints);
	}


	/**
	 * Places the interface number in the high byte of the 16-bit wIndex of a class control
	 * request; 1 gives 0x0100, and a negative number gives 0.
	 */
	private	static int wIndex(int interfaceNumber) {
		return (interfaceNumber < 0) ? 0 : (interfaceNumber << 8);
	}


	/**
	 * Sends a ready-made print file as raw bytes: an optional prefix, then the buffer in chunks of
	 * at most 1024 bytes with a cancellation check before each chunk, then an optional suffix. The
	 * port status must first be read and report ready; those failures are marked recoverable,
	 * while write failures and cancellation are not.
	 */
	PrinterResponse sendPrnFile(JobModels.PrnFile prnFile) {
		assert null != prnFile;
		int  PRID = prnFile.PRID;
		log("print on #" + PRID);
		PrinterResponse	prnResponse = new PrinterResponse(PRID);
		if (null == prnFile) {
			log("error: null print job");
			prnResponse.setError(PRNx.STAT_WRONG_ARGUMENT
					, "error: null print job");
			return prnResponse;
		}
		if (! isOpen()) {
			log("printer not open");
			prnResponse.setError(PRNx.STAT_PRINTER_NOT_OPEN, true
					, "printer not open");
			return prnResponse;
		}
		// getPortStatus keeps only the lowest PRID bit, and uses interface 0 on WS9900, so this
		// checks the interface that createOutputStream writes to.
		PortStatus portStatus = getPortStatus(PRID);
		if (! portStatus.isSuccess()) {
			log("cannot get port status");
			prnResponse.setError(portStatus.returnCode, true
					, portStatus.stringValue);
			return prnResponse;
		}
		if (! portStatus.isReady()) {
			log("port status not ready");
			prnResponse.setError(PRNx.PRN_ERR_NOT_READY, true
					, portStatus.stringValue);
			return prnResponse;
		}

		int	printingError = 0;
		if (prnFile.isCancelled()) {
			printingError = PRNx.STAT_CANCELLED;
		} else {
			USBOutputStream	usbOS = createOutputStream();
			if (null != usbOS) {
				int	sentSize = 0;
				byte[] extraBytes = prnFile.bPrefix;
				if (null != extraBytes) {
					try {
						usbOS.write(extraBytes, 0, extraBytes.length);
						sentSize += extraBytes.length;
					} catch (Exception e) {
						log("cannot send prefix [" + sentSize + ":" + extraBytes.length + "]");
						printingError = PRNx.STAT_CANNOT_WRITE;
						prnResponse.setError(printingError, false, null);
						return prnResponse;
					}
				}
				while (sentSize < prnFile.buffer.length) {
					if (prnFile.isCancelled()) {
						printingError = PRNx.STAT_CANCELLED;
						prnResponse.setError(printingError, false, null);
						return prnResponse;
					}
					int	leng = prnFile.buffer.length - sentSize;
					// Example: a 2500-byte buffer with no prefix goes out as writes of 1024, 1024
					// and 452 bytes.
					if (leng > 1024) {
						leng = 1024;
					}
					try {
						usbOS.write(prnFile.buffer, sentSize, leng);
					} catch (Exception e) {
						log("cannot send prn buffer [" + sentSize + ":" + prnFile.buffer.length + "]");
						printingError = PRNx.STAT_CANNOT_WRITE;
						prnResponse.setError(printingError, false, null);
						return prnResponse;
					}
					sentSize += leng;
					log("sent [" + sentSize+ ":" + prnFile.buffer.length + "]");
				}
				extraBytes = prnFile.bSuffix;
				if (null != extraBytes) {
					try {
						usbOS.write(extraBytes, 0, extraBytes.length);
						sentSize += extraBytes.length;
					} catch (Exception e) {
						log("cannot send suffix [" + sentSize + ":" + extraBytes.length + "]");
						// A suffix failure does not return early; the error is recorded by the
						// final setError.
						printingError = PRNx.STAT_CANNOT_WRITE;
					}
				}
			} else {
				printingError = PRNx.STAT_CANNOT_GET_ENDPOINTS;
			}
		}
		prnResponse.setError(printingError, false, null);
		return prnResponse;
	}



	/**
	 * Follows the same sequence as the other sendPrnFile, taking the bytes from a DataBundle and
	 * the cancel flag from an optional Cancellable; when that is null the send cannot be
	 * cancelled.
	 */
	PrinterResponse sendPrnFile(int PRID, DataBundle data, Protocols.Cancellable cancellable) {
		assert null != data;
		assert null != data.buffer;
		log("print on #" + PRID);
		PrinterResponse	prnResponse = new PrinterResponse(PRID);
		if (null == data || null == data.buffer) {
			log("error: null print data");
			prnResponse.setError(PRNx.STAT_WRONG_ARGUMENT
					, "error: null print job");
			return prnResponse;
		}
		if (! isOpen()) {
			log("printer not open");
			prnResponse.setError(PRNx.STAT_PRINTER_NOT_OPEN, true
					, "printer not open");
			return prnResponse;
		}
		PortStatus portStatus = getPortStatus(PRID);
		if (! portStatus.isSuccess()) {
			log("cannot get port status");
			prnResponse.setError(portStatus.returnCode, true
					, portStatus.stringValue);
			return prnResponse;
		}
		if (! portStatus.isReady()) {
			log("port status not ready");
			prnResponse.setError(PRNx.PRN_ERR_NOT_READY, true
					, portStatus.stringValue);
			return prnResponse;
		}

		int	printingError = 0;
		if (null != cancellable && cancellable.isCancelled()) {
			printingError = PRNx.STAT_CANCELLED;
		} else {
			USBOutputStream	usbOS = createOutputStream();
			if (null != usbOS) {
				int	sentSize = 0;
				if (null != data.prefix) {
					try {
						usbOS.write(data.prefix, 0, data.prefix.length);
						sentSize += data.prefix.length;
					} catch (Exception e) {
						log("cannot send prefix [" + sentSize + ":" + data.prefix.length + "]");
						printingError = PRNx.STAT_CANNOT_WRITE;
						prnResponse.setError(printingError, false, null);
						return prnResponse;
					}
				}
				while (sentSize < data.buffer.length) {
					if (null != cancellable && cancellable.isCancelled()) {
						printingError = PRNx.STAT_CANCELLED;
						prnResponse.setError(printingError, false, null);
						return prnResponse;
					}
					int	leng = data.buffer.length - sentSize;
					if (leng > 1024) {
						leng = 1024;
					}
					try {
						usbOS.write(data.buffer, sentSize, leng);
					} catch (Exception e) {
						log("cannot send prn buffer [" + sentSize + ":" + data.buffer.length + "]");
						printingError = PRNx.STAT_CANNOT_WRITE;
						prnResponse.setError(printingError, false, null);
						return prnResponse;
					}
					sentSize += leng;
					log("sent [" + sentSize+ ":" + data.buffer.length + "]");
				}
				if (null != data.suffix) {
					try {
						usbOS.write(data.suffix, 0, data.suffix.length);
						sentSize += data.suffix.length;
					} catch (Exception e) {
						log("cannot send suffix [" + sentSize + ":" + data.suffix.length + "]");
						printingError = PRNx.STAT_CANNOT_WRITE;
					}
				}
			} else {
				printingError = PRNx.STAT_CANNOT_GET_ENDPOINTS;
			}
		}
		prnResponse.setError(printingError, false, null);
		return prnResponse;
	}

	/**
	 * Copies the stream to the printer in reads of up to 1024 bytes until end of stream, with no
	 * port-status check or cancellation. A read failure gives STAT_CANNOT_READ and a write failure
	 * STAT_CANNOT_WRITE; bytes already sent stay sent, and the stream is not closed here.
	 */
	PrinterResponse sendFileStream(int PRID, FileInputStream fileInputStream) {
		assert null != fileInputStream;
		log("stream on #" + PRID);
		PrinterResponse	prnResponse = new PrinterResponse(PRID);
		if (null == fileInputStream) {
			log("error: null file stream");
			prnResponse.setError(PRNx.STAT_WRONG_ARGUMENT
					, "error: null file stream");
			return prnResponse;
		}
		if (! isOpen()) {
			log("printer not open");
			prnResponse.setError(PRNx.STAT_PRINTER_NOT_OPEN, true
					, "printer not open");
			return prnResponse;
		}
		int	printingError = 0;
		USBOutputStream	usbOS = createOutputStream();
		if (null != usbOS) {
			int	sentSize = 0;
			byte            data[] = new byte[1024];
			for (;;) {
				int l;
				try {
					l = fileInputStream.read(data);
				} catch (Exception x) {
					x.printStackTrace();
					log("cannot read [" + sentSize + "]");
					printingError = PRNx.STAT_CANNOT_READ;
					break;
				}
				if (l < 0) {
					break;
				}
				try {
					usbOS.write(data, 0, l);
				} catch (Exception x) {
					x.printStackTrace();
					log("cannot write [" + sentSize + "]");
					printingError = PRNx.STAT_CANNOT_WRITE;
					break;
				}
				sentSize += l;
			}
		} else {
			printingError = PRNx.STAT_CANNOT_GET_ENDPOINTS;
		}
		prnResponse.setError(printingError, false, null);
		return prnResponse;
	}


	/**
	 * Each public inquire method pairs with an Imp method. The Imp sends a two-byte command over
	 * the bulk streams, and the wrapper turns the raw BulkDataResponse into a PrinterResponse.
	 */
	public PrinterResponse	inquirePrinterStatus(int PRID) {
		BulkDataResponse response = inquirePrinterStatusImp(PRID);
		return response.makePrinterResponse();
	}

	public BulkDataResponse inquirePrinterStatusImp(int PRID) {
    	BulkDataRequest	request;
    	BulkDataResponse	response;
    	byte[]	outBuf;
		// The command bytes depend on the printer type. Types other than WS9900, XL9800 and I9000
		// get STAT_CANNOT_RESOLVE_DEVICE without any transfer.
		switch (printerType) {
			case WS9900:
			case XL9800:
				outBuf = new byte[] {0x05, 0x14};
				break;
			case I9000:
				outBuf = new byte[] {0x05, 0x0F};
				break;
			default:
				return new BulkDataResponse(PRID, PRNx.STAT_CANNOT_RESOLVE_DEVICE); // wrong printer type
		}
		// Asks for up to 20 reply bytes.
		request = new BulkDataRequest(PRID, outBuf, 20);
		response = performBulkRequest(request);
		return response;
	}


	public PrinterResponse	inquireAllPrinterStatus(int PRID) {
		BulkDataResponse response = inquireAllPrinterStatusImp(PRID);
		return response.makePrinterResponse();
	}

	public BulkDataResponse inquireAllPrinterStatusImp(int PRID) {
    	BulkDataRequest	request;
    	BulkDataResponse	response;
    	byte[]	outBuf;
		switch (printerType) {
			case WS9900:
			case XL9800:
				outBuf = new byte[] {0x05, 0x16};
				break;
			case I9000:
				outBuf = new byte[] {0x05, 0x14};
				break;
			default:
				return new BulkDataResponse(PRID, PRNx.STAT_CANNOT_RESOLVE_DEVICE); // wrong printer type
		}
		request = new BulkDataRequest(PRID, outBuf, 20);
		response = performBulkRequest(request);
		return response;
	}


	public PrinterResponse	inquirePrinterId(int PRID) {
		BulkDataResponse response = inquirePrinterIdImp(PRID);
		return response.makePrinterResponse();
	}

	/**
	 * The same command is sent for every printer type, with room for up to 256 reply bytes.
	 */
	public BulkDataResponse inquirePrinterIdImp(int PRID) {
    	BulkDataRequest	request;
    	BulkDataResponse	response;
    	byte[]	outBuf = new byte[] {0x05, 0x15};

		request = new BulkDataRequest(PRID, outBuf, 256);
		response = performBulkRequest(request);
		int	strLeng = -1;
		// A reply is accepted only when it has at least 3 bytes and a header of 0x06 then 0x15.
		// The third byte gives the text length, clipped to the bytes received. Example: rcIn 20
		// and a length byte of 12 give sizeCandidate 17, so 12 characters are read from offset 3.
		// The length byte is a signed Java byte, so values above 127 read as negative and produce
		// no string.
		int sizeCandidate = response.rcIn - 3;
		if (0 <= sizeCandidate && response.responseData[0] == 0x06 && response.responseData[1] == 0x15) {
			strLeng = response.responseData[2];
			if (strLeng > sizeCandidate) {
				strLeng = sizeCandidate;
			}
		}
		if (0 < strLeng) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < strLeng; i++) {
				s.append((char) response.responseData[i+3]);
			}
			response.stringValue = s.toString();
		}
		return response;
	}


	public PrinterResponse	inquireFWID(int PRID) {
		BulkDataResponse response = inquireFWIDImp(PRID);
		return response.makePrinterResponse();
	}

	/**
	 * With a 20-byte reply limit, at most 17 characters can come back.
	 */
	public BulkDataResponse		inquireFWIDImp(int PRID) {
		BulkDataRequest	request;
		BulkDataResponse	response;
		byte[]	outBuf = new byte[] {0x05, 0x22};

		request = new BulkDataRequest(PRID, outBuf, 20);
		response = performBulkRequest(request);
		int	strLeng = -1;
		int sizeCandidate = response.rcIn - 3;
		if (0 <= sizeCandidate && response.responseData[0] == 0x06 && response.responseData[1] == 0x22) {
			// The text length is the length byte minus 40, clipped to rcIn - 3. Characters are
			// read from offset 3. Example: a length byte of 48 gives 8 characters.
			strLeng = response.responseData[2] - 40;
			if (strLeng > sizeCandidate) {
				strLeng = sizeCandidate;
			}
		}
		if (0 < strLeng) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < strLeng; i++) {
				s.append((char) response.responseData[i+3]);
			}
			response.stringValue = s.toString();
		}
		return response;
	}

	/**
	 * Returns null rather than an error response when the type is null or is neither XL9800 nor
	 * WS9900. The request runs with a 1000 ms stream timeout.
	 */
	public BulkDataResponse		inquireSensorStatusImp(int PRID) {
		if (null == printerType) {
			log("null printerType");
			return null;
		}
		if (PRNx.PrinterType.XL9800 != printerType && PRNx.PrinterType.WS9900 != printerType) {
			log("Inquire Sensor status not supported in Ithaca9000");
			return null;
		}
		byte[] cmd = new byte[] {0x05, 0x16};
    	BulkDataRequest request = new BulkDataRequest(PRID, cmd, 32);
		return performBulkRequest(request, 1000);
	}

    /**
     * A timeout of -1 leaves the streams' own timeouts unchanged.
     */
    BulkDataResponse performBulkRequest(BulkDataRequest request) {
    	return performBulkRequest(request, -1);
	}

    BulkDataResponse performBulkRequest(BulkDataRequest request, int timeout) {
		assert null != request;
		if (! isOpen()) {
			return new BulkDataResponse(request).setErrorCode(PRNx.STAT_PRINTER_NOT_OPEN);
		}
		// New output and input streams are created for every request.
		USBOutputStream usbOS = createOutputStream();
		USBInputStream usbIS = createInputStream();
		if (timeout >= 0) {
			usbOS.setTimeout(timeout);
			usbIS.setTimeout(timeout);
		}
		return performBulkRequest(request, usbIS, usbOS);
	}

    /**
     * Writes the whole request, then performs one read into a buffer of inSize bytes, capped at
     * 256, and trims responseData to the count read. rcOut and rcIn record the byte counts, and
     * stringValue shows them as "(NN):" followed by the reply in hex.
     */
    BulkDataResponse performBulkRequest(BulkDataRequest request, USBInputStream usbIS, USBOutputStream usbOS) {
		assert null != request;
		assert null != usbIS;
		assert null != usbOS;
		BulkDataResponse response = new BulkDataResponse(request);

		if (! isOpen()) {
			return response.setErrorCode(PRNx.STAT_PRINTER_NOT_OPEN);
		}
		try {
			usbOS.write(request.requestData);
            response.rcOut = request.requestData.length;
		} catch (Exception e) {
			response.setErrorCode(PRNx.STAT_CANNOT_WRITE);
			return response;
		}
		// Example: inSize 20 gives a 20-byte buffer, and inSize 512 is capped at 256.
		byte[] inBuf = new byte[Math.min(request.inSize, 256)];
		try {
			response.rcIn = usbIS.read(inBuf);
			response.responseData = Utils.resizeBuffer(inBuf, response.rcIn);
		} catch (Exception e) {
			response.setErrorCode(PRNx.STAT_CANNOT_READ);
			return response;
		}
		if (response.rcIn < 0) {
			response.setErrorCode(PRNx.STAT_CANNOT_READ);
			return response;
		}
		response.stringValue = String.format("(%02d):", response.rcIn)
				+ Utils.hexBufferToStringShort(response.responseData);
		return response;
	}

	/**
	 * Sends the request's own requestType, request and value, with wIndex taken from the lowest
	 * PRID bit, into a 64-byte buffer. When nothing comes back, value holds the raw transfer
	 * result. Otherwise value becomes the first one to four reply bytes.
	 */
	synchronized PrinterResponse sendControlPipeRequest(ControlPipeRequest controlPipeRequest) {
		assert null != controlPipeRequest;
		int	PRID = controlPipeRequest.PRID;
		int	mechN = PRID & 1;
		PrinterResponse	prnResponse = new PrinterResponse(PRID);
		if (! isOpen()) {
			log("printer not open");
			prnResponse.setError(PRNx.STAT_PRINTER_NOT_OPEN
					, "printer not open");
			return prnResponse;
		}

		int     index = wIndex(mechN);
		int 	length	= 64;
		byte[]	buffer = new byte[length];
		int 	rc = controlTransfer(controlPipeRequest.requestType, controlPipeRequest.request
				, controlPipeRequest.value, index, buffer, length, CtrTransferTimeout);
		prnResponse.value = rc;
		if (rc > 0) {
			prnResponse.stringValue = controlPipeRequest.debugDescription()
					+ "--->" + Utils.hexBufferToString(buffer, rc);
			// Example: reply bytes 0x34 0x12 give 0x1234; when more than four bytes arrive, only
			// bytes 0 to 3 are used.
			int n = (rc > 4) ? 4 : rc;
			int value4b = 0;
			for (int i = 0; i < n; i++) { // bytes are little-endian
				int b = (buffer[i] & 0xFF) << (i * 8);
				value4b |= b;
			}
			prnResponse.value = value4b;
		}
		return prnResponse;
	}


	/**
	 * Passes straight to UsbDeviceConnection.controlTransfer, which returns the number of bytes
	 * transferred or a negative value on failure. Above debug level 1, the request fields and any
	 * returned bytes are logged.
	 */
	private	int		controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		int rc = connection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
		if (debugLevel > 1) {
			String bufStr = "";
			if (rc> 0) {
				bufStr = Utils.hexBufferToStringShort(buffer, 0, rc);
			}
			log(String.format("CTR(rqType:0x%02X, rq:0x%02X, val:0x%04X, idx:0x%04X, [%d]) --> %d "
					, requestType, request, value, index, length, rc) + bufStr);
		}
		return rc;
	}


	/**
	 * Debug snapshot taken only when DEBUG is set. It logs the seconds elapsed since theTimestamp,
	 * any change in byte 5 of an 8-byte sensor reply, and the port status byte, appending "*" when
	 * the status is not 0x18. A port status change logs a banner and restarts statCount.
	 */
	private void	_dbgStatus(int mechN) {
		float dt = (((float) (System.currentTimeMillis() - theTimestamp)) / 1000);
		String line = String.format("Sss_%03d(%2.2f): ", statCount, dt);
		PortStatus portStatus = getPortStatus(mechN);
		BulkDataResponse resp = inquireSensorStatusImp(mechN);
		assert null != portStatus;
		// A not-open port status ends the snapshot before any comparison or counter update.
		if (portStatus.returnCode == PRNx.STAT_PRINTER_NOT_OPEN) {
			log(line + "STAT_PRINTER_NOT_OPEN -- skip");
			return;
		}
		if (null == resp) {
			line = line + "(inquireSensorStatus == null)";
		} else {
			if (null != resp.responseData && 8 == resp.responseData.length) {
				int sensorStat = resp.responseData[5];
				boolean changed = (sensorStat != lastSensorStatus);
				if (changed) {
					line = line + String.format("%02X -> %02X", lastSensorStatus,  sensorStat);
					if (0 != (sensorStat & 1)) {
						line = line + " *";
					}
					lastSensorStatus = sensorStat;
				}
			}
		}
		if (null == portStatus) {
			line = line + " (getPortStatus == null)";
		} else {
			if (portStatus.returnCode == 0) {
					line = line + String.format(" [%02x]", portStatus.status);
					if (0x18 != portStatus.status) {
						line = line + "*";
					}
					if (portStatus.status != lastPortStatus) {
						log(String.format("******* CHANGE STATUS (%02x-->%02x)[%d]", lastPortStatus, portStatus.status, statCount));
						lastPortStatus = portStatus.status;
						statCount = 0;
					}
			} else {
				line = line + " (getPortStatus error):" + portStatus.debugDescription();
			}
			statCount++;
		}
			log(line);
	}

	/**
	 * Example: loop 7 with 1500 ms elapsed gives the prefix "Sss_007(1.50): ".
	 */
	private void	logW(int loop, long intime, String msg) {
		long	uptime = System.currentTimeMillis() - intime;
		float dt = ((float) uptime) / 1000;
		String line = String.format("Sss_%03d(%2.2f): ", loop, dt);
		log(line + msg);
	}

	private	static	final	String	TAG = "PrConn";
	/**
	 * Logs at debug priority under TAG, and only while debugLevel is above 0.
	 */
	private static	void	log(String msg) {
		if (debugLevel > 0) {
			Log.d(TAG, msg);
		}
	}

	enum	LabelStatus {
		ready
		, notReady
		, maybeReady
		, interrupt
		, error
	}

}
