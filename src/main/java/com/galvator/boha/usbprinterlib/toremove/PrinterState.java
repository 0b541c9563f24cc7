/*
 * Mutable IPrinterState that is passed between components inside a Message bundle. createBundle
 * stores the object under PARCEL_KEY and fromMessage reads it back. In between, Android flattens
 * it with writeToParcel and rebuilds it through CREATOR and the private Parcel constructor, so
 * both must handle the fields in the same order. A new instance starts at NoPrinter with an empty
 * job list.
 */
package com.galvator.boha.usbprinterlib.toremove;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class PrinterState implements IPrinterState, Parcelable {
    public static final Parcelable.Creator<PrinterState> CREATOR
            = new Parcelable.Creator<PrinterState>() {
        public PrinterState createFromParcel(Parcel in) {
            return new PrinterState(in);
        }

        public PrinterState[] newArray(int size) {
            return new PrinterState[size];
        }
    };
    /**
     * Bundle key shared by createBundle and fromMessage; both sides must use it or the lookup
     * finds nothing.
     */
    public static final String PARCEL_KEY = "KEY_PRINT_PARAMETERS";
    public final int PRID;
    IPrinterState.State state = IPrinterState.State.NoPrinter;
    List<Integer> jobIds = new ArrayList<>();

    public PrinterState(int PRID) {
        this.PRID = PRID;
    }

    private PrinterState(Parcel in) {
        PRID = in.readInt();
        try {
            // A null state is written as an empty string, which makes valueOf throw, so the state
            // stays at its default NoPrinter.
            state = IPrinterState.State.valueOf(in.readString());
        } catch (Exception ignored) {
        }
        in.readList(jobIds, Integer.class.getClassLoader());
    }

    public static PrinterState fromMessage(Message message) {
        // construct state from message bundle
        final Bundle resultBundle = message.getData();
        // Without this loader the bundle may not find the PrinterState class when it unparcels the
        // entry.
        resultBundle.setClassLoader(PrinterState.class.getClassLoader());
        return resultBundle.getParcelable(PARCEL_KEY);
    }

    public Bundle createBundle() {
        // create a message bundle containing the state
        final Bundle bundle = new Bundle();
        bundle.putParcelable(PrinterState.PARCEL_KEY, this);
        return bundle;
    }

    public int getPRID() {
        return PRID;
    }

    public State getState() {
        return state;
    }

    public void setState(IPrinterState.State state) {
        this.state = state;
    }

    public List<Integer> getJobIds() {
        return jobIds;
    }

    public void setJobIds(List<Integer> jobIds) {
        this.jobIds = jobIds;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(PRID);
        parcel.writeString(state == null ? "" : state.toString());
        // A null list is sent as empty, so the receiver's jobIds is always a list.
        parcel.writeList((jobIds == null ? new ArrayList<>() : jobIds));
    }
}
