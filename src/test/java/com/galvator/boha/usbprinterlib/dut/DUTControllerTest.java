/*
 * Feeds DUTController a sequence of raw board statuses and records the button events its listener
 * receives. Each event holds the command name and the button's bit in hex. The button bits sit in
 * byte 2 of the status and are clear while a button is held.
 */
package com.galvator.boha.usbprinterlib.dut;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galvator.boha.usbprinterlib.usbprint.UsbHubDut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** How the board's status changes become button events: byte 2, active low, power before cancel before info. */
@RunWith(RobolectricTestRunner.class)
public class DUTControllerTest {
    private final List<String> events = new ArrayList<>();
    private final DUTController.Listener listener = (command, code) -> events.add(command + " " + Integer.toHexString(code));

    @Test
    public void pressesReportTheStrongestButtonDownAndReleaseTheLastOne() {
        Application app = RuntimeEnvironment.getApplication();
        DUTController dut = new DUTController(app, new UsbHubDut(app));
        dut.setListener(listener);
        long[] statuses = {0x700000, 0x600000, 0x400000, 0x000000, 0x700000, 0x7FFFFF, 0x500000, 0x600000};
        // Each neighbouring pair of statuses is one update. For example, 0x70 to 0x60 clears 0x10
        // and reports ButtonPressed 10, 0x40 to 0x00 clears 0x40, and 0x00 back to 0x70 reports
        // only ButtonReleased 40. Changes in the lower bytes, as in 0x7FFFFF, produce no event.
        for (int i = 1; i < statuses.length; i++) dut.statusDidUpdate(null, statuses[i - 1], statuses[i]);
        assertEquals(List.of("ButtonPressed 10", "ButtonPressed 20", "ButtonPressed 40", "ButtonReleased 40",
                "ButtonPressed 20", "ButtonPressed 10"), events); // 0x7F: no button; cancel to info: a press only
    }
}
