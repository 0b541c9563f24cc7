/*
 * Drives the print station's own features through MainActivity and the board buttons of
 * UsbPrinters, then checks what reaches the printers, the logs, the dialogs and PowerOff. Each
 * test starts from the service and screen that UsbScreenBase opens, and it polls with Host.await
 * instead of sleeping wherever a condition can be checked. The firmware tests write .sbt files,
 * either picked through the file chooser or placed in fwDir for the debug Start FW update, and
 * compare them with the bytes the WS9900 received. The net sharing tests find the port from the
 * NSD registration and talk to it over a plain socket. The last test runs a WorkLoopExecutor on
 * its own.
 */
package com.galvator.boha.usb.printer.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;

import com.galvator.boha.printer.PrinterService;
import com.galvator.boha.start.Host;
import com.galvator.boha.start.PowerOff;
import com.galvator.boha.start.UsbPrinters;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.printstation.NetShareManager;
import com.galvator.boha.usbprinterlib.printstation.PrintStation;
import com.galvator.boha.usbprinterlib.printstation.WorkLoopExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/** The USB station's own jobs: the docking board's buttons, firmware update and net sharing, with a bound PrinterService and the USB stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationJobsTest extends UsbScreenBase {
    /**
     * The folder the debug Start FW update scans: files written here are the ones startFwUpdate
     * can find, and the update's yml log is read from here too.
     */
    private final File fwDir = new File(Environment.getExternalStorageDirectory(), "PrintService/FW_Update");

    /** Holds a button of the board until done holds, then lets it go. */
    private static void hold(int button, BooleanSupplier done) {
        UsbPrinters.Board board = (UsbPrinters.Board) UsbPrinters.get("board");
        // The button stays pressed while Host.await polls, so the service sees a held button; the
        // release comes only after done holds.
        board.press(button);
        assertTrue(Host.await(done, 5000));
        board.release(button);
    }

    private static byte[] write(File file, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content repeatable per size, so write(sbt, 3000)
        // always yields the same 3000 bytes, while files of different sizes differ.
        new Random(size).nextBytes(data);
        // Creates the parent folder first, because fwDir may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    private String dialog(String title) {
        // Polls up to 8 s until the top dialog's title equals title; if the wrong dialog or no
        // dialog is showing, the test fails with the title as its message.
        assertTrue(title, Host.await(() -> driver.dialog() != null
                && title.equals(String.valueOf(shadowOf((AlertDialog) driver.dialog()).getTitle())), 8000));
        return String.valueOf(shadowOf((AlertDialog) driver.dialog()).getMessage());
    }

    /** Taps Start FW update and returns what MainActivity logs of the service's answer. */
    private String startFwUpdate() {
        // Clearing the log first means only an answer to this tap is found, not one left by an
        // earlier call in the same test.
        ShadowLog.clear();
        driver.tap("btn_start_fwupd");
        String[] answer = new String[1];
        // Waits for a MainActivity entry that starts with ">>("; peek stores each match, so answer
        // ends up holding the last such entry seen.
        assertTrue(Host.await(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(l -> l.msg.startsWith(">>(")).peek(l -> answer[0] = l.msg).count() > 0, 8000));
        return answer[0];
    }

    @Test
    public void infoButtonPrintsTheSystemInfoPage() {
        UsbPrinters.Printer ws = printer("WS9900");
        // Holding INFO until there is exactly one page that carries the version line shows the
        // button printed the info page once.
        hold(UsbPrinters.Board.INFO, () -> ws.prints.size() == 1 && ws.prints.get(0).text().contains("Print Service Version: 5.1.53"));
        // The page must come from mechanism 0 of the WS9900.
        assertEquals(0, ws.prints.get(0).mech);
    }

    @Test
    public void cancelButtonCancelsTheQueuedJobsAndPowerAlsoShutsDown() {
        // The toast text the cancelled job ends with, built the same way as ended("0000",
        // STAT_CANCELLED) in UsbJobsTest.
        String cancelled = "print.jobEnded on 0000 printer: Err (" + PRNx.STAT_CANCELLED + ") " + PRNx.StatusToString(PRNx.STAT_CANCELLED);
        List<String> shutdowns = PowerOff.of(RuntimeEnvironment.getApplication());
        printer("WS9900").setMode(UsbPrinters.Mode.offline); // the jobs wait, rescheduled
        driver.tap("print_img");
        // CANCEL must end the waiting job with the cancelled toast and, as the next line checks,
        // cause no shutdown.
        hold(UsbPrinters.Board.CANCEL, () -> ShadowToast.showedToast(cancelled));
        assertTrue(shutdowns.isEmpty());
        driver.tap("print_img");
        // POWER records one shutdown while it is still held.
        hold(UsbPrinters.Board.POWER, () -> shutdowns.size() == 1);
        printer("WS9900").setMode(UsbPrinters.Mode.ready); // a job left would print now
        assertTrue(Host.await(() -> shutdowns.size() == 2, 5000)); // again on release
        driver.waitFor(1200);
        // No page on the now ready printer shows that neither queued job survived CANCEL and
        // POWER.
        assertEquals(0, printer("WS9900").prints.size());
    }

    @Test
    public void updateFwSendsThePickedSbtFileAndRefusesOtherExtensions() throws Exception {
        // The two temp files differ only in extension, so the refusal below rests on the extension
        // alone.
        File text = File.createTempFile("firmware", ".txt"), sbt = File.createTempFile("firmware", ".sbt");
        text.deleteOnExit();
        sbt.deleteOnExit();
        write(text, 100);
        byte[] firmware = write(sbt, 3000);
        driver.tap("btn_open_fwupd");
        // Item 1 of the firmware dialog's list is Update FW.
        driver.item(1); // Update FW
        driver.pick(text);
        // The .txt is refused with a dialog that names the file.
        assertTrue(dialog("Wrong fw file").contains(text.getName()));
        driver.button("positive");
        driver.tap("btn_open_fwupd");
        driver.item(1);
        driver.pick(sbt);
        // The .sbt is asked about first; it is sent only after the positive answer, and the result
        // dialog must read exactly Success.
        assertTrue(dialog("Firmware update").endsWith(sbt.getName() + "?"));
        driver.button("positive");
        assertEquals("Success", dialog("FW Update"));
        // The printer must have received the file byte for byte.
        assertArrayEquals(firmware, printer("WS9900").received());
    }

    @Test
    public void startFwUpdateSendsTheFileFoundAndLogsTheResult() throws Exception {
        driver.menu("menu_dbg");
        // While fwDir is still empty, the answer ends with no fwupd file.
        assertTrue(startFwUpdate().endsWith("no fwupd file; "));
        File file = new File(fwDir, "boha_printer_update1003.sbt");
        byte[] firmware = write(file, 2000);
        // Once a matching file exists, it is written to the printer and the answer ends with the
        // success marks.
        assertTrue(startFwUpdate().endsWith("fw-wr:success; SUCCESS; "));
        assertArrayEquals(firmware, printer("WS9900").received());
        // A file that was sent is removed from fwDir.
        assertFalse(file.exists());
        String log = new String(Files.readAllBytes(new File(fwDir, "fwupd_log.yml").toPath()));
        // The yml log keeps both runs: the one that found no file, and the successful one with the
        // printer's firmware id.
        assertTrue(log, log.contains("- no fwupd file") && log.contains("fwid1: PE9900-1.2.2") && log.contains("- SUCCESS"));
    }

    @Test
    public void fwUpdaterChoosesTheNewestSbtFileOfThePrintersModel() throws Exception {
        String[] others = {"boha_printer_update1002.sbt", "boha_printer_update2020.sbt", "boha_printer_update1050.prn", "printer_update1060.sbt"};
        // Each of these must be passed over and left in place: an older number, a different
        // leading number, the .prn extension, and a name without the boha_ prefix.
        for (String name : others) write(new File(fwDir, name), 50);
        byte[] newest = write(new File(fwDir, "boha_printer_update1010_3.sbt"), 60); // 1.10.3, model 1 as the WS9900's PE9900-1.2.2
        driver.menu("menu_dbg");
        assertTrue(startFwUpdate().endsWith("SUCCESS; "));
        assertArrayEquals(newest, printer("WS9900").received());
        // Lists what remains apart from the yml log; sorting both sides makes the comparison
        // independent of directory order.
        String[] left = fwDir.list((dir, name) -> !name.endsWith(".yml"));
        Arrays.sort(left);
        Arrays.sort(others);
        // Only the chosen file is gone, so exactly the four others remain.
        assertArrayEquals(others, left);
    }

    /** Sends data to the station's net share on 127.0.0.1, ends its output and reads the answer, letting the main looper run. */
    private static byte[] request(int port, byte[] data) throws Exception {
        // The socket runs on a pool thread because the test thread must keep running the main
        // looper inside Host.await for the station to answer.
        CompletableFuture<byte[]> answer = CompletableFuture.supplyAsync(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // An 8 s read timeout turns a silent server into an IOException instead of a hang.
                socket.setSoTimeout(8000);
                socket.getOutputStream().write(data);
                // Half-closing the output marks the end of the request; readAllBytes then reads
                // until the station closes its side.
                socket.shutdownOutput();
                return socket.getInputStream().readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        assertTrue(Host.await(answer::isDone, 10000));
        // get rethrows a failed exchange wrapped in an ExecutionException, which fails the test.
        return answer.get();
    }

    @Test
    public void netSharingAnswersStatusAndFirmwareIdAndPrintsWhatItIsSent() throws Exception {
        // Reads the service's private printStation field to reach its NetShareManager.
        PrintStation station = ReflectionHelpers.getField(service.get(), "printStation");
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        // The NetShareManager is the registration's listener, so the shadow looks the announced
        // service up by it.
        int port = shadowOf(nsd).getRegisteredServiceInfo(station.getNetShareManager()).getPort(); // as announced: 9100, or another when busy
        // Paper out on the XL9800 is part of the status reply that is compared below.
        printer("XL9800").setMode(UsbPrinters.Mode.paperout);
        byte[] status = {0x06, 0x14, 0x3B, 0x18, 1, 0, 0x18, 1, 0, 0x18, 1, 0, 0, 4, 0, 0x30, 5, 0, 0x30, 5, 0, (byte) 0xAB};
        assertArrayEquals(status, request(port, new byte[]{0x05, 0x14})); // PRIDs 0-5: Online, NoPrinter (3), NotReady
        assertArrayEquals(new byte[]{0x06, 0x22, 0x2D, '1', '.', '2', '.', '3'}, request(port, new byte[]{0x05, 0x22}));
        byte[] print = {0x1B, 0x52, 0x73, 0x1B, 0x43, 0x00, 0x02, 0x05, 0x69, 0x1B, 0x2A, 0x0D, 0x00, 0x00,
                0x1B, 0x68, 0x10, 0x03, 0x00, (byte) 0xF0, 0x0F, 0x1B, 0x68, 0x01, 0x01, (byte) 0xFF, 0x0C};
        printer("XL9800").setMode(UsbPrinters.Mode.ready);
        byte[] job = request(port, print); // 06, the PRID + 100, the job id
        assertEquals(6, job.length);
        // 0x69 is 105, so by the rule above the job went to PRID 5, the XL9800's second mechanism,
        // which matches mech 1 below.
        assertEquals(0x69, job[1]);
        UsbPrinters.Printer xl = printer("XL9800");
        // Printing happens after the reply has come back, so the page is polled for.
        assertTrue(Host.await(() -> xl.prints.size() == 1 && xl.prints.get(0).copies() == 2, 5000));
        assertEquals(1, xl.prints.get(0).mech);
        assertEquals(2, xl.prints.get(0).rows().size());
        assertArrayEquals(new byte[]{(byte) 0xF0, 0x0F}, xl.prints.get(0).rows().get(0));
    }

    @Test
    public void netSharingStartedTwiceOrFailingToRegisterStopsAndStartsAgain() throws Exception {
        PrintStation station = ReflectionHelpers.getField(service.get(), "printStation");
        NetShareManager share = station.getNetShareManager();
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        // Keeps the server thread of the first start, so the test can check that it ends after the
        // stop.
        Thread server = ReflectionHelpers.getField(share, "serverThread");
        // A second start must not leave behind a thread that outlives the stop below.
        station.startNetSharing(); // started again while running
        station.stopNetSharing();
        // The first server thread must end within 5 s of the stop.
        assertTrue(Host.await(() -> !server.isAlive(), 5000));
        station.startNetSharing();
        ShadowNsdManager.reset(); // NSD drops the registration and reports it failed
        // The failure callback is called directly on the manager, as NSD would call it.
        share.onRegistrationFailed(new NsdServiceInfo(), NsdManager.FAILURE_INTERNAL_ERROR);
        station.stopNetSharing();
        // Starting again after the failure must register anew, which the final check finds.
        station.startNetSharing();
        assertNotNull(shadowOf(nsd).getRegisteredServiceInfo(share));
    }

    @Test
    public void aJobThatThrowsOnTheWorkLoopReleasesTheCallerWaitingForIt() throws Exception {
        WorkLoopExecutor loop = new WorkLoopExecutor();
        loop.start();
        // Retries posting a no-op until post returns true, that is, until the started loop accepts
        // work.
        assertTrue(Host.await(() -> loop.post(() -> {}), 5000));
        // postAndWait blocks its caller, so it runs on a pool thread while the test thread polls.
        CompletableFuture<Boolean> posted = CompletableFuture.supplyAsync(() -> loop.postAndWait(() -> {
            throw new IllegalStateException("job failed");
        }));
        assertTrue(Host.await(posted::isDone, 5000));
        // The throwing job still releases the waiting caller, and postAndWait returns true.
        assertTrue(posted.get());
        loop.quit();
    }
}
