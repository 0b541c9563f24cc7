/*
 * Forwards network service discovery callbacks to a listener held only through a weak reference,
 * so registering this wrapper with NsdManager does not keep that listener reachable. Each callback
 * reads the listener and silently drops the event if it has already been collected. Once a stop
 * event has been delivered, the reference is cleared, so every later callback on this wrapper is
 * ignored.
 */
package com.galvator.boha.usbprinterlib.wireless.managers.helpers;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.lang.ref.WeakReference;

public class DiscoveryListenerWrap implements NsdManager.DiscoveryListener {

    private final WeakReference<NsdManager.DiscoveryListener> callback;

    public DiscoveryListenerWrap(NsdManager.DiscoveryListener callback)
	{
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        // The listener is read once into a local, so it cannot be collected between the null check
        // and the call.
        final NsdManager.DiscoveryListener l = callback.get();
        if (l != null) {
            l.onDiscoveryStarted(serviceType);
        }
    }

	@Override
    public void onDiscoveryStopped(String serviceType) {
        final NsdManager.DiscoveryListener l = callback.get();
        if (l != null) {
            l.onDiscoveryStopped(serviceType);
            // Clearing only after the stop event is delivered means a found or lost event that
            // arrives after stopping never reaches the listener.
            callback.clear();
        }
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        final NsdManager.DiscoveryListener l = callback.get();
        if (l != null) {
            l.onServiceFound(serviceInfo);
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        final NsdManager.DiscoveryListener l = callback.get();
        if (l != null) {
            l.onServiceLost(serviceInfo);
        }
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        final NsdManager.DiscoveryListener l = callback.get();
        if (l != null) {
            l.onStartDiscoveryFailed(serviceType, errorCode);
        }
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        final NsdManager.DiscoveryListener l = callback.get();
        if (l != null) {
            l.onStopDiscoveryFailed(serviceType, errorCode);
        }
    }

}
