/*
 * Stand-in for the phone's SMS service (WMA, JSR 120), which MicroEmulator lacks. MicroEmulator's
 * Connector opens "PROTOCOL://..." through the class org.microemu.cldc.PROTOCOL.Connection, so this
 * class serves Connector.open("sms://:PORT"): a server connection that listens on TCP port PORT of
 * this machine (localhost only). Each TCP connection made to it carries one text message: the
 * UTF-8 bytes sent before the sender closes it. Send one by hand with, e.g.,
 *   printf 'TEXT' > /dev/tcp/localhost/3708
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private ServerSocket server;

	/** name is "sms://:PORT"; the port is the number after the last ':'. */
	public javax.microedition.io.Connection open(String name) throws IOException {
		int port;
		try {
			port = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
		} catch (NumberFormatException e) {
			throw new IOException("no port in " + name);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		return this;
	}

	public Message receive() throws IOException {
		Socket s = server.accept();
		try {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			for (int n; (n = in.read(buf)) > 0;) {
				text.write(buf, 0, n);
			}
			return new Text("sms://" + s.getInetAddress().getHostAddress(), new String(text.toByteArray(), "UTF-8"));
		} finally {
			s.close();
		}
	}

	public void close() throws IOException {
		server.close();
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
