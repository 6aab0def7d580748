/*
 * Plays short sounds on a dedicated worker thread through MIDP media players. A caller passes an
 * id to requestPlay, which stores it as the single pending request and wakes the worker. The
 * worker plays that id, reusing a player already built for it or building one from raw bytes. Raw
 * bytes live in a 20-entry ring cache and players in a 15-slot ring, both held in static arrays.
 * The constructor must therefore run, allocating those arrays, before any other call. The media
 * format is chosen from the first byte of the data.
 */
package BUBA;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {

    public static SoundManager instance;
    /**
     * Id and slot of the last started player, or -1 after any player is stopped or a start fails.
     */
    static int playingId = -1;
    static int playingIndex = -1;
    public static boolean running;
    Thread thread;
    public static javax.microedition.media.Player[] players;
    public static short[] soundIds;
    public static byte[] soundTypes;
    /**
     * Next player slot to fill. It wraps from 14 back to 0, so the 16th distinct sound closes the
     * player that was built first.
     */
    public static byte nextSlot;
    public static byte[] loopCounts;
    public static boolean enabled;
    public static byte[][] soundData;
    public static short[] cachedIds;
    /**
     * Next cache entry to overwrite, wrapping at CACHE_DEPTH.
     */
    public static byte cacheNext;
    public static final int CACHE_DEPTH = 20;
    /**
     * The index of the entry that matches a sound's first byte selects mimeTypes at the same
     * index, so the two arrays must stay in the same order.
     */
    public static byte[] magicBytes = {
            (byte) 'M', (byte) 'R', (byte) '#', (byte) 'I'
    };
    public static String[] mimeTypes = {
            "audio/midi", "audio/wav", "audio/amr", "audio/mp3"
    };
    public static int MIDI_TYPE;
    public static int WAV_TYPE;
    public static int AMR_TYPE;
    /**
     * A one-entry mailbox: a newer request replaces one the worker has not yet taken, and -1 means
     * nothing is pending.
     */
    public static int pendingIndex;
    public static int volume = 100;
    /**
     * Time of the last successful start. startPlayback drops requests that arrive within 20 ms of
     * it.
     */
    public static long lastPlayTime;
    public static final int MAX_SIMPLE_SOUNDS = 15;

    /**
     * Clears the slot table and the pending request and marks the worker as running. Players that
     * already exist are not closed here.
     */
    public static void reset() {


        pendingIndex = -1;
        for (int i = 0; i < MAX_SIMPLE_SOUNDS; i++) {


            soundIds[i] = -1;
            soundTypes[i] = -1;
        }
        nextSlot = 0;
        running = true;
    }

    /**
     * Returns a player slot for soundId, or -1 when the data's first byte matches no magic byte or
     * the player cannot be created.
     */
    private static int loadPlayer(int soundId) {
        byte playerIndex = -1;
        // There is no break, so if two slots hold the same id the higher index wins.
        for (int i = 0; i < MAX_SIMPLE_SOUNDS; i++) {
            if (soundIds[i] == soundId && players[i] != null) {
                playerIndex = (byte) i; // Found cached player for this sound
            }
        }
        if (playerIndex != -1) {
            return playerIndex;
        }
        int cacheIndex = -1;
        for (int i = 0; i < CACHE_DEPTH; i++) {
            if (cachedIds[i] == soundId) {
                cacheIndex = i; // Found cached sound data
                break;
            }
        }
        ByteArrayInputStream inputStream;
        // On a miss the bytes are fetched and overwrite the oldest cache entry, even if they later
        // prove unplayable.
        if (cacheIndex == -1) {
            // Sound not in cache, load from resource file
            soundData[cacheNext] = GameCanvas.getCachedBlock(soundId);
            cachedIds[cacheNext] = (short) soundId;
            inputStream = new ByteArrayInputStream(soundData[cacheNext]);
            cacheNext++;
            if (cacheNext > CACHE_DEPTH - 1) {
                cacheNext = 0; // Wrap around cache (circular buffer)
            }
        } else {
            // Sound found in cache, use it
            inputStream = new ByteArrayInputStream(soundData[cacheIndex]);
        }
        byte targetSlot = nextSlot; // Slot to store new player
        int formatType = -1;        // Detected audio format (MIDI/WAV/AMR/MP3)
        // Each pass rewinds the stream and compares its first byte with one magic byte. For data
        // starting with 'R', the match at index 1 gives "audio/wav". A later match overrides an
        // earlier one.
        for (int i = 0; i < magicBytes.length; i++) {
            inputStream.reset();
            if (inputStream.read() == magicBytes[i]) {
                formatType = i; // Found matching format
            }
        }
        if (formatType != -1) {
            // Rewinds so the player receives the stream from its first byte.
            inputStream.reset();
            try {
                // A reused slot still holds an older sound's player, so that player is closed
                // before it is replaced.
                if (players[targetSlot] != null) {
                    players[targetSlot].close();
                    players[targetSlot] = null;
                }
                players[targetSlot] = Manager.createPlayer(inputStream, mimeTypes[formatType]);
                setVolume(volume);
                soundIds[targetSlot] = (short) soundId;
                soundTypes[targetSlot] = (byte) formatType;
                // The slot advances only after a player was created, so a failed load leaves
                // nextSlot where it was.
                nextSlot++;
                if (nextSlot > MAX_SIMPLE_SOUNDS - 1) {
                    nextSlot = 0; // Circular slot usage
                }
            } catch (Exception ignored) {
                targetSlot = -1;
            }
        } else {
            targetSlot = -1;
        }
        try {
            inputStream.close();
        } catch (Exception ignored) {
        }
        return targetSlot;
    }

    static void requestPlay(int id) {
        queueSound(id);
    }

    private static void queueSound(int id) {
        // The sound table comes with block 18 in the loading screen (state 4); state 2's sound
        // comes before it and is not played.
        if (enabled && id >= 0 && GameCanvas.soundTable != null && id < GameCanvas.soundTable.length) {
            // Locks on instance so the handoff pairs with the wait in run.
            synchronized (instance) {
                pendingIndex = id;
                instance.notify();
            }
        }
    }

    private static void playSound(int id) {
        startPlayback(id, 1, 1);
    }

    /**
     * Stops every player first, so only one sound plays at a time. gain1 is passed to
     * setLoopCount, while loopCount is only recorded in loopCounts. Example: with lastPlayTime at
     * 1000 and a call at 1015, the gap is 15, which is under 20, so nothing happens.
     */
    private static void startPlayback(int id, int gain1, int loopCount) {
        long currentTime = System.currentTimeMillis();
        long timeSinceLast = currentTime - lastPlayTime;

        if (timeSinceLast < 20L) return;
        if (!enabled) return;

        try {
            byte playerIndex = -1;
            stopAll(); // stop current before playing new

            for (int i = 0; i < MAX_SIMPLE_SOUNDS; i++) {
                if (soundIds[i] == id && players[i] != null) {
                    playerIndex = (byte) i; // reuse existing player
                }
            }
            if (playerIndex == -1) {
                playerIndex = (byte) loadPlayer(id); // create new if not found
            }
            if (playerIndex > -1) {
                playingId = -1; // reset
                players[playerIndex].setLoopCount(gain1); // set repeat
                loopCounts[playerIndex] = (byte) loopCount;
                setVolume(volume);
                players[playerIndex].start(); // play
                playingIndex = playerIndex;
                playingId = id;
                lastPlayTime = System.currentTimeMillis(); // mark time
                setVolume(volume); // reapply gain
            }
        } catch (Exception e) {
            playingId = -1;
        }
    }

    /**
     * Reports whether the last started player is in the STARTED state. A missing player or a media
     * error gives false.
     */
    public static boolean isPlaying() {
        if (players == null || playingIndex == -1 || playingIndex >= players.length || players[playingIndex] == null) {
            return false;
        }
        try {
            return players[playingIndex].getState() == Player.STARTED;
        } catch (Exception e) {
            return false;
        }
    }


    /* Stops all players and rewinds them to the start */
    public static void stopAll() {
        try {
            for (int i = 0; i < MAX_SIMPLE_SOUNDS; i++) {
                stopPlayer(i);
            }
        } catch (Exception e) {
        }
    }

    /* Stops a specific player at given index and rewinds it */
    private static void stopPlayer(int index) {
        try {
            if (players != null && players.length > index && players[index] != null) {
                players[index].stop();
                // Rewinding makes a reused player start from the beginning the next time it plays.
                players[index].setMediaTime(0L);
                // Stopping any player clears both playing markers, even if that player was not the
                // last one started.
                playingIndex = -1;
                playingId = -1;
            }
        } catch (Exception e) {
        }
    }

    /* Drops all players and all cached sound data */
    public static void releaseAll() {
        // Closed players are set to null and their ids to -1, so loadPlayer and startPlayback will
        // not match them again.
        try {
            for (int i = 0; i < MAX_SIMPLE_SOUNDS; i++) {
                if (players[i] != null) {
                    players[i].close();
                    players[i] = null;
                    soundIds[i] = -1;
                    soundTypes[i] = -1;
                    loopCounts[i] = -1;
                }
            }
            for (int i = 0; i < CACHE_DEPTH; i++) {
                if (soundData[i] != null) {
                    soundData[i] = null;
                    cachedIds[i] = -1;
                }
            }
            cacheNext = 0;
        } catch (Exception e) {
        }
    }

    public static void setVolume(int i) {
        volume = i;
    }


    /* Constructor */
    public SoundManager() {
        players = new Player[MAX_SIMPLE_SOUNDS];
        soundIds = new short[MAX_SIMPLE_SOUNDS];
        soundTypes = new byte[MAX_SIMPLE_SOUNDS];
        loopCounts = new byte[MAX_SIMPLE_SOUNDS];
        soundData = new byte[CACHE_DEPTH][];
        cachedIds = new short[CACHE_DEPTH];
        cacheNext = 0;

        for (int i = 0; i < CACHE_DEPTH; i++) {
            cachedIds[i] = -1;
        }

        reset();
    }

    public final void startThread() {
        thread = new Thread(this);
        // Priority 10 is Thread.MAX_PRIORITY.
        thread.setPriority(10);
        thread.start();
    }

    /* Plays queued sounds, waiting for a notification when nothing is pending */
    public final void run() {
        // Expects instance to be this object, because the lock is taken on instance while wait is
        // called on this. Clearing running ends the loop only after the thread next wakes.
        while (running) {
            int id;
            synchronized (instance) {
                id = pendingIndex;
                pendingIndex = -1;
                if (id == -1) {
                    try {
                        wait();
                    } catch (Exception ignored) {

                    }
                }
            }
            if (id != -1) {
                playSound(id);
            }
        }
    }


    static {
        // MIDI_TYPE keeps its default of 0, so WAV_TYPE is 1 and AMR_TYPE is 2, matching their
        // positions in mimeTypes.
        WAV_TYPE = MIDI_TYPE + 1;
        AMR_TYPE = WAV_TYPE + 1;
    }
}
