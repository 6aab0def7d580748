package BUBA;

import static BUBA.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The special level (state 23, gameMode 3): the main menu's command 23 reaches it only past its
 * count check (savedCount), which holds, so the test enters state 23 as the menu would.
 */
public class SpecialLevelTest {

    @Test
    public void specialLevelPlaysToItsLossAndItsRetryAsksBothWaysWhileTheMenuGateHolds() throws Exception {
        menu();
        Method enter = GameCanvas.class.getDeclaredMethod("enterState", int.class);
        enter.setAccessible(true);
        enter.invoke(null, new Object[]{new Integer(23)});
        boolean resolved = false;
        for (int round = 0; round < 2; round++) {
            PlayTest.fireUntil(8, 30);
            assertEquals(213, GameCanvas.currentSeq);
            assertEquals(2, GameCanvas.mode);
            assertEquals(32, Unit.unitCount);
            int rows = ((Integer) get("beatCounter")).intValue();
            boolean attached = false;
            frames(20);
            // straight-up shots: they attach, some resolve, a row drops every 8 and the rows reach
            // the bottom
            for (int i = 0; i < 600 && state() == 8; i++) {
                int units = Unit.unitCount;
                if (i % 10 == 0) {
                    key(FIRE);
                } else {
                    frames(1);
                }
                attached |= Unit.unitCount == units + 1;
                resolved |= Unit.unitCount < units;
            }
            assertTrue(attached);
            assertTrue(((Integer) get("beatCounter")).intValue() > rows);
            assertEquals(7, state());
            assertFalse(GameCanvas.gameWon);
            // the retry question (1613), "yes" highlighted: yes plays the level again, no goes to
            // the main menu
            PlayTest.fireUntil(24, 40);
            assertEquals("#1613", new String((byte[]) get("menuData")));
            if (round == 1) {
                key(DOWN);
            }
            key(FIRE);
        }
        assertTrue(resolved);
        frames(2);
        assertEquals(9, state());
        // the menu marks the gated row (command 23, label 1579) with the lock, and the gate holds
        Method locked = GameCanvas.class.getDeclaredMethod("isActionKey", short.class);
        locked.setAccessible(true);
        assertEquals(Boolean.TRUE, locked.invoke(null, new Object[]{new Short((short) 1579)}));
        assertEquals(Boolean.FALSE, locked.invoke(null, new Object[]{new Short((short) 1578)}));
        choose(1);
        assertEquals(37, state());
    }
}
