/*
 * Checks that an unanswered idle alert ends the client. The last activity is set back by the
 * timeout plus 61 seconds. The timer thread's monitor is notified until the alert appears, and
 * then until that thread ends. After that shuttingDown must be set.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The idle alert left unanswered: the client ends itself a minute after it. */
public class IdleExitTest extends MidletHarness {

	@Test
	public void unansweredIdleAlertEndsTheClient() throws Exception {
		call(getClass(), "checkIdleExit");
	}

	static void checkIdleExit() throws Exception {
		AccountListJobsTest.accountList();
		MailAppController.lastActivityTime = System.currentTimeMillis() - MailAppController.timeoutMillis - 61000;
		Thread timer = MailAppController.timerThread;
		long end = System.currentTimeMillis() + 5000;
		while (MailAppController.instance.idleAlert == null && System.currentTimeMillis() < end) {
			wake();
			Thread.sleep(20);
		}
		assertNotNull(MailAppController.instance.idleAlert);
		for (end = System.currentTimeMillis() + 5000; timer.isAlive() && System.currentTimeMillis() < end;) {
			wake();
			timer.join(100);
		}
		assertTrue(((Boolean) AccountListJobsTest.field(MailAppController.instance, "shuttingDown")).booleanValue());
	}

	/**
	 * Notifying the controller's monitor under its lock wakes the timer thread if it waits there,
	 * so its idle check runs without waiting out its own delay.
	 */
	static void wake() {
		synchronized (MailAppController.monitor) {
			MailAppController.monitor.notify();
		}
	}
}
