package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.log.Logger;

/**
 * Starts the client the way the phone does: MicroEmulator (without its window) reads client.jad
 * and starts MobileClient with the client's classes in its MIDlet class loader; it keeps the record
 * stores in memory, so each start is a first run. Test code that calls the
 * client is run in that class loader through {@link #call}. Each test class that extends it gets
 * a client of its own.
 */
public abstract class MidletHarness {

	private static MIDlet midlet;

	@BeforeClass
	public static void startClient() throws Exception {
		start();
	}

	@AfterClass
	public static void stopClient() throws Exception {
		stop();
	}

	/** Starts the client on empty record stores and waits until its start has run. */
	static synchronized void start() throws Exception {
		if (midlet != null) {
			return;
		}
		Logger.removeAllAppenders();
		Headless.main(new String[] { "--impl", "org.microemu.cldc.sms.SmsPushRegistry", "--propertiesjad", new File("client.jad").getAbsolutePath(),
				"com.oz.mobile.libraries.application.MobileClient" });
		long end = System.currentTimeMillis() + 20000;
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		if (midlet == null) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		((MIDletClassLoader) midlet.getClass().getClassLoader()).addClassURL(MidletHarness.class.getName());
		while (!((Boolean) call(MidletHarness.class, "started")).booleanValue() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/** The engine's start (runLoop) has run to its end. */
	static Boolean started() throws Exception {
		java.lang.reflect.Field done = MailAppController.class.getDeclaredField("initialized");
		done.setAccessible(true);
		return new Boolean(MailAppController.instance != null && done.getBoolean(MailAppController.instance));
	}

	/** Ends the client as its own exit does. */
	static synchronized void stop() throws Exception {
		if (midlet != null) {
			call(MidletHarness.class, "terminate");
			midlet = null;
		}
	}

	/** Unless the client has ended itself already. */
	static void terminate() throws Exception {
		java.lang.reflect.Field ending = MailAppController.class.getDeclaredField("shuttingDown");
		ending.setAccessible(true);
		if (!ending.getBoolean(MailAppController.instance)) {
			((com.oz.mobile.libraries.application.MobileClient) com.oz.mobile.libraries.application.MobileClient.midlet)
					.terminate();
		}
	}

	/** Runs the static method name of the test class in the client's class loader. */
	static Object call(Class testClass, String name) throws Exception {
		Class inMidlet = midlet.getClass().getClassLoader().loadClass(testClass.getName());
		Method method = inMidlet.getDeclaredMethod(name);
		method.setAccessible(true);
		try {
			return method.invoke(null);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw (Error) e.getCause();
		}
	}
}
