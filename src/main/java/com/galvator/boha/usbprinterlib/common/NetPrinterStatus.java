/*
 * Carries a printer result across processes as a Parcelable: an integer result code plus raw
 * status bytes. When the code is 0, the accessors read fixed positions of rawStatus for the left
 * or right internal printer; otherwise they return -1. fromMessage reads an instance back from a
 * Message Bundle under PARCEL_KEY.
 */
package com.galvator.boha.usbprinterlib.common;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

public class NetPrinterStatus implements Parcelable {
    int errorCode = PRNx.STAT_UNDEFINED;
    byte[] rawStatus = null;

    public static final String PARCEL_KEY = "KEY_PRINT_PARAMETERS";



    public NetPrinterStatus(int errorCode, byte[] rawStatus)
    {
        this.errorCode = errorCode;
        this.rawStatus = rawStatus;
    }

    /**
     * A length of 0 stands for a null array, so an empty rawStatus comes back as null.
     */
    private NetPrinterStatus(Parcel in)
    {
        /* Deserialization. Should read variables in the same order as in writeToParcel() !!! */
        this.errorCode = in.readInt();

        int bufSize = in.readInt();
        if( bufSize > 0 )
        {
            byte[] buf = new byte[bufSize];
            in.readByteArray(buf);

            this.rawStatus = buf;
        }
    }

    public boolean isSuccess()
    {
        return errorCode == 0;
    }

    /* PRID: left==1, right==0 */
    public int getStatusByte(int PRID)
    {
        // Left reads rawStatus[3] and right reads rawStatus[0]; any other PRID, or a non-zero
        // code, gives -1. On success, rawStatus must hold at least 4 bytes.
        if( isSuccess() ) {
            if( PRID == PRNx.Device.PRID_INTERNAL_LEFT ) return rawStatus[3] & 0xFF;
            if( PRID == PRNx.Device.PRID_INTERNAL_RIGHT) return rawStatus[0] & 0xFF;
        }
        return -1;
    }

    public int getTOF(int PRID)
    {
        // TOF sits two bytes after each printer's status byte: index 5 for left and index 2 for
        // right, so rawStatus needs 6 bytes here.
        if( isSuccess() ) {
            if( PRID == PRNx.Device.PRID_INTERNAL_LEFT)  return rawStatus[5] & 0xFF;
            if( PRID == PRNx.Device.PRID_INTERNAL_RIGHT) return rawStatus[2] & 0xFF;
        }
        return -1;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        /* Serialization. Should write variables in the same order as in deserialization constructor !!! */
        dest.writeInt(this.errorCode);
        {
            // Writing the length first lets the reader size its array before readByteArray.
            int bufSize = this.rawStatus == null ? 0 : this.rawStatus.length;
            dest.writeInt(bufSize);
            if( bufSize > 0 ) dest.writeByteArray(this.rawStatus);
        }
    }

    public static final Creator<NetPrinterStatus> CREATOR
            = new Creator<NetPrinterStatus>() {
        public NetPrinterStatus createFromParcel(Parcel in) {
            return new NetPrinterStatus(in);
        }

        public NetPrinterStatus[] newArray(int size) {
            return new NetPrinterStatus[size];
        }
    };


    //************************************************************************
    // Debug

    public String debugDescription()
    {
        if( isSuccess() ) {
            return "NetPrinterStatus { success; " + Utils.hexBufferToStringShort(rawStatus) + "}";
        }else{
            return "NetPrinterStatus { " + PRNx.StatusToString(errorCode) + "; " + Utils.hexBufferToStringShort(rawStatus) + "}";
        }
    }


    //************************************************************************
    // Message helper

    public static NetPrinterStatus fromMessage(Message message)
    {
        Bundle resultBundle = message.getData();
        // The class loader must be set before getParcelable so the Bundle can find the custom
        // class while unparcelling.
        resultBundle.setClassLoader(PrinterResponse.class.getClassLoader());
        return resultBundle.getParcelable(PARCEL_KEY);
    }



}
