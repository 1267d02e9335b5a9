/*
 * Runs the lobby from server choice to the start of a match. tick polls the server through
 * CommandQueue, onKey moves cursors and sends join, seat or leave requests, and paint draws
 * whichever screen GameData.screenState selects. Within this class, screenState is set only by the
 * show methods, and each of them first loads its images through a resetXxxView method and re-arms
 * its once-only flags. The list data sits in static GameData arrays that this class reads and
 * clears but never fills, and the paint methods index them directly with the cursors kept here.
 * The slotX/slotY grid is cached between frames and must be dropped whenever the room or table
 * count it was built for changes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lobby flow over four screens, chosen by GameData.screenState: 6 server list (showServers), 7 room
 * grid (showRooms), 8 seat grid (showSeats), 9 waiting for the opponent (showWaiting). The *Sent
 * flags let each action enqueue once, even if its key is pressed again before the screen changes;
 * the matching show method clears them.
 */
public class HallScreen extends BaseScreen {
    /**
     * Supplies the font, the frame counter, the text drawing helpers and the other screens that
     * this one hands control to.
     */
    GameCanvas canvas;
    /**
     * Loaded by the resetXxxView methods through GameCanvas.ensureImage and set to null by
     * releaseImages. Draws from hallImage clip a small area and shift the image left, so only the
     * wanted part of it falls inside the clip.
     */
    private Image bgImage;
    private Image buttonImage;
    private Image hallImage;
    /**
     * Top-left corner of each room or table cell, where index i is room or table i; layoutSlots
     * fills both arrays on the first paint after they were nulled.
     */
    private int[] slotX;
    private int[] slotY;
    /**
     * Origin of the wrapped loading text. onKey moves textY by 10 while a loading view is shown,
     * and every resetXxxView except resetWaitView puts it back to 25, 33.
     */
    private int textX = 22;
    private int textY = 33;
    /**
     * Seat of the current table under the cursor, 1 or 2; it picks leftNames or rightNames and
     * becomes GameData.selectedSeat when a seat is taken.
     */
    private int side = 1;
    /**
     * Table under the cursor, recomputed as seatCursor / 2 after every key on the seat screen.
     */
    private int seatIndex = 0;
    /**
     * Room under the cursor, from 0 to roomCount - 1; it is copied to GameData.roomIndex when a
     * room is chosen.
     */
    private int roomCursor = 0;
    /**
     * Hint texts from GameData.pickRandomText; paintRooms and paintSeats show roomText, and
     * paintServers shows serverText, in their loading views.
     */
    private String roomText = "";
    private String serverText = "";
    private boolean joinSent = false;
    private boolean backSent = false;
    private boolean roomSent = false;
    private boolean exitSent = false;
    private boolean seatSent = false;
    private boolean leaveSent = false;
    private boolean pending = false;
    /**
     * Set by paintServers, paintRooms and paintSeats: true while their loading view is drawn,
     * which enables the text scroll keys at the end of onKey.
     */
    private boolean connecting = false;
    private Image headIcon;
    /**
     * Position over both seats of every table, from 0 to tableCount * 2 - 1: even values are left
     * seats and odd values are right seats.
     */
    private int seatCursor = 0;
    /**
     * Set when the player confirms on the waiting screen; paintWaiting copies it into
     * headerList[5] on each frame.
     */
    public boolean ready = false;
    private int frame;

    public HallScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Drops the images and the slot grid. The next show method reloads the images, and the next
     * paint rebuilds the grid from the current count.
     */
    public void releaseImages() {
        slotX = null;
        slotY = null;
        buttonImage = null;
        hallImage = null;
        bgImage = null;
        headIcon = null;
    }

    /**
     * Empties the server, room and seat lists in GameData; tick calls this before handing control
     * to the game.
     */
    public void clearState() {
        clearServerState();
        clearRoomState();
        clearSeatState();
    }

    /**
     * serverCount 0 makes paintServers show its loading view until a new list arrives.
     */
    public void clearServerState() {
        GameData.serverCount = 0;
        GameData.serverIds = null;
        GameData.serverNames = null;
        GameData.serverStates = null;
    }

    /**
     * Leaves roomCount as it is, while paintRooms indexes roomTypes whenever roomCount > 0; the
     * back key in handleRoomKey therefore also sets roomCount to 0.
     */
    public void clearRoomState() {
        GameData.roomIds = null;
        GameData.roomTypes = null;
        GameData.roomPlayers = null;
    }

    /**
     * tableCount 0 makes paintSeats and handleSeatKey ignore the nulled arrays until new seat data
     * arrives.
     */
    public void clearSeatState() {
        GameData.tableCount = 0;
        GameData.tableIds = null;
        GameData.leftAvatars = null;
        GameData.leftNames = null;
        GameData.leftReady = null;
        GameData.leftGenders = null;
        GameData.rightAvatars = null;
        GameData.rightNames = null;
        GameData.rightGenders = null;
        GameData.rightReady = null;
    }

    /**
     * Runs once per frame. A non-null responseCode takes priority over every lobby screen: it
     * drops all queued commands and hands over to the system info screen. Otherwise only the room,
     * seat and waiting screens poll, while the server screen waits for its list without queueing
     * anything.
     */
    public void tick() {
        try {
            if (GameData.responseCode != null) {
                releaseImages();
                // Queued commands are discarded, so none of them is sent after the switch away
                // from the lobby.
                CommandQueue.clearQueue();
                canvas.startScreen.showSystemInfo();
                return;
            }
            if (GameData.screenState == 6) {
                return;
            }
            if (GameData.screenState == 7) {
                // Polls every 100 frames, and only when the same code is neither queued nor the
                // command being sent, so requests never pile up.
                if (canvas.frameCount % 100 == 0 && !CommandQueue.containsCode((byte) 4) && GameData.currentCommand != 4) {
                    CommandQueue.enqueue((byte) 4);
                }
                return;
            }
            if (GameData.screenState == 8) {
                // Same polling rule every 50 frames, and it stops once a seat has been requested
                // (seated).
                if (canvas.frameCount % 50 == 0 && !CommandQueue.containsCode((byte) 5) && GameData.currentCommand != 5 && GameData.seated == false) {
                    CommandQueue.enqueue((byte) 5);
                }
                return;
            }
            if (GameData.screenState == 9) {

                // The game starts only when both readyConfirmed and footerList[5] == "1" hold. The
                // lobby images and lists are released before control passes to the game.
                if (GameData.readyConfirmed && GameData.footerList[5].equals("1")) {

                    this.releaseImages();
                    this.clearState();
                    // The new game object is stored on the canvas before startGame runs, after the
                    // lobby images and lists have already been dropped.
                    canvas.chessGame = ChessGame.getInstance(canvas);
                    canvas.chessGame.startGame();

                } else if (canvas.frameCount % 20 == 0 && !CommandQueue.containsCode((byte) 9)
                        && GameData.currentCommand != 9) {
                    // Until both conditions hold, code 9 is enqueued every 20 frames, under the
                    // same no-duplicate rule as the other polls.
                    CommandQueue.enqueue((byte) 9);
                }
                return;
            }

        } catch (Exception e) {
            // Exceptions, such as a null footerList[5], are swallowed, so the next frame simply
            // tries again.
            return;
        }
    }

    /**
     * Hands the key to the handler of the current screen. A handler may change screenState, but
     * the key is not dispatched a second time to the new screen.
     */
    public void onKey(int keyCode) {
        if (GameData.screenState == 6) {
            handleServerKey(keyCode);
        } else if (GameData.screenState == 7) {
            handleRoomKey(keyCode);
        } else if (GameData.screenState == 8) {
            handleSeatKey(keyCode);
        } else if (GameData.screenState == 9) {
            handleWaitKey(keyCode);
        }

        if (connecting) {
            switch (keyCode) {
                // -2 moves the text up by 10 pixels and -1 moves it down by 10; -1 then falls
                // through to default, which only returns.
                case -2:
                    textY -= 10;
                    return;
                case -1:
                    textY += 10;
                default:
                    return;
            }
        }

    }

    /**
     * On the server screen, -6 switches to the room screen and enqueues code 3, -2 and -1 move
     * serverIndex with wrap-around, and -7 returns to the main menu.
     */
    private void handleServerKey(int keyCode) {
        // Selection keys work only once the list has entries (serverCount) and no hall is entered.
        // The back key is handled in both branches, so it also works while connecting.
        if (GameData.serverCount > 0 && !GameData.inHall) {
            switch (keyCode) {
                case -6:
                    if (!GameData.inHall && !joinSent) {
                        // Clearing the list before showRooms means that a later showServers shows
                        // the loading view until a fresh list arrives.
                        clearServerState();
                        showRooms();
                        CommandQueue.enqueue((byte) 3);
                        joinSent = true;
                    }
                    break;
                case -2:
                    ++GameData.serverIndex;
                    // serverIndex wraps within 0..serverCount-1. For example, with 4 servers, 3 + 1
                    // becomes 0.
                    if (GameData.serverIndex >= GameData.serverCount) {
                        GameData.serverIndex = 0;
                    }
                    break;
                case -1:
                    --GameData.serverIndex;
                    // Wraps the other way: with 4 servers, 0 - 1 becomes 3.
                    if (GameData.serverIndex < 0) {
                        GameData.serverIndex = GameData.serverCount - 1;
                    }
            }

            if (keyCode == -7 && !backSent) {
                releaseImages();
                canvas.startScreen.showMainMenu();
                backSent = true;
            }
        } else if (keyCode == -7 && !backSent) {
            releaseImages();
            canvas.startScreen.showMainMenu();
            backSent = true;
            return;
        }

    }

    /**
     * On the room screen, -6 opens the room under roomCursor, -4 and -3 step by one room with
     * wrap-around, -2 and -1 step by a row, and -7 goes back to the server list. The -7 case sits
     * outside the roomCount check, so it still works while the room list is loading.
     */
    private void handleRoomKey(int keyCode) {
        // Row moves of ±3 match the 3 columns in paintRooms, and they
        // jump to 0 or to the last room instead of wrapping by modulo.
        if (GameData.roomCount > 0) {
            switch (keyCode) {
                case -6:
                    if (!roomSent) {
                        GameData.roomIndex = roomCursor;
                        GameData.tableCount = 0;
                        // The grid was laid out for rooms. Clearing it makes paintSeats rebuild it
                        // with the seat geometry and the count in GameData.tableCount.
                        slotX = null;
                        slotY = null;
                        CommandQueue.enqueue((byte) 5);
                        showSeats();
                        roomSent = true;
                    }
                    break;
                case -4:
                    ++roomCursor;
                    if (roomCursor > GameData.roomCount - 1) {
                        roomCursor = 0;
                    }
                    break;
                case -3:
                    --roomCursor;
                    if (roomCursor < 0) {
                        roomCursor = GameData.roomCount - 1;
                    }
                    break;
                case -2:
                    roomCursor += 3;
                    // With 8 rooms, cursor 6 + 3 = 9 is past the end and goes to 0 rather than to
                    // 1.
                    if (roomCursor > GameData.roomCount - 1) {
                        roomCursor = 0;
                    }
                    break;
                case -1:
                    roomCursor -= 3;
                    // With 8 rooms, cursor 1 - 3 = -2 goes to 7, the last room.
                    if (roomCursor < 0) {
                        roomCursor = GameData.roomCount - 1;
                    }
            }
        }

        switch (keyCode) {
            case -7:
                if (!exitSent) {
                    clearRoomState();
                    // Codes 13 and then 2 are enqueued, in that order, before the switch to the
                    // server screen.
                    CommandQueue.enqueue((byte) 13);
                    CommandQueue.enqueue((byte) 2);
                    showServers();
                    // roomCount is zeroed and the slot grid dropped, so the next room list is laid
                    // out afresh and the loading view shows until it arrives.
                    GameData.roomIndex = -1;
                    slotX = null;
                    slotY = null;
                    GameData.roomCount = 0;
                    exitSent = true;
                    return;
                }
            default:
        }
    }

    /**
     * On the seat screen, -6 takes the seat under the cursor, -4/-3 step across seats, -2/-1 step
     * by a row, and -7 returns to the room list. None of these keys does anything while tableCount
     * is 0.
     */
    private void handleSeatKey(int keyCode) {
        if (GameData.tableCount > 0) {
            switch (keyCode) {
                case -6:
                    if (!GameData.seated && !seatSent) {
                        GameData.seated = true;
                        // Flattens the room and table into one number. For example, roomIndex 2,
                        // roomCount 9 and seatIndex 3 give 2 * 9 + 3 = 21.
                        GameData.selectedTable = GameData.roomIndex * GameData.roomCount + seatIndex;
                        GameData.selectedSeat = side;
                        CommandQueue.enqueue((byte) 6);
                        showWaiting();
                        seatSent = true;
                    }
                    break;
                case -4:
                    // side flips between 1 and 2 on every single step, just as the parity of
                    // seatCursor does, so odd seatCursor values go with side 2.
                    side = side % 2 + 1;
                    ++seatCursor;
                    if (seatCursor > GameData.tableCount * 2 - 1) {
                        seatCursor = 0;
                    }
                    break;
                case -3:
                    side = side % 2 + 1;
                    --seatCursor;
                    if (seatCursor < 0) {
                        seatCursor = GameData.tableCount * 2 - 1;
                    }
                    break;
                case -2:
                    // +4 is two tables, one row of the two-column seat grid. With 5 tables (cursor
                    // 0..9), 7 + 4 = 11 wraps to 0, the left seat of table 0, and side becomes 1.
                    seatCursor += 4;
                    if (seatCursor > GameData.tableCount * 2 - 1) {
                        seatCursor = 0;
                        if (side == 2) {
                            side = 1;
                        }
                    }
                    break;
                case -1:
                    seatCursor -= 4;
                    // With 5 tables, 2 - 4 = -2 wraps to 9, the right seat of table 4, and side
                    // becomes 2.
                    if (seatCursor < 0) {
                        seatCursor = GameData.tableCount * 2 - 1;
                        if (side == 1) {
                            side = 2;
                        }
                    }
            }

            // Each table has two seats, so the cursor walks over twice as many positions.
            seatIndex = seatCursor / 2;

            switch (keyCode) {
                case -7:
                    if (!leaveSent) {
                        releaseImages();
                        // Leaving the room: code 4 is enqueued, the chosen table and seat are
                        // reset to -1, the ready flag and the opponent card are cleared, and the
                        // grid is dropped so the room list can lay out its own cells.
                        CommandQueue.enqueue((byte) 4);
                        GameData.roomIndex = -1;
                        showRooms();
                        GameData.selectedTable = -1;
                        GameData.selectedSeat = -1;
                        GameData.headerList[5] = "0";
                        GameData.footerList[0] = null;
                        leaveSent = true;
                        slotX = null;
                        slotY = null;
                    }
            }
        }
    }

    /**
     * Acts only after a seat was requested (seated). Keys 8 and -6 mark the player as ready, while
     * -7 clears both ready flags and the opponent card, then returns to the seat screen and
     * enqueues code 5 for a fresh table list.
     */
    private void handleWaitKey(int keyCode) {
        if (!GameData.seated) {
            return;
        } else {
            switch (keyCode) {
                case 8:
                case -6:
                    // headerList[5] is the player's own ready flag, which drawLeftCard and
                    // drawRightCard test for "1"; lastResult -1 makes paintWaiting show its
                    // default image in place of an earlier result.
                    GameData.headerList[5] = "1";
                    ready = true;
                    GameData.lastResult = -1;
                    return;
                case -7:
                default:
                    if (keyCode == -7) {
                        GameData.lastResult = -1;
                        GameData.headerList[5] = "0";
                        GameData.footerList[5] = "0";
                        GameData.footerList[0] = null;
                        ready = false;
                        releaseImages();
                        // tableCount 0 makes paintSeats show the loading view until new seat data
                        // arrives.
                        GameData.tableCount = 0;
                        CommandQueue.enqueue((byte) 5);
                        showSeats();
                        leaveSent = false;
                    }

            }
        }
    }

    /**
     * Draws the current screen, then the two corner buttons from button.png, each clipped to a
     * 29x16 area. Any exception, such as drawing an image nulled by releaseImages, ends the frame
     * without drawing the rest.
     */
    public void paint(Graphics g) {
        try {
            if (GameData.screenState == 6) {
                paintServers(g);
            } else if (GameData.screenState == 7) {
                paintRooms(g);
            } else if (GameData.screenState == 8) {
                paintSeats(g);
            } else if (GameData.screenState == 9) {
                paintWaiting(g);
            }

            g.setClip(1, 111, 29, 16);
            // The same image is drawn at a different vertical offset for each corner, so the two
            // clips show different parts of it.
            g.drawImage(buttonImage, 1, 47, 0);
            g.setClip(99, 111, 29, 16);
            g.drawImage(buttonImage, 99, 31, 0);

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads each image only if it is not already held and moves serverIndex back to the first
     * entry. It also empties the canvas's wrappedLines vector, creating it first if it is null.
     */
    private void resetServerView() {
        GameData.serverIndex = 0;
        textX = 25;
        textY = 33;
        bgImage = GameCanvas.ensureImage(bgImage, "/hall/bg.png");
        hallImage = GameCanvas.ensureImage(hallImage, "/hall/hall.png");
        buttonImage = GameCanvas.ensureImage(buttonImage, "/button/button.png");
        if (canvas.wrappedLines == null) {
            canvas.wrappedLines = new Vector();
        }

        canvas.wrappedLines.removeAllElements();
    }

    /**
     * Same steps as resetServerView, for the room screen: roomIndex -1 means no room is chosen,
     * and the cursor goes back to room 0.
     */
    private void resetRoomView() {
        GameData.roomIndex = -1;
        textX = 25;
        textY = 33;
        roomCursor = 0;
        bgImage = GameCanvas.ensureImage(bgImage, "/hall/bg.png");
        hallImage = GameCanvas.ensureImage(hallImage, "/hall/hall.png");
        buttonImage = GameCanvas.ensureImage(buttonImage, "/button/button.png");
        if (canvas.wrappedLines == null) {
            canvas.wrappedLines = new Vector();
        }

        canvas.wrappedLines.removeAllElements();
    }

    /**
     * Also loads headIcon for the avatars, while side and seatCursor keep their values from the
     * previous visit.
     */
    private void resetSeatView() {
        textX = 25;
        textY = 33;
        bgImage = GameCanvas.ensureImage(bgImage, "/hall/bg.png");
        hallImage = GameCanvas.ensureImage(hallImage, "/hall/hall.png");
        headIcon = GameCanvas.ensureImage(headIcon, "/hall/headicon.png");
        buttonImage = GameCanvas.ensureImage(buttonImage, "/button/button.png");
        if (canvas.wrappedLines == null) {
            canvas.wrappedLines = new Vector();
        }

        canvas.wrappedLines.removeAllElements();
    }

    /**
     * Clears both ready flags at the start of each wait, leaving textX, textY and wrappedLines as
     * they are.
     */
    private void resetWaitView() {
        bgImage = GameCanvas.ensureImage(bgImage, "/hall/bg.png");
        hallImage = GameCanvas.ensureImage(hallImage, "/hall/hall.png");
        headIcon = GameCanvas.ensureImage(headIcon, "/hall/headicon.png");
        buttonImage = GameCanvas.ensureImage(buttonImage, "/button/button.png");
        frame = 0;
        GameData.headerList[5] = "0";
        GameData.footerList[5] = "0";
        ready = false;
    }

    /**
     * Enters the server screen and re-arms the join and back keys; a fixed welcome text is used
     * when pickRandomText returns only whitespace.
     */
    public void showServers() {
        canvas.startScreen.beginScreenChange();
        resetServerView();
        GameData.screenState = 6;
        canvas.scene = canvas.hallScreen;
        serverText = GameData.pickRandomText((byte) 1);
        if (serverText.trim().equals("")) {
            serverText = "\u6b22\u8fce\u8fdb\u5165Example\u7684\u6e38\u620f\u4e16\u754c!";
        }

        joinSent = false;
        backSent = false;
    }

    /**
     * Resets lastResult to -1 and re-arms the room and exit keys before the room list arrives.
     */
    public void showRooms() {
        canvas.startScreen.beginScreenChange();
        GameData.lastResult = -1;
        resetRoomView();
        GameData.screenState = 7;
        canvas.scene = canvas.hallScreen;
        roomText = GameData.pickRandomText((byte) 0);
        roomSent = false;
        exitSent = false;
    }

    /**
     * Re-arms the seat and leave keys; exitSent is reset here as well, although only the room
     * screen reads it.
     */
    public void showSeats() {
        canvas.startScreen.beginScreenChange();
        resetSeatView();
        GameData.screenState = 8;
        canvas.scene = canvas.hallScreen;
        roomText = GameData.pickRandomText((byte) 0);
        seatSent = false;
        leaveSent = false;
        exitSent = false;
    }

    /**
     * connecting is cleared here because paintWaiting never sets it, so the text scroll keys stay
     * off on this screen.
     */
    public void showWaiting() {
        connecting = false;
        canvas.startScreen.beginScreenChange();
        resetWaitView();
        GameData.screenState = 9;
        canvas.scene = canvas.hallScreen;
    }

    /**
     * Either lists every server with its state and puts a cursor at serverIndex, or, while the
     * list is empty or a hall is entered, shows a loading view with a bar and the wrapped hint
     * text.
     */
    private void paintServers(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawImage(bgImage, 0, 0, 0);
        g.setColor(16737792);
        g.setFont(canvas.font);
        g.drawString("\u670d\u52a1\u5668\u5217\u8868", 64, 3, Graphics.HCENTER | Graphics.TOP);

        if (GameData.serverCount > 0 && !GameData.inHall) {
            connecting = false;
            g.setColor(0);
            int y = 30;
            // serverNames and serverStates share an index, so serverStates must be at least
            // as long as serverNames.
            for (int i = 0; i < GameData.serverNames.length; ++i) {
                int nameX = 25;
                g.drawString(GameData.serverNames[i], nameX, y, Graphics.LEFT | Graphics.TOP);
                int stateX = nameX + (canvas.font.stringWidth(GameData.serverNames[i]) + 3);
                g.drawString(String.valueOf(GameData.serverStates[i]), stateX, y,
                        Graphics.LEFT | Graphics.TOP);
                y += canvas.font.getHeight();
            }
            // The cursor uses the same row step as the list: with font height 13 and serverIndex
            // 2, j = 30 + 26 = 56.
            int j = 30 + canvas.font.getHeight() * GameData.serverIndex;
            g.setClip(10, j, 12, 19);
            g.drawImage(hallImage, -58, j, 0);

        } else {
            connecting = true;
            g.drawImage(bgImage, 0, 0, 0);
            g.setColor(255, 255, 255);
            // The bar grows by 1 pixel per frame and restarts every 78 frames, inside an outline
            // 80 pixels wide.
            g.fillRect(25, 24, canvas.frameCount % 78, 4);
            g.setColor(255, 0, 0);
            g.drawString("\u8fde\u63a5\u670d\u52a1\u5668", 64, 3, Graphics.HCENTER | Graphics.TOP);
            g.drawRect(24, 24, 80, 5);
            g.setColor(0, 0, 0);
            String[] lines = new String[1];
            String text = serverText;
            lines[0] = text;
            g.setClip(20, 33, 85, 65);
            canvas.drawWrappedText(g, lines, textX, textY, 78);
            text = null;
        }

    }

    /**
     * Lays rooms out 3 per row, 3 rows per page, shows the type and player count of the room under
     * the cursor at the bottom, and falls back to a loading view while roomCount is 0.
     */
    private void paintRooms(Graphics g) {
        int roomx0 = 20;
        int roomy0 = 30;
        int rdistx = 30;
        int rdisty = 22;
        int rdivx = 3;
        int rdivy = 3;
        g.drawImage(bgImage, 0, 0, 0);
        g.setColor(16737792);
        g.setFont(canvas.font);
        g.drawString("\u623f\u95f4\u5217\u8868", 64, 3, Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (GameData.roomCount > 0) {
            connecting = false;
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            if (slotX == null || slotY == null) {
                // Built once per count. Anything that changes roomCount must null slotX and slotY
                // first.
                this.layoutSlots(roomx0, roomy0, rdistx, rdisty, rdivx, GameData.roomCount);
            }

            g.setColor(0);
            String roomType;
            // roomTypes and roomPlayers are indexed by roomCursor, so both must have at least
            // roomCount entries. Values 0 and 1 have fixed labels; any other value is printed as a
            // number with a suffix.
            if (GameData.roomTypes[roomCursor] == 0) {
                roomType = "\u7ec3\u624b";
            } else if (GameData.roomTypes[roomCursor] == 1) {
                roomType = "\u666e\u901a";
            } else {
                roomType = new StringBuffer().append(GameData.roomTypes[roomCursor]).append("\u500d\u5206")
                        .toString();
            }

            String roomInfo = new StringBuffer().append(roomType).append(" ")
                    .append(GameData.roomPlayers[roomCursor]).append("\u4eba").toString();
            g.setColor(255, 255, 255);
            g.drawString(roomInfo, 60, 113, Graphics.HCENTER | Graphics.TOP);
            g.setClip(roomx0, roomy0, rdistx * rdivx, rdisty * rdivy);
            // Scroll by whole pages of rdivx * rdivy rooms.
            int scrollY = (roomCursor - roomCursor % (rdivx * rdivy)) / (rdivx * rdivy) * rdivy * rdisty;
            // For example, roomCursor 10 gives (10 - 1) / 9 = 1 page, so scrollY = 1 * 3 * 22 = 66
            // pixels.
            g.translate(0, 0 - scrollY);
            int labelDx = 15;
            int labelDy = 6;

            for (int idx = 0; idx < GameData.roomCount; ++idx) {
                // Only cells whose shifted top lies strictly between 24 and 80 are drawn: with
                // scrollY 66, rooms 9 to 17 at y 96 to 140 land at 30 to 74.
                if (slotY[idx] - scrollY > 24 && slotY[idx] - scrollY < 80) {
                    g.setClip(slotX[idx], slotY[idx], 23, 19);
                    g.drawImage(hallImage, slotX[idx], slotY[idx], 0);
                    g.drawString(String.valueOf(idx), slotX[idx] + labelDx, slotY[idx] + labelDy, Graphics.HCENTER
                            | Graphics.TOP);
                }
            }

            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            int cursorDx = 10;
            int cursorDy = -13;
            g.setClip(slotX[roomCursor] + cursorDx, slotY[roomCursor] + cursorDy, 12, 19);
            g.drawImage(hallImage, slotX[roomCursor] + cursorDx - 69 - 12, slotY[roomCursor] + cursorDy, 0);
        } else {
            connecting = true;
            g.drawImage(bgImage, 0, 0, 0);
            g.setColor(255, 255, 255);
            g.fillRect(25, 24, canvas.frameCount % 78, 4);
            g.setColor(255, 0, 0);
            g.drawString("\u8fdb\u5165\u5927\u5385", 64, 3, Graphics.HCENTER | Graphics.TOP);
            g.drawRect(24, 24, 80, 5);
            g.setColor(0, 0, 0);
            String[] lines = new String[1];
            String text = roomText;
            lines[0] = text;
            g.setClip(20, 33, 85, 65);
            canvas.drawWrappedText(g, lines, textX, textY, 78);
            text = null;
        }

        // Undoes the page translation, so later drawing in paint, such as the buttons, uses screen
        // coordinates again.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Lays tables out 2 per row, 3 rows per page. Each cell shows its table number, plus the head
     * icon and ready mark of each seat already taken, and the name of the player on the seat under
     * the cursor appears at the bottom.
     */
    private void paintSeats(Graphics g) {
        int seat0X = 18;
        int seat0Y = 30;
        int seatW = 50;
        int seatH = 22;
        int seatColumns = 2;
        int seatRows = 3;
        g.drawImage(bgImage, 0, 0, 0);
        g.setColor(16711680);
        g.setFont(canvas.font);
        g.drawString("\u5ea7\u4f4d\u5217\u8868", 64, 3, Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Once a seat is requested (seated), this screen shows the loading view instead of
        // the grid.
        if (GameData.tableCount > 0 && !GameData.seated) {
            connecting = false;
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(255, 255, 255);
            if (side == 1) {
                // "-1" in leftNames or rightNames means there is no text to show for that seat.
                if (!GameData.leftNames[seatIndex].equals("-1")) {
                    g.drawString(GameData.leftNames[seatIndex], GameData.screenWidth / 2, 113,
                            Graphics.HCENTER | Graphics.TOP);
                }
            } else if (!GameData.rightNames[seatIndex].equals("-1")) {
                g.drawString(GameData.rightNames[seatIndex], GameData.screenWidth / 2, 113,
                        Graphics.HCENTER | Graphics.TOP);
            }

            if (slotX == null || slotY == null) {
                this.layoutSlots(seat0X, seat0Y, seatW, seatH, seatColumns, GameData.tableCount);
            }

            g.setColor(0);
            g.setClip(seat0X, seat0Y, seatW * seatColumns, seatH * seatRows);
            // For example, seatIndex 7 gives (7 - 1) / 6 = 1, so the view shifts by colOff = 1 *
            // 22 * 3 = 66 pixels.
            int page = (seatIndex - seatIndex % (seatColumns * seatRows)) / (seatColumns * seatRows);
            int colOff = page * seatH * seatRows;
            g.translate(0, 0 - colOff);
            int labelDx = 20;
            int labelDy = 3;

            int idx;
            for (idx = 0; idx < GameData.tableCount; ++idx) {
                if (slotY[idx] - colOff > 24 && slotY[idx] - colOff < 80) {
                    g.setClip(slotX[idx], slotY[idx], 44, 19);
                    g.drawImage(hallImage, slotX[idx] - 23, slotY[idx], 0);
                    g.drawString(String.valueOf(idx), slotX[idx] + labelDx, slotY[idx] + labelDy, Graphics.HCENTER
                            | Graphics.TOP);
                }
            }

            // Head icons of players already seated on the left and right side of each table.
            for (idx = 0; idx < GameData.tableCount; ++idx) {
                // This test uses the untranslated page bounds 30 + 66 * page up to 96 + 66 * page.
                // Inside the clip, the background is drawn again at the page offset before the
                // icon.
                if (GameData.leftAvatars[idx] != -1 && slotY[idx] < seat0Y + seatH * seatRows + page * seatH
                        * seatRows && slotY[idx] >= seat0Y + page * seatH * seatRows) {
                    g.setClip(slotX[idx] - 3, slotY[idx] - 1, 15, 20);
                    g.drawImage(bgImage, 0, page * seatH * seatRows, 0);
                    g.setClip(slotX[idx] - 3, slotY[idx] + 1, 12, 12);
                    // Avatar n is the n-th 12-pixel column of headIcon: for avatar 3, the image is
                    // shifted 36 pixels left.
                    g.drawImage(headIcon, slotX[idx] - 3 - GameData.leftAvatars[idx] * 12, slotY[idx] + 2,
                            Graphics.TOP | Graphics.LEFT);
                    if (GameData.leftReady[idx] == 1) {
                        g.setClip(slotX[idx] + 6, slotY[idx] + 3, 10, 12);
                        g.drawImage(hallImage, slotX[idx] + 6 - 94, slotY[idx] + 3, 0);
                    }
                }

                // Same drawing for the right seat, using rightAvatars and rightReady.
                if (GameData.rightAvatars[idx] != -1 && slotY[idx] < seat0Y + seatH * seatRows + page * seatH
                        * seatRows && slotY[idx] >= seat0Y + page * seatH * seatRows) {
                    g.setClip(slotX[idx] + 30, slotY[idx] - 1, 15, 20);
                    g.drawImage(bgImage, 0, page * seatH * seatRows, 0);
                    g.setClip(slotX[idx] + 32, slotY[idx] + 1, 12, 12);
                    g.drawImage(headIcon, slotX[idx] + 32 - GameData.rightAvatars[idx] * 12, slotY[idx] + 2,
                            Graphics.TOP | Graphics.LEFT);
                    if (GameData.rightReady[idx] == 1) {
                        g.setClip(slotX[idx] + 25, slotY[idx] + 3, 9, 12);
                        g.drawImage(hallImage, slotX[idx] + 25 - 104, slotY[idx] + 3, 0);
                    }
                }
            }

            // The cursor is drawn above the left half of the table cell for side 1 and above the
            // right half for side 2.
            if (seatIndex >= 0) {
                if (side == 1) {
                    g.setClip(slotX[seatIndex] + 2, slotY[seatIndex] - 12, 12, 19);
                    g.drawImage(hallImage, slotX[seatIndex] + 2 - 68 - 13, slotY[seatIndex] - 12, 0);
                } else {
                    g.setClip(slotX[seatIndex] + 33, slotY[seatIndex] - 12, 12, 19);
                    g.drawImage(hallImage, slotX[seatIndex] + 33 - 68 - 13, slotY[seatIndex] - 12, 0);
                }
            }
        } else {
            connecting = true;
            g.drawImage(bgImage, 0, 0, 0);
            g.setColor(255, 255, 255);
            g.fillRect(25, 24, canvas.frameCount % 78, 4);
            g.setColor(255, 0, 0);
            g.drawString("\u8fdb\u5165\u623f\u95f4", 64, 3, Graphics.HCENTER | Graphics.TOP);
            g.drawRect(24, 24, 80, 5);
            g.setColor(0, 0, 0);
            String[] lines = new String[1];
            String text = roomText;
            lines[0] = text;
            g.setClip(20, 33, 85, 65);
            canvas.drawWrappedText(g, lines, textX, textY, 78);
            text = null;
        }

        // Removes the page translation before paint draws the buttons.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Shows the result area (an image when lastResult is -1, otherwise a fixed text for 1, 0 or
     * 2). It draws the player's own card on the selectedSeat side, and the opponent card on the
     * other side once footerList[0] holds something other than "-1".
     */
    private void paintWaiting(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawImage(bgImage, 0, 0, 0);
        g.setColor(255, 0, 0);
        g.setFont(canvas.font);
        g.drawString("\u7b49\u5f85\u5bf9\u624b", 64, 3, Graphics.HCENTER | Graphics.TOP);

        if (GameData.lastResult == -1) {
            g.setClip(35, 26, 63, 19);
            g.drawImage(hallImage, -146 + 65, 26, 0);
        } else if (GameData.lastResult == 1) {
            canvas.drawOutlinedText(g, "\u80dc\u5229", 52, 23, true, 0);
        } else if (GameData.lastResult == 0) {
            canvas.drawOutlinedText(g, "\u5931\u8d25", 52, 23, true, 0);
        } else if (GameData.lastResult == 2) {
            canvas.drawOutlinedText(g, "\u548c\u68cb", 52, 23, true, 0);
        }

        g.setFont(canvas.font);
        if (ready) {
            // Repeated on every frame, so while ready stays true, any "0" written into
            // headerList[5] turns back into "1" here.
            GameData.headerList[5] = "1";
        }

        g.setColor(16777215);
        if (GameData.selectedSeat == 1) {
            this.drawLeftCard(g, GameData.headerList);
        } else if (GameData.selectedSeat == 2) {
            this.drawRightCard(g, GameData.headerList);
        }

        if (GameData.footerList[0] != null && !GameData.footerList[0].equals("-1")) {
            if (GameData.selectedSeat == 1) {
                this.drawRightCard(g, GameData.footerList);
            } else if (GameData.selectedSeat == 2) {
                this.drawLeftCard(g, GameData.footerList);
            }
        }

    }

    /**
     * playerInfo needs at least 6 entries: 0, 3 and 4 are text lines, 2 is the avatar number and 5
     * is the ready flag. A non-numeric entry 2 makes parseInt throw, which paint catches.
     */
    private void drawLeftCard(Graphics g, String[] playerInfo) {
        g.setFont(canvas.font);
        g.setClip(16, 43, 12, 12);
        g.drawImage(headIcon, 16 - Integer.parseInt(playerInfo[2]) * 12, 43, 0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawString(playerInfo[0], 15, 59, Graphics.LEFT | Graphics.TOP);
        g.drawString(playerInfo[3], 15, 72, Graphics.LEFT | Graphics.TOP);
        g.drawString(playerInfo[4], 15, 85, Graphics.LEFT | Graphics.TOP);
        if (playerInfo[5].equals("1")) {
            g.setClip(39, 43, 9, 12);
            g.drawImage(hallImage, -56, 43, 0);
        }

    }

    /**
     * Mirror of drawLeftCard for the right side of the screen, with the avatar at x 95, the text
     * at x 79 and the ready mark taken from another part of hallImage.
     */
    private void drawRightCard(Graphics g, String[] playerInfo) {
        g.setFont(canvas.font);
        g.setClip(95, 43, 12, 12);
        g.drawImage(headIcon, 95 - Integer.parseInt(playerInfo[2]) * 12, 43, 0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawString(playerInfo[0], 79, 59, Graphics.LEFT | Graphics.TOP);
        g.drawString(playerInfo[3], 79, 72, Graphics.LEFT | Graphics.TOP);
        g.drawString(playerInfo[4], 79, 85, Graphics.LEFT | Graphics.TOP);
        if (playerInfo[5].equals("1")) {
            g.setClip(79, 43, 9, 12);
            g.drawImage(hallImage, -25, 43, 0);
        }

    }

    // Places count slots in a grid of the given columns; a partial last row follows the full rows.
    private void layoutSlots(int startX, int startY, int cellW, int cellH, int columns, int count) {
        slotX = new int[count];
        slotY = new int[count];
        // columns must be non-zero, or this division throws ArithmeticException. For example, 8
        // cells in 3 columns give 2 full rows holding cells 0 to 5.
        int fullRows = count / columns;
        for (int row = 0; row < fullRows; ++row) {
            for (int col = 0; col < columns; ++col) {
                slotX[row * columns + col] = startX + col * cellW;
                slotY[row * columns + col] = startY + row * cellH;
            }
        }

        // start is the first index of the partial row; in the 8-cell example, cells 6 and 7 go to
        // startY + 2 * cellH, and when count divides evenly this loop does nothing.
        int start = 0 + fullRows * columns;
        for (int idx = start; idx < count; ++idx) {
            slotX[idx] = startX + (idx - start) * cellW;
            slotY[idx] = startY + fullRows * cellH;
        }
    }
}
