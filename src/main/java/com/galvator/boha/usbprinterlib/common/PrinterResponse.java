/*
 * Carries the outcome of one printer request, keyed by PRID and optionally a job, between
 * processes as a Parcelable inside an android Message. A sender fills success, value, strings and
 * job exit code, directly or through setError and the mark methods. makeMessage then bundles the
 * object under PARCEL_KEY, and the receiver rebuilds it with fromMessage through CREATOR and the
 * Parcel constructor. canRecover and the long value are not parcelled; makeMessage adds the long
 * to the bundle under its own key only when it was set.
 */
package com.galvator.boha.usbprinterlib.common;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

@SuppressWarnings("RedundantSuppression")
public class PrinterResponse implements Parcelable {
    public static final int JOB_EXIT_OK = 0;
    public static final int JOB_EXIT_CANCELLED = 1;
    public static final int JOB_EXIT_KILLED = 2;
    public static final int JOB_PAUSED = 3;
    /**
     * Written into every parcel right after jobExitCode; the reading constructor reads this int
     * and discards it.
     */
    private static final int impVersion = 100;
    public static final int JOB_UNDEFINED = -1;

    public final int PRID;
    public int jobId = JOB_UNDEFINED;
    public boolean success = true;
    public int value = 0;
    public int errorCode = 0;
    public String errorString;

    /**
     * Base responses have no payload and return null; Buffer overrides this to return the bytes
     * passed to setResult.
     */
    public byte[] getData() {
        return null;
    }

    public String stringValue;
    /** (internal) job's result code */
    private int jobExitCode = JOB_EXIT_OK;
    private long longValue = -1;
    private boolean isLongSet = false;
    private boolean canRecover = false;
    public PrinterStatusResponse printerStatusResponse;

    public PrinterResponse(int PRID) {
        //noinspection WeakerAccess
        this.PRID = PRID;
    }

    public PrinterResponse(int PRID, boolean success, int errorCode) {
        //noinspection WeakerAccess
        this.PRID = PRID;
        this.success = success;
        this.errorCode = errorCode;
    }

    static final String PARCEL_KEY = "KEY_PRINT_PARAMETERS";

    public static final Creator<PrinterResponse> CREATOR = new Creator<PrinterResponse>() {
        @Override
        public PrinterResponse createFromParcel(Parcel in) {
            return new PrinterResponse(in);
        }

        @Override
        public PrinterResponse[] newArray(int size) {
            return new PrinterResponse[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later field. The version int and nested status are read inside a try, so a
     * parcel ending after jobExitCode still yields a response with printerStatusResponse null.
     * longValue and canRecover come back at their defaults.
     */
    protected PrinterResponse(Parcel in) {
        PRID = in.readInt();
        jobId = in.readInt();
        value = in.readInt();
        success = in.readInt() != 0;
        errorCode = in.readInt();
        errorString = in.readString();
        stringValue = in.readString();
        jobExitCode = in.readInt();
        try {
            // parcel version
            in.readInt();
            printerStatusResponse = in.readParcelable(PrinterStatusResponse.class.getClassLoader());
        } catch (Exception x) {
        }
    }

    public String getTitle() {
        // For PRID 26 this gives "001a"; values above 0xffff print more than four digits.
        return String.format("%04x", PRID);
    }

    /**
     * Unlike parcelling, copies every field, including canRecover and the long value with its set
     * flag. The status object is copied through its own deepCopy and stays null when absent.
     */
    public PrinterResponse deepCopy() {
        PrinterResponse cp = new PrinterResponse(this.PRID, this.success, this.errorCode);
        cp.jobId = this.jobId;
        cp.value = this.value;
        cp.longValue = this.longValue;
        cp.isLongSet = this.isLongSet;
        cp.stringValue = this.stringValue;
        cp.errorString = this.errorString;
        cp.jobExitCode = this.jobExitCode;
        cp.canRecover = this.canRecover;
        if (null != printerStatusResponse) {
            cp.printerStatusResponse = printerStatusResponse.deepCopy();
        }
        return cp;
    }

    /**
     * Sets the class loader first so PrinterResponse and the nested status can be found when the
     * bundle is unparcelled. Yields null when nothing is stored under PARCEL_KEY, and does not
     * read the KEY_LONG_VALUE entry.
     */
    public static PrinterResponse fromMessage(Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(PrinterResponse.class.getClassLoader());
        return bundle.getParcelable(PARCEL_KEY);
    }

    public static PrinterResponse makeSuccess(int PRID) {
        return new PrinterResponse(PRID, true, 0);
    }

    /**
     * arg1 and arg2 repeat PRID and jobId so a handler can route the message without unparcelling
     * the bundle. The message gets no target handler; the caller sends it.
     */
    public Message makeMessage(int msgId) {
        final Bundle data = new Bundle();
        data.putParcelable(PARCEL_KEY, this);
        if (! this.isLongSet) {
        } else {
            // The long value travels outside the parcel and is added only after setLongValue; a
            // never-set or cleaned value leaves the key absent.
            data.putLong("KEY_LONG_VALUE", this.longValue);
        }
        Message msg = Message.obtain(null, msgId);
        msg.setData(data);
        msg.arg1 = PRID;
        msg.arg2 = jobId;
        return msg;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PRID);
        dest.writeInt(jobId);
        dest.writeInt(value);
        dest.writeInt(success ? 1 : 0);
        dest.writeInt(errorCode);
        dest.writeString(errorString);
        dest.writeString(stringValue);
        dest.writeInt(jobExitCode);
        dest.writeInt(impVersion);
        dest.writeParcelable(printerStatusResponse, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static PrinterResponse success(int PRID) {
        return new PrinterResponse(PRID, true, 0);
    }

    public static PrinterResponse error(int PRID) {
        return new PrinterResponse(PRID, false, 0);
    }

    /**
     * Shorthand that marks the error as not recoverable.
     */
    public void setError(int errorCode, String errorString) {
        setError(errorCode, false, errorString);
    }

    /**
     * success follows the sign of the code: -5 makes it false, while 0 or a positive code makes it
     * true. The text is PRNx.StatusToString(code), and a non-null detail is appended in
     * parentheses, so detail "jam" adds " (jam)".
     */
    public void setError(int errorCode, boolean canRecover, String errorString) {
        this.canRecover = canRecover;
        this.errorCode = errorCode;
        success = errorCode >= 0;
        this.errorString = PRNx.StatusToString(errorCode);
        if (null != errorString) {
            this.errorString += " ("+errorString+")";
        }
    }

    public int getJobExitCode() {
        return jobExitCode;
    }

    public void markJobCancelled() {
        jobExitCode = JOB_EXIT_CANCELLED;
    }

    public void markJobKilled() {
        jobExitCode = JOB_EXIT_KILLED;
    }

    public void markJobPaused() {
        jobExitCode = JOB_PAUSED;
    }

    public void setJobExitCode(int jobExitCode) {
        this.jobExitCode = jobExitCode;
    }

    public void setCanRecover(boolean canRecover) {
        this.canRecover = canRecover;
    }

    public boolean isCanRecover() {
        return canRecover;
    }

    public long getLongValue() {
        return longValue;
    }

    /**
     * The set flag decides whether makeMessage and debugDescription include the value;
     * cleanLongValue returns it to -1 and unset.
     */
    public void setLongValue(long longValue) {
        this.longValue = longValue;
        isLongSet = true;
    }

    public void cleanLongValue() {
        longValue = -1;
        isLongSet = false;
    }

    /**
     * Success shows value in hex and decimal, e.g. 26 gives "v:[0x001A:26];", or "v:[0]" for zero,
     * then optional string, status and long value. Failure shows only errorCode and errorString.
     */
    public String debugDescription() {
        final String prid = String.format("#%04x",PRID);
        String desc = "PR "+prid+", jId:"+Utils.JobIdString(jobId)+": ";
        if (success) {
            String vs = String.format("v:[0x%04X:%02d];",value,value);
            if (value == 0) {
                vs = "v:[0]";
            }
            desc += vs;
            if (stringValue != null) {
                desc += " <"+stringValue+">";
            }
            desc += " jec:"+jobExitCode;
            if (printerStatusResponse != null) {
                desc += " printerStatusResponse: {{" + printerStatusResponse.debugDescription() + "}}";
            }
            if (isLongSet) {
                desc += " L:"+longValue;
            }
        } else {
            desc += "error:" + errorCode + "; <" + errorString + ">";
        }
        desc += " jec:" + jobExitCode;
        return desc;
    }

    @Override
    public String toString() {
        return "PrinterResponse{" + debugDescription() + "}";
    }

    /**
     * Adds a raw byte payload and its return code; writeToParcel writes neither field, so they
     * exist only in the object that called setResult.
     */
    public static class  Buffer extends PrinterResponse {
        int returnCode = 0;
        byte[] buffer;

        public Buffer(int PRID) {
            super(PRID);
        }

        public void setResult(int returnCode, byte[] buffer) {
            this.returnCode = returnCode;
            this.buffer = buffer;
        }

        @Override
        public byte[] getData() {
            return buffer;
        }
    }
}
