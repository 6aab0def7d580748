package jukebox;

/**
 * A program the jukebox MIDlet starts.
 */
public abstract class Game {

    public abstract void startGame();
}
