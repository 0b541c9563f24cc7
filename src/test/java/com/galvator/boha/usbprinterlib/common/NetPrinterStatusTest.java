/*
 * Checks two things about a NetPrinterStatus with null raw bytes. It must read back from a Parcel
 * consuming exactly what it wrote, so the int 7 written after it is still the next value read. Its
 * status of -52 must also not count as a success.
 */
package com.galvator.boha.usbprinterlib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetPrinterStatusTest {
    @Test
    public void statusWithoutRawBytesLeavesTheNextValuesOfItsParcelInPlace() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new NetPrinterStatus(-52, null), 0);
        parcel.writeInt(7);
        parcel.setDataPosition(0);
        NetPrinterStatus status = parcel.readParcelable(NetPrinterStatus.class.getClassLoader());
        assertEquals(7, parcel.readInt());
        assertFalse(status.isSuccess());
        parcel.recycle();
    }
}
