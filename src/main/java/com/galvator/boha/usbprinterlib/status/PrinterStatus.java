/*
 * Splits the mechanism statuses of one printer into four fixed slots, chosen by the low two bits
 * of each PRID, and keeps the list as given for counting and iteration.
 */
package com.galvator.boha.usbprinterlib.status;

import com.galvator.boha.usbprinterlib.common.PRNx;

import java.util.List;

//---------------------------------------------------------------------------
public class PrinterStatus {
    //-----------------------------------------------------------------------
    public final int PRID;

    public final PrinterMechStatus rightMechStatus;
    public final PrinterMechStatus leftMechStatus;
    public final PrinterMechStatus singleMechStatus;
    public final PrinterMechStatus singleMechStatus2;

    // collected list of all statuses
    private final List<PrinterMechStatus> statusList; // size 0..4 statuses


    //-----------------------------------------------------------------------
    public PrinterStatus(List<PrinterMechStatus> statuses) {
        statusList = statuses;
        PrinterMechStatus[] statuses4 = new PrinterMechStatus[4];
        for (int i = 0; i < 4; ++i) {
            statuses4[i] = null;
        }
        // Slots 0..3 map to right, left, single and single2. Entries with equal low bits, such as
        // PRIDs ending in 0 and 4, collide and the later one wins, while getMechCount still counts
        // both.
        for (PrinterMechStatus m : statuses) {
            int iPST = m.PRID & 0x03;
            statuses4[iPST] = m;
        }
        // The printer ID comes from the first entry only; an empty list yields -1.
        PRID = (statuses == null || statuses.size() == 0)
                ? -1
                : statuses.get(0).PRID & PRNx.MASK;

        rightMechStatus = statuses4[0];
        leftMechStatus = statuses4[1];
        singleMechStatus = statuses4[2];
        singleMechStatus2 = statuses4[3];
    }

    //-----------------------------------------------------------------------
    public int getMechCount() {
        return statusList.size();
    }

    //-----------------------------------------------------------------------
    public List<PrinterMechStatus> getAllMechStatus() {
        // Returns the constructor's list itself, so changes made through it also show in
        // getMechCount.
        return statusList;
    }

    //-----------------------------------------------------------------------
    public String debugDescription() {
        StringBuilder sb = new StringBuilder();
        for (PrinterMechStatus status : statusList) {
            sb.append("\t" + status.shortDescription() + "\n");
        }
        return sb.toString();
    }

}
