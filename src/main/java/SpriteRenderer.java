/*
 * Loads game images by their index into a name table, caches them, and queues draw operations in a
 * 300-slot ring of parallel arrays that drawSprite later renders one slot at a time. The add
 * methods first cull against a 176 by 208 view offset by the TileMapView camera. They then write
 * the fields their kind needs into the slot at nextSlot and call recordSlot, which appends that
 * slot to drawOrder. drawSprite turns stored world positions into screen positions and dispatches
 * on the slot's kind. Image slots go through drawAlignedImage, which clips to the source region
 * and uses Nokia DirectGraphics for flips. A separate software scaler copies image pixels into a
 * ten-slot RGB cache and draws scaled, flipped copies with drawRGB, and small helpers test
 * rectangle overlap and single bits.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so the image caches and the draw queue exist once per runtime and are
 * shared by every caller.
 */
public final class SpriteRenderer {

	// Pixel data returned by cacheImageRgb:
	// [0] = cache slot index
	// [1] = image width (low 8 bits)
	// [2] = image height (low 8 bits)

	public static final int DEFAULT_SPRITE_SIZE = 20;
	public static final int LAYER_COUNT = 5;
	public static final int FRAME_TIMEOUT_MS = 3000;

	public static final int MAX_SPRITES = 300;

	/** Resource names under /images/, indexed by the IMG_ constants. */
	public static final String[] imageNames = {
		"again",
		"atteff",
		"bl",
		"boss1",
		"box",
		"building",
		"choose",
		"cp",
		"dead",
		"dln",
		"dln_nimbus",
		"dlnhost",
		"dlnshot",
		"door",
		"efffire",
		"end",
		"enemy1",
		"enemy2",
		"enemy3",
		"fire",
		"head",
		"interface",
		"jl",
		"jl_nimbus",
		"jlhost",
		"jlshot",
		"lm",
		"logo",
		"menu",
		"menubg",
		"menuframe",
		"midbg",
		"midchar",
		"midframe",
		"monternet",
		"ntr",
		"ntr_nimbus",
		"ntrhost",
		"ntrshot",
		"number",
		"poison",
		"retard",
		"rl",
		"rl_nimbus",
		"rlhost",
		"rlshot",
		"rr",
		"rr_nimbus",
		"rrhost",
		"rrshot",
		"select",
		"sleep",
		"sp",
		"sr",
		"sr_nimbus",
		"srhost",
		"srshot",
		"storybg",
		"tree",
		"wl",
		"wl_nimbus",
		"wlhost",
		"wlshot",
		"xjl",
		"xjl_nimbus",
		"xjlhost",
		"xjlshot",
		"choosebg",
		"chooseicon",
		"about",
		"about1",
		"sr_hero",
		"ntr_hero",
		"wl_hero",
		"xjl_hero",
		"rl_hero",
		"rr_hero",
		"jl_hero",
		"dln_hero",
		"score",
		"perfection",
		"up",
		"enemy4",
		"enemy5",
		"enemy6",
		"enemy7",
		"map",
		"mapsel",
		"mapsel1",
		"head1",
		"scero",
		"sceronum"
	};

	/**
	 * Each IMG_ value is the position of its name in imageNames and the index into imageCache, so
	 * the two lists must stay in the same order; with 92 names the valid ids run 0 to 91.
	 */
	public static final byte IMG_AGAIN = 0;
	public static final byte IMG_ATTEFF = 1;
	public static final byte IMG_BL = 2;
	public static final byte IMG_BOSS1 = 3;
	public static final byte IMG_BOX = 4;
	public static final byte IMG_BUILDING = 5;
	public static final byte IMG_CHOOSE = 6;
	public static final byte IMG_CP = 7;
	public static final byte IMG_DEAD = 8;
	public static final byte IMG_DLN = 9;
	public static final byte IMG_DLN_NIMBUS = 10;
	public static final byte IMG_DLNHOST = 11;
	public static final byte IMG_DLNSHOT = 12;
	public static final byte IMG_DOOR = 13;
	public static final byte IMG_EFFFIRE = 14;
	public static final byte IMG_END = 15;
	public static final byte IMG_ENEMY1 = 16;
	public static final byte IMG_ENEMY2 = 17;
	public static final byte IMG_ENEMY3 = 18;
	public static final byte IMG_FIRE = 19;
	public static final byte IMG_HEAD = 20;
	public static final byte IMG_INTERFACE = 21;
	public static final byte IMG_JL = 22;
	public static final byte IMG_JL_NIMBUS = 23;
	public static final byte IMG_JLHOST = 24;
	public static final byte IMG_JLSHOT = 25;
	public static final byte IMG_LM = 26;
	public static final byte IMG_LOGO = 27;
	public static final byte IMG_MENU = 28;
	public static final byte IMG_MENUBG = 29;
	public static final byte IMG_MENUFRAME = 30;
	public static final byte IMG_MIDBG = 31;
	public static final byte IMG_MIDCHAR = 32;
	public static final byte IMG_MIDFRAME = 33;
	public static final byte IMG_MONTERNET = 34;
	public static final byte IMG_NTR = 35;
	public static final byte IMG_NTR_NIMBUS = 36;
	public static final byte IMG_NTRHOST = 37;
	public static final byte IMG_NTRSHOT = 38;
	public static final byte IMG_NUMBER = 39;
	public static final byte IMG_POISON = 40;
	public static final byte IMG_RETARD = 41;
	public static final byte IMG_RL = 42;
	public static final byte IMG_RL_NIMBUS = 43;
	public static final byte IMG_RLHOST = 44;
	public static final byte IMG_RLSHOT = 45;
	public static final byte IMG_RR = 46;
	public static final byte IMG_RR_NIMBUS = 47;
	public static final byte IMG_RRHOST = 48;
	public static final byte IMG_RRSHOT = 49;
	public static final byte IMG_SELECT = 50;
	public static final byte IMG_SLEEP = 51;
	public static final byte IMG_SP = 52;
	public static final byte IMG_SR = 53;
	public static final byte IMG_SR_NIMBUS = 54;
	public static final byte IMG_SRHOST = 55;
	public static final byte IMG_SRSHOT = 56;
	public static final byte IMG_STORYBG = 57;
	public static final byte IMG_TREE = 58;
	public static final byte IMG_WL = 59;
	public static final byte IMG_WL_NIMBUS = 60;
	public static final byte IMG_WLHOST = 61;
	public static final byte IMG_WLSHOT = 62;
	public static final byte IMG_XJL = 63;
	public static final byte IMG_XJL_NIMBUS = 64;
	public static final byte IMG_XJLHOST = 65;
	public static final byte IMG_XJLSHOT = 66;
	public static final byte IMG_CHOOSEBG = 67;
	public static final byte IMG_CHOOSEICON = 68;
	public static final byte IMG_ABOUT = 69;
	public static final byte IMG_ABOUT1 = 70;
	public static final byte IMG_SR_HERO = 71;
	public static final byte IMG_NTR_HERO = 72;
	public static final byte IMG_WL_HERO = 73;
	public static final byte IMG_XJL_HERO = 74;
	public static final byte IMG_RL_HERO = 75;
	public static final byte IMG_RR_HERO = 76;
	public static final byte IMG_JL_HERO = 77;
	public static final byte IMG_DLN_HERO = 78;
	public static final byte IMG_SCORE = 79;
	public static final byte IMG_PERFECTION = 80;
	public static final byte IMG_UP = 81;
	public static final byte IMG_ENEMY4 = 82;
	public static final byte IMG_ENEMY5 = 83;
	public static final byte IMG_ENEMY6 = 84;
	public static final byte IMG_ENEMY7 = 85;
	public static final byte IMG_MAP = 86;
	public static final byte IMG_MAPSEL = 87;
	public static final byte IMG_MAPSEL1 = 88;
	public static final byte IMG_HEAD1 = 89;
	public static final byte IMG_SCERO = 90;
	public static final byte IMG_SCERONUM = 91;

	/**
	 * Filled lazily by getImage, one entry per imageNames position; a null entry means not yet
	 * loaded, cleared or failed, and getImage tries the load again on the next call.
	 */
	private static Image[] imageCache = new Image[imageNames.length];

	/** Secondary image cache (unused). */
	private static Image[] altImageCache = new Image[imageNames.length];

	/** Map images by group and index; ids of 300 and above address them as group * 300 + index. */
	private static Image[][] mapImages = new Image[10][];

	/**
	 * Each part takes five entries of partIndices: a row index into packedParts, the x offset used
	 * unmirrored, the y offset, the x offset used mirrored, and a transform code. The row holds
	 * sx, sy, sw, sh as bytes read unsigned, and each part is queued bottom-left anchored at the
	 * position plus its offset, with time stored as the slot lifetime. Mirroring flips bit 0 of
	 * the transform, so 0 becomes 1 and 2 becomes 3. A trailing group shorter than five entries
	 * throws an index exception.
	 */
	public static void drawPackedParts(byte imageId, int posX, int posY, boolean mirror, byte[][] packedParts, byte[] partIndices, int time) {
		for (int i = 0; i < partIndices.length; i += 5) {
			addImageRegion(imageId, posX + partIndices[i + (mirror ? 3 :1)], posY + partIndices[i + 2],
						 	  toUnsignedByte(packedParts[partIndices[i]][0]), toUnsignedByte(packedParts[partIndices[i]][1]), toUnsignedByte(packedParts[partIndices[i]][2]),toUnsignedByte(packedParts[partIndices[i]][3]),
					ANCHOR_BOTTOM_LEFT, (byte) (mirror ? (partIndices[i + 4] ^1) : partIndices[i + 4]), time);
		}
	}

	/**
	 * Same five-entry layout as drawPackedParts, but the source rectangles come from short rows
	 * used as stored, so regions can lie past 255 pixels.
	 */
	public static void drawShortParts(byte imageId, int posX, int posY, boolean mirror, short[][] packedParts, byte[] partIndices, int time) {
		for (int i = 0; i < partIndices.length; i += 5) {
			addImageRegion(imageId, posX + partIndices[i + (mirror ? 3 :1)], posY + partIndices[i + 2],
							packedParts[partIndices[i]][0], packedParts[partIndices[i]][1], packedParts[partIndices[i]][2], packedParts[partIndices[i]][3],
					ANCHOR_BOTTOM_LEFT, (byte) (mirror ? (partIndices[i + 4] ^1) : partIndices[i + 4]), time);
		}
	}

	/**
	 * As drawShortParts, with the part indices and offsets also held as shorts, allowing more than
	 * 127 part rows and offsets outside the byte range.
	 */
	public static void drawShortIndexedParts(byte imageId, int posX, int posY, boolean mirror, short[][] packedParts, short[] partIndices, int time) {
		for (int i = 0; i < partIndices.length; i += 5) {
			addImageRegion(imageId, posX + partIndices[i + (mirror ? 3 :1)], posY + partIndices[i + 2],
					packedParts[partIndices[i]][0], packedParts[partIndices[i]][1], packedParts[partIndices[i]][2], packedParts[partIndices[i]][3],
					ANCHOR_BOTTOM_LEFT, (byte) (mirror ? (partIndices[i + 4] ^1) : partIndices[i + 4]), time);
		}
	}

	/**
	 * Widens a byte to 0..255: the OR sign-extends, so a negative byte gets 256 added; -56 becomes
	 * -56 + 256 = 200, while 100 stays 100.
	 */
	public static int toUnsignedByte(byte b) {
		int ub = 0x00 | b;
		if (b < 0) {
			ub = 0x0100 + ub;
		}
		return ub;
	}

	/**
	 * Returns the cached image for an index into imageNames, loading /images/<name>.png on first
	 * use; an id outside 0..91 throws an index exception, and a failed load returns null without
	 * caching.
	 */
	public static Image getImage(int id) {
		Image avatar = imageCache[id];
		if (avatar == null) {
			imageCache[id] = loadImage(imageNames[id]);
			avatar = imageCache[id];
		}
		return avatar;
	}

	/**
	 * MIDP Sprite transform code 2 is TRANS_MIRROR, a left-right mirror of the whole image; each
	 * call allocates a fresh copy.
	 */
	public static Image mirrorImage(Image src) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		return Image.createImage(src, 0, 0, srcW, srcH, 2);
	}

	/**
	 * Code 1 is TRANS_MIRROR_ROT180, which turns the image upside down while keeping left and
	 * right.
	 */
	public static Image mirrorRot180Image(Image src) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		return Image.createImage(src, 0, 0, srcW, srcH, 1);
	}

	/**
	 * Code 3 is TRANS_ROT180, which reverses both axes.
	 */
	public static Image rotate180Image(Image src) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		return Image.createImage(src, 0, 0, srcW, srcH, 3);
	}

	/**
	 * The transform codes here are this class's own: 0 returns the cached image itself, 1 a
	 * left-right mirror, 2 an upside-down copy, 3 a 180-degree rotation, and any other value the
	 * untransformed cached image. Transformed copies are not cached, so each call allocates one,
	 * and a null from a failed load is returned as is.
	 */
	public static Image getTransformedImage(int id, int transform) {
		Image avatar = getImage(id);
		if (avatar != null) {
			switch (transform) {
				case 0:
					return avatar;
				case 1:
					avatar = mirrorImage(avatar);
					break;
				case 2:
					avatar = mirrorRot180Image(avatar);
					break;
				case 3:
					avatar = rotate180Image(avatar);
					break;
			}
		}
		return avatar;
	}

	// ---- Map image loading ----

	public static Image getMapImage(int id) {
		// Ids are group * 300 + index, so 605 reads group 2, index 5; a group not yet loaded by
		// loadMapImages makes the lookup throw a NullPointerException.
		int group = id / 300;
		int sub = id % 300;
		return mapImages[group][sub];
	}

	/**
	 * Replaces one group's whole array with images from /images/map/<name>.png in names order, so
	 * getMapImage(group * 300 + i) later yields the image for names[i]; a file that fails to load
	 * leaves its entry null. The return value is always null, so the images are read through
	 * getMapImage.
	 */
	public static Image[] loadMapImages(String[] names, int group) {
		mapImages[group] = null;
		mapImages[group] = new Image[names.length];
		for (int i = 0; i < names.length; i++) {
			try {
				mapImages[group][i] = Image.createImage("/images/map/" + names[i] + ".png");
			} catch (IOException e) {
			}
		}
		return null;
	}

	// ---- Image loading utilities ----

	public static Image createBlankImage(int w, int h) {
		// Creates a mutable image, which MIDP fills with white, for off-screen drawing.
		return Image.createImage(w, h);
	}

	/**
	 * Any failure, a missing resource included, is printed with the name and becomes a null result
	 * instead of an exception, so callers must handle null.
	 */
	public static Image loadImage(String imgName) {
		try {
			return Image.createImage("/images/" + imgName + ".png");
		} catch (Exception e) {
			System.out.println("imgName=" + imgName);
			e.printStackTrace();
			return null;
		}
	}

	public static void clearImage(int id) {
			imageCache[id] = null;
	}

	/**
	 * Drops every cached image so each reloads on next use, and releases map group 1 only; other
	 * map groups and the scaler's RGB cache stay loaded.
	 */
	public static void clearAllImages() {
		for (int i = 0; i < imageCache.length; i++) {
			clearImage(i);
		}
		mapImages[1] = null;
	}

	// ---- Sprite queue ----

	public static final int HISTORY_SIZE = 300;

	/**
	 * Ring position of the next slot to fill; after 299 it wraps to 0, so a slot is reused once
	 * 300 more operations have been queued.
	 */
	static int nextSlot = 0;

	/**
	 * The first drawOrderCount entries list queued slot numbers in the order they were added, each
	 * of which drawSprite can render.
	 */
	public static int[] drawOrder = new int[HISTORY_SIZE];
	/**
	 * recordSlot only increments this and never wraps it, so it must be reset to zero before 300
	 * records build up or the next write falls past the end of drawOrder.
	 */
	public static short drawOrderCount = 0;

	// Queued draw operation properties, kept in parallel arrays indexed by slot
	static short[] srcX       = new short[HISTORY_SIZE];
	static short[] srcY       = new short[HISTORY_SIZE];
	static short[] srcWidth   = new short[HISTORY_SIZE];
	static short[] srcHeight  = new short[HISTORY_SIZE];
	static short[] posX       = new short[HISTORY_SIZE];
	static short[] posY       = new short[HISTORY_SIZE];
	static short[] width      = new short[HISTORY_SIZE];
	static short[] height     = new short[HISTORY_SIZE];
	static short[] arcWidth   = new short[HISTORY_SIZE];
	static short[] arcHeight  = new short[HISTORY_SIZE];
	static short[] lifetime   = new short[HISTORY_SIZE];
	static short[] imageIndex = new short[HISTORY_SIZE];
	/**
	 * Graphics anchor flags for shapes and text, or one of drawAlignedImage's align codes for
	 * image slots.
	 */
	static int[]   anchor     = new int[HISTORY_SIZE];
	static byte[]  transform  = new byte[HISTORY_SIZE];
	static boolean[] filled   = new boolean[HISTORY_SIZE];
	/**
	 * RGB colour for shapes and text; addClippedRect stores an image id here instead.
	 */
	static int[]   color      = new int[HISTORY_SIZE];
	static String[] text      = new String[HISTORY_SIZE];
	/**
	 * One of the SHAPE_ codes, which decides the other arrays drawSprite reads for the slot; each
	 * add method writes only the fields its kind needs, so the rest keep values from the slot's
	 * earlier use.
	 */
	static byte[]  kind       = new byte[HISTORY_SIZE];

	/**
	 * Draws one region of an image so the point x, y sits at the anchor given by align: a clip of
	 * the region's size is placed at that anchor and the whole image is drawn offset by srcX, srcY
	 * so only the region shows. Ids 300 and above come from the map groups. The align codes are
	 * MIDP anchor bits: 0x03 centre, 0x11 top centre, 0x14 top left, 0x18 top right, 0x21 bottom
	 * centre, 0x24 bottom left; any other value draws nothing.
	 */
	public static void drawAlignedImage(Graphics g, int id, int x, int y, int srcX, int srcY, int srcW, int srcH, int align, int transform) {
		Image avatar = id >= 300 ? getMapImage(id) : getImage(id);

		// 0x9999 marks "no transform": drawn with plain Graphics instead of DirectGraphics
		int transformFlags = 0x9999;

		// DirectGraphics flips the whole image, so the region's offset is reflected inside it: in
		// an image 100 wide, a region at srcX 10 and 20 wide sits at 100 - (10 + 20) = 70 after a
		// horizontal flip. Transform values other than 0 to 3 draw unflipped.
		switch (transform) {
			case 0:
				transformFlags = 0x9999;
				break;
			case 1:
				transformFlags = DirectGraphics.FLIP_HORIZONTAL;
				srcX = avatar.getWidth() - (srcX + srcW);
				break;
			case 2:
				transformFlags = DirectGraphics.FLIP_VERTICAL;
				srcY = avatar.getHeight() - (srcY + srcH);
				break;
			case 3:
				transformFlags = DirectGraphics.ROTATE_180;
				srcX = avatar.getWidth() - (srcX + srcW);
				srcY = avatar.getHeight() - (srcY + srcH);
				break;
		}

		if (transformFlags == 0x9999) {
			switch (align) {
				case 0x03:
					// With srcW 20 and srcH 10 at x 50, y 40, the clip spans 40,35 to 60,45 and
					// the image origin lands at 40 - srcX, 35 - srcY.
					g.setClip(x - (srcW >>> 1), y - (srcH >>> 1), srcW, srcH);
					g.drawImage(avatar, x - srcX - (srcW >>> 1), y - srcY - (srcH >>> 1), Graphics.TOP| Graphics.LEFT);
					break;
				case 0x11:
					g.setClip(x - (srcW >>> 1), y, srcW, srcH);
					g.drawImage(avatar, x - srcX - (srcW >>> 1), y - srcY , Graphics.TOP| Graphics.LEFT);
					break;
				case 0x14:
					g.setClip(x, y, srcW, srcH);
					g.drawImage(avatar, x - srcX, y - srcY, Graphics.TOP| Graphics.LEFT);
					break;
				case 0x18:
					g.setClip(x - srcW, y, srcW, srcH);
					g.drawImage(avatar, x - srcX - srcW, y - srcY, Graphics.TOP| Graphics.LEFT);
					break;
				case 0x21:
					g.setClip(x - (srcW >>> 1), y - srcH, srcW, srcH);
					g.drawImage(avatar, x - srcX - (srcW >>> 1), y - srcY - srcH, Graphics.TOP| Graphics.LEFT);
					break;
				case 0x24:
					g.setClip(x, y - srcH, srcW, srcH);
					g.drawImage(avatar, x - srcX, y - srcY - srcH, Graphics.TOP| Graphics.LEFT);
					break;
			}
		}else{
			// Same clip and offset arithmetic as the plain branch, with the flip passed to
			// DirectGraphics.
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			switch (align) {
				case 0x03:
					g.setClip(x - (srcW >>> 1), y - (srcH >>> 1), srcW, srcH);
					dg.drawImage(avatar, x - srcX - (srcW >>> 1), y - srcY - (srcH >>> 1), Graphics.TOP| Graphics.LEFT, transformFlags);
					break;
				case 0x11:
					g.setClip(x - (srcW >>> 1), y, srcW, srcH);
					dg.drawImage(avatar, x - srcX - (srcW >>> 1), y - srcY , Graphics.TOP| Graphics.LEFT, transformFlags);
					break;
				case 0x14:
					g.setClip(x, y, srcW, srcH);
					dg.drawImage(avatar, x - srcX, y - srcY, Graphics.TOP| Graphics.LEFT, transformFlags);
					break;
				case 0x18:
					g.setClip(x - srcW, y, srcW, srcH);
					dg.drawImage(avatar, x - srcX - srcW, y - srcY, Graphics.TOP| Graphics.LEFT, transformFlags);
					break;
				case 0x21:
					g.setClip(x - (srcW >>> 1), y - srcH, srcW, srcH);
					dg.drawImage(avatar, x - srcX - (srcW >>> 1), y - srcY - srcH, Graphics.TOP| Graphics.LEFT, transformFlags);
					break;
				case 0x24:
					g.setClip(x, y - srcH, srcW, srcH);
					dg.drawImage(avatar, x - srcX, y - srcY - srcH, Graphics.TOP| Graphics.LEFT, transformFlags);
					break;
			}
		}
		// The clip is left as a 176 by 208 rectangle at the TileMapView camera position, not the
		// clip the caller had set.
		g.setClip(TileMapView.cameraX, TileMapView.cameraY, 176, 208);
	}


	public static final byte COLOR_15 = 15;
	public static final byte COLOR_14 = 14;
	public static final byte COLOR_13 = 13;
	public static final byte COLOR_12 = 12;
	public static final byte COLOR_11 = 11;
	public static final byte COLOR_10 = 10;
	public static final byte COLOR_9  = 9;
	public static final byte COLOR_8  = 8;
	public static final byte COLOR_7  = 7;
	public static final byte COLOR_6  = 6;
	public static final byte COLOR_5  = 5;
	public static final byte COLOR_4  = 4;
	public static final byte COLOR_3  = 3;
	public static final byte COLOR_2  = 2;
	public static final byte COLOR_1  = 1;
	public static final byte COLOR_0  = 0;

	public static final byte PHASE_NONE  = 0;
	public static final byte PHASE_START = 1;
	public static final byte PHASE_RUN   = 2;
	public static final byte PHASE_END   = 3;

	// ---- Scaled image drawing (software scaler) ----

	static int[]   scaledPixels = null;
	/**
	 * Pixels of up to ten images as ARGB arrays, indexed by the slot number cacheImageRgb returns.
	 */
	static int[][] imageRgbCache = new int[10][];
	/**
	 * Per slot, imageId << 16 plus width << 8 plus height, or -1 while empty; slots fill from the
	 * front and are never freed here.
	 */
	static int[]   imageCacheKeys = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

	/**
	 * Nearest-neighbour scaler: every output pixel copies the cached source pixel its position
	 * maps back to. Transform 1 mirrors left-right, 2 upside down, 3 both; other values leave the
	 * buffer zeroed, which drawRGB with alpha processing shows as fully transparent. A new buffer
	 * is allocated on each call.
	 */
	static void drawScaledImage(Graphics g, int imageId, int x, int y,
			int scalePercent, int anchor, int transform) {
		int[] cacheInfo = cacheImageRgb((byte) imageId);
		int srcW = cacheInfo[1];
		int srcH = cacheInfo[2];
		// A 40 by 30 image at 150 percent becomes 60 by 45; at 50 percent it becomes 20 by 15.
		int dstW = srcW * scalePercent / 100;
		int dstH = srcH * scalePercent / 100;

		scaledPixels = null;
		scaledPixels = new int[dstW * dstH];

		for (int row = 0; row < dstH; row++) {
			int dstRowBase = row * dstW;
			// At 150 percent, output row 10 reads source row 10 * 100 / 150 = 6.
			int srcRowBase = (row * 100 / scalePercent) * srcW;
			// Row offset used by the upside-down transforms: output row r is written to row dstH -
			// 1 - r.
			int mirRowBase = (dstH - row - 1) * dstW;

			for (int col = 0; col < dstW; col++) {
				// Output column 10 of 60 from a 40-wide source reads column 10 * 40 / 60 = 6.
				int srcCol = col * srcW / dstW;
				switch (transform) {
					case 0:
						scaledPixels[dstRowBase + col] = imageRgbCache[cacheInfo[0]][srcRowBase + srcCol];
						break;
					case 1:
						scaledPixels[dstRowBase + dstW - 1 - col] = imageRgbCache[cacheInfo[0]][srcRowBase + srcCol];
						break;
					case 2:
						scaledPixels[mirRowBase + col] = imageRgbCache[cacheInfo[0]][srcRowBase + srcCol];
						break;
					case 3:
						scaledPixels[mirRowBase + dstW - 1 - col] = imageRgbCache[cacheInfo[0]][srcRowBase + srcCol];
						break;
				}
			}
		}

		// Drawn only when x - dstW / 2 and y - dstH are both above zero and the size is non-zero;
		// horizontally the image is centred on x, and y is its top for ANCHOR_TOP_LEFT and its
		// bottom otherwise. A scalePercent of 0 gives a zero size and draws nothing.
		if (x - dstW / 2 > 0 && y - dstH > 0 && dstW > 0 && dstH > 0) {
			g.drawRGB(scaledPixels, 0, dstW,
					x - dstW / 2,
					anchor == ANCHOR_TOP_LEFT ? y : y - dstH,
					dstW, dstH, true);
		}
	}

	/**
	 * Returns {slot, width, height}, loading an image's pixels into a slot on first request. The
	 * scan stops at the first matching slot or the first empty one; when all ten hold other
	 * images, slot stays 0 and that entry is overwritten. For id 5 at 40 by 30 the key is 5 *
	 * 65536 + 40 * 256 + 30 = 337950, which decodes back to 5, 40 and 30; sizes round-trip exactly
	 * only up to 255.
	 */
	public static int[] cacheImageRgb(byte imageId) {
		int slot = 0;
		for (int i = 0; i < imageCacheKeys.length; i++) {
			if (imageCacheKeys[i] >> 16 == imageId) {
				return new int[] {i, imageCacheKeys[i] >> 8 & 0xFF, imageCacheKeys[i] & 0xFF};
			}
			if (imageCacheKeys[i] == -1) {
				slot = i;
				// Moving i past the end stops the loop while keeping the first empty slot.
				i = imageCacheKeys.length;
			}
		}
		// The load must succeed, since a null image here throws on getWidth.
		Image img = loadImage(imageNames[imageId]);
		int w = img.getWidth();
		int h = img.getHeight();
		imageRgbCache[slot] = new int[w * h];
		img.getRGB(imageRgbCache[slot], 0, w, 0, 0, w, h);
		imageCacheKeys[slot] = (imageId << 16) + (w << 8) + h;
		return new int[] {slot, imageCacheKeys[slot] >> 8 & 0xFF, imageCacheKeys[slot] & 0xFF};
	}

	// ---- Draw methods ----

	public static final byte SHAPE_ROUND_RECT = 0;
	public static final byte SHAPE_RECT       = 1;
	public static final byte SHAPE_ARC        = 2;
	public static final byte SHAPE_LINE       = 3;
	public static final byte SHAPE_TEXT       = 4;
	public static final byte SHAPE_IMAGE      = 5;
	public static final byte SHAPE_CLIP       = 6;

	/**
	 * Appends the slot just filled to drawOrder and advances nextSlot around the ring; every add
	 * method calls it last, so a culled call leaves both the queue and nextSlot unchanged.
	 */
	private static void recordSlot() {
		drawOrder[drawOrderCount++] = nextSlot;
		nextSlot++;
		if (nextSlot == HISTORY_SIZE) nextSlot = 0;
	}

	/**
	 * Render the queued draw operation stored in the given slot.
	 */
	public static void drawSprite(Graphics g, int idx) {
		// Stored positions are world coordinates, and subtracting the camera gives screen ones.
		// Shapes with a TOP|LEFT anchor use y as their top edge, and any other anchor treats y as
		// the bottom edge.
		int x = posX[idx] - TileMapView.cameraX;
		int y = posY[idx] - TileMapView.cameraY;
		// SHAPE_CLIP and any unknown kind match no case and draw nothing.
		switch (kind[idx]) {
			case SHAPE_ROUND_RECT:
				// Shapes set a 176 by 220 clip from the origin, replacing whatever clip an earlier
				// image or text draw left.
				g.setClip(0,0,176, 220);
				g.setColor(color[idx]);
				int ry = (anchor[idx] == (Graphics.TOP | Graphics.LEFT)) ? y : y - height[idx];
				if (filled[idx]) g.fillRoundRect(x, ry, width[idx], height[idx], arcWidth[idx], arcHeight[idx]);
				else             g.drawRoundRect(x, ry, width[idx], height[idx], arcWidth[idx], arcHeight[idx]);
				break;
			case SHAPE_RECT:
				g.setClip(0,0,176, 220);

				int rectY = (anchor[idx] == (Graphics.TOP | Graphics.LEFT)) ? y : y - height[idx];
				g.setColor(color[idx]);
				if (filled[idx]) g.fillRect(x, rectY, width[idx], height[idx]);
				else             g.drawRect(x, rectY, width[idx], height[idx]);
				break;
			case SHAPE_ARC:
				g.setClip(0,0,176, 220);
				int ay = (anchor[idx] == (Graphics.TOP | Graphics.LEFT)) ? y : y - height[idx];
				g.setColor(color[idx]);
				// For arcs, arcWidth and arcHeight are passed as the start angle and arc angle in
				// degrees, as Graphics.fillArc and drawArc take them.
				if (filled[idx]) g.fillArc(x, ay, width[idx], height[idx], arcWidth[idx], arcHeight[idx]);
				else             g.drawArc(x, ay, width[idx], height[idx], arcWidth[idx], arcHeight[idx]);
				break;
			// Lines set no clip and use width and height as the end point as stored, without the
			// camera offset, so only the start point follows the camera.
			case SHAPE_LINE:
				g.setColor(color[idx]);
				g.drawLine(x, y, width[idx], height[idx]);
				break;
			case SHAPE_TEXT:
				drawText(g, text[idx], x, y, anchor[idx], color[idx]);
				// The string reference is dropped after drawing so the slot does not keep it
				// alive.
				text[idx] = null;
				break;
			case SHAPE_IMAGE:
				drawAlignedImage(g, imageIndex[idx], x, y, srcX[idx], srcY[idx],
						srcWidth[idx], srcHeight[idx], anchor[idx], transform[idx]);
				break;
		}
	}

	// ---- Add draw operations ----

	/**
	 * Queue an image for drawing (full image, no source rect).
	 */
	public static void addImage(int id, int x, int y, int align, byte transform, int timeout) {
		// Culled using the full image size; getImage loads the image here if it isn't cached, and
		// a failed load makes the width lookup throw.
		if (!isOnScreen(x, y, getImage(id).getWidth(), getImage(id).getHeight(), align)) {
			return;
		}
		imageIndex[nextSlot] = (short) id;
		posX[nextSlot] = (short) x;
		posY[nextSlot] = (short) y;
		srcX[nextSlot] = 0;
		srcY[nextSlot] = 0;
		srcWidth[nextSlot] = (short) getImage(id).getWidth();
		srcHeight[nextSlot] = (short) getImage(id).getHeight();
		anchor[nextSlot] = align;
		SpriteRenderer.transform[nextSlot] = transform;
		lifetime[nextSlot] = (short) timeout;
		kind[nextSlot] = SHAPE_IMAGE;
		recordSlot();
	}

	/**
	 * Queue an image region for drawing with explicit source rectangle.
	 */
	public static void addImageRegion(int id, int x, int y,
			int sx, int sy, int sw, int sh, int align, byte transform, int timeout) {
		// The source rectangle is stored as given, only cast to short, and its width and height
		// drive the culling.
		if (!isOnScreen(x, y, sw, sh, align)) {
			return;
		}
		imageIndex[nextSlot] = (short) id;
		posX[nextSlot] = (short) x;
		posY[nextSlot] = (short) y;
		srcX[nextSlot] = (short) sx;
		srcY[nextSlot] = (short) sy;
		srcWidth[nextSlot] = (short) sw;
		srcHeight[nextSlot] = (short) sh;
		anchor[nextSlot] = align;
		SpriteRenderer.transform[nextSlot] = transform;
		lifetime[nextSlot] = (short) timeout;
		kind[nextSlot] = SHAPE_IMAGE;
		recordSlot();
	}

	/**
	 * rect holds sx, sy, sw, sh as signed bytes, so its values cover -128 to 127, whereas
	 * drawPackedParts reads its bytes unsigned.
	 */
	public static void addByteRegion(int id, int x, int y, byte[] rect, int align, byte transform, int timeout) {
		if (!isOnScreen(x, y, rect[2], rect[3], align)) {
			return;
		}
		imageIndex[nextSlot] = (short) id;
		posX[nextSlot] = (short) x;
		posY[nextSlot] = (short) y;
		srcX[nextSlot] = (short) rect[0];
		srcY[nextSlot] = (short) rect[1];
		srcWidth[nextSlot] = (short) rect[2];
		srcHeight[nextSlot] = (short) rect[3];
		anchor[nextSlot] = align;
		SpriteRenderer.transform[nextSlot] = transform;
		lifetime[nextSlot] = (short) timeout;
		kind[nextSlot] = SHAPE_IMAGE;
		recordSlot();
	}

	/**
	 * As addByteRegion, with the short entries copied without conversion.
	 */
	public static void addShortRegion(int id, int x, int y, short[] rect, int align, byte transform, int timeout) {
		if (!isOnScreen(x, y, rect[2], rect[3], align)) {
			return;
		}
		imageIndex[nextSlot] = (short) id;
		posX[nextSlot] = (short) x;
		posY[nextSlot] = (short) y;
		srcX[nextSlot] = rect[0];
		srcY[nextSlot] = rect[1];
		srcWidth[nextSlot] = rect[2];
		srcHeight[nextSlot] = rect[3];
		anchor[nextSlot] = align;
		SpriteRenderer.transform[nextSlot] = transform;
		lifetime[nextSlot] = (short) timeout;
		kind[nextSlot] = SHAPE_IMAGE;
		recordSlot();
	}

	/**
	 * Int entries are narrowed to short, so values outside -32768..32767 wrap.
	 */
	public static void addIntRegion(int id, int x, int y, int[] rect, int align, byte transform, int timeout) {
		if (!isOnScreen(x, y, rect[2], rect[3], align)) {
			return;
		}
		imageIndex[nextSlot] = (short) id;
		posX[nextSlot] = (short) x;
		posY[nextSlot] = (short) y;
		srcX[nextSlot] = (short) rect[0];
		srcY[nextSlot] = (short) rect[1];
		srcWidth[nextSlot] = (short) rect[2];
		srcHeight[nextSlot] = (short) rect[3];
		anchor[nextSlot] = align;
		SpriteRenderer.transform[nextSlot] = transform;
		lifetime[nextSlot] = (short) timeout;
		kind[nextSlot] = SHAPE_IMAGE;
		recordSlot();
	}

	/**
	 * Text is never culled; drawSprite draws the string only when shape is SHAPE_TEXT, and align
	 * becomes the drawString anchor.
	 */
	public static void addText(byte shape, String content, int x, int y, int align, int color, int timeout) {
		text[nextSlot] = content;
		kind[nextSlot] = shape;
		posX[nextSlot] = (short) x;
		posY[nextSlot] = (short) y;
		anchor[nextSlot] = align;
		SpriteRenderer.color[nextSlot] = color;
		lifetime[nextSlot] = (short) timeout;
		recordSlot();
	}

	/**
	 * Not culled, and arcWidth and arcHeight keep whatever the slot held before, so it suits
	 * SHAPE_RECT; round rects and arcs get their arc values through addShape.
	 */
	public static void addRect(byte shape, int x, int y, int w, int h, boolean fill,
			int align, int col, int timeout) {
		kind[nextSlot] = shape;
		posX[nextSlot] = (short) x;
		posY[nextSlot] = (short) y;
		width[nextSlot] = (short) w;
		height[nextSlot] = (short) h;
		anchor[nextSlot] = align;
		color[nextSlot] = col;
		filled[nextSlot] = fill;
		lifetime[nextSlot] = (short) timeout;
		recordSlot();
	}

	/**
	 * Culled with w and h as the size, then stores every field a round rect, rect or arc reads in
	 * drawSprite.
	 */
	public static void addShape(byte shape, int x, int y, int w, int h,
			int aw, int ah, boolean fill, int align, int col, int timeout) {
		if (!isOnScreen(x, y, w, h, align)) {
			return;
		}
		kind[nextSlot] = shape;
		posX[nextSlot] = (short) x;
		posY[nextSlot] = (short) y;
		width[nextSlot] = (short) w;
		height[nextSlot] = (short) h;
		arcWidth[nextSlot] = (short) aw;
		arcHeight[nextSlot] = (short) ah;
		filled[nextSlot] = fill;
		anchor[nextSlot] = align;
		color[nextSlot] = col;
		lifetime[nextSlot] = (short) timeout;
		recordSlot();
	}

	/**
	 * Stores id in the colour field and sets no fill flag or arc values; drawSprite draws nothing
	 * for SHAPE_CLIP.
	 */
	public static void addClippedRect(byte shape, int x, int y, int w, int h,
			int align, int id, int timeout) {
		if (!isOnScreen(x, y, w, h, align)) {
			return;
		}
		kind[nextSlot] = shape;
		posX[nextSlot] = (short) x;
		posY[nextSlot] = (short) y;
		width[nextSlot] = (short) w;
		height[nextSlot] = (short) h;
		anchor[nextSlot] = align;
		color[nextSlot] = id;
		lifetime[nextSlot] = (short) timeout;
		recordSlot();
	}

	/**
	 * Stores the frame number in srcX and leaves srcY and the source size from the slot's earlier
	 * use; nothing is culled.
	 */
	public static void addSpriteWithFrame(byte shape, byte frameIdx, int x, int y, int frame,
			int align, byte transform, int timeout) {
		imageIndex[nextSlot] = (short) frameIdx;
		posX[nextSlot] = (short) x;
		posY[nextSlot] = (short) y;
		srcX[nextSlot] = (short) frame;
		anchor[nextSlot] = align;
		SpriteRenderer.transform[nextSlot] = transform;
		lifetime[nextSlot] = (short) timeout;
		kind[nextSlot] = shape;
		recordSlot();
	}

	/**
	 * Tests against a 176 by 208 view at the camera. For ANCHOR_TOP_LEFT the rectangle must
	 * overlap it. For ANCHOR_BOTTOM_LEFT, y is the bottom edge and must lie between 0 and 208 + h
	 * below the camera top: with the camera at 0 and h 20, y 220 is visible (its top is at 200)
	 * but y 0 is not. Other anchors are never culled.
	 */
	public static final boolean isOnScreen(int x, int y, int w, int h, int align) {
		switch (align) {
			case ANCHOR_TOP_LEFT:
				if (x - TileMapView.cameraX > -w && x - TileMapView.cameraX < 176 &&
						y - TileMapView.cameraY > -h && y - TileMapView.cameraY < 208) {
					return true;
				}
				break;
			case ANCHOR_BOTTOM_LEFT:
				if (x - TileMapView.cameraX > -w && x - TileMapView.cameraX < 176 &&
						y - TileMapView.cameraY > 0 && y - TileMapView.cameraY < 208 + h) {
					return true;
				}
				break;
			default:
				return true;
		}
		return false;
	}

	/**
	 * Both y values are bottom edges and are turned into tops first; the edges are inclusive, so
	 * rectangles that only touch count as overlapping, as a at x 0 width 10 and b at x 10 do since
	 * 10 <= 0 + 10.
	 */
	public static boolean rectsOverlap(int aX, int aY, int aW, int aH,
			int bX, int bY, int bW, int bH) {
		aY = aY - aH;
		bY = bY - bH;
		return aX <= bX + bW && bX <= aX + aW && aY <= bY + bH && bY <= aY + aH;
	}

	/**
	 * Uses each entity's x, y, width and height, with y as the bottom edge, as rectsOverlap
	 * expects.
	 */
	public static boolean spritesOverlap(Entity a, Entity b) {
		return rectsOverlap(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height);
	}

	/**
	 * Clips to 176 by 208 from the origin; align goes straight to drawString, which MIDP rejects
	 * with IllegalArgumentException for anchors it does not allow, such as VCENTER.
	 */
	public static void drawText(Graphics g, String txt, int x, int y, int align, int color) {
		g.setClip(0,0,176, 208);
		g.setColor(color);
		g.drawString(txt, x, y, align);
	}

    public static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    public static final int ANCHOR_BOTTOM_LEFT = Graphics.BOTTOM | Graphics.LEFT;

    /**
     * True when bit number bit of value is set: value 4 with bit 2 gives (4 >> 2) & 1 = 1.
     */
    public static boolean testBit(short value, byte bit) {
        return ((value >> bit) & 1) == 1;
    }
}
