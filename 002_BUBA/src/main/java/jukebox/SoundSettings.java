package jukebox;

/**
 * The sound setting every program of the suite shares. It lives in memory for the MIDlet's life.
 */
public final class SoundSettings {

    public static boolean soundOn = true;

    private static int value = 1;

    /** The stored setting: 1 on, 0 off. */
    public static int readValue() {
        return value;
    }

    /** Stores the current soundOn. */
    public static void push() {
        value = soundOn ? 1 : 0;
    }
}
