/*
 * Stores ad configuration and per-block daily show counts in one SQLite file: two global config
 * tables keyed by app key, two block config tables keyed by block id whose third-party configs are
 * kept as JSON text, and a show count table that records the date of each count. Building an
 * instance opens the file, attaches the operation thread for its path and creates any missing
 * table. The static methods then read and write through the static databaseHandler, so they store
 * nothing and find nothing before the first instance exists. Writes are upserts: a lookup by key
 * picks update or insert while the class lock is held.
 */
package com.valretix.aggregationad.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.bean.BlockConfigBean;
import com.valretix.aggregationad.bean.BlockNativeConfigBean;
import com.valretix.aggregationad.bean.GlobalConfigBean;
import com.valretix.aggregationad.bean.NativeGlobalConfigBean;
import com.valretix.aggregationad.bean.ShowLimitBean;
import com.valretix.aggregationad.bean.ThirdPartyInfoBean;
import com.valretix.aggregationad.bean.ThirdPartyNativeBean;
import com.valretix.aggregationad.utility.JsonKit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 插屏与原生广告数据库: global configs, block configs (interstitial and native apart) and the daily
 * show count of each block. Every operation goes through the one operation thread of the file.
 */
public class AdInfoDB extends DatabaseHelper {

    /** Native block configs are kept apart from the interstitial ones. */
    private static final String NATIVE_BLOCK_CONFIG_TABLE = "native_block_config_table";

    /**
     * All columns are declared as text; counts, rates and dates are stored as strings and parsed
     * in Java.
     */
    private static final String CREATE_GLOBAL_CONFIG = "CREATE TABLE " + AggregationAdConfiguration.GLOBAL_CONFIG_TABLE
            + " (supportNetworkType VARCHAR, lifeCycle VARCHAR, timeStamp VARCHAR, appkey VARCHAR)";
    private static final String CREATE_NATIVE_GLOBAL_CONFIG = "CREATE TABLE " + AggregationAdConfiguration.NATIVE_GLOBAL_CONFIG_TABLE
            + " (supportNetworkType VARCHAR, lifeCycle VARCHAR, timeStamp VARCHAR, appkey VARCHAR)";
    private static final String CREATE_BLOCK_CONFIG = "CREATE TABLE " + AggregationAdConfiguration.BLOCK_CONFIG_TABLE
            + " (blockId VARCHAR NOT NULL, blockIdName VARCHAR, rate VARCHAR, showLimit VARCHAR, configs TEXT, timeStamp VARCHAR)";
    private static final String CREATE_NATIVE_BLOCK_CONFIG = "CREATE TABLE " + NATIVE_BLOCK_CONFIG_TABLE
            + " (blockId VARCHAR NOT NULL, blockIdName VARCHAR, rate VARCHAR, showLimit VARCHAR, configs TEXT, timeStamp VARCHAR)";
    /**
     * One row per block: impression is the show count for the date held in year, month (1 to 12)
     * and day.
     */
    private static final String CREATE_SHOW_LIMIT = "CREATE TABLE " + AggregationAdConfiguration.SHOW_LIMIT_TABLE
            + " (blockId VARCHAR NOT NULL, impression VARCHAR, year VARCHAR, month VARCHAR, day VARCHAR)";

    /**
     * Handler of the most recently built instance; while it is null, writes are skipped and
     * queries answer false or null.
     */
    public static DatabaseHandler databaseHandler;

    /**
     * Key into sThread, so instances built for the same path share one operation thread.
     */
    private String dbFullPath;

    /** One operation thread per database path. */
    private static ConcurrentHashMap<String, DatabaseOperationThread> sThread = new ConcurrentHashMap<String, DatabaseOperationThread>();

    /**
     * Opens (creating if needed) the database file before returning.
     *
     * @param path    数据库路径
     * @param factory cursor factory, or null
     * @param version 版本
     */
    public AdInfoDB(String path, SQLiteDatabase.CursorFactory factory, int version) {
        // The superclass only stores the path, factory and version; nothing is opened yet.
        super(path, factory, version);

        dbFullPath = path;
        // Assigned before the table check, since checkTable and every static method reach the
        // database through this field; a later instance replaces it.
        databaseHandler = getHandler();
        // Forces the open, and with it onCreate or onUpgrade, on the operation thread before the
        // tables are checked.
        databaseHandler.getDatabase();
        // Covers a file whose stored version already matches but which lacks a table, where
        // onCreate does not run.
        checkTable();
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {
        // Runs inside the transaction opened by DatabaseHelper, on the operation thread, when the
        // stored version is 0.
        db.execSQL(CREATE_GLOBAL_CONFIG);
        db.execSQL(CREATE_NATIVE_GLOBAL_CONFIG);
        db.execSQL(CREATE_BLOCK_CONFIG);
        db.execSQL(CREATE_NATIVE_BLOCK_CONFIG);
        db.execSQL(CREATE_SHOW_LIMIT);
    }

    /**
     * Called for any version change, downgrades included, since DatabaseHelper only checks that
     * the versions differ.
     */
    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored configs are fetched again from the server; show counts start over.
        db.execSQL("DROP TABLE IF EXISTS " + AggregationAdConfiguration.GLOBAL_CONFIG_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + AggregationAdConfiguration.NATIVE_GLOBAL_CONFIG_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + AggregationAdConfiguration.BLOCK_CONFIG_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + NATIVE_BLOCK_CONFIG_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + AggregationAdConfiguration.SHOW_LIMIT_TABLE);
        // Runs in the same transaction as the drops, so an error rolls back the drops and creates
        // together.
        onCreate(db);
    }

    /**
     * Creates any table missing from an existing file.
     */
    private void checkTable() {
        createIfMissing(AggregationAdConfiguration.GLOBAL_CONFIG_TABLE, CREATE_GLOBAL_CONFIG);
        createIfMissing(AggregationAdConfiguration.NATIVE_GLOBAL_CONFIG_TABLE, CREATE_NATIVE_GLOBAL_CONFIG);
        createIfMissing(AggregationAdConfiguration.BLOCK_CONFIG_TABLE, CREATE_BLOCK_CONFIG);
        createIfMissing(NATIVE_BLOCK_CONFIG_TABLE, CREATE_NATIVE_BLOCK_CONFIG);
        createIfMissing(AggregationAdConfiguration.SHOW_LIMIT_TABLE, CREATE_SHOW_LIMIT);
    }

    private void createIfMissing(String tbName, String createSql) {
        // An error while checking reads as missing, so the CREATE is tried anyway and its own
        // failure is only logged.
        if (!tableExist(tbName)) {
            try {
                // bindArgs is null, so the statement runs through plain execSQL on the operation
                // thread.
                databaseHandler.execSQL(createSql, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean tableExist(String tbName) {
        boolean tableExist = false;
        Cursor cursor = null;
        try {
            // Reads the SQLite schema catalogue; the table name is bound as a parameter.
            cursor = databaseHandler.query("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tbName});
            // count(*) always yields one row, so its value decides: 1 when the table exists, 0
            // when not.
            if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                tableExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(cursor);
        }
        return tableExist;
    }

    /**
     * 获取当前存放数据库的 handler (线程)
     */
    public DatabaseHandler getHandler() {
        // The class lock keeps two instances for one path from each starting a thread; the map
        // alone would not stop that check-then-put race.
        synchronized (AdInfoDB.class) {
            DatabaseOperationThread thread = sThread.get(dbFullPath);
            if (thread == null) {
                // The thread is bound to this instance as its helper, so later instances for the
                // same path use the first instance's DatabaseHelper and its open database.
                thread = new DatabaseOperationThread(this);
                thread.activeSelf();
                sThread.put(dbFullPath, thread);
            }
            return thread;
        }
    }

    //************************************
    //********* 全局配置 *********
    //************************************

    public static void insertOrUpdateGlobalConfig(String ourAppkey, GlobalConfigBean bean) {
        // Nothing is stored before an instance exists or without a bean; a null ourAppkey is
        // stored and matched as the text "null".
        if (databaseHandler == null || bean == null) {
            return;
        }
        upsertGlobalConfig(AggregationAdConfiguration.GLOBAL_CONFIG_TABLE, ourAppkey,
                bean.supportNetworkType, bean.lifeCycle, bean.timeStamp);
    }

    public static boolean queryGlobalConfigIsExist(String ourAppkey) {
        // False also when no instance exists yet or the query fails.
        return rowExists(AggregationAdConfiguration.GLOBAL_CONFIG_TABLE, "appkey", ourAppkey);
    }

    public static GlobalConfigBean queryGlobalConfig(String ourAppkey) {
        // null when no row matches, no instance exists or the read fails.
        String[] row = queryGlobalConfigRow(AggregationAdConfiguration.GLOBAL_CONFIG_TABLE, ourAppkey);
        if (row == null) {
            return null;
        }
        GlobalConfigBean bean = new GlobalConfigBean();
        // Indexes follow the column order of the SELECT in queryGlobalConfigRow.
        bean.supportNetworkType = row[0];
        bean.lifeCycle = row[1];
        bean.timeStamp = row[2];
        bean.appkey = row[3];
        return bean;
    }

    /**
     * Same flow as insertOrUpdateGlobalConfig, into the native global table; the two tables never
     * share rows.
     */
    public static void insertOrUpdateNativeGlobalConfig(String ourAppkey, NativeGlobalConfigBean bean) {
        if (databaseHandler == null || bean == null) {
            return;
        }
        upsertGlobalConfig(AggregationAdConfiguration.NATIVE_GLOBAL_CONFIG_TABLE, ourAppkey,
                bean.supportNetworkType, bean.lifeCycle, bean.timeStamp);
    }

    public static boolean queryNativeGlobalConfigIsExist(String ourAppkey) {
        return rowExists(AggregationAdConfiguration.NATIVE_GLOBAL_CONFIG_TABLE, "appkey", ourAppkey);
    }

    /**
     * Same columns and null cases as queryGlobalConfig, read from the native global table.
     */
    public static NativeGlobalConfigBean queryNativeGlobalConfig(String ourAppkey) {
        String[] row = queryGlobalConfigRow(AggregationAdConfiguration.NATIVE_GLOBAL_CONFIG_TABLE, ourAppkey);
        if (row == null) {
            return null;
        }
        NativeGlobalConfigBean bean = new NativeGlobalConfigBean();
        bean.supportNetworkType = row[0];
        bean.lifeCycle = row[1];
        bean.timeStamp = row[2];
        bean.appkey = row[3];
        return bean;
    }

    /**
     * The row is keyed by ourAppkey, which is also what the appkey column holds.
     */
    private static synchronized void upsertGlobalConfig(String table, String ourAppkey, String supportNetworkType,
                                                        String lifeCycle, String timeStamp) {
        ContentValues values = new ContentValues();
        values.put("supportNetworkType", supportNetworkType);
        values.put("lifeCycle", lifeCycle);
        values.put("timeStamp", timeStamp);
        values.put("appkey", String.valueOf(ourAppkey));
        // The existence check and the write are two separate queued operations; the class lock
        // held by this synchronized method keeps another upsert from slipping in between, which
        // could otherwise insert the same app key twice.
        if (rowExists(table, "appkey", ourAppkey)) {
            databaseHandler.update(table, values, "appkey = ?", new String[]{String.valueOf(ourAppkey)});
        } else {
            databaseHandler.insert(table, values);
        }
    }

    /**
     * @return supportNetworkType, lifeCycle, timeStamp, appkey of the first row, or null
     */
    private static String[] queryGlobalConfigRow(String table, String ourAppkey) {
        String[] row = null;
        Cursor cursor = null;
        if (databaseHandler != null) {
            try {
                cursor = databaseHandler.query("SELECT supportNetworkType, lifeCycle, timeStamp, appkey FROM " + table
                        + " WHERE appkey = ?", new String[]{String.valueOf(ourAppkey)});
                // Only the first matching row is read if several share an app key.
                if (cursor != null && cursor.moveToFirst()) {
                    row = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)};
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(cursor);
            }
        }
        return row;
    }

    //************************************
    //********* 广告块配置 *********
    //************************************

    public static void insertOrUpdateBlockConfig(List<BlockConfigBean> list) {
        if (databaseHandler == null || list == null) {
            return;
        }
        // Built with the exclusion strategy on basePlatform, matching the Gson in
        // queryBlockConfig, so what is written is read back under the same rule.
        Gson gson = new GsonBuilder().setExclusionStrategies(new JsonKit(new String[]{"basePlatform"})).create();
        for (BlockConfigBean bean : list) {
            // Null entries are skipped; every other bean is upserted by blockId.
            if (bean == null) {
                continue;
            }
            // A null configs list is written as the JSON text "null", which Gson reads back as a
            // null list.
            upsertBlockConfig(AggregationAdConfiguration.BLOCK_CONFIG_TABLE, bean.blockId, bean.blockIdName,
                    bean.rate, bean.showLimit, gson.toJson(bean.configs));
        }
    }

    /**
     * @return the stored interstitial blocks, null when there are none
     */
    public static List<BlockConfigBean> queryBlockConfig() {
        List<String[]> rows = queryBlockConfigRows(AggregationAdConfiguration.BLOCK_CONFIG_TABLE);
        // An empty table gives null, not an empty list, as does a missing instance.
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Gson gson = new GsonBuilder().setExclusionStrategies(new JsonKit(new String[]{"basePlatform"})).create();
        List<BlockConfigBean> list = new ArrayList<>();
        for (String[] row : rows) {
            BlockConfigBean bean = new BlockConfigBean();
            bean.blockId = row[0];
            bean.blockIdName = row[1];
            bean.rate = row[2];
            bean.showLimit = row[3];
            try {
                // Bad JSON leaves configs null but keeps the block in the list.
                bean.configs = gson.fromJson(row[4], new TypeToken<ArrayList<ThirdPartyInfoBean>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            list.add(bean);
        }
        return list;
    }

    /**
     * Same flow as insertOrUpdateBlockConfig, into the native block table, with baseNativePlatform
     * as the excluded field.
     */
    public static void insertOrUpdateBlockNativeConfig(List<BlockNativeConfigBean> list) {
        if (databaseHandler == null || list == null) {
            return;
        }
        Gson gson = new GsonBuilder().setExclusionStrategies(new JsonKit(new String[]{"baseNativePlatform"})).create();
        for (BlockNativeConfigBean bean : list) {
            if (bean == null) {
                continue;
            }
            upsertBlockConfig(NATIVE_BLOCK_CONFIG_TABLE, bean.blockId, bean.blockIdName,
                    bean.rate, bean.showLimit, gson.toJson(bean.configs));
        }
    }

    /**
     * @return the stored native blocks, null when there are none
     */
    public static List<BlockNativeConfigBean> queryNativeBlockConfig() {
        // Same null cases as queryBlockConfig, read from the native block table.
        List<String[]> rows = queryBlockConfigRows(NATIVE_BLOCK_CONFIG_TABLE);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Gson gson = new GsonBuilder().setExclusionStrategies(new JsonKit(new String[]{"baseNativePlatform"})).create();
        List<BlockNativeConfigBean> list = new ArrayList<>();
        for (String[] row : rows) {
            BlockNativeConfigBean bean = new BlockNativeConfigBean();
            bean.blockId = row[0];
            bean.blockIdName = row[1];
            bean.rate = row[2];
            bean.showLimit = row[3];
            try {
                // Read as ThirdPartyNativeBean items; bad JSON leaves configs null.
                bean.configs = gson.fromJson(row[4], new TypeToken<ArrayList<ThirdPartyNativeBean>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            list.add(bean);
        }
        return list;
    }

    private static synchronized void upsertBlockConfig(String table, String blockId, String blockIdName, String rate,
                                                       String showLimit, String configs) {
        ContentValues values = new ContentValues();
        values.put("blockId", String.valueOf(blockId));
        values.put("blockIdName", blockIdName);
        values.put("rate", rate);
        values.put("showLimit", showLimit);
        values.put("configs", configs);
        // timeStamp is always the write time in epoch milliseconds, not a value from the bean.
        values.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        // blockId is the key: a later list entry with the same id overwrites the earlier one.
        if (rowExists(table, "blockId", blockId)) {
            databaseHandler.update(table, values, "blockId = ?", new String[]{String.valueOf(blockId)});
        } else {
            databaseHandler.insert(table, values);
        }
    }

    /**
     * @return blockId, blockIdName, rate, showLimit, configs of every row, or null without a handler
     */
    private static List<String[]> queryBlockConfigRows(String table) {
        List<String[]> rows = null;
        Cursor cursor = null;
        if (databaseHandler != null) {
            // An empty list rather than null once a handler exists, even when the query fails
            // partway; rows read before the failure are kept.
            rows = new ArrayList<>();
            try {
                cursor = databaseHandler.query("SELECT blockId, blockIdName, rate, showLimit, configs FROM " + table, null);
                // No ORDER BY, so rows come in whatever order SQLite returns.
                while (cursor != null && cursor.moveToNext()) {
                    rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4)});
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(cursor);
            }
        }
        return rows;
    }

    //************************************
    //********* 每日展示次数 *********
    //************************************

    /**
     * Adds a row with impression "0" for today, only when the block has none yet.
     */
    public static synchronized void insertShowLimitBean(String ourBlockId) {
        // An existing row is left alone, whatever its date or count.
        if (databaseHandler == null || rowExists(AggregationAdConfiguration.SHOW_LIMIT_TABLE, "blockId", ourBlockId)) {
            return;
        }
        // Starts at 0, dated today.
        databaseHandler.insert(AggregationAdConfiguration.SHOW_LIMIT_TABLE, showLimitValues(ourBlockId, 0));
    }

    /**
     * @return today's show count of the block (a row from an earlier day is reset to "0"), or null
     *         when the block has no row
     */
    public static synchronized ShowLimitBean queryShowLimit(String ourBlockId) {
        ShowLimitBean bean = readShowLimit(ourBlockId);
        // A row dated any other day, earlier or later, is reset to 0 for today in the table as
        // well as in the returned bean.
        if (bean != null && !isToday(bean)) {
            ContentValues values = showLimitValues(ourBlockId, 0);
            databaseHandler.update(AggregationAdConfiguration.SHOW_LIMIT_TABLE, values, "blockId = ?",
                    new String[]{String.valueOf(ourBlockId)});
            // The bean takes the same strings that were written, so it matches the stored row.
            bean.impression = values.getAsString("impression");
            bean.year = values.getAsString("year");
            bean.month = values.getAsString("month");
            bean.day = values.getAsString("day");
        }
        return bean;
    }

    /**
     * Counts one more show of the block today ("1" when the row is from an earlier day).
     */
    public static synchronized void updateShowLimitBean(String ourBlockId) {
        if (databaseHandler == null) {
            return;
        }
        ShowLimitBean bean = readShowLimit(ourBlockId);
        // With no row yet, the first show is inserted with count 1, unlike insertShowLimitBean,
        // which starts at 0.
        if (bean == null) {
            databaseHandler.insert(AggregationAdConfiguration.SHOW_LIMIT_TABLE, showLimitValues(ourBlockId, 1));
            return;
        }
        // A count from another day, or an unreadable one, restarts at 0 before the increment: "4"
        // dated today becomes "5", "4" dated another day becomes "1".
        int impression = 0;
        if (isToday(bean)) {
            try {
                impression = Integer.parseInt(bean.impression);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Rewrites the date too, so the row is dated today after every show.
        databaseHandler.update(AggregationAdConfiguration.SHOW_LIMIT_TABLE, showLimitValues(ourBlockId, impression + 1),
                "blockId = ?", new String[]{String.valueOf(ourBlockId)});
    }

    private static ShowLimitBean readShowLimit(String ourBlockId) {
        ShowLimitBean bean = null;
        Cursor cursor = null;
        if (databaseHandler != null) {
            try {
                // Only the first row for the block is read.
                cursor = databaseHandler.query("SELECT blockId, impression, year, month, day FROM "
                        + AggregationAdConfiguration.SHOW_LIMIT_TABLE + " WHERE blockId = ?", new String[]{String.valueOf(ourBlockId)});
                if (cursor != null && cursor.moveToFirst()) {
                    bean = new ShowLimitBean();
                    bean.blockId = cursor.getString(0);
                    bean.impression = cursor.getString(1);
                    bean.year = cursor.getString(2);
                    bean.month = cursor.getString(3);
                    bean.day = cursor.getString(4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(cursor);
            }
        }
        return bean;
    }

    /**
     * Date fields are stored without leading zeros and with a 1-based month: Calendar.MONTH 0
     * (January) is stored as "1".
     */
    private static ContentValues showLimitValues(String ourBlockId, int impression) {
        Calendar today = Calendar.getInstance();
        ContentValues values = new ContentValues();
        values.put("blockId", String.valueOf(ourBlockId));
        values.put("impression", String.valueOf(impression));
        values.put("year", String.valueOf(today.get(Calendar.YEAR)));
        values.put("month", String.valueOf(today.get(Calendar.MONTH) + 1));
        values.put("day", String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
        return values;
    }

    /**
     * Compares against the strings showLimitValues writes, so both must format the same way;
     * Calendar.getInstance uses the default time zone, so a zone change moves the day boundary.
     */
    private static boolean isToday(ShowLimitBean bean) {
        Calendar today = Calendar.getInstance();
        return String.valueOf(today.get(Calendar.YEAR)).equals(bean.year)
                && String.valueOf(today.get(Calendar.MONTH) + 1).equals(bean.month)
                && String.valueOf(today.get(Calendar.DAY_OF_MONTH)).equals(bean.day);
    }

    //************************************

    private static boolean rowExists(String table, String column, String value) {
        // table and column go straight into the SQL text, so only names should be passed; the
        // value is bound, and null is matched as the text "null". Any error reads as no row.
        boolean isExist = false;
        Cursor cursor = null;
        if (databaseHandler != null) {
            try {
                cursor = databaseHandler.query("SELECT 1 FROM " + table + " WHERE " + column + " = ?",
                        new String[]{String.valueOf(value)});
                if (cursor != null && cursor.moveToFirst()) {
                    isExist = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(cursor);
            }
        }
        return isExist;
    }

    /**
     * Close errors are logged and swallowed, so they never hide the result of the read.
     */
    private static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
