/*
 * Stand-in for the WMA (JSR 120) type of the same name, which MicroEmulator lacks: only the members
 * the e-mail client calls. See org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	/** Waits for the next message; throws once the connection is closed. */
	Message receive() throws IOException;
}
