/*
 * Describes one printer found over USB or the network: its print geometry (inherited from
 * PrinterProperties), where it can be reached, and the print mechanisms it carries, each keyed by
 * a PRID. Wireless instances come from one of two factories. One uses a discovered network service
 * descriptor and fills the mechanisms from the last reported status, or from the advertised
 * mechanism count when there is no status; the other uses a fixed host and port configuration. The
 * lowest mechanism PRID acts as the device PRID, which drives compareTo and shortDescription. As a
 * Parcelable, the superclass fields go first, then a version marker, then this class's fields, and
 * the reading constructor consumes them in that same order.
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
import java.util.Collections;
import java.util.List;

public class DeviceInfo extends PrinterProperties implements Parcelable, Comparable<DeviceInfo> {

    /**
     * USB devices are marked resolved with location ".usb" at construction, while wireless ones
     * start unresolved until a factory sets the flag.
     */
    public enum Kind { USB, Wireless }
    /**
     * Chosen from a mechanism's index or the low two bits of its PRID: 0 gives Right, 1 Left, 2
     * and 3 Single.
     */
    public enum MechPosition { Left, Right, Single }

    public final Kind kind;
    public boolean isResolved;
    public String location;
    public String name;
    public String host;

    /**
     * Null after the public constructor until a factory fills it; the parcel constructor starts it
     * as an empty list. containsPRID iterates it directly, so it must be set before that call.
     */
    public ArrayList<DeviceMechInfo> allMechInfo;

    public DeviceInfo(Kind kind, PrinterProperties props, String location) {
        // With no properties, both dpi values become -1 and tphW becomes 0.
        super(props == null ? -1 : props.dpiH, props != null ? props.dpiV : -1, props == null ? 0 : props.tphW);
        this.kind = kind;
        // The third argument becomes the display name, not the location; for wireless kinds
        // location stays null until a factory assigns it.
        name = location;
        if (Kind.USB == kind) {
            this.location = ".usb";
            isResolved = true;
        } else {
            isResolved = false;
        }
    }

    public static DeviceInfo createFromWirelessDescriptor(PrinterProperties props, NetServiceDescriptor descriptor) {
        if (props == null) {
            throw new AssertionError();
        }
        if (descriptor == null) {
            throw new AssertionError();
        }
        if (props == null || descriptor == null) return null;
        // The descriptor id is the base PRID; when no status is available, mechanism i gets PRID
        // base + i.
        int PRID = descriptor.id;
        DeviceInfo result = new DeviceInfo(Kind.Wireless, props, descriptor.getServiceName());
        result.location = descriptor.getLocationInfo();
        result.isResolved = descriptor.isResolved() && !descriptor.isLost();
        String host = descriptor.getIP();
        if (host == null) host = "";
        // The host becomes "ip:port"; a missing IP leaves just ':' followed by the port.
        host = host + ':' + descriptor.getPort();
        result.host = host;
        ArrayList<DeviceMechInfo> allMechInfo = new ArrayList<DeviceMechInfo>();
        result.allMechInfo = allMechInfo;
        int mechCount = descriptor.getMechCount();
        PDataJob_PSStatus pdp = descriptor.getLastStatus();
        // A status list from the last status job takes priority over the advertised mechanism
        // count.
        List<PrinterMechStatus> pms = (pdp != null) ? pdp.getPrinterStatusList() : null;
        if (pms == null) {
            // Example: base id 0x10 and count 2 give PRID 0x10 Right and 0x11 Left; indexes above
            // 3 get a null position.
            for (int i = 0; i < mechCount; i++) {
                DeviceInfo.MechPosition mechPosition = null;
                switch (i) {
                    case 0: mechPosition = DeviceInfo.MechPosition.Right; break;
                    case 1: mechPosition = DeviceInfo.MechPosition.Left; break;
                    case 2: mechPosition = DeviceInfo.MechPosition.Single; break;
                    case 3: mechPosition = DeviceInfo.MechPosition.Single; break;
                }
                DeviceMechInfo mechInfo = new DeviceMechInfo(PRID + i, mechPosition);
                allMechInfo.add(mechInfo);
            }
        } else {
            for (PrinterMechStatus ms : pms) {
                DeviceInfo.MechPosition mechPosition = null;
                // The position comes from the PRID's low two bits, e.g. 0x25 & 3 = 1 gives Left.
                switch (ms.PRID & 3) {
                    case 0: mechPosition = DeviceInfo.MechPosition.Right; break;
                    case 1: mechPosition = DeviceInfo.MechPosition.Left; break;
                    case 2: mechPosition = DeviceInfo.MechPosition.Single; break;
                    case 3: mechPosition = DeviceInfo.MechPosition.Single; break;
                }
                DeviceMechInfo mechInfo = new DeviceMechInfo(ms.PRID, mechPosition);
                allMechInfo.add(mechInfo);
            }
        }
        return result;
    }

    public int getPRID() {
        // -1 means no PRID, and compareTo sorts such devices after those that have one.
        if (allMechInfo == null || allMechInfo.size() == 0) return -1;
        // Collections.min uses DeviceMechInfo.compareTo, which ranks negative PRIDs last, so any
        // non-negative PRID wins over them.
        DeviceMechInfo min = Collections.min(allMechInfo);
        return min.PRID;   // main mech is first by PRID
    }

    public boolean containsPRID(int PRID) {
        for (DeviceMechInfo mi : allMechInfo) {
            if (mi.PRID == PRID) return true;
        }
        return false;
    }

    public static DeviceInfo createWireless(IWirelessConfig conf) {
        if (conf == null) {
            Log.d("DeviceInfo", "error: null config");
            return null;
        }
        // Uses the shared wireless properties and leaves the mechanism list null, so getPRID
        // returns -1 for this instance.
        DeviceInfo devInfo = new DeviceInfo(Kind.Wireless, WirelessPrintManager.PRINTER_PROPERTIES, "\\.");
        // Marked resolved at once because host and port come straight from the configuration.
        devInfo.isResolved = true;
        String host = conf.getHost();
        if (host == null) host = "";
        host = host + ':' + conf.getPort();
        devInfo.host = host;
        return devInfo;
    }

    @Override
    public int compareTo(DeviceInfo other) {
        // A null argument ranks after this instance.
        if (other == null) return -1;
        int prid0 = getPRID(), prid1 = other.getPRID();
        // Devices with a negative PRID are equal to each other and sort after all others; e.g.
        // PRIDs 5 and -1 return -1.
        if ((prid0 < 0) && (prid1 < 0)) return 0;
        if (prid0 < 0) return 1;
        if (prid1 < 0) return -1;
        return prid0 == prid1 ? 0 : prid0 < prid1 ? -1 : 1;
    }

    // parcelable
    private DeviceInfo(Parcel in) {
        // Reads the dpi fields written by super.writeToParcel; it has to come first to mirror the
        // write order.
        super(in);  // dpi
        allMechInfo = new ArrayList<>();
        int inV = in.readInt();
        Kind kind1 = null;
        String location1 = null;
        // Only the layout marked 100 is read; any other marker leaves kind, location, name and
        // host null, the mechanism list empty, and the remaining data unread.
        if (inV == impVersion0) {
            String kindStr = in.readString();
            // An empty string, which writeToParcel writes for a null kind, or an unknown name
            // fails valueOf and leaves kind null.
            try { kind1 = Kind.valueOf(kindStr); } catch (Exception e) { /* null */ };
            isResolved = in.readInt() != 0;
            location1 = in.readString();
            name = in.readString();
            host = in.readString();
            in.readTypedList(allMechInfo, DeviceMechInfo.CREATOR);
        } else {
            Log.d("DeviceInfo", "wrong parcel version " + inV);
        }
        kind = kind1;
        location = location1;
    }

    /**
     * Written right after the superclass fields; the reader accepts only this value.
     */
    static final int impVersion0 = 100;
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags); //dpi
        parcel.writeInt(impVersion0);
        parcel.writeString(kind == null ? "" : kind.name());
        parcel.writeInt(isResolved ? 1 : 0);
        parcel.writeString(location);
        parcel.writeString(name);
        parcel.writeString(host);
        // Each mechanism is written in DeviceMechInfo's own layout and read back through its
        // CREATOR.
        parcel.writeTypedList(allMechInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    static public DeviceInfo wrongTestDeviceInfo(Kind kind) {
        PrinterProperties props = new PrinterProperties(-1,-1, -1);
        // Every dpi and width value is -1, and there are no mechanisms, so the PRID is -1.
        return new DeviceInfo(kind, props, "BOHA! Test Printer");
    }

    public String detailedDescription() {
        String title = name == null ? "" : " '" + name + '\'';
        // Example: a USB device with mechanism 0x10, 203x203 dpi and name "P" gives
        // "DeviceInfo{USB #16: dpi(203x203) <tphW> 'P'}"; the PRID is printed in decimal here.
        return "DeviceInfo{" + kind + " #" + getPRID() + ": dpi("+ dpiH + "x" + dpiV + ") " + tphW + title + '}';
    }

    @Override
    public String shortDescription() {
        String title = "";
        // The name takes precedence; the host is shown only when there is no name.
        if (name != null) title += " '" + name + '\'';
        else if (host != null) title += "/" + host;
        // Four hex digits, e.g. 0x10 gives "#0010"; -1 prints as "#ffffffff" because %x formats
        // negative ints in two's complement.
        String prid = String.format("#%04x", getPRID());
        return prid + " " + kind + title;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "kind=" + kind +
                ", location='" + location + '\'' +
                ", name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", isResolved=" + isResolved +
                ", allMechInfo=" + allMechInfo +
                '}';
    }
}
