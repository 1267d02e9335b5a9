/*
 * Full-screen canvas that owns the game's screens and the command queue and drives them from its
 * own thread. Each frame of about 100 ms delivers at most one pending key to the current scene,
 * ticks it and repaints. Screen states 17, 18 and 14 get neither tick nor repaint. keyPressed only
 * records the latest key for the loop, so presses within one frame collapse to the last one. The
 * class also offers shared helpers for wrapping and drawing text, loading images and parsing
 * numbers.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    GameMIDlet midlet;
    MenuScreen startScreen;
    HallScreen hallScreen;
    AccountForm accountScreen;
    ChessGame chessGame;
    CommandQueue messageQueue;
    /**
     * The current screen; tick, paint and key delivery all go to it.
     */
    BaseScreen scene;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Thread gameThread;
    public int pendingKey;
    public int frameCount;
    public boolean ready;
    private boolean running = true;
    private boolean flag = false;
    /**
     * Cache of lines built by wrapText and drawn by drawWrappedText.
     */
    public Vector wrappedLines;

    public GameCanvas(GameMIDlet midlet) {
        resetState();
        this.midlet = midlet;
        // AccountForm is built first, and its constructor reads the "AD" store into GameData
        // before the other screens exist.
        accountScreen = new AccountForm(this);
        hallScreen = new HallScreen(this);
        startScreen = new MenuScreen(this);
        startScreen.showSplash();
        // The queue's worker is created here but started by GameMIDlet.startApp.
        messageQueue = new CommandQueue(this);
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void resetState() {
        // -1000 marks that no key is pending
        pendingKey = -1000;
        frameCount = 0;
        running = true;
    }

    public void stop() {
        running = false;
    }

    public synchronized void run() {
        long cycleTime = 0;
        while (running) {
            try {
                // The frame's start, so the sleep below tops the frame up to 100 ms.
                cycleTime = System.currentTimeMillis();
                // frameCount counts from 0 to 1000 and then wraps back to 0.
                if (frameCount < 1000) {
                    frameCount++;
                } else {
                    frameCount = 0;
                }

                if (pendingKey != -1000) {
                    dispatchKey(pendingKey);
                }

                // these screen states are neither updated nor repainted
                if (GameData.screenState == 17
                        || GameData.screenState == 18
                        || GameData.screenState == 14) {
                    continue;
                }

                tick();
                if (running) {
                    repaint();
                    serviceRepaints();
                    cycleTime = System.currentTimeMillis() - cycleTime;
                    // The sleep fills the frame to 100 ms: a 30 ms frame sleeps 70 ms, and one of
                    // 100 ms or more still sleeps 10 ms.
                    if (cycleTime < 100) {
                        cycleTime = 100 - cycleTime;
                    } else {
                        cycleTime = 10;
                    }
                    try {
                        Thread.sleep(cycleTime);
                        Thread.yield();
                    } catch (Exception e) {
                    }
                    Runtime.getRuntime().gc();
                    continue;
                }
            } catch (Exception e) {
                // An exception in a frame is dropped and the loop goes on with the next frame.
                continue;
            }
            // Reached only when running turned false during tick, after which resources are
            // released.
            break;
        }
        dispose();
    }

    void tick() {
        scene.tick();
    }

    public void dispatchKey(int key) {
        // Delivers pendingKey itself; resetting it to -1000 afterwards keeps each press from being
        // delivered twice.
        if (pendingKey != -1000) {
            scene.onKey(pendingKey);
        }
        pendingKey = -1000;
    }

    public void keyPressed(int key) {
        pendingKey = key;
    }

    public void paint(Graphics g) {
        scene.paint(g);

        // Restores the full-screen clip and a white colour so later drawing does not inherit the
        // scene's settings.
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(255, 255, 255);
    }

    public void dispose() {
        try {
            running = false;
            if (startScreen != null) {
                startScreen.releaseImages();
            }
            if (hallScreen != null) {
                hallScreen.releaseImages();
            }
            if (chessGame != null) {
                chessGame.releaseImages();
            }
            startScreen = null;
            hallScreen = null;
            chessGame = null;
            accountScreen = null;
            // Stops the queue's worker and aborts its connection; any exception during cleanup is
            // ignored.
            messageQueue.shutdown();
        } catch (Exception e) {
        }
    }

    /**
     * Greedily splits each string of pages into lines that fit width and appends them to
     * wrappedLines without clearing it. A character is added while the line's width plus half that
     * character's width stays below width. With 12 px characters and width 40 the sums run 6, 18,
     * 30, then 42, so three characters fit per line. The last partial line of each string is
     * flushed on its own, so every string starts a new line.
     */
    public void wrapText(String[] pages, int width) {
        int i, j;
        String page = "";
        String nextChar;
        boolean lineFull = false;

        for (i = 0; i < pages.length; i++) {
            j = 0;
            while (j < pages[i].length()) {
                if ((font.stringWidth(page)
                        + (font.stringWidth(pages[i].substring(j, j + 1)) / 2)) < width) {
                    nextChar = pages[i].substring(j, j + 1);
                    if (page != "") {
                        page = page + nextChar;
                    } else {
                        page = nextChar;
                    }
                    j++;
                } else {
                    lineFull = true;
                }
                if (j == pages[i].length()) {
                    lineFull = true;
                }
                if (lineFull) {
                    wrappedLines.addElement(page);
                    page = "";
                    lineFull = false;
                }
            }
        }
    }

    public void drawWrappedText(Graphics g, String[] lines, int startX, int y, int width) {
        // Lines are wrapped only while the cache is empty, so a change of text or width needs
        // wrappedLines cleared first; lines are drawn 14 px apart.
        if (wrappedLines.isEmpty()) {
            wrapText(lines, width);
        }
        int i = 0;
        while (i < wrappedLines.size()) {
            g.drawString((String) wrappedLines.elementAt(i), startX, y, Graphics.TOP | Graphics.LEFT);
            i++;
            y += 14;
        }
    }

    /**
     * Draws one frame of a horizontal strip image whose frames are clipWidth wide, chosen by
     * keyCode. With clipWidth 16 and keyCode 2 the image shifts left 32 px, so its pixels 32 to 47
     * show at x.
     */
    public static void drawImageClipped(Graphics g, int x, int y, int clipWidth, Image img, int keyCode) {
        g.setClip(x, y, clipWidth, img.getWidth());
        g.drawImage(img, x - (keyCode * clipWidth), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    public static Image ensureImage(Image img, String path) {
        if (img == null) {
            // loadImage returns null on failure, so a later call tries to load the image again.
            img = loadImage(path);
        }
        return img;
    }

    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Blank input gives 0 and surrounding spaces are ignored, so " 3 " gives 3; other non-numeric
     * text makes Integer.valueOf throw NumberFormatException.
     */
    public static int parseIntSafe(String s) {
        if (s.trim().length() == 0) {
            return 0;
        }
        return Integer.valueOf(s.trim()).intValue();
    }

    public void drawOutlinedText(Graphics g, String text, int x, int y, boolean large, int anchor) {
        if (text != null) {
            Font f;

            if (large) {
                // Sizes 16 and 8 are the values of Font.SIZE_LARGE and Font.SIZE_SMALL.
                f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 16);
            } else {
                f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 8);
            }

            g.setFont(f);
            g.setColor(0, 0, 0);
            // Four black copies offset one pixel left, right, down and up form the outline under
            // the coloured text; in MIDP, anchor 0 means top-left.
            drawText(g, text, x - 1, y, 0);
            drawText(g, text, x + 1, y, 0);
            drawText(g, text, x, y + 1, 0);
            drawText(g, text, x, y - 1, 0);
            g.setColor(220, 200, 30);
            drawText(g, text, x, y, 0);
            f = null;
        }
    }

    private void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (text != null) {
            g.drawString(text, x, y, anchor);
        }
    }
}
