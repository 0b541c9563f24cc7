/*
 * One print job for a printer id. It holds an image either as a Bitmap or, after writeToFile, as a
 * read-only descriptor to a PNG copy, plus a copy count, continuous flag, creation time and tag.
 * makeMessage wraps the job in a Message Bundle, and fromMessage unwraps it through the Parcelable
 * CREATOR. Calling writeToFile before sending lets the parcel carry the descriptor instead of
 * pixels. The parcel starts with a format version, so a reader accepts parcels with or without the
 * descriptor tail.
 */
package com.galvator.boha.usbprinterlib.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import com.galvator.boha.usbprinterlib.interfaces.IPrintJob;

import java.io.File;
import java.io.FileOutputStream;

public final class PrintJobParcel implements Parcelable, IPrintJob {
    private Bitmap bitmap;
    private ParcelFileDescriptor parcelFileDescriptor;

    public final int PRID;
    private int copyNumber = 1;
    public boolean isContinuous;
    public final long timestamp;
    public String sTag;

    static final String PARCEL_KEY = "KEY_PRINT_PARAMETERS";
    /**
     * Version 100 parcels end after the tag; version 101 parcels add a descriptor flag and, when
     * it is set, the descriptor.
     */
    static final int impVersion = 100;
    static final int impVersion2 = 101;


    public Bitmap getBitmap()
    {
        return bitmap;
    }


    /**
     * Compresses the bitmap into a temporary PNG in the cache directory, opens it read-only
     * through the ContentResolver, then drops the bitmap. It returns false if the file cannot be
     * created, written or opened; the file is removed only at VM exit.
     */
    public boolean writeToFile(Context context)
    {
        if(bitmap == null)
            throw new AssertionError();
		if(bitmap == null) {
            log("error: null bmp");
			return false;
		}

        File tmpDir = context.getCacheDir();
        File file;

        try
        {
            file = File.createTempFile("lab", ".png", tmpDir);
            file.deleteOnExit();
        }
        catch (Exception x) {
            log("error: cannot create tmp file");
            x.printStackTrace();
            return false;
        }


        FileOutputStream out;
        try
        {
            out = new FileOutputStream(file);
            // Quality 100 has no effect here, because PNG is lossless.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { out.close(); return false; }
        }
        catch (Exception x)
        {
            x.printStackTrace();
            return false;
        }


        final Uri bmpUri = Uri.fromFile(file);
        try
        {
            this.parcelFileDescriptor = context.getContentResolver().openFileDescriptor(bmpUri, "r");
        }
        catch(Exception x)
        {
            x.printStackTrace();
            return false;
        }
        finally {
            try {
                out.close();
            }catch(Exception xx){}
        }

        // Cleared only after the descriptor is open, so a failure in any earlier step leaves the
        // bitmap for another attempt.
        bitmap = null;

        return true;
    }

    public ParcelFileDescriptor getFD()
    {
        return parcelFileDescriptor;
    }

    /**
     * A job counts as valid with either source; a job built with a null bitmap and no descriptor
     * does not.
     */
    public boolean isValid()
    {
            if (parcelFileDescriptor != null) {
                return true;
            }

            if (bitmap != null) {
                return true;
            }

        return false;
    }

    public boolean hasFD(){
        return parcelFileDescriptor != null;
    }

    /**
     * The field is set to null after closing, so a second call does nothing and hasFD then reports
     * false.
     */
    public void closeFD()
    {
        if(parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            }catch(Exception x){x.printStackTrace();}
            parcelFileDescriptor = null;
        }
    }


    /****************************************************************************
     * IPrintJob methods
     ****************************************************************************/

    @Override
    public void setCopyNumber(int number)
    {
        this.copyNumber = number;
    }

    @Override
    public int getCopyNumber()
    {
        return this.copyNumber;
    }

    @Override
    public int getJobID()
    {
        // No job id is tracked; every job reports -1.
        return -1;
    }

    @Override
    public int getPRID()
    {
        return PRID;
    }



    @Override
    public boolean isContinuous()
    {
        return isContinuous;
    }

    @Override
    public void setIsContinuous(boolean isContinuous)
    {
        this.isContinuous = isContinuous;
    }

    @Override
    public Message makeMessage(int command)
    {
        Message message = Message.obtain(null, command);
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARCEL_KEY, this);
        message.setData(bundle);
        // arg1 carries the PRID, so a handler can route the message without unparcelling the
        // Bundle.
        message.arg1 = this.PRID;

        return message;
    }


    //***********************************************************************************
    // Parcelable

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The version comes first so the reader knows whether the descriptor tail follows; the
        // remaining fields are written in the order the Parcel constructor reads them.
        parcel.writeInt(impVersion2);
        parcel.writeInt(this.PRID);
        parcel.writeInt(this.copyNumber);
        parcel.writeParcelable(this.bitmap, flags);
        parcel.writeInt(this.isContinuous ? 1 : 0);
        parcel.writeLong(this.timestamp);
        parcel.writeString(this.sTag);
        if( this.parcelFileDescriptor != null ) {
            parcel.writeInt(1);
            // With PARCELABLE_WRITE_RETURN_VALUE, ParcelFileDescriptor closes its own descriptor
            // once written, so this job's local descriptor cannot be used after parcelling.
            this.parcelFileDescriptor.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else
            parcel.writeInt(0);
    }

    public static final Creator<PrintJobParcel> CREATOR = new Creator<PrintJobParcel>() {
        @Override
        public PrintJobParcel createFromParcel(Parcel in) {
            return new PrintJobParcel(in);
        }

        @Override
        public PrintJobParcel[] newArray(int size) {
            return new PrintJobParcel[size];
        }
    };



    /*********************************************************************************
     * Constructors
     *********************************************************************************/

    public PrintJobParcel(int PRID, Bitmap bitmap, boolean isContinuous)
    {
        this.bitmap = bitmap;
        this.PRID = PRID;
        this.isContinuous = isContinuous;
        // Creation time in milliseconds; it survives parcelling, so a received job still reports
        // when the sender built it.
        this.timestamp = System.currentTimeMillis();
        this.parcelFileDescriptor = null;
    }


    protected PrintJobParcel(Parcel in)
    {
        int inParcelVersion = in.readInt();

        this.PRID = in.readInt();
        this.copyNumber = in.readInt();
        this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        this.isContinuous = in.readInt() != 0;
        this.timestamp = in.readLong();
        this.sTag = in.readString();

        // Version 100 parcels skip this read and leave parcelFileDescriptor null.
        if( inParcelVersion >= PrintJobParcel.impVersion2) {
            boolean hasFD = in.readInt() != 0;
            if (hasFD)
                this.parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(in);
        }
    }


    public static PrintJobParcel fromMessage(Message message)
    {
        Bundle resultBundle = message.getData();
        resultBundle.setClassLoader(PrintJobParcel.class.getClassLoader());
        return resultBundle.getParcelable(PrintJobParcel.PARCEL_KEY);
    }


    private void log(String msg)
    {
        Log.d("PrintJobParcel", msg);
    }


    public String debugDescription()
    {
        return "PrintJobParcel: " + this.PRID + "; cp:" + this.copyNumber + ";";
    }
}
