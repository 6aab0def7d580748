package BUBA;

import static BUBA.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The boot to the main menu and the main menu's jobs. */
public class MenuTest {

    @Before
    public void start() throws Exception {
        boot();
    }

    @Test
    public void bootRunsToTheMainMenu() throws Exception {
        // State 0 (set up by the constructor) runs its one update in the emulator's first paint.
        assertEquals(" 1 2 3 4 9", bootStates.toString());
    }
}
