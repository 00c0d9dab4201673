import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11's walk: on every map in both modes each wave comes out of the portal and walks its path to the exit. */
public class WavesTest extends GameHarness {
    /**
     * The portal's x on stages 0 to 4. A new wave always stands at y 0.
     */
    static final int[] PORTAL_X = { 24, 40, 40, 40, 520 };

    @Test
    public void everyWaveOfEveryMapWalksFromThePortalToTheExit() {
        for (int mode = 0; mode < 2; mode++) {
            for (int stage = 0; stage < 5; stage++) {
                startMap(mode, stage);
                // Every enemy reaches the exit and costs one life. 120 lives let all waves leak
                // without the map ending early.
                canvas.gameState.lives = 120;
                int leaked = 0;
                int waves = 0;
                // The 20000-frame cap ends the loop even if the level never finishes.
                for (int i = 0; i < 20000 && GameCanvas.currentScreen != GameCanvas.SCREEN_LEVEL_END; i++) {
                    PlayerSprite[] wave = canvas.gameState.enemies;
                    frames(1);
                    // A new wave is seen as a new enemies array, compared by identity.
                    if (canvas.gameState.enemies != wave) {
                        // a new wave stands at the portal
                        waves++;
                        leaked += canvas.gameState.enemies.length;
                        assertEquals(PORTAL_X[stage], canvas.gameState.enemies[0].x);
                        assertEquals(0, canvas.gameState.enemies[0].y);
                    }
                }
                assertEquals(GameCanvas.SCREEN_LEVEL_END, GameCanvas.currentScreen);
                assertEquals(canvas.gameState.maxWaves, waves);
                assertEquals("map " + stage + " mode " + mode, 120 - leaked, canvas.gameState.lives);
            }
        }
    }
}
