import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/*
 * Writes every data file of the game into src/main/resources. Run from the project root:
 *     java tools/DataGen.java
 * (Java 17; not part of the game jar.) Art is plain colour placeholders, sounds are MIDI files
 * without notes, texts are in English and French.
 *
 * Files: /langs, /l18n, /l18n__en, /l18n__fr (strings), /d (room table), /t (Tile part table),
 * /t<id> (Tile animations), /s<n> (sprite sheets), /a<n> (story rooms), /am0../am17 (minigame
 * maps), /m0../m3 (concert notes), /i<n> and /u<slot> (image packs), /bg0../bg9.png (tile sheets),
 * /splash.png /br0.png /br1.png /st.png, /snd0.mid../snd22.mid.
 *
 * THE STORY. Keys: arrows or 2/4/6/8 walk, 5 (fire) talks, uses and closes a dialogue (on a choice:
 * 5 shows the answers, up/down picks, 5 takes it), the right soft key opens the phone (tasks, diary,
 * travel map, back) and closes it, the left soft key pauses. Walls and furniture stop her. Coloured
 * squares on the floor mark where 5 does something; a "!" shows over a person you can talk to.
 * Rooms are 20x24 tiles of 16 px; (x,y) are tiles, the top two rows are wall.
 * - Room 0, living room (layer 0 at a new game, layer 1 when coming back). New game: "Day 1" card
 *   (5), Miley's line (5), task "Talk to Dad": the phone opens (right soft key). Dad stands at (4,5):
 *   walk up, then left onto the squares below him (3..5,6..7), 5: a choice with two different replies,
 *   both add a diary entry and the task "Pick an outfit". TV at (8..10,2): squares (8..10,3..4), 5, 5:
 *   memory game (state 15). Stairs (16..17,2..3), 5: Miley's room. Front door (9..10,21..22), 5:
 *   travel map.
 * - Room 1, Miley's room (she enters at the door, bottom). Wardrobe (2..4,2..3), squares (2..4,4..5):
 *   wardrobe (state 11); 5 confirms an outfit: a line, a diary entry, task "Play my show at the Rock
 *   club"; the right soft key cancels (loss line). Laptop squares (14..15,4..5): a top for $30 (a new
 *   game has $50): 5, 5, "Buy it", 5 (script cmd 37; "not enough money" / "this item is yours");
 *   the wardrobe's top reel then has it. Desk squares (16..17,4..5): picture slide (state 13). Bed
 *   (2..5,14..17), squares (6..7,15..16): "Sleep until tomorrow": black bars (script cmd 22, whose
 *   state drops the held 5), the "Day 2" card, which waits for a new 5. Door (9..10,21..22): back to
 *   the living room (layer 1, by the stairs).
 * - Travel map (phone menu "Travel", or 5 on the door squares (9..10,21..22) of rooms 0, 2, 3, 4, 6-9):
 *   Home, Beach, Park, School, Mall, Rock club, Country club, Pop club, open from every room.
 * - Room 2, beach: the travel map leads to layer 0, where Miley says a line as she arrives (5); its
 *   script then goes to layer 2 (cmd 6), where she plays (the demo build ends there instead: the
 *   story is saved, the menu shows the JAD's Buy-Text, and Continue shows it again). Photographer at
 *   (4,8), squares below: photo shoot (14); sand squares (10..12,10..12): beach search (12); pier on
 *   the right (17..18,8..12): sneak away (22).
 * - Room 3, park: coach at (5,8): water balloons (21); Jake at (14,8): snack catch (20).
 * - Room 4, school: Mr. Reed at (5,5): a choice: "Yes, quiz me!" (pop quiz, 16), "What is the club
 *   password?" (the answer GAMERS goes to the diary), "Bye!". Amber at (13,5) guards the cafeteria: a
 *   kind-2 dialogue asks for a six-letter word in the word widget (up/down letter, left/right slot,
 *   5 confirms each letter): GAMERS (script condition 9) opens the cafeteria (room 5); another word
 *   gives a reply and the task "Find the password".
 * - Room 5, cafeteria: Ashley at (5,5): story order (18); Ollie at (14,5): word fix (19); door
 *   (9..10,21..22): back to school.
 * - Room 6, mall: the clerk at (9,7): dance steps (17); a fan at (15,12): a choice, two replies.
 * - Room 7, rock club: the manager at (3,8): concert (state 10, variant 0, as Hannah); a win adds a
 *   diary entry and the task "Play the final show at the Pop club". Room 8, country club: the DJ at
 *   (3,8): duel concert (variant 4). Room 9, pop club: Robin at (3,8): final concert (variant 2);
 *   winning it shows the ending and ends the story (script cmd 36): back to the menu.
 *   A concert has 118 notes (/m0../m3), 2 s apart; 5 taps a note in its ring, a long note is held.
 *   Misses in a row drop the crowd a step: 3 of them from the menu and in the duel (there by chance),
 *   in the story as many as the outfit's stat (rock 10, pop 1 in the clothes a new game has or buys;
 *   at most 13). Nine drops lose the concert at once; else its end wins it (the duel: if not behind).
 * Each minigame started in the story (states 10, 12-22; 11 is the wardrobe) has a win script (a line
 * and a diary entry) and a loss script (a line); winning one unlocks it in the menu's minigame list.
 * The memory game runs with variant 1 in the story (won with one match in time); the others with 0.
 * All ten rooms of the cheat menu exist.
 */
public class DataGen {

	static final String OUT = "src/main/resources/";

	static ByteArrayOutputStream buf;
	static DataOutputStream d;

	// ---------------------------------------------------------------- output

	static void begin() {
		buf = new ByteArrayOutputStream();
		d = new DataOutputStream(buf);
	}

	static void end(String name) throws IOException {
		d.flush();
		save(name, buf.toByteArray());
	}

	static void save(String name, byte[] data) throws IOException {
		File f = new File(OUT + name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	// ---------------------------------------------------------------- images

	static final int[] PALETTE = {
		0xE53935, 0x1E88E5, 0x43A047, 0xFDD835, 0x8E24AA, 0xFB8C00, 0x00ACC1, 0xD81B60,
		0x6D4C41, 0x546E7A, 0xC0CA33, 0x3949AB, 0x00897B, 0xF4511E, 0x7CB342, 0x5E35B1,
		0xFFB300, 0x039BE5, 0xEC407A, 0x8D6E63, 0x26A69A, 0xAB47BC, 0x9CCC65, 0xFF7043,
		0x29B6F6, 0xFFEE58, 0x78909C, 0xEF5350, 0x66BB6A, 0x5C6BC0, 0xFFA726, 0x26C6DA};
	static final int SKIN = 0xF1C27D;

	// an RGBA PNG of w x h ARGB pixels
	static byte[] png(int w, int h, int[] px) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int c = px[y * w + x];
				raw.write(c >> 16);
				raw.write(c >> 8);
				raw.write(c);
				raw.write(c >>> 24);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (!deflater.finished()) {
			z.write(chunk, 0, deflater.deflate(chunk));
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(o);
		s.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h2 = new DataOutputStream(ihdr);
		h2.writeInt(w);
		h2.writeInt(h);
		h2.write(new byte[]{8, 6, 0, 0, 0});
		chunk(s, "IHDR", ihdr.toByteArray());
		chunk(s, "IDAT", z.toByteArray());
		chunk(s, "IEND", new byte[0]);
		return o.toByteArray();
	}

	static void chunk(DataOutputStream s, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		s.writeInt(data.length);
		s.writeBytes(type);
		s.write(data);
		s.writeInt((int) crc.getValue());
	}

	// opaque colour
	static int op(int rgb) {
		return 0xFF000000 | rgb;
	}

	static byte[] solid(int w, int h, int rgb) throws IOException {
		return grid(w, h, 1, 1, new int[]{op(rgb)});
	}

	// cols x rows cells of w x h, cell i filled with argb[i] (0 = transparent)
	static byte[] grid(int w, int h, int cols, int rows, int[] argb) throws IOException {
		int[] px = new int[w * cols * h * rows];
		for (int y = 0; y < h * rows; y++) {
			for (int x = 0; x < w * cols; x++) {
				int i = y / h * cols + x / w;
				px[y * w * cols + x] = i < argb.length ? argb[i] : 0;
			}
		}
		return png(w * cols, h * rows, px);
	}

	// a 3x3 nine-slice panel of cells c x c: border colour around a fill colour
	static byte[] panel(int c, int border, int fill) throws IOException {
		int[] px = new int[9 * c * c];
		for (int y = 0; y < 3 * c; y++) {
			for (int x = 0; x < 3 * c; x++) {
				boolean edge = x < c / 2 || y < c / 2 || x >= 3 * c - c / 2 || y >= 3 * c - c / 2;
				px[y * 3 * c + x] = op(edge ? border : fill);
			}
		}
		return png(3 * c, 3 * c, px);
	}

	// a w x h rectangle outline of the given thickness, transparent inside
	static byte[] frame(int w, int h, int t, int rgb) throws IOException {
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				px[y * w + x] = x < t || y < t || x >= w - t || y >= h - t ? op(rgb) : 0;
			}
		}
		return png(w, h, px);
	}

	// n arrow cells of w x h side by side (horizontal) or stacked, pointing dirs[i] (0 up 1 down 2 left 3 right)
	static byte[] arrows(int w, int h, boolean stacked, int[] dirs, int rgb) throws IOException {
		int n = dirs.length;
		int tw = stacked ? w : w * n, th = stacked ? h * n : h;
		int[] px = new int[tw * th];
		for (int i = 0; i < n; i++) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					boolean in;
					switch (dirs[i]) {
						case 0: in = Math.abs(2 * x + 1 - w) * h <= (2 * y + 1) * w; break;
						case 1: in = Math.abs(2 * x + 1 - w) * h <= (2 * (h - y) - 1) * w; break;
						case 2: in = Math.abs(2 * y + 1 - h) * w <= (2 * x + 1) * h; break;
						default: in = Math.abs(2 * y + 1 - h) * w <= (2 * (w - x) - 1) * h; break;
					}
					int ox = stacked ? x : i * w + x, oy = stacked ? i * h + y : y;
					px[oy * tw + ox] = in ? op(rgb) : 0;
				}
			}
		}
		return png(tw, th, px);
	}

	// image pack: u8 count; count x { s32 length; PNG }
	static byte[] pack(byte[]... pngs) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(o);
		s.writeByte(pngs.length);
		for (byte[] p : pngs) {
			s.writeInt(p.length);
			s.write(p);
		}
		return o.toByteArray();
	}

	// ---------------------------------------------------------------- Tile parts and animations

	// sprite sheet ids (/s<n>; a sheet with k colour variants takes ids n..n+k-1)
	static final int S_BODY0 = 0, S_TOP = 3, S_BOTTOM = 6, S_SHOES = 9, S_BODY1 = 12, S_FX = 15,
			S_FACE = 18, S_NPC = 19, S_OBJ = 20, S_ICON = 21, S_UI = 22;

	static List<int[]> parts = new ArrayList<int[]>();

	// a part: a w x h region at (x, y) of a sheet; returns its index
	static int part(int sheet, int x, int y, int w, int h) {
		parts.add(new int[]{sheet, x, y, w, h});
		return parts.size() - 1;
	}

	// cell i of a sheet cut into cells of cw x ch, cols per row; the part is w x h of it
	static int cell(int sheet, int cw, int ch, int cols, int i, int w, int h) {
		return part(sheet, i % cols * cw, i / cols * ch, w, h);
	}

	static void writeParts() throws IOException {
		begin();
		d.writeShort(parts.size());
		List<int[]> groups = new ArrayList<int[]>();
		for (int i = 0; i < parts.size(); i++) {
			if (i == 0 || parts.get(i)[0] != parts.get(i - 1)[0]) {
				groups.add(new int[]{i, 0});
			}
			groups.get(groups.size() - 1)[1]++;
		}
		d.writeShort(groups.size());
		for (int[] g : groups) {
			d.writeShort(g[1]);
			d.writeByte(parts.get(g[0])[0]);
			for (int i = g[0]; i < g[0] + g[1]; i++) {
				int[] p = parts.get(i);
				d.write(new byte[]{(byte) p[1], (byte) p[2], (byte) p[3], (byte) p[4]});
			}
		}
		end("t");
	}

	// a frame: header byte (2 = flippable), box x1 y1 x2 y2, then (px, py, part) per part
	static int[] fr(int b0, int x1, int y1, int x2, int y2, int... pxPyPart) {
		int[] f = new int[5 + pxPyPart.length];
		f[0] = b0;
		f[1] = x1;
		f[2] = y1;
		f[3] = x2;
		f[4] = y2;
		System.arraycopy(pxPyPart, 0, f, 5, pxPyPart.length);
		return f;
	}

	// a sequence: loops (0 = forever), then (ticks, frame) pairs; ticks >= 1
	static int[] sq(int loops, int... ticksFrame) {
		int[] s = new int[1 + ticksFrame.length];
		s[0] = loops;
		System.arraycopy(ticksFrame, 0, s, 1, ticksFrame.length);
		return s;
	}

	// /t<id>: masks = 13 masks per frame (player Tiles); edges = one edge box per frame (frames' b0 has bit 2)
	static void tile(int id, int[][] frames, int[][] seqs, boolean masks, int[][] edges) throws IOException {
		begin();
		d.writeShort(id);
		d.writeShort(0);
		d.writeLong((masks ? 1 : 0) | (edges != null ? 8 : 0));
		d.writeShort(frames.length);
		for (int[] f : frames) {
			int n = (f.length - 5) / 3;
			d.writeShort(n);
			for (int i = 0; i < 5; i++) {
				d.writeByte(f[i]);
			}
			if (masks) {
				// in a 13-part frame part k is shown by mask k (0 body, 1-4 tops, 5-8 bottoms, 9-12 shoes)
				d.writeShort(13);
				for (int k = 0; k < 13; k++) {
					d.writeInt(n == 13 ? 1 << k : 1);
				}
			}
			for (int i = 5; i < f.length; i += 3) {
				d.writeByte(f[i]);
				d.writeByte(f[i + 1]);
				d.writeShort(f[i + 2]);
			}
		}
		d.writeShort(seqs.length);
		for (int[] s : seqs) {
			d.writeShort((s.length - 1) / 2);
			d.writeByte(4);
			d.writeByte(s[0]);
			d.writeByte(0);
			for (int i = 1; i < s.length; i++) {
				d.writeShort(s[i]);
			}
		}
		if (edges != null) {
			d.writeShort(0);
			for (int[] e : edges) {
				for (int v : e) {
					d.writeByte(v);
				}
			}
		}
		end("t" + id);
	}

	static int[][] same(int n, int[] seq) {
		int[][] s = new int[n][];
		for (int i = 0; i < n; i++) {
			s[i] = seq;
		}
		return s;
	}

	// the player: Tile 0 (Miley) and 1 (Hannah); frame 0/1 hold body + 12 clothes, frames 2-13 one item each
	static final int[] TOP_W = {14, 16, 14, 12}, TOP_H = {10, 11, 8, 12};
	static final int[] BOT_W = {14, 14, 12, 16}, BOT_H = {8, 11, 6, 9};
	static final int[] SHOE_W = {14, 16, 12, 14}, SHOE_H = {3, 3, 3, 2};

	static void playerTile(int id, int bodySheet) throws IOException {
		int body = part(bodySheet, 0, 0, 12, 30);
		int[] items = new int[12];
		int[][] size = new int[12][];
		for (int k = 0; k < 4; k++) {
			items[k] = part(S_TOP, 0, 0, TOP_W[k], TOP_H[k]);
			size[k] = new int[]{TOP_W[k], TOP_H[k], -24};
			items[4 + k] = part(S_BOTTOM, 0, 0, BOT_W[k], BOT_H[k]);
			size[4 + k] = new int[]{BOT_W[k], BOT_H[k], -14};
			items[8 + k] = part(S_SHOES, 0, 0, SHOE_W[k], SHOE_H[k]);
			size[8 + k] = new int[]{SHOE_W[k], SHOE_H[k], -SHOE_H[k]};
		}
		int[][] frames = new int[14][];
		for (int step = 0; step < 2; step++) {
			int[] p = new int[39];
			p[0] = -6;
			p[1] = -30 - step;
			p[2] = body;
			for (int k = 0; k < 12; k++) {
				p[3 + 3 * k] = -size[k][0] / 2;
				p[4 + 3 * k] = size[k][2] - step;
				p[5 + 3 * k] = items[k];
			}
			frames[step] = fr(2, -6, -6, 6, 0, p);
		}
		for (int k = 0; k < 12; k++) {
			frames[2 + k] = fr(2, -8, -8, 8, 8, -size[k][0] / 2, -size[k][1] / 2, items[k]);
		}
		int[][] seqs = {
			sq(0, 1, 0), sq(0, 4, 0, 4, 1), sq(0, 1, 0),
			sq(0, 2, 0, 2, 1), sq(0, 2, 0, 2, 1), sq(0, 2, 0, 2, 1),
			sq(0, 1, 0, 1, 1), sq(0, 1, 0, 1, 1), sq(0, 1, 0, 1, 1),
			sq(0, 1, 2, 1, 3, 1, 4, 1, 5), sq(0, 1, 6, 1, 7, 1, 8, 1, 9), sq(0, 1, 10, 1, 11, 1, 12, 1, 13)};
		tile(id, frames, seqs, true, null);
	}

	// a person: body colour = NPC sheet cell c, head from the skin cell; 16x32, feet at (0,0)
	static void personTile(int id, int c, int nSeqs) throws IOException {
		int body = cell(S_NPC, 16, 32, 16, c, 12, 24);
		int head = cell(S_NPC, 16, 32, 16, 15, 10, 8);
		int[][] frames = {fr(2, -8, -6, 8, 0, -6, -24, body, -5, -32, head)};
		tile(id, frames, same(nSeqs, sq(0, 1, 0)), false, null);
	}

	static int obj(int i, int w, int h) {
		return cell(S_OBJ, 24, 24, 10, i, w, h);
	}

	// cutscene portraits (GameScreen.cutsceneTable tile ids) and their cells on the face sheet
	static final int[] FACES = {18, 19, 47, 48, 49, 50, 51, 52, 53, 54, 55, 95, 96, 97, 98, 99, 100, 101, 102,
		103, 104, 132, 133, 134, 135, 136, 137, 138};

	static int[] faceFrame(int c) {
		int p = cell(S_FACE, 32, 32, 8, c, 32, 32);
		// the face sticks out above the dialogue box; text starts right of it (x2) and at y2
		return fr(2, -4, -20, 34, 10, -2, -20, p);
	}

	static void writeTiles() throws IOException {
		playerTile(0, S_BODY0);
		playerTile(1, S_BODY1);

		// 2: concert effects (colour = theme, sheet variants green/red/blue)
		int ring = part(S_FX, 0, 0, 16, 16), miss = part(S_FX, 0, 0, 12, 12);
		int b8 = part(S_FX, 0, 0, 8, 8), b12 = part(S_FX, 0, 0, 12, 12), b16 = part(S_FX, 0, 0, 16, 16);
		int c6 = part(S_FX, 0, 0, 6, 6), c10 = part(S_FX, 0, 0, 10, 10), c14 = part(S_FX, 0, 0, 14, 14);
		int flash = part(S_FX, 0, 0, 16, 4);
		tile(2, new int[][]{
			fr(0, -8, -8, 8, 8, -8, -8, ring), fr(0, -6, -6, 6, 6, -6, -6, miss),
			fr(0, -4, -4, 4, 4, -4, -4, b8), fr(0, -6, -6, 6, 6, -6, -6, b12), fr(0, -8, -8, 8, 8, -8, -8, b16),
			fr(0, -3, -3, 3, 3, -3, -3, c6), fr(0, -5, -5, 5, 5, -5, -5, c10), fr(0, -7, -7, 7, 7, -7, -7, c14),
			fr(0, -8, -2, 8, 2, -8, -2, flash)}, new int[][]{
			sq(0, 1, 0), sq(0, 1, 1), sq(1, 1, 2, 1, 3, 1, 4),
			sq(0, 1, 5, 1, 6, 1, 7, 1, 6, 1, 7), sq(1, 1, 8, 1, 4, 1, 3)}, false, null);

		// 80 concert fan, 4 rival fan (duel): 0 sad then leaves, 1-3 cheering, 4 walking off, 5 walking in
		for (int t = 0; t < 2; t++) {
			int body = obj(t == 0 ? 18 : 20, 12, 20), sad = obj(19, 12, 20), arm = obj(21, 4, 6);
			int[][] frames = {fr(2, -6, -20, 6, 0, -6, -20, body), fr(2, -6, -20, 6, 0, -6, -20, body, -2, -26, arm),
				fr(2, -6, -20, 6, 0, -6, -20, sad)};
			tile(t == 0 ? 80 : 4, frames, new int[][]{sq(1, 4, 2, 4, 2), sq(0, 6, 0, 6, 1), sq(0, 4, 0, 4, 1),
				sq(0, 2, 0, 2, 1), sq(0, 3, 0, 3, 2), sq(0, 3, 0, 3, 1)}, false, null);
		}

		// portraits: seq 0 (Tile 18 seq 1 = Hannah, cell 28)
		for (int i = 0; i < FACES.length; i++) {
			if (FACES[i] == 18) {
				tile(18, new int[][]{faceFrame(0), faceFrame(28)}, new int[][]{sq(0, 1, 0), sq(0, 1, 1)}, false, null);
			} else {
				tile(FACES[i], new int[][]{faceFrame(i)}, new int[][]{sq(0, 1, 0)}, false, null);
			}
		}

		// 38 snack thrower (two frames)
		tile(38, new int[][]{fr(2, -12, -24, 12, 0, -12, -24, obj(15, 24, 24)), fr(2, -12, -24, 12, 0, -12, -24, obj(16, 24, 24))},
			new int[][]{sq(0, 4, 0, 4, 1)}, false, null);
		// 57 decoy, 109-113 things hidden in the sand
		int[] hidden = {57, 109, 110, 111, 112, 113};
		for (int i = 0; i < hidden.length; i++) {
			int w = 14 + 2 * i;
			tile(hidden[i], new int[][]{fr(2, -w / 2, -16, w / 2, 0, -w / 2, -16, obj(i == 0 ? 5 : i - 1, w, 16))},
				new int[][]{sq(0, 1, 0)}, false, null);
		}
		// 58 the "!" over a person to talk to; 131 the menu highlight
		tile(58, new int[][]{fr(0, -3, -12, 3, -2, -3, -12, part(S_UI, 8, 0, 6, 10))}, new int[][]{sq(0, 1, 0)}, false, null);
		tile(131, new int[][]{fr(0, -4, -8, 4, 0, -4, -8, part(S_UI, 0, 0, 8, 8)), fr(0, -4, -8, 4, 0, -3, -7, part(S_UI, 0, 0, 6, 6))},
			new int[][]{sq(0, 3, 0, 3, 1)}, false, null);
		// 60-68 travel map icons: seq 0 open, seq 1 closed (grey)
		int grey = cell(S_ICON, 24, 24, 10, 9, 24, 24);
		for (int i = 0; i < 9; i++) {
			tile(60 + i, new int[][]{fr(0, -12, 0, 12, 24, -12, 0, cell(S_ICON, 24, 24, 10, i, 24, 24)), fr(0, -12, 0, 12, 24, -12, 0, grey)},
				new int[][]{sq(0, 1, 0), sq(0, 1, 1)}, false, null);
		}
		// story people: 6 sequences (idle 0-2, walk 3-5)
		int[][] people = {{70, 0}, {71, 1}, {72, 2}, {73, 3}, {74, 4}, {75, 5}, {76, 6}, {77, 7}, {78, 8}, {79, 9},
			{86, 10}, {87, 11}, {88, 12}, {89, 13}};
		for (int[] p : people) {
			personTile(p[0], p[1], 6);
		}
		// 81 model (photo shoot): seq 6 = 13 plain + 5 good-pose entries, 7-9 other poses; all play once
		int head = cell(S_NPC, 16, 32, 16, 15, 10, 8);
		int[][] model = {fr(2, -8, -6, 8, 0, -8, -24, obj(12, 16, 24), -5, -32, head),
			fr(2, -8, -6, 8, 0, -8, -24, obj(11, 16, 24), -12, -20, obj(11, 24, 4), -5, -32, head),
			fr(2, -8, -6, 8, 0, -6, -24, obj(12, 12, 24), -5, -32, head),
			fr(2, -8, -6, 8, 0, -8, -22, obj(12, 16, 22), -7, -30, head)};
		int[] pose = new int[37];
		pose[0] = 1;
		for (int k = 0; k < 18; k++) {
			pose[1 + 2 * k] = 2;
			pose[2 + 2 * k] = k < 13 ? 0 : 1;
		}
		int[][] modelSeqs = same(10, sq(0, 1, 0));
		modelSeqs[6] = pose;
		modelSeqs[7] = sq(1, 3, 2, 3, 2, 3, 2, 3, 2);
		modelSeqs[8] = sq(1, 3, 3, 3, 3, 3, 3, 3, 3);
		modelSeqs[9] = sq(1, 3, 2, 3, 3, 3, 2);
		tile(81, model, modelSeqs, false, null);
		// 82 bird flying through the photo (art faces left)
		tile(82, new int[][]{fr(2, -8, -5, 8, 5, -8, -5, obj(10, 16, 10)), fr(2, -8, -5, 8, 5, -8, -8, obj(10, 16, 6))},
			new int[][]{sq(0, 2, 0, 2, 1)}, false, null);
		// 83 bush, 84 passer-by: cover with an edge box larger than their solid box
		tile(83, new int[][]{fr(6, -12, -8, 12, 0, -12, -24, obj(13, 24, 24))}, new int[][]{sq(0, 1, 0)}, false,
			new int[][]{{-22, -26, 22, 10}});
		tile(84, new int[][]{fr(6, -8, -6, 8, 0, -6, -24, obj(14, 12, 24), -5, -32, head)}, same(6, sq(0, 1, 0)), false,
			new int[][]{{-18, -36, 18, 10}});
		// 122 the cardboard-box disguise, walk sequences 0-8
		tile(122, new int[][]{fr(2, -6, -6, 6, 0, -10, -20, obj(17, 20, 20))}, same(9, sq(0, 1, 0)), false, null);
		// 124-127 targets (frame box = grid cell 24)
		for (int i = 0; i < 4; i++) {
			tile(124 + i, new int[][]{fr(2, -12, -12, 12, 12, -12, -12, obj(6 + i, 24, 24))}, new int[][]{sq(0, 1, 0)}, false, null);
		}
		writeParts();
	}

	static void writeSheets() throws IOException {
		save("s" + S_BODY0, pack(solid(12, 30, 0xF5B895), solid(12, 30, 0xE0A47A), solid(12, 30, 0xC68642)));
		save("s" + S_BODY1, pack(solid(12, 30, 0xFFE082), solid(12, 30, 0xFFD54F), solid(12, 30, 0xFFCA28)));
		save("s" + S_TOP, pack(solid(16, 12, 0xE53935), solid(16, 12, 0x1E88E5), solid(16, 12, 0x43A047)));
		save("s" + S_BOTTOM, pack(solid(16, 11, 0x283593), solid(16, 11, 0xF5F5F5), solid(16, 11, 0x8E24AA)));
		save("s" + S_SHOES, pack(solid(16, 4, 0x212121), solid(16, 4, 0x6D4C41), solid(16, 4, 0xFFC107)));
		save("s" + S_FX, pack(solid(16, 16, 0x00FF00), solid(16, 16, 0xFF0000), solid(16, 16, 0x0000FF)));
		int[] c = new int[32];
		for (int i = 0; i < 32; i++) {
			c[i] = op(PALETTE[i]);
		}
		save("s" + S_FACE, pack(grid(32, 32, 8, 4, c)));
		int[] npc = new int[16];
		for (int i = 0; i < 15; i++) {
			npc[i] = op(PALETTE[(i * 5 + 3) % 32]);
		}
		npc[15] = op(SKIN);
		save("s" + S_NPC, pack(grid(16, 32, 16, 1, npc)));
		int[] o = new int[30];
		for (int i = 0; i < 30; i++) {
			o[i] = op(PALETTE[(i * 7 + 1) % 32]);
		}
		o[5] = op(0x9E9E9E);
		o[13] = op(0x2E7D32);
		o[17] = op(0xA1887F);
		o[19] = op(0x607D8B);
		o[21] = op(0xFFEB3B);
		save("s" + S_OBJ, pack(grid(24, 24, 10, 3, o)));
		int[] icons = new int[10];
		for (int i = 0; i < 9; i++) {
			icons[i] = op(PALETTE[i]);
		}
		icons[9] = op(0x9E9E9E);
		save("s" + S_ICON, pack(grid(24, 24, 10, 1, icons)));
		save("s" + S_UI, pack(grid(8, 16, 4, 1, new int[]{op(0xFFEB3B), op(0xFFFFFF), op(0xFF4081), op(0x00E5FF)})));
	}

	// ---------------------------------------------------------------- strings

	static String[][] dev = new String[51][2];
	static String[][] lab = new String[178][2];
	static List<String[]> descs = new ArrayList<String[]>();
	static List<String[]> briefs = new ArrayList<String[]>();

	static void dev(int i, String en, String fr) {
		dev[i] = new String[]{en, fr};
	}

	static void lab(int i, String en, String fr) {
		lab[i] = new String[]{en, fr};
	}

	// a task or diary entry; returns its id
	static int desc(String en, String fr) {
		return add(descs, en, fr);
	}

	// a dialogue text; returns its id
	static int t(String en, String fr) {
		return add(briefs, en, fr);
	}

	// adds a string pair to a section, once; returns its index
	static int add(List<String[]> list, String en, String fr) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i)[0].equals(en) && list.get(i)[1].equals(fr)) {
				return i;
			}
		}
		list.add(new String[]{en, fr});
		return list.size() - 1;
	}

	static void section(String[][] s, int lang) throws IOException {
		d.writeShort(s.length);
		for (String[] e : s) {
			d.writeUTF(e[lang]);
		}
	}

	static void writeStrings() throws IOException {
		for (int lang = 0; lang < 2; lang++) {
			begin();
			d.writeShort(0);
			d.writeShort(5);
			section(dev, lang);
			d.writeShort(0);
			section(lab, lang);
			section(descs.toArray(new String[0][]), lang);
			section(briefs.toArray(new String[0][]), lang);
			end(lang == 0 ? "l18n__en" : "l18n__fr");
			if (lang == 0) {
				end("l18n");
			}
		}
		begin();
		d.writeShort(2);
		d.writeUTF("en");
		d.writeUTF("English");
		d.writeUTF("fr");
		d.writeUTF("Français");
		end("langs");
	}

	static void deviceStrings() {
		dev(0, "Miley Story", "Miley Story");
		dev(1, "Exit", "Quitter");
		dev(2, "Help", "Aide");
		dev(3, "About", "À propos");
		dev(4, "Main menu", "Menu principal");
		dev(5, "Back", "Retour");
		dev(6, "Resume", "Reprendre");
		dev(7, "On", "Activé");
		dev(8, "Off", "Désactivé");
		dev(9, "Yes", "Oui");
		dev(10, "No", "Non");
		dev(11, "Select", "Choisir");
		dev(12, "Version 1.0\nA student by day, a pop star by night: help her keep her secret through one busy week.\nPlaceholder art and sound.",
			"Version 1.0\nÉlève le jour, pop star le soir : aide-la à garder son secret pendant une semaine chargée.\nImages et sons provisoires.");
		dev(13, "Sound on/off", "Son oui/non");
		dev(14, "Language", "Langue");
		dev(15, "Loading...", "Chargement...");
		dev(16, "Turn the sound on?", "Activer le son ?");
		dev(17, "Options", "Options");
		dev(18, "Language", "Langue");
		dev(19, "Walk with the arrows or 2, 4, 6, 8. Press 5 to talk and to use things; coloured squares on the floor show where. The right soft key opens your phone: tasks, diary and the travel map. The left soft key pauses the game. Win a minigame in the story to play it again from the menu.",
			"Marche avec les flèches ou 2, 4, 6, 8. Appuie sur 5 pour parler et utiliser les objets ; les carrés de couleur au sol montrent où. La touche droite ouvre ton téléphone : tâches, journal et carte. La touche gauche met le jeu en pause. Gagne un mini-jeu dans l'histoire pour le rejouer depuis le menu.");
		dev(20, "Reset", "Effacer");
		dev(21, "Controls", "Commandes");
		dev(22, "Press 5", "Appuie sur 5");
		dev(23, "Hints", "Astuces");
		dev(24, "More games", "Autres jeux");
		dev(25, "Visit the website for more games?", "Aller sur le site pour d'autres jeux ?");
		dev(26, "Credits", "Crédits");
		dev(27, "Version 1.0", "Version 1.0");
		dev(28, "New game", "Nouvelle partie");
		dev(29, "Sound on", "Son activé");
		dev(30, "Back to menu", "Retour au menu");
		dev(31, "Continue", "Continuer");
		dev(32, "High scores", "Records");
		dev(33, "Sound off", "Son coupé");
		dev(34, "The sound is off. Turn it on?", "Le son est coupé. L'activer ?");
		dev(35, "Quit the game?", "Quitter le jeu ?");
		dev(36, "Start a new story? The saved story will be lost.", "Commencer une nouvelle histoire ? L'histoire enregistrée sera perdue.");
		dev(37, "Paused", "Pause");
		dev(38, "Play", "Jouer");
		dev(39, "Choose a language", "Choisis une langue");
		dev(40, "OK", "OK");
		dev(41, "Cancel", "Annuler");
		dev(42, "Sound", "Son");
		dev(43, "Low", "Faible");
		dev(44, "Medium", "Moyen");
		dev(45, "High", "Fort");
		dev(46, "This is the demo. Get the full game to play the whole week!", "Ceci est la démo. Procure-toi le jeu complet pour jouer toute la semaine !");
		dev(47, "Buy", "Acheter");
		dev(48, "Extras", "Bonus");
		dev(49, "Open the extras page?", "Ouvrir la page des bonus ?");
		dev(50, "The game will close.", "Le jeu va se fermer.");
	}

	static void labels() {
		for (int i = 0; i < lab.length; i++) {
			lab(i, "-", "-");
		}
		String[][] places = {{"Home", "Maison"}, {"Beach", "Plage"}, {"Park", "Parc"}, {"School", "École"},
			{"Mall", "Centre commercial"}, {"Rock club", "Club rock"}, {"Country club", "Club country"}, {"Pop club", "Club pop"}};
		for (int i = 0; i < 8; i++) {
			lab(i, places[i][0], places[i][1]);
		}
		lab(8, "Concert", "Concert");
		lab(9, "Minigame", "Mini-jeu");
		lab(10, "Beach search", "Fouille de plage");
		lab(11, "Picture slide", "Image glissante");
		lab(12, "Photo shoot", "Séance photo");
		lab(13, "Memory match", "Paires");
		lab(14, "Pop quiz", "Quiz");
		lab(15, "Dance steps", "Pas de danse");
		lab(16, "Story order", "Histoire en ordre");
		lab(17, "Word fix", "Mot mêlé");
		lab(18, "Snack catch", "Attrape-goûter");
		lab(19, "Water balloons", "Ballons d'eau");
		lab(20, "Sneak away", "Filer en douce");
		lab(21, "Day", "Jour");
		lab(22, "Press 5 to start", "Appuie sur 5 pour commencer");
		lab(23, "Style", "Style");
		lab(24, "Rock", "Rock");
		lab(25, "Country", "Country");
		lab(26, "Pop", "Pop");
		lab(27, "You earned", "Tu as gagné");
		lab(28, "Tops", "Hauts");
		lab(29, "Bottoms", "Bas");
		lab(30, "Shoes", "Chaussures");
		lab(56, "Level", "Niveau");
		lab(58, "Not played yet", "Pas encore joué");
		lab(59, "Time", "Temps");
		lab(60, "No minigame yet. Win one in the story to play it here.", "Aucun mini-jeu pour l'instant. Gagnes-en un dans l'histoire pour y jouer ici.");
		lab(61, "Tasks", "Tâches");
		lab(62, "No tasks for now.", "Aucune tâche pour l'instant.");
		lab(63, "Diary", "Journal");
		lab(64, "The diary is empty.", "Le journal est vide.");
		lab(65, "Hits", "Réussis");
		lab(66, "Misses", "Ratés");
		lab(67, "New record!", "Nouveau record !");
		lab(68, "How to play", "Comment jouer");
		lab(69, "Minigames", "Mini-jeux");
		lab(70, "Tip", "Astuce");
		lab(71, "Play again?", "Rejouer ?");
		String[][] tips = {
			{"Press 5 next to a person to talk.", "Appuie sur 5 à côté de quelqu'un pour lui parler."},
			{"The right soft key opens your phone.", "La touche droite ouvre ton téléphone."},
			{"The travel map on your phone takes you to other places.", "La carte de ton téléphone t'emmène ailleurs."},
			{"A blinking phone icon means a new task or diary entry.", "Une icône qui clignote signale une nouvelle tâche ou page de journal."},
			{"Concerts earn money. Spend it on new clothes.", "Les concerts rapportent de l'argent. Dépense-le en vêtements."},
			{"Win a minigame in the story to play it from the menu.", "Gagne un mini-jeu dans l'histoire pour y jouer depuis le menu."},
			{"The wardrobe is in your room upstairs.", "L'armoire est dans ta chambre, à l'étage."},
			{"Coloured squares on the floor mark places to press 5.", "Les carrés de couleur au sol indiquent où appuyer sur 5."},
			{"The school club password has six letters.", "Le mot de passe du club de l'école a six lettres."},
			{"Long notes: hold 5 and let go near the end.", "Notes longues : garde 5 enfoncé et lâche vers la fin."}};
		for (int i = 0; i < 10; i++) {
			lab(72 + i, tips[i][0], tips[i][1]);
		}
		lab(82, "Slide the pieces back into place. The arrows or 2, 4, 6, 8 move a piece into the gap.",
			"Remets les pièces en place. Les flèches ou 2, 4, 6, 8 glissent une pièce dans le trou.");
		lab(83, "Find the lost things in the sand. Move the light with the arrows and press 5 next to a thing.",
			"Retrouve les objets perdus dans le sable. Déplace la lumière avec les flèches et appuie sur 5 à côté d'un objet.");
		lab(84, "Answer the questions. Up and down pick an answer, 5 confirms. A wrong answer costs time.",
			"Réponds aux questions. Haut et bas choisissent une réponse, 5 valide. Une erreur coûte du temps.");
		lab(85, "Arrows scroll up to the line. Press the same direction as each one crosses it.",
			"Des flèches montent vers la ligne. Appuie sur la même direction quand chacune la traverse.");
		lab(86, "Catch the snacks in the order shown at the top right. Left and right move the tray, 5 empties it.",
			"Attrape les goûters dans l'ordre affiché en haut à droite. Gauche et droite déplacent le plateau, 5 le vide.");
		lab(87, "Put the four sentences of the story in the right order.", "Remets les quatre phrases de l'histoire dans l'ordre.");
		lab(88, "Unscramble the word. Up and down change a letter, left and right move, 5 confirms.",
			"Remets le mot en ordre. Haut et bas changent une lettre, gauche et droite déplacent, 5 valide.");
		lab(89, "Find the picture shown at the top among the nine cards and press its number.",
			"Trouve l'image du haut parmi les neuf cartes et appuie sur son numéro.");
		lab(90, "Press 5 when the model strikes her best pose and nothing is in the way.",
			"Appuie sur 5 quand le mannequin prend sa meilleure pose et que rien ne gêne.");
		lab(91, "The aim drifts by itself. Press 5 when it is over a target.", "Le viseur bouge tout seul. Appuie sur 5 quand il est sur une cible.");
		lab(92, "Reach the red area on the far right without being photographed. Stand next to bushes and people to hide.",
			"Atteins la zone rouge tout à droite sans te faire photographier. Reste près des buissons et des gens pour te cacher.");
		lab(93, "Press 5 as each ring closes on its note.", "Appuie sur 5 quand chaque cercle se referme sur sa note.");
		lab(94, "Choose your outfit. Up and down pick tops, bottoms or shoes, left and right change them, 5 confirms. A padlock means you do not own it yet.",
			"Choisis ta tenue. Haut et bas choisissent hauts, bas ou chaussures, gauche et droite les changent, 5 valide. Un cadenas : tu ne l'as pas encore.");
		lab(95, "A big week begins", "Une grande semaine commence");
		lab(96, "A new day", "Un nouveau jour");
		lab(97, "Show time", "C'est l'heure du spectacle");
		lab(98, "Almost famous", "Presque célèbre");
		lab(99, "The final show", "Le grand final");
		String[] names = {"Miley", "Dad", "Jake", "Hannah", "Lola", "Ollie", "Coach", "Mr. Reed", "Amber", "Ashley", "Manager",
			"Robin", "Fan", "Photographer", "Clerk"};
		String[] noms = {"Miley", "Papa", "Jake", "Hannah", "Lola", "Ollie", "Coach", "M. Reed", "Amber", "Ashley", "Agent",
			"Robin", "Fan", "Photographe", "Vendeuse"};
		for (int i = 0; i < names.length; i++) {
			lab(100 + i, names[i], noms[i]);
		}
		lab(115, "Find", "Trouve");
		lab(118, "Photo shoot", "Séance photo");
		lab(119, "Level", "Niveau");
		lab(120, "Time bonus", "Bonus de temps");
		lab(121, "Not enough money.", "Pas assez d'argent.");
		lab(122, "This item is yours.", "Cet article est à toi.");
		lab(123, "Tasks", "Tâches");
		lab(124, "Diary", "Journal");
		lab(125, "Travel", "Voyager");
		lab(126, "Back", "Retour");
		lab(127, "Well done!", "Bravo !");
		lab(128, "Too bad!", "Dommage !");
		lab(129, "DJ", "DJ");
		lab(130, "Crowd", "Public");
		lab(131, "Demo version: enjoy the start of the story!", "Version démo : profite du début de l'histoire !");
		lab(132, "Long notes: hold 5 while the bar fills and let go near its end.", "Notes longues : garde 5 enfoncé pendant que la barre se remplit et lâche vers la fin.");
		lab(133, "Clear all high scores?", "Effacer tous les records ?");
		lab(134, "Quit to the main menu?", "Revenir au menu principal ?");
		lab(135, "Slide the pieces to rebuild the picture. The arrows move a piece into the gap.", "Fais glisser les pièces pour refaire l'image. Les flèches poussent une pièce dans le trou.");
		lab(136, "Pick the right answer with up and down, then press 5.", "Choisis la bonne réponse avec haut et bas, puis appuie sur 5.");
		lab(137, "Press the arrow's direction when it reaches the line.", "Appuie sur la direction de la flèche quand elle atteint la ligne.");
		lab(138, "Pick the sentences in the order of the story.", "Choisis les phrases dans l'ordre de l'histoire.");
		lab(139, "Fix the scrambled word: up and down change a letter, left and right move, 5 checks.", "Remets le mot en ordre : haut et bas changent une lettre, gauche et droite déplacent, 5 vérifie.");
		String[][] quiz = {
			{"Which instrument has six strings?", "A guitar", "A drum", "A flute", "Quel instrument a six cordes ?", "La guitare", "Le tambour", "La flûte"},
			{"How many days are there in a week?", "Seven", "Five", "Ten", "Combien y a-t-il de jours dans une semaine ?", "Sept", "Cinq", "Dix"},
			{"What do blue and yellow make?", "Green", "Red", "Purple", "Que donnent le bleu et le jaune ?", "Du vert", "Du rouge", "Du violet"},
			{"What is a song for two singers called?", "A duet", "A solo", "A lullaby", "Comment s'appelle une chanson pour deux chanteurs ?", "Un duo", "Un solo", "Une berceuse"},
			{"Where does the sun rise?", "In the east", "In the west", "In the north", "Où le soleil se lève-t-il ?", "À l'est", "À l'ouest", "Au nord"}};
		for (int q = 0; q < 5; q++) {
			for (int k = 0; k < 4; k++) {
				lab(140 + 4 * q + k, quiz[q][k], quiz[q][4 + k]);
			}
		}
		String[][] stories = {
			{"Lola found an old guitar in the attic.", "Lola a trouvé une vieille guitare au grenier."},
			{"She cleaned it and put on new strings.", "Elle l'a nettoyée et a mis des cordes neuves."},
			{"She practised every evening for a month.", "Elle s'est entraînée tous les soirs pendant un mois."},
			{"At the school show, everyone cheered.", "Au spectacle de l'école, tout le monde l'a applaudie."},
			{"The bus was late on Monday morning.", "Lundi matin, le bus était en retard."},
			{"Miley ran all the way to school.", "Miley a couru jusqu'à l'école."},
			{"She reached the door as the bell rang.", "Elle a atteint la porte quand la cloche a sonné."},
			{"The teacher smiled: just in time!", "Le professeur a souri : juste à temps !"},
			{"Jake wanted to bake a cake for Dad.", "Jake voulait faire un gâteau pour Papa."},
			{"He mixed flour, eggs and sugar.", "Il a mélangé farine, œufs et sucre."},
			{"The cake rose slowly in the oven.", "Le gâteau a gonflé doucement dans le four."},
			{"Dad ate two big slices.", "Papa en a mangé deux grosses parts."}};
		for (int i = 0; i < 12; i++) {
			lab(160 + i, stories[i][0], stories[i][1]);
		}
		String[] words = {"GUITAR", "SINGER", "CAMERA", "DANCER", "MELODY", "RHYTHM"};
		String[] mots = {"RYTHME", "DANSER", "ETOILE", "PUBLIC", "CAMERA", "CASQUE"};
		for (int i = 0; i < 6; i++) {
			lab(172 + i, words[i], mots[i]);
		}
	}

	// ---------------------------------------------------------------- maps

	// tile flags of every map: 1 floor, 2 wall, 3 furniture (solid), 4 door, 5 marker, 6 rug, 7 goal
	static final int[] FLAGS = {1, 2 | 0x100000, 3 | 0x100000, 4, 5, 6, 7};
	static final int FLOOR = 1, WALL = 2, SOLID = 3, DOOR = 4, MARK = 5, RUG = 6, GOAL = 7;

	// cutscene layout entries (GameScreen.cutsceneTable index / 3)
	static final int E_MILEY = 0, E_ROBIN = 2, E_PHOTO = 3, E_FAN = 5, E_OLLIE = 7, E_DAD = 8, E_JAKE = 9, E_AMBER = 11,
			E_COACH = 12, E_REED = 13, E_CLERK = 17, E_ASHLEY = 18, E_MANAGER = 21, E_DJ = 22;

	// script commands
	static final int DLG = 1, GAME = 5, ROOM = 6, IF = 7, DAY = 15, TASK = 20, DIARY = 21, BARS_ON = 22, BARS_OFF = 23, TRAVEL = 25,
			WAIT_KEY = 29, END = 36, BUY = 37;

	static class Dlg {
		int kind;
		int[] layout;
		List<int[]> rows = new ArrayList<int[]>();

		// a row: speaker (index in layout, -1 none), text, next row (-1 = the choice's, 127 = end, <= -2 = result code),
		// then (text, next) per choice
		Dlg row(int speaker, int text, int next, int... choices) {
			int[] r = new int[4 + choices.length];
			r[0] = speaker;
			r[1] = 1;
			r[2] = text;
			r[3] = next;
			System.arraycopy(choices, 0, r, 4, choices.length);
			rows.add(r);
			return this;
		}
	}

	static Dlg dlg(int kind, int... layout) {
		Dlg g = new Dlg();
		g.kind = kind;
		g.layout = layout;
		return g;
	}

	// a map: the tile grid (bg) and, for the object map, zones, objects, scripts and dialogues
	static class Map {
		int w, h, slot;
		byte[] tiles;
		int start = -1;
		List<int[]> zones = new ArrayList<int[]>();
		List<int[]> objs = new ArrayList<int[]>();
		List<int[]> scripts = new ArrayList<int[]>();
		List<Dlg> dlgs = new ArrayList<Dlg>();
		int winDlg = -1, loseDlg = -1;

		Map(int w, int h, int slot, boolean walls) {
			this.w = w;
			this.h = h;
			this.slot = slot;
			tiles = new byte[w * h];
			fill(0, 0, w, h, FLOOR);
			if (walls) {
				fill(0, 0, w, 2, WALL);
				fill(0, 0, 1, h, WALL);
				fill(w - 1, 0, 1, h, WALL);
				fill(0, h - 1, w, 1, WALL);
			}
		}

		void fill(int x, int y, int fw, int fh, int tile) {
			for (int j = y; j < y + fh; j++) {
				for (int i = x; i < x + fw; i++) {
					tiles[j * w + i] = (byte) tile;
				}
			}
		}

		// a zone (tiles) that runs script on 5; painted with tile (0 = leave the floor)
		int zone(int x, int y, int zw, int zh, int tile, int script) {
			if (tile != 0) {
				fill(x, y, zw, zh, tile);
			}
			zones.add(new int[]{x, y, zw, zh, script});
			return zones.size() - 1;
		}

		// an object: kind (0 actor, 1 player, 2 concert fan), Tile id, pixel position, state, zone tag
		void obj(int kind, int sprite, int x, int y, int state, int tag) {
			objs.add(new int[]{kind, sprite, x, y, 0, state, 0, tag, 0});
		}

		// a person standing on tile (tx, ty), talking through the zone below
		void person(int sprite, int tx, int ty, int script) {
			int z = zone(tx - 1, ty + 1, 3, 2, MARK, script);
			obj(0, sprite, tx * 16 + 8, ty * 16 + 15, 0, z);
		}

		// a script run once: the words of its commands (cmd, wait, args...)
		int script(int... words) {
			int[] s = new int[words.length + 1];
			s[0] = 1;
			System.arraycopy(words, 0, s, 1, words.length);
			scripts.add(s);
			return scripts.size() - 1;
		}

		int dlg(Dlg g) {
			dlgs.add(g);
			return dlgs.size() - 1;
		}

		// one line said by a speaker (layout entry e)
		int say(int e, int text) {
			return dlg(DataGen.dlg(0, e).row(0, text, 127));
		}

		// a minigame started after a line: win = a line + a diary entry, loss = a line
		int game(int e, int intro, int state, int player, int variant, int diary) {
			if (winDlg < 0) {
				winDlg = say(E_MILEY, WIN);
				loseDlg = say(E_MILEY, LOSE);
			}
			int lose = script(DLG, 1, loseDlg);
			int win = script(DLG, 1, winDlg, DIARY, 0, diary);
			return script(DLG, 1, say(e, intro), GAME, 1, state, player, variant, 0, lose, win);
		}

		void write(String name, boolean compact) throws IOException {
			begin();
			d.writeByte(compact ? -1 : slot);
			d.writeByte(slot);
			d.writeByte(16);
			d.writeShort(w);
			d.writeShort(h);
			if (!compact) {
				d.write(tiles);
			}
			d.writeByte(FLAGS.length);
			for (int f : FLAGS) {
				d.writeInt(f);
			}
			d.writeShort(start);
			d.writeInt(zones.size());
			for (int[] z : zones) {
				d.writeInt(z[0]);
				d.writeInt(z[1]);
				d.writeShort(z[2]);
				d.writeShort(z[3]);
				d.writeInt(z[4] << 8);
			}
			d.writeInt(0);
			d.writeInt(objs.size());
			for (int[] o : objs) {
				for (int i = 0; i < 8; i++) {
					d.writeShort(o[i]);
				}
				d.writeByte(o[8]);
			}
			if (scripts.isEmpty() && dlgs.isEmpty()) {
				d.writeShort(0);
			} else {
				d.writeShort(1);
				d.writeShort(scripts.size());
				for (int[] s : scripts) {
					d.writeShort(2 * s.length);
					for (int v : s) {
						d.writeShort(v);
					}
				}
				d.writeShort(dlgs.size());
				int choiceSets = 0;
				for (Dlg g : dlgs) {
					d.writeShort(g.kind);
					d.writeShort(g.layout.length);
					for (int e : g.layout) {
						d.writeByte(e);
					}
					d.writeShort(g.rows.size());
					for (int[] r : g.rows) {
						d.writeByte(r[0]);
						d.writeByte(r[1]);
						d.writeShort(r[2]);
						d.writeByte(r[3]);
						d.writeShort((r.length - 4) / 2);
						for (int i = 4; i < r.length; i += 2) {
							d.writeShort(r[i]);
							d.writeByte(r[i + 1]);
						}
						if (r.length > 4) {
							choiceSets++;
							if (g.layout.length == 0) {
								throw new IllegalStateException(name + ": a choice needs a portrait");
							}
						}
					}
				}
				if (choiceSets > 2 * dlgs.size()) {
					throw new IllegalStateException(name + ": too many choices");
				}
			}
			end(name);
		}
	}

	static int WIN, LOSE;

	// the travel map: destination = object map of Home (layer 1), Beach, Park, School, Mall, Rock, Country, Pop
	static final int[] TRAVEL_TO = {2, 21, 31, 41, 61, 71, 81, 91};
	// layers per room (room r, layer l: background /a<10r>, objects /a<10r+1+l>)
	static final int[] LAYERS = {2, 1, 3, 1, 1, 1, 1, 1, 1, 1};

	static void writeRoomTable() throws IOException {
		begin();
		d.writeShort(0);
		d.writeShort(LAYERS.length);
		for (int r = 0; r < LAYERS.length; r++) {
			d.writeShort(0);
			d.writeShort(LAYERS[r]);
			for (int l = 0; l < LAYERS[r]; l++) {
				d.writeByte(10 * r);
				d.writeByte(10 * r + 1 + l);
				d.writeByte(-1);
				d.writeShort(8);
				for (int k = 0; k < 8; k++) {
					d.writeByte(TRAVEL_TO[k]);
				}
				d.writeShort(0);
			}
		}
		end("d");
	}

	static Map room(int r) {
		return new Map(20, 24, r, true);
	}

	// writes room r: background /a<10r> and object maps /a<10r+1+l>
	static void writeRoom(int r, Map bg, Map... layers) throws IOException {
		bg.write("a" + (10 * r), false);
		for (int l = 0; l < layers.length; l++) {
			layers[l].write("a" + (10 * r + 1 + l), true);
		}
	}

	// the zones, objects and scripts of a room are built on its background map, then moved to the object map
	static Map objects(Map bg) {
		Map a = new Map(bg.w, bg.h, bg.slot, false);
		a.zones = bg.zones;
		a.objs = bg.objs;
		a.scripts = bg.scripts;
		a.dlgs = bg.dlgs;
		a.start = bg.start;
		bg.zones = new ArrayList<int[]>();
		bg.objs = new ArrayList<int[]>();
		bg.scripts = new ArrayList<int[]>();
		bg.dlgs = new ArrayList<Dlg>();
		bg.start = -1;
		return a;
	}

	static void writeRooms() throws IOException {
		WIN = t("Yes! I did it!", "Oui ! J'ai réussi !");
		LOSE = t("Oh no... I can try again later.", "Oh non... Je réessaierai plus tard.");
		int taskDad = desc("Talk to Dad in the living room.", "Parler à Papa dans le salon.");
		int taskOutfit = desc("Pick an outfit in the wardrobe in my room, upstairs.", "Choisir une tenue dans l'armoire de ma chambre, à l'étage.");
		int taskRock = desc("Play my show at the Rock club. My phone's travel map goes there.", "Faire mon concert au club rock. La carte de mon téléphone m'y emmène.");
		int taskPass = desc("Find the password of the gamers' room at school.", "Trouver le mot de passe de la salle des joueurs à l'école.");
		int taskPop = desc("Play the final show at the Pop club.", "Faire le grand final au club pop.");
		int diaryDad = desc("Dad reminded me about my first show.", "Papa m'a rappelé mon premier concert.");
		int diaryOutfit = desc("I found the perfect outfit.", "J'ai trouvé la tenue parfaite.");
		int diaryDay2 = desc("A new day. I slept so well!", "Un nouveau jour. J'ai si bien dormi !");
		int diaryPass = desc("The gamers' password is GAMERS.", "Le mot de passe des joueurs est GAMERS.");
		int diaryRock = desc("The Rock club show was a hit!", "Le concert au club rock a fait un tabac !");

		// ---- room 0: living room (layer 0 = new game, layer 1 = coming back)
		Map[] living = new Map[2];
		Map bg0 = null;
		for (int l = 0; l < 2; l++) {
			Map m = room(0);
			m.fill(2, 10, 5, 2, SOLID);
			m.fill(12, 12, 3, 2, SOLID);
			m.fill(8, 2, 3, 1, SOLID);
			m.fill(6, 15, 8, 4, RUG);
			int dad = m.dlg(dlg(0, E_MILEY, E_DAD)
				.row(1, t("Morning! Your first show is tonight at the Rock club. Ready?", "Bonjour ! Ton premier concert, c'est ce soir au club rock. Prête ?"), -1,
					t("I was born ready!", "Je suis née prête !"), 1, t("I'm a bit nervous...", "J'ai un peu le trac..."), 2)
				.row(1, t("That's my girl! Pick a great outfit upstairs first.", "C'est bien ma fille ! Choisis d'abord une belle tenue en haut."), -2)
				.row(1, t("Everyone gets nervous. A good outfit helps. Your wardrobe is upstairs.", "Tout le monde a le trac. Une belle tenue aide. Ton armoire est en haut."), -2));
			m.person(70, 4, 5, m.script(DLG, 1, dad, IF, 0, 0, -2, -1, DIARY, 0, diaryDad, TASK, 0, taskOutfit));
			m.zone(8, 3, 3, 2, MARK, m.game(E_MILEY, t("A memory game on TV. Let's play!", "Un jeu de mémoire à la télé. On joue !"), 15, 0, 1,
				desc("I won the memory game on TV.", "J'ai gagné le jeu de mémoire à la télé.")));
			m.zone(16, 2, 2, 2, DOOR, m.script(ROOM, 1, 1, 0));
			m.zone(9, 21, 2, 2, DOOR, m.script(TRAVEL, 0));
			if (l == 0) {
				m.start = m.script(DAY, 0, 0, WAIT_KEY, 1, 1, BARS_OFF, 0,
					DLG, 1, m.say(E_MILEY, t("Dad said he wanted to talk to me this morning.", "Papa a dit qu'il voulait me parler ce matin.")),
					TASK, 0, taskDad);
				m.obj(1, 0, 168, 280, 0, -1);
			} else {
				m.obj(1, 0, 264, 72, 0, -1);
			}
			living[l] = objects(m);
			bg0 = m;
		}
		writeRoom(0, bg0, living);

		// ---- room 1: Miley's room
		Map m = room(1);
		m.fill(2, 2, 3, 2, SOLID);
		m.fill(14, 2, 4, 2, SOLID);
		m.fill(2, 14, 4, 4, SOLID);
		m.fill(8, 8, 5, 4, RUG);
		m.zone(2, 4, 3, 2, MARK, m.script(GAME, 1, 11, 0, 0, 0,
			m.script(DLG, 1, m.say(E_MILEY, t("Maybe later.", "Peut-être plus tard."))),
			m.script(DLG, 1, m.say(E_MILEY, t("I love this look!", "J'adore ce look !")), DIARY, 0, diaryOutfit, TASK, 0, taskRock)));
		int poor = m.script(BUY, 0, 30, 2, 0);
		int shop = m.dlg(dlg(0, E_MILEY)
			.row(0, t("A shop online: a new top for $30. Buy it?", "Une boutique en ligne : un haut neuf pour 30 $. Je l'achète ?"), -1,
				t("Buy it", "Acheter"), -2, t("Not now", "Pas maintenant"), 127));
		m.zone(14, 4, 2, 2, MARK, m.script(IF, 0, 14, 30, poor, DLG, 1, shop, IF, 0, 0, -2, -1, BUY, 1, 30, 2, 0, BUY, 0, 30, 2, 0));
		m.zone(16, 4, 2, 2, MARK, m.game(E_MILEY, t("A picture puzzle on my desk.", "Un puzzle sur mon bureau."), 13, 0, 0,
			desc("I solved the picture puzzle.", "J'ai résolu le puzzle.")));
		int bed = m.dlg(dlg(0, E_MILEY)
			.row(0, t("Go to bed?", "Aller au lit ?"), -1, t("Sleep until tomorrow", "Dormir jusqu'à demain"), -2, t("Not yet", "Pas encore"), 127));
		m.zone(6, 15, 2, 2, MARK, m.script(DLG, 1, bed, IF, 0, 0, -2, -1, BARS_ON, 1, DAY, 0, 1, WAIT_KEY, 1, 1, BARS_OFF, 0, DIARY, 0, diaryDay2));
		m.zone(9, 21, 2, 2, DOOR, m.script(ROOM, 1, 0, 1));
		m.obj(1, 0, 168, 312, 0, -1);
		writeRoom(1, m, objects(m));

		// ---- room 2: beach (layer 0 = arriving by travel: her line, then the go-to layer 2, where she plays; layer 1 as 2)
		Map[] beach = new Map[3];
		for (int l = 0; l < 3; l++) {
			m = room(2);
			m.fill(1, 2, 18, 3, SOLID);
			m.fill(6, 16, 2, 2, SOLID);
			m.person(79, 4, 8, m.game(E_PHOTO, t("Hi! Can you pose for a few photos?", "Salut ! Tu poses pour quelques photos ?"), 14, 0, 0,
				desc("I did a photo shoot on the beach.", "J'ai fait une séance photo sur la plage.")));
			m.zone(10, 10, 3, 3, RUG, m.game(E_MILEY, t("I lost my things in the sand. Let's look!", "J'ai perdu mes affaires dans le sable. Cherchons !"), 12, 0, 0,
				desc("I found my things in the sand.", "J'ai retrouvé mes affaires dans le sable.")));
			m.zone(17, 8, 2, 5, DOOR, m.game(E_MILEY, t("Photographers! I must reach the pier unseen.", "Des photographes ! Je dois filer jusqu'au ponton sans être vue."), 22, 0, 0,
				desc("I slipped past the photographers.", "J'ai échappé aux photographes.")));
			m.zone(9, 21, 2, 2, DOOR, m.script(TRAVEL, 0));
			if (l == 0) {
				m.start = m.script(DLG, 1, m.say(E_MILEY, t("The beach! Sun, sand and the sea breeze.", "La plage ! Le soleil, le sable et la brise de mer.")), ROOM, 1, 2, 2);
			}
			m.obj(1, 0, 168, 312, 0, -1);
			beach[l] = objects(m);
		}
		writeRoom(2, m, beach);

		// ---- room 3: park
		m = room(3);
		m.fill(2, 3, 2, 2, SOLID);
		m.fill(16, 14, 2, 2, SOLID);
		m.fill(8, 12, 4, 3, RUG);
		m.person(74, 5, 8, m.game(E_COACH, t("Water balloon stand! Hit ten targets.", "Stand de ballons d'eau ! Touche dix cibles."), 21, 0, 0,
			desc("I won at the water balloon stand.", "J'ai gagné au stand de ballons d'eau.")));
		m.person(71, 14, 8, m.game(E_JAKE, t("Catch the snacks I throw, in the right order!", "Attrape les goûters que je lance, dans le bon ordre !"), 20, 0, 0,
			desc("I caught all of Jake's snacks.", "J'ai attrapé tous les goûters de Jake.")));
		m.zone(9, 21, 2, 2, DOOR, m.script(TRAVEL, 0));
		m.obj(1, 0, 168, 312, 0, -1);
		writeRoom(3, m, objects(m));

		// ---- room 4: school corridor
		m = room(4);
		m.fill(1, 2, 18, 2, SOLID);
		m.fill(15, 4, 2, 1, DOOR);
		int quizWin = m.script(DLG, 1, m.say(E_MILEY, WIN), DIARY, 0, desc("I aced Mr. Reed's quiz.", "J'ai réussi le quiz de M. Reed."));
		int quizLose = m.script(DLG, 1, m.say(E_MILEY, LOSE));
		int hint = m.script(IF, 0, 0, -3, -1, DIARY, 0, diaryPass);
		int reed = m.dlg(dlg(0, E_MILEY, E_REED)
			.row(1, t("Hello Miley. Do you want to try my pop quiz?", "Bonjour Miley. Tu veux essayer mon quiz ?"), -1,
				t("Yes, quiz me!", "Oui, vas-y !"), -2, t("What is the club password?", "Quel est le mot de passe du club ?"), 1, t("Bye!", "Au revoir !"), 127)
			.row(1, t("Shh! It is GAMERS. Amber guards the cafeteria door.", "Chut ! C'est GAMERS. Amber garde la porte de la cantine."), -3));
		m.person(75, 5, 5, m.script(DLG, 1, reed, IF, 0, 0, -2, hint, GAME, 1, 16, 0, 0, 0, quizLose, quizWin));
		int wrong = m.script(DLG, 1, m.say(E_AMBER, t("Wrong password. Ask Mr. Reed!", "Mauvais mot de passe. Demande à M. Reed !")), TASK, 0, taskPass);
		int pass = m.dlg(dlg(2, E_MILEY, E_AMBER)
			.row(1, t("Only gamers may enter. Type the password!", "Seuls les joueurs entrent. Tape le mot de passe !"), -1,
				t("Password", "Mot de passe"), 127));
		m.person(76, 13, 5, m.script(DLG, 1, pass, IF, 0, 9, 1, wrong,
			DLG, 1, m.say(E_AMBER, t("Correct! Welcome to the gamers' room.", "Exact ! Bienvenue dans la salle des joueurs.")), ROOM, 1, 5, 0));
		m.zone(9, 21, 2, 2, DOOR, m.script(TRAVEL, 0));
		m.obj(1, 0, 168, 312, 0, -1);
		writeRoom(4, m, objects(m));

		// ---- room 5: cafeteria
		m = room(5);
		m.fill(4, 10, 4, 2, SOLID);
		m.fill(12, 10, 4, 2, SOLID);
		m.fill(4, 15, 4, 2, SOLID);
		m.fill(12, 15, 4, 2, SOLID);
		m.person(77, 5, 5, m.game(E_ASHLEY, t("My stories got mixed up. Can you sort them?", "Mes histoires sont mélangées. Tu peux les remettre en ordre ?"), 18, 0, 0,
			desc("I put Ashley's stories in order.", "J'ai remis les histoires d'Ashley en ordre.")));
		m.person(73, 14, 5, m.game(E_OLLIE, t("Bet you can't fix my scrambled words!", "Parie que tu ne peux pas démêler mes mots !"), 19, 0, 0,
			desc("I fixed Ollie's scrambled word.", "J'ai démêlé le mot d'Ollie.")));
		m.zone(9, 21, 2, 2, DOOR, m.script(ROOM, 1, 4, 0));
		m.obj(1, 0, 168, 312, 0, -1);
		writeRoom(5, m, objects(m));

		// ---- room 6: mall
		m = room(6);
		m.fill(1, 2, 7, 3, SOLID);
		m.fill(12, 2, 7, 3, SOLID);
		m.person(86, 9, 7, m.game(E_CLERK, t("Try our new dance machine!", "Essaie notre nouvelle machine de danse !"), 17, 0, 0,
			desc("I beat the dance machine at the mall.", "J'ai battu la machine de danse du centre commercial.")));
		int fan = m.dlg(dlg(0, E_MILEY, E_FAN)
			.row(1, t("You know Hannah, right? Can you get me her autograph?", "Tu connais Hannah, non ? Tu peux m'avoir son autographe ?"), -1,
				t("Sure, I'll ask her.", "Bien sûr, je lui demanderai."), 1, t("Hannah who?", "Hannah qui ?"), 2)
			.row(1, t("Thank you so much!", "Merci mille fois !"), 127)
			.row(1, t("Oh... never mind.", "Oh... laisse tomber."), 127));
		m.person(89, 15, 12, m.script(DLG, 1, fan));
		m.zone(9, 21, 2, 2, DOOR, m.script(TRAVEL, 0));
		m.obj(1, 0, 168, 312, 0, -1);
		writeRoom(6, m, objects(m));

		// ---- rooms 7-9: clubs with a stage; concerts as Hannah (player Tile 1)
		int[][] clubs = {{78, E_MANAGER, 0}, {87, E_DJ, 4}, {88, E_ROBIN, 2}};
		String[][] intro = {
			{"Hannah, you are on in one minute. Rock this club!", "Hannah, tu passes dans une minute. Fais vibrer ce club !"},
			{"A duel tonight: win the crowd from the other band!", "Un duel ce soir : gagne le public face à l'autre groupe !"},
			{"The big final show. The whole city is here!", "Le grand final. Toute la ville est là !"}};
		for (int c = 0; c < 3; c++) {
			m = room(7 + c);
			m.fill(4, 2, 12, 4, SOLID);
			m.fill(6, 10, 8, 8, RUG);
			int lose = m.script(DLG, 1, m.say(E_MILEY, LOSE));
			int win;
			if (c == 0) {
				win = m.script(DLG, 1, m.say(E_MANAGER, t("What a show! The crowd loved you.", "Quel concert ! Le public t'a adorée.")), DIARY, 0, diaryRock, TASK, 0, taskPop);
			} else if (c == 1) {
				win = m.script(DLG, 1, m.say(E_DJ, t("You won the duel!", "Tu as gagné le duel !")), DIARY, 0,
					desc("I won the duel at the Country club.", "J'ai gagné le duel au club country."));
			} else {
				win = m.script(DLG, 1, m.dlg(dlg(0, E_MILEY, E_ROBIN)
					.row(1, t("Incredible! Everyone is singing your songs.", "Incroyable ! Tout le monde chante tes chansons."), 1)
					.row(0, t("What a week! And my secret is still safe. Time to go home.", "Quelle semaine ! Et mon secret est bien gardé. Il est temps de rentrer."), 127)),
					DIARY, 0, desc("The final show was the best night ever.", "Le grand final, c'était la plus belle soirée."), END, 1, 0, 1);
			}
			m.person(clubs[c][0], 3, 8, m.script(DLG, 1, m.say(clubs[c][1], t(intro[c][0], intro[c][1])),
				GAME, 1, 10, 1, clubs[c][2], 0, lose, win));
			m.zone(9, 21, 2, 2, DOOR, m.script(TRAVEL, 0));
			m.obj(1, 0, 168, 312, 0, -1);
			writeRoom(7 + c, m, objects(m));
		}
	}

	// ---- minigame maps (no scripts)
	static void writeMinigameMaps() throws IOException {
		// 0/1 beach search: sand with rocks; the invisible searcher, five things and a decoy
		Map m = new Map(20, 24, 2, true);
		m.fill(9, 6, 2, 2, SOLID);
		m.write("am0", false);
		m = new Map(20, 24, 2, false);
		m.obj(1, 0, 160, 176, 0, -1);
		int[][] spots = {{48, 80}, {272, 80}, {64, 300}, {256, 300}, {160, 220}, {160, 300}};
		int[] things = {109, 110, 111, 112, 113, 57};
		for (int i = 0; i < 6; i++) {
			m.obj(0, things[i], spots[i][0], spots[i][1], 4, -1);
		}
		m.write("am1", true);
		// 2/3 photo shoot: backdrop; the model and two birds
		m = new Map(16, 21, 2, false);
		m.fill(0, 0, 16, 12, RUG);
		m.write("am2", false);
		m = new Map(16, 21, 2, false);
		m.obj(1, 81, 120, 150, 0, -1);
		m.obj(0, 82, 0, 0, 4, -1);
		m.obj(0, 82, 0, 0, 4, -1);
		m.write("am3", true);
		// 4/5 water balloons: grass with one tree the aim bounces off
		m = new Map(16, 21, 3, false);
		m.fill(7, 9, 2, 2, SOLID);
		m.write("am4", false);
		new Map(16, 21, 3, false).write("am5", true);
		// 6/7/8 sneak away: a long beach, goal on the far right, bushes and people to hide by, a foreground
		m = new Map(80, 30, 2, true);
		for (int x = 12; x < 72; x += 12) {
			m.fill(x, 4 + x % 7, 2, 3, SOLID);
			m.fill(x + 5, 18 + x % 5, 2, 2, SOLID);
		}
		m.fill(76, 13, 3, 4, GOAL);
		m.write("am6", false);
		m = new Map(80, 30, 2, false);
		m.obj(1, 0, 40, 240, 0, -1);
		int[][] cover = {{83, 200, 200}, {84, 300, 150}, {83, 360, 300}, {83, 520, 180}, {84, 620, 340}, {83, 700, 280},
			{83, 880, 200}, {84, 960, 120}, {83, 1040, 300}, {83, 1150, 180}};
		for (int[] c : cover) {
			m.obj(0, c[0], c[1], c[2], 0, -1);
		}
		m.write("am7", true);
		m = new Map(80, 30, 2, false);
		m.fill(0, 0, 80, 30, 0);
		for (int x = 6; x < 80; x += 16) {
			m.fill(x, 2, 4, 1, RUG);
		}
		m.write("am8", false);
		// 9-17 concerts: stage backgrounds (9, 12, 14, 16) and object maps: the singer and the crowd by slot
		for (int b : new int[]{9, 12, 14, 16}) {
			m = new Map(20, 25, 7, false);
			m.fill(0, 0, 20, 12, SOLID);
			m.fill(2, 12, 16, 2, RUG);
			m.write("am" + b, false);
		}
		int[] cx = {0, -1, 1, -2, 2};
		for (int a : new int[]{10, 11, 13, 15, 17}) {
			m = new Map(20, 25, 7, false);
			m.obj(1, 1, 160, 190, 0, -1);
			if (a == 11) {
				int[] dx = {100, 60, 140};
				for (int s = 0; s < 6; s++) {
					m.obj(2, 4, dx[s % 3], 392 - s / 3 * 18, s, -1);
				}
			} else {
				for (int s = 0; s < 15; s++) {
					m.obj(2, 80, 160 + 40 * cx[s % 5], 392 - s / 5 * 18, s, -1);
				}
			}
			m.write("am" + a, true);
		}
	}

	// /m<n>: concert notes: times, x and y offsets, hold lengths (0 = tap), lead times, ring speeds.
	// A ten-note phrase, repeated: 118 notes, so that all missed reach nine crowd drops before the last
	// note even at the largest miss threshold an outfit gives (13: a drop per 13 misses in a row).
	static void writeCharts() throws IOException {
		for (int n = 0; n < 4; n++) {
			int count = 9 * 13 + 1;
			int[] hold = new int[count], speed = new int[count];
			for (int i = 0; i < count; i++) {
				speed[i] = i % 10 == 7 ? 3 : 2;
				hold[i] = i % 10 == 3 ? 200 : i % 10 == 7 ? 300 : 0;
			}
			begin();
			d.writeShort(count);
			for (int i = 0; i < count; i++) {
				d.writeInt(300 + 200 * i + 20 * n);
			}
			d.writeShort(count);
			for (int i = 0; i < count; i++) {
				d.writeByte(hold[i] > 0 ? -20 : (i * 37 + n * 11) % 81 - 40);
			}
			d.writeShort(count);
			for (int i = 0; i < count; i++) {
				d.writeByte((i * 23 + n * 7) % 61 - 30);
			}
			d.writeShort(count);
			for (int i = 0; i < count; i++) {
				d.writeShort(hold[i]);
			}
			d.writeShort(count);
			for (int i = 0; i < count; i++) {
				d.writeShort(300);
			}
			d.writeShort(count);
			for (int i = 0; i < count; i++) {
				d.writeByte(speed[i]);
			}
			end("m" + n);
		}
	}

	// ---------------------------------------------------------------- images, sounds

	static final int[][] BG = {
		{0xC8A27A, 0x7B5E57, 0x8D6E63, 0x4E342E, 0xFFD54F, 0xA1887F},
		{0xF8BBD0, 0xAD1457, 0xCE93D8, 0x6A1B9A, 0xFFEB3B, 0xF48FB1},
		{0xFFE0B2, 0x0288D1, 0x8D6E63, 0xBCAAA4, 0xFF7043, 0xFFCC80},
		{0x81C784, 0x2E7D32, 0x1B5E20, 0xA1887F, 0xFFEE58, 0xAED581},
		{0xCFD8DC, 0x455A64, 0x1565C0, 0x6D4C41, 0xFFCA28, 0xB0BEC5},
		{0xFFF9C4, 0x8D6E63, 0xE65100, 0x5D4037, 0x42A5F5, 0xFFE082},
		{0xE0E0E0, 0x7E57C2, 0x26A69A, 0x37474F, 0xFF4081, 0xBDBDBD},
		{0x424242, 0x212121, 0xB71C1C, 0x5D4037, 0xFFD600, 0x616161},
		{0xBCAAA4, 0x5D4037, 0x795548, 0x3E2723, 0xFFD600, 0xD7CCC8},
		{0x311B92, 0x1A0033, 0xE040FB, 0x4A148C, 0x00E5FF, 0x7C4DFF}};

	static void writeImages() throws IOException {
		// tile sheets: cell 0 transparent (room 1 draws tile 0), then floor, wall, furniture, door, marker, rug, goal
		for (int i = 0; i < BG.length; i++) {
			int[] c = new int[8];
			for (int k = 0; k < 6; k++) {
				c[1 + k] = op(BG[i][k]);
			}
			c[7] = op(0xFF1744);
			save("bg" + i + ".png", grid(16, 16, 8, 1, c));
		}
		save("splash.png", solid(240, 320, 0x4A6A94));
		save("br0.png", solid(120, 60, 0xFFFFFF));
		save("br1.png", solid(120, 60, 0xFFC107));
		save("st.png", solid(140, 20, 0xEC407A));
		// Device UI images
		save("u1", pack(solid(20, 14, 0xFF4081)));
		save("u4", pack(arrows(12, 8, true, new int[]{0, 1}, 0xFFFFFF)));
		save("u5", pack(arrows(8, 12, false, new int[]{2, 3}, 0xFFFFFF)));
		save("u7", pack(grid(12, 12, 2, 1, new int[]{op(0xFFFFFF), op(0x757575)})));
		save("u18", pack(panel(8, 0x37474F, 0xFFFFFF)));
		save("u19", pack(panel(8, 0x4A148C, 0xCE93D8)));
		save("u20", pack(panel(8, 0x01579B, 0xE1F5FE)));
		int[] strip = new int[8];
		for (int i = 0; i < 8; i++) {
			strip[i] = op(PALETTE[i + 8]);
		}
		strip[2] = op(0xFF0000);
		save("u22", pack(grid(16, 16, 8, 1, strip)));
		save("u23", pack(grid(16, 16, 6, 1, new int[]{op(0x43A047), op(0x1E88E5), op(0xFB8C00), op(0x9E9E9E), op(0xFFEB3B), op(0xFF4081)})));
		save("u24", pack(solid(120, 150, 0xF8BBD0)));
		// concert hold tracks (long /i0, short /i4) and their fills per theme (green, red, blue)
		save("i0", pack(solid(100, 12, 0x9E9E9E)));
		save("i4", pack(solid(60, 12, 0x9E9E9E)));
		int[] theme = {0x00C853, 0xD50000, 0x2962FF};
		for (int k = 0; k < 3; k++) {
			save("i" + (1 + k), pack(solid(100, 12, theme[k])));
			save("i" + (5 + k), pack(solid(60, 12, theme[k])));
		}
		// memory cards: 5x4 pictures (top half set 1, bottom half set 0 with a white dot), background, frame
		int cw = 56, ch = 52;
		int[] px = new int[5 * cw * 4 * ch];
		for (int y = 0; y < 4 * ch; y++) {
			for (int x = 0; x < 5 * cw; x++) {
				int i = y / ch % 2 * 5 + x / cw;
				boolean dot = y >= 2 * ch && Math.abs(x % cw - cw / 2) < 8 && Math.abs(y % ch - ch / 2) < 8;
				px[y * 5 * cw + x] = op(dot ? 0xFFFFFF : PALETTE[(i * 3) % 32]);
			}
		}
		save("i11", pack(png(5 * cw, 4 * ch, px)));
		save("i12", pack(solid(20, 20, 0xFFE0EC)));
		save("i13", pack(frame(60, 56, 3, 0x37474F)));
		// snack catch: tray, ground, 4x2 snacks
		save("i29", pack(solid(128, 46, 0xBCAAA4)));
		save("i30", pack(solid(240, 16, 0x8D6E63)));
		int[] snacks = new int[8];
		for (int i = 0; i < 8; i++) {
			snacks[i] = op(PALETTE[i * 4 % 32 + i / 8]);
		}
		save("i31", pack(grid(36, 36, 4, 2, snacks)));
		// water balloons counter frame, wardrobe lock and background, spotlight, travel map, slide picture
		save("i38", pack(frame(20, 100, 2, 0x1565C0)));
		save("i39", pack(solid(16, 16, 0x616161)));
		save("i41", pack(solid(240, 320, 0x4A148C)));
		int[] spot = new int[80 * 80];
		for (int y = 0; y < 80; y++) {
			for (int x = 0; x < 80; x++) {
				int dx = 2 * x + 1 - 80, dy = 2 * y + 1 - 80;
				spot[y * 80 + x] = dx * dx + dy * dy > 80 * 80 ? op(0) : 0;
			}
		}
		save("i40", pack(png(80, 80, spot)));
		save("i42", pack(solid(120, 320, 0x81D4FA)));
		int[] slide = new int[9];
		for (int i = 0; i < 9; i++) {
			slide[i] = op(PALETTE[i * 3 % 32]);
		}
		save("i43", pack(grid(50, 50, 3, 3, slide)));
	}

	// /snd<id>.mid: a standard MIDI file with one track of two silent seconds (no notes)
	static void writeSounds() throws IOException {
		for (int id = 0; id <= 22; id++) {
			begin();
			d.writeBytes("MThd");
			d.writeInt(6);
			d.writeShort(0);
			d.writeShort(1);
			d.writeShort(96);
			d.writeBytes("MTrk");
			d.writeInt(5);
			d.write(new byte[]{(byte) 0x83, 0, (byte) 0xFF, 0x2F, 0});
			end("snd" + id + ".mid");
		}
	}

	public static void main(String[] args) throws IOException {
		deviceStrings();
		labels();
		writeTiles();
		writeSheets();
		writeRoomTable();
		writeRooms();
		writeMinigameMaps();
		writeCharts();
		writeImages();
		writeSounds();
		writeStrings();
		System.out.println("written to " + OUT);
	}
}
