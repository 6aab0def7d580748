/*
 * Starts the music screen. The first startGame creates a MusicScreen, shows it and runs it on its
 * own thread, and later calls only show that screen again. The Display is looked up once and kept
 * in a static field.
 */
package app.music;

import javax.microedition.lcdui.Display;

import jukebox.Game;
import jukebox.Jukebox;
import jukebox.cMIDlet;

public final class GloftMBRC extends Game {

    public static cMIDlet midlet;
    public static MusicScreen screen = null;
    public static Display display = null;

    public GloftMBRC() {
        System.gc();
        midlet = cMIDlet.instance;
    }

    @Override
    public final void startGame() {

        if (display == null) {
            display = Display.getDisplay(midlet);
        }

        if (screen == null) {
            screen = new MusicScreen();
            display.setCurrent(screen);
            Thread thread = new Thread(screen);
            thread.start();

        } else {
            display.setCurrent(screen);
        }
    }

    public static void releaseResources() {
        Jukebox.releaseResources();
    }


}
