/*
 * Feeds hand-made reply strings to CommandHandler.dispatch and checks what each parser writes into
 * GameData, CommandQueue and MenuScreen. The first argument chooses the parser by request code.
 * The string is the raw reply, mostly fields with two-digit length prefixes. Further tests cover
 * reading a reply that arrives in two chunks, URL encoding, the ad-text format, and how ChessGame
 * unpacks received blocks. Every test begins from the shared state that clear resets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

/** CommandHandler's reply parsers, the request encoding and the text and block formats. */
public class ProtocolTest extends GameHarness {
    /**
     * A fresh handler per test, since JUnit makes a new instance for each test method.
     */
    CommandHandler handler = new CommandHandler();

    @Before
    public void clear() {
        // GameData is static and outlives each test. Seat 2 is the default that the waiting and
        // block tests expect.
        GameData.responseCode = null;
        GameData.messageQueue.removeAllElements();
        GameData.receivedBlocks.removeAllElements();
        GameData.selectedSeat = 2;
    }

    @Test
    public void registerAndLogInRepliesAndTheirErrorCodes() {
        // A bare "1" is success for the register parser and is recorded as code 30. "001" gives
        // error code 01 from the characters after the first.
        assertTrue(handler.dispatch((byte) 0, "1"));
        assertEquals("30", GameData.responseCode);
        handler.dispatch((byte) 0, "001");
        assertEquals("01", GameData.responseCode);
        handler.dispatch((byte) 1, "002L2");
        assertEquals("L2", GameData.responseCode);
        // A login failure with an empty code falls back to L4.
        handler.dispatch((byte) 1, "002");
        assertEquals("L4", GameData.responseCode);
        // L5 also builds the message text, with the version and the download address taken from
        // the reply.
        handler.dispatch((byte) 1, "002L500" + "1.01" + "09" + "wap.x.com");
        assertEquals("L5", GameData.responseCode);
        assertEquals("游戏已升级至1.01版本,请在wap.x.com下载最新版本的游戏", MenuScreen.messageText);
        GameData.responseCode = null;
        // Success reply: 1, length 04 and user id 1002, then length 09 and the server-list URL.
        // Code 2 is queued and no response code is set.
        handler.dispatch((byte) 1, "104100209http://x/");
        assertEquals("1002", CommandQueue.userId);
        assertEquals("http://x/", GameData.serverListUrl);
        assertTrue(CommandQueue.containsCode((byte) 2));
        assertNull(GameData.responseCode);
    }

    @Test
    public void listParsersFillTheTablesOrKeepTheOldOnes() {
        // "1", then the count 2 as "012". Each server is then length-prefixed fields, for example
        // 01 "1", 05 "Hall1", 04 "h/1/" and a two-character player text.
        assertTrue(handler.dispatch((byte) 2, "1012" + "01105Hall104h/1/021人" + "01205Hall204h/2/020人"));
        assertEquals(2, GameData.serverCount);
        assertArrayEquals(new String[] {"h/1/", "h/2/"}, GameData.serverUrls);
        // A malformed list returns false and keeps the two URLs already stored.
        assertFalse(handler.dispatch((byte) 2, "1011" + "0x"));
        assertEquals(2, GameData.serverUrls.length);
        // Each room is three length-prefixed fields. The second, "011012013", yields roomTypes[1]
        // = 2 and roomPlayers[1] = 3.
        assertTrue(handler.dispatch((byte) 3, "1012" + "010010010" + "011012013"));
        assertEquals(2, GameData.roomCount);
        assertEquals(2, GameData.roomTypes[1]);
        assertEquals(3, GameData.roomPlayers[1]);
        // An avatar of -1 comes from the "02-1" fields of the right-hand side.
        assertTrue(handler.dispatch((byte) 5, "1011" + "010" + "03amy" + "011" + "013" + "011" + "02-1" + "010" + "02-1" + "010"));
        assertEquals("amy", GameData.leftNames[0]);
        assertEquals(3, GameData.leftAvatars[0]);
        assertEquals(-1, GameData.rightAvatars[0]);
        assertFalse(GameData.seated);
        // A reply starting with 0 carries its code after a two-digit length, here 94.
        handler.dispatch((byte) 4, "094");
        assertEquals("94", GameData.responseCode);
    }

    @Test
    public void waitingLabelsPutTheOwnSeatFirst() {
        // With seat 2, bob goes into the header list and amy into the footer. With seat 1 the two
        // swap, and readyConfirmed becomes true.
        handler.dispatch((byte) 9, "1" + "03amy0110120000011" + "03bob0100130000010");
        assertEquals("bob", GameData.headerList[0]);
        assertEquals("amy", GameData.footerList[0]);
        assertFalse(GameData.readyConfirmed);
        GameData.selectedSeat = 1;
        handler.dispatch((byte) 9, "1" + "03amy0110120000011" + "03bob0100130000010");
        assertTrue(GameData.readyConfirmed);
        assertEquals("amy", GameData.headerList[0]);
    }

    @Test
    public void listenAndSendRepliesCarryBlocksResignationsAndDrops() {
        // "00" is an empty listen reply and sets no code.
        handler.dispatch((byte) 10, "00");
        assertNull(GameData.responseCode);
        // For code 10, everything after the leading 99 is stored. For code 11 a leading status
        // character comes first, so "1991101106MM7172" stores "1101106MM7172".
        handler.dispatch((byte) 10, "991101106MM2122");
        assertEquals("1101106MM2122", GameData.receivedBlocks.elementAt(0));
        handler.dispatch((byte) 11, "1991101106MM7172");
        assertEquals("1101106MM7172", GameData.receivedBlocks.elementAt(1));
        // 88010011 gives lastResult 1, code 88 and a queued code 12. The send reply 188010012
        // gives lastResult 0.
        handler.dispatch((byte) 10, "88010011");
        assertEquals(1, GameData.lastResult);
        assertEquals("88", GameData.responseCode);
        assertTrue(CommandQueue.containsCode((byte) 12));
        handler.dispatch((byte) 11, "188010012");
        assertEquals(0, GameData.lastResult);
        handler.dispatch((byte) 10, "77");
        assertEquals("77", GameData.responseCode);
        // "00271" is 00 followed by a length-prefixed code 02 "71".
        handler.dispatch((byte) 10, "00271");
        assertEquals("71", GameData.responseCode);
        handler.dispatch((byte) 16, "1011");
        assertEquals(1, GameData.lastResult);
        handler.dispatch((byte) 6, "081");
        assertEquals("81", GameData.responseCode);
    }

    @Test
    public void adTextsApplyOnlyTheFlaggedPairs() {
        // Only the flagged pairs are applied. help gets version 2 with "0105hello" and welcome
        // gets 4 with "0105world", while cacheVersion keeps its 7.
        GameData.cacheVersion = 7;
        handler.dispatch((byte) 17, "1" + "003101" + "0012" + "00901" + "05hello" + "0013" + "000" + "0014" + "00901" + "05world");
        assertEquals(2, GameData.helpVersion);
        assertEquals("0105hello", GameData.helpData);
        assertEquals(7, GameData.cacheVersion);
        assertEquals(4, GameData.welcomeVersion);
        assertEquals("0105world", GameData.welcomeData);
        // A flagged pair with an empty text sets helpVersion to 5 and clears helpData.
        handler.dispatch((byte) 17, "1" + "003100" + "0015");
        assertEquals(5, GameData.helpVersion);
        assertEquals("", GameData.helpData);
    }

    @Test
    public void aReplyIsReadToItsEndWhenItComesInTwoChunks() throws Exception {
        String reply = "104100209http://x/";
        // The server writes five bytes, waits 300 ms and writes the rest. A reader that stopped
        // after the first chunk would return only "10410".
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 5);
            out.flush();
            sleep(300);
            out.write(body, 5, body.length - 5);
            out.close();
        });
        slow.start();
        ServerConnection connection = new ServerConnection();
        set(connection, "message", "12");
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/LoginServer/Game.login";
        assertEquals(reply, ((String) call(connection, "fetchResponse", url)).trim());
        slow.stop(0);
    }

    @Test
    public void urlEncodeKeepsSafeCharactersAndEscapesUtf8() {
        // Letters, digits and . _ - * are kept and a space becomes +. Everything else is
        // percent-encoded byte by byte from UTF-8, so é becomes %C3%A9.
        assertEquals("aZ09._-*+%3F%27%C3%A9%E4%B8%AD", ServerConnection.urlEncode("aZ09._-* ?'é中"));
    }

    @Test
    public void textDataParsesEntriesAndReportsABadLength() {
        GameData.parsedTexts = new String[3];
        // A two-digit count, then entries as two-digit length plus text. The third slot, beyond
        // the two entries given, ends up "". In "02xxHello" the length "xx" is not a number, so
        // the parser returns false and sets errorMessage.
        assertTrue(GameData.parseTextData("0305Hello03abc"));
        assertArrayEquals(new String[] {"Hello", "abc", ""}, GameData.parsedTexts);
        assertFalse(GameData.parseTextData("02xxHello"));
        assertEquals("GameData.parseADTxt error", GameData.errorMessage);
        GameData.helpData = "0102hi";
        // helpData holds a single entry, so the random pick can only be "hi".
        assertEquals("hi", GameData.pickRandomText((byte) 0));
    }

    @Test
    public void incomingBlocksAreQueuedOncePerPage() {
        ChessGame game = ChessGame.getInstance(null);
        Vector moves = (Vector) get(game, "pendingMoves");
        moves.removeAllElements();
        GameData.lastPageSeen = 0;
        // A block holding pages 1 and 2 queues both items in order and leaves lastPageSeen at 2.
        GameData.receivedBlocks.addElement("1101106MM2122" + "0901204TT3");
        call(game, "parseIncoming");
        assertEquals(2, moves.size());
        assertEquals("MM2122", moves.elementAt(0));
        assertEquals("TT3", moves.elementAt(1));
        assertEquals(2, GameData.lastPageSeen);
        // A repeat of page 2 is dropped and the malformed "bad" block adds nothing. receivedBlocks
        // is emptied either way.
        GameData.receivedBlocks.addElement("0901204TT3");
        GameData.receivedBlocks.addElement("bad");
        call(game, "parseIncoming");
        assertEquals(2, moves.size());
        assertTrue(GameData.receivedBlocks.isEmpty());
    }
}
