/**
 * Counts seconds in its own loop while paused is set. run polls every 20 ms; while paused it
 * sleeps a second at a time, adds one to the shared static counter, and wraps the counter to 0
 * once it passes 200. startCounting zeroes the counter and starts counting, stopCounting halts it,
 * and terminate also ends run's loop.
 */
public class IdleTimer implements Runnable {

    private volatile boolean paused = false;
    private volatile boolean running = true;
    public static int counter = 0;
    private Thread thread;

    public IdleTimer() {
    }

    public synchronized void run() {
        counter = 0;
        paused = false;
        while (running) {
            try {
                thread.sleep(20L);
                thread.yield();
            } catch (Exception e) {
            }
            while (paused) {
                try {
                    thread.sleep(1000L);
                    thread.yield();
                } catch (InterruptedException e) {
                }
                if (paused) {
                    counter++;
                }
                if (counter > 200) {
                    counter = 0;
                }
            }
        }
    }

    public void startCounting() {
        counter = 0;
        paused = true;
    }

    public void stopCounting() {
        paused = false;
    }

    public void terminate() {
        stopCounting();
        running = false;
        thread = null;
    }
}
