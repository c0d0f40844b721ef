import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The five scenes GameScreen2 starts for the menu's minigame list (each: instructions, then play, where a
// right move counts and a wrong one does not; one round won, then the time run out, is the high score
// 2 << 23 | ticks played in its levelData row), and the word widget of a kind-2 dialogue, whose word the story's
// script condition 9 checks.
public class MinigameScenesTest {

	// MIDP key codes by GameScreen.activeDirection: 2 left, 3 right, 4 up, 5 down
	static final int[] KEY = {0, 0, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN};

	// Sound.play holds the game thread while it opens a player (over half a second without an audio line),
	// longer than the keys' timing allows for
	@Before
	public void soundOff() throws Exception {
		Phone.toMainMenu();
		// With setting 1 at 0, Sound.play returns at once.
		Device.setByteSetting(1, 0);
	}

	// the main menu again after a test that fails mid-game or ends in the story
	@After
	public void leave() throws Exception {
		// Only when a game is still running.
		if (Device.app.game != null) Phone.toMainMenu();
	}

	// An arrow slides the piece beside the gap into it; toward the side the gap is on no piece moves; the
	// shortest run of such moves solves the shuffled picture and wins a round.
	@Test
	public void slideScreenSolvesByMovesIntoTheGap() throws Exception {
		SlideScreen scene = (SlideScreen) play(0);
		String moves = solve(scene.cells);
		if (scene.gap == 4) { // a piece on every side of the gap: one move takes it to a side
			Phone.keys(KEY[moves.charAt(0) - '0']);
			moves = moves.substring(1);
		}
		int[] cells = scene.cells.clone();
		int gap = scene.gap;
		// These keys would slide a piece from outside the grid: left with the gap in the right
		// column, right with it in the left column, up with it on the bottom row, otherwise down.
		Phone.press(KEY[gap % 3 == 2 ? 2 : gap % 3 == 0 ? 3 : gap > 4 ? 4 : 5]);
		assertArrayEquals(cells, scene.cells);
		Phone.keys(moves.chars().map(c -> KEY[c - '0']).toArray());
		assertEquals(1, scene.round);
		int score = Phone.scoreAfterTimeOut();
		assertEquals(2 << 23 | scene.count, score);
	}

	// Fire on the right answer counts it, three win a round; a wrong one counts not and costs time.
	@Test
	public void choiceScreenCountsTheRightAnswer() throws Exception {
		ChoiceScreen scene = (ChoiceScreen) play(2);
		int timer = scene.timer;
		// Order value 1 marks the right answer, so 2 is a wrong one.
		choose(scene.cursor, rowOf(scene.order, 2), 3);
		assertEquals(0, scene.right);
		assertEquals(1, scene.misses);
		// A miss costs at least 70 ticks.
		assertTrue(timer - scene.timer >= 70);
		for (int i = 1; i <= 3; i++) {
			choose(scene.cursor, rowOf(scene.order, 1), 3);
			// right goes back to 0 on the third, the one that wins the round.
			assertEquals(i % 3, scene.right);
		}
		assertEquals(1, scene.round);
		int score = Phone.scoreAfterTimeOut();
		assertEquals(2 << 23 | scene.count, score);
	}

	// The arrow's own direction pressed as it crosses the line is a hit, ten win a round; another is a miss.
	@Test
	public void scrollScreenCountsTheMatchingDirectionAtTheLine() throws Exception {
		ScrollScreen scene = (ScrollScreen) play(3);
		int[] direction = new int[1];
		Phone.waitFor("an arrow at the line", () -> (direction[0] = arrowAtLine(scene)) != 0);
		// Presses the opposite side, never the arrow's own direction.
		Phone.press(KEY[direction[0] == 2 ? 3 : 2]);
		assertEquals(0, scene.hits);
		assertEquals(1, scene.misses);
		for (int i = 1; i <= 10; i++) {
			Phone.waitFor("an arrow at the line", () -> (direction[0] = arrowAtLine(scene)) != 0);
			Phone.press(KEY[direction[0]]);
			// hits goes back to 0 on the tenth hit.
			assertEquals(i % 10, scene.hits);
		}
		assertEquals(1, scene.round);
		int score = Phone.scoreAfterTimeOut();
		assertEquals(2 << 23 | scene.count, score);
	}

	// Picking the story's next sentence counts it, the whole story in order wins a round; another counts not.
	@Test
	public void narrativeScreenTakesTheSentencesInOrder() throws Exception {
		NarrativeScreen scene = (NarrativeScreen) play(5);
		// The first sentence expected is 0, so picking 1 is a miss.
		choose(scene.cursor, rowOf(scene.order, 1), 4);
		assertEquals(0, scene.next);
		assertEquals(1, scene.misses);
		for (int i = 1; i <= 4; i++) {
			choose(scene.cursor, rowOf(scene.order, scene.next), 4);
			assertEquals(i % 4, scene.next);
		}
		assertEquals(1, scene.round);
		int score = Phone.scoreAfterTimeOut();
		assertEquals(2 << 23 | scene.count, score);
	}

	// The scrambled word set right in the widget wins a round; a wrong one goes back to its first wrong letter.
	@Test
	public void iconRendererTakesTheWordSetRight() throws Exception {
		IconRenderer scene = (IconRenderer) play(6);
		// Up changes a first letter that already matches, so "" must be wrong.
		if (IconRenderer.letters[0] == scene.word.charAt(0)) Phone.keys(Phone.UP);
		type("");
		assertEquals(0, scene.round);
		assertEquals(1, scene.misses);
		// The widget goes back to the first wrong letter, slot 0.
		assertEquals(0, IconRenderer.slot);
		type(scene.word);
		assertEquals(1, scene.round);
		int score = Phone.scoreAfterTimeOut();
		assertEquals(2 << 23 | scene.count, score);
	}

	// In the school, Amber's kind-2 dialogue takes a word through the widget: the script's condition 9 turns
	// another word down and lets GAMERS through to the cafeteria.
	@Test
	public void theWordDialogueLetsThePasswordThrough() throws Exception {
		MainScreen.progressFlags = 0; // no story under way: Play offers New game, then Minigames
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the day card", () -> GameScreen.screenState == 9);
		Phone.press(Phone.FIRE); // the card, then Miley's line
		Phone.press(Phone.FIRE); // the line, then the phone with her task
		Phone.press(Phone.RIGHT_SOFT);
		Phone.runScript(c -> c[4] == 25); // the front door's travel map
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE); // home, park, school
		Predicate<short[]> amber = c -> c[4] == 1 && GameScreen.stageKinds[c[6]] == 2;
		Phone.runScript(amber);
		Phone.press(Phone.FIRE); // the widget
		type("");
		// Bit 65536 is set only by the right word.
		assertEquals(0, MainScreen.progressFlags & 65536);
		Phone.press(Phone.FIRE); // Amber's reply, then the phone with the task she gives
		assertEquals(6, GameScreen.screenState);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, GameScreen.stageId);
		Phone.runScript(amber);
		Phone.press(Phone.FIRE);
		type("GAMERS");
		assertEquals(65536, MainScreen.progressFlags & 65536);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the cafeteria", () -> GameScreen.stageId == 5);
	}

	// The menu's Rock concert (a crowd drop per three misses in a row, nine lose it) with no key
	// pressed is lost before its end; with every note hit (a tap, or a hold released in its zone) it is won.
	@Test
	public void aConcertIsLostUnplayedAndWonWithEveryNoteHit() throws Exception {
		BattleScreen scene = (BattleScreen) play(11);
		while (scene.state == 1) nextTick(scene, 0);
		assertFalse(scene.won);
		scene = (BattleScreen) play(11);
		int[] hold = (int[]) Phone.field(scene, "attackState");
		for (int[] note = nextTick(scene, 20); scene.state == 1; note = nextTick(scene, 20)) {
			// Skips resolved notes (note[6] != 0) and notes not 1..20 ticks from their end.
			if (note[6] != 0 || note[0] <= 0 || note[0] > 20) continue;
			// Fire is held until the note resolves or, for a hold (hold[0] > 0), until hold[6]
			// passes hold[7] - 10 * hold[5].
			GameView.instance.keyPressed(Phone.FIRE);
			while (note[6] == 0 && !(hold[0] > 0 && hold[6] > hold[7] - 10 * hold[5])) nextTick(scene, 20);
			GameView.instance.keyReleased(Phone.FIRE);
			while (note[6] == 0) nextTick(scene, 20);
		}
		assertTrue(scene.won);
		assertEquals(0, Phone.field(scene, "missCount"));
	}

	// While she aims, the target fire would hit is the one under the crosshair where each frame draws it.
	@Test
	public void theTargetToHitIsTheOneUnderTheDrawnCrosshair() throws Exception {
		MenuScreen scene = play(9);
		Phone.hide(); // the game waits under the pause menu: the test runs its frames
		try {
			Tile[] targets = (Tile[]) Phone.field(scene, "targets");
			for (int frame = 0; frame < 300; frame++) {
				// Keeps the round from running out over 300 frames.
				scene.timer = 1000;
				scene.update();
				// The crosshair is kept in 16.16 fixed point; >> 16 gives pixels.
				int x = (Integer) Phone.field(scene, "crossX") >> 16, y = (Integer) Phone.field(scene, "crossY") >> 16;
				int under = -1;
				// The loop runs downward, so the lowest-index overlapping target is expected.
				for (int t = targets.length - 1; t >= 0; t--) {
					// The box is 10 by 10 pixels around the crosshair.
					if (targets[t].visible && Tile.overlaps(targets[t], 0, 0, x - 5, y - 5, x + 5, y + 5)) under = t;
				}
				assertEquals("frame " + frame, under, Phone.field(scene, "grabbedTarget"));
			}
		} finally {
			GameView.instance.showNotify();
		}
	}

	// waits for the concert's next tick, then moves its clock on while the game thread sleeps: the current note
	// to `at` ticks before its end (a note hit: to its end), the clock and the notes to come with it; gives the
	// current note
	private static int[] nextTick(BattleScreen scene, int at) throws Exception {
		// frameCount is static, hence the null owner.
		int frame = (Integer) Phone.field(null, "frameCount");
		Phone.waitFor("a tick", () -> (Integer) Phone.field(null, "frameCount") != frame);
		int[][] notes = (int[][]) Phone.field(scene, "enemies");
		int[] note = notes[(Integer) Phone.field(scene, "currentEnemySlot")];
		// A hit note jumps to its end; others jump to `at` ticks before it.
		int skip = note[0] - (note[6] == 0 ? at : 0);
		if (skip > 0) {
			// The clock moves with the notes so the score stays in step.
			scene.count += skip;
			for (int[] n : notes) if (n[0] > 0) n[0] -= skip;
		}
		return note;
	}

	// opens levelData row `row` from the menu's list: its instructions (state 0; the concert, once loaded, first
	// asks for its music, state 3: the right soft key leaves it off), then play on fire (state 1)
	private static MenuScreen play(int row) throws Exception {
		MenuScreen scene = Phone.openMinigame(row);
		if (scene instanceof BattleScreen) {
			Phone.waitFor("the concert's music question", () -> scene.state == 3);
			Phone.press(Phone.RIGHT_SOFT);
		}
		assertEquals(MainScreen.levelData[row][0], GameScreen.screenState);
		assertEquals(0, scene.state);
		Phone.press(Phone.FIRE);
		assertEquals(1, scene.state);
		return scene;
	}

	// down from the cursor to the row (of `rows`, wrapping), then fire
	private static void choose(int cursor, int row, int rows) throws Exception {
		// For example, cursor 3, row 1 and 4 rows give (1 - 3 + 4) % 4 = 2 downs, then fire.
		int[] keys = new int[(row - cursor + rows) % rows + 1];
		Arrays.fill(keys, Phone.DOWN);
		keys[keys.length - 1] = Phone.FIRE;
		Phone.keys(keys);
	}

	private static int rowOf(int[] order, int value) {
		int row = 0;
		while (order[row] != value) row++;
		return row;
	}

	// the widget's slots from the current one on set to the word's letters by up/down, each confirmed by fire
	// ("" confirms them as they are)
	private static void type(String word) throws Exception {
		StringBuilder keys = new StringBuilder();
		for (int i = IconRenderer.slot; i < 6; i++) {
			// Adding 26 keeps the difference non-negative. For example, 'Y' to 'B' is ('B' - 'Y' +
			// 26) % 26 = 3 ups.
			int up = word.isEmpty() ? 0 : (word.charAt(i) - IconRenderer.letters[i] + 26) % 26;
			// Over 13 ups, going down is shorter.
			for (int k = 0; k < (up <= 13 ? up : 26 - up); k++) keys.append(up <= 13 ? 'u' : 'd');
			keys.append('f');
		}
		Phone.keys(keys.chars().map(c -> c == 'u' ? Phone.UP : c == 'd' ? Phone.DOWN : Phone.FIRE).toArray());
	}

	// the shortest run of slides (as activeDirection digits) that solves the grid, breadth first
	private static String solve(int[] cells) {
		StringBuilder start = new StringBuilder();
		for (int cell : cells) start.append(cell);
		Map<String, String> moves = new HashMap<>();
		moves.put(start.toString(), "");
		ArrayDeque<String> queue = new ArrayDeque<>(moves.keySet());
		for (String grid = queue.remove(); !grid.equals("012345678"); grid = queue.remove()) {
			int gap = grid.indexOf('8');
			// Index d gives the key d + 2: the piece right of the gap slides left, and so on. The
			// column checks stop moves wrapping across rows.
			int[] from = {gap % 3 < 2 ? gap + 1 : -1, gap % 3 > 0 ? gap - 1 : -1, gap + 3, gap - 3};
			for (int d = 0; d < 4; d++) {
				// Rows are checked here, off the top or the bottom.
				if (from[d] < 0 || from[d] > 8) continue;
				char[] next = grid.toCharArray();
				next[gap] = next[from[d]];
				next[from[d]] = '8';
				// putIfAbsent keeps the first path found, which breadth first is the shortest.
				if (moves.putIfAbsent(new String(next), moves.get(grid) + (d + 2)) == null) queue.add(new String(next));
			}
		}
		return moves.get("012345678");
	}

	// the direction of the arrow nearest the line when it is just at it, else 0
	private static int arrowAtLine(ScrollScreen scene) {
		int direction = 0, distance = 99;
		for (int[] arrow : scene.arrows) {
			int d = arrow[0], dy = arrow[1] - scene.lineY;
			if (d != 0 && Math.abs(dy) < Math.abs(distance)) {
				direction = d;
				distance = dy;
			}
		}
		// "At the line" means from 4 pixels above to 12 below; 99 means no arrow was found.
		return distance >= -4 && distance <= 12 ? direction : 0;
	}
}
