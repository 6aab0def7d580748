package unnamed;

public class ChunkCodec {

	/**
	 * Picks the encoder from the type of the first element, so inputs must not be empty. Returns
	 * null for any type other than SyncCommand.
	 */
	public static final byte[] encode(ChunkCodec inputs[], short cursor) {

		if (inputs[0] instanceof SyncCommand) {
			return SyncCommand.encode((SyncCommand[]) inputs,cursor);
		}

		return null;
	}

}
