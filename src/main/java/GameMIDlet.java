/*
 * Runs the MIDlet's lifecycle: the first startApp opens the splash screen, and once createCanvas
 * has built the game canvas, showCanvas makes it current and starts a thread that repaints it
 * about ten times a second until destroyApp or shutdown clears running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    /**
     * Set by the constructor so that the static shutdown can reach the running MIDlet.
     */
    static GameMIDlet instance;

    // The splash image (a blank placeholder PNG), encoded as SplashCanvas.loadSplash decodes it
    byte[] encodedSplash = {
        117, -82, -79, -73, -15, -11, -28, -12, -1, -2, -2, -14, -75, -74, -69, -84, -2, -1, -2, 78,
        -1, -2, -2, 47, -3, -5, -1, -2, -2, 98, 113, -123, -72, -2, -2, -1, -5, -82, -77, -86, -71,
        -33, -50, -98, -14, 59, -46, 110, -2, -2, -1, -30, -75, -69, -67, -86, -121, 36, 17, 62,
        -51, -3, -1, -2, -2, 61, 94, 9, -80, -111, -15, -16, 94, -2, -1, -2, -2, 31, 55, -2, -19,
        78, -2, -2, 99, -30, -49, 87, -2, -1, -2, -2, -74, -71, -80, -69, 80, -68, -97, 124
    };

    GameCanvas canvas;
    volatile boolean running;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // A later startApp, as after a pause, finds canvas set and does not open the splash again.
        if (canvas == null) {
            new SplashCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void createCanvas() {
        canvas = new GameCanvas();
    }

    public void showCanvas() {
        Display.getDisplay(this).setCurrent(canvas);
        // running is set before the thread starts; otherwise run could read false and end at once.
        running = true;
        new Thread(this).start();
    }

    // GameCanvas does all its work in paint, so a steady repaint drives the game
    public void run() {
        while (running) {
            canvas.repaint();
            // serviceRepaints waits for paint to finish, so each tick yields one whole frame
            // before the sleep.
            canvas.serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
