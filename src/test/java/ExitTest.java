/*
 * Checks the title's exit entry. Up wraps the menu to its last entry, fire chooses it, and one
 * painted frame later the emulator's private MIDlet destroyed flag, read by reflection, turns
 * true.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 6: the title's exit ends the MIDlet through GameMIDlet.shutdown. */
public class ExitTest extends GameHarness {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toTitle();
        press(GameCanvas.KEY_UP);
        canvas.keyPressed(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.SCREEN_EXIT, GameCanvas.currentScreen);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertFalse(destroyed.getBoolean(GameMIDlet.instance));
        frames(1);
        assertTrue(destroyed.getBoolean(GameMIDlet.instance));
    }
}
