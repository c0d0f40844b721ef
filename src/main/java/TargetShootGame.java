/**
 * A shooting round: the crosshair wanders on its own, and the fire key shoots the visible target
 * under it, with each hit adding time. With GameScreen.fadeTimer == 2, cleared waves chain into
 * levels until time runs out. Otherwise the round ends at 10 hits or at timer 0.
 */
public final class TargetShootGame extends MenuScreen {

   private int[] drift;              // random walk delta for stick aim
   private int[] velocity;           // current stick velocity for drift bounce
   private boolean shotFired = false;  // true for one frame when the fire key is pressed
   private int missPause = 0;        // frames to pause on miss (stick frozen)
   private int scrollTimer = -6;     // shot beam animation timer
   private int crossX;               // crosshair world X in fixed-point (pixels << 16)
   private int crossY;               // crosshair world Y in fixed-point
   private int targetCount;          // total targets placed this round
   private int hitCount;             // targets shot so far this round
   private int level;                // difficulty level (0-based), increases each round
   private GameScreen2 stage;  // play field with its own map, used for obstacle checks
   private Tile[] targets;       // target sprites (0-2 = moving, 3+ = stationary)
   private int[][] targetVelocities;         // per-moving-target velocity [dx, dy]
   private int[] groupVelocity;              // shared velocity for new moving targets
   private int grabbedTarget = -1;           // index of target overlapping crosshair, -1 = none

   public TargetShootGame(GameScreen2 parent) { super(parent); }

   protected final void onEnter() {
      MainScreen.loadImage("/i38", 56);
      stage = new GameScreen2();
      stage.loadScene("/am", 5, 4, -1);
      GameScreen.preloadTiles(new int[]{124, 127, 126, 125}, stage);
      stage.loadActors();
      // The four tiles retained here are the same four that clearMessage releases.
      Tile.retain(124);
      Tile.retain(125);
      Tile.retain(127);
      Tile.retain(126);
      Tile.loadPendingTiles();
      // placeTargets reads the width of Tile.instances[124], so it comes after the tiles are set
      // up.
      placeTargets();
   }

   protected final void init(GameScreen2 parent) {
      super.init(parent);
      // In fadeTimer == 2 mode, placeTargets inside onEnter overwrites this timer and moves level
      // from 0 to 1.
      timer = 1691;
      count = 0;
      level = 0;
      onEnter();
      drift = new int[2];
      velocity = new int[2];
      drift[0] = 0;
      drift[1] = 0;
      velocity[0] = 0;
      velocity[1] = 5;
      shotFired = false;
      grabbedTarget = -1;
      missPause = 0;
      scrollTimer = -6;
   }

   protected final void onExit() {
      clearMessage();
      super.onExit();
   }

   protected final void clearMessage() {
      MainScreen.clearImage(56);
      TileMap.clearCache();
      if(stage != null) {
         stage.setActorsVisible(false);
         stage.frameA = null;
         stage.frameB = null;
         stage.frameC = null;
         stage = null;
      }

      Tile.release(124);
      Tile.release(125);
      Tile.release(127);
      Tile.release(126);
      Tile.loadPendingTiles();
   }

   protected final void paint(ScreenPainter g) {
      int centerX, centerY, offset;
      switch(state) {
         case 0:
            drawMessages();
            break;

         case 1: // drawBoard
            // Draw the stage map (obstacles) if available
            if(stage.frameB != null) {
               // The stage is drawn shifted down by viewTop. The translate is undone so the
               // crosshair and HUD stay in screen coordinates.
               g.translate(0, GameScreen.viewTop);
               stage.frameB.moveTo(stage.offsetX2, stage.offsetY2);
               stage.frameB.render(stage.offsetX2, stage.offsetY2);
               g.translate(0, -GameScreen.viewTop);
            }

            // Draw the stage actors
            if(stage.frameA != null) {
               stage.drawActors(stage.frameA.objects, stage.frameA.objects.length, 1);
            }
            // Crosshair world position in pixels
            int crossPixelX = crossX >> 16;
            int crossPixelY = crossY >> 16;
            // Draw stationary targets behind
            for(int i = 3; i < targets.length; i++) targets[i].render(0, 0);
            // Draw moving targets on top of stationary ones
            for(int i = 0; i < 3; i++) targets[i].render(0, 0);
            // Crosshair: red if over a target, blue otherwise
            centerX = crossPixelX;
            centerY = crossPixelY;
            g.setColor(grabbedTarget >= 0 ? 16711680 : 255);
            g.drawArc(centerX - 5, centerY - 5, 10, 10, 0, 360);
            // Five rings, each offset by one pixel, thicken the circle.
            g.drawArc(centerX - 5 - 1, centerY - 5 - 1, 10, 10, 0, 360);
            g.drawArc(centerX - 5 + 1, centerY - 5 + 1, 10, 10, 0, 360);
            g.drawArc(centerX - 5 - 1, centerY - 5, 10, 10, 0, 360);
            g.drawArc(centerX - 5, centerY - 5 - 1, 10, 10, 0, 360);
            // Four wedges pointing at the center
            for(offset = 0; offset < 10; offset++) {
               // Each pass draws one line of four 10-px-wide fans. The fans narrow from 20 px out
               // to a point 10 px from the center.
               g.drawLine(centerX - 5 + offset, centerY - 20, centerX, centerY - 10);
               g.drawLine(centerX - 5 + offset, centerY + 20, centerX, centerY + 10);
               g.drawLine(centerX - 20, centerY - 5 + offset, centerX - 10, centerY);
               g.drawLine(centerX + 20, centerY - 5 + offset, centerX + 10, centerY);
            }

            // Shot beam animation: vertical bars from the bottom up to the crosshair
            if(shotFired || missPause > 0 || scrollTimer > -5) {
               // Beam offset follows scrollTimer
               offset = Math.abs(scrollTimer) * ((GameScreen.viewHeight - crossPixelY) / 5);
               // Alternating gray/white segments
               for(int i = 0; i < 5; i++) {
                  // The beam tip sits at crosshair y plus |scrollTimer| fifths of the distance to
                  // the bottom. With viewHeight 200 and crosshair y 100, timer 5 puts the tip at
                  // the bottom and timer 0 puts it on the crosshair.
                  g.setColor((i & 1) == 0 ? 4210752 : 16777215);
                  g.drawLine(crossPixelX - 2 + i, GameScreen.viewHeight, crossPixelX - 2 + i, crossPixelY + 20 + offset);
                  g.drawLine(crossPixelX - 2 + i, crossPixelY + 20 + offset, crossPixelX, crossPixelY + offset);
               }

               // Clearing shotFired here means it stays true only until the next frame is drawn.
               shotFired = false;
            }

            // Icons
            int iconHeight = Device.getImageHeight(56);
            int iconWidth = Device.spriteWidth(56);
            // Green progress bar (left side)
            if(hitCount > 0) {
               g.setColor(65280);
               if(GameScreen.fadeTimer == 2) {
                  // Goal grows with the level
                  int barHeight = (hitCount << 16) / (10 + level - 1) * (iconHeight - 2) >> 16;
                  g.fillRect(7, GameScreen.viewHeight - 20 - 2 - barHeight, iconWidth - 4, barHeight);
                  Text.drawText(1, (new StringBuffer()).append(hitCount).append("/").append(10 + level - 1).toString(), 7, GameScreen.viewHeight - 20 - iconHeight, 36);
               } else {
                  // Fixed goal of 10 hits
                  g.fillRect(7, GameScreen.viewHeight - 20 - 2 - hitCount * (iconHeight / 10), iconWidth - 4, hitCount * (iconHeight / 10));
                  Text.drawText(1, (new StringBuffer()).append(hitCount).append("/").append(10).toString(), 7, GameScreen.viewHeight - 20 - iconHeight, 36);
               }
            }

            // Draw target icon over the bar
            g.drawImage(Device.images[56], 5, GameScreen.viewHeight - 20 - iconHeight, 20);
            // Fire button label
            if(grabbedTarget >= 0) {
               MainScreen.drawAnimation(GameScreen.menuX, GameScreen.viewHeight - 20, 33);
               g.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
            }

            drawHud(0, 2, true, level);
            GameScreen2.drawEffects();
            break;

         case 2: // board
            drawResult(GameScreen.fadeTimer == 2 ? 1 : 0, level, count);
            break;

         default:
            break;
      }

      drawOverlay();
   }

   protected final void update() {
      tick();

      switch(state) {
         case 1: // drawBoard
            // Timer counts down
            --timer;
            ++count;
            // When handleKey returns true, movement and the round checks are skipped for this
            // update.
            if(handleKey(hitCount, 2)) return;
            stage.moveActors();

            // Nudge the shared velocity of moving targets now and then
            if((count & 14) == 0) {
               // count & 14 is 0 only when count % 16 is 0 or 1, so the nudge comes on 2 of every
               // 16 updates. x stays within ±5 and y within ±2.
               groupVelocity[0] += Geometry.random(-2, 2);
               if(groupVelocity[0] < -5) {
                  groupVelocity[0] = -5;
               }

               if(groupVelocity[0] > 5) {
                  groupVelocity[0] = 5;
               }

               groupVelocity[1] += Geometry.random(-1, 1);
               if(groupVelocity[1] < -2) {
                  groupVelocity[1] = -2;
               }

               if(groupVelocity[1] > 2) {
                  groupVelocity[1] = 2;
               }
            }

            // Spawn / update / despawn moving targets
            for(int i = 0; i < 3; i++) {
               Tile target = targets[i];
               if(target != null) {
                  // A target with zero velocity is idle. It enters on about 10 of 100 draws per
                  // update and takes the current group velocity. While groupVelocity[0] is 0, it
                  // stays idle.
                  if(targetVelocities[i][0] == 0 && targetVelocities[i][1] == 0 && Geometry.random(0, 100) < 10) {
                     if(groupVelocity[0] > 0) {
                        // Enter from the left
                        targetVelocities[i][0] = groupVelocity[0];
                        targetVelocities[i][1] = groupVelocity[1];
                        target.offsetX = Geometry.random(-GameScreen.menuX, 0);
                        target.offsetY = Geometry.random(GameScreen.viewHeight / 3, 2 * GameScreen.viewHeight / 3);
                        target.visible = true;
                     } else if(groupVelocity[0] < 0) {
                        // Enter from the right
                        targetVelocities[i][0] = groupVelocity[0];
                        targetVelocities[i][1] = groupVelocity[1];
                        target.offsetX = Geometry.random(GameScreen.viewWidth, GameScreen.viewWidth + GameScreen.menuX);
                        target.offsetY = Geometry.random(GameScreen.viewHeight / 3, 2 * GameScreen.viewHeight / 3);
                        target.visible = true;
                     }
                  } else {
                     target.offsetX += targetVelocities[i][0];
                     target.offsetY += targetVelocities[i][1];
                     // The despawn box is wider than the view: one view width past either side, or
                     // above or below the view. Leaving it makes the target idle again.
                     if(target.offsetX < -GameScreen.viewWidth || target.offsetX > 2 * GameScreen.viewWidth || target.offsetY < 0 || target.offsetY > GameScreen.viewHeight) {
                        targetVelocities[i][0] = 0;
                        targetVelocities[i][1] = 0;
                        target.visible = false;
                     }
                  }
               }
            }

            boolean moved;
            // Are we in the pre-shot aiming phase?
            if(scrollTimer < -5 && missPause <= 0) {
               // Aiming runs only once the beam has fully finished (scrollTimer below -5) and no
               // miss pause is left.
               int nextX = crossX;
               int nextY = crossY;
               // Retry random steps until the crosshair lands on a free spot
               while(true) {
                  // A pair outside radius 10 is redrawn without changing any state; for example,
                  // (8, 7) gives 113 and is dropped.
                  drift[0] = Geometry.random(-10, 10);
                  drift[1] = Geometry.random(-10, 10);
                  // Only deflections inside a circle of radius 10 count
                  if(drift[0] * drift[0] + drift[1] * drift[1] <= 100) {
                     // Integrate random drift into stick velocity
                     velocity[0] += drift[0];
                     velocity[1] += drift[1];
                     // Clamp velocity to [-10, 10] per axis
                     if(velocity[0] > 10) velocity[0] = 10;
                     else if(velocity[0] < -10) velocity[0] = -10;
                     if(velocity[1] > 10) velocity[1] = 10;
                     else if(velocity[1] < -10) velocity[1] = -10;
                     // Soft screen-edge forces
                     if(crossX >> 16 < 30) {
                        // Push right
                        velocity[0] += (1966080 - crossX) * 10 / 30 >> 16;
                     }
                     // Edge pushes are added after the ±10 clamp, so velocity can reach ±20 near a
                     // border. On the left, 1966080 is 30 << 16, and crosshair pixel 15 gives (15
                     // << 16) * 10 / 30 >> 16 = 5.
                     if(crossX >> 16 > GameScreen.viewWidth - 30) {
                        // Push left
                        velocity[0] += ((GameScreen.viewWidth - 30 << 16) - crossX) * 10 / 30 >> 16;
                     }
                     if(crossY >> 16 < 30) {
                        // Push down
                        velocity[1] += (1966080 - crossY) * 10 / 30 >> 16;
                     }
                     if(crossY >> 16 > GameScreen.viewHeight - 30) {
                        // Push up
                        velocity[1] += ((GameScreen.viewHeight - 30 << 16) - crossY) * 10 / 30 >> 16;
                     }
                     // New crosshair position (fixed-point)
                     nextX = stage.clampX(nextX + (velocity[0] << 16));
                     // Velocity is in whole pixels and is shifted into 16.16 before it is added to
                     // the position.
                     nextY = stage.clampY(nextY + (velocity[1] << 16));
                     int pixelX = nextX >> 16;
                     int pixelY = nextY >> 16;
                     int left = pixelX - 5;
                     int top = pixelY - 5;
                     int right = pixelX + 5;
                     int bottom = pixelY + 5;
                     // Check the crosshair bounding box against the map
                     int objectIndex = stage.frameB.findSolidTile(left, top, right, bottom, true);
                     if(objectIndex == 0) {
                        // Bounce off the screen edges
                        if(left <= 0) {
                           objectIndex = -1;
                           velocity[0] = -velocity[0];
                        }

                        if(right >= GameScreen.viewWidth) {
                           velocity[0] = -velocity[0];
                           objectIndex = -1;
                        }

                        if(top <= 0) {
                           velocity[1] = -velocity[1];
                           objectIndex = -1;
                        }

                        if(bottom >= GameScreen.viewHeight) {
                           velocity[1] = -velocity[1];
                           objectIndex = -1;
                        }
                     } else {
                        // Bounce off map obstacles
                        velocity[0] = -velocity[0];
                        velocity[1] = -velocity[1];
                     }

                     if(objectIndex != -1) (new StringBuffer()).append("Game.updateStick: hitTile=").append(objectIndex).toString();

                     if(objectIndex == 0) {
                        // Find the visible target under the crosshair
                        grabbedTarget = -1;
                        if(targets != null) {
                           // The first visible target in array order wins, so moving targets 0 to
                           // 2 take precedence over stationary ones.
                           int pixelCrossX = nextX >> 16;
                           int pixelCrossY = nextY >> 16;
                           for(int t = 0; t < targets.length; t++) {
                              if(targets[t] != null && targets[t].visible
                                    && Tile.overlaps(targets[t], 0, 0, pixelCrossX - 5, pixelCrossY - 5, pixelCrossX + 5, pixelCrossY + 5)) {
                                 grabbedTarget = t;
                                 break;
                              }
                           }
                        }
                        crossX = nextX;
                        crossY = nextY;
                        moved = true;
                        break;
                     }
                  }
               }
            } else {
               // Fire sets scrollTimer to 5. It then falls by one per update, and aiming resumes
               // at -6, 11 updates later. On a miss it is held at 0 for the 9 missPause updates.
               int hitTarget = grabbedTarget;
               // Beam phase with a target under the crosshair
               if(hitTarget >= 0) {
                  // Carry the target along the beam
                  if(scrollTimer <= 0) {
                     int pixelX = crossX >> 16;
                     int pixelY = crossY >> 16;
                     int depth = -scrollTimer * ((GameScreen.viewHeight - pixelY) / 5);
                     targets[hitTarget].offsetX = pixelX;
                     Tile target = targets[hitTarget];
                     targets[hitTarget].offsetY = pixelY + depth + (target.getMaxY() - target.getMinY());
                  }

                  // A hidden moving target keeps its velocity, so it respawns only after drifting
                  // out of the despawn box.
                  if(scrollTimer == -4) {
                     targets[hitTarget].visible = false;
                     grabbedTarget = -1;
                  }
               }

               if(scrollTimer == 0 && missPause > 0) {
                  missPause--;
               } else {
                  --scrollTimer;
               }
               moved = false;
            }

            // Round ends
            if(moved) {
               if(GameScreen.fadeTimer == 2) {
                  if(timer <= 0) {
                     // Time over
                     won = level > 1 || hitCount > 0;
                     recordScore(level);
                     state = 2;
                  } else if(hitCount >= 10 + level - 1) {
                     // Level cleared: new wave, next level, new timer
                     placeTargets();
                     showLevelAndBonus(1, GameScreen.menuX, GameScreen.pauseTimer, level, 120, timer * 71 / 1000, true);
                  }
               } else {
                  // Both checks run. If the tenth hit and time-out fall on the same update, the
                  // round ends as a loss.
                  if(hitCount >= 10) {
                     won = true;
                     state = 2;
                  }

                  if(timer <= 0) {
                     won = false;
                     state = 2;
                  }
               }
            }
            break;
         default:
            break;
      }

      GameScreen2.updateEffects();
   }

   protected final void tick() {
      switch(state) {
         case 0: // messages
            if((GameScreen.keyMask >> 1 & 1) == 1) {
               MainScreen.pageLines = null;
               showLevelAndBonus(1, GameScreen.menuX, GameScreen.pauseTimer, 1, 120, 0, true);
               state = 1;
            }
            break;
         case 1: // drawBoard
            // Fire is accepted only under the same condition as the aiming branch in update. tick
            // runs before that branch.
            if((GameScreen.keyMask & 2) != 0 && !shotFired && missPause <= 0 && scrollTimer < -5) {
               shotFired = true;
               scrollTimer = 5;
               if(grabbedTarget >= 0) {
                  // Hit: count it and add time
                  ++hitCount;
                  // A hit on a moving target (index below 3) adds 71 timer ticks; a hit on a
                  // stationary one adds 43.
                  timer += grabbedTarget < 3 ? 71 : 43;
                  showLevelAndBonus(3, targets[grabbedTarget].offsetX, targets[grabbedTarget].offsetY, -1, 120, grabbedTarget < 3 ? 5 : 3, true);
                  Sound.play(6);
               } else {
                  // Miss pause
                  missPause = 9;
                  Sound.play(19);
               }
            }
            break;
         case 2: // board
            onCommand();
            break;
         default:
            break;
      }

      // Input is consumed every update, so one press fires once.
      GameScreen.activeDirection = GameScreen.lastKey = GameScreen.keyMask = 0;
   }

   /**
    * Starts a wave. It resets hits, draws a new group velocity, and creates 3 moving targets plus
    * stationary ones on distinct grid cells. In fadeTimer == 2 mode it also sets the time and
    * advances level.
    */
   private void placeTargets() {
      int groupId;
      int y;
      int x;
      int targetX;
      int targetFlip;

      // Lay out a grid of tile-sized cells below the top margin
      targetX = Tile.instances[124].getWidth();
      targetFlip = GameScreen.viewWidth / targetX;
      groupId = (GameScreen.viewHeight - 20 - targetX * 2) / targetX;
      int[][] targetMap = new int[groupId][targetFlip];
      hitCount = 0;
      // This uses level before it is advanced below, giving 13 targets on the first wave and one
      // more per level. The cap keeps the free-cell search finite. The moving-target loop needs at
      // least 3.
      targetCount = 10 + level + 3;
      // cannot place targets more than vacancy
      if(targetCount > targetFlip * groupId) targetCount = targetFlip * groupId;
      targets = new Tile[targetCount];
      groupVelocity = new int[2];
      groupVelocity[0] = Geometry.random(-5, 5);
      groupVelocity[1] = Geometry.random(-2, 2);
      targetVelocities = new int[3][2];
      // the first 3 targets move across the screen
      for(int i = 0; i < 3; i++) {
         targets[i] = new Tile(125);
         // set flip randomly
         targets[i].flip = Geometry.random(0, 1) == 0 ? (byte)1 : (byte)0;
      }
      // the rest stay on a free grid cell
      for(int i = 3; i < targets.length; i++) {
         y = Geometry.random(0, 3);
         // y is reused here to pick one of tiles 124 to 127.
         targets[i] = new Tile(y + 124);
         // set flip randomly
         targets[i].flip = Geometry.random(0, 1) == 0 ? (byte)1 : (byte)0;
         targets[i].visible = true;

         // Only stationary targets take cells, and there are at most cells - 3 of them, so a free
         // cell always exists.
         do {
            x = Geometry.random(0, targetFlip - 1);
            y = Geometry.random(0, groupId - 1);
         } while(targetMap[y][x] != 0);

         targetMap[y][x] = -1;
         // Column x is placed at (x + 1) cells and row y at (y + 2) cells.
         targets[i].offsetX = targetX + x * targetX;
         targets[i].offsetY = targetX * 2 + y * targetX;
      }

      // time per round shrinks as levels go up
      if(GameScreen.fadeTimer == 2) {
         // This is computed with the old level, giving 1691, 1550, 1409 and so on. The first value
         // below the floor is 1691 - 141 * 10 = 281, so from the eleventh wave on the time stays
         // at 282.
         timer = 1691 - 141 * level;
         if(timer < 282) timer = 282;
         ++level;
      }
   }
}
