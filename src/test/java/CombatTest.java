/*
 * Checks combat on the first skirmish map: tower and hero damage against armor, the five skills,
 * the hero aura and levelling, kill and leak accounting, the wave bonus, and how a map ends, is
 * saved or is replayed. Some tests run whole waves through painted frames. Others build a finished
 * unit with built, make a lone enemy from a wave row with enemy, and fire one volley with shot,
 * which runs assignTargets and then attackUnits on the chosen enemies and measures the lost hit
 * points. All tests share one running canvas, so each one resets the state it changes.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Job 11's fight and job 12: towers, skills, heroes, kills, leaks, the bonus, the end of a map and replay. */
public class CombatTest extends GameHarness {
    /**
     * The canvas's EnemyWaveManager, taken after the map has started.
     */
    EnemyWaveManager game;

    @Before
    public void skirmishOnTheFirstMap() {
        // Campaign progress raised by other tests would carry over, since the classes share one
        // canvas.
        canvas.gameState.unlockedStage = 0;
        startMap(0, 0);
        game = canvas.gameState;
    }

    int[] built(int x, int y, int kind) {
        // The unit's stat at unitStats[kind][3] goes in as addUnit's last argument. Setting index
        // 9 to -1 marks the unit as built, so it skips the build time.
        game.addUnit(x, y, kind, 0, EnemyWaveManager.unitStats[kind][3]);
        int[] unit = (int[]) EnemyWaveManager.units.lastElement();
        unit[9] = -1;
        return unit;
    }

    /** One enemy of the given type, level and armor standing at (x, y), as a wave row places it. */
    PlayerSprite enemy(int x, int y, int type, int level, int armor) {
        PlayerSprite e = new PlayerSprite(game);
        // The row reads x, y, type, level, then 2, which is the speed the stun and slow checks
        // return to, then armor and 1.
        e.restore(new short[] { (short) x, (short) y, (short) type, (short) level, 2, (short) armor, 1 });
        e.setBounds();
        return e;
    }

    /** The tower at (100, 120) shoots once at the enemy at (110, 170); returns the damage done. */
    int shot(int[] tower, PlayerSprite e) {
        int before = e.hitPoints;
        // Index 10 is zeroed so the unit can fire in this call.
        tower[10] = 0;
        game.enemies = new PlayerSprite[] { e };
        // assignTargets has to pick the target before attackUnits can hit it.
        game.assignTargets();
        game.attackUnits();
        return before - e.hitPoints;
    }

    @Test
    public void towersOfEveryRaceAndHeroesKillTheWaveForGoldScoreAndTheBonus() {
        game.gold = 100000;
        // the 2x2 cells inside the first map's path, nearest it first: towers, then heroes, then bases
        for (int k = 0; k < 24; k++)
            game.addUnit(64 + k % 6 * 32, 112 - k / 6 * 32, k < 8 ? k : k < 16 ? k + 8 : k - 8, 0, 0);
        int gold = game.gold;
        for (int i = 0; i < 3000 && GameCanvas.currentScreen != GameCanvas.SCREEN_WAVE_BONUS; i++)
            frames(1);
        // six level-1 enemies: a gold and a kill each, no leak
        assertEquals(GameCanvas.SCREEN_WAVE_BONUS, GameCanvas.currentScreen);
        assertEquals(30, game.lives);
        assertEquals(6, EnemyWaveManager.kills);
        // a gold a kill, and more from the gold hero's aura
        assertTrue(game.gold > gold + 6);
        gold = game.gold;
        boolean levelledUp = false;
        for (int i = 0; i < EnemyWaveManager.units.size(); i++)
            levelledUp |= ((int[]) EnemyWaveManager.units.elementAt(i))[2] >= 16 && ((int[]) EnemyWaveManager.units.elementAt(i))[7] > 0;
        assertTrue(levelledUp);
        // Over 80 frames the bonus screen adds 5 gold and 10 to kills before play resumes.
        frames(80);
        assertEquals(gold + 5, game.gold);
        assertEquals(16, EnemyWaveManager.kills);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
    }

    @Test
    public void magicDamageLosesTheArmorPhysicalDamageDoesNot() {
        EnemyWaveManager.units.removeAllElements();
        int[] magic = built(100, 120, 2);
        // Magic, kind 2, deals 10 less armor 3, which is 7. Armor 20 leaves a hit of 1 to 4. At
        // index 7 = 2 the hit rises by 2 * 3 to 16.
        assertEquals(10 - 3, shot(magic, enemy(110, 170, 0, 1, 3)));
        int hit = shot(magic, enemy(110, 170, 0, 1, 20));
        assertTrue(hit >= 1 && hit <= 4);
        magic[7] = 2;
        assertEquals(10 + 2 * 3, shot(magic, enemy(110, 170, 0, 1, 0)));
        EnemyWaveManager.units.removeAllElements();
        int[] physical = built(100, 120, 3);
        // Physical, kind 3, deals 8 whatever the armor. At x = 300 the enemy is out of range and
        // takes nothing.
        assertEquals(8, shot(physical, enemy(110, 170, 0, 1, 20)));
        // out of range: no shot
        assertEquals(0, shot(physical, enemy(300, 170, 0, 1, 0)));
    }

    @Test
    public void anEnemysHealthGrowsByItsLevelsBandFromTheBandsFirstLevel() {
        int[] firstLevels = { 20, 40, 50, 60, 70, 80 };
        int[] perLevel = { 20, 24, 28, 34, 40, 48 };
        for (int i = 0; i < firstLevels.length; i++)
            assertEquals(24 + (firstLevels[i] - 1) * perLevel[i], enemy(110, 170, 0, firstLevels[i], 0).maxHitPoints);
    }

    @Test
    public void skillsCriticalStunPoisonSlowAndSplash() {
        EnemyWaveManager.units.removeAllElements();
        int[] critical = built(100, 120, 0);
        boolean sawCritical = false, sawPlain = false;
        // Kind 0 deals 8, or 40 on a critical. 200 shots make seeing both all but certain.
        for (int i = 0; i < 200; i++) {
            int hit = shot(critical, enemy(110, 170, 0, 1, 0));
            assertTrue(hit == 8 || hit == 40);
            sawCritical |= hit == 40;
            sawPlain |= hit == 8;
        }
        assertTrue(sawCritical && sawPlain);

        EnemyWaveManager.units.removeAllElements();
        int[] stun = built(100, 120, 1);
        PlayerSprite stunned = enemy(110, 170, 0, 1, 0);
        // Shots repeat until effectTimers[1][0] reads 1. The next updateEffects stops the enemy,
        // and 16 more restore speed 2.
        for (int i = 0; i < 200 && stunned.effectTimers[1][0] != 1; i++)
            shot(stun, stunned);
        stunned.updateEffects();
        assertEquals(0, stunned.speed);
        for (int i = 0; i < 16; i++)
            stunned.updateEffects();
        assertEquals(2, stunned.speed);

        EnemyWaveManager.units.removeAllElements();
        // A level-5 enemy has the health to outlast the hit. Its poison takes 1 hit point over
        // five updates.
        PlayerSprite poisoned = enemy(110, 170, 0, 5, 0);
        shot(built(100, 120, 2), poisoned);
        int afterHit = poisoned.hitPoints;
        for (int i = 0; i < 5; i++)
            poisoned.updateEffects();
        assertEquals(afterHit - 1, poisoned.hitPoints);

        EnemyWaveManager.units.removeAllElements();
        PlayerSprite slowed = enemy(110, 170, 0, 1, 0);
        // Kind 3's slow halves speed 2 to 1 after one update.
        shot(built(100, 120, 3), slowed);
        slowed.updateEffects();
        assertEquals(1, slowed.speed);

        EnemyWaveManager.units.removeAllElements();
        // Kind 6 hits both enemies standing on one spot with a single volley.
        int[] splash = built(100, 120, 6);
        PlayerSprite first = enemy(110, 170, 0, 5, 0), second = enemy(110, 170, 0, 5, 0);
        splash[10] = 0;
        game.enemies = new PlayerSprite[] { first, second };
        game.attackUnits();
        assertTrue(first.hitPoints < first.maxHitPoints && second.hitPoints < second.maxHitPoints);
    }

    @Test
    public void heroAuraTriplesTowerDamageAndExperienceRaisesTheHero() {
        EnemyWaveManager.units.removeAllElements();
        int[] tower = built(100, 120, 3);
        // The hero stands 30 pixels above the tower, so the tower's 8 damage is tripled to 24.
        int[] hero = built(100, 90, 16);
        int hit = shot(tower, enemy(110, 170, 0, 1, 0));
        assertEquals(8 * 3, hit);
        hero[10] = 0;
        hero[13] = 0;
        shot(hero, enemy(110, 140, 0, 2, 0));
        // A single shot at a level-2 enemy leaves index 13 at 80 * 2 - 20 = 140. levelUpUnits then
        // sets index 7 to 1, keeps kind 16 and queues an effect whose index 3 is 2.
        assertEquals(80 * 2 - 20, hero[13]);
        Vector effects = EnemyWaveManager.effectQueue;
        effects.removeAllElements();
        game.levelUpUnits();
        int[] raised = (int[]) EnemyWaveManager.units.lastElement();
        assertEquals(16, raised[2]);
        assertEquals(1, raised[7]);
        assertEquals(2, ((int[]) effects.elementAt(0))[3]);
    }

    @Test
    public void aKillPaysItsLevelALeakCostsALifeAndTheBonus() {
        // The test waits up to 200 frames for the wave to spawn.
        for (int i = 0; i < 200 && game.enemies == null; i++)
            frames(1);
        PlayerSprite[] wave = game.enemies;
        int gold = game.gold;
        wave[0].hitPoints = 0;
        frames(6);
        // Six frames after its hit points reach 0, a level-1 enemy is in state 14 and has paid one
        // gold and one kill.
        assertEquals(14, wave[0].state);
        assertEquals(gold + 1, game.gold);
        assertEquals(1, EnemyWaveManager.kills);
        // the exit of the first map is its top right corner
        wave[1].x = 260;
        wave[1].y = 30;
        frames(1);
        assertEquals(29, game.lives);
        assertEquals(14, wave[1].state);
        assertFalse(game.canSpawn);
        for (int i = 2; i < wave.length; i++)
            wave[i].hitPoints = 0;
        // With a leak, clearing the rest of the wave goes back to the game screen instead of the
        // bonus screen.
        frames(10);
        assertNotSame(GameCanvas.SCREEN_WAVE_BONUS, GameCanvas.currentScreen);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
    }

    @Test
    public void aKillOfTypeFiveOrSixScoresItsLevelOfTypeFourTen() {
        for (int i = 0; i < 200 && game.enemies == null; i++)
            frames(1);
        PlayerSprite[] wave = game.enemies;
        wave[0].restore(new short[] { 24, 0, 5, 4, 2, 0, 1 });
        wave[1].restore(new short[] { 24, 0, 6, 3, 2, 0, 1 });
        wave[2].restore(new short[] { 24, 0, 4, 4, 2, 0, 1 });
        for (int i = 0; i < 3; i++)
            wave[i].hitPoints = 0;
        frames(6);
        // Types 5 and 6 score their levels, 4 and 3, and type 4 scores 10, for a total of 17.
        assertEquals(4 + 3 + 10, EnemyWaveManager.kills);
    }

    /**
     * Each frame, every enemy in state 8 is set to 0 hit points, for up to 100000 frames until the
     * level ends. Then up to 100 more frames pass until the screen leaves the level end.
     */
    static void winWaves() {
        for (int i = 0; i < 100000 && GameCanvas.currentScreen != GameCanvas.SCREEN_LEVEL_END; i++) {
            if (canvas.gameState.enemies != null)
                for (int j = 0; j < canvas.gameState.enemies.length; j++)
                    if (canvas.gameState.enemies[j].state == 8)
                        canvas.gameState.enemies[j].hitPoints = 0;
            frames(1);
        }
        assertEquals(GameCanvas.SCREEN_LEVEL_END, GameCanvas.currentScreen);
        for (int i = 0; i < 100 && GameCanvas.currentScreen == GameCanvas.SCREEN_LEVEL_END; i++)
            frames(1);
    }

    @Test
    public void skirmishWonGoesBackToTheTitle() {
        winWaves();
        assertEquals(GameCanvas.SCREEN_TO_TITLE, GameCanvas.currentScreen);
        // The fade to the title takes 7 frames.
        frames(7);
        assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.currentScreen);
    }

    @Test
    public void campaignSavesItsProgressLoadsTheNextMapAndEndsTheDemoAfterTheFifth() {
        startMap(1, 0);
        for (int stage = 0; stage < 5; stage++) {
            assertEquals(stage, EnemyWaveManager.stage);
            winWaves();
            if (stage < 4) {
                // Each of the first four wins saves progress as stage + 1 and loads the next map.
                // 5 is pressed through its dialog into the game, with 30 lives and the wave count
                // back at 0.
                assertEquals(GameCanvas.SCREEN_LOADING, GameCanvas.currentScreen);
                assertEquals(stage + 1, canvas.gameState.unlockedStage);
                for (int i = 0; i < 200 && GameCanvas.currentScreen != GameCanvas.SCREEN_GAME; i++) {
                    press(GameCanvas.KEY_5);
                }
                assertEquals(30, canvas.gameState.lives);
                assertEquals(0, EnemyWaveManager.waveIndex);
            }
        }
        assertEquals(GameCanvas.SCREEN_CAMPAIGN_END, GameCanvas.currentScreen);
        // After the fifth win, the campaign's end screen lasts 101 frames before the title.
        frames(101);
        assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.currentScreen);
        // the progress comes back from the record store, as the loading bar reads it at start
        canvas.gameState.unlockedStage = 0;
        toTitle();
        assertEquals(4, canvas.gameState.unlockedStage);
        canvas.gameState.unlockedStage = 0;
        try {
            canvas.gameState.saveGame();
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    @Test
    public void noLivesLeftAsksToReplayYesRestartsTheMapFromItsFirstWaveNoExits() {
        for (int i = 0; i < 200 && game.enemies == null; i++)
            frames(1);
        // the last life lost to two monsters at the exit in one frame
        game.lives = 1;
        for (int i = 0; i < 2; i++) {
            game.enemies[i].x = 260;
            game.enemies[i].y = 30;
        }
        frames(1);
        assertEquals(0, game.lives);
        frames(50);
        assertEquals(GameCanvas.SCREEN_REPLAY_PROMPT, GameCanvas.currentScreen);
        // Yes, the left soft key, restarts the map within 16 frames: 30 lives, wave 0 and no
        // enemies. The next wave to spawn is wave 1, with six enemies.
        press(GameCanvas.KEY_SOFT_LEFT);
        frames(16);
        assertEquals(30, game.lives);
        assertEquals(0, EnemyWaveManager.waveIndex);
        assertNull(game.enemies);
        for (int i = 0; i < 40 && GameCanvas.currentScreen != GameCanvas.SCREEN_GAME; i++)
            press(GameCanvas.KEY_5);
        for (int i = 0; i < 200 && game.enemies == null; i++)
            frames(1);
        assertEquals(1, EnemyWaveManager.waveIndex);
        assertEquals(6, game.enemies.length);
        game.lives = 0;
        frames(50);
        // keyPressed is called without a frame, so the answer no is checked before any painting.
        canvas.keyPressed(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_EXIT, GameCanvas.currentScreen);
    }
}
