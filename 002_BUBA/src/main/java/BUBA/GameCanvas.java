/*
 * Runs the game's full-screen canvas, holding nearly all game state in static fields that other
 * classes read and write directly. The constructor registers the instance, creates the state stack
 * and the sound manager, loads resources and enters state 0. The platform's hideNotify and
 * showNotify flip the running flag, send a command through applyCommand and remember any sound
 * that was interrupted. The run loop idles while the canvas is hidden and paints about one frame
 * per 62 ms while it is shown, replaying the interrupted sound a few frames after the return. When
 * gameThread becomes null the loop exits, releases resources, starts the loader thread if
 * errorMessage is set, and destroys the MIDlet.
 */
package BUBA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import jukebox.SoundSettings;
import jukebox.cMIDlet;

/**
 * Extends the MIDP Canvas for drawing and key input and implements Runnable, so the same object
 * can serve as the body of gameThread. Because the state is static, constructing a second canvas
 * overwrites instance and re-initialises the shared fields the constructor touches.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Static reference to the MIDlet instance (the application entry point)
    /**
     * Must be assigned before the run loop ends, because run finishes with
     * midlet.destroyApp(true), and a null here would throw a NullPointerException at that point.
     */
    public static cMIDlet midlet;
    /**
     * Set by the constructor to the most recently built canvas.
     */
    public static GameCanvas instance;
    /**
     * The run loop keeps going only while this is non-null and checks it once per pass. Clearing
     * it from another thread therefore ends the loop after the current frame, and the cleanup then
     * runs on the game thread itself.
     */
    public static Thread gameThread;
    public static Graphics graphics;
    /**
     * Despite the name, this is true while the canvas is hidden: hideNotify sets it and showNotify
     * clears it. It starts as true, so a thread started before the first showNotify only stops
     * sounds and sleeps 30 ms per pass, without painting.
     */
    public static boolean running = true;
    public static int frameCounter;
    public static int screenTimer;
    /**
     * Incremented once at the end of every paint.
     */
    public static int frameCount;
    public static int currentState;
    public static int gameState;
    public static int gameSubState;
    /**
     * Milliseconds between the start of this paint and the start of the previous one.
     */
    public static int elapsedTicks;
    /**
     * mode 1 changes which win texts the result sequence skips, by comparing currentStage with
     * previousSlotCount.
     */
    public static int mode;
    public static boolean soundOn;
    public static Sprite bubbleSprite;
    public static boolean vibrationOn;
    public static int nextMode;
    public static int prevMode;
    public static int stage;
    public static int ammo;
   public static int cache_0;
    /**
     * run stores the time here once, before its loop. The per-frame sleep is then computed as 62
     * ms minus the time elapsed since this value.
     */
    public static long lastFrameTime;
    public static int currentSeq;
    public static int menuOffset;
    /**
     * The constructor sets this to -1. showNotify and hideNotify pass it as the first argument to
     * applyCommand, with 7 and 6 respectively.
     *
     * Index of the top state in entryFlags. popState and resetStack treat -1 as an empty stack.
     */
    public static int bubbleCount;
    /**
     * Stays null until the constructor allocates it, like bufferCache, with 16 entries.
     *
     * Each entry keeps a state id in its low 31 bits; the top bit marks a state that has received
     * its first update. Popped slots are set to -1.
     *
     * Indexed by state id; onSceneEvent tests bit 0x80000000 of a state's entry to decide whether
     * to draw the extra bottom frame after the scene.
     *
     * Indexed by the handler's input argument; the title and game screens draw their overlays only
     * when bit 31 of that entry is set.
     *
     * Indexed by the entryFlag argument; when the high bit 0x80000000 is set, the dialog, text and
     * level screens also paint the score bar.
     */
    public static int[] entryFlags;
    public static int[] stateStack;
    /**
     * pushState writes slot level+1 and popState reads slot level, where level is the index of the
     * popped entry. For example, push A at 0 with bonusPoints 5 (slot 1 becomes 5), change
     * bonusPoints to 7, push B at 1 (slot 2 becomes 7), then pop B: bonusPoints is restored to 5,
     * its value when A was entered.
     */
    public static int[] bufferCache;
    public static byte[][][] resourceTables;
    /**
     * Counts update ticks for the current top state. applyCommand sets it to 0 on the state's
     * first command 2 and adds one after every command 2 dispatch, so the handler sees 0 on its
     * first update.
     *
     * When lives equals 1, the text dialog consumes events 65 and 66, and calls showPanel when 66
     * was queued; handleResultScreen queues both events.
     */
    public static int lives;
    public static int previousState;
    public static int bonusPoints;
    /**
     * openStream uses blockIndex[i] as the file number and blockOffsets[i] as the entry within
     * that file. A non-null blockTable[file] supplies the entries from memory instead of reading
     * the file.
     */
    public static byte[][][] blockTable;
    public static byte[] blockIndex;
    public static int[] blockOffsets;
    public static byte[][][] mapTiles;
    public static byte[][][] mapLayersData;
    public static byte[] tileFlags;
    public static int[] tilePalette;
    /**
     * Allocated with three empty slots at class initialisation; the elements stay null until
     * assigned.
     *
     * Holds three sprites; loadFonts fills only slots 0 and 1, and the HUD drawing uses slot 0.
     *
     * Scratch sprites indexed by the slot argument of renderIcon; each render reloads the chosen
     * slot with new data.
     *
     * sprites[0] is the text renderer for every label drawn here; its frame or state picks the
     * text style.
     */
    public static Sprite[] sprites = new Sprite[3];
    public static int tick;
    public static byte language;
    /**
     * paint copies keysPressed and keysHeld into these two fields, then clears keysPressed and
     * keysReleased. A press is therefore visible in keysPressed for one frame only.
     */
    public static int lastKeysPressed;
    public static int lastKeysHeld;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int xShake;
    public static int yShake;
    public static int scrollX;
    public static int scrollY2;
    public static int combo;
    public static boolean overlayActive;
    /**
     * When set, paint draws the bottom banner after the state's draw, and drawBanner clears the
     * flag.
     */
    public static boolean needsRedraw3;
    public static byte dialogType;
    public static byte[] dialogText;
    public static byte[] dialogData;
    public static Sprite activeMenu;
    public static Image backgroundImage;
    /** Back buffer and its Graphics. */
    public static Image backImage;
    public static Graphics backGraphics;
    public static Graphics backBuffer;
    /**
     * Layer last drawn into backBuffer. A value of -1 forces setBackBuffer to redraw on its next
     * call.
     */
    public static int currentLayer;
    /**
     * Set by push, pop and command 7. Cleared by a draw command once bossHealth has run down to 0.
     *
     * Requests a full grid redraw; after it is done, phase 3 raises dirty so the cursor cells and
     * caption are painted on top.
     */
    public static boolean dirty2;
    public static int worldIndex;
    public static int stageIndex;
    public static int hudY;
    public static int mapHeight3;
    /**
     * Index into the per-stage tables bitMasks, levelKinds, levelGridB and levelGridC; bonus mode
     * forces it to 10, so those tables need 11 entries.
     */
    public static int currentStage;
    /**
     * Cell index of the level last confirmed; it places the save-point and rank markers and picks
     * which neighbouring cells are repainted around them.
     */
    public static int levelCell;
    public static int levelParam;
    public static int pageIndex;
    public static int shakeAmount;
    public static int cameraX3;
    public static int cameraY3;
    public static int cameraX2;
    public static boolean paused;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuSelection;
    public static boolean gameWon;
    public static int flags;
    public static int posX;
    public static int posY;
    public static int xPos;
    public static Sprite levelSprite;
    public static int mapHeight;
    public static int mapScrollX;
    public static int mapScrollY;
    public static Sprite mascotSprite;
    public static Actor mascotActor;
    public static int mascotPalette;
    public static int cameraY;
    public static int cameraX;
    public static Sprite menuSprite;
    public static int cameraWidth;
    public static int gameMode;
    public static boolean pendingFlag;
    public static boolean active2;
    public static boolean scoreChanged;
    public static boolean optionsChanged;
    public static int activeUnits;
    public static int targetTotal;
    public static int targetsLeft;
    public static boolean endFlag;
    public static boolean active;
    public static boolean overlayShown;
    public static boolean introDone2;
    public static boolean fireHeld;
    public static int bonusMultiplier;
  public static int[] hiScores;
    public static int slotsReleased;
    public static int baseX;
    public static int countC;
    public static int countD;
    public static int colCount;
    public static int firstRow;
    public static int gridOffset;
    public static Sprite titleSprite;
    /**
     * Counts extra draw passes that keep dirty2 set. Command 7 sets it to 1. The first draw after
     * that decrements it to 0 and leaves dirty2 set; the second draw clears dirty2.
     */
    public static int bossHealth;
    public static int targetCount;
    /**
     * Holds the sound id to replay after the canvas returns, with -1 meaning there is none.
     * hideNotify fills it only when it is -1 and a sound is playing, and run resets it to -1 once
     * it has acted on it.
     */
    static int lastKey = -1;
    /**
     * Frame countdown before the remembered sound is replayed, with -1 meaning idle. Because
     * hideNotify sets this only when lastKey is -1, a second hide before the replay keeps the
     * first sound and leaves the countdown at its current value.
     */
    static int commandDelay = -1;
    /**
     * Counts the pause and resume cycles paint triggers after a long frame.
     */
    public static int frameTick = 0;
    public static int[] sinTable;
    public static byte[] atanTable;
    public static int bestScore;
    static byte[] workBuffer = new byte[2048];
    static int[] workValues = new int[20];
    public static int stepCount;
    public static boolean clipActive;
    public static int highlightColor;
    /**
     * One character is appended on every visibility change, "s" in showNotify and "h" in
     * hideNotify. The string therefore grows by one character each time the canvas is shown or
     * hidden.
     */
    public static String emptyText = "";
    public static int[] streakTable;
    public static byte[] textBuffer;
    public static boolean needsRedraw2;
    public static int randomSeed;
    /**
     * Allocated once with 2048 bytes when the class initialises and reused rather than
     * reallocated.
     *
     * Shared read buffer for blocks of up to 2048 bytes. Streams from openStream are backed by it,
     * so a stream must be read to the end before the next small block is opened.
     */
    static byte[] byteBuffer = new byte[2048];
    /**
     * Event queue in arrival order. numEvents is its length, capped at 20.
     */
    static int[] slotValues = new int[20];
    public static int numEvents;
    public static int animFrame3;
    /**
     * Live actors occupy actors[0] to actors[actorCount-1]. Slots from actorCount upward are free
     * records ready for reuse.
     */
    public static int actorCount;
    /**
     * Holds up to 60 actors; the slots are null until filled.
     *
     * Fixed pool of actors; the loops only ever visit the first actorCount entries.
     *
     * Fixed pool of 60 actors; nothing here grows it.
     */
    static Actor[] actors = new Actor[60];
    public static Actor headActor;
    public static Actor tailActor;
    static boolean[][] columnFlags = new boolean[2][15];
    public static int mapWidth;
    public static int listLeft;
    public static int layer;
    public static int speedTier3;
    public static int pendingCount;
    public static int listBottom;
    /**
     * Scratch output of getBounds holding left, top, right and bottom in 8-bit fixed point, which
     * refreshActors shifts right by 8 to get pixels.
     *
     * Filled by pathTarget.update in handleSettings; entries 2 and 3 give the offsets for the pane
     * labels.
     */
    static int[] rectBuf = new int[4];
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static int scrollLimit;
    static int[] offsetsX = new int[50];
    static int[] offsetsY = new int[50];
    static int[] offsetFlags = new int[50];
    public static int columns;
    public static int rectX;
    public static int rectY;
    public static int rectWidth;
    public static int rectHeight;
    public static int sortMode;
    public static int angleStep;
    public static Sprite animDefs;
    public static int activeWeight;
    /**
     * Running counter that countConnected copies into visitOrder, so units are numbered in the
     * order the search reaches them.
     */
    public static int bubbleNum;
    public static int fld_anim;
    public static int bulletCount;
    public static int bulletX;
    public static int bannerY;
    static byte[][] smallGrid = new byte[5][5];
    static int[] slotTable = new int[50];
    public static int bannerX;
    static int[] bossBufA = new int[50];
    static int[] bossBufB = new int[50];
    static int[] bossAnimIds = new int[50];
    static int[] bossBufC = new int[50];
    public static int defaultFrame;
   /**
    * Set by hitBall to the index of the slot that was hit.
    */
    public static int doorState;
    public static int targetX;
    public static int targetY;
    public static int moveSpeed;
    public static int moveDir;
    public static int turnCount;
    public static int slotCount;
    /**
     * Five slot references, and collisionGrid below is a matching 5 by 5 byte grid; all are
     * allocated at class initialisation.
     *
     * Five slots, created by initSlots when missing and reused afterwards.
     *
    * Exactly five slots; every loop over them is bounded by 5, and each collision grid row and
    * column belongs to one slot.
     *
     * slots[0].unit is the grid anchor that updateBlocks replaces on every new row; loadStage
     * positions slots[pageIndex].unit instead.
     *
     * Lane levels use slots[i] for lane i and wave levels spawn into the index from findFreeSlot,
     * so the five entries cap how many of either are active.
     */
    static Slot[] slots = new Slot[5];
    static byte[][] slotGrid = new byte[5][5];
    static int[] eventQueue = new int[50];
    public static int remainingCount;
   /**
    * One cell per slot pair, ORed by resolveClusters: bit 1 means padded bounds overlap, bit 4 in
    * row a means slot b's bounds reach into a's anchor zone, and bit 2 is the mirror of that. The
    * diagonal cell holds the union of a slot's bits.
    */
    static byte[][] collisionGrid = new byte[5][5];
    public static int gridCount;
    /**
     * These arrays, down to bestTimes, are each allocated with 50 ints at class initialisation.
     *
    * enemyX through enemyAnim are parallel record arrays for the event queue: event id, entry
    * flags, then the set, clear, rise and fall masks. bestTimes maps each queue position to a
    * record index.
     */
    static int[] enemyX = new int[50];
    static int[] enemyY = new int[50];
    static int[] keyBuffer = new int[50];
    static int[] enemyVy = new int[50];
    static int[] enemyHp = new int[50];
    static int[] enemyAnim = new int[50];
    static int[] bestTimes = new int[50];
   /**
    * Number of live queue entries, at most 50.
    */
    public static int cameraY2;
   /**
    * aiMode holds the current state bits, aiCounter the previous ones, aiLevel the bits that rose
    * and aiTarget the bits that fell.
    */
    public static int aiMode;
    public static int aiLevel;
    public static int aiTarget;
    public static int aiCounter;
    public static short[] collisionMap;
    public static int aiDelay;
    public static int animStep;
    public static int ballTargetY;
    public static int aimAngle;
    public static int aimSpeed;
    public static int shotX;
    public static int shotY;
    public static int shotStepX;
    public static int shotStepY;
    public static int shotColor;
    public static int nextColor;
    public static int bubbleColor;
    public static Actor shooterActor;
    public static int playTime;
    public static int aiStep;
    public static Sprite auxSprite;
    public static int animFrame2;
    public static int angleVelocity;
    public static int animDelay;
    public static int animCount;
    public static int animTotal;
    public static int animCounter;
   public static int counterAq;
   public static int counterAr;
    public static int stepCounter;
    public static int tickCounter;
    public static int shotType;
    public static int bestCombo;
    public static int missCount;
    public static int popCount;
    public static int fallCount;
    public static int chainCount;
    public static int ceilingY;
    public static Sprite effectSprite;
    static Actor[] effectActors = new Actor[10];
    public static int mapOffset;
    public static int effectFrame;
    public static Actor currentActor;
    public static int spawnX;
    public static int spawnY;
    public static int aiPhase;
    public static int previewType;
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
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int cursorStep;
    public static Actor selectedActor;
    static Actor[] actorGroup = new Actor[10];
    public static int mapX;
    public static int mapY;
    public static int mapStep;
    public static int mapTarget = -1;
    public static int cursorFrame;
    public static int angleSteps;
    public static int bitBudget;
    public static Sprite activeSprite;
    public static int bitBudgetMax;
   public static int bitBudgetStep;
    public static Actor currentUnit;
    public static Actor currentBlock;
    public static Actor activeBullet;
   public static int counterAw;
   public static int counterAx;
    public static int shotCount;
    public static int comboCount;
    public static int bonusScore;
    public static int shotTimer;
    public static int aimX;
    public static int aimY;
    public static int launchSpeed;
    /**
     * codeBuffer and keyMapPrev are both 21 bytes long.
     *
    * Twenty-one weights for the weighted shot pick; the index chosen is mapped through
    * collisionMap.
     */
    static byte[] codeBuffer = new byte[21];
    public static int layerIndex;
    /**
     * Gets the same 21 header bytes as codeBuffer in readHeader, so the two arrays start out equal
     * after each load.
     */
    static byte[] keyMapPrev = new byte[21];
    public static int musicVolume;
    public static int bulletCount2;
    public static int reactionTimer;
    public static short[] pathBuffer;
    public static int aimDirection;
    public static int aimColor;
    public static boolean aimGuideVisible;
    public static int aimMode;
    public static int aimTick;
    static Actor[] aimDots = new Actor[10];
    public static Sprite playerSprite;
    public static Actor playerActor;
    public static int playerAnim;
    public static int playerPalette;
    public static boolean playerAlt;
    public static int failCount;
   public static int counterAE;
    public static int retryCount;
    public static boolean animLoop;
    public static int activeBlock;
    public static Sprite animObject;
    public static int hitCount;
    public static boolean busy;
    public static int advanceNote;
    public static int animFrame;
    static Actor[] bullets = new Actor[10];
    public static int boundsLeft;
    public static int boundsRight;
    public static Sprite opponentSprite;
    public static Actor opponentActor;
    public static int opponentAnim;
    public static int opponentPalette;
    public static boolean opponentAlt;
    public static int boundsTop;
    public static int itemX;
    public static int comboBonus;
    public static int energyStep;
    public static int keyIntervalMs;
    public static int rightButtonY2;
    public static int boundsLeft2;
    public static int selectedSlot;
    public static int lastSlot2;
    public static int selectedSlot2;
    public static int splashRadius;
    public static int boundsBottom;
    public static Sprite meterSprite;
    public static Actor meterActor;
    public static int meterPalette;
    public static int boundsTop2;
    public static int boundsBottom2;
    public static int rightButtonY;
    /**
     * As a final static field, this is computed by scaleTime(6000) while the class initialises.
     * Any static field declared further down that scaleTime reads still holds its default value at
     * that moment, because Java runs static initialisers in textual order.
     *
     * scaleTime(6000) = 6000 * 16 / 1000 = 96.
     *
     * Compared against playTime in updateHud: once playTime passes it, the opponent's face
     * animation changes from 2 to 1.
     *
     * Passed through scaleTime, the same conversion applied to the durations and wave times read
     * from level data.
     */
    public static final int PLAY_TIME_LIMIT = scaleTime(6000);
    public static int roundTimer;
    public static int roundTime;
    public static int roundIndex;
    public static int roundCount;
    public static int roundBonus;
    static short[][] highScores = new short[2][15];
    /**
     * Parallel to spriteCacheIds. An id of -1 marks a free slot, and clearSpriteCache and
     * releaseResources set every slot to that.
     */
    static Sprite[] spriteCache = new Sprite[18];
    static int[] spriteCacheIds = new int[18];
    /**
     * Scratch buffer that drawWrappedText fills with line end offsets, so a text must have fewer
     * than 170 lines to fit.
     */
    static short[] itemData = new short[170];
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int progressFill;
    static short[][][] animationTables = new short[2][15][];
    public static int itemX2;
    public static int comboBonus2;
    public static int itemFlags2;
    public static int healthBonus;
    public static int itemState;
    /**
     * These per-cell tables, down to cellFrameData, share a shape of 2 rows by 15 columns.
     *
   * Per-cell tables indexed [slot][cell]: animFrames holds the text block id drawn for the cell,
   * cellKeys its key, cellXs the value queued when the cell is activated, cellKinds how its value
   * is printed, and cellFrames the index of its currently chosen value.
     *
     * Per-layout row tables indexed 0 for the title menu and 1 for the info screen, each holding
     * up to 15 rows; frameHeight holds the row count, and frameHotY[0] is set just before
     * renderRows.
     */
    static short[][] animFrames = new short[2][15];
    static short[][] cellXs = new short[2][15];
    static short[][] cellKeys = new short[2][15];
    static boolean[][] cellDirty = new boolean[2][15];
    static short[][] cellKinds = new short[2][15];
    static short[][] cellFrames = new short[2][15];
    static byte[][] cellFrameCounts = new byte[2][15];
    /**
     * Only the outer two levels are allocated here; each [i][j] entry stays null until a short
     * array is assigned to it, and cellValueArrays below works the same way.
     *
   * For each cell, cellValueArrays holds the selectable values and cellFrameData the event queued
   * when each value is chosen; loadLevel only allocates them when the cell has at least one value.
     */
    static short[][][] cellFrameData = new short[2][15][];
    static short[][][] cellValueArrays = new short[2][15][];
    /**
     * Slot 0 receives the back buffer image each time showScreen runs.
     */
    static Image[] frameImages = new Image[2];
    static int[] bgColor = new int[2];
    static byte[] frameDelay = new byte[2];
    public static int[] levelTable;
    public static int level;
    public static byte[][][] levelData;
    public static byte[] rowBuffer;
    public static int[] levelScores;
    public static int keyCode;
    public static int keyState;
    public static int keyPressed;
    static short[] frameWidth = new short[2];
    static int[] frameHeight = new int[2];
    static boolean[] frameFlip = new boolean[2];
    static short[] frameHotX = new short[2];
    static short[] frameHotY = new short[2];
    static byte[] frameAlpha = new byte[2];
    static byte[] frameGroup = new byte[2];
    static byte[] drawMode = new byte[2];
    static Sprite[] frameObjects = new Sprite[2];
    static Actor[] frameSpritesA = new Actor[2];
    static Actor[] downWidgets = new Actor[2];
    static int[] colWidth = new int[2];
    static int[] downFrame = new int[2];
    static int[] fontIndex = new int[2];
    static byte[] frameCountA = new byte[2];
    static byte[] focusColor = new byte[2];
    static byte[] frameCountC = new byte[2];
    static byte[] frameLoop = new byte[2];
    static int[] frameIdA = new int[2];
    static int[] frameIdB = new int[2];
    static int[] cursorIds = new int[2];
    static short[] frameSeqA = new short[2];
    static short[] frameSeqB = new short[2];
    static byte[] flagBits = new byte[2];
  /**
   * frameXA holds the selected cell index and frameYA the index of the topmost visible row;
   * handleInput scrolls frameYA so the selection stays within the frameAlpha visible rows.
   */
    static int[] frameXA = new int[2];
    static int[] frameYA = new int[2];
    static int[] frameXB = new int[2];
    static Sprite[] frameObjectsB = new Sprite[2];
    static byte[] frameFlagA = new byte[2];
    static byte[] frameFlagB = new byte[2];
    /**
     * Starts at -1, a value outside the range of array indexes.
     */
    public static int droppedLabel = -1;
    public static boolean useAltStyle;
  /**
   * Setting redrawRow makes the next renderRows repaint every visible row of the slot, not just
   * the dirty ones.
   */
    static boolean[] redrawRow = new boolean[2];
  /**
   * Counts the overlay slots in use, from 0 to 9.
   */
    public static int delayTicks;
    /**
     * The button tables below are parallel by size, nine entries each, from buttonX through
     * buttonAnim.
     *
   * Overlay pool: buttonX is a permutation of the nine slot ids whose first delayTicks entries are
   * in use, while every other button array is indexed by slot id rather than by position.
     */
    static short[] buttonX = new short[9];
    static Image[] buttonImages = new Image[9];
    static byte[] buttonState = new byte[9];
    static short[] buttonW = new short[9];
    static short[] buttonH = new short[9];
    static short[] buttonMinX = new short[9];
    static byte[] buttonKind = new byte[9];
    static short[] buttonMaxX = new short[9];
    static short[] buttonMinY = new short[9];
    static short[] buttonMaxY = new short[9];
    static byte[] buttonGroup = new byte[9];
    static short[] buttonTargetX = new short[9];
    static short[] buttonTargetY = new short[9];
    static short[] buttonTargetW = new short[9];
    static byte[] buttonTargetKind = new byte[9];
    static short[] buttonCursorX = new short[9];
    static short[] buttonCursorY = new short[9];
    static short[] buttonCursorW = new short[9];
    static short[] buttonCursorH = new short[9];
    static short[] buttonHoverX = new short[9];
    static short[] buttonHoverY = new short[9];
    static short[] buttonHoverW = new short[9];
    static short[] buttonHoverH = new short[9];
    static byte[] buttonHoverKind = new byte[9];
    static byte[] buttonHoverGroup = new byte[9];
    static short[] buttonPressX = new short[9];
    static short[] buttonPressY = new short[9];
    static short[] buttonPressW = new short[9];
    static boolean[] buttonEnabled = new boolean[9];
    static boolean[] buttonVisible = new boolean[9];
    static boolean[] buttonFocused = new boolean[9];
    static boolean[] buttonPressed = new boolean[9];
    static int[] buttonAnim = new int[9];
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
     * paintHud draws it at the left of the HUD.
     */
    public static byte[] saveChecksum = new byte[8];
    public static int levelIndex;
    public static int loadedSlot;
    public static Graphics hudGraphics;
    public static boolean hudVisible;
    public static boolean vibrationEnabled = false;
    /**
     * Receives bonusLeft bytes from loadSoundTable; the array holds six.
     */
    static byte[] hudDigits = new byte[6];
    public static int bonusLeft;
    public static int bonusRight;
    /**
     * Paired with queueFrames: loadSoundTable reads one short into each per record, and each array holds
     * up to 30 entries.
     *
     * Up to 30 queued entries; the info screen copies entries 1 through bonusRight - 1 into its
     * row table.
     */
    static short[] queueXs = new short[30];
    static short[] queueFrames = new short[30];
    public static int comboScore;
    public static int levelPoints;
    public static int bonusTotal;
    public static int bonusStep;
    public static short[] hitTable;
    public static short[] spawnTable;
    public static short[] levelWidths;
    public static int hintTimer;
    public static boolean hintOpening;
    /**
     * Frames left during which the render callback applies shakeScreen before drawing the scene.
     */
    public static int shakeFrames;
    public static int totalScore;
    public static int totalPlayTime;
    public static int hudBarValue;
    public static int bonusCount3;
    public static int bonusTimer;
    public static int bonusValue;
    public static int bonusLevel;
    public static int lifetimeTotal;
    public static int recordScore;
    public static int recordLevel;
    public static int recordTime;
    public static int recordCount;
    public static int recordBonus;
    public static int queueHead;
    public static int queueTail;
    public static int queueSize;
    public static int queueLimit;
    public static int bitPosition;
    public static int bitLength;
    public static byte byteStateA;
    public static byte byteStateB;
    public static byte byteStateC;
    public static byte ambientId;
    /**
     * Progress bits tested in three groups by the achievement step of the result sequence: bits 0
     * to 11, 12 to 20 and 21 to 29.
     */
    public static long bitFlags;
    public static int bitCounter;
    public static byte musicFlags;
    public static short shortState;
    /**
     * Its length of 11 matches the first dimension of levelCosts, levelKinds and the levelGrid
     * tables below.
     *
     * Row i holds the progress of stage i, one 4-bit value per column; rows 0 to 9 are stages, and
     * getNibble reads column 10 of a row as that row's overall value.
     *
     * Each long packs 11 four-bit cells, 44 bits in all; countCells reads rows 0 to 9.
     *
     * One long per stage holding a 4-bit result per cell, cell c in bits 4c to 4c+3;
     * computeUnlocks tests them five cells at a time.
     */
    static long[] bitMasks = new long[11];
    /**
     * Bits 20, 21 and 22 (0x100000, 0x200000, 0x400000) record which achievement groups were
     * already awarded, so each is shown once.
     *
     * Reveal flags: in normal mode bit 2*stage records that row 1 was revealed and bit 2*stage+1
     * that row 2 was; in bonus mode (stage 10) bits 20, 21 and 22 gate how many cells are open.
     */
    public static int counterBw;
    public static int maskIndex;
    /**
     * Has one entry for each of the 256 values a byte can take, as does encodeTable.
     *
     * Identity byte map, set up by initIdentityTable and shared as the character map of both HUD
     * sprites.
     */
    static byte[] decodeTable = new byte[256];
    /**
     * Scratch output for formatString, which copies the result out, so each call overwrites the
     * text of the last one; output is capped at 256 bytes.
     */
    public static byte[] encodeTable = new byte[256];
    static short[] levelCosts = new short[11];
    /**
     * Per-stage banner id that setup draws in normal mode.
     */
    static short[] levelKinds = new short[11];
    /**
     * 11 rows of 15 shorts, allocated in full at class initialisation, as are levelGridB and
     * levelGridC.
     *
     * Per-stage tables from loadTable; levelGridA[stage][level] is the resource id that loadStage
     * opens.
     */
    static short[][] levelGridA = new short[11][15];
    /**
     * Indexed by currentStage and then selectedCell; transformBytes uses the stored value to
     * choose which numbers are formatted into dialog text.
     *
     * Per-stage, per-cell text block id shown in the caption under the grid for unlocked cells.
     */
    static short[][] levelGridB = new short[11][15];
    public static int bonusIndex;
    /**
     * Per-stage, per-cell helpSprite frame drawn inside each cell as its icon.
     */
    static short[][] levelGridC = new short[11][15];
    public static int bestTime;
    public static int lastColumn;
    /**
    * Scripted shot types, read backwards from bitBufferPos. bitRepeatLimit is the refill length
    * and bitRepeatLeft the refills left, where -1 means refill without limit.
     *
     * Filled in reverse by loadLevel: the first byte read ends up at the highest index used.
     */
    static byte[] bitBuffer = new byte[20];
    public static int bitBufferPos;
    public static int bitRepeatLimit;
    public static int bitRepeatLeft;
    /**
     * Index 0 is the playfield top edge in pixels, used by computeSpeedTiers; index 1 is the push
     * period in additions, used by updateSlots.
     *
    * updateStateFlags reads entries 1, 2, 3, 6 and 7; entry 1 is a modulo divisor, so it must be
    * nonzero whenever a target unit sits in a slot with a positive timer.
     *
     * Ten level parameters from readHeader; entries the resource does not supply are 0, and
     * scaleStats converts some of them.
     *
     * Entries 4 and 5 are compared and stored by updateMenuSlot as part of the menu cache key.
     *
     * Index 6 caps cameraX3 during a tutorial step and index 8 is the number of shots per sink in
     * updateBoss; other indexes are not read here.
     *
     * transformBytes divides entry 6 by 16 before formatting it into text.
     */
    static int[] levelParams = new int[10];
    static Actor[] slideList = new Actor[3];
    public static int winBonus;
    /**
     * A level time (flags) below goldTime earns rank tier 8, and one below silverTime earns tier 4;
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
    public static int counterBJ;
    public static byte introStyle;
    public static byte introVariants;
    public static int counterBK;
    public static int counterBL;
    public static int counterBM;
    public static int counterBN;
    public static int counterBO;
    public static int counterBP;
    public static int coinTimer;
    public static int scoreTarget;
    public static int scoreShown;
    public static int scoreStep;
    public static int timeLeft;
    public static int timeBonus;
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
    /**
     * counterCu is health and energy is a second pool; readLevel resets both to 100, and either
     * one reaching zero ends the run in state 9 or state 10.
     */
    public static int counterCu;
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
    public static Sprite dialogPortrait;
    public static Actor dialogBox;
    public static int choiceIndex;
    /**
     * Current state of the updateBox machine; choiceSelected keeps the previous frame's state so
     * that entry actions run only once.
     */
    public static int choiceCount;
    public static int choiceSelected;
    /**
     * Box position in screen pixels, interpolated along the path.
     */
    public static int camX;
    public static int camY;
    public static int choiceW;
    public static int choiceH;
    /**
     * Indices of the path points the current leg runs from and to.
     */
    public static int activeSlot;
    public static int nextSlot;
    public static int choiceStart;
    public static int choiceEnd;
    public static int choiceOffset;
    /**
     * Health stage picked by takeDamage; it indexes delayTable for the length of a stun.
     */
    public static int colorIndex;
    public static int questFlags;
    /**
     * Frames to wait in state 0; questReward and duration are the progress and the length of the
     * current path leg in state 1.
     */
    public static int questTimer;
    public static int questReward;
    public static int duration;
    /**
     * Side length in pixels of the square around the box that onTapUnit tests.
     */
    public static int fromPoint;
    /**
     * Slot of the last unit found touching near the box; states 3 and 6 act on that slot.
     */
    public static int inventorySlot;
    /**
     * Chance compared with random(100) that a touch near the box switches to state choiceW.
     */
    public static int selectChance;
    public static boolean attacking;
    public static int energy;
    public static int counterCS;
    public static int levelId;
    /**
     * Read as a byte and used both as the frame for loading actorSprite and as an argument to
     * allocSlotSimple.
     */
    public static int lightRadius;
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
     *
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
    /**
     * Placement records read per group from the level: up to 3 groups of 12 entries.
     *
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
    public static int sequenceLength;
    public static int sequencePos;
    /**
     * Spawn base point of each line in pixels. skillC is the line's countdown: 0 waits for the
     * slot to clear, and a positive value counts down to the next wave.
     */
    static int[] skillA = new int[3];
    static int[] skillB = new int[3];
    static int[] skillC = new int[3];
    public static int spawnIndex;
    public static int groupCount;
    public static int spawnIndex2;
    public static int groupCount2;
    /**
     * trapTimers holds the unit count of each wave. For each unit, the other arrays hold two bytes
     * passed to addSprite (the column and row in the wave's slot), the unit type, and a value ORed
     * into the unit's flags. Up to 7 waves of 20 units fit.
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
    public static int trapCount2;
    public static int bitCount2;
    public static int minDelay2;
    public static int maxDelay2;
    public static int delayStep;
    public static int levelId2;
    public static int lightRadius2;
    /**
     * While lit, the box uses frames 11 and 12 instead of 0 and 1 and blocks touches; a stun turns
     * it off and restores it afterwards.
     */
    public static boolean lightOn;
    public static int cutsceneIndex;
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
    public static int cutsceneStep2;
    public static int cutsceneTimer2;
    public static int cutsceneIndex2;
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
    public static int beatCounter2;
    public static int scriptLine2;
    public static int scriptResult;
    public static int currentStep;
    public static int screenId;
    public static int scriptDepth;
    public static int scriptFlags;
    public static int[] noteValues;
    public static Actor[] blockSprites;
    public static int varCount;
    public static int dropRate;
    public static int rowsDropped;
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
     * Computed by scaleTime(500) during static initialisation, under the same textual-order rule
     * as PLAY_TIME_LIMIT.
     *
     * Wait length in frames, loaded into actorFrame when a tutorial step ends, so the result
     * message stays up before the next step.
     */
    public static final int actorLimit = scaleTime(500);
    public static int actorCount2;
    public static Sprite unlockSprite;
    public static int unlockFrame;
    public static boolean popupShown;
    public static Actor popupActor;
    public static int layoutMode;
    public static int layoutRows;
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
    public static int bossTimer;
    public static int bossCount;
    public static int bossDamage;
    public static int bossSpeed;
    public static Sprite bossObject;
    public static int animId;
    public static boolean bossAlive;
    public static boolean bonusPending;
    public static boolean bonusShown;
    public static int introBlock;
    public static Actor bossSprite;
    static Actor[] bossParts = new Actor[4];
    static Actor[] bossPartsB = new Actor[4];
    static int[] bossPartX = new int[4];
    static int[] bossPartY = new int[4];
    static byte[] bossPartKind = new byte[4];
    static byte[] bossPartFlags = new byte[4];
    static int[] bossPartHp = new int[4];
    static boolean[] bossPartAlive = new boolean[4];
    static byte[] bossPartAnim = new byte[4];
    static byte[] bossPartData = new byte[16];
    static byte[][] bossPartFrames = new byte[16][12];
    static byte[][] bossPartFramesB = new byte[16][12];
    static byte[] bossPartTable = new byte[48];
    public static int cardCount;
    public static int mapHeight2;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int mapTileW;
    public static int mapTileH;
    public static int mapCols;
    public static int mapRows;
    public static int mapLayers;
    public static int mapLoaded;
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
    public static int helpPageCount;
    public static int helpPageIndex;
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
    public static int laneSpeed;
    public static int laneSpacing;
    public static int laneHalfSpan;
    public static int spawnDelayMin;
    public static int spawnDelayMax;
    public static int spawnTimer;
    public static int eventCount;
    public static int mapTheme;
    public static int mapMusic;
    static byte[] eventTypes = new byte[20];
    static short[] eventLevels = new short[20];
    static short[] eventX = new short[20];
    static byte[] eventDurations = new byte[20];
    public static int mapExitY;
    public static Sprite mapObject;
    public static int lastPageLink;
    /**
     * A one-byte array holding the character code of '/', which is 47.
     *
     * One-character string drawn between the page number and the page count.
     */
    public static byte[] slashText = {'/'};
    /**
     * Two bytes that start at zero.
     *
     * Two-byte buffer reused by drawPage for both numbers; each is drawn before the next
     * writeDecimal overwrites it.
     */
    public static byte[] numberText = {0, 0};
    public static boolean loadingDone;
    public static int loadStep;
    public static byte[] hintText;
    /**
     * True while the unlock intro runs; it blocks cursor input and makes isCellAnimating report
     * the newly opened cells.
     */
    public static boolean inGame;
    public static int pathLength;
    public static byte[] helpText;
    public static short musicTrack;
    public static Sprite backgroundSprite;
    public static boolean firstFrame;
    public static int canvasWidth;
    public static int canvasHeight;
    public static long lastTime;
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
    static byte[] saveData = new byte[2048];
    public static int score;
    public static int highScore;
    public static int optionCount;
    /**
     * The option tables hold three entries each, matching the three values in optionX and
     * optionMax.
     *
     * Each row holds six bytes: label text in bytes 0 to 3, a space in byte 4 and the one-based
     * value digit in byte 5.
     */
    static byte[][] optionLabels = new byte[3][6];
    static int[] optionValues = new int[3];
    static Sprite[] optionSprites = new Sprite[3];
    static boolean[] optionValid = new boolean[3];
    /**
     * Three values spaced 70 apart, starting at 50.
     *
     * Centre x of each of the three option columns; difficulty indexes it as the selected column.
     */
    public static int[] optionX = {50, 120, 190};
    /**
     * One byte value per option: 30, 46 and 38.
     *
     * Per-column base bit number. Value v above zero is valid only when bit v-1+optionMax[i] is
     * set.
     */
    public static byte[] optionMax = {30, 46, 38};
    public static int menuChoice;
    public static Sprite popup;
    public static int scrollOffset;
    public static short[] layerTable;
    public static short[] tileTable;
    public static int tileCount;
    public static short[] paletteTable;
    public static Sprite cardSprite;
    public static int pathPointCount;
    public static int health;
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
    public static boolean confirmFlag;
    public static boolean cancelFlag;
    public static boolean needsRepaint;
    public static int introStep;
    static int selectedRow = -1;
    static int selectedColumn = -1;
    public static int messageLength;
    /**
     * Banner text copied from introBlock; the game screen fills in its %W and %L placeholders and
     * paints it, and the title screen also draws it.
     */
    public static byte[] messageBytes = new byte[25];
    public static int uiTimer;
    public static int tipCount;
    /**
     * The effect, item and alt arrays hold four records each; readHeader fills the first
     * tipCount, winTextCount and loseTextCount of them.
     *
     * Only tipTextIds[0] is read here, in loadStage.
     *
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
    public static int uiFocus;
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
     *
     * The shown code maps the values 2, 4 and 8 to cup frames 0, 1 and 2 on the results screen,
     * and through 5 - (rankTier >> 2) to marker frames 5, 4 and 3.
     */
    public static int rankTier;
    public static int previousRank;
    public static int maxUpgrade;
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
    public static boolean nameEntered;
    public static boolean recordSaved;
    public static int previousSlotCount;
    public static int uiMessageCount;
    public static byte[] menuData;
    public static boolean confirmPending;
    public static boolean exitPending;
    public static int rowCount;
    public static int columnIndex;
    public static int columnCount;
    public static int boardLeft;
    public static int boardTop;
    public static int boardRight;
    public static int boardBottom;
    public static int dropOffset;
    public static int dropTimer;
    public static int shakeTimer;
    public static int shakeOffset;
    public static int dropSpeed;
    public static int uiAnimY;
    public static int downTarget;
    public static int defaultTarget;
    public static Sprite backMenu;
    public static Sprite overlaySprite;
    public static int unlockBit;
    public static int panelIdA;
    public static boolean altPanelFlag;
    public static int spriteX;
    public static int spriteY;
    public static int backTarget;
    public static boolean slotsIncreased;
    public static int overlayFlag;
    public static boolean firstEntry = true;
    public static int menuItemA;
    public static int overlayTicks;
    public static int scrollY;
    public static int scrollSpeed;
    public static int scrollMax;
    public static int menuItem;
    public static byte[] textData;
    public static boolean textVisible = true;
    public static int labelId;
    public static int actionA;
    public static int actionB;
    public static int actionCount;
    public static boolean hasAction;
    /**
     * Sheet for all grid frames (cells, icons, result marks, badges, markers); loaded from id 56
     * only when null and cleared in phase 1.
     */
    public static Sprite helpSprite;
    /**
     * Selects bonus mode: 15 cells on stage slot 10, unlocks taken from counterBw bits, and a
     * dialogTextId choice at setup.
     */
    public static boolean bonusEnabled;
    /**
     * The achievement group the results just awarded (1, 2 or 3; 0 none): a one-shot request read
     * by computeUnlocks in bonus mode to reveal row 1, 2 or 3; it is reset to 0 once used.
     */
    public static int achievementStep;
    public static int textOffset = 0;
    public static String appVersion = null;
    public static String statusText = null;
    public static Sprite cursorSprite;
    public static Actor cursorActor;
    public static short[] animTable;
    public static short[] frameTable;
    /**
     * Starts at 11 rather than 0.
     *
     * Used as a bit index into shortState, as a row of four links in levelLinks, and minus one as
     * an index into levelCosts (11 entries), so painting needs it in 1..11.
     */
    public static int selectedCol = 11;
    public static int scoreValue;
    public static boolean confirmMode;
    public static boolean gameOver;
    public static byte[] levelLinks;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static Sprite boardSprite;
    public static int gameType;
    public static boolean levelComplete;
    public static byte[] fileBuffer;
    public static Sprite gridSprite2;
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
    public static Sprite gridSprite;
    public static Actor focusTile;
    /**
     * Cursor cell; setup starts it at the first cell whose result is not above 1.
     */
    public static int selectedCell;
    /**
     * While set at setup, an overlay marker is spawned at levelCell, and phase 3 repaints the
     * cells around it every frame.
     */
    public static boolean hasSavePoint;
    /**
     * Set when a rank marker is spawned at levelCell; the next setup turns it into
     * hasSavePoint.
     */
    public static boolean goodRun;
    /**
     * Plays the wipe, flash and shake sequence that ends a bonus stage and then starts its intro.
     */
    public static boolean clearing;
    /**
     * Cell the cursor left on its last real move; it is repainted with selectedCell to erase the
     * old highlight, and it is the target when moving up from the last cell.
     */
    public static int prevCell;
    /**
     * Requests a repaint of the two cursor cells and the caption only; it is cheaper than dirty2.
     */
    public static boolean dirty;
    public static boolean inGame2;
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
    public static boolean revealDone;
    public static boolean revealSkipped;
    public static boolean revealPaused;
    /**
     * Flash countdown for the clearing sequence, armed at 6.
     */
    public static int dialogTimer;
    public static boolean pausing;
    public static boolean dialogWaiting;
    /**
     * Index of the last new cell whose icon is shown during the reveal, relative to firstVisible.
     */
    public static int revealIndex;
    /**
     * Set when a single final cell opens while a save point is pending; that cell stays hidden and
     * input is blocked until event 63 starts clearing.
     */
    public static boolean bonusStage;
    public static boolean modeChanging;
    public static boolean modeReady;
    /**
     * Raised to 1, 2 or 3 as dialogTextId 1618, 1619 or 1620 is chosen, so that dialogTextId 1619 and 1620 are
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
     * Parallel tables for the 11 statistic rows. A label of 2560 marks a row that is not drawn.
     */
    public static short[] itemLabels = new short[11];
    public static int[] itemIcons = new int[11];
    public static int[] itemValues = new int[11];
    public static byte[] itemFlags = new byte[11];
    public static byte[] iconBuffer = new byte[5];
    /**
     * Scratch buffer for formatted numbers. Byte 7 is its last slot, which the percent and
     * fraction forms overwrite.
     */
    public static byte[] logText = new byte[8];
    public static byte[] countBuffer = new byte[3];
    public static byte savedCount = 0;
    public static Sprite logObject;
    public static int logCount2;
    public static Sprite dialogFont;
    public static Actor confirmButton;
    /**
     * Shake frames left in the clearing sequence, armed at 15.
     */
    public static int dialogFrames;
    public static int loadFlags;
    /**
     * Byte length of the block most recently opened by openStream.
     */
    public static int assetCount;
    /**
     * A fixed string starting with a slash.
     */
    public static String assetRoot = "/BUBA";
    public static int assetVersion;
    /**
     * Written in the form of a MIDlet application descriptor attribute name.
     */
    public static String fullVersionUrlKey = "MIDLET-FULLVERSION-URL";
    public static byte byteDefault = 0;
    public static byte[] defaultBytes = null;
    public static int textY = 46;
    /**
     * drawMessage draws its extra numbered line only while this is 0.
     *
   * In renderRows, keyMode 1 places the lock icon relative to frameWidth; any other value places
   * it relative to frameHotX and the row text.
     *
     * Set to 0 while the options screen is open and 1 on the sound screen. It is reset to -1 on
     * leaving either screen.
     *
     * Set to 2 while the title screen is open and back to -1 when it is left.
     */
    public static int keyMode = -1;
    /**
     * Starts at 90000 and is read by the next initialiser.
     */
    public static int trialLimit = 90000;
    /**
     * A static field read through an expression of class type is resolved at compile time, so the
     * cast null is never dereferenced and no exception occurs. Because trialLimit is declared
     * above, its initialiser has already run, and this field therefore starts at 90000.
     */
    public static int trialRemaining = ((GameCanvas) null).trialLimit;
    public static long trialStart = 0L;
    public static Image splashImage = null;
    /**
     * Starts at -1, like droppedLabel.
     */
    public static int splashIndex = -1;
    /**
     * run checks this after its loop; a non-null value makes it call startLoaderThread before
     * destroying the MIDlet.
     */
    public static String errorMessage = null;
    /**
     * run passes this to mapKeyAction once, when the thread starts, to compute byteDefault.
     */
    public static int sfxChannel = 0;
    public static int sfxVolume = 2;

    /**
     * The constructor sets up state in a fixed order: full-screen mode, the instance reference,
     * the state stack arrays and counters, then the sound manager, and only then initResources and
     * setState(0). As a result, SoundManager.instance already exists and has been initialised when
     * resources load and the first state is entered.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        // The two arrays get 16 entries each and are replaced on every construction, which
        // discards an earlier state stack.
        entryFlags = new int[16];
        bufferCache = new int[16];
        bubbleCount = -1;
        bonusPoints = 0;
        // The manager is created and init is called before anything else uses
        // SoundManager.instance later in this constructor.
        SoundManager.instance = new SoundManager();
        SoundManager.instance.startThread();
        initResources();
        setState(0);
    }

    /**
     * Synchronized on the canvas. It clears running so the loop resumes painting, sets dirty2, and
     * sends command 7 with bubbleCount through applyCommand. The sound saved by hideNotify is not
     * replayed here; run does that once the commandDelay countdown reaches zero.
     */
    public final synchronized void showNotify() {
        emptyText += "s";
        dirty2       = true;
        running      = false;
        applyCommand(bubbleCount, 7);
    }

    /**
     * Saves the sound that was playing, stops all audio, sets running so the loop idles, sends
     * command 6 through applyCommand and calls clearKeyState. The sound is saved only if no
     * earlier one is still waiting to be replayed.
     */
    public final void hideNotify() {
        // Remember the sound that was playing so it can be restarted after resuming
        if (lastKey == -1) {
            // Resets the countdown first, so that when nothing is playing, commandDelay stays at
            // -1 and lastKey stays at -1.
            commandDelay = -1;
            if (SoundManager.isPlaying()) {
                // Seven frames of delay. Counting starts only once the canvas is shown again,
                // because run decrements commandDelay only on its visible branch.
                commandDelay = 7;
                lastKey = SoundManager.playingId;
            }
        }
        // Runs whether or not a sound was saved, so no audio continues while the canvas is hidden.
        SoundManager.stopAll();
        running = true;
        applyCommand(bubbleCount, 6);
        // Called after applyCommand, so the key state is cleared last.
        clearKeyState();
        emptyText += "h";
    }

    /**
     * Each pass yields the processor, then either idles (while hidden) or sleeps out the rest of
     * the frame, replays any saved sound, and paints synchronously. After gameThread becomes null,
     * cleanup runs in a fixed order: releaseResources, the optional loader thread, then
     * destroyApp.
     */
    public final void run() {
        // Computed once per thread start from the current sfxChannel. Later changes to sfxChannel
        // do not affect byteDefault until run starts again.
        byteDefault = mapKeyAction(sfxChannel);

        lastFrameTime = System.currentTimeMillis();
        while (gameThread != null) {
            // Yields on every pass, so that other threads get a turn even when the computed sleep
            // is short.
            Thread.yield();

            if (running) {
                // Stops all sound on every 30 ms idle pass, so audio that something starts while
                // the canvas is hidden does not keep playing.
                SoundManager.stopAll();

                try {
                    Thread.sleep(30L);
                } catch (Exception exception) {
                }
            } else {
                // Aim for 62 ms per frame; sleep 10 ms when the frame ran over
                int frameTimeMs;
                // Example: if 40 ms have passed since lastFrameTime, this sleeps 62 - 40 = 22 ms.
                // If 70 ms have passed, the result is -8, which becomes a 10 ms sleep. An elapsed
                // time of exactly 62 ms gives 0, which is not negative, so the thread sleeps for
                // zero time.
                if ((frameTimeMs = (int)(62L - (System.currentTimeMillis() - lastFrameTime))) < 0) {
                    frameTimeMs = 10;
                }

                try {
                    // An interrupt only cuts the sleep short; the empty catch lets the frame
                    // continue.
                    Thread.sleep((long)frameTimeMs);
                } catch (Exception exception) {
                }

                // Restart the sound interrupted by hideNotify once the delay has run out
                if (lastKey != -1 && commandDelay == 0) {
                    if (!SoundManager.isPlaying()) {
                        // Ids 228 to 232, and any id that containsSound reports, are sent to
                        // queueSound with false; every other id is replayed directly with
                        // playSound. Nothing is replayed if a sound is already playing at this
                        // point.
                        if (lastKey != 230 && lastKey != 229 && lastKey != 228 && lastKey != 231 && lastKey != 232 && !containsSound(lastKey)) {
                            playSound(lastKey);
                        } else {
                            queueSound(lastKey, false);
                        }
                    }

                    // The pending sound is cleared even when nothing was replayed because another
                    // sound was playing, so the check runs only once per hide.
                    lastKey = -1;
                }

                // The check above runs before this decrement. Starting from 7, the countdown
                // reaches 0 on the eighth visible frame, which is when the replay happens; it then
                // falls to -1 and stops. At about 62 ms per frame, that is roughly half a second
                // after the return.
                if (commandDelay >= 0) {
                    commandDelay--;
                }

                // repaint requests a paint, and serviceRepaints blocks until the pending paint
                // completes. This keeps each loop pass to a single finished frame before the next
                // sleep is measured.
                this.repaint();
                this.serviceRepaints();
            }
        }

        // Reached only after gameThread has been set to null, and it runs on the game thread
        // itself before any loader thread starts.
        releaseResources();
        if (errorMessage != null) {
            startLoaderThread();
        }

        // Always called last, even after the loader thread is started; this is where a null midlet
        // would throw.
        midlet.destroyApp(true);
    }

    /*
     * Runs a stack-based screen state machine on a MIDP Canvas. Each paint measures the frame time and
     * snapshots the keys, then sends an update command (2) and a draw command (3) to the handler for
     * the state on top of entryFlags; bubbleCount is the index of the top entry. pushState and
     * popState send enter, leave and stop commands, and save and restore bonusPoints for each stack
     * level. The class also provides shared services: a 20-entry event queue, a pool of 60 Actor
     * records, fixed-point sin/cos/atan2 lookups, a linear congruential random source, a lazily built
     * 240x320 back buffer, and openStream for reading resource blocks.
     */
    /*
     * Every field and helper is static, so the state stack, the event queue and the actor pool are
     * shared by all code. paint is the instance method that drives each frame.
     */

    /** Pooled sprite instance placed on screen. */
    static final class Actor {
        Sprite sprite;
        /**
         * Set from allocSlot's base argument and from setActorKind.
         */
        byte kind;
        short x;
        short y;
        byte anim;
        /**
         * Offset within the animation, passed to getAnimFrame. setActorBase always resets it to 0.
         */
        byte frame;
        /**
         * Frame number from sprite.getAnimFrame(anim, frame), or 0 when the actor has no sprite.
         */
        byte frameId;
        byte depth;
        /**
         * tryChangeActor switches animation only when this is 2.
         */
        byte playMode;
        short rectX;
        short rectY;
        short rectWid;
        short rectHig;
        short ox;
        short oy;
        /**
         * Queued animation and mode. setActorFrame and tryChangeActor set nextAnim to -1 and
         * nextMode to 0.
         */
        byte nextAnim;
        byte nextMode;
        short endEvent;
        short tickEvent;
        short timer;
        /**
         * Bit 1 is the hit flag, 2 the animation flag, 4 is set by markActorStatic, 8 by
         * markActorDirty and markSpritesUnused, 32 on every base or enable change, and 64 marks an
         * enabled actor.
         */
        byte flags;
        short stepEvent;
    }

    public final void paint(Graphics g) {
        long now = System.currentTimeMillis();
        elapsedTicks = (int)(now - lastFrameTime);
        lastFrameTime = now;
        lastKeysPressed = keysPressed;
        lastKeysHeld = keysHeld;
        keysPressed = 0;
        keysReleased = 0;
        // A frame longer than 1.5 s while the top state id is above 2 makes paint cycle the MIDlet
        // through pauseApp and startApp before updating.
        if (elapsedTicks > 1500 && (entryFlags[bubbleCount] & Integer.MAX_VALUE) > 2) {
            midlet.pauseApp();
            midlet.startApp();
            ++frameTick;
        }
        // graphics is null while the update runs, so update handlers have no Graphics to draw
        // with. It is set to the paint Graphics only for the draw command.
        graphics = null;
        applyCommand(bubbleCount, 2);
        graphics = g;
        GameCanvas.applyCommand(bubbleCount, 3);
        // The banner is drawn after the state's draw, so it sits on top of the frame.
        if (needsRedraw3) {
            GameCanvas.drawBanner();
        }
        ++frameCount;
    }

    private static void drawBanner() {
        // Limits drawing to the bottom 10-pixel strip (rows 310 to 319) of the 240x320 screen.
        GameCanvas.graphics.setClip(0, 310, 240, 10);
        if (dialogText != null) {
            // sprites[0].paletteIndex is set to dialogType before each of the two text draws.
            sprites[0].paletteIndex = dialogType;
            sprites[0].drawText(GameCanvas.graphics, dialogText, 0, 0, 36);
        }
        if (dialogData != null) {
            sprites[0].paletteIndex = dialogType;
            sprites[0].drawText(GameCanvas.graphics, dialogData, 0, 0, 40);
        }
        needsRedraw3 = false;
    }

    /**
     * Drops the back buffer, cached images, Unit sheets and the sprite and actor arrays. Because
     * sprites and actors become null, initSpritePool and allocSlot need new arrays before they are
     * used again.
     */
    private static void releaseResources() {
        GameCanvas.destroyBackBuffer();
        if (spriteCache != null) {
            for (int i = 0; i < 18; ++i) {
                GameCanvas.spriteCache[i] = null;
                spriteCacheIds[i] = -1;
            }
        }
        if (effectImages != null) {
            for (int i = 0; i < 18; ++i) {
                effectImages[i] = null;
            }
        }
        Unit.unitSheet = null;
        Unit.arrowSheet = null;
        Unit.emoteSheet = null;
        Unit.effectSheet = null;
        Unit.grid = null;
        sprites = null;
        actors = null;
        frameImages = null;
        playerSprite = null;
        playerActor = null;
        opponentSprite = null;
        opponentActor = null;
        meterSprite = null;
        meterActor = null;
        textBoxA = null;
        textBoxB = null;
        mascotSprite = null;
        mascotActor = null;
        backSprite = null;
        activeSprite = null;
    }

    // The top bit of a stack entry marks a state that has been started.
    private static void pushState(int state) {
        // If the current top state has started, its started bit is cleared and it receives command
        // 4. When it returns to the top, its next update goes through the start path (command 5)
        // again.
        if (bubbleCount >= 0 && (entryFlags[bubbleCount] & Integer.MIN_VALUE) != 0) {
            entryFlags[bubbleCount] &= Integer.MAX_VALUE;
            GameCanvas.applyCommand(bubbleCount, 4);
        }
        // The new entry has no started bit, so its first update zeroes lives and sends command 5.
        // Command 0 marks the screen dirty2 before the handler runs.
        entryFlags[++bubbleCount] = state;
        bufferCache[bubbleCount + 1] = bonusPoints;
        GameCanvas.applyCommand(bubbleCount, 0);
    }

    private static void popState() {
        // Teardown order: command 4 only if the state had started, then command 1, then the slot
        // is emptied and bonusPoints restored.
        if ((entryFlags[bubbleCount] & Integer.MIN_VALUE) != 0) {
            entryFlags[bubbleCount] &= Integer.MAX_VALUE;
            GameCanvas.applyCommand(bubbleCount, 4);
        }
        GameCanvas.applyCommand(bubbleCount, 1);
        entryFlags[bubbleCount--] = -1;
        bonusPoints = bufferCache[bubbleCount + 1];
    }

    /**
     * Replaces the top state by popping one entry and pushing the new one. With boot set, every
     * entry is popped first, leaving the new state as the only entry.
     */
    private static void resetStack(int state, boolean boot) {
        if (bubbleCount >= 0) {
            GameCanvas.popState();
        }
        if (boot) {
            while (bubbleCount >= 0) {
                GameCanvas.popState();
            }
        }
        GameCanvas.pushState(state);
    }

    private static void enterState(int state) {
        GameCanvas.resetStack(state, false);
    }

    /**
     * Command codes seen here: 0 enter, 1 leave, 2 update, 3 draw, 4 stop, 5 start, 7 request a
     * redraw. The state checks always read the top entry (bubbleCount), whatever index is passed.
     */
    private static void applyCommand(int index, int command) {
        if (command == 0) {
            dirty2 = true;
        } else if (command == 1) {
            dirty2 = true;
        } else {
            // A draw is dropped until the top state has had at least one update.
            if (command == 3 && (entryFlags[bubbleCount] & Integer.MIN_VALUE) == 0) {
                return;
            }
            if (command == 5) {
                // The start command clears key state for every state id except 8.
                if ((entryFlags[bubbleCount] & Integer.MAX_VALUE) != 8) {
                    GameCanvas.clearKeyState();
                }
            } else if (command == 2) {
                // On the first update the started bit is set and lives zeroed, and command 5 goes
                // through this method, so the handler gets 5 before this 2. applyUpgrades then
                // runs on every update.
                if ((entryFlags[bubbleCount] & Integer.MIN_VALUE) == 0) {
                    entryFlags[bubbleCount] |= Integer.MIN_VALUE;
                    lives = 0;
                    GameCanvas.applyCommand(index, 5);
                }
                GameCanvas.applyUpgrades();
            }
        }
        GameCanvas.dispatchCommand(index, command);
        // Incremented after the dispatch, so the handler's first update sees lives = 0, its second
        // sees 1, and so on.
        if (command == 2) {
            ++lives;
        }
        if (command == 7) {
            GameCanvas.clearKeyState();
            dirty2 = true;
            bossHealth = 1;
        }
        if (command == 3) {
            // The clip is reset after every draw, whether or not bossHealth ends the redraw.
            GameCanvas.flushDraw();
            if (bossHealth == 0) {
                dirty2 = false;
                return;
            }
            --bossHealth;
        }
    }

    private static void dispatchCommand(int index, int command) {
        // With an empty stack bubbleCount is -1, so entry 0 is used. State ids not listed below do
        // nothing.
        if (index < 0) {
            index = 0;
        }
        // The started bit is masked off, so a state routes to the same handler before and after
        // its first update.
        switch (entryFlags[index] & Integer.MAX_VALUE) {
            case 0: {
                GameCanvas.onTitleEvent(command);
                break;
            }
            case 23: {
                GameCanvas.resetSelection(index, command);
                break;
            }
            case 19: {
                GameCanvas.handleTitleScreen(index, command);
                break;
            }
            case 20: {
                GameCanvas.handleSelectScreen(command);
                break;
            }
            case 21: {
                GameCanvas.handleInfoScreen(command);
                break;
            }
            case 22: {
                GameCanvas.handleSettingsScreen(command);
                break;
            }
            case 1: {
                GameCanvas.onGameEvent(command);
                break;
            }
            case 32: {
                GameCanvas.runPhase(command);
                break;
            }
            case 31: {
                GameCanvas.handleLevelEvent(index, command);
                break;
            }
            case 8: {
                GameCanvas.onSceneEvent(index, command);
                break;
            }
            case 27: {
                GameCanvas.handleGameEvent(index, command);
                break;
            }
            case 24: {
                GameCanvas.dispatchEvent(index, command);
                break;
            }
            case 25: {
                GameCanvas.handleSettingsEvent(command);
                break;
            }
            case 2: {
                GameCanvas.onOptionsEvent(command);
                break;
            }
            case 26: {
                GameCanvas.handleLoadEvent(command);
                break;
            }
            case 30: {
                GameCanvas.updateMenu(command);
                break;
            }
            case 34: {
                GameCanvas.updateMenuScene(command);
                break;
            }
            case 29: {
                GameCanvas.handleIntroEvent(command);
                break;
            }
            case 4: {
                GameCanvas.onCreditsEvent(command);
                break;
            }
            case 33: {
                GameCanvas.handleEndState(command);
                break;
            }
            case 3: {
                GameCanvas.onLifeEvent(command);
                break;
            }
            case 5: {
                GameCanvas.updateGame(command);
                break;
            }
            case 6: {
                GameCanvas.handleGameScreen(index, command);
                break;
            }
            case 7: {
                GameCanvas.handleResultScreen(command);
                break;
            }
            case 35: {
                GameCanvas.updateLevelState(index, command);
                break;
            }
            case 9: {
                GameCanvas.handleOptions(command);
                break;
            }
            case 10: {
                GameCanvas.handleSound(command);
                break;
            }
            case 17: {
                GameCanvas.handleSettings(command);
                break;
            }
            case 18: {
                GameCanvas.handleOptionEdit(command);
                break;
            }
            case 13: {
                GameCanvas.handleLevelSelect(command);
                break;
            }
            case 14: {
                GameCanvas.handleHelp(command);
                break;
            }
            case 15: {
                GameCanvas.handleScores(command);
                break;
            }
            case 16: {
                GameCanvas.handleSlot(index, command);
                break;
            }
            case 36: {
                GameCanvas.loadSpriteData(command);
                break;
            }
            case 37: {
                GameCanvas.handleFinalScreen(command);
            }
        }
    }

    private static void loadTables() {
        // Block 17 holds the sine table followed by the atan table. This must run before sin, cos
        // or atan2 are called.
        DataInputStream in = GameCanvas.openStream(17);
        sinTable = GameCanvas.readInts(in);
        atanTable = GameCanvas.readBytes(in);
    }

    // Angles use 1024 units per turn; the table holds one quarter.
    public static final int sin(int angle) {
        // Masking with 1023 wraps any int, including negatives: -1 becomes 1023, which falls in
        // the last quadrant and returns -sinTable[0].
        int a = angle & 1023;
        if (a < 256) {
            return sinTable[a];
        }
        if (a < 512) {
            // The second quadrant mirrors the table. For angle 300, 300 & 255 = 44, so the result
            // is sinTable[211].
            return sinTable[255 - (a & 255)];
        }
        if (a < 768) {
            return -sinTable[a & 255];
        }
        return -sinTable[255 - (a & 255)];
    }

    public static final int cos(int angle) {
        // Shifts the angle by a quarter turn (256 units).
        return GameCanvas.sin(angle + 256);
    }

    /**
     * The octant is chosen from the signs and from which magnitude is larger. The smaller
     * magnitude is divided by the larger, so the index 255*small/large stays between 0 and 255,
     * and quarter turns are added or subtracted. Examples: (10,10) gives atanTable[255]; (20,10)
     * gives 256 - atanTable[127]; (0,0) gives 256.
     */
    public static final int atan2(int x, int y) {
        if (y == 0) {
            return x >= 0 ? 256 : 768;
        }
        if (y > 0) {
            if (x >= 0) {
                return y >= x ? atanTable[255 * x / y] : 256 - atanTable[255 * y / x];
            }
            int ax = - x;
            return y >= ax ? 1024 - atanTable[255 * ax / y] : 768 + atanTable[255 * y / ax];
        }
        int ay = - y;
        if (x >= 0) {
            return ay >= x ? 512 - atanTable[255 * x / ay] : 256 + atanTable[255 * ay / x];
        }
        int ax = - x;
        return ay >= ax ? 512 + atanTable[255 * ax / ay] : 768 - atanTable[255 * ay / ax];
    }

    /**
     * Runs on every update of every state and acts on queued events 7, 8 and 58.
     */
    private static void applyUpgrades() {
        if (consumeEvent(7)) {
            resetState();
        }
        if (GameCanvas.consumeEvent(8)) {
            // Columns 0 to 9 get 11 rows and column 10 gets 15, because rows becomes 15 on the last
            // column. That makes 10*11 + 15 = 125 calls to setNibble with value 2.
            int c;
            int rows = 11;
            for (c = 0; c < 11; ++c) {
                int r;
                if (c == 10) {
                    rows = 15;
                }
                for (r = 0; r < rows; ++r) {
                    setNibble(c, r, 2);
                }
            }
        }
        if (consumeEvent(58)) {
            int c;
            int rows = 11;
            for (c = 0; c < 11; ++c) {
                int r;
                if (c == 10) {
                    rows = 15;
                }
                for (r = 0; r < rows; ++r) {
                    setNibble(c, r, 2);
                }
            }
            // Event 58 does the same fill, then also sets every bit of bitFlags and sets
            // bitCounter to -1.
            bitFlags = -1L;
            bitCounter = -1;
        }
        GameCanvas.handleSoundKeys();
    }

    private static void updateWorld() {
        // Per-frame updates run in this fixed order. Unit.tick runs before Unit.drainEffects, and
        // the actor and sprite updates run near the end.
        updateBox();
        GameCanvas.updateLevel();
        GameCanvas.updateBoss();
        GameCanvas.updateCards();
        GameCanvas.updateTracks();
        GameCanvas.updateEvents();
        GameCanvas.updateHud();
        Unit.tick();
        Unit.drainEffects();
        GameCanvas.tickAnimation();
        GameCanvas.showBonusSprite();
        GameCanvas.dropFloating();
        GameCanvas.refreshLevelHud();
        GameCanvas.updateAllActors();
        GameCanvas.updateSprites();
        GameCanvas.animatePopup();
    }

    private static void flushDraw() {
        GameCanvas.resetClip();
    }

    private static void fillRectClipped(int x, int y, int w, int h, boolean markDirty) {
        // With clipActive, the clip is reset and the rectangle filled with highlightColor.
        // Otherwise only the clip is narrowed to the rectangle, and drawing is left to the caller.
        if (clipActive) {
            GameCanvas.resetClip();
            graphics.setColor(highlightColor);
            graphics.fillRect(x, y, w, h);
        } else {
            GameCanvas.clipToRect(x, y, w, h);
        }
        if (markDirty) {
            Unit.markRegionDirty(x, y, w, h);
        }
    }

    private static void postEvent(int value) {
        GameCanvas.queueEvent(value);
    }

    /**
     * File layout: a leading int is skipped, then for each earlier entry its length int and that
     * many bytes are skipped, then the target's length and bytes are read. For example, offset 2
     * skips two entries before reading the third.
     */
    private static DataInputStream openStream(int index) {
        byte bi = GameCanvas.blockIndex[index];
        int ii = GameCanvas.blockOffsets[index];
        byte[] buf = GameCanvas.byteBuffer;
        int bufsize = 0;
        if (GameCanvas.blockTable[bi] == null) {
            DataInputStream dis = GameCanvas.openDataFile(bi);
            try {
                dis.readInt();
                while (--ii >= 0) {
                    dis.skip(dis.readInt());
                }
                // Blocks larger than 2048 bytes get their own array. Smaller ones overwrite
                // byteBuffer, and the stream spans the whole 2048 bytes, so readers must stop at
                // assetCount.
                if ((bufsize = dis.readInt()) > 2048) {
                    buf = new byte[bufsize];
                }
                dis.readFully(buf, 0, bufsize);
                dis.close();
            }
            catch (Exception e) {
                // a failed read returns whatever the buffer holds
            }
        } else {
            // For an in-memory block, the stream reads the cached array directly.
            buf = GameCanvas.blockTable[bi][ii];
            bufsize = buf.length;
        }
        GameCanvas.assetCount = bufsize;
        return new DataInputStream(new ByteArrayInputStream(buf));
    }

    // Linear congruential generator; returns a value in [0, range).
    public static int random(int range) {
        // A range of 0 returns 0 without advancing the seed.
        if (range == 0) {
            return 0;
        }
        randomSeed = 1664525 * randomSeed + 1013904223;
        // The shift keeps the upper 16 bits (0 to 65535), which are then reduced by the range.
        return (randomSeed >>> 16) % range;
    }

    public static int randomRange(int min, int max) {
        // The result runs from min up to max - 1. For example, randomRange(3, 8) returns random(5)
        // + 3, which is 3 to 7. When min equals max it returns min without advancing the seed.
        return GameCanvas.random(max - min) + min;
    }

    private static void setBackBuffer(int layer) {
        if (backImage == null) {
            backImage = Image.createImage(240, 320);
            backBuffer = backImage.getGraphics();
            currentLayer = -1;
        }
        // The buffer is redrawn only when the layer changes. Any layer other than 0, 1, 2, 4 or 5
        // only resets the clip and records the layer, so the previous contents stay.
        if (currentLayer != layer) {
            backBuffer.setClip(0, 0, 240, 320);
            switch (layer) {
                case 0: {
                    backBuffer.setColor(-16777216);
                    backBuffer.fillRect(0, 0, 240, 320);
                    break;
                }
                case 1: {
                    backBuffer.setColor(-1);
                    backBuffer.fillRect(0, 0, 240, 320);
                    break;
                }
                case 2: {
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 0, 240, 320);
                    break;
                }
                case 4: {
                    GameCanvas.drawCachedSprite(35, backBuffer, 0, 0, 120, 160);
                    break;
                }
                case 5: {
                    GameCanvas.drawCachedSprite(54, backBuffer, 0, 0, 120, 160);
                }
            }
            currentLayer = layer;
        }
    }

    private static void destroyBackBuffer() {
        backImage = null;
        backBuffer = null;
        // -1 makes the next setBackBuffer rebuild the image and redraw.
        currentLayer = -1;
    }

    private static void flipBackBuffer() {
        if (backImage != null) {
            // Anchor 0 is treated as top-left by MIDP Graphics, so the buffer covers the screen
            // from its top-left corner.
            graphics.drawImage(backImage, 0, 0, 0);
        }
    }

    /**
     * A single mask bit walks from bit 0 leftward and shifts out to 0 after 32 steps, so the sign
     * bit is counted as well. For example, countBits(0b1011) is 3.
     */
    private static int countBits(int bits) {
        int count = 0;
        int mask = 1;
        while (mask != 0) {
            if ((bits & mask) != 0) {
                ++count;
            }
            mask <<= 1;
        }
        return count;
    }

    // Position of the index-th set bit, counting cyclically.
    private static int findBit(int bits, int index) {
        if (bits == 0 || index < 1) {
            return -1;
        }
        int bit = 0;
        // With bits 0b1010 and index 3, the scan counts bit 1, then bit 3, then wraps after bit 31
        // and stops on bit 1, returning 1.
        while ((bits & 1 << bit) == 0 || --index != 0) {
            bit = (bit + 1) % 32;
        }
        return bit;
    }

    private static int scaleTime(int ms) {
        // Converts milliseconds to units of 62.5 ms: 6000 becomes 96 and 1000 becomes 16.
        return ms * 16 / 1000;
    }

    private static void copyBytes(byte[] src, byte[] dst) {
        // The length of dst sets the copy size. A shorter src leaves the rest of dst filled with
        // zeros.
        for (int i = 0; i < dst.length; ++i) {
            dst[i] = i < src.length ? src[i] : 0;
        }
    }

    public static final void setPaused(boolean b) {
        // dirty2 is set only when endFlag goes from true to false.
        dirty2 |= endFlag && !b;
        endFlag = b;
    }

    private static void unloadGame() {
        Unit.resetAll();
        GameCanvas.evictSprite(74);
        animDefs = null;
        GameCanvas.clearGameLayer();
        GameCanvas.unloadBoss();
        GameCanvas.releaseLevelData();
        GameCanvas.clearBoss();
        GameCanvas.releaseSprites();
        // In game mode 3 the teardown also drops effectImages[5].
        if (gameMode == 3) {
            effectImages[5] = null;
        }
        dialogFrames = 0;
    }

    private static void clearEvents() {
        numEvents = 0;
    }

    // Bit 0x100 allows duplicates in the queue.
    public static final void queueEvent(int e) {
        if (numEvents >= 20) {
            return;
        }
        // Only the low 8 bits identify an event. Id 0 is ignored, and a full queue drops the event
        // without any signal.
        if ((e & 255) == 0) {
            return;
        }
        // An id already in the queue is rejected unless bit 0x100 is set. For example, 0x105 is
        // queued even when 5 is already present.
        if ((e & 256) == 0 && GameCanvas.hasEvent(e)) {
            return;
        }
        slotValues[numEvents] = e;
        ++numEvents;
    }

    private static boolean hasEvent(int e) {
        if (GameCanvas.findEvent(e) >= 0) {
            return true;
        }
        return false;
    }

    // Bit 0x200 keeps the event queued after it is consumed.
    public static final boolean consumeEvent(int e) {
        int index = GameCanvas.findEvent(e);
        if (index == -1) {
            return false;
        }
        // Only the first entry with a matching id is removed. An entry stored with bit 0x200
        // stays, so every consume of that id returns true.
        if ((slotValues[index] & 512) == 0) {
            GameCanvas.removeEvent(index);
        }
        return true;
    }

    private static int consumeAnyEvent(short[] values, int count) {
        // The array order sets priority. At most one event is consumed per call, and the result is
        // its position in values, or -1.
        for (int i = 0; i < count; ++i) {
            if (!GameCanvas.consumeEvent(values[i])) continue;
            return i;
        }
        return -1;
    }

    private static void drainEvent(int value) {
        // Repeats consumeEvent until no entry with that id is found, which also removes duplicates
        // queued with bit 0x100.
        while (GameCanvas.consumeEvent(value)) {
        }
    }

    private static int findEvent(int e) {
        // Flag bits in the argument are ignored; only the id byte is compared.
        int id = e & 255;
        int i = 0;
        while (i < numEvents) {
            if ((slotValues[i] & 255) == id) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    private static void removeEvent(int index) {
        // Later entries move down one slot, so the queue keeps its arrival order.
        --numEvents;
        int i = index;
        while (i < numEvents) {
            slotValues[i] = slotValues[i + 1];
            ++i;
        }
    }

    private static void initSpritePool() {
        // Creates the 60 Actor records once. Later frees and allocations reuse these objects.
        for (int i = 0; i < 60; ++i) {
            GameCanvas.actors[i] = new Actor();
        }
        actorCount = 0;
    }

    private static void clearSpritePool() {
        // Keeps the records but drops their sprite references and empties the pool.
        for (int i = 0; i < 60; ++i) {
            GameCanvas.actors[i].sprite = null;
        }
        actorCount = 0;
    }

    private static void markSpritesUnused() {
        for (int i = 0; i < 60; ++i) {
            // Every actor without the enabled bit 64 gets bit 8, including free slots at or above
            // actorCount.
            if ((actors[i].flags & 64) != 0) continue;
            actors[i].flags = (byte)(actors[i].flags | 8);
        }
    }

    /**
     * Takes the first free record after the live region, or returns null when all 60 are in use.
     * Every setter accepts null, so a failed allocation is harmless. Positional arguments: frame
     * becomes x, num becomes y, group becomes anim, stat becomes depth, script becomes playMode,
     * type becomes nextAnim, aid becomes nextMode and sid becomes endEvent.
     */
    public static final Actor allocSlot(Sprite o, int base, int frame, int num, int group, int stat, int script, boolean hit, boolean animation, int type, int aid, int sid) {
        if (actorCount >= 60) {
            return null;
        }
        Actor actor = actors[actorCount];
        ++actorCount;
        // Motion fields and flags are reset because records are reused from earlier actors.
        actor.rectX = 0;
        actor.rectY = 0;
        actor.rectWid = 0;
        actor.rectHig = 0;
        actor.ox = 0;
        actor.oy = 0;
        actor.tickEvent = 0;
        actor.timer = 0;
        actor.flags = 0;
        GameCanvas.configureActor(actor, o, base, frame, num, group, stat, script, hit, animation, type, aid, sid);
        return actor;
    }

    public static final Actor allocSlotSimple(Sprite o, int base, int frame, int num, int group, int stat, int script, boolean hit) {
        // Sets no animation flag, with nextAnim -1, nextMode -1 and timer 0.
        return GameCanvas.allocSlot(o, base, frame, num, group, stat, script, hit, false, -1, -1, 0);
    }

    private static void configureActor(Actor s, Sprite o, int base, int frame, int num, int group, int stat, int script, boolean hit, boolean animation, int type, int aid, int sid) {
        if (s == null) {
            return;
        }
        s.sprite = o;
        s.kind = (byte)base;
        s.x = (short)frame;
        s.y = (short)num;
        GameCanvas.setActorBase(s, group, 0);
        s.depth = (byte)stat;
        s.playMode = (byte)script;
        // Bits are ORed into the flags allocSlot cleared. Bit 64 is always set, so a new actor
        // starts enabled.
        s.flags = (byte)(s.flags | (hit ? 1 : 0));
        s.flags = (byte)(s.flags | (animation ? 2 : 0));
        s.flags = (byte)(s.flags | 64);
        s.nextAnim = (byte)type;
        s.nextMode = (byte)aid;
        s.endEvent = (short)sid;
    }

    private static void setActorFrame(Actor s, int num, int group) {
        GameCanvas.setActorFrame(s, num, group, true);
    }

    private static void setActorFrame(Actor s, int num, int group, boolean restart) {
        if (s == null) {
            return;
        }
        // With restart false and the same animation, the current frame offset is kept. The queued
        // animation is cleared in either case.
        if (restart || s.anim != num) {
            GameCanvas.setActorBase(s, num, 0);
        }
        s.playMode = (byte)group;
        s.nextAnim = -1;
        s.nextMode = 0;
        s.endEvent = 0;
    }

    private static boolean tryChangeActor(Actor s, int num) {
        if (s == null) {
            return false;
        }
        // Changes animation only for an actor in play mode 2 that is switching to a different
        // animation.
        if (s.anim != num && s.playMode == 2) {
            GameCanvas.setActorBase(s, num, 0);
            s.nextAnim = -1;
            s.nextMode = 0;
            s.endEvent = 0;
            return true;
        }
        return false;
    }

    private static void setActorEnabled(Actor s, boolean enabled) {
        if (s == null) {
            return;
        }
        if (enabled) {
            s.flags = (byte)(s.flags | 64);
        } else {
            s.flags = (byte)(s.flags & ~64);
        }
        // Bit 32 is set whether the actor is being enabled or disabled.
        s.flags = (byte)(s.flags | 32);
    }

    private static void setActorEndEvent(Actor s, int v) {
        if (s == null) {
            return;
        }
        s.endEvent = (short)v;
    }

    private static void setActorAnim(Actor s, int time, int max_time) {
        if (s == null) {
            return;
        }
        s.nextAnim = (byte)time;
        s.nextMode = (byte)max_time;
    }

    private static void setActorTickEvent(Actor s, int i) {
        if (s == null) {
            return;
        }
        s.tickEvent = (short)i;
    }

    private static void setActorState(Actor s, int num, int group, boolean hit, int time, int max_time, int timer) {
        if (s == null) {
            return;
        }
        GameCanvas.setActorBase(s, num, 0);
        s.playMode = (byte)group;
        // The hit bit can be set here but is never cleared. Bit 4 is cleared, undoing
        // markActorStatic.
        s.flags = (byte)(s.flags | (hit ? 1 : 0));
        s.nextAnim = (byte)time;
        s.nextMode = (byte)max_time;
        s.endEvent = (short)timer;
        s.flags = (byte)(s.flags & ~4);
    }

    private static void setActorBase(Actor s, int num, int frame) {
        if (s == null) {
            return;
        }
        s.anim = (byte)num;
        s.frame = (byte)frame;
        s.frameId = 0;
        if (s.sprite != null) {
            // The frame id is looked up from the sprite, or left at 0 when the actor has no
            // sprite.
            s.frameId = (byte)s.sprite.getAnimFrame(num, frame);
        }
        s.flags = (byte)(s.flags | 32);
    }

    private static void markActorDirty(Actor s) {
        if (s == null) {
            return;
        }
        s.flags = (byte)(s.flags | 8);
    }

    private static void markActorStatic(Actor s) {
        if (s == null) {
            return;
        }
        s.flags = (byte)(s.flags | 4);
    }

    private static void setActorPos(Actor s, int x, int y) {
        if (s == null) {
            return;
        }
        s.x = (short)x;
        s.y = (short)y;
    }

    private static void moveActor(Actor s, int dx, int dy) {
        if (s == null) {
            return;
        }
        // The sums are truncated to short, so positions wrap: 32767 + 1 becomes -32768.
        s.x = (short)(s.x + (short)dx);
        s.y = (short)(s.y + (short)dy);
    }

    private static void setActorKind(Actor s, int type) {
        if (s == null) {
            return;
        }
        s.kind = (byte)type;
    }

    private static void releaseSprite(int i) {
        // Swap-remove: the last live actor moves into slot i. For example, with 5 live actors,
        // releasing slot 1 moves actors[4] into slot 1 and leaves 4 live. i must be below
        // actorCount, and a loop over actors must look at slot i again after a release.
        if (actorCount > 0) {
            --actorCount;
            Actor a = actors[i];
            actors[i] = actors[actorCount];
            actors[actorCount] = a;
            a.sprite = null;
        }
    }

    /*
     * Runs the shared canvas state and the group logic of a grid playfield. Up to five slots each hold
     * up to 180 units placed on a six-neighbour grid at offsets from a leader unit. Units join through
     * attachNextTo and addSprite, which link neighbours through members and Unit.opposite. updateSlots
     * runs each tick: it steers each leader toward a target with a damped velocity, pushes the group
     * after a set number of additions, and breaks the group up once every unit has a pending action.
     * removeSprite, clearSlot and flushSlot detach units and pass them to Unit.queueAction; initSlots
     * must run first because every slot method reads slots[i] directly.
     */

    /**
     * Advances the animation of one actor by a frame tick.
     */
    private static void updateAnchorPosition(Actor anchor) {
        if (anchor == null) {
            return;
        }
        // Flag bits used here: 4 holds the last frame, 8 stops the actor, 0x10 marks it for
        // release in updateActors, and 0x20 records a frame change that applyActorOffsets later
        // clears.
        if ((anchor.flags & 4) == 0) {
            boolean stopped = (anchor.flags & 8) != 0;
            if (stopped) {
                anchor.flags |= 0x10;
            }
            Sprite sprite;
            if ((sprite = anchor.sprite) != null && !stopped) {
                // The loop makes exactly one step per call, because steps drops to zero after the
                // first pass.
                int steps = 1;
                while (steps > 0) {
                    byte timer = (byte) (anchor.timer - 1);
                    anchor.timer = timer;
                    if (timer <= 0) {
                        int nextFrame = anchor.frame + 1;
                        byte seq = anchor.anim;
                        int frameCount = sprite.frameCount(seq);
                        anchor.flags |= 0x20;
                        if (nextFrame >= frameCount) {
                            // stat picks what happens at the end of a sequence: 1 switches to a
                            // queued sequence, or stops if none is queued; 2 loops from frame 0; 3
                            // holds the last frame. Every ending except the queued switch posts
                            // endEvent.
                            switch (anchor.playMode) {
                                case 1:
                                    if (anchor.nextAnim != -1) {
                                        byte next = anchor.anim = anchor.nextAnim;
                                        anchor.playMode = anchor.nextMode;
                                        anchor.nextAnim = -1;
                                        nextFrame = 0;
                                        anchor.timer = (byte) sprite.frameDuration(next, 0);
                                        break;
                                    }
                                    anchor.flags |= 8;
                                    postEvent(anchor.endEvent);
                                    break;
                                case 2:
                                    nextFrame = 0;
                                    anchor.timer = (byte) sprite.frameDuration(seq, 0);
                                    postEvent(anchor.endEvent);
                                    break;
                                case 3:
                                    nextFrame = frameCount - 1;
                                    anchor.timer = (byte) sprite.frameDuration(seq, nextFrame);
                                    anchor.flags |= 4;
                                    postEvent(anchor.endEvent);
                                    break;
                                default:
                                    break;
                            }
                            anchor.frame = (byte) nextFrame;
                        } else {
                            // trigger flags of the frame
                            byte trigger;
                            // frameData holds 5 bytes per frame, and byte 4 carries trigger bits:
                            // 0x10 posts tickEvent and 0x20 posts stepEvent when the frame is
                            // entered.
                            if (((trigger = sprite.frameData[(sprite.animStart[seq] + nextFrame) * 5 + 4]) & 0x10) != 0) {
                                postEvent(anchor.tickEvent);
                            }
                            if ((trigger & 0x20) != 0) {
                                postEvent(anchor.stepEvent);
                            }
                            anchor.frame = (byte) nextFrame;
                            anchor.timer = (byte) sprite.frameDuration(seq, nextFrame);
                        }
                    }
                    if (--steps > 0 && (anchor.flags & 0xc) != 0) {
                        steps = 0;
                    }
                }
            }
        }
    }

    private static void updateAllActors() {
        updateActors(-1);
    }

    /**
     * The first pass releases actors flagged 0x10 and checks the same index again instead of
     * advancing; the second pass animates all actors, or only those whose aid matches when id is
     * not -1.
     */
    private static void updateActors(int id) {
        int i = 0;
        while (i < actorCount) {
            if ((actors[i].flags & 0x10) != 0) {
                releaseSprite(i);
                continue;
            }
            i++;
        }
        for (i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (id == -1 || id == actor.depth) {
                updateAnchorPosition(actor);
            }
        }
    }

    private static void applyAllOffsets() {
        applyActorOffsets(-1);
    }

    /**
     * Calls fillRectClipped on an actor's last drawn rectangle when its frame changed, it moved
     * since it was drawn, or it is stopped. It then clears the frame-changed bit for every
     * matching actor.
     */
    private static void applyActorOffsets(int id) {
        int i;
        for (i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (id == -1 || id == actor.depth) {
                short wid;
                if ((actor.flags & 1) != 0 && (wid = actor.rectWid) > 0) {
                    short lx, ly;
                    lx = actor.rectX;
                    ly = actor.rectY;
                    byte flg;
                    flg = actor.flags;
                    if ((flg & 32) != 0 || actor.y != actor.oy || actor.x != actor.ox || (flg & 8) != 0) {
                        fillRectClipped(lx, ly, wid, actor.rectHig, (actor.flags & 2) != 0);
                    }
                }
                actor.flags &= ~32;
            }
        }
    }

    private static void refreshGroup(int id) {
        refreshActors(id, true);
    }

    /**
     * Draws the visible, not stopped actors of one group, swapping in the actor's animId as the
     * palette only for the draw. ox and oy keep the drawn position so applyActorOffsets can detect
     * movement. Example: rectBuf[0] of -2560 gives a left edge 10 pixels left of x.
     */
    private static void refreshActors(int id, boolean clip) {
        if (clip)
            setClipToGame();
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (actor.depth == id) {
                Sprite areg;
                if ((areg = actor.sprite) != null && (actor.flags & 8) == 0 && (actor.flags & 0x40) != 0) {
                    int tmpi;
                    byte tmpb;
                    tmpb = actor.kind;
                    tmpi = areg.paletteIndex;
                    areg.paletteIndex = tmpb;
                    areg.drawAnimFrame(graphics, actor.anim, actor.frame, actor.x, actor.y, 0, 0, 0);
                    if (tmpb != tmpi)
                        areg.paletteIndex = tmpi;
                    actor.ox = actor.x;
                    actor.oy = actor.y;
                    areg.getFrameRect(rectBuf, actor.anim, actor.frame, 0, 0, 0, 0, 0);
                    actor.rectX = (short) (actor.x + (rectBuf[0] >> 8));
                    actor.rectY = (short) (actor.y + (rectBuf[1] >> 8));
                    actor.rectWid = (short) (rectBuf[2] - rectBuf[0] >> 8);
                    actor.rectHig = (short) (rectBuf[3] - rectBuf[1] >> 8);
                } else {
                    actor.rectX = 0;
                    actor.rectY = 0;
                    actor.rectWid = 0;
                    actor.rectHig = 0;
                }
            }
        }
    }

    private static void refreshAllGroups() {
        // Groups run from 3 down to 0, so group 0 is drawn last and ends up on top.
        int i = 4;
        for (; i > 0; i--)
            refreshGroup(i - 1);
    }

    public static final void initSlots() {
        for (int i = 0; i < 5; i++) {
            if (slots[i] == null) {
                slots[i] = new Slot();
                slots[i].units = new Unit[180];
            }
        }
        resetSlots();
        if (mode != 3 && gameMode != 3) {
            animDefs = loadSpriteWithFrame(74, fld_anim);
        }
    }

    // Depth thresholds of the playfield in 16.16 fixed point
    private static void computeSpeedTiers() {
        // Subtraction binds before the shift. Example with levelParams[0] = 40: columns is 228 px,
        // the tiers fall at 97, 154, 211 and 245.2 px, and angleStep is 40 px, all in 16.16.
        columns = 268 - levelParams[0] << 16;
        listLeft = (levelParams[0] << 16) + columns * 25 / 100;
        layer = (levelParams[0] << 16) + columns * 50 / 100;
        speedTier3 = (levelParams[0] << 16) + columns * 75 / 100;
        listBottom = (levelParams[0] << 16) + columns * 90 / 100;
        angleStep = levelParams[0] << 16;
    }

    public static final void resetSlots() {
        for (int i = 0; i < 5; i++)
            releaseSlotRecord(i, true);
        for (int i = 0; i < 3; i++) {
            slideList[i] = null;
        }
        activeWeight = 0;
    }

    /**
     * A slot counts as free when it holds no units; returns -1 when all five are in use.
     */
    private static int findFreeSlot() {
        for (int i = 0; i < 5; i++) {
            if (slots[i].unitCount == 0)
                return i;
        }
        return -1;
    }

    /**
     * Removes the slot's units from activeWeight and resets every field. An immediate release
     * stops and releases the actor (markActorDirty); otherwise the actor plays animation 5 once and, in
     * mode 1, is kept in slideList.
     */
    private static void releaseSlotRecord(int index, boolean immediate) {
        Slot slotRef = slots[index];
        activeWeight -= slotRef.unitCount;
        if (slotRef.hasActor) {
            slotsReleased++;
            if (immediate)
                markActorDirty(slotRef.actor);
            else {
                setActorFrame(slotRef.actor, 5, 1);
                if (mode == 1) {
                    slideList[index] = slotRef.actor;
                }
            }
        }
        slotRef.hasActor = false;
        for (int i = 0; i < 180; i++)
            slotRef.units[i] = null;
        slotRef.unitCount = 0;
        slotRef.prevUnitCount = 0;
        slotRef.leader = null;
        slotRef.pendingCount = 0;
        slotRef.totalAdded = 0;
        slotRef.addCount = 0;
        slotRef.prevAddCount = 0;
        slotRef.targetX = 0;
        slotRef.targetY = 0;
        slotRef.velX = 0;
        slotRef.velY = 0;
        slotRef.actor = null;
        slotRef.pose = 0;
        slotRef.pushDown = false;
        slotRef.pushUp = false;
        slotRef.fixedDy = 0;
        slotRef.minX = 0;
        slotRef.maxX = 0;
        slotRef.minY = 0;
        slotRef.maxY = 0;
        slotRef.clipX = 0;
        slotRef.clipY = 0;
        slotRef.clipW = 0;
        slotRef.clipH = 0;
    }

    public static final void updateSlots() {
        for (int i = 0; i < 5; i++) {
            Slot sp = slots[i];
            if (sp.unitCount > 0) {
                Unit cur;
                if ((cur = sp.leader) != null) {
                    // Converts the group's 16.16 bounds around the leader into a pixel clip
                    // rectangle, padded 9 px on each side and widened by 20 px to cover a unit's
                    // size.
                    sp.clipX = (cur.fixedX + sp.minX >> 16) - 9;
                    sp.clipY = (cur.fixedY + sp.minY >> 16) - 9;
                    sp.clipW = (sp.maxX - sp.minX >> 16) + 19 + 1;
                    sp.clipH = (sp.maxY - sp.minY >> 16) + 19 + 1;
                    int sy, fY1, fY2, fY3, fY4;
                    // speeds depend on how deep the group already is
                    sy = sp.maxY + cur.fixedY + 589824;
                    if (sy < listLeft) {
                        fY1 = 327680;
                        fY2 = 1966080;
                    } else if (sy < layer) {
                        fY1 = 262144;
                        fY2 = 1310720;
                    } else if (sy < speedTier3) {
                        fY1 = 196608;
                        fY2 = 983040;
                    } else {
                        fY1 = 131072;
                        fY2 = 327680;
                    }
                    // The leader's top minus 9 px picks fY3 and fY4, the push-up distance, and
                    // these grow the deeper the group sits.
                    sy = cur.fixedY - 589824;
                    if (sy < listLeft) {
                        fY3 = 131072;
                        fY4 = 327680;
                    } else if (sy < layer) {
                        fY3 = 131072;
                        fY4 = 983040;
                    } else if (sy < speedTier3) {
                        fY3 = 196608;
                        fY4 = 1310720;
                    } else {
                        fY3 = 262144;
                        fY4 = 1966080;
                    }
                    int dx;
                    dx = sp.unitCount - sp.prevUnitCount;
                    sp.targetY += dx * ((dx > 0) ? fY1 : fY3);
                    // The target may never rise above the playfield top edge.
                    if (sp.targetY < angleStep)
                        sp.targetY = angleStep;
                    // Spring step: the velocity gains 5 % of the distance to the target, is damped
                    // to 80 % (90 % for y) and is clamped to ±0.5 px per tick. Example: a 10 px
                    // gap gives 32768, damped to 26214, about 0.4 px.
                    int nx = sp.velX;
                    nx += (sp.targetX - cur.fixedX) * 5 / 100;
                    nx = nx * 80 / 100;
                    if (nx > 32768)
                        nx = 32768;
                    else if (nx < -32768)
                        nx = -32768;
                    sp.velX = nx;
                    int ny = sp.velY;
                    ny += (sp.targetY - cur.fixedY) * 5 / 100;
                    ny = ny * 90 / 100;
                    if (ny > 32768)
                        ny = 32768;
                    else if (ny < -32768)
                        ny = -32768;
                    sp.velY = ny;
                    // In modes 2 and 3 the velocities are still computed but the leader does not
                    // move.
                    if ((mode != 2) && (mode != 3)) {
                        cur.fixedX += nx;
                        if (sp.fixedDy == 0)
                            cur.fixedY += ny;
                        else
                            cur.fixedY += sp.fixedDy;
                    }
                    // When the group's extent would cross Unit.cmin_ix or cmax_ix, the target is
                    // moved back so the whole group stays inside.
                    if (cur.fixedX + sp.maxX > Unit.maxXFixed && sp.targetX > cur.fixedX)
                        sp.targetX = Unit.maxXFixed - sp.maxX;
                    if (cur.fixedX + sp.minX < Unit.minXFixed && sp.targetX < cur.fixedX)
                        sp.targetX = Unit.minXFixed - sp.minX;
                    setActorPos(sp.actor, cur.fixedX >> 16, cur.fixedY >> 16);
                    short added = sp.addCount;
                    // Runs only on ticks where units were added. Every period-th addition pushes
                    // the group, and the three additions before it show poses 1, 2 and 3. Example
                    // with period 8: addCount 5 gives pose 1, 6 gives 2, 7 gives 3, and 8 pushes.
                    if (sp.fixedDy == 0 && sp.addCount != sp.prevAddCount) {
                        int period = levelParams[1];
                        if (added % period == 0)
                            sp.pushDown = true;
                        else if (sp.actor != null) {
                            // warning pose before the next push
                            int pose = 0;
                            if ((added + 1) % period == 0)
                                pose = 3;
                            else if ((added + 2) % period == 0)
                                pose = 2;
                            else if ((added + 3) % period == 0)
                                pose = 1;
                            sp.pose = pose;
                            if (sp.actor.anim != pose)
                                sp.actor.playMode = 1;
                            setActorAnim(sp.actor, pose, 2);
                        }
                    }
                    if (sp.pushDown) {
                        if (sp.fixedDy == 0) {
                            moveGroup(i, 0, fY2);
                            setActorFrame(sp.actor, 4, 1);
                            sp.pose = 0;
                            setActorAnim(sp.actor, sp.pose, 2);
                        }
                        sp.pushDown = false;
                    }
                    if (sp.pushUp) {
                        if (sp.fixedDy == 0) {
                            moveGroup(i, 0, -fY4);
                            setActorFrame(sp.actor, 8, 1);
                            sp.pose = 0;
                            setActorAnim(sp.actor, sp.pose, 2);
                        }
                        sp.pushUp = false;
                    }
                    // Once every unit in the group has a pending action, the group is broken up.
                    if (sp.unitCount == sp.pendingCount)
                        flushSlot(i);
                }
                // Snapshot that the next tick compares against to find units gained and additions
                // made.
                sp.prevUnitCount = sp.unitCount;
                sp.prevAddCount = sp.addCount;
            }
        }
    }

    public static final void attachNextTo(Unit us, Unit neighbor, int direction) {
        // The new unit's offset is the neighbour's offset plus the direction's column and row
        // step.
        int unitRow = neighbor.formationX + Unit.getCos(direction);
        int unitSlt = neighbor.formationY + Unit.getSin(direction);
        addSprite(us, neighbor.groupIndex, unitRow, unitSlt);
    }

    /**
     * Skips null units and negative slot ids. The first unit, or one already flagged 0x8000 or
     * placed at offset 0,0, becomes the leader and resets the bounds; any other unit widens the
     * bounds. Example: column 1, row 1 lies 3 × 9.5 = 28.5 px across and about 16.45 px up.
     */
    public static final void addSprite(Unit us, int uportid, int unitRow, int unitSlt) {
        if (us != null && uportid >= 0) {
            activeWeight++;
            Slot sp = slots[uportid];
            sp.totalAdded++;
            sp.addCount++;
            if (!sp.hasActor) {
                sp.hasActor = true;
                if (mode != 3) {
                    sp.actor = allocSlot(animDefs, fld_anim, 0, 0, sp.pose, 2, 2, true,
                            false, -1, -1, 0);
                }
            }
            sp.units[sp.unitCount] = us;
            sp.unitCount++;
            if (us.hasPendingAction())
                sp.pendingCount++;
            if ((us.flags & 0x8000) == 0 && ((unitRow != 0) || (unitSlt != 0))) {
                int rx = ((unitRow << 1) + unitSlt) * 1245184 / 2;
                int ry = -unitSlt * 19 * 56755;
                if (rx < sp.minX)
                    sp.minX = rx;
                else if (rx > sp.maxX)
                    sp.maxX = rx;
                if (ry < sp.minY)
                    sp.minY = ry;
                else if (ry > sp.maxY)
                    sp.maxY = ry;
            } else {
                // the first unit becomes the group leader
                sp.leader = us;
                us.flags |= 0x8000;
                sp.targetX = us.fixedX;
                sp.targetY = us.fixedY;
                sp.minX = 0;
                sp.maxX = 0;
                sp.minY = 0;
                sp.maxY = 0;
            }
            us.groupIndex = (byte) uportid;
            us.formationX = (byte) unitRow;
            us.formationY = (byte) unitSlt;
            short n = sp.unitCount;
            // Links the new unit both ways with every unit one step away, so members stays
            // symmetric.
            for (int i = 0; i < n; i++) {
                Unit uti = sp.units[i];
                int uir = uti.formationX - unitRow;
                int uis = uti.formationY - unitSlt;
                int dir;
                if (uir >= -1 && uir <= 1 && uis >= -1 && uis <= 1 && (dir = Unit.getDirection(uir, uis)) != -1) {
                    us.members[dir] = uti;
                    uti.members[Unit.slotOpposite[dir]] = us;
                }
            }
            us.velX = 0;
            us.velY = 0;
            us.snapToGroup();
        }
    }

    /**
     * Scatters the units outward at 1/16 of their offset from the leader, gives each a random
     * action delay from randomRange(2, 8), releases the slot with its animation, and calls
     * tickRemaining. Awards 200 points outside mode 3.
     */
    public static final void flushSlot(int a) {
        Slot sp = slots[a];
        Unit cur = sp.leader, a2;
        if (cur == null)
            return;
        if (mode != 3)
            addScore(200);
        int cx = cur.fixedX;
        int cy = cur.fixedY;
        short n = sp.unitCount;
        for (int i = 0; i < n; i++) {
            if ((a2 = sp.units[i]) == null)
                continue;
            a2.groupIndex = -2;
            a2.clearMembers();
            a2.velX = a2.fixedX - cx >> 4;
            a2.velY = a2.fixedY - cy >> 4;
            a2.flags |= 0x100000;
            Unit.queueAction(a2, randomRange(2, 8), false);
        }
        releaseSlotRecord(a, false);
        tickRemaining();
    }

    private static void flushAllSlots() {
        for (int i = 0; i < 5; i++)
            flushSlot(i);
    }

    /**
     * Units with a negative groupId are ignored. Removing a non-leader pushes it outward and moves
     * the last unit into its place, so unit order is not kept. Removing the leader flushes the
     * whole slot.
     */
    public static final void removeSprite(Unit v) {
        int group;
        if ((group = v.groupIndex) < 0)
            return;
        Slot sp = slots[group];
        if (v.hasPendingAction())
            sp.pendingCount--;
        if ((v.flags & 0x8000) == 0) {
            activeWeight--;
            Unit cur = sp.leader;
            int cx = v.fixedX - cur.fixedX >> 4;
            int cy = v.fixedY - cur.fixedY >> 4;
            v.velX += cx;
            v.velY += cy;
            v.flags |= 0x100000;
            short n = sp.unitCount;
            for (int i = 0; i < n; i++)
                if (sp.units[i] == v) {
                    sp.units[i] = sp.units[n - 1];
                    sp.units[n - 1] = null;
                    sp.unitCount--;
                    break;
                }
            // recompute the bounds of the remaining units
            int minX = 0, maxX = 0, minY = 0, maxY = 0;
            n = sp.unitCount;
            Unit u;
            for (int i = 0; i < n; i++) {
                u = sp.units[i];
                int x = (u.formationX << 1) + u.formationY, y = -u.formationY;
                if (x < minX)
                    minX = x;
                else if (x > maxX)
                    maxX = x;
                if (y < minY)
                    minY = y;
                else if (y > maxY)
                    maxY = y;
            }
            sp.minX = minX * 1245184 / 2;
            sp.maxX = maxX * 1245184 / 2;
            sp.minY = minY * 19 * 56755;
            sp.maxY = maxY * 19 * 56755;
        } else
            flushSlot(group);
        v.groupIndex = -2;
        v.clearMembers();
        Unit.queueAction(v, randomRange(2, 8), false);
    }

    /**
     * Marks every unit reachable from the leader with 0x10000 and removes the rest, scoring 200
     * for each removed unit with a negative delay. The index is not advanced because the swap
     * removal puts a new unit at i; the leader is always marked, so it is never removed here.
     */
    public static final void clearSlot(int keeper) {
        Slot slot = slots[keeper];
        Unit.clearMarks();
        Unit leader;
        if ((leader = slot.leader) != null) {
            countGroup(leader, 0);
            int i = 0;
            while (i < slot.unitCount) {
                Unit unit;
                if ((unit = slot.units[i]).groupIndex == keeper && (unit.flags & 0x10000) == 0) {
                    if (unit.delay < 0) {
                        addScore(200);
                        bonusMultiplier++;
                    }
                    removeSprite(unit);
                    continue;
                }
                i++;
            }
        }
    }

    // Count occupied slots
    public static final int countActiveSlots() {
        int a = 0;
        for (int i = 0; i < 5; i++)
            if (slots[i].unitCount > 0)
                a += 1;
        return a;
    }

    public static final void nudgeSlot(int groupId, int dx, int dy, int dvx, int dvy) {
        // Modes 2 and 3 ignore nudges; modes 1 and 5 take only the vertical part. actorVisible and
        // actorSolid report the horizontal direction before either check.
        if ((mode == 2) || (mode == 3))
            return;
        actorVisible = (dx < 0);
        actorSolid = (dx > 0);
        Slot sp = slots[groupId];
        sp.targetY += dy;
        sp.velY += dvy;
        if ((mode == 1) || (mode == 5))
            return;
        sp.targetX += dx;
        sp.velX += dvx;
        if (dx > 0) {
            setActorFrame(sp.actor, 6, 1);
            setActorAnim(sp.actor, sp.pose, 2);
        } else if (dx < 0) {
            setActorFrame(sp.actor, 7, 1);
            setActorAnim(sp.actor, sp.pose, 2);
        }
    }

    private static void moveGroup(int groupId, int dx, int dy) {
        nudgeSlot(groupId, dx, dy, 0, 0);
    }

    /**
     * Depth-first count that includes u itself. It marks visited units with 0x10000 and skips
     * neighbours that carry 0x10000 or 0x20000. Rule 0 follows every such neighbour; rule 1
     * follows only units of the same type where neither side matchesDirection toward the other.
     * Marks are not cleared here, so callers clear them first, as clearSlot does with
     * Unit.clearMarks.
     */
    private static int countConnected(Unit u, int rule, int off) {
        u.flags |= 0x10000;
        u.visitOrder = bubbleNum;
        bubbleNum += 1;
        int j;
        Unit u1;
        Unit[] members = u.members;
        int bio = 1;
        for (j = 0; j < 6; j++) {
            if ((u1 = members[j]) == null)
                continue;
            if ((u1.flags & 0x30000) != 0)
                continue;
            switch (rule) {
                case 0:
                    if ((u1.flags & 0x20000) != 0)
                        break;
                    bio += countConnected(u1, 0, off + 1);
                    break;
                case 1:
                    // Same type, not blocked in this direction
                    if (u1.type != u.type)
                        break;
                    if (u1.matchesDirection(Unit.slotOpposite[j])
                            || u.matchesDirection(j))
                        break;
                    bio += countConnected(u1, 1, off + 1);
                    break;
                default:
                    break;
            }
        }
        return bio;
    }

    /**
     * Resets the visit counter so visitOrder starts at 0 for each search.
     */
    public static final int countGroup(Unit u, int type) {
        bubbleNum = 0;
        return countConnected(u, type, 0);
    }

    public static final void drawSlots() {
        for (int i = 0; i < 5; i++) {
            Slot sp = slots[i];
            if (sp.unitCount > 0)
                clipToRect(sp.clipX, sp.clipY, sp.clipW, sp.clipH);
        }
    }

    /**
     * Positions, targets, velocities and min/max bounds are 16.16 fixed point, with the bounds
     * relative to the leader; the clip fields are pixels.
     */
    static final class Slot {
        boolean hasActor;
        Unit[] units;
        short unitCount;
        short prevUnitCount;
        Unit leader;
        short pendingCount; // units with a pending action
        short totalAdded;
        short addCount;
        short prevAddCount;
        int targetX;
        int targetY;
        int velX;
        int velY;
        Actor actor;
        int pose;
        int fixedDy; // when non-zero, replaces the vertical speed
        boolean pushDown;
        boolean pushUp;
        int minX;
        int maxX;
        int minY;
        int maxY;
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        int size;
        int remaining;
        int cleared;
        int lost;
        boolean alerted;
        Unit touchedUnit;
        int behavior;
        int speed;
        int state;
        int capacity;
        int hits;
        int moves;
    }

    /*
     * Runs the launcher side of a ball-shooting game and keeps its state in static fields shared by
     * every method. resolveClusters pushes apart the groups of units held in five slots when they
     * touch. A queue of condition-gated events fires when the state bits built by updateStateFlags
     * match. updateGame is called once per frame: it turns held keys into an aim angle and steps a
     * phase machine in animTotal that fires a unit, promotes the next shot type, and slides the
     * preview actors into place. initAimArrow must run before initLauncher, because the launcher reads
     * aiDelay, activeSprite and the arrow sprite that it sets up.
     */

   // Collects pending collisions between slots, separates touching
   // pairs, and returns whether any collision was resolved this frame.
   public static final boolean resolveClusters()
   {
      int activeCount;
      // Fewer than two active slots leaves no pair to test.
      if ( ( activeCount = countActiveSlots() ) < 2 )
      {
         return false;
      }
      // The grid is only ever ORed, so it has to be cleared first.
      for ( int i1 = 0; i1 < 5; i1++ )
      {
         for ( int i2 = 0; i2 < 5; i2++ )
         {
            collisionGrid[i1][i2] = 0;
         }
      }
      // Pre-decrement makes the outer loop visit slots 4..1 and the inner loop visit lower indices
      // only, so each unordered pair is tested exactly once.
      int i1 = 5;
      // Padding added to every side of both bounding boxes (589824 is 9 << 16).
      int i2 = 589824;
      int i3 = 0;
      // First pass: bit 1 marks overlapping bounds, bits 2 and 4 mark a
      // slot reaching into the area above another slot's anchor.
      while ( --i1 > 0 )
      {
         Slot slot1;
         if ( ( slot1 = slots[i1] ).unitCount > 0 )
         {
            Unit unit1 = slot1.leader;
            int i4 = i1;
            // World bounds are the slot's relative extents plus its anchor unit's position.
            int i5 = slot1.minX + unit1.fixedX - i2;
            int i6 = slot1.maxX + unit1.fixedX + i2;
            int i7 = slot1.minY + unit1.fixedY - i2;
            int i8 = slot1.maxY + unit1.fixedY + i2;
            while ( --i4 >= 0 )
            {
               Slot slot2;
               if ( ( slot2 = slots[i4] ).unitCount > 0 && collisionGrid[i1][i4] == 0 )
               {
                  Unit unit2 = slot2.leader;
                  int i9 = slot2.minX + unit2.fixedX - i2;
                  int i10 = slot2.maxX + unit2.fixedX + i2;
                  int i11 = slot2.minY + unit2.fixedY - i2;
                  int i12 = slot2.maxY + unit2.fixedY + i2;
                  if ( overlaps( i5, i6, i7, i8, i9, i10, i11, i12 ) )
                  {
                     collisionGrid[i1][i4] |= 1;
                     collisionGrid[i1][i1] |= 1;
                     collisionGrid[i4][i1] |= 1;
                     collisionGrid[i4][i4] |= 1;
                     i3++;
                  }
                  // The anchor zone is a box 786432 to each side of the anchor unit, spanning from
                  // 2621440 less than its fixedY up to fixedY itself.
                  if ( overlaps( unit1.fixedX - 786432, unit1.fixedX + 786432,
                        unit1.fixedY - 2621440, unit1.fixedY, i9, i10, i11, i12 ) )
                  {
                     collisionGrid[i1][i4] |= 4;
                     collisionGrid[i1][i1] |= 4;
                     collisionGrid[i4][i1] |= 2;
                     collisionGrid[i4][i4] |= 2;
                     i3++;
                  }
                  if ( overlaps( unit2.fixedX - 786432, unit2.fixedX + 786432,
                        unit2.fixedY - 2621440, unit2.fixedY, i5, i6, i7, i8 ) )
                  {
                     collisionGrid[i1][i4] |= 2;
                     collisionGrid[i1][i1] |= 2;
                     collisionGrid[i4][i1] |= 4;
                     collisionGrid[i4][i4] |= 4;
                     i3++;
                  }
               }
            }
         }
      }
      // i3 counts every flagged relation, so zero means no pass-two work.
      if ( i3 <= 0 )
      {
         return false;
      }
      // Second pass: find the touching units of each marked pair and push the slots apart.
      int i4 = 5;
      int i5 = 0;
      while ( --i4 > 0 )
      {
         Slot slot1;
         if ( ( slot1 = slots[i4] ).unitCount > 0 && collisionGrid[i4][i4] != 0 )
         {
            Unit unit1;
            // This is slot1's anchor zone widened once more by the same padding.
            int i6 = ( unit1 = slot1.leader ).fixedX - 786432 - 589824;
            int i7 = unit1.fixedY - 2621440 - 589824;
            int i8 = unit1.fixedX + 786432 + 589824;
            int i9 = unit1.fixedY;
            int i10 = i4;
            while ( --i10 >= 0 )
            {
               Slot slot2 = slots[i10];
               byte b1 = collisionGrid[i4][i10];
               byte b2 = collisionGrid[i10][i4];
               if ( slot2.unitCount > 0 && b1 != 0 )
               {
                  // i11 is set when slot2 reaches into slot1's zone, i12 when slot1 reaches into
                  // slot2's zone, and i13 when the padded bounds overlap.
                  int i11 = ( b1 & 4 ) > 0 ? 1 : 0;
                  int i12 = ( b2 & 4 ) > 0 ? 1 : 0;
                  int i13 = ( b1 & 1 ) > 0 ? 1 : 0;
                  int i14 = 0;
                  Unit[] units1 = slot1.units;
                  Unit[] units2 = slot2.units;
                  Unit unit2;
                  int i15 = ( unit2 = slot2.leader ).fixedX - 786432 - 589824;
                  int i16 = unit2.fixedY - 2621440 - 589824;
                  int i17 = unit2.fixedX + 786432 + 589824;
                  int i18 = unit2.fixedY;
                  // i14 stops both loops at the first contact, so each pair is separated at most
                  // once per call.
                  for ( int i19 = slot1.unitCount - 1; i19 >= 0 && i14 == 0; i19-- )
                  {
                     Unit ball1 = units1[i19];
                     // A ball of slot1 lying inside slot2's widened anchor zone pushes the slots
                     // apart along the line from the ball to slot2's anchor.
                     if ( i12 != 0 && ball1.fixedX >= i15 && ball1.fixedX <= i17
                        && ball1.fixedY >= i16 && ball1.fixedY <= i18 )
                     {
                        // Bit 22 is set on every ball involved in a contact.
                        ball1.flags |= 1 << 22;
                        i5++;
                        i14 = 1;
                        separateBalls( i4, i10,
                           unit2.fixedX - ball1.fixedX,
                           unit2.fixedY - ball1.fixedY );
                     }
                     for ( int i20 = slot2.unitCount - 1; i20 >= 0 && i14 == 0; i20-- )
                     {
                        Unit ball2 = units2[i20];
                        if ( i11 != 0 && ball2.fixedX >= i6 && ball2.fixedX <= i8
                           && ball2.fixedY >= i7 && ball2.fixedY <= i9 )
                        {
                           ball2.flags |= 1 << 22;
                           i5++;
                           i14 = 1;
                           separateBalls( i4, i10,
                              ball2.fixedX - unit1.fixedX,
                              ball2.fixedY - unit1.fixedY );
                        }
                        // Ball-to-ball contact needs the bounds-overlap bit, a distance under
                        // 1638400, and each axis within 1310720.
                        if ( i13 != 0 && Unit.distanceBetween( ball1, ball2 ) < 1638400
                           && ball2.fixedX >= ball1.fixedX - 1310720
                           && ball2.fixedX <= ball1.fixedX + 1310720
                           && ball2.fixedY >= ball1.fixedY - 1310720
                           && ball2.fixedY <= ball1.fixedY + 1310720 )
                        {
                           ball1.flags |= 1 << 22;
                           ball2.flags |= 1 << 22;
                           i5++;
                           i14 = 1;
                           separateBalls( i4, i10,
                              ball2.fixedX - ball1.fixedX,
                              ball2.fixedY - ball1.fixedY );
                        }
                     }
                  }
               }
            }
         }
      }
      // Returns true only if at least one separateBalls call happened.
      if ( i5 > 0 )
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Inclusive interval test on both axes, so boxes that only share an edge count: [0,10] and
    * [10,20] overlap because 10 >= 10.
    */
   private static boolean overlaps( int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8 )
   {
      if ( i2 >= i5 && i1 <= i6 && i4 >= i7 && i3 <= i8 )
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   // Stops both slots and moves them two steps apart along the given direction.
   private static void separateBalls( int i1, int i2, int i3, int i4 )
   {
      // (i3, i4) points from slot i1 toward slot i2. The cosine drives X and the sine drives Y,
      // and each is doubled into the push distance.
      int angle;
      int i5 = sin( angle = atan2( i4, i3 ) );
      int i6 = cos( angle );
      int i7 = i6 << 1;
      int i8 = i5 << 1;
      Slot slot1;
      ( slot1 = slots[i1] ).leader.velX = 0;
      slot1.leader.velY = 0;
      moveGroup( i1, slot1.leader.fixedX - slot1.targetX - i7,
         slot1.leader.fixedY - slot1.targetY - i8 );
      Slot slot2;
      ( slot2 = slots[i2] ).leader.velX = 0;
      slot2.leader.velY = 0;
      moveGroup( i2, slot2.leader.fixedX - slot2.targetX + i7,
         slot2.leader.fixedY - slot2.targetY + i8 );
   }

   /**
    * Returns the first active slot, lowest index first, whose point 2621440 less than its anchor Y
    * lies within Manhattan distance 1310720 of (i1, i2), and stores its index in doorState.
    */
   public static final boolean hitBall( int i1, int i2 )
   {
      for ( int i3 = 0; i3 < 5; i3++ )
      {
         Slot slot;
         if ( ( slot = slots[i3] ).unitCount > 0 )
         {
            Unit unit = slot.leader;
            if ( Unit.manhattan(
                  i1, i2, unit.fixedX,
                  unit.fixedY - 2621440 ) < 1310720 )
            {
               doorState = i3;
               return true;
            }
         }
      }
      return false;
   }

   private static void resetQueue()
   {
      aiCounter = 0;
      // With aiMode at -1, the next updateStateFlags sees every bit that is now clear as having
      // fallen, since (aiCounter ^ aiMode) & aiCounter reduces to ~aiMode.
      aiMode = -1;
      aiLevel = 0;
      aiTarget = 0;
      // The queue positions start as the identity map onto record indices.
      for ( int i = 0; i < 50; i++ )
      {
         bestTimes[i] = i;
      }
   }

   // Reads the event table: each record holds its flags, a repeat count,
   // four condition masks and the event to queue.
   private static void loadQueue(DataInputStream stream) {
      // Only the count is reset here; the bestTimes mapping is kept.
      cameraY2 = 0;
      try {
         int count;
         // At most 50 records are read, since the arrays hold 50 entries.
         if ((count = stream.readInt()) >= 50) {
            count = 50;
         }
         while (count-- > 0) {
            int entryFlags = stream.readInt();
            int repeat = stream.readInt();
            int setMask = stream.readInt();
            int clearMask = stream.readInt();
            int riseMask = stream.readInt();
            int fallMask = stream.readInt();
            int eventId = stream.readInt();
            // A repeat count of zero or less queues nothing; a repeat of 3 queues three identical
            // entries.
            while (repeat-- > 0) {
               enqueue(eventId, entryFlags, setMask, clearMask, riseMask, fallMask);
            }
         }
      } catch (Exception e1) {
      }
      // Sets a baseline of state bits so later edges are measured from the loaded state.
      updateStateFlags();
   }

   // Fires every queued event whose condition masks match the current state;
   // entries with flag bit 1 are one-shot and leave the queue.
   private static void dropFloating()
   {
      // The rise and fall masks are cleared once per pass and then ORed by every updateStateFlags
      // call below, so an edge seen earlier in the pass stays visible to later entries.
      aiLevel = 0;
      aiTarget = 0;
      updateStateFlags();
      int i = 0;

      while ( i < cameraY2 )
      {
         int i2 = bestTimes[i];
         int i3 = enemyY[i2];
         int i4 = keyBuffer[i2];
         int i5 = enemyVy[i2];
         int i6 = enemyHp[i2];
         int i7 = enemyAnim[i2];
         // An entry matches when all set-mask bits are on, all clear-mask bits are off, and its
         // rise and fall bits changed that way. Example: set 0b10, clear 0b01, state 0b10 gives a
         // match.
         if ( ( aiMode & i4 ) == i4 && ( ~aiMode & i5 ) == i5
            && ( aiLevel & i6 ) == i6 && ( aiTarget & i7 ) == i7 )
         {
            queueEvent( enemyX[i2] );
            if ( ( i3 & 1 ) != 0 )
            {
            	// Removal swaps the last position into i, so i is not advanced and the moved entry
            	// is checked next.
            	removeQueueEntry(	i );
            }else{
            	i += 1;
            }
            // The fired event may change the state, so the bits are rebuilt before the next entry
            // is tested.
            updateStateFlags();
            continue;
         }
         i += 1;
      }
   }

   private static void enqueue(int i1, int i2, int i3, int i4, int i5, int i6 )
   {
      // When the queue is full, new entries are dropped without notice.
      if ( cameraY2 >= 50 )
      {
         return;
      }
      else
      {
         // Writes the record at index cameraY2 directly, not through bestTimes.
         enemyX[cameraY2]
            = i1;
         enemyY[cameraY2]
            = i2;
         keyBuffer[cameraY2]
            = i3;
         enemyVy[cameraY2]
            = i4;
         enemyHp[cameraY2]
            = i5;
         enemyAnim[cameraY2]
            = i6;
         cameraY2++;
         return;
      }
   }

   private static void removeQueueEntry( int i1 )
   {
      // An out-of-range position is ignored. Otherwise the entry trades places with the last one,
      // so the queue order is not kept.
      if ( i1 >= cameraY2 )
      {
         return;
      }
      else
      {
         int i2 = bestTimes[--cameraY2];
         bestTimes[cameraY2] = bestTimes[i1];
         bestTimes[i1] = i2;
         return;
      }
   }

   // Rebuilds the state bits and records which bits rose and fell since the last call.
   private static void updateStateFlags()
   {
      aiCounter = aiMode;
      aiMode = 0;
      int i1;
      if ( ( i1 = flags ) == 1 )
      {
         aiMode |= 1 << 0;
      }
      if (isSpriteReady()
         )
      {
         aiMode |= 1 << 1;
      }
      if (isSecondSpriteReady()
         )
      {
         aiMode |= 1 << 2;
      }
      if ( Unit.collided )
      {
         aiMode |= 1 << 3;
      }
      int i2 = 0;
      int i3 = levelParams[1];
      short timer;
      // Bit 4 is set while the target unit's slot addCount is a positive multiple of
      // levelParams[1].
      if ( Unit.targetUnit != null
         && Unit.targetUnit.groupIndex >= 0
         && ( timer = slots[Unit.targetUnit.groupIndex].addCount ) > 0
         && timer % i3 == 0 )
      {
         aiMode |= 1 << 4;
      }
      if ( Unit.escapePending )
      {
         aiMode |= 1 << 5;
      }
      if ( Unit.escapeCount
         == 1 )
      {
         aiMode |= 1 << 6;
      }
      if ( counterAx > levelParams[2] )
      {
         aiMode |= 1 << 7;
      }
      if ( counterAx > levelParams[3] )
      {
         aiMode |= 1 << 8;
      }
      // A zero or negative parameter turns off both its "past" bit and its "every multiple" bit.
      if ( levelParams[6] > 0 )
      {
         if ( cameraX3 > levelParams[6] )
         {
            aiMode |= 1 << 9;
         }
         if ( cameraX3 > 0 && cameraX3 % levelParams[6] == 0 )
         {
            aiMode |= 1 << 10;
         }
      }
      if ( levelParams[7] > 0 )
      {
         if ( xPos > levelParams[7] )
         {
            aiMode |= 1 << 11;
         }
         if ( xPos > 0 && xPos % levelParams[7] == 0 )
         {
            aiMode |= 1 << 12;
         }
      }
      // Example: previous bits 0b0101 and current bits 0b0110 XOR to 0b0011, so bit 1 is added to
      // aiLevel as risen and bit 0 to aiTarget as fallen.
      aiLevel |= ( aiCounter ^ aiMode ) & aiMode;
      aiTarget |= ( aiCounter ^ aiMode ) & aiCounter;
   }

   private static void initAimArrow()
   {
      // aiDelay is the launcher X. animFrame2 is the aim-angle limit in both directions, and
      // angleSteps is the number of arrow frames.
      aiDelay = 120;
      animFrame2 = 14352384;
      activeSprite = fetchSprite(68);
      angleSteps = 51;
      ensureArrow();
   }

   private static void initLauncher()
   {
      // animStep is the launcher Y, and bulletCount2 is kept 52 above it.
      animStep = 320;
      bulletCount2 = animStep - 52;
      aimAngle = 0;
      aiStep = 0;
      angleVelocity = 0;
      animDelay = 25;
      animCount = 0;
      Sprite sprite1;
      // Two preview actors share sprite 69: currentBlock shows the loaded type and activeBullet
      // the next one.
      activeBullet = allocSlotSimple((sprite1 = fetchSprite(69)), 0, 0, 0, 0, 2, 2, true);
      setActorEnabled( activeBullet, true );
      currentBlock = allocSlotSimple(sprite1, 0, 0, 0, 0, 2, 2, true);
      setActorEnabled( currentBlock, true );
      currentUnit = allocSlotSimple(activeSprite, 0, aiDelay, animStep - 26, 0, 2, 2, true);
      setActorEnabled(currentUnit, true);
      // Drawing a type into previewType and then calling prepareNextShot fills both the current
      // type and the next type.
      animTotal = -1;
      previewType = nextShotType();
      prepareNextShot();
      counterAx = 0;
      failCount = 0;
      // buildRows needs animObject, which initAimArrow creates through ensureArrow.
      buildRows();
   }

   private static void updateGame()
   {
      bulletCount2 = animStep - 52;
      aiStep = aimAngle;
      // i4 is 0 only in gameMode 4, where firing and the phase 3 wait follow extra rules.
      int i4 = gameMode == 4 ? 0 : 1;
      if ( isKeyHeld( 2064 ) )
      {
         // Holding one direction builds speed by 294912 per frame up to 150 << 16. A press against
         // the current spin first drops the speed to zero, and releasing both keys stops it at
         // once.
         if ( angleVelocity >= 0 )
         {
            angleVelocity += 294912;
            if ( angleVelocity > 150 << 16 )
            {
               angleVelocity = 150 << 16;
            }
         }
         else
         {
            angleVelocity = 0;
         }
      }
      else if ( isKeyHeld( 8256 ) && angleVelocity <= 0 )
      {
         angleVelocity -= 294912;
         if ( angleVelocity < -150 << 16 )
         {
            angleVelocity = -150 << 16;
         }
      }
      else
      {
         angleVelocity = 0;
      }
      aimAngle += angleVelocity;
      if ( aimAngle > animFrame2
         )
      {
         aimAngle = animFrame2;
      }
      if ( aimAngle < -animFrame2
         )
      {
         aimAngle = -animFrame2;
      }
      // aiStep holds the angle from before this frame, so the arrow frame is only changed when the
      // angle moved.
      if ( aiStep != aimAngle )
      {
         int i2 = 0;
         int i5;
         // Map the aim angle to one of the arrow's frames.
         if ( aimAngle <= 0 )
         {
            // Non-positive angles map to frames 0..25 and positive ones to 26..50. Example: at the
            // limit 219 << 16, 25 * 219 / 219 gives 25, so the positive side reaches 51 and is
            // clamped to 50.
            i5 = -aimAngle * ( angleSteps >> 1 ) / 219 >> 16;
         }
         else if ( ( i5 = 26 + ( aimAngle * ( angleSteps >> 1 ) / 219 >> 16 ) ) >= angleSteps )
         {
            i5 = angleSteps - 1;
         }
         setActorFrame( currentUnit, i5, 2 );
      }
      // Event 40 enters phase 5 and saves the phase it left, only if not already there; event 39
      // restores it. Events 38 and 39 set and clear animLoop, which blocks firing.
      if ( consumeEvent( 40
         ) )
      {
         if ( animTotal != 5 )
         {
            counterAq = animTotal;
         }
         animTotal = 5;
      }
      else if ( consumeEvent( 38
         ) )
      {
         animLoop = true;
      }
      else if ( consumeEvent( 39
         ) )
      {
         animLoop = false;
         if ( animTotal == 5 )
         {
            animTotal = counterAq;
         }
      }
      if ( animTotal != 5 )
      {
         int i6;
         // A matching queued event forces a type change through startFire, with frameTable giving
         // the type for that event.
         if ( ( i6 = consumeAnyEvent( animTable,
            animTable.length ) ) >= 0 )
         {
            startFire( frameTable[i6]
               );
         }
         if ( counterAw > 0 )
         {
            // Slide the next ball into the launcher along a small arc.
            int i2 = ( counterAw << 16 ) / 4;
            int i7 = aiDelay + ( 30 * i2 >> 16 );
            int i8;
            int i9 = ( i8 = animStep + ( 2 * i2 >> 16 ) ) - ( sin( i2 * 512 >> 16 ) * 20 >> 16 );
            setActorPos( currentBlock, i7, i9 - 26 );
            int i10 = aiDelay + 30;
            // The next preview drops from animStep + 8 at counterAw 4 toward animStep + 2.
            int i11 = animStep + 2 + 6 * counterAw / 4;
            setActorPos( activeBullet, i10, i11 - 26 );
            counterAw--;
            // In gameMode 3 the drop counter grows by dropRate each time a slide ends, capped at
            // 11.
            if ( gameMode == 3 && counterAw == 0 && rowsDropped < 11 )
            {
               rowsDropped += dropRate;
               if ( rowsDropped > 11 )
               {
                  rowsDropped = 11;
               }
            }
         }
         else
         {
            setActorPos( currentBlock, aiDelay, animStep - 26 );
            setActorPos( activeBullet, aiDelay + 30, animStep + 2 - 26 );
         }
         setActorPos( currentUnit, aiDelay, animStep - 26 );
         // Decremented on every frame outside phase 5; the playerActor animation starts only on the
         // frame it reaches exactly zero, and the counter keeps going negative afterwards.
         if ( --counterAE == 0 )
         {
            setActorState( playerActor, playerAnim, 2, true, -1, -1, 0 );
         }
      }
      switch ( animTotal )
      {
         case 0:
         {
            setActorEnabled( currentBlock, true );
            setActorEnabled( activeBullet, true );
            int i5;
            // busy is true exactly when no counterAE countdown is running, and firing is blocked
            // while one is.
            busy = ( i5 = counterAE > 0 ? 1 : 0 ) == 0;
            if ( i5 == 0 && !animLoop && ( isHeld( 262176 ) || consumeEvent( 37 ) ) )
            {
               if ( i4 == 0 && Unit.isOffBoardPresent() || gameMode == 4 && ( Unit.hasEffects() || actorCount2 == 2 ) )
               {
                  break;
               }
               // counterAx counts frames since the last shot. Two consecutive shots under 8 frames
               // apart make phase 1 start the counterAE countdown.
               if ( counterAx < 8 )
               {
                  failCount++;
               }
               else
               {
                  failCount = 0;
               }
               layoutSprites();
               counterAx = 0;
               animTotal = 1;
               // musicVolume counts down every frame; phase 1 also advances once it goes negative,
               // so 8 gives an 8-frame timeout.
               musicVolume = 8;
               break;
            }
            int typeMask;
            if ( mode != 2 && gameMode != 4 && mode != 4 && ( typeMask = Unit.countTypeMask() ) > 0 )
            {
               // Pending types start as copies of the current ones, so only a type missing from
               // the present type mask is replaced. Types 8 and above are never replaced.
               counterAr = shotType;
               aiPhase = previewType;
               if ( shotType < 8 && ( 1 << shotType & typeMask ) == 0 )
               {
                  startFire( nextShotType() );
               }
               if ( previewType < 8 && ( 1 << previewType & typeMask ) == 0 )
               {
                  startSwap( nextShotType() );
               }
            }
            break;
         }
         case 1:
         {
            busy = false;
            if ( !consumeEvent( 25 ) && musicVolume >= 0 )
            {
               break;
            }
            animCount++;
            Unit shot;
            if ( ( shot = Unit.acquireUnit() ) != null )
            {
               int launchY;
               // A positive actorX launches from ballTargetY instead of the launcher Y.
               if ( actorX > 0 )
               {
                  launchY = ballTargetY;
               }
               else
               {
                  launchY = animStep;
               }
               shot.setPosition( aiDelay, launchY - 26 );
               // The direction is the aim angle's integer part plus 512 on the sin/cos scale,
               // scaled by the speed in animDelay (25).
               shot.velX = sin( ( aimAngle >> 16 ) + 512 );
               shot.velY = cos( ( aimAngle >> 16 ) + 512 );
               shot.velX *= animDelay;
               shot.velY *= animDelay;
               shot.type = shotType;
            }
            animTotal = 2;
            if ( failCount >= 2 )
            {
               failCount = 0;
               counterAE = scaleTime( 3000 );
            }
            break;
         }
         case 2:
            busy = false;
            prepareNextShot();
            animTotal = 3;
            break;
         case 3:
            busy = false;
            // The wait for the slide applies only in gameMode 4; other modes return to phase 0 on
            // the next frame.
            if ( i4 == 0 && counterAw > 0 )
            {
               break;
            }
            animTotal = 0;
            break;
         case 4:
            busy = false;
            // The pending types in counterAr and aiPhase are committed to the previews on event 48
            // or once the 16-frame timeout runs out. Event 49 or the same timeout returns to phase
            // 0.
            if ( consumeEvent( 48 ) || musicVolume < 0 )
            {
               shotType = counterAr;
               setActorFrame( currentBlock, shotType, 2 );
               previewType = aiPhase;
               setActorFrame( activeBullet, previewType, 2 );
            }
            if ( !consumeEvent( 49 ) && musicVolume >= 0 )
            {
               break;
            }
            animTotal = 0;
            break;
         case 5:
            busy = false;
            if ( consumeEvent( 41 ) )
            {
               animTotal = counterAq;
            }
            break;
         // clearAll sets phase 6, and no branch leaves it.
         case 6:
            busy = false;
            break;
         default:
            break;
      }
      // The frame count since the last shot pauses while paused is set.
      if ( !paused )
      {
         counterAx++;
      }
      musicVolume--;
      updateProjectiles();
   }

   public static final int readCode()
   {
      int i1;
      if ( ( i1 = Unit.countTypeMask() ) > 0 )
      {
         // Picks a random present type: the rank runs from 1 to the number of set bits in the type
         // mask. With no types present it falls back to random(8).
         return findBit( i1, random( countBits( i1 ) ) + 1 );
      }
      else
      {
         return random( 8 );
      }
   }

   // Chooses the next shot type: scripted or random allowed types while the
   // budget roll fails, a weighted pick from the table once it succeeds.
   private static int nextShotType()
   {
      int i2;
      // In gameMode 3 the allowed set is the low huffmanLengths[currentStep] bits (3 gives 0b111).
      // An empty mask, or mode 4, allows all eight types.
      if ( ( i2 = gameMode == 3 ? ( 1 << huffmanLengths[currentStep] ) - 1 : Unit.countTypeMask() ) == 0 || mode == 4 )
      {
         i2 = 255;
      }
      int i6;
      // The scripted or random path runs while the buffer has entries or the budget roll fails. A
      // higher bitBudget makes the weighted path more likely.
      if ( bitBufferPos != 0 || bitBudget <= random( 100 ) )
      {
         int i3 = 0;
         do
         {
            if ( bitBufferPos > 0 )
            {
               i6 = bitBuffer[--bitBufferPos
                  ];
               // When the buffer runs out it refills to bitRepeatLimit, either forever or while
               // bitRepeatLeft stays positive.
               if ( bitBufferPos == 0 && ( bitRepeatLeft == -1 || bitRepeatLeft-- > 0 ) )
               {
                  bitBufferPos = bitRepeatLimit;
               }
            }
            else
            {
               i6 = random( 8
                  );
            }
            i3++;
         }
         while ( i6 < 8 && ( 1 << i6 & i2 ) == 0 && i3 < 20 );
      }
      else
      {
         if ( gameMode == 3 )
         {
            int i5;
            // gameMode 3 picks a random set bit of this step's bpmTable entry and maps it through
            // collisionMap.
            int i3 = random( countBits( i5 = bpmTable[currentStep]
               ) ) + 1;
            int i7 = findBit( i5, i3 );
            i6 = collisionMap[i7];
         }
         else
         {
            int i5 = 0;
            for ( int i9 = 0; i9 < 21; i9++ )
            {
               i5 += codeBuffer[i9];
            }
            if ( i5 > 0 )
            {
               int i3 = random( i5
                  );
               int i7 = 0;
               int i8 = 0;
               do
               {
                  // Cumulative walk: with weights 2, 0, 3 and a draw of 3, the sum stays at 2
                  // through index 1 and reaches 5 at index 2, so collisionMap[2] is used.
                  i7 += codeBuffer[i8]
                     ;
                  i8++;
               }
               while ( i3 > i7 && i8 <= 21
                  );
               i6 = collisionMap[i8 - 1];
            }
            else
            {
               i6 = readCode();
            }
         }
         // A weighted pick resets the budget to bitBudgetMax, and every shot made while the buffer
         // is empty adds bitBudgetStep.
         bitBudget = bitBudgetMax;
      }
      if ( bitBufferPos == 0 )
      {
         bitBudget += bitBudgetStep;
      }
      return i6;
   }

   private static void prepareNextShot()
   {
      animTotal = 3;
      counterAq = 3;
      // The next type becomes current and a new next type is drawn. The current preview starts at
      // the next slot's position and slides in over the four frames set in counterAw.
      shotType = previewType;
      previewType = nextShotType();
      setActorFrame( currentBlock, shotType, 2 );
      setActorEnabled( currentBlock, true );
      setActorPos( currentBlock, aiDelay + 30, animStep + 2 - 26 );
      setActorFrame( activeBullet, previewType, 2 );
      setActorEnabled( activeBullet, true );
      // The next preview is parked off-screen until the slide code places it.
      setActorPos( activeBullet, 0, -100 );
      counterAw = 4;
   }

   private static void startFire( int i1 )
   {
      // Stores the pending type and enters phase 4 with a 16-frame timeout; phase 4 commits it to
      // the loaded preview.
      counterAr = i1;
      setActorTickEvent(allocSlot(Unit.effectSheet, 0, aiDelay, animStep - 26, 0, 1, 1, true, false, -1, -1, 49 ), 48 );
      animTotal = 4;
      musicVolume = 16;
   }

   private static void startSwap( int i1 ) {
      // Same as startFire, but for the next type, with the effect placed at the next preview's
      // position.
      aiPhase = i1;
      Actor actor;
      setActorTickEvent(actor=allocSlot(Unit.effectSheet, 0, aiDelay + 30, animStep + 2 - 26, 0, 1, 1, true, false, -1, -1, 49 ), 48 );
      animTotal = 4;
      musicVolume = 16;
   }

   private static void clearAll()
   {
      // Each preview that exists is released and an effect actor is spawned in its place; the
      // arrow is released too.
      if ( currentBlock != null )
      {
         short i2 = currentBlock.x;
         short i3 = currentBlock.y;
         markActorDirty( currentBlock );
         allocSlot(
            Unit.effectSheet, 0, i2, i3 - 26, 3, 0, 1, true, true, -1, -1, 0 );
      }
      if ( activeBullet != null )
      {
         short i3 = activeBullet.x;
         short i1 = activeBullet.y;
         markActorDirty( activeBullet );
         allocSlot(
            Unit.effectSheet, 0, i3, i1 - 26, 3, 0, 1, true, true, -1, -1, 0 );
      }
      markActorDirty( currentUnit );
      animTotal = 6;
   }

   private static void ensureArrow()
   {
      // The arrow sprite is built only once and then reused.
      if ( animObject
         == null )
      {
         animObject = getSprite( 67, false );
         for ( int i1 = 0; i1 < 9; i1++ )
         {
            animObject.prepareFrames( i1, 0, -1, -1 );
         }
         animObject.owner = null;
      }
   }

   // Creates the ten hidden row actors; row i is loaded 10 - i times.
   private static void buildRows()
   {
      for ( int i1 = 0; i1 < 10; i1++ )
      {
         bullets[i1] = allocSlot( animObject, 0, 0, 0, 1, 1, 2, true, false, -1, -1, 0 );
         setActorEnabled( bullets[i1], false );
         // The loop body is empty; updateAnchorPosition runs in the update clause, so row 0 is loaded ten
         // times and row 9 once.
         for ( int i2 = 10 - i1; i2-- > 0; updateAnchorPosition( bullets[i1] ) );
      }
      animFrame = 0;
      busy = false;
   }

    // Game canvas: sprite loading and caching, aim guide, HUD and panel drawing, text layout and clipping.
    /*
     * Holds the game's shared state in static fields and draws the play screen from it. Each frame,
     * updateProjectiles rebuilds the aim guide from aimAngle by placing up to ten dot actors along a
     * path that bounces off the walls and stops at the first obstacle. Character, meter and mascot
     * sprites are loaded lazily by loadSprites, turned into actors by buildSprites and animated from
     * Unit results in updateHud. Changing a variant or palette nulls the sprite, so the next
     * loadSprites reloads only what changed. Sprites read from blocks go through an 18-slot id cache,
     * and panels, bars, wrapped text, clock strings and clip helpers draw onto the shared graphics.
     */

    private static void updateProjectiles() {
        // Events 42 and 43 choose between the short guide (5 dots) and the long one (10). dirty2
        // forces the next frame to redraw fully.
        if (consumeEvent(42)) {
            aimMode = 0;
            dirty2 = true;
        }
        if (consumeEvent(43)) {
            aimMode = 1;
            dirty2 = true;
        }
        // aimAngle is 16.16 fixed point. Its integer part plus 512 is the index passed to sin and
        // cos.
        aimDirection = (aimAngle >> 16) + 512;
        // Colours at or above 8 are clamped to 8, so every dot uses the same frame for those
        // colours.
        if (aimColor != bubbleColor) aimColor = bubbleColor < 8 ? bubbleColor : 8;
        int vx = sin(aimDirection);
        int vy = cos(aimDirection);
        int maxProjectiles = aimMode == 1 ? 10 : 5;
        int cycle = 15;
        // offset steps through 0, 3, 6, 9 and 12 as aimTick%5 goes from 0 to 4, so the dots creep
        // forward 3 units a frame and then jump back.
        int offset = (cycle * (aimTick % 5)) / 5;
        aimTick++;
        // While actorX is positive the guide starts from the raised shooter position instead.
        int baseY = actorX > 0 ? ballTargetY : animStep;
        // Positions are 16.16 fixed point. The first dot sits 30+offset steps along the aim
        // direction and 26 pixels above the shooter's base.
        int startX = (aiDelay << 16) + (offset + 30) * vx;
        int startY = (baseY - 26 << 16) + (offset + 30) * vy;
        // Consecutive dots are 15 direction steps apart.
        int dx = vx * 15;
        int dy = vy * 15;
        boolean canSpawn = true;
        int spawned = 0;
        // Every one of the ten dots is visited exactly once per call. Once canSpawn turns false,
        // or the guide is hidden, all remaining dots are switched off, so none is left over from a
        // longer guide.
        while (true) {
            if (spawned < 10) {
                if (!canSpawn || !aimGuideVisible) {
                    setActorEnabled(aimDots[spawned], false);
                    ++spawned;
                    continue;
                }
                // reflect the guide off the side walls
                if (startX < Unit.minXFixed) {
                    startX += 2 * (Unit.minXFixed - startX);
                    dx *= -1;
                } else if (startX > Unit.maxXFixed) {
                    startX -= 2 * (startX - Unit.maxXFixed);
                    dx *= -1;
                }
                // The guide ends at the first point near a unit, at a ball hit, or after
                // maxProjectiles dots. That dot and all later ones stay hidden.
                if (Unit.hasNearbyUnit(startX, startY) || hitBall(startX, startY) || spawned >= maxProjectiles) {
                    canSpawn = false;
                    setActorEnabled(aimDots[spawned], false);
                    ++spawned;
                    continue;
                }
                // Shifts right by 16 to turn fixed point into whole pixels.
                setActorPos(aimDots[spawned], startX >> 16, startY >> 16);
                setActorKind(aimDots[spawned], aimColor);
                setActorEnabled(aimDots[spawned], true);
                startX += dx;
                startY += dy;
                ++spawned;
                continue;
            }
            break;
        }
    }

    private static void loadSprites() {
        // Only null sprites are loaded. Which id is used depends on the alt flag: 78 or 75 for the
        // player, 76 or 77 for the opponent.
        if (playerSprite == null) playerSprite = loadSpriteWithFrame(playerAlt ? 78 : 75, playerPalette);
        if (opponentSprite == null) opponentSprite = loadSpriteWithFrame(opponentAlt ? 76 : 77, opponentPalette);
        if (meterSprite == null) {
            // Outside gameMode 3, the meter keeps its frame data and prepares frames with the
            // arguments 0, 11 and -1.
            if (gameMode == 3) meterSprite = loadSpriteWithFrame(80, meterPalette);
            else {
                meterSprite = readSprite(80, meterPalette, false);
                meterSprite.prepareFrames(meterPalette, 0, 11, -1);
            }
        }
        if (mascotSprite == null) mascotSprite = loadSpriteWithFrame(81, mascotPalette);
        // Despite their names, these pairs are the x,y positions updateHud passes to
        // setActorPos for the player, opponent, meter and mascot. All four are placed at
        // 120,320.
        boundsLeft = 120;
        boundsRight = 320;
        boundsTop = 120;
        boundsBottom = 320;
        selectedSlot = 120;
        mapHeight = 320;
        cameraY = 120;
        cameraX = 320;
    }

    private static void buildSprites() {
        // Needs the sprites from loadSprites. The actor is allocated with the old playerAnim, then
        // restarted on animation 0.
        playerActor = allocSlot(playerSprite, playerPalette, 0, 0, playerAnim, 1, 2, true, false, -1, -1, 0);
        playerAnim = 0;
        setActorFrame(playerActor, playerAnim, 2);
        // The player gets tick event 25 and the meter 46. The opponent and mascot keep the
        // defaults from allocSlot.
        setActorTickEvent(playerActor, 25);
        opponentActor = allocSlot(opponentSprite, opponentPalette, 0, 0, opponentAnim, 1, 2, true, false, -1, -1, 0);
        opponentAnim = 2;
        setActorFrame(opponentActor, opponentAnim, 2);
        meterActor = allocSlot(meterSprite, meterPalette, 0, 0, 0, 1, 2, true, false, -1, -1, 0);
        setActorTickEvent(meterActor, 46);
        mascotActor = allocSlot(mascotSprite, mascotPalette, 0, 0, 0, 3, 2, true, false, -1, -1, 0);
        reactionTimer = 0;
    }

    private static void releaseSprites() {
        playerSprite = null;
        opponentSprite = null;
        playerActor = null;
        opponentActor = null;
        // On screen 9 the meter sprite and actor are kept, so they survive the release.
        if (screenId != 9) {
            meterSprite = null;
            meterActor = null;
        }
        mascotSprite = null;
        mascotActor = null;
    }

    private static void setSpriteVariants(boolean playerAltValue, boolean opponentAltValue) {
        // A sprite is nulled only when its flag actually changes, which makes loadSprites reload
        // just that sprite.
        if (playerAlt != playerAltValue) {
            playerSprite = null;
            playerAlt = playerAltValue;
        }
        if (opponentAlt != opponentAltValue) {
            opponentSprite = null;
            opponentAlt = opponentAltValue;
        }
    }

    private static void setSpriteIndices(int baseIndex, int altIndex, int healthIndex) {
        // Each character picks the alt or base index from its own alt flag. For that reason
        // setSpriteVariants should run first, so the flags are current.
        int candidate = playerAlt ? altIndex : baseIndex;
        if (playerPalette != candidate) {
            playerSprite = null;
            playerPalette = candidate;
        }
        candidate = opponentAlt ? altIndex : baseIndex;
        if (opponentPalette != candidate) {
            opponentSprite = null;
            opponentPalette = candidate;
        }
        // The meter is dropped only on a palette change, but the new value is always stored.
        if (meterPalette != healthIndex) meterSprite = null;
        meterPalette = healthIndex;
    }

    private static void layoutSprites() {
        playSound(234);
        setActorState(playerActor, 1, 1, true, playerAnim, 2, 0);
        setActorState(opponentActor, 0, 1, true, opponentAnim, 2, 0);
        int offset = 0;
        // Integer scaling of attackCount to the meter. For example, attackCount 3 with
        // scriptB[currentStep] 6 gives offset 2, so the meter plays animation 6 and then settles
        // on 2.
        if (gameMode == 3) offset = (Unit.attackCount * 4) / scriptB[currentStep];
        setActorState(meterActor, 4 + offset, 1, true, 0 + offset, 2, 0);
    }

    private static void updateHud() {
        // While paused, nothing is updated, including actor positions.
        if (paused) return;
        // A pending reaction plays animation 8 only once the player is back on its idle animation
        // 0.
        if (reactionTimer > 0 && isSpriteReady())
            setActorState(playerActor, 8, 2, true, playerAnim, 2, 0);
        if (Unit.collided) {
            int streak = Unit.streak;
            int idleCount = Unit.idleCount;
            // A streak of 2, 3, or 4 or more plays opponent animation 8, 9 or 10. Without a
            // streak, and with no far units, an idle count of 4, 5, or 6 or more plays 4, 5 or 6.
            if (streak >= 2) {
                int anim = streak >= 4 ? 10 : streak >= 3 ? 9 : 8;
                setActorState(opponentActor, anim, 1, true, opponentAnim, 2, 0);
            } else if (Unit.farCount == 0 && idleCount >= 4) {
                int anim = idleCount >= 6 ? 6 : idleCount >= 5 ? 5 : 4;
                setActorState(opponentActor, anim, 1, true, opponentAnim, 2, 0);
            }
        }
        // Face choice: 3 if any far unit exists, otherwise 1 once playTime passes PLAY_TIME_LIMIT,
        // otherwise 2.
        int face = Unit.farCount > 0 ? 3 : (playTime > PLAY_TIME_LIMIT ? 1 : 2);
        // The animation is switched only on a change, so the current face is not restarted every
        // frame.
        if (face != opponentAnim) {
            opponentAnim = face;
            opponentActor.timer = 1;
            setActorFrame(opponentActor, opponentAnim, 2, false);
        }
        setActorPos(playerActor, boundsLeft, boundsRight);
        setActorPos(opponentActor, boundsTop, boundsBottom);
        setActorPos(meterActor, selectedSlot, mapHeight);
        setActorPos(mascotActor, cameraY, cameraX);
    }

    private static void setWinState(boolean onlySprite2) {
        // With the flag set, the opponent plays 11, the player 6 and the meter 9. Without it, the
        // opponent plays 7, the player 4 and the meter is left alone.
        int spriteIdx2 = onlySprite2 ? 11 : 7;
        setActorState(opponentActor, spriteIdx2, 2, true, opponentAnim, 2, 0);
        spriteIdx2 = onlySprite2 ? 6 : 4;
        setActorState(playerActor, spriteIdx2, 2, true, playerAnim, 2, 0);
        if (onlySprite2) setActorState(meterActor, 9, 2, true, 0, 2, 0);
    }

    private static boolean isSpriteReady() {
        // Returns false when the actor is null. It returns true only while the player is on
        // animation 0.
        if (playerActor != null && playerActor.anim == 0) {
            return true;
        }
        return false;
    }

    private static boolean isSecondSpriteReady() {
        // Ready means the opponent is showing its current face animation rather than a reaction.
        if (opponentActor != null && opponentActor.anim == opponentAnim) {
            return true;
        }
        return false;
    }

    private static void clearSpriteCache() {
        for (int i = 0; i < 18; i++) {
            spriteCache[i] = null;
            spriteCacheIds[i] = -1;
        }
        // Dropping every cached reference first lets the collection request reclaim the sprites.
        System.gc();
    }

    private static Sprite getSprite(int sid, boolean addToCache) { return loadSpriteCached(sid, addToCache, 0); }

    public static final Sprite fetchSprite(int backgroundType) {
        return loadSpriteCached(backgroundType, true, 0);
    }

    /**
     * On a hit, the shared cached sprite is returned. A miss reads the sprite from its block, and
     * freeFrameId is used as the palette index.
     */
    private static Sprite loadSpriteCached(int sid, boolean addToCache, int freeFrameId) {
        Sprite s;
        if ((s = findCachedSprite(sid)) != null) return s;
        s = readSprite(sid, freeFrameId, addToCache);
        // store in the highest free slot below 17, if any
        int slot = 17;
        while (slot-- > 0) {
            if (spriteCacheIds[slot] == -1) {
                spriteCacheIds[slot] = sid;
                spriteCache[slot] = s;
                break;
            }
        }
        return s;
    }

    private static void evictSprite(int sid) {
        // Clears every slot that holds sid, not just the first one.
        for (int slot = 0; slot < 18; slot++) {
            if (spriteCacheIds[slot] == sid) {
                spriteCache[slot] = null;
                spriteCacheIds[slot] = -1;
            }
        }
    }

    private static Sprite findCachedSprite(int sid) {
        for (int slot = 0; slot < 18; slot++)
            if (spriteCacheIds[slot] == sid) return spriteCache[slot];
        return null;
    }

    private static Sprite loadSpriteUncached(int sid) { return readSprite(sid, 0, true); }

    private static Sprite loadSpriteWithFrame(int sid, int freeFrameId) {
        return readSprite(sid, freeFrameId, true);
    }

    private static Sprite readSprite(int sid, int freeFrameId, boolean freeFrame) {
        Sprite sprite = new Sprite();
        try {
            // Any exception while reading leaves the result null, so callers receive null for a
            // missing or bad block.
            InputStream inputstream = openStream(sid);
            sprite.load(inputstream, 0, loadFlags);
            inputstream.close();
            // When freeing, frames are prepared for the chosen palette and then the raw frame data
            // is released.
            if (freeFrame) {
                sprite.prepareFrames(freeFrameId, 0, -1, -1);
                sprite.sheet = null;
            }
            sprite.selectPalette(freeFrameId);
        } catch (Exception exception) {
            sprite = null;
        }
        return sprite;
    }

    private static Sprite readSpriteOptional(int sid, boolean freeFrame) { return readSprite(sid, 0, freeFrame); }

    private static void drawCachedSprite(int backgroundType, Graphics g, int vx, int vy, int freeInt3, int candFlip) {
        Sprite sprite;
        // A nonzero palette vx always gets a fresh, uncached copy so the shared cached sprite
        // keeps its palette. vy is the frame index, and freeInt3 and candFlip are its x and y.
        if ((sprite = findCachedSprite(backgroundType)) == null || vx != 0) {
            (sprite = readSpriteOptional(backgroundType, false)).temporary = true;
            sprite.uncached = true;
            sprite.selectPalette(vx);
        }
        sprite.drawFrame(g, vy, freeInt3, candFlip);
    }

    private static void scrollBoard(int scrollBlocks) {
        dispatchCommand(bubbleCount - scrollBlocks, 3);
    }

    private static void drawScores(Graphics g, int lWmarginOffset, int rWmarginOffset) {
        Sprite sprite = sprites[0];
        sprite.paletteIndex = 0;
        // A negative block index skips that side. The right text is drawn at x 238 with anchor 40,
        // the left at x 2 with anchor 36, both at y 318.
        if (lWmarginOffset >= 0)
            sprite.drawText(g, getCachedBlock((short) lWmarginOffset), 238, 318, 40);
        if (rWmarginOffset >= 0)
            sprite.drawText(g, getCachedBlock((short) rWmarginOffset), 2, 318, 36);
    }

    private static void showScreen(int blockIdx, int freeInt5) {
        // Order matters: the pool is cleared before the level loads, and the back buffer is set
        // before its image is stored in frameImages.
        clearSpritePool();
        loadLevel(0, blockIdx);
        setBackBuffer(freeInt5);
        frameImages[0] = backImage;
        dirty2 = true;
    }

    private static void showDefaultScreen(int blockIdx) { showScreen(blockIdx, 5); }

    private static void resetAndDraw() {
        handleInput(0);
        updateAllActors();
    }

    private static void renderFrame(boolean freeFlag) {
        // A full redraw resets the clip and flips the back buffer. Only then are the score blocks
        // drawn, if requested.
        if (dirty2) {
            clipFull();
            if (freeFlag) drawScores(graphics, 1594, 1588);
        }
        applyAllOffsets();
        refreshAllGroups();
        resetClip();
        renderRows(0, dirty2);
    }

    /**
     * Builds a framed box from 8-pixel tiles of sprite 65: frames 0, 2, 5 and 7 are the corners,
     * and 3 and 4 are the left and right edges. The interior is filled by fillPanel.
     */
    private static void drawPanel(Graphics g, int panelX, int panelY, int panelW, int panelH) {
        Sprite sprite = fetchSprite(65);
        fillPanel(g, panelX + 8, panelY, panelW - 16, panelH);
        int right = panelX + panelW - 8;
        int bottom = panelY + panelH - 8;
        int innerHeight = panelH - 16;
        sprite.drawFrame(g, 0, panelX, panelY);
        sprite.drawFrame(g, 2, right, panelY);
        sprite.drawFrame(g, 5, panelX, bottom);
        sprite.drawFrame(g, 7, right, panelY + panelH - 8);
        sprite.drawFrame(g, 3, panelX, panelY + 8);
        sprite.drawFrame(g, 4, right, panelY + 8);
        // There is always one edge tile at panelY+8. The loop starts lower by the remainder so
        // the last tile ends at the bottom corner. For example, panelH 44 gives an inner height of
        // 28 and three more tiles at +12, +20 and +28.
        int tiles = innerHeight / 8;
        if (tiles > 0) {
            int tileY = panelY + 8 + innerHeight % 8;
            while (tiles-- > 0) {
                sprite.drawFrame(g, 3, panelX, tileY);
                sprite.drawFrame(g, 4, right, tileY);
                tileY += 8;
            }
        }
    }

    private static void fillPanel(Graphics g, int panelX, int panelY, int panelW, int panelH) {
        Sprite sprite = fetchSprite(65);
        int bottom = panelY + panelH - 8;
        sprite.drawFrame(g, 1, panelX, panelY);
        sprite.drawFrame(g, 6, panelX, bottom);
        int tiles = panelW / 8;
        if (tiles > 0) {
            // The first tile at panelX covers the remainder gap, and the loop fills the rest so
            // it ends exactly at panelX+panelW.
            int tileX = panelX + panelW % 8;
            while (tiles-- > 0) {
                sprite.drawFrame(g, 1, tileX, panelY);
                sprite.drawFrame(g, 6, tileX, bottom);
                tileX += 8;
            }
        }
        // The area between the top and bottom strips is filled with a solid colour.
        g.setColor(16763194);
        g.fillRect(panelX, panelY + 8, panelW, panelH - 16);
    }

    private static void drawHLine(int y, int fillColor) {
        graphics.setColor(fillColor);
        // Always spans the full 240-pixel screen width.
        graphics.drawLine(0, y, 240, y);
    }

    private static int drawWrappedText(Sprite sprite, Graphics g, byte[] text, int vx, int vy, int anchor, int firstLine, int maxLines) {
        int lineCount = 0;
        short length = (short) text.length;
        short[] lineEnds = itemData;
        // record the end offset of every line ('\n' positions, then the text length)
        for (short i = 0; i < length; i++) {
            if (text[i] == 10) lineEnds[lineCount++] = i;
        }
        lineEnds[lineCount++] = length;
        int shownLines = lineCount < maxLines ? lineCount : maxLines;
        int lineHeight = sprite.lineSpacing + (sprite.metrics[0] & 0xFF);
        // Flag 32 lifts the block so its last visible line sits at vy, and flag 2 lifts it by half
        // of that to centre it. Both use the number of drawn lines, which is capped at maxLines.
        if ((anchor & 32) != 0) vy -= lineHeight * (shownLines - 1);
        else if ((anchor & 2) != 0) vy -= lineHeight * (shownLines - 1) >> 1;
        // Draws lines firstLine onward, at most maxLines of them. The return value is the total
        // line count, so callers can scroll.
        int endLine = firstLine + maxLines;
        if (endLine > lineCount) endLine = lineCount;
        // Lines outside the clip, padded by one line height on each side, are skipped. vy still
        // advances for them, so later lines keep their positions.
        int clipTop = g.getClipY() - lineHeight;
        int clipBottom = clipTop + g.getClipHeight() + (lineHeight << 1);
        for (int line = firstLine; line < endLine; line++) {
            // The static textStart and textEnd limit drawString to one line. They are reset to -1
            // afterwards so later drawString calls use the whole array.
            Sprite.textStart = line > 0 ? lineEnds[line - 1] + 1 : 0;
            Sprite.textEnd = lineEnds[line];
            if (vy > clipTop && vy < clipBottom) sprite.drawText(g, text, vx, vy, anchor);
            vy += lineHeight;
        }
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        return lineCount;
    }

    private static int drawText(Sprite sprite, Graphics g, byte[] text, int vx, int vy, int anchor) {
        // Draws from the first line with a cap of 99 lines.
        return drawWrappedText(sprite, g, text, vx, vy, anchor, 0, 99);
    }

    private static void resetClip() { graphics.setClip(0, 0, 240, 320); }

    /**
     * The game area starts 25 pixels down, below the top strip.
     */
    public static final void setClipToGame() { graphics.setClip(0, 25, 240, 320); }

    /**
     * Pair with restoreClip to put back whatever clip was active before a temporary change.
     */
    private static void saveClip() {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    private static void restoreClip() { graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight); }

    private static void clipFull() {
        graphics.setClip(0, 0, 240, 320);
        flipBackBuffer();
    }

    public static final void clipToRect(int x, int y, int w, int h) {
        // The rectangle is intersected with the game area, and the clip is in place before
        // flipBackBuffer runs.
        graphics.setClip(0, 25, 240, 320);
        graphics.clipRect(x, y, w, h);
        flipBackBuffer();
    }

    private static void drawMessage(Graphics g, int blockId, int y) {
        g.setClip(0, 0, 240, 320);
        Sprite sprite = sprites[1];
        sprite.paletteIndex = 1;
        sprite.drawText(g, getCachedBlock(blockId), 120, y, 3);
        // Builds a new array each time: block 2048 followed by one digit made as '0'+byteDefault.
        // For example, byteDefault 3 appends '3'. Only values 0 to 9 give a single digit.
        if (keyMode == 0) {
            defaultBytes = null;
            byte[] prefix = getCachedBlock(2048);
            defaultBytes = new byte[prefix.length + 1];
            System.arraycopy(prefix, 0, defaultBytes, 0, prefix.length);
            defaultBytes[defaultBytes.length - 1] = (byte) (byteDefault + 48);
            sprites[0].paletteIndex = 5;
            sprites[0].drawText(g, defaultBytes, 120, textY, 3);
        }
    }

    private static void drawBanner(Graphics g, int bannerIdx) { drawMessage(g, bannerIdx, 22); }

    private static void drawProgressBar(Graphics g, int centerX, int y, int width, int fill, boolean redraw) {
        Sprite sprite = fetchSprite(66);
        // Fill is clamped to the bar width. Caps (frames 0 and 1) and background (frame 4) are
        // drawn only when redraw is set, and redraw also resets progressFill.
        if (fill > width) fill = width;
        int left = centerX - (width >> 1);
        if (redraw) {
            sprite.drawFrame(g, 0, left, y);
            sprite.drawFrame(g, 1, left + width, y);
            for (int i = 0; i < width; ++i)
                sprite.drawFrame(g, 4, left + i, y);
            progressFill = 0;
        }
        // only the part filled since the last call is drawn
        for (int i = progressFill; i < fill; ++i)
            sprite.drawFrame(g, 3, left + i, y);
        sprite.drawFrame(g, 2, left + fill, y);
        progressFill = fill;
    }

    private static void drawGauge(int value, int max, boolean redraw, boolean raised) {
        int y = raised ? 270 : 306;
        // Maps value out of max onto 216 pixels, minus 2. For example, 1 of 2 gives 106.
        // max must be nonzero.
        int fill = 216 * value / max - 2;
        drawProgressBar(graphics, 120, y, 216, fill, redraw);
    }

    private static void drawScene() {
        // A full redraw happens when dirty2 is set or hudY is 0. Otherwise only units, offsets,
        // sprites and the popup are updated.
        if (dirty2 || hudY == 0) {
            setClipToGame();
            flipBackBuffer();
        } else {
            Unit.render();
            applyAllOffsets();
            flushSprites();
            updatePopupTransform();
        }
        if (endFlag && !paused) {
            setClipToGame();
            // The line alternates between two colours on odd and even frames, spanning the gap
            // between the clipW and clipH margins at row bulletCount2.
            graphics.setColor((frameCount & 1) == 0 ? -16711936 : -1);
            graphics.drawLine(clipW + 1, bulletCount2, 240 - clipH - 1, bulletCount2);
        }
        paintHud();
        drawBoss();
        Unit.paintAll();
        // Groups are refreshed in order 3, 2, 1, 0.
        for (int i = 4; i > 0;) {
            int group = --i;
            sin(group);
            refreshGroup(group);
        }
        drawPopup();
        repaintIfDirty();
        // A zero hudY forces the next call into a full redraw. It is forced to 0 while effects are
        // pending (unless hudY is 3) or while delayTicks runs.
        hudY = mapHeight3;
        if (Unit.pendingEffects > 0 && hudY != 3) hudY = 0;
        if (delayTicks > 0) hudY = 0;
    }

    private static void formatMinutes(int seconds, byte[] buf) {
        // Writes mm:ss into the first five bytes. For example, 754 becomes "12:34". Minutes past
        // 99 wrap because only the two lowest digits are written.
        if (buf.length < 5) return;
        int min = seconds / 60;
        int sec = seconds % 60;
        buf[0] = (byte) (48 + min / 10 % 10);
        buf[1] = (byte) (48 + min % 10);
        buf[2] = 58;
        buf[3] = (byte) (48 + sec / 10 % 10);
        buf[4] = (byte) (48 + sec % 10);
    }

    private static void formatHms(int seconds, byte[] buf) {
        // Needs an 8-byte array, with no length check. For example, 3725 becomes "01:02:05".
        int hour = seconds / 3600;
        int min = (seconds - hour * 3600) / 60;
        int sec = seconds % 60;
        buf[0] = (byte) (48 + hour / 10 % 10);
        buf[1] = (byte) (48 + hour % 10);
        buf[2] = 58;
        buf[3] = (byte) (48 + min / 10 % 10);
        buf[4] = (byte) (48 + min % 10);
        buf[5] = 58;
        buf[6] = (byte) (48 + sec / 10 % 10);
        buf[7] = (byte) (48 + sec % 10);
    }

    private static void shakeScreen() {
        // translate is relative to the current origin. Even dialogFrames move it by -2,-2, and odd
        // ones leave it unchanged. dirty2 forces a full redraw.
        if ((dialogFrames & 1) == 0) graphics.translate(-2, -2);
        else graphics.translate(0, 0);
        dirty2 = true;
    }

    private static int clampToScreen(Image image, int centerX, int margin) {
        int width = image.getWidth();
        // centerX is the image's centre x. The centre is moved so the image stays margin
        // pixels inside the 240-wide screen. For example, width 100, centre 40 and margin 10 give
        // a left edge of -10, so the centre becomes 60.
        int left = centerX - (width >> 1);
        int right = left + width;
        int maxRight = 240 - margin;
        if (left < margin) centerX += margin - left;
        else if (right > maxRight) centerX -= right - maxRight;
        return centerX;
    }

    /*
     * Drives two independent scrollable menu lists and a small pool of animated overlay images for a
     * MIDP canvas, all held in static parallel arrays. A list slot is filled by loadLevel from a data
     * stream. handleInput then moves the selection or cycles the selected cell's value and queues
     * events, and renderRows repaints only the rows marked dirty unless a full redraw is forced.
     * Overlay images are claimed with addSprite and configureSprite, advanced once per tick by
     * updateSprites through enter, hold and exit phases, then handed to flushSprites and painted per
     * layer by drawSprites. Every list array is indexed first by slot (0 or 1), and the per-cell
     * arrays hold at most 15 cells.
     */

  /**
   * Reads one list definition from stream streamId into slot: first header fields, then
   * frameHeight cell records, each with key, payload, kind and an optional value list. From these
   * it derives the layout and creates the up and down indicator actors. padTop and padBottom rows
   * around baseY give frameAlpha = 1 + padTop + padBottom visible rows. For example, baseY 160,
   * pads 2 and 2 and a row pitch of 20 give 5 rows from y 120 to 200, with the up actor placed at
   * 100 and the down actor at 220 before their offsets.
   */
  private static void loadLevel(int slot, int streamId) {
    try {
      DataInputStream stream = openStream(streamId);
      frameHotX[slot] = stream.readShort();
      short baseY = stream.readShort();
      byte padTop = stream.readByte();
      byte padBottom = stream.readByte();
      frameGroup[slot] = stream.readByte();
      drawMode[slot] = stream.readByte();
      frameWidth[slot] = stream.readShort();
      frameDelay[slot] = stream.readByte();
      int spriteId = stream.readInt();
      short leftOffX = stream.readShort();
      short leftOffY = stream.readShort();
      short rightOffX = stream.readShort();
      short rightOffY = stream.readShort();
      fontIndex[slot] = stream.readInt();

      frameCountA[slot] = stream.readByte();
      focusColor[slot] = stream.readByte();
      frameCountC[slot] = stream.readByte();
      frameLoop[slot] = stream.readByte();
      frameIdA[slot] = stream.readInt();
      frameIdB[slot] = stream.readInt();
      cursorIds[slot] = stream.readInt();
      frameSeqA[slot] = stream.readShort();
      frameSeqB[slot] = stream.readShort();
      flagBits[slot] = stream.readByte();
      short downSpriteId = stream.readShort();
      frameFlagA[slot] = stream.readByte();
      frameFlagB[slot] = stream.readByte();
      frameFlip[slot] = stream.readByte() == 1;
      frameHeight[slot] = stream.readInt();
      // The stored count must fit the 15-cell arrays, counting the extra entry dropped below.
      for (int cell = 0; cell < frameHeight[slot]; cell++) {
        animFrames[slot][cell] = stream.readShort();
        cellXs[slot][cell] = stream.readShort();
        cellKeys[slot][cell] = stream.readShort();
        cellKinds[slot][cell] = (short) stream.readByte();
        // The count is read as an int but narrowed to a byte; with zero or fewer values no arrays
        // are allocated, and handleInput will not cycle this cell.
        byte valueCount = (byte) stream.readInt();
        cellFrameCounts[slot][cell] = valueCount;
        if (valueCount > 0) {
          cellValueArrays[slot][cell] = new short[valueCount];
          cellFrameData[slot][cell] = new short[valueCount];
          for (int k = 0; k < valueCount; k++) {
            cellValueArrays[slot][cell][k] = stream.readShort();
          }
          // Each cell with values starts on its first value.
          cellFrames[slot][cell] = 0;
        }
        // Only the first shown events are in the stream; the remaining value positions get event
        // 0.
        byte shown = (byte) stream.readInt();
        for (int k = 0; k < valueCount; k++) {
          cellFrameData[slot][cell][k] = k < shown ? stream.readShort() : (short) 0;
        }
        // an entry matching droppedLabel is read but its slot is overwritten by the next one
        if (animFrames[slot][cell] == droppedLabel) {
          cell--;
        }
      }
      frameAlpha[slot] = (byte) (1 + padTop + padBottom);
      frameHotY[slot] = (short) (baseY - padTop * frameGroup[slot]);
      if (droppedLabel != -1) {
        frameHeight[slot]--;
      }
      // A fresh load selects the first cell and scrolls to the top before the indicator frames are
      // derived.
      frameXA[slot] = 0;
      frameYA[slot] = 0;
      frameXB[slot] = 0;
      updateRowFlags(slot);
      frameSpritesA[slot] = null;
      downWidgets[slot] = null;
      // A negative sprite id means no indicators; otherwise the up actor sits one row above the
      // first visible row and the down actor one row below the last, each shifted by its stored
      // offset.
      if (spriteId >= 0) {
        frameObjects[slot] = fetchSprite(spriteId);
        frameSpritesA[slot] = allocSlot(frameObjects[slot], 0, frameHotX[slot] + leftOffX,
          baseY - (padTop + 1) * frameGroup[slot] + leftOffY, colWidth[slot], 0, 2, true, false, -1, -1, 0);
        downWidgets[slot] = allocSlot(frameObjects[slot], 0, frameHotX[slot] + rightOffX,
          baseY + (padBottom + 1) * frameGroup[slot] + rightOffY, downFrame[slot], 0, 2, true, false, -1, -1, 0);
      }
      if (downSpriteId >= 0) {
        frameObjectsB[slot] = fetchSprite(downSpriteId);
      }
      frameImages[slot] = null;
      bgColor[slot] = 0;
      drainEvent(12);
      useAltStyle = false;
    } catch (Exception ex) {
      frameHeight[slot] = 0;
      frameObjects[slot] = null;
      frameSpritesA[slot] = null;
      downWidgets[slot] = null;
      frameObjectsB[slot] = null;
    }
  }

  private static int getSelectedIndex(int slot) {
    return frameXA[slot];
  }

  /**
   * These accessors read fields of the selected cell, so frameXA must be a valid index into the
   * loaded list.
   */
  private static int getCellKey(int slot) {
    return cellKeys[slot][frameXA[slot]];
  }

  private static int getCellX(int slot) {
    return cellXs[slot][frameXA[slot]];
  }

  private static int getCellFrame(int slot) {
    return cellFrames[slot][frameXA[slot]];
  }

  /**
   * Sets a cell's value index modulo its value count, e.g. value 7 with 3 values gives 1; cells
   * without values are left unchanged. Java's remainder keeps the sign, so only a non-negative
   * value lands in 0..count-1.
   */
  private static void setCellFrame(int slot, int cell, int value) {
    byte count;
    if ((count = cellFrameCounts[slot][cell]) > 0) {
      cellFrames[slot][cell] = (short) (byte) (value % count);
    }
  }

  /**
   * Returns the first loaded cell whose key matches, or -1; only the first frameHeight cells are
   * searched.
   */
  private static int findCellIndex(int slot, int key) {
    for (int cell = 0; cell < frameHeight[slot]; cell++) {
      if (cellKeys[slot][cell] == key) {
        return cell;
      }
    }
    return -1;
  }

  /**
   * colWidth becomes 0 at the top of a non-wrapping list and 1 otherwise; downFrame becomes 3 at
   * the bottom of a non-wrapping list and 4 otherwise. Both are passed as frame numbers to the up
   * and down actors.
   */
  private static void updateRowFlags(int slot) {
    colWidth[slot] = frameXA[slot] <= 0 && !frameFlip[slot] ? 0 : 1;
    downFrame[slot] = frameXA[slot] >= frameHeight[slot] - 1 && !frameFlip[slot] ? 3 : 4;
  }

  /**
   * Empties the slot and releases its indicator actors; droppedLabel returns to -1, so a later
   * loadLevel drops no entry.
   */
  private static void clearLevel(int slot) {
    frameHeight[slot] = 0;
    frameObjects[slot] = null;
    if (frameSpritesA[slot] != null) {
      markActorDirty(frameSpritesA[slot]);
    }
    if (downWidgets[slot] != null) {
      markActorDirty(downWidgets[slot]);
    }
    frameObjectsB[slot] = null;
    droppedLabel = -1;
  }

  /**
   * Applies one tick of held input to slot. The first test routes the cycle case to the final else
   * branch: when mask 8256 or 393248 is held and the selected cell has values, the value index
   * advances with wrap. Otherwise the masks are checked in this order, so only one action runs per
   * call: 393248 activates the cell, 1028 moves the selection up, 4352 moves it down, and 2064
   * steps the value back.
   */
  private static void handleInput(int slot) {
    if (!isHeld(8256) && !isHeld(393248) || !(cellFrameCounts[slot][frameXA[slot]] > 0)) {
      if (isHeld(393248)) {
        // A cell with payload 0 and key -1 counts as empty and queues nothing; otherwise event 12
        // is queued, followed by the payload.
        if (getCellX(slot) != 0 || getCellKey(slot) != -1) {
          queueEvent(12);
          queueEvent(getCellX(slot));
        }
      } else {
        if (isHeld(1028)) {
          int moved = 0;
          if (frameXA[slot] > 0) {
            frameXA[slot]--;
            // Moving above the first visible row scrolls so the selection becomes the top row and
            // forces a full redraw; otherwise only the old and new rows are marked dirty.
            if (frameXA[slot] < frameYA[slot]) {
              frameYA[slot] = frameXA[slot];
              redrawRow[slot] = true;
            } else {
              cellDirty[slot][frameXA[slot] + 1] = true;
              cellDirty[slot][frameXA[slot]] = true;
            }
            moved = 1;
          } else {
            // At the top, a wrapping list jumps to the last cell and scrolls so it is the bottom
            // visible row; e.g. 8 cells and 5 rows give selection 7 and top row 3.
            if (frameFlip[slot]) {
              frameXA[slot] = frameHeight[slot] - 1;
              if (frameAlpha[slot] < frameHeight[slot]) {
                frameYA[slot] = frameXA[slot] - frameAlpha[slot] + 1;
              }
              redrawRow[slot] = true;
              moved = 1;
            }
          }
          if (moved != 0) {
            updateRowFlags(slot);
            setActorFrame(frameSpritesA[slot], 2, 1);
            setActorAnim(frameSpritesA[slot], colWidth[slot], 2);
            setActorFrame(downWidgets[slot], downFrame[slot], 2);
          }
        } else {
          if (isHeld(4352)) {
            int moved = 0;
            if (frameXA[slot] < frameHeight[slot] - 1) {
              frameXA[slot]++;
              // Moving past the last visible row scrolls by one; e.g. with 5 rows and top row 0,
              // reaching cell 5 sets the top row to 1.
              if (frameXA[slot] - frameYA[slot] >= frameAlpha[slot]) {
                frameYA[slot] = frameXA[slot] - frameAlpha[slot] + 1;
                redrawRow[slot] = true;
              } else {
                cellDirty[slot][frameXA[slot] - 1] = true;
                cellDirty[slot][frameXA[slot]] = true;
              }
              moved = 1;
            } else {
              // Wrapping down returns to cell 0; the scroll resets only when the list is longer
              // than the visible window.
              if (frameFlip[slot]) {
                frameXA[slot] = 0;
                if (frameAlpha[slot] < frameHeight[slot]) {
                  frameYA[slot] = 0;
                }
                redrawRow[slot] = true;
                moved = 1;
              }
            }
            if (moved != 0) {
              updateRowFlags(slot);
              setActorFrame(downWidgets[slot], 5, 1);
              setActorAnim(downWidgets[slot], downFrame[slot], 2);
              setActorFrame(frameSpritesA[slot], colWidth[slot], 2);
            }
          } else {
            // Stepping back wraps from index 0 to the last value, then queues the chosen value's
            // event followed by event 13, and marks the row for repaint.
            if (isHeld(2064) && cellFrameCounts[slot][frameXA[slot]] > 0) {
              cellFrames[slot][frameXA[slot]]--;
              if (cellFrames[slot][frameXA[slot]] < 0) {
                cellFrames[slot][frameXA[slot]] = (short) (cellFrameCounts[slot][frameXA[slot]] - 1);
              }
              short index = cellFrames[slot][frameXA[slot]];
              queueEvent(cellFrameData[slot][frameXA[slot]][index]);
              queueEvent(13);
              cellDirty[slot][frameXA[slot]] = true;
            }
          }
        }
      }
    } else {
      // Stepping forward wraps past the last value to 0, e.g. with 3 values, 2 goes to 0.
      cellFrames[slot][frameXA[slot]]++;
      if (cellFrames[slot][frameXA[slot]] >= cellFrameCounts[slot][frameXA[slot]]) {
        cellFrames[slot][frameXA[slot]] = 0;
      }
      short index = cellFrames[slot][frameXA[slot]];
      queueEvent(cellFrameData[slot][frameXA[slot]][index]);
      queueEvent(13);
      cellDirty[slot][frameXA[slot]] = true;
    }
  }

  /**
   * Repaints the visible rows of slot. With force, the background is drawn (unless its id is 1560)
   * and every row is redrawn; otherwise only rows flagged in cellDirty are painted, so callers
   * mark rows dirty instead of clearing the screen.
   */
  private static void renderRows(int slot, boolean force) {
    if (force) {
      if (frameIdA[slot] != 1560) {
        drawBanner(graphics, frameIdA[slot]);
      }
      redrawRow[slot] = true;
    }
    saveClip();
    boolean forceRow = redrawRow[slot];
    for (int line = 0; line < frameAlpha[slot]; line++) {
      int cell;
      if ((cell = frameYA[slot] + line) < frameHeight[slot] && (cellDirty[slot][cell] || forceRow)) {
        // rowY is the row's anchor and textY lies half a pitch above it, so the row band is
        // centred on rowY; e.g. rowY 140 and pitch 20 give a band from 130 to 150.
        int textY = frameHotY[slot] + line * frameGroup[slot] - (frameGroup[slot] >> 1);
        int rowY = frameHotY[slot] + line * frameGroup[slot];
        int selected = cell == frameXA[slot] ? 1 : 0;
        int hasValue = cellXs[slot][cell] == 0 && cellKeys[slot][cell] == -1 ? 0 : 1;
        // A background image is redrawn through a clip limited to the row band; failing that, a
        // nonzero bgColor fills the band one pixel taller. With neither, nothing clears the band.
        if (frameImages[slot] != null) {
          graphics.setClip(0, textY, 240, frameGroup[slot]);
          graphics.drawImage(frameImages[slot], 0, 0, 0);
          restoreClip();
        } else {
          if (bgColor[slot] != 0) {
            graphics.setColor(bgColor[slot]);
            graphics.fillRect(0, textY - 1, 240, frameGroup[slot] + 1);
          }
        }
        byte textColor;
        byte flag;
        // Unselected rows, and every row while useAltStyle is set, use the normal color pair; the
        // selected row uses the focus pair. Empty cells (payload 0 and key -1) take the second
        // color of each pair.
        if (selected == 0 || useAltStyle) {
          textColor = hasValue != 0 ? frameCountA[slot] : frameCountC[slot];
          flag = frameFlagB[slot];
        } else {
          textColor = hasValue != 0 ? focusColor[slot] : frameLoop[slot];
          flag = frameFlagA[slot];
        }
        if (frameObjectsB[slot] != null) {
          frameObjectsB[slot].drawFrame(graphics, flag, frameHotX[slot], rowY);
        }
        byte[] text = getCachedBlock(animFrames[slot][cell]);
        sprites[fontIndex[slot]].paletteIndex = textColor;
        sprites[fontIndex[slot]].drawText(graphics, text, frameHotX[slot], rowY, drawMode[slot]);
        // Cells with values also draw their current value at frameWidth and set dirty2.
        if (cellFrameCounts[slot][cell] > 0) {
          sprites[fontIndex[slot]].textWidth(text, 0, text.length - 1);
          drawCellLabel(slot, cell, frameWidth[slot], rowY + 3, frameDelay[slot], cell == frameXA[slot]);
          dirty2 = true;
        }
        // Without keyMode 1, measureText runs on the row text first, and the icon is offset from
        // frameHotX by half of Sprite.lastWidth.
        if (isActionKey(animFrames[slot][cell])) {
          if (keyMode == 1) {
            drawLockIcon(graphics, frameWidth[slot] + Sprite.lastWidth / 2 + 15, rowY + 1, 6);
          } else {
            sprites[fontIndex[slot]].measureText(text, false);
            drawLockIcon(graphics, frameHotX[slot] + Sprite.lastWidth / 2 + 5, rowY + 1, 6);
          }
        }
        // Clearing the flag means the row is not repainted again until input marks it or a full
        // redraw is forced.
        cellDirty[slot][cell] = false;
      }
    }
    // The forced-redraw flag is dropped only after every visible row has been handled.
    redrawRow[slot] = false;
    restoreClip();
  }

  /**
   * Draws a cell's current value: kind 1 looks up a text block by the value, kind 2 prints the
   * value in decimal, and any other kind draws nothing. Frames 6 and 7 of the slot's indicator
   * sprite serve as the arrows.
   */
  private static void drawCellLabel(int slot, int cell, int x, int y, int align, boolean selected) {
    byte[] text;
    if (cellKinds[slot][cell] == 1) {
      text = getCachedBlock(cellValueArrays[slot][cell][cellFrames[slot][cell]]);
    } else {
      if (cellKinds[slot][cell] == 2) {
        // count decimal digits of the value
        int digits = 1;
        int value = cellValueArrays[slot][cell][cellFrames[slot][cell]];
        // For example, 305 divides down to 30 and then 3, giving 3 digits, so the buffer is
        // exactly sized for writeDecimal.
        while (value >= 10) {
          value /= 10;
          digits++;
        }
        text = new byte[digits];
        writeDecimal(cellValueArrays[slot][cell][cellFrames[slot][cell]], text, 0);
      } else {
        return;
      }
    }
    sprites[fontIndex[slot]].drawText(graphics, text, x, y - 1, align);
    if (selected) {
      // arrows on both sides of the selected value
      int width = sprites[fontIndex[slot]].textWidth(text, 0, text.length - 1);
      // left starts 9 pixels before x and moves back by the full text width for right alignment
      // (bit 8), or by half of it rounded up for centred alignment (bit 1). For example, x 100,
      // width 21 and centred give 100 - 9 - 11 = 80.
      int left = x - 9;
      if ((align & 1) != 0) {
        left -= (width >> 1) + ((width & 1) == 0 ? 0 : 1);
      } else {
        if ((align & 8) != 0) {
          left -= width;
        }
      }
      // The right arrow lands 3 pixels past the text's end; in the example the text spans 89 to
      // 110 and right = 80 + 12 + 21 = 113.
      int right = left + 7 + 4 + width + 1;
      int top = y;
      byte frameGroupValue = frameGroup[slot];
      // Alignment bit 2 raises the arrows by 6 pixels and bit 32 by a full row pitch.
      if ((align & 2) != 0) {
        top -= 6;
      } else {
        if ((align & 32) != 0) {
          top -= frameGroupValue;
        }
      }
      frameObjects[slot].drawAnimFrame(graphics, 6, 0, left, top, 0, 0, 0);
      frameObjects[slot].drawAnimFrame(graphics, 7, 0, right, top, 0, 0, 0);
    }
  }

  /**
   * Empties the overlay pool and restores buttonX to the identity order 0..8, so the next
   * addSprite returns id 0.
   */
  private static void clearSprites() {
    delayTicks = 0;
    for (short i = 0; i < 9; i++) {
      buttonX[i] = i;
      buttonImages[i] = null;
    }
  }

  /**
   * Claims the next free overlay slot, or returns -1 when all nine are taken. x and y give the
   * rest position, scale the hold duration after scaleTime, state the layer drawSprites paints it
   * in, and group the display mode during the hold. Without configureSprite the enter and exit
   * offsets stay zero, so the sprite never moves.
   */
  private static short addSprite(Image image, int state, int x, int y, int scale, int group) {
    if (delayTicks >= 9) {
      return -1;
    }
    short id = buttonX[delayTicks];
    delayTicks++;
    buttonImages[id] = image;
    buttonState[id] = (byte) state;
    buttonW[id] = 0;
    buttonH[id] = 0;
    buttonMinX[id] = 0;
    buttonKind[id] = 0;
    buttonMaxX[id] = (short) x;
    buttonMinY[id] = (short) y;
    buttonMaxY[id] = (short) scaleTime(scale);
    buttonGroup[id] = (byte) group;
    buttonTargetX[id] = 0;
    buttonTargetY[id] = 0;
    buttonTargetW[id] = 0;
    buttonTargetKind[id] = 0;
    buttonHoverX[id] = 0;
    buttonHoverY[id] = 0;
    buttonHoverW[id] = 0;
    buttonHoverH[id] = 0;
    buttonHoverKind[id] = 0;
    buttonHoverGroup[id] = 0;
    buttonPressX[id] = 0;
    buttonPressY[id] = -1000;
    buttonPressW[id] = -1000;
    buttonCursorX[id] = -1000;
    buttonCursorY[id] = -1000;
    // A true buttonEnabled makes drawSprites skip the sprite on its first pass and clear the flag.
    buttonEnabled[id] = true;
    buttonVisible[id] = false;
    buttonFocused[id] = false;
    buttonPressed[id] = false;
    buttonAnim[id] = 0;
    return id;
  }

  /**
   * Sets the enter and exit motion of slot id, ignoring the negative id returned by a full pool.
   * The enter phase uses display mode kind, offset (x, y) and duration scaleTime(scaleX); the exit
   * phase uses display mode scaleY, offset (targetX, targetY) and duration scaleTime(targetScale).
   */
  private static void configureSprite(short id, int kind, int x, int y, int scaleX, int scaleY, int targetX, int targetY, int targetScale) {
    if (id < 0) {
      return;
    }
    buttonKind[id] = (byte) kind;
    buttonW[id] = (short) x;
    buttonH[id] = (short) y;
    buttonMinX[id] = (short) scaleTime(scaleX);
    buttonTargetKind[id] = (byte) scaleY;
    buttonTargetX[id] = (short) targetX;
    buttonTargetY[id] = (short) targetY;
    buttonTargetW[id] = (short) scaleTime(targetScale);
    buttonHoverKind[id] = 0;
    buttonHoverGroup[id] = (byte) kind;
    // The phase timer starts at the enter duration and counts down in updateSprites.
    buttonPressX[id] = buttonMinX[id];
  }

  // swaps the freed slot id to the end of the active range
  private static void removeSprite(int index) {
    // Because another id moves into index, a caller scanning forward must recheck that index. For
    // example, active [4,1,7] with index 0 removed gives [7,1], with 4 parked just past the active
    // range.
    delayTicks--;
    short id = buttonX[index];
    buttonX[index] = buttonX[delayTicks];
    buttonX[delayTicks] = id;
    buttonImages[id] = null;
  }

  /**
   * Resets the pool and shows effectImages[index] at (120, 160). It stays hidden in mode 0 for an
   * enter of scaleTime(0), blinks in mode 2 for a hold of scaleTime(2000), then shows in mode 1
   * for an exit of scaleTime(500). Event 52 is queued when it retires.
   */
  private static void showEffect(int index) {
    clearSprites();
    short id;
    configureSprite(id = addSprite(effectImages[index], 0, 120, 160, 2000, 2), 0, 0, 0, 0, 1, 0, 0, 500);
    buttonAnim[id] = 52;
  }

  /**
   * Advances every active overlay by one tick: it retires finished sprites, then computes each
   * position, phase change and on-screen rectangle, and flags those whose rectangle differs from
   * the one last drawn.
   */
  private static void updateSprites() {
    // Event 30 adds an effectImages[2] sprite with the same timings as showEffect; its start y is
    // 252, or eventTimer - 320 + 252 in mode 3, held in the variable named x.
    if (consumeEvent(30)) {
      int x = mode != 3 ? 252 : eventTimer - 320 + 252;
      short id;
      configureSprite(id = addSprite(effectImages[2], 0, 50, x, 2000, 2), 0, 0, 0, 0, 1, 0, 0, 500);
    }
    int i = 0;
    // A retired sprite queues its buttonAnim event before removal; i does not advance after a
    // removal because removeSprite moves another id into position i.
    while (i < delayTicks) {
      if (buttonFocused[buttonX[i]]) {
        queueEvent(buttonAnim[buttonX[i]]);
        removeSprite(i);
      } else {
        i++;
      }
    }
    for (int ix = 0; ix < delayTicks; ix++) {
      short id = buttonX[ix];
      byte kind = buttonHoverKind[id];
      short x = buttonMaxX[id];
      short y = buttonMinY[id];
      short time = buttonPressX[id];
      // phase 0 moves in, phase 2 moves out, phase 1 holds
      if (kind == 0) {
        short span = buttonMinX[id];
        short dx;
        // Enter: the timer counts down from span, so the sprite slides from rest plus offset to
        // the rest position; e.g. dx 100 and span 10 give +100 at time 10, +50 at 5 and 0 at 0.
        // The division runs only for a nonzero offset, which needs a nonzero duration alongside
        // it.
        if ((dx = buttonW[id]) != 0) {
          x += dx * time / span;
        }
        short dy;
        if ((dy = buttonH[id]) != 0) {
          y += dy * time / span;
        }
      } else if (kind == 2) {
        // Exit runs the other way, moving from the rest position out to rest plus offset as time
        // falls from span to 0.
        short span = buttonTargetW[id];
        short dx;
        if ((dx = buttonTargetX[id]) != 0) {
          x += dx * (buttonTargetW[id] - time) / span;
        }
        short dy;
        if ((dy = buttonTargetY[id]) != 0) {
          y += dy * (buttonTargetW[id] - time) / span;
        }
      }
      buttonPressY[id] = x;
      buttonPressW[id] = y;
      // Retirement takes several ticks: the tick the exit timer ends sets buttonPressed, the next
      // sets buttonFocused, and the one after that removes the sprite.
      if (buttonPressed[id]) {
        buttonFocused[id] = true;
      }
      // At zero the phase advances: enter to hold with the hold duration and display mode, hold to
      // exit with the exit values, and exit to finished.
      if (buttonPressX[id] == 0) {
        switch (kind) {
        case 0:
          buttonHoverKind[id] = 1;
          buttonHoverGroup[id] = buttonGroup[id];
          buttonPressX[id] = buttonMaxY[id];
          break;
        case 1:
          buttonHoverKind[id] = 2;
          buttonHoverGroup[id] = buttonTargetKind[id];
          buttonPressX[id] = buttonTargetW[id];
          break;
        case 2:
          buttonPressed[id] = true;
          break;
        }
      } else {
        buttonPressX[id]--;
      }
      Image image;
      int width = (image = buttonImages[id]).getWidth();
      int height = image.getHeight();
      int drawX = buttonPressY[id] - (width >> 1);
      int drawY = buttonPressW[id] - (height >> 1);
      // a zero width hides the sprite; modes 2 and 3 blink
      switch (buttonHoverGroup[id]) {
      case 0:
        width = 0;
        break;
      case 2:
        // Mode 2 toggles every 4 ticks and mode 3 every 2 ticks, while mode 1 always shows.
        if ((buttonPressX[id] & 4) != 0) {
          width = 0;
        }
        break;
      case 3:
        if ((buttonPressX[id] & 2) != 0) {
          width = 0;
        }
        break;
      }
      buttonCursorX[id] = (short) drawX;
      buttonCursorY[id] = (short) drawY;
      buttonCursorW[id] = (short) width;
      buttonCursorH[id] = (short) height;
      // A rectangle different from the last drawn one flags the sprite for flushSprites; the flag
      // accumulates until flushed.
      buttonVisible[id] |= width != buttonHoverW[id] || height != buttonHoverH[id] || drawX != buttonHoverX[id] || drawY != buttonHoverY[id];
    }
  }

  /**
   * For each flagged sprite, passes its last drawn rectangle to clipToRect and clears the flag. It
   * reads the rectangle recorded by drawSprites, so it must run before drawSprites records the new
   * one.
   */
  private static void flushSprites() {
    if (delayTicks == 0) {
      return;
    }
    for (int i = 0; i < delayTicks; i++) {
      short id = buttonX[i];
      if (buttonVisible[id]) {
        short w = buttonHoverW[id];
        short h = buttonHoverH[id];
        if (w != 0 && h != 0) {
          clipToRect(buttonHoverX[id], buttonHoverY[id], w, h);
        }
        buttonVisible[id] = false;
      }
    }
  }

  /**
   * Paints the active, unfinished sprites of one layer at the rectangle computed by updateSprites
   * and records that rectangle as last drawn; a zero width or height skips the image but is still
   * recorded.
   */
  private static void drawSprites(byte group) {
    if (delayTicks == 0) {
      return;
    }
    setClipToGame();
    for (int i = 0; i < delayTicks; i++) {
      short id = buttonX[i];
      // The first pass after addSprite only clears this flag, so nothing is drawn or recorded for
      // the sprite on that pass.
      if (buttonEnabled[id]) {
        buttonEnabled[id] = false;
      } else {
        if (!buttonPressed[id] && buttonState[id] == group) {
          short x = buttonCursorX[id];
          short y = buttonCursorY[id];
          short w = buttonCursorW[id];
          short h = buttonCursorH[id];
          if (w != 0 && h != 0) {
            graphics.drawImage(buttonImages[id], x, y, 0);
          }
          buttonHoverX[id] = x;
          buttonHoverY[id] = y;
          buttonHoverW[id] = w;
          buttonHoverH[id] = h;
        }
      }
    }
  }

    /*
     * Drives one game screen from static state: it picks and loads a level resource, keeps the
     * heads-up display (HUD) text as byte buffers, and routes sound and vibration requests. Level
     * loading runs loadStage, which chooses a resource id, then loadLevel, where readHeader must run
     * first because it sets mode, and mode picks the reader for the level body. The HUD labels are
     * rewritten only when their source value changes, and they set hudDirty; paintHud draws them into
     * a 25-pixel top strip and clears the flag, and repaintIfDirty calls it only while a flag is set.
     * Stage progress is stored as 4-bit values packed into the longs of bitMasks, and resetState
     * clears all of it.
     */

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
            sprites[0].prepareFrames(
                7 - 1, 27, 36, -1);
            sprites[0].prepareFrames(7 - 1,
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
        paintHud();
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
     * The argument is used only to detect a change. The text comes from trialRemaining in whole
     * thousands (for example, 75000 gives 75), formatted by formatMinutes into saveNameShort. That
     * shown value, not the argument, becomes the new loadedSlot. Afterwards hudDirty is set, so
     * the next repaintIfDirty draws it.
     */
    private static void updateTimeLabel(int seconds) {
        if (seconds != loadedSlot) {
            int shown;
            formatMinutes(
                shown = trialRemaining / 1000,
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
        // In gameMode 4 the label is left as it is, matching paintHud, which does not draw it in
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
        int l = levelCell + 1;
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
    private static void paintHud() {
        if (graphics == null) return;
        hudGraphics = graphics;
        graphics.setClip(0, 0, 240, 25);
        flipBackBuffer();
        if (gameMode != 4) {
            sprites[0].selectPalette(7 - 1);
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
            paintHud();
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
        short index = layerTable[
            i % layerTable.length];
        queueSound(index, false);
    }

    /**
     * A linear search; a null table yields false instead of failing.
     */
    private static boolean containsSound(int index) {
        if (layerTable == null) {
            return false;
        }
        for (int i = 0;
             i < layerTable.length; i++) {
            if (index == layerTable[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vibrates for 400 ms only when vibrationEnabled is set; errors from the display are ignored.
     */
    public static final void vibrate() {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(
                    midlet).vibrate(400);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stream 30 holds an int count and that many bytes, then an int count and that many pairs of
     * shorts, one short into queueXs and one into queueFrames. Any exception stops the reading and leaves
     * what was read so far.
     */
    private static void loadSoundTable() {
        DataInputStream dis =
            openStream(30);
        try {
            bonusLeft =
                dis.readInt();
            int i = 0;
            for (;
                 i < bonusLeft; i++) {
                hudDigits[i] =
                    dis.readByte();
            }

            bonusRight =
                dis.readInt();

            for (i = 0;
                 i < bonusRight; i++) {
                queueXs[i] =
                    dis.readShort();
                queueFrames[i] =
                    dis.readShort();
            }
        } catch (Exception ex) {
        }
    }

    private static void resetCounters() {
        comboScore = 0;
        levelPoints = 0;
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
            configureSprite(fx, 0, 0, 0, 100, 1,
                0, -20, 500);
        }
    }

    /**
     * Ignored in gameMode 4, and also while paused unless the game was won. Points go to both
     * comboScore and levelPoints.
     */
    public static final void addScore(int val) {
        if (paused && !gameWon
            || gameMode == 4) {
            return;
        }
        comboScore += val;
        levelPoints += val;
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
        totalScore = 0;
        totalPlayTime = 0;
        bonusCount3 = 0;
        bonusTimer = 0;
        lifetimeTotal = 0;
        recordScore = 0;
        recordTime = 0;
        recordCount = 0;
        recordBonus = 0;
        recordLevel = 0;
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
     * most 1. If every column is above 1, levelCell keeps its previous value.
     */
    private static void findCurrentSlot() {
        if (getNibble(9, 10) > 1) {
            currentStage =
                random(10);
            levelCell =
                random(11);
            return;
        }
        currentStage = countSlots();
        for (int j = 0; j < 10; j++) {
            if (getNibble(currentStage, j)
                <= 1) {
                levelCell = j;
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
        s.load(getCachedBlock(id), 0);
        s.charMap = tbl;
        return s;
    }

    /**
     * The identity table is built first because both sprites take it as their character map.
     */
    private static void loadFonts() {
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
                levelCosts[i] =
                    dis.readShort();
                levelKinds[i] =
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
                    levelGridC[i][j] =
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
     * Picks the level resource: gameMode 4 uses spawnTable[actorSpeed] and loads lesson actorSpeed,
     * gameMode 3 always uses 213, and other modes look it up in levelGridA. currentSeq keeps the
     * id so reloadLevel can reopen the same resource.
     */
    private static void loadStage() {
        countD = 0;
        short level;
        if (gameMode == 4) {
            level =
                spawnTable[actorSpeed];
            loadTutorialSteps(actorSpeed);
        } else if (gameMode == 3) {
            level = 213;
        } else {
            level =
                levelGridA[currentStage]
                [levelCell];
        }
        currentSeq = level;
        loadLevel(level);
    }

    private static void prepareStage() {
        baseX = 0;
        bonusMultiplier = 0;
        countC = 0;
        if (gameMode == 4) {
            levelVariant = 1;
            actorDir = 0;
        } else if (gameMode == 3) {
            levelVariant = 1;
            advanceNote = 0;
        } else {
            // bestTime and lastColumn hold the stage and level that were prepared last. Playing
            // the same one again increases levelVariant as an attempt count, and a loss (paused and
            // not won) sets advanceNote to 1. A value of 2 is cleared back to 0 instead.
            if (bestTime
                == currentStage
                && lastColumn
                == levelCell) {
                if (advanceNote == 2) {
                    advanceNote = 0;
                } else if (paused
                    && !gameWon) {
                    advanceNote = 1;
                }
                levelVariant++;
            } else {
                advanceNote = 0;
                levelVariant = 1;
            }
            bestTime = currentStage;
            lastColumn = levelCell;
        }
        flags = 0;
        cameraX3 = 0;
        xPos = 0;
        paused = false;
        // Only gameMode 2 carries totalScore into the new level's score; every other mode starts
        // from 0.
        comboScore = gameMode == 2
            ? totalScore : 0;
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
                    loadLevel(dis);
                    break;
                case 3:
                    loadStage(dis);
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
                loadStage(dis);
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
            introBlock = dis.readShort();
            bitRepeatLeft = dis.readByte();

            hardMode =
                dis.readByte() != 0;
            dis.readByte();

            unlockBit = dis.readByte();
            winBonus = dis.readInt();

            goldTime =
                scaleTime(dis.readInt());
            goldBonus = dis.readInt();
            // silverTime is goldTime plus a second scaled value, so it is always measured from
            // the same base as goldTime.
            silverTime = goldTime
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

            tipCount =
                dis.readInt();

            // Each effect record is seven bytes on disk: two shorts and five bytes, the last of
            // which is skipped.
            for (i = 0; i < tipCount; i++) {
                tipTextIds[i] =
                    dis.readShort();
                tipSpriteIds[i] =
                    dis.readShort();
                tipFrames[i] =
                    dis.readByte();
                tipStyles[i] =
                    dis.readByte();
                tipLayouts[i] =
                    dis.readByte();
                tipFormats[i] =
                    dis.readByte();
                dis.readByte();
            }
            introTextId = dis.readShort();
            introSpriteId = dis.readShort();
            counterBJ = dis.readByte();
            introStyle = dis.readByte();
            dis.readByte();
            dis.readByte();
            introVariants = dis.readByte();
            winTextCount =
                dis.readInt();

            // Item records have two shorts and five bytes, of which the third and fourth are
            // skipped; alt records below use the same layout.
            for (i = 0; i < winTextCount;
                 i++) {
                winTextIds[i] =
                    dis.readShort();
                winSpriteIds[i] =
                    dis.readShort();
                winFrames[i] =
                    dis.readByte();
                winStyles[i] =
                    dis.readByte();
                dis.readByte();
                dis.readByte();
                winVariants[i] =
                    dis.readByte();
            }

            loseTextCount = dis.readInt();
            for (i = 0; i < loseTextCount;
                 i++) {
                loseTextIds[i] =
                    dis.readShort();
                loseSpriteIds[i] =
                    dis.readShort();
                loseFrames[i] =
                    dis.readByte();
                loseStyles[i] =
                    dis.readByte();
                dis.readByte();
                dis.readByte();
                loseVariants[i] =
                    dis.readByte();
            }
        } catch (Exception e) {
        }
    }

    /*
     * Runs a game screen from static state alone. A stepped loader builds effect images with a
     * transparent key colour and caches a menu background. readLevel fills the path, spawn points,
     * wave tables and damage stages from a stream. Each frame, updateBox moves a box along that
     * path, counts down per-line timers that call spawnNextGroup and spawnWave, and reacts to units
     * reaching the box through onTapUnit and onReleaseUnit. A second sliding box, driven by
     * startSelection and tickAnimation, carries a new unit in from a screen edge and attaches it to a
     * free unit. The two machines talk through queued events 28 and 29; unit positions are 16.16 fixed
     * point, while box positions are pixels on a 240 by 320 screen.
     */
    /*
     * Every field is static, so the menu loader, the sliding box and the level state machine all share
     * one copy of their state.
     */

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
                    menuSprite.selectPalette(counterBM);
                    // The sprite is drawn once and released straight away, so at most one layer
                    // sprite is held at a time.
                    menuSprite.drawFrame(backBuffer, counterBL, 120, 160);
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
                    menuSprite.selectPalette(counterBP);
                    menuSprite.drawFrame(backBuffer, counterBO, 120, 160);
                    menuSprite.release();
                }
                menuSprite = null;
                return;
            case 5:
                if (mode != 3) {
                    menuSprite = loadSpriteUncached(64);
                    menuSprite.drawFrame(backBuffer, 0, 120, 268);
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
                    // Each asset id in imageTable fills effectImages from index 6 upward.
                    for (int i = 0; i < imageTable.length; i++) {
                        effectImages[6 + i] = renderIcon(imageTable[i], 0, 0);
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
        (sprite = sprites[slot]).measureText(game_data, false);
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

        sprite.selectPalette(frame);
        sprite.drawText(g, game_data, 0, 0, 0);
        // Rows are packed at a stride of width, so the buffer holds exactly width times height
        // pixels.
        bufferImage.getRGB(fontOffsets, 0, width, 0, 0, width, height);
        // The key is read back as the device stored it (MicroEmulator's image Graphics has no
        // getDisplayColor), so the comparison still matches on displays with fewer colour bits;
        // alpha is forced to match the opaque values that getRGB returns.
        int[] stored = new int[1];
        g.fillRect(239, 17, 1, 1);
        bufferImage.getRGB(stored, 0, 1, 239, 17, 1, 1);
        int key = stored[0] | 0xFF000000;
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
        textBoxA = allocSlotSimple(backSprite, 0, 0, 0, 0, 0, 2, true);
        setActorEnabled(textBoxA, false);
        textBoxB = allocSlotSimple(fetchSprite(69), 0, 0, 0, 0, 1, 2, true);
        setActorEnabled(textBoxB, false);
    }

    // True if the unit can take a new unit on the given side.
    private static boolean canSelect(Unit controller, int alt) {
        // A unit with groupIndex -1 never qualifies; otherwise the side must be empty and canLink
        // must accept it.
        if (controller.groupIndex != -1
                && controller.members[alt] == null
                && controller.canMoveTo(alt, false)) {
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
        Unit[] candidates = new Unit[Unit.unitCount];
        int count = 0;
        Unit controller;
        int i;
        for (i = 0; i < Unit.unitCount; i++) {
            if (canSelect(controller = Unit.unitPool[i], 1)
                || canSelect(controller, 2)) {
                candidates[count] = controller;
                count++;
            }
        }
        if (count > 0) {
            // Pick one of the free units at random.
            dialogController = candidates[random(count)];
            // Side 1 is preferred when both sides are free.
            dialogIndex = canSelect(dialogController, 1) ? 1 : 2;
            // A negative Unit.nextType means no type is preset, so readCode supplies it.
            dialogCount = (Unit.nextType < 0) ? readCode() : Unit.nextType;
            dialogOpen = (Unit.lastSide == 3);
            charSpacing = dialogOpen ? -25 : (265);
            lineSpacing = 160;
            // Target x in pixels: the unit's 16.16 x plus 19 pixels along the side's x direction
            // and 10 along its y direction, shifted down by 16.
            int dx = dialogController.x
                    + (Unit.getCos(dialogIndex) * 1245184)
                    + (Unit.getSin(dialogIndex) * 655360) >> 16;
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

            setActorFrame(textBoxA, side, 2);
            setActorPos(textBoxA, charSpacing, lineSpacing);
            setActorEnabled(textBoxA, true);
            setActorFrame(textBoxB, dialogCount, 2);
            setActorEnabled(textBoxB, true);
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
        setActorFrame(textBoxA, side, 2);
        setActorPos(textBoxA, charSpacing, lineSpacing);
        setActorEnabled(textBoxA, true);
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
                if (dialogController.actionDelay < 0
                    && dialogController.members[dialogIndex] == null) {
                    startX = dialogController.x
                            + (Unit.getCos(dialogIndex) * 1245184)
                            + (Unit.getSin(dialogIndex) * 655360) >> 16;
                    startY = dialogController.y
                            + (Unit.getCos(dialogIndex) * 0)
                            + (Unit.getSin(dialogIndex) * -1114112) >> 16;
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
            setActorPos(textBoxA, curX, curY);
            setActorPos(textBoxB, curX, curY);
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
                        (unit = Unit.acquireUnit()).type = dialogCount;
                        attachNextTo(unit, dialogController, dialogIndex);
                        setActorEnabled(textBoxB, false);
                        break;
                    case 3:
                    case 4:
                        setActorEnabled(textBoxA, false);
                        animState = 0;
                        dialogController = null;
                        // Event 29 is what updateBox state 4 waits for before it returns to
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
        // Acts only during the slide-in. The new unit gets groupIndex -2 and flag 0x100000, the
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
            (unit = Unit.acquireUnit()).type = dialogCount;
            unit.groupIndex = -2;
            unit.setPosition(curX, curY);
            unit.flags |= 0x100000;
            setActorEnabled(textBoxB, false);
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
            if (point.isInsideRect(curX - 20, curY - 10, 40, 20)) {
                setActorFrame(
                        textBoxA,
                        dialogOpen ? 3 : 2,
                        1);
                setActorAnim(
                        textBoxA,
                        dialogOpen ? 1 : 0,
                        2);
                commitSelection();
                Unit.queueAction(point, 0, false);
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
        // Only the first unit gets the base position and flag 0x8000; startEmote(i * 2) staggers the
        // rest, so the fourth unit gets delay 6.
        for (int i = 0, count = trapTimers[wave]; i < count; i++) {
            Unit unit = Unit.acquireUnit();
            if (i == 0) {
                unit.flags |= 0x8000;
                unit.fixedX = xBase;
                unit.fixedY = yBase;
            }
            byte element = trapFrames[wave][i];
            byte delay = trapStates[wave][i];
            unit.type = trapFlags[wave][i];
            unit.flags |= trapX[wave][i];
            addSprite(unit, side, element, delay);
            unit.flags |= 0x800000;
            unit.snapToGroup();
            unit.markMoved();
            unit.savedType = 42;
            unit.startEmote(i * 2);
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

        dialogBox = allocSlotSimple(actorSprite, lightRadius, 120, 160, 0, 3, 2, false);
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
    private static void updateBox() {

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
                tryChangeActor(dialogBox, frame);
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
                tryChangeActor(dialogBox, frame);
                // Look for a unit touching a line near the current x position.
                if (!((attacking || Unit.frozen))) {

                    Unit selected = null;
                    // If several lines qualify, the last one checked wins and sets inventorySlot.
                    for (int i = 0; i < pathCount; i++) {
                        Unit hit;
                        if ((hit = slots[i].touchedUnit) != null
                                && hit.x >= (camX - 3)
                                && hit.x <= (camX + 3)) {
                            selected = hit;
                            inventorySlot = hit.groupIndex;
                        }
                    }
                    if (selected != null) {
                        attacking = true;
                        // On success, state choiceW runs until attackTimer drops below zero, which
                        // is 14 frames for a start of 12, and then returns to afterState.
                        if (selectChance >= random(100)) {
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
                    tryChangeActor(dialogBox, 7);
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
                tryChangeActor(dialogBox, 2);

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
                tryChangeActor(dialogBox, 3);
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
                tryChangeActor(dialogBox, 4);
                // Give a random number of units a random type used in this level.
                if (prevState != choiceCount) {
                    for (int a = randomRange(minDelay, maxDelay); a-- > 0;) {
                        Unit unit;
                        // Pool entries are picked at random, so they can repeat or be null. Each
                        // picked unit keeps its old type in prevType and gets findBit of the
                        // level's type mask at a random position below bitCount.
                        if ((unit = Unit.unitPool[random(Unit.unitCount)]) != null) {
                            unit.savedType = unit.type;
                            int bit = random(bitCount);
                            unit.type = findBit(trapCount, bit + 1);
                            unit.startEmote(a << 2);
                        }
                    }
                }
                if (attackTimer-- < 0) {
                    choiceCount = afterState;
                }
                break;
            case 6:
                tryChangeActor(dialogBox, 4);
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
                            unit.savedType = unit.type;
                            int bit = random(bitCount);
                            unit.type = findBit(trapCount, bit + 1);
                            unit.startEmote(a << 2);
                        }
                    }
                }
                if (attackTimer-- < 0) {
                    choiceCount = afterState;
                }
                break;
            case 7:
                tryChangeActor(dialogBox, 5);
                if (prevState != choiceCount) {
                    queueEvent(44);
                }
                if (attackTimer-- < 0) {
                    choiceCount = afterState;
                }
                break;

            case 8:
                tryChangeActor(dialogBox, 13);

                if (shopStock-- < 0) {
                    lightOn = savedShield;
                    choiceCount = savedState;
                }

                break;
            case 9:
                // End states: only the frame is shown.
                tryChangeActor(dialogBox, 10);
                break;
            case 10:
                tryChangeActor(dialogBox, 9);
                break;
        }
        setActorPos(dialogBox, camX, camY);
        // Wave timers and light checks stop while paused and once the health end state is reached.
        if (!paused && choiceCount != 9) {
            for (int i = 0; i < pathCount; i++) {
                // Per-line countdown until the next wave spawns.
                if (skillC[i] == 0) {
                    // A line at 0 reloads its timer only after its slot goes inactive, so with
                    // interval 100 the next wave comes 100 frames after the line frees up.
                    if (!slots[i].hasActor) {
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
                    if (lightObjects[i].anim == 5 && (lightObjects[i].flags & 8) == 0 && choiceCount != 8) {
                        Actor tempObj = lightObjects[i];
                        // Check Y overlap.
                        int tempY2 = camY + cutsceneSpan;
                        short y = tempObj.y;
                        int y2 = y + tempObj.rectHig;
                        int py2 = camY - cutsceneSpan;

                        // An overlap counts when the actor's top or bottom edge lies strictly
                        // inside the band camY ± cutsceneSpan; x is tested the same way with
                        // cutsceneStep.
                        if ((y > py2 && y < tempY2) || (y2 > py2 && y2 < tempY2)) {
                            // Check X overlap.
                            int tX2 = camX + cutsceneStep;
                            short x = tempObj.x;
                            int x2 = x + tempObj.rectWid;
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
        if (point.isInsideRect(camX - (size >> 1), camY - (size >> 1), size, size)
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
                setActorFrame(dialogBox, 6, 1);
                setActorAnim(
                        dialogBox, sType,
                        2);
                // The deflected unit leaves its slot (groupIndex -2), moves at half speed and stops
                // accelerating.
                point.groupIndex = -2;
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
                Unit.queueAction(point, 0, false);
            }
        }
    }

    public static final void onReleaseUnit(Unit point) {
         
        // Frees the unit's slot through releaseSlotRecord and charges drain energy; energy at or below
        // zero ends the run in state 10 on the next unpaused updateBox.
        releaseSlotRecord(point.groupIndex, false);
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

    /*
     * Holds a grid game's level, stage and tutorial logic in static state shared by every method, so
     * callers must keep to the load, update and release order. loadLevel reads per-step tables from a
     * stream, then builds the starting rows through updateBlocks and createSprite; updateLevel and
     * updateRowIntro then push new rows each frame, coloured from the preview pattern that
     * buildBlockPattern fills using findIndex. updateBoss moves a shared y offset that sinks and
     * shakes the whole field. updateTutorial is a four-state machine driven by the step records that
     * loadTutorialSteps reads. releaseLevelData drops the per-step tables once a level is done.
     */
    /*
     * All game state lives in static fields, so the methods take few arguments and exchange results by
     * writing fields that later calls read.
     */

    private static void advanceFrame() {
        // Moves to the next entry of the current group and loads its values
        final int group = colorIndex;
        // questFlags of -1 marks the first call, so no previous entry exists and the leg starts
        // from path point 0 instead of the last entry's point.
        activeSlot = questFlags == -1 ? 0 : nextSlot;
        questFlags++;
        // Wraps back to entry 0, for example size 3 and index 2 give 3 % 3 = 0; a group with size
        // 0 makes this throw ArithmeticException.
        questFlags %= groupSize[group];
        nextSlot = groupType[group][questFlags];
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
                blockSprites[i] = allocSlotSimple(blockSprite, 0, 150, 296, noteValues[i], 2, 2, true);
                setActorEnabled(blockSprites[i], false);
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
        int tripleCount = findIndex(0, random(100));
        int pairCount = findIndex(1, random(100));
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
            color = random(huffmanLengths[currentStep]);
            position += random(limit - position);
            // Bit n of usedMask marks cell n as taken; 7 << position marks the three cells of the
            // run.
            usedMask |= 7 << position;
            noteValues[position++] = color;
            noteValues[position++] = color;
            noteValues[position++] = color;
            limit += 3;
        }

        for (i = 0; i < pairCount; ++i) {
            color = random(huffmanLengths[currentStep]);

            // Linear probe from a random cell to the next free one, wrapping from 10 to 0; the cap
            // on pairs keeps at least one free cell.
            for (cell = random(11); (usedMask & 1 << cell) != 0; cell = (cell + 1) % 11) {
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
                    noteValues[i] = random(huffmanLengths[currentStep]);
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
            setActorFrame(blockSprites[i], noteValues[i], 2);
            setActorPos(blockSprites[i], aiDelay + 30, animStep + 2 - 26);
            setActorEnabled(blockSprites[i], false);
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
        Unit previous = slots[0].leader;
        // On odd rows the new units are created one column to the left, and the shift loop below
        // adds 1 back, so the centre created at column -1 ends at column 0.
        int shift = odd != 0 ? -1 : 0;
        Unit center = createSprite(42, 0, shift, 1, 8388864, 120, 20);
        for (int i = 1; i <= 5; i++) {
            createSprite(42, 0, shift + i, 1, 8388864, 120, 20);
            createSprite(42, 0, shift - i, 1, 8388864, 120, 20);
        }
        slots[0].leader = center;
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
        if (scriptFlags > random(100)) {
            scriptFlags = scriptH[currentStep];
            int picks;
            // Always at least one pick; each further pick needs random(4) to be 0, and scriptC
            // caps the total.
            for (picks = 1; picks < scriptC[currentStep] && random(4) == 0; picks++) {
            }
            // choose random distinct columns out of the 11
            int freeMask = 2047;
            int taken = 0;
            while (picks-- > 0) {
                // Clears one still-set bit per pick, and the range of the draw shrinks by one each
                // time, so columns already taken are not chosen again.
                freeMask ^= 1 << findBit(freeMask, random(11 - taken) + 1);
                taken++;
            }
            // After the complement the picked columns are the set bits, tested below against
            // column + 5, which maps columns -5 to 5 onto bits 0 to 10.
            specialMask = ~freeMask;
        }
        for (int i = 0; i < Unit.unitCount; i++) {
            Unit unit = Unit.activeUnits[i];
            // On even calls the row-0 unit at column -5 is detached and flagged 0x20000 instead of
            // being typed and moved down.
            if (odd == 0 && unit.formationY == 0 && unit.formationX == -5) {
                removeSprite(unit);
                unit.flags |= 0x20000;
            } else {
                if (unit.formationY == 0) {
                    // Clears bit 0x100, which is part of 8388864, the flags every placeholder was
                    // created with, once the unit gets its real type.
                    unit.flags &= ~0x100;
                    if ((1 << unit.formationX + 5 & specialMask) != 0) {
                        // bpmTable holds a bitmask of allowed special kinds; one of its set bits
                        // is drawn at random and mapped to a unit type through collisionMap.
                        int pool = bpmTable[currentStep];
                        int pick = random(countBits(pool)) + 1;
                        int bit = findBit(pool, pick);
                        unit.type = collisionMap[bit];
                    } else if (scriptResult == 0) {
                        unit.type = random(huffmanLengths[currentStep]);
                    } else {
                        unit.type = noteValues[unit.formationX + 5];
                    }
                }
                unit.formationX -= shift;
                unit.formationY--;
            }
        }
        beatCounter++;
    }

    /**
     * updateScoreLabel gets the step number before the clamp; currentStep is then clamped to the last
     * step, so with 5 steps a request for 7 keeps using step 4's values.
     */
    private static void setCurrentStep(int step) {
        updateScoreLabel(step);
        if (step >= cutsceneIndex) {
            step = cutsceneIndex - 1;
        }
        currentStep = step;
        animCount = 0;
        Unit.streak = 0;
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
            // One shot before the limit, plays a warning on meterActor and sets eventIndex to 24
            // frames, after which updateRowIntro plays the next animation.
            if (Unit.shotFinished && Unit.idleCount == scriptB[currentStep] - 1) {
                setActorState(meterActor, 10, 2, true, -1, -1, 0);
                eventIndex = 24;
                markHudDirty();
            } else if (Unit.idleCount >= scriptB[currentStep] || Unit.unitCount == 11 && !varDirty) {
                mapHeight3 = 0;
                varDirty = true;
                animPhase = 0;
                setActorEnabled(activeBullet, false);
                setActorState(meterActor, 8, 1, true, 0, 2, 0);
                Unit.idleCount = 0;
            }
            // scriptLine counts progress within the step; reaching scriptD moves to the next step,
            // shows effect image 5 at (120, 160) and works out dropRate again for the new shot
            // limit.
            if (scriptLine >= scriptD[currentStep]) {
                setCurrentStep(++scriptDepth);
                short effect = addSprite(effectImages[5], 0, 120, 160, 2000, 2);
                configureSprite(effect, 0, 0, 0, 0, 1, 0, 0, 500);
                dropRate = 11 / scriptB[currentStep] + 1;
            }
            // The first rowsDropped preview blocks each move at most three times, by the (dx, dy)
            // pairs in levelWidths (block 18) at i * 6 + state * 2; for block 2 in state 1 that
            // reads offsets 14 and 15.
            for (int i = 0; i < rowsDropped; i++) {
                byte state;
                if ((state = blockStates[i]) < 3) {
                    int offset = i * 6 + (state << 1);
                    setActorEnabled(blockSprites[i], true);
                    moveActor(blockSprites[i], levelWidths[offset], levelWidths[offset + 1]);
                    blockStates[i]++;
                }
            }
            // Progress percentage of the current step; a zero entry in scriptD would divide by
            // zero.
            setHealthValue(scriptLine * 100 / scriptD[currentStep]);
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
            setActorState(meterActor, 3, 2, true, -1, -1, 0);
        }
        if (varDirty) {
            if (animPhase == 8) {
                setActorEnabled(activeBullet, true);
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
                setActorPos(blockSprites[index], x, y);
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
            Unit.loadLevel(stream);
            Unit.gridDirty = true;
            Unit unit;
            if ((unit = slots[eventTarget].leader) != null) {
                unit.setPosition(120, 17);
            }
            eventCount2 = 13;
            eventTimer = 320;
            eventFlags = 320;
            eventOn = false;
            if (tipTextIds[0] == 770) {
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
                actorTarget = allocSlotSimple(actorObject, 0, 120, 320, 0, 3, 2, false);
            }
            if (Unit.noSpecialUnits && gameMode != 4) {
                queueEvent(50);
            }
            // The sink waits until no grid animation runs, so units do not jump mid-move; each
            // sink lowers eventTimer by eventCount2.
            if (eventOn && !Unit.hasEffects() && !paused) {
                eventTimer -= eventCount2;
                eventOn = false;
                Unit.gridDirty = true;
            }
            // Warnings two and one shots before the sink: a 24-frame shake, then a 36-frame shake,
            // both with amplitude 1.
            if (Unit.shotFinished && Unit.idleCount == levelParams[8] - 2) {
                startShake(24, 1);
            }
            if (Unit.shotFinished && Unit.idleCount == levelParams[8] - 1) {
                startShake(36, 1);
            }
            if (Unit.idleCount >= levelParams[8]) {
                eventOn = true;
                Unit.idleCount = 0;
                // Setting actorX to 0 stops any shake still running when the sink is queued.
                actorX = 0;
            }
            // bulletCount must be non-zero for this percentage.
            setHealthValue((bulletX - 11) * 100 / bulletCount);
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
            setActorPos(actorTarget, 120, y);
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
        flipBackBuffer();
        dialogPortrait.drawFrame(graphics, 0, 120, bulletCount2);
    }

    /**
     * Frees the two sprites loaded for mode 3, clears their references and the shake, and restores
     * the full 240 × 320 clip on the back buffer.
     */
    private static void unloadBoss() {
        if (mode != 3) {
            return;
        }
        evictSprite(83);
        actorObject = null;
        actorTarget = null;
        evictSprite(64);
        dialogPortrait = null;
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
        markHudDirty();
    }

    /**
     * Reads resource 34: a lesson count, then for each lesson an int that divides by 3 to give its
     * step count, each step being 27 bytes, three 9-byte records of short, short, byte, byte and
     * three ignored bytes. A stored 12 gives 4 steps, or 108 skipped bytes. The arrays hold 6
     * steps; any exception stops reading silently.
     */
    private static void loadTutorialSteps(int lesson) {
        try {
            DataInputStream stream = openStream(34);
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
                setActorFrame(playerActor, playerAnim, 2);
                setActorFrame(opponentActor, opponentAnim, 2);
                setActorFrame(meterActor, 0, 2);
                dialogTextId = animStartA[actorDir];
                dialogSpriteId = animStartB[actorDir];
                dialogFrame = animStartC[actorDir];
                dialogStyle = animKindA[actorDir];
                drainEvent(20);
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
                bossPhase = Unit.escapeCount;
                Unit.escapeCount = 0;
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
                        if (Unit.escapeCount != 0) {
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
                        passed = Unit.escapeCount == 1;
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
                        dialogTextId = animEndA[actorDir];
                        dialogSpriteId = animEndB[actorDir];
                        dialogFrame = animEndC[actorDir];
                        dialogStyle = animKindB[actorDir];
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
                    drainEvent(20);
                } else if (actorFrame < 0) {
                    if (pageIndex >= animFrame3) {
                        drainEvent(20);
                        queueEvent(50);
                    } else {
                        Unit.resetAll();
                    }
                    queueEvent(40);
                    actorCount2 = 3;
                    Unit.escapeCount = bossPhase;
                }
                // Runs every frame of state 2, so a wait of actorLimit frames reaches the negative
                // branch after actorLimit + 1 frames.
                actorFrame--;
                return;
            case 3:
                setPaused(false);
                animTotal = 0;
                counterAx = 0;
                bitBufferPos = bitRepeatLimit;
                previewType = nextShotType();
                prepareNextShot();
                drainEvent(20);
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
        dialogTextId = animSpeedA[actorDir];
        dialogSpriteId = animSpeedB[actorDir];
        dialogFrame = animSpeedC[actorDir];
        dialogStyle = animKindC[actorDir];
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

    /*
     * Runs a single-screen game whose state lives entirely in static fields, so every helper reads and
     * writes one shared game without passing objects around. Screen callbacks take an event id: in the
     * shown handlers 0 sets a screen up, 1 tears it down, 2 advances it one frame and 3 draws it;
     * events 50 and 51 end a level as won or lost. Level mode 4 moves walkers around looping paths,
     * where they can drop items; mode 5 scrolls lanes of slots sideways; mode 6 releases timed waves
     * against a health pool. Other code here slides a popup, pages through help screens and runs a
     * staged loading screen with a rising hint panel.
     */
    /*
     * All members are static, so the canvas behaves as one global game and these helpers must run on
     * the thread that owns this state.
     */

    /**
     * Shows a popup sprite frame at the given position and starts sliding it.
     *
     * @param cardIndex X position.
     * @param scoreText Y position.
     * @param textSprite Sprite to draw.
     * @param helpPageIndex Frame of the sprite.
     * @param flipX True to slide the popup up, false to slide it down.
     */
    public static final void showPopup(int cardIndex, int scoreText, Sprite textSprite, int helpPageIndex, boolean flipX) {
        // Shows the popup at once; animatePopup then moves it 12 pixels per call until it leaves
        // its band.
        popupX = cardIndex;
        popupY = scoreText;
        popupSprite = textSprite;
        popupFrame = helpPageIndex;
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
            fillRectClipped(popupDrawnX + (popupBounds[0] >> 8), popupDrawnY + (popupBounds[1] >> 8), popupBounds[2] - popupBounds[0] >> 8, popupBounds[3] - popupBounds[1] >> 8, true);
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
        if (mode != 4) {
            return;
        }
        if (flags == 0) {
            return;
        }
        if (flags == 1) {
            for (int i = 0; i < walkerCount; ++i) {
                walkerActors[i] = allocSlotSimple(cardSprite, 0, 0, 0, 0, 2, 1, false);
                setActorFrame(walkerActors[i], 0, 1);
                walkerItemActors[i] = allocSlotSimple(fetchSprite(69), 0, 0, 0, 0, 3, 2, true);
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
            setActorFrame(walkerActors[i], walkerFacingRight[i] ? 1 : 0, 1);
            if (duration > 0) {
                // Linear interpolation with steps 1 to duration: from x 40 to 100 over 4 ticks
                // gives 55, 70, 85 and 100, ending exactly on the next node.
                walkerX[i] = pathX[from] + (pathX[to] - pathX[from]) * walkerStep[i] / duration;
                walkerY[i] = pathY[from] + (pathY[to] - pathY[from]) * walkerStep[i] / duration;
            }
            setActorPos(walkerActors[i], walkerX[i], walkerY[i]);
            setActorPos(walkerItemActors[i], walkerX[i], walkerY[i]);
            // The carried item is hidden while the walker holds nothing, including after
            // handleCardTouch has taken it.
            setActorEnabled(walkerItemActors[i], walkerItem[i] >= 0);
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
        if (mode != 5) {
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
                if (!paused && (x < minX || x > maxX)) {
                    spawnWave(i, i, x, laneY[i]);
                }
                continue;
            }
            // An occupied slot's actor follows its lane x directly each frame.
            slot.actor.x = (short) x;
        }
        // Timer cycle for a delay of 3: -1 becomes 3 then 2, then 1, then 0, the next call fires
        // and leaves -1, and the call after that draws a new delay.
        if (spawnTimer == 0) {
            int value = randomRange(64, 256);
            // The value from randomRange(64, 256) is passed along, and its lowest bit picks the
            // boolean argument.
            startTransition(value, (value & 1) == 0);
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
        if (mode != 5 && mode != 6) {
            return;
        }
        if (!paused) {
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
        if (mode != 6) {
            return;
        }
        // After the level ends or all targets are met, no more waves spawn; only the label is kept
        // current.
        if (paused || targetsLeft == 0) {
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
            if (waveTicks[i] != flags || (slot = findFreeSlot()) < 0) continue;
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
        releaseSlotRecord(unit.groupIndex, false);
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
        if (isHeld(0x10000)) {
            enterState(pageExitState);
            return;
        }
        if (isHeld(2064)) {
            // Adding helpPageCount keeps the result non-negative: page 0 of 4 goes to 3. helpPageCount
            // must be positive, or the modulo divides by zero.
            helpPageIndex = (helpPageIndex - 1 + helpPageCount) % helpPageCount;
            // drawPage draws nothing unless this flag is set.
            dirty2 = true;
            return;
        }
        if (isHeld(8256)) {
            helpPageIndex = (helpPageIndex + 1) % helpPageCount;
            dirty2 = true;
        }
    }

    /**
     * Renders the current page and its navigation bar.
     */
    private static void drawPage() {
        if (!dirty2) {
            return;
        }
        clipFull();
        drawScores(graphics, 1594, -1);
        // With a shared title, initPages allocates one banner entry, so only index 0 may be read
        // here.
        if (sharedPageTitle) {
            drawBanner(graphics, pageBanners[0]);
        } else {
            drawBanner(graphics, pageBanners[helpPageIndex]);
        }
        Sprite spriteInfo = sprites[0];
        // A negative animation id selects a text-only layout whose body starts at y 111 instead of
        // below the animation at y 141.
        if (pageAnimIds[helpPageIndex] >= 0) {
            spriteInfo.drawText(graphics, getCachedBlock(pageHeadings[helpPageIndex]), 120, 78, 3);
            // The animation sprite is reloaded only when the page needs a different id from the
            // one cached; freePages sets the cache to -1 so the next visit reloads.
            if (pageAnimIds[helpPageIndex] != loadedPageAnimId) {
                pageAnimSprite = readSpriteOptional(pageAnimIds[helpPageIndex], false);
                loadedPageAnimId = pageAnimIds[helpPageIndex];
                pageAnimSprite.looping = true;
                pageAnimSprite.playing = true;
            }
            pageAnimSprite.setSequence(pageAnimSequences[helpPageIndex]);
            pageAnimSprite.drawFrame(graphics, pageAnimFrames[helpPageIndex], 120, 111);
            byte[] text = getCachedBlock(pageTexts[helpPageIndex]);
            // Wraps the text to 220 pixels, then resets firstLine so drawing starts from the top
            // of the wrapped text.
            spriteInfo.wrapText(text, 220, false);
            spriteInfo.firstLine = 0;
            drawWrappedText(spriteInfo, graphics, text, 120, 141, 17, 0, 10);
        } else {
            spriteInfo.drawText(graphics, getCachedBlock(pageHeadings[helpPageIndex]), 120, 78, 3);
            byte[] text = getCachedBlock(pageTexts[helpPageIndex]);
            spriteInfo.wrapText(text, 220, false);
            spriteInfo.firstLine = 0;
            drawWrappedText(spriteInfo, graphics, text, 120, 111, 17, 0, 10);
        }
        fillPanel(graphics, 0, 268, 240, 24);
        spriteInfo.firstLine = 0;
        spriteInfo.drawText(graphics, slashText, 120, 280, 3);
        // Draws the current page number left of the slash at x 100, then reuses the same buffer
        // for the page count at x 140.
        writeDecimal(helpPageIndex + 1, numberText, 0);
        stripZeros(numberText, 1);
        spriteInfo.drawText(graphics, numberText, 100, 280, 3);
        writeDecimal(helpPageCount, numberText, 0);
        spriteInfo.drawText(graphics, numberText, 140, 280, 3);
        // Frames 8 and 9 of the UI sprite are drawn at x 16 and x 224, the two ends of the bottom
        // bar.
        activeMenu.drawFrame(graphics, 8, 0, 16, 280);
        activeMenu.drawFrame(graphics, 9, 0, 224, 280);
    }

    /**
     * Allocates the page tables and loads the shared page UI sprite.
     */
    private static void initPages() {
        // Callers set helpPageCount, maxPages and sharedPageTitle before this call and fill the tables
        // after it; the count is clamped so drawPage stays within the arrays.
        if (helpPageCount > maxPages) {
            helpPageCount = maxPages;
        }
        if (sharedPageTitle) {
            pageBanners = new short[1];
        } else {
            pageBanners = new short[maxPages];
        }
        // The tables are sized by capacity, not by helpPageCount, so entries past the count stay zero.
        pageHeadings = new short[maxPages];
        pageTexts = new short[maxPages];
        pageAnimIds = new short[maxPages];
        pageAnimFrames = new byte[maxPages];
        pageAnimSequences = new byte[maxPages];
        helpPageIndex = 0;
        activeMenu = fetchSprite(63);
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
            // Setup keeps file 0 in memory, empties the sprite cache and resets the game state.
            loadBlockTable(0);
            clearSpriteCache();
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
            loadFonts();
            clearSpritePool();
            enterState(2);
            return;
        }
        if (eventId == 3) {
            // A full redraw clips to the whole screen; otherwise only the actor offsets for layer
            // 0 are applied before actors are refreshed.
            if (dirty2) {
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
            setActorEndEvent(allocSlotSimple(fetchSprite(40), 0, 120, 160, 0, 0, 1, true), 1);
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
            if (dirty2) {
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
                            loadTable();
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
                            getSprite(67, false);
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
            if (dirty2) {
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
                sprites[0].firstLine = 0;
                sprites[0].drawText(graphics, getCachedBlock(1600), 120, 260, 3);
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
                hintText = getCachedBlock(2119);
                sprites[0].firstLine = 0;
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
        drawTextLines(sprites[0], graphics, hintText, 120, top + 6, 1);
    }

    /**
     * Loads the global lookup tables from resource 18.
     */
    private static void loadResources() {
        // The tables are read one after another from a single stream, so this order must match the
        // resource layout exactly; any table whose read fails comes back null.
        DataInputStream dataInputStream = openStream(18);
        levelLinks = readBytes(dataInputStream);
        imageTable = readShorts(dataInputStream);
        paletteTable = readShorts(dataInputStream);
        collisionMap = readShorts(dataInputStream);
        animTable = readShorts(dataInputStream);
        frameTable = readShorts(dataInputStream);
        Unit.cosTable = readBytes(dataInputStream);
        Unit.sinTable = readBytes(dataInputStream);
        Unit.slotOpposite = readBytes(dataInputStream);
        Unit.slotOrder = readBytes(dataInputStream);
        tileTable = readShorts(dataInputStream);
        hitTable = readShorts(dataInputStream);
        layerTable = readShorts(dataInputStream);
        soundTable = readShorts(dataInputStream);
        spawnTable = readShorts(dataInputStream);
        levelWidths = readShorts(dataInputStream);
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
            // Per-frame order: the world update, the tick counter, the event timers, the row intro
            // (game mode 3), the tutorial (game mode 4), then the launcher.
            updateWorld();
            ++flags;
            // cameraX3 and xPos count the ticks since those events were last consumed.
            if (consumeEvent(9)) {
                cameraX3 = 0;
            } else {
                ++cameraX3;
            }
            if (consumeEvent(10)) {
                xPos = 0;
            } else {
                ++xPos;
            }
            updateRowIntro();
            updateTutorial();
            updateGame();
            // The lost event is checked first, so if a frame queues both outcomes, the level ends
            // as lost.
            if (consumeEvent(51)) {
                queueSound(230, false);
                gameWon = false;
                enterState(7);
            } else if (consumeEvent(50)) {
                if (gameMode != 4) {
                    queueSound(229, false);
                }
                gameWon = true;
                enterState(7);
            }
            // The pause key is checked even on a frame that just entered the result state.
            if (isHeld(0x20000)) {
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
            if ((entryFlags[stateId] & 0x80000000) != 0) {
                setClipToGame();
                // Drawn at y 320 after the clip is set to the game area.
                activeMenu.drawFrame(graphics, 9, 0, 320);
                return;
            }
        } else if (eventId == 7) {
            // Event 7 opens the same state as the pause key during play.
            pushState(19);
        }
    }

    /*
     * Runs a set of menu, loading, statistics and settings screens for a canvas game. All state lives
     * in shared static fields. Each screen handler takes an event code: 0 loads sprites and resets
     * fields, 1 releases them, 2 reads keys and picks the next state through enterState, and 3
     * redraws. Redrawing is mostly gated on dirty2. Cursor positions are saved in pathX2, pathY2 and
     * pathIndex on selection and copied back into frameXA and frameYA on re-entry, so a screen reopens
     * on the last chosen cell. The statistics screens share the 11-row item tables and the 8-byte
     * logText buffer as scratch space.
     */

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
                    resetLayout();

                    // The panel is shown only when unlockBit is non-negative, its bit is not yet
                    // set and levelCell is not 10. Otherwise both panel sprites are dropped.
                    if ((unlockBit < 0 || GameCanvas.isBitSet(unlockBit) || GameCanvas.levelCell == 10))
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
                backgroundSprite.drawFrame(graphics, 0, 120, 160);

                if (firstFrame) {
                    backgroundSprite.drawFrame(graphics, 0, 120, 160);
                    firstFrame = false;
                }

                drawBanner(graphics, 512);
                // The text shown below the banner is the block for musicTrack, the entry picked at
                // random on event 0.
                byte[] data = getCachedBlock(musicTrack);
                final int LOAD_Y = 160;

                Sprite sprite = sprites[0];
                sprite.selectPalette(0);
                sprite.wrapText(data, 200, false);
                drawText(sprite, graphics, data, 120, LOAD_Y, Graphics.HCENTER
                        | Graphics.VCENTER);
            }

            // The gauge tracks steps 0 to 11. After that only the bottom strip from y 299 is
            // repainted.
            if (pathLength <= 11)
                drawGauge(pathLength, 10, dirty2, false);
            else {
                graphics.setClip(0, 299, 240, 15);
                backgroundSprite.drawFrame(graphics, 0, 120, 160);

                /* blinking prompt */
                if ((frameCount % 14) >= 7) {
                    Sprite sprite = sprites[0];
                    sprite.paletteIndex = 0;
                    sprite.drawText(graphics, getCachedBlock(1600), 120, 306, Graphics.HCENTER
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

            // Picks one entry of paletteTable at random as the track whose text is shown during
            // loading.
            musicTrack = paletteTable[random(paletteTable.length)];

             backgroundSprite = readSpriteOptional(54, false);
             backgroundSprite.looping = true;
             backgroundSprite.dirty = true;
        } else if (event == 1)
            backgroundSprite = null;
        else if (event == 7)
            firstFrame = true;
    }


    /**
     * Loads the frames for unlockBit and then the panel sprite, placed at overlayFlag and
     * backTarget. The owner is cleared, and sprite 53 becomes the overlay. It is called only from
     * loading step 11, after buildLevel.
     */
    private static void showPanel() {
        loadFrames(GameCanvas.unlockBit);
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
        clearBoss();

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

                // Commands 13, 16, 28, 102 and 103 keep the sound playing; 13 (level select) and 16
                // (statistics) enter their states, the others leave the menu where it is. Every
                // other command, 1000 included, stops the sound first.
                if (cmd != 102 && cmd != 103 && cmd != 16 && cmd != 13
                        && cmd != 28)
                    stopSound();

                switch (cmd) {
                    case 13:
                    case 16:
                        enterState(cmd);
                        return;
                    case 30:
                        // The stage run: state 30 routes game mode 2 to its prompt, board and grid.
                        gameMode = 2;
                        enterState(cmd);
                        return;
                    case 28:
                    case 102:
                    case 103:
                        break;
                    case 22:
                        // useAltStyle is set before pushState so the pushed state can read it.
                        useAltStyle = true;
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
            activeSprite2.drawFrame(graphics, 0, 0, 120);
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
            // A changed value queues event 13; the vibration cell (key 2) shows frame 0 when on,
            // as event 0 sets it.
            if (consumeEvent(13) && getCellKey(0) == 2) {
                vibrationEnabled = getCellFrame(0) == 0;
            }
        } else if (event == 3)
            renderFrame(true);
        else if (event == 0) {
            keyMode = 1;
            showDefaultScreen(23);

            // Each toggle cell shows frame 0 when its setting is on and frame 1 when it is off.
            // Cell 0 reflects sound and the cell found for key 2 reflects vibrationEnabled.
            setCellFrame(0, 0, SoundManager.enabled ? 0 : 1);
            setCellFrame(0, findCellIndex(0, 2), vibrationEnabled ? 0 : 1);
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
        int count1 = countCells(1 << 3);
        int count2 = countCells(1 << 2);
        int count3 = countCells(1 << 1);

        int total = count1 + count2 + count3;

        itemValues[0] = totalScore;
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
                sprite.selectPalette(0);

                if ((itemFlags[i] & 8) != 0) {
                    int x = 180;
                    int count = 0;

                    // The counters are drawn right to left at x 180, 120 and 60, using helpSprite
                    // frames 17, 16 and 15 with count3, count2 and count1. Each number sits 19
                    // pixels below its icon.
                    for (int c = 0; c < 3; c++) {
                        helpSprite.drawFrame(graphics, 17 - c, x - 16, y - 20);

                        if (c == 0)
                            count = count3;
                        else if (c == 1)
                            count = count2;
                        else
                            count = count1;

                        writeDecimal(count, logText, 0);
                        stripZeros(logText, 0);
                        sprite.drawText(graphics, logText, x, y + (8 << 1) + 3, Graphics.HCENTER
                                | Graphics.VCENTER);

                        x -= 60;
                    }
                } else {
                    byte[] data = getCachedBlock(itemLabels[i]);

                    writeDecimal(itemIcons[i], countBuffer, 0);
                    sprite.drawText(graphics, data, 10, y, Graphics.VCENTER);

                    if ((itemFlags[i] & 2) != 0)
                        sprite.selectPalette(1);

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

                    sprite.drawText(graphics, logText, 230, y,
                            Graphics.RIGHT | Graphics.VCENTER);
                }
            }

            y += 22;
        }
    }

    /* counts the cells of all rows whose 4-bit value has any of the given bits */
    private static int countCells(int bits) {
        int count = 0;

        for (int row = 0; row < 10; row++) {
            long xRow = bitMasks[row];

            for (int col = 0; col < 11; col++) {
                // The shift binds tighter than the mask, so this is (xRow >> col*4) & bits. Only
                // low-nibble bits of the mask take effect.
                long cell = xRow >> (col << 2) & bits;

                if (cell > 0)
                    count++;
            }
        }

        return count;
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
                sprite.selectPalette(0);
                byte[] data = getCachedBlock(itemLabels[i]);

                writeDecimal(itemIcons[i], countBuffer, 0);
                sprite.drawText(graphics, data, 10, y, Graphics.VCENTER);

                if ((itemFlags[i] & 2) != 0)
                    sprite.selectPalette(1);

                if ((itemFlags[i] & 1) != 0)
                    formatHms(itemValues[i] / 16, logText);
                else {
                    writeDecimal(itemValues[i], logText, 0);
                    stripZeros(logText, 0);
                }

                sprite.drawText(graphics, logText, 230, y,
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

                levelCell = 0;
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

                    // The spawned sprite posts event 2 when its animation ends; the exit path below
                    // waits for that event to be consumed.
                    setActorEndEvent(allocSlotSimple(source, 0, x, 117, 2, 0, 1, true), 2);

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
                pathTarget.drawFrame(graphics, 1, 50, 124);

                pathNext.drawFrame(graphics, 1, 134, 122);

                drawToggles();

                /* bottom bar */
                fillPanel(graphics, 0, 268, 240, 24);

                Sprite sprite = sprites[0];
                sprite.paletteIndex = 0;

                sprite.drawText(graphics, getCachedBlock(2818), 120, 280, Graphics.HCENTER
                        | Graphics.VCENTER);

                pathTarget.getFrameRect(rectBuf, 1, 0, 0, 0, 0, 0, 0);

                // Both label offsets come from rectBuf as filled by pathTarget.update. The x
                // offset is shifted one more bit than the y offset.
                int offX = rectBuf[2] >> 9;
                int offY = rectBuf[3] >> 8;

                int y = 124 + 10;
                // Each pane label uses state 1 when its own pane is selected.
                sprite.paletteIndex = !pathDirty ? 1 : 0;
                sprite.drawText(graphics, getCachedBlock(2816), 50 + offX, y + offY, Graphics.HCENTER
                        | Graphics.VCENTER);

                y = 122 + 12;
                sprite.paletteIndex = !pathDirty ? 0 : 1;
                sprite.drawText(graphics, getCachedBlock(2817), 134 + offX, y + offY, Graphics.HCENTER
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
        pathPrev.drawFrame(graphics, !pathDirty && !editing ? 1 : 0, 0, 45, 117);
        pathPrev.drawFrame(graphics, pathDirty && !editing ? 1 : 0, 0, 130, 117);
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
                sprite.paletteIndex = 0;
                sprite.drawText(graphics, getCachedBlock(2098), 120, 280, Graphics.HCENTER
                        | Graphics.VCENTER);

                // The arrows frame only the selected column.
                drawArrows(optionX[difficulty], 197, difficulty, optionValues[difficulty]);

                final int y = 197;
                for (int i = 0; i < optionValues.length; i++) {
                    sprites[0].drawText(graphics, optionLabels[i], optionX[i], y, Graphics.HCENTER
                            | Graphics.VCENTER);

                    // An invalid column gets text 2101 drawn 27 pixels below its label, and its
                    // sprite uses state 1 instead of 0.
                    if (!optionValid[i])
                        sprites[0].drawText(graphics, getCachedBlock(2101), optionX[i], y + 27, Graphics.HCENTER
                                | Graphics.VCENTER);

                    // The column sprite frame follows the value, so each value shows its own image
                    // at y 172.
                    optionSprites[i].selectPalette(optionValues[i]);
                    optionSprites[i].drawFrame(graphics, optionValid[i] ? 0 : 1, optionX[i], 172);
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
            arrowSprite.drawAnimFrame(graphics, 8, 0, x - (50 / 2) - 2, y, 0, 0, 0);

        if (page < 2)
            arrowSprite.drawAnimFrame(graphics, 9, 0, x + (50 / 2) + 1, y, 0, 0, 0);

        if (value < optionCount - 1)
            arrowSprite.drawAnimFrame(graphics, 1, 0, x, y - 20 / 2 - 6, 0, 0, 0);

        if (value > 0)
            arrowSprite.drawAnimFrame(graphics, 4, 0, x, y + 20 / 2 + 5, 0, 0, 0);
    }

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
                    unloadGame();
                    active = true;
                    resetStack(9, true);
                } else if (menuChoice == 2) {
                    unloadGame();
                    resetStack(32, true);
                }
            }
            // Key mask 65536 leaves the screen before any other key is tested.
            if (isHeld(65536)) {
                popState();
                return;
            }
            // Event 13 is consumed here. For the row with key 1, the volume becomes ten times that
            // row's current frame, so frame 1 gives 10 and frame 0 gives 0; the vibration row (key
            // 2) shows frame 0 when on, as event 0 sets it.
            if (consumeEvent(13)) {
                if (focus == 1) {
                    SoundManager.setVolume(getCellFrame(0) * 10);
                } else if (focus == 2) {
                    vibrationEnabled = getCellFrame(0) == 0;
                }
                return;
            }
            // On the confirm key mask, the focused row's key picks the action. Key 5 opens
            // confirmation menu 2106 with menuChoice 1, which the confirmPending branch above
            // turns into unloadGame and state 9.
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
                    (scoreSprite = sprites[0]).paletteIndex = 0;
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
                // Play modes 1, 3 and 4 set droppedLabel to 2109 before the menu layout is loaded.
                if (gameMode == 4 || gameMode == 3 || gameMode == 1) {
                    droppedLabel = 2109;
                }
                loadLevel(0, 21);
                bgColor[0] = 16763194;
                // Rows 0 and 2 are toggles: each shows frame 0 when SoundManager.enabled or
                // vibrationEnabled is true, and frame 1 otherwise.
                setCellFrame(0, findCellIndex(0, 0), SoundManager.enabled ? 0 : 1);
                setCellFrame(0, findCellIndex(0, 2), vibrationEnabled ? 0 : 1);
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
                    (textSprite = sprites[0]).selectPalette(0);
                    int lineHeight = textSprite.getLineCount();
                    byte[] transformed = transformBytes(getCachedBlock(dialogTextId));
                    pageCount = textSprite.wrapText(transformed, 208, false);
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
                        popup.drawFrame(graphics, dialogFrame, 120, panelTop);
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
            // dialogVariants - 1 is passed to random and the result is added to the text id;
            // the default of 1 passes 0.
            dialogTextId += random(dialogVariants - 1);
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
     * confirmPending is set; otherwise it pops itself, clears hudVisible and sets active.
     */
    private static void handleSettingsScreen(int event) {
        if (event == 2) {
            if (confirmPending) {
                enterState(37);
                return;
            }
            hudVisible = false;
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
            // updateWorld and updateRowIntro run on every update, whatever the intro step.
            updateWorld();
            updateRowIntro();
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
                setActorEnabled(currentUnit, true);
                introStep = gameMode == 4 ? 6 : 4;
                return;
            }
            if (introStep == 2) {
                // The intro dialog appears only when introTextId is set and levelVariant is 3, 5,
                // 7 and so on, the values for which (levelVariant - 3) % 2 is 0.
                if (introTextId >= 0 && levelVariant > 2 && (levelVariant - 3) % 2 == 0) {
                    dialogTextId = introTextId;
                    dialogSpriteId = introSpriteId;
                    dialogFrame = counterBJ;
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
                if (gameMode != 3 && gameMode != 4) {
                    sprites[1].paletteIndex = 0;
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
                    activeMenu.drawFrame(graphics, 9, 0, 320);
                }
            }
        } else if (event == 0) {
            resetLayout();
            // The current unit stays disabled during the intro until step 1 finishes.
            setActorEnabled(currentUnit, false);
            if (gameMode == 4) {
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
                    // %L is left-aligned: levelCell 4 gives "5 " and levelCell 10 gives
                    // "11". The loop stops one byte early so that i + 1 stays inside the buffer.
                    if (levelCell < 9) {
                        messageBytes[i] = (byte) (((levelCell + 1) % 10) + '0');
                        messageBytes[i + 1] = (byte) ' ';
                    } else {
                        messageBytes[i] = (byte) (((levelCell + 1) / 10) + '0');
                        messageBytes[i + 1] = (byte) (((levelCell + 1) % 10) + '0');
                    }
                }
            }
            markHudDirty();
            levelPoints = 0;
            // activeMenu is the sprite the paint event draws once the intro reaches step 4.
            activeMenu = fetchSprite(63);
            if (gameMode == 2) {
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
            updateWorld();
            updateRowIntro();
            if (resultState == 0) {
                paused = true;
                clearAll();
                queueEvent(40);
                markHudDirty();
                // Play mode 4 and abandoned games skip scoring and go straight to the final
                // routing step.
                if (gameMode == 4 || abortFlag) {
                    resultState = 10;
                } else {
                    // The rank tier is tested against goldTime first: with goldTime 30, silverTime
                    // 60 and flags 45, a win gets tier 4.
                    previousRank = getNibble(currentStage, levelCell);
                    rankTier = 1;
                    if (gameWon) {
                        advanceNote = 2;
                        rankTier = 2;
                        if (flags < goldTime) {
                            rankTier = 8;
                        } else if (flags < silverTime) {
                            rankTier = 4;
                        }
                        // winBonus is added on every win, and goldBonus only when tier 8 is new
                        // for this level, judged by the stored previousRank.
                        addScore(winBonus);
                        if (rankTier == 8 && previousRank != 8) {
                            addScore(goldBonus);
                        }
                    } else if (gameMode == 3) {
                        // A loss in play mode 3 stops and releases all 11 block sprites, so
                        // blockSprites needs at least 11 entries.
                        for (int i = 0; i < 11; i++) {
                            markActorDirty(blockSprites[i]);
                        }
                    }
                    // Comparing slot counts before and after the tier is stored detects a newly
                    // opened slot; a count that reaches 10 does not count as an increase.
                    previousSlotCount = countSlots();
                    setNibble(currentStage, levelCell, rankTier);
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
                    if (levelCell == 10) {
                        if (currentStage == 9 && gameWon) {
                            newRecord = true;
                            recordSaved = false;
                        }
                        resultState = 5;
                        markActorDirty(dialogBox);
                        clearGameLayer();
                    } else {
                        resultState = 3;
                    }
                }
            } else if (resultState == 2) {
                // Reached from step 5 while a record is unsaved; a won level 10 without the bonus
                // pushes state 35 and marks the record saved.
                if (gameWon && levelCell == 10 && !bonusEnabled) {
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
                    markActorDirty(popupActor);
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
                        if (unlockBit >= 0 && !isBitSet(unlockBit) && levelCell == 10) {
                            queueEvent(66);
                        }
                    } else if (gameMode == 3) {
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
                    unlockSprite = backMenu;
                    unlockFrame = backTarget;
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
                    openMenuSimple(gameMode == 2 ? 1612 : 1613);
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
                if (gameWon && gameMode == 2 && levelCell == 10) {
                    if (currentStage == 9) {
                        enterState(29);
                    } else {
                        enterState(31);
                    }
                } else if (abortFlag) {
                    clearSpritePool();
                    Unit.resetAll();
                    loadLevel(currentSeq);
                    enterState(6);
                } else if (gameMode == 4) {
                    enterState(13);
                } else if (gameMode == 3) {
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
            // unloadGame runs on leaving unless the game was abandoned, in which case step 10's
            // abort route clears the pools and reloads the sequence instead.
            if (!abortFlag) {
                unloadGame();
            }
        }
    }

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
                                    int i = levelCell;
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
                                    levelCell = selectedCell;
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
                                        fillPanel(graphics, 0, 268, 240, 24);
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

                // Repaints levelCell and its neighbours without passing the end of its row:
                // level 7 repaints 6..8, level 4 repaints 3..4 and level 0 repaints 0..1.
                if(hasSavePoint)
                {
                        applyActorOffsets(0);

                        int i = levelCell == 0 ? 0 : levelCell - 1;
                        int j = cellsInRow(levelCell / 5);
                        int k = (levelCell + 1) % j == 0 ? levelCell + 1 : levelCell + 2;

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

                        // Entering clears the event queue and the sprite pool, as the other
                        // screens do (GameCanvas.13's popState here was the queue reset).
                        clearEvents();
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
                                int i = levelCell;

                                overlaySprite = loadSpriteUncached(53);
                                allocSlot(overlaySprite, 0, cellX(i), cellY(i), 0, 0, 1, true, false, -1, -1, 63);
                        }

                        else if(goodRun)
                        {
                                hasSavePoint = true;

                                int i = levelCell;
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

                        // Bonus mode keeps the cursor inside the open range, then picks dialogTextId by
                        // how many cells are open; progress ends at dialogTextId - 1618 + 1, so 1618
                        // gives 1, 1619 gives 2 and 1620 gives 3.
                        if(bonusEnabled)
                        {
                                if(selectedCell >= uiSaveSlot)
                                {
                                        selectedCell = prevCell = uiSaveSlot - 1;
                                }

                                dialogTextId = -1;

                                if(uiSaveSlot == 10 && progress <= 2)
                                {
                                        dialogTextId = 1620;
                                }

                                else if(uiSaveSlot == 5 && progress <= 1)
                                {
                                        dialogTextId = 1619;
                                        progress = 2;
                                }

                                else if(uiSaveSlot == 0)
                                {
                                        dialogTextId = 1618;
                                        progress = 1;
                                }

                                if(dialogTextId != -1)
                                {
                                        dialogSpriteId = -1;
                                        dialogLayout = 1;
                                        pushState(20);
                                        progress = dialogTextId - 1618 + 1;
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

                        setActorTickEvent(allocSlot(fetchSprite(73), 0, i, k, 0, 1, 1, true, false, -1, -1, 57), 57);
                        animPhase++;
                        return;

                case 16:

                        setActorTickEvent(allocSlot(helpSprite, 0, i, k, l, 1, 1, true, false, -1, -1, 57), 57);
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
                                setActorTickEvent(actor, 62);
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
                if(achievementStep != 0)
                {
                        if(achievementStep == 1)
                        {
                                firstVisible = 0;
                                uiSaveSlot = 5;
                        }

                        else if(achievementStep == 2)
                        {
                                firstVisible = 5;
                                uiSaveSlot = 10;
                        }

                        else
                        {
                                firstVisible = 10;
                                uiSaveSlot = maxCells;
                        }

                        achievementStep = 0;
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
                                popState();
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
                                drawCell(introFrame++);
                        }
                }

                else if(introFrame < 11)
                {
                        // Otherwise one slot every fourth frame: after each slot introDelay is
                        // reset to 3 and counted down to 0.
                        if(introDelay == 0)
                        {
                                introDelay = 3;

                                drawCell(introFrame++);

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
                unloadGame();
                // The exit button is the meter actor, placed at (92, 305) in palette meterPalette.
                meterActor = allocSlot(meterSprite, meterPalette, 92, 305, 9, 1, 2, true, false, -1, -1, 0);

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

    /*
     * Runs several game screens as static event handlers that share one set of static fields and are
     * driven by an event code: 0 sets a screen up, 1 releases what it held, 2 polls keys and changes
     * state, 3 paints. The screens are a yes/no dialog, an info panel with an animated overlay, a
     * scrolling text screen (optionally chained into a second one), a map loader, and a level-select
     * board with an unlock animation. Handlers move between screens through pushState, enterState and
     * popState, and pass parameters by writing the shared fields before the push, so those fields must
     * be set before the target screen receives event 0.
     */
    /*
     * All state lives in static fields and every method shown is static, so handlers communicate only
     * through these fields.
     */

    /**
     * tileTable holds triples of frame offset, x and y; effectEnd counts shorts, not triples.
     * At most one triple fires per call, and only on the exact frame effectBase plus its offset.
     */
    private static void playQueuedEffect() {
        if(effectIndex >= effectEnd) {
            effectPending = false;
            return;
        }
        if(frameCount == effectBase + (int) tileTable[effectIndex]) {
            allocSlot(Unit.effectSheet, 0, tileTable[effectIndex + 1], tileTable[effectIndex + 2], 0, 1, 1, true, true, -1, -1, 0);
            effectIndex += 3;
        }
    }

    private static void resetSelection(int slot, int value) {
        gameMode = 3;
        currentBlock = null;
        updateGame(value);
    }

    /**
     * onOk and onBack are stored in uiAnimY and downTarget; a value of -1 makes that choice just
     * pop the dialog.
     */
    private static void openMenu(int resId, int onOk, int onBack) {
        menuData = getCachedBlock(resId);
        uiAnimY = onOk;
        downTarget = onBack;
        defaultTarget = -1;
        pushState(24);
    }

    private static void openMenuSimple(int resId) {
        openMenu(resId, -1, -1);
    }

    private static void dispatchEvent(int entryFlag, int event) {
        if(event == 2) {
            // Key mask 1028 highlights the first option and 4352 the second; each switch forces a
            // full repaint.
            if(!confirmPending && isHeld(1028)) {
                confirmPending = true;
                dirty2 = true;
            } else if(confirmPending && isHeld(4352)) {
                confirmPending = false;
                dirty2 = true;
            }
            // Mask 393248 confirms: the highlighted option's target state is entered if it was
            // given, otherwise the dialog closes.
            if(isHeld(393248)) {
                if(confirmPending && uiAnimY >= 0)
                    enterState(uiAnimY);
                else if(!confirmPending && downTarget >= 0)
                    enterState(downTarget);
                else
                    popState();
            }
            return;
        }

        if(event == 3) {
            if(dirty2) {
                scrollBoard(1);
                resetClip();
                // The panel grows 16 px per text row and is centred on y 160; for rowCount 2, h is
                // 96, top is 112, the message sits at 136 and the two options at 176 and 192.
                int h = 16 * (4 + rowCount);
                int top = 160 - (h >> 1);
                fillPanel(graphics, 0, top, 240, h);
                Sprite font = sprites[0];
                font.selectPalette(0);
                drawText(font, graphics, menuData, 120, top + ((16 * (1 + rowCount)) >> 1), 3);
                int labelY = top + 16 * (2 + rowCount);
                int noY = labelY + 16;
                // Frame 3 of the UI sprite event 0 loads marks the highlighted option, and font
                // frame 1 draws its label while the other uses frame 0.
                activeMenu.drawFrame(graphics, 3, 120, confirmPending ? labelY : noY);
                font.selectPalette(confirmPending ? 1 : 0);
                font.drawText(graphics, getCachedBlock(2064), 120, labelY, 3);
                font.selectPalette(confirmPending ? 0 : 1);
                font.drawText(graphics, getCachedBlock(2065), 120, noY, 3);
                if((entryFlags[entryFlag] & 0x80000000) != 0)
                    drawScores(graphics, -1, 1588);
            }
        } else if(event == 0) {
            activeMenu = fetchSprite(63);
            // Wraps the message at 192 px and keeps the row count for the panel height; the
            // initial highlight comes from exitPending.
            rowCount = sprites[0].wrapText(menuData, 192, false);
            confirmPending = exitPending;
            dirty2 = true;
        } else if(event == 1)
            exitPending = false;
        else if(event == 7 && defaultTarget != -1)
            confirmPending = defaultTarget == 1;
    }

    /**
     * Info panel whose title and footer text ids (spriteX, spriteY) are filled by loadFrames.
     */
    private static void handleSettingsEvent(int event) {
        if(event == 2) {
            overlayTicks++;
            if(isHeld(393248)) {
                popState();
                return;
            }
        } else if(event == 3) {
            if(dirty2) {
                scrollBoard(1);
                resetClip();
                fillPanel(graphics, 0, 104, 240, 98);
                Sprite font = sprites[0];
                font.paletteIndex = 0;
                font.drawText(graphics, getCachedBlock(spriteX), 120, 111, 17);
                font.paletteIndex = 0;
                font.drawText(graphics, getCachedBlock(spriteY), 120, 196, 33);
                drawScores(graphics, -1, 1608);
            }
            // overlayTicks, advanced on every update, drives the overlay animation on the band
            // behind backMenu.
            if(backMenu != null) {
                graphics.setColor(0xffc93a);
                graphics.fillRect(0, 141, 240, 38);
                backMenu.drawFrame(graphics, backTarget, 120, 160);
                overlaySprite.drawAnimFrame(graphics, 0, overlayTicks, 120, 160);
            }
        } else if(event == 0) {
            overlayTicks = 0;
            // Opening with an unset unlockBit bit, or during the unlock sequence, bumps byteStateA
            // and plays sound 231; otherwise the panel closes at once, though the confirm button
            // is still drawn below.
            if(unlockBit >= 0 && (!isBitSet(unlockBit) || gameOver)) {
                byteStateA++;
                queueSound(231, false);
            } else {
                popState();
            }
            if(confirmButton != null) {
                markActorDirty(confirmButton);
                allocSlot(dialogFont, 0, 120, 160, 4, 3, 2, true, false, -1, -1, 0);
            }
        } else if(event == 1) {
            backMenu = null;
            overlaySprite = null;
        }
    }

    /**
     * Reads records of 10 bytes each from stream 31's neighbour resource 32, looping resId+1 times
     * so the fields end up holding record resId. If resId is past the count nothing changes; a
     * read error is swallowed and leaves whatever was read.
     */
    private static void loadFrames(int resId) {
        try {
            DataInputStream in = openStream(32);
            int n = in.readInt();
            if(resId >= n)
                return;
            for(int i = resId; i >= 0; i--) {
                spriteX = in.readShort();
                spriteY = in.readShort();
                in.skip(2L);
                panelIdA = in.readShort();
                backTarget = in.readByte();
                overlayFlag = in.readByte();
                in.skip(1L);
            }
            // The 240x18 image and pixel buffer exist only while the icon is rendered into
            // effectImages[17] and are dropped right after.
            bufferImage = Image.createImage(240, 18);
            fontOffsets = new int[240 * 18];
            effectImages[17] = renderIcon(spriteY, 0, 0);
            bufferImage = null;
            fontOffsets = null;
        } catch(Exception e) {}
    }

    private static void handleLoadEvent(int event) {
        if(event == 2) {
            handlePageInput();
            return;
        }
        if(event == 3) {
            drawPage();
            return;
        }
        if(event == 0) {
            try {
                DataInputStream in = openStream(31);
                helpPageCount = in.readInt();
                maxPages = 24;
                pageExitState = 9;
                sharedPageTitle = true;
                // The lists must be allocated before the loop fills helpPageCount records of 8
                // bytes each; only pageBanners[0] is set here.
                initPages();
                pageBanners[0] = 2058;
                for(int i = 0; i < helpPageCount; i++) {
                    pageHeadings[i] = in.readShort();
                    pageTexts[i] = in.readShort();
                    pageAnimIds[i] = in.readShort();
                    pageAnimFrames[i] = in.readByte();
                    pageAnimSequences[i] = in.readByte();
                }
            } catch(Exception e) {}
        } else if(event == 1)
            freePages();
    }

    /**
     * Scrolling text screen configured through menuItemA, labelId, actionA, actionB, firstRow,
     * gridOffset and hasAction before pushState(27).
     */
    private static void handleGameEvent(int entryFlag, int event) {
        if(event == 2) {
            if(firstEntry) {
                // Auto-scroll runs one pixel per update, five while mask 4352 is held.
                scrollY++;
                if(isKeyHeld(4352))
                    scrollY += 4;
            }
            int finished = 0;
            if(!hasAction && scrollY >= scrollMax)
                finished = 1;
            // Without a confirm press or finished scroll nothing happens except the mask 65536
            // jump to actionB; gridOffset of -1 disables the confirm exit entirely.
            if((!isHeld(393248) && finished == 0) || gridOffset == -1) {
                if((isHeld(65536) || finished != 0) && firstRow != -1)
                    enterState(actionB);
                return;
            }
            if(actionA >= 0)
                enterState(actionA);
            else
                popState();
        } else if(event == 3) {
            if(dirty2) {
                clipFull();
                if((entryFlags[entryFlag] & 0x80000000) != 0)
                    drawScores(graphics, firstRow, gridOffset);
                drawBanner(graphics, labelId);
            }
            // The clip spans y 54 to 285, so at scrollY 0 the text starts just below the window
            // and rises as scrollY grows.
            int y = 285 - scrollY;
            graphics.setClip(0, 54, 240, 231);
            if(!dirty2)
                flipBackBuffer();
            drawTextLines(sprites[0], graphics, textData, 120, y, 17, 0, textOffset);
        } else if(event == 0) {
            textData = getCachedBlock(menuItemA);
            if(menuItemA == 2102) {
                // Replace the '%' placeholder with the MIDlet version and blank the rest of that line
                for(int i = 0; i < textData.length; i++) {
                    // 37 is '%', 10 ends the line and 32 is a space; the version overwrites bytes
                    // in place, so the line must have room for it before its newline.
                    if(textData[i] == 37) {
                        if(appVersion == null)
                            appVersion = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                        String ver = appVersion;
                        int k;
                        for(k = 0; k < ver.length(); k++)
                            textData[i + k] = (byte) ver.charAt(k);
                        for(; textData[i + k] != 10; k++)
                            textData[i + k] = 32;
                        break;
                    }
                }
            }
            Sprite font = sprites[0];
            int lines = font.wrapText(textData, 220, false);
            textOffset = lines + 2;
            // scrollMax adds the 231 px window height so the last line scrolls fully out before
            // the screen counts as finished.
            int textHeight = (font.lineSpacing + (font.metrics[0] & 0xff)) * lines;
            scrollMax = textHeight + 231;
            font.paletteIndex = 0;
            setBackBuffer(5);
            if(!firstEntry) {
                // Centres the block on y 169; for textHeight 100, scrollY is 166 and the text
                // starts at y 119.
                scrollY = 285 - (169 - (textHeight >> 1));
            } else {
                scrollY = 0;
                font.setBounds(0, 0, -1, -1);
            }
        } else if(event == 1) {
            textData = null;
            firstEntry = true;
            // active2, set by handleIntroEvent, chains the first text screen into the 2102 screen
            // that shows the version.
            if(active2) {
                active2 = false;
                menuItemA = 2102;
                labelId = 2059;
                actionA = -1;
                firstRow = -1;
                gridOffset = 1605;
                hasAction = false;
                pushState(27);
            } else {
                sprites[0].reset();
            }
        }
    }

    /**
     * Sets up the text screen for block 1617 and flags active2 so leaving it opens the version
     * screen.
     */
    private static void handleIntroEvent(int event) {
        if(event == 2) {
            enterState(9);
        } else if(event == 3) {
            graphics.setClip(0, 305, 240, 15);
            flipBackBuffer();
        } else if(event == 0) {
            menuItemA = 1617;
            labelId = 1622;
            actionA = -1;
            firstRow = -1;
            gridOffset = 1605;
            hasAction = false;
            pushState(27);
            active2 = true;
        }
    }

    private static void handleLevelEvent(int entryFlag, int event) {
        if(event == 2) {
            updateAllActors();
            if(!gameOver) {
                // confirmMode is set on confirm; on the next update a cancel clears it, otherwise
                // the column's bit is recorded in shortState and state 32 is entered.
                if(confirmMode) {
                    if(cancelFlag) {
                        confirmMode = false;
                        cancelFlag = false;
                    } else {
                        shortState |= 1 << selectedCol;
                        enterState(32);
                    }
                    confirmFlag = false;
                } else if(isHeld(65536)) {
                    stopSound();
                    enterState(9);
                }
                int dir = -1;
                if(isHeld(1028))
                    dir = 0;
                else if(isHeld(4352))
                    dir = 1;
                else if(isHeld(8256))
                    dir = 2;
                else if(isHeld(2064))
                    dir = 3;
                if(dir >= 0) {
                    // Each column owns four link bytes in levelLinks, one per direction; a
                    // negative link or one past countSlots()+1 is ignored.
                    byte next = levelLinks[(selectedCol << 2) + dir];
                    int max = countSlots();
                    if(next >= 0 && next <= max + 1) {
                        selectedCol = next;
                        dirty2 = true;
                    }
                }
                if(isHeld(393248)) {
                    currentStage = selectedCol - 1;
                    levelCell = 0;
                    // Reads the 9-byte record for this column at 4 + 9*selectedCol from resource
                    // 33 only if the column's bit is not yet set, then opens state 20.
                    if((shortState & 1 << selectedCol) == 0) {
                        try {
                            DataInputStream in = openStream(33);
                            in.skip(4 + 9 * selectedCol);
                            dialogTextId = in.readShort();
                            dialogSpriteId = in.readShort();
                            dialogFrame = in.readByte();
                            dialogStyle = in.readByte();
                            dialogLayout = in.readByte();
                            dialogFormat = in.readByte();
                            dialogVariants = in.readByte();
                        } catch(Exception e) {}
                        confirmFlag = true;
                        pushState(20);
                    }
                    confirmMode = true;
                }
                tryChangeActor(focusTile, selectedCol);
                return;
            } else {
                // Unlock sequence: when effect 57 (spawned by drawCounter at phase 15) has ended,
                // animPhase moves on from the phase 16 wait.
                if(consumeEvent(57)) {
                    animPhase++;
                    return;
                }
                // At phase 19 the new entry's 16 ints are copied from pixels[1] into pixels[0];
                // for idx 4 that is offset 64. The board is then redrawn and the sequence ends.
                if(animPhase == 19) {
                    gridSprite.selectPalette(0);
                    int idx = countSlots() + 1;
                    int[] frame2 = gridSprite.pixels[0];
                    int[] src = gridSprite.pixels[1];
                    int off = idx << 4;
                    System.arraycopy(src, off, frame2, off, 16);
                    gridSprite.drawFrame(backBuffer, 0, 120, 160);
                    gridSprite2.drawFrame(backBuffer, 1, 120, 160);
                    drawScoreLabel();
                    focusTile = allocSlotSimple(gridSprite, 2, 120, 160, idx, 0, 2, true);
                    gameOver = false;
                    dirty2 = true;
                }
                return;
            }
        } else if(event == 3) {
            if(dirty2) {
                clipFull();
                Sprite font = sprites[0];
                font.paletteIndex = 0;
                // Shows the cost text of the highlighted column from levelCosts.
                font.drawText(graphics, getCachedBlock(levelCosts[selectedCol - 1]), 120, 280, 3);
                if((entryFlags[entryFlag] & 0x80000000) != 0) {
                    if(!gameOver)
                        drawScores(graphics, 1594, 1588);
                }
            }
            applyAllOffsets();
            refreshAllGroups();
            if(gameOver) {
                drawCounter();
                return;
            }
        } else if(event == 0) {
            clearSpritePool();
            int last;
            int startIdx = last = countSlots();
            gridSprite = readSpriteOptional(248, false);
            gridSprite.locked = true;
            gridSprite.dirty = true;
            gridSprite2 = readSpriteOptional(54, false);
            gridSprite2.locked = true;
            gridSprite2.dirty = true;
            gridSprite.selectPalette(0);
            if(gameOver) {
                startIdx--;
                animPhase = 0;
                counterTicks = 0;
            } else {
                focusTile = allocSlotSimple(gridSprite, 2, 120, 160, 0, 0, 2, true);
            }
            int[] frame2 = gridSprite.pixels[0];
            int[] src = gridSprite.pixels[1];
            int off = 16;
            // Copies the 16-int block of entries 1..startIdx+1; with countSlots() 3 that is
            // offsets 16 to 64. During the unlock startIdx is one lower, so the newest entry waits
            // for phase 19.
            for(int i = 1; i <= startIdx + 1; i++) {
                System.arraycopy(src, off, frame2, off, 16);
                off += 16;
            }
            currentLayer = -1;
            backBuffer.setColor(0x66bbff);
            backBuffer.fillRect(0, 0, 240, 320);
            gridSprite.drawFrame(backBuffer, 0, 120, 160);
            gridSprite2.drawFrame(backBuffer, 1, 120, 160);
            fillPanel(backBuffer, 0, 268, 240, 24);
            // Keeps the cursor on a reachable column and puts it on the newest one during the
            // unlock.
            if(selectedCol > last + 1 || gameOver)
                selectedCol = last + 1;
            confirmMode = false;
            // Scales the three bit counts into a percentage of 110; a total of 55 gives 50.
            scoreValue = (countCells(8) + countCells(4) + countCells(2)) * 100 / 110;
            drawScoreLabel();
            queueSound(232, false);
        } else if(event == 1) {
            gridSprite = null;
            gridSprite2 = null;
            focusTile = null;
        }
    }

    private static void drawScoreLabel() {
        drawBanner(backBuffer, 1606);
        Sprite font = sprites[0];
        font.paletteIndex = 0;
        byte[][] parts;
        (parts = new byte[2][])[0] = getCachedBlock(1628);
        // The five bytes are a leading space, the number written from index 1, and '%' in the last
        // byte.
        parts[1] = new byte[5];
        writeDecimal(scoreValue, parts[1], 1);
        stripZeros(parts[1], 1);
        parts[1][0] = 32;
        parts[1][4] = 37;
        font.drawText(backBuffer, concatBytes(parts), 120, 262, 3);
    }

    /**
     * Paints one step of the unlock animation and advances animPhase: phases 0 to 15 and 17 step
     * every call, phase 16 waits for the update handler, and phase 18 blinks until counterTicks
     * reaches 21.
     */
    private static void drawCounter() {
        boolean lit = false;
        switch(animPhase) {
        case 0:
        case 16:
        case 17:
            lit = true;
            break;
        case 15:
            {
                int frame = gridSprite.frameCount(countSlots() + 2) - 1;
                gridSprite.getFrameRect(rectBuf, countSlots() + 2, frame, 0, 0, 0, 0, 0);
                // Rect values are fixed-point shifted by 8; a left of 0x1000 and right of 0x3000
                // give 16 + 16, so cx is 152.
                int cx = 120 + (rectBuf[0] >> 8) + (((rectBuf[2] - rectBuf[0]) >> 8) >> 1);
                int cy = 160 + (rectBuf[1] >> 8) + (((rectBuf[3] - rectBuf[1]) >> 8) >> 1);
                allocSlot(gridSprite, 0, cx, cy, 0, 0, 1, true, false, -1, -1, 57);
                break;
            }
        case 18:
            // Alternates frames 1 and 2 every three ticks to blink the new entry.
            gridSprite.selectPalette(1 + ((counterTicks / 3) & 1));
            gridSprite.drawFrame(graphics, countSlots() + 22, 120, 160);
            counterTicks++;
            break;
        default:
            break;
        }
        // Phases 0, 16 and 17 and any full repaint redraw the cursor tile in frame 2.
        if(lit || dirty2) {
            gridSprite.selectPalette(2);
            gridSprite.drawFrame(graphics, selectedCol, 120, 160);
        }
        if(animPhase <= 15 || animPhase == 17 || counterTicks == 21)
            animPhase++;
    }

    /*
     * Written from their callers: the key input, the block store behind openStream, the start,
     * the full-version link and the exit state.
     */

    /**
     * The mask bit of a key code: the number keys are bits 0 to 9, up, left, down and right 10
     * to 13, the right soft key 16, the left soft key 17 and fire 18; -1 for any other key.
     */
    private byte mapKeyAction(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return (byte) (keyCode - KEY_NUM0);
        }
        // The soft keys have no game action; these are their codes on the emulated phone.
        if (keyCode == -6) {
            return 17;
        }
        if (keyCode == -7) {
            return 16;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return -1;
        }
        switch (action) {
            case UP:
                return 10;
            case LEFT:
                return 11;
            case DOWN:
                return 12;
            case RIGHT:
                return 13;
            case FIRE:
                return 18;
        }
        return -1;
    }

    protected final void keyPressed(int keyCode) {
        int bit = mapKeyAction(keyCode);
        if (bit >= 0) {
            keysPressed |= 1 << bit;
            keysHeld |= 1 << bit;
        }
    }

    protected final void keyReleased(int keyCode) {
        int bit = mapKeyAction(keyCode);
        if (bit >= 0) {
            keysHeld &= ~(1 << bit);
            keysReleased |= 1 << bit;
        }
    }

    /**
     * True when a key of the mask went down in this frame.
     */
    private static boolean isHeld(int mask) {
        return (lastKeysPressed & mask) != 0;
    }

    /**
     * True while a key of the mask is down.
     */
    private static boolean isKeyHeld(int mask) {
        return (lastKeysHeld & mask) != 0;
    }

    private static boolean anyHeld() {
        return lastKeysPressed != 0;
    }

    private static void clearKeyState() {
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;
        lastKeysPressed = 0;
        lastKeysHeld = 0;
    }

    /**
     * File f of the pack is the resource assetRoot + "/" + f. It is read into memory first:
     * openStream skips entries with skip, which a resource stream may do only in part.
     */
    private static DataInputStream openDataFile(byte file) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(assetRoot + "/" + file);
            byte[] chunk = new byte[2048];
            for (int n; (n = in.read(chunk)) > 0;) {
                bytes.write(chunk, 0, n);
            }
            in.close();
        } catch (Exception e) {
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Reads the block index, entry 0 of file 0 (the bytes of blockIndex, then the ints of
     * blockOffsets), and makes room for the block table of every file it names.
     */
    private static void initResources() {
        DataInputStream dis = openDataFile((byte) 0);
        try {
            dis.readInt();
            dis.readInt();
            blockIndex = readBytes(dis);
            blockOffsets = readInts(dis);
            dis.close();
        } catch (Exception e) {
        }
        int files = 0;
        for (int i = 0; i < blockIndex.length; ++i) {
            if (blockIndex[i] >= files) {
                files = blockIndex[i] + 1;
            }
        }
        blockTable = new byte[files][][];
    }

    private static void setState(int state) {
        resetStack(state, true);
    }

    /**
     * Keeps every entry of a file in memory, so openStream reads its blocks without the file.
     */
    private static void loadBlockTable(int file) {
        DataInputStream dis = openDataFile((byte) file);
        try {
            byte[][] table = new byte[dis.readInt()][];
            for (int i = 0; i < table.length; ++i) {
                table[i] = new byte[dis.readInt()];
                dis.readFully(table[i]);
            }
            dis.close();
            blockTable[file] = table;
        } catch (Exception e) {
        }
    }

    private static void unloadBlockTable(int file) {
        blockTable[file] = null;
    }

    /**
     * The bytes of a block, in an array of their own.
     */
    static byte[] getCachedBlock(int id) {
        DataInputStream dis = openStream(id);
        byte[] block = new byte[assetCount];
        try {
            dis.readFully(block);
        } catch (Exception e) {
        }
        return block;
    }

    /**
     * Opens the full-version link, the MIDLET-FULLVERSION-URL property, on a thread of its own.
     */
    private static void startLoaderThread() {
        new Thread() {
            public void run() {
                try {
                    midlet.platformRequest(midlet.getAppProperty(fullVersionUrlKey));
                } catch (Exception e) {
                }
            }
        }.start();
    }

    private static void drawTextLines(Sprite font, Graphics g, byte[] text, int x, int y, int anchor) {
        drawTextLines(font, g, text, x, y, anchor, 0, text.length + 1);
    }

    /**
     * Draws lineCount lines of the text from line firstLine on, each aligned by the anchor.
     */
    private static void drawTextLines(Sprite font, Graphics g, byte[] text, int x, int y, int anchor, int firstLine,
            int lineCount) {
        int end = text.length;
        int line = 0;
        for (int i = 0; i < text.length; ++i) {
            if (text[i] == 10 && ++line == firstLine + lineCount) {
                end = i;
                break;
            }
        }
        Sprite.textStart = 0;
        Sprite.textEnd = end;
        font.firstLine = firstLine;
        font.drawText(g, text, x, y, anchor);
        font.firstLine = 0;
        Sprite.textStart = -1;
    }

    /**
     * State 37 ends the game: the run loop stops, releases its resources and destroys the MIDlet.
     */
    private static void handleFinalScreen(int event) {
        if (event == 0) {
            gameThread = null;
        }
    }

    /*
     * States 34 (pushed by the results after a slot opened), 35 (after a won level 10) and 36
     * (pushed by no code) have no screen in any piece: each hands back to the state below it on
     * its first update. 34 leaves the unlock pending for the level board (state 31), which plays
     * the unlock of the newest slot while gameOver is set and clears it at the end. 35 first adds
     * the level's points and time (flags, in 16ths of a second) to the statistics and keeps the
     * best score with its level and the shortest time in the records.
     */
    private static void updateMenuScene(int event) {
        if (event == 0) {
            gameOver = true;
        } else if (event == 2) {
            popState();
        }
    }

    private static void updateLevelState(int index, int event) {
        if (event == 0) {
            totalScore += levelPoints;
            totalPlayTime += flags;
            if (comboScore > recordScore) {
                recordScore = comboScore;
                recordLevel = levelCell;
            }
            if (recordTime == 0 || flags < recordTime) {
                recordTime = flags;
            }
        } else if (event == 2) {
            popState();
        }
    }

    private static void loadSpriteData(int event) {
        if (event == 2) {
            popState();
        }
    }

    /**
     * Whether a menu row's text marks an entry to be shown locked: on the main menu (keyMode 0) the
     * row of command 23 while handleOptions sends it to state 37 (savedCount zero or less).
     */
    private static boolean isActionKey(short textId) {
        return keyMode == 0 && savedCount <= 0 && animFrames[0][findCellIndex(0, 23)] == textId;
    }

    /**
     * Draws frame of the UI sprite 63 at x, y.
     */
    private static void drawLockIcon(Graphics g, int x, int y, int frame) {
        fetchSprite(63).drawFrame(g, frame, x, y);
    }

    /**
     * The header of the lane and wave levels (modes 5 and 6): the number of lanes.
     */
    private static void loadLevelHeader(DataInputStream dis) throws IOException {
        laneCount = dis.readInt();
    }

    /**
     * The values of the selected option column are the palettes of its sprite.
     */
    private static void adjustSpeed() {
        optionCount = optionSprites[difficulty].pixels.length;
    }

    /**
     * Clears the results' slot table before a result is recorded.
     */
    private static void initSlotTable() {
        for (int i = 0; i < slotTable.length; i++) {
            slotTable[i] = 0;
        }
    }
}
