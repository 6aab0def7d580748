package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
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
import org.microemu.app.Headless;

import com.oz.mobile.libraries.application.MobileClient;

/** New-mail push: an SMS on the client's SMS port reaches the controller, which counts and alerts. */
public class PushTest {

	@Test
	public void pushTextCountsNewMailAndShowsTheAlert() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File jad = File.createTempFile("push", ".jad");
		jad.deleteOnExit();
		String props = new String(Files.readAllBytes(new File("client.jad").toPath()), StandardCharsets.UTF_8);
		Files.write(jad.toPath(), props.replaceAll("SMSConnPort: \\d+", "SMSConnPort: " + port).getBytes(StandardCharsets.UTF_8));
		Headless.main(new String[] {MobileClient.class.getName(), "--propertiesjad", jad.getPath()});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// The client runs in MicroEmulator's MIDlet class loader; the steps run there too.
		Callable<?> steps = (Callable<?>)midlet.getClass().getClassLoader().loadClass(Steps.class.getName())
				.getConstructor(int.class).newInstance(port);
		assertEquals("unread 1, state 265 over 277", steps.call());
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

		private void send(String text) throws Exception {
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
