/*
 * Describes one USB control transfer (request type, request and value) tagged with a request id,
 * and ships it inside an android.os.Message as a Parcelable. makeMessage puts it in a Bundle under
 * PARCEL_KEY with the id in arg1, and fromMessage takes it back out. writeToParcel writes the four
 * ints in the same order the Parcel constructor reads them.
 */
package com.galvator.boha.usbprinterlib.privateData;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.Constants;

public final class ControlPipeRequest implements Parcelable {

    public final int PRID;
    public final int requestType;
    public final int request;
    public final int value;

    public ControlPipeRequest(final int PRID, final int requestType, final int request, final int value) {
        this.PRID = PRID;
        this.requestType = requestType;
        this.request = request;
        this.value = value;
    }

    /**
     * Only request and value vary; the request type is fixed to the value below.
     */
    public static ControlPipeRequest vendorRequest(final int PRID, final int request, final int value) {
        // 193 = 0xC1: device-to-host, vendor type, interface recipient
        return new ControlPipeRequest(
                PRID,
                193,
                request,
                value);
    }

    protected ControlPipeRequest(Parcel in) {
        PRID = in.readInt();
        requestType = in.readInt();
        request = in.readInt();
        value = in.readInt();
    }

    static final String PARCEL_KEY = "KEY_REQUEST_PARAMETERS";
    public static ControlPipeRequest fromMessage(final Message message) {
        Bundle resultBundle = message.getData();
        // Without the class loader, getParcelable could not resolve CREATOR for a Bundle
        // unparceled in another process; a missing key yields null.
        resultBundle.setClassLoader(ControlPipeRequest.class.getClassLoader());
        return resultBundle.getParcelable(PARCEL_KEY);
    }

    public Message makeMessage() {
        Message message = Message.obtain(null, Constants.MESSAGE_CONTROL_PIPE_REQUEST);
        Bundle data = new Bundle();
        data.putParcelable(PARCEL_KEY, this);
        message.setData(data);
        message.arg1 = PRID;
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(PRID);
        parcel.writeInt(requestType);
        parcel.writeInt(request);
        parcel.writeInt(value);
    }

    public static final Creator<ControlPipeRequest> CREATOR = new Creator<ControlPipeRequest>() {

        public ControlPipeRequest createFromParcel(Parcel source) {
            return new ControlPipeRequest(source);
        }

        public ControlPipeRequest[] newArray(int size) {
            return new ControlPipeRequest[size];
        }
    };

    public String debugDescription() {
        // For PRID 4, requestType 193, request 1 and value 0 this gives "ControlPipeRequest #4
        // {0xC1:0x01:0x0000}"; values wider than the padding print more hex digits.
        return String.format("ControlPipeRequest #%d {0x%02X:0x%02X:0x%04X}", PRID, requestType, request, value);
    }
}
