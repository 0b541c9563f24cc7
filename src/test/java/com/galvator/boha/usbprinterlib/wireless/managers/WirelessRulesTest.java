package com.galvator.boha.usbprinterlib.wireless.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvator.boha.start.Host;
import com.galvator.boha.start.NetPrinter;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig.Mode;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_FWVer;
import com.galvator.boha.usbprinterlib.wireless.managers.IEndpointProvider.Endpoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The rules the wireless jobs rest on: which printer a request goes to, and which replies count. */
@RunWith(RobolectricTestRunner.class)
public class WirelessRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<NetPrinter> printers;

    @After
    public void close() throws Exception {
        if (printers != null) for (NetPrinter p : printers) p.close();
    }

    private static void until(BooleanSupplier condition) {
        assertTrue("timed out", Host.await(condition, 10000));
    }

    private static void assertGoesTo(NetPrinter printer, Endpoint endpoint) {
        assertTrue(endpoint.toString(), endpoint.isValid() && !endpoint.isOffline());
        assertEquals(printer.port, endpoint.port);
        assertTrue(endpoint.toString(), endpoint.inetAddress != null
                ? endpoint.inetAddress.isLoopbackAddress() : "127.0.0.1".equals(endpoint.host));
    }

    private void browse(NetServiceManager manager, WirelessConfig config, int resolved) {
        manager.startBrowse(config);
        until(() -> manager.getResolvedServices().size() == resolved);
    }

    @Test
    public void endpointChoiceFollowsTheMode() throws Exception {
        ReflectionHelpers.setStaticField(PRIDNameMapper.class, "singleton", null);
        printers = NetPrinter.startTwo();
        NetPrinter printer1 = printers.get(0), printer2 = printers.get(1);
        NetServiceManager manager = new NetServiceManager(app, null);
        // Auto, as PrintStation's default config: its host is never used
        browse(manager, new WirelessConfig("172.18.180.1", 9100, Mode.Auto, 0), 2);
        NetServiceDescriptor first = manager.getResolvedServices().iterator().next();
        int id1 = -1, id2 = -1;
        for (NetServiceDescriptor d : manager.getResolvedServices()) {
            if (d.getServiceName().equals(printer1.serviceName)) id1 = d.id;
            else id2 = d.id;
        }
        Endpoint any = manager.getEndpoint(-1, 0);
        assertGoesTo(first.getServiceName().equals(printer1.serviceName) ? printer1 : printer2, any);
        assertEquals(first.id, any.actualId);
        assertGoesTo(printer1, manager.getEndpoint(id1 + 1, 0)); // a mechanism of printer-1
        for (int prid : new int[]{0, 3, 0x7f8}) assertFalse(manager.getEndpoint(prid, 0).isValid());

        // Predefined: the virtual ids go to the configured host and port, printer ids to their printer
        browse(manager, new WirelessConfig("127.0.0.1", printer2.port, Mode.Predefined, 0), 2);
        for (int prid : new int[]{-2, -1, 0, 3}) assertGoesTo(printer2, manager.getEndpoint(prid, 0));
        assertGoesTo(printer1, manager.getEndpoint(id1, 0));

        // SelectedId: -2 goes to the selected printer, which is offline while it is not resolved
        WirelessConfig selected = new WirelessConfig(null, 0, Mode.SelectedId, id2 + 1);
        browse(manager, selected, 2);
        assertGoesTo(printer2, manager.getEndpoint(-2, 0));
        printer2.setOffline(true);
        browse(manager, selected, 1);
        assertTrue(manager.getEndpoint(-2, 0).isOffline());
        assertGoesTo(printer1, manager.getEndpoint(-1, 0));
    }

    private static byte[] fwReply(int length, String id) {
        byte[] text = id.getBytes();
        byte[] reply = new byte[3 + text.length];
        reply[0] = 0x06;
        reply[1] = 0x22;
        reply[2] = (byte) (0x28 + length);
        System.arraycopy(text, 0, reply, 3, text.length);
        return reply;
    }

    @Test
    public void firmwareReplyCheck() {
        assertEquals("WS9900-NET 1.1", PDataJob_FWVer.parseData(fwReply(14, "WS9900-NET 1.1")).text);
        byte[] wrongPrefix = fwReply(5, "1.2.3");
        wrongPrefix[1] = 0x14;
        for (byte[] bad : new byte[][]{null, {6, 0x22, 0x2B}, wrongPrefix, fwReply(4, "1.2.3"), fwReply(6, "1.2.3"), fwReply(1, "1")}) {
            assertEquals(-44, PDataJob_FWVer.parseData(bad).errorCode);
        }
    }
}
