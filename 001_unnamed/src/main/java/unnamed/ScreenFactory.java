/*
 * Builds the mail client's MenuScreen forms: static factories that any CommandHandler can use,
 * plus instance builders for the message header view, paged body, folder and mailbox lists, a
 * two-way choice and settings dialogs. The instance builders register this object as handler and
 * record in mode which screen is up, and onCommand switches on mode and compares the command by
 * identity against the Command fields those builders filled in. The expected order is
 * createMessageView (mode 0, payload, header) followed by buildPage for each body slice, which
 * adds the commands. State, dirty, pendingItem and the gauge fields persist between screens and
 * shape the next build.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Static factories keep no state and use the handler passed in; instance methods write the shared
 * fields below, so one instance serves one screen flow at a time.
 */
public final class ScreenFactory implements CommandHandler {
	
	/**
	 * Folder list captured by initScreen in mode 1; the select command later indexes its
	 * currentArray with the focused radio's index.
	 */
	private MailboxList model;

	/**
	 * Set only by buildPage as the form's default command; onCommand tests it before the mode
	 * switch, so it is handled in every mode.
	 */
	private Command backCommand;

	/**
	 * Third element returned by createSelectionForm, replaced each time showSettings or the
	 * settings command builds a dialog.
	 */
	public Command okCommand;

	/**
	 * A new Command is made for every selection dialog, so identity comparison only matches the
	 * dialog built last.
	 */
	public Command cancelCommand;

	/**
	 * Choice group of the most recent selection dialog; whether any entry is checked becomes the
	 * stored 0/1 setting.
	 */
	private FormItem list = null;

	private FormItem choiceList = null;

	private MailAppController navigator = null;

	/**
	 * 0 message view and pages, 1 folder list, 2 choice, 3 mailbox list, 5 settings dialog; each
	 * builder sets it before onCommand can run.
	 */
	private int mode;

	/**
	 * Handed back to the navigator on resume or confirm; in modes 1 and 3 and on gauge changes it
	 * is cast to AppContext.
	 */
	private Object payload = null;

	/**
	 * Passed to setTimeout by createFormDelayed; static, so shared by every instance.
	 */
	private static short delayMs = 2500;

	public Command viewCommand;

	public Command deleteCommand;

	public Command editCommand;

	public Command settingsCommand;

	public Command copyCommand;

	public Command addCommand;

	/**
	 * Created by buildPage only when the slice is not the first; it pairs with prevItem in
	 * getCommands.
	 */
	public Command previousCommand;

	/**
	 * Created only when state is non-zero; its label shows which recipient layout the toggle will
	 * switch to.
	 */
	public Command toggleCommand;

	/**
	 * Item that ends the message header (last recipient, subject header or attachment icon);
	 * buildPage focuses it for position 0.
	 */
	private FormItem lastItem;

	public String title;

	/**
	 * Cleared when a header is built or the layout toggled, set after buildPage has added a slice.
	 */
	public boolean dirty = false;

	/**
	 * Recipient layout: 0 not yet chosen, 1 one item per recipient, 2 one truncated line per
	 * field. Only createMessageView sets it from 0, so a chosen layout carries over to later
	 * messages.
	 */
	public short state = 0;

	/**
	 * Selector at the top of a non-first slice; getCommands offers previousCommand when it is
	 * focused.
	 */
	private FormItem prevItem;

	/**
	 * Selector at the bottom when more content follows; getCommands offers addCommand for it.
	 */
	private FormItem nextItem;

	/**
	 * Gauge added by showPrompt; buildPage sets it back to null, which hasPrompt reports.
	 */
	public FormItem focusItem;

	/**
	 * The selector the user paged from; showPrompt puts the gauge in its place and removes it.
	 */
	private FormItem pendingItem;

	/**
	 * Copied from buildPage arguments; columns 1 with rows 3 suppresses the copy command.
	 */
	private int cols;

	private int rows;

	public Command selectCommand;

	/**
	 * Ticker built once by initScreen in mode 1 and reused on later calls; onItemChanged reacts
	 * when it changes.
	 */
	public FormItem gauge = null;

	public Command doneCommand;

	public ScreenFactory(MailAppController navigator) {
		this.navigator = navigator;
	}

	/**
	 * Assembles a screen without commands: a header image unless noHeader, an optional image
	 * followed by a blank line, then the text. With raw true the text is prefixed with a code
	 * character, linkified and wrapped in the main font; otherwise FormItem.createItems lays it
	 * out.
	 */
	public static final MenuScreen createForm(int imageId, String text, CommandHandler handler,
			boolean raw, boolean noHeader, boolean sideBar) {
		MenuScreen screen;
		(screen = new MenuScreen(handler)).clearImageId();
		screen.hasSideBar = sideBar;
		// reset is called only on the header path, right before the header image is added.
		if (!noHeader) {
			screen.reset();
			screen.addItem(FormItem.createImageItemSimple(screen, 1115136, "",
					false));
		}
		// Any negative imageId skips the picture and its spacer line.
		if (imageId > -1) {
			screen.addItem(FormItem.createImageItemSimple(screen, imageId, "", true));
			screen.addItem(FormItem.createText(screen, " ", false, true));
		}
		if (!raw) {
			screen.addItems(FormItem.createItems(screen, text, false, false, -1, false, 0, false),
					true);
		} else {
			StringBuffer buffer;
			TextUtil.appendCode(buffer = new StringBuffer(), (char) 57347, (short) 0);
			buffer.append(TextUtil.linkify(text.toCharArray()));
			screen.addItems(EmailAccounts.wrapText(screen, buffer.toString().toCharArray(), false,
					false, MenuScreen.mainFont), true);
		}
		return screen;
	}

	/**
	 * No header image, OK command; args stored as userData so the handler can read them back from
	 * the form.
	 */
	public static final MenuScreen createFormWithArgs(int imageId, String text,
			CommandHandler handler, Object[] args) {
		MenuScreen screen;
		(screen = createForm(imageId, text, handler, false, true, false)).addCommand(MenuScreen.OK_COMMAND);
		screen.userData = args;
		return screen;
	}

	/**
	 * Same as createFormWithArgs except the header image is shown.
	 */
	public static final MenuScreen createFormNoPad(int imageId, String text,
			CommandHandler handler, Object[] args) {
		MenuScreen screen;
		(screen = createForm(imageId, text, handler, false, false, false)).addCommand(MenuScreen.OK_COMMAND);
		screen.userData = args;
		return screen;
	}

	/**
	 * No commands at all; the screen gets the shared timeout instead.
	 */
	public static final MenuScreen createFormDelayed(int imageId, String text,
			CommandHandler handler, Object[] args) {
		MenuScreen screen;
		(screen = createForm(imageId, text, handler, false, true, false))
				.setTimeout(delayMs);
		screen.userData = args;
		return screen;
	}

	/**
	 * Adds firstCommand as a normal command and makes secondCommand the default one; autoAlign is
	 * enabled only here.
	 */
	public static final MenuScreen createDialog(String text, Command firstCommand,
			Command secondCommand, CommandHandler handler, int imageId, boolean raw,
			boolean noHeader, boolean sideBar) {
		MenuScreen screen;
		(screen = createForm(imageId, text, handler, raw, noHeader,
				sideBar)).autoAlign = true;
		screen.addCommand(firstCommand);
		screen.setDefaultCommand(secondCommand);
		return screen;
	}

	/**
	 * Returns {screen, choice group, added command}; callers cast by position, e.g. showSettings
	 * reads [1] as list and [2] as okCommand. The title takes the raw path, so it is linkified.
	 * Only the first option can start checked.
	 */
	public static final Object[] createSelectionForm(String title, String[] options,
			boolean checked, String commandText, Command command, CommandHandler handler,
			int imageId, boolean noHeader) {
		MenuScreen screen = createForm(imageId, title, handler, true, noHeader, false);
		FormItem choice = FormItem.createChoiceGroup(screen, null, 2, options, new int[] {1117248,
				1117249 });
		if (checked) {
			choice.setChecked(0, true);
		}
		screen.addItem(choice);
		Command addedCommand = screen.addCommand(screen.createCommand(commandText));
		screen.setDefaultCommand(command);
		return (new Object[] { screen, choice, addedCommand });
	}

	/**
	 * Builds the header of a message: sender, date, subject, recipients per state, attachments,
	 * then a closing selector. It sets mode 0, payload and dirty but no commands; buildPage adds
	 * those when the body slice arrives.
	 */
	public final MenuScreen createMessageView(String title, String from, String fromAddress, String dateText,
			String subject, int status, Vector attachmentNames, Object msgData, boolean showDirectly,
			Vector toNames, Vector toEmails, String toFooter, Vector ccNames, Vector ccEmails, String ccFooter) {
		
		MenuScreen screen;
		(screen = new MenuScreen(this)).autoAlign = false;
		screen.hasSideBar = true;
		TimedComponent lastAdded;
		if((lastAdded = (FormItem)screen.lastItem) != null)
			lastAdded.pressed = true;
		mode = 0;
		this.title = title;
		payload = msgData;
		dirty = false;
		FormItem headerItem = FormItem.createTextItem(screen, LocaleStrings.get(1052), false,
				false, 2105504, true, false);
		screen.addItem(headerItem);
		// The sender goes through layoutItems as a one-entry list, so its item carries the address
		// as title like recipients do.
		Vector nameValues;
		(nameValues = new Vector()).addElement(from);
		Vector addressValues;
		(addressValues = new Vector()).addElement(fromAddress);
		layoutItems(addressValues, nameValues, screen, headerItem);
		FormItem middleItem = FormItem.createTextItem(screen, LocaleStrings.get(1059), false,
				false, 2105504, true, false);
		screen.addItem(middleItem);
		// A blank date is replaced by a single space before wrapping.
		appendText(screen, TextUtil.isEmpty(dateText) ? " " : dateText, middleItem);
		FormItem anchor = FormItem.createTextItem(screen, LocaleStrings.get(1054), false,
				false, 2105504, true, false);
		screen.addItem(anchor);
		appendText(screen, subject, anchor);
		// Without a chosen layout, recipients start out in compact form when any are present
		if (state == 0) {
			String toText;
			if (toEmails.size() > 0 && toNames.size() > 0
					&& !TextUtil.isEmpty(toText = EmailAccounts.joinNonEmpty(toNames, toEmails)))
				state = 2;
			String ccText;
			if (state == 0 && ccEmails.size() > 0 && ccNames.size() > 0
					&& !TextUtil.isEmpty(ccText = EmailAccounts.joinNonEmpty(ccNames, ccEmails)))
				state = 2;
		}
		// Layout 1: each recipient becomes its own wrapped item after the header, and anchor moves
		// to the first item layoutItems returns.
		if (state == 1) {
			if (toEmails.size() > 0 && toNames.size() > 0) {
				FormItem header = FormItem.createTextItem(screen, LocaleStrings.get(1057), false,
						false, 2105504, true, false);
				screen.addItem(header);
				FormItem item;
				if((item = layoutItems(toEmails, toNames, screen, header)) != null)
					anchor = item;
				appendText(screen, toFooter, item);
			}
			if (ccEmails.size() > 0 && ccNames.size() > 0) {
				FormItem header = FormItem.createTextItem(screen, LocaleStrings.get(1061), false,
						false, 2105504, true, false);
				screen.addItem(header);
				FormItem item;
				if((item = layoutItems(ccEmails, ccNames, screen, header)) != null)
					anchor = item;
				appendText(screen, ccFooter, item);
			}
		}else if (state == 2) {
			String toText;
			if (toEmails.size() > 0 && toNames.size() > 0
					&& !TextUtil.isEmpty(toText = EmailAccounts.joinNonEmpty(toNames, toEmails))) {
				FormItem header = FormItem.createTextItem(screen, LocaleStrings.get(1057), false,
						false, 2105504, true, false);
				screen.addItem(header);
				anchor = FormItem.createTextItem(screen, MenuScreen.truncate(toText,
						(screen.getViewWidth() - screen.getScrollBarWidth()) - FormItem.measureChain(header, null) - 1),
						false, true, 0, false, false);				
				screen.addItem(anchor);
			}
			String ccText;
			if (ccEmails.size() > 0 && ccNames.size() > 0
					&& !TextUtil.isEmpty(ccText = EmailAccounts.joinNonEmpty(ccNames, ccEmails))) {
				FormItem header = FormItem.createTextItem(screen, LocaleStrings.get(1061), false,
						false, 2105504, true, false);
				screen.addItem(header);
				anchor = FormItem.createTextItem(screen, MenuScreen.truncate(ccText,
						(screen.getViewWidth() - screen.getScrollBarWidth()) - FormItem.measureChain(header, null) - 1),
						false, true, 0, false, false);
				screen.addItem(anchor);
			}
		}
		// The subject header when no recipient items were added, otherwise the last recipient
		// field's item.
		lastItem = anchor;
		if (attachmentNames != null && attachmentNames.size() > 0) {
			// Names are joined with commas and no trailing comma: ["a.txt", "b.png"] gives
			// "a.txt,b.png". The capacity argument is only an initial size.
			StringBuffer attachmentsBuffer = new StringBuffer(attachmentNames.size());
			for (int s1 = 0; s1 < attachmentNames.size(); s1++)
				attachmentsBuffer.append(((String) (attachmentNames.elementAt(s1))) + (((s1 == attachmentNames.size() - 1) ? "" : ",")));

			FormItem item;
			(item = FormItem.createImageItemSimple(screen, 1049291, "", true)).setAlignment(4);
			item.focusable = false;
			lastItem = item;
			screen.addItem(item);
			appendText(screen, attachmentsBuffer.toString(), item);
		}
		screen.addItem(FormItem.createSelector(screen, "-"));
		// Focus is cleared after the closing selector so no header item starts focused.
		screen.setFocusedItem(null);
		if (showDirectly)
			DisplayManager.setScreen(screen);
		return screen;
	}

	// Wraps each entry after the anchor; every produced item carries its address as title
	private FormItem layoutItems(Vector emails, Vector names, MenuScreen screen, FormItem anchor) {
		// The anchor is seeded as element 0 so appendWrapped continues on its line, and removed
		// before adding. itemStartIndex marks the first item not yet titled: on the first pass
		// that is the anchor itself, which therefore gets the first address and becomes the
		// result. Each ";" separator is titled on the next pass with the next entry's address.
		// With no entries nothing is added and null is returned.
		FormItem result = null;
		FormItem firstItem = null;
		int maxCount = Math.min(emails.size(), names.size());
		Vector layoutItems = new Vector();
		int itemStartIndex = 0;
		layoutItems.addElement(anchor);
		for (int i = 0; i < maxCount; i++) {
			String nameValue = (String) names.elementAt(i);
			String emailValue = (String) emails.elementAt(i);
			// An empty name falls back to the address as shown text.
			StringBuffer lineBuffer = new StringBuffer(TextUtil.isEmpty(nameValue) ? emailValue : nameValue);
			FormItem.appendWrapped(screen, layoutItems, MenuScreen.mainFont, lineBuffer.toString(), true, 0, i == maxCount - 1, false,
					false, 0, false, screen.getViewWidth(), (char) 57345, i == 0);
			int currentEnd = layoutItems.size();
			while (itemStartIndex < currentEnd) {
				firstItem = (FormItem) layoutItems.elementAt(itemStartIndex);
				firstItem.title = emailValue;
				if (result == null)
					result = firstItem;
				itemStartIndex++;
			}
			if (i != maxCount - 1)
				FormItem.appendWrapped(screen, layoutItems, MenuScreen.mainFont, String.valueOf(';'), false, 0, false, false, false, 0, true, screen.getViewWidth(), '\0', true);
			else
				firstItem.pressed = true;
		}
		layoutItems.removeElementAt(0);
		FormItem[] newItems = new FormItem[layoutItems.size()];
		layoutItems.copyInto(newItems);
		screen.addItems(newItems, true);
		return result;
	}

	/**
	 * Splits the text on spaces and wraps each word after link; only the final word passes true
	 * for the last-segment flag. The link is seeded and then removed, so only new items are added;
	 * a null split adds nothing.
	 */
	private void appendText(MenuScreen screen, String text, FormItem link) {
		Vector items;
		(items = new Vector()).addElement(link);
		String textParts[];
		if ((textParts = TextUtil.split(text, ' ', true)) != null) {
			for(int y=0; y < textParts.length; y++)
				FormItem.appendWrapped(screen, items, MenuScreen.mainFont, textParts[y],
						false, 0, y == textParts.length - 1, false, false, 0, true, screen.getViewWidth(), '\0', false);
		}
		items.removeElementAt(0);
		FormItem[] temp = new FormItem[items.size()];
		items.copyInto(temp);
		screen.addItems(temp, true);
	}

	/**
	 * Only in mode 0 with a form: shows a gauge with the text, locks commands and displays the
	 * form. After paging the gauge takes the place of the selector that was pressed, so it appears
	 * where the user clicked; otherwise it goes at the end. Returns null when nothing was shown.
	 */
	public final MenuScreen showPrompt(String text, MenuScreen form) {
		if (mode == 0 && form != null) {
			focusItem = FormItem.createGauge(form, (short)0, text);
			focusItem.enabled = true;
			if (pendingItem == null)
				form.addItem(focusItem);
			else {
				form.insertItemAfter(focusItem, pendingItem);
				form.removeItem(pendingItem);
			}
			form.focusItem(focusItem);
			form.clearCommandsAndLock();
			DisplayManager.setScreen(form);
			return form;
		}else
			return null;
	}

	public final boolean hasPrompt() {
		if (focusItem != null)
			return true;
		return false;
	}

	/**
	 * Adds one body slice to the header form and then all page commands; returns null for a null
	 * form. Non-first slices get a previous selector on top; a next selector follows when this is
	 * not the last slice and size reaches MailAppController.maxBodySize.
	 */
	public final MenuScreen buildPage(boolean isFirstSlice, int position, Vector values, boolean lastSlice, int size, int columns, int rows, MenuScreen form) {
		if (form == null)
			return null;
		cols = columns;
		this.rows = rows;
		focusItem = null;
		if (!isFirstSlice) {
			previousCommand = form.createBackCommand(LocaleStrings.get(1068));
			prevItem = FormItem.createMultiSelector(form, new String[] { LocaleStrings.get(1068) }, new int[] { 0x110620 }, new int[] { 2, 0 }, false, false, (short) 0);
			form.addItem(prevItem);
		}
		String targetLabel =null;
		StringBuffer targetLabelBuffer = new StringBuffer();
		StringBuffer listItemLabelBuffer = null;
		// position 1: the last value is shown apart; -1: everything after the first value is
		if(position == 1) {
			for(int x=0; x < values.size()-1; x++)
				targetLabelBuffer.append((String)values.elementAt(x));
			// Guards an empty vector: then no second part is built for position 1.
			if (values.size() - 1 >= 0)
				listItemLabelBuffer = new StringBuffer((String)values.elementAt(values.size() - 1));
		}else if(position == -1) {
			if(values.elementAt(0) != null)
				targetLabelBuffer.append((String)values.elementAt(0));
			listItemLabelBuffer = new StringBuffer();
			for(int x=1; x < values.size(); x++)
				listItemLabelBuffer.append((String)values.elementAt(x));				
		}else {
			for(int x=0; x < values.size(); x++)
				targetLabelBuffer.append((String)values.elementAt(x));
		}
		// A blank line always separates the header from the slice text.
		FormItem spacer = FormItem.createText(form, " ", false, true);
		form.addItem(spacer);
		if (!TextUtil.isEmpty(targetLabel = targetLabelBuffer.toString())) {
			StringBuffer labelContent;
			TextUtil.appendCode(labelContent = new StringBuffer(), (char) 57347, (short) 0);
			labelContent.append(TextUtil.linkify(targetLabel.toCharArray()));
			FormItem[] content = EmailAccounts.wrapText(form, labelContent.toString().toCharArray(), 
					false, false, MenuScreen.mainFont);
			form.addItems(content, false);
			// Position 1 focuses the end of the first part; position 0 focuses the last header
			// item when there is one.
			if(position == 1)
				form.focusItem(content[content.length-1]);
			else if(position == 0 && lastItem != null)
				form.focusNewItem(lastItem);
		}
		if (listItemLabelBuffer != null) {
			String line = listItemLabelBuffer.toString();
			if (!TextUtil.isEmpty(line)) {
				StringBuffer listContent;
				TextUtil.appendCode(listContent = new StringBuffer(), (char) 57347, (short) 0);
				listContent.append(TextUtil.linkify(line.toCharArray()));
				FormItem[] content = EmailAccounts.wrapText(form, listContent.toString().toCharArray(), false, false, MenuScreen.mainFont);
				form.addItems(content, false);
				// Position -1 focuses the start of the second part.
				if(position == -1)
					form.focusItem(content[0]);
			}
		}
		dirty = true;
		// Back is the default, so onCommand's mode-independent back branch is wired up here.
		backCommand = form.setDefaultCommand(MenuScreen.BACK_COMMAND);
		viewCommand = form.addCommand(form
				.createCommand(LocaleStrings.get(1040)));
		deleteCommand = form.addCommand(form
				.createCommand(LocaleStrings.get(1041)));
		editCommand = form.addCommand(form
				.createCommand(LocaleStrings.get(1042)));
		settingsCommand = form.addCommand(form
				.createCommand(LocaleStrings.get(1035)));
		if (state != 0) {
			String toggleLabel = LocaleStrings.get(1043);
			// State 1 shows the label for switching to compact; state 2 keeps the other label.
			if (state == 1)
				toggleLabel = LocaleStrings.get(1044);
			toggleCommand = form.addCommand(form.createCommand(toggleLabel));
		}
		// Copy is omitted for a one-column, three-row layout and when accounts are read-only.
		if (!((cols == 1) && (rows == 3)) && !EmailAccounts.isReadOnly())
			copyCommand = form
					.addCommand(form.createCommand(LocaleStrings.get(1055)));
		boolean shouldShowNext;
		if (shouldShowNext = (!lastSlice && size >= MailAppController.maxBodySize)) {
			addCommand = form.createBackCommand(LocaleStrings.get(63));
			nextItem = FormItem.createMultiSelector(form, new String[] { LocaleStrings.get(63) }, new int[] { 0x110621 }, new int[] { 2, 0 }, false, false, (short) 0);			
			form.addItem(nextItem);
		}
		form.setFocusedItem(null);
		DisplayManager.setScreen(form);
		return form;
	}

	/**
	 * Raw text with header image and no side bar, delegating to createDialog.
	 */
	public static final MenuScreen createSimpleDialog(String text, CommandHandler handler,
			Command firstCommand, Command secondCommand, int imageId) {
		return createDialog(text, firstCommand, secondCommand, handler, imageId, true, false, false);
	}

	/**
	 * Two images, then string 59 followed by the MIDlet-Version application property; OK is added
	 * only when bottomCommands is true.
	 */
	public static final MenuScreen createAboutForm(CommandHandler handler,
			boolean bottomCommands) {
		MenuScreen screen;
		(screen = new MenuScreen(handler)).reset();
		screen.addItem(FormItem.createImageItemSimple(screen, 1118976, "",
				true));
		screen.addItem(FormItem.createImageItemSimple(screen, 1114368, "",
				true));
		StringBuffer buffer;
		(buffer = new StringBuffer(LocaleStrings.get(59)))
				.append(MobileClient.midlet.getAppProperty("MIDlet-Version"));
		screen.addItems(FormItem.createItems(screen, buffer.toString(), false, true, -1, false, 0,
				false), true);
		if (bottomCommands)
			screen.addCommand(MenuScreen.OK_COMMAND);
		return screen;
	}

	/**
	 * Builds a radio list whose items carry their index as title, which onCommand parses back. In
	 * mode 1 the list returns early without showing anything when there is no folder list, before
	 * model and options are read from it.
	 */
	private void initScreen(Object userData, int mode, int selectedIndex, String introText) {
		// Each radio's title holds its index as a string, which onCommand parses to find the
		// choice.
		MenuScreen screen = new MenuScreen(this);
		FormItem firstItem = null;
		FormItem selectedItem = null;
		payload = userData;
		screen.autoAlign = false;
		if (introText != null)
			screen.addItem(FormItem.createText(screen, introText, false, true));
		this.mode = mode;
		selectCommand = screen.createCommand(LocaleStrings.get(48));
		screen.addCommand(selectCommand);
		screen.setDefaultCommand(MenuScreen.CANCEL_COMMAND);
		String options[] = { LocaleStrings.get(61),
				LocaleStrings.get(62) };
		// The ticker is reused across calls, but its selected index is reset to the list's current
		// index on every build.
		if (mode == 1) {
			MailboxList folderClient;
			if ((folderClient = ((AppContext) userData).contactList) == null)
				return;
			model = folderClient;
			options = model.currentArray();
			String labels[] = folderClient.names();
			short currentIndex = (short) folderClient.currentIndex();
			if (gauge == null)
				gauge = FormItem.createTicker(screen, labels, 0x110a21, 0x110a20);
			screen.addItem(gauge);
			gauge.selectedIndex = currentIndex;
		} else if (mode == 3) {
			MailboxList partyList;
			options = (partyList = ((AppContext) userData).mailboxes).localizedNames();
		}
		for (short s1 = 0; s1 < options.length; s1++) {
			FormItem radio = FormItem.createMultiSelector(screen, new String[] { options[s1] }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 0);					
			radio.title = Integer.toString(s1);
			if (s1 == 0)
				firstItem = radio;
			if (s1 == selectedIndex)
				selectedItem = radio;
			screen.addItem(radio);
		}
		// Focus goes to the radio at selectedIndex, else to the first; with no options nothing is
		// focused.
		if (selectedItem != null)
			screen.setFocusedItem(selectedItem);
		else if (firstItem != null)
			screen.setFocusedItem(firstItem);
		DisplayManager.setScreen(screen);
	}

	/**
	 * Folder list with the first entry focused.
	 */
	public final void showMain(Object data) {
		initScreen(data, 1, 0, null);
	}

	/**
	 * Mode 2 two-way choice: flag true checks the first option; confirmSend later receives whether
	 * the first one is checked.
	 */
	public final void showChoice(Object data, boolean flag) {
		MenuScreen screen = new MenuScreen(this);
		payload = data;
		mode = 2;
		screen.autoAlign = false;
		String options[] = { LocaleStrings.get(61),
				LocaleStrings.get(62) };
		int imageIds[] = { 0x110c42, 0x110c43 };
		choiceList = FormItem.createChoiceGroup(screen, LocaleStrings.get(60), 1, options,
				imageIds);
		choiceList.setChecked((flag ? 0 : 1), true);
		screen.addItem(choiceList);
		String introText;
		// The intro block and its blank spacer appear only when string 78 is non-null and
		// non-empty.
		if ((introText = LocaleStrings.get(78)) != null
				&& !introText.equals("")) {
			screen.addItem(FormItem.createText(screen, "", false, true));
			FormItem introItems[] = FormItem.createItems(screen, introText, false, false, -1,
					false, 0, false);
			for (short s2 = 0; s2 < introItems.length; s2++)
				screen.addItem(introItems[s2]);

		}
		doneCommand = screen.createCommand(LocaleStrings.get(50));
		screen.addCommand(doneCommand);
		screen.setDefaultCommand(MenuScreen.CANCEL_COMMAND);
		DisplayManager.setScreen(screen);
	}

	/**
	 * Mailbox list with the first entry focused.
	 */
	public final void showList(Object data) {
		initScreen(data, 3, 0, null);
	}

	/**
	 * Mode 5 dialog whose box reflects global setting 9; the two flags are stored as Booleans in
	 * userData for closeAndRestart. It is shown through the navigator, not DisplayManager.
	 */
	public final void showSettings(Object data, boolean confirmed, boolean reload) {
		Object result[];
		mode = 5;
		cancelCommand = new Command(LocaleStrings.get(11), 1, 1);
		MenuScreen dialog;
		list = (FormItem) (result = createSelectionForm(LocaleStrings.get(76),
				new String[] { LocaleStrings.get(1070) },
				(EmailAccounts.getGlobalInt((short)9) == 1), LocaleStrings
						.get(10), cancelCommand, this, 0x110231, false))[1];
		okCommand = (Command) result[2];
		(dialog = (MenuScreen) result[0]).userData = new Boolean[] {
				new Boolean(confirmed), new Boolean(reload) };
		navigator.setDisplayable(dialog);
	}

	/**
	 * Focuses the radio equal to selectedOption, or the first when it is empty; submit is added
	 * and back is the default.
	 */
	public static final MenuScreen createRadioList(String header, String options[], String selectedOption,
			CommandHandler handler) {
		MenuScreen screen;
		(screen = new MenuScreen(handler)).autoAlign = false;
		screen.addItem(FormItem.createText(screen, header, false, false));
		for (short s1 = 0; s1 < options.length; s1++) {
			FormItem radio = FormItem.createMultiSelector(screen, new String[] { options[s1] }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 0);		
			screen.addItem(radio);
			if (options[s1].equals(selectedOption)
					|| (TextUtil.isEmpty(selectedOption) && s1 == 0))
				screen.setFocusedItem(radio);
		}
		screen.addCommand(MenuScreen.submitCommand);
		screen.setDefaultCommand(MenuScreen.BACK_COMMAND);
		return screen;
	}

	/**
	 * Same as createRadioList with a dashed separator and the footer below, built with its own
	 * style value.
	 */
	public static final MenuScreen createRadioListWithFooter(String header, String options[],
			String selectedOption, CommandHandler handler, String footer) {
		MenuScreen screen;
		(screen = new MenuScreen(handler)).autoAlign = false;
		screen.addItem(FormItem.createText(screen, header, false, false));
		for (int i = 0; i < options.length; i++) {
			FormItem radio = FormItem.createMultiSelector(screen, new String[] { options[i] }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 0);		
			screen.addItem(radio);
			if (options[i].equals(selectedOption)
					|| (TextUtil.isEmpty(selectedOption) && i == 0))
				screen.setFocusedItem(radio);
		}
		screen.addItems(FormItem.createItems(screen, "----------", false, false, -1, false, 0,
				false), true);
		screen.addItems(FormItem.createItems(screen, footer, false, false, 0xa0a0a0, false, 0,
				false), true);
		screen.addCommand(MenuScreen.submitCommand);
		screen.setDefaultCommand(MenuScreen.BACK_COMMAND);
		return screen;
	}

	/**
	 * Back is tested first for any mode. Otherwise each mode compares the command by identity with
	 * the fields its builder set, so a command from an older screen falls through.
	 */
	public final void onCommand(Command command, TimedComponent item, MenuScreen form) {
		if (command == backCommand)
			switch (mode) {
			case 0:
				MobileClient.engine.dispatch(EngineBase.buildTextMessage(null));
				return;

			case 1:
				navigator.setAttachment(null, false);
				return;

			default:
				navigator.resume(payload);
				return;
			}
		switch (mode) {
		case 0:
			// View, edit and delete each send a request wrapping the packet for the current slice.
			if (command == viewCommand) {
				MobileClient.engine.dispatch(EngineBase.buildRequest((short) 4098, null,
						EngineBase.buildPacket((short) 0, EngineBase.buildTextMessage(null)), false));
				return;
			}
			if (command == editCommand) {
				MobileClient.engine.dispatch(EngineBase.buildRequest((short) 4100, null,
						EngineBase.buildPacket((short) 0, EngineBase.buildTextMessage(null)), false));
				return;
			}
			// Swaps between 1 and 2 and resends the slice packet so the view is rebuilt in the new
			// layout.
			if (command == toggleCommand) {
				if (state == 2)
					state = 1;
				else
					state = 2;
				dirty = false;
				MobileClient.engine.dispatch(EngineBase.buildPacket((short) 0, EngineBase.buildTextMessage(null)));
				return;
			}
			if (command == deleteCommand) {
				MobileClient.engine.dispatch(EngineBase.buildRequest((short) 4099, null,
						EngineBase.buildPacket((short) 0, EngineBase.buildTextMessage(null)), false));
				return;
			}
			if (command == settingsCommand) {
				// When setting 2 is already on, the detail view opens without asking.
				if (EmailAccounts.getGlobalInt((short)2) == 1) {
					navigator.openMessageWithDetail(payload, true);
					return;
				}
				cancelCommand = new Command(LocaleStrings.get(49), 1, 1);
				MenuScreen settingsForm;
				Object settingsResults[];
				list = (FormItem) (settingsResults = createSelectionForm(LocaleStrings.getFormatted(1051,
						new String[] { LocaleStrings.get(1069) }),
						new String[] { LocaleStrings.get(1070) },
						(EmailAccounts.getGlobalInt((short)2) == 1), LocaleStrings
								.get(50), cancelCommand, this, 0x110231, true))[1];
				okCommand = (Command) settingsResults[2];
				settingsForm = (MenuScreen) settingsResults[0];
				navigator.setDisplayable(settingsForm);
				return;
			}
			if (command == copyCommand) {
				navigator.openAttachmentPreview(payload);
				return;
			}
			// pendingItem makes showPrompt replace the pressed selector; packet 1 asks for the
			// next slice and -1 for the previous one.
			if (command == addCommand) {
				pendingItem = nextItem;
				MobileClient.engine.dispatch(EngineBase.buildPacket((short) 1, EngineBase.buildTextMessage(null)));
				return;
			}
			if (command == previousCommand) {
				pendingItem = prevItem;
				MobileClient.engine.dispatch(EngineBase.buildPacket((short) -1, EngineBase.buildTextMessage(null)));
				return;
			}
			// OK and cancel both store whether any box is checked and flush the config; OK then
			// opens the detail view, cancel resumes.
			if (command == okCommand) {
				EmailAccounts.setGlobalInt((short)2, ((list.firstChecked() >= 0) ? 1 : 0));
				EmailAccounts.flushGlobalConfig();
				navigator.openMessageWithDetail(payload, true);
				return;
			}
			if (command == cancelCommand) {
				EmailAccounts.setGlobalInt((short)2, ((list.firstChecked() >= 0) ? 1 : 0));
				EmailAccounts.flushGlobalConfig();
				navigator.resume(payload);
				return;
			}
			break;

		case 1:
		case 3:
			if (command == selectCommand) {
				String listItemLabel[];
				if (mode == 1) {
					if ((listItemLabel = model.currentArray()) != null
							&& form.focusedItem != null) {
						int selectedIndex;
						// Title holds the radio's index set by initScreen.
						selectedIndex = Integer.parseInt(form.focusedItem.title);
						navigator.setAttachment(new String[] { listItemLabel[selectedIndex] }, false);
						return;
					}
					navigator.setAttachment(null, false);
					return;
				}
				if (mode == 3) {
					MailboxList partyList;
					(partyList = ((AppContext) payload).mailboxes).move(Integer
							.parseInt(form.focusedItem.title)
							- partyList.currentIndex());
					String partyName = null;
					String availableParties[] = partyList.localizedNames();
					short selectedIndex = (short) partyList.currentIndex();
					partyName = availableParties[selectedIndex];
					MobileClient.engine.dispatch(EngineBase.buildTextMessage(LocaleStrings.getFormatted(1015,
							new String[] { partyName })));
					return;
				}
				break;
			}
			if (command == MenuScreen.CANCEL_COMMAND) {
				if (mode == 1) {
					navigator.setAttachment(null, false);
					return;
				}
				if (mode == 3) {
					MobileClient.engine.dispatch(EngineBase.buildTextMessage(null));
					return;
				}
			}
			break;

		case 2:
			if (command == doneCommand) {
				navigator.confirmSend((choiceList.firstChecked() == 0), payload);
				return;
			}
			if (command == MenuScreen.CANCEL_COMMAND) {
				MobileClient.engine.dispatch(EngineBase.buildTextMessage(null));
				return;
			}
			break;

		case 5:
			// Setting 9 is written for any command in mode 5, before it is checked which command
			// it was.
			EmailAccounts.setGlobalInt((short)9, ((list.firstChecked() >= 0) ? 1 : 0));
			EmailAccounts.flushGlobalConfig();
			if (command == okCommand) {
				Object data;
				Boolean flags[];
				flags = (Boolean[]) (data = form.userData);
				navigator.mailEngine.closeAndRestart(flags[0].booleanValue(),
						flags[1].booleanValue());
				return;
			}
			if (command == cancelCommand) {
				navigator.resume(payload);
				return;
			}
			break;
		}
	}

	/**
	 * Only in mode 0 and only for the two paging selectors; otherwise an empty array, never null.
	 * The local list hides the field of that name.
	 */
	public final Command[] getCommands(TimedComponent item, MenuScreen form) {
		Command commands[] = null;
		Vector list = new Vector();
		if (mode == 0 && item == prevItem)
			list.addElement(previousCommand);
		else if (mode == 0 && item == nextItem)
			list.addElement(addCommand);
		if (list.size() == 0)
			return new Command[0];
		commands = new Command[list.size()];
		list.copyInto(commands);
		return (commands);
	}

	/**
	 * Moves the contact list by the delta to the ticker's index, then rebuilds the folder list,
	 * which reuses the same ticker.
	 */
	public final void onItemChanged(TimedComponent item, MenuScreen form) {
		if (item == gauge) {
			MailboxList folderClient;
			short selectedIndex = (short) gauge.selectedIndex;
			(folderClient = ((AppContext) payload).contactList).move(selectedIndex
					- folderClient.currentIndex());
			showMain(payload);
			return;
		}
	}
}
