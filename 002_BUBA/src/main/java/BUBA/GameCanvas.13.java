/*
 * Runs two screens of a MIDP canvas game from shared static state: a level-select grid and an
 * end-of-run results screen. Each screen has a handler that takes a phase code: 0 sets the screen
 * up, 2 runs one update tick of input and events, and 3 draws; the grid also uses 1 to drop its
 * sprites and 5 to draw a score strip. The grid lays out 11 or 15 cells in rows of five, centred
 * on a 240-pixel width. computeUnlocks reads per-stage packed results to decide which cells are
 * open and which were just opened. Newly opened cells play a staged intro (runIntro) whose steps
 * advance when consumeEvent reports the same numbers, 57, 62 and 63, that were passed as the last
 * argument to allocSlot, so setup must run before update and draw, which share flags such as
 * dirty, dirty2, animPhase and inGame.
 */
package BUBA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import jukebox.cMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static cMIDlet midlet;
    public static Graphics graphics;
    public static boolean running = true;
    public static int elapsedTicks;
    public static int bonusPoints;
    public static Sprite[] sprites = new Sprite[3];
    public static int scrollY2;
    public static int combo;
    public static Graphics backBuffer;
    public static int currentLayer;
    /**
     * Requests a full grid redraw; after it is done, phase 3 raises dirty so the cursor cells and
     * caption are painted on top.
     */
    public static boolean dirty2;
    /**
     * Index into the per-stage tables bitMasks, levelKinds, levelGridB and levelGridC; bonus mode
     * forces it to 10, so those tables need 11 entries.
     */
    public static int currentStage;
    /**
     * Cell index of the level last confirmed; it places the save-point and rank markers and picks
     * which neighbouring cells are repainted around them.
     */
    public static int currentLevel2;
    public static int levelParam;
    public static int ammo;
    public static int currentSeq;
    public static int animFrame3;
    public static int cameraX3;
    public static int xPos;
    public static Sprite menuSprite;
    public static int cameraWidth;
    public static boolean active;
    static byte[] byteBuffer = new byte[2048];
    public static int angleStep;
    public static int bulletX;
    public static int bannerX;
    static int[] bossBufA = new int[50];
    static int[] bossBufB = new int[50];
    static int[] bossAnimIds = new int[50];
    static int[] bossBufC = new int[50];
    public static int animFrame2;
    public static int angleVelocity;
    public static int animDelay;
    public static int animCount;
    public static int animTotal;
    public static Actor activeBullet;
    static byte[] codeBuffer = new byte[21];
    static Actor[] bullets = new Actor[10];
    public static boolean bonusMode;
    public static Sprite background;
    public static Actor exitButton;
    public static int lastSlot;
    static int[] bgColor = new int[2];
    static int[] frameHeight = new int[2];
    static int[] colWidth = new int[2];
    static int[] downFrame = new int[2];
    public static int counterBs;
    public static int counterBt;
    public static int counterBu;
    public static int counterBv;
    /**
     * One long per stage holding a 4-bit result per cell, cell c in bits 4c to 4c+3;
     * computeUnlocks tests them five cells at a time.
     */
    static long[] bitMasks = new long[11];
    /**
     * Reveal flags: in normal mode bit 2*stage records that row 1 was revealed and bit 2*stage+1
     * that row 2 was; in bonus mode (stage 10) bits 20, 21 and 22 gate how many cells are open.
     */
    public static int counterBw;
    /**
     * Per-stage banner id that setup draws in normal mode.
     */
    static short[] levelKinds = new short[11];
    /**
     * Per-stage, per-cell text block id shown in the caption under the grid for unlocked cells.
     */
    static short[][] levelGridB = new short[11][15];
    /**
     * Per-stage, per-cell helpSprite frame drawn inside each cell as its icon.
     */
    static short[][] levelGridC = new short[11][15];
    public static int bossId;
    public static int bossTimer2;
    public static byte bossState;
    /**
     * The shown code maps the values 2, 4 and 8 to cup frames 0, 1 and 2 on the results screen,
     * and through 5 - (rankTier >> 2) to marker frames 5, 4 and 3.
     */
    public static int rankTier;
    public static int maxUpgrade;
    public static Sprite overlaySprite;
    /**
     * Cell count for the current mode: 11 in normal mode and 15 in bonus mode; it drives
     * cellsInRow and every cursor bound.
     */
    public static int cellCount;
    public static int rowTotal;
    /**
     * Same as cellCount after setup; computeUnlocks uses it as the value meaning every cell is
     * open.
     */
    public static int maxCells;
    /**
     * Sheet for all grid frames (cells, icons, result marks, badges, markers); loaded from id 56
     * only when null and cleared in phase 1.
     */
    public static Sprite helpSprite;
    /**
     * Cursor cell; setup starts it at the first cell whose result is not above 1.
     */
    public static int selectedCell;
    /**
     * Cell the cursor left on its last real move; it is repainted with selectedCell to erase the
     * old highlight, and it is the target when moving up from the last cell.
     */
    public static int prevCell;
    /**
     * Requests a repaint of the two cursor cells and the caption only; it is cheaper than dirty2.
     */
    public static boolean dirty;
    /**
     * True while the unlock intro runs; it blocks cursor input and makes isCellAnimating report
     * the newly opened cells.
     */
    public static boolean inGame;
    /**
     * Number of open cells: indices below it are selectable and drawn as unlocked.
     */
    public static int uiSaveSlot;
    /**
     * First newly opened cell, so [firstVisible, uiSaveSlot) is the range the intro reveals; it
     * equals uiSaveSlot when nothing is new.
     */
    public static int firstVisible = 0;
    /**
     * Shared step counter: it counts 0 to 14 as an intro delay, holds runIntro steps 15 to 18, and
     * sets the wipe square size (animPhase * 2 pixels) during clearing and pausing.
     */
    public static int animPhase;
    /**
     * Number of row actors already spawned by runIntro step 17; it runs from 0 up to rowLength.
     */
    public static int counterTicks;
    /**
     * Set by event 62; while true, phase 3 shows the icons of the new cells, one more cell per
     * frame.
     */
    public static boolean revealing;
    /**
     * Count of newly opened cells in the row being revealed, taken as cellsInRow of firstVisible's
     * row; 1 means the lone final cell.
     */
    public static int rowLength;
    /**
     * While set at setup, an overlay marker is spawned at currentLevel2, and phase 3 repaints the
     * cells around it every frame.
     */
    public static boolean hasSavePoint;
    /**
     * Set when a rank marker is spawned at currentLevel2; the next setup turns it into
     * hasSavePoint.
     */
    public static boolean goodRun;
    /**
     * Plays the wipe, flash and shake sequence that ends a bonus stage and then starts its intro.
     */
    public static boolean clearing;
    /**
     * Flash countdown for the clearing sequence, armed at 6.
     */
    public static int dialogTimer;
    public static boolean pausing;
    /**
     * Index of the last new cell whose icon is shown during the reveal, relative to firstVisible.
     */
    public static int revealIndex;
    /**
     * Set when a single final cell opens while a save point is pending; that cell stays hidden and
     * input is blocked until event 63 starts clearing.
     */
    public static boolean bonusStage;
    /**
     * Selects bonus mode: 15 cells on stage slot 10, unlocks taken from counterBw bits, and a
     * bossId choice at setup.
     */
    public static boolean bonusEnabled;
    /**
     * One-shot request read by computeUnlocks in bonus mode to reveal row 1, 2 or 3; it is reset
     * to 0 once used.
     */
    public static int pendingMode;
    /**
     * Raised to 1, 2 or 3 as bossId 1618, 1619 or 1620 is chosen, so that bossId 1619 and 1620 are
     * not picked again at the same unlock level.
     */
    public static int progress;
    public static Sprite fadeSprite = null;
    /**
     * Results slots drawn so far, 0 to 11; at 11 the results are complete.
     */
    public static int introFrame;
    /**
     * Frames left before the next results slot is drawn.
     */
    public static int introDelay;
    /**
     * Set by the skip key so the next draw shows all remaining results slots at once.
     */
    public static boolean hideLocked;
    /**
     * Row offset for the cup's y position: y = 75 + (5 - cupIndex) * 22 - 2.
     */
    public static int cupIndex;
    /**
     * Shake frames left in the clearing sequence, armed at 15.
     */
    public static int dialogFrames;

    /**
     * Grid screen handler: 2 handles events and keys, 3 redraws, 0 builds the screen, 1 drops its
     * sprites and 5 draws the score strip; any other phase value does nothing.
     */
    private static void runPhase(int dt)
    {
        switch(dt)
        {
            case 2:
            {
                    updateAllActors();

                    // Event 63 is the number given to the rank and overlay markers; each time it
                    // fires the state toggles, either clearing the save point (and starting
                    // clearing in a bonus stage) or spawning a new rank marker.
                    if(consumeEvent(63))
                    {
                            if(goodRun)
                            {
                                    hasSavePoint = false;
                                    goodRun = false;

                                    if(bonusStage)
                                    {
                                            clearing = true;
                                    }
                            }

                            else
                            {
                                    int i = currentLevel2;
                                    // Marker frame is 5 - (rankTier >> 2): rankTier 2 gives frame
                                    // 5, 4 gives 4 and 8 gives 3.
                                    allocSlot(helpSprite, 0, cellX(i), cellY(i), 5 - (rankTier >> 2), 0, 1, true, false, -1, -1, 63);
                                    goodRun = true;
                            }
                    }

                    // While the intro runs, cursor keys are ignored and every path returns.
                    if(inGame)
                    {
                            // animPhase counts 0..14 as a 15-tick delay; at 15 runIntro spawns the
                            // badge actor and moves to step 16.
                            if(animPhase < 15)
                            {
                                    animPhase++;
                                    return;
                            }

                            else if(animPhase == 15)
                            {
                                    runIntro();
                                    return;
                            }

                            // In step 17, one row actor is spawned per tick until counterTicks
                            // reaches rowLength; the first actor (counterTicks 0) comes from the
                            // event-57 call below.
                            if(counterTicks > 0 && counterTicks <= rowLength - 1)
                            {
                                    runIntro();
                            }

                            // 62 is the number on the first row actor and starts the icon reveal;
                            // 57 is on the step-15 and step-16 actors and the last row actor, and
                            // advances runIntro one step.
                            if(consumeEvent(62))
                            {
                                    revealing = true;
                                    return;
                            }
                            else if(consumeEvent(57))
                            {
                                    runIntro();
                            }
                            return;
                    }

                    // While the reverse wipe plays, a full redraw is forced every tick so phase 3
                    // keeps stepping animPhase down.
                    if(pausing)
                    {
                            dirty2 = true;
                            return;
                    }

                    // A bonus stage waiting for event 63 takes no cursor input.
                    if(!bonusStage)
                    {
                            // Only one direction is taken per tick, in this order: moveCursor(0,
                            // -1) moves up a row, (0, 1) down, (-1, 0) left and (1, 0) right.
                            if(isHeld(1028))
                            {
                                    moveCursor(0, -1);
                            }
                            else if(isHeld(4352))
                            {
                                    moveCursor(0, 1);
                            }
                            else if(isHeld(2064))
                            {
                                    moveCursor(-1, 0);
                            }
                            else if(isHeld(8256))
                            {
                                    moveCursor(1, 0);
                            }

                            // Confirming does nothing while no cell is open; otherwise it records
                            // the chosen cell, empties the reveal range and enters state 5.
                            if(isHeld(393248) && uiSaveSlot != 0)
                            {
                                    currentLevel2 = selectedCell;
                                    firstVisible = uiSaveSlot;
                                    enterState(5);
                            }

                            // The last key mask leaves the grid, to state 9 in bonus mode and to
                            // state 31 otherwise.
                            if(!isHeld(65536))
                            {
                                    return;
                            }

                            if(bonusEnabled)
                            {
                                    enterState(9);
                                    return;
                            }
                            enterState(31);
                    }
            }
            return;

            case 3:
            {
                // Full redraw: a single-cell reveal repaints only its panel on black; otherwise
                // every open cell is drawn with its result mark and then the row badges.
                if(dirty2)
                {
                        if(inGame && (rowLength == 1))
                        {
                                resetClip();

                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);

                                drawPanel(graphics, 2);
                        }

                        else
                        {
                                clipFull();

                                for(int i = 0; i < uiSaveSlot; i++)
                                {
                                        drawCell(i);
                                }

                                for(int i = 0; i < uiSaveSlot; i++)
                                {
                                        drawStars(i);
                                }

                                drawCellBadges();
                        }

                        dirty = true;
                        dirty2 = false;
                }

                if(clearing)
                {
                        // Wipe squares grow by 2 pixels per frame while animPhase is 0..5; at
                        // animPhase 6 (12-pixel squares) the flash timer is armed, and once it
                        // reaches 0 the shake counter is armed.
                        int i = animPhase * 2;
                        int j;

                        if((j = i) < 12)
                        {
                                drawTransitionWipe();
                                animPhase++;
                        }

                        else if(j == 12)
                        {
                                dialogTimer = 6;
                                animPhase++;
                        }

                        else if(dialogTimer == 0)
                        {
                                dialogFrames = 15;
                        }

                        resetClip();

                        // Flashes the screen white and black while the timer counts down.
                        if(--dialogTimer >= 0)
                        {
                                // Trace: armed at 6, the pre-decrement gives 5, 4, 3, 2, 1, 0 on
                                // six frames, so odd values draw black and even ones white, ending
                                // on white; the next frame arms dialogFrames and drops the timer
                                // to -1.
                                if((dialogTimer & 1) == 0)
                                {
                                        graphics.setColor(16777215);
                                        graphics.fillRect(0, 0, 240, 320);
                                }

                                else
                                {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 240, 320);

                                        drawPanel(graphics, 2);
                                        drawCellBadges();
                                }
                        }

                        else
                        {
                                // Fifteen frames of shakeScreen on black; on the last one the
                                // intro is entered directly at step 15, so the badge actor spawns
                                // without the 15-tick delay.
                                if(dialogFrames > 0)
                                {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 240, 320);

                                        shakeScreen();

                                        if(--dialogFrames == 0)
                                        {
                                                clearing = false;
                                                bonusStage = false;
                                                inGame = true;
                                                animPhase = 15;
                                                runIntro();
                                        }
                                }

                                drawPanel(graphics, 2);
                                drawCellBadges();
                        }
                }

                // Repaints both the new and the old cursor cells, which moves the highlight frame
                // off prevCell.
                if(dirty)
                {
                        if(uiSaveSlot != 0)
                        {
                                drawCell(selectedCell);
                                drawCell(prevCell);

                                drawStars(selectedCell);
                                drawStars(prevCell);

                                // Caption under the grid: the cell's name block, a two-byte
                                // separator, then block 2101 for a locked cell or the cell's
                                // levelGridB block, centred at x 120, y 280.
                                if(!inGame && !bonusStage)
                                {
                                        clearArea(graphics, 0, 268, 240, 24);
                                        Sprite k;
                                        (k = sprites[0]).textSpacing = 0;
                                        byte[][] l;
                                        (l = new byte[3][])[0] = getCachedBlock(1573 + selectedCell);
                                        l[1] = new byte[]{
                                                58, 32
                                        };
                                        l[2] = (isOutOfRange(selectedCell)) ? getCachedBlock(2101) : getCachedBlock
                                                        (levelGridB[currentStage][selectedCell]);
                                        k.drawText(graphics, concatBytes(l), 120, 280, 3);
                                }
                        }

                        dirty = false;

                        // Reverse wipe after a single-cell intro: it starts at animPhase 6 (solid
                        // 12-pixel squares), shrinks by one step per frame until it passes 0, then
                        // repaints the selected cell and ends pausing.
                        if(pausing)
                        {
                                graphics.setColor(0);
                                drawTransitionWipe();
                                drawPanel(graphics, 2);
                                drawCell(selectedCell);

                                if(--animPhase < 0)
                                {
                                        animPhase = 0;
                                        pausing = false;
                                        drawCell(selectedCell);
                                }
                        }
                }

                if(inGame)
                {
                        // Before any row actor exists, a lone new cell gets a black box sized to
                        // its panel, e.g. width 42 + 20 = 62 at x 120 - 31 - 3 = 86, y rowY(2) -
                        // 10 = 194, with the panel redrawn over it.
                        if(counterTicks == 0)
                        {
                                if(!goodRun)
                                {
                                        applyActorOffsets(1);
                                }

                                if(rowLength == 1)
                                {
                                        resetClip();

                                        graphics.setColor(0);

                                        int i = rowWidth(2) + 10 + 10;
                                        int j = 120 - (i >> 1) - 3;
                                        int k = rowY(2) - 5 - 5;

                                        graphics.fillRect(j, k, i, 64);

                                        drawPanel(graphics, 2);
                                }

                                if(animPhase == 16)
                                {
                                        drawSelectionMarker();
                                }
                        }
                        else if(inGame)
                        {
                                // Once spawning has begun, every new cell shows its frame; during
                                // the reveal, icons are drawn from firstVisible up to firstVisible
                                // + revealIndex.
                                for(int i = firstVisible; i < uiSaveSlot; i++)
                                {
                                        drawCellFrame(i, cellX(i), cellY(i));
                                }

                                if(revealing)
                                {
                                        for(int i = firstVisible; i <= (firstVisible + revealIndex); i++)
                                        {
                                                int j = cellX(i);
                                                int k = cellY(i);

                                                short l = levelGridC[currentStage][i];

                                                helpSprite.drawFrame(graphics, l, j, k);
                                        }

                                        // revealIndex stops at rowLength - 1, so the loop never
                                        // goes past the last new cell.
                                        if(revealIndex < rowLength - 1)
                                        {
                                                revealIndex++;
                                        }
                                }
                        }
                }

                // Repaints currentLevel2 and its neighbours without passing the end of its row:
                // level 7 repaints 6..8, level 4 repaints 3..4 and level 0 repaints 0..1.
                if(hasSavePoint)
                {
                        applyActorOffsets(0);

                        int i = currentLevel2 == 0 ? 0 : currentLevel2 - 1;
                        int j = cellsInRow(currentLevel2 / 5);
                        int k = (currentLevel2 + 1) % j == 0 ? currentLevel2 + 1 : currentLevel2 + 2;

                        for(int m = i; m < k; m++)
                        {
                                drawCell(m);
                                drawStars(m);
                        }
                }

                refreshAllGroups();

                return;
            }

            case 0:

                        popState();
                        clearSpritePool();
                        setBackBuffer(5);
                        currentLayer = -1;

                        // Bonus mode uses stage slot 10 with 15 cells; normal mode uses 11 cells,
                        // so its third row holds only one cell.
                        if(bonusEnabled)
                        {
                                maxCells = cellCount = 15;
                                currentStage = 10;
                                drawBanner(backBuffer, 2054);
                        }

                        else
                        {
                                maxCells = cellCount = 11;
                                drawBanner(backBuffer, levelKinds[currentStage]);
                        }

                        // Row count rounded up: 11 cells and 15 cells both give 3.
                        rowTotal = cellCount % 5 == 0 ? cellCount / 5 : cellCount / 5 + 1;

                        for(int i = 0; i < rowTotal; i++)
                        {
                                drawPanel(backBuffer, i);
                        }

                        if(helpSprite == null)
                        {
                                helpSprite = loadSpriteUncached(56);
                        }

                        selectedCell = 0;

                        // Places the cursor on the first cell whose result is not above 1, falling
                        // back to 0 when the scan runs past the end.
                        while(getNibble(currentStage, selectedCell) > 1 && selectedCell < cellCount)
                        {
                                selectedCell++;
                        }

                        if(selectedCell >= cellCount)
                        {
                                selectedCell = 0;
                        }

                        prevCell = selectedCell;

                        // The unlock range must be known before the intro decision below, which
                        // reads firstVisible and uiSaveSlot.
                        computeUnlocks();
                        animPhase = 0;
                        counterTicks = 0;
                        revealIndex = 0;
                        dialogFrames = 0;
                        dialogTimer = 0;
                        pausing = false;
                        bonusStage = false;

                        // A pending save point restores its overlay marker at the chosen cell;
                        // otherwise a good run becomes a save point and gets the rank marker.
                        if(hasSavePoint)
                        {
                                int i = currentLevel2;

                                overlaySprite = loadSpriteUncached(53);
                                allocSlot(overlaySprite, 0, cellX(i), cellY(i), 0, 0, 1, true, false, -1, -1, 63);
                        }

                        else if(goodRun)
                        {
                                hasSavePoint = true;

                                int i = currentLevel2;
                                allocSlot(helpSprite, 0, cellX(i), cellY(i), 5 - (rankTier >> 2), 0, 1, true, false, -1, -1, 63);
                        }

                        // When something is new, a multi-cell row sets inGame so that update ticks
                        // count toward the intro (runIntro does nothing at animPhase 0), while a
                        // lone final cell waits and is flagged as a bonus stage if a save point is
                        // pending.
                        if(uiSaveSlot > firstVisible)
                        {
                                revealing = false;
                                rowLength = cellsInRow(rowOf(firstVisible));

                                if(rowLength == 1)
                                {
                                        if(hasSavePoint)
                                        {
                                                bonusStage = true;
                                        }
                                }

                                else
                                {
                                        clearing = false;
                                        inGame = true;
                                        runIntro();
                                }
                        }

                        // Bonus mode keeps the cursor inside the open range, then picks bossId by
                        // how many cells are open; progress ends at bossId - 1618 + 1, so 1618
                        // gives 1, 1619 gives 2 and 1620 gives 3.
                        if(bonusEnabled)
                        {
                                if(selectedCell >= uiSaveSlot)
                                {
                                        selectedCell = prevCell = uiSaveSlot - 1;
                                }

                                bossId = -1;

                                if(uiSaveSlot == 10 && progress <= 2)
                                {
                                        bossId = 1620;
                                }

                                else if(uiSaveSlot == 5 && progress <= 1)
                                {
                                        bossId = 1619;
                                        progress = 2;
                                }

                                else if(uiSaveSlot == 0)
                                {
                                        bossId = 1618;
                                        progress = 1;
                                }

                                if(bossId != -1)
                                {
                                        bossTimer2 = -1;
                                        bossState = 1;
                                        pushState(20);
                                        progress = bossId - 1618 + 1;
                                        return;
                                }
                        }

            return;

            case 1:

                // Drops the grid sprites and clears both save-point flags so the next setup starts
                // fresh.
                helpSprite = null;
                overlaySprite = null;
                hasSavePoint = false;
                goodRun = false;

            return;

            case 5:

            // The second block, 1588, is drawn only when at least one cell is open.
            drawScores(backBuffer, 1594, (uiSaveSlot == 0) ? -1 : 1588);

            return;
        }
    }

    /**
     * Backing panel 5 pixels wider than the row on each side and 54 pixels tall; a 5-cell row is
     * 228 wide at x 6, and row 0 sits at y 75.
     */
    private static void drawPanel(Graphics g, int i)
    {
        int j = rowWidth(i) + 10;

        fillPanel(g, 120 - j / 2, rowY(i) - 5, j, 54);
    }

    /**
     * Draws the marker at the badge of the row being revealed: row 2 when cell 10 is animating
     * (frame 26 for a full row, 20 for a short one), otherwise row 1 if cell 5 is animating,
     * otherwise row 0.
     */
    private static void drawSelectionMarker()
    {
        int i = cellX(2);

        if(isCellAnimating(10))
        {
                int j;

                if(cellsInRow(2) == 5)
                {
                        j = 26;
                }

                else
                {
                        j = 20;
                }

                int k = cellY(12);

                helpSprite.drawFrame(graphics, j, i, k);
        }

        else
        {
                int j = cellY(2 + (isCellAnimating(5) ? 5 : 0));

                helpSprite.drawFrame(graphics, 26, i, j);
        }
    }

    /**
     * Skips cells the intro is revealing and, in a bonus stage, the final cell, so their actors
     * are not painted over; otherwise it draws the frame and then the icon.
     */
    private static void drawCell(int i)
    {
        int j = cellX(i);
        int k = cellY(i);

        if(isCellAnimating(i) || bonusStage && i == cellCount - 1)
        {
                return;
        }

        drawCellFrame(i, j, k);

        short l = levelGridC[currentStage][i];

        helpSprite.drawFrame(graphics, l, j, k);
    }

    /**
     * Frame 1 highlights the cursor cell only when the player can move it; other cells use frame 0
     * when their result is above 1 and frame 20 otherwise.
     */
    private static void drawCellFrame(int i, int j, int k)
    {
        int l;

        if(i == selectedCell && !inGame && !pausing)
        {
                l = 1;
        }

        else
        {
                l = (getNibble(currentStage, i) > 1) ? 0 : 20;
        }

        helpSprite.drawFrame(graphics, l, j, k);
    }

    /**
     * Draws frames 26 and 18 at x 120 over each row badge that is still locked or being revealed:
     * row 0 when nothing is open, row 1 up to 5 open cells, and row 2 up to 10 open cells or in a
     * bonus stage.
     */
    private static void drawCellBadges()
    {
        int i = cellX(2);

        if(uiSaveSlot == 0 || isCellAnimating(0))
        {
                int j = cellY(2);

                helpSprite.drawFrame(graphics, 26, i, j);
                helpSprite.drawFrame(graphics, 18, i, j);
        }

        if(uiSaveSlot <= 5 || isCellAnimating(5))
        {
                int j = cellY(2 + 5);

                helpSprite.drawFrame(graphics, 26, i, j);
                helpSprite.drawFrame(graphics, 18, i, j);
        }

        if(uiSaveSlot <= 10 || isCellAnimating(10) || bonusStage)
        {
                int j;

                if(cellsInRow(2) == 5)
                {
                        j = 26;
                }

                else
                {
                        j = 20;
                }

                int k = cellY(12);

                helpSprite.drawFrame(graphics, j, i, k);
                helpSprite.drawFrame(graphics, 18, i, k);
        }
    }

    /**
     * Advances the intro one step per call, from animPhase 15 to 18, spawning actors at the badge
     * of the row being revealed; other animPhase values do nothing.
     */
    private static void runIntro()
    {
        int i = cellX(2);
        int k;
        int l;

        // When every cell is open, the third row is being revealed: the badge is at row 2 with
        // frame 1 for a full row and 2 for a single cell; otherwise it is at row 1 or row 0.
        if(uiSaveSlot == maxCells)
        {
                int m = cellsInRow(2);

                k = cellY(12);

                if(m == 5)
                {
                        l = 1;
                }

                else
                {
                        l = 2;
                }
        }

        else
        {
                k = cellY(2 + (isCellAnimating(5) ? 5 : 0));
                l = 1;
        }

        switch(animPhase)
        {
                case 15:

                        showLabel(allocSlot(fetchSprite(73), 0, i, k, 0, 1, 1, true, false, -1, -1, 57), 57);
                        animPhase++;
                        return;

                case 16:

                        showLabel(allocSlot(helpSprite, 0, i, k, l, 1, 1, true, false, -1, -1, 57), 57);
                        animPhase++;
                        return;

                case 17:
                {
                        // One actor per call, placed left to right from selectedCell on the badge
                        // row; only the last gets event 57 and only the first is labelled 62, e.g.
                        // with rowLength 5 the actor at counterTicks 4 carries 57.
                        int count = rowLength;
                        int event = (counterTicks == count - 1) ? 57 : 0;

                        int x = cellX(selectedCell + counterTicks);
                        Actor actor = allocSlot(helpSprite, 0, x, k, 0, 1, 1, true, false, -1, -1, event);

                        if(counterTicks == 0)
                        {
                                showLabel(actor, 62);
                        }

                        if(++counterTicks == count)
                        {
                                animPhase++;
                        }

                        return;
                }

                // Ends the intro and forces a full redraw; a single-cell reveal then plays the
                // reverse wipe starting at animPhase 6.
                case 18:

                        inGame = false;
                        dirty2 = true;

                        if(rowLength == 1)
                        {
                                animPhase = 6;
                                pausing = true;
                        }

                        break;
        }
    }

    /**
     * Draws a result mark only on cells whose value is above 1: values 2, 4 and 8 pick frames 14,
     * 13 and 12, and any other value picks frame 17.
     */
    private static void drawStars(int i)
    {
        int j;

        if((j = getNibble(currentStage, i)) > 1)
        {
                int k = 17;
                int l = cellX(i);
                int m = cellY(i);

                switch(j)
                {
                        case 2:

                                k = 14;

                                break;

                        case 4:

                                k = 13;

                                break;

                        case 8:

                                k = 12;

                                break;
                }

                helpSprite.drawFrame(graphics, k, l, m);
        }
    }

    /**
     * Cells are numbered row by row in rows of five: cell 7 is row 1, column 2.
     */
    private static int rowOf(int i)
    {
        return i / 5;
    }

    private static int colOf(int i)
    {
        return i % 5;
    }

    /**
     * Centres each row: the start x is 120 minus half the row width, then 44 pixels per column
     * plus 21 to the cell centre. With 11 cells, cell 7 gives 11 + 88 + 21 = 120 and the lone cell
     * 10 gives 99 + 21 = 120.
     */
    private static int cellX(int i)
    {
        int j;

        return (j = 120 - rowWidth(rowOf(i)) / 2) + colOf(i) * 44 + 21;
    }

    /**
     * Cell centre y lies 22 below the row top, so rows 0, 1 and 2 give 102, 164 and 226.
     */
    private static int cellY(int i)
    {
        int j = rowOf(i);

        return rowY(j) + 22;
    }

    /**
     * Rows are 62 pixels apart, starting at y 80.
     */
    private static int rowY(int i)
    {
        return 80 + i * 62;
    }

    /**
     * Cells are 42 pixels wide with 2-pixel gaps: 5 cells give 218 and 1 cell gives 42.
     */
    private static int rowWidth(int i)
    {
        int j;

        return (j = cellsInRow(i)) * 42 + (j - 1) * 2;
    }

    /**
     * Every row but the last holds 5 cells and the last holds the rest: with 11 cells row 2 holds
     * 1, with 15 it holds 5; rows past the last give zero or negative counts.
     */
    private static int cellsInRow(int i)
    {
        if((i + 1) * 5 < cellCount)
        {
                return 5;
        }

        return cellCount - i * 5;
    }

    /**
     * Left and right move by one and up and down by five, and the move is then checked. It stands
     * only below uiSaveSlot, or anywhere once every cell is open, and never below 0. E.g. with
     * uiSaveSlot 5, pressing down from cell 3 gives 8, which is reverted to 3.
     */
    private static void moveCursor(int i, int j)
    {
        int k = selectedCell;

        if(i > 0)
        {
                selectedCell++;
        }

        else if(i < 0)
        {
                selectedCell--;
        }

        if(j > 0)
        {
                selectedCell += 5;
        }

        else if(j < 0)
        {
                // In normal mode, moving up from the last cell returns to the cell the cursor came
                // from instead of going back five: reaching 10 by a clamped move from 8 and
                // pressing up returns to 8.
                if(selectedCell == cellCount - 1 && !bonusEnabled && selectedCell != prevCell)
                {
                        selectedCell = prevCell;
                }

                else
                {
                        selectedCell -= 5;
                }
        }

        if((selectedCell < uiSaveSlot || uiSaveSlot == cellCount) && selectedCell >= 0)
        {
                // Past the end with every cell open, normal mode clamps to the last cell (8 down
                // gives 13, clamped to 10) and bonus mode reverts the move.
                if(selectedCell >= cellCount)
                {
                        if(!bonusEnabled)
                        {
                                selectedCell = cellCount - 1;
                        }

                        else
                        {
                                selectedCell = k;
                        }
                }
        }

        else
        {
                selectedCell = k;
        }

        // prevCell and dirty change only on a real move, so a blocked press causes no repaint.
        if(selectedCell != k)
        {
                prevCell = k;
                dirty = true;
        }
    }

    private static boolean isOutOfRange(int i)
    {
        if(i >= uiSaveSlot)
        {
                return true;
        }

        return false;
    }

    /**
     * Sets uiSaveSlot (cells open) and firstVisible (start of the newly opened run); leaving them
     * equal means there is nothing to reveal.
     */
    private static void computeUnlocks()
    {
        int i = currentStage << 1;

        // A pending bonus request reveals cells 0..4, 5..9 or 10 to the end and is consumed;
        // without one, counterBw bits i, i+1 and i+2 open 0, 5, 10 or all cells, with nothing to
        // reveal.
        if(bonusEnabled)
        {
                if(pendingMode != 0)
                {
                        if(pendingMode == 1)
                        {
                                firstVisible = 0;
                                uiSaveSlot = 5;
                        }

                        else if(pendingMode == 2)
                        {
                                firstVisible = 5;
                                uiSaveSlot = 10;
                        }

                        else
                        {
                                firstVisible = 10;
                                uiSaveSlot = maxCells;
                        }

                        pendingMode = 0;
                        return;
                }

                if((counterBw & 1 << i) == 0)
                {
                        uiSaveSlot = 0;
                }

                else if((counterBw & 1 << i + 1) == 0)
                {
                        uiSaveSlot = 5;
                }

                else if((counterBw & 1 << i + 2) == 0)
                {
                        uiSaveSlot = 10;
                }

                else
                {
                        uiSaveSlot = maxCells;
                }

                firstVisible = uiSaveSlot;
                return;
        }

        // Each level keeps a 4-bit result; a set bit among bits 1-3 means the level is finished.
        long l;

        // All five row-0 results (bits 0..19) must have a bit among 1..3 set before row 1 can
        // open; otherwise only the first five cells are open.
        if(((l = bitMasks[currentStage]) >> 0 & 0xEL) != 0L && (l >> 4 & 0xEL) != 0L && (l >> 8 & 0xEL) != 0L
                        && (l >> 12 & 0xEL) != 0L && (l >> 16 & 0xEL) != 0L)
        {
                // The first time row 0 completes, while row 1 is untouched and bit 2*stage is
                // unset, cells 5..9 are revealed and the bit is recorded so the reveal plays once.
                if((l >> 20 & 0xFL) == 0L && (l >> 24 & 0xFL) == 0L && (l >> 28 & 0xFL) == 0L && (l >> 32 & 0xFL) == 0L
                                && (l >> 36 & 0xFL) == 0L && (counterBw & 1 << i) == 0)
                {
                        firstVisible = 5;
                        uiSaveSlot = 10;
                        counterBw |= 1 << i;
                        return;
                }

                // With row 1 also complete, the third row is revealed once under bit 2*stage+1 if
                // it is untouched; otherwise every cell opens with no reveal.
                if((l >> 20 & 0xEL) != 0L && (l >> 24 & 0xEL) != 0L && (l >> 28 & 0xEL) != 0L && (l >> 32 & 0xEL) != 0L
                                && (l >> 36 & 0xEL) != 0L)
                {
                        if((l >> 40 & 0xFL) == 0L && (l >> 44 & 0xFL) == 0L && (l >> 48 & 0xFL) == 0L
                                        && (l >> 52 & 0xFL) == 0L && (l >> 56 & 0xFL) == 0L && (counterBw & 1 << i + 1) == 0)
                        {
                                firstVisible = 10;
                                uiSaveSlot = maxCells;
                                counterBw |= 1 << i + 1;
                                return;
                        }

                        firstVisible = maxCells;
                        uiSaveSlot = maxCells;
                        return;
                }

                // Row 1 is not complete yet: ten cells open and nothing new.
                firstVisible = 10;
                uiSaveSlot = 10;
                return;
        }

        // Row 0 is not complete: only the first row is open.
        firstVisible = 5;
        uiSaveSlot = 5;
    }

    /**
     * True only while the intro runs, for cells in the newly opened range.
     */
    private static boolean isCellAnimating(int i)
    {
        if(i >= firstVisible && i < uiSaveSlot && inGame)
        {
                return true;
        }

        return false;
    }

    /**
     * Covers the screen in the current colour with squares on a 12-pixel pitch, each animPhase * 2
     * pixels wide and offset by 6 - animPhase to stay centred: animPhase 3 draws 6-pixel squares
     * from (3, 3), and animPhase 6 tiles solidly. The 21 by 27 grid reaches 252 by 324, past the
     * 240 by 320 area.
     */
    private static void drawTransitionWipe()
    {
        int i = animPhase * 2;
        int j;
        int k = j = 6 - (i >> 1);
        int l = 0;

        while(l <= 20)
        {
                int m = j;
                int n = 0;

                while(n <= 26)
                {
                        graphics.fillRect(k, m, i, i);

                        m += 12;
                        n++;
                }

                l++;
                k += 12;
        }
    }

    /**
     * Results screen handler: 0 sets it up, 2 handles the skip or exit key and updates actors, and
     * 3 draws the eleven results slots one at a time.
     */
    private static void handleEndState(int dt)
    {
        if(dt == 2)
        {
                // A press while slots are still appearing skips to the end; a press after all 11
                // are shown redraws sprite 54 into the back buffer and leaves the screen.
                if(isHeld(393248))
                {
                        if(introFrame < 11)
                        {
                                hideLocked = true;
                                dirty2 = true;
                        }

                        else
                        {
                                drawCachedSprite(54, backBuffer, 0, 0, 120, 160);
                                exitScreen();
                        }
                }

                updateAllActors();

                return;
        }

        if(dt == 3)
        {
                if(dirty2)
                {
                        clipFull();

                        drawBanner(graphics, 1601);
                        // Prompt block 1605 is shown while slots are still appearing, and 1608
                        // once they are done or skipped.
                        drawScores(graphics, -1, (!hideLocked && introFrame < 11) ? 1605 : 1608);
                }

                // Skipping draws all remaining slots in a single frame.
                if(hideLocked)
                {
                        while(introFrame < 11)
                        {
                                drawSlot(introFrame++);
                        }
                }

                else if(introFrame < 11)
                {
                        // Otherwise one slot every fourth frame: after each slot introDelay is
                        // reset to 3 and counted down to 0.
                        if(introDelay == 0)
                        {
                                introDelay = 3;

                                drawSlot(introFrame++);

                                // After the last slot, a rank above maxUpgrade spawns the cup,
                                // e.g. at y 75 + 5 * 22 - 2 = 183 when cupIndex is 0. The bottom
                                // 15-pixel strip is then clipped, the back buffer flipped and
                                // block 1608 drawn there.
                                if(introFrame == 11)
                                {
                                        if(rankTier > maxUpgrade)
                                        {
                                                int i = 0;

                                                System.out.println((new StringBuffer("!!!!CUP Anim ")).append(rankTier).toString());

                                                switch(rankTier)
                                                {
                                                        case 2:

                                                                i = 0;

                                                                break;

                                                        case 4:

                                                                i = 1;

                                                                break;

                                                        case 8:

                                                                i = 2;

                                                                break;
                                                }

                                                int k = 75 + (5 - cupIndex) * 22 - 2;
                                                allocSlot(fadeSprite, 0, 128, k, i, 1, 1, true, false, -1, -1, 0);
                                        }

                                        graphics.setClip(0, 305, 240, 15);
                                        flipBackBuffer();
                                        drawScores(graphics, -1, 1608);
                                }
                        }

                        else
                        {
                                introDelay--;
                        }
                }

                applyAllOffsets();
                refreshAllGroups();
                return;
        }

        if(dt == 0)
        {
                // Resets the slot counters with a 3-frame wait before the first slot; the shared
                // sprites are loaded only when not already held, and fadeSprite is marked
                // persistent.
                clearSpritePool();
                hideLocked = false;
                introFrame = 0;
                cupIndex = 0;
                introDelay = 3;
                resetGame2();
                // The exit button is kept in exitButton and placed at (92, 305) in slot lastSlot.
                exitButton = allocSlot(background, lastSlot, 92, 305, 9, 1, 2, true, false, -1, -1, 0);

                if(helpSprite == null)
                {
                        helpSprite = loadSpriteUncached(56);
                }

                drawCachedSprite(54, backBuffer, 0, 0, 120, 160);

                if(fadeSprite == null)
                {
                        fadeSprite = readSpriteOptional(62, false);
                        fadeSprite.persistent = true;
                }
        }
    }
}
