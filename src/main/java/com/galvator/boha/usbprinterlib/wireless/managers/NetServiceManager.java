/*
 * Discovers DNS-SD printer services of type _printer._tcp through NsdManager, keeps one descriptor
 * per service name, and resolves them one at a time before reporting them to an optional
 * connection callback. onServiceFound gives each name a numeric id from PRIDNameMapper and queues
 * services whose name starts with "BOHA!" for resolving. onResolveEnded re-queues failures and
 * starts the next resolve, so resolves run back to back. getEndpoint maps a requested printer id,
 * either a real id or a small virtual one, to an endpoint according to the wireless config mode
 * stored by startBrowse. onDestroy sets a flag that makes later discovery callbacks do nothing,
 * and saves the id mapping.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;
import com.galvator.boha.usbprinterlib.wireless.managers.IEndpointProvider.Endpoint;
import com.galvator.boha.usbprinterlib.wireless.managers.helpers.DiscoveryListenerWrap;
import com.galvator.boha.usbprinterlib.wireless.managers.helpers.NetServiceError;
import com.galvator.boha.usbprinterlib.wireless.managers.helpers.NetServiceQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetServiceManager implements INetServiceManager, NetServiceDescriptor.Listener, NsdManager.DiscoveryListener{
    /**
     * Debug output goes to Log.d only while this is above zero; setDebugLevel changes it for this
     * class and NetServiceDescriptor together.
     */
    private static int dbgLevel = 1;

    final static String serviceType = "_printer._tcp";
    /**
     * Set once by onDestroy; onServiceFound and onServiceLost check it and return early.
     */
    private boolean isDead = false;
    /**
     * Keyed by service name; a lost service is only marked lost and keeps its entry, and the map
     * is emptied only by onDestroy.
     */
    private final Map<String, NetServiceDescriptor> allServices;

    private final Context context;
    private final IConnectionCallback connectionCallback;

    private DiscoveryListenerWrap discoveryListener;
    private NsdManager nsdManager;

    /**
     * Descriptors waiting to resolve, fed by startResolveNext and pruned in onServiceLost and
     * onResolveEnded.
     */
    final NetServiceQueue resolveQueue;
    private Handler resolveHandler;
    private final PRIDNameMapper nameMapper;
    private IWirelessConfig wirelessConfig = null;

    /**
     * Holds the id of the last endpoint passed to markEndpointSuccess.
     */
    private long lastSuccessfulId = 0;

    public NetServiceManager(Context context, IConnectionCallback cb) {
        this.resolveQueue = new NetServiceQueue();
        this.allServices = new HashMap<String, NetServiceDescriptor>();

        if (context == null)
            throw new AssertionError();
        this.context = context;
        connectionCallback = cb;
        resolveHandler = new Handler(Looper.getMainLooper());

        // The mapper is a process-wide singleton, so ids given to service names are shared by
        // every manager instance and, through save in onDestroy, persist across runs.
        this.nameMapper = PRIDNameMapper.getInstance(context);
        nameMapper.loadItems();
    }

    public void stopBrowse() {
        if (nsdManager != null) {
            log("Stop nsd browsing");
            // Nulling the field after stopping makes isBrowsing false and lets startBrowse begin a
            // fresh discovery.
            nsdManager.stopServiceDiscovery(discoveryListener);
            nsdManager = null;
        } else
            log("Stop browsing (null, skip)");
        // Pending resolves are dropped and every known descriptor is stopped, but the descriptors
        // stay in allServices.
        resolveQueue.clear();

        for (NetServiceDescriptor sd : allServices.values()) {
            sd.stop();
        }
    }

    public boolean isBrowsing() {
        return nsdManager != null;
    }

    public void startBrowse(IWirelessConfig wiConfig) {
        wirelessConfig = wiConfig;
        // Stopping first keeps only one discovery listener registered with NsdManager.
        if (isBrowsing())
            stopBrowse();
        IWirelessConfig.Mode wmode = wiConfig == null ? null : wiConfig.getMode();

        if ((null != wmode) && (wmode == IWirelessConfig.Mode.Predefined)) {
            // In Predefined mode a descriptor built from the config itself is handed to
            // startResolveNext, besides whatever discovery finds.
            NetServiceDescriptor netServiceDescriptor = new NetServiceDescriptor(wiConfig, this);
            startResolveNext(netServiceDescriptor);
        }

        try {
            log("start browse");
            resolveQueue.clear();
            // The wrapper, built around this manager, is what NsdManager receives here and what
            // stopBrowse later passes to stopServiceDiscovery.
            discoveryListener = new DiscoveryListenerWrap(this);
            nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        } catch (Exception e) {
            log(e.getMessage());
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region DiscoveryListener
    ///////////////////////
    @Override
    public void onDiscoveryStarted(String serviceType) {
        log("DiscoveryStarted: " + serviceType);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        log("DiscoveryStopped: " + serviceType);
    }

    @Override
    public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
        if (nsdServiceInfo == null) {
            log("on-ServiceFound: null service, skip");
            return;
        }

        final String serviceName = nsdServiceInfo.getServiceName();

        if (isDead) {
            log("Zombie:onServiceFound, skip / " + serviceName);
            return;
        }

        if (serviceName == null) {
            log("on-ServiceFound: null service name, skip");
            return;
        }

        // Only services with this name prefix are resolved; others still get a descriptor and an
        // id from takeDescriptor below, and are counted by getEndpointCount.
        boolean shouldUse = serviceName.startsWith("BOHA!");

        NetServiceDescriptor netServiceDescriptor = takeDescriptor(nsdServiceInfo);
        if (netServiceDescriptor == null) {
            log("on-ServiceFound: null desc, skip");
            return;
        }
        log("on-ServiceFound:" + (shouldUse ? "[OK] " : "[ALIEN] ") + netServiceDescriptor.getLongName());

        if (shouldUse) {
            // The info is refreshed and the descriptor marked found before queueing, so a service
            // that was lost and reappears under the same name reuses its descriptor and id.
            netServiceDescriptor.updateServiceInfo(nsdServiceInfo);
            netServiceDescriptor.markFound();
            startResolveNext(netServiceDescriptor);
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
        final String serviceName = nsdServiceInfo == null ? null : nsdServiceInfo.getServiceName();

        if (isDead) {
            log("Zombie:on-ServiceLost, skip / " + serviceName);
            return;
        }
        if (serviceName == null) {
            log("on-ServiceLost: (null ??)");
            return;
        }

        // Lookup uses the same service-name key as takeDescriptor, so a name never found here is
        // just logged.
        final NetServiceDescriptor goneDescriptor = allServices.get(serviceName);
        if (goneDescriptor == null) {
            log("on-ServiceLost: (null desc ??)");
            return;
        }

        // Removing it from the queue keeps a pending resolve from starting for a gone service; the
        // descriptor stays in allServices marked lost, which getResolvedServices filters out.
        resolveQueue.remove(goneDescriptor);
        log("on-ServiceLost: " + goneDescriptor.getLongName());
        goneDescriptor.markLost();

        if (connectionCallback != null) {
            final IConnectionCallback cb = connectionCallback;
            // The callback is posted to the main looper 100 ms later, so it runs on the main
            // thread after this method returns.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    cb.didLoseService(goneDescriptor);
                }
            }, 100);
        }
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        log("StartDiscoveryFailed: " + serviceType + "; " + NetServiceError.getErrorCodeString(errorCode));
        // A discovery that failed to start has no listener to stop, so stopBrowse skips it.
        nsdManager = null;
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        log("StopDiscoveryFailed: " + serviceType + "; " + NetServiceError.getErrorCodeString(errorCode));
    }

    //endregion
    ///////////////////////////////////////


    @Override
    public void onDestroy() {
        // Set before anything else so discovery callbacks arriving during or after teardown are
        // ignored.
        isDead = true;

        // Saving persists the name-to-id map, dropping entries not refreshed in the last 30 days.
        nameMapper.save();

        stopBrowse();
        if (resolveHandler != null) {
            resolveHandler.removeCallbacksAndMessages(null);
            resolveHandler = null;
        }

        // Every descriptor is destroyed and the map emptied, so getEndpoint afterwards finds no
        // discovered services.
        for (NetServiceDescriptor sd : allServices.values()) {
            sd.onDestroy();
        }
        allServices.clear();
        log("onDestroy-out");
    }

    public Collection<NetServiceDescriptor> getResolvedServices() {
        // Keeps descriptors that are resolved and not lost, sorted by
        // NetServiceDescriptor.nameComparator; getEndpoint takes the first element of this order
        // when any printer will do.
        ArrayList<NetServiceDescriptor> allResolved = new ArrayList<NetServiceDescriptor>();
        for (NetServiceDescriptor sd : allServices.values()) {
            if (sd.isResolved()) {
                if (!sd.isLost())
                    allResolved.add(sd);
            }
        }
        Collections.sort(allResolved, NetServiceDescriptor.nameComparator);
        return allResolved;
    }

    public void onStatusDidUpdate(PDataJob_PSStatus statJob) {
        if (statJob == null)
            throw new AssertionError();
        // The status job names its printer by id; the status is applied only when that id belongs
        // to a resolved descriptor.
        int PRID = statJob.getPRID();
        NetServiceDescriptor nsd = findResolvedService(PRID);
        if (nsd == null) {
            log("onStatusDidUpdate: svc not found, skip");
            return;
        }
        nsd.updateStatus(statJob);
    }

    //region Resolve
    ////////////////
    @Override
    synchronized public void onResolveEnded(NetServiceDescriptor netServiceDescriptor) {
        // The descriptor leaves the queue whether it succeeded or not; a failure is put back only
        // while its fail count is below 3.
        resolveQueue.remove(netServiceDescriptor);
        if (netServiceDescriptor.isResolved()) {
            log("on-ResolveEnded[OK]: " + netServiceDescriptor.getServiceName());
            final IConnectionCallback cb = connectionCallback;
            if (cb != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        cb.didFindService(netServiceDescriptor);
                    }
                }, 100);
            }
        } else {
            log("on-ResolveEnded[" + netServiceDescriptor.getResolveErrorString() + "]" +
                    +netServiceDescriptor.getResolveFailCount()
                    + "> " + netServiceDescriptor.getServiceName());
            // Example: fail counts 1 and 2 re-queue the descriptor, while at 3 it is dropped until
            // a later onServiceFound queues it again.
            if (netServiceDescriptor.getResolveFailCount() < 3) {
                resolveQueue.add(netServiceDescriptor);
            }
        }
        // Ends by starting the next queued descriptor, which keeps resolves running one after
        // another.
        startResolveNext(null);
    }

    private void startResolveNext(NetServiceDescriptor netServiceDescriptor) {
        // A null argument means take the next queued descriptor; a non-null one is queued first,
        // so it is kept even when a resolve is already running.
        if (netServiceDescriptor == null) {
            netServiceDescriptor = resolveQueue.getNext();
        } else {
            resolveQueue.add(netServiceDescriptor);
        }

        if (netServiceDescriptor == null) {
            log("_startResolve: null desc, skip");
            return;
        }
        // Only one resolve runs at a time; a skipped descriptor stays queued until onResolveEnded
        // calls this again.
        if (resolveQueue.isResolving()) {
            log("_startResolve: already resolving, skip");
            return;
        }
        // The current nsdManager field is passed in, and it is null whenever browsing is not
        // active.
        netServiceDescriptor.startResolve(this.nsdManager);
    }

    //endregion
    /////////////////////////////////////

    public Collection<NetServiceDescriptor> getAllServices() {
        // Returns the live map view, including lost, unresolved and non-"BOHA!" descriptors.
        return allServices.values();
    }

    /**
     * Unlike findResolvedService, this returns the descriptor with the exact id whether or not it
     * is resolved or lost.
     */
    public NetServiceDescriptor getNetServiceDescriptor(int PRID) {
        for (NetServiceDescriptor svcDesc : allServices.values()) {
            if (svcDesc.id == PRID)
                return svcDesc;
        }
        return null;
    }

    private NetServiceDescriptor takeDescriptor(NsdServiceInfo nsdServiceInfo) {
        final String serviceName = nsdServiceInfo == null ? null : nsdServiceInfo.getServiceName();
        if (serviceName == null)
            return null;
        // An existing name reuses its descriptor and refreshes the mapper timestamp, which keeps
        // the id from expiring at the next save.
        NetServiceDescriptor svcDesc = allServices.get(serviceName);
        if (svcDesc != null) {
            nameMapper.updateId(svcDesc.id);
            return svcDesc;
        }
        // generateId returns the stored id for a known name, else the first free slot, so the same
        // printer name keeps the same id across runs.
        int id = this.nameMapper.generateId(serviceName);
        svcDesc = new NetServiceDescriptor(id, nsdServiceInfo, this);
        allServices.put(serviceName, svcDesc);
        return svcDesc;
    }

    private NetServiceDescriptor findResolvedService(int PRID){
        for (NetServiceDescriptor sd : allServices.values()) {
            // Stops at the first id match: if that descriptor is not resolved, null is returned
            // without checking the others.
            if (PRID == (sd.id)) {
                if (sd.isResolved())
                    return sd;
                else{
                    log(String.format("#%02x is not resolved ", PRID) + sd.getServiceName());
                    return  null;
                }
            }
        }
        return null;

    }
    @Override
    public Endpoint getEndpoint(int inPRID, int index) {

        if (wirelessConfig == null){
            log("Error: no wireless config");
            return Endpoint.invalid(inPRID, "no wireless config");
        }
        IWirelessConfig.Mode discoveryMode = wirelessConfig.getMode(); // Predefined, Auto, SelectedId
        // Real ids are masked before lookup, but the virtual-id tests below use the unmasked
        // value.
        final int PRID = inPRID & PRNx.MASK;  // lower bits reserved for sub-address

        // Ids above 3 are looked up directly in every mode; all others, negative values included,
        // go through the mode checks below.
        if (inPRID > 3){  // not a virtual ID
            NetServiceDescriptor svcDesc = findResolvedService(PRID);
            if (svcDesc != null){
                return Endpoint.fromDescriptor(svcDesc, index);
            }
            return Endpoint.invalid(PRID, "no prn service with id " + String.format("%02x", PRID));
        }

        // Example: in Auto mode, -1 gives the first resolved service in name order and records its
        // real id in actualId; other ids of 3 or less in Auto fall through to the negative check
        // near the end.
        if ((IWirelessConfig.Mode.Auto == discoveryMode) && (-1 == inPRID)) {

            Collection<NetServiceDescriptor> allServices = getResolvedServices();
            Iterator<NetServiceDescriptor> iterator = allServices.iterator();
            if (iterator.hasNext()) {
                final NetServiceDescriptor svcDesc = iterator.next();
                Endpoint ep =  Endpoint.fromDescriptor(svcDesc, index);
                ep.actualId = svcDesc.id;
                return ep;
            }
            else {
                return Endpoint.invalid(inPRID, "[Auto:Any] no one printer there");
            }
        }

        // *** check VirtualId later!
        if (IWirelessConfig.Mode.Predefined == discoveryMode) {
            // In Predefined mode every virtual id is served from the config's own endpoint, never
            // from discovered services.
            return Endpoint.fromConfig(this.wirelessConfig, inPRID);
        }

        // IWirelessConfig.Mode.SelectedId:
        if (IWirelessConfig.Mode.SelectedId == discoveryMode) {

            // -2 selects the id stored in the config; if that printer is not resolved, the invalid
            // endpoint is also marked offline.
            if (inPRID == -2) {
                // send to selected service
                final int prid = this.wirelessConfig.getId() & PRNx.MASK;

                NetServiceDescriptor svcDesc = findResolvedService(prid);
                if (svcDesc != null){
                    return Endpoint.fromDescriptor(svcDesc, index);
                }
                Endpoint ep = Endpoint.invalid(prid, "no prn service with id " + String.format("%02x", prid));
                ep.setOffline(true);
                return ep;
            }

            // Any other virtual id in SelectedId mode takes the first resolved service, as in the
            // Auto case but without setting actualId.
            Collection<NetServiceDescriptor> allServices = getResolvedServices();
            Iterator<NetServiceDescriptor> iterator = allServices.iterator();
            if (iterator.hasNext()) {
                final NetServiceDescriptor nsd = iterator.next();
                return Endpoint.fromDescriptor(nsd, index);
            }
            else {
                return Endpoint.invalid(inPRID, "no one printer there");
            }

        }
        else
        if (inPRID < 0 ){
            // Reached for modes other than Predefined and SelectedId; e.g. in Auto mode -2 takes
            // the first resolved service, while 0 skips this branch and ends as invalid with id 0
            // masked.
            Collection<NetServiceDescriptor> allServices = getResolvedServices();
            Iterator<NetServiceDescriptor> iterator = allServices.iterator();
            if (iterator.hasNext()) {
                final NetServiceDescriptor nsd = iterator.next();
                return Endpoint.fromDescriptor(nsd, index);
            }
            else {
                return Endpoint.invalid(inPRID, "no one printer there");
            }
        }
        return Endpoint.invalid(PRID, "no prn service with id " + String.format("%02x", PRID));
    }

    @Override
    public void markEndpointSuccess(Endpoint endpoint) {
        if (endpoint == null)
            throw new AssertionError();
        if (endpoint != null) {
            // A success clears the endpoint's error counter and remembers its id.
            endpoint.resetErrorCounter();
            lastSuccessfulId = endpoint.id;
        }
    }
    @Override
    public void endpointFailed(Endpoint endpoint){
    }

    @Override
    public int getEndpointCount() {
        if (wirelessConfig == null)
            return 0;
        // Counts every known descriptor, including lost, unresolved and non-"BOHA!" ones, plus one
        // for the config endpoint in Predefined mode; e.g. 2 discovered names in Predefined mode
        // give 3.
        int  count = allServices.size();
        if (IWirelessConfig.Mode.Predefined == wirelessConfig.getMode())
            ++count;
        return count;
    }



    private static void log(String str) {
        if (dbgLevel > 0) {
            Log.d("NetServiceManager", str);
        }
    }

    public static void setDebugLevel(int level) {
        dbgLevel = level;
        NetServiceDescriptor.setDebugLevel(level);
    }

}
