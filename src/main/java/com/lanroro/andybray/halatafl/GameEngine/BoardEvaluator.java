package com.lanroro.andybray.halatafl.GameEngine;

import com.lanroro.andybray.halatafl.GameActivity;

import java.util.Random;

public class BoardEvaluator {
    protected static final String TAG = "BoardEvaluator"; // Tag for debug log messages.

    private static final boolean ZOBRIST_HASHING = true; // Zobrist hashing flag.
    /**
     * This array is static, so every new evaluator regenerates it. The fixed seed keeps the values
     * identical.
     */
    private static int[][][] zobristHashes;
    private GameBoard gameBoard;

    // Positional weight grid for white pieces.
    static final int[][] normalBoardWhiteWeighting =
            {{0, 2, 1, 0, 1, 2, 0},
                    {4, 3, 2, 1, 2, 3, 4},
                    {5, 4, 3, 2, 3, 4, 5},
                    {6, 5, 4, 3, 4, 5, 6},
                    {300, 300, 5, 4, 5, 300, 300},
                    {600, 600, 300, 5, 300, 600, 600},
                    {900, 600, 300, 6, 300, 600, 900}};

    // Positional weight grid for black pieces.
    static final int[][] normalBoardBlackWeighting =
            {{900, 600, 300, 6, 300, 600, 900},
                    {600, 600, 300, 5, 300, 600, 600},
                    {300, 300, 5, 4, 5, 300, 300},
                    {6, 5, 4, 3, 4, 5, 6},
                    {5, 4, 3, 2, 3, 4, 5},
                    {4, 3, 2, 1, 2, 3, 4},
                    {0, 2, 1, 0, 1, 2, 0}};

    BoardEvaluator(GameBoard gameBoard) {
        this.gameBoard = gameBoard;
        // The third index is 0 for empty, 1 for black and 2 for white, the same order getHashCode
        // uses.
        zobristHashes = new int[GameBoard.CELL_COUNT][GameBoard.CELL_COUNT][3];

        generateHashValues();
    }

    /**
     * Basic function to evaluate the total score of the pieces on the board for the player.
     *
     * @param playerID Player ID to maximise for.
     * @return int score needing maximising.
     */
    public int evaluate(Player playerID) {
        // Each side scores 200 per piece plus a positional weight. One white piece on row 6, col 0
        // is worth 1100 above the lowest difficulty.
        int whiteScore = 0;
        int blackScore = 0;

        for (int i = 0; i < GameBoard.CELL_COUNT; i++) {
            for (int j = 0; j < GameBoard.CELL_COUNT; j++) {
                if (gameBoard.getCell(i, j).isBlack()) {
                    blackScore += 200; // A black piece is always worth 200 points.
                    if (GameActivity.gameParams.getDifficultyLevel() != AiPlayer.LOW_DIFFICULTY) { // Above the lowest difficulty, add the positional weighting.
                        blackScore += normalBoardBlackWeighting[i][j];
                    }
                } else if (gameBoard.getCell(i, j).isWhite()) {
                    whiteScore += 200; // A white piece is also always worth 200 points.
                    if (GameActivity.gameParams.getDifficultyLevel() != AiPlayer.LOW_DIFFICULTY) { // Above the lowest difficulty, add the positional weighting.
                        whiteScore += normalBoardWhiteWeighting[i][j];
                    }
                }
            }
        }

        // The score is zero-sum. It is white minus black for WHITE and the negation otherwise, so
        // any other Player value scores from black's side.
        return ((playerID == Player.WHITE) ? whiteScore - blackScore : blackScore - whiteScore);
    }

    /**
     * Generates an array of pseudo-random hash numbers for each board position being empty, black or white.
     * Uses Java's pseudo-random number generator.
     */
    private void generateHashValues() {
        // Pseudo-random numbers with a fixed seed are used so that the same numbers are generated every time.
        Random zobristValueGen = new Random(45111); // Initialise the pseudo-random number generator with a seed for reproducibility.
        for (int i = 0; i < GameBoard.CELL_COUNT; i++) {
            for (int j = 0; j < GameBoard.CELL_COUNT; j++) {
                zobristHashes[i][j][0] = zobristValueGen.nextInt(); // No piece on the cell.
                zobristHashes[i][j][1] = zobristValueGen.nextInt(); // Black piece on the cell.
                zobristHashes[i][j][2] = zobristValueGen.nextInt(); // White piece on the cell.
            }
        }
    }

    /**
     * Generates a XOR hash code for the board position.
     * Based on Zobrist key hashing.
     *
     * @return int Hash code of the position.
     */
    public int getHashCode() {
        int hc = 0;

        for (int y = 0; y < GameBoard.CELL_COUNT; y++) {
            for (int x = 0; x < GameBoard.CELL_COUNT; x++) {
                int index;

                if (gameBoard.getCell(y, x).isBlack()) {
                    index = 1;
                } else if (gameBoard.getCell(y, x).isWhite()) {
                    index = 2;
                } else { // Empty cell.
                    index = 0;
                }

                // The first cell seeds hc directly. Because hc starts at 0, this equals XOR-ing it
                // in, and the result does not depend on the order of the cells.
                hc = (x == 0 && y == 0) ? zobristHashes[y][x][index] : hc ^ zobristHashes[y][x][index];
            }
        }

        return hc;
    }
}
