package app.music;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the music program in MicroEmulator (headless, in this JVM) from music.jad, as the
 * README's command does. MusicScreen.run finds bit 1 of pauseFlags set and only loads, so the
 * tests run the program's frames themselves (renderFrame, 30 ms each) and press its keys.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MusicScreen screen;
    /** loadIndex at each frame of the first loading screen, and the screens run until the title. */
    static StringBuffer bootLoad = new StringBuffer();
    static StringBuffer bootScreens = new StringBuffer();
    private static Method renderFrame;
    private static Graphics graphics;

    static synchronized void boot() throws Exception {
        if (screen != null) {
            return;
        }
        MusicScreen.pauseFlags = 1;
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "music.jad", "jukebox.cMIDlet"});
        for (int i = 0; i < 500 && GloftMBRC.screen == null; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        screen = GloftMBRC.screen;
        renderFrame = MusicScreen.class.getDeclaredMethod("renderFrame", Graphics.class);
        renderFrame.setAccessible(true);
        graphics = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 400 && head() != 2; i++) {
            if (bootScreens.length() == 0 || !bootScreens.toString().endsWith(" " + head())) {
                bootScreens.append(' ').append(head());
            }
            frames(1);
            if (head() == 0 && MusicScreen.loadTotal > 0) {
                bootLoad.append(' ').append(MusicScreen.loadIndex * 100 / MusicScreen.loadTotal);
            }
        }
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            MusicScreen.deltaMs = 30;
            renderFrame.invoke(null, graphics);
        }
    }

    static int head() {
        return MusicScreen.screenQueue[MusicScreen.queueHead];
    }

    /** Runs frames until the given screen is at the head and has run a frame; fails after max frames. */
    static void until(int id, int max) throws Exception {
        for (int i = 0; i < max && head() != id; i++) {
            frames(1);
        }
        if (head() != id) {
            throw new AssertionError("screen " + id + " not reached, at " + head());
        }
        frames(1);
    }

    /** Presses and releases a key, one frame each, then lets a confirm play out. */
    static void key(int code) throws Exception {
        screen.keyPressed(code);
        frames(1);
        screen.keyReleased(code);
        frames(9);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Boots, then leaves whatever screen runs for the main menu. */
    static void menu() throws Exception {
        boot();
        MusicScreen.truncateQueue();
        ScreenController.go(5, false);
        until(5, 5);
        frames(1);
    }
}
