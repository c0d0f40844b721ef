// Minigame 16: questions with three answers (labels 140-159: five times question, right answer, two wrong ones).
// Up/down (2/8) chooses, fire (5) answers; three right answers win the round, a wrong one costs time.
public final class ChoiceScreen extends RoundScreen {
    int right;
    int question;
    int[] order;   // order[k] = answer shown in row k: 1 the right one, 2 and 3 the wrong ones
    int cursor;
    String[] lines;

    public ChoiceScreen(GameScreen2 screen) { super(screen); }

    protected final void init(GameScreen2 screen) {
        super.init(screen);
        this.start(136, 845);
        this.right = 0;
        this.deal();
    }

    final void paintPlay(ScreenPainter g) {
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
    }

    final void play() {
        if (GameScreen.activeDirection == 4) {
            this.cursor = (this.cursor + 2) % 3;
        } else if (GameScreen.activeDirection == 5) {
            this.cursor = (this.cursor + 1) % 3;
        } else if (GameScreen.activeDirection == 1) {
            if (this.order[this.cursor] != 1) {
                this.miss(70);
            } else {
                Sound.play(6);
                if (++this.right == 3) {
                    this.right = 0;
                    if (!this.nextRound(845, 211, 70)) {
                        return;
                    }
                }
            }
            this.deal();
        }
    }

    // the next question (never the same twice running), its answers in a random order
    private void deal() {
        this.question = (this.question + Geometry.random(1, 4)) % 5;
        this.lines = TextWrapper.wrap(MainScreen.labels[140 + 4 * this.question], GameScreen.viewWidth - 20, 3);
        this.order = MenuScreen.shuffle(new int[]{1, 2, 3});
        this.cursor = 0;
    }
}
