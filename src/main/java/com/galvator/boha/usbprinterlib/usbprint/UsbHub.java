/*
 * Tracks USB printers, asks the user for USB permission one device at a time, and lets a caller
 * block until a printer is usable. The object itself is the BroadcastReceiver for both the
 * permission result and attach/detach events; onReceive dispatches to overridable hooks and then
 * calls updateWait to wake a waiting thread. Permission requests are serialized through
 * devAskingPermission and the waitingPermissionDevices queue: a request made while one is pending
 * is queued, and each permission result starts the next. Printers are also addressed by PRID, a
 * small number mapped to a printer type through mapPRID, with its low bit ignored.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.UsbDev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UsbHub extends BroadcastReceiver {

  /**
   * Action of the PendingIntent given to requestPermission and of the first receiver filter, so
   * the answer to each permission dialog arrives in onReceive.
   */
  protected final static String ACTION_USB_PERMISSION = "transact.boha.printer.USB_PERMISSION";




  /**
   * With PRNx.Device.DEVICE_VID these make isPrinter true; getCount, getDeviceWithPRID and
   * requestPermissions go by PrinterType.fromVidPid instead.
   */
  protected static final List<Integer> DEVICE_PIDs = Arrays.asList(PRNx.Device.DEVICE_PID_ITHACA9000, PRNx.Device.DEVICE_PID_XL9800, PRNx.Device.DEVICE_PID_WS9900);

  protected static int debugLevel = 0;

  protected final UsbManager     usbManager;
  protected final Context        context;
  /**
   * Built by createMapPRID from the constructor, so an override runs before subclass fields are
   * initialized and must not rely on them.
   */
  protected final Map<Integer, PRNx.PrinterType> mapPRID;

  protected final PendingIntent permissionIntent;
  /**
   * Requests made while another is pending, in arrival order and without duplicates;
   * onUsbPermissionGranted starts the head entry.
   */
  protected       List<UsbDev> waitingPermissionDevices = new ArrayList<>();
  /**
   * Device whose permission request is pending, or null; while non-null, requestUsbPermission
   * queues instead of asking the system.
   */
  protected       UsbDev devAskingPermission = null;
  /**
   * Non-null only while a waitFor call is blocked; updateWait notifies it.
   */
  private         Object syncToken = null; // for waitFor()

  /**
   * PRID that waitFor is waiting on, or -1 when none.
   */
  private int waitPRID = -1;



  /**
   * Throws AssertionError without a USB service. Registers this object twice, for the permission
   * action and for attach/detach; unregisterReceiver in onDestroy removes both registrations.
   */
  public UsbHub(final Context cx) {
    this.context = cx;
    this.mapPRID = createMapPRID();

    this.usbManager = (UsbManager) cx.getSystemService(Context.USB_SERVICE);
    if (usbManager == null) {
      throw new AssertionError();
    }

    Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(cx.getPackageName());
    // Explicit, so only this app receives it, and mutable so the system can add EXTRA_DEVICE to
    // the permission result it broadcasts.
    this.permissionIntent = PendingIntent.getBroadcast(cx, 0, intent, PendingIntent.FLAG_MUTABLE);
    IntentFilter filterPermission = new IntentFilter(ACTION_USB_PERMISSION);
    // From API 33 the export flag is passed; not exported keeps other apps from sending these
    // actions to this receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      cx.registerReceiver(this, filterPermission, Context.RECEIVER_NOT_EXPORTED);
    } else {
      cx.registerReceiver(this, filterPermission);
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      cx.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      cx.registerReceiver(this, filter);
    }

  }

  public void onDestroy() {
    context.unregisterReceiver(this);
  }

  // =================  INTENT ===================================

  @Override
  public void onReceive(final Context context, final Intent intent) {


    final String action = intent.getAction();
    final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    log("onReceive:" + action + "; " + usbDevice2str(device));

    switch (action) {
      case ACTION_USB_PERMISSION:
        // Runs for every permission result, granted or denied. Permission and attach events can
        // bring the awaited printer online, so both are followed by updateWait; detach cannot.
        onUsbPermissionGranted(device);
        updateWait();
        break;

      case UsbManager.ACTION_USB_DEVICE_ATTACHED:
        onUsbDevAttached(device);
        updateWait();
        break;

      case UsbManager.ACTION_USB_DEVICE_DETACHED:
        onUsbDevDetached(device);
        break;

      default:
        log("onReceive: Warning: undefined action: " + action);
        break;

    }
  }

  // ============================ Public ====================================

  public ArrayList<UsbDevice> listAllPrinters() {
    // Attached devices that pass isPrinter, with or without permission.
    ArrayList<UsbDevice> allDevInfo = new ArrayList<>();
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
      UsbDevice usbDevice = deviceIterator.next();
      if (isPrinter(usbDevice)) {
        allDevInfo.add(usbDevice);
      }
    }
    return allDevInfo;
  }

  /**
   * Returns the first attached device whose type's PRID equals fixPRID(PRID): PRID 3 becomes 2 and
   * matches a device whose type is under key 2. An unmapped type gets 0x10, so with MASK at 0xFE
   * only PRID 16 or 17 reaches it. Null when nothing matches.
   */
  public UsbDevice getDeviceWithPRID(final int PRID) {
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
      UsbDevice usbDevice = deviceIterator.next();
      PRNx.PrinterType pt = PRNx.PrinterType.fromVidPid(usbDevice.getVendorId(), usbDevice.getProductId());
      if (pt == null) continue;
      int prid = getFirstPRID(pt);
      if (fixPRID(PRID) == prid) {
        return usbDevice;
      }
    }
    return null;
  }

    public boolean isValid(int PRID) {
      UsbDevice usbDevice = getDeviceWithPRID(PRID);
    return (usbDevice != null);
  }

  public boolean isOnline(int PRID) {
    // Online means attached and this app holds USB permission for it.
    UsbDevice usbDevice = getDeviceWithPRID(PRID);
    if (usbDevice == null) {
      return false;
    }
    return usbManager.hasPermission(usbDevice);
  }


  // Returns at once if the printer is online, otherwise waits until updateWait sees it online or
  // the timeout passes
  public void waitFor(int PRID, long timeoutMs) {
    // Only one wait at a time; a second call while another is blocked returns at once.
    if (null != syncToken) {
      log("already waiting");
      return;
    }

    if (isOnline(PRID)) return;

    waitPRID = PRID;
    syncToken = new Object();
    try {
      synchronized (syncToken) {
        // A timeout of 0 waits until notified, since Object.wait(0) has no time limit; an
        // interrupt ends the wait early and clears the thread's interrupt status.
        syncToken.wait(timeoutMs);
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    syncToken = null;
    waitPRID = -1;
  }

  private void updateWait() {
    // Reads the token once, so the null check and the synchronized block use the same object even
    // if waitFor clears the field meanwhile.
    Object token = syncToken;
    if (token == null) {
      return;
    }
    if (-1 == waitPRID) return;
    if (isOnline(waitPRID)) {
      synchronized (token) {
        token.notify();
      }
    }
  }






  // ==================  resources ======================
  public int getCount() {
    // Counts attached devices that fromVidPid recognizes, with or without permission.
    int count = 0;
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
      UsbDevice usbDevice = deviceIterator.next();
      PRNx.PrinterType pt = PRNx.PrinterType.fromVidPid(usbDevice.getVendorId(), usbDevice.getProductId());
      if (pt != null) {
        count++;
      }
    }
    return count;
  }


  // ======================== PRID =================================================

  protected static int MASK = 0xFE;

  /**
   * Clears bit 0 and every bit above bit 7: 5 becomes 4 and 0x103 becomes 2, so an odd PRID
   * selects the same printer as the even one below it.
   */
  public static int fixPRID(int PRID) {
    return MASK & PRID;
  }

  protected Map<Integer, PRNx.PrinterType> createMapPRID() {
    // Keys are even because fixPRID never yields an odd value.
    Map<Integer, PRNx.PrinterType> map = new HashMap<>();
    map.put(0x0, PRNx.PrinterType.XL9800);
    map.put(0x2, PRNx.PrinterType.I9000);
    map.put(0x4, PRNx.PrinterType.WS9900);
    return map;
  }

  protected int getFirstPRID(UsbDevice usbDevice) {
    if (usbDevice == null) {
      return -1;
    }
    PRNx.PrinterType pt = PRNx.PrinterType.fromVidPid(usbDevice.getVendorId(), usbDevice.getProductId());
    return getFirstPRID(pt);
  }

  public int getFirstPRID(PRNx.PrinterType printerType) {
    // Returns -1 for a null type, the key mapped to this type, or 0x10 when it is unmapped; if a
    // type had several keys, HashMap iteration order would decide.
    if (printerType == null) {
      return -1;
    }
    for (int n : mapPRID.keySet()) {
      PRNx.PrinterType pt = mapPRID.get(n);
      if (pt != null && pt == printerType) {
        return n;
      }
    }
    return 0x10;
  }

  // ------------------------ USB ----------------------------------------

  protected void onUsbDevAttached(UsbDevice device) {
    log("Attached:" + usbDevice2str(device));
    // Unsupported and null devices are ignored; a supported device without permission gets a
    // request, queued if another is pending.
    final boolean isSupported = isDeviceSupported(device);
    if (!isSupported) {
      return;
    }
    if (device == null) {
      return;
    }

    if (isPrinter(device)) {
      addDevice(device);
    }
    if (!hasPermission(device)) {
      requestUsbPermission(device);
    }
  }

  protected void onUsbDevDetached(final UsbDevice device) {
    final boolean isSupported = isDeviceSupported(device);
    final boolean isPrn = isPrinter(device);

    log("Detached:" + usbDevice2str(device));
    if (!isSupported) {
      return;
    }

    if (isPrn) {
      removeDevice(device);
    }
    // The detached device leaves the pending slot and the queue, as judged by UsbDev.equals, so
    // new requests are no longer held back by it.
    UsbDev ddev = UsbDev.fromUsbDevice(device);

    if (devAskingPermission != null) {
      if (devAskingPermission.equals(ddev)) {
        devAskingPermission = null;
      }
    }

    if (waitingPermissionDevices.contains(ddev)) {
      waitingPermissionDevices.remove(ddev);
    }

  }


  /**
   * Finds the attached UsbDevice matching a stored UsbDev, or null once it is gone.
   */
  protected UsbDevice findUsbDevice(UsbDev ddev) {
    if (ddev == null) {
      return null;
    }
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
      UsbDevice usbDevice = deviceIterator.next();
      if (ddev.equalsToUsbDevice(usbDevice)) {
        return usbDevice;
      }
    }
    return null;
  }


  protected boolean isDeviceSupported(final UsbDevice device) {
    return isPrinter(device);
  }

  protected static boolean isPrinter(final UsbDevice device) {
    if (device == null) {
      return false;
    }
    return device.getVendorId() == PRNx.Device.DEVICE_VID
      && DEVICE_PIDs.contains(device.getProductId());
  }

  protected boolean hasPermission(final UsbDevice device) {
    boolean hasPerm = false;
    if (device != null) {
      hasPerm = usbManager.hasPermission(device);
    }
    return hasPerm;
  }

  protected void addDevice(final UsbDevice device) {
    if (device == null) {
      return;
    }
    final boolean isPrn = isPrinter(device);
    if (!isPrn) {
      return;
    }
    log("addDevice:" + usbDevice2str(device));
  }

  protected void removeDevice(final UsbDevice device) {
    if (device == null) {
      return;
    }
    final boolean isPrn = isPrinter(device);
    if (!isPrn) {
      return;
    }
    log("removeDevice:" + usbDevice2str(device));
  }

  protected void onUsbPermissionGranted(final UsbDevice device) {
    if (device == null) {
      log("Error: null device");
      return;
    }

    UsbDev ddev = UsbDev.fromUsbDevice(device);
    if (devAskingPermission != null) {
      if (devAskingPermission.equals(ddev)) {
        devAskingPermission = null;
      }
    }
    if (waitingPermissionDevices.contains(ddev)) {
      waitingPermissionDevices.remove(ddev);
    }

    int pRequestCount = 0;

    // if the queue is not empty get next
    if (!waitingPermissionDevices.isEmpty()) {
      UsbDev nextDev = waitingPermissionDevices.get(0);
      waitingPermissionDevices.remove(0);
      UsbDevice nextDevice = findUsbDevice(nextDev);
      if (nextDevice != null) {
        requestUsbPermission(nextDevice);
        pRequestCount++;
      }
    }

    boolean isGranted = hasPermission(device);
    if (!isGranted) {
      showPermissionWarningDialog(device);
    }

    // When a grant leaves the queue with no request, every printer still lacking permission is
    // asked for. After a denial it is not, so the denied printer is not asked again at once.
    if (0 == pRequestCount && isGranted) {
      List<UsbDevice> all = listAllPrinters();
      if (all == null || all.size() == 0) {
        return;
      }
      // The first device lacking permission takes the pending slot; requestUsbPermission queues
      // the rest to be asked one by one.
      for (UsbDevice anotherDev : all) {
        if (!isPrinter(anotherDev)) {
          continue;
        }
          if (!usbManager.hasPermission(anotherDev)) {
            requestUsbPermission(anotherDev);
            pRequestCount++;
          }
      }
    }
  }

  /**
   * Asks for each attached device that fromVidPid recognizes and that lacks permission, returning
   * one bracketed ID line per device asked, or an empty string.
   */
  public String requestPermissions() {
    String resultString="";
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
      UsbDevice usbDevice = deviceIterator.next();
      PRNx.PrinterType pt = PRNx.PrinterType.fromVidPid(usbDevice.getVendorId(), usbDevice.getProductId());
      if (null == pt) {
        continue;
      }
      if (!hasPermission(usbDevice)) {
        requestUsbPermission(usbDevice);
        resultString+=getDeviceVPD(usbDevice)+"\n";
      }
    }
    return resultString;
  }

    /**
     * Null for a null device, otherwise four hex digits each: vendor 0x1a and product 0x2b give
     * [001a:002b].
     */
    public static String getDeviceVPD(UsbDevice usbDevice) {
        return (usbDevice == null) ? null : String.format("[%04x:%04x]", usbDevice.getVendorId(), usbDevice.getProductId());
    }
  /**
   * Throws AssertionError on null. While a request is pending the device is queued once and the
   * call returns; otherwise it becomes the pending device and the system is asked, with the answer
   * coming as an ACTION_USB_PERMISSION broadcast.
   */
  public void requestUsbPermission(UsbDevice usbDevice) {
    if (usbDevice == null) {
      throw new AssertionError();
    }

    log("requestUsbPermission: " + usbDevice2str(usbDevice));
    if (usbDevice == null) {
      return;
    }

    UsbDev ddev = UsbDev.fromUsbDevice(usbDevice);
    // if permisiion is on process, add to waiting queue
          if (devAskingPermission != null) {
      if (!waitingPermissionDevices.contains(ddev)) {
        waitingPermissionDevices.add(ddev);
      }
      log("getUsbPermission: skip (" + waitingPermissionDevices.size() + ")");
      return;
    }
    devAskingPermission = ddev;
    log("rq-perm");
    usbManager.requestPermission(usbDevice, this.permissionIntent);
  }

  private void showPermissionWarningDialog(UsbDevice device) {
  }


  // CONVERT



  protected String usbDevice2str(UsbDev udev) {
    return (udev == null) ? "<null dev>" : udev.toString();
  }

  protected String usbDevice2str(final UsbDevice usbDevice) {
    if (usbDevice == null) {
      return "<null udev>";
    }

    // Gives text like udev[001a:002b]  prn(+)  perm(-), or (not supported) after the IDs; support
    // is the overridable isDeviceSupported, so a subclass may print prn(-).
    final StringBuilder sb = new StringBuilder("udev");

    sb.append(String.format("[%04x:%04x] ", usbDevice.getVendorId(), usbDevice.getProductId()));

    final boolean isSupp = isDeviceSupported(usbDevice);
    if (isSupp) {
      final boolean hasPerm = hasPermission(usbDevice);
      final boolean isPrn = isPrinter(usbDevice);

      sb.append(" prn(").append(isPrn ? "+" : "-").append(") ");
      sb.append(" perm(").append(!hasPerm ? "-" : "+").append(")");
    } else {
      sb.append("(not supported)");
    }

    return sb.toString();
  }





  public static void setDebugLevel(int level) {
    debugLevel = level;
  }

  protected static void log2(String text) {
    if (UsbHub.debugLevel >= 2) {
      Log.d("UsbHub", text);
    }
  }

  protected static void log(String text) {
    Log.d("UsbHub", text);
  }

}
