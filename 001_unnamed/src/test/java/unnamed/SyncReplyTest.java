/*
 * Runs without an emulator or server, in the plain test class loader. Requests built with
 * SyncCommand are encoded to XML under version 3, then packed and unpacked with TokenCodec to
 * check the round trip. SyncResponse is fed replies written by hand to check the header status,
 * its challenge type and the codes of each command.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the server jobs rest on, without a server: a request batch survives the TokenCodec
 * compression the client puts on it, and SyncResponse reads the header status, its challenge
 * and the status of each command as the client's handlers ask for them.
 */
public class SyncReplyTest {

	/**
	 * The seven header strings every command here is built with; the second is the provider name
	 * that reply() echoes as /email/P1.
	 */
	private static String[] header() {
		return new String[] { "digest", "P1", "", "bWU6c2VjcmV0", "000000000000001", "", "" };
	}

	@Test
	public void compressedRequestReadsBackWhole() throws Exception {
		// Non-ASCII letters, the euro sign, markup, an entity and both kinds of quote, padded past
		// 4000 characters.
		StringBuffer body = new StringBuffer("Tak for sidst, \u00e6\u00f8\u00e5 \u20ac <b>&amp;</b> \"quoted\" 'x'\n");
		while (body.length() < 4000) {
			body.append("line ").append(body.length()).append(": the body goes on.\n");
		}
		SyncCommand send = SyncCommand.createSend(null, header(), "", "", "", "", "Hello \u00e6", "Me",
				"me@localhost", new String[] { "Ann" }, new String[] { "ann@localhost" }, new String[0],
				new String[0], "Dec 1", body.toString());
		SyncCommand list = SyncCommand.createFilterMessage(null, header(), 0, "Inbox", "Inbox", "5", "5", false);
		// With setting 201 applied, the encoded filter must carry the direction and MessageView
		// parameters built from its two "5" arguments (last assertion).
		list.data.applySetting((short) 201, false, 1, "");
		String xml = new String(SyncCommand.encode(new SyncCommand[] { send, list }, (short) 3), "UTF-8");
		byte[] packed = new TokenCodec().encode(xml, 0);
		// The packed form must start with the bytes 1 and 2 and be shorter than the XML it came
		// from.
		assertEquals(1, packed[0]);
		assertEquals(2, packed[1]);
		assertTrue(packed.length < xml.length());
		assertEquals(xml, new TokenCodec().decode(packed));
		// The body must appear in the request only in its XML-escaped form.
		assertTrue(xml.indexOf(SyncCommand.escapeXml(body.toString())) > 0);
		assertTrue(xml.indexOf("<PropParam name=\"direction\">previous</PropParam><PropParam name=\"message\">"
				+ "./MessageView/5?5</PropParam>") > 0);
	}

	/** A body with no dictionary word, longer than one raw segment's length prefix can hold. */
	@Test
	public void longPlainBodyReadsBackWhole() throws Exception {
		StringBuffer body = new StringBuffer();
		// Repeating a four-character group until there are 20000 characters.
		while (body.length() < 20000) {
			body.append("\u00e6\u00f8\u00e5 ");
		}
		assertTrue(body.toString().equals(new TokenCodec().decode(new TokenCodec().encode(body.toString(), 0))));
	}

	/** Text that holds a placeholder marker is sent as written, and the request is built at all. */
	@Test(timeout = 10000)
	public void percentMarkersInTheMessageStayAsWritten() throws Exception {
		// The timeout stops the test if building a request holding "%a" or "%e" never ends.
		SyncCommand send = SyncCommand.createSend(null, header(), "", "", "", "", "50%a off", "Me", "me@localhost",
				new String[] { "Ann" }, new String[] { "ann@localhost" }, new String[0], new String[0], "Dec 1",
				"100%effort");
		String xml = new String(SyncCommand.encode(new SyncCommand[] { send }, (short) 3), "UTF-8");
		assertTrue(xml, xml.indexOf("<Subject>50%a off</Subject>") > 0);
		assertTrue(xml, xml.indexOf(">100%effort</ContentData>") > 0);
	}

	/**
	 * A minimal SyncML reply: the caller's header status, then one command status with CmdID 2 and
	 * code 404.
	 */
	private static String reply(String headerStatus) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2"
				+ "</VerDTD><SessionID>digest</SessionID><MsgID>1</MsgID><Target><LocURI/></Target><Source>"
				+ "<LocURI>/email/P1</LocURI></Source></SyncHdr><SyncBody>" + headerStatus
				+ "<Status><CmdID>2</CmdID><CmdRef>x</CmdRef><Data>404</Data></Status></SyncBody></SyncML>";
	}

	@Test
	public void headerStatusComesFirstAndTellsTheChallengeApart() {
		SyncCommand[] one = { SyncCommand.createGetAccount(null, header()) };
		SyncResponse passcode = new SyncResponse(reply("<Status><CmdID>1</CmdID><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd>"
				+ "<Chal><Meta><Type xmlns=\"syncml:metinf\">ozmail:auth-passcode</Type></Meta></Chal><Data>401</Data>"
				+ "</Status>"), one);
		// A 401 with the passcode challenge type sets authPasscode; the basic challenge with 407
		// below leaves it false.
		assertEquals(401, passcode.statusCode);
		assertTrue(passcode.authPasscode);
		SyncResponse basic = new SyncResponse(reply("<Status><CmdID>1</CmdID><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd>"
				+ "<Chal><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic</Type></Meta></Chal><Data>407</Data>"
				+ "</Status>"), one);
		assertEquals(407, basic.statusCode);
		assertFalse(basic.authPasscode);
		// The header status is taken out, so the body starts at the command status.
		assertTrue(basic.syncBody.startsWith("<Status><CmdID>2</CmdID>"));
		// With no newlines in the reply the greedy pattern removes every Status element, and a
		// reply without a header status reads as 200.
		assertEquals(200, new SyncResponse(reply("").replaceAll("<Status>.*</Status>", ""), one).statusCode);
	}

	@Test
	public void commandStatusesAreReadByCommandType() {
		SyncCommand profile = SyncCommand.createGetProfile(null, header());
		SyncCommand folders = SyncCommand.createGetAccount(null, header());
		SyncCommand list = SyncCommand.createFilterMessage(null, header(), 0, "Inbox", "Inbox", "", "", false);
		SyncResponse r = new SyncResponse(reply(""), new SyncCommand[] { profile, folders, list });
		// The filter's entry name is set to 404, while the empty name matches no command.
		r.setItemCode(list.getEntry(0).name, (short) 404);
		r.setItemCode("", (short) 500);
		// Codes are looked up by command type: types 14 and 1 (the other two commands) keep 200,
		// type 2 returns the 404 set above, and type 16, which is not in the batch, gives -1.
		assertEquals(200, r.getItemCode((short) 14));
		assertEquals(200, r.getItemCode((short) 1));
		assertEquals(404, r.getItemCode((short) 2));
		assertEquals(-1, r.getItemCode((short) 16));
		assertEquals(list.getEntry(0).name, r.getItemName((short) 2));
		// 404, 204 and 212 count as failures, while 200 and 205 do not.
		assertTrue(r.isFailure((short) 404));
		assertTrue(r.isFailure((short) 204));
		assertTrue(r.isFailure((short) 212));
		assertFalse(r.isFailure((short) 200));
		assertFalse(r.isFailure((short) 205));
	}
}
