import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The engine under MainScreen: splash, loading, menus, settings, saves and the game loop.
// GameView calls tick() on the game thread; keys, render() and resize() come on the UI thread.
public abstract class Device {

   static Device app;
   static int screenWidth;
   static int screenHeight;
   static Sprite[] images;
   // variant count per image slot (Geometry.loadImages)
   static byte[] imageCounts;
   // Device's section of the string file
   static String[] strings;
   // languages from /langs: codes, display names, count; selected is the one in use
   static String[] localeCodes;
   static String[] localeNames;
   static int slotCount;
   static byte selected;
   // settings, save block 0: 0 first-run step (0 language, 1 sound, 2 done), 1 sound level, 5 loading hints
   static byte[] saveData;
   // value labels of setting 5: Off, On
   static final int[] settingValues = {8, 7};
   // last sound level other than off
   static int lastSoundLevel;
   // demo build: the JAD/manifest attribute Demo is "true"
   static boolean demoMode;
   // optional links and the up-sell URL and text per language, from JAD attributes
   static String profileName;
   static String secondaryName;
   static String[] titles;
   static String[] subtitles;
   // key pressed and key released, queued for the game thread (0: none)
   static volatile int pendingKey;
   static volatile int releasedKey;
   // loading bar: maximum (0 hides it) and steps done
   static int loadSteps;
   static int frameCount;
   // 1 while a load shows the loading screen
   static int loadState;
   // 0 splash, 1 loading, 2 menu, 3 game
   int phase;
   GameScreen game;
   TextWrapper mainPanel;
   // the pause menu
   TextWrapper settingsPanel;
   // save block to write once the game has been left (0: none)
   int pendingAction;
   private TextWrapper shown;
   private Item resumeItem;

   private static final byte[] imageSlots = {1, 4, 5, 7, 18, 19, 20, 22, 23, 24};

   Device() {
      app = this;
      screenWidth = GameView.width;
      screenHeight = GameView.height;
      images = new Sprite[64];
      imageCounts = new byte[64];
      // The defaults before block 0 is read: first-run step 0 (language list), sound level 0
      // (off), and setting 5 at index 1, which labels as On.
      saveData = new byte[]{0, 0, 0, 0, 0, 1};
      // Without /langs, slotCount stays 0 and localeCodes stays null, so reloadStrings reads /l18n
      // and the Buy arrays are empty.
      DataReader reader = Resources.openData("/langs");
      if(reader != null) {
         slotCount = reader.readShort();
         localeCodes = new String[slotCount];
         localeNames = new String[slotCount];

         for(int slot = 0; slot < slotCount; ++slot) {
            localeCodes[slot] = reader.readString();
            localeNames[slot] = reader.readString();
         }

         reader.close();
      }

      MIDlet midlet = PlatformMIDlet.midlet;
      demoMode = "true".equals(midlet.getAppProperty("Demo"));
      profileName = midlet.getAppProperty("Link-1");
      secondaryName = midlet.getAppProperty("Link-2");
      titles = new String[slotCount];
      subtitles = new String[slotCount];

      for(int slot = 0; slot < slotCount; ++slot) {
         titles[slot] = property("Buy-URL", slot);
         subtitles[slot] = property("Buy-Text", slot);
      }

      this.readSaveBlock(0);
      // A language index from the save that lies past the list falls back to the first language.
      if(selected >= slotCount) {
         selected = 0;
      }
      // the splash reads labels (the demo's notice)
      this.reloadStrings();
   }

   // The attribute name + "-" + language code, or else the attribute name.
   private static String property(String name, int slot) {
      MIDlet midlet = PlatformMIDlet.midlet;
      // For example, with language code de this looks up Buy-URL-de and then plain Buy-URL.
      String value = midlet.getAppProperty(name + "-" + localeCodes[slot]);
      return value != null ? value : midlet.getAppProperty(name);
   }

   /**
    * One step per call. Phase 1 runs the whole load inside a single call. A paused game (phase 3
    * with a panel shown) falls through to the menu code.
    */
   public final void tick() {
      int key;
      // the UI thread's key handlers take the same lock: a key set between the read and the clear is not lost
      synchronized(Device.class) {
         key = pendingKey;
         pendingKey = 0;
      }
      switch(this.phase) {
      case 0:
         if(this.updateSplashState()) {
            this.phase = 1;
         } else {
            // Each splash or menu step waits 71 ms, about 14 steps a second. RoundScreen's frame
            // counts rely on this (845 × 71 / 1000 ≈ 60 s).
            Resources.sleep(71);
         }
         return;
      case 1:
         this.load();
         return;
      case 3:
         if(this.shown == null) {
            // A press takes priority. A release is handled only on a tick with no press, so it
            // waits one tick.
            if(key > 0) {
               this.onKeyAction(key, 2);
               this.game.handleKey(key);
            } else if(releasedKey > 0) {
               // This uses the same lock as releaseKey, so a release stored during the swap is not
               // lost.
               synchronized(Device.class) {
                  key = releasedKey;
                  releasedKey = 0;
               }
               this.game.releaseKey(key);
            }

            boolean leave = this.game.updateFrame();
            // Any game frame clears the loading state, so render() draws the game and not the
            // loading screen.
            loadState = 0;
            loadSteps = 0;
            frameCount = 0;
            if(leave) {
               this.enterScreen();
            } else if(GameScreen.paused) {
               this.game.pauseGame();
               this.showPanel(this.settingsPanel);
            }
            return;
         }
         // paused: the pause menu runs below
      default:
         if(key > 0) {
            this.onKeyAction(key, 2);
            this.handleMenuKey(key, this.shown);
         }

         Resources.nextFrame();
         Resources.sleep(71);
      }
   }

   private void load() {
      frameCount = 0;
      // The bar maximum equals the eight refresh() calls in this method. Add or remove a step and
      // this number has to change with it.
      loadSteps = 8;
      this.refresh();

      for(int slot = 0; slot < imageSlots.length; ++slot) {
         MainScreen.loadImage("/u" + imageSlots[slot], imageSlots[slot]);
      }
      this.refresh();

      DataReader reader = Resources.openData("/d");
      this.loadDataFile(reader);
      // /d and /t are opened without a null check, unlike /langs and /t<id>. They must be present.
      reader.close();
      this.refresh();

      // Tile template ids and sheet ids (with their variants) are below 256
      Tile.allocateInstances(256);
      // Instance slots are indexed by id, so preload ids must also stay below 256.
      Tile.allocateSlots(256);
      reader = Resources.openData("/t");
      Tile.loadTable(reader);
      reader.close();
      this.refresh();

      // the menu highlight, for prepareGame
      preload(new int[]{131});
      // Each refresh() lets the loading screen be drawn between the steps.
      this.refresh();

      Sound.init();
      // This runs after Sound.init so that the saved level reaches the sound system.
      setByteSetting(1, saveData[1]);
      this.refresh();

      this.prepareGame();
      this.refresh();

      this.mainPanel = this.createMainPanel();
      // The label comes from the strings array itself, so after a language change it still reads
      // through the merged array. settingsPanel must already have been created by prepareGame or
      // createMainPanel.
      this.resumeItem = createItem(6, strings);
      this.settingsPanel.focus = this.resumeItem;
      this.refresh();

      loadState = 0;
      loadSteps = 0;
      // If the first run is unfinished, the language or sound prompt is shown. Otherwise
      // enterScreen goes straight on, and MainScreen's override picks the panel.
      if(saveData[0] < 2) {
         this.phase = 2;
         this.showPanel(this.currentPanel());
         return;
      }

      this.enterScreen();
   }

   private void handleMenuKey(int key, TextWrapper panel) {
      Item item = panel.selectedItem;
      switch(key) {
      // Key codes come in pairs: 3/17 move back, 9/18 forward, 5/19 step an option down, 7/20 up,
      // 6/16 fire.
      case 3:
      case 17:
         panel.move(-1);
         return;
      case 9:
      case 18:
         panel.move(1);
         return;
      case 5:
      case 19:
      case 7:
      case 20:
         if(item != null && item.values != null) {
            item.change(key == 5 || key == 19 ? -1 : 1);
            panel.listener.onCommand(item, panel);
         }
         return;
      case 6:
      case 16:
         // Fire on an option steps it forward instead of activating it.
         if(item != null && item.values != null) {
            item.change(1);
            panel.listener.onCommand(item, panel);
            return;
         }

         // With nothing highlighted, fire acts like the left soft key.
         this.activate(item != null ? item : panel.cancelItem, panel);
         return;
      // 32772 is 32768 | 4: either of these panel flags marks a pick list.
      case 14:
         // in a pick list the left soft key takes the highlighted entry
         this.activate((panel.flags & 32772) != 0 ? item : panel.cancelItem, panel);
         return;
      case 15:
         this.activate(panel.focus, panel);
      }
   }

   private void activate(Item item, TextWrapper panel) {
      if(item == null) return;
      if(item.target != null) {
         this.showPanel(item.target);
         return;
      }
      // Resume is handled here and never reaches the listener.
      if(item == this.resumeItem) {
         this.shown = null;
         this.game.resumeGame();
         return;
      }
      // The language list (flag 4096) moves the first run to step 1 before the listener runs, so
      // the listener already sees the sound step.
      if((panel.flags & 4096) != 0) {
         saveData[0] = 1;
      }

      panel.listener.onCommand(item, panel);
      // The sound prompt (flag 8192) ends the first run only after the listener has applied the
      // choice. The step is saved, and currentPanel then returns mainPanel.
      if((panel.flags & 8192) != 0) {
         saveData[0] = 2;
         this.writeSaveBlock(0);
         this.showPanel(this.currentPanel());
      }
   }

   public final void render() {
      // The loading screen takes priority over everything while a load runs.
      if(loadState == 1) {
         this.paintLoading();
      } else if(this.phase == 0) {
         this.paintSplash();
      } else if(this.shown != null) {
         this.paintBackground(this.shown);
         this.paintOverlay(this.shown);
         this.paintSoftKeys(this.shown, screenHeight - 2);
      } else if(this.game != null) {
         this.game.drawFrame();
      }
   }

   /**
    * Only the latest press is kept: a second press before the next tick replaces the first. Codes
    * of 0 or below are ignored.
    */
   public final void onKeyPressed(int key) {
      if(key > 0) {
         synchronized(Device.class) {
            pendingKey = key;
         }
      }
   }

   public static void releaseKey(int key) {
      if(key > 0) {
         synchronized(Device.class) {
            releasedKey = key;
         }
      }
   }

   public final void onPause() {
      // Pausing applies only to a running, unpaused game. Menus need no pause.
      if(this.phase == 3 && this.shown == null) {
         this.game.pauseGame();
         this.showPanel(this.settingsPanel);
      }
   }

   // Nothing to restore: a game stays paused until the player picks Resume.
   public final void onResume() {
   }

   /**
    * Only the shown panel is laid out again here.
    */
   public final void resize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      if(this.shown != null) {
         this.shown.layout();
      }
   }

   // One step of a load: MainScreen.waitForFrame shows the loading screen.
   final void refresh() {
      loadState = 1;
      this.waitForFrame();
   }

   // Called while Tile images load: repaints the loading screen during a load.
   static void repaintLoading() {
      if(loadState == 1) {
         advance();
      }
   }

   static void advance() {
      Resources.nextFrame();
   }

   /**
    * An existing game object is reused and reset rather than recreated.
    */
   protected final void openLevel() {
      if(this.game == null) {
         this.game = this.createGame();
      }

      this.shown = null;
      this.phase = 3;
      frameCount = 0;
      this.game.reset();
      loadState = 0;
      loadSteps = 0;
      this.game.resumeGame();
   }

   // Leaves the game, if one runs; MainScreen's override then shows a panel.
   protected void enterScreen() {
      loadState = 0;
      loadSteps = 0;
      if(this.game != null) {
         // The game is disposed before the pending save is written, so that save happens only
         // after play has stopped.
         this.game.dispose();
         this.game = null;
      }

      Sound.stopAll();
      this.phase = 2;
      if(this.pendingAction != 0) {
         this.writeSaveBlock(this.pendingAction);
         this.pendingAction = 0;
      }
   }

   protected final void showPanel(TextWrapper panel) {
      this.shown = panel;
      panel.layout();
   }

   // The first-run panel still to show (language list, sound prompt), else mainPanel.
   protected final TextWrapper currentPanel() {
      TextWrapper panel;
      // The language list appears only when there are at least two languages. With one or none,
      // the first run starts at the sound prompt.
      if(saveData[0] == 0 && slotCount > 1) {
         (panel = this.newContainer()).flags |= 4096;
         panel.add(strings[14]);

         for(int slot = 0; slot < slotCount; ++slot) {
            Item item = createItem(localeNames[slot]);
            // The position in localeCodes, for the listener.
            item.index = (byte)slot;
            panel.add(item);
            if(slot == selected) {
               panel.selectedItem = item;
            }
         }
      } else if(saveData[0] < 2) {
         (panel = this.newContainer()).flags |= 8192;
         // Left soft key: label 9 with index 1. Right soft key: label 10, whose index stays 0. The
         // index tells the listener which was chosen.
         panel.add(strings[16]);
         panel.cancelItem = createItem(9, strings);
         panel.cancelItem.index = 1;
         panel.focus = createItem(10, strings);
         panel.add(panel.cancelItem);
         panel.add(panel.focus);
      } else {
         return this.mainPanel;
      }

      panel.layout();
      return panel;
   }

   protected final TextWrapper newContainer() {
      return this.createCommandPanel();
   }

   protected TextWrapper createCommandPanel() {
      TextWrapper panel = this.newPanel();
      // This replaces newPanel's flag 16; it is not combined with it.
      panel.flags = 32;
      return panel;
   }

   protected final TextWrapper newPanel() {
      TextWrapper panel = new TextWrapper();
      panel.flags = 16;
      panel.listener = this;
      return panel;
   }

   static Item createItem(int id, String[] table) {
      Item item = new Item(0, id);
      item.table = table;
      return item;
   }

   static Item createItem(int id, TextWrapper target) {
      Item item = new Item(0, id);
      item.target = target;
      return item;
   }

   static Item createItem(String label) {
      return new Item(0, label);
   }

   // A text panel: left soft key confirm, right soft key back.
   protected final TextWrapper createMessage(String text, Item confirm, Item back) {
      TextWrapper panel = this.newPanel();
      panel.add(text);
      panel.cancelItem = confirm;
      panel.focus = back;
      panel.layout();
      return panel;
   }

   // A question: left soft key yes, right soft key "No" back to the back panel.
   protected final TextWrapper createDialog(Item yes, TextWrapper back, String text) {
      return this.createMessage(text, yes, createItem(10, back));
   }

   // Adds the help text of a minigame (topic = its levelData row) or the general help (12).
   protected final TextWrapper createMessageBody(TextWrapper base, int font, int topic) {
      // The "#" + font prefix picks the font of the text that follows; font 3 gives "#3".
      if(topic == 12) {
         base.add("#" + font + strings[19]);
      } else {
         int[] level = MainScreen.levelData[topic];
         base.add("#5" + MainScreen.labels[level[1]] + "#" + font + "\n" + MainScreen.labels[level[4]]);
      }

      return base;
   }

   // Shows the about panel.
   protected final void openAbout(Item back) {
      this.showPanel(this.createMessage("#1" + strings[0] + "#3\n" + strings[12], null, back));
   }

   // Reads the strings of the selected language.
   protected final void reloadStrings() {
      DataReader reader = Resources.openData(localeCodes == null ? "/l18n" : "/l18n__" + localeCodes[selected]);
      reader.skip(reader.length());
      reader.readShort();
      // The existing array is refilled when its length matches. Items that kept it as their table
      // then show the new language without being rebuilt.
      strings = mergeStrings(strings, reader);
      // The second section is read and dropped.
      mergeStrings(null, reader);
      this.loadStrings(reader);
      reader.close();
   }

   // Lays the shown panel out again for new strings.
   protected final void layoutShown() {
      if(this.shown != null) {
         this.shown.layout();
      }
   }

   // Reads a string section into old when it has the same length, else into a new array.
   static String[] mergeStrings(String[] old, DataReader reader) {
      int count = reader.readShort();
      String[] merged = old != null && old.length == count ? old : new String[count];

      for(int index = 0; index < count; ++index) {
         merged[index] = reader.readString();
      }

      return merged;
   }

   // Loads the Tile animations /t<id> not loaded yet.
   static void preload(int[] ids) {
      // Ids must be below Tile.instances.length. seen stops a duplicate id from opening a missing
      // file twice, and a missing file leaves its slot null.
      boolean[] seen = new boolean[Tile.instances.length];

      for(int index = 0; index < ids.length; ++index) {
         int id = ids[index];
         if(!seen[id] && Tile.instances[id] == null) {
            seen[id] = true;
            DataReader reader = Resources.openData("/t" + id);
            if(reader != null) {
               Tile tile = new Tile();
               tile.readFrom(reader);
               tile.baseIndex = id;
               Tile.instances[id] = tile;
               reader.close();
            }
         }
      }
   }

   // Hands the URL to the phone, then ends the game.
   protected final void loadProfile(String url) {
      // If the request throws, the exception is dropped and the game keeps running.
      try {
         PlatformMIDlet.midlet.platformRequest(url);
         Resources.exit();
      } catch (Exception e) {
      }
   }

   protected final void toggleMusic() {
      // On turns into 0. Off goes back to the last non-zero level, at least 1; at first start
      // lastSoundLevel is 0, so the level becomes 1.
      setByteSetting(1, getByteSetting(1) != 0 ? 0 : Math.max(1, lastSoundLevel));
      this.writeSaveBlock(0);
   }

   static byte getByteSetting(int id) {
      return saveData[id];
   }

   static void setByteSetting(int id, int value) {
      saveData[id] = (byte)value;
      // lastSoundLevel only ever holds a non-zero level, so turning the sound off does not forget
      // it.
      if(id == 1) {
         if(value > 0) {
            lastSoundLevel = value;
         }

         Sound.setLevel(value);
      }
   }

   // Writes save block `block` (MainScreen.writeSaveData) as record block + 1.
   final void writeSaveBlock(int block) {
      // writeSaveData must fit within 512 bytes. Only the bytes written, up to getPosition(), are
      // stored.
      byte[] bytes = new byte[512];
      ByteBuffer buffer = new ByteBuffer();
      buffer.attach(bytes, 0, bytes.length);
      this.writeSaveData(block, buffer);
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("save", true);
         // Record ids start at 1, so block b is record b + 1. Empty records fill the gap: on an
         // empty store, block 2 adds records 1 to 3.
         while(store.getNumRecords() <= block) {
            store.addRecord(null, 0, 0);
         }

         // Any store error is dropped, and the block is then simply not saved.
         store.setRecord(block + 1, bytes, 0, buffer.getPosition());
      } catch (Exception e) {
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }
   }

   // Reads save block `block` into the game (MainScreen.loadSaveData), if it was written.
   final void readSaveBlock(int block) {
      byte[] bytes = null;
      try {
         RecordStore store = RecordStore.openRecordStore("save", true);
         // A gap-filling empty record reads back as null under MIDP, so loadSaveData is skipped
         // for it, just as for a block never written.
         if(store.getNumRecords() > block) {
            bytes = store.getRecord(block + 1);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      if(bytes != null) {
         ByteBuffer buffer = new ByteBuffer();
         buffer.attach(bytes, 0, bytes.length);
         this.loadSaveData(block, buffer);
      }
   }

   // writeSaveBlock writes at once: nothing is held back.
   final void flush() {
   }

   static int spriteWidth(int slot) {
      // An empty slot measures 0.
      return images[slot] == null ? 0 : images[slot].image.getWidth();
   }

   static int getImageHeight(int slot) {
      return images[slot] == null ? 0 : images[slot].image.getHeight();
   }

   // Draws the items of the panel that fit, each with the painter moved to its top centre.
   protected void paintOverlay(TextWrapper panel) {
      ScreenPainter painter = Resources.getPainter();
      // end() is the exclusive end of the visible items.
      int end = panel.end();
      int top = panel.y;

      for(int index = panel.scrollPos; index < end; ++index) {
         Item item = (Item)panel.items.elementAt(index);
         painter.translate(panel.x, top);
         this.drawItem(panel, item, 0);
         painter.translate(-panel.x, -top);
         top += item.getHeight();
      }

      // The down hint shows while items lie past the visible ones. The up hint shows once the
      // panel has scrolled.
      this.drawScrollHints(end < panel.items.size(), panel.scrollPos > 0);
   }

   // Draws the soft-key labels in the bottom corners, on the line that ends at y.
   protected void paintSoftKeys(TextWrapper panel, int y) {
      // The anchors are MIDP Graphics values: 36 is LEFT | BOTTOM (4 + 32), and 40 is RIGHT |
      // BOTTOM (8 + 32).
      if(panel.cancelItem != null) {
         Text.drawText(0, panel.cancelItem.label(), 2, y, 36);
      }

      if(panel.focus != null) {
         Text.drawText(0, panel.focus.label(), screenWidth - 2, y, 40);
      }
   }

   protected abstract boolean updateSplashState();

   protected abstract void paintSplash();

   protected abstract void loadStrings(DataReader reader);

   protected abstract void loadDataFile(DataReader reader);

   protected abstract void prepareGame();

   protected abstract TextWrapper createMainPanel();

   protected abstract void loadSaveData(int block, ByteBuffer buffer);

   protected abstract void writeSaveData(int block, ByteBuffer buffer);

   protected abstract void paintLoading();

   protected abstract void waitForFrame();

   protected abstract void paintBackground(TextWrapper panel);

   protected abstract void drawItem(TextWrapper panel, Item item, int y);

   protected abstract boolean onKeyAction(int keyCode, int action);

   protected abstract GameScreen createGame();

   public abstract void onCommand(Item item, TextWrapper panel);

   public abstract void drawScrollHints(boolean down, boolean up);
}
