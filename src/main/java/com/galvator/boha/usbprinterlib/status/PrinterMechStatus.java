/*
 * Holds the status of one printer mechanism: raw status, buffer and top-of-form bytes, a derived
 * State, an error code and message, a query marker and a timestamp. Values come from a 3-byte
 * record decoded by parseStatusBytes or from a USB port result via setPortStatus. buffer3 encodes
 * status and state back into the same 3-byte shape. Instances cross process boundaries as
 * Parcelables, so the parcel constructor must read fields in the exact order writeToParcel writes
 * them. statusEqual decides whether two snapshots differ, with stricter checks for wireless
 * devices.
 */
package com.galvator.boha.usbprinterlib.status;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.usbprint.PortStatus;

import java.util.ArrayList;
import java.util.List;

//---------------------------------------------------------------------------
public final class PrinterMechStatus implements Parcelable {
    //-----------------------------------------------------------------------
    public static final int SIZE = 3;   // bytes per mechanism status record

    /**
     * Ordinals matter: parseStatusBytes picks a constant by the position given in the second
     * record byte and buffer3 writes the ordinal back, so reordering or inserting constants
     * changes what the bytes mean.
     */
    public enum State {   //combined real status
        Undefined,        //status not defined
        Online,
        Offline,
        NotResponding,
        NoPrinter,
        NotReady,
        Disabled,
        NoPermission
    }
    //-----------------------------------------------------------------------
    public final int PRID;   // printer ID; the low bits select the mechanism
    /**
     * Left null by parseStatusBytes and filled in later, for example by
     * PrinterStatusResponse.setKind.
     */
    public DeviceInfo.Kind kind;

    public int status = 0;   // PrinterStatus: status:1 buffer:1 topform:1
    public int buffer = 0;
    public int topFormStatus = 0;
    public int queryMarker = 0; // query marker from the status response

    /**
     * Milliseconds from System.currentTimeMillis(); 0 means the instance was never stamped.
     */
    public long timestamp = 0;
    public State state = State.Undefined;

    public int errorCode = 0;
    public String stringValue;

    /**
     * Neither parcelled nor copied by deepCopy, so a copy or an unparcelled instance starts with
     * an empty list.
     */
    List<Integer> jobIds = new ArrayList<>();
    //-----------------------------------------------------------------------
    public PrinterMechStatus(int PRID, DeviceInfo.Kind kind) {
        this.PRID = PRID;
        this.kind = kind;
    }

    public PrinterMechStatus(int PRID, DeviceInfo.Kind kind, int status, int errCode, String msg) {
        this.PRID = PRID;
        this.kind = kind;
        this.status = status;
        this.errorCode = errCode;
        this.stringValue = msg;
        timestamp = System.currentTimeMillis();
    }

    //-----------------------------------------------------------------------
    //region parcel
    protected PrinterMechStatus(Parcel in) {
        // Reads follow the writeToParcel order exactly: kind, PRID, status, buffer, topFormStatus,
        // errorCode, stringValue, timestamp, queryMarker, state; a null kind string restores a
        // null kind.
        String kindStr = in.readString();
        kind = (kindStr != null) ? DeviceInfo.Kind.valueOf(kindStr) : null;
        PRID = in.readInt();
        status = in.readInt();
        buffer = in.readInt();
        topFormStatus = in.readInt();
        errorCode = in.readInt();
        stringValue = in.readString();
        timestamp = in.readLong();
        queryMarker = in.readInt();
        state = PrinterMechStatus.State.valueOf(in.readString());
    }

    public static final Creator<PrinterMechStatus> CREATOR = new Creator<PrinterMechStatus>() {
        @Override
        public PrinterMechStatus createFromParcel(Parcel in) {
            return new PrinterMechStatus(in);
        }

        @Override
        public PrinterMechStatus[] newArray(int size) {
            return new PrinterMechStatus[size];
        }
    };
    //-----------------------------------------------------------------------
    public static PrinterMechStatus parseStatusBytes(int PRID, int offset, byte[] buf) {
        // Decodes one 3-byte record at offset: status, then buffer/state, then top-of-form.
        // Returns null for a null buffer or when the record does not fit, that is, offset + 3 is
        // above buf.length. kind stays null and timestamp stays 0 for the caller to fill in.
        if (buf == null) {
            return null;
        }
        if (offset + SIZE > buf.length) { // out of buffer bounds
            return null;
        }
        PrinterMechStatus prnSt = new PrinterMechStatus(PRID, null);
        int statusByte = buf[offset] & 0xFF;
        int stateN = buf[offset + 1] & 0xFF;

        prnSt.status = statusByte;
        prnSt.buffer = stateN;
        prnSt.topFormStatus = buf[offset + 2] & 0xFF;

        // With a zero status byte the second byte alone picks the state. Examples: record 00 02 00
        // gives Offline, 00 04 00 gives NoPrinter, 00 09 00 and 18 03 00 fall to the else branch
        // and give Online, and A0 xx xx gives NoPrinter.
        if (statusByte == 0 && stateN < State.values().length) {
            prnSt.state = State.values()[stateN];
        } else {
            // 160 (0xA0) in the status byte, or an all-zero record, means no printer
            boolean noPrinterState = 160 == statusByte ||
                    (statusByte == 0 && prnSt.buffer == 0 && prnSt.topFormStatus == 0);
            prnSt.state = (noPrinterState) ? State.NoPrinter : State.Online;
        }
        return prnSt;
    }

    public PrinterMechStatus deepCopy() {
        // Copies every parcelled field into a new instance, so later changes to either object's
        // fields leave the other unchanged.
        PrinterMechStatus res = new PrinterMechStatus(this.PRID, this.kind);
        res.status = this.status;
        res.buffer = this.buffer;
        res.topFormStatus = this.topFormStatus;
        res.queryMarker = this.queryMarker;
        res.errorCode = this.errorCode;
        res.stringValue = this.stringValue;
        res.timestamp = this.timestamp;

        res.state = this.state;
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order defines the parcel layout read by the Parcel constructor, so both must change
        // together.
        parcel.writeString(kind == null ? null : kind.name());
        parcel.writeInt(PRID);
        parcel.writeInt(status);
        parcel.writeInt(buffer);
        parcel.writeInt(topFormStatus);
        parcel.writeInt(errorCode);
        parcel.writeString(stringValue);
        parcel.writeLong(timestamp);
        parcel.writeInt(queryMarker);
        parcel.writeString(state != null ? state.name() : null);
    }
    //endregion

    //-----------------------------------------------------------------------
    public void setPortStatus(PortStatus statUsbPort) {
        // A null port result means no printer, with error code 2. Otherwise status, error code and
        // text come from the port, and the state becomes Online or NotReady on success and
        // NotResponding on any nonzero return code. buffer and topFormStatus are left unchanged.
        timestamp = System.currentTimeMillis();
        if (statUsbPort == null) {
            status = 0;
            errorCode = 2;
            stringValue = null;
            state = State.NoPrinter;
        } else {
            status = statUsbPort.status;
            errorCode = statUsbPort.returnCode;
            stringValue = statUsbPort.stringValue;
            if (isSuccess()) {
                this.state = isReady() ? State.Online : State.NotReady;
            } else {
                this.state = State.NotResponding;
            }
        }
    }

    /**
     * Only the error fields and the timestamp change; state is not recomputed, so isSuccess can
     * turn false while state still reads Online.
     */
    public void setError(int errCode, String stringVal) {
        errorCode = errCode;
        stringValue = stringVal;
        timestamp = System.currentTimeMillis();
    }

    //-----------------------------------------------------------------------
    public boolean isSuccess() {
        return errorCode == 0;
    }

    public boolean isReady() {
        // Both bit 3 (0x08) and bit 4 (0x10) must be set: status 0x18 or 0x1F is ready, while 0x08
        // or 0x10 alone is not.
        return 24 == (status & 24);
    }

    //-----------------------------------------------------------------------
    public byte[] buffer3() {
        // Mirrors the parseStatusBytes layout with the state ordinal in the second byte: status 0
        // with state Offline gives 00 02 00, which parses back to Offline. The cast keeps only the
        // low 8 bits of status.
        byte[] res = new byte[3];
        res[0] = (byte) status;
        res[1] = (byte) state.ordinal();
        res[2] = 0;
        return res;
    }

    //-----------------------------------------------------------------------
    public String debugDescription() {
        String stat = String.format("%02x", status & 0xff);
        // PRID is masked to 16 bits and printed with at least two hex digits, so 0x0123 prints as
        // 123.
        String sprid = String.format("%02x", PRID & 0xffff);
        return "PrinterStatus{" + "#" + sprid + " kind:" + kind + "; status:" +
                stat + "h; state:" + state + "}";
    }

    public String shortDescription() {
        String sprid = String.format("%02x", PRID & 0xffff);
        String stat = String.format("%02x", status & 0xff);
        return "{#" + sprid + ": " + kind + " :" + stat + "h :" + state + "}";
    }

    @Override
    public String toString() {
        return "PrinterMechStatus{" + shortDescription() + "}";
    }

    //-----------------------------------------------------------------------
    public boolean statusEqual(PrinterMechStatus ps2) {
        // Compares PRID, kind, raw status and state, and for Wireless devices also buffer,
        // top-of-form and query marker. errorCode, stringValue and timestamp never take part, so
        // snapshots taken at different times can still be equal.
        if (ps2 == null) {
            return false;
        }
        if (PRID != ps2.PRID) {
            return false;
        }
        if (kind != ps2.kind) {
            return false;
        }
        if (status != ps2.status) {
            return false;
        }
        if (state != ps2.state) {
            return false;
        }
        if (kind == DeviceInfo.Kind.Wireless) {
            if (buffer != ps2.buffer) {
                return false;
            }
            if (topFormStatus != ps2.topFormStatus) {
                return false;
            }
            if (queryMarker != ps2.queryMarker) {
                return false;
            }
        }

        return true;
    }

}
