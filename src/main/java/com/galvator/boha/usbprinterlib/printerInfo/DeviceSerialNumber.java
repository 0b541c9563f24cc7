/*
 * Carries a device serial number, or an error code with its text, as a Parcelable that can travel
 * inside an Android Message. makeMessage stores the object in a Bundle. The receiver rebuilds it
 * through CREATOR, which calls the Parcel constructor. The int constructor makes the error form,
 * with text left null.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.PRNx;

public class DeviceSerialNumber implements Parcelable
{
    public static final Parcelable.Creator<DeviceSerialNumber> CREATOR = new Parcelable.Creator<DeviceSerialNumber>()
    {
        public DeviceSerialNumber createFromParcel(Parcel source)
        {
            return new DeviceSerialNumber(source);
        }

        public DeviceSerialNumber[] newArray(int size)
        {
            return new DeviceSerialNumber[size];
        }
    };
    public final String text;
    public final int errorCode;
    public final String errorText;
    static final String PARCEL_KEY = "KEY_PRINT_PARAMETERS";

    public static final String filename = "DeviceInfo/serialnumber." + "txt";

    public DeviceSerialNumber(String short_text, int errCode, String errText)
    {
        text = short_text;
        errorCode = errCode;
        errorText = errText;
    }

    /**
     * An errorCode of 0 with a null errorText marks the success form.
     */
    public DeviceSerialNumber(String short_name)
    {
        text = short_name;
        errorCode = 0;
        errorText = null;
    }

    /**
     * Error form: text is null, and errorText is derived from the code by PRNx.StatusToString.
     */
    public DeviceSerialNumber(int errCode) {
        text = null;
        errorCode = errCode;
        errorText = PRNx.StatusToString(errorCode);
    }

    public Message makeMessage(int whatStatus) {
        Bundle bundle = new Bundle();
        // This literal matches PARCEL_KEY, so receivers can read the object back with that
        // constant.
        bundle.putParcelable("KEY_PRINT_PARAMETERS", this);
        // No target handler is set, so the caller must supply one when sending.
        Message msg = Message.obtain(null, whatStatus);
        msg.setData(bundle);
        msg.arg1 = 0;
        msg.arg2 = 0;

        return msg;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order (text, errorCode, errorText) must match the read order in the Parcel
     * constructor, or fields are read into the wrong slots.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(text);
        parcel.writeInt(errorCode);
        parcel.writeString(errorText);
    }

    protected DeviceSerialNumber(Parcel in) {
        text = in.readString();
        errorCode = in.readInt();
        errorText = in.readString();
    }

    public String toString() {
        return "DeviceSerialNumber{sn:" + text + " errorCode:" + errorCode + " errorText:" + errorText + "}";
    }
}
