package com.galvator.boha.usbprinterlib.interfaces;

public interface IWirelessConfig {
    enum Mode {Auto, Predefined, SelectedId}

    /** host name without port number */
    String getHost();
    /** host's network port number */
    int getPort();
    Mode getMode();
    /** unique ID of this configuration */
    int getId();

    // reserved string for preserved host names
    String PreservedName = "\\.";
    // reserved ids for preserved hosts
    int AnyPrinter = -1;
    /**
     * The reserved IDs -1 and -2 are negative, so they cannot collide with a non-negative
     * configuration ID.
     */
    int SelectedPrinter = -2;
}
