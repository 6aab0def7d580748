package jukebox;

import javax.microedition.midlet.MIDlet;

/**
 * The one MIDlet of the suite. The application property "Jukebox-Game" names the Game class it
 * builds and starts.
 */
public class cMIDlet extends MIDlet {

    public static cMIDlet instance;

    private Game game;

    public cMIDlet() {
        // The games read the instance in their constructors, so it is set before any is built.
        instance = this;
    }

    public void startApp() {
        if (game == null) {
            try {
                game = (Game) Class.forName(getAppProperty("Jukebox-Game")).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                notifyDestroyed();
                return;
            }
        }
        // Called again after a pause, so the game resumes.
        game.startGame();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Jukebox.releaseResources();
        notifyDestroyed();
    }
}
