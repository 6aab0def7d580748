/*
 * Runs inside the client's MIDlet class loader: each test method hands a static check method's
 * name to MidletHarness.call, and the check works on PersistentStore and EmailAccounts directly.
 * All tests in the class share one started client, so the in-memory stores and the static account
 * state carry over from one check to the next. The checks that load accounts call loadAccounts
 * first, and the store checks delete what they create.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The storage the start reads: PersistentStore's entries, the account store with its RMSVersion
 * rule and its stored passwords, and the provider template from client.jad.
 */
public class StoreTest extends MidletHarness {

	@Test
	public void entriesAreKeptAcrossOpeningsAppendedOrReplaced() throws Exception {
		call(getClass(), "checkEntries");
	}

	static void checkEntries() {
		PersistentStore store = new PersistentStore("T-KEEP", -1, -1, false);
		assertTrue(store.appendStrings("a", new String[] { "1", "2" }));
		// The asserts below require that putStrings adds "3" after "1", "2" rather than replacing
		// them, and that the second appendStrings on "b" leaves only "y".
		assertTrue(store.putStrings("a", new String[] { "3" }));
		assertTrue(store.appendStrings("b", new String[] { "x" }));
		assertTrue(store.appendStrings("b", new String[] { "y" }));
		store.close();
		// Opening the same name again after close must return the entries written before.
		PersistentStore again = new PersistentStore("T-KEEP", -1, -1, false);
		assertEquals(Arrays.asList(new String[] { "1", "2", "3" }), Arrays.asList(again.getStrings("a")));
		assertEquals(Arrays.asList(new String[] { "y" }), Arrays.asList(again.getStrings("b")));
		// A key that was never written reads as an empty array, not null.
		assertEquals(0, again.getStrings("missing").length);
		assertTrue(again.remove("a"));
		assertEquals(0, again.getStrings("a").length);
		// Renaming fails when the source key is missing, even though the target "b" exists.
		assertFalse(again.renameKey("missing", "b"));
		assertTrue(again.deleteStore());
	}

	@Test
	public void entrySizeLimitDropsOldestOnlyWhenEvictable() throws Exception {
		call(getClass(), "checkEntryLimit");
	}

	static void checkEntryLimit() {
		// The third argument is the size limit and the fourth allows eviction. Appending "aaa",
		// "bbb", "ccc" to a limit of 6 drops the oldest, "aaa", and keeps the two newest.
		PersistentStore evicting = new PersistentStore("T-EVICT", -1, 6, true);
		assertTrue(evicting.appendStrings("k", new String[] { "aaa", "bbb", "ccc" }));
		assertEquals(Arrays.asList(new String[] { "bbb", "ccc" }), Arrays.asList(evicting.getStrings("k")));
		evicting.deleteStore();
		PersistentStore strict = new PersistentStore("T-STRICT", -1, 6, false);
		assertTrue(strict.appendStrings("k", new String[] { "aaa" }));
		// Without eviction an append that would pass the limit fails as a whole, and the earlier
		// "aaa" stays as it was.
		assertFalse(strict.appendStrings("k", new String[] { "aaa", "bbb", "ccc" }));
		assertEquals(Arrays.asList(new String[] { "aaa" }), Arrays.asList(strict.getStrings("k")));
		strict.deleteStore();
	}

	@Test
	public void providerTemplateComesFromTheJad() throws Exception {
		call(getClass(), "checkTemplate");
	}

	static void checkTemplate() {
		EmailAccounts.loadAccounts();
		assertEquals(1, EmailAccounts.getProviderCount());
		assertEquals(1, EmailAccounts.getFirstAccountType());
		String[] template = EmailAccounts.getProviderTemplate(1);
		assertEquals("P1", template[0]);
		assertEquals("http://localhost:8090/sync", template[1]);
		// The provider URL is also registered in accountsByLogin, mapped to itself.
		assertEquals("http://localhost:8090/sync", EmailAccounts.accountsByLogin.get(template[1]));
		// Writing into the returned array must not reach the stored template, so each call hands
		// out a copy.
		template[1] = "changed";
		assertEquals("http://localhost:8090/sync", EmailAccounts.getProviderTemplate(1)[1]);
		// found by the type in field 8, not by the row
		assertNull(EmailAccounts.getProviderTemplate(0));
		// A type that matches no provider gives null.
		assertNull(EmailAccounts.getProviderTemplate(7));
	}

	@Test
	public void accountsSurviveAReloadOnlyUnderTheSameRmsVersion() throws Exception {
		call(getClass(), "checkRmsVersion");
	}

	static void checkRmsVersion() {
		EmailAccounts.loadAccounts();
		int before = EmailAccounts.getAccountCount();
		int idx = EmailAccounts.createAccount(1, "n", "me", "pw", true, "me@localhost", "", -1, "", "off", "");
		// The account and the global config are written out so that the next loadAccounts finds
		// them.
		EmailAccounts.persistAccountConfig(idx);
		EmailAccounts.flushGlobalConfig();
		EmailAccounts.loadAccounts();
		assertEquals(before + 1, EmailAccounts.getAccountCount());
		// Field 5 of an account holds the login given as the third argument.
		assertEquals("me", EmailAccounts.getAccountConfig(idx)[5]);
		// a store written under another version is wiped on the next load
		PersistentStore store = new PersistentStore("ACCT-", -1, -1, false);
		store.appendStrings("RMSVersion", new String[] { "1" });
		store.close();
		EmailAccounts.loadAccounts();
		// Once the stored version is not the current one, the load drops every account and writes
		// a fresh GLOBALCONF of 17 entries under RMSVersion "2".
		assertEquals(0, EmailAccounts.getAccountCount());
		assertEquals(17, new PersistentStore("ACCT-", -1, -1, false).getStrings("GLOBALCONF").length);
		assertEquals("2", new PersistentStore("ACCT-", -1, -1, false).getStrings("RMSVersion")[0]);
	}

	@Test
	public void storedPasswordIsEncodedAndReadBack() throws Exception {
		call(getClass(), "checkPassword");
	}

	static void checkPassword() {
		EmailAccounts.loadAccounts();
		int idx = EmailAccounts.createAccount(1, "n", "me", "pass word", true, "", "", -1, "", "off", "");
		String[] acct = EmailAccounts.getAccountConfig(idx);
		// Field 6 holds the stored password, which must not contain the plain text.
		assertFalse(acct[6].indexOf("pass") >= 0);
		assertEquals("pass word", EmailAccounts.decryptPassword(acct));
		// the key includes the login: another login does not read it
		String[] other = (String[]) acct.clone();
		other[5] = "you";
		assertFalse("pass word".equals(EmailAccounts.decryptPassword(other)));
		// a value that was not written by the encoding comes back as it is
		other[6] = "plain";
		assertEquals("plain", EmailAccounts.decryptPassword(other));
		// without "save password" nothing is kept
		int idx2 = EmailAccounts.createAccount(1, "n", "me2", "secret", false, "", "", -1, "", "off", "");
		assertEquals("", EmailAccounts.decryptPassword(EmailAccounts.getAccountConfig(idx2)));
	}
}
