/*
 * Adds a serial number, and the error code from reading it, to SystemInfo, and sends them through
 * the same Message and Parcel path as the base class. The parcel holds the base layout followed by
 * the serial string and error code, so the base field order must stay fixed for these to be read
 * correctly. toSystemInfo turns the object back into a plain SystemInfo.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;

public class SystemInfoEx extends SystemInfo {


    protected String serialNumber;
    protected int serialNumberErrorCode;

    public SystemInfoEx(
            Version serviceVersion, Version libVersion, IConfiguration.BuildInfo buildInfo, String versionName, int versionCode,
            String serialNumber, int serialNumberErrorCode) {

        super(serviceVersion, libVersion, buildInfo, versionName, versionCode);

        this.serialNumber = serialNumber;
        this.serialNumberErrorCode = serialNumberErrorCode;
    }

    /**
     * Takes the text and error code from the given content and discards its error text; a null
     * argument leaves both fields unchanged.
     */
    public void setSerialNumberInfo(TextFileContent snData) {
        if (snData != null) {
            this.serialNumber = snData.text;
            this.serialNumberErrorCode = snData.errorCode;
        }
    }

    /**
     * Builds a new TextFileContent on each call, with null error text because none is stored here.
     */
    public TextFileContent getSerialNumberInfo() {
        return new TextFileContent(serialNumber, serialNumberErrorCode, null);
    }

    public int getSerialNumberErrorCode() {
        return serialNumberErrorCode;
    }
    public String getSerialNumber() { return serialNumber; }

    /**
     * The copy shares the same Version and BuildInfo references and drops the serial fields. The
     * operation mode is set explicitly because the constructor leaves it null.
     */
    public SystemInfo toSystemInfo() {
        SystemInfo sinfo = new SystemInfo(this.serviceVersion, this.libVersion, this.buildInfo, this.versionName, this.versionCode);
        sinfo.setOperationMode(this.operationMode);
        return sinfo;       // non ex-version
    }

    // parcelable interface


    public static final Creator<SystemInfoEx> CREATOR = new Creator<SystemInfoEx>() {
        @Override
        public SystemInfoEx createFromParcel(Parcel in) {
            return new SystemInfoEx(in);
        }

        @Override
        public SystemInfoEx[] newArray(int size) {
            return new SystemInfoEx[size];
        }
    };

    /**
     * Reached through this class's CREATOR, which Android picks from the class name stored in the
     * parcel. The base constructor consumes the SystemInfo fields first, then the serial fields
     * are read in the order writeToParcel writes them.
     */
    protected SystemInfoEx(Parcel in) {

        super(in);

        serialNumber = in.readString();
        serialNumberErrorCode = in.readInt();
    }

    // parcelable interface

    @Override
    public int describeContents() {
        return 0;
    }

    // messages

    @Override
    public Message writeMessage(Message message) {
        return super.writeMessage(message);
    }

    /**
     * Uses the inherited PARCEL_KEY, so it reads what writeMessage stored, with this class's
     * loader set for unparcelling.
     */
    public static SystemInfoEx fromMessage(Message message) {

        Bundle bundle = message.getData();

        bundle.setClassLoader(SystemInfoEx.class.getClassLoader());

        return bundle.getParcelable(PARCEL_KEY);
    }

    // parcelable interface
    @Override
    public void writeToParcel(Parcel parcel, int i) {

        super.writeToParcel(parcel, i);

        parcel.writeString(serialNumber);
        parcel.writeInt(serialNumberErrorCode);
    }

}
