/*
 * Runs one networked Chinese chess (xiangqi) game screen. It keeps a 10×9 board of piece codes,
 * checks the local player's moves against xiangqi rules, animates each move and draws the game's
 * overlays. GameCanvas calls tick, paint and onKey each frame, and GameData.screenState decides
 * what each of them does. Local moves become "MM" strings in board coordinates, which go into
 * GameData.outgoingItems and are sent through CommandQueue. Incoming packets in
 * GameData.receivedBlocks are split by parseIncoming into pendingMoves, and processNextCommand
 * applies one item per tick. Shared flags such as moving, pendingRequest and recordPending, plus
 * the single timer field, gate input and overlays, so a new remote command is taken only after the
 * earlier one has been cleared.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessGame extends BaseScreen {
    /**
     * Owning canvas. It supplies frameCount, the font, the text helpers and the hall and start
     * screens; dispose clears it.
     */
    GameCanvas canvas;

    /**
     * Sprite sheet cut through clips at fixed offsets for the cursor, the turn marker, the capture
     * flash, the chat icon and the yes/no marker.
     */
    private Image otherImage;
    private Image pieceImage;
    private Image boardImage;
    private Image cardImage;
    private Image buttonImage;

    /**
     * board[row][col] uses board coordinates. 50 marks an empty point, codes 0–15 belong to one
     * side and 16–31 to the other, and the code picks both the rule check and the sprite.
     */
    private byte[][] board;
    /**
     * Indexed by piece code, this gives the sprite column in pieceImage, each cellWidth + 1 = 13
     * pixels wide. For example, code 16 maps to frame 11, so it is drawn at x - 143.
     */
    private byte[] pieceFrames;

    /**
     * rowMap and colMap turn a screen row or column into a board row or column. Seat 1 uses the
     * reversed maps, so its own pieces (codes 0–15, starting in board rows 0–4) appear at the
     * bottom; flipBoard switches between the two layouts.
     */
    private byte[] rowMap;
    private byte[] colMap;

    /**
     * Pixel origin of the board. paintChat shifts it randomly while chat type 9 shows and restores
     * it to 1, 2 afterwards.
     */
    private int boardX = 1;
    private int boardY = 2;

    /**
     * A point's pixel x is boardX + col * cellWidth, so column 8 sits at 1 + 96 = 97.
     */
    private final int cellWidth = 12;
    private final int cellHeight = 12;

    /**
     * Cursor in screen coordinates, wrapped to rows 0–9 and columns 0–8 by handleOnlineKey.
     */
    private byte cursorRow = 7;
    private byte cursorCol = 7;

    /**
     * Selected square in screen coordinates, -1 when nothing is selected. After a move lands it
     * holds the landing square.
     */
    private byte selectedRow = -1;
    private byte selectedCol = -1;

    /**
     * Local player may move. It is set by resetBoard for seat 1, cleared when a move starts, and
     * set again when a remote move lands or names an empty source.
     */
    private boolean myTurn = false;
    /**
     * -1 while play goes on. Otherwise it holds the resultOfCapture result.
     */
    private byte gameResult = -1;
    /**
     * 0 means no check. 1 means the last tested move checks or takes the other side's general. 2
     * means it leaves the mover's own general attacked. isLegalMove and applyRemoteMove write it;
     * paintCheckNotice and paintMovingPiece read it.
     */
    private byte checkState = 0;

    byte moveKind = 0; // 1 = capture, 2 = captured by opponent
    /**
     * moving blocks keys while a move runs. animating enables paintMovingPiece. animationDone
     * switches it from sliding to the landing phase.
     */
    boolean moving = false;
    boolean animating = false;
    boolean animationDone = false;
    byte pendingCheck = 0;

    /**
     * Frame counter shared by the landing phase and the chat, taunt, saved and resign overlays.
     * Each of them resets it to 0 when it starts.
     */
    int timer = 0;
    int flashTimer = 0;

    /**
     * Pixel start and end of the sliding piece, fixed on the first animation frame.
     */
    int fromX = 0;
    int fromY = 0;
    int toX = 0;
    int toY = 0;

    /**
     * Code of the piece lifted from its source square. It is 50 when a remote move names an empty
     * source.
     */
    byte movingPiece = -1;

    private boolean invalidFlash = false;
    private boolean marqueeActive = true;
    private String marqueeText = "友谊第一，比赛第二";
    /**
     * Ticker x position. It starts at 140 and moves 2 pixels per painted frame inside the clip
     * from x 40 to 138.
     */
    private int marqueeX = 140;

    /**
     * Drives the resign notice painted in screenState 12.
     */
    private boolean waitingAck = false;
    /**
     * A remote command is being shown or animated. It blocks processNextCommand and, outside a
     * draw dialog, all board keys.
     */
    private boolean pendingRequest = false;
    private boolean settingsSaved = false;
    /**
     * Set when our own move is sent and cleared when it lands, so no remote command is taken in
     * between.
     */
    private boolean recordPending = false;
    /**
     * checkTimer counts frames of the check notice while checkFlashing is set.
     */
    private boolean checkFlashing = false;
    private int checkTimer = 0;

    /**
     * Chat phrase picker. menuIndex 0–9 indexes chatMenuItems and is sent as the digit after "TT".
     */
    private boolean menuOpen = false;
    private byte menuIndex = 0;

    private boolean tauntShowing = false;

    /**
     * Draw dialog shown, whether we sent "HH" or the opponent did.
     */
    private boolean challengeActive = false;
    /**
     * -1 means no answer yet, 0 means refused ("HX" received), and 1 means accepted ("HL"
     * received).
     */
    private byte challengeReply = -1;
    private int challengeTimer = 0;
    /**
     * In the opponent's draw dialog, 0 highlights the first answer and 1 the second.
     */
    private byte replyChoice = 0;

    /**
     * In-game menu open; menuSelection is the highlighted row, 0–5.
     */
    public boolean gameMenuOpen = false;
    private byte menuSelection = 0;

    /**
     * Two-letter prefix of the remote command being shown ("MM", "TT", "88", "HH") or empty.
     * Painters and key handlers branch on it.
     */
    private String pendingCommand = "";
    private String chatMessage = "";

    /**
     * -1 when no chat is shown, otherwise the number parsed after "TT".
     */
    private byte chatType = -1;

    /**
     * Phrase pools for chat types 0–6. getChatText picks one entry at random from the pool for
     * each received message.
     */
    private final String[] greetings = {"认识你偶好开心!", "高棋!", "你好帅!"};
    private final String[] taunts = {"小样，我可是吓大的", "别催，正想呢", "认真下棋"};
    private final String[] idleMessages = {"偶等到花都开了", "你这局看起来好像要输呀", "笨笨怎么还不走棋？", "快走棋"};
    private final String[] inviteMessages = {"今天晚上有空吗？一起去Happy..", "注意休息，祝你开心，", "要不要试试Acme的其它游戏？", "有空请你吃饭"};
    private final String[] chessInvites = {"我们和棋吧？", "唉，好烦呀，有完没完呀．", "晕，和棋算了"};

    private final String[] eatMessages = {"吃了吗？", "别太累，注意身体", "打游戏时走路要小心呀．"};
    private final String[] cardMessages = {"ET..@#$$^&&*%$##@# - -!", "天上掉下个林妹妹，像一朵清云飘过来．．", "卡库那马踏踏．"};

    /**
     * Labels for the chat picker. For types 7–9 the label itself is the received text.
     */
    private final String[] chatMenuItems = {"0.称赞", "1.批评", "2.催促", "3.约会", "4.和棋", "5.关心", "6.外星语", "7.鲜花卡", "8.猪猪卡", "9.地震卡"};

    /**
     * Items parsed from packets in arrival order. processNextCommand removes them from the front.
     */
    private Vector pendingMoves = new Vector();

    /**
     * Single shared screen instance built by getInstance and cleared by dispose.
     */
    static ChessGame instance;

    /**
     * Lazily creates the single instance. Later calls return the same object and ignore their
     * argument until dispose clears it.
     */
    public static synchronized ChessGame getInstance(GameCanvas gameCanvas) {
        if (instance == null) {
            instance = new ChessGame(gameCanvas);
        }
        return instance;
    }

    /**
     * Images, board and maps are created later, by resetBoard.
     */
    private ChessGame(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Loads images only in screenState 11; other states return with nothing loaded. Exceptions are
     * swallowed, so a failed load leaves the field null and later painting fails inside paint's
     * catch.
     */
    private void loadImages() {
        try {
            if (GameData.screenState != 10) {
                if (GameData.screenState == 11) {
                    pieceImage = Image.createImage("/pic/chess.png");
                    boardImage = Image.createImage("/pic/table.png");
                    otherImage = Image.createImage("/pic/other.png");
                    buttonImage = GameCanvas.ensureImage(buttonImage, "/button/button.png");
                } else if (GameData.screenState == 12 || GameData.screenState == 13) {
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    public void resetBoard() {
        if (board == null) {
            // Row 0 holds codes 0–8 with general 0 on column 4 and row 9 holds 16–24 with general
            // 16; rows 2–3 and 6–7 hold cannons and soldiers. The array is built only when null,
            // and releaseImages nulls it, so each game starts from this layout.
            board = new byte[][]{
                    {7, 5, 3, 1, 0, 2, 4, 6, 8},
                    {50, 50, 50, 50, 50, 50, 50, 50, 50},
                    {50, 9, 50, 50, 50, 50, 50, 10, 50},
                    {11, 50, 12, 50, 13, 50, 14, 50, 15},
                    {50, 50, 50, 50, 50, 50, 50, 50, 50},
                    {50, 50, 50, 50, 50, 50, 50, 50, 50},
                    {27, 50, 28, 50, 29, 50, 30, 50, 31},
                    {50, 25, 50, 50, 50, 50, 50, 26, 50},
                    {50, 50, 50, 50, 50, 50, 50, 50, 50},
                    {23, 21, 19, 17, 16, 18, 20, 22, 24}
            };
        }

        // The maps are created only when null, so an orientation changed by flipBoard stays on
        // this instance. Seat 1 moves first.
        if (GameData.selectedSeat == 1) {
            if (rowMap == null) {
                rowMap = new byte[]{9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
            }
            if (colMap == null) {
                colMap = new byte[]{8, 7, 6, 5, 4, 3, 2, 1, 0};
            }
            myTurn = true;
        } else {
            if (rowMap == null) {
                rowMap = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
            }
            if (colMap == null) {
                colMap = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
            }
            myTurn = false;
        }

        loadImages();

        // Built once and never changed, since it depends only on the sprite sheet.
        if (pieceFrames == null) {
            pieceFrames = new byte[]{4, 3, 3, 2, 2, 1, 1, 0, 0, 5, 5, 6, 6, 6, 6, 6, 11, 10, 10, 9, 9, 8, 8, 7, 7, 12, 12, 13, 13, 13, 13, 13};
        }

        // Cursor and selection reset to their starting screen positions.
        cursorCol = 7;
        cursorRow = 7;
        selectedRow = -1;
        selectedCol = -1;

        marqueeX = 140;
        marqueeText = GameData.pickRandomText((byte) 0);
        marqueeActive = true;

        // lastResult -1 tells tick that the game is still running; any value above -1 makes tick
        // leave for the hall screen.
        GameData.headerList[5] = "0";
        GameData.footerList[5] = "0";
        GameData.lastResult = -1;

        moving = false;
        pendingRequest = false;
        recordPending = false;
        challengeActive = false;
        checkFlashing = false;
        challengeReply = -1;
        gameResult = -1;

        // With lastPageSeen at 0, any block numbered 1 or more is accepted by parseIncoming.
        GameData.lastPageSeen = 0;
        GameData.sendPage = 1;
    }

    /**
     * Toggles between the identity and reversed maps, then mirrors cursor and selection so they
     * stay on the same board point. For example, cursor (7,7) becomes (2,1).
     */
    private void flipBoard() {
        try {
            if (rowMap[0] == 0) {
                for (int i = 9; i >= 0; i--) {
                    rowMap[i] = (byte) (9 - i);
                }
                for (int i = 8; i >= 0; i--) {
                    colMap[i] = (byte) (8 - i);
                }
            } else {
                for (int i = 0; i <= 9; i++) {
                    rowMap[i] = (byte) i;
                }
                for (int i = 0; i <= 8; i++) {
                    colMap[i] = (byte) i;
                }
            }

            cursorRow = (byte) (9 - cursorRow);
            cursorCol = (byte) (8 - cursorCol);

            if (selectedRow != -1) {
                selectedRow = (byte) (9 - selectedRow);
                selectedCol = (byte) (8 - selectedCol);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Resets the board and restarts frameCount before entering play state 11.
     */
    private void enterGame() {
        resetBoard();
        canvas.frameCount = 0;
        GameData.screenState = 11;
    }

    private void resetTimer() {
        canvas.frameCount = 0;
    }

    /**
     * startScreen.beginScreenChange runs before this screen becomes canvas.scene, and enterGame
     * then resets the game.
     */
    public void startGame() {
        canvas.startScreen.beginScreenChange();
        GameData.screenState = 11;
        canvas.scene = canvas.chessGame;
        enterGame();
    }

    /**
     * Frees the images and the board; the next resetBoard rebuilds the starting position.
     */
    public void releaseImages() {
        otherImage = null;
        pieceImage = null;
        boardImage = null;
        cardImage = null;
        buttonImage = null;
        board = null;

        // roomCount stays: the seat grid numbers its tables with it after a game.
        GameData.tableCount = 0;
        GameData.serverCount = 0;

        // Asks the VM to reclaim the dropped images right away.
        Runtime.getRuntime().gc();
    }

    /**
     * After this, getInstance builds a new object, and this one can no longer use canvas.
     */
    public void dispose() {
        canvas = null;
        instance = null;
    }

    /**
     * Per-frame logic. Exceptions are swallowed, so a failing step ends only the current tick.
     */
    public void tick() {
        try {
            // A set response code ends play. "88" becomes the resign notice in state 12; any other
            // code frees resources, empties the queue and shows system info.
            if (GameData.responseCode != null) {
                if (GameData.responseCode == "88") {
                    pendingCommand = "88";
                    GameData.responseCode = null;
                    timer = 0;
                    waitingAck = true;
                    GameData.screenState = 12;
                    return;
                }
                releaseImages();
                CommandQueue.clearQueue();

                for (byte index = 0; index <= 5; index++) {
                    GameData.footerList[index] = "";
                }

                canvas.startScreen.showSystemInfo();
                return;
            }

            switch (GameData.screenState) {
                // Waits until frameCount passes 1, so the background is painted at least once
                // before enterGame.
                case 10:
                    if (canvas.frameCount > 1) {
                        releaseImages();
                        enterGame();
                    }
                    break;

                case 11:
                    // Queues command 10 on frames 1, 31, 61 and so on, and only when it is not
                    // already queued, so it never piles up.
                    if (canvas.frameCount % 30 == 1 && !CommandQueue.containsCode((byte) 10)) {
                        CommandQueue.enqueue((byte) 10);
                    }

                    // lastResult is set by resign, exit, draw acceptance and a captured general;
                    // the next tick then hands over to the hall screen.
                    if (GameData.lastResult > -1) {
                        releaseImages();
                        canvas.pendingKey = -1000;
                        GameData.responseCode = null;
                        canvas.hallScreen.showWaiting();
                        return;
                    }

                    parseIncoming();

                    // At most one remote command starts per tick, and only when neither a remote
                    // nor an own move is still pending.
                    if (!pendingRequest && !recordPending) {
                        processNextCommand();
                    }

                    // After an answer to our draw request arrives, the dialog stays for 11 ticks
                    // and then closes and frees input.
                    if (challengeActive && challengeReply != -1) {
                        challengeTimer++;
                        if (challengeTimer > 10) {
                            challengeActive = false;
                            challengeTimer = 0;
                            challengeReply = -1;
                            pendingRequest = false;
                        }
                    }
                    break;

                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Chooses the painter by screenState: 10 background, 11 game, 12 resign dialog. Drawing errors
     * are swallowed.
     */
    public void paint(Graphics g) {
        try {
            switch (GameData.screenState) {
                case 10:
                    paintBackground(g);
                    break;
                case 11:
                    paintGame(g);
                    break;
                case 12:
                    paintDialog(g);
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Keys act only in state 11, where the open in-game menu takes them before the board does.
     */
    public void onKey(int key) {
        if (GameData.screenState != 10) {
            if (GameData.screenState == 11) {
                if (gameMenuOpen) {
                    handleMenuKey(key);
                } else {
                    handleOnlineKey(key);
                }
            } else if (GameData.screenState == 12 || GameData.screenState == 13) {
                return;
            }
        }
    }

    private void handleOnlineKey(int key) {
        // No input while a move is moving or after gameResult is set.
        if (!moving && gameResult <= -1) {
            // A pending remote command blocks keys unless a draw dialog is up, because that dialog
            // needs an answer.
            if (pendingRequest && !challengeActive) return;

            if (challengeActive) {
                // Opponent asked for a draw: up and down choose the answer, and confirm sends it.
                if (pendingCommand.equals("HH")) {
                    if (key == -1 || key == Canvas.KEY_NUM2) {
                        replyChoice = 0;
                    } else if (key == -2 || key == Canvas.KEY_NUM8) {
                        replyChoice = 1;
                    } else if (key == 8 || key == Canvas.KEY_NUM5 || key == -6 || key == -5) {
                        // Accepting records result 2, queues command 12, sends "HL" through code
                        // 11 and leaves for the hall. Refusing sends "HX" and reopens the board.
                        if (replyChoice == 0) {
                            GameData.lastResult = 2;
                            CommandQueue.enqueue((byte) 12);
                            GameData.outgoingItems.addElement("HL");
                            CommandQueue.enqueue((byte) 11);
                            releaseImages();
                            canvas.pendingKey = -1000;
                            challengeActive = false;
                            pendingCommand = "";
                            pendingRequest = false;
                            canvas.hallScreen.showWaiting();
                        } else {
                            GameData.outgoingItems.addElement("HX");
                            CommandQueue.enqueue((byte) 11);
                            challengeActive = false;
                            pendingRequest = false;
                            pendingCommand = "";
                        }
                    }
                } else if (key == -7) {
                    GameData.lastResult = -1;
                    GameData.headerList[5] = "0";
                    GameData.footerList[5] = "0";
                    pendingMoves.removeAllElements();
                    GameData.outgoingItems.removeAllElements();
                    GameData.receivedBlocks.removeAllElements();
                    CommandQueue.clearQueue();
                    GameData.lastResult = 0;
                    CommandQueue.enqueue((byte) 12);
                    CommandQueue.enqueue((byte) 13);
                    releaseImages();
                    canvas.startScreen.showMainMenu();
                }
                return;
            }

            if (menuOpen) {
                handleChatMenuKey(key);
                return;
            }

            // Key -7 opens the chat picker and hides the ticker; key -6 opens the in-game menu at
            // its first row.
            if (key == -7) {
                menuOpen = true;
                marqueeActive = false;
            } else if (key == -6) {
                gameMenuOpen = true;
                menuSelection = 0;
            } else if (key == 8 || key == Canvas.KEY_NUM5 || key == -5) {
                // Confirm acts only on our turn; tryMove handles both selecting and moving.
                if (myTurn) {
                    tryMove();
                }
            } else if (key == -3 || key == Canvas.KEY_NUM4) {
                // Cursor keys wrap at the edges, for example left from column 0 goes to column 8.
                if (cursorCol - 1 < 0) {
                    cursorCol = 8;
                } else {
                    cursorCol--;
                }
            } else if (key == -4 || key == Canvas.KEY_NUM6) {
                if (cursorCol + 1 > 8) {
                    cursorCol = 0;
                } else {
                    cursorCol++;
                }
            } else if (key == -1 || key == Canvas.KEY_NUM2) {
                if (cursorRow - 1 < 0) {
                    cursorRow = 9;
                } else {
                    cursorRow--;
                }
            } else if (key == -2 || key == Canvas.KEY_NUM8) {
                if (cursorRow + 1 > 9) {
                    cursorRow = 0;
                } else {
                    cursorRow++;
                }
            }
        }
    }

    private void handleMenuKey(int key) {
        // Ignored after the result is set or while a remote command is pending.
        if (gameResult > -1 || pendingRequest) return;

        // Confirm closes the menu before running the action, so an action such as the draw request
        // opens over the board.
        if (key == 8 || key == -6 || key == -5) {
            gameMenuOpen = false;
            menuAction(menuSelection);
        } else if (key == -7) {
            gameMenuOpen = false;
        } else if (key == -1 || key == Canvas.KEY_NUM4) {
            // Wraps over the six rows, from 0 back to 5 and from 5 to 0.
            if (menuSelection - 1 < 0) {
                menuSelection = 5;
            } else {
                menuSelection--;
            }
        } else if (key == -2 || key == Canvas.KEY_NUM6) {
            if (menuSelection + 1 > 5) {
                menuSelection = 0;
            } else {
                menuSelection++;
            }
        }
    }

    private void handleChatMenuKey(int key) {
        // Scrolls through the ten chat entries, wrapping from 0 to 9 and from 9 to 0.
        if (key == -1 || key == Canvas.KEY_NUM2) {
            if (menuIndex - 1 < 0) {
                menuIndex = 9;
            } else {
                menuIndex--;
            }
        } else if (key == -2 || key == Canvas.KEY_NUM8) {
            if (menuIndex + 1 > 9) {
                menuIndex = 0;
            } else {
                menuIndex++;
            }
        } else if (key == 8 || key == -5 || key == -6) {
            // Sends the chat index as "TT" followed by one digit. Code 11 sends what was queued in
            // outgoingItems.
            GameData.outgoingItems.addElement("TT" + String.valueOf(menuIndex).trim());
            CommandQueue.enqueue((byte) 11);
            // Starts the sent-chat animation in paintEatEffect and closes the picker.
            tauntShowing = true;
            timer = 0;
            menuOpen = false;
            marqueeActive = true;
        } else if (key == -7) {
            menuOpen = false;
            marqueeActive = true;
        }
    }

    private void menuAction(byte action) {
        // While a draw request is active, only the check-detection toggle runs.
        if ((challengeActive) && (action != 4)) return;

        switch (action) {
            case 0:
                gameMenuOpen = false;
                break;
            case 1:
                // Mirrors the view; board contents and move encoding do not change.
                flipBoard();
                break;
            case 2:
                // Sends our draw request; paintRequest shows the waiting text until an answer
                // arrives.
                challengeActive = true;
                GameData.outgoingItems.addElement("HH");
                CommandQueue.enqueue((byte) 11);
                break;
            case 3:
                // Resign: records result 0, queues commands 12 and 16, frees resources and goes to
                // the hall screen.
                GameData.lastResult = 0;
                CommandQueue.enqueue((byte) 12);
                CommandQueue.enqueue((byte) 16);
                releaseImages();
                GameData.headerList[5] = "0";
                GameData.footerList[5] = "0";
                canvas.pendingKey = -1000;
                canvas.hallScreen.showWaiting();
                break;
            case 4:
                // Toggles the check rule used by isLegalMove and shows the saved notice for 10
                // frames.
                if (GameData.checkDetection) {
                    GameData.checkDetection = false;
                } else {
                    GameData.checkDetection = true;
                }
                timer = 0;
                settingsSaved = true;
                break;
            case 5:
                // Exit: the same steps as key -7 in a draw dialog, ending on the main menu.
                GameData.lastResult = -1;
                GameData.headerList[5] = "0";
                GameData.footerList[5] = "0";
                pendingMoves.removeAllElements();
                GameData.outgoingItems.removeAllElements();
                GameData.receivedBlocks.removeAllElements();
                CommandQueue.clearQueue();
                GameData.lastResult = 0;
                CommandQueue.enqueue((byte) 12);
                CommandQueue.enqueue((byte) 13);
                releaseImages();
                canvas.startScreen.showMainMenu();
        }
    }

    /**
     * State 10 shows only the board image.
     */
    private void paintBackground(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawImage(boardImage, 0, 0, 0);
    }

    /**
     * Later painters draw over earlier ones, so the chat picker is on top and the board is at the
     * bottom. Each painter sets its own clip.
     */
    private void paintGame(Graphics g) {
        paintBoard(g);
        paintCursor(g);
        paintMovingPiece(g);
        paintNotice(g);
        paintMarquee(g);
        paintCheckNotice(g);
        paintRequest(g);
        paintMenu(g);
        paintEatEffect(g);
        paintChat(g);
        paintSaved(g);
        paintChatMenu(g);
    }

    private void paintDialog(Graphics g) {
        paintAckWait(g);
    }

    /**
     * Clears the screen, draws the board image, then each piece through a one-cell clip so only
     * its sprite column shows.
     */
    private void paintBoard(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawImage(boardImage, boardX - 2, boardY - 3, 0);

        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 9; col++) {
                // Screen point (row, col) reads the board through the maps, so one loop draws
                // either orientation.
                byte piece = board[rowMap[row]][colMap[col]];
                int x = boardX + col * cellWidth;
                int y = boardY + row * cellHeight;
                if (piece != 50) {
                    g.setClip(x, y, cellWidth + 1, cellHeight + 1);
                    g.drawImage(pieceImage, x - pieceFrames[piece] * (cellWidth + 1), y, 0);
                }
            }
        }
    }

    private void paintMenu(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

        if (gameMenuOpen) {
            int menuX = 5;
            int menuY = 5;
            g.setColor(255, 255, 255);
            // Six rows 20 pixels tall; the highlight bar moves by 20 * menuSelection.
            g.fillRect(menuX, menuY, 110, 119);
            g.setColor(255, 162, 0);
            g.fillRect(menuX + 1, menuY + 20 * menuSelection, 109, 20);
            g.setColor(0, 0, 0);
            g.drawRect(menuX, menuY, 110, 119);
            g.setFont(canvas.font);
            g.drawString("继续游戏", menuX + 10, menuY + 5, 0);
            g.drawString("交换场地", menuX + 10, menuY + 25, 0);
            g.drawString("要求和棋", menuX + 10, menuY + 45, 0);
            g.drawString("认输", menuX + 10, menuY + 65, 0);
            g.setColor(0, 0, 0);

            // The fifth row's label shows the action the toggle will take.
            if (GameData.checkDetection) {
                g.drawString("关闭将军检查", menuX + 10, menuY + 85, 0);
            } else {
                g.drawString("打开将军检查", menuX + 10, menuY + 85, 0);
            }

            g.drawString("退出游戏", menuX + 10, menuY + 105, 0);
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        }
    }

    /**
     * Draws the cursor sprite at the cursor point and a green frame around the selected point.
     */
    private void paintCursor(Graphics g) {
        g.setClip(boardX + cursorCol * cellWidth, boardY + cursorRow * cellHeight, cellWidth + 5, cellHeight + 5);

        // The shake lasts six painted frames: flashTimer counts 1–6, and the next frame clears it.
        if (invalidFlash && flashTimer > 5) {
            invalidFlash = false;
            flashTimer = 0;
        }

        if (invalidFlash) {
            flashTimer++;
            // Shakes the cursor left by 0–2 pixels with frameCount % 3 and draws the sprite 51
            // pixels further left for the error frame.
            g.setClip(boardX + cursorCol * cellWidth - canvas.frameCount % 3, boardY + cursorRow * cellHeight, cellWidth + 5, cellHeight + 5);
            g.drawImage(otherImage, boardX + cursorCol * cellWidth - canvas.frameCount % 3 - 51, boardY + cursorRow * cellHeight, 0);
        } else {
            g.drawImage(otherImage, boardX + cursorCol * cellWidth, boardY + cursorRow * cellHeight, 0);
        }

        if (selectedRow != -1) {
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(10, 120, 10);
            g.drawRect(boardX + selectedCol * cellWidth, boardY + selectedRow * cellHeight, cellWidth + 1, cellHeight + 1);
        }
    }

    /**
     * Our turn shows the hurry prompt once the time limit passes. Otherwise the turn marker
     * blinks, being off every third frame.
     */
    private void paintNotice(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

        if (myTurn) {
            // When our turn has gone on longer than GameData.turnSeconds * 10 frames, a blinking
            // prompt replaces the marquee.
            if (canvas.frameCount > GameData.turnSeconds * 10 && canvas.frameCount % 3 != 1 && !challengeActive) {
                canvas.drawOutlinedText(g, "快", 115, 6, false, 0);
                marqueeActive = false;
            }
        } else {
            if (gameResult > -1) {
                return;
            }
            if (canvas.frameCount % 3 != 1 && !moving) {
                // Redraws that patch of the board image before the marker so the marker blinks
                // cleanly.
                g.setClip(111, 6, 17, 17);
                g.drawImage(boardImage, 0, 0, 0);
                g.drawImage(otherImage, 94, -11, 0);
            }
        }
    }

    private void paintMarquee(Graphics g) {
        if (marqueeActive) {
            g.setFont(canvas.font);
            g.setColor(0, 0, 0);

            marqueeX -= 2;

            // Wraps once the text's right end, at about 6 pixels a character, has left the clip.
            // With a 9-character text the limit is -14, reached after 78 frames at x -16; a new
            // text is then picked.
            if (marqueeX < -1 * marqueeText.length() * 6 + 40) {
                marqueeX = 140;
                marqueeText = GameData.pickRandomText((byte) 0);
            }

            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setClip(40, 192, 99, 16);
            g.drawString(marqueeText, marqueeX, 193, 0);
        }
    }

    /**
     * Shown during our request or the opponent's; otherwise nothing is drawn.
     */
    private void paintRequest(Graphics g) {
        if (!challengeActive && !pendingCommand.equals("HH")) {
            return;
        }

        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(255, 255, 255);
        g.fillRect(20, 20, 90, 80);
        g.setColor(0);
        g.drawRect(20, 20, 90, 80);
        g.setColor(255, 0, 0);
        g.fillRect(2, 189, 29, 16);
        g.setFont(canvas.font);
        g.setClip(99, 111, 29, 16);
        g.drawImage(buttonImage, 99, 31, 0);

        if (pendingCommand.equals("HH")) {
            g.setClip(28, 33, 70, 20);
            g.drawString("对手请求和棋", 28, 33, 20);

            // The marker sits beside the first answer for replyChoice 0 and beside the second for
            // 1.
            if (replyChoice == 0) {
                g.setClip(51, 57, 12, 12);
                g.drawImage(otherImage, 46, 52, 0);
            } else if (replyChoice == 1) {
                g.setClip(51, 78, 12, 12);
                g.drawImage(otherImage, 46, 73, 0);
            }

            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(0, 0, 0);
            g.drawString("是", 47, 52, 0);
            g.drawString("否", 47, 73, 0);
        } else {
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            // Our request shows waiting text until an answer arrives, then the refusal text while
            // the dialog remains.
            if (challengeReply == -1) {
                g.drawString("正在请求和棋.", 63, 53, Graphics.HCENTER | Graphics.BASELINE);
            } else if (challengeReply == 0) {
                g.drawString("被对手拒绝!", 63, 53, Graphics.HCENTER | Graphics.BASELINE);
            }
        }
    }

    /**
     * Painted in state 12 after the opponent resigned. After 10 frames it records result 1, queues
     * command 12 and leaves for the hall.
     */
    private void paintAckWait(Graphics g) {
        if (waitingAck) {
            timer++;
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.fillRect(20, 20, 90, 80);
            g.setColor(0);
            g.drawRect(20, 20, 90, 80);
            g.setColor(255, 0, 0);
            g.drawString("对手认输了!", 63, 54, Graphics.HCENTER | Graphics.BASELINE);

            if (timer > 10) {
                timer = 0;
                waitingAck = false;
                pendingCommand = "";
                GameData.lastResult = 1;
                CommandQueue.enqueue((byte) 12);
                gameResult = 1;
                releaseImages();
                canvas.pendingKey = -1000;
                GameData.responseCode = null;
                canvas.hallScreen.showWaiting();
            }
        }
    }

    /**
     * Picker bar with the current entry. When no menu or dialog is open, only the button hint is
     * drawn.
     */
    private void paintChatMenu(Graphics g) {
        if (menuOpen) {
            g.setClip(1, 110, 125, 15);
            g.setColor(255, 255, 255);
            g.fillRect(1, 110, 125, 15);
            g.setColor(0, 0, 0);
            g.drawRect(1, 110, 124, 14);
            g.setClip(110, 112, 29, 16);
            g.drawImage(buttonImage, 110, 112, 0);
            g.setClip(3, 112, 17, 17);
            g.drawImage(otherImage, -31, 112, 0);
            g.setClip(30, 110, 80, 25);
            canvas.drawOutlinedText(g, chatMenuItems[menuIndex], 40, 111, false, 0);
        } else if (!gameMenuOpen && !challengeActive) {
            g.setClip(110, 112, 29, 16);
            g.drawImage(buttonImage, 110, 96, 0);
        }
    }

    /**
     * Shows the check notice for 10 frames: checkTimer counts 1–10 and the 11th frame clears it
     * and checkState.
     */
    private void paintCheckNotice(Graphics g) {
        if (checkFlashing) {
            checkTimer++;
            if (checkTimer > 10) {
                checkTimer = 0;
                checkFlashing = false;
                checkState = 0;
            } else {
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                g.setColor(0, 255, 0);
                g.setFont(canvas.font);

                // checkState 1 is check given by the last move; 2 is our own general under check.
                if (checkState == 1) {
                    g.setColor(255, 255, 255);
                    g.fillRect(10, 10, 70, 15);
                    g.setColor(0, 0, 0);
                    g.drawRect(10, 10, 70, 15);
                    g.drawString("将军!", 10, 12, 0);
                    canvas.drawOutlinedText(g, "将军", 50, 50, true, 0);
                } else if (checkState == 2) {
                    g.setColor(255, 255, 255);
                    g.fillRect(10, 10, 70, 15);
                    g.setColor(0, 0, 0);
                    g.drawRect(10, 10, 70, 15);
                    g.drawString("你被将军了!", 10, 12, 0);
                }
            }
        }
    }

    /**
     * After we send a chat, the icon slides right 10 pixels a frame for 20 frames.
     */
    private void paintEatEffect(Graphics g) {
        if (tauntShowing) {
            timer++;
            if (timer > 20) {
                timer = 0;
                tauntShowing = false;
                menuOpen = false;
            } else {
                g.setClip(timer * 10, 57, 17, 17);
                g.drawImage(otherImage, timer * 10 - 34, 57, 0);
            }
        }
    }

    /**
     * Shows the received chat for 20 frames; when it ends it frees pendingRequest so the next
     * remote command can run.
     */
    private void paintChat(Graphics g) {
        if (pendingCommand.equals("TT")) {
            timer++;
            if (timer > 20) {
                timer = 0;
                boardX = 1;
                boardY = 2;
                pendingCommand = "";
                chatType = -1;
                pendingRequest = false;
            } else {
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                g.setFont(canvas.font);

                // Types 7 and 8 show the left and the right half of the card sheet. The sheet is
                // loaded per frame and dropped right after drawing.
                if (chatType == 7) {
                    cardImage = GameCanvas.ensureImage(cardImage, "/pic/cards.png");
                    g.setColor(255, 255, 255);
                    g.fillRect(20, 14, 65, 80);
                    g.setColor(0, 0, 0);
                    g.drawRect(20, 14, 65, 80);
                    g.drawString("收到:", 22, 16, 0);
                    g.setClip(22, 32, cardImage.getWidth() / 2, cardImage.getHeight());
                    g.drawImage(cardImage, -3, 32, 0);
                    canvas.drawOutlinedText(g, "鲜花卡", 22, 60, false, 0);
                    cardImage = null;
                } else if (chatType == 8) {
                    cardImage = GameCanvas.ensureImage(cardImage, "/pic/cards.png");
                    g.setColor(255, 255, 255);
                    g.fillRect(20, 14, 65, 80);
                    g.setColor(0, 0, 0);
                    g.drawRect(20, 14, 65, 80);
                    g.drawString("收到:", 22, 16, 0);
                    g.setClip(22, 32, cardImage.getWidth() / 2, cardImage.getHeight());
                    g.drawImage(cardImage, 22, 32, 0);
                    canvas.drawOutlinedText(g, "猪猪卡", 22, 60, false, 0);
                    cardImage = null;
                } else if (chatType == 9) {
                    g.setColor(255, 255, 255);
                    g.fillRect(20, 14, 85, 50);
                    g.setColor(0, 0, 0);
                    g.drawRect(20, 14, 85, 50);
                    g.drawString("收到地震卡：", 23, 16, 0);
                    // nextInt() % 10 ranges from -9 to 9, so the board jumps by up to 9 pixels
                    // each frame until the message ends.
                    Random random = new Random();
                    boardX = random.nextInt() % 10;
                    boardY = random.nextInt() % 10;
                } else {
                    g.setColor(255, 255, 255);
                    g.fillRect(20, 14, 85, 50);
                    g.setColor(0, 0, 0);
                    g.drawRect(20, 14, 85, 50);
                    g.drawString("对手说：", 22, 16, 0);
                    String[] lines = new String[1];
                    lines[0] = chatMessage;
                    canvas.drawWrappedText(g, lines, 22, 35, 70);
                    lines = null;
                }
            }
        }
    }

    private void paintSaved(Graphics g) {
        if (settingsSaved) {
            timer++;
            if (timer > 10) {
                timer = 0;
                settingsSaved = false;
            } else {
                g.setColor(255, 255, 255);
                g.fillRect(30, 40, 60, 30);
                g.setColor(0, 0, 0);
                g.drawRect(30, 40, 60, 30);
                g.setFont(canvas.font);
                g.drawString("设置完成!", 40, 45, 0);
            }
        }
    }

    /**
     * Called on confirm during our turn. The first press picks a piece; later presses move it,
     * reselect or flash.
     */
    private void tryMove() {
        // Select a piece, or move the selected piece to the cursor
        if (selectedRow == -1) {
            // Only a square holding our own piece can be selected; anything else shakes the
            // cursor.
            if (squareOwner(cursorRow, cursorCol, (byte) GameData.selectedSeat) == 1) {
                selectedRow = cursorRow;
                selectedCol = cursorCol;
            } else {
                canvas.frameCount = 0;
                invalidFlash = true;
            }
        } else {
            // isLegalMove also runs the check test, so it may set checkState and start the check
            // notice before the move is taken.
            if (isLegalMove(selectedRow, selectedCol, cursorRow, cursorCol)) {
                byte result = squareOwner(cursorRow, cursorCol, (byte) GameData.selectedSeat);

                // Moving to an empty point. The sent string uses board coordinates, so the
                // opponent's view doesn't matter. For example, seat 1 moving its soldier from
                // screen (6,0) to (5,0) sends "MM3848".
                if (result == 0) {
                    if (myTurn) {
                        String moveStr = "MM" + String.valueOf(rowMap[selectedRow]).trim() +
                                String.valueOf(colMap[selectedCol]).trim() +
                                String.valueOf(rowMap[cursorRow]).trim() +
                                String.valueOf(colMap[cursorCol]).trim();
                        GameData.outgoingItems.addElement(moveStr);
                        CommandQueue.enqueue((byte) 11);
                        recordPending = true;
                    }
                    // The source is emptied and the moving piece is drawn by the animation until
                    // it lands.
                    movingPiece = board[rowMap[selectedRow]][colMap[selectedCol]];
                    board[rowMap[selectedRow]][colMap[selectedCol]] = 50;
                    moving = true;
                    animating = true;
                    animationDone = false;
                    moveKind = 0;
                    canvas.frameCount = 0;
                    myTurn = false;
                    timer = 0;
                } else if (result == 1 && myTurn) {
                    canvas.frameCount = 0;
                    selectedRow = cursorRow;
                    selectedCol = cursorCol;
                } else {
                    // Captures an opponent piece: the same steps as an empty target, but moveKind
                    // 1 shows the capture text on landing.
                    if (myTurn) {
                        String moveStr = "MM" + String.valueOf(rowMap[selectedRow]).trim() +
                                String.valueOf(colMap[selectedCol]).trim() +
                                String.valueOf(rowMap[cursorRow]).trim() +
                                String.valueOf(colMap[cursorCol]).trim();
                        GameData.outgoingItems.addElement(moveStr);
                        CommandQueue.enqueue((byte) 11);
                        recordPending = true;
                    }
                    movingPiece = board[rowMap[selectedRow]][colMap[selectedCol]];
                    board[rowMap[selectedRow]][colMap[selectedCol]] = 50;
                    moving = true;
                    animating = true;
                    animationDone = false;
                    moveKind = 1;
                    canvas.frameCount = 0;
                    myTurn = false;
                    timer = 0;
                }
            } else {
                canvas.frameCount = 0;
                invalidFlash = true;

                // An illegal target holding our own piece becomes the new selection without the
                // error flash.
                if (squareOwner(cursorRow, cursorCol, (byte) GameData.selectedSeat) == 1) {
                    selectedRow = cursorRow;
                    selectedCol = cursorCol;
                    invalidFlash = false;
                } else {
                    canvas.frameCount = 0;
                    invalidFlash = true;
                }
            }
        }
    }

    /**
     * side is the seat number: seat 1 owns codes 0–15 and seat 2 owns 16–31.
     */
    private byte squareOwner(byte row, byte col, byte side) {
        // 0 = empty square, 1 = own piece, 2 = opponent's piece
        byte piece = board[rowMap[row]][colMap[col]];
        if (piece == 50) {
            return 0;
        }
        if (piece < 16) {
            if (side == 1) {
                return 1;
            }
            return 2;
        } else {
            if (side == 2) {
                return 1;
            }
            return 2;
        }
    }

    /**
     * Returns 0 if the captured general is our own and 1 if it is the opponent's, following the
     * seat. Any other code gives -1, meaning play continues.
     */
    private byte resultOfCapture(byte piece) {
        // Game result when a general has been captured, otherwise -1
        int side = -1;
        if (GameData.selectedSeat == 1) {
            if (piece == 0) {
                side = 0;
            } else if (piece == 16) {
                side = 1;
            }
        } else {
            if (piece == 0) {
                side = 1;
            } else if (piece == 16) {
                side = 0;
            }
        }
        return (byte) side;
    }

    /**
     * Converts screen points to board points, picks the rule by piece code, and finally applies
     * the check rule.
     */
    private boolean isLegalMove(byte fromRow, byte fromCol, byte toRow, byte toCol) {
        byte r1 = rowMap[fromRow];
        byte c1 = colMap[fromCol];
        byte r2 = rowMap[toRow];
        byte c2 = colMap[toCol];
        byte piece = board[r1][c1];
        boolean legal = false;

        switch (piece) {
            case 0:
            case 16:
                legal = isGeneralMove(r1, c1, r2, c2);
                break;
            case 1:
            case 2:
            case 17:
            case 18:
                legal = isAdvisorMove(r1, c1, r2, c2);
                break;
            case 3:
            case 4:
            case 19:
            case 20:
                legal = isElephantMove(r1, c1, r2, c2);
                break;
            case 5:
            case 6:
            case 21:
            case 22:
                legal = isHorseMove(r1, c1, r2, c2);
                break;
            case 7:
            case 8:
            case 23:
            case 24:
                legal = isRookMove(r1, c1, r2, c2);
                break;
            case 9:
            case 10:
            case 25:
            case 26:
                legal = isCannonMove(r1, c1, r2, c2);
                break;
        }

        // Soldier codes 11–15 and 27–31 have no case in the switch and are tested here instead.
        if ((piece >= 11 && piece <= 15) || (piece >= 27 && piece <= 31)) {
            legal = isSoldierMove(r1, c1, r2, c2);
        }

        // When check detection is on (GameData.checkDetection), a move that leaves our own general in
        // check is refused.
        if (legal) {
            // applyMove simulates the move. A result of 2 means our general would stay or be under
            // attack; that refuses the move only while check detection is on.
            checkState = applyMove(r1, c1, r2, c2);
            if (checkState == 2 && GameData.checkDetection) {
                legal = false;
            }
        }
        return legal;
    }

    // Straight move with no pieces in between
    private boolean isRookMove(byte r1, byte c1, byte r2, byte c2) {
        if (r1 == r2 && c1 != c2) {
            if (c1 < c2) {
                for (int i = c1 + 1; i < c2; i++) {
                    if (board[r1][i] != 50) return false;
                }
                return true;
            } else {
                for (int i = c2 + 1; i < c1; i++) {
                    if (board[r1][i] != 50) return false;
                }
                return true;
            }
        } else if (c1 == c2 && r1 != r2) {
            if (r1 < r2) {
                for (int i = r1 + 1; i < r2; i++) {
                    if (board[i][c1] != 50) return false;
                }
                return true;
            } else {
                for (int i = r2 + 1; i < r1; i++) {
                    if (board[i][c1] != 50) return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Moves two along one axis and one along the other. The leg point next to the horse on the
     * long axis must be empty. For example, from (0,1) to (2,2) needs (1,1) empty.
     */
    private boolean isHorseMove(byte r1, byte c1, byte r2, byte c2) {
        if (Math.abs(c2 - c1) == 2 && Math.abs(r2 - r1) == 1) {
            if (c1 < c2) {
                if (board[r1][c1 + 1] == 50) return true;
            } else {
                if (board[r1][c1 - 1] == 50) return true;
            }
        } else if (Math.abs(r2 - r1) == 2 && Math.abs(c2 - c1) == 1) {
            if (r1 < r2) {
                if (board[r1 + 1][c1] == 50) return true;
            } else {
                if (board[r1 - 1][c1] == 50) return true;
            }
        }
        return false;
    }

    /**
     * Moves two diagonally with an empty midpoint, and cannot cross to the other half: codes up to
     * 15 stay in rows 0–4 and codes from 16 in rows 5–9.
     */
    private boolean isElephantMove(byte r1, byte c1, byte r2, byte c2) {
        if (Math.abs(r2 - r1) == 2 && Math.abs(c2 - c1) == 2) {
            byte midRow = (byte) ((r2 + r1) / 2);
            byte midCol = (byte) ((c2 + c1) / 2);
            if (board[midRow][midCol] == 50) {
                byte piece = board[r1][c1];
                if (piece <= 15 && r2 <= 4) return true;
                if (piece >= 16 && r2 >= 5) return true;
            }
        }
        return false;
    }

    /**
     * One diagonal step, staying in the palace: rows 0–2 or 7–9 and columns 3–5.
     */
    private boolean isAdvisorMove(byte r1, byte c1, byte r2, byte c2) {
        if (Math.abs(r2 - r1) == 1 && Math.abs(c2 - c1) == 1) {
            byte piece = board[r1][c1];
            if (piece <= 15 && r2 <= 2 && c2 >= 3 && c2 <= 5) return true;
            if (piece >= 16 && r2 >= 7 && c2 >= 3 && c2 <= 5) return true;
        }
        return false;
    }

    private boolean isGeneralMove(byte r1, byte c1, byte r2, byte c2) {
        // A normal move is one orthogonal step inside the palace.
        if ((Math.abs(r2 - r1) == 1 && c2 == c1) || (Math.abs(c2 - c1) == 1 && r2 == r1)) {
            byte piece = board[r1][c1];
            if (piece <= 15 && r2 <= 2 && c2 >= 3 && c2 <= 5) return true;
            if (piece >= 16 && r2 >= 7 && c2 >= 3 && c2 <= 5) return true;
        }

        // Also allows a straight capture of the facing general along an empty column. Seat 1 scans
        // downward from r1, and seat 2 scans upward from r1.
        if (GameData.selectedSeat == 1) {
            if (board[r2][c2] == 16 && c1 == c2) {
                for (int i = r1 + 1; i < r2; i++) {
                    if (board[i][c1] != 50) return false;
                }
                return true;
            }
        } else {
            if (board[r2][c2] == 0 && c1 == c2) {
                for (int i = r2 + 1; i < r1; i++) {
                    if (board[i][c1] != 50) return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A cannon moves like a rook onto an empty point but captures only by jumping exactly one
     * piece.
     */
    private boolean isCannonMove(byte r1, byte c1, byte r2, byte c2) {
        if (board[r2][c2] == 50) {
            return isRookMove(r1, c1, r2, c2);
        }

        if (r1 == r2 && c1 != c2) {
            byte count = 0;
            if (c1 < c2) {
                for (int i = c1 + 1; i < c2; i++) {
                    if (board[r1][i] != 50) count++;
                }
                // For example, a cannon at column 1 taking at column 7 with only column 4 occupied
                // between them counts 1 and is legal.
                if (count != 1) return false;
                if (board[r2][c2] != 50) return true;
            } else {
                for (int i = c2 + 1; i < c1; i++) {
                    if (board[r1][i] != 50) count++;
                }
                if (count != 1) return false;
                if (board[r2][c2] != 50) return true;
            }
            return false;
        } else if (c1 == c2 && r1 != r2) {
            byte count = 0;
            if (r1 < r2) {
                for (int i = r1 + 1; i < r2; i++) {
                    if (board[i][c1] != 50) count++;
                }
                if (count != 1) return false;
                if (board[r2][c2] != 50) return true;
            } else {
                for (int i = r2 + 1; i < r1; i++) {
                    if (board[i][c1] != 50) count++;
                }
                if (count != 1) return false;
                if (board[r2][c2] != 50) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only one orthogonal step. Codes up to 15 move toward higher rows and codes from 16 toward
     * lower rows. Before crossing (rows 0–4 or 5–9 from the side's start) only a forward step is
     * allowed; after crossing, sideways steps are allowed too.
     */
    private boolean isSoldierMove(byte r1, byte c1, byte r2, byte c2) {
        if ((Math.abs(r2 - r1) == 1 && c2 == c1) || (Math.abs(c2 - c1) == 1 && r2 == r1)) {
            byte piece = board[r1][c1];
            if (piece <= 15 && r1 <= 4) {
                if (c1 == c2 && r2 - r1 == 1) return true;
            } else if (piece <= 15 && r1 > 4) {
                if (r2 - r1 >= 0) return true;
            } else if (piece >= 16 && r1 >= 5) {
                if (c1 == c2 && r1 - r2 == 1) return true;
            } else if (piece >= 16 && r1 < 5) {
                if (r1 - r2 >= 0) return true;
            }
        }
        return false;
    }

    // Simulates the move on the board and reports the resulting check state
    private byte applyMove(byte r1, byte c1, byte r2, byte c2) {
        byte target = board[r2][c2];
        if (GameData.selectedSeat == 1) {
            if (target == 16) return 1;
            if (target == 0) return 2;
        } else {
            if (target == 16) return 2;
            if (target == 0) return 1;
        }

        // The board is changed in place and restored below, so callers see it unchanged.
        board[r2][c2] = board[r1][c1];
        board[r1][c1] = 50;

        int result = 0;
        try {
            // Our own attacked general gives 2 and starts the notice; otherwise, an attacked
            // opposing general gives 1. Attack-test errors leave the result at 0.
            if (isChecked((byte) GameData.selectedSeat, r1, c1, r2, c2)) {
                result = 2;
                pendingCheck = 4;
                checkTimer = 0;
                checkFlashing = true;
            } else if (isChecked((byte) (3 - GameData.selectedSeat), r1, c1, r2, c2)) {
                result = 1;
                checkTimer = 0;
                checkFlashing = true;
            }
        } catch (Exception ex) {
        }

        // Putting back the moving piece and the saved target undoes the simulation exactly.
        board[r1][c1] = board[r2][c2];
        board[r2][c2] = target;

        return (byte) result;
    }

    // Checks whether the general of the given side is attacked
    private boolean isChecked(byte side, byte fromRow, byte fromCol, byte toRow, byte toCol) {
        byte kingRow = -1;
        byte kingCol = -1;

        if (side == 1) {
            for (byte r = 0; r <= 2; r++) {
                for (byte c = 3; c <= 5; c++) {
                    if (board[r][c] == 0) {
                        kingRow = r;
                        kingCol = c;
                        break;
                    }
                    if (board[r][c] == 16) return true;
                }
            }
        } else {
            for (byte r = 7; r <= 9; r++) {
                for (byte c = 3; c <= 5; c++) {
                    if (board[r][c] == 16) {
                        kingRow = r;
                        kingCol = c;
                        break;
                    }
                    if (board[r][c] == 0) return true;
                }
            }
        }

        if (kingRow == -1 || kingCol == -1) {
            return false;
        }

        // Each attacker type is tested against the found general, and any hit returns true.
        if (isAttackedBySoldier(side, kingRow, kingCol, fromRow, fromCol)) return true;
        if (isAttackedByHorse(side, kingRow, kingCol, fromRow, fromCol)) return true;
        if (isAttackedByRook(side, kingRow, kingCol, fromRow, fromCol)) return true;
        if (isAttackedByCannon(side, kingRow, kingCol)) return true;
        if (isGeneralsFacing(side, kingRow, kingCol, fromRow, fromCol)) return true;

        return false;
    }

    /**
     * This looks at the four neighbours of the general for the enemy's soldiers: codes 27–31 for
     * side 1 and 11–15 for side 2. Left and right count for either side, the square above only for
     * side 2, and the square below only for side 1. col±1 stays in 2..6 because the general is held
     * to columns 3–5.
     */
    private boolean isAttackedBySoldier(byte side, byte row, byte col, byte fromRow, byte fromCol) {
        byte enemy = (byte) (side == 1 ? 27 : 11);
        byte left = board[row][col - 1];
        if (left >= enemy && left <= enemy + 4) return true;
        byte right = board[row][col + 1];
        if (right >= enemy && right <= enemy + 4) return true;
        if (row > 0) {
            byte above = board[row - 1][col];
            if (above >= enemy && above <= enemy + 4) {
                if (side == 2) return true;
            }
        }
        if (row < 9) {
            byte below = board[row + 1][col];
            if (below >= enemy && below <= enemy + 4) {
                if (side == 1) return true;
            }
        }
        return false;
    }

    /**
     * Side 1 is tested against codes 21/22 and side 2 against 5/6. Each hit also needs the leg
     * square next to the general to be empty. The row == 2, row >= 1, row == 7 and row <= 8 guards
     * keep row±2 and row±1 inside the board.
     */
    private boolean isAttackedByHorse(byte side, byte row, byte col, byte fromRow, byte fromCol) {
        // The leg checked is the point diagonally next to the general on the horse's side; a piece
        // there blocks the attack.
        if (side == 1) {
            if (row == 2) {
                if (((board[row - 2][col - 1] == 21) || (board[row - 2][col - 1] == 22)) && board[row - 1][col - 1] == 50)
                    return true;
                if (((board[row - 2][col + 1] == 21) || (board[row - 2][col + 1] == 22)) && board[row - 1][col + 1] == 50)
                    return true;
            }
            if (row >= 1) {
                if (((board[row - 1][col - 2] == 21) || (board[row - 1][col - 2] == 22)) && board[row - 1][col - 1] == 50)
                    return true;
                if (((board[row - 1][col + 2] == 21) || (board[row - 1][col + 2] == 22)) && board[row - 1][col + 1] == 50)
                    return true;
            }
            if (((board[row + 1][col - 2] == 21) || (board[row + 1][col - 2] == 22)) && board[row + 1][col - 1] == 50)
                return true;
            if (((board[row + 1][col + 2] == 21) || (board[row + 1][col + 2] == 22)) && board[row + 1][col + 1] == 50)
                return true;
            if (((board[row + 2][col - 1] == 21) || (board[row + 2][col - 1] == 22)) && board[row + 1][col - 1] == 50)
                return true;
            if (((board[row + 2][col + 1] == 21) || (board[row + 2][col + 1] == 22)) && board[row + 1][col + 1] == 50)
                return true;
        } else {
            if (row == 7) {
                if (((board[row + 2][col - 1] == 5) || (board[row + 2][col - 1] == 6)) && board[row + 1][col - 1] == 50)
                    return true;
                if (((board[row + 2][col + 1] == 5) || (board[row + 2][col + 1] == 6)) && board[row + 1][col + 1] == 50)
                    return true;
            }
            if (row <= 8) {
                if (((board[row + 1][col - 2] == 5) || (board[row + 1][col - 2] == 6)) && board[row + 1][col - 1] == 50)
                    return true;
                if (((board[row + 1][col + 2] == 5) || (board[row + 1][col + 2] == 6)) && board[row + 1][col + 1] == 50)
                    return true;
            }
            if (((board[row - 1][col - 2] == 5) || (board[row - 1][col - 2] == 6)) && board[row - 1][col - 1] == 50)
                return true;
            if (((board[row - 1][col + 2] == 5) || (board[row - 1][col + 2] == 6)) && board[row - 1][col + 1] == 50)
                return true;
            if (((board[row - 2][col - 1] == 5) || (board[row - 2][col - 1] == 6)) && board[row - 1][col - 1] == 50)
                return true;
            if (((board[row - 2][col + 1] == 5) || (board[row - 2][col + 1] == 6)) && board[row - 1][col + 1] == 50)
                return true;
        }
        return false;
    }

    /**
     * Side 1 is attacked by rook codes 23/24 and side 2 by 7/8, whichever is the first piece along
     * each line. If a line is empty, the index stays on the general's own square, which never
     * matches.
     */
    private boolean isAttackedByRook(byte side, byte row, byte col, byte fromRow, byte fromCol) {
        if (side == 1) {
            byte leftCol = col;
            for (byte c = (byte) (col - 1); c >= 0; c--) {
                if (board[row][c] != 50) { leftCol = c; break; }
            }
            if (board[row][leftCol] == 23 || board[row][leftCol] == 24) return true;

            byte rightCol = col;
            for (byte c = (byte) (col + 1); c <= 8; c++) {
                if (board[row][c] != 50) { rightCol = c; break; }
            }
            if (board[row][rightCol] == 23 || board[row][rightCol] == 24) return true;

            byte upRow = row;
            for (byte r = (byte) (row - 1); r >= 0; r--) {
                if (board[r][col] != 50) { upRow = r; break; }
            }
            if (board[upRow][col] == 23 || board[upRow][col] == 24) return true;

            byte downRow = row;
            for (byte r = (byte) (row + 1); r <= 9; r++) {
                if (board[r][col] != 50) { downRow = r; break; }
            }
            if (board[downRow][col] == 23 || board[downRow][col] == 24) return true;
        } else {
            byte leftCol = col;
            for (byte c = (byte) (col - 1); c >= 0; c--) {
                if (board[row][c] != 50) { leftCol = c; break; }
            }
            if (board[row][leftCol] == 7 || board[row][leftCol] == 8) return true;

            byte rightCol = col;
            for (byte c = (byte) (col + 1); c <= 8; c++) {
                if (board[row][c] != 50) { rightCol = c; break; }
            }
            if (board[row][rightCol] == 7 || board[row][rightCol] == 8) return true;

            byte upRow = row;
            for (byte r = (byte) (row - 1); r >= 0; r--) {
                if (board[r][col] != 50) { upRow = r; break; }
            }
            if (board[upRow][col] == 7 || board[upRow][col] == 8) return true;

            byte downRow = row;
            for (byte r = (byte) (row + 1); r <= 9; r++) {
                if (board[r][col] != 50) { downRow = r; break; }
            }
            if (board[downRow][col] == 7 || board[downRow][col] == 8) return true;
        }
        return false;
    }

    // Looks for a piece that attacks by jumping over exactly one screen piece
    private boolean isAttackedByCannon(byte side, byte row, byte col) {
        if (side == 1) {
            byte nearLeft = col;
            byte farLeft = col;
            for (byte c = (byte) (col - 1); c >= 0; c--) {
                if (board[row][c] != 50) { nearLeft = c; break; }
            }
            if (nearLeft > 0) {
                for (byte c = (byte) (nearLeft - 1); c >= 0; c--) {
                    if (board[row][c] != 50) { farLeft = c; break; }
                }
            }
            if (board[row][farLeft] == 25 || board[row][farLeft] == 26) return true;

            byte nearRight = col;
            byte farRight = col;
            for (byte c = (byte) (col + 1); c <= 8; c++) {
                if (board[row][c] != 50) { nearRight = c; break; }
            }
            if (nearRight < 8) {
                for (byte c = (byte) (nearRight + 1); c <= 8; c++) {
                    if (board[row][c] != 50) { farRight = c; break; }
                }
            }
            if (board[row][farRight] == 25 || board[row][farRight] == 26) return true;

            byte nearUp = row;
            byte farUp = row;
            for (byte r = (byte) (row - 1); r >= 0; r--) {
                if (board[r][col] != 50) { nearUp = r; break; }
            }
            if (nearUp > 0) {
                for (byte r = (byte) (nearUp - 1); r >= 0; r--) {
                    if (board[r][col] != 50) { farUp = r; break; }
                }
            }
            if (board[farUp][col] == 25 || board[farUp][col] == 26) return true;

            byte nearDown = row;
            byte farDown = row;
            for (byte r = (byte) (row + 1); r <= 9; r++) {
                if (board[r][col] != 50) { nearDown = r; break; }
            }
            if (nearDown < 9) {
                for (byte r = (byte) (nearDown + 1); r <= 9; r++) {
                    if (board[r][col] != 50) { farDown = r; break; }
                }
            }
            if (board[farDown][col] == 25 || board[farDown][col] == 26) return true;
        } else {
            byte nearLeft = col;
            byte farLeft = col;
            for (byte c = (byte) (col - 1); c >= 0; c--) {
                if (board[row][c] != 50) { nearLeft = c; break; }
            }
            if (nearLeft > 0) {
                for (byte c = (byte) (nearLeft - 1); c >= 0; c--) {
                    if (board[row][c] != 50) { farLeft = c; break; }
                }
            }
            if (board[row][farLeft] == 9 || board[row][farLeft] == 10) return true;

            byte nearRight = col;
            byte farRight = col;
            for (byte c = (byte) (col + 1); c <= 8; c++) {
                if (board[row][c] != 50) { nearRight = c; break; }
            }
            if (nearRight < 8) {
                for (byte c = (byte) (nearRight + 1); c <= 8; c++) {
                    if (board[row][c] != 50) { farRight = c; break; }
                }
            }
            if (board[row][farRight] == 9 || board[row][farRight] == 10) return true;

            byte nearUp = row;
            byte farUp = row;
            for (byte r = (byte) (row - 1); r >= 0; r--) {
                if (board[r][col] != 50) { nearUp = r; break; }
            }
            if (nearUp > 0) {
                for (byte r = (byte) (nearUp - 1); r >= 0; r--) {
                    if (board[r][col] != 50) { farUp = r; break; }
                }
            }
            if (board[farUp][col] == 9 || board[farUp][col] == 10) return true;

            byte nearDown = row;
            byte farDown = row;
            for (byte r = (byte) (row + 1); r <= 9; r++) {
                if (board[r][col] != 50) { nearDown = r; break; }
            }
            if (nearDown < 9) {
                for (byte r = (byte) (nearDown + 1); r <= 9; r++) {
                    if (board[r][col] != 50) { farDown = r; break; }
                }
            }
            if (board[farDown][col] == 9 || board[farDown][col] == 10) return true;
        }
        return false;
    }

    /**
     * True when the first piece straight toward the other palace is the other general. Side 1
     * scans down the rows and side 2 scans up.
     */
    private boolean isGeneralsFacing(byte side, byte row, byte col, byte fromRow, byte fromCol) {
        if (side == 1) {
            byte nearRow = row;
            for (byte r = (byte) (row + 1); r <= 9; r++) {
                if (board[r][col] != 50) { nearRow = r; break; }
            }
            if (board[nearRow][col] == 16) return true;
        } else {
            byte nearRow = row;
            for (byte r = (byte) (row - 1); r >= 0; r--) {
                if (board[r][col] != 50) { nearRow = r; break; }
            }
            if (board[nearRow][col] == 0) return true;
        }
        return false;
    }

    /**
     * Slides the lifted piece 8 pixels a frame; when it reaches the target, a landing phase of 10
     * more frames begins, after which the move is committed.
     */
    private void paintMovingPiece(Graphics g) {
        // Handle piece animation when moving
        if (moving && animating) {
            if (!animationDone) {
                int speed = 8;

                // Start and end pixels are taken on frames 0 and 1 from selection and cursor,
                // which the mover set just before.
                if (canvas.frameCount <= 1) {
                    fromX = boardX + selectedCol * cellWidth;
                    fromY = boardY + selectedRow * cellHeight;
                    toX = boardX + cursorCol * cellWidth;
                    toY = boardY + cursorRow * cellHeight;
                } else {
                    int currentX;
                    int currentY;

                    // Straight moves slide along one axis. For example, from column 1 to 7, x goes
                    // 13, 29 and so on until it stops at 85 on frame 9.
                    if (toX - fromX == 0) {
                        if (toY > fromY) {
                            currentY = fromY + speed * canvas.frameCount;
                            if (currentY >= toY) {
                                currentY = toY;
                                animationDone = true;
                            }
                        } else {
                            currentY = fromY - speed * canvas.frameCount;
                            if (currentY <= toY) {
                                currentY = toY;
                                animationDone = true;
                            }
                        }
                        currentX = toX;
                    } else if (toY - fromY == 0) {
                        if (toX > fromX) {
                            currentX = fromX + speed * canvas.frameCount;
                            if (currentX >= toX) {
                                currentX = toX;
                                animationDone = true;
                            }
                        } else {
                            currentX = fromX - speed * canvas.frameCount;
                            if (currentX <= toX) {
                                currentX = toX;
                                animationDone = true;
                            }
                        }
                        currentY = toY;
                    } else {
                        if (toX > fromX) {
                            currentX = fromX + speed * canvas.frameCount;
                            if (currentX >= toX) {
                                currentX = toX;
                                animationDone = true;
                            }
                        } else {
                            currentX = fromX - speed * canvas.frameCount;
                            if (currentX <= toX) {
                                currentX = toX;
                                animationDone = true;
                            }
                        }
                        // Diagonal moves follow x and scale the y change in thousandths. For
                        // example, from (25,2) to (49,26) on frame 2, x is 41 and y is 2 + 666 *
                        // 24 / 1000 = 17.
                        currentY = fromY + ((currentX - fromX) * 1000 / (toX - fromX)) * (toY - fromY) / 1000;
                    }

                    g.setClip(currentX, currentY, cellWidth + 1, cellHeight + 1);
                    g.drawImage(pieceImage, currentX - pieceFrames[movingPiece] * (cellWidth + 1), currentY, 0);
                }
            } else {
                // Landing phase: the piece blinks on its target for 10 frames before the board is
                // updated.
                timer++;
                if (timer > 10) {
                    moving = false;
                    animating = false;
                    animationDone = true;
                    moveKind = 0;
                    marqueeActive = true;
                    // The target square has not been overwritten yet, so resultOfCapture sees the piece
                    // being captured. A captured general ends the game here, and the moving piece
                    // is never placed.
                    gameResult = resultOfCapture(board[rowMap[cursorRow]][colMap[cursorCol]]);

                    // A captured general stops everything: the result goes to GameData, command 12
                    // is queued, and the next tick hands over to the hall screen.
                    if (gameResult > -1) {
                        waitingAck = true;
                        timer = 0;
                        GameData.lastResult = gameResult;
                        canvas.hallScreen.ready = false;
                        CommandQueue.enqueue((byte) 12);
                        myTurn = false;
                        return;
                    }

                    // The moving piece has been held in movingPiece since its source square was
                    // cleared. Only now does it land on the target.
                    board[rowMap[cursorRow]][colMap[cursorCol]] = movingPiece;
                    selectedRow = cursorRow;
                    selectedCol = cursorCol;

                    // A finished remote move gives the turn back to us and clears the selection; a
                    // finished own move just frees processNextCommand.
                    if (pendingRequest) {
                        pendingRequest = false;
                        myTurn = true;
                        selectedRow = -1;
                        selectedCol = -1;
                    } else if (recordPending) {
                        recordPending = false;
                    }
                }

                toX = boardX + cursorCol * cellWidth;
                toY = boardY + cursorRow * cellHeight;

                // Every third frame the piece is hidden, and when something was captured the
                // capture flash is drawn instead.
                if (canvas.frameCount % 3 == 1) {
                    if (moveKind > 0) {
                        g.setClip(toX - 4, toY - 5, cellWidth + 5, cellHeight + 5);
                        g.drawImage(otherImage, toX - 4 - 68, toY - 5, 0);
                    }
                } else {
                    g.setClip(toX, toY, cellWidth + 1, cellHeight + 1);
                    g.drawImage(pieceImage, toX - pieceFrames[movingPiece] * (cellWidth + 1), toY, 0);
                }

                // The capture text appears only when no check is pending; a check restarts the
                // check notice on each landing frame instead.
                if (checkState == 0) {
                    if (moveKind == 1) {
                        g.setClip(50, 50, cellWidth * 2 + 1, cellHeight * 2 + 1);
                        canvas.drawOutlinedText(g, "吃", 50, 50, true, 0);
                    } else if (moveKind == 2) {
                        g.setClip(50, 50, cellWidth * 4 + 2, cellHeight * 2 + 1);
                        canvas.drawOutlinedText(g, "被吃", 50, 50, true, 0);
                    }
                } else {
                    checkFlashing = true;
                    checkTimer = 0;
                }
            }
        }
    }

    /**
     * Takes the front item of pendingMoves and dispatches on its two-letter prefix. Every handled
     * command except a no-op move, "HL" or an unknown prefix ends by setting pendingRequest, which
     * blocks the next item until the overlay or animation clears it.
     */
    private void processNextCommand() {
        if (recordPending) {
            return;
        }

        if (!pendingRequest) {
            if (pendingMoves.size() == 0) {
                return;
            }

            String command = pendingMoves.elementAt(0).toString().trim();
            pendingMoves.removeElementAt(0);

            if (command.substring(0, 2).equals("MM")) {
                applyRemoteMove(command.substring(2));

                // A move naming an empty source changes nothing visible and only returns the turn
                // to us.
                if (movingPiece == 50) {
                    myTurn = true;
                    return;
                }
                pendingCommand = "MM";
                moving = true;
                animating = true;
                animationDone = false;
                canvas.frameCount = 0;
                timer = 0;
            } else if (command.substring(0, 2).equals("TT")) {
                try {
                    // A type that is not a number throws here, and the message is dropped without
                    // pendingRequest being cleared.
                    chatType = (byte) Integer.parseInt(command.substring(2));
                    pendingCommand = "TT";
                    chatMessage = getChatText(chatType);
                    timer = 0;
                    if (canvas.wrappedLines == null) {
                        canvas.wrappedLines = new Vector();
                    }
                    canvas.wrappedLines.removeAllElements();
                } catch (Exception ex) {
                }
            } else if (command.substring(0, 2).equals("88")) {
                pendingCommand = "88";
                timer = 0;
                waitingAck = true;
                GameData.screenState = 12;
            } else if (command.substring(0, 2).equals("HH")) {
                pendingCommand = "HH";
                challengeActive = true;
                gameMenuOpen = false;
            } else {
                // Draw accepted: the result is 2 and the game leaves for the hall at once.
                if (command.substring(0, 2).equals("HL")) {
                    challengeReply = 1;
                    challengeTimer = 0;
                    GameData.lastResult = 2;
                    releaseImages();
                    canvas.pendingKey = -1000;
                    GameData.responseCode = null;
                    canvas.hallScreen.showWaiting();
                    return;
                }
                // Any prefix other than "HX" is treated as a protocol error, reported through
                // responseCode "71" on the next tick.
                if (!command.substring(0, 2).equals("HX")) {
                    GameData.headerList[5] = "0";
                    GameData.responseCode = "71";
                    return;
                }
                challengeReply = 0;
                challengeTimer = 0;
            }

            timer = 0;
            pendingRequest = true;
        }
    }

    /**
     * The four digits are board coordinates: source row and column, then target row and column. A
     * string shorter than four characters makes substring throw; a longer one parses its tail as
     * the last column and then fails the length test. Either exception ends the current tick in
     * tick's catch.
     */
    private void applyRemoteMove(String moveCode) {
        // Applies a move received from the opponent
        byte r1 = (byte) Integer.parseInt(moveCode.substring(0, 1));
        byte c1 = (byte) Integer.parseInt(moveCode.substring(1, 2));
        byte r2 = (byte) Integer.parseInt(moveCode.substring(2, 3));
        byte c2 = (byte) Integer.parseInt(moveCode.substring(3));

        if (moveCode.length() != 4
                || r1 < 0 || r1 > 9 || r2 < 0 || r2 > 9
                || c1 < 0 || c1 > 8 || c2 < 0 || c2 > 8) {
            throw new IllegalArgumentException(moveCode);
        }

        // Converts to screen coordinates for the animation, mirroring when the reversed maps are
        // active.
        if (rowMap[0] == 0) {
            selectedRow = r1;
            selectedCol = c1;
            cursorRow = r2;
            cursorCol = c2;
        } else {
            selectedRow = (byte) (9 - r1);
            selectedCol = (byte) (8 - c1);
            cursorRow = (byte) (9 - r2);
            cursorCol = (byte) (8 - c2);
        }

        // The check test runs before the piece is lifted. Any check found is shown as state 1.
        checkState = applyMove(r1, c1, r2, c2);
        if (checkState > 0) {
            checkState = 1;
            checkFlashing = true;
            checkTimer = 0;
        }

        movingPiece = board[rowMap[selectedRow]][colMap[selectedCol]];
        board[rowMap[selectedRow]][colMap[selectedCol]] = 50;

        // An occupied target marks the move as a capture of our piece for the landing text.
        if (board[rowMap[cursorRow]][colMap[cursorCol]] != 50) {
            moveKind = 2;
        }
    }

    /**
     * Types 0–6 pick a random phrase from their pool; types 7–9 return the menu label. Any other
     * type fails (division by zero or a bad index) and returns the fixed error text.
     */
    private String getChatText(byte chatType) {
        try {
            String text = "";
            if (chatType <= 6) {
                int textCount = 0;
                switch (chatType) {
                    case 0:
                        textCount = greetings.length;
                        break;
                    case 1:
                        textCount = taunts.length;
                        break;
                    case 2:
                        textCount = idleMessages.length;
                        break;
                    case 3:
                        textCount = inviteMessages.length;
                        break;
                    case 4:
                        textCount = chessInvites.length;
                        break;
                    case 5:
                        textCount = eatMessages.length;
                        break;
                    case 6:
                        textCount = cardMessages.length;
                        break;
                }
                int index = Math.abs(new Random().nextInt()) % textCount;
                switch (chatType) {
                    case 0:
                        text = greetings[index];
                        break;
                    case 1:
                        text = taunts[index];
                        break;
                    case 2:
                        text = idleMessages[index];
                        break;
                    case 3:
                        text = inviteMessages[index];
                        break;
                    case 4:
                        text = chessInvites[index];
                        break;
                    case 5:
                        text = eatMessages[index];
                        break;
                    case 6:
                        text = cardMessages[index];
                        break;
                }
            } else {
                text = chatMenuItems[chatType];
            }
            return text;
        } catch (Exception ex) {
            return "getChatMsg error";
        }
    }

    // Each packet holds length-prefixed blocks: page number followed by length-prefixed items
    private void parseIncoming() {
        if (GameData.receivedBlocks.isEmpty()) return;

        while (GameData.receivedBlocks.size() > 0) {
            String data = GameData.receivedBlocks.elementAt(0).toString().trim();

            try {
                byte length = (byte) data.length();
                byte blockLen;
                byte blockStart;

                // Blocks follow one another until fewer than two characters remain. A parse error
                // drops the rest of that packet.
                for (byte blockPos = 0; blockPos < length - 1; blockPos = (byte) (blockStart + blockLen)) {
                    blockLen = (byte) Integer.parseInt(data.substring(blockPos, blockPos + 2));
                    blockStart = (byte) (blockPos + 2);
                    byte pageLen = (byte) Integer.parseInt(data.substring(blockStart, blockStart + 2));
                    byte pagePos = (byte) (blockStart + 2);
                    int pageNum = Integer.parseInt(data.substring(pagePos, pagePos + pageLen));
                    byte contentStart = (byte) (pagePos + pageLen);

                    String content;
                    // A block or item that would run past the end takes everything remaining.
                    if (blockStart + blockLen >= data.length()) {
                        content = data.substring(contentStart);
                    } else {
                        content = data.substring(contentStart, blockStart + blockLen);
                    }

                    byte contentPos = 0;
                    byte contentLen = (byte) content.length();

                    while (contentPos < contentLen - 1) {
                        byte itemLen = (byte) Integer.parseInt(content.substring(contentPos, contentPos + 2));
                        byte itemStart = (byte) (contentPos + 2);
                        String item;

                        if (itemStart + itemLen >= content.length()) {
                            item = content.substring(itemStart);
                        } else {
                            item = content.substring(itemStart, itemStart + itemLen);
                        }

                        contentPos = (byte) (itemStart + itemLen);

                        // Items are queued only when their page number is above the last page
                        // seen, so a repeated packet adds nothing. lastPageSeen moves forward after
                        // every block, even one with no items.
                        if (GameData.lastPageSeen < pageNum) {
                            pendingMoves.addElement(item);
                        }
                    }

                    GameData.lastPageSeen = pageNum;
                }
            } catch (Exception ex) {
            }

            // The packet is removed even after a parse error, so a bad packet is never read twice.
            GameData.receivedBlocks.removeElementAt(0);
            GameData.receivedBlocks.trimToSize();
        }
    }
}
