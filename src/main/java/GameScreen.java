/**
 * Abstract base for a game screen, plus the static overlay systems drawn on top of it: key
 * routing, frame pacing, a branching dialogue box, a phone menu, diary and task lists, a travel
 * map and a cheat menu. handleKey and releaseKey turn key codes into activeDirection and the
 * keyMask bits, or into screenState changes. updateFrame calls the subclass update and paces
 * frames, and drawFrame draws background, overlay, dialogue box and HUD in that order. Nearly all
 * state is static and shared: currentLevel of -1 means no dialogue is open, and screenState picks
 * which overlay draws and how keys act. loadTables must run before the travel map or cheat menu
 * read cellMasks and layerTiles, and the stage tables must be filled before startStage.
 */
public abstract class GameScreen {
  static int stageIndex;
  /**
   * Scratch value used only while loadTables reads each group's column count.
   */
  private static int rowLength;
  static int stageId;
  private static int stageCount;
  static int spareCounter;
  /**
   * Sum of clamped frame durations since reset; pauseGame snapshots it and resumeGame restores it.
   */
  private static int accumulatedTime;
  /**
   * Incremented once per updateFrame; drawPhoneMenu tests its low two bits so the bonus icon shows
   * on one frame in four.
   */
  private static int frameCount;
  /**
   * Duration of the last frame in milliseconds, clamped to 0..125 so a stall cannot produce a huge
   * step.
   */
  static int frameDuration;
  private int savedTime;
  /**
   * Timestamp taken at the previous updateFrame; resumeGame and reset set it to now so the next
   * delta starts fresh.
   */
  private int lastTime;
  /**
   * Most recent key passed to handleKey; cleared on pause, on resume and when the dialogue
   * advances.
   */
  static int lastKey;
  /**
   * Direction code 0..7 from the last pressed key; 0 when the key has no direction.
   */
  static int activeDirection;
  /**
   * Bits of held keys: single keys give 2, 4, 8, 16 or 32, and some codes set two bits at once
   * (see keyToMask).
   */
  static int keyMask;

  /**
   * While true, handleKey and releaseKey return at once, so keyMask keeps whatever it held.
   */
  static boolean keysLocked = false;

  /**
   * Any non-zero value makes updateFrame return true.
   */
  static int exitRequested;
  /**
   * While set, drawFrame draws nothing and updateFrame skips sound, frame advance and sleep.
   */
  static boolean paused;
  /**
   * Selects the active overlay. Phone menu rows 0..3 lead to states 8, 7, 4 and 1, state 4 is the
   * travel map, state 5 the cheat menu, and 10 through 22 are scene states that the back key may
   * close.
   */
  static int screenState;
  /**
   * Sound id played on the next unpaused frame; -1 means nothing is queued.
   */
  static int pendingSound;
  /**
   * Top edge of the visibility rectangle used by isOnScreen.
   */
  static int viewTop;
  static int viewWidth;
  /**
   * X passed with anchor 17 for the centred titles and arrows of the diary and task lists.
   */
  static int menuX;
  static int viewHeight;
  static int pauseTimer;

  /**
   * Restarted on sequence 1 when the back key cancels a scene in screen state 11.
   */
  Tile playerSprite;

  /**
   * Main layer from loadScene; its area size bounds clampX and clampY, so it must be loaded before
   * they are called.
   */
  protected TileMap frameA;
  /**
   * Reset to 0 by every loadScene call.
   */
  protected int offsetX;
  protected int offsetY;
  protected TileMap frameB;
  /**
   * Reset to 0 only when loadScene loads the second layer.
   */
  protected int offsetX2;
  protected int offsetY2;
  protected TileMap frameC;

  Hud hud;

  /**
   * When false, startStage shows tile 18's sequence 1 with its own label in place of sequence 0.
   */
  static boolean skipHints = true;
  static byte[] rowTable = new byte[]{ 0, 1, 5, 9};
  static byte[] zeroTable = new byte[]{ 0, 0, 0, 0};
  static byte[][] spriteGroups = new byte[][]{
      { 0, 0, 0},
      { 0, 0, 127},
      { 127, 127, 127},
      { 127, 127, 127},
      { 127, 127, 127},
      { 0, 127, 127},
      { 127, 127, 127},
      { 127, 127, 127},
      { 127, 127, 127},
      { 0, 127, 127},
      { 127, 127, 127},
      { 127, 127, 127},
      { 127, 127, 127}};
  static final byte[][] motionTable = new byte[][]{
      { -2, 1, 4, -3, 3, -2},
      { 2, -1, 4, -2, -3, 2},
      { 4, -3, 2, -2, -2, 1},
      { 3, -2, -3, 3, 2, -1},
      { -4, 3, 3, -2, 1, 1},
      { 1, -1, 4, -2, 2, -1},
      { 2, -1, 3, -3, 4, -3},
      { 4, -3, -4, 4, 2, 2},
      { -1, 2, 3, -2, 2, -1},
      { -2, 3, -4, 2, -1, 2},
      { 4, -3, 5, -4, 1, -1},
      { 3, -2, -5, 5, 4, -2}};
  /**
   * Holds the same array object as rowTable, not a copy, so writes through either name are seen by
   * both.
   */
  static byte[] initialRow = rowTable;
  static byte[] initialZeros = zeroTable;
  static int spareTotal;
  /**
   * Cleared by dispose.
   */
  public Tile overlay;
  static int walkFrames;
  static boolean minigameWon = false;
  /**
   * Set to -1 when the back key closes a scene in levelMode 1.
   */
  static int winScript = -1;
  static int loseScript = -1;
  static int fadeTimer;
  static int menuTimer;
  /**
   * Scene active in the scene screen states; its state field controls whether back or pause may
   * interrupt it.
   */
  static MenuScreen currentScene;
  static boolean hidden = false;
  static boolean unusedFlag;
  static int runningScripts = 0;
  /**
   * Four parallel tables filled by loadTables, indexed [group][column]; layerTiles is searched by
   * the travel map and cheat menu.
   */
  static short[][] tileIndexes;
  static short[][] layerTiles;
  static short[][] tileFlags;
  /**
   * Each cell packs up to eight bytes, byte k at bits 8k..8k+7; byte i is travel item i's target,
   * and a value of 127 marks it unavailable.
   */
  static long[][] cellMasks;

  /**
   * Labels shown by the cheat menu's layer list, indexed [group][layer]; a null entry falls back
   * to "Layer i".
   */
  static final String[][] levelNames = new String[][]
      { { "start DAY 1", "Living room 2 D1", "Living room 3 D1", "Living room 4 D1", "Living room 5 D1", "Living room 6 D1", "Living room 4 staircase D1", "Living room 1 D2", "Living room 2 D2", "Living room 3 D2", "Living room 1 D3", "Living room cutscene1 D3", "Living room 2 D3", "Living room 3 D3", "Living room 4 D3", "Living room 1 ID" },
      { "Mileys room 1 D1", "Mileys room 2 D1", "Mileys room 3 D1", "Mileys room 4 D1", "Mileys room 5 D1", "Mileys room 6 D1", "Mileys room 7 D1", "Mileys room 8 D1", "Mileys room 8 D1 error1", "Mileys room 8 D1 error2", "start DAY 2", "Mileys room 1 D2", "Mileys room 2 D2", "Mileys room 3 D2", "start DAY 3", "Mileys room 2 D3", "Mileys room 3 D3", "Mileys room 4 D3", "Mileys room 5 D3", "Mileys room 1 ID" },
      { "Beach 1 D1", "Beach cutscene1 D1", "Beach cutscene2 D1", "Beach 2 D1", "Beach cutscene3 D1", "Beach 3 D1", "Beach cutscene4 D1", "Beach cutscene5 D1", "Beach 1 D2", "Beach 2 D2", "Beach 3 D2", "Beach 1 D3", "Beach 2 D3", "Beach 3 D3", "Beach 1 ID", "------Beach Alenka v risi divu D2--------" },
      { "Park cutscene1 D3", "Park cutscene2 D3", "Park cutscene3 D3", "Park 4 D3", "Park 1 ID", "Park cutscene2 D3 mikayla," },
      { "School corridor cutscene1 D2", "School corridor 1 D2", "School corridor 1 D2-cafeteria door", "School corridor cutscene2 D2", "School corridor 2 D2", "School corridor 2 D2-cafeteria", "School corridor 3 D2", "School corridor 4 D2", "School corridor cutscene 3 D2", "School corridor 5 D2", "School corridor 6 D2", "School corridor cutscene 4 D2", "School corridor 7 D2", "School corridor 1 D3", "School corridor 2 D3", "School corridor 3 D3", "School corridor 4 D3", "School corridor 4 D3 cafeteria door", "School corridor 1 ID", "School corridor 5 D2 School door", "School corridor 6 D2 cafeteria door", "School corridor 5 D2 cafeteria door", "School corridor 7 D2 School door" },
      { "School cafeteria 1 D2", "School cafeteria 2 D2", "School cafeteria cutscene1 D2", "School cafeteria 3 D2", "School cafeteria cutscene 2 D2", "School cafeteria 4 D2", "School cafeteria 5 D2", "School cafeteria 6 D2", "School cafeteria 1 D3", "School cafeteria 2 D3", "School cafeteria 1 ID", "School cafeteria 4 D2 open mall" },
      { "Mall 1 D2", "Mall 2 D2", "Mall 1 D3", "Mall 1 ID2", "Mall 2 D3" },
      { "Backstage 1 D2", "Backstage 1 ID rock club" },
      { "Backstage 1 D3", "Backstage 3 D3", "Backstage 2 ID country club" },
      { "Backstage cutscene1 D3", "stage 1 D3", "Backstage 3 ID pop club" },
      { "stage 1 D3" },
      };
  /**
   * Dialogue tables indexed by level: the kind (2 makes choices icon driven with blank text) and
   * the cutsceneTable triples whose sprites the level shows.
   */
  static int[] stageKinds;
  static byte[][] stageLayouts;
  /**
   * Per level and row: speaker sprite slot (negative for none), briefing text id, placement
   * argument (1 puts the box at the bottom), next row (-1 branches on the chosen option) and
   * choice layout (negative for none).
   */
  static byte[][] stageNodes;
  static short[][] stageTextIds;
  static byte[][] stageArgs;
  static byte[][] stageNextIndex;
  static byte[][] stageChoices;
  /**
   * Per choice layout: the text id of each option and, in choiceTable, the row each option jumps
   * to.
   */
  static short[][] choiceTextIds;
  static byte[][] choiceTable;

  /**
   * Shown on the phone menu.
   */
  static int money = 50;

  /**
   * Triples of tile id, sequence index and label index; triple n starts at 3n. For example, triple
   * 1 is tile 18, sequence 1, label 103.
   */
  private static int[] cutsceneTable = { 18, 0, 100, 18, 1, 103, 19, 0, 111, 47, 0, 113, 48, 0, 113, 49, 0, 112, 50, 0, 112, 51, 0, 105, 52, 0, 101, 53, 0, 102, 54, 0, 104, 55, 0, 108, 95, 0, 106, 96, 0, 107, 97, 0, 112, 98, 0, 112, 99, 0, 112, 100, 0, 114, 101, 0, 109, 102, 0, 113, 103, 0, 113, 104, 0, 110, 132, 0, 129, 133, 0, 130, 134, 0, 130, 135, 0, 130, 136, 0, 130, 137, 0, 130, 138, 0, 112 };
  /**
   * -1 when no dialogue is open, Integer.MAX_VALUE for a plain message from showMessage, otherwise
   * an index into the stage tables.
   */
  static int currentLevel = -1;

  /**
   * stageTimerB is set to Integer.MAX_VALUE and copied into stageTimerA for each row;
   * handleMenuInput decrements A once per call and treats a value below 0 as expiry, so rows in
   * practice wait for a key.
   */
  private static int stageTimerA;
  private static int stageTimerB;
  /**
   * Row of the current level being shown; -1 for a plain message, which closes on the first
   * advance.
   */
  private static int currentRow;
  /**
   * True while a speaker sprite is placed beside the text.
   */
  private static boolean hasChoice;
  /**
   * -1 when a dialogue ends normally, or the row value below -1 that ended it.
   */
  public static int dialogueResult;
  /**
   * Number of speaker sprites set up by startStage; the sprite and icon arrays hold four, so a
   * layout must list at most four.
   */
  private static int choiceCount;
  private static Tile[] choiceSprites = new Tile[4];
  private static int[] choiceIcons = new int[4];
  private static int menuRows;
  /**
   * Wrapped line count of all options, at least 2 whenever options exist.
   */
  private static int subOptionRows;
  /**
   * -1 until the first confirm, which selects option 0; after that, up and down move it within
   * range.
   */
  private static int selectedSubOption = -1;
  /**
   * Wrapped lines of each option, indexed [option][line].
   */
  private static String[][] subOptions;
  private static int menuLeft;
  private static int menuTop;
  private static int menuInnerWidth;
  private static int menuTextWidth;
  private static int menuHeight;
  private static String[] menuLines;
  /**
   * Highlighted phone menu row, 0..3.
   */
  private static int menuSelection = 0;

  /**
   * How far the phone bar has slid up from the bottom edge, in pixels.
   */
  public static int scrollOffset = 0;
  /**
   * Makes phone row 0 blink, makes resetPhoneMenu start on row 0 and gives the newest task icon
   * frame 4.
   */
  public static boolean bonusUnlocked = false;

  /**
   * Counts down in drawHud and shakes the view while positive; with bonusUnlocked it reloads to 20
   * on reaching 0, so the shaking repeats.
   */
  public static int blinkTimer = 0;
  public static boolean moneyBonusFlag = false;

  /**
   * Diary list: ids store descId + 1 so that 0 marks an empty slot, and the newest entry sits at
   * index 0.
   */
  public static int saveSlotCount = 10;
  public static String[][] saveNames = new String[saveSlotCount][];
  public static int[] saveIds = new int[saveSlotCount];
  public static int saveScrollIndex = 0;

  /**
   * Task list with the same layout and rules as the diary, in five slots.
   */
  public static int shortSaveSlotCount = 5;
  public static String[][] shortSaveNames = new String[shortSaveSlotCount][];
  public static int[] shortSaveIds = new int[shortSaveSlotCount];
  public static int shortScrollIndex = 0;

  /**
   * Selected travel item: -1 when none could be preselected, and unlockableIds.length (8) for the
   * cheat entry.
   */
  private static int shopSelection = 0;
  /**
   * Travel item i moves to the group unlockableIds[i]; groups 1 and 5 have no item and map to the
   * items of groups 0 and 4.
   */
  private static int[] unlockableIds = new int[]{ 0, 2, 3, 4, 6, 7, 8, 9 };
  /**
   * X, y pairs for the nine travel items; items 0..7 are rooms and item 8 is the cheat entry.
   */
  private static int[] shopPositions = new int[]{
      25, 223, 82, 298, 115, 174, 183, 144, 47, 74, 134, 53, 29, 113,
      189, 268, 214, 237
   };
  /**
   * Allocated on the first openTravelMap call and reused after that.
   */
  private static Tile[] shopItems = null;

  /**
   * 0 shows the option list, 1 the room list and 2 the layer list of cheatTargetLevel.
   */
  private static int cheatMode = 0;
  private static int unusedCheatField = 0;
  private static int cheatTargetLevel = 0;
  private static int cheatLayer = 0;
  private static int cheatOption = 0;

  private static String[] roomNames = new String[]{
      "Living Room", "Mileys Room", "Beach", "Park", "School",
      "Cafeteria", "Mall", "Rock club", "Country club", "Pop club"
   };
  private static String[] cheatOptions = new String[]{
      "Go to...", "Clear RMS", "Get money +1000$",
      "Unlock minigames", "Unlock clothes"
   };

  /**
   * Tile ids placed first in the preload list; dispose keeps tile 131.
   */
  private static final int[] initialIds = new int[]{ 0, 1, 58, 131 };

  /**
   * Reads a press. Key 15 backs out of the current overlay and key 14 requests a pause; all other
   * keys set activeDirection and add bits to keyMask. Each back branch zeroes key, so the mapping
   * below then yields direction 0 and mask 0.
   */
  public final void handleKey(int key) {
    if (keysLocked) {
      return;
    } else {
      lastKey = key;

      if (key == 15) {
        switch (screenState) {
          case 1:
            // The back key leaves state 1 for the phone menu only when no dialogue is open;
            // otherwise key 15 still maps to direction 0 below.
            if (currentLevel == -1) {
              keyMask = activeDirection = 0;
              key = 0;
              resetPhoneMenu();
              screenState = 6;
            }
            break;

          case 4:
            keyMask = activeDirection = 0;
            key = 0;
            closeTravelMap();
            screenState = 6;
            break;

          case 6:
            keyMask = activeDirection = 0;
            key = 0;
            screenState = 1;
            break;

          case 7:
            keyMask = activeDirection = 0;
            key = 0;
            screenState = 6;
            break;

          case 8:
            keyMask = activeDirection = 0;
            key = 0;
            bonusUnlocked = false;
            blinkTimer = 0;
            screenState = 6;
            break;

          case 10:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
          case 20:
          case 21:
          case 22:
            // Back is refused while the scene is in state 2, or in state 3 on screen 10. Otherwise
            // the input is cleared, but the scene is closed only when levelMode is 1.
            if (currentScene != null
                && (screenState != 10 || currentScene.state != 3)
                && currentScene.state != 2) {
              keyMask = activeDirection = 0;
              key = 0;

              if (MainScreen.levelMode == 1) {
                winScript = -1;
                loseScript = -1;

                if (currentScene != null) {
                  currentScene.state = -1;
                  currentScene.onExit();
                  currentScene = null;
                }
              }
            }
            break;

          case 11:
            keyMask = activeDirection = 0;
            key = 0;

            // A screen 11 scene also loses its won flag, and the player sprite restarts sequence 1
            // before the scene exits.
            if (MainScreen.levelMode == 1 && currentScene != null) {
              winScript = -1;
              currentScene.won = false;
              currentScene.state = -1;
              playerSprite.startSequence(1);

              if (currentScene != null) {
                currentScene.onExit();
                currentScene = null;
              }
            }
            break;

          default:
            break;
        }
      } else if (key == 14) switch (screenState) {
        case 3:
        case 5:
        case 9:
          return;

        case 4:
          return;

        case 7:
        case 8:
          return;

        default:
          // && binds tighter than ||, so this is true for a state 3 scene on screen 10, or for any
          // scene in state 2; the pause is refused then and also while a dialogue is open.
          boolean flag = screenState == 10
              && currentScene != null
              && currentScene.state == 3
              || currentScene != null
              && currentScene.state == 2;

          if (flag || !isDialogueClosed()) {
            return;
          }

          // Sets paused directly without the time snapshot that pauseGame takes, and clears held
          // input.
          paused = true;
          keyMask = activeDirection = 0;
          return;
      }

      int direction;

      // Two codes usually share a direction, for example 7 and 20 both give 3. Codes 4, 8 and 10
      // give 7, code 2 gives 6, and anything unlisted gives 0.
      switch (key) {
        case 7:
        case 20:
          direction = 3;
          break;

        case 3:
        case 17:
          direction = 4;
          break;

        case 9:
        case 18:
          direction = 5;
          break;

        case 5:
        case 19:
          direction = 2;
          break;

        case 6:
        case 16:
          direction = 1;
          break;

        case 2:
          direction = 6;
          break;

        case 4:
        case 8:
        case 10:
          direction = 7;
          break;

        case 0:
        case 1:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        default:
          direction = 0;
      }

      activeDirection = direction;

      int mask = keyToMask(key);

      // OR lets several held keys combine; releaseKey removes only the released key's bits.
      keyMask |= mask;
      return;
    }
  }

  /**
   * Subclasses may override this; the base says closed only when currentLevel is -1.
   */
  protected boolean isDialogueClosed() {
    return currentLevel == -1;
  }

  /**
   * Clears the released key's bits. For example, after pressing 4 (bits 8 and 16), releasing 7
   * clears bit 8 and leaves 16.
   */
  public final void releaseKey(int key) {
    if (keysLocked) {
      return;
    } else {
      int mask = keyToMask(key);

      keyMask &= ~mask;
      return;
    }
  }

  /**
   * Maps a key code to its keyMask bits. Some codes give two bits: 4 gives 24 (8|16), 2 gives 20
   * (16|4), 8 gives 36 (32|4) and 10 gives 40 (32|8).
   */
  private static int keyToMask(int key) {
    switch (key) {
      case 0:
      case 1:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      default:
        return 0;

      case 4:
        return 24;

      case 5:
      case 19:
        return 4;

      case 2:
        return 20;

      case 7:
      case 20:
        return 8;

      case 3:
      case 17:
        return 16;

      case 8:
        return 36;

      case 9:
      case 18:
        return 32;

      case 10:
        return 40;

      case 6:
      case 16:
        return 2;
    }
  }

  /**
   * Clears input so keys held at pause time are not still set after resume, and snapshots the
   * accumulated time.
   */
  protected final void pauseGame() {
    paused = true;
    activeDirection = 0;
    lastKey = 0;
    keyMask = 0;
    savedTime = accumulatedTime;
  }

  /**
   * Restores the accumulated time and restarts the frame clock, so the first resumed frame does
   * not count the paused span.
   */
  protected final void resumeGame() {
    activeDirection = 0;
    lastKey = 0;
    keyMask = 0;
    accumulatedTime = savedTime;
    lastTime = (int) Resources.currentTime();
    paused = false;

    // A scene on screen 10 is re-initialised with its owner unless it is in state 2.
    if (screenState == 10 && currentScene != null && currentScene.state != 2) {
      currentScene.init(currentScene.owner);
    }

    pendingSound = -1;

    // Screen 11 queues sound 0 for the next frame; every other state clears the queue.
    if (screenState == 11) {
      pendingSound = 0;
    }
  }

  /**
   * Runs one frame: measures the time since the last call, calls update, then plays any queued
   * sound and sleeps so the frame lasts about 71 ms. It returns true once an exit has been
   * requested.
   */
  public final boolean updateFrame() {
    int frameStart = (int) Resources.currentTime();
    int now = (int) Resources.currentTime();
    int frameDelta = now - lastTime;

    lastTime = now;
    // For example, a 400 ms stall counts as 125; a negative delta, such as when the int time
    // wraps, counts as 0.
    frameDuration = Geometry.clamp(frameDelta, 0, 125);
    accumulatedTime += frameDuration;
    update();
    ++frameCount;

    if (!paused) {
      if (pendingSound != -1) {
        Sound.play(pendingSound);
        pendingSound = -1;
      }

      Resources.nextFrame();

      // Elapsed time includes update, because frameStart was read before it. For example, 50 ms
      // elapsed gives a 21 ms sleep, and 80 ms gives sleep(0).
      int elapsed = (int) Resources.currentTime() - frameStart;
      int sleepTime = 71 - elapsed;

      if (sleepTime > 0) {
        Resources.sleep(Math.min(71, sleepTime));
      } else {
        Resources.sleep(0);
      }
    }

    if (exitRequested != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Draws nothing while paused; paused is checked again before drawScene.
   */
  public final void drawFrame() {
    if (paused) {
      return;
    } else {
      drawBackground();

      if (!paused) {
        drawScene();
      }

      return;
    }
  }

  protected void drawBackground() {}

  /**
   * Order sets layering: subclass overlay first, then the dialogue box, then the HUD on top.
   */
  protected void drawScene() {
    drawOverlay();
    drawMenu();
    drawHud();
  }

  protected void drawOverlay() {}

  /**
   * Resets the clip, then draws only the soft keys while a dialogue is open; otherwise it draws
   * the HUD for screen states 1, 4, 6, 7 and 8.
   */
  protected static void drawHud() {
    ScreenPainter painter = Resources.getPainter();

    painter.setClip(0, 0, Device.screenWidth, Device.screenHeight);

    if (currentLevel != -1) {
      Geometry.drawSoftKeys( -1, -1);
      return;
    } else {
      switch (screenState) {
        case 1:
          Geometry.drawSprite(Device.images[1], null);

          if (currentLevel == -1) {
            int arrowW = Device.spriteWidth(22) / 8;
            int arrowH = Device.getImageHeight(22);
            int arrowY = viewHeight - arrowH;

            if (blinkTimer > 0) {
              --blinkTimer;

              if (bonusUnlocked && blinkTimer == 0) {
                blinkTimer = 20;
              }

              Geometry.shake( -1, 1);
              Geometry.shake( -1, 1);
            }

            Sprite arrowSprite = Device.images[22];

            // The arrow is sprite 22 split into 8 frames across; subtracting the painter's
            // translation places it at the view's right and bottom edges in screen terms.
            Geometry.drawSpriteFrame(arrowSprite,
                              viewWidth - arrowW - painter.graphics.getTranslateX(),
                              arrowY - painter.graphics.getTranslateY(), 8, 1, 1, 0);
          }
          return;

        case 4:
          int shopCursorType;

          // Soft key 11 is shown only when a travel item is selected.
          if (shopSelection == -1) {
            shopCursorType = -1;
          } else {
            shopCursorType = 11;
          }

          Geometry.drawSoftKeys(shopCursorType, 5);
          return;

        case 6:
          Geometry.drawSprite(Device.images[1], null);
          return;

        case 7:
        case 8:
          int cursorType = -1;

          Geometry.drawSoftKeys(cursorType, 5);
          return;
      }
    }
  }

  /**
   * Clears the exit flag, timers and frame count, and closes any dialogue.
   */
  public void reset() {
    exitRequested = 0;
    lastTime = (int) Resources.currentTime();
    savedTime = 0;
    accumulatedTime = 0;
    frameCount = 0;
    currentLevel = -1;
  }

  /**
   * Releases every tile instance except 131 and drops the screen's tile maps and sprites;
   * loadPendingTiles runs after the batch of releases.
   */
  public final void dispose() {
    int i;

    for (i = 0; i < Tile.instances.length; ++i) {
      if (i != 131) {
        Tile.release(i);
      }
    }

    overlay = null;
    playerSprite = null;
    TileMap.clearCache();
    frameA = null;
    frameB = null;
    frameC = null;

    if (currentScene != null) {
      currentScene.clearMessage();
    }

    Tile.loadPendingTiles();
  }

  public abstract void update();

  /**
   * Loads up to three layers from one image; an id of -1 skips that layer and leaves its field
   * null. The cache is cleared before loading and refreshed before the viewports are set. Only the
   * second layer also builds a cache.
   */
  final void loadScene(String imagePath, int tileA, int tileB, int tileC) {
    frameA = null;
    frameB = null;
    frameC = null;
    TileMap.clearCache();
    if (tileA != -1) {
      frameA = TileMap.load(imagePath, tileA);
    }

    if (tileB != -1) {
      frameB = TileMap.load(imagePath, tileB);
    }

    if (tileC != -1) {
      frameC = TileMap.load(imagePath, tileC);
    }

    TileMap.refreshCache();
    if (tileA != -1) {
      frameA.setViewport(viewWidth, viewHeight, 1, 1);
    }

    offsetX = 0;
    offsetY = 0;
    if (tileB != -1) {
      offsetX2 = 0;
      offsetY2 = 0;
      frameB.setViewport(viewWidth, viewHeight, 1, 1);
      frameB.buildCache(viewWidth, viewHeight);
    }

    if (tileC != -1) {
      frameC.setViewport(viewWidth, viewHeight, 1, 1);
    }

  }

  /**
   * Positions are 16.16 fixed point, so the bound is areaWidth << 16; for example, width 240 gives
   * 15728640.
   */
  protected final int clampX(int x) {
    if (x < 0) {
      return 0;
    } else if (x > frameA.areaWidth << 16) {
      return frameA.areaWidth << 16;
    } else {
      return x;
    }
  }

  protected final int clampY(int y) {
    return y < 0 ? 0 : (y > frameA.areaHeight << 16 ? frameA.areaHeight << 16 : y);
  }

  /**
   * Tests the tile against a screen-sized rectangle whose top is viewTop.
   */
  protected static boolean isOnScreen(Tile tile, int tileX, int tileY) {
    return tile.overlapsRect(tileX, tileY, 0, viewTop, Device.screenWidth, Device.screenHeight);
  }

  /**
   * Reads the group tables. The stream holds a skipped count and the group count; each group has a
   * skipped count and a column count; each column has three bytes, a count of mask bytes and then
   * commands. Command 0 carries a count to skip and command 3 a block to skip; other commands
   * carry nothing.
   */
  public static void loadTables(DataReader reader) {
    reader.readCount();
    stageCount = reader.readCount();
    tileIndexes = new short[stageCount][];
    layerTiles = new short[stageCount][];
    tileFlags = new short[stageCount][];
    cellMasks = new long[stageCount][];

    for (int group = 0; group < stageCount; ++group) {
      reader.readCount();
      rowLength = reader.readCount();
      tileIndexes[group] = new short[rowLength];
      layerTiles[group] = new short[rowLength];
      tileFlags[group] = new short[rowLength];
      cellMasks[group] = new long[rowLength];

      for (int col = 0; col < rowLength; ++col) {
        tileIndexes[group][col] = (short) reader.readByte();
        layerTiles[group][col] = (short) reader.readByte();
        tileFlags[group][col] = (short) reader.readByte();
        short count = reader.readCount();

        for (int k = 0; k < count; ++k) {
          long value = reader.readByte();

          // The k-th byte lands at bits 8k; for example, bytes 10 then 3 give 10 | 3 << 8 = 778.
          cellMasks[group][col] |= value << (k << 3);
        }

        count = reader.readCount();

        while (--count >= 0) {
          byte command;

          switch (command = reader.readByte()) {
            case 0:
              reader.readCount();
              break;

            case 3:
              reader.skipBlock();
          }
        }
      }
    }
  }

  /**
   * Releases the tile of each cutscene triple; tile 18 appears in two triples, so it is released
   * twice.
   */
  public static void unloadCutscenes() {
    if (cutsceneTable == null) {
      return;
    } else {
      for (int i = 0; i < cutsceneTable.length / 3; ++i) {
        int tileId = cutsceneTable[i * 3];

        Tile.release(tileId);
      }

      return;
    }
  }

  /**
   * Opens dialogue level index, or closes it when index is -1. It clears pending input, retains
   * and sets up the speaker sprites of the level's layout, then lays out row 0.
   */
  public static void startStage(int index) {
    if (index == -1) {
      currentLevel = -1;
    } else {
      Device.pendingKey = 0;
      lastKey = 0;
      currentLevel  = index;
      stageTimerB  = Integer.MAX_VALUE;
      hasChoice  = true;

      byte[] cutsceneLayout = stageLayouts[currentLevel];

      switch (stageKinds[currentLevel]) {
        case 0:
        case 1:
        case 2:
          // A level with an empty layout shows no speakers, and nothing is retained for it.
          hasChoice = cutsceneLayout.length > 0;
          if (index != -1 && hasChoice) {
            cutsceneLayout = stageLayouts[index];

            for (int i = 0; i < cutsceneLayout.length; ++i) {
              int layoutIndex = cutsceneLayout[i];

              Tile.retain(cutsceneTable[layoutIndex * 3]);
            }
          }

          for (int i = 0; i < cutsceneLayout.length; ++i) {
            int cutsceneIndex = cutsceneLayout[i];
            int tileId = cutsceneTable[cutsceneIndex * 3];
            int seqIndex = cutsceneTable[cutsceneIndex * 3 + 1];

            choiceIcons[i] = cutsceneTable[cutsceneIndex * 3 + 2];
            Tile choiceSprite = Tile.instances[tileId];

            choiceSprite.flip = 0;
            // Swaps to the triple (18, 1, 103): cutsceneTable[5] is triple 1's label.
            if (tileId == 18 && seqIndex == 0 && !skipHints) {
              seqIndex = 1;
              choiceIcons[i] = cutsceneTable[5];
            }

            choiceSprite.playSequence(seqIndex);
            choiceSprite.advanceCommand();
            choiceSprites[i] = choiceSprite;
          }

          choiceCount = cutsceneLayout.length;
      }

      currentRow = 0;
      loadStageChoices();
      // Runs after the retains, as the other retain and release sites do.
      Tile.loadPendingTiles();
      return;
    }
  }

  /**
   * Lays out currentRow of the current level. In levelMode 1 the briefing strings are loaded on
   * first use; in other modes MainScreen.briefings must already hold them.
   */
  private static void loadStageChoices() {
    if (MainScreen.levelMode == 1) {
      if (MainScreen.briefings == null) {
        MainScreen.briefings = MainScreen.loadLocalizedStrings(stageTextIds, choiceTextIds);
      }
    }

    // Each row restarts the advance timer from stageTimerB.
    stageTimerA = stageTimerB;

    byte newStage = stageNodes[currentLevel][currentRow];
    short oldStage = stageTextIds[currentLevel][currentRow];
    byte levelArg = stageArgs[currentLevel][currentRow];
    byte layout = stageChoices[currentLevel][currentRow];
    String baseText = MainScreen.briefings[oldStage];
    String[] choices = (String[]) null;

    if (layout >= 0) {
      choices = new String[choiceTextIds[layout].length];

      for (int i = 0; i < choiceTextIds[layout].length; ++i) {
        // Kind 2 levels use blank options, so only their count matters to the layout; other kinds
        // prefix each option with "-".
        if (stageKinds[currentLevel] == 2) {
          choices[i] = "";
        } else {
          choices[i] = "-" + MainScreen.briefings[choiceTextIds[layout][i]];
        }
      }
    }

    layoutMenu(newStage, baseText, levelArg, choices);
  }

  /**
   * Shows text with no speaker or options. currentLevel becomes Integer.MAX_VALUE and the row -1,
   * so the next advance in handleMenuInput closes it.
   */
  public static void showMessage(String text) {
    hasChoice  = false;
    stageTimerA  = Integer.MAX_VALUE;
    stageTimerB  = Integer.MAX_VALUE;
    currentLevel  = Integer.MAX_VALUE;
    currentRow  = -1;
    layoutMenu( -1, text, 0, (String[]) null);
  }

  /**
   * Computes the dialogue box geometry and wraps the text. With a speaker, the box's inner width
   * starts from the sprite's left extent, and the text width also loses the sprite's right extent.
   * Without one, a 240 px screen gives an inner width of 230 and a text width of 216.
   */
  private static void layoutMenu(int choiceIdx, String text, int levelArg, String[] subChoices) {
    if (choiceIdx >= 0) {
      hasChoice  = true;

      Tile sprite = choiceSprites[choiceIdx];

      menuInnerWidth = Device.screenWidth + sprite.getMinX() - 5;
      menuTextWidth  = menuInnerWidth - sprite.getMaxX() - 14;
    } else {
      hasChoice  = false;
      menuInnerWidth = Device.screenWidth - 10;
      menuTextWidth  = menuInnerWidth - 14;
    }

    menuLines = TextWrapper.wrap(text, menuTextWidth, 2);

    int textLines = menuLines.length;

    selectedSubOption = -1;
    subOptions = (String[][]) null;
    subOptionRows = 0;
    if (subChoices != null) {
      subOptions = new String[subChoices.length][];

      for (int i = 0; i < subOptions.length; ++i) {
        // Options wrap 27 px narrower than the text, to fit the option panel's indent.
        subOptions[i] = TextWrapper.wrap(subChoices[i], menuTextWidth - 27, 4);
        subOptionRows += subOptions[i].length;
      }

      subOptionRows = Math.max(2, subOptionRows);
    }

    int totalLines = Math.max(4, textLines + subOptionRows);
    int lineH = Text.fontHeight(2);

    // For example, 2 text lines and 3 option lines at a 12 px line height give max(4, 6) * 12 + 20
    // = 92.
    menuHeight = Math.max(4, menuLines.length + subOptionRows + 1) * lineH + 20;
    menuRows = totalLines;

    if (hasChoice && choiceIdx >= 0) {
      Tile sprite = choiceSprites[choiceIdx];

      // Offsets the box by the sprite's minimum corner, so the sprite drawn at the box origin has
      // that corner at 0, 0; only the chosen speaker stays visible.
      menuLeft = -sprite.getMinX();
      menuTop = -sprite.getMinY();

      for (int i = 0; i < choiceCount; ++i) {
        Tile candidate = choiceSprites[i];

        candidate.visible = i == choiceIdx;
      }
    } else {
      menuLeft = (Device.screenWidth - menuInnerWidth) / 2;
      menuTop = 10;
    }

    // Argument 1 puts the box 30 px above the view bottom; the next line still keeps it at least
    // 10 px from the top.
    if (levelArg == 1) {
      menuTop = viewHeight - 20 - 10 - menuHeight;
    }

    menuTop = Math.max(10, menuTop);
    // Because subChoices is tested first, a showMessage call never reads stageKinds with
    // Integer.MAX_VALUE.
    if (subChoices != null && stageKinds[currentLevel] == 2) {
      IconRenderer.load("", 7);
    }

  }

  /**
   * Draws the open dialogue: the panel, a prompt animation while no option is selected, the
   * speaker sprites and label, the text lines, and, once an option is selected, the option panel.
   */
  public static void drawMenu() {
    if (currentLevel == -1) {
      return;
    } else {
      ScreenPainter painter = Resources.getPainter();
      int screenW = Device.screenWidth;
      int screenH = Device.screenHeight;
      int font = 2;

      if (subOptions != null && selectedSubOption >= 0) {
        font = 2;
      }

      drawPanel(menuLeft, menuTop, menuInnerWidth, menuHeight, 18);
      if (subOptions == null || subOptions != null && selectedSubOption < 0) {
        MainScreen.drawAnimation(menuLeft + menuInnerWidth - 2,
                                 menuTop + menuHeight - 2, 40);
      }

      int textStartX = 7;
      int textStartY = 10;

      if (hasChoice) {
        painter.setClip(0, 0, screenW, screenH);
        for (int i = 0; i < choiceCount; ++i) {
          Tile sprite = choiceSprites[i];

          sprite.render(menuLeft, menuTop);
          sprite.advanceCommand();
          if (sprite.visible) {
            Text.drawText(0, MainScreen.labels[choiceIcons[i]], menuLeft + sprite.getWidth() + 13, menuTop + sprite.getMinY() - 3, 20);
            // Text then starts at the visible speaker's maximum corner, relative to the box
            // origin.
            textStartX = sprite.getMaxX();
            textStartY = sprite.getMaxY();
          }
        }
      }

      painter.setClip(0, 0, screenW, screenH);

      int textX = textStartX + menuLeft;
      int textY = textStartY + menuTop;
      int rows = menuRows;
      int lineH = Text.fontHeight(2);

      for (int i = 0; i < rows && i < menuLines.length; ++i) {
        Text.drawText(font, menuLines[i], textX, textY, 20);
        // Each line starts in the font the previous line ended with.
        font = Text.lastFont;
        textY += lineH;
      }

      if (subOptions != null && selectedSubOption >= 0) {
        int subTitleY = textY + lineH / 2;

        textX += 7;
        drawPanel(textX - 2, subTitleY, menuInnerWidth + menuLeft - textX, subOptionRows * lineH + 15, 19);
        textX += 7;
        subTitleY += 5;
        painter.setClip(0, 0, screenW, screenH);

        for (int i = 0; i < subOptions.length; ++i) {
          for (int j = 0; j < subOptions[i].length; ++j) {
            int optionFont = i == selectedSubOption ? 3 : 4;
            // Continuation lines are indented by the width of "-" plus 2, so they line up with the
            // text after an option's dash prefix.
            int dashW = j == 0 ? 0 : Text.stringWidth(optionFont, "-") + 2;

            Text.drawText(optionFont, subOptions[i][j], textX + dashW, subTitleY, 20);
            subTitleY += lineH;
          }
        }

        // Kind 2 draws the icon renderer in place of the scroll marks. Otherwise cell 0 shows when
        // an option exists above the selection and cell 1 when one exists below.
        if (stageKinds[currentLevel] == 2) {
          IconRenderer.draw(textX + 7, subTitleY - lineH / 2, 3, 20);
        } else {
          int panelMidX = textX - 2 + (menuInnerWidth + menuLeft - textX) / 2;

          if (selectedSubOption != 0) {
            drawTopEdge(panelMidX, subTitleY, 0, 24);
          }

          if (selectedSubOption < subOptions.length - 1) {
            drawTopEdge(panelMidX, subTitleY, 1, 20);
          }

        }
      }
    }
  }

  // Draws a nine-slice panel cut from a 3x3 grid sprite.
  public static void drawPanel(int x, int y, int width, int height, int spriteId) {

    // Cells are a third of the sprite each, so a 30x30 sprite gives 10 px cells. The centre and
    // edges are stretched first, then the four corners are drawn at natural size over their ends.
    Resources.getPainter().setClip(0, 0, Device.screenWidth, Device.screenHeight);

    Sprite panel = Device.images[spriteId];

    Resources.getPainter().setClip(0, 0, Device.screenWidth, Device.screenHeight);

    int cellW = panel.image.getWidth() / 3;
    int cellH = panel.image.getHeight() / 3;

    Geometry.drawScaledRegion(x + cellW, y, width - cellW * 2, height - cellH, panel, cellW * 1, cellH * 1, cellW, cellH);
    Geometry.drawScaledRegion(x + cellW, y, width - cellW * 2, cellH, panel, cellW * 1, cellH * 0, cellW, cellH);
    Geometry.drawScaledRegion(x + cellW, y + height - cellH, width - cellW * 2, cellH, panel, cellW * 1, cellH * 2, cellW, cellH);
    Geometry.drawScaledRegion(x, y + cellH, cellW, height - cellH * 2, panel, cellW * 0, cellH * 1, cellW, cellH);
    Geometry.drawScaledRegion(x + width - cellW, y + cellH, cellW, height - cellH * 2, panel, cellW * 2, cellH * 1, cellW, cellH);
    Geometry.drawSpriteRegion(panel, cellW * 0, cellH * 0, cellW, cellH, x, y, 0);
    Geometry.drawSpriteRegion(panel, cellW * 2, cellH * 0, cellW, cellH, x + width - cellW, y, 0);
    Geometry.drawSpriteRegion(panel, cellW * 0, cellH * 2, cellW, cellH, x, y + height - cellH, 0);
    Geometry.drawSpriteRegion(panel, cellW * 2, cellH * 2, cellW, cellH, x + width - cellW, y + height - cellH, 0);

  }

  /**
   * Handles a key for the open dialogue and returns whether the dialogue is still open. Confirm
   * (16 or 6) or timer expiry advances the row. The row's next index is used, or choiceTable when
   * it is -1, and a row outside the level closes the dialogue.
   */
  public static boolean handleMenuInput(int key) {
    if (currentLevel == -1) {
      return false;
    } else {
      boolean timerExpired = false;

      timerExpired |= key == 16 || key == 6 ? true : false;
      timerExpired |= stageTimerA-- < 0;
      // While options exist and none is selected yet, the advance is held back; this call's
      // confirm only selects option 0 further down.
      if (subOptions != null && selectedSubOption == -1) {
        timerExpired = false;
      }

      // Kind 2 levels with options advance only once IconRenderer.slot reaches 6, whatever the
      // key.
      if (currentLevel >= 0 && currentLevel != Integer.MAX_VALUE && stageKinds[currentLevel] == 2 && subOptions != null) {
        timerExpired = IconRenderer.slot >= 6;
      }

      if (timerExpired) {
        activeDirection = 0;
        lastKey = 0;
        Device.pendingKey = 0;
        key = 0;
        if (currentRow < 0) {
          currentLevel = -1;
        } else {
          byte nextRow = stageNextIndex[currentLevel][currentRow];

          if (nextRow == -1) {
            if (subOptions != null) {
              byte layout = stageChoices[currentLevel][currentRow];

              currentRow = choiceTable[layout][selectedSubOption];
            }
          } else {
            currentRow = nextRow;
          }

          if (currentRow >= 0 && currentRow < stageNodes[currentLevel].length) {
            loadStageChoices();
          } else {
            currentLevel = -1;
            dialogueResult = -1;
            // For example, choiceTable yielding -3 closes the dialogue with dialogueResult -3; -1
            // or a row past the end gives -1.
            if (currentRow < -1) {
              dialogueResult = currentRow;
            }
          }
        }
      }

      if (subOptions != null) {
        boolean handledByIcon = false;

        // In kind 2 the icon renderer sees the key first; a consumed key ends the call, otherwise
        // the selection is forced to 0.
        if (currentLevel >= 0 && stageKinds[currentLevel] == 2 && selectedSubOption >= 0 && !timerExpired) {
          handledByIcon = IconRenderer.consumeKey(key, false, false);
          if (handledByIcon) {
            return true;
          }

          selectedSubOption = 0;
        }

        // Keys 17 and 3 move the selection up, stopping at 0, and 18 and 9 move it down, stopping
        // at the last option; a confirm with nothing selected picks option 0.
        if (key != 17 && key != 3 || selectedSubOption < 0) {
          if (key != 18 && key != 9 || selectedSubOption < 0) {
            if ((key == 16 || key == 6) && selectedSubOption == -1) {
              selectedSubOption = 0;
            }
          } else {
            selectedSubOption = Math.min(subOptions.length - 1, selectedSubOption + 1);
          }
        } else {
          selectedSubOption = Math.max(0, selectedSubOption - 1);
        }

        // Once an option is selected, every speaker sprite is hidden and reset and only slot 0 is
        // shown.
        if (selectedSubOption != -1) {
          for (int i = 0; i < choiceCount; ++i) {
            choiceSprites[i].visible  = false;
            choiceSprites[i].resetSequence();
          }

          choiceSprites[0].visible  = true;
        }
      }

      if (currentLevel == -1) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Hides the bar again and starts on row 0 only when the bonus is unlocked, otherwise on row 1.
   */
  public static void resetPhoneMenu() {
    scrollOffset = 0;
    menuSelection = bonusUnlocked ? 0 : 1;
  }

  /**
   * Draws the phone bar (sprite 24), right-aligned with its top at screenHeight - scrollOffset, so
   * it rises as scrollOffset grows. Icons are the six frames across sprite 23; row r uses frame r,
   * and row 0 uses frame 4 on one frame in four when the bonus is unlocked.
   */
  public static void drawPhoneMenu() {
    ScreenPainter painter = Resources.getPainter();
    int screenW = Device.screenWidth;
    int screenH = Device.screenHeight;
    int barW = Device.spriteWidth(24);
    int barH = Device.getImageHeight(24);
    int barX = screenW - barW;

    painter.drawImage(Device.images[24], barX, screenH - scrollOffset, 20);
    painter.setClip(0, 0, screenW, screenH);
    Sprite item = Device.images[23];
    int lineH = item.image.getWidth() / 6;
    int itemH = item.image.getHeight();
    int itemY = screenH - scrollOffset + 40;
    int rowH = Text.fontHeight(7) + 2;

    for (int row = 0; row < 4; ++row) {
      if (row == 0 && bonusUnlocked) {
        if ((frameCount & 3) == 3) {
          Geometry.drawSpriteRegion(item, lineH * 4, 0, lineH, itemH, barX + 17, itemY, 20);
        }
      } else {
        Geometry.drawSpriteRegion(item, row * lineH, 0, lineH, itemH, barX + 17, itemY, 20);
      }

      painter.setClip(0, 0, screenW, screenH);
      if (row == menuSelection) {
        painter.setColor(5111292);
        painter.fillRect(barX + 17 + lineH, itemY - 1, 85 - lineH - 1, rowH);
        painter.setColor(2178381);
        painter.fillRect(barX + 17 + 85, itemY - 1, 1, rowH);
      }

      // Row labels are MainScreen.labels 123 through 126.
      Text.drawText(7, MainScreen.labels[123 + row], barX + 17 + lineH + 2, itemY, 20);
      itemY += rowH;
    }

    painter.setClip(0, 0, screenW, screenH);
    Text.drawText(7, "" + money, barX + barW / 2, screenH - scrollOffset + 28, 17);
  }

  /**
   * Confirm opens the highlighted row's state and up and down wrap within 0..3. Every call also
   * slides the bar up by a quarter of its height: a 160 px bar needs four calls to show fully.
   */
  public static void handlePhoneMenuInput(int key) {
    if (key == 16 || key == 6) {
      switch (menuSelection) {
        case 0:
          screenState = 8;
          break;

        case 1:
          screenState = 7;
          break;

        case 2:
          openTravelMap();
          screenState = 4;
          break;

        case 3:
          screenState = 1;
          break;
      }
    } else if (key == 17 || key == 3) {
      if (--menuSelection < 0) {
        menuSelection = 3;
      }
    } else if (key == 18 || key == 9) {
      if (++menuSelection > 3) {
        menuSelection = 0;
      }
    }

    int barH = Device.getImageHeight(24);

    if (scrollOffset < barH) {
      scrollOffset += barH / 4;
      if (scrollOffset > barH) {
        scrollOffset = barH;
      }
    }

  }

  /**
   * Adds a description to the top of the diary unless it is already listed. The oldest of the ten
   * slots drops off, the text is wrapped to two thirds of the screen width, and the view scrolls
   * to the top. It returns false for a duplicate.
   */
  public static boolean addDiaryEntry(int descId) {
    int i;

    for (i = 0; i < saveIds.length; ++i) {
      if (saveIds[i] == descId + 1) {
        return false;
      }
    }

    for (i = saveIds.length - 1; i > 0; --i) {
      saveIds[i] = saveIds[i - 1];
      saveNames[i] = saveNames[i - 1];
    }

    saveScrollIndex = 0;
    saveIds[0] = descId + 1;
    saveNames[0] = TextWrapper.wrap(MainScreen.descriptions[descId], 2 * Device.screenWidth / 3, 7);
    return true;
  }

  /**
   * Draws the diary: an inset panel, a title with position and count, a divider, then each filled
   * entry from the scroll index with an icon, wrapped lines and a divider. With a 12 px line
   * height the divider sits at y 40 and entries start at 54.
   */
  public static void drawDiary() {
    ScreenPainter painter = Resources.getPainter();
    int screenW = Device.screenWidth;
    int screenH = Device.screenHeight;
    int lineH = Text.fontHeight(7);
    int panelX;

    panelX = Device.spriteWidth(20) / 3;
    int panelY = panelX;

    drawPanel(panelX, panelY, screenW - panelX * 2, screenH - panelY - 20, 20);
    painter.setClip(0, 0, screenW, screenH);
    Text.drawText(7, MainScreen.labels[63] + " (" + (countDiaryEntries() > 0 ? saveScrollIndex + 1 : 0) + "/" + countDiaryEntries() + ")", menuX, 15, 17);
    int textY = 15 + lineH;

    painter.setClip(0, 15, screenW, screenH - 20 - 30);
    painter.setColor(0);
    painter.drawLine(30, textY + textY / 2, viewWidth - 30, textY + textY / 2);
    textY += textY;
    if (saveNames != null && saveIds[0] > 0) {
      for (int i = saveScrollIndex; i < saveNames.length; ++i) {
        if (saveNames[i] != null && saveIds[i] > 0 && textY < screenH - 20 - 30) {
          Sprite icon = Device.images[23];
          int iconW = icon.image.getWidth() / 6;
          int iconH = icon.image.getHeight();
          // The newest entry uses icon frame 5 when moneyBonusFlag is set, otherwise frame 1.
          int iconFrame = i == 0 && moneyBonusFlag ? 5 : 1;

          Geometry.drawSpriteRegion(icon, iconW * iconFrame, 0, iconW, iconH, 15, textY, 20);
          painter.setClip(0, 15, screenW, screenH - 20 - 30);
          int line = 0;

          // Lines stop before the footer, so a long entry can be cut off at the bottom.
          while (line < saveNames[i].length && textY < screenH - 20 - lineH) {
            Text.drawText(7, saveNames[i][line], 15 + iconW * 2, textY, 20);
            textY += lineH;
            ++line;
          }

          painter.setColor(0);
          painter.drawLine(30, textY + lineH, viewWidth - 30, textY + lineH);
          textY += lineH * 2;
        }
      }

      int arrowY = viewHeight - 10;

      if (saveScrollIndex != 0) {
        drawTopEdge(menuX, arrowY, 0, 24);
      }

      if (saveScrollIndex < saveIds.length - 1 && saveIds[saveScrollIndex + 1] != 0) {
        drawTopEdge(menuX, arrowY, 1, 20);
      }

    } else {
      Text.drawText(7, MainScreen.labels[64], menuX, textY + lineH, 17);
    }
  }

  /**
   * Confirm and back keys do nothing here. Up steps back to no less than 0, and down steps only
   * when the next slot holds an entry.
   */
  public static void scrollDiary(int key) {
    if (key == 16 || key == 6 || key == 14) {
      ;
    } else if (key != 17 && key != 3) {
      if (key == 18 || key == 9) {
        if (saveScrollIndex < saveIds.length - 1 && saveIds[saveScrollIndex + 1] != 0) {
          ++saveScrollIndex;
        }

        if (saveScrollIndex >= saveIds.length) {
          saveScrollIndex = saveIds.length - 1;
        }
      }
    } else if (--saveScrollIndex < 0) {
      saveScrollIndex = 0;
    }
  }

  /**
   * Counts filled slots; an empty first slot means an empty list, whatever the later slots hold.
   */
  private static int countDiaryEntries() {
    int count = 0;

    if (saveNames != null && saveIds[0] > 0) {
      for (int i = 0; i < saveNames.length; ++i) {
        if (saveNames[i] != null && saveIds[i] > 0) {
          ++count;
        }
      }
    }

    return count;
  }

  /**
   * Same as addDiaryEntry over the five task slots.
   */
  public static boolean addTask(int descId) {
    int i;

    for (i = 0; i < shortSaveIds.length; ++i) {
      if (shortSaveIds[i] == descId + 1) {
        return false;
      }
    }

    for (i = shortSaveIds.length - 1; i > 0; --i) {
      shortSaveIds[i] = shortSaveIds[i - 1];
      shortSaveNames[i] = shortSaveNames[i - 1];
    }

    shortScrollIndex = 0;
    shortSaveIds[0] = descId + 1;
    shortSaveNames[0] = TextWrapper.wrap(MainScreen.descriptions[descId], 2 * Device.screenWidth / 3, 7);
    return true;
  }

  /**
   * Same layout as drawDiary, but lines advance by lineH + 1, and the newest icon uses frame 4
   * when the bonus is unlocked, otherwise frame 0.
   */
  public static void drawTasks() {
    ScreenPainter painter = Resources.getPainter();
    int screenW = Device.screenWidth;
    int screenH = Device.screenHeight;
    int lineH = Text.fontHeight(7);
    int panelX;

    panelX = Device.spriteWidth(20) / 3;
    int panelY = panelX;

    drawPanel(panelX, panelY, screenW - panelX * 2, screenH - panelY - 20, 20);
    painter.setClip(0, 0, screenW, screenH);
    Text.drawText(7, MainScreen.labels[61] + " (" + (countTasks() > 0 ? shortScrollIndex + 1 : 0) + "/" + countTasks() + ")", menuX, 15, 17);
    int textY = 15 + lineH;

    painter.setClip(0, 15, screenW, screenH - 20 - 30);
    painter.setColor(0);
    painter.drawLine(30, textY + textY / 2, viewWidth - 30, textY + textY / 2);
    textY += textY;
    if (shortSaveNames != null && shortSaveIds[0] > 0) {
      for (int i = shortScrollIndex; i < shortSaveNames.length; ++i) {
        if (shortSaveNames[i] != null && shortSaveIds[i] > 0 && textY < screenH - 20 - 30) {
          Sprite icon = Device.images[23];
          int iconW = icon.image.getWidth() / 6;
          int iconH = icon.image.getHeight();
          int iconFrame = i == 0 && bonusUnlocked ? 4 : 0;

          Geometry.drawSpriteRegion(icon, iconW * iconFrame, 0, iconW, iconH, 15, textY, 20);
          painter.setClip(0, 15, screenW, screenH - 20 - 30);
          int line = 0;

          while (line < shortSaveNames[i].length && textY < screenH - 20 - lineH) {
            Text.drawText(7, shortSaveNames[i][line], 15 + iconW * 2, textY, 20);
            textY += lineH + 1;
            ++line;
          }

          painter.setColor(0);
          painter.drawLine(30, textY + lineH, viewWidth - 30, textY + lineH);
          textY += lineH * 2;
        }
      }

      int arrowY = viewHeight - 10;

      if (shortScrollIndex != 0) {
        drawTopEdge(menuX, arrowY, 0, 24);
      }

      if (shortScrollIndex < shortSaveIds.length - 1 && shortSaveIds[shortScrollIndex + 1] != 0) {
        drawTopEdge(menuX, arrowY, 1, 20);
      }

    } else {
      Text.drawText(7, MainScreen.labels[62], menuX, textY + lineH, 17);
    }
  }

  /**
   * Same rules as scrollDiary for the task list.
   */
  public static void scrollTasks(int key) {
    if (key == 16 || key == 6 || key == 14) {
      ;
    } else if (key != 17 && key != 3) {
      if (key == 18 || key == 9) {
        if (shortScrollIndex < shortSaveIds.length - 1 && shortSaveIds[shortScrollIndex + 1] != 0) {
          ++shortScrollIndex;
        }

        if (shortScrollIndex >= shortSaveIds.length) {
          shortScrollIndex = shortSaveIds.length - 1;
        }
      }
    } else if (--shortScrollIndex < 0) {
      shortScrollIndex = 0;
    }
  }

  private static int countTasks() {
    int count = 0;

    if (shortSaveNames != null && shortSaveIds[0] > 0) {
      for (int i = 0; i < shortSaveNames.length; ++i) {
        if (shortSaveNames[i] != null && shortSaveIds[i] > 0) {
          ++count;
        }
      }
    }

    return count;
  }

  /**
   * Loads the map image, creates item tiles 60 + i on first use (the last item always gets tile
   * 67), and retains them. Available items play sequence 0 and others sequence 1. The item of the
   * current room is preselected, with groups 1 and 5 treated as 0 and 4.
   */
  public static void openTravelMap() {
    if (shopItems == null) {
      shopItems = new Tile[shopPositions.length / 2];
    }

    MainScreen.loadImage("/i42", 21);
    shopSelection = -1;

    int selectedStageIndex = stageId;

    if (stageId == 1) {
      selectedStageIndex = 0;
    } else if (stageId == 5) {
      selectedStageIndex = 4;
    }

    for (int i = 0; i < shopItems.length; ++i) {
      if (shopItems[i] == null) {
        shopItems[i] = new Tile(60 + i);
      }

      if (i == shopItems.length - 1) {
        shopItems[i] = new Tile(67);
      }

      Tile.retain(shopItems[i].baseIndex);
      shopItems[i].level = 0;
      if (isTravelTargetAvailable(stageId, stageIndex, i)) {
        shopItems[i].startSequence(0);
        if (i < unlockableIds.length && selectedStageIndex == unlockableIds[i]) {
          shopSelection = i;
        }
      } else {
        shopItems[i].startSequence(1);
      }

      shopItems[i].offsetX = shopPositions[i << 1];
      shopItems[i].offsetY = shopPositions[(i << 1) + 1];
    }

    Tile.loadPendingTiles();
  }

  /**
   * Draws the map image twice side by side along the bottom, then each item with a label centred
   * on its x and kept 5 px inside the view. For example, a 60 px label at x 25 moves from -5 to 5.
   */
  public static void drawTravelMap() {
    ScreenPainter painter = Resources.getPainter();
    int screenW = Device.screenWidth;
    int screenH = Device.screenHeight;

    if (Device.images[21] != null) {
      painter.drawImage(Device.images[21], 0, screenH, 36);
      painter.drawImage(Device.images[21], Device.spriteWidth(21), screenH, 36);
    }

    painter.setClip(0, 0, screenW, screenH);
    for (int i = 0; i < shopItems.length; ++i) {
      // The cheat item is drawn only in demo mode, and labelled only while selected.
      if (i != unlockableIds.length || MainScreen.demoMode) {
        shopItems[i].advanceCommand();
        shopItems[i].render(0, 0);
        if (i == unlockableIds.length) {
          if (i == shopSelection) {
            Text.drawText(i == shopSelection ? 1 : 7, "Cheating", viewWidth - 5, shopItems[i].offsetY - 40, 24);
          }
        } else {
          int labelW = Text.stringWidth(i == shopSelection ? 1 : 7, MainScreen.labels[i]);
          int labelX = shopItems[i].offsetX - labelW / 2;

          if (labelX < 5) {
            labelX = 5;
          }

          if (labelX + labelW > viewWidth - 5) {
            labelX = viewWidth - 5 - labelW;
          }

          Text.drawText(i == shopSelection ? 1 : 7, MainScreen.labels[i], labelX, shopItems[i].offsetY, 36);
        }
      }
    }

  }

  /**
   * Confirm on the cheat entry opens the cheat menu. Confirm on another room sets stageId and
   * stageIndex and returns true. Confirm on the current room returns to state 1, and other keys
   * move the selection. Returns false when nothing was chosen.
   */
  public static boolean handleTravelMapInput(int key) {
    if (key == 16 || key == 6 || key == 14) {
      if (shopSelection == -1) {
        return false;
      }

      if (shopSelection == unlockableIds.length) {
        screenState = 5;
        cheatMode = 0;
        cheatOption = 0;
        unusedCheatField = 0;
        cheatTargetLevel = 0;
        cheatLayer = 0;
      } else {
        int selectedStageIndex = stageId;

        if (stageId == 1) {
          selectedStageIndex = 0;
        } else if (stageId == 5) {
          selectedStageIndex = 4;
        }

        if (selectedStageIndex != unlockableIds[shopSelection]) {

          int layerIndex = 0;
          int invIndex = shopSelection;

          if (invIndex < 8) {
            // The current cell's byte for this item is the tile value to look for in the target
            // group.
            int rowIndex = (int) ((cellMasks[stageId][stageIndex] >> (invIndex << 3)) & 255L);

            // Find the chosen room's layer whose tile matches the target row.
            search: {
              // Only the target group's layers can match, and the first match wins. For example,
              // item 2 with byte 5 picks group 3's first layer whose layerTiles value is 5; with
              // no match, layer 0 is used.
              for (int col = 0; col < layerTiles.length; ++col) {
                for (int row = 0; row < layerTiles[col].length; ++row) {
                  if (col == unlockableIds[invIndex] && layerTiles[col][row] == rowIndex) {
                    layerIndex = row;
                    break search;
                  }
                }
              }

            }
          }

          stageIndex = layerIndex;
          stageId = unlockableIds[shopSelection];
          return true;
        } else {
          if (isTravelTargetAvailable(stageId, stageIndex, shopSelection)) {
            screenState = 1;
          } else if (shopSelection == selectedStageIndex) {
            screenState = 1;
          }
        }
      }
    } else {
      moveTravelSelection(key, true);
    }

    return false;
  }

  /**
   * Frees the map image and releases the item tiles retained by openTravelMap.
   */
  public static void closeTravelMap() {
    MainScreen.clearImage(21);

    for (int i = 0; i < shopItems.length; ++i) {
      if (shopItems[i] != null) {
        Tile.release(shopItems[i].baseIndex);
      }
    }

    Tile.loadPendingTiles();
  }

  /**
   * Draws a full-screen panel holding the current cheat list: options, rooms, or the layers of the
   * chosen room, with the highlighted entry in font 3.
   */
  public static void drawCheatMenu() {
    ScreenPainter painter = Resources.getPainter();
    int screenW = Device.screenWidth;
    int screenH = Device.screenHeight;

    drawPanel(0, 0, screenW, screenH, 19);
    painter.setClip(0, 0, screenW, screenH);
    int centerX = screenW / 2;
    int textY = 0;
    int lineH = Text.fontHeight(4);

    textY += Text.fontHeight(0) + 10;

    switch (cheatMode) {
      case 0:
        Text.drawText(0, "*** CHEATING AREA ***", centerX, 10, 17);
        textY += 10;
        for (int i = 0; i < cheatOptions.length; ++i) {
          Text.drawText(i == cheatOption ? 3 : 4, cheatOptions[i], centerX, textY, 17);
          textY += lineH;
        }
        break;

      case 1:
        Text.drawText(0, "Cheating go to...", centerX, 10, 17);
        textY += 10;
        for (int i = 0; i < roomNames.length; ++i) {
          Text.drawText(i == cheatTargetLevel ? 3 : 4, roomNames[i], centerX, textY, 17);
          textY += lineH;
        }
        break;

      case 2:
        Text.drawText(0, roomNames[cheatTargetLevel], centerX, 10, 17);
        textY += 10;
        for (int i = 0; i < layerTiles[cheatTargetLevel].length; ++i) {
          String label = levelNames[cheatTargetLevel][i] == null ? "Layer " + i : levelNames[cheatTargetLevel][i];

          Text.drawText(i == cheatLayer ? 3 : 4, label, centerX, textY, 17);
          textY += lineH;
        }
        break;
    }

    Geometry.drawSoftKeys(31, 5);
  }

  /**
   * Steps through the cheat lists and returns an action code for the caller: 0 for none, 17, 81,
   * 88 or 89 for options 1..4, or 85 after setting stageId and stageIndex from the chosen room and
   * layer. Key 15 backs out from layers to rooms, from rooms to options, and from options to the
   * travel map. Up and down wrap.
   */
  public static int handleCheatInput(int key) {
    switch (cheatMode) {
      case 0:
        if (key == 17 || key == 3) {
          if (--cheatOption < 0) {
            cheatOption = cheatOptions.length - 1;
          }
        } else if (key == 18 || key == 9) {
          if (++cheatOption > cheatOptions.length - 1) {
            cheatOption = 0;
          }
        } else if (key != 16 && key != 6 && key != 14) {
          if (key == 15) {
            screenState = 4;
          }
        } else {
          switch (cheatOption) {
            case 0:
              cheatMode = 1;
              break;

            case 1:
              return 17;

            case 2:
              return 81;

            case 3:
              return 88;

            case 4:
              return 89;
          }
        }
        break;

      case 1:
        if (key == 17 || key == 3) {
          if (--cheatTargetLevel < 0) {
            cheatTargetLevel = roomNames.length - 1;
          }
        } else if (key == 18 || key == 9) {
          if (++cheatTargetLevel > roomNames.length - 1) {
            cheatTargetLevel = 0;
          }
        } else if (key != 16 && key != 6 && key != 14) {
          if (key == 15) {
            cheatMode = 0;
          }
        } else {
          cheatMode = 2;
        }
        break;

      case 2:
        if (key == 17 || key == 3) {
          if (--cheatLayer < 0) {
            cheatLayer = layerTiles[cheatTargetLevel].length - 1;
          }
        } else if (key == 18 || key == 9) {
          if (++cheatLayer > layerTiles[cheatTargetLevel].length - 1) {
            cheatLayer = 0;
          }
        } else if (key != 16 && key != 6 && key != 14) {
          if (key == 15) {
            cheatMode = 1;
          }
        } else {
          stageId = cheatTargetLevel;
          stageIndex = cheatLayer;
          return 85;
        }
    }

    return 0;
  }

  /**
   * Hook for subclasses; the base does nothing.
   */
  public void onSelect(int key) {
    return;
  }

  /**
   * Builds one preload list: initial ids, each cutscene tile (18 twice), travel tiles 60 through
   * 68, any extra ids, and the objects of the given screen's main layer. The total must fit in
   * Tile.instances.length.
   */
  public static void preloadTiles(int[] extraIds, GameScreen2 screen) {
    int[] ids = new int[Tile.instances.length];
    int index = 0;

    int i;

    for (i = 0; i < initialIds.length; ++i) {
      ids[index] = initialIds[i];
      ++index;
    }

    for (i = 0; i < cutsceneTable.length / 3; ++i) {
      ids[index] = cutsceneTable[i * 3];
      ++index;
    }

    for (i = 0; i < shopPositions.length / 2; ++i) {
      ids[index] = i + 60;
      ++index;
    }

    if (extraIds != null) {
      for (i = 0; i < extraIds.length; ++i) {
        ids[index] = extraIds[i];
        ++index;
      }
    }

    if (screen != null && screen.frameA != null && screen.frameA.objects != null) {
      for (i = 0; i < screen.frameA.objects.length; ++i) {
        ids[index] = screen.frameA.objects[i].spriteId;
        ++index;
      }
    }

    Device.preload(ids);
  }

  /**
   * Draws the top (0) or bottom (1) half of sprite 4.
   */
  public static void drawTopEdge(int x, int y, int index, int anchor) {
    Sprite edge = Device.images[4];
    int cellW = edge.image.getWidth();
    int cellH = edge.image.getHeight() / 2;

    Geometry.drawSpriteRegion(edge, 0, cellH * index, cellW, cellH, x, y, anchor);
  }

  /**
   * Draws the left (0) or right (1) half of sprite 5.
   */
  public static void drawSideEdge(int x, int y, int index, int anchor) {
    Sprite edge = Device.images[5];
    int cellW = edge.image.getWidth() / 2;

    Geometry.drawSpriteRegion(edge, cellW * index, 0, cellW, edge.image.getHeight(), x, y, anchor);
  }

  /**
   * Moves to the nearest available item beyond the current one in the key's direction (17 or 3 up,
   * 19 or 5 left, 20 or 7 right, 18 or 9 down). The strict pass also requires the other axis to be
   * within 60 px and falls back to a loose pass. From item 2 at (115, 174), up picks item 5, or
   * item 3 in the loose pass if item 5 is unavailable.
   */
  private static void moveTravelSelection(int key, boolean strict) {
    if (shopSelection == -1) {
      return;
    } else {
      int selectedX = shopPositions[shopSelection << 1];
      int selectedY = shopPositions[(shopSelection << 1) + 1];
      int bestIndex = -1;
      boolean isDirectional = false;

      switch (key) {
        case 17:
        case 3:
          isDirectional = true;
          for (int i = 0; i < shopPositions.length / 2; ++i) {
            if (shopPositions[(i << 1) + 1] < selectedY) {
              if (bestIndex == -1 || shopPositions[(i << 1) + 1] > shopPositions[(bestIndex << 1) + 1]) {
                if (isTravelTargetAvailable(stageId, stageIndex, i)) {
                  if (!strict || shopPositions[i << 1] < selectedX + 60 && shopPositions[i << 1] > selectedX - 60) {
                    bestIndex = i;
                  }
                }
              }
            }
          }
          break;

        case 19:
        case 5:
          isDirectional = true;
          for (int i = 0; i < shopPositions.length / 2; ++i) {
            if (shopPositions[i << 1] < selectedX) {
              if (bestIndex == -1 || shopPositions[i << 1] > shopPositions[bestIndex << 1]) {
                if (isTravelTargetAvailable(stageId, stageIndex, i)) {
                  if (!strict || shopPositions[(i << 1) + 1] < selectedY + 60 && shopPositions[(i << 1) + 1] > selectedY - 60) {
                    bestIndex = i;
                  }
                }
              }
            }
          }
          break;

        case 20:
        case 7:
          isDirectional = true;
          for (int i = 0; i < shopPositions.length / 2; ++i) {
            if (shopPositions[i << 1] > selectedX) {
              if (bestIndex == -1 || shopPositions[i << 1] < shopPositions[bestIndex << 1]) {
                if (isTravelTargetAvailable(stageId, stageIndex, i)) {
                  if (!strict || shopPositions[(i << 1) + 1] < selectedY + 60 && shopPositions[(i << 1) + 1] > selectedY - 60) {
                    bestIndex = i;
                  }
                }
              }
            }
          }
          break;

        case 18:
        case 9:
          isDirectional = true;
          for (int i = 0; i < shopPositions.length / 2; ++i) {
            if (shopPositions[(i << 1) + 1] > selectedY) {
              if (bestIndex == -1 || shopPositions[(i << 1) + 1] < shopPositions[(bestIndex << 1) + 1]) {
                if (isTravelTargetAvailable(stageId, stageIndex, i)) {
                  if (!strict || shopPositions[i << 1] < selectedX + 60 && shopPositions[i << 1] > selectedX - 60) {
                    bestIndex = i;
                  }
                }
              }
            }
          }
      }

      // Outside demo mode the cheat entry can never be selected by moving.
      if (bestIndex == unlockableIds.length && !MainScreen.demoMode) {
        return;
      } else if (bestIndex >= 0 && shopSelection != bestIndex) {
        shopSelection = bestIndex;
        shopItems[shopSelection].level = 0;
        return;
      } else {
        if (isDirectional && strict) {
          moveTravelSelection(key, false);
        }

        return;
      }
    }
  }

  /**
   * Items 8 and above are always available. For a room item, byte itemIndex of the cell's mask is
   * read (item 2 uses bits 16..23), and a value of 127 makes it unavailable.
   */
  private static boolean isTravelTargetAvailable(int stageIndex, int layerIndex, int itemIndex) {
    if (itemIndex >= 8) {
      return true;
    } else {
      long mask = (cellMasks[stageIndex][layerIndex] >> (itemIndex << 3)) & 255L;

      return mask != 127L;
    }
  }

}
