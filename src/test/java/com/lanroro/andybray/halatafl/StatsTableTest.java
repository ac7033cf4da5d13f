/*
 * Stores results through GameStats, as the game does, and checks what StatsTable reads back: the
 * single-player and two-player lists, the quickest-win lists, deletion of every row, and the copy
 * of the database file into the downloads folder. Each test starts from an emptied table. The
 * helper fixes each game's moves and duration, so the sort order is known.
 */
package com.lanroro.andybray.halatafl;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lanroro.andybray.halatafl.Database.*;
import com.lanroro.andybray.halatafl.GameEngine.GameBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;

/** Game results stored the way the game stores them, through GameStats, and read back. */
@RunWith(RobolectricTestRunner.class)
public class StatsTableTest {

    @Before
    public void setUp() {
        // The first initialize in the JVM wins, so the table may hold other tests' rows.
        DatabaseManager.initialize(RuntimeEnvironment.getApplication());
        // Empties the table so each test counts only its own rows.
        StatsTable.deleteAllStats();
    }

    private static GameStats save(int game, String opponent, int wonLostDrawn, boolean hens, int difficulty, int moves, long ms) {
        GameStats s = new GameStats();
        s.start();
        for (int i = 0; i < moves; i++) s.incrementMoves();
        // Overrides the measured duration, so games with equal moves sort in a known order.
        s.gameDurationMS = ms;
        s.save(game, opponent, wonLostDrawn, GameBoard.STATUS_WHITE_HOME, hens, difficulty);
        return s;
    }

    private static List<Integer> moves(List<Stats> list) {
        List<Integer> m = new ArrayList<>();
        for (Stats s : list) m.add(s.moves);
        return m;
    }

    @Test
    public void singlePlayerListsAndARowReadBack() {
        GameStats stored = save(2, "Alice", 1, true, 3, 30, 61000);
        save(2, "x", 1, true, 3, 10, 9000);
        save(2, "x", 1, true, 3, 10, 4000);
        save(2, "x", 1, true, 3, 40, 1000);
        save(2, "x", 1, true, 3, 50, 1000);
        save(2, "x", 1, true, 3, 60, 1000);   // a sixth hens' win
        save(2, "x", 2, true, 3, 5, 1000);    // lost
        save(2, "x", 1, false, 3, 8, 1000);   // won as the foxes
        save(2, "x", 1, true, 0, 3, 1000);    // another difficulty
        save(3, "x", 1, true, 3, 2, 1000);    // a two-player game

        // Eight of the ten rows are game 2 at difficulty 3; the difficulty 0 game and the
        // two-player game are left out.
        List<Stats> all = StatsTable.getAllSinglePlayer(3);
        assertEquals(8, all.size());
        Stats alice = null;
        for (Stats s : all) {
            assertEquals(2, s.game);
            assertEquals(3, s.difficulty);
            if ("Alice".equals(s.opponent)) alice = s;
        }
        assertNotNull(alice);
        // Compared in whole seconds, so parts of a second are not checked.
        assertEquals(stored.gameStartTime.getTime() / 1000, alice.date.getTime() / 1000);
        assertEquals(30, alice.moves);
        assertEquals(61000, alice.gameDuration);
        assertEquals(GameBoard.STATUS_WHITE_HOME, alice.howWon);

        List<Stats> top = StatsTable.getTopSinglePlayer(3, true);
        // The six hens' wins took 30, 10, 10, 40, 50 and 60 moves; the five with the fewest are
        // kept, ascending, so 60 drops out, and the loss in 5 moves is not a win.
        assertEquals(Arrays.asList(10, 10, 30, 40, 50), moves(top));
        assertEquals(4000, top.get(0).gameDuration);   // equal moves: the shorter game first
        for (Stats s : top) {
            assertTrue(s.isHens);
            assertEquals(1, s.wonLostDrawn);
        }
        // The foxes' only win at difficulty 3 took 8 moves.
        assertEquals(Collections.singletonList(8), moves(StatsTable.getTopSinglePlayer(3, false)));
    }

    @Test
    public void twoPlayerListsTakeGames3And4() {
        save(3, "p", 1, true, 0, 12, 1000);
        save(4, "p", 1, true, 0, 7, 1000);
        save(4, "p", 2, true, 0, 1, 1000);    // lost
        save(4, "p", 1, false, 0, 2, 1000);   // won as the foxes
        save(2, "p", 1, true, 0, 3, 1000);    // single player
        save(1, "p", 1, true, 0, 4, 1000);    // same device

        // Games 3 and 4 are kept, the loss and the foxes' win included, while games 1 and 2 are
        // not.
        List<Stats> all = StatsTable.getAllTwoPlayer();
        assertEquals(4, all.size());
        for (Stats s : all) assertTrue(s.game == 3 || s.game == 4);
        // The two hens' wins sort by moves: 7, then 12.
        assertEquals(Arrays.asList(7, 12), moves(StatsTable.getTopTwoPlayer(true)));
        assertEquals(Collections.singletonList(2), moves(StatsTable.getTopTwoPlayer(false)));
    }

    @Test
    public void deleteAllStatsEmptiesTheTable() {
        save(2, "x", 1, true, 3, 10, 1000);
        save(4, "x", 1, true, 0, 10, 1000);
        // Returns the count of rows removed: one single-player and one two-player game.
        assertEquals(2, StatsTable.deleteAllStats());
        assertTrue(StatsTable.getAllSinglePlayer(-1).isEmpty());
        assertTrue(StatsTable.getAllTwoPlayer().isEmpty());
    }

    @Test
    public void backupCopiesTheDatabaseToDownloads() throws Exception {
        save(2, "x", 1, true, 3, 10, 1000);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();   // as on a phone, which has the folder
        File backup = new File(downloads, "foxHens.db");
        // Removes any earlier copy so the comparison cannot pass on a leftover file.
        backup.delete();

        // The database file is the one the first initialize in the JVM named
        // (context.getDatabasePath("Halatafl.db") of that context).
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The open database's path names the file that the backup must copy; closing it right away
        // pairs with the open.
        File dbFile = new File(db.getPath());
        DatabaseManager.getInstance().closeDatabase();
        assertEquals(DatabaseHelper.DATABASE_NAME, dbFile.getName());

        // The backup reports success, and the copy matches the database byte for byte.
        assertTrue(DatabaseManager.getInstance().backupDatabase());
        assertArrayEquals(Files.readAllBytes(dbFile.toPath()), Files.readAllBytes(backup.toPath()));
    }
}
