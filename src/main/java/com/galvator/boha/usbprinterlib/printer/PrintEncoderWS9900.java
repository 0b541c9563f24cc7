/*
 * Encodes for a 300-dpi printer reported as wireless, with lines up to 108 bytes (864 dots) and a
 * fixed height limit of 10240 lines. Its start command carries the repeat count and a code derived
 * from the printer id. Its line output uses the base class's alternating buffers to replace a line
 * identical to the previous one with the repeat command, and an empty line with a short fixed
 * command.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;

import java.io.IOException;

public class PrintEncoderWS9900 extends PrintEncoder {
    /*pixels per inch*/
    static final int dpiH = 300, dpiV = 300;
    static final int MaxWidth = 108; // in bytes
    static final int MaxHeight = 10240;

    /**
     * 864 dots is MaxWidth times 8.
     */
    public static final PrinterProperties PRINTER_PROPERTIES = new PrinterProperties(
            dpiH,
            dpiV,
            864);

    @Override
    public DeviceInfo.Kind deviceKind() {
        return DeviceInfo.Kind.Wireless;
    }

    public PrintEncoderWS9900(java.io.InputStream is, java.io.OutputStream os, PrintDocumentConfig printDocumentConfig) {
        super(is, os, printDocumentConfig);
    }

    @Override
    public PRNx.PrinterType printerType() {
        return PRNx.PrinterType.WS9900;
    }

    @Override
    protected int getMaxWidth() { return MaxWidth; }
    /**
     * Replaces the base cap on bitmap height, so setBitmap limits height to 10240 whatever the
     * config says.
     */
    @Override
    protected int getMaxHeight() { return MaxHeight; }

    @Override
    public int startDocument(boolean shouldRestart) throws IOException {
        // Splits the repeat count into big-endian bytes; e.g. 300 gives 0x01 and 0x2C.
        byte repeatHi = (byte)((repeatCount >> 8)&0x00FF), repeatLo = (byte)(repeatCount&0x00FF);

        // Only the low three bits of PRID count: PRID 2 gives 0x66 and PRID 9 gives 0x65.
        byte PRID_Code = (byte) ((PRID&7) + 0x64);

        //ESC R s ESC C Hi Lo 5 <id> ESC * 13 0 0
        byte[] beginPreCmd = new byte[] { 0x1B, 0x52, 0x73, 0x1B, 0x43, repeatHi, repeatLo, 0x05, PRID_Code, 0x1B, 0x2A, 0x0D, 0x00, 0x00 };
        // One 14-byte write covers the whole sequence, so this returns 14.
        outputStream.write(beginPreCmd);
        return beginPreCmd.length;
    }

    @Override
    public int endDocument() throws IOException {
        byte[] cmd = { 0x0C };
        outputStream.write(cmd);
        return cmd.length;
    }

    @Override
    public int printLine(int lineY) throws IOException {
        byte[] buf = currentBuffer();
        int bufSize = fillLineBuffer(buf, lineY, byteWidth);


        int wRc = 0;
        // Compares the freshly filled dataBuffer with the previous written line. A match sends the
        // 5-byte repeat command and keeps the stored previous line.
        if( areBuffersEqual(bufSize) ) {
            outputStream.write(RepeatLineCmd);
            wRc += RepeatLineCmd.length;
        } else {
            //Print graphic line then
            boolean isClearLine = isLineEmpty(buf, bufSize);
            if (isClearLine) {
                // A fixed six-byte line command with a single zero data byte. trimDataBuffer then
                // clears the stored size, so the next line cannot match as a repeat.
                byte[] bufClearLine = new byte[] {0x1b, 0x68, 0x10, 0x02, 0x00, 0x00};
                outputStream.write(bufClearLine);
                wRc += bufClearLine.length;
                trimDataBuffer();
            } else {
                outputStream.write(buf, 0, bufSize);
                wRc += bufSize;
                // The line just written becomes the previous one, and the other buffer is filled
                // next time.
                swapDataBuffer(bufSize);
            }
        }

        ++linesProcessed;
        return wRc;
    }

    protected static void log(String text) {
        // Hides the base log and prints only when debugLevel is above 0.
        if(debugLevel > 0) Log.d("PE.WS9900", text);
    }
}
