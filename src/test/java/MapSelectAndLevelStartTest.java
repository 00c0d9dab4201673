/*
 * Checks the path from the title to play. Skirmish offers all five maps with wrap-around, while
 * the campaign list stops at unlockedStage. The campaign's first map plays a story roll before
 * loading. Each skirmish map passes through loading, the level intro and, on maps 0 to 3, dialog
 * group 5, then reaches the game with 500 gold, 30 lives, a map at least a screen in size and a
 * path of two or more turn points.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 7 and 8: the map select in both modes, the story roll, loading, flash and dialog into the game. */
public class MapSelectAndLevelStartTest extends GameHarness {

    @Test
    public void skirmishOffersAllFiveMapsAndGoesBackToTheTitle() {
        toTitle();
        press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.SCREEN_MAP_SELECT, GameCanvas.currentScreen);
        assertEquals(0, canvas.gameMode);
        // Down steps the stage to 4, 8 past the last map wraps to 0, and up from 0 wraps to 4.
        // Backing out to the title resets the stage to 0.
        for (int i = 1; i <= 4; i++) {
            press(GameCanvas.KEY_DOWN);
            assertEquals(i, EnemyWaveManager.stage);
        }
        press(GameCanvas.KEY_8);
        assertEquals(0, EnemyWaveManager.stage);
        press(GameCanvas.KEY_UP);
        assertEquals(4, EnemyWaveManager.stage);
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.currentScreen);
        assertEquals(0, EnemyWaveManager.stage);
    }

    @Test
    public void campaignOffersOnlyTheMapsUpToItsProgress() {
        toTitle();
        canvas.gameState.unlockedStage = 0;
        press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_FIRE);
        assertEquals(1, canvas.gameMode);
        // With progress 0, down stays on map 0. With progress 2, the list wraps over maps 0 to 2
        // only.
        press(GameCanvas.KEY_DOWN);
        assertEquals(0, EnemyWaveManager.stage);
        canvas.gameState.unlockedStage = 2;
        press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_DOWN);
        assertEquals(2, EnemyWaveManager.stage);
        press(GameCanvas.KEY_DOWN);
        assertEquals(0, EnemyWaveManager.stage);
        press(GameCanvas.KEY_UP);
        assertEquals(2, EnemyWaveManager.stage);
        // Progress is put back for the other tests sharing the canvas.
        canvas.gameState.unlockedStage = 0;
    }

    @Test
    public void campaignFirstMapPlaysTheStoryRollThenLoadsWithItsDialog() {
        toTitle();
        press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_FIRE);
        press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.SCREEN_STORY, GameCanvas.currentScreen);
        // The story roll is still running at 500 frames and has reached loading by 520. The dialog
        // opens at group 0 by 550.
        frames(500);
        assertEquals(GameCanvas.SCREEN_STORY, GameCanvas.currentScreen);
        frames(20);
        assertEquals(GameCanvas.SCREEN_LOADING, GameCanvas.currentScreen);
        frames(30);
        assertEquals(GameCanvas.SCREEN_DIALOG, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.dialogIndex);
        assertTrue(canvas.dialogLines[0][0].length() > 0);
    }

    @Test
    public void everySkirmishMapLoadsThroughFlashAndDialogIntoTheGameWithItsHud() {
        for (int stage = 0; stage < 5; stage++) {
            toTitle();
            press(GameCanvas.KEY_FIRE);
            for (int i = 0; i < stage; i++)
                press(GameCanvas.KEY_DOWN);
            press(GameCanvas.KEY_FIRE);
            // Loading lasts 15 frames and the intro 12. Map 4 then goes straight to the game with
            // no dialog.
            assertEquals(GameCanvas.SCREEN_LOADING, GameCanvas.currentScreen);
            frames(15);
            assertEquals(GameCanvas.SCREEN_LEVEL_INTRO, GameCanvas.currentScreen);
            frames(12);
            if (stage < 4) {
                // skirmish tells its own story, group 5 of dialog.dat; 5 turns the text until the game starts
                assertEquals(GameCanvas.SCREEN_DIALOG, GameCanvas.currentScreen);
                assertEquals(5, GameCanvas.dialogIndex);
                for (int i = 0; i < 40 && GameCanvas.currentScreen == GameCanvas.SCREEN_DIALOG; i++) {
                    press(GameCanvas.KEY_5);
                    frames(4);
                }
            }
            assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
            assertEquals(500, canvas.gameState.gold);
            assertEquals(30, canvas.gameState.lives);
            // With 16-pixel tiles, the map must cover the 176 by 208 screen, at least 11 by 13
            // tiles.
            assertTrue(TileMapView.mapSize[0] * 16 >= 176 && TileMapView.mapSize[1] * 16 >= 208);
            assertTrue(canvas.gameState.turnPoints.length >= 2);
        }
    }
}
