/**
 * Holds one tiled map loaded from a data resource, with its object rectangles, path nodes, Hud
 * objects and script and stage tables, and answers collision and object-at-point queries.
 * Background sheets live in a static slot table shared by all maps: load counts the slot a map
 * uses, refreshCache loads counted sheets, and setViewport then picks its sheet, so initCache,
 * load, refreshCache and setViewport must run in that order. Drawing uses an optional cache image
 * as a ring buffer: buildCache creates it, moveTo repaints only changed cells, and render copies
 * it to the screen, or draws tiles directly when no cache exists.
 */
public final class TileMap {

	private int mapWidth;
	private int mapHeight;
	/**
	 * Pixel size of the map, copied from mapWidth and mapHeight by setViewport; findSolidTile and
	 * the direct render path clip against it.
	 */
	public int areaWidth;
	public int areaHeight;
	private int tilesWide;
	private int tilesHigh;
	/**
	 * One byte per cell in row-major order, read as unsigned 0 to 255 and used to index tileFlags.
	 */
	private byte[] tileIndices;
	/**
	 * For each tile id: the low 14 bits pick the source tile in the sheet, bits 14 and 15 pick the
	 * transform, bits 16 to 23 hold collision bits, and bit 21 requests the tint overlay; entry 0
	 * stays zero.
	 */
	private int[] tileFlags;
	public int tileSize;
	private int imageIndex;
	private Sprite tileImage;
	private int tilesPerRow;
	private Sprite cachedImage;
	private ScreenPainter cacheGraphics;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Tile columns and rows the cache holds: one more than needed to cover the view, so a partial
	 * tile on each edge still fits.
	 */
	private int visibleCols;
	private int visibleRows;
	/**
	 * Map tile that is currently at the top-left of the view.
	 */
	private int originX;
	private int originY;
	private int mapCols;
	private int mapRows;
	/**
	 * Cache tile where the view's first column and row currently sit; the cache wraps on both
	 * axes.
	 */
	private int scrollX;
	private int scrollY;
	private boolean dirty;
	public int startScript = -1;

	/**
	 * Shared by every map: one background sprite per slot, plus the number of loaded maps using
	 * that slot.
	 */
	private static Sprite[] imageCache;
	private static int[] refCounts;
	private static Sprite tintTile;
	private static Sprite shadeTile;

	/**
	 * Five ints per object: x, y, width, height and flags; flags bit 0 set means disabled.
	 */
	int[] objectData;

	/**
	 * Path nodes by index; node n's links are linkCounts[n] entries of nodeLinks starting at
	 * linkStarts[n].
	 */
	short[] nodeX;
	short[] nodeY;
	short[] nodeFlags;
	short[] linkStarts;
	short[] linkCounts;
	short[] nodeLinks;

	Hud[] objects;
	/**
	 * Script words start at index 3 of each array; readScripts leaves the first three slots zero.
	 */
	public short[][] scripts;

	/**
	 * Creates the ten-slot sprite and reference tables; must run before load, clearCache or
	 * refreshCache, which all index refCounts.
	 */
	public static void initCache(int size) {
		imageCache = new Sprite[10];
		refCounts = new int[10];
	}

	/**
	 * Forgets every slot and both overlay sprites, so the next refreshCache loads only what maps
	 * loaded afterwards have counted.
	 */
	public static void clearCache() {
		for (int i = 0, len = refCounts.length; i < len; ++i) {
			refCounts[i] = 0;
			imageCache[i] = null;
		}
		tintTile = shadeTile = null;
	}

	/**
	 * Two passes: drop sprites no map counts any more, then load each counted slot that is missing
	 * from "/bg" plus the slot number, e.g. slot 3 reads /bg3.
	 */
	public static void refreshCache() {
		int len = refCounts.length;
		for (int i = 0; i < len; ++i) {
			if (refCounts[i] == 0 && imageCache[i] != null) {
				imageCache[i] = null;
			}
		}
		for (int i = 0; i < len; ++i) {
			if (refCounts[i] > 0 && imageCache[i] == null) {
				String path = new StringBuffer().append("/bg").append(i).toString();
				imageCache[i] = Resources.loadSprite(path);
			}
		}
	}

	/**
	 * Must follow refreshCache, since it reads the sprite for imageIndex; tilesPerRow is how many
	 * tiles fit across that sheet.
	 */
	public final void setViewport(int width, int height, int extraA, int extraB) {
		tileImage = imageCache[imageIndex];
		tilesPerRow = tileImage.image.getWidth() / tileSize;
		viewWidth = width;
		viewHeight = height;
		areaWidth = mapWidth;
		areaHeight = mapHeight;
		// far-off origin so the next moveTo redraws the whole cache
		originX = -1073741824;
		mapCols = tilesWide;
		mapRows = tilesHigh;
		// Example: width 176 with tileSize 16 gives 11 + 1 + 0 = 12 columns, and width 180 gives
		// 11 + 1 + 1 = 13, so a view shifted by part of a tile is still covered.
		visibleCols = width / tileSize + 1
				+ (width % tileSize != 0 ? 1 : 0);
		visibleRows = height / tileSize + 1
				+ (height % tileSize != 0 ? 1 : 0);
	}

	/**
	 * Allocates the cache image once, sized by the same formula as setViewport; later calls keep
	 * the old image until releaseCache clears it. If createImage returns null, moveTo does nothing
	 * and render draws without a cache.
	 */
	public final void buildCache(int width, int height) {
		int cols = width / tileSize + 1
				+ (width % tileSize != 0 ? 1 : 0);
		int rows = height / tileSize + 1
				+ (height % tileSize != 0 ? 1 : 0);
		if (cachedImage == null) {
			cachedImage = Resources.createImage(cols * tileSize, rows * tileSize);
			if (cachedImage != null) {
				cacheGraphics = cachedImage.getGraphics();
			}
		}
	}

	public final void releaseCache() {
		cachedImage = null;
		cacheGraphics = null;
	}

	/**
	 * Converts the pixel position to a top-left tile and updates the cache; returns true only when
	 * cells were redrawn, and false with no cache or when the tile did not change.
	 */
	public final boolean moveTo(int x, int y) {
		if (cachedImage == null) {
			return false;
		}

		int oldCol = originX;
		int oldRow = originY;
		originX = x / tileSize;
		originY = y / tileSize;

		// Right after setViewport the far-off old origin makes dx huge, which forces the full
		// redraw branch.
		int dx = originX - oldCol;
		int dy = originY - oldRow;
		if (dx == 0 && dy == 0) {
			return false;
		}

		int maxCol = Math.min(originX + visibleCols, mapCols);
		int maxRow = Math.min(originY + visibleRows, mapRows);

		ScreenPainter painter = cacheGraphics;
		// A step of at most one tile per axis shifts the ring offsets and redraws only the newly
		// exposed row and column; larger jumps repaint every cell with the offsets reset to zero.
		if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
			// Adding visibleCols keeps the sum non-negative before the modulo: scrollX 0, dx -1
			// and 12 columns give (0 - 1 + 12) % 12 = 11.
			scrollX = (scrollX + dx + visibleCols) % visibleCols;
			scrollY = (scrollY + dy + visibleRows) % visibleRows;
			// Each edge strip stops at the map's right and bottom edges through maxCol and maxRow.
			if (dy > 0) {
				drawTileRange(painter, originX, maxRow - 1, maxCol, maxRow);
			}
			if (dy < 0) {
				drawTileRange(painter, originX, originY, maxCol, originY + 1);
			}
			if (dx > 0) {
				drawTileRange(painter, maxCol - 1, originY, maxCol, maxRow);
			}
			if (dx < 0) {
				drawTileRange(painter, originX, originY, originX + 1, maxRow);
			}
		} else {
			dirty = false;
			scrollX = 0;
			scrollY = 0;
			for (int col = originX; col < maxCol; col++) {
				for (int row = originY; row < maxRow; row++) {
					drawTile(painter, col, row);
				}
			}
		}
		return true;
	}

	/**
	 * Draws the tiles in the half-open box from left to right - 1 and from top to bottom - 1.
	 */
	private void drawTileRange(ScreenPainter painter, int left, int top, int right, int bottom) {
		for (int row = top; row < bottom; row++) {
			for (int col = left; col < right; col++) {
				drawTile(painter, col, row);
			}
		}
	}

	/**
	 * With a cache, x and y are only used for the sub-tile offset against the origin from the last
	 * moveTo, so moveTo must be called with the same position first.
	 */
	public final void render(int x, int y) {
		ScreenPainter painter = Resources.getPainter();

		if (cachedImage != null) {
			int pixelX = x - originX * tileSize;
			int pixelY = y - originY * tileSize;

			// fillW is how much of the view is covered before the cache wraps. Example: tileSize
			// 16, visibleCols 12, scrollX 3 and pixelX 8 give (12 - 3) * 16 - 8 = 136, so in a
			// 176-pixel view the last 40 pixels come from the cache's left edge.
			int fillW = Math.min(viewWidth, (visibleCols - scrollX) * tileSize - pixelX);
			int fillH = Math.min(viewHeight, (visibleRows - scrollY) * tileSize - pixelY);
			int restW = viewWidth - fillW;
			int restH = viewHeight - fillH;

			// the cache wraps around, so it is drawn in up to four pieces
			if (fillW > 0 && fillH > 0) {
				painter.setClip(0, 0, fillW, fillH);
				// Shifting by the scroll offset brings the cache's logical first tile to the
				// view's top-left corner.
				painter.drawImage(cachedImage, -(pixelX + scrollX * tileSize), -(pixelY + scrollY * tileSize), 20);
			}
			if (restW > 0 && fillH > 0) {
				painter.setClip(fillW, 0, restW, fillH);
				painter.drawImage(cachedImage, fillW, -(pixelY + scrollY * tileSize), 20);
			}
			if (fillW > 0 && restH > 0) {
				painter.setClip(0, fillH, fillW, restH);
				painter.drawImage(cachedImage, -(pixelX + scrollX * tileSize), fillH, 20);
			}
			if (restW > 0 && restH > 0) {
				painter.setClip(fillW, fillH, restW, restH);
				painter.drawImage(cachedImage, fillW, fillH, 20);
			}
		} else {
			// Without a cache each visible tile is drawn straight to the screen painter,
			// translated by the sub-tile offset, and the translation is undone afterwards.
			originX = x / tileSize;
			originY = y / tileSize;

			int endCol = originX + visibleCols;
			int endRow = originY + visibleRows;
			scrollX = 0;
			scrollY = 0;

			int pixelX = x - originX * tileSize;
			int pixelY = y - originY * tileSize;

			painter.translate(-pixelX, -pixelY);
			painter.setClip(0, 0, areaWidth, areaHeight);

			for (int col = originX; col < endCol; col++) {
				for (int row = originY; row < endRow; row++) {
					drawTile(painter, col, row);
				}
			}

			painter.translate(pixelX, pixelY);
		}
	}

	/**
	 * Draws one cell into its ring slot. col and row are taken modulo the map size, so positions
	 * past the edge repeat the map, e.g. col 45 on a 40-wide map reads column 5.
	 */
	private void drawTile(ScreenPainter painter, int col, int row) {
		int index = col % tilesWide + row % tilesHigh * tilesWide;
		int tileId;

		// Tile id 0 is skipped unless GameScreen.stageId is 1.
		if ((tileId = tileIndices[index] & 0xFF) == 0 && GameScreen.stageId != 1) {
			return;
		}

		// Ring slot is the offset from the origin plus the scroll offset, wrapped; on the direct
		// path scroll is zero, so this is a plain screen position.
		int screenX = (col - originX + scrollX + visibleCols) % visibleCols * tileSize;
		int screenY = (row - originY + scrollY + visibleRows) % visibleRows * tileSize;

		int flags = tileFlags[tileId];
		// Example with 8 tiles per row: flags 0x400D give tile 13, which is column 5, row 1, and
		// bits 14 and 15 equal to 0x4000 give transform 2.
		int tileX = (flags & 0x3FFF) % tilesPerRow * tileSize;
		int tileY = (flags & 0x3FFF) / tilesPerRow * tileSize;
		int transform = 0;

		switch (flags & 0xC000) {
			case 0x8000:
				transform = 1;
				break;
			case 0x4000:
				transform = 2;
				break;
			case 0xC000:
				transform = 3;
				break;
		}

		// Bit 21 replaces the tile with a tile of one fixed colour and skips the shade overlay.
		if ((flags & 0x200000) != 0) {
			// The overlay sprites are static, so they are rebuilt when a map with another tile
			// size draws.
			if (tintTile == null || tintTile.image.getWidth() != tileSize) {
				tintTile = createTintTile(0x80C6F1F0);
			}
			if (tintTile != null) {
				painter.drawRegion(tintTile, 0, 0, tileSize, tileSize, 0, screenX, screenY, 20);
			}
			return;
		}

		if (tileId != 0) {
			painter.drawRegion(tileImage, tileX, tileY, tileSize, tileSize, transform, screenX, screenY, 20);
		}

		// In stage 1, cells of frameA in columns 1 to 20 and rows 25 to 33 get a second overlay on
		// top of the tile.
		if (GameScreen.stageId == 1 && this == GameScreen2.instance.frameA) {
			if (shadeTile == null || shadeTile.image.getWidth() != tileSize) {
				shadeTile = createTintTile(0xB4000000);
			}
			if (shadeTile != null && col >= 1 && col <= 20 && row >= 25 && row <= 33) {
				painter.drawRegion(shadeTile, 0, 0, tileSize, tileSize, 0, screenX, screenY, 20);
			}
		}
	}

	/**
	 * Fills a tileSize by tileSize pixel array with one colour and turns it into a sprite.
	 */
	private Sprite createTintTile(int color) {
		int count = tileSize * tileSize;
		int[] pixels = new int[count];
		int pixelIndex = 0;
		for (int p = 0; p < count; p++) {
			pixels[pixelIndex++] = color;
		}
		return Resources.createImage(pixels, tileSize, tileSize);
	}

	/**
	 * compact leaves every cell at tile id 0 instead of reading cell bytes. The flag count byte is
	 * stored minus one, so a stored 255 gives 256 entries, one per possible unsigned tile id;
	 * entry 0 is not read and stays zero.
	 */
	private void readHeader(DataReader reader, boolean compact) {
		imageIndex = reader.readByte();
		tileSize = reader.readByte();
		tilesWide = reader.readUnsignedShort();
		tilesHigh = reader.readUnsignedShort();
		tileIndices = new byte[tilesWide * tilesHigh];
		if (!compact) {
			reader.readBytes(tileIndices);
		}
		int count = (reader.readByte() & 0xFF) + 1;
		tileFlags = new int[count];
		for (int i = 1; i < count; i++) {
			tileFlags[i] = Geometry.readPacked(reader);
		}
		mapWidth = tileSize * tilesWide;
		mapHeight = tileSize * tilesHigh;
	}

	/**
	 * Scans each cell the pixel rectangle touches, row by row, and returns the first blocking cell
	 * as its collision bits ORed with its cell index, e.g. bits 0x100000 on cell 37 give 0x100025;
	 * 0 means nothing blocks. Rectangle edges are inclusive.
	 */
	public final int findSolidTile(int left, int top, int right, int bottom, boolean flag) {
		// A rectangle wholly outside the area touches no cell; one partly outside is clamped to
		// the area before it is turned into tiles.
		if (right < 0 || left >= areaWidth || bottom < 0 || top >= areaHeight) {
			return 0;
		}

		int minCol = Math.max(left, 0) / tileSize;
		int maxCol = Math.min(right, areaWidth - 1) / tileSize;
		int minRow = Math.max(top, 0) / tileSize;
		int maxRow = Math.min(bottom, areaHeight - 1) / tileSize;

		for (int row = minRow; row <= maxRow; row++) {
			for (int col = minCol; col <= maxCol; col++) {
				int index = col % tilesWide + row % tilesHigh * tilesWide;
				int flags = tileFlags[tileIndices[index] & 0xFF] & 0xFF0000;
				boolean blocked = false;

				// Any bit of the high nibble blocks the whole cell.
				if ((flags & 0xF00000) != 0) {
					blocked = true;
				}
				// low nibble marks which quarters of the tile are solid
				if (!blocked && (flags & 0xF0000) != 0) {
					// All four quarter bits block without a geometry test; otherwise 0x10000,
					// 0x20000, 0x40000 and 0x80000 stand for top-left, top-right, bottom-left and
					// bottom-right, and each blocks only when Geometry.intersects reports that its
					// quarter meets the rectangle.
					if ((flags & 0xF0000) == 0xF0000) {
						blocked = true;
					} else {
						int tileLeft = col * tileSize;
						int tileTop = row * tileSize;
						int half = tileSize / 2;
						if ((flags & 0x10000) != 0 && Geometry.intersects(tileLeft, tileTop, tileLeft + half, tileTop + half, left, top, right, bottom)) {
							blocked = true;
						} else if ((flags & 0x20000) != 0 && Geometry.intersects(tileLeft + half, tileTop, tileLeft + tileSize, tileTop + half, left, top, right, bottom)) {
							blocked = true;
						} else if ((flags & 0x40000) != 0 && Geometry.intersects(tileLeft, tileTop + half, tileLeft + half, tileTop + tileSize, left, top, right, bottom)) {
							blocked = true;
						} else if ((flags & 0x80000) != 0 && Geometry.intersects(tileLeft + half, tileTop + half, tileLeft + tileSize, tileTop + tileSize, left, top, right, bottom)) {
							blocked = true;
						}
					}
				}

				if (blocked) {
					int result = flags | index;
					return result;
				}
			}
		}
		return 0;
	}

	/**
	 * Opens the resource named name followed by index, e.g. "map" and 2 give "map2", and reads its
	 * sections in a fixed order; a missing resource yields a map with no tiles. The first byte is
	 * the background slot, and -1 also marks compact tile data.
	 */
	public static TileMap load(String name, int index) {
		TileMap result = new TileMap();
		DataReader reader = Resources.openData(new StringBuffer().append(name).append(index).toString());
		byte slot = -1;

		if (reader != null) {
			slot = reader.readByte();
			result.readHeader(reader, slot == -1);
			result.readObjectData(reader);
			result.readPathNodes(reader);
			result.readObjects(reader);
			short pathCount;
			// A nonzero count here gates the script and stage-table section; readScripts then
			// reads its own counts.
			if ((pathCount = reader.readUnsignedShort()) > 0) {
				result.readScripts(reader);
			}
			if (reader != null) {
				reader.close();
			}
		}

		// Counting the slot lets refreshCache load its sprite; in this class only clearCache
		// lowers the count again.
		if (slot >= 0) {
			refCounts[slot] = refCounts[slot] + 1;
		}
		return result;
	}

	/**
	 * Reads the start script, then count records of x and y as ints, width and height as shorts,
	 * and packed flags into objectData.
	 */
	private void readObjectData(DataReader reader) {
		startScript = reader.readUnsignedShort();
		int count = reader.readInt();
		objectData = new int[count * 5];
		int index = 0;

		for (int n = 0; n < count; n++) {
			int x = reader.readInt();
			int y = reader.readInt();
			int width = reader.readShort();
			int height = reader.readShort();
			int flags = reader.readPackedInt();
			objectData[index++] = x;
			objectData[index++] = y;
			objectData[index++] = width;
			objectData[index++] = height;
			objectData[index++] = flags;
		}
	}

	/**
	 * Returns the first enabled object whose rectangle holds the point, with right and bottom
	 * edges excluded, or -1.
	 */
	public final int findObjectAt(int x, int y) {
		int count = objectData.length / 5;
		for (int n = 0; n < count; n++) {
			int base = n * 5;
			int objX = objectData[base++];
			int objY = objectData[base++];
			int objW = objectData[base++];
			int objH = objectData[base];
			if (x >= objX && x < objX + objW && y >= objY && y < objY + objH) {
				if (isObjectEnabled(n)) {
					return n;
				}
			}
		}
		return -1;
	}

	public final boolean isObjectEnabled(int index) {
		// Out-of-range indexes and a map with no object data report disabled.
		if (objectData != null && index * 5 + 4 < objectData.length) {
			if ((objectData[index * 5 + 4] & 1) == 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Clears or sets flag bit 0 in place; out-of-range indexes are ignored.
	 */
	public final void setObjectEnabled(int index, boolean enabled) {
		if (objectData == null || index * 5 + 4 >= objectData.length) {
			return;
		}
		if (enabled) {
			objectData[index * 5 + 4] &= ~1;
		} else {
			objectData[index * 5 + 4] |= 1;
		}
	}

	/**
	 * A node count of 0 leaves all node arrays null. Each node packs x and y in 12 bits each,
	 * stored halved, and flags in the top byte, whose top two bits give the link count: 0, 1, 2 or
	 * a following short. Example: 0x41002003 gives x 6, y 4, flags 0x41 and one link.
	 */
	private void readPathNodes(DataReader reader) {
		int count;
		if ((count = reader.readInt()) != 0) {
			nodeLinks = new short[reader.readInt()];
			int dataPos = 0;
			nodeX = new short[count];
			nodeY = new short[count];
			nodeFlags = new short[count];
			linkStarts = new short[count];
			linkCounts = new short[count];

			for (int t = 0; t < count; t++) {
				int packed = reader.readPackedInt();
				int x = (packed & 4095) * 2;
				int y = ((packed >>> 12) & 4095) * 2;
				int flags;
				int mode = (flags = packed >>> 24) >>> 6 & 3;
				int dataCount = 0;

				switch (mode) {
					default:
						break;
					case 0:
						dataCount = 0;
						break;
					case 1:
						dataCount = 1;
						break;
					case 2:
						dataCount = 2;
						break;
					case 3:
						dataCount = reader.readShort();
				}

				nodeX[t] = (short) x;
				nodeY[t] = (short) y;
				nodeFlags[t] = (short) flags;
				linkStarts[t] = (short) dataPos;
				linkCounts[t] = (short) dataCount;
				for (int k = 0; k < dataCount; k++) {
					// The links of all nodes sit back to back in nodeLinks, so the length read
					// first must cover them all.
					nodeLinks[dataPos++] = reader.readUnsignedShort();
				}
			}
		}
	}

	/**
	 * Reads one Hud per object; byte-sized fields are read as shorts and narrowed, and solid
	 * mirrors bit 0 of flags.
	 */
	private void readObjects(DataReader reader) {
		int count = reader.readInt();
		objects = new Hud[count];
		for (int i = 0; i < count; i++) {
			Hud hud = new Hud();
			Hud hudAlias = hud;
			DataReader reader1 = reader;
			Hud hudRef = hud;
			hud.kind = (byte) reader1.readShort();
			hudRef.spriteId = reader1.readShort();
			hudRef.posX = reader1.readUnsignedShort();
			hudRef.posY = reader1.readUnsignedShort();
			hudRef.flags = (byte) reader1.readShort();
			hudRef.state = (byte) reader1.readShort();
			hudRef.group = (byte) reader1.readShort();
			hudRef.tag = reader1.readUnsignedShort();
			hudRef.extra = reader1.readByte();
			hudRef.solid = (hudRef.flags & 1) == 0 ? (byte) 0 : (byte) 1;
			hudRef.highlighted = false;
			objects[i] = hudAlias;
		}
	}

	/**
	 * Each script length counts bytes, so a length of 10 gives five words stored at indexes 3 to 7
	 * of an 8-slot array.
	 */
	private void readScripts(DataReader reader) {
		int pathCount;
		scripts = new short[reader.readUnsignedShort()][];
		for (int i = 0; i < scripts.length; i++) {
			short len;
			short[] ss = new short[(len = reader.readUnsignedShort()) / 2 + 3];
			for (int j = 3; j < ss.length; j++) {
				ss[j] = reader.readUnsignedShort();
			}
			scripts[i] = ss;
		}

		// Stage tables live in static GameScreen arrays, so loading a map with scripts replaces
		// them for the whole game.
		GameScreen.stageKinds = new int[pathCount = reader.readUnsignedShort()];
		GameScreen.stageLayouts = new byte[pathCount][];
		GameScreen.stageNodes = new byte[pathCount][];
		GameScreen.stageArgs = new byte[pathCount][];
		GameScreen.stageTextIds = new short[pathCount][];
		GameScreen.stageNextIndex = new byte[pathCount][];
		GameScreen.stageChoices = new byte[pathCount][];
		GameScreen.choiceTextIds = new short[pathCount * 2][];
		GameScreen.choiceTable = new byte[pathCount * 2][];

		// choice numbers the cells that have options, counting across all stages, and becomes
		// their row in choiceTextIds and choiceTable; cells without options store -1.
		byte choice = 0;
		for (int i = 0; i < pathCount; i++) {
			GameScreen.stageKinds[i] = reader.readShort();
			GameScreen.stageLayouts[i] = Geometry.readByteArray(reader);
			short cellCount = reader.readUnsignedShort();
			GameScreen.stageNodes[i] = new byte[cellCount];
			GameScreen.stageArgs[i] = new byte[cellCount];
			GameScreen.stageTextIds[i] = new short[cellCount];
			GameScreen.stageNextIndex[i] = new byte[cellCount];
			GameScreen.stageChoices[i] = new byte[cellCount];

			for (int j = 0; j < cellCount; j++) {
				GameScreen.stageNodes[i][j] = reader.readByte();
				GameScreen.stageArgs[i][j] = reader.readByte();
				GameScreen.stageTextIds[i][j] = reader.readUnsignedShort();
				GameScreen.stageNextIndex[i][j] = reader.readByte();
				short choiceCount;
				if ((choiceCount = reader.readUnsignedShort()) > 0) {
					GameScreen.stageChoices[i][j] = choice;
					GameScreen.choiceTextIds[choice] = new short[choiceCount];
					GameScreen.choiceTable[choice] = new byte[choiceCount];
					for (int c = 0; c < choiceCount; c++) {
						GameScreen.choiceTextIds[choice][c] = reader.readUnsignedShort();
						GameScreen.choiceTable[choice][c] = reader.readByte();
					}
					choice = (byte) (choice + 1);
				} else {
					GameScreen.stageChoices[i][j] = -1;
				}
			}
		}
	}
}
