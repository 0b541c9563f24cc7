/*
 * File logger behind static entry points: the t methods pass a timestamped line to the instance,
 * if one exists, and append sends it to stringBuilder when that is non-null, otherwise straight to
 * the BufferedWriter on the file chosen in the constructor. flushLog and FlushTask drain a
 * non-null buffer into the writer, after which lines go directly to the writer. The one-argument
 * static log only prints to logcat and never reaches the file.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Timer;

public final class TLog {

  /**
   * A non-null buffer is written out once its length reaches Capacity - MaxStrleng, that is 4096 -
   * 128 = 3968 characters.
   */
  private static final  int Capacity = 0x1000;
  private static final  int MaxStrleng = 128;

  final                File file;
  final                Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      return false;
    }
  });
  private final        long    timerPeriod = 8000L;
  private final        Context context;

  BufferedWriter writer;
  // stringbuilder has priority over writer
  StringBuilder stringBuilder = null;
  private        Timer         flushTimer = null;


  private static TLog instance = null;
  public static void setEnabled(Context context, File logDir) {
  }

  public static void t(String message) {
    TLog inst = TLog.instance;
    if (inst != null) {
      inst.log(null, message);
    }
  }

  public static void t(String tag, String message) {
    TLog inst = TLog.instance;
    if (inst != null) {
      inst.log(tag, message);
    }
  }

  public static void flush() {
    TLog inst = TLog.instance;
    if (inst != null) {
      inst.flushLog();
    }
  }



  /**
   * Cuts the tag to 20 and the message to 100 characters and builds "@<millis>: <tag>:
   * <message>\n"; a null tag leaves an empty field and a null message becomes the text null.
   */
  private void log(String tag, String message) {

    if (tag != null) {
      if (tag.length() > 20) {
        tag = tag.substring(0, 20);
      }
    }

    String s;
    if (message != null) {
      s = message.length() > 100 ? message.substring(0, 100) : message;
    } else {
      s = message;
    }

    long currentTimeMillis = System.currentTimeMillis();
    final String txt = "@" + currentTimeMillis + ": " + (tag == null ? "" : tag) + ": " + s + "\n";

    append(txt);
  }

  /**
   * Null text is ignored. Without a buffer the line goes to the writer, or is dropped if none is
   * open. With a buffer, a length of 3968 or more hands it to flushLog and then discards it, even
   * if that write failed.
   */
  private void append(final String txt) {

    if (txt == null) {
      return;
    }
    StringBuilder sb = this.stringBuilder;
    if (sb == null) {
      BufferedWriter w = this.writer;
      if (w != null) {
        try {
          w.write(txt);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } else {
      sb.append(txt);
      if (this.stringBuilder.length() >= (Capacity - MaxStrleng)) {
        flushLog();
        this.stringBuilder = null;
      }
    }
  }

  private void start() {
    // The one-argument log here is the static logcat method, so START and STOP never reach the
    // file.
    log("START, skip");
  }

  /**
   * Drains the buffer, then flushes and closes the writer; close runs in the finally block even
   * when flush throws, and the timer is stopped only after a successful flush.
   */
  private void stop() {
    log("STOP");
    flushLog();
    if (this.writer != null) {
      BufferedWriter w = this.writer;
      try {
        try {
          w.flush();
          stopFlushTimer();

        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } finally {
        try {
          w.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    }
  }

  private void openIfNeeded() {
  }


  /**
   * With a buffer, writes its whole text to the writer and clears it without flushing; without
   * one, only flushes the writer. An exception is printed and leaves the buffer in place.
   */
  private void flushLog() {

    openIfNeeded();

    StringBuilder sb = this.stringBuilder;
    if (sb != null) {
      try {
        writer.write(this.stringBuilder.toString());
        this.stringBuilder = null;
      } catch (Exception ex) {
        ex.printStackTrace();
      }

    } else if (this.writer != null) {
      try {
        this.writer.flush();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }



  private void startFlushTimer() {
    stopFlushTimer();
  }

  private void stopFlushTimer() {
    if (this.flushTimer != null) {
      this.flushTimer.cancel();
      this.flushTimer = null;
    }
  }



  private TLog(Context context, File logDir) {
    if (context == null) throw new AssertionError();

    // A null directory, or one that is missing and cannot be created, falls back to the app cache
    // directory.
    if (logDir == null) {
      logDir = context.getCacheDir();
    } else if (!logDir.exists()) {
      if (!logDir.mkdirs()) {
        log("cannot create log logDir, fallback to cache logDir >> " + logDir.getAbsolutePath());
        logDir = context.getCacheDir();
      }
    }
    this.context = context;

    File res = null;
    boolean success = false;
    // Takes the first of tlog000.txt to tlog099.txt that is absent, or empty and deletable; with
    // tlog000 and tlog001 non-empty and tlog002 absent, the file is tlog002.txt.
    for (int i = 0; i < 100; i++) {
      String ofn = String.format("tlog%03d.txt", i);
      res = new File(logDir, ofn);

      if (!res.exists()) {
        success = true;
        break;
      }
      if (res.length() >= 1) continue;
      if (res.delete()) {
        success = true;
        break;
      }
      log("cannot remove tlog: " + res.getAbsolutePath());
    }

    if (success) {
      this.file = res;
    } else {
      // All 100 names are in use, so all are deleted and the file is named tlog<current
      // millis>.txt instead.
      File df;
      log("clean up the app logDir: " + logDir.getAbsolutePath());

      for (int i = 0; i < 100; i++) {
        String ofn = String.format("tlog%03d.txt", i);
        df = new File(logDir, ofn);
        df.delete();
      }

      long tm = System.currentTimeMillis();
      String ofn = "tlog" + tm + ".txt";
      this.file = new File(logDir, ofn);
    }

    startFlushTimer();
  }

  @Override
  public void finalize() {
    stop();
  }

  static void log(final String msg) {
    Log.d("*** TLog", msg);
  }

}
