package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in mail server: sends a new-mail push text as an SMS to the client's SMS port
 * through the SMS stand-in (stubs/sms), which listens on TCP localhost:PORT while the client runs and
 * takes each connection's bytes as one text message.
 */
final class SmsPush {

	/** The client's SMS port (its JAD property SMSConnPort). */
	static int port = 3708;

	private SmsPush() {
	}

	static void send(String text) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = s.getOutputStream();
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
			MailStore.log("push sent to SMS port " + port + ": " + text);
		} catch (IOException e) {
			MailStore.log("push to SMS port " + port + " failed (client not running?): " + e.getMessage());
		}
	}
}
