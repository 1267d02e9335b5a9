/*
 * Runs one MIDlet from start to quit, in name order: the start screens, the game loop's frame
 * rate, menu wrapping, the help and about screens, the ad texts and quitting. The last test ends
 * the game thread, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    @Test
    public void test1StartShowsSplashThenMainMenu() {
        // Read right after startGame, before the game has moved on to screen 1.
        assertEquals(0, GameData.screenState);
        waitForScreen(1);
        assertTrue(CommandQueue.serverUrl.startsWith("http://127.0.0.1:"));
    }

    @Test
    public void test2FramesLastAboutOneHundredMilliseconds() {
        int start = canvas.frameCount;
        sleep(1000);
        int frames = canvas.frameCount - start;
        // About ten frames a second is expected. The 5 to 15 range leaves room for a slow or busy
        // machine.
        assertTrue("frames in a second: " + frames, frames >= 5 && frames <= 15);
    }

    @Test
    public void test3MenuWrapsAndHelpAndAboutOpenScrollAndReturn() {
        MenuScreen menu = canvas.startScreen;
        press(-4);
        assertEquals((byte) 0, get(menu, "menuIndex"));
        // From index 0, key -3 wraps round to 3, the last item.
        press(-3);
        assertEquals((byte) 3, get(menu, "menuIndex"));
        press(-3);
        press(-6);
        waitForScreen(2);
        // Opening this screen puts scrollOffset at 30, and one press of -2 lowers it by 10, to 20.
        assertEquals(30, MenuScreen.scrollOffset);
        press(-2);
        assertEquals(20, MenuScreen.scrollOffset);
        press(-7);
        waitForScreen(1);
        // Two presses of -3 from index 3 reach the item that opens screen 3.
        press(-3, -3, -6);
        waitForScreen(3);
        assertEquals(22, MenuScreen.scrollOffset);
        // On screen 3 neither -2 nor -1 moves the offset away from 22. Key 8 then returns to the
        // menu.
        press(-2, -1);
        assertEquals(22, MenuScreen.scrollOffset);
        press(8);
        waitForScreen(1);
    }

    @Test
    public void test4AdTextsAreStoredAndReadBack() {
        // The ad texts arrive without any key press. The wait ends once helpVersion has reached 1.
        waitFor("the ad texts", () -> GameData.helpVersion == 1);
        String help = GameData.helpData;
        assertTrue(help, help.startsWith("03"));
        GameData.helpData = "";
        GameData.helpVersion = 0;
        // Both fields are cleared first, so matching values afterwards can only have come from
        // loadAppData.
        canvas.accountScreen.loadAppData();
        assertEquals(help, GameData.helpData);
        assertEquals(1, GameData.helpVersion);
        assertEquals(1, GameData.welcomeVersion);
    }

    @Test
    public void test5QuitEndsTheMIDlet() {
        press(-4);
        press(-6);
        // -4 then -6 selects quit. Both the game thread and the message queue's running flag must
        // stop.
        waitFor("the MIDlet to end", () -> !canvas.gameThread.isAlive());
        assertEquals(Boolean.FALSE, get(canvas.messageQueue, "running"));
    }
}
