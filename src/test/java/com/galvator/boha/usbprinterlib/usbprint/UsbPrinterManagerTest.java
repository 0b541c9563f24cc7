/*
 * Tests three USB parts on their own, outside the service, using Robolectric's shadows. UsbHub
 * must stop asking for a device after the user refuses it. PrinterConnector must cut a firmware id
 * to the bytes the read returned. A stopped USBPrinterManager must still answer sendPCLFile, with
 * no job id.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.galvator.boha.start.UsbPrinters;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.BulkDataResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The USB hub, connector and manager outside the service, with the USB printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UsbPrinterManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Loads one configuration with an empty BuildInfo and shares it across the tests.
     */
    private final IConfiguration config = Configuration.loadConfiguration(app, new IConfiguration.BuildInfo(null, null));

    @Test
    public void aPrinterTheUserRefusesIsNotAskedForAgain() throws Exception {
        UsbPrinters.attachAll();
        UsbPrinters.Device xl = UsbPrinters.get("XL9800");
        // Revokes the app's permission for the XL9800, so the hub has to ask for it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).revokePermission(xl.usb, app.getPackageName());
        System.setProperty("robolectric.validateReceiverExportFlags", "true"); // Android 14's check of a receiver's registration
        UsbHub hub;
        try {
            // The property applies only while the hub is built. The finally block clears it even
            // if construction throws, so later tests do not inherit it.
            hub = new UsbHub(app);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        // Returns the devices the hub asked about, one per line. Here only the XL9800 lacks
        // permission.
        assertEquals("[0613:9800]\n", hub.requestPermissions());
        // the system's answer to the request: the hub's intent with the device and the user's no filled in
        hub.permissionIntent.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, xl.usb)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // Runs the main looper so the sent intent reaches the hub's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // After the refusal the hub no longer holds a device waiting for permission.
        assertNull(hub.devAskingPermission);
        hub.onDestroy();
    }

    @Test
    public void aFirmwareIdLongerThanTheReplyReadIsCutToIt() {
        // The connector gets a null connection and a replaced performBulkRequest, so no USB
        // transfer takes place.
        PrinterConnector connector = new PrinterConnector(app, null, config, PRNx.PrinterType.WS9900, 0) {
            @Override
            BulkDataResponse performBulkRequest(BulkDataRequest request) { // the printer's reply, as far as the read takes it
                byte[] id = "PE9900-1.2.2-20240626".getBytes(StandardCharsets.US_ASCII);
                // The reply is a three-byte header, whose length byte is 40 plus the id length,
                // followed by the id.
                byte[] reply = Arrays.copyOf(new byte[]{0x06, 0x22, (byte) (40 + id.length)}, 3 + id.length);
                System.arraycopy(id, 0, reply, 3, id.length);
                BulkDataResponse response = new BulkDataResponse(request);
                response.rcOut = request.requestData.length;
                // The read is cut to request.inSize, so the response holds at most what the
                // inquiry asked for.
                response.rcIn = Math.min(request.inSize, reply.length);
                response.responseData = Arrays.copyOf(reply, response.rcIn);
                return response;
            }
        };
        // The expected id is 17 characters. With the 3-byte header, that matches a read of 20
        // bytes, not the full id.
        assertEquals("PE9900-1.2.2-2024", connector.inquireFWIDImp(0).stringValue);
    }

    @Test
    public void aPclFileSentAfterTheManagerStoppedIsAnsweredWithoutAJob() throws Exception {
        UsbPrinters.attachAll();
        USBPrinterManager manager = new USBPrinterManager(app, config);
        // Stops the manager before any file is sent.
        manager.stopManager();
        File file = File.createTempFile("label", ".prn");
        file.deleteOnExit();
        // Writes a short PCL byte sequence to a temporary file that is removed on exit.
        Files.write(file.toPath(), new byte[]{0x1B, 0x52, 0x73, 0x1B, 0x43, 0x00, 0x01, 0x05, 0x64,
                0x1B, 0x2A, 0x0D, 0x00, 0x00, 0x1B, 0x68, 0x10, 0x03, 0x00, (byte) 0xF0, 0x0F, 0x0C});
        // Calls sendPCLFile on another thread with a 5-second limit, so a hang fails the test
        // instead of blocking it.
        byte[] answer = CompletableFuture.supplyAsync(() -> manager.sendPCLFile(file)).get(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[]{6, 100, -1, -1, -1, -1}, answer); // PRID 0, job id -1: none scheduled
    }
}
