package BUBA;

import static BUBA.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Quit from the main menu: the confirmation, then state 37 ends the run loop and the MIDlet. */
public class QuitTest {

    @Test
    public void quitAsksThenEndsTheGame() throws Exception {
        choose(8);
        assertEquals(24, state());
        // the answer "no" returns to the menu
        key(FIRE);
        frames(1);
        assertEquals(9, state());
        choose(8);
        key(UP);
        key(FIRE);
        frames(1);
        assertEquals(37, state());
        assertNull(GameCanvas.gameThread);
        // the run loop is over: its end releases the canvas's resources and destroys the MIDlet
        canvas.run();
        assertNull(get("sprites"));
    }
}
