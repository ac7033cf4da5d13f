/*
 * Drives online games through the app's screens against a second client signed in to the Games
 * service in the same process, checking the messages that pass between the two. Messages carry a
 * three-character prefix: ~p~ for the host's settings as JSON, ~m~ for a move as from row, from
 * col, to row, to col, and ~c~ for a chat line. Room events, dialogs and move animations are
 * posted to the main looper, so every step is followed by running it; tap and bobMoves let two
 * seconds of looper time pass so that a move and its animation finish before the next check.
 */
package com.lanroro.andybray.halatafl;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Online play through TwoPlayerOnlineActivity and GameActivity, against a second player ("Bob")
 * signed in to the Play Games stand-in in the same process: the other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {

    /**
     * The second client, set up fresh before each test.
     */
    private GamesClient bob;
    /**
     * Every message the second client receives, in order of arrival.
     */
    private final List<String> bobGot = new ArrayList<>();
    /**
     * Whether the second client opened the room, as reported when the room connects.
     */
    private boolean bobCreatedRoom;

    @Before
    public void setUp() {
        // Clears the state held by the static Games class between tests.
        Games.reset();
        // Alice's settings: her name, no sounds, tap to move
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("player_name", "Alice")
                .putString("game_params", "3,3000,0,1,0,10,1,3,0,0,0,1")
                .commit();

        // The second client signs in before any screen exists; its listener is set once here and
        // serves the whole test.
        bob = Games.signIn("Bob");
        bob.setRoomListener(new GamesClient.RoomListener() {
            @Override
            public void onInvitationReceived(Invitation invitation) {
            }

            @Override
            public void onRoomConnected(boolean creator, List<Participant> participants) {
                // creator is false when the room was opened by the other side, which tells the
                // tests which side hosts.
                bobCreatedRoom = creator;
            }

            @Override
            public void onMessageReceived(Participant sender, String message) {
                // Every message must come from the local player, so a message from anyone else
                // fails the test inside the listener.
                assertEquals("Alice", sender.getDisplayName());
                bobGot.add(message);
            }

            @Override
            public void onRoomLeft() {
            }
        });
    }

    @Test
    public void quickGameHostSendsSettingsAndPlaysMovesBothWaysToAWin() throws Exception {
        TwoPlayerOnlineActivity online = signInAlice();
        TextView status = (TextView) online.findViewById(R.id.textStatus);
        assertEquals("Signed in as Alice", status.getText().toString());

        // Alice asks first, so she opens the room and hosts
        online.findViewById(R.id.btnQuickGame).performClick();
        idle();
        assertEquals(online.getString(R.string.waiting_for_opponent), status.getText().toString());
        // No game screen starts while the room waits for an opponent.
        assertNull(shadowOf(online).getNextStartedActivity());

        // The second client joins the waiting room without creating it, and only then does the
        // local screen start GameActivity in host mode.
        bob.startQuickGame();
        idle();
        assertFalse(bobCreatedRoom);
        GameActivity game = openGame(online, GameCommsBaseActivity.HOST_MODE);
        assertTrue(game.isTwoPlayerOnlineMode());

        // the host's new-game dialog: Start sends the settings
        assertTrue(bobGot.isEmpty());
        // Nothing is sent before the host presses Start; the first message is then the settings,
        // with HOST set to 1.
        clickStart();
        assertEquals(1, bobGot.size());
        assertTrue(bobGot.get(0).startsWith("~p~"));
        assertEquals(1, new JSONObject(bobGot.get(0).substring(3)).getInt("HOST"));

        // an invitation from a third player is refused, and Alice stays the host
        assertTrue(Games.signIn("Carl").invitePlayer("Alice"));
        idle();
        assertTrue(game.isTwoPlayerOnlineMode());
        assertTrue(game.isHostMode());

        // Alice plays hens and moves first; Bob's moves arrive through the room
        tap(game, 3, 4, 3, 3);
        bobMoves("3,2,3,4");
        // The fox's move from 3,2 to 3,4 has just eaten the hen on 3,3, and the gridhens grid now
        // holds one item.
        assertEquals(1, ((GridView) game.findViewById(R.id.gridhens)).getAdapter().getCount());
        tap(game, 3, 5, 3, 3);      // eats the fox that Bob's move put on 3,4
        bobMoves("3,1,3,2");
        tap(game, 3, 6, 3, 5);
        bobMoves("4,6,3,6");
        tap(game, 2, 6, 4, 6);
        tap(game, 4, 6, 6, 6);      // the chained eat reaches the foxes' corner

        // After the settings, the messages are exactly the five local moves, the chained eat sent
        // as two separate moves.
        assertEquals(Arrays.asList("~m~3,4,3,3", "~m~3,5,3,3", "~m~3,6,3,5", "~m~2,6,4,6", "~m~4,6,6,6"),
                bobGot.subList(1, bobGot.size()));
        // The win is recorded for the local player as one leaderboard score and one achievement
        // increment.
        assertEquals(Arrays.asList("score leaderboard_hens 400", "increment achievement_hens_wins 1"),
                Games.getRecord("Alice"));
    }

    @Test
    public void joinerWaitsForHostSettingsAndChatsBothWays() {
        // Here the second client asks first, so it creates the room and the local player is
        // started in join mode.
        bob.startQuickGame();
        TwoPlayerOnlineActivity online = signInAlice();
        online.findViewById(R.id.btnQuickGame).performClick();
        idle();
        assertTrue(bobCreatedRoom);
        GameActivity game = openGame(online, GameCommsBaseActivity.JOIN_MODE);

        // The joiner shows a waiting line in chat until the host's ~p~ settings arrive, then a
        // game-started line.
        assertTrue(chatLines(game).contains(game.getString(R.string.waiting_for_host)));
        bob.sendMessage("~p~{\"HOST\":1,\"TIMEOUT\":0,\"TIME\":10,\"DIAG\":0,\"SELF\":0,\"REP_MOVES\":3}");
        idle();
        assertTrue(chatLines(game).contains(game.getString(R.string.game_started)));

        // a line typed by Alice shows with her name and reaches Bob; an empty one is not sent
        EditText edit = (EditText) game.findViewById(R.id.editMsg);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("hello");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The send action prefixes the local player's name, sends the line as ~c~ and shows it in
        // the local chat.
        assertEquals(Arrays.asList("~c~Alice > hello"), bobGot);
        assertTrue(chatLines(game).contains("Alice > hello"));
        edit.setText("   ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // A blank line is not sent, but the field is still cleared.
        assertEquals(1, bobGot.size());
        assertEquals("", edit.getText().toString());

        bob.sendMessage("~c~Bob > hi");
        idle();
        assertTrue(chatLines(game).contains("Bob > hi"));

        // Bob hosts as hens and moves first; Alice's foxes must eat
        bobMoves("3,4,3,3");
        tap(game, 3, 2, 3, 4);
        // The local fox's eat goes out as a ~m~ message.
        assertEquals("~m~3,2,3,4", bobGot.get(bobGot.size() - 1));
    }

    @Test
    public void invitationDuringSinglePlayerStartsOnlineGameUntilTheRoomIsLost() {
        // The online screen signs in and is kept as a controller so that it can be destroyed
        // later.
        ActivityController<TwoPlayerOnlineActivity> onlineScreen =
                Robolectric.buildActivity(TwoPlayerOnlineActivity.class).setup();
        onlineScreen.get().findViewById(R.id.btnSignIn).performClick();
        idle();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        intent.putExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, GameCommsBaseActivity.SINGLE_PLAYER);
        // A single-player game is started directly, as the menu would start it.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().visible().get();
        idle();
        clickStart();
        assertTrue(game.isSinglePlayerMode());

        // the old screen going away leaves the game screen bound
        onlineScreen.pause().stop().destroy();

        // The invitation arrives while the single-player game runs; the inviter created the room,
        // so the local game turns online in join mode.
        assertTrue(bob.invitePlayer("Alice"));
        idle();
        assertTrue(bobCreatedRoom);
        assertTrue(game.isTwoPlayerOnlineMode());
        assertFalse(game.isHostMode());

        // A settings message holding only HOST is enough to start the game on this side.
        bob.sendMessage("~p~{\"HOST\":1}");
        idle();
        bobMoves("3,4,3,3");
        tap(game, 3, 2, 3, 4);
        // The local move is the only message the second client has had, so this side sent no
        // settings.
        assertEquals(Arrays.asList("~m~3,2,3,4"), bobGot);

        // the message field shown for this game sends as well
        EditText edit = (EditText) game.findViewById(R.id.editMsg);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("hi Bob");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("~c~Alice > hi Bob", bobGot.get(bobGot.size() - 1));

        // Bob leaves: Alice is told and plays on alone
        bob.leaveRoom();
        idle();
        // Losing the room returns the game to single-player, hides the message field and shows the
        // disconnected dialog.
        assertTrue(game.isSinglePlayerMode());
        assertEquals(View.GONE, game.findViewById(R.id.editMsg).getVisibility());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(game.getString(R.string.game_disconnected), message.getText().toString());
    }

    //-------------------------------------------
    // Helpers...
    //
    private static void idle() {
        // Runs the tasks that are due on the main looper; delayed ones such as animations need
        // idleFor, as in tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TwoPlayerOnlineActivity signInAlice() {
        TwoPlayerOnlineActivity online = Robolectric.buildActivity(TwoPlayerOnlineActivity.class).setup().get();
        online.findViewById(R.id.btnSignIn).performClick();
        idle();
        return online;
    }

    /**
     * Takes the intent the screen started, checks that it opens an online GameActivity in the
     * given launch mode, then builds and shows that activity.
     */
    private GameActivity openGame(Activity from, int launchMode) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(GameCommsBaseActivity.TWO_PLAYER_ONLINE, intent.getIntExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, 0));
        assertEquals(launchMode, intent.getIntExtra(GameCommsBaseActivity.EXTRA_BT_GAME_MODE, 0));
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().visible().get();
        idle();
        return game;
    }

    /**
     * Presses the positive button of the newest dialog, the new-game dialog in these tests, then
     * lets its work run.
     */
    private static void clickStart() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // taps a piece, then its target, and lets the move's animation finish
    private static void tap(GameActivity game, int r, int c, int toR, int toC) {
        ViewGroup board = (ViewGroup) game.findViewById(R.id.checkersGrid);
        // Cells are the grid's children in row-major order at index r * 7 + c, so cell 3,4 is
        // child 25.
        board.getChildAt(r * 7 + c).performClick();
        board.getChildAt(toR * 7 + toC).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void bobMoves(String move) {
        // The message must be accepted for sending; the two seconds that follow let the move
        // arrive and its animation finish.
        assertTrue(bob.sendMessage("~m~" + move));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static List<String> chatLines(GameActivity game) {
        ListView list = (ListView) game.findViewById(R.id.listChat);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter and its text read, so lines are found even if the
            // ListView has not laid them out.
            View row = list.getAdapter().getView(i, null, list);
            lines.add(((TextView) row.findViewById(R.id.id_text)).getText().toString());
        }
        return lines;
    }
}
