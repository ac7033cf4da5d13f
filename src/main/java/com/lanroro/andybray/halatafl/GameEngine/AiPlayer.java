package com.lanroro.andybray.halatafl.GameEngine;

import com.lanroro.andybray.halatafl.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Minimax search with alpha-beta pruning over a GameBoard that is mutated in place. Every doMove
 * is undone with restoreMove before trying the next move. maxDepth is the search depth and also
 * selects the difficulty.
 */
public class AiPlayer {
    private int maxDepth;
    private GameBoard gameBoard;
    private Move computerMove;
    private LinkedList<MoveWithScore> computerMoves;
    BoardEvaluator evaluator;
    private int pruned = 0;
    private int currDepthLimit;
    Random random = new Random();
    private long msTime;
    private int ttCount, nodeCount;
    private Player maxPlayer;

    public final static int LOW_DIFFICULTY = 0;
    public final static int MEDIUM_DIFFICULTY = 3;
    public final static int HIGH_DIFFICULTY = 5;

    // Set this to true to enable iterative deepening depth-first search.
    private final static boolean ITERATIVE_DEEPENING = false;

    // Transposition table is used only at high difficulty (set in the constructor).
    private static boolean USE_TT = false;

    private final static int WIN_SCORE = 100000;

    protected final static String TAG = "AiPlayer";

    // Transposition Table
    private HashMap<Integer, SearchNode> transpositionTable;
    /**
     * Bound type is relative to the alpha-beta window the node was searched in: UPPER means the
     * score is at most this value, LOWER means at least, and EXACT means exact.
     */
    class SearchNode {
        static final int EXACT=0, UPPER=1, LOWER=-1;
        int score;
        int depth;
        int type;
        public SearchNode(int score, int depth, int type) {
            this.score = score;
            this.depth = depth;
            this.type = type;
        }
    }

    public AiPlayer(GameBoard gameBoard, int depth) {
        maxDepth = depth;
        this.gameBoard = gameBoard;
        computerMove = null;
        computerMoves = new LinkedList<>();
        evaluator = new BoardEvaluator(this.gameBoard);

        // USE_TT is static, so the last constructed player decides for every instance.
        USE_TT = (depth == HIGH_DIFFICULTY);

        transpositionTable = new HashMap<>();
    }

    /**
     * Picks at random among the equally best moves, then caches the choice until clearMove is
     * called.
     */
    public Move getMove() {
        if (computerMove == null && computerMoves.size() > 0) {
            if (Utils.LOG) {
                Utils.d(TAG, maxPlayer.toString() + " " + Integer.toString(computerMoves.size()) + " best Moves:");
                for (MoveWithScore moveScore : computerMoves)
                    Utils.d(TAG, moveScore.toString());
                Utils.d(TAG, "In " + Long.toString(msTime) + " ms, pruned:" + Integer.toString(pruned) + ", " + Integer.toString(nodeCount) + " nodes searched");
            }
            computerMove = computerMoves.get(random.nextInt(computerMoves.size())).getMove();
        }

        return computerMove;
    }

    public List<MoveWithScore> getBestMoves() {
        return computerMoves;
    }

    public boolean hasMoves() {
        return computerMoves.size() > 0;
    }

    public void clearMove() {
        computerMove = null;
        computerMoves.clear();
    }

    /**
     * Fills computerMoves with the moves that share the top score. If the previous move ate a
     * piece, only continuations from its destination cell are searched, as in a chained capture.
     */
    public void getMoves(Player player) {
        // Table scores are from maxPlayer's side, so they are dropped when the side changes.
        if (player != maxPlayer)
            transpositionTable.clear();
        maxPlayer = player;
        long msStartTime = System.currentTimeMillis();
        ttCount = 0;
        nodeCount = 0;
        currDepthLimit = maxDepth;

        do {
            if (ITERATIVE_DEEPENING)
                if (currDepthLimit < maxDepth) ++currDepthLimit;

            int alpha = Integer.MIN_VALUE;
            int beta = Integer.MAX_VALUE;

            List<Move> availableMoves;
            if (computerMove == null || computerMove.getEatCell() == null || !computerMove.getEatCell().isValid()) {
                availableMoves = gameBoard.getAllAvailableMoves(player);
            }
            else {
                availableMoves = gameBoard.getAvailableMoves(computerMove.getToCell());
            }
            // This clears computerMove, so the capture check above must run first.
            clearMove();

            if (availableMoves.size() == 1) {
                // one move available, take it.
                computerMoves.add(new MoveWithScore(availableMoves.get(0), 0));
                return;
            }

            for (Move m : availableMoves) {
                Move saveMove = doMove(m);
                pruned = 0;

                if (gameBoard.hasWon(player)) {
                    // player win, no need to search any further
                    Utils.d(TAG, player.toString() + " has Won");
                    restoreMove(saveMove);
                    computerMoves.clear();
                    computerMoves.add(new MoveWithScore(new Move(m), WIN_SCORE));
                    return;
                }

                int score = 0;
                // A table entry narrows the window for this move only, not for its siblings.
                int moveAlpha = alpha, moveBeta = beta;
                Integer boardHash = 0;
                if (USE_TT) {
                    // If search node is found in transposition table, update score and bounds.
                    boardHash = evaluator.getHashCode();
                    if (transpositionTable.containsKey(boardHash)) {
                        SearchNode searchNode = transpositionTable.get(boardHash);
                        // Only entries stored at depth 0 are reused at the root.
                        if (searchNode != null && searchNode.depth == 0) {
                            if (searchNode.type == SearchNode.EXACT) {
                                score = searchNode.score;
                            } else if (searchNode.type == SearchNode.UPPER) {
                                moveBeta = Math.min(moveBeta, searchNode.score);
                            } else if (searchNode.type == SearchNode.LOWER) {
                                moveAlpha = Math.max(moveAlpha, searchNode.score);
                            }
                            // If alpha is greater than or equal to beta, take the stored score.
                            if (moveAlpha >= moveBeta) { // cut off
                                score = searchNode.score;
                            }
                        }
                    }
                }

                // A score of 0 counts as "not found", so a genuine 0 read from the table is
                // searched again.
                if (score == 0) {
                    // Score not found in transposition table, do alpha beta pruning search.
                    score = (gameBoard.countEatMoves(m.getToCell()) * 200);
                    // The child is searched in the window less this bonus, and from one below
                    // alpha, so a cut-off bound plus the bonus stays below alpha and a tie is exact.
                    int childAlpha = (moveAlpha == Integer.MIN_VALUE) ? moveAlpha : moveAlpha - score - 1;
                    // A capture that can keep capturing lets the same player move again at the
                    // same depth. Otherwise the turn passes to the opponent.
                    if (m.getEatCell() != null && m.getEatCell().isValid() && gameBoard.canEatMove(m.getToCell(), null)) {
                        score += alphaBetaPruning(0, childAlpha, moveBeta - score, player, m.getToCell());
                    } else {
                        score += alphaBetaPruning(0, childAlpha, moveBeta - score, player.getOpposite(), null);
                    }
                }
                else {
                    Utils.d(TAG, "TT search node found. Depth:" + Integer.toString(0) + ", score: " + Integer.toString(score));
                }
                restoreMove(saveMove);

                // Ties are kept so getMove can choose randomly among them. A strictly better score
                // discards the earlier candidates.
                if (score >= alpha) {
                    if (score > alpha) {
                        computerMoves.clear();
                    }
                    alpha = Math.max(score, alpha);

                    computerMoves.add(new MoveWithScore(new Move(m), score));
                }

                // Update transposition table, against the window this move was searched in.
                updateTranspositionTable(boardHash, score, moveAlpha, moveBeta, 0);
            }

        } while (ITERATIVE_DEEPENING && currDepthLimit != maxDepth);
        msTime = System.currentTimeMillis() - msStartTime;
    }

    /**
     * Scores are always from maxPlayer's side. depth counts full turns, and a continued capture
     * does not increase it.
     */
    private int alphaBetaPruning(int depth, int alpha, int beta, Player player, BoardCell fromCell) {
        int score;
        ++nodeCount;

        Integer boardHash = 0;
        if (USE_TT) {
            // If search node is found in transposition table, update score and bounds.
            boardHash = evaluator.getHashCode();
            if (transpositionTable.containsKey(boardHash)) {
                SearchNode searchNode = transpositionTable.get(boardHash);
                if (searchNode != null && searchNode.depth <= depth) {
                    // only reuse nodes stored at equal or lesser depth.
                    if (searchNode.type == SearchNode.EXACT) {
                        Utils.d(TAG, "TT search node found (EXACT): " + Integer.toString(boardHash) + ", depth:" + Integer.toString(depth) + ", score: " + Integer.toString(searchNode.score));
                        return searchNode.score;
                    }
                    else if (searchNode.type == SearchNode.UPPER) {
                        beta = Math.min(beta, searchNode.score);
                        Utils.d(TAG, "TT search node found (UPPER): " + Integer.toString(boardHash) + ", depth:" +Integer.toString(depth) + ", beta: " + Integer.toString(beta));
                    }
                    else if (searchNode.type == SearchNode.LOWER) {
                        alpha = Math.max(alpha, searchNode.score);
                        Utils.d(TAG, "TT search node found (LOWER): " + Integer.toString(boardHash) + ", depth:" +Integer.toString(depth) + ", alpha: " + Integer.toString(alpha));
                    }
                    // If alpha is greater than or equal to beta, set score and return.
                    if (alpha >= beta) { // cut off
                        Utils.d(TAG, "TT search node found (alpha>=beta): " + Integer.toString(boardHash) + ", depth:" +Integer.toString(depth) + ", score: " + Integer.toString(searchNode.score));
                        return searchNode.score;
                    }
                }
            }
        }
        // The window this node is searched in, for the bound type of its table entry.
        int searchAlpha = alpha, searchBeta = beta;

        if (gameBoard.hasWon(player)) {
            Utils.d(TAG, player.toString() + " has Won");
            if (player == maxPlayer) {
                score = WIN_SCORE;
            } else {
                score = -WIN_SCORE;
            }
        }
        else if (gameBoard.hasWon(player.getOpposite())) {
            // the other side has won, as by the move just made
            score = (player.getOpposite() == maxPlayer) ? WIN_SCORE : -WIN_SCORE;
        }
        else if (depth == currDepthLimit) {
            // At the depth limit, pending captures for the side to move next are resolved by
            // quiescence before the board is evaluated.
            if (gameBoard.canPlayerEatAnything(player)) {
                // search quiescence when there are eat moves available.
                // if no eat moves, cutoff search and do an evaluation of the board.
                score = quiescence(alpha,beta, player, fromCell);
            }
            else {
                score = evaluator.evaluate(maxPlayer);
            }
        }
        else {
            List<Move> availableMoves;
            if (fromCell == null) {
                availableMoves = gameBoard.getAllAvailableMoves(player);
            } else {
                availableMoves = gameBoard.getAvailableMoves(fromCell);
            }

            // no moves available, evaluate the board
            if (availableMoves.isEmpty()) {
                score = evaluator.evaluate(maxPlayer);
            } else {
                if (player == maxPlayer) { // MAX
                    score = Integer.MIN_VALUE;
                    for (Move m : availableMoves) {
                        Move saveMove = doMove(m);
                        int result = 0;
                        if (m.getEatCell() != null && m.getEatCell().isValid() && gameBoard.canEatMove(m.getToCell(), null)) {
                            result += alphaBetaPruning(depth, alpha, beta, player, m.getToCell());
                        } else {
                            // If this move cannot chain a capture, the turn passes and depth goes
                            // up by one.
                            result += alphaBetaPruning(depth + 1, alpha, beta, player.getOpposite(), null);
                        }
                        restoreMove(saveMove);
                        score = Math.max(result, score);
                        alpha = Math.max(score, alpha);
                        if (beta <= alpha) { // beta cut off
                            ++pruned;
                            break;
                        }
                    }
                } else { // MIN
                    score = Integer.MAX_VALUE;
                    for (Move m : availableMoves) {
                        Move saveMove = doMove(m);
                        int result = 0;
                        if (m.getEatCell() != null && m.getEatCell().isValid() && gameBoard.canEatMove(m.getToCell(), null)) {
                            result += alphaBetaPruning(depth, alpha, beta, player, m.getToCell());
                        } else {
                            result += alphaBetaPruning(depth + 1, alpha, beta, player.getOpposite(), null);
                        }

                        restoreMove(saveMove);
                        // Lowers beta as in standard MIN handling. Because the next two lines
                        // apply the same bound again, the first Math.min adds nothing.
                        beta = Math.min(beta, result);
                        score = Math.min(score, result);
                        beta = Math.min(score, beta);
                        if (beta <= alpha) { // beta cut off
                            ++pruned;
                            break;
                        }
                    }
                }

                // Update transposition table.
                updateTranspositionTable(boardHash, score, searchAlpha, searchBeta, depth);
            }
        }
        return score;
    }

    /**
     * Searches only capture moves until none remain, with no depth limit, so chains of captures
     * are fully resolved.
     */
    private int quiescence(int alpha, int beta, Player player, BoardCell fromCell) {
        int score;
        ++nodeCount;
        if (gameBoard.hasWon(player)) {
            Utils.d(TAG, player.toString() + " has Won");
            if (player == maxPlayer) {
                score = WIN_SCORE;
            } else {
                score = -WIN_SCORE;
            }
        }
        else if (gameBoard.hasWon(player.getOpposite())) {
            // the other side has won, as by the move just made
            score = (player.getOpposite() == maxPlayer) ? WIN_SCORE : -WIN_SCORE;
        }
        else {
            List<Move> availableMoves;
            if (fromCell == null) {
                availableMoves = gameBoard.getAllAvailableEatMoves(player);
            } else {
                availableMoves = gameBoard.getEatMoves(fromCell, null);
            }

            if (availableMoves.isEmpty()) {
                // return evaluation score
                score = evaluator.evaluate(maxPlayer);
            } else if (player == maxPlayer) { // MAX
                score = Integer.MIN_VALUE;
                for (Move m : availableMoves) {
                    Move saveMove = doMove(m);
                    int result = 0;
                    if (m.getEatCell() != null && m.getEatCell().isValid() && gameBoard.canEatMove(m.getToCell(), null)) {
                        result += quiescence(alpha, beta, player, m.getToCell());
                    } else {
                        result += quiescence(alpha, beta, player.getOpposite(), null);
                    }
                    restoreMove(saveMove);
                    score = Math.max(result, score);
                    alpha = Math.max(score, alpha);
                    if (beta <= alpha) { // beta cut off
                        ++pruned;
                        break;
                    }
                }
            } else { // MIN
                score = Integer.MAX_VALUE;
                for (Move m : availableMoves) {
                    Move saveMove = doMove(m);
                    int result = 0;
                    if (m.getEatCell() != null && m.getEatCell().isValid() && gameBoard.canEatMove(m.getToCell(), null)) {
                        result += quiescence(alpha, beta, player, m.getToCell());
                    } else {
                        result += quiescence(alpha, beta, player.getOpposite(), null);
                    }

                    restoreMove(saveMove);
                    beta = Math.min(beta, result);
                    score = Math.min(score, result);
                    beta = Math.min(score, beta);
                    if (beta <= alpha) { // beta cut off
                        ++pruned;
                        break;
                    }
                }
            }
        }
        return score;
    }

    private void updateTranspositionTable(int boardHash, int score, int alpha, int beta, int depth) {
        if (USE_TT) {
            // Update search node value in the transposition table
            SearchNode searchNode;
            // Compares against the window the node was searched in, before the search moved it.
            if (score <= alpha) {
                // exact value is less than or equal to alpha, it is an upper bound
                searchNode = new SearchNode(score, depth, SearchNode.UPPER);
            }
            else if (score >= beta) {
                // exact value is greater than or equal to beta, it is a lower bound
                searchNode = new SearchNode(score, depth, SearchNode.LOWER);
            }
            else {
                searchNode = new SearchNode(score, depth, SearchNode.EXACT);
            }
            transpositionTable.put(boardHash, searchNode);
        }
    }

    /**
     * Copies the three affected cells before moving, so restoreMove can put them back. Move
     * getEatCell must be non-null here, or the copy and restoreMove fail.
     */
    private Move doMove(Move m) {
        Move save = new Move(new BoardCell(m.getFromCell()), new BoardCell(m.getToCell()), new BoardCell(m.getEatCell()));
        gameBoard.doMove(m);
        return save;
    }

    private void restoreMove(Move move) {
        gameBoard.setCell(move.getFromCell().getRow(), move.getFromCell().getCol(), move.getFromCell());
        gameBoard.setCell(move.getToCell().getRow(), move.getToCell().getCol(), move.getToCell());
        gameBoard.setCell(move.getEatCell().getRow(), move.getEatCell().getCol(), move.getEatCell());
    }


}
