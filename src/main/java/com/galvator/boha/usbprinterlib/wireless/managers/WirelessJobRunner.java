/*
 * Runs one printer job over a TCP socket and records its progress as bit flags OR-ed into one
 * short. A caller gets an instance from create and calls runOnAddress. That method may first send
 * a status request over its own short-lived connection, then connects, writes the job data through
 * _doWrite, optionally reads a reply, and maps the outcome to a RunResult. Timer-based watchdogs
 * guard the write and read phases: when one fires it sets the matching error flag and closes the
 * shared _socket, so the blocked stream call throws. cancel and the watchdogs act on the same
 * _socket field that the run methods set, and other threads can poll progress through the status
 * getters.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.debug.ZLog;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WirelessJobRunner {

    /**
     * Outcome of runOnAddress: JobDone once the write (and the read, if requested) finished;
     * PrinterOffline for any exception on the job connection; NoPrinter and PrinterNotReady come
     * only from the preliminary status check.
     */
    public enum RunResult {
        JobDone,
        PrinterOffline,
        PrinterNotReady,
        NoPrinter
    }

    /**
     * Each constant is a single bit, combined into bsStatus; a plain successful write ends as
     * STARTED|CONNECT_OK|WRITE_STARTED|WRITE_OK|ENDED = 1+2+8+16+16384 = 16411, which the end log
     * prints as 401b.
     */
    public static final short BS_NONE = 0;           //  0000
    public static final short BS_STARTED = 1;        //  0001

    public static final short BS_CONNECT_OK = 2;     //  0010
    public static final short BS_CONNECT_ERR = 4;    //  0100

    public static final short BS_WRITE_STARTED = 8;        // 0_0000_1000
    public static final short BS_WRITE_OK = 16;            // 0_0001_0000
    public static final short BS_WRITE_ERR = 32;           // 0_0010_0000

    public static final short BS_READ_STARTED = 64;        // 0_0100_0000
    public static final short BS_READ_OK = 128;            // 0_1000_0000
    public static final short BS_READ_ERR = 256;           // 0_0001_0000_0000

    public static final short BS_ERR_IO = 512;             // 0_0010_0000_0000
    public static final short BS_CONNECT_ERR2 = 1024;      // 0_0100_0000_0000

    public static final short BS_STATUS_ERR = 2048; // 0_1000_0000_0000
    public static final short BS_ENDED = 16384;     // 0x4000

    private final Context context;
    final IJobExecutable job;
    final long timestamp;
    private Socket _socket = null;
    /**
     * Volatile so that threads polling getJobStatus or isEnded see flags set by the running thread
     * or by a watchdog thread; setBStatus only adds bits and never clears them.
     */
    private volatile short bsStatus = BS_NONE;
    /**
     * Stays -1 until _doWrite runs, is reset to 0 at its start and becomes 1 once either write
     * path completes; debugDescription reports it.
     */
    private int repeated = -1;
    /**
     * Passed to the job's streamData and readStream calls; _doWrite releases it in its finally
     * block.
     */
    private final IPrinterDriver printerDriver = new PrinterDriver();
    private Timer watchdogWrite = null;
    private Timer watchdogRead = null;

    /**
     * Milliseconds: ConnectionTimeout bounds Socket.connect, while WriteTimeout and ReadTimeout
     * are the watchdog delays for the write and read phases.
     */
    private int ConnectionTimeout = 5000;
    private long WriteTimeout = 20000;
    private long ReadTimeout = 5000;

    /**
     * When true, the temporary file that _doWrite creates for jobs with a repeat count is deleted
     * after the write, whether it succeeded or not.
     */
    private boolean shouldDeleteTmpFile = true;

    private WirelessJobRunner(Context cx, IJobExecutable job) {
        this.context = cx;
        this.job = job;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Returns null instead of throwing when an argument is null, logging every problem found in
     * one line, e.g. "Create error: <null context> <null job>".
     */
    public static WirelessJobRunner create(Context cx, IJobExecutable job) {
        ArrayList<String> errors = new ArrayList<>();
        if (cx == null) {
            errors.add("<null context>");
        }
        if (job == null) {
            errors.add("<null job>");
        }

        if (errors.size() > 0) {
            log("Create error: " + TextUtils.join(" ", errors));
            return null;
        }

        return new WirelessJobRunner(cx, job);
    }

    /**
     * Seconds since construction as a float, e.g. 2500 ms elapsed gives 2.5.
     */
    public float getRunTime() {
        return (System.currentTimeMillis() - timestamp) / 1000.0F;
    }

    public boolean isSuccessWrite() {
        return 0 != (bsStatus & BS_WRITE_OK);
    }

    public boolean isSuccessRead() {
        return 0 != (bsStatus & BS_READ_OK);
    }

    public boolean isEnded() {
        return 0 != (bsStatus & BS_ENDED);
    }

    public int getJobId() {
        return job.getJobId();
    }

    public IJobExecutable getJob() {
        return job;
    }

    /**
     * Besides cancelling the job, closes the active socket so that a write or read blocked on it
     * throws and runOnAddress takes an error branch; the field is copied first because the running
     * thread may clear it at the same time.
     */
    public void cancel() {
        job.cancel();
        Socket socket = _socket;
        if (socket != null) {
            try {
                socket.close();
                _socket = null;
            } catch (Exception ignored) {
            }
        }
    }

    public short getJobStatus() {
        return bsStatus;
    }

    /**
     * Builds text such as "[started|conn+|wr+|ended]"; for the write and read phases "+" marks the
     * OK bit and "-" the error bit, and both appear when both bits are set.
     */
    public String getJobStatusString() {
        if (bsStatus == BS_NONE) {
            return "[none]";
        }
        ArrayList<String> components = new ArrayList<>(10);

        if (0 != (bsStatus & BS_STARTED)) components.add("started");

        if (0 != (bsStatus & BS_CONNECT_OK)) components.add("conn+");
        if (0 != (bsStatus & BS_CONNECT_ERR)) components.add("conn-");
        if (0 != (bsStatus & BS_CONNECT_ERR2)) components.add("conn2-");   // 0_0100_0000_0000
        if (0 != (bsStatus & BS_WRITE_STARTED)) {
            String str = "wr";
            if (0 != (bsStatus & BS_WRITE_OK)) {
                str += "+";
            }
            if (0 != (bsStatus & BS_WRITE_ERR)) {
                str += "-";
            }
            components.add(str);
        }
        if (0 != (bsStatus & BS_READ_STARTED)) {
            String str = "rd";
            if (0 != (bsStatus & BS_READ_OK)) {
                str += "+";
            }
            if (0 != (bsStatus & BS_READ_ERR)) {
                str += "-";
            }
            components.add(str);
        }

        if (0 != (bsStatus & BS_ERR_IO)) components.add("io_err");   // 0_0010_0000_0000

        if (0 != (bsStatus & BS_ENDED)) { // 0_100_0000_0000_0000 // 0x4000
            components.add("ended");
        }
        return "[" + TextUtils.join("|", components) + "]";
    }

    private void setBStatus(short bStat) {
        bsStatus |= bStat;
    }

    /**
     * Runs on the Timer's own thread. The fired timer is compared with both fields to learn which
     * phase timed out, and that phase is marked failed. The socket is then closed, which makes the
     * stream call blocked in runOnAddress or _doRequestStatus throw.
     */
    private void onWatchdogFired(Timer timer) {
        timer.cancel();
        if (timer == watchdogRead) {
            watchdogRead = null;
            setBStatus(BS_READ_ERR);
        }
        if (timer == watchdogWrite) {
            watchdogWrite = null;
            setBStatus(BS_WRITE_ERR);
        }
        Socket socket = _socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            } finally {
                _socket = null;
            }
        }
    }

    /**
     * Each call makes a fresh Timer, which has its own thread; the task passes that timer back so
     * onWatchdogFired can tell the read watchdog from the write watchdog.
     */
    private Timer startWatchdog(long timeout) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onWatchdogFired(timer);
            }
        }, timeout);
        return timer;
    }

    private void startWriteWatchdog() {
        this.watchdogWrite = startWatchdog(WriteTimeout);
    }

    private void startReadWatchdog() {
        this.watchdogRead = startWatchdog(ReadTimeout);
    }

    /**
     * Does nothing when no write watchdog is pending, so the finally blocks can call it without
     * checking; a timer cancelled here before its delay expires never fires.
     */
    private void finishWriteWatchdog() {
        Timer watchdogWrite = this.watchdogWrite;
        if (watchdogWrite != null) {
            watchdogWrite.cancel();
            this.watchdogWrite = null;
        }
    }

    private void finishReadWatchdog() {
        Timer watchdogRead = this.watchdogRead;
        if (watchdogRead != null) {
            watchdogRead.cancel();
            this.watchdogRead = null;
        }
    }

    /**
     * Throws AssertionError for a null address. BS_STARTED is set and job.onJobStarted is called
     * before anything else, so even a run stopped by the status check shows as started.
     */
    public RunResult runOnAddress(InetSocketAddress sockAdr) {
        if (sockAdr == null) {
            throw new AssertionError();
        }
        Socket s = null;
        RunResult runResult = null;

        setBStatus(BS_STARTED);
        job.onJobStarted();
        ZLog.job(job, "runner start");

        // The status check opens its own connection before the job connection and uses the same
        // watchdogs and _socket field, so cancel also reaches it.
        if (job.shouldCheckStatus()) {
            ZLog.job(job, "runner chk status");
            PDataJob_PSStatus jStatus = this._doRequestStatus(job.getPRID(), sockAdr);
            PrinterMechStatus mechStatus = jStatus.getMechStatus(job.getPRID());
            boolean noPrinter = false;
            // An invalid status reply is not taken as a missing printer; it falls through to the
            // readiness test below, which then returns PrinterNotReady.
            if (jStatus == null || !jStatus.isValid()) {
                noPrinter = false;
            } else {
                if (mechStatus == null) {
                    noPrinter = true;
                } else {
                    if (mechStatus.state ==PrinterMechStatus.State.NoPrinter ) {
                        noPrinter = true;
                    }
                    if (mechStatus.state == PrinterMechStatus.State.NoPermission) {
                        noPrinter = true;
                    }
                }
            }

            if (noPrinter) {
                log("jb" + job.getJobId() + " no printer, " + jStatus.getErrorString());
                setBStatus(BS_STATUS_ERR);
                setBStatus(BS_ENDED);
                return RunResult.NoPrinter;
            }
            // Ready only when the reply is valid, a mechanical status exists and its status field
            // equals 24; any other case returns PrinterNotReady with BS_STATUS_ERR and BS_ENDED
            // set, without opening the job connection.
            boolean statOK = jStatus.isValid() && mechStatus != null && 24 == mechStatus.status;
            ZLog.job(job, "runner got status ready:" + statOK);
            if (!statOK) {
                log("jb" + job.getJobId() + " not ready, " + jStatus.getErrorString());
                setBStatus(BS_STATUS_ERR);
                setBStatus(BS_ENDED);
                return RunResult.PrinterNotReady;
            }
            log("jb" + job.getJobId() + " status OK");
        }

        try {
            ZLog.job(job, "runner connect");
            s = new Socket();
            s.connect(sockAdr, this.ConnectionTimeout);
            // Published so that cancel and the watchdogs can close this socket from other threads.
            this._socket = s;

            setBStatus(BS_CONNECT_OK);
            job.onJobConnected();

            // The watchdog starts before the write, so a write blocked longer than WriteTimeout
            // gets its socket closed, _doWrite throws, and a catch block below returns
            // PrinterOffline.
            this.startWriteWatchdog();
            setBStatus(BS_WRITE_STARTED);
            ZLog.job(job, "runner write-in");
            this._doWrite(s);
            ZLog.job(job, "runner write-out");
            setBStatus(BS_WRITE_OK);

            this.finishWriteWatchdog();

            // The reply is read only when the job asks for it, bounded by ReadTimeout through the
            // read watchdog.
            if (job.shouldReadResponse()) {
                this.startReadWatchdog();
                setBStatus(BS_READ_STARTED);
                ZLog.job(job, "runner read-in");
                InputStream ins = s.getInputStream();
                job.readStream(printerDriver, ins);
                ZLog.job(job, "runner read-out");
                setBStatus(BS_READ_OK);

                this.finishReadWatchdog();
            }
            runResult = RunResult.JobDone;

            // A negative error code set by the job while streaming or reading leads to done()
            // instead of doneSuccess(); the result stays JobDone either way.
            if (job.getErrorCode() >= 0) {
                job.doneSuccess();
            } else {
                job.done();
            }

        } catch (SocketTimeoutException e) {
            // Every failure branch sets STAT_CANNOT_CONNECT on the job and returns PrinterOffline;
            // the branches differ only in the flag recorded and the log text.
            log("1. cannot connect socket, timeout ex\n" + e);
            job.setErrorCode(PRNx.STAT_CANNOT_CONNECT);
            setBStatus(BS_CONNECT_ERR);
            runResult = RunResult.PrinterOffline;
        }catch (ConnectException e) {
            // ConnectException is a subclass of SocketException, so it has to be caught before the
            // SocketException branch below or this branch would never run.
            log("1. cannot connect socket ex\n" + e);
            job.setErrorCode(PRNx.STAT_CANNOT_CONNECT);
            setBStatus(BS_CONNECT_ERR2);
            runResult = RunResult.PrinterOffline;
        } catch (SocketException e) {
            log("1. socket disconnected, stop\n" + e);
            job.setErrorCode(PRNx.STAT_CANNOT_CONNECT);
            setBStatus(BS_CONNECT_ERR2);
            runResult = RunResult.PrinterOffline;
        } catch (Exception e) {
            log("1. break socket, stop\n" + e);
            job.setErrorCode(PRNx.STAT_CANNOT_CONNECT);
            setBStatus(BS_ERR_IO);
            runResult = RunResult.PrinterOffline;
        } finally {
            // Runs on every exit from the try: pending watchdogs are cancelled so they cannot
            // close a later socket, the shared field is cleared, the socket is closed and BS_ENDED
            // is set, so isEnded turns true however the run ended.
            finishReadWatchdog();
            finishWriteWatchdog();
            this._socket = null;
            try {
                if (s != null) {
                    log("close socket: " + s);
                    s.close();
                }
            } catch (Exception ignored) {

            }
            setBStatus(BS_ENDED);
        }
        if (runResult == null) {
            runResult = RunResult.PrinterOffline;
        }
        ZLog.job(job, "runner end (runResult:" + runResult + ", stat: " + String.format("%04x", bsStatus) + ")");
        return runResult;
    }

    /**
     * Sends a status request on its own connection and reads the reply into a new
     * PDataJob_PSStatus. Failures are not thrown; they are recorded on the outer job's error code
     * and in bsStatus. The status object is returned in every case, so callers must check isValid.
     */
    private PDataJob_PSStatus _doRequestStatus(int PRID, InetSocketAddress sockAdr) {
        if (sockAdr == null) {
            throw new AssertionError();
        }
        Socket s = null;
        PDataJob_PSStatus jobStatus = new PDataJob_PSStatus(PRID);
        try {

            s = new Socket();
            s.connect(sockAdr, ConnectionTimeout);
            _socket = s;

            this.startWriteWatchdog();
            OutputStream outputStream = s.getOutputStream();
            jobStatus.streamData(printerDriver, outputStream);
            outputStream.flush();
            this.finishWriteWatchdog();

            this.startReadWatchdog();

            InputStream ins = s.getInputStream();
            jobStatus.readStream(printerDriver, ins);
            this.finishReadWatchdog();
            jobStatus.doneSuccess();
        } catch (SocketTimeoutException e) {
            log("2. cannot connect socket, timeout ex\n" + e);
            job.setErrorCode(PRNx.STAT_CANNOT_CONNECT);
            setBStatus(BS_CONNECT_ERR);
        } catch (ConnectException e) {
            log("2. cannot connect socket ex\n" + e);
            job.setErrorCode(PRNx.STAT_CANNOT_CONNECT);
            setBStatus(BS_CONNECT_ERR2);
        } catch (SocketException e) {
            log("2. socket disconnected, stop\n" + e);
            job.setErrorCode(PRNx.STAT_CANNOT_CONNECT);
            setBStatus(BS_CONNECT_ERR2);
        } catch (Exception e) {
            log("2. break socket, stop\n" + e);
            job.setErrorCode(PRNx.STAT_CANNOT_CONNECT);
            setBStatus(BS_ERR_IO);
        } finally {
            finishWriteWatchdog();
            finishReadWatchdog();
            this._socket = null;

            try {
                if (s != null) {
                    log("close socket: " + s);
                    s.close();
                }
            } catch (Exception ignored) {
            }
        }
        return jobStatus;
    }

    /**
     * With a repeat count above zero, the job data is streamed first into a temporary file in the
     * app cache directory, named like "p007_….prn" for job 7, then copied to the socket in
     * 1024-byte chunks. Otherwise it is streamed straight to the socket. The job is discarded
     * after the write, and the driver is released on every path.
     */
    private void _doWrite(final Socket s) throws Exception {

        boolean shouldThrow = false;
        Exception ex = null;
        File nTmpFile =null;
        try {
            int written = 0;
            this.repeated = 0;
            OutputStream outputStream = s.getOutputStream();
            {
                    int wr;
                    IJobExecutable jb = this.job;
                    if (jb.getRepeatCount() > 0) {
                        File cacheDir = this.context.getCacheDir();

                        nTmpFile = File.createTempFile(
                                String.format("p%03d_", jb.getJobId()),
                                ".prn", cacheDir);

                        try (FileOutputStream fileOutputStream = new FileOutputStream(nTmpFile)) {
                            wr = jb.streamData(printerDriver, fileOutputStream);
                        }

                        try (FileInputStream tmpIn = new FileInputStream(nTmpFile)) {
                            byte[] buff = new byte[1024];
                            int wr2 = 0;
                            // read returns -1 at end of file, which ends the copy; written sums
                            // the bytes actually sent.
                            while ((wr2 = tmpIn.read(buff)) > 0) {
                                outputStream.write(buff, 0, wr2);
                                written += wr2;
                            }
                        }
                        outputStream.flush();

                        this.repeated++;
                    } else {
                        wr = jb.streamData(printerDriver, outputStream);
                        written = wr;
                        outputStream.flush();

                        this.repeated = 1;
                    }
                    jb.discard();

                    // wr is the count returned by streamData and written the bytes sent on the
                    // socket; on the direct path both hold the same value.
                    log("WROTE data [" + wr + ">" + written + "] (" + this.repeated + ")" + jb.debugDescription());
            }
        } catch (Exception e) {
            // The exception is kept so that the finally block, after cleanup, rethrows the same
            // object, and runOnAddress's catch blocks still see its original type.
            ex = e;
            shouldThrow = true;
            throw e;
        } finally {
            printerDriver.release();
            if (shouldDeleteTmpFile && nTmpFile != null) {
                nTmpFile.delete();
            }
            if (shouldThrow) {
                throw ex;
            }
        }

    }

    /**
     * Produces text such as "WirelessJobRunner{id:7: [started|conn+|wr+|ended] repeat:1 tm:2.50}";
     * %2.2f prints 2.5 seconds as "2.50".
     */
    public String debugDescription() {
        return "WirelessJobRunner{id:" + job.getJobId()
                + ": " + getJobStatusString()
                + " repeat:" + repeated
                + " tm:" + String.format("%2.2f", getRunTime()) + "}";
    }

    /**
     * Writes at debug level under the class-name tag.
     */
    private static void log(String msg) {
        Log.d("WirelessJobRunner", msg);
    }
}
