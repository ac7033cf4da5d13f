package com.lanroro.andybray.halatafl.GameEngine;

import com.lanroro.andybray.halatafl.GameActivity;
import com.lanroro.andybray.halatafl.Utils;

import java.util.LinkedList;
import java.util.List;

public class GameBoard {

    protected static final String TAG = "GameBoard";

    public static final int CELL_COUNT = 7;

    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_NO_WHITES_LEFT = 1;
    public static final int STATUS_NO_BLACKS_LEFT = 2;
    public static final int STATUS_WHITE_HOME = 3;
    public static final int STATUS_BLACK_HOME = 4;
    public static final int STATUS_NO_WHITE_MOVES = 5;
    public static final int STATUS_NO_BLACK_MOVES = 6;
    public static final int STATUS_WHITE_IN_OWN_CORNER = 7;
    public static final int STATUS_BLACK_IN_OWN_CORNER = 8;
    public static final int STATUS_DRAW = 9;

    public static final int ACTION_INVALID_MOVE = 0;
    public static final int ACTION_VALID_MOVE = 1;
    public static final int ACTION_WHITE_EATEN = 2;
    public static final int ACTION_BLACK_EATEN = 3;

    private int gameStatus = STATUS_ACTIVE;
    private Player playerTurn = Player.WHITE;
    /**
     * Indexed [row][col]; row 0 is white's start side and row CELL_COUNT-1 is black's.
     */
    private BoardCell[][] cells = new BoardCell[CELL_COUNT][CELL_COUNT];
    private BoardCell lastPosition;
    private Player playerThatWon;
    private RepetitiveMove repetitiveMoveWhite = new RepetitiveMove();
    private RepetitiveMove repetitiveMoveBlack = new RepetitiveMove();
    protected int capturedWhites = 0;
    protected int capturedBlacks = 0;
    GameBoardListener mListener = null;

    int lastActionCode = 0;

/*
    Moves for any piece always have this format:
   [ -1, -1  ] [  -1, 0 ] [  -1, +1 ]
   [  0, -1  ] [   0, 0 ] [   0, +1 ]
   [ +1, -1  ] [  +1, 0 ] [  +1, +1 ]
*/
    static final int singleMoveRow[] =     { -1, -1, -1, 0, 1, 1, 1, 0};
    static final int singleMoveCol[] =     { -1,  0,  1, 1, 1, 0,-1,-1};
    static final int doubleMoveRow[] =     { -2, -2, -2, 0, 2, 2, 2, 0};
    static final int doubleMoveCol[] =     { -2,  0,  2, 2, 2, 0,-2,-2};

    public interface GameBoardListener {
        public void onTurnChanged();
    }

    public GameBoard(GameBoardListener listener) {
        mListener = listener;
        setupNewBoard();
    }

    public void startNewGame() {
        gameStatus = STATUS_ACTIVE;
        capturedWhites = 0;
        capturedBlacks = 0;
        playerThatWon = null;
        playerTurn = Player.WHITE;
        lastPosition = null;
        repetitiveMoveWhite = new RepetitiveMove();
        repetitiveMoveBlack = new RepetitiveMove();
        setupNewBoard();
    }

    private void setupNewBoard() {
        // create all cells
        for (int r=0; r<CELL_COUNT; r++) {
            for (int c = 0; c< CELL_COUNT; c++) {
                cells[r][c] = new BoardCell(r, c, BoardCell.CellType.NO_DIAGONAL_MOVE);
            }
        }

        // add the diagonal moves
        if (GameActivity.gameParams.canMoveDiagonally()) {
            for (int i = 0; i< CELL_COUNT; i++) {
                cells[i][i].setType(BoardCell.CellType.DIAGONAL_MOVE_SE);
                cells[i][CELL_COUNT - 1 - i].setType(BoardCell.CellType.DIAGONAL_MOVE_SW);
            }

            // set the center cell
            cells[CELL_COUNT/2][CELL_COUNT/2].setType(BoardCell.CellType.DIAGONAL_MOVE);
        }

        // set up the white pieces
        int count = 0;
        // White fills rows 1 and 2 (14), columns 1..5 of row 0 (5) and columns 4..6 of row 3 (3),
        // giving 22 pieces; the count guard stops the loop at 22.
        for (int r=0; r<4 && count < 22; r++) {
            for (int c=0; c< CELL_COUNT && count < 22; c++) {

                if (r==1 || r==2 || ((r==0) && c > 0 && c < 6) || ((r==3) && c > 3)) {
                    cells[r][c].setToWhite();
                    count++;
                }
            }
        }

        // set up the black pieces
        count = 0;
        for (int r=3; r< CELL_COUNT && count < 22; r++) {
            for (int c=0; c< CELL_COUNT && count < 22; c++) {

                // Black mirrors white: rows 4 and 5 (14), columns 1..5 of row 6 (5) and columns
                // 0..2 of row 3 (3), so 22 pieces and the centre cell (3,3) stays empty.
                if (r==4 || r==5 || ((r==6) && c > 0 && c < 6) || ((r==3) && c < 3)) {
                    cells[r][c].setToBlack();
                    count++;
                }
            }
        }
    }

    public void clearAllHighlights() {
        for (int r=0; r<CELL_COUNT; r++) {
            for (int c=0; c<CELL_COUNT; c++) {
                cells[r][c].setHighlight(false);
            }
        }
    }

    public void highlightMoves() {
        clearAllHighlights();

        List<Move> moves = getAllAvailableMoves(playerTurn);
        for (Move m : moves) {
            m.getFromCell().setHighlight(true);
        }
    }

    public BoardCell getCell(int row, int col) {
        if (row >= 0 && col >= 0 && row < CELL_COUNT && col < CELL_COUNT) {
            return cells[row][col];
        } else {
            return null;
        }
    }

    public void setCell(int row, int col, BoardCell cell) {
        if (cell.isValid()) {
            cells[row][col].copyPiece(cell);
        }
    }

    public boolean hasWon(Player player) {
        boolean won = true;

        int whitesOnBoard = 0;
        int blacksOnBoard = 0;

        // check the scoring squares first
        if (player == Player.BLACK && (cells[0][0].isBlack() || cells[0][CELL_COUNT - 1].isBlack() )) {
            return true;
        }
        if (player == Player.WHITE && (cells[CELL_COUNT - 1][0].isWhite() || cells[CELL_COUNT - 1][CELL_COUNT - 1].isWhite())) {
            return true;
        }

        for (int r = 0; r< CELL_COUNT; r++) {
            for (int c = 0; c< CELL_COUNT; c++) {
                if (cells[r][c].isWhite()) {
                    whitesOnBoard++;
                } else if (cells[r][c].isBlack()) {
                    blacksOnBoard++;
                }
            }
        }
        // Fewer than 5 opposing pieces, an opponent with no legal move, or an opponent piece stuck
        // in its own corner with no eat all count as a win, matching the checks in
        // updateGameStatus.
        if (
             (player == Player.BLACK && whitesOnBoard < 5) ||
             (player == Player.WHITE && blacksOnBoard < 5) ||

             // end game will be caught by the new player not being able to move
             cannotMoveAnyPieces(player.getOpposite()) ||

             // see if a corner that we trapped the opponent in can get another eat
             // if not, then it is still a winning position
             (player == Player.BLACK && ((cells[0][0].isWhite() && !canEatMove(cells[0][0], null)) || (cells[0][CELL_COUNT - 1].isWhite() && !canEatMove(cells[0][CELL_COUNT - 1], null))))||
             (player == Player.WHITE && ((cells[CELL_COUNT - 1][0].isBlack() && !canEatMove(cells[CELL_COUNT - 1][0], null)) || (cells[CELL_COUNT - 1][CELL_COUNT - 1].isBlack() && !canEatMove(cells[CELL_COUNT - 1][CELL_COUNT - 1], null))))
           ) {
            won = true;
        } else {
            won = false;
        }

        return won;
    }

    public List<Move> getAllAvailableMoves(Player player) {

        // The only pieces that can move are the ones that have to.
        // If we are in the middle of a multi-eat move
        // (lastPosition is set) then only add that cell
        LinkedList<BoardCell> pieceCells = new LinkedList<BoardCell>();
        // During a multi-eat, lastPosition is the only piece allowed to move, so the turn cannot
        // switch to another piece mid-chain.
        if (lastPosition != null) {
            pieceCells.add(lastPosition);
        } else {
            // Collect all possible cells of the current player that can move
            for (int row = 0; row < CELL_COUNT; row++) {
                for (int col = 0; col < CELL_COUNT; col++) {
                    if (cells[row][col].getPiece() == player.getPieceType()) {
                        pieceCells.add(cells[row][col]);
                    }
                }
            }
        }
        LinkedList<Move> availableMoves = new LinkedList<Move>();

        // First search for possible eats.
        // If there are none, we add normal moves.
        for (BoardCell cell : pieceCells) {
            List<Move> eatMoves = getEatMoves(cell, null);
            availableMoves.addAll(eatMoves);
        }
        // Eating is compulsory: normal moves are offered only when no piece has any eat.
        if (availableMoves.isEmpty()) {
            for (BoardCell cell : pieceCells) {
                availableMoves.addAll(getNormalMoves(cell));
            }
        }

        return availableMoves;
    }

    public List<Move> getAllAvailableEatMoves(Player player) {

        LinkedList<BoardCell> pieceCells = new LinkedList<BoardCell>();

        // Collect all cells of the given player
        for (int row = 0; row < CELL_COUNT; row++) {
            for (int col = 0; col < CELL_COUNT; col++) {
                if (cells[row][col].getPiece() == player.getPieceType()) {
                    pieceCells.add(cells[row][col]);
                }
            }
        }
        LinkedList<Move> availableMoves = new LinkedList<Move>();

        // Only eat moves are collected
        for (BoardCell cell : pieceCells) {
            List<Move> eatMoves = getEatMoves(cell, null);
            availableMoves.addAll(eatMoves);
        }

        return availableMoves;
    }
    public List<Move> getAllValidMoves(BoardCell cell) {
        LinkedList<Move> availableMoves = new LinkedList<Move>();

        // Both eat moves and normal moves are added
        availableMoves.addAll(getEatMoves(cell, null));
        availableMoves.addAll(getNormalMoves(cell));

        return availableMoves;
    }

    public List<Move> getAvailableMoves(BoardCell cell) {
        LinkedList<Move> availableMoves = new LinkedList<Move>();

        // First search for possible eats.
        // If there are none, we add normal moves.
        availableMoves.addAll(getEatMoves(cell, null));
        if (availableMoves.isEmpty()) {
            availableMoves.addAll(getNormalMoves(cell));
        }

        return availableMoves;
    }

    /**
     * Tries the two-step jump first, so a swipe over an opponent eats rather than stepping next to
     * it; returns null when neither target is legal.
     */
    public BoardCell getSwipeToCell(BoardCell from, int direction) {
        if (from.isValid() && !from.isEmpty() && direction >= 0 && direction < 8) {

            int toRow = from.getRow() + doubleMoveRow[direction];
            int toCol = from.getCol() + doubleMoveCol[direction];
            if ((toRow >= 0) && (toCol >= 0) && (toRow < CELL_COUNT) && (toCol < CELL_COUNT) && checkValidMove(from, cells[toRow][toCol], true)) {
                return cells[toRow][toCol];
            }
            toRow = from.getRow() + singleMoveRow[direction];
            toCol = from.getCol() + singleMoveCol[direction];
            if ((toRow >= 0) && (toCol >= 0) && (toRow < CELL_COUNT) && (toCol < CELL_COUNT) && checkValidMove(from, cells[toRow][toCol], true)) {
                return cells[toRow][toCol];
            }
        }
        return null;
    }

    private List<Move> getNormalMoves(BoardCell from) {
        LinkedList<Move> normalMoves = new LinkedList<Move>();

        if (from.isValid() && !from.isEmpty()) {

            // See if we can do a normal move in any direction (8 directions)
            for (int i = 0; i < 8; i++) {
                int toRow = from.getRow() + singleMoveRow[i];
                int toCol = from.getCol() + singleMoveCol[i];
                if ((toRow >= 0) && (toCol >= 0) && (toRow < CELL_COUNT) && (toCol < CELL_COUNT) && checkValidMove(from, cells[toRow][toCol], true)) {
                    Move move = new Move(from, cells[toRow][toCol]);
                    normalMoves.add(move);
                }
            }
        }
        return normalMoves;
    }

    public List<Move> getEatMoves(BoardCell from, LinkedList<BoardCell> eatenCells)
    {
        // The shared eatenCells list carries across recursion so one chain never jumps the same
        // piece twice.
        if (eatenCells == null) {
            eatenCells = new LinkedList<BoardCell>();
        }
        LinkedList<Move> eatMoves = new LinkedList<Move>();

        if (from.isValid() && !from.isEmpty()) {

            // See if we can do an eat in any direction
            for (int i = 0; i < 8; i++) {
                int toRow = from.getRow() + doubleMoveRow[i];
                int toCol = from.getCol() + doubleMoveCol[i];

                int eatRow = from.getRow() + singleMoveRow[i];
                int eatCol = from.getCol() + singleMoveCol[i];

                if ((toRow >= 0) && (toCol >= 0) && (toRow < CELL_COUNT) && (toCol < CELL_COUNT)
                        && checkValidMove(from, cells[toRow][toCol], false)
                        && checkValidEatMove(from, cells[toRow][toCol])
                        && !eatenCells.contains(cells[eatRow][eatCol])) {

                    // The list is never reset between directions, so a piece eaten in one branch
                    // also blocks it in sibling branches.
                    eatenCells.add(cells[eatRow][eatCol]);

                    Move move = new Move(from, cells[toRow][toCol]);
                    move.setEatMove(cells[eatRow][eatCol]);
                    eatMoves.add(move);

                    // we have an eat move, search further.
                    eatMoves.addAll(getEatMoves(cells[toRow][toCol], eatenCells));
                }
            }
        }
        return eatMoves;
    }

    public boolean canPlayerEatAnything(Player type) {
        for (int row=0; row<CELL_COUNT; row++) {
            for (int col=0; col<CELL_COUNT; col++) {
                if (cells[row][col].isValid() && cells[row][col].getPiece() == type.getPieceType() && canEatMove(cells[row][col], null)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Temporarily places fromCell's piece on cell to test eats from there, then restores the old
     * piece; cell is changed during the call, so fromCell must not be null.
     */
    public boolean couldEatMove(BoardCell cell, BoardCell fromCell) {

        // allow the piece to be it's imaginary "from" position to see if is can eat, so we can do ai eat evaluation
        int savePiece = cell.getPiece();
        boolean retval = false;
        cell.setPiece(fromCell.getPiece());
        if (cell.isValid() && !cell.isEmpty()) {

            // See if we can do an eat in any direction (8 directions)
            for (int i = 0; i < 8; i++) {
                int toRow = cell.getRow() + doubleMoveRow[i];
                int toCol = cell.getCol() + doubleMoveCol[i];
                if ((toRow >= 0) && (toCol >= 0) && (toRow < CELL_COUNT) && (toCol < CELL_COUNT)
                        && checkValidMove(cell, cells[toRow][toCol], false)
                        && checkValidEatMove(cell, cells[toRow][toCol])
                        && (fromCell == null || fromCell != cells[toRow][toCol]) // don't jump self on way
                        ) {
                    retval = true;
                    break;
                }
            }
        }
        cell.setPiece(savePiece);
        return retval;
    }

    public boolean canEatMove(BoardCell cell, BoardCell fromCell) {
        boolean retval = false;
        if (cell.isValid() && !cell.isEmpty()) {

            // See if we can do an eat in any direction (8 directions)
            for (int i = 0; i < 8; i++) {
                int toRow = cell.getRow() + doubleMoveRow[i];
                int toCol = cell.getCol() + doubleMoveCol[i];
                if ((toRow >= 0) && (toCol >= 0) && (toRow < CELL_COUNT) && (toCol < CELL_COUNT)
                        && checkValidMove(cell, cells[toRow][toCol], false)
                        && checkValidEatMove(cell, cells[toRow][toCol])
                        && (fromCell == null || fromCell != cells[toRow][toCol]) // don't jump self on way
                        ) {
                    retval = true;
                    break;
                }
            }
        }
        return retval;
    }

    public int countEatMoves(BoardCell cell) {
        int numMoves = 0;
        if (cell.isValid() && !cell.isEmpty()) {

            // See if we can do an eat in any direction (8 directions)
            for (int i = 0; i < 8; i++) {
                int toRow = cell.getRow() + doubleMoveRow[i];
                int toCol = cell.getCol() + doubleMoveCol[i];
                if ((toRow >= 0) && (toCol >= 0) && (toRow < CELL_COUNT) && (toCol < CELL_COUNT) && checkValidMove(cell, cells[toRow][toCol], false)
                        && checkValidEatMove(cell, cells[toRow][toCol])) {
                    numMoves++;
                }
            }
        }
        return numMoves;
    }

    private boolean checkValidMove(BoardCell from, BoardCell to, boolean validateEat) {

        boolean valid = false;

        // We can only move to empty spots that are not too far away
        if (to.isValid() && to.getRow() < CELL_COUNT && to.getCol() < CELL_COUNT && !from.isEmpty() && !from.equals(to) && to.isEmpty()
                && !from.distanceMoreThan(to, 2)) {

            boolean isAJump = false;
            if (from.distanceMoreThan(to, 1)) {
                if (checkValidJumpMove(from, to)) {
                    isAJump = true;
                } else {
                    return valid;
                }
            }

            // can't do a normal move if an "eat" move is available
            // We have to make sure we don't use this piece if it has to eat something
            if (!isAJump && validateEat && canEatMove(from, null)) {
                return valid;
            }

            // Pieces can move orthogonaly
            // If diagonal moves are set, then there is a different legal move set
            if (from.isValidDiagonalMove(to) &&

                    // Whites can only move up the board (except the corners)
                    (!from.isWhite() || (isAJump || from.getRow() <= to.getRow()) && (to.getRow() != 0 || (to.getCol() != 0 && to.getCol() != CELL_COUNT - 1) || !from.distanceMoved(to, 1))) &&

                    // Blacks can only move down the board (except the corners)
                    (!from.isBlack() || (isAJump || from.getRow() >= to.getRow()) && (to.getRow() != CELL_COUNT - 1 || (to.getCol() != 0 && to.getCol() != CELL_COUNT - 1) || !from.distanceMoved(to, 1)))
                    &&
                    // Check the the move isn't repeating
                    !isRepetitiveMove(from, to))
            {

                valid = true;
            }
        }

        return valid;
    }

    private boolean checkValidEatMove(BoardCell from, BoardCell to) {

        boolean valid = true;

        // Cell must be two squares away in a straight or diagonal line
        if (from.distanceMoved(to, 2) && !from.distanceMoved(to, 1)) {

            // Midpoint of a two-cell move; for (2,2) to (4,4) the jumped cell is (3,3).
            int jumpedRow = (to.getRow() + from.getRow()) / 2;
            int jumpedCol = (to.getCol() + from.getCol()) / 2;

            // Must be jumping over an opponent piece
            if ((from.isBlack() && cells[jumpedRow][jumpedCol].isWhite()) || (from.isWhite() && cells[jumpedRow][jumpedCol].isBlack())) {
                return valid;
            }
        }

        return false;
    }

    private boolean checkValidSelfJumpMove(BoardCell from, BoardCell to) {

        // if we sometimes can jump one over self, this is all we check for first
        if (canDoSelfJump() && from.distanceMoved(to, 2) && !from.distanceMoved(to, 1)) {
            int jumpedRow = (to.getRow() + from.getRow()) / 2;
            int jumpedCol = (to.getCol() + from.getCol()) / 2;

            if (!cells[jumpedRow][jumpedCol].isEmpty()) {
                // we are jumping over a piece (of either type)
                return true;
            }
        }
        return false;
    }

    private boolean checkValidJumpMove(BoardCell from, BoardCell to) {
        if (canDoSelfJump() && checkValidSelfJumpMove(from, to)) {
            return true;
        } else {
            return (checkValidEatMove(from, to));
        }
    }

    public int doMove(BoardCell from, BoardCell to, boolean isComputer) {

        if (from != null && to != null) {
            if (checkValidMove(from, to, true)) {

                // If there was an eat, remove the piece
                if (checkValidJumpMove(from, to)) {
                    lastActionCode = ACTION_VALID_MOVE;

                    // jump sometimes eats opponent, sometimes self
                    if (checkValidEatMove(from, to)) {
                        // The jumped cell is cleared before the piece moves, and counts are
                        // credited to the mover's side: black eating adds to capturedWhites.
                        BoardCell eatCell = cells[(to.getRow() + from.getRow()) / 2][(to.getCol() + from.getCol()) / 2];
                        eatCell.clearCell();
                        if (from.isBlack()) {
                            capturedWhites++;
                            lastActionCode = ACTION_WHITE_EATEN;
                        } else {
                            capturedBlacks++;
                            lastActionCode = ACTION_BLACK_EATEN;
                        }
                    }

                    // Recorded before copyPiece, while from still holds the piece whose colour
                    // picks the tracker.
                    setRepetitiveMove(from, to);

                    // Move the piece and clear it from the original position
                    to.copyPiece(from);
                    from.clearCell();

                    // if no more eats remain, switch turns
                    if (canEatMove(to, null)) {
                        lastPosition = to;
                    } else {
                        switchTurns();
                    }
                    updateGameStatus();
                } else {
                    // a normal single step move
                    lastActionCode = ACTION_VALID_MOVE;
                    setRepetitiveMove(from, to);

                    // Move the piece and clear it from the original position
                    to.copyPiece(from);
                    from.clearCell();
                    switchTurns();
                    updateGameStatus();
                }
            } else {
                lastActionCode = ACTION_INVALID_MOVE;
            }
            return lastActionCode;
        }

        return ACTION_INVALID_MOVE;
    }

    // this is only called for simulations. there is no error checking
    public void doMove(Move move) {
        move.getToCell().copyPiece(move.getFromCell());
        move.getFromCell().clearCell();
        if (move.getEatCell() != null) {
            move.getEatCell().clearCell();
        }
    }

    private boolean canDoSelfJump() {
        return GameActivity.gameParams.canSelfJump();
    }

    /**
     * Returns false as soon as any piece has a step or an eat; true also when the player has no
     * pieces at all.
     */
    private boolean cannotMoveAnyPieces(Player type) {
        boolean can = false;
        for (int row=0; row<CELL_COUNT; row++) {
            for (int col=0; col<CELL_COUNT; col++) {
                if (cells[row][col].isValid() && cells[row][col].getPiece() == type.getPieceType()) {

                    // See if we can do an normal move in any direction (8 directions)
                    for (int i=0; i<8; i++) {
                        int toRow = cells[row][col].getRow() + singleMoveRow[i];
                        int toCol = cells[row][col].getCol() + singleMoveCol[i];
                        if ((toRow >= 0) && (toCol >= 0) && (toRow < CELL_COUNT) && (toCol < CELL_COUNT) && checkValidMove(cells[row][col], cells[toRow][toCol], true)) {
                            return can;
                        }
                    }
                    // we return false, so we can jump (if we have pieces)

                    if (canEatMove(cells[row][col], null)) {
                        return can;
                    }
                }
            }
        }

        // this player can't move at all (all pieces are covered)
        return true;
    }

    private void updateGameStatus()
    {
        // see if anyone has won

        int whitesOnBoard = 0;
        int blacksOnBoard = 0;

        // check the corner scoring squares
        if (cells[0][0].isBlack() || cells[0][CELL_COUNT - 1].isBlack() ) {
            playerThatWon = Player.BLACK;
            gameStatus = STATUS_BLACK_HOME;
        }
        if (cells[CELL_COUNT - 1][0].isWhite() || cells[CELL_COUNT - 1][CELL_COUNT - 1].isWhite()) {
            playerThatWon = Player.WHITE;
            gameStatus = STATUS_WHITE_HOME;
        }

        // check for total number of pieces
        for (int r = 0; r< CELL_COUNT; r++) {
            for (int c = 0; c< CELL_COUNT; c++) {
                if (cells[r][c].isWhite()) {
                    whitesOnBoard++;
                } else if (cells[r][c].isBlack()) {
                    blacksOnBoard++;
                }
            }
        }

        if (whitesOnBoard < 5) {
            gameStatus = STATUS_NO_WHITES_LEFT;
            playerThatWon = Player.BLACK;
        } else if (blacksOnBoard < 5) {
            gameStatus = STATUS_NO_BLACKS_LEFT;
            playerThatWon = Player.WHITE;
        } else {

            // Check for win by lock-down
            if (cannotMoveAnyPieces(Player.WHITE)) {
                gameStatus = STATUS_NO_WHITE_MOVES;
                playerThatWon = Player.BLACK;
            } else if (cannotMoveAnyPieces(Player.BLACK)) {
                gameStatus = STATUS_NO_BLACK_MOVES;
                playerThatWon = Player.WHITE;
            }
        }

        // an extra possible win case: a piece stuck in its own corner without an eat
        if (((cells[0][0].isWhite() && !canEatMove(cells[0][0], null))||
            (cells[0][CELL_COUNT - 1].isWhite() && !canEatMove(cells[0][CELL_COUNT - 1], null)))) {
            playerThatWon = Player.BLACK;
            gameStatus = STATUS_WHITE_IN_OWN_CORNER;
        }

        if (((cells[CELL_COUNT - 1][0].isBlack() && !canEatMove(cells[CELL_COUNT - 1][0], null))||
            (cells[CELL_COUNT - 1][CELL_COUNT - 1].isBlack() && !canEatMove(cells[CELL_COUNT - 1][CELL_COUNT - 1], null)))) {
            playerThatWon = Player.WHITE;
            gameStatus = STATUS_BLACK_IN_OWN_CORNER;
        }
    }

    public void switchTurns()
    {
        // Clearing lastPosition ends any multi-eat chain before the listener is told.
        lastPosition = null;
        if (playerTurn == Player.WHITE) {
            playerTurn = Player.BLACK;
        } else {
            playerTurn = Player.WHITE;
        }
        if (mListener != null) {
            mListener.onTurnChanged();
        }
    }

    public boolean mustContinueTurn() {
        return (lastPosition != null);
    }

    public boolean canSelectPiece(BoardCell cell) {
        return cell != null && cell.isValid() && cell.getRow() < CELL_COUNT && cell.getCol() < CELL_COUNT && playerTurn.getPieceType() == cell.getPiece();
    }

    public int getGameStatus()
    {
        return gameStatus;
    }

    public boolean isGameOver()
    {
        // Relies on every non-active status being greater than STATUS_ACTIVE (0).
        return gameStatus > STATUS_ACTIVE;
    }

    public Player getPlayerThatWon()
    {
        return playerThatWon;
    }

    public Player getCurrentTurn()
    {
        return playerTurn;
    }

    public void debugBoard(int numberOfTabs) {

        if (Utils.LOG) {
            String header = new String();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i<numberOfTabs; i++) {
                header += "  ";
            }
            for (int row=0; row<CELL_COUNT; row++) {
                sb.setLength(0);
                sb.append(header);
                for (int col=0; col<CELL_COUNT; col++) {
                    sb.append(cells[row][col].debugString());
                }
                Utils.d(TAG, sb.toString());
            }
        }
    }

    /**
     * Tracks one side's back-and-forth moves; moveCount starts at -1 and rises only when a move
     * exactly reverses the previous one.
     */
    private class RepetitiveMove {
        BoardCell lastFrom;
        BoardCell lastTo;
        int moveCount = -1;

        public RepetitiveMove() {
        }
        boolean isRepetitiveMove(BoardCell from, BoardCell to) {
            // With a limit of 2, the reversal is blocked once moveCount reaches 4, that is after
            // five reversing moves in a row.
            return (lastFrom != null && lastFrom.equals(to) && lastTo.equals(from) && moveCount >= GameActivity.gameParams.getMaxRepetitiveMoves() * 2);
        }
        void setMove(BoardCell from, BoardCell to) {
            if (lastFrom != null && lastFrom.equals(to) && lastTo.equals(from)) {
                // we have a repeat
                moveCount++;
            } else {
                // this is a new direction
                moveCount = -1;
            }
            lastFrom = from;
            lastTo = to;
        }
        int getMoveCount()
        {
            return moveCount;
        }
    }

    void setRepetitiveMove(BoardCell from, BoardCell to) {
        // Any non-white piece, including an empty cell, uses the black tracker.
        if (from.isWhite()) {
            repetitiveMoveWhite.setMove(from, to);
        } else {
            repetitiveMoveBlack.setMove(from, to);
        }
    }

    boolean isRepetitiveMove(BoardCell from, BoardCell to) {
        if (from.isWhite()) {
            return repetitiveMoveWhite.isRepetitiveMove(from, to);
        } else {
            return repetitiveMoveBlack.isRepetitiveMove(from, to);
        }
    }

    public boolean isPossibleDraw() {
        // A draw is signalled once either side's streak passes the limit, before isRepetitiveMove
        // starts blocking at twice the limit.
        if (repetitiveMoveWhite.getMoveCount() > GameActivity.gameParams.getMaxRepetitiveMoves() || repetitiveMoveBlack.getMoveCount() > GameActivity.gameParams.getMaxRepetitiveMoves()) {
            return true;
        }
        return false;
    }

    public int getCapturedWhitesCount()
    {
        return capturedWhites;
    }
    public int getCapturedBlacksCount()
    {
        return capturedBlacks;
    }


}
