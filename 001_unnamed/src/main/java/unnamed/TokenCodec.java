package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Compresses commonly-used strings (XML tags, OzMail protocol tokens)
 * into short 2-byte token IDs via a trie-based lookup. Unknown text
 * is passed through as raw UTF-8.
 */
public final class TokenCodec {

    // Token dictionary — each entry maps a 2-byte ID to a string fragment
    private static final String[] TOKENS = {
        "userid\">", // 0
        "user", // 1
        "type", // 2
        "true", // 3
        "text\">", // 4
        "term", // 5
        "subject", // 6
        "status\">", // 7
        "service", // 8
        "oz+xml</Type></Meta><Item><Target><LocURI>./", // 9
        "oz+xml</Type></Meta><Item><Source><LocURI>./", // 10
        "offset", // 11
        "notification", // 12
        "name\">", // 13
        "message/rfc822", // 14
        "maxsize", // 15
        "maxSize", // 16
        "function", // 17
        "from", // 18
        "false", // 19
        "email\">", // 20
        "devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>", // 21
        "devinf+xml</Type><Data><DevInf xmlns=\"syncml:devinf\"><SwV>", // 22
        "d></Filter><", // 23
        "category", // 24
        "available\">", // 25
        "attachment", // 26
        "absolute", // 27
        "\">user", // 28
        "\">devid", // 29
        "\"><MimeType>", // 30
        "\"/></To><Date>", // 31
        "\"/></To></Header", // 32
        "\"/></Mailbox", // 33
        "\"/></Content></", // 34
        "\"/><", // 35
        "\" totalsize=\"", // 36
        "\" size=\"", // 37
        "\" offset=\"", // 38
        "\" name=\"", // 39
        "\" ended=\"true", // 40
        "\" downloadable=\"true", // 41
        "View/", // 42
        "View", // 43
        "Upgrade><", // 44
        "TargetParent", // 45
        "Status", // 46
        "SoftwareUpgrade", // 47
        "Results", // 48
        "Replace", // 49
        "Ref><Item/></", // 50
        "PropParam name=\"", // 51
        "Profile", // 52
        "Profile category=\"notification\"><ProfileEntry id=\"", // 53
        "Page\">", // 54
        "PageSize\">", // 55
        "Mode\">", // 56
        "Message", // 57
        "MailboxView/", // 58
        "Mailbox><MailboxName Type=\"user\">", // 59
        "Mailbox><MailboxName Type=\"service\">", // 60
        "MSISDN:", // 61
        "LocName>", // 62
        "Item><Source", // 63
        "Filter><Record><Item", // 64
        "Filter", // 65
        "Entry><", // 66
        "Entry id=\"", // 67
        "Displaysize", // 68
        "Delete", // 69
        "Cred", // 70
        "Account", // 71
        "><To count=\"", // 72
        "><Text>", // 73
        "><Source><LocURI>", // 74
        "><Recipient address=\"", // 75
        "><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-", // 76
        "><LocURI>./MailboxView/", // 77
        "><Header><Subject>", // 78
        "><Header seen=\"", // 79
        "><Get", // 80
        "><Field><Item", // 81
        "><Data><OzMail xmlns=\"syncml:ozmail\"><", // 82
        "><Data>210", // 83
        "><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic</Type></Meta><Data>", // 84
        "><Content><ContentData currentsize=\"", // 85
        "><CmdID>", // 86
        "></SyncBody></SyncML>", // 87
        "></OzMail></Data></Item><", // 88
        "></Message></OzMail></Data></Item><Item><Source><LocURI>./MessageView/", // 89
        "></Item></Get", // 90
        "></Item></Delete><Get", // 91
        "></Header><Content><ContentData currentsize=\"", // 92
        "=\"user\"><", // 93
        "=\"term\"><", // 94
        "=\"devid\"><", // 95
        "<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>OzMail/A</VerProto><SessionID>", // 96
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>", // 97
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", // 98
        "</Url></Upgrade", // 99
        "</Text><Url>", // 100
        "</SwV></DevInf></Data></Meta></Item></Status><", // 101
        "</Subject><From address=\"", // 102
        "</Size></Header><Attachment id=\"", // 103
        "</Size", // 104
        "</SessionID><MsgID>", // 105
        "</Recipient></To><Date>", // 106
        "</PropParam", // 107
        "</Next></Anchor></Meta></Item><Item", // 108
        "</MsgRef><CmdRef>", // 109
        "</MsgRef><Cmd>SyncHdr</Cmd><Data>200</Data></Status><", // 110
        "</MsgRef><Cmd>SyncHdr</Cmd><Data>", // 111
        "</MsgID><Target><LocURI>/email/", // 112
        "</MsgID><Target><LocURI/></Target><Source><LocURI>/email/", // 113
        "</MsgID><Target><LocURI", // 114
        "</MsgID", // 115
        "</MimeType><Encoding>none</Encoding></Attachment", // 116
        "</MimeType><Encoding>base64</Encoding></Attachment", // 117
        "</MailboxName><Properties function=\"", // 118
        "</LocURI></Source><Data><OzMail xmlns=\"syncml:ozmail\"><", // 119
        "</LocURI></Source></SyncHdr><SyncBody><Status><CmdID>", // 120
        "</LocURI><", // 121
        "</LocName></Target", // 122
        "</From><To", // 123
        "</From><To count=\"1\"><Recipient address=\"", // 124
        "</From", // 125
        "</DevID></Devinf></Data></Meta></SyncHdr><SyncBody><", // 126
        "</Date><Size>", // 127
        "</Date></Header><Attachment id=\"", // 128
        "</Date></Header", // 129
        "</Date", // 130
        "</Data><Item><Meta><Anchor xmlns=\"syncml:metinf\"><Next xmlns=\"syncml:metinf\">", // 131
        "</Data></", // 132
        "</ContentData></Content", // 133
        "</CmdRef><TargetRef>./MailboxView/", // 134
        "</CmdRef><Data>200</Data></Status", // 135
        "</CmdRef", // 136
        "</CmdID><MsgRef>", // 137
        "</CmdID", // 138
        "205</Data><Item", // 139
        "/Target><Source/></SyncHdr><SyncBody><Status", // 140
        "/Target></Item></Get", // 141
        "/Target", // 142
        "/Source", // 143
        "/Recor", // 144
        "/Put", // 145
        "/Fiel", // 146
        "/><Date>", // 147
        " seen=\"true\"", // 148
        " seen=\"false\"", // 149
        " attachment=\"true\"><Header><Subject>" // 150
    };

    /**
     * Trie walk state shared by encode, matchedToken and TrieNode.advance; one instance must not
     * encode from two threads at once.
     */
    private final TrieNode root;
    private TrieNode current;
    /**
     * Position within the current token's string when a leaf node compares characters directly; -1
     * until the first such character.
     */
    private int matchIndex = -1;

    /**
     * Builds the token trie on construction.
     */
    public TokenCodec() {
        // The trie depends on the order of TOKENS, because each token is only compared with the
        // one after it.
        root = buildTrie();
        current = root;
    }

    /**
     * Encodes text into compressed byte array. Known tokens are
     * replaced with 2-byte codes, and remaining text is stored
     * as UTF-8 behind a 2-byte prefix of its length plus 1000. Falls back
     * to raw segments only if encoding fails.
     *
     * @param text   the text to encode
     * @param offset number of leading bytes to reserve in the output
     * @return compressed byte array
     */
    public final byte[] encode(String text, int offset) {
        Runtime.getRuntime().freeMemory();
        char[] chars = text.toCharArray();
        int length = chars.length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        boolean eof = false;
        char[] buffer = new char[length];
        int bufPos = 0;
        int bestToken = -1;
        int matchDepth = 0;
        int pos = 0;
        int rewind = 0;
        try {
            if (offset > 0) {
                bos.write(new byte[offset]);
            }
            // Two header bytes 1, 2; decode skips them without checking their values.
            dos.writeByte(1);
            dos.writeByte(2);
            char ch = '\0';
            // Runs one extra pass with pos == length so a token still being matched at the end of
            // text gets emitted.
            while (pos <= length) {
                eof = pos == length;
                if (!eof) {
                    ch = chars[pos];
                }
                // Greedy walk: remember the longest complete token seen so far and keep going
                // while the trie accepts characters.
                if (!eof && matches(ch)) {
                    int ti = matchedToken();
                    if (ti != -1) {
                        bestToken = ti;
                    }
                    buffer[bufPos++] = ch;
                    matchDepth++;
                    pos++;
                } else {
                    if (bestToken != -1) {
                        // Drop the characters consumed by the trie walk; what is left in the
                        // buffer is raw text that came before the token.
                        bufPos -= matchDepth;
                        // Rewind to just past the best token. Example: 7 characters walked, best
                        // token length 4, so pos moves back 3 and those 3 are scanned again.
                        pos -= matchDepth - TOKENS[bestToken].length();
                        // Raw text is flushed before the token code so decode restores the
                        // original order.
                        if (bufPos > 0) {
                            // Raw lengths are offset by 1000 so decode can tell them from token
                            // codes (0..150). A non-empty segment is always at least 1001.
                            writeRaw(dos, String.valueOf(buffer, 0, bufPos));
                            bufPos = 0;
                        }
                        dos.writeShort((short) bestToken);
                        bestToken = -1;
                    } else if (!eof) {
                        // No walk in progress: the character is plain text.
                        if (matchDepth == 0) {
                            buffer[bufPos++] = ch;
                        } else if (matchDepth > 1) {
                            pos -= matchDepth - 1;
                            bufPos -= matchDepth - 1;
                        }
                    }
                    current = root;
                    matchIndex = -1;
                    // After a failed or finished walk pos is not advanced, so the character that
                    // stopped the walk is tried again from the root.
                    if (matchDepth > 0) {
                        matchDepth = 0;
                    } else {
                        pos++;
                    }
                }
            }
            // Whatever text is left after the last token becomes a final raw segment.
            if (bufPos > 0) {
                writeRaw(dos, String.valueOf(buffer, 0, bufPos));
            }
        } catch (Exception e) {
            // Fallback: the whole text as raw segments
            try {
                // Discard the partial output and start again with the reserved offset bytes, the
                // header and the raw text.
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);
                if (offset > 0) {
                    bos.write(new byte[offset]);
                }
                dos.writeByte(1);
                dos.writeByte(2);
                writeRaw(dos, text);
            } catch (IOException e2) {
            }
        } finally {
            // Always leave the trie at the root so the next encode starts clean.
            current = root;
            matchIndex = -1;
        }
        return bos.toByteArray();
    }

    /**
     * Decodes a compressed byte array back to text. Reverses the encoding
     * by expanding 2-byte token codes back to full strings and
     * decoding raw text segments from their length-prefixed UTF-8 form.
     *
     * @param data compressed byte array (starts with 1, 2 header bytes)
     * @return decoded text
     */
    public final String decode(byte[] data) {
        StringBuffer buf = new StringBuffer();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte(); // skip first marker byte
            dis.readByte(); // skip second marker byte
            while (true) {
                short code = dis.readShort();
                // Values above 1000 are raw segment lengths; anything else is used as an index
                // into TOKENS.
                if (code > 1000) {
                    // Length-prefixed raw UTF-8 segment
                    byte[] seg = new byte[code - 1000];
                    dis.readFully(seg);
                    buf.append(TextUtil.decodeUtf8(seg, 0, seg.length));
                } else {
                    // Dictionary token code — expand to full string
                    buf.append(TOKENS[code]);
                }
            }
        } catch (EOFException eof) {
        } catch (Exception e) {
        }
        return buf.toString();
    }

    /**
     * Writes text as one or more raw segments, each short enough for its length prefix.
     */
    private static void writeRaw(DataOutputStream dos, String s) throws IOException {
        int start = 0;
        while (start < s.length()) {
            // At most 3 UTF-8 bytes per char keeps each segment below the prefix limit
            int end = Math.min(s.length(), start + 10000);
            char last = s.charAt(end - 1);
            if (end < s.length() && last >= 0xD800 && last <= 0xDBFF) {
                end--;
            }
            byte[] data = s.substring(start, end).getBytes("UTF-8");
            dos.writeShort(data.length + 1000);
            dos.write(data);
            start = end;
        }
    }

    /**
     * Returns the token index that matches at the current trie position,
     * or -1 if no complete token is at the current position.
     * A token matches only if we're at the end of the token's character sequence.
     */
    private int matchedToken() {
        // A node whose token ends exactly there (offset -1) matches at once. A node that compares
        // the rest directly matches only once matchIndex reaches the token's last character.
        return TrieNode.getTokenIndex(current) != -1 && (TrieNode.getOffset(current) == -1 ||
                (matchIndex == TOKENS[TrieNode.getTokenIndex(current)].length() - 1)) ? TrieNode.getTokenIndex(current) : -1;
    }

    /**
     * Advances the trie by one character. Returns true if the character
     * continues a known token path, false to indicate a match end.
     */
    private boolean matches(char ch) {
        return TrieNode.advanceNode(current, this, ch);
    }

    /**
     * Builds the prefix trie by inserting each token character-by-character.
     * Once a token's path no longer overlaps its neighbours, the node is marked
     * with the token index and the offset from which the rest of the token
     * is matched directly against its string.
     */
    private TrieNode buildTrie() {
        TrieNode rootNode = new TrieNode(null);
        int count = TOKENS.length;
        for (int i = 0; i < count; i++) {
            String token = TOKENS[i];
            // The following token decides where this token's path diverges
            String next = i == count - 1 ? null : TOKENS[i + 1];
            int tokenLen = token.length();
            int nextLen = next == null ? -1 : next.length();
            boolean storeChars = false;
            TrieNode node = rootNode;
            for (int j = 0; j < tokenLen; j++) {
                char ch = token.charAt(j);
                if (storeChars) {
                    // Path has diverged: the remaining characters are
                    // matched against the token string from this offset
                    TrieNode.setNodeToken(node, j, i);
                    break;
                }
                // Check if next token shares this char at this position
                if (next == null || j >= nextLen || next.charAt(j) != ch) {
                    // Also check if node already has a child for this char
                    storeChars = TrieNode.getChildren(node) == null ||
                            TrieNode.findChildOf(node, ch) == null;
                }
                // The node of the token's last character gets the token index
                node = TrieNode.childOfNode(node, ch,
                        j < tokenLen - 1 ? -1 : i, j);
            }
        }
        return rootNode;
    }

    public static final int getMatchIndex(TokenCodec instance) {
        return instance.matchIndex;
    }

    /**
     * Returns the token ID table (index into array = code).
     */
    public static final String[] getTokens() {
        return TOKENS;
    }

    public static final int setMatchIndex(TokenCodec instance, int idx) {
        instance.matchIndex = idx;
        return idx;
    }

    public static final TrieNode setCurrent(TokenCodec instance, TrieNode node) {
        instance.current = node;
        return node;
    }
}
