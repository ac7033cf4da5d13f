package com.lanroro.andybray.halatafl.GameEngine;

/**
 * A move from one board cell to another. The eat cell is the jumped opponent piece, or null for a
 * plain step.
 */
public class Move {
    private BoardCell fromCell;
    private BoardCell toCell;
    private BoardCell eatCell;

    public Move(BoardCell from, BoardCell to) {
        // A plain step has no eat cell.
        this(from, to, null);
    }

    public Move(BoardCell from, BoardCell to, BoardCell eat) {
        fromCell = from;
        toCell = to;
        eatCell = eat;
    }

    /**
     * Keeps the same cells as the other move, so the copy still points at the board.
     */
    public Move(Move other) {
        this(other.fromCell, other.toCell, other.eatCell);
    }

    /**
     * Setting a cell turns the move into a jump over that cell; null makes it a plain step again.
     */
    public void setEatMove(BoardCell cell) {
        eatCell = cell;
    }

    public BoardCell getFromCell() {
        return fromCell;
    }

    public BoardCell getToCell() {
        return toCell;
    }

    public BoardCell getEatCell() {
        return eatCell;
    }

    @Override
    public String toString() {
        return fromCell + " to " + toCell + (eatCell != null ? " x " + eatCell : "");
    }
}
