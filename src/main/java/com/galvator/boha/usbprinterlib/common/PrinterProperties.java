/*
 * Immutable printer capabilities (horizontal and vertical resolution, and label width in dots)
 * passed between components as a Parcelable. createBundle stores an instance under PARCEL_KEY, and
 * fromMessage reads it back from a Message, returning null when the Message has no Bundle.
 */
package com.galvator.boha.usbprinterlib.common;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

public class PrinterProperties implements Parcelable {
    /* resolution of the printer in dpi */
    public final int dpiH;
    public final int dpiV;

    /* final label width (tphW) in dots */
    public final int tphW;

    public static final String PARCEL_KEY = "KEY_PRINT_PARAMETERS";

    public PrinterProperties(int dpiH, int dpiV, int tphW)
    {
        this.dpiH = dpiH;
        this.dpiV = dpiV;

        this.tphW = tphW;
    }

    public static PrinterProperties fromMessage(Message message)
    {
        Bundle bundle = message.getData();
        if(bundle == null)
            return null;

        // The class loader must be set before getParcelable so the Bundle can resolve this class.
        bundle.setClassLoader(PrinterProperties.class.getClassLoader());
        return bundle.getParcelable(PARCEL_KEY);
    }

    public Bundle createBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARCEL_KEY, this);
        return bundle;
    }

    //******************************************************************************
    // Parcelable stuff

    public static final Creator<PrinterProperties> CREATOR = new Creator<PrinterProperties>() {
        @Override
        public PrinterProperties createFromParcel(Parcel in) {
            return new PrinterProperties(in);
        }

        @Override
        public PrinterProperties[] newArray(int size) {
            return new PrinterProperties[size];
        }
    };

    /**
     * Reads dpiH, dpiV and tphW in the order writeToParcel writes them; changing one side alone
     * would silently swap values.
     */
    public PrinterProperties(Parcel in)
    {
        this.dpiH = in.readInt();
        this.dpiV = in.readInt();

        this.tphW = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeInt(this.dpiH);
        parcel.writeInt(this.dpiV);

        parcel.writeInt(this.tphW);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString() {
        // With 203, 203 and 832 this yields "PrinterProperties: {203x203 dpi, W:832px}";
        // shortDescription gives the same text without the wrapper.
        return String.format("PrinterProperties: {%dx%d dpi, W:%dpx}", this.dpiH, this.dpiV, this.tphW);
    }

    public String shortDescription() {
        return String.format("%dx%d dpi, W:%dpx", this.dpiH, this.dpiV, this.tphW);
    }

}
