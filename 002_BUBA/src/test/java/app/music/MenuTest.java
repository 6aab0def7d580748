/*
 * Checks the startup and the main menu through Phone: the screen ids and loading percentages boot
 * recorded, each menu entry's screen and the way back, the sound and vibration toggles as seen in
 * MusicScreen and SoundSettings, the statistics texts built from save values, the quit question,
 * and reloading sounds on the player thread. All tests share one booted program, so each starts
 * again from menu(), and the quit test puts back the pause flag it clears.
 */
package app.music;

import static app.music.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import jukebox.SoundSettings;

import org.junit.Before;
import org.junit.Test;

/** Loading, the main menu and its entries: settings, statistics, quit. */
public class MenuTest {

    @Before
    public void start() throws Exception {
        boot();
    }

    @Test
    public void loadingScreenRunsToTheTitleAndTheMenu() throws Exception {
        // Returns at once after the first boot; bootScreens and bootLoad were filled by whichever
        // test booted.
        boot();
        // Load setup, the loading screen counting one chunk a frame up to 100%, the logo, and
        // the menu's own load before the title.
        assertEquals(" 1 0 3 1 0", bootScreens.toString());
        // 41 chunks on the first pass (bitmaps, palette, logo, strings, layout, sounds), 24 on the
        // menu's (palette, menu sprites, sounds).
        assertTrue(bootLoad.toString().startsWith(" 2 4 7 9 "));
        // Percentages are loadIndex * 100 / loadTotal: with the menu's 24 chunks, 1 gives 4, 6
        // gives 25 and 23 gives 95.
        assertTrue(bootLoad.toString().endsWith(" 95 97 0 4 8 12 16 20 25 29 33 37 41 45 50 54 58 62 66 70 75 79 83 87 91 95"));
        assertEquals(600, MusicScreen.strings.length);
        assertEquals(191, 3 + MusicScreen.layout[1] + 15 * MusicScreen.layout[2]);
        assertEquals("1.0.0|", ScreenController.versionString);
        MusicScreen.writeString(7, "ab");
        MusicScreen.truncateQueue();
        // Title screen 2: key '1' opens screen 14, and fire then reaches menu 5.
        ScreenController.go(2, false);
        until(2, 3);
        key('1');
        assertEquals(14, head());
        key(FIRE);
        assertEquals(5, head());
    }

    @Test
    public void mainMenuEntriesOpenTheirScreensAndBackReturns() throws Exception {
        // Screens opened by the first four menu entries; soft-right returns each to menu 5.
        int[] expected = {6, 13, 11, 12};
        for (int i = 0; i < expected.length; i++) {
            menu();
            keys(DOWN, i);
            key(FIRE);
            assertEquals(expected[i], head());
            key(SOFT_RIGHT);
            assertEquals(5, head());
        }
    }

    @Test
    public void settingsSwitchSoundThroughSoundSettingsAndVibration() throws Exception {
        menu();
        keys(DOWN, 3);
        key(FIRE);
        // Read first, as the test only checks that soft-left flips it.
        boolean vibrate = MusicScreen.vibrateEnabled;
        key(FIRE);
        assertFalse(MusicScreen.soundOn);
        assertFalse(SoundSettings.soundOn);
        assertEquals(0, SoundSettings.readValue());
        key(FIRE);
        assertTrue(MusicScreen.soundOn);
        assertEquals(1, SoundSettings.readValue());
        key(DOWN);
        key(SOFT_LEFT);
        assertEquals(!vibrate, MusicScreen.vibrateEnabled);
        assertEquals(12, head());
    }

    @Test
    public void statisticsReadTheSaveRecord() throws Exception {
        MusicScreen.setInt(541, 0x7f);
        MusicScreen.setInt(648, 120);
        MusicScreen.setByte(641, 0);
        MusicScreen.setByte(664, 2);
        MusicScreen.setInt(770, 4);
        MusicScreen.setByte(665, 7);
        MusicScreen.setInt(766, 3);
        menu();
        keys(DOWN, 2);
        key(FIRE);
        assertEquals(11, head());
        assertEquals("8", MusicScreen.timeText);
        assertEquals(120, MusicScreen.scoreBase);
        assertEquals(MusicScreen.strings[551], MusicScreen.dayText);
        // The fixed-difficulty leaders: group 2 with 4 games, game 7 with 3.
        assertEquals(MusicScreen.strings[60] + " 4", MusicScreen.labelText);
        assertEquals(MusicScreen.strings[7] + " 3", MusicScreen.labelTextA);
        key(FIRE);
        assertEquals(5, head());
    }

    @Test
    public void quitAsksFirstAndThenEndsTheRunLoop() throws Exception {
        menu();
        keys(DOWN, 4);
        key(FIRE);
        assertEquals(41, head());
        key(FIRE);
        assertEquals(5, head());
        // Answering the quit question with its default returns to the menu and keeps bit 0 of
        // pauseFlags; up and fire take screen 1000 and clear it.
        assertTrue((MusicScreen.pauseFlags & 1) != 0);
        keys(DOWN, 4);
        key(FIRE);
        key(UP);
        key(FIRE);
        assertEquals(1000, head());
        assertEquals(0, MusicScreen.pauseFlags & 1);
        // Puts back the value 1 that boot sets, for the tests that run after this one in the same
        // JVM.
        MusicScreen.pauseFlags |= 1;
    }

    /** The menu's effect 0, then the sounds loaded again: the next effect plays, the player thread lives on. */
    @Test
    public void effectAfterTheSoundsAreLoadedAgainIsPlayed() throws Exception {
        menu();
        // loadSounds and playTrack are private, so they are reached by reflection; the second load
        // between two effects is what the test checks.
        Method load = MusicPlayerThread.class.getDeclaredMethod("loadSounds");
        Method play = MusicPlayerThread.class.getDeclaredMethod("playTrack", int.class);
        load.setAccessible(true);
        play.setAccessible(true);
        load.invoke(null);
        play.invoke(null, new Integer(0));
        load.invoke(null);
        play.invoke(null, new Integer(3));
        assertEquals(3, MusicPlayerThread.currentSfx);
    }
}
