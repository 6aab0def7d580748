package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract skeleton component class. To create a new component, extend this
 * component.
 */
public abstract class TimedComponent {

	/**
	 * No code shown here reads this field; subclasses give it its meaning.
	 */
	public int priority = 0;

	/** Type of the component. */
	public short type;

	/** Title of the component. */
	public String title;

	/** Indicates if the component is visible. */
	public boolean visible = true;

	/** Indicates if the component is enabled. */
	public boolean enabled = true;

	/** Flag to affect alignment.*/
	public short alignment = 0;

	/** Indicates the weight to be given to the component. */
	public short weight = 1;

	/** Indicates if this component is focusable. */
	public boolean focusable = true;

	/** Indicates if this component is pressed. */
	public boolean pressed = false;

	/** Set when the timer of this component has been started. */
	public boolean started = false;

	/** Length of the timer in milliseconds. */
	public int timeout = 1000;

	/** Time at which the timer runs out, or -1 if it was never started. */
	public long deadline = -1;

	/**
	 * No code shown here reads or writes this flag beyond its initial value.
	 */
	public boolean dirty = false;

	public boolean busy = false;

	/** The parent screen of this component. */
	public MenuScreen model;

	/** The item after this component on its screen. */
	public TimedComponent nextItem;

	/** The item before this component on its screen. */
	public TimedComponent prevItem;

	/** The x position of the component. */
	public int x;

	/** The y position of the component. */
	public int y;

	/** Indicates if the component is selected. */
	public boolean selected = false;

	/** Indicates if the component is locked. */
	public boolean locked = false;

	/** Text label(s) of the component. */
	public String[] labels = null;

	/** The component to the left of this component. */
	public TimedComponent leftNeighbor = null;

	/** The component to the right of this component. */
	public TimedComponent rightNeighbor = null;

	/** Starts the timer of this component.
	 *
	 * @param duration Length of the timer in milliseconds.
	 */
	public final void start(int duration)
	{
		// The timeout must be stored before resetDeadline(), because the deadline is computed from
		// it.
		started = true;
		timeout = duration;
		resetDeadline();
	}

	/** Sets the deadline to the timeout from now. */
	public final void resetDeadline()
	{
		// Example: timeout 1000 at time 5000 gives a deadline of 6000. Calling this again pushes
		// the deadline forward without changing started.
		deadline = System.currentTimeMillis() + timeout;
	}

	/** Handles a key. The default implementation does not handle it.
	 *
	 * @return true if this component handled the key; false otherwise.
	 */
	public boolean onKey(int keyCode) {
		return false;
	}

	/** Handles a key release. The default implementation does not handle it.
	 *
	 * @return true if this component handled the key; false otherwise.
	 */
	public boolean onKeyUp(int keyCode)
	{
		return false;
	}

	/** Paints the component.
	 *
	 * @param g Context to paint to.
	 * @param clipped Indicates if the clip region is limited.
	 */
	public abstract void paint(Graphics g, boolean clipped);

	/** Sets whether the component has the focus. */
	public abstract void setFocus(boolean set);

	/** Method that gets the preferred height of this component. */
	public abstract int getPreferredHeight();

	/** Method that gets the height of this component.
	 *
	 * @return The height of this component.
	 */
	public abstract int getItemHeight();

	/** Method that gets the width of this component.
	 *
	 * @return The width of this component.
	 */
	public abstract int getItemWidth();

	/**
	 * Commands of this component. The default implementation returns null.
	 *
	 * @return One or more commands of this component.
	 */
	public Command[] getCommands() {
		return null;
	}

	/**
	 * The default command of this component. The default implementation
	 * returns null.
	 *
	 * @return The default command.
	 */
	public Command getDefaultCommand() {
		return null;
	}

	/** Handles a command. The default implementation does not handle it.
	 *
	 * @param command Command triggered by the user.
	 * @return true if this component handled the command; false otherwise.
	 */
	public boolean handleCommand(Command command) {
		return false;
	}

	/** Tells whether the component is still active. The default
	 * implementation always returns true.
	 */
	public boolean isActive()
	{
		return true;
	}

	/** Called when the size available to the component changes.
	 *
	 * @param desiredWidth Maximum width to use.
	 */
	public void onSizeChanged(int desiredWidth) {
	}

	/** Called before the component is shown.
	 *
	 * @param keyCode Key code passed by the caller.
	 */
	public void onShow(int keyCode) {
	}

	/** This method is triggered when the focus of the component changed.
	 *
	 * @param focus Indicates if the component gained focus.
	 */
	public void onFocusChanged(boolean focus) {
	}
}
