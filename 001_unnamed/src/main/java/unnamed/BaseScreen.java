package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base screen class. All screens in your program should extend this screen.
 */
public abstract class BaseScreen {

	/** Indicates if this screen uses its own bounds instead of the canvas size. */
	public boolean fullScreen = false;

	/** The x-coordinate of the upper-left corner. */
	public int left = 30;

	/** The y-coordinate of the upper-left corner. */
	public int top = 45;

	/** Width of the screen. */
	public int fullWidth = 116;

	/** Height of the screen. */
	public int fullHeight = 146;

	/** The y-scroll value. */
	public int scrollY;

	/**
	 * Updates the screen. Does nothing by default; screens can override it.
	 */
	public void onUpdate() {
	}

	/**
	 * Paints the screen.
	 */
	public abstract void paint(Graphics g);

	/**
	 * Requests a repaint of the canvas if this is the current screen.
	 */
	public final void repaint() {
		// Only the screen the display manager is showing may repaint the shared canvas, so screens
		// in the background never trigger a redraw.
		if (this == DisplayManager.getScreen()) {
			DisplayManager.getCanvas().repaint();
		}
	}

	/**
	 * Services pending repaint requests of the canvas if this is the current
	 * screen.
	 */
	public final void serviceRepaints() {
		// Same rule as repaint(): screens that are not current never block on the canvas.
		if (this == DisplayManager.getScreen()) {
			DisplayManager.getCanvas().serviceRepaints();
		}
	}

	/**
	 * Gets the width of the view. In full screen mode this is the width of
	 * the screen bounds, otherwise the width of the canvas.
	 *
	 * @return The width of the view.
	 */
	public int getViewWidth() {
		// The bounds fields only take effect here when fullScreen is set; otherwise they are
		// ignored and the canvas size is used.
		if (fullScreen) {
			return fullWidth;
		}

		return DisplayManager.getCanvas().getWidth();
	}

	/**
	 * Gets the height of the view. In full screen mode this is the height of
	 * the screen bounds, otherwise the height of the canvas.
	 *
	 * @return The height of the view.
	 */
	public final int getViewHeight() {
		if (fullScreen) {
			return fullHeight;
		}

		return DisplayManager.getCanvas().getHeight();
	}

	/**
	 * Called when a key is pressed on the screen.
	 *
	 * @param key Key code.
	 */
	public void onKeyPressed(int key) {
	}

	/**
	 * Called when a key is released on the screen.
	 *
	 * @param key Key code.
	 */
	public void onKeyReleased(int key) {
	}

	/**
	 * Sets the Y-scroll. Scrolling back up sets the display manager's canvas
	 * flag.
	 *
	 * @param y Scroll value.
	 */
	public final void setScrollY(int y) {
		// The canvas flag is set only when the value decreases, meaning a scroll back up. Setting
		// the same or a larger value just stores it.
		if (scrollY > y) {
			scrollY = y;
			DisplayManager.setCanvasFlag(true);
		} else {
			scrollY = y;
		}
	}

	/**
	 * Sets the bounds of the screen.
	 *
	 * @param x x-coordinate of the upper-left corner.
	 * @param y y-coordinate of the upper-left corner.
	 * @param w Width.
	 * @param h Height.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		// No checks are made, so zero or negative sizes are stored as given.
		left = x;
		top = y;
		fullWidth = w;
		fullHeight = h;
	}

}
