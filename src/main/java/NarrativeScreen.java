// Minigame 18: the four sentences of a short story (labels 160-171: three stories of four) are shown out of
// order; up/down (2/8) chooses one, fire (5) picks it as the next; the whole story in order wins the round.
public final class NarrativeScreen extends MenuScreen {
    int round, misses;
    int story;
    int[] order;   // order[k] = sentence shown in row k
    int next;      // sentences picked so far, in order
    int cursor;
    String[][] lines;

    public NarrativeScreen(GameScreen2 screen) { super(screen); }

    protected final void init(GameScreen2 screen) {
        super.init(screen);
        MainScreen.pageLines = TextWrapper.wrap(MainScreen.labels[138], Device.screenWidth - 20, 3);
        this.round = 0;
        this.misses = 0;
        this.count = 0;
        this.timer = 845;
        this.deal();
    }

    protected final void paint(ScreenPainter g) {
        switch (this.state) {
            case 0:
                this.drawMessages();
                break;
            case 1:
                g.setColor(2105408);
                g.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
                int lineHeight = Text.fontHeight(3) + 1;
                int y = GameScreen.viewHeight / 6;
                for (int k = 0; k < 4; k++) {
                    int sentence = this.order[k];
                    int font = sentence < this.next ? 3 : k == this.cursor ? 1 : 4;
                    if (sentence < this.next) {
                        Text.drawText(font, (sentence + 1) + ".", 4, y, 20);
                    }
                    for (int i = 0; i < this.lines[sentence].length; i++) {
                        Text.drawText(font, this.lines[sentence][i], 20, y, 20);
                        y += lineHeight;
                    }
                    y += lineHeight / 2;
                }
                this.drawHud(0, 2, true, this.round + 1);
                GameScreen2.drawEffects();
                this.drawOverlay();
                break;
            case 2:
                this.drawResult(GameScreen.fadeTimer == 2 ? 1 : 0, this.round + 1, this.count);
                break;
        }
    }

    protected final void update() {
        this.tick();
        if (this.state == 1) {
            ++this.count;
            if (this.handleKey(this.round, 1)) {
                return;
            }
            if (--this.timer < 0 || GameScreen.fadeTimer != 2 && this.misses > 2) {
                this.flagged = GameScreen.fadeTimer == 2 && this.round > 0;
                this.recordScore(this.round + 1);
                this.state = 2;
            }
        }
        GameScreen2.updateEffects();
    }

    protected final void tick() {
        switch (this.state) {
            case 0:
                if ((GameScreen.keyMask & 2) != 0) {
                    MainScreen.pageLines = null;
                    MenuScreen.drawTrack(1, GameScreen.menuX, GameScreen.pauseTimer, 1, 120, 0, true);
                    this.state = 1;
                }
                break;
            case 1:
                if (GameScreen.activeDirection == 4) {
                    this.cursor = (this.cursor + 3) % 4;
                } else if (GameScreen.activeDirection == 5) {
                    this.cursor = (this.cursor + 1) % 4;
                } else if (GameScreen.activeDirection == 1) {
                    if (this.order[this.cursor] != this.next) {
                        Sound.play(7);
                        ++this.misses;
                        this.timer -= 28;
                    } else {
                        Sound.play(6);
                        if (++this.next == 4) {
                            if (GameScreen.fadeTimer != 2) {
                                this.flagged = true;
                                this.state = 2;
                                break;
                            }
                            this.timer = Math.max(211, 845 - 70 * ++this.round);
                            MenuScreen.drawTrack(1, GameScreen.menuX, GameScreen.pauseTimer, this.round + 1, 120, this.timer * 71 / 1000, true);
                            this.deal();
                        }
                    }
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

    // the next story (never the same twice running), its sentences in a random order
    private void deal() {
        this.story = (this.story + Geometry.random(1, 2)) % 3;
        this.order = MenuScreen.shuffle(new int[]{0, 1, 2, 3});
        this.lines = new String[4][];
        for (int i = 0; i < 4; i++) {
            this.lines[i] = TextWrapper.wrap(MainScreen.labels[160 + 4 * this.story + i], GameScreen.viewWidth - 24, 3);
        }
        this.next = 0;
        this.cursor = 0;
    }
}
