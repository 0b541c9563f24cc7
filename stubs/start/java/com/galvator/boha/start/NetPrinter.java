/*
 * Stand-in for a BOHA network printer (wireless mode; shared/printer-protocol.md): a TCP server on
 * 127.0.0.1 that answers status (05 14) and firmware-id (05 22) requests from its own state and
 * keeps the print jobs it receives (target mechanism, copies, rows). It announces itself to
 * Robolectric's NSD shadow as "_printer._tcp" service "BOHA!<name>" and answers the app's resolve
 * with 127.0.0.1, its port and TXT mech-count/location. Made offline it is like a printer switched
 * off: it refuses connections, fails resolves and announces itself to no new browser.
 */
package com.galvator.boha.start;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NetPrinter implements AutoCloseable {
    /** A print job as received: the mechanism (0x64 + n), the copies and every row of dots. */
    public static final class Job {
        public final int mechanism, copies;
        public final List<byte[]> rows = new ArrayList<>();

        Job(int mechanism, int copies) {
            this.mechanism = mechanism;
            this.copies = copies;
        }

        /** Rows with at least one dot set. */
        public int inkedRows() {
            int n = 0;
            for (byte[] row : rows) for (byte b : row) if (b != 0) { n++; break; }
            return n;
        }

        @Override
        public String toString() {
            return "mech " + mechanism + ", copies " + copies + ", rows " + rows.size() + " (" + inkedRows() + " inked)";
        }
    }

    public final String serviceName;
    public final int mechanisms;
    public final String firmwareId;
    public final int port;
    public final List<Job> jobs = Collections.synchronizedList(new ArrayList<>());
    public volatile int resolves, statusRequests, firmwareRequests;
    private volatile ServerSocket server;
    private final Set<NsdManager.DiscoveryListener> told = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Timer timer = new Timer("NetPrinter", true);

    public NetPrinter(String name, int mechanisms, String firmwareId) throws IOException {
        this.serviceName = "BOHA!" + name;
        this.mechanisms = mechanisms;
        this.firmwareId = firmwareId;
        this.port = listen(0);
        // NSD news reach the app on the main looper, where the app's listeners live
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                main.post(NetPrinter.this::announce);
            }
        }, 0, 50);
    }

    /** The two printers of the start and the tests: printer-1 with 2 mechanisms, printer-2 with 1. */
    public static List<NetPrinter> startTwo() throws IOException {
        return Arrays.asList(new NetPrinter("printer-1", 2, "WS9900-NET 1.1"), new NetPrinter("printer-2", 1, "WS9900-NET 1.2"));
    }

    public boolean isOffline() {
        return server == null;
    }

    public synchronized void setOffline(boolean offline) throws IOException {
        if (offline && server != null) {
            server.close();
            server = null;
            main.post(told::clear);
        } else if (!offline && server == null) {
            listen(port);
        }
    }

    @Override
    public void close() throws IOException {
        timer.cancel();
        setOffline(true);
    }

    @Override
    public String toString() {
        return serviceName + " 127.0.0.1:" + port + (isOffline() ? " offline" : " online") + ", " + mechanisms
                + " mechs, resolves " + resolves + ", status requests " + statusRequests + ", fw requests " + firmwareRequests + ", jobs " + jobs;
    }

    private int listen(int onPort) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), onPort));
        server = socket;
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, serviceName);
        acceptor.setDaemon(true);
        acceptor.start();
        return socket.getLocalPort();
    }

    /** One request a connection: a status or firmware-id request gets its reply in one write. */
    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] cmd = new byte[2];
            in.readFully(cmd);
            if (cmd[0] == 0x05 && cmd[1] == 0x14) {
                statusRequests++;
                byte[] reply = new byte[3 * mechanisms + 4];
                reply[0] = 0x06;
                reply[1] = 0x14;
                reply[2] = (byte) (0x28 + 3 * mechanisms + 1);
                for (int i = 0; i < mechanisms; i++) {
                    reply[3 + 3 * i] = 0x18;      // ready
                    reply[4 + 3 * i] = 0x01;      // online
                }
                reply[reply.length - 1] = (byte) 0xAB;
                out.write(reply);
            } else if (cmd[0] == 0x05 && cmd[1] == 0x22) {
                firmwareRequests++;
                byte[] id = firmwareId.getBytes("US-ASCII");
                byte[] reply = Arrays.copyOf(new byte[]{0x06, 0x22, (byte) (0x28 + id.length)}, 3 + id.length);
                System.arraycopy(id, 0, reply, 3, id.length);
                out.write(reply);
            } else if (cmd[0] == 0x1B && cmd[1] == 0x52) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(cmd);
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) data.write(buf, 0, n);
                jobs.add(parsePrint(data.toByteArray()));
            }
            out.flush();
        } catch (IOException e) {
            // the app closed the connection; nothing to keep
        }
    }

    /** 1B 52 73 1B 43 Hi Lo 05 (0x64+m) 1B 2A 0D 00 00, rows 1B 68 10 (w+1) 00 <w> or 1B 68 01 01 FF, 0C */
    private static Job parsePrint(byte[] d) throws IOException {
        if (d.length < 15 || d[2] != 0x73 || d[3] != 0x1B || d[4] != 0x43 || d[7] != 0x05 || d[9] != 0x1B)
            throw new IOException("not a print stream");
        Job job = new Job((d[8] & 0xFF) - 0x64, ((d[5] & 0xFF) << 8) | (d[6] & 0xFF));
        int i = 14;
        while (i < d.length && d[i] != 0x0C) {
            if (d[i] != 0x1B || d[i + 1] != 0x68) throw new IOException("bad row at " + i);
            if (d[i + 2] == 0x10) {
                int n = d[i + 3] & 0xFF;
                job.rows.add(Arrays.copyOfRange(d, i + 5, i + 4 + n));
                i += 4 + n;
            } else {
                job.rows.add(job.rows.get(job.rows.size() - 1));
                i += 5;
            }
        }
        if (i >= d.length) throw new IOException("no end of document");
        return job;
    }

    /** On the main looper: tells new browsers about this printer and answers pending resolves. */
    private void announce() {
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        ShadowNsdManager shadow = Shadow.extract(nsd);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(serviceName);
        info.setServiceType("_printer._tcp");
        List<NsdManager.DiscoveryListener> browsers = shadow.getDiscoveryListeners("_printer._tcp");
        if (!isOffline() && browsers != null) {
            for (NsdManager.DiscoveryListener l : browsers) {
                if (told.add(l)) l.onServiceFound(info);
            }
        }
        for (NsdManager.ResolveListener l : shadow.getResolveListeners(info)) {
            // the shadow keeps a resolve listener until it is removed; a second resolve would throw
            ReflectionHelpers.callInstanceMethod(shadow, "removeResolveListener",
                    ClassParameter.from(NsdManager.ResolveListener.class, l));
            if (isOffline()) {
                l.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
                continue;
            }
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName(serviceName);
            resolved.setServiceType("_printer._tcp");
            resolved.setHost(InetAddress.getLoopbackAddress());
            resolved.setPort(port);
            resolved.setAttribute("mech-count", String.valueOf(mechanisms));
            resolved.setAttribute("location", "desk " + serviceName.substring(5));
            resolves++;
            l.onServiceResolved(resolved);
        }
    }
}
