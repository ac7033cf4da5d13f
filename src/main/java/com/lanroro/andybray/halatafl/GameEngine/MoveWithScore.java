/*
 * Pairs a move with an integer score; only the move can be read back, and toString shows both.
 */
package com.lanroro.andybray.halatafl.GameEngine;

public class MoveWithScore {
    private Move move;
    private int score;

    public MoveWithScore(Move move, int score) {
        this.move = move;
        this.score = score;
    }

    public Move getMove() {
        return move;
    }

    @Override
    public String toString() {
        return move + " : " + score;
    }
}
