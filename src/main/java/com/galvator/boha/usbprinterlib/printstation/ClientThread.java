/*
 * Serves one TCP client of a print station on its own thread. The whole request is spooled into a
 * temporary file under the app cache, its leading bytes are matched against known command
 * prefixes, and one reply is written back before the socket closes. A status request waits on the
 * USB printer manager and encodes per-printer states into a framed byte reply. A firmware-id
 * request answers with a fixed string and then posts a logging task to the job executor. A print
 * request hands the spooled file to the printer manager and relays its answer.
 */
package com.galvator.boha.usbprinterlib.printstation;

import android.content.Context;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.MemUtil;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;
import com.galvator.boha.usbprinterlib.usbprint.CMD;
import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClientThread extends Thread {
    final private Socket socket;
    final private int id;
    final private IExecutor jobExecutor;
    final private USBPrinterManager printManager;
    /**
     * Temporary spool file set by createFileStream, which must run before runRead; the print path
     * sends it, and the status and firmware-id paths delete it once answered.
     */
    private File outputFile;
    final private Context context;

    public ClientThread(Context ctx, int id, Socket clientSocket, IExecutor jobExecutor, USBPrinterManager pm) {
        this.context = ctx;
        this.id = id;
        this.socket = clientSocket;
        this.jobExecutor = jobExecutor;
        this.printManager = pm;
    }

    @Override
    public void run() {
        log("Run-begin");
        runImp();
        log("Run-End");
    }

    /**
     * Every exit, including the early returns and exceptions, passes through the finally block, so
     * the socket and the file stream are closed for each client.
     */
    private void runImp() {
        FileOutputStream fileOS = null;
        try {
            fileOS = createFileStream();
            if (null == fileOS) {
                log("Error: cannot create file stream");
                return;
            }
            Command cmd = runRead(fileOS);
            log("read (" + cmd + ")");
            if (null == cmd) {
                log("undefined command, end");
                return;
            }
            if (Command.GetStatus == cmd) {
                OutputStream wrOut = this.socket.getOutputStream();
                exeGetStatusCmd(wrOut);
                // The spooled bytes of a status or firmware-id request are not needed after the
                // reply, so the file is removed; a failed delete is only logged.
                if (outputFile != null) {
                    if (!outputFile.delete()) {
                        log("cannot delete tmp file: " + outputFile.getAbsolutePath());
                    }
                    outputFile = null;
                }
                log("GetStatus done");
            } else if (Command.GetFWID == cmd) {
                OutputStream wrOut = this.socket.getOutputStream();
                exeGetFWIDCmd(wrOut);
                if (outputFile != null) {
                    if (!outputFile.delete()) {
                        log("cannot delete tmp file: " + outputFile.getAbsolutePath());
                    }
                    outputFile = null;
                }
                log("GetFWID done");
            } else if (Command.Print == cmd) {
                OutputStream wrOut = socket.getOutputStream();
                exePrintCmd(wrOut);
                log("Print done");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("END");
        } finally {
            if (null != socket) {
                log("close socket");
                try {
                    this.socket.close();
                } catch (Exception ignored) {
                }
            }
            if (null != fileOS) {
                try {
                    fileOS.close();
                } catch (Exception ex) {
                    //noinspection UnnecessaryReturnStatement
                    return;
                }
            }
        }
    }

    enum Command {GetStatus, Print, GetFWID}

    /**
     * Holds at most the first 32 bytes of the request, which are all that command matching
     * inspects; reset at the start of each runRead.
     */
    private byte[] inBuffer = null;
    private int inBufferSize = 0;

    /**
     * Every chunk is appended to the spool file, and the first chunk whose prefix is not a print
     * command ends the loop. Status and firmware-id requests are therefore read as one chunk,
     * while a print job is read to end of stream. A read error is logged, and the last parsed
     * command, possibly null, is still returned.
     */
    public Command runRead(FileOutputStream fileOS) {
        Command cmd = null;
        int totalRead = 0;
        try {
            InputStream sockIn = this.socket.getInputStream();
            log("in-stream-open");
            int read;
            byte[] buf = new byte[1024];
            int moved = 0;
            this.inBuffer = new byte[32];
            this.inBufferSize = 0;
            while ((read = sockIn.read(buf)) >= 0) {
                // A zero-length read carries no data and is skipped without parsing.
                if (read == 0) continue;
                totalRead += read;
                // Only the leading bytes are kept for parsing; once moved exceeds the buffer
                // length, later chunks go only to the file.
                if (moved <= inBuffer.length) {
                    moved += MemUtil.memcpy(inBuffer, buf, moved, read);
                }
                inBufferSize = Math.min(moved, inBuffer.length);
                fileOS.write(buf, 0, read);
                // totalRead, not the buffered size, is passed, so a request of fewer than 2 bytes
                // in total yields null.
                cmd = parseBufferCommand(inBuffer, totalRead);
                // only a print job keeps reading the rest of the stream
                if (cmd != Command.Print) {
                    break;
                }
            }
        } catch (Exception e) {
            log("Read-Error: " + e.getMessage());
            e.printStackTrace();
        }
        if (null != fileOS) {
            try {
                fileOS.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cmd;
    }

    private void exeGetFWIDCmd(OutputStream wrOut) throws IOException {
        String localFWID = "1.2.3";
        byte[] idBuf = localFWID.getBytes();
        // The third header byte is the id length plus 40, so the five bytes of "1.2.3" give 45 and
        // the whole reply is 8 bytes.
        byte[] bufRegisteredFWID = {
                (byte) '\006',
                (byte) '\"',
                (byte) (idBuf.length + 40)
        };
        byte[] localBuffer = new byte[(bufRegisteredFWID.length + idBuf.length)];
        MemUtil.memcpy(localBuffer, bufRegisteredFWID, 0, bufRegisteredFWID.length);
        MemUtil.memcpy(localBuffer, idBuf, bufRegisteredFWID.length, idBuf.length);
        wrOut.write(localBuffer);
        this.jobExecutor.postAndWait(
                new Runnable() {
                    @Override
                    public void run() {
                        log("do get fwid");
                    }
                }
        );
    }

    private void exeGetStatusCmd(OutputStream wrOut) throws IOException, InterruptedException {
        log("exeGetStatusCmd");
        // Blocks until the printer manager yields a status; a null result is encoded as the fixed
        // no-printer reply.
        PrinterStatusResponse psr = this.printManager.waitPrinterStatus();
        byte[] statBuf = bufferPrinterStatusResponse(psr);
        log("STATUS: " + MemUtil.buf2String(statBuf));
        wrOut.write(statBuf);
        log("stat sent");
    }

    private void exePrintCmd(OutputStream wrOut) throws IOException {
        byte[] buf = this.printManager.sendPCLFile(outputFile);
        // A null answer from the printer manager is reported to the client as CMD.AckNoPrinter.
        if (null == buf) buf = CMD.AckNoPrinter;
        log("wr-out: " + MemUtil.buf2String(buf));
        wrOut.write(buf);
        log("wr-done");
    }

    /**
     * Same length and header as bufferPrinterStatusResponse gives when no slot has a PRID: 6, 20,
     * 47, six status bytes, then 171.
     */
    static final byte[] bufNoStat = new byte[]{
            // no printers found
            (byte) 6, (byte) 20, (byte) 47, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 171,
    };

    /**
     * The reply is 6, 20, a length byte, three bytes per slot and a trailing 171. The slot count
     * is one past the highest PRID in slots 2 to 6, but at least 2. For a highest PRID of 4 there
     * are 5 slots, a 19-byte buffer and a length byte of 56. With no PRID found there are 2 slots,
     * 10 bytes and 47.
     */
    private static byte[] bufferPrinterStatusResponse(PrinterStatusResponse statusResponse) {
        if (null == statusResponse) {
            return bufNoStat;
        }

        // create response buffer
        int prid = -1;
        for (int i = 2; i < 7; ++i) {
            PrinterMechStatus mStat = statusResponse.getStatus(i);
            if (mStat != null && mStat.PRID > prid) prid = mStat.PRID;
        }
        int maxPRID = Math.max(2, prid + 1);
        final int statBufferSize = (maxPRID * 3) + 4;
        byte[] bufStat = new byte[statBufferSize];
        bufStat[0] = 6;
        bufStat[1] = 20;
        bufStat[2] = (byte) (maxPRID * 3 + 40 + 1);
        bufStat[bufStat.length - 1] = (byte) 171;

        for (int i = 0; i < maxPRID; ++i) {
            // Keeps each 3-byte slot clear of the trailing byte; with 3 bytes per slot plus 4, the
            // last slot ends just before it.
            if ((3 + i * 3 + 3) >= bufStat.length)
                break; // bad boundary, can't print this status
            PrinterMechStatus mechStatus = statusResponse.getStatus(i);
            // A slot with no status is encoded as NoPrinter, so each slot from 0 up to the count
            // gets three bytes.
            if (null == mechStatus) {
                mechStatus = new PrinterMechStatus(i, null);
                mechStatus.state = PrinterMechStatus.State.NoPrinter;
            }
            MemUtil.memcpy(bufStat, mechStatus.buffer3(), 3 + i * 3);
        }
        return bufStat;
    }

    /**
     * Creates the prn directory under the app cache when it is absent, and throws if that fails.
     * It then opens a new pcl*.prn temp file and records it in outputFile.
     */
    private FileOutputStream createFileStream() throws Exception {
        File dir = new File(this.context.getCacheDir(), "prn");
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                final String msg = "cannot create tmp dir at: " + dir.getAbsolutePath();
                log(msg);
                throw new IOException(msg);
            }
        }
        outputFile = File.createTempFile("pcl", ".prn", dir);
        return new FileOutputStream(outputFile);
    }

    private void log(String message) {
        Log.d("ClientThread", "[" + this.id + "] " + message);
    }

    /**
     * Prefixes are tried in a fixed order: status, firmware id, then print. The first with a
     * positive hasPrefix result wins. Bytes matching none yield null, which ends both the read and
     * the request.
     */
    private Command parseBufferCommand(byte[] buffer, int bufferSize) {
        if (bufferSize < 2) return null;

        if (MemUtil.hasPrefix(buffer, CMD.CmdStatus) > 0) return Command.GetStatus;
        if (MemUtil.hasPrefix(buffer, CMD.CmdGetFWID) > 0) return Command.GetFWID;
        if (MemUtil.hasPrefix(buffer, CMD.CmdPrint) > 0) return Command.Print;
        return null;
    }
}
