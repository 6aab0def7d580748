package unnamed;

/**
 * Parameter type of the public TrieNode constructor.
 */
public final class TrieKeyTag {

}
