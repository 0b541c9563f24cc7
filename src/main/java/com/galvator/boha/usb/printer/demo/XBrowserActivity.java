/*
 * Activity that lists the network services found by a NetServiceManager browse in a RecyclerView
 * and stores the user's chosen service name in AppSettings. onCreate builds the adapter and starts
 * browsing, onPause stops browsing and onDestroy drops the manager; the tap handlers let buttons
 * create, start, stop or destroy it by hand. Every lifecycle step, tap and service callback ends
 * in updatePrintersInfo, which rereads the manager's service lists and refreshes the status text
 * and the list. The shared state is netServiceManager, where null means no manager exists and
 * every helper checks that first.
 */
package com.galvator.boha.usb.printer.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.wireless.managers.IConnectionCallback;
import com.galvator.boha.usbprinterlib.wireless.managers.NetServiceDescriptor;
import com.galvator.boha.usbprinterlib.wireless.managers.NetServiceManager;

import java.util.Collection;

import transact.boha.usb.printer.demo.R;

public class XBrowserActivity extends Activity implements IConnectionCallback {

    private NetServiceManager netServiceManager;
    private ServiceAdapter mServiceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_browser);

        final AppSettings settings = AppSettings.createSharedInstance(getApplicationContext());

        mServiceAdapter = new ServiceAdapter(this) {

        };
        // The saved selection is applied before any services arrive, so the adapter can mark the
        // matching row once browsing fills the list.
        mServiceAdapter.setSelectedServiceName(settings.getSelectedServiceName());
        mServiceAdapter.setSelectorListener(new ServiceAdapter.SelectorListener() {
            @Override
            public void onSelectionChanged(String serviceName) {
                log("Selected: " + serviceName);
                settings.setSelectedServiceName(serviceName);
                // Reads the value back right after storing it and logs both, so the log shows
                // whether the write round-trips through AppSettings.
                String storedName = settings.getSelectedServiceName();
                log("1. " + serviceName);
                log("2. " + storedName);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mServiceAdapter);

        startNetManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only refreshes the display; it does not call startNetManager, so after onPause the
        // status reads "not browsing" until a start tap.
        updatePrintersInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopNetManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyNetManager();
    }

    public void tapCreateNetManager(View v) {
        createNetManager();
        updatePrintersInfo();
    }

    public void destroyNetManager(View v) {
        destroyNetManager();
    }

    public void tapStartNetManager(View v) {
        startNetManager();
    }

    public void tapStopNetManager(View v) {
        stopNetManager();
    }

    /**
     * Creates the manager on first use, so a start tap works even after destroy has cleared it.
     */
    private void startNetManager() {
        if (netServiceManager == null) {
            createNetManager();
        }
        // Browses in Auto mode, with the remaining config arguments passed as null and zero.
        IWirelessConfig wConfig = new WirelessConfig(null, 0, IWirelessConfig.Mode.Auto, 0);
        netServiceManager.startBrowse(wConfig);
        updatePrintersInfo();
    }

    /**
     * Stops browsing before dropping the reference, and a second call only logs, so destroy is
     * safe to repeat from both onDestroy and the button.
     */
    private void destroyNetManager() {
        if (netServiceManager == null) {
            log("already destroyed, skip");
            return;
        }
        netServiceManager.stopBrowse();
        netServiceManager = null;
        updatePrintersInfo();
    }

    /**
     * Unlike destroy, this keeps the manager object, so a later start reuses it and its service
     * lists stay readable.
     */
    public void stopNetManager() {
        if (netServiceManager == null) {
            log("null manager, skip");
            return;
        }
        netServiceManager.stopBrowse();
        updatePrintersInfo();
    }

    private void createNetManager() {
        if (netServiceManager != null) {
            log("already created, skip");
            return;
        }
        // Debug level is set before construction so the new manager is built with it.
        NetServiceManager.setDebugLevel(1);
        // The activity is both the context and the IConnectionCallback, which routes the didFind,
        // didLose and didUpdate callbacks below back into this class.
        netServiceManager = new NetServiceManager(this, this);

        updatePrintersInfo();
    }

    /**
     * Status text shows found and resolved counts; with 3 services found and 2 resolved while
     * browsing it reads "NetServiceManager is browsing (3:2)". With no manager the list is
     * emptied.
     */
    private void updatePrintersInfo() {
        TextView infoTxt = (TextView) findViewById(R.id.info_txt);

        if (netServiceManager == null) {
            infoTxt.setText("NetServiceManager is null");
            mServiceAdapter.clear();
        } else {
            Collection<NetServiceDescriptor> services = netServiceManager.getAllServices();
            Collection<NetServiceDescriptor> resolvedServices = netServiceManager.getResolvedServices();
            if (netServiceManager.isBrowsing()) {
                infoTxt.setText("NetServiceManager is browsing ("
                                + services.size()
                                + ":"
                                + resolvedServices.size()
                                + ")"
                );
            } else {
                infoTxt.setText("NetServiceManager is not browsing ("
                                + services.size()
                                + ":"
                                + resolvedServices.size()
                                + ")"
                );
            }
            // The adapter gets every found service, not just the resolved ones.
            mServiceAdapter.setAll(services);
        }
    }

    /**
     * Each callback rebuilds the whole display from the manager rather than applying the single
     * changed descriptor.
     */
    @Override
    public void didFindService(NetServiceDescriptor svcDesc) {
        log("didFindService: " + svcDesc);
        updatePrintersInfo();
    }

    @Override
    public void didLoseService(NetServiceDescriptor svcDesc) {
        log("didLoseService: " + svcDesc);
        updatePrintersInfo();
    }

    @Override
    public void didUpdateService(NetServiceDescriptor svcDesc) {
        log("didUpdateService: " + svcDesc);
        updatePrintersInfo();
    }

    private static void log(String text) {
        Log.d("XBrowserActivity", text);
    }

}
