package com.galvator.boha.usbprinterlib.usbprint;

/**
 * Byte commands and replies of the printers' bulk protocol.
 */
public class CMD {
    /** status request; the reply starts with CmdStatusACK */
    public static final byte[] CmdStatus = {0x05, 0x14};
    public static final byte[] CmdStatusACK = {0x06, 0x14};
    /** firmware id request */
    public static final byte[] CmdGetFWID = {0x05, 0x22};
    /** start of a print stream, followed by CmdRepeat */
    public static final byte[] CmdPrint = {0x1B, 0x52, 0x73};
    /** repeat count, followed by two big-endian bytes */
    public static final byte[] CmdRepeat = {0x1B, 0x43};
    /** print reply when no printer took the data */
    public static final byte[] AckNoPrinter = {0x15, 0x00};
}
