/*
 * Holds an immutable host, port, mode and printer id and moves them between three stores: shared
 * preferences (fromSharedPreferences and saveToSharedPreferences), a Bundle under KEY_CONFIG
 * (createBundle and fromMessage) and a Parcel (writeToParcel and CREATOR). Each store must be read
 * back in the field order and format it was written in. isValid checks, per mode, whether the
 * fields are enough for that mode.
 */
package com.galvator.boha.usbprinterlib.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;

/**
 * How the wireless print manager finds its printers. It travels as a Parcelable in intents and
 * message bundles, and is kept in shared preferences.
 */
public class WirelessConfig implements IWirelessConfig, Parcelable {
    private static final String KEY_CONFIG = "KEY_WIRELESS_CONFIG";
    private static final String PREF_HOST = "wi_host";
    private static final String PREF_PORT = "wi_port";
    private static final String PREF_MODE = "wi_mode";
    private static final String PREF_ID = "wi_id";
    public static final int DefaultPort = 9100;

    private final String host;
    private final int port;
    private final Mode mode;
    private final int id;

    /** host may be null */
    public WirelessConfig(String host, int port, Mode mode, int id) {
        this.host = host;
        this.port = port;
        this.mode = mode;
        this.id = id;
    }

    /** Auto discovery of any printer. */
    public static WirelessConfig defaultConfig() {
        return new WirelessConfig(null, DefaultPort, Mode.Auto, AnyPrinter);
    }

    /** Null when nothing was saved. */
    public static WirelessConfig fromSharedPreferences(SharedPreferences preferences) {
        String modeName = preferences.getString(PREF_MODE, null);
        // The mode key alone decides whether anything was saved; a missing host, port or id falls
        // back to null, DefaultPort or AnyPrinter. A stored mode name that matches no Mode
        // constant makes valueOf throw IllegalArgumentException.
        if (modeName == null) return null;
        return new WirelessConfig(preferences.getString(PREF_HOST, null),
                preferences.getInt(PREF_PORT, DefaultPort), Mode.valueOf(modeName),
                preferences.getInt(PREF_ID, AnyPrinter));
    }

    public void saveToSharedPreferences(SharedPreferences preferences) {
        // commit writes synchronously, so the values are stored when this returns; its boolean
        // result is ignored.
        preferences.edit()
                .putString(PREF_HOST, host)
                .putInt(PREF_PORT, port)
                .putString(PREF_MODE, mode.name())
                .putInt(PREF_ID, id)
                .commit();
    }

    public Bundle createBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_CONFIG, this);
        return bundle;
    }

    /** Null when the message holds no config. */
    public static WirelessConfig fromMessage(Message msg) {
        Bundle bundle = msg.peekData();
        if (bundle == null) return null;
        // The class loader must be set before getParcelable, or unparcelling this app's class from
        // a bundle that came through a Messenger can fail.
        bundle.setClassLoader(WirelessConfig.class.getClassLoader());
        return bundle.getParcelable(KEY_CONFIG);
    }

    /**
     * Predefined needs a host and a port, SelectedId a printer id or AnyPrinter; Auto is always valid.
     */
    public boolean isValid() {
        switch (mode) {
            case Predefined:
                // Example: a non-empty host with port 9100 passes, while an empty host, port 0 or
                // port 65536 fails.
                return host != null && host.length() > 0 && port > 0 && port <= 0xFFFF;
            case SelectedId:
                return id >= AnyPrinter;
            default:
                return true;
        }
    }

    @Override
    public String getHost() { return host; }

    @Override
    public int getPort() { return port; }

    @Override
    public Mode getMode() { return mode; }

    @Override
    public int getId() { return id; }

    @Override
    public String toString() {
        return "WirelessConfig{" + mode + " host:" + host + ":" + port + " id:" + id + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeInt(port);
        // The mode travels as its ordinal, so both sides must share the same Mode constant order;
        // createFromParcel indexes Mode.values() with it and throws on an ordinal out of range.
        dest.writeInt(mode.ordinal());
        dest.writeInt(id);
    }

    public static final Creator<WirelessConfig> CREATOR = new Creator<WirelessConfig>() {
        @Override
        public WirelessConfig createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads run in writeToParcel's
            // order: host, port, mode ordinal, id.
            return new WirelessConfig(in.readString(), in.readInt(), Mode.values()[in.readInt()], in.readInt());
        }

        @Override
        public WirelessConfig[] newArray(int size) {
            return new WirelessConfig[size];
        }
    };
}
