package unnamed;

public class ChunkCodec {

	/**
	 * Picks the encoder from the type of the first element, so inputs must not be empty. Returns
	 * null for any type other than SyncCommand.
	 */
	public static final byte[] encode(ChunkCodec inputs[], short cursor) {

		if (inputs[0] instanceof SyncCommand) {
			return SyncCommand.encode(toSyncCommands(inputs),cursor);
		}

		return null;
	}

	/** Copies a ChunkCodec[] that merely holds SyncCommands into a SyncCommand[]. */
	static final SyncCommand[] toSyncCommands(ChunkCodec inputs[]) {
		SyncCommand[] commands = new SyncCommand[inputs.length];
		System.arraycopy(inputs, 0, commands, 0, inputs.length);
		return commands;
	}

}
