package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives the commands of a MenuScreen, supplies the extra commands of its focused item and hears
 * when that item changes.
 */
public interface CommandHandler {
	public void onCommand(Command command, TimedComponent item, MenuScreen screen);

	public Command[] getCommands(TimedComponent item, MenuScreen screen);

	public void onItemChanged(TimedComponent item, MenuScreen screen);
}
