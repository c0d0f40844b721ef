/**
 * Runs a tile-map exploration screen and the minigames launched from it. Each frame update()
 * branches on screenState: menu, travel-map, phone, diary and task states pass the last key to a
 * handler, states 10–22 hand control to currentScene, and every other state runs the level's
 * scripts, moves the player and actors, sets the camera offset and reorders frameA.objects by y.
 * Scripts in frameA.scripts are short arrays read as commands that change stage, start minigames,
 * move actors, steer the camera and edit shared progress values. startLevel tears a level down and
 * loadLevel rebuilds it, while drawBackground and drawScene paint, with bar and effect animation
 * held in static fields.
 */
public final class GameScreen2 extends GameScreen {

    /**
     * Selects how updateCamera places the view: 0 follows the player, 1 keeps the player-centred
     * offset, 2 pans toward actor targetId, 3 travels along the map's node path, and 4 pans back
     * to the player and drops to 0 on arrival. Scripts set 2, 3 and 4, and initScene resets it to
     * 0.
     */
    private int cameraMode;
    /**
     * Per-frame speed: in modes 2 and 4 the pan is limited to stepX*cameraSpeed and
     * stepY*cameraSpeed pixels per axis, and in mode 3 it is the distance added to pathOffset each
     * frame. Mode 3 rescales it at marked nodes.
     */
    private int cameraSpeed;
    /**
     * Node the mode-3 walk starts from each frame; pathOffset is the distance already covered past
     * it. Both move forward when the walk enters a later segment, so the offset stays within that
     * node's outgoing segment.
     */
    private int pathNode;
    private int pathOffset;
    /**
     * Set at the end of updateCamera to the clamped offsetX minus the player-centred offsetX
     * computed at its start.
     */
    private int scrollDeltaX;
    /**
     * Largest camera move per frame on each axis: mode 0 uses it directly, and modes 2 and 4
     * multiply it by cameraSpeed.
     */
    private int stepX;
    private int stepY;
    private int targetId;
    /**
     * Bar animation counter read by drawOverlay. A positive value counts down to zero while black
     * bars grow in from the top and bottom edges, and a negative value counts up to zero while
     * they withdraw. startLevel waits for it to reach zero.
     */
    private static int shakeOffset;
    /**
     * Full bar height in pixels and the animation scale: drawOverlay moves shakeOffset by
     * shakeAmplitude / 15 per frame, so 30 gives a step of 2 and a 15-frame animation.
     */
    private static int shakeAmplitude;
    /**
     * Shared effect pool, created on the first addEffect as 20 slots of 10 ints: [0] type with 0
     * meaning free, [1] and [2] current position, [3] and [4] per-frame step, [5] and [6] target,
     * [7] frames left, [8] value shown, [9] font or animation index.
     */
    private static int[][] effects;
    /**
     * Animated tile that effect types 2 and 3 draw frames from; drawEffects skips those types
     * while it is null.
     */
    static Tile numberFont;
    /**
     * Actors registered by addActor, up to 32. The lookup helpers scan all 32 slots, while
     * movement and collision use only the first actorCount.
     */
    private Hud[] actors = new Hud[32];
    /**
     * Number of filled actor slots; resetActors sets it back to 0.
     */
    private int actorCount;
    /**
     * Camera focus point in map pixels for modes 2, 3 and 4. The view offset is this point minus
     * menuX and pauseTimer, which loadLevel sets to half the view width and height.
     */
    private int targetX;
    private int targetY;
    /**
     * Node and distance found by the latest mode-3 path walk, copied back into pathNode and
     * pathOffset.
     */
    private short nodeIndex;
    private short nodeOffset;

    public GameScreen2() {
        // Each construction replaces the static instance, so GameScreen2.instance refers to the
        // newest screen.
        instance = this;
    }

    /**
     * Acts on a numeric code, such as the one handleCheatInput returns in state 5; unknown codes
     * do nothing. Codes 17, 81 and 85 close the travel map and restart the level, with 17 also
     * resetting game state and using 5 load steps and 81 adding 1000 money. Codes 84 and 86 end
     * the running minigame as lost or won, 88 and 89 clear progress tables, and 119 toggles
     * testMode.
     */
    public final void onSelect(int i) {
        switch (i) {
        case 17:
            MainScreen.resetGameState();
            closeTravelMap();
            Device.loadSteps = 5;
            startLevel();
            return;
        case 34:
            return;
        case 68:
            return;
        case 69:
            return;
        case 81:
            money += 1000;
            closeTravelMap();
            Device.loadSteps = 9;
            startLevel();
            return;
        case 85:
            closeTravelMap();
            Device.loadSteps = 9;
            startLevel();
            return;
        case 88:
            // Clears column 2 of every levelData row, then writes the result through save block 1.
            for (int r = 0; r < MainScreen.levelData.length; r++) {
                MainScreen.levelData[r][2] = 0;
            }
            Device.app.writeSaveBlock(1);
            return;
        case 84:
            // Only minigame states reach currentScene here. State 11 is absent from this list, so
            // these codes leave that scene running. The scene receives state 2 together with the
            // outcome in won.
            switch (screenState) {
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
                if (currentScene != null) {
                    currentScene.won = false;
                    currentScene.state = 2;
                }
                break;
            default:
                break;
            }
            return;
        case 86:
            switch (screenState) {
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
                if (currentScene != null) {
                    currentScene.won = true;
                    currentScene.state = 2;
                }
                break;
            default:
                break;
            }
            return;
        case 89:
            // Zeroes every spriteGroups entry. Script command 37 refuses to charge for an entry
            // that is already zero.
            for (int i2 = 0; i2 < spriteGroups.length; i2++) {
                for (int m = 0; m < spriteGroups[i2].length; m++) {
                    spriteGroups[i2][m] = (byte) 0;
                }
            }
            break;
        case 119:
            // drawBackground shows the current layer name at the bottom of the screen while
            // testMode is on.
            MainScreen.testMode = !MainScreen.testMode;
            return;
        default:
            break;
        }
    }


    /**
     * True only when currentLevel is -1. update skips scripts and movement unless the same test
     * holds.
     */
    protected final boolean isDialogueClosed() {
        if (currentLevel == -1) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the current level with 5 load steps. It skips startLevel's wait for the bars and
     * its script and actor teardown.
     */
    public final void reset() {
        super.reset();
        Device.loadSteps = 5;
        loadLevel();
    }

    /**
     * Most recently constructed screen, set by the constructor.
     */
    public static GameScreen2 instance = null;

    /**
     * Tears down the running level and loads the next one; callers set the stage fields or game
     * state and Device.loadSteps first. The order is: wait out the bars, save the player's tables,
     * clear effects and scripts, release actor tiles, advance the game in levelMode 1, then
     * loadLevel.
     */
    private void startLevel() {
        MainScreen.prepareDescriptions();
        // Blocks until drawOverlay has run shakeOffset down to zero. Script command 6 sets it to
        // pauseTimer, so the bars close over the whole screen before the level is swapped. Each
        // pass draws, advances a frame and sleeps 71 ms.
        while (shakeOffset != 0) {
            drawOverlay();
            Resources.nextFrame();
            Resources.sleep(71);
        }
        Device.app.refresh();
        // Saves the player's tables and sprite choice so loadActors can restore them on the new
        // map. spareTotal holds base index 0 or 1, and 0 later selects sprite 0 again.
        if (MainScreen.levelMode == 1) {
            initialRow = rowTable;
            initialZeros = zeroTable;
            spareTotal = playerSprite.baseIndex;
        }
        Device.app.refresh();
        // Drops effects and stops every script of the old map. A read position of 0 marks a script
        // as idle, and runningScripts returns to zero, so update runs no script until
        // triggerScript starts one.
        clearEffects();
        runningScripts = 0;
        if (!(frameA == null || frameA.scripts == null)) {
            for (int i = 0; i < frameA.scripts.length; i++) {
                frameA.scripts[i][0] = (short) 0;
            }
        }
        resetActors();
        if (MainScreen.levelMode == 1) {
            Device.app.refresh();
            MainScreen.advanceGame();
            Device.app.refresh();
        }
        loadLevel();
    }

    /**
     * Builds the screen for the current stage. The view fills the screen from viewTop 0, and menuX
     * and pauseTimer become half its width and height; for example, 240×320 gives 120 and 160. In
     * levelMode 1 the state is 1, and the map, actors, camera and briefing strings load before the
     * start script runs. Otherwise the state comes from levelData column 0 and may select a
     * minigame.
     */
    private void loadLevel() {
        MainScreen.clearImage(0);
        // Clearing playerSprite makes the next choosePlayerSprite call always create a fresh
        // sprite.
        playerSprite = null;
        MainScreen.prepareDescriptions();
        Device.app.refresh();
        resetActors();
        unloadCutscenes();
        activeDirection = 0;
        lastKey = 0;
        keyMask = 0;
        viewTop = 0;
        viewWidth = Device.screenWidth;
        viewHeight = Device.screenHeight - viewTop;
        menuX = viewWidth >> 1;
        pauseTimer = (viewHeight + 1) >> 1;
        if (MainScreen.levelMode == 1) {
            screenState = 1;
        } else {
            screenState = MainScreen.levelData[MainScreen.selectedLevel][0];
        }
        // initScene must follow the screenState choice, because it either builds a minigame scene
        // or loads the map for stageId and stageIndex. loadActors then reads that map through
        // frameA.
        initScene();
        if (MainScreen.levelMode == 1) {
            Device.app.refresh();
            preloadTiles(null, this);
            Device.app.refresh();
            loadActors();
            // Positions the view on the newly placed player before the first frame is drawn.
            updateCamera();
        }
        Device.app.refresh();
        if (MainScreen.levelMode == 1) {
            MainScreen.briefings = MainScreen.loadLocalizedStrings(stageTextIds, choiceTextIds);
        }
        Device.app.refresh();
        // Zero removes any bars left from the transition, so the new level is shown uncovered.
        shakeOffset = 0;
        if (MainScreen.levelMode == 1) {
            // Discards keys pressed during loading so they do not act on the new level.
            Device.releasedKey = 0;
            Device.pendingKey = 0;
            // Leaves a wrapped cut text on screen for 3 seconds before it is dropped.
            if (MainScreen.cutText != null) {
                Resources.sleep(3000);
            }
            MainScreen.cutText = null;
            // The map's start script runs after the scene is set up; a negative startScript means
            // the map has none.
            if (frameA != null && frameA.startScript >= 0) {
                triggerScript(frameA.startScript);
            }
            Sound.stopAll();
            Sound.play(5);
        }
    }

    /**
     * Resets the camera to follow the player with 2-pixel steps and clears minigameWon, then
     * builds the scene for screenState. States 10–22 each create one minigame scene bound to this
     * screen. Any other state loads the map layers for stageId and stageIndex from "/a", and this
     * is skipped when stageId lies beyond layerTiles.
     */
    private void initScene() {
        cameraMode = 0;
        cameraSpeed = 0;
        stepX = 2;
        stepY = 2;
        currentScene = null;
        minigameWon = false;
        switch (screenState) {
        case 10:
            currentScene = new BattleScreen(this);
            return;
        case 11:
            currentScene = new ReelGame(this);
            return;
        case 12:
            currentScene = new TileShuffleScreen(this);
            return;
        case 13:
            currentScene = new SlideScreen(this);
            return;
        case 14:
            currentScene = new PlayScene(this);
            return;
        case 15:
            currentScene = new MemoryMatchScreen(this);
            return;
        case 16:
            currentScene = new ChoiceScreen(this);
            return;
        case 17:
            currentScene = new ScrollScreen(this);
            return;
        case 18:
            currentScene = new NarrativeScreen(this);
            return;
        case 19:
            currentScene = new IconRenderer(this);
            return;
        case 20:
            currentScene = new PuzzleScene(this);
            return;
        case 21:
            currentScene = new TargetShootGame(this);
            return;
        case 22:
            currentScene = new GameScene(this);
            return;
        default:
            if (stageId < layerTiles.length) {
                loadScene("/a", layerTiles[stageId][stageIndex], tileIndexes[stageId][stageIndex], tileFlags[stageId][stageIndex]);
            }
            return;
        }
    }

    /**
     * Advances one frame. Menu states pass lastKey to their handler and clear the input fields.
     * States 10–22 only update currentScene, so scripts, player and camera stay frozen until the
     * state changes. Every other state falls through to the script interpreter and movement below.
     */
    public final void update() {
        switch (screenState) {
        case 1:
            // Slides the phone menu away: scrollOffset drops by a quarter of image 24's height
            // each frame and stops at 0. At that point drawScene no longer draws the menu.
            if (scrollOffset > 0) {
                int delta = Device.getImageHeight(24);
                scrollOffset -= delta / 4;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            handleMenuInput(lastKey);
            lastKey = 0;
            break;
        case 3:
            handleMenuInput(lastKey);
            keyMask = 0;
            activeDirection = 0;
            lastKey = 0;
            break;
        case 4:
            // A true result closes the map and restarts the level with 5 load steps.
            if (handleTravelMapInput(lastKey)) {
                closeTravelMap();
                Device.loadSteps = 5;
                startLevel();
            }
            activeDirection = 0;
            lastKey = 0;
            return;
        case 5: {
            int choice;
            // Positive codes from the input handler go to onSelect; 0 or less means nothing was
            // chosen.
            if ((choice = handleCheatInput(lastKey)) > 0) {
                onSelect(choice);
            }
            activeDirection = 0;
            lastKey = 0;
            return;
        }
        case 6:
            handlePhoneMenuInput(lastKey);
            activeDirection = 0;
            lastKey = 0;
            return;
        case 7:
            scrollDiary(lastKey);
            activeDirection = 0;
            lastKey = 0;
            return;
        case 8:
            scrollTasks(lastKey);
            activeDirection = 0;
            lastKey = 0;
            return;
        case 10:
        case 11:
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
            if (currentScene != null) {
                currentScene.update();
            }
            return;
        default:
            break;
        }
        // The direction is saved before the fields are cleared, so updatePlayer still gets this
        // frame's input.
        int dir = activeDirection;
        activeDirection = 0;
        lastKey = 0;
        // While currentLevel is set, no script, movement or camera step runs.
        if (currentLevel != -1) {
            return;
        }
        // Script interpreter. Each script is a short array: header c[0] read position (0 means
        // idle), c[1] wait counter, c[2] passes done, c[3] pass limit, and from index 4 the
        // commands, each laid out as opcode, wait, then arguments. Scripts run in index order
        // every frame.
        if (!(frameA == null || frameA.scripts == null || currentLevel != -1 || runningScripts <= 0)) {
            for (int i = 0; i < frameA.scripts.length; i++) {
                short[] c = frameA.scripts[i];
                if (c != null && c[0] > 0) {
                    unusedFlag = false;
                    // c[0] = read position, c[1] = wait counter, c[2] = loop count, c[3] = loop limit
                    while (--c[1] == -1) {
                        // At the end of the array a pass is counted. With c[3] = 2, the first end
                        // rewinds to index 4 and the second stops the script and lowers
                        // runningScripts. A c[3] of 0 or less repeats the script forever.
                        if (c[0] == c.length) {
                            if (++c[2] >= c[3] && c[3] > 0) {
                                runningScripts--;
                                c[0] = (short) 0;
                                break;
                            }
                            c[0] = (short) 4;
                            c[1] = (short) 0;
                        }
                        // Reading the opcode and its wait advances c[0] by two, and each case then
                        // consumes its own arguments. The argument count per opcode must match the
                        // data exactly, or the commands that follow are misread.
                        short cmd = c[c[0]++];
                        c[1] = c[c[0]++];
                        switch (cmd) {
                        case 0: {
                            // Arguments are column then row; out-of-range pairs are ignored.
                            short col = c[c[0]++];
                            short row = c[c[0]++];
                            if (row >= 0 && row < spriteGroups.length && col >= 0 && col < spriteGroups[row].length) {
                                spriteGroups[row][col] = (byte) 0;
                            }
                            continue;
                        }
                        case 1:
                            startStage(c[c[0]++]);
                            continue;
                        case 2:
                            keysLocked = true;
                            continue;
                        case 3:
                            keysLocked = false;
                            continue;
                        // Starts a minigame. The arguments are the next state, a flag that selects
                        // player sprite 0 when zero, fadeTimer, menuTimer, and the script numbers
                        // kept in loseScript and winScript. initScene then builds the scene for
                        // the new state.
                        case 5: {
                            short nextState = c[c[0]++];
                            short game = c[c[0]++];
                            fadeTimer = c[c[0]++];
                            menuTimer = c[c[0]++];
                            loseScript = c[c[0]++];
                            winScript = c[c[0]++];
                            playerSprite = choosePlayerSprite(game == 0);
                            screenState = nextState;
                            initScene();
                            continue;
                        }
                        // Moves to another stage: sets stageId and stageIndex, keeps the player
                        // sprite, and sets both bar fields to pauseTimer so startLevel waits while
                        // the bars close to the middle. In demo mode, stage 2/2 instead advances
                        // the game, requests exit code 4 and leaves this script's command loop.
                        case 6:
                            stageId = c[c[0]++];
                            stageIndex = c[c[0]++];
                            playerSprite = choosePlayerSprite(skipHints);
                            shakeOffset = pauseTimer;
                            shakeAmplitude = pauseTimer;
                            Device.loadSteps = 9;
                            if (Device.demoMode && stageId == 2 && stageIndex == 2) {
                                MainScreen.advanceGame();
                                screenState = 0;
                                ((Device) Device.app).pendingAction = 2;
                                exitRequested = 4;
                                break;
                            }
                            startLevel();
                            continue;
                        // Conditional with three arguments: condition code, target value and jump
                        // script. When the test holds, the script carries on. Otherwise c[0] jumps
                        // to the end, so the next step counts a pass, and the jump script starts
                        // if its index is valid.
                        case 7: {
                            short condition = c[c[0]++];
                            short targetValue = c[c[0]++];
                            short jumpTarget = c[c[0]++];
                            boolean matched = false;
                            switch (condition) {
                            case 0:
                                if (dialogueResult == targetValue) {
                                    matched = true;
                                }
                                break;
                            case 1:
                                if (minigameWon) {
                                    matched = true;
                                }
                                break;
                            case 2:
                                // Passes when target 0 meets sprite 0 (skipHints true), or when
                                // target 1 meets sprite 1.
                                if (targetValue == 0 && skipHints || targetValue == 1 && !skipHints) {
                                    matched = true;
                                }
                                break;
                            case 3:
                                if (zeroTable[1] == targetValue) {
                                    matched = true;
                                }
                                break;
                            case 4:
                                if (zeroTable[2] == targetValue) {
                                    matched = true;
                                }
                                break;
                            case 5:
                                if (zeroTable[3] == targetValue) {
                                    matched = true;
                                }
                                break;
                            case 6:
                                if (rowTable[1] == targetValue) {
                                    matched = true;
                                }
                                break;
                            case 7:
                                if (rowTable[2] == targetValue) {
                                    matched = true;
                                }
                                break;
                            case 8:
                                if (rowTable[3] == targetValue) {
                                    matched = true;
                                }
                                break;
                            case 9:
                                // dialogueResult is cleared before the check. The first six
                                // IconRenderer letters are joined and compared with the word for
                                // targets 1–3. A match sets progressFlags bit 16, 17 or 18 (65536
                                // = 1 << 16), which condition 15 reads back.
                                dialogueResult = -1;
                                if (IconRenderer.letters != null) {
                                    String str = "";
                                    for (int p = 0; p < 6; p++) {
                                        str = new StringBuffer().append(str).append(IconRenderer.letters[p]).toString();
                                    }
                                    switch (targetValue) {
                                    case 1:
                                        if (str.equals("GAMERS")) {
                                            MainScreen.progressFlags |= 65536;
                                            matched = true;
                                        }
                                        break;
                                    case 2:
                                        if (str.equals("BLOUSE")) {
                                            MainScreen.progressFlags |= 131072;
                                            matched = true;
                                        }
                                        break;
                                    case 3:
                                        if (str.equals("SWEETM")) {
                                            MainScreen.progressFlags |= 262144;
                                            matched = true;
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                                break;
                            case 10:
                                matched = Device.demoMode;
                                break;
                            case 11: {
                                // Conditions 11, 12 and 13 compare computeRatios' shares 1, 0 and
                                // 2 (out of 100) against the target.
                                int[] ts = computeRatios(100, rowTable);
                                matched = ts[1] >= targetValue;
                                break;
                            }
                            case 12: {
                                int[] ts = computeRatios(100, rowTable);
                                matched = ts[0] >= targetValue;
                                break;
                            }
                            case 13: {
                                int[] ts = computeRatios(100, rowTable);
                                matched = ts[2] >= targetValue;
                                break;
                            }
                            case 14:
                                matched = targetValue <= money;
                                break;
                            case 15:
                                // The shift applies after the addition, so target 1 tests bit 16,
                                // the same bit condition 9 sets for target 1.
                                if ((MainScreen.progressFlags >> targetValue + 15 & 1) == 1) {
                                    matched = true;
                                }
                                break;
                            default:
                                break;
                            }
                            if (!matched) {
                                c[0] = (short) c.length;
                                if (!(frameA == null || frameA.scripts == null || jumpTarget < 0 || jumpTarget >= frameA.scripts.length)) {
                                    triggerScript(jumpTarget);
                                }
                            }
                            continue;
                        }
                        // Opcode 8 puts the actor in state 1 and opcode 10 in state 0. Actors in
                        // state 1 are neither drawn nor collided with, and both states only
                        // advance their animation.
                        case 8:
                        case 10: {
                            short objectId = c[c[0]++];
                            int index2;
                            if (frameA != null && (index2 = findActorIndexById(objectId)) >= 0) {
                                actors[index2].state = (byte) (cmd == (short) 8 ? 1 : 0);
                            }
                            continue;
                        }
                        // Sends an actor walking to a tile. Tile coordinates times tileSize give
                        // map pixels, which are stored in 16.16 as its target, and state 2 makes
                        // moveActors walk it there 4 pixels a frame.
                        case 9: {
                            short targ_oid = c[c[0]++];
                            if (frameA != null) {
                                int destx = c[c[0]++] * frameA.tileSize;
                                int desty = c[c[0]++] * frameA.tileSize;
                                int index = findActorIndexById(targ_oid);
                                if (index >= 0) {
                                    actors[index].state = (byte) 2;
                                    actors[index].targetFixedX = destx << 16;
                                    actors[index].targetFixedY = desty << 16;
                                }
                            }
                            continue;
                        }
                        // Starts a pan to actor targetId at the given speed. The focus begins at
                        // the current view centre, so the pan starts from where the view already
                        // is.
                        case 11:
                            targetId = c[c[0]++];
                            cameraMode = 2;
                            cameraSpeed = c[c[0]++];
                            targetX = offsetX + menuX;
                            targetY = offsetY + pauseTimer;
                            continue;
                        // Pans back to the player; updateCamera switches to mode 0 once it
                        // arrives.
                        case 12:
                            cameraMode = 4;
                            cameraSpeed = c[c[0]++];
                            continue;
                        // Follows the map's node path from the given node at the given speed,
                        // starting at distance 0.
                        case 13:
                            cameraMode = 3;
                            pathOffset = 0;
                            pathNode = c[c[0]++];
                            cameraSpeed = c[c[0]++];
                            continue;
                        // Shows a text screen: wraps label 95 + n to the screen width less 14,
                        // enters state 9 and closes the bars. With n = 0, shakeOffset is 1, so the
                        // bars are full height almost at once; otherwise they close from
                        // pauseTimer. drawOverlay then prints label 21 followed by n + 1.
                        case 15:
                            spareCounter = c[c[0]++];
                            MainScreen.cutText = TextWrapper.wrap(MainScreen.labels[95 + spareCounter], Device.screenWidth - 14, 1);
                            screenState = 9;
                            shakeOffset = spareCounter == 0 ? 1 : pauseTimer;
                            shakeAmplitude = pauseTimer;
                            continue;
                        // updatePlayer fires an object's script and highlight only while the
                        // object is enabled, so commands 16 and 17 switch that on and off.
                        case 16: {
                            short objectId = c[c[0]++];
                            if (frameA != null) {
                                frameA.setObjectEnabled(objectId, true);
                            }
                            continue;
                        }
                        case 17: {
                            short objectId = c[c[0]++];
                            if (frameA != null) {
                                frameA.setObjectEnabled(objectId, false);
                            }
                            continue;
                        }
                        // Sets the facing on both the actor and its sprite, so movement and
                        // drawing agree.
                        case 18: {
                            short objectId = c[c[0]++];
                            byte flip = (byte) c[c[0]++];
                            int index2;
                            if (frameA != null && (index2 = findActorIndexById(objectId)) >= 0) {
                                actors[index2].facing = flip;
                                actors[index2].sprite.flip = flip;
                            }
                            continue;
                        }
                        // Second conditional form. Test 0 asks whether the actor is in state 1,
                        // and test 1 whether it stands within 40 pixels of the player. On failure
                        // it ends this pass and starts the jump script, as opcode 7 does.
                        case 19: {
                            short test = c[c[0]++];
                            short objectId = c[c[0]++];
                            short jumpTarget = c[c[0]++];
                            boolean condition = false;
                            switch (test) {
                            case 0: {
                                int index2;
                                if ((index2 = findActorIndexById(objectId)) >= 0 && actors[index2].state == 1) {
                                    condition = true;
                                }
                                break;
                            }
                            case 1: {
                                int index2;
                                if ((index2 = findActorIndexById(objectId)) >= 0 && Geometry.distance(actors[index2].posX, actors[index2].posY, hud.fixedX >> 16, hud.fixedY >> 16) <= 40) {
                                    condition = true;
                                }
                                break;
                            }
                            default:
                                break;
                            }
                            if (!condition) {
                                c[0] = (short) c.length;
                                if (!(frameA == null || frameA.scripts == null || jumpTarget < 0 || jumpTarget >= frameA.scripts.length)) {
                                    triggerScript(jumpTarget);
                                }
                            }
                            continue;
                        }
                        // When addTask returns true, the screen switches to the phone menu (state
                        // 6) with the bonus flag set and a 20-frame blink.
                        case 20:
                            if (addTask(c[c[0]++])) {
                                bonusUnlocked = true;
                                blinkTimer = 20;
                                resetPhoneMenu();
                                screenState = 6;
                            }
                            continue;
                        // A value of -1 clears moneyBonusFlag. Any other value adds a diary entry
                        // and sets the flag only when addDiaryEntry returns true.
                        case 21: {
                            short value = c[c[0]++];
                            if (value != -1) {
                                if (addDiaryEntry(value)) {
                                    moneyBonusFlag = true;
                                }
                                continue;
                            }
                            moneyBonusFlag = false;
                            continue;
                        }
                        // Enters state 3 with 30-pixel bars growing in; drawOverlay keeps them at
                        // full height while the state stays 3.
                        case 22:
                            shakeOffset = 30;
                            shakeAmplitude = 30;
                            screenState = 3;
                            continue;
                        // Returns to state 1 with a negative count, so drawOverlay withdraws the
                        // bars over the next frames; shakeAmplitude keeps its earlier value.
                        case 23:
                            shakeOffset = -30;
                            screenState = 1;
                            continue;
                        // State 3 makes moveActors keep the actor following the player.
                        case 24: {
                            short objectId = c[c[0]++];
                            int index2;
                            if (frameA != null && (index2 = findActorIndexById(objectId)) >= 0) {
                                actors[index2].state = (byte) 3;
                            }
                            continue;
                        }
                        // Opens the travel map; update then waits on handleTravelMapInput.
                        case 25:
                            openTravelMap();
                            screenState = 4;
                            continue;
                        // Skips one argument without acting on it.
                        case 26:
                            c[0]++;
                            continue;
                        // Tags link an actor to a map object: updatePlayer highlights the actor
                        // whose tag equals the index of the object the player stands on.
                        case 27: {
                            short objectId = c[c[0]++];
                            short tag = c[c[0]++];
                            int index = findActorIndexById(objectId);
                            if (index >= 0) {
                                actors[index].tag = tag;
                            }
                            continue;
                        }
                        case 28: {
                            short objectId = c[c[0]++];
                            short seq = c[c[0]++];
                            int index;
                            if (frameA != null && (index = findActorIndexById(objectId)) >= 0) {
                                actors[index].sprite.startSequence(seq);
                            }
                            continue;
                        }
                        // Waits for a key. If bit keyId of keyMask is clear, c[0] steps back over
                        // the opcode, wait and argument so the command is read again. c[1] is kept
                        // at least 1, so the loop exits for this frame instead of spinning. Once
                        // the bit is set, the cut text is cleared.
                        case 29: {
                            short keyId = c[c[0]++];
                            if ((keyMask & (1 << keyId)) == 0) {
                                // key not pressed yet: step back and wait on this command, until the next frame at least
                                c[0] -= 3;
                                c[1] = (short) Math.max(1, c[1]);
                                continue;
                            }
                            MainScreen.cutText = null;
                            continue;
                        }
                        // Walks the player to a tile: state 3 makes updatePlayer move it 4 pixels
                        // a frame and return it to state 2 on arrival.
                        case 30:
                            if (frameA != null) {
                                int destx = c[c[0]++] * frameA.tileSize;
                                int desty = c[c[0]++] * frameA.tileSize;
                                if (hud != null) {
                                    hud.state = 3;
                                    hud.targetFixedX = destx << 16;
                                    hud.targetFixedY = desty << 16;
                                }
                            }
                            continue;
                        case 31: {
                            short seq = c[c[0]++];
                            if (playerSprite != null) {
                                playerSprite.startSequence(seq);
                            }
                            continue;
                        }
                        case 32: {
                            short flip = c[c[0]++];
                            if (!(hud == null || playerSprite == null)) {
                                playerSprite.flip = (byte) flip;
                                hud.facing = playerSprite.flip;
                            }
                            continue;
                        }
                        // Writes a 7-bit value into byte slot 0–7 of the current stage's cellMasks
                        // word. Slot 2 with value 5 clears bits 16–22 (127 << 16) and ORs in 5 <<
                        // 16 = 327680; the other bytes are untouched.
                        case 33: {
                            short slot = c[c[0]++];
                            byte value = (byte) c[c[0]++];
                            if (slot < 8) {
                                long b2 = (127L << (slot << 3));
                                cellMasks[stageId][stageIndex] &= ~b2;
                                cellMasks[stageId][stageIndex] |= ((long) value) << (slot << 3);
                            }
                            continue;
                        }
                        // State 0 hides the player and makes updatePlayer skip both movement
                        // branches; opcode 35 restores state 2 and visibility.
                        case 34:
                            if (hud != null) {
                                hud.state = 0;
                                hud.sprite.visible = false;
                            }
                            continue;
                        case 35:
                            if (hud != null) {
                                hud.state = 2;
                                hud.sprite.visible = true;
                            }
                            continue;
                        // Ends play after setting the stage: advances the game, clears screenState
                        // and requests exit code 3 through pendingAction 2.
                        case 36:
                            stageId = c[c[0]++];
                            stageIndex = c[c[0]++];
                            MainScreen.advanceGame();
                            screenState = 0;
                            ((Device) Device.app).pendingAction = 2;
                            exitRequested = 3;
                            continue;
                        // Charges price for the spriteGroups entry at row, col. An entry that is
                        // already zero shows label 122, and too little money shows label 121.
                        // Otherwise the entry is cleared and the price is deducted.
                        case 37: {
                            short price = c[c[0]++];
                            short row = c[c[0]++];
                            short col = c[c[0]++];
                            if (spriteGroups[row][col] == (byte) 0) {
                                showMessage(MainScreen.labels[122]);
                                continue;
                            }
                            if (price > money) {
                                showMessage(MainScreen.labels[121]);
                                continue;
                            }
                            spriteGroups[row][col] = (byte) 0;
                            money -= price;
                            continue;
                        }
                        case 38:
                            triggerScript(c[c[0]++]);
                            continue;
                        default:
                            continue;
                        }
                        // Reached only from the demo branch of opcode 6, and it leaves the command
                        // loop for this script.
                        break;
                    }
                }
            }
        }
        // State 9 holds the player, actors and camera still while its text screen is shown.
        if (screenState != 9) {
            updatePlayer(dir);
            moveActors();
            updateCamera();
            if (frameA != null) {
                // Reorders map objects by increasing y, so drawActors paints the lower ones later,
                // on top.
                sortActorsByY(frameA.objects);
            }
        }
    }

    /**
     * Computes offsetX and offsetY for this frame. It first centres the player (x wrapped into the
     * map width, y clamped), then applies the camera mode, then clamps both offsets so the view
     * stays inside the map. The results are copied to offsetX2 and offsetY2 for the back layer.
     * frameA and hud must be loaded.
     */
    public final void updateCamera() {
        if (frameA != null && hud != null) {
            offsetX = (hud.fixedX >> 16) - menuX;
            // Wrapping adds one map width before the modulo, so a player left of the centre point
            // gives a positive offset: width 1000, player at 50 and menuX 120 give (-70 + 1000) %
            // 1000 = 930.
            offsetX = (offsetX + frameA.areaWidth) % frameA.areaWidth;
            offsetY = Math.max(0, (hud.fixedY >> 16) - pauseTimer);
            offsetY = Math.min(frameA.areaHeight - viewHeight, offsetY);
            int pox = offsetX;
            int poy = offsetY;
            switch (cameraMode) {
            case 0: {
                int destx = (hud.fixedX >> 16) - menuX;
                stepX = 2;
                stepY = 2;
                cameraSpeed = 0;
                int desty = (hud.fixedY >> 16) - pauseTimer;
                // destx and desty are the gaps between the raw centre point and the wrapped or
                // clamped one. A gap under one view size closes by at most stepX or stepY pixels
                // per frame; a larger gap is taken in one jump.
                destx -= pox;
                desty -= poy;
                if (Math.abs(destx) < viewWidth) {
                    destx = Geometry.clamp(destx, -stepX, stepX);
                }
                if (Math.abs(desty) < viewHeight) {
                    desty = Geometry.clamp(desty, -stepY, stepY);
                }
                pox += destx;
                poy += desty;
                break;
            }
            case 1:
                stepX = 2;
                stepY = 2;
                cameraSpeed = 0;
                break;
            case 2: {
                // Moves the focus toward the tracked actor by at most stepX*cameraSpeed pixels per
                // axis per frame; with speed 3 and a 100-pixel gap, it closes 6 pixels a frame.
                // targetId must name an actor, because the lookup result indexes actors directly.
                int dx = targetX - menuX;
                int dy = targetY - pauseTimer;
                Hud a = actors[findActorIndexById(targetId)];
                int tx = (a.fixedX >> 16) - menuX;
                int ty = (a.fixedY >> 16) - pauseTimer;
                int cx = tx - dx;
                int cy = ty - dy;
                cx = Geometry.clamp(cx, -stepX * cameraSpeed, stepX * cameraSpeed);
                cy = Geometry.clamp(cy, -stepY * cameraSpeed, stepY * cameraSpeed);
                pox = dx + cx;
                poy = dy + cy;
                targetX += cx;
                targetY += cy;
                break;
            }
            case 3: {
                // follow the path from the current node by cameraSpeed
                boolean hitflag;
                scrollDeltaX = 0;
                // Walks the path. From node s it takes the node's first link and measures the
                // segment. If the remaining distance fits, the focus is placed on that segment;
                // otherwise the length is subtracted and the walk moves on, or it stops at a node
                // with no links.
                pathOffset += cameraSpeed;
                int s = pathNode;
                int dist = pathOffset;
                TileMap l = frameA;
                while (true) {
                    short n = l.nodeLinks[l.linkStarts[s]];
                    short sx = l.nodeX[s];
                    short sy = l.nodeY[s];
                    short ex = l.nodeX[n];
                    short ey = l.nodeY[n];
                    int dx = ex - sx;
                    int dy = ey - sy;
                    int d = Geometry.sqrt((dx * dx) + (dy * dy));
                    // Example: A(0,0) to B(30,40) has length 50. With distance 60 and B linked
                    // onward, 10 is carried into B's segment, so nodeIndex becomes B and
                    // nodeOffset 10.
                    if (dist <= d) {
                        targetX = Geometry.lerp(sx, ex, dist, d);
                        targetY = Geometry.lerp(sy, ey, dist, d);
                        nodeIndex = (short) s;
                        nodeOffset = (short) dist;
                        hitflag = true;
                        break;
                    }
                    // At a dead end the focus rests on the last node. pathOffset keeps growing, so
                    // every later frame ends the walk there too.
                    if (l.linkCounts[n] == (short) 0) {
                        targetX = ex;
                        targetY = ey;
                        hitflag = false;
                        break;
                    }
                    s = n;
                    dist -= d;
                }
                if (hitflag) {
                    boolean newflag = pathNode != nodeIndex;
                    pathNode = nodeIndex;
                    pathOffset = nodeOffset;
                    pox = targetX - menuX;
                    poy = targetY - pauseTimer;
                    // Entering a new node applies its marker in the low six bits of nodeFlags:
                    // kind 1 cuts the speed by 30% and kind 2 raises it by 50%, each by at least
                    // 1. Speed 10 becomes 7 or 15, and speed 2 becomes 1 or 3. The result is
                    // computed from the speed's magnitude only.
                    if (newflag) {
                        int kind = frameA.nodeFlags[pathNode] & 63;
                        int speed = Math.abs(cameraSpeed);
                        if (kind == 1) {
                            cameraSpeed = speed - Math.max(1, (speed * 30) / 100);
                        } else if (kind == 2) {
                            cameraSpeed = speed + Math.max(1, (speed * 50) / 100);
                        }
                    }
                } else {
                    pox = targetX - menuX;
                    poy = targetY - pauseTimer;
                }
                break;
            }
            case 4: {
                int dx;
                int dy;
                int dx2;
                int dy2;
                // Pans the focus back toward the player at the mode-2 rate. When neither axis
                // moves any more, the camera returns to mode 0.
                dx = targetX - menuX;
                dy = targetY - pauseTimer;
                dx2 = (hud.fixedX >> 16) - menuX;
                dy2 = (hud.fixedY >> 16) - pauseTimer;
                int cx = dx2 - dx;
                int cy = dy2 - dy;
                cx = Geometry.clamp(cx, -stepX * cameraSpeed, stepX * cameraSpeed);
                cy = Geometry.clamp(cy, -stepY * cameraSpeed, stepY * cameraSpeed);
                pox = dx + cx;
                poy = dy + cy;
                targetX += cx;
                targetY += cy;
                if (cx == 0 && cy == 0) {
                    cameraMode = 0;
                }
                break;
            }
            default:
                break;
            }
            // The final clamp keeps the view inside the map even after wrapping, and scrollDeltaX
            // records how far it moved offsetX from the player-centred value.
            scrollDeltaX = offsetX;
            offsetX = Geometry.clamp(pox, 0, frameA.areaWidth - viewWidth);
            offsetY = Geometry.clamp(poy, 0, frameA.areaHeight - viewHeight);
            scrollDeltaX = offsetX - scrollDeltaX;
            offsetX2 = offsetX;
            offsetY2 = offsetY;
        }
    }

    /**
     * Moves the player for one frame. s is this frame's direction event, and a value of 1 also
     * triggers the object underfoot. keyMask holds the held keys: 16 moves up (y decreases), 32
     * down, 4 left, 8 right, and bit 2 stops movement. State 2 is free movement and state 3 a
     * scripted walk; other states leave the position alone but still check objects.
     */
    public final void updatePlayer(int s) {
        // walkFrames counts frames since the last direction event. After 12 frames the speeds rise
        // from 6/5 to 9/8 pixels, and the sequences 6–8 replace 3–5.
        walkFrames++;
        if (s != 0) {
            walkFrames = 0;
        }
        boolean keyflag = (keyMask & 16) != 0;
        boolean keyflag2 = (keyMask & 32) != 0;
        boolean keyflag3 = (keyMask & 4) != 0;
        boolean keyflag4 = (keyMask & 8) != 0;
        int moved_x = hud.fixedX;
        int moved_y = hud.fixedY;
        int seq = playerSprite.getSequenceIndex();
        byte flip = playerSprite.flip;
        boolean moved2 = false;
        switch (hud.state) {
        case 2:
            if ((keyMask >> 1 & 1) != 1) {
                // speeds are 16.16 fixed point
                int speedX = walkFrames > 12 ? 9 << 16 : 6 << 16;
                int speedY = walkFrames > 12 ? 8 << 16 : 5 << 16;
                int py = moved_y;
                int px = moved_x;
                // Tries the move at decreasing speed until a position is free. Success commits it
                // and zeroes both speeds to end the loop. A blocked try may redirect to slip past
                // an actor; otherwise both speeds drop by one pixel. From 6 and 5 pixels it tries
                // 6/5, 5/4 and so on, and ends once both reach zero or below.
                while (!moved2 && (speedX > 1 || speedY > 1)) {
                    if (keyflag) {
                        moved2 = true;
                        // The top limit keeps the sprite's upper edge at y 0 or below it on
                        // screen; diagonal moves use two thirds of the vertical speed.
                        int top = -playerSprite.getMinY() << 16;
                        if (!keyflag3 && !keyflag4) {
                            py = Math.max(top, moved_y - speedY);
                        } else {
                            py = Math.max(top, moved_y - speedY * 2 / 3);
                        }
                        seq = walkFrames > 12 ? 8 : 5;
                        flip = 0;
                    }
                    if (keyflag2) {
                        moved2 = true;
                        if (!keyflag3 && !keyflag4) {
                            py = moved_y + speedY;
                        } else {
                            py = moved_y + speedY * 2 / 3;
                        }
                        seq = walkFrames > 12 ? 7 : 4;
                        flip = 0;
                    }
                    if (keyflag3) {
                        moved2 = true;
                        px = moved_x - speedX;
                        seq = walkFrames > 12 ? 6 : 3;
                        flip = 1;
                    }
                    if (keyflag4) {
                        moved2 = true;
                        px = moved_x + speedX;
                        seq = walkFrames > 12 ? 6 : 3;
                        flip = 0;
                    }
                    // The clamped position is tested against frameB's solid tiles over the
                    // sprite's bounding box and against other actors' sprites.
                    if (moved2) {
                        px = clampX(px);
                        py = clampY(py);
                        int pdx = px >> 16;
                        int pdy = py >> 16;
                        int x1 = pdx + playerSprite.getMinX();
                        int y1 = pdy + playerSprite.getMinY();
                        int x2 = (pdx + playerSprite.getMaxX()) - 1;
                        int y2 = (pdy + playerSprite.getMaxY()) - 1;
                        int hit = frameB.findSolidTile(x1, y1, x2, y2, true);
                        int index = findCollidingActor(playerSprite, pdx, pdy);
                        if (hit == 0 && index == -1) {
                            moved_x = px;
                            moved_y = py;
                            speedY = 0;
                            speedX = 0;
                            continue;
                        }
                        // Blocked: the attempt is undone before the code looks for a way round.
                        moved2 = false;
                        px = moved_x;
                        py = moved_y;
                        // try to slide around the blocking actor
                        int dx = -1;
                        boolean keyflag5 = (keyMask & 16) != 0;
                        boolean keyflag6 = (keyMask & 32) != 0;
                        boolean keyflag7 = (keyMask & 4) != 0;
                        boolean keyflag8 = (keyMask & 8) != 0;
                        if (index != -1) {
                            short ax = actors[index].posX;
                            short ay = actors[index].posY;
                            int left = ax + actors[index].sprite.getMinX();
                            int right = ax + actors[index].sprite.getMaxX();
                            int top = ay + actors[index].sprite.getMinY();
                            int bottom = ay + actors[index].sprite.getMaxY();
                            int dx1 = Math.abs((hud.fixedX >> 16) - left);
                            int dx2 = Math.abs((hud.fixedX >> 16) - right);
                            int dy1 = Math.abs((hud.fixedY >> 16) - top);
                            int dy2 = Math.abs((hud.fixedY >> 16) - bottom);
                            int width = (-playerSprite.getMinX()) + playerSprite.getMaxX();
                            int height = (-playerSprite.getMinY()) + playerSprite.getMaxY();
                            if (!keyflag5 && !keyflag6) {
                                if (keyflag7 || keyflag8) {
                                    if (dy1 < width && dy1 < dy2 && findBlockingActor(left - width, top - height - 1, right + width, top - 1) == -1) {
                                        dx = 4;
                                    }
                                    if (dy2 < width && dy2 < dy1 && findBlockingActor(left - width, bottom + 1, right + width, bottom + height + 1) == -1) {
                                        dx = 5;
                                    }
                                }
                            } else {
                                if (dx1 < width / 2 && dx1 < dx2 && findBlockingActor(left - width - 1, top - height, left - 1, bottom + height) == -1) {
                                    dx = 2;
                                }
                                if (dx2 < width / 2 && dx2 < dx1 && findBlockingActor(right + 1, top - height, right + width + 1, bottom + height) == -1) {
                                    dx = 3;
                                }
                            }
                        }
                        // Only the chosen direction stays set, and the loop retries at the same
                        // speed.
                        if (dx >= 0) {
                            keyflag4 = false;
                            keyflag3 = false;
                            keyflag2 = false;
                            keyflag = false;
                            switch (dx) {
                            case 2:
                                keyflag3 = true;
                                continue;
                            case 3:
                                keyflag4 = true;
                                continue;
                            case 4:
                                keyflag = true;
                                continue;
                            case 5:
                                keyflag2 = true;
                                continue;
                            default:
                                continue;
                            }
                        }
                        // No way round: both speeds shrink by one pixel and the shorter step is
                        // tried.
                        speedY -= 1 << 16;
                        speedX -= 1 << 16;
                        new StringBuffer().append("speedH ").append(speedX).append(" speedV ").append(speedY).toString();
                        // seq % 3 turns a moving sequence into its standing one: 3 and 6 give 0, 4
                        // and 7 give 1, and 5 and 8 give 2.
                        seq %= 3;
                        continue;
                    }
                    // With no direction held, the loop ends and the sprite takes its standing
                    // sequence.
                    speedX = 0;
                    speedY = 0;
                    seq %= 3;
                }
            }
            break;
        case 3:
            // Scripted walk: each axis moves 4 pixels (4 << 16 in fixed point) toward its target
            // per frame without overshooting. On arrival, 3 is subtracted from the sequence for
            // the standing pose and control returns with state 2. This branch returns early, so
            // objects underfoot are not checked during the walk.
            if (hud.fixedY < hud.targetFixedY) {
                hud.fixedY += 4 << 16;
                if (hud.fixedY > hud.targetFixedY) {
                    hud.fixedY = hud.targetFixedY;
                }
                seq = 4;
                flip = 0;
            } else if (hud.fixedY > hud.targetFixedY) {
                hud.fixedY -= 4 << 16;
                if (hud.fixedY < hud.targetFixedY) {
                    hud.fixedY = hud.targetFixedY;
                }
                seq = 5;
                flip = 0;
            }
            if (hud.fixedX < hud.targetFixedX) {
                hud.fixedX += 4 << 16;
                if (hud.fixedX > hud.targetFixedX) {
                    hud.fixedX = hud.targetFixedX;
                }
                seq = 3;
                flip = 0;
            } else if (hud.fixedX > hud.targetFixedX) {
                hud.fixedX -= 4 << 16;
                if (hud.fixedX < hud.targetFixedX) {
                    hud.fixedX = hud.targetFixedX;
                }
                seq = 3;
                flip = 1;
            }
            if (hud.fixedX == hud.targetFixedX && hud.fixedY == hud.targetFixedY) {
                seq -= 3;
                if (seq < 0) {
                    seq = 0;
                }
                hud.state = 2;
            }
            hud.posX = (short) (hud.fixedX >> 16);
            hud.posY = (short) (hud.fixedY >> 16);
            playerSprite.flip = flip;
            playerSprite.startSequence(seq);
            playerSprite.advanceCommand();
            return;
        default:
            break;
        }
        // The free-movement result is committed only here, after the loop has settled on a
        // position.
        if (moved2) {
            hud.fixedX = moved_x;
            hud.fixedY = moved_y;
        }
        clearActorFlags();
        int objectIndex;
        // Checks the object at the player's tile. objectData holds five ints per object: the tile
        // rectangle, then a word whose bits above the lowest 8 give its script, so 773 >>> 8 = 3.
        // A direction event of 1 with currentLevel -1 starts that script, and the actor tagged
        // with the object index is highlighted.
        if ((objectIndex = frameA.findObjectAt((hud.fixedX >> 16) / frameA.tileSize, (hud.fixedY >> 16) / frameA.tileSize)) >= 0) {
            int[] c = frameA.objectData;
            int b = objectIndex * 5;
            int baseX = c[b++];
            int baseY = c[b++];
            int endX = c[b++];
            int endY = c[b];
            int size = frameA.tileSize;
            if (Geometry.pointInRect((hud.fixedX >> 16) / size, (hud.fixedY >> 16) / size, baseX, baseY, endX, endY) && frameA.isObjectEnabled(objectIndex)) {
                if (s == 1 && currentLevel == -1) {
                    int c2 = frameA.objectData[(objectIndex * 5) + 4];
                    triggerScript(c2 >>> 8);
                }
                int actorIndex = findActorIndexByTag(objectIndex);
                if (actorIndex >= 0) {
                    actors[actorIndex].highlighted = true;
                }
            }
        }
        playerSprite.flip = flip;
        playerSprite.startSequence(seq);
        playerSprite.advanceCommand();
    }

    /**
     * Registers an actor: creates its sprite, zeroes the sprite's own offset and converts posX and
     * posY to 16.16 fixed point. Slots fill in order, up to the array's 32.
     */
    public final void addActor(Hud actor) {
        actor.sprite = actor.createSprite();
        actor.sprite.offsetX = 0;
        actor.sprite.offsetY = 0;
        actor.fixedX = actor.posX << 16;
        actor.fixedY = actor.posY << 16;
        actors[actorCount] = actor;
        actorCount++;
    }

    /**
     * Returns the first slot whose actor has the tag, or -1. All 32 slots are scanned, not only
     * the first actorCount.
     */
    private int findActorIndexByTag(int tag) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].tag == tag) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search by id. loadActors gives each map object its index as id, and scripts pass that
     * value as objectId.
     */
    private int findActorIndexById(int id) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs before each object check in updatePlayer, so only actors tagged with the current object
     * stay highlighted.
     */
    private void clearActorFlags() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].highlighted = false;
            }
        }
    }

    /**
     * Steps each registered actor by its state. States 0 and 1 only animate. State 2 walks to its
     * target at 4 pixels a frame and then drops to 0. State 3 follows the player while more than
     * 40 pixels away and stands otherwise. Other states are skipped without animating.
     */
    public final void moveActors() {
        for (int i = 0; i < actorCount; i++) {
            int seq;
            int a = i;
            Hud b = actors[a];
            Tile sprite = b.sprite;
            byte state = b.state;
            sprite.visible = true;
            seq = sprite.getSequenceIndex();
            byte flip = sprite.flip;
            switch (state) {
            case 0:
            case 1:
                sprite.advanceCommand();
                continue;
            case 2:
                if (b.fixedY < b.targetFixedY) {
                    b.fixedY += 4 << 16;
                    if (b.fixedY > b.targetFixedY) {
                        b.fixedY = b.targetFixedY;
                    }
                    seq = 4;
                    flip = 0;
                } else if (b.fixedY > b.targetFixedY) {
                    b.fixedY -= 4 << 16;
                    if (b.fixedY < b.targetFixedY) {
                        b.fixedY = b.targetFixedY;
                    }
                    seq = 5;
                    flip = 0;
                }
                if (b.fixedX < b.targetFixedX) {
                    b.fixedX += 4 << 16;
                    if (b.fixedX > b.targetFixedX) {
                        b.fixedX = b.targetFixedX;
                    }
                    seq = 3;
                    flip = 0;
                } else if (b.fixedX > b.targetFixedX) {
                    b.fixedX -= 4 << 16;
                    if (b.fixedX < b.targetFixedX) {
                        b.fixedX = b.targetFixedX;
                    }
                    seq = 3;
                    flip = 1;
                }
                if (b.fixedX == b.targetFixedX && b.fixedY == b.targetFixedY) {
                    seq -= 3;
                    if (seq < 0) {
                        seq = 0;
                    }
                    b.state = 0;
                }
                b.posX = (short) (b.fixedX >> 16);
                b.posY = (short) (b.fixedY >> 16);
                break;
            case 3:
                // The target is reset to the player's current fixed position every frame, so the
                // actor chases a moving player. Within 40 pixels it takes its standing sequence
                // and stays put.
                if (Geometry.distance(b.posX, b.posY, hud.fixedX >> 16, hud.fixedY >> 16) > 40) {
                    b.targetFixedX = hud.fixedX;
                    b.targetFixedY = hud.fixedY;
                    if (b.fixedY < b.targetFixedY) {
                        b.fixedY += 4 << 16;
                        if (b.fixedY > b.targetFixedY) {
                            b.fixedY = b.targetFixedY;
                        }
                        seq = 4;
                        flip = 0;
                    } else if (b.fixedY > b.targetFixedY) {
                        b.fixedY -= 4 << 16;
                        if (b.fixedY < b.targetFixedY) {
                            b.fixedY = b.targetFixedY;
                        }
                        seq = 5;
                        flip = 0;
                    }
                    if (b.fixedX < b.targetFixedX) {
                        b.fixedX += 4 << 16;
                        if (b.fixedX > b.targetFixedX) {
                            b.fixedX = b.targetFixedX;
                        }
                        seq = 3;
                        flip = 0;
                    } else if (b.fixedX > b.targetFixedX) {
                        b.fixedX -= 4 << 16;
                        if (b.fixedX < b.targetFixedX) {
                            b.fixedX = b.targetFixedX;
                        }
                        seq = 3;
                        flip = 1;
                    }
                    b.posX = (short) (b.fixedX >> 16);
                    b.posY = (short) (b.fixedY >> 16);
                    break;
                }
                seq -= 3;
                if (seq < 0) {
                    seq = 0;
                }
                break;
            default:
                continue;
            }
            sprite.flip = flip;
            sprite.startSequence(seq);
            sprite.advanceCommand();
        }
    }

    /**
     * Returns the first active actor whose sprite overlaps the player sprite placed at (xPos,
     * yPos), or -1. Actors in state -1 or 1 never block.
     */
    private int findCollidingActor(Tile player, int xPos, int yPos) {
        for (int i = 0; i < actorCount; i++) {
            Hud ac = actors[i];
            if (ac.state != -1 && ac.state != 1 && Tile.overlapsTile(player, xPos, yPos, ac.sprite, ac.posX, ac.posY)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first active actor whose sprite overlaps the rectangle from (aX, aY) to (bX,
     * bY), or -1. updatePlayer uses it to check that the strip beside a blocker is free before
     * sliding.
     */
    private int findBlockingActor(int aX, int aY, int bX, int bY) {
        for (int i = 0; i < actorCount; i++) {
            Hud ac = actors[i];
            Tile s2 = ac.sprite;
            if (!(ac.state == -1 || ac.state == 1 || !Tile.overlaps(s2, ac.posX, ac.posY, aX, aY, bX, bY))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Paints count actors from b relative to the view, skipping those in the given state or in
     * state 1. Sprite bases 0 and 1 are the player's graphics and are drawn through drawPlayer
     * with the current tables. The overlay marker is hidden first, then moved above each
     * highlighted actor, so the last highlighted one in the array keeps it.
     */
    protected final void drawActors(Hud[] b, int count, int state) {
        ScreenPainter g = Resources.getPainter();
        g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
        int pox = offsetX;
        // Subtracting viewTop from the y offset adds it to every screen y, placing the map below
        // viewTop.
        int poy = offsetY - viewTop;
        if (overlay != null) {
            overlay.visible = false;
        }
        for (int i = 0; i < count; i++) {
            Hud a = b[i];
            byte astate = a.state;
            int px = a.fixedX;
            int py = a.fixedY;
            Tile sprite = a.sprite;
            int dx = (px >> 16) - pox;
            int dy = (py >> 16) - poy;
            if (sprite != null && isOnScreen(sprite, dx, dy)) {
                if (astate != state && astate != 1) {
                    if (sprite.baseIndex != 0 && sprite.baseIndex != 1) {
                        sprite.render(dx, dy);
                    } else {
                        drawPlayer(dx, dy, rowTable, zeroTable);
                    }
                }
                if (a.highlighted && overlay != null) {
                    overlay.visible = true;
                    overlay.offsetX = dx;
                    overlay.offsetY = dy + sprite.getBoundsY(1);
                    overlay.advanceCommand();
                }
            }
        }
    }

    /**
     * Bubble sort by fixedY in ascending order, repeated until a pass makes no swap; equal values
     * keep their order. Every entry must be non-null.
     */
    public static void sortActorsByY(Hud[] array) {
    	boolean sorted=false;
    	while(!sorted){
    		sorted=true;
    		for(int j=0;j<array.length-1;j++){
    			if(array[j].fixedY>array[j+1].fixedY){
    				Hud temp=array[j];
    				array[j]=array[j+1];
    				array[j+1]=temp;
    				sorted=false;
    			}
    		}
    	}
    }

    /**
     * Starts script index. An idle script (read position 0) is reset to index 4 with its wait and
     * pass count zeroed. In both cases runningScripts is raised, and update runs scripts only
     * while it is above zero. index must be below the scripts array length, and its entry must be
     * non-null.
     */
    public final void triggerScript(int index) {
        if (index >= 0 && frameA != null && frameA.scripts != null) {
            if ((frameA.scripts[index] != null ? frameA.scripts[index][0] > (short) 0 : false)) {
                runningScripts++;
            } else {
                frameA.scripts[index][0] = (short) 4;
                frameA.scripts[index][2] = (short) 0;
                frameA.scripts[index][1] = (short) 0;
                runningScripts++;
            }
        }
    }

    /**
     * Sets the actor count to zero, releases the loaded tile of each map object's sprite, hides
     * the overlay, then lets Tile apply the pending loads and releases.
     */
    private void resetActors() {
        actorCount = 0;
        if (frameA != null) {
            Hud[] b = frameA.objects;
            for (int i = 0; i < b.length; i++) {
                Hud a = b[i];
                if (a.sprite != null && Tile.instances[a.sprite.baseIndex] != null) {
                    Tile.release(a.sprite.baseIndex);
                }
            }
        }
        if (overlay != null) {
            overlay.visible = false;
        }
        Tile.loadPendingTiles();
    }

    /**
     * Draws the black bars and the state-9 text screen. With shakeAmplitude 160, shakeOffset
     * counts down 10 per frame, so the bars grow over 16 frames to 160 pixels each and cover a
     * 320-pixel-high screen. A negative count climbs back to zero while the bars shrink.
     */
    protected final void drawOverlay() {
        ScreenPainter g = Resources.getPainter();
        int w2 = Device.screenWidth;
        int h2 = Device.screenHeight;
        g.setClip(0, 0, w2, h2);
        // Bars are drawn only while currentLevel is -1. In states 3 and 9 they keep being drawn at
        // full height after the count reaches zero.
        if ((shakeOffset != 0 || screenState == 3 || screenState == 9) && currentLevel == -1) {
            if (shakeOffset < 0) {
                shakeOffset += shakeAmplitude / 15;
                if (shakeOffset > 0) {
                    shakeOffset = 0;
                }
                drawShakeBar(0, h2 - shakeAmplitude, w2, shakeAmplitude, shakeAmplitude + shakeOffset);
            } else {
                shakeOffset -= shakeAmplitude / 15;
                if (shakeOffset < 0) {
                    shakeOffset = 0;
                }
                drawShakeBar(0, h2 - shakeAmplitude, w2, shakeAmplitude, shakeOffset);
            }
        }
        // Once the bars are closed, prints label 21 with the number n + 1 two lines above the
        // centre, the wrapped cut text from the centre down, and an animation near the bottom.
        if (screenState == 9 && shakeOffset == 0) {
            g.setClip(0, 0, w2, h2);
            Text.drawText(1, new StringBuffer().append(MainScreen.labels[21]).append(" ").append(spareCounter + 1).toString(), menuX, pauseTimer - (Text.fontHeight(1) * 2), 17);
            if (MainScreen.cutText != null) {
                for (int a = 0; a < MainScreen.cutText.length; a++) {
                    Text.drawText(1, MainScreen.cutText[a], menuX, (Text.fontHeight(1) * a) + pauseTimer, 17);
                }
            }
            MainScreen.drawAnimation(Device.screenWidth / 2, viewHeight - 20, 33);
        }
    }

    /**
     * Fills a bottom bar starting at y + peek and a top bar starting at 0, each h - peek high. A
     * peek of h draws nothing, and a peek of 0 draws both at full height.
     */
    private static void drawShakeBar(int i, int y, int w, int h, int peek) {
        ScreenPainter g = Resources.getPainter();
        g.setColor(0);
        g.fillRect(0, y + peek, w, h - peek);
        g.fillRect(0, 0, w, h - peek);
    }

    /**
     * Clears the screen to black, then draws the layer for the state. State 5 draws the menu from
     * drawCheatMenu, and states 10–22 paint the minigame scene. Other states draw the map: the
     * back layer frameB at offsetX2/offsetY2, then frameA, its objects, the front layer frameC and
     * the overlay marker, each shifted down by viewTop.
     */
    protected final void drawBackground() {
        ScreenPainter g = Resources.getPainter();
        int w2 = Device.screenWidth;
        int h2 = Device.screenHeight;
        g.setClip(0, 0, w2, h2);
        g.setColor(0);
        g.fillRect(0, 0, w2, h2);
        switch (screenState) {
        case 5:
            drawCheatMenu();
            return;
        case 10:
        case 11:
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
            currentScene.paint(g);
            return;
        default:
            if (frameB != null) {
                g.translate(0, viewTop);
                frameB.moveTo(offsetX2, offsetY2);
                frameB.render(offsetX2, offsetY2);
                g.translate(0, -viewTop);
            }
            if (frameA != null) {
                g.translate(0, viewTop);
                frameA.moveTo(offsetX, offsetY);
                frameA.render(offsetX, offsetY);
                g.translate(0, -viewTop);
            }
            if (frameA != null) {
                drawActors(frameA.objects, frameA.objects.length, -1);
            }
            if (frameC != null) {
                g.translate(0, viewTop);
                frameC.moveTo(offsetX, offsetY);
                frameC.render(offsetX, offsetY);
                g.translate(0, -viewTop);
            }
            if (overlay != null) {
                overlay.render(0, 0);
            }
            // In testMode a name box for the current stage layer is drawn at the bottom centre.
            // Without a name, it shows "Layer" plus the index.
            if (MainScreen.testMode) {
                String str;
                if (levelNames[stageId][stageIndex] == null) {
                    str = new StringBuffer().append("Layer ").append(stageIndex).toString();
                } else {
                    str = levelNames[stageId][stageIndex];
                }
                int str_w = Text.stringWidth(3, str);
                g.setColor(Integer.MIN_VALUE);
                g.fillRect((menuX - (str_w / 2)) - 2, viewHeight - 12, str_w + 4, 14);
                Text.drawText(3, str, menuX, viewHeight - 13, 17);
            }
            return;
        }
    }

    /**
     * Draws the interface on top of drawBackground's layer: bars, menu and HUD, depending on the
     * state. State 1 also draws the phone menu while it slides out, state 9 shows only the bars
     * and the text screen, and minigame states get the menu alone.
     */
    protected final void drawScene() {
        ScreenPainter g = Resources.getPainter();
        g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
        switch (screenState) {
        case 1:
            drawOverlay();
            drawMenu();
            if (scrollOffset > 0) {
                drawPhoneMenu();
            }
            drawHud();
            return;
        case 3:
            drawOverlay();
            drawMenu();
            drawHud();
            return;
        case 4:
            drawTravelMap();
            drawHud();
            return;
        case 6:
            drawPhoneMenu();
            drawHud();
            return;
        case 7:
            drawDiary();
            drawHud();
            return;
        case 8:
            drawTasks();
            drawHud();
            return;
        case 9:
            drawOverlay();
            return;
        case 10:
        case 11:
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
            drawMenu();
            return;
        default:
            drawOverlay();
            drawMenu();
            drawHud();
            return;
        }
    }

    /**
     * Puts an effect in the first free slot and returns true, or returns false when all 20 are
     * busy. Types 1, 3, 4, 5 and 6 move from (sx, sy) toward (tx, ty) by an integer step per
     * frame, so frames must be non-zero; sx 10, tx 45 and frames 10 give a step of 3. value is the
     * number, label index or seconds to show.
     */
    public static boolean addEffect(int type, int sx, int sy, int tx, int ty, int value, int frames, int font) {
        if (effects == null) {
            effects = new int[20][10];
        }
        int fi = -1;
        for (int a2 = 0; a2 < effects.length; a2++) {
            if (effects[a2][0] == 0) {
                fi = a2;
                break;
            }
        }
        if (fi != -1) {
            effects[fi][0] = type;
            effects[fi][1] = sx;
            effects[fi][2] = sy;
            effects[fi][5] = tx;
            effects[fi][6] = ty;
            effects[fi][8] = value;
            effects[fi][7] = frames;
            switch (type) {
            case 1:
            case 4:
            case 5:
            case 6:
                effects[fi][3] = (tx - sx) / frames;
                effects[fi][4] = (ty - sy) / frames;
                effects[fi][9] = font;
                break;
            case 2:
                // A type-2 effect stays in place, and its lifetime is the frame count of animation
                // font in numberFont rather than the frames argument.
                effects[fi][7] = numberFont.getFrameCount(font);
                effects[fi][9] = font;
                break;
            case 3:
                effects[fi][3] = (tx - sx) / frames;
                effects[fi][4] = (ty - sy) / frames;
                effects[fi][7] = frames;
                effects[fi][9] = font;
                break;
            default:
                break;
            }
            return true;
        }
        return false;
    }

    /**
     * One tick for every effect. The frame count drops first, and moving effects take a step while
     * it stays positive. A slot whose count reaches zero is replaced by a zeroed array, which
     * marks it free. An effect added with 10 frames therefore moves 9 times.
     */
    public static void updateEffects() {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                switch (effects[i][0]) {
                case 0:
                    break;
                case 1:
                case 4:
                case 5:
                case 6:
                    int[] iArr = effects[i];
                    iArr[7] = iArr[7] - 1;
                    if (effects[i][7] > 0) {
                        iArr = effects[i];
                        iArr[1] = iArr[1] + effects[i][3];
                        iArr = effects[i];
                        iArr[2] = iArr[2] + effects[i][4];
                        break;
                    }
                    effects[i] = new int[10];
                    effects[i][0] = 0;
                    break;
                case 2:
                    int[] iArr2 = effects[i];
                    iArr2[7] = iArr2[7] - 1;
                    if (effects[i][7] <= 0) {
                        effects[i] = new int[10];
                        effects[i][0] = 0;
                        break;
                    }
                    break;
                case 3:
                    int[] iArr3 = effects[i];
                    iArr3[7] = iArr3[7] - 1;
                    if (effects[i][7] > 0) {
                        iArr3 = effects[i];
                        iArr3[1] = iArr3[1] + effects[i][3];
                        iArr3 = effects[i];
                        iArr3[2] = iArr3[2] + effects[i][4];
                        break;
                    }
                    effects[i] = new int[10];
                    effects[i][0] = 0;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Sets every remaining count to 0. The next updateEffects tick drives each count below zero
     * and frees the slot, and number-font types stop drawing at once because drawEffects needs a
     * positive count.
     */
    public static void clearEffects() {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                effects[i][7] = 0;
            }
        }
    }

    public static void drawEffects() {
        if (effects == null) {
            return;
        }
        for (int i = 0; i < effects.length; i++) {
            switch (effects[i][0]) {
            case 1:
                if (effects[i][8] != 0) {
                    Text.drawText(effects[i][9], new StringBuffer().append("").append(effects[i][8]).toString(), effects[i][1], effects[i][2], 17);
                }
                break;
            case 2:
                if (numberFont != null && effects[i][7] > 0) {
                    // Plays the animation forward: with 8 frames, 8 remaining shows frame 0 and 1
                    // remaining shows frame 7.
                    numberFont.selectFrame(effects[i][9], numberFont.getFrameCount(effects[i][9]) - effects[i][7]);
                    numberFont.render(effects[i][1], effects[i][2]);
                }
                break;
            case 3:
                if (numberFont != null && effects[i][7] > 0) {
                    numberFont.selectFrame(effects[i][9], 0);
                    numberFont.render(effects[i][1], effects[i][2]);
                }
                break;
            case 4:
                // Type 4 shows the label whose index is the value; index 0 is never drawn.
                if (effects[i][8] != 0) {
                    Text.drawText(effects[i][9], MainScreen.labels[effects[i][8]], effects[i][1], effects[i][2], 17);
                }
                break;
            case 5:
            case 6:
                // Types 5 and 6 format a positive number of seconds as mm:ss, and type 5 adds a
                // leading "+": 125 becomes "+02:05".
                if (!(effects[i][8] == 0 || effects[i][8] <= 0)) {
                    int min = effects[i][8] / 60;
                    String t = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(effects[i][0] == 5 ? "+" : "").append(min < 10 ? "0" : "").append(min).toString()).append(":").toString()).append("").toString()).append(effects[i][8] % 60 < 10 ? "0" : "").toString()).append(effects[i][8] % 60).toString();
                    Text.drawText(effects[i][9], t, effects[i][1], effects[i][2], 17);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Builds actors from frameA.objects. Each object's id becomes its index; kind 0 becomes an
     * actor and retains its tile, and kind 1 becomes the player hud. The player starts under
     * control (state 2). The overlay marker is created from tile 58 only once and is kept across
     * levels.
     */
    public final void loadActors() {
    	Hud[] b = frameA.objects;
        for (int i = 0; i < b.length; i++) {
            Hud a = b[i];
            a.id = i;
            switch (a.kind) {
            case 0:
                addActor(a);
                Tile.retain(a.spriteId);
                break;
            case 1:
                if (a != null) {
                    hud = a;
                    // In levelMode 1 with saved tables, the player keeps the tables and sprite
                    // saved by startLevel; otherwise it gets default tables and the current sprite
                    // choice.
                    if (initialRow != null && MainScreen.levelMode == 1) {
                        rowTable = initialRow;
                        zeroTable = initialZeros;
                        playerSprite = choosePlayerSprite(spareTotal == 0);
                    } else {
                        rowTable = new byte[]{(byte) 0, (byte) 1, (byte) 5, (byte) 9};
                        zeroTable = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};
                        playerSprite = choosePlayerSprite(skipHints);
                    }
                    hud.state = 2;
                    hud.fixedX = hud.posX << 16;
                    hud.fixedY = hud.posY << 16;
                    hud.targetFixedX = 0;
                    hud.targetFixedY = 0;
                }
                break;
            default:
                break;
            }
        }
        if (overlay == null) {
            overlay = new Tile(Tile.instances[58]);
            overlay.startSequence(0);
            Tile.retain(58);
        }
        Tile.loadPendingTiles();
    }

    /**
     * Returns sprite base 0 when male is true and base 1 otherwise, creating it only when the
     * current sprite has a different base. Both bases are released and the new one receives
     * rowTable and zeroTable. skipHints then records whether base 0 is in use, and hud takes the
     * sprite.
     */
    private Tile choosePlayerSprite(boolean male) {
        if (male) {
            if (playerSprite == null || playerSprite.baseIndex != 0) {
                playerSprite = new Tile(0);
                playerSprite.flip = (byte) 0;
                playerSprite.startSequence(0);
                Tile.release(0);
                Tile.release(1);
                Tile.setValuesAt(0, rowTable, zeroTable);
                Tile.loadPendingTiles();
            }
        } else if (playerSprite == null || playerSprite.baseIndex != 1) {
            playerSprite = new Tile(1);
            playerSprite.flip = (byte) 0;
            playerSprite.startSequence(0);
            Tile.release(1);
            Tile.release(0);
            Tile.setValuesAt(1, rowTable, zeroTable);
            Tile.loadPendingTiles();
        }
        skipHints = playerSprite.baseIndex == 0;
        if (hud != null) {
            hud.sprite = playerSprite;
        }
        return playerSprite;
    }

    /**
     * Applies the given tables to the player sprite just before drawing, so the one sprite can be
     * shown with any tables; drawActors passes the current ones.
     */
    final void drawPlayer(int x, int y, byte[] rows, byte[] feut) {
        ScreenPainter g = Resources.getPainter();
        g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
        if (playerSprite != null) {
            playerSprite.applyValues(rows, feut);
            playerSprite.render(x, y);
        }
    }

    /**
     * Sums the six motionTable columns over rows partyRows[1], [2] and [3], each a 1-based row
     * number; partyRows[0] is not read. The default tables {0, 1, 5, 9} use rows 0, 4 and 8. Every
     * total is raised to at least 1, which keeps computeRatios' divisions valid.
     */
    public static int[] computeStats(byte[] partyRows) {
        int[] stats = new int[6];
        stats[0] = (motionTable[partyRows[1] - 1][0] + motionTable[partyRows[2] - 1][0]) + motionTable[partyRows[3] - 1][0];
        stats[1] = (motionTable[partyRows[1] - 1][1] + motionTable[partyRows[2] - 1][1]) + motionTable[partyRows[3] - 1][1];
        stats[2] = (motionTable[partyRows[1] - 1][2] + motionTable[partyRows[2] - 1][2]) + motionTable[partyRows[3] - 1][2];
        stats[3] = (motionTable[partyRows[1] - 1][3] + motionTable[partyRows[2] - 1][3]) + motionTable[partyRows[3] - 1][3];
        stats[4] = (motionTable[partyRows[1] - 1][4] + motionTable[partyRows[2] - 1][4]) + motionTable[partyRows[3] - 1][4];
        stats[5] = (motionTable[partyRows[1] - 1][5] + motionTable[partyRows[2] - 1][5]) + motionTable[partyRows[3] - 1][5];
        for (int a = 0; a < stats.length; a++) {
            if (stats[a] < 1) {
                stats[a] = 1;
            }
        }
        return stats;
    }

    /**
     * Splits frames into three parts from the stats. Even stats count directly (16.16) and odd
     * ones inversely (65536 / stat). r1 and r2 are percentages built from each part's share of the
     * two groups, and the third part takes the remainder so the parts always sum to frames. With
     * every stat 1 and frames 100, each share is 16, giving 32, 32 and 36.
     */
    public static int[] computeRatios(int frames, byte[] rows) {
        int[] a = computeStats(rows);
        for (int i = 0; i < a.length; i++) {
            if ((i & 1) == 0) {
                a[i] = a[i] << 16;
            } else {
                a[i] = 65536 / a[i];
            }
        }
        int t1 = (a[0] + a[2]) + a[4];
        int t2 = (a[1] + a[3]) + a[5];
        int r1 = ((a[0] * 50) / t1) + ((a[1] * 50) / t2);
        int r2 = ((a[2] * 50) / t1) + ((a[3] * 50) / t2);
        int r1a = (r1 * frames) / 100;
        int r2a = (r2 * frames) / 100;
        int[] r = new int[3];
        r[0] = r1a;
        r[1] = r2a;
        r[2] = (frames - r1a) - r2a;
        return r;
    }

    /**
     * With true, player bases 0 and 1 get their tables re-applied and other sprites' tiles are
     * retained; with false, every object's tile is released. Either way Tile then applies the
     * pending changes. Each object needs a sprite.
     */
    protected final void setActorsVisible(boolean b) {
        if (!(frameA == null || frameA.objects == null)) {
            for (int i = 0; i < frameA.objects.length; i++) {
                int id = frameA.objects[i].sprite.baseIndex;
                if (b) {
                    if (id == 0 || id == 1) {
                        Tile.setValuesAt(id, rowTable, zeroTable);
                    } else {
                        Tile.retain(id);
                    }
                } else {
                    Tile.release(id);
                }
            }
            Tile.loadPendingTiles();
        }
    }
}
