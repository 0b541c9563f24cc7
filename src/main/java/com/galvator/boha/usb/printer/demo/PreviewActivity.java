/*
 * Shows a preview of one printer label and lets the user pick which label type to preview.
 * onCreate reads the printer, the mechanism id (PRID), text, quantity, image uri and starting type
 * from the intent, then draws that type through showImage. createLabelTypeSelector fills the
 * spinner from the label types LabelBitmap offers and restores the last choice saved in shared
 * preferences. Each spinner pick is saved and redrawn through didSelectLabel. The L_from_file type
 * decodes the intent's image uri instead of drawing, so it is offered only when a uri was passed.
 */
package com.galvator.boha.usb.printer.demo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvator.boha.usbprinterlib.common.PrinterProperties;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import transact.boha.usb.printer.demo.R;

public class PreviewActivity extends Activity {
    private static final String PREFS = "Main.prefs";
    private boolean isDebugMode = false;
    private ImageView imageView;
    private TextView txtInfo;
    private Spinner spinnerLabelType;
    private PrinterProperties printerProperties;
    private Uri imageUri;
    /**
     * Mechanism id from the intent, passed to LabelBitmap.createBitmap and shown in the info line;
     * -1 when the extra is absent.
     */
    private int PRID = -1;

    private String infoText;
    private int quantity;

    private int group1Id = 1;
    int homeId = 1;
    int profileId = 2;
    int searchId = 3;
    int dealsId = 4;
    int helpId = 5;
    int contactusId = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        imageView = findViewById(R.id.preview_img);
        spinnerLabelType = findViewById(R.id.drop_label_type);
        txtInfo = findViewById(R.id.txt_info);
        // Get the intent that started this activity
        Intent intent = getIntent();
        isDebugMode = intent.getBooleanExtra("isDebugMode", false);
        PRID = intent.getIntExtra("PRID", -1);
        infoText = intent.getStringExtra("text");
        quantity = intent.getIntExtra("quantity", -1);

        printerProperties = intent.getParcelableExtra("printerProperties");
        imageUri = intent.getParcelableExtra("uri");
        // The activity cannot draw any label without printer properties, so a missing extra stops
        // it at once.
        if(printerProperties == null) {
            throw new AssertionError();
        }
        // The extra is an ordinal of LabelBitmap.Type, so a non-negative value must be below the
        // number of constants; -1 means no type was sent and only a message is shown.
        int nType = intent.getIntExtra("type",-1);
        if(nType < 0) {
            txtInfo.setText("unknown label type");
        }
        else {
            LabelBitmap.Type labType = LabelBitmap.Type.values()[nType];
            showImage(labType);
        }

        // Built after the first preview, so the spinner is filled only once the image view already
        // holds a drawing.
        createLabelTypeSelector();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
           case  android.R.id.home:
                finish();
                return true;
            // Consumed with no action, so the framework does not pass it on.
            case R.id.sel_label:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the bitmap for one type and puts it in the image view with a summary, or shows a
     * toast and leaves the old image when no bitmap results.
     */
    private void showImage(final LabelBitmap.Type labType) {
        LabelBitmap labelBitmap = new LabelBitmap(this, printerProperties);
        labelBitmap.infoText = infoText;

        Bitmap bitmap;
        // L_from_file decodes the image at imageUri instead of drawing one. Any failure here,
        // including a null uri, leaves no bitmap, so the toast below tells the user.
        if(labType == LabelBitmap.Type.L_from_file) {
            try {
                bitmap = getBitmapFromUri(imageUri);
            } catch (Exception x) {
                log("cannot open image file " + imageUri);
                x.printStackTrace();
                labelBitmap.infoText = "cannot open image file";
                bitmap = null;
            }
        }
        else {
           // Only the drawn types use PRID; a null result falls through to the toast below.
           bitmap = labelBitmap.createBitmap(labType, PRID);
        }
        if (bitmap == null) {
            String msg = "cannot preview " + labType.toString();
            Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
            return;
        }
        String size = String.format("[%dx%d]px", bitmap.getWidth(), bitmap.getHeight());
        // For example PRID 5, quantity 2 and a 384 by 200 bitmap give "Preview: PRID:5; count:2;
        // sz:[384x200]px".
        String msg = "Preview: PRID:"+PRID+"; count:" + quantity + "; sz:" + size;
        log(msg);
        txtInfo.setText(msg);
        imageView.setImageBitmap(bitmap);
        Log.d("Preview","onCreate out");
    }

    /**
     * Opens the uri read-only through the content resolver, decodes the whole image from the
     * descriptor, then closes the descriptor. BitmapFactory returns null for data it cannot
     * decode, which showImage reports with its toast; an open failure is thrown to the caller.
     */
    public Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }


    private void createLabelTypeSelector() {
        LabelBitmap.Type selectedType = LabelBitmap.DefaultLabelType;
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The type is stored by its enum name, so a saved name that valueOf cannot parse leaves
        // the default below in place.
        String strType = preferences.getString("kSelectedLabelType", selectedType.toString());
        try {
            selectedType = LabelBitmap.Type.valueOf(strType);
        } catch (Exception ignored) {}
        // The type passed here is never null, so the fallback branch of updateLabelTypeSelector is
        // skipped; a saved L_from_file with no uri is simply absent from the list and index 0 is
        // chosen.
        updateLabelTypeSelector(isDebugMode, selectedType);
        spinnerLabelType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LabelTypeItem item = (LabelTypeItem) spinnerLabelType.getSelectedItem();
                didSelectLabel(item.type);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Saves the choice with a synchronous commit so the next opening restores it, then redraws.
     */
    private void didSelectLabel(LabelBitmap.Type type) {
        log("didSelectLabel: " + type);
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("kSelectedLabelType", type.toString());
        editor.commit();

        showImage(type);
    }

    private LabelBitmap.Type getSelectedLabelType() {
        LabelTypeItem item = (LabelTypeItem) spinnerLabelType.getSelectedItem();
        return item.type;
    }

    /**
     * A null type is first read from the current spinner item, then falls back to the default,
     * which also replaces L_from_file when there is no uri. The list is then rebuilt and the
     * matching entry selected.
     */
    private void updateLabelTypeSelector(boolean isDebug, LabelBitmap.Type selectedType) {
        if (selectedType == null) {
            if(spinnerLabelType.getAdapter() != null) {
                selectedType = getSelectedLabelType();
            }
            if (selectedType == null) {
                selectedType = LabelBitmap.DefaultLabelType;
            }
            else if (LabelBitmap.Type.L_from_file == selectedType && imageUri == null) {
                selectedType = LabelBitmap.DefaultLabelType;
            }
        }

        // Stays 0 when the wanted type is not in the list, so the first entry is selected.
        int selectedIndex = 0;
        List<LabelTypeItem> labelTypeItems = new ArrayList<>();
        int i = 0;
        LabelBitmap.Type[] labelTypes;
        if (isDebug) {
            labelTypes = LabelBitmap.allDebugLabelTypes();
        }
        else {
            labelTypes = LabelBitmap.allReleaseLabelTypes();
        }
        for (LabelBitmap.Type type : labelTypes) {
            // Skipped items do not advance i, so i stays equal to the adapter position: with types
            // [A, L_from_file, B] and no uri, B gets index 1.
            if ( LabelBitmap.Type.L_from_file == type && imageUri == null) {
                continue;
            }
            labelTypeItems.add(new LabelTypeItem(type));
            if (type == selectedType) {
                selectedIndex = i;
            }
            i++;
        }

        ArrayAdapter<LabelTypeItem> dataAdapter = new ArrayAdapter<LabelTypeItem>(this, R.layout.layout_spinner_item, labelTypeItems);
        spinnerLabelType.setAdapter(dataAdapter);
        spinnerLabelType.setSelection(selectedIndex);

    }

    private static void log(String text) {
        Log.d("PreviewActivity",text);
    }

}
