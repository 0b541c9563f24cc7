/*
 * A device description that stores its id directly and keeps PrinterProperties per mechanism
 * instead of once per device, along with a separate port and an online flag. Like DeviceInfo, it
 * is built from a network service descriptor or from a host and port configuration. toV1 and
 * toV1List turn it into a DeviceInfo for code that uses the older type, taking print properties
 * from the first mechanism. Its parcel layout has no version marker and ends with a reserved
 * string; reader and writer must keep the same field order.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;
import com.galvator.boha.usbprinterlib.wireless.managers.NetServiceDescriptor;
import com.galvator.boha.usbprinterlib.wireless.managers.WirelessPrintManager;

import java.util.ArrayList;
import java.util.List;

// v2
public class DeviceInfo2 implements Parcelable, Comparable<DeviceInfo> {

    /**
     * Returned as the PRID; it is -1 for configuration-built instances.
     */
    public final int id;
    public final DeviceInfo.Kind kind;
    public boolean isResolved;
    public int port;
    public String location;
    public String name;
    public String host;
    /**
     * Set when the descriptor holds a last status job, even if that job carries no status list.
     */
    public boolean isOnline;


    /**
     * Null for configuration-built instances; empty after a parcel read that had no mechanisms.
     */
    public ArrayList<DeviceMechInfo2> allMechInfo;

    public DeviceInfo2(int id, DeviceInfo.Kind kind, String location) {
        this.id = id;
        this.kind = kind;
        name = location;
        if (DeviceInfo.Kind.USB == kind) {
            this.location = ".usb";
            isResolved = true;
        } else {
            isResolved = false;
        }
    }


    public static ArrayList<DeviceInfo> toV1List(ArrayList<DeviceInfo2> inList) {
        // A null list gives null; otherwise elements are converted in order.
        if (inList == null) return null;
        ArrayList<DeviceInfo> outList = new ArrayList<>();
        for (DeviceInfo2 di2 : inList) {
            DeviceInfo di = di2.toV1();
            outList.add(di);
        }
        return outList;
    }

    public DeviceInfo toV1() {
        // Takes the properties of the first mechanism in list order, not the one with the lowest
        // PRID; an empty list passes null, so the DeviceInfo gets dpi -1.
        DeviceMechInfo2 mechInfo1 = allMechInfo == null || allMechInfo.size() == 0 ? null : allMechInfo.get(0);
        PrinterProperties pp = mechInfo1 == null ? null : mechInfo1.printerProperties;
        return toV1(pp);
    }

    // compatibility
    private DeviceInfo toV1(PrinterProperties props) {
        // The location copied next overrides the ".usb" that the DeviceInfo constructor sets for
        // USB devices.
        DeviceInfo result = new DeviceInfo(kind, props, name);
        result.location = this.location;
        result.host = this.host;
        result.isResolved = this.isResolved;
        ArrayList<DeviceMechInfo> allMechInfo = new ArrayList<DeviceMechInfo>();
        result.allMechInfo = allMechInfo;
        if (this.allMechInfo != null) for (DeviceMechInfo2 mi2 : this.allMechInfo) {
            DeviceMechInfo mech1 = mi2.toV1();
            allMechInfo.add(mech1);
        }
        // Keeps the v1 getPRID equal to this id rather than -1; e.g. the test device with id 0x560
        // converts to PRID 0x560.
        if (allMechInfo.size() == 0) {
            // no mechs known: add a single entry carrying the device id
            DeviceMechInfo minfo = new DeviceMechInfo(this.id, null);
            allMechInfo.add(minfo);
        }
        return result;
    }




    public static DeviceInfo2 createFromWirelessDescriptor(NetServiceDescriptor descriptor) {
        if (descriptor == null) {
            throw new AssertionError();
        }
        if (descriptor == null) return null;
        // The descriptor id becomes the device id and the base for mechanism PRIDs.
        int PRID = descriptor.id;
        DeviceInfo2 result = new DeviceInfo2(PRID, DeviceInfo.Kind.Wireless, descriptor.getServiceName());
        result.location = descriptor.getLocationInfo();
        result.isResolved = descriptor.isResolved() && !descriptor.isLost();
        String host = descriptor.getIP();
        if (host == null) host = "";
        host = host + ':' + descriptor.getPort();
        result.host = host;
        // The port is stored on its own and also appended to host as "ip:port".
        result.port = descriptor.getPort();

        ArrayList<DeviceMechInfo2> allMechInfo = new ArrayList<DeviceMechInfo2>();
        result.allMechInfo = allMechInfo;
        int mechCount = descriptor.getMechCount();
        PDataJob_PSStatus pdp = descriptor.getLastStatus();
        List<PrinterMechStatus> pms = (pdp != null) ? pdp.getPrinterStatusList() : null;
        result.isOnline = ( pdp != null);
        // Every mechanism shares the same wireless properties object.
        PrinterProperties props = WirelessPrintManager.PRINTER_PROPERTIES;
        if (pms == null) {
            // Same index-to-position mapping as DeviceInfo: 0 Right, 1 Left, 2 and 3 Single,
            // higher indexes null.
            for (int i = 0; i < mechCount; i++) {
                DeviceInfo.MechPosition mechPosition = null;
                switch (i) {
                    case 0: mechPosition = DeviceInfo.MechPosition.Right; break;
                    case 1: mechPosition = DeviceInfo.MechPosition.Left; break;
                    case 2: mechPosition = DeviceInfo.MechPosition.Single; break;
                    case 3: mechPosition = DeviceInfo.MechPosition.Single; break;
                }
                DeviceMechInfo2 mechInfo = new DeviceMechInfo2(PRID + i, mechPosition, props);
                allMechInfo.add(mechInfo);
            }
        } else {
            for (PrinterMechStatus ms : pms) {
                DeviceInfo.MechPosition mechPosition = null;
                // Example: PRID 0x42 & 3 = 2 gives Single.
                switch (ms.PRID & 3) {
                    case 0: mechPosition = DeviceInfo.MechPosition.Right; break;
                    case 1: mechPosition = DeviceInfo.MechPosition.Left; break;
                    case 2: mechPosition = DeviceInfo.MechPosition.Single; break;
                    case 3: mechPosition = DeviceInfo.MechPosition.Single; break;
                }
                DeviceMechInfo2 mechInfo = new DeviceMechInfo2(ms.PRID, mechPosition, props);
                allMechInfo.add(mechInfo);
            }
        }
        return result;
    }

    public int getPRID() {
        // Unlike DeviceInfo, this uses the stored id rather than the lowest mechanism PRID.
        return id;
    }

    public static DeviceInfo2 createWireless(IWirelessConfig conf) {
        if (conf == null) {
            Log.d("DeviceInfo", "error: null config");
            return null;
        }
        // Id -1 and no mechanism list, so toV1 yields a single mechanism with PRID -1.
        DeviceInfo2 devInfo = new DeviceInfo2(-1, DeviceInfo.Kind.Wireless, "\\.");
        devInfo.isResolved = true;
        // The host is kept without the port here, and can be null.
        devInfo.host = conf.getHost();
        devInfo.port = conf.getPort();
        return devInfo;
    }

    @Override
    public int compareTo(DeviceInfo other) {
        if (other == null) return -1;
        // This object's id is compared against the other's lowest mechanism PRID; negative values
        // sort last.
        int prid0 = getPRID(), prid1 = other.getPRID();
        if ((prid0 < 0) && (prid1 < 0)) return 0;
        if (prid0 < 0) return 1;
        if (prid1 < 0) return -1;
        return prid0 == prid1 ? 0 : prid0 < prid1 ? -1 : 1;
    }

    // parcelable
    private DeviceInfo2(Parcel in) {
        // Must read in writeToParcel's order: id, port, kind, two flags, three strings, the
        // mechanism list, then the reserved string.
        id = in.readInt();
        port = in.readInt();
        allMechInfo = new ArrayList<>();
        DeviceInfo.Kind kind1 = null;
        String kindStr = in.readString();
        // An empty or unknown kind name leaves kind null.
        try { kind1 = DeviceInfo.Kind.valueOf(kindStr); } catch (Exception e) { /* null */ };
        isResolved = in.readInt() != 0;
        isOnline = in.readInt() != 0;
        location = in.readString();
        name = in.readString();
        host = in.readString();
        in.readTypedList(allMechInfo, DeviceMechInfo2.CREATOR);
        // The trailer comes back with a prefix, e.g. "reserved" arrives as "[out]reserved".
        reservedStr = "[out]" + in.readString();
        kind = kind1;
    }

    static final String ivReservedStr = "reserved";
    private String reservedStr = ivReservedStr;

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeInt(port);
        parcel.writeString(kind == null ? "" : kind.name());
        parcel.writeInt(isResolved ? 1 : 0);
        parcel.writeInt(isOnline ? 1 : 0);
        parcel.writeString(location);
        parcel.writeString(name);
        parcel.writeString(host);
        // Each DeviceMechInfo2 writes its own properties and reserved string inside this list.
        parcel.writeTypedList(allMechInfo);
        parcel.writeString(reservedStr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DeviceInfo2> CREATOR = new Parcelable.Creator<DeviceInfo2>() {
        public DeviceInfo2 createFromParcel(Parcel in) {
            return new DeviceInfo2(in);
        }
        public DeviceInfo2[] newArray(int size) {
            return new DeviceInfo2[size];
        }
    };

    static public DeviceInfo2 wrongTestDeviceInfo(DeviceInfo.Kind kind) {
        // Id 0x560 and no mechanisms; for a wireless kind the location stays null.
        return new DeviceInfo2(0x560, kind, "BOHA! Test Printer");
    }

    public String detailedDescription() {
        String title = name == null ? "" : " '" + name + '\'';
        // Positive ids print as four hex digits (0x560 gives "0560"), while zero and negative ids
        // print in decimal, e.g. "-1".
        String prid = id > 0 ? String.format("%04x", id) : id + "";
        return "DevInf2{" + kind + " #" + prid + ", " + title + '}';
    }

    public String shortDescription() {
        String title = "";
        if (name != null) title += " '" + name + '\'';
        else if (host != null) title += "/" + host;
        String prid = id > 0 ? String.format("%04x", id) : id + "";
        return "#" + prid + " " + kind + title;
    }

    @Override
    public String toString() {
        String prid = id > 0 ? String.format("%04x", id) : id + "";
        return "DevInf2{ #" + prid +
                " kind=" + kind +
                " location='" + location + '\'' +
                " name='" + name + '\'' +
                " host='" + host + '\'' +
                " isResolved=" + isResolved +
                " online:" + (isOnline ? "Y" : "N") +
                " allMechInfo=" + allMechInfo +
                '}';
    }
}
