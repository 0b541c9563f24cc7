/*
 * Stand-in for the BOHA USB printers (vendor 0x0613) and the USB connection the app talks to them
 * through: the Robolectric shadow of UsbDeviceConnection (registered in
 * src/test/resources/robolectric.properties) plus the devices it lists, an XL9800 (two
 * mechanisms), an I9000, a WS9900 and the docking board with its three buttons. Each device answers control and bulk requests from its own
 * state (its answer method) and keeps what it is sent to print, one Print per mechanism and
 * connection. Its mode is the switch: ready, offline, paperout or absent (detached from the bus).
 * Used by the start (AppStart) and the tests; Host attaches the printers in usb mode.
 */
package com.galvator.boha.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UsbDeviceConnection.class)
public class UsbPrinters {
    public enum Mode { ready, offline, paperout, absent }

    private static final List<Device> attached = new CopyOnWriteArrayList<>();

    @RealObject private UsbDeviceConnection real;
    private volatile boolean closed;
    final Map<Integer, Session> sessions = new HashMap<>(); // per interface, for this connection

    /** Creates the three printers and the board, in place of any earlier ones, and attaches them with permission as Android would. */
    public static void attachAll() {
        attached.clear();
        for (Device d : new Device[]{new Printer("XL9800", 0x9800, 2, 2), new Printer("I9000", 0x9000, 1, 1), new Ws9900(), new Board()}) {
            attached.add(d);
            d.plug(true);
        }
    }

    public static List<Device> all() { return attached; }

    /** The device of that product name (XL9800, I9000, WS9900, Board), any case. */
    public static Device get(String name) {
        for (Device d : attached) if (d.name.equalsIgnoreCase(name)) return d;
        throw new IllegalArgumentException("no printer " + name);
    }

    /** The device this connection was opened to, or null when closed or absent (or of an earlier test's attachAll). */
    private Device device() {
        UsbDevice usb = ReflectionHelpers.getField(real, "mDevice");
        for (Device d : attached) if (!closed && d.mode != Mode.absent && d.usb == usb) return d;
        return null;
    }

    @Implementation
    protected boolean setConfiguration(UsbConfiguration configuration) { return device() != null; }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) { return device() != null; }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) { return intf.getId() >= 0; } // reads its id, as Android does

    @Implementation
    protected void close() { closed = true; }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        Device d = device();
        if (d == null) return -1;
        synchronized (d) { return d.control(requestType, request, index >> 8, buffer, length); }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Device d = device();
        if (d == null) return -1;
        int iface = (endpoint.getAddress() & 0x0F) - 1;
        synchronized (d) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] reply = d.answer(this, iface, Arrays.copyOfRange(buffer, offset, offset + length));
                if (reply != null) d.pending[iface] = reply;
                return length;
            }
            byte[] reply = d.pending[iface];
            if (reply == null) return -1; // nothing to send: the read times out
            d.pending[iface] = null;
            int n = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, n);
            return n;
        }
    }

    /** A USB device on the bus: interface i has bulk endpoints OUT 0x01+i and IN 0x81+i. */
    public abstract static class Device {
        public final String name;
        public final UsbDevice usb;
        volatile Mode mode = Mode.ready;
        final byte[][] pending; // per interface: the reply the next bulk IN read gets

        Device(String name, int pid, int interfaces) {
            this.name = name;
            pending = new byte[interfaces][];
            UsbInterface[] ifs = new UsbInterface[interfaces];
            for (int i = 0; i < interfaces; i++) {
                ifs[i] = new UsbInterface(i, 0, name, UsbConstants.USB_CLASS_PRINTER, 1, 2);
                ifs[i].setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01 + i, 2, 64, 0), new UsbEndpoint(0x81 + i, 2, 64, 0)});
            }
            UsbConfiguration config = new UsbConfiguration(1, name, 0xC0, 50);
            config.setInterfaces(ifs);
            usb = new UsbDevice.Builder("/dev/bus/usb/001/" + Integer.toHexString(pid), 0x0613, pid, 0, 0, 0, "BOHA", name,
                    "1.0", new UsbConfiguration[]{config}, "SN" + pid, false, false, false, false, false)
                    .build(new IUsbSerialReader.Default());
        }

        /** Answers one bulk OUT write on an interface: the reply for the next IN read, or null for none. */
        protected abstract byte[] answer(UsbPrinters connection, int iface, byte[] data);

        /** Answers a control request on an interface: the byte count of the data stage, or -1 (stall). */
        protected int control(int requestType, int request, int iface, byte[] buffer, int length) { return -1; }

        public Mode mode() { return mode; }

        /** Flips the switch; absent detaches the device, leaving absent attaches it again. */
        public void setMode(Mode mode) {
            boolean wasAbsent = this.mode == Mode.absent;
            this.mode = mode;
            if (wasAbsent != (mode == Mode.absent)) plug(wasAbsent);
        }

        void plug(boolean in) {
            Context app = RuntimeEnvironment.getApplication();
            UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
            if (in) shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
            else shadowOf(usbManager).removeUsbDevice(usb);
            app.sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, usb));
        }
    }

    /** What a connection is sending to one interface: the mechanism it addresses and its print. */
    static final class Session {
        int mech;
        Print print;
    }

    /** What a mechanism printed over one connection: its pages (rows of bytes) and any text. */
    public static final class Print {
        public final String printer;
        public final int mech;
        private final List<List<byte[]>> pages = new ArrayList<>();
        private List<byte[]> page = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();
        private boolean pageHasText;
        private byte[] lastRow;

        Print(String printer, int mech) {
            this.printer = printer;
            this.mech = mech;
        }

        /** The pages finished, one per copy. */
        public synchronized int copies() { return pages.size(); }

        /** The rows of the first copy. */
        public synchronized List<byte[]> rows() { return pages.isEmpty() ? page : pages.get(0); }

        public synchronized String text() { return text.toString(); }

        synchronized void row(byte[] row) { page.add(lastRow = row); }

        synchronized void repeat() { if (lastRow != null) page.add(lastRow); }

        synchronized void text(int b) {
            text.append((char) b);
            pageHasText |= b != '\n';
        }

        synchronized void endPage() {
            if (page.isEmpty() && !pageHasText) return;
            pages.add(page);
            page = new ArrayList<>();
            pageHasText = false;
        }

        @Override
        public synchronized String toString() {
            List<byte[]> rows = rows();
            return printer + " mech " + mech + ": " + copies() + " copies, " + rows.size() + " rows"
                    + (rows.isEmpty() ? "" : " of " + rows.get(0).length + " bytes")
                    + (text.length() == 0 ? "" : ", text \"" + text.toString().replace("\n", "\\n") + "\"");
        }
    }

    /** A printer: port status, device id and soft reset by control requests; status, firmware id and print data in bulk. */
    public static class Printer extends Device {
        final int mechs;
        public final List<Print> prints = new CopyOnWriteArrayList<>();
        private final ByteArrayOutputStream received = new ByteArrayOutputStream(); // all data sent to print, firmware too
        private int marker = 0xA0;

        Printer(String name, int pid, int interfaces, int mechs) {
            super(name, pid, interfaces);
            this.mechs = mechs;
        }

        /** Byte 0 of the port status: bit 3 ready, bit 5 paper out. */
        int portStatus() { return mode == Mode.offline ? 0x00 : mode == Mode.paperout ? 0x30 : 0x18; }

        @Override
        protected int control(int requestType, int request, int iface, byte[] buffer, int length) {
            if (iface >= pending.length) return -1;
            if (requestType == 0xA1 && request == 1) { // GET_PORT_STATUS
                buffer[0] = (byte) portStatus();
                return 1;
            }
            if (requestType == 0xA1 && request == 0) { // GET_DEVICE_ID: big-endian length, then the text
                byte[] id = ("MFG:BOHA;MDL:" + name + ";CLS:PRINTER;").getBytes(StandardCharsets.US_ASCII);
                byte[] reply = new byte[id.length + 2];
                reply[0] = (byte) (reply.length >> 8);
                reply[1] = (byte) reply.length;
                System.arraycopy(id, 0, reply, 2, id.length);
                System.arraycopy(reply, 0, buffer, 0, Math.min(length, reply.length));
                return Math.min(length, reply.length);
            }
            if (requestType == 0x21 && request == 2) { // SOFT_RESET: drops the replies not read yet
                Arrays.fill(pending, null);
                return 0;
            }
            return -1;
        }

        @Override
        protected byte[] answer(UsbPrinters connection, int iface, byte[] data) {
            if (data.length == 2 && data[0] == 0x05 && data[1] == 0x14) return status();
            if (data.length == 2 && data[0] == 0x05 && data[1] == 0x22) {
                byte[] fw = firmwareId().getBytes(StandardCharsets.US_ASCII);
                return concat(new byte[]{0x06, 0x22, (byte) (0x28 + fw.length)}, fw);
            }
            receive(session(connection, iface), data);
            return null;
        }

        String firmwareId() { return name + " FW 1.2." + mechs; }

        /** 06 14 L, then [S B T] per mechanism and a query marker; offline reads as state Offline. */
        byte[] status() {
            byte[] reply = new byte[3 + 3 * mechs + 1];
            reply[0] = 0x06;
            reply[1] = 0x14;
            reply[2] = (byte) (0x28 + 3 * mechs + 1);
            for (int i = 0; i < mechs; i++) {
                reply[3 + 3 * i] = (byte) portStatus();
                reply[4 + 3 * i] = (byte) (mode == Mode.offline ? 2 : 1);
            }
            reply[reply.length - 1] = (byte) marker++;
            return reply;
        }

        Session session(UsbPrinters connection, int iface) {
            return connection.sessions.computeIfAbsent(iface, i -> {
                Session s = new Session();
                s.mech = i;
                return s;
            });
        }

        Print print(Session s) {
            if (s.print == null) {
                s.print = new Print(name, s.mech);
                prints.add(s.print);
            }
            return s.print;
        }

        /** Parameter bytes after ESC and the command byte. */
        int escParams(int command) {
            switch (command) {
                case 0x2A: return 3; // graphics mode
                case 0x43: case 0x58: return 2; // page length, ESC X
                case 0x4E: case 0x65: case 0x64: return 1; // start, feeds
                case 0x76: return 3; // end of page (I9000: 1B 76 1B 0B n)
                default: return 0;
            }
        }

        /** Everything it was sent besides requests, as received: print data and firmware. */
        public synchronized byte[] received() { return received.toByteArray(); }

        /** Print data: rows 1B 68 10 n 00 <n-1 bytes>, repeats 1B 68 0x 01 FF, pages ended by 0C or 1B 76, and text. */
        void receive(Session s, byte[] d) {
            received.write(d, 0, d.length);
            for (int i = 0; i < d.length; ) {
                int b = d[i] & 0xFF;
                if (b == 0x1B && i + 1 < d.length) {
                    int command = d[i + 1] & 0xFF;
                    if (command == 0x68 && i + 3 < d.length) {
                        int n = d[i + 3] & 0xFF;
                        if (d[i + 2] == 0x10) print(s).row(Arrays.copyOfRange(d, i + 5, Math.min(d.length, i + 4 + n)));
                        else print(s).repeat();
                        i += 4 + n;
                        continue;
                    }
                    if (command == 0x76 && s.print != null) s.print.endPage();
                    i += 2 + escParams(command);
                } else {
                    if (b == 0x0C && s.print != null) s.print.endPage();
                    else if (b >= 0x20 || b == '\n') print(s).text(b);
                    i++;
                }
            }
        }
    }

    /** The WS9900: two mechanisms behind interface 0, chosen by 05 64 / 05 65, and a real-time clock. */
    public static class Ws9900 extends Printer {
        private LocalDateTime clock = LocalDateTime.now();
        private long clockSetAt = System.nanoTime();

        Ws9900() {
            super("WS9900", 0x9900, 1, 2);
        }

        @Override
        String firmwareId() { return "PE9900-1.2.2"; } // model 1 (the major), as FWUpdater reads it

        public synchronized LocalDateTime clock() { return clock.plusNanos(System.nanoTime() - clockSetAt); }

        @Override
        int escParams(int command) {
            return command == 0x76 ? 1 : super.escParams(command); // end of page: 1B 76 0C
        }

        @Override
        protected byte[] answer(UsbPrinters connection, int iface, byte[] d) {
            if (d.length == 2 && d[0] == 0x05 && (d[1] == 0x64 || d[1] == 0x65)) {
                Session s = session(connection, iface);
                if (s.mech != d[1] - 0x64) s.print = null; // another mechanism: another print
                s.mech = d[1] - 0x64;
                return new byte[0];
            }
            if (d.length == 3 && d[0] == 0x1B && d[1] == 'F' && d[2] == 'G') {
                LocalDateTime t = clock();
                int year = t.getYear() % 100, month = bcd(t.getMonthValue()) | (t.getYear() >= 2100 ? 0x80 : 0);
                return new byte[]{0x1B, 'F', 'G', bcd(t.getSecond()), bcd(t.getMinute()), bcd(t.getHour()),
                        (byte) (t.getDayOfWeek().getValue() % 7 + 1), bcd(t.getDayOfMonth()), (byte) month, bcd(year)};
            }
            if (d.length == 10 && d[0] == 0x1B && d[1] == 'F' && d[2] == 'S') {
                try {
                    clock = LocalDateTime.of(((d[8] & 0x80) != 0 ? 2100 : 2000) + unbcd(d[9]), unbcd(d[8] & 0x1F),
                            unbcd(d[7]), unbcd(d[5]), unbcd(d[4]), unbcd(d[3]));
                    clockSetAt = System.nanoTime();
                    return new byte[]{0x1B, 'F', 'S', 0};
                } catch (RuntimeException e) {
                    return new byte[]{0x1B, 'F', 'S', 1};
                }
            }
            return super.answer(connection, iface, d);
        }

        private static byte bcd(int n) { return (byte) ((n / 10) << 4 | n % 10); }

        private static int unbcd(int b) { return (b >> 4 & 0x0F) * 10 + (b & 0x0F); }
    }

    /** The docking board (0x9909): the status poll 81 reads 4 bytes, byte 2 holding the buttons, active low. */
    public static class Board extends Device {
        public static final int POWER = 0x40, CANCEL = 0x20, INFO = 0x10;
        private volatile int buttons = 0x70; // all up

        Board() {
            super("Board", 0x9909, 1);
        }

        public void press(int button) { buttons &= ~button; }

        public void release(int button) { buttons |= button; }

        /** The button of that name: power, cancel or info. */
        public static int button(String name) {
            switch (name) {
                case "power": return POWER;
                case "cancel": return CANCEL;
                case "info": return INFO;
                default: throw new IllegalArgumentException("button: power, cancel or info, not " + name);
            }
        }

        @Override
        protected byte[] answer(UsbPrinters connection, int iface, byte[] d) {
            return d.length == 1 && d[0] == (byte) 0x81 ? new byte[]{0, 0, (byte) buttons, 0} : null;
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
