package com.galvator.boha.usbprinterlib.common;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps native descriptor(s) for a single printer in a multi-printer unit
 * or supports multiple printers with a single descriptor
 */
public final class PrinterDevice {

    /** we can have multiple mechs for each physical USB device */
    public final static class Mech implements Parcelable  {

        /** match printer mech to its overall title */
        public final int   PRID;

        /** title looked up from the PRID */
        public final String title;

        public Mech(final int prid) {
            PRID = prid;
            title = PRN.Device.PrinterTitle(PRID);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(PRID);
            dest.writeString(title);
        }

        public static final Parcelable.Creator<Mech> CREATOR = new Parcelable.Creator<Mech>() {
            public Mech      createFromParcel(final Parcel in) { return new Mech(in);        }
            public Mech[]    newArray(final int size)          { return new Mech[size];      }
        };

        private Mech(final Parcel in) {
            // The title is taken from the parcel as written, not looked up again from the PRID.
            PRID = in.readInt();
            title = in.readString();
        }

        /** some info on the object */
        public String debugDescription() {
            // PRID 2 is logged as "PD.Mech#02".
            return String.format("PD.Mech#%02d <%s>", PRID, title);
        }

    }

    /** host connection attributes for a device */
    public final static class Descriptor implements Parcelable {

        /** common USB info */
        public final int vid;           // vendor ID
        public final int pid;           // product ID (differentiate printers by type)
        public final int deviceId;      // easier to log than a UsbDevice
        public String deviceName;
        public final int mechCount;     // negative counts are stored as 0

        /** from native */
        public Descriptor(final UsbDevice usbPrinter, final int numMechs) {
            vid = usbPrinter.getVendorId();
            pid = usbPrinter.getProductId();
            deviceId = usbPrinter.getDeviceId();
            deviceName = usbPrinter.getDeviceName();
            // A negative count becomes 0, so makeVirtuals creates no printers for that device.
            mechCount = numMechs < 0 ? 0 : numMechs;
        }

        //TODO: create mech
        public Mech mech(final int mechId) {
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Keep this order in step with the Parcel constructor; a mismatch shifts every later
            // field.
            dest.writeInt(vid);
            dest.writeInt(pid);
            dest.writeInt(deviceId);
            dest.writeInt(mechCount);
            dest.writeString(deviceName);
        }

        public static final Parcelable.Creator<Descriptor> CREATOR = new Parcelable.Creator<Descriptor>() {
            public Descriptor      createFromParcel(final Parcel in) { return new Descriptor(in);        }
            public Descriptor[]    newArray(final int size)          { return new Descriptor[size];      }
        };

        /**
         * Fields must be read in the same order writeToParcel writes them: vid, pid, deviceId,
         * mechCount, then deviceName.
         */
        private Descriptor(final Parcel in) {
            vid =   in.readInt();
            pid =   in.readInt();
            deviceId = in.readInt();
            mechCount = in.readInt();
            deviceName = in.readString();
        }

        public String debugDescription() {
            return String.format("PD.Descriptor{ %04X:[%04X:%04X] [%d] <%s> }", deviceId, vid, pid, mechCount, deviceName);
        }

    }

    /** service-related info */
    public static class Virtual {

        /** printer ID */
        public final int    PRID;

        /** physical device providing this printer */
        public final Descriptor deviceDescriptor;

        public Virtual(final int prid, final Descriptor device) {
            PRID = prid;
            deviceDescriptor = device;
        }

        public String getTitle() {
            return PRN.Device.PrinterTitle(PRID);
        }

        public String getModel() {
            return PRN.Device.PrinterModel(PRID);
        }

        /** PRID, title and device description */
        public String infoString() {
            return String.format("%02d %s : %s", PRID, getTitle(), deviceDescriptor.debugDescription());
        }

    }

    /**
     * Manages a set of descriptors
     */
    public static class Set {

        private ArrayList<Descriptor> descriptors;

        private HashMap<Integer,Virtual> virtualPrinters; // virtual printers keyed by PRID

        /**
         * The list reference is kept as given, and the PRID map is rebuilt from scratch on every
         * call, dropping earlier entries.
         */
        public void setDescriptors(final ArrayList<Descriptor> desc) {
            descriptors = desc;
            virtualPrinters = makeVirtuals(desc);
        }

        /**
         * Returns null for an unknown PRID; call setDescriptors first, since the map is null until
         * then.
         */
        public Virtual get(final int PRID) {
            return virtualPrinters.get(PRID);
        }

        /** product 36864 gives PRID 2; product 38912 gives PRIDs 0 and 1, one per mech */
        private HashMap<Integer, Virtual> makeVirtuals(final ArrayList<Descriptor> arr) {
            final HashMap<Integer,Virtual> vPrinters = new HashMap<Integer,Virtual>(4);
            // A null list gives an empty map.
            if (arr != null) {
                for (final Descriptor desc : arr) {
                    Virtual vp;
                    // Devices with any other product ID add no printer.
                    switch (desc.pid) {
                    // Shown as 9000 by the %04X in Descriptor.debugDescription.
                    case 36864:
                        vp = new Virtual(2, desc);
                        // A later descriptor with the same PRID replaces the earlier one in the
                        // map.
                        vPrinters.put(vp.PRID, vp);
                        break;
                    case 38912:
                        // Only mechs 0 and 1 map to a printer; a count above 2 adds nothing more,
                        // e.g. mechCount 3 still gives PRIDs 0 and 1.
                        for (int m=0; m < desc.mechCount; m++) {
                            switch (m) {
                            case 0:
                                vp = new Virtual(0, desc);
                                vPrinters.put(vp.PRID, vp);
                                break;
                            case 1:
                                vp = new Virtual(1, desc);
                                vPrinters.put(vp.PRID, vp);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            return vPrinters;
        }

    }

}
