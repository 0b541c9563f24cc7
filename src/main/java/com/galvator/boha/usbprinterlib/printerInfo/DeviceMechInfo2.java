/*
 * A print mechanism that carries its own PrinterProperties, used inside DeviceInfo2. It is
 * parcelled as the PRID, the position name, the nested PrinterProperties parcelable and a reserved
 * string. Its ordering compares it against DeviceMechInfo objects by PRID, and toV1 turns it into
 * a DeviceMechInfo without the properties.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.PrinterProperties;

public class DeviceMechInfo2 implements Parcelable, Comparable<DeviceMechInfo> {

    public final int PRID;
    public final DeviceInfo.MechPosition mechPosition;
    /**
     * May be null; DeviceInfo2.toV1 reads these properties from the first mechanism.
     */
    public final PrinterProperties printerProperties;

    public DeviceMechInfo2(int PRID, DeviceInfo.MechPosition mechPosition, PrinterProperties prop) {
        this.PRID = PRID;
        this.mechPosition = mechPosition;
        this.printerProperties = prop;
    }

    // short title: '0000.Left/Right/Single'
    public String getTitle() {
        return String.format("%04x.", PRID) + (mechPosition == null ? "?" : mechPosition.toString());
    }

    // parcelable
    public DeviceMechInfo2(Parcel in) {
        int inPRID = in.readInt();
        String mechStr = in.readString();
        DeviceInfo.MechPosition mechPos1 = null;
        // The empty string written for a null position fails valueOf, so the position is restored
        // as null.
        if (mechStr != null) try { mechPos1 = DeviceInfo.MechPosition.valueOf(mechStr); } catch (Exception e) { /* null */ };
        PRID = inPRID;
        mechPosition = mechPos1;
        // The PrinterProperties class loader is needed to create the nested parcelable.
        printerProperties = in.readParcelable(PrinterProperties.class.getClassLoader());
        // The reserved string comes back prefixed, e.g. "reserved" arrives as "[out]reserved".
        reservedStr = "[out]" + in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    static final String ivReservedStr = "reserved";
    private String reservedStr = ivReservedStr;
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(PRID);
        parcel.writeString( mechPosition == null ? "" : mechPosition.name());
        // The flags are passed on to the nested properties write.
        parcel.writeParcelable(printerProperties, flags);
        parcel.writeString(reservedStr);
    }

    public static final Parcelable.Creator<DeviceMechInfo2> CREATOR = new Parcelable.Creator<DeviceMechInfo2>() {
        public DeviceMechInfo2 createFromParcel(Parcel in) {
            return new DeviceMechInfo2(in);
        }
        public DeviceMechInfo2[] newArray(int size) {
            return new DeviceMechInfo2[size];
        }
    };

    public String debugDescription() {
        return String.format("#%02x ", PRID) + mechPosition;
    }

    @Override
    public int compareTo(DeviceMechInfo other) {
        if (other == null) return -1;
        // Negative PRIDs are equal to each other and rank after non-negative ones.
        if (PRID < 0 && other.PRID < 0) return 0;
        if (PRID < 0) return 1;
        if (other.PRID < 0) return -1;
        return PRID == other.PRID ? 0 : PRID < other.PRID ? -1 : 1;
    }

    // compatibility
    public DeviceMechInfo toV1() {
        // Drops printerProperties, since the older mechanism type has no field for them.
        return new DeviceMechInfo(PRID, mechPosition);
    }

    @Override
    public String toString() {
        return String.format("DMech#%04x ", PRID) + mechPosition;
    }
}
