/*
 * Builds the account form that collects account, password, gender and avatar. On a login, register
 * or back command it hands the result to the game canvas and its command queue. The constructor
 * loads help, cache and welcome data from the "AD" record store into GameData. showForm rebuilds
 * the widgets, fills them from the "CMF" store and shows the form. commandAction checks the input,
 * writes GameData fields, enqueues a request code, saves or deletes the remembered settings and
 * returns to the canvas. Then release drops every widget so the next showForm starts fresh.
 * Remembered settings are four UTF strings in one record, written and read in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class AccountForm implements CommandListener {
    private Command registerCommand, loginCommand, backCommand;
    private TextField accountField, passwordField;
    private ChoiceGroup genderChoice, avatarChoice, rememberChoice;
    private Alert alert;
    Form form = null;
    GameCanvas gameCanvas;
    /**
     * Receives rememberChoice's flags in commandAction; it has one slot because that group holds a
     * single entry.
     */
    private boolean[] rememberFlags = new boolean[1];
    public String account, password;

    public AccountForm(GameCanvas c) {
        gameCanvas = c;
        loadAppData();
    }

    public void showForm() {
        // Screen state 17 makes the GameCanvas loop skip ticking and repainting while this form
        // covers the canvas.
        GameData.screenState = 17;

        if (form == null) {
            form = new Form("设置帐号");
        }

        if (genderChoice == null) {
            genderChoice = new ChoiceGroup(null, Choice.EXCLUSIVE);
        }
        // The groups hold only these entries because release nulls them after each use, so they
        // are recreated above before anything is appended.
        genderChoice.append("男", null);
        genderChoice.append("女", null);

        if (avatarChoice == null) {
            avatarChoice = new ChoiceGroup("选择头像", Choice.EXCLUSIVE);
        }
        avatarChoice.append("狗狗", null);
        avatarChoice.append("小美", null);
        avatarChoice.append("靓仔", null);
        avatarChoice.append("阿牛", null);
        avatarChoice.append("小仙", null);
        avatarChoice.append("呆呆", null);
        avatarChoice.append("青蛙", null);
        avatarChoice.append("兔子", null);
        avatarChoice.append("小破孩", null);
        avatarChoice.append("猫咪", null);

        if (rememberChoice == null) {
            rememberChoice = new ChoiceGroup(null, Choice.MULTIPLE);
        }
        rememberChoice.append("记住账号和密码", null);

        if (accountField == null) {
            // Both fields accept at most 9 characters, and the password field masks its input.
            accountField = new TextField("账号:", "", 9, TextField.ANY);
        }
        if (passwordField == null) {
            passwordField = new TextField("密码:", "", 9, TextField.PASSWORD);
        }

        if (loginCommand == null) {
            loginCommand = new Command("登陆", Command.SCREEN, 1);
        }
        if (registerCommand == null) {
            registerCommand = new Command("注册", Command.SCREEN, 2);
        }
        if (backCommand == null) {
            backCommand = new Command("后退", Command.BACK, 3);
        }

        form.append(accountField);
        form.append(passwordField);
        form.append(rememberChoice);
        form.append(genderChoice);
        form.append(avatarChoice);
        form.addCommand(loginCommand);
        form.addCommand(registerCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        // Filling from the store must come after the appends, since it selects indexes in the
        // groups just populated.
        loadSettings();
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            // If reading the flags fails, rememberFlags keeps the value from the previous command.
            rememberChoice.getSelectedFlags(rememberFlags);
        } catch (Exception e) {
        }

        if (command == registerCommand) {
            // The cleaned, trimmed strings go to GameData for the request, while saveSettings
            // below stores the raw field text.
            GameData.userName = replaceSymbols(accountField.getString()).trim();
            GameData.password = replaceSymbols(passwordField.getString()).trim();

            // An empty account or password shows an alert and returns with the form still current,
            // so nothing is enqueued or saved.
            if (GameData.userName.equals("") || GameData.password.equals("")) {
                showError("用户账号或密码不能为空!");
                return;
            }

            GameData.gender = String.valueOf(genderChoice.getSelectedIndex());
            GameData.avatar = String.valueOf(avatarChoice.getSelectedIndex());
            // Code 0 is queued for the CommandQueue worker, which sends it once it reaches the
            // head of the queue.
            CommandQueue.enqueue((byte) 0);

            if (rememberFlags[0]) {
                saveSettings(
                        accountField.getString(),
                        passwordField.getString(),
                        String.valueOf(genderChoice.getSelectedIndex()),
                        String.valueOf(avatarChoice.getSelectedIndex())
                );
            } else {
                deleteSettings();
            }

            gameCanvas.hallScreen.showServers();
            gameCanvas.midlet.display.setCurrent(gameCanvas);
            // headerList holds name, gender and avatar index plus three reset entries; Math.abs
            // keeps the avatar entry non-negative.
            GameData.headerList[0] = GameData.userName;
            GameData.headerList[1] = GameData.gender;
            GameData.headerList[2] = String.valueOf(Math.abs(avatarChoice.getSelectedIndex()));
            GameData.headerList[3] = "";
            GameData.headerList[4] = "";
            GameData.headerList[5] = "0";
            release();

        } else if (command == loginCommand) {
            GameData.userName = replaceSymbols(accountField.getString()).trim();
            GameData.password = replaceSymbols(passwordField.getString()).trim();

            // loadSettings sets GameData.avatar to the saved index, so an unchanged avatar is sent
            // as an empty string and only a new choice sends its index. For example, saved 3 and
            // still 3 gives "", while picking 5 gives "5".
            if (!GameData.avatar.equals(String.valueOf(avatarChoice.getSelectedIndex()).trim())) {
                GameData.avatar = String.valueOf(avatarChoice.getSelectedIndex());
            } else {
                GameData.avatar = "";
            }

            if (GameData.userName.equals("") || GameData.password.equals("")) {
                showError("用户账号或密码不能为空!");
                return;
            }

            GameData.gender = String.valueOf(genderChoice.getSelectedIndex());
            // Code 1 is queued only while no servers are known; with a server count above zero no
            // new request is made.
            if (GameData.serverCount == 0) {
                CommandQueue.enqueue((byte) 1);
            }
            GameData.inHall = false;

            if (rememberFlags[0]) {
                saveSettings(
                        accountField.getString(),
                        passwordField.getString(),
                        String.valueOf(genderChoice.getSelectedIndex()),
                        String.valueOf(avatarChoice.getSelectedIndex())
                );
            } else {
                deleteSettings();
            }
            gameCanvas.hallScreen.showServers();
            gameCanvas.midlet.display.setCurrent(gameCanvas);
            GameData.headerList[0] = GameData.userName;
            GameData.headerList[1] = GameData.gender;
            GameData.headerList[2] = String.valueOf(Math.abs(avatarChoice.getSelectedIndex()));
            GameData.headerList[3] = "";
            GameData.headerList[4] = "";
            GameData.headerList[5] = "0";
            release();

        } else if (command == backCommand) {
            // Back returns to the main menu without saving or deleting the remembered settings.
            gameCanvas.startScreen.showMainMenu();
            gameCanvas.midlet.display.setCurrent(gameCanvas);
            release();
        }
    }

    private void release() {
        // The commands are removed while they are still set: MicroEmulator throws on a null one,
        // which left the old form to be filled a second time.
        form.removeCommand(registerCommand);
        form.removeCommand(loginCommand);
        form.removeCommand(backCommand);
        account = null;
        password = null;
        // Nulling each widget makes the lazy checks in showForm create new ones, so the groups are
        // filled from empty next time.
        registerCommand = null;
        loginCommand = null;
        backCommand = null;
        accountField = null;
        passwordField = null;
        genderChoice = null;
        avatarChoice = null;
        rememberChoice = null;
        alert = null;
        form = null;
        System.gc();
    }

    public void loadSettings() {

        try {
            // The store is opened without creating it; when it does not exist the exception is
            // swallowed and the fields keep their empty defaults.
            RecordStore recordStore = RecordStore.openRecordStore("CMF", false);
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);

            if (recordStore.getNumRecords() > 0) {
                // Fields are read in the order saveSettings writes them: account, password, gender
                // index, avatar index.
                accountField.setString(dataStream.readUTF());
                passwordField.setString(dataStream.readUTF());
                // parseIntSafe turns a blank entry into index 0.
                genderChoice.setSelectedIndex(GameCanvas.parseIntSafe(dataStream.readUTF()), true);
                avatarChoice.setSelectedIndex(GameCanvas.parseIntSafe(dataStream.readUTF()), true);
                rememberChoice.setSelectedIndex(0, true);
                // Kept as the avatar last used, so the login command can tell whether the user
                // changed it.
                GameData.avatar = String.valueOf(avatarChoice.getSelectedIndex());
            } else {
                accountField.setString("");
                passwordField.setString("");
                rememberChoice.setSelectedIndex(0, false);
            }

            dataStream.close();
            byteStream.close();
            recordStore.closeRecordStore();

            data = null;
            dataStream = null;
            recordStore = null;
        } catch (Exception e) {
        }
    }

    public void loadAppData() {
        RecordStore recordStore = null;
        try {
            // This store is created when absent, so a first run opens an empty store.
            recordStore = RecordStore.openRecordStore("AD", true);
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);

            if (recordStore.getNumRecords() > 0) {
                // Three version and data pairs are read in a fixed order; a non-numeric version
                // makes parseInt throw and leaves the later fields untouched.
                GameData.helpVersion = Integer.parseInt(dataStream.readUTF());
                GameData.helpData = dataStream.readUTF();
                GameData.cacheVersion = Integer.parseInt(dataStream.readUTF());
                GameData.helpTextCache = dataStream.readUTF();
                GameData.welcomeVersion = Integer.parseInt(dataStream.readUTF());
                GameData.welcomeData = dataStream.readUTF();
            }

            dataStream.close();
            byteStream.close();
            recordStore.closeRecordStore();

            data = null;
            dataStream = null;
            recordStore = null;
        } catch (Exception e) {
            // A new store has no record 1 yet; the store opened above is still closed.
            closeStore(recordStore);
        }
    }

    public void saveSettings(String account, String password, String gender, String avatar) {
        RecordStore recordStore = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            recordStore = RecordStore.openRecordStore("CMF", true);
            dataStream.writeUTF(account);
            dataStream.writeUTF(password);
            dataStream.writeUTF(gender);
            dataStream.writeUTF(avatar);

            byte[] data = byteStream.toByteArray();
            // The first record added to a new store gets id 1, the id that later overwrites and
            // loadSettings use.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            recordStore.closeRecordStore();
            dataStream.close();
            byteStream.close();

            data = null;
            dataStream = null;
            recordStore = null;
        } catch (RecordStoreFullException e) {
            closeStore(recordStore);
        } catch (Exception e) {
            closeStore(recordStore);
        }
    }

    /**
     * A null store makes the call throw inside the try, where it is ignored, so callers can pass
     * the variable whether or not the open succeeded.
     */
    static void closeStore(RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Without the remember tick the saved account goes, so the next form starts empty.
    private void deleteSettings() {
        try {
            // A missing store throws here and is ignored, so deleting twice does nothing more.
            RecordStore.deleteRecordStore("CMF");
        } catch (Exception e) {
        }
    }

    /**
     * Refills the existing widgets from the "CMF" store like loadSettings, but leaves
     * GameData.avatar unchanged; the widgets must already exist.
     */
    public void restoreSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("CMF", false);
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);

            if (recordStore.getNumRecords() > 0) {
                accountField.setString(dataStream.readUTF());
                passwordField.setString(dataStream.readUTF());
                genderChoice.setSelectedIndex(GameCanvas.parseIntSafe(dataStream.readUTF()), true);
                avatarChoice.setSelectedIndex(GameCanvas.parseIntSafe(dataStream.readUTF()), true);
                rememberChoice.setSelectedIndex(0, true);
            } else {
                accountField.setString("");
                passwordField.setString("");
                rememberChoice.setSelectedIndex(0, false);
            }
            dataStream.close();
            byteStream.close();
            recordStore.closeRecordStore();

            data = null;
            dataStream = null;
            recordStore = null;
        } catch (Exception e) {
        }
    }

    private void showError(String message) {
        if (alert == null) {
            // An alert is built only when none is held; since it is dropped after showing, each
            // call builds one with its own message.
            alert = new Alert("输入错误:", message, null, AlertType.INFO);
        }
        alert.setTimeout(2000);
        // Showing an Alert this way returns to the previous screen, the form, after the 2000 ms
        // timeout.
        Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
        alert = null;
    }

    /**
     * Returns text with each listed symbol swapped for its replacement, one character at a time.
     * For example, "a?b'c" becomes "a-b''c": the question mark turns into a hyphen and the single
     * quote is doubled.
     */
    public static String replaceSymbols(String text) {
        String[] forbidden = new String[6];
        String[] replacements = new String[6];
        String result = "";
        String currentChar = "";

        forbidden[0] = "?";
        forbidden[1] = "'";
        forbidden[2] = "~";
        forbidden[3] = ",";
        forbidden[4] = ">";
        replacements[0] = "-";
        replacements[1] = "''";
        replacements[2] = "～";
        replacements[3] = ",";
        replacements[4] = ">";

        int length = text.length();

        for (int i = 0; i < length; i++) {
            // Only slots 0 to 4 are compared; slot 5 of each array stays unset.
            for (int j = 0; j < 5; j++) {
                currentChar = text.substring(i, i + 1);
                if (currentChar.equals(forbidden[j])) {
                    currentChar = replacements[j];
                    // Ends the inner loop at once; otherwise the next pass would reload
                    // currentChar from text and undo the replacement.
                    j = 1000;
                }
            }
            result = result + currentChar;
        }
        forbidden = null;
        replacements = null;
        return result;
    }
}
