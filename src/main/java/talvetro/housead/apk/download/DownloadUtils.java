/*
 * Derives a product name and a local apk path from a download URL; checkApkExist tests that same
 * path.
 */
package talvetro.housead.apk.download;

import android.text.TextUtils;

import talvetro.housead.InterstitialHouseAdConfiguration;
import talvetro.housead.utility.ContextUtil;

import java.io.File;

/**
 * apk下载路径相关的工具方法
 */
public class DownloadUtils {

    /**
     * 由下载地址的文件名得到产品名 (去掉路径、参数和扩展名)
     */
    public static String getAPkName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = url;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name;
    }

    /**
     * apk在本地的完整路径: AD_APK_ROOT_PATH + 下载地址的md5 + ".apk"
     */
    public static String getApkPath(String url) {
        // The md5 of the whole URL, query included, names the file, so URLs that differ only in
        // parameters map to different apks.
        return InterstitialHouseAdConfiguration.AD_APK_ROOT_PATH + ContextUtil.md5(url) + ".apk";
    }

    /**
     * apk是否已在本地
     */
    public static boolean checkApkExist(String url) {
        return new File(getApkPath(url)).isFile();
    }
}
