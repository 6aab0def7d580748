/*
 * Shows a form of five choice groups for global settings 1, 2, 3, 9 and 16, and writes the choices
 * back to the global configuration. The constructor loads the settings into fields, then builds
 * and pre-checks the groups and adds the OK and cancel commands. refresh re-checks the groups from
 * those fields and shows the form. On OK, onCommand reads each group, stores it, flushes the
 * configuration and resumes the callback with the static owner; cancel resumes without storing
 * anything.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Settings form with five choice groups whose values are kept in the
 * global configuration.
 */
public final class SettingsForm
        implements CommandHandler {
    // Global setting 1
    private int syncMode = 0;
    // Global setting 2 (0 = true)
    private boolean oneClickOption = false;
    // Global setting 3 (1 = true)
    private boolean purgeOption = false;
    // Global setting 9 (0 = true)
    private boolean autoOption = false;
    // Global setting 16
    private int interval = 0;
    private MailAppController callback;
    // The menu screen
    private MenuScreen form;
    private FormItem modeChoice;
    private FormItem directionChoice;
    private FormItem statusChoice;
    private FormItem categoryChoice;
    private FormItem sortChoice;
    private static Command okCommand;
    private static Command cancelCommand;
    /**
     * Static, so every instance resumes its callback with the caller passed to the most recently
     * constructed form.
     */
    private static Object owner;

    public SettingsForm(MailAppController parent, Object caller, boolean hasHeader) {
        owner = caller;
        callback = parent;
        form = new MenuScreen(this);
        // Without a header, the screen is reset and given an image item ahead of everything added
        // below.
        if (!hasHeader) {
            form.reset();
            form.addItem(FormItem.createImageItemSimple(form, 1115136, "", false));
        }
        form.autoAlign = false;
        // Fields must be loaded before the groups are built, because statusChoice's initial check
        // reads purgeOption.
        loadSettings();
        FormItem label = FormItem.createLabel(form, LocaleStrings.get(1038));
        form.addItem(label);
        // All five groups share this pair of command codes.
        int[] cmds = { 1117250, 1117251 };
        modeChoice = FormItem.createChoiceGroup(form, LocaleStrings.get(54), 1, new String[] {
                LocaleStrings.get(55), LocaleStrings.get(56)
        }, cmds);
        modeChoice.setChecked(EmailAccounts.getGlobalInt((short) 1), true);
        directionChoice = FormItem.createChoiceGroup(form, LocaleStrings.get(35), 1, new String[] {
                LocaleStrings.get(10), LocaleStrings.get(11)
        }, cmds);
        directionChoice.setChecked(EmailAccounts.getGlobalInt((short) 2), true);
        statusChoice = FormItem.createChoiceGroup(form, LocaleStrings.get(36), 1, new String[] {
                LocaleStrings.get(10), LocaleStrings.get(11)
        }, cmds);
        // Setting 3 is inverted relative to the group: a stored 1 sets purgeOption and checks
        // index 0, and any other value checks index 1.
        statusChoice.setChecked(purgeOption ? 0 : 1, true);
        categoryChoice = FormItem.createChoiceGroup(form, LocaleStrings.get(57), 1, new String[] {
                LocaleStrings.get(10), LocaleStrings.get(11)
        }, cmds);
        categoryChoice.setChecked(EmailAccounts.getGlobalInt((short) 9), true);
        sortChoice = FormItem.createChoiceGroup(form, LocaleStrings.get(111), 1, new String[] {
                LocaleStrings.get(112), LocaleStrings.get(113), LocaleStrings.get(114), LocaleStrings.get(115)
        }, cmds);
        sortChoice.setChecked(EmailAccounts.getGlobalInt((short) 16), true);
        // The sort group is added first, ahead of the other four, even though it is built last.
        form.addItem(sortChoice);
        form.addItem(modeChoice);
        form.addItem(directionChoice);
        form.addItem(statusChoice);
        form.addItem(categoryChoice);
        // Static commands: onCommand compares by identity, so building a newer form replaces
        // the commands an older one checks against.
        okCommand = new Command(LocaleStrings.get(0), 4, 1);
        cancelCommand = new Command(LocaleStrings.get(49), 2, 1);
        form.addCommand(okCommand);
        form.setDefaultCommand(cancelCommand);
    }

    /**
     * Updates the checked states from the current settings and displays the form.
     */
    public final void refresh() {
        // Re-checks from the fields, which change only on OK, so choices left unsaved before a
        // cancel are discarded when the form is shown again. A stored 0 for setting 2 makes
        // oneClickOption true and checks index 0.
        modeChoice.setChecked(syncMode, true);
        directionChoice.setChecked(!oneClickOption ? 1 : 0, true);
        statusChoice.setChecked(purgeOption ? 0 : 1, true);
        categoryChoice.setChecked(!autoOption ? 1 : 0, true);
        sortChoice.setChecked(interval, true);
        DisplayManager.setScreen(form);
    }

    /**
     * Loads all settings from EmailAccounts global config.
     */
    private void loadSettings() {
        syncMode = EmailAccounts.getGlobalInt((short) 1);
        oneClickOption = EmailAccounts.getGlobalInt((short) 2) == 0;
        purgeOption = EmailAccounts.getGlobalInt((short) 3) == 1;
        autoOption = EmailAccounts.getGlobalInt((short) 9) == 0;
        interval = EmailAccounts.getGlobalInt((short) 16);
    }

    /**
     * Settings 2 and 9 store the checked index itself, while setting 3 stores its inverse:
     * checking index 0 of statusChoice sets purgeOption and stores 1, which loadSettings reads
     * back as purgeOption true. The configuration is flushed once, after all five writes.
     */
    public final void onCommand(Command cmd, TimedComponent item, final MenuScreen parent) {
        if (cmd == okCommand) {
            syncMode = modeChoice.firstChecked();
            EmailAccounts.setGlobalInt((short) 1, (short) syncMode);
            oneClickOption = directionChoice.firstChecked() == 0;
            EmailAccounts.setGlobalInt((short) 2, (short) directionChoice.firstChecked());
            purgeOption = statusChoice.firstChecked() == 0;
            EmailAccounts.setGlobalInt((short) 3, purgeOption ? 1 : 0);
            autoOption = categoryChoice.firstChecked() == 0;
            EmailAccounts.setGlobalInt((short) 9, (short) categoryChoice.firstChecked());
            interval = sortChoice.firstChecked();
            EmailAccounts.setGlobalInt((short) 16, (int) interval);
            EmailAccounts.flushGlobalConfig();
            this.callback.resume(owner);
        } else if (cmd == cancelCommand) {
            this.callback.resume(owner);
        }
    }

    public final void onItemChanged(TimedComponent item, MenuScreen displayable) {

    }

    /**
     * The form offers no item-specific commands, so an empty array is returned.
     */
    public final Command[] getCommands(TimedComponent item, MenuScreen displayable) {
        return new Command[0];
    }
}
