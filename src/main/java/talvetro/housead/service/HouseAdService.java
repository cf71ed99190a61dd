/*
 * Background service that activates the download engine when it is created and passes each start
 * intent carrying EXTRA_DOWNLOAD_APK_BEAN to the engine's download. A connectivity broadcast
 * receiver forwards every network change to the engine until onDestroy unregisters it. When
 * AdInfoDB.databaseHandler is unset, onCreate opens the database first, because the engine is
 * activated right after and keeps its download records there.
 */
package talvetro.housead.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import talvetro.housead.apk.download.DownloadManager;
import talvetro.housead.database.AdInfoDB;
import talvetro.housead.database.DatabaseManager;

/**
 * sdk的后台服务: 启动下载引擎 (DownloadManager.active, 其中启动安装提醒),
 * 下载带 "downloadApkBean" 的请求, 网络变化时交给 DownloadManager.onNetworkChanged
 */
public class HouseAdService extends Service {

    private BroadcastReceiver mNetworkReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // 进程被系统重启时sdk未初始化, 下载记录需要数据库
        if (AdInfoDB.databaseHandler == null) {
            new DatabaseManager().checkDatabase();
        }
        DownloadManager.getDefault(this).active();

        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DownloadManager.getDefault(context).onNetworkChanged(context, intent);
            }
        };
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(ServiceLauncher.EXTRA_DOWNLOAD_APK_BEAN)) {
            DownloadManager.getDefault(this).download(intent);
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent. The null check above skips that intent instead of starting a download.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        super.onDestroy();
    }
}
