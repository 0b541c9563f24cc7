/*
 * Stand-in for a device maker's system class that no registry serves. It has only what
 * SystemInfoUtil calls: the constructor and setSysTime, which sets the system clock.
 */
package android.app.csdk;

import android.content.Context;
import android.os.SystemClock;

public class CSDKManager {
    public CSDKManager(Context context) {
    }

    /** @param time POSIX time in milliseconds */
    public boolean setSysTime(long time) {
        return SystemClock.setCurrentTimeMillis(time);
    }
}
