/**
 * Runs a search minigame in a loaded scene. The movable objects (state 4) trade places at random,
 * a spotlight follows the world's hud actor, and the player must find every mover shown in a
 * bottom tray before the timer runs out. onEnter builds the world and the movers list, tick moves
 * the player and marks movers found, update decides whether the stage is cleared or the game is
 * over, and paint draws the scene, the darkness outside the spotlight and the tray. world and
 * movers are shared by all of these and are built by init through onEnter. When fadeTimer is 2,
 * clearing the stage starts a new, shorter wave instead of ending the game.
 */
public final class TileShuffleScreen extends MenuScreen {
    /**
     * Scene built by onEnter. frameA holds the objects, and frameB is the tile layer used for
     * drawing and for the solid-tile test in tick. clearMessage sets it to null.
     */
    private GameScreen2 world;
    /**
     * State-4 objects whose sprite baseIndex is not 57; a mover whose state is 1 has been found.
     */
    private Hud[] movers;
    /**
     * Waves cleared when fadeTimer is 2; it is shown and scored as wave+1.
     */
    private int wave;

    public TileShuffleScreen(GameScreen2 screen) { super(screen); }

    /**
     * Loads image 57 and a new world from the scene file, then shuffles the state-4 objects and
     * collects the movers.
     */
    protected final void onEnter() {
        MainScreen.loadImage("/i40", 57);
        this.world = new GameScreen2();
        this.world.loadScene("/am", 1, 0, -1);
        GameScreen.preloadTiles(null, this.world);
        this.world.loadActors();
        // Sorting happens here and again after the swaps, because the swaps change positions.
        GameScreen2.sortActorsByY(this.world.frameA.objects);
        TileShuffleScreen self = this;
        int count = 0;
        if (self.world.frameA.objects != null) {
            int k;
            for (k = 0; k < self.world.frameA.objects.length; k++) {
                Hud object;
                // Counts the movers first so the movers array can be sized exactly. Objects with
                // baseIndex 57 still take part in the swap below.
                if ((object = self.world.frameA.objects[k]).state == 4 && object.sprite.baseIndex != 57) count++;
            }

            // swap the position of every movable object with another random movable object
            for (k = 0; k < self.world.frameA.objects.length; k++) {
                Hud object;
                if ((object = self.world.frameA.objects[k]).state == 4) {
                    int x = object.fixedX;
                    int y = object.fixedY;
                    short anchorX = object.posX;
                    short anchorY = object.posY;
                    int randomInt;
                    // Picks another state-4 object at random by rejection. The current object
                    // trades both its 16.16 fixed-point position and its posX/posY anchor with it.
                    // An object can move more than once as later objects pick it.
                    while ((randomInt = Geometry.random(0, self.world.frameA.objects.length - 1)) == k || self.world.frameA.objects[randomInt].state != 4) {}
                    object.fixedX = self.world.frameA.objects[randomInt].fixedX;
                    object.fixedY = self.world.frameA.objects[randomInt].fixedY;
                    object.posX = self.world.frameA.objects[randomInt].posX;
                    object.posY = self.world.frameA.objects[randomInt].posY;
                    self.world.frameA.objects[randomInt].fixedX = x;
                    self.world.frameA.objects[randomInt].fixedY = y;
                    self.world.frameA.objects[randomInt].posX = anchorX;
                    self.world.frameA.objects[randomInt].posY = anchorY;
                }
            }

            // The second pass uses the same filter as the count, so n ends exactly at count.
            self.movers = new Hud[count];
            int n = 0;
            for (k = 0; k < self.world.frameA.objects.length; k++) {
                Hud object;
                if ((object = self.world.frameA.objects[k]).state == 4 && object.sprite.baseIndex != 57) {
                    self.movers[n] = object;
                    n++;
                }
            }

            // paint draws objects in array order, so the list is re-sorted after the positions
            // change.
            GameScreen2.sortActorsByY(self.world.frameA.objects);
        }
    }

    /**
     * Gives 845 frames, or 422 when fadeTimer is 2. It then builds the scene and shows the banner
     * for wave 1, the same wave+1 numbering update uses later.
     */
    protected final void init(GameScreen2 screen) {
        super.init(screen);
        this.timer = 845;
        if (GameScreen.fadeTimer == 2) {
            this.timer = 422;
        }
        this.count = 0;
        this.wave = 0;
        this.onEnter();
        MenuScreen.showLevelAndBonus(1, GameScreen.menuX, GameScreen.pauseTimer, 1, 4 * 30, 0, true);
    }

    protected final void onExit() {
        this.clearMessage();
        super.onExit();
    }

    protected final void clearMessage() {
        MainScreen.clearImage(57);
        TileMap.clearCache();
        // The null check lets cleanup run even if no world was built. The frames are dropped
        // before the world itself.
        if (this.world != null) {
            this.world.setActorsVisible(false);
            this.world.frameA = null;
            this.world.frameB = null;
            this.world.frameC = null;
            this.world = null;
        }
        Tile.loadPendingTiles();
    }

    protected final void paint(ScreenPainter painter) {
        int n;
        switch (this.state) {
            case 0:
                this.drawMessages();
                break;
            case 1:
                // frameB is drawn shifted down by viewTop, and the translation is undone before
                // the objects are drawn.
                if (this.world.frameB != null) {
                    painter.translate(0, GameScreen.viewTop);
                    this.world.frameB.moveTo(this.world.offsetX2, this.world.offsetY2);
                    this.world.frameB.render(this.world.offsetX2, this.world.offsetY2);
                    painter.translate(0, -GameScreen.viewTop);
                }
                if (this.world.frameA != null) {
                    painter.setClip(0, 0, Device.screenWidth, Device.screenHeight);
                    int cameraX = this.world.offsetX;
                    // Subtracting viewTop through n2 shifts objects down to line up with the
                    // translated frameB. Positions are 16.16 fixed point, hence the >> 16.
                    int n2 = this.world.offsetY - GameScreen.viewTop;
                    for (n = 0; n < this.world.frameA.objects.length; ++n) {
                        Hud object;
                        byte type = (object = this.world.frameA.objects[n]).state;
                        int n3 = object.fixedX;
                        int n4 = object.fixedY;
                        Tile tile = object.sprite;
                        int n5 = (n3 >> 16) - cameraX;
                        int n6 = (n4 >> 16) - n2;
                        // Skips found objects (state 1), sprites off screen, and sprites with
                        // baseIndex 0 or 1.
                        if (tile != null && GameScreen.isOnScreen(tile, n5, n6) && type != 1 && tile.baseIndex != 0 && tile.baseIndex != 1) {
                            // Movable objects are drawn raised by the sprite's offsetY, and a
                            // highlighted one jitters by up to one pixel per frame.
                            if (type == 4) {
                                if (object.highlighted) {
                                    n5 += Geometry.random(-1, 1);
                                    n6 += Geometry.random(-1, 1);
                                }
                                tile.render(n5, n6 - tile.offsetY);
                            }
                            else {
                                tile.render(n5, n6);
                            }
                        }
                    }
                }
                // Top-left corner of the 80x80 spotlight, centred on the hud actor. With the actor
                // at pixel (120,160), zero offsets and viewTop 0, this gives (80,120).
                int n7 = (this.world.hud.fixedX >> 16) - this.world.offsetX - 40;
                int n8 = (this.world.hud.fixedY >> 16) - this.world.offsetY + GameScreen.viewTop - 40;
                final Sprite sprite = Device.images[57];
                final int n11 = n8;
                final int n12 = n7;
                // darken everything outside the 80x80 spotlight around the player
                ScreenPainter screenPainter2;
                (screenPainter2 = Resources.getPainter()).setClip(0, 0, Device.screenWidth, Device.screenHeight);
                screenPainter2.setColor(0);
                // Left, right, top and bottom bands; they overlap at the corners, which only
                // repaints black.
                screenPainter2.fillRect(0, 0, n12, GameScreen.viewHeight);
                screenPainter2.fillRect(n12 + 80, 0, GameScreen.viewWidth - n12 - 80, GameScreen.viewHeight);
                screenPainter2.fillRect(0, 0, GameScreen.viewWidth, n11);
                screenPainter2.fillRect(0, n11 + 80, GameScreen.viewWidth, GameScreen.viewHeight - n11 - 80);
                // Image 57 is drawn over the square. Without it, 20 rings, each 2 px wider than
                // the last, are stroked three times with 1-pixel shifts so the band is solid.
                if (sprite != null) {
                    screenPainter2.drawImage(sprite, n12, n11, 20);
                }
                else {
                    for (int i = 0; i < 20; ++i) {
                        screenPainter2.drawArc(n12 - i, n11 - i, 80 + (i << 1), 80 + (i << 1), 0, 360);
                        screenPainter2.drawArc(n12 - i - 1, n11 - i, 80 + (i << 1), 80 + (i << 1), 0, 360);
                        screenPainter2.drawArc(n12 - i - 1, n11 - i - 1, 80 + (i << 1), 80 + (i << 1), 0, 360);
                    }
                }
                // Tray layout: each mover's sprite is placed so its left edge (getMinX) meets the
                // cursor, which starts at half of menuX. The cursor then moves past the sprite's
                // right edge plus 10 px. Found movers are not drawn but keep their space, so the
                // tray does not shift.
                int n17 = GameScreen.menuX / 2;
                int n18 = GameScreen.viewHeight;
                if (this.movers != null) {
                    // The panel is three tiles high at the bottom, matching the limit tick puts on
                    // the player's y.
                    GameScreen.drawPanel(0, GameScreen.viewHeight - 3 * this.world.frameA.tileSize, GameScreen.viewWidth, 3 * this.world.frameA.tileSize, 19);
                    painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
                    for (n = 0; n < this.movers.length; ++n) {
                        if (this.movers[n] != null) {
                            final int n19 = n17 - this.movers[n].sprite.getMinX();
                            // While an unfound mover is highlighted, animation 33 plays at the
                            // spotlight's centre x, 20 px above its centre.
                            if (this.movers[n].state != 1 && this.movers[n].highlighted) {
                                MainScreen.drawAnimation(n7 + 40, n8 + 20, 33);
                                painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
                            }
                            if (this.movers[n].state != 1) {
                                this.movers[n].sprite.render(n19, n18);
                            }
                            n17 = n19 + (this.movers[n].sprite.getMaxX() + 10);
                        }
                    }
                    Text.drawText(3, MainScreen.labels[115] + ":", GameScreen.menuX, GameScreen.viewHeight - 3 * this.world.frameA.tileSize, 17);
                }
                GameScreen2.drawEffects();
                this.drawHud(0, 2, true, this.wave + 1);
                break;
            case 2:
                this.drawResult(GameScreen.fadeTimer == 2 ? 1 : 0, this.wave + 1, this.count);
                break;
        }
        this.drawOverlay();
    }
    protected final void update() {
        this.tick();
        switch (this.state) {
            case 1:
                // count is the elapsed frame total passed to drawResult.
                ++this.count;
                if (this.handleKey(this.wave, 1)) return;
                TileShuffleScreen tShuffleScreen = this;
                boolean cleared;
                // cleared ends true only when movers exists, every entry is non-null with state 1,
                // and fadeTimer is not 2. An empty movers array counts as all found.
                allFound: {
                    if (tShuffleScreen.movers != null) {
                        for (int i = 0; i < tShuffleScreen.movers.length; i++) {
                            if (tShuffleScreen.movers[i] == null || tShuffleScreen.movers[i].state != 1) {
                                cleared = false;
                                break allFound;
                            }
                        }
                        if (GameScreen.fadeTimer != 2) {
                            cleared = true;
                        } else {
                            // endless mode: start the next wave with less time
                            ++tShuffleScreen.wave;
                            int n;
                            // Each wave has 28 fewer frames starting from 422, never below 84.
                            // Wave 3 gets 338 and wave 12 gets 86; wave 13 would get 58 and is
                            // raised to 84. The banner's last value is n*71/1000, which is 23 for
                            // 338.
                            if ((n = 422 - tShuffleScreen.wave * 28) < 21 * 4) {
                                n = 21 * 4;
                            }
                            tShuffleScreen.timer = n;
                            MenuScreen.showLevelAndBonus(1, GameScreen.menuX, GameScreen.pauseTimer, tShuffleScreen.wave + 1, 4 * 30, n * 71 / 1000, true);
                            // Rebuilds the world, with a new shuffle and a new movers list for the
                            // next wave.
                            tShuffleScreen.onEnter();
                            cleared = false;
                        }
                    } else {
                        cleared = false;
                    }
                }
                this.won = cleared;
                // The timer drops one per frame. While time remains and the stage is not cleared,
                // the world's actors and camera advance.
                if (--this.timer >= 0 && !this.won) {
                    this.world.moveActors();
                    this.world.updateCamera();
                    break;
                }
                // When fadeTimer is 2 the game only ends on timeout, and any completed wave counts
                // as a win.
                if (GameScreen.fadeTimer == 2 && this.wave > 0) {
                    this.won = true;
                }
                // The score is wave+1; returning here skips updateEffects for this frame.
                this.recordScore(this.wave + 1);
                this.state = 2;
                return;
        }
        GameScreen2.updateEffects();
    }
    protected final void tick() {
        // In state 1, b5 is up (0x10), b is down (0x20), b2 is left (0x4), b3 is right (0x8) and
        // b4 is the action key (0x2).
        boolean b = false;
        boolean b2 = false;
        boolean b3 = false;
        boolean b4 = false;
        boolean b5;
        switch (this.state) {
            case 0:
                if ((GameScreen.keyMask >> 1 & 0x1) == 0x1) {
                    // Leaving the instructions starts play. keyMask is cleared either way so the
                    // start press does nothing else.
                    MainScreen.pageLines = null;
                    this.state = 1;
                }
                GameScreen.keyMask = 0;
                break;
            case 1:
                b5 = (GameScreen.keyMask & 0x10) != 0x0;
                b = ((GameScreen.keyMask & 0x20) != 0x0);
                b2 = ((GameScreen.keyMask & 0x4) != 0x0);
                b3 = ((GameScreen.keyMask & 0x8) != 0x0);
                b4 = ((GameScreen.keyMask & 0x2) != 0x0);
                boolean b6 = false;
                int x = this.world.hud.fixedX;
                int n = this.world.hud.fixedY;
                // Alone, a vertical step is 5 px. Combined with a horizontal key it is
                // 218453/65536, about 3.33 px, while horizontal steps are always 6 px. Moving up
                // stops at y 0.
                if (b5) {
                    b6 = true;
                    if (!b2 && !b3) {
                        n = Math.max(0, n - 5 * 65536);
                    }
                    else {
                        n = Math.max(0, n - 218453);
                    }
                }
                if (b) {
                    b6 = true;
                    if (!b2 && !b3) {
                        n += 5 * 65536;
                    }
                    else {
                        n += 218453;
                    }
                }
                if (b2) {
                    b6 = true;
                    x -= 6 * 65536;
                }
                if (b3) {
                    b6 = true;
                    x += 6 * 65536;
                }
                if (b6) {
                    int clampX = this.world.clampX(x);
                    int n2;
                    // Shift binds looser than minus, so the cap is (areaHeight - 3*tileSize) <<
                    // 16, the top of the tray. For a 320-px area with 16-px tiles, that is y 272.
                    if ((n2 = this.world.clampY(n)) > this.world.frameA.areaHeight - 3 * this.world.frameA.tileSize << 16) {
                        n2 = this.world.frameA.areaHeight - 3 * this.world.frameA.tileSize << 16;
                    }
                    int n3 = clampX >> 16;
                    int n4 = n2 >> 16;
                    // The move is taken only if no solid tile lies within 20 px of the new
                    // position; otherwise the player stays where it was.
                    if (this.world.frameB.findSolidTile(n3 - 20, n4 - 20, n3 + 20, n4 + 20, true) == 0) {
                        this.world.hud.fixedX = clampX;
                        this.world.hud.fixedY = n2;
                    }
                    // Highlights are only recomputed on a direction press. Each unfound mover is
                    // highlighted when its sprite, at its anchor raised by offsetY, overlaps the
                    // 52x52 box around the attempted position, even if the move was blocked.
                    if (this.movers != null) {
                        for (int i = 0; i < this.movers.length; ++i) {
                            if (this.movers[i] != null && this.movers[i].state != 1) {
                                this.movers[i].highlighted = false;
                                if (Tile.overlaps(this.movers[i].sprite, this.movers[i].posX, this.movers[i].posY - this.movers[i].sprite.offsetY, n3 - 26, n4 - 26, n3 + 26, n4 + 26)) {
                                    this.movers[i].highlighted = true;
                                    this.movers[i].timer = -3;
                                }
                            }
                        }
                    }
                }
                // The action key finds every highlighted mover at once. Each one gets state 1 and
                // a popup 4 font lines above it, adds 70 frames when fadeTimer is 2, and plays a
                // sound chosen by sprite baseIndex 109 to 113; other values play nothing.
                if (b4) {
                    if (this.movers != null) {
                        for (int i = 0; i < this.movers.length; i++) {
                            if (this.movers[i] != null && this.movers[i].highlighted) {
                                this.timer += ((GameScreen.fadeTimer == 2) ? 7 * 10 : 0);
                                MenuScreen.showLevelAndBonus(3, (this.movers[i].fixedX >> 16) - this.world.offsetX, (this.movers[i].fixedY >> 16) - this.world.offsetY - 4 * Text.fontHeight(3), -1, 4 * 30, 1 * 5, true);
                                this.movers[i].highlighted = false;
                                this.movers[i].timer = 3;
                                this.movers[i].state = 1;
                                int sound = -1;
                                switch (this.movers[i].sprite.baseIndex) {
                                    case 110: {
                                        sound = 9;
                                        break;
                                    }
                                    case 111: {
                                        sound = 8;
                                        break;
                                    }
                                    case 112: {
                                        sound = 12;
                                        break;
                                    }
                                    case 113: {
                                        sound = 11;
                                        break;
                                    }
                                    case 109: {
                                        sound = 10;
                                        break;
                                    }
                                }
                                if (sound != -1) {
                                    Sound.play(sound);
                                }
                            }
                        }
                    }
                    // Clears keyMask after the action so one press is handled once; a
                    // direction-only press leaves keyMask untouched here.
                    GameScreen.keyMask = 0;
                    break;
                }
                break;
            case 2:
                this.onCommand();
                break;
        }
    }
}
