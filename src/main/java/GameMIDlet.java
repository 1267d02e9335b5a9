/*
 * MIDlet entry point that creates the display and the game canvas, shows the canvas on start and
 * shuts both down on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    Display display;
    GameCanvas canvas;

    public GameMIDlet() {
        // The server address comes from the JAD when it names one; GameData.adUrl is built from
        // it when GameCanvas first loads GameData.
        String url = getAppProperty("Server-URL");
        if (url != null) {
            CommandQueue.serverUrl = url;
        }
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    public void startApp() {
        display.setCurrent(canvas);
        // The command queue's worker starts only once the canvas is current.
        canvas.messageQueue.start();
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {

    }

    public void exit() {
        try {
            canvas.stop();
            canvas.messageQueue.stopRunning();
            // On MIDP-1.0 the canvas is only stopped; elsewhere it is disposed, which also shuts
            // down the queue, and the references are dropped.
            if (GameData.midpVersion.equals("MIDP-1.0")) {
                canvas.stop();
            } else {
                canvas.dispose();
                canvas = null;
                display = null;
            }
            destroyApp(false);
            this.notifyDestroyed();
        } catch (Exception ee) {
            try {
                this.notifyDestroyed();
            } catch (Exception e) {
            }
        }
    }

}
