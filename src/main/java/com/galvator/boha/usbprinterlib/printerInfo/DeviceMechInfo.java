/*
 * A single print mechanism of a device, holding an immutable PRID and a left, right or single
 * position. It is parcelled as the PRID followed by the position name, orders by PRID with
 * negative values last, and shows the PRID in hex in its titles and log strings.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceMechInfo implements Parcelable, Comparable<DeviceMechInfo> {

    public final int PRID;
    public final DeviceInfo.MechPosition mechPosition;

    public DeviceMechInfo(int PRID, DeviceInfo.MechPosition mechPosition) {
        this.PRID = PRID;
        this.mechPosition = mechPosition;
    }

    // short title: '0000.Left/Right/Single'
    public String getTitle() {
        // Example: PRID 0x11 at Left gives "0011.Left"; a null position prints "?".
        return String.format("%04x.", PRID) + (mechPosition == null ? "?" : mechPosition.toString());
    }

    // parcelable
    public DeviceMechInfo(Parcel in) {
        int inPRID = in.readInt();
        String mechStr = in.readString();
        DeviceInfo.MechPosition mechPos1 = null;
        // The empty string written for a null position fails valueOf, so the position is restored
        // as null.
        if (mechStr != null) try { mechPos1 = DeviceInfo.MechPosition.valueOf(mechStr); } catch (Exception e) { /* null */ };
        PRID = inPRID;
        mechPosition = mechPos1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(PRID);
        parcel.writeString( mechPosition == null ? "" : mechPosition.name());
    }

    public static final Parcelable.Creator<DeviceMechInfo> CREATOR = new Parcelable.Creator<DeviceMechInfo>() {
        public DeviceMechInfo createFromParcel(Parcel in) {
            return new DeviceMechInfo(in);
        }
        public DeviceMechInfo[] newArray(int size) {
            return new DeviceMechInfo[size];
        }
    };

    public String debugDescription() {
        // At least two hex digits, e.g. 0x5 gives "#05 Right".
        return String.format("#%02x ", PRID) + mechPosition;
    }

    @Override
    public int compareTo(DeviceMechInfo other) {
        if (other == null) return -1;
        // Negative PRIDs are equal to each other and rank after non-negative ones;
        // DeviceInfo.getPRID uses this through Collections.min.
        if (PRID < 0 && other.PRID < 0) return 0;
        if (PRID < 0) return 1;
        if (other.PRID < 0) return -1;
        return PRID == other.PRID ? 0 : PRID < other.PRID ? -1 : 1;
    }

    @Override
    public String toString() {
        return String.format("DMech#%04x ", PRID) + mechPosition;
    }
}
