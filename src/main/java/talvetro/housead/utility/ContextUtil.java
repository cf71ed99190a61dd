/*
 * Static helpers for the Android environment: network state, permission and package checks, apk
 * parsing and install intents, the version name, and an MD5 hex string. Several methods catch
 * their own failures and return a fallback value instead of throwing: false, "none", an empty
 * string or a hash code.
 */
package talvetro.housead.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;

/**
 * 环境相关的工具方法
 */
public class ContextUtil {

    private static final String TAG = "InterstitialHouseAd_ContextUtil";

    /**
     * 网络是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network or one that is still connecting both count as not connected.
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 服务器是否可达 (有网络连接即可)
     */
    public static boolean isServerReachable(Context context) {
        // Only the local connection state is checked; no request is sent to any server.
        return isNetworkConnected(context);
    }

    /**
     * 是否已获得权限
     */
    public static boolean checkPermission(Context context, String permission) {
        // checkCallingOrSelfPermission grants when either the caller or this app holds the
        // permission. A null context counts as not granted.
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 应用是否已经安装
     */
    public static boolean isApplicationInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 asks for no extra package details. Only whether the lookup throws
            // NameNotFoundException decides the answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * apk文件存在且能被解析
     */
    public static boolean verifyApkAvailability(Context context, String apkPath) {
        if (context == null || TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
            return false;
        }
        try {
            // getPackageArchiveInfo parses the file and returns null when it is not a valid
            // package. A truncated or corrupt download therefore fails here even though the file
            // check above passed.
            return context.getPackageManager().getPackageArchiveInfo(apkPath, 0) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打开系统安装界面
     */
    public static void installPackage(Context context, File apk) {
        try {
            // If no installer activity exists, only a warning is logged and nothing is thrown.
            context.startActivity(getInstallIntent(apk));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no installer for " + apk);
        }
    }

    /**
     * 安装apk的Intent (与 DownloadManager.generateInstallIntent 相同)
     */
    public static Intent getInstallIntent(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context, such as the
        // application context that NotificationControl passes in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * 应用版本名
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 网络类型: "wifi", "mobile" 或 "none"
     */
    public static String getSimpleNetwork(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // Any connected network other than Wi-Fi is reported as "mobile", Ethernet
                // included.
                return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "none";
    }

    /**
     * 字符串的md5 (小写十六进制), 用作缓存文件名
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, so each byte prints as exactly two
                // hex digits. Example: byte -1 becomes 255 and prints "ff". A 16-byte digest gives
                // 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If hashing fails, the result falls back to the decimal String hashCode, which can be
        // negative and collides far more easily than the MD5 string.
        return String.valueOf(text.hashCode());
    }
}
