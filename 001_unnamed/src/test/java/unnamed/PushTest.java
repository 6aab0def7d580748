package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.cldc.sms.SmsPushRegistry;

import com.oz.mobile.libraries.application.MobileClient;

/** New-mail push: an SMS on the client's SMS port reaches the controller, which counts and alerts. */
public class PushTest {

	@Test
	public void pushTextCountsNewMailAndShowsTheAlert() throws Exception {
		int port = freePort();
		startClient(port);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// The client runs in MicroEmulator's MIDlet class loader; the steps run there too.
		Callable<?> steps = (Callable<?>)midlet.getClass().getClassLoader().loadClass(Steps.class.getName())
				.getConstructor(int.class).newInstance(port);
		assertEquals("unread 1, state 265 over 277", steps.call());
	}

	/**
	 * A push launch: the phone listens on the push port from its start; a text that comes while the
	 * client is not running waits there, and the client's next start takes it as a push.
	 */
	@Test
	public void pushTextQueuedBeforeTheStartOpensItsAccountOrOffersToSwitchAlertsOff() throws Exception {
		int port = freePort();
		System.setProperty("SMSConnPort", String.valueOf(port));
		try {
			startClient(port);
			// A plain start, where the user has the account "me" (digest D1); then the client exits.
			Object known = inClient("addAccount");
			inClient("exit");
			new Steps(port).send("OZMAIL CI=D1 MC=1 SE=ann@localhost SB=Hello there");
			((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
			assertEquals("current " + known + ", new-mail alert", inClient("pushLaunch"));
			inClient("exit");
			new Steps(port).send("OZMAIL CI=D9 MC=1 SE=ann@localhost SB=Hello there");
			((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
			String unknown = (String)inClient("pushLaunch");
			assertTrue(unknown, unknown.endsWith(", offer to switch alerts off for D9"));
			inClient("exit");
		} finally {
			System.clearProperty("SMSConnPort");
			// The phone's next start without the setting: it listens no more.
			new SmsPushRegistry().registerImplementation(null);
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Starts the phone with the SMS push registry, and the client with SMSConnPort set to port. */
	private static void startClient(int port) throws Exception {
		File jad = File.createTempFile("push", ".jad");
		jad.deleteOnExit();
		String props = new String(Files.readAllBytes(new File("client.jad").toPath()), StandardCharsets.UTF_8);
		Files.write(jad.toPath(), props.replaceAll("SMSConnPort: \\d+", "SMSConnPort: " + port).getBytes(StandardCharsets.UTF_8));
		Headless.main(new String[] {"--impl", SmsPushRegistry.class.getName(), MobileClient.class.getName(), "--propertiesjad",
				jad.getPath()});
	}

	/** Runs the static method name of this class in the class loader of the running client. */
	private static Object inClient(String name) throws Exception {
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		((MIDletClassLoader)loader).addClassURL(PushTest.class.getName());
		Method method = loader.loadClass(PushTest.class.getName()).getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(null);
	}

	/** Waits for the end of the client's start (its runLoop). */
	private static MailAppController started() throws Exception {
		Field done = MailAppController.class.getDeclaredField("initialized");
		done.setAccessible(true);
		for (int i = 0; i < 200 && (MailAppController.instance == null || !done.getBoolean(MailAppController.instance)); i++) {
			Thread.sleep(50);
		}
		return MailAppController.instance;
	}

	static Integer addAccount() throws Exception {
		started();
		return Integer.valueOf(EmailAccounts.createAccount(1, "Me", "me", "secret", true, "", null, -1, "D1", "all", ""));
	}

	static void exit() throws Exception {
		((MobileClient)MobileClient.midlet).terminate();
	}

	/** After a start on a queued push text: the current account and the screen shown over the start. */
	static String pushLaunch() throws Exception {
		MailAppController controller = started();
		String shown = "nothing";
		for (int i = 0; i < 200 && shown.equals("nothing"); i++) {
			Thread.sleep(50);
			if (field("currentForm") != null && field("currentForm") == field("confirmForm")) {
				shown = "new-mail alert";
			} else if (controller.state == 265 && controller.previousState == 270) {
				shown = "offer to switch alerts off for " + field("targetAddress");
			}
		}
		return "current " + EmailAccounts.getCurrentAccountIndex() + ", " + shown;
	}

	private static Object field(String name) throws Exception {
		Field field = MailAppController.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(MailAppController.instance);
	}

	public static final class Steps implements Callable<String> {

		private final int port;

		public Steps(int port) {
			this.port = port;
		}

		public String call() throws Exception {
			MailAppController controller = (MailAppController)MobileClient.engine;
			// The start is done once accounts are loaded (clientId is set last) and the home screen
			// has cleared the current account.
			for (int i = 0; i < 200 && (EmailAccounts.clientId == null || !"-1".equals(EmailAccounts.getGlobalString((short)0))); i++) {
				Thread.sleep(50);
			}
			try {
				int idx = EmailAccounts.createAccount(1, "Me", "me", "secret", true, "", null, -1, "D1", "all", "");
				// The user reads a mailbox of that account (D1 is its digest, the push text's CI).
				EmailAccounts.setCurrentAccountIndex(idx);
				controller.mailEngine.request = new AppContext("http://localhost/", "D1", (short)0, "me", null, "", "",
						"", "", "", (short)0, 0, null, controller, controller, false, "", MobileClient.resources);
				controller.state = 277;
				send("OZMAIL CI=D1 MC=1 SE=ann@localhost SB=Hello there");
				for (int i = 0; i < 200 && controller.state != 265; i++) {
					Thread.sleep(50);
				}
				return "unread " + EmailAccounts.getAccountConfig(idx)[11] + ", state " + controller.state + " over "
						+ controller.previousState;
			} finally {
				controller.destroyEngine(true);
				MobileClient.resources.start();
			}
		}

		void send(String text) throws Exception {
			for (int tries = 0;; tries++) {
				try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
					OutputStream out = s.getOutputStream();
					out.write(text.getBytes(StandardCharsets.UTF_8));
					return;
				} catch (ConnectException notYetListening) {
					if (tries == 100) {
						throw notYetListening;
					}
					Thread.sleep(50);
				}
			}
		}
	}
}
