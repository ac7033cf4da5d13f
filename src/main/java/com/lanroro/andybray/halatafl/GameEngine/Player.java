/*
 * Names the two sides; each side maps to its opponent, to its piece code in BoardCell, and to a
 * display name.
 */
package com.lanroro.andybray.halatafl.GameEngine;

public enum Player {
    WHITE, BLACK;

    private String player;

    public Player getOpposite() {
        return (this == WHITE) ? BLACK : WHITE;
    }
    /**
     * Board cells are matched against this value to find the pieces of the side.
     */
    public int getPieceType() {
        return (this == WHITE) ? BoardCell.WHITE_PIECE : BoardCell.BLACK_PIECE;
    }
    public String toString() {
        return (this == WHITE) ? "White" : "Black";
    }
}
