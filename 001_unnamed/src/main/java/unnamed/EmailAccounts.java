/*
 * Keeps the mail client's account list and global settings in a record store, and also offers
 * shared helpers for themes, sound, MD5 hashing, date text and text wrapping. loadAccounts must
 * run before anything that reads accounts, accountTable or globalConfig, since it sets up all
 * three. It builds the provider table from application properties, then compares the stored schema
 * version with the application's. Depending on the result it keeps the stored records, upgrades
 * them, or wipes storage. Each account is a 25-slot String array stored under the key "ACCT-" plus
 * its list position. Global settings are a 17-slot array; setters only mark it dirty, and nothing
 * is saved until flushGlobalConfig writes it back.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class EmailAccounts {

    /**
     * Provider keys indexed by provider number; selectProvider passes the entry at the current
     * provider to the language and skin setup.
     */
    public static final String[] providerNames = {
        "AOL", "Hotmail", "YMail", "OZ", "SBCYahoo", "AIM", "bellsouth"
    };
    /**
     * Suffixes appended to "email" to form the application property names that loadAccounts reads;
     * each found property becomes one provider row.
     */
    public static final String[] ALIASES = {
        "Hotmail"
    };
    /**
     * Suffix table read by getDomainSuffix, indexed by position, with empty strings where no
     * suffix applies.
     */
    public static final String[] domainSuffixes = {
        "", "", "", "", "", "", "@bellsouth.net", "", "@rogers.com", "", "", "@gmail.com"
    };
    public static final String[] HOTMAIL_DOMAINS = {
        "@hotmail.com", "@msn.com", "@live.com"
    };
    public static final String[] SBC_DOMAINS = {
        "@sbcglobal.net"
    };
    /**
     * Type code taken from field 8 of the first provider row during loadAccounts.
     */
    private static short firstAccountType;
    /**
     * Set whenever globalConfig changes in memory; flushGlobalConfig clears it only after a
     * successful write.
     */
    private static boolean dirty = false;
    /**
     * Seventeen settings strings: slot 0 holds the current account index, slot 11 a bitmask used
     * by setFlagBit, and slot 15 the random seed that prefixes every password scrambling key.
     */
    private static String[] globalConfig;
    private static PersistentStore store;
    /**
     * Provider rows split from application properties: field 1 is the login key, field 7 "1"
     * allows saving passwords, field 8 is the numeric type code, and field 13 is the alias.
     */
    private static String[][] accountTable;
    /**
     * Live account arrays; an array's position is also the numeric suffix of its record key, so
     * positions and keys must change together.
     */
    private static Vector accounts;
    public static String clientId;
    public static String appLabel;
    /**
     * Maps each provider row's field 1 to its field 13, or to field 1 itself when field 13 is
     * empty.
     */
    public static Hashtable accountsByLogin;
    private static Player player = null;
    private static Vector listeners = null;
    /**
     * Provider last applied by selectProvider; it starts at -1 so the first call with any index
     * other than -1 applies fully.
     */
    private static int currentProvider = -1;
    private static final int[] skinColorsA = {
        36830, 20098, 16777215
    };
    private static final int[] skinColorsB = {
        36830, 20098, 16777215
    };
    private static final int[] skinColorsC = {
        16771975, 16744192, 0
    };
    private static final int[] accentColorsA = {
        11522029, 16777215
    };
    private static final int[] accentColorsB = {
        12636125, 16777215
    };
    private static final int[] accentColorsC = {
        208060637, 16777215
    };
    private static final String[] resourceDirs = {
        "db", "wm", "icons", "anim", "notif", "db_tab"
    };
    private static final String[] resourceNames = {
        "app", "about", "dlg", "icons", "op_logo", "bg", "ud", "sfk_bg", "sfk_option_key", "rsa_logo", "tab", "popup_menu", "cb_rb", "add_account", "case_sensitive", "tips_icon", "tips_text", "tips_prog", "newmail", "op_logo_about", "op_logo"
    };
    /**
     * Each inner array is read in triples of note, duration in milliseconds and volume, as
     * Manager.playTone expects.
     */
    private static final int[][] toneSequences = {
        {
            55, 350, 75
        }
    };
    private static String[] monthNames = null;
    private static String[] dayNames = null;

    static {
        // Store names, reserved record keys and colour tables that nothing else reads
        String[] storeNames = {"OZEMAIL-SPECIAL-FILE-USER-DATA", "LD@((%##!#!#_Sent", "ACCT-", "HTTPCOOKIES"};
        String[] reservedKeys = {"!@$234*@_DRAFTS_FOLDER", "!@$234*@_GLOBAL_SENT_LIST", "!@$234*@_GLOBAL_CONF",
                "!@$234*@_MISC_TRANSPORT"};
        boolean[] reservedFlags = {false, false, true, false};
        int[] skinColorsD = {3381708, 3044168, 16777215};
        int[][] skinColorSets = {skinColorsA, skinColorsB, skinColorsC};
        int[] accentColorsD = {12698049, 16777215};
        int[][] accentColorSets = {accentColorsA, accentColorsB, accentColorsC};
    }

    /**
     * Registers the resource directory and file name lists with TextUtil under the "email" key,
     * then registers one skin entry.
     */
    public static final void applyDefaults() {
        TextUtil.putIcons("email", true, resourceDirs);
        TextUtil.putIcons("email", false, resourceNames);
        TextUtil.registerSkin("email", 1, "OZ");
    }

    /**
     * Loading runs in three stages: build the provider table from properties, decide whether
     * stored data is current, needs an upgrade, or must be wiped, and then read the account
     * records. It returns true on every path that completes.
     */
    public static final synchronized boolean loadAccounts() {
        // The application's expected schema version; when the property is missing it falls back to
        // "0", which can never match and so forces a reset.
        String rmsVersion = TextUtil.getAppPropertyOr("RMSVersion", "0");
        store = new PersistentStore("ACCT-", -1, -1, false, "!@$234*@_GLOBAL_CONF");
        Vector accountRows = new Vector(ALIASES.length);
        accountsByLogin = new Hashtable();
        String value;
        // The loop stops at the first missing property, so providers after a gap are never read.
        for (int idx = 0; idx < ALIASES.length
                && (value = TextUtil.getAppPropertyOr(new StringBuffer().append("email").append(ALIASES[idx]).toString(), null)) != null; idx++) {
            String[] fields;
            // An empty alias in field 13 falls back to the login key in field 1, so getLoginAlias
            // always finds a value for a known key.
            if ((fields = TextUtil.splitSemicolon(value))[13] == null || fields[13].equals("")) {
                fields[13] = fields[1];
            }
            accountsByLogin.put(fields[1], fields[13]);
            accountRows.addElement(fields);
        }
        accountTable = new String[accountRows.size()][];
        accountRows.copyInto(accountTable);
        // Requires at least one provider row, because it reads row 0 directly.
        firstAccountType = (short) Integer.parseInt(accountTable[0][8]);
        short parsedVersion = -1;
        try {
            parsedVersion = Short.parseShort(rmsVersion);
        } catch (NumberFormatException ignored) {
        }
        // Drops any list left from an earlier load before building a new one, so calling this
        // again does not duplicate accounts.
        if (accounts != null) {
            accounts.removeAllElements();
            accounts = null;
            System.gc();
        }
        accounts = new Vector();
        globalConfig = store.getStrings("GLOBALCONF");
        int rmsStatus;
        // Status 1 means upgrade the stored data, 0 means it is current, and 2 means wipe; see
        // checkRmsVersion.
        if ((rmsStatus = checkRmsVersion(parsedVersion, store.getStrings("RMSVersion"))) == 1) {
            // Upgrade runs before the validity check below, so a stored configuration shorter than
            // 17 slots is widened to 17 and passes that check.
            upgradeGlobalConfig();
            PersistentStore oldStore = new PersistentStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false);
            oldStore.deleteStore();
        }
        int invalid;
        if ((invalid = (
                globalConfig == null || globalConfig.length != 17) ? 1 : 0) == 0 && rmsStatus != 2 && isSupported()) {
            int failed = 0;
            String[] acct;
            // Reads ACCT-0, ACCT-1 and so on until a key is missing or empty, which is why
            // deleteAccount keeps the keys contiguous.
            for (int idx = 0; (acct = store.getStrings(new StringBuffer().append("ACCT-").append(idx).toString())) != null && acct.length > 0; idx++) {
                try {
                    String[] converted;
                    int accountType;
                    // Fields 1 to 3 are always refreshed from the current provider template, so
                    // stored copies of those fields never win over application properties.
                    converted = getProviderTemplate(accountType = Integer.parseInt(acct[0]));
                    acct[2] = converted[1];
                    acct[3] = converted[2];
                    acct[1] = converted[0];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
                    // A malformed record wipes all storage and ends the scan; resetStorage also
                    // empties accounts, so records loaded before this one are discarded too.
                    resetStorage(rmsVersion);
                    failed = 1;
                    break;
                }
                // Upgraded records grow to 25 slots, and slots 19 to 24 get their defaults; the
                // slots they already had are copied over unchanged.
                if (rmsStatus == 1) {
                    String[] upgraded = new String[25];
                    for (int col = 0; col < acct.length; col++) {
                        upgraded[col] = acct[col];
                    }
                    getProviderTemplate(Integer.parseInt(acct[0]));
                    upgraded[19] = "off";
                    upgraded[20] = "";
                    upgraded[21] = "0";
                    upgraded[22] = "0";
                    upgraded[23] = "0";
                    upgraded[24] = "0";
                    acct = upgraded;
                }
                accounts.addElement(acct);
            }
            if (failed != 0) {
                // After a reset the data is fresh, so clearing the status stops the upgrade block
                // from rewriting records and the version.
                rmsStatus = 0;
            }
            if (rmsStatus == 1) {
                for (int idx = 0; idx < accounts.size(); idx++) {
                    persistAccountConfig(idx);
                }
                // Walks backwards, so deleting one entry does not shift the indices of entries
                // still to be visited.
                for (int idx = accounts.size() - 1; idx > -1; idx--) {
                    String[] entry;
                    entry = getAccountConfig(idx);
                    if (isAccountEnabled(idx) && TextUtil.isEmpty(entry[5])) {
                        deleteAccount(idx);
                    }
                }
                // The new version is written only after all upgraded records have been saved, so a
                // failure part way leaves the old version and the upgrade runs again next time.
                store.appendStrings("RMSVersion", new String[]{rmsVersion});
            }
        } else {
            resetStorage(rmsVersion);
        }
        // Fonts and labels are set on every path, including after a reset.
        MenuScreen.setFonts(getDefaultFont(), getSizedFont(false), getTitleFont(), getSmallFont(), getSmallFont(), getPlainFont(), getDefaultFont(), getDefaultFont(), getDefaultFont(), getDefaultFont());
        clientId = TextUtil.getAppPropertyOr("EmailClientID", clientId);
        appLabel = LocaleStrings.get(116);
        return true;
    }

    /**
     * Widens the stored configuration to 17 slots, keeping existing values, and sets slots 9 to 11
     * from the default string. All three of those defaults are "0". It then saves the result
     * straight away.
     */
    private static void upgradeGlobalConfig() {
        String[] newGlobal = new String[17];
        for (int idx = 0; idx < globalConfig.length; idx++) {
            newGlobal[idx] = globalConfig[idx];
        }
        String[] defaults = TextUtil.splitSemicolon("0;0;0;1;5;0;0;1;1;0;0;0;-1;0;0;-1;0");
        newGlobal[9] = defaults[9];
        newGlobal[10] = defaults[10];
        newGlobal[11] = defaults[11];
        globalConfig = newGlobal;
        dirty = true;
        flushGlobalConfig();
    }

    /**
     * Deletes every record store this suite lists, then writes a fresh default configuration and
     * the given version. A new random seed goes into slot 15, so any password scrambled under the
     * old seed can no longer be unscrambled.
     */
    private static final void resetStorage(String version) {
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) != null) {
            for (int idx = 0; idx < stores.length; idx++) {
                PersistentStore oldStore = new PersistentStore(stores[idx], -1, -1, false);
                oldStore.deleteStore();
            }
        }
        globalConfig = TextUtil.splitSemicolon("0;0;0;1;5;0;0;1;1;0;0;0;-1;0;0;-1;0");
        Random random = new Random();
        globalConfig[15] = Long.toString(random.nextLong());
        store.appendStrings("GLOBALCONF", globalConfig);
        store.appendStrings("RMSVersion", new String[]{version});
        if (accounts != null) {
            accounts.removeAllElements();
        }
    }

    /**
     * For each index, takes the element from first when it is non-empty, otherwise the one from
     * second. It adds ';' after each taken element except at the last index. Example: first
     * ["a",""] and second ["x","y"] give "a;y". If the last index takes nothing, the earlier
     * separator stays: first ["a",""] and second ["",""] give "a;". A null vector counts as empty.
     */
    public static final String joinNonEmpty(Vector first, Vector second) {
        String s1 = null;
        StringBuffer buffer = null;
        if (first == null) {
            first = new Vector();
        }
        if (second == null) {
            second = new Vector();
        }
        buffer = new StringBuffer();
        int max = Math.max(first.size(), second.size());
        for (int idx = 0; idx < max; idx++) {
            String s = idx < first.size() ? (String)first.elementAt(idx) : "";
            s1 = idx < second.size() ? (String)second.elementAt(idx) : "";
            int appended = 0;
            if (!TextUtil.isEmpty(s)) {
                buffer.append(s);
                appended = 1;
            } else if (!TextUtil.isEmpty(s1)) {
                buffer.append(s1);
                appended = 1;
            }
            if (appended != 0 && idx != max - 1) {
                buffer.append(';');
            }
        }
        String result;
        result = buffer.toString();
        return result;
    }

    /**
     * Returns 2 (wipe) when nothing is stored, or when the application version is not 2. With
     * application version 2, a stored "1.2" returns 1 (upgrade) and a stored "2" returns 0
     * (current). Example: application "2" with stored "3" returns 2.
     */
    private static final int checkRmsVersion(short rmsVersion, String[] stored) {
        if (stored.length == 0) {
            return 2;
        }
        if (rmsVersion == 2) {
            if ("1.2".equals(stored[0])) {
                return 1;
            }
            short parsed = -1;
            try {
                parsed = Short.parseShort(stored[0]);
            } catch (NumberFormatException ignored) {
            }
            if (rmsVersion == parsed) {
                return 0;
            }
        }
        return 2;
    }

    private static final boolean isSupported() {
        return true;
    }

    public static final int getAccountCount() {
        return accounts.size();
    }

    public static final int getProviderCount() {
        return accountTable.length;
    }

    /**
     * Compares the argument with field 10, the nickname slot set by createAccount, not with the
     * login in field 5; arrays longer than 25 slots are skipped.
     */
    public static final synchronized int findAccountIndex(String login) {
        if (accounts == null) {
            return -1;
        }
        for (int idx = 0; idx < accounts.size(); idx++) {
            String[] acct;
            if ((acct = (String[])accounts.elementAt(idx)) != null && acct.length > 0 && acct.length <= 25 && acct[10].equals(login)) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * For account types other than 2 and 3, a positive delta is added to the count in field 11;
     * for those two types the count is replaced by delta. Example: stored 4 and delta 3 give 7
     * normally, or 3 for type 2. Zero or negative delta sets the count to 0. The change is saved,
     * and every registered listener is reset so it can redraw. Returns -1 when no account matches.
     */
    public static final synchronized int addUnreadCount(String login, int delta) {
        int index;
        String[] acct;
        if (!isValidAccountIndex(index = findAccountIndex(login), "saveNotificationParams")) {
            return -1;
        }
        acct = getAccountConfig(index);
        int unread = parseIntOr(acct[11], 0);
        if ((short) Integer.parseInt(acct[0]) != 2 && (short) Integer.parseInt(acct[0]) != 3) {
            setAccountProperty(index, 11, Integer.toString(delta > 0 ? unread + delta : 0), true);
        } else {
            setAccountProperty(index, 11, Integer.toString(delta > 0 ? delta : 0), true);
        }
        for (int idx = 0; listeners != null && idx < listeners.size(); idx++) {
            ItemListScreen listener;
            (listener = (ItemListScreen)listeners.elementAt(idx)).reset();
        }
        return index;
    }

    public static final synchronized int getCurrentAccountIndex() {
        int index;
        // Clamped to the last account, so an empty list gives -1; a negative stored value is
        // returned unchanged.
        if ((index = parseIntOr(globalConfig[0], 0)) >= accounts.size()) {
            index = accounts.size() - 1;
        }
        return index;
    }

    /**
     * Only marks the configuration dirty; the choice survives a restart only after
     * flushGlobalConfig.
     */
    public static final synchronized void setCurrentAccountIndex(int index) {
        if (index >= accounts.size()) {
            index = accounts.size() - 1;
        }
        globalConfig[0] = String.valueOf(index);
        dirty = true;
    }

    /**
     * The key is the slot-15 seed followed by the login in field 5. If unscrambling throws, the
     * stored text is returned as it is.
     */
    public static final synchronized String decryptPassword(String[] acct) {
        String encrypted = acct[6];
        String login = acct[5];
        try {
            return TextUtil.unscramble(new StringBuffer().append(globalConfig[15]).append(login).toString(), encrypted);
        } catch (Exception ex) {
            return encrypted;
        }
    }

    /**
     * The key includes field 5, so the login must be set before this is called; changing field 5
     * later through setAccountProperty does not rescramble field 6.
     */
    public static final synchronized void encryptPassword(String[] acct, String password) {
        String login = acct[5];
        acct[6] = TextUtil.scramble(new StringBuffer().append(globalConfig[15]).append(login).toString(), password);
    }

    public static final synchronized boolean isReadOnly() {
        return false;
    }

    /**
     * True only when the current account's type code in field 0 is 1; with no current account,
     * getAccountConfig returns null and the result is false.
     */
    public static final synchronized boolean isCurrentHotmail() {
        String[] acct;
        if ((acct = getAccountConfig(getCurrentAccountIndex())) == null) {
            return false;
        }
        short type;
        if ((type = (short) Integer.parseInt(acct[0])) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Writes only when there is a pending change. It returns true when nothing remains unsaved,
     * including when nothing was dirty, and false when the write failed.
     */
    public static final synchronized boolean flushGlobalConfig() {
        if (dirty) {
            dirty = !store.appendStrings("GLOBALCONF", globalConfig);
        }
        if (!dirty) {
            return true;
        }
        return false;
    }

    /**
     * Keys index the 17-slot configuration directly, with no range check; slot values must be
     * numeric for the int getter.
     */
    public static final synchronized int getGlobalInt(short key) {
        return Integer.parseInt(globalConfig[key]);
    }

    public static final synchronized String getGlobalString(short key) {
        return globalConfig[key];
    }

    public static final synchronized void setGlobalInt(short key, int value) {
        globalConfig[key] = String.valueOf(value);
        dirty = true;
    }

    public static final synchronized void setGlobalString(short key, String value) {
        globalConfig[key] = value;
        dirty = true;
    }

    /** There is no address book: the name given with the address is the contact name. */
    public static final String resolveContactName(String address, String name) {
        return name;
    }

    public static final String getLoginAlias(String login) {
        return (String)accountsByLogin.get(login);
    }

    /**
     * Returns true only when field 9 is empty; createAccount stores its enabledValue argument in
     * that field.
     */
    public static final boolean isAccountEnabled(int index) {
        String[] acct;
        if ((acct = getAccountConfig(index)) == null) {
            return false;
        }
        if (acct.length <= 0) {
            return false;
        }
        return TextUtil.isEmpty(acct[9]);
    }

    /**
     * Builds a full 25-slot record from the provider template and the arguments. It then appends
     * it (index -1) or replaces an existing slot, and saves it under that slot's key. An index out
     * of range returns -1 before anything is stored. Provider numbers must be 0 to 6 and must
     * match a template row.
     */
    public static final synchronized int createAccount(int provider, String displayName, String login, String password, boolean savePassword, String enabledValue, String extra, int index, String nickname, String tag, String tagExtra) {
        if (provider >= 7) {
            return -1;
        }
        String[] acct;
        int slot;
        String[] template = getProviderTemplate(provider);
        (acct = new String[25])[0] = String.valueOf(provider);
        acct[1] = template[0];
        acct[2] = template[1];
        acct[3] = template[2];
        boolean storesPassword;
        storesPassword = "1".equals(template[7]);
        acct[4] = displayName;
        acct[5] = login;
        // The password is kept only when the caller asks and the template's field 7 is "1";
        // otherwise an empty password is scrambled, so field 6 is never left null.
        if (savePassword & storesPassword) {
            encryptPassword(acct, password);
        } else {
            encryptPassword(acct, "");
        }
        acct[7] = savePassword ? "1" : "0";
        acct[8] = "";
        acct[9] = enabledValue;
        acct[10] = nickname == null ? "" : nickname;
        acct[12] = extra == null ? "" : extra;
        acct[11] = "0";
        acct[20] = tagExtra;
        acct[19] = tag;
        acct[13] = template[5];
        acct[14] = String.valueOf(1);
        acct[15] = "";
        // Field 16 holds an expiry time in milliseconds, which isAuthenticated compares with now;
        // starting at now, together with field 18 "0", means a new account is not authenticated.
        acct[16] = String.valueOf(System.currentTimeMillis());
        acct[17] = "";
        acct[18] = "0";
        acct[21] = "0";
        acct[22] = "0";
        acct[23] = "0";
        acct[24] = "0";
        slot = 0;
        if (index == -1) {
            slot = accounts.size();
            accounts.addElement(acct);
        } else {
            if (index < 0 || index >= accounts.size()) {
                return -1;
            }
            slot = index;
            accounts.setElementAt(acct, slot);
        }
        persistAccountConfig(slot);
        return slot;
    }

    /**
     * Maps a type code to a fixed domain suffix; codes 1, 4 and 6, and any unknown code, give an
     * empty string.
     */
    public static final String getProviderDomain(short code) {
        if (code == 1) {
            return "";
        }
        if (code == 4) {
            return "";
        }
        if (code == 0) {
            return "@yahoo.com";
        }
        if (code == 2) {
            return "@aol.com";
        }
        if (code == 3) {
            return "@aim.com";
        }
        if (code == 6) {
            return "";
        }
        return "";
    }

    /**
     * Logins in field 5 are compared case-insensitively, for the same provider type only, and the
     * entry at exceptIndex is skipped (pass -1 to check all). When altName is given, field 17 must
     * also match case-insensitively before a duplicate is reported.
     */
    public static final boolean isDuplicateAccount(String login, int provider, int exceptIndex, String altName) {
        String loginUpper;
        int size = accounts.size();
        loginUpper = login.toUpperCase();
        String altUpper = null;
        if (altName != null && altName.length() > 0) {
            altUpper = altName.toUpperCase();
        }
        for (int idx = 0; idx < size; idx++) {
            String[] acct;
            if (idx != exceptIndex && (acct = (String[])accounts.elementAt(idx))[5].toUpperCase().equals(loginUpper) && Integer.parseInt(acct[0]) == provider) {
                if (altUpper == null) {
                    return true;
                }
                if (acct[17].toUpperCase().equals(altUpper)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or empty values are stored as "". Field 6 is always scrambled rather than stored
     * directly. With save false the change stays in memory until persistAccountConfig is called.
     */
    public static final synchronized void setAccountProperty(int index, int field, String value, boolean save) {
        String[] acct;
        if (!isValidAccountIndex(index, "setAccountProperty")) {
            return;
        }
        acct = (String[])accounts.elementAt(index);
        String stored = TextUtil.isEmpty(value) ? "" : value;
        if (field == 6) {
            encryptPassword(acct, stored);
        } else {
            acct[field] = stored;
        }
        if (save) {
            persistAccountConfig(index);
        }
    }

    /**
     * Returns a fresh 25-slot copy, so edits to the result do not reach the stored account; use
     * setAccountProperty to change it. The stored array must hold at least 25 slots or the copy
     * throws.
     */
    public static final synchronized String[] getAccountConfig(int index) {
        String[] stored;
        String[] copy;
        if (!isValidAccountIndex(index, "getAccountConfig")) {
            return null;
        }
        stored = (String[])accounts.elementAt(index);
        copy = new String[25];
        System.arraycopy(stored, 0, copy, 0, 25);
        return copy;
    }

    /**
     * Keys must stay contiguous from ACCT-0, because loadAccounts stops at the first gap. Deleting
     * the last entry just removes its key. Otherwise every later record moves down one key.
     * Example: with three accounts, deleting 0 removes ACCT-0, renames ACCT-1 to ACCT-0, then
     * renames ACCT-2 to ACCT-1.
     */
    public static final synchronized boolean deleteAccount(int index) {
        if (!isValidAccountIndex(index, "deleteAccount")) {
            return false;
        }
        int size = accounts.size();
        boolean ok = true;
        String key;
        if (index == size - 1) {
            if (!store.remove(new StringBuffer().append("ACCT-").append(index).toString())) {
                ok = false;
            }
        } else {
            // Shift every later record down one slot
            for (int idx = 0; idx < size; idx++) {
                if (idx > index) {
                    String prevKey;
                    key = new StringBuffer().append("ACCT-").append(idx).toString();
                    prevKey = new StringBuffer().append("ACCT-").append(idx - 1).toString();
                    // Clears the target key first so the rename does not land on an existing
                    // record.
                    store.remove(prevKey);
                    if (!store.renameKey(key, prevKey)) {
                        // A failed rename stops the shift where it is, and the in-memory list is
                        // left as it was.
                        ok = false;
                        break;
                    }
                }
            }
        }
        if (ok) {
            accounts.removeElementAt(index);
        }
        return ok;
    }

    /**
     * Only the outer array is new; its rows are the same arrays held in accountTable.
     */
    public static final String[][] getProviderTable() {
        String[][] copy = new String[accountTable.length][];
        System.arraycopy(accountTable, 0, copy, 0, accountTable.length);
        return copy;
    }

    /**
     * Searches for the row whose field 8 equals the given number, rather than using the number as
     * a row index. It returns a copy of that row, or null when the number is outside 0 to 6 or no
     * row matches.
     */
    public static final String[] getProviderTemplate(int index) {
        if (index >= 0 && index < 7) {
            String[] found = null;
            for (int idx = 0; idx < accountTable.length; idx++) {
                if (Integer.parseInt(accountTable[idx][8]) == index) {
                    found = accountTable[idx];
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            String[] copy = new String[found.length];
            System.arraycopy(found, 0, copy, 0, found.length);
            return copy;
        }
        return null;
    }

    /**
     * The key comes from the list position, so after any reordering each moved account must be
     * saved again under its new position.
     */
    public static final synchronized boolean persistAccountConfig(int index) {
        if (!isValidAccountIndex(index, "persistAccountConfig")) {
            return false;
        }
        boolean saved;
        saved = store.appendStrings(new StringBuffer().append("ACCT-").append(index).toString(), (String[])accounts.elementAt(index));
        return saved;
    }

    /**
     * Bounds check against the live list; the tag argument does not affect the result.
     */
    private static final boolean isValidAccountIndex(int index, String tag) {
        if (index >= 0 && index < accounts.size()) {
            return true;
        }
        return false;
    }

    public static final int getCurrentProvider() {
        return currentProvider;
    }

    /**
     * The menu defaults are reset on every call, before the theme is applied, so that theme 2 can
     * switch suppression back on. Language and skin reload only when forced or when the index
     * changes. A negative index makes the stored provider 1, but the theme still receives the
     * original index. For example, a forced call with -1 loads provider 1's language and the -1
     * palette.
     */
    public static final void selectProvider(int providerIndex, boolean forceApply) {
        MenuScreen.setDefaultScrollMode((short)1);
        MenuScreen.setSuppressed(false);
        if (forceApply || providerIndex != currentProvider) {
            currentProvider = providerIndex;
            if (currentProvider < 0) {
                currentProvider = 1;
            }
            LocaleStrings.setLanguage(providerNames[currentProvider], "email", providerIndex + 1);
            TextUtil.setSkin(providerNames[currentProvider]);
            MenuScreen.setPendingItemId(1048576);
            MenuScreen.setDefaultImageId(1048832);
        }
        applyProviderTheme(providerIndex, forceApply);
    }

    /**
     * Picks one of four fixed palettes: one for -1, one for 2 (which also suppresses the menu),
     * one shared by 0, 1, 4, 5 and 6, and a default palette for 3 and any other value.
     */
    public static final void applyProviderTheme(int theme, boolean flag) {
        if (theme == -1) {
            MenuScreen.setColors(0, 16777215, 3176664, 128, 14737632, 3176664, 101309, 16777215, 16777215, 3176664, 14737632, 0, 0, 10855845, 2105599, 3176664, 16777215, 16777215, 2105599);
            return;
        }
        if (theme == 2) {
            MenuScreen.setColors(0, 16777215, 3355443, 128, 13750737, 16771975, 16427337, 0, 16777215, 0, 16777215, 0, 0, 10855845, 16711680, 7809935, 15132390, 0, 16771975);
            MenuScreen.setSuppressed(true);
            return;
        }
        if (theme != 1 && theme != 5 && theme != 0 && theme != 4 && theme != 6) {
            MenuScreen.setColors(0, 16777215, 3355443, 128, 14737632, 2105599, 8421504, 16777215, 16777215, 0, 14737632, 0, 0, 10855845, 2105599, 10855845, 16777215, 16777215, 2105599);
            return;
        }
        MenuScreen.setColors(0, 16777215, 3176664, 128, 13750737, 3176664, 101309, 16777215, 16777215, 3176664, 16777215, 0, 0, 10855845, 16711680, 3176664, 14674676, 16777215, 1586064);
    }

    /**
     * Surrounding spaces are trimmed before parsing; only NumberFormatException is caught, so text
     * must be non-null.
     */
    public static final int parseIntOr(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    public static final long parseLongOr(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Packs a result from three parts: the high bits of base with the low byte cleared, the
     * provider count in bits 4 to 7, and the match index in bits 0 to 3. With 7 names, base 4660
     * and the third name (index 2), the result is 4608 | 112 | 2 = 4722. Returns -1 when no name
     * matches.
     */
    public static final int findProviderCode(int base, String name) {
        byte count = (byte)(providerNames.length & 15);
        for (byte idx = 0; idx < count && idx < providerNames.length; idx++) {
            if (providerNames[idx].equals(name)) {
                return base & -256 | count << 4 | idx;
            }
        }
        return -1;
    }

    /**
     * Indexes 0, 1 and 2 each get their own value, and any other index shares the fourth.
     */
    public static final int getStatusColor(int index) {
        int color = 0;
        switch (index) {
            case 0:
                color = 1118784;
                break;
            case 1:
                color = 1118785;
                break;
            case 2:
                color = 1118786;
                break;
            default:
                color = 1118787;
                break;
        }
        return color;
    }

    /**
     * Empty text returns "" rather than a run of padding, and text longer than width is cut to
     * width. Otherwise it pads on the chosen side. Example: left padding "ab" with '0' to width 5
     * gives "000ab".
     */
    public static final String padString(boolean leftPad, char padChar, int width, String text) {
        if (TextUtil.isEmpty(text)) {
            return "";
        }
        if (text.length() >= width) {
            return text.substring(0, width);
        }
        String pad;
        pad = "";
        for (int idx = 0; idx < width - text.length(); idx++) {
            pad = new StringBuffer().append(pad).append(padChar).toString();
        }
        if (leftPad) {
            return new StringBuffer().append(pad).append(text).toString();
        }
        return new StringBuffer().append(text).append(pad).toString();
    }

    public static final Vector toVector(String[] items) {
        if (items == null) {
            return new Vector();
        }
        Vector result = new Vector(items.length);
        for (int idx = 0; idx < items.length; idx++) {
            result.addElement(items[idx]);
        }
        return result;
    }

    public static final String[] toArray(Vector items) {
        if (items == null) {
            return new String[0];
        }
        if (items.size() <= 0) {
            return new String[0];
        }
        String[] result = new String[items.size()];
        for (int idx = 0; idx < items.size(); idx++) {
            result[idx] = (String)items.elementAt(idx);
        }
        return result;
    }

    /**
     * Steps the player down one state at a time: started (400) to prefetched, prefetched (300) to
     * realized, then closes it from realized (200) or unrealized (100). The state is read again at
     * each step, so a started player passes through all three. The field is cleared even if a step
     * throws.
     */
    private static void stopPlayer() {
        if (player != null) {
            try {
                if (player.getState() == 400) {
                    player.stop();
                }
                if (player.getState() == 300) {
                    player.deallocate();
                }
                if (player.getState() == 200 || player.getState() == 100) {
                    player.close();
                }
            } catch (MediaException ignored) {
            }
        }
        player = null;
    }

    /**
     * Loads the clip from the resources and stops any previous player first, so only one clip
     * plays at a time. Any failure while creating or starting the player releases it and returns
     * without telling the caller. Volume goes to the standard VolumeControl, whose level runs from
     * 0 to 100.
     */
    public static final void playSound(String file, String mimeType, int volume) {
        String path = new StringBuffer().append(TextUtil.getIconPath(1)).append(file).toString();
        InputStream stream = MailAppController.instance.getClass().getResourceAsStream(path);
        try {
            stopPlayer();
            player = Manager.createPlayer(stream, mimeType);
            player.realize();
            player.prefetch();
            VolumeControl volumeControl;
            (volumeControl = (VolumeControl)((Controllable)player).getControl("javax.microedition.media.control.VolumeControl")).setLevel(volume);
            player.start();
            return;
        } catch (MediaException ex) {
            stopPlayer();
            return;
        } catch (IOException ex) {
            stopPlayer();
            return;
        } catch (Exception ex) {
            stopPlayer();
            return;
        }
    }

    /**
     * Plays each triple in turn; the index is read outside the try block, so only 0, the one
     * defined sequence, is accepted.
     */
    public static final void playTonePattern(int index) {
        int[] pattern;
        pattern = toneSequences[index];
        try {
            for (int idx = 0; idx < pattern.length; idx += 3) {
                Manager.playTone(pattern[idx], pattern[idx + 1], pattern[idx + 2]);
            }
            return;
        } catch (Exception ignored) {
        }
    }

    // MD5 over the low byte of each char, returned as lowercase hex
    public static final String md5(String input) {
        byte[] bytes;
        bytes = new byte[input.length()];
        for (int idx = 0; idx < input.length(); idx++) {
            bytes[idx] = (byte)(input.charAt(idx) & 255);
        }
        // Length in bits; it is written little-endian into the last 8 padded bytes.
        long bitLen = bytes.length * 8;
        int rem;
        int padLen;
        // Padding adds at least one 0x80 byte plus 8 length bytes, and makes the total a multiple
        // of 64. Example: 3 bytes gives rem 3, padLen 61 and 64 total bytes. 56 bytes gives padLen
        // 72 and 128 bytes, because 9 more bytes would not fit in the first block.
        if ((rem = bytes.length % 64) < 56) {
            padLen = 64 - rem;
        } else {
            padLen = 64 - rem + 64;
        }
        byte[] padded;
        int paddedLen;
        paddedLen = bytes.length + padLen;
        padded = new byte[paddedLen];
        for (int idx = 0; idx < bytes.length; idx++) {
            padded[idx] = bytes[idx];
        }
        padded[bytes.length] = -128;
        for (int idx = padded.length + 1; idx < paddedLen - 8; idx++) {
            padded[idx] = 0;
        }
        for (int idx = 0; idx < 8; idx++) {
            padded[paddedLen - 8 + idx] = (byte)(int)(bitLen & 255L);
            bitLen >>= 8;
        }
        // Standard MD5 starting state.
        int stateA = 1732584193;
        int stateB = -271733879;
        int stateC = -1732584194;
        int stateD = 271733878;
        int wordCount;
        int[] words;
        words = new int[wordCount = paddedLen / 4];
        // Packs each group of four bytes into one word, least significant byte first, as MD5
        // requires.
        for (int pos = 0; pos < paddedLen; pos += 4) {
            words[pos / 4] = (padded[pos] & 255) + ((padded[pos + 1] & 255) << 8) + ((padded[pos + 2] & 255) << 16) + ((padded[pos + 3] & 255) << 24);
        }
        // Each 64-byte block runs four rounds of 16 steps, using md5F, md5G, md5H and md5I in turn
        // with the standard constants, shifts and word orders. Each t value is the new content of
        // the A, D, C or B position, in that rotating order.
        for (int block = 0; block < wordCount / 16; block++) {
            int saveA;
            int saveB;
            int saveC;
            int saveD;
            int t13;
            saveA = stateA;
            saveB = stateB;
            saveC = stateC;
            saveD = stateD;
            t13 = rotateLeft(stateA + md5F(stateB, stateC, stateD) + words[0 + 16 * block] + -680876936, 7) + stateB;
            int t14;
            t14 = rotateLeft(stateD + md5F(t13, stateB, stateC) + words[1 + 16 * block] + -389564586, 12) + t13;
            int t15;
            t15 = rotateLeft(stateC + md5F(t14, t13, stateB) + words[2 + 16 * block] + 606105819, 17) + t14;
            int t16;
            t16 = rotateLeft(stateB + md5F(t15, t14, t13) + words[3 + 16 * block] + -1044525330, 22) + t15;
            int t17;
            t17 = rotateLeft(t13 + md5F(t16, t15, t14) + words[4 + 16 * block] + -176418897, 7) + t16;
            int t18;
            t18 = rotateLeft(t14 + md5F(t17, t16, t15) + words[5 + 16 * block] + 1200080426, 12) + t17;
            int t19;
            t19 = rotateLeft(t15 + md5F(t18, t17, t16) + words[6 + 16 * block] + -1473231341, 17) + t18;
            int t20;
            t20 = rotateLeft(t16 + md5F(t19, t18, t17) + words[7 + 16 * block] + -45705983, 22) + t19;
            int t21;
            t21 = rotateLeft(t17 + md5F(t20, t19, t18) + words[8 + 16 * block] + 1770035416, 7) + t20;
            int t22;
            t22 = rotateLeft(t18 + md5F(t21, t20, t19) + words[9 + 16 * block] + -1958414417, 12) + t21;
            int t23;
            t23 = rotateLeft(t19 + md5F(t22, t21, t20) + words[10 + 16 * block] + -42063, 17) + t22;
            int t24;
            t24 = rotateLeft(t20 + md5F(t23, t22, t21) + words[11 + 16 * block] + -1990404162, 22) + t23;
            int t25;
            t25 = rotateLeft(t21 + md5F(t24, t23, t22) + words[12 + 16 * block] + 1804603682, 7) + t24;
            int t26;
            t26 = rotateLeft(t22 + md5F(t25, t24, t23) + words[13 + 16 * block] + -40341101, 12) + t25;
            int t27;
            t27 = rotateLeft(t23 + md5F(t26, t25, t24) + words[14 + 16 * block] + -1502002290, 17) + t26;
            int t28;
            t28 = rotateLeft(t24 + md5F(t27, t26, t25) + words[15 + 16 * block] + 1236535329, 22) + t27;
            int t29;
            t29 = rotateLeft(t25 + md5G(t28, t27, t26) + words[1 + 16 * block] + -165796510, 5) + t28;
            int t30;
            t30 = rotateLeft(t26 + md5G(t29, t28, t27) + words[6 + 16 * block] + -1069501632, 9) + t29;
            int t31;
            t31 = rotateLeft(t27 + md5G(t30, t29, t28) + words[11 + 16 * block] + 643717713, 14) + t30;
            int t32;
            t32 = rotateLeft(t28 + md5G(t31, t30, t29) + words[0 + 16 * block] + -373897302, 20) + t31;
            int t33;
            t33 = rotateLeft(t29 + md5G(t32, t31, t30) + words[5 + 16 * block] + -701558691, 5) + t32;
            int t34;
            t34 = rotateLeft(t30 + md5G(t33, t32, t31) + words[10 + 16 * block] + 38016083, 9) + t33;
            int t35;
            t35 = rotateLeft(t31 + md5G(t34, t33, t32) + words[15 + 16 * block] + -660478335, 14) + t34;
            int t36;
            t36 = rotateLeft(t32 + md5G(t35, t34, t33) + words[4 + 16 * block] + -405537848, 20) + t35;
            int t37;
            t37 = rotateLeft(t33 + md5G(t36, t35, t34) + words[9 + 16 * block] + 568446438, 5) + t36;
            int t38;
            t38 = rotateLeft(t34 + md5G(t37, t36, t35) + words[14 + 16 * block] + -1019803690, 9) + t37;
            int t39;
            t39 = rotateLeft(t35 + md5G(t38, t37, t36) + words[3 + 16 * block] + -187363961, 14) + t38;
            int t40;
            t40 = rotateLeft(t36 + md5G(t39, t38, t37) + words[8 + 16 * block] + 1163531501, 20) + t39;
            int t41;
            t41 = rotateLeft(t37 + md5G(t40, t39, t38) + words[13 + 16 * block] + -1444681467, 5) + t40;
            int t42;
            t42 = rotateLeft(t38 + md5G(t41, t40, t39) + words[2 + 16 * block] + -51403784, 9) + t41;
            int t43;
            t43 = rotateLeft(t39 + md5G(t42, t41, t40) + words[7 + 16 * block] + 1735328473, 14) + t42;
            int t44;
            t44 = rotateLeft(t40 + md5G(t43, t42, t41) + words[12 + 16 * block] + -1926607734, 20) + t43;
            int t45;
            t45 = rotateLeft(t41 + md5H(t44, t43, t42) + words[5 + 16 * block] + -378558, 4) + t44;
            int t46;
            t46 = rotateLeft(t42 + md5H(t45, t44, t43) + words[8 + 16 * block] + -2022574463, 11) + t45;
            int t47;
            t47 = rotateLeft(t43 + md5H(t46, t45, t44) + words[11 + 16 * block] + 1839030562, 16) + t46;
            int t48;
            t48 = rotateLeft(t44 + md5H(t47, t46, t45) + words[14 + 16 * block] + -35309556, 23) + t47;
            int t49;
            t49 = rotateLeft(t45 + md5H(t48, t47, t46) + words[1 + 16 * block] + -1530992060, 4) + t48;
            int t50;
            t50 = rotateLeft(t46 + md5H(t49, t48, t47) + words[4 + 16 * block] + 1272893353, 11) + t49;
            int t51;
            t51 = rotateLeft(t47 + md5H(t50, t49, t48) + words[7 + 16 * block] + -155497632, 16) + t50;
            int t52;
            t52 = rotateLeft(t48 + md5H(t51, t50, t49) + words[10 + 16 * block] + -1094730640, 23) + t51;
            int t53;
            t53 = rotateLeft(t49 + md5H(t52, t51, t50) + words[13 + 16 * block] + 681279174, 4) + t52;
            int t54;
            t54 = rotateLeft(t50 + md5H(t53, t52, t51) + words[0 + 16 * block] + -358537222, 11) + t53;
            int t55;
            t55 = rotateLeft(t51 + md5H(t54, t53, t52) + words[3 + 16 * block] + -722521979, 16) + t54;
            int t56;
            t56 = rotateLeft(t52 + md5H(t55, t54, t53) + words[6 + 16 * block] + 76029189, 23) + t55;
            int t57;
            t57 = rotateLeft(t53 + md5H(t56, t55, t54) + words[9 + 16 * block] + -640364487, 4) + t56;
            int t58;
            t58 = rotateLeft(t54 + md5H(t57, t56, t55) + words[12 + 16 * block] + -421815835, 11) + t57;
            int t59;
            t59 = rotateLeft(t55 + md5H(t58, t57, t56) + words[15 + 16 * block] + 530742520, 16) + t58;
            int t60;
            t60 = rotateLeft(t56 + md5H(t59, t58, t57) + words[2 + 16 * block] + -995338651, 23) + t59;
            int t61;
            t61 = rotateLeft(t57 + md5I(t60, t59, t58) + words[0 + 16 * block] + -198630844, 6) + t60;
            int t62;
            t62 = rotateLeft(t58 + md5I(t61, t60, t59) + words[7 + 16 * block] + 1126891415, 10) + t61;
            int t63;
            t63 = rotateLeft(t59 + md5I(t62, t61, t60) + words[14 + 16 * block] + -1416354905, 15) + t62;
            int t64;
            t64 = rotateLeft(t60 + md5I(t63, t62, t61) + words[5 + 16 * block] + -57434055, 21) + t63;
            int t65;
            t65 = rotateLeft(t61 + md5I(t64, t63, t62) + words[12 + 16 * block] + 1700485571, 6) + t64;
            int t66;
            t66 = rotateLeft(t62 + md5I(t65, t64, t63) + words[3 + 16 * block] + -1894986606, 10) + t65;
            int t67;
            t67 = rotateLeft(t63 + md5I(t66, t65, t64) + words[10 + 16 * block] + -1051523, 15) + t66;
            int t68;
            t68 = rotateLeft(t64 + md5I(t67, t66, t65) + words[1 + 16 * block] + -2054922799, 21) + t67;
            int t69;
            t69 = rotateLeft(t65 + md5I(t68, t67, t66) + words[8 + 16 * block] + 1873313359, 6) + t68;
            int t70;
            t70 = rotateLeft(t66 + md5I(t69, t68, t67) + words[15 + 16 * block] + -30611744, 10) + t69;
            int t71;
            t71 = rotateLeft(t67 + md5I(t70, t69, t68) + words[6 + 16 * block] + -1560198380, 15) + t70;
            int t72;
            t72 = rotateLeft(t68 + md5I(t71, t70, t69) + words[13 + 16 * block] + 1309151649, 21) + t71;
            int t73;
            t73 = rotateLeft(t69 + md5I(t72, t71, t70) + words[4 + 16 * block] + -145523070, 6) + t72;
            int t74;
            t74 = rotateLeft(t70 + md5I(t73, t72, t71) + words[11 + 16 * block] + -1120210379, 10) + t73;
            int t75;
            t75 = rotateLeft(t71 + md5I(t74, t73, t72) + words[2 + 16 * block] + 718787259, 15) + t74;
            int t76;
            t76 = rotateLeft(t72 + md5I(t75, t74, t73) + words[9 + 16 * block] + -343485551, 21) + t75;
            // t73 to t76 are the last values written to the A, D, C and B positions; they are
            // added to the state saved at the start of the block.
            stateA = t73 + saveA;
            stateB = t76 + saveB;
            stateC = t75 + saveC;
            stateD = t74 + saveD;
        }
        // Each state word is emitted low byte first, giving the usual 32-character digest.
        return new StringBuffer().append(toHexLittleEndian(stateA)).append(toHexLittleEndian(stateB)).append(toHexLittleEndian(stateC)).append(toHexLittleEndian(stateD)).toString();
    }

    /**
     * Shift must be 1 to 31 for a true rotation; MD5 uses only values in that range.
     */
    public static final int rotateLeft(int value, int shift) {
        return value << shift | value >>> 32 - shift;
    }

    /**
     * Writes bytes from least to most significant, each as two lowercase hex digits. Example:
     * 0x12345678 becomes "78563412".
     */
    public static final String toHexLittleEndian(int value) {
        StringBuffer buffer = new StringBuffer();
        for (int idx = 0; idx < 4; idx++) {
            buffer.append(Integer.toString(value >> 4 & 15, 16));
            buffer.append(Integer.toString(value & 15, 16));
            value >>= 8;
        }
        return buffer.toString();
    }

    /**
     * The four MD5 mixing functions for rounds one to four.
     */
    public static final int md5F(int x, int y, int z) {
        return x & y | ~x & z;
    }

    public static final int md5G(int x, int y, int z) {
        return x & z | y & ~z;
    }

    public static final int md5H(int x, int y, int z) {
        return x ^ y ^ z;
    }

    public static final int md5I(int x, int y, int z) {
        return y ^ (x | ~z);
    }

    /**
     * Built once from locale strings 90 to 101 (months) and 102 to 108 (days), so a later language
     * change does not rebuild them.
     */
    private static final void initMonthNames() {
        if (monthNames == null) {
            monthNames = new String[]{LocaleStrings.get(90), LocaleStrings.get(91), LocaleStrings.get(92), LocaleStrings.get(93), LocaleStrings.get(94), LocaleStrings.get(95), LocaleStrings.get(96), LocaleStrings.get(97), LocaleStrings.get(98), LocaleStrings.get(99), LocaleStrings.get(100), LocaleStrings.get(101)};
        }
        if (dayNames == null) {
            dayNames = new String[]{LocaleStrings.get(102), LocaleStrings.get(103), LocaleStrings.get(104), LocaleStrings.get(105), LocaleStrings.get(106), LocaleStrings.get(107), LocaleStrings.get(108)};
        }
    }

    public static final String getCurrentDateString() {
        return formatDate(new Date(System.currentTimeMillis()));
    }

    /**
     * Produces month name, day, then a zero-padded 12-hour time, AM or PM, and the time zone ID;
     * hour 0 is shown as 12. Example: the 7th of the third month at 14:05:09 gives the third month
     * name followed by " 7, 02:05:09 PM " and the zone ID. The Calendar field numbers are MONTH,
     * DAY_OF_MONTH, HOUR, MINUTE, SECOND and AM_PM.
     */
    public static final String formatDate(Date date) {
        Calendar calendar;
        initMonthNames();
        StringBuffer buffer;
        (calendar = Calendar.getInstance()).setTime(date);
        buffer = new StringBuffer(new StringBuffer().append(monthNames[calendar.get(2)]).append(" ").append(calendar.get(5)).append(", ").toString());
        int hour;
        if ((hour = calendar.get(10)) == 0) {
            hour = 12;
        }
        if (hour < 10) {
            buffer.append('0');
        }
        buffer.append(hour);
        buffer.append(':');
        int minute;
        if ((minute = calendar.get(12)) < 10) {
            buffer.append('0');
        }
        buffer.append(minute);
        buffer.append(':');
        int second;
        if ((second = calendar.get(13)) < 10) {
            buffer.append('0');
        }
        buffer.append(second);
        buffer.append(calendar.get(9) == 0 ? " AM " : " PM ");
        buffer.append(calendar.getTimeZone().getID());
        return buffer.toString();
    }

    /**
     * True only when field 18 is non-empty and not "0", and the expiry in field 16 is still in the
     * future. An expiry that cannot be parsed counts as never expiring.
     */
    public static final boolean isAuthenticated(int index) {
        String[] acct;
        if (!isValidAccountIndex(index, "isAuthenticated")) {
            return false;
        }
        acct = (String[])accounts.elementAt(index);
        if (!TextUtil.isEmpty(acct[18])) {
            if (acct[18].equals("0")) {
                return false;
            }
            if (parseLongOr(acct[16], Long.MAX_VALUE) > System.currentTimeMillis()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Registered screens are reset by addUnreadCount; adding the same screen twice registers it
     * twice.
     */
    public static final void addListener(ItemListScreen listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(listener);
    }

    public static final void removeListener(ItemListScreen listener) {
        if (listeners != null) {
            listeners.removeElement(listener);
        }
    }

    public static final boolean hasListener(ItemListScreen listener) {
        boolean found;
        found = false;
        if (listener != null && listeners != null) {
            found = listeners.contains(listener);
        }
        return found;
    }

    public static final short getFirstAccountType() {
        return firstAccountType;
    }

    /**
     * Any index outside the table gives an empty string instead of throwing.
     */
    public static final String getDomainSuffix(int index) {
        if (index >= 0 && index < domainSuffixes.length) {
            return domainSuffixes[index];
        }
        return "";
    }

    /**
     * Display name for a type code; code 5 and unknown codes give an empty string.
     */
    public static final String getProviderName(short code) {
        switch (code) {
            case 0:
                return "Yahoo";
            case 1:
                return "Hotmail";
            case 2:
                return "Aol";
            case 3:
                return "Aim";
            case 4:
                return "SBCYahoo";
            case 6:
                return "bellsouth";
            default:
                return "";
        }
    }

    /**
     * Splits tagged text into form items, one segment at a time using TextUtil.readTag. A segment
     * marked by one of the three block markers is appended whole. An untagged segment is split on
     * spaces, and each non-empty word is appended so it can wrap on its own. The break marker sets
     * pressed on the last item, or adds a blank item when there are none yet. Finally the last
     * item's pressed flag is set to lastPressed, which overrides any break marker on it.
     */
    public static final FormItem[] wrapText(MenuScreen menu, char[] chars, boolean wrapFlag, boolean lastPressed, Font font) {
        Vector items;
        int pos;
        items = new Vector();
        pos = 0;
        int length = chars.length;
        StringBuffer buffer = new StringBuffer();
        char[] tagChar;
        tagChar = new char[1];
        short[] tag;
        tag = new short[1];
        boolean inTag;
        menu.getViewWidth();
        inTag = false;
        while (pos < length) {
            pos = TextUtil.readTag(chars, pos, length, buffer, tagChar, tag);
            char ch = tagChar[0];
            if (ch == 57345 || ch == 57349 || ch == 57346) {
                inTag = true;
            }
            if (ch == 57353) {
                if (items.size() > 0) {
                    FormItem lastItem;
                    (lastItem = (FormItem)items.elementAt(items.size() - 1)).pressed = true;
                } else {
                    items.addElement(FormItem.createTextItem(menu, " ", false, true, -1, false, false));
                }
            } else if (!inTag) {
                String[] words;
                if ((words = TextUtil.split(buffer.toString(), ' ', true)) != null) {
                    for (int wordIdx = 0; wordIdx < words.length; wordIdx++) {
                        if (!TextUtil.isEmpty(words[wordIdx])) {
                            FormItem.appendWrapped(menu, items, font, words[wordIdx], wrapFlag, -1, false, false, false, 0, inTag, menu.getViewWidth(), ch, false);
                        }
                    }
                }
            } else {
                FormItem.appendWrapped(menu, items, font, buffer.toString(), wrapFlag, -1, false, false, false, 0, inTag, menu.getViewWidth(), ch, false);
            }
            // The block flag applies only to the segment just read, so it is cleared before the
            // next one.
            inTag = false;
        }
        FormItem[] result = new FormItem[items.size()];
        for (int idx = 0; idx < items.size(); idx++) {
            result[idx] = (FormItem)items.elementAt(idx);
        }
        if (result.length >= 1) {
            result[result.length - 1].pressed = lastPressed;
        }
        return result;
    }

    public static final Font getDefaultFont() {
        return Font.getDefaultFont();
    }

    public static final Font getTitleFont() {
        return Font.getDefaultFont();
    }

    public static final Font getSmallFont() {
        return Font.getDefaultFont();
    }

    /**
     * Asks for a proportional face (64). Bold requests the bold style at medium size (style 1,
     * size 0); otherwise it uses the plain style at the default font's size.
     */
    public static final Font getSizedFont(boolean bold) {
        Font defaultFont = Font.getDefaultFont();
        return Font.getFont(64, bold ? 1 : 0, bold ? 0 : defaultFont.getSize());
    }

    public static final Font getPlainFont() {
        return Font.getDefaultFont();
    }

    /**
     * Only kind 0 with an index below 7 changes the bitmask in configuration slot 11, and the
     * change is saved at once. Example: flags 1 with index 2 set gives 5.
     */
    public static final void setFlagBit(int index, int kind, boolean set) {
        if (index < 7 && kind == 0) {
            int flags;
            int newFlags;
            flags = getGlobalInt((short)11);
            if (!set) {
                newFlags = flags & ~(1 << index);
            } else {
                newFlags = flags | 1 << index;
            }
            setGlobalInt((short)11, newFlags);
            flushGlobalConfig();
        }
    }

    /**
     * Only kind 0 reads the slot-11 bitmask; every other kind reports false.
     */
    public static final boolean hasFlagBit(int index, int kind) {
        boolean set = false;
        if (kind < 1) {
            switch (kind) {
                case 0:
                    if ((getGlobalInt((short) 11) & 1 << index) == 0) {
                        break;
                    }
                    set = true;
            }
        }
        return set;
    }

    /**
     * Options 0, 1 and 2 map to account fields 22, 23 and 24 as "1" or "0". Nothing is saved here,
     * so the caller must call persistAccountConfig.
     */
    public static final void setOption(int index, int option, boolean enabled) {
        if (option < 3) {
            switch (option) {
                case 0:
                    setAccountProperty(index, 22, enabled ? "1" : "0", false);
                    return;
                case 1:
                    setAccountProperty(index, 23, enabled ? "1" : "0", false);
                    return;
                case 2:
                    setAccountProperty(index, 24, enabled ? "1" : "0", false);
            }
        }
    }

    /**
     * Any stored value other than "0" counts as set; an invalid index or an option of 3 or more
     * gives false.
     */
    public static final boolean hasOption(int index, int option) {
        String[] acct;
        boolean set;
        set = false;
        if ((acct = getAccountConfig(index)) != null && option < 3) {
            switch (option) {
                case 0:
                    set = acct[22].compareTo("0") != 0;
                    break;
                case 1:
                    set = acct[23].compareTo("0") != 0;
                    break;
                case 2:
                    set = acct[24].compareTo("0") != 0;
            }
        }
        return set;
    }
}
