package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * The server's new-mail texts arrive as SMS on a port of the phone; this holds the connection that
 * listens on it for the controller.
 */
public final class SmsConnection {

	private MailAppController controller;
	private ObjectList resources;
	private Connection connection;

	public SmsConnection(MailAppController controller, ObjectList resources) {
		this.controller = controller;
		this.resources = resources;
	}

	/** Opens the SMS port; false when the phone cannot listen on it. */
	public final boolean start(int mode, String address, String filter, int port) {
		try {
			connection = Connector.open(new StringBuffer("sms://:").append(port).toString());
			return true;
		} catch (IOException e) {
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public final void stop(int mode, String address, String filter, int port) {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
			connection = null;
		}
	}
}
