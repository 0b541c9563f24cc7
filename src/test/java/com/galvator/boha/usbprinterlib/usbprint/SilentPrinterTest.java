/*
 * Opens a PrinterConnector to the XL9800 device made ready by UsbPrinters. The connection comes
 * from the UsbManager and the configuration is freshly loaded. The first test switches the device
 * to absent mode after a successful open. It then checks that status, firmware inquiry and
 * printing each end with their own error code instead of hanging. The second test makes the device
 * absent before open, so claiming the interfaces fails.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;

import com.galvator.boha.start.UsbPrinters;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A printer that stops answering on an open connection: every request ends with an error. */
@RunWith(RobolectricTestRunner.class)
public class SilentPrinterTest {
    private UsbPrinters.Device xl;
    private PrinterConnector connector;

    @Before
    public void connectTheXl9800() {
        Application app = RuntimeEnvironment.getApplication();
        // Attaches all devices first, so that get can find the XL9800 by name and the UsbManager
        // can open it.
        UsbPrinters.attachAll();
        xl = UsbPrinters.get("XL9800");
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        IConfiguration config = Configuration.loadConfiguration(app, new IConfiguration.BuildInfo(null, null));
        connector = new PrinterConnector(app, usbManager.openDevice(xl.usb), config, PRNx.PrinterType.XL9800, 4);
    }

    @Test
    public void requestsToAPrinterThatDoesNotAnswerEndWithErrors() {
        // A return of 0 means the open succeeded, and the mechanism at index 1 reports Online.
        assertEquals(0, connector.open(xl.usb));
        assertEquals(PrinterMechStatus.State.Online, connector.getMechStatuses().getMechStatuses().get(1).state);

        // From here on the device does not answer. Every mechanism in the status read becomes
        // NotResponding with STAT_WRONG_RESPONSE.
        xl.setMode(UsbPrinters.Mode.absent);
        for (PrinterMechStatus mech : connector.getMechStatuses().getMechStatuses()) {
            assertEquals(PrinterMechStatus.State.NotResponding, mech.state);
            assertEquals(PRNx.STAT_WRONG_RESPONSE, mech.errorCode);
        }
        // The firmware inquiry fails at the write, with STAT_CANNOT_WRITE.
        assertEquals(PRNx.STAT_CANNOT_WRITE, connector.inquireFWID(4).errorCode);
        // Printing a 16x4 bitmap fails with PRN_ERR_NO_STATUS and is marked recoverable, unlike
        // the other two failures.
        PrinterResponse print = connector.printDocument(new JobModels.Print(4, 1,
                Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888), null, new PrintDocumentConfig()));
        assertEquals(PRNx.PRN_ERR_NO_STATUS, print.errorCode);
        assertTrue(print.isCanRecover());
    }

    @Test
    public void openOfAPrinterUnpluggedBeforeItsInterfacesAreClaimedEndsWithError() {
        xl.setMode(UsbPrinters.Mode.absent);
        // The open fails while claiming interfaces and leaves the connector closed.
        assertEquals(PRNx.STAT_CANNOT_CLAIM_INTERFACE, connector.open(xl.usb));
        assertFalse(connector.isOpen());
    }
}
