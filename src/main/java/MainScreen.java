// Top-level screen: holds the level-select menu state, loads the localised
// strings and the per-level save data, and drives the intro/splash sequence
// before handing control to the in-game renderer.
public final class MainScreen extends Device {

   /**
    * Main-menu entry that opens the level menu after refreshMenu has rebuilt it.
    */
   private Item startCommand;
   private Item exitCommand;
   private Item helpCommand;
   private Item aboutCommand;
   private Item highScoresCommand;
   private Item resetScoresCommand;
   /**
    * Created lazily the first time scores are reset, then reused, so onCommand can tell it apart
    * by identity.
    */
   private Item confirmResetItem;
   /**
    * Back item that returns to the main panel; it is static because help, about and the high-score
    * panel all share it.
    */
   private static Item rootItem;
   /**
    * Back item that returns to the in-game settings panel instead of the main panel, used when
    * help or about was opened from there.
    */
   private Item levelBackItem;
   private Item homeItem;
   private Item minigameHelpItem;
   private Item generalHelpItem;
   private Item minigamesCommand;
   /**
    * Has no branch of its own in onCommand: picking it is rewritten to confirmNewGameItem, so it
    * starts a fresh story game without asking.
    */
   private Item backLevelCommand;
   /**
    * Used both as the button of the title dialogs and as the cancel item of the level-select
    * panel; picking a level is rewritten to this item.
    */
   private Item startLevelCommand;
   private Item startConcertCommand;
   private Item startStoryCommand;
   /**
    * Rebuilt by refreshMenu each time it is shown, so its item list decides whether newGameCommand
    * needs a confirmation.
    */
   private TextWrapper levelMenuPanel;
   private Item newGameCommand;
   private Item confirmNewGameItem;
   private Item resumeCommand;
   private Item quitToMenuCommand;
   private Item volumeCommand;
   private Item confirmQuitItem;
   private Item confirmExitItem;
   private Item settingsCommand;
   private TextWrapper menuOptionsPanel;
   private TextWrapper optionsPanel;
   private Item optionsBackItem;
   private Item soundLevelItem;
   private Item languageItem;
   private Item hintsItem;
   private Item selectHelpCommand;
   /**
    * Static and set only when profileName is non-null, so it stays null when no such name exists
    * and never matches a picked item.
    */
   private static Item titleCommandA;
   private static Item titleCommandB;
   /**
    * The dialog or message whose cancel item should load pendingLevelName; loadStrings clears it
    * so a panel from before a string reload no longer matches.
    */
   private static TextWrapper activePanel;
   /**
    * Created once on first use and shared by every message built by startLevel and the demo exit
    * path.
    */
   private static Item messageImage;
   /**
    * Back item of the demo exit message; picking it exits the application.
    */
   private Item pendingItem;
   /**
    * Set when any option item changes and read by optionsBackItem, so the settings block is
    * written only when something actually changed.
    */
   private boolean needsRefresh;
   public static String[] labels;
   public static String[] descriptions;
   public static String[] briefings;
   public static String[] pageLines;
   public static String[] hintLines;
   public static String[] cutText;
   static int levelMode;
   /**
    * Incremented on every overlay paint, even when no panel is shown; drawItem uses bit 2 of it so
    * a highlighted entry is hidden for 4 paints, then shown for 4.
    */
   private static int paintCount;
   /**
    * Counts drawAnimation calls; animFrame % 12 below 6 picks the left half of the image, so each
    * of the two frames stays for 6 calls.
    */
   static int animFrame;
   /**
    * Name passed to loadProfile when the cancel item of activePanel is picked.
    */
   private static String pendingLevelName;
   /**
    * Index into levelData for the level being started or described; set by the level-select and
    * help-menu panels from the picked item's index.
    */
   public static byte selectedLevel;
   // Set once a level has been started; restored with the save data.
   static int progressFlags;
   /**
    * Animated tile drawn on both sides of a highlighted menu entry; created once in prepareGame
    * and then restarted there each time.
    */
   private Tile effects;
   // Per-level configuration: {levelType, nameStringId, lockFlag, bestResult, descriptionStringId}.
   // bestResult: the low 23 bits hold the best time in 71 ms ticks, the bits above a count.
   static int[][] levelData;
   public static boolean testMode = false;
   /**
    * Time of the last splash-stage change; updateSplashState measures each stage's duration from
    * it.
    */
   private int lastTick;
   /**
    * Splash state machine position: 0 start, 1 first logo, 2 splash with load bar, 3 ad images, 4
    * demo text; any other value counts as finished.
    */
   private int splashStage;
   private Sprite loadingFrame;
   private Sprite statusImage;
   private Sprite adImage1;
   private Sprite adImage2;
   private Sprite adImage3;
   private Sprite adImage4;
   private Sprite adImage5;
   /**
    * One colour per row of the four-pixel-high splash load bar: the first array is used for the
    * filled part, the second for the empty part.
    */
   private static final int[] fullProgressColors = {0xBFBBC1, 0xBFBBC1, 0xBFBBC1, 0xBFBBC1};
   private static final int[] emptyProgressColors = {0, 0, 0, 0};

   public MainScreen() {
      // Twelve levels; each lock flag starts at 127 and best result at 0 until save block 1
      // overwrites them, and createLevelSelect lists only levels whose lock flag is 0.
      levelData = new int[12][];
      levelData[0] = new int[]{13, 11, 127, 0, 82};
      levelData[1] = new int[]{12, 10, 127, 0, 83};
      levelData[2] = new int[]{16, 14, 127, 0, 84};
      levelData[3] = new int[]{17, 15, 127, 0, 85};
      levelData[4] = new int[]{20, 18, 127, 0, 86};
      levelData[5] = new int[]{18, 16, 127, 0, 87};
      levelData[6] = new int[]{19, 17, 127, 0, 88};
      levelData[7] = new int[]{15, 13, 127, 0, 89};
      levelData[8] = new int[]{14, 12, 127, 0, 90};
      levelData[9] = new int[]{21, 19, 127, 0, 91};
      levelData[10] = new int[]{22, 20, 127, 0, 92};
      // Only the last level has type 10, the type that opens the three-choice style menu and
      // stores three percentages instead of a time.
      levelData[11] = new int[]{10, 8, 127, 0, 93};
   }

   protected final void prepareGame() {
      // Drops splash sprites before the game starts, so they can be garbage-collected.
      this.clearCaches();
      this.readSaveBlock(1);
      // Must run after block 1 and before block 2: loadSaveData writes block 2 into the arrays
      // resetGameState allocates, and a missing block leaves these defaults in place.
      MainScreen.resetGameState();
      this.readSaveBlock(2);
      TileMap.initCache(10);
      // The effects tile is built and retained only once; later calls just restart its sequence.
      if (this.effects == null) {
         this.effects = new Tile(131);
         Tile.retain(131);
      }
      this.effects.startSequence(0);
      Tile.loadPendingTiles();
   }

   protected final boolean onKeyAction(int keyCode, int action) {
      // Only action 2 is handled; for it the method returns true for every key code, including
      // unlisted ones, so the key is always consumed.
      if(action != 2) return false;
      else {
         switch(keyCode) {
         case 34:
         case 68:
         case 69:
         case 84:
         case 86:
         case 88:
         case 89:
         case 119:
            // These selection keys reach the running game only in phase 3 and are otherwise
            // swallowed.
            if(super.phase == 3) {
               game.onSelect(keyCode);
            }
            break;
         case 51:
            if(slotCount > 1) {
               // Cycles to the next locale and wraps at the end; with three locales and selected 2
               // the value becomes 3 and is reset to 0.
               this.languageItem.value = (short)(selected + 1);
               if(this.languageItem.value >= localeCodes.length) {
                  this.languageItem.value = 0;
               }

               // Sends the change through onCommand so the languageItem branch reloads strings and
               // re-wraps save names; then the stage texts are reloaded for the new locale and the
               // current stage is restarted to show them.
               this.onCommand(this.languageItem, super.mainPanel);
               briefings = loadLocalizedStrings(GameScreen.stageTextIds, GameScreen.choiceTextIds);
               GameScreen.startStage(GameScreen.currentLevel);
            }
            break;
         case 87:
            // Clears every level's lock flag so all levels appear in createLevelSelect, then saves
            // block 1 at once.
            for(int level = 0; level < levelData.length; ++level) {
               levelData[level][2] = 0;
            }

            this.writeSaveBlock(1);
            break;
         default:
            break;
         }

         return true;
      }
   }

   protected final TextWrapper createCommandPanel() {
      TextWrapper panel = super.createCommandPanel();
      // Adds flag bit 1 to whatever panel the base class builds.
      panel.flags |= 1;
      return panel;
   }

   public final void onCommand(Item item, TextWrapper panel) {
      if(item == null) return;
      // Panel flags select the action.
      if ((panel.flags & 4096) != 0) {
         selected = item.index;
         writeSaveBlock(0);
         reloadStrings();
         layoutShown();
         showPanel(currentPanel());
         return;
      }
      // In an 8192 panel an index above 0 turns sound on again, restoring lastSoundLevel when it
      // is positive and 1 otherwise; index 0 changes nothing.
      if ((panel.flags & 8192) != 0) {
         if (item.index > 0) {
            if (lastSoundLevel > 0) {
               setByteSetting(1, lastSoundLevel);
               return;
            }
            setByteSetting(1, 1);
         }
         return;
      }
      // Remembers which name to load, then asks for confirmation; the load happens only when the
      // activePanel cancel item is picked.
      if (item == titleCommandA) {
         pendingLevelName = profileName;
         activePanel = createDialog(startLevelCommand, super.mainPanel, strings[25] + " " + strings[50]);
         showPanel(activePanel);
         return;
      }
      if (item == titleCommandB) {
         pendingLevelName = secondaryName;
         activePanel = createDialog(startLevelCommand, super.mainPanel, strings[49] + " " + strings[50]);
         showPanel(activePanel);
         return;
      }
      if(panel == activePanel && item == activePanel.cancelItem) {
         loadProfile(pendingLevelName);
         return;
      }
      if(item == this.volumeCommand) {
         toggleMusic();
         // Plays a sound cue after toggling only in screen states 1 and 6.
         if(GameScreen.screenState == 1 || GameScreen.screenState == 6) {
            Sound.play(5);
         }
         return;
      }
      if(item == this.aboutCommand) {
         // Returns to the in-game settings panel when opened from there, otherwise to the main
         // panel.
         this.openAbout(panel != this.settingsPanel ? rootItem : this.levelBackItem);
         return;
      }
      if(item == this.helpCommand) {
         Item backItem = panel != this.settingsPanel ? rootItem : this.levelBackItem;
         // Rebuilt on every use; generalHelpItem and minigameHelpItem are replaced each time, and
         // later branches compare against these newest instances.
         TextWrapper choicePanel = newContainer();
         choicePanel.flags |= 1;
         choicePanel.focus = backItem;
         this.generalHelpItem = createItem(labels[68]);
         this.minigameHelpItem = createItem(labels[69]);
         choicePanel.add(this.generalHelpItem);
         choicePanel.add(this.minigameHelpItem);
         choicePanel.listener = this;
         choicePanel.layout();
         this.showPanel(choicePanel);
         return;
      }
      if(item == this.exitCommand) {
         this.showPanel(this.createDialog(this.confirmExitItem, super.mainPanel, strings[35]));
         return;
      }
      if(item == this.confirmExitItem) {
         // In demo mode with a real strings[46] text, a message is shown instead of exiting; when
         // the locale has a title it also gets messageImage and the title is remembered for
         // loading.
         if(demoMode && strings[46].length() > 1) {
            Item backItem = this.pendingItem;
            String title = titles[selected];
            String text = strings[46];
            if(backItem == null) {
               backItem = this.homeItem;
            }

            if(title != null) {
               if(messageImage == null) {
                  messageImage = createItem(47, strings);
               }

               pendingLevelName = title;
               activePanel = createMessage(text, messageImage, backItem);
               this.showPanel(activePanel);
               return;
            }

            this.showPanel(createMessage(text, null, backItem));
            return;
         }

         Resources.exit();
         return;
      }
      if(item == this.pendingItem) {
         Resources.exit();
         return;
      }
      if(item == this.quitToMenuCommand) {
         // Confirming ends the game; the dialog is built with settingsPanel as the panel it
         // belongs to.
         this.showPanel(this.createDialog(this.confirmQuitItem, this.settingsPanel, labels[134]));
         return;
      }
      if(item == this.confirmQuitItem) {
         // Value 3 matches neither special case in enterScreen, so after leaving the game the main
         // panel is shown.
         GameScreen.exitRequested = 3;
         this.enterScreen();
         return;
      }
      if(item == this.settingsCommand) {
         // Copies the stored settings into the option items before showing them; languageItem
         // exists only with more than one slot.
         if(this.languageItem != null) {
            this.languageItem.value = selected;
         }

         this.soundLevelItem.value = getByteSetting(1);
         this.hintsItem.value = getByteSetting(5);
         this.needsRefresh = false;
         // With no running game the menu version, which includes the language choice, is shown.
         if(game == null) {
            this.showPanel(this.menuOptionsPanel);
            return;
         }

         this.showPanel(this.optionsPanel);
         return;
      }
      if(item == this.resetScoresCommand) {
         if(this.confirmResetItem == null) {
            this.confirmResetItem = createItem(9, strings);
         }

         // The confirmation is built with the high-score panel it came from.
         this.showPanel(this.createDialog(this.confirmResetItem, panel, labels[133]));
         return;
      }
      if(item == this.confirmResetItem) {
         // Clears only the stored results; the rebuilt panel then has no reset item because no
         // level has a result.
         this.resetLevelScores();
         this.showPanel(this.createHighScoresPanel());
         return;
      }
      if(item == this.soundLevelItem) {
         this.needsRefresh = true;
         setByteSetting(1, this.soundLevelItem.value);
         return;
      }
      if(item == null) {
         this.needsRefresh = true;
         setByteSetting(2, ((Item) null).value);
         return;
      }
      // Reloads strings for the new locale and re-wraps each filled save slot's name; slot ids are
      // 1-based into descriptions, so id 3 uses descriptions[2], and 0 marks an empty slot.
      if(item == this.languageItem) {
         this.needsRefresh = true;
         selected = (byte)this.languageItem.value;
         this.reloadStrings();
         layoutShown();
         if(GameScreen.shortSaveIds != null && GameScreen.shortSaveNames != null) {
            for(int slot = 0; slot < GameScreen.shortSaveIds.length; ++slot) {
               if(GameScreen.shortSaveIds[slot] > 0) {
                  GameScreen.shortSaveNames[slot] = TextWrapper.wrap(descriptions[GameScreen.shortSaveIds[slot] - 1], 2 * screenWidth / 3, 7);
               }
            }
         }

         if(GameScreen.saveIds != null && GameScreen.saveNames != null) {
            for(int slot = 0; slot < GameScreen.saveIds.length; ++slot) {
               if(GameScreen.saveIds[slot] > 0) {
                  GameScreen.saveNames[slot] = TextWrapper.wrap(descriptions[GameScreen.saveIds[slot] - 1], 2 * screenWidth / 3, 7);
               }
            }
         }
         return;
      }
      if(item == this.hintsItem) {
         this.needsRefresh = true;
         setByteSetting(5, this.hintsItem.value);
         return;
      }
      if(item == this.optionsBackItem) {
         // Saves block 0 only if an option changed while the panel was open.
         if(this.needsRefresh) {
            this.writeSaveBlock(0);
         }

         if(this.languageItem != null) {
            // Resets the language item's offset before leaving the panel.
            this.languageItem.offset = 0;
         }

         if(game == null) {
            this.showPanel(super.mainPanel);
            return;
         }

         this.showPanel(this.settingsPanel);
         return;
      }
      if(item == this.highScoresCommand) {
         this.showPanel(this.createHighScoresPanel());
         return;
      }
      if(item == this.startCommand) {
         this.refreshMenu();
         this.showPanel(this.levelMenuPanel);
         return;
      }
      if(item == this.minigamesCommand) {
         this.showPanel(this.createLevelSelect(panel));
         return;
      }

      // Panels with flag 4 (level select and help menu): the back item just returns; an entry
      // stores its index in selectedLevel and is rewritten to the panel's cancel item, so the code
      // below starts or explains that level.
      if((panel.flags & 4) != 0) {
         if(item == panel.focus) {
            return;
         }

         if((selectedLevel = item.index) == -1) {
            return;
         }

         item = panel.cancelItem;
      }

      // Style-menu panels (flag 32768) store the picked choice in GameScreen.fadeTimer and are
      // likewise rewritten to their cancel item, startConcertCommand.
      if((panel.flags & 32768) != 0) {
         if(item == panel.focus) {
            return;
         }

         if((GameScreen.fadeTimer = item.index) == -1) {
            return;
         }

         item = panel.cancelItem;
      }

      if(item == this.startLevelCommand) {
         // Level mode 0 means a single level; a type-10 level first asks for a style and only the
         // style menu's item reaches openLevel.
         levelMode = 0;
         GameScreen.fadeTimer = 2;
         GameScreen.menuTimer = 0;
         if(levelData[selectedLevel][0] == 10) {
            this.showPanel(this.createStyleMenu(panel));
            return;
         }

         this.openLevel();
         return;
      }
      if(item == this.startConcertCommand) {
         levelMode = 0;
         this.openLevel();
         return;
      }

      // Both this item and a new game with no resume entry skip the confirmation, since there is
      // no story progress to lose.
      if(item == this.backLevelCommand) {
         item = this.confirmNewGameItem;
      }

      if(item == this.newGameCommand && !this.levelMenuPanel.items.contains(this.resumeCommand)) {
         item = this.confirmNewGameItem;
      }

      if(item == this.confirmNewGameItem) {
         // Starts over: the state is cleared, the menu is rebuilt without the resume entry, the
         // cleared state is saved through advanceGame, and item becomes startStoryCommand so the
         // flow continues below.
         resetGameState();
         this.refreshMenu();
         item = this.startStoryCommand;
         advanceGame();
      }

      // Every item not handled above that neither starts nor resumes the story ends in this block.
      if(item != this.startStoryCommand && item != this.resumeCommand) {
         if(item == this.newGameCommand) {
            this.showPanel(this.createDialog(this.confirmNewGameItem, this.levelMenuPanel, strings[36]));
            return;
         }
         if(item == this.minigameHelpItem) {
            this.showPanel(this.createHelpMenu(panel));
            return;
         }
         if(item == this.generalHelpItem) {
            // Topic 12 is one past the last level index and is used for general help.
            this.showPanel(this.createHelpPanel(panel, 12));
            return;
         }
         if(item == this.selectHelpCommand) {
            this.showPanel(this.createHelpPanel(panel, selectedLevel));
         }
         return;
      }

      // In demo mode, the story stops at stage 2, index 2 and shows the level message instead of
      // opening the level.
      if(demoMode && GameScreen.stageId == 2 && GameScreen.stageIndex == 2) {
         this.startLevel(this.homeItem);
         return;
      }

      // Story mode; the same openLevel call as single levels, told apart only by levelMode.
      levelMode = 1;
      this.openLevel();
   }

   protected final void drawItem(TextWrapper panel, Item item, int y) {
      ScreenPainter painter = Resources.getPainter();
      // An entry counts as highlighted only in panels with flag 32 and only when it is the
      // selected item.
      boolean highlighted = (panel.flags & 32) != 0 && panel.selectedItem == item;
      if((panel.flags & 4096) != 0) {
         // the highlighted entry blinks
         if(highlighted && (paintCount & 4) == 0) {
            return;
         }

         item.paint(painter, y);
         return;
      }

      if(highlighted && this.effects != null) {
         // The effect tile is drawn twice, mirrored at -offsetX and +offsetX around the entry;
         // entries with a heading are drawn half a font line lower.
         int offsetX = item.getWidth() / 2 - this.effects.getMinX();
         int offsetY = item.getHeight() / 2 + 4;
         if(item.headingId != -1) {
            offsetY += Text.fontHeight(0) / 2;
         }

         this.effects.render(-offsetX, offsetY);
         this.effects.render(offsetX, offsetY);
         // Advances the tile's animation by one step for each highlighted entry painted.
         this.effects.advanceCommand();
      }

      item.paint(painter, y);
   }

   public static void drawAnimation(int x, int y, int anchor) {
      if(images[7] == null) return;
      else {
         ++animFrame;
         // Image 7 holds two frames side by side, so each frame is half the image wide.
         int frameWidth = spriteWidth(7) / 2;
         int frameHeight = getImageHeight(7);
         Geometry.drawSpriteRegion(images[7], (animFrame % 12 < 6?0:1) * frameWidth, 0, frameWidth, frameHeight, x, y, anchor);
      }
   }

   public final void drawScrollHints(boolean down, boolean up) {
      if(down || up) {
         Sprite arrows = images[4];
         int width = arrows.image.getWidth();
         // The arrow image holds two halves: the top half is drawn for up and the bottom half for
         // down, each placed one pixel off the screen centre.
         int halfHeight = arrows.image.getHeight() / 2;
         int centerX = screenWidth / 2;
         int y = screenHeight - halfHeight;
         if(up) {
            Geometry.drawSpriteRegion(arrows, 0, 0, width, halfHeight, centerX - 1, y, 24);
         }

         if(down) {
            Geometry.drawSpriteRegion(arrows, 0, halfHeight, width, halfHeight, centerX + 1, y, 20);
         }
      }
   }

   public static void resetGameState() {
      GameScreen.stageIndex = 0;
      GameScreen.stageId = 0;
      GameScreen.spareCounter = 0;
      // A new game starts with 50 money and all progress flags cleared.
      GameScreen.money = 50;
      progressFlags = 0;
      // Slot arrays are sized from the slot counts here; loadSaveData and writeSaveData loop over
      // the same counts, so these arrays must exist before either runs.
      GameScreen.shortSaveNames = new String[GameScreen.shortSaveSlotCount][];
      GameScreen.shortSaveIds = new int[GameScreen.shortSaveSlotCount];
      GameScreen.shortScrollIndex = 0;
      GameScreen.saveNames = new String[GameScreen.saveSlotCount][];
      GameScreen.saveIds = new int[GameScreen.saveSlotCount];
      GameScreen.saveScrollIndex = 0;
      GameScreen.skipHints = true;
      GameScreen.rowTable = new byte[]{0, 1, 5, 9};
      GameScreen.zeroTable = new byte[]{0, 0, 0, 0};
      // initialRow and initialZeros point at the same arrays as rowTable and zeroTable, so loading
      // bytes into one also changes the other.
      GameScreen.initialRow = GameScreen.rowTable;
      GameScreen.initialZeros = GameScreen.zeroTable;
      GameScreen.spareTotal = 0;
      // Thirteen groups of three bytes each; the same 39 bytes are written and read in order in
      // save blocks 2 to 4.
      GameScreen.spriteGroups = new byte[][]{{0, 0, 0}, {0, 0, 127}, {127, 127, 127}, {127, 127, 127}, {127, 127, 127}, {0, 127, 127}, {127, 127, 127}, {127, 127, 127}, {127, 127, 127}, {0, 127, 127}, {127, 127, 127}, {127, 127, 127}, {127, 127, 127}};
   }

   private void refreshMenu() {
      this.levelMenuPanel.items.removeAllElements();
      // The resume entry is offered only when progressFlags is non-zero; the newGameCommand branch
      // in onCommand checks for it.
      if(progressFlags != 0) {
         this.levelMenuPanel.add(this.resumeCommand);
      }

      this.levelMenuPanel.add(this.newGameCommand);
      this.levelMenuPanel.add(this.minigamesCommand);
      this.levelMenuPanel.layout();
   }

   protected final TextWrapper createMainPanel() {
      TextWrapper panel = newContainer();
      panel.flags |= 513;

      // The items built here are the ones onCommand compares by identity, so this method has to
      // run before any command arrives.
      this.startCommand = createItem(38, strings);
      this.highScoresCommand = createItem(32, strings);
      this.settingsCommand = createItem(17, strings);
      this.helpCommand = createItem(2, strings);
      this.aboutCommand = createItem(3, strings);
      this.exitCommand = createItem(1, strings);
      panel.focus = null;
      panel.add(this.startCommand);
      panel.add(this.highScoresCommand);
      if(profileName != null) {
         titleCommandA = createItem(24, strings);
         panel.add(titleCommandA);
      }

      if(secondaryName != null) {
         titleCommandB = createItem(48, strings);
         panel.add(titleCommandB);
      }

      panel.add(this.settingsCommand);
      panel.add(this.helpCommand);
      panel.add(this.aboutCommand);
      panel.add(this.exitCommand);
      this.soundLevelItem = new Item(0, new int[]{8, 43, 44, 45});
      this.soundLevelItem.headingId = 42;
      this.soundLevelItem.style = 0;
      this.soundLevelItem.step = 1;
      // The language chooser exists only with more than one slot; its values array holds one zero
      // entry per slot.
      if(slotCount > 1) {
         int[] slotValues = new int[slotCount];
         for(int slot = 0; slot < slotCount; ++slot) {
            slotValues[slot] = 0;
         }

         this.languageItem = new Item(0, slotValues);
         this.languageItem.headingId = 18;
         this.languageItem.style = 0;
         this.languageItem.step = 1;
      }

      this.hintsItem = new Item(0, settingValues);
      this.hintsItem.headingId = 23;
      this.hintsItem.style = 0;
      this.hintsItem.step = 1;
      this.volumeCommand = createItem(13, strings);
      this.quitToMenuCommand = createItem(4, strings);
      // Built as two separate objects even though they look alike, so identity checks tell a quit
      // from an exit.
      this.confirmQuitItem = new Item(0, 9);
      this.confirmExitItem = new Item(0, 9);
      rootItem = createItem(5, panel);
      this.pendingItem = new Item(0, 1);
      this.settingsPanel = newContainer();
      this.settingsPanel.flags |= 512;
      this.settingsPanel.add(this.volumeCommand);
      this.settingsPanel.add(this.settingsCommand);
      this.settingsPanel.add(this.helpCommand);
      this.settingsPanel.add(this.quitToMenuCommand);
      this.settingsPanel.layout();
      this.levelBackItem = createItem(5, this.settingsPanel);
      this.minigamesCommand = createItem(69, labels);
      this.backLevelCommand = createItem(30, strings);
      this.levelMenuPanel = newContainer();
      this.levelMenuPanel.flags |= 513;
      this.levelMenuPanel.focus = rootItem;
      this.levelMenuPanel.listener = this;
      this.homeItem = createItem(5, panel);
      this.resumeCommand = createItem(31, strings);
      this.newGameCommand = createItem(28, strings);
      this.confirmNewGameItem = createItem(9, strings);
      this.startLevelCommand = createItem(31, strings);
      this.startConcertCommand = createItem(31, strings);
      this.startStoryCommand = createItem(31, strings);
      // Must come after the sound, language and hints items are created, because both option
      // panels add them.
      this.menuOptionsPanel = createOptionsPanel(false);
      this.optionsPanel = createOptionsPanel(true);
      this.selectHelpCommand = createItem(11, strings);
      panel.layout();
      return panel;
   }

   private TextWrapper createOptionsPanel(boolean inGame) {
      TextWrapper panel;
      (panel = newContainer()).flags |= 65536;
      panel.add(this.soundLevelItem);
      // The language choice and flag 64 are only in the version used outside a game.
      if(!inGame && slotCount > 1) {
         panel.add(this.languageItem);
         panel.flags |= 64;
      }

      panel.add(this.hintsItem);
      // Created once and shared by both option panels, so one onCommand branch handles going back
      // from either.
      if(this.optionsBackItem == null) {
         this.optionsBackItem = new Item(0, 5);
      }

      panel.focus = this.optionsBackItem;
      panel.listener = this;
      panel.layout();
      return panel;
   }

   private TextWrapper createHelpPanel(TextWrapper parent, int topic) {
      TextWrapper base = newPanel();
      // The back item returns to the panel that opened the help.
      base.focus = createItem(5, parent);
      TextWrapper panel = this.createMessageBody(base, 2, topic);
      panel.listener = this;
      panel.layout();
      return panel;
   }

   protected final void loadSaveData(int block, ByteBuffer buffer) {
      if(buffer == null) return;
      else {
         switch(block) {
         case 0:
            // Block 0 is the settings bytes followed by the selected locale; writeSaveData writes
            // them in the same order, and every block must keep the two methods in step.
            buffer.readBytes(saveData, 0, saveData.length);
            selected = buffer.readByte();
            return;
         case 1:
            // Block 1 holds 5 bytes per level, a result int and then a lock byte, which is 60
            // bytes for 12 levels.
            for(int level = 0; level < levelData.length; ++level) {
               levelData[level][3] = buffer.readInt();
               levelData[level][2] = buffer.readByte();
            }

            break;
         case 2:
         // Blocks 2 to 4 share one layout; each filled slot's name is re-wrapped at two thirds of
         // the screen width as soon as its id is read.
         case 3:
         case 4:
            progressFlags = buffer.readInt();
            GameScreen.stageId = buffer.readByte();
            GameScreen.stageIndex = buffer.readByte();
            GameScreen.spareCounter = buffer.readByte();
            GameScreen.money = buffer.readInt();
            GameScreen.bonusUnlocked = buffer.readBoolean();

            for(int slot = 0; slot < GameScreen.shortSaveSlotCount; ++slot) {
               GameScreen.shortSaveIds[slot] = buffer.readShort();
               if(GameScreen.shortSaveIds[slot] > 0) {
                  GameScreen.shortSaveNames[slot] = TextWrapper.wrap(descriptions[GameScreen.shortSaveIds[slot] - 1], 2 * screenWidth / 3, 7);
               }
            }

            GameScreen.moneyBonusFlag = buffer.readBoolean();

            for(int slot = 0; slot < GameScreen.saveSlotCount; ++slot) {
               GameScreen.saveIds[slot] = buffer.readShort();
               if(GameScreen.saveIds[slot] > 0) {
                  GameScreen.saveNames[slot] = TextWrapper.wrap(descriptions[GameScreen.saveIds[slot] - 1], 2 * screenWidth / 3, 7);
               }
            }

            // The lengths come from the arrays set up by resetGameState, so that reset must run
            // before this block is read.
            for(int index = 0; index < GameScreen.initialRow.length; ++index) {
               GameScreen.initialRow[index] = buffer.readByte();
            }

            for(int index = 0; index < GameScreen.initialZeros.length; ++index) {
               GameScreen.initialZeros[index] = buffer.readByte();
            }

            GameScreen.spareTotal = buffer.readByte();

            for(int group = 0; group < GameScreen.spriteGroups.length; ++group) {
               for(int index = 0; index < GameScreen.spriteGroups[group].length; ++index) {
                  GameScreen.spriteGroups[group][index] = buffer.readByte();
               }
            }
            return;
         default:
            break;
         }

      }
   }

   protected final void writeSaveData(int block, ByteBuffer buffer) {
      switch(block) {
      case 0:
         buffer.writeBytes(saveData, 0, saveData.length);
         buffer.writeByte(selected);
         return;
      case 1:
         for(int level = 0; level < levelData.length; ++level) {
            buffer.writeInt(levelData[level][3]);
            buffer.writeByte(levelData[level][2]);
         }

         break;
      case 2:
      case 3:
      case 4:
         buffer.writeInt(progressFlags);
         buffer.writeByte(GameScreen.stageId);
         buffer.writeByte(GameScreen.stageIndex);
         buffer.writeByte(GameScreen.spareCounter);
         buffer.writeInt(GameScreen.money);
         buffer.writeBoolean(GameScreen.bonusUnlocked);

         for(int slot = 0; slot < GameScreen.shortSaveSlotCount; ++slot) {
            buffer.writeShort(GameScreen.shortSaveIds[slot]);
         }

         buffer.writeBoolean(GameScreen.moneyBonusFlag);

         for(int slot = 0; slot < GameScreen.saveSlotCount; ++slot) {
            buffer.writeShort(GameScreen.saveIds[slot]);
         }

         for(int index = 0; index < GameScreen.initialRow.length; ++index) {
            buffer.writeByte(GameScreen.initialRow[index]);
         }

         for(int index = 0; index < GameScreen.initialZeros.length; ++index) {
            buffer.writeByte(GameScreen.initialZeros[index]);
         }

         buffer.writeByte(GameScreen.spareTotal);

         for(int group = 0; group < GameScreen.spriteGroups.length; ++group) {
            for(int index = 0; index < GameScreen.spriteGroups[group].length; ++index) {
               buffer.writeByte(GameScreen.spriteGroups[group][index]);
            }
         }
         return;
      default:
         break;
      }

   }

   protected final void loadStrings(DataReader reader) {
      // Labels come before descriptions in the stream, and activePanel is cleared so a dialog
      // built with the old strings is not reused.
      labels = mergeStrings(labels, reader);
      descriptions = mergeStrings(descriptions, reader);
      activePanel = null;
   }

   // Reads only the strings whose ids are listed in the two id tables.
   public static String[] loadLocalizedStrings(short[][] primaryIds, short[][] secondaryIds) {
      // Without a data file, a one-element array holding an empty string is returned.
      String[] result = new String[]{""};
      String path = "/l18n";
      if(localeCodes != null) {
         path = "/l18n__".concat(localeCodes[selected]);
      }

      DataReader reader = Resources.openData(path);
      if (reader != null) {
         int filled = 0;
         // Both id tables are flattened into this list, which ends at the first -1; the two tables
         // together must not list more than 1000 ids.
         int[] wanted = new int[1000];
         for(int index = 0; index < wanted.length; ++index) {
            wanted[index] = -1;
         }

         if(primaryIds != null) {
            for(int row = 0; row < primaryIds.length; ++row) {
               if(primaryIds[row] != null) {
                  for(int column = 0; column < primaryIds[row].length; ++column) {
                     wanted[filled] = primaryIds[row][column];
                     filled++;
                  }
               }
            }
         }

         if(secondaryIds != null) {
            for(int row = 0; row < secondaryIds.length; ++row) {
               if(secondaryIds[row] != null) {
                  for(int column = 0; column < secondaryIds[row].length; ++column) {
                     wanted[filled] = secondaryIds[row][column];
                     filled++;
                  }
               }
            }
         }

         // Moves past the header and the four leading sections without keeping them, so the reader
         // ends up at the count of the table being filtered.
         reader.skip(reader.length());
         reader.readShort();

         for(int section = 0; section < 4; ++section) {
            short sectionSize = reader.readShort();
            for(int index = 0; index < sectionSize; ++index) {
               reader.readString();
            }
         }

         short total;
         // The result has one slot per string in the file; ids that were not asked for stay null.
         result = new String[total = reader.readShort()];

         for(int id = 0; id < total; ++id) {
            boolean found = false;

            // Each id is searched for in the wanted list, so the time grows with the number of
            // strings multiplied by the number of wanted ids.
            for(int index = 0; index < wanted.length && wanted[index] != -1; ++index) {
               if(wanted[index] == id) {
                  found = true;
                  break;
               }
            }

            if(found) {
               // Unwanted strings are still read so the reader stays in line with the next entry.
               result[id] = reader.readString();
            } else {
               reader.readString();
            }
         }

         reader.close();
      }

      return result;
   }

   protected final void loadDataFile(DataReader reader) {
      GameScreen.loadTables(reader);
   }

   protected final void paintBackground(TextWrapper panel) {
      int flags = panel.flags;
      // Backgrounds are painted only for panels with flag 8, 16 or 32; flags 8 and 16 also add the
      // frame below.
      boolean framed = (flags & 24) != 0;

      if((flags & 56) != 0) {
         ScreenPainter painter;
         if(game != null) {
            painter = Resources.getPainter();
            painter.setColor(0);
            painter.fillRect(0, 0, screenWidth, screenHeight);
            // In a game, an unframed panel gets its own box sized to the panel, 5 pixels taller at
            // each edge, plus a heading centred at the top.
            if(!framed) {
               GameScreen.drawPanel(panel.x - panel.width / 2, panel.y - 5, panel.width, panel.height + 10, 19);
               painter.setClip(0, 0, screenWidth, screenHeight);
               Text.drawText(3, strings[37], screenWidth / 2, 10, 17);
            }
         } else {
            painter = Resources.getPainter();
            painter.setClip(0, 0, screenWidth, screenHeight);
            if(images[0] == null) {
               painter.setColor(4877204);
               painter.fillRect(0, 0, screenWidth, screenHeight);
            } else {
               painter.drawImage(images[0], 0, 0, 20);
            }
         }

         // The frame adds 3 pixels of padding plus 10 vertical and 7 horizontal pixels of margin;
         // a 100-pixel-wide panel gets a 120-pixel frame starting at (screenWidth - 100) / 2 - 10.
         int top = panel.y - 3 - 10;
         int height = panel.visibleHeight + 6 + 20;
         int width = panel.width + 6 + 14;
         int left = (screenWidth - panel.width) / 2 - 3 - 7;
         if(framed) {
            GameScreen.drawPanel(left, top, width, height, 19);
         }

      }
   }

   protected final void paintOverlay(TextWrapper panel) {
      // Counted before the null check so the blink timing in drawItem keeps advancing.
      ++paintCount;
      if(panel == null) return;
      else {
         Resources.getPainter().setClip(0, 0, screenWidth, screenHeight);
         super.paintOverlay(panel);
         if(demoMode) {
            Text.drawText(0, "DEMO", screenWidth - 2, 0, 24);
         }
      }
   }

   private TextWrapper createHighScoresPanel() {
      TextWrapper panel = newPanel();
      panel.flags |= 131584;
      panel.focus = rootItem;
      panel.anchor = 17;
      panel.x = screenWidth / 2;
      Item header;
      (header = new Item(1, strings[32])).font = 1;
      panel.add(header);
      String text = "";
      boolean anyResult = false;

      for(int level = 0; level < levelData.length; ++level) {
         // The low 23 bits are the result; a value of 0 means the level has no result yet.
         int result = levelData[level][3] & 8388607;
         String entry = text + "#5" + labels[levelData[level][1]] + "#2";
         if(result > 0) {
            anyResult = true;
            if(levelData[level][0] == 10) {
               // three percentages packed one per byte
               for(int part = 0; part < 3; ++part) {
                  int percent = result >> (part << 3) & 255;
                  if(percent > 0) {
                     entry = entry + "\n    " + labels[part + 24];
                     entry = entry + ": " + percent + "%";
                  }
               }
            } else {
               // The bits above 23 are printed as a count, then the tick count is shown as minutes
               // and seconds: 1000 ticks are 71000 ms, which gives 1 minute and 11 seconds and
               // prints "01:11".
               entry = entry + ":\n " + labels[119] + ": " + (levelData[level][3] >> 23);
               entry = entry + "\n " + labels[59];
               int minutes = result * 71 / 60000;
               entry = entry + ": " + (minutes < 10 ? "0" : "") + minutes;
               entry = entry + ":";
               int seconds = result * 71 % 60000 / 1000;
               entry = entry + "" + (seconds < 10 ? "0" : "") + seconds;
            }
         } else {
            entry = entry + ":\n " + labels[58];
         }

         text = entry + "\n \n";
      }

      // The reset item is offered only when at least one level has a result.
      if(anyResult) {
         if(this.resetScoresCommand == null) {
            this.resetScoresCommand = createItem(20, strings);
         }

         panel.cancelItem = this.resetScoresCommand;
      } else {
         panel.cancelItem = null;
      }

      panel.add(text);
      panel.listener = this;
      panel.layout();
      return panel;
   }

   private void resetLevelScores() {
      for(int level = 0; level < levelData.length; ++level) {
         // Only the results are cleared; lock flags stay, and block 1 is written right away.
         levelData[level][3] = 0;
      }

      this.writeSaveBlock(1);
   }

   protected final void paintLoading() {
      ScreenPainter painter = Resources.getPainter();
      painter.setColor(0);
      painter.fillRect(0, 0, screenWidth, screenHeight);
      if(pageLines != null) {
         int lineHeight = Text.fontHeight(3);
         // The text is placed about half its height above the middle of the screen but never above
         // one line from the top; its heading goes two lines higher, clamped to 0.
         int y = Math.max(lineHeight, screenHeight / 2 - pageLines.length * lineHeight);
         Text.drawText(3, labels[70] + ":", screenWidth / 2, Math.max(0, y - 2 * lineHeight), 17);

         for(int line = 0; line < pageLines.length; ++line) {
            Text.drawText(3, pageLines[line], screenWidth / 2, y, 17);
            y += lineHeight;
         }
      }

      int lineHeight = Text.fontHeight(3);
      int y = screenHeight - 20 - lineHeight * 3 - 5;
      Text.drawText(3, strings[15], 10, y, 20);
      // The bar is drawn only when there are load steps; its fill comes from frameCount against
      // loadSteps.
      if(loadSteps > 0) {
         Geometry.drawBar(10, y + 2 * lineHeight, screenWidth - 20, 5, 16777215, 12976274, frameCount, loadSteps);
      }
   }

   protected final void waitForFrame() {
      // Blocks while loadState is 5, checking every 200 ms, before counting the frame.
      while(loadState == 5) {
         Resources.sleep(200);
      }

      ++frameCount;
      advance();
      // Each frame is paced at 71 ms, the same tick the level results are counted in.
      Resources.sleep(71);
   }

   public static void prepareDescriptions() {
      // Filled only when empty, and enterScreen empties it; in story mode a random label from the
      // 72 to 81 range is shown only when settings byte 5 is non-zero, and a single level shows
      // its own description.
      if(pageLines == null) {
         if(levelMode == 1) {
            if(saveData[5] != 0) {
               pageLines = TextWrapper.wrap(labels[Geometry.random(72, 81)], screenWidth - 20, 3);
            }
         }
         else pageLines = TextWrapper.wrap(labels[levelData[selectedLevel][4]], screenWidth - 20, 3);
      }

      if(hintLines == null) {
         hintLines = TextWrapper.wrap(labels[22], screenWidth - 20, 3);
      }
   }

   protected final void paintSoftKeys(TextWrapper panel, int y) {
      super.paintSoftKeys(panel, y);
   }

   private TextWrapper createLevelSelect(TextWrapper parent) {
      TextWrapper panel;
      (panel = newContainer()).flags |= 5;
      panel.focus = createItem(5, parent);
      panel.cancelItem = this.startLevelCommand;
      panel.listener = this;

      for(int level = 0; level < levelData.length; ++level) {
         // Only levels with lock flag 0 are listed, and each entry keeps its levelData index so
         // the order can have gaps.
         if(levelData[level][2] == 0) {
            Item entry = createItem(labels[levelData[level][1]]);
            entry.index = (byte)level;
            panel.items.addElement(entry);
         }
      }

      if(panel.items.size() == 0) {
         // With no unlocked level the flags are replaced, dropping bit 4, and a notice with no
         // cancel item is shown, so nothing can be started.
         panel.flags = 17;
         panel.add(labels[60]);
         panel.cancelItem = null;
      }

      panel.layout();
      return panel;
   }

   private TextWrapper createHelpMenu(TextWrapper parent) {
      TextWrapper panel;
      (panel = newContainer()).flags |= 5;
      panel.focus = createItem(5, parent);
      panel.cancelItem = this.selectHelpCommand;
      panel.listener = this;
      // Lists every level whatever its lock flag, and starts with the first level selected.
      selectedLevel = 0;

      for(int level = 0; level < levelData.length; ++level) {
         Item entry = createItem(labels[levelData[level][1]]);
         entry.index = (byte)level;
         panel.items.addElement(entry);
      }

      panel.layout();
      return panel;
   }

   private TextWrapper createStyleMenu(TextWrapper parent) {
      TextWrapper panel;
      (panel = newContainer()).flags |= 32769;
      panel.focus = createItem(5, parent);
      panel.cancelItem = this.startConcertCommand;
      panel.listener = this;
      // The style choice starts at 0 and the list scroll starts at that choice.
      GameScreen.fadeTimer = 0;

      for(int choice = 0; choice < 3; ++choice) {
         Item entry = createItem(labels[choice + 24]);
         entry.index = (byte)choice;
         panel.items.addElement(entry);
      }

      panel.scrollPos = GameScreen.fadeTimer;
      panel.layout();
      return panel;
   }

   protected final GameScreen createGame() {
      return new GameScreen2();
   }

   protected final void enterScreen() {
      super.enterScreen();
      GameScreen.scrollOffset = 0;
      pageLines = null;
      if (images[0] == null) {
         images[0] = Resources.loadSprite("/splash");
      }
      // GameScreen.exitRequested chooses where to return after a game: 4 shows the level message,
      // 2 shows level select, and any other value shows the main panel.
      if (GameScreen.exitRequested == 4) {
         this.startLevel(this.homeItem);
         return;
      }
      if(GameScreen.exitRequested == 2) {
         TextWrapper panel = this.createLevelSelect(super.mainPanel);
         panel.layout();
         this.showPanel(panel);
         return;
      }
      this.showPanel(super.mainPanel);
   }

   public static void advanceGame() {
      // Story progress is marked only the first time; the whole game state is then written to
      // block 2.
      if(levelMode == 1 && progressFlags == 0) {
         progressFlags |= 1;
      }

      Device.app.writeSaveBlock(2);
   }

   private void startLevel(Item backItem) {
      String title = titles[selected];
      String text;
      // Without a subtitle for the locale, a fixed placeholder text is shown.
      if((text = subtitles[selected]) == null) {
         text = "DEMO DEBUG TEXT";
      }

      if(backItem == null) {
         backItem = this.homeItem;
      }

      if(title == null) {
         this.showPanel(createMessage(text, null, backItem));
      } else {
         if(messageImage == null) {
            messageImage = createItem(47, strings);
         }

         String message = text + strings[50];
         pendingLevelName = title;
         activePanel = createMessage(message, messageImage, backItem);
         this.showPanel(activePanel);
      }

   }

   protected final void clearCaches() {
      this.loadingFrame = null;
      this.statusImage = null;
      this.adImage1 = null;
      this.adImage2 = null;
      this.adImage3 = null;
      this.adImage4 = null;
      this.adImage5 = null;
      // The splash image is kept, or loaded again when missing, because menu backgrounds and the
      // splash stages draw it.
      if(images != null && images[0] == null) {
         images[0] = Resources.loadSprite("/splash");
      }

   }

   protected final boolean updateSplashState() {
      // Time since the last stage change; each change resets lastTick, so every stage times
      // itself.
      int elapsed = (int)Resources.currentTime() - this.lastTick;
      switch(this.splashStage) {
      case 0: {
         this.splashStage = 1;
         // Stage 0 only loads the first images and returns at once; each later stage waits its
         // time and returns true only when the sequence is over.
         this.loadingFrame = Resources.loadSprite("/br0");
         Resources.loadSprite("/br1");
         Resources.nextFrame();
         this.lastTick = (int)Resources.currentTime();
         return false;
      }
      case 1:
         if (elapsed > 4000) {
            // The localised status image is loaded only for a valid locale index, falling back to
            // the plain one when no localised file exists.
            if(localeCodes != null && selected >= 0 && selected < localeCodes.length) {
               this.loadingFrame = null;
               if(images != null) {
                  images[0] = Resources.loadSprite("/splash");
               }

               this.statusImage = Resources.loadSprite("/st__" + localeCodes[selected].toLowerCase());
               if(this.statusImage == null) {
                  this.statusImage = Resources.loadSprite("/st");
               }
            }

            this.splashStage = 2;
            Resources.nextFrame();
            this.lastTick = (int)Resources.currentTime();
         }
         return false;
      case 2: {
         ++frameCount;
         Resources.nextFrame();
         if (elapsed > 4000) {
            // With no locale list the code is empty, so each ad lookup tries the suffixed name
            // first and then the plain one.
            String code = localeCodes == null ? "" : localeCodes[selected].toLowerCase();
            this.adImage1 = Resources.loadSprite("/ad1__" + code);
            if (this.adImage1 == null) {
               this.adImage1 = Resources.loadSprite("/ad1");
            }
            this.adImage2 = Resources.loadSprite("/ad2__" + code);
            if (this.adImage2 == null) {
               this.adImage2 = Resources.loadSprite("/ad2");
            }
            this.adImage3 = Resources.loadSprite("/ad3__" + code);
            if (this.adImage3 == null) {
               this.adImage3 = Resources.loadSprite("/ad3");
            }
            this.adImage4 = Resources.loadSprite("/ad4__" + code);
            if (this.adImage4 == null) {
               this.adImage4 = Resources.loadSprite("/ad4");
            }
            this.adImage5 = Resources.loadSprite("/ad5__" + code);
            if (this.adImage5 == null) {
               this.adImage5 = Resources.loadSprite("/ad5");
            }
            // the ad screen is skipped for the "us" locale
            if ((this.adImage1 != null || this.adImage2 != null || this.adImage3 != null
                  || this.adImage4 != null || this.adImage5 != null)
                  && !code.equals("us")) {
               this.splashStage = 3;
               Resources.nextFrame();
               this.lastTick = (int) Resources.currentTime();
               return false;
            }
            // Without demo mode or a real labels[131] text the splash ends here; otherwise that
            // text is wrapped and shown for 10 seconds in stage 4.
            if (!demoMode || labels == null || labels[131] == null || labels[131].length() <= 1) {
               return true;
            }
            pageLines = TextWrapper.wrap(labels[131], screenWidth - 14, 3);
            this.splashStage = 4;
            Resources.nextFrame();
            this.lastTick = (int) Resources.currentTime();
         }
         return false;
      }
      case 3:
         ++frameCount;
         Resources.nextFrame();
         if (elapsed > 4000) {
            if (!demoMode || labels == null || labels[131] == null || labels[131].length() <= 1) {
               return true;
            }
            pageLines = TextWrapper.wrap(labels[131], screenWidth - 14, 3);
            this.splashStage = 4;
            Resources.nextFrame();
            this.lastTick = (int) Resources.currentTime();
         }
         return false;
      case 4:
         ++frameCount;
         Resources.nextFrame();
         // Stage 4 lasts 10 seconds and clears pageLines so later loading screens wrap their own
         // text.
         if (elapsed > 10000) {
            pageLines = null;
            return true;
         }
         return false;
      default:
         return true;
      }
   }

   protected final void paintSplash() {
      ScreenPainter painter = Resources.getPainter();
      painter.setClip(0, 0, screenWidth, screenHeight);

      switch(this.splashStage) {
      case 1:
         // Drawn on a solid background only after the first image has loaded.
         if(this.loadingFrame != null) {
            ScreenPainter framePainter = Resources.getPainter();
            framePainter.setColor(2377373);
            framePainter.setClip(0, 0, screenWidth, screenHeight);
            framePainter.fillRect(0, 0, screenWidth, screenHeight);
            framePainter.drawImage(this.loadingFrame, screenWidth / 2, screenHeight / 2, 3);
         }
         break;
      case 2:
         if(images != null && images[0] != null) {
            painter.setColor(0);
            painter.fillRect(0, 0, screenWidth, screenHeight);
            painter.drawImage(images[0], screenWidth / 2, 0, 17);
         }

         if(this.statusImage != null) {
            painter.drawImage(this.statusImage, 50, 155, 20);
         }
         // load bar
      {
         int barWidth = 80 * screenWidth / 100;
         // The bar fills in 20 frames: with a 240-pixel screen the bar is 192 pixels wide, and at
         // frame 5 48 pixels are filled.
         int filled = Math.min(barWidth, barWidth * frameCount / 20);
         int centerX = screenWidth / 2;
         int y = screenHeight - 4;
         ScreenPainter barPainter = Resources.getPainter();
         barPainter.setClip(0, 0, screenWidth, screenHeight);
         int left = centerX - (barWidth + 2) / 2;
         y -= 6;
         barPainter.setColor(0);
         barPainter.fillRect(left - 1, y - 1, barWidth + 2, 6);

         // The four rows of the bar are drawn line by line, filled part first and then the rest in
         // the empty colour.
         for(int row = 0; row < 4; ++row) {
            if(filled > 1) {
               barPainter.setColor(fullProgressColors[row]);
               barPainter.drawLine(left, y, left + filled - 1, y);
            }

            if(filled < barWidth) {
               barPainter.setColor(emptyProgressColors[row]);
               barPainter.drawLine(left + filled, y, left + barWidth - 1, y);
            }

            ++y;
         }

      }
      break;
      case 3:
         // Each ad image is drawn only if its file was found, at its own screen position.
         if(this.adImage1 != null) {
            painter.drawImage(this.adImage1, 0, 0, 20);
         }

         if(this.adImage2 != null) {
            painter.drawImage(this.adImage2, screenWidth, screenHeight, 40);
         }

         if(this.adImage3 != null) {
            painter.drawImage(this.adImage3, 0, screenHeight, 36);
         }

         if(this.adImage4 != null) {
            painter.drawImage(this.adImage4, 0, 0, 20);
         }

         if(this.adImage5 != null) {
            painter.drawImage(this.adImage5, 0, screenHeight / 2 - this.adImage5.image.getHeight() / 2, 20);
         }
         break;
      case 4:
         painter.setColor(0);
         painter.fillRect(0, 0, screenWidth, screenHeight);
         if(images != null && images[0] != null) {
            painter.drawImage(images[0], screenWidth / 2, 0, 17);
         }

         if(pageLines != null) {
            int lineHeight = Text.fontHeight(3);
            // The demo text starts at a fixed height below the splash image.
            int y = 165;

            for(int line = 0; line < pageLines.length; ++line) {
               Text.drawText(3, pageLines[line], screenWidth / 2, y, 17);
               y += lineHeight;
            }
         }
         break;
      default:
         break;
      }

   }

   public static void loadImage(String path, int index) {
      // The slot is cleared first, so a missing file leaves it null.
      images[index] = null;
      DataReader reader;
      if((reader = Resources.openData(path)) != null) {
         Geometry.loadImages(reader, images, imageCounts, index, -1);
         reader.close();
      }

   }

   public static void clearImage(int index) {
      images[index] = null;
   }
}
