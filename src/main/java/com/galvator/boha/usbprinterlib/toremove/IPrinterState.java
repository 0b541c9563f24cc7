/*
 * Parcelable view of one printer: its numeric id, a readiness State and the ids of its jobs.
 */
package com.galvator.boha.usbprinterlib.toremove;

import android.os.Parcelable;

import java.util.List;

public interface IPrinterState extends Parcelable {
    int getPRID();

    State getState();

    List<Integer> getJobIds();

    public enum State {
        NoPrinter,
        Ready,
        NotReady,
        Busy,
        Disabled
    }
}
