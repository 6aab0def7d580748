package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

/**
 * The client side of ServerJobsTest: runs in the MIDlet's class loader and starts each job as
 * the client's screens do, then waits for the client's own result (its screen, its caches).
 */
final class ServerJobsClient {

	private static MailAppController app() {
		return MailAppController.instance;
	}

	static AppContext session() {
		return app().mailEngine.request;
	}

	static MessageCache messages() {
		return session().mailboxes.currentItem().messages;
	}

	/** The start has run: the splash has given way to the provider list. */
	static Boolean started() {
		return new Boolean(app() != null && DisplayManager.getScreen() != null
				&& DisplayManager.getScreen() != MailAppController.splashForm);
	}

	/** The texts of the items of the screen shown. */
	static String screenText() {
		StringBuffer b = new StringBuffer();
		BaseScreen screen = DisplayManager.getScreen();
		if (screen instanceof MenuScreen) {
			for (TimedComponent c = ((MenuScreen) screen).firstItem; c != null; c = c.nextItem) {
				if (c instanceof FormItem && ((FormItem) c).text != null) {
					b.append(((FormItem) c).getText()).append('|');
				}
			}
		}
		return b.toString();
	}

	/** Waits until the screen shows the text (and no request is on the connection). */
	static void waitText(String part) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (screenText().indexOf(part) >= 0 && (session() == null || !session().loading)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no '" + part + "' on the screen: " + screenText());
	}

	/** Waits until the client shows the message list (state 268) with no request running. */
	static void waitList() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (app().state == 268 && session() != null && !session().loading && messages().loaded) {
				Thread.sleep(200);
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message list: state " + app().state + ", screen " + screenText());
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The provider's terms from the provider list, accepted: the account editor opens. */
	static String acceptTerms() throws Exception {
		app().setNumber(EmailAccounts.getFirstAccountType(), false);
		waitText("Terms of use");
		String terms = screenText();
		app().onCommand(app().primaryCommand, null, (MenuScreen) DisplayManager.getScreen());
		long end = System.currentTimeMillis() + 5000;
		while (!(((MenuScreen) DisplayManager.getScreen()).commandListener instanceof ItemEditor)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no account editor: " + screenText());
			}
			Thread.sleep(50);
		}
		return terms;
	}

	/** Fills the account editor and saves it; returns the screen's text once the reply is in. */
	static String signIn(String login, String password, String expect) throws Exception {
		ItemEditor editor = (ItemEditor) ((MenuScreen) DisplayManager.getScreen()).commandListener;
		((FormItem) field(editor, "loginField")).setText(login);
		((FormItem) field(editor, "passwordField")).setText(password);
		editor.onCommand((Command) field(editor, "saveCommand"), null, (MenuScreen) DisplayManager.getScreen());
		if (expect == null) {
			waitList();
		} else {
			waitText(expect);
		}
		return screenText();
	}

	static String error(int text) {
		return LocaleStrings.get(text);
	}

	/** Path, subject of each message listed (newest first), and whether older ones follow. */
	static String list() {
		MessageCache m = messages();
		StringBuffer b = new StringBuffer(session().mailboxes.currentItem().name).append(':');
		for (int i = 0; i < m.count; i++) {
			b.append(m.getSubject(m.getId(i))).append(';');
		}
		return b.append(m.hasMore()[1] ? "more" : "end").toString();
	}

	/** The folder chosen in the folder list, loaded as its panel's OK does. */
	static String openFolder(String path) throws Exception {
		MailboxList folders = session().mailboxes;
		for (int i = folders.names().length; i > 0 && !path.equals(folders.currentItem().name); i--) {
			folders.move(1);
		}
		app().dispatch(EngineBase.buildTextMessage(null));
		waitList();
		return list();
	}

	/** Whether the list shows its newer page row. */
	static Boolean newerRow() {
		return Boolean.valueOf(messages().hasMore()[0]);
	}

	/** The list's refresh command, or its older (next) / newer page row. */
	static String page(int direction) throws Exception {
		if (direction == 0) {
			messages().setLoadState(false, true);
		} else {
			messages().fetchPage(direction > 0);
		}
		app().dispatch(EngineBase.buildTextMessage(null));
		waitList();
		return list();
	}

	/** Opens the message at the index (page 0 of its body) or turns its body page (1 next, -1 back). */
	static String read(int index, int turn) throws Exception {
		if (index >= 0) {
			messages().select(index);
		}
		app().dispatch(EngineBase.buildPacket((short) turn, EngineBase.buildTextMessage(null)));
		long end = System.currentTimeMillis() + 15000;
		String id = messages().getId(messages().selectedIndex);
		Thread.sleep(300);
		while (System.currentTimeMillis() < end) {
			PageInfo page = messages().getPart(id);
			if (app().state == 264 && !session().loading && page != null
					&& DisplayManager.getScreen() == field(app(), "messageForm")) {
				Thread.sleep(300);
				return id + ":" + page.offset + ":" + messages().getBody(id);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message body: state " + app().state + ", screen " + screenText());
	}

	/** Waits for the reply to the request just sent, then for the screen it leads to. */
	static String waitReply() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		Thread.sleep(300);
		while (session().loading && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		return screenText();
	}

	/** The message view's mark-unread command; gives the client's own flag of the message. */
	static boolean markUnread() throws Exception {
		MessageCache m = messages();
		app().openAttachmentPreview(session());
		long end = System.currentTimeMillis() + 15000;
		while (m.seen[m.selectedIndex] && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		waitReply();
		return m.seen[m.selectedIndex];
	}

	/**
	 * Composes as the list's and the message view's commands do (0 new, 1 reply, 2 reply all, 3
	 * forward of the message shown) and sends with the composer's own command; gives the screen
	 * that follows. to is the To field, which for a reply (to all) holds only added addresses.
	 */
	static String send(int kind, String to, String subject, String body) throws Exception {
		MessageComposer composer = compose(kind, to, subject, body);
		composer.onCommand(composer.sendCommand, null, (MenuScreen) composer.editorForm);
		waitText(LocaleStrings.get(82));
		return screenText();
	}

	private static MessageComposer compose(int kind, String to, String subject, String body) throws Exception {
		short[] codes = { 4097, 4098, 4099, 4100 };
		app().dispatch(EngineBase.buildRequest(codes[kind], null,
				EngineBase.buildPacket((short) 0, EngineBase.buildTextMessage(null)), false));
		MessageComposer composer = (MessageComposer) field(app(), "composer");
		composer.setFieldText(2, to);
		composer.setFieldText(3, subject);
		composer.setFieldText(4, body);
		return composer;
	}

	/**
	 * Saves a new message as a draft, opens it again from the drafts folder (4101) and sends it; gives
	 * the drafts left once the drafts list is shown again.
	 */
	static int sendDraftLater(String to, String subject, String body) throws Exception {
		MessageComposer composer = compose(0, to, subject, body);
		composer.onCommand(composer.saveCommand, null, (MenuScreen) composer.editorForm);
		MailboxList folders = session().mailboxes;
		for (int i = folders.names().length; i > 0 && folders.currentItem() != session().draftFolder; i--) {
			folders.move(1);
		}
		MessageCache drafts = session().draftFolder.messages;
		drafts.select(drafts.count - 1);
		app().dispatch(EngineBase.buildRequest((short) 4101, null, EngineBase.buildClose(), true));
		MessageComposer reopened = (MessageComposer) field(app(), "composer");
		reopened.onCommand(reopened.sendCommand, null, (MenuScreen) reopened.editorForm);
		waitReply();
		waitList();
		folders.move(-folders.currentIndex());
		return drafts.count;
	}

	/** A send the composer would not let through: no recipient at all. */
	static String sendToNobody() throws Exception {
		app().sendDraft(new String[] { "" }, "To nobody", "x", new String[0], new String[0], session(), "");
		waitText(LocaleStrings.get(31));
		return screenText();
	}

	/** Deletes the selected message, or in check mode the messages at the indexes checked. */
	static String delete(int[] checked) throws Exception {
		MessageCache m = messages();
		for (int i = 0; i < checked.length; i++) {
			m.checked[checked[i]] = true;
		}
		app().openMessageWithDetail(session(), checked.length == 0);
		waitList();
		return list();
	}

	/** The new-mail alert choice of the account list. */
	static String alerts(boolean on) throws Exception {
		app().confirmSend(on, null);
		waitText(LocaleStrings.get(23));
		return EmailAccounts.getAccountConfig(EmailAccounts.getCurrentAccountIndex())[19];
	}

	/** Waits until the screen shown is one of the handler's kind; gives the handler. */
	private static Object waitScreen(Class handler) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!handler.isInstance(((MenuScreen) DisplayManager.getScreen()).commandListener)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + handler.getName() + ": " + screenText());
			}
			Thread.sleep(50);
		}
		return ((MenuScreen) DisplayManager.getScreen()).commandListener;
	}

	/** The account list's delete command, confirmed; gives the number of accounts left. */
	static int deleteAccount() throws Exception {
		app().dispatch(EngineBase.buildCancel());
		ItemListScreen list = (ItemListScreen) waitScreen(ItemListScreen.class);
		list.onCommand((Command) field(list, "editCommand"), null, (MenuScreen) DisplayManager.getScreen());
		list.onCommand((Command) field(list, "confirmYesCommand"), null, (MenuScreen) DisplayManager.getScreen());
		waitReply();
		return EmailAccounts.getAccountCount();
	}

	/**
	 * The account list's upgrade check; its offer taken with the link command. Gives the offer's
	 * text and the version then in global slot 10.
	 */
	static String[] takeUpgrade() throws Exception {
		ItemListScreen list = (ItemListScreen) waitScreen(ItemListScreen.class);
		list.onCommand(list.exitCommand, null, (MenuScreen) DisplayManager.getScreen());
		InboxController engine = (InboxController) waitScreen(InboxController.class);
		String offer = screenText();
		engine.onCommand(engine.linkCommand, null, (MenuScreen) DisplayManager.getScreen());
		return new String[] { offer, EmailAccounts.getGlobalString((short) 10) };
	}

	/** Opens the current account with no password given, as a signed-on account is opened. */
	static String openWithoutPassword() throws Exception {
		app().mailEngine.openAccount(EmailAccounts.getCurrentAccountIndex(), "", LocaleStrings.get(1090), false, false,
				null);
		return waitReply();
	}
}
