/*
 * Runs a fixed pool of 170 game units that fly, attach to groups, trigger chained actions and draw
 * themselves. Positions and velocities are 16.16 fixed point, and a 31 by 41 grid of 8-pixel cells
 * indexes grouped units for contact searches. Call initWorld before loadLevel, and updateBounds
 * whenever level margins change. Each frame tick handles events, releases units flagged 0x20000,
 * refreshes redraw state, updates every live unit from a rotating start, recounts statistics and
 * rebuilds the grid if asked. An in-flight unit (groupIndex -1) that touches a grouped unit is
 * joined to it by attack, and actionDelay countdowns in update then fire each type's effect on
 * neighbours or on the whole slot.
 */
package BUBA;

import java.io.DataInputStream;

/**
 * Instances are only built by createPool; acquireUnit and releaseUnit move them into and out of
 * the live prefix of activeUnits, and reset returns a released unit to an ungrouped state far off
 * screen.
 */
public final class Unit
{
    // zero-based id used by the pooled object model
    short id;

    // physics and presentation state
    int fixedX;
    /**
     * fixedX and fixedY hold 16.16 values; updatePixelPos shifts them right by 16 into x and y, so
     * fixedX 327680 gives x 5.
     */
    int fixedY;
    /**
     * Added to the fixed position once per frame for grouped or loose units; an in-flight unit
     * instead spends a quarter of it in each of four substeps.
     */
    int velX;
    int velY;

    int x;
    int y;
    /**
     * Pixel position saved when tick handles the 0x80000 redraw bit; update counts a move when x,y
     * differ from it, and drawSelection clips around it.
     */
    int prevX;
    int prevY;
    /**
     * heading, speed and the move timers are set by placeInFormation and read by paint, which
     * offsets the drawn position along heading while moveTimer runs down.
     */
    int heading;
    int speed;
    /**
     * Decremented only by paint, on frames when the unit is actually drawn.
     */
    int moveTimer;
    int moveTimerMax;

    // uniform-grid collision cell; -1 means not indexed.
    int gridCol;
    /**
     * Cell is the fixed coordinate shifted right by 19, which is the pixel value divided by 8.
     */
    int gridRow;

    // gameplay type
    int type;
    int displayType;   // frame type drawn last
    /**
     * -1 marks a unit in flight, which update moves and tests for contact; 0 or more indexes
     * GameCanvas.slots. update also checks -2 for leaving the screen.
     */
    int groupIndex;
    int prevGroupIndex;     // groupIndex as of the start of the last update
    /**
     * Column and row inside the group; snapToGroup turns them into an offset from the slot leader,
     * and canMoveTo requires the row to stay at 0 or below.
     */
    int formationX;
    int formationY;
    /**
     * -1 means nothing is queued; queueAction sets a count, update lowers it by one per update,
     * and at 0 the type's effect runs.
     */
    int actionDelay;
    /**
     * Bit field: hasPendingAction tests 0x3f, 0x20000 marks the unit for release, 0x80000 asks
     * tick to refresh prevX/prevY and the grid cell, and 0x40000 asks drawSelection to clip.
     */
    int flags;
    /**
     * Passed by attack as the queueAction delay for units carrying bit 0x10000 after a match.
     */
    int delay;
    /**
     * displayType saved by startEmote; paint draws it while emoteFrames is 3 or more and no
     * pending bits are set.
     */
    int savedType;
    /**
     * startEmote sets 5; update lowers it by one per update once emoteDelay has run out, and paint
     * draws the emote frame while it stays above 0.
     */
    int emoteFrames;
    int emoteDelay;
    // set by GameCanvas: the order countConnected reached the unit in, and the deflected unit's
    // speed and acceleration
    int visitOrder;
    int velocity;
    int acceleration;

    // linked grouped units
    Unit[] members;

    /**
     * The three sprite sheets are fetched in initWorld, so painting before initWorld has nothing
     * to draw with.
     */
    public static Sprite unitSheet;
    public static Sprite arrowSheet;
    public static Sprite emoteSheet;

    // derived state used every frame

    static int[] typeCounts = new int[8];

    /**
     * recountUnits sets bit n for each type n below 8 that has an idle unit, meaning no pending
     * bits and no queued action.
     */
    public static int typeMask;
    /**
     * True when any live unit has groupIndex -1; recountUnits rebuilds it every tick.
     */
    public static boolean hasOffBoard;

    public static boolean hasWarning;
    /**
     * Set when an in-flight unit reflects off a side wall; attack reads it to nudge the slot, and
     * recountUnits clears it once nothing is in flight. update also has a local variable with this
     * name, so it writes this one through the class name.
     */
    public static boolean bounced;
    /**
     * Set when an in-flight unit leaves the screen and cleared by acquireUnit, so it only stays
     * true until the next unit is acquired.
     */
    public static boolean escapePending;

    /**
     * Counts in-flight units that left the screen; initWorld resets it.
     */
    public static int escapeCount;

    /**
     * Type of the last in-flight unit that update moved; initWorld sets -1.
     */
    public static int lastType;

    /**
     * 0 when the in-flight unit moves right and 3 otherwise, but only while it is below
     * levelParams[0].
     */
    public static int facing;

    /**
     * Pixel position of the flying unit at the moment attack ran.
     */
    public static int savedX;
    public static int savedY;
    /**
     * Pixel position of the last unit whose queued action fired without bit 0x100000.
     */
    public static int anchorX;
    public static int anchorY;

    /**
     * attack raises streak while it queues at least one action per contact and otherwise resets
     * it, raising idleCount in its place.
     */
    public static int streak;

    public static int idleCount;
    /**
     * Number of units with a queued action; when it drops from above 0 to 0, recountUnits queues
     * event 31.
     */
    public static int activeCount;

    public static int attackCount;
    /**
     * Units that moved during the current tick; tick clears it before the update round.
     */
    public static int movedCount;

    /**
     * Rotating start index for the update round; moving units advance it, and tick wraps it by
     * unitCount.
     */
    public static int tickIndex;
    /**
     * Wall distances set by updateBounds as level margin plus 9 pixels; minXFixed and maxXFixed
     * are the same walls in fixed point.
     */
    public static int marginLeft;
    public static int marginBottom;
    /**
     * In-flight units reflect off these two fixed-point limits, and canMoveTo rejects neighbour
     * positions outside them.
     */
    public static int minXFixed;
    public static int maxXFixed;
    /**
     * attack sets 8 for a basic unit and 20 otherwise; tick lowers it every frame, and update only
     * runs the bottom-line check once it is 0 or less.
     */
    public static int cooldown;

    // distribution of active units for cluster checks
    public static int zoneMask;

    /**
     * Counts of grouped units by their fixed y plus 9 pixels, compared against the GameCanvas
     * thresholds listLeft, layer and speedTier3.
     */
    public static int zoneCount0;
    public static int zoneCount1;
    public static int zoneCount2;
    public static int zoneCount3;
    /**
     * Grouped units whose fixed y plus 9 pixels is beyond GameCanvas.listBottom.
     */
    public static int farCount;

    /**
     * Cycles 0 to 4 in tick; paint uses animPhase >> 1, so it shows frames 0, 0, 1, 1, 2.
     */
    public static int animPhase;
    // no unit off its group's top row (none at all once the field is cleared): mode 3's win
    // (GameCanvas.updateBoss); initWorld clears it as a level loads
    public static boolean noSpecialUnits;
    /**
     * When set, tick rebuilds the whole grid after the update round and then clears it.
     */
    public static boolean gridDirty;

    /**
     * Per-direction step values read by getCos and getSin; canMoveTo turns them into neighbour
     * offsets. They are assigned outside this class.
     */
    public static byte[] cosTable;
    public static byte[] sinTable;
    /**
     * getDirection indexes this table by dx+1 and dy+1: (1,0) gives 0, (1,-1) gives 1, (0,-1)
     * gives 2, (-1,0) gives 3, (-1,1) gives 4, (0,1) gives 5, and the other three pairs give -1.
     */
    public static byte[][] directionTable = new byte[][]
    {
        { -1, 3, 4 }, { 2, -1, 5 }, { 1, 0, -1 }
    };
    /**
     * slotOpposite maps a member index to the link index on the other unit; slotOrder gives the
     * order in which type 25 tries the six directions.
     */
    public static byte[]    slotOpposite;
    public static byte[]    slotOrder;
    /**
     * Set while the global override is on, so that event 44 plays its sound only on the first
     * switch.
     */
    static boolean      auraOn = false;
    /**
     * Indexed [column][row] with 8-pixel cells; each cell holds one unit, and a later placement
     * overwrites an earlier one.
     */
    static Unit[][]     grid = new Unit[31][41];
    /**
     * Filled by collectNearby; a radius of 5 covers at most 5 by 5 cells, which is the 25 entries
     * here.
     */
    static Unit[]       nearbyBuffer = new Unit[25];

    public static int nearbyCount;

    // target found by attack/collision scans
    public static Unit targetUnit;

    /**
     * Direction index 0 to 5 from the contact angle found by findTargetAlongPath; attack may
     * switch between 1 and 2 near a wall and then attaches on this side.
     */
    public static int formationSide;

    /**
     * Counts effects that spawnEffect allocated; drainEffects lowers it for each event 26.
     */
    public static int pendingEffects;
    public static Sprite effectSheet;

    // set when a unit queues an action during the current attack
    public static boolean actedThisTurn;

    /**
     * Indexed by unit id and never reordered, so getUnit can look a unit up by id.
     */
    static Unit[] unitPool = new Unit[170];

    /**
     * Holds every pooled unit in some order; the first unitCount entries are live, and release
     * swaps a unit behind that boundary.
     */
    static Unit[] activeUnits = new Unit[170];

    public static int unitCount;

    /**
     * Cleared by tick before the update round and set when an in-flight unit makes contact.
     */
    public static boolean collided;

    // read and written by GameCanvas's level modes 1 to 3; nextType -1 lets the level's code
    // pick the next type
    public static int nextType = -1;
    public static int lastSide;
    public static boolean frozen;
    public static boolean shotFinished;
    public static boolean launched;
    public static boolean matched;

    /**
     * The grid cell is set to -1 before reset so that the updateGridCell call inside reset finds
     * no earlier cell to clear.
     */
    private Unit(short id)
    {
        this.id = id;

        members = new Unit[6];

        gridRow = -1;
        gridCol = -1;

        reset();
    }

    /**
     * Puts the unit at -1000 pixels (-65536000 is -1000 << 16) with no group, no action and no
     * links, ready for acquireUnit.
     */
    private void reset()
    {
        fixedY = -65536000;
        fixedX = -65536000;
        velX = 0;
        velY = 0;
        prevY = 0;
        prevX = 0;
        y = 0;
        x = 0;

        moveTimer = 0;

        // Runs before groupIndex is set back to -1; because the new fixed position is negative,
        // the new cell comes out as -1 and any old cell is cleared either way.
        updateGridCell();

        type = 0;
        displayType = 0;
        groupIndex = -1;
        formationY = 0;
        formationX = 0;

        // -1 means no action is queued.
        actionDelay = -1;

        emoteFrames = 0;
        emoteDelay = 0;

        flags = 0;
        // The redraw bit makes the first tick after reuse copy the pixel position into
        // prevX/prevY.
        flags |= 0x80000;

        for (int i = 0; i < 6; i++)
            members[i] = null;

    }

    /**
     * Per-frame step for one unit: in-flight units move in four substeps with wall bounces and
     * contact tests, grouped units follow their leader, queued actions count down and fire, and
     * emotes advance last.
     */
    private void update()
    {
        // Captured before anything can change groupIndex; the release branch below clears this
        // slot, and render uses it in HUD mode 1.
        prevGroupIndex = groupIndex;

        // Loose units beyond -19..259 by -19..339, the 240 by 320 area that loadLevel scales into
        // widened by 19 pixels, get 0x20000, so removeMarked releases them on the next tick.
        if ((groupIndex == -2) || (groupIndex == -1))
        {
            if ((x < -19) || (x > 259) || (y < -19) || (y > 339))
            {
                flags |= 0x20000;
                // Only units still in flight count as escapes.
                if (groupIndex == -1)
                {
                    escapeCount++;
                    escapePending = true;
                }
            }
        }

        if (groupIndex == -1)
        {
            // In-flight units ask for clipping and a state refresh on every frame.
            flags |= 0x40000;
            flags |= 0x80000;

            lastType = type;

            // Each substep covers a quarter of the frame's travel, so contact is tested at four
            // points. The shift drops low bits: velX 5 gives vx1 1, and velX becomes 4 after the
            // loop.
            int vx1 = velX >> 2;
            int vy1 = velY >> 2;

            for (int i = 0; i < 4; i++)
            {
                fixedX += vx1;
                fixedY += vy1;

                // Gravity of 13107 (0.2 pixel) per substep adds 52428 over four substeps, the same
                // per-frame amount the grouped path adds.
                if ((flags & 0x100000) != 0)
                    vy1 += 13107;

                boolean bounced = false;

                // Mirror reflection: with the wall at 20 pixels and fixedX at 18 pixels, fixedX
                // becomes 18 + 2*2 = 22 pixels, and both velocities flip sign.
                if (fixedX < minXFixed)
                {
                    fixedX += 2 * (minXFixed - fixedX);
                    vx1 *= -1;
                    velX *= -1;
                    Unit.bounced = true;
                    bounced = true;

                }
                else if (fixedX > maxXFixed)
                {
                    fixedX -= 2 * (fixedX - maxXFixed);
                    vx1 *= -1;
                    velX *= -1;
                    Unit.bounced = true;
                    bounced = true;

                }

                // Outside modes 2 and 3 a bounce places two arrow sprites: one on the wall just
                // hit (velX is already reversed, so negative means the right wall) and one 15
                // pixels off it.
                if ((bounced) && ((GameCanvas.mode != 2) && (GameCanvas.mode != 3)))
                {
                    int x1 = velX < 0 ? 240 - marginBottom : marginLeft;

                    GameCanvas.allocSlotSimple(arrowSheet, 0, x1, y, 0, 0, 1, true);

                    // The direction of travel turned by 256 angle units gives the offset; sin and
                    // cos return 16.16, so multiplying by 15 and shifting right by 16 gives at
                    // most 15 pixels.
                    int ang = GameCanvas.atan2(velY, -velX);

                    int offX = GameCanvas.sin(ang + 256);
                    int offY = GameCanvas.cos(ang + 256);

                    offX = (offX * 15) >> 16;
                    offY = (offY * -15) >> 16;

                    int vx = x1 + offX;
                    int vy = y + offY;

                    GameCanvas.allocSlotSimple(arrowSheet, 0, vx, vy, 1, 0, 1, true);
                }

                // Contact and ball tests start only once the unit is below y 0.
                if (fixedY > 0)
                {
                    // findTargetAlongPath sets targetUnit and formationSide; attack joins the unit
                    // to that target, and the return skips this unit's countdown and emote for
                    // this frame.
                    if (findTargetAlongPath(fixedX, fixedY, vx1, vy1))
                    {
                        collided = true;
                        attack();
                        return;
                    }

                    // Touching the ball queues this unit's own action at once; the listed types
                    // flush the door slot, and any other type pushes it down.
                    if (GameCanvas.hitBall(fixedX, fixedY))
                    {
                        queueAction(this, 0, true);
                        if ((this.type == GameCanvas.defaultFrame) || (type == 11) || (type == 8) || (type == 10) || (type == 12 + GameCanvas.defaultFrame))
                        {
                            GameCanvas.flushSlot(GameCanvas.doorState);
                        }
                        else
                        {
                            GameCanvas.slots[GameCanvas.doorState].pushDown = true;
                        }
                    }
                }

            }

            updatePixelPos();

            // Writes back the substep velocity, including reflections and gravity, scaled up by 4.
            velX = vx1 << 2;
            velY = vy1 << 2;

            // Below levelParams[0] the facing follows the horizontal direction.
            if (y > GameCanvas.levelParams[0])
                facing = velX > 0 ? 0 : 3;

            // Mode-specific callbacks run once per frame while the unit is below the top edge.
            if (fixedY > 0)
            {
                if (GameCanvas.mode == 1)
                    GameCanvas.onTapUnit(this);
                else if (GameCanvas.mode == 4)
                    GameCanvas.handleCardTouch(this);

                GameCanvas.onPress(this);
            }

        }
        else
        {
            // A unit already marked for release skips movement, the countdown and the emote.
            if ((flags & 0x20000) != 0)
            {
                return;
            }
            // Grouped units without 0x8000 take their position from the slot leader; the leader
            // (0x8000 is set by loadLevel) and loose units that are not in flight integrate their
            // own velocity.
            if ((groupIndex >= 0) && ((flags & 0x8000) == 0))
            {
                snapToGroup();
            }
            else
            {
                fixedX += velX;
                fixedY += velY;

                if ((flags & 0x100000) != 0)
                    velY += 52428;
            }

            updatePixelPos();

            // A grouped unit whose y passes the GameCanvas.bulletCount2 line once cooldown has
            // elapsed and the game is not paused triggers the handler for the current mode.
            if ((!GameCanvas.paused) && (groupIndex >= 0) && (cooldown <= 0) && (y > GameCanvas.bulletCount2))
            {
                if (GameCanvas.mode == 1)
                    GameCanvas.onReleaseUnit(this);
                else if (GameCanvas.mode == 6)
                    GameCanvas.applyPenalty(this);
                else
                    if (GameCanvas.gameMode != 4)
                        GameCanvas.queueEvent(51);
                    else
                        GameCanvas.failTutorialStep();
            }

            // Movement since the last refresh counts as a move; in HUD mode 4 only the first five
            // movers in a tick (movedCount 1 to 5) advance tickIndex and ask for a redraw.
            int dx = prevX - x;
            int dy = prevY - y;

            if ((dx != 0) || (dy != 0))
            {
                movedCount++;
                if ((GameCanvas.hudY != 4) || (movedCount < 6))
                {
                    tickIndex++;
                    flags |= 0x40000;
                    flags |= 0x80000;
                }
            }

        }

        // A unit queued with delay n fires on the (n+1)th update that sees it, since the effect
        // runs on the update that finds 0.
        if (actionDelay > 0)
        {
            actionDelay--;

        }
        else if (actionDelay == 0)
        {
            // When still true after the switch, the unit is marked for release and its former slot
            // cleared; branches that keep the unit set it false.
            boolean clean = true;

            // Bit 0x200 on a unit whose action fires is ORed into GameCanvas.actorAlive.
            GameCanvas.actorAlive |= (flags & 0x200) != 0;

            if ((flags & 0x100000) == 0)
            {
                anchorX = x;
                anchorY = y;
            }

            switch (type)
            {
                // Types 8 to 10 queue each idle linked member with delays 1, 2, 3 and so on, so
                // neighbours fire one frame apart in link order; type 10 also reaches members of
                // members and marks children 0x400.
                case 8:
                case 9:
                case 10:

                    if (type == 10)
                    {
                        GameCanvas.dialogFrames = 15;
                        GameCanvas.vibrate();
                    }
                    int frameDelay = 1;
                    for (int i = 0; i < 6; i++)
                    {
                        Unit child;

                        if (((child = members[i]) != null) && (!child.hasPendingAction()))
                        {
                            // Bit 0x800 sends a type-25 member down its plain-effect path when its
                            // own action fires, instead of spawning neighbours.
                            if ((child.type == 25))
                                child.flags |= 0x800;
                            queueAction(child, frameDelay++, true);
                            // 0x400 makes the child's default branch use effect 1; grandchildren
                            // are queued only if they have no action queued yet.
                            if (type == 10)
                            {
                                child.flags |= 0x400;
                                for (int j = 0; j < 6; j++)
                                {
                                    Unit grandchild;
                                    if (((grandchild = child.members[j]) != null) && (!grandchild.hasPendingAction()) && (grandchild.actionDelay < 0))
                                    {
                                        queueAction(grandchild, frameDelay++, true);
                                    }
                                }
                            }
                        }
                    }
                    GameCanvas.removeSprite(this);
                    spawnEffect(this, 1);
                    break;
                // targetType is type minus 12, so type 14 queues every idle type-2 unit in the
                // slot; the loop goes from the last slot index down, with delays 0, 1, 2 and so
                // on.
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                {
                    int targetType = type - 12;
                    int selectOrder = 0;
                    if (groupIndex >= 0)
                    {
                        Unit[] units = GameCanvas.slots[groupIndex].units;
                        // The post-decrement condition visits slots count-1 down to 0.
                        for (int slot = GameCanvas.slots[groupIndex].unitCount; slot-- > 0;)
                        {
                            Unit unit;
                            if (((unit = units[slot]).type == targetType) && (!unit.hasPendingAction()))
                            {
                                queueAction(unit, selectOrder++, true);
                            }
                        }
                    }
                    GameCanvas.removeSprite(this);
                    spawnEffect(this, 1);
                    break;
                }
                case 21:
                {
                    int topDelay = 1;
                    for (int i = 0; i < 6; i++)
                    {
                        Unit member;
                        if (((member = members[i]) != null) && (!member.hasPendingAction()) && (member.type == 21))
                        {
                            queueAction(member, topDelay++, true);
                        }
                    }
                    GameCanvas.removeSprite(this);
                    spawnEffect(this, 2);
                    break;
                }
                // Units on the same formation row are queued with a delay equal to their column
                // distance, so a unit 3 columns away fires 3 frames after one in the same column.
                case 22:
                {
                    if (groupIndex >= 0)
                    {
                        GameCanvas.Slot slot = GameCanvas.slots[groupIndex];

                        for (int slotPos = slot.unitCount; slotPos-- > 0;)
                        {
                            Unit rowUnit;
                            if (((rowUnit = slot.units[slotPos]).formationY == this.formationY) && (!rowUnit.hasPendingAction()))
                            {
                                int dist1 = rowUnit.formationX - this.formationX;
                                if ((rowUnit.type == 25))
                                    rowUnit.flags |= 0x800;
                                queueAction(rowUnit, dist1 >= 0 ? dist1 : -dist1, true);
                            }
                        }
                    }
                    GameCanvas.removeSprite(this);
                    spawnEffect(this, 1);
                    break;
                }
                // Types 23 and 26 only set the slot's pushUp or pushDown flag, which GameCanvas
                // acts on.
                case 23:
                {
                    if (groupIndex >= 0)
                    {
                        GameCanvas.slots[groupIndex].pushUp = true;
                    }
                    GameCanvas.removeSprite(this);
                    spawnEffect(this, 1);
                    break;
                }
                case 26:
                {
                    if (groupIndex >= 0)
                    {
                        GameCanvas.slots[groupIndex].pushDown = true;
                    }
                    GameCanvas.removeSprite(this);
                    spawnEffect(this, 1);
                    break;
                }

                case 27:
                {
                    if (groupIndex >= 0)
                    {
                        // -983040 is -15 << 16, passed as the second offset; types 28 and 29 pass
                        // ±15 pixels as the first offset.
                        GameCanvas.nudgeSlot(groupIndex, 0, -983040, 0, 0);
                    }
                    GameCanvas.removeSprite(this);
                    spawnEffect(this, 1);
                    break;
                }

                case 28: // launch slot left;
                {
                    if (groupIndex >= 0)
                    {
                        GameCanvas.nudgeSlot(groupIndex, -983040, 0, 0, 0);
                    }
                    GameCanvas.removeSprite(this);
                    spawnEffect(this, 1);
                    break;
                }

                case 29: // launch slot right;
                {
                    if (groupIndex >= 0)
                    {
                        GameCanvas.nudgeSlot(groupIndex, 983040, 0, 0, 0);
                    }
                    GameCanvas.removeSprite(this);
                    spawnEffect(this, 1);
                    break;
                }

                // loadLevel substitutes these two types when the unlock bit is not set; the popup
                // shows only when not paused or already won and unlockBit is 0 or more.
                case 35:
                case 41:
                {
                    if (((!GameCanvas.paused) || (GameCanvas.gameWon)) && (GameCanvas.unlockBit >= 0))
                    {
                        GameCanvas.showPopup(x, y, GameCanvas.backMenu, GameCanvas.backTarget, false);
                    }

                    GameCanvas.removeSprite(this);

                    spawnEffect(this, 1);
                    break;
                }

                case 40: // chain to linked type-40 members
                {
                    int delay = 1;
                    for (int i = 0; i < 6; i++)
                    {
                        Unit member;
                        if (((member = members[i]) != null) && (member.type == 40))
                        {
                            queueAction(member, delay++, true);
                        }
                    }
                    GameCanvas.removeSprite(this);
                    spawnEffect(this, 2);
                    break;
                }
                // A grouped type-25 unit without 0x800 stays alive: it walks the six directions
                // from a random start, fills reachable empty neighbour spots with new units, and
                // retypes basic neighbours and itself from GameCanvas.readCode.
                case 25:
                {
                    if ((groupIndex >= 0) && ((flags & 0x800) == 0))
                    {
                        clean = false;

                        int frameNum = 3;

                        // The random start only rotates which slotOrder entry is tried first; all
                        // six are still tried.
                        int dir = GameCanvas.random(6);

                        for (int ii = 0; ii < 6; ii++)
                        {
                            int idir = slotOrder[(ii + dir) % 6];

                            if (canMoveTo(idir, true))
                            {
                                Unit pu;

                                if ((pu = members[idir]) == null)
                                {
                                    (pu = acquireUnit()).displayType = 42;
                                    GameCanvas.attachNextTo(pu, this, idir);
                                }

                                if (pu.isBasic())
                                {
                                    pu.type = GameCanvas.readCode();
                                    pu.startEmote(frameNum);
                                }
                            }

                            // Rises even for directions that were skipped, so the emote delay
                            // reflects the direction's place in the walk, from 3 to 8.
                            frameNum++;

                        }

                        // The unit itself takes a new type and restarts its emote with no delay.
                        type = GameCanvas.readCode();
                        clearEmote();

                    }
                    else
                    {
                        spawnEffect(this, 0);
                    }
                    break;
                }

                // Units with pending bits that are still grouped survive and drop their queued
                // action; otherwise they are removed, and 0x400 (set by type-10 chains) picks
                // effect 1 over effect 0.
                default:
                    if ((!hasPendingAction()) || (groupIndex < 0))
                    {
                        GameCanvas.removeSprite(this);
                        if ((flags & 0x400) != 0)
                        {
                            spawnEffect(this, 1);
                        }
                        else
                        {
                            spawnEffect(this, 0);
                        }
                    }
                    else
                    {
                        clean = false;
                    }
                    break;
            }

            // Marks the unit for release by removeMarked on the next tick, and clears the slot it
            // belonged to at the start of this update.
            if (clean)
            {
                flags |= 0x20000;

                if (!isBasic())
                    GameCanvas.addScore(0);

                if (prevGroupIndex >= 0)
                {
                    GameCanvas.clearSlot(prevGroupIndex);
                }

                // Units created by loadLevel carry 0x800000; each one released lowers bulletX and
                // sets health as a percentage, so bulletCount 40 and bulletX 30 give 75.
                if ((flags & 0x800000) != 0)
                {
                    GameCanvas.bulletX--;
                    if (GameCanvas.mode == 0)
                    {
                        if ((GameCanvas.paused) && (GameCanvas.gameWon))
                        {
                            GameCanvas.setHealthValue(0);
                        }
                        else
                        {
                            GameCanvas.setHealthValue(GameCanvas.bulletX * 100 / GameCanvas.bulletCount);
                        }
                    }

                    GameCanvas.scriptLine += 1;
                }
            }
            else
            {
                // Resetting to -1 stops the effect from running again each frame and lets the unit
                // be queued again later.
                actionDelay = -1;
            }
        }
        // Waits emoteDelay updates, returning early while it stays positive, then lowers
        // emoteFrames once per update with a redraw. startEmote(3) waits 3 updates and then steps
        // frames 5 down to 0.
        if (emoteFrames > 0)
        {
            if (emoteDelay-- > 0)
            {
                return;
            }

            emoteFrames -= 1;
            flags |= 0x80000;
        }
    }

    /**
     * Joins the in-flight unit to targetUnit on side formationSide, resolves the wildcard type 11,
     * triggers neighbours, scores a group of three or more, and queues this unit's own effect if
     * its type has one.
     */
    private void attack()
    {
        GameCanvas.queueEvent(21);

        attackCount++;
        GameCanvas.dirty2 = true;
        savedX = x;
        savedY = y;
        actedThisTurn = false;
        cooldown = isBasic() ? 8 : 20;

        int targetVelX = velX;

        int config;

        // If the chosen side would push against a wall and the opposite side link on the target is
        // free, the other of sides 1 and 2 is used, based on the target being within 10 pixels of
        // the wall.
        if ((formationSide == 2) && (targetUnit.members[1] == null) && (targetUnit.x - 10 < marginLeft))
        {
            formationSide = 1;

        }
        else if ((formationSide == 1) && (targetUnit.members[2] == null) && (targetUnit.x + 10 > 240 - marginBottom))
        {
            formationSide = 2;
        }

        Unit target = targetUnit;

        // A target without a group leaves the unit unattached; only the side adjustment above has
        // taken effect.
        if ((config = target.groupIndex) < 0)
        {
            return;
        }

        // Type 30 takes a new type from GameCanvas.readCode before joining.
        if (type == 30)
        {
            type = GameCanvas.readCode();
            clearEmote();
        }

        // Leader before attaching; used below to decide the nudge direction.
        Unit oldAnchor = GameCanvas.slots[config].leader;

        GameCanvas.attachNextTo(this, target, formationSide);
        updateGridCell();

        // Type 11 copies the target's type if the target is basic and idle; otherwise it takes the
        // first basic idle member in a side-dependent order. If none qualifies it stays 11 and
        // keeps its flags.
        if (type == 11)
        {
            boolean found = true;

            if ((targetUnit.type < 8) && (!targetUnit.hasPendingAction()))
            {
                type = targetUnit.type;
            }
            else
            {
                // The search order over member slots depends on which side the unit joined.
                int[] order = formationSide == 1 ? new int[]
                {
                    5, 3, 0, 2, 1
                } : new int[]
                {
                    4,
                    0,
                    3,
                    1,
                    2
                };
                int oi = 0;
                Unit candidate;
                for (; (oi < 5) && (((candidate = members[order[oi]]) == null) || (candidate.hasPendingAction()) || (candidate.type >= 8)); oi++)
                {
                }
                if (oi == 5)
                {
                    found = false;
                }
                else
                {
                    oi = order[oi];
                    type = members[oi].type;
                }
            }

            if (found)
            {
                // A resolved wildcard drops every flag except the redraw bit, including 0x800000.
                flags = 0;
                flags |= 0x80000;

                clearEmote();
            }
        }

        // Every neighbour gets a jiggle if idle, passes 0x200 to actorAlive and loses 0x40. Effect
        // types are queued at once if idle; otherwise type 25, 31, 32 and 40 neighbours are
        // queued, and type 11 neighbours adopt this basic unit's type.
        for (int i = 0; i < 6; i++)
        {
            Unit member;

            if ((member = members[i]) != null)
            {
                if (!member.hasPendingAction())
                {
                    member.placeInFormation(i, false);
                }

                GameCanvas.actorAlive |= (member.flags & 0x200) != 0;

                if ((member.flags & 0x40) != 0)
                {
                    member.displayType = 24;
                    member.clearEmote();
                    member.flags &= -65;
                }

                // True for neighbour types outside the effect set 8, 9, 10, 12-19, 22, 23, 26-29,
                // 35 and 41; those effect types take the final else branch.
                if ((member.type != 8) && (member.type != 9) && (member.type != 22) && (member.type != 23) && (member.type != 26) && ((member.type < 12) || (member.type > 19)) && (member.type != 27) && (member.type != 28) && (member.type != 29) && (member.type != 10) && (member.type != 35) && (member.type != 41))
                {
                    if ((member.type == 25))
                    {
                        if (!member.hasPendingAction())
                        {
                            queueAction(member, 0, false);
                        }

                        if ((type == 8) || (type == 10))
                        {
                            member.flags |= 0x800;
                        }
                    }
                    else if (member.type == 11)
                    {
                        if ((!member.hasPendingAction()) && (isBasic()))
                        {
                            member.type = type;
                            member.flags = (flags & 0xff7fffff);
                            member.flags |= 0x80000;
                            member.clearEmote();
                        }
                    }

                    else if ((member.type == 31) && (!member.hasPendingAction()))
                    {
                        queueAction(member, 0, false);

                    }
                    else if ((member.type == 32) && (!member.hasPendingAction()))
                    {
                        queueAction(member, 0, false);

                    }
                    else if (member.type == 40)
                    {
                        queueAction(member, 0, false);
                    }

                }
                else if (!member.hasPendingAction())
                {
                    queueAction(member, 0, false);
                }

            }
        }

        // Clears bit 0x10000 on all live units so the queue loop after scoring acts only on marks
        // set from here on.
        clearMarks();

        // Group count from this unit, plus, when more than one slot is active, the count from the
        // first same-typed idle unit in another group within 38 pixels Manhattan (2490368 is 38 <<
        // 16).
        int matchScore = GameCanvas.countGroup(this, 1);
        if (GameCanvas.countActiveSlots() > 1)
        {
            for (int i = 0; i < unitCount; i++)
            {
                Unit other;
                if (((other = activeUnits[i]).groupIndex != this.groupIndex) && (other.type == type) && (!other.hasPendingAction()) && (distanceBetween(this, other) < 2490368))
                {
                    matchScore += GameCanvas.countGroup(other, 1);
                    break;
                }
            }
        }

        // Below three: if the flight bounced and the group had a leader, the slot is nudged 6
        // pixels in the direction of the velocity at contact.
        if (matchScore < 3)
        {
            if (bounced && (oldAnchor != null))
            {
                int dist = 6;

                if (targetVelX < 0)
                    dist = -dist;

                GameCanvas.nudgeSlot(config, dist << 16, 0, 0, 0);
            }
        }
        else
        {
            // Three or more: 100 points per unit, so 4 units give 400; each marked unit is queued
            // with its own delay and the slot is cleared and nudged.
            GameCanvas.addScore(matchScore * 100);

            GameCanvas.countC += matchScore;
            GameCanvas.slots[config].pendingCount--;

            for (int i = 0; i < unitCount; i++)
            {
                Unit marked;
                if (((marked = activeUnits[i]).flags & 0x10000) != 0)
                {
                    queueAction(marked, marked.delay, true);
                }
            }

            GameCanvas.clearSlot(config);

            int dist = 6;

            // The nudge goes 6 pixels toward the old leader relative to the target, in x.
            if (oldAnchor.fixedX - target.fixedX < 0)
                dist = -dist;

            GameCanvas.nudgeSlot(config, dist << 16, 0, oldAnchor.fixedX - target.fixedX >> 2 << 16, 0);

        }

        // Effect types also queue this unit itself at delay 0, so it fires on the next update.
        if ((type == 8) || (type == 22) || (type == 23) || (type == 26) || (type == 23) || (type == 40) || (type == 25) || ((type >= 12) && (type <= 19)) || (type == 27) || (type == 28) || (type == 29) || (type == 10) || (type == 35) || (type == 41))
        {
            queueAction(this, 0, true);
        }

        // A type-21 unit turns itself and its neighbours into type 40; each type-21 neighbour does
        // the same around itself and also turns this unit into type 40.
        if (type == 21)
        {
            idleGroup();
        }

        for (int i = 0; i < 6; i++)
        {
            Unit member;
            if (((member = members[i]) != null) && (member.type == 21))
            {
                member.idleGroup();
                setIdle();
            }
        }

        // actedThisTurn was cleared at entry, so it is true here only if this contact queued some
        // action.
        if (actedThisTurn)
        {
            streak++;
            idleCount = 0;

            if (streak > 1)
                GameCanvas.addScore(0 * (streak == 2 ? 2 : 1));
        }
        else
        {
            streak = 0;
            idleCount++;
        }

        // The attached unit jiggles away from the side it came in on, with the smaller speed
        // range.
        placeInFormation(slotOpposite[formationSide], true);

        if (!actedThisTurn)
        {
            GameCanvas.playSound(0xec);
        }
        else
        {
            GameCanvas.playSound(0xed);
        }

    }

    /**
     * True when any of the low six flag bits is set.
     */
    final boolean hasPendingAction()
    {
        if (((flags & 0x3f) != 0))
        {
            return true;
        }
        return false;
    }

    /**
     * Type below 8 with none of the low six flag bits set.
     */
    private boolean isBasic()
    {
        if ((type < 8) && (hasPendingAction() != true))
        {
            return true;
        }
        return false;
    }

    /**
     * Bits 0x1 and 0x8 match any direction; 0x2 and 0x10 match side directions 2 to 4, and 0x4 and
     * 0x20 the rest. Direction 3 matches 0x2, while direction 0 does not.
     */
    final boolean matchesDirection(int dir)
    {
        if (((flags & 0x9) != 0) || ((isSideDirection(dir)) && ((flags & 0x12) != 0)) || ((!isSideDirection(dir)) && ((flags & 0x24) != 0)))
        {
            return true;
        }
        return false;
    }

    /**
     * Saves the current look in savedType so paint keeps showing it during the first frames of the
     * emote.
     */
    final void startEmote(int count)
    {
        emoteDelay = count;
        savedType = displayType;
        emoteFrames = 5;
    }

    /**
     * Same as startEmote with no delay, so the five emote frames start on the next update.
     */
    private void clearEmote()
    {
        startEmote(0);
    }

    /**
     * Only basic, type-11 and type-21 units become type 40.
     */
    private void setIdle()
    {
        if ((isBasic()) || (type == 11) || (type == 21))
        {
            type = 40;
            clearEmote();
        }
    }

    /**
     * Applies setIdle to every linked neighbour and then to this unit.
     */
    private void idleGroup()
    {
        for (int i = 0; i < 6; i++)
        {
            Unit member;
            if ((member = members[i]) != null)
                member.setIdle();
        }
        setIdle();
    }

    /**
     * The first argument is a direction index, used for the heading and then reused as a local.
     * Modes 2 and 3 skip the jiggle entirely.
     */
    private void placeInFormation(int maxVel, boolean randView)
    {
        if ((((GameCanvas.mode == 2) || (GameCanvas.mode == 3))))
        {
            return;
        }

        // A window 170 units wide centred on direction*170, so direction 2 starts at 255.
        heading = maxVel * 170 - 85 + GameCanvas.random(170);

        int minVel = randView ? 3 : 6;
        maxVel = randView ? 6 : 12;
        speed = GameCanvas.randomRange(minVel, maxVel);
        moveTimerMax = moveTimer = GameCanvas.randomRange(6, 8);
    }

    /**
     * Clips to a rectangle placed relative to the previous pixel position.
     */
    private void drawOutline(int dx, int dy, int w, int h)
    {
        GameCanvas.clipToRect(prevX + dx, prevY + dy, w, h);
    }

    /**
     * For units flagged 0x40000 or marked for release, clips the area at the previous position;
     * HUD modes 3 and 4 stack rows into a rough disc about 9 pixels in radius, and the others use
     * a 19-pixel box.
     */
    private void drawSelection()
    {
        if (((flags & 0x40000) != 0) || ((flags & 0x20000) != 0))
        {
            int dx = prevX - x;
            int dy = prevY - y;

            // Moving exactly one pixel down or up clips only the 8 rows on the trailing side
            // instead of the full box.
            if ((GameCanvas.hudY == 3) || (GameCanvas.hudY == 4))
            {
                drawOutline(-3, -9, 7, 1);
                drawOutline(-5, -8, 11, 1);
                drawOutline(-6, -7, 13, 1);

                drawOutline(-7, -6, 15, 1);
                drawOutline(-8, -5, 17, 2);
                drawOutline(-9, -3, 19, 7);

                drawOutline(-8, 4, 17, 2);
                drawOutline(-7, 6, 15, 1);

                drawOutline(-6, 7, 13, 1);
                drawOutline(-5, 8, 11, 1);
                drawOutline(-3, 9, 7, 1);
            }
            else if ((dy == -1) && (dx == 0))
                drawOutline(-9, -9, 19, 8);
            else if ((dy == 1) && (dx == 0))
                drawOutline(-9, 2, 19, 8);
            else
                drawOutline(-9, -9, 19, 19);
        }
        // Clears 0x40000 whether or not anything was clipped.
        flags &= -262145;
    }

    /**
     * Draws one unit with its jiggle offset, the chosen frame, overlays for the direction bits and
     * the emote or animation layer.
     */
    private void paint()
    {
        if (((flags & 0x20000) != 0) || (type == 42))
            return;

        // Units within 19 pixels of the bulletCount2 line are always drawn.
        boolean drawFull = (y > GameCanvas.bulletCount2 - 19);

        // Otherwise drawing needs the global dirty flag, bit 0x80 or 0x80000, or HUD mode 0, 1 or
        // 2.
        if ((GameCanvas.dirty2) || (drawFull) || ((flags & 0x80080) != 0) || (GameCanvas.hudY == 2) || (GameCanvas.hudY == 0) || (GameCanvas.hudY == 1))
        {
            int paintX = x;
            int paintY = y;

            if (moveTimer > 0)
            {
                // Phase runs from 0 to 768 over the timer: with moveTimerMax 8, timer 8 gives 0
                // and timer 4 gives 384.
                int angle = 768 * (moveTimerMax - moveTimer);

                angle /= moveTimerMax;

                int phase = angle;

                int lastY = GameCanvas.sin(phase);

                // Past 256 the sine is halved and lifted by 32768 (0.5), so the displacement
                // settles at half its peak instead of returning to zero.
                if (angle > 256)
                    lastY = lastY / 2 + 32768;

                lastY = lastY * speed;
                lastY >>= 16;

                int renderHeading = lastY;

                // The 16.16 lift times speed, shifted right by 16, gives pixels, split along
                // heading with cos for x and sin for y.
                int sinHeading = GameCanvas.sin(heading);
                int cosHeading = GameCanvas.cos(heading);

                cosHeading = cosHeading * renderHeading;
                cosHeading >>= 16;
                paintX += cosHeading;

                sinHeading = sinHeading * renderHeading;
                sinHeading >>= 16;
                paintY += sinHeading;
                moveTimer--;
            }

            // Frame 33 or 34 replaces the type for bits 0x1 or 0x8; later checks can still
            // override it.
            int drawType = type;

            if ((flags & 0x1) != 0)
                drawType = 33;
            else
            {
                if ((flags & 0x8) != 0)
                    drawType = 34;
            }

            // From emote frame 3 upward an idle unit shows its saved look; below that, bit
            // 0x1000000 or 0x40 shows frame 24.
            if (emoteFrames < 3)
            {
                if (((flags & 0x1000000) != 0) || ((flags & 0x40) != 0))
                {
                    drawType = 24;
                }
            }
            else
            {
                if (!hasPendingAction())
                    drawType = savedType;
            }

            unitSheet.drawFrame(GameCanvas.graphics, drawType, paintX, paintY);

            // Overlay frames 0x24 to 0x27 show bits 0x10, 0x20, 0x2 and 0x4 unless the unit shows
            // frame 24 for 0x1000000 or 0x40.
            if (((flags & 0x1000000) == 0) && ((flags & 0x40) == 0))
            {
                if ((flags & 0x10) != 0)
                    unitSheet.drawFrame(GameCanvas.graphics, 0x24, paintX, paintY);
                if ((flags & 0x20) != 0)
                    unitSheet.drawFrame(GameCanvas.graphics, 0x25, paintX, paintY);
                if ((flags & 0x2) != 0)
                    unitSheet.drawFrame(GameCanvas.graphics, 0x26, paintX, paintY);
                if ((flags & 0x4) != 0)
                    unitSheet.drawFrame(GameCanvas.graphics, 0x27, paintX, paintY);
            }

            // Records the frame drawn, which startEmote will save next time.
            displayType = drawType;

            // The emote layer waits until emoteDelay has run out.
            if ((emoteFrames > 0) && (emoteDelay <= 0))
                emoteSheet.drawAnimFrame(GameCanvas.graphics, 0, emoteFrames, paintX, paintY);

            if ((flags & 0x80) != 0)
                if ((GameCanvas.gameMode != 4) || (GameCanvas.actorCount2 != 0))
                    emoteSheet.drawAnimFrame(GameCanvas.graphics, 2, animPhase >> 1, paintX, paintY);
        }

        flags &= -262145;
    }

    /**
     * Takes whole pixels; the caller must refresh x and y, as markMoved does.
     */
    final void setPosition(int nx, int ny)
    {
        fixedX = nx << 16;
        fixedY = ny << 16;
    }

    /**
     * Sets the previous position to the current one so the next clip does not include a trail, and
     * asks for a refresh.
     */
    final void markMoved()
    {
        updatePixelPos();
        prevX = x;
        prevY = y;
        flags |= 0x80000;
    }

    /**
     * Offsets from the leader: each column is 19 pixels right, and each row is 10 pixels right and
     * 17 pixels up. Column 2, row -1 gives +28 pixels in x and +17 pixels in y.
     */
    final void snapToGroup()
    {
        Unit core;

        if ((groupIndex >= 0) && ((core = GameCanvas.slots[groupIndex].leader) != null))
        {
            fixedX = core.fixedX + (formationX * 1245184) + (formationY * 655360);
            fixedY = core.fixedY + (formationX * 0) + (formationY * -1114112);
            updatePixelPos();
        }
    }

    /**
     * Arithmetic shift rounds down, so fixedX -1 gives x -1.
     */
    private void updatePixelPos()
    {
        x = fixedX >> 16;
        y = fixedY >> 16;
    }

    /**
     * True when the squared distance is below 324, i.e. under 18 pixels.
     */
    private boolean isWithinRadius(int ox, int oy)
    {
        int dx = x - ox;
        int dy = y - oy;
        int dist2 = dx * dx + dy * dy;

        if (dist2 < 324)
            return true;
        return false;
    }

    /**
     * The rectangle is widened by 9 pixels on every side before the test.
     */
    final boolean isInsideRect(int rx, int ry, int rw, int rh)
    {
        if ((x >= rx - 9) && (x <= rx + rw + 9) && (y >= ry - 9) && (y <= ry + rh + 9))
        {
            return true;
        }
        return false;
    }

    /**
     * Removes both directions of every link; the other unit's link sits at slotOpposite[i].
     */
    final void clearMembers()
    {
        for (int i = 0; i < 6; i++)
        {
            Unit member;
            if ((member = members[i]) != null)
            {
                members[i] = null;
                member.members[slotOpposite[i]] = null;
            }
        }
    }

    /**
     * Tests the neighbour spot in direction slot using the snapToGroup offsets; the row must stay
     * at 0 or above the top row, and x must lie within the walls.
     */
    final boolean canMoveTo(int slot, boolean allowHidden)
    {
        int dx = getCos(slot);
        int dy = getSin(slot);

        // nx moves 19 pixels per column step plus 10 per row step; ny is the neighbour's row, so
        // from row 0 a step with dy 1 gives row 1 and fails.
        int nx = fixedX + (dx * 1245184) + (dy * 655360);
        int ny = formationY + dy;
        int lim;

        // Without allowHidden, a spot whose y (17 pixels up per row step) lies below the
        // bulletCount2 line is rejected.
        if ((!allowHidden) && ((lim = fixedY + (dx * 0) + (dy * -1114112)) > GameCanvas.bulletCount2 << 16))
        {
            return false;
        }

        // A spot outside minXFixed..maxXFixed is rejected even when the row is valid.
        if ((ny <= 0) && (nx >= minXFixed) && (nx <= maxXFixed))
        {
            return true;
        }

        return false;
    }

    /**
     * Pool creation comes first because constructing units touches the grid; the grid and slots
     * are then cleared before the sprite sheets are fetched.
     */
    public static final void initWorld()
    {
        createPool();
        initTargetSheet();

        hasOffBoard = false;
        noSpecialUnits = false;
        cooldown = 0;

        escapeCount = 0;
        streak = 0;
        idleCount = 0;
        attackCount = 0;
        lastType = -1;

        clearGrid();
        GameCanvas.initSlots();

        unitSheet = GameCanvas.fetchSprite(0x45);
        arrowSheet = GameCanvas.fetchSprite(0x46);
        emoteSheet = GameCanvas.fetchSprite(0x47);
    }

    /**
     * Example: levelParams[4] of 11 gives marginLeft 20 and minXFixed 1310720.
     */
    public static final void updateBounds()
    {
        marginLeft = GameCanvas.levelParams[4] + 9;
        marginBottom = GameCanvas.levelParams[5] + 9;
        minXFixed = marginLeft << 16;
        maxXFixed = 240 - marginBottom << 16;
    }

    /**
     * Read directly, with no bounds check, so the index must be a direction 0 to 5 within the
     * table.
     */
    public static final int getCos(int idx)
    {
        return cosTable[idx];
    }

    public static final int getSin(int idx)
    {
        return sinTable[idx];
    }

    /**
     * dx and dy must each be -1, 0 or 1.
     */
    public static final int getDirection(int dx, int dy)
    {
        return directionTable[dx + 1][dy + 1];
    }

    /**
     * Directions 2, 3 and 4 count as side directions for matchesDirection.
     */
    private static boolean isSideDirection(int dir)
    {
        if ((dir >= 2) && (dir <= 4))
            return true;
        return false;
    }

    /**
     * Clears bit 0x10000 on every live unit.
     */
    public static final void clearMarks()
    {
        for (int i = 0; i < unitCount; i++)
        {
            activeUnits[i].flags &= 0xfffeffff;
        }
    }

    /**
     * Rebuilds per-tick statistics from all live units: type counts and mask, zone counts, the
     * in-flight flag, queued action count and whether any grouped unit reaches the bottom line.
     */
    private static void recountUnits()
    {
        noSpecialUnits = true;

        for (int i = 0; i < 8; i++)
        {
            typeCounts[i] = 0;
        }
        hasOffBoard = false;
        typeMask = 0;
        farCount = 0;

        zoneCount3 = 0;
        zoneCount2 = 0;
        zoneCount1 = 0;
        zoneCount0 = 0;

        // Keeps the previous count so the step from some queued actions to none can be detected.
        int oldCount = activeCount;
        activeCount = 0;

        boolean nearBottom = false;
        for (int i = 0; i < unitCount; i++)
        {
            Unit unit;

            if ((unit = activeUnits[i]).formationY != 0)
                noSpecialUnits = false;
            if (unit.actionDelay != -1)
                activeCount++;
            if (unit.type < 8)
            {
                typeCounts[unit.type]++;
                if ((unit.hasPendingAction() == false) && (unit.actionDelay < 0))
                    typeMask |= (1 << unit.type);
            }
            if (unit.groupIndex >= 0)
            {
                // 589824 is 9 << 16, so zones are judged by the unit's lower edge in fixed point.
                int py = unit.fixedY + 589824;
                if (py < GameCanvas.listLeft)
                    zoneCount0++;
                else
                    if (py < GameCanvas.layer)
                        zoneCount1++;
                    else
                        if (py < GameCanvas.speedTier3)
                            zoneCount2++;
                        else
                            zoneCount3++;
                if (py > GameCanvas.listBottom)
                    farCount++;
                if (unit.y + 9 > GameCanvas.bulletCount2)
                    nearBottom = true;
            }
            if (unit.groupIndex != -1)
            {
                continue;
            }
            hasOffBoard = true;
            if (GameCanvas.gameMode == 4)
                hasWarning = true;
        }

        GameCanvas.setPaused(nearBottom);

        // A weighted sum rather than an OR: counts 2, 0, 1, 0 give 6.
        zoneMask = zoneCount0 * 1 + zoneCount1 * 2 + zoneCount2 * 4 + zoneCount3 * 8;
        if (hasOffBoard == false)
            bounced = false;
        // Event 31 fires once, on the tick when the last queued action finishes.
        if ((oldCount > 0) && (activeCount == 0))
            GameCanvas.queueEvent(31);
    }

    public static final int countTypeMask()
    {
        return typeMask;
    }

    public static final boolean isOffBoardPresent()
    {
        return hasOffBoard;
    }

    /**
     * Reads groups and their units from the stream, builds only units on the current page, skips
     * the rest, and then positions followers, recounts and shuffles.
     */
    public static final void loadLevel(DataInputStream dis)
    {
        try
        {
            // Units on pages after the first appear with staggered emotes, except in game mode 4.
            boolean emote = GameCanvas.pageIndex > 0;
            if (GameCanvas.gameMode == 4)
                emote = false;

            byte groupCount = dis.readByte();
            GameCanvas.countD = groupCount;
            GameCanvas.bulletCount = 0;
            GameCanvas.bannerY = 0;
            for (int i = 0; i < groupCount; i++)
            {
                // Stored coordinates are thousandths of the 240 by 320 area, so a stored 500 gives
                // x 120 and y 160.
                int x = dis.readShort() * 240 / 1000;
                int y = dis.readShort() * 320 / 1000;
                byte page = dis.readByte();
                // animFrame3 ends up one above the highest page number seen, which tick uses to
                // detect the last page.
                if (page >= GameCanvas.animFrame3)
                    GameCanvas.animFrame3 = page + 1;
                int rawCount = dis.readInt();
                GameCanvas.bulletCount += rawCount;
                for (int k = 0; k < rawCount; k++)
                {
                    // bulletCount sums units on every page, while bannerY counts only those
                    // created.
                    if (page == GameCanvas.pageIndex)
                    {
                        GameCanvas.bannerY++;
                        Unit unit = acquireUnit();
                        // The first unit read for a group gets 0x8000 and the group origin; the
                        // rest take their place from snapToGroup after loading.
                        if (k == 0)
                        {
                            unit.flags |= 0x8000;
                            unit.fixedX = x << 16;
                            unit.fixedY = y << 16;
                        }
                        byte dx = dis.readByte();
                        byte dy = dis.readByte();
                        unit.type = dis.readByte();
                        unit.flags |= dis.readShort();

                        // Units carrying 0x1000 or 0x2000 become type 35 or 41 while the unlock
                        // bit is not set.
                        if ((unit.flags & 0x1000) != 0)
                        {
                            if (!GameCanvas.isBitSet(GameCanvas.unlockBit))
                            {
                                unit.type = 35;
                            }
                        }
                        else
                            if (((unit.flags & 0x2000) != 0) && (!GameCanvas.isBitSet(GameCanvas.unlockBit)))
                            {
                                unit.type = 41;
                            }
                        GameCanvas.addSprite(unit, i, dx, dy);
                        // Marks level units so their release lowers bulletX.
                        unit.flags |= 0x800000;
                        if ((unit.flags & 0x8000) != 0)
                        {
                            unit.fixedX += 0;
                            unit.fixedY += 0;
                        }

                        unit.markMoved();
                        unit.updateGridCell();

                        // Delay equals the unit's index in its group, so units appear one frame
                        // apart.
                        if (emote)
                        {
                            unit.displayType = 42;
                            unit.startEmote(k * 1);
                        }

                    }
                    else
                    {
                        // Units on other pages still use their five bytes (byte, byte, byte,
                        // short), which must be read to stay in step.
                        dis.readByte();
                        dis.readByte();
                        dis.readByte();
                        dis.readShort();
                    }
                }

                // Records the slot size after loading as its capacity and clears its counters.
                GameCanvas.Slot slot = GameCanvas.slots[i];

                slot.capacity = slot.unitCount;
                slot.hits = 0;
                slot.pendingCount = 0;
            }

            GameCanvas.bulletX = GameCanvas.bulletCount;
        }
        catch (Exception ex)
        {
        }

        // Runs even after a read error, so the units created so far are placed and counted.
        for (int i = 0; i < unitCount; i++)
            activeUnits[i].snapToGroup();

        recountUnits();
        shuffleActive();
    }

    /**
     * Enabling sets 0x1000000 and saves type into displayType; disabling clears it and sets
     * displayType 24. Every live unit gets the redraw bit either way.
     */
    public static final void setGlobalOverride(boolean enabled, boolean skipClear)
    {
        for (int i = 0; i < unitCount; i++)
        {
            Unit unit;
            if (enabled)
            {
                if (((unit = activeUnits[i]).flags & 0x1000000) == 0)
                {
                    unit.displayType = unit.type;
                    if (!skipClear)
                        unit.clearEmote();
                    unit.flags |= 0x1000000;
                }
            }
            else
                if (((unit = activeUnits[i]).flags & 0x1000000) != 0)
                {
                    unit.displayType = 24;
                    if (!skipClear)
                        unit.clearEmote();
                    unit.flags &= 0xfeffffff;
                }
            unit.flags |= 0x80000;
        }
    }

    /**
     * Only in HUD modes 3 and 4: asks every unit in the cells touched by the rectangle, widened by
     * 9 pixels, for a refresh.
     */
    public static final void markRegionDirty(int x, int y, int w, int h)
    {
        if ((GameCanvas.hudY != 3) && (GameCanvas.hudY != 4))
        {
            return;
        }
        // Cell bounds: x 20, w 10 give start cell 11 >> 3 = 1 and end (39 >> 3) + 1 = 5, so
        // columns 1 to 4; the end stays exclusive after clamping to 31 and 41.
        int x1 = x - 9 >> 3;
        int y1 = y - 9 >> 3;
        int x2 = (x + w + 9 >> 3) + 1;
        int y2 = (y + h + 9 >> 3) + 1;
        if (x1 < 0)
            x1 = 0;
        if (y1 < 0)
            y1 = 0;
        if (x2 > 31)
            x2 = 31;
        if (y2 > 41)
            y2 = 41;
        for (int gy = y1; gy < y2; gy++)
            for (int gx = x1; gx < x2; gx++)
            {
                Unit unit;
                if ((unit = grid[gx][gy]) != null)
                    unit.flags |= 0x80000;
            }
    }

    /**
     * Takes fixed-point coordinates and scans a 4 by 4 cell box; true if any unit there is within
     * 19 pixels Manhattan (1245184 is 19 << 16).
     */
    public static final boolean hasNearbyUnit(int x, int y)
    {
        boolean result = false;

        if (hasNearby(x, y, 4) == false)
        {
            return result;
        }

        int j;

        for (j = 0; j < nearbyCount; j++)
        {
            int dist;

            Unit other;

            dist = distanceTo(other = nearbyBuffer[j], x, y);

            if (dist <= 1245184)
            {
                return true;
            }
        }

        return result;
    }

    /**
     * Manhattan distance in fixed point.
     */
    public static final int distanceBetween(Unit from, Unit to)
    {
        int dx = to.fixedX - from.fixedX;
        int dy = to.fixedY - from.fixedY;

        dx = dx < 0 ? -dx : dx;
        dy = dy < 0 ? -dy : dy;

        return dx + dy;
    }

    private static int distanceTo(Unit u, int x, int y)
    {
        int dx = x - u.fixedX;
        int dy = y - u.fixedY;

        dx = dx < 0 ? -dx : dx;
        dy = dy < 0 ? -dy : dy;

        return dx + dy;
    }

    public static final int manhattan(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;

        dx = dx < 0 ? -dx : dx;
        dy = dy < 0 ? -dy : dy;

        return dx + dy;
    }

    /**
     * Frame driver: handles override and bit-clearing events, updates slots, releases marked
     * units, refreshes redraw state, updates all units, recounts, resolves clusters, advances
     * pages and rebuilds the grid when asked.
     */
    public static final void tick()
    {
        animPhase += 1;
        animPhase %= 5;

        // Event 44 turns the override on with a sound only on the first switch; event 45 turns it
        // off.
        if (GameCanvas.consumeEvent(44))
        {
            if (!auraOn)
                GameCanvas.playSound(235);
            setGlobalOverride(true, false);
            auraOn = true;
        }
        if (GameCanvas.consumeEvent(45))
        {
            setGlobalOverride(false, false);
            auraOn = false;
        }

        // Event 23 clears the first set bit of 0x1, 0x2 and 0x4 on each unit, one bit per event,
        // lowering the slot's move count, and queues type-31 units.
        if (GameCanvas.consumeEvent(23))
        {
            for (int i = 0; i < unitCount; i++)
            {
                Unit unit = activeUnits[i];

                int matchF = -1;
                if ((unit.flags & 0x1) != 0)
                    matchF = 1;
                else if ((unit.flags & 0x2) != 0)
                    matchF = 2;
                else if ((unit.flags & 0x4) != 0)
                    matchF = 4;
                if (matchF != -1)
                {
                    unit.clearEmote();
                    // XOR with all ones is the bitwise complement, so only matchF is cleared.
                    unit.flags &= (matchF ^ 0xffffffff);
                    if (unit.groupIndex >= 0)
                        GameCanvas.slots[unit.groupIndex].moves--;
                }
                if (unit.type == 31)
                {
                    queueAction(unit, 0, false);
                }

            }

        }

        if (GameCanvas.consumeEvent(24))
        {
            for (int i = 0; i < unitCount; i++)
            {
                Unit unit = activeUnits[i];
                int matchF = -1;
                if ((unit.flags & 0x8) != 0)
                    matchF = 8;
                else if ((unit.flags & 0x10) != 0)
                    matchF = 16;
                else if ((unit.flags & 0x20) != 0)
                    matchF = 32;
                if (matchF != -1)
                {
                    unit.clearEmote();
                    unit.flags &= (matchF ^ 0xffffffff);
                    if (unit.groupIndex >= 0)
                        GameCanvas.slots[unit.groupIndex].moves--;
                }
                if (unit.type == 32)
                {
                    queueAction(unit, 0, false);
                }

            }

        }

        // Release runs before the refresh loop, so freed units are reset and skipped there.
        GameCanvas.updateSlots();
        removeMarked();
        // Each unit with 0x80000 clears it, saves its position as previous and moves its grid
        // cell.
        for (int i = 0; i < unitCount; i++)
        {
            Unit unit;

            if (((unit = activeUnits[i]).flags & 0x80000) != 0)
            {
                unit.flags &= -524289;
                unit.prevX = unit.x;
                unit.prevY = unit.y;
                unit.updateGridCell();
            }
        }
        collided = false;

        movedCount = 0;
        // Keeps the start in range as the unit count changes; the check avoids a modulo by zero
        // when no units are live.
        if (unitCount > 0)
            tickIndex %= unitCount;
        int start = tickIndex;
        // start the update round at a rotating offset
        for (int i = 0; i < unitCount; i++)
        {
            activeUnits[(i + start) % unitCount].update();
        }
        recountUnits();

        GameCanvas.resolveClusters();

        // In mode 0, outside game mode 4, once no slot is active and play is not paused, the next
        // page loads, or event 50 fires after the last page.
        if ((GameCanvas.gameMode != 4) && (GameCanvas.mode == 0) && (GameCanvas.countActiveSlots() == 0) && (!GameCanvas.paused))
        {
            GameCanvas.pageIndex += 1;
            if (GameCanvas.pageIndex >= GameCanvas.animFrame3)
            {
                GameCanvas.queueEvent(50);
            }
            else
            {
                GameCanvas.reloadLevel();
            }
        }
        // No lower bound; cooldown keeps falling until attack sets it again.
        cooldown--;
        if (gridDirty)
        {
            rebuildGrid();
            gridDirty = false;
        }

    }

    /**
     * Releases every live unit that carries 0x20000.
     */
    private static void removeMarked()
    {
        for (int i = 0; i < unitCount; i++)
        {
            Unit unit;
            if ((((unit = activeUnits[i]).flags & 0x20000) != 0))
            {
                releaseUnit(unit.id);
            }
        }
    }

    /**
     * In HUD mode 1 the slots draw first and only units that were ungrouped at the start of their
     * last update are clipped.
     */
    public static final void render()
    {
        if (GameCanvas.hudY == 1)
        {
            GameCanvas.drawSlots();

            for (int i = 0; i < unitCount; i++)
                if (activeUnits[i].prevGroupIndex < 0)
                {
                    activeUnits[i].drawSelection();
                }
            return;
        }

        for (int i = 0; i < unitCount; i++)
            activeUnits[i].drawSelection();
    }

    /**
     * Sets the clip to the play area once, then paints every live unit in pool order.
     */
    public static final void paintAll()
    {
        GameCanvas.setClipToGame();

        for (int i = 0; i < unitCount; i++)
            activeUnits[i].paint();
    }

    private static void clearGrid()
    {
        for (int y = 0; y < 41; y++)
            for (int x = 0; x < 31; x++)
                grid[x][y] = null;
    }

    /**
     * Places grouped units by their current fixed position and sets ungrouped ones to cell -1;
     * units with a negative cell keep it and are left out of the grid.
     */
    private static void rebuildGrid()
    {
        clearGrid();
        for (int i = 0; i < unitCount; i++)
        {
            Unit unit;
            if ((!((unit = activeUnits[i]) == null)))
            {
                if (unit.groupIndex >= 0)
                {
                    unit.gridCol = unit.fixedX >> 19;
                    unit.gridRow = unit.fixedY >> 19;
                    if ((unit.gridCol >= 0) && (unit.gridRow >= 0))
                    {
                        grid[unit.gridCol][unit.gridRow] = unit;
                    }
                }
                else
                {
                    unit.gridRow = -1;
                    unit.gridCol = -1;
                }
            }
        }
    }

    /**
     * Shifting right by 19 turns fixed-point coordinates into 8-pixel cells.
     */
    private static boolean hasNearby(int x, int y, int r)
    {
        return collectNearby(x >> 19, y >> 19, r);
    }

    /**
     * Gathers units from an r by r cell window starting r/2 cells up and left of the centre,
     * clamped to the grid; returns whether any were found.
     */
    private static boolean collectNearby(int cx, int cy, int r)
    {
        nearbyCount = 0;

        // r 4 covers cx-2 to cx+1 and r 5 covers cx-2 to cx+2; the end bound is exclusive.
        int sx = cx - (r >> 1);
        int ex = sx + r;
        if (sx < 0)
        {
            sx = 0;
        }
        if (ex >= 31)
        {
            ex = 31;
        }

        int sy = cy - (r >> 1);
        int ey = sy + r;
        if (sy < 0)
        {
            sy = 0;
        }
        if (ey >= 41)
        {
            ey = 41;
        }

        for (int x = sx; x < ex; x++)
        {
            for (int y = sy; y < ey; y++)
            {
                Unit unit;
                if ((unit = grid[x][y]) != null)
                {
                    nearbyBuffer[nearbyCount] = unit;
                    nearbyCount += 1;
                }
            }
        }

        if (nearbyCount > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Moves this unit's entry in the grid when its cell changes; ungrouped units are removed first
     * and never placed.
     */
    final void updateGridCell()
    {
        if (groupIndex < 0)
        {
            removeFromGrid();
        }
        int oldCol = gridCol,
        oldRow = gridRow;

        int newCol = -1, newRow = -1;

        // Only positions above 0 on both axes get a cell; fixedX at 100 pixels (6553600) gives
        // column 12.
        if ((fixedX > 0) && (fixedY > 0))
        {
            newCol = fixedX >> 19;
            newRow = fixedY >> 19;
        }

        if ((oldCol != newCol) || (oldRow != newRow))
        {
            if (oldCol >= 0)
                grid[oldCol][oldRow] = null;
            if ((groupIndex >= 0) && (newCol >= 0) && (newCol < 31) && (newRow >= 0) && (newRow < 41))
            {
                grid[newCol][newRow] = this;
            }
            else
            {
                newCol = newRow = -1;
            }

            gridCol = newCol;
            gridRow = newRow;
        }
    }

    /**
     * Clears the grid entry only if the cell is valid, then marks the unit as unindexed.
     */
    private void removeFromGrid()
    {
        int col, row;

        col = gridCol;
        row = gridRow;

        if ((col >= 0) && (row >= 0))
        {
            grid[col][row] = null;
        }

        gridCol = gridRow = -1;

    }

    /**
     * Looks for a grouped unit the mover touches during the current substep and, on a hit, sets
     * targetUnit and formationSide.
     */
    private static boolean findTargetAlongPath(int fx, int fy, int vx, int vy)
    {
        boolean result = false;

        // A 5 by 5 cell window around the substep position; the result is read through
        // nearbyBuffer.
        hasNearby(fx, fy, 5);

        for (int i = 0; i < nearbyCount; i++)
        {
            Unit u = nearbyBuffer[i];
            if (result)
            {
                break;
            }

            int dx , dy, ax, ay, steps;

            int nx = u.x;
            int ny = u.y;
            dx = nx - (fx >> 16);
            ax = dx < 0 ? -dx : dx;

            dy = ny - (fy >> 16);
            ay = dy < 0 ? -dy : dy;

            // Quick rejection: more than 21 pixels on either axis, or 18 pixels or more
            // straight-line.
            if ((ax > 21) || (ay > 21) || (((dx * dx) + (dy * dy)) >= 324))
                continue;

            ax = vx < 0 ? -vx : vx;
            ay = vy < 0 ? -vy : vy;
            ax = ax >> 16;
            ay = ay >> 16;

            // Steps are whole pixels along the dominant axis, with at least one step when velocity
            // is under 1 px per axis.
            steps = ax > ay ? ax : ay;
            if (steps == 0)
                steps = 1;

            // walk back along the last step to find the first contact point
            int nex = fx - vx;
            int ney = fy - vy;

            // Steps come from the larger whole-pixel part of the substep velocity. For vx 3.5 px
            // and vy -1 px there are 3 steps, each a third of the velocity, walked from the
            // previous substep position.
            dx = vx / steps;
            dy = vy / steps;

            for (; steps-- > 0; nex += dx, ney += dy)
            {
                nx = nex >> 16;
                ny = ney >> 16;
                if (u.isWithinRadius(nx, ny))
                {
                    // Adding 85 and dividing by 170 rounds the contact angle to the nearest
                    // sector, so an angle of 300 gives side 2.
                    formationSide = ((ax = GameCanvas.atan2(ny - u.y, nx - u.x)) + 85) / 170;
                    formationSide %= 6;
                    // Sides 4 and 5 are accepted only when the target's row is below 0; otherwise
                    // the walk continues.
                    if ((((formationSide != 4) && (formationSide != 5))) || (u.formationY < 0))
                    {

                        targetUnit = u;
                        result = true;
                        break;
                    }

                }
            }
        }
        return result;
    }

    /**
     * Clears the effect count and fetches its sheet.
     */
    private static void initTargetSheet()
    {
        pendingEffects = 0;

        effectSheet = GameCanvas.fetchSprite(0x49);
    }

    /**
     * Queues q to fire after delay updates, keeping any shorter delay already queued: an existing
     * 2 stays with a new 5, and an existing 5 becomes 2.
     */
    public static final void queueAction(Unit q, int delay, boolean immediate)
    {
        // Units with 0x100 ignore queueing and do not set actedThisTurn.
        if ((q.flags & 0x100) != 0)
            return;

        actedThisTurn = true;
        if ((q.flags & 0x40) != 0)
        {
            q.displayType = 24;
            q.clearEmote();
            q.flags &= -65;
        }

        // actedThisTurn is set above even when the delay stays unchanged.
        if ((q.actionDelay < 0) || (q.actionDelay > delay))
        {
            q.actionDelay = delay;
            // immediate stops the unit and clears the 0x100000 gravity bit.
            if (immediate)
            {
                q.velX = 0;
                q.velY = 0;
                q.flags &= -1048577;
            }
        }
    }

    /**
     * Queues event 22 and allocates an effect sprite at the unit; a positive bonus uses level 0,
     * and pause before a win forces bonus 3.
     */
    private static void spawnEffect(Unit q, int bonus)
    {
        GameCanvas.queueEvent(22);
        int level = (bonus > 0) ? 0 : 1;
        if ((GameCanvas.paused) && (GameCanvas.gameWon == false))
            bonus = 3;
        // Type 42 units still queue the event but get no sprite.
        if (q.type == 42)
            return;
        if (GameCanvas.allocSlot(effectSheet, 0, q.x, q.y, bonus, level, 1, true, true, -1, -1, 0x11a) != null)
            pendingEffects++;
    }

    /**
     * Each event 26 retires one effect; when the last one retires, actedThisTurn is cleared.
     */
    public static final void drainEffects()
    {
        while (GameCanvas.consumeEvent(26))
        {
            if (pendingEffects == 1)
            {
                actedThisTurn = false;
            }
            pendingEffects--;
        }
    }

    /** True while a fired unit is still in flight (not yet in a group). */
    public static final boolean isLaunching()
    {
        for (int i = 0; i < unitCount; i++)
            if (activeUnits[i].groupIndex == -1)
                return true;
        return false;
    }

    public static final boolean hasEffects()
    {
        if (pendingEffects > 0)
            return true;
        return false;
    }

    // pool methods
    private static void createPool()
    {
        // Only empty entries get new units, so calling it again keeps the existing objects and the
        // current activeUnits order.
        unitCount = 0;
        for (short i = 0; i < 170; i++)
            if (unitPool[i] == null)
            {
                Unit p = new Unit(i);
                unitPool[i] = p;
                activeUnits[i] = p;
            }
    }

    /**
     * Hands out the next entry past the live prefix, or null once all 170 are live, and sets bit
     * 0x4000.
     */
    public static final Unit acquireUnit()
    {
        if (unitCount >= 170)
            return null;
        Unit p = activeUnits[unitCount];
        escapePending = false;
        unitCount++;
        p.flags |= 0x4000;
        return p;
    }

    /**
     * Fires event 23 or 24 for types 31 and 32, unlinks neighbours, swaps the unit with the last
     * live entry and resets it.
     */
    private static void releaseUnit(short id)
    {
        int s;
        Unit p = getUnit(id);
        unitCount--;
        if (p.type == 31)
            GameCanvas.queueEvent(23);
        if (p.type == 32)
            GameCanvas.queueEvent(24);
        p.clearMembers();
        // The unit must be in the live prefix, since the search has no bound.
        for (s = 0; activeUnits[s] != p; s++)
            ;
        activeUnits[s] = activeUnits[unitCount];
        activeUnits[unitCount] = p;
        p.reset();
    }

    /**
     * Resets all 170 units and clears the slots and the grid; each reset removes its own grid
     * entry first.
     */
    public static final void resetAll()
    {
        for (short i = 0; i < 170; i++)
            unitPool[i].reset();
        unitCount = 0;
        GameCanvas.resetSlots();
        clearGrid();
    }

    /**
     * Swaps each live entry with one chosen by GameCanvas.random(unitCount - 1), which changes the
     * update and paint order.
     */
    private static void shuffleActive()
    {
        for (int i = 0; i < unitCount; i++)
        {
            int idx = GameCanvas.random(unitCount - 1);

            Unit tmp = activeUnits[i];
            activeUnits[i] = activeUnits[idx];
            activeUnits[idx] = tmp;
        }
    }

    /**
     * An id of -1 gives null; any other id indexes the pool directly.
     */
    private static Unit getUnit(short id)
    {
        if (id == -1)
            return null;
        return unitPool[id];
    }
}
