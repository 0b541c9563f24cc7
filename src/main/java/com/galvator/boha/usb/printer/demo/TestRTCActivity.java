/*
 * Exercises a printer's real-time clock and system time through the application's shared
 * IPrintProxy. Reading the clock calls the proxy directly. Writing the clock or the system time
 * first opens a picker built by selectTimeAlert, whose SelTime callback passes on the chosen epoch
 * milliseconds. Proxy results arrive in callbacks and are written to one result text view. Every
 * offered time comes from a single Calendar that getCalendarAt overwrites on each call.
 */
package com.galvator.boha.usb.printer.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvator.boha.usbprinterlib.common.DataRTC;
import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import transact.boha.usb.printer.demo.R;

///////////////////////////////////////////////////////////////////////////////////////////////////
// MARK: - TestRTCActivity
///////////////////////////////////////////////////////////////////////////////////////////////////

public class TestRTCActivity extends Activity {
    /**
     * Taken from the application singleton in onCreate; every clock action goes through it.
     */
    IPrintProxy printerProxy;
    /**
     * Minute-precision pattern for picker labels and results, so seconds and milliseconds are not
     * shown.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Single mutable calendar reused by getCalendarAt; a returned instance holds its value only
     * until the next call.
     */
    private Calendar calendar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_rtc);

        setResultString("= = =");

        printerProxy = MainDemoApplication.sharedApplication().getPrinterProxy();
        setupButtonListener();

        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
        calendar = Calendar.getInstance();
        // Month is zero-based, so 1 is February; getCalendarAt overwrites each of these fields
        // before any value is shown.
        calendar.set(2020, 1, 20, 10, 24, 0);
    }

    private void setupButtonListener() {
        // All four buttons must exist in the layout, since each lookup is dereferenced directly.
        int[] allButtons = {R.id.btn_get_rtc_from_db, R.id.btn_set_rtc_to_db, R.id.btn_set_sys_time, R.id.btn_clear_result};
        for(int n:allButtons) {
            Button btn = (Button) findViewById(n);
            btn.setOnClickListener(allButtonsListener);
        }
    }

    private final View.OnClickListener allButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btn_clear_result:
                    clickClearResult(v);
                    break;
                case R.id.btn_get_rtc_from_db:
                    clickGetRTCfromDB(v);
                    break;
                case R.id.btn_set_rtc_to_db:
                    clickSetRTCtoDB(v);
                    break;
                case R.id.btn_set_sys_time:
                    clickSetSysTime(v);
                    break;
            }
        }
    };

    private void clickSetSysTime(View v) {
        setResultString("");
        // The system time is set only after a row is picked; dismissing the picker leaves
        // everything unchanged except the cleared result line.
        this.selectTimeAlert("Set system time", new SelTime() {
            @Override
            public void onResult(long timestamp) {
                setSysTime(timestamp);
            }
        });
    }

    private void clickClearResult(View v) {
        setResultString("---");
    }

    private void clickGetRTCfromDB(View v) {
        log("get-rtc");
        setResultString("get-rtc...");
        // The 0 first argument is passed unchanged to the proxy; the callbacks only log until
        // jobEnded, which shows the result or <NULL>.
        printerProxy.getRTC(0, new IPrintProxy.GenericCallback<DataRTC>() {
            @Override
            public void jobScheduled(int PRID, int jobId) {
                log("jobScheduled:"+PRID + ": jb:" + jobId);
            }

            @Override
            public void jobEnded(DataRTC result) {
                if (result != null) {
                    result.debugDescription();
                }
                showResult(result);
            }

            @Override
            public void jobChanged(DataRTC result) {
                log("jobChanged");
            }

            @Override
            public void jobStarted(DataRTC result) {
                log("jobStarted");
            }
        });
    }

    private void clickSetRTCtoDB(View v) {
        log("clickSetRTCtoDB");
        setResultString("");
        this.selectTimeAlert("Set rtc time", new SelTime() {
            @Override
            public void onResult(long timestamp) {
                doPutRTC(timestamp);
            }
        });
    }

    /**
     * Shows the requested time at once, then replaces it with the string the proxy reports when
     * done.
     */
    private void setSysTime(long timestamp) {
        String tm = dateFormat.format(new Date(timestamp));
        setResultString("set-sys-time: " + tm);
        printerProxy.setSystemTime(timestamp, new IPrintProxy.ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                setResultString("set-sys-time done: " + result);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: - Select Time Dialog
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    interface SelTime {
        /**
         * Receives the chosen time as epoch milliseconds.
         */
        void onResult(long timestamp);
    }

    /**
     * Offers NTimes rows: row 0 is Now and rows 1 to 3 are fixed dates from getCalendarAt. The
     * click recomputes the time from the row index rather than from its label, so Now means the
     * moment of the click, while a fixed row yields the same date as its label.
     */
    private void selectTimeAlert(String title, final SelTime selTimeCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        final int NTimes = 4;
        String[] timeItems = new String[NTimes];
        calendar.set(2020, 1, 20, 10, 24, 0);
        for (int i = 0; i < timeItems.length; i++) {
            if (i == 0) {
                timeItems[0] = "Now";
            } else {
                // Row 1 sets year 2021, month index 3 (April), day 16 and 10:13, shown as
                // 2021-04-16 10:13; row 3 gives 2023-06-18 10:17.
                timeItems[i] = dateFormat.format(getCalendarAt(i).getTime());
            }
        }
        builder.setItems(timeItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long timestamp = getCalendarAt(which).getTimeInMillis();
                if (selTimeCallback != null) {
                    selTimeCallback.onResult(timestamp);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: - RTC Send dialog
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    // ---------------------------------------------------------------------------------------------
    // set time
    // ---------------------------------------------------------------------------------------------
    private void doPutRTC(long timestamp) {

        // Uses the same 0 first argument as getRTC, together with the chosen milliseconds;
        // jobEnded shows what the proxy returns.
        String tm = dateFormat.format(new Date(timestamp));
        setResultString("set-rtc..... >> " + tm);

        log("put-rtc: " + tm);

        printerProxy.putRTC(0,
            timestamp,
            new IPrintProxy.GenericCallback<DataRTC>() {
                @Override
                public void jobScheduled(int PRID, int jobId) {
                    log("jobScheduled:"+PRID + ": jb:" + jobId);
                }

                @Override
                public void jobEnded(DataRTC result) {
                    if (result != null) {
                        result.debugDescription();
                    }
                    showResult(result);
                }

                @Override
                public void jobChanged(DataRTC result) {
                    log("jobChanged:"+result);
                }

                @Override
                public void jobStarted(DataRTC result) {
                    log("jobStarted:"+result);
                }
            });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: - calendar
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private Calendar getCalendarAt(int number) {
        // Clamps the index to 0..5, e.g. 9 acts as 5 and -2 as 0. Index 0 loads the current time;
        // other indexes set the fields below, leaving milliseconds as the calendar last held them.
        int num;
        if (number < 0) {
            num = 0;
        } else if (number > 5) {
            num = 5;
        } else {
            num = number;
        }
        if (num == 0) {
            calendar.setTime(new Date());
            return calendar;
        } else {
            calendar.set(Calendar.YEAR, 2020 + num);
            calendar.set(Calendar.MONTH, 2 + num);
            calendar.set(Calendar.DATE, 15 + num);
            calendar.set(Calendar.HOUR_OF_DAY, 10);
            calendar.set(Calendar.MINUTE, 11 + num * 2);
            calendar.set(Calendar.SECOND, 0);
            return calendar;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: - show result
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private void setResultString(String txt) {
        // Does nothing when the layout lacks the result view.
        TextView txtView;
        txtView = (TextView) findViewById(R.id.txt_rtc_result);

        if (txtView != null) {
            txtView.setText(txt);
        }
    }

    /**
     * Error code 0 means success and shows longValue as a formatted date plus the raw
     * milliseconds, e.g. "2021-04-16 10:13 /(...)"; any other code shows the result's debug
     * description instead.
     */
    private void showResult(DataRTC dataRTC) {
        log("show-result: " + dataRTC);
        if (dataRTC == null) {
            setResultString("<NULL>");
            return;
        }
        if (dataRTC.errorCode == 0) {
            long rtcMillis = dataRTC.longValue;
            String tm = dateFormat.format(new Date(rtcMillis));
            setResultString(tm + " /(" + rtcMillis + ")");
        } else {
            String txt = dataRTC.debugDescription();
            setResultString(txt);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Log utility
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private void log(String txt) {
        Log.d("TstRTC", txt);
    }

}
