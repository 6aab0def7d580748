/*
 * Stand-in for the WMA (JSR 120) type of the same name, which MicroEmulator lacks: only the members
 * the e-mail client calls. See org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	String getPayloadText();
}
