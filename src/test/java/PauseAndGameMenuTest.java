/*
 * Drives GameCanvas through GameHarness key presses and frame steps, checking the screen held in
 * the static GameCanvas.currentScreen after each step. The right soft key pauses and resumes play.
 * The left soft key opens the in-game menu, whose items are chosen through menuIndex. Its last
 * item asks to quit, and the popup text and where each answer leads depend on the mode passed to
 * startMap: 0 for skirmish, 1 for campaign.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: pause, and the in-game menu with its quit confirm in both modes. */
public class PauseAndGameMenuTest extends GameHarness {

    @Test
    public void rightSoftKeyPausesWithoutMusicAndResumes() {
        startMap(0, 2);
        // Sound is switched on so that resuming has a reason to create musicPlayer; it is switched
        // off again at the end so the flag does not stay on afterwards.
        canvas.soundOn = true;
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_PAUSE, GameCanvas.currentScreen);
        assertNull(canvas.musicPlayer);
        // An unchanged spawnTimer after ten frames shows the game logic stands still while paused.
        int spawnTimer = canvas.gameState.spawnTimer;
        frames(10);
        assertEquals(spawnTimer, canvas.gameState.spawnTimer);
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
        assertNotNull(canvas.musicPlayer);
        canvas.soundOn = false;
    }

    @Test
    public void menuContinuesOpensOptionsAndInfoOverTheGame() {
        startMap(0, 0);
        press(GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.SCREEN_GAME_MENU, GameCanvas.currentScreen);
        press(GameCanvas.KEY_5);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
        press(GameCanvas.KEY_SOFT_LEFT);
        press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.SCREEN_OPTIONS, GameCanvas.currentScreen);
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
        press(GameCanvas.KEY_SOFT_LEFT);
        press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.SCREEN_INFO, GameCanvas.currentScreen);
        press(GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
        press(GameCanvas.KEY_SOFT_LEFT);
        // Up from the first item wraps round to the last, index 3; key 8 then moves down and wraps
        // back to 0.
        press(GameCanvas.KEY_UP);
        assertEquals(3, GameCanvas.menuIndex);
        press(GameCanvas.KEY_8);
        assertEquals(0, GameCanvas.menuIndex);
    }

    /**
     * Opens the menu and steps down until menuIndex reaches 3, the quit item, then selects it.
     */
    static void quit() {
        press(GameCanvas.KEY_SOFT_LEFT);
        while (GameCanvas.menuIndex != 3)
            press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.SCREEN_QUIT_CONFIRM, GameCanvas.currentScreen);
    }

    @Test
    public void skirmishQuitYesGoesToTheScoreUploadNoToTheTitle() {
        startMap(0, 1);
        quit();
        assertEquals("Выйти?", canvas.popupText);
        // In skirmish the left key (yes) leads to phone entry for the score upload. The right key
        // (no) reaches the title only after seven frames.
        press(GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.SCREEN_PHONE_ENTRY, GameCanvas.currentScreen);
        startMap(0, 1);
        quit();
        press(GameCanvas.KEY_SOFT_RIGHT);
        frames(7);
        assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.currentScreen);
    }

    @Test
    public void campaignQuitYesGoesToTheTitleNoBackToTheGame() {
        startMap(1, 1);
        quit();
        assertEquals("Прогресс не сохранится!", canvas.popupText);
        // In campaign, no returns straight to the game, while yes takes seven frames to reach the
        // title.
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
        quit();
        press(GameCanvas.KEY_SOFT_LEFT);
        frames(7);
        assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.currentScreen);
    }
}
