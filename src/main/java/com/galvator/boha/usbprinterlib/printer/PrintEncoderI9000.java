/*
 * Encodes for a 203-dpi printer whose lines are at most 80 bytes (640 dots) wide, reading the
 * paper length and the number of reverse-feed lines from the document config, with defaults as
 * fallbacks. It adds page setup, an end-of-page command carrying the paper length, and
 * reverse-feed commands to the base line streaming, plus a reset sequence when a document
 * restarts.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

public class PrintEncoderI9000 extends PrintEncoder
{
    /**
     * 640 dots is MaxWidth times 8.
     */
    static final PrinterProperties PRINTER_PROPERTIES = new PrinterProperties(
            PrintEncoderI9000.dpiH,
            PrintEncoderI9000.dpiV,
            640);

    /**
     * By the time this log runs, super has already called this class's setPrintDocumentConfig, so
     * both fields hold their final values.
     */
    protected PrintEncoderI9000(java.io.InputStream is, java.io.OutputStream os, PrintDocumentConfig printDocumentConfig) {
        super(is, os, printDocumentConfig);
        log("INIT(paperLengthInch:" + paperLengthInch+", feedReverseLines:"+feedReverseLines+")");
    }

    @Override
    public void setPrintDocumentConfig(PrintDocumentConfig printDocumentConfig) {
        super.setPrintDocumentConfig(printDocumentConfig);

        if(printDocumentConfig != null) {
            // Out-of-range config values fall back to the defaults: paper length must be 1..99
            // inches and reverse feed 1..19 lines.
            paperLengthInch = constrain(printDocumentConfig.paperLengthInch, 0, 100, PaperLengthInch);
            feedReverseLines = constrain(printDocumentConfig.feedReverseLines, 0, 20, FeedReverseLines);
        }
        else {
            paperLengthInch = PaperLengthInch;
            feedReverseLines = FeedReverseLines;
        }
    }

    // set from the super constructor via setPrintDocumentConfig, so no initializers here
    protected byte paperLengthInch;
    protected byte feedReverseLines;

    static final int dpiH = 203, dpiV = 203; //pixels per inch
    static final int MaxWidth = 80; // in bytes (640 dots)
    static final byte PaperLengthInch = 7; // in inches
    static final byte FeedReverseLines = 4; // in lines

    @Override
    public DeviceInfo.Kind deviceKind() { return DeviceInfo.Kind.USB; }

    public PRNx.PrinterType printerType() { return PRNx.PrinterType.I9000; }

    /**
     * Both bounds are exclusive, after min is raised to 0 and max lowered to 255; e.g.
     * constrain(0, 0, 100, 7) gives 7 and constrain(12, 0, 100, 7) gives 12.
     */
    protected static byte constrain(int value, int min, int max, byte defValue) {
        if( value <= (min < 0 ? 0 : min) ) return defValue;
        if( value >= (max > 255 ? 255 :max) ) return defValue;
        return (byte)value;
    }

    public int getMaxWidth() { return MaxWidth; }

    private byte paperLength() {
        // Continuous paper always reports one inch.
        return isContinuous ? 1 : paperLengthInch;
    }

    @Override
    public int startDocument(boolean shouldRestart) throws IOException {

        int rc = 0;

        byte lengInch = paperLength();

        log("startDocument:leng=" + lengInch + "; " + (shouldRestart ? "RST" : "NEW"));

        // On restart: CAN ESC @ (3 bytes), page setup (8), then endPage (5), 16 bytes in all. On a
        // new document: page setup, then ESC e with the reverse-feed count, 11 bytes.
        if( shouldRestart ) { //Should RST printer
            byte[] resetCmd = {0x18, 0x1B, 0x40}; //<CAN> ESC @
            outputStream.write(resetCmd);
            rc += resetCmd.length;
        }

        //ESC C 0 n ESC X 0 0
        byte[] pageSetupCmd = {0x1B, 0x43, 0x00, lengInch, 0x1B, 0x58, 0x00, 0x00};
        outputStream.write(pageSetupCmd);
        rc += pageSetupCmd.length;

        if( !shouldRestart ) {
            byte[] feedReverse = {0x1B, 0x65, feedReverseLines};
            outputStream.write(feedReverse);
            rc += feedReverse.length;
        }

        if( shouldRestart ) { //Should RST printer
            rc += endPage();
        }

        return rc;
    }

    @Override
    public int endPage() throws IOException {
        byte lengInch = paperLength();
        log("end page leng " + lengInch + " inch (" + height + "px)");

        byte xn = 27, yn1 = 11;
        // ESC v with the fixed values 27 and 11, then the paper length in inches.
        byte[] cmd = {0x1B, 0x76, xn, yn1, lengInch };
        outputStream.write(cmd);

        return cmd.length;
    }

    @Override
    public int endDocument() throws IOException {
        // bb.array() is the whole 32-byte backing array, so the 3 command bytes are followed by 29
        // zero bytes and the return value is 32.
        ByteBuffer bb = ByteBuffer.allocate(32);
        byte[] cmdFeedReverse = {0x1B, 0x64, feedReverseLines};
        bb.put(cmdFeedReverse);
        byte[] cmd = bb.array();
        outputStream.write(cmd);
        return cmd.length;
    }

    @Override
    public int repeatLine() throws IOException {
//ESC h n1, Nxn
        byte[] cmd = { 0x1B, 0x68, 0x00, 0x01, (byte)0xFF};
        // Same as the base RepeatLineCmd except for 0 in the third byte; the base printLine does
        // not call it.
        outputStream.write(cmd);
        return cmd.length;
    }

    /**
     * Hides PrintEncoder.log, so calls in this class log under PE.I9000 and ignore debugLevel.
     */
    protected static void log(String msg) {
        Log.d("PE.I9000", msg);
    }

}
