/*
 * Runs one board game screen for the engine's two sides (white shown as hens, black as foxes)
 * across same-device, single-player, computer self-play, Bluetooth and online modes. A tap or
 * swipe on a piece image becomes a cell pair that doMove hands to the GameBoard engine; a valid
 * move slides the piece, and when the slide ends the code checks for game over, triggers the AI if
 * it is its turn and restarts the move timer. Remote moves, names, parameters and chat come in
 * through the inherited comms callbacks and go through the same doMove and drawBoard path. The
 * canMove, pausePlay and selectedPiece fields gate input between these steps, and the engine tells
 * the screen to redraw through onTurnChanged.
 */
package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanroro.andybray.halatafl.Database.DatabaseManager;
import com.lanroro.andybray.halatafl.GameEngine.AiPlayer;
import com.lanroro.andybray.halatafl.GameEngine.BoardCell;
import com.lanroro.andybray.halatafl.GameEngine.GameBoard;
import com.lanroro.andybray.halatafl.GameEngine.MoveWithScore;
import com.lanroro.andybray.halatafl.GameEngine.Player;
import com.lanroro.andybray.halatafl.GooglePlay.GooglePlayHelper;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends GameCommsBaseActivity
        implements View.OnClickListener, GameBoard.GameBoardListener

{
    /**
     * Log tag passed to the Utils logging calls.
     */
    static final String TAG = "GameActivity";

    /**
     * Static, so any code in the process that reads it sees the parameters of the screen created
     * last; onCreate replaces it each time, and onParamsReceived overwrites it with the host's
     * settings.
     */
    public static GameParam gameParams;

    protected Button btnNewGame;
    protected ListView listChat;
    protected GridView gridWhites;          // grids to display images for pieces taken
    protected GridView gridBlacks;
    protected ImageAdapter adapterWhites;
    protected ImageAdapter adapterBlacks;
    protected TextView textWhites;          // the player names
    protected TextView textBlacks;
    protected LinearLayout layFox;
    protected LinearLayout layHen;
    protected TextView txtTimer;
    protected GameBoardLayout gameBoardLayout; // 1 main control on the screen
    private ProgressBar waitAnimation;
    private GameBoard game = null;               // the game engine
    private ImageView[][] pieces;         // the individual piece images
    private ImageView selectedPiece;
    protected BoardGridLayout boardView;
    /**
     * Result code of the most recent doMove, compared against the GameBoard ACTION_ constants.
     */
    private int lastMoveResult = 0;

    // AI stuff
    private AiPlayer computer;
    /**
     * Cleared while a move animation runs and set again when it ends or a game starts, so taps and
     * swipes during a slide are ignored.
     */
    boolean canMove = false;

    // timers and stats
    private CountDownTimer countdownTimer = null;
    /**
     * Seconds left on the move timer as of the last tick; resumeTimer restarts from this value
     * after the screen was paused.
     */
    int secondsLeft = 0;
    /**
     * Slide time in milliseconds for a move: setupBoard sets it to 1000 and computer self-play
     * lowers it to 100 so AI games run faster.
     */
    int animationDuration = 750;

    GameStats gameStats;
    /**
     * Only used in computer self-play, where a tap toggles it; while set, doComputerMove does not
     * schedule the next AI move.
     */
    boolean pausePlay = false;

    MediaPlayer mediaPlayer;// android mediaplayer object (declare globally).

    private ChatAdapter chatAdapter;


    /**
     * Wraps the base context with the chosen locale before the activity uses it, so every string
     * and resource lookup on this screen uses that language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Builds the board view with one ImageView per cell, wires the side panels, chat list and New
     * Game button, then waits for the first global layout before sizing pieces and starting a
     * game. The listeners set here are chosen once from the settings, so changing swipe or click
     * input needs a new activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // The database is opened before GameStats is created, since stats are saved through it.
        DatabaseManager.initialize(this);
        gameParams = new GameParam(this);
        gameStats = new GameStats();

        game = new GameBoard(this);

        // Rows and columns both use CELL_COUNT, so the rest of the class reads pieces.length as
        // rows and pieces[0].length as columns.
        pieces = new ImageView[GameBoard.CELL_COUNT][GameBoard.CELL_COUNT]; // assuming a square grid

        gameBoardLayout = (GameBoardLayout) findViewById(R.id.boardLayout);
        boardView = (BoardGridLayout) findViewById(R.id.checkersGrid);
        boardView.setGameParams(gameParams);

        boardView.setRowCount(pieces.length);
        boardView.setColumnCount(pieces[0].length);

        // top part
        boardView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int
                    oldTop,
                                       int oldRight, int oldBottom) {

                // If the board area is wider than it is tall, the chat list gives up the
                // difference; for example width 720 and height 680 shrinks the chat by 40 px, and
                // the next layout pass gives the board that height. Once the board is at least
                // square, the pieces are resized instead.
                if (bottom - top < right - left) {
                    int delta = right - left - (bottom - top);
                    ViewGroup.LayoutParams params = listChat.getLayoutParams();
                    params.height -= delta;
                    Utils.d(TAG, "Setting Chat view height to " + params.height);
                    listChat.setLayoutParams(params);
                } else
                    setupGridLayout();
            }
        });

        // One listener instance is shared by every piece; it keeps only the touch-down point, so
        // it handles one gesture at a time.
        final SwipeGestureListener swipeDetector = new SwipeGestureListener();
        int padding = getResources().getDimensionPixelSize(R.dimen.game_icon_padding);

        for (int r = 0; r < pieces.length; r++)
            for (int c = 0; c < pieces[0].length; c++) {
                pieces[r][c] = new ImageView(this);
                pieces[r][c].setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The padding keeps a margin inside each cell so the glow layer and turn highlight
                // stay visible around the piece.
                pieces[r][c].setPadding(padding, padding, padding, padding); // leave room for turn highlight

                // Each piece gets either the swipe handler or the click handler; a short swipe is
                // still passed to onClick by the swipe listener.
                if (gameParams.canSwipeToMove())
                    pieces[r][c].setOnTouchListener(swipeDetector);

                else
                    pieces[r][c].setOnClickListener(this);
                boardView.addView(pieces[r][c]);
            }

        // wait for the layout to be ready before sizing the pieces and starting the game
        final LinearLayout layout = (LinearLayout) findViewById(R.id.content_board);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        // The board cannot be sized until the views have real widths and heights, which are only
        // known after the first layout pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void

            onGlobalLayout() {
                // Ensure you call it only once :
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                setupGridLayout();

                setupBoard();

                // Networked modes do not start here; they wait for the New Game button or the
                // parameters sent by the host.
                if (isTwoPlayerSameDeviceMode())
                    startTwoPlayerSameDeviceGame();   // always start pvp immediately
                else if (isSinglePlayerMode() || isComputerSelfPlayMode())
                    startNewSinglePlayerGame();
            }
        });


        // The side panels show the piece images chosen in the game parameters, the same IDs
        // drawBoard uses on the board.
        findViewById(R.id.imageHens).setBackgroundResource(gameParams.whitesImageID);
        findViewById(R.id.imageFox).setBackgroundResource(gameParams.blacksImageID);
        textWhites = (TextView) findViewById(R.id.textWhites);               // player names
        textBlacks = (TextView) findViewById(R.id.textFox);

        gridWhites = (GridView) findViewById(R.id.gridhens);                 // taken pieces
        adapterWhites = new ImageAdapter(this);
        gridWhites.setAdapter(adapterWhites);
        gridBlacks = (GridView) findViewById(R.id.gridfoxes);
        adapterBlacks = new ImageAdapter(this);
        gridBlacks.setAdapter(adapterBlacks);

        layFox = (LinearLayout) findViewById(R.id.layFox);
        layHen = (LinearLayout) findViewById(R.id.layHen);

        txtTimer = (TextView) findViewById(R.id.txtTimer);

        btnNewGame = (Button) findViewById(R.id.btnNewGame);
        // New Game dispatches on the current mode; single-player and self-play open the settings
        // dialog rather than starting at once.
        btnNewGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTwoPlayerSameDeviceMode())
                    startTwoPlayerSameDeviceGame();
                else if (isSinglePlayerMode() || isComputerSelfPlayMode()) {
                    startNewSinglePlayerGame();
                } else if (isTwoPlayerBluetoothMode())
                    startNewTwoPlayerBluetoothGame();
                else if (isTwoPlayerOnlineMode())
                    startNewTwoPlayerOnlineGame();
            }
        });

        listChat = (ListView) findViewById(R.id.listChat);                // for chat / game messages
        chatAdapter = new ChatAdapter(this);
        listChat.setAdapter(chatAdapter);

        waitAnimation = (ProgressBar) findViewById(R.id.wait);
        // Tints the progress spinner shown during AI searches with the app text colour by
        // multiplying it over the drawable.
        waitAnimation.getIndeterminateDrawable().
                setColorFilter(ResourcesCompat.getColor(getResources(), R.color.textColor, null),
                        PorterDuff.Mode.MULTIPLY);

        // Runs last, after the views it shows or hides have been found.
        configurePlayMode();
    }

    /**
     * Sets up the message box by mode: hidden for same-device and self-play, otherwise sending on
     * the keyboard's Send action.
     */
    @Override
    protected void configurePlayMode() {
        super.configurePlayMode();

        // hide the message editor if not playing online. Single player gets the sender too, since
        // an invitation accepted there starts an online game; startNewSinglePlayerGame hides it.
        if (isTwoPlayerSameDeviceMode()) {
            findViewById(R.id.editMsg).setVisibility(View.GONE);
        } else {
            if (isComputerSelfPlayMode()) {
                findViewById(R.id.editMsg).setVisibility(View.GONE);
            } else {
                EditText editText = (EditText) findViewById(R.id.editMsg);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            // Blank or whitespace-only text is not sent, but the box is still
                            // cleared below.
                            String msg = v.getText().toString().trim();
                            if (!msg.isEmpty()) {
                                // preface chat with player name
                                if (isTwoPlayerOnlineMode() &&
                                        GooglePlayHelper.getInstance() != null &&
                                        GooglePlayHelper.getInstance().isSignedIn())
                                    msg = GooglePlayHelper.getInstance().getMyName() + " > " + msg;
                                else if (!gameParams.playersName.isEmpty()) // add name to front of message
                                    msg = gameParams.playersName + " > " + msg;

                                // The message is shown locally before it is sent, tagged as local
                                // chat so it gets the local chat colour.
                                addChatMessage(msg, ChatMessage.MSG_LOCAL_CHAT);
                                sendMessageToRemote(msg);   // send to P2P opponent
                            }

                            v.setText("");
                        }
                        // Returns false, so the editor's default handling of the action still runs
                        // after this one.
                        return handled;
                    }
                });
            }
        }
    }

    /**
     * Restarts the move timer from the seconds left when the screen was paused, and keeps the
     * display awake during play.
     */
    @Override
    protected void onResume()
    // user returns to this activity
    {
        super.onResume();

        resumeTimer();
        Utils.keepScreenOn(this, true);
    }

    /**
     * Cancels the countdown so a turn cannot time out while the screen is hidden; secondsLeft
     * keeps its last value for onResume.
     */
    @Override
    public void onPause()
    // user leaves the activity
    {
        super.onPause();
        stopTimer();

        Utils.keepScreenOn(this, false);

    }

    /**
     * Picks one square piece size so the whole grid fits the board view. With 7 columns, width 700
     * and height 600, xSize is 100 but 7 × 100 exceeds 600, so the height-based 600 / 7 = 85 is
     * used.
     */
    protected void setupGridLayout() {
        int w = findViewById(R.id.checkersGrid).getWidth();
        int xSize = w / pieces[0].length;
        int h = findViewById(R.id.checkersGrid).getHeight();
        int ySize = h / pieces.length;

        int pieceSize = (pieces[0].length * xSize <= h) ? xSize : ySize;

        // The move-history layout also needs the grid size and piece size when that option is on.
        if (gameParams.canShowMoveHistory())
            gameBoardLayout.setSizes(pieces.length, pieceSize);

        for (int r = 0; r < pieces.length; r++) {
            for (int c = 0; c < pieces[0].length; c++) {
                ViewGroup.LayoutParams params = pieces[r][c].getLayoutParams();
                // Unchanged sizes are left alone: setting them again during layout asks for
                // another layout, which calls this again, every frame.
                if (params.width == pieceSize && params.height == pieceSize) continue;
                params.height = pieceSize;
                params.width = pieceSize;
                pieces[r][c].setLayoutParams(params);
            }
        }
    }

    /**
     * Resets the engine, clears both captured-piece grids and the board view, refreshes names and
     * redraws; it does not start the timer or enable input, which startGame adds.
     */
    protected void setupBoard() {
        game.startNewGame();
        adapterWhites.reset();
        adapterBlacks.reset();
        boardView.setupNewGame();
        updatePlayerNames();

        drawBoard();

        animationDuration = 1000;

        pausePlay = false;
    }

    /**
     * Full start for any mode: fresh board, game marked active, input allowed, New Game hidden,
     * chat cleared, stats and move timer started.
     */
    protected void startGame() {
        setupBoard();

        setGameActive(true);

        canMove = true;
        btnNewGame.setVisibility(View.GONE);

        // Clearing the chat here means each caller adds its "game started" message after calling
        // startGame, or it would be wiped.
        chatAdapter.clear();

        gameStats.start();

        startTimer(gameParams.getMoveTimeout());

        Utils.keepScreenOn(this, true);


    }

    @Override
    protected void startTwoPlayerSameDeviceGame() {
        // The base class sets the mode before startGame runs, since startGame and the message
        // lookup depend on it.
        super.startTwoPlayerSameDeviceGame();

        findViewById(R.id.editMsg).setVisibility(View.GONE);

        startGame();

        // send message to chat
        String msg = getResources().getString(R.string.same_device_player) + " " +
                getResources().getString(R.string.game_started);
        addChatMessage(msg, ChatMessage.MSG_INFO);
    }

    /**
     * Only shows the settings dialog; the game itself starts when startSinglePlayerGame is called
     * later.
     */
    protected void startNewSinglePlayerGame() {
        // ask for the game settings
        findViewById(R.id.editMsg).setVisibility(View.GONE);

        NewGamePopupDialog.show(this, gameParams);
    }

    /**
     * resetGame false keeps the current board and its pieces and only reactivates play, for
     * example to carry on with the position on screen. A new AiPlayer is made each time so it uses
     * the current difficulty.
     */
    @Override
    protected void startSinglePlayerGame(boolean resetGame) {
        super.startSinglePlayerGame(resetGame);

        computer = new AiPlayer(game, gameParams.getDifficultyLevel());

        findViewById(R.id.editMsg).setVisibility(View.GONE);

        if (resetGame)
            startGame();
        else {
            setGameActive(true);
            canMove = true;
            btnNewGame.setVisibility(View.GONE);

            chatAdapter.clear();
            updatePlayerNames();
        }

        // send message to chat, once the chat is cleared
        String msg = getResources().getString(R.string.single_player) + " " +
                getResources().getString(R.string.game_started);

        // Added after the chat was cleared above, so the message stays visible.
        addChatMessage(msg, ChatMessage.MSG_INFO);

        // the computer moves first if it is not the player's turn
        if (!isMyTurn())
            doComputerMove();
    }

    /**
     * Both sides are the AI, so the first move is triggered right after the board is reset and
     * each later move from the end of the previous animation.
     */
    @Override
    protected void startComputerSelfPlayGame() {
        super.startComputerSelfPlayGame();

        computer = new AiPlayer(game, gameParams.getDifficultyLevel());

        startGame();

        Utils.keepScreenOn(this, true);
        animationDuration = 100;
        doComputerMove();
    }

    /**
     * Only the host sends its parameters; the other device starts when they arrive in
     * onParamsReceived, so both boards begin with the same settings.
     */
    @Override
    protected void startTwoPlayerBluetoothGame() {
        super.startTwoPlayerBluetoothGame();

        if (isHostMode())
            sendGameParams(gameParams.toSendString());   // send the params we used for this game
        startGame();

        addChatMessage(getResources().getString(R.string.game_started), ChatMessage.MSG_INFO);
        findViewById(R.id.editMsg).setVisibility(View.VISIBLE);
    }

    /**
     * Same order as the Bluetooth start: the host sends its parameters before resetting its own
     * board.
     */
    @Override
    protected void startTwoPlayerOnlineGame() {
        super.startTwoPlayerOnlineGame();

        if (isHostMode())
            sendGameParams(gameParams.toSendString());   // send the params we used for this game
        startGame();

        addChatMessage(getResources().getString(R.string.game_started), ChatMessage.MSG_INFO);
        findViewById(R.id.editMsg).setVisibility(View.VISIBLE);
    }

    /**
     * Both sides send their names; only the host chooses settings, and the other device shows a
     * waiting message until the host's parameters arrive.
     */
    @Override
    protected void startNewTwoPlayerBluetoothGame() {
        // send my player name to opponent
        sendPlayerNameToRemote(gameParams.playersName);

        if (isHostMode()) {

            // ask for the game settings
            NewGamePopupDialog.show(this, gameParams);
        } else if (!isHostMode())
            onShowFeedback(
                    getResources().getString(R.string.waiting_for_host),
                    ChatMessage.MSG_INFO);
    }

    /**
     * During a game, Back asks for confirmation rather than leaving at once; the text asks about a
     * draw when the engine reports one is possible.
     */
    @Override
    public void onBackPressed() {
        if (!game.isGameOver()) {
            final boolean possibleDraw = game.isPossibleDraw();

            AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this, R.style.MyAlertDialog);
            if (possibleDraw)
                builder.setMessage(getString(R.string.ask_if_draw));
            else
                builder.setMessage(getString(R.string.confirm_quit));

            builder.setCancelable(false);
            builder.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The draw check was taken when the dialog opened, so a "Yes" is saved
                            // as a draw even though the board could change while the dialog is
                            // open.
                            if (possibleDraw) {
                                gameStats.stop();
                                // A draw is saved with result 0 and STATUS_DRAW, under the game
                                // mode and the local player's side, as checkForGameOver saves.
                                gameStats.save(
                                        gameMode, opponentsName, 0,
                                        GameBoard.STATUS_DRAW, amIhens(),
                                        gameParams.getDifficultyLevel());
                            }
                            finish();
                        }
                    });
            builder.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } else
            super.onBackPressed();
    }

    /**
     * Marks available moves first, then repaints every cell from the engine and finally the turn
     * panels. Synchronized with doMove so a repaint does not interleave with a move on this
     * object.
     */
    synchronized public void drawBoard()
    {
        highlightMoves();

        for(int r = 0; r < pieces.length; r++)
            for(int c = 0; c < pieces[0].length; c++)
            {
                BoardCell cell = game.getCell(r, c);

                if(cell.isHighlight())
                {
                    // A highlighted cell gets two layers, the glow underneath and the piece image
                    // on top, so the glow shows through the piece's padding.
                    Drawable[] layers = new Drawable[2];
                    if (cell.isBlack())
                        layers[1] = ContextCompat.getDrawable(getApplicationContext(), gameParams.blacksImageID);
                    else if (cell.isWhite())
                        layers[1] = ContextCompat.getDrawable(getApplicationContext(), gameParams.whitesImageID);

                    layers[0] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.glow);
                    LayerDrawable layerDrawable = new LayerDrawable(layers);

                    pieces[r][c].setImageDrawable(layerDrawable);
                }
                else if (cell.isBlack())
                {
                    pieces[r][c].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                            gameParams.blacksImageID ));
                }
                else if (cell.isWhite())
                {
                    pieces[r][c].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                            gameParams.whitesImageID ));
                }
                else
                    pieces[r][c].setImageResource(android.R.color.transparent);
            }
        updateTurn();
    }

    /**
     * Maps a piece image back to its engine cell by identity, scanning the whole grid; returns
     * null for a view not in the grid.
     */
    public BoardCell getCell(ImageView image) {
        for (int r = 0; r < pieces.length; r++)
            for (int c = 0; c < pieces[0].length; c++)
                if (pieces[r][c] == image)
                    return game.getCell(r, c);
        return null;
    }

    /**
     * Tap handling works in three steps: a first tap on a selectable piece selects and darkens it,
     * a second tap on the same piece cancels, and a tap on any other cell tries to move the
     * selected piece there. In self-play a tap toggles the pause.
     */
    @Override
    public void onClick(View view) {

        if (canMove && isGameActive() && isMyTurn() && !game.isGameOver() && !isComputerSelfPlayMode()) {
            // select a piece, deselect it, or move the selected piece to the clicked cell
            BoardCell cell = null;
            if (view instanceof ImageView)
                cell = getCell((ImageView) view);

            // With nothing selected, only a cell the engine allows to be picked goes on; a null
            // cell from a non-image view is passed to canSelectPiece as it is.
            if (selectedPiece != null
                    || (game.canSelectPiece(cell))) {
                if (selectedPiece == null) {
                    // selecting a piece
                    selectedPiece = (ImageView) view;
                    // A translucent black tint on the selected piece; 0 removes it.
                    selectedPiece.setColorFilter(0x99000000);

                } else if (selectedPiece == view) {
                    selectedPiece.setColorFilter(0);
                    // Highlights are cleared without animation and the board redrawn so the view
                    // matches the engine again.
                    clearAllHighlights();   // don't bother animating this
                    drawBoard();
                    selectedPiece = null;

                } else {
                    selectedPiece.setColorFilter(0);
                    clearAllHighlights();

                    // moving the selected piece
                    BoardCell from = getCell(selectedPiece);
                    // Selection is dropped before the move, so a rejected move also needs a fresh
                    // selection.
                    selectedPiece = null;

                    BoardCell to = getCell((ImageView) view); // destination
                    // The move is sent to the remote player only when the engine accepted it.
                    if (doMove(from, to) != GameBoard.ACTION_INVALID_MOVE && isTwoPlayerMode())
                        sendMoveToRemote(from, to);     // send the move to the remote player if it was valid

                    drawBoard();
                }
            }
        } else if (isComputerSelfPlayMode()) {
            // Resuming after a pause has to start the next AI move here, since pausing stopped
            // doComputerMove from scheduling it.
            if (pausePlay) {
                pausePlay = false;
                doComputerMove();
            } else
                pausePlay = true;
        }
    }

    // Swipe to move pieces
    public void onSwipeMove(final BoardCell from, int direction) {
        if (canMove && isGameActive() && isMyTurn() && !game.isGameOver() && !isComputerSelfPlayMode() &&
                (direction != -1) && (game.canSelectPiece(from))) {

            if (selectedPiece != null)
                selectedPiece.setColorFilter(0);
            clearAllHighlights();
            selectedPiece = null;

            BoardCell to = game.getSwipeToCell(from, direction);
            if (to != null && doMove(from, to) != GameBoard.ACTION_INVALID_MOVE && isTwoPlayerMode())
                sendMoveToRemote(from, to);     // send the move if it was valid

            drawBoard();
        }
    }


    /**
     * Every move, whether tapped, swiped, remote or from the AI, goes through here so captures,
     * animation and history are handled the same way. The third engine argument is true only when
     * the AI is the one moving.
     */
    private synchronized int doMove(BoardCell from, BoardCell to)
    // returns the move result, GameBoard.ACTION_INVALID_MOVE if no move was made
    {
        // ----------------------- perform the move ------------------
        lastMoveResult = game.doMove(from, to, isComputerSelfPlayMode() ||
                (isSinglePlayerMode() && !isMyTurn()));
        // A rejected move makes the phone vibrate; a capture adds the taken piece to its grid.
        switch (lastMoveResult) {
            // A rejected move gives a short 50 ms vibration and nothing else; the board is not
            // animated.
            case GameBoard.ACTION_INVALID_MOVE:
                Utils.vibrate(getBaseContext(), 50);
                break;
            case GameBoard.ACTION_WHITE_EATEN:
                adapterWhites.addItem(gameParams.whitesImageID);
                break;
            case GameBoard.ACTION_BLACK_EATEN:
                adapterBlacks.addItem(gameParams.blacksImageID);
        }

        // Only accepted moves animate and are logged, since an invalid move left the board
        // unchanged.
        if (lastMoveResult != GameBoard.ACTION_INVALID_MOVE) {  // success or capture
            animatePiece(from, to);
            showMoveHistory(from, to, lastMoveResult);
        }

        return lastMoveResult;
    }

    /**
     * Slides the piece image at the destination from the source cell's position into place, as the
     * engine has already moved it. With the source at left 100 and destination at left 300, fromX
     * is 200 and the slide starts at -200, over the source cell.
     */
    private void animatePiece(final BoardCell from, final BoardCell to)
    {
        // Input stays blocked until the slide ends, so no second move can start mid-animation.
        canMove = false;

        ImageView piece = pieces[to.getRow()][to.getCol()];

        int fromX = pieces[to.getRow()][to.getCol()].getLeft() - pieces[from.getRow()][from.getCol()].getLeft();
        int fromY = pieces[to.getRow()][to.getCol()].getTop() - pieces[from.getRow()][from.getCol()].getTop();
        TranslateAnimation animation = new TranslateAnimation(-fromX, 0, -fromY, 0);
        animation.setDuration(animationDuration);
        animation.setFillAfter(true);//prevents the view from reverting to its initial position once the animation completes
        animation.setZAdjustment(Animation.ZORDER_TOP);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                if (!game.isGameOver() && isSinglePlayerMode() && isMyTurn())
                    Utils.vibrate(getBaseContext(), 10);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) { }

            @Override
            public void onAnimationEnd(Animation arg0) {
                playMoveSound();
                checkForGameOver();
                if (!game.isGameOver() && isSinglePlayerMode()) {   // do computer move when we move
                    if (!isMyTurn())
                        doComputerMove();
                } else if (!game.isGameOver() && isComputerSelfPlayMode()) {
                    doComputerMove();
                }

                if (!game.isGameOver())
                    startTimer(gameParams.getMoveTimeout());

                canMove = true;
            }
        });
        piece.startAnimation(animation);
    }

    /**
     * True when the local side may move: always on a shared device; in single-player when the turn
     * matches the host's colour; in other modes the host plays white when isHostWhite is set and
     * the other device plays the other colour.
     */
    private boolean isMyTurn() {
        return isTwoPlayerSameDeviceMode() ||
                (isSinglePlayerMode() &&
                        ((gameParams.isHostWhite() && game.getCurrentTurn() == Player.WHITE) ||
                                (!gameParams.isHostWhite() && game.getCurrentTurn() == Player.BLACK))) ||
                (!isSinglePlayerMode() &&
                        ((gameParams.isHostWhite() && isHostMode() && game.getCurrentTurn() == Player.WHITE) ||
                                (!gameParams.isHostWhite() && isHostMode() && game.getCurrentTurn() == Player.BLACK) ||
                                (gameParams.isHostWhite() && !isHostMode() && game.getCurrentTurn() == Player.BLACK) ||
                                (!gameParams.isHostWhite() && !isHostMode() && game.getCurrentTurn() == Player.WHITE)));
    }

    /**
     * Called by the engine when the turn changes, so the board and turn panels are redrawn at
     * once.
     */
    @Override
    public void onTurnChanged()
    {
        drawBoard();
    }

    /**
     * The side to move gets the active box and text colour, the other the inactive ones; when the
     * game is over both are set inactive so no side stays highlighted.
     */
    private void updateTurn() {
        // changed turns, so put drawable boxes in a certain state, and make sure all previous states are cleared
        if (game.isGameOver()) {
            // ensure not left with one box still highlighted
            layHen.setBackgroundResource(R.drawable.turn_box_bg);
            layFox.setBackgroundResource(R.drawable.turn_box_bg);
            textWhites.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.turnTextInactive));
            textBlacks.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.turnTextInactive));
        } else if (game.getCurrentTurn() == Player.BLACK) {
            layFox.setBackgroundResource(R.drawable.turn_box_bg_active);
            layHen.setBackgroundResource(R.drawable.turn_box_bg);

            textWhites.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.turnTextInactive));
            textBlacks.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.turnTextActive));
        } else {
            layHen.setBackgroundResource(R.drawable.turn_box_bg_active);
            layFox.setBackgroundResource(R.drawable.turn_box_bg);

            textBlacks.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.turnTextInactive));
            textWhites.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.turnTextActive));
        }
    }

    /**
     * True when the local player has the white pieces, shown as hens, by the same host and colour
     * rule as isMyTurn.
     */
    boolean amIhens() {
        return (isSinglePlayerMode() ? gameParams.isHostWhite() :
                ((gameParams.isHostWhite() && isHostMode())
                        || (!gameParams.isHostWhite() && !isHostMode())));
    }

    /**
     * Runs after every move animation. When the game has ended it saves the result, explains why
     * in a dialog and the chat, shows New Game where allowed, stops the timer and reports scores.
     */
    private void checkForGameOver()
    // called after each move animation, to check whether the game has ended
    {
        // Counts a move only when the turn after the animation is white's, not once per animation.
        if (game.getCurrentTurn() == Player.WHITE)
            gameStats.incrementMoves();

        if (game.isGameOver()) {
            gameStats.stop();
            // 0 means neither side won, 1 means the local player won and 2 means the local player
            // lost, worked out from the winner's colour and amIhens.
            int wonLostDrawn = 0;
            if ((game.getPlayerThatWon() == Player.WHITE && amIhens()) ||
                    (game.getPlayerThatWon() == Player.BLACK && !amIhens()))
                wonLostDrawn = 1;
            else if ((game.getPlayerThatWon() == Player.WHITE && !amIhens()) ||
                    (game.getPlayerThatWon() == Player.BLACK && amIhens()))
                wonLostDrawn = 2;

            // AI-only games are not saved to the local stats.
            if (!isComputerSelfPlayMode()) {
                gameStats.save(gameMode, opponentsName,
                        wonLostDrawn, game.getGameStatus(), amIhens(), gameParams.getDifficultyLevel());
            }

            String text = getResources().getString(R.string.game_over);
            addChatMessage(text, ChatMessage.MSG_INFO);

            // Each engine end status maps to its explanation; any other status leaves the reason
            // empty.
            String reason;
            if (game.getGameStatus() == GameBoard.STATUS_NO_BLACKS_LEFT)
                reason = getResources().getString(R.string.no_foxes_left);
            else if (game.getGameStatus() == GameBoard.STATUS_NO_WHITES_LEFT)
                reason = getResources().getString(R.string.no_hens_left);
            else if (game.getGameStatus() == GameBoard.STATUS_WHITE_HOME)
                reason = getResources().getString(R.string.white_home);
            else if (game.getGameStatus() == GameBoard.STATUS_BLACK_HOME)
                reason = getResources().getString(R.string.black_home);
            else if (game.getGameStatus() == GameBoard.STATUS_NO_WHITE_MOVES)
                reason = getResources().getString(R.string.no_hen_moves);
            else if (game.getGameStatus() == GameBoard.STATUS_NO_BLACK_MOVES)
                reason = getResources().getString(R.string.no_fox_moves);
            else if (game.getGameStatus() == GameBoard.STATUS_BLACK_IN_OWN_CORNER)
                reason = getResources().getString(R.string.black_in_own_corner);
            else if (game.getGameStatus() == GameBoard.STATUS_WHITE_IN_OWN_CORNER)
                reason = getResources().getString(R.string.white_in_own_corner);
            else
                reason = new String();

            // get stats and display them
            String strStats = String.format(
                    getResources().getString(R.string.game_stats), gameStats.getMoves(),
                    gameStats.getGameTimeMins(), gameStats.getGameTimeSecs());

            // apropriate message for player
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialog);
            builder.setTitle(text);
            // The title keeps the game-over text, while the message names the winner: any result
            // other than a black win is shown as a hens win.
            if (game.getPlayerThatWon() == Player.BLACK) {
                text = getResources().getString(R.string.foxes_won);
                builder.setIcon(gameParams.blacksImageID);
            } else {
                text = getResources().getString(R.string.hens_won);
                builder.setIcon(gameParams.whitesImageID);
            }

            // alert dialog
            builder.setMessage(text + " " + reason + "\n\n" + strStats);
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.create().show();

            // send reason and stats to chat, same as dialog, for future reference
            addChatMessage(text + " " + reason, ChatMessage.MSG_INFO);
            // Newlines in the stats text are turned into commas so the chat shows them on one row.
            addChatMessage(strStats.replace("\n", ", "), ChatMessage.MSG_INFO);


            // Outside networked play New Game always appears; in networked games only the host
            // gets it, since the host chooses the settings.
            if ((!isTwoPlayerBluetoothMode() && !isTwoPlayerOnlineMode()) ||
                    (isHostMode() && (isTwoPlayerBluetoothMode() || isTwoPlayerOnlineMode())))
                btnNewGame.setVisibility(View.VISIBLE);

            stopTimer();

            Utils.keepScreenOn(this, false);


            // scores and achievements only for single player, online and bluetooth games that were won
            if ((isSinglePlayerMode() || isTwoPlayerOnlineMode() || isTwoPlayerBluetoothMode()) &&
                    wonLostDrawn == 1) {

                // Holds whether white won, and is passed as is to the leaderboard and achievements
                // calls.
                boolean isLocalPlayerVictorious = (game.getPlayerThatWon() == Player.WHITE);
                if (isTwoPlayerOnlineMode() || isTwoPlayerBluetoothMode())
                    setLeaderboardScore(isLocalPlayerVictorious, gameParams.getLeaderboardScore(isSinglePlayerMode()));

                // get achievements or incremental achievements
                setAchievements(isLocalPlayerVictorious, null);
                pushAccomplishments();
            }
        }
    }

    /**
     * Called when the remote player's name arrives, so the name labels are refreshed.
     */
    @Override
    protected void onPlayerNameReceived()
    // called when we get their name from a remote player
    {
        updatePlayerNames();
    }

    /**
     * Labels each side by mode: fixed side names on a shared device, "me" or "computer" in single
     * player, "computer" twice in self-play, and for networked games the local and remote names by
     * the host and colour rule.
     */
    protected void updatePlayerNames()
    // update the ui with the players names
    {
        if (isTwoPlayerSameDeviceMode()) {
            textWhites.setText(getResources().getString(R.string.hens));
            textBlacks.setText(getResources().getString(R.string.foxes));
        } else if (isSinglePlayerMode()) {
            if (gameParams.isHostWhite()) {
                textWhites.setText(getResources().getString(R.string.me));
                textBlacks.setText(getResources().getString(R.string.computer));
            } else {
                textBlacks.setText(getResources().getString(R.string.me));
                textWhites.setText(getResources().getString(R.string.computer));
            }
        } else if (isComputerSelfPlayMode()) {
            textWhites.setText(getResources().getString(R.string.computer));
            textBlacks.setText(getResources().getString(R.string.computer));
        } else {
            String localName = gameParams.getLocalPlayerName(this);

            if ((gameParams.isHostWhite() && isHostMode()) ||
                    (!gameParams.isHostWhite() && !isHostMode())) {
                textWhites.setText(localName);
                textBlacks.setText(opponentsName);
            } else {
                textWhites.setText(opponentsName);
                textBlacks
                        .setText(localName);
            }
        }
    }

    /**
     * Schedules one AI move. The stored move is cleared unless the engine says the turn must
     * continue, in which case it is kept for the rest of the turn. The 50 ms delay lets the
     * current input or animation callback return before the search starts.
     */
    void doComputerMove()
    // runs the AI move in the background after a short delay, unless paused
    {
        if (!game.mustContinueTurn() && computer != null)
            computer.clearMove();
        if (!pausePlay) {
            // The spinner is left hidden in self-play, where moves follow each other quickly.
            if (!isComputerSelfPlayMode())
                waitAnimation.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ComputerMoveAsyncTask().execute();
                }
            }, 50);
        }
    }

    /**
     * Engine highlighting runs only when the option is on and a local player is to move, so AI
     * turns and self-play show no suggestions.
     */
    private void highlightMoves()
    // show the user the moves that are available in the
    // drawable bitmaps that represent the pieces
    {
        if (!isComputerSelfPlayMode() && gameParams.canShowValidMoves() && isMyTurn())
            game.highlightMoves();
    }

    private void clearAllHighlights()
    // remove the move highlighting that was done by highlightMoves()
    {
        if (gameParams.canShowValidMoves())
            game.clearAllHighlights();
    }

    /**
     * The player created by the last playMoveSound is released when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        // the last sound's player is released with the screen
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Each sound stops and releases the previous MediaPlayer before creating a new one, so only
     * one is held at a time.
     */
    private void playMoveSound() {
        if (gameParams.canPlayEatSounds()) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            mediaPlayer = MediaPlayer.create(this, R.raw.knock);
            mediaPlayer.start();
        }
    }

    /**
     * Chat from the opponent is shown in the remote chat colour.
     */
    @Override
    protected void onMessageReceived(String msg) {
        addChatMessage(msg, ChatMessage.MSG_REMOTE_CHAT);
    }

    /**
     * Applies the host's settings before starting, so this device's board and rules match the
     * host's.
     */
    @Override
    protected void onParamsReceived(String params) {
        gameParams.fromSendString(params);

        if (isTwoPlayerBluetoothMode())
            startTwoPlayerBluetoothGame();
        else if (isTwoPlayerOnlineMode())
            startTwoPlayerOnlineGame();
    }

    /**
     * A remote move is sent as four comma-separated numbers, from row, from column, to row, to
     * column, such as "5,2,4,2". Any wrong count, non-number, out-of-range index or missing cell
     * posts an error in the chat and the board is left unchanged.
     */
    @Override
    protected void onMoveReceived(String move) {
        String[] tokens = move.split(",");

        // do the move on the board using the cells sent from opponent
        if (tokens.length == 4) {
            int fromRow = parseBoardIndex(tokens[0], pieces.length);
            int fromCol = parseBoardIndex(tokens[1], pieces[0].length);
            int toRow = parseBoardIndex(tokens[2], pieces.length);
            int toCol = parseBoardIndex(tokens[3], pieces[0].length);
            if (fromRow < 0 || fromCol < 0 || toRow < 0 || toCol < 0) {
                addChatMessage("Bad data sent for move!", ChatMessage.MSG_ERROR);
                return;
            }
            BoardCell from = game.getCell(fromRow, fromCol);
            BoardCell to = game.getCell(toRow, toCol);
            if (from == null || to == null) {
                addChatMessage("Bad data sent for move!", ChatMessage.MSG_ERROR);
                return;
            }
            // The received move goes through doMove like a local one, so it animates and is
            // logged, but it is not sent back.
            doMove(from, to);
            drawBoard();
        } else
            addChatMessage("Bad data sent for move!", ChatMessage.MSG_ERROR);

    }

    /**
     * For a board of 7, "3" gives 3, " 6 " gives 6 after trimming, and "7", "-1" or "x" give -1.
     */
    private int parseBoardIndex(String token, int size)
    // returns the board index in the token, or -1 if it is not a number within the board
    {
        try {
            int value = Integer.parseInt(token.trim());
            return (value >= 0 && value < size) ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Errors and warnings also pop up a dialog; every kind is added to the chat.
     */
    @Override
    protected void onShowFeedback(String text, int feedbackType)
    // show feedback from the base class in the ui
    {
        // dialog with ok button if it's an error
        if (feedbackType == ChatMessage.MSG_ERROR ||
                feedbackType == ChatMessage.MSG_WARNING)
            Utils.showSimpleDialog(this, text);

        addChatMessage(text, feedbackType);


    }

    /**
     * Messages that arrive before the adapter is created in onCreate are dropped.
     */
    protected void addChatMessage(String msg, int messageType)
    // send the message to the chat list
    {
        if (chatAdapter != null)
            chatAdapter.add(msg, messageType);
    }

    /**
     * Logs a move as board notation: columns become letters from 'a' and rows are counted from the
     * bottom. On a 7-row board, row 6 column 0 becomes "a1" and row 5 column 1 becomes "b2".
     */
    private void showMoveHistory(BoardCell from, BoardCell to, int type)
    // take move info and display it in chatview
    {
        if (gameParams.canShowMoveHistory() && chatAdapter != null)
        {
            String str;
            // The destination cell is read after the engine moved, so its colour names the side
            // that moved.
            if (to.isBlack())
                str = getResources().getString(R.string.foxes);
            else
                str = getResources().getString(R.string.hens);

            str += " " + String.valueOf((char) (from.getCol() + 'a')) +
                    Integer.toString(pieces.length - from.getRow()) + " " + getResources().getString(R.string.to) + " " +

                    String.valueOf((char) (to.getCol() + 'a')) +
                    Integer.toString(pieces.length - to.getRow());

            // A capture adds a note naming the side that lost a piece.
            if (type == GameBoard.ACTION_BLACK_EATEN)
                str += " (" + getResources().getString(R.string.foxes) + "  " + getResources().getString(R.string.captured) + ")";
            else if (type == GameBoard.ACTION_WHITE_EATEN)
                str += " (" + getResources().getString(R.string.hens) + "  " + getResources().getString(R.string.captured) + ")";

            addChatMessage(str, ChatMessage.MSG_INFO);
        }
    }

    /**
     * Starts a fresh per-move countdown only during an active, unfinished game with timeouts
     * enabled, and hides the display otherwise.
     */
    private void startTimer(int timeout) {
        if (isGameActive() && !game.isGameOver() && gameParams.isTimeoutEnabled()) {

            txtTimer.setVisibility(View.VISIBLE);
            txtTimer.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.textColor));
            // Any running countdown is cancelled first, so only one timer can switch turns.
            stopTimer();
            // Runs two seconds longer than the timeout, and each tick shows whole seconds minus
            // one. For a 10-second timeout it runs 12000 ms and the first tick, near 11999 ms,
            // shows 10.
            countdownTimer = new CountDownTimer(timeout * 1000 + 2000, 1000) {

                public void onTick(long millisUntilFinished) {
                    secondsLeft = (int) (millisUntilFinished / 1000) - 1;
                    txtTimer.setText(String.format("%d", secondsLeft));
                    if (secondsLeft < 3)
                        txtTimer.setTextColor(Color.RED);
                }

                // When time runs out the turn passes to the other side, the AI is triggered if it
                // now has the move in single player, and a full new countdown starts.
                public void onFinish() {
                    secondsLeft = 0;

                    if (gameParams.canPlayEatSounds())
                        Utils.vibrate(getBaseContext(), 250);

                    if (isMyTurn())
                        Utils.showToastLong(GameActivity.this, getString(R.string.turn_timout));
                    txtTimer.setText("0");

                    game.switchTurns();

                    if (!isMyTurn() && isSinglePlayerMode())
                        doComputerMove();

                    drawBoard();

                    startTimer(gameParams.getMoveTimeout());
                }
            }.start();
        } else
            txtTimer.setVisibility(View.INVISIBLE);
    }

    /**
     * Safe to call with no timer running; the reference is cleared so a later cancel does nothing.
     */
    private void stopTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Resumes only if a countdown was in progress, that is, secondsLeft is still above zero.
     */
    private void resumeTimer() {
        if (isGameActive() && gameParams.isTimeoutEnabled() && secondsLeft > 0)
            startTimer(secondsLeft);
    }

    /**
     * Turns a drag on a piece into one of eight direction codes, or treats a short touch as a tap.
     */
    private class SwipeGestureListener implements View.OnTouchListener {
        static final String TAG = "SwipeGestureListener";
        /**
         * Drags no longer than this many pixels between touch-down and release count as taps.
         */
        private float minSwipeDist = 30;

        private PointF start = new PointF();
        private PointF end = new PointF();

        /**
         * Scales the vector in place to length 1 and returns the same object; a zero vector
         * becomes (1, 0).
         */
        public PointF normalizeDirection(PointF direction) {
            float length = direction.length();

            if (length == 0)
                direction.set(1, 0);
            else {
                direction.x /= length;
                direction.y /= length;
            }

            return direction;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Returning true on touch-down is needed to receive the matching release event.
                case MotionEvent.ACTION_DOWN:
                    start.set(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                    end.set(event.getX(), event.getY());

                    float gestureDist = PointF.length(start.x - end.x, start.y - end.y);
                    Utils.i(TAG, "gestureDist: " + gestureDist);
                    if (gestureDist > minSwipeDist) {
                        PointF direction = new PointF(end.x - start.x, end.y - start.y);
                        BoardCell cell = null;
                        if (v instanceof ImageView)
                            cell = getCell((ImageView) v);

                        int swipeType;

                        // Codes run clockwise from up-left: 0 up-left, 1 up, 2 up-right, 3 right,
                        // 4 down-right, 5 down, 6 down-left, 7 left, with y growing downward. A
                        // normalized component above 0.90 counts as straight; for example a drag
                        // of (40, -30) normalizes to (0.8, -0.6), so neither is straight, x is
                        // positive and y negative, giving 2.
                        if (Math.abs(normalizeDirection(direction).x) > 0.90)
                            swipeType = (direction.x > 0 ? 3 : 7);
                        else if (Math.abs(normalizeDirection(direction).y) > 0.90)
                            swipeType = (direction.y > 0 ? 5 : 1);
                        else if (direction.x > 0)    // Right
                            swipeType = (direction.y > 0 ? 4 : 2);
                        else
                            swipeType = (direction.y > 0 ? 6 : 0);

                        // The cell can be null if the view is not a piece image; onSwipeMove then
                        // rejects it because the piece cannot be selected.
                        onSwipeMove(cell, swipeType);
                    } else {
                        // perform normal touch processing
                        GameActivity.this.onClick(v);
                    }

                    break;
            }
            return false;
        }
    }

    /**
     * Runs the AI search off the UI thread and applies the chosen move back on it.
     */
    private class ComputerMoveAsyncTask extends AsyncTask<Integer, Void, Integer>
    // finds the computer's moves off the ui thread, then plays one
    {
        @Override
        protected Integer doInBackground(Integer... params) {

            // In self-play the AI plays whichever side is to move; in single player it always
            // plays the colour the host does not.
            if (isComputerSelfPlayMode())
                computer.getMoves(game.getCurrentTurn());
            else
                computer.getMoves(gameParams.isHostWhite() ? Player.BLACK : Player.WHITE);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            waitAnimation.setVisibility(View.GONE);

            // Under one particular player name, the AI's ranked candidate moves are also listed in
            // the chat before the move is made.
            if (computer.hasMoves()) {
                if (gameParams.playersName.equals("Tester~")) {
                    List<MoveWithScore> moves = computer.getBestMoves();
                    addChatMessage(game.getCurrentTurn().toString() + " " +
                            Integer.toString(moves.size()) + " best Moves:", ChatMessage.MSG_WARNING);
                    for (MoveWithScore m : moves)
                        addChatMessage(m.toString(), ChatMessage.MSG_INFO);
                }

                doMove(computer.getMove().getFromCell(), computer.getMove().getToCell());
                drawBoard();
            } else
                startTwoPlayerSameDeviceGame();
        }
    }

    /**
     * Backs the chat list with messages in arrival order; each change notifies the list so it
     * redraws.
     */
    private class ChatAdapter extends BaseAdapter {
        Context context;
        List<ChatMessage> list = new ArrayList<ChatMessage>();

        private ChatAdapter(Context context) {
            this.context = context;
        }

        private void clear() {
            list.clear();
            notifyDataSetChanged();
        }

        public void add(String message, int type) {
            list.add(new ChatMessage(message, type));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the list refers to rows by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;

            if (null == convertView)
                itemView = getLayoutInflater().inflate(R.layout.chat_row, parent, false);
            else
                itemView = convertView;

            ChatMessage item = (ChatMessage) getItem(position);

            TextView t = (TextView) itemView.findViewById(R.id.id_text);
            t.setText(item.text);
            switch (item.type) {
                case ChatMessage.MSG_LOCAL_CHAT:
                    t.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.chat_text_local));
                    break;
                case ChatMessage.MSG_REMOTE_CHAT:
                    t.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.chat_text_remote));
                    break;
                case ChatMessage.MSG_INFO:
                    t.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.chat_text_info));
                    break;
                case ChatMessage.MSG_WARNING:
                    t.setTextColor(Color.RED);
                    break;
                case ChatMessage.MSG_ERROR:
                    t.setTextColor(Color.RED);
                    break;
            }

            return itemView;
        }
    }

    /**
     * A chat entry with its text and one of the five MSG_ type codes, which set its colour in
     * ChatAdapter and decide in onShowFeedback whether a dialog also appears.
     */
    private class ChatMessage
    // a type of message for local or remote players
    {
        static final int MSG_LOCAL_CHAT = 0;
        static final int MSG_REMOTE_CHAT = 1;
        static final int MSG_INFO = 2;
        static final int MSG_WARNING = 3;
        static final int MSG_ERROR = 4;

        int type;
        public String text;

        ChatMessage(String message, int type) {
            this.type = type;
            this.text = message;
        }
    }

    /**
     * Backs a captured-pieces grid with one image resource ID per taken piece, in capture order.
     */
    private class ImageAdapter extends BaseAdapter {
        Context context;
        private ArrayList<Integer> values = new ArrayList<>();

        private ImageAdapter(Context c) {
            context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Sets the image only when it inflates a new item view; a recycled view passed in is
            // returned as it is.
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = vi.inflate(R.layout.image_grid_item, null);
                ImageView image = (ImageView) convertView.findViewById(R.id.grid_item);
                image.setImageResource(values.get(position));    // Integer is already a resource ID
            }

            return convertView;
        }

        private void reset() {
            values.clear();
            notifyDataSetChanged();
        }

        private void addItem(Integer object) {
            values.add(object);
            notifyDataSetChanged();
        }

        /**
         * Removes the most recently added image, and does nothing when the grid is empty.
         */
        private void removeItem() {
            if (getCount() > 0) {
                values.remove(getCount() - 1);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
    }

}
