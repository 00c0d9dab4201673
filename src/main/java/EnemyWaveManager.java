/*
 * Runs one wave-defence battle: it loads the stage tables in steps, spawns enemy waves from
 * per-stage row tables, lets placed units and support units build, fire and level up, and hands
 * the HUD, range circles, projectiles and floating effects to SpriteRenderer. Each frame update()
 * ages projectiles, rebuilds the support-link table, resolves attacks, applies level-ups, steps
 * the enemies and then runs the wave countdown, while render() draws the map, HUD, enemies, units
 * and effects. Units, projectiles and effects are plain int arrays kept in Vectors and read by
 * fixed slot numbers, so addUnit, addProjectile and addEffect define the layouts every other
 * method relies on. processState must have run its table-loading steps before update or render
 * touch unitStats or the lists. Progress, made of the unlocked stage and gold, is kept as one
 * record in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * One instance is expected per battle: the constructor stores itself in instance, and the static
 * lists and counters are reset by processState rather than by the constructor.
 */
public final class EnemyWaveManager {
    
public static final byte ENEMY_KIND_0 = 0;
public static final byte ENEMY_KIND_1 = 1;
public static final byte ENEMY_KIND_2 = 2;
/**
 * Queue of int[7] effect records built by addEffect; drawEffects ages and removes them, and
 * processState step 4 empties it.
 */
public static Vector effectQueue = new Vector();
static byte mode = 0;
/**
 * Map view of 176x208; its cameraX and cameraY are added to every HUD, countdown and flash draw so
 * those stay fixed on screen while the map scrolls.
 */
static TileMapView view;
/**
 * Enemies of the current wave, created by loadWave; null before the first wave, which is what
 * sends updateWave into its opening countdown.
 */
PlayerSprite[] enemies;
/**
 * Wave rows for the current stage, alive only inside loadWave; each row is passed whole to
 * PlayerSprite.restore and its column 6 is the enemy count.
 */
short[][] waveData;
static GameCanvas game;

/**
 * Live projectile records in the layout set by addProjectile, aged and drawn by drawProjectiles.
 */
static Vector projectiles;
/**
 * Placed unit records in the layout set by addUnit; a unit's position in this Vector is what
 * targets stores, so the order must not change between assignTargets and attackUnits.
 */
static Vector units;
/**
 * Index of the next wave row loadWave will read; it is incremented after each load, so it runs one
 * ahead of the wave on the field.
 */
static byte waveIndex;
/**
 * Chooses the wave table in loadWave, the goal rectangle in updateWave and the map in processState
 * step 8; the switches cover 0 to 4.
 */
static byte stage;
/**
 * Stored with gold as the progress record by saveGame and restored by loadGame.
 */
byte unlockedStage;
boolean paused;
static Random random = new Random();
/**
 * One row per unit kind 0 to 23, filled in processState step 5, which lists what each column is
 * used for.
 */
static short[][] unitStats;
/**
 * Frame lists per unit kind 0 to 7, read by animateUnits together with imageSets.
 */
byte[][][] frameSets;
byte[][][] imageSets;
/**
 * Lowered by updateWave when an enemy reaches the goal and never taken below 0; at 0 or less
 * updateWave switches to the level-end screen.
 */
byte lives;
/**
 * Stage per unit kind 8 to 15, indexed by kind - 8: 1 after reset, 2 once that kind is placed, 3
 * once it is placed at level 5 or more.
 */
byte[] baseStages = new byte[8];

short[][] turnPoints;
/**
 * Starts at 500 on battle reset, grows by 100 per enemy level through support code 4 in
 * attackUnits, and is saved and loaded with the progress record.
 */
int gold;
/**
 * Reset to 0 on battle reset and shown in the HUD only in game mode 0.
 */
static int kills;
/**
 * -1 until the first loadWave, then the number of rows in the stage's wave table; drawHud hides
 * the waves-left counter while it is -1.
 */
int maxWaves;
public static final byte ENEMY_KIND_3 = 0;
public static final byte ENEMY_KIND_4 = 1;
public static final byte ENEMY_KIND_5 = 2;
public static final byte ENEMY_KIND_6 = 3;
public static final byte ENEMY_KIND_7 = 4;
public static final byte ENEMY_KIND_8 = 5;
public static final byte ENEMY_KIND_9 = 6;
public static final byte ENEMY_KIND_10 = 7;
public static final byte ENEMY_KIND_11 = 8;
public static final byte ENEMY_KIND_12 = 9;
public static final byte ENEMY_KIND_13 = 10;
public static final byte ENEMY_KIND_14 = 11;
public static final byte ENEMY_KIND_15 = 12;
public static final byte ENEMY_KIND_16 = 13;
public static final byte ENEMY_KIND_17 = 14;
public static final byte ENEMY_KIND_18 = 15;
public static final byte ENEMY_KIND_19 = 16;
public static final byte ENEMY_KIND_20 = 17;
public static final byte ENEMY_KIND_21 = 18;
public static final byte ENEMY_KIND_22 = 19;
public static final byte ENEMY_KIND_23 = 20;
public static final byte ENEMY_KIND_24 = 21;
public static final byte ENEMY_KIND_25 = 22;
public static final byte ENEMY_KIND_26 = 23;
    byte[] unlockedTowers;
    static EnemyWaveManager instance;
    /**
     * Counts frames of the between-wave countdown; reaching 100 loads the next wave, so it always
     * fits in a byte.
     */
    byte spawnTimer;
    /**
     * Digit the countdown shows, starting at 4 and dropping by one every 20 frames of spawnTimer.
     */
    byte animFrame = 4;
    /**
     * Cleared when an enemy reaches the goal; while cleared updateWave skips the wave-bonus
     * screen, and the countdown sets it again when it loads the next wave.
     */
    boolean canSpawn;
    boolean dirty;
    /**
     * Support links rebuilt by assignTargets: each row is {linked unit index, support code}, and
     * rows past the last link hold -1 in both slots.
     */
    byte[][] targets = new byte[0][];
    /**
     * Only open between openSave and the closeRecordStore call in saveGame or loadGame.
     */
    RecordStore store;
    int frameCounter;
    int[] pendingUnit;
    boolean towerPresent;
 
    /**
     * game is copied from GameCanvas.instance here, so GameCanvas must have set its instance
     * before this runs.
     */
    public EnemyWaveManager() {
        instance = this;
        game = GameCanvas.instance;
        view = new TileMapView(176, 208, this);
    }
 
    /**
     * Performs the one loading step chosen by game.loadProgress and reports whether loading is
     * complete; the caller steps loadProgress through the values. Only 15 returns true, and values
     * with no case are no-op steps that return false.
     */
    public boolean processState() {
        switch (game.loadProgress) {
            case 2:
                // Battle reset: 30 lives, 500 gold, no enemies, every baseStages entry back to 1,
                // and maxWaves -1 so the HUD hides the wave counter until the first wave loads.
                lives = 30;
                kills = 0;
                gold = 500;
                maxWaves = -1;
                waveIndex = 0;
                enemies = null;
                canSpawn = true;
                game.towerKind = 0;
                game.battleTimer = 0;
                for (int i = 0; i < baseStages.length; i++) {
                    baseStages[i] = 1;
                }
                
                break;
            case 4:
                // Drops leftovers of a previous battle and gives fresh unit and projectile lists;
                // update and render assume both Vectors exist, so this step must run first.
                effectQueue.removeAllElements();
                SpriteRenderer.clearAllImages();
                projectiles = new Vector();
                units = new Vector();
                break;
            case 5:
                // Rows 0-7, 8-15 and 16-23 form three groups of eight kinds. Columns as read
                // elsewhere: 2 link radius of a support (assignTargets), 3 and 4 build time base
                // and per level, 5 and 6 flat damage base and per level, 7 and 8 armour-reduced
                // damage base and per level, 9 and 10 attack range base and per level, 11 and 12
                // cooldown base and reduction per level, 13 zero for single-target, 14 effect or
                // support code, 15 picks which damage pair applies.
                unitStats = new short[][]{
                        {0, 40, 10, 30, 5, 8, 3, 0, 0, 60, 3, 25, 1, 0, 0, 0},
                        {0, 40, 10, 30, 5, 8, 3, 0, 0, 60, 3, 25, 1, 0, 1, 0},
                        {0, 40, 10, 30, 5, 0, 0, 10, 3, 60, 3, 25, 1, 0, 2, 1},
                        {0, 40, 10, 30, 5, 8, 3, 0, 0, 60, 3, 25, 1, 0, 3, 0},
                        {0, 40, 10, 30, 5, 0, 0, 10, 3, 60, 3, 25, 1, 0, 4, 1},
                        {0, 40, 10, 30, 5, 0, 0, 10, 3, 60, 3, 25, 1, 0, 5, 1},
                        {0, 40, 10, 30, 5, 0, 0, 10, 3, 60, 3, 25, 1, 1, 6, 1},
                        {0, 40, 10, 30, 5, 8, 3, 0, 0, 60, 3, 25, 1, 0, 7, 0},
                        {0, 50, 10, 40, 10, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0},
                        {0, 50, 10, 40, 10, 0, 0, 0, 0, 0, 0, 30, 0, 0, 1, 0},
                        {0, 50, 10, 40, 10, 0, 0, 0, 0, 0, 0, 30, 0, 0, 2, 0},
                        {0, 50, 10, 40, 10, 0, 0, 0, 0, 0, 0, 30, 0, 0, 3, 0},
                        {0, 50, 10, 40, 10, 0, 0, 0, 0, 0, 0, 30, 0, 0, 4, 0},
                        {0, 50, 10, 40, 10, 0, 0, 0, 0, 0, 0, 30, 0, 0, 5, 0},
                        {0, 50, 10, 40, 10, 0, 0, 0, 0, 0, 0, 30, 0, 0, 6, 0},
                        {0, 50, 10, 40, 10, 0, 0, 0, 0, 0, 0, 30, 0, 0, 7, 0},
                        {0, 100, 60, 40, 0, 12, 4, 0, 0, 70, 2, 20, 1, 0, 0, 0},
                        {0, 100, 60, 40, 0, 12, 4, 0, 0, 70, 2, 20, 1, 0, 1, 0},
                        {0, 100, 60, 40, 0, 0, 0, 14, 4, 70, 2, 20, 1, 0, 2, 1},
                        {0, 100, 60, 40, 0, 12, 4, 0, 0, 70, 2, 20, 1, 0, 3, 0},
                        {0, 100, 60, 40, 0, 0, 0, 14, 4, 70, 2, 20, 1, 0, 4, 1},
                        {0, 100, 60, 40, 0, 0, 0, 14, 4, 70, 2, 20, 1, 0, 5, 1},
                        {0, 100, 60, 40, 0, 0, 0, 14, 4, 70, 2, 20, 1, 0, 6, 1},
                        {0, 100, 60, 40, 0, 12, 4, 0, 0, 70, 2, 20, 1, 0, 7, 0}
                };
                
                break;
            case 6:
                // Part rectangles for kinds 0 to 7, passed by animateUnits to drawPackedParts with
                // the frame chosen from frameSets.
                imageSets = new byte[][][]{
                        {{0, 0, 24, 48}},
                        {{0, 0, 28, 48}},
                        {{0, 0, 25, 48}},
                        {{0, 0, 30, 48}},
                        {{0, 0, 31, 48}},
                        {{0, 0, 30, 48}},
                        {{0, 0, 30, 48}},
                        {{0, 0, 32, 48}}
                };
                // Each frame number animateUnits picks for a kind must stay below that kind's list
                // length: kind 3 uses frames up to 11 and has 12 entries, kinds 2 and 7 use up to
                // 8 and have 9, kind 6 uses up to 4 and has 5.
                frameSets = new byte[][][]{
                        {{0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}},
                        {{0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}},
                        {{0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}},
                        {{0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}},
                        {{0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}},
                        {{0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}},
                        {{0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}},
                        {{0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}}
                };
                
                break;
            case 7:
                paused = true;
                
                break;
            case 8:
                // stage must already hold the battle's stage, since the map is chosen from it
                // here.
                view.setLevel(stage);
                
                break;
            case 9:
                game.loadDialogData();
                break;
            case 15:
                // The only step that reports loading as complete.
                return true;
            default:
                return false;
        }
        return false;
    }
 
    public void onStateChanged(int state1) {
        switch (state1) {
            default:
                return;
        }
    }
 
    /**
     * Builds the next wave of the given stage: picks the table by stage and game.gameMode, makes
     * one enemy per count in row waveIndex, then stores the table length in maxWaves and advances
     * waveIndex. waveIndex must be below the table length when called, which updateWave checks
     * before the countdown reaches this.
     */
    public void loadWave(int index) {
        // The previous wave's enemies are dropped before the new array is built, so none of them
        // carry over.
        enemies = null;
        waveData = null;
        switch (index) {
            case 0: // '\0'
                switch (game.gameMode) {
                    case 0: // '\0'
                        // In every stage, mode 0 tables have six waves and mode 1 tables four; in
                        // stages 3 and 4 the last row has a count of 1.
                        waveData = new short[][]{{24, 0, 0, 1, 2, 0, 6}, {24, 0, 2, 2, 2, 0, 8}, {24, 0, 3, 3, 3, 1, 8}, {24, 0, 5, 4, 2, 1, 10}, {24, 0, 6, 5, 3, 2, 10}, {24, 0, 7, 6, 3, 2, 12}};
                        break;
                    case 1: // '\001'
                        waveData = new short[][]{{24, 0, 0, 1, 2, 0, 5}, {24, 0, 2, 1, 2, 0, 6}, {24, 0, 3, 2, 2, 0, 8}, {24, 0, 0, 3, 3, 1, 8}};
                        break;
                }
                break;

            case 1: // '\001'
                switch (game.gameMode) {
                    case 0: // '\0'
                        waveData = new short[][]{{40, 0, 2, 2, 2, 0, 8}, {40, 0, 0, 3, 3, 0, 8}, {40, 0, 7, 4, 3, 1, 10}, {40, 0, 3, 5, 2, 1, 10}, {40, 0, 5, 6, 3, 2, 12}, {40, 0, 6, 7, 3, 2, 12}};
                        break;

                    case 1: // '\001'
                        waveData = new short[][]{{40, 0, 2, 2, 2, 0, 6}, {40, 0, 0, 3, 2, 0, 8}, {40, 0, 7, 3, 3, 1, 8}, {40, 0, 3, 4, 3, 1, 10}};
                        break;
                }
                break;
            case 2: // '\002'
                switch (game.gameMode) {
                    case 0: // '\0'
                        waveData = new short[][]{{40, 0, 3, 3, 2, 0, 8}, {40, 0, 5, 4, 3, 1, 10}, {40, 0, 0, 5, 3, 1, 10}, {40, 0, 2, 6, 3, 2, 12}, {40, 0, 7, 7, 3, 2, 12}, {40, 0, 6, 8, 3, 3, 12}};
                        break;
                    case 1: // '\001'
                        waveData = new short[][]{{40, 0, 3, 3, 2, 0, 8}, {40, 0, 5, 4, 2, 1, 8}, {40, 0, 0, 4, 3, 1, 10}, {40, 0, 2, 5, 3, 2, 10}};
                        break;

                }
                break;
            case 3: // '\003'
                switch (game.gameMode) {
                    case 0: // '\0'
                        waveData = new short[][]{{40, 0, 5, 4, 2, 1, 10}, {40, 0, 6, 5, 3, 1, 10}, {40, 0, 7, 6, 3, 2, 12}, {40, 0, 0, 7, 3, 2, 12}, {40, 0, 3, 8, 3, 3, 12}, {40, 0, 4, 1, 1, 3, 1}};
                        break;

                    case 1: // '\001'
                        waveData = new short[][]{{40, 0, 5, 4, 2, 1, 8}, {40, 0, 6, 5, 3, 1, 10}, {40, 0, 7, 5, 3, 2, 10}, {40, 0, 4, 1, 1, 2, 1}};
                        break;

                }
                break;
            case 4: // '\004'
                switch (game.gameMode) {
                    case 0: // '\0'
                        waveData = new short[][]{{520, 0, 6, 5, 2, 1, 10}, {520, 0, 7, 6, 3, 2, 10}, {520, 0, 2, 7, 3, 2, 12}, {520, 0, 5, 8, 3, 3, 12}, {520, 0, 0, 9, 3, 3, 12}, {520, 0, 1, 1, 1, 4, 1}};
                        break;

                    case 1: // '\001'
                        waveData = new short[][]{{520, 0, 6, 5, 2, 1, 10}, {520, 0, 7, 6, 3, 2, 10}, {520, 0, 2, 7, 3, 2, 12}, {520, 0, 1, 1, 1, 3, 1}};
                        break;

                }
                break;
        }
        if (waveData != null) {
            // Example: stage 0, mode 0, waveIndex 0 reads {24,0,0,1,2,0,6}, so six enemies are
            // created from that row.
            enemies = new PlayerSprite[waveData[waveIndex][6]];
            for (int j = 0; j < waveData[waveIndex][6]; j++) {
                enemies[j] = new PlayerSprite(this);
                enemies[j].restore(waveData[waveIndex]);
                // Staggers the spawn vertically: enemy j starts 20 pixels above enemy j - 1, so
                // six enemies start at y offsets 0, -20 through -100 instead of on one spot.
                enemies[j].y -= j * 20;
            }

        } else {
            System.out.println("Load Enemy Data Fail");
        }
        // After the first wave of a mode 0 stage this leaves maxWaves 6 and waveIndex 1, which
        // drawHud shows as 6 - 1 + 1 = 6 waves left.
        maxWaves = waveData.length;
        waveData = null;
        waveIndex++;
    }
 
    /**
     * Steps every enemy of the current wave through update and updateEffects; before the first
     * wave there is nothing to do.
     */
    public void updateEnemies() {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].update();
                enemies[i].updateEffects();
            }

            return;
        } else {
            return;
        }
    }
 
    public void drawEnemies(Graphics g) {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].render();
                }
            }

            return;
        } else {
            return;
        }
    }
 
    /**
     * Draw order is range circles (game screen only, clipped to the 176x208 view), map, HUD,
     * enemies, units, effects. animateUnits also advances build timers and marks units ready, so
     * unit state moves on each render call rather than in update.
     */
    public void render(Graphics g) {
        if (game.currentScreen == GameCanvas.SCREEN_GAME) {
            g.setClip(0, 0, 176, 208);
            drawRanges();
        }
        view.render(g);
        drawHud(g);
        drawEnemies(g);
        animateUnits();
        drawEffects(g);
    }
    
    

 
    /**
     * Runs the wave cycle. With a wave on the field it handles goal hits and waits until every
     * enemy is in state 14; then it ends the level after the last wave, shows the bonus screen
     * after a quick wave with no goal hit, or counts down from 4 over 100 frames and loads the
     * next wave. Before the first wave it only runs the countdown.
     */
    public void updateWave() {
        // Only switches screens; the rest of this call still runs.
        if (lives <= 0) {
            game.setScreen(GameCanvas.SCREEN_LEVEL_END);
        }
        // Ten 12x16 glyph rectangles, one per digit 0 to 9, for the countdown number.
        short[][] countdownDigits = {{0, 0, 12, 16}, {12, 0, 12, 16}, {24, 0, 12, 16}, {36, 0, 12, 16}, {48, 0, 12, 16}, {60, 0, 12, 16}, {72, 0, 12, 16}, {84, 0, 12, 16}, {96, 0, 12, 16}, {108, 0, 12, 16}};
        if (enemies != null) {
            int x = 0;
            int y = 0;
            // Goal rectangle origin per stage, 90 wide and 100 tall; a stage with no case keeps
            // the origin at 0,0.
            switch (stage){
            case 0:
            	x = 240;
            	y = 28;
            	break;
            case 1:
            	x = 477;
            	y = 480;
            	break;
            case 2:
            	x = 445;
            	y = 92;
            	break;
            case 3:
            	x = 450;
            	y = 480;
            	break;
            case 4:
            	x = 20;
            	y = 480;
            	break;
            }
    	int width = 90;
    	int height = 100;
            for (int i = 0; i < enemies.length; i++) {
            	// Only a 10-pixel strip at the top of the enemy's box is tested against the goal.
            	// State 14 is what the wave waits for, and setting it here also keeps the same
            	// enemy from costing a second life.
            	if (SpriteRenderer.rectsOverlap(x, y, width, height, enemies[i].x, enemies[i].y, enemies[i].width, 10) && enemies[i].state != 14) {
            		if (lives > 0) lives--;
            		canSpawn = false;
					// Flashes a red outline around the view; canSpawn false means this wave cannot
					// lead to the bonus screen.
					SpriteRenderer.addRect((byte) 1, view.cameraX + 1, view.cameraY + 1, 174, 206, false, 20, 0x00FF0000, 2500);
					enemies[i].setAction((byte)14);
            	}
                // Returns at the first enemy not yet in state 14, so the wave goes on; enemies
                // after it in the array are not goal-tested in this call.
                if (enemies[i].state != 14) {
                    return;
                }
            }
            
            // waveIndex already points past the loaded wave, so with six rows this is reached
            // after the sixth wave has finished.
            if (waveIndex >= maxWaves) {
                game.setScreen(GameCanvas.SCREEN_LEVEL_END);
                return;
            }
            
            // battleTimer is zeroed on battle reset and when this countdown loads a wave; under 80
            // with no goal hit, the bonus screen is shown in place of the countdown.
            if (game.battleTimer < 80 && canSpawn) {
                game.setScreen(GameCanvas.SCREEN_WAVE_BONUS);
                return;
            }
            // Countdown trace: ticks 1 to 19 show 4, 20 to 39 show 3, and so on to 80 to 99
            // showing 0; tick 100 resets the timer, digit and battleTimer and loads the next wave.
            spawnTimer++;
            if (spawnTimer < 100) {
                if ((spawnTimer % 20) == 0) {
                    animFrame--;
                }
                
                // The digit goes at cameraX + (208 - 12) / 2 = cameraX + 98 and 104 below the
                // camera, on layer 2500.
                drawText(animFrame, view.cameraX + (208 - countdownDigits[animFrame][2]) / 2, view.cameraY + 104, countdownDigits, 0, 2500);
                return;
            } else {
                canSpawn = true;
                spawnTimer = 0;
                animFrame = 4;
                game.battleTimer = 0;
                loadWave(stage);
            }
            return;
        }
        // No wave yet: the same countdown, but canSpawn and battleTimer are left as they are.
        spawnTimer++;
        if (spawnTimer < 100) {
            if ((spawnTimer % 20) == 0) {
                animFrame--;
          
            }
            drawText(animFrame, view.cameraX + (208 - countdownDigits[animFrame][2]) / 2, view.cameraY + 104, countdownDigits, 0, 2500);
        } else {
            spawnTimer = 0;
            animFrame = 4;
            loadWave(stage);
        }
    }
 
    public void tickWave() {
        updateWave();
    }
 
    
    /**
     * Per-frame order: projectile aging, support links, attacks, level-ups, enemy steps, then the
     * wave check. assignTargets must run before attackUnits so buffs use this frame's links, and
     * levelUpUnits must follow attackUnits because it moves units within the Vector, which would
     * make the indices in targets point at the wrong units.
     */
    public void update() {
        drawProjectiles();
        assignTargets();
        attackUnits();
        levelUpUnits();
        updateEnemies();
        clearList(projectiles);
        clearList(units);
        tickWave();
    }
 
    /**
     * Opens the dialog for the given level from its first line; ignored while the dialog screen is
     * already showing, so a repeated call does not restart the text.
     */
    public void startLevel(int level) {
        if (game.currentScreen == GameCanvas.SCREEN_DIALOG) {
            return;
        }
        game.screenFrame = 0;
        game.dialogIndex = (byte) level;
        game.dialogLineIndex = 0;
        game.textOffset = 0;
        game.setScreen(GameCanvas.SCREEN_DIALOG);
    }
 
    private void pruneEffects() {
        for (int i = projectiles.size() - 1; i >= 0; i--) {
        	int[] e = (int[]) projectiles.elementAt(i);
        }
    }
 
    /**
     * Integer square root by Newton's method on a scaled input: n up to 10000 is scaled by 10000
     * and the root divided by 100, larger n is scaled by 100 and the root divided by 10. Example:
     * n = 50 becomes 500000, the estimates fall 5025, 2562, 1378, 870, 722, 707 and stay at 707,
     * and 707 / 100 = 7. n of 0 or less returns 0.
     */
    public static final int isqrt(int n) {
        int i = 10000;
        if (n > 10000) {
            i = 100;
        }
        if (n > 0) {
            n *= i;
            int i1;
            // The guess of 10000 is above the scaled root while the scaled input is at most
            // 100,000,000, that is n up to 1,000,000; beyond that the first step already exceeds
            // the guess, the loop stops at once and 1000 is returned.
            int j1 = i1 = 10000;
            do {
                i1 = j1;
                j1 = ((n / j1) + j1) >> 1;
            } while (j1 < i1);
            return i1 / (i != 100 ? 100 : 10);
        } else {
            return 0;
        }
    }
 
    /**
     * Squared Euclidean distance; callers pass it to isqrt to get a pixel distance.
     */
    public int distSq(int x1, int y1, int x2, int y2) {
        return (((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
    }
 
    
    /**
     * Point currentStep/totalSteps of the way from a to b in integer arithmetic, multiplying
     * before dividing so the fraction is not lost. Example: from (0,0) to (50,0) with 50 steps,
     * step 20 gives (20,0). A step count of 0 or less returns the start point, which avoids
     * dividing by zero.
     */
    public int[] lerpPoint(int ax, int ay, int bx, int by, int totalSteps, int currentStep) {
        if (totalSteps <= 0) {
        	return new int[] {
                    ax, ay
                };
        }
        int[] result = {
            0, 0
        };
        result[0] = ax + ((bx - ax) * currentStep) / totalSteps;
        result[1] = ay + ((by - ay) * currentStep) / totalSteps;
        return result;
    }
    
    /**
     * Rebuilds targets: for each built support (kind 16 or more), every unit of kind below 16
     * within that support's column 2 radius gets a row {that unit's index, the support's column 14
     * code}. A unit near two supports gets two rows. Rows after the last link are set back to -1
     * so links from the previous frame do not survive.
     */
    public void assignTargets() {
        byte count = 0;
        int unitCount = units.size();
        for (int i = unitCount - 1; i >= 0; i--) {
        	int[] hero = (int[]) units.elementAt(i);
            for (int k = unitCount - 1; k >= 0; k--) {
                if (i != k) {
                    if (hero[2] < 16) {
                        continue;
                    }
                    int[] unit = (int[]) units.elementAt(k);
                    // Measured from the support's centre, its position plus 16 on each axis, to
                    // the other unit's top-left corner.
                    int dist = isqrt(distSq((hero[0] + 16) , (hero[1] + 16), unit[0], unit[1]));
                    // Slot 9 is -1 only once animateUnits has finished building the support, so a
                    // support under construction links nothing.
                    if (dist <= unitStats[hero[2]][2] && hero[9] == -1) {
                        if (unit[2] < 16) {
                        	targets[count][0] = (byte) k;
                            targets[count][1] = (byte) unitStats[hero[2]][14];
                            count++;
                        }
                    }
                }
            }
        }
        // count never exceeds n(n - 1) for n units, which fits in the n squared rows addUnit
        // allocates.
        for (int i = count; i < targets.length; i++) {
        	targets[i][0] = -1;
        	targets[i][1] = -1;
        }
    }
    /**
     * Promotes support units (kind 16 or more) whose experience in slot 13 covers 100 x (level +
     * 1) squared: 100 to go from level 0 to 1, 400 from 1 to 2, 900 from 2 to 3. The unit is
     * replaced by a new record at the same spot with the next level, marked by a projectile and a
     * rising effect there.
     */
    public void levelUpUnits() {
        for (int i = units.size()-1; i >= 0; i--) {
            int[] st = (int[]) units.elementAt(i);
            if (st[2] < 16) {
                continue;
            }
            int cost = 100 * (st[7] + 1) * (st[7] + 1);
            if (st[13] >= cost) {
                st[13] -= cost;
                st[7]++;
                addProjectile(st[0], st[1], 2, 0);
                addEffect(st[0], st[1], (byte) 2, 0, 0, 0);
                // Passing column 3 as the starting build timer makes the new record count as built
                // on its next animateUnits pass, since supports finish building at exactly that
                // value. The new record starts with zero experience, so any surplus left in slot
                // 13 is not carried over.
                addUnit(st[0], st[1], st[2], st[7], unitStats[st[2]][3]);
                // Walking downward means the replacement, appended past where the loop started, is
                // not visited again, and removing index i only shifts entries the loop has already
                // passed.
                units.removeElementAt(i);
            }
        }
    }
    /**
     * Resolves firing for every unit: a cooling unit counts slot 8 up to its cooldown and becomes
     * ready; a built, ready unit fires at the first enemy in range whose state is not 4 or 14,
     * leaves a five-point projectile trail, and applies damage with its own effect (kinds below
     * 8), buffs from supports linked to it, and either single-target or splash damage.
     */
    public void attackUnits() {
        int i = 0;
        // bonus is not reset inside the unit loop, so once it becomes 5 it applies to every later
        // unit in the same pass.
        int bonus = 0;
        
        if (enemies == null) {
            return;
        }
        for(i = units.size() - 1; i >= 0; i--){
        	int[] st = (int[]) units.elementAt(i);
            // Slot 10 is 1 while cooling down. Cooldown is column 11 minus level times column 12,
            // floored at 15 for single-target kinds and 20 for splash kinds. Example: kind 0 at
            // level 2 waits 25 - 2 = 23 frames, or 18 with the bonus.
            if (st[10] == 1) {
            	int cooldown = unitStats[st[2]][11] - (st[7] * unitStats[st[2]][12]);
        	    if (st[2] < 8) {
        	    	// Any row with support code 7 anywhere in targets shortens the cooldown of
        	    	// kinds below 8 by 5 frames.
        	    	for (int j = 0; j < targets.length; j++) {
        	    		if (targets[j][1] == 7) {
        	    			bonus = 5;
        	            }
        	    	}
        	    }
                if (unitStats[st[2]][13] == 0) {
                	if(cooldown < 15){
                    	cooldown = 15;
                    }
                } else 
                if (cooldown < 20) {
                    cooldown = 20;
                }
                st[8]++;
                if (st[8] >= cooldown - bonus) {
                    st[8] = 0;
                    st[10] = 0;
                }
            }
            for (int k = 0; k < enemies.length; k++) {
                int dist = isqrt(distSq(st[0] + 16, st[1] + 16, enemies[k].x + enemies[k].width / 2, enemies[k].y + enemies[k].height / 2));
                int[] st1 = new int[5];
                // Range is column 9 plus level times column 10, measured from unit centre to enemy
                // centre; kind 0 at level 2 reaches 60 + 6 = 66. Setting slot 10 below makes this
                // test fail for the remaining enemies, so a unit fires at most once per pass, at
                // the lowest eligible enemy index.
                if (dist <= unitStats[st[2]][9] + (st[7] * unitStats[st[2]][10]) && enemies[k].state != 4 && enemies[k].state != 14 && st[9] == -1
                        && st[10] == 0) {
                    // Supports gain 80 x enemy level - 20 experience, 60 for a level-1 enemy, at
                    // most once per pass because slot 14 is only cleared at the end of the unit's
                    // turn; slot 11 starts their firing animation in animateUnits.
                    if (st[2] >= 16) {
                        if (st[14] == 0) {
                            st[13] += (80 * enemies[k].level) - 20;
                            st[14] = 1;
                        }
                        st[11] = 1;
                    }
                    st[10] = 1;
                    // Trail points lie at step x (dist / 5) out of dist, so 0%, 20%, 40%, 60% and
                    // 80% of the way; with dist 50 that is 0, 10, 20, 30 and 40 pixels. Each point
                    // becomes a projectile whose frame variant is the step number, and after the
                    // loop st1 holds the 80% point that the splash tests use.
                    for (int step = 0; step < 5; step++) {
                        if(step == 1){
                        	// Runs before st1 is updated for step 1, so the effect sits at the
                        	// step-0 point, which is the unit's own position.
                        	addEffect(st1[0], st1[1], (byte) 1, 0, 2500, 0);
                        }
                        st1 = lerpPoint(st[0], st[1], enemies[k].x, enemies[k].y, (dist), step * (dist / 5));
                        addProjectile(st1[0] + 16, st1[1], st[2], step);
                    }
                    int dmg;
                    // Column 15 picks flat damage or armour-reduced damage; the reduced value, if
                    // 1 or less, becomes 1 to 4 at random. Example: kind 2 at level 1 against
                    // armour 5 deals 10 + 3 - 5 = 8.
                    if (unitStats[st[2]][15] == 0) {
                        dmg = unitStats[st[2]][5] + (st[7] * unitStats[st[2]][6]);
                    } else {
                        dmg = (unitStats[st[2]][7] + (st[7] * unitStats[st[2]][8])) - enemies[k].armor;
                        if (dmg <= 1) {
                            dmg = 1 + randomUpTo(3);
                        }
                    }

                    // Kinds below 8 apply their own effect chosen by column 14, which equals the
                    // kind for these rows. randomUpTo(5) returns 0 to 5, so the checks for 1
                    // succeed one time in six: a five-fold hit for code 0, or restarting effect 1
                    // for code 1.
                    if (st[2] < 8) {
                        switch (unitStats[st[2]][14]) {
                            case 0:
                                if (randomUpTo(5) == 1) {
                                    dmg *= 5;
                                }
                                break;
                            case 1:
                                if (randomUpTo(5) == 1) {
                                    enemies[k].effectTimers[st[2]][1] = 0;
                                }
                                break;
                            case 2:
                                enemies[k].effectTimers[st[2]][1] = 0;
                                // Codes 2, 4 and 7 restart the effect and store level + 1 in
                                // damageAmount; a level-2 unit stores 3.
                                enemies[k].damageAmount = (byte) (st[7] + 1);
                                break;
                            case 3:
                                enemies[k].effectTimers[st[2]][1] = 0;
                                break;
                            case 4:
                                enemies[k].effectTimers[st[2]][1] = 0;
                                enemies[k].damageAmount = (byte) (st[7] + 1);
                                break;
                            case 5:
                            case 6:
                                // Codes 5 and 6 add an immediate hit, with its number effect, when
                                // the 20x20 box offset 10 from the 80% trail point overlaps the
                                // enemy.
                                if (SpriteRenderer.rectsOverlap(st1[0] + 10, st1[1] + 10, 20, 20, enemies[k].x, enemies[k].y, enemies[k].width, enemies[k].height )) {
                                	addEffect(enemies[k].x + enemies[k].width / 2, enemies[k].y - enemies[k].height, (byte) 0, 0, 0, dmg);
                                    enemies[k].hitPoints -= dmg;
                                }
                                break; 
                        	case 7:
                                enemies[k].effectTimers[st[2]][1] = 0;
                                enemies[k].damageAmount = (byte) (st[7] + 1);
                        	break;
                        default:
                        	break;
                        }
                        // Records which effect slot is active on the enemy; the timer restarts
                        // above index by the unit's kind, the same number as column 14 for these
                        // rows.
                        enemies[k].effectTimers[unitStats[st[2]][14]][0] = unitStats[st[2]][14];
                    }
                    // Buffs come from rows whose unit index equals i; the indices match because
                    // targets was rebuilt this frame and no unit has been added or removed since.
                    if (st[2] < 8) {
                        for (int j = 0; j < targets.length; j++) {
                            if (i == targets[j][0]) {
                                switch (targets[j][1]) {
                                    case 0: 
                                        // Support code 0 triples the damage before it is applied
                                        // below.
                                        dmg *= 3;
                                        break;
                                    case 1: 
                                        if (randomUpTo(5) == 1) {
                                            enemies[k].effectTimers[targets[j][1]][1] = 0;
                                            enemies[k].effectTimers[targets[j][1]][0] = targets[j][1];
                                        }
                                        break;
                                    case 3: 
                                        enemies[k].effectTimers[targets[j][1]][1] = 0;
                                        enemies[k].effectTimers[targets[j][1]][0] = targets[j][1];
                                        break;
                                    case 4:
                                    	// Code 4 pays 100 gold per enemy level on each shot
                                    	// instead of changing damage.
                                    	gold += enemies[k].level * 100;
                                        break;
                                    case 5: 
                                        enemies[k].effectTimers[targets[j][1]][1] = 0;
                                        enemies[k].effectTimers[targets[j][1]][0] = targets[j][1];
                                        break;
                                    case 6: 
                                        if (SpriteRenderer.rectsOverlap(st1[0] + 10, st1[1] + 10, 20, 20, enemies[k].x, enemies[k].y, enemies[k].width, enemies[k].height )) {
                                        	addEffect(enemies[k].x + enemies[k].width / 2, enemies[k].y - enemies[k].height, (byte) 0, 0, 0, dmg);
                                            enemies[k].hitPoints -= dmg;
                                        }
                                        break;
                                }

                            }
                        }
                    }
                    // Single-target kinds hit enemy k only; the others hit every enemy overlapping
                    // the 16x16 box offset 4 from the 80% trail point, which need not include
                    // enemy k.
                    if (unitStats[st[2]][13] == 0) {
                        addEffect(enemies[k].x + enemies[k].width / 2, enemies[k].y - enemies[k].height, (byte) 0, 0, 0, dmg);
                        enemies[k].hitPoints -= dmg;
                    } else {
                        for (int ind = 0; ind < enemies.length; ind++) {
                            if (SpriteRenderer.rectsOverlap(st1[0] + 4, st1[1] + 4, 16, 16, enemies[ind].x, enemies[ind].y, enemies[ind].width, enemies[ind].height ))
                            {
                                addEffect(enemies[ind].x + enemies[ind].width / 2, enemies[ind].y - enemies[ind].height, (byte) 0, 0, 0, dmg);
                                enemies[ind].hitPoints -= dmg;
                            }
                        }

                    }
                }
            }
            // Clears the once-per-pass experience flag for the next update.
            st[14] = 0;
        }

    }
 
    /**
     * Queues the top bar and number readouts at camera-relative positions. drawText lays digits
     * right to left, so each x given is where the last digit goes: gold ends at cameraX + 61 and
     * lives at cameraX + 148.
     */
    public void drawHud(Graphics g) {
        SpriteRenderer.addImageRegion(21, view.cameraX, view.cameraY, 0, 0, 176, 16, 20, (byte) 0, 2500);
        short[][] goldDigits = {{0, 16, 6, 8}, {6, 16, 6, 8}, {12, 16, 6, 8}, {18, 16, 6, 8}, {24, 16, 6, 8}, {30, 16, 6, 8}, {36, 16, 6, 8}, {42, 16, 6, 8}, {48, 16, 6, 8}, {54, 16, 6, 8}};
        short[][] livesDigits = {{0, 16, 6, 8}, {6, 16, 6, 8}, {12, 16, 6, 8}, {18, 16, 6, 8}, {24, 16, 6, 8}, {30, 16, 6, 8}, {36, 16, 6, 8}, {42, 16, 6, 8}, {48, 16, 6, 8}, {54, 16, 6, 8}};
        short[][] waveDigits = {{0, 16, 6, 8}, {6, 16, 6, 8}, {12, 16, 6, 8}, {18, 16, 6, 8}, {24, 16, 6, 8}, {30, 16, 6, 8}, {36, 16, 6, 8}, {42, 16, 6, 8}, {48, 16, 6, 8}, {54, 16, 6, 8}};
        drawText(gold, view.cameraX + 8 * 9 - 11, view.cameraY + 9, goldDigits, 21, 2500);
        drawText(lives, view.cameraX + 148, view.cameraY + 9, livesDigits, 21, 2500);
        // Waves left is maxWaves - waveIndex + 1: with six waves it shows 6 after the first load
        // and 1 once the last wave is loaded.
        if (maxWaves != -1) {
            drawText(maxWaves - waveIndex + 1, view.cameraX + 98, view.cameraY + 13, waveDigits, 21, 2500);
        }
        // The kill counter appears only in game mode 0, with digits from the top row of image 91.
        if (game.gameMode == 0) {
            short[][] killDigits = {{0, 0, 6, 8}, {6, 0, 6, 8}, {12, 0, 6, 8}, {18, 0, 6, 8}, {24, 0, 6, 8}, {30, 0, 6, 8}, {36, 0, 6, 8}, {42, 0, 6, 8}, {48, 0, 6, 8}, {54, 0, 6, 8}};
            SpriteRenderer.addImage(90, view.cameraX + 4, view.cameraY + 12, 20, (byte) 0, 2500);
            drawText(kills, view.cameraX + 8 * 7 - 1, view.cameraY + 8 * 4 + 4, killDigits, 91, 2500);
        }
    }
  
    /**
     * Draws and ages each queued effect by one frame and removes it once its frames are used up; i
     * is stepped back after a removal so the element that slides into slot i is not skipped.
     */
    public void drawEffects(Graphics g) {
        
        for (int i = 0; i < effectQueue.size(); i++) {
        	int[] obj = (int[]) effectQueue.elementAt(i);
        	int kind = -1;
        	byte[] frames = null;
        	short[][] chars = null;
        	byte[] offsetY = null;
        	byte[] offsetX = null;
        	byte[] mirroredOffsetX = null;
        	switch (obj[3]) {
            case 0: // '\0'
            {
                // Kind 0 is a number from slot 6 that rises 6 pixels per frame and is removed
                // after 5 frames.
                obj[1] -= 6;
                short[][] digits = {{0, 0, 6, 8}, {6, 0, 6, 8}, {12, 0, 6, 8}, {18, 0, 6, 8}, {24, 0, 6, 8}, {30, 0, 6, 8}, {36, 0, 6, 8}, {42, 0, 6, 8}, {48, 0, 6, 8}, {54, 0, 6, 8}};
                drawText(obj[6], obj[0], obj[1], digits, 39, 2002);
                obj[2]++;
                if (obj[2] == 5) {
                    effectQueue.removeElementAt(i);
                    i--;
                }
                break;
            }

            // Kind 1 is three 16x16 frames from image 1, shifted -8 unless slot 4 mirrors it; it
            // falls into the shared drawing code below.
            case 1:
            	chars = new short[][] {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
            	frames = new byte[] {0,1,2};
            	offsetX = new byte[] {-8, -8, -8};
            	mirroredOffsetX = new byte[] {0,0,0};
            	offsetY = new byte[] {0, 0, 0};
            	kind = 1;
            	// falls through to draw the current frame
            default:
                 // 0x20 | 4 equals Graphics.BOTTOM | Graphics.LEFT; slot 4 selects the mirrored
                 // draw and slot 5 is passed as the layer.
                 SpriteRenderer.addShortRegion(kind, obj[0] + (obj[4] == 0 ? offsetX[obj[2]] : mirroredOffsetX[obj[2]]), obj[1] + offsetY[obj[2]], chars[frames[obj[2]]], 0x20 | 4, (obj[4] == 0) ? (byte) 0 : (byte) 1, obj[5]);
            	obj[2]++;
                // Kind 1 is removed after its third frame, when the counter reaches the frame list
                // length.
                if (obj[2] == frames.length) {
                    effectQueue.removeElementAt(i);
                    i--;
                }
                break;
            // Kind 2 plays nine frames rising 2 pixels per frame from 16 below y up to y, with the
            // last three frames all showing part frame 6.
            case 2:
            {
            	short[][] parts = {{0, 0, 32, 32}};
            	short[][] partFrames = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
            	byte[] frameOrder = {0,1,2,3,4,5,6,6,6};
            	byte[] xOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0};
            	byte[] yOffsets = {0, -2, -4, -6, -8, -10, -12, -14, -16};
     	 		SpriteRenderer.drawShortIndexedParts((byte)81, obj[0] + xOffsets[obj[2]] , obj[1] + yOffsets[obj[2]] + 16, false, parts, partFrames[frameOrder[obj[2]]], obj[1] + 10);
     	 	
                 obj[2]++;
                 if(obj[2] == frameOrder.length){
                	 effectQueue.removeElementAt(i);
                	 i--;
                 }
                 break;
            }
        }
        }
       
    }
 
    
    /**
     * Effect record: {x, y, frame counter, kind, mirror flag, layer, value}. Kind 0 uses value as
     * the number shown, kind 1 reads the mirror flag and layer, and kind 2 uses only x and y.
     */
    public static void addEffect(int x, int y, byte kind, int variant, int layer, int value) {
    	
        effectQueue.addElement(new int[] {
            x, y, 0, kind, variant, layer, value
        });
    }
 
    /**
     * Projectile record: {x, y, kind, age, frame variant, lifetime 2}. drawProjectiles removes it
     * on its third call and draws it on all three, and the variant picks one of five 8x8 frames,
     * so it must be 0 to 4.
     */
    public static void addProjectile(int x, int y, int kind, int variant) {
    	int[] st = new int[6];
        st[0] = x;
        st[1] = y;
        st[2] = kind;
        st[4] = variant;
        st[5] = 2;
        projectiles.addElement(st);
    }
 
    /**
     * Unit record of 15 slots: 0-1 position, 2 kind, 3 animation frame, 4 tier from level (1 at
     * level 4, 2 at level 8), 5 build timer starting at max, 6 flame frame, 7 level, 8 cooldown
     * counter, 9 ready flag (-1 when built), 10 cooling flag, 11-12 firing animation flag and
     * step, 13 experience, 14 once-per-pass experience flag. targets is reallocated and cleared,
     * so all links are gone until the next assignTargets.
     */
    public void addUnit(int x, int y, int kind, int level, int max) {
    	int[] st = new int[15];
        st[0] = x;
        st[1] = y;
        st[2] = kind;
        st[5] = max;
        st[7] = level;
        if (st[7] >= 4) {
           st[4] = 1;
        }
        if (st[7] >= 8) {
        	st[4] = 2;
        }
        if (kind >= 16) {
        } else {
            if (kind >= 8) {
                // A kind from 8 to 15 moves its entry from 1 to 2 on first placement and to 3 when
                // placed at level 5 or more; an entry already at 3 is not lowered by a later
                // low-level placement.
                if (baseStages[kind - 8] == 1) {
                	baseStages[kind - 8] = 2;
                }
            }
            if (kind >= 8) {
                if (st[7] >= 5) {
                	baseStages[kind - 8] = 3;
                }
            }
        }
        units.addElement(st);
        // n squared rows for n units, enough for the at most n(n - 1) links assignTargets writes.
        targets = new byte[units.size() * units.size()][2];
        for (int i = 0; i < targets.length; i++) {
        	targets[i][0] = -1;
        	targets[i][1] = -1;
        }
        
    }
 
    /**
     * Per unit, advances the build timer in slot 5; once it reaches the build time the unit is
     * marked ready (slot 9 = -1) and its sprite is queued, otherwise slot 9 is 0 and a progress
     * bar plus image 5 are queued. attackUnits and assignTargets require slot 9 = -1, so units
     * only become active after render has run this. Kinds below 16 take column 3 + level x column
     * 4 frames to build; kinds 16 and up take column 3.
     */
    public void animateUnits() {
    	
    	byte[] chars = null;
    	byte[] offsets = null;
    	for (int i = units.size() - 1; i >= 0; i--) {
    		int[] st = (int[]) units.elementAt(i);
            switch (st[2]) {
                case 0:
                	// The tier in slot 4 picks the frame list, and slot 3 loops through it.
                	switch (st[4]) {
                	case 0:
                		chars = new byte[] {0};
                		break;
                	case 1:
                		chars = new byte[] {1};
                		break;
                	case 2:
                		chars = new byte[] {2};
                		break;
                	}
                	st[3]++;
                	if(st[3] >= chars.length){
                		st[3] = 0;
                	}
                	st[5]++;
                	// Example: kind 0 at level 0 builds in 30 frames; the timer is then held at
                	// that value, so the unit stays ready on later frames.
                	if(st[5] >= (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4])){
                		st[9] = -1;
                		st[5] = (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]);
                		SpriteRenderer.drawPackedParts((byte)53, 4 + st[0], st[1] + 16, true, imageSets[st[2]], frameSets[st[2]][chars[st[3]]], st[1] + 10);
                		byte[][] firemoves = {{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}};
                		// Twelve-step cycle showing each of three 10x10 frames for four steps; the
                		// frame is drawn at two points, the second one mirrored.
                		byte[] imagesort = {0,0,0,0,1,1,1,1,2,2,2,2};
                		st[6]++;
                		if(st[6] >= imagesort.length){
                			st[6] = 0;
                		}
                		SpriteRenderer.addByteRegion(54, 4 + st[0] - 4, st[1] + 20, firemoves [imagesort[st[6]]], 36, (byte)0, st[1] + 9);
                		SpriteRenderer.addByteRegion(54, 4 + st[0] + 12, st[1] + 20, firemoves [imagesort[st[6]]], 36, (byte)1, st[1] + 9);
                	}else{
                		st[9] = 0;
                		// Red bar width is timer x 32 / build time: 15 of 30 frames gives 16
                		// pixels, over a 32x3 yellow rectangle.
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                	}
                break;
            	case 1:
                	switch(st[4]){
                	case 0:
                		chars = new byte[]{0};
                		break;
                	case 1:
                		chars = new byte[]{1};
                		break;
                	case 2:
                		chars = new byte[]{2};
                	}
                	st[3]++;
                	if(st[3] >= chars.length){
                		st[3] = 0;
                	}
                	st[5]++;
                	if(st[5] >= (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4])){
                		st[9] = -1;
                		st[5] = (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]);
                		SpriteRenderer.drawPackedParts((byte)35, 2 + st[0], st[1] +16 , true, imageSets[st[2]],  frameSets[st[2]][chars[st[3]]], st[1] + 10);
                		byte[][] firemoves = {{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}};
                		byte[] imagesort = {0,0,0,0,1,1,1,1,2,2,2,2};
                	st[6]++;
                	if(st[6] >= imagesort.length){
                		st[6] = 0;
                	}
                	SpriteRenderer.addByteRegion(36, 2 + st[0] - 11, st[1] + 26, firemoves [imagesort[st[6]]], 36, (byte)0, st[1] + 9);
                	SpriteRenderer.addByteRegion(36, 2 + st[0] + 13, st[1] + 26, firemoves [imagesort[st[6]]], 36, (byte)1, st[1] + 9);
                	}else{
                		st[9] = 0;
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                	}
                break;
                case 2:
                	switch (st[4]){
                	case 0 :
                		chars = new byte[] {0,0,1,1,2,2};
                		break;
                	case 1:
                		chars = new byte[] {3,3,4,4,5,5};
                		break;
                	case 2:
                		chars = new byte[] {6,6,7,7,8,8};
                		break;
                	}
                	st[3]++;
                	if(st[3] >= chars.length){
                		st[3] = 0;
                	}
                	st[5]++;
              if(st[5] >= (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4])){
            	  st[9] = -1;
            	  st[5] = (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]);
            	  SpriteRenderer.drawPackedParts((byte)59, 3 + st[0], st[1] + 16 , true, imageSets[st[2]],  frameSets[st[2]][chars[st[3]]], st[1] + 10);
            	  byte[][] firemoves = {{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}};
            	  byte[] imagesort = {0,0,0,0,1,1,1,1,2,2,2,2};
            	 
            	st[6]++;
              	if(st[6] >= imagesort.length){
              		st[6] = 0;
              	}
              	SpriteRenderer.addByteRegion(60, 3 + st[0] - 13, st[1] + 28, firemoves [imagesort[st[6]]], 36, (byte)0, st[1] + 9);
              	SpriteRenderer.addByteRegion(60, 3 + st[0] + 13, st[1] + 28, firemoves [imagesort[st[6]]], 36, (byte)1, st[1] + 9);
              }else{
            	  st[9] = 0;
            	  SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
            	  SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
            	  SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
              }
                break;
                case 3:
                switch(st[4]){
                	case 0:
                		chars = new byte[]{0,0,1,1,2,2,3,3};
                		break;
                	case 1: 
                		chars = new byte[]{4,4,5,5,6,6,7,7};
                		break;
                	case 2:
                		chars = new byte[]{8,8,9,9,10,10,11,11};
                		break;
                	}
                	st[3]++;
                	if(st[3] >= chars.length){
                		st[3] = 0;
                	}
                	st[5]++;
              if(st[5] >= (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4])){
            	  st[9] = -1;
            	  st[5] = (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]);
            	  SpriteRenderer.drawPackedParts((byte)63, 1 + st[0], st[1] + 10 , true, imageSets[st[2]],  frameSets[st[2]][chars[st[3]]], st[1] + 10);
            	  byte[][] firemoves = {{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}};
            	  byte[] imagesort = {0,0,0,0,1,1,1,1,2,2,2,2};
            	 
            	st[6]++;
              	if(st[6] >= imagesort.length){
              		st[6] = 0;
              	}
              	SpriteRenderer.addByteRegion(64, 1 + st[0] - 7, st[1] + 21, firemoves [imagesort[st[6]]], 36, (byte)0, st[1] + 9);
              	SpriteRenderer.addByteRegion(64, 1 + st[0] + 15, st[1] + 21, firemoves [imagesort[st[6]]], 36, (byte)1, st[1] + 9);
              }else{
            	  st[9] = 0;
            	  SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
            	  SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
            	  SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
              }
              
                break;           
                case 4:
                	switch(st[4]){
                	case 0:
                		chars = new byte[]{0};
                		break;
                	case 1: 
                		chars = new byte[]{1};
                		break;
                	case 2:
                		chars = new byte[]{2};
                		break;
                	}
                	st[3]++;
                	if(st[3] >= chars.length){
                		st[3] = 0;
                	}
                	st[5]++;
              if(st[5] >= (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4])){
            	  st[9] = -1;
            	  st[5] = (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]);
            	  SpriteRenderer.drawPackedParts((byte)42, 0 + st[0], st[1] + 16 , true, imageSets[st[2]],  frameSets[st[2]][chars[st[3]]], st[1] + 10);
            	  byte[][] firemoves = {{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}};
            	  byte[] imagesort = {0,0,0,0,1,1,1,1,2,2,2,2};
            	st[6]++;
              	if(st[6] >= imagesort.length){
              		st[6] = 0;
              	}
              	SpriteRenderer.addByteRegion(43, 0 + st[0] - 7, st[1] + 28, firemoves [imagesort[st[6]]], 36, (byte)0, st[1] + 9);
              	SpriteRenderer.addByteRegion(43, 0 + st[0] + 15, st[1] + 28, firemoves [imagesort[st[6]]], 36, (byte)1, st[1] + 9);
              }else{
            	  st[9] = 0;
            	  SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
            	  SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
            	  SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
              }
                break;    
                	case 5:
                		switch(st[4]){
                		case 0:
                			chars = new byte[]{0};
                			break;
                		case 1:
                			chars = new byte[]{1};
                			break;
                		case 2:
                			chars = new byte[]{2};
                			break;
                		}
                		st[3]++;
                		if(st[3] >= chars.length){
                			st[3]=0;
                		}
                	st[5]++;
                	if(st[5] >= unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]){
                		st[9] = -1;
                		st[5] = unitStats[st[2]][3] + st[7] * unitStats[st[2]][4];
                		SpriteRenderer.drawPackedParts((byte)46, 1 + st[0], st[1] + 16, true, imageSets[st[2]], frameSets[st[2]][chars[st[3]]], st[1] + 10);
                		byte[][] firemoves = {{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}};
                		byte[] imagesort = {0,0,0,0,1,1,1,1,2,2,2,2};
                	                    	
                	st[6]++;
                	if(st[6] >= imagesort.length){
                		st[6] = 0;
                	}

                	SpriteRenderer.addByteRegion(47, 1 + st[0] - 17, st[1] + 32, firemoves [imagesort[st[6]]], 36, (byte)0, st[1] + 9);
                	SpriteRenderer.addByteRegion(47, 1 + st[0] + 15, st[1] + 32, firemoves [imagesort[st[6]]], 36, (byte)1, st[1] + 9);
                	}else{
                		st[9] = 0;
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                	}
                		
                		break;  
                	case 6:
                		switch(st[4]){
                		case 0:
                			chars = new byte[]{0};
                			break;
                		case 1:
                			chars = new byte[]{1};
                			break;
                		case 2:
                			chars = new byte[]{2,2,3,3,4,4};
                			break;
                		}
                		st[3]++;
                		if(st[3] >= chars.length){
                			st[3] =0;
                		}
                		st[5]++;
                		if(st[5] >= (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4])){
                			st[9] = -1;
                			st[5] = (unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]);
                			SpriteRenderer.drawPackedParts((byte)22, 1 + st[0], st[1] + 10, true, imageSets[st[2]], frameSets[st[2]][chars[st[3]]], st[1] + 10);
                			byte[][] firemoves = {{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}};
                			byte[] imagesort = {0,0,0,0,1,1,1,1,2,2,2,2};
                		st[6]++;
                		if(st[6] >= imagesort.length){
                			st[6] = 0;
                		}
                		SpriteRenderer.addByteRegion(23, 1 + st[0] - 14, st[1] + 29, firemoves [imagesort[st[6]]], 36, (byte)0, st[1] + 9);
                    	SpriteRenderer.addByteRegion(23, 1 + st[0] + 16, st[1] + 29, firemoves [imagesort[st[6]]], 36, (byte)1, st[1] + 9);
                		}else{
	                		st[9] = 0;
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
	                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                		}
                		
                		break;
                	case 7:
                		switch(st[4]){
                		case 0:
                			chars = new byte[]{0,0,1,1,2,2};
                			break;
                		case 1:
                			chars = new byte[]{3,3,4,4,5,5};
                			break;
                		case 2:
                			chars = new byte[]{6,6,7,7,8,8};
                			break;
                		}
                	st[3]++;
                	if(st[3] >= chars.length){
                		st[3] = 0;
                	}
                	st[5]++;
                	if(st[5] >= unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]){
                		st[9] = -1;
                		st[5] = unitStats[st[2]][3] + st[7] * unitStats[st[2]][4];
                		SpriteRenderer.drawPackedParts((byte)9, 0 + st[0], st[1] + 10, true, imageSets[st[2]], frameSets[st[2]][chars[st[3]]], st[1] + 10);
                		byte[][] firemoves = {{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}};
                		byte[] imagesort = {0,0,0,0,1,1,1,1,2,2,2,2};
                	                    	
                	st[6]++;
                	if(st[6] >= imagesort.length){
                		st[6] = 0;
                	}
                	SpriteRenderer.addByteRegion(10, 0 + st[0] - 11, st[1] + 25, firemoves [imagesort[st[6]]], 36, (byte)0, st[1] + 9);
                	SpriteRenderer.addByteRegion(10, 0 + st[0] + 16, st[1] + 25, firemoves [imagesort[st[6]]], 36, (byte)1, st[1] + 9);
                	}else{
                		st[9] = 0;
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                	}
                	
                		break;
                	// Kinds 8, 9 and 11 to 14 draw one fixed image once built; kinds 10 and 15 add
                	// small moving pieces.
                	case 8:
                		
                		st[5]++;
                		if(st[5] >= unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]){
                			st[9] = -1;
                			st[5] = unitStats[st[2]][3] + st[7] * unitStats[st[2]][4];
                			SpriteRenderer.addImage(55, 0 + st[0] - 16, st[1] + 32, 36, (byte)0, st[1] + 10);
                		}else{
	                		st[9] = 0;
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
	                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                		}
                		
                		break;
                	case 9:
                		st[5]++;
                		if(st[5] >= unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]){
                			st[9] = -1;
                			st[5] = unitStats[st[2]][3] + st[7] * unitStats[st[2]][4];
                			SpriteRenderer.addImage(37, 0 + st[0] - 7, st[1] + 25, 36, (byte)0, st[1] + 10);
                		}else{
	                		st[9] = 0;
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
	                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                		}
                		break;
                	case 10:
                		st[5]++;
                		if(st[5] >= unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]){
                			st[9] = -1;
                			st[5] = unitStats[st[2]][3] + st[7] * unitStats[st[2]][4];
                			
                				 SpriteRenderer.addImageRegion(61, 0 + st[0] - 16, st[1] + 32 , 0, 16, 31, 61, 36, (byte)0, st[1] + 10);
                                 SpriteRenderer.addImageRegion(61, 0 + st[0] + 15, st[1] + 32, 0, 16, 31, 61, 36, (byte)1, st[1] + 10);
                                 
                                 // Slot 3 cycles 0 to 3 through the modulo below: 0 to 2 draw the
                                 // 14x16 top piece 6 pixels up and 3 draws it 3 pixels up.
                                 switch (st[3]) {
                                     case 0: // '\0'
                                     case 1: // '\001'
                                     case 2: // '\002'
                                    	 SpriteRenderer.addImageRegion(61, 8 + st[0], st[1] - 6, 0, 0, 14, 16, 36, (byte)0, st[1] + 10);
                            			 break;
                                     case 3: // '\003'
                                     case 4: // '\004'
                                     case 5: // '\005'
                                     case 9: // '\t'
                                     case 10: // '\n'
                                     case 11: // '\013'
                                    	 SpriteRenderer.addImageRegion(61, 8 + st[0], st[1] - 3, 0, 0, 14, 16, 36, (byte)0, st[1] + 10);
                            			 break;
                                     case 6: // '\006'
                                     case 7: // '\007'
                                     case 8: // '\b'
                                    	 SpriteRenderer.addImageRegion(61, 8 + st[0], st[1] - 8, 0, 0, 14, 16, 36, (byte)0, st[1] + 10);
                            			break;
                                 }
                                 st[3]++;
                                 st[3] %= 4;
                			
                               
                		}else{
	                		st[9] = 0;
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
	                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
	                      
                		}
                		
             	
                		break;
                		
                	case 11:
                		st[5]++;
                		if(st[5] >= unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]){
                			st[9] = -1;
                			st[5] = unitStats[st[2]][3] + st[7] * unitStats[st[2]][4];
                			SpriteRenderer.addImage(65, 0 + st[0] - 10, st[1] + 16, 36, (byte)0, st[1] + 10);
                		}else{
	                		st[9] = 0;
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
	                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                		}
                		break;
                	case 12:
                		st[5]++;
                		if(st[5] >= unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]){
                			st[9] = -1;
                			st[5] = unitStats[st[2]][3] + st[7] * unitStats[st[2]][4];
                			SpriteRenderer.addImage(44, 0 + st[0] - 9, st[1] + 23 , 36, (byte)1, st[1] + 10);
                		}else{
	                		st[9] = 0;
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
	                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                		}
                		break;
                	case 13:
                		st[5]++;
                		if(st[5] >= unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]){
                			st[9] = -1;
                			st[5] = unitStats[st[2]][3] + st[7] * unitStats[st[2]][4];
                			SpriteRenderer.addImage(48, 0 + st[0] - 16, st[1] + 32  , 36, (byte)0, st[1] + 10);
                		}else{
	                		st[9] = 0;
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
	                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                		}
                		break;
                	case 14:
                		st[5]++;
                		if(st[5] >= unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]){
                			st[9] = -1;
                			st[5] = unitStats[st[2]][3] + st[7] * unitStats[st[2]][4];
                			SpriteRenderer.addImage(24, 0 + st[0] - 14, st[1] + 32, 36, (byte)0, st[1] + 10);
                		}else{
	                		st[9] = 0;
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
	                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                		}
                		break;
                	case 15:
                		st[5]++;
                		if(st[5] >= unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]){
                			st[9] = -1;
                			st[5] = unitStats[st[2]][3] + st[7] * unitStats[st[2]][4];
                			
                				 SpriteRenderer.addImageRegion(11, 0 + st[0] - 15, st[1] + 32 , 0, 0, 62, 61, 36, (byte)0, st[1] + 10);
                                 
                                 // Two 3x7 pieces 21 pixels apart move with slot 3: y + 2 at 0, y
                                 // + 1 at 1 and 3 from a different source column, y - 1 at 2.
                                 switch (st[3]) {
                                     case 0: // '\0'
                                    	 SpriteRenderer.addImageRegion(11, 4 + st[0], st[1] + 2, 0, 62, 3, 7, 36, (byte)0, st[1] + 10);
                                    	 SpriteRenderer.addImageRegion(11, 4 + 21 + st[0], st[1] + 2, 0, 62, 3, 7, 36, (byte)0, st[1] + 10);
                                    	 
                            			 break;
                                     case 1: // '\001'
                                     case 3: // '\003'
                                    	 SpriteRenderer.addImageRegion(11, 4 + st[0], st[1] + 1, 21, 62, 3, 7, 36, (byte)0, st[1] + 10);
                                    	 SpriteRenderer.addImageRegion(11, 4 + 21 + st[0], st[1] + 1, 21, 62, 3, 7, 36, (byte)0, st[1] + 10);
                                    	 
                            			 break;
                                     case 2: // '\002'
                                    	 SpriteRenderer.addImageRegion(11, 4 + st[0], st[1] - 1, 0, 62, 3, 7, 36, (byte)0, st[1] + 10);
                                    	 SpriteRenderer.addImageRegion(11, 4 + 21 + st[0], st[1] - 1, 0, 62, 3, 7, 36, (byte)0, st[1] + 10);
                                 }
                                 st[3]++;
                                 st[3] %= 4;
                			
                               
                		}else{
	                		st[9] = 0;
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
	                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
	                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
	                      
                		}
                		
             	
                		break;
                	case 16:
                		st[5]++;
                		// Supports build in column 3 frames whatever their level; the bar below
                		// divides by column 3 + level x column 4, which is the same value because
                		// column 4 is 0 for these rows.
                		if(st[5] >= unitStats[st[2]][3]){
                			st[9] = -1;
                			byte[][] towerParts = {{0, 0, 24, 32}};
                			byte[][] towerFrames = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
                        // Slot 11, set by attackUnits when the support fires, switches to the
                        // four-step firing sequence; slot 12 walks it, and at the end both reset,
                        // back to the single idle frame.
                        switch (st[11]) {
                        case 0: // '\0'
                            chars = new byte[] {
                                0
                            };
                            offsets = new byte[] {
                                0
                            };
                          break;
                        case 1: // '\001'
                            chars = new byte[] {
                                1, 1, 2, 2
                            };
                            offsets = new byte[] {
                                -1, -1, 0, 0
                            };
                            break;
                    }
                    // Kind 16 alone shifts its sprite 1 pixel left on the first two firing steps.
                    SpriteRenderer.drawPackedParts((byte) 71, st[0] + 1 + offsets[st[12]], st[1] + 14 , false, towerParts, towerFrames[chars[st[12]]], st[1]);
                    st[12]++;
                    if(st[12] >= chars.length){
                    	st[12] = 0;
                    	st[11] = 0;
                    }
                		}else{
                		st[9] = 0;
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                    }
                    break;
                	
                	case 17:
                		st[5]++; 
                		if(st[5] >= unitStats[st[2]][3]){
                			st[9] = -1;
                			byte[][] towerParts = {{0, 0, 24, 32}};
                			byte[][] towerFrames = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
                        switch (st[11]) {
                        case 0: // '\0'
                            chars = new byte[] {
                                0
                            };
                          break;
                        case 1: // '\001'
                            chars = new byte[] {
                                1, 1, 2, 2
                            };
                            break;
                    }
                    SpriteRenderer.drawPackedParts((byte) 72, st[0] + 1, st[1] + 14 , false, towerParts, towerFrames[chars[st[12]]], st[1]);
                    st[12]++;
                    if(st[12] >= chars.length){
                    	st[12] = 0;
                    	st[11] = 0;
                    }
                		}else{
                		st[9] = 0;
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                    }
                    break;
                    	case 18:
                    		st[5]++;
                    		if(st[5] >= unitStats[st[2]][3]){
                    			st[9] = -1;
                    			byte[][] towerParts = {{0, 0, 24, 32}};
                    			byte[][] towerFrames = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
                            switch (st[11]) {
                            case 0: // '\0'
                                chars = new byte[] {
                                    0
                                };
                              break;
                            case 1: // '\001'
                                chars = new byte[] {
                                    1, 1, 2, 2
                                };
                                break;
                            }
                            SpriteRenderer.drawPackedParts((byte) 73, st[0] + 1, st[1] + 14 , false, towerParts, towerFrames[chars[st[12]]], st[1]);
                            st[12]++;
                            if(st[12] >= chars.length){
                            	st[12] = 0;
                            	st[11] = 0;
                            }
                        		}else{
                        		st[9] = 0;
                        		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                        		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                                SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                            }
                            break;
                        case 19:
                    		st[5]++;
                    		if(st[5] >= unitStats[st[2]][3]){
                    			st[9] = -1;
                    			byte[][] towerParts = {{0, 0, 24, 32}};
                    			byte[][] towerFrames = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
                            switch (st[11]) {
                            case 0: // '\0'
                                chars = new byte[] {
                                    0
                                };
                              break;
                            case 1: // '\001'
                                chars = new byte[] {
                                    1, 1, 2, 2
                                };
                                break;
                            }
                            SpriteRenderer.drawPackedParts((byte) 74, st[0] + 1, st[1] + 14 , false, towerParts, towerFrames[chars[st[12]]], st[1]);
                            st[12]++;
                            if(st[12] >= chars.length){
                            	st[12] = 0;
                            	st[11] = 0;
                            }
                        		}else{
                        		st[9] = 0;
                        		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                        		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                                SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                            }
                            break;
                        case 20:
                    		st[5]++;
                    		if(st[5] >= unitStats[st[2]][3]){
                    			st[9] = -1;
                    			byte[][] towerParts = {{0, 0, 24, 32}};
                    			byte[][] towerFrames = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
                            switch (st[11]) {
                            case 0: // '\0'
                                chars = new byte[] {
                                    0
                                };
                              break;
                            case 1: // '\001'
                                chars = new byte[] {
                                    1, 1, 2, 2
                                };
                                break;
                            }
                            SpriteRenderer.drawPackedParts((byte) 75, st[0] + 1, st[1] + 14 , false, towerParts, towerFrames[chars[st[12]]], st[1]);
                            st[12]++;
                            if(st[12] >= chars.length){
                            	st[12] = 0;
                            	st[11] = 0;
                            }
                        		}else{
                        		st[9] = 0;
                        		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                        		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                                SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                            }
                            break;
                        case 21:
                    		st[5]++;
                    		if(st[5] >= unitStats[st[2]][3]){
                    			st[9] = -1;
                        // Kinds 21 and 22 draw a fixed image and ignore the firing flag.
                        SpriteRenderer.addImage(76, st[0] + 1, st[1] + 14, 36, (byte)0, st[1]);
                            
                		}else{
                		st[9] = 0;
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                    }
                    break;
                        case 22:
                    		st[5]++;
                    		if(st[5] >= unitStats[st[2]][3]){
                    			st[9] = -1;
                        SpriteRenderer.addImage(77, st[0] + 1, st[1] + 14, 36, (byte)0, st[1]);
                            
                		}else{
                		st[9] = 0;
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
                		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                        SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
                    }
                    break;
            case 23:
            	st[5]++; 
        		if(st[5] >= unitStats[st[2]][3]){
        			st[9] = -1;
        			byte[][] towerParts = {{0, 0, 24, 32}};
        			byte[][] towerFrames = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
                switch (st[11]) {
                case 0: // '\0'
                    chars = new byte[] {
                        0
                    };
              break;
                case 1: // '\001'
                    chars = new byte[] {
                    	1, 1, 2, 2
                    };
                    break;
            }
            SpriteRenderer.drawPackedParts((byte) 78, st[0] + 1, st[1] + 14 , false, towerParts, towerFrames[chars[st[12]]], st[1]);
            st[12]++;
            if(st[12] >= chars.length){
            	st[12] = 0;
            	st[11] = 0;
            }
        		}else{
        		st[9] = 0;
        		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, (st[5]  * 32) /(unitStats[st[2]][3] + st[7] * unitStats[st[2]][4]), 3, true, 36, 0xff0000, 2000);
        		SpriteRenderer.addRect((byte)1, st[0], st[1] - 26, 32, 3, false, 36, 0xffff00, 2000);
                SpriteRenderer.addImage(5, st[0] + 5, st[1] + 17, 36, (byte)0, st[1] + 10);
            }
            
            break;
               
            }
                
    		}
        	}
    
    

 
    /**
     * Returns the index of the highest-indexed unit whose 30x30 box overlaps the 15x15 cursor box,
     * or -1 if none does; with overlapping units the most recently added one wins.
     */
    public int findUnitAt() {
        for (int i = units.size()-1; i >= 0; i--) {
        	int[] st = (int[]) units.elementAt(i);
            if (SpriteRenderer.rectsOverlap( game.cursorX, game.cursorY, 15, 15, st[0], st[1], 30, 30)) {
                return i;
            }
        }
        return -1;
    }
 
      /**
       * For the unit under the cursor, queues a white circle of radius range - 5 centred at (x +
       * 16, y), where range is column 9 + level x column 10; kind 0 at level 2 gets radius 61.
       * Supports also get a red circle of their column 2 link radius.
       */
      public void drawRanges() {
        for (int i = units.size() - 1; i >= 0; i--) {
        	int[] st = (int[]) units.elementAt(i);
            if (findUnitAt() == i) {
                SpriteRenderer.addShape((byte)2, st[0] + 16 - ((unitStats[st[2]][9] + st[7] * unitStats[st[2]][10]) -5), (st[1]) - ((unitStats[st[2]][9] + st[7] * unitStats[st[2]][10]) -5), (((unitStats[st[2]][9] + st[7] * unitStats[st[2]][10]) -5)) * 2, ((((unitStats[st[2]][9] + st[7] * unitStats[st[2]][10]) -5))) * 2, 0, 360, false, 20, 0xffffff, 2000);
                if (st[2] >= 16) {
                    SpriteRenderer.addShape((byte)2, st[0] + 16 - unitStats[st[2]][2], st[1] - unitStats[st[2]][2], unitStats[st[2]][2] * 2, unitStats[st[2]][2] * 2, 0, 360, false, 20, 0xff0000, 2000);
                }
            }
        }
    }
 
    /**
     * Ages each projectile and queues its frame. Slot 3 counts up and the record is removed once
     * it passes the lifetime in slot 5, but it is still drawn that call, so each projectile shows
     * for three calls. Kinds k, k + 8 and k + 16 share one image, and slot 4 picks one of five 8x8
     * frames.
     */
    public void drawProjectiles() {
    int sz = projectiles.size();
    byte[][] data = null;
    int kind = 0;
    for (int i = sz - 1; i >= 0; i--) {
    	int[] st = (int[]) projectiles.elementAt(i);
        st[3]++;
        if (st[3] > st[5]) {
            st[3] = 1;
            st[5] --;
            if (st[5] <= 0) {
            	st[5] = 0;
            }
            projectiles.removeElementAt(i);
        }
        kind = 0;
        switch (st[2]) {
            case 0: 
            case 8: 
            case 16:
            	kind = 56;
            	data = new byte[][] {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {24, 0, 8, 8}, {32, 0, 8, 8}};
                break;

            case 1: // '\001'
            case 9: // '\t'
            case 17: // '\021'
            	data = new byte[][] {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {24, 0, 8, 8}, {32, 0, 8, 8}};
            	kind = 38;
                break;
            case 2: // '\002'
            case 10: // '\n'
            case 18: // '\022'
            	kind = 62;
            	data = new byte[][] {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {24, 0, 8, 8}, {32, 0, 8, 8}};
                break;

            // Kinds 3, 11 and 19 fall through and use image 45 like kinds 4, 12 and 20.
            case 3: // '\003'
            case 11: // '\013'
            case 19: // '\023'
                // falls through

            case 4: // '\004'
            case 12: // '\f'
            case 20: // '\024'
            	kind = 45;
                data = new byte[][] {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {24, 0, 8, 8}, {32, 0, 8, 8}};
                break;

            case 5: // '\005'
            case 13: // '\r'
            case 21: // '\025'
            	kind = 49;
            	 data = new byte[][] {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {24, 0, 8, 8}, {32, 0, 8, 8}};
                break;

            case 6: // '\006'
            case 14: // '\016'
            case 22: // '\026'
            	 kind = 24;
            	 data = new byte[][] {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {24, 0, 8, 8}, {32, 0, 8, 8}};
                break;

            case 7: // '\007'
            case 15: // '\017'
            case 23: // '\027'
            	kind = 11;
            	data = new byte[][] {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {24, 0, 8, 8}, {32, 0, 8, 8}};
                break;
        }
        SpriteRenderer.addByteRegion(kind, st[0], st[1], data[st[4]], 20, (byte)0, 2000);
    }
    }

 
    public void clearList(Vector vec) {
    	int[] st = null;
    	for (int i = vec.size() - 1; i >= 0; i--) {
            st = (int[]) vec.elementAt(i);
        }
    }
 
    /**
     * Reads a resource holding a big-endian short row count followed by four bytes per row. A
     * missing resource is caught and null returned; an IOException part-way returns the table with
     * the unread rows left at zero.
     */
    public byte[][] loadByteTable(String path) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        byte table[][] = null;
        try {
            short count = in.readShort();
            table = new byte[count][4];
            for (int y = 0; y < count; y++) {
                table[y][0] = in.readByte();
                table[y][1] = in.readByte();
                table[y][2] = in.readByte();
                table[y][3] = in.readByte();
            }

            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        }
        return table;
    }
 
    /**
     * Same layout as loadByteTable with four shorts per row.
     */
    public short[][] loadShortTable(String path) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        short table[][] = null;
        try {
            short count = in.readShort();
            table = new short[count][4];
            for (int y = 0; y < count; y++) {
                table[y][0] = in.readShort();
                table[y][1] = in.readShort();
                table[y][2] = in.readShort();
                table[y][3] = in.readShort();
            }

            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        }
        return table;
    }
 
    /**
     * Reads a row count, then for each row its length followed by that many shorts. Only
     * IOException is caught here, so a missing resource raises an exception to the caller, unlike
     * the fixed-width loaders.
     */
    public short[][] loadJaggedShortTable(String s) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(s));
        short table[][] = null;
        int i = 0;
        int j = 0;
        try {
            short rows = in.readShort();
            table = new short[rows][];
            for (i = 0; i < rows; i++) {
                short rowLength = in.readShort();
                table[i] = new short[rowLength];
                for (j = 0; j < rowLength; j++) {
                    table[i][j] = in.readShort();
                }
            }

            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return table;
    }
 
    /**
     * Same layout as loadJaggedShortTable with byte values.
     */
    public byte[][] loadJaggedByteTable(String s) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(s));
        byte table[][] = null;
        int i = 0;
        int j = 0;
        try {
            short rows = in.readShort();
            table = new byte[rows][];
            for (i = 0; i < rows; i++) {
                short rowLength = in.readShort();
                table[i] = new byte[rowLength];
                for (j = 0; j < rowLength; j++) {
                    table[i][j] = in.readByte();
                }
            }

            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return table;
    }
 
    /**
     * The unsigned shift clears the sign bit, so the result is 0 to i - 1; i must be positive.
     */
    public int randomBelow(int i) {
        return (random.nextInt() >>> 1) % i;
    }
 
    /**
     * Returns i to j - 1 when 1 < i < j, so (3, 7) gives 3 to 6; if either bound is 1 or less it
     * returns 1, and if j <= i it returns j.
     */
    public int randomRange(int i, int j) {
        if (i <= 1 || j <= 1) {
            return 1;
        }
        if (j <= i) {
            return j;
        } else {
            return ((random.nextInt() >>> 1) % (j - i)) + i;
        }
    }
 
    /**
     * Returns 0 to i, i + 1 outcomes, so randomUpTo(5) == 1 holds about one time in six.
     */
    public int randomUpTo(int i) {
       return Math.abs(random.nextInt()) % (i + 1);
    }
 
    /**
     * Anchor 36 equals Graphics.BOTTOM | Graphics.LEFT.
     */
    public static void drawSprite(int imageId, int x, int y, short region[], int layer) {
        SpriteRenderer.addShortRegion(imageId, x, y, region, 36, (byte) 0, layer);
    }
 
    /**
     * Draws value right to left: the last digit at x, then recurses on value / 10 shifted left by
     * that glyph's width. Example: 305 with 6-wide glyphs at x = 100 draws 5 at 100, 0 at 94 and 3
     * at 88. Zero draws a single 0; value must not be negative, since value % 10 indexes the font.
     */
    public static void drawText(int value, int x, int y, short font[][], int imageId, int layer) {
        drawSprite(imageId, x, y, font[value % 10], layer);
            if (value / 10 > 0)
        		drawText(value / 10, x - font[value % 10][2], y, font, imageId, layer);
    }
 
    /**
     * Removes the whole store so the next write starts fresh; when no store exists yet, the
     * exception is printed and ignored.
     */
    private void deleteSave() {
        try {
        	RecordStore.deleteRecordStore("save");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
 
    /**
     * Opens the store, creating it if absent; on failure store keeps its previous value.
     */
    private void openSave() {
        try {
            store = RecordStore.openRecordStore("save", true);
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("OPEN ERROR!");
        }
    }
 
    /**
     * Writes unlockedStage as one byte followed by gold as a four-byte int. Deleting and
     * recreating the store first makes this the only record and, in a new store, it gets record ID
     * 1, which loadGame reads. The store is closed even if adding the record fails.
     */
    public void saveGame() throws Exception {
        deleteSave();
        openSave();
        ByteArrayOutputStream baby = new ByteArrayOutputStream();
        DataOutputStream outData = new DataOutputStream(baby);
        outData.writeByte(unlockedStage);
        outData.writeInt(gold);
        byte data[] = baby.toByteArray();
        baby.close();
        outData.close();
        try {
            store.addRecord(data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }
 
    /**
     * Reads record 1 in the layout saveGame writes and returns true. With no save, the freshly
     * created store has no record 1, the read throws, the store is closed and false is returned
     * with unlockedStage and gold untouched.
     */
    public boolean loadGame() {
        openSave();
        try {
            byte ib[] = store.getRecord(1);
            ByteArrayInputStream baby = new ByteArrayInputStream(ib);
            DataInputStream inputData = new DataInputStream(baby);
            unlockedStage = inputData.readByte();
            gold = inputData.readInt();
            baby.close();
            inputData.close();
            store.closeRecordStore();
            return true;
        } catch (Exception exception) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            exception.printStackTrace();
            System.out.println("READ ERROR!");
        }
        return false;
    }
 
    /**
     * Queues the idle sprite of support kinds 16 to 23 at (x, y), using the same image numbers as
     * animateUnits; kinds 18 and 19 are shifted right by 8 and 10 pixels, and other kinds draw
     * nothing.
     */
    public void drawIcon(int x, int y, int kind) {
    	byte[][] towercells = null;
		 byte[][] cells = null;
    	switch(kind){
    	case 16:
            towercells = new byte[][]{{0, 0, 24, 32}};
            cells = new byte[][]{{0, 0, 0, 0, 0}};
             SpriteRenderer.drawPackedParts((byte) 71, x + 1, y + 30 , false, towercells, cells[0], y);
             break;
    	case 17:
            towercells = new byte[][]{{0, 0, 24, 32}};
            cells = new byte[][]{{0, 0, 0, 0, 0}};
         SpriteRenderer.drawPackedParts((byte) 72, x + 1, y + 30 , false, towercells, cells[0], y);
         break;

    	case 18:
            towercells = new byte[][]{{0, 0, 24, 32}};
            cells = new byte[][]{{0, 0, 0, 0, 0}};
         SpriteRenderer.drawPackedParts((byte) 73, x + 8, y + 30 , false, towercells, cells[0], y );
         break;
    	case 19:
            towercells = new byte[][]{{0, 0, 24, 32}};
            cells = new byte[][]{{0, 0, 0, 0, 0}};
         SpriteRenderer.drawPackedParts((byte) 74, x + 10, y + 30 , false, towercells, cells[0], y );
         break;
    	case 20:
             towercells = new byte[][]{{0, 0, 24, 32}};
             cells = new byte[][]{{0, 0, 0, 0, 0}};
          SpriteRenderer.drawPackedParts((byte) 75, x + 1, y + 30 , false, towercells, cells[0], y );
          break;
    	case 21:
    		 SpriteRenderer.addImage(76, x + 1, y + 30, 36, (byte) 0, y);
             break;
    	case 22:
    		 SpriteRenderer.addImage(77, x + 1, y + 30, 36, (byte) 0, y);
             break;
    	case 23:
             towercells = new byte[][]{{0, 0, 24, 32}};
             cells = new byte[][]{{0, 0, 0, 0, 0}};
          SpriteRenderer.drawPackedParts((byte) 78, x + 1, y + 30 , false, towercells, cells[0], y );
          break;
    	
    	
    	}
    }

    


}
