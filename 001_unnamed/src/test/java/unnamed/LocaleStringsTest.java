package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** /im.lng as LocaleStrings reads it: the main table, the provider's block and formatting. */
public class LocaleStringsTest extends MidletHarness {

	@Test
	public void readsBothTablesAndFormats() throws Exception {
		call(getClass(), "checkStrings");
	}

	static void checkStrings() {
		assertEquals("s0", LocaleStrings.get(0));
		assertEquals("s119", LocaleStrings.get(119));
		assertEquals("http://localhost:8090/s116", LocaleStrings.get(116));
		assertEquals("s12 10", LocaleStrings.getFormatted(12, new String[] { "10" }));
		LocaleStrings.setLanguage("Hotmail", "email", 2);
		assertEquals("s1000", LocaleStrings.get(1000));
		assertEquals("s1102", LocaleStrings.get(1102));
		assertEquals("s1072 Inbox", LocaleStrings.getFormatted(1072, new String[] { "Inbox" }));
		// a provider with no block of its own reads the last block
		LocaleStrings.setLanguage("OZ", "email", 4);
		assertEquals("s1051 x", LocaleStrings.getFormatted(1051, new String[] { "x" }));
		// only "%1" is replaced, and only once
		assertEquals("a b %1", LocaleStrings.replace(LocaleStrings.replace("%1 b %1", "%1", "a"), "%2", "z"));
	}
}
