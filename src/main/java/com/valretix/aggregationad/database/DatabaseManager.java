/*
 * Prepares on-disk storage for two ad databases, one for interstitial ads and one for video
 * aggregation, through a lazily created shared instance. For each kind, an init method makes sure
 * the root folder exists. A check method then builds the database object once, caches it in a
 * field and reports whether the database file is present. Init and check use the same root path,
 * so init is the step that normally runs first. The instance and its cached database objects stay
 * until onDestory drops the shared reference.
 */
package com.valretix.aggregationad.database;

import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;

import java.io.File;

/**
 * 数据库管理类(单例)
 */
public class DatabaseManager {


    private static final String TAG = "InterstitialAd_DatabaseManager";
    /**
     * Created lazily by getInstance and set back to null by onDestory, after which the next
     * getInstance call builds a fresh manager with empty database fields.
     */
    private static DatabaseManager sInstance;


    /**
     * Built at most once per manager instance, by createInterstitialDatabase on the first
     * checkInterstitialDatabase call.
     */
    private AdInfoDB adInfoDB;//插屏

    /**
     * Built at most once per manager instance, by createVideoDatabase on the first
     * checkVideoDatabase call.
     */
    private VideoAggregationInfoDB videoAggregationInfoDB;//视频

    /**
     * 获取单例
     */
    public static synchronized DatabaseManager getInstance() {
        // The method is synchronized, so two threads calling it at the same moment cannot both see
        // null and create two managers.
        if (sInstance == null) {
            sInstance = new DatabaseManager();
        }
        return sInstance;
    }


    /**
     * 如果数据库的存储路径不存在，根据规则，创建插屏数据库的存储路径
     */
    public synchronized boolean initInterstitialDatabase() {

        boolean isDatabaseInit = false;
        // A path that does not exist can never be a directory, so the test below comes down to
        // non-existence; an existing path counts as initialised even if it is a plain file.
        File dbFile = new File(AggregationAdConfiguration.AD_PICTURE_DATABASE_ROOT_PATH);
        // 文件夹不存在，创建插屏数据库文件夹
        if (!dbFile.exists() && !dbFile.isDirectory()) {
            try {
                // mkdirs also creates any missing parent folders and returns false when the folder
                // could not be made; that false is logged and returned.
                isDatabaseInit = dbFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!isDatabaseInit)
                Log.e(TAG, "Database parentPath created error!!!");
        } else {
            isDatabaseInit = true;
        }
        return isDatabaseInit;
    }

    /**
     * 检查数据初始化以及数据库是否存在
     */
    public boolean checkInterstitialDatabase() {

        File databaseFile = null;

        try {
            // The full path is the root constant followed directly by the name, with no separator
            // added, and the same joined string is what the database object is built on.
            databaseFile = new File(AggregationAdConfiguration.AD_PICTURE_DATABASE_ROOT_PATH + AggregationAdConfiguration.AD_DATABASE_NAME);
            // Builds the database object only on the first call; later calls reuse the cached one
            // and only repeat the existence check.
            createInterstitialDatabase(AggregationAdConfiguration.AD_PICTURE_DATABASE_ROOT_PATH, AggregationAdConfiguration.AD_DATABASE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns true only when the database file exists after construction; false also covers a
        // failure before the File object was made.
        if(databaseFile != null){
            if (!databaseFile.exists())
                Log.e(TAG, "database error");
            else
                return true;
        }

        return false;
    }


    /**
     * 如果视频数据库的存储路径不存在，根据规则，创建视频数据库的存储路径
     */
    public synchronized boolean initVideoDatabase() {

        boolean isDatabaseInit = false;
        // Same rule as the interstitial folder: create it when absent, otherwise report success.
        File dbFile = new File(AggregationAdConfiguration.AD_VIDEO_DATABASE_ROOT_PATH);
        // 文件夹不存在，创建视频数据库文件夹
        if (!dbFile.exists() && !dbFile.isDirectory()) {
            try {
                isDatabaseInit = dbFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isDatabaseInit)
                Log.e(TAG, "Database parentPath created error!!!");
        } else {
            isDatabaseInit = true;
        }
        return isDatabaseInit;
    }

    /**
     * 检查数据初始化以及数据库是否存在
     */
    public boolean checkVideoDatabase() {

        File videoDatabaseFile = null;
        try {
            videoDatabaseFile = new File(AggregationAdConfiguration.AD_VIDEO_DATABASE_ROOT_PATH + AggregationAdConfiguration.VIDEO_AGGREGATION_DATABASE);
            // Constructing VideoAggregationInfoDB here is also what sets its static handler, which
            // every static query and write in that class needs.
            createVideoDatabase(AggregationAdConfiguration.AD_VIDEO_DATABASE_ROOT_PATH, AggregationAdConfiguration.VIDEO_AGGREGATION_DATABASE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(videoDatabaseFile != null){
            if (!videoDatabaseFile.exists())
                Log.e(TAG, "database error");
            else
                return true;
        }

        return false;
    }


    /**
     * 创建广告数据库
     *
     * @param databasePath 数据库路径
     * @param databaseName 数据库名称
     */
    private void createInterstitialDatabase(String databasePath, String databaseName) {
        if (adInfoDB == null) {
            adInfoDB = new AdInfoDB(databasePath + databaseName, null, AggregationAdConfiguration.DATABASE_VERSION);
        }
    }



    /**
     * 创建@视频聚合数据库
     */
    private void createVideoDatabase(String databasePath, String databaseName){
        if(videoAggregationInfoDB == null){
            videoAggregationInfoDB = new VideoAggregationInfoDB(databasePath+databaseName, null, AggregationAdConfiguration.DATABASE_VERSION);
        }
    }





    /**
     * 清除单例实例
     */
    public void onDestory() {

        // Only the static reference is cleared; this object's cached database fields are not
        // closed here and stay with this instance.
        if (sInstance != null) {
            sInstance = null;
        }
    }

}
