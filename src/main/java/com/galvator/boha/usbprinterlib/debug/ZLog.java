package com.galvator.boha.usbprinterlib.debug;

import android.util.Log;

import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;

/**
 * The enable switch is static and shared by every caller; turning it off silences both it and job.
 */
public class ZLog {

    private static boolean isEnabled = true;

    public static void setEnabled(boolean flag) {
        isEnabled = flag;
    }

    public static void it(String txt) {
        if (isEnabled) {
            String tm = "[" + System.currentTimeMillis() + "] ";
            Log.d("Zz", tm + txt);
        }
    }

    // message is prefixed with the job id and age, or with a timestamp when there is no job
    public static void job(IJobExecutable job, String message) {
        if (isEnabled) {
            String jobInfo;
            if(job == null) {
                jobInfo = "[" + System.currentTimeMillis() + "] ";
            }
            else {
                // Job 7 at age 1.5 gives the prefix "jb007 [1.500] ".
                jobInfo = String.format("jb%03d [%3.3f] ", job.getJobId(), job.getAge());
            }
            Log.d("Zz", jobInfo + message);
        }
    }
}
