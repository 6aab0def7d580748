/*
 * Stand-in for the push part of the phone's SMS service (WMA push, MIDP 2.0 PushRegistry), which
 * MicroEmulator lacks: its own PushRegistry delegate lists and registers nothing. Given to
 * MicroEmulator with "--impl org.microemu.cldc.sms.SmsPushRegistry", it becomes the delegate of
 * javax.microedition.io.PushRegistry and, when the phone starts (before the MIDlet), listens for
 * the MIDlet's push connection "sms://:PORT" on TCP localhost:PORT, PORT being the system property
 * SMSConnPort (MicroEmulator hands over no MIDlet-Push entry of the JAD). Texts that arrive before
 * the MIDlet opens "sms://:PORT" wait here; listConnections(true) names the connection while one
 * waits, and org.microemu.cldc.sms.Connection hands them to the MIDlet once it opens that port.
 * It goes on listening after the MIDlet ends, until the phone starts anew.
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsPushRegistry implements PushRegistryDelegate, ImplementationInitialization, Implementation, Runnable {

	/** The phone's one push port (javax.microedition.io.PushRegistry keeps its first delegate). */
	private static ServerSocket server;
	private static int port;
	/** Received texts, each a String[] {sender, text}, not yet taken by the MIDlet. */
	static final Vector queue = new Vector();

	public void registerImplementation(Map parameters) {
		ImplFactory.register(PushRegistryDelegate.class, this);
		stop();
		String value = System.getProperty("SMSConnPort");
		if (value == null) {
			return;
		}
		try {
			port = Integer.parseInt(value);
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (Exception e) {
			System.err.println("SMS push: cannot listen on port " + value + ": " + e);
			return;
		}
		Thread listener = new Thread(this, "SMS push " + port);
		listener.setDaemon(true);
		listener.start();
	}

	public void notifyMIDletStart() {
	}

	/** The phone keeps listening after the MIDlet ends: a text then waits for its next start. */
	public void notifyMIDletDestroyed() {
	}

	private static synchronized void stop() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
			}
			server = null;
		}
		queue.removeAllElements();
	}

	/** The server socket of "sms://:PORT" while the phone listens on it for the push, else null. */
	static synchronized ServerSocket pushServer(int wanted) {
		return server != null && port == wanted ? server : null;
	}

	public void run() {
		ServerSocket socket = server;
		try {
			while (true) {
				String[] text = read(socket.accept());
				synchronized (queue) {
					queue.addElement(text);
					queue.notifyAll();
				}
			}
		} catch (IOException closed) {
		}
	}

	/** One TCP connection is one text: {sender, the UTF-8 text sent before it closed}. */
	static String[] read(Socket s) throws IOException {
		try {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			for (int n; (n = in.read(buf)) > 0;) {
				text.write(buf, 0, n);
			}
			return new String[] {"sms://" + s.getInetAddress().getHostAddress(), new String(text.toByteArray(), "UTF-8")};
		} finally {
			s.close();
		}
	}

	public String[] listConnections(boolean available) {
		if (pushServer(port) == null || available && queue.isEmpty()) {
			return new String[0];
		}
		return new String[] {"sms://:" + port};
	}

	public void registerConnection(String connection, String midlet, String filter) throws IOException {
		throw new IOException("the push connection comes from the SMSConnPort setting");
	}

	public boolean unregisterConnection(String connection) {
		return false;
	}

	public String getMIDlet(String connection) {
		return null;
	}

	public String getFilter(String connection) {
		return null;
	}

	public long registerAlarm(String midlet, long time) throws ClassNotFoundException, ConnectionNotFoundException {
		throw new ConnectionNotFoundException("no alarms");
	}
}
