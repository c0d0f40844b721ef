/**
 * Runs a catching mini-game. Items from a 4-by-2 sprite sheet are thrown from the left or right
 * edge in arcs, and the player slides a three-slot tray to catch them until the tray matches a
 * target row shown at the top right. update calls tick for input first, then moves the falling and
 * dumped items, tests catches and matches, and counts down the timer. paint draws the same shared
 * arrays each frame. The delay field pauses both input and simulation between phases.
 * GameScreen.fadeTimer picks between two rule sets: a fixed win after two matched rounds, or
 * open-ended rounds with more time and faster spawns.
 */
public final class PuzzleScene extends MenuScreen {
    /**
     * Permutation of the item ids 0..7 into sheet cells. It is reshuffled for every new target, so
     * target ids 0..2 show different pictures each round.
     */
    private int[] frameOrder;
    private int round, tally;
    /**
     * Three entries each, holding item ids or -1 for an empty slot. A target slot of -1 is matched
     * only by an empty player slot, because caught items always carry an id of 0 or more.
     */
    private int[] targetSequence, playerSequence;
    /**
     * The tray rectangle. Only panelX changes during play; panelY stays at viewHeight - 60, the
     * same line the catch test and the shadows use.
     */
    private int panelX, panelY, panelWidth, panelHeight2;
    /**
     * Id given to the next spawned item. It is drawn in the top-left ellipse as a preview.
     */
    private int currentIndex;
    // per item: [0] state, [1] x, [2] y, [4] x step, [5] y step, [7] speed, [9] cell index
    private int[][] fallingItems;
    /**
     * Number of ticks between spawns. It counts against count, and in fadeTimer mode 2 it shrinks
     * by one per matched round, down to 7.
     */
    private int spawnInterval;
    /**
     * Items dumped out of the tray, one row per tray slot, using the same field layout as
     * fallingItems. [0] is above 0 while the item is in flight, 0 for an empty slot and -1 once it
     * has landed.
     */
    private int[][] droppedItems;
    private Tile indicator;
    /**
     * True while any dumped item is still in flight. It blocks a second dump until they all land.
     */
    private boolean hasActiveItem;
    /**
     * Pause in ticks. While it is above zero, tick ignores input and update only counts it down.
     */
    private int delay;
    /**
     * Size of one cell in sheet 49, which is split into 4 columns and 2 rows.
     */
    private int cellWidth, cellHeight;

    public PuzzleScene(GameScreen2 screen) {
        super(screen);
    }

    protected final void onEnter() {
        // Loads the tray image (47), the ground image (48) and the item sheet (49). clearMessage
        // frees all three.
        MainScreen.loadImage("/i29", 47);
        MainScreen.loadImage("/i30", 48);
        MainScreen.loadImage("/i31", 49);
    }

    protected final void onExit() {
        super.onExit();
    }

    protected final void init(GameScreen2 screen) {
        super.init(screen);
        int[] unlocked;
        GameScreen.preloadTiles(unlocked = new int[]{38}, null);
        this.onEnter();
        // The sheet holds 8 cells in 4 columns and 2 rows, matching the 8 entries of frameOrder.
        this.cellWidth = Device.spriteWidth(49) / 4;
        this.cellHeight = Device.getImageHeight(49) / 2;
        this.round = 0;
        this.tally = 0;
        this.frameOrder = new int[8];
        for (int i = 0; i < this.frameOrder.length; i++) {
            this.frameOrder[i] = i;
        }
        this.spawnInterval = 35;
        // Falls back to half the view width (for example, 240 gives 120) with a height of 20. The
        // tray image replaces both values once it is loaded.
        this.panelWidth = GameScreen.viewWidth / 2 * 6 / 6;
        this.panelHeight2 = 20;
        if (Device.images[47] != null) {
            this.panelWidth = Device.spriteWidth(47);
            this.panelHeight2 = Device.getImageHeight(47);
        }
        // Must run after frameOrder is filled, because it shuffles that array. It also creates a
        // fresh empty playerSequence.
        this.targetSequence = this.shuffleTargets();
        this.panelX = GameScreen.menuX - this.panelWidth / 2;
        this.panelY = GameScreen.viewHeight - 20 - 40;
        // Random preview for the first item, drawn from all 8 ids.
        this.currentIndex = Geometry.random(0, this.frameOrder.length - 1);
        this.fallingItems = new int[20][10];
        PuzzleScene puzzle = this;
        // -1 in column 0 marks a slot as free, which is what spawnItem searches for.
        if (puzzle.fallingItems != null) {
            for (int idx = 0; idx < puzzle.fallingItems.length; idx++) {
                puzzle.fallingItems[idx][0] = -1;
            }
        }
        this.droppedItems = new int[3][10];
        // count starts at 0. This lets update tell the opening delay, which must not reshuffle the
        // target, apart from the delay after a matched round.
        this.count = 0;
        // Round time in ticks. In fadeTimer mode 2 each matched round adds 211.
        this.timer = 845;
        if (this.indicator == null) {
            this.indicator = new Tile(38);
        }
        // Paired with Tile.release(38) in clearMessage.
        Tile.retain(38);
        this.indicator.offsetX = GameScreen.menuX;
        this.indicator.offsetY = GameScreen.viewHeight - 45 - 80;
        this.indicator.startSequence(0);
        this.hasActiveItem = false;
        this.delay = 0;
        Tile.loadPendingTiles();
    }

    protected final void clearMessage() {
        super.clearMessage();
        MainScreen.clearImage(47);
        MainScreen.clearImage(48);
        MainScreen.clearImage(49);
        Tile.release(38);
        Tile.loadPendingTiles();
        this.indicator = null;
    }

    protected final void paint(ScreenPainter painter) {
        switch (this.state) {
            case 0:
                this.drawMessages();
                return;

            case 1:
                // Two colour bands, each GameScreen.pauseTimer pixels tall, then the ground image
                // anchored 16 pixels above the bottom.
                painter.setColor(6073516);
                painter.fillRect(0, 0, GameScreen.viewWidth, GameScreen.pauseTimer);
                painter.setColor(14308098);
                painter.fillRect(0, GameScreen.pauseTimer, GameScreen.viewWidth, GameScreen.pauseTimer);
                if (Device.images[48] != null) {
                    painter.drawImage(Device.images[48], 0, GameScreen.viewHeight - Device.getImageHeight(48) - 16, 20);
                }
                this.indicator.render(0, 0);
                this.drawPanel(painter, this.targetSequence, GameScreen.viewWidth - this.panelWidth, 30, this.panelWidth, this.panelHeight2, Device.images[47]);
                painter.setColor(16777215);
                painter.fillArc(5, 40, 80, 40, 0, 360);
                painter.setColor(7829367);
                painter.drawArc(5, 40, 80, 40, 0, 360);
                this.drawCell(painter, this.frameOrder[this.currentIndex], 25, 55);
                painter.setColor(16777215);
                painter.fillArc(40, 80, 40, 20, 0, 360);
                painter.setColor(7829367);
                painter.drawArc(40, 80, 40, 20, 0, 360);
                painter.setColor(16777215);
                painter.fillArc(80, 105, 20, 10, 0, 360);
                painter.setColor(7829367);
                painter.drawArc(80, 105, 20, 10, 0, 360);
                int yShift = 0;
                // While a dumped item is still rising (y step below 0), the tray is drawn higher
                // by twice that step. A step of -6, for example, lifts it 12 pixels. The shift
                // only reads the first such row.
                for (int row = 0; row < this.droppedItems.length; row++) {
                    if (this.droppedItems[row][5] < 0) {
                        yShift = 2 * this.droppedItems[row][5];
                        break;
                    }
                }
                this.drawPanel(painter, this.playerSequence, this.panelX, this.panelY + yShift, this.panelWidth, this.panelHeight2, Device.images[47]);
                int baseX = this.panelX;
                int baseY = this.panelY + yShift;
                int markX = baseX;
                boolean hit = false;
                PuzzleScene puzzle = this;
                // Draws a mark over each filled tray slot whose id differs from the target. Any
                // such slot sets hit, which triggers the animation below.
                if (this.playerSequence != null && puzzle.targetSequence != null) {
                    int wrong = 0;
                    int markW = Device.spriteWidth(22) / 8;
                    int markH = Device.getImageHeight(22);
                    for (int k = 0; k < puzzle.playerSequence.length; k++) {
                        if (puzzle.playerSequence[k + 0] >= 0 && puzzle.playerSequence[k + 0] != puzzle.targetSequence[k + 0]) {
                            wrong = 1;
                            Geometry.drawSpriteFrame(Device.images[22], markX + 5 + k * puzzle.cellWidth + puzzle.cellWidth / 2 - markW / 2, baseY + 5 - markH / 2, 8, 1, 2, 0);
                        }
                    }
                    hit = wrong != 0;
                }
                PuzzleScene puzzle2 = this;
                ScreenPainter painter1 = Resources.getPainter();
                // Dumped items are drawn at their own positions, using the picture that frameOrder
                // gives for their stored id.
                for (int idx = 0; idx < puzzle2.droppedItems.length; idx++) {
                    if (puzzle2.droppedItems[idx][0] > 0) {
                        int dx = puzzle2.droppedItems[idx][1];
                        int dy = puzzle2.droppedItems[idx][2];
                        puzzle2.drawCell(painter1, puzzle2.frameOrder[puzzle2.droppedItems[idx][9]], dx, dy);
                    }
                }
                puzzle2 = this;
                painter1 = Resources.getPainter();
                if (puzzle2.fallingItems != null) {
                    for (int idx = 0; idx < puzzle2.fallingItems.length; idx++) {
                        if (puzzle2.fallingItems[idx][0] >= 0) {
                            // The shadow is an ellipse on the tray line whose size is the absolute
                            // y step, so it is largest at the ends of the arc. A step of 0 would
                            // give nothing, so 2 is used instead.
                            int abs = Math.abs(puzzle2.fallingItems[idx][5]);
                            if (abs <= 0) {
                                abs = 2;
                            }
                            int px = puzzle2.fallingItems[idx][1] - abs / 2 + puzzle2.cellWidth / 2;
                            int py = GameScreen.viewHeight - 20 - 40;
                            painter1.setColor(4210752);
                            painter1.fillArc(px, py, abs, abs, 0, 360);
                            puzzle2.drawCell(painter1, puzzle2.frameOrder[puzzle2.fallingItems[idx][9]], puzzle2.fallingItems[idx][1], puzzle2.fallingItems[idx][2]);
                        }
                    }
                }
                // Centred on screen just below the tray, with y clamped so that image 7's height
                // still fits on screen.
                if (hit) {
                    int hy = this.panelY + this.panelHeight2;
                    if (hy > Device.screenHeight - Device.getImageHeight(7)) {
                        hy = Device.screenHeight - Device.getImageHeight(7);
                    }
                    MainScreen.drawAnimation(Device.screenWidth / 2, hy, 17);
                }
                painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
                this.drawHud(0, 2, true, this.round + 1);
                GameScreen2.drawEffects();
                this.drawOverlay();
                return;

            case 2:
                // The first argument is 1 only in fadeTimer mode 2. The round is shown 1-based.
                this.drawResult(GameScreen.fadeTimer == 2 ? 1 : 0, this.round + 1, this.count);
                return;
        }
    }

    protected final void update() {
        // tick handles input first. It returns at once while delay is above zero, so the pause
        // freezes controls too.
        this.tick();
        switch (this.state) {
            case 1:
                // When the pause ends after a matched round, the game either finishes with a
                // recorded score or starts a new target. The count > 0 check skips the reshuffle
                // after the opening pause, which begins before any tick has been counted.
                if (this.delay > 0) {
                    --this.delay;
                    if (this.delay == 0 && this.count > 0) {
                        if (super.won) {
                            this.recordScore(this.round + 1);
                            this.state = 2;
                            return;
                        }
                        if (GameScreen.fadeTimer == 2) {
                            this.timer += 211;
                        }
                        this.targetSequence = this.shuffleTargets();
                    }
                    break;
                }
                // count advances only on unpaused ticks. It drives the spawn rhythm and is passed
                // to drawResult.
                ++this.count;
                // With an interval of 35, items spawn on ticks 35, 70 and so on. A roll above 50
                // throws from the left edge, otherwise from the right.
                if (this.count % this.spawnInterval == 0) {
                    int roll = Geometry.random(0, 100);
                    if (roll > 50) {
                        this.spawnItem(0);
                    } else {
                        this.spawnItem(1);
                    }
                }
                PuzzleScene puzzle = this;
                if (puzzle.fallingItems != null) {
                    for (int idx = 0; idx < puzzle.fallingItems.length; idx++) {
                        if (puzzle.fallingItems[idx][0] >= 0) {
                            // Each tick moves the item by its step times its speed, then adds 1 to
                            // the y step as gravity. A start step of -10 rises for 10 ticks and
                            // then falls faster and faster.
                            puzzle.fallingItems[idx][1] += puzzle.fallingItems[idx][4] * puzzle.fallingItems[idx][7];
                            puzzle.fallingItems[idx][2] += puzzle.fallingItems[idx][5] * puzzle.fallingItems[idx][7];
                            int slot = idx;
                            puzzle.fallingItems[slot][5]++;
                            // The item is dropped 20 pixels above the bottom. Uncaught items and
                            // items over a filled slot reach this line.
                            if (puzzle.fallingItems[idx][2] >= GameScreen.viewHeight - 20) {
                                puzzle.fallingItems[idx][0] = -1;
                            } else if (puzzle.fallingItems[idx][2] >= GameScreen.viewHeight - 20 - 40) {
                                slot = idx;
                                PuzzleScene puzzle2 = puzzle;
                                int pickedSlot = -1;
                                if (puzzle.fallingItems != null && puzzle2.fallingItems[slot] != null) {
                                    int hitX = puzzle2.fallingItems[slot][1] + puzzle2.cellWidth / 2;
                                    int hitY = puzzle2.fallingItems[slot][2];
                                    // Tests the item's horizontal centre and top edge against the
                                    // tray, then gives the item to the third of the tray it is
                                    // over, but only if that slot is still empty. On a 120-wide
                                    // tray at x 0, a centre at 50 falls in the middle third, which
                                    // spans 40 to 80.
                                    if (hitX < puzzle2.panelX + puzzle2.panelWidth && hitX > puzzle2.panelX && hitY < puzzle2.panelY + puzzle2.panelHeight2 && hitY > puzzle2.panelY) {
                                        if (puzzle2.playerSequence[0] == -1 && hitX <= puzzle2.panelX + puzzle2.panelWidth / 3 && hitX >= puzzle2.panelX && hitY <= puzzle2.panelY + puzzle2.panelHeight2 && hitY >= puzzle2.panelY) {
                                            puzzle2.playerSequence[0] = puzzle2.fallingItems[slot][9];
                                            pickedSlot = 0;
                                        } else if (puzzle2.playerSequence[1] == -1 && hitX <= puzzle2.panelX + 2 * puzzle2.panelWidth / 3 && hitX >= puzzle2.panelX + puzzle2.panelWidth / 3 && hitY <= puzzle2.panelY + puzzle2.panelHeight2 && hitY >= puzzle2.panelY) {
                                            puzzle2.playerSequence[1] = puzzle2.fallingItems[slot][9];
                                            pickedSlot = 1;
                                        } else if (puzzle2.playerSequence[2] == -1 && hitX <= puzzle2.panelX + puzzle2.panelWidth && hitX >= puzzle2.panelX + 2 * puzzle2.panelWidth / 3 && hitY <= puzzle2.panelY + puzzle2.panelHeight2 && hitY >= puzzle2.panelY) {
                                            puzzle2.playerSequence[2] = puzzle2.fallingItems[slot][9];
                                            pickedSlot = 2;
                                        }
                                    }
                                }
                                int picked = pickedSlot;
                                // A caught item leaves the pool. The sound tells whether it fits
                                // its target slot.
                                if (pickedSlot >= 0) {
                                    puzzle.fallingItems[idx][0] = -1;
                                    if (puzzle.playerSequence[picked] != puzzle.targetSequence[picked]) {
                                        Sound.play(22);
                                    } else {
                                        Sound.play(18);
                                    }
                                }
                            }
                        }
                    }
                }
                puzzle = this;
                puzzle.hasActiveItem = false;
                // Dumped items move with the same step-and-gravity rule as falling items, at speed
                // 2. hasActiveItem is rebuilt here every tick.
                for (int idx = 0; idx < puzzle.droppedItems.length; idx++) {
                    if (puzzle.droppedItems[idx][0] > 0) {
                        puzzle.hasActiveItem = true;
                        puzzle.droppedItems[idx][1] += puzzle.droppedItems[idx][4] * puzzle.droppedItems[idx][7];
                        puzzle.droppedItems[idx][2] += puzzle.droppedItems[idx][5] * puzzle.droppedItems[idx][7];
                        int slot = idx;
                        puzzle.droppedItems[slot][5]++;
                        // Resetting the y step to 0 stops the tray lift in paint after the item
                        // lands.
                        if (puzzle.droppedItems[idx][2] >= GameScreen.viewHeight - 20) {
                            puzzle.droppedItems[idx][0] = -1;
                            puzzle.droppedItems[idx][5] = 0;
                        }
                    }
                }
                puzzle = this;
                boolean matched = false;
                // Matched only when all three player slots equal the target, blanks included.
                if (puzzle.playerSequence == null || puzzle.targetSequence == null) {
                    matched = false;
                } else {
                    int t = 0;
                    while (true) {
                        if (t >= 3) {
                            matched = true;
                            break;
                        }
                        if (puzzle.playerSequence[t + 0] != puzzle.targetSequence[t + 0]) {
                            break;
                        }
                        ++t;
                    }
                }
                if (matched) {
                    // The tray is recentred and the game pauses for 14 ticks. The next target is
                    // drawn when that pause ends.
                    ++this.round;
                    this.panelX = GameScreen.menuX - this.panelWidth / 2;
                    this.delay = 14;
                    // In mode 0 the second matched round sets won, and the game ends once the
                    // pause finishes.
                    if (GameScreen.fadeTimer == 0 && this.round > 1) {
                        super.won = true;
                    } else {
                        if (GameScreen.fadeTimer == 2) {
                            --this.spawnInterval;
                            if (this.spawnInterval < 7) {
                                this.spawnInterval = 7;
                            }
                        }
                        int offset = Text.fontHeight(1) + 2;
                        if (GameScreen.fadeTimer == 0) {
                            GameScreen2.addEffect(4, GameScreen.menuX, GameScreen.pauseTimer + offset, GameScreen.menuX, GameScreen.pauseTimer - offset, 99, offset, 1);
                            GameScreen2.addEffect(4, GameScreen.menuX, GameScreen.pauseTimer + offset * 2, GameScreen.menuX, GameScreen.pauseTimer, 107, offset, 1);
                        } else {
                            MenuScreen.showLevelAndBonus(1, GameScreen.menuX, GameScreen.pauseTimer, this.round + 1, 120, this.delay, true);
                        }
                    }
                }
                // If handleKey reports true, the timer and effects are not advanced this tick.
                if (this.handleKey(this.round, 1)) {
                    return;
                }
                // When time runs out, mode 2 counts as a win if at least one round was matched.
                --this.timer;
                if (this.timer < 0) {
                    if (GameScreen.fadeTimer == 2 && this.round > 0) {
                        super.won = true;
                        this.recordScore(this.round + 1);
                    }
                    this.state = 2;
                }
                break;
        }
        GameScreen2.updateEffects();
    }

    protected final void tick() {
        // No input is read during a pause.
        if (this.delay > 0) {
            return;
        }
        switch (this.state) {
            case 0:
                // Key bit 1 starts play with a 14-tick pause. The round banner or effects are
                // shown while it runs.
                if ((GameScreen.keyMask >> 1 & 1) == 1) {
                    this.delay = 14;
                    int offset = Text.fontHeight(1) + 2;
                    if (GameScreen.fadeTimer == 0) {
                        GameScreen2.addEffect(4, GameScreen.menuX, GameScreen.pauseTimer + offset, GameScreen.menuX, GameScreen.pauseTimer - offset, 99, offset, 1);
                        GameScreen2.addEffect(4, GameScreen.menuX, GameScreen.pauseTimer + offset * 2, GameScreen.menuX, GameScreen.pauseTimer, 106, offset, 1);
                    } else {
                        MenuScreen.showLevelAndBonus(1, GameScreen.menuX, GameScreen.pauseTimer, 1, 120, 0, true);
                    }
                    MainScreen.pageLines = null;
                    this.state = 1;
                }
                // Key state is cleared on every tick of the intro, so no press carries over into
                // play.
                GameScreen.activeDirection = 0;
                GameScreen.lastKey = 0;
                GameScreen.keyMask = 0;
                return;

            case 1:
                if (GameScreen.keyMask != 0) {
                    // Key bit 1 dumps the tray when no dumped item is still in flight. Each filled
                    // slot becomes a dumped item that is kicked upward from its third of the tray,
                    // and the slot is emptied.
                    if (!hasActiveItem && (GameScreen.keyMask & 2) != 0) {
                        hasActiveItem = true;
                        for (int i = 0; i < 3; ++i) {
                            if (playerSequence[i + 0] != -1) {
                                droppedItems[i][0] = 1;
                                droppedItems[i][1] = this.panelX + i * this.panelWidth / 3;
                                droppedItems[i][2] = this.panelY;
                                droppedItems[i][4] = 0;
                                // A start step between -6 and -3 at speed 2 rises briefly and then
                                // falls. It also drives the tray lift in paint.
                                droppedItems[i][5] = Geometry.random(-6, -3);
                                droppedItems[i][7] = 2;
                                droppedItems[i][9] = playerSequence[i + 0];
                                playerSequence[i + 0] = -1;
                            } else {
                                droppedItems[i][0] = 0;
                            }
                        }
                        Sound.play(17);
                        return;
                    }
                    // Each key is matched by either of two key codes. Both directions are applied
                    // in the same tick if both are held.
                    boolean leftKey = GameScreen.lastKey == 19 || GameScreen.lastKey == 5;
                    boolean rightKey = GameScreen.lastKey == 20 || GameScreen.lastKey == 7;
                    boolean moved = false;
                    int newX = this.panelX;
                    int newY = this.panelY;
                    if (leftKey) {
                        moved = true;
                        newX -= 12;
                        // Steps of 12 pixels, clamped so the tray's centre stays between 0 and
                        // viewWidth. Half the tray may leave the screen.
                        if (newX < -this.panelWidth / 2) {
                            newX = -this.panelWidth / 2;
                        }
                    }
                    if (rightKey) {
                        moved = true;
                        newX += 12;
                        if (newX > GameScreen.viewWidth - this.panelWidth / 2) {
                            newX = GameScreen.viewWidth - this.panelWidth / 2;
                        }
                    }
                    if (moved) {
                        this.panelX = newX;
                        this.panelY = newY;
                    }
                }
                // Skipped on the tick of a dump, because that branch returns early.
                if (this.indicator != null) {
                    this.indicator.advanceCommand();
                }
                return;

            case 2:
                this.onCommand();
                return;
        }
    }

    /**
     * Uses the tray image when it is loaded, otherwise a white box with a black outline one pixel
     * outside.
     */
    private void drawPanel(ScreenPainter painter, int[] seq, int x, int y, int width, int height, Sprite panel) {
        if (panel == null) {
            painter.setColor(16777215);
            painter.fillRect(x, y, width, height);
            painter.setColor(0);
            painter.drawRect(x - 1, y - 1, width + 2, height + 2);
        } else {
            painter.drawImage(panel, x, y, 20);
        }
        // Cells sit 41 pixels apart: slot 0 at x+5, slot 1 at x+46 and slot 2 at x+87. Slots
        // holding -1 stay empty.
        for (int slot = 0; slot < 3; ++slot) {
            if (seq[slot] >= 0) {
                this.drawCell(painter, this.frameOrder[seq[slot]], x + slot * 36 + (slot + 1) * 5, y + 5);
            }
        }
    }

    /**
     * Does nothing until sheet 49 is loaded.
     */
    private void drawCell(ScreenPainter painter, int index, int x, int y) {
        if (Device.images[49] != null) {
            // Cell index 5 comes from column 1 (5 % 4) and row 1 (5 / 4). The cell is drawn a
            // third of its height above y, and the clip is then reset to the full view.
            Geometry.drawSpriteRegion(Device.images[49], this.cellWidth * (index % 4), this.cellHeight * (index / 4), this.cellWidth, this.cellHeight, x, y - this.cellHeight / 3, 20);
            painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        }
    }

    /**
     * Builds a new target from ids 0..2 after reshuffling frameOrder, and empties the tray. One
     * roll decides whether a target slot is left blank.
     */
    private int[] shuffleTargets() {
        int[] targets = new int[3];
        this.playerSequence = new int[3];
        MenuScreen.shuffle(this.frameOrder);
        int picked = 0;
        int roll = Geometry.random(0, 100);
        for (int idx = 0; idx < targets.length; ++idx) {
            // In mode 2, a roll under 50 blanks only the first slot. Otherwise no slot is blank.
            if (GameScreen.fadeTimer == 2) {
                if (roll < 50 && picked < 1) {
                    ++picked;
                    targets[idx] = -1;
                } else {
                    targets[idx] = idx;
                }
            } else if (this.round == 0 && picked < 1 && (roll < 50 || idx == targets.length - 1)) {
                ++picked;
                targets[idx] = -1;
            } else {
                targets[idx] = idx;
            }
            this.playerSequence[idx] = -1;
        }
        // Clears keys so a press held from the previous round does not act at once.
        GameScreen.keyMask = 0;
        return targets;
    }

    /**
     * Puts the previewed item into the first free pool slot, then picks the next preview. When the
     * pool is full it returns false and leaves the preview unchanged.
     */
    private boolean spawnItem(int side) {
        if (this.fallingItems == null) {
            return false;
        }
        int slot = -1;
        for (int idx = 0; idx < this.fallingItems.length; ++idx) {
            if (this.fallingItems[idx][0] == -1) {
                slot = idx;
                break;
            }
        }
        int startX = side == 0 ? 0 : GameScreen.viewWidth;
        int startY = GameScreen.pauseTimer;
        if (slot != -1) {
            this.fallingItems[slot][0] = 0;
            this.fallingItems[slot][1] = startX;
            this.fallingItems[slot][2] = startY;
            this.fallingItems[slot][3] = 0;
            // Items from the left move right by 3 to 6 per tick, items from the right move left.
            // Both start with an upward step between -15 and -6.
            this.fallingItems[slot][4] = side == 0 ? Geometry.random(3, 6) : Geometry.random(-6, -3);
            this.fallingItems[slot][5] = Geometry.random(-15, -6);
            this.fallingItems[slot][6] = 0;
            this.fallingItems[slot][7] = 1;
            this.fallingItems[slot][9] = this.currentIndex;
            // Half the time the next preview is biased toward a needed item: a target slot that is
            // not blank and not yet filled.
            if (Geometry.random(0, 100) < 50) {
                int pick = Geometry.random(0, 3);
                this.currentIndex = -1;
                // Starts at a random slot and checks up to three in turn modulo 3. A start of 3,
                // for example, checks slots 0, 1 and 2.
                for (int k = 0; k < 3; ++k) {
                    if (this.targetSequence[pick % 3] != -1 && this.playerSequence[pick % 3] == -1) {
                        this.currentIndex = this.targetSequence[pick % 3];
                        break;
                    }
                    ++pick;
                }
                // If no slot still needs an item, the preview falls back to any of the 8 ids.
                if (this.currentIndex == -1) {
                    this.currentIndex = Geometry.random(0, this.frameOrder.length - 1);
                }
                return true;
            }
            this.currentIndex = Geometry.random(0, this.frameOrder.length - 1);
            return true;
        }
        return false;
    }
}
