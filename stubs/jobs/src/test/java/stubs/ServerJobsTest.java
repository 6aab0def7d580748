package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.Message;
import org.microemu.log.Logger;

/**
 * The e-mail client's server jobs, one after the other as a user does them: the client (started
 * by MicroEmulator without its window from client.jad, pointed at this JVM's stand-in on a free
 * port) does each job through its own classes (unnamed.ServerJobsClient), and the stand-in's
 * store shows the result.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerJobsTest {

	private static MailStore store;
	private static HttpServer server;
	private static MIDlet midlet;
	private static final String UPGRADE = "upgrade 2.5 http://localhost/get/v2.5 Version 2.5 is out";
	/** The last message of MicroEmulator, e.g. the URL of a platformRequest. */
	private static volatile String shown = "";

	@BeforeClass
	public static void start() throws Exception {
		File data = File.createTempFile("accounts", ".txt");
		data.deleteOnExit();
		Files.write(data.toPath(), (new String(Files.readAllBytes(new File("../accounts.txt").toPath()),
				StandardCharsets.UTF_8) + UPGRADE + "\n").getBytes(StandardCharsets.UTF_8));
		store = MailStore.load(data.getPath());
		Message.addListener((level, title, text, e) -> shown = text);
		server = MailServer.serve(store, 0);
		File jad = File.createTempFile("client", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("../../001_unnamed/client.jad").toPath()),
				StandardCharsets.UTF_8);
		Files.write(jad.toPath(), text.replace("localhost:8090", "localhost:" + server.getAddress().getPort())
				.getBytes(StandardCharsets.UTF_8));
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
		Logger.removeAllAppenders();
		Headless.main(new String[] {"--propertiesjad", jad.getAbsolutePath(),
				"com.oz.mobile.libraries.application.MobileClient"});
		long end = System.currentTimeMillis() + 20000;
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		((MIDletClassLoader) midlet.getClass().getClassLoader()).addClassURL("unnamed.ServerJobsClient");
		while (!((Boolean) client("started")) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (midlet != null) {
			Class<?> c = midlet.getClass().getClassLoader().loadClass("com.oz.mobile.libraries.application.MobileClient");
			c.getMethod("terminate").invoke(c.getField("midlet").get(null));
		}
		server.stop(0);
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		f.delete();
	}

	/** Runs a static method of unnamed.ServerJobsClient in the client's class loader. */
	private static Object client(String name, Object... args) throws Exception {
		Class<?> c = midlet.getClass().getClassLoader().loadClass("unnamed.ServerJobsClient");
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new Exception(e.getCause());
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static MailStore.Account me() {
		return store.findUser("me");
	}

	@Test
	public void job01TermsAreShownAndAcceptedOnFirstUse() throws Exception {
		// shown from the server's text; Accept opens the account editor (acceptTerms waits for it)
		String terms = (String) client("acceptTerms");
		assertTrue(terms, terms.contains(store.terms.substring(0, 20)));
	}

	@Test
	public void job02WrongPasswordGetsTheClientsErrorThenTheRightOneSignsIn() throws Exception {
		String error = (String) client("error", 1010);
		assertTrue((String) client("signIn", "me", "wrong", error), client("screenText").toString().contains(error));
		assertTrue(me().sessions.isEmpty());
		client("acceptTerms");
		client("signIn", "me", "secret", null);
		assertEquals(1, me().sessions.size());
		assertEquals("accepted", me().profile.get("term/read"));
	}

	@Test
	public void job03InboxListsItsNewestMessages() throws Exception {
		String list = (String) client("list");
		assertTrue(list, list.startsWith("Inbox:Notes for the meeting;Test message 23;"));
		assertTrue(list, list.endsWith("Test message 5;more"));
	}

	@Test
	public void job04FoldersAreSwitched() throws Exception {
		assertEquals("Sent:Hello Ann;end", client("openFolder", "Sent"));
		assertEquals("Inbox", ((String) client("openFolder", "Inbox")).substring(0, 5));
	}

	@Test
	public void job05RefreshAndOlderNewerPages() throws Exception {
		assertTrue(((String) client("page", 0)).startsWith("Inbox:Notes for the meeting;"));
		assertEquals("Inbox:Test message 4;Test message 3;Test message 2;Test message 1;end", client("page", 1));
		String newer = (String) client("page", -1);
		assertTrue(newer, newer.startsWith("Inbox:Notes for the meeting;") && newer.endsWith(";Test message 5;more"));
		assertEquals("the newest page has no newer row", Boolean.FALSE, client("newerRow"));
	}

	@Test
	public void job06ReadingPagesTheBodyAndMarksItRead() throws Exception {
		MailStore.Message notes = me().folder("Inbox").messages.get(me().folder("Inbox").indexOf("24"));
		assertFalse(notes.seen);
		String first = (String) client("read", 0, 0);
		assertTrue(first, first.startsWith("24:0:" + notes.body.substring(0, 100)));
		assertTrue(notes.seen);
		String view = (String) client("screenText");
		assertTrue(view, view.contains("|meeting|") && view.contains("|Bob Third|")
				&& view.contains("|Line 2: the body"));
		String second = (String) client("read", -1, 1);
		assertTrue(second, second.startsWith("24:1:" + notes.body.substring(3072, 3172)));
		String back = (String) client("read", -1, -1);
		assertTrue(back, back.startsWith("24:0:" + notes.body.substring(0, 100)));
	}

	private static MailStore.Message find(MailStore.Account a, String folder, String subject) {
		for (MailStore.Message m : a.folder(folder).messages) {
			if (m.subject.equals(subject)) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void job07MarkUnread() throws Exception {
		assertFalse((Boolean) client("markUnread"));
		assertFalse(find(me(), "Inbox", "Notes for the meeting").seen);
	}

	@Test
	public void job08ComposeAndSend() throws Exception {
		String done = (String) client("error", 82);
		assertTrue(((String) client("send", 0, "ann@mail.test", "New one", "Body of the new one")).contains(done));
		assertEquals("Body of the new one", find(me(), "Sent", "New one").body);
		assertEquals("Body of the new one", find(store.findUser("ann"), "Inbox", "New one").body);
		String refused = (String) client("error", 31);
		assertTrue(((String) client("sendToNobody")).contains(refused));
		assertEquals(null, find(me(), "Sent", "To nobody"));
	}

	@Test
	public void job09ReplyReplyAllAndForwardWithTheAttachmentsNamed() throws Exception {
		String done = (String) client("error", 82);
		// the composer of a reply (to all) sends only the addresses added by hand
		assertTrue(((String) client("send", 1, "", "Re: notes", "reply")).contains(done));
		assertTrue(((String) client("send", 2, "", "Re: all notes", "all")).contains(done));
		assertTrue(((String) client("send", 3, "ann@mail.test", "Fw: notes", "fw")).contains(done));
		assertEquals("reply", find(store.findUser("bob"), "Inbox", "Re: notes").body);
		assertEquals("all", find(store.findUser("bob"), "Inbox", "Re: all notes").body);
		assertEquals("all", find(store.findUser("ann"), "Inbox", "Re: all notes").body);
		assertEquals(null, find(me(), "Inbox", "Re: all notes"));
		assertTrue(find(me(), "Inbox", "Notes for the meeting").answered);
		assertEquals(2, find(store.findUser("ann"), "Inbox", "Fw: notes").attachments.size());
	}

	@Test
	public void job10DeleteOneThenSeveralInCheckMode() throws Exception {
		String left = (String) client("delete", new int[0]);
		assertTrue(left, left.startsWith("Inbox:Test message 23;"));
		assertEquals("Notes for the meeting", me().folder("Trash").messages.get(0).subject);
		left = (String) client("delete", new int[] {0, 1});
		assertTrue(left, left.startsWith("Inbox:Test message 21;"));
		assertEquals(3, me().folder("Trash").messages.size());
	}

	@Test
	public void job11NewMailAlertsOffAndOn() throws Exception {
		assertEquals("off", client("alerts", false));
		assertEquals("off", me().profile.get("notification/status"));
		assertEquals("all", client("alerts", true));
		assertEquals("all", me().profile.get("notification/status"));
	}

	@Test
	public void job11bAnUnknownSessionGets407AndTheClientSignsInAgain() throws Exception {
		me().sessions.clear();
		client("openWithoutPassword");
		client("waitList");
		assertEquals(1, me().sessions.size());
	}

	@Test
	public void job11cADraftIsSentLater() throws Exception {
		assertEquals(0, client("sendDraftLater", "ann@mail.test", "Later one", "Body of the draft"));
		assertEquals("Body of the draft", find(me(), "Sent", "Later one").body);
		assertEquals("Body of the draft", find(store.findUser("ann"), "Inbox", "Later one").body);
	}

	@Test
	public void job12DeletingTheAccountSwitchesItsAlertsOff() throws Exception {
		assertEquals("all", me().profile.get("notification/status"));
		assertEquals(0, client("deleteAccount"));
		assertEquals("off", me().profile.get("notification/status"));
	}

	@Test
	public void job13TheAccountListsUpgradeCheckShowsTheOfferAndItsLinkOpensItKeepingTheVersion() throws Exception {
		// the link ends the client, as it leaves for the download
		String[] offer = (String[]) client("takeUpgrade");
		assertTrue(offer[0], offer[0].contains("Version 2.5 is out"));
		assertEquals("2.5", offer[1]);
		for (int i = 0; i < 100 && !shown.endsWith(" http://localhost/get/v2.5"); i++) {
			Thread.sleep(50);
		}
		assertTrue(shown, shown.endsWith(" http://localhost/get/v2.5"));
	}
}
