/**
 * Runs a timed mini-game in which circular targets drift in a square around the player sprite and
 * shrink over time; a captured target that shrinks to 21 or less scores a hit. init picks a
 * levelSettings row by GameScreen.menuTimer, sizes the arrays, sets the timer and builds the world
 * through onEnter; clearMessage drops the world, so onEnter must follow before state 1 runs again.
 * Each update calls tick for input, then moves, shrinks, captures and wanders targets and checks
 * loss, goal and actor collisions; paint draws that state. With GameScreen.fadeTimer 2, reaching
 * the goal starts a harder level instead of ending.
 */
public final class GameScene extends MenuScreen {

	private Tile player;
	private GameScreen2 world;
	// per target: [0] index, [1] x, [2] y, [3] size, [4] captured flag, [5] direction, [6] step
	private int[][] targets;
	/**
	 * Rows of five ints, cleared with clearTargets(sparks, -1) and reallocated per level, sized
	 * from column 7 or, in the fadeTimer 2 mode, from the level number.
	 */
	private int[][] sparks;
	/**
	 * Set when the collision counter reaches 50; while set the counter stops rising, and it clears
	 * only on a tick with no collision once cooldown has run out.
	 */
	private boolean cooldownActive;
	private static final int TANK_TILE = 122;

	private int[][] levelSettings;
	private int initialTimer;
	private int maxTargets;
	/**
	 * Base tick budget of a level in the fadeTimer 2 mode; also its starting timer and the time
	 * bonus of the first two settings rows.
	 */
	private static final int footbolTime = 846;
	/**
	 * Timer left when the goal was reached, added to the next level's timer.
	 */
	private int pausedTime;

	/**
	 * Ticks during which targets keep wandering after contact ends; while positive, unflagged
	 * targets are drawn white.
	 */
	private int cooldown;
	private int ballX;
	private int ballY;
	/**
	 * Half the side of the square, centered on the player, in which targets are placed and kept;
	 * area size 230 gives 115.
	 */
	private int halfSize;
	/**
	 * True until more than 20 ticks have passed and the targets are placed; spawned then enables
	 * the out-of-range respawn each tick.
	 */
	private boolean spawning;
	private boolean spawned;
	/**
	 * True on a tick where an actor touches the player or autoplay stands still; it lets targets
	 * wander and hides the warning frame of a captured target.
	 */
	private boolean collided;
	private int idleCounter;
	private boolean autoPlay;
	private boolean moving;
	private boolean flashScreen;
	/**
	 * Once hits exceeds maxTargets the game ends as a loss.
	 */
	private int hits;
	private int completed;
	private int panelSize;

	/**
	 * Starts at 1 and rises only in the fadeTimer 2 mode when the goal area is reached.
	 */
	private int level;

	public GameScene(GameScreen2 brew) {
		super(brew);
	}

	/**
	 * Builds a fresh world from scene "/am" and keeps one player Tile across calls; Tile.retain
	 * here pairs with Tile.release in clearMessage, so each onEnter needs a matching clearMessage.
	 */
	protected final void onEnter() {
		this.world = new GameScreen2();
		this.world.loadScene("/am", 7, 6, 8);
		GameScreen.preloadTiles(new int[] {TANK_TILE}, this.world);
		if (this.player == null) {
			this.player = new Tile(TANK_TILE);
		}
		Tile.retain(TANK_TILE);
		this.player.startSequence(0);
		this.world.loadActors();
		GameScreen2.sortActorsByY(this.world.frameA.objects);
	}

	protected final void init(GameScreen2 screen) {
		super.init(screen);
		levelSettings = new int[][] {
		// columns: time bonus, captured shrink interval, idle shrink interval, target count,
		// max captured, area size, cooldown, max hits, auto play
		{846, 4, 20, 3, 1, 230, 141, 5, 0},
		{846, 4, 20, 3, 1, 230, 141, 5, 1},
		{30, 3, 15, 5, 2, 210, 70, 3, 0},
		{0, 2, 10, 8, 3, 190, 50, 3, 0}, };
		// Autoplay is chosen only when fadeTimer is 0; otherwise it keeps its previous value.
		if (GameScreen.fadeTimer == 0) {
			autoPlay = levelSettings[GameScreen.menuTimer][8] == 1;
		}
		halfSize = levelSettings[GameScreen.menuTimer][5] / 2;
		// The fadeTimer 2 mode starts with three targets; other modes use column 3.
		targets = new int[(GameScreen.fadeTimer == 2 ? 3 : levelSettings[GameScreen.menuTimer][3])][7];
		sparks = new int[(GameScreen.fadeTimer == 2 ? 10 : levelSettings[GameScreen.menuTimer][7])][5];
		spawned = false;
		spawning = true;
		collided = false;
		moving = false;
		flashScreen = false;
		cooldownActive = false;
		cooldown = idleCounter = 0;
		hits = 0;
		level = 1;
		pausedTime = 0;
		// Targets start at size 45 at (0,0); a zero x or y keeps them undrawn and skipped until
		// placed.
		clearTargets(targets, 1);
		clearTargets(sparks, -1);
		// The upper 16 bits of the fixed coordinates hold the pixel position.
		ballX = world.hud.fixedX >> 16;
		ballY = world.hud.fixedY >> 16;
		// Settings row 2 gives 1691 + 30 = 1721 ticks; the fadeTimer 2 mode starts with 846.
		timer = (GameScreen.fadeTimer == 2 ? 846 : 1691 + levelSettings[GameScreen.menuTimer][0]);
		initialTimer = timer;
		maxTargets = (GameScreen.fadeTimer == 2 ? 10 : levelSettings[GameScreen.menuTimer][7]);
		count = 0;
		// Must run before the autoplay block, which attaches the player tile that onEnter creates.
		onEnter();
		if (autoPlay) {
			world.hud.sprite = player;
			world.playerSprite = player;
		}
		panelSize = 40;
		if (GameScreen.fadeTimer == 2) {
			GameScreen2.addEffect(4, GameScreen.menuX, GameScreen.pauseTimer, GameScreen.menuX, GameScreen.pauseTimer
					- panelSize, 56, panelSize / 2, 1);
			GameScreen2.addEffect(1, GameScreen.menuX, GameScreen.pauseTimer + Text.fontHeight(1), GameScreen.menuX,
					GameScreen.pauseTimer - panelSize + Text.fontHeight(1), level, panelSize / 2, 1);
		}
	}

	protected final void onExit() {
		clearMessage();
		super.onExit();
	}

	/**
	 * Releases the tile and drops the world and its frames; paint and update dereference world in
	 * state 1, so onEnter must run before they do.
	 */
	protected final void clearMessage() {
		Tile.release(TANK_TILE);
		TileMap.clearCache();
		if (world != null) {
			world.setActorsVisible(false);
			world.frameA = null;
			world.frameB = null;
			world.frameC = null;
			world = null;
		}
		player = null;
		Tile.loadPendingTiles();
	}

	protected final void paint(ScreenPainter paint) {
		switch (state) {
		case 1:
			if (world.frameB != null) {
				paint.translate(0, GameScreen.viewTop);
				world.frameB.moveTo(world.offsetX2, world.offsetY2);
				world.frameB.render(world.offsetX2, world.offsetY2);
				paint.translate(0, -GameScreen.viewTop);
			}
			if (world.frameA != null) {
				world.drawActors(world.frameA.objects, world.frameA.objects.length, 1);
			}
			// Targets are drawn only after the same 20-tick delay that update waits before placing
			// them.
			if (timer < initialTimer - 20) {
				int arcColor = 0xFFFF00, markColor = 0xFFFF00, tickColor = 0xFFFF00;
				for (int i = 0; i < targets.length; i++) {
					if (targets[i][1] != 0 && targets[i][2] != 0) {
						// A captured target with no actor contact gets a corner frame blinking on
						// every 5th tick and a red circle on every 2nd.
						if (targets[i][4] == 1 && !collided) {
							int viewWidth = GameScreen.viewWidth;
							int viewHeight = GameScreen.viewHeight;
							paint.setColor(0xFFFF00);
							if (timer % 5 == 0) {
								// Rectangles are scaled from a 240 by 320 layout and shifted down
								// 25 pixels; on a 480-wide view the left edge sits at 480 * 10 /
								// 240 = 20.
								paint.fillRect(viewWidth * 10 / 240, viewHeight * 10 / 320 + 25, viewWidth * 30 / 240,
										viewHeight * 10 / 320);
								paint.fillRect(viewWidth * 10 / 240, viewHeight * 10 / 320 + 25, viewWidth * 10 / 240,
										viewHeight * 50 / 320);
								paint.fillRect(viewWidth * 200 / 240, viewHeight * 10 / 320 + 25, viewWidth * 30 / 240,
										viewHeight * 10 / 320);
								paint.fillRect(viewWidth * 220 / 240, viewHeight * 10 / 320 + 25, viewWidth * 10 / 240,
										viewHeight * 50 / 320);
								paint.fillRect(viewWidth * 10 / 240, viewHeight * 170 / 320 + 25, viewWidth * 10 / 240,
										viewHeight * 50 / 320);
								paint.fillRect(viewWidth * 10 / 240, viewHeight * 210 / 320 + 25, viewWidth * 30 / 240,
										viewHeight * 10 / 320);
								paint.fillRect(viewWidth * 200 / 240, viewHeight * 210 / 320 + 25, viewWidth * 30 / 240,
										viewHeight * 10 / 320);
								paint.fillRect(viewWidth * 220 / 240, viewHeight * 170 / 320 + 25, viewWidth * 10 / 240,
										viewHeight * 50 / 320);
							}
							if (timer % 2 == 0) {
								arcColor = 0xFF0000;
								markColor = 0xFFFF00;
								tickColor = 0xFFFF00;
								paint.setColor(0xFF0000);
							}
						} else if (cooldown > 0) {
							arcColor = markColor = tickColor = 0xFFFFFF;
							paint.setColor(0xFFFFFF);
						} else {
							arcColor = markColor = tickColor = 0xFFFF00;
							paint.setColor(0xFFFF00);
						}
						// Converts world to screen coordinates: x_set and y_set are the circle's
						// top-left corner, x_set2 and y_set2 its center.
						int x_set = targets[i][1] - world.offsetX2 - targets[i][3] / 2;
						int y_set = targets[i][2] - world.offsetY2 - targets[i][3] / 2;
						int x_set2 = targets[i][1] - world.offsetX2;
						int y_set2 = targets[i][2] - world.offsetY2;
						int size = targets[i][3];

						paint.setColor(arcColor);
						// At size 21 or less only the center dot, brackets and ticks remain.
						if (size > 21) {
							paint.drawArc(x_set, y_set, size, size, 0, 360);
						}
						paint.setColor(markColor);
						paint.fillArc(x_set + size / 2 - 3, y_set + size / 2 - 3, 6, 6, 0, 360);
						// corner brackets around the target center
						paint.drawLine(x_set2 - 7, y_set2 - 7, x_set2 - 4, y_set2 - 7);
						paint.drawLine(x_set2 - 7, y_set2 - 7, x_set2 - 7, y_set2 - 4);
						paint.drawLine(x_set2 + 7, y_set2 - 7, x_set2 + 4, y_set2 - 7);
						paint.drawLine(x_set2 + 7, y_set2 - 7, x_set2 + 7, y_set2 - 4);
						paint.drawLine(x_set2 - 7, y_set2 + 7, x_set2 - 4, y_set2 + 7);
						paint.drawLine(x_set2 - 7, y_set2 + 4, x_set2 - 7, y_set2 + 7);
						paint.drawLine(x_set2 + 4, y_set2 + 7, x_set2 + 7, y_set2 + 7);
						paint.drawLine(x_set2 + 7, y_set2 + 7, x_set2 + 7, y_set2 + 4);
						// tick marks on the circle's edge
						paint.setColor(tickColor);
						paint.drawLine(x_set + size / 2, y_set - 2, x_set + size / 2, y_set + 2);
						paint.drawLine(x_set + size / 2, y_set - 2 + size, x_set + size / 2, y_set + 2 + size);
						paint.drawLine(x_set - 2, y_set + size / 2, x_set + 2, y_set + size / 2);
						paint.drawLine(x_set - 2 + size, y_set + size / 2, x_set + 2 + size, y_set + size / 2);
					}
				}
			}
			if (world.frameC != null) {
				paint.translate(0, GameScreen.viewTop);
				world.frameC.moveTo(world.offsetX, world.offsetY);
				world.frameC.render(world.offsetX, world.offsetY);
				paint.translate(0, -GameScreen.viewTop);
			}
			int barHeight = 50;
			int barWidth = 30;
			int barX = 5;
			int barY = GameScreen.viewHeight - 20 - barHeight;
			paint.setColor(0x404040);
			paint.fillRect(barX, barY, barWidth, barHeight);
			paint.fillRect(barX + barWidth / 2 - 5, barY - 4, 10, 4);
			paint.setColor(0x000000);
			paint.drawRect(barX, barY, barWidth, barHeight);
			paint.drawRect(barX + barWidth / 2 - 5, barY - 4, 10, 4);
			int amount = (hits < maxTargets ? hits : maxTargets);
			// Integer division: maxTargets 3 gives chunk 16, so three hits fill 48 of the 50
			// pixels.
			int chunk = barHeight / maxTargets;
			for (int idx = 0; idx < amount; idx++) {
				paint.setColor(0xFF0000);
				paint.fillRect(barX + 1, barY + barHeight - chunk - idx * chunk, barWidth - 1, chunk);
			}
			Text.drawText(3, "" + hits, barX + barWidth / 2, barY, 17);
			// The white flash lasts one painted frame because paint clears the flag itself.
			if (flashScreen) {
				paint.setColor(0xFFFFFF);
				paint.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
				flashScreen = false;
			}
			GameScreen2.drawEffects();
			drawHud(0, 2, true, level);
			break;
		case 2:
			drawResult(GameScreen.fadeTimer == 2 ? 1 : 0, level, count);
			break;
		case 0:
			drawMessages();
			break;
		}
		drawOverlay();
	}

	protected final void update() {
		tick();
		switch (state) {
		case 1:
			timer--;
			count++;
			// A true result from handleKey ends this tick before any game logic.
			if (handleKey(level, 1)) {
				return;
			}
			ballX = world.hud.fixedX >> 16;
			ballY = world.hud.fixedY >> 16;
			if (spawning) {
				if (timer < initialTimer - 20) {
					for (int i = 0; i < targets.length; i++) {
						// Column 0 stores the row's own index.
						targets[i][0] = i;
						placeTarget(targets, i, ballX, ballY, halfSize);
					}
					spawning = false;
					spawned = true;
				}
			}
			if (spawned) {
				respawnOutOfRange(targets, ballX, ballY, halfSize);
			}
			for (int z = 0; z < targets.length; z++) {
				// Only placed targets (nonzero x and y) of size 21 or more are processed.
				if (targets[z][1] != 0 && targets[z][2] != 0 && targets[z][3] >= 21) {
					if (targets[z][4] == 1) {
						// Level 3 shrinks a captured target by 3 every column-1 ticks; the step
						// stays 23 from level 24 on.
						if (timer % levelSettings[GameScreen.menuTimer][1] == 0 && targets[z][3] > 21) {
							targets[z][3] -= (level < 24 ? level : 23);
						}
						if (!collided) {
							// The captured target follows the player, shifted down by half of
							// getBoundsY(1).
							targets[z][1] = ballX;
							targets[z][2] = ballY + world.playerSprite.getBoundsY(1) / 2;
							// A hit resets the size to 45, releases the target, sets collided so
							// the frame hides and flashScreen, and places it anew.
							if (targets[z][3] <= 21) {
								hits++;
								Sound.play(14);
								targets[z][3] = 45;
								targets[z][4] = 0;
								collided = true;
								flashScreen = true;
								completed++;
								placeTarget(targets, z, ballX, ballY, halfSize);
							}
						}
					} else if (targets[z][4] == 0) {
						// Unflagged targets shrink by one every column-2 ticks.
						if (timer % levelSettings[GameScreen.menuTimer][2] == 0 && targets[z][3] > 21) {
							targets[z][3]--;
						}
					}
				}
			}
			// capture targets lying inside the player's sprite bounds
			for (int a = 0; a < targets.length; a++) {
				if (ballX + world.playerSprite.getBoundsY(1) / 6 < targets[a][1]
						&& targets[a][1] < ballX - world.playerSprite.getBoundsY(1) / 6
						&& ballY + world.playerSprite.getBoundsY(1) * 5 / 6 < targets[a][2]
						&& targets[a][2] < ballY + world.playerSprite.getBoundsY(1) / 6) {
					int ennemies = 0;
					for (int z = 0; z < targets.length; z++) {
						if (targets[z][4] == 1) {
							ennemies++;
						}
					}
					// Column 4 caps captured targets: with a cap of 1, a second target inside the
					// bounds stays unflagged while another is captured.
					if (ennemies < levelSettings[GameScreen.menuTimer][4]) {
						targets[a][4] = 1;
					}
				} else {
					targets[a][4] = 0;
				}
			}
			// Too many hits ends the level as a loss by zeroing the timer.
			if (hits > maxTargets) {
				won = false;
				timer = 0;
			} else if (1220 < ballX && ballX < 1260 && 220 < ballY && ballY < 260) {
				// reached the goal area
				won = true;
				pausedTime = timer;
				timer = 0;
				if (GameScreen.fadeTimer == 2) {
					spawned = false;
					spawning = true;
					collided = false;
					moving = false;
					flashScreen = false;
					cooldownActive = false;
					cooldown = idleCounter = 0;
					hits = 0;
					completed = 0;
					// Level 2 gets 846 - 282 = 564 ticks; level 5 gets 141, raised to the floor of
					// 282; the leftover pausedTime is then added.
					timer = (GameScene.footbolTime - level * 141);
					if (timer < GameScene.footbolTime / 3) {
						timer = GameScene.footbolTime / 3;
					}
					timer += pausedTime;
					initialTimer = timer;
					level++;
					// The world is rebuilt, so the ball position is reread from the new one.
					clearMessage();
					onEnter();
					ballX = world.hud.fixedX >> 16;
					ballY = world.hud.fixedY >> 16;
					clearTargets(sparks, -1);
					clearTargets(targets, 1);
					// Uses the old array's length: three targets with level now 2 gives 3 + 2 - 1
					// = 4; ten or more stays at 10.
					targets = new int[(targets.length >= 10 ? 10 : 3 + level - 1)][7];
					sparks = new int[(GameScreen.fadeTimer == 2 ? 3 : levelSettings[GameScreen.menuTimer][7])][5];
					// Fresh rows are all zero with size 0; each row whose (0,0) lies outside the
					// square is placed and given size 45.
					respawnOutOfRange(this.targets, ballX, ballY, this.halfSize);
					// Level 2 allows 9 hits; from level 10 on only 1.
					if (10 - level + 1 >= 1) {
						sparks = new int[10 - level + 1][5];
						maxTargets = 10 - level + 1;
					} else {
						sparks = new int[1][5];
						maxTargets = 1;
					}
					GameScreen2.addEffect(4, GameScreen.menuX, GameScreen.pauseTimer, GameScreen.menuX,
							GameScreen.pauseTimer - panelSize, 56, panelSize / 2, 1);
					GameScreen2.addEffect(
							1,
							GameScreen.menuX,
							GameScreen.pauseTimer + Text.fontHeight(1),
							GameScreen.menuX,
							GameScreen.pauseTimer - panelSize + Text.fontHeight(1),
							level,
							panelSize / 2,
							1);
				}
			} else {
				won = false;
			}

			if (timer <= 0) {
				// In the fadeTimer 2 mode, running out of time after clearing at least one level
				// counts as a win.
				if (GameScreen.fadeTimer == 2 && level > 1) {
					won = true;
				}
				recordScore(level);
				state = 2;
			}
			// The scan stops at the first actor touching the player; actors checked before it
			// clear collided only when cooldown is zero.
			for (int e = 0; e < world.frameA.objects.length; e++) {
				if (Tile.collidesEdges(world.frameA.objects[e].sprite,
						(world.frameA.objects[e].fixedX >> 16) - world.offsetX,
						(world.frameA.objects[e].fixedY >> 16) - world.offsetY, -1, world.playerSprite,
						(world.hud.fixedX >> 16) - world.offsetX, (world.hud.fixedY >> 16) - world.offsetY)) {
					collided = true;
					if (!cooldownActive) {
						idleCounter++;
					}
					if (idleCounter >= 50) {
						int aux = 0;
						// Level 1 gives 141 - 14 = 127 ticks, level 10 gives 1, and from level 11
						// on the value stays 0.
						if (141 - level * 1000 / 71 > 0) {
							aux = 141 - level * 1000 / 71;
						}
						cooldown = (GameScreen.fadeTimer == 2 ? aux : levelSettings[GameScreen.menuTimer][6]);
						idleCounter = 0;
						cooldownActive = true;
					}
					break;
				} else {
					if (cooldown <= 0) {
						collided = false;
						cooldownActive = false;
					}
				}
			}
			if (cooldown > 0) {
				cooldown--;
			}
			if (!collided) {
				idleCounter = 0;
			}
			// Autoplay with no direction key held counts as contact, so targets keep wandering.
			if (autoPlay && !moving) {
				collided = true;
			}
			if (collided) {
				for (int iter = 0; iter < targets.length; iter++) {
					// The step rises by one every 3rd tick up to 10 and wraps to 0 on the next
					// tick; speed is 10 minus step, so each burst slows to a stop.
					if (targets[iter][6] == 10) {
						targets[iter][6] = 0;
					}
					if (timer % 3 == 0) {
						int select = Geometry.random(1, 4);
						targets[iter][5] = select;
						if (targets[iter][6] < 10) {
							targets[iter][6]++;
						}
					}
					switch (targets[iter][5]) {
					case 1:
						// Moves stay inside the square around the player, inset by the target
						// size; vertical limits are shifted up 30 as in placement.
						if (targets[iter][1] < ballX + halfSize - targets[iter][3]) {
							targets[iter][1] += (10 - targets[iter][6]);
						}
						break;
					case 2:
						if (targets[iter][1] > ballX - halfSize + targets[iter][3]) {
							targets[iter][1] -= (10 - targets[iter][6]);
						}
						break;
					case 3:
						if (targets[iter][2] < ballY + halfSize - targets[iter][3] - 30) {
							targets[iter][2] += (10 - targets[iter][6]);
						}
						break;
					case 4:
						if (targets[iter][2] > ballY - halfSize + targets[iter][3] - 30) {
							targets[iter][2] -= (10 - targets[iter][6]);
						}
						break;
					}
				}
			}
			world.moveActors();
			world.updateCamera();
			if (world.frameA != null) {
				GameScreen2.sortActorsByY(world.frameA.objects);
			}
			break;
		}
		GameScreen2.updateEffects();
	}

	/**
	 * Key bits 4, 8, 16 and 32 set moving; lastKey goes to updatePlayer and is cleared with
	 * activeDirection so one press acts once.
	 */
	protected final void tick() {
		switch (state) {
		case 1:
			boolean move3 = (GameScreen.keyMask & 16) != 0;
			boolean move4 = (GameScreen.keyMask & 32) != 0;
			boolean move1 = (GameScreen.keyMask & 4) != 0;
			boolean move2 = (GameScreen.keyMask & 8) != 0;
			if (move4 || move3 || move1 || move2) {
				moving = true;
			} else {
				moving = false;
			}
			world.updatePlayer(GameScreen.lastKey);
			GameScreen.activeDirection = GameScreen.lastKey = 0;
			break;
		case 2:
			onCommand();
			return;
		case 0:
			// The message state waits for key bit value 2 before starting play.
			if (((GameScreen.keyMask >> 1) & 1) == 1) {
				MainScreen.pageLines = null;

				state = 1;
				return;
			}
			break;
		}
	}

	/**
	 * Zeroes every cell; with val 1 also sets column 3 to 45, which needs rows of at least four
	 * ints.
	 */
	private static final void clearTargets(int[][] par, int val) {
		for (int z = 0; z < par.length; z++) {
			for (int r = 0; r < par[z].length; r++) {
				par[z][r] = 0;
				if (val == 1) {
					par[z][3] = 45;
				}
			}
		}
	}

	/**
	 * The test reads the fields ballX and halfSize while placement uses the parameters; both calls
	 * here pass the same values. The y test adds 30 to match placement's upward shift, and
	 * replaced rows restart at size 45 with direction and step zero.
	 */
	private void respawnOutOfRange(int[][] par, int x, int y, int dimension) {
		for (int i = 0; i < par.length; i++) {
			if (par[i][1] < ballX - halfSize || par[i][1] > ballX + halfSize || par[i][2] + 30 < ballY - halfSize
					|| par[i][2] + 30 > ballY + halfSize) {
				placeTarget(par, i, x, y, dimension);
				par[i][3] = 45;
				par[i][5] = par[i][6] = 0;
			}
		}
	}

	/**
	 * Draws random points in the square around (player, player2 - 30) until one lies outside every
	 * row's box of half-width size / 2 + 22, including row pos and unplaced rows at (0,0), then
	 * stores it in row pos.
	 */
	private static void placeTarget(int[][] arr, int pos, int player, int player2, int radius) {
		boolean ok = true, filled = false;
		int x, y;
		do {
			x = Geometry.random(player - radius, player + radius);
			y = Geometry.random(player2 - radius - 30, player2 + radius - 30);
			for (int i = 0; i < arr.length; i++) {
				if (arr[i][1] - arr[i][3] / 2 - 22 < x && x < arr[i][1] + arr[i][3] / 2 + 22
						&& arr[i][2] - arr[i][3] / 2 - 22 < y && y < arr[i][2] + arr[i][3] / 2 + 22) {
					ok = false;
					break;
				}
				// ok resets after each clear row, so it stays false only when the break fires;
				// with an empty array the first point is taken.
				ok = true;
			}
			if (ok) {
				arr[pos][1] = x;
				arr[pos][2] = y;
				filled = true;
			}
		} while (!filled);
	}
}
