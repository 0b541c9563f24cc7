/*
 * Keeps an in-memory list of log lines, each stamped with the seconds elapsed since the JobLog was
 * created, and can echo them to Android's debug log. Calling markTime and later appendDelta adds
 * the time since the mark to the newest line. logString renders the whole list as numbered text.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.util.Log;

import java.util.ArrayList;

public class JobLog implements Protocols.Loggable {
    private ArrayList<LogItem> list = new ArrayList<>();
    /**
     * This is set by a field initializer, so it is fixed before the constructor adds its first
     * entry, which therefore gets a timestamp near 0.
     */
    private long initialTime = System.currentTimeMillis();

    private String exTag = "Log";
    private boolean isConsoleEnabled = false;

    /**
     * -1 means no mark has been set yet; appendDelta does nothing until markTime stores a real
     * clock value.
     */
    private long timeMark = -1;

    public JobLog(final String initialMessage) {
        list.add(new LogItem(initialMessage));
    }

    public JobLog(final String tag, final String initialMessage) {
        list.add(new LogItem(initialMessage));
        exTag = tag;
    }

    public JobLog() {
        this("created");
    }

    public void setTag(String tag) {
        exTag = tag;
    }

    private float getLocalTime() {
        return 1.0f * (System.currentTimeMillis() - initialTime) / 1000.0f;
    }

    public void enableConsoleOutput(boolean flag) {
        isConsoleEnabled = flag;
    }

    @Override
    public float log(String msg) {
        if (isConsoleEnabled) {
            Log.d(exTag, msg);
        }
        list.add(new LogItem(msg));
        return getLocalTime();
    }

    @Override
    public void markTime() {
        timeMark = System.currentTimeMillis();
    }

    @Override
    public void appendDelta() {
        if (timeMark > 0) {
            final float period = System.currentTimeMillis() - timeMark;
            if (list.size() > 0) {
                // For example, appendDelta called 1500 ms after the mark turns the last line into
                // "msg =∆1.500".
                list.get(list.size() - 1).append(String.format(" =\u2206%02.3f", period / 1000.0f));
            }
        }
    }

    @Override
    public String logString() {
        if (list.size() == 0) {
            return "Log {}";
        }
        // Output looks like "Log [2] {00> 0.000: created" and then one numbered, timestamped line
        // per entry.
        StringBuilder sb = new StringBuilder("Log [" + list.size() + "] {");
        int i = 0;
        for (LogItem item : list) {
            sb.append(String.format("%02d> ", i));
            sb.append(item.toString() + "\n");
            i++;
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * This is an inner class rather than a static one because its constructor reads the owning
     * log's clock through getLocalTime.
     */
    private class LogItem {
        float timestamp;
        String message;

        public LogItem(String message) {
            this.message = message;
            timestamp = getLocalTime();
        }

        void append(String msg) {
            this.message += msg;
        }

        public String toString() {
            return String.format("%02.3f: %s", timestamp, message);
        }
    }
}
