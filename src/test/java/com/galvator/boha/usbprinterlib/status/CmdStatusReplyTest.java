/*
 * Tests the parsing of status replies with buffers built by hand. The method reply() writes the
 * two CmdStatusACK prefix bytes, then a length byte, then the given body. The tests check four
 * things: how records are split per mechanism, the state taken from a zero status byte, reading a
 * record at the very end of the buffer, and that malformed replies give error -44.
 */
package com.galvator.boha.usbprinterlib.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.usbprint.CMD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmdStatusReplyTest {
    private static byte[] reply(int... values) {
        byte[] body = new byte[values.length];
        for (int i = 0; i < values.length; i++) body[i] = (byte) values[i];
        byte[] data = new byte[3 + body.length];
        data[0] = CMD.CmdStatusACK[0];
        data[1] = CMD.CmdStatusACK[1];
        // The length byte is 0x28 plus the body length, so a 7-byte body gives 0x2F.
        data[2] = (byte) (0x28 + body.length);
        System.arraycopy(body, 0, data, 3, body.length);
        return data;
    }

    @Test
    public void statusReplyGivesOneRecordPerMechanism() {
        // The body is two three-byte records and one trailing byte. Parsing yields exactly two
        // records, so the trailing byte is not read as a record.
        byte[] data = reply(0x18, 1, 0, 0x18, 1, 0, 0xAB);
        PrinterStatusResponse r = PrinterStatusResponse.parsePrinterStatusData(data, 9, DeviceInfo.Kind.USB);
        assertEquals(0, r.errorCode);
        assertEquals(2, r.getMechStatuses().size());
        assertEquals(8, r.getMechStatuses().get(0).PRID);
        assertEquals(PrinterMechStatus.State.Online, r.getMechStatuses().get(1).state);
    }

    @Test
    public void zeroStatusByteCarriesTheStateAndNoPrinterRecordsAreDropped() {
        PrinterStatusResponse r = PrinterStatusResponse.parsePrinterStatusData(
                reply(0x00, 2, 0, 0x00, 4, 0, 0x30, 1, 0, 0x7F), 0, DeviceInfo.Kind.USB);
        assertEquals(2, r.getMechStatuses().size());
        assertEquals(PrinterMechStatus.State.Offline, r.getMechStatuses().get(0).state);
        assertEquals(2, r.getMechStatuses().get(1).PRID);
        assertEquals(false, r.getMechStatuses().get(1).isReady());
        assertEquals(0x7F, r.getMechStatuses().get(1).queryMarker);
    }

    @Test
    public void aRecordThatEndsTheBufferIsRead() {
        // The record to read fills the last three bytes of the six-byte buffer and must be parsed,
        // not rejected for touching the end.
        PrinterMechStatus mech = PrinterMechStatus.parseStatusBytes(4, 3, new byte[]{6, 20, 0x2B, 0x18, 1, 0});
        assertEquals(PrinterMechStatus.State.Online, mech.state);
        assertEquals(0x18, mech.status);
    }

    @Test
    public void malformedRepliesAreRejected() {
        byte[] good = reply(0x18, 1, 0, 0xAB);
        byte[] wrongPrefix = good.clone();
        // Puts the second byte of another command's prefix in place, so the header no longer
        // matches the status acknowledgement.
        wrongPrefix[1] = CMD.CmdGetFWID[1];
        byte[] truncated = java.util.Arrays.copyOf(good, good.length - 1);
        // Each bad case gives -44: null, a header with no body, a wrong prefix, a buffer one byte
        // short of its declared length, and a body holding only the trailing byte.
        for (byte[] bad : new byte[][]{null, {6, 20, 0x29}, wrongPrefix, truncated, reply(0xAB)}) {
            assertEquals(-44, PrinterStatusResponse.parsePrinterStatusData(bad, 0, DeviceInfo.Kind.USB).errorCode);
        }
        assertNotEquals(-44, PrinterStatusResponse.parsePrinterStatusData(good, 0, DeviceInfo.Kind.USB).errorCode);
    }
}
