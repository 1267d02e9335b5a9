/*
 * Runs a worker thread that sends queued request codes to the server one at a time. Codes sit in
 * the shared GameData.messageQueue as decimal strings. enqueue appends them, and run reads the
 * head, sends it through ServerConnection and passes the response to CommandHandler.dispatch. The
 * head is removed only when dispatch returns true, so a failed send or rejected response is
 * retried on the next pass. start must be called before anything is sent, and shutdown stops the
 * loop and aborts the connection.
 */
import java.util.Vector;

public class CommandQueue implements Runnable {

    public static final byte DEFAULT_TYPE = 0x02;
    public static String serverUrl = "http://203.0.113.83";
    private Thread worker;
    private boolean running = true;
    GameCanvas canvas;
    CommandHandler network;
    public ServerConnection handler;
    static String userId;

    public CommandQueue(GameCanvas canvas) {
        this.canvas = canvas;
        // Replaces GameData.messageQueue with a new empty Vector, discarding anything queued
        // earlier.
        GameData.messageQueue = new Vector();
        handler = new ServerConnection();
        worker = new Thread(this);
        network = new CommandHandler();
    }

    public void start() {
        worker.start();
    }

    private void resetHandler() {
        handler.aborted = true;
        handler.disconnect();
    }

    public void shutdown() {
        running = false;
        worker = null;
        resetHandler();
        network = null;
    }

    public void stopRunning() {
        running = false;
    }

    static void clearQueue() {
        if (GameData.messageQueue.isEmpty()) {
            return;
        }
        GameData.messageQueue.removeAllElements();
    }

    static boolean containsCode(byte code) {
        if (GameData.messageQueue.isEmpty()) {
            return false;
        }
        try {
            // Codes are stored as strings, so the lookup converts the byte the same way: 11 is
            // matched as "11".
            if (!GameData.messageQueue.contains(String.valueOf(code))) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    static void idle() {
    }

    static final synchronized void enqueue(byte code) {
        GameData.messageQueue.trimToSize();
        GameData.messageQueue.addElement(String.valueOf(code));
    }

    public void run() {
        boolean success = false;
        int waitCount;

        while (running) {
            waitCount = 0;

            if (GameData.messageQueue.isEmpty() && waitCount < 20) {
                try {
                    Thread.sleep(100);
                    Thread.yield();
                } catch (InterruptedException e) {
                }
                if (running) {
                    waitCount++;
                    continue;
                }
            } else {
                if (running) {
                    synchronized (this) {
                        try {
                            // A head that does not parse leaves currentCommand at its previous
                            // value, which is -1 after each pass.
                            GameData.currentCommand = (byte) Integer.parseInt((String) GameData.messageQueue.firstElement());
                        } catch (Exception e) { }

                        // code 11 is dropped while there is nothing to send
                        if (GameData.currentCommand == CommandCodes.cmd11 && GameData.outgoingItems.isEmpty()) {
                            GameData.messageQueue.removeElementAt(0);
                        } else {
                            try {
                                success = false;
                                // An exception from the send leaves success false, so the head
                                // stays queued.
                                success = handler.sendRequest(GameData.currentCommand);
                            } catch (Exception e) {
                            }

                            try {
                                if (success) {
                                    if (network.dispatch(GameData.currentCommand, handler.response)) {
                                        if (GameData.messageQueue.size() > 0) {
                                            GameData.messageQueue.removeElementAt(0);
                                            GameData.messageQueue.trimToSize();
                                        }
                                        if (GameData.currentCommand == CommandCodes.cmd11) {
                                            // Each code 11 that is dispatched moves sendPage on to
                                            // the next page.
                                            GameData.sendPage += 1;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }

                            try {
                                // The 500 ms pause follows every send attempt, so a failing
                                // command is retried at most twice a second.
                                Thread.sleep(500);
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        }
                        GameData.currentCommand = -1;
                        continue;
                    }
                }
            }
            // Reached once running is false, which ends the worker thread.
            return;
        }
    }

    /**
     * Left-pads number with zeros up to length characters. padLeft(7, 3) gives "007", and a number
     * already that long, such as 1234, is returned unchanged.
     */
    static String padLeft(int number, int length) {
        String result = String.valueOf(number);

        while (result.length() < length) {
            result = "0" + result;
        }
        return result;
    }
}
