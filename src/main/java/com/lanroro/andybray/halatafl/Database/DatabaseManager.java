/*
 * Holds one process-wide database helper and a reference-counted writable connection, so callers
 * that each open and close do not close the connection under one another. Either initialize or
 * initializeInstance must run before getInstance, which otherwise throws; whichever runs first
 * wins, and later calls change nothing. openDatabase and closeDatabase must be called in pairs:
 * the first open creates the connection and the matching last close releases it. backupDatabase
 * copies the database file using the path that only initialize records.
 */
package com.lanroro.andybray.halatafl.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class DatabaseManager {
    private static DatabaseManager instance;
    private static String databasePath;
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the connection is in use
     * while this is above zero.
     */
    private Integer mOpenCounter = 0;

    /**
     * Only the first call creates the helper and records the database file path; later calls keep
     * the first context's helper.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = new DatabaseHelper(context);
            databasePath = context.getDatabasePath(DatabaseHelper.DATABASE_NAME).getPath();
        }
    }

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Example: three opens in a row create the connection only on the first call and return the
     * same object all three times.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if(mOpenCounter == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Example: after two opens and one close the count is 1, so the connection stays open until
     * the second close.
     */
    public synchronized void closeDatabase() {
        mOpenCounter--;
        if(mOpenCounter == 0) {
            // Closing database
            mDatabase.close();

        }
    }

    /**
     * Closes whatever opens are outstanding and resets the count, so the next openDatabase starts
     * a new connection.
     */
    public synchronized void fullyCloseDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }
        mOpenCounter = 0;
    }

    /**
     * Returns true only if the copy finishes without an exception; any failure is swallowed and
     * gives false. An existing backup file is overwritten, since FileOutputStream truncates it.
     */
    public boolean backupDatabase() {
        File fileBackup;
        boolean success = false;

        try {
            fileBackup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"/foxHens.db");
            File currentDB = new File(databasePath);

            // The channels are closed on leaving, also when the copy fails.
            try (FileChannel src = new FileInputStream(currentDB).getChannel();
                 FileChannel dst = new FileOutputStream(fileBackup).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
            success = true;
        }
        catch (Exception e) {

        }
        return success;
    }
}
