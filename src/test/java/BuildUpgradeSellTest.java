/*
 * Drives the game canvas through GameHarness key presses and painted frames to check buying bases,
 * towers and heroes, the popups that refuse a purchase, upgrading and selling. Each test starts a
 * skirmish on the first map with the cursor on open ground. Helpers move the cursor one key at a
 * time, step through the build panel's race and option lists, place the unit in hand and back out
 * of a popup. Units are read as int arrays from EnemyWaveManager.units: index 2 is 8 for race 0's
 * base, 0 for its tower and 16 for its hero, and index 9 is 0 while building and -1 once built.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 9 and 10: the race panel and its rules, placing, building, upgrading and selling. */
public class BuildUpgradeSellTest extends GameHarness {

    @Before
    public void skirmishOnTheFirstMap() {
        startMap(0, 0);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
        // free buildable ground right of the path
        moveCursorTo(96, 64);
    }

    /**
     * Horizontal moves come first, then vertical. Targets should lie on the cursor's 16-pixel
     * steps so that each loop stops exactly on them.
     */
    static void moveCursorTo(int x, int y) {
        while (GameCanvas.cursorX < x)
            press(GameCanvas.KEY_RIGHT);
        while (GameCanvas.cursorX > x)
            press(GameCanvas.KEY_LEFT);
        while (GameCanvas.cursorY < y)
            press(GameCanvas.KEY_DOWN);
        while (GameCanvas.cursorY > y)
            press(GameCanvas.KEY_UP);
    }

    /** 5 on free ground, the race picked with down, option 0 base / 1 tower / 2 hero, buy. */
    static void buy(int race, int option) {
        press(GameCanvas.KEY_5);
        assertEquals(GameCanvas.SCREEN_BUILD, GameCanvas.currentScreen);
        // Down is pressed until selectedTower equals race, so the race must be reachable in the
        // list.
        while (canvas.selectedTower != race)
            press(GameCanvas.KEY_DOWN);
        // 5 confirms the race, option downs move from the first entry, and 5 buys. The result is
        // either the unit in hand on SCREEN_BUY_TOWER or a refusal popup.
        press(GameCanvas.KEY_5);
        for (int i = 0; i < option; i++)
            press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_5);
    }

    static void place() {
        assertEquals(GameCanvas.SCREEN_BUY_TOWER, GameCanvas.currentScreen);
        press(GameCanvas.KEY_5);
    }

    static void cancelPanel() {
        // The popup flag is cleared directly. The two right soft keys must then lead back out to
        // the game screen.
        canvas.popupActive = false;
        press(GameCanvas.KEY_SOFT_RIGHT);
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
    }

    static int[] unit(int i) {
        return (int[]) EnemyWaveManager.units.elementAt(i);
    }

    @Test
    public void cursorMovesSixteenPixelsAKey() {
        // From the set-up position (96, 64), one right press gives 112 and one down press gives
        // 80.
        press(GameCanvas.KEY_RIGHT);
        assertEquals(112, GameCanvas.cursorX);
        press(GameCanvas.KEY_DOWN);
        assertEquals(80, GameCanvas.cursorY);
    }

    @Test
    public void baseThenTowerThenHeroWithTheirRules() {
        // Before any base exists, the tower and the hero are refused. The base then takes 50 of
        // the starting 500, leaving 450.
        buy(0, 1);
        assertEquals("Сначала купите базу", canvas.popupText);
        cancelPanel();
        buy(0, 2);
        assertEquals("Нужна база 6 уровня", canvas.popupText);
        cancelPanel();
        buy(0, 0);
        place();
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.currentScreen);
        assertEquals(450, canvas.gameState.gold);
        assertEquals(8, unit(0)[2]);
        // a progress bar while it builds, then it stands
        assertEquals(0, unit(0)[9]);
        // 40 frames are enough for the base's build progress to finish.
        frames(40);
        assertEquals(-1, unit(0)[9]);
        // Two steps right of the base, on free ground, for race 0's tower, which costs 40 (450 to
        // 410).
        moveCursorTo(128, 64);
        buy(0, 0);
        assertEquals("Уже есть база", canvas.popupText);
        cancelPanel();
        buy(0, 1);
        place();
        assertEquals(410, canvas.gameState.gold);
        assertEquals(0, unit(1)[2]);
        // the path is no ground to build on: the unit stays in hand
        moveCursorTo(32, 64);
        buy(3, 0);
        place();
        assertEquals(GameCanvas.SCREEN_BUY_TOWER, GameCanvas.currentScreen);
        press(GameCanvas.KEY_SOFT_RIGHT);
        // raise the base to level 6, then the hero may come
        moveCursorTo(96, 64);
        canvas.gameState.gold = 5000;
        // Each pass waits 200 frames so the previous upgrade has finished before 5 opens the
        // base's panel and 5 confirms. The five prices of 60, 70, 80, 90 and 100 sum to 400.
        for (int level = 1; level <= 5; level++) {
            frames(200);
            press(GameCanvas.KEY_5);
            assertEquals(GameCanvas.SCREEN_UPGRADE, GameCanvas.currentScreen);
            press(GameCanvas.KEY_5);
        }
        assertEquals(5000 - (60 + 70 + 80 + 90 + 100), canvas.gameState.gold);
        assertEquals(3, canvas.gameState.baseStages[0]);
        moveCursorTo(96, 96);
        buy(0, 2);
        place();
        // The hero, the last unit added, is kind 16 and costs 100 on top of the 400 in upgrades.
        assertEquals(16, unit(EnemyWaveManager.units.size() - 1)[2]);
        assertEquals(5000 - 400 - 100, canvas.gameState.gold);
    }

    @Test
    public void aSoldHerosAuraLeavesTheTowers() {
        EnemyWaveManager game = canvas.gameState;
        // a level-6 base, a tower beside it and a hero beside the tower, each where a purchase puts it
        game.addUnit(96, 80, 8, 5, 0);
        game.addUnit(128, 80, 0, 0, 0);
        game.addUnit(96, 112, 16, 0, 0);
        frames(200);
        assertEquals(1, game.targets[0][0]);
        moveCursorTo(96, 96);
        // a hero's panel opens on its sale
        press(GameCanvas.KEY_5);
        press(GameCanvas.KEY_5);
        assertEquals(2, EnemyWaveManager.units.size());
        assertEquals(0, unit(1)[2]);
        // One more frame lets the aura be worked out again without the hero, after which every row
        // of targets reads -1.
        frames(1);
        for (int i = 0; i < game.targets.length; i++)
            assertEquals(-1, game.targets[i][0]);
    }

    @Test
    public void buyingWithoutTheMoneyShowsItsPopup() {
        // 10 gold is below the base's price of 50, so nothing is placed.
        canvas.gameState.gold = 10;
        buy(0, 0);
        place();
        assertEquals("Не хватает денег", canvas.popupText);
        assertEquals(0, EnemyWaveManager.units.size());
    }

    @Test
    public void campaignOffersOnlyItsMapsRaces() {
        startMap(1, 1);
        // map 2 of the campaign offers races 4 and 5
        press(GameCanvas.KEY_5);
        press(GameCanvas.KEY_5);
        assertEquals("Недоступен", canvas.popupText);
        assertEquals(0, canvas.focusArea);
        for (int i = 0; i < 4; i++)
            press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_5);
        assertEquals(1, canvas.focusArea);
    }

    @Test
    public void upgradeNeedsMoneyAndABaseLevelSellGivesAThirdBackAndFreesTheRace() {
        buy(0, 0);
        place();
        moveCursorTo(128, 64);
        buy(0, 1);
        place();
        frames(100);
        // tower upgrades: price + (level + 1) * step
        for (int level = 1; level <= 3; level++) {
            int gold = canvas.gameState.gold;
            press(GameCanvas.KEY_5);
            press(GameCanvas.KEY_5);
            assertEquals(gold - 40 - level * 10, canvas.gameState.gold);
            frames(100);
        }
        // A fourth upgrade is refused while the base is still at level 1.
        press(GameCanvas.KEY_5);
        press(GameCanvas.KEY_5);
        assertEquals("Нужна база выше уровнем", canvas.popupText);
        canvas.popupActive = false;
        // sell the level-4 tower: (40 + 3 * 10) / 3
        int gold = canvas.gameState.gold;
        press(GameCanvas.KEY_6);
        press(GameCanvas.KEY_5);
        assertEquals(gold + 23, canvas.gameState.gold);
        assertEquals(1, EnemyWaveManager.units.size());
        // With 1 gold, the base upgrade is refused. Right then moves the panel's choice to the
        // sale, which pays 50 / 3 = 16 for a total of 17 and removes the last unit.
        canvas.gameState.gold = 1;
        moveCursorTo(96, 64);
        press(GameCanvas.KEY_5);
        press(GameCanvas.KEY_5);
        assertEquals("Не хватает денег", canvas.popupText);
        canvas.popupActive = false;
        press(GameCanvas.KEY_RIGHT);
        press(GameCanvas.KEY_5);
        assertEquals(1 + 50 / 3, canvas.gameState.gold);
        assertEquals(1, canvas.gameState.baseStages[0]);
        assertEquals(0, EnemyWaveManager.units.size());
    }
}
