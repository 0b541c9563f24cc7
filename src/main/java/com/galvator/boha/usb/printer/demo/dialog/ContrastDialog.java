/*
 * Dialog with a slider for choosing a print contrast between 0.0 and 1.0, shown on a 0 to 100
 * scale and reported to a Listener. setValue may be called before or after the dialog is shown:
 * the value is kept in initialValue and copied onto the slider once onCreate has built it.
 * Pressing either button notifies the listener, and the dialog then hides.
 */
package com.galvator.boha.usb.printer.demo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import transact.boha.usb.printer.demo.R;

public class ContrastDialog extends Dialog implements View.OnClickListener {

    public interface Listener {
        void onTapAccept(ContrastDialog dialog, float value);
        void onTapCancel(ContrastDialog dialog);
    }

    private float initialValue = 0.6f;
    private SeekBar slider;
    private Button btnCancel;
    private Button btnAccept;
    private Listener listener;

    public ContrastDialog(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Clamps to 0.0 to 1.0 and truncates to whole slider steps, so 1.3 becomes progress 100 and
     * 0.555 becomes 55. The slider is null until onCreate runs, and then only the stored value
     * changes.
     */
    public void setValue(float value) {
        this.initialValue = Math.max(Math.min(value, 1.0f), 0.0f);
        if (slider != null) {
            slider.setProgress((int) (initialValue * 100.0f));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Print Contrast");
        setContentView(R.layout.contrast_dialog);

        slider = (SeekBar) findViewById(R.id.dialog_slider);
        slider.setMax(100);
        slider.setProgress((int)(initialValue * 100.0f));

        btnCancel = (Button) findViewById(R.id.dialog_button_cancel);
        btnCancel.setOnClickListener(this);

        btnAccept = (Button) findViewById(R.id.dialog_button_accept);
        btnAccept.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_button_cancel: {
                if (listener != null) {
                    listener.onTapCancel(this);
                }
                break;
            }
            case R.id.dialog_button_accept: {
                if (listener != null) {
                    // Converts slider steps back to a fraction, so progress 60 is reported as 0.6.
                    listener.onTapAccept(this, slider.getProgress() / 100.0f);
                }
                break;
            }
        }
        // Runs after either button, so the dialog closes whether or not a listener is set.
        hide();
    }
}
