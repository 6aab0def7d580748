/*
 * Looks up localised strings by numeric index from the bundled resource /im.lng and substitutes
 * %1, %2 and so on with the given arguments. The first lookup loads a whole table through
 * loadStrings. Indexes below 1000 come from a main table, and indexes from 1000 up come from an
 * extra table that is chosen by matching langCode, as set by setLanguage, and reloaded when that
 * code changes. Both tables are read through one shared static stream that is rewound or reopened
 * between passes. Missing entries and read failures give "NoLang".
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// internationalization — localized string lookup by locale
public final class LocaleStrings
{
    private LocaleStrings() {}

    /**
     * Only the first occurrence is replaced; for example, replace("a%1b%1", "%1", "x") gives
     * "axb%1".
     */
    public static final String replace(String text, String target, String replacement)
    {
      int i = text.indexOf(target);
      if (i >= 0) {
        return text.substring(0, i) + replacement + text.substring(i + target.length());
      }
      return text;
    }

    /**
     * args[0] fills %1, args[1] fills %2 and so on, each only at its first occurrence; null args
     * leaves the text unchanged.
     */
    private static String replaceArgs(String text, String[] args) {
        if(args != null)
        {
            for(int i = 0; i < args.length; i++)
            {
                text = replace(text, (new StringBuffer()).append("%").append(i + 1).toString(), args[i]);
            }
        }
        return text;
    }

    /**
     * Normalises the platform locale to lower case with underscores and remaps three codes, then
     * returns an exact match in langNames, or else the last entry sharing its first two letters,
     * or else 0. For example, "fr-CA" becomes "fr_ca" and, without an exact entry, matches the
     * last name beginning with "fr".
     */
    private static int detectLangIndex()
    {
        String s = System.getProperty("microedition.locale");
        if(s != null && s.length() >= 2)
        {
            s = s.replace('-', '_').toLowerCase();
            if(s.equals("ae"))
            {
                s = "en";
            } else
            if(s.equals("cf"))
            {
                s = "fr";
            } else
            if(s.equals("xl"))
            {
                s = "es";
            }
            int j = 0;
            for(int k = 0; k < langNames.length; k++)
            {
                String name = langNames[k].toLowerCase();
                if(name.equals(s))
                {
                    return k;
                }
                if(name.startsWith(s.substring(0, 2)))
                {
                    j = k;
                }
            }

            return j;
        } else
        {
            // A missing locale, or one shorter than two characters, selects language 0.
            return 0;
        }
    }

    // rewinds the stream when possible, otherwise closes and drops it
    private static void closeStream()
    {
        if(stream != null)
        {
            try
            {
                if(stream.markSupported())
                {
                    try
                    {
                        stream.reset();
                        return;
                    }
                    catch(IOException ioexception) { }
                }
                stream.close();
            }
            catch(IOException ioexception) { }
            stream = null;
        }
    }

    /**
     * An id of -2 fills the whole main table and an aid of -2 fills the whole extra table; an id
     * of -1 takes the extra-table branch; any other id or aid returns just that string. The tables
     * hold at most 120 and 103 entries.
     */
    private static String loadStrings(int id, int aid) {
        String rv = "NoLang";
        if (id == -2) {
            strings = new String[120];
        }
        if (aid == -2) {
            extraStrings = new String[103];
        }
        try {
            if (stream == null) {
                InputStream is = langNames.getClass().getResourceAsStream("/im.lng");
                stream = new DataInputStream(is);
            }
            if (stream != null) {
                byte blockCount = 0;
                byte languageCount = 0;

                stream.readByte();
                blockCount = stream.readByte();
                languageCount = stream.readByte();
                // The header is one byte, then the block count and language count; cursor tracks
                // the absolute position so that later skips can be made relative.
                int cursor = 0 + 3;
                if (langIndex >= languageCount) {
                    return null;
                }
                int jumpAmt=0;
                int[] offsets;

                // Reads langIndex+1 ints, and the last one read is the absolute offset of this
                // language's block table.
                for (int li=0; li <= langIndex; ++li) {
                    jumpAmt = stream.readInt();
                    cursor += 4;
                }

                offsets = new int[blockCount];
                stream.skip(jumpAmt - cursor);

                for (int offsetPos = 0; offsetPos < blockCount; ++offsetPos) {
                    offsets[offsetPos] = stream.readInt();
                }
                // After the offset table is read, the stream is rewound or reopened, so each
                // block's absolute offset can be skipped to from the start.
                closeStream();
                int strcount = 0;
                for (int langoff = 0; langoff < blockCount; langoff++) {
                    if (stream == null) {
                        InputStream i = langNames.getClass().getResourceAsStream("/im.lng");
                        stream = new DataInputStream(i);
                    }

                    stream.skip((long) offsets[langoff]);
                    cursor = offsets[langoff];
                    int langSize = stream.readByte();

                    int langsizeLen = stream.readInt();
                    cursor += 1 + 4;
                    int[] uiOffsets = new int[langSize];

                    for (int coffs = 0; coffs < langSize; coffs++) {
                        uiOffsets[coffs] = stream.readInt();
                        cursor += 4;
                    }

                    // strcount is not reset per block, so the blocks' strings are stored one after
                    // another in a single table.
                    if (id != -1) {
                        stream.skip(langsizeLen - cursor);
                        short len = stream.readShort();
                        for (int stringIndex = 0; stringIndex < len; stringIndex++) {
                            String str = stream.readUTF();
                            if (id == -2) {
                                strings[strcount] = str;
                                strcount++;
                            } else if (id == stringIndex) {
                                return str;
                            }
                        }
                    } else {
                        // seek the block named after the current language code
                        for (int j = 0; j < langSize; j++) {
                            // Each candidate block starts with a length byte and a language code;
                            // the loop stops at the one equal to langCode, otherwise it reads from
                            // wherever the last candidate ended.
                            stream.skip((long) (uiOffsets[j] - cursor));
                            cursor = uiOffsets[j];
                            int langLen = stream.readByte();
                            byte[] langBuffer = new byte[langLen];
                            cursor++;
                            int cnt = stream.read(langBuffer, 0, langLen);
                            cursor += cnt;
                            if (langCode.equals(new String(langBuffer))) {
                                break;
                            }
                        }
                        short len = stream.readShort();
                        for (int stringIndex = 0; stringIndex < len; stringIndex++) {
                            String str = stream.readUTF();
                            if (aid == -2) {
                                extraStrings[strcount] = str;
                                strcount++;
                            } else if (aid == stringIndex) {
                                return str;
                            }
                        }
                    }
                    closeStream();
                }
            }
        } catch (Exception ex) {
        } finally {
            // Runs on return and on error alike; any exception leaves the partly filled table in
            // place, so its unread entries give "NoLang".
            closeStream();
        }
        return rv;
    }

    public static final void setLanguage(String lang, String region, int fallback)
    {
        langCode = lang;
    }

    public static final synchronized String get( int idx )
    {
        return getFormatted(idx, null);
    }

    public static final synchronized String getFormatted( int index, String[] args )
    {
        String text = null;
        if (index >= 1000) {
            // The extra table is reloaded when langCode differs from the code it was last loaded
            // for.
            if (extraStrings == null || langCode != loadedLangCode) {
                loadedLangCode = langCode;
                loadStrings(-1, -2);
            }
            text = extraStrings[index - 1000];
        } else {
            if (strings == null) {
                loadStrings(-2, -1);
            }
            text = strings[index];
        }

        String result;
        if (text != null) {
            result = LocaleStrings.replaceArgs(text, args);
        } else {
            result = "NoLang";
        }
        return result;
    }

    /**
     * Must stay above langIndex, because static initialisers run in order and detectLangIndex
     * reads langNames.
     */
    private static String[] langNames = TextUtil.split("dk_DK", ',', false);
    private static final int langIndex = LocaleStrings.detectLangIndex();
    private static DataInputStream stream = null;
    private static String langCode;
    private static String loadedLangCode;
    private static String[] strings = null;
    private static String[] extraStrings = null;
}
