package com.valretix.aggregationad.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database operations, each run to its end before the call returns.
 */
public interface DatabaseHandler {

    /**
     * @return the open database (opens, creates or upgrades it first if needed)
     */
    SQLiteDatabase getDatabase();

    /**
     * Runs one SQL statement that returns no rows.
     *
     * @param bindArgs values for the statement's ? placeholders, or null
     */
    void execSQL(String sql, Object[] bindArgs);

    /**
     * Runs a query; the caller closes the cursor.
     *
     * @param selectionArgs values for the query's ? placeholders, or null
     */
    Cursor query(String sql, String[] selectionArgs);

    /**
     * @return the number of rows changed
     */
    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    /**
     * @return the row id of the new row, -1 on error
     */
    long insert(String table, ContentValues values);
}
