// The six-letter word-entry widget (static part: story dialogues of kind 2, GameScreen) and minigame 19,
// where a scrambled word (labels 172-177) is set right with it.
// Widget keys: up/down (2/8) change the letter, left/right (4/6) move between the slots, fire (5) confirms
// the letter and goes on to the next one; slot is the slot, 6 once all six are confirmed.
public final class IconRenderer extends RoundScreen {
    static char[] letters;
    static int slot;

    String word, hint;

    public IconRenderer(GameScreen2 screen) { super(screen); }

    // the slots get the letters of initial, 'A' past its end (n: what GameScreen passes, not needed here)
    static void load(String initial, int n) {
        letters = new char[6];
        for (int i = 0; i < 6; i++) {
            // Letters past the six slots are dropped.
            letters[i] = i < initial.length() ? initial.charAt(i) : 'A';
        }
        slot = 0;
    }

    // anchor: 20 (left, top) or 17 (centred, top); the slot being edited is underlined
    static void draw(int x, int y, int font, int anchor) {
        // Cells are as wide as "W" plus 4 px, so any letter fits.
        int w = Text.stringWidth(font, "W") + 4;
        // Anchor bit 1 (HCENTER) shifts x left by three cells, which centres the six cells on x.
        if ((anchor & 1) != 0) {
            x -= 3 * w;
        }
        for (int i = 0; i < 6; i++) {
            Text.drawText(font, String.valueOf(letters[i]), x + i * w + w / 2, y, 17);
        }
        if (slot < 6) {
            ScreenPainter g = Resources.getPainter();
            g.setColor(16745442);
            g.fillRect(x + slot * w + 1, y + Text.fontHeight(font), w - 2, 2);
        }
    }

    // true if the key was the widget's (the flags are what GameScreen passes, not needed here)
    static boolean consumeKey(int key, boolean a, boolean b) {
        switch (key) {
            case 3:
            case 17:
                // Letters wrap around: Z goes to A here, and A goes to Z below.
                letters[slot] = letters[slot] == 'Z' ? 'A' : (char) (letters[slot] + 1);
                return true;
            case 9:
            case 18:
                letters[slot] = letters[slot] == 'A' ? 'Z' : (char) (letters[slot] - 1);
                return true;
            case 5:
            case 19:
                // Moving between slots stays within 0 to 5. Only fire takes slot to 6.
                slot = Math.max(0, slot - 1);
                return true;
            case 7:
            case 20:
                slot = Math.min(5, slot + 1);
                return true;
            case 6:
            case 16:
                // Fire on slot 5 makes slot 6, which means all letters are confirmed.
                ++slot;
                return true;
        }
        return false;
    }

    protected final void init(GameScreen2 screen) {
        super.init(screen);
        // Rules label 139, with 845 frames (about 60 s) for the first round.
        this.start(139, 845);
        this.deal();
    }

    final void paintPlay(ScreenPainter g) {
        g.setColor(2105408);
        g.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        Text.drawText(4, this.hint, GameScreen.menuX, GameScreen.pauseTimer - 3 * Text.fontHeight(1), 17);
        draw(GameScreen.menuX, GameScreen.pauseTimer, 1, 17);
    }

    final void play() {
        // The word is checked only on the key that confirmed the sixth letter.
        if (consumeKey(GameScreen.lastKey, false, false) && slot == 6) {
            int i = 0;
            while (i < 6 && letters[i] == this.word.charAt(i)) {
                i++;
            }
            if (i < 6) {
                // wrong: back to the first wrong letter
                this.miss(28);
                // A miss costs 28 frames, about 2 s.
                slot = i;
                return;
            }
            Sound.play(6);
            // Each further round gets max(211, 845 − 70 × round) frames: 775 after round 1, 215
            // after round 9, and 211 from round 10 on.
            if (this.nextRound(845, 211, 70)) {
                this.deal();
            }
        }
    }

    // a word at random, its letters shuffled into the slots
    private void deal() {
        this.word = MainScreen.labels[172 + Geometry.random(0, 5)];
        // Labels 172 to 177 must each have at least six characters.
        int[] order = MenuScreen.shuffle(new int[]{0, 1, 2, 3, 4, 5});
        char[] scrambled = new char[6];
        for (int i = 0; i < 6; i++) {
            scrambled[i] = this.word.charAt(order[i]);
        }
        this.hint = new String(scrambled);
        // The slots start filled with the scrambled letters.
        load(this.hint, 7);
    }
}
