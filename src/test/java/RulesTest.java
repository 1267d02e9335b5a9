/*
 * Checks ChessGame's private isLegalMove and isChecked by reflection, on boards built square by
 * square. Before each test the opening position is set up and every square then set to 50, the
 * empty value. Only piece 0 is put back at [0][4] and piece 16 at [9][4]. Each test places the
 * pieces it needs with put. GameData's seat and checkDetection flag are reset too, because some
 * tests change them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The move rules and check detection of ChessGame, on boards laid out square by square. With seat 2
 * the view is not flipped, so screen and board coordinates are the same.
 */
public class RulesTest extends GameHarness {
    ChessGame game;
    byte[][] board;

    @Before
    public void emptyBoard() {
        GameData.selectedSeat = 2;
        GameData.checkDetection = false;
        // resetBoard allocates board before it is read and cleared here, which is why openingBoard
        // runs first.
        game = ChessGame.getInstance(null);
        openingBoard();
        board = (byte[][]) get(game, "board");
        for (byte[] row : board) {
            java.util.Arrays.fill(row, (byte) 50);
        }
        put(0, 0, 4);
        put(16, 9, 4);
    }

    void openingBoard() {
        set(game, "board", null);
        set(game, "rowMap", null);
        set(game, "colMap", null);
        game.resetBoard();
    }

    void put(int piece, int row, int col) {
        board[row][col] = (byte) piece;
    }

    boolean legal(int r1, int c1, int r2, int c2) {
        return (Boolean) call(game, "isLegalMove", (byte) r1, (byte) c1, (byte) r2, (byte) c2);
    }

    boolean checked(int side) {
        // Only the side varies. The four coordinate arguments are always 0 here.
        return (Boolean) call(game, "isChecked", (byte) side, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    @Test
    public void generalStepsInsideItsPalaceAndTakesAFacingGeneral() {
        // One straight step inside the palace is legal and a diagonal one is not. Piece 16 moved
        // to [7][3] cannot step out to [6][3].
        assertTrue(legal(9, 4, 8, 4));
        assertTrue(legal(9, 4, 9, 3));
        assertFalse(legal(9, 4, 8, 3));
        board[9][4] = 50;
        put(16, 7, 3);
        assertFalse("out of the palace", legal(7, 3, 6, 3));
        board[7][3] = 50;
        put(16, 9, 4);
        // On an open column one general may take the other. Piece 29 between them blocks this, and
        // it blocks seat 1 from the far end too until removed.
        assertTrue(legal(9, 4, 0, 4));
        put(29, 6, 4);
        assertFalse(legal(9, 4, 0, 4));
        GameData.selectedSeat = 1;
        assertFalse(legal(0, 4, 9, 4));
        board[6][4] = 50;
        assertTrue(legal(0, 4, 9, 4));
    }

    @Test
    public void seatTwosGeneralCannotFlyThroughPiecesFromTheOpening() {
        openingBoard();
        // In the opening position pieces stand between the generals for either seat.
        assertFalse(legal(9, 4, 0, 4));
        GameData.selectedSeat = 1;
        openingBoard();
        assertFalse(legal(9, 4, 0, 4));
    }

    @Test
    public void advisorAndElephantKeepToTheirGround() {
        // 17 steps diagonally in the palace but not out of it from [7][5]. 19 jumps two diagonally
        // unless the midpoint [8][3] is filled, and cannot cross from row 5 to row 3. Piece 3 at
        // [4][6] keeps to its own half in the same way.
        put(17, 9, 3);
        assertTrue(legal(9, 3, 8, 4));
        put(17, 7, 5);
        assertFalse(legal(7, 5, 6, 6));
        put(19, 9, 2);
        assertTrue(legal(9, 2, 7, 4));
        put(27, 8, 3);
        assertFalse(legal(9, 2, 7, 4));
        put(19, 5, 2);
        assertFalse(legal(5, 2, 3, 4));
        put(3, 4, 6);
        assertFalse(legal(4, 6, 6, 8));
        assertTrue(legal(4, 6, 2, 8));
    }

    @Test
    public void horseJumpsUnlessItsLegIsBlocked() {
        // From [5][5], 21 reaches [3][6] and [6][7] but not [4][6]. A piece on [4][5] or [5][6]
        // blocks each jump.
        put(21, 5, 5);
        assertTrue(legal(5, 5, 3, 6));
        assertTrue(legal(5, 5, 6, 7));
        assertFalse(legal(5, 5, 4, 6));
        put(11, 4, 5);
        assertFalse(legal(5, 5, 3, 6));
        put(11, 5, 6);
        assertFalse(legal(5, 5, 6, 7));
    }

    @Test
    public void rookRunsStraightAndCannonNeedsOneScreenToTake() {
        // Rook 23 slides along row 5 until 11 at [5][3], which it may take. Cannon 25 reaches
        // [2][1] freely but needs exactly one piece between to capture. With none it fails, 12 at
        // [4][1] allows it, and a second piece at [3][1] makes it fail again.
        put(23, 5, 0);
        assertTrue(legal(5, 0, 5, 8));
        assertFalse(legal(5, 0, 6, 1));
        put(11, 5, 3);
        assertFalse(legal(5, 0, 5, 8));
        assertTrue(legal(5, 0, 5, 3));
        put(25, 7, 1);
        assertTrue(legal(7, 1, 2, 1));
        put(9, 2, 1);
        assertFalse(legal(7, 1, 2, 1));
        put(12, 4, 1);
        assertTrue(legal(7, 1, 2, 1));
        put(13, 3, 1);
        assertFalse(legal(7, 1, 2, 1));
    }

    @Test
    public void soldierGoesSidewaysOnlyAfterTheRiverAndNeverBack() {
        // Soldier 27 only goes up on row 6 and may also go sideways on row 4. Soldier 11 goes
        // down, and only sideways once it is at row 6.
        put(27, 6, 2);
        assertTrue(legal(6, 2, 5, 2));
        assertFalse(legal(6, 2, 6, 3));
        assertFalse(legal(6, 2, 7, 2));
        put(27, 4, 6);
        assertTrue(legal(4, 6, 4, 7));
        assertTrue(legal(4, 6, 3, 6));
        assertFalse(legal(4, 6, 5, 6));
        put(11, 3, 0);
        assertTrue(legal(3, 0, 4, 0));
        assertFalse(legal(3, 0, 3, 1));
        put(11, 6, 8);
        assertTrue(legal(6, 8, 6, 7));
    }

    @Test
    public void eachAttackerGivesCheck() {
        // On the otherwise empty board the two generals face each other, which already counts as
        // check.
        assertTrue("facing generals", checked(1));
        put(29, 5, 4);
        assertFalse(checked(1));
        board[5][4] = 50;
        put(23, 6, 4);
        assertTrue("rook", checked(1));
        put(13, 3, 4);
        assertFalse(checked(1));
        put(25, 6, 4);
        assertTrue("cannon over a screen", checked(1));
        board[6][4] = 50;
        board[3][4] = 50;
        put(12, 4, 4);
        put(27, 1, 4);
        assertTrue("soldier", checked(1));
        board[1][4] = 50;
        put(21, 1, 2);
        assertTrue("horse", checked(1));
        put(11, 1, 3);
        assertFalse("horse with its leg blocked", checked(1));
        board[0][4] = 50;
        board[1][3] = 50;
        put(0, 2, 4);
        assertTrue("horse one row from a general on row 2", checked(1));
        // The generals are moved off their back rows, so the horse is checked against generals on
        // rows 2 and 7.
        board[9][4] = 50;
        put(16, 7, 4);
        put(5, 8, 6);
        assertTrue("horse one row from a general on row 7", checked(2));
    }

    @Test
    public void ownSoldiersNeverGiveCheck() {
        // 11 and 13 next to general 0, and 29 next to general 16, give no check to their own side.
        // 13 at [9][3] does give check to side 2.
        put(13, 1, 4);
        put(11, 0, 3);
        assertFalse(checked(1));
        put(29, 8, 4);
        assertFalse(checked(2));
        put(13, 9, 3);
        assertTrue(checked(2));
    }

    @Test
    public void checkDetectionRefusesAMoveIntoCheck() {
        // With seat 1, general 0 may step into rook 23's column at [0][3] until checkDetection is
        // on. [0][5] stays legal either way.
        put(23, 5, 3);
        put(13, 1, 4);
        GameData.selectedSeat = 1;
        assertTrue(legal(0, 4, 0, 3));
        GameData.checkDetection = true;
        assertFalse(legal(0, 4, 0, 3));
        assertTrue(legal(0, 4, 0, 5));
    }
}
