/*
 * Groups a data buffer with a prefix and a suffix byte array, storing the three references as
 * given without copying or null checks.
 */
package com.galvator.boha.usbprinterlib.privateData;

public class DataBundle {

    public final byte[] buffer;
    public final byte[] prefix;
    public final byte[] suffix;


    public DataBundle(byte[] aBuffer, byte[] aPrefix, byte[] aSuffix) {
        buffer = aBuffer;
        prefix = aPrefix;
        suffix = aSuffix;
    }
}
