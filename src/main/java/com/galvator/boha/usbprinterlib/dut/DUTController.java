/*
 * Watches a USB device reached through UsbHubDut, keeps a status channel open to it, and turns
 * status changes into events for one weakly held listener. When the device attaches,
 * startStatusUpdate finds it, checks the USB permission, and picks the IN and OUT endpoints of
 * interface 0 to build a DeviceChannel. It then starts a DUTPullStatusThread that polls that
 * channel. The thread reports each status change and its own end back here on the main thread. An
 * end closes the channel and starts polling again, and each status change is decoded into button
 * press and release events. lastError records why the latest channel creation failed.
 */
package com.galvator.boha.usbprinterlib.dut;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.MemUtil;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.usbprint.UsbHubDut;

import java.lang.ref.WeakReference;

public class DUTController implements UsbHubDut.AttachListener, DUTPullStatusThread.Listener
{
    /**
     * Button bit masks in the status byte; a cleared bit means the button is held down.
     */
    public static final int BTN_CODE_NONE = 0;
    public static final int BTN_CODE_PWR = 0x40;    // 64
    public static final int BTN_CODE_CANCEL = 0x20; // 32
    public static final int BTN_CODE_INFO = 0x10;   // 16


    /**
     * Passed to Listener.onStatusChange; eventCode carries the button code for ButtonPressed and
     * ButtonReleased, and 0 otherwise.
     */
    public enum StatusCommand {
        Attached,
        Detached,
        Stopped,
        ButtonPressed,
        ButtonReleased,
    }

    public interface Listener {
        void onStatusChange(StatusCommand status, int eventCode);
    }

    private final UsbHubDut usbHub;
    private final UsbManager usbManager;
    private final android.content.Context context;

    /**
     * Reset to 0 by startStatusUpdate and set by createDeviceChannel whenever a step fails.
     */
    private int lastError=0;


    public DUTController(android.content.Context context, UsbHubDut usbHub) {
        if(context==null) throw  new AssertionError();
        if(usbHub==null) throw  new AssertionError();
        this.context = context;
        this.usbHub = usbHub;
        // Registers this controller for attach and detach callbacks from the hub.
        this.usbHub.setAttachListener(this);
        usbManager = (UsbManager) context.getSystemService(android.content.Context.USB_SERVICE);
    }


    /**
     * Held weakly, so the caller must keep its own strong reference or events stop silently once
     * the listener is collected.
     */
    private WeakReference<Listener> listenerRf;
    public void setListener(Listener ls) {
        if(ls==null) listenerRf=null;
        else listenerRf = new WeakReference<Listener>(ls);
    }
    
    public void onDestroy() {
        setListener(null);
        stopStatusUpdate();
    }

    /**
     * Doubles as a restart: it stops any running thread, closes the old channel, builds a fresh
     * one and starts a new thread named t1, t2 and so on.
     */
    public void startStatusUpdate() {
        lastError=0;

        stopStatusUpdate();
        if(dutDeviceChannel!=null){
            DUTPullStatusThread.closeConnection(dutDeviceChannel);
            dutDeviceChannel=null;
        }

        dutDeviceChannel = createDeviceChannel();
        if(dutDeviceChannel==null){
            log("cannot create channel");
            return;
        }

        dutThread = new DUTPullStatusThread(context, dutDeviceChannel);
        dutThread.setListener(this);
        dutThread.setName("t"+(++threadId));
        dutThread.start();
    }

    public void stopStatusUpdate() {
        if(dutThread!=null) {
            // Clearing the listener before interrupting means the old thread's final stop notice
            // reaches no one, so it cannot call statusDidStop and start yet another restart.
            dutThread.setListener(null);
            dutThread.interrupt();
            // .. we DON'T join
            dutThread = null;
        }
    }

    /**
     * Works only while a polling thread exists; otherwise the call is just logged.
     */
    public void turnPrinterOff() {
        if(dutThread==null){
            log("cannot power off, no thread");
            return;
        }

        dutThread.turnPrinterOff();
    }

    private DUTPullStatusThread dutThread;
    private int threadId=0;
    private DeviceChannel dutDeviceChannel;
    private DeviceChannel createDeviceChannel(){

        UsbDevice dutDevice = usbHub.findDutDevice();
        if(dutDevice == null){
            log("no dut found");
            lastError=PRNx.STAT_NO_DEVICE;
            return null;
        }

        // no permission yet: ask for it and give up for now
        boolean hasPermission = usbManager.hasPermission(dutDevice);
        // Permission is requested, but the result is not awaited, so this attempt fails; a later
        // startStatusUpdate, for example on the next attach, can succeed once permission is
        // granted.
        if(!hasPermission){
            log("no permission, try to get");
            usbHub.requestUsbPermission(dutDevice);
            lastError=PRNx.STAT_NO_USB_PERMISSION;
            return null;
        }

        // ---  set up interfaces and channels ---
        if (dutDevice.getInterfaceCount() < 1) {
            log("no interface");
            lastError=PRNx.STAT_WRONG_INTERFACE_NUMBER;
            return null;
        }

        UsbInterface USB_interface = dutDevice.getInterface(0);
        if (USB_interface==null) {
            log("no interface 0");
            lastError=PRNx.STAT_WRONG_INTERFACE_NUMBER;
            return null;
        }

        // --- Find IO endpoints - incoming and outgoing
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;

        // If several endpoints share a direction, the last one found wins.
        for(int j=0; j<USB_interface.getEndpointCount(); j++){
            UsbEndpoint p = USB_interface.getEndpoint(j);
            p.getAddress();
            int dir = p.getDirection();
            if( UsbConstants.USB_DIR_IN==dir){
               epIn=p;
            } else if(UsbConstants.USB_DIR_OUT==dir) {
               epOut=p;
            }
        }

        DeviceChannel dc = new DeviceChannel(usbManager, dutDevice, USB_interface, epIn, epOut);
        // A channel that fails its own isValid check is reported as missing endpoints.
        if(!dc.isValid()){
            lastError=PRNx.STAT_CANNOT_GET_ENDPOINTS;
            return null;
        }

        return dc;
    }

    @Override
    public void dutAttached(UsbDevice usbDev){
        log("dut_Attached");
        // Polling is restarted before the listener hears of the attach.
        startStatusUpdate();
        Listener ls = listenerRf==null?null:listenerRf.get();
        if(ls!=null) ls.onStatusChange(DUTController.StatusCommand.Attached,0);
    }

    @Override
    public void dutDetached(UsbDevice usbDev){
        log("dut_Detached");

        Listener ls = listenerRf==null?null:listenerRf.get();
        if(ls!=null) ls.onStatusChange(StatusCommand.Detached,0);
    }

    public boolean isStatusUpdating(){
        return dutThread!=null;
    }

    @Override
    public void statusDidStop(DUTPullStatusThread thread) {
        log("statusDidStop");

        this.dutThread=null;
        DUTPullStatusThread.closeConnection(dutDeviceChannel);
        dutDeviceChannel=null;
        startStatusUpdate();
        Listener ls = listenerRf==null?null:listenerRf.get();
        if(ls!=null) ls.onStatusChange(StatusCommand.Stopped,0);
    }

    @Override
    public void statusDidUpdate(DUTPullStatusThread thread, long oldVal, long newVal) {
        int btnNow = BtnDecode(newVal);
        int btnLast = BtnDecode(oldVal);

        switch(btnNow){
            default: break;
            case DUTController.BTN_CODE_PWR:
                if(dutThread!=null){
                    dutThread.turnPrinterOff();
                }
                break;
        }

        Listener ls = listenerRf==null?null:listenerRf.get();
        if(ls!=null){
            if(btnNow!=DUTController.BTN_CODE_NONE)  ls.onStatusChange(StatusCommand.ButtonPressed, btnNow);
            else if(btnLast!=DUTController.BTN_CODE_NONE) ls.onStatusChange(StatusCommand.ButtonReleased,btnLast); // release last code
        }
    }

    // buttons are active low in byte 2 of the status
    private static int BtnDecode(long newVal){
        byte[] buf4b = MemUtil.Long2Buf4(newVal);
        int buttonByte = buf4b[2];

        int btn;
        if((buttonByte&BTN_CODE_PWR)==0) btn= DUTController.BTN_CODE_PWR;
        else if((buttonByte&BTN_CODE_CANCEL)==0) btn= DUTController.BTN_CODE_CANCEL;
        else if((buttonByte&BTN_CODE_INFO)==0) btn=  DUTController.BTN_CODE_INFO;
        else btn= DUTController.BTN_CODE_NONE;
        return btn;
    }

    // --------------------------------------------------------------------
    private static void log(String msg){
        Log.d("DUTController", msg);
    }
}
