/*
 * Checks the bytes PrintEncoder writes for bitmap rows on three printer types. The encoder method
 * builds one from a config sized to the bitmap, an empty input stream and the shared output
 * stream, then hands it the bitmap. After that, printLine(y) writes row y and endPage closes the
 * page.
 */
package com.galvator.boha.usbprinterlib.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintEncoderRowsTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private PrintEncoder encoder(PRNx.PrinterType type, Bitmap bitmap) {
        PrintDocumentConfig config = new PrintDocumentConfig();
        // The byte width rounds up, so 10 pixels need 2 bytes.
        config.setRasterSize(bitmap.getWidth(), bitmap.getHeight(), (bitmap.getWidth() + 7) / 8);
        PrintEncoder encoder = PrintEncoder.create(type, new ByteArrayInputStream(new byte[0]), out, config);
        encoder.setBitmap(bitmap, 0);
        return encoder;
    }

    /** A white bitmap with the given pixels of row 0 (and of row 1 when twoRows) black. */
    private static Bitmap bitmap(int width, int height, boolean twoRows, int... blackX) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x : blackX) {
            bitmap.setPixel(x, 0, Color.BLACK);
            if (twoRows) bitmap.setPixel(x, 1, Color.BLACK);
        }
        return bitmap;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void rowsPackPixelsMostSignificantBitFirstAndClipToTheHeadWidth() throws Exception {
        PrintEncoder xl = encoder(PRNx.PrinterType.XL9800, bitmap(10, 2, false, 0, 2, 9));
        xl.printLine(0);
        xl.printLine(1);
        xl.endPage();
        // Row 0 has pixels 0 and 2 black, giving 0xA0 (bits 7 and 5). Pixel 9 gives 0x40 in the
        // second byte, so the top bit of each byte is the leftmost pixel. Row 1 is blank and sends
        // two zero bytes, and the final 0x0C comes from endPage.
        assertArrayEquals(bytes(0x1B, 0x68, 0x10, 3, 0, 0xA0, 0x40, 0x1B, 0x68, 0x10, 3, 0, 0, 0, 0x0C), out.toByteArray());

        out.reset();
        PrintEncoder i9000 = encoder(PRNx.PrinterType.I9000, bitmap(700, 1, false, 639, 640));
        // The I9000 clips the 700-pixel row to 80 bytes, which is 640 pixels. Pixel 639 is the
        // lowest bit of the last byte (0x01), and pixel 640 is dropped. The byte at index 3 is 81,
        // one more than the data bytes, just as the XL9800 row above has 3 before its two data
        // bytes.
        assertEquals(80, i9000.getByteWidth());
        i9000.printLine(0);
        byte[] row = out.toByteArray();
        assertEquals(5 + 80, row.length);
        assertEquals(81, row[3]);
        assertEquals(0x01, row[row.length - 1]);
    }

    @Test
    public void ws9900SendsARepeatedRowAsRepeatAndABlankRowShort() throws Exception {
        PrintEncoder ws = encoder(PRNx.PrinterType.WS9900, bitmap(8, 3, true, 0));
        for (int y = 0; y < 3; y++) ws.printLine(y);
        ws.endPage();
        // Row 0 goes out in full as 0x80. Row 1 equals it and is sent as the shorter 0x1B 0x68
        // 0x01 group. Blank row 2 is sent with a single zero byte, and this type ends the page
        // with 0x1B 0x76 0x0C.
        assertArrayEquals(bytes(0x1B, 0x68, 0x10, 2, 0, 0x80, 0x1B, 0x68, 0x01, 0x01, 0xFF,
                0x1B, 0x68, 0x10, 2, 0, 0, 0x1B, 0x76, 0x0C), out.toByteArray());
    }
}
