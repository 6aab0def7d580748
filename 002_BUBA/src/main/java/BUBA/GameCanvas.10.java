/*
 * Runs a single-screen game whose state lives entirely in static fields, so every helper reads and
 * writes one shared game without passing objects around. Screen callbacks take an event id: in the
 * shown handlers 0 sets a screen up, 1 tears it down, 2 advances it one frame and 3 draws it;
 * events 50 and 51 end a level as won or lost. Level mode 4 moves walkers around looping paths,
 * where they can drop items; mode 5 scrolls lanes of slots sideways; mode 6 releases timed waves
 * against a health pool. Other code here slides a popup, pages through help screens and runs a
 * staged loading screen with a rising hint panel.
 */
package BUBA;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import jukebox.cMIDlet;
import jukebox.SoundSettings;

/**
 * All members are static, so the canvas behaves as one global game and these helpers must run on
 * the thread that owns this state.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    public static cMIDlet midlet;
    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean running = true;
    public static int frameCount;
    public static int currentState;
    public static long lastFrameTime;
    public static int frameDelay;
    /**
     * Indexed by state id; onSceneEvent tests bit 0x80000000 of a state's entry to decide whether
     * to draw the extra bottom frame after the scene.
     */
    public static int[] stateFlags;
    public static int[] stateStack;
    public static int lives;
    public static int previousState;
    public static byte[][][] levelData;
    public static byte[] textBuffer;
    public static Sprite[] fonts = new Sprite[3];
    public static int menuIndex;
    public static int menuCount;
    public static boolean paused;
    public static Sprite uiSprite;
    public static int levelIndex;
    public static boolean needsRedraw;
    public static int worldIndex;
    public static int stageIndex;
    public static int levelMode;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static boolean levelEnded;
    public static boolean levelWon;
    public static int tick;
    public static int event9Ticks;
    public static int event10Ticks;
    public static Sprite levelSprite;
    public static int playMode;
    public static boolean scoreChanged;
    public static boolean optionsChanged;
    public static int activeUnits;
    public static int targetTotal;
    public static int targetsLeft;
    public static int bonusCount;
    public static Sprite optionsSprite;
    static int selectedIndex = -1;
    public static boolean previewActive;
    public static int previewIndex;
    /**
     * Scratch box filled by getFrameBounds as left, top, right, bottom with 8 fractional bits,
     * which is why updatePopupTransform shifts each value right by 8.
     */
    static int[] popupBounds = new int[4];
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int shakeX;
    public static int shakeY;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    /**
     * Lane levels use slots[i] for lane i and wave levels spawn into the index from findFreeSlot,
     * so the five entries cap how many of either are active.
     */
    static Slot[] slots = new Slot[5];
    static byte[][] slotGrid = new byte[5][5];
    static int[] eventQueue = new int[50];
    public static short[] spriteTable;
    public static int comboCount;
    public static int comboTimer;
    public static int bestCombo;
    public static int missCount;
    public static int hitCount;
    public static int bonusTimer;
    public static int bonusLevel;
    public static Actor playerActor;
    public static Actor cursorActor;
    public static short[] animTable;
    public static short[] frameTable;
    public static Sprite effectSprite;
    static Actor[] effectActors = new Actor[10];
    public static int mapOffset;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapScrollX;
    public static int mapScrollY;
    /**
     * Passed through scaleTime, the same conversion applied to the durations and wave times read
     * from level data.
     */
    public static final int TIMEOUT_TICKS = scaleTime(6000);
    public static int roundTimer;
    public static int roundTime;
    public static int roundIndex;
    public static int roundCount;
    public static int roundBonus;
    static short[][] highScores = new short[2][15];
    public static int selectedRow = -1;
    public static int rowCount;
    public static int columnIndex;
    public static int columnCount;
    public static int scrollOffset;
    public static short[] layerTable;
    public static short[] tileTable;
    public static int tileCount;
    public static short[] paletteTable;
    public static Sprite cardSprite;
    public static int pathPointCount;
    public static int health;
    /**
     * Path points in screen pixels, already scaled from the 0–1000 units of the level file to the
     * 240 by 320 screen.
     */
    static int[] pathX = new int[16];
    static int[] pathY = new int[16];
    public static int damagePerEscape;
    public static int laneCount;
    public static short[] soundTable;
    public static short[] imageTable;
    public static int popupX;
    public static int popupY;
    public static int popupDrawnX;
    public static int popupDrawnY;
    public static Sprite popupSprite;
    public static int popupFrame;
    public static boolean popupSlidingIn;
    public static boolean popupVisible;
    /**
     * The walker arrays run in parallel, one entry per walker; walkerPath of -1 means the walker
     * has finished a path and needs the next pair from spawnSequence.
     */
    static Actor[] walkerActors = new Actor[4];
    static Actor[] walkerItemActors = new Actor[4];
    static int[] walkerX = new int[4];
    static int[] walkerY = new int[4];
    static byte[] walkerPath = new byte[4];
    static byte[] walkerSegment = new byte[4];
    static int[] walkerStep = new int[4];
    static boolean[] walkerFacingRight = new boolean[4];
    static byte[] walkerItem = new byte[4];
    static byte[] pathLengths = new byte[16];
    /**
     * Each path holds up to 12 node indices into pathX/pathY; the matching entry in pathDurations
     * is that segment's length in ticks.
     */
    static byte[][] pathNodes = new byte[16][12];
    static byte[][] pathDurations = new byte[16][12];
    /**
     * Read in pairs of path index then item type; a negative item means the walker carries
     * nothing.
     */
    static byte[] spawnSequence = new byte[48];
    public static int walkerCount;
    public static int pathCount;
    public static int sequenceLength;
    public static int sequencePos;
    public static int laneSpeed;
    public static int laneSpacing;
    public static int laneHalfSpan;
    public static int spawnDelayMin;
    public static int spawnDelayMax;
    public static int spawnTimer;
    /**
     * Lane positions in 16.16 fixed point, unlike the walker and wave coordinates, which are plain
     * pixels.
     */
    static int[] laneX = new int[7];
    static int[] laneY = new int[7];
    public static int waveCount;
    public static int nextWave;
    public static int lastWaveTick;
    /**
     * Parallel wave tables of up to 20 entries; waveX is in pixels and becomes 16.16 only when
     * spawnEventUnit uses it.
     */
    static byte[] waveTypes = new byte[20];
    static short[] waveTicks = new short[20];
    static short[] waveX = new short[20];
    static byte[] waveSpeeds = new byte[20];
    public static int pageCount;
    public static int pageIndex;
    public static int maxPages;
    public static int pageExitState;
    public static boolean sharedPageTitle;
    public static short[] pageBanners;
    public static short[] pageHeadings;
    public static short[] pageTexts;
    public static short[] pageAnimIds;
    public static byte[] pageAnimFrames;
    public static byte[] pageAnimSequences;
    public static Sprite pageAnimSprite;
    public static int loadedPageAnimId;
    /**
     * One-character string drawn between the page number and the page count.
     */
    public static byte[] slashText = new byte[]{47};
    /**
     * Two-byte buffer reused by drawPage for both numbers; each is drawn before the next
     * writeDecimal overwrites it.
     */
    public static byte[] numberText = new byte[]{0, 0};
    public static boolean loadingDone;
    public static int loadStep;
    public static byte[] hintText;
    public static short[] hitTable;
    public static short[] spawnTable;
    public static byte[] resourceFlags;
    public static int hintTimer;
    public static boolean hintOpening;
    /**
     * Frames left during which the render callback applies shakeScreen before drawing the scene.
     */
    public static int shakeFrames;

    /**
     * Shows a popup sprite frame at the given position and starts sliding it.
     *
     * @param cardIndex X position.
     * @param scoreText Y position.
     * @param textSprite Sprite to draw.
     * @param pageIndex Frame of the sprite.
     * @param flipX True to slide the popup up, false to slide it down.
     */
    public static final void showPopup(int cardIndex, int scoreText, Sprite textSprite, int pageIndex, boolean flipX) {
        // Shows the popup at once; animatePopup then moves it 12 pixels per call until it leaves
        // its band.
        popupX = cardIndex;
        popupY = scoreText;
        popupSprite = textSprite;
        popupFrame = pageIndex;
        playSound(233);
        popupSlidingIn = flipX;
        popupVisible = true;
    }

    /**
     * Moves the current popup and restarts its slide, or hides it if none is set.
     */
    private static void updatePopup(int cardIndex, int info, boolean enable) {
        // Repositioning works only after showPopup has set a sprite; nothing here clears
        // popupSprite, so later calls keep reusing the last one.
        if (popupSprite != null) {
            popupX = cardIndex;
            popupY = info;
            popupVisible = true;
            popupSlidingIn = enable;
            return;
        }
        popupVisible = false;
    }

    /**
     * Animates the popup slide up or down.
     */
    private static void animatePopup() {
        if (popupVisible) {
            // Sliding in moves up to a floor of 160: from 320 it takes 13 calls to reach 164, and
            // the 14th gives 152, which is clamped to 160 and hides the popup.
            if (popupSlidingIn) {
                popupY -= 12;
                if (popupY < 160) {
                    popupY = 160;
                    popupVisible = false;
                    return;
                }
            } else {
                // Sliding out has no clamp; from 160 the 14th call reaches 328, which is past 320,
                // so the popup hides.
                popupY += 12;
                if (popupY > 320) {
                    popupVisible = false;
                }
            }
        }
    }

    /**
     * Marks the area last covered by the popup for repainting.
     */
    private static void updatePopupTransform() {
        if (popupVisible) {
            // Uses the position from the last drawPopup rather than the current one, so the old
            // image is repainted before the popup moves; this must run before drawPopup updates
            // popupDrawnX/Y.
            popupSprite.getFrameBounds(popupBounds, popupFrame, 0, 0, 0, 0, 0);
            // Subtraction binds tighter than the shift, so width is (right - left) >> 8; for
            // example bounds -2560 and 2560 give a width of 20 pixels starting 10 left of the
            // drawn x.
            invalidateRect(popupDrawnX + (popupBounds[0] >> 8), popupDrawnY + (popupBounds[1] >> 8), popupBounds[2] - popupBounds[0] >> 8, popupBounds[3] - popupBounds[1] >> 8, true);
        }
    }

    /**
     * Renders the popup if active and remembers where it was drawn.
     */
    private static void drawPopup() {
        if (popupVisible) {
            popupSprite.drawFrame(graphics, popupFrame, popupX, popupY);
            // Saved so the next updatePopupTransform repaints exactly where this frame drew.
            popupDrawnX = popupX;
            popupDrawnY = popupY;
        }
    }

    /**
     * Loads path points, paths and the spawn sequence of a walker level.
     *
     * @param stream Data stream to read from.
     */
    private static void loadCardData(DataInputStream stream) {
        // Any read failure leaves the tables partly filled, and the code after the catch still
        // runs with whatever counts were read.
        try {
            pathPointCount = stream.readInt();
            for (int i = 0; i < pathPointCount; ++i) {
                // Scales 0–1000 file units to pixels, so 500 becomes x 120 and y 160.
                pathX[i] = stream.readShort() * 240 / 1000;
                pathY[i] = stream.readShort() * 320 / 1000;
            }
            pathCount = stream.readInt();
            for (int i = 0; i < pathCount; ++i) {
                pathLengths[i] = (byte)stream.readInt();
                for (int j = 0; j < pathLengths[i]; ++j) {
                    pathNodes[i][j] = stream.readByte();
                    // Segment time in ticks from scaleTime, narrowed to a byte for pathDurations.
                    pathDurations[i][j] = (byte)scaleTime(stream.readShort());
                }
            }
            walkerCount = stream.readByte();
            targetTotal = stream.readByte();
            targetsLeft = targetTotal;
            sequenceLength = stream.readInt();
            for (int i = 0; i < sequenceLength; ++i) {
                spawnSequence[i] = stream.readByte();
            }
        }
        catch (Exception e) {
        }
        // Resets below run even after a failed read, so walkers always start without a path and
        // the sequence starts from its first pair.
        cardSprite = fetchSprite(72);
        for (int i = 0; i < walkerCount; ++i) {
            // Marking every walker with -1 makes updateCards take its first path and item from
            // spawnSequence on the first frame.
            walkerPath[i] = -1;
        }
        sequencePos = 0;
        updateCountLabel(targetsLeft);
    }

    /**
     * Moves the walkers along their paths and assigns new paths when one ends.
     */
    private static void updateCards() {
        // Runs only in walker mode 4; the walker actors are created on tick 1, so tick 0 returns
        // before any of them is touched.
        if (levelMode != 4) {
            return;
        }
        if (tick == 0) {
            return;
        }
        if (tick == 1) {
            for (int i = 0; i < walkerCount; ++i) {
                walkerActors[i] = spawnActor(cardSprite, 0, 0, 0, 0, 2, 1, false);
                setActorAnimation(walkerActors[i], 0, 1);
                walkerItemActors[i] = spawnActor(fetchSprite(69), 0, 0, 0, 0, 3, 2, true);
            }
        }
        for (int i = 0; i < walkerCount; ++i) {
            if (walkerPath[i] < 0) {
                // Takes two entries per walker and wraps only after both reads: with a length of 6
                // and position 4, entries 4 and 5 are read and the position goes 6 then 0.
                walkerPath[i] = spawnSequence[sequencePos++];
                walkerItem[i] = spawnSequence[sequencePos++];
                if (walkerItem[i] >= 0) {
                    setActorFrame(walkerItemActors[i], walkerItem[i], 2);
                }
                sequencePos %= sequenceLength;
                walkerSegment[i] = 0;
                walkerStep[i] = 1;
            }
            byte[] nodes = pathNodes[walkerPath[i]];
            byte from = nodes[walkerSegment[i]];
            // The last segment runs from the final node back to node 0, so a path of n nodes has n
            // segments and forms a closed loop traveled once.
            byte to = nodes[(walkerSegment[i] + 1) % pathLengths[walkerPath[i]]];
            byte duration = pathDurations[walkerPath[i]][walkerSegment[i]];
            // Equal x values count as facing left, giving animation 0.
            walkerFacingRight[i] = pathX[from] < pathX[to];
            setActorAnimation(walkerActors[i], walkerFacingRight[i] ? 1 : 0, 1);
            if (duration > 0) {
                // Linear interpolation with steps 1 to duration: from x 40 to 100 over 4 ticks
                // gives 55, 70, 85 and 100, ending exactly on the next node.
                walkerX[i] = pathX[from] + (pathX[to] - pathX[from]) * walkerStep[i] / duration;
                walkerY[i] = pathY[from] + (pathY[to] - pathY[from]) * walkerStep[i] / duration;
            }
            moveActor(walkerActors[i], walkerX[i], walkerY[i]);
            moveActor(walkerItemActors[i], walkerX[i], walkerY[i]);
            // The carried item is hidden while the walker holds nothing, including after
            // handleCardTouch has taken it.
            setActorVisible(walkerItemActors[i], walkerItem[i] >= 0);
            ++walkerStep[i];
            if (walkerStep[i] <= duration) continue;
            ++walkerSegment[i];
            walkerStep[i] = 1;
            // Once the segment index reaches the path length the loop is done and the walker picks
            // a new pair on the next frame.
            if (walkerSegment[i] < pathLengths[walkerPath[i]]) continue;
            walkerPath[i] = -1;
        }
    }

    /**
     * Tests a unit against the walkers and releases the item a hit walker carries.
     *
     * @param unit Unit to test.
     */
    public static final void handleCardTouch(Unit unit) {
        for (int i = 0; i < walkerCount; ++i) {
            // Hit box is 30 by 30 pixels centred on the walker; the loop does not stop at the
            // first hit, so one unit can touch several walkers in one call.
            if (!unit.isInsideRect(walkerX[i] - 15, walkerY[i] - 15, 30, 30)) {
                continue;
            }
            // Frames 3 and 2 are the hit poses for facing right and left, matching animation 1 and
            // 0 used while walking.
            setActorFrame(walkerActors[i], walkerFacingRight[i] ? 3 : 2, 1);
            Unit.queueAction(unit, 0, false);
            addScore(0);
            if (walkerItem[i] >= 0) {
                // The dropped item becomes a fresh unit of the walker's item type at the walker's
                // position.
                Unit clone = Unit.acquireUnit();
                clone.type = walkerItem[i];
                clone.groupIndex = -2;
                clone.setPosition(walkerX[i], walkerY[i]);
                clone.flags |= 0x100000;
                // Only a drop counts toward the target, and queueEvent(50) fires only when the
                // count lands exactly on zero; onSceneEvent treats 50 as a won level.
                --targetsLeft;
                updateCountLabel(targetsLeft);
                if (targetsLeft == 0) {
                    queueEvent(50);
                }
            }
            // Cleared after every hit, so each walker gives up its item once per path; later hits
            // still show the hit frame but drop nothing.
            walkerItem[i] = -1;
        }
    }

    /**
     * Loads the lane data of a lane level.
     *
     * @param stream Data stream to read from.
     */
    private static void loadTrackData(DataInputStream stream) {
        try {
            // laneCount is not read here, so it must already be set, presumably by
            // loadLevelHeader, before the lane positions below are computed.
            loadLevelHeader(stream);
            int count = stream.readInt();
            for (int i = 0; i < count; ++i) {
                // Multiplication and division run before the shift: a file value of 500 gives 160
                // pixels, stored as 160 << 16.
                laneY[i] = stream.readShort() * 320 / 1000 << 16;
            }
            targetTotal = stream.readInt();
            targetsLeft = targetTotal;
            // Speed is in sixteenths of a pixel per tick: a file value of 3 gives 196608 / 16 =
            // 12288, or 3/16 pixel in 16.16.
            laneSpeed = (stream.readInt() << 16) / 16;
            laneSpacing = stream.readInt();
            laneSpacing <<= 16;
            spawnDelayMin = scaleTime(stream.readInt());
            spawnDelayMax = scaleTime(stream.readInt());
            // Half the width of all lanes together; the lanes are centred on x 120 around it.
            laneHalfSpan = laneCount * laneSpacing >> 1;
            // 7864320 is the screen centre (120) in 16.16 fixed point
            for (int i = 0; i < laneCount; ++i) {
                // Example with 3 lanes 80 pixels apart: the half span is 120, so the lanes start
                // at x 40, 120 and 200.
                laneX[i] = 7864320 + i * laneSpacing - laneHalfSpan + (laneSpacing >> 1);
            }
            updateCountLabel(targetsLeft);
            // A negative timer makes the first updateTracks call pick a random delay; on a read
            // failure this line and the label update are skipped.
            spawnTimer = -1;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Scrolls the lanes, spawns into empty off-screen lanes and runs the spawn timer.
     */
    private static void updateTracks() {
        if (levelMode != 5) {
            return;
        }
        // Lanes wrap within the span they were laid out in; minX and maxX sit half a lane spacing
        // beyond each screen edge.
        int left = 7864320 - laneHalfSpan;
        int right = 7864320 + laneHalfSpan;
        int minX = -(laneSpacing >> 1);
        // 15728640 is the screen width (240) in 16.16 fixed point
        int maxX = 15728640 + (laneSpacing >> 1);
        for (int i = 0; i < laneCount; ++i) {
            int x;
            // A lane moving past either end jumps exactly to the opposite end, dropping any
            // overshoot, so both directions of laneSpeed work.
            if ((x = laneX[i] + laneSpeed) > right) {
                x = 7864320 - laneHalfSpan;
            } else if (x < left) {
                x = 7864320 + laneHalfSpan;
            }
            laneX[i] = x;
            Slot slot = slots[i];
            // Empty slots are refilled only while their lane is fully off screen and the level is
            // still running, so new units never appear in view.
            if (slot.state == 0) {
                if (!levelEnded && (x < minX || x > maxX)) {
                    spawnWave(i, i, x, laneY[i]);
                }
                continue;
            }
            // An occupied slot's actor follows its lane x directly each frame.
            slot.actor.x = x;
        }
        // Timer cycle for a delay of 3: -1 becomes 3 then 2, then 1, then 0, the next call fires
        // and leaves -1, and the call after that draws a new delay.
        if (spawnTimer == 0) {
            int value = randomRange(64, 256);
            // The value from randomRange(64, 256) is passed along, and its lowest bit picks the
            // boolean argument.
            triggerLaneEvent(value, (value & 1) == 0);
        } else if (spawnTimer < 0) {
            spawnTimer = randomRange(spawnDelayMin, spawnDelayMax);
        }
        --spawnTimer;
    }

    /**
     * Counts down the remaining targets on lane and wave levels.
     */
    private static void tickRemaining() {
        // Only lane and wave levels count down here; after the level ends the count is frozen but
        // the label is still refreshed.
        if (levelMode != 5 && levelMode != 6) {
            return;
        }
        if (!levelEnded) {
            --targetsLeft;
            // Only an exact zero queues the win event, so one decrement yields at most one event
            // 50.
            if (targetsLeft == 0) {
                queueEvent(50);
            }
        }
        updateCountLabel(targetsLeft);
    }

    /**
     * Loads the wave data of a wave level.
     *
     * @param stream Data stream to read from.
     */
    private static void loadEventData(DataInputStream stream) {
        try {
            loadLevelHeader(stream);
            lastWaveTick = 0;
            waveCount = stream.readInt();
            for (int i = 0; i < waveCount; ++i) {
                waveTypes[i] = stream.readByte();
                // Times are converted to ticks and shifted by one, so a wave with time 0 is due on
                // tick 1; lastWaveTick keeps the latest due tick.
                waveTicks[i] = (short)(scaleTime(stream.readInt()) + 1);
                if (waveTicks[i] > lastWaveTick) {
                    lastWaveTick = waveTicks[i];
                }
                waveX[i] = (short)(stream.readShort() * 240 / 1000);
                waveSpeeds[i] = stream.readByte();
            }
            // Health starts at 100 below, so with a damage of 25 four escapes bring it to 0.
            damagePerEscape = stream.readByte();
            targetTotal = stream.readByte();
            targetsLeft = targetTotal;
            nextWave = 0;
            health = 100;
            updateCountLabel(targetsLeft);
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Spawns the waves that are due and ends the level when health runs out.
     */
    private static void updateEvents() {
        if (levelMode != 6) {
            return;
        }
        // After the level ends or all targets are met, no more waves spawn; only the label is kept
        // current.
        if (levelEnded || targetsLeft == 0) {
            updateCountLabel(targetsLeft);
            return;
        }
        // When nothing is active, the next unspawned wave is released at once whatever its
        // scheduled tick, so the field never stays empty.
        if (countActiveSlots() == 0) {
            int slot = findFreeSlot();
            spawnEventUnit(slot, nextWave);
        }
        for (int i = nextWave; i < waveCount; ++i) {
            int slot;
            // Waves match on their exact tick only, so a wave whose tick passes with no free slot
            // is reached again only through the empty-field release above.
            if (waveTicks[i] != tick || (slot = findFreeSlot()) < 0) continue;
            spawnEventUnit(slot, i);
        }
        // Checked after spawning each frame; event 51 is the lost outcome in onSceneEvent.
        if (health <= 0) {
            queueEvent(51);
        }
        updateCountLabel(targetsLeft);
    }

    /**
     * Applies the penalty for a unit that escaped.
     *
     * @param unit Unit that escaped.
     */
    public static final void applyPenalty(Unit unit) {
        // Adding the target back means every escaped unit must be replaced by another catch before
        // the level can be won.
        --activeUnits;
        ++targetsLeft;
        health -= damagePerEscape;
        // The unit's groupIndex is used as its slot index, so units released into slots must carry
        // that index.
        freeSlot(unit.groupIndex);
    }

    /**
     * Spawns a wave into a slot.
     *
     * @param slot Slot index to spawn into.
     * @param waveIndex Wave to spawn.
     */
    private static void spawnEventUnit(int slot, int waveIndex) {
        if (waveIndex >= waveCount) {
            return;
        }
        // The behaviour is assigned before spawnWave, which receives the slot already set up for
        // wave movement.
        slots[slot].behavior = 4;
        // The x is converted to 16.16 and the y of -917504 is -14 pixels in 16.16, a start just
        // above the top edge.
        spawnWave(waveTypes[waveIndex], slot, waveX[waveIndex] << 16, -917504);
        // Set after spawnWave in sixteenths of a pixel per tick: a speed byte of 16 gives 65536,
        // one pixel per tick.
        slots[slot].speed = (waveSpeeds[waveIndex] << 16) / 16;
        // nextWave counts spawned waves, which is why updateEvents starts its scan from it.
        ++nextWave;
    }

    /**
     * Handles navigation input on the page screen.
     */
    private static void handlePageInput() {
        // The exit key is tested first, so it wins over paging when several keys are pressed
        // together.
        if (isKeyPressed(0x10000)) {
            enterState(pageExitState);
            return;
        }
        if (isKeyPressed(2064)) {
            // Adding pageCount keeps the result non-negative: page 0 of 4 goes to 3. pageCount
            // must be positive, or the modulo divides by zero.
            pageIndex = (pageIndex - 1 + pageCount) % pageCount;
            // drawPage draws nothing unless this flag is set.
            needsRedraw = true;
            return;
        }
        if (isKeyPressed(8256)) {
            pageIndex = (pageIndex + 1) % pageCount;
            needsRedraw = true;
        }
    }

    /**
     * Renders the current page and its navigation bar.
     */
    private static void drawPage() {
        if (!needsRedraw) {
            return;
        }
        clipFull();
        drawBackground(graphics, 1594, -1);
        // With a shared title, initPages allocates one banner entry, so only index 0 may be read
        // here.
        if (sharedPageTitle) {
            drawBanner(graphics, pageBanners[0]);
        } else {
            drawBanner(graphics, pageBanners[pageIndex]);
        }
        Sprite spriteInfo = fonts[0];
        // A negative animation id selects a text-only layout whose body starts at y 111 instead of
        // below the animation at y 141.
        if (pageAnimIds[pageIndex] >= 0) {
            spriteInfo.drawString(graphics, getText(pageHeadings[pageIndex]), 120, 78, 3);
            // The animation sprite is reloaded only when the page needs a different id from the
            // one cached; freePages sets the cache to -1 so the next visit reloads.
            if (pageAnimIds[pageIndex] != loadedPageAnimId) {
                pageAnimSprite = readSprite(pageAnimIds[pageIndex], false);
                loadedPageAnimId = pageAnimIds[pageIndex];
                pageAnimSprite.looping = true;
                pageAnimSprite.playing = true;
            }
            pageAnimSprite.setSequence(pageAnimSequences[pageIndex]);
            pageAnimSprite.drawFrame(graphics, pageAnimFrames[pageIndex], 120, 111);
            byte[] text = getText(pageTexts[pageIndex]);
            // Wraps the text to 220 pixels, then resets firstLine so drawing starts from the top
            // of the wrapped text.
            spriteInfo.wrapText(text, 220, false);
            spriteInfo.firstLine = 0;
            drawWrappedText(spriteInfo, graphics, text, 120, 141, 17, 0, 10);
        } else {
            spriteInfo.drawString(graphics, getText(pageHeadings[pageIndex]), 120, 78, 3);
            byte[] text = getText(pageTexts[pageIndex]);
            spriteInfo.wrapText(text, 220, false);
            spriteInfo.firstLine = 0;
            drawWrappedText(spriteInfo, graphics, text, 120, 111, 17, 0, 10);
        }
        fillPanel(graphics, 0, 268, 240, 24);
        spriteInfo.firstLine = 0;
        spriteInfo.drawString(graphics, slashText, 120, 280, 3);
        // Draws the current page number left of the slash at x 100, then reuses the same buffer
        // for the page count at x 140.
        writeDecimal(pageIndex + 1, numberText, 0);
        padNumber(numberText, 1);
        spriteInfo.drawString(graphics, numberText, 100, 280, 3);
        writeDecimal(pageCount, numberText, 0);
        spriteInfo.drawString(graphics, numberText, 140, 280, 3);
        // Frames 8 and 9 of the UI sprite are drawn at x 16 and x 224, the two ends of the bottom
        // bar.
        uiSprite.drawFrameTransformed(graphics, 8, 0, 16, 280);
        uiSprite.drawFrameTransformed(graphics, 9, 0, 224, 280);
    }

    /**
     * Allocates the page tables and loads the shared page UI sprite.
     */
    private static void initPages() {
        // Callers set pageCount, maxPages and sharedPageTitle before this call and fill the tables
        // after it; the count is clamped so drawPage stays within the arrays.
        if (pageCount > maxPages) {
            pageCount = maxPages;
        }
        if (sharedPageTitle) {
            pageBanners = new short[1];
        } else {
            pageBanners = new short[maxPages];
        }
        // The tables are sized by capacity, not by pageCount, so entries past the count stay zero.
        pageHeadings = new short[maxPages];
        pageTexts = new short[maxPages];
        pageAnimIds = new short[maxPages];
        pageAnimFrames = new byte[maxPages];
        pageAnimSequences = new byte[maxPages];
        pageIndex = 0;
        uiSprite = fetchSprite(63);
        setBackBuffer(5);
    }

    /**
     * Frees the page tables and the cached page animation.
     */
    private static void freePages() {
        pageAnimSprite = null;
        // -1 makes drawPage load the animation again on the next page visit.
        loadedPageAnimId = -1;
        pageBanners = null;
        pageHeadings = null;
        pageTexts = null;
        pageAnimIds = null;
        pageAnimFrames = null;
        pageAnimSequences = null;
    }

    /**
     * Handles title state callbacks.
     */
    private static void onTitleEvent(int eventId) {
        // The update callback moves straight to state 1, so the title screen lasts a single
        // update.
        if (eventId == 2) {
            enterState(1);
            return;
        }
        if (eventId == 0) {
            // Setup loads block set 0 and then resets the menu and game state.
            loadBlockSet(0);
            resetMenuState();
            resetGame();
        }
    }

    /**
     * Handles preview state callbacks.
     */
    private static void onGameEvent(int eventId) {
        if (eventId == 2) {
            updateAllActors();
            // Waits, updating actors, until event 1 arrives, then loads sprites, empties the pool
            // and moves to state 2.
            if (!consumeEvent(1)) {
                return;
            }
            loadSprites2();
            clearSpritePool();
            enterState(2);
            return;
        }
        if (eventId == 3) {
            // A full redraw clips to the whole screen; otherwise only the actor offsets for layer
            // 0 are applied before actors are refreshed.
            if (needsRedraw) {
                clipFull();
            } else {
                applyActorOffsets(0);
            }
            refreshActors(0, false);
            return;
        }
        if (eventId == 0) {
            setBackBuffer(1);
            clearEvents();
            initSpritePool();
            // A repeating actor is placed at 120, 160, the centre of the 240 by 320 screen.
            setActorRepeat(spawnActor(fetchSharedSprite(40), 0, 120, 160, 0, 0, 1, true), 1);
            previewActive = true;
            previewIndex = -1;
            return;
        }
        if (eventId == 1) {
            previewActive = false;
        }
    }

    /**
     * Handles options state callbacks.
     */
    private static void onOptionsEvent(int eventId) {
        if (eventId == 2) {
            // Sound is rebuilt from the saved setting before leaving, and the confirmation sound
            // plays only when sound is on.
            SoundManager.reset();
            SoundManager.enabled = SoundSettings.soundOn;
            if (SoundSettings.soundOn) {
                queueSound(228, false);
            }
            optionsChanged = false;
            enterState(3);
            return;
        }
        if (eventId == 3) {
            return;
        }
        if (eventId == 0) {
            optionsSprite = fetchSprite(55);
            showScreen(28, 5);
            return;
        }
        if (eventId == 1) {
            clearLevel(0);
        }
    }

    /**
     * Handles lives state callbacks.
     */
    private static void onLifeEvent(int eventId) {
        if (eventId == 2) {
            // With no lives left this state holds, doing nothing each update; otherwise it moves
            // to state 4 on its first update.
            if (lives <= 0) {
                return;
            }
            enterState(4);
            return;
        }
        if (eventId == 3) {
            if (needsRedraw) {
                clipFull();
            }
            return;
        }
        if (eventId == 0) {
            setBackBuffer(4);
        }
    }

    /**
     * Handles the loading state: loads one step per frame and shows progress and hint.
     */
    private static void onCreditsEvent(int eventId) {
        if (eventId == 2) {
            updateMenuTimer();
            // Loading advances only while the hint is fully raised (timer above 10) or absent
            // (timer -1). With a hint, the timer runs 0 to 15 and loading steps at 11 to 15 and
            // once more at 11; it pauses while the panel lowers from 10 to 0, then continues at
            // -1.
            boolean hintShown = hintTimer > 10;
            if (hintShown || hintTimer == -1) {
                if (loadingDone) {
                    // Once loading is done, holding any key leaves for state 9.
                    if (anyHeld()) {
                        enterState(9);
                        return;
                    }
                } else {
                    // One step runs per qualifying frame, spreading the work so the gauge can
                    // redraw between steps; steps 11 to 13 and 24 do nothing, and any step from 25
                    // on marks loading done.
                    switch (loadStep) {
                        case 0: {
                            loadBlockTable(13);
                            initBlockTables();
                            break;
                        }
                        case 1: {
                            loadTables();
                            break;
                        }
                        case 2: {
                            fetchSprite(63);
                            fetchSprite(65);
                            fetchSprite(66);
                            break;
                        }
                        case 3: {
                            preloadSprite(67, false);
                            fetchSprite(68);
                            break;
                        }
                        case 4: {
                            fetchSprite(69);
                            break;
                        }
                        case 5: {
                            fetchSprite(70);
                            break;
                        }
                        case 6: {
                            fetchSprite(71);
                            break;
                        }
                        case 7: {
                            fetchSprite(72);
                            break;
                        }
                        case 8: {
                            fetchSprite(73);
                            break;
                        }
                        case 9: {
                            // Block table 13, loaded in step 0, is released after the sprite
                            // fetches of steps 2 to 8.
                            unloadBlockTable(13);
                            break;
                        }
                        case 10: {
                            loadSoundTable();
                            resetCounters();
                            break;
                        }
                        case 14: {
                            loadResources();
                            break;
                        }
                        case 15: 
                        case 16: 
                        case 17: 
                        case 18: 
                        case 19: 
                        case 20: 
                        case 21: 
                        case 22: {
                            // Steps 15 to 22 load image groups 0 to 7.
                            loadImages(loadStep - 15);
                            break;
                        }
                        case 23: {
                            resetBoard();
                            break;
                        }
                        case 24: {
                            break;
                        }
                        case 11: 
                        case 12: 
                        case 13: {
                            break;
                        }
                        default: {
                            loadingDone = true;
                        }
                    }
                    // Incremented on every step, including the one that sets loadingDone; that
                    // flag then stops further steps.
                    ++loadStep;
                }
            }
            return;
        }
        if (eventId == 3) {
            if (needsRedraw) {
                clipFull();
            }
            drawHelpHeader();
            if (!loadingDone) {
                // After the last step the gauge strip is restored from the back buffer instead of
                // drawn, because loadStep has passed the gauge's range of 23.
                if (loadStep > 24) {
                    graphics.setClip(0, 270, 240, 9);
                    flipBackBuffer();
                } else {
                    drawGauge(loadStep, 23, true, true);
                }
            } else if (frameCount % 14 < 7) {
                graphics.setClip(0, 253, 240, 15);
                flipBackBuffer();
            } else {
                fonts[0].firstLine = 0;
                fonts[0].drawString(graphics, getText(1600), 120, 260, 3);
            }
            drawHelpPanel();
            return;
        }
        // Setup starts the hint timer at -1; only with sound enabled does it load the hint text
        // and start opening the panel.
        if (eventId == 0) {
            loadingDone = false;
            loadStep = 0;
            hintTimer = -1;
            if (SoundManager.enabled) {
                hintText = getText(2119);
                fonts[0].firstLine = 0;
                hintOpening = true;
            }
        } else if (eventId == 1) {
            hintText = null;
            hintTimer = 0;
            hintOpening = false;
        }
    }

    /**
     * Updates the hint panel timer while it opens and closes.
     */
    private static void updateMenuTimer() {
        if (!SoundManager.enabled) {
            return;
        }
        // At 15 the timer drops to 10 and the increment below takes it back to 11, so it ends
        // above 10 with the panel fully up.
        if (hintOpening) {
            if (hintTimer == 15) {
                hintTimer = 10;
                hintOpening = false;
            }
            ++hintTimer;
            return;
        }
        // Closing counts down to -1 and stays there, which onCreditsEvent and drawHelpHeader treat
        // as no hint.
        if (hintTimer >= 0) {
            --hintTimer;
        }
    }

    /**
     * Restores the area under the hint panel.
     */
    private static void drawHelpHeader() {
        if (!SoundManager.enabled || hintTimer == -1) {
            return;
        }
        // Restores the 190 by 40 area at the bottom of the screen, the panel's fully raised
        // rectangle, before the panel is drawn at its new height.
        graphics.setClip(25, 280, 190, 40);
        flipBackBuffer();
        resetClip();
    }

    /**
     * Renders the hint panel, raised according to its timer.
     */
    private static void drawHelpPanel() {
        if (!SoundManager.enabled || hintTimer == 0) {
            return;
        }
        boolean fullyOpen = hintTimer > 10;
        // The panel rises 4 pixels per timer step: a timer of 5 gives a top of 300, and fully open
        // gives 280, the same top that drawHelpHeader restores.
        int top = 320 - (fullyOpen ? 10 : hintTimer / 1) * 4;
        // The clip reaches only from the top to the screen bottom, so a partly raised panel shows
        // just its upper rows.
        graphics.setClip(25, top, 190, 320 - top);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(25, top, 190, 40);
        graphics.setColor(0xFFC93A);
        graphics.fillRect(26, top + 1, 188, 38);
        drawTextLines(fonts[0], graphics, hintText, 120, top + 6, 1);
    }

    /**
     * Loads the global lookup tables from resource 18.
     */
    private static void loadResources() {
        // The tables are read one after another from a single stream, so this order must match the
        // resource layout exactly; any table whose read fails comes back null.
        DataInputStream dataInputStream = openStream(18);
        resourceFlags = readBytes(dataInputStream);
        imageTable = readShorts(dataInputStream);
        paletteTable = readShorts(dataInputStream);
        spriteTable = readShorts(dataInputStream);
        animTable = readShorts(dataInputStream);
        frameTable = readShorts(dataInputStream);
        Unit.frameData = readBytes(dataInputStream);
        Unit.offsetData = readBytes(dataInputStream);
        Unit.sizeData = readBytes(dataInputStream);
        Unit.flagData = readBytes(dataInputStream);
        tileTable = readShorts(dataInputStream);
        hitTable = readShorts(dataInputStream);
        layerTable = readShorts(dataInputStream);
        soundTable = readShorts(dataInputStream);
        spawnTable = readShorts(dataInputStream);
    }

    /**
     * Reads a length-prefixed byte array.
     *
     * @param dataInputStream Data stream to read from.
     * @return Byte array or null on failure.
     */
    private static byte[] readBytes(DataInputStream dataInputStream) {
        try {
            // A negative length prefix throws when the array is created, and the catch turns this
            // into null like any other read failure.
            byte[] bytes = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(bytes);
            return bytes;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads a length-prefixed short array.
     *
     * @param dataInputStream Data stream to read from.
     * @return Short array or null on failure.
     */
    private static short[] readShorts(DataInputStream dataInputStream) {
        try {
            // Each value is a big-endian 16-bit read, as DataInputStream defines it.
            short[] values = new short[dataInputStream.readInt()];
            for (int i = 0; i < values.length; ++i) {
                values[i] = dataInputStream.readShort();
            }
            return values;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads a length-prefixed int array.
     *
     * @param dataInputStream Data stream to read from.
     * @return Int array or null on failure.
     */
    private static int[] readInts(DataInputStream dataInputStream) {
        try {
            int[] values = new int[dataInputStream.readInt()];
            for (int i = 0; i < values.length; ++i) {
                values[i] = dataInputStream.readInt();
            }
            return values;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Handles in-game state callbacks: update, render and pause.
     */
    private static void onSceneEvent(int stateId, int eventId) {
        if (eventId == 2) {
            // Per-frame order: map layers, the tick counter, the event timers, background, music,
            // then game logic, so all game logic sees the tick already advanced.
            animateMapLayers();
            ++tick;
            // event9Ticks and event10Ticks count the ticks since those events were last consumed.
            if (consumeEvent(9)) {
                event9Ticks = 0;
            } else {
                ++event9Ticks;
            }
            if (consumeEvent(10)) {
                event10Ticks = 0;
            } else {
                ++event10Ticks;
            }
            updateBackground();
            updateMusic();
            updateGame();
            // The lost event is checked first, so if a frame queues both outcomes, the level ends
            // as lost.
            if (consumeEvent(51)) {
                queueSound(230, false);
                levelWon = false;
                enterState(7);
            } else if (consumeEvent(50)) {
                if (playMode != 4) {
                    queueSound(229, false);
                }
                levelWon = true;
                enterState(7);
            }
            // The pause key is checked even on a frame that just entered the result state.
            if (isKeyPressed(0x20000)) {
                pushState(19);
            }
            // Event 55 adds a fixed score and returns before the rest of the update.
            if (consumeEvent(55)) {
                addScore(1000000);
                return;
            }
        } else if (eventId == 3) {
            // The shake runs before the scene is drawn so its offset applies to this frame.
            if (shakeFrames > 0) {
                shakeScreen();
                --shakeFrames;
            }
            drawScene();
            if ((stateFlags[stateId] & 0x80000000) != 0) {
                setClipToGame();
                // Drawn at y 320 after the clip is set to the game area.
                uiSprite.drawFrame(graphics, 9, 0, 320);
                return;
            }
        } else if (eventId == 7) {
            // Event 7 opens the same state as the pause key during play.
            pushState(19);
        }
    }
}
