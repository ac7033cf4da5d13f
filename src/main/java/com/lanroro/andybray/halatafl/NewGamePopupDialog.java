/*
 * Builds and shows the new-game dialog, prefilled from a GameParam. Which rows appear depends on
 * the activity's mode: play-as is hidden for computer self-play, difficulty appears only in AI
 * modes, and timeout appears only in two-player mode. Start writes the choices back into the
 * GameParam and starts a game of the current mode, while Close finishes the activity. The static
 * string lists are loaded in show and then read by the Start handler and the lookup helpers, and
 * listPopupWindow keeps the last opened popup so its item listener can dismiss it.
 */
package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.lanroro.andybray.halatafl.GameEngine.AiPlayer;

public class NewGamePopupDialog {

    /**
     * These match difficultyList by position, from low to high. Index 1 is the fallback used by
     * both lookup helpers.
     */
    static private Integer difficultyLevels[] = { AiPlayer.LOW_DIFFICULTY, AiPlayer.MEDIUM_DIFFICULTY, AiPlayer.HIGH_DIFFICULTY };
    static private String difficultyList[];
    static private String playAsList[];
    /**
     * Replaced on each showPopupList call. The item listeners dismiss whichever popup was opened
     * most recently.
     */
    private static ListPopupWindow listPopupWindow;


    static public void show(final GameActivity activity, final GameParam gameParams)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.MyAlertDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.new_game_dialog, null);
        dialog.setView(dialogView);
        dialog.setTitle(R.string.new_game);


        final TextView  textPlayAs = dialogView.findViewById(R.id.textPlayAs);

        // playAsList is loaded only on this branch, so the Start handler also skips play-as in
        // self-play mode.
        if (!activity.isComputerSelfPlayMode()) {
            playAsList = activity.getResources().getStringArray(R.array.play_as_list);
            textPlayAs.setText(gameParams.isHostWhite() ? playAsList[0] : playAsList[1]);
            textPlayAs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupList(activity, textPlayAs, new ComboboxAdapter(activity, playAsList), new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            textPlayAs.setText(playAsList[position]);
                            listPopupWindow.dismiss();
                        }
                    });
                }
            });
        }
        else dialogView.findViewById(R.id.layPlayAs).setVisibility(View.GONE);


        final Switch switchTimeout = dialogView.findViewById(R.id.timeout);
        switchTimeout.setChecked(gameParams.isTimeoutEnabled());


        final EditText edTimeout = dialogView.findViewById(R.id.editTimeout);
        edTimeout.setText(Integer.toString(gameParams.getMoveTimeout()));


        final TextView textDifficulty = dialogView.findViewById(R.id.textDifficulty);
        // Difficulty is offered only when the computer plays. Timeout controls are hidden in these
        // modes, though the switch state is still saved on Start.
        if (activity.isSinglePlayerMode() || activity.isComputerSelfPlayMode()) {
            difficultyList = activity.getResources().getStringArray(R.array.difficulty);
            textDifficulty.setText(getDifficultyFromLevel(gameParams.getDifficultyLevel()));
            textDifficulty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupList(activity, textDifficulty, new ComboboxAdapter(activity, difficultyList), new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            textDifficulty.setText(difficultyList[position]);
                            listPopupWindow.dismiss();
                        }
                    });
                }
            });

            dialogView.findViewById(R.id.timeout).setVisibility(View.GONE);
            dialogView.findViewById(R.id.layTimeout).setVisibility(View.GONE);
        }


        final LinearLayout layVariations = dialogView.findViewById(R.id.layVariations);
        dialogView.findViewById(R.id.imageExpand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layVariations.getVisibility() == View.VISIBLE) layVariations.setVisibility(View.GONE);
                else layVariations.setVisibility(View.VISIBLE);
            }
        });


        Switch switchDiagonal = dialogView.findViewById(R.id.diagonal);
        switchDiagonal.setChecked(gameParams.canMoveDiagonally());


        Switch switchSelfJump = dialogView.findViewById(R.id.selfjump);
        switchSelfJump.setChecked(gameParams.canSelfJump());


        // In two-player mode the timeout field is editable only while the switch is on.
        if (activity.isTwoPlayerMode()) {
            switchTimeout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edTimeout.setEnabled(switchTimeout.isChecked());
                }
            });
            switchTimeout.setChecked(gameParams.isTimeoutEnabled());


            edTimeout.setText(Integer.toString(gameParams.getMoveTimeout()));
            edTimeout.setEnabled(switchTimeout.isChecked());

            dialogView.findViewById(R.id.layDifficulty).setVisibility(View.GONE);
        }

        dialog.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // The choice is matched by its display text, so selecting the first play-as entry
                // makes the host white.
                if (!activity.isComputerSelfPlayMode())
                    gameParams.setHostHens(textPlayAs.getText().toString().equals(playAsList[0]));

                gameParams.setTimeoutEnabled(switchTimeout.isChecked());
                // keep the current timeout if the field is empty or not a number
                int timeout = gameParams.getMoveTimeout();
                try {
                    timeout = Integer.valueOf(edTimeout.getText().toString());
                } catch (NumberFormatException e) {
                }
                // Clamps to 3..60 seconds' worth of setting: "120" becomes 60, "1" becomes 3, and
                // unparsable text keeps the previous value before clamping.
                gameParams.setMoveTimeout(Math.max(3, Math.min(60, timeout)));

                Switch switchDiagonal = dialogView.findViewById(R.id.diagonal);
                gameParams.setMoveDiagonally(switchDiagonal.isChecked());

                Switch switchSelfJump = dialogView.findViewById(R.id.selfjump);
                gameParams.setSelfJump(switchSelfJump.isChecked());

                // Only the AI modes set difficulty and save settings here. The Bluetooth and
                // online branches start without calling save.
                if (activity.isSinglePlayerMode()) {
                    gameParams.setDifficultyLevel(getLevelFromDifficulty(textDifficulty.getText().toString()));
                    gameParams.save(activity);
                    activity.startSinglePlayerGame(true);
                }
                else if (activity.isComputerSelfPlayMode()) {
                    gameParams.setDifficultyLevel(getLevelFromDifficulty(textDifficulty.getText().toString()));
                    gameParams.save(activity);
                    activity.startComputerSelfPlayGame();
                }
                else if (activity.isTwoPlayerBluetoothMode())
                    activity.startTwoPlayerBluetoothGame();
                else if (activity.isTwoPlayerOnlineMode())
                    activity.startTwoPlayerOnlineGame();
            }
        });

        dialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Closing leaves the whole activity, not just the dialog.
                activity.finish();
            }
        });


        AlertDialog dlg = dialog.create();
        // Prevents an outside tap from dismissing the dialog, which leaves the Start and Close
        // buttons as the ways out.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }


    /**
     * Maps an engine level to its display text by position. An unknown level shows the middle
     * entry. This relies on difficultyList, which show loads just before the only call.
     */
    static private String getDifficultyFromLevel(int level)
    {
        int i;
        for (i=0; i < difficultyLevels.length; i++)
            if (level == difficultyLevels[i])
                return difficultyList[i];

        return difficultyList[1]; // middle level
    }


    /**
     * Reverses getDifficultyFromLevel by exact text match. Unrecognized text yields the middle
     * level.
     */
    static private int getLevelFromDifficulty(String diff)
    {
        int i;
        for (i=0; i < difficultyList.length; i++)
            if (diff.equals(difficultyList[i]))
                return difficultyLevels[i];

        return difficultyLevels[1]; // middle level
    }



    /**
     * Opens a modal list under the anchor view and stores it in listPopupWindow so the given
     * listener can dismiss it.
     */
    static private void showPopupList(Context context, View anchor, ComboboxAdapter adapter, AdapterView.OnItemClickListener listener)
    {
        listPopupWindow = new ListPopupWindow(context);
        listPopupWindow.setModal(true);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setOnItemClickListener(listener);
        listPopupWindow.setAnchorView(anchor);
        listPopupWindow.show();
    }

}
