/*
 * Drives one game screen from static state: it picks and loads a level resource, keeps the
 * heads-up display (HUD) text as byte buffers, and routes sound and vibration requests. Level
 * loading runs loadStage, which chooses a resource id, then loadLevel, where readHeader must run
 * first because it sets mode, and mode picks the reader for the level body. The HUD labels are
 * rewritten only when their source value changes, and they set hudDirty; paintHud2 draws them into
 * a 25-pixel top strip and clears the flag, and repaintIfDirty calls it only while a flag is set.
 * Stage progress is stored as 4-bit values packed into the longs of bitMasks, and resetState
 * clears all of it.
 */
package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.cMIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static cMIDlet midlet;
    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean running = true;
    public static int elapsedTicks;
    public static int bubbleCount;
    public static int bonusPoints;
    /**
     * Holds three sprites; loadSprites2 fills only slots 0 and 1, and the HUD drawing uses slot 0.
     */
    public static Sprite[] sprites = new Sprite[3];
    public static int scrollX;
    public static Sprite activeMenu;
    /** Back buffer and its Graphics. */
    public static Image backImage;
    public static Graphics backBuffer;
    public static boolean dirty2;
    public static int mapHeight3;
    public static int currentStage;
    public static int currentLevel2;
    public static int mode;
    public static int ammo;
    public static int currentSeq;
    public static int pageIndex;
    public static int animFrame3;
    public static boolean paused;
    public static boolean gameWon;
    public static int flags;
    public static int cameraX3;
    public static int xPos;
    public static int gameMode;
    public static boolean endFlag;
    public static int bonusMultiplier;
    public static int baseX;
    public static int countC;
    public static int countD;
    public static int colCount;
    public static int firstRow;
    public static int gridOffset;
    public static int bossHealth;
    public static String emptyText = "";
    public static byte[] atanTable;
    static byte[] workBuffer = new byte[2048];
    static int[] workValues = new int[20];
    public static int stepCount;
    public static Sprite overlaySprite;
    public static int defaultFrame;
    public static int aimX;
    public static int aimY;
    public static int aimAngle;
    public static int aimSpeed;
    public static int shotX;
    public static int shotY;
    public static int shotStepX;
    public static int shotStepY;
    public static int shotColor;
    public static int nextColor;
    public static int dropOffset;
    public static int dropTimer;
    public static int shakeTimer;
    public static int shakeOffset;
    public static int comboTimer;
    public static int popCount;
    public static int fallCount;
    public static int chainCount;
    public static int ceilingY;
    public static Sprite effectSprite;
    public static int effectFrame;
    public static Actor currentActor;
    public static int spawnX;
    public static int spawnY;
    public static int comboBonus;
    public static int energyStep;
    public static int keyIntervalMs;
    /**
     * Gets the same 21 header bytes as codeBuffer in readHeader, so the two arrays start out equal
     * after each load.
     */
    static byte[] keyMapPrev = new byte[21];
    static byte[] codeBuffer = new byte[21];
    public static int layerIndex;
    public static int advanceNote;
    static Actor[] actors = new Actor[10];
    public static Actor headActor;
    public static Actor tailActor;
    static boolean[][] columnFlags = new boolean[2][15];
    public static boolean hudDirty;
    public static boolean hardMode;
    /**
     * Holds the eight-digit, zero-padded number shown at the right of the HUD; updateLevelLabel
     * fills all eight bytes.
     */
    static byte[] levelText = new byte[8];
    static byte[] saveNameShort = new byte[5];
    /**
     * Two zero-padded digits written by updateScoreLabel and copied into bytes 3 and 4 of
     * saveChecksum.
     */
    static byte[] countText = new byte[2];
    static byte[] saveFlagsB = new byte[2];
    public static int healthValue;
    /**
     * Eight-byte stage label built by updateStatusText, with zero bytes in any unused tail;
     * paintHud2 draws it at the left of the HUD.
     */
    public static byte[] saveChecksum = new byte[8];
    public static int levelIndex;
    public static int loadedSlot;
    public static Graphics hudGraphics;
    public static boolean hudVisible;
    public static short[] enemyTable;
    public static boolean hudFlash = false;
    /**
     * Receives hudDigitCount bytes from loadSoundTable; the array holds six.
     */
    static byte[] hudDigits = new byte[6];
    public static int hudDigitCount;
    public static int queueLoop;
    /**
     * Paired with gridB: loadSoundTable reads one short into each per record, and each array holds
     * up to 30 entries.
     */
    static short[] gridA = new short[30];
    static short[] gridB = new short[30];
    public static int comboScore;
    public static int bonusCount2;
    public static short[] hitTable;
    public static int hudBarMax;
    public static int counterBn;
    public static int bonusCount3;
    public static int bonusTimer;
    public static int bqCount;
    public static int brCount;
    public static int counterBs;
    public static int counterBt;
    public static int counterBu;
    public static int counterBv;
    public static byte byteStateA;
    public static byte byteStateB;
    public static byte byteStateC;
    public static byte ambientId;
    public static long bitFlags;
    public static byte musicFlags;
    public static short shortState;
    /**
     * Row i holds the progress of stage i, one 4-bit value per column; rows 0 to 9 are stages, and
     * getNibble reads column 10 of a row as that row's overall value.
     */
    static long[] bitMasks = new long[11];
    public static int counterBw;
    /**
     * Identity byte map, set up by initIdentityTable and shared as the character map of both HUD
     * sprites.
     */
    static byte[] decodeTable = new byte[256];
    /**
     * Scratch output for formatString, which copies the result out, so each call overwrites the
     * text of the last one; output is capped at 256 bytes.
     */
    public static byte[] encodeTable = new byte[256];
    static short[] bitStateBVec = new short[11];
    static short[] bubbleColorVec = new short[11];
    /**
     * Per-stage tables from loadTable; levelGridA[stage][level] is the resource id that loadStage
     * opens.
     */
    static short[][] levelGridA = new short[11][15];
    static short[][] levelGridB = new short[11][15];
    static short[][] charVec = new short[11][15];
    public static int bestTime;
    public static int lastColumn;
    /**
     * Filled in reverse by loadLevel: the first byte read ends up at the highest index used.
     */
    static byte[] bitBuffer = new byte[20];
    public static int bitBufferPos;
    public static int bitRepeatLimit;
    public static int bitRepeatLeft;
    /**
     * Ten level parameters from readHeader; entries the resource does not supply are 0, and
     * scaleStats converts some of them.
     */
    static int[] levelParams = new int[10];
    public static int bestRank;
    public static int counterBD;
    public static int readCount;
    public static int bubbleColor;
    public static int listLength;
    public static int counterBH;
    public static int coinBonus;
    public static int counterBJ;
    public static byte byteStateE;
    public static byte byteStateF;
    public static int counterBK;
    public static int counterBL;
    public static int counterBM;
    public static int counterBN;
    public static int counterBO;
    public static int counterBP;
    static Image[] effectImages = new Image[18];
    public static int counterCu;
    public static int colorIndex;
    public static int energy;
    public static int counterCS;
    public static int actorX;
    public static Actor actorTarget;
    public static int actorSpeed;
    public static int actorDir;
    public static short[] bossAnim;
    public static boolean bonusPending;
    public static boolean bonusShown;
    public static int counterEf;
    public static int alignBottom;
    /**
     * The effect, item and alt arrays hold four records each; readHeader fills the first
     * alignBottom, itemCount and altLimit of them.
     */
    static int[] effectXs = new int[4];
    static int[] effectYs = new int[4];
    static int[] effectKinds = new int[4];
    static byte[] alignRight = new byte[4];
    static byte[] effectAm = new byte[4];
    static byte[] effectAn = new byte[4];
    public static int itemCount;
    static short[] itemXs = new short[4];
    static short[] itemYs = new short[4];
    static byte[] itemAo = new byte[4];
    static byte[] itemAp = new byte[4];
    static byte[] itemAq = new byte[4];
    public static int altLimit;
    static short[] altIds = new short[4];
    static short[] altTypes = new short[4];
    static byte[] altExtras = new byte[4];
    static byte[] altStyles = new byte[4];
    static byte[] altModes = new byte[4];
    public static int counterEx;
    public static boolean altPanelFlag;
    public static int displayTime = GameCanvas.baseTime;

    /**
     * Clips to the full 240x320 back buffer, picks a panel frame, draws it from cached sprite 82
     * at x 120, and rebuilds the stage label. The frame starts at 0 when gameMode is 2, else 1,
     * and the mode tests then replace it. For example, mode 3 with gameMode 1 and altPanelFlag
     * false gives 3. In gameMode 4 only mode decides: 19 for mode 3, 18 otherwise.
     */
    private static void drawPanel() {
        backBuffer.setClip(0, 0, 240, 320);
        int slot;
        if (gameMode != 4) {
            slot = isScreenTypeTwo() ? 0 : 1;
            // mode 3 is tested before gameMode 3, so a mode 3 level keeps its own frame even in
            // gameMode 3.
            if (GameCanvas.mode == 3) {
                slot = !isScreenTypeTwo() && !altPanelFlag
                    ? 3 : 2;
            } else if (GameCanvas.gameMode == 3) {
                slot = 4;
            } else if (GameCanvas.mode == 1) {
                // In mode 1 the frame number comes straight from counterCS.
                slot = counterCS;
            } else if (GameCanvas.mode == 4) {
                slot = 15;
            } else if (GameCanvas.mode == 5) {
                slot = 16;
            } else if (GameCanvas.mode == 6) {
                slot = 17;
            }
            sprites[0].drawFrame(
                7 - 1, 27, 36, -1);
            sprites[0].drawFrame(7 - 1,
                20 + 27, 47, -1);
        } else {
            slot = GameCanvas.mode == 3
                ? 7 + 12 : 6 + 12;
        }
        drawCachedSprite(82, backBuffer,
            0, slot, 120, 0);
        updateStatusText();
    }

    // hud reset game
    private static void resetHud() {
        if (GameCanvas.gameMode != 4) {
            levelIndex = -1;
            updateLevelLabel(
                comboScore);
            loadedSlot = -1;
            updateTimeLabel(0);
        }
        setHealthValue(100);
        paintHud2();
    }

    private static void markHudDirty() {
        hudDirty = true;
    }

    /**
     * Rewrites levelText only when the value differs from the cached levelIndex, which saves
     * formatting on every frame; it does not set hudDirty.
     */
    private static void updateLevelLabel(int comboScore2) {
        if (comboScore2 != levelIndex) {
            writeDecimal(comboScore2,
                levelText, 0);
            levelIndex = comboScore2;
        }
    }

    /**
     * The argument is used only to detect a change. The text comes from displayTime in whole
     * thousands (for example, 75000 gives 75), formatted by formatMinutes into saveNameShort. That
     * shown value, not the argument, becomes the new loadedSlot. Afterwards hudDirty is set, so
     * the next repaintIfDirty draws it.
     */
    private static void updateTimeLabel(int seconds) {
        if (seconds != loadedSlot) {
            int shown;
            formatMinutes(
                shown = displayTime / 1000,
                saveNameShort);
            loadedSlot = shown;
            hudDirty = true;
        }
    }

    /**
     * Writes stage + 1 as two zero-padded digits; stage 4 gives "05". Values above 99 keep only
     * the last two digits.
     */
    private static void updateScoreLabel(int stage) {
        writeDecimal(stage + 1,
            countText, 0);
        saveChecksum[3] = countText[0];
        saveChecksum[4] = countText[1];
    }

    /**
     * Builds the stage label in saveChecksum: two cached bytes, a space, then
     * either the count text or "stage-level".
     */
    private static void updateStatusText() {
        // In gameMode 4 the label is left as it is, matching paintHud2, which does not draw it in
        // that mode.
        if (gameMode == 4) return;
        byte[] st = getCachedBlock(1536);
        saveChecksum[0] = st[0];
        saveChecksum[1] = st[1];
        saveChecksum[2] = ' ';
        // gameMode 3 shows the two countText digits in place of stage-level and ends the label
        // with zero bytes.
        if (gameMode == 3) {
            saveChecksum[3] = countText[0];
            saveChecksum[4] = countText[1];
            saveChecksum[5] = 0;
            saveChecksum[6] = 0;
            saveChecksum[7] = 0;
            return;
        }
        // Both numbers are shown counting from 1. For example, stage 0, level 11 gives w = 1 and l
        // = 12, so bytes 3 to 7 become ' ', '1', '-', '1', '2'.
        int w = currentStage + 1;
        int l = currentLevel2 + 1;
        saveChecksum[3] = w < 10 ? (byte) ' '
            : (byte) (w / 10 + 48);
        saveChecksum[4] = (byte) (w % 10 + 48);
        saveChecksum[5] = '-';
        // A one-digit level takes one byte and ends with a zero byte, so "3-7" does not carry a
        // padding space.
        if (l < 10) {
            saveChecksum[6] =
                (byte) (l % 10 + 48);
            saveChecksum[7] = 0;
        } else {
            saveChecksum[6] =
                (byte) (l / 10 + 48);
            saveChecksum[7] =
                (byte) (l % 10 + 48);
        }
    }

    public static final void setHealthValue(int val) {
        healthValue = val;
    }

    private static void updateCountLabel(int n) {
        writeDecimal(n, saveFlagsB, 0);
    }

    /**
     * Does nothing while paused. In hard mode the counter runs down from levelParams[6] instead of
     * up from flags. For example, levelParams[6] = 320 and flags = 160 give 160, and dividing by
     * 16 gives 10.
     */
    private static void refreshLevelHud() {
        if (paused) return;
        int ss = hardMode
            ? levelParams[6] - flags
            : flags;
        updateLevelLabel(comboScore);
        updateTimeLabel(ss / 16);
    }

    /**
     * Needs graphics to be set; if it is null, hudDirty stays true and a later call will retry.
     * The clip limits drawing to the top 25 pixels after flipBackBuffer.
     */
    private static void paintHud2() {
        if (graphics == null) return;
        hudGraphics = graphics;
        graphics.setClip(0, 0, 240, 25);
        flipBackBuffer();
        if (gameMode != 4) {
            sprites[0].setFrame(7 - 1);
            if (mode != 1) {
                sprites[0].drawText(
                    hudGraphics, levelText,
                    240 - 16, 9, 10);
            }
            sprites[0].drawText(hudGraphics,
                saveNameShort, 119, 9, 3);
            if (mode == 1) {
                // colorIndex picks one of three bar colors, so it must be 0, 1 or 2.
                int[] gcols = { 9167709, -4557, -65536 };
                hudGraphics.setColor(gcols[colorIndex]);
                // Bar widths are 33 * value / 100 pixels: 100 fills 33 pixels, and 50 gives 16
                // because of integer division.
                hudGraphics.fillRect(190, 8, 33 * counterCu / 100, 4);
                hudGraphics.setColor(9167709);
                hudGraphics.fillRect(96, -10, 33 * energy / 100, 4);
            } else if (mode == 6) {
                hudGraphics.setColor(9167709);
                hudGraphics.fillRect(125, -10, 33 * energy / 100, 4);
            }
            if (mode == 4 || mode == 5 || mode == 6) {
                sprites[0].drawText(hudGraphics, saveFlagsB, 87, 9, 3);
            }
            if (gameMode == 3) {
                hudGraphics.setColor(15258011);
                // The health bar, shown only in gameMode 3, is 34 pixels at 100.
                hudGraphics.fillRect(58, 7, 34 * healthValue / 100, 4);
            }
            if (gameMode != 4) {
                sprites[0].drawText(hudGraphics, saveChecksum, 7, 9, 6);
            }
        }
        // Clearing the flag last means any label change made while painting is drawn only on a
        // later repaint.
        hudDirty = false;
    }

    private static void repaintIfDirty() {
        if (dirty2 || hudDirty) {
            paintHud2();
        }
    }

    /**
     * Event 3 turns sound on and event 4 turns it off. Because of the else, at most one event is
     * consumed per call.
     */
    private static void handleSoundKeys() {
        if (consumeEvent(3)) {
            // sound on
            if (!SoundManager.enabled) {
                // The manager is reset before it is enabled, and sound 233 then plays as an
                // audible confirmation.
                SoundManager.reset();
                SoundManager.enabled = true;
                playSound(233);
            }
        } else if (consumeEvent(4)) {
            // sound off
            stopSound();
            if (SoundManager.enabled) {
                SoundManager.stopAll();
                SoundManager.enabled = false;
            }
        }
    }

    /**
     * hudVisible marks a sound started through queueSound. While such a sound is still playing,
     * the request is dropped, so one-shot effects cannot cut into it. A negative index means no
     * sound and is ignored.
     */
    public static final void playSound(int index) {
        if (index < 0 || (hudVisible && SoundManager.isPlaying())) {
            return;
        }
        hudVisible = false;
        SoundManager.requestPlay(index);
    }

    /**
     * Does nothing when sound is disabled. With loop true nothing new is requested, but the
     * current sound is still marked as protected from playSound.
     */
    private static void queueSound(int index, boolean loop) {
        if (SoundManager.enabled && index >= 0) {
            if (!loop) {
                SoundManager.requestPlay(
                    index);
            }
            hudVisible = true;
        }
    }

    private static void stopSound() {
        SoundManager.stopAll();
        hudVisible = false;
    }

    /**
     * The index wraps around the table: with four entries, i = 9 plays entry 1. Anything playing
     * is stopped first.
     */
    private static void playSoundFromTable(int i) {
        stopSound();
        short index = enemyTable[
            i % enemyTable.length];
        queueSound(index, false);
    }

    /**
     * A linear search; a null table yields false instead of failing.
     */
    private static boolean containsSound(int index) {
        if (enemyTable == null) {
            return false;
        }
        for (int i = 0;
             i < enemyTable.length; i++) {
            if (index == enemyTable[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vibrates for 400 ms only when hudFlash is set; errors from the display are ignored.
     */
    public static final void vibrate2() {
        if (hudFlash) {
            try {
                Display.getDisplay(
                    midlet).vibrate(400);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stream 30 holds an int count and that many bytes, then an int count and that many pairs of
     * shorts, one short into gridA and one into gridB. Any exception stops the reading and leaves
     * what was read so far.
     */
    private static void loadSoundTable() {
        DataInputStream dis =
            openStream(30);
        try {
            hudDigitCount =
                dis.readInt();
            int i = 0;
            for (;
                 i < hudDigitCount; i++) {
                hudDigits[i] =
                    dis.readByte();
            }

            queueLoop =
                dis.readInt();

            for (i = 0;
                 i < queueLoop; i++) {
                gridA[i] =
                    dis.readShort();
                gridB[i] =
                    dis.readShort();
            }
        } catch (Exception ex) {
        }
    }

    private static void resetCounters() {
        comboScore = 0;
        bonusCount2 = 0;
    }

    /**
     * Event 36 resets the combo score.
     */
    private static void showBonusSprite() {
        if (consumeEvent(36)) {
            comboScore = 0;
        }
        // consumeEvent(31) comes first in the condition, so the event is consumed even when no
        // popup is shown.
        if (consumeEvent(31)
            && !paused && gameMode != 4
            && (Unit.streak
                >= 2
                || bonusPending
                && !bonusShown)) {
            int spr;
            // A pending bonus is shown once, as image 17; bonusShown keeps it from showing again.
            if (bonusPending && !bonusShown) {
                bonusShown = true;
                spr = 17;
            } else {
                // Counts the leading hitTable thresholds that the streak reaches; the scan stops
                // at the first threshold above it. With thresholds {2, 4, 8} and a streak of 5, i
                // = 2 and the image is 7.
                int i = 0;
                for (;
                     i < hitTable.length
                     && Unit.streak
                     >= hitTable[i];
                     i++) {}

                spr = 6 + i - 1;
            }
            // The popup appears at the midpoint of Unit's saved and anchor points, and x is
            // clamped so the image stays on screen.
            int x =
                (Unit.savedX
                 + Unit.anchorX) >> 1;
            x = clampToScreen(
                effectImages[spr],
                x, 2);
            int y =
                (Unit.savedY
                 + Unit.anchorY) >> 1;
            short fx =
                addSprite(effectImages[spr],
                    0, x, y, 500, 3);
            setSpriteMotion(fx, 0, 0, 0, 100, 1,
                0, -20, 500);
        }
    }

    /**
     * Ignored in gameMode 4, and also while paused unless the game was won. Points go to both
     * comboScore and bonusCount2.
     */
    public static final void addScore(int val) {
        if (paused && !gameWon
            || gameMode == 4) {
            return;
        }
        comboScore += val;
        bonusCount2 += val;
    }

    private static void resetGame() {
        resetState();
        SoundManager.setVolume(100);
    }

    /**
     * Also clears all eleven rows of bitMasks, which erases every stage's stored progress.
     */
    private static void resetState() {
        comboScore = 0;
        hudBarMax = 0;
        counterBn = 0;
        bonusCount3 = 0;
        bonusTimer = 0;
        bqCount = 0;
        brCount = 0;
        counterBt = 0;
        counterBu = 0;
        counterBv = 0;
        counterBs = 0;
        byteStateA = 0;
        byteStateB = 0;
        byteStateC = 0;
        ambientId = 0;
        bitFlags = 0L;
        musicFlags = 0;
        shortState = 0;
        for (int i = 0; i < 11; i++) {
            bitMasks[i] = 0L;
        }
        counterBw = 0;
    }

    /**
     * Picks the stage and level first, then clears the counters; flag 4 chooses between the two
     * sprite variants.
     */
    private static void resetBoard() {
        findCurrentSlot();
        resetCounters();
        boolean trigger = hasFlag(4);
        boolean pause = !trigger;
        setSpriteVariants(trigger, pause);
        setSpriteIndices(byteStateB,
            byteStateC, ambientId);
    }

    // Each long in bitMasks holds 4-bit values, one per column.
    private static int getNibble(int index,
                                 int col) {
        // Column c sits at bits 4c to 4c+3. For example, column 3 is shifted by 12 and masked with
        // 0xf.
        return (int)
            (bitMasks[index]
             >> (col << 2)) & 0xf;
    }

    /**
     * Only raises a value. Writing 1 over a stored 2 leaves it unchanged, so progress never goes
     * down here.
     */
    private static void setNibble(int idx,
                                  int col, int value) {
        if (value
            > getNibble(idx, col)) {
            int sh = col << 2;
            long mask = 15L << sh;
            bitMasks[idx] &= ~mask;
            bitMasks[idx] |=
                (long) value << sh;
        }
    }

    /**
     * When column 10 of row 9 is above 1, the stage and level are drawn at random. Otherwise the
     * first unfinished stage is used, and within it the first of columns 0 to 9 whose value is at
     * most 1. If every column is above 1, currentLevel2 keeps its previous value.
     */
    private static void findCurrentSlot() {
        if (getNibble(9, 10) > 1) {
            currentStage =
                nextRandom(10);
            currentLevel2 =
                nextRandom(11);
            return;
        }
        currentStage = countSlots();
        for (int j = 0; j < 10; j++) {
            if (getNibble(currentStage, j)
                <= 1) {
                currentLevel2 = j;
                return;
            }
        }
    }

    /**
     * Returns the first row whose column 10 is at most 1, or 9 when all ten rows are above 1.
     */
    private static int countSlots() {
        for (int i = 0; i < 10; i++) {
            if (getNibble(i, 10) <= 1) {
                return i;
            }
        }
        return 9;
    }

    /**
     * musicFlags is a bit set; the value 8 is the hold flag used by setHoldFlag and isHoldFlag.
     */
    private static boolean hasFlag(int bit) {
        return (musicFlags & bit) != 0;
    }

    private static void setFlag(int bit,
                                boolean enable) {
        if (enable) {
            musicFlags |= bit;
        } else {
            musicFlags &= ~bit;
        }
    }

    /**
     * bit must be 0 to 63, since bitFlags is a long.
     */
    private static void setBit(int bit) {
        bitFlags |= 1L << bit;
    }

    public static final boolean isBitSet(int bit) {
        return (bitFlags & 1L << bit) != 0L;
    }

    private static boolean isScreenTypeTwo() {
        return gameMode == 2;
    }

    private static void setHoldFlag() {
        musicFlags |= 8;
    }

    private static boolean isHoldFlag() {
        return (musicFlags & 8) != 0;
    }

    /**
     * Fills decodeTable with the identity mapping.
     */
    private static void initIdentityTable() {
        final int i = 0;
        for (int k = i; k < 256; k++) {
            decodeTable[k] = (byte) k;
        }
    }

    /**
     * The new sprite uses the given table as its character map; it is shared, not copied.
     */
    private static Sprite createSprite(int id,
                                       byte[] tbl) {
        Sprite s = new Sprite();
        s.load(readBlock(id), 0);
        s.charMap = tbl;
        return s;
    }

    /**
     * The identity table is built first because both sprites take it as their character map.
     */
    private static void loadSprites2() {
        initIdentityTable();
        sprites[0] = createSprite(38, decodeTable);
        sprites[1] = createSprite(39,
            decodeTable);
    }

    /**
     * Fills from index buf.length - 1 - lastIdx down to 0, so the number is right-aligned and
     * zero-padded, and high digits that do not fit are dropped. For example, 42 into an 8-byte
     * buffer with lastIdx 0 gives "00000042"; 123 into 2 bytes gives "23".
     */
    private static void writeDecimal(int n,
                                     byte[] buf, int lastIdx) {
        int pos = buf.length - 1
            - lastIdx;
        int remaining = n;
        while (pos >= 0) {
            buf[pos] =
                (byte) (48 + remaining % 10);
            remaining /= 10;
            pos--;
        }
    }

    private static void stripZeros(byte[] buf,
                                   int lastPad) {
        stripLeadingZeros(
            buf, lastPad, 1);
    }

    /**
     * Turns leading '0' bytes into zero bytes, stopping at the first other digit. The last keep
     * digits and the lastPad bytes after them are left alone. For example, "00000042" with lastPad
     * 0 and keep 1 clears the first six bytes. "00000000" keeps its final '0', so zero still
     * shows.
     */
    private static void stripLeadingZeros(byte[] buf,
                                          int lastPad, int keep) {
        int lim =
            buf.length - lastPad - keep;
        for (int i = 0; i < lim; i++) {
            if (buf[i] != 48) {
                return;
            }
            buf[i] = 0;
        }
    }

    /**
     * Two passes: the first sums the lengths to size the result, and the second copies each part
     * in order.
     */
    private static byte[] concatBytes(byte[][] parts) {
        int sum = 0;
        for (int i = 0;
             i < parts.length; i++) {
            sum += parts[i].length;
        }
        byte[] res = new byte[sum];
        int pos = 0;
        for (int i = 0;
             i < parts.length; i++) {
            int len = parts[i].length;
            System.arraycopy(parts[i],
                0, res, pos, len);
            pos += len;
        }
        return res;
    }

    // "%i" and "%j" are replaced by v1 and v2, "%%" gives a single '%'.
    private static byte[] formatString(byte[] fmt,
                                       int v1, int v2) {
        int pos = 0;
        for (int i = 0;
             i < fmt.length; i++) {
            byte ch = fmt[i];
            // Bytes 37, 105 and 106 are '%', 'i' and 'j'. Any other byte after '%' is dropped
            // together with the '%'. For example, "%i/%j" with 3 and 10 gives "3/10".
            if (ch == 37) {
                ch = fmt[++i];
                switch (ch) {
                    case 105:
                        pos += writeNumber(v1,
                            encodeTable, pos);
                        continue;
                    case 106:
                        pos += writeNumber(v2,
                            encodeTable, pos);
                        continue;
                    case 37: // '%'
                        break;
                    default:
                        continue;
                }
            }
            encodeTable[pos++] = ch;
        }

        byte[] res = new byte[pos];
        System.arraycopy(encodeTable, 0,
            res, 0, res.length);
        return res;
    }

    // Writes the decimal digits of n at pos and returns their count.
    private static int writeNumber(int n,
                                   byte[] buf, int pos) {
        // Counts digits by dividing until the quotient is 0. For example, 305 goes 305, 30, 3,
        // giving 3 digits; n = 0 gives no digits. The second loop then writes the digits right to
        // left.
        int qlo = n;
        int chi = 0;
        do {
            if (qlo % 10 == 0
                && qlo / 10 == 0) {
                break;
            }
            chi++;
            qlo /= 10;
        } while (true);
        int idx = pos + chi - 1;
        int rlo = n;
        while (idx >= pos) {
            buf[idx] =
                (byte) ('0' + rlo % 10);
            rlo /= 10;
            idx--;
        }
        return chi;
    }

    /**
     * Stream 93 holds an int record count. Each record has an int that is skipped, two shorts,
     * then triples of shorts: 11 triples, or 15 for the last record. The grids are 15 wide to fit
     * that last row.
     */
    private static void loadTable() {
        try {
            DataInputStream dis =
                openStream(93);
            int n = dis.readInt();
            int i = 0;
            for (; i < n; i++) {
                dis.readInt();
                bitStateBVec[i] =
                    dis.readShort();
                bubbleColorVec[i] =
                    dis.readShort();
                int sz =
                    (i == n - 1)
                        ? 15 : 11;
                int j = 0;
                for (; j < sz; j++) {
                    levelGridA[i][j] =
                        dis.readShort();
                    levelGridB[i][j] =
                        dis.readShort();
                    charVec[i][j] =
                        dis.readShort();
                }
            }
        } catch (Exception ex) {
        }
        // These resets run even when reading failed. A last stage of -1 makes the next
        // prepareStage treat its stage as a new one.
        lastColumn = -1;
        bestTime = -1;
        bitBufferPos = 0;
    }

    /**
     * Picks the level resource: gameMode 4 uses bossAnim[actorSpeed] and skips that many records,
     * gameMode 3 always uses 213, and other modes look it up in levelGridA. currentSeq keeps the
     * id so reloadLevel can reopen the same resource.
     */
    private static void loadStage() {
        countD = 0;
        short level;
        if (gameMode == 4) {
            level =
                bossAnim[actorSpeed];
            skipRecords(actorSpeed);
        } else if (gameMode == 3) {
            level = 213;
        } else {
            level =
                levelGridA[currentStage]
                [currentLevel2];
        }
        currentSeq = level;
        loadLevel(level);
    }

    private static void prepareStage() {
        baseX = 0;
        bonusMultiplier = 0;
        countC = 0;
        if (gameMode == 4) {
            listLength = 1;
            actorDir = 0;
        } else if (gameMode == 3) {
            listLength = 1;
            advanceNote = 0;
        } else {
            // bestTime and lastColumn hold the stage and level that were prepared last. Playing
            // the same one again increases listLength as an attempt count, and a loss (paused and
            // not won) sets advanceNote to 1. A value of 2 is cleared back to 0 instead.
            if (bestTime
                == currentStage
                && lastColumn
                == currentLevel2) {
                if (advanceNote == 2) {
                    advanceNote = 0;
                } else if (paused
                    && !gameWon) {
                    advanceNote = 1;
                }
                listLength++;
            } else {
                advanceNote = 0;
                listLength = 1;
            }
            bestTime = currentStage;
            lastColumn = currentLevel2;
        }
        flags = 0;
        cameraX3 = 0;
        xPos = 0;
        paused = false;
        // Only gameMode 2 carries hudBarMax into the new level's score; every other mode starts
        // from 0.
        comboScore = gameMode == 2
            ? hudBarMax : 0;
        actorTarget = null;
        actorX = 0;
    }

    /**
     * readHeader must come before the switch, since it sets mode and ammo. Unit.initWorld runs
     * before any body reader fills the world. After the body come the bit buffer, bounds, queue
     * and speed tiers, in that order. An exception anywhere skips the rest silently.
     */
    private static void loadLevel(int resourceId) {
        try {
            DataInputStream dis =
                openStream(resourceId);
            pageIndex = 0;
            animFrame3 = 1;
            readHeader(dis);
            Unit.initWorld();
            mapHeight3 = 0;
            switch (GameCanvas.mode) {
                case 0:
                    Unit.loadLevel(dis);
                    break;
                case 1:
                    readLevel(dis);
                    break;
                case 2:
                    readPuzzleData(dis);
                    break;
                case 3:
                    readStageData(dis);
                    break;
                case 4:
                    loadCardData(dis);
                    break;
                case 5:
                    loadTrackData(dis);
                    break;
                case 6:
                    loadEventData(dis);
                    break;
            }
            // Bit 0 of the header's ammo byte turns on Unit's global override.
            if ((GameCanvas.ammo & 1)
                != 0) {
                Unit.setGlobalOverride(true, true);
            }

            // The count becomes both the read position and the repeat limit. The bytes are stored
            // from the top index down, so with a count of 3 the first byte read goes to index 2.
            int count = dis.readInt();
            bitBufferPos = count;
            bitRepeatLimit = count;
            while (count-- > 0) {
                bitBuffer[count] =
                    dis.readByte();
            }
            Unit.updateBounds();
            loadQueue(dis);
            if (GameCanvas.mode == 1) {
                initGameLayer();
            }
            computeSpeedTiers();
        } catch (Exception e) {
        }
    }

    /**
     * Parameters 2, 3, 6 and 7 go through scaleTime. Parameters 4 and 5 are per-mille of 240, the
     * width used by the clips: 500 becomes 120.
     */
    private static void scaleStats() {
        levelParams[2] = scaleTime(
            levelParams[2]);
        levelParams[3] = scaleTime(
            levelParams[3]);
        levelParams[4] =
            (levelParams[4] * 240) / 1000;
        levelParams[5] =
            (levelParams[5] * 240) / 1000;
        levelParams[6] = scaleTime(
            levelParams[6]);
        levelParams[7] = scaleTime(
            levelParams[7]);
    }

    /**
     * Re-reads only the header and a mode 0 or mode 3 body from currentSeq. It does not reset the
     * world or reload the bit buffer and queue. Block table 26 is unloaded even after a failed
     * read, because the catch sits inside.
     */
    public static final void reloadLevel() {
        loadBlockTable(26);
        try {
            DataInputStream dis =
                openStream(currentSeq);
            readHeader(dis);
            if (mode == 0) {
                Unit.loadLevel(dis);
            } else if (mode == 3) {
                readStageData(dis);
            }
        } catch (Exception ex) {
        }
        unloadBlockTable(26);
    }

    /**
     * Reads a fixed field order that must match the resource byte for byte; unnamed reads skip
     * bytes that are not used. An exception leaves later fields with their previous values.
     */
    private static void readHeader(DataInputStream dis) {
        try {
            mode = dis.readByte();
            ammo = dis.readByte();

            counterBK = dis.readShort();
            counterBL = dis.readByte();
            counterBM = dis.readByte();
            counterBN = dis.readShort();
            counterBO = dis.readByte();
            counterBP = dis.readByte();
            counterEf = dis.readShort();
            bitRepeatLeft = dis.readByte();

            hardMode =
                dis.readByte() != 0;
            dis.readByte();

            counterEx = dis.readByte();
            bestRank = dis.readInt();

            counterBD =
                scaleTime(dis.readInt());
            readCount = dis.readInt();
            // bubbleColor is counterBD plus a second scaled value, so it is always measured from
            // the same base as counterBD.
            bubbleColor = counterBD
                + scaleTime(dis.readInt());
            comboBonus = dis.readByte();
            energyStep =
                dis.readByte();
            keyIntervalMs =
                dis.readByte();

            int i = 0;
            for (; i < 21; i++) {
                codeBuffer[i]
                    = keyMapPrev[i] =
                    dis.readByte();
            }
            // The resource says how many parameters it supplies; up to ten are read and the rest
            // become 0. scaleStats then converts them, so defaultFrame takes the value of
            // levelParams[9] after that step.
            int n2 = dis.readInt();
            for (i = 0; i < 10; i++) {
                levelParams[i] = (i < n2)
                    ? dis.readInt() : 0;
            }

            scaleStats();
            defaultFrame =
                levelParams[9];

            alignBottom =
                dis.readInt();

            // Each effect record is seven bytes on disk: two shorts and five bytes, the last of
            // which is skipped.
            for (i = 0; i < alignBottom; i++) {
                effectXs[i] =
                    dis.readShort();
                effectYs[i] =
                    dis.readShort();
                effectKinds[i] =
                    dis.readByte();
                alignRight[i] =
                    dis.readByte();
                effectAm[i] =
                    dis.readByte();
                effectAn[i] =
                    dis.readByte();
                dis.readByte();
            }
            counterBH = dis.readShort();
            coinBonus = dis.readShort();
            counterBJ = dis.readByte();
            byteStateE = dis.readByte();
            dis.readByte();
            dis.readByte();
            byteStateF = dis.readByte();
            itemCount =
                dis.readInt();

            // Item records have two shorts and five bytes, of which the third and fourth are
            // skipped; alt records below use the same layout.
            for (i = 0; i < itemCount;
                 i++) {
                itemXs[i] =
                    dis.readShort();
                itemYs[i] =
                    dis.readShort();
                itemAo[i] =
                    dis.readByte();
                itemAp[i] =
                    dis.readByte();
                dis.readByte();
                dis.readByte();
                itemAq[i] =
                    dis.readByte();
            }

            altLimit = dis.readInt();
            for (i = 0; i < altLimit;
                 i++) {
                altIds[i] =
                    dis.readShort();
                altTypes[i] =
                    dis.readShort();
                altExtras[i] =
                    dis.readByte();
                altStyles[i] =
                    dis.readByte();
                dis.readByte();
                dis.readByte();
                altModes[i] =
                    dis.readByte();
            }
        } catch (Exception e) {
        }
    }

}
