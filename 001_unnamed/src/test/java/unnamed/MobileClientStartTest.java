package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The client's start from client.jad, as the phone runs it, to its home screen. */
public class MobileClientStartTest extends MidletHarness {

	/** A first run leaves the splash for the provider list, and a key press keeps it there. */
	@Test
	public void firstRunShowsTheProviderList() throws Exception {
		call(getClass(), "checkProviderList");
	}

	static void checkProviderList() throws Exception {
		// the harness waits until the engine's start has run
		MenuScreen screen = (MenuScreen) DisplayManager.getScreen();
		ItemListScreen home = (ItemListScreen) field(MailAppController.instance, "progressTask");
		assertEquals(1, ((Short) field(home, "mode")).intValue());
		assertSame(field(home, "m_settings"), screen);
		StringBuffer shown = new StringBuffer();
		for (TimedComponent item = screen.firstItem; item != null; item = item.nextItem) {
			if (item instanceof FormItem) {
				shown.append('|').append(((FormItem) item).getText());
			}
		}
		// the list header from /im.lng and the provider label from the JAD's template
		assertTrue(shown.toString(), shown.toString().indexOf("|s1079") >= 0);
		assertTrue(shown.toString(), shown.toString().indexOf("|P1") >= 0);

		long before = MailAppController.lastActivityTime;
		Thread.sleep(5);
		((MainCanvas) DisplayManager.getCanvas()).keyPressed(-2);
		// a key press is activity for the idle timer, not the end of the engine
		assertTrue(MailAppController.lastActivityTime > before);
		assertSame(screen, DisplayManager.getScreen());
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
