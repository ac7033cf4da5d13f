/*
 * Robolectric tests of GameActivity, reached as a player would reach it through the menus: single
 * player against the computer to a stored win, swipe moves, two players on one device, the
 * computer playing itself with pause and resume, the move timer, and quitting with a stored draw.
 * Static helpers store the game_params list, start the game from the intent the menu recorded, and
 * advance the paused main looper by simulated time. They also read the private GameBoard by
 * reflection, along with chat lines, dialogs and piece counts. Where the computer moves, waitFor
 * polls for up to sixty seconds of real time, and settle lets a search already under way finish.
 * Stats are cleared before the tests that check them and are then read back through StatsTable or
 * a raw query.
 */
package com.lanroro.andybray.halatafl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanroro.andybray.halatafl.Database.DatabaseManager;
import com.lanroro.andybray.halatafl.Database.Stats;
import com.lanroro.andybray.halatafl.Database.StatsTable;
import com.lanroro.andybray.halatafl.GameEngine.GameBoard;
import com.lanroro.andybray.halatafl.GameEngine.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The game screen as the player reaches it from the menu: single player, two players on one
 * device, the computer against itself, the move timer and leaving a game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * MediaInfo(100, 0) gives the knock sound a 100 ms duration and no preparation delay.
     */
    @Before
    public void setUp() throws Exception {
        // The host's media player knows the move sound, as a phone's would.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.knock),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Stores the settings as GameParam's comma list, then starts the menu entry's screen. */
    static GameActivity launch(int buttonId, String params) {
        // The settings are committed before the menu is built, so the game that starts from it
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("game_params", params).commit();
        Activity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(buttonId).performClick();
        // The click only records the intent in the menu's shadow. The test then builds
        // GameActivity from that recorded intent.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Stores the settings, then starts a game on one device from the two-player menu. */
    static GameActivity launchSameDevice(String params) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("game_params", params).commit();
        Activity menu = Robolectric.buildActivity(TwoPlayerActivity.class).setup().get();
        menu.findViewById(R.id.btnSameDevice).performClick();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        idle(0);
        return activity;
    }

    /**
     * idleFor moves the main looper's clock forward by ms and runs every task due by then. With 0
     * it runs only the tasks due now.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static GameBoard board(GameActivity activity) throws Exception {
        Field field = GameActivity.class.getDeclaredField("game");
        field.setAccessible(true);
        return (GameBoard) field.get(activity);
    }

    static View cell(Activity activity, int row, int col) {
        // Grid children are row-major with 7 columns, so cell(3, 3) is child 24.
        return ((ViewGroup) activity.findViewById(R.id.checkersGrid)).getChildAt(row * 7 + col);
    }

    /**
     * Each row's view is built through the adapter, and its id_text shows the line the player
     * sees.
     */
    static List<String> chat(Activity activity) {
        ListView list = activity.findViewById(R.id.listChat);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            lines.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.id_text))
                    .getText().toString());
        return lines;
    }

    /**
     * Fails if the latest dialog is not showing. Otherwise it presses the positive button and runs
     * the work that click posted.
     */
    static void pressStart() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Runs the looper until the condition holds, giving the computer's background search time. */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Each round advances the looper 100 ms of simulated time and sleeps 10 ms of real time,
        // up to a 60-second real deadline.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            Thread.sleep(10);
        }
    }

    /** Lets a search already under way finish and its move play out. */
    static void settle() throws Exception {
        // Ten rounds come to 5 s of simulated time and about 1 s of real sleep.
        for (int i = 0; i < 10; i++) {
            idle(500);
            Thread.sleep(100);
        }
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Hens are white cells and foxes black, counted over all 49 cells.
     */
    static int count(GameBoard game, boolean hens) {
        int n = 0;
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 7; c++)
                if (hens ? game.getCell(r, c).isWhite() : game.getCell(r, c).isBlack())
                    n++;
        return n;
    }

    /** Clears the board, then puts hens on columns b to f of one row and foxes on another. */
    static GameBoard emptyBoardWithRows(GameActivity activity, int hensRow, int foxesRow) throws Exception {
        GameBoard game = board(activity);
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 7; c++)
                game.getCell(r, c).clearCell();
        for (int c = 1; c < 6; c++) {
            game.getCell(hensRow, c).setToWhite();
            game.getCell(foxesRow, c).setToBlack();
        }
        return game;
    }

    /** A swipe on a cell, from its centre by dx, dy pixels. */
    static void swipe(View cell, float dx, float dy) {
        // The down and up events come 50 ms apart, the up at the centre moved by dx, dy. With dx =
        // dy = 0 the swipe is a tap, as the pause test uses it.
        long now = SystemClock.uptimeMillis();
        float x = cell.getWidth() / 2f, y = cell.getHeight() / 2f;
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void singlePlayerAgainstTheComputerToAStoredWin() throws Exception {
        // Tap to move (swipe off), sounds and move history on, medium difficulty.
        GameActivity activity = launch(R.id.btnSinglePlayer, "3,3000,1,1,0,10,1,3,0,0,0,1");
        // Clears stored stats so the later lookup finds only this game.
        StatsTable.deleteAllStats();
        assertEquals("Hens", ((TextView) latestDialog().findViewById(R.id.textPlayAs)).getText().toString());
        pressStart();
        assertEquals("[Single Player Game started]", chat(activity).toString());
        final GameBoard game = board(activity);
        // Each side starts with 22 pieces.
        assertEquals(22, count(game, true));
        assertEquals(22, count(game, false));
        assertEquals("Me", ((TextView) activity.findViewById(R.id.textWhites)).getText().toString());
        assertEquals("Computer", ((TextView) activity.findViewById(R.id.textFox)).getText().toString());

        // The move shows in the chat as "Hens d5 to d4": column 3 is d, and rows 2 and 3 give 5
        // and 4, that is 7 minus the row.
        cell(activity, 2, 3).performClick();
        cell(activity, 3, 3).performClick();
        assertTrue(chat(activity).contains("Hens d5 to d4"));
        // The foxes must eat the hen that moved, and the computer does.
        waitFor(() -> game.getCurrentTurn() == Player.WHITE && game.getCell(2, 3).isBlack());
        assertTrue(chat(activity).toString(), chat(activity).contains("Foxes d3 to d5 (Hens  captured)"));
        // The captured hen shows as one item in the hens grid, and 21 hens remain.
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridhens)).getAdapter().getCount());
        assertEquals(21, count(game, true));

        // A hen one step from the foxes' far corner walks in and wins.
        game.getCell(5, 0).setToWhite();
        cell(activity, 5, 0).performClick();
        cell(activity, 6, 0).performClick();
        idle(1100);
        assertTrue(game.isGameOver());
        String text = message(latestDialog());
        assertTrue(text, text.startsWith("The hens won! A hen reached a far corner."));
        assertTrue(text, text.matches("(?s).*\n\nMoves: 1\nTime: \\d+ min \\d+ s"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNewGame).getVisibility());

        // Exactly one row is stored: a win (1) as hens, ended by STATUS_WHITE_HOME.
        List<Stats> stored = StatsTable.getAllSinglePlayer(3);
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).wonLostDrawn);
        assertTrue(stored.get(0).isHens);
        assertEquals(GameBoard.STATUS_WHITE_HOME, stored.get(0).howWon);
    }

    @Test
    public void aSwipeMovesThePieceItStartsOn() throws Exception {
        // Differs from the tap-to-move settings in the first value (0) and the ninth value (1).
        GameActivity activity = launch(R.id.btnSinglePlayer, "0,3000,1,1,0,10,1,3,1,0,0,1");
        pressStart();
        GameBoard game = board(activity);
        // Upward from the top row leads off the board: nothing moves.
        swipe(cell(activity, 0, 3), 0, -100);
        assertTrue(game.getCell(0, 3).isWhite());
        assertEquals(Player.WHITE, game.getCurrentTurn());
        // Downward from d5 steps into the empty centre.
        swipe(cell(activity, 2, 3), 0, 100);
        assertTrue(game.getCell(3, 3).isWhite());
        assertTrue(game.getCell(2, 3).isEmpty());
        // A completed swipe hands the turn to the foxes.
        assertEquals(Player.BLACK, game.getCurrentTurn());
    }

    @Test
    public void twoPlayersOnOneDeviceTakeTurnsByTouch() throws Exception {
        GameActivity activity = launchSameDevice("3,3000,1,1,0,10,1,3,0,0,0,1");
        // No new-game dialog: the game starts at once, with both sides named by their pieces.
        assertEquals("Hens", ((TextView) activity.findViewById(R.id.textWhites)).getText().toString());
        assertEquals("Foxes", ((TextView) activity.findViewById(R.id.textFox)).getText().toString());
        GameBoard game = board(activity);

        // A hen goes from d5 to d4, then a fox jumps from (4,3) over it to (2,3). That leaves 21
        // hens and hands the turn back to the hens.
        cell(activity, 2, 3).performClick();
        cell(activity, 3, 3).performClick();
        idle(1100);
        assertEquals(Player.BLACK, game.getCurrentTurn());
        cell(activity, 4, 3).performClick();
        cell(activity, 2, 3).performClick();
        idle(1100);
        assertTrue(game.getCell(2, 3).isBlack());
        assertEquals(21, count(game, true));
        assertEquals(Player.WHITE, game.getCurrentTurn());
        // No computer answers for either side.
        idle(3000);
        assertEquals(Player.WHITE, game.getCurrentTurn());
    }

    @Test
    public void theComputerPlaysItselfPausesOnATapAndStoresNothing() throws Exception {
        GameActivity activity = launch(R.id.btnComputerPlay, "0,3000,1,1,0,10,1,3,1,0,0,1");
        StatsTable.deleteAllStats();
        AlertDialog dialog = latestDialog();
        // In the computer-against-itself mode the dialog hides the play-as choice but keeps the
        // difficulty.
        assertEquals(View.GONE, dialog.findViewById(R.id.layPlayAs).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layDifficulty).getVisibility());
        pressStart();
        final GameActivity screen = activity;
        waitFor(() -> chat(screen).size() >= 4);

        swipe(cell(activity, 0, 0), 0, 0);          // a tap pauses
        settle();
        // Two settle rounds with the same chat length show that no move was made while paused.
        int moves = chat(activity).size();
        settle();
        assertEquals(moves, chat(activity).size());

        // Hens to move, with one step into the foxes' corner: the computer takes the win.
        GameBoard game = emptyBoardWithRows(activity, 1, 5);
        game.getCell(5, 0).setToWhite();
        if (game.getCurrentTurn() != Player.WHITE)
            game.switchTurns();

        swipe(cell(activity, 0, 0), 0, 0);          // and resumes
        waitFor(() -> game.isGameOver());
        assertTrue(game.getCell(6, 0).isWhite());
        // Nothing is stored for a game the computer plays against itself.
        assertTrue(StatsTable.getAllSinglePlayer(-1).isEmpty());
    }

    @Test
    public void theMoveTimerPassesTheTurnWhenItRunsOut() throws Exception {
        // Timeout on, 3 seconds, two players on one device.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("game_params", "3,3000,1,1,1,3,1,3,0,0,0,1").commit();
        // The intent is built directly for a game on one device. The settings turn the timeout on
        // with 3 seconds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, GameCommsBaseActivity.TWO_PLAYER_SAME_DEVICE);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        idle(0);
        GameBoard game = board(activity);
        TextView timer = activity.findViewById(R.id.txtTimer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // After 1.5 s the timer shows "3" and the hens still have the turn.
        idle(1500);
        assertEquals("3", timer.getText().toString());
        assertEquals(Player.WHITE, game.getCurrentTurn());

        // At 5.5 s in total the turn has passed to the foxes with no hen moved. A toast says so,
        // and the fox label takes the active colour.
        idle(4000);
        assertEquals(Player.BLACK, game.getCurrentTurn());
        assertEquals(22, count(game, true));
        assertEquals("Time is up! Your turn is over.", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getResources().getColor(R.color.turnTextActive, null),
                ((TextView) activity.findViewById(R.id.textFox)).getCurrentTextColor());
    }

    @Test
    public void backAsksFirstAndStoresADrawWhereOneIsPossible() throws Exception {
        GameActivity activity = launchSameDevice("3,3000,1,1,0,10,1,3,0,0,0,1");
        StatsTable.deleteAllStats();

        // Back first asks to quit. Answering no keeps the activity running.
        activity.onBackPressed();
        AlertDialog confirm = latestDialog();
        assertEquals("Quit this game?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(activity.isFinishing());

        // Both sides shuffle one piece back and forth until the game looks drawn.
        GameBoard game = emptyBoardWithRows(activity, 0, 6);
        game.getCell(1, 3).setToWhite();
        game.getCell(5, 3).setToBlack();
        for (int i = 0; i < 6; i++) {
            int from = 3 - i % 2, to = 2 + i % 2;
            assertTrue(game.doMove(game.getCell(1, from), game.getCell(1, to), false) != 0);
            assertTrue(game.doMove(game.getCell(5, from), game.getCell(5, to), false) != 0);
        }

        activity.onBackPressed();
        AlertDialog draw = latestDialog();
        // Once the position repeats, back offers a draw. Accepting it finishes the activity and
        // stores the game.
        assertEquals("This looks like a draw. Quit and record the game as a draw?", message(draw));
        draw.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
        // Stored as a draw under the same-device game, not among single-player games.
        assertTrue(StatsTable.getAllSinglePlayer(-1).isEmpty());
        // openDatabase is paired with closeDatabase below. The one row has Game set to
        // TWO_PLAYER_SAME_DEVICE, WonLostDrawn 0 and HowWon STATUS_DRAW.
        Cursor row = DatabaseManager.getInstance().openDatabase().rawQuery(
                "select Game, WonLostDrawn, HowWon from stats_table", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(GameCommsBaseActivity.TWO_PLAYER_SAME_DEVICE, row.getInt(0));
        assertEquals(0, row.getInt(1));
        assertEquals(GameBoard.STATUS_DRAW, row.getInt(2));
        row.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}
