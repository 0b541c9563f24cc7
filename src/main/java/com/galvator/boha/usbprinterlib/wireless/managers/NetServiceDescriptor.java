/*
 * Tracks one printer service found by Android network service discovery, or one fixed host and
 * port taken from a wireless config, and resolves the discovered kind into an address.
 * startResolve passes the descriptor itself to NsdManager as the resolve listener. The success or
 * failure callback then updates the resolve flags and service info and notifies the listener,
 * which is held only weakly. Discovery code marks the service lost or found, and status jobs are
 * cached through updateStatus. Address, port and mech count are read from whichever source is
 * present. Predefined descriptors (id -1) count as resolved from construction, and startResolve
 * and clear leave them untouched.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;
import com.galvator.boha.usbprinterlib.wireless.managers.helpers.NetServiceError;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Comparator;
import java.util.Objects;

/**
 * Descriptor used for Network Service Discovery.
 * This class can also serve as a holder for a predefined service given by a wireless config.
 */
public class NetServiceDescriptor implements NsdManager.ResolveListener {

    public interface Listener {
        void onResolveEnded(NetServiceDescriptor descriptor);
    }

    private final String serviceName;
    /**
     * Held weakly so the descriptor does not keep its listener alive. Callbacks are skipped once
     * the listener has been collected or cleared by onDestroy.
     */
    private final WeakReference<Listener> listener;
    public final int id;
    public final int port;
    public final String host;

    /**
     * Is 0 after a successful or just-started resolve; otherwise it holds the NsdManager code of
     * the last failure.
     */
    private int resolveError;
    private int resolveFailCount = 0;

    private boolean resolved = false;
    private boolean isResolving = false;
    private boolean isLost = false;

    /**
     * The latest status job; when set, it overrides the TXT record in getMechCount.
     */
    private PDataJob_PSStatus lastStatus = null;
    private long statusTimestamp = 0;

    private NsdServiceInfo nsdSvcInfo;

    /**
     * Orders by service name in descending order (r is compared to l); null names sort first.
     */
    public static Comparator<NetServiceDescriptor> nameComparator =
            (NetServiceDescriptor l, NetServiceDescriptor r) -> {
                if (l.serviceName == null) {
                    return r.serviceName == null ? 0 : -1;
                } else if (r.serviceName == null) {
                    return 1;
                } else {
                    // For example, l="A" and r="B" returns a positive value, so "B" is placed
                    // before "A".
                    return r.serviceName.compareTo(l.serviceName);
                }
            };

    /**
     * @param id          any unique id
     * @param svc         service info (may be null)
     * @param listener    callback for resolve (or null)
     */
    public NetServiceDescriptor(int id, final NsdServiceInfo svc, Listener listener) {
        // Discovered descriptors start unresolved with no host or port of their own;
        // getInetAddress and getPort take these from the service info instead.
        this.id = id;
        this.nsdSvcInfo = svc;
        this.serviceName = svc == null ? null : svc.getServiceName();
        this.listener = new WeakReference<>(listener);
        this.host = null;
        this.port = 0;
    }

    public NetServiceDescriptor(IWirelessConfig config, Listener listener) {
        // An id of -1 is what isPredefined checks, so this descriptor never goes through NSD.
        // Every predefined descriptor shares that id, so equals treats any two of them as equal.
        // config must be non-null.
        this.id = -1;
        this.nsdSvcInfo = null;
        this.serviceName = "\\.";
        this.listener = new WeakReference<>(listener);
        this.resolved = true;

        this.host = config.getHost();
        this.port = config.getPort();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof NetServiceDescriptor)) {
            return false;
        }
        NetServiceDescriptor that = (NetServiceDescriptor) o;
        // Identity is the id alone; name, address and resolve state are ignored.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public NsdServiceInfo getNsdServiceInfo() {
        return nsdSvcInfo;
    }

    public int getResolveError() {
        return resolveError;
    }

    public String getResolveErrorString() {
        // Known NsdManager codes are named. Any other code is shown as its number in parentheses;
        // for example, 99 gives "(99)".
        if (resolveError == 0) {
            return "OK";
        }

        final String errCode;
        switch (this.resolveError) {
            case NsdManager.FAILURE_ALREADY_ACTIVE:
                errCode = "FAILURE_ALREADY_ACTIVE";
                break;
            case NsdManager.FAILURE_INTERNAL_ERROR:
                errCode = "FAILURE_INTERNAL_ERROR";
                break;
            case NsdManager.FAILURE_MAX_LIMIT:
                errCode = "FAILURE_MAX_LIMIT";
                break;
            default:
                errCode = "(" + this.resolveError + ")";
        }
        return errCode;
    }

    public void updateServiceInfo(NsdServiceInfo serviceInfo) {
        // A changed service name raises an AssertionError, so a descriptor never switches to
        // another service. The check is skipped when either name is missing, and a null argument
        // clears the stored info.
        if (this.serviceName != null && serviceInfo != null) {
            final boolean isNameSame = this.serviceName.contentEquals(serviceInfo.getServiceName());
            if (!isNameSame) {
                throw new AssertionError("Service name is different");
            }
        }
        nsdSvcInfo = serviceInfo;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // The count only grows here; clear resets it.
        this.resolveFailCount++;
        this.isResolving = false;
        this.resolveError = errorCode;
        this.resolved = false;
        updateServiceInfo(serviceInfo);
        log("ResolveFailed: (" + errorCode + ") " + NetServiceError.getErrorCodeString(errorCode));
        // The listener is told of the outcome only after all state is updated, so it sees the
        // final flags.
        final Listener l = this.listener.get();
        if (l != null) {
            l.onResolveEnded(this);
        }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        this.isResolving = false;
        this.resolveError = 0;
        this.resolved = true;
        updateServiceInfo(serviceInfo);
        log("Resolved");
        final Listener l = this.listener.get();
        if (l != null) {
            l.onResolveEnded(this);
        }
    }

    public void startResolve(NsdManager nsdManager) {
        // A predefined descriptor has a fixed address, so there is nothing to resolve.
        if (isPredefined()) {
            return;
        }
        // Guards against starting a second resolve while one is pending. If resolveService throws,
        // the resolve ends as failed, as an NSD failure does.
        if (this.isResolving) {
            log("_startResolve: already resolving, skip");
            return;
        }
        // isResolving is set before the call so that a throwing resolveService can end in
        // onResolveFailed, which clears it again.
        this.resolveError = 0;
        this.isResolving = true;
        log("_startResolve:");
        try {
            nsdManager.resolveService(this.nsdSvcInfo, this);
        } catch (Exception x) {
            onResolveFailed(this.nsdSvcInfo, NsdManager.FAILURE_INTERNAL_ERROR);
        }
    }

    public boolean getIsResolving() {
        return this.isResolving;
    }

    public boolean isResolved() {
        return resolved;
    }

    public boolean isLost() {
        return isLost;
    }

    public String getServiceName() {
        return serviceName;
    }

    public InetAddress getInetAddress() {
        InetAddress inetAddr = null;
        if (isPredefined()) {
            try {
                // For a predefined host, getByName parses an IP literal or looks up the name on
                // every call, which may block. A failure is printed and null is returned.
                inetAddr = InetAddress.getByName(host);
            } catch (Exception x) {
                x.printStackTrace();
            }
        } else {
            // Discovered services have an address only after a resolve has filled in the service
            // info.
            inetAddr = nsdSvcInfo != null ? nsdSvcInfo.getHost() : null;
        }
        return inetAddr;
    }

    public int getPort() {
        if (isPredefined()) {
            return port;
        }
        return (nsdSvcInfo == null ? 0 : nsdSvcInfo.getPort());
    }

    public String getIP() {
        if (isPredefined()) {
            return host;
        }
        if (nsdSvcInfo == null) {
            return null;
        }
        return nsdSvcInfo.getHost() != null ? nsdSvcInfo.getHost().getHostAddress() : null;
    }

    public int getResolveFailCount() {
        return this.resolveFailCount;
    }

    public String getLocationInfo() {
        if (nsdSvcInfo == null) {
            return null;
        }

        // The TXT attribute is tried as "location" and then as "Location". The bytes are decoded
        // with the platform default charset.
        byte[] locationRaw = nsdSvcInfo.getAttributes().get("location");
        if (locationRaw == null) {
            locationRaw = nsdSvcInfo.getAttributes().get("Location");
        }

        String location = null;
        if (locationRaw != null) {
            location = new String(locationRaw);
        }
        return location;
    }

    public int getMechCountRecord() {
        if (nsdSvcInfo == null) {
            return -1;
        }
        // Parsed as a decimal int. Returns -1 when there is no info, no record or a record that is
        // not a number.
        byte[] mechCountRaw = nsdSvcInfo.getAttributes().get("mech-count");
        if (mechCountRaw != null) {
            final String mechCountStr = new String(mechCountRaw);
            try {
                return Integer.parseInt(mechCountStr);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public int getMechCount() {
        // A cached status takes precedence over the advertised TXT record, which yields -1 when
        // absent.
        return this.lastStatus == null ? getMechCountRecord() : this.lastStatus.getMechCount();
    }

    public void stop() {
        clear();
    }

    public void onDestroy() {
        // Unlike stop, this also drops the listener so no later resolve callback reaches it.
        clear();
        if (this.listener != null) {
            this.listener.clear();
        }
    }

    public void markLost() {
        this.isLost = true;
        // Dropping the info makes getPort return 0 and address and TXT lookups return null or -1
        // until a resolve supplies new info; the resolved flag is left as it was.
        this.nsdSvcInfo = null;
    }

    public void markFound() {
        this.isLost = false;
    }

    public boolean isPredefined() {
        return -1 == id;
    }

    private void clear() {
        // Predefined descriptors keep their resolved state and config values.
        if (isPredefined()) {
            return;
        }
        this.resolveFailCount = 0;
        this.resolveError = 0;
        this.isResolving = false;
        this.resolved = false;
        this.nsdSvcInfo = null;
    }

    public void updateStatus(PDataJob_PSStatus statJob) {
        this.lastStatus = statJob;
        // The time of the update is kept next to the status, in milliseconds since the epoch.
        this.statusTimestamp = System.currentTimeMillis();
    }

    public PDataJob_PSStatus getLastStatus() {
        return this.lastStatus;
    }

    @Override
    public String toString() {
        // %02x shows negative ids as eight hex digits, so predefined descriptors print as
        // <#ffffffff>. getInetAddress may also do a name lookup here.
        return "NetServiceDescriptor<#" + String.format("%02x", id) + ">" +
                "  ip:" + this.getInetAddress() + ":" + this.getPort() +
                " '" + serviceName + "'";
    }

    public String getLongName() {
        return String.format("#%02x %s", id, serviceName);
    }

    private static int dbgLevel = 0;

    /**
     * The level is static, so it applies to every descriptor, and any non-zero value turns logging
     * on.
     */
    static void setDebugLevel(int lev) {
        NetServiceDescriptor.dbgLevel = lev;
    }

    private void log(String txt) {
        if (NetServiceDescriptor.dbgLevel == 0) {
            return;
        }
        final String msg = txt + " (" + getLongName() + ")";
        Log.d(NetServiceDescriptor.class.getSimpleName(), msg);
    }


}
