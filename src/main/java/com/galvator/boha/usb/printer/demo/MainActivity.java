package com.galvator.boha.usb.printer.demo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvator.boha.usb.printer.demo.dialog.ContrastDialog;
import com.galvator.boha.usbprinterlib.client.PrinterProxyImp;
import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.NetPrinterStatus;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces.IPrintJob;
import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.printer.PrinterInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceMechInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfoEx;
import com.galvator.boha.usbprinterlib.printerInfo.TextFileContent;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import transact.boha.usb.printer.demo.R;

/**
 * Every dialog helper here goes through showDialog, which cancels the tracked dialog first, so
 * opening any new alert, chooser or message closes whatever dialog was showing before it.
 */
public class MainActivity extends Activity {

    /**
     * Assigned from the application's shared proxy in onCreate and again in doConnectService and
     * clickServiceStart; onResume calls startService on it, so it relies on onCreate having set it
     * before the first resume.
     */
    IPrintProxy printerProxy;

    /**
     * Name of a preferences file separate from PREFS; the wireless configuration is read from it
     * in onCreate and written back to it when SettingsActivity returns an accepted configuration.
     */
    private static final String PREFS_WIRELESS_ID = "PREFS_WIRELESS_ID";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each must
     * stay distinct from the others.
     */
    private final static int ActivityCodeWirelessSettings = 1;
    private final static int ActivityCodeOpenImage = 2;
    private final static int ActivityTestUsb = 3;
    private final static int ActivityCodeFWUpd = 4;

    private LabelBitmap labelBitmap;
    private TextView txtConnectionStatus;
    private TextView txtPrinterStatus;
    private Spinner spinnerLabelType;
    private RadioGroup radioGroupNumber;

    /**
     * Sample multi-line text sent by clickPrintText through doPrintText.
     */
    private static final String TextToPrint = "Hello world. This is an example text.\nLorem ipsum dolor sit amet, consectetur adipiscing elit,\nsed do eiusmod tempor incididunt ut labore\net dolore magna aliqua. Ut enim ad minim\nveniam, quis nostrud exercitation ullamco laboris nisi ut aliquip\nex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate\nvelit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint\noccaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.\n";

    /**
     * Toggled from the options menu; it shows or hides both debug button rows, chooses the debug
     * or release list of label types for the spinner, and is passed on to the preview and RTC test
     * activities.
     */
    private boolean isDebugMode = false;

    /** {@link #PRINTER_INTERNAL} {@link #PRINTER_EXTERNAL} {@link #PRINTER_WIRELESS}*/
    int printerSelected = PRINTER_INTERNAL;
    /**
     * Menu toggle read only by isLabelContinuous, where it matters for PRID 2 and a handful of
     * label types; doPrintLabel has a local of the same name that holds the per-job result.
     */
    boolean isContinuous = false;
    /**
     * Values stored as an int under kPrinterType and mapped to PrinterProperties by
     * getPrinterProperties; changing a number changes how previously saved choices are read back.
     */
    static final int PRINTER_INTERNAL = 0;
    static final int PRINTER_EXTERNAL = 1;
    static final int PRINTER_WIRELESS = 2;

    private static final String PREFS ="Main.prefs";
    private static final String kPrinterType="kPrinterType";

    /**
     * Loaded from preferences in onCreate with a default fallback, replaced when SettingsActivity
     * returns a valid configuration, and sent to the service in each connected() callback.
     */
    private WirelessConfig wirelessConfig = null;
    /**
     * Latest device list from the service; null until the first listAllPrinters result arrives.
     * All printer selection dialogs index into it, and setAllPrintersList is the only writer.
     */
    private ArrayList <DeviceInfo> allPrintersList = null;
    /**
     * PRID used when status updates restart automatically; stays at -1 unless an accepted wireless
     * configuration is in SelectedId mode, in which case it takes that configuration's id.
     */
    private int statusUpdatePRID = -1;  // any printer

    /**
     * Set by the image picker and needed by the L_from_file label type; it is held only in memory,
     * so after the activity is recreated it is null again and the selector falls back to the
     * default type.
     */
    private Uri imageUri = null;
    /**
     * Starts true so checkIsConnectedToService stays silent during startup; doConnectService
     * clears it after registering its callbacks, after which a failed check shows a warning
     * dialog.
     */
    private boolean skipAlert = true;
    /**
     * Guards onResume so startService is called once per activity instance rather than on every
     * resume.
     */
    private boolean isServiceStarted = false;
    /**
     * When true, status updates for statusUpdatePRID are subscribed again after each service
     * connect and after each accepted wireless configuration.
     */
    private boolean shouldStartStatusUpdate = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Printer choices are stored in both the field and preferences; labelBitmap is not rebuilt
        // here, but doPrintLabel rebuilds it from getPrinterProperties on each print, so the new
        // choice applies from the next print on.
        switch (item.getItemId()) {
            case R.id.menu_sel_prn_internal:
                printerSelected = PRINTER_INTERNAL;
                savePrinterType(PRINTER_INTERNAL);
                return true;
            case R.id.menu_sel_prn_external:
                printerSelected = PRINTER_EXTERNAL;
                savePrinterType(PRINTER_EXTERNAL);
                return true;
            case R.id.menu_sel_prn_wireless:
                printerSelected = PRINTER_WIRELESS;
                savePrinterType(PRINTER_WIRELESS);
                return true;
            case R.id.menu_continuous:
                log("CONTINUOUS menu");
                // Only flips the flag; onPrepareOptionsMenu shows the new check state the next
                // time the menu opens.
                isContinuous = !isContinuous;
                return true;
            case R.id.menu_dbg:
                log("DEBUG menu");
                // updateDebugMode also rebuilds the label type spinner, since debug mode lists
                // more label types than release mode.
                isDebugMode = ! isDebugMode;
                updateDebugMode();
                return true;
            case R.id.menu_exit: {
                // Exit sends a HOME intent instead of finishing, so this activity and its service
                // connection stay alive in the background.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                return true;
            }
            case R.id.menu_contrast: {
                showContrastDialog();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu is about to show, so the check marks always mirror the current
        // fields rather than the last taps.
        MenuItem item = menu.findItem(R.id.menu_dbg);
        if (item != null)
            item.setChecked(isDebugMode);
        item = menu.findItem(R.id.menu_continuous);
        if (item != null)
            item.setChecked(isContinuous);

        // The default branch covers PRINTER_INTERNAL and any unexpected stored value, matching the
        // fallback getPrinterProperties uses.
        switch (printerSelected) {
            case PRINTER_EXTERNAL:
                item = menu.findItem(R.id.menu_sel_prn_external);
                break;
            case PRINTER_WIRELESS:
                item = menu.findItem(R.id.menu_sel_prn_wireless);
                break;
            default:
                item = menu.findItem(R.id.menu_sel_prn_internal);
        }
        if (item != null)
            item.setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_exit, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be read before LabelBitmap is created below, because getPrinterProperties depends
        // on printerSelected.
        printerSelected = savedPrinterType();

        // fromSharedPreferences can yield null (for example when nothing has been saved yet), in
        // which case the default configuration is used.
        if (wirelessConfig == null) {
            SharedPreferences settings = getSharedPreferences(PREFS_WIRELESS_ID, MODE_PRIVATE);
            wirelessConfig = WirelessConfig.fromSharedPreferences(settings);
            if (wirelessConfig == null) {
                wirelessConfig = WirelessConfig.defaultConfig();
            }
        }

        // The spinner must be found before updateDebugMode runs, because that call rebuilds the
        // spinner's adapter.
        spinnerLabelType = (Spinner) findViewById(R.id.drop_label_type);

        // Called before createLabelTypeSelector with a null type and no adapter yet, so this first
        // build selects index 0; createLabelTypeSelector below rebuilds it with the saved type.
        updateDebugMode();  // show or hide the debug buttons

        showAppVersion();

        // These views must be bound before updateServiceStatus below, which writes into both
        // labels.
        txtConnectionStatus = (TextView) findViewById(R.id.conn_status);
        txtPrinterStatus = (TextView) findViewById(R.id.printer_status_txt);
        radioGroupNumber  = (RadioGroup) findViewById(R.id.radio_labels_number);

        // Every id in setupButtonListener's array must exist in activity_main, or the cast button
        // is null and setting its listener throws.
        setupButtonListener();
        createLabelTypeSelector();

        labelBitmap = new LabelBitmap(this, getPrinterProperties());

        {
            // updateServiceStatus right after fetching the proxy paints the connected or
            // disconnected state before onStart tries to connect.
            printerProxy = MainDemoApplication.sharedApplication().getPrinterProxy();
            updateServiceStatus();
        }

        log("onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        log("onStart");
        // Runs each time the activity becomes visible; doConnectService returns at once when the
        // proxy already reports a connection.
        doConnectService();
    }

    @Override
    protected void onStop() {
        log("onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the service connection but does not stop the service that onResume started.
        super.onDestroy();
        if (printerProxy != null) {
            printerProxy.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the persisted label type so a choice made through the spinner or the image
        // picker is shown again after returning to this screen.
        LabelBitmap.Type selectedType = savedLabelType();
        updateLabelTypeSelector(isDebugMode, selectedType);

        // startService runs only on the first resume of this instance; clickServiceStart can start
        // it again by hand.
        if (!isServiceStarted){
            isServiceStarted = true;
            printerProxy.startService();
        }
    }

    private void updateDebugMode() {
        // GONE removes the debug rows from the layout entirely instead of leaving blank space.
        int visibility = isDebugMode ? View.VISIBLE : View.GONE;
        findViewById(R.id.debug_buttons1).setVisibility(visibility);
        findViewById(R.id.debug_buttons2).setVisibility(visibility);

        updateLabelTypeSelector(isDebugMode, null);
    }

    /**
     * Requires a checked button whose tag is a numeric string; Integer.decode accepts decimal,
     * 0x-prefixed hex and leading-zero octal, so a tag of "3" yields 3 copies. With nothing
     * checked, the id is -1 and the lookup finds no button.
     */
    private int getLabelsQuantity() {
        int selId = radioGroupNumber.getCheckedRadioButtonId();
        RadioButton rb = (RadioButton)findViewById(selId);
        return Integer.decode((String)rb.getTag());
    }

    public void onClickOpenWirelessSettings(View button) {
        // The check relies on the cached system info; when it is missing or already says Wireless
        // the settings open directly, and only a known non-wireless mode asks for confirmation
        // first.
        SystemInfoEx systemInfo = printerProxy.getCachedSystemInfo();
        if (systemInfo != null){
            if (systemInfo.operationMode != SystemInfo.OperMode.Wireless){
                hideDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Warning: wrong operating mode");
                builder.setMessage("The device operates in " + systemInfo.operationMode
                        + "\nDo you really want to open Wireless Settings ?");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog dismisses itself after a button tap, so the reference is
                        // dropped here rather than cancelled through hideDialog.
                        aDialog = null;
                    }
                });
                builder.setPositiveButton("Open Wireless Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        aDialog = null;
                        openWirelessSettings();
                    }
                });

                showDialog(builder.create());
            }
            else
                openWirelessSettings();

        }
        else
            openWirelessSettings();
    }

    /**
     * Any image type can be picked through a chooser; the returned URI arrives in
     * onOpenImageResult through ActivityCodeOpenImage.
     */
    private void openImageFileDialog() {
        Intent openImageIntent = new Intent();
        openImageIntent.setType("image/*");
        openImageIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent finalIntent = Intent.createChooser(openImageIntent,  "Select an image");
        startActivityForResult(finalIntent, ActivityCodeOpenImage);
    }

    /**
     * Two list items: index 0 requests the firmware id and shows it in a dialog, index 1 opens a
     * file picker for the update file.
     */
    private void showFWUpdDialog(){
        hideDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Firmware Update");
        CharSequence buttons[] = new CharSequence[2];
        buttons[0] = "Request FWID";
        buttons[1] = "Update FW";

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setItems(buttons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideDialog();
                switch (which) {
                    case 0: {
                        doRequestFirmwareVersion(true);
                        break;
                    }
                    case 1: {
                        openFWUpdFileDialog();
                        break;
                    }
                }
            }
        });
        showDialog(builder.create());
    }

    /**
     * Accepts any MIME type because firmware files have no standard type; onOpenFWUpdResult
     * filters by file extension instead.
     */
    private void openFWUpdFileDialog() {
        Intent openImageIntent = new Intent();
        openImageIntent.setType("*/*");
        openImageIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent finalIntent = Intent.createChooser(openImageIntent,  "Select a FW sbt file");
        startActivityForResult(finalIntent, ActivityCodeFWUpd);
    }

    /**
     * Passes the current configuration and printer list (possibly null) to SettingsActivity; the
     * edited configuration returns through onWirelessSettingsResult.
     */
    private void openWirelessSettings() {
        final Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("wirelessConfig", wirelessConfig);
        intent.putParcelableArrayListExtra("allPrintersList", allPrintersList);
        startActivityForResult(intent, ActivityCodeWirelessSettings);
    }

    /**
     * Three routes to a printer choice: in USB mode the list is refreshed and the status of any
     * printer (-1) requested, so the chooser can show each mechanism's status; with a predefined
     * wireless host four fixed mechanism entries are offered; otherwise the cached allPrintersList
     * is used.
     */
    void clickDoPrint(View button) {
        if (!checkIsConnectedToService()) {
            showMessage("Error", "Not connected to service");
            return;
        }
        SystemInfoEx systemInfo = printerProxy.getCachedSystemInfo();

        // A null cached system info falls through to the wireless and cached-list routes.
        if (systemInfo != null && systemInfo.operationMode == SystemInfo.OperMode.USB){
            printerProxy.listAllPrinters(new IPrintProxy.ResultCallback<ArrayList<DeviceInfo>>() {
                @Override
                public void onResult(final ArrayList<DeviceInfo> printersList) {
                    // to be sure we have the latest list
                    setAllPrintersList(printersList);

                    printerProxy.requestPrinterStatus(-1 /* any printer */, new IPrintProxy.Callback<PrinterStatusResponse>() {
                        @Override
                        public void jobScheduled(int PRID, int jobId) {

                        }

                        @Override
                        public void jobEnded(final PrinterStatusResponse prnStatus) {
                            // The chooser is posted with runOnUiThread so that it is built and
                            // shown on the main thread whatever thread delivers jobEnded.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSelectPrinterStatusDialog(printersList, prnStatus, new IPrintDialogCallback() {
                                        @Override
                                        public void print(int PRID, int copyCount) {
                                            // copyCount is not used; printCurrentLabel reads the
                                            // copy count from the radio group when the user taps.
                                            printCurrentLabel(PRID);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void jobChanged(PrinterStatusResponse prnStatus) {

                        }

                        @Override
                        public void jobStarted(PrinterStatusResponse printerStatusResponse) {

                        }
                    });
                }});
        }
        else {
            if (wirelessConfig != null && IWirelessConfig.Mode.Predefined == wirelessConfig.getMode()){

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The host is quoted in the title only for display; the PRIDs offered below do not
                // depend on it.
                String devName = "'" + wirelessConfig.getHost() + "' ";
                builder.setTitle("Wireless printer "+devName+". Mechanism selection.");

                final ArrayList<DeviceMechInfo> allMechList = new ArrayList<DeviceMechInfo>();
                ArrayList<String> btnNames = new ArrayList<String>();
                // Builds mechanisms with PRIDs 0 to 3: 0 is Right, 1 is Left, and 2 and 3 are
                // Single; each PRID equals its list index, so a tap on item 1 prints to PRID 1.
                for (int id: new int[]{0, 1, 2, 3}) {
                    DeviceMechInfo dmi = null;
                    switch (id) {
                        case 0:
                            dmi = new DeviceMechInfo(id, DeviceInfo.MechPosition.Right);
                            break;
                        case 1:
                            dmi = new DeviceMechInfo(id, DeviceInfo.MechPosition.Left);
                            break;
                        default:
                            dmi =  new DeviceMechInfo(id, DeviceInfo.MechPosition.Single);
                            break;
                    }
                    allMechList.add(dmi);
                    btnNames.add(dmi.getTitle());
                }

                // One extra slot holds CANCEL, so with four mechanisms the array has five entries
                // and CANCEL sits at index 4.
                final CharSequence buttons[] = new CharSequence[btnNames.size()+1];
                for (int i=0; i<btnNames.size(); ++i) {
                    buttons[i] = btnNames.get(i);
                }
                buttons[btnNames.size()] = "CANCEL";

                builder.setItems(buttons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideDialog();
                        // which + 1 < buttons.length is the same as which < 4 here, so only the
                        // CANCEL item at index 4 prints nothing.
                        if (which+1 < buttons.length) {
                            DeviceMechInfo dmi = allMechList.get(which);
                            printCurrentLabel(dmi.PRID);
                        }
                    }
                });

                showDialog(builder.create());
            }
            else {
                showSelectPrinterDialog();
            }
        }
    }

    /** what to do to print: called with a specific PRID */
    interface IPrintDialogCallback {
        /** PRID - number of printer to print */
        void print(int PRID, int copyCount);
    }

    /**
     * Works only from the cached list; createAllPrintItems expands each device into one entry per
     * mechanism, and CANCEL is placed at the index equal to the entry count.
     */
    private void showSelectPrinterDialog() {
        if (allPrintersList == null || allPrintersList.size() <= 0) {
            showMessage("Error", "No printers found.\nPlease make sure you have at least one printer active.\nAnd call 'List Printers'");
            return;
        }
        final List<PrnMechItem> allPrintItems = PrnMechItem.createAllPrintItems(allPrintersList);

        final CharSequence buttons[] = new CharSequence[allPrintItems.size()+1];
        {
            int i = 0;
            for (PrnMechItem mechItem: allPrintItems) {
                buttons[i++] = mechItem.getTitle();
            }
            buttons[i] = "CANCEL";
        }

        hideDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select printer ("+allPrintItems.size()+" printers found)");

        builder.setItems(buttons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideDialog();
                // An index at or past the entry count is the CANCEL item, so nothing is printed.
                if (which >= allPrintItems.size()) {
                    return;
                }
                int prnNumber = which;
                if (prnNumber >= allPrintItems.size()) {
                    showMessage("Error", "The selected printer disappeared");
                    return;
                }
                PrnMechItem mechItem = allPrintItems.get(prnNumber);
                printCurrentLabel(mechItem.getPRID());
            }
        });

        showDialog(builder.create());
    }

    /**
     * Same layout as showSelectPrinterDialog, but entries are built from the passed list together
     * with the mechanism statuses; statusResponse must be non-null because getMechStatuses is
     * called on it.
     */
    private void showSelectPrinterStatusDialog(final ArrayList<DeviceInfo> deviceInfos, final PrinterStatusResponse statusResponse,
                                          final IPrintDialogCallback callback) {
        if (deviceInfos == null || deviceInfos.size() <= 0) {
            showMessage("Error", "No printers found.\nPlease make sure you have at least one printer active.\nAnd call 'List Printers'");
            return;
        }

        final List<PrnMechItem> allPrintItems = PrnMechItem.createAllPrintItems(deviceInfos, statusResponse.getMechStatuses());

        final CharSequence buttons[] = new CharSequence[allPrintItems.size()+1];
        {
            int i = 0;
            for (PrnMechItem mechItem: allPrintItems) {
                buttons[i++] = mechItem.getTitle();
            }
            buttons[i] = "CANCEL";
        }

        hideDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select printer ("+allPrintItems.size()+" printers found)");

        builder.setItems(buttons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideDialog();
                if (which >= allPrintItems.size()) {
                    return;
                }
                int prnNumber = which;
                if (prnNumber >= allPrintItems.size()) {
                    showMessage("Error", "The selected printer disappeared");
                    return;
                }
                PrnMechItem mechItem = allPrintItems.get(prnNumber);
                // The copy count is passed as 0; the callbacks supplied by clickDoPrint and
                // doPrintText take the quantity from the radio group themselves.
                if (callback!=null)
                    callback.print(mechItem.getPRID(), 0);
            }
        });

        showDialog(builder.create());
    }
    //----------------------------------------------------------------------
    void clickConnectService(View button) {
        log("connect");
        doConnectService();
    }

    void clickDisconnectService(View button) {
        log("disconnect");
        doDisconnectService();
    }

    void clickGetStatus(View button) {
        log("get status");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }
        // The chooser maps a device entry to its PRID and the two extra entries to -2 (selected
        // printer) and -1 (any printer) before the status request is sent.
        showSelectPrinterDialog("We can request any printer status (the 1st found) or the printer specified in WirelessSettings as Id or [host:port]\nPlease choose.",
                new SelectPrinterResult() {
                    @Override
                    public void onResult(int PRID) {
                        getPrinterStatus(PRID);
                    }
        });
    }

    void clickSoftReset(View button) {
        log("soft reset");
        softReset(1);
    }

    void clickCancelPrint(View button) {
        log("cancel print");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }

        // Cancels the most recently scheduled job; job ids are only appended in doPrintJob, and 0
        // is passed when none has been scheduled.
        int jobId = 0;
        if (printJobIds.size() > 0)
            jobId = printJobIds.get(printJobIds.size()-1);
        printerProxy.cancelPrinting(jobId, new IPrintProxy.ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                log("Cancel : "+result);
            }
        });
    }

    void clickCancelAll(View button) {
        log("cancel print");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }
        // Cancels every queued job on the service side; the local printJobIds list is left as it
        // is.
        printerProxy.cancelAllPrintJobs(new IPrintProxy.ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result)
            {
                log("All cancelled");
            }
        });
    }

    void clickReloadConfig(View button) {
        log("ReloadConfig");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }
        log("not implemented");
    }

    private void clickGetSystemInfo(View button) {
        // The reply goes to setSystemInfo, which refreshes the subtitle and the wireless settings
        // button.
        doRequestServiceVersion();

        log("get-sys-info");
    }

    private void clickExecuteCmd(View button) {
        enterTextDialog("Enter command");
    }

    private void clickServiceStart(View button) {
        log("svc-start");
        // Fetches the proxy on demand so this button works even if no proxy has been assigned yet.
        if (printerProxy == null){
            printerProxy = MainDemoApplication.sharedApplication().getPrinterProxy();
        }
        printerProxy.startService();
    }

    private void clickServiceStop(View button) {
        log("svc-stop");
        if (isConnectedToService()) {
            // Sends a raw debug message through PrinterProxyImp, so the proxy's runtime class must
            // be PrinterProxyImp or the cast throws.
            Message message = Message.obtain();
            message.what  = Constants.MESSAGE_DEBUG_2;

            boolean ok = ((PrinterProxyImp)printerProxy).dbgSendMessage(message);
            log("sent:" + ok);
        }
    }

    private void clickStartFWUpd(View button) {
        log("start-fwupd");
        if (isConnectedToService()) {
            Message message = Message.obtain();
            message.what  = Constants.MESSAGE_START_FWUPD;
            // The reply handler runs on the main looper, so its logging and any later UI work
            // happen on the main thread.
            message.replyTo = new Messenger(new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message inMsg){
                    // Masking with 0xffffff00's lower part compares only bits 8 to 23 of what; a
                    // reply whose low byte carries extra detail still matches, for example what =
                    // MESSAGE_START_FWUPD + 3 when the constant's low byte is zero.
                    if ((inMsg.what & 0xffff00) != Constants.MESSAGE_START_FWUPD){
                        log("wrong msg");
                        return;
                    }
                    PrinterResponse response = PrinterResponse.fromMessage(inMsg);
                    int errCode = 0;
                    String errStr = null;
                    // Each field is read in its own try so a null or malformed response still gets
                    // logged, with the defaults 0 and null in place of the missing values.
                    try {
                        errStr = response.stringValue;
                    }
                    catch (Exception x){}
                    try {
                        errCode = response.errorCode;
                    }
                    catch (Exception x){}

                    log(">>(" + errCode + ") " + errStr);
                }
            });
            boolean ok = ((PrinterProxyImp)printerProxy).dbgSendMessage(message);
            log("sent:" + ok);
        }
    }

    //--[ UI ]-----------------------------------------------------------------
    interface SelectPrinterResult {
        void onResult(int PRID);
    }

    /**
     * Shows one text field with OK and Cancel; OK passes the entered text, even an empty string,
     * to executeCmd.
     */
    private void enterTextDialog(String title) {

        hideDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != null)
            builder.setTitle(title);

        // The content root's first child is used only so the inflated layout gets matching layout
        // params; attachToRoot is false because the dialog owns the view.
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        View viewInflated = LayoutInflater.from(this).inflate(R.layout.enter_text_dialog, viewGroup, false);
        final EditText input = (EditText) viewInflated.findViewById(R.id.input_text_cmd);
        builder.setView(viewInflated);

        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String cmd = input.getText().toString();
                executeCmd(cmd);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        showDialog(builder.create());
    }

    /**
     * Sends the text as a command through PrinterProxyImp's xCmd, which needs the proxy to be that
     * class, and shows the returned description in a dialog.
     */
    private void executeCmd(String cmd) {
        if (cmd == null){
            log("null cmd, ignore");
            return;
        }

        if (!isConnectedToService()){
            log("not connected");
            return;
        }

        ((PrinterProxyImp)printerProxy).xCmd(cmd, new IPrintProxy.ResultCallback<TextFileContent>() {
            @Override
            public void onResult(TextFileContent result) {
                showMessage("CMD result", result.description());
            }
        });
    }

    /**
     * Requests extended system info; setSystemInfo updates the subtitle and whether the wireless
     * settings button is visible.
     */
    private void doRequestServiceVersion() {
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }

        printerProxy.getSystemInfoEx(new IPrintProxy.ResultCallback<SystemInfoEx>() {
            @Override
            public void onResult(SystemInfoEx result)
            {
                setSystemInfo(result);
            }
        });
    }

    void clickGetFirmwareVersion(View button) {
        doRequestFirmwareVersion(true);
    }

    /**
     * One listener serves every button and dispatches on the view id; adding a button means adding
     * its id both here and to setupButtonListener's array.
     */
    final private View.OnClickListener allButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.conn:
                    clickConnectService(v);
                    break;
                case R.id.discon:
                    clickDisconnectService(v);
                    break;
                case R.id.status:
                    clickGetStatus(v);
                    break;
                case R.id.cancelPrint:
                    clickCancelPrint(v);
                    break;
                case R.id.fw:
                    clickGetFirmwareVersion(v);
                    break;
                case R.id.cpiperq:
                    clickControlPipeRequest(v);
                    break;
                case R.id.dbg1:
                    clickDebug_1(v);
                    break;
                case R.id.dbg2:
                    clickDebug_2(v);
                    break;
                case R.id.sreset:
                    clickSoftReset(v);
                    break;
                case R.id.btn_test_rtc:
                    testRTC();
                    break;
                case R.id.dbg_x_5:
                    clickDbg_x5(v);
                    break;
                case R.id.dbg_x_6:
                    clickDbg_x6(v);
                    break;
                case R.id.dbg_x_7:
                    clickDbg_x7(v);
                    break;
                case R.id.print_img:
                    clickPrintImage(v);
                    break;
                case R.id.cancel_all_jobs:
                // Two button ids lead to the same cancel-all action.
                case R.id.button_cancel_all:
                    clickCancelAll(v);
                    break;
                case R.id.preview:
                    clickPreviewCurrentLabel(v);
                    break;
                case R.id.btn_wi_settings:
                    onClickOpenWirelessSettings(v);
                    break;
                case R.id.do_print:
                    clickDoPrint(v);
                    break;
                case R.id.browse_printers:
                    tapShowNetBrowser(v);
                    break;
                case R.id.start_stat_update:
                    startStatusUpdate();
                    break;
                case R.id.stop_stat_update:
                    stopStatusUpdate();
                    break;
                case R.id.list_all:
                    clickListPrinters(v);
                    break;
                case R.id.btn_open_image:
                    openImageFileDialog();
                    break;
                case R.id.btn_open_fwupd:
                    showFWUpdDialog();
                    break;
                case R.id.btn_dev_sn:
                    getDevSerialNumber();
                    break;
                case R.id.btn_interrupt:
                    clickInterruptPrinter(v);
                    break;
                case R.id.get_system_info:
                    clickGetSystemInfo(v);
                    break;
                case R.id.btn_exe_cmd:
                    clickExecuteCmd(v);
                    break;
                case R.id.btn_svc_start:
                    clickServiceStart(v);
                    break;
                case R.id.btn_start_fwupd:
                    clickStartFWUpd(v);
                    break;
            }
        }
    };

    /**
     * Binds the shared listener to each listed id; the cast and the listener call need every id to
     * be present as a Button in the layout.
     */
    private void setupButtonListener() {
        for (int btnId : new int[]{
                R.id.conn, R.id.discon, R.id.status, R.id.cancelPrint, R.id.fw, R.id.sreset,
                R.id.dbg_x_5, R.id.dbg_x_6, R.id.dbg_x_7,
                R.id.print_img, R.id.preview,
                R.id.btn_wi_settings, R.id.button_cancel_all, R.id.cancel_all_jobs,
                R.id.do_print, R.id.browse_printers, R.id.start_stat_update, R.id.stop_stat_update, R.id.list_all,
                R.id.btn_open_image, R.id.btn_open_fwupd, R.id.btn_dev_sn, R.id.btn_test_rtc,
                R.id.get_system_info, R.id.btn_exe_cmd, R.id.btn_svc_start, R.id.btn_start_fwupd}) {
            Button btn = (Button) findViewById(btnId);
            btn.setOnClickListener(allButtonsListener);
        }
    }

    /**
     * Set by printCurrentLabel and copied into each job's sTag as "click-time: <millis>";
     * clickPrintImage reuses the last value without updating it.
     */
    long clickPrintTimestamp = 0;
    /**
     * Holds at most one job; a newer queued job replaces an older one that was not sent yet.
     */
    private PrintJobParcel pendingPrintJob = null;       // printed once the service gets connected

    void clickControlPipeRequest(View button) {
        log("c.pipe rq");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }
        controlPipeRequest(1);
    }

    void clickDebug_1(View button) {
        log("dbg 1");
    }

    void clickDebug_2(View button) {
        log("dbg 2");
    }

    void clickDbg_x5(View button) {
        log("dbg x5 -- dbg - on");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }

        // Passes a fixed debug level and logs whether the service accepted it; the x6 and x7
        // buttons pass 0 and 1 without a callback.
        printerProxy.setDebugLevel(16777216, new IPrintProxy.ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result)
            {
                log("debug level set: "+result);
            }
        });
    }

    void clickDbg_x6(View button) {
        log("dbg x6 -- dbg - off");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }
        printerProxy.setDebugLevel(0, null);
    }

    void clickDbg_x7(View button) {
        log("dbg x7");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }
        printerProxy.setDebugLevel(1, null);
    }

    /**
     * Prints a bitmap bundled as a mipmap resource to PRID 0 as a non-continuous job with the
     * radio-group copy count; unlike doPrintLabel it does not write the parcel to a file before
     * sending.
     */
    void clickPrintImage(View button) {
        log("click PrintImage");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }

        int labQuantity = getLabelsQuantity();

        Bitmap bitmap  = BitmapFactory.decodeResource(getResources(), R.mipmap.tab);
        int PRID = 0;
        PrintJobParcel printParcel = new PrintJobParcel(PRID, bitmap, false);
        printParcel.setCopyNumber(labQuantity);
        printParcel.sTag = "click-time: " + clickPrintTimestamp;

        if (checkIsConnectedToService())
            doPrintJob(printParcel);
        else {
            pendingPrintJob = printParcel;
            doConnectService();
        }
    }

    public void tapShowNetBrowser(View v){
        // Opens the network printer browser as a plain activity; it returns no result here.
        Intent intent = new Intent(this, XBrowserActivity.class);
        startActivity(intent);
    }

    void clickInterrupt(View button) {
        log("interrupt -- not impl");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }
    }

    /**
     * Refreshes the printer list, stores it, and shows one line per device with its PRID as four
     * hex digits (PRID 258 prints as "0102"), resolution, width and mechanisms; listAllPrinters
     * returning false means the request could not be sent at all.
     */
    void clickListPrinters(View button) {
        log("ListPrinters");
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }
        final boolean isOK = printerProxy.listAllPrinters(new IPrintProxy.ResultCallback<ArrayList<DeviceInfo>>() {
            @Override
            public void onResult(final ArrayList<DeviceInfo> result) {

                // to use it internally...
                if (result != null){
                    // Sorting before the list is stored means every selection dialog built from
                    // allPrintersList uses this same sorted order, by DeviceInfo's natural
                    // ordering.
                    Collections.sort(result); // before anything else!
                }

                setAllPrintersList(result);

                // now show
                int mechCount = 0;
                StringBuilder sb = new StringBuilder();
                if (result == null)
                    sb.append("<null>");
                else {
                    for (DeviceInfo di: result) {
                        // The title's mechanism count sums allMechInfo over all devices, so two
                        // devices with two and one mechanisms give "mechs:3".
                        mechCount += di.allMechInfo.size();
                        String info = String.format("%04x: ", di.getPRID());
                        if (DeviceInfo.Kind.USB == di.kind){
                            info += "USB, resolution:" + di.dpiH + "x" + di.dpiV + ", width:" + di.tphW + "px";
                        }
                        else
                            info += di.kind
                                    + ", resolution " + di.dpiH + "x" + di.dpiV
                                    + ", max width " + di.tphW
                                    + ", " + (di.isResolved ? "resolved" : "not resolved")
                                    + ", loc: " + di.location
                            ;

                        info += "; {";
                        for (DeviceMechInfo deviceMechInfo : di.allMechInfo) {
                            info += deviceMechInfo.debugDescription() + "; ";
                        }
                        info += "}";

                        sb.append(info + "\n");
                    }
                }
                String message = sb.toString();
                int count = result == null ? 0 : result.size();
                String title = "List all printers:" + count + ", mechs:" + mechCount;
                showMessage(title, message);
            }
        });
        if (!isOK) {
            showMessage("List all printers result.", "Cannot send message to the service");
        }
    }

    void clickInterruptPrinter(View button) {
        log("InterruptPrinter -- not impl");
    }

    /**
     * Lets the user pick a device, the selected printer (-2) or any printer (-1) before
     * subscribing to updates for that PRID.
     */
    private void startStatusUpdate() {
        showSelectPrinterDialog("We can monitor any printer status (the 1st found) or the printer specified in WirelessSettings as Id or [host:port]\nPlease choose.",
                new SelectPrinterResult() {
            @Override
            public void onResult(int PRID) {
                startStatusUpdate(PRID);
            }
        });
    }

    private void startStatusUpdate(int PRID) {
        if (printerProxy != null) {
            // statusUpdateHandler is a single field instance, so every subscription reports
            // through the same setPrinterStatusResponse path.
            printerProxy.subscribeToPrinterStatusUpdate(PRID, statusUpdateHandler);
        }
    }

    private void stopStatusUpdate() {
        if (printerProxy != null) {
            // The label is replaced even when there is no proxy, so the screen always shows that
            // updates have stopped.
            printerProxy.stopStatusUpdate();
        }
        txtPrinterStatus.setText("* Status not updating");
    }

    private final IPrintProxy.ResultCallback<PrinterStatusResponse> statusUpdateHandler = new IPrintProxy.ResultCallback<PrinterStatusResponse>() {
        @Override
        public void onResult(final PrinterStatusResponse result)
        {
            setPrinterStatusResponse(result);
        }
    };

    //--- end of UI -----------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unknown request codes are ignored; the request codes here are the only ones this
        // activity starts for a result.
        switch (requestCode) {
            case ActivityCodeWirelessSettings:
                onWirelessSettingsResult(resultCode, data);
                break;
            case ActivityCodeOpenImage:
                onOpenImageResult(resultCode, data);
                break;
            case ActivityTestUsb:
                onTestUsbResult(resultCode, data);
                break;
            case ActivityCodeFWUpd:
                onOpenFWUpdResult(resultCode, data);
                break;
        }
    }

    private void onTestUsbResult(int resultCode, Intent data) {
        log("onTestUsbResult:"+resultCode);
    }

    private void onWirelessSettingsResult(int resultCode, Intent data) {
        // With RESULT_OK, data must carry a "wirelessConfig" parcelable; only a configuration
        // whose isValid() is true is stored, saved and sent to the service.
        if (resultCode == Activity.RESULT_OK) // new WirelessConfig is accepted in SettingsActivity
        {
            WirelessConfig wiConfig = data.getParcelableExtra("wirelessConfig");
            boolean isValid = wiConfig.isValid();

            if (isValid) {
                log("ACCEPT WirelessConfig: " + wiConfig.toString());
                wirelessConfig = wiConfig;
                wiConfig.saveToSharedPreferences(getSharedPreferences(PREFS_WIRELESS_ID, MODE_PRIVATE));
                // In SelectedId mode the configured id becomes the target of automatic status
                // updates; other modes keep the previous target.
                if (wiConfig != null && wiConfig.getMode() == IWirelessConfig.Mode.SelectedId)
                    statusUpdatePRID = wiConfig.getId();

                if (printerProxy!=null)
                    printerProxy.setWirelessConfig(wirelessConfig, new IPrintProxy.ResultCallback<IWirelessConfig>() {
                        @Override
                        public void onResult(IWirelessConfig wirelessConfig) {
                            log("Wireless Config Set to:"+wirelessConfig);
                            if (shouldStartStatusUpdate)
                                startStatusUpdate(statusUpdatePRID);
                        }
                    });

            } else {
                // no address - no deal
                log("no port or addr");
            }
        }
        // A cancelled result is only logged; any other result code besides OK and CANCELED is
        // ignored.
        if (resultCode == Activity.RESULT_CANCELED) {
            log("wireless settings cancelled.");
        }
    }

    private void onOpenImageResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            log("open image cancelled.");
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Switching to L_from_file is saved and selected at once, so the picked image is what
            // the next print or preview uses.
            Uri uri = data.getData();
            imageUri = uri;
            log("open img URI: "+imageUri);

            saveSelectedLabelType(LabelBitmap.Type.L_from_file);
            updateLabelTypeSelector(isDebugMode, LabelBitmap.Type.L_from_file);
        }
    }

    private void onOpenFWUpdResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            log("open fw cancelled.");
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();

            {
                // Reads the display name and size of the picked document through OpenableColumns;
                // the size is only logged.
                ContentResolver ctRes = getContentResolver();
                Cursor cursor = ctRes.query(uri, null, null, null, null);
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                String name = cursor.getString(nameIndex);
                long sz = cursor.getLong(sizeIndex);
                cursor.close();
                log("fw [" + sz + "] '" + name + "'");

                // check ext
                boolean isOK = false;
                // The do-while(false) block lets each failed check break out with isOK still
                // false, for example "update" (no dot, lastIndexOf gives -1) or ".sbt" (dot at
                // index 0).
                do {
                    int pt = name.lastIndexOf(".");
                    if (pt <= 0)
                        break;
                    String ext = name.substring(pt + 1);

                    String AcceptedFileExt[] = {"sbt", "prn"};
                    for (String nextExt: AcceptedFileExt) {
                        // isOK is reassigned on each pass and the loop stops at the first match,
                        // so "fw.SBT" gives ext "SBT", which equals "sbt" ignoring case, leaving
                        // isOK true.
                        isOK = nextExt.equalsIgnoreCase(ext);
                        if (isOK)
                            break;
                    }
                    if (!isOK)
                        break;

                    log("EXT: " + ext);
                } while(false);
                // Only an accepted extension leads to the confirmation dialog; showFWUpdMessage
                // queries the file name again from the URI.
                if (isOK)
                    showFWUpdMessage(uri);
                else
                    showMessage("Wrong fw file", "The file '" + name + "' is of wrong format.\nPlease select a proper file.");
            }
        }
    }

    /**
     * After connecting we can talk to the print service.
     */
    void doConnectService() {

        // already connected
        if (isConnectedToService()) {
            log("already connected");
            return;
        }
        // The field is refreshed from the application on each attempt, so a proxy fetched earlier
        // is replaced by the shared one.
        IPrintProxy printerProxy = MainDemoApplication.sharedApplication().getPrinterProxy();
        this.printerProxy = printerProxy;

        if (printerProxy == null) {
            showMessage("Conn Error", "Cannot get Printer Proxy");
            return;
        }

        // The error handler is set before connecting so errors raised during connection are also
        // reported.
        printerProxy.setErrorHandler(new IPrintProxy.ResultCallback<PrinterResponse>() {
            @Override
            public void onResult(final PrinterResponse result) {
                log("Error: "+result.debugDescription());

                int cmdCode = result.value;
                // Only command codes strictly between 7168 and 12288 raise a dialog; 8193 shows
                // "Cmd: 0x2001; <name>", while 7168 itself or a code of 0 is only logged.
                if (7168 < cmdCode && cmdCode < 12288) {
                    String txt = String.format("Cmd: 0x%04x", cmdCode);
                    txt += "; ";
                    txt += Constants.MessageName(cmdCode);
                    txt += "\n";
                    txt += result.debugDescription();
                    showMessage("Error", txt);
                }
            }
        });

        // On connect, the steps run in order: send the wireless configuration, repaint the status
        // label, request the firmware version silently, send any parked job, request system info,
        // and resubscribe to status updates if requested.
        printerProxy.connectToService(new IPrintProxy.ServiceConnectionCallback() {
            @Override
            public void connected() {
                log("svc connected");
                MainActivity ma = MainActivity.this;
                if (ma == null || ma.printerProxy == null) {
                    log("THIS disappeared while connecting");
                    return;
                }

                ma.printerProxy.setWirelessConfig(wirelessConfig, new IPrintProxy.ResultCallback<IWirelessConfig>() {
                    @Override
                    public void onResult(IWirelessConfig wirelessConfig) {
                        log("Wireless Config Set to:"+wirelessConfig);
                    }
                });
                ma.updateServiceStatus();
                ma.doRequestFirmwareVersion(false);

                if (ma.pendingPrintJob != null) {
                    ma.doPrintJob(pendingPrintJob);
                    // Clearing the pending job after sending it stops a later reconnect from
                    // printing it a second time.
                    ma.pendingPrintJob = null;
                }

                doRequestServiceVersion();

                if (shouldStartStatusUpdate) {
                    ma.startStatusUpdate(statusUpdatePRID);
                }
            }

            @Override
            public void disconnected() { // it was connected, but now it is not
                log("svc disconnected");
                MainActivity ma = MainActivity.this;
                // Clears the firmware version and restores the app-version subtitle before the
                // status label is repainted, then greys the printer status text.
                ma.cleanupOnDisconnect();
                ma.updateServiceStatus();
                ma.grayStatusColors();
            }
        });

        // From here on, a failed connection check shows a warning instead of staying silent.
        skipAlert = false;
    }

    /**
     * Silent list refresh used by setPrinterStatusResponse when no list is cached; the result goes
     * through setAllPrintersList, which redraws the status panel.
     */
    private void listAllPrinters() {
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }
        printerProxy.listAllPrinters(new IPrintProxy.ResultCallback<ArrayList<DeviceInfo>>() {
            @Override
            public void onResult(final ArrayList<DeviceInfo> result) {
                setAllPrintersList(result);
            }
        });
    }

    /**
     * Passes 1 as the first argument to requestFirmwareVersion; the result is kept in
     * firmwareVersion and added to the connection label, and showResultDialog separates a button
     * press, which shows the value, from the silent request made on connect.
     */
    private void doRequestFirmwareVersion(final boolean showResultDialog) {
        if (!checkIsConnectedToService()) {
            log("not connected (?)");
            return;
        }
        printerProxy.requestFirmwareVersion(1, new IPrintProxy.GenericCallback<String>() {
            @Override
            public void jobScheduled(int PRID, int jobId) {
                log("start-fw-" + jobId);
            }

            @Override
            public void jobStarted(String s) {
                log("started-fw-");
            }

            @Override
            public void jobEnded(final String result) {

                MainActivity itself = MainActivity.this;
                if (itself == null) return;
                itself.firmwareVersion = result;

                log("FW:" + result);

                itself.updateServiceStatus();

                if (showResultDialog)
                    itself.showMessage("FWID", result);
            }

            @Override
            public void jobChanged(String s) {

            }
        });
    }

    /**
     * A connected label reads "Service Connected", then " : <firmware>" when known and " : <mode>"
     * when the cached system info has one, for example "Service Connected : 1.2 : USB".
     */
    private void updateServiceStatus() {

        if (isConnectedToService()) {
            String connStatus = "Service Connected";
            if (firmwareVersion != null)
                connStatus += " : " + firmwareVersion;

            SystemInfoEx systemInfoEx = printerProxy.getCachedSystemInfo();

            if (systemInfoEx!=null && systemInfoEx.operationMode!=null){
                connStatus += " : "+systemInfoEx.operationMode;
            }
            txtConnectionStatus.setText(connStatus);
            txtConnectionStatus.setTextColor(getResources().getColor(R.color.colorConnectionOK));
        } else {
            txtConnectionStatus.setText("Service Disconnected");
            txtConnectionStatus.setTextColor(Color.RED);
            txtPrinterStatus.setText("PS Status: ---");
            txtPrinterStatus.setTextColor(Color.DKGRAY);
        }
    }

    private void doDisconnectService() {
        // Only asks the proxy to disconnect; the disconnected() callback set in doConnectService
        // does the UI cleanup.
        if (printerProxy != null)
            printerProxy.disconnect();
    }

    private void cleanupOnDisconnect() {
        firmwareVersion = null;
        updateServiceStatus();
        showAppVersion();
    }

    //----------------------------------------------------------------
    private boolean getPrinterStatus(final int PRID) {
        // Returns whether the status request was sent; when it ends, the response updates the
        // status panel and a dialog lists its PRID, kind, any error, the matching device and one
        // line per mechanism.
        return printerProxy.requestPrinterStatus(PRID, new IPrintProxy.Callback<PrinterStatusResponse>() {
            @Override
            public void jobScheduled(int PRID, int jobID) {
                log("requestPrinterStatus.jobScheduled: #" + PRID + ", jid:" + jobID);
            }

            @Override
            public void jobStarted(PrinterStatusResponse statusResponse) {
                log("requestPrinterStatus.jobStarted: " + statusResponse.debugDescription());
            }

            @Override
            public void jobEnded(PrinterStatusResponse statusResponse) {
                if (statusResponse == null) {
                    log("requestPrinterStatus.jobEnded: <null>");
                    showMessage("<null>Status", "requestPrinterStatus() null result (?)" + String.format("\n#%04x", PRID));
                } else {
                    setPrinterStatusResponse(statusResponse);

                    log("requestPrinterStatus.jobEnded: " + statusResponse.debugDescription());

                    int prid = statusResponse.getPRID();
                    StringBuilder sb = new StringBuilder();
                    // Negative PRIDs are request targets rather than devices: -2 shows "#SEL", -1
                    // "#ANY", other negatives their decimal value; a real PRID such as 0x0103
                    // shows as "#0103: ".
                    if (prid < 0) {
                        switch (prid) {
                            case -2: sb.append("#SEL "); break;
                            case -1: sb.append("#ANY "); break;
                            default: sb.append("#"+prid+" "); break;
                        }
                    } else {
                        sb.append(String.format("#%04x: ", prid));
                    }
                    sb.append("kind:" + statusResponse.kind + " ");

                    // Only negative error codes are reported; zero and positive codes add no error
                    // text.
                    if (statusResponse.errorCode < 0) {
                        sb.append("err:["+statusResponse.errorCode+"] "+statusResponse.errorString + "\n");
                    }
                    // Device details are looked up only for real PRIDs, since getDeviceInfo
                    // returns null for negative ones anyway.
                    if (prid >=0) {
                        DeviceInfo deviceInfo = getDeviceInfo(prid);
                        if (deviceInfo != null) {
                            sb.append(", ");
                            sb.append(deviceInfo.shortDescription());
                        }
                    }
                    sb.append("\n");

                    String info = "Printers number: " + statusResponse.getMechStatuses().size();
                    sb.append(info + "\n");
                    for (PrinterMechStatus status : statusResponse.getMechStatuses()) {
                        sb.append("\t" + status.shortDescription() + "\n");
                    }

                    showMessage("Status", "requestPrinterStatus() result:\n" + sb.toString());
                }
            }
        });
    }

    /**
     * Returns null when no list is cached, the PRID is negative or no device matches; otherwise
     * returns the first device whose PRID equals the masked value.
     */
    private DeviceInfo getDeviceInfo(int PRID) {
        if (allPrintersList == null)
            return null;
        if (PRID < 0)
            return null; // bad param passed

        // drop the mechanism bits to get the device PRID
        int prid = 0x7ffffff8 & PRID;

        for (DeviceInfo deviceInfo : allPrintersList) {
            if (deviceInfo.getPRID() == prid)
                return deviceInfo;
        }
        return null;
    }

    private void showPrinterStatus(NetPrinterStatus netPrinterStatus) {
        // The same description is shown both as a toast and in the printer status label.
        String msg = netPrinterStatus.debugDescription();
        showToast(msg);
        txtPrinterStatus.setText("PS status: " + msg);
    }

    void softReset(int printerNumber) {
        if (!isConnectedToService()) {
            log("not connected (?)");
            return;
        }
        log("not implemented");
    }

    void controlPipeRequest(int printerNumber) {
        if (!isConnectedToService()) {
            log("not connected (?)");
            return;
        }
        log("not implemented");
    }

    void printCurrentLabel(int PRID) {
        // The timestamp is taken at tap time, before the bitmap is built, and ends up in the job's
        // sTag.
        clickPrintTimestamp = System.currentTimeMillis();

        LabelBitmap.Type labType = getSelectedLabelType();
        int labQuantity = getLabelsQuantity();

        doPrintLabel(PRID, labType, labQuantity);
    }

    /**
     * Opens the URI read-only and decodes it; a file that is not a valid image gives null rather
     * than an exception, while a missing file throws an IOException.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Works only in USB mode according to the cached system info; the returned true means the
     * printer list was requested, and the print itself happens later after the user picks a
     * mechanism from the status chooser.
     */
    private boolean doPrintText(final String text) {

        if (!checkIsConnectedToService()) {
            showMessage("Error", "Not connected to service");
                    return false;
        }

        SystemInfoEx info = printerProxy.getCachedSystemInfo();
        if (info == null){
            showMessage("Error", "No system info, skip");
            return false;
        }
        if (info.operationMode != SystemInfo.OperMode.USB){
            showMessage("Error", "Available in USB mode only, skip");
            return false;
        }

        final IPrintProxy proxy = printerProxy;
        final MainActivity activity = this;
        proxy.listAllPrinters(new IPrintProxy.ResultCallback<ArrayList<DeviceInfo>>() {
            @Override
            public void onResult(final ArrayList<DeviceInfo> printersList) {
                log("OK; printersList:"+printersList);

                // to be sure we have the latest list
                setAllPrintersList(printersList);

                proxy.requestPrinterStatus(-1 /* any printer */, new IPrintProxy.Callback<PrinterStatusResponse>() {
                    @Override
                    public void jobScheduled(int PRID, int jobId) {
                        log("stat.jobScheduled "+jobId);
                    }

                    @Override
                    public void jobEnded(final PrinterStatusResponse prnStatus) {
                        log("stat.jobEnded "+prnStatus);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSelectPrinterStatusDialog(printersList, prnStatus, new IPrintDialogCallback() {
                                    @Override
                                    public void print(int PRID, int copyCount) {
                                        // The copy count is read from the radio group at the
                                        // moment the user picks a printer, not when doPrintText
                                        // was called.
                                        int labQuantity = activity.getLabelsQuantity();
                                        proxy.print(PRID, text, labQuantity, new IPrintProxy.GenericCallback<PrinterResponse>() {
                                                    @Override
                                                    public void jobScheduled(int PRID, int jobId) {
                                                        log("jobScheduled "+jobId);
                                                    }

                                                    @Override
                                                    public void jobEnded(PrinterResponse result) {
                                                        log("jobEnded "+result);

                                                        // An errorCode of 0 counts as success; any other
                                                        // value shows the response's error string.
                                                        if (result.errorCode==0)
                                                            activity.showMessage("Print result", "Success");
                                                        else
                                                            activity.showMessage("Print result", "Error:\n"+result.errorString);
                                                    }

                                                    @Override
                                                    public void jobStarted(PrinterResponse result) {
                                                        log("jobStarted "+result);
                                                    }

                                                    @Override
                                                    public void jobChanged(PrinterResponse result) {
                                                        log("jobChanged "+result);
                                                    }
                                                }
                                        );
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void jobChanged(PrinterStatusResponse result) {
                        log("stat.jobChanged "+result);
                    }

                    @Override
                    public void jobStarted(PrinterStatusResponse result) {
                        log("stat.jobStarted "+result);
                    }
                });
            }
        });
        return true;
    }

    private void clickPrintText() {
        doPrintText(TextToPrint);
    }

    private void getEthMacAddr(){
        // When not connected, this only starts a connection and returns, so the user has to tap
        // again once connected.
        if (!checkIsConnectedToService()){
            doConnectService();
            return;
        }

        final MainActivity activity = this;
        printerProxy.getEthernetMacAddr(new IPrintProxy.ResultCallback<TextFileContent>() {
            @Override
            public void onResult(TextFileContent textFileContent) {
                String msg;
                if (textFileContent.errorCode==0){
                    msg = textFileContent.text;
                }
                else
                    msg = PRNx.StatusToString(textFileContent.errorCode);

                activity.showMessage("Eth Mac Addr", msg);
            }
        });
    }

    private void getDevSerialNumber(){
        // Same connect-first rule as getEthMacAddr; the reply also refreshes the subtitle through
        // setSystemInfo before the serial number or its error text is shown.
        if (!checkIsConnectedToService()){
            doConnectService();
            return;
        }

        final MainActivity activity = this;
        printerProxy.getSystemInfoEx(new IPrintProxy.ResultCallback<SystemInfoEx>() {
            @Override
            public void onResult(SystemInfoEx sysInfo) {
                setSystemInfo(sysInfo);

                String msg;
                // A non-zero serial number error code is turned into text with PRNx.StatusToString
                // instead of showing the serial number.
                if (sysInfo.getSerialNumberErrorCode()==0){
                    msg = sysInfo.getSerialNumber();
                }
                else
                    msg = PRNx.StatusToString(sysInfo.getSerialNumberErrorCode());

                activity.showMessage("Serial Number", msg);
            }
        });
    }

    void doPrintLabel(int PRID, LabelBitmap.Type labType, int labQuantity) {
        log("do-PrintLabel:" + String.format("#%04x", PRID));
        // LabelBitmap is recreated on every print so a printer type changed in the menu takes
        // effect without restarting the activity.
        labelBitmap = new LabelBitmap(this, getPrinterProperties());

        SystemInfoEx systemInfo = printerProxy.getCachedSystemInfo();
        // infoText falls back to "?" when no system info has been cached yet.
        labelBitmap.infoText = systemInfo == null ? "?" : systemInfo.debugDescription();
        labelBitmap.longText = getString(R.string.long_txt);

        // The local isContinuous shadows the field and holds the per-job decision from
        // isLabelContinuous.
        boolean isContinuous = isLabelContinuous(PRID, labType);

        PrintJobParcel printParcel = null;
        if (LabelBitmap.Type.L_from_file == labType) {
            // A picked image is required for L_from_file; without one the print is abandoned with
            // an error dialog.
            if (imageUri==null){
                showMessage("Error", "No image file, skip");
                return;
            }

            Bitmap bmp;
            try {
                bmp = getBitmapFromUri(imageUri);
                if (bmp == null) {
                    showMessage("Error", "Cannot open image file, skip");
                    return;
                }
            } catch (Exception e) {
                showMessage("Error", "Cannot open image file, skip");
                return;
            }

            printParcel = new PrintJobParcel(PRID, bmp, isContinuous);

        } else if (LabelBitmap.Type.L_nutrition_bmp == labType) {
            // The nutrition label comes from a fixed asset path; the finally block closes the
            // stream whether decoding worked or not.
            AssetManager assManager = getAssets();
            InputStream istr = null;
            try {
                istr = assManager.open("bmp_labels/nutrition_bitmap.png");
                Bitmap bmp = BitmapFactory.decodeStream(istr);
                printParcel = new PrintJobParcel(PRID, bmp, isContinuous);
            } catch (IOException e) {
                e.printStackTrace();
                showMessage("Error", "Cannot open image file\n" + "bmp_labels/nutrition_bitmap.png");
                return;
            } finally {
                try {
                    istr.close();
                } catch (Exception e){}
            }
        }
        else {
            // Every other type is drawn by LabelBitmap for the given PRID and the printer
            // properties passed to its constructor.
            Bitmap imageBitmap = labelBitmap.createBitmap(labType, PRID);
            printParcel = new PrintJobParcel(PRID, imageBitmap, isContinuous);
        }

        printParcel.setCopyNumber(labQuantity);
        printParcel.sTag = "click-time: " + clickPrintTimestamp;

        // The parcel is written to a file before sending; if writing fails, no job is sent or
        // queued.
        final boolean success = printParcel.writeToFile(getApplicationContext());
        if (!success) {
            showMessage("Error", "Cannot write bitmap to a file");
            return;
        }

        // Without a connection the job is parked and a connection started; the connected()
        // callback sends it.
        if (checkIsConnectedToService())
            doPrintJob(printParcel);
        else {
            pendingPrintJob = printParcel;
            doConnectService();
        }
    }

    // continuous printing applies to printer #2 only
    private boolean isLabelContinuous(int PRID, LabelBitmap.Type labType) {
        // Worked cases: PRID 2 with L_continuous_XXL is always continuous; PRID 2 with L_2x1 is
        // continuous only when the menu flag is on; any PRID other than 2 is never continuous,
        // whatever the type.
        boolean isContinuous = false;
        if (2 == PRID) {
            if (labType == LabelBitmap.Type.L_continuous_XXL)
                isContinuous = true;
            else {
                boolean canBeContinuous = labType == LabelBitmap.Type.L_1x1 || labType == LabelBitmap.Type.L_2x1
                        || labType == LabelBitmap.Type.L_2x2 || labType == LabelBitmap.Type.L_product
                        ;
                isContinuous = this.isContinuous && canBeContinuous;
            }
        }
        return isContinuous;
    }

    void clickPreviewCurrentLabel(View view) {
        log("previewCurrentLabel");
        // Preview always renders for PRID 0.
        int PRID = 0;
        previewCurrentLabel(PRID);
    }

    void previewCurrentLabel(int PRID) {

        LabelBitmap.Type labType = getSelectedLabelType();

        /** if prn file type is selected - show message */
        if (LabelBitmap.isPrnType(labType)) {
            String name = LabelBitmap.typeName(labType);
            CommonAppUtils.showAlert(this, "'"+name + "'\nis a *.prn file.\nCannot parse and preview *.prn file.");
            return;
        }
        int labQuantity = getLabelsQuantity();

        String text = "";
        if (printerProxy !=null && printerProxy.getCachedSystemInfo()!=null){
            text += printerProxy.getCachedSystemInfo().debugDescription();
        }
        Intent iPreview = new Intent(this, PreviewActivity.class);
        iPreview.putExtra("quantity", labQuantity);
        iPreview.putExtra("PRID", PRID);
        // The type is passed as its ordinal, so PreviewActivity must map it back with the same
        // LabelBitmap.Type order.
        iPreview.putExtra("type", labType.ordinal());
        iPreview.putExtra("text", text);
        iPreview.putExtra("isDebugMode", isDebugMode);
        iPreview.putExtra("printerProperties", getPrinterProperties());
        // The image URI is passed only when one was picked; the preview receives the same printer
        // properties that printing would use.
        if (imageUri!=null){
            iPreview.putExtra("uri", imageUri);
        }

        startActivity(iPreview);
        log("start preview");
    }

    /**
     * Maps the menu choice to a printer type's properties; the default branch covers the internal
     * printer and any unexpected stored value.
     */
    private PrinterProperties getPrinterProperties(){
        PrinterProperties pp;
        switch (printerSelected){
            case PRINTER_EXTERNAL:
                pp = PrinterInfo.getPrinterProperties(PRNx.PrinterType.I9000);
                break;
            case PRINTER_WIRELESS:
                pp = PrinterInfo.getPrinterProperties(PRNx.PrinterType.WS9900);
                break;
            default:
                pp = PrinterInfo.getPrinterProperties(PRNx.PrinterType.XL9800);
                break;
        }
        return pp;
    }

    /**
     * Ids of scheduled jobs in the order they were scheduled; the initial capacity of 20 is only a
     * hint and the list grows as needed.
     */
    private ArrayList <Integer> printJobIds = new ArrayList<Integer>(20);

    private void doPrintJob(final IPrintJob printParcel) {
        printerProxy.print(printParcel, new IPrintProxy.Callback<PrinterResponse>() {
            @Override
            public void jobScheduled(int PRID, int jobId) {
                log("print.jobScheduled #"+jobId+"; PRID# "+PRID);
                String info = "#" + PRID;
                showToast("Print scheduled: " + info + ": job-id:" + jobId);

                // Recording the id lets clickCancelPrint target the most recently scheduled job.
                printJobIds.add(jobId);
            }

            @Override
            public void jobStarted(PrinterResponse response) {
                log("print.jobStarted:"+response.debugDescription());
            }

            @Override
            public void jobEnded(PrinterResponse response) {
                String printResult = String.format("print.jobEnded on %s printer: ", response.getTitle());
                // On failure the toast shows the numeric code together with its text from
                // PRNx.StatusToString.
                if(response.success)  {
                    printResult+="Success";
                } else {
                    printResult += "Err (" + response.errorCode + ") " + PRNx.StatusToString(response.errorCode);
                }
                log(printResult);
                showToast(printResult);
            }

            @Override
            public void jobChanged(PrinterResponse response) {
                String printResult = String.format("Print on %s printer: ", response.getTitle());
                printResult += "Changed (" + response.errorCode + ") " +PRNx.StatusToString(response.errorCode);
                log(printResult);

                showToast(printResult);
            }
        });
    }

    private boolean checkIsConnectedToService() {
        // Same test as isConnectedToService, but also shows a warning dialog once skipAlert has
        // been cleared by doConnectService.
        boolean isConnected = isConnectedToService();
        if (!isConnected) {
            if (!skipAlert)
                showMessage("Warning", "Not connected to the Print Service");
        }
        return isConnected;
    }

    private boolean isConnectedToService() {

        // False when no proxy exists yet, so callers need no separate null check on printerProxy.
        return printerProxy != null && printerProxy.isConnectedToService();
    }

    private String firmwareVersion = null;

    private void grayStatusColors() {
        // Kept as an array so further labels can be greyed on disconnect by adding them here.
        TextView[] labels = new TextView[] {
                txtPrinterStatus,
        };
        for (int i=0; i<labels.length; ++i) {
            labels[i].setTextColor(Color.DKGRAY);
        }
    }

    private void showAppVersion() {
        ActionBar ab = getActionBar();
        // "app" stays as the subtitle if the package lookup fails; otherwise it is replaced with
        // the version name.
        ab.setSubtitle("app");
        try {
            String packageName = getPackageName();
            PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, /** flags */ 0);
            String verName = pInfo.versionName;

            ab.setSubtitle("app-version: "+verName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Preference key under which the chosen label type is stored by its enum name.
     */
    private static final String kSelectedLabelType = "kSelectedLabelType";

    private void createLabelTypeSelector() {
        // The spinner is filled with the saved type before the listener is attached; each later
        // selection, including the one the spinner reports after its adapter is set, is saved
        // through didSelectLabel.
        LabelBitmap.Type lType = savedLabelType();
        updateLabelTypeSelector(isDebugMode, lType);

        spinnerLabelType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                LabelTypeItem item = (LabelTypeItem) spinnerLabelType.getSelectedItem();
                didSelectLabel(item.type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    private LabelBitmap.Type savedLabelType() {
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The type is stored as its enum name; a stored name that no longer matches a constant
        // makes valueOf throw, and the default label type is used.
        String strType = settings.getString(kSelectedLabelType, LabelBitmap.DefaultLabelType.toString());
        LabelBitmap.Type type;

        try {
            type = LabelBitmap.Type.valueOf(strType);
        }
        catch (Exception x) {
            type = LabelBitmap.DefaultLabelType;
        }
        return type;
    }

    private void didSelectLabel(LabelBitmap.Type type) {
        log("didSelectLabel: "+type);
        saveSelectedLabelType(type);
    }

    private void saveSelectedLabelType(LabelBitmap.Type type) {
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(kSelectedLabelType, type.toString());
        // commit writes synchronously, so the type is saved before the caller continues.
        editor.commit();
    }

    private int savedPrinterType() {
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        // PRINTER_INTERNAL is used when nothing has been saved yet.
        return settings.getInt(kPrinterType, PRINTER_INTERNAL);
    }

    private void savePrinterType(int prnType) {
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(kPrinterType, prnType);
        editor.commit();
    }

    /**
     * Last status response received; kept so the status panel can be redrawn when a new printer
     * list arrives without a fresh status.
     */
    private PrinterStatusResponse lastPrinterStatusResponse;
    private void setAllPrintersList(ArrayList<DeviceInfo> value) {
        // Redraws the panel with the stored status each time the list changes.
        allPrintersList = value;
        showPrinterStatusResponse(lastPrinterStatusResponse, allPrintersList);
    }

    private void setPrinterStatusResponse(final PrinterStatusResponse value) {
        lastPrinterStatusResponse = value;

        // An empty or missing list triggers a fetch whose result comes back through
        // setAllPrintersList, which redraws the panel a second time.
        if (allPrintersList == null || allPrintersList.size() == 0)
            listAllPrinters();

        showPrinterStatusResponse(lastPrinterStatusResponse, allPrintersList);
    }

    private void setSystemInfo(SystemInfoEx value) {
        ActionBar ab = getActionBar();
        if (value != null) {
            // Builds "v:<name>(<short hash>)<code> /<service version>", followed by "/<serial>"
            // when a serial number is known.
            String verStr = "v:" + value.versionName + "(" + value.getBuildHashShort() + ")" + value.versionCode
                    +" /" + value.serviceVersion
            ;
            String sn = value.getSerialNumber();
            if (sn != null){
                // Serials longer than 16 characters are cut to their first 16 so the subtitle
                // stays short; a 20-character serial keeps only characters 0 to 15.
                if (sn.length() > 16)
                    sn = sn.substring(0,16);
                verStr += "/" + sn;
            }
            ab.setSubtitle(verStr);
        }
        else {
            ab.setSubtitle("no version info");
        }

        View btn_wi_settings = findViewById(R.id.btn_wi_settings);
        if (btn_wi_settings != null){
            // INVISIBLE keeps the button's space in the layout, so other controls do not shift
            // when the mode changes.
            final boolean isWireless = value != null && SystemInfo.OperMode.Wireless == value.operationMode;
            btn_wi_settings.setVisibility(isWireless ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showPrinterStatusResponse(final PrinterStatusResponse psRes, ArrayList<DeviceInfo> value) {
        // The title shows "[statuses:mechanisms]", for example two statuses with one and two
        // mechanisms give "Printers Status [2:3]"; a null response reads "<null> printer statuses"
        // and an empty one "---".
        List<PrinterStatus> psList = psRes == null ? null : psRes.getStatuses();

        int psCount = psList == null ? 0 : psList.size();

        StringBuilder sb = new StringBuilder();
        int mechCount = 0;
        if (psList == null)
            sb.append("<null> printer statuses");
        else if (psList.size() == 0)
            sb.append("---");
        else {
            for (PrinterStatus ps: psList) {
                mechCount += ps.getMechCount();
                sb.append(ps.debugDescription());
                sb.append("\n");
            }
        }

        String title = "Printers Status [" + psCount + ":" + mechCount + "]:" + "\n";
        final String statusString = title + sb.toString();

        // The text is set through runOnUiThread because this method is reached from service
        // callbacks as well as from UI code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView txtStatus = (TextView) findViewById(R.id.printer_status_txt);
                // A scrolling movement method lets a long multi-printer status be scrolled inside
                // the fixed-size label.
                txtStatus.setMovementMethod(new ScrollingMovementMethod());
                txtStatus.setText(statusString);
            }
        });
    }

    private void updateLabelTypeSelector(boolean isDebug, LabelBitmap.Type selectedType) {

        // A null type means keep the current selection, but only once an adapter exists; during
        // the first build nothing is selected yet.
        if (selectedType == null && spinnerLabelType.getAdapter() != null)  {
            selectedType = getSelectedLabelType();
        }
        // L_from_file cannot be offered without an image, so the default type is selected instead.
        if (LabelBitmap.Type.L_from_file == selectedType && imageUri == null) {
            selectedType = LabelBitmap.DefaultLabelType;
        }
        int selectedIndex = 0;
        List<LabelTypeItem> labelTypeItems = new ArrayList<LabelTypeItem>();

        LabelBitmap.Type[] labelTypes = isDebug ? LabelBitmap.allDebugLabelTypes() : LabelBitmap.allReleaseLabelTypes();
        int i = 0;
        // A type missing from the current list, such as a debug-only type after leaving debug
        // mode, leaves selectedIndex at 0.
        for (LabelBitmap.Type type: labelTypes) {
            labelTypeItems.add(new LabelTypeItem(type));
            if (type == selectedType)
                selectedIndex = i;
            ++i;
        }
        ArrayAdapter<LabelTypeItem> dataAdapter = new ArrayAdapter<LabelTypeItem>(this, R.layout.layout_spinner_item, labelTypeItems);
        spinnerLabelType.setAdapter(dataAdapter);
        spinnerLabelType.setSelection(selectedIndex);
    }

    private LabelBitmap.Type getSelectedLabelType() {
        // Requires the adapter to be set and an item selected; the item is cast to LabelTypeItem,
        // the type the adapter is built with.
        LabelTypeItem item = (LabelTypeItem) spinnerLabelType.getSelectedItem();
        return item.type;
    }

    private Toast lastToast;
    private void showToast(String msg) {
        // Cancelling the previous toast makes a rapid series of job updates show only the newest
        // message instead of queueing them.
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        lastToast.show();
    }

    private void showDialog(final AlertDialog dialog) {
        // hideDialog runs first so at most one dialog is ever tracked in aDialog.
        hideDialog();
        if (dialog == null)
            return;
        aDialog = dialog;
        aDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The identity check stops a late dismissal of an older dialog from clearing the
                // reference to a newer one.
                if (aDialog == dialogInterface)
                    aDialog = null;
            }
        });
        aDialog.show();
    }
    private void hideDialog() {
        if (aDialog != null) {
            // cancel also dismisses, which fires the dismiss listener; the field is cleared here
            // anyway so the state is right immediately.
            aDialog.cancel();
            aDialog = null;
        }
    }
    private AlertDialog aDialog;

    private void showSelectPrinterDialog(String message, final SelectPrinterResult resultHandler) {
        hideDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Printer");

        // With two devices the items are indexes 0 and 1 for the devices, 2 for "@ Selected" (PRID
        // -2) and 3 for "@ Any" (PRID -1).
        int listSize = allPrintersList == null ? 0 : allPrintersList.size();

        final String items[] = new String[listSize + 2];
        {
            int i = 0;
            if (allPrintersList != null)
                for (DeviceInfo deviceInfo: allPrintersList) {
                    items[i++] = deviceInfo.shortDescription();
                }
            items[i++] = "@ Selected";
            items[i++] = "@ Any";
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Picking an item dismisses the dialog by itself, so the reference is simply
                // dropped.
                aDialog = null;
                // The 'which' argument contains the index position of the selected item
                if (resultHandler != null) {
                    int PRID = 0;
                    if (which < listSize) {
                        DeviceInfo deviceInfo = allPrintersList.get(which);
                        PRID = deviceInfo.getPRID();
                    } else if (which == listSize) {
                        PRID = -2;  // selected printer
                    } else if (which == listSize + 1) {
                        PRID = -1;  // any printer
                    }
                    // The %02x format prints negative PRIDs as eight hex digits, so -1 is logged
                    // as "ffffffff".
                    log("Sel:" + items[which] + " >> " + String.format("#%02x", PRID));

                    resultHandler.onResult(PRID);
                }
            }
        });
        showDialog(builder.create());
    }

    /**
     * Starting value shown in the contrast dialog; replaced by whatever value the service reports
     * after each change.
     */
    private float initialContrast = 0.6f;
    private void showContrastDialog() {
        log("contrast");
        ContrastDialog contrastDialog = new ContrastDialog(this, new ContrastDialog.Listener() {

            @Override
            public void onTapAccept(ContrastDialog sender, float value) {
                // The dialog's value goes to the service, and the value stored for next time is
                // the one the service returns, not the one the user picked.
                printerProxy.setContrast(value, new IPrintProxy.ResultCallback<Float>() {
                    @Override
                    public void onResult(Float newValue) {
                        initialContrast = newValue;
                        log("Result: "+initialContrast);
                    }
                });
            }

            @Override
            public void onTapCancel(ContrastDialog sender) {

            }
        });
        contrastDialog.setValue(initialContrast);

        contrastDialog.show();
    }

    void showMessage(String title, String message) {
        // A message replaces any dialog currently shown, including a chooser the user has not
        // answered yet.
        hideDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                aDialog = null;
            }
        });
        builder.setTitle(title);
        builder.setMessage(message);
        showDialog(builder.create());
    }

    void showFWUpdMessage(final Uri fwUri) {
        // message
        hideDialog();

        // A null URI is treated as a programming error and stops here, before the content query.
        if (fwUri == null)
            throw new AssertionError();

        ContentResolver ctRes = getContentResolver();
        // The file name is read from the URI's DISPLAY_NAME column so the dialog can name it.
        Cursor cursor = ctRes.query(fwUri, null, null, null, null);
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        cursor.moveToFirst();
        final String name = cursor.getString(nameIndex);
        cursor.close();

        String message = "Do you want to update the docking board firmware with the following file: "+name+"?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                aDialog = null;
                // The update is sent to PRID 0; a false result means the request could not be
                // sent, and the actual outcome arrives later in startFWUpd's jobEnded.
                boolean isOK = startFWUpd(0, fwUri);

                if (!isOK) {
                    showMessage("Error", "Cannot send file\n'" + name + "'");
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                aDialog = null;
            }
        });
        builder.setTitle("Firmware update");
        builder.setMessage(message);
        showDialog(builder.create());
    }

    /**
     * Returns false if the file cannot be opened; otherwise returns whether sendFile accepted the
     * request, and success or failure of the update is shown from jobEnded.
     */
    private boolean startFWUpd(int PRID, Uri uri) {
        log("startFWUpd: "+uri.getPath());

        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        }
        catch (Exception x)
        {
            x.printStackTrace();
            return false;
        }

        return printerProxy.sendFile(PRID, parcelFileDescriptor, new IPrintProxy.GenericCallback<PrinterResponse>() {
            @Override
            public void jobScheduled(int PRID, int jobId) {
                log("sendf: jobScheduled");
            }

            @Override
            public void jobEnded(PrinterResponse response) {
                log("sendf: jobEnded");
                if (response.success) {
                    showMessage("FW Update", "Success");
                } else {
                    showMessage("FW Update", "Firmware update error:\n"+response.debugDescription());
                }
            }

            @Override
            public void jobChanged(PrinterResponse response) {
                log("sendf: jobChanged");
            }

            @Override
            public void jobStarted(PrinterResponse response) {
                log("sendf: jobStarted");
            }
        });
    }

    private void testRTC(){
        // Passes the debug flag on to the RTC test screen.
        Intent iRTC = new Intent(this, TestRTCActivity.class);
        iRTC.putExtra("isDebugMode", isDebugMode);
        startActivity(iRTC);
        log("start test RTC");
    }

//----------------------------------------------------------------------------
    private static void log(String text) {
        // Null messages are logged as a placeholder, since Log.d is not given a null message here.
        Log.d("MainActivity", (text == null ? "<?null msg?>" : text));
    }

}
