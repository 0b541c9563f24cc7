package com.galvator.boha.usb.printer.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galvator.boha.printer.PrinterService;
import com.galvator.boha.start.Driver;
import com.galvator.boha.start.Host;
import com.galvator.boha.start.NetPrinter;
import com.galvator.boha.usbprinterlib.client.PrinterProxy;
import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.wireless.managers.PRIDNameMapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The wireless jobs, tapped on the screens with a bound PrinterService and two network-printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WirelessJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Driver driver = new Driver();
    {
        driver.settleMillis = 100; // replies from the printers are waited for with until()
    }
    /**
     * Set by open(); stays null if a test fails before that point, which close() allows for.
     */
    private List<NetPrinter> printers;
    private NetPrinter printer1, printer2; // 2 mechanisms, 1 mechanism
    private ServiceController<PrinterService> service;

    private void open() throws Exception {
        // the name-to-id map is a process singleton: start it afresh on this test's preferences
        ReflectionHelpers.setStaticField(PRIDNameMapper.class, "singleton", null);
        printers = NetPrinter.startTwo();
        printer1 = printers.get(0);
        printer2 = printers.get(1);
        service = Host.startService(app, "wireless");
        driver.open(MainActivity.class);
        // Waits until each printer has been resolved at least once, so lists and prints find both.
        until(() -> printer1.resolves > 0 && printer2.resolves > 0);
    }

    @After
    public void close() throws Exception {
        // The null checks cover a test that failed before open() got that far.
        if (service != null) service.destroy();
        if (printers != null) for (NetPrinter p : printers) p.close();
    }

    private static void until(BooleanSupplier condition) {
        // Every wait in this class allows 10 s.
        assertTrue("timed out", Host.await(condition, 10000));
    }

    private String text(String idName) {
        return ((TextView) driver.view(idName)).getText().toString();
    }

    private String dialogMessage() {
        return shadowOf((AlertDialog) driver.dialog()).getMessage().toString();
    }

    /** The message of the dialog that comes up holding the text. */
    private String dialogWith(String text) {
        // A dialog with no message yet is passed over instead of failing on null.
        until(() -> driver.dialog() != null && shadowOf((AlertDialog) driver.dialog()).getMessage() != null
                && dialogMessage().contains(text));
        return dialogMessage();
    }

    /** Picks the item of the open list dialog that holds every part; returns its text. */
    private String pick(String... parts) {
        CharSequence[] items = shadowOf((AlertDialog) driver.dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            boolean all = true;
            // An item must contain every part; the first such item is tapped, and its text is
            // returned for printEnds.
            for (String part : parts) all &= items[i].toString().contains(part);
            if (all) {
                driver.item(i);
                return items[i].toString();
            }
        }
        throw new AssertionError("no item with " + String.join(", ", parts));
    }

    /** Waits for the toast that tells the end of a print on the printer chosen by the item. */
    private void printEnds(String item, String result) {
        // Only one of the two groups matches, and the other adds nothing to "$1$2". For example,
        // "0001.Left" gives 0001, and an item holding wi#x0018h gives 0018.
        String prid = item.replaceAll(".*wi#x(\\p{XDigit}{4})h.*|(\\d{4})\\..*", "$1$2");
        until(() -> ShadowToast.showedToast("print.jobEnded on " + prid + " printer: " + result));
    }

    private void acceptPredefined(int port) {
        driver.tap("btn_wi_settings");
        driver.tap("radio_mode_manual_set");
        driver.type("tf_host", "127.0.0.1");
        driver.type("tf_port", String.valueOf(port));
        driver.tap("btn_accept");
        // Waits for the settings screen to close back to MainActivity.
        until(() -> driver.top() instanceof MainActivity);
    }

    private IWirelessConfig serviceConfig() {
        AtomicReference<IWirelessConfig> config = new AtomicReference<>();
        // The config arrives later through a callback, so it is kept in the AtomicReference and
        // polled until it is set.
        MainDemoApplication.sharedApplication().getPrinterProxy().getWirelessConfig(config::set);
        until(() -> config.get() != null);
        return config.get();
    }

    @Test
    public void predefinedSettingsReachTheServiceAndOutliveARestart() throws Exception {
        open();
        acceptPredefined(printer1.port);
        IWirelessConfig config = serviceConfig();
        assertEquals(IWirelessConfig.Mode.Predefined, config.getMode());
        assertEquals("127.0.0.1:" + printer1.port, config.getHost() + ":" + config.getPort());
        driver.tap("fw");
        // The fw reply must be exactly printer-1's firmware id, which shows the request went to
        // the predefined host and port.
        assertEquals(printer1.firmwareId, dialogWith(printer1.firmwareId));

        // a restarted service works on the kept config before any client sets one
        service.destroy();
        service = Host.startService(app, "wireless");
        // A fresh client connects to the restarted service and has no wireless settings of its
        // own.
        IPrintProxy client = PrinterProxy.newInstance(app);
        client.connectToService(null);
        Host.settle(100);
        AtomicReference<String> fw = new AtomicReference<>();
        client.requestFirmwareVersion(1, new IPrintProxy.GenericCallback<String>() {
            public void jobScheduled(int PRID, int jobID) {}
            public void jobStarted(String s) {}
            public void jobEnded(String s) { fw.set(s); }
            public void jobChanged(String s) {}
        });
        until(() -> fw.get() != null);
        // The restarted service answered from printer-1, so it kept the predefined config across
        // the restart.
        assertEquals(printer1.firmwareId, fw.get());

        // and the main screen, opened again, offers the accepted settings
        driver.open(MainActivity.class);
        driver.tap("btn_wi_settings");
        assertTrue(((RadioButton) driver.view("radio_mode_manual_set")).isChecked());
        assertEquals(String.valueOf(printer1.port), text("tf_port"));
    }

    @Test
    public void settingsListPrintersSelectsOneForSelectedRequests() throws Exception {
        open();
        driver.tap("list_all");
        driver.back();
        driver.tap("btn_wi_settings");
        driver.tap("btn_list_printers");
        // The item for printer-1's Left mechanism; choosing it switches the screen to the
        // selected-id mode, as the next check shows.
        pick("desk printer-1", "Left");
        assertTrue(((RadioButton) driver.view("radio_mode_manual_id")).isChecked());
        driver.tap("btn_accept");
        until(() -> driver.top() instanceof MainActivity);
        assertEquals(IWirelessConfig.Mode.SelectedId, serviceConfig().getMode());
        driver.tap("status");
        pick("@ Selected");
        // The status of the selected printer names it and counts its two mechanisms.
        assertTrue(dialogWith("Printers number").contains("'BOHA!printer-1'\nPrinters number: 2"));
    }

    @Test
    public void settingsAnyPrinterIsAcceptedAndServesAnyRequests() throws Exception {
        open();
        driver.tap("btn_wi_settings");
        driver.tap("btn_select_any_printer");
        driver.tap("btn_accept");
        until(() -> driver.top() instanceof MainActivity);
        IWirelessConfig config = serviceConfig();
        // Any printer is stored as SelectedId with the id AnyPrinter, which the settings screen
        // shows as #-1.
        assertEquals(IWirelessConfig.Mode.SelectedId + " " + IWirelessConfig.AnyPrinter, config.getMode() + " " + config.getId());
        driver.tap("btn_wi_settings");
        assertTrue(((RadioButton) driver.view("radio_mode_manual_id")).isChecked());
        assertEquals("Selected device id: #-1", text("text_selected_printer_id"));
        driver.back();
        driver.tap("status");
        pick("@ Any");
        // With @ Any, the status of the wireless mechanisms comes back Online.
        assertTrue(dialogWith("Printers number").contains("Wireless :18h :Online}"));
    }

    @Test
    public void settingsShowWrongHostAndPortAndCancelKeepsTheConfig() throws Exception {
        open();
        driver.tap("btn_wi_settings");
        driver.tap("radio_mode_manual_set");
        driver.type("tf_host", "127.0.0.1:9100"); // a port typed into the host: no such address
        // The port has letter O's in place of zeros, so it is not a number.
        driver.type("tf_port", "91OO");
        driver.tap("btn_accept");
        // Both errors are listed in one dialog, the port first.
        assertEquals("Wrong port: 91OO\nWrong ip or url: 127.0.0.1:9100\n", dialogWith("Wrong"));
        driver.back();
        // Cancel closes the settings without changing the config, which stays Auto.
        driver.tap("btn_cancel");
        assertEquals(MainActivity.class, driver.top().getClass());
        assertEquals(IWirelessConfig.Mode.Auto, serviceConfig().getMode());
    }

    @Test
    public void browsePrintersListsSelectsAndControlsItsManager() throws Exception {
        open();
        driver.tap("browse_printers");
        assertEquals("NetServiceManager is browsing (2:2)", text("info_txt"));
        String rows = text("text2:0") + text("text2:1");
        // Each printer's port appears in one of the two rows.
        for (NetPrinter p : printers) assertTrue(rows, rows.contains("127.0.0.1 : " + p.port));
        assertTrue(rows, text("text2:0").contains("Resolved: true"));

        // The row of printer-2 is found by its service name instead of being assumed from row
        // order.
        int second = text("text1:1").equals(printer2.serviceName) ? 1 : 0;
        driver.tap("sel_checkbox:" + second);
        driver.back();
        driver.tap("browse_printers");
        // The selection is kept when the screen is opened again.
        assertTrue(((CheckBox) driver.view("sel_checkbox:" + second)).isChecked());
        assertFalse(((CheckBox) driver.view("sel_checkbox:" + (1 - second))).isChecked());

        driver.tap("Stop");
        assertEquals("NetServiceManager is not browsing (2:0)", text("info_txt"));
        driver.tap("Destroy");
        assertEquals("NetServiceManager is null", text("info_txt"));
        // A newly created manager starts empty; only Start finds both printers again.
        driver.tap("Create");
        assertEquals("NetServiceManager is not browsing (0:0)", text("info_txt"));
        driver.tap("Start");
        // Finding the printers again takes time, so this last state is polled.
        until(() -> text("info_txt").equals("NetServiceManager is browsing (2:2)"));
    }

    @Test
    public void listPrintersAndGetStatus() throws Exception {
        open();
        driver.tap("list_all");
        dialogWith("printer-1");
        // Two printers with three mechanisms in total.
        assertEquals("List all printers:2, mechs:3", shadowOf((AlertDialog) driver.dialog()).getTitle());
        assertTrue(dialogMessage(), dialogMessage().contains("resolved, loc: desk printer-1"));
        assertTrue(dialogMessage(), dialogMessage().contains("resolved, loc: desk printer-2"));
        driver.back();
        driver.tap("status");
        pick("'BOHA!printer-1'");
        String status = dialogWith("Printers number");
        assertTrue(status, status.contains("Printers number: 2"));
        // Splitting on the online marker counts how often it occurs: both mechanisms of printer-1
        // are online.
        assertEquals(status, 2, status.split(":18h :Online").length - 1);
    }

    @Test
    public void statusUpdatesFollowThePrinter() throws Exception {
        open();
        driver.tap("list_all");
        driver.back();
        driver.tap("start_stat_update");
        pick("'BOHA!printer-2'");
        until(() -> text("printer_status_txt").contains(":18h :Online}"));
        // Taking printer-2 offline must show up in a later refresh.
        printer2.setOffline(true);
        until(() -> text("printer_status_txt").contains(":Offline}"));
        driver.tap("stop_stat_update");
        // Stopping replaces the status text at once.
        assertEquals("* Status not updating", text("printer_status_txt"));
    }

    @Test
    public void printPredefinedGoesToTheChosenMechanism() throws Exception {
        open();
        acceptPredefined(printer1.port);
        driver.tap("do_print");
        // 0001.Left is printer-1's second mechanism, hence mechanism 1 below.
        printEnds(pick("0001.Left"), "Success");
        assertEquals(1, printer1.jobs.size());
        NetPrinter.Job job = printer1.jobs.get(0);
        assertEquals(1, job.mechanism);
        assertEquals(1, job.copies);
        // More than 100 rows with some ink show that a real label arrived, not an empty job.
        assertTrue(job.toString(), job.rows.size() > 100 && job.inkedRows() > 0);
        assertEquals(Collections.emptyList(), printer2.jobs);
    }

    @Test
    public void printAutoGoesToTheListedPrinter() throws Exception {
        open();
        driver.tap("list_all");
        driver.back();
        driver.tap("do_print");
        // Without predefined settings, the item is chosen by printer-2's location; its only
        // mechanism is 0.
        printEnds(pick("desk printer-2"), "Success");
        assertEquals(1, printer2.jobs.size());
        assertEquals(0, printer2.jobs.get(0).mechanism);
        assertTrue(printer2.jobs.get(0).inkedRows() > 0);
        assertEquals(Collections.emptyList(), printer1.jobs);
    }

    @Test
    public void printToAnOfflineOrAbsentPrinterEndsWithAnError() throws Exception {
        open();
        driver.tap("list_all");
        driver.back();
        printer1.setOffline(true);
        driver.tap("btn_wi_settings");
        driver.tap("btn_accept"); // the service browses again: printer-1 stays unresolved
        until(() -> driver.top() instanceof MainActivity);
        driver.tap("do_print");
        // printer-1's Right mechanism ends with the offline error.
        printEnds(pick("desk printer-1", "Right"), "Err (-52) STAT_OFFLINE");

        acceptPredefined(printer2.port);
        driver.tap("do_print");
        printEnds(pick("0003.Single"), "Err (-54) STAT_NO_PRINTER"); // printer-2 has one mechanism
        assertEquals(Collections.emptyList(), printer2.jobs);
    }

    @Test
    public void aPrinterThatDoesNotAnswerIsOfflineAndAPrintWaitsForIt() throws Exception {
        open();
        acceptPredefined(printer1.port);
        printer1.setOffline(true);
        driver.tap("status");
        pick("@ Selected");
        // A status request that gets no answer reports STAT_OFFLINE.
        assertTrue(dialogWith("Printers number").contains("err:[-52] STAT_OFFLINE"));
        driver.back();

        driver.tap("do_print");
        String item = pick("0000.Right");
        Host.settle(1100); // tried again on the queue timer's tick
        assertEquals(1, ShadowToast.shownToastCount()); // scheduled, not ended
        printer1.setOffline(false);
        // Once the printer answers again, the waiting job prints.
        printEnds(item, "Success");
        assertEquals(1, printer1.jobs.size());
    }

    @Test
    public void aJobRunsOnceWhenTheMainThreadIsLate() throws Exception {
        open();
        acceptPredefined(printer1.port);
        driver.tap("do_print");
        // The item is clicked on the shadow and the main looper idled once, so nothing more runs
        // on the main thread during the sleep below.
        shadowOf((AlertDialog) driver.dialog()).clickOnItem(0); // 0000.Right
        shadowOf(Looper.getMainLooper()).idle(); // the service takes the print
        Thread.sleep(2500); // it is printed while the main thread hears nothing; the queue timer ticks
        printEnds("0000.Right", "Success");
        Host.settle(300);
        // Even with the main thread late, the job must print once and give only its two toasts.
        assertEquals(1, printer1.jobs.size());
        assertEquals(2, ShadowToast.shownToastCount()); // scheduled, ended: once each
    }

    @Test
    public void aPrinterKeepsItsIdAcrossRestarts() throws Exception {
        // a former run saved printer-1 under id 0x18
        app.getSharedPreferences("NameMapper.Prefs", Context.MODE_PRIVATE).edit().putStringSet("items",
                Collections.singleton("{\"id\":24,\"name\":\"BOHA!printer-1\",\"timestamp\":" + System.currentTimeMillis() + "}")).commit();
        // The saved entry is written before open() resets the name mapper, so the new mapper reads
        // it.
        open();
        driver.tap("list_all");
        // 24 is 0x18, so printer-1 keeps its saved id and is listed as 0018.
        assertTrue(dialogWith("printer-1").contains("0018: Wireless, resolution 300x300, max width 864, resolved, loc: desk printer-1"));
    }
}
