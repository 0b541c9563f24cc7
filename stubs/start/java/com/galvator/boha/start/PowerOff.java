/*
 * Stand-in for the power-off part of Android's PowerManager, which Robolectric's shadow leaves
 * out: the hidden shutdown(confirm, reason, wait) that SystemInfoUtil calls is recorded here, its
 * reasons in order, instead of switching anything off. The rest (reboot reasons too) stays
 * ShadowPowerManager's. Registered in src/test/resources/robolectric.properties.
 */
package com.galvator.boha.start;

import android.content.Context;
import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(PowerManager.class)
public class PowerOff extends ShadowPowerManager {
    /** The reasons of the shutdowns asked for, oldest first. */
    public final List<String> shutdowns = new CopyOnWriteArrayList<>();

    @Implementation
    protected void shutdown(boolean confirm, String reason, boolean wait) {
        shutdowns.add(reason);
    }

    /** The shutdowns asked of the PowerManager of context; the app and its service share one. */
    public static List<String> of(Context context) {
        return ((PowerOff) Shadow.extract(context.getSystemService(PowerManager.class))).shutdowns;
    }
}
