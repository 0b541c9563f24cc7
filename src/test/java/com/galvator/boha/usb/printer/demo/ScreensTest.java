/*
 * Robolectric tests that open the demo screens with no print service running and check their UI
 * state. openMain makes the service intent unbindable and drains the main looper, so MainActivity
 * shows its disconnected state. The tests then call menu items directly and check views, the
 * stored printer choice, dialogs and the home intent.
 */
package com.galvator.boha.usb.printer.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvator.boha.usbprinterlib.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import transact.boha.usb.printer.demo.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private MainActivity openMain() {
        // no print service: the bind is refused
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                Constants.SERVICE_INTENT(RuntimeEnvironment.getApplication()).getComponent());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the main-thread work that setup posted before the caller inspects views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void mainOpensDisconnectedWithReleaseLabelsAndMenu() {
        MainActivity activity = openMain();
        assertEquals("Service Disconnected",
                ((TextView) activity.findViewById(R.id.conn_status)).getText().toString());
        Spinner spinner = activity.findViewById(R.id.drop_label_type);
        // Release mode lists only the release label types; turning on debug through menu_dbg swaps
        // the debug list into the same spinner.
        assertEquals(LabelBitmap.allReleaseLabelTypes().length, spinner.getAdapter().getCount());

        assertEquals(View.GONE, activity.findViewById(R.id.debug_buttons1).getVisibility());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_dbg));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.debug_buttons1).getVisibility());
        assertEquals(LabelBitmap.allDebugLabelTypes().length, spinner.getAdapter().getCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sel_prn_external));
        assertEquals(MainActivity.PRINTER_EXTERNAL, activity.printerSelected);
        // A second activity still sees PRINTER_EXTERNAL, so the choice outlives the instance that
        // made it.
        MainActivity reopened = openMain();
        assertEquals(MainActivity.PRINTER_EXTERNAL, reopened.printerSelected);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_continuous));
        assertTrue(activity.isContinuous);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contrast));
        // Only the presence of a dialog is checked, not its contents.
        assertNotNull(ShadowDialog.getLatestDialog());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void previewShowsTheLabelMainActivitySends() {
        MainActivity activity = openMain();
        // The intent the click started is replayed into a freshly built PreviewActivity.
        activity.findViewById(R.id.preview).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        String info = ((TextView) preview.findViewById(R.id.txt_info)).getText().toString();
        // Passing info as the message shows the real text when the prefix check fails.
        assertTrue(info, info.startsWith("Preview: PRID:"));
        assertNotNull(((android.widget.ImageView) preview.findViewById(R.id.preview_img)).getDrawable());
    }

    @Test
    public void otherScreensOpen() {
        // Each screen is checked only for building through setup with its layout inflated, shown
        // by one expected view or by the action bar.
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.tf_host));
        assertNotNull(Robolectric.buildActivity(XBrowserActivity.class).setup().get()
                .findViewById(R.id.recycler_view));
        assertNotNull(Robolectric.buildActivity(TestRTCActivity.class).setup().get()
                .getActionBar());
    }
}
