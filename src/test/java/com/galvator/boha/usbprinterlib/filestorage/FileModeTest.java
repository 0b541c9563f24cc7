/*
 * Drives the demo MainActivity with Driver taps against a PrinterService started in file mode,
 * then reads the resulting screen text, toasts and logs. MediaStoreStub is set up in a temporary
 * folder, so saved images land in its DCIM folder. The saved method checks that this folder holds
 * exactly one PNG named after the job's PRID and copies, and decodes it. Each test starts a fresh
 * service and activity in start.
 */
package com.galvator.boha.usbprinterlib.filestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvator.boha.start.Driver;
import com.galvator.boha.start.Host;
import com.galvator.boha.start.MediaStoreStub;
import com.galvator.boha.usb.printer.demo.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;

import transact.boha.usb.printer.demo.R;

/** The app's jobs with PrinterService in file mode: labels are saved as PNGs in the MediaStore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileModeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Driver driver = new Driver();
    private File dcim;

    @Before
    public void start() {
        Host.startService(RuntimeEnvironment.getApplication(), "file");
        // The DCIM folder under the stub's root is where saved images are looked for.
        // TemporaryFolder deletes it after each test.
        dcim = new File(MediaStoreStub.setup(tmp.getRoot()), "DCIM");
        driver.settleMillis = 100;
        driver.open(MainActivity.class);
    }

    /**
     * Returns the screen description taken after the tap, including any dialog or toast it opened.
     */
    private String tap(String id) {
        driver.tap(id);
        return driver.describe();
    }

    /** The one image saved, named as the job's PRID and copies give it. */
    private Bitmap saved(String title) throws Exception {
        File[] files = dcim.listFiles();
        assertEquals(1, files.length);
        // The title is a regex fragment, so callers escape its parentheses. The digits after it
        // can vary from one save to the next.
        assertTrue(files[0].getName(), files[0].getName().matches("boha_" + title + "_\\d+\\.png"));
        try (FileInputStream in = new FileInputStream(files[0])) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void connectShowsTheModeTheServiceReports() {
        // In file mode the service reports its kind as Wireless.
        assertTrue(tap("conn").contains("conn_status: Service Connected : Wireless\n"));
    }

    @Test
    public void listPrintersShowsTheVirtualPrinterWithTwoMechanisms() {
        String screen = tap("list_all");
        // One printer with two mechanisms is listed, with #01 Left shown before #00 Right.
        assertTrue(screen, screen.contains("dialog: List all printers:1, mechs:2\n  0000: Wireless, resolution 300x300,"
                + " max width 4096, resolved, loc: File Storage; {#01 Left; #00 Right; }"));
    }

    @Test
    public void statusShowsBothMechanismsOnline() {
        tap("status");
        // The status button opens a printer choice, and item 0 picks its first entry.
        driver.item(0);
        String screen = driver.describe();
        assertTrue(screen, screen.contains("dialog: Status\n  requestPrinterStatus() result:\n#0000: kind:Wireless \nPrinters number: 2\n"
                + "\t{#00: Wireless :18h :Online}\n\t{#01: Wireless :18h :Online}\n"));
    }

    @Test
    public void firmwareIdComesBackEmpty() {
        // The firmware dialog shows an empty line where the id would be.
        assertTrue(tap("fw").endsWith("dialog: FWID\n  \nalertTitle: FWID\n"));
    }

    @Test
    public void cancelAndCancelAllAreAnswered() {
        tap("cancelPrint");
        tap("button_cancel_all");
        String log = ShadowLog.getLogsForTag("MainActivity").toString();
        // Both answers are read from the log under the MainActivity tag, not from the screen.
        assertTrue(log, log.contains("Cancel : true") && log.contains("All cancelled"));
    }

    @Test
    public void printImageSavesTheImageWithItsCopies() throws Exception {
        // Choosing five labels gives the job five copies, which shows up as (5) in the saved
        // file's name.
        tap("radio_labels_5");
        assertTrue(tap("print_img").contains("toast: print.jobEnded on 0000 printer: Success\n"));
        Bitmap image = BitmapFactory.decodeResource(driver.top().getResources(), R.mipmap.tab);
        // The saved PNG must match the app's tab mipmap pixel for pixel.
        assertTrue(saved("#0000\\(5\\)").sameAs(image));
    }

    @Test
    public void printSavesTheLabelForTheChosenMechanism() throws Exception {
        tap("list_all");
        driver.back();
        tap("do_print");
        driver.item(0);
        // Picking item 0 here runs the job on printer 0001, which the file name below reflects.
        assertTrue(driver.describe().contains("toast: print.jobEnded on 0001 printer: Success\n"));
        Bitmap label = saved("#0001\\(1\\)");
        // The top-centre pixel of the saved label is opaque black.
        assertEquals(0xff000000, label.getPixel(label.getWidth() / 2, 0));
    }

    @Test
    public void aFailedSaveEndsTheJobWithFileError() throws Exception {
        // A regular file now occupies the DCIM path, so the save fails and the job ends with -55
        // PRN_ERR_FIO.
        assertTrue(dcim.createNewFile());
        assertTrue(tap("print_img").contains("toast: print.jobEnded on 0000 printer: Err (-55) PRN_ERR_FIO\n"));
    }
}
