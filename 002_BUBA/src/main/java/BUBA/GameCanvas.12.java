/*
 * Drives the game's screens from one canvas, keeping every piece of game state in static fields
 * that the screen handlers read and write. Each handler switches on an event code to set up,
 * update, paint or tear down its screen, and moves between screens through pushState, popState,
 * enterState and resetStack. To show text, a handler fills the dialog fields (dialogTextId,
 * dialogSpriteId, dialogFrame, dialogStyle, dialogLayout, dialogFormat, dialogVariants) and pushes
 * state 20. handleSelectScreen reads those fields, lays out and pages the text, and restores them
 * to defaults when it is left. The level intro and the result sequence are step machines held in
 * introStep and resultState, and each advances at most one step per update.
 */
package BUBA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.cMIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static cMIDlet midlet;
    public static Graphics graphics;
    public static boolean running = true;
    public static int frameCount;
    public static int elapsedTicks;
    public static long lastFrameTime;
    public static int bubbleCount;
    /**
     * Indexed by the handler's input argument; the title and game screens draw their overlays only
     * when bit 31 of that entry is set.
     */
    public static int[] entryFlags;
    public static int[] bufferCache;
    /**
     * When lives equals 1, the text dialog consumes events 65 and 66, and calls showPanel when 66
     * was queued; handleResultScreen queues both events.
     */
    public static int lives;
    public static Sprite[] sprites = new Sprite[3];
    public static int scrollY2;
    public static int combo;
    public static boolean overlayActive;
    public static Sprite activeMenu;
    public static Image backgroundImage;
    public static int currentLayer;
    public static boolean dirty2;
    public static int mapHeight3;
    public static int currentStage;
    public static int currentLevel2;
    /**
     * mode 1 changes which win texts the result sequence skips, by comparing currentStage with
     * previousSlotCount.
     */
    public static int mode;
    public static int ammo;
    public static int currentSeq;
    public static int menuOffset;
    public static boolean paused;
    public static boolean gameWon;
    public static int levelTime;
    public static int posX;
    public static int posY;
    public static int playMode;
    public static boolean endFlag;
    public static boolean active;
    public static boolean overlayShown;
    public static int gridOffset;
    public static int countD;
    public static int bossHealth;
    public static int targetCount;
    public static int hitCount;
    static int selectedIndex = -1;
    public static int[] hiScores;
    public static boolean clipActive;
    public static int highlightColor;
    static byte[] saveData = new byte[2048];
    static int[] eventQueue = new int[20];
    public static int angleStep;
    public static int bannerY;
    static byte[][] smallGrid = new byte[5][5];
    static int[] slotTable = new int[50];
    public static int aiMode;
    public static int aiLevel;
    public static int aiTarget;
    public static int aiCounter;
    public static int aiDelay;
    public static int aiStep;
    public static int aiPhase;
    public static Actor currentUnit;
    public static Actor currentBlock;
    public static int activeBlock;
    public static int advanceNote;
    static Actor[] bullets = new Actor[10];
    public static Actor blockA;
    /**
     * Per-layout row tables indexed 0 for the title menu and 1 for the info screen, each holding
     * up to 15 rows; frameHeight holds the row count, and frameHotY[0] is set just before
     * renderRows.
     */
    static short[][] animFrames = new short[2][15];
    static short[][] cellXs = new short[2][15];
    static int[] bgColor = new int[2];
    static int[] frameHeight = new int[2];
    static short[] frameHotY = new short[2];
    static int[] frameXA = new int[2];
    public static int currentLevel = -1;
    public static boolean bannerDone;
    public static boolean hudFlash = false;
    public static int bonusLeft;
    public static int bonusRight;
    /**
     * Up to 30 queued entries; the info screen copies entries 1 through bonusRight - 1 into its
     * row table.
     */
    static short[] queueXs = new short[30];
    static short[] queueFrames = new short[30];
    public static int bonusCount2;
    public static int bonusTotal;
    public static int bonusStep;
    public static byte byteStateC;
    public static byte ambientId;
    /**
     * Progress bits tested in three groups by the achievement step of the result sequence: bits 0
     * to 11, 12 to 20 and 21 to 29.
     */
    public static long bitFlags;
    /**
     * Bits 20, 21 and 22 (0x100000, 0x200000, 0x400000) record which achievement groups were
     * already awarded, so each is shown once.
     */
    public static int counterBw;
    /**
     * Indexed by currentStage and then selectedCell; transformBytes uses the stored value to
     * choose which numbers are formatted into dialog text.
     */
    static short[][] levelGridB = new short[11][15];
    public static int bonusIndex;
    /**
     * transformBytes divides entry 6 by 16 before formatting it into text.
     */
    static int[] levelParams = new int[10];
    public static int winBonus;
    /**
     * A levelTime below goldTime earns rank tier 8, and one below silverTime earns tier 4;
     * goldBonus is paid only the first time tier 8 is reached on a level.
     */
    public static int goldTime;
    public static int goldBonus;
    public static int silverTime;
    public static int levelVariant;
    /**
     * Optional dialog for intro step 2, copied into the dialog fields only when levelVariant is 3,
     * 5, 7 and so on.
     */
    public static int introTextId;
    public static int introSpriteId;
    public static int introFrame;
    public static byte introStyle;
    public static byte introVariants;
    static Image[] effectImages = new Image[18];
    public static Actor dialogBox;
    public static Actor[] blockSprites;
    public static int actorCount2;
    public static Sprite unlockSprite;
    public static int unlockFrame;
    public static boolean popupShown;
    public static Actor popupActor;
    public static int layoutMode;
    public static int layoutRows;
    public static int menuChoice;
    public static Sprite popup;
    public static int scrollOffset;
    public static int pageSize;
    public static int pageCount;
    public static int dialogTextId;
    public static int dialogSpriteId;
    public static int dialogFrame;
    public static byte dialogStyle;
    public static byte dialogLayout;
    public static byte dialogFormat;
    public static byte dialogVariants;
    public static boolean flashToggle;
    public static boolean cancelFlag;
    public static boolean confirmFlag;
    public static boolean needsRepaint;
    public static int introStep;
    public static int introBlock;
    /**
     * Banner text copied from introBlock; the game screen fills in its %W and %L placeholders and
     * paints it, and the title screen also draws it.
     */
    public static byte[] messageBytes = new byte[25];
    public static int uiTimer;
    public static int tipCount;
    /**
     * Up to four tips shown in order during intro step 1, one per update, indexed by tipIndex up
     * to tipCount.
     */
    static int[] tipTextIds = new int[4];
    static int[] tipSpriteIds = new int[4];
    static int[] tipFrames = new int[4];
    static byte[] tipStyles = new byte[4];
    static byte[] tipLayouts = new byte[4];
    static byte[] tipFormats = new byte[4];
    public static int tipIndex;
    public static boolean listReady;
    public static int winTextCount;
    /**
     * Texts for a won level, read by result step 5 at resultIndex up to winTextCount; the arrays
     * hold four entries.
     */
    static short[] winTextIds = new short[4];
    static short[] winSpriteIds = new short[4];
    static byte[] winFrames = new byte[4];
    static byte[] winStyles = new byte[4];
    static byte[] winVariants = new byte[4];
    public static int loseTextCount;
    /**
     * Texts for a lost level, read by result step 5 at resultIndex up to loseTextCount.
     */
    static short[] loseTextIds = new short[4];
    static short[] loseSpriteIds = new short[4];
    static byte[] loseFrames = new byte[4];
    static byte[] loseStyles = new byte[4];
    static byte[] loseVariants = new byte[4];
    public static int resultIndex;
    public static int resultState;
    /**
     * Tier 1 means a loss, 2 a win, 4 a win under silverTime and 8 a win under goldTime; it is
     * stored per stage and level with setNibble.
     */
    public static int rankTier;
    public static int previousRank;
    public static boolean effectPending;
    /**
     * effectIndex to effectEnd is the range chosen by rank tier for the win effect, and effectBase
     * is the frameCount when that effect started.
     */
    public static int effectBase;
    public static int effectIndex;
    public static int effectEnd;
    public static boolean abortFlag;
    public static boolean newRecord;
    public static boolean alreadyUnlocked;
    public static boolean recordSaved;
    public static int previousSlotCount;
    public static boolean confirmPending;
    public static boolean exitPending;
    public static int defaultTarget;
    public static Sprite pendingUnlockSprite;
    public static int unlockBit;
    public static int pendingUnlockFrame;
    public static boolean slotsIncreased;
    public static int selectedCell;
    public static boolean hasSavePoint;
    public static boolean goodRun;
    public static boolean bonusEnabled;
    public static int achievementStep;
    public static Sprite dialogFont;
    public static Actor confirmButton;
    /**
     * Set to 2 while the title screen is open and back to -1 when it is left.
     */
    public static int keyMode = -1;

    /**
     * Sets layoutRows to 9 for modes 0 and 2 and to 8 for mode 1; any other mode leaves the
     * previous value in place.
     */
    private static void updateLayoutRows() {
        switch (layoutMode) {
            case 0:
                layoutRows = 9;
                return;
            case 1:
                layoutRows = 8;
                return;
            case 2:
                layoutRows = 9;
                break;
            default:
                break;
        }
    }

    // Screen handlers get an event code: 0 on entering the screen, 1 on leaving it,
    // 2 on each update and 3 on painting.
    private static void handleTitleScreen(int input, int event) {
        if (event == 2) {
            // Handles menu input for layout 0 and then reads the key of the focused row; every
            // later test branches on that key.
            handleInput(0);
            int focus = getCellKey(0);
            SoundManager.stopAll();
            // The menuChoice set before the confirmation picks the action. Choice 0 abandons the
            // game by setting abortFlag and clearing gameWon. Choices 1 and 2 reset the game and
            // rebuild the stack on state 9 or state 32.
            if (confirmPending) {
                if (menuChoice == 0) {
                    abortFlag = true;
                    // advanceNote becomes 2 when it was 0 and 1 otherwise, so 0 gives 2 and 2
                    // gives 1.
                    advanceNote = advanceNote == 0 ? 2 : 1;
                    gameWon = false;
                    resetStack(7, true);
                } else if (menuChoice == 1) {
                    resetGame2();
                    active = true;
                    resetStack(9, true);
                } else if (menuChoice == 2) {
                    resetGame2();
                    resetStack(32, true);
                }
            }
            // Key mask 65536 leaves the screen before any other key is tested.
            if (isHeld(65536)) {
                popState();
                return;
            }
            // Event 13 is consumed here. For the row with key 1, the volume becomes ten times that
            // row's current frame, so frame 1 gives 10 and frame 0 gives 0.
            if (consumeEvent(13)) {
                if (focus == 1) {
                    SoundManager.setVolume(getCellFrame(0) * 10);
                }
                return;
            }
            // On the confirm key mask, the focused row's key picks the action. Key 5 opens
            // confirmation menu 2106 with menuChoice 1, which the confirmPending branch above
            // turns into resetGame2 and state 9.
            if (isHeld(393248)) {
                if (focus == 3) {
                    popState();
                    return;
                }
                if (focus == 1000) {
                    startLoaderThread();
                    return;
                }
                if (focus == 5) {
                    openMenuSimple(2106);
                    defaultTarget = 0;
                    menuChoice = 1;
                    return;
                }
                if (focus == 6) {
                    pushState(22);
                    return;
                }
                if (focus == 26) {
                    pushState(26);
                }
            }
        } else if (event == 3) {
            // The full scene is redrawn only when dirty2 is set, while renderRows is called on
            // every paint with dirty2 passed through.
            if (dirty2) {
                drawScene();
            }
            if ((entryFlags[input] & 0x80000000) != 0) {
                // The panel is 18 pixels for each row plus two more rows, plus 40, and is centred
                // on y 160. With frameHeight[0] = 5 it is 7 * 18 + 40 = 166 pixels high and starts
                // at y 77.
                int panelHeight = (frameHeight[0] + 2) * 18 + 40;
                int y = 160 - (panelHeight >> 1);
                if (dirty2) {
                    resetClip();
                    fillPanel(graphics, 0, y, 240, panelHeight);
                    drawMessage(graphics, 1598, y + 20);
                    Sprite scoreSprite;
                    (scoreSprite = sprites[0]).active = 0;
                    scoreSprite.drawText(graphics, messageBytes, 120, y + 41, 3);
                    drawScores(graphics, 2075, 1588);
                }
                // Rows start 70 pixels below the panel top, below the title message at +20 and the
                // banner text at +41.
                frameHotY[0] = (short) (y + 70);
                renderRows(0, dirty2);
            }
        } else {
            if (event == 0) {
                // keyMode stays 2 for as long as the title screen is open.
                keyMode = 2;
                stopSound();
                // Play modes 1, 3 and 4 set currentLevel to 2109 before the menu layout is loaded.
                if (playMode == 4 || playMode == 3 || playMode == 1) {
                    currentLevel = 2109;
                }
                loadLevel(0, 21);
                bgColor[0] = 16763194;
                // Rows 0 and 2 are toggles: each shows frame 0 when SoundManager.enabled or
                // hudFlash is true, and frame 1 otherwise.
                setCellFrame(0, findCellIndex(0, 0), SoundManager.enabled ? 0 : 1);
                setCellFrame(0, findCellIndex(0, 2), hudFlash ? 0 : 1);
                // Cleared on entry so that a confirmation left over from another screen does not
                // fire the menuChoice branch on the first update.
                confirmPending = false;
                return;
            }
            if (event == 1) {
                clearLevel(0);
                keyMode = -1;
            } else if (event == 7) {
                frameXA[0] = 0;
            }
        }
    }

    private static void handleSelectScreen(int event) {
        if (event == 2) {
            // Text id 3614 is never laid out: the update hands over to state 37, and the paint
            // draws nothing.
            if (dialogTextId == 3614) {
                enterState(37);
                return;
            }
            // With lives at 1, events 65 and 66 queued by the result sequence are consumed here,
            // and event 66 also shows the panel.
            if (lives == 1) {
                consumeEvent(65);
                if (consumeEvent(66)) {
                    showPanel();
                }
            }
            // The confirm keys, or key mask 4352 while pages remain, move forward one page, and on
            // the last page confirm closes the dialog with confirmFlag false. With pageCount 7 and
            // pageSize 3 the offsets run 0, 3, 6, and at 6 confirm closes because 6 + 3 is not
            // below 7.
            if (isHeld(393248) || scrollOffset + pageSize < pageCount && isHeld(4352)) {
                if (scrollOffset + pageSize < pageCount) {
                    scrollOffset += pageSize;
                    dirty2 = true;
                    needsRepaint = true;
                } else {
                    confirmFlag = false;
                    popState();
                }
            } else if (isHeld(66564)) {
                if (scrollOffset > 0) {
                    scrollOffset -= pageSize;
                    dirty2 = true;
                    needsRepaint = true;
                } else if (cancelFlag && isHeld(65536)) {
                    confirmFlag = true;
                    popState();
                }
            }
        } else if (event == 3) {
            if (dialogTextId == 3614) {
                return;
            }
            if (dirty2) {
                // A full redraw also forces the text panel below to be rebuilt.
                scrollBoard(1);
                needsRepaint = true;
            }
            if (needsRepaint) {
                resetClip();
                // On the first page of a dialog that cannot be cancelled, drawScores gets -1 in
                // place of 1594.
                drawScores(graphics, !cancelFlag && scrollOffset == 0 ? -1 : 1594, 1608);
                if (dialogTextId < 0) {
                    pageCount = 0;
                } else {
                    Sprite textSprite;
                    (textSprite = sprites[0]).selectFrame(0);
                    int lineHeight = textSprite.getLineCount();
                    byte[] transformed = transformBytes(getCachedBlock(dialogTextId));
                    pageCount = textSprite.layoutText(transformed, 208, false);
                    int panelTop;
                    int panelHeight;
                    if (dialogLayout == 0) {
                        // Text panel at the bottom of the screen, scrolled page by page
                        panelHeight = lineHeight * (pageSize + 1);
                        // With a line height of 14 and pageSize 3, the panel is 14 * 4 = 56 pixels
                        // high and starts at 320 - 56 - 16 = 248; the line count returned by
                        // drawWrappedText replaces pageCount.
                        panelTop = 320 - panelHeight - 16;
                        fillPanel(graphics, 0, panelTop, 240, panelHeight);
                        pageCount = drawWrappedText(textSprite, graphics, transformed, 8, panelTop + (lineHeight >> 1), 20, scrollOffset, pageSize);
                    } else {
                        // Centred panel holding the whole text
                        panelHeight = (pageCount + 1) * lineHeight + 2;
                        // With 4 lines of height 14, the panel is 5 * 14 + 2 = 72 pixels high with
                        // its top at 124; the first two lines get a shaded band with a rule below
                        // it.
                        panelTop = 160 - (panelHeight >> 1);
                        fillPanel(graphics, 0, panelTop, 240, panelHeight);
                        graphics.setColor(16770926);
                        graphics.fillRect(0, panelTop + 3, 240, (lineHeight << 1) - 3);
                        drawHLine(panelTop + (lineHeight << 1), 5583633);
                        drawText(textSprite, graphics, transformed, 120, panelTop + (lineHeight >> 1) + 2, 17);
                        // Because pageSize equals pageCount, no arrows are drawn and the confirm
                        // keys close the dialog on the first press.
                        pageSize = pageCount;
                    }
                    // Sprite 63 supplies the arrows: frame 1 near the top when earlier pages
                    // exist, and frame 4 near the bottom when later ones do.
                    Sprite symbolSprite = fetchSprite(63);
                    if (scrollOffset > 0) {
                        symbolSprite.drawFrame(graphics, 1, 0, 231, panelTop + 10);
                    }
                    if (scrollOffset + pageSize < pageCount) {
                        symbolSprite.drawFrame(graphics, 4, 0, 231, panelTop + panelHeight - 10);
                    }
                    if (popup != null) {
                        popup.drawAt(graphics, dialogFrame, 120, panelTop);
                    }
                }
                needsRepaint = false;
            }
        } else if (event == 0) {
            // A negative text id or flashToggle makes the dialog pop itself on entry; flashToggle
            // is cleared so it affects only one dialog, and the setup below still runs.
            if (dialogTextId < 0 || flashToggle) {
                flashToggle = false;
                popState();
            }
            if (dialogSpriteId >= 0) {
                // Sprite ids 42 and 43 take their style from byteStateC and ambientId instead of
                // the caller's dialogStyle.
                if (dialogSpriteId == 42) {
                    dialogStyle = byteStateC;
                } else if (dialogSpriteId == 43) {
                    dialogStyle = ambientId;
                }
                popup = readSprite(dialogSpriteId, dialogStyle, false);
                popup.needsRedraw = true;
                popup.dirty = true;
            } else {
                popup = null;
            }
            // Every dialog opens on its first page with three lines per page, and pageCount is
            // recomputed on the first paint.
            scrollOffset = 0;
            pageSize = 3;
            pageCount = 0;
            // dialogVariants - 1 is passed to nextRandom and the result is added to the text id;
            // the default of 1 passes 0.
            dialogTextId += nextRandom(dialogVariants - 1);
        } else if (event == 1) {
            // Leaving restores every dialog field to its default, so each caller sets only the
            // fields it needs and no stale layout, format or variant count carries over.
            popup = null;
            dialogTextId = -1;
            dialogSpriteId = -1;
            dialogFrame = 0;
            dialogLayout = 0;
            dialogFormat = 0;
            dialogVariants = 1;
        }
    }

    /**
     * Fills numbers into dialog text according to dialogFormat. Format 1 takes its two numbers
     * from the level grid cell at currentStage and selectedCell. Unlisted cells and other formats
     * fall through to formatString with two zeros. For cell 1566 with levelParams[6] = 64 the
     * numbers are 4 and countD, and cell 1569 swaps them.
     */
    private static byte[] transformBytes(byte[] text) {
        switch (dialogFormat) {
            case 0:
                return text;
            case 1:
                switch (levelGridB[currentStage][selectedCell]) {
                    case 1562:
                    case 1563:
                    case 1564:
                    case 1565:
                    case 1567:
                        return formatString(text, countD, 0);
                    case 1566:
                        return formatString(text, levelParams[6] / 16, countD);
                    case 1569:
                        return formatString(text, countD, levelParams[6] / 16);
                }
            default:
                return formatString(text, 0, 0);
        }
    }

    /**
     * Shows a read-only list that closes when event 12 is consumed or key mask 65536 is held.
     */
    private static void handleInfoScreen(int event) {
        if (event == 2) {
            handleInput(1);
            if (consumeEvent(12) || isHeld(65536)) {
                popState();
            }
        } else if (event == 3) {
            if (dirty2) {
                resetClip();
                drawPanel(graphics, 20, 53, 200, 244);
            }
            renderRows(1, dirty2);
        } else if (event == 0) {
            // Row table 1 gets bonusRight - 1 rows copied from queue entries 1 onward, skipping
            // entry 0, so bonusRight = 4 copies entries 1, 2 and 3. The row arrays hold 15
            // entries, so bonusRight - 1 must not exceed 15.
            loadLevel(1, 19);
            frameHeight[1] = bonusRight - 1;
            for (int i = 0; i < bonusRight - 1; i++) {
                cellXs[1][i] = queueXs[i + 1];
                animFrames[1][i] = queueFrames[i + 1];
            }
            // clipActive and highlightColor are set only for as long as the screen is open;
            // leaving clears clipActive.
            clipActive = true;
            highlightColor = 16763194;
        } else if (event == 1) {
            clearLevel(1);
            clipActive = false;
        }
    }

    /**
     * Opens confirmation menu 1596 on entry. On the next update it goes to state 37 if
     * confirmPending is set; otherwise it pops itself, clears bannerDone and sets active.
     */
    private static void handleSettingsScreen(int event) {
        if (event == 2) {
            if (confirmPending) {
                enterState(37);
                return;
            }
            bannerDone = false;
            popState();
            active = true;
        } else if (event == 3) {
            scrollBoard(2);
        } else if (event == 0) {
            openMenuSimple(1596);
            defaultTarget = 0;
        }
    }

    /**
     * Runs the level intro as a step machine in introStep before handing over to play.
     */
    private static void handleGameScreen(int input, int event) {
        if (event == 2) {
            // initGameData and flushAllSlots run on every update, whatever the intro step.
            initGameData();
            flushAllSlots();
            // Key mask 131072 pushes state 19 only once the intro has reached step 4, while event
            // 7 pushes the same state without any condition.
            if (isHeld(131072) && introStep >= 4) {
                pushState(19);
                return;
            }
            // Steps run in the order 0, 2, 1, 4, 5, 6; play mode 4 enters at step 1 and jumps from
            // there to step 6. Step 0 plays the stage's sound and moves on.
            if (introStep == 0) {
                introStep = 2;
                playSoundFromTable(currentStage);
                return;
            }
            if (introStep == 1) {
                // Tips are shown one per update, each only when its layout is 1 or levelVariant is
                // 1, yet tipIndex advances either way. Returning right after pushState lets the
                // dialog run before the next tip.
                if (listReady && tipIndex < tipCount) {
                    if (tipLayouts[tipIndex] == 1 || levelVariant == 1) {
                        dialogTextId = tipTextIds[tipIndex];
                        dialogSpriteId = tipSpriteIds[tipIndex];
                        dialogFrame = tipFrames[tipIndex];
                        dialogStyle = tipStyles[tipIndex];
                        dialogLayout = tipLayouts[tipIndex];
                        dialogFormat = tipFormats[tipIndex];
                        pushState(20);
                    }
                    tipIndex++;
                    return;
                }
                // Once the tips are done or listReady is cleared, the current unit is re-enabled,
                // having been disabled on entry.
                setSpriteFlag(currentUnit, true);
                introStep = playMode == 4 ? 6 : 4;
                return;
            }
            if (introStep == 2) {
                // The intro dialog appears only when introTextId is set and levelVariant is 3, 5,
                // 7 and so on, the values for which (levelVariant - 3) % 2 is 0.
                if (introTextId >= 0 && levelVariant > 2 && (levelVariant - 3) % 2 == 0) {
                    dialogTextId = introTextId;
                    dialogSpriteId = introSpriteId;
                    dialogFrame = introFrame;
                    dialogStyle = introStyle;
                    dialogVariants = introVariants;
                    pushState(20);
                }
                introStep = 1;
                return;
            }
            if (introStep == 4) {
                // uiTimer counts updates: a value of N makes this step return N times and proceed
                // on the next update. Proceeding reloads the timer and queues events 41 and 38.
                if (uiTimer-- > 0) {
                    return;
                }
                uiTimer = scaleTime(500);
                introStep = 5;
                queueEvent(41);
                queueEvent(38);
                return;
            }
            if (introStep == 5) {
                if (uiTimer-- > 0) {
                    return;
                }
                // Step 5 waits out the second timer, then adds a sprite for effect image 1 at 120,
                // 160.
                addSprite(effectImages[1], 0, 120, 160, 500, 1);
                int offset = 0;
                introStep = 6;
                return;
            }
            if (introStep == 6) {
                // actorCount2 is cleared before the switch to state 8 and the queueing of event
                // 39.
                actorCount2 = 0;
                enterState(8);
                queueEvent(39);
            }
        } else if (event == 3) {
            drawScene();
            // During steps 4 and 5 the banner text is drawn at y 145, and effect image 0 is drawn
            // at y 160, or 15 pixels lower when the text is present; modes 3 and 4 skip the text.
            if (introStep == 4 || introStep == 5) {
                int offset = 0;
                if (playMode != 3 && playMode != 4) {
                    sprites[1].active = 0;
                    drawText(sprites[1], graphics, messageBytes, 120, 145, 3);
                    offset = 15;
                }
                graphics.drawImage(effectImages[0], 120, 160 + offset, 3);
            }
            // The menu sprite's frame 9 is drawn at the bottom edge from step 4 on, but only when
            // bit 31 of this screen's entryFlags entry is set.
            if ((entryFlags[input] & 0x80000000) != 0) {
                setClipToGame();
                if (introStep >= 4) {
                    activeMenu.drawAt(graphics, 9, 0, 320);
                }
            }
        } else if (event == 0) {
            resetLayout();
            // The current unit stays disabled during the intro until step 1 finishes.
            setSpriteFlag(currentUnit, false);
            if (playMode == 4) {
                introStep = 1;
            } else {
                introStep = 0;
            }
            queueEvent(40);
            tipIndex = 0;
            uiTimer = scaleTime(500);
            // The banner text is copied into the fixed 25-byte buffer before its placeholders are
            // replaced.
            copyBytes(getCachedBlock(introBlock), messageBytes);
            listReady = true;
            // Replace the %W and %L placeholders with the stage and level numbers
            for (int i = 0; i < messageBytes.length - 1; i++) {
                byte character = messageBytes[i];
                byte next = messageBytes[i + 1];
                if (character == (byte) '%' && next == (byte) 'W') {
                    // %W is right-aligned in two characters: stage 0 gives " 1" and stage 11 gives
                    // "12".
                    int worldNumber = currentStage + 1;
                    if (worldNumber < 10) {
                        messageBytes[i] = (byte) ' ';
                    } else {
                        messageBytes[i] = (byte) ((worldNumber / 10) + '0');
                    }
                    messageBytes[i + 1] = (byte) ((worldNumber % 10) + '0');
                }
                if (character == (byte) '%' && next == (byte) 'L') {
                    // %L is left-aligned: currentLevel2 4 gives "5 " and currentLevel2 10 gives
                    // "11". The loop stops one byte early so that i + 1 stays inside the buffer.
                    if (currentLevel2 < 9) {
                        messageBytes[i] = (byte) (((currentLevel2 + 1) % 10) + '0');
                        messageBytes[i + 1] = (byte) ' ';
                    } else {
                        messageBytes[i] = (byte) (((currentLevel2 + 1) / 10) + '0');
                        messageBytes[i + 1] = (byte) (((currentLevel2 + 1) % 10) + '0');
                    }
                }
            }
            markHudDirty();
            bonusCount2 = 0;
            // activeMenu is the sprite the paint event draws once the intro reaches step 4.
            activeMenu = fetchSprite(63);
            if (playMode == 2) {
                setHoldFlag();
            }
            // Cleared so that an earlier abandoned game does not send this level's result down the
            // abort route.
            abortFlag = false;
        } else if (event == 1) {
            return;
        } else if (event == 7) {
            pushState(19);
        }
    }

    /**
     * Scores a finished level and walks through its follow-up screens as a step machine in
     * resultState, one step per update.
     */
    private static void handleResultScreen(int event) {
        if (event == 2) {
            // A confirmation pending on this screen counts as abandoning the game.
            if (confirmPending) {
                abortFlag = true;
                confirmPending = false;
            }
            initGameData();
            flushAllSlots();
            if (resultState == 0) {
                paused = true;
                clearAll();
                queueEvent(40);
                refreshStatus();
                // Play mode 4 and abandoned games skip scoring and go straight to the final
                // routing step.
                if (playMode == 4 || abortFlag) {
                    resultState = 10;
                } else {
                    // The rank tier is tested against goldTime first: with goldTime 30, silverTime
                    // 60 and levelTime 45, a win gets tier 4.
                    previousRank = getNibble(currentStage, currentLevel2);
                    rankTier = 1;
                    if (gameWon) {
                        advanceNote = 2;
                        rankTier = 2;
                        if (levelTime < goldTime) {
                            rankTier = 8;
                        } else if (levelTime < silverTime) {
                            rankTier = 4;
                        }
                        // winBonus is added on every win, and goldBonus only when tier 8 is new
                        // for this level, judged by the stored previousRank.
                        addScore(winBonus);
                        if (rankTier == 8 && previousRank != 8) {
                            addScore(goldBonus);
                        }
                    } else if (playMode == 3) {
                        // A loss in play mode 3 marks all 11 block sprites visible, so
                        // blockSprites needs at least 11 entries.
                        for (int i = 0; i < 11; i++) {
                            markSpriteVisible(blockSprites[i]);
                        }
                    }
                    // Comparing slot counts before and after the tier is stored detects a newly
                    // opened slot; a count that reaches 10 does not count as an increase.
                    previousSlotCount = countSlots();
                    setNibble(currentStage, currentLevel2, rankTier);
                    int slotCount;
                    if ((slotCount = countSlots()) > previousSlotCount && slotCount != 10) {
                        slotsIncreased = true;
                    }
                    setWinState(gameWon);
                    if (gameWon) {
                        showEffect(3);
                        effectPending = true;
                        // The win effect starts at the current frameCount with effectIndex to
                        // effectEnd chosen by tier: 150 to 180 for tier 2, 108 to 150 for tier 4,
                        // and 0 to 108 for tier 8.
                        effectBase = frameCount;
                        markSpritesUnused();
                        switch (rankTier) {
                            case 2:
                                effectIndex = 150;
                                effectEnd = effectIndex + 30;
                                break;
                            case 4:
                                effectIndex = 108;
                                effectEnd = effectIndex + 42;
                                break;
                            case 8:
                                effectIndex = 0;
                                effectEnd = effectIndex + 108;
                                break;
                            default:
                                break;
                        }
                    } else {
                        showEffect(4);
                    }
                    resultState = 1;
                }
            } else if (resultState == 1) {
                // Step 1 waits until the effect has ended and event 52 arrives. Level 10 goes on
                // to the text step, flagging a new record when stage 9 was won; other levels go to
                // the unlock popup.
                if (!effectPending && consumeEvent(52)) {
                    if (currentLevel2 == 10) {
                        if (currentStage == 9 && gameWon) {
                            newRecord = true;
                            recordSaved = false;
                        }
                        resultState = 5;
                        markSpriteVisible(dialogBox);
                        clearGameLayer();
                    } else {
                        resultState = 3;
                    }
                }
            } else if (resultState == 2) {
                // Reached from step 5 while a record is unsaved; a won level 10 without the bonus
                // pushes state 35 and marks the record saved.
                if (gameWon && currentLevel2 == 10 && !bonusEnabled) {
                    listReady = true;
                    recordSaved = true;
                    pushState(35);
                }
                resultState = 4;
            } else if (resultState == 3) {
                // Shows the unlock popup at 120, 320 when a win has an unlock sprite.
                if (gameWon && unlockSprite != null) {
                    popupActor = allocSlot(Unit.arrowSheet, 0, 120, 320, 2, 0, 1, true, false, -1, -1, 0);
                    updatePopup(120, 320, true);
                }
                resultState = 4;
            } else if (resultState == 4) {
                // Waits while popupShown is true, and the confirm keys hide the popup and force a
                // redraw. After that, a win without the bonus pushes state 25, and the sequence
                // goes to step 6 if a slot opened or to step 5 otherwise.
                if (!popupShown) {
                    if (gameWon && !bonusEnabled) {
                        pushState(25);
                    }
                    resultState = slotsIncreased ? 6 : 5;
                } else if (isHeld(393248)) {
                    popupShown = false;
                    markSpriteVisible(popupActor);
                    dirty2 = true;
                }
            } else if (resultState == 5) {
                // The first pass prepares the slot table and records the unlock. unlockBit is set
                // only when it was clear and the win neither opened a slot nor set a record. Event
                // 66 is queued on level 10 only if the bit is still clear after that.
                if (resultIndex == -1) {
                    initSlotTable();
                    if (gameWon) {
                        if (isBitSet(unlockBit)) {
                            alreadyUnlocked = true;
                        } else if (!slotsIncreased && !newRecord) {
                            alreadyUnlocked = false;
                            setBit(unlockBit);
                        }
                        queueEvent(65);
                        if (unlockBit >= 0 && !isBitSet(unlockBit) && currentLevel2 == 10) {
                            queueEvent(66);
                        }
                    } else if (playMode == 3) {
                        queueEvent(65);
                    }
                    resultIndex = 0;
                }
                // Each later pass shows the next win or lose text through the dialog fields and
                // state 20, one text per update, until the list ends or listReady is cleared.
                if (listReady && gameWon && resultIndex < winTextCount) {
                    // For a new record, the second text also sets bits 37, 45 and 52 the first
                    // time, or counts the record as saved when bit 37 was already set. listReady
                    // is cleared, so the list ends after this text.
                    if (newRecord) {
                        if (resultIndex == 1 && !recordSaved) {
                            listReady = false;
                            if (isBitSet(37)) {
                                recordSaved = true;
                            } else {
                                setBit(37);
                                setBit(45);
                                setBit(52);
                            }
                        }
                    } else if (mode == 1) {
                        if (currentStage == previousSlotCount && resultIndex == 2) {
                            flashToggle = true;
                        } else if (currentStage < previousSlotCount && resultIndex == 1) {
                            resultIndex++;
                        }
                    } else if (unlockBit >= 0 && winTextCount > 1) {
                        if (alreadyUnlocked) {
                            resultIndex++;
                        } else if (resultIndex == 1) {
                            flashToggle = true;
                        }
                    }
                    dialogTextId = winTextIds[resultIndex];
                    dialogSpriteId = winSpriteIds[resultIndex];
                    dialogFrame = winFrames[resultIndex];
                    dialogStyle = winStyles[resultIndex];
                    dialogVariants = winVariants[resultIndex];
                    pushState(20);
                    resultIndex++;
                } else if (listReady && !gameWon && resultIndex < loseTextCount) {
                    dialogTextId = loseTextIds[resultIndex];
                    dialogSpriteId = loseSpriteIds[resultIndex];
                    dialogFrame = loseFrames[resultIndex];
                    dialogStyle = loseStyles[resultIndex];
                    dialogVariants = loseVariants[resultIndex];
                    pushState(20);
                    resultIndex++;
                } else if (newRecord) {
                    resultState = recordSaved ? 7 : 2;
                } else if (slotsIncreased) {
                    unlockSprite = pendingUnlockSprite;
                    unlockFrame = pendingUnlockFrame;
                    resultState = 3;
                } else {
                    resultState = 6;
                }
            } else if (resultState == 6) {
                // Pushes state 34 when a slot opened. On a loss without an abort it sets
                // exitPending and opens menu 1612 in play mode 2, or 1613 otherwise.
                if (slotsIncreased) {
                    pushState(34);
                }
                resultState = 7;
                if (!gameWon && !abortFlag) {
                    exitPending = true;
                    openMenuSimple(playMode == 2 ? 1612 : 1613);
                }
            } else if (resultState == 7) {
                // Awards at most one achievement per result: only the first group not yet recorded
                // in counterBw is tested, so a later group waits until the earlier ones are
                // recorded.
                if (unlockBit >= 0) {
                    int step = 0;
                    long flags = bitFlags;
                    boolean complete = false;
                    achievementStep = 0;
                    // Each group of bits in bitFlags awards its achievement once
                    if ((counterBw & 0x100000) == 0) {
                        // Each test needs every bit of its group set, the masked value equal to
                        // the mask; bits 0 to 11 all set give 0xfff = 4095.
                        if ((flags & 0xfffL) == 4095L) {
                            counterBw |= 0x100000;
                            achievementStep = 1;
                            complete = true;
                        }
                    } else if ((counterBw & 0x200000) == 0) {
                        if ((flags & 0x1ff000L) == 2093056L) {
                            counterBw |= 0x200000;
                            achievementStep = 2;
                            complete = true;
                        }
                    } else if ((counterBw & 0x400000) == 0 && (flags & 0x3fe00000L) == 1071644672L) {
                        counterBw |= 0x400000;
                        achievementStep = 3;
                        complete = true;
                    }
                    // An award shows text 1621 in the centred layout.
                    if (complete) {
                        dialogTextId = 1621;
                        dialogLayout = 1;
                        pushState(20);
                    }
                }
                resultState = 9;
            } else if (resultState == 9) {
                // After a win, when isScreenTypeTwo returns true or the bonus is enabled,
                // dialogFont and confirmButton are dropped if a button is held, and state 33 is
                // pushed.
                if (gameWon && (isScreenTypeTwo() || bonusEnabled)) {
                    if (confirmButton != null) {
                        dialogFont = null;
                        confirmButton = null;
                    }
                    pushState(33);
                }
                resultState = 10;
            } else if (resultState == 10) {
                // Routes to the next state. A won level 10 in play mode 2 goes to 29 after stage 9
                // and to 31 otherwise. An abandoned game clears the pools, reloads currentSeq and
                // goes to 6. Play modes 4 and 3 go to 13 and 9, and everything else goes to 30.
                if (gameWon && playMode == 2 && currentLevel2 == 10) {
                    if (currentStage == 9) {
                        enterState(29);
                    } else {
                        enterState(31);
                    }
                } else if (abortFlag) {
                    clearSpritePool();
                    Unit.resetAll();
                    loadSequence(currentSeq);
                    enterState(6);
                } else if (playMode == 4) {
                    enterState(13);
                } else if (playMode == 3) {
                    enterState(9);
                } else {
                    if (gameWon) {
                        // A win sets hasSavePoint when the previous rank was at most 1, and
                        // goodRun when it raised the rank.
                        if (previousRank <= 1) {
                            hasSavePoint = true;
                        } else if (rankTier > previousRank) {
                            goodRun = true;
                        }
                    }
                    enterState(30);
                }
            }
        } else if (event == 3) {
            // The scene is painted only before step 9, while a pending effect plays at every step.
            if (resultState < 9) {
                drawScene();
                if (popupShown) {
                    drawScores(graphics, -1, 1605);
                }
            }
            if (effectPending) {
                playQueuedEffect();
            }
        } else if (event == 0) {
            // Entering resets the step and sets the text index to -1, so that step 5 runs its
            // first pass; the record and effect flags are cleared too.
            resultState = 0;
            resultIndex = -1;
            effectPending = false;
            confirmPending = false;
            newRecord = false;
        } else if (event == 1) {
            // resetGame2 runs on leaving unless the game was abandoned, in which case step 10's
            // abort route clears the pools and reloads the sequence instead.
            if (!abortFlag) {
                resetGame2();
            }
        }
    }

}
