/*
 * Defines the lifecycle that MobileClient drives on its engine, plus static builders for the
 * Object[] messages passed to dispatch. Every builder puts a Short tag in slot 0 and fills the
 * other slots by message kind. buildRequest uses the caller's req as the tag, buildPacket nests
 * req in slot 1, and buildPair nests two complete messages. MobileClient calls getStatus at
 * construction, runLoop on its thread and startEngine from startApp, pauseEngine on pause, and
 * destroyEngine on destroy.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class EngineBase {

	public Display display;

	public abstract int getStatus();
	public abstract int startEngine();
	public abstract int destroyEngine(boolean forced) throws MIDletStateChangeException;
	public abstract int pauseEngine();
	public abstract int runLoop();
	public abstract int dispatch(Object[] command);
	public abstract void setAttribute(String name, String val);
	public abstract void setNumber(String name, int val);
	public abstract void shutdownEngine();

	public static final Object[] buildTextMessage(String text) {
		Object[] message = new Object[2];
		message[0] = new Short((short) 4096);
		message[1] = text;
		return message;
	}

	/**
	 * The slot layout is tag, path, Boolean flag, payload; payload lands in slot 3 even though it
	 * is assigned before the flag.
	 */
	public static final Object[] buildRequest(short req, String path, Object[] payload, boolean flag) {
		Object[] message = new Object[4];
		message[0] = new Short(req);
		message[1] = path;
		message[3] = payload;
		message[2] = new Boolean(flag);
		return message;
	}

	public static final Object[] buildIntMessage(int data) {
		Object[] message = new Object[2];
		message[0] = new Short((short) 4105);
		message[1] = new Integer(data);
		return message;
	}

	public static final Object[] buildPacket(short req, Object[] payload) {
		Object[] message = new Object[3];
		message[0] = new Short((short) 4102);
		message[1] = new Short(req);
		message[2] = payload;
		return message;
	}

	public static final Object[] buildHeartbeat() {
		Object[] message = new Object[1];
		message[0] = new Short((short) 4106);
		return message;
	}

	public static final Object[] buildCancel() {
		Object[] message = new Object[1];
		message[0] = new Short((short) 4112);
		return message;
	}

	public static final Object[] buildPair(Object[] first, Object[] second) {
		Object[] message = new Object[3];
		message[0] = new Short((short) 4107);
		message[1] = first;
		message[2] = second;
		return message;
	}

	public static final Object[] buildClose() {
		Object[] message = new Object[1];
		message[0] = new Short((short) 4109);
		return message;
	}

}
