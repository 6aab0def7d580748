package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A system Displayable (a TextBox, an Alert) handed to DisplayManager as a screen; it is shown
 * directly instead of on the shared canvas.
 */
public final class DisplayableWrapper extends BaseScreen {

	public Displayable displayable;

	public DisplayableWrapper(Displayable displayable) {
		this.displayable = displayable;
	}

	public final void paint(Graphics g) {
	}
}
