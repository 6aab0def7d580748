/*
 * Checks composer and message-list jobs on a session built by hand. session() takes the stored
 * account from AccountListJobsTest.accountList and builds an AppContext on the controller's mail
 * engine, with the inbox first and the local drafts folder second. It then sets that session as
 * the engine's request. compose() dispatches request 4097 and returns the composer whose editor
 * form is shown. Composer fields 2, 3 and 4 are the to, subject and body that the checks fill.
 * Saved drafts are read back from session.draftFolder.messages through count, subjects, ids and
 * getBody.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jobs of a signed-in session that need no server: drafts kept in the local drafts folder and
 * opened again from its list, the address picker, and the message list's help and credits.
 */
public class ComposerJobsTest extends MidletHarness {

	@Test
	public void draftIsSavedAndReopenedFromTheList() throws Exception {
		call(getClass(), "checkDraft");
	}

	static void checkDraft() throws Exception {
		AppContext session = session();
		MessageComposer composer = compose();
		composer.setFieldText(2, "you@localhost");
		composer.setFieldText(3, "subject one");
		composer.setFieldText(4, "first body");
		// Saving with the editor form stores the message as a draft in the local drafts folder.
		composer.onCommand(composer.saveCommand, null, (MenuScreen) composer.editorForm);
		MessageCache drafts = session.draftFolder.messages;
		assertEquals(1, drafts.count);
		assertEquals("subject one", drafts.subjects[0]);
		assertEquals("first body", drafts.getBody(drafts.ids[0]));

		// the drafts folder is listed, and opening its message (4101) brings the draft back
		session.mailboxes.move(1);
		assertSame(session.draftFolder, session.mailboxes.currentItem());
		drafts.select(0);
		// Request 4101 opens the selected draft in a composer with send type 4, filled from the
		// stored draft.
		MailAppController.instance.dispatch(EngineBase.buildRequest((short) 4101, null, EngineBase.buildClose(), true));
		MessageComposer reopened = (MessageComposer) AccountListJobsTest.field(MailAppController.instance,
				"composer");
		assertEquals(4, reopened.sendType);
		assertEquals("you@localhost", reopened.getFieldText(2));
		assertEquals("subject one", reopened.getFieldText(3));
		assertEquals("first body", reopened.getFieldText(4));

		// saving it again overwrites it; a new message is refused once ten drafts are kept
		reopened.setFieldText(3, "subject two");
		// A reopened draft overwrites its own entry, so the count stays at 1 while the subject
		// changes.
		reopened.onCommand(reopened.saveCommand, null, (MenuScreen) reopened.editorForm);
		assertEquals(1, drafts.count);
		assertEquals("subject two", drafts.subjects[0]);
		// Moves back to the inbox so the next nine composes are new drafts; with the first one
		// that makes ten.
		session.mailboxes.move(-1);
		for (int i = 1; i < 10; i++) {
			MessageComposer next = compose();
			next.setFieldText(2, "you@localhost");
			next.onCommand(next.saveCommand, null, (MenuScreen) next.editorForm);
		}
		assertEquals(10, drafts.count);
		MessageComposer eleventh = compose();
		eleventh.setFieldText(2, "you@localhost");
		// An eleventh draft is refused: the count stays at ten and the screen shown carries string
		// 58.
		eleventh.onCommand(eleventh.saveCommand, null, (MenuScreen) eleventh.editorForm);
		assertEquals(10, drafts.count);
		assertTrue(AccountListJobsTest.text((MenuScreen) DisplayManager.getScreen()).indexOf("|s58") >= 0);
	}

	@Test
	public void addressPickerFillsTheToField() throws Exception {
		call(getClass(), "checkPicker");
	}

	static void checkPicker() throws Exception {
		AppContext session = session();
		session.setRecipients(new String[] { "friend@localhost", "other@localhost" });
		MessageComposer composer = compose();
		composer.getCommands((TimedComponent) composer.subjectField, (MenuScreen) composer.editorForm);
		composer.onCommand(composer.viewToCommand, null, (MenuScreen) composer.editorForm);
		MenuScreen picker = (MenuScreen) DisplayManager.getScreen();
		assertTrue(AccountListJobsTest.text(picker), AccountListJobsTest.text(picker).indexOf("|other@localhost") >= 0);
		for (TimedComponent item = picker.firstItem; item != null; item = item.nextItem) {
			// The picker items carry their index as title; focusing item "1" picks the second
			// address, other@localhost.
			if ("1".equals(item.title)) {
				picker.focusedItem = item;
			}
		}
		ScreenFactory list = (ScreenFactory) picker.commandListener;
		list.onCommand((javax.microedition.lcdui.Command) AccountListJobsTest.field(list, "selectCommand"), null, picker);
		assertSame((MenuScreen) composer.editorForm, DisplayManager.getScreen());
		// The picked address goes into the to field with a ';' after it.
		assertEquals("other@localhost;", composer.getFieldText(2));
	}

	@Test
	public void longSubjectIsKeptAndDraftsAddedToAnEmptyListDoNotFail() throws Exception {
		call(getClass(), "checkLongSubjectAndLoneDrafts");
	}

	static void checkLongSubjectAndLoneDrafts() throws Exception {
		AppContext session = session();
		// The subject is longer than eighty characters, and getFieldText must return it whole.
		String subject = "a subject of more than eighty characters, as a draft or a reply to a long thread may well have it";
		MessageComposer composer = compose();
		composer.setFieldText(3, subject);
		assertEquals(subject, composer.getFieldText(3));
		// a server that lists no mailbox: the local drafts folder is added to an empty list
		MailboxList boxes = new MailboxList(false);
		boxes.addItem(session.draftFolder);
		ItemKind inbox = new ItemKind("Inbox", "Inbox", LocaleStrings.get(1016), (short) 0, (short) 0, true, true,
				true, false, 0, 0, 20);
		boxes.addItem(inbox);
		assertSame(inbox, boxes.currentItem());
	}

	@Test
	public void messageListOffersHelpAndCredits() throws Exception {
		String[] requested = AccountListJobsTest.listenForPlatformRequests();
		call(getClass(), "checkListHelpAndCredits");
		AccountListJobsTest.waitFor(requested, "http://localhost:8090/help");
	}

	static void checkListHelpAndCredits() throws Exception {
		AppContext session = session();
		ItemKind inbox = session.mailboxes.currentItem();
		// The inbox's message cache is attached to it before the text message is dispatched.
		// folderFormFactory then holds the message list with its help and info commands.
		inbox.attach(inbox.messages);
		MailAppController.instance.dispatch(EngineBase.buildTextMessage(null));
		ResultListScreen list = (ResultListScreen) AccountListJobsTest.field(MailAppController.instance,
				"folderFormFactory");
		MenuScreen messages = (MenuScreen) DisplayManager.getScreen();
		// help: the provider template's help text, offered as a link
		list.onCommand(list.searchHelpCommand, null, messages);
		MenuScreen prompt = (MenuScreen) DisplayManager.getScreen();
		assertTrue(AccountListJobsTest.text(prompt), AccountListJobsTest.text(prompt).indexOf("http://localhost:8090/help") >= 0);
		MailAppController.instance.onCommand(MenuScreen.moreCommand, null, prompt);
		// credits: the settings form with its heading, back to the list
		list.onCommand(list.infoCommand, null, (MenuScreen) DisplayManager.getScreen());
		MenuScreen credits = (MenuScreen) DisplayManager.getScreen();
		assertTrue(AccountListJobsTest.text(credits), AccountListJobsTest.text(credits).indexOf("|s1038") >= 0);
		// SettingsForm's cancelCommand leaves the credits and shows the message list's form again,
		// with controller state 268.
		credits.commandListener.onCommand((javax.microedition.lcdui.Command) AccountListJobsTest.staticField(
				SettingsForm.class, "cancelCommand"), null, credits);
		Object shown = AccountListJobsTest.field(MailAppController.instance, "folderFormFactory");
		assertSame(AccountListJobsTest.field(shown, "form"), DisplayManager.getScreen());
		assertEquals(268, ((Integer) AccountListJobsTest.field(MailAppController.instance, "state")).intValue());
	}

	@Test
	public void editedFieldsAndFormsStayUsable() throws Exception {
		call(getClass(), "checkFieldsAndForm");
	}

	static void checkFieldsAndForm() throws Exception {
		// preset text with a line break before the caret is drawn from the caret's line
		MenuScreen form = new MenuScreen(MailAppController.instance);
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
		// Each field is painted with preset text that has a line break before the caret. The check
		// passes if painting throws nothing.
		FormItem.createTextField(form, "s", "ab\ncd").paint(g, true);
		FormItem.createNumberField(form, "n", "12\n34", 0, 10).paint(g, true);
		// items removed again free their place: the form still takes an item after 500 removals
		for (int i = 0; i < 500; i++) {
			FormItem item = FormItem.createText(form, "x", false, false);
			form.addItem(item);
			form.removeItem(item);
		}
		FormItem last = FormItem.createText(form, "y", false, false);
		form.addItem(last);
		assertTrue(form.containsItem(last));
	}

	/** A signed-in session as the login leaves it: the inbox, and the local drafts folder listed. */
	static AppContext session() throws Exception {
		AccountListJobsTest.accountList();
		EmailAccounts.setCurrentAccountIndex(0);
		InboxController engine = MailAppController.instance.mailEngine;
		// The session uses the test server's sync URL and the stored account's "me" and "pw".
		AppContext session = new AppContext("http://localhost:8090/sync", "d1", (short) 1, "", "me", "",
				"me@localhost", "pw", "c", "", (short) 3, 2, engine, MailAppController.instance, engine, true, null,
				com.oz.mobile.libraries.application.MobileClient.resources);
		MailboxList boxes = new MailboxList(false);
		boxes.addItem(new ItemKind("Inbox", "Inbox", LocaleStrings.get(1016), (short) 0, (short) 0, true, true, true,
				false, 0, 0, 20));
		boxes.addItem(session.draftFolder);
		session.mailboxes = boxes;
		// The session is stored as the engine's request and returned so that checks reach its
		// folders and mailbox list.
		engine.request = session;
		return session;
	}

	/** A new message, as the message list's compose command opens it (4097). */
	static MessageComposer compose() throws Exception {
		MailAppController.instance.dispatch(EngineBase.buildRequest((short) 4097, null, EngineBase.buildTextMessage(null),
				false));
		MessageComposer composer = (MessageComposer) AccountListJobsTest.field(MailAppController.instance,
				"composer");
		assertSame((MenuScreen) composer.editorForm, DisplayManager.getScreen());
		return composer;
	}
}
