/*
 * Flashes firmware onto the first WS9900 printer from a .sbt file in PrintService/FW_Update on
 * external storage, and appends a YAML-like record of each run to a log file in that same
 * directory. startFWUpdate drives a run: an optional one-shot sync between the printer's RTC and
 * the system clock, then doUpdate, then saveLog, and finally it returns every result message
 * joined by "; ". doUpdate reads the printer's firmware id and parses its major version. It picks
 * the highest-versioned update file of that major, streams it to the printer, waits for the
 * printer to come back and reads the id again. The fields fwid, fwidAfter, updateFile and
 * resultList collect the state of one run for the log, so clear() must be called between runs or
 * earlier messages carry over.
 */
package com.galvator.boha.usbprinterlib.printstation;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.SystemInfoUtil;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printerInfo.TextFileContent;
import com.galvator.boha.usbprinterlib.usbprint.PpJobs;
import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;
import com.galvator.boha.usbprinterlib.usbprint.UsbHub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FWUpdater {
    /**
     * Update file names must contain this prefix and end in fwExt; both are matched after the name
     * is lower-cased.
     */
    private final static String fwPrefix = "boha_printer_update";
    private final static String fwExt = ".sbt";
    /**
     * Marker searched for in the printer's firmware id; the version text starts after the first
     * '-' that follows it.
     */
    private final static String modelPrefix = "PE9900";
    /**
     * Lower bound, in epoch milliseconds, for an RTC value to be copied to the system clock; the 0
     * that getRTC returns on failure falls below it.
     */
    private final static long MinPossibleDate = 1680000000000l;
    private final static long WaitTimeout = 5000; /* wait for PRN to do things after fw update */

    /**
     * Pairs a candidate file with the version parsed from its name; version is null when the name
     * does not fit the pattern, and getUpdateFile skips such files.
     */
    private static class FWUpdFile implements Comparable<FWUpdFile> {
        final File file;
        final SystemInfo.Version version;

        FWUpdFile(File file) {
            this.file = file;
            version = versionFromFilename(file);
        }

        /**
         * The extension must sit at the very end, so "x.sbt.bak" yields null. Whatever lies
         * between the first occurrence of the prefix and the extension is handed to
         * versionFromName.
         */
        private SystemInfo.Version versionFromFilename(File file) {
            String name = file.getName().toLowerCase();

            int nExt = name.lastIndexOf(fwExt);
            if (nExt < 0) return null;
            if (nExt != name.length()-fwExt.length()) return null;

            int nPrf = name.indexOf(fwPrefix);
            if (nPrf < 0) return null;

            String versionString = name.substring(nPrf+fwPrefix.length(), nExt);

            return versionFromName(versionString);
        }

        /**
         * Reads the first run of digits as num and the next run, after any non-digits, as patch;
         * anything after that is ignored. For "_1005_3" num is 1005, giving 1005/1000 = 1, 1005 %
         * 1000 = 5 and patch 3. With no second run patch is 0; with no digits at all the result is
         * null.
         */
        private SystemInfo.Version versionFromName(String string) {
            if (string==null || string.length()==0) return null;

            StringBuffer buf = null;
            int i;
            for (i=0; i<string.length(); i++) {
                char ch = string.charAt(i);
                if (!Character.isDigit(ch)) {
                    if (buf==null) continue;
                    break;
                } else {
                    if (buf==null) buf = new StringBuffer(string.length());
                    buf.append(ch);
                }
            }
            if (buf==null) return null;

            int num = Integer.parseInt(buf.toString());

            buf = null;
            // Continues from where the first run stopped, i.e. at its first trailing non-digit or
            // at the end of the string.
            for (; i<string.length(); i++) {
                char ch = string.charAt(i);
                if (!Character.isDigit(ch)) {
                    if (buf==null) continue;
                    break;
                } else {
                    if (buf==null) buf = new StringBuffer(string.length());
                    buf.append(ch);
                }
            }

            int patch = 0;
            if (buf!=null) patch = Integer.parseInt(buf.toString());

            return new SystemInfo.Version(num/1000, num % 1000, patch);
        }

        /**
         * A null argument counts as smaller, so in getUpdateFile the first matching candidate
         * always replaces the initial null; if either version is null the result is -1.
         */
        @Override
        public int compareTo(FWUpdFile that) {

            if (that==null) return 1;
            if (this.version==null || that.version==null) return -1;

            return this.version.compareTo(that.version);
        }

        @Override
        public String toString() {
            return "FWUpdFile{" +
                    version +
                    "--" + file +
                    '}';
        }

        /**
         * Used for the file line of the log entry.
         */
        public String toShortString() {
            return file+
                    " --> [" + version + "]";
        }
    }

    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");
    /**
     * Status messages of the current run, in order; startFWUpdate returns them and generateLog
     * writes them under "result".
     */
    private final ArrayList<String> resultList = new ArrayList<>();

    private final Context context;
    private final IConfiguration configuration;
    private final USBPrinterManager usbPrinterManager;
    private final UsbHub usbHub;
    private final SystemInfoUtil systemInfoUtil;

    /**
     * One-shot flag: both sync paths clear it, so a later run skips the RTC step unless
     * updateSystemTime(true) is called again.
     */
    private boolean shouldUpdateSystemTime = false;
    /**
     * fwid is recorded by lookupUpdateFile even when it is empty or cannot be parsed; fwidAfter is
     * set only once the new id was read successfully.
     */
    private String fwid, fwidAfter;
    private FWUpdFile updateFile;

    public FWUpdater(Context cx, IConfiguration configuration, USBPrinterManager usbPrinterManager, UsbHub usbHub, SystemInfoUtil systemInfoUtil) {
        if (cx==null) throw new AssertionError();
        if (configuration==null) throw new AssertionError();
        if (usbPrinterManager==null) throw new AssertionError();
        if (usbHub==null) throw new AssertionError();
        if (systemInfoUtil==null) throw new AssertionError();

        this.context = cx;
        this.configuration = configuration;
        this.usbPrinterManager = usbPrinterManager;
        this.usbHub = usbHub;
        this.systemInfoUtil = systemInfoUtil;
    }

    /**
     * Resets all per-run state; without it the next startFWUpdate returns and logs the previous
     * run's messages as well.
     */
    public void clear() {
        shouldUpdateSystemTime = false;
        fwid = fwidAfter = null;
        updateFile = null;
        resultList.clear();

    }
    public void updateSystemTime(boolean val) {
        shouldUpdateSystemTime = val;
    }

    /**
     * Returns the messages with a separator after each, e.g. "skip RTC; printer offline; ". The
     * string is returned even when the log could not be saved.
     */
    public String startFWUpdate() {

        // Only the first WS9900 printer is handled; this PRID is passed to every printer call of
        // the run.
        final int PRID = usbHub.getFirstPRID(PRNx.PrinterType.WS9900);

        /* synchronize RTC and system time */
        if (shouldUpdateSystemTime) {

            // A result of 1 pushes the system clock into the printer's RTC; any other result pulls
            // the RTC value into the system clock instead.
            int r = systemInfoUtil.isTimeserverReachable(null);

            if (r==1) {
                fromSystemToRTC(PRID);
            } else {
                fromRTCtoSystem(PRID);
            }
        } else {
            addResultString("skip RTC");
        }

        doUpdate(PRID);

        // If the entry cannot be written to disk, the same text is sent to logcat so the record of
        // the run is not lost.
        int res = saveLog();
        if (res!=0) {
            log("err: cannot save fw log");
            String log = generateLog();
            log("FW.LOG>>> "+log);
        }


        StringBuilder sb = new StringBuilder();
        for (String s : resultList) {
            sb.append(s);
            sb.append("; ");
        }
        return sb.toString();
    }

    /**
     * Each early return leaves one message in resultList saying where the run stopped; only the
     * complete path ends with "SUCCESS".
     */
    private void doUpdate(final int PRID) {

        usbPrinterManager.cancelAllJobs();

        boolean isOnline = usbHub.isOnline(PRID);
        if (!isOnline) {
            addResultString("printer offline");
            return;
        }

        TextFileContent fwidResult = getFWID(PRID);
        if (fwidResult.errorCode != 0) {
            String err = "err:(" + fwidResult.errorCode + ") " + fwidResult.errorText + "; cannot get fwid";
            addResultString(err);
            return;
        }

        // lookupUpdateFile also stores the id in fwid and the chosen file in updateFile for the
        // log.
        FWUpdFile foundFile = lookupUpdateFile(fwidResult.text);
        final File updFile = foundFile==null ? null : foundFile.file;
        boolean fwidFound = updFile != null;

        // The id is written whether or not a file was found; the second argument is true only when
        // an update file exists.
        int rc = systemInfoUtil.putFWID(fwidResult.text, fwidFound);
        if (rc != 0) {
            addResultString("cannot write DeviceInfo/firmwareId.txt");
        }

        if (!fwidFound) {
            addResultString("no fwupd file");
            return;
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(updFile);
            PrinterResponse response = usbPrinterManager.sendDataStream(PRID, fileInputStream, null);

            if (!response.success) {
                String err = "err:(" + response.errorCode + ") " + response.errorString;
                addResultString(err);
                return;
            }

            addResultString("fw-wr:success");

            // The lookup never compares a file's version with the printer's current one, so a file
            // left in place would be flashed again on the next run. A failed delete is only
            // reported and the run goes on.
            boolean ok = updFile.delete();
            if (!ok) {
                String err = "cannot remove fw upd file '"+updFile.getAbsolutePath()+"'";
                log(err);
                addResultString(err);
            }
        } catch (Exception x) {
            x.printStackTrace();
            addResultString("err: cannot open fw-upd file");
            return;
        }

        {
            // If the printer is not online right after the write, waitFor gets up to WaitTimeout
            // ms before the second check below.
            boolean onlineAfterWait = usbHub.isOnline(PRID);
            if (!onlineAfterWait) usbHub.waitFor(PRID, WaitTimeout);
        }

        {
            boolean isOnlineAgain = usbHub.isOnline(PRID);
            if (!isOnlineAgain) {
                addResultString("printer offline (2)");
                return;
            }
        }

        // Read again so the log can show both the old and the new firmware id.
        TextFileContent fwidAfterResult = getFWID(PRID);
        log(""+fwidAfterResult.shortString());

        if (fwidAfterResult.errorCode != 0) {
            String err = "err:(" + fwidAfterResult.errorCode + ") " + fwidAfterResult.errorText + "; cannot get fwid (2)";
            addResultString(err);
            return;
        }

        rc = systemInfoUtil.putFWID(fwidAfterResult.text, false);
        if (rc != 0) {
            addResultString("cannot write DeviceInfo/firmwareId.txt");
        }

        setFwidAfter(fwidAfterResult.text);
        addResultString("SUCCESS");
    }

    private TextFileContent getFWID(int PRID) {
        return PpJobs.GetFWIDJob.execute(PRID, usbPrinterManager);
    }

    /**
     * Returns the printer's RTC value, or 0 for a null response, a failed response or a
     * non-positive value; callers treat 0 as failure.
     */
    private long getRTC(int PRID) {
        PrinterResponse printerResponse = usbPrinterManager.sendGetRTC(PRID);
        if (printerResponse==null) {
            log("get RTC null error");
            return 0;
        }
        if (!printerResponse.success) {
            log("get RTC error / " + printerResponse.errorString);
            return 0;
        }
        long datetime = printerResponse.getLongValue();
        if (datetime<=0) {
            log("get RTC error / " + printerResponse.errorString);
            return 0;
        }

        return datetime;
    }

    /**
     * Same contract as getRTC: the value from the printer's reply on success, 0 on any failure.
     */
    private long putRTC(int PRID, long timestamp) {
        PrinterResponse printerResponse = usbPrinterManager.sendSetRTC(PRID, timestamp);
        if (printerResponse==null) {
            log("put RTC null error");
            return 0;
        }
        if (!printerResponse.success) {
            log("put RTC error / " + printerResponse.errorString);
            return 0;
        }
        long datetime = printerResponse.getLongValue();
        if (datetime<=0) {
            log("put RTC error / " + printerResponse.errorString);
            return 0;
        }

        return datetime;
    }

    private void fromSystemToRTC(int PRID) {
        // Cleared first so the sync is tried once per updateSystemTime(true), whether or not it
        // succeeds.
        shouldUpdateSystemTime = false;

        long datetime = new Date().getTime();
        long result = putRTC(PRID, datetime);
        if (result>0) {
            addResultString("sys-->rtc ok / "+result);
        } else {
            addResultString("sys-->rtc err / "+result);
        }
    }

    private void fromRTCtoSystem(int PRID) {
        shouldUpdateSystemTime = false;
        long datetime = getRTC(PRID);
        // Also rejects the 0 returned on failure, leaving the system clock untouched.
        if (datetime < MinPossibleDate) {
            addResultString("rtc-->sys: skip (val:" + datetime + ")");
            return;
        }

        Date rtcDate = new Date(datetime);

        try {
            systemInfoUtil.setSystemTime(rtcDate.getTime());
            addResultString("system time all set");
        } catch (Exception x) {
            addResultString("cannot set system time ("+x.getMessage()+")");
            x.printStackTrace();
        }
    }


    private void setFwidAfter(String fwid) {
        fwidAfter = fwid;
    }

    private void setFwid(String fwid) {
        this.fwid = fwid;
    }

    private void addResultString(String res) {
        if (res != null)
            resultList.add(res);
    }

    /**
     * Builds one document starting with "---", so entries appended to the same file stay apart.
     * fwid0 is always printed, as "null" when unset; the esn, file, fwid1 and result lines appear
     * only when there is something to show.
     */
    private String generateLog() {
        StringBuilder sb = new StringBuilder(1024);

        sb.append("---\n");
        sb.append("FWupdate:\n");

        sb.append("  time: " + timestamp());
        sb.append('\n');

        sb.append("  printservice: ");
        if (configuration != null && configuration.getSystemInfo() != null) {
            sb.append(configuration.getSystemInfo().toShortString());
        } else {
            sb.append("<no info>");
        }
        sb.append('\n');

        TextFileContent esn = systemInfoUtil.getESN();
        if (esn.isSuccess()) {
            sb.append("  esn: " + esn.text);
            sb.append('\n');
        }

        if (updateFile != null) {
            sb.append("  file: ");
            sb.append(updateFile.toShortString());
            sb.append('\n');
        }

        sb.append("  fwid0: " + fwid);
        sb.append('\n');

        if (fwidAfter != null) {
            sb.append("  fwid1: " + fwidAfter);
            sb.append('\n');
        }

        if (resultList.size() != 0) {
            sb.append("  result:");
            sb.append('\n');

            for (String s : resultList) {
                sb.append("    - ");
                sb.append(s);
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    /**
     * Appends the entry to fwupd_log.yml, creating the directory and file if needed. Returns 0 on
     * success, -2 if the directory or file cannot be created, -3 if the stream cannot be opened,
     * -4 if the write fails and -5 if flush or close fails.
     */
    private int saveLog() {
        File fwDir = getFwDir();
        if (!fwDir.exists()) {
            boolean ok = fwDir.mkdirs();
            if (!ok) {
                log("cannot create fw dir");
                return -2;
            }
        }

        File logFile = getLogFile();
        if (!logFile.exists()) {
            try {
                boolean ok = logFile.createNewFile();
                if (!ok) {
                    log("cannot create fw-log file");
                    return -2;
                }
            } catch (Exception x) {
                log("cannot create fw-log file");
                x.printStackTrace();
                return -2;
            }
        }

        try {
            // Append mode keeps the entries of earlier runs.
            FileOutputStream fos = new FileOutputStream(logFile, true);

            // The entry is generated here, so its time stamp is the time of saving.
            String log = generateLog();

            try {
                fos.write(log.getBytes());
                log("fw-log written");
            } catch (Exception x) {
                x.printStackTrace();
                try { fos.close(); } catch (Exception xx) { }
                return -4;
            }

            try {
                fos.flush();
                fos.close();
            } catch (Exception x) {
                x.printStackTrace();
                return -5;
            }

        } catch (Exception x) {
            x.printStackTrace();
            log("cannot open fw-log output stream");
            return -3;
        }
        return 0;
    }

    /**
     * Returns null for an empty id, an id without the PE9900 marker or the dash after it, or a
     * major version other than 1 or 2. Otherwise it returns the best file for that major, which
     * may itself be null.
     */
    private FWUpdFile lookupUpdateFile(String fwid) {
        setFwid(fwid);
        if (fwid==null || fwid.length()==0) return null;

        log("lookup fwid='" + fwid + "'");

        SystemInfo.Version version = getVersion(fwid);
        if (version==null || !(1==version.major || 2==version.major)) {
            log("wrong fwid:"+fwid);
            return null;
        }

        updateFile = getUpdateFile(version.major);
        return updateFile;
    }

    /**
     * Scans every entry of the update directory, including the log file, which has no .sbt name
     * and so parses to a null version. Among files whose major equals model it keeps the highest
     * version; on equal versions the first one listed stays, since only a strictly greater
     * comparison replaces it.
     */
    private FWUpdFile getUpdateFile(final int model) {
        File fwDir = getFwDir();
        File[] files = fwDir.listFiles();
        int fCount = (files==null) ? 0 : files.length;

        log("getUpdateFile:("+model+"), count:"+fCount+", dir:" + fwDir.getAbsolutePath());
        if (fCount == 0) {
            log("empty dir");
            return null;
        }

        FWUpdFile fwupdFile = null;
        for (File f : files) {
            FWUpdFile nextUpdFile = new FWUpdFile(f);
            if (nextUpdFile.version==null || model != nextUpdFile.version.major) continue;
            if (nextUpdFile.compareTo(fwupdFile) > 0) fwupdFile = nextUpdFile;
        }

        return fwupdFile;
    }

    /**
     * Takes everything after the first '-' that follows the marker and lets
     * SystemInfo.Version.fromString parse it.
     */
    private SystemInfo.Version getVersion(String fwid) {

        int ind1 = fwid.indexOf(modelPrefix);
        if (ind1 < 0) return null;

        int ind2 = fwid.indexOf('-', ind1 + modelPrefix.length());
        if (ind2 < 0) return null;

        String versionString = fwid.substring(ind2 + 1);
        return SystemInfo.Version.fromString(versionString);
    }

    private String timestamp() {
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Update files and the log file share this directory; the path is built anew on each call.
     */
    private File getFwDir() {
        File rootDir = Environment.getExternalStorageDirectory();
        return new File(rootDir, "PrintService/FW_Update");
    }

    private File getLogFile() {
        return new File(getFwDir(), "fwupd_log.yml");
    }

    private static void log(String msg) {
        Log.d("FWUpdater", msg);
    }
}
