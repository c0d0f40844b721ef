/**
 * Three-reel picker that edits entries 1 to 3 of a saved copy of the player palette. Only confirm
 * copies that copy back into GameScreen.rowTable and GameScreen.zeroTable.
 */
public final class ReelGame extends MenuScreen {

   private int[][] reelStrips;   // tile indices for each reel column
   private int[] reelPositions;  // current position on each reel
   private int selectedReel;     // which reel is selected (0-2)
   private int scrollOffset;     // scroll offset of the selected reel's label
   private int scrollStep;       // per-frame scroll step of a label wider than the screen (0 or -2)
   private byte[] savedStrips; // saved player palette strip values
   private byte[] savedRows;   // saved player palette row values

   public ReelGame(GameScreen2 parent) { super(parent); }

   protected final void onEnter() {
      MainScreen.loadImage("/i39", 8);
      MainScreen.loadImage("/i41", 53);
   }

   protected final void onExit() {
      clearMessage();
      super.onExit();
   }

   protected final void init(GameScreen2 parent) {
      super.init(parent);
      onEnter();

      // The clear of Tile.tileStates sits between the release and the retain of the player's base
      // index, so it cannot undo that retain before loadPendingTiles runs.
      Tile.release(parent.playerSprite.baseIndex);
      for(int i = 0; i < Tile.tileStates.length; i++) Tile.tileStates[i] = -1;
      Tile.retain(parent.playerSprite.baseIndex);
      Tile.loadPendingTiles();

      selectedReel = 0;
      scrollOffset = 0;
      scrollStep = 0;

      // Save the player's current palette so we can restore on release
      savedStrips = new byte[GameScreen.rowTable.length];
      // These are copies, so moving a reel changes only savedStrips and savedRows. Indices 1 to 3
      // are used, so both tables need at least 4 entries.
      for(int i = 0; i < savedStrips.length; i++) savedStrips[i] = GameScreen.rowTable[i];
      savedRows = new byte[GameScreen.zeroTable.length];
      for(int i = 0; i < savedRows.length; i++) savedRows[i] = GameScreen.zeroTable[i];

      // Build the reel strips: each reel repeats a 4-entry row three times (12 entries).
      reelStrips = new int[3][];
      // Reel 0: strip 1 contents
      reelStrips[0] = new int[] { 0+1,1+1,2+1,3+1, 0+1,1+1,2+1,3+1, 0+1,1+1,2+1,3+1 };
      // Reel 1: strip 2 contents
      reelStrips[1] = new int[] { 4+1,5+1,6+1,7+1, 4+1,5+1,6+1,7+1, 4+1,5+1,6+1,7+1 };
      // Reel 2: strip 3 contents
      reelStrips[2] = new int[] { 8+1,9+1,10+1,11+1, 8+1,9+1,10+1,11+1, 8+1,9+1,10+1,11+1 };

      // Start each reel at the player's saved strip and row
      reelPositions = new int[] {
         4 * savedRows[1] + (savedStrips[1] - 1) % 4,
         4 * savedRows[2] + (savedStrips[2] - 1) % 4,
         4 * savedRows[3] + (savedStrips[3] - 1) % 4
      };
      // Each reelPositions entry above is 4 * row + (strip - 1) % 4, the index whose strip value
      // and index / 4 give back the saved pair. For example, strip 6 and row 2 on reel 1 give 9,
      // and entry 9 holds 6. Saved strips must be at least 1 and rows 0 to 2, or the index falls
      // outside the 12 entries.
      count = 0;
      // Input is cleared so nothing pending from before entry is handled on the first tick.
      GameScreen.keyMask = 0;
      GameScreen.activeDirection = 0;
      GameScreen.lastKey = 0;
      GameScreen.pendingSound = 0;
   }

   protected final void clearMessage() {
      Sound.stopAll();
      GameScreen.pendingSound = -1;
      GameScreen.keyMask = 0;
      GameScreen.activeDirection = 0;
      GameScreen.lastKey = 0;
      MainScreen.clearImage(53);
      MainScreen.clearImage(8);
      if(owner != null) {
         owner.setActorsVisible(false);
         Tile.loadPendingTiles();
      }
   }

   protected final void paint(ScreenPainter g) {
      int tw;
      switch(state) {
         case 0:
            drawMessages();
            break;

         case 1: // drawReels
            g.drawImage(Device.images[53], GameScreen.menuX, 0, 17);
            String gemLabel = "";

            // Label of the selected reel
            switch(selectedReel) {
               case 0:
                  gemLabel = MainScreen.labels[28];
                  break;
               case 1:
                  gemLabel = MainScreen.labels[29];
                  break;
               case 2:
                  gemLabel = MainScreen.labels[30];
                  break;
               default:
                  break;
            }

            // Auto-scroll long descriptions
            tw = Text.stringWidth(3, gemLabel);
            // Only labels wider than the view scroll, 2 px left per frame. Once the right end
            // passes the view's right edge, the label jumps to 3 * menuX and sits one frame at
            // step 0 before scrolling again. With tw 200 and viewWidth 176, the jump comes once
            // scrollOffset drops below -24.
            if(tw > GameScreen.viewWidth) {
               if(scrollStep == 0) {
                  scrollStep = -2;
               }

               if(scrollOffset < -tw + GameScreen.viewWidth) {
                  scrollOffset = 3 * GameScreen.menuX;
                  scrollStep = 0;
               }
            }

            scrollOffset += scrollStep;
            // Image 22's height is reserved below the label row, or 20 px when image 22 is not
            // loaded.
            int selectY = GameScreen.viewHeight - Text.fontHeight(3) - 3;
            if(Device.images[22] != null) {
               selectY -= Device.getImageHeight(22);
            } else {
               selectY -= 20;
            }

            g.setColor(4210752);
            g.fillRect(0, selectY - 1, GameScreen.viewWidth, Text.fontHeight(2) + 6);
            Text.drawText(3, gemLabel, GameScreen.menuX - tw / 2 + scrollOffset, selectY, 20);
            owner.playerSprite.selectFrame(0, 0);
            // The preview uses savedStrips and savedRows, so it shows the last accepted entry of
            // each reel, not necessarily the highlighted one.
            owner.drawPlayer(GameScreen.menuX, GameScreen.pauseTimer, savedStrips, savedRows);

            int drawX = 0;
            int drawY = 0;
            // The reel block starts 94 px above the label row. Reel rows are 27 px apart inside
            // the 84 px panel.
            int bgY = selectY - 81 - 13;

            // Draw each reel column
            for(int reel = 0; reel < reelStrips.length; reel++) {
               for(int visiblePos = 0; visiblePos < 3; visiblePos++) {
                  // Slot origins are menuX - 45, menuX - 15 and menuX + 15. Tiles are drawn 15 px
                  // further right, so the columns center at menuX - 30, menuX and menuX + 30. The
                  // gold rectangle (from menuX - 17, 34 wide) covers the middle column, which
                  // shows reelPositions itself.
                  drawX = GameScreen.menuX + 2 * (visiblePos - 1) * 15 - 15;
                  drawY = bgY + reel * 27;
                  // Dark background panel and gold highlight, drawn once before the first slot
                  if(reel == 0 && visiblePos == 0) {
                     g.setColor(4210752);
                     g.fillRect(drawX, drawY, 93, 84);
                     g.setColor(16776960);
                     g.fillRect(drawX - 2 + 30, drawY, 34, 81);
                     g.setColor(0);
                     g.drawRect(drawX - 4 + 30, drawY - 2, 38, 85);
                     g.drawRect(drawX - 2 + 30, drawY, 34, 81);
                  }

                  // Resolve which tile to display with wrapping
                  int tileIdx = reelPositions[reel] - 1 + visiblePos;
                  if(tileIdx < 0) {
                     tileIdx = reelStrips[reel].length + tileIdx;
                  }
                  if(tileIdx >= reelStrips[reel].length) {
                     tileIdx %= reelStrips[reel].length;
                  }

                  // Render the tile into the player sprite
                  owner.playerSprite.mask = -1L;
                  // The entry index maps to frame column index % 4 and to level index / 4, the
                  // same row that the saved palette uses.
                  owner.playerSprite.selectFrame(reel + 9, tileIdx % 4);
                  owner.playerSprite.level = (byte)(tileIdx / 4);
                  owner.playerSprite.render(drawX + 15, drawY + 13);
                  // Overlay image 8 on entries whose group value is 127
                  byte strip = (byte)reelStrips[reel][tileIdx];
                  byte row = (byte)(tileIdx / 4);
                  // spriteGroups is indexed by strip value, then row, so it needs rows 0 to 2 for
                  // every strip value 1 to 12.
                  if(GameScreen.spriteGroups[strip][row] == 127) {
                     int markW = Device.spriteWidth(8);
                     int markH = Device.getImageHeight(8);
                     g.drawImage(Device.images[8], drawX + 15 - markW / 2, drawY + 13 - markH / 2, 20);
                  }
               }
            }

            // Markers beside the selected reel, positioned from the last drawn slot
            int bracketY = bgY + selectedReel * 27 + 13 - 3;
            GameScreen.drawSideEdge(drawX - 75, bracketY, 0, 20);
            GameScreen.drawSideEdge(drawX + 45, bracketY, 1, 24);
            // Marker 0 is left out on the first reel and marker 1 on the last, matching the clamp
            // on selection.
            if(selectedReel != 0) {
               GameScreen.drawTopEdge(GameScreen.menuX, drawY + 27 + 1, 0, 24);
            }

            if(selectedReel != 2) {
               GameScreen.drawTopEdge(GameScreen.menuX, drawY + 27 + 1, 1, 20);
            }

            // When the player's base index is 1, show the status panel
            if(owner.playerSprite.baseIndex == 1) {
               ScreenPainter panel = Resources.getPainter();
               panel.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
               GameScreen.drawPanel(-27, 0, 55 + 14 * Text.stringWidth(4, " "), 110, 19);
               panel.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
               int objY = 10 + Text.fontHeight(3);
               // The bar fills 100 px minus two text lines.
               int barMaxHeight = 100 - 2 * Text.fontHeight(3);
               // Background
               panel.setColor(4210752);
               panel.fillRect(6, objY - 3, 15, barMaxHeight + 5);
               // Dark border on panel edges
               panel.setColor(2106918);
               panel.drawRect(6, objY - 3, 15, barMaxHeight + 5);
               Text.drawText(3, MainScreen.labels[23], 4, 10 - Text.fontHeight(3) / 2, 20);
               // Bar area with light outline
               panel.setColor(16777215);
               panel.drawRect(8, objY - 1, 11, barMaxHeight + 1);
               // Compute bar segment heights
               int[] ratios = GameScreen2.computeRatios(barMaxHeight, savedStrips);

               if(ratios[0] > 0) {
                  Text.drawText(3, MainScreen.labels[26], 24, objY + ratios[0] / 2, 20);
                  panel.setColor(14789442);
                  panel.fillRect(9, objY, 10, ratios[0]);
               }

               if(ratios[1] > 0) {
                  Text.drawText(3, MainScreen.labels[24], 24, objY + ratios[0] + ratios[1] / 2, 20);
                  panel.setColor(0);
                  panel.fillRect(9, objY + ratios[0], 10, ratios[1]);
               }

               if(ratios[2] > 0) {
                  Text.drawText(3, MainScreen.labels[25], 24, objY + ratios[0] + ratios[1] + ratios[2] / 2, 20);
                  panel.setColor(7028168);
                  panel.fillRect(9, objY + ratios[0] + ratios[1], 10, ratios[2]);
               }
            }
            break;

         default:
            break;
      }

      drawOverlay();
   }

   protected final void update() {
      tick();
   }

   protected final void tick() {
      switch(state) {
         case 0: // messages
            if((GameScreen.keyMask >> 1 & 1) == 1) {
               MainScreen.pageLines = null;
               state = 1;
            }
            break;
         case 1: // drawReels
            count++;
            // Wrapping back to 22 keeps count above 21, so confirm stays enabled and count never
            // turns negative.
            if(count >= Integer.MAX_VALUE) {
               count = 22;
            }

            // Each action accepts either of two key codes. Only one action runs per tick.
            if(GameScreen.lastKey == 19 || GameScreen.lastKey == 5) {
               // scroll selected reel to the previous tile
               reelPositions[selectedReel]--;
               // Scrolling wraps from 0 to 11 and from 11 to 0, which keeps positions valid for
               // the unwrapped lookup below.
               if(reelPositions[selectedReel] < 0) {
                  reelPositions[selectedReel] = reelStrips[selectedReel].length - 1;
               }
            }
            else if(GameScreen.lastKey == 20 || GameScreen.lastKey == 7) {
               // scroll selected reel to the next tile
               reelPositions[selectedReel]++;
               if(reelPositions[selectedReel] >= reelStrips[selectedReel].length) {
                  reelPositions[selectedReel] = 0;
               }
            }
            else if(GameScreen.lastKey == 17 || GameScreen.lastKey == 3) {
               // move selection to previous reel
               selectedReel = Math.max(0, selectedReel - 1);
               // The scroll is reset so the newly selected label starts centred.
               scrollOffset = scrollStep = 0;
            }
            else if(GameScreen.lastKey == 18 || GameScreen.lastKey == 9) {
               // move selection to next reel
               selectedReel = Math.min(2, selectedReel + 1);
               scrollOffset = scrollStep = 0;
            }
            else if((GameScreen.keyMask >> 1 & 1) == 1 && count > 21) {
               // confirm: write the chosen palette back and leave
               MainScreen.pageLines = null;

               // Copy the saved palette to the rowTable/zeroTable
               for(int si = 0; si < savedStrips.length; si++) {
                  GameScreen.rowTable[si] = savedStrips[si];
               }
               for(int si = 0; si < savedRows.length; si++) {
                  GameScreen.zeroTable[si] = savedRows[si];
               }

               owner.playerSprite.startSequence(1);
               won = true;
               state = 2;
               onExit();
               // The return skips the palette update and the input clear below. clearMessage
               // inside onExit clears the same three input fields.
               return;
            }

            // Keep each reel's current entry in the saved palette when its group value is 0
            for(int si = 0; si < reelStrips.length; si++) {
               // Position p gives back its strip value and row p / 4, the inverse of the formula
               // in init. An entry whose group value isn't 0 leaves the previous pair in place, so
               // confirm writes the last 0-valued entry the reel passed.
               byte strip = (byte)reelStrips[si][reelPositions[si]];
               byte row = (byte)(reelPositions[si] / 4);
               if(GameScreen.spriteGroups[strip][row] == 0) {
                  // Reel n is stored at palette index n + 1
                  savedStrips[si + 1] = strip;
                  savedRows[si + 1] = row;
               }
            }
            break;
         default:
            break;
      }

      // Input is consumed every tick, so one key press acts only once.
      GameScreen.keyMask = 0;
      GameScreen.activeDirection = 0;
      GameScreen.lastKey = 0;
   }
}
