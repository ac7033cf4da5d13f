/*
 * Drives the two-player Bluetooth game through Robolectric's shadow adapter, device and sockets:
 * the menu's enable request and its host and join intents, a host game that trades messages with a
 * fake guest, a join whose connect fails, and the cancel and close paths. As the asserts show,
 * each message on the link is a DataOutputStream UTF frame whose text starts with a
 * three-character tag: ~n~ name, ~p~ settings, ~m~ move, ~c~ chat. Private fields of GameActivity
 * and its BluetoothHelper are read by reflection to reach the server socket, the worker thread and
 * the board. The link's threads run off the main thread, so the tests poll with waitFor, which
 * idles the main looper between checks and fails after five seconds.
 */
package com.lanroro.andybray.halatafl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanroro.andybray.halatafl.Bluetooth.BluetoothHelper;
import com.lanroro.andybray.halatafl.GameEngine.BoardCell;
import com.lanroro.andybray.halatafl.GameEngine.GameBoard;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {

    /**
     * The default adapter. setUp turns it on, and single tests turn it off or give it bonded
     * devices.
     */
    private BluetoothAdapter adapter;
    /**
     * The only remote device in these tests, used as the guest or the host. The device list and
     * the fox label are expected to show its name, "Fox phone".
     */
    private BluetoothDevice remote;

    /**
     * commit writes the preferences at once, so they are stored before any activity in the test
     * reads them.
     */
    @Before
    public void setUp() {
        // sounds off and tap to move (GameParam's list order), and a player name
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("game_params", "3,3000,0,1,0,10,1,3,0,0,0,1")
                .putString("player_name", "Hanna").commit();
        // Bluetooth starts on, so the game screens do not ask to enable it. The menu test turns it
        // off again itself.
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        remote = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(remote).setName("Fox phone");
    }

    @Test
    public void menuAsksForBluetoothThenOpensHostAndJoinGames() {
        // Bluetooth is off when the menu is created, so the menu asks to enable it. The bonded set
        // gives the device list one entry once Bluetooth is back on.
        adapter.disable();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(remote)));
        ActivityController<TwoPlayerBluetoothActivity> controller =
                Robolectric.buildActivity(TwoPlayerBluetoothActivity.class).setup();
        ShadowActivity menu = shadowOf(controller.get());

        Intent ask = menu.getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // no game opens while Bluetooth is off
        controller.get().findViewById(R.id.btnHost).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, menu.getNextStartedActivity().getAction());

        // Pausing, turning the adapter on, delivering RESULT_OK for the request and resuming acts
        // out a return from the system's enable screen. After the resume the list shows the bonded
        // device's name.
        controller.pause();
        adapter.enable();
        menu.receiveResult(ask, Activity.RESULT_OK, null);
        controller.resume();
        ListView list = (ListView) controller.get().findViewById(R.id.listDevices);
        assertEquals("Fox phone", list.getAdapter().getItem(0));

        // Host sends player.mode 3 and btgame.mode 1. Tapping a device joins it, with btgame.mode
        // 2 and the device as a parcelable extra.
        controller.get().findViewById(R.id.btnHost).performClick();
        Intent host = menu.getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), host.getComponent().getClassName());
        assertEquals(3, host.getIntExtra("player.mode", 0));
        assertEquals(1, host.getIntExtra("btgame.mode", 0));

        shadowOf(list).performItemClick(0);
        Intent join = menu.getNextStartedActivity();
        assertEquals(3, join.getIntExtra("player.mode", 0));
        assertEquals(2, join.getIntExtra("btgame.mode", 0));
        assertEquals(remote, join.getParcelableExtra("bluetooth.device"));
    }

    @Test
    public void hostGameSendsSettingsAndTradesNamesMovesAndChatUntilTheLinkIsLost() throws Exception {
        GameActivity game = startGame(GameCommsBaseActivity.HOST_MODE, null).get();
        Dialog waiting = dialog(game.getString(R.string.bt_wait_for_join));
        assertTrue(waiting.isShowing());

        // the guest's device joins the host's server socket
        BluetoothSocket link = shadowOf(serverSocket(game)).deviceConnected(remote);
        waitFor(() -> game.isGameActive());
        assertFalse(waiting.isShowing());
        // The output sink holds what the game wrote to the link. Its first frame is the host's
        // name, taken from the player_name preference.
        DataInputStream sent = new DataInputStream(shadowOf(link).getOutputStreamSink());
        assertEquals("~n~Hanna", nextSent(sent));

        // the host starts with the settings from the new-game dialog, which go to the guest
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String params = nextSent(sent);
        assertTrue(params.startsWith("~p~"));
        assertEquals(1, new JSONObject(params.substring(3)).getInt("HOST"));

        // the host (hens) moves a hen into the centre, and the move is sent
        ViewGroup board = (ViewGroup) game.findViewById(R.id.checkersGrid);
        // Children are laid out row by row in a 7-wide grid: index 3 * 7 + 4 = 25 is row 3, column
        // 4, and 24 is row 3, column 3. The move goes out as "3,4,3,3".
        board.getChildAt(3 * 7 + 4).performClick();
        board.getChildAt(3 * 7 + 3).performClick();
        assertEquals("~m~3,4,3,3", nextSent(sent));

        // the guest's name and a chat line arrive in one chunk, its move split over two
        PipedOutputStream feeder = shadowOf(link).getInputStreamFeeder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream frames = new DataOutputStream(bytes);
        frames.writeUTF("~n~Fox phone");
        frames.writeUTF("~c~hello hens");
        frames.writeUTF("~m~3,2,3,4");   // the fox jumps the hen
        byte[] data = bytes.toByteArray();
        // "~m~3,2,3,4" is 10 characters, so its frame is 12 bytes with the 2-byte length. Cutting
        // 6 bytes from the end sends the name and chat frames whole but only half of the move
        // frame. The game must act on the whole frames and hold the partial one until the rest
        // arrives.
        int split = data.length - 6;
        feeder.write(data, 0, split);
        feeder.flush();
        waitFor(() -> chatLines(game).contains("hello hens"));
        assertEquals("Fox phone", ((TextView) game.findViewById(R.id.textFox)).getText().toString());
        feeder.write(data, split, data.length - split);
        feeder.flush();
        // After the rest arrives the fox stands on (3,4), and both the jumped hen's cell (3,3) and
        // the fox's start (3,2) are empty.
        waitFor(() -> cell(game, 3, 4).isBlack());
        assertTrue(cell(game, 3, 3).isEmpty() && cell(game, 3, 2).isEmpty());

        // The send action sends the chat line with the player's name and " > " in front, and it
        // also adds the line to the local chat list.
        EditText edit = (EditText) game.findViewById(R.id.editMsg);
        edit.setText("hi foxes");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("~c~Hanna > hi foxes", nextSent(sent));
        assertTrue(chatLines(game).contains("Hanna > hi foxes"));

        // the guest goes away: an error, then single player
        feeder.close();
        waitFor(() -> game.isSinglePlayerMode());
        assertTrue(dialog(game.getString(R.string.bt_disconnected)).isShowing());
    }

    @Test
    public void joinFallsBackToSinglePlayerWhenTheConnectFails() throws Exception {
        // Robolectric gives every device the same socket: closed, it refuses to connect
        remote.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        GameActivity game = startGame(GameCommsBaseActivity.JOIN_MODE, remote).get();

        // The connecting dialog is dismissed and the connection-failed dialog is shown in its
        // place.
        waitFor(() -> game.isSinglePlayerMode());
        assertFalse(dialog(game.getString(R.string.bt_connecting_to_host)).isShowing());
        assertTrue(dialog(game.getString(R.string.bt_conn_failed)).isShowing());
    }

    @Test
    public void cancellingOrClosingStopsTheLinkWithoutAnError() throws Exception {
        // Cancelling the waiting dialog switches to single player and closes it. The listening
        // worker thread has to end within five seconds.
        GameActivity cancelled = startGame(GameCommsBaseActivity.HOST_MODE, null).get();
        Thread listening = worker(cancelled);
        AlertDialog waiting = (AlertDialog) dialog(cancelled.getString(R.string.bt_wait_for_join));
        waiting.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(cancelled.isSinglePlayerMode());
        assertFalse(waiting.isShowing());
        listening.join(5000);
        assertFalse(listening.isAlive());
        idle();
        // The latest dialog is still the waiting one, so no error dialog was created after the
        // cancel.
        assertSame(waiting, ShadowDialog.getLatestDialog());    // no error shown

        // a game closed while connected ends its reader and reports no lost link
        ActivityController<GameActivity> controller = startGame(GameCommsBaseActivity.HOST_MODE, null);
        GameActivity closed = controller.get();
        shadowOf(serverSocket(closed)).deviceConnected(remote);
        waitFor(() -> closed.isGameActive());
        Thread reading = worker(closed);
        // Tearing the activity down ends the reader thread. The mode stays two-player Bluetooth,
        // so no lost-link fallback ran.
        controller.pause().stop().destroy();
        reading.join(5000);
        assertFalse(reading.isAlive());
        idle();
        assertTrue(closed.isTwoPlayerBluetoothMode());
    }

    /**
     * Builds GameActivity as the Bluetooth menu would. A device is put in only for a join. The
     * idle runs work posted during setup.
     */
    private ActivityController<GameActivity> startGame(int btMode, BluetoothDevice device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, GameCommsBaseActivity.TWO_PLAYER_BLUETOOTH)
                .putExtra(GameCommsBaseActivity.EXTRA_BT_GAME_MODE, btMode);
        if (device != null)
            intent.putExtra(GameCommsBaseActivity.EXTRA_BLUETOOTH_DEVICE, device);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * These helpers read private fields by name, so renaming bluetoothHelper, serverSocket, worker
     * or game fails them at run time, not at compile time.
     */
    private static BluetoothHelper helper(GameActivity game) {
        return ReflectionHelpers.getField(game, "bluetoothHelper");
    }

    private static BluetoothServerSocket serverSocket(GameActivity game) {
        return ReflectionHelpers.getField(helper(game), "serverSocket");
    }

    private static Thread worker(GameActivity game) {
        return ReflectionHelpers.getField(helper(game), "worker");
    }

    private static BoardCell cell(GameActivity game, int row, int col) {
        GameBoard board = ReflectionHelpers.getField(game, "game");
        return board.getCell(row, col);
    }

    /**
     * Each chat item's text is read from its private text field, in adapter order.
     */
    private static List<String> chatLines(GameActivity game) {
        ListAdapter chat = ((ListView) game.findViewById(R.id.listChat)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < chat.getCount(); i++)
            lines.add((String) ReflectionHelpers.getField(chat.getItem(i), "text"));
        return lines;
    }

    /**
     * Searches every shown dialog for one whose message view matches exactly. Dialogs without a
     * message view are skipped, and an AssertionError is thrown if none matches.
     */
    private static Dialog dialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(android.R.id.message);
            if (text != null && message.equals(text.getText().toString()))
                return dialog;
        }
        throw new AssertionError("no dialog says " + message);
    }

    // Sends happen on the main thread, so a message is whole in the pipe once it was sent.
    private static String nextSent(DataInputStream sent) throws Exception {
        // Checking available() first makes a missing send fail the test, instead of calling
        // readUTF on a stream with nothing in it.
        assertTrue("nothing was sent", sent.available() > 0);
        return sent.readUTF();
    }

    /**
     * Runs the main looper's tasks that are due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs main-thread work until the condition holds, for at most five seconds.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            // The check comes after the condition, so a condition that already holds passes even
            // at the deadline. The short sleep gives background threads time to post their work.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
