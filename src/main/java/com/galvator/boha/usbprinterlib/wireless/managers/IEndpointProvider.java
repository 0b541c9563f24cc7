/*
 * Defines a source of printer network endpoints and the Endpoint value it hands out. An Endpoint
 * carries a host name or resolved address with a port, plus validity and offline flags, an error
 * text and a connection error counter. Endpoints are built either from a NetServiceDescriptor
 * found by discovery or from a wireless config. The factories never return null: on bad input they
 * return an invalid endpoint with a reason, so callers check isValid. The provider looks endpoints
 * up by prid and endpointId and is told of each failure and success.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;

import java.net.InetAddress;

public interface IEndpointProvider {
public static class Endpoint {
    private boolean offline = false;
    private boolean valid = false;
    private String errorString;

    public final int id;
    public final int port;
    public final InetAddress inetAddress;
    public final String host;

    /**
     * Raised by incErrorCounter and zeroed by resetErrorCounter; within this class only toString
     * reads it.
     */
    public int connectionErrorCount = 0;

    /**
     * Starts equal to id in both constructors, but unlike id it is public and mutable.
     */
    public int actualId = 0;

    public Endpoint(int id, String host, int port) {
        this.id = id;
        this.actualId = id;
        this.host = host;
        this.port = port;
        this.inetAddress = null;
        // A host-only endpoint is valid whenever the host is non-null, even if empty; fromConfig
        // rejects empty hosts before reaching here.
        this.valid = host != null;
    }

    public Endpoint(int id, String host, InetAddress ina, int port) {
        this.id = id;
        this.actualId = id;
        this.host = host;
        this.port = port;
        this.inetAddress = ina;
        // Either a name or an address is enough for the endpoint to count as usable.
        this.valid = (host != null || ina != null);
    }

    public static Endpoint invalid(int id, String error) {
        // The null host already makes the endpoint invalid; setting valid to false again keeps
        // that explicit.
        Endpoint e = new Endpoint(id, null, 0);
        e.valid = false;
        e.errorString = error;
        return e;
    }

    public void resetErrorCounter() {
        this.connectionErrorCount = 0;
    }

    public void incErrorCounter() {
        // Stops at 1,000,000 so the int counter cannot overflow over endless retries.
        if (this.connectionErrorCount < 1000000) {
            this.connectionErrorCount++;
        }
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString() {
        return errorString;
    }

    public static Endpoint fromDescriptor(NetServiceDescriptor descriptor, int actualId) {
        // A missing descriptor gives an invalid endpoint with id 0. An unresolved one keeps its id
        // and is also marked offline, which tells it apart from a missing one. A resolved one uses
        // the service name as host, together with the resolved address and port.
        if (descriptor == null) {
            return invalid(0, "no net descriptor");
        }
        if (!descriptor.isResolved()) {
            final Endpoint e = invalid(descriptor.id, "not resolved");
            e.offline = true;
            return e;
        }
        return new Endpoint(descriptor.id, descriptor.getServiceName(), descriptor.getInetAddress(), descriptor.getPort());
    }

    public static Endpoint fromConfig(IWirelessConfig config, int id) {
        if (config == null) {
            return invalid(id, "no wireless config");
        }
        final String host = config.getHost();
        // A null or empty host is rejected here, so config endpoints that pass are always valid.
        if (host == null || host.length() == 0) {
            return invalid(id, "no host in wireless config");
        }
        return new Endpoint(id, host, config.getPort());
    }

    public String debugDescription() {
        return toString();
    }

    @Override
    public String toString() {
        // The id is padded to four hex digits; for example, id 26 prints as #001a.
        return "Endpoint{" + String.format("#%04x", id) +
                ", host='" + host + "'" + ":" + port +
                ", ip=" + inetAddress +
                ", errors=" + connectionErrorCount +
                ", err=" + errorString + "}";
    }
}

    int getEndpointCount();
    Endpoint getEndpoint(int prid, int endpointId);
    void endpointFailed(Endpoint endpoint);
    void markEndpointSuccess(Endpoint endpoint);
}
