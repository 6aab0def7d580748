/*
 * Serves as the MIDlet entry point. The constructor publishes itself, a fresh ObjectList and a
 * MailAppController built on its Display through static fields. startApp then runs the engine's
 * loop on a low-priority thread and calls startEngine. Pausing calls pauseEngine and then goes on
 * through terminate into destroyApp, which calls destroyEngine, calls resources.start and notifies
 * the platform.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.DisplayManager;
import unnamed.EngineBase;
import unnamed.MailAppController;
import unnamed.ObjectList;

public class MobileClient extends MIDlet implements Runnable {
	public static EngineBase engine;
	public static ObjectList resources;
	public static MIDlet midlet;

	private Thread thread;

	static {
		new Object();
	}

	public MobileClient() {
		MobileClient.midlet = this;
		MobileClient.resources = new ObjectList();
		DisplayManager.setMidlet(this);
		MobileClient.engine = new MailAppController(Display.getDisplay(this));
		MobileClient.engine.getStatus();
	}

	/*
	** Inherited Methods: MIDlet
	*/
	public final void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
		// A new Thread is made on every startApp, so run can tell the current one apart by
		// identity.
		this.thread = new Thread(this);
		this.thread.setPriority(Thread.MIN_PRIORITY);
		this.thread.start();
		engine.startEngine();
	}
	public final void pauseApp() {
		suspend();
	}
	public final void destroyApp(boolean error) throws javax.microedition.midlet.MIDletStateChangeException {
		engine.destroyEngine(error);
		resources.start();
		MobileClient.midlet.notifyDestroyed();
	}

	/*
	** Inherited Methods: Runnable
	*/
	public final void run() {
		try {
			// Only the thread stored by startApp enters the engine loop; any other thread that
			// calls run does nothing.
			if (Thread.currentThread() == this.thread) {
				Thread.sleep(1);
				engine.runLoop();
				// The reference is cleared only after runLoop returns normally.
				this.thread = null;
			}
		} catch (Exception error ) {
			error.printStackTrace();
		}
	}

	public final synchronized void suspend() {
		engine.pauseEngine();
		terminate();
	}

	public final void terminate() {
		try {
			destroyApp(false);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}

	public static final void releaseEngine() {
		engine.shutdownEngine();
	}
}
