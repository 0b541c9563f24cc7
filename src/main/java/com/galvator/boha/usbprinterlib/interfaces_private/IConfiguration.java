/*
 * Declares the configuration a print manager receives through setConfiguration: system and build
 * information, conversion of a print-job parcel into a print job model, job and print-job
 * timeouts, queue size, log path, a profiler flag, and a wireless configuration that can be
 * replaced.
 */
package com.galvator.boha.usbprinterlib.interfaces_private;

import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;
import com.galvator.boha.usbprinterlib.usbprint.JobModels;

public interface IConfiguration {
    SystemInfoEx getSystemInfo();
    void setSystemInfo(SystemInfoEx info);

    BuildInfo getBuildInfo();

    JobModels.Print printJobModelFromParcel(PrintJobParcel jobParcel);

    float getJobTimeout();
    float getPrintJobTimeout();
    int getMaxQueueSize();
    String getLogPath();
    boolean isTimeProfilerEnabled();

    IWirelessConfig getWirelessConfig();
    void setWirelessConfig(IWirelessConfig newWirelessConfig);

    /**
     * Holds two immutable build strings; toString renders them as build{ time:...; hash:...}.
     */
    class BuildInfo {
        public BuildInfo(String build_time, String build_hash) {
            this.build_time = build_time;
            this.build_hash = build_hash;
        }

        public final String build_time;
        public final String build_hash;

        @Override
        public String toString() {
            return "build{ " + "time:" + build_time + "; hash:" + build_hash + "}";
        }
    }
}
