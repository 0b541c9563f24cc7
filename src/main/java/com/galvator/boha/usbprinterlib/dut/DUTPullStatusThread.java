/*
 * Runs on a background thread that polls a USB device for status through a DeviceChannel. It opens
 * and configures the connection, then writes a one-byte request and reads up to 64 bytes every 150
 * ms until it is interrupted or a transfer fails. Each reply becomes a 4-byte status value. The
 * first value is kept as a baseline, and each later change is posted to the listener on the main
 * looper, followed by a final stop notice after the connection closes. Open and close both lock
 * the channel's sync object, so DUTController can close the same channel from another thread.
 */
package com.galvator.boha.usbprinterlib.dut;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.MemUtil;
import com.galvator.boha.usbprinterlib.common.PRNx;

import java.lang.ref.WeakReference;

public class DUTPullStatusThread extends Thread
{
    /**
     * Each bulk transfer can block this long, so one poll can take about 3000 + 3000 + 150 ms in
     * the worst case.
     */
    final static int TIMEOUT=3000; //ms
    final static long PULL_PERIOD=150; // ms

    private WeakReference<Listener> listenerRf;

    public interface Listener {
        void statusDidUpdate(DUTPullStatusThread thread, long prevStatus, long newStatus);
        void statusDidStop(DUTPullStatusThread thread);
    }

    private final Context context;
    private final Handler mainHandler;
    private final DeviceChannel dc;

    public void setListener(Listener listener) {
        listenerRf = (listener==null) ? null : new WeakReference<Listener>(listener);
    }

    public DUTPullStatusThread(Context context, DeviceChannel dc){
        if (dc==null) throw new AssertionError();
        if (!dc.isValid()) throw new AssertionError();
        this.context = context;
        // Listener callbacks are posted through this handler, so they run on the main thread;
        // context must be non-null to reach the main looper.
        this.mainHandler = new Handler(context.getMainLooper());
        this.dc = dc;
        resetStatus();
    }

    public void turnPrinterOff(){
        // not implemented, does nothing
    }
    
    @Override
    public void run(){
        log("run-in:");
        // Resetting here makes the first reply of every run the new baseline rather than a change.
        resetStatus();

        // open
        DeviceChannel devChannel = openConnection();
        // openConnection returns the channel even on failure, with lastError set and
        // usbDevConnection left null. A failed open therefore returns here before postStopStatus,
        // and the listener gets no statusDidStop for this run.
        UsbDeviceConnection connection = devChannel!=null ? devChannel.usbDevConnection : null;
        if(connection==null){
            log("run-out, no connection, stop");
            return;
        }

        // long boring loop
        loopOnConnection(connection);

        // close
        closeConnection();

        postStopStatus();
        log("run-out");
    }

    private void loopOnConnection(UsbDeviceConnection connection){
        if(connection==null){
            log("run-out, no connection, stop");
            return;
        }

        // An interrupt that lands during sleep throws and is caught below, so the loop ends within
        // one period at most.
        for(long iLoop=0; !isInterrupted(); ++iLoop){

            // ask for status
            int rc = pullDutStatus(connection, iLoop);
            if(rc!=0){
                //err happened
                log("err interrupt B ("+iLoop+")");
                break;
            }


            if(isInterrupted()){
                log("interrupted-2");
                break;
            }

            try{
                sleep(PULL_PERIOD);
            }
            catch(Exception x){
                log("break");
                break;
            }
        }
    }

    private int pullDutStatus(UsbDeviceConnection connection, long iLoop){

        if(connection==null){
            log("null connection, skip job");
            return PRNx.STAT_CANNOT_CONNECT;
        }

        //choose command to send
        byte[] INFO_request = new byte[1];
        INFO_request[0] = (byte) 0x81; // status request

        try{
            // Only a negative count counts as a failure; a short or zero-length write is accepted.
            int nWr = connection.bulkTransfer(dc.epOut, INFO_request, INFO_request.length, TIMEOUT);

            if(nWr < 0){
                log("err bulk write");
                return PRNx.STAT_CANNOT_WRITE;
            }

        }
        catch(Exception x){
            log("wr err: "+x.getMessage());
            return PRNx.STAT_CANNOT_WRITE;
        }

        // responsefrom printer
        try{
            int MAX_ANSWER_BUFFER_SIZE = 64;
            byte[] inputBuffer = new byte[MAX_ANSWER_BUFFER_SIZE];

            // The buffer is allocated fresh for each poll, so bytes past a short reply stay zero
            // when the status is built from it.
            int nRd = connection.bulkTransfer(dc.epIn, inputBuffer, inputBuffer.length, TIMEOUT);
            if(nRd<0){
                log("err bulk read");
                return PRNx.STAT_CANNOT_READ;
            }

            postResultStatus(inputBuffer, nRd);   // bytes_read

            return 0;
        }
        catch(Exception x){
            log("rd err: "+x.getMessage());
            return PRNx.STAT_CANNOT_READ;
        }
    }

    private DeviceChannel openConnection(){
        // Locking dc.sync keeps this open from interleaving with a static closeConnection called
        // from DUTController.
        synchronized (dc.sync) {
            return openConnection(dc);
        }
    }

    // --- my private routines
    private static DeviceChannel openConnection(DeviceChannel dc) {

        if( dc==null || !dc.isValid()){
            logs("Open: invalid channel");
            dc.lastError = PRNx.STAT_WRONG_ARGUMENT;
            return dc;
        }

        // An already open connection is left in place, and run goes on to use it.
        if( null!=dc.usbDevConnection ){
            logs("Open: conn already open");
            dc.lastError=PRNx.STAT_CONN_ALREADY_OPEN;
            return dc;
        }
        boolean hasPermission = dc.usbManager.hasPermission(dc.device);
        if(!hasPermission) {
            logs("Open: no permission");
            dc.lastError=PRNx.STAT_NO_USB_PERMISSION;
            return dc;
        }

        // The steps run in order: open the device, set configuration 0, then claim the interface.
        // Each failure after the open closes the connection, so it is stored only when every step
        // succeeds.
        UsbDeviceConnection connection = dc.usbManager.openDevice(dc.device);
        if(connection==null){
            logs("Open: cannot connect");
            dc.lastError=PRNx.STAT_CANNOT_OPEN_DEVICE;
            return dc;
        }
        if(dc.device.getConfigurationCount()<1){
            logs("zero config");
            connection.close();
            dc.lastError=PRNx.STAT_CANNOT_CONFIG_INTERFACE;
            return dc;
        }
        UsbConfiguration config = dc.device.getConfiguration(0);
        if(config==null){
            logs("no config");
            connection.close();
            dc.lastError=PRNx.STAT_CANNOT_CONFIG_INTERFACE;
            return dc;
        }
        boolean okset=connection.setConfiguration(config);
        if(!okset){
            logs("cannot set config");
            connection.close();
            dc.lastError=PRNx.STAT_CANNOT_CONFIG_INTERFACE;
            return dc;
        }
        // Passing force true lets Android detach a kernel driver that holds the interface.
        boolean claimed = connection.claimInterface( dc.usbInterface, /*force=*/true );
        if(!claimed) {
            logs("Open: if not claimed");
            connection.close();
            dc.lastError=PRNx.STAT_CANNOT_CLAIM_INTERFACE;
            return dc;
        }
        dc.usbDevConnection = connection;
        return dc;
    }
    
    public void closeConnection(){
        closeConnection(dc);
    }

    /**
     * Static, so DUTController can close a channel without holding a thread. It releases the
     * interface, then closes the connection and nulls it, so repeat calls do nothing.
     */
    public static void closeConnection(DeviceChannel dc){
        if(dc==null){
            logs("closeConnection: null channel, skip");
            return;
        }

        synchronized (dc.sync) {
            if( null!=dc.usbDevConnection){
                boolean okrel = dc.usbDevConnection.releaseInterface(dc.usbInterface);
                if(!okrel){
                    logs("closeConnection: cannot release if");
                }
                dc.usbDevConnection.close();
                dc.usbDevConnection=null;
            }
        }
    }


    /**
     * Both are read and written only on the polling thread.
     */
    private long lastStatus;
    private boolean hasLastStatus;

    private void postResultStatus(byte[] bf, int sz){
        setLastStatus(MemUtil.Buf2Long4(bf));
    }

    private void resetStatus(){
        lastStatus=0;
        hasLastStatus=false;
    }

    // the first status is only stored; later changes are posted to the listener on the main thread
    private void setLastStatus(final long newVal){
        if(!hasLastStatus){
            hasLastStatus=true;
            this.lastStatus=newVal;
            return;
        }

        if(lastStatus!=newVal)
        {
            // The old value is captured before it is overwritten so the posted callback receives
            // the pair. Replies A, A, B post one update, (A, B).
            final long oldVal = lastStatus;
            lastStatus=newVal;

            Listener ls = listenerRf==null?null:listenerRf.get();
            if(ls!=null) {
                // The listener is captured now, so an update already posted is still delivered
                // even if setListener(null) is called later.
                final Listener listenerCopy = ls;
                final DUTPullStatusThread thread = this;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listenerCopy.statusDidUpdate(thread, oldVal, newVal);
                    }
                });
            }
        }
    }

    /**
     * Called after closeConnection, so when the listener runs the connection is already closed.
     */
    private void postStopStatus(){
        Listener ls = listenerRf==null?null:listenerRf.get();
        if(ls!=null) {
            final Listener listenerCopy = ls;
            final DUTPullStatusThread thread = this;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listenerCopy.statusDidStop(thread);
                }
            });
        } else {
            log("postStopStatus: no listener");
        }
    }

    private void log(String msg){
        Log.d("DUTThread."+getName(), msg);
    }
    private static void logs(String msg){
        Log.d("DUTThread", msg);
    }

}
