/*
 * Stand-in for the phone's SMS service (WMA, JSR 120), which MicroEmulator lacks. MicroEmulator's
 * Connector opens "PROTOCOL://..." through the class org.microemu.cldc.PROTOCOL.Connection, so this
 * class serves Connector.open("sms://:PORT"): a server connection that listens on TCP port PORT of
 * this machine (localhost only). Each TCP connection made to it carries one text message: the
 * UTF-8 bytes sent before the sender closes it. Send one by hand with, e.g.,
 *   printf 'TEXT' > /dev/tcp/localhost/3708
 * When PORT is the phone's push port, SmsPushRegistry listens on it already and this connection
 * takes the texts queued there.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private ServerSocket server;
	/** Whether PORT is the phone's push port (see SmsPushRegistry), which listens already. */
	private boolean pushed;
	private boolean closed;

	/** name is "sms://:PORT"; the port is the number after the last ':'. */
	public javax.microedition.io.Connection open(String name) throws IOException {
		int port;
		try {
			port = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
		} catch (NumberFormatException e) {
			throw new IOException("no port in " + name);
		}
		pushed = SmsPushRegistry.pushServer(port) != null;
		if (!pushed) {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
		return this;
	}

	public Message receive() throws IOException {
		String[] text;
		if (!pushed) {
			text = SmsPushRegistry.read(server.accept());
		} else {
			// The phone's push port: texts queued there, also those that came before this open.
			synchronized (SmsPushRegistry.queue) {
				while (!closed && SmsPushRegistry.queue.isEmpty()) {
					try {
						SmsPushRegistry.queue.wait();
					} catch (InterruptedException e) {
						throw new IOException("interrupted");
					}
				}
				if (closed) {
					throw new IOException("closed");
				}
				text = (String[])SmsPushRegistry.queue.elementAt(0);
				SmsPushRegistry.queue.removeElementAt(0);
			}
		}
		return new Text(text[0], text[1]);
	}

	public void close() throws IOException {
		if (!pushed) {
			server.close();
			return;
		}
		// The phone keeps listening on its push port; only this connection ends.
		synchronized (SmsPushRegistry.queue) {
			closed = true;
			SmsPushRegistry.queue.notifyAll();
		}
	}

	/** A received text message. */
	private static final class Text implements TextMessage {

		private final String address;
		private final String text;

		Text(String address, String text) {
			this.address = address;
			this.text = text;
		}

		public String getAddress() {
			return address;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
