/*
 * Keeps two SQLite tables on one shared static connection: block configs keyed by appkey and apk
 * download records keyed by productId. The constructor opens the file and publishes the connection
 * in databaseHandler. Every static method reads that field once into a local, so calls made before
 * construction do nothing. Inserts replace on conflict, so each key holds at most one row and a
 * re-insert overwrites every column. The status column takes the STATUS_ values, is set by
 * updateDownloadLog and updateDownloadStatus, and selects records in the query helpers. Database
 * errors are printed and swallowed instead of thrown.
 */
package talvetro.housead.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import talvetro.housead.bean.BlockConfigBean;

import java.util.ArrayList;

/**
 * 自有插屏广告数据库: 广告位配置表和apk下载记录表。
 * databaseHandler 为空时 (未初始化或sdcard被移除), 写入被跳过, 查询返回 null 或 false。
 */
public class AdInfoDB {

    public static final String BLOCK_CONFIG_TABLE = "block_config_table";
    public static final String DOWNLOAD_LOG_TABLE = "download_log_table";

    /** 下载状态: 正在下载 */
    public static final int STATUS_DOWNLOADING = 1;
    /** 下载状态: 下载异常 */
    public static final int STATUS_EXCEPTION = 2;
    /** 下载状态: 下载完成 */
    public static final int STATUS_COMPLETED = 3;
    /** 下载状态: 暂停 */
    public static final int STATUS_PAUSE = 4;

    /**
     * Null until a constructor runs; each method copies it to a local once, so a reassignment
     * during a call does not switch connections midway.
     */
    public static SQLiteDatabase databaseHandler;

    /**
     * 打开(或创建)数据库, 并设置 databaseHandler
     *
     * @param path 数据库文件的完整路径
     */
    public AdInfoDB(String path) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // IF NOT EXISTS keeps existing rows when the same file is reopened, and it also means an
        // existing table keeps its old columns when this statement changes.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + BLOCK_CONFIG_TABLE + " (appkey VARCHAR PRIMARY KEY, blockId VARCHAR, "
                + "lifeCycle VARCHAR, timeStamp VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DOWNLOAD_LOG_TABLE + " (productId VARCHAR PRIMARY KEY, jumpUrl VARCHAR, "
                + "packagePath VARCHAR, packageName VARCHAR, productName VARCHAR, adId VARCHAR, originalityId VARCHAR, "
                + "adUnitId VARCHAR, iconUrl VARCHAR, downloadType VARCHAR, status INTEGER, timeStamp VARCHAR)");
        databaseHandler = db;
    }

    /**
     * 功能开关
     */
    public static class FunConfig {
        public boolean allow_download_pause;
        public boolean allow_install_notice_voice;
        public boolean allow_quit_valid;
    }

    /**
     * 一条apk下载记录
     */
    public static class Item {
        public String productId;
        public String jumpUrl;
        public String packagePath;
        public String packageName;
        public String productName;
        public String adId;
        public String originalityId;
        public String adUnitId;
        public String iconUrl;
        public String downloadType;
        public int status;
    }

    //************************************
    //********* 广告位配置 *********
    //************************************

    /**
     * 更新或者新插入广告位配置
     */
    public static void insertOrUpdateBlockConfig(BlockConfigBean blockConfigBean) {
        SQLiteDatabase db = databaseHandler;
        if (db == null || blockConfigBean == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("appkey", blockConfigBean.appkey);
            values.put("blockId", blockConfigBean.blockId);
            values.put("lifeCycle", blockConfigBean.lifeCycle);
            values.put("timeStamp", blockConfigBean.timeStamp);
            // appkey is the primary key, so a second config for the same appkey replaces the row
            // instead of adding one.
            db.insertWithOnConflict(BLOCK_CONFIG_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询appkey的广告位配置是否存在
     */
    public static boolean queryBlockConfigIsExist(String appkey) {
        return queryBlockConfigBean(appkey) != null;
    }

    /**
     * 查询appkey的广告位配置
     *
     * @return 配置 或者 null
     */
    public static BlockConfigBean queryBlockConfigBean(String appkey) {
        SQLiteDatabase db = databaseHandler;
        if (db == null || appkey == null) {
            return null;
        }
        BlockConfigBean blockConfigBean = null;
        Cursor cursor = null;
        try {
            // Binds appkey as a parameter and reads only the first row; any error yields null, the
            // same as a missing config.
            cursor = db.rawQuery("SELECT * FROM " + BLOCK_CONFIG_TABLE + " WHERE appkey = ?", new String[]{appkey});
            if (cursor.moveToFirst()) {
                blockConfigBean = new BlockConfigBean();
                blockConfigBean.appkey = cursor.getString(cursor.getColumnIndexOrThrow("appkey"));
                blockConfigBean.blockId = cursor.getString(cursor.getColumnIndexOrThrow("blockId"));
                blockConfigBean.lifeCycle = cursor.getString(cursor.getColumnIndexOrThrow("lifeCycle"));
                blockConfigBean.timeStamp = cursor.getString(cursor.getColumnIndexOrThrow("timeStamp"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return blockConfigBean;
    }

    //************************************
    //********* apk下载记录 *********
    //************************************

    /**
     * 以productId为主键更新或新插入下载记录, 状态置为正在下载
     */
    public static void updateDownloadLog(Context context, String productId, String jumpUrl, String packagePath, String packageName,
                                         String productName, String adId, String originalityId, String adUnitId, String iconUrl, String downloadType) {
        SQLiteDatabase db = databaseHandler;
        if (db == null || productId == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("productId", productId);
            values.put("jumpUrl", jumpUrl);
            values.put("packagePath", packagePath);
            values.put("packageName", packageName);
            values.put("productName", productName);
            values.put("adId", adId);
            values.put("originalityId", originalityId);
            values.put("adUnitId", adUnitId);
            values.put("iconUrl", iconUrl);
            values.put("downloadType", downloadType);
            values.put("status", STATUS_DOWNLOADING);
            values.put("timeStamp", String.valueOf(System.currentTimeMillis()));
            // Replacing by productId resets status to STATUS_DOWNLOADING and refreshes timeStamp
            // (epoch milliseconds as text) each time a product is logged again, even after it
            // completed.
            db.insertWithOnConflict(DOWNLOAD_LOG_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新下载记录的状态
     */
    public static void updateDownloadStatus(String productId, int status) {
        SQLiteDatabase db = databaseHandler;
        if (db == null || productId == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("status", status);
            // A productId with no row updates nothing and raises no error.
            db.update(DOWNLOAD_LOG_TABLE, values, "productId = ?", new String[]{productId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按productId查询下载记录
     */
    public static Item queryDownloadItem(String productId) {
        if (productId == null) {
            return null;
        }
        ArrayList<Item> items = queryItems("productId = ?", new String[]{productId});
        // productId is the primary key, so at most one row can match.
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    /**
     * 按包名查询已下载完成的记录
     */
    public static Item queryDownloadedItemByPackageName(String packageName) {
        if (packageName == null) {
            return null;
        }
        ArrayList<Item> items = queryItems("packageName = ? AND status = ?", new String[]{packageName, String.valueOf(STATUS_COMPLETED)});
        // Several records could share a package name; with no ORDER BY, SQLite decides which one
        // comes first.
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    /**
     * 上次运行时未正常结束(仍为正在下载)的记录
     */
    public static ArrayList<Item> queryUnExpectedItems() {
        return queryItems("status = ?", new String[]{String.valueOf(STATUS_DOWNLOADING)});
    }

    /**
     * 指定状态的记录 (2: 下载异常)
     */
    public static ArrayList<Item> queryExceptionDownload(int status) {
        return queryItems("status = ?", new String[]{String.valueOf(status)});
    }

    /**
     * 已下载完成的记录
     */
    public static ArrayList<Item> queryCompletedItems() {
        return queryItems("status = ?", new String[]{String.valueOf(STATUS_COMPLETED)});
    }

    /**
     * Returns null only when the database is not open; no match gives an empty list, and an error
     * partway through returns the rows read so far.
     */
    private static ArrayList<Item> queryItems(String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHandler;
        if (db == null) {
            return null;
        }
        ArrayList<Item> items = new ArrayList<Item>();
        Cursor cursor = null;
        try {
            // Null columns select every column, which the getColumnIndexOrThrow lookups below then
            // map by name.
            cursor = db.query(DOWNLOAD_LOG_TABLE, null, selection, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                Item item = new Item();
                item.productId = cursor.getString(cursor.getColumnIndexOrThrow("productId"));
                item.jumpUrl = cursor.getString(cursor.getColumnIndexOrThrow("jumpUrl"));
                item.packagePath = cursor.getString(cursor.getColumnIndexOrThrow("packagePath"));
                item.packageName = cursor.getString(cursor.getColumnIndexOrThrow("packageName"));
                item.productName = cursor.getString(cursor.getColumnIndexOrThrow("productName"));
                item.adId = cursor.getString(cursor.getColumnIndexOrThrow("adId"));
                item.originalityId = cursor.getString(cursor.getColumnIndexOrThrow("originalityId"));
                item.adUnitId = cursor.getString(cursor.getColumnIndexOrThrow("adUnitId"));
                item.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("iconUrl"));
                item.downloadType = cursor.getString(cursor.getColumnIndexOrThrow("downloadType"));
                item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }
}
