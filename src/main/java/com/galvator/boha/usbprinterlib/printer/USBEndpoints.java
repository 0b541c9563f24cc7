/*
 * Picks the in and out endpoints of a USB interface and holds them as a pair. create is the only
 * way to build one, and it returns null unless both directions are found.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

public class USBEndpoints {
	public final UsbEndpoint epIn;
	public final UsbEndpoint epOut;

	//------------------------------------------------------------
	private USBEndpoints(UsbEndpoint in, UsbEndpoint out) {
		epIn = in;
		epOut = out;
	}
	
	//------------------------------------------------------------
	// Returns non-null if success.
	public static USBEndpoints create(UsbInterface usbInterface) {

		if (usbInterface == null) {
			Log.d("USBEndpoints", "null usbInterface");
			return null;
		}

		int endpCount = usbInterface.getEndpointCount();

		// loop until verified to have two endpoints.
		UsbEndpoint epIn = null;
		UsbEndpoint epOut = null;

		// Every endpoint is checked, so when an interface has several in one direction, the last
		// one wins.
		for (int i = 0; i < endpCount; i++) {
			UsbEndpoint endp = usbInterface.getEndpoint(i);
			if (endp.getDirection() == UsbConstants.USB_DIR_IN) {
				epIn = endp;
			} else if (endp.getDirection() == UsbConstants.USB_DIR_OUT) {
				epOut = endp;
			}
		}

		boolean success = (epIn != null && epOut != null);

		return (success ? new USBEndpoints(epIn, epOut) : null);
	}
}
