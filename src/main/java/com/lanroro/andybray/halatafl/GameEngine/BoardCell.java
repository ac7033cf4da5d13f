package com.lanroro.andybray.halatafl.GameEngine;

/**
 * A single cell of the game board.
 */
public class BoardCell {
    /**
     * NULL marks a position that is not part of the playable board; isNullCell() checks for it.
     */
    public enum CellType {NULL, NO_DIAGONAL_MOVE, DIAGONAL_MOVE, DIAGONAL_MOVE_SE, DIAGONAL_MOVE_SW};
    /**
     * Piece values are signed so that black and white are opposites, with zero meaning the cell is
     * empty.
     */
    public static final int BLACK_PIECE = -1;
    public static final int EMPTY_CELL = 0;
    public static final int WHITE_PIECE = 1;
    private int row;
    private int col;
    private boolean highlighted;
    private int piece;
    private Enum type = CellType.NULL;

    /**
     * Creates an empty, unhighlighted cell at the given position with the given type.
     */
    public BoardCell(int row, int col, Enum type) {
        highlighted = false;
        piece = EMPTY_CELL;
        this.row = row;
        this.col = col;
        this.type = type;
    }

    /**
     * Copy constructor.
     *
     * @param cell BoardCell to copy.
     */
    public BoardCell(BoardCell cell) {
        // A null source gives an empty NULL cell at (-1, -1), which isValid() then reports as
        // invalid.
        if (cell == null) {
            this.piece = EMPTY_CELL;
            this.highlighted = false;
            this.row = -1;
            this.col = -1;
            this.type = CellType.NULL;
        } else {
            this.piece = cell.piece;
            this.highlighted = cell.highlighted;
            this.row = cell.getRow();
            this.col = cell.getCol();
            this.type = cell.type;
        }
    }

    public void setType(Enum type) {
        this.type = type;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public void setHighlight(boolean state) {
        highlighted = state;
    }

    public boolean isHighlight() {
        return highlighted;
    }

    public boolean isNullCell() {
        return type == CellType.NULL;
    }

    public boolean canMoveDiagonally() {
        return type == CellType.DIAGONAL_MOVE;
    }

    public boolean canMoveDiagonallySW() {
        return type == CellType.DIAGONAL_MOVE_SW;
    }

    public boolean canMoveDiagonallySE() {
        return type == CellType.DIAGONAL_MOVE_SE;
    }

    public void setToBlack() {
        piece = BLACK_PIECE;
    }

    public void setToWhite() {
        piece = WHITE_PIECE;
    }

    public void clearCell() {
        highlighted = false;
        piece = EMPTY_CELL;
    }

    public int getPiece() {
        return piece;
    }

    public void setPiece(int p) {
        piece = p;
    }

    /**
     * Only the piece and highlight are copied, so this cell keeps its own position and type.
     */
    public void copyPiece(BoardCell b) {
        highlighted = b.highlighted;
        piece = b.piece;
    }

    public boolean isBlack() {
        return (piece == BLACK_PIECE) ? true : false;
    }

    public boolean isWhite() {
        return (piece == WHITE_PIECE) ? true : false;
    }

    public boolean isEmpty() {
        return (piece == EMPTY_CELL) ? true : false;
    }

    /**
     * Cells are equal by position alone, whatever their piece. This overloads rather than
     * overrides Object.equals, so hash-based collections do not use it.
     */
    public boolean equals(BoardCell b) {
        return ((this == b) || ((row == b.row) && (col == b.col))) ? true : false;
    }

    /**
     * Gets whether a cell has a valid (non-negative) position.
     *
     * @return boolean True if both row and column are non-negative.
     */
    public boolean isValid() {
        return ((row < 0) || (col < 0)) ? false : true;
    }

    /**
     * Gets whether a move has gone further than a given distance.
     *
     * @param to BoardCell Source cell to compare to.
     * @param d  int distance this cell must have moved more than for the function to return true.
     * @return boolean True if this cell is more than d moves from the source cell.
     */
    public boolean distanceMoreThan(BoardCell to, int d) {
        // This is true when either axis differs by more than d. From (3,3) to (1,4) with d=1 it is
        // true, because the row difference is 2.
        return ((row - to.row) > d || ((row - to.row) < -d) || (col - to.col) > d || ((col - to.col) < -d));
    }

    /**
     * Gets whether a move was equal to a given distance.
     *
     * @param to BoardCell Source cell to compare to.
     * @param d  int distance this cell must have moved equal to for the function to return true.
     * @return boolean True if this cell is equal to d moves from the source cell.
     */
    public boolean distanceMoved(BoardCell to, int d) {
        // This is true when either axis differs by exactly d, so with d=2 the move (3,3) to (1,5)
        // also matches.
        return (Math.abs(row - to.row) == d || (Math.abs(col - to.col) == d));
    }

    /**
     * Checks whether the row and column distances to the given cell are equal.
     *
     * @param to BoardCell to check against.
     * @return boolean True if the given move is diagonal.
     */
    public boolean isDiagonalMove(BoardCell to) {
        return (Math.abs(row - to.row) == Math.abs(col - to.col));
    }

    /**
     * Checks for the special case of a diagonal move and gets whether the board allows a diagonal move.
     *
     * @param to BoardCell to check against.
     * @return boolean True if the move is an allowed diagonal move.
     */
    public boolean isValidDiagonalMove(BoardCell to) {
        // r and c are signed offsets from the target to this cell. Their signs give the direction
        // that the SW and SE rules check.
        int r = row - to.row;
        int c = col - to.col;

        // Non-diagonal moves always pass here, so only diagonal moves are restricted by this
        // cell's type. SW allows moves where r and c have opposite signs, and SE allows moves
        // where they have the same sign.
        return (Math.abs(r) != Math.abs(c) || (type == CellType.DIAGONAL_MOVE) ||
                (type == CellType.DIAGONAL_MOVE_SW && ((r > 0 && c < 0) || (r < 0 && c > 0))) ||
                (type == CellType.DIAGONAL_MOVE_SE && ((r > 0 && c > 0) || (r < 0 && c < 0)))) ? true : false;
    }

    @Override
    public String toString() {
        // The column becomes a letter from 'a' and the row counts down from 7. Row 0, col 2 prints
        // "c7", and row 6 prints 1.
        return String.format("%s%c%d",
                isBlack() ? "Black " : (isWhite() ? "White " : ""),
                (char) (col + 'a'),
                GameBoard.CELL_COUNT - row);
    }

    public String debugString(){ return String.format("%s", isBlack() ? "[B]" : (isWhite() ? "[W]" : "[ ]")); }
}
