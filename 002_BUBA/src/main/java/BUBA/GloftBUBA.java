/*
 * Starts the game. It creates and shows a GameCanvas only when none exists, and starts the game
 * thread only when none exists. Each call clears GameCanvas.running.
 */
package BUBA;

import javax.microedition.lcdui.Display;

import jukebox.Game;
import jukebox.cMIDlet;

public final class GloftBUBA extends Game {

    @Override
    public final void startGame() {

        GameCanvas.midlet = cMIDlet.instance;

        if (GameCanvas.instance == null) {
            // The next line reads GameCanvas.instance, so this relies on the constructor assigning
            // it.
            new GameCanvas();
            Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.instance);
        }

        GameCanvas.running = false;

        if (GameCanvas.gameThread == null) {
            GameCanvas.gameThread = new Thread(GameCanvas.instance);
            GameCanvas.gameThread.start();
        }
    }
}
