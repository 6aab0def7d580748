/*
 * Runs the launcher side of a ball-shooting game and keeps its state in static fields shared by
 * every method. resolveClusters pushes apart the groups of units held in five slots when they
 * touch. A queue of condition-gated events fires when the state bits built by updateStateFlags
 * match. updateGame is called once per frame: it turns held keys into an aim angle and steps a
 * phase machine in animTotal that fires a unit, promotes the next shot type, and slides the
 * preview actors into place. initAimArrow must run before initLauncher, because the launcher reads
 * aiDelay, activeSprite and the arrow sprite that it sets up.
 */
package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import jukebox.cMIDlet;

public final class GameCanvas extends Canvas implements Runnable{

   public static cMIDlet midlet;
   public static GameCanvas instance;
   public static Thread gameThread;
   public static Graphics graphics;

   public static boolean running = true;

   public static int elapsedTicks;
   public static long lastFrameTime;

   public static int bubbleCount;
   public static int[]   entryFlags;
   public static int[]   bufferCache;
   public static byte[][][] mapTiles;

   public static byte[][][] blockTable;
   public static byte[] blockIndex;
   public static int[]   blockOffsets;

   public static Sprite[] sprites = new Sprite[3];

   public static int scrollX;
   public static int scrollY2;
   public static boolean needsRedraw2;

   public static byte[] dialogText;

   public static int currentStage;
   public static int mode;
   public static int ammo;
   public static int cache_0;
   public static boolean paused;
   public static int flags;
   public static int cameraX3;
   public static int xPos;
   public static int gameMode;
   public static int baseX;
   public static int countC;
   public static int countD;
   public static int colCount;
   public static int firstRow;
   public static int gridOffset;
   public static Sprite titleSprite;

   public static int bossHealth;
   static int lastKey = -1;
   static int commandDelay = -1;
   public static int frameTick = 0;
   public static int highlightColor;
   public static int listLeft;
   /**
    * Exactly five slots; every loop over them is bounded by 5, and each collision grid row and
    * column belongs to one slot.
    */
   static Slot[] slots = new Slot[5];
   /**
    * One cell per slot pair, ORed by resolveClusters: bit 1 means padded bounds overlap, bit 4 in
    * row a means slot b's bounds reach into a's anchor zone, and bit 2 is the mirror of that. The
    * diagonal cell holds the union of a slot's bits.
    */
   static byte[][] collisionGrid = new byte[5][5];
   /**
    * Set by hitBall to the index of the slot that was hit.
    */
   public static int doorState;
   /**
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
   public static int aiStep;
   public static int animFrame2;
   public static int angleVelocity;
   public static int animDelay;
   public static int animCount;
   public static int animTotal;
   public static int counterAq;
   public static int counterAr;
   public static int aiPhase;
   public static int comboTimer;
   public static int bonusCount;
   public static Sprite activeSprite;
   public static int angleSteps;
   public static Actor currentUnit;
   public static Actor currentBlock;
   public static Actor activeBullet;
   public static int counterAw;
   public static int counterAx;
   public static int bitBudget;
   public static int bitBudgetMax;
   public static int bitBudgetStep;
   /**
    * Twenty-one weights for the weighted shot pick; the index chosen is mapped through
    * collisionMap.
    */
   static byte[] codeBuffer = new byte[21];
   public static int musicVolume;
   public static int bulletCount2;
   public static int failCount;
   public static int counterAE;
   public static short[] animFrames2;
   public static short[] animDelays;
   public static boolean animLoop;

   public static Sprite animObject;
   public static boolean busy;
   public static int animFrame;
   static Actor[] bullets = new Actor[10];
   public static Actor blockA;
   public static int dropColor;
   /**
    * Scripted shot types, read backwards from bitBufferPos. bitRepeatLimit is the refill length
    * and bitRepeatLeft the refills left, where -1 means refill without limit.
    */
   static byte[] bitBuffer = new byte[20];

   public static int bitBufferPos;
   public static int bitRepeatLimit;
   public static int bitRepeatLeft;
   /**
    * updateStateFlags reads entries 1, 2, 3, 6 and 7; entry 1 is a modulo divisor, so it must be
    * nonzero whenever a target unit sits in a slot with a positive timer.
    */
   static int[] levelParams = new int[10];
   public static byte[] huffmanLengths;
   public static int[] bpmTable;
   public static int currentStep;
   public static int dropRate;
   public static int rowsDropped;
   public static int actorX;
   public static int actorCount2;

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
         if ( ( slot1 = slots[i1] ).count > 0 )
         {
            Unit unit1 = slot1.unit;
            int i4 = i1;
            // World bounds are the slot's relative extents plus its anchor unit's position.
            int i5 = slot1.minX + unit1.fixedX - i2;
            int i6 = slot1.maxX + unit1.fixedX + i2;
            int i7 = slot1.minY + unit1.fixedY - i2;
            int i8 = slot1.maxY + unit1.fixedY + i2;
            while ( --i4 >= 0 )
            {
               Slot slot2;
               if ( ( slot2 = slots[i4] ).count > 0 && collisionGrid[i1][i4] == 0 )
               {
                  Unit unit2 = slot2.unit;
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
         if ( ( slot1 = slots[i4] ).count > 0 && collisionGrid[i4][i4] != 0 )
         {
            Unit unit1;
            // This is slot1's anchor zone widened once more by the same padding.
            int i6 = ( unit1 = slot1.unit ).fixedX - 786432 - 589824;
            int i7 = unit1.fixedY - 2621440 - 589824;
            int i8 = unit1.fixedX + 786432 + 589824;
            int i9 = unit1.fixedY;
            int i10 = i4;
            while ( --i10 >= 0 )
            {
               Slot slot2 = slots[i10];
               byte b1 = collisionGrid[i4][i10];
               byte b2 = collisionGrid[i10][i4];
               if ( slot2.count > 0 && b1 != 0 )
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
                  int i15 = ( unit2 = slot2.unit ).fixedX - 786432 - 589824;
                  int i16 = unit2.fixedY - 2621440 - 589824;
                  int i17 = unit2.fixedX + 786432 + 589824;
                  int i18 = unit2.fixedY;
                  // i14 stops both loops at the first contact, so each pair is separated at most
                  // once per call.
                  for ( int i19 = slot1.count - 1; i19 >= 0 && i14 == 0; i19-- )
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
                     for ( int i20 = slot2.count - 1; i20 >= 0 && i14 == 0; i20-- )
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
      ( slot1 = slots[i1] ).unit.velX = 0;
      slot1.unit.velY = 0;
      moveSlot( i1, slot1.unit.fixedX - slot1.offsetX - i7,
         slot1.unit.fixedY - slot1.offsetY - i8 );
      Slot slot2;
      ( slot2 = slots[i2] ).unit.velX = 0;
      slot2.unit.velY = 0;
      moveSlot( i2, slot2.unit.fixedX - slot2.offsetX + i7,
         slot2.unit.fixedY - slot2.offsetY + i8 );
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
         if ( ( slot = slots[i3] ).count > 0 )
         {
            Unit unit = slot.unit;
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
      // Bit 4 is set while the target unit's slot timer is a positive multiple of levelParams[1].
      if ( Unit.targetUnit != null
         && Unit.targetUnit.groupIndex >= 0
         && ( timer = slots[Unit.targetUnit.groupIndex].timer ) > 0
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
      activeBullet = spawnActor((sprite1 = fetchSprite(69)), 0, 0, 0, 0, 2, 2, true);
      setActorActive( activeBullet, true );
      currentBlock = spawnActor(sprite1, 0, 0, 0, 0, 2, 2, true);
      setActorActive( currentBlock, true );
      currentUnit = spawnActor(activeSprite, 0, aiDelay, animStep - 26, 0, 2, 2, true);
      initActor(currentUnit);
      // Drawing a type into bonusCount and then calling prepareNextShot fills both the current
      // type and the next type.
      animTotal = -1;
      bonusCount = nextShotType();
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
         moveActor( currentUnit, 0, i5 );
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
         // A matching queued event forces a type change through startFire, with animDelays giving
         // the type for that event.
         if ( ( i6 = consumeAnyEvent( animFrames2,
            animFrames2.length ) ) >= 0 )
         {
            startFire( animDelays[i6]
               );
         }
         if ( counterAw > 0 )
         {
            // Slide the next ball into the launcher along a small arc.
            int i2 = ( counterAw << 16 ) / 4;
            int i7 = aiDelay + ( 30 * i2 >> 16 );
            int i8;
            int i9 = ( i8 = animStep + ( 2 * i2 >> 16 ) ) - ( sin( i2 * 512 >> 16 ) * 20 >> 16 );
            placeActor( currentBlock, i7, i9 - 26 );
            int i10 = aiDelay + 30;
            // The next preview drops from animStep + 8 at counterAw 4 toward animStep + 2.
            int i11 = animStep + 2 + 6 * counterAw / 4;
            placeActor( activeBullet, i10, i11 - 26 );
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
            placeActor( currentBlock, aiDelay, animStep - 26 );
            placeActor( activeBullet, aiDelay + 30, animStep + 2 - 26 );
         }
         placeActor( currentUnit, aiDelay, animStep - 26 );
         // Decremented on every frame outside phase 5; the blockA animation starts only on the
         // frame it reaches exactly zero, and the counter keeps going negative afterwards.
         if ( --counterAE == 0 )
         {
            startActorAnim( blockA, dropColor, 2, true, -1, -1, 0 );
         }
      }
      switch ( animTotal )
      {
         case 0:
         {
            setActorActive( currentBlock, true );
            setActorActive( activeBullet, true );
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
            int i77;
            if ( mode != 2 && gameMode != 4 && mode != 4 && ( i77 = Unit.getTypeMask() ) > 0 )
            {
               // Pending types start as copies of the current ones, so only a type missing from
               // the present type mask is replaced. Types 8 and above are never replaced.
               counterAr = comboTimer;
               aiPhase = bonusCount;
               if ( comboTimer < 8 && ( 1 << comboTimer & i77 ) == 0 )
               {
                  startFire( nextShotType() );
               }
               if ( bonusCount < 8 && ( 1 << bonusCount & i77 ) == 0 )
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
            Unit i79;
            if ( ( i79 = Unit.acquireUnit() ) != null )
            {
               int r28;
               // A positive actorX launches from ballTargetY instead of the launcher Y.
               if ( actorX > 0 )
               {
                  r28 = ballTargetY;
               }
               else
               {
                  r28 = animStep;
               }
               i79.setPosition( aiDelay, r28 - 26 );
               // The direction is the aim angle's integer part plus 512 on the sin/cos scale,
               // scaled by the speed in animDelay (25).
               i79.velX = sin( ( aimAngle >> 16 ) + 512 );
               i79.velY = cos( ( aimAngle >> 16 ) + 512 );
               i79.velX *= animDelay;
               i79.velY *= animDelay;
               i79.type = comboTimer;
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
               comboTimer = counterAr;
               setActorFrame( currentBlock, comboTimer, 2 );
               bonusCount = aiPhase;
               setActorFrame( activeBullet, bonusCount, 2 );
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
      if ( ( i1 = Unit.getTypeMask() ) > 0 )
      {
         // Picks a random present type: the rank runs from 1 to the number of set bits in the type
         // mask. With no types present it falls back to nextRandom(8).
         return findBit( i1, nextRandom( countBits( i1 ) ) + 1 );
      }
      else
      {
         return nextRandom( 8 );
      }
   }

   // Chooses the next shot type: scripted or random allowed types while the
   // budget roll fails, a weighted pick from the table once it succeeds.
   private static int nextShotType()
   {
      int i2;
      // In gameMode 3 the allowed set is the low huffmanLengths[currentStep] bits (3 gives 0b111).
      // An empty mask, or mode 4, allows all eight types.
      if ( ( i2 = gameMode == 3 ? ( 1 << huffmanLengths[currentStep] ) - 1 : Unit.getTypeMask() ) == 0 || mode == 4 )
      {
         i2 = 255;
      }
      int i6;
      // The scripted or random path runs while the buffer has entries or the budget roll fails. A
      // higher bitBudget makes the weighted path more likely.
      if ( bitBufferPos != 0 || bitBudget <= nextRandom( 100 ) )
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
               i6 = nextRandom( 8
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
            int i3 = nextRandom( countBits( i5 = bpmTable[currentStep]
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
               int i3 = nextRandom( i5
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
      comboTimer = bonusCount;
      bonusCount = nextShotType();
      setActorFrame( currentBlock, comboTimer, 2 );
      setActorActive( currentBlock, true );
      placeActor( currentBlock, aiDelay + 30, animStep + 2 - 26 );
      setActorFrame( activeBullet, bonusCount, 2 );
      setActorActive( activeBullet, true );
      // The next preview is parked off-screen until the slide code places it.
      placeActor( activeBullet, 0, -100 );
      counterAw = 4;
   }
   private static void startFire( int i1 )
   {
      // Stores the pending type and enters phase 4 with a 16-frame timeout; phase 4 commits it to
      // the loaded preview.
      counterAr = i1;
      setActorAnim(allocSlot(Unit.cosTable, 0, aiDelay, animStep - 26, 0, 1, 1, true, false, -1, -1, 49 ), 48 );
      animTotal = 4;
      musicVolume = 16;
   }
   private static void startSwap( int i1 ) {
      // Same as startFire, but for the next type, with the effect placed at the next preview's
      // position.
      aiPhase = i1;
      Actor actor;
      setActorAnim(actor=allocSlot(Unit.cosTable, 0, aiDelay + 30, animStep + 2 - 26, 0, 1, 1, true, false, -1, -1, 49 ), 48 );
      animTotal = 4;
      musicVolume = 16;
   }
   private static void clearAll()
   {
      // Each preview that exists is released and an effect actor is spawned in its place; the
      // arrow is released too.
      if ( currentBlock != null )
      {
         short i2 = currentBlock.posY;
         short i3 = currentBlock.posY;
         releaseActor( currentBlock );
         allocSlot(
            Unit.effectSheet, 0, i2, i3 - 26, 3, 0, 1, true, true, -1, -1, 0 );
      }
      if ( activeBullet != null )
      {
         short i3 = activeBullet.posY;
         short i1 = activeBullet.posY;
         releaseActor( activeBullet );
         allocSlot(
            Unit.effectSheet, 0, i3, i1 - 26, 3, 0, 1, true, true, -1, -1, 0 );
      }
      releaseActor( currentUnit );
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
            animObject.setFrame( i1, 0, -1, -1 );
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
         setActorActive( bullets[i1], false );
         // The loop body is empty; loadBullet runs in the update clause, so row 0 is loaded ten
         // times and row 9 once.
         for ( int i2 = 10 - i1; i2-- > 0; loadBullet( bullets[i1] ) );
      }
      animFrame = 0;
      busy = false;
   }

}
