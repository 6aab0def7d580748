/*
 * Routes screens onto the device display from static state. setScreen shows a DisplayableWrapper's
 * own displayable directly; any other BaseScreen is handed to one shared MainCanvas, which is then
 * shown and repainted. The Display and canvas are created lazily by ensureInitialized, which locks
 * on the midlet, so setMidlet must be called before the first setScreen, getCanvas or
 * getCanvasWidth.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class DisplayManager {

	private static volatile boolean initialized = false;
	private static MIDlet midlet;
	private static MainCanvas canvas;
	private static Display display;
	private static BaseScreen currentScreen;

	public static final void setScreen(BaseScreen bscreen) {
		if(!ensureInitialized())
			return;
		// The screen is recorded before the null check, so getScreen returns null after a null
		// screen is set.
		currentScreen = bscreen;
		if (bscreen == null) {
			// A null screen clears whatever the display currently shows.
			showDisplayable(null);
			return;
		}
		if (bscreen instanceof DisplayableWrapper) {
			// The canvas gives up its screen while a wrapped displayable is shown in its place.
			canvas.setScreen(null);
			showDisplayable(((DisplayableWrapper) bscreen).displayable);
		} else {
			canvas.setScreen(bscreen);
			showDisplayable(canvas);
			canvas.repaint();
		}
	}

	public static final void setCanvasFlag(boolean canvasFlag) {
		if(canvas != null)
			canvas.resetTimer(canvasFlag);
	}

	public static final BaseScreen getScreen() {
		return currentScreen;
	}

	public static final void setMidlet(MIDlet app) {
		midlet = app;
	}

	public static final int getCanvasWidth(){
		if(!ensureInitialized()) {
			// -1 means the Display could not be obtained.
			return -1;
		}	
		return canvas.getWidth(); 
	}
	
	public static final Canvas getCanvas() {
		if(!ensureInitialized())
			return null;
		return canvas;
	}

	public static final void clearScreen() {
		currentScreen = null;
		// Does not initialize, so the canvas must already exist from an earlier setScreen or
		// getCanvas call.
		canvas.setScreen(null);
	}

	private static void showDisplayable(Displayable d) {
		// Skips setCurrent when d is already the current displayable.
		if(display.getCurrent() != d)
			display.setCurrent(d);
	}

	private static boolean ensureInitialized() {
		// Double-checked locking: the volatile flag gives a lock-free fast path, and the second
		// check inside the lock stops two threads from both creating a canvas.
		if(initialized)
			return true;
		synchronized(midlet) {
			if(initialized)
				return true;
			display = Display.getDisplay(midlet);
			if(midlet == null || display == null)
				return false;
			canvas = new MainCanvas();
			initialized = true;
		}
        return initialized;
    }


}
