/*
 * Loads a tile map resource and draws its visible part, keeping a camera that follows a target
 * point. setLevel resets the view buffer and applies per-level start values on the game object and
 * GameCanvas. It then has loadMap read the grid and its label table and SpriteRenderer load the
 * matching images. Each frame, drawVisibleTiles repaints only the tile columns and rows the camera
 * newly exposed in an off-screen buffer that wraps in both directions, render copies the visible
 * window from it, and the level objects are queued. Camera position, map size and tile size are
 * static, so all instances share them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {
    /**
     * setLevel calls this before building the new buffer, so the old grid is dropped before a
     * second large allocation.
     */
    public void releaseTiles() {
        tiles = null;
        System.gc();
    }

    static final int ORIGIN = 0;

    static int viewWidth;
    static int viewHeight;
    /**
     * initBuffer sets both to CELL_SIZE, then loadMap overwrites them with the two size bytes from
     * the map file.
     */
    static byte tileWidth;
    static byte tileHeight;
    /**
     * Index 0 is the column count, index 1 the row count.
     */
    static int[] mapSize;
    /**
     * Parallel to labels, one entry per table entry read by loadMap; isSolidAt indexes it by a
     * tile's low six bits.
     */
    short[] spriteIds;
    String[] labels;

    static int cameraX;
    static int cameraY;
    /**
     * Tile bytes stored column by column: column c, row r is at c * mapSize[1] + r, and -1 marks
     * an empty cell.
     */
    byte[] tiles;
    byte level;
    /**
     * Each row holds x, y, a type code and a frame counter, as animateObjects reads them.
     */
    short[][] objects;
    EnemyWaveManager game;

    int halfViewWidth;
    /**
     * Vertical distance in pixels that updateCamera keeps between the top of the view and the
     * target.
     */
    int offsetY;

    public static final byte CELL_SIZE = 16;

    static {
        mapSize = new int[2];
    }

    public TileMapView(int width, int height, EnemyWaveManager game) {
        this.offsetY = 150;
        viewWidth = width;
        viewHeight = height;
        this.game = game;
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public void setLevel(int levelIndex) {
        // Order matters: initBuffer makes a fresh buffer and sets firstDraw so the next draw
        // repaints everything, and loadMap must precede loadMapImages because the labels come from
        // the map file. A level outside 0 to 4 skips the switch and keeps the previous camera,
        // cursor, towers and turn points.
        this.level = (byte) levelIndex;
        this.releaseTiles();
        this.initBuffer();
        switch (this.level) {
            case 0:
                setCamera(ORIGIN, ORIGIN);
                GameCanvas.cursorX = 32;
                GameCanvas.cursorY = 64;
                this.game.unlockedTowers = new byte[] { 0, 1 };
                this.objects = new short[][]{};
                this.game.turnPoints = new short[][]{{24, 168, 3}, {280, 160, 0}};
                break;
            case 1:
                setCamera(ORIGIN, ORIGIN);
                GameCanvas.cursorX = 64;
                GameCanvas.cursorY = 96;
                this.game.unlockedTowers = new byte[] { 4, 5 };
                this.objects = new short[][]{};
                this.game.turnPoints = new short[][]{{40, 248, 3}, {272, 240, 1}, {256, 408, 3}};
                break;
            case 2:
                setCamera(ORIGIN, ORIGIN);
                this.game.unlockedTowers = new byte[] { 0, 1, 2 };
                this.objects = new short[][]{};
                this.game.turnPoints = new short[][]{{40, 184, 3}, {520, 176, 0}};
                GameCanvas.cursorX = 64;
                GameCanvas.cursorY = 96;
                break;
            case 3:
                setCamera(ORIGIN, ORIGIN);
                GameCanvas.cursorX = 64;
                GameCanvas.cursorY = 96;
                this.game.unlockedTowers = new byte[] { 4, 5, 6 };
                this.objects = new short[][]{};
                this.game.turnPoints = new short[][]{{40, 168, 3}, {208, 160, 1}, {192, 424, 3}};
                break;
            case 4:
                GameCanvas.cursorX = 528;
                GameCanvas.cursorY = 96;
                // Level 4 starts scrolled right, at x = 176 * 2 + 48 = 400.
                setCamera(176 * 2 + 48, ORIGIN);
                this.game.unlockedTowers = new byte[] {};
                this.objects = new short[][]{};
                this.game.turnPoints = new short[][]{{520, 208, 2}, {296, 200, 1}, {300, 428, 2}};
                break;
        }
        this.loadMap("map" + levelIndex + "");
        SpriteRenderer.loadMapImages(this.labels, 1);
    }

    public void drawTiles() {
        // Column-major index of the top-left visible tile; e.g. 16-pixel tiles, 20 rows and camera
        // (48, 32) give 3 * 20 + 2 = 62.
        int startIndex = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
        int cols = viewWidth / tileWidth + 2;
        int rows = viewHeight / tileHeight + 2;
        for (int col = 0; col < cols; col++) {
            int rowStart = startIndex + col * mapSize[1];
            for (int index = rowStart; index < rowStart + rows; index++) {
                if (index < this.tiles.length && index >= 0
                        && this.tiles[index] != -1) {
                    int tileIndex = getTileIndex(this.tiles[index]);
                    // index / mapSize[1] is the column and index % mapSize[1] the row; the
                    // column-derived value goes in addImageRegion's second argument, the
                    // row-derived one in its third.
                    int py = index / mapSize[1] * tileHeight;
                    int px = index % mapSize[1] * tileWidth;
                    int variant = 0;
                    switch (getTileVariant(this.tiles[index])) {
                        case 0:
                            variant = 0;
                            break;
                        case 1:
                            variant = 1;
                            break;
                        case 2:
                            variant = 2;
                            break;
                        case 3:
                            variant = 3;
                            break;
                    }
                    // Image ids are 300 plus the tile's low six bits, the numbering drawTileRange
                    // also uses.
                    SpriteRenderer.addImageRegion(300 + tileIndex, py, px, 0, 0,
                            tileWidth, tileHeight, 20, (byte) variant, 8);
                }
            }
        }
    }

    public void render(Graphics g) {
        if (this.tiles != null) {
            drawVisibleTiles(g, cameraX, cameraY);
        }
        animateObjects(this.objects);
    }

    public void updateCamera(int targetX, int targetY) {
        this.halfViewWidth = viewWidth / 2;
        // A target within 16 pixels of the view centre snaps the camera to centre it; otherwise
        // the camera steps 16 pixels toward it. E.g. view width 176, cameraX 0, target 200: 200 -
        // 88 - 0 = 112 > 16, so cameraX goes 16, 32 and on, snapping to 112 on the seventh call.
        // The result is clamped to [0, map width in pixels - viewWidth].
        if (Math.abs(targetX - (cameraX + this.halfViewWidth)) <= 16) {
            cameraX = targetX - this.halfViewWidth;
        } else {
            if (targetX - cameraX > this.halfViewWidth) {
                cameraX += 16;
            }
            if (targetX - cameraX < this.halfViewWidth) {
                cameraX -= 16;
            }
        }
        cameraX = (short) Math.max(cameraX, ORIGIN);
        cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth
                - viewWidth);
        // Same rule vertically, keeping the target offsetY pixels below the top edge; a gap of
        // exactly 16 snaps rather than steps.
        if (Math.abs(targetY - cameraY - this.offsetY) > 16) {
            if (targetY - cameraY - this.offsetY >= 16) {
                cameraY += 16;
            } else {
                cameraY -= 16;
            }
        } else {
            cameraY = (short) (targetY - this.offsetY);
        }
        cameraY = (short) Math.max(cameraY, ORIGIN);
        cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight
                - viewHeight);
    }

    /**
     * Camera x that would centre x, clamped for a 176-pixel-wide view; e.g. a 640-pixel-wide map
     * and x = 600 give min(512, 464) = 464. It uses halfViewWidth, which stays 0 until
     * updateCamera has run once.
     */
    public int clampX(int x) {
        return (short) Math.min((short) Math.max((short) (x - this.halfViewWidth), ORIGIN),
                mapSize[0] * tileWidth - 176);
    }

    /**
     * Same for y with offsetY and a 208-pixel-high view; e.g. y = 100 gives 100 - 150 < 0, so 0.
     */
    public int clampY(int y) {
        return (short) Math.min((short) Math.max((short) (y - this.offsetY), ORIGIN),
                mapSize[1] * tileHeight - 208);
    }

    /**
     * Takes pixel coordinates. Out-of-map and empty cells are never solid; otherwise the tile's
     * low six bits select a spriteIds entry, passed with 15 to SpriteRenderer.testBit, so
     * spriteIds needs an entry for every tile index the map uses.
     */
    public boolean isSolidAt(int x, int y) {
        if (this.tiles == null) {
            return false;
        }
        if (tileAt(x, y) == -1) {
            return false;
        }
        if (SpriteRenderer.testBit(
                this.spriteIds[getTileIndex(tileAt(x, y))], (byte) 15)) {
            return true;
        }
        return false;
    }

    public byte tileAt(int x, int y) {
        // With 16-pixel tiles, (35, 70) is column 2, row 4. Division truncates toward zero, so x
        // from -15 to -1 still gives column 0. Outside the map the result is -1, the same value as
        // an empty cell.
        int col = x / tileWidth;
        int row = y / tileHeight;
        if (col >= ORIGIN && col < mapSize[0] && row >= ORIGIN
                && row < mapSize[1]) {
            int index = col * mapSize[1] + row;
            return this.tiles[index];
        }
        return -1;
    }

    // bits 6-7 of the tile byte
    public static int getTileVariant(int value) {
        // Example: tile byte 0x85 gives variant 2 and, through getTileIndex, index 5.
        return (value << 24) >>> 30;
    }

    // bit 6 of the tile byte
    public static int getFlag(int value) {
        // Shifting left by 25 puts bit 6 in the sign position and the unsigned shift by 31 keeps
        // only it; e.g. 0x45 gives 1.
        return (value << 25) >>> 31;
    }

    // low 6 bits of the tile byte
    public static int getTileIndex(int value) {
        return value << 26 >>> 26;
    }

    /**
     * E.g. -56 becomes 200, so map sizes up to 255 survive Java's signed byte.
     */
    static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Expects column and row counts as unsigned bytes, tile width and height, columns * rows tile
     * bytes, a short count, then per entry a length byte, that many label bytes and a short id.
     * E.g. a 20 by 15 map has 300 tile bytes. An IOException is only printed, so tiles, labels and
     * spriteIds may be left partly filled or null.
     */
    public void loadMap(String path) {
        this.tiles = null;
        this.spriteIds = null;
        DataInputStream stream = new DataInputStream(getClass()
                .getResourceAsStream(path));
        try {
            mapSize[0] = toUnsigned(stream.readByte());
            mapSize[1] = toUnsigned(stream.readByte());
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            this.tiles = new byte[mapSize[0] * mapSize[1]];
            stream.readFully(this.tiles);
            short readShort = stream.readShort();
            this.labels = new String[readShort];
            this.spriteIds = new short[readShort];
            for (int i = 0; i < readShort; i++) {
                byte[] bs = new byte[stream.readByte()];
                stream.readFully(bs);
                this.labels[i] = new String(bs);
                this.spriteIds[i] = stream.readShort();
            }
            stream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return;
    }

    /**
     * Types 0 and 3 advance the frame counter modulo the frame table length, type 1 draws a still
     * image, and other types draw nothing. Each call also passes y as its last argument.
     */
    public void animateObjects(short[][] objs) {
        if (objs == null) {
            return;
        }
        for (int i = 0; i < objs.length; i++) {
            short x = objs[i][0];
            short y = objs[i][1];
            switch (objs[i][2]) {
                case 0: {
                    byte[][] frames = new byte[][] {};
                    SpriteRenderer.addByteRegion(13, x + 15, y - 10,
                            frames[objs[i][3]], 36, (byte) 0, y);
                    SpriteRenderer.addImageRegion(13, x, y, 0, 0, 48, 48, 36,
                            (byte) 0, y);
                    objs[i][3]++;
                    objs[i][3] %= frames.length;
                    break;
                }
                case 1:
                    SpriteRenderer.addImage(15, x, y, 36, (byte) 0, y);
                    break;
                case 3: {
                    byte[][] frames = new byte[][] {};
                    SpriteRenderer.addImageRegion(14, x, y, 0, 0, 13, 17, 36,
                            (byte) 0, y);
                    SpriteRenderer.addByteRegion(14, x + 1, y - 10,
                            frames[objs[i][3]], 36, (byte) 0, y);
                    objs[i][3]++;
                    objs[i][3] %= frames.length;
                    break;
                }
            }
        }
    }

    Image buffer;

    int bufferWidth;

    int bufferHeight;

    boolean firstDraw;

    /**
     * Sizes the buffer to the view rounded down to whole tiles plus two tiles each way: 176 by 208
     * with 16-pixel tiles gives 208 by 240, and width 180 also gives 208. It uses CELL_SIZE
     * because setLevel calls it before loadMap reads the file's tile size.
     */
    void initBuffer() {
        this.buffer = null;

        this.firstDraw = true;
        tileWidth = CELL_SIZE;
        tileHeight = CELL_SIZE;

        this.bufferWidth = viewWidth
                - viewWidth % tileWidth + tileWidth * 2;
        this.bufferHeight = viewHeight - viewHeight
                % tileHeight + tileHeight * 2;

        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
    }

    /**
     * Offsets the whole buffer so its point (srcX, srcY) lands on (destX, destY) and clips to the
     * target rectangle, then restores a full-view clip.
     */
    void blitBuffer(Graphics g, int srcX, int srcY, int width, int height,
            int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(this.buffer, destX - srcX, destY - srcY, Graphics.TOP
                | Graphics.LEFT);
        g.setClip(ORIGIN, ORIGIN, viewWidth, viewHeight);
    }

    /**
     * Tile range painted on the previous call, compared against the new one to find which columns
     * and rows are new.
     */
    int lastTileX;

    int lastTileY;

    int lastEndX;

    int lastEndY;

    // The buffer wraps around; only newly exposed tile rows/columns are redrawn.
    void drawVisibleTiles(Graphics g, int x, int y) {
        Graphics graphics1 = this.buffer.getGraphics();
        // The inclusive range tileX to endTileX spans viewWidth / tileWidth + 2 columns: 13 for a
        // 176-pixel view and 16-pixel tiles, matching the buffer's column count.
        int tileX = x / tileWidth;
        int endTileX = tileX + viewWidth / tileWidth + 1;
        int tileY = y / tileHeight;
        int endTileY = tileY + viewHeight / tileHeight + 1;
        if (this.firstDraw) {
            this.firstDraw = false;
            drawTileRange(graphics1, tileX, tileY, endTileX, endTileY);
            this.lastTileX = tileX;
            this.lastTileY = tileY;
            this.lastEndX = endTileX;
            this.lastEndY = endTileY;
        }

        // Moving right paints from one past the old right edge to the new one, moving left from
        // the new left edge to one before the old one. These columns use the new row range and the
        // row step below uses the new column range, so a diagonal move also fills the corner.
        if (this.lastTileX != tileX) {
            int fromX;
            int toX;
            if (this.lastTileX < tileX) {
                fromX = this.lastEndX + 1;
                toX = endTileX;
            } else {
                fromX = tileX;
                toX = this.lastTileX - 1;
            }

            drawTileRange(graphics1, fromX, tileY, toX, endTileY);
            this.lastTileX = tileX;
            this.lastEndX = endTileX;
        }

        if (this.lastTileY != tileY) {
            int fromY;
            int toY;
            if (this.lastTileY < tileY) {
                fromY = this.lastEndY + 1;
                toY = endTileY;
            } else {
                fromY = tileY;
                toY = this.lastTileY - 1;
            }

            drawTileRange(graphics1, tileX, fromY, endTileX, toY);
            this.lastTileY = tileY;
            this.lastEndY = endTileY;
        }

        // Buffer slots are map pixels modulo the buffer size, so the window can wrap. E.g. buffer
        // width 208, view 176, x = 100: bx = 100, ex = 68, so buffer columns 100 to 207 go to
        // screen x 0 and columns 0 to 67 to x 108.
        int bx = x % this.bufferWidth;
        int by = y % this.bufferHeight;
        int ex = (x + viewWidth) % this.bufferWidth;
        int ey = (y + viewHeight)
                % this.bufferHeight;

        // Each branch depends on whether the window wraps horizontally (ex <= bx) and vertically
        // (ey <= by), giving one, two or four copies.
        if (ex > bx) {
            if (ey > by) {
                blitBuffer(g, bx, by, viewWidth, viewHeight, ORIGIN, ORIGIN);
            } else {
                blitBuffer(g, bx, by, viewWidth, viewHeight - ey, ORIGIN,
                        ORIGIN);
                blitBuffer(g, bx, ORIGIN, viewWidth, ey, ORIGIN, viewHeight
                        - ey);
            }
        } else {
            if (ey > by) {
                blitBuffer(g, bx, by, viewWidth - ex, viewHeight, ORIGIN, ORIGIN);
                blitBuffer(g, ORIGIN, by, ex, viewHeight, viewWidth - ex, ORIGIN);
            } else {
                blitBuffer(g, bx, by, viewWidth - ex, viewHeight - ey, ORIGIN,
                        ORIGIN);
                blitBuffer(g, bx, ORIGIN, viewWidth - ex, ey,
                        ORIGIN, viewHeight - ey);
                blitBuffer(g, ORIGIN, by, ex, viewHeight - ey, viewWidth
                        - ex, ORIGIN);
                blitBuffer(g, ORIGIN, ORIGIN, ex, ey, viewWidth - ex, viewHeight
                        - ey);
            }
        }
    }

    /**
     * Both ends are inclusive. Each tile goes to its fixed slot at tile coordinate times size
     * modulo the buffer size, wrapping px and py back by subtraction, so tiles painted on
     * different frames line up. Empty and out-of-map cells are filled black. The clip is narrowed
     * to one tile while drawing, then reset to 176 by 208.
     */
    void drawTileRange(Graphics g, int startX, int startY, int endX, int endY) {
        int py = startY * tileHeight % this.bufferHeight;
        for (int ty = startY; ty <= endY; ty++) {
            int px = startX * tileWidth % this.bufferWidth;
            for (int tx = startX; tx <= endX; tx++) {
                byte tile = tileAt(tx * tileWidth, ty
                        * tileHeight);
                int tileIndex = getTileIndex(tile);
                int variant = getTileVariant(tile);
                if (tile != -1) {
                    g.setClip(px, py, tileWidth, tileHeight);
                    SpriteRenderer.drawAlignedImage(g, 300 + tileIndex,
                            px, py, 0, 0, tileWidth, tileHeight, 20, variant);
                    g
                            .setClip(ORIGIN, ORIGIN, 176, 208);
                } else {
                    g.setClip(px, py, tileWidth, tileHeight);
                    g.setColor(0);
                    g.fillRect(px, py, tileWidth, tileHeight);
                    g
                            .setClip(ORIGIN, ORIGIN, 176, 208);
                }
                px += tileWidth;
                if (px >= this.bufferWidth) {
                    px -= this.bufferWidth;
                }
            }

            py += tileHeight;
            if (py >= this.bufferHeight) {
                py -= this.bufferHeight;
            }
        }
    }
}
