// Minigame 17: on every beat an arrow rises in its lane toward the line near the top; the matching direction
// (arrows or 2/4/6/8) pressed while it crosses the line is a hit, a wrong press or an arrow let past a miss.
// Ten hits win the round.
public final class ScrollScreen extends RoundScreen {
    int hits;
    int[][] arrows; // per arrow: [0] direction as GameScreen.activeDirection (2 left, 3 right, 4 up, 5 down; 0 = none), [1] y
    int lineY;

    public ScrollScreen(GameScreen2 screen) { super(screen); }

    protected final void init(GameScreen2 screen) {
        super.init(screen);
        this.start(137, 845);
        this.hits = 0;
        this.arrows = new int[8][2];
        this.lineY = GameScreen.viewHeight / 4;
    }

    final void paintPlay(ScreenPainter g) {
        g.setColor(2105408);
        g.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        g.setColor(16745442);
        g.drawRect(0, this.lineY - 16, GameScreen.viewWidth - 1, 32);
        g.setColor(6094956);
        for (int direction = 2; direction <= 5; direction++) {
            drawArrow(g, direction, this.lineY);
        }
        g.setColor(16777215);
        for (int i = 0; i < this.arrows.length; i++) {
            if (this.arrows[i][0] != 0) {
                drawArrow(g, this.arrows[i][0], this.arrows[i][1]);
            }
        }
    }

    // the arrows rise; one let past the line is a miss; a new one on every beat
    final void move() {
        for (int i = 0; i < this.arrows.length; i++) {
            if (this.arrows[i][0] != 0 && (this.arrows[i][1] -= 4 + this.round) < this.lineY - 16) {
                this.arrows[i][0] = 0;
                this.miss(14);
            }
        }
        if (this.count % 14 == 0) {
            for (int i = 0; i < this.arrows.length; i++) {
                if (this.arrows[i][0] == 0) {
                    this.arrows[i][0] = Geometry.random(2, 5);
                    this.arrows[i][1] = GameScreen.viewHeight + 10;
                    break;
                }
            }
        }
    }

    final int mostMisses() {
        return 4;
    }

    final void play() {
        int direction = GameScreen.activeDirection;
        if (direction >= 2 && direction <= 5) {
            int[] nearest = null;
            for (int i = 0; i < this.arrows.length; i++) {
                if (this.arrows[i][0] != 0 && (nearest == null || Math.abs(this.arrows[i][1] - this.lineY) < Math.abs(nearest[1] - this.lineY))) {
                    nearest = this.arrows[i];
                }
            }
            if (nearest == null || nearest[0] != direction || Math.abs(nearest[1] - this.lineY) > 16) {
                this.miss(14);
                return;
            }
            nearest[0] = 0;
            Sound.play(6);
            if (++this.hits == 10) {
                this.hits = 0;
                this.nextRound(845, 211, 70);
            }
        }
    }

    // a triangle pointing in the direction, in its lane (left, right, up, down from left to right)
    private static void drawArrow(ScreenPainter g, int direction, int y) {
        int x = GameScreen.viewWidth * (2 * direction - 3) / 8;
        int dx = direction == 2 ? -10 : direction == 3 ? 10 : 0;
        int dy = direction == 4 ? -10 : direction == 5 ? 10 : 0;
        g.graphics.fillTriangle(x + dx, y + dy, x - dx - dy, y - dy - dx, x - dx + dy, y - dy + dx);
    }
}
