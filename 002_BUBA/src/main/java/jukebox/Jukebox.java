package jukebox;

/**
 * Memory shared by the programs of the suite.
 */
public final class Jukebox {

    public static void releaseResources() {
        System.gc();
    }
}
