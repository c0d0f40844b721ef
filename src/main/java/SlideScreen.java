// Minigame 13: a sliding picture puzzle. The picture (/i43, slot 58) is cut into a 3x3 grid whose
// last cell is the gap; the arrows or 2/4/6/8 slide the neighbouring piece into the gap.
public final class SlideScreen extends RoundScreen {
    int[] cells; // cells[position] = piece shown there; piece 8 is the gap
    int gap;     // position of the gap

    public SlideScreen(GameScreen2 screen) { super(screen); }

    protected final void onEnter() {
        MainScreen.loadImage("/i43", 58);
    }

    protected final void init(GameScreen2 screen) {
        super.init(screen);
        this.start(135, 1690);
        this.cells = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        this.gap = 8;
        this.deal();
    }

    protected final void clearMessage() {
        super.clearMessage();
        MainScreen.clearImage(58);
    }

    final void paintPlay(ScreenPainter g) {
        g.setColor(6073516);
        g.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        Sprite picture = Device.images[58];
        int cw = picture == null ? 40 : Device.spriteWidth(58) / 3;
        int ch = picture == null ? 40 : Device.getImageHeight(58) / 3;
        int x0 = GameScreen.menuX - 3 * cw / 2;
        int y0 = GameScreen.pauseTimer - 3 * ch / 2;
        g.setColor(0);
        g.fillRect(x0 - 2, y0 - 2, 3 * cw + 4, 3 * ch + 4);
        for (int i = 0; i < 9; i++) {
            int piece = this.cells[i];
            int x = x0 + i % 3 * cw;
            int y = y0 + i / 3 * ch;
            if (piece == 8) {
                continue;
            }
            if (picture != null) {
                Geometry.drawSpriteRegion(picture, piece % 3 * cw, piece / 3 * ch, cw, ch, x, y, 20);
                g.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
            } else {
                g.setColor(16756655);
                g.fillRect(x, y, cw, ch);
                Text.drawText(1, "" + (piece + 1), x + cw / 2, y + ch / 2, 3);
            }
            g.setColor(0);
            g.drawRect(x, y, cw - 1, ch - 1);
        }
    }

    final void play() {
        int direction = GameScreen.activeDirection;
        if (direction >= 2 && direction <= 5) {
            if (!this.slide(direction)) {
                Sound.play(7);
            } else if (this.solved()) {
                Sound.play(6);
                if (this.nextRound(1690, 422, 140)) {
                    this.deal();
                }
            }
        }
    }

    // shuffles the solved grid by legal moves only, so it stays solvable
    private void deal() {
        for (int i = 0; i < 60 || this.solved(); i++) {
            this.slide(Geometry.random(2, 5));
        }
    }

    // direction as GameScreen.activeDirection: 2 left, 3 right, 4 up, 5 down; false if no piece can move that way
    private boolean slide(int direction) {
        int from = direction == 2 ? (this.gap % 3 < 2 ? this.gap + 1 : -1)
                : direction == 3 ? (this.gap % 3 > 0 ? this.gap - 1 : -1)
                : direction == 4 ? this.gap + 3 : this.gap - 3;
        if (from < 0 || from > 8) {
            return false;
        }
        this.cells[this.gap] = this.cells[from];
        this.cells[from] = 8;
        this.gap = from;
        return true;
    }

    private boolean solved() {
        for (int i = 0; i < 9; i++) {
            if (this.cells[i] != i) {
                return false;
            }
        }
        return true;
    }
}
