/*
 * Drives the running mail client through its account list and checks the jobs that need no server.
 * Each test method hands a static check method to the harness's call by name. Each check reaches
 * the list through accountList, which stores one account if there is none, dispatches a cancel and
 * closes a mode-1 list, so the list's m_messageList screen is current. The helpers read a screen's
 * text as '|'-prefixed item texts, collect its choice items and read private fields by reflection.
 * Tests that expect a platform request start a MicroEmulator listener before the check and poll
 * its collected text afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The jobs offered from the account list that need no server: settings, about and the web link,
 * a link inside a message, and the idle alert.
 */
public class AccountListJobsTest extends MidletHarness {

	@Test
	public void settingsAreSavedAndShownAgain() throws Exception {
		call(getClass(), "checkSettings");
	}

	static void checkSettings() throws Exception {
		ItemListScreen list = accountList();
		// The back command on the account list is what brings up the settings form here; its first
		// and fourth choice items are the sound and two-line choices changed below.
		list.onCommand(list.backCommand, null, (MenuScreen) DisplayManager.getScreen());
		MenuScreen form = (MenuScreen) DisplayManager.getScreen();
		FormItem sound = choices(form)[0];
		FormItem twoLines = choices(form)[3];
		// Each choice is cleared at its current selection before the new index is checked, so a
		// single-choice group keeps one entry: sound ends at index 2 and the two-line choice at
		// index 0.
		sound.setChecked(sound.firstChecked(), false);
		sound.setChecked(2, true);
		twoLines.setChecked(twoLines.firstChecked(), false);
		twoLines.setChecked(0, true);
		// okCommand is a private static field of SettingsForm, read by reflection; pressing it
		// stores the choices and brings back the message list screen.
		form.commandListener.onCommand((javax.microedition.lcdui.Command) staticField(SettingsForm.class, "okCommand"),
				null, form);
		assertSame(field(list, "m_messageList"), DisplayManager.getScreen());
		// the stored values are read again as after a restart
		EmailAccounts.loadAccounts();
		// Global 16 holds the sound index 2 as it was set. Global 3 reads 1 for the two-line
		// choice checked at index 0, so that setting is not stored as its index.
		assertEquals(2, EmailAccounts.getGlobalInt((short) 16));
		assertEquals(1, EmailAccounts.getGlobalInt((short) 3));
		// A new SettingsForm, refreshed, becomes the current screen, so the choices checked below
		// come from the stored values and not from the earlier form.
		new SettingsForm(MailAppController.instance, null, false).refresh();
		FormItem[] shown = choices((MenuScreen) DisplayManager.getScreen());
		assertEquals(2, shown[0].firstChecked());
		assertEquals(0, shown[3].firstChecked());
	}

	@Test
	public void aboutShowsTheVersionAndTheWebLinkGoesToThePhone() throws Exception {
		// The listener is registered before the check runs, so a request made during the check is
		// collected.
		String[] requested = listenForPlatformRequests();
		call(getClass(), "checkAbout");
		// The web link is string 116, which the test strings file gives as this address (see
		// LocaleStringsTest).
		waitFor(requested, "http://localhost:8090/s116");
	}

	static void checkAbout() throws Exception {
		ItemListScreen list = accountList();
		list.onCommand(list.helpCommand, null, (MenuScreen) DisplayManager.getScreen());
		MenuScreen about = (MenuScreen) DisplayManager.getScreen();
		// The test strings file renders string n as "sn", so the about text shows the version as
		// string 591 followed by ".0.0".
		assertTrue(text(about), text(about).indexOf("|s591.0.0") >= 0);
		MailAppController.instance.onCommand(MenuScreen.OK_COMMAND, null, about);
		assertSame(field(list, "m_messageList"), DisplayManager.getScreen());
		list.onCommand(list.linkCommand, null, (MenuScreen) DisplayManager.getScreen());
	}

	@Test
	public void linkInAMessageGoesThroughThePrompt() throws Exception {
		String[] requested = listenForPlatformRequests();
		call(getClass(), "checkLink");
		waitFor(requested, "http://www.example.org");
	}

	static void checkLink() throws Exception {
		ItemListScreen list = accountList();
		MenuScreen shown = (MenuScreen) DisplayManager.getScreen();
		FormItem link = FormItem.createStyledText(shown, "www.example.org", 10, true, false, 0, false, false);
		link.title = "www.example.org";
		link.handleCommand(MenuScreen.menuCommandOne);
		MenuScreen prompt = (MenuScreen) DisplayManager.getScreen();
		assertTrue(text(prompt), text(prompt).indexOf("http://www.example.org") >= 0);
		// moreCommand confirms the prompt. This makes the platform request that the test method
		// waits for, and brings back the message list.
		MailAppController.instance.onCommand(MenuScreen.moreCommand, null, prompt);
		assertSame(field(list, "m_messageList"), DisplayManager.getScreen());
		// a phone link keeps its digits only, and closing the prompt requests nothing
		link.type = 11;
		link.title = "+1 (555) 010-0199";
		link.handleCommand(MenuScreen.menuCommandOne);
		prompt = (MenuScreen) DisplayManager.getScreen();
		assertTrue(text(prompt), text(prompt).indexOf("tel:+15550100199") >= 0);
		// closeCommand dismisses the prompt without a request and clears the controller's
		// linkPrompt field.
		MailAppController.instance.onCommand(MenuScreen.closeCommand, null, prompt);
		assertNull(field(MailAppController.instance, "linkPrompt"));
	}

	@Test
	public void idleAlertAppearsAfterTheTimeoutAndIsDismissed() throws Exception {
		call(getClass(), "checkIdleAlert");
	}

	static void checkIdleAlert() throws Exception {
		ItemListScreen list = accountList();
		assertEquals(300000, MailAppController.timeoutMillis);
		// Moving the last activity back by the 300000 ms timeout plus one second makes the client
		// idle at once, with no real wait.
		MailAppController.lastActivityTime = System.currentTimeMillis() - MailAppController.timeoutMillis - 1000;
		long end = System.currentTimeMillis() + 5000;
		// Waits up to five seconds for the idle alert to exist and for the controller state to
		// reach 265. The timer's monitor is woken every 20 ms so the idle check runs sooner.
		while ((MailAppController.instance.idleAlert == null
				|| ((Integer) field(MailAppController.instance, "state")).intValue() != 265)
				&& System.currentTimeMillis() < end) {
			IdleExitTest.wake();
			Thread.sleep(20);
		}
		MenuScreen alert = MailAppController.instance.idleAlert;
		assertSame(alert, DisplayManager.getScreen());
		assertTrue(text(alert), text(alert).indexOf("|s69") >= 0);
		// Answering the alert with moreCommand clears idleAlert and brings back the message list.
		MailAppController.instance.onCommand(MenuScreen.moreCommand, null, alert);
		assertNull(MailAppController.instance.idleAlert);
		assertSame(field(list, "m_messageList"), DisplayManager.getScreen());
	}

	/** The account list, with one stored account. */
	static ItemListScreen accountList() throws Exception {
		// An account is created and stored only when none is stored, so repeated calls reuse the
		// same account.
		if (EmailAccounts.getAccountCount() == 0) {
			int idx = EmailAccounts.createAccount(1, "n", "me", "pw", true, "me@localhost", "", -1, "", "off", "");
			EmailAccounts.persistAccountConfig(idx);
		}
		// After the cancel, progressTask holds the account list screen. A list left in mode 1 is
		// closed so that m_messageList is the screen shown.
		MailAppController.instance.dispatch(EngineBase.buildCancel());
		ItemListScreen list = (ItemListScreen) field(MailAppController.instance, "progressTask");
		if (((Short) field(list, "mode")).shortValue() == 1) {
			list.onCommand(MenuScreen.closeCommand, null, null);
		}
		assertSame(field(list, "m_messageList"), DisplayManager.getScreen());
		return list;
	}

	static FormItem[] choices(MenuScreen form) {
		java.util.Vector found = new java.util.Vector();
		for (TimedComponent item = form.firstItem; item != null; item = item.nextItem) {
			// Type 5 marks the choice items; they are returned in form order, which the
			// index-based picks in checkSettings rely on.
			if (item.type == 5) {
				found.addElement(item);
			}
		}
		FormItem[] result = new FormItem[found.size()];
		found.copyInto(result);
		return result;
	}

	static String text(MenuScreen screen) {
		StringBuffer shown = new StringBuffer();
		for (TimedComponent item = screen.firstItem; item != null; item = item.nextItem) {
			// An item counts as shown text if it has type 9 or its text is set. The '|' prefix
			// lets a check such as "|s76" match text at the start of an item.
			if (item instanceof FormItem && (item.type == 9 || ((FormItem) item).text != null)) {
				shown.append('|').append(((FormItem) item).getText());
			}
		}
		return shown.toString();
	}

	/** MicroEmulator without its window reports each platformRequest as a message (outside the client). */
	static String[] listenForPlatformRequests() {
		// The one-element array lets the anonymous listener append to text that waitFor polls.
		// Appends are made under the array's lock.
		final String[] seen = { "" };
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				synchronized (seen) {
					seen[0] += text;
				}
			}
		});
		return seen;
	}

	static void waitFor(String[] seen, String url) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Polls every 20 ms for up to five seconds, then asserts, with the collected text as the
		// failure message.
		while (seen[0].indexOf(url) < 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(seen[0], seen[0].indexOf(url) >= 0);
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the object's own class, so an inherited field is not
		// found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static Object staticField(Class owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
