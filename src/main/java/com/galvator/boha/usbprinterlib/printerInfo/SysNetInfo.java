/*
 * Plain holder of IP and MAC text for the ethernet and wireless interfaces.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

public class SysNetInfo {
    public TextFileContent eth_ip;
    public TextFileContent eth_mac;
    public TextFileContent wlan_ip;
    public TextFileContent wlan_mac;
}
