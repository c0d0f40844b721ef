import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

// The data files the code names, read by the game's own readers.
public class DataFilesTest {

	// Every room map of the room table /d, the minigame maps, the Tile animations the code and the
	// maps name, the sprite sheets the part table /t names, the image packs, the concert's note
	// files and the PNGs open and read to their end.
	@Test
	public void everyNamedFileReadsToItsEnd() throws Exception {
		Phone.toMainMenu();
		Phone.hide();
		// "cut" lies at the root of the test classes' location, so "/cut/a5" names the copy cut/a5
		// as a resource.
		Path cut = Paths.get(DataFilesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("cut");
		try {
			DataReader reader = open("/d");
			GameScreen.loadTables(reader);
			atEnd(reader, "/d");
			reader = open("/t");
			Tile.loadTable(reader);
			atEnd(reader, "/t");

			// These are Tile ids the code names directly rather than through a map.
			Set<Integer> rooms = new TreeSet<>(), tiles = new TreeSet<>(Arrays.asList(0, 1, 2, 4, 38, 58, 67, 122, 124, 125, 126, 127, 131));
			for (short[][] table : new short[][][] {GameScreen.layerTiles, GameScreen.tileIndexes, GameScreen.tileFlags}) {
				// Negative ids are skipped and name no map.
				for (short[] room : table) for (short id : room) if (id >= 0) rooms.add((int) id);
			}
			int[] cutscenes = (int[]) field(GameScreen.class, "cutsceneTable");
			// Entries come in threes; the first of each is a Tile id.
			for (int i = 0; i < cutscenes.length; i += 3) tiles.add(cutscenes[i]);
			// One Tile per shop position pair, starting at id 60.
			for (int i = 0; i < ((int[]) field(GameScreen.class, "shopPositions")).length / 2; i++) tiles.add(60 + i);
			Files.createDirectories(cut);
			// Maps must load before the Tile loop, because map() adds their objects' sprite ids to
			// tiles.
			for (int n : rooms) map(cut, "/a", n, tiles);
			for (int n = 0; n <= 17; n++) map(cut, "/am", n, tiles);

			for (int id : tiles) {
				reader = open("/t" + id);
				new Tile().readFrom(reader);
				atEnd(reader, "/t" + id);
			}
			// Tile.used is filled as the Tiles above are read, so this must follow them.
			boolean[] sheets = (boolean[]) field(Tile.class, "used");
			for (int n = 0; n < sheets.length; n++) if (sheets[n]) pack("/s" + n);
			for (int n : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 13, 29, 30, 31, 38, 39, 40, 41, 42, 43}) pack("/i" + n);
			for (int n : (byte[]) field(Device.class, "imageSlots")) pack("/u" + n);

			// BattleScreen.init reads a note file in place: six sections of as many notes (times,
			// x and y offsets, durations, holds, speeds), each a count and its values.
			for (int n = 0; n < 4; n++) {
				reader = open("/m" + n);
				int notes = reader.readShort();
				// Time values take 4 bytes per note. For 10 notes the file is 2 + 40 + (12 + 12 +
				// 22 + 22 + 12) = 122 bytes.
				reader.skip(4 * notes);
				for (int size : new int[] {1, 1, 2, 2, 1}) {
					assertEquals("/m" + n, notes, reader.readShort());
					reader.skip(size * notes);
				}
				atEnd(reader, "/m" + n);
			}

			for (String png : new String[] {"/splash", "/br0", "/br1", "/st", "/bg0", "/bg1", "/bg2", "/bg3", "/bg4", "/bg5", "/bg6", "/bg7", "/bg8", "/bg9"}) {
				assertNotNull(png, Resources.loadSprite(png));
			}
		} finally {
			// deleteIfExists removes the directory only when it is empty; map() deletes each copy
			// in its own finally.
			TileMap.clearCache();
			Files.deleteIfExists(cut);
			GameView.instance.showNotify();
		}
	}

	// TileMap.load opens the map itself: it reads to the end when it loads the map whole but not a
	// copy one byte short. The Tiles of the map's objects join the list.
	private static void map(Path cut, String name, int n, Set<Integer> tiles) throws Exception {
		TileMap map = TileMap.load(name, n);
		assertNotNull(name + n, map.objects);
		for (Hud object : map.objects) tiles.add((int) object.spriteId);
		byte[] bytes = Files.readAllBytes(Paths.get(Resources.class.getResource(name + n).toURI()));
		// substring(1) drops the leading "/" so the copy lands inside cut.
		Path copy = Files.write(cut.resolve(name.substring(1) + n), Arrays.copyOf(bytes, bytes.length - 1));
		try {
			// The short copy must throw; a load that succeeds means the reader stops early.
			TileMap.load("/cut" + name, n);
			fail(name + n + " is not read to its end");
		} catch (RuntimeException end) {
		} finally {
			Files.delete(copy);
		}
	}

	// An image pack read by Geometry.loadImages: every image decodes and the pack ends.
	private static void pack(String name) {
		DataReader reader = open(name);
		Sprite[] images = new Sprite[256];
		Geometry.loadImages(reader, images, new byte[256], 0, 0);
		assertNotNull(name, images[0]);
		atEnd(reader, name);
	}

	private static DataReader open(String name) {
		DataReader reader = Resources.openData(name);
		assertNotNull(name + " is missing", reader);
		return reader;
	}

	private static void atEnd(DataReader reader, String name) {
		try {
			// A read past the end throws; that throw is the pass.
			reader.readByte();
			fail(name + " has data past what is read");
		} catch (RuntimeException end) {
		}
		reader.close();
	}

	private static Object field(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
