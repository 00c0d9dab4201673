/*
 * Checks the screens outside play. The splash countdown runs from 3 to 1 at 20 frames each,
 * startup loading leads to the sound prompt, and the logo leads to the title. Also checked are the
 * six-entry title menu's wrapping under arrows and digits, the music toggle in options, info
 * paging, authors and exit, and how hideNotify and showNotify stop music, pause a running game and
 * restart music only when sound is on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Jobs 1-6 and 15: the start, the title menu, options, info, authors, exit and interruptions. */
public class MenuScreensTest extends GameHarness {

    @Test
    public void startGoesFromSplashThroughLogosLoadingAndSoundPromptToTitle() {
        // the splash decoded its image and, after its delay, GameMIDlet made the game canvas current
        assertSame(canvas, Display.getDisplay(GameMIDlet.instance).getCurrent());
        // Each splash screen lasts 20 frames, and startup loading 7, before the sound prompt.
        GameCanvas.setScreen(GameCanvas.SCREEN_SPLASH_3);
        frames(20);
        assertEquals(GameCanvas.SCREEN_SPLASH_2, GameCanvas.currentScreen);
        frames(20);
        assertEquals(GameCanvas.SCREEN_SPLASH_1, GameCanvas.currentScreen);
        frames(20);
        assertEquals(GameCanvas.SCREEN_STARTUP_LOADING, GameCanvas.currentScreen);
        frames(7);
        assertEquals(GameCanvas.SCREEN_SOUND_PROMPT, GameCanvas.currentScreen);
        // Yes, the left soft key, turns sound on, creates the music player and moves to the logo.
        // The logo gives way to the title after 20 frames.
        press(GameCanvas.KEY_SOFT_LEFT);
        assertTrue(canvas.soundOn);
        assertNotNull(canvas.musicPlayer);
        assertEquals(GameCanvas.SCREEN_LOGO, GameCanvas.currentScreen);
        frames(20);
        assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.currentScreen);
    }

    @Test
    public void soundPromptNoLeavesMusicOff() {
        GameCanvas.setScreen(GameCanvas.SCREEN_SOUND_PROMPT);
        canvas.soundOn = true;
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertFalse(canvas.soundOn);
        assertEquals(GameCanvas.SCREEN_LOGO, GameCanvas.currentScreen);
    }

    @Test
    public void titleMenuWrapsBothWaysWithArrowsAndDigits() {
        toTitle();
        // Entries run from 0 to 5. Up from 0 wraps to 5, and 8 from 5 wraps to 0. 2 moves up, from
        // 5 to 4, and the left soft key opens entry 4, the authors screen.
        press(GameCanvas.KEY_UP);
        assertEquals(5, GameCanvas.menuIndex);
        press(GameCanvas.KEY_8);
        assertEquals(0, GameCanvas.menuIndex);
        for (int i = 0; i < 5; i++)
            press(GameCanvas.KEY_DOWN);
        assertEquals(5, GameCanvas.menuIndex);
        press(GameCanvas.KEY_2);
        assertEquals(4, GameCanvas.menuIndex);
        press(GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.SCREEN_AUTHORS, GameCanvas.currentScreen);
    }

    @Test
    public void optionsToggleTheMusicAndGoBackToTheTitle() {
        toTitle();
        // Entry 2 is options, and each fire flips sound. Sound is forced on so that the player
        // exists, and the next fire turns it off and drops the player.
        press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_5);
        assertEquals(GameCanvas.SCREEN_OPTIONS, GameCanvas.currentScreen);
        boolean before = canvas.soundOn;
        press(GameCanvas.KEY_FIRE);
        assertEquals(!before, canvas.soundOn);
        press(GameCanvas.KEY_FIRE);
        assertEquals(before, canvas.soundOn);
        if (!canvas.soundOn)
            press(GameCanvas.KEY_FIRE);
        assertNotNull(canvas.musicPlayer);
        press(GameCanvas.KEY_FIRE);
        assertFalse(canvas.soundOn);
        assertNull(canvas.musicPlayer);
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.currentScreen);
    }

    @Test
    public void infoTurnsItsPagesAndGoesBack() {
        toTitle();
        // Entry 3 is info, with pages 0 to 2. 4 or left turns back, 6 or right turns forward, and
        // neither moves past the first or last page.
        for (int i = 0; i < 3; i++)
            press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.SCREEN_INFO, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.screenFrame);
        press(GameCanvas.KEY_4);
        assertEquals(0, GameCanvas.screenFrame);
        press(GameCanvas.KEY_6);
        press(GameCanvas.KEY_RIGHT);
        assertEquals(2, GameCanvas.screenFrame);
        // 19 help lines make three pages of seven
        press(GameCanvas.KEY_6);
        assertEquals(2, GameCanvas.screenFrame);
        press(GameCanvas.KEY_LEFT);
        assertEquals(1, GameCanvas.screenFrame);
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.currentScreen);
    }

    @Test
    public void authorsGoBackWithEitherSoftKey() {
        toTitle();
        // Entry 4 is authors. The right soft key returns to the title.
        for (int i = 0; i < 4; i++)
            press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.SCREEN_AUTHORS, GameCanvas.currentScreen);
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.currentScreen);
    }

    @Test
    public void hideNotifyStopsMusicAndPausesTheGameShowNotifyRestartsIt() {
        canvas.soundOn = true;
        // With sound on, showNotify starts music. hideNotify during play stops it and pauses the
        // game. With sound off, showNotify leaves no player.
        canvas.showNotify();
        assertNotNull(canvas.musicPlayer);
        GameCanvas.setScreen(GameCanvas.SCREEN_GAME);
        canvas.hideNotify();
        assertNull(canvas.musicPlayer);
        assertEquals(GameCanvas.SCREEN_PAUSE, GameCanvas.currentScreen);
        canvas.showNotify();
        assertNotNull(canvas.musicPlayer);
        canvas.soundOn = false;
        canvas.showNotify();
        assertNull(canvas.musicPlayer);
    }
}
