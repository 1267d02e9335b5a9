/*
 * Shared helpers that start one GameServer and one GameMIDlet and let tests drive the game both as
 * its user and as a second player. startGame writes a JAD whose Server-URL points at the server
 * and launches MicroEmulator headless. It keeps the MIDlet and its canvas in static fields that
 * every other helper reads. Input goes in through press and formCommand, and progress is observed
 * by polling GameData fields with waitFor. Private members are reached by reflection through get,
 * set and call, while request and opponent talk to the server directly in the client's message
 * format.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import com.sun.net.httpserver.HttpServer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the stand-in server on a free loopback port and GameMIDlet in MicroEmulator's headless
 * host, with a JAD whose Server-URL points at that server. GameData is static, so each test class
 * runs in its own JVM (see the surefire settings) and holds one player.
 */
public class GameHarness {
    /**
     * Static so they outlive the per-test instances JUnit creates. They stay null until
     * startServer or startGame has run.
     */
    static HttpServer server;
    static String serverUrl;
    static GameMIDlet midlet;
    static GameCanvas canvas;

    static void startServer() throws Exception {
        // The server is created once per JVM and reused. Port 0 lets the system pick a free port,
        // which is then read back from the bound address.
        if (server == null) {
            server = GameServer.start(0);
            serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
    }

    static void startGame() throws Exception {
        startServer();
        // The temporary JAD holds the MIDlet attributes the emulator needs plus Server-URL.
        // MenuTest checks that CommandQueue.serverUrl picked up this loopback address.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Chess\nMIDlet-Vendor: Chess\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Chess, , GameMIDlet\nServer-URL: " + serverUrl + "\n");
        out.close();
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet", "--propertiesjad", jad.getPath()});
        // midlet is only read from MIDletBridge after the current MIDlet is a GameMIDlet, so the
        // cast cannot meet null or another MIDlet.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 30000);
    }

    /**
     * Polls every 50 ms until the condition holds or the deadline passes. The failure message
     * carries screenState and responseCode to show where the game stood.
     */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameData.screenState
                        + ", response " + GameData.responseCode + ")");
            }
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers, including the HttpHandler lambda in ProtocolTest,
            // need no handling for InterruptedException.
            throw new RuntimeException(e);
        }
    }

    /** A key press as the device delivers it; returns once the game loop has taken it. */
    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            // The game loop sets pendingKey back to -1000 when it takes a key. Waiting after each
            // key means a sequence such as press(-3, -3, -6) delivers the keys one at a time.
            waitFor("key " + key, () -> canvas.pendingKey == -1000, 5000);
        }
    }

    static void waitForScreen(int state) {
        waitFor("screen " + state, () -> GameData.screenState == state);
    }

    /** The system-info screen with the text of the given response code. */
    static void waitForMessage(String code) {
        waitForScreen(5);
        // Screen 5 alone does not say which message is shown. The text must end with the code in
        // brackets, for example "[30]".
        org.junit.Assert.assertTrue(MenuScreen.messageText, MenuScreen.messageText.endsWith("[" + code + "]"));
    }

    static Object get(Object target, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, so a field declared in a
            // superclass fails here with a RuntimeException.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        try {
            // Parameter types are not compared. The first declared method with the right name and
            // argument count is called, and primitive parameters take boxed arguments, so callers
            // pass (byte) casts where a byte parameter is needed.
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The target method's own exception is unwrapped, so a failure shows that exception
            // rather than the reflection wrapper.
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Fills the account form's fields and runs one of its commands, as the form's user does. */
    static void formCommand(String command, String account, String password, boolean remember) {
        // Items 0, 1 and 2 of the form are the account, the password and the remember choice. The
        // private Command field with the given name is then passed to commandAction, as a device
        // would do on a command key.
        AccountForm form = canvas.accountScreen;
        ((javax.microedition.lcdui.TextField) form.form.get(0)).setString(account);
        ((javax.microedition.lcdui.TextField) form.form.get(1)).setString(password);
        ((javax.microedition.lcdui.ChoiceGroup) form.form.get(2)).setSelectedIndex(0, remember);
        form.commandAction((Command) get(form, command), form.form);
    }

    /** From the main menu: the account form, then log in; the server list follows. */
    static void logIn(String name, String password) {
        waitForScreen(1);
        press(-6);
        waitFor("the form", () -> canvas.accountScreen.form != null);
        formCommand("loginCommand", name, password, false);
        // Screen 6 alone is not enough. serverCount must also be positive, which means the
        // server-list reply has been parsed.
        waitFor("the server list", () -> GameData.screenState == 6 && GameData.serverCount > 0);
    }

    /** A request to the stand-in server, made as the client makes it. */
    static String request(String path, String type, Object... fields) {
        // The message is the type code followed by each field in GameServer.ll's form. The whole
        // message is URL-encoded as the single message parameter.
        StringBuilder message = new StringBuilder(type);
        for (Object f : fields) {
            message.append(GameServer.ll(f));
        }
        try {
            URL url = new URL(serverUrl + path + "?message=" + URLEncoder.encode(message.toString(), "UTF-8"));
            InputStream in = url.openStream();
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
            return reply;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers and logs in a second player over plain HTTP; returns its user id. */
    static String opponent(String name) {
        // The registration reply is ignored, so a name that is already registered still goes on to
        // log in.
        request("/RegServer/Game.reg", "11", name, "pw", 1, 4);
        String reply = request("/LoginServer/Game.login", "12", name, "pw");
        return reply.substring(3, 3 + Integer.parseInt(reply.substring(1, 3)));
    }
}
