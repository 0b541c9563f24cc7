/*
 * Taps the main screen's USB jobs through Driver and checks the dialogs, toasts and status text,
 * plus the pages the UsbPrinters printers record. The setup from UsbScreenBase gives three USB
 * printers with five mechanisms between them: the WS9900 at PRIDs 0000 and 0001, the I9000 at
 * 0002, and the XL9800 at 0004 and 0005. Tests steer a job by switching a printer's mode to
 * offline, paper out or absent, and they wait for results by polling with Host.await. The helpers
 * wait for a dialog by its title, pick a list item by its text and build the jobEnded toast text.
 */
package com.galvator.boha.usb.printer.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvator.boha.printer.PrinterService;
import com.galvator.boha.start.Driver;
import com.galvator.boha.start.Host;
import com.galvator.boha.start.UsbPrinters;
import com.galvator.boha.usbprinterlib.common.PRNx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.util.List;

import transact.boha.usb.printer.demo.R;

/** The USB jobs of the main screen, tapped through Driver against PrinterService and the USB printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsbJobsTest extends UsbScreenBase {

    private AlertDialog awaitDialog(String title) {
        // The instanceof check lets the poll continue while another kind of dialog, or none, is on
        // top, instead of failing on the cast.
        assertTrue("dialog " + title, Host.await(() -> driver.dialog() instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) driver.dialog()).getTitle())), 8000));
        return (AlertDialog) driver.dialog();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Picks the item of the open dialog's list that contains text. */
    private void pick(String text) {
        // Takes the first item that contains text, so a text shared by several items selects the
        // earliest one.
        CharSequence[] items = shadowOf((AlertDialog) driver.dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().contains(text)) {
                driver.item(i);
                return;
            }
        }
        // If no item matches, the test fails and names the missing text.
        throw new AssertionError("no item " + text);
    }

    private String text(String id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    private void awaitToast(String text) {
        assertTrue(text, Host.await(() -> ShadowToast.showedToast(text), 10000));
    }

    private static String ended(String prid, int error) {
        // An error of 0 gives the Success form, for example "print.jobEnded on 0005 printer:
        // Success"; any other code gives Err with the code and its PRNx name.
        return "print.jobEnded on " + prid + " printer: "
                + (error == 0 ? "Success" : "Err (" + error + ") " + PRNx.StatusToString(error));
    }

    @Test
    public void listPrintersShowsEachDevice() {
        driver.tap("list_all");
        // The title carries the counts: three devices and five mechanisms.
        AlertDialog dialog = awaitDialog("List all printers:3, mechs:5");
        String list = message(dialog);
        // Each of the three devices appears under its first PRID.
        assertTrue(list, list.contains("0000: USB") && list.contains("0002: USB") && list.contains("0004: USB"));
    }

    @Test
    public void getStatusShowsEachMechanismState() {
        printer("XL9800").setMode(UsbPrinters.Mode.paperout);
        printer("WS9900").setMode(UsbPrinters.Mode.offline);
        driver.tap("status");
        pick("@ Any");
        String status = message(awaitDialog("Status"));
        // Each mode shows in its mechanism's entry: the offline WS9900 at #00, the ready I9000 at
        // #02 and the paper-out XL9800 at #05.
        assertTrue(status, status.contains("Printers number: 5") && status.contains("{#00: USB :00h :Offline}")
                && status.contains("{#02: USB :18h :Online}") && status.contains("{#05: USB :30h :NotReady}"));
        // The same status is also written to printer_status_txt.
        assertTrue(text("printer_status_txt"), text("printer_status_txt").contains("Printers Status [1:5]"));
    }

    @Test
    public void statusUpdateRefreshesUntilStopped() {
        driver.tap("start_stat_update");
        pick("@ Any");
        // The refresh is polled: first the ready XL9800 shows at #04, then the same entry changes
        // once the printer goes offline.
        assertTrue(Host.await(() -> text("printer_status_txt").contains("{#04: USB :18h :Online}"), 5000));
        printer("XL9800").setMode(UsbPrinters.Mode.offline);
        assertTrue(Host.await(() -> text("printer_status_txt").contains("{#04: USB :00h :NotReady}"), 5000));
        driver.tap("stop_stat_update");
        printer("XL9800").setMode(UsbPrinters.Mode.ready);
        // After the stop, the printer comes back ready and 1.5 s pass; the text must not be
        // refreshed again.
        driver.waitFor(1500);
        assertEquals("* Status not updating", text("printer_status_txt"));
    }

    @Test
    public void printSendsTheLabelTypeAndCopiesToTheChosenMechanism() {
        driver.type("drop_label_type", "2"); // 2x2
        // radio_labels_2 sets the copy count to 2, which is checked below.
        driver.tap("radio_labels_2");
        driver.tap("do_print");
        awaitDialog("Select printer (5 printers found)");
        // PRID 0005 is the XL9800's second mechanism, hence mech 1 below.
        pick("XL9800 0005");
        awaitToast(ended("0005", 0));
        UsbPrinters.Print print = printer("XL9800").prints.get(0);
        assertEquals(1, print.mech);
        assertEquals(2, print.copies());
        assertEquals(2 * 208, print.rows().size()); // 2 inches at the XL9800's 208 dpi
        // 56 bytes a row hold 448 dots, at 8 dots a byte.
        assertEquals(56, print.rows().get(0).length);
    }

    @Test
    public void printerTypeMenuPicksTheGeometryOfPrintAndPreview() {
        driver.menu("menu_sel_prn_external"); // the I9000: 640 dots, 203 dpi
        driver.tap("do_print");
        awaitDialog("Select printer (5 printers found)");
        pick("I9000");
        awaitToast(ended("0002", 0));
        List<byte[]> rows = printer("I9000").prints.get(0).rows();
        // One inch at 203 dpi gives 203 rows.
        assertEquals(203, rows.size());
        // 640 dots packed 8 to a byte give 80 bytes a row.
        assertEquals(80, rows.get(0).length);
        driver.tap("preview");
        // The preview reports the same 640x203 geometry.
        assertTrue(text("txt_info"), text("txt_info").contains("sz:[640x203]px"));
    }

    @Test
    public void printOnAnUnreadyOrAbsentPrinterEndsWithItsError() {
        printer("XL9800").setMode(UsbPrinters.Mode.paperout);
        // Both prints are ordered before either result is awaited.
        for (String mech : new String[]{"XL9800 0004", "I9000"}) {
            driver.tap("do_print");
            awaitDialog("Select printer (5 printers found)");
            // The I9000 goes absent only after the choice list is showing, so the list still
            // offers it.
            if (mech.equals("I9000")) printer("I9000").setMode(UsbPrinters.Mode.absent);
            pick(mech);
        }
        // The absent printer's job ends with STAT_WRONG_ARGUMENT and the paper-out one with
        // PRN_ERR_NO_STATUS; showedToast looks at every toast shown, so their order does not
        // matter.
        awaitToast(ended("0002", PRNx.STAT_WRONG_ARGUMENT));
        awaitToast(ended("0004", PRNx.PRN_ERR_NO_STATUS));
        // Neither job printed a page.
        assertEquals(0, printer("XL9800").prints.size() + printer("I9000").prints.size());
    }

    @Test
    public void printImageSendsTheMipmapToPrid0() {
        driver.tap("radio_labels_2");
        // print_img needs no printer choice; the job goes to PRID 0000, mechanism 0 of the WS9900.
        driver.tap("print_img");
        awaitToast(ended("0000", 0));
        Bitmap tab = BitmapFactory.decodeResource(driver.top().getResources(), R.mipmap.tab);
        UsbPrinters.Print print = printer("WS9900").prints.get(0);
        assertEquals(0, print.mech);
        assertEquals(2, print.copies());
        assertEquals(tab.getHeight(), print.rows().size());
        // Rows are packed 8 pixels to a byte and rounded up: an image 100 pixels wide would give
        // (100 + 7) / 8 = 13 bytes.
        assertEquals((tab.getWidth() + 7) / 8, print.rows().get(0).length);
    }

    @Test
    public void openImagePrintsThePickedFileAsTheFromFileLabel() throws Exception {
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        // The left 16 of the 40 columns are black, so each row should start with two full bytes.
        for (int y = 0; y < 30; y++) for (int x = 0; x < 16; x++) image.setPixel(x, y, Color.BLACK);
        File file = File.createTempFile("label", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        driver.tap("btn_open_image");
        driver.pick(file);
        // Opening an image switches the label type to the from-file type.
        assertEquals(LabelBitmap.typeName(LabelBitmap.Type.L_from_file), ((Spinner) driver.view("drop_label_type")).getSelectedItem().toString());
        driver.tap("do_print");
        awaitDialog("Select printer (5 printers found)");
        pick("WS9900 0001");
        awaitToast(ended("0001", 0));
        UsbPrinters.Print print = printer("WS9900").prints.get(0);
        assertEquals(1, print.mech);
        assertEquals(30, print.rows().size());
        // Black pixels are set bits: the 16 black columns give 0xFF twice (-1 as a signed byte),
        // and the other 24 columns give three zero bytes, making 5 bytes for 40 dots.
        for (byte[] row : print.rows()) assertArrayEquals(new byte[]{-1, -1, 0, 0, 0}, row);
    }

    @Test
    public void firmwareIdFromFwAndFromTheFirmwareUpdateDialog() {
        driver.tap("fw");
        // Both the fw button and Request FWID in the firmware update dialog answer with the
        // WS9900's id.
        assertTrue(message(awaitDialog("FWID")).startsWith("PE9900-"));
        driver.button("positive");
        driver.tap("btn_open_fwupd");
        pick("Request FWID");
        assertTrue(message(awaitDialog("FWID")).startsWith("PE9900-"));
    }

    @Test
    public void cancelPrintCancelsTheQueuedJob() {
        printer("WS9900").setMode(UsbPrinters.Mode.offline); // the jobs wait, rescheduled
        // With the WS9900 offline, all three jobs stay queued.
        for (int i = 0; i < 3; i++) driver.tap("print_img");
        // cancelPrint ends only one of them.
        driver.tap("cancelPrint");
        awaitToast(ended("0000", PRNx.STAT_CANCELLED));
        printer("WS9900").setMode(UsbPrinters.Mode.ready);
        // Once the printer is ready the other two print; the wait that follows checks that no
        // third page appears.
        assertTrue(Host.await(() -> printer("WS9900").prints.size() == 2, 10000));
        driver.waitFor(1200);
        assertEquals(2, printer("WS9900").prints.size());
    }

    @Test
    public void cancelAllCancelsQueuedAndRunningJobs() {
        printer("WS9900").setMode(UsbPrinters.Mode.offline);
        for (int i = 0; i < 2; i++) driver.tap("print_img");
        // cancel_all_jobs ends both jobs; the printer is made ready afterwards, so any job left
        // would print within the wait.
        driver.tap("cancel_all_jobs");
        printer("WS9900").setMode(UsbPrinters.Mode.ready);
        awaitToast(ended("0000", PRNx.STAT_CANCELLED));
        driver.waitFor(1200);
        assertEquals(0, printer("WS9900").prints.size());
    }

    @Test
    public void rtcScreenSetsAndReadsTheWs9900Clock() {
        driver.tap("btn_test_rtc");
        driver.tap("btn_set_rtc_to_db");
        driver.item(1); // 2021-04-16 10:13
        assertTrue(Host.await(() -> text("txt_rtc_result").startsWith("2021-04-16 10:13 /("), 5000));
        LocalDateTime clock = ((UsbPrinters.Ws9900) printer("WS9900")).clock();
        // The WS9900's own clock must hold the chosen date, compared to the minute.
        assertEquals(LocalDateTime.of(2021, 4, 16, 10, 13), clock.withSecond(0).withNano(0));
        driver.tap("btn_get_rtc_from_db");
        // Reading the clock back shows the same date.
        assertTrue(Host.await(() -> text("txt_rtc_result").startsWith("2021-04-16 10:13 /("), 5000));
    }
}
