/*
 * Exercises the board rules, the computer player and the board scorer through small positions
 * written as seven text rows. Each test builds a board with the board helper, plays moves through
 * doMove and compares the whole board as one slash-joined string from show, so a refused move can
 * be checked to leave every cell unchanged. Move lists become sorted labels such as "3,3>5,3x4,3"
 * (from, to and the eaten cell), so sets of moves compare whatever order the engine lists them in.
 * The static game parameters are rebuilt before each test, and several tests change the difficulty
 * or the self-jump option on them, which changes the moves offered and the search.
 */
package com.lanroro.andybray.halatafl;

import com.lanroro.andybray.halatafl.GameEngine.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.*;

import static com.lanroro.andybray.halatafl.GameEngine.GameBoard.*;
import static org.junit.Assert.*;

/** Rules of GameBoard, the AiPlayer and the BoardEvaluator. Row 0 is the hens' (white) side. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {

    /**
     * The board and the search read their options from the static GameActivity.gameParams, so the
     * parameters are rebuilt from the application for every test, and a self-jump or difficulty
     * change made in one test does not carry over to the next.
     */
    @Before
    public void setUp() {
        GameActivity.gameParams = new GameParam(RuntimeEnvironment.getApplication());
    }

    /** A board laid from 7 rows: W hen, B fox, . empty. */
    private static GameBoard board(String... rows) {
        // Given null here, the constructor still lays out the opening position (the first test
        // checks it), which the loop below overwrites cell by cell.
        GameBoard g = new GameBoard(null);
        // rows must hold CELL_COUNT strings of at least CELL_COUNT characters, or an index
        // exception is thrown; any character other than W or B leaves the cell empty.
        for (int r = 0; r < CELL_COUNT; r++)
            for (int c = 0; c < CELL_COUNT; c++) {
                BoardCell cell = g.getCell(r, c);
                // Clearing first matters: without it an opening piece would survive under a '.' in
                // the rows.
                cell.clearCell();
                if (rows[r].charAt(c) == 'W') cell.setToWhite();
                else if (rows[r].charAt(c) == 'B') cell.setToBlack();
            }
        return g;
    }

    /**
     * The reverse of board: W, B or '.' for each cell, with rows joined by '/', so two boards give
     * equal strings exactly when every cell holds the same piece.
     */
    private static String show(GameBoard g) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < CELL_COUNT; r++) {
            if (r > 0) sb.append('/');
            for (int c = 0; c < CELL_COUNT; c++)
                sb.append(g.getCell(r, c).isWhite() ? 'W' : g.getCell(r, c).isBlack() ? 'B' : '.');
        }
        return sb.toString();
    }

    private static String pos(BoardCell c) { return c.getRow() + "," + c.getCol(); }

    /**
     * The TreeSet sorts and merges the labels, so the result equals set(...) however
     * getAllAvailableMoves orders its list; an eat from 3,3 over 4,3 to 5,3 reads "3,3>5,3x4,3"
     * and a plain step has no x part.
     */
    private static Set<String> moves(List<Move> list) {
        Set<String> set = new TreeSet<>();
        for (Move m : list)
            set.add(pos(m.getFromCell()) + ">" + pos(m.getToCell()) + (m.getEatCell() == null ? "" : "x" + pos(m.getEatCell())));
        return set;
    }

    private static Set<String> set(String... s) { return new TreeSet<>(Arrays.asList(s)); }

    /**
     * Returns doMove's action code (ACTION_VALID_MOVE, ACTION_INVALID_MOVE or one of the eat
     * codes), which is what most asserts check.
     */
    private static int move(GameBoard g, int fr, int fc, int tr, int tc) {
        return g.doMove(g.getCell(fr, fc), g.getCell(tr, tc), false);
    }

    @Test
    public void openingLayoutFirstMovesAndRejectedMoves() {
        GameBoard g = new GameBoard(null);
        // Hens fill rows 0 to 2 and the right of row 3, foxes the left of row 3 and rows 4 to 6,
        // with the corners and the centre 3,3 empty; so only two hen moves, both into 3,3, are
        // offered at the start.
        String opening = ".WWWWW./WWWWWWW/WWWWWWW/BBB.WWW/BBBBBBB/BBBBBBB/.BBBBB.";
        assertEquals(opening, show(g));
        assertEquals(Player.WHITE, g.getCurrentTurn());
        // (0,1)->(0,0) and (0,5)->(0,6) are sideways steps into the hens' own corners.
        assertEquals(set("2,3>3,3", "3,4>3,3"), moves(g.getAllAvailableMoves(Player.WHITE)));

        assertEquals(ACTION_INVALID_MOVE, move(g, 2, 2, 3, 2));   // onto a fox
        assertEquals(ACTION_INVALID_MOVE, move(g, 0, 1, 0, 0));   // into the own corner
        // Neither refused move changes the board or passes the turn.
        assertEquals(opening, show(g));
        assertEquals(Player.WHITE, g.getCurrentTurn());

        assertEquals(ACTION_VALID_MOVE, move(g, 2, 3, 3, 3));
        String after = show(g);
        assertEquals(ACTION_INVALID_MOVE, move(g, 3, 3, 2, 3));   // a hen stepping backwards
        assertEquals(after, show(g));
        // After the one valid move the turn is with the foxes, and the refused hen move does not
        // change that.
        assertEquals(Player.BLACK, g.getCurrentTurn());
    }

    @Test
    public void eatsAreCompulsoryAndCounted() {
        // The lone hen at 3,3 has a fox in front and 5,3 empty behind it; the row 0 hens and this
        // hen also have plain steps, yet only the jump is listed, so eating is compulsory.
        GameBoard g = board(".WWWWW.", ".......", ".......", "...W...", "...B...", ".......", ".BBBBB.");
        assertEquals(set("3,3>5,3x4,3"), moves(g.getAllAvailableMoves(Player.WHITE)));
        String before = show(g);
        assertEquals(ACTION_INVALID_MOVE, move(g, 3, 3, 3, 4));   // a plain step instead of the eat
        assertEquals(before, show(g));

        // The eat returns ACTION_BLACK_EATEN rather than ACTION_VALID_MOVE, empties 4,3, counts
        // the fox and passes the turn, since the hen on 5,3 has nothing more to eat.
        assertEquals(ACTION_BLACK_EATEN, move(g, 3, 3, 5, 3));
        assertTrue(g.getCell(4, 3).isEmpty());
        assertTrue(g.getCell(5, 3).isWhite());
        assertEquals(1, g.getCapturedBlacksCount());
        assertEquals(Player.BLACK, g.getCurrentTurn());

        // The foxes' reply is forced the same way: the fox on 6,3 jumps the hen on 5,3 into the
        // now empty 4,3.
        assertEquals(set("6,3>4,3x5,3"), moves(g.getAllAvailableMoves(Player.BLACK)));
        assertEquals(ACTION_WHITE_EATEN, move(g, 6, 3, 4, 3));
        assertTrue(g.getCell(5, 3).isEmpty());
        assertEquals(1, g.getCapturedWhitesCount());
        assertEquals(Player.WHITE, g.getCurrentTurn());
    }

    @Test
    public void chainedEatKeepsTheTurnUntilNoEatIsLeft() {
        // The hen on 3,0 has a fox on 3,1 with 3,2 empty, and from 3,2 a second fox on 3,3 with
        // 3,4 empty, so one jump leads into another.
        GameBoard g = board(".WWWWW.", ".......", ".......", "WB.B...", ".......", ".......", ".BBBBB.");
        assertEquals(ACTION_BLACK_EATEN, move(g, 3, 0, 3, 2));
        // With a second eat open to the same hen, the turn stays with the hens and only that hen's
        // follow-up eat is offered.
        assertTrue(g.mustContinueTurn());
        assertEquals(Player.WHITE, g.getCurrentTurn());
        assertEquals(set("3,2>3,4x3,3"), moves(g.getAllAvailableMoves(Player.WHITE)));

        assertEquals(ACTION_BLACK_EATEN, move(g, 3, 2, 3, 4));
        // From 3,4 no fox is left to jump, so the chain ends and the turn passes.
        assertFalse(g.mustContinueTurn());
        assertEquals(Player.BLACK, g.getCurrentTurn());
        assertEquals(2, g.getCapturedBlacksCount());
    }

    @Test
    public void aNewGameAfterOneLeftMidChainOffersTheOpeningMoves() {
        // Leaves a chain pending so that startNewGame must clear the continue-turn state as well
        // as resetting the pieces.
        GameBoard g = board(".WWWWW.", ".......", ".......", "WB.B...", ".......", ".......", ".BBBBB.");
        move(g, 3, 0, 3, 2);
        assertTrue(g.mustContinueTurn());
        g.startNewGame();
        assertFalse(g.mustContinueTurn());
        assertEquals(set("2,3>3,3", "3,4>3,3"), moves(g.getAllAvailableMoves(Player.WHITE)));
    }

    @Test
    public void jumpsGoStraightAndSelfJumpsEatNothing() {
        // c5 to d3 over c4 is knight-shaped: refused, nothing eaten.
        GameBoard g = board(".WWWWW.", ".......", "..W....", "..B....", ".......", ".......", ".BBBBB.");
        String before = show(g);
        assertEquals(ACTION_INVALID_MOVE, move(g, 2, 2, 4, 3));
        assertEquals(before, show(g));

        // With the variation on, a hen may jump its own hen: never compulsory, nothing eaten.
        GameActivity.gameParams.setSelfJump(true);
        // Two hens stand in one column with 4,3 free, so under the variation the back hen may hop
        // the front one.
        g = board(".WWWWW.", ".......", "...W...", "...W...", ".......", ".......", ".BBBBB.");
        assertTrue(moves(g.getAllAvailableMoves(Player.WHITE)).contains("3,3>4,3"));
        // A self-jump does not count as an eat, so canPlayerEatAnything stays false and plain
        // steps stay allowed.
        assertFalse(g.canPlayerEatAnything(Player.WHITE));
        assertEquals(ACTION_VALID_MOVE, move(g, 2, 3, 4, 3));
        // Both hens remain, nothing is counted as captured, and the turn passes as after a plain
        // step.
        assertTrue(g.getCell(3, 3).isWhite());
        assertTrue(g.getCell(4, 3).isWhite());
        assertEquals(0, g.getCapturedBlacksCount());
        assertEquals(Player.BLACK, g.getCurrentTurn());
    }

    @Test
    public void repeatedShufflingSignalsADrawThenIsRefused() {
        // One hen on row 1 and one fox on row 5 step sideways between columns 3 and 2, each side
        // repeating the same two moves.
        GameBoard g = board(".WWWWW.", "...W...", ".......", ".......", ".......", "...B...", ".BBBBB.");
        for (int i = 1; i <= 8; i++) {
            // Odd rounds step from column 3 to 2, even rounds back from 2 to 3 (to = 5 - from), so
            // the position repeats every two rounds.
            int from = i % 2 == 1 ? 3 : 2, to = 5 - from;
            assertEquals("hen move " + i, ACTION_VALID_MOVE, move(g, 1, from, 1, to));
            // isPossibleDraw is still false after the fifth hen move and first turns true after
            // the sixth.
            if (i == 5) assertFalse(g.isPossibleDraw());
            if (i == 6) assertTrue(g.isPossibleDraw());
            assertEquals("fox move " + i, ACTION_VALID_MOVE, move(g, 5, from, 5, to));
        }
        String before = show(g);
        // After eight rounds the hen's next repeat is refused and leaves the board as it was.
        assertEquals(ACTION_INVALID_MOVE, move(g, 1, 3, 1, 2));   // the hen's 9th move
        assertEquals(before, show(g));
        g.startNewGame();   // a new game starts with no shuffling counted
        assertFalse(g.isPossibleDraw());
    }

    @Test
    public void everyWinStatusFromOneMove() {
        // Each case holds the expected status, the winner, the move as from row, from col, to row,
        // to col, the action code the move returns, then the seven board rows.
        Object[][] cases = {
            {STATUS_WHITE_HOME, Player.WHITE, new int[]{5, 0, 6, 0}, ACTION_VALID_MOVE,
                ".WWWWW.", ".......", ".......", ".BBBBB.", ".......", "W......", "......."},
            {STATUS_BLACK_HOME, Player.BLACK, new int[]{1, 0, 0, 0}, ACTION_VALID_MOVE,
                ".......", "B......", ".......", ".WWWWW.", ".......", ".......", ".BBBBB."},
            {STATUS_NO_WHITES_LEFT, Player.BLACK, new int[]{4, 3, 2, 3}, ACTION_WHITE_EATEN,
                ".WWWW..", ".......", ".......", "...W...", "...B...", ".......", ".BBBBB."},
            {STATUS_NO_BLACKS_LEFT, Player.WHITE, new int[]{2, 3, 4, 3}, ACTION_BLACK_EATEN,
                ".WWWWW.", ".......", "...W...", "...B...", ".......", ".......", ".BBBB.."},
            {STATUS_NO_WHITE_MOVES, Player.BLACK, new int[]{3, 3, 2, 3}, ACTION_VALID_MOVE,
                ".WWWWW.", ".BBBBB.", ".BB.BB.", "...B...", ".......", ".......", "......."},
            {STATUS_NO_BLACK_MOVES, Player.WHITE, new int[]{3, 3, 4, 3}, ACTION_VALID_MOVE,
                ".......", ".......", ".......", "...W...", ".WW.WW.", ".WWWWW.", ".BBBBB."},
            {STATUS_WHITE_IN_OWN_CORNER, Player.BLACK, new int[]{0, 2, 0, 0}, ACTION_BLACK_EATEN,
                ".BWWWW.", "....W..", ".......", ".......", ".......", ".......", ".BBBBB."},
            {STATUS_BLACK_IN_OWN_CORNER, Player.WHITE, new int[]{6, 2, 6, 0}, ACTION_WHITE_EATEN,
                ".WWWWW.", ".......", ".......", ".......", "....B..", ".......", ".WBBBB."},
        };
        for (Object[] c : cases) {
            String[] rows = new String[CELL_COUNT];
            // The board rows start at index 4 of each case, after status, winner, move and action.
            for (int r = 0; r < CELL_COUNT; r++) rows[r] = (String) c[4 + r];
            GameBoard g = board(rows);
            int[] m = (int[]) c[2];
            String name = "status " + c[0];
            // The case's status goes into every message, so a failure names the case that broke.
            assertEquals(name, c[3], move(g, m[0], m[1], m[2], m[3]));
            assertEquals(name, c[0], g.getGameStatus());
            assertTrue(name, g.isGameOver());
            assertEquals(name, c[1], g.getPlayerThatWon());
        }
    }

    @Test
    public void computerPlaysTheWinningMove() {
        // A hen on 5,0 is one step from the empty foxes' corner 6,0, which the search must find.
        GameBoard g = board(".WWWWW.", ".......", ".......", ".BBBBB.", ".......", "W......", ".......");
        String before = show(g);
        AiPlayer ai = new AiPlayer(g, AiPlayer.MEDIUM_DIFFICULTY);
        ai.getMoves(Player.WHITE);
        assertEquals(before, show(g));   // the search leaves the board as it was
        // Exactly one best move is kept, and getMove returns that same Move object, built on the
        // board's own cells.
        assertEquals(1, ai.getBestMoves().size());
        Move m = ai.getMove();
        assertSame(ai.getBestMoves().get(0).getMove(), m);
        assertSame(g.getCell(5, 0), m.getFromCell());
        assertSame(g.getCell(6, 0), m.getToCell());
        g.doMove(m.getFromCell(), m.getToCell(), true);
        assertEquals(STATUS_WHITE_HOME, g.getGameStatus());
    }

    @Test
    public void computerTakesTheEatAndContinuesTheChain() {
        // The fox on 5,1 can eat the hen on 4,1 and, landing on 3,1, can go on over 2,1 to 1,1 or
        // over 3,2 to 3,3.
        GameBoard g = board(".WWWWW.", ".......", ".W.....", "..W....", ".W.....", ".B.....", ".BBBBB.");
        // board leaves the hens to move, so the turn is switched without playing a hen move.
        g.switchTurns();   // foxes to move
        AiPlayer ai = new AiPlayer(g, AiPlayer.MEDIUM_DIFFICULTY);
        ai.getMoves(Player.BLACK);
        Move m = ai.getMove();
        assertEquals(set("5,1>3,1x4,1"), moves(Collections.singletonList(m)));
        assertEquals(ACTION_WHITE_EATEN, g.doMove(m.getFromCell(), m.getToCell(), true));
        // The fox on 3,1 still has eats, so the foxes keep the turn.
        assertTrue(g.mustContinueTurn());
        assertEquals(Player.BLACK, g.getCurrentTurn());

        ai.getMoves(Player.BLACK);   // as GameActivity does while the turn must continue: no clearMove
        assertFalse(ai.getBestMoves().isEmpty());
        // Whichever follow-up scores best, every kept move must start from the fox that just ate
        // and must be an eat.
        for (MoveWithScore s : ai.getBestMoves()) {
            assertSame(g.getCell(3, 1), s.getMove().getFromCell());
            assertNotNull(s.getMove().getEatCell());
        }
        m = ai.getMove();
        assertEquals(ACTION_WHITE_EATEN, g.doMove(m.getFromCell(), m.getToCell(), true));
        // Neither landing square, 1,1 or 3,3, has a further eat, so the chain ends.
        assertFalse(g.mustContinueTurn());
        assertEquals(Player.WHITE, g.getCurrentTurn());
    }

    /** The computer's equally best moves for the player, searched at the level. */
    private static Set<String> best(AiPlayer ai, int level, Player player) {
        // Sets the level on the shared parameters and clears the AiPlayer's chosen move before
        // searching, unlike the mid-chain search above, then labels every equally scored best
        // move.
        GameActivity.gameParams.setDifficultyLevel(level);
        ai.clearMove();
        ai.getMoves(player);
        List<Move> list = new ArrayList<>();
        for (MoveWithScore s : ai.getBestMoves()) list.add(s.getMove());
        return moves(list);
    }

    @Test
    public void computerKeepsOnlyTheTrulyBestMoves() {
        // f5-f4 gives the hens capture chances, but only its cut-off bound plus that bonus beats
        // d5-d4: the bonus is no reason to keep it.
        GameBoard g = board(".WWWWW.", "WWWWWWW", "W..WWWW", "B...B.W", "BBWBBBB", "BBB.BBB", ".BBBBB.");
        assertEquals(set("2,3>3,3"), best(new AiPlayer(g, AiPlayer.LOW_DIFFICULTY), AiPlayer.LOW_DIFFICULTY, Player.WHITE));

        // The fox stepping next to a hen is eaten in the hens' reply, which the search weighs.
        g = board("...W...", ".WWWWW.", ".......", "...B...", ".......", ".BBBBB.", ".......");
        // The fox on 3,3 stepping to 2,3 would stand beside the hen on 1,3 with 3,3 emptied behind
        // it.
        Set<String> fox = best(new AiPlayer(g, AiPlayer.LOW_DIFFICULTY), AiPlayer.LOW_DIFFICULTY, Player.BLACK);
        assertFalse(fox.toString(), fox.contains("3,3>2,3"));
        assertTrue(fox.toString(), fox.contains("3,3>3,2"));

        // A hen steps next to a fox; the fox must eat it and the hen behind eats twice into the
        // foxes' corner: the search sees that win for the side that just moved.
        g = board(".WWWW..", "W..WWWW", ".W....W", "...BB.W", "BB.....", "BBBB..B", ".B.BBB.");
        assertEquals(set("3,6>3,5"), best(new AiPlayer(g, AiPlayer.LOW_DIFFICULTY), AiPlayer.LOW_DIFFICULTY, Player.WHITE));

        // At Hard the table's bounds agree with the plain search.
        g = board(".WW.WW.", "WW..W.W", "WW.WWWW", "BB.WW.W", "BBBB.BB", "BBBBB.B", ".BBBB..");
        assertEquals(set("3,4>3,5"), best(new AiPlayer(g, AiPlayer.HIGH_DIFFICULTY), AiPlayer.HIGH_DIFFICULTY, Player.WHITE));
    }

    @Test
    public void computerAtHardChoosesAlikeWhateverItSearchedBefore() {
        // The same position met again is scored as before.
        GameBoard g = board(".WWWWW.", "W.WWWWW", "W....WW", "B.....W", "BB..BBB", "BB.BBBB", ".BBBBB.");
        AiPlayer ai = new AiPlayer(g, AiPlayer.HIGH_DIFFICULTY);
        Set<String> first = best(ai, AiPlayer.HIGH_DIFFICULTY, Player.WHITE);
        // Searching the same position twice with one AiPlayer must give the same best set as the
        // first search did.
        assertEquals(first, best(ai, AiPlayer.HIGH_DIFFICULTY, Player.WHITE));

        // Playing both sides, its choice for the foxes is a fresh search's.
        g = board("...W...", ".W.W...", ".W.BWWW", ".......", "W...B.B", "..B..B.", ".BB.BB.");
        ai = new AiPlayer(g, AiPlayer.HIGH_DIFFICULTY);
        // This first search, for the hens, is thrown away; the hens' eat from 1,3 over 2,3 to 3,3
        // is then played by hand.
        best(ai, AiPlayer.HIGH_DIFFICULTY, Player.WHITE);
        assertEquals(ACTION_BLACK_EATEN, move(g, 1, 3, 3, 3));
        // A new AiPlayer has searched nothing, so its answer is the reference that the reused one
        // must equal.
        assertEquals(best(new AiPlayer(g, AiPlayer.HIGH_DIFFICULTY), AiPlayer.HIGH_DIFFICULTY, Player.BLACK),
                best(ai, AiPlayer.HIGH_DIFFICULTY, Player.BLACK));
    }

    @Test
    public void computerMovesAtEachLevel() {
        int[] levels = {AiPlayer.LOW_DIFFICULTY, AiPlayer.MEDIUM_DIFFICULTY, AiPlayer.HIGH_DIFFICULTY};
        // Six runs cycle through the three levels twice, the second pass with the self-jump option
        // on.
        for (int run = 0; run < 6; run++) {
            int level = levels[run % 3];
            GameActivity.gameParams.setDifficultyLevel(level);
            GameActivity.gameParams.setSelfJump(run >= 3);   // then with the self-jump variation
            GameBoard g = new GameBoard(null);
            // After any first hen move the fox has one forced eat, which every level takes
            // without searching; two more moves give the foxes a real choice of three steps.
            move(g, 2, 3, 3, 3);
            // The fox on 4,3 eats the hen on 3,3, landing on 2,3; the hen on 1,3 then eats it back
            // to 3,3.
            move(g, 4, 3, 2, 3);
            move(g, 1, 3, 3, 3);
            // The two eats left 4,3 empty, so three foxes can step into it and no fox has an eat.
            assertEquals(set("4,2>4,3", "4,4>4,3", "5,3>4,3"), moves(g.getAllAvailableMoves(Player.BLACK)));
            String before = show(g);
            AiPlayer ai = new AiPlayer(g, level);
            ai.getMoves(Player.BLACK);
            assertEquals("level " + level, before, show(g));
            Move m = ai.getMove();
            boolean best = false;
            // Any kept best move may be chosen, so the choice is matched by identity against each
            // of them.
            for (MoveWithScore s : ai.getBestMoves()) best |= s.getMove() == m;
            assertTrue("level " + level, best);
            assertEquals("level " + level, ACTION_VALID_MOVE, g.doMove(m.getFromCell(), m.getToCell(), true));
            // A plain step ends the foxes' turn.
            assertEquals(Player.WHITE, g.getCurrentTurn());
        }
    }

    @Test
    public void evaluatorScoresAndHashes() throws Exception {
        GameBoard g = new GameBoard(null);
        // getDeclaredConstructor with setAccessible reaches a constructor the test cannot call
        // directly, giving an evaluator bound to this board.
        Constructor<BoardEvaluator> k = BoardEvaluator.class.getDeclaredConstructor(GameBoard.class);
        k.setAccessible(true);
        BoardEvaluator ev = k.newInstance(g);
        assertEquals(0, ev.evaluate(Player.WHITE));
        int opening = ev.getHashCode();

        move(g, 2, 3, 3, 3);
        // The scores are zero-sum: the hens' score is the negation of the foxes', checked here and
        // again after a fox is removed.
        assertEquals(-ev.evaluate(Player.BLACK), ev.evaluate(Player.WHITE));
        assertNotEquals(opening, ev.getHashCode());
        // Moving the hen straight back with doMove(Move) restores the opening cells, and the hash
        // returns to its opening value.
        g.doMove(new Move(g.getCell(3, 3), g.getCell(2, 3)));   // undo
        assertEquals(opening, ev.getHashCode());

        int hens = ev.evaluate(Player.WHITE);
        // clearCell removes a fox without any move, and the evaluator sees it at once: one fox
        // fewer raises the hens' score.
        g.getCell(5, 3).clearCell();   // one fox fewer
        assertTrue(ev.evaluate(Player.WHITE) > hens);
        assertEquals(-ev.evaluate(Player.BLACK), ev.evaluate(Player.WHITE));
    }
}
