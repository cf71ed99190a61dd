/*
 * Pins a home-screen shortcut whose intent opens the installer for a downloaded apk. Only
 * TYPE_INSTALL with a non-empty packagePath is handled. The work runs on the general executor
 * because the icon may be fetched over the network. On Android O and later the request goes
 * through ShortcutManager pinning; earlier versions send the launcher's install-shortcut
 * broadcast. getDefault keeps one instance bound to the application context.
 */
package talvetro.housead.apk.installnotice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import talvetro.housead.utility.ContextUtil;
import talvetro.housead.utility.ThreadPoolExecutorManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 桌面快捷方式: 类型2 为安装快捷方式, 点击打开 packagePath 的安装界面
 */
public class PushShortcutManager {

    private static final String TAG = "InterstitialHouseAd_PushShortcutManager";

    public static final int TYPE_INSTALL = 2;

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private static PushShortcutManager sInstance;

    private Context mContext;

    private PushShortcutManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PushShortcutManager getDefault(Context context) {
        if (sInstance == null) {
            sInstance = new PushShortcutManager(context);
        }
        return sInstance;
    }

    /**
     * @param icon 图标, 为 null 时从 iconUrl 加载
     */
    public void createShortcut(final int type, final Bitmap icon, final String productName, final String iconUrl,
                               final String packageName, final String packagePath) {
        // Other types and a missing path return quietly, with no callback or log.
        if (type != TYPE_INSTALL || TextUtils.isEmpty(packagePath)) {
            return;
        }
        ThreadPoolExecutorManager.getInstance().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A passed icon wins; otherwise loadIcon may return null, and both branches below
                // then fall back to the system default app icon.
                Bitmap bitmap = icon != null ? icon : loadIcon(iconUrl);
                // The label falls back from productName to packageName to the apk file name, e.g.
                // ".../abc.apk" gives "abc.apk".
                String label = !TextUtils.isEmpty(productName) ? productName
                        : !TextUtils.isEmpty(packageName) ? packageName : new File(packagePath).getName();
                Intent installIntent = ContextUtil.getInstallIntent(new File(packagePath));
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
                        // A launcher that cannot pin shortcuts gets nothing; this branch never
                        // falls back to the broadcast.
                        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
                            return;
                        }
                        // The id comes from the md5 of packagePath, so repeated requests for the
                        // same apk reuse one shortcut id.
                        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(mContext, "housead_" + ContextUtil.md5(packagePath))
                                .setShortLabel(label)
                                .setIcon(bitmap != null ? Icon.createWithBitmap(bitmap)
                                        : Icon.createWithResource(mContext, android.R.drawable.sym_def_app_icon))
                                .setIntent(installIntent)
                                .build();
                        // With a null callback the outcome of the user's pin confirmation is not
                        // reported.
                        shortcutManager.requestPinShortcut(shortcutInfo, null);
                    } else {
                        Intent intent = new Intent(ACTION_INSTALL_SHORTCUT);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, installIntent);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
                        if (bitmap != null) {
                            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                        } else {
                            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    Intent.ShortcutIconResource.fromContext(mContext, android.R.drawable.sym_def_app_icon));
                        }
                        // Tells the launcher not to add a second shortcut with the same name and
                        // intent.
                        intent.putExtra("duplicate", false);
                        mContext.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    // Any failure on either path is only logged.
                    Log.w(TAG, "create shortcut failed", e);
                }
            }
        });
    }

    /**
     * Fetches and decodes an icon with 10-second connect and read timeouts; a non-200 status, an
     * undecodable body or any exception yields null, and the connection is disconnected in every
     * case.
     */
    private static Bitmap loadIcon(String iconUrl) {
        if (TextUtils.isEmpty(iconUrl)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(iconUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
