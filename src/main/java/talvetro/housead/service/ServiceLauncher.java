/*
 * Singleton that starts HouseAdService in one of two ways. It either starts the service bare, so
 * the service activates its download engine, or it attaches a DownloadApkBean under
 * EXTRA_DOWNLOAD_APK_BEAN, the key the service checks before downloading.
 */
package talvetro.housead.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import talvetro.housead.bean.DownloadApkBean;

/**
 * 启动sdk的后台服务 (HouseAdService, 负责apk下载)
 */
public class ServiceLauncher {

    private static final String TAG = "InterstitialHouseAd_ServiceLauncher";

    public static final String EXTRA_DOWNLOAD_APK_BEAN = "downloadApkBean";

    private static ServiceLauncher sInstance;

    private ServiceLauncher() {

    }

    public static synchronized ServiceLauncher getInstance() {
        if (sInstance == null) {
            sInstance = new ServiceLauncher();
        }
        return sInstance;
    }

    /**
     * 启动后台服务 (服务启动下载引擎, 继续上次未完成的下载)
     */
    public void init(Activity activity) {
        startService(activity, new Intent(activity, HouseAdService.class));
    }

    /**
     * 交给后台服务下载apk
     */
    public void startDownload(Context context, DownloadApkBean downloadApkBean) {
        Intent intent = new Intent(context, HouseAdService.class);
        intent.putExtra(EXTRA_DOWNLOAD_APK_BEAN, downloadApkBean);
        startService(context, intent);
    }

    private static void startService(Context context, Intent intent) {
        // startService can throw, for example IllegalStateException for a background app on
        // Android O and later. The failure is only logged and the method returns normally, so the
        // caller never learns that the download did not start.
        try {
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "start service failed", e);
        }
    }
}
