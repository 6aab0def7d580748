/*
 * Holds a grid game's level, stage and tutorial logic in static state shared by every method, so
 * callers must keep to the load, update and release order. loadLevel reads per-step tables from a
 * stream, then builds the starting rows through updateBlocks and createSprite; updateLevel and
 * updateRowIntro then push new rows each frame, coloured from the preview pattern that
 * buildBlockPattern fills using findIndex. updateBoss moves a shared y offset that sinks and
 * shakes the whole field. updateTutorial is a four-state machine driven by the step records that
 * loadTutorialSteps reads. releaseLevelData drops the per-step tables once a level is done.
 */
package BUBA;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.cMIDlet;

/**
 * All game state lives in static fields, so the methods take few arguments and exchange results by
 * writing fields that later calls read.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static cMIDlet midlet;
    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean running = true;
    public static int elapsedTicks;
    public static int bubbleCount;
    public static int bonusPoints;
    public static Sprite[] sprites = new Sprite[3];
    public static Graphics backBuffer;
    public static int currentLayer;
    public static boolean dirty2;
    public static int mapHeight3;
    public static int mode;
    public static int pageIndex;
    public static int animFrame3;
    public static boolean paused;
    public static int cameraX3;
    public static int gameMode;
    public static int escapeCount;
    public static int baseX;
    public static int countD;
    public static byte[] atanTable;
    public static int bestScore;
    public static int actorCount;
    /**
     * Fixed pool of 60 actors; nothing here grows it.
     */
    static Actor[] actors = new Actor[60];
    static int[] rectBuf = new int[4];
    public static int activeWeight;
    public static int bulletCount;
    public static int bulletX;
    public static int bannerY;
    /**
     * slots[0].unit is the grid anchor that updateBlocks replaces on every new row; loadStage
     * positions slots[pageIndex].unit instead.
     */
    static Slot[] slots = new Slot[5];
    public static short[] collisionMap;
    public static int aiDelay;
    public static int animStep;
    public static int ballTargetY;
    public static int aimAngle;
    public static int animCount;
    public static int animTotal;
    public static int bonusCount;
    public static Actor activeBullet;
    public static int counterAx;
    public static int bitBudget;
    public static int bitBudgetMax;
    public static int bitBudgetStep;
    public static int bulletCount2;
    public static int advanceNote;
    public static int animFrame;
    public static Actor blockA;
    public static int dropColor;
    public static int particleLife;
    public static int boundsLeft;
    public static int boundsRight;
    public static Actor blockB;
    public static int rightButtonY;
    public static int splashRadius;
    public static int boundsTop;
    public static int boundsBottom;
    public static Actor exitButton;
    public static int lastSlot;
    public static int selectedSlot;
    public static int mapHeight;
    public static int cameraY;
    public static int bitBufferPos;
    public static int bitRepeatLimit;
    /**
     * Index 6 caps cameraX3 during a tutorial step and index 8 is the number of shots per sink in
     * updateBoss; other indexes are not read here.
     */
    static int[] levelParams = new int[10];
    public static Image bufferImage;
    public static int[] fontOffsets;
    static Image[] effectImages = new Image[18];
    public static int choiceCount;
    public static int choiceH;
    public static int choiceStart;
    public static int choiceEnd;
    public static int colorIndex;
    public static int questFlags;
    public static int questTimer;
    public static int questReward;
    public static int duration;
    public static int fromPoint;
    public static int inventorySlot;
    public static boolean attacking;
    /**
     * Three groups of at most 12 entries each, stored as parallel arrays indexed [group][entry];
     * groupSize[g] gives how many entries of group g are in use.
     */
    static int[] groupSize = new int[3];
    static byte[][] groupType = new byte[3][12];
    static short[][] groupX = new short[3][12];
    static short[][] groupY = new short[3][12];
    static byte[][] groupDir = new byte[3][12];
    static byte[][] groupFlags = new byte[3][12];
    static byte[][] groupExtra = new byte[3][12];
    public static boolean lightOn;
    public static int cutsceneIndex;
    public static byte[] huffmanLengths;
    public static byte[] scriptB;
    public static byte[] scriptC;
    public static byte[] scriptD;
    public static byte[] scriptE;
    public static byte[] scriptF;
    public static int[] bpmTable;
    public static byte[] scriptG;
    public static byte[] scriptH;
    public static byte[] scriptI;
    public static byte[] scriptJ;
    public static byte[] scriptK;
    public static byte[] scriptL;
    public static byte[][] scriptTableA;
    public static byte[][] scriptTableB;
    public static byte[][] scriptTableC;
    public static int beatCounter;
    public static int scriptLine;
    public static int scriptResult;
    public static int currentStep;
    public static int scriptDepth;
    public static int scriptFlags;
    public static int[] noteValues;
    public static Actor[] blockSprites;
    public static int varCount;
    public static int dropRate;
    public static int rowsDropped;
    public static short[] levelWidths;
    public static byte[] blockStates;
    public static boolean varDirty;
    public static int eventIndex;
    public static int eventTimer;
    public static int eventCount2;
    public static int eventFlags;
    public static int eventTarget;
    public static boolean eventOn;
    public static int actorX;
    public static int actorY;
    public static Sprite actorObject;
    public static Sprite actorSprite;
    public static Actor actorTarget;
    /**
     * Wait length in frames, loaded into actorFrame when a tutorial step ends, so the result
     * message stays up before the next step.
     */
    public static final int actorLimit = scaleTime(500);
    public static int actorCount2;
    public static int actorSpeed;
    public static int actorDir;
    public static int actorFrame;
    public static boolean actorAlive;
    public static boolean actorVisible;
    public static boolean actorSolid;
    /**
     * Six tutorial steps per lesson: the Start arrays hold what is shown on entering a step, the
     * End arrays what is shown on a pass, and the Speed arrays what is shown on a fail.
     */
    static int[] animStartA = new int[6];
    static int[] animStartB = new int[6];
    static int[] animStartC = new int[6];
    static byte[] animKindA = new byte[6];
    static int[] animEndA = new int[6];
    static int[] animEndB = new int[6];
    static int[] animEndC = new int[6];
    static byte[] animKindB = new byte[6];
    static int[] animSpeedA = new int[6];
    static int[] animSpeedB = new int[6];
    static int[] animSpeedC = new int[6];
    static byte[] animKindC = new byte[6];
    public static int bossPhase;
    public static Sprite bossObject;
    public static boolean bonusPending;
    public static boolean bonusShown;
    public static Actor bossSprite;
    public static int bossId;
    public static int bossTimer2;
    public static int itemExtra;
    public static byte itemStyle;
    /**
     * Only effectXs[0] is read here, in loadStage.
     */
    static int[] effectXs = new int[4];
    public static int animPhase;

    private static void advanceFrame() {
        // Moves to the next entry of the current group and loads its values
        final int group = colorIndex;
        // questFlags of -1 marks the first call, so no previous entry exists and fromPoint falls
        // back to 0 instead of the last entry's type.
        fromPoint = questFlags == -1 ? 0 : inventorySlot;
        questFlags++;
        // Wraps back to entry 0, for example size 3 and index 2 give 3 % 3 = 0; a group with size
        // 0 makes this throw ArithmeticException.
        questFlags %= groupSize[group];
        inventorySlot = groupType[group][questFlags];
        choiceCount = 0;
        choiceH = groupDir[group][questFlags];
        choiceEnd = groupFlags[group][questFlags];
        choiceStart = groupExtra[group][questFlags];
        // Both stored times go through scaleTime, as actorLimit does, so they are in the same unit
        // as the other frame counts.
        questTimer = scaleTime(groupX[group][questFlags]);
        questReward = 0;
        duration = scaleTime(groupY[group][questFlags]);
        attacking = false;
        lightOn = choiceEnd == 0;
    }

    /**
     * Reads one level record: a byte of starting rows, a step count, then per step a fixed run of
     * fields, a length-prefixed byte table and two small tables. Any exception, including a step
     * count above the fixed capacity of 20, ends loading silently and leaves the state partly set.
     */
    private static void loadLevel(DataInputStream stream) {
        try {
            int length = 0;
            int i = 0;
            byte initialRows = stream.readByte();
            cutsceneIndex = stream.readInt();
            huffmanLengths = new byte[20];
            scriptB = new byte[20];
            scriptC = new byte[20];
            scriptD = new byte[20];
            scriptE = new byte[20];
            scriptF = new byte[20];
            bpmTable = new int[20];
            scriptG = new byte[20];
            scriptH = new byte[20];
            scriptI = new byte[20];
            scriptJ = new byte[20];
            scriptK = new byte[20];
            scriptL = new byte[20];
            scriptTableA = new byte[20][];
            // Sizes 6 and 4 must match what findIndex walks, since it uses table.length to bound
            // its search.
            scriptTableC = new byte[20][6];
            scriptTableB = new byte[20][4];

            for (i = 0; i < cutsceneIndex; ++i) {
                huffmanLengths[i] = stream.readByte();
                scriptB[i] = stream.readByte();
                scriptC[i] = stream.readByte();
                scriptD[i] = stream.readByte();
                scriptE[i] = (byte) scaleTime(stream.readInt());
                scriptF[i] = (byte) scaleTime(stream.readInt());
                bpmTable[i] = stream.readInt();
                scriptG[i] = stream.readByte();
                scriptH[i] = stream.readByte();
                scriptI[i] = stream.readByte();
                scriptJ[i] = stream.readByte();
                scriptK[i] = stream.readByte();
                scriptL[i] = stream.readByte();
                // Each step's first table is length-prefixed, so every step can hold a different
                // number of entries.
                length = stream.readInt();
                scriptTableA[i] = new byte[length];

                for (int j = 0; j < length; ++j) {
                    scriptTableA[i][j] = stream.readByte();
                }

                scriptTableB[i][0] = stream.readByte();
                scriptTableB[i][1] = stream.readByte();
                scriptTableB[i][2] = stream.readByte();
                scriptTableB[i][3] = stream.readByte();
                scriptTableC[i][0] = stream.readByte();
                scriptTableC[i][1] = stream.readByte();
                scriptTableC[i][2] = stream.readByte();
                scriptTableC[i][3] = stream.readByte();
                scriptTableC[i][4] = stream.readByte();
                scriptTableC[i][5] = stream.readByte();
            }

            currentStep = 0;
            scriptDepth = 0;
            scriptResult = 0;
            scriptLine = 0;
            // Column 0 and row 0 make createSprite treat this unit as the anchor, giving it the
            // fixed pixel position (111, 17) and flag 0x8000.
            createSprite(42, 0, 0, 0, 8388864, 111, 17);

            // Adds columns 1 to 5 and -1 to -5, so row 0 holds 11 units around the anchor.
            for (i = 1; i <= 5; ++i) {
                createSprite(42, 0, i, 0, 8388864, 0, 0);
                createSprite(42, 0, -i, 0, 8388864, 0, 0);
            }

            beatCounter = 0;
            // Must come before the row loop, because updateBlocks reads currentStep's tables and
            // the scriptFlags value set here.
            setCurrentStep(0);

            // Each call pushes a new row in above the others, so initialRows rows are generated
            // before play starts.
            for (i = 0; i < initialRows; ++i) {
                updateBlocks();
            }

            Sprite blockSprite = fetchSprite(69);
            noteValues = new int[11];
            // Runs before the actors are created because noteValues supplies each preview block's
            // colour.
            buildBlockPattern();
            blockSprites = new Actor[11];
            blockStates = new byte[11];

            for (i = 10; i >= 0; --i) {
                // All 11 preview blocks start at (150, 296) and hidden; resetBlocks and
                // updateRowIntro move them later.
                blockSprites[i] = createActor(blockSprite, 0, 150, 296, noteValues[i], 2, 2, true);
                setSpriteFlag(blockSprites[i], false);
                blockStates[i] = 0;
            }

            varCount = 13;
            // Integer division, so with scriptB = 4 this gives 11 / 4 + 1 = 3; a zero entry in
            // scriptB throws here.
            dropRate = 11 / scriptB[currentStep] + 1;
            // Negative, so the slide loop in updateLevel runs no times until updateLevel sets the
            // value to 0.
            rowsDropped = -dropRate;
            mapHeight3 = 3;
            // 4320 is 240 × 18, one int for each pixel of the temporary image; both are released
            // once renderIcon has built effect image 5, which updateLevel shows on a step change.
            bufferImage = Image.createImage(240, 18);
            fontOffsets = new int[4320];
            effectImages[5] = renderIcon(3852, 1, 0);
            bufferImage = null;
            fontOffsets = null;
        } catch (Exception e) {
        }

    }

    /**
     * Walks one cell at a time from the middle of an ascending table until the value falls between
     * table[index - 1] and table[index] or equals table[index]. Reaching either end returns 0.
     * Example with {10, 30, 60, 90}: value 40 starts at index 2, 40 < 60 and 40 > 30, so 2 is
     * returned; value 5 steps down to index 0 and gets 0; value 95 steps up to index 4, the
     * length, and also gets 0.
     */
    private static int findIndex(final int tableId, final int value) {
        byte[] table;
        if (tableId == 0) {
            table = scriptTableB[currentStep];
        } else {
            table = scriptTableC[currentStep];
        }

        int length;
        int index;
        for (index = (length = table.length) >> 1; index != 0 && index != length; ) {
            if (value < table[index]) {
                // Always safe to read index - 1 here, since the loop condition keeps index above
                // 0.
                if (value > table[index - 1]) {
                    return index;
                }

                --index;
            } else if (value == table[index]) {
                return index;
            } else {
                ++index;
            }
        }

        return 0;
    }

    /**
     * Fills the 11 colour slots of noteValues: first runs of three equal colours, then pairs
     * placed in free cells, then single random colours in whatever cells are left. The counts of
     * runs and pairs come from percentage rolls mapped through the current step's tables by
     * findIndex.
     */
    private static void buildBlockPattern() {
        int tripleCount = findIndex(0, nextRandom(100));
        int pairCount = findIndex(1, nextRandom(100));
        int position = tripleCount * 3;
        // Caps pairs so they fit in the cells the runs leave: two runs use 6 cells, 11 - 6 = 5,
        // and 5 >> 1 allows at most 2 pairs.
        if (pairCount << 1 > 11 - position) {
            pairCount = 11 - position >> 1;
        }

        // Each run's start moves forward by a random amount below limit - position, and limit
        // grows by 3 per run. With two runs limit starts at 6: a draw of 2 fills cells 2 to 4,
        // position becomes 5 and limit 9, so the next start lies between 5 and 8 and its last cell
        // is at most 10.
        int limit = 12 - position;
        position = 0;
        int usedMask = 0;

        int color;
        int cell;
        int i;
        for (i = 0; i < tripleCount; ++i) {
            color = nextRandom(huffmanLengths[currentStep]);
            position += nextRandom(limit - position);
            // Bit n of usedMask marks cell n as taken; 7 << position marks the three cells of the
            // run.
            usedMask |= 7 << position;
            noteValues[position++] = color;
            noteValues[position++] = color;
            noteValues[position++] = color;
            limit += 3;
        }

        for (i = 0; i < pairCount; ++i) {
            color = nextRandom(huffmanLengths[currentStep]);

            // Linear probe from a random cell to the next free one, wrapping from 10 to 0; the cap
            // on pairs keeps at least one free cell.
            for (cell = nextRandom(11); (usedMask & 1 << cell) != 0; cell = (cell + 1) % 11) {
            }

            usedMask |= 1 << cell;
            noteValues[cell++] = color;
            // A pair that starts in the last cell wraps its second cell round to cell 0.
            if (cell == 11) {
                cell = 0;
            }

            usedMask |= 1 << cell;
            noteValues[cell] = color;
        }

        // 2047 has the low 11 bits set, so this is true when any cell is still free; each free
        // cell gets its own random colour.
        if ((usedMask ^ 2047) != 0) {
            for (i = 0; i < 11; ++i) {
                if ((usedMask & 1 << i) == 0) {
                    noteValues[i] = nextRandom(huffmanLengths[currentStep]);
                }
            }
        }

    }

    /**
     * Draws a new preview pattern and puts all 11 blocks back at their hidden start point above
     * the field, with state 0 so updateLevel can slide them again.
     */
    private static void resetBlocks() {
        buildBlockPattern();

        for (int i = 10; i >= 0; --i) {
            setSpriteParams(blockSprites[i], noteValues[i], 2);
            setSpritePosition(blockSprites[i], aiDelay + 30, animStep + 2 - 26);
            setSpriteFlag(blockSprites[i], false);
            blockStates[i] = 0;
        }

        // Gives 13 when beatCounter is odd and 22 when it is even; updateRowIntro uses it as the x
        // of the first block's target, with later blocks 19 pixels apart.
        varCount = 13 + (((beatCounter & 1) != 0 ? 1 : 0) != 0 ? 0 : 9);
    }

    /**
     * Takes a pooled Unit, places it at (column, row) in the group and then ORs in the caller's
     * flags, so these add to whatever addSprite set. Only the unit at column 0 and row 0 gets an
     * explicit 16.16 fixed-point position and the anchor flag 0x8000. markMoved and updateGridCell
     * run last, after the type and cell are final.
     */
    private static Unit createSprite(final int type, final int group, final int column, final int row, final int flags, final int x, final int y) {

        Unit unit = Unit.acquireUnit();
        if (column == 0 && row == 0) {
            unit.flags |= 0x8000;
            unit.fixedX = x << 16;
            unit.fixedY = y << 16;
        }

        unit.type = type;
        addSprite(unit, group, column, row);
        unit.flags |= flags;
        unit.markMoved();
        unit.updateGridCell();

        return unit;
    }

    /**
     * Pushes a new row in above the grid. It creates 11 placeholder units of type 42 at row 1,
     * moves the anchor to the new centre and then shifts every unit down one row. Units at row 0
     * are the previous call's placeholders; they get their real type now, as they move down to row
     * -1, so each row is coloured one call after it is created.
     */
    private static void updateBlocks() {
        mapHeight3 = 3;
        dirty2 = true;
        Unit.gridDirty = true;
        // beatCounter goes up by one per call, so rows alternate between odd and even layouts.
        int odd = (beatCounter & 1) != 0 ? 1 : 0;
        Unit previous = slots[0].unit;
        // On odd rows the new units are created one column to the left, and the shift loop below
        // adds 1 back, so the centre created at column -1 ends at column 0.
        int shift = odd != 0 ? -1 : 0;
        Unit center = createSprite(42, 0, shift, 1, 8388864, 120, 20);
        for (int i = 1; i <= 5; i++) {
            createSprite(42, 0, shift + i, 1, 8388864, 120, 20);
            createSprite(42, 0, shift - i, 1, 8388864, 120, 20);
        }
        slots[0].unit = center;
        // The 0x8000 anchor flag moves to the new centre, which takes the old anchor's fixed
        // position.
        previous.flags &= ~0x8000;
        center.flags |= 0x8000;
        center.fixedX = previous.fixedX;
        center.fixedY = previous.fixedY;
        // half a cell (9 pixels in 16.16 fixed point) to the left or right
        center.fixedX += odd != 0 ? -589824 : 589824;
        // Each row without specials raises scriptFlags by scriptI, so the chance of beating the
        // percentage roll grows until it succeeds and scriptFlags drops back to scriptH. Example:
        // starting at 10 with scriptI 5, the next row compares 15 against the roll.
        scriptFlags += scriptI[currentStep];
        int specialMask = 0;
        if (scriptFlags > nextRandom(100)) {
            scriptFlags = scriptH[currentStep];
            int picks;
            // Always at least one pick; each further pick needs nextRandom(4) to be 0, and scriptC
            // caps the total.
            for (picks = 1; picks < scriptC[currentStep] && nextRandom(4) == 0; picks++) {
            }
            // choose random distinct columns out of the 11
            int freeMask = 2047;
            int taken = 0;
            while (picks-- > 0) {
                // Clears one still-set bit per pick, and the range of the draw shrinks by one each
                // time, so columns already taken are not chosen again.
                freeMask ^= 1 << indexOfSetBit(freeMask, nextRandom(11 - taken) + 1);
                taken++;
            }
            // After the complement the picked columns are the set bits, tested below against
            // column + 5, which maps columns -5 to 5 onto bits 0 to 10.
            specialMask = ~freeMask;
        }
        for (int i = 0; i < Unit.count; i++) {
            Unit unit = Unit.units[i];
            // On even calls the row-0 unit at column -5 is detached and flagged 0x20000 instead of
            // being typed and moved down.
            if (odd == 0 && unit.row == 0 && unit.column == -5) {
                detachUnit(unit);
                unit.flags |= 0x20000;
            } else {
                if (unit.row == 0) {
                    // Clears bit 0x100, which is part of 8388864, the flags every placeholder was
                    // created with, once the unit gets its real type.
                    unit.flags &= ~0x100;
                    if ((1 << unit.column + 5 & specialMask) != 0) {
                        // bpmTable holds a bitmask of allowed special kinds; one of its set bits
                        // is drawn at random and mapped to a unit type through collisionMap.
                        int pool = bpmTable[currentStep];
                        int pick = nextRandom(countBits(pool)) + 1;
                        int bit = indexOfSetBit(pool, pick);
                        unit.type = collisionMap[bit];
                    } else if (scriptResult == 0) {
                        unit.type = nextRandom(huffmanLengths[currentStep]);
                    } else {
                        unit.type = noteValues[unit.column + 5];
                    }
                }
                unit.column -= shift;
                unit.row--;
            }
        }
        beatCounter++;
    }

    /**
     * prepareStep gets the step number before the clamp; currentStep is then clamped to the last
     * step, so with 5 steps a request for 7 keeps using step 4's values.
     */
    private static void setCurrentStep(int step) {
        prepareStep(step);
        if (step >= cutsceneIndex) {
            step = cutsceneIndex - 1;
        }
        currentStep = step;
        animCount = 0;
        Unit.comboCount = 0;
        scriptLine = 0;
        scriptFlags = scriptG[currentStep];
        bitBudget = scriptJ[currentStep];
        bitBudgetMax = scriptK[currentStep];
        bitBudgetStep = scriptL[currentStep];
    }

    /**
     * Runs only in mode 2 while not paused, and consumes the rows that updateRowIntro queues
     * through scriptResult: one row per frame, each followed by a new preview pattern.
     */
    private static void updateLevel() {
        if (mode == 2 && !paused) {
            if (scriptResult > 0) {
                updateBlocks();
                scriptResult--;
                rowsDropped = 0;
                resetBlocks();
            }
            // One shot before the limit, plays a warning on exitButton and sets eventIndex to 24
            // frames, after which updateRowIntro plays the next animation.
            if (Unit.shotFinished && Unit.shotCount == scriptB[currentStep] - 1) {
                playActorAnimation(exitButton, 10, 2, true, -1, -1, 0);
                eventIndex = 24;
                requestRepaint();
            } else if (Unit.shotCount >= scriptB[currentStep] || Unit.count == 11 && !varDirty) {
                mapHeight3 = 0;
                varDirty = true;
                animPhase = 0;
                setSpriteFlag(activeBullet, false);
                playActorAnimation(exitButton, 8, 1, true, 0, 2, 0);
                Unit.shotCount = 0;
            }
            // scriptLine counts progress within the step; reaching scriptD moves to the next step,
            // shows effect image 5 at (120, 160) and works out dropRate again for the new shot
            // limit.
            if (scriptLine >= scriptD[currentStep]) {
                setCurrentStep(++scriptDepth);
                short effect = addImageEffect(effectImages[5], 0, 120, 160, 2000, 2);
                setEffectMotion(effect, 0, 0, 0, 0, 1, 0, 0, 500);
                dropRate = 11 / scriptB[currentStep] + 1;
            }
            // The first rowsDropped preview blocks each move at most three times, to the (x, y)
            // pairs in levelWidths at i * 6 + state * 2; for block 2 in state 1 that reads offsets
            // 14 and 15.
            for (int i = 0; i < rowsDropped; i++) {
                byte state;
                if ((state = blockStates[i]) < 3) {
                    int offset = i * 6 + (state << 1);
                    setSpriteFlag(blockSprites[i], true);
                    moveActor(blockSprites[i], levelWidths[offset], levelWidths[offset + 1]);
                    blockStates[i]++;
                }
            }
            // Progress percentage of the current step; a zero entry in scriptD would divide by
            // zero.
            setProgress(scriptLine * 100 / scriptD[currentStep]);
        }
    }

    /**
     * Animates the preview row into the top of the grid over frames 0 to 7; at frame 8 it shows
     * the bullet again and queues one row for updateLevel by incrementing scriptResult.
     */
    private static void updateRowIntro() {
        if (gameMode != 3) {
            return;
        }
        // The pre-decrement check makes the animation play once, on the frame the countdown
        // reaches 0.
        if (eventIndex > 0 && --eventIndex == 0) {
            playActorAnimation(exitButton, 3, 2, true, -1, -1, 0);
        }
        if (varDirty) {
            if (animPhase == 8) {
                setSpriteFlag(activeBullet, true);
                varDirty = false;
                scriptResult++;
                return;
            }
            // slide the preview blocks into the new row over seven frames
            int offset = 1 - (beatCounter & 1);
            int startX = aiDelay + 30;
            int startY = animStep + 2 - 26;
            // Linear interpolation from startY to 17: with startY 100 this gives 100 at phase 0
            // and 100 - 83 = 17 at phase 7.
            int y = startY - (startY - 17) * animPhase / 7;
            for (int i = 0; i < 11 - offset; i++) {
                // Each block slides from startX to varCount + i * 19, so with varCount 13 block 2
                // ends at x 51.
                int x = startX + (varCount + i * 19 - startX) * animPhase / 7;
                int index = offset == 1 ? i + 1 : i;
                setSpritePosition(blockSprites[index], x, y);
            }
            animPhase++;
        }
    }

    /**
     * Drops the per-step tables and preview state; updateLevel, findIndex and updateBlocks must
     * not run again before the next loadLevel.
     */
    private static void releaseLevelData() {
        huffmanLengths = null;
        scriptB = null;
        scriptC = null;
        scriptD = null;
        scriptE = null;
        scriptF = null;
        bpmTable = null;
        scriptG = null;
        scriptH = null;
        scriptI = null;
        scriptJ = null;
        scriptK = null;
        scriptL = null;
        scriptTableA = null;
        scriptTableC = null;
        scriptTableB = null;
        noteValues = null;
        blockSprites = null;
        blockStates = null;
    }

    /**
     * Loads a stage layout into Unit, then puts the unit in the slot chosen by pageIndex at (120,
     * 17) and resets the sink values: offset 320, steps of 13 and no sink pending. Exceptions end
     * loading silently.
     */
    private static void loadStage(DataInputStream stream) {
        try {
            eventTarget = pageIndex;
            Unit.loadLayout(stream);
            Unit.gridDirty = true;
            Unit unit;
            if ((unit = slots[eventTarget].unit) != null) {
                unit.setPosition(120, 17);
            }
            eventCount2 = 13;
            eventTimer = 320;
            eventFlags = 320;
            eventOn = false;
            if (effectXs[0] == 770) {
                mapHeight3 = 3;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs only in mode 3 while not paused. Every levelParams[8] shots it queues a sink, which is
     * applied once Unit has finished animating, and it writes the resulting y into every bound
     * that follows the field.
     */
    private static void updateBoss() {
        if (mode == 3 && !paused) {
            if (actorTarget == null) {
                // Created on first use and cleared again by unloadBoss.
                actorTarget = createActor(actorObject, 0, 120, 320, 0, 3, 2, false);
            }
            if (Unit.allCleared && gameMode != 4) {
                queueEvent(50);
            }
            // The sink waits until no grid animation runs, so units do not jump mid-move; each
            // sink lowers eventTimer by eventCount2.
            if (eventOn && !Unit.isAnimating() && !paused) {
                eventTimer -= eventCount2;
                eventOn = false;
                Unit.gridDirty = true;
            }
            // Warnings two and one shots before the sink: a 24-frame shake, then a 36-frame shake,
            // both with amplitude 1.
            if (Unit.shotFinished && Unit.shotCount == levelParams[8] - 2) {
                startShake(24, 1);
            }
            if (Unit.shotFinished && Unit.shotCount == levelParams[8] - 1) {
                startShake(36, 1);
            }
            if (Unit.shotCount >= levelParams[8]) {
                eventOn = true;
                Unit.shotCount = 0;
                // Setting actorX to 0 stops any shake still running when the sink is queued.
                actorX = 0;
            }
            // bulletCount must be non-zero for this percentage.
            setProgress((bulletX - 11) * 100 / bulletCount);
            currentLayer = -1;
            int y = eventTimer;
            // while shaking, alternate the offset up and down each frame
            if (actorX > 0) {
                // With amplitude 1 the offset goes eventTimer + 1, eventTimer - 1 and so on while
                // actorX counts down.
                y += (actorX & 1) == 0 ? actorY : -actorY;
                actorX--;
            }
            animStep = y;
            cameraY = y;
            mapHeight = y;
            boundsBottom = y;
            boundsRight = y;
            setSpritePosition(actorTarget, 120, y);
            // OR keeps dirty2 set once raised; it is set only when y differs from the last frame's
            // value.
            dirty2 |= y != eventFlags;
            eventFlags = y;
        }
    }

    /**
     * Draws nothing outside mode 3; the background goes first so the sprite is drawn over it.
     */
    private static void drawBoss() {
        if (mode != 3) {
            return;
        }
        drawBackground();
        actorSprite.draw(graphics, 0, 120, bulletCount2);
    }

    /**
     * Frees the two sprites loaded for mode 3, clears their references and the shake, and restores
     * the full 240 × 320 clip on the back buffer.
     */
    private static void unloadBoss() {
        if (mode != 3) {
            return;
        }
        freeSprite(83);
        actorObject = null;
        actorTarget = null;
        freeSprite(64);
        actorSprite = null;
        actorX = 0;
        backBuffer.setClip(0, 0, 240, 320);
    }

    /**
     * Only arms the shake; updateBoss applies it frame by frame. ballTargetY keeps the offset from
     * when the shake began.
     */
    private static void startShake(int frames, int amplitude) {
        actorX = frames;
        actorY = amplitude;
        ballTargetY = animStep;
        requestRepaint();
    }

    /**
     * Reads resource 34: a lesson count, then for each lesson an int that divides by 3 to give its
     * step count, each step being 27 bytes, three 9-byte records of short, short, byte, byte and
     * three ignored bytes. A stored 12 gives 4 steps, or 108 skipped bytes. The arrays hold 6
     * steps; any exception stops reading silently.
     */
    private static void loadTutorialSteps(int lesson) {
        try {
            DataInputStream stream = openResource(34);
            int lessonCount = stream.readInt();
            // A lesson above the count returns early and leaves the step arrays as they were.
            if (lessonCount < lesson) {
                return;
            }
            // skip the entries of the preceding lessons, 27 bytes per step
            while (lesson-- > 0) {
                int skipped = stream.readInt() / 3;
                while (skipped-- > 0) {
                    stream.skip(27L);
                }
            }
            int stepCount = stream.readInt() / 3;
            for (int i = 0; i < stepCount; i++) {
                animStartA[i] = stream.readShort();
                animStartB[i] = stream.readShort();
                animStartC[i] = stream.readByte();
                animKindA[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                animEndA[i] = stream.readShort();
                animEndB[i] = stream.readShort();
                animEndC[i] = stream.readByte();
                animKindB[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                animSpeedA[i] = stream.readShort();
                animSpeedB[i] = stream.readShort();
                animSpeedC[i] = stream.readByte();
                animKindC[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * State machine on actorCount2: 0 sets up step actorDir, 1 checks each frame for pass or fail,
     * 2 waits actorFrame frames with the result shown, and 3 resumes play and goes back to 0.
     * actorSpeed picks the check; actorDir is both the step index and the variant.
     */
    private static void updateTutorial() {
        if (gameMode != 4) {
            return;
        }
        switch (actorCount2) {
            case 0:
                setSpriteParams(blockA, dropColor, 2);
                setSpriteParams(blockB, rightButtonY, 2);
                setSpriteParams(exitButton, 0, 2);
                bossId = animStartA[actorDir];
                bossTimer2 = animStartB[actorDir];
                itemExtra = animStartC[actorDir];
                itemStyle = animKindA[actorDir];
                clearEvent(20);
                cameraX3 = 0;
                actorAlive = false;
                actorFrame = 0;
                actorVisible = false;
                actorSolid = false;
                Unit.matched = false;
                Unit.launched = false;
                animCount = 0;
                // escapeCount is saved in bossPhase and reset, so the checks count only this
                // step's escapes; state 2 puts the saved value back.
                bossPhase = escapeCount;
                escapeCount = 0;
                actorCount2 = 1;
                return;
            case 1:
                {
                    boolean passed = false;
                    // Going over levelParams[6] fails the step whatever the variant.
                    int failed = cameraX3 > levelParams[6] ? 1 : 0;
                    if (actorSpeed == 0) {
                        switch (actorDir) {
                            case 0:
                                // In these first two variants actorFrame stays 0, so a pass or
                                // fail moves through state 2 with no wait.
                                if (hasEvent(25)) {
                                    failed = 1;
                                    break;
                                }
                                // 70 in 16.16 fixed point
                                passed = aimAngle > 4587520;
                                break;
                            case 1:
                                if (hasEvent(25)) {
                                    failed = 1;
                                    break;
                                }
                                // Mirror of the check above: aimAngle must go past -70 in 16.16
                                // fixed point.
                                passed = aimAngle < -4587520;
                                break;
                            case 2:
                                passed = actorAlive;
                                actorFrame = actorLimit;
                                break;
                            default:
                                break;
                        }
                    } else if (actorSpeed == 1) {
                        passed = actorAlive;
                        actorFrame = actorLimit;
                    } else if (actorSpeed == 2) {
                        switch (actorDir) {
                            case 0:
                                passed = actorAlive;
                                actorFrame = actorLimit;
                                break;
                            case 1:
                                passed = activeWeight > bannerY && !Unit.matched;
                                actorFrame = actorLimit;
                                break;
                            case 2:
                                passed = activeWeight > bannerY + 3;
                                actorFrame = actorLimit;
                                break;
                            default:
                                break;
                        }
                        // In these variants any escape fails the step even if its condition
                        // passed.
                        if (escapeCount != 0) {
                            failed = 1;
                            passed = false;
                        }
                    } else if (actorSpeed == 3) {
                        switch (actorDir) {
                            case 0:
                                passed = actorSolid;
                                actorFrame = actorLimit;
                                break;
                            case 1:
                                passed = actorVisible;
                                actorFrame = actorLimit;
                                break;
                            case 2:
                                passed = actorAlive;
                                actorFrame = actorLimit;
                                break;
                            default:
                                break;
                        }
                    } else if (actorSpeed == 4) {
                        passed = activeWeight <= bannerY - 6;
                        actorFrame = actorLimit;
                    } else if (actorSpeed == 5) {
                        passed = escapeCount == 1;
                        actorFrame = actorLimit;
                    } else {
                        passed = hasEvent(25);
                        actorFrame = actorLimit;
                    }
                    // A launch that finished without a match fails every step except variant 2 of
                    // check 2.
                    if (Unit.launched && !Unit.isLaunching() && !Unit.matched && (actorSpeed != 2 || actorDir != 2)) {
                        failed = 1;
                    }
                    // A pass is checked before failure, so a frame that meets both counts as a
                    // pass; only a pass moves actorDir and pageIndex on.
                    if (passed) {
                        bossId = animEndA[actorDir];
                        bossTimer2 = animEndB[actorDir];
                        itemExtra = animEndC[actorDir];
                        itemStyle = animKindB[actorDir];
                        actorDir++;
                        pageIndex++;
                        actorCount2 = 2;
                        break;
                    }
                    if (failed != 0) {
                        failTutorialStep();
                    }
                    return;
                }
            case 2:
                // pageIndex against animFrame3 tells whether all steps are done: the last step
                // queues event 50, otherwise the grid is cleared for the next step.
                if (actorFrame == 0 && pageIndex >= animFrame3) {
                    clearEvent(20);
                } else if (actorFrame < 0) {
                    if (pageIndex >= animFrame3) {
                        clearEvent(20);
                        queueEvent(50);
                    } else {
                        Unit.clearAll();
                    }
                    queueEvent(40);
                    actorCount2 = 3;
                    escapeCount = bossPhase;
                }
                // Runs every frame of state 2, so a wait of actorLimit frames reaches the negative
                // branch after actorLimit + 1 frames.
                actorFrame--;
                return;
            case 3:
                resumeGame();
                animTotal = 0;
                counterAx = 0;
                bitBufferPos = bitRepeatLimit;
                bonusCount = nextBonusCount();
                showTutorialStep();
                clearEvent(20);
                actorCount2 = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Shows the fail message from the Speed arrays and enters the wait state without changing
     * actorDir, so the same step is set up again; actorFrame is left as it is.
     */
    public static final void failTutorialStep() {
        bossId = animSpeedA[actorDir];
        bossTimer2 = animSpeedB[actorDir];
        itemExtra = animSpeedC[actorDir];
        itemStyle = animKindC[actorDir];
        actorCount2 = 2;
    }

    /**
     * Clears the bonus flags and drops both references.
     */
    private static void clearBoss() {
        bossObject = null;
        bonusPending = false;
        bonusShown = false;
        bossSprite = null;
    }
}
