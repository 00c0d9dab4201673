/*
 * Runs the game's screens as one state machine keyed by the static currentScreen byte. Each paint
 * bumps tickCount and runs the current screen's routine. That routine mostly queues images,
 * rectangles and text into SpriteRenderer, and often updates and renders the shared
 * EnemyWaveManager. Then flushDrawQueue sorts that queue by SpriteRenderer.lifetime and draws it.
 * keyPressed first hands every key to gameState.onStateChanged, then dispatches on the same screen
 * byte to move selections, buy, upgrade or sell units and switch screens. setScreen zeroes
 * screenFrame, which timed screens count up to advance on their own and the info and records
 * screens use as a page index.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all menu, selection and cursor state lives in fields shared by paint and keyPressed. Each
 * screen's drawing code and its key handling must therefore agree on what fields such as
 * menuIndex, actionIndex and selectedTower mean.
 */
public final class GameCanvas extends Canvas
{
    /**
     * Full-screen mode is needed because every layout below assumes the whole 176 by 208 area. The
     * constructor records this canvas in the static instance. The EnemyWaveManager made here is
     * the one game state that every later screen updates and renders.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        this.gameState = new EnemyWaveManager();
    }

    /**
     * Every screen change restarts screenFrame at 0, so a timed screen always starts its count
     * afresh and the info and records screens open on their first page. Code that assigns
     * currentScreen directly, as paint does for pauseRequested, skips this reset.
     */
    public static void setScreen(byte screen) {
        screenFrame = 0;
        currentScreen = screen;
    }

    /**
     * The full-screen image is anchored at the camera origin, so it covers the view even when the
     * camera is not at 0,0.
     */
    private void drawMenuBackground() {
        SpriteRenderer.addImage(0x1d, TileMapView.cameraX, TileMapView.cameraY, 0x14, (byte) 0, 0);
    }

    public void drawTitleMenu() {
        drawMenuBackground();
        // Six rows 24 pixels apart start at y 36. Each row is centred using the width stored at
        // index 2 of its rect, for example (176 - 67) / 2 = 54 for a 67-pixel label.
        for (int i = 0; i < mainMenuRects.length; i++) {
            SpriteRenderer.addShortRegion(0x1c, (SCREEN_WIDTH - mainMenuRects[i][2]) / 2, 0x24 + i * 0x18, mainMenuRects[i], 20, (byte) 0, 3000);
        }
        // The highlight image is centred by its own width and sits 8 pixels above the selected
        // row, and the highlighted label sits 2 pixels above it. With menuIndex 2 the row is at
        // 84, the highlight at 76 and the label at 82.
        int len = SpriteRenderer.getImage(0x1e).getWidth();
        SpriteRenderer.addImage(0x1e, (SCREEN_WIDTH - len) / 2, 0x1c + menuIndex * 0x18, 20, (byte) 0, 3000);
        SpriteRenderer.addShortRegion(0x1c, (SCREEN_WIDTH - menuIconRects[menuIndex][2]) / 2, 0x22 + menuIndex * 0x18, menuIconRects[menuIndex], 20, (byte) 0, 3000);
    }

    /**
     * Positions are offsets from the panel image's top-left corner, found by centring that image
     * in the camera view. Buttons start 39 pixels below that corner and repeat every 24, and the
     * cursor arrow and highlighted label follow menuIndex on the same 24-pixel pitch. The four
     * rows map to the menuIndex cases in keyPressed: resume, options, info and quit.
     */
    private void drawGameMenu(Graphics g) {
        int h, w;
        int decorId = 0x1f;
        w = SpriteRenderer.getImage(decorId).getWidth();
        h = SpriteRenderer.getImage(decorId).getHeight();
        SpriteRenderer.addImage(decorId, TileMapView.cameraX + (SCREEN_WIDTH - w) / 2, TileMapView.cameraY + (SCREEN_HEIGHT - h) / 2, 20, (byte) 0, 3000);
        for (int i = 0; i < upgradeButtonRects.length; i++) {
            SpriteRenderer.addShortRegion(0x20, TileMapView.cameraX + (SCREEN_WIDTH - w) / 2 + 24, TileMapView.cameraY + (SCREEN_HEIGHT - h) / 2 + 39 + i * 24, upgradeButtonRects[i], 20, (byte) 0, 3000);
            SpriteRenderer.addImage(0x21, TileMapView.cameraX + (SCREEN_WIDTH - w) / 2 + 7, TileMapView.cameraY + (SCREEN_HEIGHT - h) / 2 + 31 + menuIndex * 24, 20, (byte) 0, 3000);
            SpriteRenderer.addShortRegion(0x20, TileMapView.cameraX + (SCREEN_WIDTH - w) / 2 + 16, TileMapView.cameraY + (SCREEN_HEIGHT - h) / 2 + 35 + menuIndex * 24, upgradeIconRects[menuIndex], 20, (byte) 0, 3000);
        }
    }

    /**
     * Fills the whole view at the camera origin. i goes into the argument slot that other addRect
     * calls fill with colours such as 0xff0000, and every caller in this class passes 0.
     */
    public void drawBackground(int i) {
        SpriteRenderer.addRect((byte) 1, TileMapView.cameraX, TileMapView.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, i, 0);
    }

    /**
     * The line rises 5 pixels per frame from the bottom edge and is held at -20 once it passes
     * there, which first happens at frame 46 (208 - 230 = -22). After frame 100 the title screen
     * returns, and setScreen there zeroes screenFrame again.
     */
    private void drawDemoEnd() {
        screenFrame++;
        int offset = SCREEN_HEIGHT - screenFrame * 5;
        if (offset < -20)
            offset = -20;
        if (screenFrame <= 100) {
            String lines[] = { "Конец демо" };
            for (int i = 0; i < lines.length; i++) {
                SpriteRenderer.addText((byte) 4, lines[i], SCREEN_WIDTH / 2, offset + i * 20, 33, 0xffffff, 0);
            }
        } else {
            setScreen(SCREEN_TITLE);
        }
    }

    /**
     * The logo goes straight to Graphics, centred with HCENTER | VCENTER, before flushDrawQueue
     * runs, so any entries queued this frame draw over it. On its twentieth frame the splash ends
     * itself by calling keyPressed with KEY_0. That takes the same path as a real key press,
     * including gameState.onStateChanged, and frees this logo before opening the next splash.
     */
    private void drawSplashFrame(Graphics g, int screen) {
        Image logo = null;
        switch (screen) {
            case SCREEN_SPLASH_3:
                logo = SpriteRenderer.getImage(0x22);
                break;
            case SCREEN_SPLASH_2:
                logo = SpriteRenderer.getImage(0x34);
                break;
            case SCREEN_SPLASH_1:
                logo = SpriteRenderer.getImage(7);
                break;
        }
        screenFrame++;
        if (screenFrame < 20) {
            g.setColor(0xffffff);
            g.drawImage(logo, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 1 | 2);
        } else {
            keyPressed(KEY_0);
        }
    }

    /**
     * screenTimer counts paints; on the twentieth it frees image 0x1b, resets the timer and opens
     * the title. screenTimer is a byte, so this limit must stay below 128.
     */
    public void drawLogo() {
        screenTimer++;
        if (screenTimer >= 20) {
            screenTimer = 0;
            SpriteRenderer.clearImage(0x1b);
            setScreen(SCREEN_TITLE);
        }
        SpriteRenderer.addImage(0x1b, TileMapView.cameraX, TileMapView.cameraY, 20, (byte) 0, 0);
    }

    /**
     * Previews a unit at a position by type. Types 0 to 7 are tower sprites and 8 to 15 base
     * images; 16 to 23 are heroes drawn by gameState.drawIcon. These ranges match the +8 and +16
     * offsets the build panel adds to selectedTower. Types above 23 draw nothing.
     */
    public void drawTower(int x, int y, int type) {
        int time = 2000;
        int part = 0;
        int width = 0;
        // For the tower types 0 to 7 the switch only picks a packed-part id and the sprite's
        // width; the drawing happens after the switch.
        switch (type) {
            case 0x0:
                part = 0x35;
                width = 0x18;
                break;
            case 0x1:
                part = 0x23;
                width = 0x1c;
                break;
            case 0x2:
                part = 0x3b;
                width = 0x19;
                break;
            case 0x3:
                part = 0x3f;
                width = 0x1e;
                break;
            case 0x4:
                part = 0x2a;
                width = 0x1f;
                break;
            case 0x5:
                part = 0x2e;
                width = 0x1e;
                break;
            case 0x6:
                part = 0x16;
                width = 0x1e;
                break;
            case 0x7:
                part = 0x9;
                width = 0x20;
                break;
            case 0x8:
                SpriteRenderer.addImage(0x37, x - 16, y + 48, 36, (byte) 0, time);
                break;
            case 0x9:
                SpriteRenderer.addImage(0x25, x - 7, y + 42, 36, (byte) 0, time);
                break;
            case 0xa:
                SpriteRenderer.addImageRegion(0x3d, x - 16, y + 48, 0, 16, 31, 61, 36, (byte) 0, time);
                SpriteRenderer.addImageRegion(0x3d, x + 15, y + 48, 0, 16, 31, 61, 36, (byte) 1, time);
                SpriteRenderer.addImageRegion(0x3d, x + 8, y + 8, 0, 0, 14, 16, 36, (byte) 0, time);
                break;
            case 0xb:
                SpriteRenderer.addImage(0x41, x - 10, y + 32, 36, (byte) 0, time);
                break;
            case 0xc:
                SpriteRenderer.addImage(0x2c, x - 9, y + 39, 36, (byte) 1, time);
                break;
            case 0xd:
                SpriteRenderer.addImage(0x30, x - 16, y + 48, 36, (byte) 0, time);
                break;
            case 0xe:
                SpriteRenderer.addImage(0x18, x - 14, y + 48, 36, (byte) 0, time);
                break;
            case 15:
                SpriteRenderer.addImageRegion(11, x - 15, y + 48, 0, 0, 62, 61, 36, (byte) 0, time);
                SpriteRenderer.addImageRegion(11, x + 4, y + 18, 0, 62, 3, 7, 36, (byte) 0, time);
                SpriteRenderer.addImageRegion(11, x + 25, y + 18, 0, 62, 3, 7, 36, (byte) 0, time);
                break;
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
                gameState.drawIcon(x, y, type);
                break;
        }

        // Tower sprites are centred in a 32-pixel cell: type 1 (width 28) starts at x + (32 - 28)
        // / 2 = x + 2, 32 pixels below y. The image and frame sets are looked up with
        // selectedTower rather than type, which is the same value when paint calls this from the
        // buy-tower screen.
        if (type < 8) {
            SpriteRenderer.drawPackedParts(
                (byte) part, (int) ((32 - width) / 2 + x), (int) (y + 32), true, gameState.imageSets[selectedTower], gameState.frameSets[selectedTower][0], time
            );
        }
    }

    /**
     * Nothing is queued until battleTimer reaches 10. When gameState.canSpawn is set, frames 10 to
     * 24 slide an image down 3 pixels per frame. Later frames, or every frame from 10 if canSpawn
     * is clear, show a text banner instead. At frame 80 play resumes.
     */
    public void drawMoneyBonus() {
        battleTimer++;
        // The reward grows with the wave: waveIndex 4 gives 4 * 5 = 20 gold, plus a fixed 10 added
        // to kills.
        int gold = EnemyWaveManager.waveIndex * 5;
        int points = 10;
        if (battleTimer >= 10) {
            if (gameState.canSpawn && battleTimer < 25) {
                SpriteRenderer.addImage(0x50, TileMapView.cameraX + (SCREEN_WIDTH - SpriteRenderer.getImage(0x50).getWidth()) / 2, TileMapView.cameraY + (battleTimer - 10) * 3, 20, (byte) 0, 2001);
                // Paying only on the single frame 24 keeps the reward from being added once per
                // frame of the slide.
                if (battleTimer == 24) {
                    gameState.gold += gold;
                    EnemyWaveManager.kills += points;
                }
            } else {
                SpriteRenderer.addRect((byte) 1, TileMapView.cameraX, TileMapView.cameraY + 104, 176, 25, true, 20, 0xe0c59f, 2001);
                // Mode 0 also shows the 10 points added to kills; mode 1 shows only the gold,
                // though the same 10 is added in both modes.
                if (gameMode == 0) {
                    SpriteRenderer.addText((byte) 4, "Деньги +" + gold + " Премия +" + points, TileMapView.cameraX + 176 / 2, TileMapView.cameraY + 104, 17, 0, 2001);
                } else {
                    SpriteRenderer.addText((byte) 4, "Деньги +" + gold, TileMapView.cameraX + 176 / 2, TileMapView.cameraY + 104, 17, 0, 2001);
                }
            }
        }
        // battleTimer is set back to 0 in stepLoading, not by setScreen.
        if (battleTimer >= 80)
            setScreen(SCREEN_GAME);
    }

    /**
     * The five coordinate pairs are the stage markers in stage order, so index i is
     * EnemyWaveManager.stage i. Mode 0 shows all five markers. Mode 1 shows stages 0 to
     * unlockedStage, the same range keyPressed lets the player scroll through.
     */
    public void drawMapMenu() {
        short[][] coords = {
                { 18, 138 },
                { 64, 105 },
                { 81, 65 },
                { 130, 34 },
                { 30, 32 }
        };
        drawWrappedLines(mapNames[EnemyWaveManager.stage], TileMapView.cameraX + 14, TileMapView.cameraY + SCREEN_HEIGHT - 5, 0x28, 8, 20, 2, 2, 0);

        SpriteRenderer.addImage(0x56, TileMapView.cameraX, TileMapView.cameraY, 20, (byte) 0, 0);

        if (gameMode == 0) {
            for (int i = 0; i < coords.length; i++) {
                SpriteRenderer.addImage(0x57, (int) coords[i][0], (int) coords[i][1], 36, (byte) 0, 2);
                // The current stage gets an extra animated marker, cut as a 40 by 19 strip whose x
                // offset is animFrame * 40.
                if (EnemyWaveManager.stage == i)
                    SpriteRenderer.addImageRegion(0x58, (int) coords[i][0] - 10, (int) coords[i][1] + 7, animFrame * 40, 0, 40, 19, 36, (byte) 0, 1);
            }
        } else {
            for (int i = 0; i < gameState.unlockedStage + 1; i++) {
                SpriteRenderer.addImage(0x57, (int) coords[i][0], (int) coords[i][1], 36, (byte) 0, 2);
                if (EnemyWaveManager.stage == i)
                    SpriteRenderer.addImageRegion(0x58, (int) coords[i][0] - 10, (int) coords[i][1] + 7, animFrame * 40, 0, 40, 19, 36, (byte) 0, 1);
            }
        }
        // animFrame cycles 0, 1, 2, 3 and is advanced only here, one step per paint.
        animFrame++;
        animFrame %= 4;
    }

    /**
     * drawCredits draws these one per 20 pixels, starting 25 pixels below the camera top. Adding
     * lines pushes the last ones toward the Back label at the bottom.
     */
    private static final String creditLines[] = {
            "перевёл Nightowl",
            "сайт forum.example",
            "Заходите на форум",
            "за другими играми.",
            "Разработчик:",
            "Moonstone, Китай"
    };

    static final String[] helpLines = {
        "ОБ ИГРЕ:",
        "Остановите монстров, бегущих",
        "через портал к выходу.",
        "Выберите героя и постройте",
        "базу, чтобы основать расу.",
        "Каждая раса имеет",
        "свой особый навык.",
        "Основные башни можно",
        "строить только после",
        "покупки базы.",
        "Тратьте деньги с умом.",
        "Таблица рекордов доступна",
        "только в режиме Схватки и",
        "к сожалению только для Китая.",
        "УПРАВЛЕНИЕ:",
        "5 (ОК) - меню башен;",
        "Выбор пунктов при покупке",
        "башен: влево-вправо.",
        "Приятной Игры!",};

    /**
     * The popup is queued before the screen's own entries. Drawing order is still decided by the
     * lifetime sort in flushDrawQueue, with queue order only breaking ties.
     */
    protected void paint(Graphics g) {
        // tickCount is the global frame counter; only its parity is read, which makes the cursors
        // blink.
        tickCount++;
        g.setFont(FONT_SMALL);
        if (popupActive) {
            drawPopup(TileMapView.cameraX, TileMapView.cameraY + 104);
        }
        switch (currentScreen) {
            case SCREEN_SPLASH_3:
                drawSplashFrame(g, SCREEN_SPLASH_3);
                break;
            case SCREEN_SPLASH_2:
                drawSplashFrame(g, SCREEN_SPLASH_2);
                break;
            case SCREEN_SPLASH_1:
                drawSplashFrame(g, SCREEN_SPLASH_1);
                break;
            case SCREEN_LOADING:
                drawLoadingScreen(g);
                break;
            case SCREEN_TITLE:
                // Recording the title as previousScreen makes the options, info and authors
                // screens return here on Back.
                TileMapView.setCamera(0, 0);
                previousScreen = SCREEN_TITLE;
                drawBackground(0);
                drawTitleMenu();
                break;
            case SCREEN_GAME_MENU:
                drawGameMenu(g);
                break;
            case SCREEN_OPTIONS:
                drawBackground(0);
                drawOptions(g);
                break;
            case SCREEN_INFO:
                drawBackground(0);
                drawInfo(g);
                break;
            case SCREEN_AUTHORS:
                drawBackground(0);
                drawCredits(g, TileMapView.cameraX, TileMapView.cameraY);
                break;
            case SCREEN_GAME:
                // Marking the game as previousScreen lets options and info opened from the in-game
                // menu return to play on Back.
                previousScreen = SCREEN_GAME;
                drawCursor();
                gameState.update();
                gameState.render(g);
                // This assigns currentScreen directly, so screenFrame keeps its value.
                if (pauseRequested)
                    currentScreen = SCREEN_PAUSE;
                break;
            case SCREEN_PAUSE:
                // The label is drawn straight to Graphics twice, black and then white one pixel
                // lower and to the right, giving a drop shadow. TOP | HCENTER centres it on the
                // screen's midline.
                g.setColor(0);
                g.drawString("ПАУЗА", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 16 | 1 );
                g.setColor(0xffffff);
                g.drawString("ПАУЗА", SCREEN_WIDTH / 2 + 1, SCREEN_HEIGHT / 2 + 1, 16 | 1 );
                break;
            case SCREEN_DIALOG:
                gameState.render(g);
                break;
            case SCREEN_DIALOG_CHOICE:
                gameState.render(g);
                break;
            case SCREEN_BUILD:
                drawTowerPanel(g);
                gameState.update();
                gameState.render(g);
                break;
            case SCREEN_LEVEL_INTRO:
                gameState.render(g);
                drawFlashEffect(g);
                break;
            case SCREEN_LEVEL_END:
                drawLevelEnd(g);
                break;
            // beginLevel runs on every frame while this screen stays current, after the game state
            // has rendered.
            case SCREEN_LEVEL_START:
                gameState.render(g);
                beginLevel(g);
                break;
            case SCREEN_TO_TITLE:
                drawLoadingToTitle();
                break;
            case SCREEN_CAMPAIGN_END:
                TileMapView.setCamera(0, 0);
                drawBackground(0);
                drawDemoEnd();
                break;
            case SCREEN_VICTORY:
                gameState.update();
                gameState.render(g);
                tickVictory();
                break;
            case SCREEN_REPLAY_PROMPT:
                drawBackground(0);
                drawReplayPrompt(g);
                break;
            case SCREEN_EXIT:
                drawBackground(0);
                exitGame(g);
                break;
            case SCREEN_STARTUP_LOADING:
                drawStartupLoading();
                break;
            case SCREEN_SOUND_PROMPT:
                drawSoundPrompt(g);
                break;
            case SCREEN_LOGO:
                TileMapView.setCamera(0, 0);
                drawLogo();
                break;
            // The preview is drawn at the cursor with selectedTower as the type, which still
            // carries the +8 or +16 added for bases and heroes.
            case SCREEN_BUY_TOWER:
                drawCursor();
                drawTower(cursorX, cursorY, selectedTower);
                gameState.update();
                gameState.render(g);
                break;
            case SCREEN_UPGRADE:
                // Resets the clip to the full screen. drawDialogText leaves a clip set on
                // Graphics, and without this reset the panel could be cut to the dialog box area.
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawLevelPanel();
                gameState.update();
                gameState.render(g);
                break;
            case SCREEN_STORY:
                // Frees the three images used only by the title menu before the story image is
                // drawn.
                SpriteRenderer.clearImage(0x1d);
                SpriteRenderer.clearImage(0x1c);
                SpriteRenderer.clearImage(0x1e);
                drawStory();
                break;
            case SCREEN_QUIT_CONFIRM:
                gameState.render(g);
                // The in-game menu stays visible beneath the confirmation, with the Yes and No
                // labels queued over it.
                drawGameMenu(g);
                drawConfirmPrompt();
                break;
            case SCREEN_WAVE_BONUS:
                gameState.render(g);
                drawMoneyBonus();
                break;
            case SCREEN_MAP_SELECT:
                drawMapMenu();
                break;
            case SCREEN_PHONE_ENTRY:
                drawBackground(0);
                drawPhoneDialog(TileMapView.cameraX, TileMapView.cameraY);
                break;
            case SCREEN_RECORDS:
                drawBackground(0);
                drawRecords(g, TileMapView.cameraX, TileMapView.cameraY);
                drawSoftKeys("", "Назад");
                break;
            case SCREEN_UPLOAD_PROMPT:
                drawBackground(0);
                drawUploadPrompt(g, TileMapView.cameraX, TileMapView.cameraY);
                drawSoftKeys("Обновить", "Назад");
                break;
        }
        // Everything queued above is drawn here in one pass; anything drawn directly to Graphics
        // after this line appears on top.
        flushDrawQueue(g);
        // The dialog box and HUD are drawn after the flush so they sit over every queued sprite.
        if (currentScreen == SCREEN_DIALOG) {
            gameState.drawHud(g);
            drawDialogText(g, TileMapView.cameraX, TileMapView.cameraY);
        }
    }

    /**
     * Each label is queued twice: a white copy one pixel right and down, and a black copy on top
     * of it, so it stays readable over any background. Yes sits at the bottom-left and No near the
     * bottom-right, matching the left and right soft keys.
     */
    public void drawConfirmPrompt() {
        SpriteRenderer.addText((byte) 4, "Да", TileMapView.cameraX + 2, SCREEN_HEIGHT + TileMapView.cameraY - 1, 36, 0xffffff, 3002);
        SpriteRenderer.addText((byte) 4, "Да", TileMapView.cameraX + 1, SCREEN_HEIGHT + TileMapView.cameraY - 2, 36, 0, 3002);
        SpriteRenderer.addText((byte) 4, "Нет  ", SCREEN_WIDTH + TileMapView.cameraX - 20, SCREEN_HEIGHT + TileMapView.cameraY - 1, 36, 0xffffff, 3002);
        SpriteRenderer.addText((byte) 4, "Нет  ", SCREEN_WIDTH + TileMapView.cameraX - 21, SCREEN_HEIGHT + TileMapView.cameraY - 2, 36, 0, 3002);
    }

    /**
     * The soft keys decide the answer: left or fire reloads the level through the loading screen,
     * and right goes to exit.
     */
    public void drawReplayPrompt(Graphics g) {
        SpriteRenderer.addText((byte) 4, "Играть заново?", 88 + TileMapView.cameraX, 50 + TileMapView.cameraY, 17, 0xffffff, 1);
        SpriteRenderer.addText((byte) 4, "Да", TileMapView.cameraX + 1, SCREEN_HEIGHT + TileMapView.cameraY - 2, 36, 0xffffff, 1);
        SpriteRenderer.addText((byte) 4, "Нет  ", SCREEN_WIDTH + TileMapView.cameraX - 21, SCREEN_HEIGHT + TileMapView.cameraY - 2, 36, 0xffffff, 1);
    }

    /**
     * Lets the game keep running for 20 frames after victory before the end-of-level transition
     * starts.
     */
    public void tickVictory() {
        screenFrame++;
        if (screenFrame == 20) {
            setScreen(SCREEN_LEVEL_END);
        }
    }

    /**
     * Mode 1 starts the chosen stage, while mode 0 always starts level 5. Stage 4 in either mode
     * skips startLevel and goes straight to play. This runs every frame until the screen changes.
     */
    private void beginLevel(Graphics g) {
        if (gameMode == 1) {
            if (EnemyWaveManager.stage == 4) {
                setScreen(SCREEN_GAME);
            } else {
                gameState.startLevel(EnemyWaveManager.stage);
            }
        } else {
            if (EnemyWaveManager.stage == 4) {
                setScreen(SCREEN_GAME);
            } else {
                gameState.startLevel(5);
            }
        }
    }

    /**
     * Counts loading frames for the progress bar, which is loadProgress * 176 / 15 pixels wide and
     * so full after 15 frames. It is zeroed when loading finishes.
     */
    byte loadProgress;
    private void drawLoadingScreen(Graphics g) {
        drawBackground(0);
        loadProgress++;
        SpriteRenderer.addRect((byte) 1, TileMapView.cameraX, TileMapView.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0xa);
        SpriteRenderer.addRect((byte) 1, TileMapView.cameraX, TileMapView.cameraY + SCREEN_HEIGHT - 15, loadProgress * SCREEN_WIDTH / 15, 1, true, 20, 0xff0000, 0xb);
        // processState is polled once per frame. Only when it reports completion does the level
        // intro start, with music started or stopped to match soundOn.
        if (gameState.processState()) {
            setScreen(SCREEN_LEVEL_INTRO);
            loadProgress = 0;
            if (soundOn) {
                if (musicPlayer == null)
                    musicPlayer = new MusicPlayer();
                musicPlayer.play(0);
            } else {
                if (musicPlayer != null)
                    musicPlayer.stop();
                musicPlayer = null;
            }
        }
    }

    /**
     * The player's sound choice, set by the sound prompt and toggled in options. Every place that
     * resumes play checks it before creating and starting musicPlayer.
     */
    boolean soundOn;
    public static boolean musicOn = false;
    public static boolean connected = false;
    EnemyWaveManager gameState;
    /**
     * Stopping music also drops this reference, so every play site first re-creates the player
     * when it is null.
     */
    MusicPlayer musicPlayer = new MusicPlayer();
    static GameCanvas instance;
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size.
     */
    protected static final Font FONT_SMALL = Font.getFont(0, 0, 8);
    /**
     * All layout in this class is hard-coded to a 176 by 208 view.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    /**
     * Negative codes are the raw values that keyPressed compares for the directional, fire and
     * soft keys; they are not Canvas game actions.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    /**
     * Digit, star and pound codes equal their character codes, as with Canvas.KEY_NUM0 to
     * KEY_NUM9, KEY_STAR and KEY_POUND.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    /**
     * Splash screens are negative and run -3, -2, -1, then STARTUP_LOADING; currentScreen starts
     * at SCREEN_SPLASH_3.
     */
    protected static final byte SCREEN_SPLASH_3 = -3;
    protected static final byte SCREEN_SPLASH_2 = -2;
    protected static final byte SCREEN_SPLASH_1 = -1;
    protected static final byte SCREEN_LOADING = 1;
    protected static final byte SCREEN_TITLE = 2;
    protected static final byte SCREEN_GAME_MENU = 3;
    protected static final byte SCREEN_OPTIONS = 4;
    protected static final byte SCREEN_INFO = 5;
    protected static final byte SCREEN_AUTHORS = 6;
    protected static final byte SCREEN_GAME = 7;
    protected static final byte SCREEN_DEMO_END = 8;
    protected static final byte SCREEN_PAUSE = 9;
    protected static final byte SCREEN_DIALOG = 10;
    protected static final byte SCREEN_DIALOG_CHOICE = 11;
    protected static final byte SCREEN_BUILD = 12;
    protected static final byte SCREEN_RESULT = 13;
    protected static final byte SCREEN_LEVEL_INTRO = 14;
    protected static final byte SCREEN_LEVEL_END = 15;
    protected static final byte SCREEN_LEVEL_START = 16;
    protected static final byte SCREEN_TO_TITLE = 17;
    protected static final byte SCREEN_CAMPAIGN_END = 18;
    protected static final byte SCREEN_VICTORY = 19;
    protected static final byte SCREEN_REPLAY_PROMPT = 20;
    protected static final byte SCREEN_EXIT = 21;
    protected static final byte SCREEN_STARTUP_LOADING = 22;
    protected static final byte SCREEN_SOUND_PROMPT = 23;
    protected static final byte SCREEN_LOGO = 24;
    protected static final byte SCREEN_BUY_TOWER = 25;
    protected static final byte SCREEN_UPGRADE = 26;
    protected static final byte SCREEN_STORY = 27;
    protected static final byte SCREEN_QUIT_CONFIRM = 28;
    protected static final byte SCREEN_WAVE_BONUS = 29;
    protected static final byte SCREEN_MAP_SELECT = 30;
    protected static final byte SCREEN_PHONE_ENTRY = 31;
    protected static final byte SCREEN_RECORDS = 32;
    protected static final byte SCREEN_UPLOAD_PROMPT = 33;
    /**
     * Incremented once per paint.
     */
    public static int tickCount = 0;
    static byte currentScreen = SCREEN_SPLASH_3;
    static byte previousScreen = SCREEN_SPLASH_3;
    /**
     * Shared by all screens. It is a frame counter on timed screens, the page number on the info
     * and records screens, the scroll step in dialogs and the upload step in the phone dialog.
     * setScreen zeroes it.
     */
    static int screenFrame = 0;
    /**
     * Highlighted row on both the title menu and the in-game menu; choosing a title item resets it
     * to 0.
     */
    static int menuIndex = 0;
    byte animFrame;
    /**
     * Title-menu label rects, one per menuIndex, in the order the title case in keyPressed acts on
     * them: two game modes, options, info, authors and exit. Index 2 is the width used for
     * centring, and the row count also sets the wraparound.
     */
    short mainMenuRects[][] = {
        { 85, 134, 65, 13 },
        { 84, 118, 66, 13 },
        { 85, 27, 67, 13 },
        { 85, 51, 67, 13 },
        { 84, 86, 55, 14 },
        { 84, 102, 67, 14 }
    };
    /**
     * Highlighted label for each title row, in the same order as mainMenuRects.
     */
    short menuIconRects[][] = {
        { 0, 141, 81, 18 },
        { 0, 121, 81, 18 },
        { 0, 20, 82, 18 },
        { 0, 40, 80, 19 },
        { 0, 82, 65, 18 },
        { 0, 101, 77, 18 }
    };
    /**
     * In-game menu rows in the order resume, options, info and quit. The array length of 4 sets
     * the menuIndex wraparound there.
     */
    short upgradeButtonRects[][] = {
        { 84, 0, 69, 16 },
        { 85, 27, 67, 13 },
        { 85, 51, 67, 13 },
        { 85, 75, 66, 13 }
    };
    /**
     * Highlighted label for each in-game menu row, indexed by menuIndex.
     */
    short upgradeIconRects[][] = {
        { 0, 0, 82, 19 },
        { 0, 20, 82, 18 },
        { 0, 40, 80, 18 },
        { 0, 60, 78, 20 }
    };
    /**
     * Cursor position in map pixels. moveCursor changes it in 16-pixel steps and the camera
     * follows it.
     */
    static int cursorX;
    static int cursorY;
    /**
     * Race index 0 to 7 in the build panel. Buying a base adds 8 and a hero adds 16. Pressing fire
     * on an empty cell during play folds it back to 0 to 7.
     */
    byte selectedTower;
    /**
     * Row in the build panel's option list: 0 base, 1 tower, 2 hero.
     */
    byte selectedOption;
    /**
     * Build panel focus: 0 on the race list, 1 on the option list.
     */
    byte focusArea;
    /**
     * Held direction read by moveCursor each frame: 0 up, 1 down, 2 left, 3 right. keyReleased
     * sets it to -1, which stops movement.
     */
    byte moveDirection;
    /**
     * Button under the selection: 0 buy and 1 back in the build panel; 0 upgrade, 1 sell and 2
     * close in the upgrade panel.
     */
    byte actionIndex;
    /**
     * Either 0 or 1. Mode 0 offers all five maps, starts with 500 gold and leads to the score
     * upload on quit. Mode 1 limits maps to unlockedStage, shows the story before stage 0 and
     * saves progress between stages.
     */
    byte gameMode;
    byte screenTimer;
    /**
     * Frame counter for the wave bonus screen.
     */
    byte battleTimer = 0;
    /**
     * Filled by loadDialogData or loadDialogDataAlt, indexed [group][entry]: an id byte and a text
     * line for each entry.
     */
    byte dialogIds[][];
    String dialogLines[][];
    byte textScroll;
    /**
     * Page of charLimit-sized chunks that drawScrollingText starts from.
     */
    static int textPage = 0;
    static final int LINE_LIMIT = 9;
    static final int MAX_ROUNDS = 2;
    /**
     * First wrapped line shown in the dialog box for the current dialog entry.
     */
    static int textOffset;
    /**
     * dialogIndex picks the group in dialogLines and dialogLineIndex picks the entry within it.
     */
    static byte dialogIndex;
    static byte dialogLineIndex;
    /**
     * True while the dialog box is scrolling up by one line; the fire key sets it and
     * drawDialogText clears it.
     */
    boolean typing;
    static final byte DIALOG_STEP = 1;
    static boolean victory;
    byte pendingAction;
    byte gridColumns = 8;
    byte gridSpacing = 1;
    byte spriteFrames = 3;
    /**
     * The level-end wipe divides the view into square cells. cellWidth = 176 / 8 = 22 and rowCount
     * = 208 / 22 + 1 = 10 rows, with one timer per row. waveLength = 10 * 1 + 11 + 2 = 23 frames
     * for the first row. All of these are computed once at construction from gridColumns and
     * gridSpacing.
     */
    int cellWidth = SCREEN_WIDTH / gridColumns;
    int rowCount = SCREEN_HEIGHT / cellWidth + 1;
    int waveTimers[] = new int[rowCount];
    int waveLength = rowCount * gridSpacing + cellWidth / 2 + 2;
    /**
     * Shared by the info and records screens. Each screen recomputes it while drawing, and the key
     * handlers compare against the last value.
     */
    private int pageCount;
    int auxCounter = 0;
    boolean auxFlag;
    byte auxState;
    /**
     * Checked by the game screen each frame; when set, the screen switches to pause.
     */
    boolean pauseRequested = false;
    byte[][] auxRects;

    /**
     * Reads dialog.dat as a 16-bit group count. Each group is an unsigned byte entry count,
     * followed by entries of one id byte, a 16-bit length and that many UTF-8 bytes. Both arrays
     * are cleared first, so a read that fails before the count leaves them null. A later failure
     * keeps the groups read so far. The exception is printed, not rethrown.
     */
    public void loadDialogData() {
        InputStream is = getClass().getResourceAsStream("dialog.dat");
        DataInputStream dis = new DataInputStream(is);
        int numGroups = 0;
        dialogIds = null;
        dialogLines = null;
        try {
            numGroups = dis.readShort();
            dialogIds = new byte[numGroups][];
            dialogLines = new String[numGroups][];
            for (int g = 0; g < numGroups; g++) {
                int count = SpriteRenderer.toUnsignedByte(dis.readByte());
                dialogIds[g] = new byte[count];
                dialogLines[g] = new String[count];
                for (int i = 0; i < count; i++) {
                    dialogIds[g][i] = dis.readByte();
                    byte[] buf = new byte[dis.readShort()];
                    dis.readFully(buf);
                    dialogLines[g][i] = new String(buf, "UTF-8");
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same format as loadDialogData but read from dialog1.dat into the same arrays, so whichever
     * loader ran last decides the dialog text.
     */
    public void loadDialogDataAlt() {
        InputStream is = getClass().getResourceAsStream("dialog1.dat");
        DataInputStream dis = new DataInputStream(is);
        int numGroups = 0;
        dialogIds = null;
        dialogLines = null;
        try {
            numGroups = dis.readShort();
            dialogIds = new byte[numGroups][];
            dialogLines = new String[numGroups][];
            for (int g = 0; g < numGroups; g++) {
                int count = SpriteRenderer.toUnsignedByte(dis.readByte());
                dialogIds[g] = new byte[count];
                dialogLines[g] = new String[count];
                for (int i = 0; i < count; i++) {
                    dialogIds[g][i] = dis.readByte();
                    byte[] buf = new byte[dis.readShort()];
                    dis.readFully(buf);
                    dialogLines[g][i] = new String(buf, "UTF-8");
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Cuts text into pieces of exactly lineLength characters with no regard for word boundaries,
     * the last piece holding the rest. "ABCDEFGHIJK" with 9 gives "ABCDEFGHI" and "JK". An empty
     * string gives an empty Vector. lineLength must be positive, or the loop never shortens the
     * text.
     */
    public Vector wrapText(String text, int lineLength) {
        Vector result = new Vector();
        while (!text.equals("")) {
            if (text.length() > lineLength) {
                result.addElement(text.substring(0, lineLength));
                text = text.substring(lineLength);
            } else {
                result.addElement(text);
                text = "";
            }
        }
        return result;
    }
    
    public void drawOverlay(Graphics g, int x, int y, int height) {

    }

    /**
     * Types out column 1 of lines[lineIndex] one character per call. textScroll grows by 1 up to 2
     * * charLimit. The first charLimit steps reveal the current page's chunk, and the next
     * charLimit steps reveal the following chunk 20 pixels lower. Substring bounds are clamped to
     * the text length, so a page past the end draws empty text.
     */
    public void drawScrollingText(int x, int y, String[][] lines,
            int lineIndex, int color, int charLimit) {

        // textScroll is a byte, so 2 * charLimit must stay at 127 or less.
        textScroll = (byte) Math.min((textScroll + 1), charLimit * 2);
        int textLength = lines[lineIndex][1].length();

        SpriteRenderer.addText((byte) 4, lines[lineIndex][1].substring(
                Math.min(textPage * charLimit, textLength),
                Math.min(textLength, textPage * charLimit + Math.min(textScroll, charLimit))),
                x + 20, y - 20, 36, color, 11);

        if (textScroll >= charLimit) {
            // hasMore is true while a later chunk exists. With 25 characters and charLimit 10
            // there are (25 + 9) / 10 = 3 chunks, so pages 0 and 1 have a follower and page 2 does
            // not.
            boolean hasMore = textPage < (lines[lineIndex][1].toCharArray().length + charLimit - 1) / charLimit - 1;

            if (hasMore) {
                SpriteRenderer.addText((byte) 4, lines[lineIndex][1].substring(
                        Math.min((textPage + 1) * charLimit, textLength),
                        Math.min(textLength, (textPage + 1) * charLimit + Math.min(textScroll - charLimit, charLimit))),
                        x + 20, y, 36, color, 5001);
            }
        }
    }

    /**
     * Ending a dialog returns straight to play.
     */
    public void finishDialogLine() {
        setScreen(SCREEN_GAME);
    }

    /**
     * Wraps the current entry into 9-character pieces and shows two of them 18 pixels apart at the
     * bottom of the screen. While typing is set, the lines shift up 5 pixels per frame, and on the
     * fourth frame textOffset moves down one line. Once the last wrapped line is at the top, a
     * press moves to the group's next entry, or ends the dialog on the final entry.
     */
    public void drawDialogText(Graphics g, int dx, int dy) {
        // Anchor 36 is BOTTOM | LEFT, so the box image sits on the screen's bottom edge.
        g.drawImage(SpriteRenderer.getImage(4), dx, dy + SCREEN_HEIGHT, 36);
        g.setColor(0);
        g.setFont(FONT_SMALL);

        int lineHeight = 18;
        Vector lines = wrapText(dialogLines[dialogIndex][dialogLineIndex], 9);
        int totalLines = lines.size();
        int visibleLines = 2;

        if (typing) {
            // The clip is 40 pixels high, two lines plus 4, so the scrolling lines are cut at the
            // box edges. It is left in place after the method returns.
            g.setClip(dx, dy + SCREEN_HEIGHT - 54, 176, lineHeight * 2 + 4);

            int startLine = textOffset;
            int endLine = startLine + visibleLines;

            // One extra line is drawn while the text scrolls up
            for (int i = startLine; i <= endLine; i++) {
                if (i <= totalLines - 1) {
                    g.drawString((String) lines.elementAt(i), dx + 10, dy
                            + SCREEN_HEIGHT - 54
                            + (i - startLine) * lineHeight - screenFrame * 5,
                            20);
                }
            }

            // These checks run before any scrolling, so when the last wrapped line is already on
            // top a press advances at once. For 3 wrapped lines and textOffset 2, 2 + 1 >= 3 moves
            // to the next entry with textOffset and screenFrame back at 0.
            if (dialogLineIndex >= dialogLines[dialogIndex].length - 1) {
                if (textOffset + 1 > totalLines - 1) {
                    finishDialogLine();
                    typing = false;
                    return;
                }
            } else {
                if (textOffset + 1 >= totalLines) {
                    dialogLineIndex++;
                    textOffset = 0;
                    screenFrame = 0;
                    typing = false;
                    return;
                }
            }

            screenFrame++;

            // The four frames move the text 0, 5, 10 and 15 pixels before the offset steps, close
            // to the 18-pixel line height, so the jump at the switch is small.
            if (screenFrame >= 4) {
                typing = false;

                if (dialogLineIndex >= dialogLines[dialogIndex].length - 1) {
                    if (textOffset + 1 > totalLines - 1) {
                        finishDialogLine();
                        typing = false;
                        screenFrame = 0;
                        return;
                    }
                    textOffset++;
                } else if (textOffset + 1 >= totalLines) {
                    dialogLineIndex++;
                    textOffset = 0;
                    screenFrame = 0;
                    typing = false;
                    return;
                } else {
                    textOffset++;
                }
                typing = false;
            }
        } else {
            // When idle, exactly two wrapped lines from textOffset are shown, with no clip and no
            // shift.
            for (int i = textOffset; i < textOffset + visibleLines; i++) {
                if (i <= totalLines - 1) {
                    g.drawString((String) lines.elementAt(i), dx + 10,
                            dy + SCREEN_HEIGHT - 54
                            + (i - textOffset) * lineHeight, 20);
                }
            }
        }
    }

    /**
     * Covers the view with squares, row by row. Each cell's square grows from the cell centre to
     * min(2 * timer, 22) pixels, so a row timer of 5 gives a 10-pixel square and 11 or more fills
     * the cell. When the first row's timer reaches waveLength (23), the outcome is applied and the
     * next screen chosen.
     */
    private void drawLevelEnd(Graphics graphics) {
        gameState.towerPresent = false;
        if (waveTimers[0] < waveLength) {
            for (int y = 0; y < rowCount; y++) {
                for (int x = 0; x < gridColumns; x++) {
                    SpriteRenderer.addRect((byte) 1, 
                        TileMapView.cameraX + cellWidth / 2 + x * cellWidth - (waveTimers[y] > cellWidth / 2 ? cellWidth / 2 : waveTimers[y]), 
                        TileMapView.cameraY + cellWidth / 2 + y * cellWidth - (waveTimers[y] > cellWidth / 2 ? cellWidth / 2 : waveTimers[y]), 
                        waveTimers[y] * 2 > cellWidth ? cellWidth : waveTimers[y] * 2, 
                        waveTimers[y] * 2 > cellWidth ? cellWidth : waveTimers[y] * 2, 
                        true, 20, 0, 500);
                }
            }
        } else {
            // Timers are cleared so the next wipe starts over. The step at the end of the method
            // still runs once more afterwards, leaving waveTimers[0] at 1.
            for (int i = 0; i < rowCount; i++)
                waveTimers[i] = 0;
            TileMapView.setCamera(0, 0);
            // With no lives left, all images are released and the replay prompt opens.
            if (gameState.lives <= 0) {
                SpriteRenderer.clearAllImages();
                if (currentScreen != SCREEN_REPLAY_PROMPT)
                    setScreen(SCREEN_REPLAY_PROMPT);
            } else {
                // Mode 0 returns to the title; mode 1 advances the campaign.
                if (gameMode == 0) {
                    setScreen(SCREEN_TO_TITLE);
                } else {
                    gameState.pendingUnit = null;
                    EnemyWaveManager.waveIndex = 0;
                    setScreen(SCREEN_LOADING);
                    // A stage is unlocked only when the one just won is the highest unlocked so
                    // far, capped at 4, so replaying an earlier map unlocks nothing. A failed save
                    // is ignored and play continues.
                    if (gameState.unlockedStage == EnemyWaveManager.stage && gameState.unlockedStage < 4)
                        gameState.unlockedStage++;
                    try {
                        gameState.saveGame();
                    } catch (Exception e) {
                    }
                    // After the last stage, the campaign-end screen replaces the loading screen
                    // chosen above.
                    EnemyWaveManager.stage++;
                    if (EnemyWaveManager.stage >= 5)
                        setScreen(SCREEN_CAMPAIGN_END);
                }
            }
        }
        // These updates run after any setScreen call above, so the next screen starts with
        // screenFrame at 1.
        screenFrame++;
        waveTimers[0]++;
        // A row starts growing once the row above passes gridSpacing, and rows update top-down in
        // one pass, so each row trails the one above by one frame. When row 0 reaches 23, row 9 is
        // at 14, past the 11 needed to fill its cells.
        for (int y = 0; y < waveTimers.length - 1; y++) {
            if (waveTimers[y] > gridSpacing) {
                waveTimers[y + 1]++;
            }
        }
    }

    /**
     * For ten frames this queues four 300-pixel shapes centred on the view. Their sixth arguments
     * are 90 apart, and their seventh shrinks by 9 per frame from 90 to 9. On frame 10 the
     * level-start screen takes over.
     */
    private void drawFlashEffect(Graphics g) {
        if (screenFrame < 10) {
            for (int i = 0; i < 4; i++) {
                SpriteRenderer.addShape((byte) 2, (TileMapView.cameraX - 150 + (SCREEN_WIDTH / 2)), (TileMapView.cameraY - 150 + (SCREEN_HEIGHT / 2)), 300, 300, i * (360 / 4), (10 - screenFrame) * 9, true, 20, 0, 3000);
            }
        } else {
            setScreen(SCREEN_LEVEL_START);
        }
        screenFrame++;
    }

    /**
     * Draws the title at the top, the credit lines every 20 pixels below it and a Back label at
     * the bottom-right corner. Either soft key returns to previousScreen.
     */
    private void drawCredits(Graphics g, int dx, int dy) {
        drawBackground(0);
        g.setFont(FONT_SMALL);
        SpriteRenderer.addText((byte) 4, "Авторы", dx + SCREEN_WIDTH / 2, dy + 4, 16 | 1, 0xffffff, 1);
        g.setFont(FONT_SMALL);
        int y = dy + 25;
        for (int i = 0; i < creditLines.length; i++) {
            SpriteRenderer.addText((byte) 4, creditLines[i], dx + SCREEN_WIDTH / 2, y + i * 20, 16 | 1, 0xffffff, 1);

        }
        SpriteRenderer.addText((byte) 4, "Назад", SCREEN_WIDTH - 1 + TileMapView.cameraX, SCREEN_HEIGHT - 1 + TileMapView.cameraY, 40, 0xf0f0ff, 111);
    }

    /**
     * screenFrame is the page number here, and values out of range are wrapped with a modulo, so
     * -1 becomes 2. Page p shows helpLines from 7 * p. The arrows appear only when a previous or
     * next page exists.
     */
    private void drawInfo(Graphics g) {
        drawBackground(0);
        int lineHeight = 20;
        int linesPerPage = 7;
        pageCount = (helpLines.length - 1) / linesPerPage + 1;
        if (screenFrame >= pageCount || screenFrame < 0)
            screenFrame = (screenFrame + pageCount) % pageCount;
        int currentLine = screenFrame * linesPerPage;

        SpriteRenderer.addText((byte) 4, "Инфо", 89 + TileMapView.cameraX, 30 + TileMapView.cameraY, 17, 0xf0f0ff, 111);
        g.setFont(FONT_SMALL);
        for (int i = 0; i < linesPerPage && (currentLine + i) < helpLines.length; i++) {
            SpriteRenderer.addText((byte) 4, helpLines[currentLine + i], TileMapView.cameraX + SCREEN_WIDTH / 2, 55 + i * lineHeight + TileMapView.cameraY, 17, 0xf0f0ff, 111);
        }
        if (screenFrame != 0) {
            SpriteRenderer.addText((byte) 4, "<<", 87 + TileMapView.cameraX, 190 + TileMapView.cameraY, 24, 0xf0f0ff, 111);
        }
        if (screenFrame != pageCount - 1) {
            SpriteRenderer.addText((byte) 4, ">>", 89 + TileMapView.cameraX, 190 + TileMapView.cameraY, 20, 0xf0f0ff, 111);
        }
        SpriteRenderer.addText((byte) 4, "Назад", SCREEN_WIDTH - 1 + TileMapView.cameraX, SCREEN_HEIGHT - 1 + TileMapView.cameraY, 40, 0xf0f0ff, 111);
    }

    /**
     * When paint reaches this screen, GameMIDlet.shutdown ends the game.
     */
    private void exitGame(Graphics g) {
        GameMIDlet.shutdown();
    }

    /**
     * Shows the current soundOn value, which the options case in keyPressed toggles.
     */
    private void drawOptions(Graphics g) {
        drawBackground(0);
        SpriteRenderer.addText((byte) 4, "Опции", 89 + TileMapView.cameraX, 30 + TileMapView.cameraY, 17, 0xf0f0ff, 1);
        SpriteRenderer.addText((byte) 4, "Звук:", 70 + TileMapView.cameraX, 90 + TileMapView.cameraY, 16 | 1, 0xffffff, 1);
        SpriteRenderer.addText((byte) 4, soundOn ? "да" : "нет", 110 + TileMapView.cameraX, 90 + TileMapView.cameraY, 16 | 1, 0xffffff, 1);
        SpriteRenderer.addText((byte) 4, "Назад", SCREEN_WIDTH - 1 + TileMapView.cameraX, SCREEN_HEIGHT - 1 + TileMapView.cameraY, 40, 0xf0f0ff, 111);
    }

    /**
     * gameState.onStateChanged sees every key before the screen-specific handling below.
     */
    public void keyPressed(int keyCode) {
        gameState.onStateChanged(keyCode);
        switch (currentScreen) {
            // Any key on a splash frees its logo and moves on: -3, -2, -1, then the startup
            // loader. drawSplashFrame reaches the same code with KEY_0 when its timer runs out.
            case SCREEN_SPLASH_3:
                SpriteRenderer.clearImage(0x22);
                setScreen(SCREEN_SPLASH_2);
                break;
            case SCREEN_SPLASH_2:
                SpriteRenderer.clearImage(0x34);
                setScreen(SCREEN_SPLASH_1);
                break;
            case SCREEN_SPLASH_1:
                SpriteRenderer.clearImage(7);
                setScreen(SCREEN_STARTUP_LOADING);
                break;
            case SCREEN_TITLE:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // The item acts on menuIndex, which is then reset to 0 so the next menu
                        // opens on its first row.
                        switch (menuIndex) {
                            // Both game modes begin at stage 0 on the map screen; gameMode decides
                            // the rules that follow.
                            case 0:
                                gameMode = 0;
                                EnemyWaveManager.stage = 0;
                                setScreen(SCREEN_MAP_SELECT);
                                break;
                            case 1:
                                gameMode = 1;
                                EnemyWaveManager.stage = 0;
                                setScreen(SCREEN_MAP_SELECT);
                                break;
                            case 2:
                                setScreen(SCREEN_OPTIONS);
                                break;
                            case 3:
                                setScreen(SCREEN_INFO);
                                break;
                            case 4:
                                setScreen(SCREEN_AUTHORS);
                                break;
                            case 5:
                                setScreen(SCREEN_EXIT);
                                break;
                        }
                        menuIndex = 0;
                        break;
                    // Down and up wrap around the six title rows.
                    case KEY_DOWN:
                    case KEY_8:
                        if (menuIndex < mainMenuRects.length - 1)
                            menuIndex++;
                        else
                            menuIndex = 0;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        if (menuIndex > 0)
                            menuIndex--;
                        else
                            menuIndex = mainMenuRects.length - 1;
                        break;
                }
                break;
            case SCREEN_GAME_MENU:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        switch (menuIndex) {
                            case 0:
                                setScreen(SCREEN_GAME);
                                break;
                            case 1:
                                menuIndex = 0;
                                setScreen(SCREEN_OPTIONS);
                                break;
                            case 2:
                                menuIndex = 0;
                                setScreen(SCREEN_INFO);
                                break;
                            case 3:
                                // The quit warning differs by mode, and the confirm screen then
                                // maps the soft keys by mode.
                                if (gameMode == 0)
                                    showPopup("Выйти?", 80);
                                else
                                    showPopup("Прогресс не сохранится!", 80);
                                setScreen(SCREEN_QUIT_CONFIRM);
                                break;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        if (menuIndex < upgradeButtonRects.length - 1)
                            menuIndex++;
                        else
                            menuIndex = 0;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        if (menuIndex > 0)
                            menuIndex--;
                        else
                            menuIndex = upgradeButtonRects.length - 1;
                        break;
                    }
                break;
            case SCREEN_OPTIONS:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen(previousScreen);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // Toggling on creates a player if needed and starts track 0; toggling off
                        // stops it and drops the reference.
                        soundOn = !soundOn;
                        if (soundOn) {
                            if (musicPlayer == null)
                                musicPlayer = new MusicPlayer();
                            if (previousScreen != SCREEN_TITLE && previousScreen != SCREEN_GAME_MENU) {
                                musicPlayer.play(0);
                            } else musicPlayer.play(0);
                        } else {
                            musicPlayer.stop();
                            musicPlayer = null;
                        }
                        break;
                    }
                break;
            case SCREEN_INFO:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                        screenFrame = 0;
                        setScreen(previousScreen);
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        // Left and right turn info pages without wrapping, against the pageCount
                        // that drawInfo last computed.
                        if (screenFrame > 0)
                            screenFrame--;
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        if (screenFrame < pageCount - 1)
                            screenFrame++;
                        break;
                    }
                break;
            case SCREEN_AUTHORS:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                        setScreen(previousScreen);
                        break;
                    }
                break;
            case SCREEN_GAME:
                switch (keyCode) {
                    // The right soft key pauses and stops the music; the pause screen's right soft
                    // key restarts it when soundOn is set.
                    case KEY_SOFT_RIGHT:
                        if (musicPlayer != null)
                            musicPlayer.stop();
                        musicPlayer = null;
                        setScreen(SCREEN_PAUSE);
                        break;
                    case KEY_SOFT_LEFT:
                        setScreen(SCREEN_GAME_MENU);
                        break;
                    case KEY_5:
                    case KEY_FIRE: {
                        // findUnitAt returns -1 on an empty cell, which opens the build panel.
                        // selectedTower is first folded back to a race 0 to 7 from any +8 base or
                        // +16 hero offset left by an earlier purchase.
                        if (gameState.findUnitAt() == -1) {
                            if (selectedTower >= 8 && selectedTower < 16) {
                                selectedTower -= 8;
                            } 
                            if (selectedTower >= 16) {
                                selectedTower -= 16;
                            }
                            setScreen(SCREEN_BUILD);
                            break;
                        }
                        // On an occupied cell, a unit whose slot 9 is 0 opens nothing; any other
                        // unit opens the upgrade panel.
                        for (int i = EnemyWaveManager.units.size() - 1; i >= 0; i--) {
                            int[] t = (int[]) EnemyWaveManager.units.elementAt(i);
                            if (t[9] == 0 && gameState.findUnitAt() == i) {
                                return;
                            }
                        }
                        setScreen(SCREEN_UPGRADE);
                        break;
                    }
                    case KEY_UP:
                    case KEY_2:
                        // Direction keys only set moveDirection; drawCursor moves the cursor once
                        // per frame until keyReleased clears it.
                        moveDirection = 0;
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        moveDirection = 1;
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        moveDirection = 2;
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        moveDirection = 3;
                        break;
                }
                break;
            case SCREEN_PAUSE:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        if (soundOn) {
                            if (musicPlayer == null)
                                musicPlayer = new MusicPlayer();
                            musicPlayer.play(0);
                        }
                        setScreen(SCREEN_GAME);
                        break;
                }
                break;
            case SCREEN_DIALOG:
                switch (keyCode) {
                    case KEY_5:
                    case KEY_FIRE:
                        // A press during a scroll is ignored, so the current line finishes moving
                        // first.
                        if (!typing) {
                            typing = true;
                            screenFrame = 0;
                        }
                        break;
                    }
                break;
            case SCREEN_BUILD:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        textScrollY = 0;
                        // The right soft key backs out one level: from the race list to play, or
                        // from the option list to the race list.
                        switch (focusArea) {
                            case 0:
                                selectedOption = 0;
                                focusArea = 0;
                                setScreen(SCREEN_GAME);
                                break;
                            case 1:
                                selectedOption = 0;
                                focusArea = 0;
                                break;
                        }
                        break;
                    case KEY_5:
                    case KEY_FIRE:
                        switch (focusArea) {
                            case 0:
                                // Mode 0 and stage 4 allow every race; otherwise the race must
                                // appear in gameState.unlockedTowers.
                                if (gameMode == 0) {
                                    focusArea = 1;
                                } else if (EnemyWaveManager.stage == 4) {
                                    focusArea = 1;
                                } else {
                                    for (int i = 0; i < gameState.unlockedTowers.length; i++) {
                                        if (selectedTower == gameState.unlockedTowers[i]) {
                                            focusArea = 1;
                                            return;
                                        }
                                    }
                                    showPopup("Недоступен", 30);
                                }
                                break;
                            case 1:
                                // Each purchase needs the right base stage. A base can be bought
                                // only while baseStages is below 2, a tower once it is above 1,
                                // and a hero once it is above 2. Bases add 8 and heroes 16 to
                                // selectedTower, so the buy screen previews and prices the right
                                // unit.
                                if (actionIndex == 0) {
                                    switch (selectedOption) {
                                        case 0:
                                            if (gameState.baseStages[selectedTower] >= 2) {
                                                showPopup("Уже есть база", 30);
                                            } else {
                                                selectedTower += 8;
                                                setScreen(SCREEN_BUY_TOWER);
                                            }
                                            break;
                                        case 1:
                                            if (gameState.baseStages[selectedTower] > 1) {
                                                setScreen(SCREEN_BUY_TOWER);
                                            } else {
                                                showPopup("Сначала купите базу", 30);
                                            }
                                            break;
                                        case 2:
                                            if (gameState.baseStages[selectedTower] > 2) {
                                                selectedTower += 16;
                                                setScreen(SCREEN_BUY_TOWER);
                                            } else {
                                                showPopup("Нужна база 6 уровня", 30);
                                            }
                                            break;
                                    }
                                } else {
                                    // actionIndex 1 is Back, which returns focus to the race list.
                                    textScrollY = 0;
                                    selectedOption = 0;
                                    actionIndex = 0;
                                    focusArea = 0;
                                }
                                break;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (focusArea == 1) {
                            // Left and right toggle actionIndex between 0 and 1 in the option
                            // list; a byte at 0 minus 1 becomes -1 and wraps to 1.
                            actionIndex--;
                            if (actionIndex < 0)
                                actionIndex = 1;
                        }
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        if (focusArea == 1) {
                            actionIndex++;
                            actionIndex %= 2;
                        }
                        break;
                    case KEY_UP:
                    case KEY_2:
                        textScrollY = 0;
                        switch (focusArea) {
                            case 0:
                                // Race selection wraps over the 8 rows of towerSpriteRects;
                                // options wrap over 0 to 2.
                                if (selectedTower > 0)
                                    selectedTower--;
                                else
                                    selectedTower = (byte) (towerSpriteRects.length - 1);
                                break;
                            case 1:
                                if (selectedOption > 0)
                                    selectedOption--;
                                else
                                    selectedOption = 2;
                                break;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        textScrollY = 0;
                        switch (focusArea) {
                            case 0:
                                if (selectedTower < towerSpriteRects.length - 1)
                                    selectedTower++;
                                else selectedTower = 0;
                                break;
                            case 1:
                                if (selectedOption < 2)
                                    selectedOption++;
                                else selectedOption = 0;
                                break;
                        }
                        break;
                }
                break;
            case SCREEN_REPLAY_PROMPT:
                switch (keyCode) {
                    // The right soft key goes to exit; fire or the left soft key replays through
                    // the loading screen.
                    case KEY_SOFT_RIGHT:
                        setScreen(SCREEN_EXIT);
                        break;
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                        setScreen(SCREEN_LOADING);
                        break;
                }
                break;
            case SCREEN_SOUND_PROMPT:
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                    case KEY_5:
                        // Either answer continues to the logo screen; only yes creates and starts
                        // the music player.
                        soundOn = true;
                        if (musicPlayer == null)
                            musicPlayer = new MusicPlayer();
                        musicPlayer.play(0);
                        setScreen(SCREEN_LOGO);
                        break;
                    case KEY_SOFT_RIGHT:
                        setScreen(SCREEN_LOGO);
                        soundOn = false;
                        break;
                }
                break;
            case SCREEN_BUY_TOWER:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        textScrollY = 0;
                        focusArea = 0;
                        selectedOption = 0;
                        setScreen(SCREEN_GAME);
                        break;
                    case KEY_FIRE:
                    case KEY_5:
                        // A blocked or occupied cell ignores the press. Too little gold, compared
                        // with column 1 of the unit's stats, shows a popup and keeps the player on
                        // this screen.
                        if (isCellFree()) {
                            if (gameState.gold >= EnemyWaveManager.unitStats[selectedTower][1]) {
                                gameState.gold -= EnemyWaveManager.unitStats[selectedTower][1];
                                // The unit is added at level 0, 16 pixels below the cursor's top.
                                gameState.addUnit(cursorX, cursorY + 16, selectedTower, 0, 0);
                                focusArea = 0;
                                selectedOption = 0;
                                setScreen(SCREEN_GAME);
                            } else {
                                showPopup("Не хватает денег", 30);
                            }
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        moveDirection = 2;
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        moveDirection = 3;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        moveDirection = 0;
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        moveDirection = 1;
                        break;
                }
                break;
            case SCREEN_UPGRADE:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        actionIndex = 0;
                        selectedSlot = -1;
                        towerKind = 0;
                        setScreen(SCREEN_GAME);
                        break;
                    case KEY_5:
                    case KEY_FIRE: {
                        int size = EnemyWaveManager.units.size();
                        for (int i = size - 1; i >= 0; i--) {
                            int[] selected = (int[]) EnemyWaveManager.units.elementAt(i);
                            // Only the unit under the cursor, as found by findUnitAt, is acted on;
                            // the search runs from the newest unit backward.
                            if (i == gameState.findUnitAt()) {
                                switch (actionIndex) {
                                    case 0: {
                                        // A tower cannot outgrow the level of its base
                                        int count = EnemyWaveManager.units.size();
                                        for (int j = count - 1; j >= 0; j--) {
                                            int u[] = (int[]) EnemyWaveManager.units.elementAt(j);
                                            // For a tower (type below 8), the matching base has
                                            // type + 8. A base at level 0 blocks upgrades once the
                                            // tower's level value reaches 3, and a base at level 1
                                            // blocks them once it reaches 7.
                                            if (u[2] == selected[2] + 8 && selected[2] + 8 < 16) {
                                                if (u[7] < 1) {
                                                    if (selected[7] >= 3) {
                                                        showPopup("Нужна база выше уровнем", 30);
                                                        return;
                                                    }
                                                } else if (u[7] < 2 && selected[7] >= 7) {
                                                    showPopup("Нужна база выше уровнем", 30);
                                                    return;
                                                }
                                            }
                                        }
                                        // The upgrade price is column 1 plus (level + 1) times
                                        // column 2: with 50 and 20 at level 2 it is 50 + 3 * 20 =
                                        // 110.
                                        if (gameState.gold >= EnemyWaveManager.unitStats[selected[2]][1] + (selected[7] + 1) * EnemyWaveManager.unitStats[selected[2]][2]) {
                                            gameState.gold -= EnemyWaveManager.unitStats[selected[2]][1] + (selected[7] + 1) * EnemyWaveManager.unitStats[selected[2]][2];
                                            selected[7]++;
                                            selectedSlot = actionIndex;
                                            // The upgrade adds a new unit at the same position
                                            // with the raised level, then removes the old entry at
                                            // index i.
                                            gameState.addUnit(selected[0], selected[1], selected[2], selected[7], 0);
                                            EnemyWaveManager.units.removeElementAt(i);
                                            actionIndex = 0;
                                            selectedSlot = -1;
                                            setScreen(SCREEN_GAME);
                                            break;
                                        }
                                        showPopup("Не хватает денег", 30);
                                        break;
                                    }
                                    case 1:
                                        // Selling a base sets its race's baseStages back to 1,
                                        // which the build panel treats as having no base.
                                        if (selected[2] >= 8 && selected[2] < 16) {
                                            gameState.baseStages[selected[2] - 8] = 1;
                                        }
                                        EnemyWaveManager.units.removeElementAt(i);
                                        // The refund is a third of the price plus the level steps,
                                        // rounded down: 50 + 2 * 20 = 90 returns 30.
                                        gameState.gold += (EnemyWaveManager.unitStats[selected[2]][1] + selected[7] * EnemyWaveManager.unitStats[selected[2]][2]) / 3;
                                        actionIndex = 0;
                                        selectedSlot = -1;
                                        setScreen(SCREEN_GAME);
                                        break;
                                    case 2:
                                        actionIndex = 0;
                                        selectedSlot = -1;
                                        setScreen(SCREEN_GAME);
                                        break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4:
                        // Heroes cannot use button 0, so for them left wraps from 1 to 2. Right
                        // cycles 0 to 2 for all units, and drawLevelPanel moves a hero's selection
                        // from 0 to 1 unless selectedOption is 2.
                        if (actionIndex > (towerKind == 2 ? 1 : 0)) {
                            actionIndex--;
                        } else {
                            actionIndex = 2;
                        }
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        actionIndex++;
                        actionIndex %= 3;
                        break;
                }
                break;
            case SCREEN_STORY:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // The right soft key skips the story.
                        setScreen(SCREEN_LOADING);
                        break;
                }
                break;
            case SCREEN_QUIT_CONFIRM:
                switch (keyCode) {
                    // In mode 0, the right soft key goes to the title and the left one, under the
                    // Yes label, goes to phone entry for the score upload. In mode 1, right
                    // returns to play and left goes to the title.
                    case KEY_SOFT_RIGHT:
                        if (gameMode == 0) {
                            setScreen(SCREEN_TO_TITLE);
                        } else setScreen(SCREEN_GAME);
                        break;
                    case KEY_SOFT_LEFT:
                        if (gameMode == 0) {
                            setScreen(SCREEN_PHONE_ENTRY);
                        } else setScreen(SCREEN_TO_TITLE);
                        break;
                }
                break;
            case SCREEN_MAP_SELECT:
                switch (keyCode) {
                    // Going back to the title resets the stage and the menu row.
                    case KEY_SOFT_RIGHT:
                        textScrollY = 0;
                        menuIndex = 0;
                        EnemyWaveManager.stage = 0;
                        setScreen(SCREEN_TITLE);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        textScrollY = 0;
                        // Starting a map builds the digit rects first. Mode 0 sets 500 gold and
                        // loads. Mode 1 shows the story before stage 0 and loads directly for
                        // later stages.
                        initSpriteRects();
                        if (gameMode == 0) {
                            gameState.gold = 500;
                            setScreen(SCREEN_LOADING);
                        } else {
                            if (EnemyWaveManager.stage == 0) {
                                setScreen(SCREEN_STORY);
                            } else setScreen(SCREEN_LOADING);
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        // Mode 0 cycles stages 0 to 4; mode 1 cycles 0 to unlockedStage.
                        switch (gameMode) {
                            case 0:
                                textScrollY = 0;
                                if (EnemyWaveManager.stage < 4)
                                    EnemyWaveManager.stage++;
                                else
                                    EnemyWaveManager.stage = 0;
                                break;
                            case 1:
                                if (EnemyWaveManager.stage < gameState.unlockedStage)
                                    EnemyWaveManager.stage++;
                                else
                                    EnemyWaveManager.stage = 0;
                                break;
                        }
                        break;
                    case KEY_UP:
                    case KEY_2:
                        switch (gameMode) {
                            case 0:
                                textScrollY = 0;
                                if (EnemyWaveManager.stage > 0)
                                    EnemyWaveManager.stage--;
                                else
                                    EnemyWaveManager.stage = 4;
                                break;
                            case 1:
                                textScrollY = 0;
                                if (EnemyWaveManager.stage > 0)
                                    EnemyWaveManager.stage--;
                                else
                                    EnemyWaveManager.stage = gameState.unlockedStage;
                                break;
                        }
                        break;
                }
                break;
            case SCREEN_PHONE_ENTRY:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // The right soft key deletes the last digit by clearing the slot before
                        // the first empty one. If that was the first slot, or nothing was entered,
                        // the screen falls back to the upload prompt. With all 11 slots full it
                        // clears the last one.
                        for (int i = 1; i < phoneDigits.length; i++) {
                            if (phoneDigits[i] == -1) {
                                phoneDigits[i - 1] = -1;
                                if (i == 1)
                                    setScreen(SCREEN_UPLOAD_PROMPT);
                                return;
                            }
                        }
                        phoneDigits[10] = -1;
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                        // Sending works only with all 11 digits entered; setting connected starts
                        // the upload sequence in drawPhoneDialog.
                        for (int i = 0; i < phoneDigits.length; i++) 
                            if (phoneDigits[i] == -1) 
                                return;
                        connected = true;
                        break;
                    case KEY_0:
                        addPhoneDigit(0);
                        break;
                    case KEY_1:
                        addPhoneDigit(1);
                        break;
                    case KEY_2:
                        addPhoneDigit(2);
                        break;
                    case KEY_3:
                        addPhoneDigit(3);
                        break;
                    case KEY_4:
                        addPhoneDigit(4);
                        break;
                    case KEY_5:
                        addPhoneDigit(5);
                        break;
                    case KEY_6:
                        addPhoneDigit(6);
                        break;
                    case KEY_7:
                        addPhoneDigit(7);
                        break;
                    case KEY_8:
                        addPhoneDigit(8);
                        break;
                    case KEY_9:
                        addPhoneDigit(9);
                        break;
                }
                break;
            case SCREEN_RECORDS:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // While an upload runs, connected stays set and the right soft key does
                        // nothing.
                        if (!connected)
                            setScreen(SCREEN_TO_TITLE);
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        if (screenFrame < pageCount - 1)
                            screenFrame++;
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (screenFrame > 0)
                            screenFrame--;
                        break;
                }
                break;
            case SCREEN_UPLOAD_PROMPT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        if (!connected)
                            setScreen(SCREEN_TO_TITLE);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // Agreeing sets connected, and drawUploadPrompt switches to phone entry on
                        // its next frame.
                        secretCode = "HL";
                        connected = true;
                        break;
                }
                break;
        }
    }

    /**
     * Any key release stops cursor movement, whichever key it was.
     */
    public void keyReleased(int keyCode) {
        moveDirection = -1;
    }

    /**
     * Draws the frame's queue in sorted order and empties it by zeroing the count, so every screen
     * must queue its entries again each frame.
     */
    private void flushDrawQueue(Graphics g) {
        sortDrawQueue();
        for (int i = 0; i < SpriteRenderer.drawOrderCount; i++) {
            SpriteRenderer.drawSprite(g, SpriteRenderer.drawOrder[i]);
        }
        SpriteRenderer.drawOrderCount = 0;
    }

    // Insertion sort of the queued sprites by their sort key
    private void sortDrawQueue() {
        // Entries move up only when their lifetime is strictly lower, so equal values keep the
        // order they were queued in. Lower values are drawn first and end up underneath: a queue
        // with values 5, 2, 5 is drawn as 2, 5, 5, with the two 5s in their original order.
        int i, j, item;
        for (i = 1; i < SpriteRenderer.drawOrderCount; i++) {
            if (SpriteRenderer.lifetime[SpriteRenderer.drawOrder[i]] < SpriteRenderer.lifetime[SpriteRenderer.drawOrder[i - 1]]) {
                item = SpriteRenderer.drawOrder[i];
                j = i - 1;
                do {
                    SpriteRenderer.drawOrder[j + 1] = SpriteRenderer.drawOrder[j];
                } while (--j >= 0 && SpriteRenderer.lifetime[item] < SpriteRenderer.lifetime[SpriteRenderer.drawOrder[j]]);
                SpriteRenderer.drawOrder[j + 1] = item;
            }
        }
    }

    /**
     * Called when the canvas becomes visible; music resumes only if soundOn is set.
     */
    public void showNotify() {
        if (soundOn) {
            if (musicPlayer == null)
                musicPlayer = new MusicPlayer();
            musicPlayer.play(0);
        } else {
            if (musicPlayer != null)
                musicPlayer.stop();
            musicPlayer = null;
        }
    }

    /**
     * When the canvas is hidden, the music stops and a running game is switched to pause, so
     * returning shows the pause screen.
     */
    public void hideNotify() {
        if (musicPlayer != null)
            musicPlayer.stop();
        musicPlayer = null;
        if (currentScreen == SCREEN_GAME)
            setScreen(SCREEN_PAUSE);
    }

    /**
     * The caller advances loadingStep once per frame. Step 0 loads the save and builds the panel
     * rect tables, step 1 clears selection state, steps 2 to 5 do nothing and step 6 reports
     * completion, so loading takes seven frames.
     */
    byte loadingStep;
    public boolean stepLoading() {
        switch (loadingStep) {
            case 0:
                EnemyWaveManager.waveIndex = 0;
                gameState.loadGame();
                // Five 28 by 35 portraits side by side; the build and upgrade panels pick rect 0
                // for a base, 3 for a tower and 4 for a hero.
                buttonSpriteRects =
                    new byte[][] {
                        {
                            0, 0, 28, 35
                        },
                        {
                            28, 0, 28, 35
                        },
                        {
                            56, 0, 28, 35
                        },
                        {
                            84, 0, 28, 35
                        },
                        {
                            112, 0, 28, 35
                        }
                };
                // One rect per race; its length of 8 is the wraparound used for race selection.
                towerSpriteRects =
                    new byte[][]{
                        {
                            0, 0, 28, 38
                        },
                        {
                            28, 0, 28, 38
                        },
                        {
                            56, 0, 28, 38
                        },
                        {
                            84, 0, 28, 38
                        },
                        {
                            0, 38, 28, 37
                        },
                        {
                            28, 38, 28, 38
                        },
                        {
                            56, 38, 28, 38
                        },
                        {
                            84, 38, 28, 38
                        }
                    };
                spriteOrder =
                    new byte[][]{
                        {
                            0, 48, 7, 7
                        },
                        {
                            8, 48, 7, 7
                        },
                        {
                            16, 48, 7, 7
                        }
                };
                break;
            case 1: 
                // Clears selection and bonus state, so each load starts from the first race and
                // the default menus.
                gameState.pendingUnit = null;
                selectedTower = 0;
                selectedOption = 0;
                focusArea = 0;
                moveDirection = 0;
                actionIndex = 0;
                hoverIndex = 0;
                scrollOffset = 0;
                menuIndex = 0;
                battleTimer = 0;
                gameState.canSpawn = false;
                break;
            case 6:
                return true;
        }
        return false;
    }

    /**
     * Draws a bar loadingStep * 176 / 6 pixels wide, 88 at step 3, and advances one step per frame
     * until stepLoading returns true. It then asks about sound.
     */
    public void drawStartupLoading() {
        SpriteRenderer.addRect((byte) 1, 0 + TileMapView.cameraX, 0 + TileMapView.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 10);
        SpriteRenderer.addRect((byte) 1, TileMapView.cameraX, SCREEN_HEIGHT + TileMapView.cameraY - 15, loadingStep * SCREEN_WIDTH / 6, 1, true, 20, 0xff0000, 11);
        if (stepLoading()) {
            loadingStep = 0;
            setScreen(SCREEN_SOUND_PROMPT);
        } else loadingStep++;
    }

    public void drawSoundPrompt(Graphics g) {
        drawBackground(0);
        SpriteRenderer.addText((byte) 4, "Нужен звук?", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 33, 0xffffff, 50);
        SpriteRenderer.addText((byte) 4, "Да", 10, SCREEN_HEIGHT - 15, 33, 0xffffff, 50);
        SpriteRenderer.addText((byte) 4, "Нет  ", SCREEN_WIDTH - 10, SCREEN_HEIGHT - 15, 33, 0xffffff, 50);
    }

    /**
     * Digit glyph rects indexed by digit value: 1 to 9 sit at x 8 to 56 in 6-pixel steps and 0
     * sits at x 62, with the two sets on rows 48 and 58.
     */
    public void initSpriteRects() {
        digitRects = new short[][] 
                { { 62, 48, 6, 8 }, { 8, 48, 6, 8 }, { 14, 48, 6, 8 }, { 20, 48, 6, 8 }, { 26, 48, 6, 8 }, { 32, 48, 6, 8 }, { 38, 48, 6, 8 }, { 44, 48, 6, 8 }, { 50, 48, 6, 8 }, { 56, 48, 6, 8 } };
        digitRectsSmall = new short[][] 
                { { 62, 58, 6, 8 }, { 8, 58, 6, 8 }, { 14, 58, 6, 8 }, { 20, 58, 6, 8 }, { 26, 58, 6, 8 }, { 32, 58, 6, 8 }, { 38, 58, 6, 8 }, { 44, 58, 6, 8 }, { 50, 58, 6, 8 }, { 56, 58, 6, 8 } };
    }

    /**
     * Same stepping as drawStartupLoading, with the camera reset first; on completion it opens the
     * title instead of the sound prompt.
     */
    public void drawLoadingToTitle() {
        TileMapView.setCamera(0, 0);
        SpriteRenderer.addRect((byte) 1, TileMapView.cameraX, TileMapView.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 10);
        SpriteRenderer.addRect((byte) 1, TileMapView.cameraX, SCREEN_HEIGHT + TileMapView.cameraY - 15, loadingStep * SCREEN_WIDTH / 6, 1, true, 20, 0xff0000, 11);
        if (stepLoading()) {
            loadingStep = 0;
            setScreen(SCREEN_TITLE);
        } else loadingStep++;
    }

    /**
     * True only when view.isSolidAt holds at the cursor and one tile right, down and diagonally,
     * and no unit is under the cursor.
     */
    public boolean isCellFree() {
        if (EnemyWaveManager.view.isSolidAt(cursorX, cursorY) && EnemyWaveManager.view.isSolidAt(cursorX + TileMapView.tileWidth, cursorY) && EnemyWaveManager.view.isSolidAt(cursorX, cursorY + TileMapView.tileHeight) && EnemyWaveManager.view.isSolidAt(cursorX + TileMapView.tileWidth, cursorY + TileMapView.tileHeight) && gameState.findUnitAt() == -1)
            return true;
        else
            return false;
    } 

    /**
     * Moves the cursor once per frame in the held direction, keeps the camera on it and queues its
     * sprite. On the buy screen the cursor is two 32-pixel brackets whose source column depends on
     * isCellFree; elsewhere it is two 16-pixel halves. Even and odd tickCount frames swap images
     * and shift the halves by a pixel, which makes the cursor pulse.
     */
    public void drawCursor() {
        int cursorLayer = 2001;
        moveCursor();
        EnemyWaveManager.view.updateCamera(cursorX, cursorY);
        gameState.findUnitAt();
        if (currentScreen == SCREEN_BUY_TOWER) {
            if (isCellFree()) {
                if (tickCount % 2 == 0) {
                    SpriteRenderer.addImageRegion(0x32, (int) cursorX, (int) cursorY, 7, 0, 7, 32, 20, (byte) 0, cursorLayer);
                    SpriteRenderer.addImageRegion(0x32, (int) cursorX + 25, (int) cursorY, 7, 0, 7, 32, 20, (byte) 1, cursorLayer);
                } else {
                    SpriteRenderer.addImageRegion(0x32, (int) cursorX + 1, (int) cursorY, 14, 0, 7, 32, 20, (byte) 0, cursorLayer);
                    SpriteRenderer.addImageRegion(0x32, (int) cursorX + 24, (int) cursorY, 14, 0, 7, 32, 20, (byte) 1, cursorLayer);
                }
            } else {
                if (tickCount % 2 == 0) {
                    SpriteRenderer.addImageRegion(0x32, (int) cursorX, (int) cursorY, 21, 0, 7, 32, 20, (byte) 0, cursorLayer);
                    SpriteRenderer.addImageRegion(0x32, (int) cursorX + 25, (int) cursorY, 21, 0, 7, 32, 20, (byte) 1, cursorLayer);
                } else {
                    SpriteRenderer.addImageRegion(0x32, (int) cursorX + 1, (int) cursorY, 28, 0, 7, 32, 20, (byte) 0, cursorLayer);
                    SpriteRenderer.addImageRegion(0x32, (int) cursorX + 24, (int) cursorY, 28, 0, 7, 32, 20, (byte) 1, cursorLayer);
                }
            }
        } else {
            if (tickCount % 2 == 0) {
                SpriteRenderer.addImageRegion(0x32, (int) cursorX, (int) cursorY, 0, 0, 7, 16, 20, (byte) 0, cursorLayer);
                SpriteRenderer.addImageRegion(0x32, (int) cursorX + 9, (int) cursorY, 0, 0, 7, 16, 20, (byte) 1, cursorLayer);
            } else {
                SpriteRenderer.addImageRegion(0x32, (int) cursorX + 1, (int) cursorY + 1, 0, 18, 7, 14, 20, (byte) 0, cursorLayer);
                SpriteRenderer.addImageRegion(0x32, (int) cursorX + 8, (int) cursorY + 1, 0, 18, 7, 14, 20, (byte) 1, cursorLayer);
            }
        }
    }

    /**
     * Steps are 16 pixels, bounded by the map size in tiles times 16: with mapSize[0] = 11 the
     * cursor can reach x 160 but not 176. Moving up or left stops once the value is 0.
     */
    public void moveCursor() {
        switch (moveDirection) {
            case 0: 
                if (cursorY > 0)
                    cursorY -= 0x10;
                break;
            case 1: 
                if (cursorY + 0x10 < TileMapView.mapSize[1] * 0x10)
                    cursorY += 0x10;
                break;
            case 2: 
                if (cursorX > 0)
                    cursorX -= 0x10;
                break;
            case 3: 
                if (cursorX + 0x10 < TileMapView.mapSize[0] * 0x10)
                    cursorX += 0x10;
                break;
        }
    }

    byte hoverIndex;
    byte scrollOffset;
    /**
     * Upgrade panel state. selectedSlot is -1 when nothing is chosen. towerKind is set by
     * drawLevelPanel for the unit under the cursor.
     */
    int selectedSlot = -1;
    int towerKind;
    /**
     * Shared scroll offset for drawWrappedLines. Key handlers zero it when the selection changes,
     * so the text scrolls from the start.
     */
    int textScrollY = 0;
    /**
     * For each race, the names of the base, tower and hero rows, indexed by selectedOption.
     */
    String towerNames[][] = { 
        { "Варвар", "Башня", "Герой" },
        { "Гигант", "Башня", "Герой" },
        { "Эльф", "Башня", "Герой" },
        { "Астрал", "Башня", "Герой" },
        { "Гном", "Башня", "Герой" },
        { "Бык", "Башня", "Герой" },
        { "Призрак", "Башня", "Герой" },
        { "Вор", "Башня", "Герой" }
    };
    /**
     * Indexed by race and shown scrolling in the build panel's race view.
     */
    String towerSkillNames[] = {
        "Физич. атака",
        "Оглушает врага",
        "Травит ядом",
        "Больше денег",
        "Атака огнём",
        "Атака льдом",
        "Замедляет врага",
        "Скоростная атака"
    };
    /**
     * Indexed by EnemyWaveManager.stage on the map screen.
     */
    String mapNames[] = {
            "Ледяная земля",
            "Лесная  долина",
            "Прерия",
            "Горы",
            "Разлом"
    };
    /**
     * Indexed by hero type minus 16 in the upgrade panel.
     */
    String skillDescriptions[] = {
            "Усилит урон у всех башен в своей зоне.",
            "Замедляет врага в своей зоне",
            "Урон по всей карте",
            "Увеличит скорость стрельбы башен в своей зоне.",
            "Больше денег за врага в своей зоне",
            "Замедляет врага на 50% в своей зоне.",
            "Атака на группу врагов",
            "Повысит скорость у башен в своей зоне"
    };

    /**
     * Built in stepLoading, so the panels must not be drawn before the first load.
     */
    byte towerSpriteRects[][];
    byte buttonSpriteRects[][];
    byte spriteOrder[][];
    short digitRects[][];
    short digitRectsSmall[][];

    /**
     * With focus on the race list, it shows the race's skill, portrait and the three buyable rows
     * with prices. With focus on the option list, it shows the chosen unit's stat boxes and the
     * buy and back buttons.
     */
    public void drawTowerPanel(Graphics g) {
        int sprMenuId = 3000;
        SpriteRenderer.addImage(0x43, (int) TileMapView.cameraX, (int) TileMapView.cameraY, 20, (byte) 0, sprMenuId);
        if (focusArea == 0) {
            drawWrappedLines(
                towerSkillNames[selectedTower],
                TileMapView.cameraX + 64,
                TileMapView.cameraY + 69,
                0x28, 6, 20,
                sprMenuId + 1, 2, 0
            );
            // In mode 1, except on stage 4, a locked portrait is drawn first and the normal one is
            // added over it only for unlocked races.
            if (gameMode == 1) {
                if (EnemyWaveManager.stage != 4) {
                    SpriteRenderer.addByteRegion(0x59, (int) TileMapView.cameraX + 26, (int) TileMapView.cameraY + 27, (byte[]) towerSpriteRects[selectedTower], 20, (byte) 0, sprMenuId);
                    for (int i = 0; i < gameState.unlockedTowers.length; i++) {
                        if (selectedTower == gameState.unlockedTowers[i]) {
                            SpriteRenderer.addByteRegion(0x14, (int) TileMapView.cameraX + 26, (int) TileMapView.cameraY + 27, (byte[]) towerSpriteRects[selectedTower], 20, (byte) 0, sprMenuId);
                        }
                    }
                } else SpriteRenderer.addByteRegion(0x14, (int) TileMapView.cameraX + 26, (int) TileMapView.cameraY + 27, (byte[]) towerSpriteRects[selectedTower], 20, (byte) 0, sprMenuId);
            } else {
                SpriteRenderer.addByteRegion(0x14, (int) TileMapView.cameraX + 26, (int) TileMapView.cameraY + 27, (byte[]) towerSpriteRects[selectedTower], 20, (byte) 0, sprMenuId);
            }
            for (int i = 0; i < 3; i++) {
                // Rows sit 0, 23 and 60 pixels below y 95, because the factor is 0, 23 or 30 for i
                // 0, 1 and 2. Their portrait rects are 0, 3 and 4 for base, tower and hero.
                SpriteRenderer.addByteRegion(0x44, (int) TileMapView.cameraX + 20, (int) TileMapView.cameraY + 95 + i * (i == 1 ? 23 : (i == 2 ? 30 : 0)), (byte[]) buttonSpriteRects[i == 0 ? i : i + 2], 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x45, (int) TileMapView.cameraX + 80, (int) TileMapView.cameraY + 108 + i * 30, 0, 0, 72, 21, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x45, (int) TileMapView.cameraX + 87, (int) TileMapView.cameraY + 113 + i * 30, 0, 21, 24, 11, 20, (byte) 0, sprMenuId);
                // Row i reads the base (+8), tower (+0) or hero (+16) stats. Column 5 is shown in
                // the large digits when the tested entry is non-zero; otherwise column 7 is shown
                // in the small digits.
                short cost = 0;
                if (EnemyWaveManager.unitStats[selectedTower + i * 8][5] != 0) {
                    if (i == 0)
                        cost = EnemyWaveManager.unitStats[selectedTower + 8][5];
                    else if (i == 1)
                        cost = EnemyWaveManager.unitStats[selectedTower][5];
                    else 
                        cost = EnemyWaveManager.unitStats[selectedTower + 16][5];
                    gameState.drawText(cost, TileMapView.cameraX + 138, TileMapView.cameraY + 124 + i * 30, digitRects, 70, sprMenuId);
                } else {
                    if (i == 0)
                        cost = EnemyWaveManager.unitStats[selectedTower + 8][7];
                    else if (i == 1)
                        cost = EnemyWaveManager.unitStats[selectedTower][7];
                    else 
                        cost = EnemyWaveManager.unitStats[selectedTower + 16][7];
                    gameState.drawText(cost, TileMapView.cameraX + 138, TileMapView.cameraY + 124 + i * 30, digitRectsSmall, 70, sprMenuId);
                }
            }
        } else {        
            // Five stat boxes in two columns, where box i shows column state[i] of the stats. Box
            // 0 shows column 5 or 7, box 1 the price in column 1, box 2 column 9, box 3 the price
            // divided by 3, and box 4 column 11.
            short menuItemRects[][] = {
                { 15, 98 },
                { 87, 98 },
                { 15, 119 },
                { 87, 119 },
                { 15, 140 }
            };
            byte skillOffsets[][] = {
                { 0, 21, 24, 11 },
                { 0, 32, 24, 11 },
                { 25, 21, 24, 11 },
                { 29, 32, 24, 11 },
                { 50, 21, 24, 11 }
            };
            byte state[] = null;
            // The portrait rect depends on selectedOption and the base stage. Above stage 2, a
            // second portrait using rects 0, 3 and 4 is drawn over the first.
            if (gameState.baseStages[selectedTower] <= 1) {                
                SpriteRenderer.addByteRegion(0x44, (int) TileMapView.cameraX + 26, (int) TileMapView.cameraY + 27, (byte[]) buttonSpriteRects[selectedOption], 20, (byte) 0, sprMenuId);
            } else if (gameState.baseStages[selectedTower] > 1) {
                SpriteRenderer.addByteRegion(0x44, (int) TileMapView.cameraX + 26, (int) TileMapView.cameraY + 27, (byte[]) buttonSpriteRects[selectedOption == 1 ? selectedOption + 2 : selectedOption], 20, (byte) 0, sprMenuId);
                if (gameState.baseStages[selectedTower] > 2) {
                    SpriteRenderer.addByteRegion(0x44, (int) TileMapView.cameraX + 26, (int) TileMapView.cameraY + 27, (byte[]) buttonSpriteRects[selectedOption == 0 ? selectedOption : selectedOption + 2], 20, (byte) 0, sprMenuId);
                }
            }
            for (int i = 0; i < menuItemRects.length; i++) {
                SpriteRenderer.addImageRegion(0x45, (int) TileMapView.cameraX + menuItemRects[i][0], (int) TileMapView.cameraY + menuItemRects[i][1], 0, 0, 72, 21, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addByteRegion(0x45, (int) TileMapView.cameraX + menuItemRects[i][0] + 6, (int) TileMapView.cameraY + menuItemRects[i][1] + 5, (byte[]) skillOffsets[i], 20, (byte) 0, sprMenuId);
                if (EnemyWaveManager.unitStats[selectedTower + selectedOption * 8][5] != 0)
                    state = new byte[] { 5, 1, 9, 1, 11 };
                else
                    state = new byte[] { 7, 1, 9, 1, 11 };
                // Box 3 shows a third of the price, which is what selling a unit at level 0
                // returns.
                if (selectedOption == 0) {
                    drawTextLines(
                        towerNames[selectedTower][0],
                        TileMapView.cameraX + 64,
                        TileMapView.cameraY + 69,
                        0, 2001, 6
                    );
                    gameState.drawText(i == 3 ? ((int) EnemyWaveManager.unitStats[selectedTower + 8][state[i]]) / 3 : EnemyWaveManager.unitStats[selectedTower + 8][state[i]], TileMapView.cameraX + 48 + menuItemRects[i][0], TileMapView.cameraY + 15 + menuItemRects[i][1], digitRects, 70, sprMenuId);
                } else if (selectedOption == 1) {
                    drawTextLines(
                        towerNames[selectedTower][1],
                        TileMapView.cameraX + 64,
                        TileMapView.cameraY + 69,
                        0, 2001, 6
                    );
                    gameState.drawText(i == 3 ? ((int) EnemyWaveManager.unitStats[selectedTower][state[i]]) / 3 : EnemyWaveManager.unitStats[selectedTower][state[i]], TileMapView.cameraX + 48 + menuItemRects[i][0], TileMapView.cameraY + 15 + menuItemRects[i][1], digitRects, 70, sprMenuId);
                } else {
                    drawTextLines(
                        towerNames[selectedTower][2],
                        TileMapView.cameraX + 64,
                        TileMapView.cameraY + 69,
                        0, 2001, 6
                    );
                    
                    gameState.drawText(i == 3 ? ((int) EnemyWaveManager.unitStats[selectedTower + 16][state[i]]) / 3 : EnemyWaveManager.unitStats[selectedTower + 16][state[i]], TileMapView.cameraX + 48 + menuItemRects[i][0], TileMapView.cameraY + 15 + menuItemRects[i][1], digitRects, 70, sprMenuId);
                }
            }
            // The two buttons swap their highlight with actionIndex: 0 highlights the left button,
            // which keyPressed treats as buy, and 1 highlights the right one, Back.
            if (actionIndex == 0) {
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 24, (int) TileMapView.cameraY + 170, 0, 24, 42, 23, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 112, (int) TileMapView.cameraY + 170, 86, 24, 42, 23, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 33, (int) TileMapView.cameraY + 175, 0, 0, 22, 11, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 121, (int) TileMapView.cameraY + 175, 70, 12, 22, 11, 20, (byte) 0, sprMenuId);
            } else {
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 112, (int) TileMapView.cameraY + 170, 0, 24, 42, 23, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 24, (int) TileMapView.cameraY + 170, 86, 24, 42, 23, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 33, (int) TileMapView.cameraY + 175, 0, 12, 22, 11, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 121, (int) TileMapView.cameraY + 175, 70, 0, 22, 11, 20, (byte) 0, sprMenuId);
            }
        }
    }

    /**
     * Finds the unit under the cursor and shows its level, a hero's skill text, its portrait and
     * five stat boxes scaled by its level, followed by the upgrade, sell and close buttons.
     */
    public void drawLevelPanel() {
        int sprMenuId = 3000;
        SpriteRenderer.addImage(0x43, (int) TileMapView.cameraX, (int) TileMapView.cameraY, 20, (byte) 0, sprMenuId);
        short menuItemRects[][] = {
            { 15, 98 },
            { 87, 98 },
            { 15, 119 },
            { 87, 119 },
            { 15, 140 }
        };
        byte skillOffsets[][] = {
            { 0, 21, 24, 11 },
            { 0, 32, 24, 11 },
            { 25, 21, 24, 11 },
            { 29, 32, 24, 11 },
            { 50, 21, 24, 11 }
        };
        
        byte state[] = null;
        int[] unit = null;
        int size = EnemyWaveManager.units.size();
        for (int index = size - 1; index >= 0; index--) {
            unit = (int[]) EnemyWaveManager.units.elementAt(index);
            if (index == gameState.findUnitAt()) {
                // The level is stored from 0 and shown from 1, drawn twice a pixel apart for a
                // shadow.
                SpriteRenderer.addText((byte) 4, "уровень: " + (unit[7] + 1), TileMapView.cameraX + 65, TileMapView.cameraY + 25, 20, 0, sprMenuId);
                SpriteRenderer.addText((byte) 4, "уровень: " + (unit[7] + 1), TileMapView.cameraX + 64, TileMapView.cameraY + 24, 20, 0xff0000, sprMenuId);
                if (unit[2] >= 16) {
                    drawWrappedLines(
                        skillDescriptions[unit[2] - 16],
                        TileMapView.cameraX + 65,
                        TileMapView.cameraY + 69,
                        30, 6, 20,
                        sprMenuId + 1, 2, 0
                    );
                }
                // 0 - base, 1 - tower, 2 - hero
                if (unit[2] >= 8 && unit[2] < 16)
                    towerKind = 0;
                if (unit[2] < 8)
                    towerKind = 1;
                if (unit[2] >= 16)
                    towerKind = 2;
                for (int i = 0; i < menuItemRects.length; i++) {
                    SpriteRenderer.addImageRegion(0x45, (int) TileMapView.cameraX + menuItemRects[i][0], (int) TileMapView.cameraY + menuItemRects[i][1], 0, 0, 72, 21, 20, (byte) 0, sprMenuId);
                    SpriteRenderer.addByteRegion(0x45, (int) TileMapView.cameraX + menuItemRects[i][0] + 6, (int) TileMapView.cameraY + menuItemRects[i][1] + 5, (byte[]) skillOffsets[i], 20, (byte) 0, sprMenuId);
                    if (EnemyWaveManager.unitStats[unit[2]][5] != 0)
                        state = new byte[] { 5, 1, 9, 1, 11 };
                    else
                        state = new byte[] { 7, 1, 9, 1, 11 };
                    if (unit[2] >= 16) {
                        // For heroes, boxes 1 and 3 show the flat price and a third of it. The
                        // other boxes use columns 5 or 7, 9 and 11, plus the level times the
                        // following column.
                        if (i == 3 || i == 1) {
                            gameState.drawText(i == 3 ? ((int) EnemyWaveManager.unitStats[unit[2]][state[i]]) / 3 : EnemyWaveManager.unitStats[unit[2]][state[i]], TileMapView.cameraX + 48 + menuItemRects[i][0], TileMapView.cameraY + 15 + menuItemRects[i][1], digitRects, 70, sprMenuId);
                        } else {
                            if (EnemyWaveManager.unitStats[unit[2]][5] != 0)
                                state = new byte[] { 5, 11, 9, 11, 11 };
                            else
                                state = new byte[] { 7, 11, 9, 11, 11 };
                            gameState.drawText(EnemyWaveManager.unitStats[unit[2]][state[i]] + unit[7] * EnemyWaveManager.unitStats[unit[2]][state[i] + 1], TileMapView.cameraX + 48 + menuItemRects[i][0], TileMapView.cameraY + 15 + menuItemRects[i][1], digitRects, 70, sprMenuId);
                        }
                    } else {
                        // For towers and bases, each box shows the base column plus the level
                        // times the next column. Box 1 uses level + 1, giving the next upgrade
                        // price; box 4 subtracts the steps; and box 3 shows the sell refund. With
                        // 50 and 20 at level 2, box 1 shows 110 and box 3 shows 30.
                        gameState.drawText(i == 3 ? (EnemyWaveManager.unitStats[unit[2]][state[i]] + unit[7] * EnemyWaveManager.unitStats[unit[2]][state[i] + 1]) / 3 : EnemyWaveManager.unitStats[unit[2]][state[i]] + (i == 1 ? unit[7] + 1 : (i == 4 ? -unit[7] : unit[7])) * EnemyWaveManager.unitStats[unit[2]][state[i] + 1], TileMapView.cameraX + 48 + menuItemRects[i][0], TileMapView.cameraY + 15 + menuItemRects[i][1], digitRects, 70, sprMenuId);
                        if (i != 1 && i != 3) {
                            // The per-level step is also shown in small digits, with a different
                            // marker image for box 4, whose value goes down as the level rises.
                            gameState.drawText(EnemyWaveManager.unitStats[unit[2]][state[i] + 1], TileMapView.cameraX + 60 + menuItemRects[i][0], TileMapView.cameraY + 15 + menuItemRects[i][1], digitRectsSmall, 70, sprMenuId);
                            if (i == 4) {
                                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 55 + menuItemRects[i][0], (int) TileMapView.cameraY + menuItemRects[i][1] + 11, 1, 52, 5, 1, 20, (byte) 0, sprMenuId);
                            } else {
                                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 55 + menuItemRects[i][0], (int) TileMapView.cameraY + menuItemRects[i][1] + 9, 1, 60, 5, 5, 20, (byte) 0, sprMenuId);
                            }
                        }

                    }
                }
            }
        }
        // Portrait by towerKind: rect 0 for a base, 3 for a tower, 4 for a hero. towerKind keeps
        // its last value when no unit is under the cursor.
        SpriteRenderer.addByteRegion(0x44, (int) TileMapView.cameraX + 26, (int) TileMapView.cameraY + 27, (byte[]) buttonSpriteRects[towerKind == 0 ? towerKind : towerKind + 2], 20, (byte) 0, sprMenuId);
        // Button 0 is upgrade, 1 sell and 2 close, matching the upgrade case in keyPressed, and
        // the highlighted image moves with actionIndex. When selectedOption is 2 and actionIndex
        // is 0 or 1, no buttons are queued.
        if (actionIndex == 0) {
            if (selectedOption == 2)
                return;
            if (towerKind == 2) {
                // Heroes cannot be upgraded, so the selection moves on
                actionIndex = 1;
            } else {
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 24, (int) TileMapView.cameraY + 170, 0, 24, 42, 23, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 33, (int) TileMapView.cameraY + 175, 24, 0, 22, 11, 20, (byte) 0, sprMenuId);
            }
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 68, (int) TileMapView.cameraY + 170, 86, 24, 42, 23, 20, (byte) 0, sprMenuId);
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 112, (int) TileMapView.cameraY + 170, 86, 24, 42, 23, 20, (byte) 0, sprMenuId);
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 77, (int) TileMapView.cameraY + 175, 48, 12, 22, 11, 20, (byte) 0, sprMenuId);
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 121, (int) TileMapView.cameraY + 175, 70, 12, 22, 11, 20, (byte) 0, sprMenuId);
            
        } else if (actionIndex == 1) {
            if (selectedOption == 2)
                return;
            if (towerKind != 2) {
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 24, (int) TileMapView.cameraY + 170, 86, 24, 42, 23, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 33, (int) TileMapView.cameraY + 175, 24, 12, 22, 11, 20, (byte) 0, sprMenuId);
            }
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 68, (int) TileMapView.cameraY + 170, 0, 24, 42, 23, 20, (byte) 0, sprMenuId);
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 112, (int) TileMapView.cameraY + 170, 86, 24, 42, 23, 20, (byte) 0, sprMenuId);
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 77, (int) TileMapView.cameraY + 175, 48, 0, 22, 11, 20, (byte) 0, sprMenuId);
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 121, (int) TileMapView.cameraY + 175, 70, 12, 22, 11, 20, (byte) 0, sprMenuId);
        } else {
            if (towerKind != 2) {
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 24, (int) TileMapView.cameraY + 170, 86, 24, 42, 23, 20, (byte) 0, sprMenuId);
                SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 33, (int) TileMapView.cameraY + 175, 24, 12, 22, 11, 20, (byte) 0, sprMenuId);
            }
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 112, (int) TileMapView.cameraY + 170, 0, 24, 42, 23, 20, (byte) 0, sprMenuId);
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 68, (int) TileMapView.cameraY + 170, 86, 24, 42, 23, 20, (byte) 0, sprMenuId);
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 77, (int) TileMapView.cameraY + 175, 48, 12, 22, 11, 20, (byte) 0, sprMenuId);
            SpriteRenderer.addImageRegion(0x46, (int) TileMapView.cameraX + 121, (int) TileMapView.cameraY + 175, 70, 0, 22, 11, 20, (byte) 0, sprMenuId);
        }
    }

    // Draws text in fixed-width chunks that scroll upwards inside an area of the given height
    public void drawWrappedLines(String str, int x, int y, int areaHeight, int lineWidth, int lineHeight, int layer, int scrollSpeed, int color) {
        int strLen = str.length();
        int lines = str.length() / lineWidth + 1;
        textScrollY -= scrollSpeed;
        for (int i = 0; i < lines; i++) {
            if (y + i * lineHeight + textScrollY >= y - areaHeight && i * lineHeight + textScrollY + lineHeight <= 0) {
                SpriteRenderer.addText(
                        (byte) 4,
                        str.substring(i * lineWidth, strLen < (i + 1) * lineWidth ? strLen : (i + 1) * lineWidth),
                        x,
                        y + i * lineHeight + textScrollY,
                        20,
                        color,
                        layer);
                // Once the last line is within 5 pixels of the band's top, the offset returns to 0
                // and the text starts over. For that map name this happens at -56, after 28 frames
                // at 2 pixels each.
                if (i == lines - 1 && y + i * lineHeight + textScrollY < y - areaHeight + 5)
                    textScrollY = 0;
            }
        }
    }

    /**
     * Splits str into chunkLength pieces drawn 18 pixels apart, starting 30 pixels above y. At
     * least one piece is always queued, even for an empty string. chunkLength must be positive, or
     * the loop does not end.
     */
    public void drawTextLines(String str, int x, int y, int color, int layer, int chunkLength) {
        int start = 0;
        int line = 0;
        int strLen = str.length();
        int end;
        do {
            end = Math.min(start + chunkLength, strLen);
            SpriteRenderer.addText(
                (byte) 4,
                str.substring(start, end),
                x,
                y + line * 18 - 30,
                20,
                color,
                layer);
            start = end;
            line++;
        } while (end < strLen);
    }

    /**
     * Width in pixels of s in the small font, used to right-align labels.
     */
    public static int measureText(String s) {
        return FONT_SMALL.charsWidth(s.toCharArray(), 0, s.length());
    }

    public int popupFrame = 0;
    public boolean popupActive;
    String popupText;
    public int popupDuration;

    /**
     * Starts or restarts the popup; a new message replaces any popup still showing.
     */
    public void showPopup(String text, int duration) {
        popupFrame = 0;
        popupActive = true;
        popupText = text;
        popupDuration = duration;
    }

    /**
     * The bar grows 7 pixels a frame to 21, holds for frames 3 to 7 while the text shows, then
     * shrinks to 0 at frame 10, staying centred on y. The popup turns off popupDuration frames
     * after it starts.
     */
    public void drawPopup(int x, int y) {
        int p = 3500;
        int barHeight = 7 * (popupFrame < 3 ? popupFrame : (popupFrame < 8 ? 3 : 10 - popupFrame));
        SpriteRenderer.addRect((byte) 1, x, y - barHeight / 2, 176, barHeight, true, 20, 0xe0c59f, p);
        SpriteRenderer.addRect((byte) 1, x - 1, y - barHeight / 2, 176 + 1, barHeight - 1, false, 20, 0x622b20, p);
        if (popupFrame >= 3 && popupFrame < 8)
            SpriteRenderer.addText((byte) 4, popupText, x + SCREEN_WIDTH / 2, y - 8, 17, 0, p);
        popupFrame++;
        if (popupFrame >= popupDuration) {
            popupActive = false;
            popupFrame = 0;
        }
    }

    /**
     * The story lines scroll up 2 pixels a frame from the bottom edge, 20 pixels apart. With 40
     * lines the screen ends after frame (208 + 800) / 2 + 10 = 514, when the last line is at 208 -
     * 1028 + 780 = -40, off the top. The image is then freed and loading starts.
     */
    private void drawStory() {
        SpriteRenderer.addImage(0x39, 0, 0, 20, (byte) 0, 0);
        SpriteRenderer.addImageRegion(0x39, 0, SCREEN_HEIGHT, 0, 194, 176, 26, 36, (byte) 0, 2);
        SpriteRenderer.addImageRegion(0x39, 0, 0, 0, 0, 176, 31, 20, (byte) 0, 2);
        // The skip label is drawn twice, a pixel apart, right-aligned with measureText.
        SpriteRenderer.addText((byte) 4, "Сброс", SCREEN_WIDTH - measureText("Сброс"), SCREEN_HEIGHT - 1, 36, 0, 3);
        SpriteRenderer.addText((byte) 4, "Сброс", SCREEN_WIDTH - measureText("Сброс") - 1, SCREEN_HEIGHT - 2, 36, 0xffffff, 3);
        for (int i = 0; i < storyLines.length; i++) {
            SpriteRenderer.addText((byte) 4, storyLines[i], SCREEN_WIDTH / 2, SCREEN_HEIGHT - screenFrame * 2 + i * 20, 17, 0xffffff, 1);
        }
        screenFrame++;
        if (screenFrame > (SCREEN_HEIGHT + storyLines.length * 20) / 2 + 10) {
            SpriteRenderer.clearImage(0x39);
            setScreen(SCREEN_LOADING);
        }
    }

    /**
     * Eleven digit slots filled left to right, with -1 marking an empty slot; the first empty slot
     * ends the entered number.
     */
    static byte phoneDigits[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Shows the kill count and the upload question. Once the player agrees and connected is set,
     * the next frame moves to phone entry.
     */
    public void drawUploadPrompt(Graphics g, int dx, int dy) {
        String[] items = {
            "Убито врагов: " + EnemyWaveManager.kills,
            "Загрузить на сервер",
            "чтобы сравнить результат?"
        };
        for (int i = 0; i < items.length; i++) {
            SpriteRenderer.addText((byte) 4, items[i], dx + SCREEN_WIDTH / 2, dy + 20 + i * 20, 16 | 1, 0xffff, 100);
        }
        if (connected)
            setScreen(SCREEN_PHONE_ENTRY);
    }

    static String recordName = "";
    static String secretCode = "a";
    static String secretKey = "n";
    String[] auxLines;

    /**
     * Shows the entry prompt and the digits typed so far, up to the first empty slot. While
     * connected, screenFrame steps through the upload. Frames 0 to 2 wait, 3 starts a
     * ScoreReporter with false, 4 waits for ScoreReporter.done, 6 starts one with true and 7 waits
     * again. Frame 5 and frames from 8 only count; at 20 connected and the digits are cleared and
     * the records open.
     */
    public void drawPhoneDialog(int dx, int dy) {
        int lineHeight = 17;
        String[] strings = {
                "Хотите сравнить свой",
                "рекорд с другими игроками?",
                "Только для Китая!",
            };
        String prompt = "Номер телефона (с 1):";
        for (int i = 0; i < strings.length; i++) {
            SpriteRenderer.addText((byte) 4, strings[i], dx + SCREEN_WIDTH / 2, dy + 5 + lineHeight * i, 17, 0xffffff, 11);
        }
        drawShadowedText(
            prompt,
            dx + 10,
            dy + 80,
            0x24, 10
        );
        // Digits are spaced by the width of '9' plus one pixel.
        int charWidth = FONT_SMALL.charWidth('9') + 1;
        for (int i = 0; i < phoneDigits.length; i++) {
            if (phoneDigits[i] != -1) {
                drawShadowedText(phoneDigits[i] + "", dx + 10 + charWidth * i, dy + 100, 0x24, 11);
            } else {
                if (tickCount % 2 == 0) {}
                break;
            }
        }
        drawSoftKeys("Отправить", "Сброс");

        if (connected) {
            SpriteRenderer.addRect((byte) 1, dx, dy, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 100);
            SpriteRenderer.addText((byte) 4, "Соединение...", SCREEN_WIDTH / 2 + dx, SCREEN_HEIGHT + dy - 40 - 40, 17, 0xf0f0ff, 100);

            if (screenFrame < 3)
                screenFrame++;
            else if (screenFrame == 3) {
                ScoreReporter syncManager = new ScoreReporter();
                syncManager.start(false);
                screenFrame++;
            } else if (screenFrame == 4) {
                if (ScoreReporter.done) {
                    screenFrame++;
                }
            } else if (screenFrame == 6) {
                ScoreReporter syncRecords = new ScoreReporter();
                syncRecords.start(true);
                screenFrame++;
            } else if (screenFrame == 7) {
                if (ScoreReporter.done) {
                    screenFrame++;
                }
            } else {
                screenFrame++;
                if (screenFrame == 20) {
                    connected = false;
                    setScreen(SCREEN_RECORDS);
                    phoneDigits = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                }
            }
        }
    }

    /**
     * Four copies shifted a pixel diagonally in 0xe10735 form an outline, and the white copy is
     * queued last.
     */
    public void drawShadowedText(String str, int x, int y, int anchor, int layer) {
        SpriteRenderer.addText((byte) 4, str, x + 1, y + 1, anchor, 0xe10735, layer);
        SpriteRenderer.addText((byte) 4, str, x - 1, y + 1, anchor, 0xe10735, layer);
        SpriteRenderer.addText((byte) 4, str, x + 1, y - 1, anchor, 0xe10735, layer);
        SpriteRenderer.addText((byte) 4, str, x - 1, y - 1, anchor, 0xe10735, layer);
        SpriteRenderer.addText((byte) 4, str, x, y, anchor, 0xffffff, layer);
    }

    // The phone number has to start with 1
    public void addPhoneDigit( int digit) {
        // The digit fills the first empty slot; with all 11 slots full it is ignored.
        for (int i = 0; i < phoneDigits.length; i++) {
            if (phoneDigits[i] == -1) {
                if (i == 0 && digit != 1) {
                    return;
                }
                phoneDigits[i] = (byte) digit;
                return;
            }
        }
    }

    /**
     * Shows four entries per page, which is two places, each taking three line heights for the
     * place number, the player and the score. Entry i belongs to place i / 2 + 1, and pages turn
     * with left and right through screenFrame. recordCount is recordNames.length when no entry is
     * null.
     */
    public void drawRecords(Graphics g, int dx, int dy) {
        g.setFont(FONT_SMALL);

        int lineHeight = 20, height = 4;
        int recordCount = 0;
        for (int i = 0; i < recordNames.length; i++) {
            if (recordNames[i] == null) {
                recordCount = i + 1;
                break;
            } else if (i == recordNames.length - 1) {
                recordCount = recordNames.length;
            }
        }
        // With all 20 entries this gives (20 - 1) / 4 + 1 = 5 pages.
        pageCount = (recordCount - 1) / height + 1;

        if (screenFrame >= pageCount || screenFrame < 0)
            screenFrame = (screenFrame + pageCount) % pageCount;
        int currentRecord = screenFrame * height;
        g.setFont(FONT_SMALL);

        for (int i = 0; i < height && (currentRecord + i) < recordCount; i++) {
            if (i % 2 == 0)
                SpriteRenderer.addText((byte) 4, "< " + ((currentRecord + i) / 2 + 1) + " место>", dx + 5, dy + 20 + (i / 2) * lineHeight * 3, 20, 0xffff, 100);
            SpriteRenderer.addText((byte) 4, (i % 2) == 0 ? ("Игрок: " + recordNames[currentRecord + i]) : ("Рекорд: " + recordNames[currentRecord + i]), dx + 5, dy + 20 + (i / 2) * lineHeight * 3 + ((i % 2) == 0 ? lineHeight : 2 * lineHeight), 20, 0xffff, 111);
        }

        if (screenFrame != 0) {
            SpriteRenderer.addText((byte) 4, "<<", 87 + dx, 203 + dy, 40, 0xffff, 111);
        }
        if (screenFrame != pageCount - 1) {
            SpriteRenderer.addText((byte) 4, ">>", 89 + dx, 203 + dy, 36, 0xffff, 111);
        }
    }
    
    /**
     * Joins the decimal values with no separator, so {1, -2} becomes "1-2", and prints each value
     * to System.out.
     */
    public static String bytesToString(byte b[]) {
        String str = "";
        for (int i = 0; i < b.length; i++) {
            System.out.println(Integer.toString(b[i]));
            str = str.concat(Integer.toString(b[i]));
        }
        return str;
    }

    /**
     * A null label is skipped; an empty string still queues an entry.
     */
    public void drawSoftKeys(String left, String right) {
        if (left != null) {
            SpriteRenderer.addText((byte) 4, left, 5 + TileMapView.cameraX, SCREEN_HEIGHT - 5 + TileMapView.cameraY, 36, 0xffffff, 50);
        }
        if (right != null) {
            SpriteRenderer.addText((byte) 4, right, SCREEN_WIDTH - 5 + TileMapView.cameraX, SCREEN_HEIGHT - 5 + TileMapView.cameraY, 40, 0xffffff, 50);
        }
    }

    /**
     * Accepts only the ASCII digits and '*'.
     */
    public static boolean isDigitOrStar(final char c) {
        char[] acceptChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*'};
        for (int i = 0; i < acceptChars.length; i++) {
            if (c == acceptChars[i]) {
                return true;
            }
        }
        return false;
    }

    // Splits the response into runs of digits and '*', one table entry per run
    public static void parseRecords(String str) {
        // "12*3,45" gives "12*3" and then "45". Parsing stops once 20 runs are stored, and slots
        // past the last run keep their earlier contents. A run still open at the end of the string
        // is stored after the loop.
        int i, index, st = 0;
        boolean search = false;
        for (i = 0, index = 0; i < str.length(); i++) {
            if (index > 19)
                return;
            if (!search && isDigitOrStar(str.charAt(i))) {
                st = i;
                search = true;
            }
            if (search && !isDigitOrStar(str.charAt(i))) {
                recordNames[index] = str.substring(st, i);
                index++;
                search = false;
            }
        }
        if (i > 0 && isDigitOrStar(str.charAt(i - 1))) {
            recordNames[index] = str.substring(st, i);
        }
    }

    /**
     * Scrolled by drawStory; the number of lines sets how long the story runs.
     */
    private static final String[] storyLines = {
            "Вторжение легиона",
            "Хаоса было",
            "предсказано.",
            "Сообщество Рас",
            "сплотилось в Союз",
            "людей и магии.",
            "Открытые порталы",
            "пораждали всё",
            "новые волны",
            "войск Хаоса.",
            "Власть",
            "Чёрной Магии",
            "обрушилась на",
            "все расы без",
            "исключения.",
            "От каждой был",
            "выдвинут самый",
            "лучший герой",
            "с богатым ",
            "военным",
            "прошлым.",
            "--------",
            "Легенда ",
            "начинается.",
            "Смерть или",
            "Хаос!",
            "Это зависит",
            "только от Вас",
            "и правильного",
            "выбора",
            "героев и",
            "героев и",
            "Монстры",
            "должны сгинуть",
            "от сплочения",
            "Людей и Магов.",
            "Битва",
            "будет яростной!",
            "перевёл на русский",
            "Nightowl"
    };
    
    /**
     * Twenty slots that drawRecords reads in pairs, an even index for the player and the next odd
     * index for the score, giving ten places; parseRecords fills them.
     */
    static String[] recordNames = new String[]{
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?",
            "?"
    };
}
