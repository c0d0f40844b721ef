// Minigame 16: questions with three answers (labels 140-159: five times question, right answer, two wrong ones).
// Up/down (2/8) chooses, fire (5) answers; three right answers win the round, a wrong one costs time.
public final class ChoiceScreen extends MenuScreen {
    int round, right, misses;
    int question;
    int[] order;   // order[k] = answer shown in row k: 1 the right one, 2 and 3 the wrong ones
    int cursor;
    String[] lines;

    public ChoiceScreen(GameScreen2 screen) { super(screen); }

    protected final void init(GameScreen2 screen) {
        super.init(screen);
        MainScreen.pageLines = TextWrapper.wrap(MainScreen.labels[136], Device.screenWidth - 20, 3);
        this.round = 0;
        this.right = 0;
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
                int lineHeight = Text.fontHeight(3) + 2;
                int y = GameScreen.viewHeight / 6;
                for (int i = 0; i < this.lines.length; i++) {
                    Text.drawText(3, this.lines[i], GameScreen.menuX, y, 17);
                    y += lineHeight;
                }
                for (int k = 0; k < 3; k++) {
                    y += lineHeight;
                    Text.drawText(k == this.cursor ? 1 : 4, MainScreen.labels[140 + 4 * this.question + this.order[k]], GameScreen.menuX, y, 17);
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
                    this.cursor = (this.cursor + 2) % 3;
                } else if (GameScreen.activeDirection == 5) {
                    this.cursor = (this.cursor + 1) % 3;
                } else if (GameScreen.activeDirection == 1) {
                    if (this.order[this.cursor] != 1) {
                        Sound.play(7);
                        ++this.misses;
                        this.timer -= 70;
                    } else {
                        Sound.play(6);
                        if (++this.right == 3) {
                            this.right = 0;
                            if (GameScreen.fadeTimer != 2) {
                                this.flagged = true;
                                this.state = 2;
                                break;
                            }
                            this.timer = Math.max(211, 845 - 70 * ++this.round);
                            MenuScreen.drawTrack(1, GameScreen.menuX, GameScreen.pauseTimer, this.round + 1, 120, this.timer * 71 / 1000, true);
                        }
                    }
                    this.deal();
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

    // the next question (never the same twice running), its answers in a random order
    private void deal() {
        this.question = (this.question + Geometry.random(1, 4)) % 5;
        this.lines = TextWrapper.wrap(MainScreen.labels[140 + 4 * this.question], GameScreen.viewWidth - 20, 3);
        this.order = MenuScreen.shuffle(new int[]{1, 2, 3});
        this.cursor = 0;
    }
}
