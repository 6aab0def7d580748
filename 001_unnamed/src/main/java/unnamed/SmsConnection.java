package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The server's new-mail texts arrive as SMS on a port of the phone; this holds the connection that
 * listens on it and hands each text to the controller.
 */
public final class SmsConnection implements Runnable {

	private MailAppController controller;
	private ObjectList resources;
	private MessageConnection connection;

	public SmsConnection(MailAppController controller, ObjectList resources) {
		this.controller = controller;
		this.resources = resources;
	}

	/** Opens the SMS port and starts listening on it; false when the phone cannot listen on it. */
	public final boolean start(int mode, String address, String filter, int port) {
		try {
			connection = (MessageConnection)Connector.open(new StringBuffer("sms://:").append(port).toString());
			new Thread(this).start();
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

	/** Receives until the connection is closed; each text message goes to the controller. */
	public final void run() {
		// null when stop ran before this thread began.
		MessageConnection conn = connection;
		try {
			while (conn != null) {
				Message message = conn.receive();
				if (message instanceof TextMessage) {
					controller.setAttribute(((TextMessage)message).getPayloadText(), message.getAddress());
				}
			}
		} catch (IOException e) {
		}
	}
}
