package talvetro.housead.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import talvetro.housead.InterstitialHouseAdConfiguration;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把下载目录里的apk以 content:// 地址交给系统安装界面 (Android 7.0 起不允许 file:// 地址离开本进程)。
 * 需在manifest中声明: authorities = 包名 + ".housead.apkprovider", exported = false, grantUriPermissions = true
 */
public class ApkFileProvider extends ContentProvider {

    private static final String AUTHORITY_SUFFIX = ".housead.apkprovider";

    /**
     * 安装界面可打开的apk地址
     */
    public static Uri getUri(Context context, File apk) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(apk);
        }
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(apk.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // 只提供apk目录下的文件
        File file = new File(InterstitialHouseAdConfiguration.AD_APK_ROOT_PATH, new File(uri.getPath()).getName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
