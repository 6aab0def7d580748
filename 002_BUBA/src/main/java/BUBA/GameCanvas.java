/*
 * Runs the game's full-screen canvas, holding nearly all game state in static fields that other
 * classes read and write directly. The constructor registers the instance, creates the key arrays
 * and the sound manager, loads resources and enters state 0. The platform's hideNotify and
 * showNotify flip the running flag, send a command through applyCommand and remember any sound
 * that was interrupted. The run loop idles while the canvas is hidden and paints about one frame
 * per 62 ms while it is shown, replaying the interrupted sound a few frames after the return. When
 * gameThread becomes null the loop exits, releases resources, starts the loader thread if
 * errorMessage is set, and destroys the MIDlet.
 */
package BUBA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.cMIDlet;

/**
 * Extends the MIDP Canvas for drawing and key input and implements Runnable, so the same object
 * can serve as the body of gameThread. Because the state is static, constructing a second canvas
 * overwrites instance and re-initialises the shared fields the constructor touches.
 */
public final class GameCanvas extends Canvas implements Runnable {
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
    public static int mode;
    public static int ammo;
    /**
     * run stores the time here once, before its loop. The per-frame sleep is then computed as 62
     * ms minus the time elapsed since this value.
     */
    public static long lastFrameTime;
    public static int currentSeq;
    /**
     * The constructor sets this to -1. showNotify and hideNotify pass it as the first argument to
     * applyCommand, with 7 and 6 respectively.
     */
    public static int bubbleCount;
    /**
     * Stays null until the constructor allocates it, like keyTimes, with 16 entries.
     */
    public static int[] keyCodes;
    public static int[] keyTimes;
    public static int lives;
    public static int bonusPoints;
    public static byte[][][] mapTiles;
    public static byte[][][] mapLayersData;
    public static byte[] tileFlags;
    public static int[] tilePalette;
    /**
     * Allocated with three empty slots at class initialisation; the elements stay null until
     * assigned.
     */
    public static Sprite[] sprites = new Sprite[3];
    public static int xShake;
    public static int yShake;
    public static int scrollX;
    public static int scrollY2;
    public static int combo;
    public static boolean needsRedraw3;
    public static byte dialogType;
    public static byte[] dialogText;
    public static byte[] dialogData;
    public static Sprite activeMenu;
    public static Image backImage;
    public static Graphics backBuffer;
    public static int currentLayer;
    public static boolean dirty2;
    public static int hudY;
    public static int mapHeight3;
    public static int currentStage;
    public static int currentLevel2;
    public static int pageIndex;
    public static int shakeAmount;
    public static int cameraX3;
    public static int cameraY3;
    public static int cameraX2;
    public static boolean paused;
    public static boolean gameWon;
    public static int flags;
    public static int xPos;
    public static int mapHeight;
    public static Sprite menuSprite;
    public static int cameraWidth;
    public static int gameMode;
    public static boolean endFlag;
    public static boolean active;
    public static boolean introDone2;
    public static boolean fireHeld;
    public static int bonusMultiplier;
    public static int baseX;
    public static int countC;
    public static int countD;
    public static int colCount;
    public static int firstRow;
    public static int gridOffset;
    public static Sprite titleSprite;
    public static int bossHealth;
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
    public static int frameTick = 0;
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
     */
    static byte[] byteBuffer = new byte[2048];
    static int[] slotValues = new int[20];
    public static int animFrame3;
    public static int actorCount;
    /**
     * Holds up to 60 actors; the slots are null until filled.
     */
    static Actor[] actors = new Actor[60];
    static int[] rectBuf = new int[4];
    public static int rectX;
    public static int rectY;
    public static int rectWidth;
    public static int rectHeight;
    public static int sortMode;
    public static int angleStep;
    public static Sprite animDefs;
    public static int targetX;
    public static int targetY;
    public static int moveSpeed;
    public static int moveDir;
    public static int turnCount;
    public static int slotCount;
    /**
     * Five slot references, and collisionGrid below is a matching 5 by 5 byte grid; all are
     * allocated at class initialisation.
     */
    static Slot[] slots = new Slot[5];
    static byte[][] collisionGrid = new byte[5][5];
    public static int gridCount;
    /**
     * These arrays, down to bestTimes, are each allocated with 50 ints at class initialisation.
     */
    static int[] enemyX = new int[50];
    static int[] enemyY = new int[50];
    static int[] keyBuffer = new int[50];
    static int[] enemyVy = new int[50];
    static int[] enemyHp = new int[50];
    static int[] enemyAnim = new int[50];
    static int[] bestTimes = new int[50];
    public static int cameraY2;
    public static int aiMode;
    public static int aiLevel;
    public static int aiTarget;
    public static int aiCounter;
    public static short[] collisionMap;
    public static int aiDelay;
    public static int animStep;
    public static int ballTargetY;
    public static int aimAngle;
    public static int aiStep;
    public static int animFrame2;
    public static int angleVelocity;
    public static int animDelay;
    public static int animCount;
    public static int animTotal;
    public static int comboTimer;
    public static int aiPhase;
    public static int bonusCount;
    public static int angleSteps;
    public static int bitBudget;
    public static Sprite activeSprite;
    public static int bitBudgetMax;
    public static Actor currentUnit;
    public static Actor currentBlock;
    public static Actor activeBullet;
    public static int shotCount;
    public static int shotTimer;
    public static int aimX;
    public static int aimY;
    public static int launchSpeed;
    /**
     * codeBuffer and keyMapPrev are both 21 bytes long.
     */
    static byte[] codeBuffer = new byte[21];
    static byte[] keyMapPrev = new byte[21];
    public static int musicVolume;
    public static int bulletCount2;
    public static int failCount;
    public static int retryCount;
    public static short[] animFrames2;
    public static short[] animDelays;
    public static boolean animLoop;
    public static int activeBlock;
    public static Sprite animObject;
    public static int hitCount;
    public static boolean busy;
    public static int advanceNote;
    public static int animFrame;
    static Actor[] bullets = new Actor[10];
    public static Sprite particleObject;
    public static Actor blockA;
    public static int dropColor;
    public static int particleLife;
    public static boolean flagA;
    public static int boundsLeft;
    public static int boundsRight;
    public static Sprite splashObject;
    public static Actor blockB;
    public static int itemX;
    public static int comboBonus;
    public static boolean bonusMode;
    public static int rightButtonY2;
    public static int boundsLeft2;
    public static Sprite background;
    public static Actor exitButton;
    public static int lastSlot2;
    public static int selectedSlot2;
    public static int splashRadius;
    public static Sprite menuObject;
    public static Actor menuSprite2;
    public static int boundsTop2;
    public static int boundsBottom2;
    public static int rightButtonY;
    /**
     * As a final static field, this is computed by scaleTime(6000) while the class initialises.
     * Any static field declared further down that scaleTime reads still holds its default value at
     * that moment, because Java runs static initialisers in textual order.
     */
    public static final int fpsLimit = scaleTime(6000);
    static Sprite[] cachedSprites = new Sprite[18];
    static int[] itemTimers = new int[18];
    static short[] itemData = new short[170];
    public static int itemX2;
    public static int comboBonus2;
    public static int itemFlags2;
    public static int healthBonus;
    public static int itemState;
    /**
     * These per-cell tables, down to cellFrameData, share a shape of 2 rows by 15 columns.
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
     */
    static short[][][] cellFrameData = new short[2][15][];
    static short[][][] cellValueArrays = new short[2][15][];
    static Image[] frameImages = new Image[2];
    static int[] bgColor = new int[2];
    static byte[] frameDelay = new byte[2];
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
    static int[] frameXA = new int[2];
    static int[] frameYA = new int[2];
    static int[] frameXB = new int[2];
    static Sprite[] frameObjectsB = new Sprite[2];
    static byte[] frameFlagA = new byte[2];
    static byte[] frameFlagB = new byte[2];
    /**
     * Starts at -1, a value outside the range of array indexes.
     */
    public static int currentLevel = -1;
    public static boolean altColor;
    static boolean[] redrawRow = new boolean[2];
    public static int delayTicks;
    /**
     * The button tables below are parallel by size, nine entries each, from buttonX through
     * buttonAnim.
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
    static byte[] levelText = new byte[8];
    static byte[] saveNameShort = new byte[5];
    static byte[] countText = new byte[2];
    static byte[] saveFlagsB = new byte[2];
    public static int healthValue;
    public static byte[] saveChecksum = new byte[8];
    public static int levelIndex;
    public static int loadedSlot;
    public static Graphics hudGraphics;
    public static boolean hudVisible;
    public static short[] enemyTable;
    public static boolean hudFlash = false;
    static byte[] hudDigits = new byte[6];
    public static int bonusLeft;
    public static int bonusRight;
    static short[] gridA = new short[30];
    static short[] gridB = new short[30];
    public static int comboScore;
    public static int bonusCount2;
    public static short[] hitTable;
    public static int hudBarMax;
    public static int hudBarValue;
    public static int bonusCount3;
    public static int bonusTimer;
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
    public static long bitFlags;
    public static byte musicFlags;
    public static short shortState;
    /**
     * Its length of 11 matches the first dimension of levelCosts, levelKinds and the levelGrid
     * tables below.
     */
    static long[] bitMasks = new long[11];
    public static int maskIndex;
    /**
     * Has one entry for each of the 256 values a byte can take, as does encodeTable.
     */
    static byte[] decodeTable = new byte[256];
    public static byte[] encodeTable = new byte[256];
    static short[] levelCosts = new short[11];
    static short[] levelKinds = new short[11];
    /**
     * 11 rows of 15 shorts, allocated in full at class initialisation, as are levelGridB and
     * levelGridC.
     */
    static short[][] levelGridA = new short[11][15];
    static short[][] levelGridB = new short[11][15];
    static short[][] levelGridC = new short[11][15];
    public static int bestTime;
    public static int lastColumn;
    static byte[] bitBuffer = new byte[20];
    public static int bitBufferPos;
    public static int bitRepeatLimit;
    public static int bitRepeatLeft;
    static int[] levelParams = new int[10];
    public static int bestRank;
    public static int bestLevel;
    public static int bestScore2;
    public static int comboBonusTotal;
    public static int listLength;
    public static int listOffset;
    public static int coinBonus;
    public static int coinCount;
    public static byte byteStateE;
    public static byte byteStateF;
    public static int coinTimer;
    public static int scoreTarget;
    public static int scoreShown;
    public static int scoreStep;
    public static int timeLeft;
    public static int timeBonus;
    public static int lastSlot0;
    public static int lastX0;
    public static int lastY0;
    public static int lastSlot1;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static short[] fontWidths;
    public static Image bufferImage;
    public static int[] fontOffsets;
    public static boolean fontLoaded;
    static Image[] effectImages = new Image[18];
    public static Sprite backSprite;
    public static Actor textBoxA;
    public static Actor textBoxB;
    public static int animState;
    public static int animTicks;
    public static int animTotal2;
    public static int curX;
    public static int curY;
    public static int startX;
    public static int startY;
    public static int charSpacing;
    public static int lineSpacing;
    public static Unit dialogController;
    public static int dialogIndex;
    public static int dialogCount;
    public static boolean dialogOpen;
    public static int dialogSpeaker;
    public static Sprite dialogPortrait;
    public static Actor dialogBox;
    public static int choiceIndex;
    public static int choiceCount;
    public static int choiceSelected;
    public static int camX;
    public static int camY;
    public static int choiceW;
    public static int choiceH;
    public static int activeSlot;
    public static int choiceStart;
    public static int choiceEnd;
    public static int choiceOffset;
    public static int colorIndex;
    public static int questFlags;
    public static int questTimer;
    public static int questReward;
    public static int duration;
    public static int fromPoint;
    public static int inventorySlot;
    public static boolean attacking;
    public static int energy;
    public static int shopStock;
    public static int attackTimer;
    public static int returnState;
    public static int afterState;
    public static int savedState;
    static int[] pathX = new int[16];
    static int[] pathY = new int[16];
    static int[] groupSize = new int[3];
    static byte[][] groupType = new byte[3][12];
    static short[][] groupX = new short[3][12];
    static short[][] groupY = new short[3][12];
    static byte[][] groupDir = new byte[3][12];
    static byte[][] groupFlags = new byte[3][12];
    static byte[][] groupExtra = new byte[3][12];
    static int[] delayTable = new int[3];
    static int[] enemyDropB = new int[3];
    public static int playerLevel;
    public static int drain;
    public static int interval;
    public static int pathCount;
    static int[] skillA = new int[3];
    static int[] skillB = new int[3];
    static int[] skillC = new int[3];
    public static int spawnIndex2;
    public static int groupCount2;
    static int[] trapTimers = new int[7];
    static byte[][] trapFrames = new byte[7][20];
    static byte[][] trapStates = new byte[7][20];
    static byte[][] trapFlags = new byte[7][20];
    static short[][] trapX = new short[7][20];
    public static int trapCount2;
    public static int bitCount2;
    public static int minDelay2;
    public static int maxDelay2;
    public static int delayStep;
    public static int levelId2;
    public static int lightRadius2;
    public static boolean lightOn;
    public static boolean savedShield;
    public static boolean dodging;
    static Actor[] lightObjects = new Actor[3];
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
    public static int beatCounter2;
    public static int scriptLine2;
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
     * Computed by scaleTime(500) during static initialisation, under the same textual-order rule
     * as fpsLimit.
     */
    public static final int actorLimit = scaleTime(500);
    public static int actorCount2;
    public static int actorSpeed;
    public static int actorDir;
    public static int actorFrame;
    public static boolean actorAlive;
    public static boolean actorVisible;
    public static boolean actorSolid;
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
    public static short[] bossAnim;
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
    static int[] laneX = new int[7];
    static int[] laneSpeed = new int[7];
    public static int eventCount;
    public static int mapTheme;
    public static int mapMusic;
    static byte[] eventTypes = new byte[20];
    static short[] eventLevels = new short[20];
    static short[] eventX = new short[20];
    static byte[] eventDurations = new byte[20];
    public static int entryCount;
    public static int mapExitY;
    public static int mapEntryId;
    public static int mapExitId;
    public static boolean loaded;
    public static short[] mapSpawnListX;
    public static short[] mapSpawnListY;
    public static short[] mapSpawnListKind;
    public static short[] mapSpawnListFlags;
    public static byte[] mapDataA;
    public static byte[] mapDataB;
    public static Sprite mapObject;
    public static int lastPageLink;
    /**
     * A one-byte array holding the character code of '/', which is 47.
     */
    public static byte[] arrowGlyph = {'/'};
    /**
     * Two bytes that start at zero.
     */
    public static byte[] pageNumberBuf = {0, 0};
    public static boolean inGame;
    public static int pathLength;
    public static byte[] helpText;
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
     * The option tables hold three entries each, matching the three values in optionX and
     * optionMax.
     */
    static byte[][] optionLabels = new byte[3][6];
    static int[] optionValues = new int[3];
    static Sprite[] optionSprites = new Sprite[3];
    static boolean[] optionValid = new boolean[3];
    /**
     * Three values spaced 70 apart, starting at 50.
     */
    public static int[] optionX = {50, 120, 190};
    /**
     * One byte value per option: 30, 46 and 38.
     */
    public static byte[] optionMax = {30, 46, 38};
    public static int menuChoice;
    public static Sprite popup;
    public static int scrollOffset;
    public static int pageSize;
    public static int pageCount;
    public static int bossId;
    public static int bossTimer2;
    public static int itemExtra;
    public static byte itemStyle;
    public static byte bossState;
    public static byte itemMode;
    public static byte itemCount2;
    public static boolean flashToggle;
    public static boolean confirmFlag;
    public static boolean cancelFlag;
    public static boolean needsRepaint;
    public static int selectedRow;
    public static int messageLength;
    public static byte[] messageBytes = new byte[25];
    public static int uiTimer;
    public static int effectCount;
    static int[] effectXs = new int[4];
    static int[] effectYs = new int[4];
    static int[] effectKinds = new int[4];
    static byte[] effectFrames = new byte[4];
    static byte[] effectDelays = new byte[4];
    static byte[] effectStates = new byte[4];
    public static int uiFocus;
    public static boolean listReady;
    public static int itemCount;
    static short[] itemXs = new short[4];
    static short[] itemYs = new short[4];
    static byte[] itemKinds = new byte[4];
    static byte[] itemFrames = new byte[4];
    static byte[] itemStates = new byte[4];
    public static int altLimit;
    static short[] altIds = new short[4];
    static short[] altTypes = new short[4];
    static byte[] altExtras = new byte[4];
    static byte[] altStyles = new byte[4];
    static byte[] altModes = new byte[4];
    public static int resultIndex;
    public static int resultState;
    public static int rankTier;
    public static int maxUpgrade;
    public static short[] effectTable;
    public static boolean effectPending;
    public static int effectBase;
    public static int effectIndex;
    public static int effectCount2;
    public static boolean abortFlag;
    public static boolean newRecord;
    public static boolean nameEntered;
    public static boolean recordSaved;
    public static int uiMessageCount;
    public static byte[] menuData;
    public static boolean confirmPending;
    public static boolean exitPending;
    public static int rowCount;
    public static int uiAnimY;
    public static int downTarget;
    public static int defaultTarget;
    public static Sprite backMenu;
    public static Sprite overlaySprite;
    public static int overlayX;
    public static int spriteX;
    public static int spriteY;
    public static int backTarget;
    public static int overlayFlag;
    public static int overlayTicks;
    public static int scrollY;
    public static int scrollMax;
    public static int menuItem;
    public static byte[] textData;
    public static boolean textVisible = true;
    public static int labelId;
    public static int actionA;
    public static int actionB;
    public static int actionCount;
    public static boolean hasAction;
    public static int textOffset = 0;
    public static String statusText = null;
    public static Sprite cursorSprite;
    public static Actor cursorActor;
    /**
     * Starts at 11 rather than 0.
     */
    public static int selectedCol = 11;
    public static int scoreValue;
    public static boolean confirmMode;
    public static boolean gameOver;
    public static byte[] fileBuffer;
    public static Sprite gridSprite2;
    public static int cellCount;
    public static int rowTotal;
    public static int maxCells;
    public static Sprite gridSprite;
    public static int selectedCell;
    public static int prevCell;
    public static boolean dirty;
    public static boolean inGame2;
    public static int uiSaveSlot;
    public static int firstVisible = 0;
    public static int animPhase;
    public static int counterTicks;
    public static boolean revealing;
    public static int rowLength;
    public static boolean revealDone;
    public static boolean revealSkipped;
    public static boolean revealPaused;
    public static int dialogTimer;
    public static boolean dialogWaiting;
    public static int revealIndex;
    public static boolean modeChanging;
    public static boolean modeReady;
    public static int pendingMode;
    public static int progress;
    public static Sprite fadeSprite = null;
    public static int introFrame;
    public static int introDelay;
    public static boolean hideLocked;
    public static int cupIndex;
    public static short[] itemLabels = new short[11];
    public static int[] itemIcons = new int[11];
    public static int[] itemValues = new int[11];
    public static byte[] itemFlags = new byte[11];
    public static byte[] iconBuffer = new byte[5];
    public static byte[] logText = new byte[8];
    public static byte[] countBuffer = new byte[3];
    public static Sprite logObject;
    public static int logCount2;
    public static Sprite dialogFont;
    public static Actor confirmButton;
    public static int dialogFrames;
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
     * Starts at -1, like currentLevel.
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
     * the key arrays and counters, then the sound manager, and only then initResources and
     * setState(0). As a result, SoundManager.instance already exists and has been initialised when
     * resources load and the first state is entered.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        // The two arrays get 16 entries each and are replaced on every construction, which
        // discards earlier key data.
        keyCodes = new int[16];
        keyTimes = new int[16];
        bubbleCount = -1;
        bonusPoints = 0;
        // The manager is created and init is called before anything else uses
        // SoundManager.instance later in this constructor.
        SoundManager.instance = new SoundManager();
        SoundManager.instance.init();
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
                lastKey = SoundManager.playingSound;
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
}
