/*
 * Tests the rules the wireless jobs depend on. NetServiceManager's choice of endpoint per
 * WirelessConfig mode is checked against two NetPrinters found over NSD. A NetServiceDescriptor
 * without service info must fail to resolve and sort first. A manager must be cleaned up after
 * discovery fails to start. A stopped WirelessScheduler must end its worker.
 * WirelessPrintManager's job queue must stay consistent under concurrent use. PDataJob_FWVer must
 * check firmware replies. Any printers a test started are closed after it.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.galvator.boha.start.Host;
import com.galvator.boha.start.NetPrinter;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig.Mode;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_FWVer;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;
import com.galvator.boha.usbprinterlib.wireless.managers.IEndpointProvider.Endpoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.Reference;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The rules the wireless jobs rest on: which printer a request goes to, and which replies count. */
@RunWith(RobolectricTestRunner.class)
public class WirelessRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<NetPrinter> printers;

    @After
    public void close() throws Exception {
        // The list stays null in tests that never start network printers.
        if (printers != null) for (NetPrinter p : printers) p.close();
    }

    private static void until(BooleanSupplier condition) {
        // Waits up to 10 s for the condition and fails with "timed out" if it never holds.
        assertTrue("timed out", Host.await(condition, 10000));
    }

    private static void assertGoesTo(NetPrinter printer, Endpoint endpoint) {
        // The endpoint must be valid and online, use the printer's port, and point at loopback. It
        // uses the resolved address when there is one, or else the host string.
        assertTrue(endpoint.toString(), endpoint.isValid() && !endpoint.isOffline());
        assertEquals(printer.port, endpoint.port);
        assertTrue(endpoint.toString(), endpoint.inetAddress != null
                ? endpoint.inetAddress.isLoopbackAddress() : "127.0.0.1".equals(endpoint.host));
    }

    private void browse(NetServiceManager manager, WirelessConfig config, int resolved) {
        manager.startBrowse(config);
        // Browsing is asynchronous, so the test waits until exactly the expected number of
        // services has resolved. After a printer goes offline, that number drops.
        until(() -> manager.getResolvedServices().size() == resolved);
    }

    @Test
    public void endpointChoiceFollowsTheMode() throws Exception {
        // Clears the PRIDNameMapper singleton so this test's ids are not affected by mappings left
        // over from earlier tests.
        ReflectionHelpers.setStaticField(PRIDNameMapper.class, "singleton", null);
        printers = NetPrinter.startTwo();
        NetPrinter printer1 = printers.get(0), printer2 = printers.get(1);
        NetServiceManager manager = new NetServiceManager(app, null);
        // Auto, as PrintStation's default config: its host is never used
        browse(manager, new WirelessConfig("172.18.180.1", 9100, Mode.Auto, 0), 2);
        NetServiceDescriptor first = manager.getResolvedServices().iterator().next();
        // Finds each printer's id by its service name. Whatever is not printer1 is printer2.
        int id1 = -1, id2 = -1;
        for (NetServiceDescriptor d : manager.getResolvedServices()) {
            if (d.getServiceName().equals(printer1.serviceName)) id1 = d.id;
            else id2 = d.id;
        }
        // In Auto mode prid -1 goes to the first resolved service, and actualId reports which one.
        Endpoint any = manager.getEndpoint(-1, 0);
        assertGoesTo(first.getServiceName().equals(printer1.serviceName) ? printer1 : printer2, any);
        assertEquals(first.id, any.actualId);
        // id1 + 1 is still routed to printer1, as a mechanism under its id.
        assertGoesTo(printer1, manager.getEndpoint(id1 + 1, 0)); // a mechanism of printer-1
        // Ids 0, 3 and 0x7f8 match no resolved printer and give invalid endpoints.
        for (int prid : new int[]{0, 3, 0x7f8}) assertFalse(manager.getEndpoint(prid, 0).isValid());

        // Predefined: the virtual ids go to the configured host and port, printer ids to their printer
        browse(manager, new WirelessConfig("127.0.0.1", printer2.port, Mode.Predefined, 0), 2);
        // The configured host and port are printer2's. So -2, -1, 0 and 3 all go there, while id1
        // still reaches printer1.
        for (int prid : new int[]{-2, -1, 0, 3}) assertGoesTo(printer2, manager.getEndpoint(prid, 0));
        assertGoesTo(printer1, manager.getEndpoint(id1, 0));

        // SelectedId: -2 goes to the selected printer, which is offline while it is not resolved
        WirelessConfig selected = new WirelessConfig(null, 0, Mode.SelectedId, id2 + 1);
        browse(manager, selected, 2);
        assertGoesTo(printer2, manager.getEndpoint(-2, 0));
        browse(manager, new WirelessConfig(null, 0, Mode.SelectedId, id2 + 4), 2); // its mechanism 4
        assertGoesTo(printer2, manager.getEndpoint(-2, 0));
        // After printer2 goes offline only one service resolves. The selected id then gives an
        // offline endpoint rather than an invalid one, and -1 falls to printer1.
        printer2.setOffline(true);
        browse(manager, selected, 1);
        assertTrue(manager.getEndpoint(-2, 0).isOffline());
        assertGoesTo(printer1, manager.getEndpoint(-1, 0));
    }

    @Test
    public void aDescriptorWithoutServiceInfoFailsToResolveAndSortsFirst() {
        List<NetServiceDescriptor> ended = new ArrayList<>();
        NetServiceDescriptor.Listener listener = ended::add; // held weakly by the descriptor
        // Without NsdServiceInfo there is nothing to resolve. The test expects the listener to be
        // told at once and the descriptor to stop resolving.
        NetServiceDescriptor none = new NetServiceDescriptor(0x10, null, listener);
        none.startResolve((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        assertEquals(Collections.singletonList(none), ended);
        assertFalse(none.getIsResolving());
        // Keeps the listener strongly reachable until here, so its weak reference cannot be
        // cleared before the check.
        Reference.reachabilityFence(listener);

        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("BOHA!printer-1");
        NetServiceDescriptor named = new NetServiceDescriptor(0x18, info, null);
        List<NetServiceDescriptor> sorted = new ArrayList<>(Arrays.asList(none, named));
        // The comparator puts the descriptor with no service info ahead of the named one.
        Collections.sort(sorted, NetServiceDescriptor.nameComparator);
        assertEquals(Arrays.asList(none, named), sorted);
    }

    @Test
    public void aManagerWhoseDiscoveryFailedToStartIsDestroyed() {
        NetServiceManager manager = new NetServiceManager(app, null);
        manager.startBrowse(new WirelessConfig("172.18.180.1", 9100, Mode.Auto, 0));
        // NSD drops the listener of a discovery that fails to start, then reports the failure
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowNsdManager.class, "discoveryListeners")).clear();
        // Delivers the start failure directly after the listener has been dropped. onDestroy must
        // then still leave the manager not browsing.
        manager.onStartDiscoveryFailed(NetServiceManager.serviceType, NsdManager.FAILURE_INTERNAL_ERROR);
        manager.onDestroy();
        assertFalse(manager.isBrowsing());
    }

    /** A provider of one endpoint that tells when it is asked. */
    private static IEndpointProvider providerOf(Endpoint endpoint, CountDownLatch asked) {
        // The latch counts down on each request, so the test knows the worker has reached the
        // endpoint and entered its wait.
        return new IEndpointProvider() {
            public int getEndpointCount() { return 1; }
            public Endpoint getEndpoint(int prid, int endpointId) { asked.countDown(); return endpoint; }
            public void endpointFailed(Endpoint e) {}
            public void markEndpointSuccess(Endpoint e) {}
        };
    }

    @Test
    public void aStoppedSchedulerEndsItsWorkerWhileItWaits() throws Exception {
        int closedPort;
        // Binding to port 0 picks a free port. Closing the socket at the end of the try leaves
        // nothing listening there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Endpoint failing = new Endpoint(0x10, "127.0.0.1", closedPort);
        failing.connectionErrorCount = 5; // waits 2500 ms before it connects
        // an absent printer: the worker waits 500 ms after the job; a failing one: before it
        for (Endpoint endpoint : new Endpoint[]{Endpoint.invalid(0x10, "absent"), failing}) {
            CountDownLatch asked = new CountDownLatch(1);
            IEndpointProvider provider = providerOf(endpoint, asked);
            WirelessScheduler scheduler = new WirelessScheduler(app, provider);
            scheduler.setEnabled(true);
            // Reads the worker thread after enabling, so the same thread can be checked after
            // disabling.
            Thread worker = ReflectionHelpers.getField(scheduler, "workerThread");
            assertTrue(scheduler.addJob(new PDataJob_PSStatus(0x10)));
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            // Disabling mid-wait must end the worker within the 4-second join, for both the absent
            // and the failing endpoint.
            scheduler.setEnabled(false);
            worker.join(4000);
            assertFalse(endpoint.toString(), worker.isAlive());
        }
    }

    @Test
    public void theJobQueueIsSharedByThreads() throws Exception {
        WirelessPrintManager printManager = new WirelessPrintManager(app, null);
        // Fills the queue with 50 status jobs for PRIDs from 0x100 in steps of 8 before the
        // threads compete.
        for (int i = 0; i < 50; i++) printManager.scheduleJob(new PDataJob_PSStatus(0x100 + 8 * i));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // as the status updater's timer schedules and the main thread hears of job ends
        Thread ends = new Thread(() -> {
            try {
                // Runs 20000 schedule-and-cancel rounds, stopping early if either thread has
                // failed.
                for (int i = 0; i < 20000 && failure.get() == null; i++) {
                    PDataJob_PSStatus job = new PDataJob_PSStatus(0x10);
                    printManager.scheduleJob(job);
                    printManager.jobDidCancel(job);
                }
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        ends.start();
        // The main thread reads job ids while the other thread changes the queue, so any error
        // from unsafe sharing shows up as a recorded failure.
        try {
            while (ends.isAlive() && failure.get() == null) printManager.getJobIds(0x10);
        } catch (Throwable t) {
            failure.set(t);
        }
        ends.join();
        printManager.onDestroy();
        // Neither thread may have recorded a throwable.
        assertEquals(null, failure.get());
    }

    private static byte[] fwReply(int length, String id) {
        byte[] text = id.getBytes();
        byte[] reply = new byte[3 + text.length];
        reply[0] = 0x06;
        reply[1] = 0x22;
        // The length byte is 0x28 plus the declared length, which may differ from the actual text
        // length.
        reply[2] = (byte) (0x28 + length);
        System.arraycopy(text, 0, reply, 3, text.length);
        return reply;
    }

    @Test
    public void firmwareReplyCheck() {
        // The declared length 14 matches the 14-character text, so the text is returned.
        assertEquals("WS9900-NET 1.1", PDataJob_FWVer.parseData(fwReply(14, "WS9900-NET 1.1")).text);
        byte[] wrongPrefix = fwReply(5, "1.2.3");
        wrongPrefix[1] = 0x14;
        // Each bad case gives -44: null, a header with no text, a wrong prefix, declared lengths
        // of 4 and 6 for 5 characters, and a one-character id even though its length matches.
        for (byte[] bad : new byte[][]{null, {6, 0x22, 0x2B}, wrongPrefix, fwReply(4, "1.2.3"), fwReply(6, "1.2.3"), fwReply(1, "1")}) {
            assertEquals(-44, PDataJob_FWVer.parseData(bad).errorCode);
        }
    }
}
