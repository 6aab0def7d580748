/*
 * Runs a full-screen game canvas whose thread ticks about every 30 ms. Each tick feeds key
 * bitmasks, the frame time and a shared Graphics to the handler for the screen id at the head of a
 * 32-slot ring, and draws the widgets those handlers share: gradient bars, hint boxes with eased
 * cursors, timers, meters and loading progress. All state is static and shared with
 * ScreenController and ColorBar, which read and change these fields between calls. Resources load
 * one chunk per loadStep call from packed files found through index tables. A 782-byte save record
 * is read and written as little-endian fields at fixed offsets, and sound, repaint and pause
 * requests go to MusicPlayerThread through a synchronized command queue.
 */
package app.music;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import jukebox.SoundSettings;

/**
 * The instance only covers the canvas life cycle: the constructor, the run loop, show and hide
 * notifications and key callbacks. Everything else is static, so handler classes can call the
 * helpers and change the shared fields without holding a reference to the canvas.
 */
public final class MusicScreen extends GameCanvas implements Runnable {
    static int idleLimit = 29000;
    public static boolean vibrateOn = true;
    public static boolean running = true;
    public static long elapsedMs = 0L;
    public static ScreenController menuScreen;
    public static ColorBar gameScreen;
    public static int loadIndex;
    public static int loadTotal;
    public static int sceneCount;
    public static int[] sceneTypes;
    public static AudioCleaner[] scenes;
    public static int bitmapCount;
    public static int[] bitmapTypes;
    public static AudioCleaner[] bitmaps;
    public static int paletteCount;
    public static int[] paletteTypes;
    public static AudioCleaner[] palettes;
    public static int objectCount;
    public static int[] objectTypes;
    public static Object[] objects;
    public static int arrayCount;
    public static int[] arrayTypes;
    public static Object[] arrays;
    public static String[] strings;
    public static int[] layout;
    public static int[] saveData;
    public static long[] timestamps;
    public static String[] saveStrings;
    public static boolean loaded;
    public static int extraCount;
    public static int[] extraTypes;
    public static Object[] extras;
    public static int[] extraValues;
    public static int phase;
    public static int lives;
    public static int level;
    public static int combo;
    public static int mode;
    public static int timeLimit;
    public static int timeBase;
    /**
     * While true, tickTimer does not advance timeBase; startRound sets it and tickLock clears it
     * when the lock countdown reaches zero, so the round clock only starts after that countdown.
     */
    public static boolean timerRunning;
    /**
     * Gates tickTimer: 0 stops it, 2 lets it run only when called with true, 3 runs it at half
     * speed for false calls, and the initial 1 runs it normally.
     */
    static int screenState = 1;
    public static int quizMode;
    public static int optionCount;
    public static int selected;
    public static int lastSelected;
    public static int prevSelected;
    public static int heldFrames;
    public static byte difficulty;
    public static byte minDifficulty;
    public static byte maxDifficulty;
    public static byte difficultyLevel;
    public static int lowStart;
    public static int highStart;
    public static int lowEnd;
    public static int highEnd;
    public static int lowBound;
    public static int highBound;
    /**
     * Milliseconds since the current answer window opened; -1 means stopped, and updateRollTimer
     * only adds frame time while it is zero or more. advanceRound compares it with lowBound and
     * highBound, then sets it back to -1.
     */
    public static int rollTimer;
    /**
     * Consecutive wins; advanceRound resets it to 0 on a loss and uses steps of 5, 10 and 15 for
     * bonus multipliers and sounds.
     */
    public static int streak;
    /**
     * Last answer speed: 1 when rollTimer was under lowBound, -1 when it was over highBound, 0
     * otherwise; drawTimer shows a line for the non-zero cases.
     */
    public static int trend;
    public static int baseRate;
    public static int rateSpan;
    /**
     * Per-tier rates from the current layout record (fields 3 to 5), used when gameMode is not 0
     * and indexed by difficultyLevel / 34.
     */
    public static int[] rates;
    public static int dayOfMonth;
    public static int year;
    public static int month;
    public static int hour12;
    public static int amPm;
    public static int choice;
    public static int anchorX;
    /**
     * Read by drawNotches: values -1 to -4 pick notch frames 0 to 3, while -5 or any value at or
     * above zero draws nothing.
     */
    public static int anchorY;
    /**
     * Set by checkKeyPress: 1 for the key flagged 0x1000, 2 for 0x2000, 0 otherwise; a value of 2
     * also confirms in updateTrack.
     */
    public static int pressMode;
    // Byte-packed save record
    public static byte[] saveBytes;
    /**
     * Six parallel five-entry color tables indexed by modeIndex; the drawing helpers map negative
     * indices and 5 or 6 to 0, so only entries 0 to 4 are read.
     */
    static final int[] barColorsA;
    static final int[] barColorsB;
    static final int[] barColorsC;
    static final int[] barColorsD;
    static final int[] barColorsE;
    static final int[] barColorsF;
    /**
     * Gradient state in 8.8 fixed point: each channel is kept shifted left by 8 so the per-band
     * deltas can carry a fraction. It is shared by setGradient, fillGradientRows and
     * drawGradientArea, so a gradient must be drawn before the next setGradient call.
     */
    static int gradR;
    static int gradG;
    static int gradB;
    static int endR;
    static int endG;
    static int endB;
    static int stepSize;
    static int xStart;
    static int xEnd;
    static int yStart;
    static int yEnd;
    static int rowStep;
    static int deltaR;
    static int deltaG;
    static int deltaB;
    /**
     * Countdown in milliseconds for tickLock; startRound sets 3999 so the first tick is already
     * under the 4000 threshold and beeps at once.
     */
    public static int lockTimer;
    public static int elapsedTicks;
    /**
     * Set while tickCountdown runs; it makes drawSprite ignore its flicker offset so sprites stay
     * still during the countdown.
     */
    public static boolean skipFlash;
    public static int lockStage;
    public static int selectIndex;
    /**
     * Odd string id between 369 and 467 chosen by startPrompt; promptId + 1 is the paired
     * follow-up string used by screenMode 3 and getMenuFlag.
     */
    public static int promptId;
    /**
     * Scroll step passed to the wrapped-text drawers: it grows by one each frame while the text
     * reports more to show and resets to 0 when it does not or when new hint text is set.
     */
    public static int hoverFrames;
    static boolean needsRedraw;
    static final int[] hintColors;
    static boolean flagValue;
    /**
     * Up to ten animation ids played in order by drawQueue, with repeat counts in queueCounts; a
     * count of 0 makes that entry loop forever, so each queue ends with a count-0 entry.
     */
    static int[] queueItems;
    static int[] queueCounts;
    static int queuePos;
    static int queueLeft;
    static int queueLen;
    static AudioCleaner currentScene;
    static int curX;
    static int curY;
    static int targetX;
    static int targetY;
    static boolean visible;
    static String hintTextA;
    static String hintTextB;
    static int deltaX;
    static int deltaY;
    /**
     * Remaining inset of the hint box; drawHintBar halves it each frame so the box opens from its
     * middle to boxTop..boxBottom.
     */
    static int slideOffset;
    static int boxTop;
    static int boxBottom;
    static AudioCleaner hintFont;
    static int hintColor;
    static AudioCleaner textFont;
    static int textColor;
    /**
     * Holds up to three body texts shown one after another by dequeueText; queueText does not
     * check the bound, so at most three may be queued between clearBuffer calls.
     */
    static String[] hintQueue;
    static int hintQueueLen;
    static int hintQueuePos;
    static boolean trackStopped;
    /**
     * True for the first four updateTrack calls after a confirm; the panel drawers use it to shift
     * the highlighted panel by one pixel as a pressed look.
     */
    static boolean trackHold;
    static int trackCountdown;
    static int roundsLeft;
    static int bonusCount;
    static int hour24;
    static String dateText;
    static int minute;
    static String dayText;
    static String timeText;
    static String labelText;
    static String labelTextA;
    static String labelTextB;
    static String labelTextC;
    static String labelTextD;
    static String labelTextE;
    static int scoreBase;
    static int scoreTotal;
    static int tickDelta;
    static int livesTotal;
    static int tickCount;
    static int timeTotal;
    static int timeDelta;
    static int topQuizId;
    static int topItemId;
    static int bestStreak;
    static int bestWins;
    static int[] itemCounts;
    static int[] quizCounts;
    static int animFrame;
    static int animTick;
    static int animLoops;
    static boolean flagRed;
    static boolean hintOpen;
    static boolean flagAlt;
    static boolean pendingSkip;
    static String inputText;
    static String inputNext;
    static int lastKey;
    static int keyIndex;
    static int keyTimeout;
    /**
     * Row n lists the letters cycled by digit key n in pollKeys; pollKeys only ever picks rows 1
     * to 9.
     */
    static char[][] keyLetters;
    public static Graphics graphics;
    public static boolean pendingRestart;
    /**
     * Bit 1 keeps the run loop alive, and bit 2 is set while the canvas is hidden, blocking
     * rendering and frame timing until showNotify clears it.
     */
    public static int pauseFlags;
    public static long lastTime;
    public static long startTime;
    /**
     * Frame time in milliseconds, clamped by run to 100 when it is over 300 or negative; all
     * timers here advance by it.
     */
    public static long deltaMs;
    public static long sleepMs;
    /**
     * Counts rendered frames; drawSprite masks it with a flag value to flicker sprites every few
     * frames.
     */
    public static int frameNo;
    /**
     * Head and tail of screenQueue, both kept in 0..31 with & 0x1f; the head slot holds the screen
     * being run and the tail is the next free slot.
     */
    public static int queueHead;
    public static int queueTail;
    public static int queueSize;
    /**
     * Set by advanceScreen and skipScreen; renderFrame then sends event 3 to the current screen
     * and moves the head forward. It does not report ring capacity, which pushScreen checks
     * itself.
     */
    public static boolean queueFull;
    public static boolean redrawAll;
    // Ring buffer of pending screen ids
    public static int[] screenQueue;
    /**
     * Set by insertScreen so that renderFrame moves the head back one slot onto the inserted
     * screen after the current frame finishes.
     */
    public static boolean pendingPrev;
    /**
     * When true alongside queueFull, renderFrame erases the current slot to -1 and does not set
     * redrawAll for the screen that follows.
     */
    public static boolean pendingClear;
    public static int inputCount;
    public static int screenMode;
    public static boolean quitHint;
    /**
     * Filled by keyPressed and keyReleased between frames; renderFrame hands pressedBits to
     * processKeys and then clears both.
     */
    public static int pressedBits;
    public static int releasedBits;
    /**
     * Flag of the last pressed key, or -1 after a release; processKeys counts frames while it is
     * not -1 to decide on hold repeat.
     */
    public static int lastKeyCode;
    public static int holdCount;
    /**
     * Key flags pressed since the last frame, built by keyToFlag; heldBits repeats the last key
     * after it has been held more than four frames.
     */
    public static int keyBits;
    public static int heldBits;
    /**
     * Set to 2 when keyEvents changes during a frame and counted down each frame; drawBlink draws
     * nothing while it is non-zero.
     */
    public static int blinkTimer;
    public static int themeId;
    public static int keyEvents;
    public static int nextScreen;
    public static int gameMode;
    public static boolean isTimed;
    public static int modeIndex;
    public static int subIndex;
    public static int fixedRate;
    public static int trackType;
    public static boolean isPaused;
    public static int tapCount;
    public static int[] winnings;
    public static int winCount;
    public static int lossCount;
    public static int bankTotal;
    public static int levelBand;
    public static int msgX;
    public static int msgY;
    public static boolean soundOn;
    static MusicPlayerThread musicPlayer;
    public static Random random;
    public static InputStream resourceStream;
    /**
     * Group of the file the current stream belongs to, compared with spriteGroup in loadResource.
     */
    public static int resourceIndex;
    /**
     * Bytes already consumed from resourceStream, so loadResource can skip forward from there to
     * the next chunk.
     */
    public static int streamOffset;
    static int frameCounter;
    public static boolean allowVibrate;
    public static boolean vibrateEnabled;
    public static String resourcePath;
    static byte deviceValue;
    public static int deviceId;
    public static int deviceMode;
    /**
     * Lazily loaded by drawLock and set back to null if loading or drawing throws, so a later call
     * tries again.
     */
    static Image lockIcon;

    static {
        String[] modeNames = {"OFF", "NORMAL", "PAUSED", "BULLET TIME"};
        rates = new int[3];
        saveBytes = new byte[782];
        barColorsA = new int[]{3692177, 8794430, 7689500, 2973241, 9253345};
        barColorsB = new int[]{3957247, 10892089, 14925343, 3397177, 10050038};
        barColorsC = new int[]{6210303, 16729689, 16765505, 9699169, 6098851};
        barColorsD = new int[]{435199, 14241374, 11824433, 1292120, 10050038};
        barColorsE = new int[]{418553, 12331838, 8668439, 166461, 6098851};
        barColorsF = new int[]{7328255, 15967151, 15969657, 6091920, 13280255};
        int[] spareColors = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
        hintColors = new int[]{116472, 16076146, 13468247, 4381027, 12023807, 9347757, 2191615, 12059695, 8144434,
                2586946, 8072641, 7765136};
        visible = true;
        dateText = "";
        itemCounts = new int[15];
        quizCounts = new int[5];
        animLoops = 2;
        hintOpen = false;
        pendingSkip = false;
        inputText = "";
        inputNext = "";
        // Row 0 is a space and row 1 punctuation; rows 2 to 9 follow the usual phone keypad
        // letters, seven and nine carrying four letters.
        keyLetters = new char[][]{{' '}, {'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'},
                {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        pendingRestart = false;
        winnings = new int[5];
        soundOn = true;
        musicPlayer = new MusicPlayerThread();
        random = new Random();
        frameCounter = 0;
        allowVibrate = true;
        vibrateEnabled = false;
        // Folder prefix joined with spriteFileName to form each resource path.
        resourcePath = "/MBRC/";
        deviceValue = 0;
        deviceId = 0;
        deviceMode = 2;
        lockIcon = null;
    }

    /**
     * Maps a resource index from 0 to 70 to the packed file that holds it; loadResource compares
     * this group with resourceIndex to tell whether a chunk comes from the same file as the open
     * stream. Anything outside 0 to 70 gives -1. The four tables here share indices and must stay
     * aligned when resources are added.
     */
    private static int spriteGroup(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return 1;
            case 19:
                return 2;
            case 20:
            case 21:
            case 22:
                return 3;
            case 23:
            case 24:
                return 4;
            case 25:
                return 5;
            case 26:
            case 27:
            case 28:
                return 6;
            case 29:
            case 30:
                return 7;
            case 31:
            case 32:
            case 33:
                return 8;
            case 34:
                return 9;
            case 35:
            case 36:
                return 10;
            case 37:
            case 38:
            case 39:
                return 11;
            case 40:
                return 12;
            case 41:
                return 13;
            case 42:
                return 14;
            case 43:
            case 44:
                return 15;
            case 45:
            case 46:
                return 16;
            case 47:
            case 48:
                return 17;
            case 49:
                return 18;
            case 50:
                return 19;
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                return 20;
            default:
                return -1;
        }
    }

    /**
     * Names the packed file for each resource index, appended to resourcePath; indices in one
     * group always map to one name, and unknown indices give an empty name.
     */
    private static String spriteFileName(int index) {
        switch (index) {
            case 0:
                return "SPRITES_GAMELOFT";
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return "SPRITES_COMMON";
            case 19:
                return "SPRITES_BG";
            case 20:
            case 21:
            case 22:
                return "SPRITES_MENU";
            case 23:
            case 24:
                return "SPRITES_COUNTDOWN";
            case 25:
                return "SPRITES_COMBINE";
            case 26:
            case 27:
            case 28:
                return "SPRITES_BUBBLES";
            case 29:
            case 30:
                return "SPRITES_SAILORFROG";
            case 31:
            case 32:
            case 33:
                return "SPRITES_CONSTELLATIONS";
            case 34:
                return "SPRITES_ILLUMINATE";
            case 35:
            case 36:
                return "SPRITES_PITSTOP";
            case 37:
            case 38:
            case 39:
                return "SPRITES_FRACTIONS";
            case 40:
                return "SPRITES_YESORNO";
            case 41:
                return "SPRITES_DOMINO";
            case 42:
                return "STRINGS";
            case 43:
            case 44:
                return "SPRITES_INTRO";
            case 45:
            case 46:
                return "SPRITES_GRADE";
            case 47:
            case 48:
                return "SPRITES_STRESS";
            case 49:
                return "SPRITES_NUMBERS";
            case 50:
                return "SPRITES_ESCAPE";
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                return "COMMON_GAMESOUNDS";
            default:
                return "";
        }
    }

    /**
     * Byte length of each chunk inside its packed file; loadResource allocates and reads exactly
     * this many bytes.
     */
    private static int fileLength(int index) {
        switch (index) {
            case 0:
                return 10949;
            case 1:
                return 16480;
            case 2:
                return 565;
            case 3:
                return 8448;
            case 4:
                return 32658;
            case 5:
                return 12652;
            case 6:
                return 2026;
            case 7:
                return 23206;
            case 8:
                return 50277;
            case 9:
                return 12400;
            case 10:
                return 31311;
            case 11:
                return 4422;
            case 12:
                return 223;
            case 13:
                return 2576;
            case 14:
                return 15157;
            case 15:
                return 502;
            case 16:
                return 1354;
            case 17:
                return 2206;
            case 18:
                return 2516;
            case 19:
                return 790;
            case 20:
                return 13718;
            case 21:
                return 451;
            case 22:
                return 9134;
            case 23:
                return 2140;
            case 24:
                return 8062;
            case 25:
                return 5889;
            case 26:
                return 19309;
            case 27:
                return 6434;
            case 28:
                return 8930;
            case 29:
                return 7045;
            case 30:
                return 1520;
            case 31:
                return 4110;
            case 32:
                return 216;
            case 33:
                return 851;
            case 34:
                return 5985;
            case 35:
                return 1164;
            case 36:
                return 17229;
            case 37:
                return 40980;
            case 38:
                return 5228;
            case 39:
                return 16318;
            case 40:
                return 9582;
            case 41:
                return 33976;
            case 42:
                return 13470;
            case 43:
                return 49557;
            case 44:
                return 28445;
            case 45:
                return 4521;
            case 46:
                return 5371;
            case 47:
                return 4910;
            case 48:
                return 1228;
            case 49:
                return 16905;
            case 50:
                return 6640;
            case 51:
                return 63;
            case 52:
                return 222;
            case 53:
                return 777;
            case 54:
                return 537;
            case 55:
                return 277;
            case 56:
                return 99;
            case 57:
                return 188;
            case 58:
                return 123;
            case 59:
                return 123;
            case 60:
                return 154;
            case 61:
                return 143;
            case 62:
                return 227;
            case 63:
                return 272;
            case 64:
                return 339;
            case 65:
                return 165;
            case 66:
                return 165;
            case 67:
                return 176;
            case 68:
                return 245;
            case 69:
                return 636;
            case 70:
                return 1257;
            default:
                return -1;
        }
    }

    /**
     * Start of each chunk within its packed file. Chunks in a file sit back to back, so each
     * offset is the previous chunk's offset plus its length: index 21 starts at 13718, the length
     * of index 20, and index 22 at 13718 + 451 = 14169. The first index of every group starts at
     * 0.
     */
    private static int fileOffset(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 16480;
            case 3:
                return 17045;
            case 4:
                return 25493;
            case 5:
                return 58151;
            case 6:
                return 70803;
            case 7:
                return 72829;
            case 8:
                return 96035;
            case 9:
                return 146312;
            case 10:
                return 158712;
            case 11:
                return 190023;
            case 12:
                return 194445;
            case 13:
                return 194668;
            case 14:
                return 197244;
            case 15:
                return 212401;
            case 16:
                return 212903;
            case 17:
                return 214257;
            case 18:
                return 216463;
            case 19:
                return 0;
            case 20:
                return 0;
            case 21:
                return 13718;
            case 22:
                return 14169;
            case 23:
                return 0;
            case 24:
                return 2140;
            case 25:
                return 0;
            case 26:
                return 0;
            case 27:
                return 19309;
            case 28:
                return 25743;
            case 29:
                return 0;
            case 30:
                return 7045;
            case 31:
                return 0;
            case 32:
                return 4110;
            case 33:
                return 4326;
            case 34:
                return 0;
            case 35:
                return 0;
            case 36:
                return 1164;
            case 37:
                return 0;
            case 38:
                return 40980;
            case 39:
                return 46208;
            case 40:
                return 0;
            case 41:
                return 0;
            case 42:
                return 0;
            case 43:
                return 0;
            case 44:
                return 49557;
            case 45:
                return 0;
            case 46:
                return 4521;
            case 47:
                return 0;
            case 48:
                return 4910;
            case 49:
                return 0;
            case 50:
                return 0;
            case 51:
                return 0;
            case 52:
                return 63;
            case 53:
                return 285;
            case 54:
                return 1062;
            case 55:
                return 1599;
            case 56:
                return 1876;
            case 57:
                return 1975;
            case 58:
                return 2163;
            case 59:
                return 2286;
            case 60:
                return 2409;
            case 61:
                return 2563;
            case 62:
                return 2706;
            case 63:
                return 2933;
            case 64:
                return 3205;
            case 65:
                return 3544;
            case 66:
                return 3709;
            case 67:
                return 3874;
            case 68:
                return 4050;
            case 69:
                return 4295;
            case 70:
                return 4931;
            default:
                return -1;
        }
    }

    /**
     * Prepares a gradient spanning the full 240-pixel width between two rows.
     */
    private static void setRangeGradient(int startColor, int endColor, int yFrom, int yTo, int step) {
        setGradient(startColor, endColor, 0, 240, yFrom, yTo, step);
    }

    /**
     * Stores start color, end color, rectangle and band height for the next fillGradientRows or
     * drawGradientArea call. Example: 0xFF0000 to 0x000000 over rows 0 to 100 with step 10 gives
     * gradR 65280, rowStep 10 and deltaR 6528, so red drops by about 25 per band. Nothing changes
     * when yFrom equals yTo, and yTo - yFrom must be at least step, because a zero rowStep would
     * make the division throw.
     */
    static void setGradient(int startColor, int endColor, int xFrom, int xTo, int yFrom, int yTo, int step) {
        if (yFrom != yTo) {
            // Each channel is moved into bits 8 to 15, red shifted down and blue shifted up,
            // leaving an 8.8 value with a zero fraction.
            gradR = (startColor & 0xff0000) >> 8;
            gradG = startColor & 0xff00;
            gradB = (startColor & 0xff) << 8;
            endR = (endColor & 0xff0000) >> 8;
            endG = endColor & 0xff00;
            endB = (endColor & 0xff) << 8;
            // A step of zero is treated as 1 so the band height and row count stay valid.
            stepSize = step == 0 ? 1 : step;
            xStart = xFrom;
            xEnd = xTo;
            yStart = yFrom;
            yEnd = yTo;
            rowStep = (yEnd - yStart) / stepSize;
            rowStep = (yEnd - yStart) / stepSize;
            // Deltas are start minus end, so the fill loops subtract them per band; integer
            // division drops the remainder, so the last band can stop slightly short of endColor.
            deltaR = (gradR - endR) / rowStep;
            deltaG = (gradG - endG) / rowStep;
            deltaB = (gradB - endB) / rowStep;
        }
    }

    /**
     * Paints bands of stepSize rows from yStart up to yEnd, taking each band's color from the top
     * byte of the fixed-point channels. When the range is not a multiple of stepSize the last band
     * reaches past yEnd.
     */
    static void fillGradientRows() {
        int red = gradR;
        int green = gradG;
        int blue = gradB;
        int y = yStart;
        while (y < yEnd) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(xStart, y, xEnd - xStart, stepSize);
            y += stepSize;
            red -= deltaR;
            green -= deltaG;
            blue -= deltaB;
        }
    }

    /**
     * Fills a band with a 6-row white cap above top and below bottom, then a two-part gradient
     * from table A through B to C.
     */
    private static void drawButton(int index, int top, int bottom) {
        if (index < 0 || index == 5 || index == 6) {
            index = 0;
        }
        fillBand(16777215, 6, barColorsA[index], barColorsB[index], barColorsC[index], top, bottom, 1);
    }

    /**
     * Draws a band with no caps using a gradient from table B through the average of B and C to C,
     * with one-pixel rows of 2-pixel bands, then frames it with a colored line and a black line on
     * each edge.
     */
    static void drawHighlightBar(int index, int top, int bottom) {
        if (index < 0 || index == 5 || index == 6) {
            index = 0;
        }
        fillBand(16777215, 0, barColorsB[index],
                (int) ((((barColorsB[index] ^ barColorsC[index]) & 0xfffefefeL) >> 1)
                        + (barColorsB[index] & barColorsC[index])),
                barColorsC[index], top, bottom, 2);
        // Colored outer lines sit two rows outside the band and black inner lines on its edge
        // rows, drawn after the fill so they overwrite it.
        graphics.setColor(barColorsB[index]);
        graphics.drawLine(0, top - 2, 240, top - 2);
        graphics.setColor(barColorsC[index]);
        graphics.drawLine(0, bottom + 1, 240, bottom + 1);
        graphics.setColor(0);
        graphics.drawLine(0, top - 1, 240, top - 1);
        graphics.drawLine(0, bottom, 240, bottom);
    }

    /**
     * Like drawHighlightBar but using tables D and E, and framed with four white lines instead of
     * colored and black ones.
     */
    private static void drawDimBar(int index, int top, int bottom) {
        if (index < 0 || index == 5 || index == 6) {
            index = 0;
        }
        fillBand(16777215, 0, barColorsD[index],
                (int) ((((barColorsD[index] ^ barColorsE[index]) & 0xfffefefeL) >> 1)
                        + (barColorsD[index] & barColorsE[index])),
                barColorsE[index], top, bottom, 2);
        graphics.setColor(16777215);
        graphics.drawLine(0, top - 2, 240, top - 2);
        graphics.drawLine(0, bottom + 1, 240, bottom + 1);
        graphics.drawLine(0, top - 1, 240, top - 1);
        graphics.drawLine(0, bottom, 240, bottom);
    }

    /**
     * Paints a white or other solid cap of height rows above yTop and at yBottom, and in between
     * two gradients meeting at the midpoint. Example: yTop 136 and yBottom 223 give yMid 136 + (87
     * >> 1) = 179. When the band is too thin for the midpoint to lie strictly inside, only the
     * caps are drawn.
     */
    private static void fillBand(int color, int height, int colorA, int colorB, int colorC, int yTop, int yBottom,
            int step) {
        int yMid = yTop + (yBottom - yTop >> 1);
        graphics.setColor(color);
        graphics.fillRect(0, yTop - height, 240, height);
        if (yTop < yMid && yMid < yBottom) {
            setRangeGradient(colorA, colorB, yTop, yMid, step);
            fillGradientRows();
            setRangeGradient(colorB, colorC, yMid, yBottom, step);
            fillGradientRows();
        }
        graphics.setColor(color);
        graphics.fillRect(0, yBottom, 240, height);
    }

    /**
     * Same band loop as fillGradientRows, but it draws on the Graphics passed in rather than on
     * the shared graphics field.
     */
    private static void drawGradientArea(Graphics g, int startColor, int endColor, int yFrom, int yTo, int step) {
        setRangeGradient(startColor, endColor, yFrom, yTo, step);
        int red = gradR;
        int green = gradG;
        int blue = gradB;
        int y = yStart;
        while (y < yEnd) {
            g.setColor(red >> 8, green >> 8, blue >> 8);
            g.fillRect(xStart, y, xEnd - xStart, stepSize);
            y += stepSize;
            red -= deltaR;
            green -= deltaG;
            blue -= deltaB;
        }
    }

    /**
     * Starts a new loading pass: it drops scene images, objects, extras and the save scratch
     * arrays, posts a repaint and a flush to the player thread, then zeroes all counts and
     * loadIndex. Callers set the counts and type arrays afterwards and before the first loadStep.
     * The bitmaps array is not cleared, so loadStep keeps bitmaps that are already loaded.
     */
    public static void resetLoad() {
        for (int i = 0; scenes != null && i < scenes.length; i++) {
            if (scenes[i] != null) {
                // The image cache of each scene is released before the array is dropped.
                scenes[i].imageCache = null;
            }
        }
        scenes = null;
        sceneTypes = null;
        objects = null;
        objectTypes = null;
        clearCaches();
        notifyRepaint();
        postFlush();
        extraCount = 0;
        extras = null;
        extraValues = null;
        // Asks for a collection only after every reference above is gone, so the released images
        // can actually be reclaimed.
        AudioCleaner.collectGarbage();
        loadIndex = 0;
        bitmapCount = 0;
        paletteCount = 0;
        sceneCount = 0;
        arrayCount = 0;
        objectCount = 0;
        // Turns on drawProgress for the loading screen.
        loaded = true;
    }

    private static void clearCaches() {
        saveData = null;
        timestamps = null;
        saveStrings = null;
    }

    // Loads one resource per call; returns true once everything is loaded
    public static boolean loadStep() {
        // loadIndex walks one combined index: bitmaps first, then palettes, scenes, arrays,
        // objects and extras. With 3 bitmaps, 1 palette and 2 scenes, index 4 is scene 0 (4 - 3 -
        // 1) and index 6 is array 0.
        if (loadIndex >= 0) {
            // Target arrays are sized on the first step only; bitmaps is created only when absent,
            // so earlier bitmaps survive a reload, while the other arrays are always recreated.
            if (loadIndex == 0) {
                loadTotal = bitmapCount + paletteCount + sceneCount + arrayCount + objectCount + extraCount;
                if (bitmapCount > 0 && bitmaps == null) {
                    bitmaps = new AudioCleaner[bitmapCount];
                }
                if (paletteCount > 0) {
                    palettes = new AudioCleaner[paletteCount];
                }
                if (sceneCount > 0) {
                    scenes = new AudioCleaner[sceneCount];
                }
                if (arrayCount > 0) {
                    arrays = new Object[arrayCount];
                }
                if (objectCount > 0) {
                    objects = new Object[objectCount];
                }
                if (extraCount > 0) {
                    extras = new Object[extraCount];
                }
            }
            // The final step tells loadResource to close the stream after its read.
            boolean last = loadIndex == loadTotal - 1;
            if (loadIndex < bitmapCount + paletteCount + sceneCount) {
                int resIndex;
                int[] resTypes;
                AudioCleaner[] resList;
                if (loadIndex < bitmapCount) {
                    resIndex = loadIndex;
                    resTypes = bitmapTypes;
                    resList = bitmaps;
                } else if (loadIndex < bitmapCount + paletteCount) {
                    resIndex = loadIndex - bitmapCount;
                    resTypes = paletteTypes;
                    resList = palettes;
                } else {
                    resIndex = loadIndex - bitmapCount - paletteCount;
                    resTypes = sceneTypes;
                    resList = scenes;
                }
                int kind;
                // Image type arrays hold pairs: the even entry is the resource index, negative to
                // skip the slot, and the odd entry is the cache setting. Slots that already hold
                // an object are not loaded again.
                if ((kind = resTypes[resIndex << 1]) >= 0 && resList[resIndex] == null) {
                    resList[resIndex] = new AudioCleaner(loadResource(kind, last), 0);
                    // Loading kind 14 binds the hint-box animation to bitmaps[11], and resetState
                    // inside it reads bitmaps 0 and 3; kinds 1, 8 and 10 change line gaps on
                    // bitmaps 0, 5 and 3. Those bitmaps must already be loaded when these kinds
                    // come up.
                    if (kind == 14) {
                        setScene(bitmaps[11]);
                    }
                    if (kind == 1) {
                        bitmaps[0].lineGap = 4;
                    }
                    if (kind == 8) {
                        bitmaps[5].lineGap = 6;
                    }
                    if (kind == 10) {
                        bitmaps[3].lineGap = 7;
                    }
                    if (kind == 10) {
                        resList[resIndex].upperCaseOnly = true;
                    }
                    // Kinds in the first list get a cache with the flag true; the remaining kinds
                    // outside the second list get the flag false, and kinds in the second list get
                    // the sized cache with 5.
                    if (kind != 5 && kind != 6 && kind != 1 && kind != 7 && kind != 24 && kind != 26 && kind != 40
                            && kind != 29 && kind != 9 && kind != 10 && kind != 8) {
                        if (kind != 17 && kind != 38 && kind != 39 && kind != 37 && kind != 27 && kind != 8
                                && kind != 5) {
                            resList[resIndex].configureCache(resTypes[(resIndex << 1) + 1], false);
                        } else {
                            resList[resIndex].configureCacheSized(resTypes[(resIndex << 1) + 1], true, 5);
                        }
                    } else {
                        resList[resIndex].configureCache(resTypes[(resIndex << 1) + 1], true);
                    }
                }
                // The shared pixel buffer is released once the last image-type resource is in.
                if (loadIndex == bitmapCount + paletteCount + sceneCount - 1) {
                    AudioCleaner.releasePixelBuffer();
                }
            } else if (loadIndex < loadTotal) {
                int offset;
                int slot;
                int[] kinds;
                Object[] targets;
                // offset counts from the first non-image entry, then selects the arrays, objects
                // or extras list in that order.
                if ((offset = loadIndex - bitmapCount - paletteCount - sceneCount) < arrayCount) {
                    slot = offset;
                    kinds = arrayTypes;
                    targets = arrays;
                } else if (offset < arrayCount + objectCount) {
                    slot = offset - arrayCount;
                    kinds = objectTypes;
                    targets = objects;
                } else {
                    slot = offset - arrayCount - objectCount;
                    kinds = extraTypes;
                    targets = extras;
                }
                int index = kinds[slot];
                // Array slot 0 is always the string table; every entry is decoded into strings.
                if (offset < arrayCount && slot == 0) {
                    byte[] table;
                    int count;
                    strings = new String[count = readCount(table = loadResource(index, last))];
                    for (int j = 0; j < count; j++) {
                        strings[j] = readStringAt(table, j);
                    }
                } else if (offset < arrayCount && slot == 1) {
                    byte[] shorts;
                    int length;
                    // Array slot 1 is read as big-endian 16-bit values into layout: bytes 0x01,
                    // 0x2C become 300.
                    layout = new int[(length = (shorts = loadResource(index, last)).length) >> 1];
                    for (int j = 0; j < length; j += 2) {
                        layout[j >> 1] = ((shorts[j] & 0xff) << 8) + (shorts[j + 1] & 0xff);
                    }
                } else {
                    targets[slot] = loadResource(index, last);
                }
            }
        }
        // The counter advances even when the slot was skipped, and postFinish is posted every time
        // the counter reaches or passes loadTotal.
        loadIndex++;
        if (loadIndex >= loadTotal) {
            postFinish();
            return true;
        }
        return false;
    }

    /**
     * Draws a black screen with a highlight bar, a base frame and a progress frame 16 + percent *
     * 14 / 100 from bitmaps[2], so 50% picks frame 23. Text is only drawn once the font and the
     * string table have themselves loaded.
     */
    private static void drawLoading(Graphics g, int percent) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawHighlightBar(modeIndex, 136, 223);
        if (bitmaps != null) {
            if (bitmaps[2] != null) {
                bitmaps[2].drawGlyphParts(g, 0, 120, 160, 0, 0, 0);
                bitmaps[2].drawGlyphParts(g, 16 + percent * 14 / 100, 120, 160, 0, 0, 0);
            }
            if (bitmaps[0] != null) {
                bitmaps[0].currentPalette = 6;
                bitmaps[0].drawTextBox(g, new StringBuffer().append("").append(percent).append("%").toString(),
                        120, 160, 17);
            }
            if (bitmaps[0] != null && strings != null && strings[207] != null) {
                bitmaps[0].currentPalette = 6;
                bitmaps[0].drawTextBox(g, strings[207], 120, 216, 3);
            }
        }
    }

    /**
     * Percent is loadIndex * 100 / loadTotal, capped at 100. When loadTotal is not yet known it
     * divides by loadIndex + 4 instead, so loadIndex 6 shows 60%.
     */
    public static void drawProgress(Graphics g) {
        if (loaded) {
            int total;
            if ((total = loadTotal) <= 0) {
                total = loadIndex + 4;
            }
            int percent = loadIndex * 100 / total;
            drawLoading(g, percent > 100 ? 100 : percent);
        }
    }

    /**
     * msgX and msgY serve as the start and end colors of a full-screen gradient in bands of 10
     * rows. Screen 8 gets only that background; other screens add the header and, except screens
     * 13, 14 and 140 or while paused, the palette glyph for themeId.
     */
    public static void drawMessage(Graphics g, String message) {
        drawGradientArea(g, msgX, msgY, 0, 320, 10);
        if (screenQueue[queueHead] != 8) {
            drawHeader(modeIndex);
            if (screenQueue[queueHead] != 13 && screenQueue[queueHead] != 14 && screenQueue[queueHead] != 140
                    && !isPaused) {
                palettes[0].drawGlyphParts(g, themeId, 2, 3, 0, 0, 0);
            }
        }
        // The message is placed at x 111, or 120 for screens 140, 141 or under 15 unless screen 40
        // is queued next, and 8 pixels further right for screens 15 to 29, 40 and 10.
        int x = 111;
        if ((screenQueue[queueHead] == 141 || screenQueue[queueHead] == 140 || screenQueue[queueHead] < 15)
                && screenQueue[(queueHead + 1) % 32] != 40) {
            x = 120;
        }
        int code;
        if ((code = screenQueue[queueHead]) != 8) {
            bitmaps[0].currentPalette = 6;
            if (code >= 15 && code <= 29 || code == 40 || code == 10) {
                x += 8;
            }
            bitmaps[0].drawTextBox(g, message, x, 6, 1);
        }
    }

    /**
     * Draws the frame shifted by dx, dy on frames where frameNo shares a bit with flags, making a
     * flicker or shake; skipFlash turns the shift off.
     */
    public static void drawSprite(AudioCleaner sprite, int frame, int x, int y, int dx, int dy, int flags) {
        if ((frameNo & flags) != 0 && !skipFlash) {
            sprite.drawGlyphParts(graphics, frame, x + dx, y + dy, 0, 0, 0);
            return;
        }
        sprite.drawGlyphParts(graphics, frame, x, y, 0, 0, 0);
    }

    /**
     * needsRedraw, set by advanceRound, restarts the bitmaps[9] animation with state 1 or 0 for
     * the new result. When active, a white box below shows up to two lines, the speed trend and a
     * streak count on multiples of 5. Example: trend -1 and streak 10 give two lines and a box 2 *
     * 12 + 5 = 29 pixels tall.
     */
    public static void drawTimer(boolean active) {
        int state = active ? 1 : 0;
        if (needsRedraw) {
            bitmaps[9].setAnimation(state, false);
            needsRedraw = false;
        }
        graphics.setClip(0, 0, 240, 320);
        int y = 160;
        if (active) {
            bitmaps[9].drawAnimation(graphics, 120, 139, 0, 0, 0);
            int trendValue = trend;
            int streakValue;
            int showStreak = (streakValue = streak) > 0 && streakValue % 5 == 0 ? 1 : 0;
            int lines = 0;
            if (trendValue != 0) {
                lines++;
            }
            if (showStreak != 0) {
                lines++;
            }
            if (lines > 0) {
                graphics.setColor(16777215);
                y++;
                graphics.fillRect(55, 157, 130, lines * 12 + 5);
                graphics.setColor(0);
                graphics.drawRect(55, 157, 129, lines * 12 + 5);
                bitmaps[0].currentPalette = 6;
                y++;
                if (trendValue == -1) {
                    bitmaps[0].drawTextBox(graphics, strings[156], 120, 162, 17);
                    y += 12;
                } else if (trendValue == 1) {
                    bitmaps[0].drawTextBox(graphics, strings[155], 120, 162, 17);
                    y += 12;
                }
                if (showStreak != 0) {
                    String countText = new StringBuffer().append("").append(streakValue).toString();
                    String countSpaced = new StringBuffer().append(countText).append(" ").toString();
                    String countLabel = new StringBuffer().append(countSpaced).append(strings[157]).toString();
                    bitmaps[0].drawTextBox(graphics, countLabel, 120, y, 17);
                }
            }
        } else {
            bitmaps[9].drawAnimation(graphics, 120, 139, 0, 0, 0);
        }
        // A paused bonus sequence ends here: once the animation reaches its last frame with no
        // rounds left, the round is scored and the screen is asked to end.
        if (bitmaps[9].isAtFinalFrame() && isPaused && roundsLeft == 0) {
            finishRound();
            advanceScreen();
        }
    }

    /**
     * The box is twice the measured text width wide and six line heights tall, centered on the
     * screen; setAnchor(-5, -5) clears both soft-key notches and pressMode.
     */
    public static void drawBonus() {
        graphics.setClip(0, 0, 240, 320);
        bitmaps[3].currentPalette = 4;
        bitmaps[3].measureText(strings[90]);
        int w = AudioCleaner.textWidth << 1;
        int h = AudioCleaner.textHeight * 6;
        ColorBar.drawBar(graphics, barColorsA[modeIndex], 120 - AudioCleaner.textWidth, 160 - h / 2, w, h, 50);
        graphics.setColor(0);
        graphics.drawRect(120 - AudioCleaner.textWidth, 160 - h / 2, w - 1, h - 1);
        bitmaps[3].drawWrappedText(graphics, strings[90], 120, 160, 216, 160, -1, true);
        setAnchor(-5, -5);
    }

    /**
     * Draws chart axes with arrow heads at the right and top, an optional light grid with black
     * dots at the crossings, optional tick labels from labelBase on the x axis, and y labels that
     * are glyphs from scenes[0] when labelMode is 1 or values 20, 40 and so on when it is 2. level
     * and combo are overwritten with the right and top axis ends.
     */
    public static void drawMeter(int x, int y, int w, int h, boolean hasScale, boolean hasLabels, int xSteps,
            int ySteps, int padL, int padB, boolean drawGrid, int labelBase, int labelMode, String labelX,
            String labelY) {
        level = x + w + padL;
        combo = y - h - padB;
        if (drawGrid) {
            graphics.setColor(-1);
            graphics.fillRect(x, y - h - 2, w + 3, h + 2);
            graphics.setColor(11331071);
            for (int i = 0; i <= xSteps; i++) {
                graphics.drawLine(x + 1 + w / xSteps * i, y - 1, x + 1 + w / xSteps * i, y - h - 1);
            }
            for (int j = 0; j <= ySteps; j++) {
                graphics.setColor(11331071);
                graphics.drawLine(x + 1, y - 1 - h / ySteps * j, x + w, y - 1 - h / ySteps * j);
                graphics.setColor(0);
                for (int k = 0; k <= xSteps; k++) {
                    graphics.drawLine(x + 1 + w / xSteps * k, y - 1 - h / ySteps * j, x + 1 + w / xSteps * k,
                            y - 1 - h / ySteps * j);
                }
            }
        }
        graphics.setColor(0);
        graphics.drawLine(x - 1, y + 1, x - 1, combo);
        graphics.drawLine(x - 1, y + 1, level, y + 1);
        graphics.drawLine(level - 1, y, level - 1, y + 2);
        graphics.drawLine(level - 2, y - 1, level - 2, y + 3);
        graphics.drawLine(x - 2, combo + 1, x, combo + 1);
        graphics.drawLine(x - 3, combo + 2, x + 1, combo + 2);
        graphics.setColor(9348032);
        if (hasScale) {
            bitmaps[0].currentPalette = 6;
            for (int i = 0; i <= xSteps; i++) {
                graphics.fillRect(x + 1 + i * (w / xSteps), y + 3, 1, 2);
                if (labelBase >= 0) {
                    bitmaps[0].drawNumber(graphics, labelBase + i, x + 1 + i * (w / xSteps), y + 6, 17);
                }
            }
            bitmaps[0].drawTextBox(graphics, labelX, level + 1, y + 1, 6);
        }
        if (hasLabels) {
            bitmaps[0].currentPalette = 6;
            int step;
            // Y ticks are at least 14 pixels apart so labels do not overlap: h 60 with ySteps 5
            // gives 12, raised to 14.
            if ((step = h / ySteps) < 14) {
                step = 14;
            }
            for (int j = 0; j <= ySteps; j++) {
                graphics.fillRect(x - 4, y - 1 - j * step, 2, 1);
                if (j > 0) {
                    if (labelMode == 1) {
                        scenes[0].drawGlyphParts(graphics, 8 - j, x - 4 - 1 - 7 + 0, y - 1 - j * step, 0, 0, 0);
                    } else if (labelMode == 2) {
                        bitmaps[0].drawNumber(graphics, 20 + (j - 1) * 20, x - 4 - 1, y - j * step, 10);
                    }
                }
            }
            bitmaps[0].measureText(labelY);
            int labelLeft;
            if ((labelLeft = x - AudioCleaner.textWidth / 2) < 8) {
                labelLeft = 8;
            }
            bitmaps[0].drawTextBox(graphics, labelY, labelLeft + 0, combo - 1, 36);
        }
    }

    /**
     * Draws a full-screen explanation panel: title, heading from strings[modeIndex * 3 + subIndex]
     * and wrapped body text. It returns true while the body text reports more to scroll, which
     * drawScreen uses to advance hoverFrames.
     */
    private static boolean drawAnswers(int blink) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16750848);
        drawHighlightBar(modeIndex, 57, 263);
        bitmaps[0].currentPalette = 6;
        drawBlink(bitmaps[0], 120, 291, 3);
        int textIndex = 205;
        if ((themeId == -1 || themeId == -1) && modeIndex == 3) {
            textIndex = 206;
        }
        bitmaps[0].drawTextBox(graphics,
                new StringBuffer().append(strings[textIndex]).append(strings[58 + modeIndex]).toString(), 120, 66,
                17);
        bitmaps[3].currentPalette = 4;
        bitmaps[3].drawTextBox(graphics, strings[modeIndex * 3 + subIndex + 0], 120, 94, 17);
        // Untimed play outside track type 1 always uses the body text 158 + modeIndex * 3 +
        // subIndex; otherwise only modes 0 and 3 with sub-mode 0 switch to their own hint entry.
        if (!isTimed && trackType != 1 || (modeIndex != 0 || subIndex != 0) && (modeIndex != 3 || subIndex != 0)
                && (modeIndex != 3 || subIndex != 3)) {
            if (bitmaps[0].drawWrappedText(graphics, strings[158 + modeIndex * 3 + subIndex], 120, 190, 198, 130,
                    blink, true) > 0) {
                return true;
            }
            return false;
        }
        int hintIndex = -1;
        if (modeIndex == 0 && subIndex == 0) {
            hintIndex = 586;
        }
        if (modeIndex == 3 && subIndex == 0) {
            hintIndex = 584;
        }
        if (bitmaps[0].drawWrappedText(graphics, strings[hintIndex], 120, 190, 240, 130, blink, true) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws depth nested rectangles in color, then an octagonal gray outline whose corners are cut
     * by depth pixels.
     */
    public static void drawFrame(int x, int y, int w, int h, int depth, int color) {
        graphics.setColor(color);
        for (int i = 0; i < depth; i++) {
            graphics.drawRect(x - i, y - depth + i, w + i * 2, h + (depth - i * 2));
        }
        graphics.setColor(4473924);
        graphics.drawLine(x - depth, y + h - depth, x - depth, y);
        graphics.drawLine(x - depth, y, x + 1, y - depth - 1);
        graphics.drawLine(x + 1, y - depth - 1, x + w - 1, y - depth - 1);
        graphics.drawLine(x + w - 1, y - depth - 1, x + w + depth, y);
        graphics.drawLine(x + w + depth, y, x + w + depth, y + h - depth);
        graphics.drawLine(x + w + depth, y + h - depth, x + w - 1, y + h + 1);
        graphics.drawLine(x + w - 1, y + h + 1, x + 1, y + h + 1);
        graphics.drawLine(x + 1, y + h + 1, x - depth, y + h - depth);
    }

    /**
     * Each panel drawer resets frameCounter on any key so the pulse restarts visibly. While
     * pulsing, palette index and 6 + index alternate every 10 frames; otherwise 6 + index stays.
     * Large panels use frame 1 and a 220 by 41 frame.
     */
    public static void drawPanelLarge(int x, int y, int index, boolean pulse) {
        if (pulse && trackHold) {
            x++;
            y++;
        }
        if ((keyBits | heldBits) != 0) {
            frameCounter = 0;
        }
        bitmaps[15].currentPalette = pulse && frameCounter % 20 < 10 ? index : 6 + index;
        bitmaps[15].drawGlyphParts(graphics, 1, x, y, 0, 0, 0);
        drawFrame(x - 110, y, 220, 41, 2, 15658734);
    }

    /**
     * Same pulse rules as drawPanelLarge, with glyph frame 2 and a 220 by 20 frame.
     */
    public static void drawPanelSmall(int x, int y, int index, boolean pulse) {
        if (pulse && trackHold) {
            x++;
            y++;
        }
        if ((keyBits | heldBits) != 0) {
            frameCounter = 0;
        }
        bitmaps[15].currentPalette = pulse && frameCounter % 20 < 10 ? index : 6 + index;
        bitmaps[15].drawGlyphParts(graphics, 2, x, y, 0, 0, 0);
        drawFrame(x - 110, y, 220, 20, 2, 15658734);
    }

    /**
     * Same pulse rules as drawPanelLarge, with glyph frame 3 and a narrower 140 by 20 frame.
     */
    public static void drawPanelMini(int x, int y, int index, boolean pulse) {
        if (pulse && trackHold) {
            x++;
            y++;
        }
        if ((keyBits | heldBits) != 0) {
            frameCounter = 0;
        }
        bitmaps[15].currentPalette = pulse && frameCounter % 20 < 10 ? index : 6 + index;
        bitmaps[15].drawGlyphParts(graphics, 3, x, y, 0, 0, 0);
        drawFrame(x - 70, y, 140, 20, 2, 15658734);
    }

    /**
     * Fills the 20-row title strip with hintColors[index] between white rules; an active session
     * always uses color 0.
     */
    public static void drawHeader(int index) {
        if (ScreenController.sessionActive) {
            index = 0;
        }
        graphics.setColor(hintColors[index]);
        graphics.fillRect(0, 2, 240, 20);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 2);
        graphics.fillRect(0, 22, 240, 3);
    }

    /**
     * mode selects how tickTimer and drawCounter behave, limit is in seconds, and the elapsed
     * milliseconds restart from 0.
     */
    public static void setTimer(int value, int limit) {
        mode = value;
        timeLimit = limit;
        timeBase = 0;
    }

    /**
     * Returns true only when timer mode 1 runs past its limit. Each active call plays a warning
     * sound, sound 0 with 5 or fewer seconds left or sound 1 with 15 or fewer. Example: limit 60
     * and timeBase 45500 give 60 - 45 = 15 left and sound 1.
     */
    public static boolean tickTimer(boolean flag) {
        if (screenState != 0 && (screenState != 2 || flag)) {
            int secs = timeLimit - timeBase / 1000;
            long step = deltaMs;
            if (screenState == 3 && !flag) {
                step = deltaMs >> 1;
            }
            switch (mode) {
                case 1:
                    if (secs <= 5) {
                        playSound(0);
                    } else if (secs <= 15) {
                        playSound(1);
                    }
                    if (!timerRunning) {
                        // Elapsed time only grows while timerRunning is false, so the round clock
                        // waits for the lock countdown.
                        timeBase = (int) (timeBase + step);
                    }
                    // Track type 0 also counts the finished quiz in the save record before
                    // reporting the timeout.
                    if (timeBase > timeLimit * 1000) {
                        playSound(2);
                        if (trackType == 0) {
                            finishQuiz();
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the remaining seconds as two digit glyphs. From 15 seconds down the digits turn red
     * and are hidden whenever bit 0x200 of timeBase is clear, giving a blink that changes every
     * 512 ms.
     */
    public static void drawCounter() {
        switch (mode) {
            case 0:
                return;
            case 1:
            case 2:
            case 3:
                {
                    int remaining;
                    int secs = (remaining = timeLimit - timeBase / 1000) < 0 ? 0 : remaining;
                    int hide = 0;
                    if (secs <= 15) {
                        bitmaps[7].currentPalette = 2;
                        if ((timeBase & 0x200) == 0) {
                            hide = 1;
                        }
                    } else {
                        bitmaps[7].currentPalette = 3;
                    }
                    if (hide == 0) {
                        bitmaps[6].drawGlyphParts(graphics, secs / 10, 2, 11, 0, 0, 0);
                        bitmaps[6].drawGlyphParts(graphics, secs % 10, 17, 11, 0, 0, 0);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Allocates the animation and text queues on first use, then binds the scene used by drawQueue
     * and resets the hint box state.
     */
    private static void setScene(AudioCleaner scene) {
        if (queueItems == null) {
            queueItems = new int[10];
            queueCounts = new int[10];
            hintQueue = new String[3];
        }
        currentScene = scene;
        resetState();
    }

    private static void resetCursor() {
        queuePos = 0;
        queueLen = 0;
        queueLeft = 0;
    }

    /**
     * Clears the animation queue and cursor, shows the box, and restores the default fonts:
     * bitmaps[3] for titles and bitmaps[0] for bodies, so both must be loaded before any call.
     */
    public static void resetState() {
        resetCursor();
        curX = 0;
        curY = 0;
        targetX = 0;
        targetY = 0;
        visible = true;
        deltaX = 1;
        deltaY = 1;
        hintFont = bitmaps[3];
        hintColor = 4;
        textFont = bitmaps[0];
        textColor = 6;
        hintQueuePos = 0;
        queueLen = 0;
    }

    /**
     * Appends without a bound check; at most ten entries fit between resets.
     */
    public static void queueItem(int item, int count) {
        queueItems[queueLen] = item;
        queueCounts[queueLen] = count;
        queueLen++;
    }

    /**
     * At least one entry must be queued. queueLeft counts the repeats still owed, so a count of 2
     * sets it to 1.
     */
    public static void startQueue() {
        queuePos = 0;
        queueLeft = queueCounts[queuePos] - 1;
        currentScene.setAnimation(queueItems[queuePos], false);
    }

    /**
     * Advances only when the current animation has finished. A finished entry with count > 0
     * either repeats or moves on; a count-0 entry repeats forever. Example: items 7 and 8 with
     * count 1 and 0 with count 0 play 7 once, 8 once, then 0 in a loop.
     */
    private static void drawQueue(Graphics g, int x, int y) {
        if (!visible) {
            return;
        }
        if (currentScene.isAtFinalFrame()) {
            if (queueCounts[queuePos] > 0) {
                if (queueLeft == 0) {
                    queuePos++;
                    queueLeft = queueCounts[queuePos] - 1;
                } else {
                    queueLeft--;
                }
            }
            currentScene.setAnimation(queueItems[queuePos], false);
        }
        currentScene.drawAnimation(g, x, y, 0, 0, 0);
    }

    /**
     * Places the cursor directly with no easing.
     */
    public static void setCursor(int x, int y) {
        targetX = x;
        curX = x;
        targetY = y;
        curY = y;
    }

    /**
     * Stores the target and the distance per axis; stepCursor then halves that distance each
     * frame.
     */
    public static void moveCursor(int x, int y) {
        targetX = x;
        targetY = y;
        if (curX > targetX) {
            deltaX = curX - targetX;
        } else {
            deltaX = targetX - curX;
        }
        if (curY > targetY) {
            deltaY = curY - targetY;
            return;
        }
        deltaY = targetY - curY;
    }

    /**
     * hoverFrames is reset unless hintOpen is set, which updateMenu does around its per-frame
     * calls so the scroll position survives repeating the same text.
     */
    public static void setHints(String hintA, String hintB) {
        hintTextA = hintA;
        hintTextB = hintB;
        if (!hintOpen) {
            hoverFrames = 0;
        }
    }

    public static void setHintSprite(AudioCleaner font, int color) {
        hintFont = font;
        hintColor = color;
    }

    /**
     * Sets the box rows and makes the full height the initial inset, so drawHintBar opens the box
     * from its middle.
     */
    public static void setRange(int top, int bottom) {
        boxTop = top;
        boxBottom = bottom;
        slideOffset = boxBottom - boxTop;
    }

    public static String getHintText() {
        return hintTextB;
    }

    /**
     * Moves each axis to target minus or plus half the previous distance. From 0 to 70 the cursor
     * visits 35, 53, 62, 66, 68, 69 and 70, arriving after seven frames.
     */
    public static void stepCursor() {
        if (curX < targetX) {
            deltaX >>= 1;
            curX = targetX - deltaX;
        } else if (curX > targetX) {
            deltaX >>= 1;
            curX = targetX + deltaX;
        }
        if (curY < targetY) {
            deltaY >>= 1;
            curY = targetY - deltaY;
            return;
        }
        if (curY > targetY) {
            deltaY >>= 1;
            curY = targetY + deltaY;
        }
    }

    /**
     * Draws the hint box, its title and body, then the animated cursor. With setRange(6, 181) the
     * inset goes 175, 87, 43 and so on, so the first frame has top 181 and bottom 6 and draws only
     * caps, the next 93 and 94, then 49 and 138, until the inset reaches 1 and the full box shows.
     */
    public static void drawHintBar(Graphics g, int index, int x) {
        if (index < 0 || index == 5 || index == 6) {
            index = 0;
        }
        if (!visible) {
            return;
        }
        int top = boxTop;
        int bottom = boxBottom;
        if (slideOffset > 1) {
            top = boxTop + slideOffset;
            bottom = boxBottom - slideOffset;
            slideOffset >>= 1;
        }
        // Outside an active or in-progress session the bar uses the mode's colors; otherwise
        // palette 0.
        if (!ScreenController.sessionActive && !ScreenController.inProgress) {
            drawButton(index, top, bottom);
        } else {
            drawButton(0, top, bottom);
        }
        top += 4;
        hintFont.currentPalette = hintColor;
        if (hintTextA != "") {
            hintFont.drawWrappedLayout(graphics, hintTextA, x, top, 229 - x,
                    bottom - top - ((hintFont.glyphHeights[0] & 0xff) + hintFont.lineGap), 0, true, 20);
        }
        textFont.currentPalette = textColor;
        // The body starts below the title: one body line height plus the title's wrapped line
        // count times the title line height, or at the top when there is no title.
        int offset = hintTextA == "" ? 0
                : (textFont.glyphHeights[0] & 0xff) + textFont.lineGap
                        + AudioCleaner.wordBreakCount * ((hintFont.glyphHeights[0] & 0xff) + hintFont.lineGap) - 1;
        // The body scrolls while it reports more text, the same way drawAnswers drives
        // hoverFrames.
        if (textFont.drawWrappedLayout(graphics, hintTextB, x, top + offset + 0, 229 - x + 0,
                bottom - top - ((textFont.glyphHeights[0] & 0xff) + textFont.lineGap >> 1) - offset
                        + textFont.lineGap - 0,
                hoverFrames, true, 20) > 0) {
            hoverFrames++;
        } else {
            hoverFrames = 0;
        }
        drawQueue(g, curX, curY);
    }

    private static boolean isFlag() {
        return flagValue;
    }

    private static void setFlag(boolean value) {
        flagValue = value;
    }

    static void setVisible(boolean value) {
        visible = value;
    }

    public static void clearBuffer() {
        hintQueuePos = 0;
        hintQueueLen = 0;
    }

    /**
     * Appends without a bound check; see hintQueue.
     */
    public static void queueText(String text) {
        hintQueue[hintQueueLen] = text;
        hintQueueLen++;
    }

    /**
     * Returns true once every queued text has been shown; otherwise it shows the next one as body
     * text with no title.
     */
    public static boolean dequeueText() {
        if (hintQueuePos >= hintQueueLen) {
            return true;
        }
        setHints("", hintQueue[hintQueuePos++]);
        return false;
    }

    /**
     * type is the navigation style, count the number of options, start the first selection and
     * mask a bitmask of selectable options for style 0.
     */
    public static void initTrack(int type, int count, int start, int mask) {
        quizMode = type;
        optionCount = count;
        selected = start;
        prevSelected = mask;
        trackStopped = false;
        trackHold = false;
        trackCountdown = 8;
    }

    /**
     * Moves the selection with the keys and returns true only when a confirm finishes. Style 0
     * skips options whose bit in the mask is clear: with mask 0b1011, moving up from option 1
     * passes option 2 and lands on 3. Bit 1 of the style wraps at the ends, and bit 2 lays options
     * out in two columns.
     */
    public static boolean updateTrack() {
        // After a confirm the method returns true on the eighth call, with trackHold true for the
        // first four calls (countdown 8, 7, 6, 5) to show a pressed state.
        if (trackStopped) {
            trackHold = trackCountdown > 4;
            if (trackCountdown == 0) {
                trackStopped = false;
                trackHold = false;
                trackCountdown = 8;
            }
            if (--trackCountdown == 0) {
                return true;
            }
            return false;
        }
        if ((keyBits | heldBits) != 0) {
            int startSelected = selected;
            boolean moved = false;
            // Each mask pairs a key code flag with a digit: 0x4004 is code 1 or '2', 0x20100 code
            // 2 or '8', 0x8010 code 3 or '4', 0x10040 code 4 or '6', and 0x40020 code 5 or 20 or
            // '5'.
            if ((keyBits & 0x4004) != 0) {
                hoverFrames = 0;
                moved = true;
                if (quizMode == 0) {
                    do {
                        if (--selected < 0) {
                            selected = startSelected;
                            moved = false;
                            break;
                        }
                    } while ((1 << selected & prevSelected) == 0);
                } else {
                    selected--;
                }
                // In two columns a vertical move steps a whole row of two; the extra step is
                // skipped when leaving the last option toward the entry it was reached from.
                if ((quizMode & 2) != 0 && (startSelected != optionCount - 1 || lastSelected != selected)) {
                    selected--;
                }
            } else if ((keyBits & 0x20100) != 0) {
                hoverFrames = 0;
                moved = true;
                if (quizMode == 0) {
                    do {
                        if (++selected >= optionCount) {
                            selected = startSelected;
                            moved = false;
                            break;
                        }
                    } while ((1 << selected & prevSelected) == 0);
                } else {
                    selected++;
                }
                if ((quizMode & 2) != 0) {
                    selected++;
                }
            } else if ((keyBits & 0x8010) != 0) {
                hoverFrames = 0;
                moved = true;
                // In two columns a horizontal move only flips between the two cells of a row, and
                // only when wrapping is on.
                if ((quizMode & 2) != 0 && (selected & 1) == 0) {
                    if ((quizMode & 1) != 0) {
                        selected++;
                    } else {
                        moved = false;
                    }
                } else if (quizMode == 0) {
                    do {
                        if (--selected < 0) {
                            selected = startSelected;
                            moved = false;
                            break;
                        }
                    } while ((1 << selected & prevSelected) == 0);
                } else {
                    selected--;
                }
            } else if ((keyBits & 0x10040) != 0) {
                hoverFrames = 0;
                moved = true;
                if ((quizMode & 2) != 0) {
                    if ((selected & 1) != 0) {
                        if ((quizMode & 1) != 0) {
                            selected--;
                        } else {
                            moved = false;
                        }
                    } else if (selected == 4) {
                        moved = false;
                    } else {
                        selected++;
                    }
                } else if (quizMode == 0) {
                    do {
                        if (++selected >= optionCount) {
                            selected = startSelected;
                            moved = false;
                            break;
                        }
                    } while ((1 << selected & prevSelected) == 0);
                } else {
                    selected++;
                }
            } else if ((keyBits & 0x40020) != 0 || pressMode == 2) {
                trackStopped = true;
                return false;
            }
            // Out-of-range selections wrap when bit 1 is set and otherwise clamp to the first or
            // last option.
            if (selected >= optionCount) {
                if ((quizMode & 1) != 0) {
                    selected = 0;
                    moved = true;
                } else {
                    if (selected == 6) {
                        moved = false;
                    }
                    selected = optionCount - 1;
                }
            } else if (selected < 0) {
                if ((quizMode & 1) != 0) {
                    selected = optionCount - 1;
                    moved = true;
                } else {
                    if (selected == -2) {
                        moved = false;
                    }
                    selected = 0;
                }
            }
            // Menus play sound 11 on a move and other screens sound 1.
            if (ScreenController.inMenu) {
                ScreenController.inMenu = false;
                if (moved) {
                    playSound(11);
                }
                ScreenController.inMenu = true;
            } else if (moved) {
                playSound(1);
            }
            // Remembers the option just left, which the two-column rule above uses.
            if (startSelected != selected) {
                lastSelected = startSelected;
            }
        }
        return false;
    }

    /**
     * Picks one of three string-table prefixes from hour12 and the AM/PM value, followed by the
     * six-character name stored at save offset 7.
     */
    public static String getTimeText() {
        String text;
        if (amPm == 0) {
            String prefix = strings[hour12 < 6 ? 354 : 352];
            text = new StringBuffer().append(prefix).append(readString(7)).toString();
        } else {
            String prefix = strings[hour12 > 10 ? 354 : 353];
            text = new StringBuffer().append(prefix).append(readString(7)).toString();
        }
        return text;
    }

    /**
     * Prepares a game round for the screen at the head of the queue. Screen ids from 15 index
     * records in layout: each record starts at 3 + layout[1] + layout[2] * (screen - 15),
     * layout[2] being the record size. Fields 0 to 11 give tier rates, speed bounds and bank
     * rates.
     */
    public static void startRound() {
        tickDelta = 0;
        tickCount = 0;
        timeDelta = 0;
        loadStats();
        timeBase = 0;
        timerRunning = true;
        lowStart = layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 8];
        highStart = layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 9];
        lowEnd = layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 10];
        highEnd = layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 11];
        baseRate = layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 6];
        rateSpan = layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 7];
        rates[0] = layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 3];
        rates[1] = layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 4];
        rates[2] = layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 5];
        // Speed bounds are interpolated by difficultyLevel as a percentage: lowStart 1000,
        // highStart 400 and level 50 give 1000 + 50 * (-600) / 100 = 700.
        lowBound = lowStart + difficultyLevel * (highStart - lowStart) / 100;
        highBound = lowEnd + difficultyLevel * (highEnd - lowEnd) / 100;
        heldFrames = 0;
        rollTimer = -1;
        streak = 0;
        winCount = 0;
        lossCount = 0;
        bankTotal = 0;
        // Mode 0 starts at a saved difficulty from a six-byte row chosen by save byte 535 and
        // allows 10 below to 20 above it. Other modes use a fixed third: fixedRate 1 gives 33,
        // bounded to 33 through 65.
        if (gameMode == 0) {
            difficulty = 0;
            if (saveBytes[535] > 0) {
                difficulty = (byte) (saveBytes[481 + saveBytes[535] * 6 + modeIndex] - 0);
            }
            minDifficulty = (byte) (difficulty - 10);
            maxDifficulty = (byte) (difficulty + 20);
        } else {
            difficulty = (byte) (fixedRate * 100 / 3);
            minDifficulty = difficulty;
            maxDifficulty = (byte) ((fixedRate + 1) * 100 / 3 - 1);
        }
        if (difficulty < 0) {
            difficulty = 0;
        }
        if (difficulty > 99) {
            difficulty = 99;
        }
        if (minDifficulty < 0) {
            minDifficulty = 0;
        }
        if (maxDifficulty >= 100) {
            maxDifficulty = 99;
        }
        // Timed play starts from the byte stored per intro at offset 578 and may move across the
        // whole 0 to 99 range.
        if (isTimed) {
            difficultyLevel = getByte(578 + ScreenController.introIndex);
            difficulty = getByte(578 + ScreenController.introIndex);
            minDifficulty = 0;
            maxDifficulty = 99;
        } else {
            difficultyLevel = difficulty;
        }
        levelBand = 5;
        // Starts the lock countdown, resets the round's counters and allows three rounds for a
        // paused bonus sequence.
        lockTimer = 3999;
        elapsedTicks = 0;
        lockStage = 0;
        screenMode = 4;
        modeIndex = ScreenController.stageGroup(screenQueue[queueHead]);
        roundsLeft = 3;
        selectIndex = 0;
    }

    /**
     * Clamps first to -127..100 so the byte cast keeps the sign, then to the round's allowed
     * minimum and maximum.
     */
    private static void clampDifficulty(int value) {
        if (value > 100) {
            value = 100;
        }
        if (value < -127) {
            value = -127;
        }
        difficultyLevel = (byte) value;
        if (difficultyLevel < minDifficulty) {
            difficultyLevel = minDifficulty;
            return;
        }
        if (difficultyLevel > maxDifficulty) {
            difficultyLevel = maxDifficulty;
        }
    }

    public static void onRoundTick(boolean won) {
        advanceRound(won);
    }

    /**
     * Scores one answer: chooses a rate, applies speed and streak multipliers, plays a sound,
     * updates bank, streak and difficulty, then moves the speed bounds and level band to the new
     * difficulty. rollTimer must hold the answer time in milliseconds.
     */
    private static void advanceRound(boolean won) {
        tickDelta++;
        timeDelta += rollTimer;
        needsRedraw = true;
        int rate;
        if (won) {
            tickCount++;
            // Mode 0 uses the record's tier rate for difficulty up to 33, up to 66, or above.
            // Other modes index rates by difficultyLevel / 34, so 0..33, 34..67 and 68..99 map to
            // 0, 1 and 2.
            if (gameMode == 0) {
                if (difficultyLevel <= 33) {
                    rate = 0 + layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 0];
                } else if (difficultyLevel <= 66) {
                    rate = 0 + layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 1];
                } else {
                    rate = 0 + layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 2];
                }
            } else {
                rate = 0 + rates[difficultyLevel / 34];
                if (17 == screenQueue[queueHead]) {
                    rate += rate / 2;
                }
            }
            int anim = -1;
            int mult;
            // Answers under lowBound count as fast and scale the rate by layout[3] percent; over
            // highBound as slow with layout[4]; in between the multiplier is 100.
            if (rollTimer < lowBound) {
                trend = 1;
                rate = layout[3] * rate / 100;
                mult = layout[9];
                anim = 7;
            } else if (rollTimer > highBound) {
                trend = -1;
                rate = layout[4] * rate / 100;
                mult = layout[10];
            } else {
                trend = 0;
                mult = 100;
                anim = 6;
            }
            // Streaks of 5 to 9, 10 to 14 and 15 or more scale the rate by layout[5], [6] and [7]
            // percent.
            streak++;
            if (streak >= 5) {
                if (streak < 10) {
                    rate = layout[5] * rate / 100;
                } else if (streak < 15) {
                    rate = layout[6] * rate / 100;
                } else {
                    rate = layout[7] * rate / 100;
                }
            }
            int secsLeft;
            if ((secsLeft = timeLimit - timeBase / 1000) > 15 && streak % 5 == 0
                    && timeLimit - timeBase / 1000 > 15) {
                // With more than 15 seconds left, each fifth win picks a streak sound: 5 gives 8,
                // 10 gives 9, and 15 or more gives 10.
                anim = 8 + (streak > 15 ? 2 : streak / 5 - 1);
            }
            if (anim >= 0) {
                playSound(anim);
            }
            winCount++;
            // A win banks the bank rate at this difficulty times the speed multiplier: base 10,
            // span 30, level 50 and multiplier 100 add 10 + 20 * 50 / 100 = 20.
            bankTotal += (baseRate + (rateSpan - baseRate) * difficultyLevel / 100) * mult / 100;
        } else {
            if (gameMode == 0) {
                if (difficultyLevel <= 33) {
                    rate = 0 - layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 0];
                } else if (difficultyLevel <= 66) {
                    rate = 0 - layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 1];
                } else {
                    rate = 0 - layout[3 + layout[1] + layout[2] * (screenQueue[queueHead] - 15) + 2];
                }
            } else {
                rate = 0 - rates[difficultyLevel / 34];
            }
            lossCount++;
            streak = 0;
            // A loss removes the unmultiplied amount, never going below 0, then sounds and
            // vibrates.
            bankTotal -= baseRate + (rateSpan - baseRate) * difficultyLevel / 100;
            if (bankTotal < 0) {
                bankTotal = 0;
            }
            playSound(5);
            vibrate();
        }
        heldFrames += rate;
        // During a paused bonus sequence every answer uses up a round and wins raise difficulty by
        // 10; otherwise difficulty moves by one. Both stay within the round's limits.
        if (won) {
            if (isPaused) {
                roundsLeft--;
                bonusCount++;
                clampDifficulty(difficultyLevel + 10);
            } else if (difficultyLevel < 99) {
                clampDifficulty(difficultyLevel + 1);
            }
        } else if (isPaused) {
            roundsLeft--;
        } else if (difficultyLevel > 0) {
            clampDifficulty(difficultyLevel - 1);
        }
        lowBound = lowStart + difficultyLevel * (highStart - lowStart) / 100;
        highBound = lowEnd + difficultyLevel * (highEnd - lowEnd) / 100;
        rollTimer = -1;
        levelBand = rateBucket(bankTotal);
    }

    /**
     * Maps a bank total to bands 0 for 1000 or more down to 5 below 200, in steps of 200: 650
     * gives 2.
     */
    private static int rateBucket(int value) {
        if (value >= 1000) {
            return 0;
        }
        if (value >= 800) {
            return 1;
        }
        if (value >= 600) {
            return 2;
        }
        if (value >= 400) {
            return 3;
        }
        if (value >= 200) {
            return 4;
        }
        return 5;
    }

    /**
     * The answer clock only runs once something sets rollTimer to zero or more. A pressMode 2
     * press during key events pushes screen 40 in front of the current one.
     */
    public static void updateRollTimer() {
        if (rollTimer >= 0) {
            rollTimer = (int) (rollTimer + deltaMs);
        }
        if (keyEvents > 0 && checkKeyPress() && pressMode == 2) {
            insertScreen(40);
        }
    }

    /**
     * Right-aligns difficultyLevel + 1 and a theme glyph left of it, except while paused; the
     * soft-key notches are drawn unless a menu is open.
     */
    public static void drawDifficulty() {
        if (!isPaused) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            bitmaps[8].currentPalette = 4;
            bitmaps[8].drawTextBox(graphics,
                    new StringBuffer().append("").append(difficultyLevel + 1).toString(), 238, 8, 8);
            bitmaps[8].measureText(new StringBuffer().append("").append(difficultyLevel + 1).toString());
            int w = AudioCleaner.textWidth;
            bitmaps[8].currentPalette = 4;
            bitmaps[8].drawGlyphParts(graphics, 90 + themeId, 240 - w - 3, 8, 0, 0, 0);
        }
        if (!ScreenController.inMenu) {
            drawNotches();
        }
    }

    /**
     * Timed play adds the bank and difficulty to running totals for track type 1 or 2 and stores
     * the reached difficulty per intro. Outside a paused sequence, base score rises by 60, or by
     * 90 for modes other than 0, and the lifetime stats are saved.
     */
    public static void finishRound() {
        if (isTimed) {
            if (trackType == 1) {
                setInt(568, bankTotal + getInt(568));
                setShort(566, difficultyLevel + getShort(566));
            } else if (trackType == 2) {
                setInt(574, bankTotal + getInt(574));
                setShort(572, difficultyLevel + getShort(572));
            }
            setByte(578 + ScreenController.introIndex, difficultyLevel);
            if (!isPaused) {
                scoreBase += 60;
            }
        } else if (gameMode == 0) {
            // Mode 0 turns the bank into a difficulty change: 600 gives (400 * 75 / 100 + 50) /
            // 100 = 3, while 100 gives -75, doubled to -150, and (-150 + 50) / 100 = -1. The
            // result is kept within 0 to 100.
            int gain;
            if ((gain = (bankTotal - 200) * 75 / 100) < 0) {
                gain *= 2;
            }
            int bonus = (gain + 50) / 100;
            int newDiff;
            if ((newDiff = difficulty + bonus) > 100) {
                newDiff = 100;
            }
            if (newDiff < 0) {
                newDiff = 0;
            }
            saveBytes[481 + modeIndex] = (byte) newDiff;
            winnings[modeIndex] = bankTotal;
            if (!isPaused) {
                scoreBase += 60;
            }
        } else if (!isPaused) {
            scoreBase += 90;
            // Other modes count finished rounds per item and per mode and record which item and
            // mode lead.
            itemCounts[modeIndex * 3 + subIndex]++;
            quizCounts[modeIndex]++;
            if (quizCounts[modeIndex] > bestWins) {
                bestWins = quizCounts[modeIndex];
                topQuizId = modeIndex;
            }
            if (itemCounts[modeIndex * 3 + subIndex] > bestStreak) {
                bestStreak = itemCounts[modeIndex * 3 + subIndex];
                topItemId = modeIndex * 3 + subIndex;
            }
        }
        if (!isPaused) {
            scoreTotal += tickDelta;
            if (scoreTotal < 0) {
                scoreTotal = 0;
            }
            livesTotal += tickCount;
            if (livesTotal < 0) {
                livesTotal = 0;
            }
            timeTotal += timeDelta;
            if (timeTotal < 0) {
                timeTotal = 0;
            }
            saveStats();
        }
    }

    /**
     * Reads the Calendar fields day of month, year, month counted from 0, 12-hour hour, 24-hour
     * hour, minute and AM/PM, and builds dateText.
     */
    public static void readClock() {
        Calendar instance;
        dayOfMonth = (instance = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);
        year = instance.get(Calendar.YEAR);
        month = instance.get(Calendar.MONTH);
        hour12 = instance.get(Calendar.HOUR);
        hour24 = instance.get(Calendar.HOUR_OF_DAY);
        minute = instance.get(Calendar.MINUTE);
        dateText = formatDate();
        amPm = instance.get(Calendar.AM_PM);
    }

    /**
     * Theme 0 produces month name, day and comma followed by the year; any other theme gives only
     * a space and the year.
     */
    private static String formatDate() {
        String text = "";
        String monthName = strings[92 + month - 0];
        switch (themeId) {
            case 0:
                {
                    String spaced = new StringBuffer().append(monthName).append(" ").toString();
                    String withDay = new StringBuffer().append(spaced).append(dayOfMonth).toString();
                    text = new StringBuffer().append(withDay).append(",").toString();
                    break;
                }
            default:
                break;
        }
        return new StringBuffer().append(text).append(" ").append(year).toString();
    }

    /**
     * Fills the display texts and lifetime counters from the save record. The day count comes from
     * whole days since the epoch minus the day stored at offset 774, unless byte 641 is 0.
     */
    static void loadStats() {
        if (getByte(641) == 0) {
            dayText = strings[551];
        } else {
            int days = (int) (System.currentTimeMillis() / 1000L / 60L / 60L) / 24;
            int dayDiff = days - getInt(774);
            dayText = new StringBuffer().append(dayDiff).append(" ").append(strings[549]).toString();
        }
        int count = 0;
        int flags = getInt(541);
        // Counts set bits among the 15 played flags at offset 541 and shows how many remain: after
        // resetSave bits 0, 3, 6, 9 and 12 are set, giving "10".
        for (int bit = 0; bit < 15; bit++) {
            count += flags >> bit & 1;
        }
        timeText = new StringBuffer().append("").append(15 - count).toString();
        scoreBase = getInt(648);
        scoreTotal = getInt(652);
        livesTotal = getInt(656);
        timeTotal = getInt(660);
        topQuizId = getByte(664);
        topItemId = getByte(665);
        bestStreak = getInt(766);
        bestWins = getInt(770);
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = getInt(666 + i * 4);
        }
        for (int i = 0; i < quizCounts.length; i++) {
            quizCounts[i] = getInt(746 + i * 4);
        }
    }

    /**
     * Writes back the same fields loadStats reads, at the same offsets, so the two must change
     * together.
     */
    private static void saveStats() {
        setInt(648, scoreBase);
        setInt(652, scoreTotal);
        setInt(656, livesTotal);
        setInt(660, timeTotal);
        setByte(664, topQuizId);
        setByte(665, topItemId);
        setInt(770, bestWins);
        setInt(766, bestStreak);
        for (int i = 0; i < itemCounts.length; i++) {
            setInt(666 + i * 4, itemCounts[i]);
        }
        for (int i = 0; i < quizCounts.length; i++) {
            setInt(746 + i * 4, quizCounts[i]);
        }
    }

    public static void setChoice(int value) {
        choice = value;
    }

    /**
     * Appends the first pressed digit to choice; if the result reaches limit it restarts from that
     * digit. With choice 3 and limit 32, pressing 5 gives 35, reset to 5, while pressing 1 gives
     * 31. Returns -1 when no digit is pressed.
     */
    public static int pickDigit(int limit) {
        int bit = 1;
        for (int digit = 0; digit < 10; digit++) {
            if ((keyBits & bit) != 0) {
                choice = choice * 10 + digit;
                if (choice >= limit) {
                    choice = digit;
                }
                return choice;
            }
            bit <<= 1;
        }
        return -1;
    }

    /**
     * saveData holds a date as single digits: month in 3 and 4, day in 5 and 6, year in 7 to 10.
     * field under 2 clamps the month, field 2 or 3 clamps the day to that month with the Gregorian
     * leap rule, and higher fields clamp the year to 1901..2020. Both other branches then rerun
     * the day check.
     */
    public static void normalizeDate(int field) {
        int yr = saveData[7] * 1000 + saveData[8] * 100 + saveData[9] * 10 + saveData[10];
        int mon = saveData[3] * 10 + saveData[4];
        int dd = saveData[5] * 10 + saveData[6];
        if (field < 2) {
            if (mon > 12) {
                saveData[3] = 1;
                saveData[4] = 2;
            } else if (mon <= 0) {
                saveData[3] = 0;
                saveData[4] = 1;
            }
            normalizeDate(2);
            return;
        }
        if (field < 4) {
            if (mon == 2) {
                // Example: 02/30/2019 gives 28 days and stores 2 and 8; year 2000 is divisible by
                // 400, so 29 is allowed, but 1900 gets 28.
                int maxDay = yr % 4 == 0 && yr % 100 != 0 || yr % 400 == 0 ? 29 : 28;
                if (dd > maxDay) {
                    dd = maxDay;
                } else if (dd <= 0) {
                    dd = 1;
                }
            } else if (dd > ScreenController.daysInMonth[mon - 1]) {
                dd = ScreenController.daysInMonth[mon - 1];
            } else if (dd <= 0) {
                dd = 1;
            }
            saveData[5] = dd / 10;
            saveData[6] = dd % 10;
            return;
        }
        if (yr > 2020) {
            saveData[7] = 2;
            saveData[8] = 0;
            saveData[9] = 2;
            saveData[10] = 0;
        } else if (yr < 1901) {
            saveData[7] = 1;
            saveData[8] = 9;
            saveData[9] = 0;
            saveData[10] = 1;
        }
        normalizeDate(2);
    }

    /**
     * When pulsing, the animation advances one frame every four calls and counts down its loops;
     * after the last loop it holds glyph 14. Screen 0 picks a grade glyph by value / 15, other
     * screens by value / 10, and the percentage is drawn on top, never below 0.
     */
    public static void drawScoreBox(int x, int y, int value, boolean pulse) {
        if (pulse) {
            animTick++;
            if (animTick % 4 == 0 && animFrame < bitmaps[2].getAnimFrameCount(0)) {
                animFrame = (animFrame + 1) % bitmaps[2].getAnimFrameCount(0);
                if (animFrame == 0 && animLoops > 0) {
                    animLoops--;
                }
            }
            if (animLoops == 0) {
                bitmaps[2].drawGlyphParts(graphics, 14, x, y, 0, 0, 0);
            } else {
                bitmaps[2].drawSprite(graphics, 0, animFrame, x, y, 0, 0, 0);
            }
        } else {
            bitmaps[2].drawGlyphParts(graphics, 0, x, y, 0, 0, 0);
        }
        if (currentScreen() != 0) {
            bitmaps[2].drawGlyphParts(graphics, 3 + value / 10, x, y, 0, 0, 0);
        } else {
            bitmaps[2].drawGlyphParts(graphics, 16 + value / 15, x, y, 0, 0, 0);
        }
        AudioCleaner label;
        int labelPal;
        if (flagRed) {
            label = bitmaps[3];
            labelPal = 5;
        } else {
            label = bitmaps[0];
            labelPal = 6;
        }
        label.currentPalette = labelPal;
        label.drawTextBox(graphics,
                new StringBuffer().append("").append(value > 0 ? value : 0).append("%").toString(), x, y, 17);
    }

    /**
     * Sets both notch selectors and clears pressMode so an old press does not carry into the new
     * state.
     */
    public static void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
        pressMode = 0;
    }

    /**
     * Reports a press of the key flagged 0x1000 (pressMode 1) or 0x2000 (pressMode 2); any other
     * frame resets pressMode to 0.
     */
    public static boolean checkKeyPress() {
        if ((keyBits | heldBits) != 0) {
            if ((keyBits & 0x1000) != 0) {
                pressMode = 1;
                return true;
            }
            if ((keyBits & 0x2000) != 0) {
                pressMode = 2;
                return true;
            }
        }
        pressMode = 0;
        return false;
    }

    /**
     * Right notch frames are drawn at x 223 and left ones at x 2, both on row 306.
     */
    public static void drawNotches() {
        if (anchorX < 0 && anchorX > -5) {
            bitmaps[1].drawGlyphParts(graphics, -anchorX - 1, 223, 306, 0, 0, 0);
        }
        if (anchorY >= 0) {
            return;
        }
        if (anchorY > -5) {
            bitmaps[1].drawGlyphParts(graphics, -anchorY - 1, 2, 306, 0, 0, 0);
        }
    }

    /**
     * Mode 0 and mode 1 move the index with two different key pairs, and mode 2 jumps straight to
     * the pressed digit. -1 starts in the middle: count 5 gives 2. Adding count before the modulo
     * wraps -1 to count - 1. Always returns false.
     */
    public static boolean updateSelect(int keyLayout, int count) {
        if (selectIndex == -1) {
            selectIndex = (count - 1) / 2;
        }
        if ((keyBits | heldBits) != 0) {
            if (keyLayout == 0 && (keyBits & 0x8010) != 0 || keyLayout == 1 && (keyBits & 0x4004) != 0) {
                selectIndex--;
            } else if (keyLayout == 0 && (keyBits & 0x10040) != 0 || keyLayout == 1 && (keyBits & 0x20100) != 0) {
                selectIndex++;
            } else if (keyLayout == 2 && (keyBits & 0x3ff) != 0) {
                if ((keyBits & 1) != 0) {
                    selectIndex = 0;
                } else if ((keyBits & 2) != 0) {
                    selectIndex = 1;
                } else if ((keyBits & 4) != 0) {
                    selectIndex = 2;
                } else if ((keyBits & 8) != 0) {
                    selectIndex = 3;
                } else if ((keyBits & 0x10) != 0) {
                    selectIndex = 4;
                } else if ((keyBits & 0x20) != 0) {
                    selectIndex = 5;
                } else if ((keyBits & 0x40) != 0) {
                    selectIndex = 6;
                } else if ((keyBits & 0x80) != 0) {
                    selectIndex = 7;
                } else if ((keyBits & 0x100) != 0) {
                    selectIndex = 8;
                } else if ((keyBits & 0x200) != 0) {
                    selectIndex = 9;
                }
            }
            selectIndex = (selectIndex + count) % count;
        }
        return false;
    }

    /**
     * Checking a selection scores it as a round: the result goes through onRoundTick before being
     * returned.
     */
    public static boolean isSelected(int index) {
        boolean result;
        onRoundTick(result = selectIndex == index);
        return result;
    }

    public static void drawRange(int x, int w) {
        drawDimBar(modeIndex, x, x + w);
    }

    /**
     * Beeps with sound 3 as the timer passes 4, 3 and 2 seconds and with sound 4 at 1 second, one
     * stage per call. At zero it stops, clears timerRunning so the round clock starts, and returns
     * true.
     */
    public static boolean tickLock() {
        lockTimer = (int) (lockTimer - deltaMs);
        if (lockTimer <= 4000 && lockStage == 0) {
            playSound(3);
            lockStage = 1;
        } else if (lockTimer <= 3000 && lockStage == 1) {
            playSound(3);
            lockStage = 2;
        } else if (lockTimer <= 2000 && lockStage == 2) {
            playSound(3);
            lockStage = 3;
        } else if (lockTimer <= 1000 && lockStage == 3) {
            playSound(4);
            lockStage = 4;
        } else if (lockTimer <= 0) {
            lockTimer = 0;
            lockStage = 0;
            timerRunning = false;
            return true;
        }
        return false;
    }

    /**
     * Returns true once 1500 ms have passed, then resets for the next use.
     */
    public static boolean tickCountdown() {
        skipFlash = true;
        elapsedTicks = (int) (elapsedTicks + deltaMs);
        if (elapsedTicks >= 1500) {
            elapsedTicks = 0;
            skipFlash = false;
            return true;
        }
        return false;
    }

    private static int getLabelId(int index) {
        switch (index) {
            case 0:
                return 585;
            case 1:
                return 586;
            case 2:
                return 587;
            case 3:
                return 588;
            case 4:
                return 589;
            default:
                return -1;
        }
    }

    /**
     * Increments the per-mode byte counter at 585 + modeIndex; getLabelId maps modes 0 to 4 onto
     * those offsets.
     */
    private static void finishQuiz() {
        int labelId;
        int next = getByte(labelId = getLabelId(modeIndex)) + 1;
        setByte(labelId, next);
        AudioCleaner.collectGarbage();
    }

    public static boolean isSilent() {
        return false;
    }

    /**
     * Sets bit mode * 3 + subMode in the played flags at offset 541 and returns that bit number.
     */
    static int markPlayed(int modeIndex, int subMode) {
        int slot = modeIndex * 3 + subMode;
        setInt(541, getInt(541) | 1 << slot);
        return slot;
    }

    /**
     * Values up to 1000 show a fixed string; larger values show value / 1000 as a number.
     */
    public static void drawResult(int value) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(75, 116, 90, 88);
        graphics.setColor(0);
        graphics.drawRect(75, 116, 89, 87);
        if (value <= 1000) {
            bitmaps[7].currentPalette = 2;
            bitmaps[7].drawTextBox(graphics, strings[88], 120, 160, 3);
            bitmaps[7].currentPalette = 1;
            return;
        }
        bitmaps[7].currentPalette = 1;
        bitmaps[7].drawNumber(graphics, value / 1000, 120, 160, 3);
    }

    /**
     * Steps the post-question prompt through screenMode 0 to 4 and returns true when the caller
     * should move on. After each transition the key state is cleared so the press that caused it
     * is not seen again in the next state.
     */
    public static boolean updateMenu() {
        if (gameMode == 1 && pendingSkip) {
            pendingSkip = false;
            return true;
        }
        switch (screenMode) {
            case 0:
                hintOpen = true;
                setHints(strings[359], strings[promptId]);
                hintOpen = false;
                if (quitHint) {
                    return true;
                }
                // Confirm or the 0x2000 key fixes the choice between the two answers; the two
                // direction keys only flip flagAlt toward one side.
                if ((keyBits & 0x40020) == 0 && (keyBits & 0x2000) == 0) {
                    if ((keyBits & 0x4004) != 0 && !flagAlt || (keyBits & 0x20100) != 0 && flagAlt) {
                        flagAlt = !flagAlt;
                    }
                    break;
                }
                setFlag(getMenuFlag());
                screenMode = 1;
                resetState();
                if (ScreenController.inProgress) {
                    setHints(strings[359], strings[361]);
                } else {
                    setHints(strings[359], strings[360]);
                }
                setCursor(70, 270);
                queueItem(7, 1);
                queueItem(8, 1);
                queueItem(0, 0);
                startQueue();
                heldBits = 0;
                keyBits = 0;
                holdCount = 0;
                lastKeyCode = 0;
                releasedBits = 0;
                pressedBits = 0;
                break;
            case 1:
                System.out.println("QUIZ_SCREEN_POST_QUESTION");
                if ((keyBits | heldBits) != 0) {
                    quitHint = true;
                    heldBits = 0;
                    keyBits = 0;
                    holdCount = 0;
                    lastKeyCode = 0;
                    releasedBits = 0;
                    pressedBits = 0;
                    if (!ScreenController.inProgress && !ScreenController.pendingReturn) {
                        screenMode = 4;
                        break;
                    }
                    return true;
                }
                break;
            case 2:
                hintOpen = true;
                setHints(strings[359], strings[promptId]);
                hintOpen = false;
                // In mode 2 only the select key continues, queuing a cursor animation that depends
                // on the stored answer flag.
                if ((keyBits & 0x40020) != 0) {
                    quitHint = false;
                    screenMode = 3;
                    resetState();
                    setHints(strings[359], strings[360]);
                    setRange(6, 181);
                    setCursor(0, 270);
                    moveCursor(70, 270);
                    if (isFlag()) {
                        queueItem(0, 1);
                        queueItem(7, 1);
                        queueItem(8, 1);
                        queueItem(6, 1);
                        queueItem(0, 0);
                    } else {
                        queueItem(2, 1);
                        queueItem(5, 2);
                        queueItem(2, 0);
                    }
                    startQueue();
                    heldBits = 0;
                    keyBits = 0;
                    holdCount = 0;
                    lastKeyCode = 0;
                    releasedBits = 0;
                    pressedBits = 0;
                }
                break;
            case 3:
                hintOpen = true;
                setHints(strings[359], strings[promptId + 1]);
                hintOpen = false;
                if ((keyBits | heldBits) != 0) {
                    heldBits = 0;
                    keyBits = 0;
                    holdCount = 0;
                    lastKeyCode = 0;
                    releasedBits = 0;
                    pressedBits = 0;
                    return true;
                }
                break;
            case 4:
                if ((keyBits | heldBits) != 0) {
                    setAnchor(-5, -1);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * For the listed follow-up ids the chosen answer is flagAlt itself; for every other prompt it
     * is the opposite.
     */
    private static boolean getMenuFlag() {
        switch (promptId + 1) {
            case 370:
            case 374:
            case 376:
            case 382:
            case 384:
            case 386:
            case 388:
            case 392:
            case 394:
            case 396:
            case 400:
            case 402:
            case 410:
            case 412:
            case 422:
            case 424:
            case 430:
            case 432:
            case 434:
            case 438:
            case 444:
            case 446:
            case 450:
            case 454:
            case 456:
            case 458:
            case 464:
            case 466:
                return flagAlt;
            default:
                if (!flagAlt) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Marks the prompts that use the alternate answer labels 200 and 201 instead of 198 and 199.
     */
    private static boolean isSpecialItem() {
        if (promptId != 369 && promptId != 371 && promptId != 377 && promptId != 381 && promptId != 389
                && promptId != 391 && promptId != 393 && promptId != 395 && promptId != 397 && promptId != 403
                && promptId != 413 && promptId != 415 && promptId != 417 && promptId != 419 && promptId != 421
                && promptId != 425 && promptId != 439 && promptId != 441 && promptId != 443 && promptId != 445
                && promptId != 455 && promptId != 467) {
            return false;
        }
        return true;
    }

    /**
     * Both texts are shown for 10 frames out of every 20, blinking together.
     */
    private static void drawHintPair(String top, String bottom, int offset) {
        if (frameCounter % 20 < 10) {
            bitmaps[0].currentPalette = 6;
            bitmaps[0].drawTextBox(graphics, top, 165, 228 + offset, 17);
            bitmaps[0].drawTextBox(graphics, bottom, 165, 253 + offset, 17);
        }
    }

    /**
     * Mode 0 outside modes 3 and 4 always shows the explanation panel. Otherwise it draws the
     * prompt stage set by updateMenu, then eases the cursor and draws the hint box for every stage
     * but 4. Pausing forces stage 4.
     */
    public static void drawScreen() {
        if (isPaused) {
            screenMode = 4;
        }
        graphics.setClip(0, 0, 240, 320);
        if (gameMode == 0 && modeIndex != 3 && modeIndex != 4) {
            if (drawAnswers(hoverFrames)) {
                hoverFrames++;
            } else {
                hoverFrames = 0;
            }
        } else {
            if (quitHint && screenMode == 0) {
                return;
            }
            switch (screenMode) {
                case 0:
                    {
                        if (ScreenController.inProgress) {
                            bitmaps[13].currentPalette = flagAlt ? 1 : 0;
                        } else {
                            // The two answer buttons take a pair of palettes per mode, and flagAlt
                            // swaps which one is lit.
                            bitmaps[13].currentPalette = flagAlt ? 0 + 2 * modeIndex + 1 : 0 + 2 * modeIndex;
                        }
                        bitmaps[13].drawGlyphParts(graphics, 0, 76, 219, 0, 0, 0);
                        if (ScreenController.inProgress) {
                            bitmaps[13].currentPalette = flagAlt ? 0 : 1;
                        } else {
                            bitmaps[13].currentPalette = flagAlt ? 0 + 2 * modeIndex : 0 + 2 * modeIndex + 1;
                        }
                        bitmaps[13].drawGlyphParts(graphics, 0, 76, 244, 0, 0, 0);
                        setAnchor(-5, -3);
                        bitmaps[0].currentPalette = 6;
                        boolean special = isSpecialItem();
                        bitmaps[0].drawTextBox(graphics, strings[special ? 200 : 198], 227, 228, 24);
                        bitmaps[0].drawTextBox(graphics, strings[special ? 201 : 199], 227, 253, 24);
                        if (frameCounter % 20 < 10) {
                            if (flagAlt) {
                                if (special) {
                                    bitmaps[0].measureText(strings[200]);
                                } else {
                                    bitmaps[0].measureText(strings[198]);
                                }
                            } else if (special) {
                                bitmaps[0].measureText(strings[201]);
                            } else {
                                bitmaps[0].measureText(strings[199]);
                            }
                            int hintW = AudioCleaner.textWidth;
                            // The blinking pointer is placed left of the measured label on the
                            // selected row, 219 or 244.
                            drawSprite(bitmaps[10], 2, 227 - hintW - 10, 12 + (flagAlt ? 219 : 244), 0, 0, 8);
                        }
                        break;
                    }
                case 1:
                    drawHintPair(strings[364], strings[365], 0);
                    break;
                case 2:
                    setCursor(40, 270);
                    drawHintPair(strings[362], strings[363], 0);
                    break;
                case 3:
                    {
                        setCursor(40, 270);
                        bitmaps[0].currentPalette = 6;
                        String s1 = strings[366];
                        String s2 = new StringBuffer().append(s1).append("|")
                                .append(isFlag() ? strings[367] : strings[368]).toString();
                        bitmaps[0].drawWrappedText(graphics, s2, 170, 209, 136, 42, 0, true);
                        bitmaps[9].drawGlyphParts(graphics, isFlag() ? 1 : 0, 165, 247, 0, 0, 0);
                        drawHintPair(strings[364], strings[365], 55);
                        break;
                    }
                case 4:
                    if (drawAnswers(hoverFrames)) {
                        hoverFrames++;
                        break;
                    }
                    hoverFrames = 0;
                    break;
                default:
                    break;
            }
            if (screenMode != 4) {
                stepCursor();
                drawHintBar(graphics, modeIndex, 10);
            }
        }
        drawNotches();
    }

    /**
     * When save byte 584 is 1 the prompt is skipped and ok becomes the next screen. Otherwise
     * cancel is kept and the next of 50 prompts is chosen by cycling byte 647: value 3 gives
     * promptId 369 + 6 = 375, with follow-up 376.
     */
    public static void startPrompt(int ok, int cancel) {
        if (saveBytes[584] == 1) {
            nextScreen = ok;
            setAnchor(-5, -1);
            return;
        }
        nextScreen = cancel;
        if (!quitHint) {
            int next = (getByte(647) + 1) % 50;
            setByte(647, next);
            promptId = 369 + (next << 1);
            resetState();
            setRange(6, 181);
            setCursor(0, 270);
            moveCursor(70, 270);
            queueItem(0, 1);
            queueItem(3, 2);
            queueItem(0, 0);
            startQueue();
            hoverFrames = 0;
            setAnchor(-5, -5);
        }
    }

    /**
     * Chooses a comment sound from two ratings: falling by 5 or less gives 127 or 128, by more 129
     * or 130, and no change 125 or 126. A rise picks, one time in three, 131 + to / 20 or 136 at
     * 99 and above, else 119 + (to - from - 1) / 5 * 2 plus 0 or 1; from 10 to 22 gives 123 or
     * 124.
     */
    public static int pickSound(int from, int to) {
        if (from > to) {
            return (from - to <= 5 ? 127 : 129) + ((random.nextInt() & 0x7fffffff) % 2 + 0);
        }
        if (from == to) {
            return 125 + ((random.nextInt() & 0x7fffffff) % 2 + 0);
        }
        if ((random.nextInt() & 0x7fffffff) % 3 + 0 == 0) {
            if (to < 99) {
                return 131 + to / 20;
            }
            return 136;
        }
        return 119 + (to - from - 1) / 5 * 2 + ((random.nextInt() & 0x7fffffff) % 2 + 0);
    }

    /**
     * Masking off the sign bit keeps the modulo nonnegative; low 3 and high 7 give 3 to 7
     * inclusive.
     */
    public static int randomRange(int low, int high) {
        return (random.nextInt() & 0x7fffffff) % (high - low + 1) + low;
    }

    /**
     * Clears bytes 21 to 781 and marks sub-mode 0 of every mode as played. A fresh reset also
     * rewrites the name and fixed fields below offset 21, which are otherwise kept.
     */
    public static void resetSave(boolean fresh) {
        if (fresh) {
            writeString(7, "");
            setByte(13, 2);
            setShort(14, 1900);
            setByte(16, 1);
            setByte(17, 1);
            setByte(641, 0);
            setByte(646, 0);
        }
        for (int i = 21; i < 782; i++) {
            saveBytes[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            markPlayed(i, 0);
        }
        setByte(545, 1);
        setByte(546, 1);
        setByte(590, 0);
        setByte(591, 0);
    }

    public static void setByte(int index, int value) {
        saveBytes[index] = (byte) value;
    }

    public static byte getByte(int index) {
        return saveBytes[index];
    }

    /**
     * Stored low byte first: 1900 is 0x076C, giving 0x6C then 0x07.
     */
    public static void setShort(int index, int value) {
        saveBytes[index] = (byte) (value & 0xff);
        saveBytes[index + 1] = (byte) (value >> 8 & 0xff);
    }

    public static short getShort(int index) {
        // The result is a signed short, so stored values above 32767 read back negative.
        return (short) ((saveBytes[index] & 0xff) + ((saveBytes[index + 1] & 0xff) << 8));
    }

    /**
     * Same little-endian order over four bytes; getInt reassembles them with every byte masked to
     * 0..255.
     */
    public static void setInt(int index, int value) {
        saveBytes[index] = (byte) (value & 0xff);
        saveBytes[index + 1] = (byte) (value >> 8 & 0xff);
        saveBytes[index + 2] = (byte) (value >> 16 & 0xff);
        saveBytes[index + 3] = (byte) (value >> 24 & 0xff);
    }

    public static int getInt(int index) {
        return (saveBytes[index] & 0xff) + ((saveBytes[index + 1] & 0xff) << 8)
                + ((saveBytes[index + 2] & 0xff) << 16) + ((saveBytes[index + 3] & 0xff) << 24);
    }

    /**
     * Always writes six bytes, storing each character minus 32 and padding with 0; a space
     * therefore becomes 0 and ends the name when it is read back.
     */
    public static void writeString(int index, String text) {
        int i = 0;
        while (i < 6) {
            if (i >= text.length()) {
                setByte(index, 0);
            } else {
                setByte(index, text.charAt(i) - 32);
            }
            i++;
            index++;
        }
    }

    /**
     * Stops at six characters or the first zero byte and adds 32 back, so writeString("ab") then
     * readString gives "ab".
     */
    public static String readString(int index) {
        String text = "";
        for (int i = 0; i < 6 && getByte(index) != 0; i++, index++) {
            text = new StringBuffer().append(text).append((char) (getByte(index) + 32)).toString();
        }
        return text;
    }

    public static boolean passThrough(boolean flag) {
        if (!flag) {
            return false;
        }
        return true;
    }

    /**
     * Returns the sound setting only for the configured device id, and -1 otherwise.
     */
    public static byte getDeviceValue(int id) {
        if (id == deviceId) {
            return (byte) SoundSettings.readValue();
        }
        return -1;
    }

    public static void pushDevice(int id) {
        if (id == deviceId) {
            SoundSettings.push();
        }
    }

    /**
     * Drops any pending multi-tap character so inputNext equals the committed text.
     */
    static void resetInput() {
        keyTimeout = 0;
        lastKey = -1;
        keyIndex = 0;
        inputNext = inputText;
    }

    private static void commitInput() {
        inputText = inputNext;
        resetInput();
    }

    // Multi-tap text entry on the number keys
    static void pollKeys() {
        // Pressing '2' sets 'a' as a pending character in inputNext for 49 frames; pressing '2'
        // again within that time replaces it with 'b'; another digit or the timeout commits it to
        // inputText. Key '0' sets no index here.
        int index = -1;
        if ((keyBits & 2) != 0) {
            index = 1;
        }
        if ((keyBits & 4) != 0) {
            index = 2;
        }
        if ((keyBits & 8) != 0) {
            index = 3;
        }
        if ((keyBits & 0x10) != 0) {
            index = 4;
        }
        if ((keyBits & 0x20) != 0) {
            index = 5;
        }
        if ((keyBits & 0x40) != 0) {
            index = 6;
        }
        if ((keyBits & 0x80) != 0) {
            index = 7;
        }
        if ((keyBits & 0x100) != 0) {
            index = 8;
        }
        if ((keyBits & 0x200) != 0) {
            index = 9;
        }
        // The delete key removes the last committed character only when no tap is pending; either
        // way the pending character is dropped.
        if ((keyBits & 0x8000) != 0) {
            if (inputText.length() > 0 && keyTimeout == 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
            }
            resetInput();
        }
        if (index >= 0) {
            if (index == lastKey) {
                keyIndex = (keyIndex + 1) % keyLetters[lastKey].length;
            } else {
                commitInput();
                keyIndex = 0;
            }
            lastKey = index;
            appendChar(keyLetters[lastKey][keyIndex]);
            return;
        }
        if (keyTimeout > 0) {
            keyTimeout--;
            if (keyTimeout == 0) {
                commitInput();
            }
        }
    }

    /**
     * New characters are ignored once six are committed, matching the six bytes writeString
     * stores.
     */
    private static void appendChar(char c) {
        if (inputText.length() < 6) {
            keyTimeout = 49;
            inputNext = new StringBuffer().append(inputText).append(c).toString();
        }
    }

    /**
     * Appends the code to the player's command queue under its lock and wakes a waiting thread;
     * codes used here are 0 sound, 1 repaint, 2 pause, 4 load finished and 5 flush.
     */
    private static void postEvent(int code) {
        synchronized (MusicPlayerThread.commandQueue) {
            Integer integer = new Integer(code);
            MusicPlayerThread.commandQueue.addElement(integer);
            try {
                MusicPlayerThread.commandQueue.notify();
            } catch (Throwable ignored) {}
        }
    }

    private static void postFinish() {
        postEvent(4);
    }

    private static void postPause() {
        postEvent(2);
    }

    /**
     * The sound code travels in pendingCommand, not in the queued event, so it is set before the
     * event is posted.
     */
    static void playSound(int code) {
        MusicPlayerThread.pendingCommand = code;
        postEvent(0);
    }

    static void notifyRepaint() {
        postEvent(1);
    }

    private static void postFlush() {
        postEvent(5);
    }

    private static void postExit() {
        MusicPlayerThread.clearPlayers();
    }

    /**
     * Vibrates for 300 ms when enabled; any failure is ignored.
     */
    public static void vibrate() {
        if (vibrateEnabled) {
            try {
                Display.getDisplay(GloftMBRC.midlet).vibrate(300);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Resets the mode state and the screen ring with every slot -1, then starts the first screen.
     * passThrough(false) is false, so the save record is always reset here.
     */
    private static void initGame() {
        gameMode = -1;
        subIndex = -1;
        fixedRate = -1;
        modeIndex = 6;
        ScreenController.lastStage = 6;
        queueHead = 0;
        queueTail = 0;
        queueSize = 0;
        queueFull = false;
        redrawAll = true;
        screenQueue = new int[32];
        for (int i = 0; i < 32; i++) {
            screenQueue[i] = -1;
        }
        startTime = System.currentTimeMillis();
        frameNo = 0;
        themeId = 0;
        if (!passThrough(false)) {
            resetSave(true);
        }
        pushScreen(3, true);
    }

    /**
     * heldBits repeats the last key once it has been held more than four frames and clears when no
     * key is down. The two soft-key values are followed by a release call on the canvas.
     */
    private static void processKeys(int pressed) {
        keyBits = pressed;
        if (lastKeyCode != -1) {
            holdCount++;
            if (holdCount > 4) {
                heldBits = lastKeyCode;
            } else {
                heldBits = 0;
            }
        } else {
            holdCount = 0;
            heldBits = 0;
        }
        if (keyBits == 4096) {
            GloftMBRC.screen.keyReleased(4096);
            return;
        }
        if (keyBits == 8192) {
            GloftMBRC.screen.keyReleased(8192);
            return;
        }
    }

    /**
     * The ring holds 32 slots but one stays empty so full and empty differ: it is full when tail +
     * 1 equals head, and pushes then fail. With withBase, screens 1 and 0 are pushed before any
     * other screen.
     */
    public static boolean pushScreen(int screen, boolean withBase) {
        if (screen != 0 && screen != 1 && withBase) {
            if (!pushScreen(1, true)) {
                return false;
            }
            if (!pushScreen(0, true)) {
                return false;
            }
        }
        if ((queueTail + 1 & 0x1f) == queueHead) {
            return false;
        }
        screenQueue[queueTail] = screen;
        queueTail = ++queueTail & 0x1f;
        queueSize++;
        return true;
    }

    /**
     * Writes the screen into the slot just before the head; renderFrame then steps back to it, so
     * it runs first and the interrupted screen follows. With head 5 the screen lands in slot 4.
     */
    public static boolean insertScreen(int screen) {
        if ((queueTail + 1 & 0x1f) == queueHead) {
            return false;
        }
        pendingPrev = true;
        screenQueue[(queueHead + 32 - 1) % 32] = screen;
        queueSize++;
        return true;
    }

    /**
     * Ends the current screen without an init event for whatever comes next, and erases its slot.
     */
    public static void skipScreen() {
        queueFull = true;
        pendingClear = true;
    }

    /**
     * Keeps only the current screen by moving the tail to the slot after the head.
     */
    public static void truncateQueue() {
        queueTail = (queueHead + 1) % 32;
        queueSize = 1;
    }

    /**
     * Walks backwards from the slot before the head through at most 32 slots and returns the first
     * id that is not 0 or 1, which can be -1 for an emptied slot.
     */
    public static int previousScreen() {
        int index = queueHead + 32 - 1 & 0x1f;
        int remaining = 32;
        while (true) {
            int current = remaining;
            remaining = current - 1;
            if (current <= 0) {
                return -1;
            }
            if (screenQueue[index] != 0 && screenQueue[index] != 1) {
                return screenQueue[index];
            }
            index = index + 32 - 1 & 0x1f;
        }
    }

    /**
     * Returns the first queued id after the head that is not 0 or 1, or -1 when there is none.
     */
    public static int nextQueuedScreen() {
        if (queueHead != queueTail) {
            for (int i = queueHead + 1 & 0x1f; i != queueTail; i = i + 1 & 0x1f) {
                if (screenQueue[i] != 0 && screenQueue[i] != 1) {
                    return screenQueue[i];
                }
            }
        }
        return -1;
    }

    private static int currentScreen() {
        return screenQueue[queueHead];
    }

    /**
     * Requests the end of the current screen only when the ring is not empty and reports whether
     * it did.
     */
    public static boolean advanceScreen() {
        if (queueHead != queueTail) {
            queueFull = true;
            return true;
        }
        return false;
    }

    /**
     * Routes an event to the handler for the head screen: 0 after a screen starts, 1 and 2 every
     * frame, 3 when it ends and 6 on showNotify. Ids 15 to 29 go to ColorBar, the rest to
     * ScreenController; screen 9 and unknown ids get nothing.
     */
    public static void dispatchScreen(int event) {
        if (screenQueue[queueHead] == 65) {
            ScreenController.handleScreen65(event);
            return;
        }
        if (screenQueue[queueHead] == 0) {
            ScreenController.handleScreen0(event);
            return;
        }
        if (screenQueue[queueHead] == 1) {
            ScreenController.handleScreen1(event);
            return;
        }
        if (screenQueue[queueHead] == 2) {
            ScreenController.handleScreen2(event);
            return;
        }
        if (screenQueue[queueHead] == 105) {
            ScreenController.handleScreen105(event);
            return;
        }
        if (screenQueue[queueHead] == 3) {
            ScreenController.handleScreen3(event);
            return;
        }
        if (screenQueue[queueHead] == 5) {
            ScreenController.handleScreen5(event);
            return;
        }
        if (screenQueue[queueHead] == 6) {
            ScreenController.handleScreen6(event);
            return;
        }
        if (screenQueue[queueHead] == 40) {
            ScreenController.handleScreen40(event);
            return;
        }
        if (screenQueue[queueHead] == 7) {
            ScreenController.handleScreen7(event);
            return;
        }
        if (screenQueue[queueHead] == 100) {
            ScreenController.handleScreen100(event);
            return;
        }
        if (screenQueue[queueHead] == 1000) {
            ScreenController.handleScreen1000(event);
            return;
        }
        if (screenQueue[queueHead] == 101) {
            ScreenController.handleScreen101(event);
            return;
        }
        if (screenQueue[queueHead] == 8) {
            ScreenController.handleScreen8(event);
            return;
        }
        if (screenQueue[queueHead] == 11) {
            ScreenController.handleScreen11(event);
            return;
        }
        if (screenQueue[queueHead] == 12) {
            ScreenController.handleScreen12(event);
            return;
        }
        if (screenQueue[queueHead] == 13) {
            ScreenController.handleScreen13(event);
            return;
        }
        if (screenQueue[queueHead] == 141) {
            ScreenController.handleScreen141(event);
            return;
        }
        if (screenQueue[queueHead] == 14) {
            ScreenController.handleScreen14(event);
            return;
        }
        if (screenQueue[queueHead] == 140) {
            ScreenController.handleScreen140(event);
            return;
        }
        if (screenQueue[queueHead] == 15) {
            ColorBar.handleGame15(event);
            return;
        }
        if (screenQueue[queueHead] == 16) {
            ColorBar.handleGame16(event);
            return;
        }
        if (screenQueue[queueHead] == 17) {
            ColorBar.handleGame17(event);
            return;
        }
        if (screenQueue[queueHead] == 18) {
            ColorBar.handleGame18(event);
            return;
        }
        if (screenQueue[queueHead] == 19) {
            ColorBar.handleGame19(event);
            return;
        }
        if (screenQueue[queueHead] == 20) {
            ColorBar.handleGame20(event);
            return;
        }
        if (screenQueue[queueHead] == 24) {
            ColorBar.handleGame24(event);
            return;
        }
        if (screenQueue[queueHead] == 25) {
            ColorBar.handleGame25(event);
            return;
        }
        if (screenQueue[queueHead] == 26) {
            ColorBar.handleGame26(event);
            return;
        }
        if (screenQueue[queueHead] == 21) {
            ColorBar.handleGame21(event);
            return;
        }
        if (screenQueue[queueHead] == 22) {
            ColorBar.handleGame22(event);
            return;
        }
        if (screenQueue[queueHead] == 23) {
            ColorBar.handleGame23(event);
            return;
        }
        if (screenQueue[queueHead] == 27) {
            ColorBar.handleGame27(event);
            return;
        }
        if (screenQueue[queueHead] == 28) {
            ColorBar.handleGame28(event);
            return;
        }
        if (screenQueue[queueHead] == 29) {
            ColorBar.handleGame29(event);
            return;
        }
        if (screenQueue[queueHead] == 10) {
            ScreenController.handleScreen10(event);
            return;
        }
        if (screenQueue[queueHead] == 9) {
            return;
        }
        if (screenQueue[queueHead] == 41) {
            ScreenController.handleScreen41(event);
            return;
        }
        if (screenQueue[queueHead] == 44) {
            ScreenController.handleScreen44(event);
            return;
        }
        if (screenQueue[queueHead] == 55) {
            ScreenController.handleScreen55(event);
            return;
        }
    }

    /**
     * Runs one frame: keys first, the init event if due, the two update events, blink suppression,
     * then screen changes. The head moves back for an inserted screen before an ending is
     * processed, and an ended screen's slot is erased only when pendingClear is set.
     */
    private static void renderFrame(Graphics g) {
        if (menuScreen == null) {
            menuScreen = new ScreenController();
        }
        if (gameScreen == null) {
            gameScreen = new ColorBar();
        }
        // Nothing runs while the canvas is hidden.
        if ((pauseFlags & 2) != 0) {
            return;
        }
        frameCounter++;
        graphics = g;
        processKeys(pressedBits);
        releasedBits = 0;
        pressedBits = 0;
        if (redrawAll) {
            dispatchScreen(0);
            redrawAll = false;
        }
        int keyEventsBefore = keyEvents;
        dispatchScreen(1);
        dispatchScreen(2);
        if (keyEvents != keyEventsBefore) {
            blinkTimer = 2;
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        if (pendingPrev) {
            pendingPrev = false;
            queueHead = (queueHead + 32 - 1) % 32;
            redrawAll = true;
        }
        if (queueFull) {
            dispatchScreen(3);
            queueFull = false;
            if (!pendingClear) {
                redrawAll = true;
            } else {
                screenQueue[queueHead] = -1;
            }
            pendingClear = false;
            // The head only advances past the ended screen when something is queued after it.
            if (queueHead != queueTail) {
                queueHead = (queueHead + 1) % 32;
                queueSize--;
            }
        }
        frameNo++;
    }

    /**
     * Shows strings[204] during the second half of each 800 ms cycle, and not at all for two
     * frames after a key event.
     */
    public static void drawBlink(AudioCleaner sprite, int x, int y, int anchor) {
        if (blinkTimer != 0) {
            return;
        }
        if (System.currentTimeMillis() % 800L > 400L) {
            sprite.drawTextBox(graphics, strings[204], x, y, anchor);
        }
    }

    /**
     * Paints the canvas white, switches to full-screen mode and sets up the screen ring before the
     * run thread starts.
     */
    public MusicScreen() {
        super(false);
        Graphics g;
        (g = getGraphics()).setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        ((Canvas) this).setFullScreenMode(true);
        initGame();
        AudioCleaner.collectGarbage();
    }

    /**
     * Flags follow the MIDP Graphics anchors: 1 centers horizontally, 8 aligns right, 2 centers
     * vertically and 0x20 aligns bottom; the image is then drawn at the adjusted top-left.
     */
    static void drawLock(Graphics g, int x, int y, int flags) {
        try {
            if (lockIcon == null) {
                lockIcon = Image.createImage("/lock.png");
            }
            if ((flags & 1) != 0) {
                x -= lockIcon.getWidth() >> 1;
            }
            if ((flags & 8) != 0) {
                x -= lockIcon.getWidth();
            }
            if ((flags & 2) != 0) {
                y -= lockIcon.getHeight() >> 1;
            }
            if ((flags & 0x20) != 0) {
                y -= lockIcon.getHeight();
            }
            if (lockIcon != null) {
                g.drawImage(lockIcon, x, y, 0);
            }
            return;
        } catch (Exception e) {
            lockIcon = null;
            return;
        }
    }

    /**
     * Main loop. A run call that finds bit 1 of pauseFlags already set acts only as a loader,
     * calling loadStep until loading ends. Otherwise it renders and flushes frames until bit 1 is
     * cleared, then stops the players and destroys the app.
     */
    public final void run() {
        ScreenController.versionString = new StringBuffer()
                .append(((MIDlet) GloftMBRC.midlet).getAppProperty("MIDlet-Version")).append("|").toString();
        deviceValue = getDeviceValue(deviceId);
        if ((pauseFlags & 1) != 0) {
            while (loadTotal >= 0 && loadIndex < loadTotal) {
                loadStep();
                Thread.yield();
            }
            return;
        }
        pauseFlags |= 1;
        while ((pauseFlags & 1) != 0) {
            if ((pauseFlags & 2) != 0) {
                try {
                    Thread.yield();
                    continue;
                } catch (Exception e) {}
            }
            lastTime = startTime;
            startTime = System.currentTimeMillis();
            deltaMs = startTime - lastTime;
            // A stall or clock change counts as 100 ms, so timers do not jump.
            if (deltaMs > 300L || deltaMs < 0L) {
                deltaMs = 100L;
            }
            if ((pauseFlags & 2) == 0) {
                renderFrame(getGraphics());
                ((GameCanvas) this).flushGraphics();
            }
            try {
                // A frame with deltaMs of 12 sleeps 30 - 12 = 18 ms; longer frames still sleep 10
                // ms.
                if (deltaMs < 30L && deltaMs >= 0L) {
                    sleepMs = 30L - deltaMs;
                } else {
                    sleepMs = 10L;
                }
                Thread.sleep(sleepMs);
            } catch (Exception e) {}
            if (pendingRestart) {
                try {
                    GloftMBRC.releaseResources();
                } catch (Exception e) {}
                pendingRestart = false;
                ScreenController.versionLine = null;
            }
        }
        postExit();
        GloftMBRC.midlet.destroyApp(true);
    }

    /**
     * All drawing goes through getGraphics and flushGraphics in run; a repaint, which is how some
     * phones carry out flushGraphics, shows the off-screen buffer.
     */
    public final void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Resumes rendering, discards key state from before the hide, restarts sound on the screens
     * that were paused, and sends event 6 to the current screen.
     */
    public final void showNotify() {
        pauseFlags &= ~2;
        if ((pressedBits | releasedBits | lastKeyCode | holdCount | keyBits | heldBits) != 0) {
            heldBits = 0;
            keyBits = 0;
            holdCount = 0;
            lastKeyCode = 0;
            releasedBits = 0;
            pressedBits = 0;
        }
        if ((screenQueue[queueHead] >= 5 && screenQueue[queueHead] <= 12
                || screenQueue[queueHead] == 41 && screenQueue[(queueHead + 1) % 32] >= 5
                        && screenQueue[(queueHead + 1) % 32] <= 12
                || screenQueue[queueHead] == 44) && !ScreenController.inMenu) {
            notifyRepaint();
            playSound(0);
        }
        dispatchScreen(6);
    }

    /**
     * Game screens 15 to 29 with more than one key event get screen 40 inserted in front. Screens
     * 5 to 12, 41 in front of those, and 44 pause the player; others just repaint. Rendering then
     * stops until showNotify.
     */
    public final void hideNotify() {
        if (screenQueue[queueHead] >= 15 && screenQueue[queueHead] <= 29 && keyEvents > 1) {
            insertScreen(40);
        }
        if (screenQueue[queueHead] >= 5 && screenQueue[queueHead] <= 12
                || screenQueue[queueHead] == 41 && screenQueue[(queueHead + 1) % 32] >= 5
                        && screenQueue[(queueHead + 1) % 32] <= 12
                || screenQueue[queueHead] == 44) {
            postPause();
        } else {
            notifyRepaint();
        }
        pauseFlags |= 2;
        if (screenQueue[queueHead] == 40 && screenQueue[(queueHead + 1) % 32] != 41) {
            selected = 0;
        }
        if (screenQueue[queueHead] == 55 && saveData != null) {
            saveData[0] = 0;
        }
    }

    /**
     * Flags accumulate until the next frame, so a short press between frames is still seen.
     */
    protected final void keyPressed(int keyCode) {
        int flag = keyToFlag(keyCode);
        pressedBits |= flag;
        lastKeyCode = flag;
    }

    protected final void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);
        releasedBits |= flag;
        lastKeyCode = -1;
    }

    /**
     * Negative codes are folded to positive. Digits '0' to '9' (48 to 57) map to bits 0 to 9, '#'
     * to 0x400 and '*' to 0x800; the other listed codes map to higher bits, and unknown codes to
     * 0.
     */
    private static int keyToFlag(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1:
                return 16384;
            case 2:
                return 131072;
            case 3:
                return 32768;
            case 4:
                return 65536;
            case 5:
            case 20:
                return 262144;
            case 6:
                return 8192;
            case 7:
                return 4096;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void closeStream() {
        try {
            resourceStream.close();
        } catch (Exception e) {}
        resourceStream = null;
        streamOffset = 0;
    }

    /**
     * Table layout: byte 0 is the width w, the count sits in bytes 1..w, per-string offsets of w
     * bytes each start at byte 3, and zero-terminated text follows the offsets. With w 2 and 10
     * strings, text starts at 3 + 20 = 23 plus the entry's offset. A null table returns the string
     * already loaded.
     */
    private static String readStringAt(byte[] table, int index) {
        if (table == null) {
            return strings[index];
        }
        byte width = table[0];
        int count = 0;
        for (int i = 0; i < width; i++) {
            count = (count << 8) + (table[i + 1] & 0xff);
        }
        int offset = 0;
        for (int i = 0; i < width; i++) {
            offset = (offset << 8) + (table[i + 3 + index * width] & 0xff);
        }
        int start;
        int end;
        for (end = start = offset + (count * width + 3); table[end] != 0; end++) {}
        String text = null;
        try {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) table[start + i];
            }
            text = new String(chars);
        } catch (Exception e) {}
        return text;
    }

    /**
     * Reads the string count from the header described in readStringAt.
     */
    private static int readCount(byte[] table) {
        byte width = table[0];
        int count = 0;
        for (int i = 0; i < width; i++) {
            count = (count << 8) + (table[i + 1] & 0xff);
        }
        return count;
    }

    /**
     * target must occur in text, since a missing target gives indexOf -1 and the substring call
     * throws.
     */
    public static String replaceFirst(String text, String target, String replacement) {
        int indexOf = text.indexOf(target);
        return new StringBuffer().append(text.substring(0, indexOf)).append(replacement)
                .append(text.substring(indexOf + target.length())).toString();
    }

    // Reads one chunk of a packed resource file and closes its stream after the read
    private static byte[] loadResource(int index, boolean closeAfter) {
        // Switching to a chunk from another group closes the current stream first.
        int group = spriteGroup(index);
        int offset = fileOffset(index);
        int length = fileLength(index);
        if (resourceIndex != group) {
            if (resourceStream != null) {
                closeStream();
            }
            resourceIndex = group;
        }
        // A newly opened stream counts its position from 0.
        if (resourceStream == null) {
            resourceStream = ((Object) GloftMBRC.midlet).getClass()
                    .getResourceAsStream(new StringBuffer().append(resourcePath).append(spriteFileName(index))
                            .toString());
            resourceStream.mark(0);
            streamOffset = 0;
        }
        int toSkip;
        // Only forward skips work: a chunk before streamOffset returns null. skip may return less
        // than asked, so the loop repeats until the remaining distance is covered; any exception
        // returns null.
        if ((toSkip = offset - streamOffset) >= 0) {
            try {
                long skipped = resourceStream.skip(toSkip);
                for (; skipped < toSkip; toSkip = (int) (toSkip - skipped), skipped = resourceStream.skip(toSkip)) {}
                byte[] data = new byte[length];
                for (int got = 0, n; got < length && (n = resourceStream.read(data, got, length - got)) > 0; got += n) {}
                if (closeAfter) {
                    closeStream();
                } else {
                    streamOffset += toSkip + length;
                }
                closeStream();
                return data;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
