/*
 * Carries the result of one printer status query: a list of per-mechanism statuses plus an overall
 * error code and message. parsePrinterStatusData builds it from the raw ACK bytes. It decodes each
 * 3-byte record with PrinterMechStatus.parseStatusBytes, assigns consecutive PRIDs and stamps the
 * trailing query marker on every kept record; callers can then set kinds with setKind. getStatuses
 * regroups the flat list into one PrinterStatus per printer. The object crosses process boundaries
 * as a versioned Parcelable.
 */
package com.galvator.boha.usbprinterlib.status;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.MemUtil;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.usbprint.CMD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//---------------------------------------------------------------------------
public class PrinterStatusResponse implements Parcelable {
    //-----------------------------------------------------------------------

    private static final int impVersion = 101;
    /**
     * Parcel layout versions: 100 holds statuses, error code and text only, and 101 appends PRID
     * and kind. writeToParcel always writes impVersion.
     */
    private static final int impVersion0 = 100;
    
    //-----------------------------------------------------------------------
    public final int PRID;  // first normalized print id
    public final DeviceInfo.Kind kind; // is wireless - is usb; all - null
    private List<PrinterMechStatus> statuses = new ArrayList<>(2);
    public int errorCode = 0;
    public String errorString = null;
    /**
     * Hex dump of the input given to parsePrinterStatusData for diagnostics; neither parcelled nor
     * copied by deepCopy.
     */
    public String dbgResult = null;


    //-----------------------------------------------------------------------
    public PrinterStatusResponse(int PRID, DeviceInfo.Kind kind) {
        this.PRID = PRID;
        this.kind = kind;
    }

    public PrinterStatusResponse(int PRID, DeviceInfo.Kind kind, int errCode) {
        this.PRID = PRID;
        this.kind = kind;
        this.errorCode = errCode;
        this.errorString = PRNx.StatusToString(errCode);
    }

    public PrinterStatusResponse(int PRID, DeviceInfo.Kind kind, int errCode, String errString) {
        this.PRID = PRID;
        this.kind = kind;
        this.errorCode = errCode;
        this.errorString = errString;
    }

    //-----------------------------------------------------------------------
    //region parcel
    protected PrinterStatusResponse(Parcel in) {
        // An unknown version yields an error response with errorCode -1 and null statuses. A
        // version 100 parcel gets PRID -1 and a null kind.
        int version = in.readInt();
        if (version == impVersion0) {
            statuses = in.readArrayList(PrinterMechStatus.class.getClassLoader());
            errorCode = in.readInt();
            errorString = in.readString();
            PRID = -1;
            kind = null;
        } else if (version == impVersion) {
            statuses = in.readArrayList(PrinterMechStatus.class.getClassLoader());
            errorCode = in.readInt();
            errorString = in.readString();
            PRID = in.readInt();
            String kindStr = in.readString();
            kind = (kindStr != null) ? DeviceInfo.Kind.valueOf(kindStr) : null;
        } else {
            statuses = null;
            errorCode = -1;
            errorString = "wrong parcel version: " + version;
            PRID = -1;
            kind = null;
        }
    }

    public static final Creator<PrinterStatusResponse> CREATOR = new Creator<PrinterStatusResponse>() {
        @Override
        public PrinterStatusResponse createFromParcel(Parcel in) {
            return new PrinterStatusResponse(in);
        }

        @Override
        public PrinterStatusResponse[] newArray(int size) {
            return new PrinterStatusResponse[size];
        }
    };
    //endregion

    //-----------------------------------------------------------------------
    public PrinterStatusResponse deepCopy() {
        // Each mechanism is copied with its own deepCopy, so the copy's entries can change without
        // touching this response.
        PrinterStatusResponse res = new PrinterStatusResponse(PRID, kind, errorCode, errorString);
        for (PrinterMechStatus mech : statuses) {
            res.statuses.add(mech.deepCopy());
        }
        return res;
    }

    //-----------------------------------------------------------------------
    public static PrinterStatusResponse parsePrinterStatusData(byte[] incomeData, int PRID, DeviceInfo.Kind kind) {
        PrinterStatusResponse prnStatus = new PrinterStatusResponse(PRID, kind);
        prnStatus.dbgResult = Utils.hexBufferToStringShort(incomeData);
        if (incomeData == null) {
            prnStatus.setError(PRNx.STAT_WRONG_RESPONSE, "no income data");
            return prnStatus;
        }
        // Input is checked in stages: at least 4 bytes, the ACK prefix, a declared length above 1,
        // then a total length of exactly 3 plus that length. Each failure returns a response with
        // no mechanisms and STAT_WRONG_RESPONSE.
        if (3 >= incomeData.length) { // 3 bytes of ACK header at least
            prnStatus.setError(PRNx.STAT_WRONG_RESPONSE, "too few income bytes");
            return prnStatus;
        }
        if (!MemUtil.dataHasPrefix(incomeData, CMD.CmdStatusACK)) {
            // Check for the status ACK prefix.
            prnStatus.setError(PRNx.STAT_WRONG_RESPONSE, "wrong prefix " + prnStatus.dbgResult);
            return prnStatus;
        }

        // The third byte holds the payload length offset by 0x28: a byte of 0x2F declares 7
        // payload bytes, so the whole response must be 10 bytes long.
        int leng = incomeData[2] - 0x28;
        if (1 >= leng) {
            prnStatus.setError(PRNx.STAT_WRONG_RESPONSE, "wrong leng1 " + leng);
            return prnStatus;
        }
        if (incomeData.length != 3 + leng) {
            prnStatus.setError(PRNx.STAT_WRONG_RESPONSE, "wrong leng2 " + leng);
            return prnStatus;
        }
        int basicPRID = 0;
        // A negative PRID gives base 0; otherwise the record at index i gets PRID base + i.
        if (PRID < 0) {
            basicPRID = 0;
        } else {
            basicPRID = PRID & PRNx.MASK;
        }
        int n = 3;
        // Records start at byte 3 and the loop stops once n reaches leng, which leaves room for a
        // trailing marker byte. Example with leng 7 and 10 bytes: records at bytes 3..5 and 6..8,
        // n becomes 9, and byte 9 is the query marker.
        for (int i = 0; (i < 8) && (n < leng); ++i, n += PrinterMechStatus.SIZE) {
            int pridN = basicPRID + i;
            PrinterMechStatus mechStatus = PrinterMechStatus.parseStatusBytes(pridN, n, incomeData);
            if (mechStatus != null) {
                // A NoPrinter record is dropped only when its status byte is zero, so a 0xA0
                // status still appears in the list. addStatus also stamps the record's timestamp.
                if (PrinterMechStatus.State.NoPrinter != mechStatus.state || mechStatus.status != 0) {
                    prnStatus.addStatus(mechStatus);
                }
            }
        }
        // Stays -1 when no byte follows the last record; the same marker is copied to every kept
        // mechanism.
        int queryMarker = -1; // invalid marker
        if (incomeData.length > n) {
            queryMarker = incomeData[n] & 0xFF;
        }
        List<PrinterMechStatus> allMechStatuses = prnStatus.getMechStatuses();
        for (PrinterMechStatus mu : allMechStatuses) {
            mu.queryMarker = queryMarker;
        }
        return prnStatus;
    }

    public void setKind(DeviceInfo.Kind kind) {
        // Only the mechanisms get the kind; the response's own final kind field is unchanged.
        for (PrinterMechStatus mu : statuses) {
            mu.kind = kind;
        }
    }

    //-----------------------------------------------------------------------
    public void addStatus(PrinterMechStatus PS) {
        if (PS != null) {
            PS.timestamp = System.currentTimeMillis();
            statuses.add(PS);
        }
    }

    /**
     * Unlike addStatus, the added entries keep their timestamps and null entries are not filtered
     * out.
     */
    public void addStatuses(List<PrinterMechStatus> PSList) {
        statuses.addAll(PSList);
    }

    public void setStatuses(List<PrinterMechStatus> PSList) {
        // Stores the caller's list itself, so later changes made by the caller show up here.
        statuses = PSList;
    }

    public List<PrinterMechStatus> getMechStatuses() {
        return statuses;
    }

    /**
     * Returns the first entry with exactly this PRID, or null.
     */
    public PrinterMechStatus getMechStatus(int mechPRID) {
        for (PrinterMechStatus pms : statuses) {
            if (pms.PRID == mechPRID) {
                return pms;
            }
        }
        return null;
    }

    public List<PrinterStatus> getStatuses() // unmerge statuses to per-device statuses.
    {
        // Groups mechanisms by base ID (low three bits cleared), in order of first appearance.
        // A repeated full PRID keeps the last entry.
        List<PrinterStatus> packedStatuses = new ArrayList<>();
        HashMap<Integer, PrinterMechStatus> mapMech = new HashMap<Integer, PrinterMechStatus>();
        List<Integer> ids = new ArrayList<Integer>();
        for (PrinterMechStatus s : statuses) {
            int prid = s.PRID;
            mapMech.put(prid, s);
            prid &= PRNx.MASK;
            if (!ids.contains(prid)) {
                ids.add(prid);
            }
        }
        for (int PRID : ids) {
            List<PrinterMechStatus> statuses = new ArrayList<PrinterMechStatus>();

            // Members of a group are gathered by offset 0..7 from the base, so their order follows
            // PRID rather than arrival order. PrinterStatus then slots them by the low two bits.
            for (int i = 0; i < 8; ++i) {
                int id = PRID + i;
                PrinterMechStatus stat = mapMech.get(id);
                if (stat != null) {
                    statuses.add(stat);
                }
            }
            PrinterStatus printerStatus = new PrinterStatus(statuses);
            packedStatuses.add(printerStatus);
        }
        return packedStatuses;
    }

    //-----------------------------------------------------------------------
    public PrinterMechStatus getStatus(int PRID) {
        // Same search as getMechStatus, but it also returns null for a null or empty list, such as
        // the one left by an unknown parcel version.
        if (statuses == null || statuses.size() == 0) {
            return null;
        }
        for (PrinterMechStatus s : statuses) {
            if (s.PRID == PRID) {
                return s;
            }
        }
        return null;
    }

    //-----------------------------------------------------------------------
    public int getPRID() {
        return PRID;
    }

    //-----------------------------------------------------------------------
    public void setError(int errCode, String errString) {
        errorCode = errCode;
        errorString = errString;
    }

    //-----------------------------------------------------------------------
    public boolean isSuccess() {
        return errorCode == 0;
    }

    //-----------------------------------------------------------------------
    @ Override
    public int describeContents() {
        return 0;
    }

    @ Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the version-101 branch of the Parcel constructor.
        parcel.writeInt(impVersion);
        parcel.writeList(statuses);
        parcel.writeInt(errorCode);
        parcel.writeString(errorString);
        parcel.writeInt(PRID);
        parcel.writeString(kind == null ? null : kind.name());
    }

    //-----------------------------------------------------------------------
    public String debugDescription() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("PrnStatus{");
        String sid;
        // Positive IDs print as at least four hex digits, for example #0120; 0 and negative IDs
        // print in decimal, such as #-1.
        if (PRID > 0) {
            sid = String.format("#%04X ", PRID);
        } else {
            sid = "#" + PRID + " ";
        }
        sb.append(sid);
        String serr;
        if (errorCode == 0) {
            serr = "SUCCESS";
        } else if (errorString != null) {
            serr = "err:" + errorCode + "; " + errorString + " ";
        } else {
            serr = "err:" + errorCode + " ";
        }
        sb.append(serr);
        if (statuses.size() > 0) {
            sb.append("[" + statuses.size() + "]");
            sb.append("{");
            for (PrinterMechStatus status : statuses) {
                sb.append(status.shortDescription());
                sb.append("; ");
            }
            sb.append("}");
        } else {
            sb.append("{no-mech}");
        }
        sb.append("}");
        return sb.toString();
    }

}
