package BUBA;

import static BUBA.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** Playing levels: the stage run from the main menu through its prompt, board and grid. */
public class PlayTest {

    @Before
    public void start() throws Exception {
        boot();
    }

    /** Confirms until the state is reached (at most max presses). */
    static void fireUntil(int target, int max) throws Exception {
        for (int i = 0; i < max && state() != target; i++) {
            key(FIRE);
        }
        assertEquals(target, state());
    }

    @Test
    public void stageRunShotAttachesResolvesTheClusterAndWins() throws Exception {
        choose(0);
        assertEquals(2, GameCanvas.gameMode);
        // the prompt (27), the board (31), the column's text (20), the grid (32), loading (5),
        // the level intro (6), play (8)
        fireUntil(8, 30);
        assertEquals(0, GameCanvas.mode);
        assertEquals(4, GameCanvas.slots[0].unitCount);
        // the launcher takes a shot once its preview has come round
        frames(20);
        key(FIRE);
        for (int i = 0; i < 60 && state() == 8; i++) {
            frames(1);
        }
        // the shot joined the group of its kind, the five units resolved and the level is won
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
        keys(DOWN, 3);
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
        // lessons 2 and 3 play the mode-0 level: its units carry 0x200 (lesson 2), the shot's
        // match nudges the group (lesson 3); lesson 5 passes on the one shot that leaves
        // the screen (Unit.escapeCount)
        for (int lesson = 2; lesson <= 5; lesson += lesson == 3 ? 2 : 1) {
            for (int i = 0; i < 8 && ((int[]) get("frameXA"))[0] != lesson; i++) {
                key(DOWN);
            }
            fireUntil(8, 30);
            assertEquals(lesson, GameCanvas.actorSpeed);
            frames(20);
            key(FIRE);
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
    public void winningAStagesLastLevelOpensTheNextStageWithTheUnlockOnTheBoard() throws Exception {
        // progress as if levels 0-9 of stage 0 were won (rank 2 each)
        Method rank = GameCanvas.class.getDeclaredMethod("setNibble", int.class, int.class, int.class);
        rank.setAccessible(true);
        for (int level = 0; level < 10; level++) {
            rank.invoke(null, new Object[]{new Integer(0), new Integer(level), new Integer(2)});
        }
        choose(0);
        fireUntil(32, 10);
        keys(DOWN, 2);
        assertEquals(10, GameCanvas.selectedCell);
        fireUntil(8, 30);
        assertEquals(10, GameCanvas.currentLevel2);
        frames(20);
        // the win opens stage 1: state 34 leaves the unlock pending and the results go to the board
        fireUntil(31, 60);
        assertTrue(GameCanvas.slotsIncreased);
        assertTrue(((Boolean) get("gameOver")).booleanValue());
        for (int i = 0; i < 200 && ((Boolean) get("gameOver")).booleanValue(); i++) {
            frames(1);
        }
        assertFalse(((Boolean) get("gameOver")).booleanValue());
        assertEquals(1, ((Integer) invoke("countSlots")).intValue());
    }

    @Test
    public void boxLevelIsLostWhenItsEnergyRunsOutAndARetryIsOffered() throws Exception {
        Method rank = GameCanvas.class.getDeclaredMethod("setNibble", int.class, int.class, int.class);
        rank.setAccessible(true);
        rank.invoke(null, new Object[]{new Integer(0), new Integer(0), new Integer(2)});
        choose(0);
        fireUntil(32, 10);
        for (int i = 0; i < 12 && GameCanvas.selectedCell != 1; i++) {
            key(GameCanvas.selectedCell > 1 ? LEFT : RIGHT);
        }
        assertEquals(1, GameCanvas.selectedCell);
        fireUntil(8, 30);
        // level 1 of a stage has body kind 1: units that pass the box drain its energy, and shots
        // send more of them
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
