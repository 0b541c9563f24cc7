/*
 * Shares the USB printers on the network: it listens on a TCP server socket and advertises that
 * port through Android NSD as a DNS-SD "_printer._tcp" service. start opens the socket and asks
 * NSD to register, then starts a WorkLoopExecutor and a ServerThread that receives the socket, the
 * executor and the print manager. Registration completes asynchronously through the
 * RegistrationListener callbacks, which fill in or clear serverInfo and tmpLocalPort. stop undoes
 * the steps: it unregisters if registration was requested, ends the server thread and quits the
 * executor.
 */
package com.galvator.boha.usbprinterlib.printstation;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;
import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;

import java.net.ServerSocket;

public class NetShareManager implements NsdManager.RegistrationListener {

    /**
     * Used when the constructor gets a null serviceName; createServiceName may add a serial suffix
     * to it.
     */
    public static final String DefaultServiceName = "BOHA! Virtual Print Station";

    /////////////////////////////////////////////////////////////////
    public static class ServerInfo {
        public final String name;
        public final int port;

        public ServerInfo(String name, int port) {
            this.name = name;
            this.port = port;
        }

        @Override
        public String toString() {
            return
                    name + ":" + port;
        }
    }
    /////////////////////////////////////////////////////////////////
    private final Context context;
    private final IConfiguration config;
    private final USBPrinterManager printManager;
    private final String serviceName;
    /**
     * Set only after registerService returns without an exception; cleared by the failure callback
     * and by stop. It guards against registering twice and against unregistering something never
     * registered.
     */
    private volatile boolean registrationRequested = false;
    private boolean serviceRegistered = false; /* set by the NSD registration callbacks */
    /**
     * Holds the socket's port from start until onServiceRegistered builds serverInfo; -1 after a
     * failed registration or after unregistration.
     */
    private volatile int tmpLocalPort;
    /**
     * Null until the registration callback arrives, and null again after stop or unregistration.
     */
    private ServerInfo serverInfo;
    private ServerThread serverThread = null;
    private WorkLoopExecutor workLoopExecutor = null;

    /////////////////////////////////////////////////////////////////

    public NetShareManager(Context context, IConfiguration config, USBPrinterManager printManager, final String serviceName) {
        if (context == null) throw new AssertionError();
        if (config == null) throw new AssertionError();
        if (printManager == null) throw new AssertionError();
        // Required because registerService calls getSerialNumber on the system info without a null
        // check.
        if (config.getSystemInfo() == null) throw new AssertionError();

        this.context = context;
        this.config = config;

        this.printManager = printManager;
        this.serviceName = serviceName != null ? serviceName : DefaultServiceName;
    }
    /////////////////////////////////////////////////////////////////

    public boolean isRunning() {
        // Depends only on the server thread, so this is true even while NSD registration has
        // failed.
        if (serverThread!=null) return true;
        return false;
    }
    public ServerInfo getServerInfo() {
        return serverInfo;
    }
    public void cancelAllJobs() {
        printManager.cancelAllJobs();
    }
    static final String serviceType = "_printer._tcp";
    /////////////////////////////////////////////////////////////////

    @Override
    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
        serviceRegistered = true;
        // The name comes from the callback, since NSD can change the requested name to resolve a
        // conflict on the network.
        serverInfo = new ServerInfo(serviceInfo.getServiceName(), tmpLocalPort);
        log("ss.Registered " + serverInfo);
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // Clearing the flag lets a later registerService call try again.
        registrationRequested = false;
        tmpLocalPort = -1;
        log("ss.Failed " + errorCode);
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        serviceRegistered = false;
        tmpLocalPort = -1;
        serverInfo = null;
        log("ss.Unregistered");
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        log("ss.un.Failed " + errorCode);
    }

    /////////////////////////////////////////////////////////////////

    public void start() {
        if (isRunning()) {
            log("already running, skip");
            return;
        }

        ServerSocket serverSocket = initializeServerSocket();
        if (serverSocket == null) {
            log("cannot init s.socket");
            return;
        }

        int localPort = serverSocket.getLocalPort();
        // Stored before registering so the asynchronous callback can pair the port with the
        // granted name.
        tmpLocalPort = localPort;
        registerService(localPort);

        workLoopExecutor = new WorkLoopExecutor();
        workLoopExecutor.start();

        serverThread = new ServerThread(context, serverSocket, workLoopExecutor, printManager);
        serverThread.start();

    }

    public void stop() {
        // Cleared at once rather than waiting for the unregistration callback.
        serverInfo = null;

        // The flag is cleared before the call, so a second stop does not unregister again.
        if (registrationRequested) {
            registrationRequested = false;
            NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            nsdManager.unregisterService(this);
        }

        if (serverThread != null) {
            serverThread.exit();
            serverThread = null;
        }

        if (workLoopExecutor != null) {
            workLoopExecutor.quit();
            workLoopExecutor = null;
        }
    }
    /////////////////////////////////////////////////////////////////

    protected ServerSocket initializeServerSocket() {
        // Returns null if both attempts fail; start then aborts before registering or starting any
        // thread.
        try {
            // Try the standard raw printing port first, then fall back to any free port.
            return new ServerSocket(9100);
        } catch (Exception x) {
            log("Cannot open port: 9100");
        }

        try {
            // Port 0 lets the system choose a free port; getLocalPort reports which one was given.
            ServerSocket socket = new ServerSocket(0);
            int fallbackPort = socket.getLocalPort();
            log("Run on port: " + fallbackPort);
            return socket;
        } catch (Exception x) {
            log("Cannot open port (0)");
            x.printStackTrace();
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////

    protected void registerService(int port) {
        if (registrationRequested) {
            log("already registered, skip");
            return;
        }

        SystemInfoEx info = config.getSystemInfo();

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(createServiceName());
        serviceInfo.setServiceType(serviceType);
        serviceInfo.setPort(port);
        serviceInfo.setAttribute("location", "Tablet Virt");
        serviceInfo.setAttribute("txtvers", "1");
        // Both TXT keys carry the class constant fwid.
        serviceInfo.setAttribute("FirmwareV", fwid);
        serviceInfo.setAttribute("fwid", fwid);
        serviceInfo.setAttribute("mech-count", "2");
        serviceInfo.setAttribute("MFG", "Example Devices, Inc.");
        serviceInfo.setAttribute("MDL", "BOHA! Print Station");
        serviceInfo.setAttribute("Note", "//TODO: write a note");
        // Serial number attribute, added only when the system info has one.
        if (info.getSerialNumber() != null) {
            serviceInfo.setAttribute("b!sn", info.getSerialNumber());
        }

        {
            IConfiguration.BuildInfo buildInfo = config.getBuildInfo();
            if (buildInfo!=null) {
                String build_time = config.getBuildInfo().build_time;
                if (build_time!=null)
                    serviceInfo.setAttribute("build-tm", build_time);
                String build_hash = config.getBuildInfo().build_hash;
                if (build_hash!=null)
                    serviceInfo.setAttribute("build-h", build_hash);
            }
        }
        {
            SystemInfoEx sysInfo = config.getSystemInfo();
            if (sysInfo!=null) {
                final String versionName = sysInfo.versionName;
                if (versionName!=null)
                    serviceInfo.setAttribute("v-name", versionName);
                final int versionCode = sysInfo.versionCode;
                // Always set when system info exists, since versionCode is a primitive int.
                serviceInfo.setAttribute("v-code", ""+versionCode);
            }
        }

        NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        try {
            // The flag is set only if this call does not throw; a thrown exception is logged and
            // leaves the service unregistered.
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, this);
            registrationRequested = true;
        } catch (IllegalArgumentException x) {
            log("Error:" + x.getMessage());
        } catch (Exception x) {
            log("Error:" + x.getMessage());
        }
    }

    /**
     * Appends the last four characters of the serial number when there is one: serial "ABC123456"
     * gives "BOHA! Virtual Print Station 3456" with the default name; a serial of four characters
     * or fewer is used whole.
     */
    private String createServiceName() {

        String name = serviceName;

        SystemInfoEx info = config.getSystemInfo();
        if (info!=null) {
            String sn = info.getSerialNumber();

            if (sn != null) {
                int leng = sn.length();
                sn = leng>4 ? sn.substring(leng - 4) : sn;
                name = serviceName + " " + sn;
            }
        }

        return name;
    }
    /////////////////////////////////////////////////////////////////
    static final String fwid = "1.2.3";

    private static void log(String msg) {
        Log.d("NetShareManager", msg);
    }
}
