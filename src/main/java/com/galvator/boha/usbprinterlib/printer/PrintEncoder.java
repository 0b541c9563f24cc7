/*
 * Turns a bitmap into a printer command stream one raster line at a time, and performs
 * write-then-read bulk requests over the same pair of streams. create picks a subclass by printer
 * type, and subclasses supply document start and end, the width limit and the device kind, and may
 * override line output. A caller sets a bitmap with setBitmap, then calls startDocument,
 * startPage, printLine for each row, endPage and endDocument; each call returns the number of
 * bytes written. Two reusable byte buffers alternate, so a subclass can compare a line with the
 * previous one and send a short repeat command instead.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.graphics.Bitmap;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.BulkDataResponse;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public abstract class PrintEncoder {

    public abstract PRNx.PrinterType printerType();
    public abstract DeviceInfo.Kind deviceKind();

    /**
     * Line buffers hold 128 bytes and the pixel buffer holds 1024 ints, one per dot of a 128-byte
     * line, so the 5-byte header plus byteWidth must fit in 128.
     */
    private static final int DEF_BUF_SZ = 128;
    private static final int DEF_PX_BUF_SZ = DEF_BUF_SZ*8;

    public PrintDocumentConfig printDocumentConfig;
    /**
     * Printer id passed to setBitmap; WS9900 uses its low three bits in its start command.
     */
    protected int PRID = 0;
    protected Bitmap bitmap = null;
    protected int pageWidth = 0, byteWidth = 0;
    protected int height = 0; //in pixels
    protected int linesProcessed = 0;
    /**
     * setRepeatCount keeps this value within 0..32767.
     */
    protected int repeatCount = 0;
    protected final InputStream inputStream;
    protected final OutputStream outputStream;
    protected boolean isContinuous = false;
    /**
     * dataSizePrev is the byte length of the line held in dataBufferPrev; 0 means there is no
     * previous line to match.
     */
    private int dataSizePrev = 0;
    private byte[] dataBuffer = null, dataBufferPrev = null;
    private int[] pixelData = null;

    protected PrintEncoder(InputStream is, OutputStream os, PrintDocumentConfig printDocumentConfig) {
        // A null output stream fails here, while create rejects null streams earlier by returning
        // null.
        if( os == null ) throw new AssertionError();
        inputStream = is;
        outputStream = os;
        this.printDocumentConfig = printDocumentConfig;
        // This call dispatches to a subclass override before the subclass's own field initializers
        // and constructor body run.
        setPrintDocumentConfig(printDocumentConfig);
    }

    public void setPrintDocumentConfig(PrintDocumentConfig printDocumentConfig) {
        this.printDocumentConfig = printDocumentConfig;

        // A null config zeroes the raster size and turns continuous mode off.
        if(this.printDocumentConfig != null) {
            pageWidth = printDocumentConfig.getRasterWidthSafe();
            height = printDocumentConfig.getRasterHeightSafe();
            isContinuous = printDocumentConfig.isContinuous();
        } else {
            pageWidth = 0;
            height = 0;
            isContinuous = false;
        }
    }


    public static PrintEncoder create(PRNx.PrinterType printerType, java.io.InputStream is, java.io.OutputStream os, PrintDocumentConfig printDocumentConfig) {
        // Returns null instead of throwing for a null stream or for a printer type with no
        // encoder.
        if( is == null ) { log("create, null is"); return null; }
        if( os == null ) { log("create, null os"); return null; }

        switch(printerType) {
            case I9000:
                return new PrintEncoderI9000(is, os, printDocumentConfig);
            case XL9800:
                return new PrintEncoderXL9800(is, os, printDocumentConfig);
            case WS9900:
                return new PrintEncoderWS9900usb(is, os, printDocumentConfig);
            default:
                return null;
        }
    }

    /**
     * Maximum line width in bytes; setBitmap and fillLineBuffer cap the bitmap at eight times this
     * many pixels.
     */
    abstract protected int getMaxWidth(); //bytes

    /**
     * Returns the height field itself, which setPrintDocumentConfig sets from the config and
     * setBitmap overwrites; WS9900 overrides this with a fixed limit.
     */
    protected int getMaxHeight() {
        return height;
    }

    //returns the lenth of issued command (arg) or error (<0)
    public abstract int startDocument(boolean shouldRestart) throws IOException;

    //returns the lenth of issued command (arg) or error (<0)
    public abstract int endDocument() throws IOException;

    //returns the lenth of issued command (arg) or error (<0)
    public int startPage() throws IOException {
        // Resets only the line counter; nothing is written, so it returns 0.
        linesProcessed = 0;
        return 0;
    }

    //returns the lenth of issued command (arg) or error (<0)
    public int endPage() throws IOException {
        // Sends a single form-feed byte.
        byte[] ffCmd = new byte[]{0x0C};
        outputStream.write(ffCmd);
        return ffCmd.length;
    }

    //returns the lenth of issued command (arg) or error (<0)
    public int printLine(int lineY) throws IOException {
        // currentBuffer must run before fillLineBuffer, because it allocates the pixel buffer that
        // fillLineBuffer reads into.
        byte[] buf = currentBuffer();
        // If there is no bitmap, or lineY is past its bottom, bufSize is 0 and nothing is written,
        // but linesProcessed still grows.
        int bufSize = fillLineBuffer(buf, lineY, byteWidth);
        outputStream.write(buf, 0, bufSize);
        ++linesProcessed;
        return bufSize;
    }

    //returns the lenth of issued command (arg) or error (<0)
    public int repeatLine() throws IOException {
        outputStream.write(RepeatLineCmd);
        return RepeatLineCmd.length;
    }

    //returns the lenth of issued command (arg) or error (<0)
    public int enterGraphicMode() throws IOException {
        // ESC * 13 0 0: the same five bytes that end the WS9900 start command.
        byte[] graphModeOnCmd = {0x1B, 0x2A, 0x0D, 0x00, 0x00};
        outputStream.write(graphModeOnCmd);
        return graphModeOnCmd.length;
    }

    //sets bitmap for streaming
    public void setBitmap(Bitmap bitmap, int PRID) {
        linesProcessed = 0;
        this.bitmap = bitmap;
        if(bitmap == null) {
            // A null bitmap zeroes both byteWidth and height.
            byteWidth = height = 0;
            this.PRID = PRID;
        }
        else {
            // Example: a 650-pixel bitmap on an 80-byte printer gives bitWidth 640 and byteWidth
            // 80; a 13-pixel bitmap gives 13/8 = 1, plus 1 for the 5 leftover bits, so 2.
            int bitWidth = Math.min(bitmap.getWidth(), getMaxWidth()*8);
            byteWidth = bitWidth/8 + ((bitWidth&7)!=0 ? 1 : 0);
            // Because the base getMaxHeight returns height, the cap is whatever height holds at
            // this moment.
            height = Math.min(bitmap.getHeight(), getMaxHeight());
            this.PRID = PRID;
        }
    }

    public int getPRID() { return PRID; }
    public int getByteWidth() {return byteWidth;}
    public int getHeight() {return height;}

    //Sets repeat count. Lower 15 bits of arg (c) are used
    public void setRepeatCount(int c) {
        // Example: 40000 & 0x7FFF = 7232, since bit 15 is dropped.
        repeatCount = c & 0x7FFF;
    }

    protected static boolean isLineEmpty(byte[] buf, int bufSz) {
        // A null buffer or a non-positive size counts as empty, and the scan stops at the shorter
        // of bufSz and the array length.
        if(buf == null) return true;
        if(bufSz <= 0) return true;
        bufSz = Math.min(bufSz, buf.length);
        for(int j = 0; j < bufSz; ++j) if( buf[j] != 0 ) return false;
        return true;
    }

    protected int fillLineBuffer(byte[] buf, int lineY, int localByteWidth) {
        if(buf == null) throw new AssertionError();
        // Returns 0 without touching buf when there is no bitmap or lineY is past its last row.
        if(bitmap == null) return 0;
        if(bitmap.getHeight() <= lineY) return 0;
        // This local shadows the pageWidth field; it is the bitmap width capped at getMaxWidth()*8
        // pixels.
        int pageWidth = Math.min(bitmap.getWidth(), getMaxWidth()*8);
        int bufPos = 0;
        // Writes a five-byte header: ESC h 0x10, then byteWidth+1 truncated to a byte, then 0.
        buf[bufPos++] = 0x1B;
        buf[bufPos++] = 0x68;
        buf[bufPos++] = 0x10;
        buf[bufPos++] = (byte) (localByteWidth+1);
        buf[bufPos++] = 0x00;
        // Reads one row into pixelData, which must already hold at least pageWidth ints; the
        // 1024-int buffer covers widths up to 128 bytes.
        bitmap.getPixels(pixelData, 0, pageWidth, 0, lineY, pageWidth, 1);
        int pixPos = 0;
        for(int bytePos = 0; bytePos < localByteWidth; ++bytePos) {
            int value = 0x0000;
            int bitLen = 0;
            // Packs up to eight pixels per byte, with the first pixel in the highest bit and black
            // as 1.
            for(; bitLen < 8 && pixPos < pageWidth; ++bitLen, ++pixPos) {
                value <<= 1;
                int color = pixelData[pixPos];
                boolean black = Utils.isPixelBlack(color);
                if(black) value |= 0x01;
            }
            // A short last byte is left-aligned: pixels black, white, black give 0b101, which the
            // shift by 5 turns into 0xA0. Bytes past the bitmap width come out as 0.
            int padBits = 8 - bitLen;
            if(padBits > 0) value <<= padBits;
            buf[bufPos++] = (byte)value;
        }

        // Returns header plus data length, e.g. 5 + 80 = 85 for a full I9000 line.
        return bufPos;
    }

    //returns null or response with errorCode
    public BulkDataResponse inquirePrinterStatus() { log("inqPS: not implemented"); return null; };

    //returns null or response with mech. statuses
    public PrinterStatusResponse inquireMechStatuses(int basicPRID) { log("inquireMechStatuses: not implemented"); return null; };

    /**
     * Writes the slice unchanged and reports leng as written; an IOException goes to the caller.
     */
    public int sendBulkBuffer(byte[] buf, int offset, int leng) throws IOException {
        outputStream.write(buf, offset, leng);
        return leng;
    };

    /**
     * Writes the request, optionally waits, then does one read. Each failure returns the response
     * with an error code set instead of throwing.
     */
    protected BulkDataResponse performBulkRequest(BulkDataRequest bulkDataRq) {
        if(bulkDataRq == null) throw new AssertionError();
        if(inputStream == null) throw new AssertionError();
        if(outputStream == null) throw new AssertionError();

        BulkDataResponse bulkDataResponse = new BulkDataResponse(bulkDataRq);
        try {
            outputStream.write(bulkDataRq.requestData);
            // rcOut is set only after a successful write.
            bulkDataResponse.rcOut = bulkDataRq.requestData.length;
        }
        catch (Exception e) {
            log2("performBulkRequest: cannot write");
            bulkDataResponse.setErrorCode(PRNx.STAT_CANNOT_WRITE);
            return bulkDataResponse;
        }

        // Subclasses override getReadDelay to give the printer time to answer; an interrupted
        // sleep just goes on to the read.
        long readDelay = getReadDelay();
        if(readDelay > 0) {
            log2("read delay:" + readDelay);
            try {
                Thread.sleep(readDelay);
            } catch (Exception e) {
                //do nothing
            }
        }

        // The buffer is at least 128 bytes even when the request expects less, and a single read
        // call may return fewer bytes than inSize.
        byte[] dataBuffer = new byte[Math.max(bulkDataRq.inSize, 128)];
        try {
            bulkDataResponse.rcIn = inputStream.read(dataBuffer);
            bulkDataResponse.responseData = Utils.resizeBuffer(dataBuffer, bulkDataResponse.rcIn);
        }
        catch (Exception e) {
            log2("performBulkRequest: cannot read 1");
            bulkDataResponse.setErrorCode(PRNx.STAT_CANNOT_READ);
            return bulkDataResponse;
        }


        // A negative count, which InputStream.read gives at end of stream, is treated as a read
        // failure.
        if(bulkDataResponse.rcIn < 0) {
            log2("performBulkRequest: cannot read 2");
            bulkDataResponse.setErrorCode(PRNx.STAT_CANNOT_READ);
            return bulkDataResponse;
        }
        // Example: 5 bytes read give the prefix (05): before the short hex dump.
        bulkDataResponse.stringValue = String.format("(%02d):", bulkDataResponse.rcIn)
                    + Utils.hexBufferToStringShort(bulkDataResponse.responseData);

        log2("BulkRequest:"+Utils.hexBufferToStringShort(bulkDataRq.requestData)
                            +" | Response:"+bulkDataResponse.stringValue);

        return bulkDataResponse;
    }

    /**
     * Zero means no wait between the write and the read.
     */
    protected long getReadDelay() { return 0; }

    /**
     * Drops all three buffers; the next currentBuffer or swapDataBuffer call reallocates them, and
     * the previous-line size becomes 0.
     */
    public void releaseDataBuffers() {
        dataSizePrev = 0;
        dataBuffer = dataBufferPrev = null;
        pixelData = null;
    }

    protected void trimDataBuffer() {
        // Keeps the buffers but sets the previous size to 0, so areBuffersEqual fails until a new
        // line is stored.
        dataSizePrev = 0;
    }

    /**
     * Makes the line just written the previous one: the two buffers swap and bufSz becomes the
     * stored size. If any buffer had to be allocated, no swap happens, and a freshly allocated
     * dataBuffer forces the stored size to 0. Returns the buffer to fill next.
     */
    protected byte[] swapDataBuffer(int bufSz) {
        boolean notNull = true;
        if(pixelData == null) {
            notNull = false;
            pixelData = new int[DEF_PX_BUF_SZ];
        }
        if(dataBuffer == null) {
            notNull = false;
            dataBuffer = new byte[DEF_BUF_SZ];
            bufSz = 0;
        }
        if(dataBufferPrev == null) {
            notNull = false;
            dataBufferPrev = new byte[DEF_BUF_SZ];
        }
        if(notNull) {
            byte[] tempBuf = dataBuffer;
            dataBuffer = dataBufferPrev;
            dataBufferPrev = tempBuf;
        }

        dataSizePrev = bufSz;
        return dataBuffer;
    }

    /**
     * Allocates any missing buffer without swapping, and returns the buffer the next line is
     * written into.
     */
    protected byte[] currentBuffer() {
        if(pixelData == null) pixelData = new int[DEF_PX_BUF_SZ];
        if(dataBuffer == null) dataBuffer = new byte[DEF_BUF_SZ];
        if(dataBufferPrev == null) dataBufferPrev = new byte[DEF_BUF_SZ];
        return dataBuffer;
    }

    protected boolean areBuffersEqual(int curBufSz) {
        // Lines of different lengths differ, so bytes are compared only when the sizes match, from
        // the end down, and never beyond the 128-byte buffer.
        if (dataSizePrev != curBufSz)
            return false;

        for(int j = (curBufSz>DEF_BUF_SZ) ? DEF_BUF_SZ-1 : curBufSz-1; j >= 0; --j)
            if(dataBuffer[j] != dataBufferPrev[j])
                return false;

        return true;
    }

    /**
     * These base clock commands return null or -1 for encoders that do not override them.
     */
    public byte[] cmdGetRTC() { return null; }

    public byte[] cmdSetRTC(long millis) { return null; }

    public Date parseGetRTCResponse(byte[] response) { return null; }

    public int parseSetRTCResponse(byte[] response) { return -1; }

    public BulkDataResponse setRTC(int id, long millis) { return null; }

    public BulkDataResponse getRTC(int id) { return null; }


    /**
     * Example output: PE.bmp:640x100; count:0; cfg:<null>;
     */
    public String debugDescription() {
        StringBuilder builder = new StringBuilder("PE.");
        if(bitmap == null) builder.append("bmp:<null>; ");
        else builder.append("bmp:" + bitmap.getWidth() + "x" + bitmap.getHeight() + "; ");
        builder.append("count:" + repeatCount + "; ");
        if (printDocumentConfig == null) builder.append("cfg:<null>; ");
        else builder.append("cfg:" + printDocumentConfig.debugDescription() + "; ");
        return builder.toString();
    }

    public void setStreamDebugLevel(int value) {
        // Only the USB stream classes take a debug level; other streams are left alone.
        if (inputStream != null && inputStream instanceof USBInputStream)
            ((USBInputStream) inputStream).setDebugLevel(value);
        if (outputStream != null && outputStream instanceof USBOutputStream)
            ((USBOutputStream) outputStream).setDebugLevel(value);
    }

    /**
     * Static, so it is shared by every encoder; log2 prints only at level 2 or above.
     */
    protected static int debugLevel = 0;

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    /**
     * Always logs. Subclasses hide it with their own static log, so calls written in their code
     * use their own tag.
     */
    protected static void log(String text) {
        Log.d("PE", text);
    }

    protected static void log2(String text) {
        if(debugLevel >= 2) Log.d("PE", text);
    }

    /**
     * ESC h 1 1 0xFF, written by the base repeatLine and by WS9900 printLine when a line equals
     * the previous one.
     */
    public static final byte[] RepeatLineCmd = {0x1B, 0x68, 0x01, 0x01, (byte)0xFF};
}
