/*
 * Posts one system notification per product id for an apk download. A progress notification is
 * updated in place, and a completion notification replaces it and opens the installer when tapped.
 * The shared instance needs init first; until then the notification manager is null and
 * makeNotification returns without doing anything. Once a product's completion has been posted,
 * mCompleted makes later progress calls for that id return early, so a late progress update cannot
 * overwrite the completed notification. makeNotification is synchronized, so the check of
 * mCompleted and the post happen together for concurrent callers.
 */
package talvetro.housead.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import talvetro.housead.bean.NotificationBean;
import talvetro.housead.utility.ContextUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 下载通知栏: 类型 "0" 为下载进度, 类型 "1" 为下载完成 (点击安装)。每个productId一条通知。
 */
public class NotificationControl {

    private static final String TAG = "InterstitialHouseAd_NotificationControl";
    /**
     * On Android O and later every notification must belong to a channel. init creates this one
     * with IMPORTANCE_LOW so repeated progress updates make no sound.
     */
    private static final String CHANNEL_ID = "housead_download";

    public static final String TYPE_PROGRESS = "0";
    public static final String TYPE_COMPLETED = "1";

    private static NotificationControl sInstance;

    private Context mContext;
    private NotificationManager mNotificationManager;
    /** 已发出完成通知的productId: 之后晚到的进度(由主线程转发)不再覆盖完成通知 */
    private final Set<String> mCompleted = new HashSet<String>();

    private NotificationControl() {

    }

    public static synchronized NotificationControl getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationControl();
        }
        return sInstance;
    }

    public void init(Context context) {
        // Keeping the application context means the long-lived singleton holds no reference to the
        // activity that called init.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * @param type     "0": 下载进度; "1": 下载完成, 点击安装 packagePath
     * @param progress 下载百分比
     */
    public synchronized void makeNotification(NotificationBean notificationBean, String type, int progress) {
        if (mNotificationManager == null || notificationBean == null) {
            return;
        }
        // The product id as a string is both the key in mCompleted and, through its hashCode, the
        // notification id, so progress and completion for one product replace each other. Example:
        // productId 42 gives key "42" and id 52*31+50 = 1662.
        String key = String.valueOf(notificationBean.productId);
        if (TYPE_PROGRESS.equals(type)) {
            if (mCompleted.contains(key)) {
                return;
            }
        } else {
            // Any type other than "0" counts as completed. This class never removes an id from the
            // set, so that product gets no further progress notifications while the instance
            // lives.
            mCompleted.add(key);
        }
        int id = key.hashCode();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setContentTitle(TextUtils.isEmpty(notificationBean.productName) ? "Download" : notificationBean.productName);
        if (TYPE_PROGRESS.equals(type)) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentText("Downloading " + progress + "%")
                    .setProgress(100, progress, false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);
        } else {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText("Download complete, tap to install")
                    .setAutoCancel(true);
            if (!TextUtils.isEmpty(notificationBean.packagePath)) {
                // The request code is the notification id, so each product gets its own
                // PendingIntent. FLAG_IMMUTABLE is added only from M on, where the flag exists.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                builder.setContentIntent(PendingIntent.getActivity(mContext, id,
                        ContextUtil.getInstallIntent(new File(notificationBean.packagePath)), flags));
            }
        }
        try {
            // The post is tagged with TAG, so these ids only replace notifications under the same
            // tag. A failing post is printed and dropped.
            mNotificationManager.notify(TAG, id, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
