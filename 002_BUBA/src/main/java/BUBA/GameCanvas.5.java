/*
 * Holds the game's shared state in static fields and draws the play screen from it. Each frame,
 * updateProjectiles rebuilds the aim guide from aimAngle by placing up to ten dot actors along a
 * path that bounces off the walls and stops at the first obstacle. Character, meter and mascot
 * sprites are loaded lazily by loadSprites, turned into actors by buildSprites and animated from
 * Unit results in updateHud. Changing a variant or palette nulls the sprite, so the next
 * loadSprites reloads only what changed. Sprites read from blocks go through an 18-slot id cache,
 * and panels, bars, wrapped text, clock strings and clip helpers draw onto the shared graphics.
 */
package BUBA;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.cMIDlet;

// Game canvas: sprite loading and caching, aim guide, HUD and panel drawing, text layout and clipping.
public final class GameCanvas extends Canvas implements Runnable {
    public static cMIDlet midlet;
    public static Graphics graphics;
    public static boolean active = true;
    public static int frameCount;
    public static int gameState;
    public static int bubbleCount;
    public static int stage;
    public static byte[][][] levelData;
    public static byte[] rowBuffer;
    public static Sprite[] fonts = new Sprite[3];
    public static int tick;
    public static byte language;
    public static byte[] saveData;
    public static Image backImage;
    public static Graphics backGraphics;
    public static boolean dirty2;
    public static int hudY;
    public static int mapHeight3;
    public static int score;
    public static int highScore;
    public static int level;
    public static int lives;
    public static boolean paused;
    public static boolean gameOver;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static Sprite boardSprite;
    public static int gameType;
    public static int gameMode;
    public static boolean endFlag;
    public static boolean soundOn;
    public static Sprite bubbleSprite;
    static int selectedRow = -1;
    static int selectedColumn = -1;
    public static int rowCount;
    public static int columnCount;
    public static int boardLeft;
    public static int boardTop;
    public static int boardRight;
    public static int boardBottom;
    public static int dropOffset;
    public static int dropSpeed;
    public static int shotCount;
    public static int comboCount;
    public static int bonusScore;
    public static int timeLeft;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int shooterX;
    public static int shooterY;
    public static int raisedShooterY;
    public static int aimAngle;
    public static int bubbleColor;
    public static Actor shooterActor;
    public static int playTime;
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
    public static int boundsLeft;
    public static int boundsRight;
    public static Sprite opponentSprite;
    public static Actor opponentActor;
    public static int opponentAnim;
    public static int opponentPalette;
    public static boolean opponentAlt;
    public static int boundsTop;
    public static int boundsBottom;
    public static Sprite meterSprite;
    public static Actor meterActor;
    public static int meterPalette;
    public static int selectedSlot;
    public static int mapHeight;
    public static Sprite mascotSprite;
    public static Actor mascotActor;
    public static int mascotPalette;
    public static int cameraY;
    public static int cameraX;
    /**
     * Compared against playTime in updateHud: once playTime passes it, the opponent's face
     * animation changes from 2 to 1.
     */
    public static final int PLAY_TIME_LIMIT = toTicks(6000);
    /**
     * Parallel to spriteCacheIds. An id of -1 marks a free slot, and clearSpriteCache sets every
     * slot to that.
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
    /**
     * Slot 0 receives the back buffer image each time showScreen runs.
     */
    static Image[] frameImages = new Image[2];
    public static int delayTicks;
    public static int clipW;
    public static int clipH;
    public static byte[] scriptB;
    public static int currentStep;
    public static int raiseCount;
    public static int screenId;
    public static int dialogFrames;
    public static int loadFlags;
    public static byte byteDefault = 0;
    public static byte[] defaultBytes = null;
    public static int textY = 46;
    /**
     * drawMessage draws its extra numbered line only while this is 0.
     */
    public static int keyMode = -1;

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
        // While raiseCount is positive the guide starts from the raised shooter position instead.
        int baseY = raiseCount > 0 ? raisedShooterY : shooterY;
        // Positions are 16.16 fixed point. The first dot sits 30+offset steps along the aim
        // direction and 26 pixels above the shooter's base.
        int startX = (shooterX << 16) + (offset + 30) * vx;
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
                    setSpriteFlag(aimDots[spawned], false);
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
                    setSpriteFlag(aimDots[spawned], false);
                    ++spawned;
                    continue;
                }
                // Shifts right by 16 to turn fixed point into whole pixels.
                setSpritePosition(aimDots[spawned], startX >> 16, startY >> 16);
                setSpriteDir(aimDots[spawned], aimColor);
                setSpriteFlag(aimDots[spawned], true);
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
        // setSpritePosition for the player, opponent, meter and mascot. All four are placed at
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
        startAnimation(playerActor, playerAnim, 2);
        // The player gets priority 25 and the meter gets 46. The opponent and mascot keep the
        // defaults from allocSlot.
        setActorPriority(playerActor, 25);
        opponentActor = allocSlot(opponentSprite, opponentPalette, 0, 0, opponentAnim, 1, 2, true, false, -1, -1, 0);
        opponentAnim = 2;
        startAnimation(opponentActor, opponentAnim, 2);
        meterActor = allocSlot(meterSprite, meterPalette, 0, 0, 0, 1, 2, true, false, -1, -1, 0);
        setActorPriority(meterActor, 46);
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
        playAnimation(playerActor, 1, 1, true, playerAnim, 2, 0);
        playAnimation(opponentActor, 0, 1, true, opponentAnim, 2, 0);
        int offset = 0;
        // Integer scaling of attackCount to the meter. For example, attackCount 3 with
        // scriptB[currentStep] 6 gives offset 2, so the meter plays animation 6 and then settles
        // on 2.
        if (gameMode == 3) offset = (Unit.attackCount * 4) / scriptB[currentStep];
        playAnimation(meterActor, 4 + offset, 1, true, 0 + offset, 2, 0);
    }

    private static void updateHud() {
        // While paused, nothing is updated, including actor positions.
        if (paused) return;
        // A pending reaction plays animation 8 only once the player is back on its idle animation
        // 0.
        if (reactionTimer > 0 && isSpriteReady())
            playAnimation(playerActor, 8, 2, true, playerAnim, 2, 0);
        if (Unit.collided) {
            int n_st = Unit.streak;
            int n_comboLen = Unit.idleCount;
            // A streak of 2, 3, or 4 or more plays opponent animation 8, 9 or 10. Without a
            // streak, and with no far units, an idle count of 4, 5, or 6 or more plays 4, 5 or 6.
            if (n_st >= 2) {
                int n_target = n_st >= 4 ? 10 : n_st >= 3 ? 9 : 8;
                playAnimation(opponentActor, n_target, 1, true, opponentAnim, 2, 0);
            } else if (Unit.farCount == 0 && n_comboLen >= 4) {
                int n_target = n_comboLen >= 6 ? 6 : n_comboLen >= 5 ? 5 : 4;
                playAnimation(opponentActor, n_target, 1, true, opponentAnim, 2, 0);
            }
        }
        // Face choice: 3 if any far unit exists, otherwise 1 once playTime passes PLAY_TIME_LIMIT,
        // otherwise 2.
        int n_face = Unit.farCount > 0 ? 3 : (playTime > PLAY_TIME_LIMIT ? 1 : 2);
        // The animation is switched only on a change, so the current face is not restarted every
        // frame.
        if (n_face != opponentAnim) {
            opponentAnim = n_face;
            opponentActor.animTimer = 1;
            switchAnimation(opponentActor, opponentAnim, 2);
        }
        setSpritePosition(playerActor, boundsLeft, boundsRight);
        setSpritePosition(opponentActor, boundsTop, boundsBottom);
        setSpritePosition(meterActor, selectedSlot, mapHeight);
        setSpritePosition(mascotActor, cameraY, cameraX);
    }

    private static void setWinState(boolean onlySprite2) {
        // With the flag set, the opponent plays 11, the player 6 and the meter 9. Without it, the
        // opponent plays 7, the player 4 and the meter is left alone.
        int spriteIdx2 = onlySprite2 ? 11 : 7;
        playAnimation(opponentActor, spriteIdx2, 2, true, opponentAnim, 2, 0);
        spriteIdx2 = onlySprite2 ? 6 : 4;
        playAnimation(playerActor, spriteIdx2, 2, true, playerAnim, 2, 0);
        if (onlySprite2) playAnimation(meterActor, 9, 2, true, 0, 2, 0);
    }

    private static boolean isSpriteReady() {
        // Returns false when the actor is null. It returns true only while the player is on
        // animation 0.
        if (playerActor != null && playerActor.currentAnim == 0) {
            return true;
        }
        return false;
    }

    private static boolean isSecondSpriteReady() {
        // Ready means the opponent is showing its current face animation rather than a reaction.
        if (opponentActor != null && opponentActor.currentAnim == opponentAnim) {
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
        int n_first = 17;
        while (n_first-- > 0) {
            if (spriteCacheIds[n_first] == -1) {
                spriteCacheIds[n_first] = sid;
                spriteCache[n_first] = s;
                break;
            }
        }
        return s;
    }

    private static void evictSprite(int sid) {
        // Clears every slot that holds sid, not just the first one.
        for (int n_first = 0; n_first < 18; n_first++) {
            if (spriteCacheIds[n_first] == sid) {
                spriteCache[n_first] = null;
                spriteCacheIds[n_first] = -1;
            }
        }
    }

    private static Sprite findCachedSprite(int sid) {
        for (int n_first = 0; n_first < 18; n_first++)
            if (spriteCacheIds[n_first] == sid) return spriteCache[n_first];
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
            InputStream inputstream = openBlockInputStream(sid);
            sprite.load(inputstream, 0, loadFlags);
            inputstream.close();
            // When freeing, frames are prepared for the chosen palette and then the raw frame data
            // is released.
            if (freeFrame) {
                sprite.prepareFrames(freeFrameId, 0, -1, -1);
                sprite.frameData = null;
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
        Sprite sprite = fonts[0];
        sprite.colorIndex = 0;
        // A negative block index skips that side. The right text is drawn at x 238 with anchor 40,
        // the left at x 2 with anchor 36, both at y 318.
        if (lWmarginOffset >= 0)
            sprite.drawString(g, getCachedBlock((short) lWmarginOffset), 238, 318, 40);
        if (rWmarginOffset >= 0)
            sprite.drawString(g, getCachedBlock((short) rWmarginOffset), 2, 318, 36);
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
    private static void drawPanel(Graphics g, int panelX1, int panelY1, int panelW, int panelH) {
        Sprite sprite = fetchSprite(65);
        fillPanel(g, panelX1 + 8, panelY1, panelW - 16, panelH);
        int n_miniW2 = panelX1 + panelW - 8;
        int n_miniH2 = panelY1 + panelH - 8;
        int n_first = panelH - 16;
        sprite.drawFrame(g, 0, panelX1, panelY1);
        sprite.drawFrame(g, 2, n_miniW2, panelY1);
        sprite.drawFrame(g, 5, panelX1, n_miniH2);
        sprite.drawFrame(g, 7, n_miniW2, panelY1 + panelH - 8);
        sprite.drawFrame(g, 3, panelX1, panelY1 + 8);
        sprite.drawFrame(g, 4, n_miniW2, panelY1 + 8);
        // There is always one edge tile at panelY1+8. The loop starts lower by the remainder so
        // the last tile ends at the bottom corner. For example, panelH 44 gives an inner height of
        // 28 and three more tiles at +12, +20 and +28.
        int pvW = n_first / 8;
        if (pvW > 0) {
            int pvDX = panelY1 + 8 + n_first % 8;
            while (pvW-- > 0) {
                sprite.drawFrame(g, 3, panelX1, pvDX);
                sprite.drawFrame(g, 4, n_miniW2, pvDX);
                pvDX += 8;
            }
        }
    }

    private static void fillPanel(Graphics g, int panelX1, int panelY1, int panelW, int panelH) {
        Sprite sprite = fetchSprite(65);
        int n_miniH2 = panelY1 + panelH - 8;
        sprite.drawFrame(g, 1, panelX1, panelY1);
        sprite.drawFrame(g, 6, panelX1, n_miniH2);
        int pvW = panelW / 8;
        if (pvW > 0) {
            // The first tile at panelX1 covers the remainder gap, and the loop fills the rest so
            // it ends exactly at panelX1+panelW.
            int pvDX = panelX1 + panelW % 8;
            while (pvW-- > 0) {
                sprite.drawFrame(g, 1, pvDX, panelY1);
                sprite.drawFrame(g, 6, pvDX, n_miniH2);
                pvDX += 8;
            }
        }
        // The area between the top and bottom strips is filled with a solid colour.
        g.setColor(16763194);
        g.fillRect(panelX1, panelY1 + 8, panelW, panelH - 16);
    }

    private static void drawHLine(int y, int fillColor) {
        graphics.setColor(fillColor);
        // Always spans the full 240-pixel screen width.
        graphics.drawLine(0, y, 240, y);
    }

    private static int drawWrappedText(Sprite sprite, Graphics g, byte[] text, int vx, int vy, int candHor, int candUnion, int n_miniI2) {
        int n_second = 0;
        short ms_second = (short) text.length;
        short[] a_short = itemData;
        // record the end offset of every line ('\n' positions, then the text length)
        for (short ms_third = 0; ms_third < ms_second; ms_third++) {
            if (text[ms_third] == 10) a_short[n_second++] = ms_third;
        }
        a_short[n_second++] = ms_second;
        int n_fourth = n_second < n_miniI2 ? n_second : n_miniI2;
        int n_fifth = sprite.lineSpacing + (sprite.metrics[0] & 0xFF);
        // Flag 32 lifts the block so its last visible line sits at vy, and flag 2 lifts it by half
        // of that to centre it. Both use the number of drawn lines, which is capped at n_miniI2.
        if ((candHor & 32) != 0) vy -= n_fifth * (n_fourth - 1);
        else if ((candHor & 2) != 0) vy -= n_fifth * (n_fourth - 1) >> 1;
        // Draws lines candUnion onward, at most n_miniI2 of them. The return value is the total
        // line count, so callers can scroll.
        int n_last = candUnion + n_miniI2;
        if (n_last > n_second) n_last = n_second;
        // Lines outside the clip, padded by one line height on each side, are skipped. vy still
        // advances for them, so later lines keep their positions.
        int ty1 = g.getClipY() - n_fifth;
        int n_clipY2 = ty1 + g.getClipHeight() + (n_fifth << 1);
        for (int ty_first = candUnion; ty_first < n_last; ty_first++) {
            // The static textStart and textEnd limit drawString to one line. They are reset to -1
            // afterwards so later drawString calls use the whole array.
            Sprite.textStart = ty_first > 0 ? a_short[ty_first - 1] + 1 : 0;
            Sprite.textEnd = a_short[ty_first];
            if (vy > ty1 && vy < n_clipY2) sprite.drawString(g, text, vx, vy, candHor);
            vy += n_fifth;
        }
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        return n_second;
    }

    private static int drawText(Sprite sprite, Graphics g, byte[] text, int vx, int vy, int candHor) {
        // Draws from the first line with a cap of 99 lines.
        return drawWrappedText(sprite, g, text, vx, vy, candHor, 0, 99);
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

    public static final void clipToRect(int dX, int dW, int k, int y1) {
        // The rectangle is intersected with the game area, and the clip is in place before
        // flipBackBuffer runs.
        graphics.setClip(0, 25, 240, 320);
        graphics.clipRect(dX, dW, k, y1);
        flipBackBuffer();
    }

    private static void drawMessage(Graphics g, int widthIdx, int widthOffset) {
        g.setClip(0, 0, 240, 320);
        Sprite sprite = fonts[1];
        sprite.colorIndex = 1;
        sprite.drawString(g, getCachedBlock(widthIdx), 120, widthOffset, 3);
        // Builds a new array each time: block 2048 followed by one digit made as '0'+byteDefault.
        // For example, byteDefault 3 appends '3'. Only values 0 to 9 give a single digit.
        if (keyMode == 0) {
            defaultBytes = null;
            byte[] byte2 = getCachedBlock(2048);
            defaultBytes = new byte[byte2.length + 1];
            System.arraycopy(byte2, 0, defaultBytes, 0, byte2.length);
            defaultBytes[defaultBytes.length - 1] = (byte) (byteDefault + 48);
            fonts[0].colorIndex = 5;
            fonts[0].drawString(g, defaultBytes, 120, textY, 3);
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

    private static void drawGauge(int gaugeIdx, int n_indS, boolean pxCounter, boolean ds) {
        int dW = ds ? 270 : 306;
        // Maps gaugeIdx out of n_indS onto 216 pixels, minus 2. For example, 1 of 2 gives 106.
        // n_indS must be nonzero.
        int pxSprite = 216 * gaugeIdx / n_indS - 2;
        drawProgressBar(graphics, 120, dW, 216, pxSprite, pxCounter);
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
        updateDrop();
        Unit.paintAll();
        // Groups are refreshed in order 3, 2, 1, 0.
        for (int i = 4; i > 0;) {
            int n_smalll2 = --i;
            sin(n_smalll2);
            refreshGroup(n_smalll2);
        }
        drawPopup();
        repaintIfDirty();
        // A zero hudY forces the next call into a full redraw. It is forced to 0 while effects are
        // pending (unless hudY is 3) or while delayTicks runs.
        hudY = mapHeight3;
        if (Unit.pendingEffects > 0 && hudY != 3) hudY = 0;
        if (delayTicks > 0) hudY = 0;
    }

    private static void formatMinutes(int itemDuration, byte[] drawVirtualFX) {
        // Writes mm:ss into the first five bytes. For example, 754 becomes "12:34". Minutes past
        // 99 wrap because only the two lowest digits are written.
        if (drawVirtualFX.length < 5) return;
        int n_attr = itemDuration / 60;
        int zx = itemDuration % 60;
        drawVirtualFX[0] = (byte) (48 + n_attr / 10 % 10);
        drawVirtualFX[1] = (byte) (48 + n_attr % 10);
        drawVirtualFX[2] = 58;
        drawVirtualFX[3] = (byte) (48 + zx / 10 % 10);
        drawVirtualFX[4] = (byte) (48 + zx % 10);
    }

    private static void formatHms(int n_attr, byte[] n_horS) {
        // Needs an 8-byte array, with no length check. For example, 3725 becomes "01:02:05".
        int n_attr2 = n_attr / 3600;
        int n_attrCPU = (n_attr - n_attr2 * 3600) / 60;
        int zx = n_attr % 60;
        n_horS[0] = (byte) (48 + n_attr2 / 10 % 10);
        n_horS[1] = (byte) (48 + n_attr2 % 10);
        n_horS[2] = 58;
        n_horS[3] = (byte) (48 + n_attrCPU / 10 % 10);
        n_horS[4] = (byte) (48 + n_attrCPU % 10);
        n_horS[5] = 58;
        n_horS[6] = (byte) (48 + zx / 10 % 10);
        n_horS[7] = (byte) (48 + zx % 10);
    }

    private static void shakeScreen() {
        // translate is relative to the current origin. Even dialogFrames move it by -2,-2, and odd
        // ones leave it unchanged. dirty2 forces a full redraw.
        if ((dialogFrames & 1) == 0) graphics.translate(-2, -2);
        else graphics.translate(0, 0);
        dirty2 = true;
    }

    private static int clampToScreen(Image uBitMap, int pxDivY, int pxScaleLimHeight) {
        int n_horS = uBitMap.getWidth();
        // pxDivY is the image's centre x. The centre is moved so the image stays pxScaleLimHeight
        // pixels inside the 240-wide screen. For example, width 100, centre 40 and margin 10 give
        // a left edge of -10, so the centre becomes 60.
        int n_second = pxDivY - (n_horS >> 1);
        int n_attr = n_second + n_horS;
        int n_attrCPU = 240 - pxScaleLimHeight;
        if (n_second < pxScaleLimHeight) pxDivY += pxScaleLimHeight - n_second;
        else if (n_attr > n_attrCPU) pxDivY -= n_attr - n_attrCPU;
        return pxDivY;
    }

}
