import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts GameMIDlet once in MicroEmulator's headless device, as org.microemu.app.Headless does,
 * then stops the MIDlet's repaint tick so that each test drives GameCanvas itself:
 * keys into keyPressed/keyReleased and frames through paint.
 */
public abstract class GameHarness {
    static GameCanvas canvas;
    static Graphics g;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Started once per JVM; canvas and game state are static and carry from one test class to
        // the next.
        if (canvas != null)
            return;
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
        // Waits up to 10 s for showCanvas to start the repaint thread.
        for (int i = 0; i < 100 && (GameMIDlet.instance == null || !GameMIDlet.instance.running); i++)
            Thread.sleep(100);
        GameMIDlet.instance.running = false;
        // Gives the stopped loop's last sleep and repaint time to finish, so no frames come from
        // it afterwards.
        Thread.sleep(300);
        canvas = GameCanvas.instance;
        // An off-screen 176x208 buffer, the screen size the map tests check against.
        g = Image.createImage(176, 208).getGraphics();
        // logos, loading, "Нужен звук?" answered no, logo, title: as a player starts
        for (int i = 0; i < 200 && GameCanvas.currentScreen != GameCanvas.SCREEN_SOUND_PROMPT; i++)
            frames(1);
        press(GameCanvas.KEY_SOFT_RIGHT);
        frames(20);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            canvas.paint(g);
    }

    static void press(int key) {
        // One frame between press and release so paint sees the key held.
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
    }

    /** Back to the title as a finished or quit game goes: through the fade that resets the game. */
    static void toTitle() {
        canvas.popupActive = false;
        // The fade resets the game state on its way to the title.
        GameCanvas.setScreen(GameCanvas.SCREEN_TO_TITLE);
        frames(7);
    }

    /** From the title: mode 0 skirmish, 1 campaign; the map picked with the down key; through to the game screen. */
    static void startMap(int mode, int stage) {
        toTitle();
        if (mode == 1) {
            // the campaign offers the maps up to its progress
            if (canvas.gameState.unlockedStage < stage)
                canvas.gameState.unlockedStage = (byte) stage;
            // The second title entry is the campaign.
            press(GameCanvas.KEY_DOWN);
        }
        press(GameCanvas.KEY_FIRE);
        for (int i = 0; i < stage; i++)
            press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_FIRE);
        // Bounded waits: a screen that never changes fails the caller's asserts instead of
        // hanging.
        for (int i = 0; i < 1000 && GameCanvas.currentScreen != GameCanvas.SCREEN_DIALOG && GameCanvas.currentScreen != GameCanvas.SCREEN_GAME; i++)
            frames(1);
        for (int i = 0; i < 100 && GameCanvas.currentScreen == GameCanvas.SCREEN_DIALOG; i++) {
            press(GameCanvas.KEY_5);
            frames(5);
        }
    }
}
