package unnamed;

/**
 * Base class of the responses built for a set of {@link ChunkCodec} commands.
 */
public abstract class RequestFactory {

    /**
     * Creates a response from a string for the given commands.
     *
     * @param t the response text
     * @param c the commands the response belongs to
     * @return a {@link SyncResponse} if the commands are {@link SyncCommand}s,
     * otherwise null
     */
    public final static RequestFactory fromString(String t, ChunkCodec[] c) {
        // The first command decides the response type for the whole batch. An empty array throws
        // ArrayIndexOutOfBoundsException.
        ChunkCodec command = c[0];
        if (command instanceof SyncCommand) {
            return new SyncResponse(t, ChunkCodec.toSyncCommands(c));
        }
        // Callers must handle null for any command type other than SyncCommand.
        return null;
    }

    /**
     * Creates a response from bytes; no byte based response is supported.
     *
     * @param t the response data
     * @param c the commands the response belongs to
     * @return always null
     */
    public final static RequestFactory fromBytes(byte[] t, ChunkCodec[] c) {
        return null;
    }

}
