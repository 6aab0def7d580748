package BUBA;

import static BUBA.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * Level select in the stage run: the stage board (31) and the grid of a stage's levels (32); free
 * play's list (13) is in PlayTest. What is open comes from the packed progress,
 * GameCanvas.bitMasks: a long a stage, a 4-bit result a level (cell c in bits 4c to 4c+3; 1 a
 * loss, 2, 4 or 8 a win).
 */
public class LevelSelectTest {

    @Before
    public void start() throws Exception {
        boot();
        for (int i = 0; i < GameCanvas.bitMasks.length; i++) {
            GameCanvas.bitMasks[i] = 0L;
        }
        GameCanvas.counterBw = 0;
        GameCanvas.shortState = 0;
    }

    @Test
    public void theBoardOpensTheFinishedStagesAndTheGridItsOpenLevels() throws Exception {
        // stage 0's last level won: the board opens stage 1's column (2) and starts on it
        GameCanvas.bitMasks[0] = 2L << 40;
        choose(0);
        assertEquals(27, state());
        key(FIRE);
        assertEquals(31, state());
        assertEquals(2, GameCanvas.selectedCol);
        key(RIGHT);
        assertEquals(2, GameCanvas.selectedCol);
        key(LEFT);
        assertEquals(1, GameCanvas.selectedCol);
        // the stage's dialog (block 33), then its grid
        key(FIRE);
        assertEquals(20, state());
        key(FIRE);
        assertEquals(32, state());
        assertEquals(0, GameCanvas.currentStage);
        // only the first row of five is open: down is refused
        key(RIGHT);
        key(DOWN);
        assertEquals(1, GameCanvas.selectedCell);
        key(FIRE);
        assertEquals(5, state());
        assertEquals(1, GameCanvas.levelCell);
    }

    @Test
    public void aRowOpensWhenTheRowAboveIsWonAndIsRevealedOnce() throws Exception {
        assertGrid(0L, 5, 5);
        // a lost level keeps the next row shut
        assertGrid(0x12222L, 5, 5);
        assertGrid(0x22222L, 5, 10);
        assertEquals(1, GameCanvas.counterBw);
        assertGrid(0x22222L, 10, 10);
        // the third row holds the one last level
        assertGrid(0x2222222222L, 10, 11);
        assertEquals(3, GameCanvas.counterBw);
        assertGrid(0x2222222222L, 11, 11);
    }

    @Test
    public void theRevealHoldsTheCursorUntilItEnds() throws Exception {
        grid(0x22222L);
        assertTrue(GameCanvas.inGame);
        assertEquals(5, GameCanvas.selectedCell);
        key(RIGHT);
        assertEquals(5, GameCanvas.selectedCell);
        for (int i = 0; i < 200 && GameCanvas.inGame; i++) {
            frames(1);
        }
        assertFalse(GameCanvas.inGame);
        key(RIGHT);
        assertEquals(6, GameCanvas.selectedCell);
    }

    /** Enters stage 0's grid (state 32) in the stage run with the given progress. */
    private static void grid(long progress) throws Exception {
        GameCanvas.bitMasks[0] = progress;
        GameCanvas.gameMode = 2;
        GameCanvas.currentStage = 0;
        Method reset = GameCanvas.class.getDeclaredMethod("resetStack", int.class, boolean.class);
        reset.setAccessible(true);
        reset.invoke(null, new Object[]{new Integer(32), Boolean.TRUE});
        frames(1);
    }

    /** The grid's newly opened cells are firstVisible up to uiSaveSlot. */
    private static void assertGrid(long progress, int firstNew, int open) throws Exception {
        grid(progress);
        assertEquals(32, state());
        assertEquals(firstNew, GameCanvas.firstVisible);
        assertEquals(open, GameCanvas.uiSaveSlot);
    }
}
