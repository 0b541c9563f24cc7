/*
 * Lets the user edit a wireless printer configuration passed in through the launching intent, and
 * returns a new one as the activity result. setupDefaultValues reads the config and a list of
 * DeviceInfo extras. It fills the host and port fields, checks the matching mode radio button and
 * resolves the stored printer id to a PrnMechItem. The list dialog and buttons then change the
 * mode and the selected item. Accept validates host and port on a worker thread before returning a
 * new WirelessConfig under the same kSettings key.
 */
package com.galvator.boha.usb.printer.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceMechInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import transact.boha.usb.printer.demo.R;

/*
 Activity handles settings
 */
public final class SettingsActivity extends Activity {
    // settings key
    public static final String kSettings = "wirelessConfig";
    /**
     * Intent extra key for the ArrayList of DeviceInfo given by the caller; kSettings is used both
     * for the incoming config and for the returned one.
     */
    public static final String kAllPrintersList = "allPrintersList";

    /**
     * Config from the intent, or the library default when the extra is missing; it only seeds the
     * fields, mode and selected id, because Accept builds a new config rather than writing back
     * here.
     */
    private WirelessConfig wirelessConfig = null;
    /**
     * List or message dialog currently shown, if any; hideDialog cancels it before another is
     * opened. Alerts from showAlert are not kept here.
     */
    private AlertDialog aDialog = null;

    /**
     * Printers offered in the list dialog; treated as possibly null or empty wherever it is read.
     */
    private List<PrnMechItem> allPrintItems = new ArrayList<>();
    /**
     * Printer whose PRID goes into the returned config; null means any printer and is returned as
     * id -1.
     */
    private PrnMechItem selectedItem = null;

    // TEST: A non-existing item to test error handing
    private final PrnMechItem wrongMechItem =
            new PrnMechItem(DeviceInfo.wrongTestDeviceInfo(DeviceInfo.Kind.Wireless), null, null);

    /**
     * Defaults are applied before listeners are attached, so the initial radio check in
     * setSwitchMode does not run the change listener; setSwitchMode enables the fields itself.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupDefaultValues();
        setupButtonListener();
    }

    /**
     * Auto is the fallback both when the group is absent and when no known button is checked, e.g.
     * getCheckedRadioButtonId returning -1.
     */
    private IWirelessConfig.Mode getSelectedMode() {
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_mode_selector);
        IWirelessConfig.Mode sMode = IWirelessConfig.Mode.Auto;
        if (radioGroup != null) {
            int selectedId = radioGroup.getCheckedRadioButtonId();
            switch (selectedId) {
                case R.id.radio_mode_auto:
                    sMode = IWirelessConfig.Mode.Auto;
                    break;
                case R.id.radio_mode_manual_id:
                    sMode = IWirelessConfig.Mode.SelectedId;
                    break;
                case R.id.radio_mode_manual_set:
                    sMode = IWirelessConfig.Mode.Predefined;
                    break;
            }
        }
        return sMode;
    }

    // ----------------------------------------------------------------------------------------------------
    // set radio buttons display and listener
    // ----------------------------------------------------------------------------------------------------
    private void setupButtonListener() {

        // All four buttons must exist in the layout, since each lookup is dereferenced directly;
        // one shared listener dispatches by view id.
        int[] allButtons = { R.id.btn_cancel, R.id.btn_accept, R.id.btn_list_printers, R.id.btn_select_any_printer };

        for(int n:allButtons) {
            Button btn = (Button) findViewById(n);
            btn.setOnClickListener(allButtonsListener);
        }

        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_mode_selector);
        if (radioGroup == null) {
            log("Warning: null radio group, wrong UI");
            return;
        }

        // Each mode change recomputes field editing: host and port are editable only in
        // Predefined, the same rule setSwitchMode applies.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                IWirelessConfig.Mode mode = getSelectedMode();
                log("mode:"+mode);
                boolean enable = mode == IWirelessConfig.Mode.Predefined;
                enableTextInput(enable);
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------
    // set all buttons  listener
    // ----------------------------------------------------------------------------------------------------
    private final View.OnClickListener allButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The keyboard is hidden before any action; ids not listed below are ignored.
            hideKeyboard();
            switch (v.getId()) {
                case R.id.btn_accept:
                    onClickAccept(v);
                    break;
                case R.id.btn_cancel:
                    onClickCancel(v);
                    break;
                case R.id.btn_list_printers:
                    onClickListPrinters(v);
                    break;
                case R.id.btn_select_any_printer:
                    onClickSelectAnyPrinter(v);
                    break;
            }
        }
    };

    // ----------------------------------------------------------------------------------------------------
    // Init with settings and list of printers
    // ----------------------------------------------------------------------------------------------------
    private void setupDefaultValues() {
        EditText textFieldHost = (EditText) findViewById(R.id.tf_host);
        EditText textFieldPort = (EditText) findViewById(R.id.tf_port);
        Intent i = getIntent();
        wirelessConfig = i.getParcelableExtra(kSettings);
        if (wirelessConfig == null) {
            wirelessConfig = WirelessConfig.defaultConfig();
        }
        textFieldHost.setText(wirelessConfig.getHost());
        // The port is shown through string concatenation, e.g. 1234 becomes "1234".
        textFieldPort.setText("" + wirelessConfig.getPort());

        IWirelessConfig.Mode sMode = wirelessConfig.getMode();
        setSwitchMode(sMode);

        ArrayList<DeviceInfo> allPrintersList = i.getParcelableArrayListExtra(kAllPrintersList);
        allPrintItems = PrnMechItem.createAllPrintItems(allPrintersList);

        // The labelled block lets the empty-list case skip the search; selectedItem stays null
        // when no item has the stored PRID.
        the_selectedItem:
        {
            int selectedId = wirelessConfig.getId();
            selectedItem = null;
            if ((allPrintItems == null) || (allPrintItems.size() == 0)) {
                break the_selectedItem;
            }
            for (PrnMechItem mi : allPrintItems) {
                if (mi.getPRID() == selectedId) {
                    selectedItem = mi;
                    break;
                }
            }
        }
        // Without a matching item only the raw stored id is shown, e.g. "Selected device id: #-1"
        // for the any-printer setting.
        TextView selectedDeviceText = (TextView)findViewById(R.id.text_selected_printer_id);
        if (selectedDeviceText != null) {
            int selectedId = wirelessConfig.getId();

            if (selectedItem == null) {
                selectedDeviceText.setText("Selected device id: #" + selectedId);
            } else {
                selectedDeviceText.setText("Selected: " + selectedItem.getTitle());
            }
        }
    }

    /**
     * Builds one row per printer plus two extra rows. With 3 printers, rows 0 to 2 pick those
     * printers, row 3 picks the test item and row 4 is CANCEL, which the which > size check turns
     * into a plain close. A null or empty list shows an error message instead.
     */
    public void onClickListPrinters(final View button) {
        log("onClickListPrinters");

        if ((allPrintItems != null) && (allPrintItems.size() > 0)) {
            CharSequence[] buttons = new CharSequence[allPrintItems.size() + 2];
            int n = 0;
            for (PrnMechItem mi : allPrintItems) {
                buttons[n++] = mi.getTitle();
            }
            // %04x pads the PRID to four hex digits, e.g. 255 becomes 00ff, followed by a literal
            // h.
            buttons[n++] = "Test Wrong Printer, #x" + String.format("%04xh",
                    wrongMechItem.getPRID());
            buttons[n++] = "CANCEL";

            // The previous tracked dialog is cancelled first and the new one is stored after show,
            // so later calls to hideDialog can close it.
            hideDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select printer (" + allPrintItems.size() + " printers found)");
            builder.setItems(buttons, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    hideDialog();
                    if (which > allPrintItems.size()) {
                        return;
                    }
                    if (which == allPrintItems.size()) {
                        selectMechItem(wrongMechItem);
                        return;
                    }
                    int prnNumber = which;
                    if (prnNumber >= allPrintItems.size()) {
                        showMessage("Error", "The selected printer disappeared");
                        return;
                    }

                    // A pick only records the selection and switches to SelectedId mode; nothing
                    // is returned until Accept.
                    PrnMechItem mechItem = allPrintItems.get(prnNumber);
                    selectMechItem(mechItem);
                }

            });
            AlertDialog dialog = builder.create();
            dialog.show();
            aDialog = dialog;
        } else {
            showMessage("Error",
                    "No printers found.\nPlease make sure you have at least one " +
                    "printer active.\nAnd call 'List Printers'");
        }
    }


    // ---------------------------------------------------------------------------------------------
    // Select "ANY Printer"
    // ---------------------------------------------------------------------------------------------
    void onClickSelectAnyPrinter(final View button) {
        // Passing null selects any printer: the label shows PRID -1 and Accept returns id -1.
        selectMechItem(null);
    }

    // ----------------------------------------------------------------------------------------------------
    // close without a config on cancel
    // ----------------------------------------------------------------------------------------------------
    public void onClickCancel(final View button) {
        // Only the cancelled result code is set; the intent carries no kSettings extra.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    // ----------------------------------------------------------------------------------------------------
    // return the selected config
    // ----------------------------------------------------------------------------------------------------
    public void onClickAccept(final View button) {
        // Field text is read on the UI thread and captured in final strings for the worker thread,
        // which does not touch views.
        final EditText textFieldHost = (EditText) findViewById(R.id.tf_host);
        final EditText textFieldPort = (EditText) findViewById(R.id.tf_port);

        final String sHost = textFieldHost.getText().toString();
        final String sPort = textFieldPort.getText().toString();
        // InetAddress.getByName may do a DNS lookup, and Android forbids network access on the
        // main thread, so validation runs on a new thread.
        new Thread() {
            public void run() {
                int port = -1;
                InetAddress addr = null;
                try {
                    addr = InetAddress.getByName(sHost);
                    log("addr5:" + addr);
                } catch (Exception e) {
                    log("no url 5");
                }

                try {
                    // A non-numeric port keeps -1 and a negative one parses as negative, e.g.
                    // "abc" stays -1 and "-5" gives -5; the port < 0 test rejects both.
                    port = Integer.parseInt(sPort);
                    log("port:" + port);
                } catch (Exception e) {
                    log("no port");
                }
                String errMsg;
                // Both problems are reported together, one line each; errMsg null means the input
                // is valid.
                if ((port < 0) || (addr == null)) {
                    errMsg = "";
                    if (port < 0) {
                        errMsg += "Wrong port: " + sPort + "\n";
                    }
                    if (addr == null) {
                        errMsg += "Wrong ip or url: " + sHost + "\n";
                    }
                } else {
                    errMsg = null;
                }

                final int portNumber = port;
                final String errorMessage = errMsg;
                // A null selection maps to -1, the any-printer id.
                final int selectedIdValue = selectedItem == null ? -1 : selectedItem.getPRID();

                // Reading the radio group, setting the result and finishing are done back on the
                // UI thread.
                SettingsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (errorMessage == null) {
                            Intent returnIntent = new Intent();
                            // The mode is read from the radio group as it stands now, and the
                            // config keeps the host text as typed, not the resolved address.
                            IWirelessConfig.Mode sMode = getSelectedMode();
                            WirelessConfig config = new WirelessConfig(sHost, portNumber, sMode,
                                    selectedIdValue);
                            returnIntent.putExtra(kSettings, config);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        } else {
                            showAlert("Error", errorMessage);
                        }
                    }
                });
            }
        }.start();
    }


    // ----------------------------------------------------------------------------------------------------
    // set the display of enum
    // ----------------------------------------------------------------------------------------------------
    private void setSwitchMode(IWirelessConfig.Mode mode) {
        // A null mode falls back to Auto. Once the change listener is attached, checking a
        // different button also fires it, which repeats the same enable decision.
        if (mode == null) {
            mode = IWirelessConfig.Mode.Auto;
        }

        boolean isEnabled = mode == IWirelessConfig.Mode.Predefined;
        enableTextInput(isEnabled);

        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_mode_selector);
        if (radioGroup != null) {
            switch (mode) {
                case Auto:
                    radioGroup.check(R.id.radio_mode_auto);
                    break;
                case Predefined:
                    radioGroup.check(R.id.radio_mode_manual_set);
                    break;
                case SelectedId:
                    radioGroup.check(R.id.radio_mode_manual_id);
                    break;
            }
        }
    }

    /**
     * Host and port fields are toggled together; both must exist in the layout.
     */
    private void enableTextInput(final boolean enabled) {
        final EditText textFieldHost = (EditText) findViewById(R.id.tf_host);
        final EditText textFieldPort = (EditText) findViewById(R.id.tf_port);

        textFieldHost.setEnabled(enabled);
        textFieldPort.setEnabled(enabled);
    }

    /**
     * Records the choice and forces SelectedId mode, which also disables host and port. A null
     * item, or an item whose deviceInfo is null, is labelled ANY device; only a null item makes
     * Accept return -1.
     */
    private void selectMechItem(PrnMechItem mechItem) {
        selectedItem = mechItem;
        DeviceInfo deviceInfo = mechItem == null ? null : mechItem.deviceInfo;
        log("device selected " + (mechItem == null ? "ANY" : mechItem.getTitle()));

        IWirelessConfig.Mode sMode = IWirelessConfig.Mode.SelectedId;
        setSwitchMode(sMode);
        TextView selectedDeviceInfo = (TextView) findViewById(R.id.text_selected_printer_id);
        if (selectedDeviceInfo != null) {
            if (deviceInfo == null) {
                selectedDeviceInfo.setText("ANY device (PRID = -1) selected");
            } else {
                selectedDeviceInfo.setText("Selected: " + mechItem.getTitle());
            }
        }
    }

    /**
     * Returns "" for a null device and "Printer ?" when the mechanism list is null or num is past
     * its end. Otherwise it returns "Printer usb " plus the mechanism title for USB, or the PRID
     * in four hex digits with position and location for other kinds. For example, PRID 18 gives
     * "Printer wi#x0012h: " followed by those two values.
     */
    private String getDeviceTitle(DeviceInfo deviceInfo, int num) {
        String retval = "";
        if (deviceInfo == null) {
            return retval;
        }

        retval = "Printer ";
        DeviceMechInfo mechInfo;
        if ((deviceInfo.allMechInfo == null) || (num >= deviceInfo.allMechInfo.size())) {
            retval += "?";
        } else {
            mechInfo = deviceInfo.allMechInfo.get(num);
            if (deviceInfo.kind == DeviceInfo.Kind.USB) {
                retval += "usb " + mechInfo.getTitle();
            } else {
                int prid = mechInfo.PRID;
                retval += "wi#x" + String.format("%04xh", prid) + ": " +
                        mechInfo.mechPosition + " | " + deviceInfo.location;
            }
        }
        return retval;
    }

    /**
     * Shows Accept's validation errors; the dialog is not stored in aDialog, so hideDialog cannot
     * close it, and OK only dismisses it.
     */
    private void showAlert(final String title, final String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Clearing the field after cancel stops a later call from cancelling the same dialog again.
     */
    private void hideDialog() {
        if (aDialog != null) {
            aDialog.cancel();
            aDialog = null;
        }
    }

    /**
     * Replaces any tracked dialog with a titled message; OK clears aDialog so hideDialog will not
     * act on a dismissed dialog.
     */
    void showMessage(String title, String message) {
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
        AlertDialog dialog = builder.create();
        dialog.show();
        aDialog = dialog;
    }

    /**
     * Runs before every button action so a keyboard opened by the host or port field closes.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static void log(String msg) {
        Log.d("SettingsActivity", msg);
    }

}
