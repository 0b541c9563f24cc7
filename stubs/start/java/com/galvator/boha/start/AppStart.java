/*
 * The start: runs the app in Robolectric, its host here. Give the mode (usb, wireless or file),
 * then type actions, one a line (help lists them); after each it prints what the screen shows.
 * The app's log comes out as it is written (robolectric.logging=stdout, set by start.sh).
 */
package com.galvator.boha.start;

import android.app.Application;

import com.galvator.boha.usb.printer.demo.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

public class AppStart {
    static final String HELP = "tap ID | type ID TEXT|N | menu ID | item N | button positive|negative|neutral"
            + " | pick FILE | back | wait MS | show | shot FILE.png | printers | quit"
            + " | usb: printer NAME ready|offline|paperout|absent | press|release power|cancel|info"
            + " | wireless: offline N | online N";

    public static void main(String[] args) {
        System.setProperty("start.mode", args.length > 0 ? args[0] : "usb");
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            String mode = System.getProperty("start.mode");
            Application app = RuntimeEnvironment.getApplication();
            List<NetPrinter> netPrinters = "wireless".equals(mode) ? NetPrinter.startTwo() : List.of();
            netPrinters.forEach(p -> System.out.println("printer " + netPrinters.indexOf(p) + ": " + p));
            File storage = new File("target/storage").getAbsoluteFile();
            storage.mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
            System.out.println("the device's external storage is " + storage);
            Host.startService(app, mode);
            if (mode.equals("file")) System.out.println("saved images go to " + MediaStoreStub.setup(new File("target/mediastore")));
            Driver driver = new Driver();
            driver.open(MainActivity.class);
            System.out.println("mode " + mode + "; " + HELP);
            System.out.print(driver.describe());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+", 3);
                if (w[0].isEmpty()) continue;
                System.out.println("> " + line.trim());
                try {
                    switch (w[0]) {
                        case "tap": driver.tap(w[1]); break;
                        case "type": driver.type(w[1], w.length > 2 ? w[2] : ""); break;
                        case "menu": driver.menu(w[1]); break;
                        case "item": driver.item(Integer.parseInt(w[1])); break;
                        case "button": driver.button(w[1]); break;
                        case "pick": driver.pick(new File(w[1])); break;
                        case "back": driver.back(); break;
                        case "wait": driver.waitFor(Long.parseLong(w[1])); break;
                        case "show": break;
                        case "shot": driver.shot(new File(w[1])); break;
                        case "printers": if (netPrinters.isEmpty()) printers(); else netPrinters.forEach(p -> System.out.println(netPrinters.indexOf(p) + ": " + p)); break;
                        case "printer": UsbPrinters.get(w[1]).setMode(UsbPrinters.Mode.valueOf(w[2])); driver.waitFor(0); break;
                        case "offline": case "online": netPrinters.get(Integer.parseInt(w[1])).setOffline(w[0].equals("offline")); break;
                        case "press": board().press(UsbPrinters.Board.button(w[1])); driver.waitFor(0); break;
                        case "release": board().release(UsbPrinters.Board.button(w[1])); driver.waitFor(0); break;
                        case "quit": return;
                        default: System.out.println(HELP); continue;
                    }
                } catch (RuntimeException | java.io.IOException e) {
                    System.out.println("error: " + e);
                }
                System.out.print(driver.describe());
            }
        }

        private static UsbPrinters.Board board() { return (UsbPrinters.Board) UsbPrinters.get("board"); }

        /** What each USB printer stand-in is switched to, printed and received, and any shutdowns. */
        private static void printers() {
            for (UsbPrinters.Device d : UsbPrinters.all()) {
                System.out.println(d.name + ": " + d.mode());
                if (!(d instanceof UsbPrinters.Printer)) continue;
                UsbPrinters.Printer printer = (UsbPrinters.Printer) d;
                for (UsbPrinters.Print p : printer.prints) System.out.println("  " + p);
                int received = printer.received().length;
                if (received > 0) System.out.println("  " + received + " bytes received in all");
            }
            List<String> shutdowns = PowerOff.of(RuntimeEnvironment.getApplication());
            if (!shutdowns.isEmpty()) System.out.println("shutdowns asked for: " + shutdowns.size());
        }
    }
}
