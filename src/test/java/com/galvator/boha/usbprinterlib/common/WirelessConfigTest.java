/*
 * Checks that a WirelessConfig comes back unchanged from each of its stored forms, and that
 * isValid depends on the mode. The round trips go through an Intent rebuilt from a Parcel,
 * SharedPreferences, a Message bundle, and the Parcelable CREATOR with a config that has no host.
 */
package com.galvator.boha.usbprinterlib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;

import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WirelessConfigTest {
    /**
     * Compares by toString, so two configs match when they print the same fields. In this class,
     * this method hides JUnit's assertSame.
     */
    private static void assertSame(WirelessConfig expected, WirelessConfig actual) {
        assertEquals(expected.toString(), actual.toString());
    }

    @Test
    public void roundTripsThroughParcelPreferencesAndBundle() {
        WirelessConfig config = new WirelessConfig("127.0.0.1", 9101, Mode.Predefined, 5);

        Intent intent = new Intent().putExtra("wirelessConfig", config);
        // Writing the whole Intent to a Parcel and recreating it forces the extra to be flattened
        // and rebuilt, instead of handing back the same object.
        intent = Intent.CREATOR.createFromParcel(parcel(intent));
        assertSame(config, intent.getParcelableExtra("wirelessConfig"));

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("test.prefs", Context.MODE_PRIVATE);
        // Nothing has been saved under this preferences name yet, so reading gives null.
        assertNull(WirelessConfig.fromSharedPreferences(prefs));
        config.saveToSharedPreferences(prefs);
        assertSame(config, WirelessConfig.fromSharedPreferences(prefs));

        Message msg = Message.obtain(null, 0x3000);
        // A Message without a data bundle also gives null.
        assertNull(WirelessConfig.fromMessage(msg));
        msg.setData(config.createBundle());
        assertSame(config, WirelessConfig.fromMessage(msg));

        WirelessConfig noHost = new WirelessConfig(null, 0, Mode.Auto, -1);
        // A null host and a negative id must also survive a direct Parcel round trip.
        assertSame(noHost, WirelessConfig.CREATOR.createFromParcel(parcel(noHost)));
    }

    private static android.os.Parcel parcel(android.os.Parcelable p) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void validityDependsOnMode() {
        assertTrue(WirelessConfig.defaultConfig().isValid());
        assertTrue(new WirelessConfig("host", 9100, Mode.Predefined, 0).isValid());
        // In Predefined mode the host must be neither null nor empty, and the port must pass a
        // range check. For example, 9100 passes while 0 and 70000 fail.
        assertFalse(new WirelessConfig(null, 9100, Mode.Predefined, 0).isValid());
        assertFalse(new WirelessConfig("", 9100, Mode.Predefined, 0).isValid());
        assertFalse(new WirelessConfig("host", 0, Mode.Predefined, 0).isValid());
        assertFalse(new WirelessConfig("host", 70000, Mode.Predefined, 0).isValid());
        // In SelectedId mode the host and port are not checked. An id of -1 or higher passes,
        // while -2 fails.
        assertTrue(new WirelessConfig(null, 0, Mode.SelectedId, 4).isValid());
        assertTrue(new WirelessConfig(null, 0, Mode.SelectedId, -1).isValid());
        assertFalse(new WirelessConfig(null, 0, Mode.SelectedId, -2).isValid());
    }
}
