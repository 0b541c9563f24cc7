/*
 * Timer job for TLog: each run flushes the owner's writer, or, while there is no writer, opens the
 * log file, writes out the text buffered so far and drops the buffer.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.TimerTask;

class FlushTask extends TimerTask {
  final TLog owner;

  FlushTask(TLog owner) {
    this.owner = owner;
  }


  @Override
  public void run() {
    if (this.owner.writer != null) {
      try {
        this.owner.writer.flush();
      } catch (Exception e) {
      }
    } else {
      try {
        TLog.log("OPEN: " + this.owner.file.getAbsolutePath());
        this.owner.writer = new BufferedWriter(new FileWriter(this.owner.file));
        if (this.owner.stringBuilder != null) {
          this.owner.writer.write(this.owner.stringBuilder.toString());
          // With the buffer gone, TLog.append writes later lines straight to the writer.
          this.owner.stringBuilder = null;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
