/*
 * Browses for network print services under a wireless config. It returns the resolved services in
 * full or by PRID, takes status job updates and also serves as an IEndpointProvider.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;

import java.util.Collection;

/**
 * What WirelessPrintManager needs of the NSD browser.
 */
public interface INetServiceManager extends IEndpointProvider {
    void startBrowse(IWirelessConfig wiConfig);
    void stopBrowse();
    void onDestroy();
    Collection<NetServiceDescriptor> getResolvedServices();
    NetServiceDescriptor getNetServiceDescriptor(int PRID);
    void onStatusDidUpdate(PDataJob_PSStatus statJob);
}
