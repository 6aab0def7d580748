/*
 * Shows an account form and hands its values to the controller for saving. The constructors only
 * store the starting values. showEditor builds the fields from them and shows the form, and it
 * must run before any command arrives, since onCommand reads the fields it created. The save
 * command copies the fields back into the held values and passes them to saveAccount. Back
 * dispatches a cancel. setConfirmed with false rebuilds and reshows the form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The account set-up editor: display name, login, password, domain and whether the password is
 * kept. Saving hands the values to MailAppController.saveAccount, which stores the account and
 * signs in.
 */
public final class ItemEditor implements CommandHandler {

	private int accountType;
	private String displayName;
	private String login;
	private String password;
	private String alias;
	private String domain;
	private String address;
	private boolean savePassword;
	private int accountIndex;
	private Object recipients;
	private MailAppController controller;
	private boolean confirmed;

	private MenuScreen form;
	private FormItem nameField;
	private FormItem loginField;
	private FormItem passwordField;
	private FormItem domainField;
	private FormItem saveChoice;
	private Command saveCommand;

	public ItemEditor(int accountType, Image icon, String login, String password, String alias, String domain,
			boolean savePassword, boolean autoSave, boolean edit, boolean showCancel, int accountIndex,
			Object recipients, Object extra, MailAppController controller) {
		// This form passes a null display name and address, so showEditor leaves out the name
		// field and saveAccount receives a null address.
		this(accountType, icon, null, login, password, alias, domain, null, savePassword, autoSave, edit, showCancel,
				accountIndex, recipients, extra, controller);
	}

	public ItemEditor(int accountType, Image icon, String displayName, String login, String password, String alias,
			String domain, String address, boolean savePassword, boolean autoSave, boolean edit, boolean showCancel,
			int accountIndex, Object recipients, Object extra, MailAppController controller) {
		this.accountType = accountType;
		this.displayName = displayName;
		this.login = login;
		this.password = password;
		this.alias = alias;
		this.domain = domain;
		this.address = address;
		this.savePassword = savePassword;
		this.accountIndex = accountIndex;
		this.recipients = recipients;
		this.controller = controller;
	}

	/** Builds the form from the values held and shows it. */
	public final void showEditor() {
		form = new MenuScreen(this);
		form.autoAlign = false;
		form.addItem(FormItem.createLabel(form, LocaleStrings.get(1000)));
		// The name field exists only when a display name was given, which is why onCommand checks
		// nameField for null.
		if (displayName != null) {
			nameField = FormItem.createTextField(form, LocaleStrings.get(1004), displayName);
			form.addItem(nameField);
		}
		loginField = FormItem.createTextField(form, LocaleStrings.get(1005), login == null ? "" : login);
		form.addItem(loginField);
		passwordField = FormItem.createTextFieldWithFlags(form, LocaleStrings.get(1006),
				password == null ? "" : password, 0x10000, 64);
		form.addItem(passwordField);
		domainField = FormItem.createTextField(form, LocaleStrings.get(1007), domain == null ? "" : domain);
		form.addItem(domainField);
		saveChoice = FormItem.createChoiceGroup(form, LocaleStrings.get(1008), 1,
				new String[] { LocaleStrings.get(10), LocaleStrings.get(11) }, new int[] { 1117250, 1117251 });
		// Option 0 is the first choice, so savePassword true checks it, and onCommand turns
		// firstChecked() == 0 back into savePassword.
		saveChoice.setChecked(savePassword ? 0 : 1, true);
		form.addItem(saveChoice);
		saveCommand = form.addCommand(form.createCommand(LocaleStrings.get(1011)));
		form.setDefaultCommand(MenuScreen.BACK_COMMAND);
		controller.setDisplayable(form);
	}

	/** The sign-on prompt came back: with a sign-on the editor is done, else it is shown again. */
	public final void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
		if (!confirmed) {
			// Each call builds a new MenuScreen and new fields from the held values, which
			// onCommand last overwrote with what was typed, so the user sees their own input
			// again.
			showEditor();
		}
	}

	public final void onCommand(Command command, TimedComponent item, MenuScreen screen) {
		if (command == saveCommand) {
			if (nameField != null) {
				displayName = nameField.getText();
			}
			// The typed values replace the held ones before saving, so a later showEditor starts
			// from them instead of the constructor's.
			login = loginField.getText();
			password = passwordField.getText();
			domain = domainField.getText();
			savePassword = saveChoice.firstChecked() == 0;
			// A negative index marks a new account: the current account index is first set to -1,
			// and the last argument of saveAccount is true.
			if (accountIndex < 0) {
				EmailAccounts.setCurrentAccountIndex(-1);
			}
			controller.saveAccount(accountIndex, displayName, address, login, domain, password, alias, savePassword,
					null, accountType, true, accountIndex < 0);
		} else if (command == MenuScreen.BACK_COMMAND) {
			controller.dispatch(EngineBase.buildCancel());
		}
	}

	public final Command[] getCommands(TimedComponent item, MenuScreen screen) {
		return null;
	}

	public final void onItemChanged(TimedComponent item, MenuScreen screen) {
	}
}
