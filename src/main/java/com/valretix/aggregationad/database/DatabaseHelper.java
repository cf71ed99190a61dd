package com.valretix.aggregationad.database;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens (creating if needed) an SQLite file at an absolute path, such as one on external storage,
 * and lets the subclass create or upgrade its tables: stored version 0 ⇒ onCreate, another version
 * ⇒ onUpgrade; the given version is stored afterwards. One open database is kept and shared.
 */
public abstract class DatabaseHelper {

    private final String mPath;
    private final SQLiteDatabase.CursorFactory mFactory;
    private final int mVersion;
    private SQLiteDatabase mDatabase;

    /**
     * @param path    absolute path of the database file
     * @param factory cursor factory, or null for the default one
     * @param version schema version
     */
    public DatabaseHelper(String path, SQLiteDatabase.CursorFactory factory, int version) {
        mPath = path;
        mFactory = factory;
        mVersion = version;
    }

    protected abstract void onCreate(SQLiteDatabase db);

    protected abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * @return the open database, opened and created or upgraded on the first call, and again when
     *         its file has been deleted meanwhile
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mDatabase != null && mDatabase.isOpen() && new File(mPath).exists()) {
            return mDatabase;
        }
        if (mDatabase != null) {
            mDatabase.close();
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mPath, mFactory);
        int oldVersion = db.getVersion();
        if (oldVersion != mVersion) {
            db.beginTransaction();
            try {
                if (oldVersion == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, oldVersion, mVersion);
                }
                db.setVersion(mVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        mDatabase = db;
        return db;
    }
}
