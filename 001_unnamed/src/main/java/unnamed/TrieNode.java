package unnamed;

/**
 * A node in the prefix trie for token matching.
 * Children are stored in a chained hash table.
 */
public final class TrieNode {
    /**
     * Children with the same bucket are chained through next.
     */
    private char ch;                   // Character key for this node
    private int offset = -1;          // Offset in the token from which the rest is matched directly (-1 = none)
    private int tokenIndex = -1;      // Index of the token this node represents (-1 = none)
    private TrieNode next;             // Next node in the chained hash bucket
    private TrieNode[] children;      // Hash table of child nodes
    private int tableSize;            // Size of the children hash table

    private TrieNode() {
    }

    /**
     * Advances this node's state based on received character during matching.
     * <p>
     * If this node has no children, checks the received character against the
     * next expected character of its token. If this node has children, looks up
     * the child for the received character.
     *
     * @param instance the TokenCodec instance (for match index and current node)
     * @param received the character to match against
     * @return true if the character extends the current token, false if not
     */
    private boolean advance(TokenCodec instance, char received) {
        // Works in two modes: a leaf with an offset checks the token string one character at a
        // time, and a branch node looks up a child.
        boolean result = false;
        if (children == null) {
            // No children — check if received char matches the next expected char in the token
            if (offset != -1) {
                int mi = TokenCodec.getMatchIndex(instance);
                // Once the last character has matched, any further character ends the match.
                if (mi < TokenCodec.getTokens()[tokenIndex].length() - 1) {
                    // The first direct comparison starts at offset; later ones continue from
                    // matchIndex + 1.
                    int next = mi == -1 ? offset : mi + 1;
                    if (TokenCodec.getTokens()[tokenIndex].charAt(next) == received) {
                        TokenCodec.setMatchIndex(instance, next);
                        result = true;
                    }
                }
            }
        } else {
            // Branch node — look up child for the received character
            TrieNode child = findChild(received);
            if (child != null) {
                TokenCodec.setCurrent(instance, child);
                // Moving to a new node restarts the direct-match position.
                TokenCodec.setMatchIndex(instance, -1);
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds or continues a child node for the given character.
     * If no child exists for this character, creates a new node with the given
     * tokenIndex and sets up the hash table if needed.
     *
     * @param ch         character key for the child
     * @param tokenIndex token index to assign (or -1 if none)
     * @param depth      current depth in the trie (used to compute hash table size)
     * @return the child node (existing or newly created)
     */
    private TrieNode childOf(char ch, int tokenIndex, int depth) {
        TrieNode child = children == null ? null : findChild(ch);
        if (child == null) {
            child = new TrieNode();
            child.ch = ch;
            child.tokenIndex = tokenIndex;
            if (children == null) {
                // Table size by depth: 0 gives 16 (rounded to 17), 1 gives 8 (11), 2 gives 4 (5),
                // 3 or more gives 2 (3).
                int size = 16 / (1 << depth);
                if (size < 2) {
                    size = 2;
                }
                allocate(size);
            }
            putChild(ch, child);
        } else if (child.tokenIndex == -1 && tokenIndex != -1) {
            child.tokenIndex = tokenIndex;
        }
        return child;
    }

    /**
     * Marks this node with the given token and the offset at which the rest of the token continues.
     */
    private void setToken(int offset, int tokenIndex) {
        this.tokenIndex = tokenIndex;
        this.offset = offset;
    }

    /**
     * Allocates the children hash table with prime size.
     *
     * @param size desired minimum table size (will be rounded up to an odd prime)
     */
    private void allocate(int size) {
        // Forces the size to be odd before searching upward for a prime. Example: 8 becomes 9,
        // then 11.
        tableSize = size | 1;
        while (!isPrime(tableSize)) {
            tableSize += 2;
        }
        children = new TrieNode[tableSize];
    }

    /**
     * Looks up a child node by character key.
     *
     * @param ch the character to look up
     * @return the child node, or null if not found
     */
    private TrieNode findChild(char ch) {
        int bucket = slotOf(ch);
        TrieNode current = children[bucket];
        while (current != null) {
            if (current.ch == ch) {
                return current;
            }
            current = current.next;
        }
        return null;
    }

    /**
     * Inserts a child node into the hash table using chaining.
     *
     * @param ch   character key
     * @param node child node to insert
     */
    private void putChild(char ch, TrieNode node) {
        int bucket = slotOf(ch);
        // New nodes go at the head of the bucket chain.
        node.next = children[bucket];
        children[bucket] = node;
    }

    /**
     * Checks if a number is an odd prime (used for hash table size).
     *
     * @param n number to check
     * @return true if n is an odd prime
     */
    private static boolean isPrime(int n) {
        // 2 is reported as not prime; allocate only ever passes odd sizes.
        if ((n & 1) == 0) return false;
        for (int i = 3; i * i <= n; i += 2) {
            if (n % i == 0) return false;
        }
        return true;
    }

    /**
     * Computes hash table bucket index for a character.
     *
     * @param ch character to hash
     * @return index into children array
     */
    private int slotOf(char ch) {
        int slot = ch % tableSize;
        if (slot < 0) {
            slot = 0 - slot;
        }
        return slot;
    }

    /**
     * Returns the token index this node represents.
     */
    public static final int getTokenIndex(TrieNode instance) {
        return instance.tokenIndex;
    }

    /**
     * Returns the offset within the token from which the rest is matched directly.
     */
    public static final int getOffset(TrieNode instance) {
        return instance.offset;
    }

    /**
     * Advances the node state based on received character.
     */
    public static final boolean advanceNode(TrieNode node, TokenCodec instance, char received) {
        return node.advance(instance, received);
    }

    /**
     * The tag argument is ignored.
     */
    public TrieNode(TrieKeyTag tag) {
        this();
    }

    /**
     * Sets the token index and offset for this node.
     */
    public static final void setNodeToken(TrieNode node, int offset, int tokenIndex) {
        node.setToken(offset, tokenIndex);
    }

    /**
     * Returns the children hash table (null if this node has no children).
     */
    public static final TrieNode[] getChildren(TrieNode instance) {
        return instance.children;
    }

    /**
     * Finds a child node by character, or null if not found.
     */
    public static final TrieNode findChildOf(TrieNode node, char ch) {
        return node.findChild(ch);
    }

    /**
     * Creates or retrieves a child for the given character.
     */
    public static final TrieNode childOfNode(TrieNode node, char ch, int tokenIndex, int depth) {
        return node.childOf(ch, tokenIndex, depth);
    }
}
