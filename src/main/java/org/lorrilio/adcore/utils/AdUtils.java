package org.lorrilio.adcore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public final class AdUtils {

    /**
     * Where FileCallback stores its downloads. LorrilioController.init points it at the app's cache
     * dir; until then it is a folder in java.io.tmpdir, which Android also sets to the app's cache dir.
     */
    public static String cacheDirPath = new File(System.getProperty("java.io.tmpdir"), "lorrilio").getAbsolutePath();

    private AdUtils() {
    }

    /**
     * True when the active network is connected. A callback may carry no activity: without a
     * context there is nothing to ask, so the request itself decides.
     */
    public static boolean isNetworkAvailable(Context context) {
        if(context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The last path segment of a URL or path, without query or fragment:
     * "http://h/a/clip.mp4?x=1" gives "clip.mp4".
     */
    public static String getFileName(String path) {
        int end = path.length();
        int query = path.indexOf('?');
        if(query >= 0) end = query;
        int fragment = path.indexOf('#');
        if(fragment >= 0 && fragment < end) end = fragment;
        path = path.substring(0, end);
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
