/*
 * Drives the statistics screen end to end: games are stored through GameStats into an emptied
 * table, and the screen is opened from the menu's button. The test then checks the cells for the
 * default difficulty, switches difficulty through the popup, and confirms a reset. The helpers
 * read one cell by table, row and view id, and count data rows without the header.
 */
package com.lanroro.andybray.halatafl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanroro.andybray.halatafl.Database.DatabaseManager;
import com.lanroro.andybray.halatafl.Database.StatsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

    /**
     * Records one finished game with the given move count; the how-won argument is fixed at 3,
     * which no assertion here reads.
     */
    private static void store(int game, String opponent, int moves, int wonLostDrawn, boolean hens, int difficulty) {
        GameStats stats = new GameStats();
        stats.start();
        for (int i = 0; i < moves; i++)
            stats.incrementMoves();
        stats.save(game, opponent, wonLostDrawn, 3, hens, difficulty);
    }

    /** The text of one cell: row 0 is the header. */
    private static String cell(StatsActivity activity, int tableId, int row, int viewId) {
        TableLayout table = activity.findViewById(tableId);
        return ((TextView) table.getChildAt(row).findViewById(viewId)).getText().toString();
    }

    private static int rows(StatsActivity activity, int tableId) {
        // One child is the header row, so a table with no data gives 0.
        return ((ViewGroup) activity.findViewById(tableId)).getChildCount() - 1;
    }

    @Test
    public void totalsAndQuickestWinsPerDifficultyThenReset() {
        DatabaseManager.initialize(RuntimeEnvironment.getApplication());
        // Clears rows left by other tests so the totals count only the games stored below.
        StatsTable.deleteAllStats();
        // At difficulty 3 the hens win in 20 and 10 moves and lose once, and the foxes draw once
        // (0); at difficulty 5 the hens win once in 12 moves.
        store(2, null, 20, 1, true, 3);
        store(2, null, 10, 1, true, 3);
        store(2, null, 15, 2, true, 3);
        store(2, null, 30, 0, false, 3);
        store(2, null, 12, 1, true, 5);
        store(3, "Bob", 25, 1, false, 0);
        store(1, null, 5, 1, true, 0);          // same device: counted nowhere

        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.btnStats).performClick();
        // Built from the intent the stats button started, so the screen opens as it does from the
        // menu.
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();

        // Medium first: hens won 2, lost 1; foxes drew 1.
        assertEquals("2", cell(stats, R.id.tblSinglePlayer, 1, R.id.won));
        assertEquals("1", cell(stats, R.id.tblSinglePlayer, 1, R.id.lost));
        assertEquals("1", cell(stats, R.id.tblSinglePlayer, 2, R.id.drawn));
        // Both hens' wins are listed, fewest moves first; the foxes only drew, so their list is
        // empty.
        assertEquals(2, rows(stats, R.id.tblHensVsAI));
        assertEquals("10", cell(stats, R.id.tblHensVsAI, 1, R.id.Moves));
        assertEquals(0, rows(stats, R.id.tblFoxesVsAI));
        assertEquals("1", cell(stats, R.id.tblTwoPlayer, 2, R.id.won));
        assertEquals("0", cell(stats, R.id.tblTwoPlayer, 1, R.id.won));
        assertEquals("Bob", cell(stats, R.id.tblFoxesVsHuman, 1, R.id.Name));

        stats.findViewById(R.id.textDifficulty).performClick();
        // The test expects item 2 to show Hard and to pick the games stored at difficulty 5.
        stats.listPopupWindow.performItemClick(2);
        assertEquals("Hard", ((TextView) stats.findViewById(R.id.textDifficulty)).getText().toString());
        assertEquals("1", cell(stats, R.id.tblSinglePlayer, 1, R.id.won));
        assertEquals("0", cell(stats, R.id.tblSinglePlayer, 1, R.id.lost));
        assertEquals(1, rows(stats, R.id.tblHensVsAI));
        assertEquals("12", cell(stats, R.id.tblHensVsAI, 1, R.id.Moves));

        stats.findViewById(R.id.imageReset).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete all statistics?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper so the tables are refreshed before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The totals table keeps its two rows, now zero, while the win lists lose every row.
        assertEquals(2, rows(stats, R.id.tblSinglePlayer));
        assertEquals("0", cell(stats, R.id.tblSinglePlayer, 1, R.id.won));
        assertEquals("0", cell(stats, R.id.tblTwoPlayer, 2, R.id.won));
        assertEquals(0, rows(stats, R.id.tblHensVsAI));
        assertEquals(0, rows(stats, R.id.tblFoxesVsHuman));
    }
}
