/*
 * Turns an NsdManager state or failure code into its constant name as text; any code not listed
 * gives "undefined error".
 */
package com.galvator.boha.usbprinterlib.wireless.managers.helpers;

import android.net.nsd.NsdManager;

public class NetServiceError {

	public static  String getErrorCodeString(int errCode)
	{
		switch (errCode)
		{
			case NsdManager.NSD_STATE_DISABLED:
				return "NSD_STATE_DISABLED";
			case NsdManager.NSD_STATE_ENABLED:
				return "NSD_STATE_ENABLED";
			case NsdManager.FAILURE_ALREADY_ACTIVE:
				return "FAILURE_ALREADY_ACTIVE";
			case NsdManager.FAILURE_MAX_LIMIT:
				return "FAILURE_MAX_LIMIT";
			case NsdManager.FAILURE_INTERNAL_ERROR:
				return  "FAILURE_INTERNAL_ERROR";
			default:
				return "undefined error";
		}
	}
	
}
