/*
 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file, then calls
 * onCreate for a new file or onUpgrade for an older one, and both paths run the same table
 * creation.
 */
package com.lanroro.andybray.halatafl.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the stats database, Halatafl.db, creating the stats table on first use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Halatafl.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StatsTable.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading only reruns the create statement; no rows are moved and no table is dropped
        // here.
        onCreate(db);
    }
}
