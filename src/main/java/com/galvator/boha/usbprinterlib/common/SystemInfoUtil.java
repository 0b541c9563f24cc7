/*
 * Gathers device identity and state and performs a few device-level actions. Identifier files in
 * the external-storage DeviceInfo folder are read through getTextFileContent and written by
 * putSerialNumber and putFWID. MAC and IPv4 addresses come from java.net.NetworkInterface, and
 * commands run through Runtime.exec. Most readers return a TextFileContent whose errorCode is 0 on
 * success or negative, rather than throwing. loadSystemInfo and getSysNetInfo collect results that
 * makeSystemInfoText formats into printable text, while the power and clock methods use
 * PowerManager, reflection and the csdkManager built in the constructor.
 */
package com.galvator.boha.usbprinterlib.common;

import android.app.AlarmManager;
import android.app.csdk.CSDKManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printerInfo.SysNetInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;
import com.galvator.boha.usbprinterlib.printerInfo.TextFileContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public class SystemInfoUtil {

    private static void log(String s) {
        Log.d("SystemInfoUtil", s);
    }

    private final Context context;

    /**
     * Created once per instance in the constructor; setSystemTime sends time changes through it.
     */
    private final CSDKManager csdkManager;

    public SystemInfoUtil(Context context) {
        this.context = context;
        csdkManager = new CSDKManager(context);

    }

    /**
     * reads Serial Number file
     * @return class TextFileContent with serial number; or -code string
     */
    public TextFileContent getSerialNumber() {
        File d = Environment.getExternalStorageDirectory();
        if (null == d) {
            log("null dir");
            return new TextFileContent(PRNx.STAT_INTERNAL_ERROR);
        }
        // Reads DeviceInfo/serialnumber.txt, the same file putSerialNumber writes and deletes.
        File snf = new File(d, "DeviceInfo/serialnumber.txt");
        return getTextFileContent(snf);
    }

    /**
     * reads ESN file
     * @return class TextFileContent with ESN; or -code string
     */
    public TextFileContent getESN() {
        File d = Environment.getExternalStorageDirectory();
        if (null == d) {
            log("null dir");
            return new TextFileContent(PRNx.STAT_INTERNAL_ERROR);
        }
        File snf = new File(d, "DeviceInfo/esnNumber.txt");
        return getTextFileContent(snf);
    }

    /**
     * write Serial Number file (deletes if sn==null)
     * @param sn Serial Number to write, or null
     * @return <0: error code
     */
    public int putSerialNumber(String sn) {
        File d = Environment.getExternalStorageDirectory();
        if (null == d) {
            log("null dir");
            return PRNx.STAT_INTERNAL_ERROR;
        }
        // The DeviceInfo folder is created on demand so the first write on a fresh device can
        // succeed. If it cannot be created, STAT_CANNOT_WRITE is returned before the file is
        // touched.
        File denf = new File(d, "DeviceInfo");
        if (! denf.exists()) {
            boolean mkdirSuccess = denf.mkdirs();
            if (! mkdirSuccess) {
                log("cannot create dir");
                return PRNx.STAT_CANNOT_WRITE;
            }
        }
        File wrf = new File(d, "DeviceInfo/serialnumber.txt");
        // A null serial number means remove the file. A file that is already missing also returns
        // 0, while a failed delete returns PRN_ERR_FIO.
        if (null == sn) {
            if (wrf.exists()) {
                boolean isDel = wrf.delete();
                if (! isDel) {
                    log("cannot delete sn file");
                    return PRNx.PRN_ERR_FIO;
                }
            }
            return 0;
        }
        if (! wrf.exists()) {
            try {
                boolean isCreated = wrf.createNewFile();
                if (! isCreated) {
                    log("cannot create file");
                    return PRNx.STAT_CANNOT_WRITE;
                }
            } catch (Exception x) {
                x.printStackTrace();
                return PRNx.STAT_CANNOT_WRITE;
            }
        }
        FileWriter fileWriter = null;
        boolean flagIOError = false;
        try {
            // FileWriter without append truncates, so afterwards the file holds exactly sn with no
            // trailing newline. The writer is closed in finally whether or not the write threw; a
            // failing close is ignored and does not change the result.
            fileWriter = new FileWriter(wrf);
            fileWriter.write(sn);
        } catch (IOException e) {
            flagIOError = true;
            e.printStackTrace();
        } finally {
            try {
                if (null != fileWriter) {
                    fileWriter.close();
                }
            } catch (Exception x) {
            }
        }
        if (flagIOError) {
            return PRNx.STAT_CANNOT_WRITE;
        }
        return 0;
    }

    /**
     * write FWID file (deletes if fwid==null)
     * @param fwid FWID to write, or null
     * @return <0: error code
     */
    public int putFWID(String fwid, boolean reportUpdate) {
        File d = Environment.getExternalStorageDirectory();
        if (null == d) {
            log("null dir");
            return PRNx.STAT_INTERNAL_ERROR;
        }
        File denf = new File(d, "DeviceInfo");
        if (! denf.exists()) {
            boolean mkdirSuccess = denf.mkdirs();
            if (! mkdirSuccess) {
                log("cannot create dir");
                return PRNx.STAT_CANNOT_WRITE;
            }
        }
        // Same create, delete-on-null and overwrite steps as putSerialNumber, applied to
        // DeviceInfo/firmwareId.txt.
        File wrf = new File(d, "DeviceInfo/firmwareId.txt");
        if (null == fwid) {
            if (wrf.exists()) {
                boolean isDel = wrf.delete();
                if (! isDel) {
                    log("cannot delete fwid file");
                    return PRNx.PRN_ERR_FIO;
                }
            }
            return 0;
        }
        if (! wrf.exists()) {
            try {
                boolean isCreated = wrf.createNewFile();
                if (! isCreated) {
                    log("cannot create file");
                    return PRNx.STAT_CANNOT_WRITE;
                }
            } catch (Exception x) {
                x.printStackTrace();
                return PRNx.STAT_CANNOT_WRITE;
            }
        }
        FileWriter fileWriter = null;
        boolean flagIOError = false;
        try {
            fileWriter = new FileWriter(wrf);
            fileWriter.write(fwid);
            // The marker goes on a second line. getTextFileContent drops line breaks, so fwid "A1"
            // written with the marker reads back as "A1(?)".
            if (reportUpdate) {
                fileWriter.write("\n(?)");
            }
        } catch (IOException e) {
            flagIOError = true;
            e.printStackTrace();
        } finally {
            try {
                if (null != fileWriter) {
                    fileWriter.close();
                }
            } catch (Exception x) {
            }
        }
        if (flagIOError) {
            return PRNx.STAT_CANNOT_WRITE;
        }
        return 0;
    }

    /**
     * A null file throws AssertionError. Every other failure comes back as a TextFileContent code:
     * STAT_NO_FILE, STAT_CANNOT_READ or PRN_ERR_FIO.
     */
    public TextFileContent getTextFileContent(File file) {
        if (null==file) {
            throw new AssertionError();
        }
        if (! file.exists()) {
            log("file: does not exist");
            return new TextFileContent(PRNx.STAT_NO_FILE);
        }
        if (! file.canRead()) {
            log("file: cannot read");
            return new TextFileContent(PRNx.STAT_CANNOT_READ);
        }
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            // Lines are joined without separators, so a file holding "12" and "34" on two lines
            // reads as "1234".
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException x) {
            log("file: read error/" + x.getMessage());
            return new TextFileContent(PRNx.PRN_ERR_FIO);
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
            } catch (Exception x) {
            }
        }
        return new TextFileContent(text.toString());
    }

    /**
     * Loads basic system information (versions, serial number)
     * @return Extended SystemInfo
     */
    public SystemInfoEx loadSystemInfo(IConfiguration.BuildInfo bi) {
        // These defaults remain when the own-package lookup fails. versionCode -1 and a null
        // versionName are passed on as they are to Version.fromString and SystemInfoEx.
        int versionCode = -1;
        String versionName = null;
        try {
            final String packName = context.getPackageName();
            PackageManager packManager = context.getPackageManager();
            PackageInfo pInfo = packManager.getPackageInfo(packName, 0);
            ApplicationInfo ai = null;
            try {
                // Application info is fetched only to be logged; a failure here is printed and
                // does not stop the version read.
                ai = packManager.getApplicationInfo(packName, PackageManager.GET_META_DATA);
                log("ai:"+ai);
            } catch (Exception x) {
                x.printStackTrace();
            }
            //noinspection UnusedAssignment
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SystemInfo.Version serviceVersion = SystemInfo.Version.fromString(versionName);
        // The serial-number result is passed on as text plus error code, so a missing file still
        // yields a SystemInfoEx.
        TextFileContent sn = getSerialNumber();
        return new SystemInfoEx(serviceVersion, getLibVersion(), bi, versionName, versionCode, sn.text, sn.errorCode);
    }

    /**
     * Default host for isTimeserverReachable when it is given null.
     */
    public static final String NtpServer = "in.pool.ntp.org";

    /**
     * Output starts with a newline, then each line is indented by ten spaces and ends in a
     * newline, with a form-feed character last. A null modelName is replaced by a fixed title. The
     * DB Version Number line comes from sn, while the Serial Number line comes from info.
     */
    public static String makeSystemInfoText(String modelName, SystemInfoEx info, SysNetInfo sysNetInfo, TextFileContent sn) {
        ArrayList<String> items = new ArrayList<>();
        items.add(" ");
        items.add("*** "+(modelName != null ? modelName : "BOHA! TERMINAL 2!")+" ***");
        items.add("Print Service Version: " + info.versionName);
        items.add("Version Code: " + info.versionCode);
        items.add("DB Version Number: " + sn.shortString());
        items.add("Eth  MAC Addr: " + sysNetInfo.eth_mac.shortString());
        items.add("WiFi MAC Addr: " + sysNetInfo.wlan_mac.shortString());
        items.add("Serial Number: " + info.getSerialNumberInfo().shortString());
        items.add("Eth  IP Addr: " + sysNetInfo.eth_ip.shortString());
        items.add("Wifi IP Addr: " + sysNetInfo.wlan_ip.shortString());
        StringBuilder str = new StringBuilder(1024);
        str.append("\n");
        for (String item: items) {
            str.append("          "+item+"\n");
        }
        str.append('\f');
        return str.toString();
    }
    /**
     * reads and stores all essential network identifiers
     * @return complete SysNetInfo
     */
    public SysNetInfo getSysNetInfo() {
        SysNetInfo ni = new SysNetInfo();
        // Ethernet and Wi-Fi are looked up by the fixed names eth0 and wlan0. Each of the four
        // entries carries its own error code, so one missing interface does not hide the others.
        ni.eth_mac = getMacAddress("eth0");
        ni.wlan_mac = getMacAddress("wlan0");
        ni.eth_ip = getIpAddress("eth0");
        ni.wlan_ip = getIpAddress("wlan0");
        return ni;
    }

    /**
     * Gets 802.3 MAC address from the default interface
     * @return MAC address; or -code
     */
    public TextFileContent getMacAddress() {
        return getMacAddress("eth0");
    }

    /**
     * Gets 802.3 MAC address from the named interface
     * @param name interface name, e.g., "eth0"
     * @return MAC address; or -code
     */
    public TextFileContent getMacAddress(String name) {
        // Codes as the steps run: -1000 remains when the interface is not found or has no hardware
        // address, and -1001 when the lookup throws. -1002 when reading the address throws, -1004
        // for an empty address, and 0 once bytes are present, which MemUtil.buf2Hex joins with
        // ':'.
        int errorCode = -1000;
        String errorString = null;
        NetworkInterface nif = null;
        try {
            nif = NetworkInterface.getByName(name);
        } catch (Exception x) {
            errorCode = -1001;
            errorString = x.getMessage();
            x.printStackTrace();
        }
        byte[] val = null;
        if (null != nif) {
            try {
                val = nif.getHardwareAddress();
            } catch (Exception x) {
                errorCode = -1002;
                errorString = x.getMessage();
                x.printStackTrace();
            }
        }
        String s = null;
        if (null != val) {
            if (val.length < 1) {
                errorCode = -1004;
            } else {
                errorCode = 0;
                s = MemUtil.buf2Hex(val, ":");
            }
        }
        return new TextFileContent(s, errorCode, errorString);
    }

    /**
     * Gets IP address from the named interface
     * @param name interface name, e.g., "eth0"
     * @return IP address; or -code
     */
    public TextFileContent getIpAddress(String name) {
        // Same -1000/-1001/-1002 codes as getMacAddress. Once the address list is obtained the
        // code is 0 even if it holds no IPv4 entry, and the text is then an empty string. IPv6
        // entries are skipped, and with several IPv4 addresses the last one listed wins.
        int errorCode = -1000;
        String errorString = null;
        NetworkInterface nif = null;
        try {
            nif = NetworkInterface.getByName(name);
        } catch (Exception x) {
            errorCode = -1001;
            errorString = x.getMessage();
            x.printStackTrace();
        }
        Enumeration<InetAddress> en = null;
        if (null != nif) {
            try {
                en = nif.getInetAddresses();
            } catch (Exception x) {
                errorCode = -1002;
                errorString = x.getMessage();
                x.printStackTrace();
            }
        }
        String s = null;
        if (null != en) {
            errorCode = 0;
            s = "";
            while (en.hasMoreElements()) {
                InetAddress ia = en.nextElement();
                if (ia instanceof Inet4Address) {
                    s = ia.getHostAddress();
                }
            }
        }
        return new TextFileContent(s, errorCode, errorString);
    }

    public TextFileContent getShText(String cmd) {
        Process proc = null;
        BufferedReader bufRed = null;
        StringBuffer responseString = new StringBuffer();
        // Codes: -1001 when exec fails, -1002 when the reader cannot be opened, -1003 when reading
        // throws, and 0 after stdout was read to its end. Output read before a failure is still
        // returned, each line followed by a newline.
        int errorCode = -1000;
        String errorString = null;
        try {
            // Runtime.exec with one string splits cmd on whitespace and starts the program
            // directly, without a shell, so pipes or redirections in cmd are not interpreted.
            proc = Runtime.getRuntime().exec(cmd);
        } catch (Exception x) {
            errorCode = -1001;
            errorString = x.getMessage();
            x.printStackTrace();
        }
        if (null != proc) {
            try {
                bufRed = new BufferedReader(
                        new InputStreamReader((proc.getInputStream())));
            } catch (Exception x) {
                errorCode = -1002;
                errorString = x.getMessage();
                x.printStackTrace();
            }
        }
        if (null != bufRed) {
            String line = null;
            try {
                while ((line = bufRed.readLine()) != null) {
                    responseString.append(line);
                    responseString.append("\n");
                }
                errorCode = 0;
            } catch (Exception x) {
                errorCode = -1003;
                x.printStackTrace();
            }
        }
        // The process is destroyed only after its output has been read to the end or the read
        // failed.
        if (null != proc) proc.destroy();
        return new TextFileContent(responseString.toString(), errorCode, errorString);
    }

    /**
     * Uses the eth0 MAC address as the device serial number and stores it through putSerialNumber;
     * failures are only logged.
     */
    public void copySN() {
        TextFileContent tfc = getMacAddress();
        if (null != tfc && tfc.errorCode==0) {
            int putResult = putSerialNumber(tfc.text);
            if (putResult != 0) {
                log("putSerialNumber err: " + putResult);
            }
        } else {
            log("cannot get mac");
        }
    }

    /**
     * Returns "OK" when PowerManager.reboot returns, otherwise the exception's message, which may
     * be null.
     */
    public String reboot(String reason) {
        log("reboot:"+reason);
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            powerManager.reboot(reason);
            return "OK";
        } catch (Exception x) {
            return x.getMessage();
        }
    }

    public boolean shutdown() {
        try {
            // Hidden API exemptions are requested first so the reflective lookup of
            // PowerManager.shutdown is not refused. If that request fails, the shutdown attempt
            // still goes ahead.
            this.enableHiddenApi();
        } catch (Exception x) {
            log("cannot enable hidden api");
            x.printStackTrace();
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            @SuppressWarnings({"unchecked", "JavaReflectionMemberAccess"})
            Method shutdown = PowerManager.class.getMethod("shutdown", boolean.class, String.class, boolean.class);
            shutdown.setAccessible(true);
            //noinspection ConfusingArgumentToVarargsMethod
            shutdown.invoke(powerManager, false, "go power off", false);
            return true;
        } catch (Exception x) {
            x.printStackTrace();
            log("Cannot shutdown");
            return false;
        }
    }

    public void enableHiddenApi() throws Exception {
        // Class.forName and Class.getDeclaredMethod are themselves obtained and invoked through
        // reflection to reach VMRuntime.getRuntime and setHiddenApiExemptions. The runtime
        // instance is then given a one-entry exemption list, and any failure propagates to the
        // caller.
        Method forName = Class.class.getDeclaredMethod("forName", String.class);
        Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
        Class runtime = (Class) forName.invoke(null, "dalvik.system.VMRuntime");
        Method getRuntime = (Method) getDeclaredMethod.invoke(runtime, "getRuntime", null);
        Method setExemptions = (Method) getDeclaredMethod.invoke(runtime, "setHiddenApiExemptions", new Class[]{String[].class});
        Object vmRuntime = getRuntime.invoke(null);
        setExemptions.invoke(vmRuntime, new Object[]{new String[]{"L"}});
    }

    /**
     * Set terminal system time
     * @param time POSIX/UTC/UnixTime
     */
    public void setSystemTime(long time) throws RuntimeException {
        if (null == csdkManager) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setTime(time);
        } else {
            csdkManager.setSysTime(time);
        }
    }

    /**
     * Check if time server is reachable
     * @param server server name; if null, NtpServer
     * @return 1: reachable, 0: not reachable, -1: error
     */
    public int isTimeserverReachable(String server) {
        if (server == null) {
            server = NtpServer;
        }
        // A single ping. Runtime.exec splits this string on spaces, so server must be one token.
        String cmd = "ping -c1 " + server;
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            int read;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            // Output is read to its end before waitFor, so the process cannot stall on a full
            // output pipe while this thread waits.
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            process.waitFor();
            //noinspection CatchMayIgnoreException
            try { reader.close(); } catch (Exception x) {}
            String executeString = output.toString();
            // one ping sent: reachable only if it was answered
            if (executeString.contains(" 0% packet loss") && executeString.contains("1 received")) {
                log("ntp is reachable");
                return 1;
            }
            log("ntp is not reachable");
            return 0;
        } catch (Exception x) {
            log("exe err2");
            x.printStackTrace();
        }
        return -1;
    }

    public static SystemInfo.Version getLibVersion() {
        return new SystemInfo.Version(3, 5, 6);
    }
}
