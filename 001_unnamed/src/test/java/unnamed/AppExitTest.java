/*
 * Checks the exit confirmation from the account list. Cancelling it brings back the accounts
 * screen and leaves global 9 at 0. Confirming with the first choice checked sets shuttingDown and
 * stores "1" at index 9 of the GLOBALCONF record, so a later exit skips the question.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the account list: the confirmation, and its "don't ask again". */
public class AppExitTest extends MidletHarness {

	@Test
	public void exitAsksUntilToldNotTo() throws Exception {
		call(getClass(), "checkExit");
	}

	static void checkExit() throws Exception {
		ItemListScreen list = AccountListJobsTest.accountList();
		MenuScreen accounts = (MenuScreen) DisplayManager.getScreen();
		list.onCommand(MenuScreen.exitCommand, null, accounts);
		MenuScreen ask = (MenuScreen) DisplayManager.getScreen();
		assertTrue(AccountListJobsTest.text(ask), AccountListJobsTest.text(ask).indexOf("|s76") >= 0);
		ScreenFactory dialog = (ScreenFactory) ask.commandListener;
		dialog.onCommand(dialog.cancelCommand, null, ask);
		assertSame(accounts, DisplayManager.getScreen());
		assertEquals(0, EmailAccounts.getGlobalInt((short) 9));

		list.onCommand(MenuScreen.exitCommand, null, accounts);
		ask = (MenuScreen) DisplayManager.getScreen();
		dialog = (ScreenFactory) ask.commandListener;
		((FormItem) AccountListJobsTest.field(dialog, "list")).setChecked(0, true);
		dialog.onCommand(dialog.okCommand, null, ask);
		assertTrue(((Boolean) AccountListJobsTest.field(MailAppController.instance, "shuttingDown")).booleanValue());
		// the answer is stored, so the next exit does not ask
		assertEquals("1", new PersistentStore("ACCT-", -1, -1, false).getStrings("GLOBALCONF")[9]);
	}
}
