/*
 * Parses the start of a print data buffer. It checks two command prefixes, then reads a 16-bit
 * repeat count, a command byte and a printer id byte, and records the header length. The id is
 * stored with 100 subtracted; prid64 adds it back, and createResponseBuffer packs that byte with a
 * job id into a six-byte reply.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.MemUtil;

public class PCLHeader {

    public static final int MIN_SIZE = 13;
    public final int PRID;
    public final int copyNumber;
    public final int headerSize;
    public int fileSize = 0;

    public PCLHeader(final int PRID, final int copyNumber, final int headerSize) {
        this.PRID = PRID;
        this.copyNumber = copyNumber;
        this.headerSize = headerSize;
    }

    public static PCLHeader fromData(byte[] buffer, int size) {
        if (buffer == null) throw new AssertionError();
        int index;

        if (size < MIN_SIZE) {
            log("h: too short");
            return null;
        }
        // Each result is used as the next read position, and a negative result is treated as a
        // mismatch.
        index = MemUtil.hasPrefix(buffer, CMD.CmdPrint, 0);
        if (index < 0) {
            log("h: wrong start prefix");
            return null;
        }
        index = MemUtil.hasPrefix(buffer, CMD.CmdRepeat, index);
        if (index < 0) {
            log("h: wrong repeat prefix " + index);
            return null;
        }

        // The count is big-endian: bytes 0x01 0x02 give 258.
        int highByte = (buffer[index++] & 0xFF) << 8;
        final int repCount = highByte | (buffer[index++] & 0xFF);

        if (buffer[index++] != 5) {
            log("h: wrong cmd " + index);
            return null;
        }
        // The id byte is read unsigned; for example, 0x6E is 110 and yields PRID 10, while any
        // value below 100 is rejected.
        final int PRID = buffer[index++] & 0xFF;
        if (PRID < 100) {
            log("h: wrong prid " + index);
            return null;
        }

        // index now points past the id byte, so it equals the header length.
        return new PCLHeader(PRID - 100, repCount, index);
    }

    public byte prid64() {
        byte prid = 0;
        int prid64;
        // PRID 10 gives the byte 110; ids of 128 and above return 0.
        if (PRID < 128) {
            prid64 = PRID + 100;
            prid = (byte) (prid64);
        }
        return prid;
    }

    public byte[] createResponseBuffer(int jobId) {
        byte prid = prid64();
        byte[] respBufJob = {6,
                prid, 0, 0, 0, 0};

        // write printjobid to buffer
        respBufJob[2] = (byte) ((jobId >> 24) & 0xFF);
        // The job id is written big-endian after the leading byte and the id byte; for example,
        // 0x01020304 gives 1, 2, 3, 4.
        respBufJob[3] = (byte) ((jobId >> 16) & 0xFF);
        respBufJob[4] = (byte) ((jobId >> 8) & 0xFF);
        respBufJob[5] = (byte) (jobId & 0xFF);
        return respBufJob;
    }

    @Override
    public String toString() {
        return "PrintJobData{" +
                "PRID=" + PRID +
                ", repeatCount=" + copyNumber +
                ", headerSize=" + headerSize +
                '}';
    }

    private static void log(final String msg) {
        Log.d("PrintJobData", msg);
    }
}
