/*
 * Reads the play mode from the launching Intent, sets up a Bluetooth or online link when that mode
 * needs one, and exchanges game data with the remote player. Outgoing data is a short prefix plus
 * a payload, sent over whichever link matches the current mode. Incoming data from either link
 * goes through onBluetoothDataReceived, which strips the prefix and calls a hook that is empty
 * here for subclasses to override. Connection callbacks set gameActive and then either start a
 * two-player game or fall back to single player. The start methods here only record gameMode,
 * which every is...Mode query reads.
 */
package com.lanroro.andybray.halatafl;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.lanroro.andybray.halatafl.Bluetooth.BluetoothHelper;
import com.lanroro.andybray.halatafl.GameEngine.BoardCell;
import com.lanroro.andybray.halatafl.GooglePlay.GooglePlayActivity;
import com.lanroro.andybray.halatafl.GooglePlay.GooglePlayHelper;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

public class GameCommsBaseActivity extends GooglePlayActivity implements BluetoothHelper.BluetoothHelperListener {

    private static final String TAG = "GameCommsBaseActivity";

    /**
     * Play-mode values stored in gameMode; the code only compares them for equality.
     */
    public static final int SINGLE_PLAYER = 2;
    public static final int TWO_PLAYER_SAME_DEVICE = 1;
    public static final int TWO_PLAYER_BLUETOOTH = 3;
    public static final int TWO_PLAYER_ONLINE = 4;
    public static final int COMPUTER_PLAY = 5;  // Computer plays against itself

    public static final String EXTRA_PLAYER_MODE = "player.mode";

    public static final String EXTRA_BT_GAME_MODE = "btgame.mode";        // 1 = host game, 2 join game
    public static final String EXTRA_BLUETOOTH_DEVICE = "bluetooth.device";

    /**
     * Values of EXTRA_BT_GAME_MODE, used for both Bluetooth and online games.
     */
    public static final int HOST_MODE = 1;
    public static final int JOIN_MODE = 2;

    public static final int MSG_INFO = 2;
    public static final int MSG_WARNING = 3;
    public static final int MSG_ERROR = 4;

    /**
     * Tags for each message type on the wire. onBluetoothDataReceived dispatches on them, so each
     * must stay distinct and none may begin with another.
     */
    private static final String PARAMS_PREFIX = "~p~";
    private static final String NAME_PREFIX = "~n~";
    private static final String CHAT_PREFIX = "~c~";
    private static final String MOVE_PREFIX = "~m~";

    private BluetoothHelper bluetoothHelper;
    /**
     * HOST_MODE or JOIN_MODE; it stays 0 until configurePlayMode or an invitation sets it.
     */
    private int launchMode;
    private boolean gameActive = false;
    protected String opponentsName;
    protected int gameMode = SINGLE_PLAYER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Stops the Bluetooth link before the activity is destroyed; the helper is null in modes
        // that never created one.
        if (bluetoothHelper != null) {
            bluetoothHelper.stop();
            bluetoothHelper = null;
        }
        super.onDestroy();
    }

    //-------------------------------------------
    // Properties...
    //
    public boolean isHostMode() {
        return launchMode == HOST_MODE;
    }

    public boolean isTwoPlayerSameDeviceMode() {
        return gameMode == TWO_PLAYER_SAME_DEVICE;
    }

    public boolean isSinglePlayerMode() {
        return gameMode == SINGLE_PLAYER;
    }

    public boolean isTwoPlayerMode() {
        return gameMode == TWO_PLAYER_BLUETOOTH || gameMode == TWO_PLAYER_ONLINE;
    }

    public boolean isTwoPlayerBluetoothMode() {
        return gameMode == TWO_PLAYER_BLUETOOTH;
    }

    public boolean isTwoPlayerOnlineMode() {
        return gameMode == TWO_PLAYER_ONLINE;
    }

    public boolean isComputerSelfPlayMode() {
        return gameMode == COMPUTER_PLAY;
    }

    public boolean isGameActive() {
        return gameActive;
    }

    public void setGameActive(boolean set) {
        gameActive = set;
    }

    protected String getRemotePlayersName() {
        // Falls back to a localised placeholder and caches it in opponentsName.
        if (opponentsName == null || opponentsName.isEmpty())
            opponentsName = getResources().getString(R.string.remote);
        return opponentsName;
    }

    //-------------------------------------------
    // Setup the bluetooth comms interface...
    //
    protected void configurePlayMode() {

        // Defaults to single player when the Intent carries no mode.
        gameMode = getIntent().getIntExtra(EXTRA_PLAYER_MODE, SINGLE_PLAYER);

        if (isTwoPlayerBluetoothMode()) {

            // A missing extra gives -1, which skips all link setup and leaves the game inactive.
            launchMode = getIntent().getIntExtra(EXTRA_BT_GAME_MODE, -1);
            if (launchMode > 0) {
                gameActive = false;

                bluetoothHelper = new BluetoothHelper(this);

                if (!bluetoothHelper.isBluetoothEnabled()) {
                    // Thrown rather than handled, so Bluetooth must be on before this mode is
                    // launched.
                    throw new RuntimeException("Bluetooth is not enabled.");
                }

                if (launchMode == HOST_MODE) {
                    // Start listening for a joining device...
                    bluetoothHelper.accept();
                    // ...and display a dialog box to let the user know what to do...
                    bluetoothHelper.showConnectDialog(getResources().getString(R.string.bt_wait_for_join));
                    // The result will be reported via onBluetoothStatusChanged()
                } else {
                    // Connect to the host device...
                    BluetoothDevice device = getIntent().getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
                    bluetoothHelper.connect(device);
                    bluetoothHelper.showConnectDialog(getResources().getString(R.string.bt_connecting_to_host));
                    // The result will be reported via onBluetoothStatusChanged()
                }
            }
        } else if (isTwoPlayerOnlineMode()) {

            // Online games reuse the Bluetooth game-mode extra for host or join.
            launchMode = getIntent().getIntExtra(GameCommsBaseActivity.EXTRA_BT_GAME_MODE, -1);
            if (launchMode > 0) {
                gameActive = false;

                // Sets up the shared online helper, then reads the opponent's name from it and
                // starts the game at once, without waiting for onStartGame.
                GooglePlayHelper.getInstance().setup(this, this);

                opponentsName = GooglePlayHelper.getInstance().getOpponent();

                startNewTwoPlayerOnlineGame();
            }
        }
    }

    /**
     * These hooks do nothing here; subclasses override them to react to each decoded message type.
     */
    protected void onPlayerNameReceived() {
    }

    protected void onMessageReceived(String msg) {
    }

    protected void onMoveReceived(String move) {
    }

    protected void onParamsReceived(String params) {
    }

    /**
     * The default feedback ignores the message type and shows a plain dialog.
     */
    protected void onShowFeedback(final String msg, final int type) {
        Utils.showSimpleDialog(this, msg);
    }

    // Stubs for descendant classes to implement...
    protected void startNewTwoPlayerBluetoothGame() {
    }

    protected void startNewTwoPlayerOnlineGame() {
        // Delegates, so a subclass that overrides only the Bluetooth starter covers online games
        // as well.
        startNewTwoPlayerBluetoothGame();
    }

    protected void startTwoPlayerSameDeviceGame() {
        gameMode = TWO_PLAYER_SAME_DEVICE;
    }

    protected void startSinglePlayerGame(boolean resetGame) {
        gameMode = SINGLE_PLAYER;
    }

    protected void startTwoPlayerBluetoothGame() {
        gameMode = TWO_PLAYER_BLUETOOTH;
    }

    protected void startTwoPlayerOnlineGame() {
        gameMode = TWO_PLAYER_ONLINE;
    }

    protected void startComputerSelfPlayGame() {
        gameMode = COMPUTER_PLAY;
    }

    //-------------------------------------------------
    // Send commands to remote player...
    //
    private void sendDataToRemote(final String prefix, final String msg) {

        // In any other mode, or when the matching link has no helper, nothing is sent; in single
        // player, for example, every send is dropped.
        String send = prefix + msg;

        if (isTwoPlayerBluetoothMode() && bluetoothHelper != null) {
            bluetoothHelper.sendData(send);
        } else if (isTwoPlayerOnlineMode() && GooglePlayHelper.getInstance() != null) {
            GooglePlayHelper.getInstance().sendMessage(send);
        }
    }

    protected void sendMessageToRemote(String msg) {
        sendDataToRemote(CHAT_PREFIX, msg);
    }

    protected void sendMoveToRemote(BoardCell from, BoardCell to) {
        // Encodes the move as fromRow,fromCol,toRow,toCol: a move from row 6 column 3 to row 4
        // column 3 goes out as ~m~6,3,4,3.
        String msg = String.valueOf(from.getRow()) + "," + String.valueOf(from.getCol()) + "," +
                String.valueOf(to.getRow()) + "," + String.valueOf(to.getCol());
        sendDataToRemote(MOVE_PREFIX, msg);
    }

    protected void sendGameParams(String msg) {
        sendDataToRemote(PARAMS_PREFIX, msg);
    }

    protected void sendPlayerNameToRemote(String playersName) {
        if (isTwoPlayerBluetoothMode()) { // Only sent over Bluetooth
            // An empty name is replaced by the local name from the Bluetooth helper.
            if (playersName.isEmpty())
                playersName = bluetoothHelper.getLocalBluetoothName();
            sendDataToRemote(NAME_PREFIX, playersName);
        }
    }

    //------------------------------------
    // Bluetooth Callbacks...
    //
    @Override
    public void onBluetoothDataReceived(String message) {

        // A name message also stores opponentsName before its hook runs; a message with no known
        // prefix is ignored.
        if (message.startsWith(NAME_PREFIX)) {
            opponentsName = message.substring(NAME_PREFIX.length());
            onPlayerNameReceived();
        } else if (message.startsWith(CHAT_PREFIX)) {
            onMessageReceived(message.substring(CHAT_PREFIX.length()));
        } else if (message.startsWith(MOVE_PREFIX)) {
            onMoveReceived(message.substring(MOVE_PREFIX.length()));
        } else if (message.startsWith(PARAMS_PREFIX)) {
            onParamsReceived(message.substring(PARAMS_PREFIX.length()));
        }
    }

    @Override
    public void onBluetoothStatusChanged(int status) {

        // A connection marks the game active and starts it; a failed or lost one shows an error,
        // then falls back to single player; a cancelled one falls back silently.
        if (status == BluetoothHelper.STATUS_CONNECTED) {

            // Marked active before startNewTwoPlayerBluetoothGame runs, so that method already
            // sees isGameActive() as true.
            gameActive = true;

            onShowFeedback(getResources().getString(R.string.bt_connected), MSG_INFO);

            startNewTwoPlayerBluetoothGame();
        } else if (status == BluetoothHelper.STATUS_CONNECTION_FAILED) {
            onShowFeedback(getResources().getString(R.string.bt_conn_failed), MSG_ERROR);
            startSinglePlayerGame(false);
        } else if (status == BluetoothHelper.STATUS_CONNECTION_LOST) {
            onShowFeedback(getResources().getString(R.string.bt_disconnected), MSG_ERROR);
            startSinglePlayerGame(false);
        } else if (status == BluetoothHelper.STATUS_CANCELLED) {
            startSinglePlayerGame(false);
        }
    }

    //---------------------------------------------
    // GooglePlayActivity methods...
    //
    @Override
    public void onUpdateReceived(Participant sender, String data) {
        // Online data uses the same prefixed format, so it goes through the Bluetooth parser.
        onBluetoothDataReceived(data);
    }

    @Override
    public void onStartGame() {

        Utils.d(TAG, "onGameReady()");

        gameActive = true;
        opponentsName = GooglePlayHelper.getInstance().getOpponent();
        onShowFeedback(getResources().getString(R.string.bt_connected), MSG_INFO);
        // A game started from single player switches to online mode first, so
        // isTwoPlayerOnlineMode() is true when the new game begins; any other mode is left
        // unchanged.
        if (isSinglePlayerMode()) {
            startTwoPlayerOnlineGame();
        }
        startNewTwoPlayerOnlineGame();
    }

    @Override
    public boolean onInvitationReceived(Invitation invitation) {
        Utils.d(TAG, "onInvitationReceived() " + invitation);
        // An invitation is accepted only while in single-player mode, and then sets join mode.
        if (isSinglePlayerMode())
            launchMode = GameCommsBaseActivity.JOIN_MODE;
        // Returns true exactly when in single-player mode, the same condition that sets join mode.
        return isSinglePlayerMode();
    }

    @Override
    public void onRoomConnectionChanged(boolean connected) {
        Utils.d(TAG, "onRoomConnectionChanged() " + connected);
        // Only a disconnect is handled: it shows an error and returns to single player, while a
        // connect does nothing here.
        if (!connected) {
            onShowFeedback(getResources().getString(R.string.game_disconnected), MSG_ERROR);
            startSinglePlayerGame(false);
        }
    }

}
