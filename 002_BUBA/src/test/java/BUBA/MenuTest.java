/*
 * Checks the boot and each main-menu entry through the Phone helpers: boot starts the emulator
 * once, choose resets the state stack to the menu (state 9), steps DOWN to a row and presses FIRE,
 * and state reads the top of the state stack after each key.
 */
package BUBA;

import static BUBA.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The boot to the main menu and the main menu's jobs (rows: 0 and 1 play, 2 level select, 3
 * statistics, 4 sound and vibration, 5 help and credits, 6 version, 7 full version, 8 quit).
 */
public class MenuTest {

    @Before
    public void start() throws Exception {
        // Boot returns at once after the first test, so every test shares one canvas and one
        // record of boot states.
        boot();
    }

    @Test
    public void bootRunsToTheMainMenu() throws Exception {
        // State 0 (set up by the constructor) runs its one update in the emulator's first paint.
        assertEquals(" 1 2 3 4 9", bootStates.toString());
    }

    @Test
    public void soundAndVibrationAreSwitchedInTheirSettings() throws Exception {
        choose(4);
        assertEquals(10, state());
        boolean sound = SoundManager.enabled;
        // A second RIGHT restores the sound setting, so later tests find it as before.
        key(RIGHT);
        assertEquals(!sound, SoundManager.enabled);
        key(RIGHT);
        assertEquals(sound, SoundManager.enabled);
        boolean vibration = GameCanvas.vibrationEnabled;
        key(DOWN);
        key(RIGHT);
        assertEquals(!vibration, GameCanvas.vibrationEnabled);
        // SOFT_RIGHT leaves the settings (state 10) for the main menu.
        key(SOFT_RIGHT);
        assertEquals(9, state());
    }

    @Test
    public void helpAndCreditsShowTheTextWithTheVersion() throws Exception {
        choose(5);
        assertEquals(27, state());
        assertTrue(new String((byte[]) get("textData")).indexOf("\n1.0.0     \n") > 0);
        key(SOFT_RIGHT);
        assertEquals(9, state());
    }

    @Test
    public void versionScreenShowsItsTextThenTheVersionAndReturns() throws Exception {
        choose(6);
        assertEquals(27, state());
        // The first FIRE keeps state 27 but swaps in the text holding the version.
        assertEquals("#1617", new String((byte[]) get("textData")));
        key(FIRE);
        assertEquals(27, state());
        assertTrue(new String((byte[]) get("textData")).indexOf("1.0.0") > 0);
        key(FIRE);
        // Two extra frames let the return to the menu finish.
        frames(2);
        assertEquals(9, state());
    }

    @Test
    public void fullVersionEntryAsksThePhoneToOpenTheJadAddress() throws Exception {
        final StringBuffer asked = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                asked.append(text);
            }
        });
        choose(7);
        // The message may come after choose returns, so this polls for up to about one second.
        for (int i = 0; i < 100 && asked.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(asked.toString().endsWith("http://localhost:8080/full"));
        assertEquals(9, state());
    }
}
