/*
 * Ensures the database directory exists, opens AdInfoDB's shared connection once, and reports
 * whether the database file now exists.
 */
package talvetro.housead.database;

import android.util.Log;

import talvetro.housead.InterstitialHouseAdConfiguration;

import java.io.File;

/**
 * 数据库管理类
 */
public class DatabaseManager {

    private static final String TAG = "InterstitialHouseAd_DatabaseManager";

    public DatabaseManager() {

    }

    /**
     * 创建数据库目录和数据库 (未打开时), 返回数据库文件是否存在
     */
    public boolean checkDatabase() {
        File databaseFile = null;
        try {
            File dbDir = new File(InterstitialHouseAdConfiguration.AD_DATABASE_ROOT_PATH);
            // A failed mkdirs is only logged; the open below then fails inside the try, and the
            // missing file makes the result false.
            if (!dbDir.isDirectory() && !dbDir.mkdirs()) {
                Log.e(TAG, "Database parentPath created error!!!");
            }
            databaseFile = new File(dbDir, InterstitialHouseAdConfiguration.AD_DATABASE_NAME);
            // Skipped when a connection is already open, so repeated calls reuse it.
            if (AdInfoDB.databaseHandler == null) {
                new AdInfoDB(databaseFile.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (databaseFile != null && databaseFile.exists()) {
            return true;
        }
        Log.e(TAG, "database error");
        return false;
    }
}
