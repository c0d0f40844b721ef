/**
 * Runs a card-matching minigame. Each round shows one card, drawn from one of two shuffled
 * ten-card decks, and the player picks the one slot in a numbered 3x3 grid that holds the same
 * card on the same side. tick turns key presses into state changes: state 0 waits for the start
 * key, state 1 judges a slot pick and deals the next round, and state 2 hands off to onCommand.
 * update counts the timer down and decides when the game ends, and paint draws whichever state is
 * active. cardsTop, cardsBottom, slots, currentCard and side are shared by pickNextCard,
 * rebuildSlots and paint, so a new card must be picked before the slots are rebuilt.
 */
public final class MemoryMatchScreen extends MenuScreen {
    /**
     * Top deck of ten rows of {card number, drawn flag}. Column 0 is a shuffled order of 0..9, and
     * column 1 starts at 0 and becomes 1 once pickNextCard takes that row.
     */
    private int[][] cardsTop;
    /**
     * Same layout as cardsTop; rows from this deck are shown with side 0.
     */
    private int[][] cardsBottom;
    /**
     * Nine grid slots of {card number, side}; 99 in both columns marks a slot emptied by
     * clearSlots.
     */
    private int[][] slots;
    /**
     * Scratch pool filled by rebuildSlots. Rows 0-9 copy cardsTop with side 1, rows 10-19 copy
     * cardsBottom with side 0, and column 1 flags rows already used.
     */
    private int[][] shownCards;
    /**
     * Card number the player must find this round; drawCard also uses it to pick the sprite cell.
     */
    private int currentCard;
    /**
     * 1 selects the top half of the card sheet and 0 the bottom half. init sets it to 1, and
     * pickNextCard only rerolls it when fadeTimer is 2.
     */
    private int side;
    private int matches;
    private int misses;
    /**
     * Size of one card cell in image 29, which is cut into 5 columns and 4 rows; both stay 0 if
     * that image did not load.
     */
    private int cellWidth;
    private int cellHeight;

    public MemoryMatchScreen(GameScreen2 screen) { super(screen); }

    protected final void onEnter() {
        MainScreen.loadImage("/i11", 29);
        MainScreen.loadImage("/i12", 30);
        MainScreen.loadImage("/i13", 31);
    }

    protected final void onExit() {
        // Releases the three card images before the base class exit runs.
        this.clearMessage();
        super.onExit();
    }

    /**
     * Resets both decks, the slots and the counters, and loads the images. It derives the cell
     * size from image 29 and starts timer at 141 frames.
     */
    protected final void init(GameScreen2 screen) {
        super.init(screen);
        this.cardsTop = new int[10][2];
        this.cardsBottom = new int[10][2];
        this.slots = new int[9][2];
        this.shownCards = new int[20][3];
        // slots was just reallocated, so it is marked empty before anything can read it.
        this.clearSlots();
        this.cardsTop = shuffledPairs();
        this.cardsBottom = shuffledPairs();
        this.matches = 0;
        this.misses = 0;
        this.currentCard = 0;
        this.side = 1;
        this.onEnter();
        // The cell size is only known once image 29 is loaded; without it, drawCard skips the card
        // face anyway.
        if (Device.images[29] != null) {
            this.cellWidth = Device.images[29].image.getWidth() / 5;
            this.cellHeight = Device.images[29].image.getHeight() / 4;
        }
        this.timer = 141;
        this.count = 0;
    }

    protected final void clearMessage() {
        // Frees the three images loaded by onEnter after the base cleanup.
        super.clearMessage();
        MainScreen.clearImage(29);
        MainScreen.clearImage(30);
        MainScreen.clearImage(31);
    }

    protected final void paint(ScreenPainter painter) {
        switch (this.state) {
            case 0:
                this.drawMessages();
                break;
            case 1:
                final ScreenPainter screenPainter2 = Resources.getPainter();
                // Without image 30 the background is a flat fill. With it, the 20-pixel tile
                // repeats past the right and bottom edges, so partial tiles cover the border.
                if (Device.images[30] == null) {
                    screenPainter2.setColor(16756655);
                    screenPainter2.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
                } else {
                    for (int i = 0; i < GameScreen.viewWidth + 20; i += 20) {
                        for (int j = 0; j < GameScreen.viewHeight + 20; j += 20) {
                            screenPainter2.drawImage(Device.images[30], i, j, 20);
                        }
                    }
                }
                int viewWidth = GameScreen.viewWidth;
                int viewHeight = GameScreen.viewHeight;
                int n4 = viewWidth;
                MemoryMatchScreen self = this;
                int n5 = viewHeight;
                ScreenPainter screenPainter3 = Resources.getPainter();
                // Layout is scaled from a 240x320 reference. At that size the first column starts
                // at x 14 and the first row at y 103, columns step 74 (n8) and rows step 64 (n9),
                // and the info panel n10 sits one row above the grid at y 39.
                int n6 = 14 * n4 / 240;
                int n7 = viewHeight * 103 / 320;
                final int n8 = 74 * n4 / 240;
                final int n9 = (n5 << 6) / 320;
                final int n10 = n7 - n9;
                final int n11 = self.cellWidth / 2;
                final int n13 = n9 / 2;
                GameScreen.drawPanel(0, n10, GameScreen.viewWidth, n9, 18);
                screenPainter3.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
                if (GameScreen.fadeTimer == 0) {
                    // Centres three text lines, separated by 2-pixel gaps, inside the panel
                    // height. The stats only appear when fadeTimer is 0, the mode that counts
                    // rounds out of 10.
                    final int n16 = n13 - (3 * Text.fontHeight(3) + 10) / 2;
                    final int lineHeight3 = Text.fontHeight(3);
                    Text.drawText(3, MainScreen.labels[63] + ": " + (self.matches + self.misses) + "/" + 10, 5, n10 + n16, 20);
                    Text.drawText(3, MainScreen.labels[65] + ": " + self.matches, 5, n10 + lineHeight3 * 1 + n16 + 2, 20);
                    Text.drawText(3, MainScreen.labels[66] + ": " + self.misses, 5, n10 + lineHeight3 * 2 + n16 + 4, 20);
                }
                // drawCard shifts each card 2 pixels per card number, so subtracting 2*currentCard
                // here keeps the preview at a fixed spot under the label, moved left by half a
                // cell from menuX.
                final int n17 = 2 * self.currentCard;
                Text.drawText(2, MainScreen.labels[115] + ":", GameScreen.menuX, n10, 17);
                self.drawCard(screenPainter3, GameScreen.menuX - n11 - n17, n10 - n17 + Text.fontHeight(2), self.currentCard, (self.side == 1) ? 1 : 0);
                // Slot l lands in row (l-1)/3 and column (l-1)%3 because x returns to the first
                // column after every third slot. This matches number key l in tick.
                for (int l = 1; l <= 9; ++l) {
                    self.drawCard(screenPainter3, n6 + (n4 << 3) / 240, n7 + 7 + (n5 * 3) / 320, self.slots[l - 1][0], self.slots[l - 1][1]);
                    MenuScreen.drawButton(screenPainter3, n6 + (n4 << 3) / 240, n7 + 7 + (n5 * 3) / 320, 15, 10, 6, "" + l, 4210752, 16777215, true);
                    n6 += n8;
                    if (l % 3 == 0) {
                        n6 = 14 * n4 / 240;
                        n7 += n9;
                    }
                }
                // The HUD shows matches+1 as the level when fadeTimer is 2, and -1 otherwise.
                this.drawHud(0, 2, true, (GameScreen.fadeTimer == 2) ? this.matches + 1 : -1);
                GameScreen2.drawEffects();
                break;
            case 2:
                this.drawResult(GameScreen.fadeTimer == 2 ? 1 : 0, this.matches + 1, this.count);
                break;
        }
        this.drawOverlay();
    }

    protected final void update() {
        this.tick();
        MemoryMatchScreen memoryMatchScreen;
        switch (this.state) {
            case 1: {
                // timer drops one per frame while playing; count keeps the elapsed frames for
                // drawResult.
                --(memoryMatchScreen = this).timer;
                ++this.count;
                if (this.handleKey(this.matches, 1)) {
                    return;
                }
                // When fadeTimer is not 0, only the timer ends the game. Any match counts as a
                // win, and the recorded score is matches+1.
                if (GameScreen.fadeTimer != 0) {
                    if (memoryMatchScreen.timer <= 0) {
                        super.won = (memoryMatchScreen.matches > 0);
                        memoryMatchScreen.recordScore(memoryMatchScreen.matches + 1);
                        memoryMatchScreen.state = 2;
                        break;
                    }
                    break;
                } else {
                    // With fadeTimer 0 the game ends at 7 matches (won) or 4 misses (lost). At
                    // most 10 rounds are played, since 6 matches plus 3 misses is the furthest a
                    // game gets before its deciding round.
                    if (memoryMatchScreen.matches >= 7 || memoryMatchScreen.misses >= 4) {
                        super.won = (memoryMatchScreen.matches >= 7);
                        memoryMatchScreen.state = 2;
                        break;
                    }
                    // Running out of time in this mode leaves won as it was and records no score.
                    if (memoryMatchScreen.timer <= 0) {
                        memoryMatchScreen.state = 2;
                        break;
                    }
                    break;
                }
            }
        }
        GameScreen2.updateEffects();
    }

    protected final void tick() {
        // Handles one frame of input, then clears lastKey, keyMask and activeDirection so each
        // press is acted on only once.
        switch (this.state) {
            case 0:
                // Bit 1 of keyMask starts play. The first card must be picked before rebuildSlots,
                // which places it.
                if ((GameScreen.keyMask >> 1 & 0x1) == 0x1) {
                    MemoryMatchScreen memoryMatchScreen;
                    MainScreen.pageLines = null;
                    (memoryMatchScreen = this).state = 1;
                    memoryMatchScreen.matches = 0;
                    memoryMatchScreen.misses = 0;
                    memoryMatchScreen.currentCard = memoryMatchScreen.pickNextCard();
                    memoryMatchScreen.rebuildSlots();
                    break;
                }
                break;
            case 1:
                if (GameScreen.lastKey >= 1 + 1 && GameScreen.lastKey <= 10) {
                    // keys 1..9 pick a slot
                    final int n = GameScreen.lastKey - 1;
                    MemoryMatchScreen memoryMatchScreen2 = this;
                    Sound.stopAll();
                    // rebuildSlots puts currentCard in exactly one slot, so only that slot, with
                    // the matching side, counts as a match.
                    if (memoryMatchScreen2.slots[n - 1][1] == ((memoryMatchScreen2.side == 1) ? 1 : 0) && memoryMatchScreen2.slots[n - 1][0] == memoryMatchScreen2.currentCard) {
                        ++memoryMatchScreen2.matches;
                        // When fadeTimer is 2, a match refills the timer to 141 minus 15 per
                        // match, at least 15, plus 29. After 3 matches that is 96+29 = 125 frames;
                        // after 9 it is 15+29 = 44.
                        if (GameScreen.fadeTimer == 2) {
                            memoryMatchScreen2.timer = 47 * 3 - memoryMatchScreen2.matches * 5 * 3;
                            if (memoryMatchScreen2.timer < 5 * 3) {
                                memoryMatchScreen2.timer = 5 * 3;
                            }
                            memoryMatchScreen2.timer += 29;
                        }
                        Sound.play(6);
                    }
                    else {
                        ++memoryMatchScreen2.misses;
                        // A miss costs 15 frames of time.
                        memoryMatchScreen2.timer -= 5 * 3;
                        Sound.play(7);
                    }
                    MemoryMatchScreen memoryMatchScreen3 = this;
                    // Both decks are reshuffled every round, which clears all drawn flags before
                    // the next card and slots are dealt.
                    memoryMatchScreen3.cardsTop = shuffledPairs();
                    memoryMatchScreen3.cardsBottom = shuffledPairs();
                    memoryMatchScreen3.currentCard = memoryMatchScreen3.pickNextCard();
                    memoryMatchScreen3.rebuildSlots();
                    break;
                }
                break;
            case 2:
                this.onCommand();
                break;
        }
        GameScreen.activeDirection = 0;
        GameScreen.lastKey = 0;
        GameScreen.keyMask = 0;
    }

    /**
     * Builds a fresh deck: column 0 holds MenuScreen.shuffle applied to 0..9, and column 1 is left
     * at 0, so every row is undrawn.
     */
    private static int[][] shuffledPairs() {
        final int[][] array = new int[10][2];
        final int[] array2 = new int[10];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = i;
        }
        final int[] shuffle = MenuScreen.shuffle(array2);
        for (int j = 0; j < array.length; ++j) {
            array[j][0] = shuffle[j];
        }
        return array;
    }

    /**
     * Draws a random undrawn row from cardsBottom when side is 0, or from cardsTop otherwise,
     * marks it drawn and returns its card number. Once matches plus misses reach 10, nothing is
     * drawn and 0 is returned. When fadeTimer is 2 the side is rerolled first, and after 9 failed
     * draws both decks are reshuffled so the loop can end. The shown callers shuffle the decks
     * just before calling, so the first draw finds an undrawn row.
     */
    private int pickNextCard() {
        boolean b = true;
        int n = 0;
        int n2 = 0;
        if (this.misses + this.matches == 10) {
            b = false;
        }
        if (GameScreen.fadeTimer == 2) {
            this.side = Geometry.random(0, 1);
        }
        while (b) {
            int n3;
            if (this.side == 0) {
                // Both decks have ten rows, so the cardsTop length also bounds the index into
                // cardsBottom.
                if (this.cardsBottom[n3 = Geometry.random(0, this.cardsTop.length - 1)][1] == 0) {
                    this.cardsBottom[n3][1] = 1;
                    n = this.cardsBottom[n3][0];
                    b = false;
                }
                else {
                    b = true;
                }
            }
            else if (this.cardsTop[n3 = Geometry.random(0, this.cardsTop.length - 1)][1] == 0) {
                this.cardsTop[n3][1] = 1;
                n = this.cardsTop[n3][0];
                b = false;
            }
            else {
                b = true;
            }
            if (b && ++n2 >= this.cardsTop.length - 1 && GameScreen.fadeTimer == 2) {
                this.cardsTop = shuffledPairs();
                this.cardsBottom = shuffledPairs();
            }
        }
        return n;
    }

    private void rebuildSlots() {
        // Picks the slot that will hold the correct card; it is written last, over whatever
        // distractor was dealt there.
        final int randomInt = Geometry.random(0, 8);
        this.clearSlots();
        final int[][] array = new int[20][3];
        for (int i = 0; i < this.cardsTop.length; ++i) {
            array[i][0] = this.cardsTop[i][0];
            array[i][1] = this.cardsTop[i][1];
            array[i][2] = 1;
            array[i + 10][0] = this.cardsBottom[i][0];
            array[i + 10][1] = this.cardsBottom[i][1];
            array[i + 10][2] = 0;
        }
        // A fresh pool is built each time, so flags set while dealing never reach cardsTop or
        // cardsBottom.
        this.shownCards = array;
        for (int j = 0; j < this.slots.length; ++j) {
            int randomInt2;
            // Rejects rows already flagged and any row holding currentCard on either side. Each
            // accepted row is then flagged, so no pool row fills two slots and no distractor
            // copies the answer.
            for (randomInt2 = Geometry.random(0, this.shownCards.length - 1); this.shownCards[randomInt2][1] == 1 || this.shownCards[randomInt2][0] == this.currentCard; randomInt2 = Geometry.random(0, this.shownCards.length - 1)) {}
            this.slots[j][0] = this.shownCards[randomInt2][0];
            this.slots[j][1] = this.shownCards[randomInt2][2];
            this.shownCards[randomInt2][1] = 1;
        }
        this.slots[randomInt][0] = this.currentCard;
        // The answer takes the current side, which is the side the match check in tick compares
        // against.
        this.slots[randomInt][1] = ((this.side == 1) ? 1 : 0);
    }

    private void clearSlots() {
        for (int i = 0; i < this.slots.length; ++i) {
            // 99 in both columns marks every slot as empty.
            this.slots[i][0] = 99;
            this.slots[i][1] = 99;
        }
    }

    /**
     * Draws card n3 at (n, n2), shifted 2 pixels per card number. The frame image 31 goes first,
     * then cell (n3 % 5, n3 / 5) of image 29, taken from the top half when n4 is 1 and offset by
     * half the sheet height otherwise. For card 7 with n4 = 0, that is column 2, row 1 plus half
     * the sheet, which is row 3. The clip is reset to the full view afterwards.
     */
    private void drawCard(final ScreenPainter screenPainter, final int n, final int n2, final int n3, int n4) {
        final int n5 = n + n3 * 2;
        final int n6 = n2 + n3 * 2;
        if (Device.images[31] != null) {
            screenPainter.drawImage(Device.images[31], n5, n6, 20);
        }
        if (Device.images[29] != null) {
            Geometry.drawSpriteRegion(Device.images[29], this.cellWidth * (n3 % 5), this.cellHeight * (n3 / 5) + ((n4 == 1) ? 0 : (Device.images[29].image.getHeight() / 2)), this.cellWidth, this.cellHeight, n5, n6, 20);
        }
        screenPainter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
    }
}
