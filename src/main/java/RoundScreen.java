// What the five round minigames (SlideScreen, ChoiceScreen, ScrollScreen, NarrativeScreen, IconRenderer) share:
// state 0 shows the rules until fire, 1 is play against the clock, 2 the result. A round won ends the story's
// game won; from the menu it starts the next round, with less time. Time run out or too many misses ends it.
abstract class RoundScreen extends MenuScreen {
    int round, misses;

    RoundScreen(GameScreen2 screen) { super(screen); }

    // the rules (label) shown, round 1 with the given time
    final void start(int label, int time) {
        // The rules are wrapped to the screen width minus 20 px.
        MainScreen.pageLines = TextWrapper.wrap(MainScreen.labels[label], Device.screenWidth - 20, 3);
        this.round = 0;
        this.misses = 0;
        this.count = 0;
        this.timer = time;
    }

    // the play field, under the HUD
    abstract void paintPlay(ScreenPainter g);

    // one frame's keys in play
    abstract void play();

    // what moves by itself in a frame of play, before the clock
    void move() {
    }

    // misses allowed in the story's game
    int mostMisses() {
        return 2;
    }

    protected final void paint(ScreenPainter g) {
        switch (this.state) {
            case 0:
                this.drawMessages();
                break;
            case 1:
                this.paintPlay(g);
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
            // count counts the frames of play and is passed to the result.
            ++this.count;
            // When handleKey takes the frame, the clock and move() are skipped.
            if (this.handleKey(this.round, 1)) {
                return;
            }
            this.move();
            // Only the story's game (fadeTimer != 2) ends on misses, on the third with the default
            // of 2. The menu's game ends only when time runs out. A miss that takes the timer
            // below 0 ends the game in the same frame.
            if (--this.timer < 0 || GameScreen.fadeTimer != 2 && this.misses > this.mostMisses()) {
                // From the menu, the game counts as won once at least one round was finished.
                this.won = GameScreen.fadeTimer == 2 && this.round > 0;
                this.recordScore(this.round + 1);
                this.state = 2;
            }
        }
        GameScreen2.updateEffects();
    }

    protected final void tick() {
        switch (this.state) {
            case 0:
                // In the rules state, keyMask bit 2 starts play.
                if ((GameScreen.keyMask & 2) != 0) {
                    MainScreen.pageLines = null;
                    MenuScreen.showLevelAndBonus(1, GameScreen.menuX, GameScreen.pauseTimer, 1, 120, 0, true);
                    this.state = 1;
                }
                break;
            case 1:
                this.play();
                break;
            case 2:
                this.onCommand();
                break;
        }
        // Keys are cleared every frame in every state, so a key never carries over into the next
        // frame.
        GameScreen.activeDirection = 0;
        GameScreen.lastKey = 0;
        GameScreen.keyMask = 0;
    }

    final void miss(int time) {
        Sound.play(7);
        ++this.misses;
        // The timer may go negative here, and update() then ends the game.
        this.timer -= time;
    }

    // a round won: false if that ends the game (story), else the next round begins with less time (menu)
    final boolean nextRound(int time, int least, int less) {
        if (GameScreen.fadeTimer != 2) {
            this.won = true;
            this.state = 2;
            return false;
        }
        // round is raised first, so the first reduction is already one step of less.
        this.timer = Math.max(least, time - less * ++this.round);
        // timer × 71 / 1000 turns frames into seconds: 775 frames show as 55.
        MenuScreen.showLevelAndBonus(1, GameScreen.menuX, GameScreen.pauseTimer, this.round + 1, 120, this.timer * 71 / 1000, true);
        return true;
    }
}
