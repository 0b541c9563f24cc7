/*
 * Drives PrinterProxyImp against a PrinterService started in USB mode and checks two things: what
 * reaches each printer in the UsbPrinters registry, and what comes back to the caller. Each test
 * gets a fresh service and a proxy bound to it in connect, and the service is destroyed after the
 * test. Replies arrive asynchronously, so every check first polls with Host.await for up to five
 * seconds. Requests that have no proxy method go as raw Messages through dbgSendMessage, and a
 * collect Messenger catches their replies.
 */
package com.galvator.boha.usbprinterlib.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Environment;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;

import com.galvator.boha.printer.PrinterService;
import com.galvator.boha.start.Host;
import com.galvator.boha.start.PowerOff;
import com.galvator.boha.start.UsbPrinters;
import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;
import com.galvator.boha.usbprinterlib.printerInfo.TextFileContent;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The PrinterProxyImp calls the demo does not make, in USB mode against the printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsbProxyCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that stopService can destroy the same service instance that connect started.
     */
    private ServiceController<PrinterService> service;
    private PrinterProxyImp proxy;

    /** What a job reports. */
    private static class Job<T> extends IPrintProxy.Callback<T> {
        volatile T started, ended;
        @Override public void jobScheduled(int PRID, int jobId) {}
        @Override public void jobStarted(T response) { started = response; }
        @Override public void jobEnded(T response) { ended = response; }
    }

    @Before
    public void connect() {
        service = Host.startService(app, "usb");
        proxy = new PrinterProxyImp(app, Constants.SERVICE_INTENT(app));
        // Binding is asynchronous, so the next line waits until the proxy reports a connection
        // before any test sends a request.
        proxy.connectToService(null);
        assertTrue(Host.await(proxy::isConnectedToService, 5000));
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private static UsbPrinters.Printer printer(String name) {
        return (UsbPrinters.Printer) UsbPrinters.get(name);
    }

    private static Bitmap black(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    private static Messenger collect(int what, List<Message> into) {
        // The Handler callback returns true only for a matching what, because of the &&
        // short-circuit; other replies fall through and are ignored. Matching messages are copied
        // with Message.obtain, because the Handler recycles the original once the callback
        // returns.
        return new Messenger(new Handler(Looper.getMainLooper(), m -> m.what == what && into.add(Message.obtain(m))));
    }

    @Test
    public void printerDescriptorsListEachDevice() {
        List<ArrayList<UsbDevDescriptor>> result = new ArrayList<>();
        // The callback receives one list with every device, so the first list added holds all
        // descriptors.
        assertTrue(proxy.getPrinterDescriptors(result::add));
        assertTrue(Host.await(() -> !result.isEmpty(), 5000));
        Map<Integer, Integer> mechs = new HashMap<>();
        for (UsbDevDescriptor d : result.get(0)) mechs.put(d.pid, d.mechCount);
        // Three devices are expected: product id 0x9800 with two mechanisms, 0x9000 with one, and
        // 0x9900 with two.
        assertEquals(Map.of(0x9800, 2, 0x9000, 1, 0x9900, 2), mechs);
    }

    @Test
    public void controlPipeRequestsNowAndQueuedReadThePortStatus() {
        // The paper-out mode is set before either request, so both paths read the same port
        // status.
        printer("XL9800").setMode(UsbPrinters.Mode.paperout);
        ControlPipeRequest portStatus = new ControlPipeRequest(5, 0xA1, 1, 0);
        List<PrinterResponse> now = new ArrayList<>();
        assertTrue(proxy.controlPipeRequestNow(portStatus, now::add));
        List<Message> queued = new ArrayList<>();
        Message request = portStatus.makeMessage();
        // ORing the response-end flag into the request type means only the final reply of the
        // queued request is collected.
        request.replyTo = collect(Constants.MESSAGE_CONTROL_PIPE_REQUEST | Constants.MESSAGE_RESPONSE_END, queued);
        assertTrue(proxy.dbgSendMessage(request));
        // Each path must answer exactly once. A duplicate reply would fail the size checks.
        assertTrue(Host.await(() -> now.size() == 1 && queued.size() == 1, 5000));
        assertEquals(0x30, now.get(0).value);
        assertEquals(0x30, PrinterResponse.fromMessage(queued.get(0)).value);
    }

    @Test
    public void printTextAndBitmapReachTheirMechanisms() {
        Job<PrinterResponse> text = new Job<>(), image = new Job<>();
        // Sends text to PRID 4 with two copies and a bitmap to PRID 1 with three copies. The
        // assertions below show that PRID 4 is the XL9800's mechanism 0 and PRID 1 is the WS9900's
        // mechanism 1.
        assertTrue(proxy.print(4, "Hello", 2, text));
        assertTrue(proxy.print(1, black(24, 10), 3, image));
        assertTrue(Host.await(() -> text.ended != null && image.ended != null, 5000));
        assertTrue(text.ended.success && image.ended.success);
        UsbPrinters.Print xl = printer("XL9800").prints.get(0), ws = printer("WS9900").prints.get(0);
        assertEquals(0, xl.mech);
        assertEquals(2, xl.copies());
        // Two copies repeat the text, and each copy ends with a newline.
        assertEquals("Hello\nHello\n", xl.text());
        assertEquals(1, ws.mech);
        assertEquals(3, ws.copies());
        // The received page has one row per bitmap row, so the 10-pixel-high bitmap gives 10 rows.
        assertEquals(10, ws.rows().size());
    }

    @Test
    public void printerPropertiesAndInterruptPrinter() {
        List<Message> props = new ArrayList<>();
        Message ask = Message.obtain(null, Constants.MESSAGE_GET_PRINTER_PROPERTIES);
        // arg1 chooses the printer. Printer 2 answers with a head width of 640.
        ask.arg1 = 2;
        ask.replyTo = collect(Constants.MESSAGE_GET_PRINTER_PROPERTIES, props);
        assertTrue(proxy.dbgSendMessage(ask));
        assertTrue(Host.await(() -> props.size() == 1, 5000));
        assertEquals(640, PrinterProperties.fromMessage(props.get(0)).tphW); // the I9000

        Job<PrinterResponse> job = new Job<>();
        assertTrue(proxy.print(0, black(64, 64), 10, job));
        // The interrupt is sent only after jobStarted, so the job is already running on printer 0
        // when arg1 0 interrupts it.
        assertTrue(Host.await(() -> job.started != null, 5000));
        Message interrupt = Message.obtain(null, Constants.MESSAGE_INTERRUPT_PRINTER);
        interrupt.arg1 = 0;
        assertTrue(proxy.dbgSendMessage(interrupt));
        assertTrue(Host.await(() -> job.ended != null, 5000));
        assertEquals(PrinterResponse.JOB_EXIT_KILLED, job.ended.getJobExitCode());
        // PRID 0 prints on the WS9900. Because the job was killed, fewer of the ten requested
        // copies reached it.
        assertTrue(printer("WS9900").prints.stream().mapToInt(UsbPrinters.Print::copies).sum() < 10);
    }

    @Test
    public void sendFileGetTextFileEthernetMacAndBoot() throws Exception {
        // These bytes must arrive at the printer unchanged; the assertion further down compares
        // them byte for byte.
        byte[] data = {0x1B, 0x2A, 0x0D, 0x00, 0x00, 'h', 'i', 0x0C};
        File file = File.createTempFile("job", ".prn");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        // getTextFile takes a path relative to external storage, so the note is written at that
        // location.
        File note = new File(Environment.getExternalStorageDirectory(), "DeviceInfo/note.txt");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), "line 1\nline 2\n".getBytes());
        Job<PrinterResponse> sent = new Job<>();
        List<TextFileContent> texts = new ArrayList<>();
        List<String> boots = new ArrayList<>();
        assertTrue(proxy.sendFile(4, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), sent));
        assertTrue(proxy.getTextFile("DeviceInfo/note.txt", texts::add));
        assertTrue(proxy.getEthernetMacAddr(texts::add));
        for (String cmd : new String[]{"reconnect", "shutdown", "maintenance"}) assertTrue(proxy.boot(cmd, boots::add));
        assertTrue(Host.await(() -> sent.ended != null && texts.size() == 2 && boots.size() == 3, 5000));
        assertTrue(sent.ended.success);
        assertArrayEquals(data, printer("XL9800").received());
        // The reply joins the file's lines without their line breaks.
        assertEquals("line 1line 2", texts.get(0).text);
        NetworkInterface eth0 = NetworkInterface.getByName("eth0"); // this machine's, if any
        TextFileContent mac = texts.get(1);
        if (eth0 != null && eth0.getHardwareAddress() != null) assertTrue(mac.text, mac.errorCode == 0 && mac.text.matches("\\p{XDigit}{2}(:\\p{XDigit}{2}){5}"));
        else assertEquals(-1000, mac.errorCode);
        assertEquals(Arrays.asList("", null, "OK"), boots); // no printer left to ask permission for; shut down; rebooted
        // The shutdown command is recorded through PowerOff. The maintenance reboot shows up as a
        // reboot reason in Robolectric's PowerManager shadow.
        assertEquals(List.of("go power off"), PowerOff.of(app));
        assertEquals(List.of("maintenance"), shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons());
    }

    @Test
    public void repliesWithoutAResponseEndPrintStatusAndFirmwareJobsWithNull() {
        // a service that answers print, status and firmware requests with stages carrying no response
        Messenger bare = new Messenger(new Handler(Looper.getMainLooper(), request -> {
            // The mask clears the low byte and the top byte, keeping the command bits; each reply
            // then ORs a stage number into the low byte.
            int command = request.what & 0xffff00;
            // A print request gets three replies, with stages 4, 3 and 2 in that order. Status and
            // firmware requests get a single reply with stage 2.
            int[] stages = command == Constants.MESSAGE_PRINT ? new int[]{4, 3, 2} : new int[]{2};
            if (command == Constants.MESSAGE_PRINT || command == Constants.MESSAGE_PRINTER_STATUS_ALL
                    || command == Constants.MESSAGE_FIRMWARE_VERSION) {
                for (int stage : stages) {
                    try {
                        // Each reply carries no data bundle, so no response can be parsed from it.
                        request.replyTo.send(Message.obtain(null, command | stage));
                    } catch (RemoteException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            return true;
        }));
        PrinterProxyImp client = new PrinterProxyImp(app, Constants.SERVICE_INTENT(app));
        // Handing the Handler's binder straight to onServiceConnected, with a null component name,
        // connects the client without binding to a real service.
        client.onServiceConnected(null, bare.getBinder());
        List<String> heard = new ArrayList<>();
        assertTrue(client.print(1, black(8, 8), 1, new IPrintProxy.GenericCallback<PrinterResponse>() {
            @Override public void jobScheduled(int PRID, int jobId) {}
            @Override public void jobStarted(PrinterResponse response) { heard.add("started " + response); }
            @Override public void jobChanged(PrinterResponse response) { heard.add("changed " + response); }
            @Override public void jobEnded(PrinterResponse response) { heard.add("ended " + response); }
        }));
        assertTrue(client.requestPrinterStatus(-1, new Job<PrinterStatusResponse>() {
            @Override public void jobEnded(PrinterStatusResponse response) { heard.add("status " + response); }
        }));
        assertTrue(client.requestFirmwareVersion(1, new Job<String>() {
            @Override public void jobEnded(String response) { heard.add("firmware " + response); }
        }));
        // Five events are expected: three from the print job and one each from the status and
        // firmware requests.
        assertTrue(Host.await(() -> heard.size() == 5, 5000));
        // The print stages 4, 3 and 2 arrive as started, changed and ended, and every response is
        // null.
        assertEquals(Arrays.asList("started null", "changed null", "ended null", "status null", "firmware null"), heard);
    }

    @Test
    public void aStatusListenerMayStopTheUpdatesItHears() {
        List<PrinterStatusResponse> heard = new ArrayList<>();
        IPrintProxy.ResultCallback<PrinterStatusResponse> listener = status -> {
            heard.add(status);
            // Stops the updates from inside the callback that delivers one of them.
            proxy.stopStatusUpdate();
        };
        assertTrue(proxy.subscribeToPrinterStatusUpdate(0, listener));
        assertTrue(Host.await(() -> !heard.isEmpty(), 5000));
        // After a further 2.5 seconds the count must still be one, which shows no update was
        // delivered after the stop.
        Host.settle(2500);
        assertEquals(1, heard.size());
        // If this fails, the message shows the status's debug description. A successful status
        // lists at least one mechanism.
        assertTrue(heard.get(0).debugDescription(), heard.get(0).getMechStatuses().size() > 0);
    }
}
