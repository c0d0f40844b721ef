// Minigame 13: a sliding picture puzzle. The picture (/i43, slot 58) is cut into a 3x3 grid whose
// last cell is the gap; the arrows or 2/4/6/8 slide the neighbouring piece into the gap.
public final class SlideScreen extends MenuScreen {
    int round;
    int[] cells; // cells[position] = piece shown there; piece 8 is the gap
    int gap;     // position of the gap

    public SlideScreen(GameScreen2 screen) { super(screen); }

    protected final void onEnter() {
        MainScreen.loadImage("/i43", 58);
    }

    protected final void init(GameScreen2 screen) {
        super.init(screen);
        MainScreen.pageLines = TextWrapper.wrap(MainScreen.labels[135], Device.screenWidth - 20, 3);
        this.round = 0;
        this.count = 0;
        this.timer = 1690;
        this.cells = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        this.gap = 8;
        this.deal();
    }

    protected final void clearMessage() {
        super.clearMessage();
        MainScreen.clearImage(58);
    }

    protected final void paint(ScreenPainter g) {
        switch (this.state) {
            case 0:
                this.drawMessages();
                break;
            case 1:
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
            if (--this.timer < 0) {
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
                int direction = GameScreen.activeDirection;
                if (direction >= 2 && direction <= 5) {
                    if (!this.slide(direction)) {
                        Sound.play(7);
                    } else if (this.solved()) {
                        Sound.play(6);
                        if (GameScreen.fadeTimer != 2) {
                            this.flagged = true;
                            this.state = 2;
                            break;
                        }
                        this.timer = Math.max(422, 1690 - 140 * ++this.round);
                        MenuScreen.drawTrack(1, GameScreen.menuX, GameScreen.pauseTimer, this.round + 1, 120, this.timer * 71 / 1000, true);
                        this.deal();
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
