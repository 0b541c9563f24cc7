package com.galvator.boha.usbprinterlib.interfaces;

import android.os.Message;

/**
 * A print job handed to IPrintProxy.print, which turns itself into a Message when it is sent.
 */
public interface IPrintJob {
    /** Print Resource ID of the printer */
    int getPRID();
    int getJobID();
    void setCopyNumber(int copyNumber);
    int getCopyNumber();

    boolean isContinuous();
    void setIsContinuous(boolean isContinuous);

    /** Create a Message instance from this Print Job object */
    Message makeMessage(int whatMsg);
}
