/*
 * Runs a game screen from static state alone. A stepped loader builds effect images with a
 * transparent key colour and caches a menu background. readLevel fills the path, spawn points,
 * wave tables and damage stages from a stream. Each frame, updateGame2 moves a box along that
 * path, counts down per-line timers that call spawnNextGroup and spawnWave, and reacts to units
 * reaching the box through onTapUnit and onReleaseUnit. A second sliding box, driven by
 * startSelection and tickAnimation, carries a new unit in from a screen edge and attaches it to a
 * free unit. The two machines talk through queued events 28 and 29; unit positions are 16.16 fixed
 * point, while box positions are pixels on a 240 by 320 screen.
 */
package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.cMIDlet;

/**
 * Every field is static, so the menu loader, the sliding box and the level state machine all share
 * one copy of their state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Static reference to the MIDlet instance (the application entry point)
    public static cMIDlet midlet;
    public static Graphics graphics;
    public static boolean running = true;
    public static int frameCounter;
    public static int screenTimer;
    public static int[] bufferCache;
    public static byte[][][] resourceTables;
    /**
     * Scratch sprites indexed by the slot argument of renderIcon; each render reloads the chosen
     * slot with new data.
     */
    public static Sprite[] sprites = new Sprite[3];
    public static boolean needsRedraw2;
    public static byte dialogType;
    public static Graphics backBuffer;
    public static int currentLayer;
    public static int mode;
    public static boolean paused;
    public static int flags;
    public static Sprite menuSprite;
    public static boolean endFlag;
    static int lastKey = -1;
    static int commandDelay = -1;
    public static int frameTick = 0;
    public static int highlightColor;
    static Actor[] actors = new Actor[60];
    static Slot[] slots = new Slot[5];
    public static Actor activeBullet;
    public static int bitBudgetMax;
    public static int bitBudgetStep;
    public static int musicVolume;
    public static int bulletCount2;
    public static int failCount;
    public static int counterAE;
    public static int activeBlock;
    public static int hitCount;
    public static int advanceNote;
    static Actor[] bullets = new Actor[10];
    public static boolean hudDirty;
    /**
     * Entries 4 and 5 are compared and stored by updateMenuSlot as part of the menu cache key.
     */
    static int[] levelParams = new int[10];
    public static int counterBK;
    public static int counterBL;
    public static int counterBM;
    public static int counterBN;
    public static int counterBO;
    public static int counterBP;
    /**
     * lastSlot0 through clipH hold the values used by the last completed menu build;
     * updateMenuSlot skips rebuilding while they still match counterBK through counterBP and
     * levelParams[4] and [5].
     */
    public static int lastSlot0;
    public static int lastX0;
    public static int lastY0;
    public static int lastSlot1;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    /**
     * Asset ids for the images built in loadImages step 6; since they fill effectImages from index
     * 6, at most 12 fit.
     */
    public static short[] fontWidths;
    /**
     * Scratch 240 by 18 image that renderIcon draws into; it exists only between loadImages steps
     * 0 and 7.
     */
    public static Image bufferImage;
    /**
     * Pixel scratch of 4320 ints, one per pixel of bufferImage, reused for every rendered icon and
     * released together with it.
     */
    public static int[] fontOffsets;
    /** Flag: the effect images have been built. */
    public static boolean fontLoaded;
    static Image[] effectImages = new Image[18];
    public static Sprite backSprite;
    /**
     * textBoxA is the sliding box and textBoxB the unit it carries; initUi adds both hidden.
     */
    public static Actor textBoxA;
    public static Actor textBoxB;
    // Box animation state: 1 = slide in, 2 = hold, 3 = slide out, 4 = pass across.
    public static int animState;
    // Remaining frames for the current slide and its total frame count.
    public static int animTicks;
    public static int animTotal2;
    // Current on-screen position of the box.
    public static int curX;
    public static int curY;
    // Start and target positions of the slide.
    public static int startX;
    public static int startY;
    /**
     * Edge point the slide starts from or ends at, -25 or 265, which is 25 pixels past either side
     * of the 240-pixel-wide screen; lineSpacing is the matching y.
     */
    public static int charSpacing;
    public static int lineSpacing;
    /**
     * Unit the carried unit will attach to. dialogIndex is the free side (1 or 2), dialogCount is
     * the carried unit's type, and dialogOpen is true when the box enters from the left.
     */
    public static Unit dialogController;
    public static int dialogIndex;
    public static int dialogCount;
    public static boolean dialogOpen;
    // Number of slide requests waiting until the current one finishes.
    public static int dialogSpeaker;
    public static Sprite actorSprite;
    public static Actor dialogBox;
    public static int pathLength;
    /**
     * Current state of the updateGame2 machine; choiceSelected keeps the previous frame's state so
     * that entry actions run only once.
     */
    public static int choiceCount;
    public static int choiceSelected;
    /**
     * Box position in screen pixels, interpolated along the path.
     */
    public static int camX;
    public static int camY;
    /**
     * Side length in pixels of the square around the box that onTapUnit tests.
     */
    public static int fromPoint;
    public static int choiceW;
    /**
     * Slot of the last unit found touching near the box; states 3 and 6 act on that slot.
     */
    public static int inventorySlot;
    /**
     * Chance compared with nextRandom(100) that a touch near the box switches to state choiceW.
     */
    public static int selectChance;
    /**
     * counterCu is health and energy is a second pool; readLevel resets both to 100, and either
     * one reaching zero ends the run in state 9 or state 10.
     */
    public static int counterCu;
    /**
     * Health stage picked by takeDamage; it indexes delayTable for the length of a stun.
     */
    public static int colorIndex;
    public static int choiceStart;
    /**
     * Frames to wait in state 0; questReward and duration are the progress and the length of the
     * current path leg in state 1.
     */
    public static int questTimer;
    public static int questReward;
    public static int duration;
    /**
     * Indices of the path points the current leg runs from and to.
     */
    public static int activeSlot;
    public static int nextSlot;
    public static boolean attacking;
    public static int energy;
    /**
     * Frames left in a stun (state 2) or a flash (state 8).
     */
    public static int shopStock;
    /**
     * Frames left in states 3, 5, 6 and 7 before the machine returns to afterState.
     */
    public static int attackTimer;
    /**
     * returnState is where state 2 returns, afterState is where the timed states return, and
     * savedState is where state 8 returns.
     */
    public static int returnState;
    public static int afterState;
    public static int savedState;
    /**
     * Path points in screen pixels, up to 16.
     */
    static int[] pathX = new int[16];
    static int[] pathY = new int[16];
    /**
     * Placement records read per group from the level: up to 3 groups of 12 entries.
     */
    static int[] groupSize = new int[3];
    static byte[][] groupType = new byte[3][12];
    static short[][] groupX = new short[3][12];
    static short[][] groupY = new short[3][12];
    static byte[][] groupDir = new byte[3][12];
    static byte[][] groupFlags = new byte[3][12];
    static byte[][] groupExtra = new byte[3][12];
    /**
     * Stun length for each health stage, passed through scaleTime when read.
     */
    static int[] delayTable = new int[3];
    /**
     * Health thresholds for each stage; entry 0 is fixed at 100 and the other two come from the
     * level.
     */
    static int[] enemyDropB = new int[3];
    /**
     * Damage dealt per blocked hit; a value of zero sends the hit to state 8 instead of
     * takeDamage.
     */
    public static int playerLevel;
    /**
     * Energy lost each time onReleaseUnit runs.
     */
    public static int drain;
    /**
     * Frames between waves on a line once that line's slot is free.
     */
    public static int interval;
    public static int pathCount;
    /**
     * Spawn base point of each line in pixels. skillC is the line's countdown: 0 waits for the
     * slot to clear, and a positive value counts down to the next wave.
     */
    static int[] skillA = new int[3];
    static int[] skillB = new int[3];
    static int[] skillC = new int[3];
    public static int spawnIndex;
    public static int groupCount;
    /**
     * trapTimers holds the unit count of each wave. For each unit, the other arrays hold two bytes
     * passed to setSpriteFrameArgs, the unit type, and a value ORed into the unit's flags. Up to 7
     * waves of 20 units fit.
     */
    static int[] trapTimers = new int[7];
    static byte[][] trapFrames = new byte[7][20];
    static byte[][] trapStates = new byte[7][20];
    static byte[][] trapFlags = new byte[7][20];
    static short[][] trapX = new short[7][20];
    /** Bit flags of the unit types used by the waves of the current level. */
    public static int trapCount;
    /**
     * Number of set bits in trapCount; random type picks draw an index below it.
     */
    public static int bitCount;
    /**
     * Range given to randomRange for the number of units retyped in state 5.
     */
    public static int minDelay;
    public static int maxDelay;
    public static int counterCS;
    public static int levelId;
    /**
     * Read as a byte and used both as the frame for loading actorSprite and as an argument to
     * addSprite.
     */
    public static int lightRadius;
    /**
     * While lit, the box uses frames 11 and 12 instead of 0 and 1 and blocks touches; a stun turns
     * it off and restores it afterwards.
     */
    public static boolean lightOn;
    public static boolean savedShield;
    public static boolean dodging;
    /**
     * Actor on each line that can hit the box and trigger state 8.
     */
    static Actor[] lightObjects = new Actor[3];
    /**
     * Half width and half height of the box's collision area with light objects; level ids 84 and
     * 85 use their own sizes.
     */
    public static int cutsceneStep;
    public static int cutsceneSpan;
    public static Sprite actorObject;
    public static Sprite dialogPortrait;

    /**
     * Expects slot to run 0 through 6 in order over several calls. Steps 1 and 3 load the sprites
     * named by counterBK and counterBN, and steps 2 and 4 draw them into backBuffer with frames
     * counterBM and counterBP. Step 5 draws asset 64 unless mode is 3, and step 6 records the
     * cache key and sets currentLayer to 7.
     */
    private static void updateMenuSlot(int slot) {
        // Builds the menu background layer one step per call; skipped when nothing changed.
        if (currentLayer == 7
                && counterBK == lastSlot0 && counterBL == lastX0 && counterBM == lastY0
                && counterBN == lastSlot1 && counterBO == clipX && counterBP == clipY
                && clipW == levelParams[4] && clipH == levelParams[5]) {
            menuSprite = null;
            return;
        }
        switch (slot) {
            case 0:
                return;
            case 1:
                if (counterBK >= 0) {
                    menuSprite = readSpriteOptional(counterBK, false);
                    menuSprite.needsRedraw = true;
                    menuSprite.dirty = true;
                    return;
                }
                break;
            case 2:
                if (menuSprite != null) {
                    menuSprite.setFrame(counterBM);
                    // The sprite is drawn once and released straight away, so at most one layer
                    // sprite is held at a time.
                    menuSprite.draw(backBuffer, counterBL, 120, 160);
                    menuSprite.release();
                }
                menuSprite = null;
                return;
            case 3:
                if (counterBN >= 0) {
                    menuSprite = readSpriteOptional(counterBN, false);
                    menuSprite.needsRedraw = true;
                    menuSprite.dirty = true;
                    return;
                }
                break;
            case 4:
                if (menuSprite != null) {
                    menuSprite.setFrame(counterBP);
                    menuSprite.draw(backBuffer, counterBO, 120, 160);
                    menuSprite.release();
                }
                menuSprite = null;
                return;
            case 5:
                if (mode != 3) {
                    menuSprite = loadSpriteUncached(64);
                    menuSprite.draw(backBuffer, 0, 120, 268);
                    menuSprite = null;
                    return;
                }
                break;
            case 6:
                lastSlot0 = counterBK;
                lastX0 = counterBL;
                lastY0 = counterBM;
                lastSlot1 = counterBN;
                clipX = counterBO;
                clipY = counterBP;
                clipW = levelParams[4];
                clipH = levelParams[5];
                currentLayer = 7;
                // In mode 3, asset 64 is kept as dialogPortrait instead of being drawn in step 5.
                if (mode == 3) {
                    dialogPortrait = fetchSprite(64);
                    actorObject = fetchSprite(83);
                }
                break;
        }
    }
    /**
     * Spreads image building over steps 0 to 7 so that each call does a bounded amount of work.
     * Step 0 must come first, because renderIcon returns null until the scratch buffers exist.
     * Step 7 frees those buffers and sets fontLoaded, after which every call does nothing.
     */
    private static void loadImages(int step) {
        if (!fontLoaded) {
            switch (step) {
                case 0:
                    // 240 by 18 is exactly 4320 pixels, matching the int buffer.
                    bufferImage = Image.createImage(240, 18);
                    fontOffsets = new int[4320];
                    return;
                case 1:
                    effectImages[0] = renderIcon(3850, 1, 0);
                    effectImages[1] = renderIcon(3851, 1, 0);
                    return;
                case 2:
                    effectImages[2] = renderIcon(3841, 0, 0);
                    return;
                case 3:
                    return;
                case 4:
                    effectImages[4] = renderIcon(3840, 1, 0);
                    return;
                case 5:
                    effectImages[3] = renderIcon(3843, 1, 0);
                    return;
                case 6:
                    // Each asset id in fontWidths fills effectImages from index 6 upward.
                    for (int i = 0; i < fontWidths.length; i++) {
                        effectImages[6 + i] = renderIcon(fontWidths[i], 0, 0);
                    }
                    return;
                case 7:
                    bufferImage = null;
                    fontOffsets = null;
                    fontLoaded = true;
                    break;
            }
        }
    }

    /**
     * Returns null when the scratch buffers are gone or the frame has more than 4320 pixels; a 10
     * by 20 frame, for example, uses the first 200 entries of fontOffsets.
     */
    private static Image renderIcon(int assetId, int slot, int frame) {
        // Draws one sprite frame into the buffer and turns it into an image with transparency.
        if (bufferImage == null || fontOffsets == null) {
            return null;
        }
        byte[] game_data = getCachedBlock(assetId);
        Sprite sprite;
        (sprite = sprites[slot]).load(game_data, false);
        int width = Sprite.lastWidth;
        int height = Sprite.lastHeight;
        int count;
        if ((count = width * height) > 4320) {
            return null;
        }
        // Fill with the magenta key colour, which becomes transparent below.

        Graphics g;
        (g = bufferImage.getGraphics()).setColor(0xffff00ff);
        g.fillRect(0, 0, width, height);

        sprite.setFrame(frame);
        sprite.draw(g, game_data, 0, 0, 0);
        // Rows are packed at a stride of width, so the buffer holds exactly width times height
        // pixels.
        bufferImage.getRGB(fontOffsets, 0, width, 0, 0, width, height);
        // getDisplayColor gives the colour the device actually stores for the key, so the
        // comparison still matches on displays with fewer colour bits; alpha is forced to match
        // the opaque values that getRGB returns.
        int key = bufferImage.getGraphics().getDisplayColor(0xffff00ff) | 0xFF000000;
        for (int p = 0; p < count; p++) {
            int pixel = fontOffsets[p];
            // Key pixels become fully transparent zero and all other pixels become fully opaque.
            fontOffsets[p] = pixel == key ? 0 : pixel | 0xFF000000;
        }
        // A frame with no pixels yields a 1 by 1 image rather than an RGB image of zero size.
        if (width == 0 || height == 0) {
            return Image.createImage(1, 1);
        }
        return Image.createRGBImage(fontOffsets, width, height, true);
    }

    private static void ensureMenuLayer() {
        // Loads the box sprite once.
        if (backSprite == null) {
            backSprite = fetchSprite(72);
        }
    }

    /**
     * Both boxes are added hidden; backSprite must already have been set by ensureMenuLayer.
     */
    private static void initUi() {
        animState = 0;
        dialogSpeaker = 0;
        textBoxA = addSprite(backSprite, 0, 0, 0, 0, 0, 2, true);
        setSpriteFlag(textBoxA, false);
        textBoxB = addSprite(fetchSprite(69), 0, 0, 0, 0, 1, 2, true);
        setSpriteFlag(textBoxB, false);
    }
    // True if the unit can take a new unit on the given side.
    private static boolean canSelect(Unit controller, int alt) {
        // A unit with slotIndex -1 never qualifies; otherwise the side must be empty and canLink
        // must accept it.
        if (controller.slotIndex != -1
                && controller.links[alt] == null
                && controller.canLink(alt, false)) {
            return true;
        }
        return false;
    }
    /**
     * Starts the carry animation by picking a random unit with a free side 1 or 2, choosing the
     * carried type, and placing the box at an off-screen edge. While another animation runs, the
     * request is only counted in dialogSpeaker and tickAnimation replays it later. If no unit
     * qualifies, nothing starts.
     */
    private static void startSelection() {
        if (animState != 0) {
            dialogSpeaker++;
            return;
        }
        dialogController = null;
        Unit[] candidates = new Unit[Unit.count];
        int count = 0;
        Unit controller;
        int i;
        for (i = 0; i < Unit.count; i++) {
            if (canSelect(controller = Unit.pool[i], 1)
                || canSelect(controller, 2)) {
                candidates[count] = controller;
                count++;
            }
        }
        if (count > 0) {
            // Pick one of the free units at random.
            dialogController = candidates[nextRandom(count)];
            // Side 1 is preferred when both sides are free.
            dialogIndex = canSelect(dialogController, 1) ? 1 : 2;
            // A negative Unit.nextType means no type is preset, so readCode supplies it.
            dialogCount = (Unit.nextType < 0) ? readCode() : Unit.nextType;
            dialogOpen = (Unit.lastSide == 3);
            charSpacing = dialogOpen ? -25 : (265);
            lineSpacing = 160;
            // Target x in pixels: the unit's 16.16 x plus 19 pixels along the side's x direction
            // and 10 along its y direction, shifted down by 16.
            int dx = dialogController.posX
                    + (Unit.dirX(dialogIndex) * 1245184)
                    + (Unit.dirY(dialogIndex) * 655360) >> 16;
            // Duration is the distance covered at 6 pixels per frame; from 265 to a target at 100
            // that is 165 / 6 = 27 frames.
            animTicks = (charSpacing - dx < 0 ? -(charSpacing - dx) : charSpacing - dx) / 6;
            animTotal2 = animTicks;
            // A zero duration is raised to one frame because tickAnimation divides by animTotal2.
            if (animTotal2 == 0) {
                animTotal2 = 1;
                animTicks = 1;
            }
            animState = 1;
            int side = dialogOpen ? 1 : 0;

            setSpriteIndices(textBoxA, side, 2);
            setSpritePosition(textBoxA, charSpacing, lineSpacing);
            setSpriteFlag(textBoxA, true);
            setSpriteIndices(textBoxB, dialogCount, 2);
            setSpriteFlag(textBoxB, true);
        }
    }

    /**
     * Sends the empty box across the screen at height py over scaleTime(3000) frames; with left
     * true it starts at x -25 and ends at 265. Unlike startSelection, a request made while another
     * animation runs is ignored, not queued.
     */
    private static void startTransition(int py, boolean left) {
        if (animState != 0) {
            return;
        }
        animState = 4;
        dialogOpen = left;
        animTotal2 = scaleTime(3000);
        animTicks = animTotal2;
        charSpacing = (!dialogOpen ? (-25) : (265));
        startX = dialogOpen ? (-25) : (265);
        startY = py;
        lineSpacing = py;
        int side = dialogOpen ? 1 : 0;
        setSpriteIndices(textBoxA, side, 2);
        setSpritePosition(textBoxA, charSpacing, lineSpacing);
        setSpriteFlag(textBoxA, true);
    }
    /**
     * Runs once per frame. Event 28 or a queued request starts a carry. The box is then placed
     * between startX/startY (blend 0) and charSpacing/lineSpacing (blend 65536). State 1 counts
     * step down from animTotal2 while states 3 and 4 count it up from 0, so the same curve runs in
     * opposite directions.
     */
    private static void tickAnimation() {
        if (consumeEvent(28)) {
            startSelection();
        }
        // A deferred request is replayed only when idle, one per frame.
        if (animState == 0 && dialogSpeaker > 0) {
            dialogSpeaker--;
            startSelection();
        }
        if (animState != 0) {
            int step = 0;
            if (animState == 1) {
                // The target is recomputed every frame so the box follows a moving unit. If the
                // unit's state is no longer negative or the side has been taken, the carry is
                // dropped where the box is.
                if (dialogController.state < 0
                    && dialogController.links[dialogIndex] == null) {
                    startX = dialogController.posX
                            + (Unit.dirX(dialogIndex) * 1245184)
                            + (Unit.dirY(dialogIndex) * 655360) >> 16;
                    startY = dialogController.posY
                            + (Unit.dirX(dialogIndex) * 0)
                            + (Unit.dirY(dialogIndex) * -1114112) >> 16;
                    step = animTicks;
                } else {
                    commitSelection();
                }
            }

            if (animState == 3 || animState == 4) {
                step = (animTotal2 - animTicks);
            }
            // (step << 8) / animTotal2 maps progress to 0..256; for example, step 10 of 20 gives
            // 128, so sin is read at 256 - 128.
            int blend = 65536 - sin(256 - (step << 8) / animTotal2);
            curX = startX - ((((startX - charSpacing) * blend) >> 16));
            curY = startY - ((((startY - lineSpacing) * blend) >> 16));
            setSpritePosition(textBoxA, curX, curY);
            setSpritePosition(textBoxB, curX, curY);
            animTicks--;
            // State 1 ends in a 3-frame hold. The hold ends by attaching the carried unit beside
            // the target and sliding the empty box off the opposite edge. States 3 and 4 end by
            // hiding the box, clearing the target and queuing events 29 and 41.
            if (animTicks <= 0) {
                switch (animState) {
                    case 1:
                        animState = 2;
                        animTicks = 3; 
                        animTotal2 = 3;
                        break;
                    case 2:
                        animState = 3;
                        charSpacing = !dialogOpen ? (-25) : (265);
                        lineSpacing = 160;
                        animTicks = (curX - charSpacing < 0 ? -(curX - charSpacing) : curX - charSpacing) / 6;
                        animTotal2 = animTicks;
                        Unit unit;
                        (unit = Unit.obtain()).type = dialogCount;
                        placeNear(unit, dialogController, dialogIndex);
                        setSpriteFlag(textBoxB, false);
                        break;
                    case 3:
                    case 4:
                        setSpriteFlag(textBoxA, false);
                        animState = 0;
                        dialogController = null;
                        // Event 29 is what updateGame2 state 4 waits for before it returns to
                        // afterState.
                        queueEvent(29);
                        queueEvent(41);
                        break;
                }
            }
        }
    }
    /**
     * Turns a sliding-in box back before it arrives and drops a new unit
     * at its current position.
     */
    private static void commitSelection() {
        // Acts only during the slide-in. The new unit gets slotIndex -2 and flag 0x100000, the
        // same marks onTapUnit gives a deflected unit, and the box slides out from where it
        // stopped.
        if (animState == 1) {
            animState = 3;
            startX = curX;
            startY = curY;
            charSpacing = !dialogOpen ? (-25) : (265);
            lineSpacing = 160;
            animTicks = (curX - charSpacing < 0 ? -(curX - charSpacing) : curX - charSpacing) / 6;
            animTotal2 = animTicks;
            Unit unit;
            (unit = Unit.obtain()).type = dialogCount;
            unit.slotIndex = -2;
            unit.setPosition(curX, curY);
            unit.flags |= 0x100000;
            setSpriteFlag(textBoxB, false);
        }
    }
    /**
     * If the unit hits the moving box, the box turns back and the unit is removed.
     */
    public static final void onPress(Unit point) {
        // The hit area is 40 by 20 pixels centred on the box. A hit sets the box's sprite indices
        // by its direction, turns it back through commitSelection, removes the unit and calls
        // addScore(0).
        if (animState != 0) {
            if (point.hitTest(curX - 20, curY - 10, 40, 20)) {
                setSpriteIndices(
                        textBoxA,
                        dialogOpen ? 3 : 2,
                        1);
                setSpriteIndicesOf(
                        textBoxA,
                        dialogOpen ? 1 : 0,
                        2);
                commitSelection();
                Unit.remove(point, 0, false);
                addScore(0);
            }
        }
    }
    /**
     * Reads in fixed order: level id, light radius, two health thresholds, box size, three stun
     * lengths, one skipped byte, damage, drain, wave interval, retype range, counterCS, path
     * points, three placement groups, line spawn points and waves, then resets the per-level
     * counters. Counts must fit the arrays: 16 path points, 12 entries per group and 3 lines. A
     * read error skips every later read and reset.
     */
    private static void readLevel(DataInputStream stream) {
        try {
            levelId = stream.readInt();
            lightRadius = stream.readByte();
            enemyDropB[0] = 100;
            enemyDropB[1] = stream.readByte();
            enemyDropB[2] = stream.readByte();
            fromPoint = stream.readByte();
            for (int i = 0; i < 3; i++) {
                delayTable[i] = scaleTime(stream.readInt());
            }

            stream.readByte();
            playerLevel = stream.readByte();
            drain = stream.readByte();
            interval = scaleTime(stream.readInt());
            minDelay = stream.readByte();
            maxDelay = stream.readByte();
            counterCS = stream.readByte();

            pathLength = stream.readInt();
            // Path points, scaled from 0..1000 to the screen.
            for (int i = 0; i < pathLength; i++) {
                // Maps 0..1000 onto 0..240 wide and 0..320 high; a stored point of 500, 250
                // becomes 120, 80.
                pathX[i] = stream.readShort() * 240 / 1000;
                pathY[i] = stream.readShort() * 320 / 1000;
            }
            for (int i = 0; i < 3; i++) {
                groupSize[i] = stream.readInt();
                for (int j = 0; j < groupSize[i]; j++) {
                    groupType[i][j] = stream.readByte();
                    groupX[i][j] = stream.readShort();
                    groupY[i][j] = stream.readShort();
                    groupDir[i][j] = stream.readByte();
                    groupFlags[i][j] = stream.readByte();
                    groupExtra[i][j] = stream.readByte();
                }
            }
            pathCount = stream.readInt();
            for (int i = 0; i < pathCount; i++) {
                skillA[i] = stream.readShort() * 240 / 1000;
                skillB[i] = stream.readShort() * 320 / 1000;
            }
            readWaves(stream);
            choiceW = 0;
            counterCu = 100;
            energy = 100;
            colorIndex = 0;
            choiceStart = -1;
            advanceFrame();
            questTimer += scaleTime(3500);
            spawnIndex = -1;
            // Every line spawns its first wave 8 frames in.
            for (int i = 0; i < pathCount; i++) {
                skillC[i] = 8;
            }
            dodging = false;
            // Levels 84 and 85 use their own collision half sizes for light objects; all others
            // use 15 by 21.
            if (levelId == 84) {
                cutsceneStep = 20;
                cutsceneSpan = 18;
                return;
            }
            if (levelId == 85) {
                cutsceneStep = 27;
                cutsceneSpan = 19;
                return;
            }
            cutsceneStep = 15;
            cutsceneSpan = 21;

        } catch (Exception ex) {
        }
    }

    /**
     * Each wave is a unit count followed by three bytes and a short per unit. The third byte is
     * the unit type, so trapCount gathers one bit per type used and bitCount counts them. Java
     * masks a shift count to five bits, so types must stay below 32 to keep their bits distinct.
     */
    private static void readWaves(DataInputStream stream) {
        // Read the wave count for the current level.
        try {
            groupCount = stream.readByte();
            // i counts from 1 to groupCount while w indexes the arrays from 0; trapCount is
            // cleared here before the type bits are ORed in.
            for (int i = 1, w = trapCount = 0; i <= groupCount; i++, w++) {
                // Number of objects in this wave.
                trapTimers[w] = stream.readInt();
                for (int j = 0; j < trapTimers[w]; j++) {
                    trapFrames[w][j] = stream.readByte();
                    trapStates[w][j] = stream.readByte();
                    trapFlags[w][j] = stream.readByte();
                    trapX[w][j] = stream.readShort();
                    trapCount |= (1 << trapFlags[w][j]);
                }

            }
            bitCount = countBits(trapCount);
        } catch (Exception ex) {
        }
    }
    /**
     * Spawns the units of one wave on the given line; the first unit is placed
     * at the given fixed-point position.
     */
    private static void spawnWave(int wave, int side, int xBase, int yBase) {
        // Only the first unit gets the base position and flag 0x8000; setDelay(i * 2) staggers the
        // rest, so the fourth unit gets delay 6.
        for (int i = 0, count = trapTimers[wave]; i < count; i++) {
            Unit unit = Unit.obtain();
            if (i == 0) {
                unit.flags |= 0x8000;
                unit.posX = xBase;
                unit.posY = yBase;
            }
            byte element = trapFrames[wave][i];
            byte delay = trapStates[wave][i];
            unit.type = trapFlags[wave][i];
            unit.flags |= trapX[wave][i];
            setSpriteFrameArgs(unit, side, element, delay);
            unit.flags |= 0x800000;
            unit.init();
            unit.reset();
            unit.prevType = 42;
            unit.setDelay(i * 2);
        }
        Slot ch;
        (ch = slots[side]).remaining = ch.size;
        ch.cleared = 0;
        ch.lost = 0;
    }

    /**
     * Adds the box sprite at the screen centre, 120, 160; clearGameLayer drops both references so
     * that the next call reloads actorSprite.
     */
    private static void initGameLayer() {
        // Load the level sprite once.
        if (actorSprite == null) {
            actorSprite = loadSpriteWithFrame(levelId, lightRadius);
        }

        dialogBox = addSprite(actorSprite, lightRadius, 120, 160, 0, 3, 2, false);
    }

    private static void clearGameLayer() {
        actorSprite = null;
        dialogBox = null;
    }
    /**
     * Runs the box state machine once per frame in mode 1. State 0 waits at a path point and 1
     * moves along a leg. States 2 and 8 are timed stuns that restore the light, while 3 and 5 to 7
     * are timed effects that return to afterState. State 4 waits for a carry, and 9 and 10 are end
     * states. After the switch it places the box, runs the per-line wave timers and checks light
     * objects for overlap.
     */
    private static void updateGame2() {

        if (mode != 1) {
            return;
        }

        // Health is checked before energy, so when both have run out the run ends in state 9.
        if (!paused && counterCu <= 0) {
            queueEvent(50);
            choiceCount = 9;
        } else if (!paused && energy <= 0) {
            queueEvent(51);
            choiceCount = 10;
        }

        // Store previous state so one-time effects run only once per transition.
        int prevState = choiceSelected;
        choiceSelected = choiceCount;
        switch (choiceCount) {
            case 0:

                int frame = 0;
                if (lightOn) {
                    frame = 11;
                } else {
                    frame = 0;
                }
                setSpriteFrameOf(dialogBox, frame);
                camX = pathX[activeSlot];
                camY = pathY[activeSlot];
                // The post-decrement compares the old value, so a questTimer of 3 leaves state 0
                // on the fourth frame.
                if (questTimer-- <= 0) {
                    choiceCount = 1;
                }
                break;

            case 1:
                if (lightOn) {
                    frame = 12;
                } else {
                    frame = 1;
                }
                setSpriteFrameOf(dialogBox, frame);
                // Look for a unit touching a line near the current x position.
                if (!((attacking || Unit.frozen))) {

                    Unit selected = null;
                    // If several lines qualify, the last one checked wins and sets inventorySlot.
                    for (int i = 0; i < pathCount; i++) {
                        Unit hit;
                        if ((hit = slots[i].touchedUnit) != null
                                && hit.screenX >= (camX - 3)
                                && hit.screenX <= (camX + 3)) {
                            selected = hit;
                            inventorySlot = hit.slotIndex;
                        }
                    }
                    if (selected != null) {
                        attacking = true;
                        // On success, state choiceW runs until attackTimer drops below zero, which
                        // is 14 frames for a start of 12, and then returns to afterState.
                        if (selectChance >= nextRandom(100)) {
                            afterState = choiceCount;
                            attackTimer = 12;
                            choiceCount = choiceW;
                        }
                    }

                }

                // Linear interpolation: on a leg from x 40 to 200 with duration 80, camX is 40 +
                // 160 * 20 / 80 = 80 when questReward is 20. At the end of the leg, advanceFrame
                // picks the next one.
                if (questReward >= duration) {
                    advanceFrame();
                } else {
                    camX = (pathX[nextSlot] - pathX[activeSlot]) * questReward / duration;
                    camX += pathX[activeSlot];
                    camY = (pathY[nextSlot] - pathY[activeSlot]) * questReward / duration;
                    camY += pathY[activeSlot];
                    questReward++;
                }

                break;
            case 2:
                if (!dodging) {
                    setSpriteFrameOf(dialogBox, 7);
                }
                // Because the test is shopStock-- < 0, a stun of n frames lasts n + 2 frames; the
                // light state saved by takeDamage is restored on leaving.
                if (shopStock-- < 0) {
                    lightOn = savedShield;
                    choiceCount = returnState;
                    dodging = false;
                }

                break;

            case 3:
                setSpriteFrameOf(dialogBox, 2);

                // Entry actions run only on the frame the state changes, found by comparing with
                // the previous frame's state.
                if (prevState != choiceCount) {
                    slots[inventorySlot].alerted = true;
                }
                if (attackTimer-- < 0) {
                    choiceCount = afterState;
                }
                break;

            case 4:
                setSpriteFrameOf(dialogBox, 3);
                if (prevState != choiceCount) {
                    // Event 28 asks tickAnimation to start a carry; the state then waits for event
                    // 29, which is queued when that animation ends.
                    queueEvent(28);
                } else {
                    if (consumeEvent(29)) {
                        choiceCount = afterState;
                    }
                }
                break;

            case 5:
                setSpriteFrameOf(dialogBox, 4);
                // Give a random number of units a random type used in this level.
                if (prevState != choiceCount) {
                    for (int a = randomRange(minDelay, maxDelay); a-- > 0;) {
                        Unit unit;
                        // Pool entries are picked at random, so they can repeat or be null. Each
                        // picked unit keeps its old type in prevType and gets findBit of the
                        // level's type mask at a random position below bitCount.
                        if ((unit = Unit.pool[nextRandom(Unit.count)]) != null) {
                            unit.prevType = unit.type;
                            int bit = nextRandom(bitCount);
                            unit.type = findBit(trapCount, bit + 1);
                            unit.setDelay(a << 2);
                        }
                    }
                }
                if (attackTimer-- < 0) {
                    choiceCount = afterState;
                }
                break;
            case 6:
                setSpriteFrameOf(dialogBox, 4);
                // Give units of the touched line a random type used in this level.
                if (prevState != choiceCount) {
                    // Retypes between 2 and size units of the touched line, starting from the
                    // first, with delays 0, 4, 8 and so on.
                    int k = inventorySlot;
                    Slot u = slots[k];
                    int count = randomRange(2, u.size);
                    for (int a = 0; a < count; a++) {
                        Unit unit;
                        if ((unit = u.units[a]) != null) {
                            unit.prevType = unit.type;
                            int bit = nextRandom(bitCount);
                            unit.type = findBit(trapCount, bit + 1);
                            unit.setDelay(a << 2);
                        }
                    }
                }
                if (attackTimer-- < 0) {
                    choiceCount = afterState;
                }
                break;
            case 7:
                setSpriteFrameOf(dialogBox, 5);
                if (prevState != choiceCount) {
                    queueEvent(44);
                }
                if (attackTimer-- < 0) {
                    choiceCount = afterState;
                }
                break;

            case 8:
                setSpriteFrameOf(dialogBox, 13);

                if (shopStock-- < 0) {
                    lightOn = savedShield;
                    choiceCount = savedState;
                }

                break;
            case 9:
                // End states: only the frame is shown.
                setSpriteFrameOf(dialogBox, 10);
                break;
            case 10:
                setSpriteFrameOf(dialogBox, 9);
                break;
        }
        setSpritePosition(dialogBox, camX, camY);
        // Wave timers and light checks stop while paused and once the health end state is reached.
        if (!paused && choiceCount != 9) {
            for (int i = 0; i < pathCount; i++) {
                // Per-line countdown until the next wave spawns.
                if (skillC[i] == 0) {
                    // A line at 0 reloads its timer only after its slot goes inactive, so with
                    // interval 100 the next wave comes 100 frames after the line frees up.
                    if (!slots[i].active) {
                        skillC[i] = interval;
                    }
                } else if (skillC[i] > 0) {
                    skillC[i]--;
                    if (skillC[i] == 0) {
                        spawnNextGroup(i);
                    }
                }
                if (lightObjects[i] != null) {
                    // Only actors at anim 5 without stateFlags bit 8 count, and never while the
                    // box is already in state 8.
                    if (lightObjects[i].anim == 5 && (lightObjects[i].stateFlags & 8) == 0 && choiceCount != 8) {
                        Actor tempObj = lightObjects[i];
                        // Check Y overlap.
                        int tempY2 = camY + cutsceneSpan;
                        short y = tempObj.y;
                        int y2 = y + tempObj.height;
                        int py2 = camY - cutsceneSpan;

                        // An overlap counts when the actor's top or bottom edge lies strictly
                        // inside the band camY ± cutsceneSpan; x is tested the same way with
                        // cutsceneStep.
                        if ((y > py2 && y < tempY2) || (y2 > py2 && y2 < tempY2)) {
                            // Check X overlap.
                            int tX2 = camX + cutsceneStep;
                            short x = tempObj.x;
                            int x2 = x + tempObj.width;
                            int px2 = camX - cutsceneStep;

                            if ((x > px2 && x < tX2) || (x2 > px2 && x2 < tX2)) {
                                // The actor is dropped from its line so it triggers only once, and
                                // the current state is saved for state 8 to return to.
                                lightObjects[i] = null;

                                shopStock = delayTable[colorIndex];
                                savedState = choiceCount;
                                choiceCount = 8;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Lowers health, picks the stage, and enters state 2 for that stage's stun length with the
     * light off. With thresholds 100, 60 and 30 and health 50, the stage is 1, because the loop
     * keeps the last threshold that health is at or below.
     */
    private static void takeDamage(int amount) {
        counterCu -= amount;
        // Pick the stage for the remaining health from the level's thresholds.
        for (int i = 0; i < 3; i++) {
            if (counterCu <= enemyDropB[i]) {
                colorIndex = i;
            }
        }
        shopStock = delayTable[colorIndex];
        // Store the return state only once; repeated hits keep the original state.
        if (choiceCount != 8 || savedState != 2) {
            // When hit during state 8, state 2 later returns to the state that state 8 would have
            // returned to.
            returnState = (choiceCount == 8 ? savedState : choiceCount);
        }
        choiceCount = 2;
        savedShield = lightOn;
        lightOn = false;
        hudDirty = true; 
    }
    /**
     * Handles a unit reaching a square of side fromPoint centred on the box, and only while camY +
     * cutsceneSpan is above 25. An unlit box that is not flashing, or a stunned box, deflects the
     * unit. Otherwise the unit is removed and either deals playerLevel damage or starts a flash in
     * state 8.
     */
    public static final void onTapUnit(Unit point) {
        if (choiceCount == 9) {
            return;
        }
        int size = fromPoint;
        if (point.hitTest(camX - (size >> 1), camY - (size >> 1), size, size)
                && camY + cutsceneSpan > 25) {
            boolean ok = !lightOn && choiceCount != 8 || (choiceCount == 2);
            if (ok) {
                byte sType;
                // A deflection during a stun replaces the stun frame 7 with 0, sets dodging so
                // that state 2 stops forcing frame 7, and restarts the stun countdown.
                if ((sType = dialogBox.anim) == 7) {
                    sType = 0;
                    dodging = true;
                    shopStock = delayTable[colorIndex];
                }
                setSpriteIndices(dialogBox, 6, 1);
                setSpriteIndicesOf(
                        dialogBox, sType,
                        2);
                // The deflected unit leaves its slot (slotIndex -2), moves at half speed and stops
                // accelerating.
                point.slotIndex = -2;
                point.velocity >>= 1;
                point.acceleration = 0;
                point.flags |= 0x100000;
            } else {
                if (playerLevel > 0) {
                    takeDamage(playerLevel);
                } else {
                    shopStock = delayTable[colorIndex];
                    savedState = choiceCount;
                    choiceCount = 8;
                }
                Unit.remove(point, 0, false);
            }
        }
    }
    public static final void onReleaseUnit(Unit point) {
         
        // Frees the unit's slot through releaseSlot2 and charges drain energy; energy at or below
        // zero ends the run in state 10 on the next unpaused updateGame2.
        releaseSlot2(point.slotIndex);
        energy -= drain;
    }

    private static void spawnNextGroup(int line) {
        // Waves are taken in turn across all lines. spawnIndex starts at -1, so the first call
        // uses wave 0, and with 3 waves the order is 0, 1, 2, 0. The line's base point is shifted
        // to 16.16, so x 120 becomes 7864320.
        spawnIndex++;
        spawnIndex %= groupCount;
        int xBase = skillA[line];
        int yBase = skillB[line];
        spawnWave(spawnIndex, line, xBase << 16, yBase << 16);
    }

}
