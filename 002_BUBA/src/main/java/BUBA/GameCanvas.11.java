/*
 * Runs a set of menu, loading, statistics and settings screens for a canvas game. All state lives
 * in shared static fields. Each screen handler takes an event code: 0 loads sprites and resets
 * fields, 1 releases them, 2 reads keys and picks the next state through enterState, and 3
 * redraws. Redrawing is mostly gated on dirty2. Cursor positions are saved in pathX2, pathY2 and
 * pathIndex on selection and copied back into frameXA and frameYA on re-entry, so a screen reopens
 * on the last chosen cell. The statistics screens share the 11-row item tables and the 8-byte
 * logText buffer as scratch space.
 */
package BUBA;

import javax.microedition.lcdui.Graphics;

import jukebox.cMIDlet;

public final class GameCanvas extends javax.microedition.lcdui.Canvas implements java.lang.Runnable {
    public static cMIDlet midlet;
    public static Graphics graphics;
    public static boolean running = true;
    public static int frameCount;
    public static int elapsedTicks;
    public static long lastFrameTime;
    public static int bubbleCount;
    public static int[] entryFlags;
    public static int bonusPoints;
    /**
     * sprites[0] is the text renderer for every label drawn here; its frame or state picks the
     * text style.
     */
    public static Sprite[] sprites = new Sprite[3];
    public static int scrollX;
    public static byte dialogType;
    public static boolean dirty2;
    public static int currentStage;
    public static int currentLevel2;
    public static int mode;
    public static int currentSeq;
    public static int animFrame3;
    public static boolean gameWon;
    public static int flags;
    public static int cameraX3;
    public static int xPos;
    public static Sprite menuSprite;
    public static int cameraWidth;
    public static int gameMode;
    public static boolean active;
    public static boolean introDone2;
    public static int baseX;
    public static int colCount;
    public static int firstRow;
    public static int gridOffset;
    static int lastKey = -1;
    public static int[] hiScores;
    public static int bestScore;
    public static int actorCount;
    /**
     * Filled by pathTarget.update in handleSettings; entries 2 and 3 give the offsets for the pane
     * labels.
     */
    static int[] rectBuf = new int[4];
    public static int listBottom;
    public static int angleStep;
    public static int activeWeight;
    public static int bulletCount;
    public static int bulletX;
    public static int bannerY;
    public static int bannerX;
    public static int defaultFrame;
    public static int doorState;
    static int[] keyBuffer = new int[50];
    static int[] enemyHp = new int[50];
    public static int cameraY2;
    public static int aiMode;
    public static int aiLevel;
    public static int aiDelay;
    public static int ballTargetY;
    public static int aiStep;
    public static int animTotal;
    public static int animCounter;
    public static Sprite activeSprite;
    public static Actor currentBlock;
    public static Actor activeBullet;
    public static int tickCounter;
    public static int stepCounter;
    public static int bitBudgetMax;
    public static int bitBudgetStep;
    public static Sprite animObject;
    static Actor[] bullets = new Actor[10];
    public static Actor blockB;
    public static int selectedSlot;
    static int[] frameXA = new int[2];
    static int[] frameYA = new int[2];
    public static boolean altColor;
    public static boolean hudFlash = false;
    public static int bonusLeft;
    public static int bonusRight;
    public static int comboScore;
    public static int bonusCount2;
    public static int hudBarMax;
    public static int totalPlayTime;
    public static int bonusCount3;
    public static int bonusTimer;
    public static int lifetimeTotal;
    public static int recordScore;
    public static int recordLevel;
    public static int recordTime;
    public static int recordCount;
    public static int recordBonus;
    public static byte byteStateB;
    public static byte byteStateC;
    public static byte ambientId;
    /**
     * Each long packs 11 four-bit cells, 44 bits in all; countBits2 reads rows 0 to 9.
     */
    static long[] bitMasks = new long[11];
    public static int bestTime;
    public static int bestRank;
    public static int actorSpeed;
    public static int pathLength;
    public static short[] pathCosts;
    public static short musicTrack;
    public static Sprite backgroundSprite;
    public static boolean firstFrame;
    public static boolean introDone;
    public static Sprite activeSprite2;
    public static int pathX2;
    public static int pathY2;
    public static int pathIndex;
    public static Sprite pathTarget;
    public static Sprite pathNext;
    public static Sprite pathPrev;
    public static boolean pathDirty;
    public static boolean editing;
    public static boolean fromGame;
    public static boolean needsRedraw;
    public static Sprite arrowSprite;
    public static int difficulty;
    public static int optionCount;
    /**
     * Each row holds six bytes: label text in bytes 0 to 3, a space in byte 4 and the one-based
     * value digit in byte 5.
     */
    static byte[][] optionLabels = new byte[3][6];
    static int[] optionValues = new int[3];
    static Sprite[] optionSprites = new Sprite[3];
    static boolean[] optionValid = new boolean[3];
    /**
     * Centre x of each of the three option columns; difficulty indexes it as the selected column.
     */
    public static int[] optionX = new int[]{50, 120, 190};
    /**
     * Per-column base bit number. Value v above zero is valid only when bit v-1+optionMax[i] is
     * set.
     */
    public static byte[] optionMax = new byte[]{30, 46, 38};
    public static boolean confirmPending;
    public static int defaultTarget;
    public static Sprite backMenu;
    public static Sprite overlaySprite;
    public static int panelIndex;
    public static int panelIdA;
    public static int backTarget;
    public static int overlayFlag;
    public static boolean firstEntry = true;
    public static int menuItemA;
    public static int labelId;
    public static int actionA;
    public static int actionB;
    public static boolean hasAction;
    public static Sprite helpSprite;
    public static boolean bonusEnabled;
    /**
     * Parallel tables for the 11 statistic rows. A label of 2560 marks a row that is not drawn.
     */
    public static short[] itemLabels = new short[11];
    public static int[] itemIcons = new int[11];
    public static int[] itemValues = new int[11];
    public static byte[] itemFlags = new byte[11];
    /**
     * Scratch buffer for formatted numbers. Byte 7 is its last slot, which the percent and
     * fraction forms overwrite.
     */
    public static byte[] logText = new byte[8];
    public static byte[] countBuffer = new byte[3];
    public static byte savedCount = 0;
    /**
     * Set to 0 while the options screen is open and 1 on the sound screen. It is reset to -1 on
     * leaving either screen.
     */
    public static int keyMode = -1;

    /**
     * Only event 0 does anything: it picks the next state. bonusEnabled wins and goes to 32. In
     * game mode 2 with the hold flag set, the choice is 32 when bestTime equals currentStage and
     * 31 otherwise. Without the flag it fills the prompt fields and goes to 27. Any other mode
     * goes to 5.
     */
    private static void updateMenu(int event) {
        if (event == 0) {
            activeSprite2 = null;
            active = true;

            if (bonusEnabled)
                enterState(32);
            else if (gameMode == 2) {
                if (GameCanvas.isHoldFlag()) {
                    enterState(bestTime == currentStage ? 32 : 31);
                } else {
                    // These label, action and grid values set up the prompt that state 27 shows.
                    // firstEntry is cleared so later entries skip this first-time path.
                    menuItemA = 1616;
                    labelId = 1615;

                    actionA = 31;
                    actionB = 17;

                    firstRow = 1594;
                    gridOffset = 1608;

                    hasAction = false;

                    firstEntry = false;
                    enterState(27);
                }

            } else
                enterState(5);
        }
    }

    /**
     * Loading screen. On event 2 it performs one loading step per tick, selected by pathLength,
     * which advances by one each tick and stops at 13. From step 13 on it waits for a key. The
     * wait takes two ticks: a press only sets introDone, and the next tick sees introDone and
     * enters state 6.
     */
    private static void updateGame(int event) {
        if (event == 2) {
            long time = 0;

            switch (pathLength) {
                case 0:
                    break;
                case 1:
                    loadStage();
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Steps 2 to 8 load menu slots 0 to 6, one per tick, collecting garbage after
                    // each.
                    updateMenuSlot(pathLength - 2);

                    System.gc();
                    break;
                case 9:
                    ensureMenuLayer();

                    break;
                case 10:
                    initAimArrow();

                    loadSprites();
                    break;
                case 11:
                    buildLevel();

                    // The panel is shown only when panelIndex is non-negative, its bit is not yet
                    // set and currentLevel2 is not 10. Otherwise both panel sprites are dropped.
                    if ((panelIndex < 0 || GameCanvas.isBitSet(panelIndex) || GameCanvas.currentLevel2 == 10))
                        backMenu = overlaySprite = null; // remove sprites
                    else
                        showPanel();

                    break;
                case 12:
                    // Setting dirty2 makes the next draw paint the background, banner and track
                    // text.
                    dirty2 = true;
                    break;
                default:
                    // The check comes before the key test, so a press seen this tick changes state
                    // only on the next tick.
                    if (introDone)
                        enterState(6);

                    if (anyHeld()) {
                        introDone = true;
                    }
                    break;
            }

            // The cap keeps pathLength at 13, so the default branch repeats every tick until a key
            // leads out.
            if (pathLength < 13) pathLength++;
            System.gc();
        } else if (event == 3) {
            if (dirty2) {
                resetClip();

                // When firstFrame is set, the background is drawn a second time on the same frame,
                // then the flag is cleared.
                backgroundSprite.draw(graphics, 0, 120, 160);

                if (firstFrame) {
                    backgroundSprite.draw(graphics, 0, 120, 160);
                    firstFrame = false;
                }

                drawBanner(graphics, 512);
                // The text shown below the banner is the block for musicTrack, the entry picked at
                // random on event 0.
                byte[] data = getCachedBlock(musicTrack);
                final int LOAD_Y = 160;

                Sprite sprite = sprites[0];
                sprite.setFrame(0);
                sprite.setData(data, 200);
                drawText(sprite, graphics, data, 120, LOAD_Y, Graphics.HCENTER
                        | Graphics.VCENTER);
            }

            // The gauge tracks steps 0 to 11. After that only the bottom strip from y 299 is
            // repainted.
            if (pathLength <= 11)
                drawGauge(pathLength, 10, dirty2, false);
            else {
                graphics.setClip(0, 299, 240, 15);
                backgroundSprite.draw(graphics, 0, 120, 160);

                /* blinking prompt */
                if ((frameCount % 14) >= 7) {
                    Sprite sprite = sprites[0];
                    sprite.state = 0;
                    sprite.draw(graphics, getCachedBlock(1600), 120, 306, Graphics.HCENTER
                            | Graphics.VCENTER);
                }

                // This return skips nothing now, because it is the last statement of the draw
                // branch.
                return;
            }
        } else if (event == 0) {
            introDone = false;
            pathLength = 0;

            // cameraWidth counts how many times the loading screen has been entered.
            GameCanvas.cameraWidth++;

            stopSound();
            clearSpritePool();

            // Picks one entry of pathCosts at random as the track whose text is shown during
            // loading.
            musicTrack = pathCosts[nextRandom(pathCosts.length)];

             backgroundSprite = readSpriteOptional(54, false);
             backgroundSprite.looping = true;
             backgroundSprite.dirty = true;
        } else if (event == 1)
            backgroundSprite = null;
        else if (event == 7)
            firstFrame = true;
    }


    /**
     * Loads the frames for panelIndex and then the panel sprite, placed at overlayFlag and
     * backTarget. The owner is cleared, and sprite 53 becomes the overlay. It is called only from
     * loading step 11, after buildLevel.
     */
    private static void showPanel() {
        loadFrames(GameCanvas.panelIndex);
        backMenu = readSprite(panelIdA, overlayFlag, false);
        backMenu.place(overlayFlag, backTarget);
        backMenu.owner = null;

         overlaySprite = loadSpriteUncached(53);
    }

    /**
     * Resets in a fixed order: events, queue and references are cleared first, then the stage and
     * its sprites, then the UI, launcher, sprites and HUD are rebuilt.
     */
    private static void resetLayout() {
        clearEvents();
        resetQueue();
        clearRefs();

        prepareStage();
        clearSprites();

        initUi();
        initLauncher();
        buildSprites();

        resetHud();
    }

    /**
     * Main menu screen. Event 2 plays sound 228 once per entry, then acts on a selection.
     */
    private static void handleOptions(int event) {
        if (event == 2) {
            if (active) {
                // active is set on entry only when no sound is playing, so this plays once and
                // does not cut across a running sound.
                queueSound(228, false);
                active = false;
            }

            resetAndDraw();

            if (consumeEvent(12)) {
                // Saves the cursor so that event 0 can restore it when the menu is reopened.
                pathX2 = frameXA[0];
                pathY2 = frameYA[0];
                int cmd = getCellKey(0);

                // Commands 13, 16, 28, 102 and 103 keep the sound playing and leave the menu where
                // it is. Every other command, 1000 included, stops the sound first.
                if (cmd != 102 && cmd != 103 && cmd != 16 && cmd != 13
                        && cmd != 28)
                    stopSound();

                switch (cmd) {
                    case 13:
                    case 16:
                    case 28:
                    case 102:
                    case 103:
                        break;
                    case 22:
                        // altColor is set before pushState so the pushed state can read it.
                        altColor = true;
                        pushState(cmd);
                        return;
                    case 27:
                        // Fills the prompt fields for state 27. Because there is no break, control
                        // falls into the default case, which enters state 27.
                        menuItemA = 2102;
                        labelId = 2059;
                        actionB = 9;
                        firstRow = 1594;
                        gridOffset =  -1;
                        // falls through to enterState(cmd)
                    default:
                        // Command 23 goes to state 37 instead when savedCount is zero or less.
                        if (cmd == 23 && savedCount <= 0) {
                            enterState(37);
                            return;
                        }

                        enterState(cmd);
                        return;
                    // Command 1000 starts the loader thread without changing state.
                    case 1000:
                        startLoaderThread();
                        break;
                }
                return;
            }
        } else if (event == 3) {
            renderFrame(false);

            if (dirty2)
                drawScores(graphics, -1, 1588);

            // activeSprite2 is drawn on every draw event, not only when dirty2 is set.
            activeSprite2.draw(graphics, 0, 0, 120);
        } else if (event == 0) {
            keyMode = 0;

            if (!SoundManager.isPlaying())
                active = true;

            gameMode = 0;
            cameraWidth = 0;
            // Entering the menu resets the run settings: mode 0, camera width 0, bestTime -1 and
            // the bonus off.
            bestTime = -1;
            bonusEnabled = false;
            showDefaultScreen(22);

            frameXA[0] = pathX2;
            frameYA[0] = pathY2;

           pathIndex = 0;
           fromGame = false;

           // Sprite 57 is loaded only once. updateMenu nulls it, which forces a reload on the next
           // entry.
           if (activeSprite2 == null) activeSprite2 = loadSpriteUncached(57);
        } else if (event == 1) {
            clearLevel(0);
            keyMode = -1;
        }
    }

    /**
     * Sound settings screen. Key mask 65536 goes back to state 9, and choosing command 3 goes to
     * state 11.
     */
    private static void handleSound(int event) {
        if (event == 2) {
            resetAndDraw();

            if (isHeld(65536)) {
                enterState(9); // return
                return;
            }

            if (consumeEvent(12)) {
                int cmd = getCellKey(0);

                if (cmd == 3) enterState(11);
            }
        } else if (event == 3)
            renderFrame(true);
        else if (event == 0) {
            keyMode = 1;
            showDefaultScreen(23);

            // Each toggle cell shows frame 0 when its setting is on and frame 1 when it is off.
            // Cell 0 reflects sound and the cell found for key 2 reflects hudFlash.
            setCellFrame(0, 0, SoundManager.enabled ? 0 : 1);
            setCellFrame(0, findCellIndex(0, 2), hudFlash ? 0 : 1);
        } else if (event == 1) {
            clearLevel(0);
            keyMode = -1;
        }
    }

    /**
     * Level select. The chosen cell index is stored in actorSpeed, then state 30 starts. Key mask
     * 65536 goes back to state 9.
     */
    private static void handleLevelSelect(int event) {
        if (event == 2) {
            resetAndDraw();

            if (isHeld(65536)) {
                enterState(9); // return
                return;
            }

            if (consumeEvent(12)) {
                GameCanvas.actorSpeed = getSelectedIndex(0);
                enterState(30);
            }
        } else if (event == 3)
            renderFrame(true);
        else if (event == 0) {
            GameCanvas.gameMode = 4;

            showDefaultScreen(29);
        } else if (event == 1)
            clearLevel(0);
    }

    /**
     * Statistics screen. It only returns to state 16 on key mask 65536, and it redraws only when
     * dirty2 is set.
     */
    private static void handleHelp(int event) {
        if (event == 2) {
            if (isHeld(65536)) enterState(16); // return
        } else if (event == 3) {
            if (dirty2) {
                clipFull();
                drawStats();

                drawScores(graphics, 1594, -1);
            }
        } else if (event == 0) {
            // helpSprite is loaded once and kept, because drawStats draws the counter icons with
            // it.
            if (helpSprite == null) {
                helpSprite = readSpriteOptional(56, false);
                helpSprite.looping = true;
                helpSprite.dirty = true;
            }
        }
    }

    /* draw statistics items */
    private static void drawStats() {
        // Rows are spaced 22 pixels apart from y 75, and skipped rows still take their space. Flag
        // bits pick the format: 1 gives hours, minutes and seconds from value/16, 16 gives a
        // percentage, 4 gives a fraction, 8 gives three icon counters, and 2 switches the text to
        // frame 1.
        drawBanner(graphics, 2091);

        for (int i = 0; i < itemIcons.length; i++)
            itemIcons[i] = -1;

        // Row 0 uses frame 1 with a plain number. Row 1 uses frame 1 with a time. Row 2 is a
        // percentage. Row 4 holds the three counters. Row 6 is a fraction.
        itemFlags[0] = 2;
        itemFlags[1] = 3;
        itemFlags[2] = 16;

        itemFlags[4] = 8;
        itemFlags[6] = 4;

        itemFlags[8] = 0;
        itemFlags[9] = 0;
        itemFlags[10] = 0;

        itemLabels[0] = 2561;
        itemLabels[1] = 2562;
        itemLabels[2] = 2563;
        itemLabels[3] = 2560;

        itemLabels[4] = 2564;
        itemLabels[5] = 2560;

        itemLabels[6] = 2564;
        itemLabels[7] = 2560;

        itemLabels[8] = 2565;

        itemLabels[9] = 2566;
        itemLabels[10] = 2567;

        // The three counts cover cell bits 8, 4 and 2. Their sum can reach 110, which is 10 rows
        // of 11 cells, and this is why the percentage divides by 110.
        int count1 = countBits2(1 << 3);
        int count2 = countBits2(1 << 2);
        int count3 = countBits2(1 << 1);

        int total = count1 + count2 + count3;

        itemValues[0] = hudBarMax;
        itemValues[1] = totalPlayTime;
        // Integer percentage of the 110 cells. For example, 55 counted cells gives 55*100/110 =
        // 50.
        itemValues[2] = total * 100 / 110;

        itemValues[6] = total;

        itemValues[8] = bonusCount3;
        itemValues[9] = bonusTimer;

        itemValues[10] = lifetimeTotal;

        final int TOP = 75;
        int y = TOP;

        for (int i = 0; i < itemLabels.length; i++) {
            if (itemLabels[i] != 2560) {
                Sprite sprite = sprites[0];
                sprite.setFrame(0);

                if ((itemFlags[i] & 8) != 0) {
                    int x = 180;
                    int count = 0;

                    // The counters are drawn right to left at x 180, 120 and 60, using helpSprite
                    // frames 17, 16 and 15 with count3, count2 and count1. Each number sits 19
                    // pixels below its icon.
                    for (int c = 0; c < 3; c++) {
                        helpSprite.draw(graphics, 17 - c, x - 16, y - 20);

                        if (c == 0)
                            count = count3;
                        else if (c == 1)
                            count = count2;
                        else
                            count = count1;

                        writeDecimal(count, logText, 0);
                        stripZeros(logText, 0);
                        sprite.draw(graphics, logText, x, y + (8 << 1) + 3, Graphics.HCENTER
                                | Graphics.VCENTER);

                        x -= 60;
                    }
                } else {
                    byte[] data = getCachedBlock(itemLabels[i]);

                    writeDecimal(itemIcons[i], countBuffer, 0);
                    sprite.draw(graphics, data, 10, y, Graphics.VCENTER);

                    if ((itemFlags[i] & 2) != 0)
                        sprite.setFrame(1);

                    if ((itemFlags[i] & 1) != 0)
                        formatHms(itemValues[i] / 16, logText);
                    else if ((itemFlags[i] & 16) != 0) {
                        writeDecimal(itemValues[i], logText, 1);
                        // The percent sign takes the last buffer byte, after the digits written
                        // from offset 1.
                        logText[7] = '%';
                        stripZeros(logText, 1);
                    } else if ((itemFlags[i] & 4) != 0) {
                        writeDecimal(itemValues[i], logText, 4);
                        // The fraction ends the buffer with "/110", the same cell total used for
                        // the percentage.
                        logText[4] = '/';
                        logText[5] = '1';
                        logText[6] = '1';
                        logText[7] = '0';
                        stripZeros(logText, 4);
                    } else {
                        writeDecimal(itemValues[i], logText, 0);
                        stripZeros(logText, 0);
                    }

                    sprite.draw(graphics, logText, 230, y,
                            Graphics.RIGHT | Graphics.VCENTER);
                }
            }

            y += 22;
        }
    }

    /* counts the cells of all rows whose 4-bit value has any of the given bits */
    private static int countBits2(int bits) {
        int counter3 = 0;

        for (int row = 0; row < 10; row++) {
            long xRow = bitMasks[row];

            for (int col = 0; col < 11; col++) {
                // The shift binds tighter than the mask, so this is (xRow >> col*4) & bits. Only
                // low-nibble bits of the mask take effect.
                long cell = xRow >> (col << 2) & bits;

                if (cell > 0)
                    counter3++;
            }
        }

        return counter3;
    }

    /**
     * Records screen. It returns to state 16 on key mask 65536 and redraws the record rows only
     * when dirty2 is set.
     */
    private static void handleScores(int event) {
        if (event == 2) {
            if (isHeld(65536)) enterState(16); // return
        } else if (event == 3) {
            if (dirty2) {
                clipFull();
                drawItems();

                drawScores(graphics, 1594, -1);
            }
        }
    }

    /* draw score items */
    private static void drawItems() {
        // Only rows 0, 1, 2, 4 and 5 are labelled. Each row sits at y 75 + i*22, so row 3 leaves a
        // gap. Row 2 is shown as a time from value/16.
        drawBanner(graphics, 2091);

        for (int i = 0; i < itemIcons.length; i++)
            itemIcons[i] = -1;

        itemFlags[0] = 0;
        itemFlags[1] = 0;
        itemFlags[2] = 1;
        itemFlags[3] = 0;
        itemFlags[4] = 0;

        itemLabels[0] = 2568;
        itemLabels[1] = 2569;

        itemLabels[2] = 2562;

        itemLabels[4] = 2565;
        itemLabels[5] = 2566;

        itemLabels[3] = 2560;
        itemLabels[6] = 2560;
        itemLabels[7] = 2560;
        itemLabels[8] = 2560;
        itemLabels[9] = 2560;
        itemLabels[10] = 2560;

        itemValues[0] = recordScore;
        // The level is stored zero-based and shown one-based.
        itemValues[1] = recordLevel + 1;
        itemValues[2] = recordTime;

        itemValues[4] = recordCount;
        itemValues[5] = recordBonus;

        final int TOP = 75;
        for (int i = 0; i < itemLabels.length; i++) {
            if (itemLabels[i] != 2560) {
                int y = TOP + i * 22;
                Sprite sprite = sprites[0];
                sprite.setFrame(0);
                byte[] data = getCachedBlock(itemLabels[i]);

                writeDecimal(itemIcons[i], countBuffer, 0);
                sprite.draw(graphics, data, 10, y, Graphics.VCENTER);

                if ((itemFlags[i] & 2) != 0)
                    sprite.setFrame(1);

                if ((itemFlags[i] & 1) != 0)
                    formatHms(itemValues[i] / 16, logText);
                else {
                    writeDecimal(itemValues[i], logText, 0);
                    stripZeros(logText, 0);
                }

                sprite.draw(graphics, logText, 230, y,
                        Graphics.RIGHT | Graphics.VCENTER);
            }
        }
    }

    /**
     * Screen for a save slot. The top bit of entryFlags[slot] picks the render style.
     */
    private static void handleSlot(int slot, int event) {
        if (event == 2) {
            resetAndDraw();

            // While confirmPending is set, the next tick resets the state and sets level and stage
            // back to 0 before any key is read. Event 0 clears the flag.
            if (confirmPending) {
                resetState();

                currentLevel2 = 0;
                currentStage = 0;
                confirmPending = false;
            } else if (isHeld(65536)) {
                enterState(9); // return
                return;
            } else if (consumeEvent(12)) {
                // Remembers the cursor row so event 0 can put it back on re-entry.
                pathIndex = frameXA[0];

                int cmd = getCellKey(0);

                if (cmd != 16)
                    enterState(cmd);
                else {
                    // Command 16 opens menu 2105 with default target 0 instead of changing state.
                    openMenuSimple(2105);

                    defaultTarget = 0;
                }
            }
        } else if (event == 3)
            renderFrame((entryFlags[slot] & (1 << 31)) != 0);
        else if (event == 0) {
            showDefaultScreen(26);

            confirmPending = false;
            frameXA[0] = pathIndex;
        } else if (event == 1) {
            clearLevel(0);
        }
    }

    /**
     * Two-pane chooser. Left and right flip pathDirty, the pane selected by flag 4. Confirm spawns
     * an animation and sets editing. While editing, keys are ignored until event 2 is consumed;
     * the choice is then stored and the screen exits.
     */
    private static void handleSettings(int event) {
        if (event == 2) {
            updateAllActors();

            if (!editing) {
                /* toggles */
                if (isHeld(2064)) {
                    pathDirty = !pathDirty;
                    dirty2 = true;
                } else if (isHeld(8256)) {
                    pathDirty = !pathDirty;
                    dirty2 = true;
                }

                /* confirm */
                if (isHeld(393248)) {
                    Sprite source = pathPrev;

                    // Pane x positions are 45 for the left pane and 130 for the right; the
                    // highlight and toggles use the same values.
                    int x = pathDirty ? 130 : 45;

                    // The spawned sprite runs with timer 2. The exit path below waits for event 2
                    // to be consumed.
                    setSpriteTimer(spawnSprite(source, 0, x, 117, 2, 0, 1, true), 2);

                    playSound(233);

                    editing = true;
                    needsRedraw = true;
                    return;
                }

                if (isHeld(65536)) {
                    // Return goes back to state 9 when the screen was opened from the game and to
                    // state 16 otherwise. The confirm path makes the same choice between 30 and
                    // 16.
                    enterState(fromGame ? 9 : 16); // return
                    return;
                }
            } else if (consumeEvent(2)) {
                // The selection is written to flag 4, and then the board is reset for it.
                setFlag(4, pathDirty);
                resetBoard();

                enterState(fromGame ? 30 : 16);
                editing = false;
                return;
            }
        } else if (event == 3) {
            if (dirty2) {
                clipFull();

                drawScores(graphics, 1594, 1588);
                drawBanner(graphics, 2092);

                drawHighlight();
                pathTarget.draw(graphics, 1, 50, 124);

                pathNext.draw(graphics, 1, 134, 122);

                drawToggles();

                /* bottom bar */
                fillPanel(graphics, 0, 268, 240, 24);

                Sprite sprite = sprites[0];
                sprite.state = 0;

                sprite.draw(graphics, getCachedBlock(2818), 120, 280, Graphics.HCENTER
                        | Graphics.VCENTER);

                pathTarget.update(rectBuf, 1, 0, 0, 0, 0, 0, 0);

                // Both label offsets come from rectBuf as filled by pathTarget.update. The x
                // offset is shifted one more bit than the y offset.
                int offX = rectBuf[2] >> 9;
                int offY = rectBuf[3] >> 8;

                int y = 124 + 10;
                // Each pane label uses state 1 when its own pane is selected.
                sprite.state = !pathDirty ? 1 : 0;
                sprite.draw(graphics, getCachedBlock(2816), 50 + offX, y + offY, Graphics.HCENTER
                        | Graphics.VCENTER);

                y = 122 + 12;
                sprite.state = !pathDirty ? 0 : 1;
                sprite.draw(graphics, getCachedBlock(2817), 134 + offX, y + offY, Graphics.HCENTER
                        | Graphics.VCENTER);
            }

            if (needsRedraw) {
                needsRedraw = false;

                // needsRedraw, set on confirm, copies only the bottom 15-pixel strip from y 305 to
                // the screen, and only once.
                graphics.setClip(0, 305, 240, 15);
                flipBackBuffer();
            }

            refreshAllGroups();
        } else if (event == 0) {
            clearEvents();
            clearSpritePool();

            pathTarget = loadSpriteUncached(41);
            // The right pane sprite starts on frame byteStateC, the value stored by the option
            // editor.
            pathNext = loadSpriteWithFrame(42, byteStateC);

            pathPrev = loadSpriteUncached(58);

            pathDirty = hasFlag(4);

            editing = false;
            stopSound();
        } else if (event == 1) {
            pathTarget = null;
            pathNext = null;
            pathPrev = null;
        }
    }

    /**
     * Fills a 64x68 block starting 2 pixels right of the selected pane's x and at y 119, behind
     * the pane art.
     */
    private static void drawHighlight() {
        /* highlight the selected pane */
        graphics.setColor(0xffc93a);
        graphics.fillRect((pathDirty ? 130 : 45) + 2, 119, 64, 68);
    }

    private static void drawToggles() {
        // A pane's toggle shows frame 1 only when that pane is selected and no confirm animation
        // is running.
        pathPrev.draw(graphics, !pathDirty && !editing ? 1 : 0, 0, 45, 117);
        pathPrev.draw(graphics, pathDirty && !editing ? 1 : 0, 0, 130, 117);
    }

    /**
     * Option editor with three columns. Left and right move difficulty, the selected column,
     * within 0 to 2. Up and down move that column's value within 0 to optionCount-1, and each
     * change sets dirty2 for a redraw.
     */
    private static void handleOptionEdit(int event) {
        if (event == 2) {
            if (isHeld(2064)) {
                if (difficulty - 1 >= 0) {
                    difficulty--;
                    // adjustSpeed runs after every column change, just as it does once on event 0.
                    adjustSpeed();

                    dirty2 = true;
                }
            } else if (isHeld(8256)) {
                if (difficulty + 1 < 3) {
                    difficulty++;
                    adjustSpeed();

                    dirty2 = true;
                }
            } else if (isHeld(1028)) {
                if (optionValues[difficulty] + 1 < optionCount) {
                    optionValues[difficulty]++;

                    dirty2 = true;
                }
            } else if (isHeld(4352)) {
                if (optionValues[difficulty] - 1 >= 0) {
                    optionValues[difficulty]--;

                    dirty2 = true;
                }
            }

            // gridOffset works as the confirm label id. It becomes -1 when any column is invalid,
            // which hides the label and blocks confirm.
            gridOffset = 1593;

            for (int i = 0; i < optionValues.length; i++) {
                // Value 0 is always valid. For example, value 3 in column 1 needs bit 3-1+46 = 48.
                boolean valid = optionValues[i] == 0 ||
                        GameCanvas.isBitSet(optionValues[i] - 1 + optionMax[i]);
                optionValid[i] = valid;

                if (!valid) gridOffset = -1;
            }

            if (isHeld(65536))
                enterState(16); /*  return */

            // A gridOffset other than -1 already means every column passed the check. Column 0 is
            // saved to byteStateB, column 2 to byteStateC and column 1 to ambientId.
            if (isHeld(393248) && gridOffset != -1) {
                if (optionValid[0])
                    byteStateB = (byte) optionValues[0];
                if (optionValid[0])
                    byteStateC = (byte) optionValues[2];
                if (optionValid[0])
                    ambientId = (byte) optionValues[1];

                setSpriteIndices(byteStateB, byteStateC, ambientId);

                enterState(16); /*  return */
            }

            // Refreshes the one-based digit of the current column label, so value 2 shows as '3'.
            optionLabels[difficulty][5] = (byte) (optionValues[difficulty] + 1 + '0');
        } else if (event == 3) {
            if (dirty2) {
                clipFull();

                drawBanner(graphics, 2097);

                fillPanel(graphics, 0, 268, 240, 24);

                Sprite sprite = sprites[0];
                sprite.state = 0;
                sprite.draw(graphics, getCachedBlock(2098), 120, 280, Graphics.HCENTER
                        | Graphics.VCENTER);

                // The arrows frame only the selected column.
                drawArrows(optionX[difficulty], 197, difficulty, optionValues[difficulty]);

                final int y = 197;
                for (int i = 0; i < optionValues.length; i++) {
                    sprites[0].draw(graphics, optionLabels[i], optionX[i], y, Graphics.HCENTER
                            | Graphics.VCENTER);

                    // An invalid column gets text 2101 drawn 27 pixels below its label, and its
                    // sprite uses state 1 instead of 0.
                    if (!optionValid[i])
                        sprites[0].draw(graphics, getCachedBlock(2101), optionX[i], y + 27, Graphics.HCENTER
                                | Graphics.VCENTER);

                    // The column sprite frame follows the value, so each value shows its own image
                    // at y 172.
                    optionSprites[i].setFrame(optionValues[i]);
                    optionSprites[i].draw(graphics, optionValid[i] ? 0 : 1, optionX[i], 172);
                }

                drawScores(graphics, 1594, gridOffset);
            }
        } else if (event == 0) {
            clearEvents();
            clearSpritePool();

            // Sprites 59, 61 and 60 belong to columns 0, 1 and 2. Columns 0 and 2 share label
            // 2100, and column 1 uses 2099.
            optionSprites[0] = readSprite(59, 0, false);
            optionSprites[1] = readSprite(61, 0, false);
            optionSprites[2] = readSprite(60, 0, false);

            optionSprites[0].dirty = true;
            optionSprites[1].dirty = true;
            optionSprites[2].dirty = true;

            arrowSprite = fetchSprite(63);

            // The column order is byteStateB, ambientId, byteStateC, the same mapping the confirm
            // branch writes back.
            optionValues[0] = byteStateB;
            optionValues[1] = ambientId;
            optionValues[2] = byteStateC;

            loadLabel((short) 2100, 0);
            loadLabel((short) 2100, 2);
            loadLabel((short) 2099, 1);

            adjustSpeed();
        } else if (event == 1)
            arrowSprite = null;
    }

    /**
     * Builds one six-byte column label. The label block is copied from byte 0, byte 4 becomes a
     * space and byte 5 the one-based digit of optionValues[row]. Only the first four label bytes
     * survive, and a block longer than six bytes would run past the row.
     */
    private static void loadLabel(short labelA, int row) {
        byte[] data = getCachedBlock(labelA);
        int textLength = data.length;

        optionLabels[row][3] = ' ';

        for (int i = 0; i < textLength; i++)
            optionLabels[row][i] = data[i];

        optionLabels[row][4] = ' ';
        // optionValues[row] must already be set, so event 0 loads the values before calling this.
        optionLabels[row][5] = (byte) (optionValues[row] + 1 + '0');
    }

    /**
     * Draws a 50x21 panel centred on (x, y) with one arrow for each move handleOptionEdit allows.
     * Left shows when page > 0, right when page < 2, up when value < optionCount-1 and down when
     * value > 0. For x = 120, the panel spans 95 to 145, with the side arrows at 93 and 146.
     */
    private static void drawArrows(int x, int y, int page, int value) {
        drawPanel(graphics, x - 50 / 2, y - 20 / 2 - 1, 50, 20 + 1);

        if (page > 0)
            arrowSprite.draw(graphics, 8, 0, x - (50 / 2) - 2, y, 0, 0, 0);

        if (page < 2)
            arrowSprite.draw(graphics, 9, 0, x + (50 / 2) + 1, y, 0, 0, 0);

        if (value < optionCount - 1)
            arrowSprite.draw(graphics, 1, 0, x, y - 20 / 2 - 6, 0, 0, 0);

        if (value > 0)
            arrowSprite.draw(graphics, 4, 0, x, y + 20 / 2 + 5, 0, 0, 0);
    }
}
