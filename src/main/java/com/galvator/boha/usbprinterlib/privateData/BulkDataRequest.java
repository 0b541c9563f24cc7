/*
 * Carries one bulk transfer request between processes as a Parcelable inside an
 * android.os.Message: an id, the outgoing bytes and an expected response size. makeMessage wraps
 * the object in a Bundle under PARCEL_KEY, and fromMessage unwraps it. writeToParcel and the
 * Parcel constructor must keep the same field order: id, length, bytes, inSize.
 */
package com.galvator.boha.usbprinterlib.privateData;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.Utils;

public class BulkDataRequest implements Parcelable {

    public final int PRID;
    public final byte[] requestData;
    public final int inSize;

    public BulkDataRequest(int PRID, byte[] data, int expectedResponseSize) {
        this.PRID = PRID;
        // A null payload becomes an empty array, so requestData is never null after this
        // constructor.
        requestData = data != null ? data : new byte[0];
        inSize = expectedResponseSize;
    }

    private BulkDataRequest(Parcel in) {
        PRID = in.readInt();
        // The length written before the array lets this allocate an array of exactly the size that
        // readByteArray checks against.
        int size = in.readInt();
        byte[] data = new byte[size];
        in.readByteArray(data);
        requestData = data;
        inSize = in.readInt();
    }

    public Message makeMessage() {
        Message message = Message.obtain(null, Constants.MESSAGE_BULK_DATA_REQUEST);
        Bundle data = new Bundle();
        data.putParcelable(PARCEL_KEY, this);
        message.setData(data);
        // The id is also copied to arg1 so a receiver can read it without unparceling the Bundle.
        message.arg1 = PRID;
        return message;
    }

    /**
     * ControlPipeRequest uses the same key string, so the message type is what tells the two
     * apart.
     */
    static final String PARCEL_KEY = "KEY_REQUEST_PARAMETERS";
    public static BulkDataRequest fromMessage(final Message message) {
        Bundle resultBundle = message.getData();
        // Setting the class loader lets getParcelable find CREATOR when the Bundle arrived from
        // another process; the call returns null if the key is absent.
        resultBundle.setClassLoader(BulkDataRequest.class.getClassLoader());
        return resultBundle.getParcelable(PARCEL_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(PRID);
        int size = requestData==null ? 0 : requestData.length;
        parcel.writeInt(size);
        byte[] src = requestData != null ? requestData : new byte[0];
        parcel.writeByteArray(src);
        parcel.writeInt(inSize);
    }

    public static final Parcelable.Creator<BulkDataRequest> CREATOR = new Parcelable.Creator<BulkDataRequest>() {
        public BulkDataRequest createFromParcel(Parcel in) {
            return new BulkDataRequest(in);
        }

        public BulkDataRequest[] newArray(int size) {
            return new BulkDataRequest[size];
        }
    };

    public String debugDescription() {
        String ds = String.format("BulkDataRequest #%d ", PRID);
        ds += Utils.hexBufferToString(requestData);
        return ds;
    }
}
