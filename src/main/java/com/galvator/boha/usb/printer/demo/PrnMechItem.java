/*
 * Describes each printer mechanism to be listed and builds those descriptions from discovered
 * devices. An item pairs a device with one of its mechanisms and, when known, that mechanism's
 * status; a device reporting no mechanisms still gets one item with no mechanism. getPRID and
 * getTitle read the pair for display, falling back to -1 and a "?" title when parts are null.
 */
package com.galvator.boha.usb.printer.demo;

import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceMechInfo;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class PrnMechItem {
    final DeviceInfo deviceInfo;
    final DeviceMechInfo mechInfo;
    final PrinterMechStatus status;

    PrnMechItem(DeviceInfo deviceInfo, DeviceMechInfo mechInfo, PrinterMechStatus status) {
        this.deviceInfo = deviceInfo;
        this.mechInfo = mechInfo;
        this.status = status;
    }

    int getPRID() {
        // -1 marks an item built for a device that reported no mechanisms.
        return (null != mechInfo) ? mechInfo.PRID : -1;
    }

    String getTitle() {
        String mechTitle = "Printer ";

        // Both parts are needed for either title form below, so a device without mechanisms reads
        // "Printer ?".
        if(null == deviceInfo || null == mechInfo) {
            mechTitle += "?";
        }
        else {
            if (deviceInfo.kind == DeviceInfo.Kind.USB) {
                mechTitle += "usb " + deviceInfo.name + " " + mechInfo.getTitle();
                if (status != null) {
                    mechTitle += " | " + status.state;
                }
            }
            else {
                // PRID is printed as four hex digits with an "h" suffix; PRID 26 gives
                // "wi#x001ah".
                mechTitle += "wi#x" + String.format("%04xh", mechInfo.PRID) + ": " + mechInfo.mechPosition +
                        " | Location:" + deviceInfo.location;

            }
        }

        return mechTitle;
    }

    /**
     * Flattens devices into one item per mechanism, attaching the status whose PRID matches; a
     * null or empty device list yields an empty list.
     */
    public static List<PrnMechItem> createAllPrintItems(
            List<DeviceInfo> deviceInfos, List<PrinterMechStatus> statuses)
    {
        ArrayList<PrnMechItem> items = new ArrayList<>();
        if (null == deviceInfos || deviceInfos.size() == 0) {
            return items;
        }

        HashMap<Integer, PrinterMechStatus> statMap = new HashMap<>();
        if(null != statuses) {
            for (PrinterMechStatus st : statuses) {
                // Keyed by PRID, so when two statuses share a PRID the later one wins; a mechanism
                // with no matching status gets null.
                statMap.put(st.PRID, st);
            }
        }

        for(DeviceInfo di : deviceInfos) {
            if(null != di.allMechInfo && di.allMechInfo.size() > 0) {
                for(DeviceMechInfo dmi : di.allMechInfo) {
                    PrinterMechStatus stat = statMap.get(dmi.PRID);
                    PrnMechItem item = new PrnMechItem(di, dmi, stat);
                    items.add(item);
                }
            }
            else {
                PrnMechItem item = new PrnMechItem(di, null, null);
                items.add(item);
            }
        }

        return items;
    }
    /**
     * Same flattening as the overload above, with every status left null.
     */
    public static List<PrnMechItem> createAllPrintItems(List<DeviceInfo> deviceInfos)
    {
        ArrayList<PrnMechItem> items = new ArrayList<>();
        if (null == deviceInfos || deviceInfos.size() == 0) {
            return items;
        }

         for(DeviceInfo di : deviceInfos) {
            if(null != di.allMechInfo && di.allMechInfo.size() > 0) {
                for(DeviceMechInfo dmi : di.allMechInfo) {
                    PrnMechItem item = new PrnMechItem(di, dmi, null);
                    items.add(item);
                }
            }
            else {
                PrnMechItem item = new PrnMechItem(di, null, null);
                items.add(item);
            }
        }

        return items;
    }


}
