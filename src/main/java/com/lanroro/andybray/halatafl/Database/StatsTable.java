/*
 * Maps Stats objects to rows of a single SQLite table and back. createTable only returns the DDL
 * string for a caller to run; every other method borrows the shared connection through
 * DatabaseManager and pairs openDatabase with closeDatabase. The query methods build SQL by
 * joining integer filters into a string and pass it to executeSQL, which turns each row into a new
 * Stats. Single-player and two-player records are told apart by the Game column, using the mode
 * constants from GameCommsBaseActivity.
 */
package com.lanroro.andybray.halatafl.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanroro.andybray.halatafl.GameCommsBaseActivity;
import com.lanroro.andybray.halatafl.Utils;

import java.util.ArrayList;
import java.util.List;

public class StatsTable {
    public static final String TABLE_NAME = "stats_table";

    public static final String COL_ID = "ID";
    public static final String COL_DATE = "Date";
    public static final String COL_GAME = "Game";
    public static final String COL_HOW_WON = "HowWon";

    public static final String COL_MOVES = "Moves";
    public static final String COL_GAME_TIME = "GameTime";
    public static final String COL_PLAYER_NAME = "PlayerName";
    public static final String COL_WONLOSTDRAWN = "WonLostDrawn";
    public static final String COL_IS_HENS = "IsHens";
    public static final String COL_DIFFICULTY = "Difficulty";
    public static final String COL_VARIATIONS = "Variations";

    /**
     * Date defaults to the current timestamp and HowWon to -1 when an insert leaves them out;
     * createStats always supplies both, so it does not rely on these defaults.
     */
    public static String createTable() {
        String sqlToCreate = "create table if not exists " + TABLE_NAME + " (";
        sqlToCreate += COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        sqlToCreate += COL_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP,";
        sqlToCreate += COL_GAME + " INTEGER,";
        sqlToCreate += COL_MOVES + " INTEGER,";
        sqlToCreate += COL_GAME_TIME + " INTEGER,";
        sqlToCreate += COL_PLAYER_NAME + " TEXT,";
        sqlToCreate += COL_IS_HENS + " INTEGER DEFAULT 0,";
        sqlToCreate += COL_WONLOSTDRAWN + " INTEGER DEFAULT 0,";
        sqlToCreate += COL_HOW_WON + " INTEGER DEFAULT -1,";
        sqlToCreate += COL_DIFFICULTY + " INTEGER DEFAULT 0,";
        sqlToCreate += COL_VARIATIONS + " TEXT)";

        return sqlToCreate;
    }

    /**
     * Removes every row but keeps the table, like deleteAllStats without returning a count.
     */
    public void deleteTable() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.delete(TABLE_NAME, null, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the new row ID, or -1 when the insert throws an SQLiteException. The date is stored
     * as text from Utils.getDateTimeAsString and read back through Utils.getDateFromString.
     */
    public static int createStats(Stats stats) {
        int result = -1;
        if (DatabaseManager.getInstance() == null) {
            return result;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put(COL_GAME, stats.game);
        initialValues.put(COL_DATE, Utils.getDateTimeAsString(stats.date, false));
        initialValues.put(COL_MOVES, stats.moves);
        initialValues.put(COL_GAME_TIME, stats.gameDuration);
        initialValues.put(COL_PLAYER_NAME, stats.opponent);

        initialValues.put(COL_WONLOSTDRAWN, stats.wonLostDrawn);
        initialValues.put(COL_HOW_WON, stats.howWon);
        // The boolean is stored as 1 or 0, which executeSQL compares with 1 when reading back.
        initialValues.put(COL_IS_HENS, stats.isHens);
        initialValues.put(COL_DIFFICULTY, stats.difficulty);
        initialValues.put(COL_VARIATIONS, stats.variationData);

        try {
            // insertOrThrow throws rather than returning -1, so result keeps -1 only through the
            // catch; the long row ID is narrowed to int.
            result = (int)db.insertOrThrow(TABLE_NAME, null, initialValues);
        } catch (SQLiteException e) {
            Utils.d("DB Error insert stats", e.getMessage());
        }
        // Runs after the catch as well, so the open count stays balanced when an insert fails.
        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * A negative difficulty drops the difficulty filter. Example: difficulty 3 gives "where
     * Difficulty = 3 and Game = SINGLE_PLAYER"; difficulty -1 gives "where Game = SINGLE_PLAYER".
     */
    public static List<Stats> getAllSinglePlayer(int difficulty) {
        String sqlToExec = "select * from " + TABLE_NAME + " where ";
        if (difficulty >= 0) {
            sqlToExec += COL_DIFFICULTY + " = " + Integer.toString(difficulty);
            sqlToExec += " and ";
        }
        sqlToExec += COL_GAME + " = " + Integer.toString(GameCommsBaseActivity.SINGLE_PLAYER);

        return executeSQL(sqlToExec);
    }

    /**
     * Returns at most five won games (WonLostDrawn = 1) for the chosen side, fewest moves first,
     * with shorter game time breaking ties; a negative difficulty matches every level.
     */
    public static List<Stats> getTopSinglePlayer(int difficulty, boolean isHens) {
        String sqlToExec = "select * from " + TABLE_NAME + " where " + COL_WONLOSTDRAWN +
                " = " + Integer.toString(1) + " and " + COL_IS_HENS;
        if (isHens) {
            sqlToExec += "= 1 and ";
        }
        else {
            sqlToExec += "= 0 and ";
        }
        if (difficulty >= 0) {
            sqlToExec += COL_DIFFICULTY + " = " + Integer.toString(difficulty) + " and ";
        }
        sqlToExec += COL_GAME + " = " + Integer.toString(GameCommsBaseActivity.SINGLE_PLAYER);
        sqlToExec += " order by " +  COL_MOVES + " ASC, " + COL_GAME_TIME + " ASC limit 5";

        return executeSQL(sqlToExec);
    }

    /**
     * No difficulty filter; both two-player modes are matched with an OR.
     */
    public static List<Stats> getAllTwoPlayer() {
        String sqlToExec = "select * from " + TABLE_NAME + " where ";
        sqlToExec += COL_GAME + " = " + Integer.toString(GameCommsBaseActivity.TWO_PLAYER_BLUETOOTH)
                + " or ";
        sqlToExec += COL_GAME + " = " + Integer.toString(GameCommsBaseActivity.TWO_PLAYER_ONLINE);

        return executeSQL(sqlToExec);
    }

    /**
     * The parentheses keep the OR of the two modes inside the AND chain; without them SQL reads "a
     * and b and c or d", which would match every online game whatever its result or side.
     */
    public static List<Stats> getTopTwoPlayer(boolean isHens) {
        String sqlToExec = "select * from " + TABLE_NAME + " where " + COL_WONLOSTDRAWN +
                " = " + Integer.toString(1) + " and " + COL_IS_HENS;
        if (isHens) {
            sqlToExec += "= 1 and (";
        }
        else {
            sqlToExec += "= 0 and (";
        }
        sqlToExec += COL_GAME + " = " + Integer.toString(GameCommsBaseActivity.TWO_PLAYER_BLUETOOTH);
        sqlToExec += " or ";
        sqlToExec += COL_GAME + " = " + Integer.toString(GameCommsBaseActivity.TWO_PLAYER_ONLINE) + ")";
        sqlToExec += " order by " +  COL_MOVES + " ASC, " + COL_GAME_TIME + " ASC limit 5";

        return executeSQL(sqlToExec);
    }

    /**
     * Maps each row back to a Stats object. The cursor is closed on leaving, and a query error
     * yields an empty or partial list.
     */
    private static List<Stats> executeSQL(String sql) {
        List<Stats> statsList = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try (Cursor rs = database.rawQuery(sql, null)) {
            // moveToFirst is false on an empty result, which leaves the list empty.
            if(rs.moveToFirst()) {
                do {
                    Stats games = new Stats();
                    // Columns are looked up by name, so their order in createTable does not
                    // matter; select * returns all of them.
                    games.id =  rs.getInt(rs.getColumnIndex(COL_ID));
                    games.game = rs.getInt( rs.getColumnIndex(COL_GAME));
                    games.date =  Utils.getDateFromString(rs.getString( rs.getColumnIndex(COL_DATE)));
                    games.opponent = rs.getString( rs.getColumnIndex(COL_PLAYER_NAME));
                    games.moves = rs.getInt(rs.getColumnIndex(COL_MOVES));
                    games.gameDuration = rs.getInt(rs.getColumnIndex(COL_GAME_TIME));
                    games.wonLostDrawn  =  rs.getInt(rs.getColumnIndex(COL_WONLOSTDRAWN));
                    games.howWon  =  rs.getInt(rs.getColumnIndex(COL_HOW_WON));
                    // Any stored value other than 1 reads as false.
                    games.isHens  =  rs.getInt(rs.getColumnIndex(COL_IS_HENS)) == 1;
                    games.difficulty  =  rs.getInt(rs.getColumnIndex(COL_DIFFICULTY));
                    games.variationData  =  rs.getString( rs.getColumnIndex(COL_VARIATIONS));

                    statsList.add(games);
                } while(rs.moveToNext());
            }
        } catch (SQLiteException e) {
            Utils.d("DB Error insert stats", e.getMessage());
        }
        // Runs after the try block, so the open count is restored whether or not the query failed.
        DatabaseManager.getInstance().closeDatabase();

        return statsList;
    }

    /**
     * Returns the number of rows removed; the null where-clause deletes every row.
     */
    public static int deleteAllStats() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        int result = database.delete(TABLE_NAME, null, null);
        DatabaseManager.getInstance().closeDatabase();

        return result;
    }
}
