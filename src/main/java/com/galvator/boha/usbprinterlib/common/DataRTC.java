/*
 * Carries a real-time clock value for one printer: the printer id, a time in milliseconds since
 * the epoch, and an error code with optional text. It travels inside a Message Bundle. toBundle
 * writes the four fields under Constants keys and fromMessage reads them back under the same keys,
 * so the two methods must change together. getDate yields a Date only for an error-free, positive
 * value.
 */
package com.galvator.boha.usbprinterlib.common;

import android.os.Bundle;
import android.os.Message;

import java.util.Date;

public class DataRTC {
    public int PRID;
    public long longValue;
    public int errorCode;
    public String errorString;

    public DataRTC(int PRID, long longValue, int errorCode, String errorString) {
        this.PRID = PRID;
        this.longValue = longValue;
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    /**
     * An empty instance uses PRID -1, no time, no error and no text.
     */
    public DataRTC() {
        PRID = -1;
        longValue = 0;
        errorCode = 0;
        errorString = null;
    }

    public DataRTC(int PRID, long longValue ) {
        this.PRID = PRID;
        this.longValue = longValue;
        this.errorCode = 0;
        this.errorString = null;
    }

    /**
     * Returns null for a null message or bundle. Keys missing from the Bundle read as 0 or null,
     * so PRID becomes 0 here, not the -1 of the empty constructor.
     */
    public static DataRTC fromMessage(Message message) {
        if (message == null) {
            return null;
        }
        Bundle dataBundle = message.getData();
        if (dataBundle == null) {
            return null;
        }
        final DataRTC dataRTC = new DataRTC();
        dataRTC.PRID = dataBundle.getInt(Constants.KEY_PRID);
        dataRTC.longValue = dataBundle.getLong(Constants.KEY_LONG_VALUE);
        // The error code shares KEY_INT_VALUE, not KEY_ERROR_CODE, and toBundle uses the same key.
        dataRTC.errorCode = dataBundle.getInt(Constants.KEY_INT_VALUE);
        dataRTC.errorString = dataBundle.getString(Constants.KEY_ERROR_STRING);
        return dataRTC;
    }

    public Date getDate() {
        // Example: errorCode 0 with longValue 0 gives null, as does any nonzero errorCode, even
        // with a positive time.
        return ((errorCode == 0) && (0 < longValue)) ? new Date(longValue) : null;
    }

    /**
     * Fills the caller's Bundle when given one, overwriting these four keys and leaving the
     * others, and creates a new one otherwise. The same Bundle is returned either way.
     */
    public Bundle toBundle(Bundle dataBundle) {
        if (dataBundle == null) {
            dataBundle = new Bundle();
        }
        dataBundle.putInt(Constants.KEY_PRID, PRID);
        dataBundle.putLong(Constants.KEY_LONG_VALUE, longValue);
        dataBundle.putInt(Constants.KEY_INT_VALUE, errorCode);
        dataBundle.putString(Constants.KEY_ERROR_STRING, errorString);
        return dataBundle;
    }

    /**
     * With an error, the time is printed only for positive codes: errorCode 2 with value 100
     * appends "100 err: (2)", while -5 with text "x" appends " err: (-5) 'x'".
     */
    public String debugDescription() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("DataRTC{ ");
        sb.append(Utils.PRID(PRID) + ": ");
        if (errorCode == 0) {
            sb.append("" + longValue);
        } else {
            if (0 < errorCode) {
                sb.append("" + longValue);
            }
            sb.append(" ");
            sb.append("err: (" + errorCode + ")");
            if (null != errorString) {
                sb.append(" '" + errorString + "'");
            }
        }
        sb.append(" }");
        return sb.toString();
    }

    @Override
    public String toString() {
        return debugDescription();
    }
}
