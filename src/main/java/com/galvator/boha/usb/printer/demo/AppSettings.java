/*
 * Keeps one process-wide settings object over the private SharedPreferences file "Main.prefs",
 * holding the selected service name. createSharedInstance must run first; getSharedInstance
 * returns null until then.
 */
package com.galvator.boha.usb.printer.demo;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
    private static final String PREFS = "Main.prefs";
    private static AppSettings instance = null;
    private final Context context;
    final SharedPreferences preferences;

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static AppSettings createSharedInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    public static AppSettings getSharedInstance() {
        return instance;
    }

    private AppSettings(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getSelectedServiceName() {
        return this.preferences.getString("kSelectedServiceName", null);
    }

    public void setSelectedServiceName(String serviceName) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("kSelectedServiceName", serviceName);
        // commit writes synchronously before returning.
        editor.commit();
    }
}
