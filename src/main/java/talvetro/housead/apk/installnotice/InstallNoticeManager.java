/*
 * Posts an install reminder notification for each completed download whose app is not installed
 * yet and whose apk still passes ContextUtil.verifyApkAvailability. active moves the database read
 * and these checks onto the general executor. Each remaining record becomes a NotificationBean
 * posted as TYPE_COMPLETED at progress 100.
 */
package talvetro.housead.apk.installnotice;

import android.content.Context;

import talvetro.housead.bean.NotificationBean;
import talvetro.housead.database.AdInfoDB;
import talvetro.housead.notification.NotificationControl;
import talvetro.housead.utility.ContextUtil;
import talvetro.housead.utility.ThreadPoolExecutorManager;

import java.util.ArrayList;

/**
 * 安装提醒: 已下载完成但还没安装的apk, 在通知栏提示点击安装
 */
public class InstallNoticeManager {

    private static InstallNoticeManager sInstance;

    private Context mContext;

    private InstallNoticeManager(Context context) {
        // The singleton keeps only the application context, so it never holds on to the caller's
        // Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized InstallNoticeManager getDefault(Context context) {
        if (sInstance == null) {
            sInstance = new InstallNoticeManager(context);
        }
        return sInstance;
    }

    /**
     * 检查下载记录, 为未安装的apk发出安装提醒
     */
    public void active() {
        ThreadPoolExecutorManager.getInstance().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Null means the database is not open, and then no reminders are posted.
                ArrayList<AdInfoDB.Item> items = AdInfoDB.queryCompletedItems();
                if (items == null) {
                    return;
                }
                for (AdInfoDB.Item item : items) {
                    if (ContextUtil.isApplicationInstalled(mContext, item.packageName)
                            || !ContextUtil.verifyApkAvailability(mContext, item.packagePath)) {
                        continue;
                    }
                    NotificationBean notificationBean = new NotificationBean();
                    notificationBean.productId = item.productId;
                    notificationBean.adId = item.adId;
                    notificationBean.iconUrl = item.iconUrl;
                    notificationBean.productName = item.productName;
                    notificationBean.packagePath = item.packagePath;
                    NotificationControl.getInstance().makeNotification(notificationBean, NotificationControl.TYPE_COMPLETED, 100);
                }
            }
        });
    }
}
