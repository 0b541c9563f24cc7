/*
 * Print job that hands a file to the printer service as an open ParcelFileDescriptor, together
 * with the printer id, creation time and a tag. It is marshalled through Parcelable: writeToParcel
 * writes a version int, PRID, timestamp, tag and descriptor, and the Parcel constructor reads them
 * back in that same order. makeMessage wraps the job in a Message Bundle under PARCEL_KEY, and
 * fromMessage unwraps it on the receiving side. Job id, copy number and continuous mode are fixed
 * values, and their setters do nothing.
 */
package com.galvator.boha.usbprinterlib.common;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.interfaces.IPrintJob;

public final class FileJobParcel implements Parcelable, IPrintJob {
    /**
     * Same string as Constants.KEY_PRINT_PARAMETERS; makeMessage and fromMessage both depend on
     * it.
     */
    static final String PARCEL_KEY = "KEY_PRINT_PARAMETERS";


    public final int PRID;
    public final long timestamp;
    public final ParcelFileDescriptor parcelFileDescriptor;
    /**
     * Not set by the public constructor, so it stays null until a caller assigns it;
     * Parcel.writeString accepts null.
     */
    public String sTag;


    // ------------------------------------------------------------------
    // Marshalling (marshaling, serialization, parceling)
    // ------------------------------------------------------------------
    static final int impVersion = 100;

    @Override
    public int describeContents() {
        return 0;
    }

    protected FileJobParcel(Parcel in) {
        // The first int is the version written by writeToParcel. It is read only to move past it,
        // and each later read must follow the write order exactly.
        in.readInt();   // reserved for later use
        PRID = in.readInt();
        timestamp = in.readLong();
        sTag = in.readString();
        // The descriptor is read last, matching its position in writeToParcel.
        parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(impVersion);    // impVersion - for further usage
        parcel.writeInt(PRID);
        parcel.writeLong(timestamp);
        parcel.writeString(sTag);
        // The PARCELABLE_WRITE_RETURN_VALUE flag lets the descriptor close its own copy once
        // written, so this object's descriptor should not be used after it has been parceled.
        parcelFileDescriptor.writeToParcel(parcel, ParcelFileDescriptor.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static final Parcelable.Creator<FileJobParcel> CREATOR = new Parcelable.Creator<FileJobParcel>() {
        @Override
        public FileJobParcel createFromParcel(Parcel in) {
            return new FileJobParcel(in);
        }

        @Override
        public FileJobParcel[] newArray(int size) {
            return new FileJobParcel[size];
        }
    };

    // ------------------------------------------------------------------

    public static FileJobParcel fromMessage(Message message) {
        // The class loader must be set before getParcelable, or the Bundle cannot find
        // FileJobParcel to rebuild it. The result is null when the key is absent.
        final Bundle bundleData = message.getData();
        bundleData.setClassLoader(FileJobParcel.class.getClassLoader());
        return bundleData.getParcelable(FileJobParcel.PARCEL_KEY);
    }

    @Override
    public int getJobID() {
        // Always -1, so a file job never carries a service-assigned id.
        return Constants.JOBID_UNDEFINED;
    }

    @Override
    public int getPRID() {
        return PRID;
    }

    @Override
    public int getCopyNumber() {
        // Always 0, and setCopyNumber below ignores its argument.
        return 0;
    }

    @Override
    public void setCopyNumber(int copyNumber) {
    }

    @Override
    public boolean isContinuous() {
        return false;
    }

    @Override
    public void setIsContinuous(boolean isContinuous) {
    }

    @Override
    public Message makeMessage(int msgType) {
        // The Message has no target Handler. arg1 repeats the PRID so a receiver can route by
        // printer without unparceling the Bundle.
        final Message message = Message.obtain(null, msgType);
        final Bundle data = new Bundle();
        data.putParcelable(PARCEL_KEY, this);
        message.setData(data);
        message.arg1 = this.PRID;
        return message;
    }

    public FileJobParcel(int PRID, ParcelFileDescriptor pfd) throws Exception {
        this.PRID = PRID;
        parcelFileDescriptor = pfd;
        // The timestamp is taken once, when the job is built here, and parceling carries it across
        // unchanged.
        timestamp = System.currentTimeMillis();
    }

    public String debugDescription() {
        // %04x gives lowercase hex padded to four digits, so PRID 26 prints as "FileJobParcel:
        // 001a".
        return String.format("FileJobParcel: %04x", PRID);
    }
}
