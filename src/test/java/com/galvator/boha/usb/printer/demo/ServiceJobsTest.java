/*
 * Robolectric tests that start a real PrinterService through Host in a given mode, open
 * MainActivity with Driver and check what the UI shows after service round trips. Driver taps
 * views, types into fields, picks menu and dialog items and waits, so each test reads like a user
 * session. The helpers read view text and the latest alert message, and the @After hook destroys
 * the service so each test starts fresh.
 */
package com.galvator.boha.usb.printer.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvator.boha.printer.PrinterService;
import com.galvator.boha.start.Driver;
import com.galvator.boha.start.Host;
import com.galvator.boha.usbprinterlib.common.SystemInfoUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** The service jobs of the main and RTC screens, through the client and a bound PrinterService. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private final Driver driver = new Driver();
    private ServiceController<PrinterService> service;

    @After
    public void stopService() {
        // service stays null when a test fails before open, and the guard keeps a second exception
        // from hiding the first.
        if (service != null) service.destroy();
    }

    private MainActivity open(String mode) {
        service = Host.startService(RuntimeEnvironment.getApplication(), mode);
        return driver.open(MainActivity.class);
    }

    private String text(String idName) {
        return ((TextView) driver.view(idName)).getText().toString();
    }

    private String dialogMessage() {
        return shadowOf((AlertDialog) driver.dialog()).getMessage().toString();
    }

    @Test
    public void connectsInUsbMode() {
        open("usb");
        assertTrue(text("conn_status"), text("conn_status").matches("Service Connected : .*USB"));
    }

    @Test
    public void connectsInWirelessMode() {
        open("wireless");
        assertEquals("Service Connected : Wireless", text("conn_status"));
    }

    @Test
    public void connectsInFileMode() {
        open("file");
        assertEquals("Service Connected : Wireless", text("conn_status"));
    }

    @Test
    public void systemInfoPutsTheServiceVersionInTheActionBar() {
        MainActivity activity = open("usb");
        // Clearing the subtitle first ensures that the text checked below was set by the system
        // info reply.
        activity.getActionBar().setSubtitle("");
        driver.tap("get_system_info");
        assertTrue(activity.getActionBar().getSubtitle().toString().startsWith("v:5.1.53"));
    }

    @Test
    public void serialNumberWithoutItsFileShowsTheError() {
        open("usb");
        driver.tap("btn_dev_sn");
        // With no DeviceInfo/serialnumber.txt on external storage, the dialog shows the error name
        // STAT_NO_FILE.
        assertEquals("STAT_NO_FILE", dialogMessage());
    }

    @Test
    public void serialNumberFromItsFileShowsInTheDialogAndTheActionBar() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DeviceInfo/serialnumber.txt");
        file.getParentFile().mkdirs();
        // The file holds a trailing newline, while the dialog and the subtitle expect the number
        // without it.
        Files.write(file.toPath(), "SN-0042\n".getBytes());
        MainActivity activity = open("usb");
        driver.tap("btn_dev_sn");
        assertEquals("SN-0042", dialogMessage());
        assertTrue(activity.getActionBar().getSubtitle().toString().endsWith("/SN-0042"));
    }

    @Test
    public void serialNumberPutInItsFileShowsInTheDialogAndIsDeletedWithNull() {
        SystemInfoUtil util = new SystemInfoUtil(RuntimeEnvironment.getApplication());
        // putSerialNumber returns 0 on success; passing null deletes the file, after which
        // getSerialNumber reports an error code.
        assertEquals(0, util.putSerialNumber("SN-0077"));
        open("usb");
        driver.tap("btn_dev_sn");
        assertEquals("SN-0077", dialogMessage());
        assertEquals(0, util.putSerialNumber(null));
        assertEquals(-56, util.getSerialNumber().errorCode);
    }

    @Test
    public void executeCmdShowsTheCommandOutput() {
        open("usb");
        driver.tap("btn_exe_cmd");
        driver.type("input_text_cmd", "echo hello-from-shell");
        driver.button("positive");
        // The output of the shell command arrives later, so the test waits before it reads the
        // dialog.
        driver.waitFor(1000);
        assertTrue(dialogMessage(), dialogMessage().contains("hello-from-shell"));
    }

    @Test
    public void contrastReachesTheServiceAndIsPresetNextTime() {
        open("usb");
        driver.menu("menu_contrast");
        driver.type("dialog_slider", "30");
        driver.tap("dialog_button_accept");
        driver.menu("menu_contrast");
        // Reopening the contrast dialog shows the slider preset to the value that was sent, 30.
        assertEquals(30, ((SeekBar) driver.view("dialog_slider")).getProgress());
    }

    @Test
    public void disconnectAndConnect() {
        open("usb");
        driver.tap("discon");
        assertEquals("Service Disconnected", text("conn_status"));
        driver.tap("conn");
        // After the disconnect, the conn button brings back the connected USB label.
        assertTrue(text("conn_status"), text("conn_status").matches("Service Connected : .*USB"));
    }

    @Test
    public void rtcScreenSetsTheServiceClock() {
        open("usb");
        driver.menu("menu_dbg");
        driver.tap("btn_test_rtc");
        driver.tap("btn_set_sys_time");
        // Item 1 of the date dialog is a fixed date; its label is saved first so its year can be
        // compared with the clock afterwards.
        String date = shadowOf((AlertDialog) driver.dialog()).getItems()[1].toString();
        driver.item(1); // a fixed date
        assertTrue(text("txt_rtc_result"), text("txt_rtc_result").endsWith("done: OK"));
        Calendar set = Calendar.getInstance();
        // The clock is read through ShadowSystem, Robolectric's time source, and the label of the
        // chosen date must contain the year now set on it.
        set.setTimeInMillis(ShadowSystem.currentTimeMillis());
        assertTrue(date, date.contains(String.valueOf(set.get(Calendar.YEAR))));
    }
}
