/*
 * Plays bob's side of the lobby and of whole games, while the opponent ann is simulated with
 * direct HTTP requests. start registers bob, registers and logs in ann, and logs bob in. Each test
 * continues from where the previous one left the game, so the methods run in name order. table
 * sends ann's table requests, and opponentSends and opponentHears keep ann's paging of the block
 * exchange in opponentPage and seenPage. startNewGame resets that paging and seats both players.
 * Board state is read and changed by reflection on ChessGame.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lobby and two-player jobs: this JVM's MIDlet plays seat 2 of table 0 in room 1 (table
 * number 4); the opponent on seat 1 is plain HTTP requests to the stand-in server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {
    /**
     * ann's user id, the last page number she has sent, and the last page she has seen.
     * startNewGame sets both counters back to 0 for every game.
     */
    static String opponent;
    static int opponentPage = 0;
    static int seenPage = 0;

    @BeforeClass
    public static void start() throws Exception {
        startGame();
        request("/RegServer/Game.reg", "11", "bob", "pw", 0, 2);
        opponent = opponent("ann");
        logIn("bob", "pw");
    }

    static String table(String type, Object... more) {
        // Every table request begins with ann's id, table number 4 and her seat 1, followed by the
        // given extra fields.
        Object[] fields = new Object[3 + more.length];
        fields[0] = opponent;
        fields[1] = 4;
        fields[2] = 1;
        System.arraycopy(more, 0, fields, 3, more.length);
        return request("/hall1/game.game", type, fields);
    }

    /** The opponent's next block: one page of items, as the client sends them. */
    static void opponentSends(String... items) {
        // The page number is incremented before use, so ann's pages in a game run 1, 2, 3 and so
        // on. The request also carries seenPage.
        StringBuilder block = new StringBuilder(GameServer.ll(++opponentPage));
        for (String item : items) {
            block.append(GameServer.ll(item));
        }
        table("32", 0, block, seenPage);
    }

    /** The opponent listens until the reply holds the text; the pages it saw are remembered. */
    static String opponentHears(String text) {
        String[] reply = new String[1];
        // Polls with request 31. The one-element array lets the lambda hand its last reply back
        // for the return.
        waitFor(text, () -> (reply[0] = table("31", seenPage)).contains(text));
        if (reply[0].startsWith("99")) {
            // Characters 4 and 5 give the length of the page number that starts at 6. For example,
            // "991101106MM2122" gives length 01 and page 1.
            seenPage = Integer.parseInt(reply[0].substring(6, 6 + Integer.parseInt(reply[0].substring(4, 6))));
        }
        return reply[0];
    }

    static ChessGame game() {
        return ChessGame.instance;
    }

    static byte[][] board() {
        return (byte[][]) get(game(), "board");
    }

    static void cursorTo(int row, int col) {
        // Rows are moved first, with -2 while the cursor is above the target and -1 while below.
        // Columns follow with -4 or -3, and each press waits for the loop, so the position read
        // next is current.
        while ((Byte) get(game(), "cursorRow") != row) {
            press((Byte) get(game(), "cursorRow") < row ? -2 : -1);
        }
        while ((Byte) get(game(), "cursorCol") != col) {
            press((Byte) get(game(), "cursorCol") < col ? -4 : -3);
        }
    }

    /** Both players get ready and the game opens with the opening position. */
    static void startNewGame() {
        waitForScreen(9);
        opponentPage = 0;
        seenPage = 0;
        // The last field is 1 here. In test05 the same request with 0 is used to read ann's score.
        request("/hall1/game.hall", "27", opponent, 4, 1, 1);
        waitFor("the seat", () -> GameData.seated && "ann".equals(GameData.footerList[0]));
        // Once bob is seated and ann's name shows, -6 starts the game. The wait lasts until screen
        // 11 has a canvas and a board.
        press(-6);
        waitFor("the game", () -> GameData.screenState == 11 && game().canvas != null && board() != null);
    }

    static void waitForRooms() {
        waitFor("the rooms", () -> GameData.screenState == 7 && GameData.roomCount == 4);
    }

    static void waitForSeats() {
        waitFor("the seats", () -> GameData.screenState == 8 && GameData.tableCount == 4 && !GameData.seated);
    }

    static void waitForServers() {
        waitFor("the servers", () -> GameData.screenState == 6 && GameData.serverCount > 0 && !GameData.inHall);
    }

    static void gameMenu(int item) {
        // -6 opens the game menu, -2 steps down item times and -6 selects. In the tests below,
        // item 1 flips the board, 2 offers a draw, 3 resigns, 4 toggles check detection and 5
        // quits.
        press(-6);
        for (int i = 0; i < item; i++) {
            press(-2);
        }
        press(-6);
    }

    @Test
    public void test01ServerListEntersTheHallAndBackReturnsToTheMenu() {
        press(-6);
        waitForRooms();
        press(-7);
        waitForServers();
        // The next server has more rooms than this one had, and its room grid draws them all.
        StringBuilder rooms = new StringBuilder("1").append(GameServer.ll(6));
        for (int i = 0; i < 6; i++) {
            rooms.append(GameServer.ll(i)).append(GameServer.ll(1)).append(GameServer.ll(0));
        }
        // Code 3 selects the room-list parser. The reply is "1" and the count 6, then three
        // length-prefixed fields per room, fed in directly without the server.
        assertTrue(new CommandHandler().dispatch((byte) 3, rooms.toString()));
        // paintRooms is private, so it is called by reflection with the Graphics of an off-screen
        // 128x128 image. The test passes if it draws all six rooms without throwing.
        call(canvas.hallScreen, "paintRooms", javax.microedition.lcdui.Image.createImage(128, 128).getGraphics());
        press(-7);
        waitForScreen(1);
        logIn("bob", "pw");
    }

    @Test
    public void test02RoomFillsTheSeatsAndBackLeavesTheHall() {
        press(-6);
        waitForRooms();
        // -4 then -6 enters the room with index 1.
        press(-4, -6);
        waitForSeats();
        assertEquals(1, GameData.roomIndex);
        press(-7);
        waitForRooms();
        press(-7);
        waitForServers();
    }

    @Test
    public void test03TakenSeatShowsCode81AndAFreeSeatOpensTheWaitingScreen() {
        press(-6);
        waitForRooms();
        press(-4, -6);
        waitForSeats();
        // ann takes seat 1 of table 4 over HTTP, so bob's -6 on that seat gets code 81. Moving one
        // seat on then gives bob seat 2 of table 4.
        assertEquals("1", request("/hall1/Game.hall", "25", opponent, 4, 1));
        press(-6);
        waitForMessage("81");
        press(-7);
        waitForSeats();
        press(-4, -6);
        waitForScreen(9);
        assertEquals(4, GameData.selectedTable);
        assertEquals(2, GameData.selectedSeat);
    }

    @Test
    public void test04WaitingShowsTheOpponentAndBackReturnsToTheSeats() {
        waitFor("the opponent's card", () -> "ann".equals(GameData.footerList[0]));
        press(-7);
        waitForSeats();
        press(-6);
        startNewGame();
        // ann sends the first move in test05, so after the start bob does not hold the turn.
        assertFalse((Boolean) get(game(), "myTurn"));
    }

    @Test
    public void test05MovesAreRelayedAnIllegalOneRefusedAndTakingTheGeneralEndsTheGame() {
        // Moves are MM plus from-row, from-col, to-row and to-col. 2124 takes the piece at [2][1]
        // to [2][4], leaving 50, the empty value, at [2][1].
        opponentSends("MM2124");
        waitFor("the opponent's move", () -> board()[2][4] == 9 && (Boolean) get(game(), "myTurn"));
        assertEquals(50, board()[2][1]);
        // bob moves [7][7] to [7][4], which ann must then hear as MM7774.
        cursorTo(7, 7);
        press(-5);
        cursorTo(7, 4);
        press(-5);
        assertTrue(opponentHears("MM7774").startsWith("99"));
        waitFor("our move to land", () -> board()[7][4] == 26);
        int marquee = (Integer) get(game(), "marqueeX");
        // The marquee must move within 3 s just from frames running.
        waitFor("the marquee to move", () -> (Integer) get(game(), "marqueeX") < marquee, 3000);

        opponentSends("MM3040");
        waitFor("the opponent's move", () -> board()[4][0] == 11 && (Boolean) get(game(), "myTurn"));
        // [9][0] to [8][1] is refused. invalidFlash is set, piece 23 stays where it was and bob
        // keeps the turn.
        cursorTo(9, 0);
        press(-5);
        cursorTo(8, 1);
        press(-5);
        assertTrue((Boolean) get(game(), "invalidFlash"));
        assertEquals(23, board()[9][0]);
        assertTrue((Boolean) get(game(), "myTurn"));

        // The column between our cannon and their general is cleared, leaving our soldier as the
        // cannon's screen.
        board()[3][4] = 50;
        board()[2][4] = 50;
        // The cannon at [7][4] takes the general at [0][4]. This ends in a win, lastResult 1, and
        // ann hears the move as MM7404.
        cursorTo(7, 4);
        press(-5);
        cursorTo(0, 4);
        press(-5);
        waitFor("the result", () -> GameData.screenState == 9 && GameData.lastResult == 1);
        opponentHears("MM7404");
        // ann reports the result with -5. After that, bob's score as seen in ann's seat reply
        // reaches 105.
        table("41", -5);
        waitFor("our score", () -> request("/hall1/game.hall", "27", opponent, 4, 1, 0).contains("积分105"));
    }

    @Test
    public void test06GameMenuFlipsTheBoardAndTogglesCheckDetection() {
        startNewGame();
        gameMenu(1);
        // rowMap[0] of 9 means the rows are shown flipped. A second flip brings it back to 0.
        assertEquals(9, ((byte[]) get(game(), "rowMap"))[0]);
        gameMenu(1);
        assertEquals(0, ((byte[]) get(game(), "rowMap"))[0]);
        boolean checks = GameData.checkDetection;
        gameMenu(4);
        assertEquals(!checks, GameData.checkDetection);
    }

    @Test
    public void test07ChatIsSentAndReceived() {
        // From the board, -7, -2 and -5 send the chat that ann hears as TT1. ann's TT3 reply must
        // then show as a pending TT command of chat type 3.
        press(-7, -2, -5);
        assertTrue(opponentHears("TT1").startsWith("99"));
        opponentSends("TT3");
        waitFor("the chat", () -> "TT".equals(get(game(), "pendingCommand")) && (Byte) get(game(), "chatType") == 3);
    }

    @Test
    public void test08DrawOfferRefusedThenAccepted() {
        // Waits until pendingRequest from test07's chat has cleared before using the game menu
        // again.
        waitFor("the chat to close", () -> !(Boolean) get(game(), "pendingRequest"));
        gameMenu(2);
        opponentHears("HH");
        // HX refuses the offer, so challengeReply becomes 0 and the offer closes. A second offer
        // answered with HL ends the game drawn, lastResult 2.
        opponentSends("HX");
        waitFor("the refusal", () -> (Byte) get(game(), "challengeReply") == 0);
        waitFor("the offer to close", () -> !(Boolean) get(game(), "challengeActive"));
        gameMenu(2);
        opponentHears("HH");
        opponentSends("HL");
        waitFor("the draw", () -> GameData.screenState == 9 && GameData.lastResult == 2);
        // ann reports the draw with 0.
        table("41", 0);
    }

    @Test
    public void test09ResignTellsTheOpponent() {
        startNewGame();
        gameMenu(3);
        waitFor("the result", () -> GameData.screenState == 9 && GameData.lastResult == 0);
        // bob resigns through the menu, and ann's listen reply starts with 88010012. ProtocolTest
        // parses that same reply as lastResult 0.
        assertTrue(opponentHears("88").startsWith("88010012"));
        table("41", 5);
    }

    @Test
    public void test10OpponentResigns() {
        startNewGame();
        // Request 40 resigns for ann. Its reply must be exactly "1010", and bob's game then ends
        // as a win.
        assertEquals("1010", table("40", 0));
        waitFor("the win", () -> GameData.screenState == 9 && GameData.lastResult == 1);
        table("41", -5);
    }

    @Test
    public void test11OpponentGoneShowsCode77AndReturnsToTheSeats() {
        startNewGame();
        // Request 42 drops ann from the table. bob gets code 77 and, after -7, the seats again.
        // ann then sits once more so test12 starts inside a game.
        assertEquals("1", table("42"));
        waitForMessage("77");
        press(-7);
        waitForSeats();
        assertEquals("1", request("/hall1/Game.hall", "25", opponent, 4, 1));
        press(-6);
        startNewGame();
    }

    @Test
    public void test12QuitGameReturnsToTheMenuAndTheOpponentHearsCode77() {
        gameMenu(5);
        waitForScreen(1);
        // Quitting from the game menu returns bob to screen 1. ann then hears code 77.
        opponentHears("77");
    }

    @Test
    public void test13Code94ReturnsToTheServers() {
        logIn("bob", "pw");
        String userId = CommandQueue.userId;
        // The next request goes out with user id "0" and gets code 94. The real id is put back
        // before leaving the message screen.
        CommandQueue.userId = "0";
        press(-6);
        waitForMessage("94");
        CommandQueue.userId = userId;
        press(-7);
        waitForServers();
    }
}
