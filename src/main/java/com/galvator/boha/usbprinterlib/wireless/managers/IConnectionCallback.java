package com.galvator.boha.usbprinterlib.wireless.managers;

/**
 * Receives network service discovery events; each call carries the descriptor concerned.
 */
public interface IConnectionCallback {

    /**
     * @param service a service that was discovered
     */
    void didFindService(NetServiceDescriptor service);

    /**
     * Called when the service was lost (became unavailable)
     */
    void didLoseService(NetServiceDescriptor service);

    /**
     * Called when the service was updated
     */
    void didUpdateService(NetServiceDescriptor service);
}
