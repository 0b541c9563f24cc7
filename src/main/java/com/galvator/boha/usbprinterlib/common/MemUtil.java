/*
 * Stateless static helpers for byte arrays: hex and bounded-dump formatting for logs, bounded
 * copying, prefix matching at an offset, slicing with zero padding, and packing 32-bit values in
 * little-endian order. Overloads without an offset or length delegate to the full version with
 * offset 0 or the whole source length. Null input gets a sentinel (null, "<null>", -1 or false),
 * except in memcpy, which throws AssertionError.
 */
package com.galvator.boha.usbprinterlib.common;

import java.util.ArrayList;

public class MemUtil {
    /**
     * Each byte is masked to 0..255 before formatting, so negative bytes still print as two hex
     * digits: {0x0A, (byte)0xFF} with a null delimiter gives "0a:ff".
     */
    public static String buf2Hex(byte[] buffer, String delimiter)
    {
        if( buffer == null )
            return null;

        if( delimiter == null )
            delimiter = ":";

        ArrayList<String> components = new ArrayList<>(6);
        for( int t : buffer ) components.add(String.format("%02x", t & 0xFF));
        return String.join(delimiter, components);
    }


    public static String buf2String(byte[] buffer)
    {
        if( buffer == null )
            return "<null>";

        return buf2String(buffer, buffer.length);
    }

    /**
     * For leng 20 the output is "[0020]{" plus 16 hex pairs and "..}", the dots marking omitted
     * bytes. buffer must hold at least min(leng, 16) bytes.
     */
    public static String buf2String(byte[] buffer, int leng)
    {
        if( buffer == null )
            return "<null>";

        // at most 16 bytes are dumped
        int byteCount = leng;
        if( byteCount > 16 )
            byteCount = 16;

        StringBuffer sb = new StringBuffer();
        sb.append(String.format("[%04d]{", leng));
        for( int i = 0; i < byteCount; i++ )
        {
            int b = buffer[i] & 0xFF;
            sb.append(String.format("%02x ", b));
        }
        if( leng != byteCount )
            sb.append("..");
        sb.append("}");
        return sb.toString();
    }


    public static int memcpy(byte[] dstBuf, byte[] srcBuf, int offset)
    {
        return memcpy(dstBuf, srcBuf, offset, srcBuf.length);
    }

    /**
     * Copies min(size, srcBuf.length, dstBuf.length - offset) bytes and returns that count: with
     * dst length 8, offset 6 and src length 4, it copies 2. An offset past dstBuf makes the bound
     * negative, so nothing is copied and 0 is returned.
     */
    public static int memcpy(byte[] dstBuf, byte[] srcBuf, int offset, int size)
    {
        if( dstBuf == null )
            throw new AssertionError();

        if( srcBuf == null )
            throw new AssertionError();

        if( size <= 0 || offset < 0 )
            return 0;

        int n = Math.min(size, Math.min(srcBuf.length, dstBuf.length-offset));

        int i;
        for( i = 0; i < n; i++ )
        {
            dstBuf[offset+i] = srcBuf[i];
        }

        return i;
    }


    /* returns:    -1 == not observed at offset
                    otherwise == end of subbuffer
     */
    public static int hasPrefix(byte[] buffer, byte[] sub)
    {
        return hasPrefix(buffer, sub, 0);
    }

    /**
     * A match returns the index just past it, which can feed the next call as offset: with a
     * 5-byte buffer, a 2-byte sub and offset 1, the result is 3. The length check keeps
     * buffer[offset+i] in range.
     */
    public static int hasPrefix(byte[] buffer, byte[] sub, int offset)
    {
        if( buffer == null )
            return -1;
        if( sub == null )
            return -1;

        if( buffer.length == 0 )    // not possible to observe
            return -1;
        if(sub.length == 0)        // not sensible to observe, nothing
            return -1;

        if( offset < 0 )
            return -1;

        if( buffer.length < sub.length+offset )
            return -1;

        for(int i = 0; i < sub.length; i++ )
        {
            if( buffer[offset+i] != sub[i] )
            {
                return -1;
            }
        }

        return offset + sub.length;
    }




    /**
     * Unlike hasPrefix, an empty prefix matches and yields true.
     */
    public static boolean dataHasPrefix(byte[] data, byte[] prefix)
    {
        if (data == null)
            return false;
        if (prefix == null)
            return false;

        if (prefix.length > data.length)
            return false;

        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i])
                return false;
        }

        return true;
    }


    /**
     * Pads with zeros where buf runs out: buf length 10, offset 8 and length 4 give {buf[8],
     * buf[9], 0, 0}. When offset is 0 and length equals buf.length, the same array is returned,
     * not a copy.
     */
    public static byte[] resizeBuffer(byte[] buf, int offset, int length)
    {
        if( buf == null || length <= 0 )
            return null;

        if( length == buf.length && offset == 0 )
            return buf;

        byte[] retBuf = new byte[length];

        for(int i = 0; i+offset < buf.length; i++ )
        {
            if( i >= length )
                break;

            retBuf[i] = buf[i+offset];
        }

        return retBuf;
    }





    /**
     * Reads an unsigned little-endian value: {0x01,0x02,0x03,0x04} yields 0x04030201, which is
     * never negative, so -1 cannot be mistaken for a result.
     */
    public static long Buf2Long4(byte[] buf)
    {
        if( buf == null || buf.length < 4 )
            return -1;

        long x = buf[3] & 0xFF;
        x <<= 8;
        x |= buf[2] & 0xFF;
        x <<= 8;
        x |= buf[1] & 0xFF;
        x <<= 8;
        x |= buf[0] & 0xFF;

        return x;
    }

    public static byte[] Long2Buf4(long x)
    {
        byte[] buf = new byte[4];

        buf[3] = (byte)(x>>24 & 0xFF);
        buf[2] = (byte)(x>>16 & 0xFF);
        buf[1] = (byte)(x>>8 & 0xFF);
        buf[0] = (byte)(x & 0xFF);

        return buf;
    }

    /**
     * Prints the low byte first, in the same order Long2Buf4 builds its array: 0x04030201 becomes
     * "[01 02 03 04]".
     */
    public static String Long2Str4(long x)
    {

        int x3 = (int)(x>>24 & 0xFF);
        int x2 = (int)(x>>16 & 0xFF);
        int x1 = (int)(x>>8 & 0xFF);
        int x0 = (int)(x & 0xFF);

        return String.format("[%02x %02x %02x %02x]", x0, x1, x2, x3);
    }


}
