/**
 * Runs a timed input round. init picks one of five layouts from GameScreen.fadeTimer and loads the
 * scene, a row of defender sprites and a spawn schedule from a data file. update advances a shared
 * tick count (super.count) that spawns enemies, counts them down and judges taps or held presses
 * against the current one. Each judgement goes through recordHit or recordMiss, which track
 * streaks and, when a streak reaches its threshold, raise or lower the defender rows and adjust
 * balance. super.state drives the flow (3 sound prompt, 0 message page, 1 play, 2 result page),
 * with tick handling input and paint drawing the matching view; layout 4 mirrors the field with a
 * second sprite row and random outcomes, and clearMessage undoes what init loaded.
 */
final class BattleScreen extends MenuScreen {
  /**
   * Chosen by init from the layout and started by tick when the message page is dismissed with
   * sound on; being static, it is shared by every instance.
   */
  private static int musicTrack;

  /**
   * Net score, changed by +10 or -10 each time a hit or miss streak reaches its threshold; at the
   * end only layout 4 can lose by it being below zero.
   */
  private int balance;
  /**
   * Counts every hit, taps and finished holds alike; with missCount it yields the accuracy
   * percentage and the money bonus at the end.
   */
  private int hitCount;
  /**
   * Counts only holds released inside the success window; layout 3 keeps showing its hold guidance
   * until this reaches 3.
   */
  private int leakCount;
  private int missCount;
  /**
   * Consecutive hits and misses; each one resets the other, and reaching the matching threshold
   * triggers a row change.
   */
  private int hitStreak;
  private int missStreak;
  /**
   * Streak lengths needed for a row change: 3 by default, taken from computeStats in level mode 1
   * for layouts 0 to 2.
   */
  private int hitThreshold;
  private int missThreshold;
  /**
   * One row of eight ints per schedule entry: [0] ticks left, [1] x, [2] y, [3] ring diameter, [4]
   * speed times hold cost (0 for a tap), [5] speed, [6] result (0 open, 10 hit, -10 miss), [7] a
   * limit from spawnHealth below which the row is drawn and accepts presses.
   */
  private int[][] enemies;
  /**
   * Row that the next spawnEnemy fills; wraps modulo the row count.
   */
  private int nextEnemySlot;
  /**
   * Row that presses are judged against; only updateEnemyCountdowns advances it, once that row's
   * countdown reaches zero.
   */
  private int currentEnemySlot;
  /**
   * Hold state: [0] active flag, [1] x, [2] y, [3] bar width, [4] bar height, [5] per-tick step,
   * [6] progress, [7] target, [8] image slot.
   */
  private int[] attackState;
  /**
   * Parallel schedule arrays indexed by nextSpawnIndex; after scaling in init, times are in ticks
   * of super.count.
   */
  private int[] spawnTimes;
  private int[] spawnXOffsets;
  private int[] spawnYOffsets;
  private int[] spawnCosts;
  private int[] spawnHealth;
  private int[] spawnSpeeds;
  /**
   * Rows retired so far; reaching spawnTimes.length ends the round.
   */
  private int processedCount;
  private int nextSpawnIndex;
  /**
   * Value 0 to 2 that selects the theme image pair, the arc color index and the level of the
   * shared tiles.
   */
  private byte theme;
  /**
   * Arc colors indexed by theme; index 3 is used for the mirrored rings in layout 4.
   */
  private int[] colors;
  private Tile effectSprite;
  private Tile attackSprite;
  private Tile[] defenderSprites;
  /**
   * Rows of [0],[1] home position, [2],[3] per-tick velocity and [4] level; sequences 1 to 3 show
   * the level, 4 leaves, 5 returns, and 0 plays before leaving.
   */
  private int[][] defenderStats;
  /**
   * Mirrored row used only in layout 4, with the same row layout as defenderStats.
   */
  private Tile[] secondarySprites;
  private int[][] secondaryStats;
  /**
   * Extents of the slot-0 sprite; used as the horizontal tolerance around menuX and as the depth
   * below the view where sprites are parked.
   */
  private int originX;
  private int originY;
  private int variant;
  /**
   * Money earned in level mode 1, shown on the result page.
   */
  private int bonusScore;
  private GameScreen2 board;
  /**
   * Sound setting at init time, restored on retry and exit because the start prompt can overwrite
   * the setting.
   */
  private int savedSoundLevel;

  public BattleScreen(GameScreen2 owner) {
    super(owner);
  }

  protected final void init(GameScreen2 screen) {
    super.init(screen);
    // fadeTimer values 1 to 4 select that layout; any other value gives layout 0 with theme 2. The
    // theme must stay in 0..2 because it indexes image slots and colors.
    switch (GameScreen.fadeTimer) {
      case 1:
        variant = 1;
        musicTrack = 2;
        theme = 0;
        break;
      case 2:
        variant = 2;
        musicTrack = 3;
        theme = 1;
        break;
      case 3:
        variant = 3;
        musicTrack = 4;
        theme = 0;
        break;
      case 4:
        variant = 4;
        musicTrack = 2;
        theme = 0;
        break;
      default:
        variant = 0;
        musicTrack = 1;
        theme = 2;
    }

    // Layout 4 uses 2*3 = 6 slots and gets a mirrored row; the others use 5*3 = 15.
    int pairCount = this.variant == 4 ? 2 : 5;
    this.defenderSprites = new Tile[pairCount * 3];
    this.defenderStats = new int[pairCount * 3][5];
    if (this.variant == 4) {
      this.secondarySprites = new Tile[pairCount * 3];
      this.secondaryStats = new int[pairCount * 3][5];
    }

    // Starting levels step down from 4: once per slot in layout 4 (4,3,2,1,0,-1), otherwise after
    // each even index (4,3,3,2,2,1,1,0,0,-1,...). Slots at 0 or below start hidden, and
    // raiseSprites caps on the last slot's level.
    int offset = 4;
    int i;
    for (i = 0; i < this.defenderSprites.length; i++) {
      this.defenderStats[i][4] = offset;
      if (this.variant == 4 || (i + 1 & 1) == 1) {
        offset--;
      }
    }

    // Taken from the raw fadeTimer and clamped to 0 below when it is 4 or more, so layout 4 reads
    // schedule file /m0.
    int mapIndex = GameScreen.fadeTimer;
    this.board = new GameScreen2();
    int mapId = -1;
    int tileSetId = -1;
    switch (this.variant) {
      case 0:
        mapId = 13;
        tileSetId = 12;
        break;
      case 1:
        mapId = 10;
        tileSetId = 9;
        break;
      case 2:
        mapId = 17;
        tileSetId = 16;
        break;
      case 3:
        mapId = 15;
        tileSetId = 14;
        break;
      case 4:
        mapId = 11;
        tileSetId = 9;
        break;
      default:
        break;
    }

    // Centres the view horizontally on the scene and aligns it to the scene's bottom edge; both
    // offset copies get the same value.
    if (tileSetId != -1) {
      this.board.loadScene("/am", mapId, tileSetId, -1);
      this.board.frameB.releaseCache();
      this.board.offsetX2 = this.board.offsetX = (this.board.frameB.areaWidth - GameScreen.viewWidth) / 2;
      this.board.offsetY2 = this.board.offsetY = this.board.frameB.areaHeight - GameScreen.viewHeight;
    }

    GameScreen.preloadTiles(new int[] { 2 }, this.board);

    // Scene objects are handled by kind: 0 becomes an actor, 1 the player sprite, 2 a defender
    // slot whose index is in hud.state; other kinds are ignored.
    Hud[] huds = this.board.frameA.objects;
    for (i = 0; i < huds.length; i++) {
      Hud hud = huds[i];
      hud.id = i;
      switch (hud.kind) {
        case 0:
          this.board.addActor(hud);
          Tile.retain(hud.spriteId);
          break;
        case 1:
          // In level mode 1 the owner's existing player sprite is reused; otherwise a new one is
          // made and the row tables for this layout are set before they are applied below.
          if (MainScreen.levelMode == 1) {
            hud.sprite = this.owner.playerSprite;
          } else {
            hud.sprite = hud.createSprite();
            switch (this.variant) {
              case 0:
                GameScreen.rowTable = new byte[] { 0, 2, 6, 11 };
                GameScreen.zeroTable = new byte[] { 0, 0, 0, 0 };
                break;
              case 1:
              case 4:
                GameScreen.rowTable = new byte[] { 0, 4, 7, 9 };
                GameScreen.zeroTable = new byte[] { 0, 1, 1, 1 };
                break;
              case 2:
                GameScreen.rowTable = new byte[] { 0, 3, 8, 11 };
                GameScreen.zeroTable = new byte[] { 0, 1, 1, 2 };
                break;
              case 3:
                GameScreen.rowTable = new byte[] { 0, 1, 5, 10 };
                GameScreen.zeroTable = new byte[] { 0, 0, 0, 1 };
                break;
              default:
                break;
            }
            hud.sprite.maskIndex = -1;
            this.owner.playerSprite = hud.sprite;
          }
          this.board.playerSprite = hud.sprite;
          this.board.playerSprite.startSequence(1);
          hud.sprite.offsetX = hud.posX;
          hud.sprite.offsetY = hud.posY;
          Tile.setValuesAt(this.board.playerSprite.baseIndex, GameScreen.rowTable, GameScreen.zeroTable);
          break;
        case 2:
          hud.sprite = hud.createSprite();
          hud.sprite.offsetX = hud.posX - this.board.offsetX2;
          hud.sprite.offsetY = hud.posY - this.board.offsetY2;
          // hud.state carries the slot index on entry and is overwritten with 1 once the slot is
          // filled.
          int slot = hud.state;
          this.defenderSprites[slot] = hud.sprite;
          if (this.variant == 4) {
            // The mirrored sprite sits at viewWidth minus the defender's x, on the same y.
            this.secondarySprites[slot] = new Tile(4);
            this.secondarySprites[slot].offsetX = GameScreen.viewWidth - this.defenderSprites[slot].offsetX;
            this.secondarySprites[slot].offsetY = this.defenderSprites[slot].offsetY;
          }
          // Slot 0's extents (max minus min) become the tolerance and depth that moveSprites,
          // raiseSprites and paint use for every slot.
          if (slot == 0) {
            this.originX = -this.defenderSprites[0].getMinX() + this.defenderSprites[0].getMaxX();
            this.originY = -this.defenderSprites[0].getMinY() + this.defenderSprites[0].getMaxY();
          }
          if (this.defenderSprites[slot] != null) {
            if (this.variant == 4) {
              this.secondaryStats[slot][0] = (short) this.secondarySprites[slot].offsetX;
              this.secondaryStats[slot][1] = (short) this.secondarySprites[slot].offsetY;
              this.secondaryStats[slot][2] = 0;
              this.secondaryStats[slot][3] = 0;
              this.secondaryStats[slot][4] = this.defenderStats[slot][4];
              // Level 3 or more shows sequence 3, level 1 or 2 shows that sequence, and 0 or below
              // leaves the sprite not playing, so paint skips it.
              if (this.secondaryStats[slot][4] >= 3) {
                this.secondarySprites[slot].startSequence(3);
              } else if (this.secondaryStats[slot][4] > 0) {
                this.secondarySprites[slot].startSequence(this.secondaryStats[slot][4]);
              } else {
                this.secondarySprites[slot].resetSequence();
              }
            }
            this.defenderStats[slot][0] = (short) this.defenderSprites[slot].offsetX;
            this.defenderStats[slot][1] = (short) this.defenderSprites[slot].offsetY;
            this.defenderStats[slot][2] = 0;
            this.defenderStats[slot][3] = 0;
            if (this.defenderStats[slot][4] >= 3) {
              this.defenderSprites[slot].startSequence(3);
            } else if (this.defenderStats[slot][4] <= 0) {
              this.defenderSprites[slot].resetSequence();
            } else {
              this.defenderSprites[slot].startSequence(this.defenderStats[slot][4]);
            }
          }
          hud.state = 1;
          Tile.retain(hud.spriteId);
          break;
        default:
          break;
      }
    }

    DataReader stream = null;

    if (mapIndex >= 4) {
      mapIndex = 0;
    }

    // Reads a short count and that many int times, then five short-counted arrays: x bytes, y
    // bytes, cost shorts, health shorts and speed bytes. The reads must stay in this order to
    // match the file.
    stream = Resources.openData(new StringBuffer().append("/m").append(mapIndex).toString());
    int timeCount = stream.readShort();
    this.spawnTimes = new int[timeCount];

    for (i = 0; i < timeCount; i++) {
      if (i < timeCount) {
        // Subtracting -60 adds 60 ticks to each stored time.
        this.spawnTimes[i] = stream.readInt() - -60;
      } else {
        stream.readInt();
      }
    }

    int offsetCount = stream.readShort();
    this.spawnXOffsets = new int[offsetCount];
    for (i = 0; i < offsetCount; i++) {
      this.spawnXOffsets[i] = stream.readByte() * 100 / 100;
    }

    offsetCount = stream.readShort();
    this.spawnYOffsets = new int[offsetCount];
    for (i = 0; i < offsetCount; i++) {
      this.spawnYOffsets[i] = stream.readByte() * 100 / 100;
    }

    offsetCount = stream.readShort();
    this.spawnCosts = new int[offsetCount];
    for (i = 0; i < offsetCount; i++) {
      this.spawnCosts[i] = stream.readShort();
    }

    offsetCount = stream.readShort();
    this.spawnHealth = new int[offsetCount];
    for (i = 0; i < offsetCount; i++) {
      this.spawnHealth[i] = stream.readShort();
    }

    offsetCount = stream.readShort();
    this.spawnSpeeds = new int[offsetCount];
    for (i = 0; i < offsetCount; i++) {
      this.spawnSpeeds[i] = stream.readByte();
    }

    if (stream != null) {
      stream.close();
    }

    // Times, costs and limits are scaled by 10/71 with truncation; a stored time of 650 becomes
    // 710 after the +60, then 710*10/71 = 100 ticks.
    for (i = 0; i < this.spawnTimes.length; i++) {
      this.spawnTimes[i] = this.spawnTimes[i] * 10 / 71;
    }

    for (i = 0; i < this.spawnCosts.length; i++) {
      this.spawnCosts[i] = this.spawnCosts[i] * 10 / 71;
    }

    for (i = 0; i < this.spawnHealth.length; i++) {
      this.spawnHealth[i] = this.spawnHealth[i] * 10 / 71;
    }

    // Slots 10 and 14 hold the shared bar images and 11..13 and 15..17 the theme ones, which
    // updateAttackInput picks as 11+theme or 15+theme; clearMessage clears all eight.
    MainScreen.loadImage("/i0", 10);
    MainScreen.loadImage("/i4", 14);

    if (this.theme == 1) {
      MainScreen.loadImage("/i2", 12);
      MainScreen.loadImage("/i6", 16);
    } else if (this.theme == 2) {
      MainScreen.loadImage("/i3", 13);
      MainScreen.loadImage("/i7", 17);
    } else {
      MainScreen.loadImage("/i1", 11);
      MainScreen.loadImage("/i5", 15);
    }

    this.hitThreshold = 3;
    this.missThreshold = 3;

    if (MainScreen.levelMode == 1) {
      int[] rows = GameScreen2.computeStats(GameScreen.rowTable);
      switch (this.variant) {
        case 0:
          this.missThreshold = rows[2];
          this.hitThreshold = rows[3];
          break;
        case 1:
          this.missThreshold = rows[4];
          this.hitThreshold = rows[5];
          break;
        case 2:
          this.missThreshold = rows[0];
          this.hitThreshold = rows[1];
          break;
        default:
          break;
      }
    }

    if (this.effectSprite == null) {
      this.effectSprite = new Tile(2);
    }

    this.effectSprite.level = this.theme;

    if (attackSprite == null) {
      attackSprite = new Tile(2);
    }
    attackSprite.level = this.theme;

    if (GameScreen2.numberFont == null) {
      GameScreen2.numberFont = new Tile(2);
    }
    GameScreen2.numberFont.level = this.theme;

    // Tile 2 is retained here and released in clearMessage; its first tile type is given the theme
    // as state before pending tiles load.
    Tile.retain(2);
    int levelData = Tile.instances[2].getTileType(0);
    Tile.tileStates[levelData] = this.theme;
    Tile.loadPendingTiles();

    this.balance = 0;
    this.hitCount = 0;
    this.leakCount = 0;
    this.missCount = 0;
    this.bonusScore = 0;
    super.count = 0;
    this.currentEnemySlot = 0;
    this.nextEnemySlot = 0;
    this.processedCount = 0;
    this.nextSpawnIndex = 0;
    // Green, red, blue and white.
    this.colors = new int[] { 0xff00, 0xff0000, 255, 0xffffff };
    this.attackState = new int[9];
    // Rows are sized to the whole schedule, so a row is never reused within a round.
    this.enemies = new int[this.spawnTimes.length][8];

    // Three entries spawn at once; spawnEnemy does nothing when the schedule is shorter.
    for (i = 0; i < 3; i++) {
      spawnEnemy();
    }

    // A saved setting of 0 starts on the sound prompt (state 3) instead of the message page.
    this.savedSoundLevel = Device.getByteSetting(1);
    if (this.savedSoundLevel == 0) {
      super.state = 3;
    }
  }

  /**
   * Advances each playing sprite one tick. When sequence 0 ends, the sprite starts leaving with
   * sequence 4: it moves down one unit per tick and also one unit toward menuX unless it is
   * already within originX of it. Past viewHeight + originY it stops and is hidden. A returning
   * sprite that rises above its home y is snapped home and shows its level clamped to 1..3.
   */
  private void moveSprites(Tile[] sprites, int[][] stats) {
    int i;
    // Null arrays are accepted because the mirrored row exists only in layout 4.
    if (sprites == null || stats == null) {
      return;
    }

    for (i = 0; i < sprites.length; i++) {
      if (sprites[i] != null && sprites[i].isPlaying()) {
        if (sprites[i].getSequenceIndex() == 0) {
          sprites[i].advanceCommand();
          if (!sprites[i].isPlaying()) {
            stats[i][2] = 0;
            if (sprites[i].offsetX > GameScreen.menuX + this.originX) {
              stats[i][2] = -1;
            } else if (sprites[i].offsetX < GameScreen.menuX - this.originX) {
              stats[i][2] = 1;
            }
            stats[i][3] = 1;
            sprites[i].playSequence(4);
          }
        } else {
          sprites[i].advanceCommand();
        }

        sprites[i].offsetX += stats[i][2];
        sprites[i].offsetY += stats[i][3];
        if (sprites[i].offsetY > GameScreen.viewHeight + this.originY) {
          stats[i][3] = 0;
          stats[i][2] = 0;
          sprites[i].resetSequence();
        }
        if (sprites[i].offsetY < stats[i][1]) {
          sprites[i].offsetY = stats[i][1];
          sprites[i].offsetX = stats[i][0];
          stats[i][2] = 0;
          stats[i][3] = 0;
          int sequenceState = stats[i][4];
          if (sequenceState > 3) {
            sequenceState = 3;
          }
          if (sequenceState <= 0) {
            sequenceState = 1;
          }
          sprites[i].playSequence(sequenceState);
        }
      }
    }
  }

  /**
   * Releases the round's resources before the parent exit runs.
   */
  protected final void onExit() {
    clearMessage();
    super.onExit();
  }

  /**
   * Undoes init: clears image slots 10 to 17, releases tile 2, drops the board so the next init
   * builds a fresh one, and restores the sound setting the start prompt may have changed.
   */
  protected final void clearMessage() {
    Sound.stopAll();
    if (this.owner.playerSprite != null) {
      this.owner.playerSprite.offsetX = 0;
      this.owner.playerSprite.offsetY = 0;
    }

    MainScreen.clearImage(10);
    MainScreen.clearImage(11);
    MainScreen.clearImage(12);
    MainScreen.clearImage(13);
    MainScreen.clearImage(14);
    MainScreen.clearImage(15);
    MainScreen.clearImage(16);
    MainScreen.clearImage(17);
    Tile.release(2);
    TileMap.clearCache();

    if (this.board != null) {
      this.board.setActorsVisible(false);
      this.board.frameA = null;
      this.board.frameB = null;
      this.board.overlay = null;
      this.board = null;
    }

    Tile.loadPendingTiles();
    Device.setByteSetting(1, this.savedSoundLevel);
  }

  protected final void paint(ScreenPainter painter) {
    switch (super.state) {
      case 0:
        drawMessages();
        return;
      case 1:
      case 2:
        // Play and result states both draw the field first; the result page then covers the whole
        // screen.
        painter.setColor(1523799);
        painter.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        if (this.board.frameB != null) {
          painter.translate(0, GameScreen.viewTop);
          this.board.frameB.moveTo(this.board.offsetX2, this.board.offsetY2);
          this.board.frameB.render(this.board.offsetX2, this.board.offsetY2);
          painter.translate(0, -GameScreen.viewTop);
        }
        if (this.board.frameA != null) {
          this.board.drawActors(this.board.frameA.objects, this.board.frameA.objects.length, 1);
        }
        painter.setColor(1523799);
        // Paints a background band of height originY at the bottom of the view over the scene,
        // before the defender rows are drawn on top.
        painter.fillRect(0, GameScreen.viewHeight - this.originY, GameScreen.viewWidth, GameScreen.viewHeight);
        for (int i = 0; i < this.defenderSprites.length; i++) {
          if (this.defenderSprites[i] != null && this.defenderSprites[i].isPlaying()) {
            this.defenderSprites[i].render(0, 0);
          }
        }
        if (this.variant == 4) {
          for (int i = 0; i < this.secondarySprites.length; i++) {
            if (this.secondarySprites[i] != null && this.secondarySprites[i].isPlaying()) {
              this.secondarySprites[i].render(0, 0);
            }
          }
        }
        drawWaveEffects(painter);
        renderAttackEffect(painter, this, this.attackSprite);
        if (super.state == 2) {
          painter.setClip(0, 0, Device.screenWidth, Device.screenHeight);
          painter.setColor(0);
          painter.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
          // Label 127 is shown on a win and 128 otherwise.
          Text.drawText(1, MainScreen.labels[super.won ? 127 : 128], GameScreen.menuX, GameScreen.pauseTimer,
              17);
          if (MainScreen.levelMode == 0) {
            // A positive bonus holds the whole packed best-score word written by update, so the
            // byte for this fadeTimer is extracted again; otherwise this attempt's accuracy is
            // shown when it is above 0.
            if (super.bonus > 0) {
              Text.drawText(1, MainScreen.labels[67], GameScreen.menuX,
                  GameScreen.pauseTimer - 4 * Text.fontHeight(1), 17);
              Text.drawText(1,
                  new StringBuffer().append(super.bonus >> (GameScreen.fadeTimer << 3) & 255).append("%").toString(),
                  GameScreen.menuX, GameScreen.pauseTimer - 3 * Text.fontHeight(1), 17);
            } else {
              int accuracy = this.hitCount * 100 / (this.hitCount + this.missCount);
              if (accuracy > 0) {
                Text.drawText(1, new StringBuffer().append(accuracy).append("%").toString(), GameScreen.menuX,
                    GameScreen.pauseTimer - Text.fontHeight(1), 17);
              }
            }
            Text.drawText(1, MainScreen.labels[71], GameScreen.menuX,
                GameScreen.pauseTimer + 4 * Text.fontHeight(1) + 4, 17);
            Geometry.drawSoftKeys(9, 10);
          } else {
            if (this.bonusScore > 0) {
              Text.drawText(0,
                  new StringBuffer().append(MainScreen.labels[27]).append(" $").append(this.bonusScore).append(".")
                      .toString(),
                  GameScreen.menuX, GameScreen.pauseTimer - 4 * Text.fontHeight(0), 17);
            }
            MainScreen.drawAnimation(Device.screenWidth / 2, Device.screenHeight - 20 - 3 * Text.fontHeight(3), 17);
          }
        } else {
          GameScreen2.drawEffects();
        }
        drawOverlay();
        return;
      case 3:
        // Sound prompt page; its keys are handled by handleStartPageKey.
        int memoStart = 0;
        Text.drawText(0, Device.strings[34], GameScreen.menuX, GameScreen.pauseTimer - 2 * Text.fontHeight(0),
            17);
        Geometry.drawSoftKeys(9, 10);
        break;
      default:
        break;
    }
  }

  /**
   * Runs once per frame; tick reads input first, so a press is judged before spawning, countdowns
   * and movement happen.
   */
  protected final void update() {
    tick();
    switch (super.state) {
      case 1:
        super.count++;

        if (handleKey(this.processedCount, 20)) {
          return;
        }

        // Each entry spawns 140 ticks before its scheduled time, so its countdown starts at no
        // more than 140.
        if (this.nextSpawnIndex < this.spawnTimes.length && this.spawnTimes[this.nextSpawnIndex] - 140 <= super.count) {
          spawnEnemy();
        }

        updateAttackSweep();
        updateEnemyCountdowns();

        moveSprites(this.defenderSprites, this.defenderStats);
        if (this.variant == 4) {
          moveSprites(this.secondarySprites, this.secondaryStats);
        }

        if (this.processedCount >= this.spawnTimes.length) {
          Sound.stopAll();
          super.state = 2;
          // Only layout 4 can end lost, and only when balance is negative.
          super.won = this.balance >= 0 || this.variant != 4;
          super.bonus = -1;

          if (MainScreen.levelMode == 1) {
            int bonusBase = 0;
            // A spareCounter of 2 or less picks the base by layout (layouts 1 and 3 get 0); larger
            // values use 1000.
            if (GameScreen.spareCounter <= 2) {
              switch (this.variant) {
                case 0:
                  bonusBase = 500;
                  break;
                case 2:
                  bonusBase = 700;
                  break;
                case 4:
                  bonusBase = 1000;
                  break;
                default:
                  bonusBase = 0;
                  break;
              }
            } else {
              bonusBase = 1000;
            }

            // Hit fraction in 16.16 fixed point times the base: 15 hits and 5 misses with base 700
            // give (15<<16)/20 = 49152, then 49152*700 >> 16 = 525.
            this.bonusScore = (this.hitCount << 16) / (this.hitCount + this.missCount) * bonusBase >> 16;
            GameScreen.money += this.bonusScore;
          } else {
            // Level mode 0 keeps one best-accuracy byte per fadeTimer in the low 23 bits of
            // levelData[..][3], at bit offset fadeTimer*8. A win that sets or beats that byte
            // rewrites only that byte, saves block 1 and leaves the whole word in super.bonus;
            // otherwise bonus is -1.
            int previousBest = MainScreen.levelData[MainScreen.selectedLevel][3] & 8388607;
            int previousThemeBest = previousBest >> (GameScreen.fadeTimer << 3) & 255;
            super.bonus = this.hitCount * 100 / (this.hitCount + this.missCount);
            if (super.won && (previousThemeBest == 0 || super.bonus > previousThemeBest)) {
              int clearMask = 255 << (GameScreen.fadeTimer << 3);
              MainScreen.levelData[super.selection][3] &= ~clearMask;
              MainScreen.levelData[super.selection][3] |= super.bonus << (GameScreen.fadeTimer << 3);
              super.bonus = MainScreen.levelData[super.selection][3];
              Device.app.writeSaveBlock(1);
            } else {
              super.bonus = -1;
            }
          }
        } else if (this.defenderStats[0][4] <= -5) {
          Sound.stopAll();
          super.state = 2;
          super.bonus = -1;
          super.won = false;
          this.bonusScore = 0;
        }

        // The player sprite loops sequence 1 on every play tick.
        if (this.owner.playerSprite != null) {
          this.owner.playerSprite.playSequence(1);
          this.owner.playerSprite.advanceCommand();
        }

        this.board.moveActors();
        break;
    }

    GameScreen2.updateEffects();
  }

  protected final void tick() {
    switch (super.state) {
      case 0:
        // Bit 1 of keyMask is the press tested throughout this class; it dismisses the page and
        // starts music only when sound is on.
        if ((GameScreen.keyMask >> 1 & 1) == 1) {
          MainScreen.pageLines = null;
          super.state = 1;
          if (Device.getByteSetting(1) != 0) {
            setTrackVolume(100);
            Sound.play(musicTrack);
          }
        }
        // Keys are cleared on every tick of the message page so a press doesn't carry into play.
        GameScreen.activeDirection = 0;
        GameScreen.lastKey = 0;
        GameScreen.keyMask = 0;
        return;
      case 1:
        updateAttackInput();
        break;
      case 2:
        handleEndPageKey();
        break;
      case 3:
        handleStartPageKey();
        break;
      default:
        break;
    }
  }

  /**
   * Draws each open row whose countdown lies between 0 and its [7] limit: a hold bar from its x
   * when it has a hold cost, the effect sprite, and the shrinking ring while its diameter is at
   * least 20. Layout 4 mirrors each piece at viewWidth minus x, with the ring in white.
   */
  private void drawWaveEffects(ScreenPainter painter) {
    if (this.enemies == null) {
      return;
    }

    for (int i = 0; i < this.enemies.length; i++) {
      if (this.enemies[i][0] > 0 && this.enemies[i][0] < this.enemies[i][7] && this.enemies[i][6] == 0) {
        if (this.enemies[i][4] != 0) {
          int imageIndex = 10;
          // [4]/[5] recovers the hold cost because [4] was speed times cost; costs under 35 use
          // slot 14, others slot 10.
          if (this.enemies[i][4] / this.enemies[i][5] < 35) {
            imageIndex = 14;
          }
          painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
          painter.drawImage(Device.images[imageIndex], this.enemies[i][1],
              this.enemies[i][2] - Device.getImageHeight(imageIndex) / 2, 20);
          if (this.variant == 4) {
            painter.drawImage(Device.images[imageIndex], GameScreen.viewWidth - this.enemies[i][1],
                this.enemies[i][2] - Device.getImageHeight(imageIndex) / 2, 20);
          }
        }
        this.effectSprite.level = this.theme;
        this.effectSprite.startSequence(0);
        this.effectSprite.render(this.enemies[i][1], this.enemies[i][2]);
        if (this.variant == 4) {
          this.effectSprite.render(GameScreen.viewWidth - this.enemies[i][1], this.enemies[i][2]);
        }
        painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        if (this.enemies[i][3] >= 20) {
          drawArc(painter, this.enemies[i][1], this.enemies[i][2], this.enemies[i][3], this.enemies[i][3],
              this.theme, 0);
          if (this.variant == 4) {
            drawArc(painter, GameScreen.viewWidth - this.enemies[i][1], this.enemies[i][2], this.enemies[i][3],
                this.enemies[i][3], 3, 0);
          }
        }
        // Layout 3 hints during the last 20 ticks, the press window: over taps until three hits,
        // and over holds not yet started until three holds succeed.
        if (this.variant == 3 && this.enemies[i][0] <= 20
            && (this.hitCount < 3 && this.enemies[i][4] == 0
                || this.leakCount < 3 && this.enemies[i][4] != 0 && this.attackState[6] == 0)) {
          painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
          MainScreen.drawAnimation(this.enemies[i][1], this.enemies[i][2] - 10, 33);
        }
      }
    }
  }

  /**
   * Draws the active hold bar revealed from its left edge in step with progress, a pulsing target
   * ring at the bar end while the attack sprite plays sequence 4, the sprite itself and, in layout
   * 3, a guide that follows the revealed edge until three holds succeed.
   */
  private void renderAttackEffect(ScreenPainter painter, BattleScreen battleScreen, Tile sprite) {
    ScreenPainter paintCtx = painter;
    Object spriteObj = sprite;

    BattleScreen battle = battleScreen;
    int movedX = 0;
    paintCtx.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
    if (battle.attackState[0] > 0) {
      // Full reveal comes at target minus 11 steps: with target 100 and step 2 that is 78, so
      // progress 39 shows half the width.
      int remaining = battle.attackState[7] - 11 * battle.attackState[5];
      movedX = battle.attackState[6] * battle.attackState[3];
      if (remaining > 0) {
        movedX /= remaining;
      }
      paintCtx.setClip(battle.attackState[1], 0, movedX, GameScreen.viewHeight);
      paintCtx.drawImage(
          Device.images[battle.attackState[8]], battle.attackState[1],
          battle.attackState[2] - Device.getImageHeight(battle.attackState[8]) / 2, 20);
      paintCtx.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
    }
    if (spriteObj != null && ((Tile) spriteObj).isPlaying()) {
      if (((Tile) spriteObj).getSequenceIndex() == 4) {
        // The diameter cycles 20, 22, 24 with the tick count.
        int targetDiameter = 20 + 2 * (((MenuScreen) battle).count % 3);
        paintCtx.setColor(battle.theme);
        battle.drawArc(
            paintCtx, battle.attackState[1] + battle.attackState[3], battle.attackState[2],
            targetDiameter, targetDiameter, battle.theme, 0);
      }
      paintCtx.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);

      ((Tile) spriteObj).render(0, 0);
    }
    if (battle.variant != 3 || battle.attackState[0] <= 0 || battle.leakCount >= 3) {
      return;
    }

    // animFrame 10 is set while progress is still before the success window.
    if (battle.attackState[6] > 0 && battle.attackState[6] < battle.attackState[7] - 10 * battle.attackState[5]) {
      MainScreen.animFrame = 10;
    }

    // Clamped to the bar width because progress keeps growing after full reveal.
    if (movedX > battle.attackState[3]) {
      movedX = battle.attackState[3];
    }
    MainScreen.drawAnimation(
        battle.attackState[1] + movedX,
        battle.attackState[2] - battle.attackState[4], 33);
  }

  /**
   * The success window is progress in (target - 10*step, target]: with target 100 and step 2 that
   * is 82 to 100, reached after 41 to 50 held ticks. Holding past the target or releasing before
   * the window is a miss in mode 1.
   */
  private void updateAttackSweep() {
    // Charges the attack while the key is held; releasing it resolves the attack.
    if (this.attackState[0] > 0 && super.state != 2 && this.enemies[this.currentEnemySlot][6] == 0) {
      if ((GameScreen.keyMask >> 1 & 1) == 1) {
        this.attackState[6] += this.attackState[5];
        if (this.attackState[6] <= this.attackState[7]) {
          // Exactly one step lands just before the window (progress 80 in the example). It moves
          // the sprite to the bar end and starts the target sequence.
          if (this.attackState[6] > this.attackState[7] - 11 * this.attackState[5]
              && this.attackState[6] <= this.attackState[7] - 10 * this.attackState[5]) {
            this.attackSprite.offsetX = this.attackState[1] + this.attackState[3];
            this.attackSprite.startSequence(4);
          } else if (this.attackSprite.getSequenceIndex() == 3) {
            // Until then the frame follows the reveal, one frame per 20% of width, clamped to
            // sequence 3's frames: width 50 and movedX 25 give 25*100/50/20 = 2.
            int movedX = this.attackState[6] * this.attackState[3] / (this.attackState[7] - 11 * this.attackState[5]);
            int frame = movedX * 100 / this.attackState[3] / 20;
            if (frame >= this.attackSprite.getFrameCount(3)) {
              frame = this.attackSprite.getFrameCount(3) - 1;
            }
            if (frame < 0) {
              frame = 0;
            }
            this.attackSprite.selectFrame(3, frame);
            this.attackSprite.advanceCommand();
          }
        } else {
          this.attackSprite.resetSequence();
          recordMiss(1);
        }
      } else {
        if (this.attackSprite != null) {
          this.attackSprite.resetSequence();
        }
        if (this.attackState[6] > this.attackState[7] - 10 * this.attackState[5]) {
          this.leakCount++;
          recordHit(1);
        } else {
          recordMiss(1);
        }
      }
    }

    // Sequence 4 keeps animating after the hold ends.
    if (this.attackSprite != null && this.attackSprite.getSequenceIndex() == 4) {
      this.attackSprite.advanceCommand();
    }
  }

  /**
   * Counts each live row down and shrinks its ring by its speed. When the current row reaches
   * zero, an entry still unresolved (a hold still held included) counts as a mode-0 miss. The
   * current row then advances and is counted as processed, but only while processedCount does not
   * exceed nextSpawnIndex.
   */
  private void updateEnemyCountdowns() {
    if (this.enemies == null) {
      return;
    }

    for (int i = this.enemies.length - 1; i >= 0; i--) {
      if (this.enemies[i][0] <= 0) {
        this.enemies[i][0] = 0;
        if (i == this.currentEnemySlot) {
          if (this.enemies[i][6] == 0) {
            if (this.attackSprite != null) {
              this.attackSprite.resetSequence();
            }
            recordMiss(0);
          }
          if (this.processedCount <= this.nextSpawnIndex) {
            this.currentEnemySlot++;
            this.currentEnemySlot %= this.enemies.length;
            this.processedCount++;
          }
        }
      } else {
        this.enemies[i][0]--;
        this.enemies[i][3] -= this.enemies[i][5];
      }
    }
  }

  /**
   * Judges a fresh press against the current row. It is ignored during a hold, once the row is
   * resolved, or before its countdown drops below [7]. In the last 20 ticks a tap row scores at
   * once and a hold row starts a hold; an earlier press, or one at zero, is a miss.
   */
  private void updateAttackInput() {
    if ((GameScreen.keyMask >> 1 & 1) != 1 || this.attackState[0] > 0 || this.enemies == null
        || this.enemies[this.currentEnemySlot][6] != 0
        || this.enemies[this.currentEnemySlot][0] >= this.enemies[this.currentEnemySlot][7]) {
      return;
    }

    if (this.enemies[this.currentEnemySlot][0] <= 20 && this.enemies[this.currentEnemySlot][0] > 0) {
      if (this.enemies[this.currentEnemySlot][4] == 0) {
        recordHit(0);
        return;
      }
      this.attackState[0] = 1;
      this.attackState[1] = this.enemies[this.currentEnemySlot][1];
      this.attackState[2] = this.enemies[this.currentEnemySlot][2];
      this.attackState[5] = this.enemies[this.currentEnemySlot][5];
      // Hold costs under 35 pick slot 15, others 11, and the theme then adds 0 to 2, matching the
      // images loaded in init.
      int indicatorFrame = this.enemies[this.currentEnemySlot][4] / this.attackState[5] < 35 ? 15 : 11;
      this.attackState[8] = indicatorFrame;
      if (this.theme == 1) {
        this.attackState[8]++;
      } else if (this.theme == 2) {
        this.attackState[8] += 2;
      }
      this.attackState[3] = Device.spriteWidth(this.attackState[8]);
      this.attackState[4] = Device.getImageHeight(this.attackState[8]);
      // The target equals the hold cost because [4] was speed times cost, so progress growing by
      // speed per tick reaches it after cost/speed ticks.
      this.attackState[7] = this.enemies[this.currentEnemySlot][4] / this.attackState[5];
      this.attackState[6] = 0;
      if (this.attackSprite != null) {
        this.attackSprite.offsetX = this.attackState[1];
        this.attackSprite.offsetY = this.attackState[2];
        this.attackSprite.startSequence(3);
      }
      setTrackVolume(100);
    } else {
      recordMiss(0);
    }
  }

  /**
   * In level mode 0, key 14 retries by rerunning init after restoring the sound setting and key 15
   * exits; in level mode 1 only the bit-1 press exits.
   */
  private void handleEndPageKey() {
    if (MainScreen.levelMode == 0) {
      if (GameScreen.lastKey == 14) {
        Device.setByteSetting(1, this.savedSoundLevel);
        init(this.owner);
      } else if (GameScreen.lastKey == 15) {
        onExit();
      }
      GameScreen.activeDirection = 0;
      GameScreen.lastKey = 0;
      GameScreen.keyMask = 0;
    } else if ((GameScreen.keyMask >> 1 & 1) == 1) {
      GameScreen.keyMask = 0;
      onExit();
    }
  }

  /**
   * Key 14 turns sound on at the top level, since setting levelVolumes.length maps to the table's
   * last entry in setTrackVolume; key 15 keeps it off. Either key moves to the message page.
   */
  private void handleStartPageKey() {
    if (GameScreen.lastKey == 14) {
      Device.setByteSetting(1, Sound.levelVolumes.length);
      super.state = 0;
    } else if (GameScreen.lastKey == 15) {
      super.state = 0;
    }
    GameScreen.activeDirection = 0;
    GameScreen.lastKey = 0;
    GameScreen.keyMask = 0;
  }

  /**
   * Draws a circle of the given size centred on (cx, cy) in colors[colorIndex], so colorIndex must
   * be 0 to 3; the last parameter is not read.
   */
  private void drawArc(ScreenPainter painter, int cx, int cy, int width, int height, int colorIndex,
      int unused) {
    painter.setColor(this.colors[colorIndex]);
    painter.drawArc(cx - width / 2, cy - height / 2, width, height, 0, 360);
  }

  /**
   * Fills the next row from the schedule entry at nextSpawnIndex, and does nothing once the
   * schedule is used up or while that row is still counting down. Layout 4 uses a fixed x in the
   * left half; the others use menuX plus the entry's offset.
   */
  private void spawnEnemy() {
    if (this.enemies == null || this.nextSpawnIndex >= this.spawnTimes.length
        || this.enemies[this.nextEnemySlot][0] > 0) {
      return;
    }

    int enemyX = this.variant == 4 ? GameScreen.menuX / 2 + 10
        : GameScreen.menuX + this.spawnXOffsets[this.nextSpawnIndex];
    int enemyY = GameScreen.pauseTimer + this.spawnYOffsets[this.nextSpawnIndex];
    int hitCost = this.spawnCosts[this.nextSpawnIndex];
    int maxHealth = this.spawnHealth[this.nextSpawnIndex];
    int speed = this.spawnSpeeds[this.nextSpawnIndex];
    // Countdown is measured from now, so the three entries spawned by init at count 0 get their
    // full scheduled time.
    int countdown = this.spawnTimes[this.nextSpawnIndex] - super.count;
    this.enemies[this.nextEnemySlot][0] = countdown;
    this.enemies[this.nextEnemySlot][1] = enemyX;
    this.enemies[this.nextEnemySlot][2] = enemyY;
    // The ring starts at speed times countdown and loses speed each tick, so it reaches 0 exactly
    // when the countdown does.
    this.enemies[this.nextEnemySlot][3] = speed * countdown;
    this.enemies[this.nextEnemySlot][4] = speed * hitCost;
    this.enemies[this.nextEnemySlot][5] = speed;
    this.enemies[this.nextEnemySlot][6] = 0;
    this.enemies[this.nextEnemySlot][7] = maxHealth;
    this.nextEnemySlot++;
    this.nextEnemySlot %= this.enemies.length;
    this.nextSpawnIndex++;
  }

  /**
   * Raises every present slot one level. A slot reaching level 1 comes back: it reverses if it was
   * leaving (sequence 4) or switches to sequence 1 if still playing. If hidden, it is placed below
   * the view at its home x and climbs with sequence 5 until moveSprites snaps it home. Higher
   * levels step the shown sequence up, at most to 3.
   */
  private void raiseSprites(Tile[] sprites, int[][] stats) {
    int i;
    // Stops once the last slot, which starts lowest, reaches level 4; with 15 slots it starts at
    // -3, so the row tops out after seven net raises.
    if (stats[stats.length - 1][4] == 4) {
      return;
    }
    for (i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        stats[i][4]++;
        if (stats[i][4] == 1) {
          if (sprites[i].getSequenceIndex() == 4) {
            stats[i][2] = -stats[i][2];
            stats[i][3] = -stats[i][3];
            sprites[i].playSequence(5);
          } else if (sprites[i].isPlaying()) {
            sprites[i].playSequence(1);
          } else {
            stats[i][2] = 0;
            stats[i][3] = -1;
            sprites[i].offsetX = stats[i][0];
            sprites[i].offsetY = GameScreen.viewHeight + this.originY;
            sprites[i].playSequence(5);
          }
        } else if (stats[i][4] > 0) {
          int nextCommand = sprites[i].getSequenceIndex() + 1;
          if (nextCommand <= 3) {
            sprites[i].playSequence(nextCommand);
          }
        }
      }
    }
  }

  /**
   * Lowers each present slot one level. A climbing slot (sequence 5) that falls to 0 turns round
   * and leaves with sequence 4. A shown slot steps its sequence down only while its level is below
   * 3, so going from 1 to 0 plays sequence 0, after which moveSprites sends it away.
   */
  private static void lowerSprites(Tile[] sprites, int[][] stats) {
    int i;

    for (i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        stats[i][4]--;
        if (sprites[i].isPlaying()) {
          if (sprites[i].getSequenceIndex() == 5 && stats[i][4] == 0) {
            stats[i][3] = -stats[i][3];
            sprites[i].playSequence(4);
          } else if (sprites[i].getSequenceIndex() <= 3) {
            int nextCommand = sprites[i].getSequenceIndex() - 1;
            if (nextCommand >= 0) {
              if (stats[i][4] < 3) {
                sprites[i].playSequence(nextCommand);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Scores a hit: mode 0 for a tap, 1 for a released hold. At the threshold, layouts other than 4
   * always add 10 and raise the defenders; layout 4 does so only on a roll below 20, also lowering
   * the mirror row, and otherwise keeps the streak so the next hit rolls again.
   */
  private void recordHit(int mode) {
    int roll = Geometry.random(0, 100);

    this.hitCount++;
    this.hitStreak++;
    this.missStreak = 0;

    // Input is cleared so one press is judged only once.
    GameScreen.activeDirection = 0;
    GameScreen.lastKey = 0;
    GameScreen.keyMask = 0;

    if (this.hitStreak >= this.hitThreshold) {
      if (this.variant == 4) {
        if (roll < 20) {
          this.balance += 10;
          raiseSprites(this.defenderSprites, this.defenderStats);
          lowerSprites(this.secondarySprites, this.secondaryStats);
          this.hitStreak = 0;
        }
      } else {
        this.balance += 10;
        raiseSprites(this.defenderSprites, this.defenderStats);
        this.hitStreak = 0;
      }
    }

    this.attackState[0] = 0;
    // Marks the row as hit; drawWaveEffects and input handling skip it from now on.
    this.enemies[this.currentEnemySlot][6] = 10;

    if (mode == 0) {
      GameScreen2.addEffect(
          2, this.enemies[this.currentEnemySlot][1],
          this.enemies[this.currentEnemySlot][2], 0, 0, this.theme,
          0, 2);
      if (this.variant == 4) {
        // On a roll below 30 the mirrored side gets the falling effect that recordMiss uses.
        if (roll < 30) {
          GameScreen2.addEffect(
              3, GameScreen.viewWidth - this.enemies[this.currentEnemySlot][1],
              this.enemies[this.currentEnemySlot][2], GameScreen.viewWidth - this.enemies[this.currentEnemySlot][1],
              Device.screenHeight, this.theme, 10,
              1);
        } else {
          GameScreen2.addEffect(
              2, GameScreen.viewWidth - this.enemies[this.currentEnemySlot][1],
              this.enemies[this.currentEnemySlot][2], 0, 0, this.theme,
              0, 2);
        }
      }
    } else {
      GameScreen2.addEffect(
          2, this.attackState[1] + this.attackState[3], this.attackState[2], 0, 0,
          this.theme, 0, 4);
    }

    // Restores channel 1 to the setting's volume after a miss muted it.
    setTrackVolume(100);
  }

  /**
   * Counts a miss: mode 0 for taps, early presses and rows that ran out, 1 for a failed hold. At
   * the threshold, layouts other than 4 subtract 10 and lower the defenders; layout 4 does so on a
   * roll below 60, also raising the mirror row. Only mode 0 adds an effect.
   */
  private void recordMiss(int mode) {
    int roll = Geometry.random(0, 100);

    this.missCount++;
    this.missStreak++;
    this.hitStreak = 0;

    GameScreen.activeDirection = 0;
    GameScreen.lastKey = 0;
    GameScreen.keyMask = 0;

    if (this.missStreak >= this.missThreshold) {
      if (this.variant == 4) {
        if (roll < 60) {
          this.balance -= 10;
          raiseSprites(this.secondarySprites, this.secondaryStats);
          lowerSprites(this.defenderSprites, this.defenderStats);
          this.missStreak = 0;
        }
      } else {
        this.balance -= 10;
        lowerSprites(this.defenderSprites, this.defenderStats);
        this.missStreak = 0;
      }
    }

    this.attackState[0] = 0;
    this.enemies[this.currentEnemySlot][6] = -10;

    if (mode == 0) {
      GameScreen2.addEffect(
          3, this.enemies[this.currentEnemySlot][1],
          this.enemies[this.currentEnemySlot][2], this.enemies[this.currentEnemySlot][1], Device.screenHeight,
          this.theme, 10, 1);
      if (this.variant == 4) {
        if (roll < 60) {
          GameScreen2.addEffect(
              2, GameScreen.viewWidth - this.enemies[this.currentEnemySlot][1],
              this.enemies[this.currentEnemySlot][2], 0, 0, this.theme,
              0, 2);
        } else {
          GameScreen2.addEffect(
              3, GameScreen.viewWidth - this.enemies[this.currentEnemySlot][1],
              this.enemies[this.currentEnemySlot][2], GameScreen.viewWidth - this.enemies[this.currentEnemySlot][1],
              Device.screenHeight, this.theme, 10,
              1);
        }
      }
    }

    // Mutes channel 1 until the next hit or hold start.
    setTrackVolume(0);
  }

  /**
   * Sets channel 1 to the level-table volume for the current sound setting when play is positive,
   * and to 0 otherwise or when the setting is 0.
   */
  private static void setTrackVolume(int play) {
    byte track = 0;
    if (play > 0) {
      byte slotId = Device.getByteSetting(1);
      if (slotId > 0) {
        track = Sound.levelVolumes[slotId - 1];
      } else {
        track = 0;
      }
    }
    Sound.setChannelVolume(1, track);
  }
}
