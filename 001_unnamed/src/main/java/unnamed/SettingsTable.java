/*
 * Holds fixed tables of protocol names and codes, plus per-instance setting values that
 * applySetting fills by numeric code. Each code range maps to one array, and the code minus the
 * start of its range is the slot. String settings given as an index are looked up in the matching
 * name table. indexOfName finds a name's position in such a table, and newEntry builds a
 * SettingsEntry from a code, a name and a parameter.
 */
package unnamed;

public final class SettingsTable {
    // Status codes
    public static final short[] CODES      = { 400, 401, 403, 405, 406, 407, 500, 501, 502, 503, 504, 505, 205 };
    // Values paired by index with CODES
    public static final short[] CODE_PARAMS = {
            15,   1010, 16,   17,   43,
            1010, 18,   14,   19,   19,
            19,   20,   17
    };
    // Property names
    public static final String[] NAMES = {
            "all", "type",  "function", "read", "write",
            "delete", "rename", "unread",   "total"
    };
    // Values for modeValues[0]
    public static final String[] MODES = { "absolute", "relative" };
    // Values for modeValues[1]
    public static final String[] DIRECTIONS = { "next", "previous" };
    // Mailbox types
    public static final String[] OWNERS = { "system", "user" };
    // Mailbox folder names
    public static final String[] FOLDERS = { "inbox", "outbox", "spam", "sent", "draft", "trash", "other" };
    /**
     * The four property names NAMES[3] to NAMES[6]: read, write, delete and rename.
     */
    public static final String[] ANSWER     = { NAMES[3],  NAMES[4],   NAMES[5],  NAMES[6]   };
    public static final String[] TERMS   = { "term", "notification", "devid", "user" };
    public static final String[] OPTIONS     = { "all",    "off",   "custom"  };
    public static final String[] STATUS_NAMES = { "status" };
    public static final String[] ACCEPTED = { "accepted" };
    public static final String[] REPLIES = { "answer" };
    /**
     * Instance defaults: in each flag array only slot 0 starts true, the integers start at -1, and
     * modeValues starts as absolute and next.
     */
    public boolean[] flagsA = {true, false, false};
    public boolean[] flagsB = {true, false, false, false, false, false, false, false, false};
    public boolean[] flagsC = {true, false, false, false, false, false, false, false, false};
    public int[] intPair = {-1, -1};
    public String[] modeValues = {MODES[0], DIRECTIONS[0]};
    public String[] textValues = {""};
    public int[] sizeValues = {-1};
    public int[] offsetValues = {-1};
    public boolean[] flagsD = {true, false, false, false, false, false, false, false, false};
    public String[] termValues = {TERMS[0]};
    public String[] optionValues = {OPTIONS[0]};
    public String[] acceptedValues = {ACCEPTED[0]};

    // Returns the index of name in names, or -1 if name is empty or absent
    public static final short indexOfName(String[] names, String name) {
        if (TextUtil.isEmpty(name)) {
            return -1;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return (short) i;
            }
        }
        return -1;
    }

    // Stores a setting by code; codes outside the known ranges are ignored
    public final void applySetting(short code, boolean flag, int value, String text) {
        // Negative codes, and codes in the gaps 12-99, 214-299 and from 302 up, leave every value
        // unchanged.
        if (code < 0) {
            return;
        }
        try {
            if (code < 100) {
                // Codes 0-2 map to flagsA and codes 3-11 to flagsB; for example, code 5 sets
                // flagsB[2].
                if (code < 3) {
                    flagsA[code] = flag;
                    return;
                }
                if (code < 12) {
                    flagsB[code - 3] = flag;
                    return;
                }
            } else if (code < 200) {
                // Codes 100-108 go to flagsC; only codes 109 and 110 have slots in intPair.
                if (code < 109) {
                    flagsC[code - 100] = flag;
                    return;
                }
                if (code < 200) {
                    intPair[code - 109] = value;
                    return;
                }
            } else if (code < 300) {
                if (code < 202) {
                    // Codes 200 and 201 take value as an index: code 200 with value 1 stores
                    // "relative" in modeValues[0], and code 201 with value 1 stores "previous" in
                    // modeValues[1]. An out-of-range value throws, the catch absorbs the
                    // exception, and the old string stays.
                    if (code == 200) {
                        modeValues[code - 200] = MODES[value];
                        return;
                    }
                    if (code == 201) {
                        modeValues[code - 200] = DIRECTIONS[value];
                        return;
                    }
                } else if (code < 203) {
                    // Code 202 stores text; codes 203 and 204 store value as the size and the
                    // offset.
                    textValues[code - 202] = text;
                    return;
                } else if (code < 205) {
                    if (code < 204) {
                        sizeValues[code - 203] = (int) value;
                    } else {
                        offsetValues[code - 204] = (int) value;
                    }
                    return;
                } else if (code < 214) {
                    // Codes 205-213 map to the nine flagsD slots.
                    flagsD[code - 205] = flag;
                    return;
                }
            } else if (code < 302) {
                // Code 300 stores TERMS[value] in termValues[0]; for example, value 1 gives
                // "notification".
                this.termValues[code - 300] = TERMS[value];
            }
        } catch (Exception ex) {
            return;
        }
    }

    public final SettingsEntry newEntry(short entryCode, String entryName, short entryParam) {
        // An anonymous subclass whose initializer copies the three arguments into the entry's
        // fields.
        return new SettingsEntry() {
            {
                this.id = entryCode;
                this.name = entryName;
                code = entryParam;
            }
        };
    }

    /** A command's entry: its type, its CmdID and the status recorded for it. */
    public static class SettingsEntry {
        public short id;
        public String name;
        public short code;
    }

}
