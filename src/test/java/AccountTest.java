/*
 * Drives the account form of a running GameMIDlet through its login, register and back commands.
 * It checks that empty fields are refused, that the server's reply codes reach the message screen,
 * that the remember tick refills the next form, and how input symbols are replaced. The methods
 * run in name order against one MIDlet and one server. Later tests rely on what earlier ones leave
 * behind, such as the account "amy" that test2 registers and test3 logs in with.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    /**
     * Starts from screen 1 and uses key -6. It waits until the form object itself is set, because
     * the helpers below read its items by position.
     */
    static void openForm() {
        waitForScreen(1);
        press(-6);
        waitFor("the form", () -> canvas.accountScreen.form != null);
    }

    @Test
    public void test1EmptyAccountIsRefusedAndBackReturnsToTheMenu() {
        openForm();
        formCommand("loginCommand", "", "pw", false);
        waitFor("the alert", () -> Display.getDisplay(midlet).getCurrent() instanceof Alert);
        formCommand("registerCommand", "amy", "", false);
        // Neither refusal may queue a request with code 0 or 1. In ProtocolTest those codes select
        // the register and login reply parsers.
        assertFalse(CommandQueue.containsCode((byte) 0) || CommandQueue.containsCode((byte) 1));
        // The game stays on screen 17 after both refusals.
        assertEquals(17, GameData.screenState);
        formCommand("backCommand", "", "", false);
        waitForScreen(1);
    }

    @Test
    public void test2RegisterShowsCode30AndRememberFillsTheNextForm() {
        openForm();
        // Registering with the tick set gets code 30. The form then opened next must show both
        // values.
        formCommand("registerCommand", "amy", "pw", true);
        waitForMessage("30");
        press(-7);
        openForm();
        assertEquals("amy", ((TextField) canvas.accountScreen.form.get(0)).getString());
        assertEquals("pw", ((TextField) canvas.accountScreen.form.get(1)).getString());
        // Registering the same name again gets 01 instead. Because the tick is cleared this time,
        // the next form opens empty.
        formCommand("registerCommand", "amy", "pw", false);
        waitForMessage("01");
        press(-7);
        openForm();
        assertEquals("without the tick the account is forgotten", "", ((TextField) canvas.accountScreen.form.get(0)).getString());
        formCommand("backCommand", "", "", false);
    }

    @Test
    public void test3WrongPasswordShowsItsErrorAndLogInGetsTheServerList() {
        openForm();
        formCommand("loginCommand", "amy", "nope", false);
        waitForMessage("L1");
        press(-7);
        waitForScreen(1);
        logIn("amy", "pw");
        // The server's list holds three entries. The first URL must start with the server's
        // /hall1/ path, which PlayTest's table requests also use.
        assertEquals(3, GameData.serverCount);
        assertTrue(GameData.serverUrls[0], GameData.serverUrls[0].startsWith(serverUrl + "/hall1/"));
    }

    @Test
    public void test4ReplaceSymbolsAppliesEveryForbiddenSymbol() {
        // Worked through the assertion: ? becomes -, a single ' is doubled, and ~ becomes its
        // full-width form.
        assertEquals("a-b''c～", AccountForm.replaceSymbols("a?b'c~"));
    }
}
