package BUBA;

import static BUBA.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Playing levels: the stage run from the main menu through its prompt, board and grid. */
public class PlayTest {

    @Before
    public void start() throws Exception {
        boot();
        // progress lives in memory: each test starts with none
        Arrays.fill(GameCanvas.bitMasks, 0);
    }

    /** Confirms until the state is reached (at most max presses). */
    static void fireUntil(int target, int max) throws Exception {
        for (int i = 0; i < max && state() != target; i++) {
            key(FIRE);
        }
        assertEquals(target, state());
    }

    @Test
    public void stageRunShotsResolveTheClustersWithAStreakAndWin() throws Exception {
        choose(0);
        assertEquals(2, GameCanvas.gameMode);
        // the prompt (27), the board (31), the column's text (20), the grid (32), loading (5),
        // the level intro (6), play (8)
        fireUntil(8, 30);
        assertEquals(0, GameCanvas.mode);
        assertEquals(3, GameCanvas.countActiveSlots());
        // the launcher takes a shot once its preview has come round; each aimed shot joins a
        // group of its kind and the five units resolve
        frames(20);
        // each group of four sank once from its leader's row (48 px) by 5 px a unit
        for (int s = 0; s < 3; s++) {
            assertEquals(48 + 4 * 5 << 16, GameCanvas.slots[s].targetY);
        }
        // the arrow shows the frame of the aim, leftward aims from 26
        hold(LEFT, 10);
        assertTrue(GameCanvas.currentUnit.anim >= 26);
        shoot();
        frames(30);
        assertEquals(2, GameCanvas.countActiveSlots());
        // the second makes a streak of 2, whose popup shows hitTable's first text
        shoot();
        boolean popup = false;
        for (int i = 0; i < 30 && !popup; i++) {
            frames(1);
            popup = Arrays.asList(GameCanvas.buttonImages).contains(GameCanvas.effectImages[6]);
        }
        assertTrue(popup);
        assertEquals(2, Unit.streak);
        // the third clears the level and wins it
        play();
        assertEquals(7, state());
        assertTrue(GameCanvas.gameWon);
        assertEquals(0, GameCanvas.countActiveSlots());
        // the results (7, 25, 33) lead back to the grid for the next level
        fireUntil(32, 60);
    }

    @Test
    public void pauseResumesAndQuitsToTheMenuAfterItsConfirmation() throws Exception {
        choose(0);
        fireUntil(8, 30);
        key(SOFT_LEFT);
        assertEquals(19, state());
        // rows: sound, vibration, volume, resume, quit to the menu, quit, help, full version
        boolean sound = SoundManager.enabled;
        key(RIGHT);
        assertEquals(!sound, SoundManager.enabled);
        key(DOWN);
        boolean vibration = GameCanvas.vibrationEnabled;
        key(RIGHT);
        assertEquals(!vibration, GameCanvas.vibrationEnabled);
        key(DOWN);
        key(RIGHT);
        assertEquals(10, SoundManager.volume);
        key(DOWN);
        key(FIRE);
        assertEquals(8, state());
        key(SOFT_LEFT);
        keys(DOWN, 4);
        key(FIRE);
        assertEquals(24, state());
        key(UP);
        key(FIRE);
        frames(2);
        assertEquals(9, state());
    }

    @Test
    public void freePlayStartsTheLevelChosenInLevelSelect() throws Exception {
        choose(2);
        assertEquals(13, state());
        assertEquals(4, GameCanvas.gameMode);
        key(DOWN);
        fireUntil(8, 30);
        assertEquals(1, GameCanvas.actorSpeed);
        assertEquals(201, ((Integer) get("currentSeq")).intValue());
        assertEquals(1, GameCanvas.mode);
    }

    @Test
    public void freePlaysLessonStepFailsOverItsTimeAndTheLessonEndsWhenTheStepIsDone() throws Exception {
        choose(2);
        fireUntil(8, 30);
        assertEquals(0, GameCanvas.actorSpeed);
        // lesson 0, step 0: aim past 70 degrees; the level's limit (levelParams[6]) fails it and
        // sets it up again
        int limit = ((int[]) get("levelParams"))[6];
        int waited = 0;
        for (; waited < limit + 20 && ((Integer) get("actorCount2")).intValue() < 2; waited++) {
            frames(1);
        }
        assertEquals(2, ((Integer) get("actorCount2")).intValue());
        assertTrue(waited >= limit && limit > 0);
        assertEquals(0, GameCanvas.actorDir);
        frames(10);
        hold(LEFT, 40);
        // the lesson's last step done, the level ends and free play goes back to level select
        for (int i = 0; i < 100 && state() != 13; i++) {
            frames(1);
        }
        assertEquals(13, state());
        assertEquals(1, GameCanvas.actorDir);
        // lesson 6 waits for the shot: the launcher's throw posts event 25 and the lesson ends
        keys(DOWN, 6);
        fireUntil(8, 30);
        assertEquals(6, GameCanvas.actorSpeed);
        frames(20);
        key(FIRE);
        for (int i = 0; i < 100 && state() != 13; i++) {
            frames(1);
        }
        assertEquals(13, state());
        // lessons 2 and 3 play three rows from wall to wall, whose units carry 0x200: lesson 2
        // passes on any shot (none leaves the screen); lesson 3 on a match that nudges its row
        // rightward, so its first shot, at the right end, misses and the rows left take the
        // next; lesson 5 passes on the one shot that leaves the screen (Unit.escapeCount)
        for (int lesson = 2; lesson <= 5; lesson += lesson == 3 ? 2 : 1) {
            for (int i = 0; i < 8 && ((int[]) get("frameXA"))[0] != lesson; i++) {
                key(DOWN);
            }
            fireUntil(8, 30);
            assertEquals(lesson, GameCanvas.actorSpeed);
            frames(20);
            if (lesson <= 3) {
                aim(angleTo(213, 80));
                key(FIRE);
                frames(60);
            }
            if (lesson == 3) {
                assertEquals(8, state());
                assertTrue(Unit.unitCount > 0);
                aim(0);
            }
            if (lesson != 2) {
                key(FIRE);
            }
            for (int i = 0; i < 300 && state() != 13; i++) {
                frames(1);
            }
            assertEquals(13, state());
            assertEquals(1, GameCanvas.actorDir);
        }
    }

    @Test
    public void statisticsRecordsAndResettingTheProgress() throws Exception {
        choose(3);
        assertEquals(16, state());
        key(FIRE);
        assertEquals(14, state());
        key(SOFT_RIGHT);
        key(DOWN);
        key(FIRE);
        assertEquals(15, state());
        key(SOFT_RIGHT);
        assertEquals(16, state());
        GameCanvas.currentStage = 3;
        keys(DOWN, 3);
        key(FIRE);
        assertEquals(24, state());
        key(UP);
        key(FIRE);
        frames(2);
        assertEquals(16, state());
        assertEquals(0, GameCanvas.currentStage);
        key(SOFT_RIGHT);
        assertEquals(9, state());
    }

    @Test
    public void winningEveryLevelOfAStageInTurnOpensTheNextStageWithTheUnlockOnTheBoard() throws Exception {
        // levels 0-10 of stage 0, of body kinds 0, 1, 3, 3, 4, 0, 1, 0, 1, 3 and 0, each won by
        // aimed shots; the grid offers the next once its row is won, and the last one's win
        // opens stage 1: state 34 leaves the unlock pending and the results go to the board
        winStage(11);
        assertEquals(31, state());
        for (int level = 0; level < 11; level++) {
            assertTrue((GameCanvas.bitMasks[0] >> 4 * level & 15) > 1);
        }
        assertTrue(GameCanvas.slotsIncreased);
        assertTrue(((Boolean) get("gameOver")).booleanValue());
        for (int i = 0; i < 200 && ((Boolean) get("gameOver")).booleanValue(); i++) {
            frames(1);
        }
        assertFalse(((Boolean) get("gameOver")).booleanValue());
        assertEquals(1, ((Integer) invoke("countSlots")).intValue());
    }

    @Test
    public void walkersOfAWalkerLevelFollowTheirPaths() throws Exception {
        // level 4 of stage 0 is of body kind 4: walkers carry items along the level's paths
        winStage(4);
        fireUntil(8, 30);
        assertEquals(4, GameCanvas.mode);
        frames(40);
        assertTrue(GameCanvas.walkerCount > 0);
        for (int i = 0; i < GameCanvas.walkerCount; i++) {
            assertEquals(GameCanvas.walkerX[i], GameCanvas.walkerActors[i].x);
            assertEquals(GameCanvas.walkerY[i], GameCanvas.walkerActors[i].y);
        }
    }

    @Test
    public void boxLevelIsLostWhenItsEnergyRunsOutAndARetryIsOffered() throws Exception {
        // level 0 won, the grid offers level 1, of body kind 1
        choose(0);
        fireUntil(8, 30);
        play();
        fireUntil(32, 60);
        assertEquals(1, GameCanvas.selectedCell);
        fireUntil(8, 30);
        // units that pass the box drain its energy, and shots straight up (the box waits at
        // the left) send more of them
        assertEquals(1, GameCanvas.mode);
        for (int i = 0; i < 600 && state() == 8; i++) {
            if (i % 3 == 0) {
                key(FIRE);
            } else {
                frames(2);
            }
        }
        assertEquals(7, state());
        assertFalse(GameCanvas.gameWon);
        assertTrue(((Integer) get("energy")).intValue() <= 0);
        // the results ask whether to play the level again (menu 1612); yes loads it afresh
        fireUntil(24, 40);
        key(UP);
        fireUntil(8, 20);
        assertEquals(201, GameCanvas.currentSeq);
        assertEquals(100, ((Integer) get("energy")).intValue());
    }
}
