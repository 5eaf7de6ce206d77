/*
 * Loads sprite layers and level layouts from packed resource data, draws frames, text, panels and
 * effects, and runs a small particle physics simulation for the blocks on the field.
 * loadLevelLayout turns each block's tile mask into particles, joined by Segment constraints.
 * Particles form a doubly linked list headed by particles, and constraints form one headed by
 * constraints. It also records animated items that updateAnimatedParticles moves over time. Each
 * runPhysicsStep integrates, relaxes constraints, finds same-kind neighbours to mark particles for
 * clearing, and clamps them to the field. updateSpriteScreenPos must run before drawing, because
 * the draw methods read the drawX and drawY it computes. Layers are loaded lazily by name through
 * getLayerId into spriteTable, and every text call uses the font that applyFont last made current.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameEngine extends GameCanvas {
	/**
	 * Lookup table for the reflected CRC-32 with polynomial 0xedb88320. The static initializer
	 * fills it once, and computeCrc32 reads it to checksum each chunk.
	 */
	private static int[] crcTable = new int[256];
	/**
	 * chunkBuffer and chunkPos are the output buffer and write position shared by decodePngFrames
	 * and writeChunk. Because they are static, two decodes running at the same time would
	 * overwrite each other's bytes.
	 */
	private static byte[] chunkBuffer;
	private static int chunkPos;
	/**
	 * A 13-byte header block written into every decoded frame. decodePngFrames overwrites its
	 * first eight bytes with the frame's width and height, and the last five bytes are copied
	 * unchanged.
	 */
	private static final byte[] pngHeader = { 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
	// The current font layer, its metrics string and its baseline (the offset from the top of a
	// line to its middle, where the menu cursor is centred).
	public static int fontLayer;
	public static String fontMetrics;
	public static int fontBaseline;
	// More than 128 makes each cleared block burst into 8 stars instead of 5.
	public static int bounce;
	/**
	 * Saved by setClipIntersect together with the other saved clip values, and put back by
	 * restoreClip.
	 */
	private static int savedClipWidth;

	static {
		// Each entry is the CRC of one byte value after eight shift-and-xor rounds. This lets
		// computeCrc32 handle a whole byte with one lookup.
		for (int i = 0; i < 256; i++) {
			int crc = i;
			int j = 8;
			while (--j >= 0) {
				if ((crc & 1) != 0) {
					crc = 0xedb88320 ^ (crc >>> 1);
				} else {
					crc = crc >>> 1;
				}
			}
			crcTable[i] = crc;
		}
	}

	// Checks equality over a cyclic window of a 16-entry array.
	public static boolean matchCyclic(int[] slots, int start, int[] key) {
		// The comparison starts at start + 17 - key.length and wraps past index 15. For example,
		// with start 0 and a 3-entry key, slots 14, 15 and 0 are compared with key[0], key[1] and
		// key[2]. An empty key always matches.
		int len = key.length;
		int shift = 16 - len + 1;
		for (int i = 0; i < len; i++) {
			if (slots[(start + shift + i) % 16] != key[i]) {
				return false;
			}
		}
		return true;
	}

	public static void addTimedLabel(Vector queue, long createdAt, long duration, int x, int y, String text, int textAlign, int risePixels) {
		// The entry is an Object[] holding an int parameter block (type 1, x, y, align, rise)
		// followed by the text, which is the layout renderTimedEntries unpacks.
		addTimedEntry(queue, createdAt, duration, new Object[] { new int[] { 1, x, y, textAlign, risePixels }, text });
	}

	public static void addTimedEntry(Vector queue, long t, long duration, Object entry) {
		// Each queued element is a two-element Vector: a long[] of start time and duration, then
		// the entry itself.
		Vector v = new Vector();
		v.addElement(new long[] { t, duration });
		v.addElement(entry);
		queue.addElement(v);
	}

	public static void renderTimedEntries(Graphics g, Vector queue, long now) {
		for (int i = 0; i < queue.size(); i++) {
			Enumeration e = ((Vector) queue.elementAt(i)).elements();
			long timing[] = (long[]) e.nextElement();
			Object[] entry = (Object[]) e.nextElement();
			long t = timing[0];
			long duration = timing[1];
			// An entry expires once start plus duration is at or before now. Removing at i and
			// stepping i back keeps the following entry from being skipped.
			if (t + duration <= now) {
				queue.removeElementAt(i--);
			} else {
				int[] params = (int[]) entry[0];
				int type = params[0];
				int x = params[1];
				int y = params[2];
				int textAlign = params[3];
				// risePixels grows linearly from 0 to params[4] over the entry's lifetime. Type-1
				// labels subtract it from y, so they rise. For example, with duration 1000,
				// params[4] 20 and 500 ms elapsed, the label is drawn 10 pixels higher. duration
				// must not be 0.
				int risePixels = (int) ((now - t) * params[4] / duration);
				// Only type 1 is drawn. Entries of any other type stay in the queue, undrawn,
				// until they expire.
				switch (type) {
				case 1:
					drawText(g, x, y - risePixels, (String) entry[1], textAlign);
					break;
				}
			}
		}
	}

	public static boolean isQueueEmpty() {
		return (bullets.size() == 0);
	}

	/**
	 * Maps a block type to a base tile. buildOutlineMap adds it to every cell, and loadLevelLayout
	 * adds it to stored tile ids. These values become particle kinds, and 9, 11, 12 and 13 have
	 * special roles in resolveCollisions, updateInteractions and renderParticles. Types without a
	 * case, such as 4 and 6, give 0.
	 */
	public static int mapTileType(int blockType) {
		switch (blockType) {
		case 0:
			return 0;
		case 1:
			return 6;
		case 2:
			return 12;
		case 3:
			return 11;
		case 5:
			return 13;
		case 7:
			return 9;
		default:
			return 0;
		}
	}

	// map           - tile mask (one byte per cell, nonzero = filled)
	// mapOff        - base offset into `map`; cells read from map[i + mapOff]
	// baseTile      - value added to every cell of `buf` at the end
	// variantCount  - range of the random value picked for each filled cell
	// buf           - output buffer, length gridWidth*gridHeight
	// gridWidth     - width of one row
	// gridHeight    - number of rows
	// Filled cells get a random value that tries to differ from its neighbours; empty cells stay -1.
	public static void buildOutlineMap(byte[] map, int mapOff, int baseTile, int variantCount, int[] buf, int gridWidth, int gridHeight) {
		// The first pass marks every cell empty, so that neighbour lookups in the second pass see
		// -1 for cells not yet filled.
		for (int i = 0; i < gridHeight * gridWidth; i++) {
			buf[i] = -1;
		}
		// Cells are filled in row order, so only the left and upper neighbours already hold
		// values. The right and lower neighbours still read -1 when compared.
		for (int i = 0; i < gridHeight * gridWidth; i++) {
			if (map[i + mapOff] != 0) {
				int x = i % gridWidth;
				int y = i / gridWidth;
				buf[i] = pickNeighborValue(variantCount, getCellOrDefault(buf, x + 1, y, gridWidth, gridHeight), getCellOrDefault(buf, x - 1, y, gridWidth, gridHeight),
						getCellOrDefault(buf, x, y + 1, gridWidth, gridHeight), getCellOrDefault(buf, x, y - 1, gridWidth, gridHeight));
			}
		}
		for (int i = 0; i < buf.length; i++) {
			// baseTile is added to every cell, including empty ones that are still -1.
			buf[i] += baseTile;
		}
	}

	// Picks a random value, retrying up to five times to avoid the four neighbour values.
	public static int pickNeighborValue(int variantCount, int a, int b, int c, int d) {
		// All four neighbours are -1 here, so any value is acceptable and no retry is needed.
		if (a == b && c == d && a == -1 && c == -1) {
			return randomInt(variantCount);
		}
		// After five draws the last value is kept even if it equals a neighbour, so with few
		// variants a match remains possible.
		int attempts = 5;
		int result;
		do {
			result = randomInt(variantCount);
			attempts--;
		} while ((result == a || result == b || result == c || result == d) && attempts > 0);
		return result;
	}

	public static int getCellOrDefault(int[] buf, int x, int y, int gridWidth, int gridHeight) {
		// Coordinates outside the gridWidth-by-gridHeight grid read as -1, the same value as an empty cell.
		if (x < 0 || x >= gridWidth || y < 0 || y >= gridHeight) {
			return -1;
		}
		return buf[x + y * gridWidth];
	}

	/**
	 * Rebuilds items and adds particles for a 1-based level number, since seekFromHeader is given
	 * levelNumber - 1. Only items is emptied here; existing particles and constraints are left as
	 * they are.
	 */
	public static void loadLevelLayout(int levelNumber) {
		if (dataBuffer == null) {
			return;
		}
		items.removeAllElements();
		int nextBodyId = -1;
		seekFromHeader(levelNumber - 1);
		// Skips the level header: 11 fixed bytes, then two fields. Each field is skipped by
		// reading its length byte, adding that length, and then stepping one byte more.
		dataPos += 11;
		dataPos += readByte();
		dataPos++;
		dataPos += readByte();
		dataPos++;
		// Each block record holds, in order: shape reference, spawn position, optional keyframe
		// arrays, extra spec, a template section whose length is in its first byte, a size pair,
		// mirror mode, fixed flag and animation time offset.
		int blocks = readByte();
		for (int i = 0; i < blocks; i++) {
			int[] shapeRef = readByteArray();
			int spawnX = readInt16();
			int spawnY = readInt16();
			int[] motionKeys = readMixedArray();
			int[] rotationKeys = readShortArray();
			int[] frameKeys = readByteArray();
			int[] extraSpec = readByteArray();
			// templateStart points at the flag byte, and inline tile bytes, when present, begin
			// one byte after it.
			int templateStart = dataPos;
			int templateFlags = readByte();
			dataPos += templateFlags;
			int[] templateSize = readByteArray();
			int mirror = readByte();
			boolean isFixed = (readByte() == 1);
			int animTimeOffset = readInt16();
			// afterMeta is restored once the shape lookup below has moved dataPos to another
			// entry.
			int afterMeta = dataPos;
			if (shapeRef != null) {
				int shapeIndex = shapeRef[0];
				int blockType = shapeRef[1];
				int tileStyle = shapeRef[2];
				// The shape entry starts with width and height bytes. After one more byte come w*h
				// tile bytes, then a link-table length byte, then the three-byte link records.
				seekToEntry(shapeIndex);
				int w = readByte();
				int h = readByte();
				int tilemapOff = dataPos + 1;
				byte linkTableLength = dataBuffer[dataPos + w * h + 1];
				int linkTableOffset = dataPos + w * h + 2;
				// A non-zero template flag replaces the entry's tile mask with the bytes inline in
				// this block, using templateSize[0] by templateSize[1] as the size, and drops all links.
				if (templateFlags != 0) {
					tilemapOff = templateStart + 1;
					linkTableLength = 0;
					w = templateSize[0];
					h = templateSize[1];
				}
				// A block that has motion or rotation keyframes is treated as fixed, so it shares
				// a single body id.
				if (motionKeys != null || rotationKeys != null) {
					isFixed = true;
				}
				// alignPosition turns the spawn pair into a cell offset plus alignment bits. The
				// offset is converted to 16.16, and the bits snap the block to the field's bottom
				// (32), vertical middle (64), horizontal centre (8) or right edge (4). For
				// example, with fieldRows 20, h 3 and bit 32, posY grows by 17 cells.
				int[] P = alignPosition(0, 0, new int[] { spawnX, spawnY });
				int posX = P[0] << 16;
				int posY = P[1] << 16;
				int align = P[2];
				int worldHeight = fieldRows << 16;
				int worldWidth = fieldColumns << 16;
				int spriteH = h << 16;
				int spriteW = w << 16;
				if ((align & 32) != 0) {
					posY += worldHeight - spriteH;
				}
				if ((align & 64) != 0) {
					posY += (worldHeight / 2) - (spriteH / 2);
				}
				if ((align & 8) != 0) {
					posX += (worldWidth / 2) - (spriteW / 2);
				}
				if ((align & 4) != 0) {
					posX += worldWidth - spriteW;
				}
				int[] tiles = new int[w * h];
				buildOutlineMap(dataBuffer, tilemapOff, mapTileType(blockType), tileStyle, tiles, w, h);
				// In modes 0 and 1 the random values from buildOutlineMap are replaced by the
				// stored tile ids. Each non-zero id is reduced by one, and the base for blockType
				// is added whenever blockType is non-zero.
				if (tileStyle <= 1) {
					for (int p = 0; p < w * h; p++) {
						// Tile bytes are signed, so a stored value above 127 comes out negative
						// here.
						int tileId = dataBuffer[p + tilemapOff];
						if (tileId != 0) {
							tileId--;
						}
						if (blockType != 0) {
							tileId += mapTileType(blockType);
						}
						tiles[p] = tileId;
					}
				}
				// buildParticleGrid returns nextBodyId after decrementing it once per cell for blocks
				// that are not fixed. Successive blocks therefore get distinct, decreasing
				// values.
				nextBodyId = buildParticleGrid(dataBuffer, tilemapOff, dataBuffer, linkTableOffset, linkTableLength, posX, posY, w, h, nextBodyId, tiles,
						mirror, isFixed);
				// For a fixed block every cell shares nextBodyId. This item's bodyId therefore
				// lets moveGroup and rotateGroupAroundCenter drive the whole block. For a loose
				// block it holds the id just below the block's last cell.
				QuadNode item = new QuadNode(posX, posY, -1, -1, 0, nextBodyId);
				item.motionKeys = motionKeys;
				item.rotationKeys = rotationKeys;
				item.itemType = -1;
				// -1 means no offset, and it is stored as 0.
				if (animTimeOffset != -1) {
					item.timeOffset = animTimeOffset;
				} else {
					item.timeOffset = 0;
				}
				items.addElement(item);
				if (!isFixed) {
					nextBodyId--;
				}
			}
			dataPos = afterMeta;
			if (extraSpec != null) {
				switch (extraSpec[0]) {
				case 0: {
					int rows = extraSpec[1];
					// For example, blockColorCount 4 starting at kind 2 gives 2, 3, 0, 1, 2 and so
					// on. The order runs up each column from the bottom, then across. Every cell
					// also takes its own body id.
					int nextKind = randomInt(blockColorCount);
					for (int column = 0; column < fieldColumns; column++) {
						for (int row = 0; row < rows; row++) {
							// Fills the bottom rows across every column. Each cell gets the next
							// kind, wrapping at blockColorCount and starting from a random kind.
							addParticle(column << 16, ((fieldRows - row) - 1) << 16, (nextKind++) % blockColorCount, nextBodyId--, isFixed);
						}
					}
					break;
				}
				case 1: {
					// A type-1 item is a drawn marker with no particles. Its bodyId is the "keys"
					// layer, and its clearTime holds the frame-key period, and renderLinkedSprites
					// reads both.
					QuadNode item = new QuadNode(spawnX << 16, spawnY << 16, -1, -1, 0, nextBodyId);
					item.bodyId = getLayerId("keys");
					item.frameKeys = frameKeys;
					// This branch reads motionKeys[0], so a type-1 block requires motion keys to be
					// present.
					item.clearTime = motionKeys[0];
					item.motionKeys = motionKeys;
					item.itemType = 1;
					items.addElement(item);
					break;
				}
				default:
					break;
				}
			}
			// Each block uses at least one id, so the next block never reuses ids taken by this
			// one.
			nextBodyId--;
		}
		// Places every animated item and its body at its pose for time 0.
		updateAnimatedParticles(0, items);
	}

	/**
	 * Returns null instead of throwing when the resource is missing, unreadable or too large for
	 * memory. Callers must therefore cope with null frames.
	 */
	public static Image loadImage(String path) {
		Image image = null;
		try {
			try {
				image = Image.createImage(path);
			} catch (Exception e) {
			}
		} catch (OutOfMemoryError e) {
		}
		return image;
	}

	public static void applyResourceOffset(int layerIndex, String layerName) {
		Object map = layerIds.get("map");
		// Only takes effect when a "map" layer was registered earlier. The layer is then
		// redirected to a frame range of that atlas: atlasOffset holds the frame offset and atlasLayer
		// holds the atlas layer id, as used by getFrameWidth and drawFrame.
		if (map != null && layerIndex != -1) {
			int mapId = ((Integer) map).intValue();
			Sprite mapSprite = getLayer(mapId);
			if (mapSprite == null) {
				return;
			}
			Object off = mapSprite.atlasOffsets.get(layerName);
			if (off == null) {
				return;
			}
			int offset = ((Integer) off).intValue();
			spriteTable[layerIndex].atlasOffset = offset;
			spriteTable[layerIndex].redirected = true;
			spriteTable[layerIndex].atlasLayer = mapId;
		}
	}

	/**
	 * Loads the layer on first use and afterwards reads its slot from layerIds. Redirection is
	 * retried on every call until it succeeds, so a layer loaded before the "map" atlas is
	 * redirected once the atlas exists.
	 */
	public static int getLayerId(String itemName) {
		Object index = layerIds.get(itemName);
		int layerSlot;
		if (index == null) {
			layerSlot = loadLayer(itemName);
		} else {
			layerSlot = ((Integer) index).intValue();
		}
		if (!spriteTable[layerSlot].redirected) {
			applyResourceOffset(layerSlot, itemName);
		}
		return layerSlot;
	}

	public static Sprite getLayer(int index) {
		if (index < 0 || index >= maxSprites) {
			return null;
		}
		return spriteTable[index];
	}

	/**
	 * Nulls each frame image as well as the slot before asking for garbage collection. The name's
	 * entry in layerIds is left in place.
	 */
	public static void releaseLayer(int index) {
		if (index < 0 || index >= maxSprites) {
			return;
		}
		Sprite sprite = spriteTable[index];
		if (sprite != null && sprite.frames != null) {
			for (int i = 0; i < sprite.frames.length; i++) {
				sprite.frames[i] = null;
			}
		}
		spriteTable[index] = null;
		System.gc();
	}

	public static int decodeFlagValue(int raw) {
		// Values of 0x2000 and above are symbolic settings and decode to raw - 0x2000. Smaller
		// values are plain numbers and decode to -1. For example, 8193 gives 1 and 8196 gives 4.
		return raw >= 0x2000 ? raw - 0x2000 : -1;
	}

	/**
	 * Takes the next slot and registers the name before reading, so nested lookups of the same
	 * name find it. It then builds a Sprite from the item's properties. "name:image" is a comma
	 * list: the path, then first and last values whose meaning depends on the path form.
	 */
	public static int loadLayer(String itemName) {
		int layerIndex = nextLayerIndex;
		if (layerIndex < 0 || layerIndex >= maxSprites) {
			return -1;
		}
		layerIds.put(itemName, new Integer(layerIndex));
		String spec = itemName + ":image";
		int firstValue = 0;
		int lastValue = 0;
		String path = "";
		Vector parts = splitCsv(spec);
		if (parts.size() >= 1) {
			path = "/" + parts.elementAt(0);
		}
		if (parts.size() >= 2) {
			firstValue = parseIntValue((String) parts.elementAt(1));
		}
		if (parts.size() >= 3) {
			lastValue = parseIntValue((String) parts.elementAt(2));
		}
		Sprite sprite = new Sprite();
		sprite.background = getIntArrayInSection(itemName, "background", fillModes);
		sprite.layout = getIntArrayInSection(itemName, "layout", layoutModes);
		sprite.imageMap = getIntArrayInSection(itemName, "imagemap", null);
		sprite.caption = getIntArrayInSection(itemName, "caption", alignments);
		sprite.anim = getIntArrayInSection(itemName, "anim", null);
		sprite.ttl = getIntInSection(itemName, "ttl");
		sprite.atlasOffset = 0;
		sprite.redirected = false;
		String mapFile = getPropertyInSection(itemName, "map");
		if (mapFile != null) {
			try {
				DataInputStream stream = new DataInputStream(gameClass.getResourceAsStream("/" + mapFile));
				sprite.mapRecords = new byte[2000];
				// Exactly 2000 bytes are read. A shorter resource throws partway through; the
				// exception is swallowed and mapRecords keeps whatever bytes were read, with zeros
				// after them.
				try {
					for (int i = 0; i < 2000; i++) {
						sprite.mapRecords[i] = stream.readByte();
					}
				} finally {
					stream.close();
				}
			} catch (Exception e) {
			}
		}
		if (sprite.layout == null) {
			// The default layout decodes to 1 and 4. drawPanel reads that as an alignment pair
			// that centres frame 0 both ways in the panel.
			sprite.layout = new int[] { 8193, 8196 };
		} else if (sprite.layout.length == 2) {
			// a two-value layout is read again as an alignment pair
			sprite.layout = getIntArrayInSection(itemName, "layout", alignments);
		}
		if (path.length() != 0) {
			if (path.indexOf("*") != -1) {
				String toReplace = "*";
				if (path.indexOf("**") != -1) {
					toReplace = "**";
				}
				// The frame range is inclusive. For example, firstValue 3 and lastValue 7
				// load five images, with "*" replaced by 3 through 7. "**" pads numbers below 10
				// with a leading zero.
				sprite.frames = new Image[(lastValue - firstValue) + 1];
				int idx = 0;
				for (int i = firstValue; i <= lastValue; i++) {
					String n = String.valueOf(i);
					if (i < 10 && toReplace.equals("**")) {
						n = "0" + n;
					}
					String fullPath = replace(toReplace, n, path);
					sprite.frames[idx++] = loadImage(fullPath);
				}
			} else if (path.indexOf(".bin") != -1) {
				try {
					DataInputStream stream = new DataInputStream(gameClass.getResourceAsStream(path));
					try {
						sprite.frames = decodePngFrames(stream);
					} finally {
						stream.close();
					}
				} catch (Exception e) {
				}
			} else if (firstValue == 0 && lastValue == 0) {
				// frameStorage records how frames are stored. 0 means separate images.
				// 1 means a uniform grid, with the cell size in cellWidth and cellHeight. 2 means
				// rectangles in imageMap, 4 ints per frame. 3 means 8-byte records in mapRecords.
				sprite.frameStorage = 0;
				sprite.frames = new Image[1];
				sprite.frames[0] = loadImage(path);
				if (sprite.imageMap != null) {
					sprite.frameStorage = 2;
				}
				if (sprite.mapRecords != null) {
					sprite.frameStorage = 3;
					sprite.atlasOffsets = new Hashtable();
					int[] offs = getIntArrayInSection(itemName, "ofs", null);
					int idx = 0;
					// The "res" list names the sub-layers. Each one gets the offset at the same
					// position in "ofs", which applyResourceOffset later copies into redirected
					// layers. "ofs" must have at least as many entries as "res".
					Enumeration it = splitCsv(itemName + ":res").elements();
					while (it.hasMoreElements()) {
						String key = (String) it.nextElement();
						sprite.atlasOffsets.put(key, new Integer(offs[idx]));
						idx++;
					}
				}
			} else {
				// A path without "*" but with non-zero values is a grid sheet, whose two values
				// give the cell width and height.
				sprite.frameStorage = 1;
				sprite.frames = new Image[1];
				sprite.frames[0] = loadImage(path);
				sprite.cellWidth = firstValue;
				sprite.cellHeight = lastValue;
			}
		}
		spriteTable[layerIndex] = sprite;
		if (getPropertyInSection(itemName, "charset") != null) {
			sprite.fontInfo = packFontInfo(getPropertyInSection(itemName, "charset"), getPropertyInSection(itemName, "metrics"),
					getPropertyInSection(itemName, "convtable"), getIntInSection(itemName, "fontwidth"), getIntInSection(itemName, "fontheight"),
					getIntInSection(itemName, "baseline"));
			applyFont(layerIndex);
			// fontLayer now holds this layer's index, because applyFont stored it there.
			applyResourceOffset(fontLayer, itemName);
		}
		// The slot counter advances only on success. When the table is full, -1 is returned and
		// the counter does not move.
		nextLayerIndex++;
		return layerIndex;
	}

	/**
	 * An index error from an out-of-range frame is caught and reported as width 0.
	 */
	public static int getFrameWidth(int layerId, int frame) {
		Sprite sprite = getLayer(layerId);
		if (sprite == null || frame == -1) {
			return 0;
		}
		if (sprite.redirected) {
			// A redirected layer maps its frame number onto the atlas layer stored in atlasLayer.
			frame += sprite.atlasOffset;
			sprite = getLayer(sprite.atlasLayer);
			if (sprite == null) {
				return 0;
			}
		}
		try {
			switch (sprite.frameStorage) {
			case 0:
				if (sprite.frames[frame] != null) {
					return sprite.frames[frame].getWidth();
				}
				return 0;
			case 1:
				return sprite.cellWidth;
			case 2:
				// imageMap holds sx, sy, w and h for each frame, so indices 2 and 3 are the width
				// and height.
				return sprite.imageMap[(frame * 4) + 2];
			case 3:
				// A mapRecords record is sx, sy, w, h, dx, dy, full width and full height, each an
				// unsigned byte. The full size can be larger than the cropped rectangle.
				return sprite.mapRecords[(frame * 8) + 6] & 255;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getFrameHeight(int layerId, int frame) {
		Sprite sprite = getLayer(layerId);
		if (sprite == null || frame == -1) {
			return 0;
		}
		if (sprite.redirected) {
			frame += sprite.atlasOffset;
			sprite = getLayer(sprite.atlasLayer);
			if (sprite == null) {
				return 0;
			}
		}
		try {
			switch (sprite.frameStorage) {
			case 0:
				if (sprite.frames[frame] != null) {
					return sprite.frames[frame].getHeight();
				}
				return 0;
			case 1:
				return sprite.cellHeight;
			case 2:
				return sprite.imageMap[(frame * 4) + 3];
			case 3:
				return sprite.mapRecords[(frame * 8) + 7] & 255;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Packs the font settings into the two-array form that applyFont unpacks: the numbers (char
	 * width, line height, baseline), then the charset, metrics and conversion table.
	 */
	public static Object packFontInfo(String charset, String metrics, String convtable, int charw, int charh, int basel) {
		int[] nums = new int[] { charw, charh, basel };
		String[] strings = new String[] { charset, metrics, convtable };
		return new Object[] { nums, strings };
	}

	/**
	 * Makes the given layer the current font by copying its metrics and tables into the shared text
	 * fields. It returns the index of the previously active font, so callers can restore it.
	 */
	public static int applyFont(int layer) {
		int previousFont = fontLayer;
		Sprite sprite = getLayer(layer);
		if (sprite == null || sprite.fontInfo == null) {
			// A layer without font info returns 0 and leaves the current font unchanged.
			return 0;
		}
		Object[] data = (Object[]) sprite.fontInfo;
		int[] nums = (int[]) data[0];
		String[] strings = (String[]) data[1];
		fontCharWidth = nums[0];
		fontLineHeight = nums[1];
		fontBaseline = nums[2];
		fontCharset = strings[0];
		fontMetrics = strings[1];
		fontConvTable = strings[2];
		fontLayer = layer;
		return previousFont;
	}

	public static String remapText(String text) {
		if (text == null) {
			return null;
		}
		if (fontConvTable == null) {
			// Without a conversion table every string maps to empty, so measureText gives 0 and
			// drawText draws nothing.
			return "";
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int index;
			// fontConvTable is a list of character pairs. A character found at an odd index is
			// replaced by the character just before it. For example, with "aAbB", "A" becomes "a".
			if ((index = fontConvTable.indexOf(c)) != -1 && index % 2 != 0 && index > 0) {
				c = fontConvTable.charAt(index - 1);
			}
			result.append(c);
		}
		return result.toString();
	}

	public static int measureText(String text) {
		if (text == null) {
			return 0;
		}
		String t = remapText(text);
		int w = 0;
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			w += getCharAdvance(c);
		}
		return w;
	}

	public static int getFontHeight() {
		return fontLineHeight;
	}

	/**
	 * Widths come from fontMetrics, one digit character per charset position, as the character
	 * code minus '0'. For example, '5' at a character's charset index gives advance 5. Characters
	 * not in the charset use fontCharWidth.
	 */
	public static int getCharAdvance(int c) {
		if (fontCharset == null) {
			return 0;
		}
		if (fontMetrics == null) {
			return fontCharWidth;
		}
		int w = fontCharWidth;
		int index;
		if ((index = fontCharset.indexOf(c)) != -1) {
			w = fontMetrics.charAt(index) - 48;
		}
		return w;
	}

	/**
	 * Positions text inside a w-by-h box: 32 aligns to the bottom, 64 to the middle using
	 * fontBaseline, 8 centres and 4 aligns right. It then draws the text anchored at its top-left
	 * corner.
	 */
	public static void drawAlignedText(Graphics g, int x, int y, int w, int h, String text, int align) {
		if ((align & 32) != 0) {
			y += h - getFontHeight();
		}
		if ((align & 64) != 0) {
			y += (h / 2) - fontBaseline;
		}
		if ((align & 8) != 0) {
			x += (w / 2) - (measureText(text) / 2);
		}
		if ((align & 4) != 0) {
			x += w - measureText(text);
		}
		drawText(g, x, y, text, 0);
	}

	/**
	 * Here the align bits anchor the text to (x, y). 4 puts its right edge at x, 8 centres it on
	 * x, and 64 or 32 lift it by half or all of the line height. Bit 2 changes nothing, so such
	 * text stays left-anchored.
	 */
	public static void drawText(Graphics g, int x, int y, String text, int align) {
		if (text == null) {
			return;
		}
		if (fontCharset == null) {
			return;
		}
		String t = remapText(text);
		if ((align & 4) != 0) {
			x -= measureText(t);
		}
		if ((align & 8) != 0) {
			x -= measureText(t) / 2;
		}
		if ((align & 64) != 0) {
			y -= getFontHeight() / 2;
		}
		if ((align & 32) != 0) {
			y -= getFontHeight();
		}
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			int w = getCharAdvance(c);
			int index;
			// A character missing from the charset is not drawn, but it still advances x by
			// fontCharWidth.
			if ((index = fontCharset.indexOf(c)) != -1) {
				// The character's charset index is its frame number in the font layer.
				drawFrameDefault(g, fontLayer, index, x, y);
			}
			x += w;
		}
	}

	/**
	 * Saves the current clip and sets the clip to its overlap with the rectangle. If the two do
	 * not overlap, the clip is left as it was. A second call before restoreClip overwrites the
	 * saved clip, so calls must not nest.
	 */
	public static void setClipIntersect(Graphics g, int x, int y, int w, int h) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
		int nx = x, ny = y, nw = x + w, nh = y + h;
		if (nx <= savedClipX) {
			nx = savedClipX;
		}
		if (ny <= savedClipY) {
			ny = savedClipY;
		}
		if (nx >= savedClipX + savedClipWidth || nw <= savedClipX) {
			return;
		}
		if (ny >= savedClipY + savedClipHeight || nh <= savedClipY) {
			return;
		}
		if (nw > savedClipX + savedClipWidth) {
			nw = savedClipX + savedClipWidth;
		}
		if (nh > savedClipY + savedClipHeight) {
			nh = savedClipY + savedClipHeight;
		}
		g.setClip(nx, ny, nw - nx, nh - ny);
	}

	public static void restoreClip(Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	/**
	 * Repeats the frame from the box's top-left corner. The clip cuts partial tiles at the right
	 * and bottom edges. For example, w 50 with a 16-wide frame draws at 0, 16, 32 and 48, and the
	 * last tile shows 2 pixels.
	 */
	public static void drawTiled(Graphics g, int layerId, int frame, int x, int y, int w, int h) {
		if (w == 0 || h == 0) {
			return;
		}
		int fw = getFrameWidth(layerId, frame);
		int fh = getFrameHeight(layerId, frame);
		setClipIntersect(g, x, y, w, h);
		if (fw > 0 && fh > 0) {
			for (int dy = 0; dy < h; dy += fh) {
				for (int dx = 0; dx < w; dx += fw) {
					drawFrameDefault(g, layerId, frame, x + dx, y + dy);
				}
			}
		}
		restoreClip(g);
	}

	/**
	 * Spreads the anim list evenly over ttl time units. For example, ttl 400 with four frames at
	 * time 250 gives index 2. Without loop, times at or past ttl, or negative times, give -1. A
	 * missing layer or anim list gives 0.
	 */
	public static int getSequenceFrame(int layerId, long time, boolean loop) {
		Sprite sprite = getLayer(layerId);
		if (sprite == null) {
			return 0;
		}
		if (sprite.anim == null) {
			return 0;
		}
		int len = sprite.anim.length;
		if (sprite.ttl != 0 && len != 0) {
			if (loop) {
				time %= sprite.ttl;
			}
			long seqTime = time * len / sprite.ttl;
			if (seqTime >= 0 && seqTime < len) {
				return sprite.anim[(int) seqTime];
			}
		}
		return -1;
	}

	public static int drawSequenceFrame(Graphics g, int layerId, long time, int x, int y, boolean loop) {
		int frame = getSequenceFrame(layerId, time, loop);
		if (frame != -1) {
			drawFrameDefault(g, layerId, frame, x, y);
		}
		return frame;
	}

	/**
	 * frames is a nine-patch list starting at index 1: 1 top-left, 2 top edge, 3 top-right, 4 left
	 * edge, 5 centre, 6 right edge, 7 bottom-left, 8 bottom edge and 9 bottom-right. Index 0 is
	 * the mode that drawPanel reads. Optional entries 10 to 14 go top-centre, left-middle,
	 * right-middle, bottom-centre and centre.
	 */
	public static void drawFrameBorder(Graphics g, int layerId, int x, int y, int w, int h, int[] frames) {
		int[] fw = new int[frames.length];
		int[] fh = new int[frames.length];
		for (int i = 0; i < fw.length; i++) {
			fw[i] = getFrameWidth(layerId, frames[i]);
			fh[i] = getFrameHeight(layerId, frames[i]);
		}
		// The centre fill is drawn first, so the corners and edges drawn after it cover its
		// borders.
		drawTiled(g, layerId, frames[5], x + fw[4], y + fh[2], (w - fw[4]) - fw[6], (h - fh[2]) - fh[8]);
		drawFrameDefault(g, layerId, frames[1], x, y);
		drawFrame(g, layerId, frames[3], x, y, w, h, 4);
		drawFrame(g, layerId, frames[7], x, y, w, h, 32);
		drawFrame(g, layerId, frames[9], x, y, w, h, 36);
		drawTiled(g, layerId, frames[2], x + fw[1], y, (w - fw[1]) - fw[3], fh[2]);
		drawTiled(g, layerId, frames[4], x, y + fh[1], fw[4], (h - fh[1]) - fh[7]);
		drawTiled(g, layerId, frames[6], (x + w) - fw[6], y + fh[1], fw[6], (h - fh[1]) - fh[7]);
		drawTiled(g, layerId, frames[8], x + fw[7], (y + h) - fh[8], (w - fw[7]) - fw[9], fh[8]);
		if (frames.length < 14) {
			return;
		}
		drawFrame(g, layerId, frames[10], x, y, w, h, 24);
		drawFrame(g, layerId, frames[11], x, y, w, h, 66);
		drawFrame(g, layerId, frames[12], x, y, w, h, 68);
		drawFrame(g, layerId, frames[13], x, y, w, h, 40);
		if (frames.length < 15) {
			return;
		}
		drawFrame(g, layerId, frames[14], x, y, w, h, 72);
	}

	/**
	 * Draws three layers in order: background, then layout, then caption. A background that
	 * decodes to 0 is a solid colour. 1 or 2 gives a gradient from background[1] to background[2]
	 * in that mode.
	 */
	public static void drawPanel(Graphics g, int layerId, int x, int y, int w, int h, String text) {
		Sprite sprite = getLayer(layerId);
		if (sprite == null) {
			return;
		}
		if (sprite.background != null) {
			switch (decodeFlagValue(sprite.background[0])) {
			case 0:
				g.setColor(sprite.background[1]);
				g.fillRect(x, y, w, h);
				break;
			case 1:
			case 2:
				drawGradient(g, x, y, w, h, sprite.background[1], sprite.background[2], decodeFlagValue(sprite.background[0]));
				break;
			}
		}
		if (sprite.layout != null) {
			// A two-value layout is an alignment pair for frame 0 within the panel.
			if (sprite.layout.length == 2) {
				int[] P = alignPosition(x, y, sprite.layout);
				if (sprite.frames != null) {
					drawFrame(g, layerId, 0, P[0], P[1], w, h, P[2]);
				}
			} else {
				// A longer layout starts with a mode. 1 is a nine-patch border using the array as
				// frame ids, 2 tiles frame 0, and 3 centres frame 0 with four strips filling the
				// space around it.
				switch (decodeFlagValue(sprite.layout[0])) {
				case 1:
					drawFrameBorder(g, layerId, x, y, w, h, sprite.layout);
					break;
				case 2:
					drawTiled(g, layerId, 0, x, y, w, h);
					break;
				case 3: {
					// On a plain image, mode 3 builds an imageMap. Frame 0 is the whole image, and
					// frames 1 to 4 are its top row, left column, right column and bottom row,
					// each one pixel thick. These strips are then tiled around the centred image.
					// frameStorage stays 2 from then on.
					if (sprite.imageMap == null) {
						int fw = getFrameWidth(layerId, 0);
						int fh = getFrameHeight(layerId, 0);
						sprite.frameStorage = 2;
						sprite.imageMap = new int[] { 0, 0, fw, fh, 0, 0, fw, 1, 0, 0, 1, fh, fw - 1, 0, 1, fh, 0, fh - 1, fw, 1 };
					}
					// The size is read again after the switch to storage mode 2. Frame 0 of the
					// new map covers the whole image, so the values do not change.
					int fw = getFrameWidth(layerId, 0);
					int fh = getFrameHeight(layerId, 0);
					int cx = x + w / 2;
					int cy = y + h / 2;
					cx -= fw / 2;
					cy -= fh / 2;
					drawTiled(g, layerId, 1, x, y, w, cy - y);
					drawTiled(g, layerId, 2, x, cy, cx, fh);
					drawTiled(g, layerId, 3, cx + fw, cy, (x + w) - cx - fw, fh);
					drawTiled(g, layerId, 4, x, cy + fh, w, (y + h) - cy - fh);
					drawFrameDefault(g, layerId, 0, cx, cy);
				}
					break;
				}
			}
		}
		if (text != null) {
			// caption holds the caption alignment pair. It must be set whenever text is passed, or
			// alignPosition throws.
			int[] P = alignPosition(x, y, sprite.caption);
			drawAlignedText(g, P[0], P[1], w, h, text, P[2]);
		}
	}

	/**
	 * Turns a two-entry setting into a position plus alignment bits. Plain values below 0x2000 are
	 * added as offsets. Symbolic values choose an alignment: x 1 centres (8), x 2 aligns right
	 * (4), y 4 centres vertically (64), and y 5 aligns to the bottom (32). Other symbolic values
	 * leave the axis unchanged. For example, {8193, 5} gives bit 8 and y + 5.
	 */
	public static int[] alignPosition(int x, int y, int[] settings) {
		int align = 0;
		int[] out = new int[3];
		switch (decodeFlagValue(settings[0])) {
		case 0:
		default:
			break;
		case -1:
			x += settings[0];
			break;
		case 1:
			align = 8;
			break;
		case 2:
			align = 4;
			break;
		}
		switch (decodeFlagValue(settings[1])) {
		case 0:
		default:
			break;
		case -1:
			y += settings[1];
			break;
		case 4:
			align |= 64;
			break;
		case 5:
			align |= 32;
			break;
		}
		out[0] = x;
		out[1] = y;
		out[2] = align;
		return out;
	}

	public static void drawFrameDefault(Graphics g, int layerId, int frame, int x, int y) {
		drawFrame(g, layerId, frame, x, y, 0, 0, 0);
	}

	public static void drawFrameAligned(Graphics g, int layerId, int frame, int x, int y, int align) {
		drawFrame(g, layerId, frame, x, y, 0, 0, align);
	}

	/**
	 * w and h are the box the alignment bits work in: 4 right, 32 bottom, 8 horizontal centre and
	 * 64 vertical centre. With w and h at 0, the bits anchor the frame to (x, y) instead. Images
	 * are drawn with top-left anchoring (Graphics.TOP | Graphics.LEFT).
	 */
	public static void drawFrame(Graphics g, int layerId, int frame, int x, int y, int w, int h, int align) {
		Sprite sprite = getLayer(layerId);
		if (sprite == null || frame == -1) {
			return;
		}
		// Redirection is resolved before measuring, so the alignment uses the size of the atlas
		// frame.
		if (sprite.redirected) {
			frame += sprite.atlasOffset;
			layerId = sprite.atlasLayer;
			sprite = getLayer(sprite.atlasLayer);
			if (sprite == null) {
				return;
			}
		}
		if ((align & 4) != 0) {
			x = (x + w) - getFrameWidth(layerId, frame);
		}
		if ((align & 32) != 0) {
			y = (y + h) - getFrameHeight(layerId, frame);
		}
		if ((align & 8) != 0) {
			x = (x + (w / 2)) - (getFrameWidth(layerId, frame) / 2);
		}
		if ((align & 64) != 0) {
			y = (y + (h / 2)) - (getFrameHeight(layerId, frame) / 2);
		}
		switch (sprite.frameStorage) {
		case 0:
			if (sprite.frames != null && frame >= 0 && frame < sprite.frames.length && sprite.frames[frame] != null) {
				g.drawImage(sprite.frames[frame], x, y, 20);
				return;
			}
			return;
		case 1:
			drawImageTile(g, sprite.frames[0], frame, x, y, sprite.cellWidth, sprite.cellHeight);
			return;
		case 2:
			int offIdx;
			if ((offIdx = frame * 4) + 4 > sprite.imageMap.length) {
				return;
			}
			drawImageClipped(g, sprite.frames[0], x, y, sprite.imageMap[offIdx + 0], sprite.imageMap[offIdx + 1], sprite.imageMap[offIdx + 2], sprite.imageMap[offIdx + 3]);
			return;
		case 3:
			if ((offIdx = (frame * 8)) + 8 > sprite.mapRecords.length) {
				return;
			}
			// dx and dy place the cropped rectangle inside the frame's full size, so trimmed atlas
			// frames keep their position.
			int xDelta = sprite.mapRecords[offIdx + 4] & 255;
			int yDelta = sprite.mapRecords[offIdx + 5] & 255;
			drawImageClipped(g, sprite.frames[0], x + xDelta, y + yDelta, sprite.mapRecords[offIdx + 0] & 255, sprite.mapRecords[offIdx + 1] & 255,
					sprite.mapRecords[offIdx + 2] & 255, sprite.mapRecords[offIdx + 3] & 255);
			return;
		}
	}

	/**
	 * Tiles are numbered row by row. With a 64-wide image and 16-wide tiles, index 5 is column 1,
	 * row 1, which is source (16, 16).
	 */
	public static void drawImageTile(Graphics g, Image image, int index, int x, int y, int tileW, int tileH) {
		if (image == null) {
			return;
		}
		int imgW = image.getWidth();
		int cols = imgW / tileW;
		drawImageClipped(g, image, x, y, (index % cols) * tileW, (index / cols) * tileH, tileW, tileH);
	}

	/**
	 * Draws the sw-by-sh source rectangle at (dx, dy). It clips to that rectangle's overlap with
	 * the current clip, draws the whole image shifted by the source position, and then restores
	 * the caller's clip. Nothing is drawn when the rectangle lies outside the clip.
	 */
	public static void drawImageClipped(Graphics g, Image image, int dx, int dy, int sx, int sy, int sw, int sh) {
		if (image == null) {
			return;
		}
		int px = g.getClipX(), py = g.getClipY();
		int pw = g.getClipWidth(), ph = g.getClipHeight();
		int nx = dx, ny = dy, nw = dx + sw, nh = dy + sh;
		if (nx <= px) {
			nx = px;
		}
		if (ny <= py) {
			ny = py;
		}
		if (nx >= px + pw || nw <= px) {
			return;
		}
		if (ny >= py + ph || nh <= py) {
			return;
		}
		if (nw > px + pw) {
			nw = px + pw;
		}
		if (nh > py + ph) {
			nh = py + ph;
		}
		g.setClip(nx, ny, nw - nx, nh - ny);
		g.drawImage(image, dx - sx, dy - sy, 20);
		g.setClip(px, py, pw, ph);
	}

	/**
	 * Mode 1 runs left to right in vertical lines, and mode 2 runs top to bottom in horizontal
	 * lines. Each channel is interpolated linearly from color1, and the last line stops one step
	 * short of color2. For example, red 0 to 255 over four lines gives 0, 63, 127 and 191.
	 */
	public static void drawGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int mode) {
		int start = y;
		int end = y + h;
		if (mode == 1) {
			start = x;
			end = x + w;
		}
		int range = end - start;
		int r1 = (color1 >> 16) & 255, r2 = (color2 >> 16) & 255;
		int g1 = (color1 >> 8) & 255, g2 = (color2 >> 8) & 255;
		int b1 = (color1 >> 0) & 255, b2 = (color2 >> 0) & 255;
		for (int i = start; i < end; i++) {
			int r = r1 + (i - start) * (r2 - r1) / range;
			int gg = g1 + (i - start) * (g2 - g1) / range;
			int b = b1 + (i - start) * (b2 - b1) / range;
			g.setColor((r << 16) | (gg << 8) | (b << 0));
			if (mode == 2) {
				g.drawLine(x, i, x + w - 1, i);
			} else {
				g.drawLine(i, y, i, y + h - 1);
			}
		}
	}

	/**
	 * Table-driven CRC-32: it starts from all ones, does one lookup per byte, and inverts the
	 * result.
	 */
	private static int computeCrc32(byte[] data, int off, int len) {
		int c = -1;
		while (--len >= 0) {
			c = crcTable[(c ^ data[off++]) & 0xff] ^ (c >>> 8);
		}
		return c ^ -1;
	}

	/**
	 * Appends one chunk at chunkPos: a 4-byte big-endian length, a 4-byte type, the data, then a
	 * CRC-32 over the type and data. Null data writes an empty chunk. Each chunk takes 12 bytes
	 * more than its data.
	 */
	private static final void writeChunk(int type, byte[] data) {
		int len = 0;
		if (data != null) {
			len = data.length;
		}
		writeIntBigEndian(chunkBuffer, chunkPos, len);
		chunkPos += 4;
		int start = chunkPos;
		writeIntBigEndian(chunkBuffer, chunkPos, type);
		chunkPos += 4;
		for (int i = 0; i < len; i++) {
			chunkBuffer[chunkPos++] = data[i];
		}
		int crc = computeCrc32(chunkBuffer, start, len + 4);
		writeIntBigEndian(chunkBuffer, chunkPos, crc);
		chunkPos += 4;
	}

	private static final void writeIntBigEndian(byte[] b, int pos, int value) {
		b[pos++] = (byte) ((value >>> 24) & 0xff);
		b[pos++] = (byte) ((value >>> 16) & 0xff);
		b[pos++] = (byte) ((value >>> 8) & 0xff);
		b[pos] = (byte) (value & 0xff);
	}

	/**
	 * Reads records until the stream ends, and the end-of-stream exception is what ends the loop.
	 * It returns the images collected so far, or null if there are none. Each record starts with a
	 * kind byte and one ignored byte. Kind 0 sets the palette and transparency bytes used by later
	 * frames. Any other kind is a frame (width, height and a length-prefixed data block), wrapped
	 * in a signature and five chunks for Image.createImage.
	 */
	public static final Image[] decodePngFrames(DataInputStream in) {
		Vector vec = new Vector();
		try {
			int chunkLen = 0;
			short paletteLen = 0;
			short trnsLen = 0;
			byte[] palette = null;
			byte[] trns = null;
			while (true) {
				byte ind = in.readByte();
				in.readByte();
				if (ind == 0) {
					paletteLen = in.readShort();
					palette = new byte[paletteLen];
					for (int i = 0; i < paletteLen; i++) {
						palette[i] = in.readByte();
					}
					trnsLen = in.readShort();
					trns = new byte[trnsLen];
					for (int i = 0; i < trnsLen; i++) {
						trns[i] = in.readByte();
					}
				} else {
					int width = in.readByte() & 255;
					int height = in.readByte() & 255;
					chunkLen = in.readShort() & 65535;
					byte[] idat = new byte[chunkLen];
					for (int i = 0; i < chunkLen; i++) {
						idat[i] = in.readByte();
					}
					// The 81 extra bytes are the 8-byte signature, 12 framing bytes for each of
					// the five chunks, and the 13-byte header: 8 + 60 + 13.
					chunkBuffer = new byte[paletteLen + trnsLen + idat.length + 81];
					chunkPos = 8;
					// The buffer starts with a fixed 8-byte signature, and chunks are written from
					// offset 8.
					writeIntBigEndian(chunkBuffer, 0, -1991225785);
					writeIntBigEndian(chunkBuffer, 4, 218765834);
					// pngHeader is shared and overwritten for each frame; only its width and
					// height change.
					writeIntBigEndian(pngHeader, 0, width);
					writeIntBigEndian(pngHeader, 4, height);
					// Chunks are written in the order header, palette, transparency, data and end,
					// and each type is passed as a big-endian int.
					writeChunk(1229472850, pngHeader);
					writeChunk(1347179589, palette);
					writeChunk(1951551059, trns);
					writeChunk(1229209940, idat);
					writeChunk(1229278788, null);
					vec.addElement(Image.createImage(chunkBuffer, 0, chunkBuffer.length));
				}
			}
		} catch (Exception e) {
			Image[] result;
			int size = vec.size();
			if (size != 0) {
				result = new Image[size];
				for (int i = 0; i < size; i++) {
					result[i] = (Image) vec.elementAt(i);
				}
				return result;
			} else {
				return null;
			}
		}
	}

	/**
	 * Draws newline-separated lines starting at y, or centred vertically when align has bit 64,
	 * using blockHeight from measureTextBlockHeight. A line containing a tab is split into a left
	 * part and a part anchored at the right edge. Other lines are centred on the box. A line of
	 * exactly "%s" is not drawn; its position (box centre x, current y) is returned, or null if
	 * there is no such line.
	 */
	public static int[] drawTextBlock(Graphics g, int x, int y, int w, int h, String text, int blockHeight, int align) {
		Vector lines = split(text, newline);
		int[] result = null;
		int lineCount = lines.size();
		int lineHeight = getFontHeight();
		int ty = y;
		if ((align & 64) != 0) {
			ty = y + (h / 2) - (blockHeight / 2);
		}
		for (int i = 0; i < lineCount; i++) {
			String line = ((String) lines.elementAt(i)).trim();
			int tabIndex = line.indexOf(tab);
			if (line.compareTo("%s") == 0) {
				result = new int[] { x + (w / 2), ty };
			} else {
				if (tabIndex != -1) {
					drawText(g, x, ty, line.substring(0, tabIndex), 2);
					drawText(g, x + w, ty, line.substring(tabIndex + 1), 4);
				} else {
					drawText(g, x + (w / 2), ty, line, 8);
				}
			}
			if (line.length() != 0) {
				ty += lineHeight;
			} else {
				ty += lineHeight / 2;
			}
		}
		return result;
	}

	/**
	 * Uses the same spacing as drawTextBlock: a full line height for each non-empty line and half
	 * for each empty one. For example, three lines with an empty middle line and height 10 give
	 * 25.
	 */
	public static int measureTextBlockHeight(String text) {
		Vector lines = split(text, newline);
		int lineCount = lines.size();
		int lineHeight = getFontHeight();
		int height = 0;
		for (int i = 0; i < lineCount; i++) {
			String line = ((String) lines.elementAt(i)).trim();
			if (line.length() != 0) {
				height += lineHeight;
			} else {
				height += lineHeight / 2;
			}
		}
		return height;
	}

	/**
	 * Works in two passes. The first turns each newline-"---"-newline into a page break
	 * (carriageReturn) and word-wraps every line to wrapW using the current font's widths. The
	 * second splits the wrapped text into pages by height.
	 */
	public static String wrapText(String text, int wrapW, int maxH, boolean compactLayout) {
		text = replace(newline + "---" + newline, carriageReturn, text);
		StringBuffer sb = new StringBuffer();
		int spaceWidth = getCharAdvance(32);
		int currentWidth = 0;
		Vector paragraphs = split(text, carriageReturn);
		for (int i = 0; i < paragraphs.size(); i++) {
			if (i != 0) {
				sb.append(carriageReturn);
			}
			String paragraph = (String) paragraphs.elementAt(i);
			Vector lines = split(paragraph, newline);
			for (int j = 0; j < lines.size(); j++) {
				String line = (String) lines.elementAt(j);
				Vector words = split(line, " ");
				currentWidth = 0;
				if (j != 0) {
					sb.append(newline);
				}
				for (int k = 0; k < words.size(); k++) {
					String word = (String) words.elementAt(k);
					int wordWidth = measureText(word);
					if (currentWidth != 0) {
						wordWidth += spaceWidth;
					}
					// A word at the start of a line is kept whole even if it is wider than wrapW,
					// because currentWidth is 0.
					if (currentWidth != 0 && currentWidth + wordWidth > wrapW) {
						sb.append(newline);
						currentWidth = 0;
					}
					if (currentWidth != 0) {
						sb.append(' ');
					}
					sb.append(word);
					currentWidth += wordWidth;
				}
			}
		}
		int lineHeight = getFontHeight();
		// The usable height starts 2 pixels below maxH.
		int usableH = maxH - 2;
		if (!compactLayout) {
			// Outside the compact layout, 2.5 line heights are reserved below the text.
			usableH -= (lineHeight / 2) + lineHeight + lineHeight;
		}
		text = sb.toString();
		sb.setLength(0);
		paragraphs = split(text, carriageReturn);
		for (int i = 0; i < paragraphs.size(); i++) {
			// From here on, currentWidth holds the accumulated height on the current page.
			currentWidth = 0;
			if (i != 0) {
				sb.append(carriageReturn);
			}
			Vector lines = split((String) paragraphs.elementAt(i), newline);
			for (int j = 0; j < lines.size(); j++) {
				if (j != 0) {
					// The check runs before appending, so a page can end up to one line past
					// usableH. For example, with lineHeight 10 and usableH 25, a page holds three
					// lines (30) before the fourth starts a new page.
					if (currentWidth >= usableH) {
						sb.append(carriageReturn);
						currentWidth = 0;
					} else {
						sb.append(newline);
					}
				}
				String line = (String) lines.elementAt(j);
				sb.append(line);
				if (line.length() != 0) {
					currentWidth += lineHeight;
				} else {
					currentWidth += lineHeight / 2;
				}
			}
		}
		return sb.toString();
	}

	public static void setFieldGeometry(int columnCount, int rowCount, int matchCells, int tilePixels, int unusedParam, int kindFrames) {
		framesPerKind = kindFrames;
		matchRange = matchCells;
		cellPixels = tilePixels;
		// The maximum coordinates are stored in 16.16 fixed point. For example, columnCount 10 gives 9 <<
		// 16.
		maxPosX = columnCount - 1;
		maxPosX <<= 16;
		maxPosY = rowCount - 1;
		maxPosY <<= 16;
	}

	/**
	 * Averages the home or current positions of the particles with this bodyId. An empty group
	 * gives (0, 0).
	 */
	public static long[] getGroupCenter(int bodyId, boolean isHome) {
		long[] center = new long[2];
		long sumX = 0;
		long sumY = 0;
		int count = 0;
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (bodyId == p.bodyId) {
				if (isHome) {
					sumX += p.homeX;
					sumY += p.homeY;
				} else {
					sumX += p.curX;
					sumY += p.curY;
				}
				count++;
			}
		}
		if (count == 0) {
			return center;
		}
		center[0] = sumX / count;
		center[1] = sumY / count;
		return center;
	}

	/**
	 * Only rotateKey 1 rotates. The turn scales with the squared timestep and is at least 69
	 * units, in computeUnitVector's units where each quadrant spans 16384. It returns how many
	 * particles turned.
	 */
	public static int rotateGroup(int bodyId, int rotateKey) {
		if (rotateKey != 1) {
			return 0;
		}
		long[] center = getGroupCenter(bodyId, false);
		long cx = center[0];
		long cy = center[1];
		// timeStepSq is the squared timestep in 16.16 fixed point.
		timeStepSq = (timeStep * timeStep) >> 16;
		long turn = timeStepSq * 3;
		if (turn < 69) {
			turn = 69;
		}
		long[] line = computeUnitVector(turn);
		long sin = line[0];
		long cos = line[1];
		int result = 0;
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (bodyId == p.bodyId) {
				long ax = p.curX - cx;
				long ay = p.curY - cy;
				// A 2-D rotation in 16.16: x' = x cos - y sin and y' = x sin + y cos.
				long nx = ((ax * cos) >> 16) - ((ay * sin) >> 16);
				long ny = ((ax * sin) >> 16) + ((ay * cos) >> 16);
				p.curX = nx + cx;
				p.curY = ny + cy;
				result++;
			}
		}
		return result;
	}

	/**
	 * Returns {drawX, drawY, kind} for each particle of the group. With markedOnly, it instead
	 * returns every particle whose clearTime is not -1, whatever its bodyId.
	 */
	public static Vector collectSpriteData(int bodyId, boolean markedOnly) {
		Vector result = new Vector();
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if ((!markedOnly && bodyId == p.bodyId) || (markedOnly && p.clearTime != -1)) {
				int[] data = new int[3];
				data[0] = p.drawX;
				data[1] = p.drawY;
				data[2] = p.kind;
				result.addElement(data);
			}
		}
		return result;
	}

	public static void resetWorld() {
		particles = null;
		constraints = null;
		splitGroupCount = 0;
		stackTopY = 0;
	}

	/**
	 * frameRate is raised to minFrameRate. Gravity is 2.0 cells per unit squared and damping is
	 * 655/65536, about 0.01.
	 */
	public static void initPhysics(int frameRate, int minFrameRate) {
		if (frameRate < minFrameRate) {
			frameRate = minFrameRate;
		}
		long stepBase = 65536;
		gravityX = 0;
		gravityY = 131072;
		dampingFactor = 655;
		if (dampingFactor != 0) {
			// dampingFactor is always non-zero here, so the base is 1.5 in 16.16. For example, 10
			// frames per second give timeStep 9830.
			stepBase = 98304;
		}
		timeStep = stepBase / frameRate;
	}

	/**
	 * Fixed-point Verlet integration. With dampingFactor 655, keepWeight is 130417 and lagWeight
	 * is 64881.
	 */
	public static void integrateParticles() {
		// Damped position update: new = (2 - d) * pos - (1 - d) * prev + accel * dt², with d =
		// dampingFactor in 16.16. prevX and prevY hold the previous position. Fixed particles stay
		// in place.
		long keepWeight = (131072 - dampingFactor);
		long lagWeight = (65536 - dampingFactor);
		timeStepSq = (timeStep * timeStep) >> 16;
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (p.isFixed) {
				continue;
			}
			stepAccelX = (gravityX * timeStepSq) >> 16;
			stepAccelY = (gravityY * timeStepSq) >> 16;
			tmpX = p.curX;
			tmpY = p.curY;
			tmpPrevX = p.prevX;
			tmpPrevY = p.prevY;
			p.prevX = tmpX;
			p.prevY = tmpY;
			if (dampingFactor == 0) {
				// p.curX still equals tmpX, so the sum is 2 * pos - prev + accel, which is plain
				// Verlet.
				p.curX += tmpX + stepAccelX - tmpPrevX;
				p.curY += tmpY + stepAccelY - tmpPrevY;
			} else {
				p.curX = ((keepWeight * tmpX - lagWeight * tmpPrevX) >> 16) + stepAccelX;
				p.curY = ((keepWeight * tmpY - lagWeight * tmpPrevY) >> 16) + stepAccelY;
			}
		}
	}

	/**
	 * Runs three substeps per call, each integrating, relaxing the constraints once, matching and
	 * colliding, then clamping. Headings are updated once at the end. Clamping comes last so that
	 * collision pushes cannot leave particles outside the field.
	 */
	public static void runPhysicsStep(int activeBodyId) {
		for (int i = 0; i < 3; i++) {
			integrateParticles();
			satisfyConstraints();
			updateInteractions();
			clampToBounds(activeBodyId);
		}
		updateHeadings();
	}

	/**
	 * Must run before the draw methods, which read drawX and drawY. The frame chosen for a
	 * particle is its kind's block of framesPerKind frames plus a slot derived from its tilt.
	 */
	public static void updateSpriteScreenPos(int screenOffX, int screenOffY) {
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			updateScreenPosition(screenOffX, screenOffY, p);
			int baseFrame = p.kind * framesPerKind;
			long tiltAngle = p.tilt;
			if (tiltAngle < 0) {
				// Negative tilts are shifted up so that the modulo below yields a frame in
				// 0..framesPerKind-1. Each kind owns framesPerKind consecutive frames.
				tiltAngle += 823524;
			}
			p.spriteFrame = baseFrame + ((int) (((tiltAngle + 4096) * framesPerKind * 4 / 411762)) % framesPerKind);
		}
	}

	/**
	 * One relaxation pass over all constraints in list order. Later constraints see the positions
	 * already moved by earlier ones.
	 */
	public static void satisfyConstraints() {
		for (Segment seg = constraints; seg != null; seg = seg.prev) {
			if (seg.end == null || seg.start == null) {
				continue;
			}
			tmpDx = seg.end.curX - seg.start.curX;
			tmpDy = seg.end.curY - seg.start.curY;
			tmpDistSq = (tmpDx * tmpDx + tmpDy * tmpDy) >> 16;
			// Relaxation by an approximate square root. tmpPush is about rest/current - 0.5, so
			// each end moves half the error toward the rest length.
			tmpPush = (seg.restLengthSqWide / (tmpDistSq + seg.restLengthSq)) - 32768;
			tmpDx = (tmpDx * tmpPush) >> 16;
			tmpDy = (tmpDy * tmpPush) >> 16;
			seg.start.curX -= tmpDx;
			seg.start.curY -= tmpDy;
			seg.end.curX += tmpDx;
			seg.end.curY += tmpDy;
		}
	}

	/**
	 * Clears pieceInField, so clampToBounds checks again whether the newest piece has entered the
	 * field.
	 */
	public static QuadNode addParticle(long atX, long atY, int blockKind, int bodyId, boolean isFixed) {
		QuadNode p = new QuadNode(atX, atY, 0, 0, blockKind, bodyId);
		p.isFixed = isFixed;
		// New particles go at the head. prevParticle links to the older node and nextParticle to
		// the newer one.
		p.prevParticle = particles;
		particles = p;
		if (p.prevParticle != null) {
			p.prevParticle.nextParticle = p;
		}
		liveParticleCount++;
		pieceInField = false;
		return p;
	}

	/**
	 * clearTime 0 means matched but not yet scheduled, and such particles get a deadline
	 * clearDelay after timeNow. Returns the number newly scheduled and the number with any
	 * clearTime other than -1.
	 */
	public static int[] stampParticleTimes(long timeNow, int clearDelay) {
		int newCount = 0;
		int aliveCount = 0;
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (p.clearTime == 0) {
				p.clearTime = timeNow + clearDelay;
				newCount++;
			}
			if (p.clearTime != -1) {
				aliveCount++;
			}
		}
		return new int[] { newCount, aliveCount };
	}

	/**
	 * Removes every particle whose clearTime has passed. For each it returns a copy placed at its
	 * pixel position, with drawX and drawY shifted to 16.16. clearTime 1, set by bombs and by
	 * kinematic contacts, is already past for any timeNow of 1 or more.
	 */
	public static Vector detachExpiredParticles(long timeNow) {
		Vector result = new Vector();
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			// removeParticle does not clear p.prevParticle, so the loop can continue from a removed
			// node.
			if (p.clearTime != -1 && p.clearTime <= timeNow) {
				result.addElement(new QuadNode(p.drawX << 16, p.drawY << 16, 0, 0, p.kind, p.bodyId));
				removeParticle(p);
			}
		}

		return result;
	}

	/**
	 * Unlinks c from the doubly linked list, moving the head to the older node when c was the
	 * head.
	 */
	public static void removeConstraint(Segment c) {
		Segment segment = constraints;
		if (c == segment) {
			if (segment.prev != null) {
				segment = segment.prev;
			} else {
				segment = null;
			}
		}
		if (c.next != null) {
			c.next.prev = c.prev;
		}
		if (c.prev != null) {
			c.prev.next = c.next;
		}
		// The link balances of every particle the constraint touches are decremented.
		c.start.linkBalance--;
		c.end.linkBalance--;
		if (c.thirdParticle != null) {
			c.thirdParticle.linkBalance--;
		}
		constraints = segment;
	}

	/**
	 * Unlinks p, moving the head when needed, and then removes every constraint that touches p, so
	 * no segment points to a removed particle.
	 */
	public static void removeParticle(QuadNode p) {
		QuadNode head = particles;
		if (p == head) {
			if (head.prevParticle != null) {
				head = head.prevParticle;
			} else {
				head = null;
			}
		}
		if (p.nextParticle != null) {
			p.nextParticle.prevParticle = p.prevParticle;
		}
		if (p.prevParticle != null) {
			p.prevParticle.nextParticle = p.nextParticle;
		}
		particles = head;
		for (Segment c = constraints; c != null; c = c.prev) {
			if (p == c.start || p == c.end || p == c.thirdParticle) {
				removeConstraint(c);
			}
		}
		liveParticleCount--;
	}

	public static Segment linkParticles(QuadNode s, QuadNode e) {
		return linkTriple(s, e, null);
	}

	/**
	 * New constraints go at the head, with prev pointing to older ones, the same scheme as
	 * particles.
	 */
	public static Segment linkTriple(QuadNode start, QuadNode end, QuadNode origin) {
		Segment c = new Segment(start, end, origin);
		c.prev = constraints;
		constraints = c;
		if (c.prev != null) {
			c.prev.next = c;
		}
		return c;
	}

	/**
	 * The first pass finds the highest point (smallest y) of the active body. Once it is at or
	 * below 0, the piece counts as inside the field. If the active body has no particles,
	 * stackTopY stays maxPosY and the flag is set. Only addParticle clears the flag again.
	 */
	public static void clampToBounds(int activeBodyId) {
		stackTopY = maxPosY;
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (p.curY < stackTopY && p.bodyId == activeBodyId) {
				stackTopY = p.curY;
			}
		}
		if (stackTopY >= 0) {
			pieceInField = true;
		}
		stackTopY = maxPosY;
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			tmpX = p.curX;
			tmpY = p.curY;
			if (tmpX < 0) {
				tmpX = 0;
			}
			// The empty branch keeps y as it is for an active body not yet in the field, or for
			// any y already at 0 or more. Every other negative y is raised to 0.
			if (!pieceInField && p.bodyId == activeBodyId || tmpY >= 0) {
			} else {
				tmpY = 0;
			}
			if (tmpX > maxPosX) {
				tmpX = maxPosX;
			}
			if (tmpY > maxPosY) {
				tmpY = maxPosY;
			}
			p.curX = tmpX;
			p.curY = tmpY;
			if (p.curY < stackTopY) {
				stackTopY = p.curY;
			}
		}
	}

	/**
	 * Checks each pair once, because p2 runs only over nodes older than p1, and skips pairs that
	 * share a collisionGroup. Pairs at most one cell apart are contacts. 4294967296 is 1.0 squared
	 * in 16.16.
	 */
	public static void resolveCollisions() {
		for (QuadNode p1 = particles; p1 != null; p1 = p1.prevParticle) {
			long x1 = p1.curX;
			long y1 = p1.curY;
			int group1 = p1.collisionGroup;
			int kindA = p1.kind;
			for (QuadNode p2 = p1.prevParticle; p2 != null; p2 = p2.prevParticle) {
				if (p2.collisionGroup == group1) {
					continue;
				}
				long ax = p2.curX - x1;
				long ay = p2.curY - y1;
				long distSquare = ax * ax + ay * ay;
				if (distSquare > 4294967296L) {
					continue;
				}
				int kindB = p2.kind;
				if (kindA != 9 && kindB != 9) {
					if (kindA == 13) {
						// A kind-13 particle takes the other particle's kind for good, through the
						// writes below. kindA keeps that kind for the rest of this inner loop.
						kindA = kindB;
					}
					if (kindB == 13) {
						kindB = kindA;
					}
					if (kindA == kindB) {
						p2.kind = kindB;
						p1.kind = kindA;
						// Each particle keeps at most two distinct neighbours, and further matches
						// are ignored.
						if (p1.firstMatch == null) {
							p1.firstMatch = p2;
						} else if (p1.secondMatch == null && p1.firstMatch != p2) {
							p1.secondMatch = p2;
						}
						if (p2.firstMatch == null) {
							p2.firstMatch = p1;
						} else if (p2.secondMatch == null && p2.firstMatch != p1) {
							p2.secondMatch = p1;
						}
					}
				}
				p2.hasContact = true;
				p1.hasContact = true;
				if (distSquare <= 4294967296L) {
					// The push is about 1/distance - 0.5, split between the two particles. Fixed
					// particles do not move.
					tmpPush = (4294967296L / ((distSquare >> 16) + 65536)) - 32768;
					long scaledAx = (ax * tmpPush) >> 16;
					long scaledAy = (ay * tmpPush) >> 16;
					if (!p1.isFixed) {
						p1.curX -= scaledAx;
						p1.curY -= scaledAy;
					}
					if (!p2.isFixed) {
						p2.curX += scaledAx;
						p2.curY += scaledAy;
					}
					// 1073741824 is 0.5 squared. Within half a cell of a kinematic particle, the
					// non-kinematic one gets clearTime 1 and is removed at once.
					if (distSquare <= 1073741824 && (p1.isKinematic || p2.isKinematic)) {
						if (!p1.isKinematic) {
							p1.clearTime = 1;
						}
						if (!p2.isKinematic) {
							p2.clearTime = 1;
						}
					}
				}
			}
		}
	}

	/**
	 * Resets the matches and numbers split groups. It then seeds matches from short same-kind
	 * constraints, and resolveCollisions adds contact matches. A particle with two distinct
	 * neighbours is marked (clearTime 0), and a marked particle marks its neighbours, so same-kind
	 * chains of three or more spread marks over successive calls.
	 */
	public static void updateInteractions() {
		if ((defaultExtraOptions & 4194304) == 0) {
			return;
		}
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			p.firstMatch = null;
			p.secondMatch = null;
			// Particles with a negative link balance that are not yet numbered get a new collisionGroup from
			// 16384 up, in list order.
			if (p.linkBalance < 0 && p.collisionGroup >= 0 && p.collisionGroup <= 16384) {
				p.collisionGroup = splitGroupCount + 16384;
				splitGroupCount++;
			}
		}
		for (Segment c = constraints; c != null; c = c.prev) {
			if (c.end == null || c.start == null) {
				continue;
			}
			QuadNode p1 = c.start;
			QuadNode p2 = c.end;
			// Constrained pairs of the same kind within matchRange cells count as neighbours before
			// collisions add more.
			if (p1.kind == p2.kind && c.restLength <= matchRange << 16) {
				p1.firstMatch = p2;
				p2.firstMatch = p1;
			}
		}
		resolveCollisions();
		// For example, with matchRange 1, matchSpan is 65536 and the bomb radius is two cells.
		long matchSpan = matchRange << 16;
		long bombRadius2 = (matchSpan * 2) * (matchSpan * 2);
		long matchSpanSq = matchSpan * matchSpan;
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (p.firstMatch != null && p.secondMatch != null && p.clearTime == -1) {
				p.clearTime = 0;
			}
			if (p.clearTime != -1 && p.clearTime != 1) {
				if (p.firstMatch != null && p.firstMatch.clearTime == -1) {
					p.firstMatch.clearTime = 0;
				}
				if (p.secondMatch != null && p.secondMatch.clearTime == -1) {
					p.secondMatch.clearTime = 0;
				}
			}
			long ax = p.curX;
			long ay = p.curY;
			// clearTime at or below 0 means unmarked (-1) or just marked (0). Setting it to 1
			// afterwards makes each bomb fire only once.
			if (p.hasContact && p.kind == 11 && p.clearTime <= 0) {
				for (QuadNode p2 = particles; p2 != null; p2 = p2.prevParticle) {
					if (p2.kind == 9) {
						continue;
					}
					tmpDx = p2.curX - ax;
					tmpDy = p2.curY - ay;
					tmpDistSq = tmpDx * tmpDx + tmpDy * tmpDy;
					// Kind 11 marks every particle within 2 * matchRange cells. Kind 12 marks every
					// particle whose vertical distance is at most about 0.71 * matchRange, across any
					// x distance.
					if (tmpDistSq < bombRadius2) {
						p2.clearTime = 1;
					}
				}
				p.clearTime = 1;
			} else if (p.hasContact && p.kind == 12 && p.clearTime <= 0) {
				for (QuadNode p2 = particles; p2 != null; p2 = p2.prevParticle) {
					if (p2.kind == 9) {
						continue;
					}
					tmpDx = p2.curX - ax;
					tmpDy = p2.curY - ay;
					tmpDistSq = tmpDy * tmpDy;
					if (tmpDistSq <= matchSpanSq / 2) {
						p2.clearTime = 1;
					}
				}
				p.clearTime = 1;
			}
		}
	}

	/**
	 * Adds one particle per filled cell at the block position plus (x, y) cells, with its kind
	 * from cellKinds, and then joins particles by the link table. mirror 1 flips y, 2 flips x and
	 * 3 flips both, around the half-size point, so cells can land at negative offsets. For
	 * example, w 4 with mirror 2 maps columns 0 to 3 onto 2, 1, 0 and -1.
	 */
	public static int buildParticleGrid(byte[] cellMask, int maskOffset, byte[] linkData, int linkOffset, int linkBytes, int posX, int posY, int w, int h,
			int bodyId, int[] cellKinds, int mirror, boolean isFixed) {
		QuadNode[] cellParticles = new QuadNode[h * w];
		for (int i = 0; i < h * w; i++) {
			cellParticles[i] = null;
		}

		for (int i = 0; i < h * w; i++) {
			int x = i % w;
			int y = i / w;
			if (mirror == 2) {
				x = (w / 2) - x;
			} else if (mirror == 1) {
				y = (h / 2) - y;
			} else if (mirror == 3) {
				x = (w / 2) - x;
				y = (h / 2) - y;
			}
			if (cellMask[i + maskOffset] != 0) {
				cellParticles[i] = addParticle(posX + (x << 16), posY + (y << 16), cellKinds[i], bodyId, isFixed);
			}
			// Negative non-fixed ids step down for every cell, empty cells included, so each
			// particle of a loose block is its own body.
			if (bodyId < 0 && !isFixed) {
				bodyId--;
			}
		}
		if (linkBytes != 0) {
			for (int i = 0; i < linkBytes; i += 3) {
				// Each link record is three bytes: start cell, end cell, and a third cell or -1.
				if (linkData[i + linkOffset + 2] == -1) {
					linkParticles(cellParticles[linkData[i + linkOffset]], cellParticles[linkData[i + linkOffset + 1]]);
				} else {
					linkTriple(cellParticles[linkData[i + linkOffset]], cellParticles[linkData[i + linkOffset + 1]], cellParticles[linkData[i + linkOffset + 2]]);
				}
			}
		}
		return bodyId;
	}

	/**
	 * For example, curX 2.5 cells at 16 pixels per cell gives 40 pixels plus screenOffX.
	 */
	public static void updateScreenPosition(int screenOffX, int screenOffY, QuadNode p) {
		int roundingFactor = 32768;

		// Converts 16.16 to pixels at cellPixels pixels per cell, rounding to nearest by adding 0.5
		// before the shift.
		p.drawX = screenOffX + (int) ((p.curX * cellPixels + roundingFactor) >> 16);
		p.drawY = screenOffY + (int) ((p.curY * cellPixels + roundingFactor) >> 16);
	}

	/**
	 * Integer square root by Newton iteration. The starting estimate is chosen from the magnitude
	 * of n, and the loop stops once the estimate stops falling. n of 0 or less returns 0.
	 */
	public static final long isqrt(long n) {
		long i = n;
		if (n <= 0) {
			return 0;
		}
		long x = 0;
		if ((n & 0xffff0000) != 0) {
			if ((n & 0xff000000) != 0) {
				x = 16383;
			} else {
				x = 1023;
			}
		} else if ((n & 65280) != 0) {
			x = 63;
		} else if (n > 4) {
			x = 7;
		} else {
			x = n;
		}
		while (n != 0) {
			long sum = n / x + x;
			x = (sum >> 1) + (sum & 1);
			if (i > x) {
				i = x;
			} else {
				if (n / i == i - 1 && n % i == 0) {
					i -= 1;
				}
				return i;
			}
		}
		return 0;
	}

	/**
	 * Fast atan2 approximation in 16.16 radians: a cubic in r = (x - |y|) / (x + |y|), taken
	 * around pi/4 or 3pi/4. Adding 1 to |y| avoids dividing by zero at the origin. For example,
	 * positive x with y 0 gives about 0. The result is negated for negative y.
	 */
	public static final long approximateAngle(long y, long x) {
		long Q = 65536;
		long k = 1963 * Q / 10000;
		long k2 = (9817 * Q) / 10000;
		long PI = (31415 * Q) / 10000;
		long PI_OVER_4 = PI >> 2;
		long output;
		long PI3_OVER_4 = PI_OVER_4 * 3;
		long r;
		long yabs = y;
		if (y < 0) {
			yabs = -y;
		}
		long ywidth = yabs + 1;
		if (x < 0) {
			r = ((x + ywidth) << 16) / (ywidth - x);
			output = PI3_OVER_4;
		} else {
			r = ((x - ywidth) << 16) / (x + ywidth);
			output = PI_OVER_4;
		}
		output = output + ((((k * ((r * r) >> 16)) >> 16) - (k2)) * r >> 16);
		if (y < 0) {
			output = -output;
		}
		return output;
	}

	/**
	 * Tilt is cleared on every non-kinematic particle. Then each constraint with a rest length of
	 * at most one cell sets both its ends to its current angle minus its rest angle. A particle on
	 * several such constraints keeps the value from the last one in list order.
	 */
	public static void updateHeadings() {
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (p.isKinematic) {
				continue;
			}
			p.tilt = 0;
		}
		if (framesPerKind == 1) {
			return;
		}
		for (Segment c = constraints; c != null; c = c.prev) {
			if (c.end == null || c.start == null || c.restLength > 65536) {
				continue;
			}
			long heading = approximateAngle(c.end.curY - c.start.curY, c.end.curX - c.start.curX) - c.restAngle;
			c.start.tilt = heading;
			c.end.tilt = heading;
		}
	}

	/**
	 * Moves the group by dir times (gravity + 10) * dt², and skips upward moves until the piece
	 * has entered the field. Only curX and curY change, so integrateParticles carries the move on
	 * as velocity. Returns the number of particles moved.
	 */
	public static int shiftGroup(int bodyId, int dirX, int dirY) {
		timeStepSq = (timeStep * timeStep) >> 16;
		long weight = 10 << 16;
		long scaledX = (dirX * ((gravityX + weight) * timeStepSq)) >> 16;
		long scaledY = (dirY * ((gravityY + weight) * timeStepSq)) >> 16;
		int result = 0;
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (bodyId == p.bodyId) {
				p.curX += scaledX;
				if (scaledY < 0 && !pieceInField) {
				} else {
					p.curY += scaledY;
				}
				result++;
			}
		}
		return result;
	}

	/**
	 * Places the group at its home positions offset by (x, y) and marks it kinematic. Kinematic
	 * particles keep their tilt in updateHeadings and, on contact, clear other particles in
	 * resolveCollisions.
	 */
	public static void moveGroup(long x, long y, int bodyId) {
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (p.bodyId != bodyId) {
				continue;
			}
			p.curX = p.homeX + x;
			p.curY = p.homeY + y;
			p.isKinematic = true;
		}
	}

	/**
	 * Rotates the home positions about their shared centre and writes the result to the current
	 * positions. Tilt is how far each particle has turned about the centre. A particle that ends
	 * up at its home position takes the rotation angle instead.
	 */
	public static void rotateGroupAroundCenter(long angle, int bodyId) {
		long[] center = getGroupCenter(bodyId, true);
		long cx = center[0];
		long cy = center[1];
		long[] line = computeUnitVector(angle);
		long sin = line[0];
		long cos = line[1];
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (bodyId != p.bodyId) {
				continue;
			}
			long ax = p.homeX - cx;
			long ay = p.homeY - cy;
			long nx = (ax * cos - (ay * sin)) >> 16;
			long ny = (ax * sin + (ay * cos)) >> 16;
			p.curX = nx + cx;
			p.curY = ny + cy;
			if (p.curX == p.homeX && p.curY == p.homeY) {
				p.tilt = approximateAngle(sin, cos);
			} else {
				p.tilt = approximateAngle(cy - p.curY, cx - p.curX) - approximateAngle(cy - p.homeY, cx - p.homeX);
			}
			p.isKinematic = true;
		}
	}

	/**
	 * Unmarked particles are drawn every frame, while marked ones (clearTime 0 or more) blink in
	 * alternate 100-unit time slices. Kinds 11, 12 and 13 take looping frames from their own
	 * layers. Fixed, non-kinematic kinds 0 to 5 use frame 89 + kind when there are at least eight
	 * frames per kind. All of them are drawn from the "blocks" layer.
	 */
	public static int renderParticles(Graphics g, long time) {
		int particleCount = 0;
		boolean flash = ((int) (time / 100)) % 2 != 0;
		int bombId = getLayerId("bomb");
		int dynId = getLayerId("dyn");
		int clonerId = getLayerId("cloner");
		int imgBlocksId = getLayerId("blocks");
		for (QuadNode p = particles; p != null; p = p.prevParticle) {
			if (p.clearTime == -1 || (p.clearTime >= 0 && flash)) {
				if ((defaultExtraOptions & 0x40000) != 0) {
					if (p.kind == 11) {
						p.spriteFrame = getSequenceFrame(bombId, time, true);
					} else if (p.kind == 12) {
						p.spriteFrame = getSequenceFrame(dynId, time, true);
					} else if (p.kind == 13) {
						p.spriteFrame = getSequenceFrame(clonerId, time, true);
					} else if (p.isFixed && !p.isKinematic && p.kind < 6 && framesPerKind >= 8) {
						p.spriteFrame = 89 + p.kind;
					}
					drawFrameDefault(g, imgBlocksId, p.spriteFrame, p.drawX, p.drawY);
				}
			}
			particleCount++;
		}
		// When this option bit is set, each constraint is drawn as a white line between the
		// centres of its two cells.
		if ((defaultExtraOptions & 0x10000) != 0) {
			g.setColor(0xffffff);
			int off = cellPixels / 2;
			for (Segment c = constraints; c != null; c = c.prev) {
				if (c.end == null || c.start == null) {
					continue;
				}
				g.drawLine(c.start.drawX + off, (c.start.drawY) + off, c.end.drawX + off, c.end.drawY + off);
			}
		}
		return particleCount;
	}

	/**
	 * Spawns a burst for each source, then ages, moves and draws every star. A burst has numDirs
	 * stars at evenly spaced angles from a random start, with launch speed scaled by 60 /
	 * frameRate. A star's frame is 4 * kind plus the stars layer's anim entry for its age, and
	 * kinds above 5 share row 6.
	 */
	public static void emitStarParticles(Graphics g, int x, int y, int w, int h, int frameRate, long timeNow, Vector sources, Vector stars, long starLifetime) {
		int imgStarsId = getLayerId("stars");
		Sprite sprite = getLayer(imgStarsId);
		if (sprite == null) {
			return;
		}
		int[] lut = sprite.anim;
		int lutLength = lut.length;
		long launchSpeed = 196608L * 60 / frameRate;
		long stepDt = 851968L / frameRate;
		long starGravity = (2 << 16);
		int numDirs = 5;
		if (bounce > 128) {
			numDirs = 8;
		}
		for (int i = 0; i < sources.size(); i++) {
			QuadNode s = (QuadNode) sources.elementAt(i);
			long angleStep = 65536L / numDirs;
			int startAngle = randomInt(411762);
			for (int j = 0; j < numDirs; j++) {
				long[] line = computeUnitVector(startAngle);
				startAngle += angleStep;
				long dx = (line[0] * launchSpeed) / 65536L;
				long dy = (line[1] * launchSpeed) / 65536L;
				stars.addElement(new QuadNode(s.curX, s.curY, dx, dy, s.kind, 0));
			}

		}
		for (int i = 0; i < stars.size(); i++) {
			QuadNode p = (QuadNode) stars.elementAt(i);
			// A new star arrives with clearTime -1, and on first sight that is replaced by its
			// expiry time.
			if (p.clearTime == -1) {
				p.clearTime = timeNow + starLifetime;
			}
			if (p.clearTime == -1 || p.clearTime > timeNow) {
				// m indexes the lookup table by elapsed fraction of starLifetime. It stays within range
				// only while p.clearTime lies in timeNow..timeNow+starLifetime.
				int m = (int) (((timeNow + starLifetime - (p.clearTime)) * lutLength / starLifetime));
				int kind = p.kind;
				if (kind > 5) {
					kind = 6;
				}
				p.spriteFrame = 4 * kind + lut[m];
			} else {
				stars.removeElementAt(i--);
			}
		}
		long starDtSq = (stepDt * stepDt) >> 16;
		long xfactor = (0L * starDtSq) >> 16;
		long yfactor = (starGravity * starDtSq) >> 16;
		for (int i = 0; i < stars.size(); i++) {
			QuadNode p = (QuadNode) stars.elementAt(i);
			long ox = p.curX;
			long oy = p.curY;
			long mx = p.prevX;
			long my = p.prevY;
			p.prevX = ox;
			p.prevY = oy;
			// Verlet step with gravity only on y: new = 2 * pos - prev + accel.
			ox += (ox + xfactor - mx);
			oy += (oy + yfactor - my);
			p.curX = ox;
			p.curY = oy;
		}
		for (int i = 0; i < stars.size(); i++) {
			QuadNode p = (QuadNode) stars.elementAt(i);
			// Star positions are pixels in 16.16 when the sources come from
			// detachExpiredParticles, which stores drawX << 16.
			p.drawX = (int) ((p.curX >> 16));
			p.drawY = (int) ((p.curY >> 16));
			int offsetX = cellPixels / 2 - 5;
			int offsetY = offsetX;
			drawFrameDefault(g, imgStarsId, p.spriteFrame, offsetX + p.drawX, offsetY + p.drawY);
		}
	}

	/**
	 * Approximates a (sin, cos) pair in 16.16 for an angle where each quadrant spans 16384. Each
	 * quadrant uses a quadratic that passes through the exact values at its ends and middle. For
	 * example, angle 0 gives (0, 65536), and angle 8192 gives both parts at 181 << 8, about 0.707.
	 */
	public static long[] computeUnitVector(long angle) {
		long Q = 256;
		long k = Q / 2;
		long k2 = 70710 * Q / 100000;
		long i = ((angle & 16383)) * Q / (16384);
		long shiftedIndex = angle & (3 << 14);
		long dx, dy;

		if (shiftedIndex == 0) {
			long t = i - k;
			long z = (2 * Q - 4 * k2) * t / Q * t / Q + k2;
			dx = z + t;
			dy = z - t;
		} else {
			if (shiftedIndex == 1 << 14) {
				long t = k - i;
				long z = (2 * Q - 4 * k2) * t / Q * t / Q + k2;
				dx = t + z;
				dy = t - z;
			} else {
				if (shiftedIndex == 2 << 14) {
					long t = i - k;
					long z = (4 * k2 - 2 * Q) * t / Q * t / Q - k2;
					dx = z - t;
					dy = z + t;
				} else {
					long t = i - k;
					long z = (2 * Q - 4 * k2) * t / Q * t / Q + k2;
					dx = t - z;
					dy = t + z;
				}
			}
		}
		long[] out = new long[2];
		out[0] = dx << 8;
		out[1] = dy << 8;
		return out;
	}

	/**
	 * Twinkling stars scattered over the group's particles. The arrays are allocated on the first
	 * call and reused after that. Each star cycles through lut over 300 time units from its own
	 * phase. When its cycle wraps, or on a respawn, it jumps to a random particle of the group and
	 * takes that particle's kind.
	 */
	public static void renderStarField(Graphics g, int x, int y, int w, int h, boolean respawnAll, int bodyId, int cellSize, int starCount, long timeNow) {
		boolean initialize = false;
		if (starX == null) {
			starX = new int[starCount];
			starY = new int[starCount];
			starKind = new int[starCount];
			starPhase = new int[starCount];
			initialize = true;
		}
		int[] lut = new int[] { 0, 1, 2, 3, 2, 1, 0 };
		int lutLength = lut.length;
		int twinklePeriod = 300;
		int imgStarsId = getLayerId("stars");
		int frameWidth = getFrameWidth(imgStarsId, 0);
		int frameHeight = getFrameHeight(imgStarsId, 0);
		Vector blockSpots = collectSpriteData(bodyId, false);
		int count = blockSpots.size();
		g.setClip(x, y, w, h);
		for (int i = 0; i < starCount; i++) {
			if (initialize || respawnAll) {
				starPhase[i] = randomInt(twinklePeriod);
			}
			long prevPhase = ((starPhase[i]) + lastStarTime) % twinklePeriod * lutLength / twinklePeriod;
			long phase = ((starPhase[i]) + timeNow) % twinklePeriod * lutLength / twinklePeriod;
			int kindIndex = starKind[i];
			if (kindIndex > 6) {
				kindIndex = 6;
			}
			int starFrame = lut[(int) phase] + kindIndex * 4;
			// A phase lower than at lastStarTime means the twinkle has wrapped since the previous
			// call.
			if (phase >= prevPhase && !initialize && !respawnAll) {
			} else {
				if (respawnAll || count == 0) {
					starX[i] = 0;
					starY[i] = 0;
				}
				if (count != 0) {
					int[] particle = (int[]) blockSpots.elementAt(randomInt(count));
					starX[i] = particle[0] + randomInt(cellSize - frameWidth);
					starY[i] = particle[1] + randomInt(cellSize - frameHeight);
					starKind[i] = particle[2];
				}
			}
			if (count != 0) {
				drawFrameDefault(g, imgStarsId, starFrame, starX[i], starY[i]);
			}
		}
		lastStarTime = timeNow;
	}

	/**
	 * Interpolates linearly between count keys spaced stride apart from offset, over a looping
	 * duration, and returns the result in 16.16. For example, values {1000, 0, 10, 20} with count
	 * 3, stride 1, offset 1 and time 750 pick keys 10 and 20 on a 500-long segment, giving 15 <<
	 * 16.
	 */
	public static long interpolateKeyframe(int[] values, int count, long time, long duration, int stride, int offset) {
		int a = (int) ((count - 1) * (time % duration) / duration);
		int b = (a + 1) % count;
		if (offset + b * stride > values.length) {
			b = a;
		}
		long start = values[offset + a * stride] << 16;
		long end = values[offset + b * stride] << 16;
		if (count > 1) {
			duration = duration / (count - 1);
		}
		return start + (end - start) * (time % duration) / duration;
	}

	/**
	 * Draws only type-1 items that have frame keys. The position is truncated to whole cells,
	 * scaled by cellSize, and the frame is centred there using alignment 72.
	 */
	public static void renderLinkedSprites(Graphics g, int screenOffX, int screenOffY, long timeNow, int cellSize, Vector itemList) {
		Enumeration e = itemList.elements();
		while (e.hasMoreElements()) {
			QuadNode item = (QuadNode) e.nextElement();
			if (item.itemType != 1) {
				continue;
			}
			if (item.frameKeys == null) {
				continue;
			}
			int keyFrame = item.frameKeys[0];
			int length = item.frameKeys.length;
			long keyIndex;
			// timeNow is reduced modulo the item's period in place. This affects only this item and
			// later ones in the loop.
			if (item.clearTime != 0 && length != 0 && (keyIndex = ((timeNow) %= item.clearTime) * length / item.clearTime) >= 0 && keyIndex < length) {
				keyFrame = item.frameKeys[(int) keyIndex];
			}
			item.drawX = (int) ((item.curX >> 16));
			item.drawY = (int) ((item.curY >> 16));
			drawFrameAligned(g, item.bodyId, keyFrame, screenOffX + (item.drawX) * cellSize, screenOffY + (item.drawY) * cellSize, 72);
		}
	}

	/**
	 * Rotation keys are {period, angles...}. The angle is interpolated in 16.16 and divided by
	 * 360, so 90 becomes 16384, a quarter turn in computeUnitVector's units. Motion keys are
	 * {period, x0, y0, x1, y1...}. They move the item and, unless it is a type-1 marker, its body
	 * too.
	 */
	public static void updateAnimatedParticles(long timeNow, Vector itemList) {
		Enumeration e = itemList.elements();
		while (e.hasMoreElements()) {
			QuadNode item = (QuadNode) e.nextElement();
			long angle;
			if (item.rotationKeys != null) {
				int rotationPeriod = item.rotationKeys[0];
				int length = item.rotationKeys.length - 1;
				angle = interpolateKeyframe(item.rotationKeys, length, timeNow + item.timeOffset, rotationPeriod, 1, 1);
				angle = angle / (360);
				rotateGroupAroundCenter(angle, item.bodyId);
			}
			if (item.motionKeys != null) {
				long motionPeriod = item.motionKeys[0];
				int length = (item.motionKeys.length - 1) / 2;
				long x = interpolateKeyframe(item.motionKeys, length, timeNow + item.timeOffset, motionPeriod, 2, 1);
				long y = interpolateKeyframe(item.motionKeys, length, timeNow + item.timeOffset, motionPeriod, 2, 2);
				item.curX = item.homeX + x;
				item.curY = item.homeY + y;
				if (item.itemType != 1) {
					moveGroup(x, y, item.bodyId);
				}
			}
		}
	}

	/**
	 * Queues an explosion for each cleared particle of kind 11 or 12, then draws every queued
	 * explosion. Kind 11 draws a 3-by-3 block around its cell, and each cell starts frameDuration
	 * later than the previous one. An explosion is dropped once none of its cells returns a frame.
	 */
	public static void emitExplosions(Graphics g, int rowX, int rowWidth, int cellSize, long timeNow, Vector expl, Vector clearedList) {
		long localOffset = 0;
		long frameDuration = 50;
		for (int i = 0; i < clearedList.size(); i++) {
			QuadNode p1 = (QuadNode) clearedList.elementAt(i);
			if (p1.kind != 11 && p1.kind != 12) {
				continue;
			}
			expl.addElement(new QuadNode(p1.curX, p1.curY, 0, 0, p1.kind, 0));
		}

		int imgExplId = getLayerId("expl");
		for (int i = 0; i < expl.size(); i++) {
			QuadNode e = (QuadNode) expl.elementAt(i);
			e.drawX = (int) ((e.curX >> 16));
			e.drawY = (int) ((e.curY >> 16));
			if (e.clearTime == -1) {
				e.clearTime = timeNow;
			}
			boolean shouldRemove = true;
			localOffset = 0;
			if (e.kind == 11) {
				for (int dy2 = -cellSize; dy2 <= cellSize; dy2 += cellSize) {
					for (int dx2 = -cellSize; dx2 <= cellSize; dx2 += cellSize) {
						int frame = drawSequenceFrame(g, imgExplId, timeNow - e.clearTime - localOffset, e.drawX + dx2, e.drawY + dy2, false);
						localOffset += frameDuration;
						if (frame != -1) {
							shouldRemove = false;
						}
					}
				}
			} else if (e.kind == 12) {
				// Kind 12 draws a horizontal row from rowX to rowX + rowWidth, stepping by cellSize.
				for (int dx2 = rowX; dx2 <= rowX + rowWidth; dx2 += cellSize) {
					int frame = drawSequenceFrame(g, imgExplId, timeNow - e.clearTime - localOffset, dx2, e.drawY, false);
					localOffset += frameDuration;
					if (frame != -1) {
						shouldRemove = false;
					}
				}
			}
			if (shouldRemove) {
				expl.removeElementAt(i--);
			}
		}
	}
}
