/*
 * Stores video ad settings in a SQLite database: one global configuration row per app key and one
 * block configuration row per block id, plus tables for show-limit counts and aggregation info.
 * Constructing an instance binds the static databaseHandler to a worker kept per database path,
 * opens the database and creates any of the four tables that are missing. Every static query and
 * write goes through that static handler and does nothing, or returns false or null, until an
 * instance has been built. Writes are insert-or-update: each one first queries for an existing row
 * by key, then updates that row or inserts a new one.
 */
package com.valretix.aggregationad.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valretix.aggregationad.bean.BlockConfig;
import com.valretix.aggregationad.bean.GlobalConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 视频数据库
 */
public class VideoAggregationInfoDB extends DatabaseHelper {

    private static final String TAG = "VideoAd_AdInfoDB";


    /**
     * Shared by all instances and overwritten by each constructor, so the static methods work on
     * whichever instance was built most recently.
     */
    public static DatabaseHandler databaseHandler;









    /**
     * Key into sThread, so two instances opened on the same path share one worker.
     */
    private String dbFullPath;
    /**
     * Static map from database path to its worker, so a worker outlives the instance that started
     * it.
     */
    private static ConcurrentHashMap<String, DatabaseOperationThread> sThread = new ConcurrentHashMap<String, DatabaseOperationThread>();


    /**
     * 构造
     *
     * @param path    数据库路径
     * @param factory the optional factory class that is called to create a
     *                cursor when a query is called.
     * @param version 版本
     */
    public VideoAggregationInfoDB(String path, SQLiteDatabase.CursorFactory factory, int version) {
       super(path, factory, version);

       dbFullPath = path;
       // getHandler looks up dbFullPath, so the path must be assigned before this call.
       databaseHandler = getHandler();
       // Opens the database through the worker before checkTable queries sqlite_master.
       databaseHandler.getDatabase();
       // Makes sure all four tables exist even when onCreate did not create them.
       checkTable();
    }


    @Override
    protected void onCreate(SQLiteDatabase db) {

        // The four statements run in order inside one try block, so a failure skips the remaining
        // tables here; checkTable creates any that are still missing.
        try {
            // 创建视频聚合信息数据表
            db.execSQL("CREATE TABLE video_aggregation_info_table (blockId VARCHAR NOT NULL, blockIdName VARCHAR, rate VARCHAR, showLimit VARCHAR, " +
                    "configs TEXT, timeStamp VARCHAR)");

            // 创建展示限制数据表
            db.execSQL("CREATE TABLE shwo_limit_info_table (blockId VARCHAR NOT NULL, impression VARCHAR, " +
                    "year VARCHAR, month VARCHAR, day VARCHAR)");

            //global_config
            db.execSQL("CREATE TABLE global_config_table (supportNetworkType VARCHAR NOT NULL, lifeCycle VARCHAR, " +
                    "timeStamp VARCHAR, appkey VARCHAR)");

            //block_config
            db.execSQL("CREATE TABLE block_config_table (blockId VARCHAR NOT NULL, blockIdName VARCHAR, rate VARCHAR, showLimit VARCHAR, " +
                    "configs TEXT, timeStamp VARCHAR)");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change, upward or downward, drops all four tables, so every stored
        // configuration and show-limit row is lost and the tables are rebuilt empty.
        if (oldVersion != newVersion) {

            try {
                db.execSQL("DROP TABLE IF EXISTS video_aggregation_info_table");
                db.execSQL("DROP TABLE IF EXISTS shwo_limit_info_table");
                db.execSQL("DROP TABLE IF EXISTS global_config_table");
                db.execSQL("DROP TABLE IF EXISTS block_config_table");

                db.setVersion(newVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even if a drop failed; a CREATE on a table that still exists throws, and the
            // exception is caught inside onCreate.
            onCreate(db);
        }

    }


    /**
     * Each table is checked and created in its own try block, so one failed CREATE does not stop
     * the others.
     */
    private void checkTable() {

        if (databaseHandler != null) {

            // 创建视频聚合信息数据表
            if (!tableExist("video_aggregation_info_table"))
                try {
                    databaseHandler.execSQL("CREATE TABLE video_aggregation_info_table (blockId VARCHAR NOT NULL, blockIdName VARCHAR, rate VARCHAR, showLimit VARCHAR, " +
                            "configs TEXT, timeStamp VARCHAR)", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            // 创建展示限制数据表
            if (!tableExist("shwo_limit_info_table"))
                try {
                    databaseHandler.execSQL("CREATE TABLE shwo_limit_info_table (blockId VARCHAR NOT NULL, impression VARCHAR, " +
                            "year VARCHAR, month VARCHAR, day VARCHAR)", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            //global_config
            if (!tableExist("global_config_table"))
                try {
                    databaseHandler.execSQL("CREATE TABLE global_config_table (supportNetworkType VARCHAR NOT NULL, lifeCycle VARCHAR, " +
                            "timeStamp VARCHAR, appkey VARCHAR)", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            //block_config
            if (!tableExist("block_config_table"))
                try {
                    databaseHandler.execSQL("CREATE TABLE block_config_table (blockId VARCHAR NOT NULL, blockIdName VARCHAR, rate VARCHAR, showLimit VARCHAR, " +
                            "configs TEXT, timeStamp VARCHAR)", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * 表是否存在
     *
     * @param tbName 表名
     * @return 存在 : true; 不存在 false
     */
    private boolean tableExist(String tbName) {

        boolean tableExist = false;
        Cursor cursor = null;

        if (databaseHandler == null || tbName == null)
            return tableExist;

        try {

            // The type filter keeps an index or view with the same name from counting as the
            // table.
            String sqlStr = "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?";
            // The name is trimmed first, so " block_config_table " still matches.
            cursor = databaseHandler.query(sqlStr, new String[]{tbName.trim()});

            // count(*) yields one row, and a count of 0 leaves the result false; any query error
            // also gives false, which makes checkTable attempt the CREATE.
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    tableExist = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null)
                cursor.close();
        }

        return tableExist;
    }


    /**
     * 获取当前存放数据库的 handler (线程)
     *
     * @return 返回handler
     */
    public DatabaseHandler getHandler() {

        // The class lock keeps two constructors on the same path from starting two workers.
        synchronized (VideoAggregationInfoDB.class) {
            DatabaseOperationThread thread = sThread.get(dbFullPath);
            if (thread == null) {
                // The worker is given the first instance built for this path; later instances on
                // the same path reuse it.
                thread = new DatabaseOperationThread(this);
                thread.activeSelf();
                sThread.put(dbFullPath, thread);
            }
            return thread;
        }
    }


    //************************************
    //********* 视频广告相关数据库操作 *********
    //************************************

    /**
     * 更新或者新插入全局配置
     *
     * @param ourAppkey        appkey
     * @param globalConfigBean 全局配置
     */
    public static void insertOrUpdateGlobalConfig(String ourAppkey, GlobalConfig globalConfigBean) {

        // globalConfigBean must be non-null; the stored values come from the bean, while the
        // existing row is found by ourAppkey.
        if (VideoAggregationInfoDB.databaseHandler != null) {

            ContentValues values = new ContentValues();
            values.put("supportNetworkType", globalConfigBean.supportNetworkType);
            values.put("lifeCycle", globalConfigBean.lifeCycle);
            values.put("timeStamp", globalConfigBean.timeStamp);
            values.put("appkey", globalConfigBean.appkey);

            // 数据库中存在，进行更新操作
            if (queryGlobalConfigIsExist(ourAppkey)) {

                String whereClause = "appkey = ?";
                // The row is matched by ourAppkey but rewritten with the bean's appkey; for
                // example, with ourAppkey "a" and bean.appkey "b", the row for "a" becomes a row
                // for "b".
                VideoAggregationInfoDB.databaseHandler.update("global_config_table", values, whereClause, new String[]{String.valueOf(ourAppkey)});
            } else {
                VideoAggregationInfoDB.databaseHandler.insert("global_config_table", values);
            }
        }
    }


    /**
     * 查询全局配置是否存在
     *
     * @param ourAppkey appkey
     * @return 标识结果是否存在
     */
    public static boolean queryGlobalConfigIsExist(String ourAppkey) {

        boolean isExist = false;
        Cursor cursor = null;

        if (VideoAggregationInfoDB.databaseHandler != null) {

            try {

                // String.valueOf turns a null key into the text "null", so a null ourAppkey
                // matches only rows that store that literal text.
                cursor = VideoAggregationInfoDB.databaseHandler.query("SELECT * FROM global_config_table" + " WHERE appkey = ?", new String[]{String.valueOf(ourAppkey)});

                if (cursor != null && cursor.moveToFirst())
                    isExist = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isExist;
    }

    /**
     * 查询全局配置
     *
     * @param ourAppkey appkey
     * @return 返回查询结果 或者 null
     */
    public static GlobalConfig queryGlobalConfig(String ourAppkey) {

        GlobalConfig globalConfigBean = null;
        Cursor cursor = null;

        if (VideoAggregationInfoDB.databaseHandler != null) {

            try {

                // Only the first matching row is read, even if several rows share the key.
                cursor = VideoAggregationInfoDB.databaseHandler.query("SELECT * FROM global_config_table" + " WHERE appkey = ?", new String[]{String.valueOf(ourAppkey)});

                if (cursor != null && cursor.moveToFirst()) {

                    globalConfigBean = new GlobalConfig();
                    // These columns are declared VARCHAR but read with getInt and getLong, which
                    // relies on SQLite converting the stored value to a number.
                    globalConfigBean.supportNetworkType = cursor.getInt(cursor.getColumnIndex("supportNetworkType"));
                    globalConfigBean.lifeCycle = cursor.getLong(cursor.getColumnIndex("lifeCycle"));
                    globalConfigBean.timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
                    globalConfigBean.appkey = cursor.getString(cursor.getColumnIndex("appkey"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Null when there is no handler or no row for the key.
        return globalConfigBean;
    }


    /**
     * 更新或者新插入blockConfig 配置列表
     *
     * @param blockConfigBeanList blockConfig 配置列表
     */
    public static void insertOrUpdateBlockConfig(List<BlockConfig> blockConfigBeanList) {

        // The list must be non-null; entries are matched by blockId, so two entries with the same
        // id leave the later entry's values in the row.
        if (VideoAggregationInfoDB.databaseHandler != null) {


            for (int index = 0; index < blockConfigBeanList.size(); index++) {
                // Built from the whole entry, with timeStamp set to the time of this write.
                ContentValues values = genBlockConfigContentValues(blockConfigBeanList.get(index));

                // 数据库中存在，进行更新操作
                if (queryBlockConfigIsExist(blockConfigBeanList.get(index).blockId)) {

                    String whereClause = "blockId = ?";
                    VideoAggregationInfoDB.databaseHandler.update("block_config_table", values, whereClause, new String[]{String.valueOf(blockConfigBeanList.get(index).blockId)});

                } else {
                    VideoAggregationInfoDB.databaseHandler.insert("block_config_table", values);
                }
            }
        }
    }

    /**
     * 查询blockId是否存在
     *
     * @param ourBlockId 广告id
     * @return 标识结果是否存在
     */
    public static boolean queryBlockConfigIsExist(String ourBlockId) {

        boolean isExist = false;
        Cursor cursor = null;

        if (VideoAggregationInfoDB.databaseHandler != null) {

            try {

                // Existence alone decides between update and insert in insertOrUpdateBlockConfig.
                cursor = VideoAggregationInfoDB.databaseHandler.query("SELECT * FROM block_config_table" + " WHERE blockId = ?", new String[]{String.valueOf(ourBlockId)});

                if (cursor.moveToFirst() && cursor != null)
                    isExist = true;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return isExist;
    }


    /**
     * Returns null when there is no handler and an empty list when the table has no rows; after a
     * read error it returns the rows built before the error.
     */
    public static List<BlockConfig> queryBlockConfigConfig() {

        List<BlockConfig> blockConfigBeanList = null;
        Cursor cursor = null;

        if (VideoAggregationInfoDB.databaseHandler != null) {

            blockConfigBeanList = new ArrayList<>();

            try {

                // Reads every row with no filter or ordering, so the list order is whatever SQLite
                // returns.
                cursor = VideoAggregationInfoDB.databaseHandler.query("SELECT * FROM block_config_table", null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {

                        BlockConfig blockConfigBean = new BlockConfig();
                        blockConfigBean.blockId = cursor.getString(cursor.getColumnIndex("blockId"));
                        blockConfigBean.blockIdName = cursor.getString(cursor.getColumnIndex("blockIdName"));
                        // The stored timeStamp column is not read back into the bean.
                        blockConfigBean.rate = cursor.getDouble(cursor.getColumnIndex("rate"));
                        blockConfigBean.showLimit = cursor.getInt(cursor.getColumnIndex("showLimit"));
                        // configs holds the text written by encodeConfigs in
                        // genBlockConfigContentValues and is handed to decodeConfigs here.
                        String configs = cursor.getString(cursor.getColumnIndex("configs"));
                        blockConfigBean.decodeConfigs(configs);

                        blockConfigBeanList.add(blockConfigBean);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return blockConfigBeanList;
    }


    /**
     * 生成写入数据库中blockConfig的数据
     *
     * @param blockConfig 代码位配置
     * @return 返回ContentValues
     */
    private static ContentValues genBlockConfigContentValues(BlockConfig blockConfig) {

        // A null config yields empty ContentValues; if a put throws, the values added before it
        // are kept and returned.
        ContentValues values = new ContentValues();

        if (blockConfig != null) {

            try {

                values.put("blockId", blockConfig.blockId);
                values.put("blockIdName", blockConfig.blockIdName);
                // rate is stored as a Double, and queryBlockConfigConfig reads it back with
                // getDouble.
                values.put("rate", Double.valueOf(blockConfig.rate));
                values.put("showLimit", blockConfig.showLimit);
                values.put("configs", blockConfig.encodeConfigs());
                // The timestamp is the write time in milliseconds, not a value taken from the
                // bean.
                values.put("timeStamp", System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return values;
    }


    /**
     * 根据代码位id查询代码位是否存在
     *
     * @param ourBlockId 代码位id
     * @return 标识结果是否存在
     */
    private static boolean showLimitBeanIsExist(String ourBlockId) {

        boolean isExist = false;
        Cursor cursor = null;

        if (VideoAggregationInfoDB.databaseHandler != null) {

            try {

                // Matches by blockId the same way the other existence checks do, returning true
                // when at least one show-limit row exists.
                cursor = VideoAggregationInfoDB.databaseHandler.query("SELECT * FROM shwo_limit_info_table" + " WHERE blockId = ?", new String[]{String.valueOf(ourBlockId)});

                if (cursor != null && cursor.moveToFirst())
                    isExist = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return isExist;
    }


}
