package BUBA;

import static BUBA.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under statistics and records (state 16's list: 0 statistics (14), 1 records (15), 4
 * reset the progress after a yes/no question; the way through them is in PlayTest).
 */
public class StatsTest {

    @Before
    public void start() throws Exception {
        boot();
        Arrays.fill(GameCanvas.bitMasks, 0);
    }

    @Test
    public void theStatisticsCountTheWonLevelsOfTheTenStages() throws Exception {
        // stage 0: levels 0-2 won (2, 4, 8), level 10 lost; stage 9's level 10 won; the special
        // stage (10) is not counted
        GameCanvas.bitMasks[0] = 0x842L | 1L << 40;
        GameCanvas.bitMasks[9] = 2L << 40;
        GameCanvas.bitMasks[10] = 0x2222L;
        GameCanvas.totalScore = 1234;
        choose(3);
        key(FIRE);
        int[] values = GameCanvas.itemValues;
        assertEquals(1234, values[0]);
        assertEquals(4, values[6]);
        assertEquals(4 * 100 / 110, values[2]);
    }

    @Test
    public void resettingTheProgressAsksFirst() throws Exception {
        GameCanvas.bitMasks[2] = 0x22222L;
        GameCanvas.recordScore = 500;
        GameCanvas.counterBw = 1;
        choose(3);
        keys(DOWN, 4);
        key(FIRE);
        assertEquals(24, state());
        // "no" is marked first
        key(FIRE);
        assertEquals(16, state());
        assertEquals(0x22222L, GameCanvas.bitMasks[2]);
        assertEquals(500, GameCanvas.recordScore);
        key(FIRE);
        key(UP);
        key(FIRE);
        assertEquals(16, state());
        assertEquals(0L, GameCanvas.bitMasks[2]);
        assertEquals(0, GameCanvas.recordScore);
        assertEquals(0, GameCanvas.counterBw);
    }

    @Test
    public void theGamesLastLevelAddsToTheStatisticsAndKeepsTheBestRecords() throws Exception {
        // every level of stages 0-8 and levels 0-9 of stage 9 won by play, so the stage run
        // offers stage 9's level 10, whose first win pushes state 35
        for (int stage = 0; stage < 9; stage++) {
            winStage(11);
        }
        winStage(10);
        GameCanvas.totalScore = 100;
        GameCanvas.totalPlayTime = 1000;
        GameCanvas.recordScore = 500;
        GameCanvas.recordTime = 5;
        PlayTest.fireUntil(8, 30);
        assertEquals(9, GameCanvas.currentStage);
        assertEquals(10, GameCanvas.levelCell);
        play();
        // the results, the game's end (29) and its prompt lead back to the main menu
        PlayTest.fireUntil(9, 60);
        int points = GameCanvas.levelPoints;
        assertTrue(points > 0);
        assertEquals(100 + points, GameCanvas.comboScore);
        int time = GameCanvas.flags;
        assertTrue(time > 5);
        choose(3);
        key(FIRE);
        assertEquals(100 + points, GameCanvas.itemValues[0]);
        assertEquals(1000 + time, GameCanvas.itemValues[1]);
        key(SOFT_RIGHT);
        key(DOWN);
        key(FIRE);
        // the better score and its level (shown from 1) replace the record; the shorter time stays
        assertEquals(100 + points, GameCanvas.itemValues[0]);
        assertEquals(11, GameCanvas.itemValues[1]);
        assertEquals(5, GameCanvas.itemValues[2]);
    }
}
