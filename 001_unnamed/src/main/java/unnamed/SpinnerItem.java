/*
 * Draws a busy spinner item for a MenuScreen. create sets mode 3, hides and disables the item and
 * starts its timer with 1000. Each setFocus call advances frame through 0..7 and asks the model to
 * show this item as an overlay. paint clears the clip to white and draws three small dots at
 * consecutive positions on an eight-point ring.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SpinnerItem extends TimedComponent {

	public int interval;
	private static final int MODE_SPINNER = 3;
	private short mode;
	private Command command;
	private short commandIndex;
	private int frame = 0;
	private static final int[] colors = { 0x46A5, 0x7FA2D2, 0xE5ECF6 };
	/**
	 * Holds eight (x, y) pairs inside a 44-pixel square, and frame selects one pair.
	 */
	private static final short[] dotOffsets = { 22, 0, 38, 6, 44, 22, 38, 38, 22, 44, 6, 38, 0, 22, 6, 6 };

	private SpinnerItem(MenuScreen ui) {
		model = ui;
	}

	public static final SpinnerItem create(MenuScreen ui) {
		SpinnerItem item = new SpinnerItem(ui);
		item.mode = MODE_SPINNER;
		item.interval = 50;
		item.visible = false;
		item.enabled = false;
		item.start(1000);
		return item;
	}

	public final void paint(Graphics graphic, boolean is_focused) {
		int w;
		int h;
		int x;
		int y;
		switch (mode) {
			case MODE_SPINNER:
				h = graphic.getClipHeight();
				w = graphic.getClipWidth();
				graphic.setColor(16777215);
				graphic.fillRect(0, 0, w, h);
				x = (w - 44)/2 - 4;
				y = (h - 44)/2 - 4;
				int base = this.frame;
				for (int i = 0; i < 3; i++) {
					graphic.setColor(colors[i]);
					// Trails two dots behind frame and wraps below 0, so with frame 1 the dots use
					// pairs 1, 0 and 7.
					int index = base - i;
					if (index < 0)
						index += 8;

					graphic.fillArc(x + dotOffsets[index * 2], y + dotOffsets[index * 2 + 1],4, 4, 0, 360);
				}

				break;
		}

	}

	public final Command getDefaultCommand() {
		return mode == 1 ? this.command : null;
	}

	public final int getPreferredHeight() {
		return interval;
	}

	public final int getItemHeight() {
		return interval;
	}

	public final int getItemWidth() {
		return -1;
	}

	public final boolean handleCommand(Command command) {
		boolean free = false;
		if (mode == 1)
			if (command == this.command) {
				if (++commandIndex >= 3)
					commandIndex = 0;

				model.repaint();
				free = true;
			}

		return free;
	}

	public final void setFocus(boolean focused) {
		if (mode == 3) {
			if (++frame >= 8)
				frame = 0;

			model.showOverlay(this, false);
		}
	}
}
