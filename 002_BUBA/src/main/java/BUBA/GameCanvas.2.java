/*
 * Runs a stack-based screen state machine on a MIDP Canvas. Each paint measures the frame time and
 * snapshots the keys, then sends an update command (2) and a draw command (3) to the handler for
 * the state on top of entryFlags; bubbleCount is the index of the top entry. pushState and
 * popState send enter, leave and stop commands, and save and restore bonusPoints for each stack
 * level. The class also provides shared services: a 20-entry event queue, a pool of 60 Actor
 * records, fixed-point sin/cos/atan2 lookups, a linear congruential random source, a lazily built
 * 240x320 back buffer, and openStream for reading resource blocks.
 */
package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.cMIDlet;

/**
 * Every field and helper is static, so the state stack, the event queue and the actor pool are
 * shared by all code. paint is the instance method that drives each frame.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    public static cMIDlet midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean running = true;
    /**
     * Incremented once at the end of every paint.
     */
    public static int frameCount;
    /**
     * Milliseconds between the start of this paint and the start of the previous one.
     */
    public static int elapsedTicks;
    public static long lastFrameTime;
    public static int randomSeed;
    /**
     * Index of the top state in entryFlags. popState and resetStack treat -1 as an empty stack.
     */
    public static int bubbleCount;
    /**
     * Each entry keeps a state id in its low 31 bits; the top bit marks a state that has received
     * its first update. Popped slots are set to -1.
     */
    public static int[] entryFlags;
    /**
     * pushState writes slot level+1 and popState reads slot level, where level is the index of the
     * popped entry. For example, push A at 0 with bonusPoints 5 (slot 1 becomes 5), change
     * bonusPoints to 7, push B at 1 (slot 2 becomes 7), then pop B: bonusPoints is restored to 5,
     * its value when A was entered.
     */
    public static int[] bufferCache;
    /**
     * Counts update ticks for the current top state. applyCommand sets it to 0 on the state's
     * first command 2 and adds one after every command 2 dispatch, so the handler sees 0 on its
     * first update.
     */
    public static int lives;
    public static int bonusPoints;
    /**
     * openStream uses blockIndex[i] as the file number and blockOffsets[i] as the entry within
     * that file. A non-null blockTable[file] supplies the entries from memory instead of reading
     * the file.
     */
    public static byte[][][] blockTable;
    public static byte[] blockIndex;
    public static int[] blockOffsets;
    public static Sprite[] sprites = new Sprite[3];
    /**
     * paint copies keysPressed and keysHeld into these two fields, then clears keysPressed and
     * keysReleased. A press is therefore visible in keysPressed for one frame only.
     */
    public static int lastKeysPressed;
    public static int lastKeysHeld;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    /**
     * When set, paint draws the bottom banner after the state's draw, and drawBanner clears the
     * flag.
     */
    public static boolean needsRedraw;
    public static byte dialogType;
    public static byte[] dialogText;
    public static byte[] dialogData;
    public static Image backImage;
    public static Graphics backBuffer;
    /**
     * Layer last drawn into backBuffer. A value of -1 forces setBackBuffer to redraw on its next
     * call.
     */
    public static int currentLayer;
    /**
     * Set by push, pop and command 7. Cleared by a draw command once bossHealth has run down to 0.
     */
    public static boolean dirty;
    public static int hudY;
    public static int mapHeight2;
    public static int currentStage;
    public static int currentLevel;
    public static int mode;
    public static int ammo;
    public static int currentSeq;
    public static int pageIndex;
    public static int animFrame;
    public static int flags;
    public static int cameraX2;
    public static int gameMode;
    public static boolean endFlag;
    public static boolean active;
    public static boolean introDone;
    public static boolean fireHeld;
    public static int countC;
    /**
     * Counts extra draw passes that keep dirty set. Command 7 sets it to 1. The first draw after
     * that decrements it to 0 and leaves dirty set; the second draw clears dirty.
     */
    public static int bossHealth;
    /**
     * Counts the pause and resume cycles paint triggers after a long frame.
     */
    public static int frameTick = 0;
    public static int[] sinTable;
    public static byte[] atanTable;
    public static boolean clipActive;
    public static int highlightColor;
    /**
     * Shared read buffer for blocks of up to 2048 bytes. Streams from openStream are backed by it,
     * so a stream must be read to the end before the next small block is opened.
     */
    static byte[] byteBuffer = new byte[2048];
    /**
     * Event queue in arrival order. numEvents is its length, capped at 20.
     */
    static int[] slotValues = new int[20];
    public static int numEvents;
    /**
     * Live actors occupy actors[0] to actors[actorCount-1]. Slots from actorCount upward are free
     * records ready for reuse.
     */
    public static int actorCount;
    static Actor[] actors = new Actor[60];
    public static int mapWidth;
    public static int listLeft;
    public static int layer;
    public static int pendingCount;
    public static int listBottom;
    public static int angleStep;
    public static Sprite animDefs;
    public static int activeWeight;
    public static int bulletCount;
    public static int bulletX;
    public static int bannerY;
    public static int bannerX;
    public static int defaultFrame;
    public static int doorState;
    public static int cameraY2;
    public static int aiMode;
    public static int aiLevel;
    public static int aiTarget;
    public static int aiCounter;
    public static short[] collisionMap;
    public static int aiDelay;
    public static int animStep;
    public static int aimAngle;
    public static int aiStep;
    public static int animFrame2;
    public static int animDelay;
    public static int animCount;
    public static int animTotal;
    public static int stepCounter;
    public static int tickCounter;
    public static int aiPhase;
    public static Sprite activeSprite;
    public static int bulletCount2;
    public static short[] animFrames2;
    public static int activeBlock;
    public static int hitCount;
    public static Sprite particleObject;
    public static Actor blockA;
    public static int boundsLeft;
    public static Sprite splashObject;
    public static Actor blockB;
    public static int rightButtonY;
    public static int splashRadius;
    public static int boundsBottom;
    public static Sprite background;
    public static Actor exitButton;
    public static int selectedSlot;
    public static int boundsRight;
    public static Sprite menuObject;
    public static Actor menuSprite2;
    public static int cameraY3;
    /**
     * scaleTime(6000) = 6000 * 16 / 1000 = 96.
     */
    public static final int fpsLimit = GameCanvas.scaleTime(6000);
    static Sprite[] cachedSprites = new Sprite[18];
    /**
     * Set to -1 by releaseResources for every cleared cachedSprites slot.
     */
    static int[] itemTimers = new int[18];
    public static int comboBonus;
    static short[][] animFrames = new short[2][15];
    static Image[] frameImages = new Image[2];
    public static long bitFlags;
    public static int bitCounter;
    public static int bitBufferPos;
    static Image[] effectImages = new Image[18];
    public static Sprite backSprite;
    public static Actor textBoxA;
    public static Actor textBoxB;
    public static int dialogFrames;
    /**
     * Byte length of the block most recently opened by openStream.
     */
    public static int assetCount;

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
        short velX;
        short velY;
        short accelX;
        short accelY;
        short offsetX;
        short offsetY;
        /**
         * Queued animation and mode. setActorFrame and tryChangeActor set nextAnim to -1 and
         * nextMode to 0.
         */
        byte nextAnim;
        byte nextMode;
        short timer;
        short speed;
        short counter;
        /**
         * Bit 1 is the hit flag, 2 the animation flag, 4 is set by markActorStatic, 8 by
         * markActorDirty and markSpritesUnused, 32 on every base or enable change, and 64 marks an
         * enabled actor.
         */
        byte flags;
    }

    public final void paint(Graphics g) {
        long _time = System.currentTimeMillis();
        elapsedTicks = (int)(_time - lastFrameTime);
        lastFrameTime = _time;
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
        if (needsRedraw) {
            GameCanvas.drawBanner();
        }
        ++frameCount;
    }

    private static void drawBanner() {
        // Limits drawing to the bottom 10-pixel strip (rows 310 to 319) of the 240x320 screen.
        GameCanvas.graphics.setClip(0, 310, 240, 10);
        if (dialogText != null) {
            // sprites[0].active is set to dialogType before each of the two text draws.
            sprites[0].active = dialogType;
            sprites[0].drawText(GameCanvas.graphics, dialogText, 0, 0, 36);
        }
        if (dialogData != null) {
            sprites[0].active = dialogType;
            sprites[0].drawText(GameCanvas.graphics, dialogData, 0, 0, 40);
        }
        needsRedraw = false;
    }

    /**
     * Drops the back buffer, cached images, Unit sheets and the sprite and actor arrays. Because
     * sprites and actors become null, initSpritePool and allocSlot need new arrays before they are
     * used again.
     */
    private static void releaseResources() {
        GameCanvas.destroyBackBuffer();
        if (cachedSprites != null) {
            for (int i = 0; i < 18; ++i) {
                GameCanvas.cachedSprites[i] = null;
                itemTimers[i] = -1;
            }
        }
        if (effectImages != null) {
            for (int _ei = 0; _ei < 18; ++_ei) {
                effectImages[_ei] = null;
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
        particleObject = null;
        blockA = null;
        splashObject = null;
        blockB = null;
        background = null;
        exitButton = null;
        textBoxA = null;
        textBoxB = null;
        menuObject = null;
        menuSprite2 = null;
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
        // Command 0 marks the screen dirty before the handler runs.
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
            dirty = true;
        } else if (command == 1) {
            dirty = true;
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
            dirty = true;
            bossHealth = 1;
        }
        if (command == 3) {
            // The clip is reset after every draw, whether or not bossHealth ends the redraw.
            GameCanvas.flushDraw();
            if (bossHealth == 0) {
                dirty = false;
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
                GameCanvas.onEndEvent(command);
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
        DataInputStream _dis = GameCanvas.openStream(17);
        sinTable = GameCanvas.readInts(_dis);
        atanTable = GameCanvas.readBytes(_dis);
    }

    // Angles use 1024 units per turn; the table holds one quarter.
    public static final int sin(int angle) {
        // Masking with 1023 wraps any int, including negatives: -1 becomes 1023, which falls in
        // the last quadrant and returns -sinTable[0].
        int _i = angle & 1023;
        if (_i < 256) {
            return sinTable[_i];
        }
        if (_i < 512) {
            // The second quadrant mirrors the table. For angle 300, 300 & 255 = 44, so the result
            // is sinTable[211].
            return sinTable[255 - (_i & 255)];
        }
        if (_i < 768) {
            return -sinTable[_i & 255];
        }
        return -sinTable[255 - (_i & 255)];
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
            int _ax = - x;
            return y >= _ax ? 1024 - atanTable[255 * _ax / y] : 768 + atanTable[255 * y / _ax];
        }
        int _ay = - y;
        if (x >= 0) {
            return _ay >= x ? 512 - atanTable[255 * x / _ay] : 256 + atanTable[255 * _ay / x];
        }
        int _ax = - x;
        return _ay >= _ax ? 512 + atanTable[255 * _ax / _ay] : 768 - atanTable[255 * _ay / _ax];
    }

    /**
     * Runs on every update of every state and acts on queued events 7, 8 and 58.
     */
    private static void applyUpgrades() {
        if (consumeEvent(7)) {
            resetState();
        }
        if (GameCanvas.consumeEvent(8)) {
            // Columns 0 to 9 get 11 rows and column 10 gets 15, because _mc becomes 15 on the last
            // column. That makes 10*11 + 15 = 125 calls to setNibble with value 2.
            int _c;
            int _mc = 11;
            for (_c = 0; _c < 11; ++_c) {
                int _r;
                if (_c == 10) {
                    _mc = 15;
                }
                for (_r = 0; _r < _mc; ++_r) {
                    setNibble(_c, _r, 2);
                }
            }
        }
        if (consumeEvent(58)) {
            int _c;
            int _mc = 11;
            for (_c = 0; _c < 11; ++_c) {
                int _r;
                if (_c == 10) {
                    _mc = 15;
                }
                for (_r = 0; _r < _mc; ++_r) {
                    setNibble(_c, _r, 2);
                }
            }
            // Event 58 does the same fill, then also sets every bit of bitFlags and sets
            // bitCounter to -1.
            bitFlags = -1L;
            bitCounter = -1;
        }
        GameCanvas.handleSoundKeys();
    }

    private static void initGameData() {
        // Per-frame updates run in this fixed order. Unit.tick runs before Unit.drainEffects, and
        // the actor and sprite updates run near the end.
        updateGame2();
        GameCanvas.updatePlaying();
        GameCanvas.updateScroll();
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

    private static void fillRectClipped(int x, int y, int w, int h, boolean mark_board) {
        // With clipActive, the clip is reset and the rectangle filled with highlightColor.
        // Otherwise only the clip is narrowed to the rectangle, and drawing is left to the caller.
        if (clipActive) {
            GameCanvas.resetClip();
            graphics.setColor(highlightColor);
            graphics.fillRect(x, y, w, h);
        } else {
            GameCanvas.clipToRect(x, y, w, h);
        }
        if (mark_board) {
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
        int _res = 0;
        int _i = 1;
        while (_i != 0) {
            if ((bits & _i) != 0) {
                ++_res;
            }
            _i <<= 1;
        }
        return _res;
    }

    // Position of the index-th set bit, counting cyclically.
    private static int findBit(int bits, int index) {
        if (bits == 0 || index < 1) {
            return -1;
        }
        int _res = 0;
        // With bits 0b1010 and index 3, the scan counts bit 1, then bit 3, then wraps after bit 31
        // and stops on bit 1, returning 1.
        while ((bits & 1 << _res) == 0 || --index != 0) {
            _res = (_res + 1) % 32;
        }
        return _res;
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
        // dirty is set only when endFlag goes from true to false.
        dirty |= endFlag && !b;
        endFlag = b;
    }

    private static void resetGame2() {
        Unit.resetAll();
        GameCanvas.evictSprite(74);
        animDefs = null;
        GameCanvas.clearGameLayer();
        GameCanvas.exitGame();
        GameCanvas.clearLevelData();
        GameCanvas.clearRefs();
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
        int _i = GameCanvas.findEvent(e);
        if (_i == -1) {
            return false;
        }
        // Only the first entry with a matching id is removed. An entry stored with bit 0x200
        // stays, so every consume of that id returns true.
        if ((slotValues[_i] & 512) == 0) {
            GameCanvas.removeEvent(_i);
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
        int _t = e & 255;
        int _i = 0;
        while (_i < numEvents) {
            if ((slotValues[_i] & 255) == _t) {
                return _i;
            }
            ++_i;
        }
        return -1;
    }

    private static void removeEvent(int index) {
        // Later entries move down one slot, so the queue keeps its arrival order.
        --numEvents;
        int _i = index;
        while (_i < numEvents) {
            slotValues[_i] = slotValues[_i + 1];
            ++_i;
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
     * type becomes nextAnim, aid becomes nextMode and sid becomes timer.
     */
    public static final Actor allocSlot(Sprite o, int base, int frame, int num, int group, int stat, int script, boolean hit, boolean animation, int type, int aid, int sid) {
        if (actorCount >= 60) {
            return null;
        }
        Actor _a = actors[actorCount];
        ++actorCount;
        // Motion fields and flags are reset because records are reused from earlier actors.
        _a.velX = 0;
        _a.velY = 0;
        _a.accelX = 0;
        _a.accelY = 0;
        _a.offsetX = 0;
        _a.offsetY = 0;
        _a.speed = 0;
        _a.counter = 0;
        _a.flags = 0;
        GameCanvas.configureActor(_a, o, base, frame, num, group, stat, script, hit, animation, type, aid, sid);
        return _a;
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
        s.timer = (short)sid;
    }

    private static void setActorFrame(Actor s, int num, int group) {
        GameCanvas.setActorFrame(s, num, group, true);
    }

    private static void setActorFrame(Actor s, int num, int group, boolean set_base) {
        if (s == null) {
            return;
        }
        // With set_base false and the same animation, the current frame offset is kept. The queued
        // animation is cleared in either case.
        if (set_base || s.anim != num) {
            GameCanvas.setActorBase(s, num, 0);
        }
        s.playMode = (byte)group;
        s.nextAnim = -1;
        s.nextMode = 0;
        s.timer = 0;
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
            s.timer = 0;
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

    private static void setActorTimer(Actor s, int v) {
        if (s == null) {
            return;
        }
        s.timer = (short)v;
    }

    private static void setActorAnim(Actor s, int time, int max_time) {
        if (s == null) {
            return;
        }
        s.nextAnim = (byte)time;
        s.nextMode = (byte)max_time;
    }

    private static void setActorSpeed(Actor s, int i) {
        if (s == null) {
            return;
        }
        s.speed = (short)i;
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
        s.timer = (short)timer;
        s.flags = (byte)(s.flags & ~4);
    }

    private static void setActorBase(Actor s, int num, int micro_offset) {
        if (s == null) {
            return;
        }
        s.anim = (byte)num;
        s.frame = (byte)micro_offset;
        s.frameId = 0;
        if (s.sprite != null) {
            // The frame id is looked up from the sprite, or left at 0 when the actor has no
            // sprite.
            s.frameId = (byte)s.sprite.getAnimFrame(num, micro_offset);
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
}
