/*
 * Runs a background worker that applies integer commands from a shared queue to media players
 * built from MusicScreen.extras. Producers append an Integer to commandQueue and notify it. The
 * play commands read the track index from pendingCommand when they are processed, not when they
 * were queued. Entries whose data starts with "RIFF" play as WAV music and the rest as MIDI
 * effects. At most one of each is tracked, through currentMusic and currentSfx. Players are
 * created lazily and closed whenever they are stopped.
 */
package app.music;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MusicPlayerThread implements Runnable {

	public static Player[] players;
	public static boolean[] isWav;

	public static final byte CMD_PLAY_MUSIC = 0x00;
	public static final byte CMD_STOP = 0x01;
	public static final byte CMD_RELOAD = 0x02;
	public static final byte CMD_PLAY_SFX = 0x03;
	public static final byte CMD_LOAD_SOUNDS = 0x04;
	public static final byte CMD_CLEANUP = 0x05;
	/**
	 * Index of the WAV or MIDI track last started, or -1. It keeps that index after the sound
	 * ends, until something stops it.
	 */
	public static int currentMusic = -1;
	public static int currentSfx = -1;
	public static byte[][] soundData;
	public static Vector commandQueue;
	public static int pendingCommand = -1;

	/* Loads media data for each track based on extraCount */
	private static void loadSounds() {
		// Closes players from an earlier load before the arrays are replaced. A missing entry, or
		// one shorter than four bytes, throws and ends the loop. Later entries are then left
		// without data and treated as MIDI.
		reset();
		players = new Player[MusicScreen.extraCount];
		isWav = new boolean[MusicScreen.extraCount];
		soundData = new byte[MusicScreen.extraCount][];
		try {
			for (int i = 0; i < MusicScreen.extraCount; i++) {
				byte[] data = (byte[]) MusicScreen.extras[i];
				soundData[i] = data;

				if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F')
					isWav[i] = true;
				else
					isWav[i] = false;
			}
		} catch (Exception e) {
		}
	}

	/* Plays music track or SFX based on type and priority */
	private static void playTrack(int trackIndex) {
		if (trackIndex < 0 || !MusicScreen.soundOn) {
			return;
		}
		if (players == null) {
			return;
		}
		if (trackIndex >= players.length) {
			return;
		}
		if (isWav[trackIndex]) {
			if (currentMusic >= 0 && players[currentMusic] != null) {
				int state = players[currentMusic].getState();
				// A lower-ranked WAV cannot interrupt a higher-ranked one that is still playing.
				// With extraValues of 5 for the current track and 3 for the new one, the request
				// is ignored.
				if (state == Player.STARTED && MusicScreen.extraValues[trackIndex] < MusicScreen.extraValues[currentMusic]) {
					return;
				}
			}

			if (players[trackIndex] != null) {
				int state = players[trackIndex].getState();
				if (state == Player.STARTED) {
					return;
				}
			}

			// Stopping closes the old player, so it is rebuilt from soundData the next time it
			// plays.
			if (currentMusic >= 0) {
				stopPlayer(currentMusic);
			}
			currentMusic = trackIndex;
			try {
				if (players[trackIndex] == null) {
					ByteArrayInputStream inputStream = new ByteArrayInputStream(soundData[trackIndex]);
					players[trackIndex] = Manager.createPlayer(inputStream, "audio/x-wav");
				}

				players[trackIndex].start();
				return;
			} catch (Exception t) {
			}

		} else {
			// Track 3 skips this check, so a request for it restarts it even while it is playing.
			if (trackIndex != 3 && players[trackIndex] != null) {
				int state = players[trackIndex].getState();
				if (state != Player.STARTED) {
				} else {
					return;
				}
			}
			// While effect 0 or 1 is playing, only the same effect, effect 2 or effect 0 may cut
			// it off.
			if (currentSfx == 0 || currentSfx == 1) {
				if (currentSfx != trackIndex && trackIndex != 2 && trackIndex != 0 && players[currentSfx].getState() == Player.STARTED) {
					return;
				}
			}

			if (currentSfx >= 0) {
				stopPlayer(currentSfx);
			}

			currentSfx = trackIndex;
			try {
				if (players[trackIndex] == null) {
					ByteArrayInputStream inputStream = new ByteArrayInputStream(soundData[trackIndex]);
					players[trackIndex] = Manager.createPlayer(inputStream, "audio/midi");
				}
				// Track 14 is set to loop 30 times, with a 50 ms pause before it starts.
				if (trackIndex == 14) {
					players[trackIndex].setLoopCount(30);
					Thread.sleep(50L);
				}
				players[trackIndex].start();
				return;
			} catch (Exception e) {
			}
		}
	}

	/* Stops all currently playing music and SFX */
	private static void stopAllTracks() {
		stopPlayer(currentMusic);
		currentMusic = -1;
		stopPlayer(currentSfx);
		currentSfx = -1;
	}

	/* Stops and deallocates a specific player */
	private static void stopPlayer(int index) {
		try {
			if (players[index] == null || index < 0) {
				return;
			}
			// Deallocating and then closing releases the player, and setting the entry to null
			// lets playTrack recreate it from soundData.
			players[index].deallocate();
			players[index].close();
			players[index] = null;
			return;
		} catch (Exception e) {
		}
	}

	/* Stops all players and clears references and data */
	private static void reset() {
		currentMusic = -1;
		currentSfx = -1;
		if (players == null) {
			return;
		}
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				stopPlayer(i);
			}
		}
		players = null;
		soundData = null;
		AudioCleaner.collectGarbage();
		try {
			Thread.sleep(50L);
			return;
		} catch (Exception e) {
		}
	}

	/* Sets the players array to null */
	static void clearPlayers() {
		players = null;
	}

	public MusicPlayerThread() {
		// commandQueue is assigned before the thread starts, because run takes from it straight
		// away.
		Thread thread = new Thread(this);
		commandQueue = new Vector();
		thread.start();
	}

	/* Returns and removes the first command in the queue, waits if empty */
	private static int takeCommand() {
		int command;
		synchronized (commandQueue) {
			// Waits inside a loop, so a wake-up with the queue still empty never reaches
			// elementAt.
			while (commandQueue.isEmpty()) {
				try {
					commandQueue.wait();
				} catch (Throwable e) {
				}
			}
			command = ((Integer) commandQueue.elementAt(0)).intValue();
			commandQueue.removeElementAt(0);
		}
		return command;
	}

	/* Main loop: continuously processes commands from the queue */
	public final void run() {
		// The midlet is checked only between commands, so the loop can end only after takeCommand
		// returns.
		while (GloftMBRC.midlet != null) {
			int command = takeCommand();
			switch (command) {
				case CMD_PLAY_MUSIC:
					playTrack(pendingCommand);
					break;
				case CMD_STOP:
					stopAllTracks();
					break;
				// CMD_STOP and CMD_RELOAD both stop everything. Both play commands call playTrack,
				// which picks WAV or MIDI handling from the data, not from the command.
				case CMD_RELOAD:
					stopAllTracks();
					break;
				case CMD_PLAY_SFX:
					playTrack(pendingCommand);
					break;
				case CMD_LOAD_SOUNDS:
					loadSounds();
					break;
				case CMD_CLEANUP:
					reset();
					break;
				default:
					break;
			}
			try {
				// Pauses 70 ms between commands.
				Thread.sleep(70L);
			} catch (Exception e) {
			}
		}
	}
}
