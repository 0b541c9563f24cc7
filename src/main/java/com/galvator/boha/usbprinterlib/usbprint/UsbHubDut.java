/*
 * Extends UsbHub with one extra device, the DUT, matched by DEVICE_VID and DEVICE_PID_DUT, which
 * counts as supported and so takes part in attach handling and permission requests. Each
 * overridden hook updates deviceDUT and dutHasPermission before the base handler and tells an
 * AttachListener afterwards. The PRID map is reordered.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.galvator.boha.usbprinterlib.common.PRNx;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbHubDut extends UsbHub {

  /**
   * Held weakly, so the hub does not keep the listener reachable; once it is collected, events are
   * skipped.
   */
  private WeakReference<AttachListener> attachListenerRf;

  @Override
  public void onDestroy() {
    setAttachListener(null);
    super.onDestroy();
  }

  /**
   * Last DUT seen and whether permission was held when it was recorded; both are cleared on
   * detach.
   */
  private UsbDevice  deviceDUT;
  private boolean dutHasPermission = false;



  public void setAttachListener(AttachListener attachListener) {
    this.attachListenerRf = (attachListener == null) ? null : (new WeakReference<>(attachListener));
  }



  protected static boolean isDUT(final int vid, final int pid) {
    return (vid == PRNx.Device.DEVICE_VID) && (pid == PRNx.Device.DEVICE_PID_DUT);
  }

  protected static boolean isDUT(final UsbDevice device) {
    return device == null ? false : isDUT(device.getVendorId(), device.getProductId());
  }

  // =================== attach / detach DUT ===========================

  public UsbHubDut(final Context context) {
    super(context);
  }

  @Override
  protected void onUsbDevAttached(final UsbDevice device) {
    // dutAttached fires here only if permission is already held; otherwise the base handler
    // requests it and the grant path reports the attach.
    boolean isDutAttached = false;
    if (isDUT(device)) {
      setDut(device);
      isDutAttached = dutHasPermission;
    }
    super.onUsbDevAttached(device);

    if (isDutAttached) {

      AttachListener attachListener;
      if (attachListenerRf == null) {
        attachListener = null;
      } else {
        attachListener = attachListenerRf.get();
      }

      if (attachListener != null) {
        attachListener.dutAttached(deviceDUT);
      }
    }
  }

  @Override
  protected void onUsbDevDetached(final UsbDevice device) {
    boolean isDutDetached = false;
    // Every DUT detach is reported with the detached device, after the base handler has cleared it
    // from the permission queue.
    if (isDUT(device)) {
      setDut(null);
      isDutDetached = true;
    }
    super.onUsbDevDetached(device);

    if (isDutDetached) {
      AttachListener attachListener = attachListenerRf != null ? attachListenerRf.get() : null;
      if (attachListener != null) {
        attachListener.dutDetached(device);
      }
    }
  }

  @Override
  protected void onUsbPermissionGranted(final UsbDevice device) {
    // Reports dutAttached only when permission goes from absent to held, so a denial or a repeated
    // grant stays silent.
    boolean updateListener = false;
    if (isDUT(device)) {
      final boolean hadPerm = dutHasPermission;
      setDut(device);
      updateListener = !hadPerm && dutHasPermission;
    }

    super.onUsbPermissionGranted(device);

    if (updateListener) {
      AttachListener attachListener;
      if (attachListenerRf == null) {
        attachListener = null;
      } else {
        attachListener = attachListenerRf.get();
      }

      if (attachListener != null) {
        attachListener.dutAttached(device);
      }
    }

  }

  // =================== regular dev processing =========================

  @Override
  protected boolean isDeviceSupported(UsbDevice device) {
    // Counting the DUT as supported lets the base attach, detach and permission code handle it,
    // while isPrinter stays false for it, so listAllPrinters and addDevice skip it.
    if (device == null) {
      return false;
    }
    return isPrinter(device) || isDUT(device);
  }

  public interface AttachListener {

    void dutAttached(UsbDevice usbDevice);

    void dutDetached(UsbDevice usbDevice);
  }

  public UsbDevice findDutDevice() {
    // Returns the first attached DUT, with or without permission, querying the USB service itself;
    // null if the service or the device is missing.
    UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    if (usbManager == null) {
      log("Err: no usb manager");
      return null;
    }
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
      UsbDevice device = deviceIterator.next();
      if (isDUT(device)) {
        return device;
      }
    }
    return null;

  }

  private void setDut(UsbDevice device) {
    // Null clears both fields; a device that is not a DUT leaves them unchanged.
    if (device == null) {
      deviceDUT = null;
      dutHasPermission = false;
      return;
    }

    if (isDUT(device)) {
      UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

      deviceDUT = device;
      dutHasPermission = usbManager.hasPermission(device);
    }

  }

  // ======================== PRID =================================================

  @Override
  protected Map<Integer, PRNx.PrinterType> createMapPRID() {
    // Same keys as the base map with the types at 0 and 4 swapped, so PRID 0 and 4 select
    // different printers here.
    Map<Integer, PRNx.PrinterType> map = new HashMap<>();
    map.put(0x0, PRNx.PrinterType.WS9900);
    map.put(0x2, PRNx.PrinterType.I9000);
    map.put(0x4, PRNx.PrinterType.XL9800);
    return map;
  }

}
