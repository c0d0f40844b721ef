// Minigame 18: the four sentences of a short story (labels 160-171: three stories of four) are shown out of
// order; up/down (2/8) chooses one, fire (5) picks it as the next; the whole story in order wins the round.
public final class NarrativeScreen extends RoundScreen {
    int story;
    int[] order;   // order[k] = sentence shown in row k
    int next;      // sentences picked so far, in order
    int cursor;
    String[][] lines;

    public NarrativeScreen(GameScreen2 screen) { super(screen); }

    protected final void init(GameScreen2 screen) {
        super.init(screen);
        this.start(138, 845);
        this.deal();
    }

    final void paintPlay(ScreenPainter g) {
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
    }

    final void play() {
        if (GameScreen.activeDirection == 4) {
            this.cursor = (this.cursor + 3) % 4;
        } else if (GameScreen.activeDirection == 5) {
            this.cursor = (this.cursor + 1) % 4;
        } else if (GameScreen.activeDirection == 1) {
            if (this.order[this.cursor] != this.next) {
                this.miss(28);
            } else {
                Sound.play(6);
                if (++this.next == 4 && this.nextRound(845, 211, 70)) {
                    this.deal();
                }
            }
        }
    }

    // the next story (never the same twice running), its sentences in a random order
    private void deal() {
        this.story = (this.story + Geometry.random(1, 2)) % 3;
        this.order = MenuScreen.shuffle(new int[]{0, 1, 2, 3});
        this.lines = new String[4][];
        for (int i = 0; i < 4; i++) {
            this.lines[i] = TextWrapper.wrap(MainScreen.labels[160 + 4 * this.story + i], GameScreen.viewWidth - 24, 1);
        }
        this.next = 0;
        this.cursor = 0;
    }
}
