/* STAND-IN for the Meizu ad SDK (com.meizu.dynamic.utils): only the members this SDK calls; plain local behaviour. */
package com.meizu.dynamic.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class ProcessUtils {

    /**
     * True when the calling process is a secondary process of the app (its name differs from the
     * package name), where the SDK's own code runs; false in the app's main process or when the
     * process cannot be found.
     */
    public static boolean isDexProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid && info.processName != null) {
                return !info.processName.equals(context.getPackageName());
            }
        }
        return false;
    }
}
