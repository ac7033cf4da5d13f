/*
 * Shows recorded game results from StatsTable in six tables. Two tables give won, lost and drawn
 * totals for hens and foxes: one for single-player games at the chosen difficulty and one for
 * two-player games. The other four list results per side against the AI and against humans.
 * onCreate builds every table once with refresh false; later rebuilds pass true so the rows below
 * each header are removed first. Changing the difficulty reruns only the single-player section,
 * while the reset button deletes all stats and rebuilds both sections.
 */
package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanroro.andybray.halatafl.Database.DatabaseManager;
import com.lanroro.andybray.halatafl.Database.Stats;
import com.lanroro.andybray.halatafl.Database.StatsTable;
import com.lanroro.andybray.halatafl.GameEngine.AiPlayer;

import java.util.List;

public class StatsActivity extends AppCompatActivity {

    /**
     * Read only for the hens' and foxes' image ids shown in the totals rows.
     */
    static GameParam gameParams;
    /**
     * Starts at medium on every launch rather than from saved settings. The popup changes it, and
     * it filters every single-player query.
     */
    int difficultyLevel = AiPlayer.MEDIUM_DIFFICULTY;
    String[] difficultyList;
    Integer[] difficultyLevels = {AiPlayer.LOW_DIFFICULTY, AiPlayer.MEDIUM_DIFFICULTY, AiPlayer.HIGH_DIFFICULTY};
    ListPopupWindow listPopupWindow;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stats);

        // Initialised before any StatsTable query made by the show methods at the end of onCreate.
        DatabaseManager.initialize(this);
        gameParams = new GameParam(this);

        findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            finish();
            }
        });

        findViewById(R.id.imageReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(StatsActivity.this, R.style.MyAlertDialog);
                builder.setMessage(getResources().getString(R.string.confirm_reset));
                // Not cancelable, so the dialog closes only through Yes or No; No has an empty
                // handler and leaves the data untouched.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both sections are rebuilt with refresh true, so old rows are cleared and
                        // the totals rows show zeros.
                        StatsTable.deleteAllStats();
                        showSinglePlayerStats(true);
                        showTwoPlayerStats(true);
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        difficultyList = getResources().getStringArray(R.array.difficulty);
        final TextView textDifficulty = findViewById(R.id.textDifficulty);
        textDifficulty.setText(getDifficultyFromLevel(difficultyLevel));
        textDifficulty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupList(
                        textDifficulty,
                        new ComboboxAdapter(getBaseContext(), difficultyList),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Only the single-player section is rebuilt, because the
                                // two-player queries take no difficulty.
                                difficultyLevel = difficultyLevels[position];
                                textDifficulty.setText(difficultyList[position]);
                                listPopupWindow.dismiss();
                                showSinglePlayerStats(true);
                            }
                        }
                );
            }
        });

        showSinglePlayerStats(false);
        showTwoPlayerStats(false);
    }

    /**
     * Removes the last child until one remains, so child 0, the header row, is kept; a table with
     * no children is left as is.
     */
    private void deleteTableRows(TableLayout tableLayout) {
        //deleting rows from table, retaining the header
        while (tableLayout.getChildCount() > 1)
            tableLayout.removeView(tableLayout.getChildAt(tableLayout.getChildCount()-1));
    }

    private void showSinglePlayerStats(boolean refresh) {

        int[] singlePlayerHens = new int[3];
        int[] singlePlayerFoxes = new int[3];

        List<Stats> listSingleResults = StatsTable.getAllSinglePlayer(difficultyLevel);

        // Each stat's wonLostDrawn is used as an index into a three-slot array, so it must be 0, 1
        // or 2. insertTotalsTableRow shows slot 1 as won, 2 as lost and 0 as drawn. For example,
        // hens results won, won, drawn give {1, 2, 0}, displayed as 2 won, 0 lost, 1 drawn.
        for (Stats stat : listSingleResults) {
            if (stat.isHens)
                singlePlayerHens[stat.wonLostDrawn]++;
            else
                singlePlayerFoxes[stat.wonLostDrawn]++;
        }

        TableLayout tableLayout = findViewById(R.id.tblSinglePlayer);
        // On the first build nothing is removed. Rebuilds must clear first, or the new rows would
        // be added after the old ones.
        if (refresh)
            deleteTableRows(tableLayout);

        insertTotalsTableRow(true, singlePlayerHens, tableLayout);
        insertTotalsTableRow(false, singlePlayerFoxes, tableLayout);

        tableLayout = findViewById(R.id.tblHensVsAI);
        if (refresh)
            deleteTableRows(tableLayout);
        // Column 0 is collapsed in both AI tables but left visible in the human-opponent tables.
        tableLayout.setColumnCollapsed(0, true);
        // The boolean picks the side: true fills the hens table, false the foxes table.
        listSingleResults = StatsTable.getTopSinglePlayer(difficultyLevel, true);
        insertTop5TableRows(listSingleResults, tableLayout);

        tableLayout = findViewById(R.id.tblFoxesVsAI);
        if (refresh)
            deleteTableRows(tableLayout);
        tableLayout.setColumnCollapsed(0, true);
        listSingleResults = StatsTable.getTopSinglePlayer(difficultyLevel, false);
        insertTop5TableRows(listSingleResults, tableLayout);
    }

    /**
     * Same structure as the single-player section, but with no difficulty filter.
     */
    private void showTwoPlayerStats(boolean refresh) {

        int[] twoPlayerHens = new int[3];
        int[] twoPlayerFoxes = new int[3];

        List<Stats> listTwoResults = StatsTable.getAllTwoPlayer();

        for (Stats stat : listTwoResults) {
            if (stat.isHens)
                twoPlayerHens[stat.wonLostDrawn]++;
            else
                twoPlayerFoxes[stat.wonLostDrawn]++;
        }

        TableLayout tableLayout = findViewById(R.id.tblTwoPlayer);
        if (refresh)
            deleteTableRows(tableLayout);

        insertTotalsTableRow(true, twoPlayerHens, tableLayout);
        insertTotalsTableRow(false, twoPlayerFoxes, tableLayout);

        tableLayout = findViewById(R.id.tblHensVsHuman);
        if (refresh)
            deleteTableRows(tableLayout);
        listTwoResults = StatsTable.getTopTwoPlayer(true);
        insertTop5TableRows(listTwoResults, tableLayout);

        tableLayout = findViewById(R.id.tblFoxesVsHuman);
        if (refresh)
            deleteTableRows(tableLayout);
        listTwoResults = StatsTable.getTopTwoPlayer(false);
        insertTop5TableRows(listTwoResults, tableLayout);
    }

    /**
     * Inflates a row without a parent and appends it, so each call adds a row after the existing
     * ones; callers add hens before foxes.
     */
    void insertTotalsTableRow(boolean isHen, int[] results, TableLayout tableLayout) {

        TableRow newRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.stats_totals_row, null);

        if (isHen) {
            ((TextView)newRow.findViewById(R.id.text)).setText(getResources().getString(R.string.hens));
            ((ImageView)newRow.findViewById(R.id.image)).setImageResource(gameParams.whitesImageID);
        } else {
            ((TextView)newRow.findViewById(R.id.text)).setText(getResources().getString(R.string.foxes));
            ((ImageView)newRow.findViewById(R.id.image)).setImageResource(gameParams.blacksImageID);
        }
        ((TextView)newRow.findViewById(R.id.won)).setText(Integer.toString(results[1]));
        ((TextView)newRow.findViewById(R.id.lost)).setText(Integer.toString(results[2]));
        ((TextView)newRow.findViewById(R.id.drawn)).setText(Integer.toString(results[0]));

        tableLayout.addView(newRow);
    }

    /**
     * One row per list entry. No limit is applied here, so the number of rows is however many the
     * StatsTable query returns. Date and time are both formatted from stat.date, and the duration
     * from milliseconds.
     */
    void insertTop5TableRows(List<Stats> listResults, TableLayout tableLayout) {

        for (Stats stat : listResults) {

            TableRow newRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.stats_table_row, null);

            ((TextView)newRow.findViewById(R.id.Name)).setText(stat.opponent);
            ((TextView)newRow.findViewById(R.id.Date)).setText(Utils.getDateAsString(stat.date));
            ((TextView)newRow.findViewById(R.id.Time)).setText(Utils.getTimeAsString(stat.date));
            ((TextView)newRow.findViewById(R.id.Moves)).setText(Integer.toString(stat.moves));
            ((TextView)newRow.findViewById(R.id.In)).setText(Utils.getTimeFromMilliseconds(stat.gameDuration));
            tableLayout.addView(newRow);
        }
    }

    /**
     * Same lookup as in SettingsActivity: an unlisted level shows the second label.
     */
    private String getDifficultyFromLevel(int difficultyLevel) {

        for (int i=0; i<difficultyLevels.length; i++)
            if (difficultyLevel == difficultyLevels[i])
                return difficultyList[i];

        return difficultyList[1]; //default is second in list
    }

    private void showPopupList(View anchorView, ComboboxAdapter adapter,
                               AdapterView.OnItemClickListener clickListener) {

        // Kept in a field so the item listener can dismiss it after a choice.
        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setModal(true);
        listPopupWindow.setAdapter(adapter);

        listPopupWindow.setOnItemClickListener(clickListener);
        listPopupWindow.setAnchorView(anchorView);
        listPopupWindow.show();
    }
}
