/*
 * Creates and upgrades the SQLite table that stores certificates as nullable text, keyed by an
 * auto-incrementing integer id. Both static methods act on a database handle the caller supplies.
 */
package com.lorvinex.security;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CertificateTable {
    public static final String TABLE_NAME = "certificate";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CERT = "cert";

    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME +
            "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_CERT + " TEXT NULL" +
            ");";

    public static void onCreateDatabase(SQLiteDatabase db) {
        Log.i("database", "creating " + TABLE_NAME + " table");
        db.execSQL(TABLE_CREATE);
    }

    public static void onUpgradeDatabase(
            SQLiteDatabase db,
            int oldVersion,
            int newVersion) {
        Log.i("database", "upgrading " + TABLE_NAME + " table from version " +
                oldVersion + " to " + newVersion + ", which will destroy all old data");
        // The table is dropped before it is recreated, so the CREATE statement does not fail on an
        // existing table. Every stored row is lost, whatever the two version numbers are.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreateDatabase(db);
    }
}
