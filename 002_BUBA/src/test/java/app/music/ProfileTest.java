package app.music;

import static app.music.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The profile: the name typed by multi-tap, the birth date, the greeting. */
public class ProfileTest {

    @Before
    public void start() throws Exception {
        boot();
    }

    @Test
    public void nameIsTypedOnTheKeypadAndGreeted() throws Exception {
        MusicScreen.setByte(641, 0);
        MusicScreen.writeString(7, "");
        menu();
        key(DOWN);
        key(FIRE);
        assertEquals(13, head());
        key(FIRE);
        assertEquals(140, head());
        // '2' twice gives b; '3' commits it and starts d, which the timeout commits; left deletes
        // the committed d, while for a pending letter (e from '3' '3') it only drops that letter.
        keys('2', 2);
        key('3');
        frames(50);
        key(LEFT);
        keys('3', 2);
        key(LEFT);
        key('9');
        key(FIRE);
        assertEquals("bw", MusicScreen.readString(7));
        assertEquals(14, head());
        assertTrue(MusicScreen.getTimeText().endsWith("bw"));
        assertEquals(1, MusicScreen.getByte(641));
        assertTrue(MusicScreen.dayText.startsWith("0 "));
    }

    @Test
    public void birthDateIsTypedAndClamped() throws Exception {
        menu();
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals(55, head());
        keys('1', 1);
        key('3');
        key(RIGHT);
        key('3');
        key('1');
        key(RIGHT);
        key('2');
        key('0');
        key('9');
        key('9');
        key(FIRE);
        assertEquals(13, head());
        assertEquals(3, MusicScreen.getByte(16));
        assertEquals(31, MusicScreen.getByte(17));
        assertEquals(2020, MusicScreen.getShort(14));

        key(DOWN);
        key(FIRE);
        key('2');
        key(RIGHT);
        key('3');
        key('0');
        key(SOFT_LEFT);
        assertEquals(2, MusicScreen.getByte(16));
        assertEquals(29, MusicScreen.getByte(17));

        key(DOWN);
        key(FIRE);
        key('1');
        key(SOFT_RIGHT);
        assertEquals(13, head());
        assertEquals(2, MusicScreen.getByte(16));
    }
}
