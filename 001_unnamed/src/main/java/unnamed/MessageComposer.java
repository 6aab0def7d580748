/*
 * Runs a MIDP mail compose screen. The constructor works out a send type from the action code, or
 * for a draft from the cached draft type. It then builds a MenuScreen form of recipient, text and
 * optional cc/bcc items and pre-fills them from the message cache. Form items are reached through
 * one numeric index, 1 to 6, shared by getFieldText, setFieldText, setFieldVisible, isFieldShown,
 * removeField and fieldIndex. The screen calls back into getCommands, which records the focused
 * item that appendRecipients writes into, and into onCommand, which drives save, send, clear and
 * show/hide actions and uses setState to switch between the editor, the contact picker and a
 * recipient list. send splits the address fields on SEPARATORS, checks each address's shape, then
 * calls one of four controller methods chosen by sendType.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * The instance passes itself as handler to its editor MenuScreen and to every alert and dialog it
 * creates, so their commands come back to onCommand.
 */
public class MessageComposer implements CommandHandler{

	/**
	 * Holds the Object[] taken from slot 3 of the constructor's array; the back and yes commands
	 * hand it to MobileClient.engine.dispatch.
	 */
	private Object[] sessionData;
	public ItemKind mailbox;
	/**
	 * Set to mailbox.messages and left null when no mailbox is given; reads of it sit behind a
	 * mailbox check or a non-empty message id.
	 */
	public MessageCache messageCache;
	public String messageId;
	/**
	 * Values 0 to 3 are the plain kinds; 4 to 7 are draft-based, set as 4 plus the cached draft
	 * type, and save and send subtract 4 again to recover the plain kind.
	 */
	public short sendType;

	/**
	 * toField stays null in the layout where buildForm adds subjectField directly, so index 1 must
	 * not be read or written in that layout.
	 */
	public Object toField = null;
	public Object subjectField = null;
	public Object bodyField = null;
	public Object fromField = null;
	public Object ccField = null;
	public Object bccField = null;
	private int pendingCount;
	public Object requestData = null;
	public Object editorForm = null;
	/**
	 * Used by removeAddress to drop the user's own address from reply-all style recipient lists.
	 */
	public String ownAddress = "";
	/**
	 * For kinds 1 to 3 this holds the original's reply-to address or sender, and for drafts the
	 * cached originalDates entry; buildForm and showAttachmentForm use it as the first recipient.
	 */
	public String subject = "";
	/**
	 * Filled only when a draft is opened, and read for send type 6.
	 */
	public String[] toAddresses = null;
	public String[] ccAddresses = null;
	public  Command sendCommand, backCommand, cancelCommand, addressCommand,
			removeCommand, saveCommand, addCommand, clearCommand, clearConfirmCommand, viewToCommand,
			viewCcCommand, viewBccCommand;
	public FormItem checkBoxField;
	public ChoiceGroup choiceGroup;
	public Command yesCommand, noCommand;
	public MenuScreen editor;
	public Command helpCommand, okCommand;
	private MailAppController controller = null;
	/**
	 * Target item for appendRecipients; it is updated by buildForm, by getCommands on every focus
	 * change, and by the cc/bcc and address-view commands.
	 */
	private Object	focusedField = null;
	private boolean checked = false;
	/**
	 * State code consumed by dispatchState: 0 editor, 1 contact picker, 2 recipient list.
	 */
	private short nextAction;

	/**
	 * Preconditions: slot 0 of sessionData must be a Short and slot 3 an Object[]. A draft (action
	 * 4) with no mailbox throws, as does send type 1, 2 or 3 without a mailbox or message id.
	 */
	public MessageComposer(Object[] sessionData, ItemKind mailboxKind,
			String msgID, short actionCode, String address, Object calledScreen,
			MailAppController controller) throws RuntimeException {

		this.requestData = calledScreen;
		this.controller = controller;
		this.nextAction = 0;

		if (mailboxKind == null && actionCode == 4)
			throw new RuntimeException("Invalid mailbox or messageID for this DRAFT send operation");

		String dateStamp = null;
		this.sessionData = (Object[]) sessionData[3];

		int seshCommand = ((Short) sessionData[0]).shortValue();

		// Slot 1 is read only when the session command is not 4101; the resulting dateStamp
		// pre-fills index 2 only for send type 0.
		if (seshCommand != 4101)
			dateStamp = (String) sessionData[1];

		this.mailbox = mailboxKind;

		if (mailbox != null) {
			messageCache = mailbox.messages;
		}
				
		this.messageId = msgID;

		String[] activeAccount;
		// Prefers account config entry 20 as the own address and falls back to entry 9; with no
		// account or both entries empty it stays "".
		if ( (activeAccount = EmailAccounts.getAccountConfig(EmailAccounts.getCurrentAccountIndex())) != null && activeAccount[20].length() > 0) {
			ownAddress = activeAccount[20];
		}

		else if (activeAccount != null && activeAccount[9].length() > 0) {
			ownAddress = activeAccount[9];
		}

		// A draft's kind comes from its cache entry, for example draftTypes 2 gives sendType 6. An
		// IndexOutOfBoundsException from the lookups is swallowed, leaving sendType 4 and subject
		// and address arrays at their defaults.
		if (actionCode == 4) {
			sendType = 4;

			if (!TextUtil.isEmpty(messageId)) {
				int index = messageCache.indexOf(messageId);

				try {
					messageCache.load(index);// Load the data before accessing.
					sendType = (short) (4 + messageCache.draftTypes[index]);
					subject = messageCache.originalDates[index];
					toAddresses = EmailAccounts.toArray(messageCache.originalTo[index]);
					ccAddresses = EmailAccounts.toArray(messageCache.originalCc[index]);
				} catch (IndexOutOfBoundsException exp) {
				}
			}
		} else
			sendType = actionCode;

		// Replies and forwards need the original message; subject takes its reply-to address, or
		// its sender when reply-to is empty.
		if (sendType == 1 || sendType == 2 || sendType == 3) {
			if (mailboxKind == null || TextUtil.isEmpty(msgID))
				throw new RuntimeException("Invalid mailbox or messageID for this send operation");

			subject = messageCache.getReplyTo(messageId);

			if (TextUtil.isEmpty(subject))
				subject = messageCache.getSender(messageId);
		}

		LocaleStrings.get(1029);

		switch (sendType) {
            case 1: 
                  LocaleStrings.get(1040);
                  break;

            case 2: 
                  LocaleStrings.get(1041);
                  break;

            case 3: 
                  LocaleStrings.get(1042);
                  break;

            case 4: 
            case 5: 
            case 6: 
            case 7: 
                  LocaleStrings.get(1084);
                  break;

            default:
                  break;
		}

		// The editor must exist before findCommand, because every command is created on
		// editorForm.
		ensureEditor();
		sendCommand = this.findCommand(LocaleStrings.get(1045));
		backCommand = MenuScreen.nextCommand;
		helpCommand = this.findCommand(LocaleStrings.get(64));
		okCommand = MenuScreen.closeCommand;
		cancelCommand = this.findCommand(LocaleStrings.get(1047));
		addressCommand = this.findCommand(LocaleStrings.get(1065));
		addCommand = this.findCommand(LocaleStrings.get(1085));
		clearCommand = this.findCommand(LocaleStrings.get(1086));
		viewToCommand = this.findCommand(LocaleStrings.get(1046));
		viewCcCommand = this.findCommand(LocaleStrings.get(1046));
		viewBccCommand = this.findCommand(LocaleStrings.get(1046));
		this.saveCommand = this.findCommand(LocaleStrings.get(1087));

		// For draft kinds 5 to 7, the address argument is replaced by a localized string, which
		// buildForm shows as a plain text item.
		if (sendType == 5 || sendType == 6)
			address = LocaleStrings.get(1050);
		else if (sendType == 7)
			address = LocaleStrings.get(1048);

		this.buildForm(address);
		// Back becomes the default command, so onCommand's backCommand branch handles leaving the
		// composer.
		this.mapCommand(backCommand);

		// Pre-fills the form only when an original message is known, using the cache entry for
		// messageId.
		if (mailbox != null && !TextUtil.isEmpty(messageId)) {
			switch (this.sendType) {
                	case 1: 
                		// Index 3 gets a localized prefix plus the original's subject.
                		this.setFieldText(3,LocaleStrings.get(1063) + messageCache.getSubject(messageId));

                	  	// With provider 1, buildForm already put the address into toField, so
                	  	// index 2 is filled only for other providers.
                	  	if (EmailAccounts.getCurrentProvider() != 1) {
						String replyTo;

						if (TextUtil.isEmpty(replyTo = messageCache.getReplyTo(messageId)))
							replyTo = messageCache.getSender(messageId);

						this.setFieldText(2, replyTo);
                  	  	}

                  	break;

                	case 2: 
                		this.setFieldText(3, LocaleStrings.get(1063) + messageCache.getSubject(messageId));
                  		break;

               	  	case 3: 
                  		this.setFieldText(3, LocaleStrings.get(1064) + messageCache.getSubject(messageId));
                  		break;

                  	case 4: 
                  	case 5: 
                  	case 6: 
                  	case 7: 
				// Drafts restore everything: index 2 gets the joined to-list, index 3 the subject,
				// index 4 the stored body, and cc/bcc are revealed only when the draft has them.
				Vector addrs = null;

				if ((addrs = messageCache.getToList(messageId)) != null
						&& addrs.size() > 0) {
					this.setFieldText(2, TextUtil.join(EmailAccounts
							.toArray(addrs), ',', true));
					this.setFieldVisible(2, true);
				}

				this.setFieldText(3, messageCache.getSubject(messageId));
				this.setFieldText(4, messageCache.get(messageId).body);
				
				if ((addrs = messageCache.getCcList(messageId)) != null
						&& addrs.size() > 0) {

					this.setFieldVisible(5, true);
					this.setFieldVisible(6, true);
					this.setFieldText(5, TextUtil.join(EmailAccounts
							.toArray(addrs), ',', true));
				}

				// If the cc list did not already reveal indexes 5 and 6, the bcc list reveals
				// them; either way index 6 receives the joined bcc addresses.
				if ((addrs = messageCache.getBccList(messageId)) != null
						&& addrs.size() > 0)
					if (!this.isFieldShown(5)) {
						this.setFieldVisible(5, true);
						this.setFieldVisible(6, true);
						this.setFieldText(6, TextUtil.join(EmailAccounts
								.toArray(addrs), ',', true));
					} else
						this.setFieldText(6, TextUtil.join(EmailAccounts
								.toArray(addrs), ',', true));

                  
            }
		}

		// A fresh message (type 0) pre-fills index 2 with the string read from session slot 1.
		if (sendType == 0 && dateStamp != null)
			this.setFieldText(2, dateStamp);

	}

	public void ensureEditor() {

		if (editorForm == null)
			editorForm = new MenuScreen(this);

	}

	/**
	 * A non-empty usercode adds a read-only text item after the body and from items. bodySize
	 * starts at 300 and is replaced by slot 12 of the provider template when the account has one.
	 */
	public void buildForm(String usercode) {
		int index = EmailAccounts.getCurrentAccountIndex();
		String[] accountDetails = EmailAccounts.getAccountConfig(index);
		int bodySize = 300;

		if (accountDetails != null) {
			String[] accountDefaults = EmailAccounts.getProviderTemplate(Integer.parseInt(accountDetails[0]));

			if (accountDefaults != null)
				bodySize = Integer.parseInt(accountDefaults[0x0c]);
		}

		ensureEditor();
		((MenuScreen) editorForm).clearImageId();
	    ((MenuScreen) editorForm).autoAlign = false;

		// Picks one of three layouts. Provider 1 replying with type 1 or 5 puts the address into
		// toField. Types other than 2 and 6 add subjectField directly. Types 2 and 6 put a
		// reply-all list into toField.
		if (EmailAccounts.getCurrentProvider() == 1
				&& (sendType == 1 || sendType == 5)) {
			// The max size equals the text length, so toField holds exactly the pre-filled
			// address.
			this.toField = FormItem.createTextFieldWithFlags(((MenuScreen) editorForm), LocaleStrings.get(1057),subject, 10485760, subject.length());
			// subjectField is created but not added here; addCommand adds it later through
			// setFieldVisible(2). The contentIndent lines its text up under toField's label.
			this.subjectField = FormItem.createTextFieldWithFlags(((MenuScreen) editorForm), "", "", 2097156, 300);
			((FormItem) subjectField).contentIndent = MenuScreen.mainFont.stringWidth(LocaleStrings.get(1057));
			((MenuScreen) editorForm).addItem((FormItem) toField);
			this.focusedField = toField;
		} else if (sendType != 2 && sendType != 6) {
			this.subjectField = FormItem.createTextFieldWithFlags((MenuScreen) editorForm, LocaleStrings.get(1057),"", 2097156, 300);
			((MenuScreen) editorForm).addItem((FormItem) subjectField);
			this.focusedField = subjectField;
		} else {
			String[] to = null;
			String[] cc = null;
			String text = this.subject;

			// Type 6 takes recipients from the draft arrays loaded in the constructor; type 2
			// reads the original's lists from the cache. Both drop ownAddress.
			if (sendType == 6) {
				to = this.removeAddress(toAddresses, ownAddress);
				cc = this.removeAddress(ccAddresses, ownAddress);
			} else {
				to = this.removeAddress(EmailAccounts.toArray(messageCache
						.getToList(messageId)), ownAddress);
				cc = this.removeAddress(EmailAccounts.toArray(messageCache
						.getCcList(messageId)), ownAddress);
			}

			// The text becomes subject, then a comma and the joined to-list, then a comma and the
			// joined cc-list, each part added only if its list is non-empty.
			if (to.length > 0) {
				// Add these recipients to the message.
				text += "," + TextUtil.join(to, ',', true);
			}

			if (cc.length > 0) {
				// Add these recipients to the message.
				text += "," + TextUtil.join(cc, ',', true);
			}

			toField = FormItem.createTextFieldWithFlags((MenuScreen) editorForm, LocaleStrings.get(1057), text, 10485760,
					text.length());
			((MenuScreen) editorForm).addItem((FormItem) toField);
			this.subjectField = FormItem.createTextFieldWithFlags((MenuScreen) editorForm, "", "", 2097156, 300);
			((FormItem) subjectField).contentIndent = MenuScreen.mainFont.stringWidth(LocaleStrings.get(1057));
			this.focusedField = toField;
		}

		// Body, from, cc and bcc are all created, but only body and from are added now; cc and bcc
		// wait for setFieldVisible(5) or (6).
		this.bodyField = FormItem.createTextFieldWithFlags(((MenuScreen) editorForm), LocaleStrings.get(1058),"", 0 | 0x200000, bodySize);

		this.fromField = FormItem.createTextBox(((MenuScreen) editorForm), LocaleStrings.get(1060),"", 0, 1000, 3);

		this.ccField = FormItem.createTextFieldWithFlags(((MenuScreen) editorForm), LocaleStrings.get(1061),"",2097156, 300);

		this.bccField = FormItem.createTextFieldWithFlags(((MenuScreen) editorForm), LocaleStrings.get(1062),"",2097156, 300);
		((MenuScreen) editorForm).addItem((FormItem) bodyField);
		((MenuScreen) editorForm).addItem((FormItem) fromField);

		if (!TextUtil.isEmpty(usercode)) {
			((MenuScreen) editorForm).addItem(FormItem.createText(((MenuScreen) editorForm), usercode, false, true));
		}

		// Read-only accounts get a one-choice checkbox; the send branch of onCommand reads it to
		// bcc the account's own address.
		if (EmailAccounts.isReadOnly()) {

			int[] flags = new int[2];

			flags[0] = 1117248;
			flags[1] = 1117249;

			String[] addText = new String[1];

			addText[0] = LocaleStrings.get(1056);

			checkBoxField = FormItem.createChoiceGroup(((MenuScreen) editorForm), null,
					ChoiceGroup.MULTIPLE, addText, flags);
			((MenuScreen) editorForm).addItem(checkBoxField);
		}

	}

	/*
	 * Creates a command with the given label on the editor screen.
	 */
	public Command findCommand(String title) {
		// Commands are owned by editorForm, so ensureEditor must have run first.
		return ((MenuScreen) editorForm).createBackCommand(title);
	}

	/*
	 * Sets the default command of the editor screen.
	 */
	public Command mapCommand(Command mappedCommand) {
		return ((MenuScreen) editorForm).setDefaultCommand(mappedCommand);
	}

	/*
	 * Returns the text content of the specified field.
	 */
	public String getFieldText(int index) {
		// Returns null for any index outside 1 to 6, including the 0 that fieldIndex gives for an
		// unknown item.
		String text = null;

		switch (index) {
		case 1:
			text = ((FormItem) toField).getText();
			break;
		case 2:
			text = ((FormItem) subjectField).getText();
			break;
		case 3:
			text = ((FormItem) bodyField).getText();
			break;
		case 4:
			text = ((FormItem) fromField).getText();
			break;
		case 5:
			text = ((FormItem) ccField).getText();
			break;
		case 6:
			text = ((FormItem) bccField).getText();
			break;
		}

		return text;
	}

	/*
	 * Sets the text content of the specified field.
	 */
	public void setFieldText(int index, String value) {
		// Indexes outside 1 to 6 are ignored.
		switch (index) {
		case 1:
			((FormItem) toField).setInputText(value);
			break;
		case 2:
			((FormItem) subjectField).setInputText(value);
			break;
		case 3:
			((FormItem) bodyField).setInputText(value);
			break;
		case 4:
			((FormItem) fromField).setInputText(value);
			break;
		case 5:
			((FormItem) ccField).setInputText(value);
			break;
		case 6:
			((FormItem) bccField).setInputText(value);
			break;
		}
	}

	/*
	 * Shows or hides the specified field.
	 */
	public void setFieldVisible(int index, boolean isVisible) {
		// Only indexes 2, 5 and 6 can be shown or hidden; the others are ignored. Each branch
		// checks containsItem first, so repeated calls do not add or remove an item twice.
		switch (index) {

		case 2:
			// subjectField is placed after ccField when cc is on the form, otherwise after
			// bodyField.
			if (isVisible && !((MenuScreen) editorForm).containsItem((FormItem) subjectField))
				if (((MenuScreen) editorForm).containsItem((FormItem) ccField))
					((MenuScreen) editorForm).insertItemAfter((FormItem) subjectField, (FormItem) ccField);
				else
					((MenuScreen) editorForm).insertItemAfter((FormItem) subjectField, (FormItem) bodyField);
			else if (!isVisible
					&& ((MenuScreen) editorForm).containsItem((FormItem) subjectField))
				((MenuScreen) editorForm).removeItem((FormItem) subjectField);
			break;
		case 5:

			// Cc and bcc both use bodyField as their anchor, so their final order depends on which
			// is shown first.
			if (isVisible && !((MenuScreen) editorForm).containsItem((FormItem) ccField)) {
				((MenuScreen) editorForm).insertItemAfter((FormItem) ccField, (FormItem) bodyField);
			} else if (!isVisible && ((MenuScreen) editorForm).containsItem((FormItem) ccField))
				((MenuScreen) editorForm).removeItem((FormItem) ccField);

			break;

		case 6:
			if (isVisible && !((MenuScreen) editorForm).containsItem((FormItem) bccField))
				((MenuScreen) editorForm).insertItemAfter((FormItem) bccField, (FormItem) bodyField);

			else if (!isVisible
					&& ((MenuScreen) editorForm).containsItem((FormItem) bccField))
				((MenuScreen) editorForm).removeItem((FormItem) bccField);

			break;
		}
	}

	/*
	 * Returns whether the specified field is shown on the editor.
	 */
	public boolean isFieldShown(int index) {

		// Indexes 3, 4 and any unknown index report true without checking the form.
		boolean result = true;

		switch (index) {
		case 1:
			result = ((MenuScreen) editorForm).containsItem((FormItem) toField);
			break;
		case 2:
			result = ((MenuScreen) editorForm).containsItem((FormItem) subjectField);
			break;
		case 5:
			result = ((MenuScreen) editorForm).containsItem((FormItem) ccField);
			break;
		case 6:
			result = ((MenuScreen) editorForm).containsItem((FormItem) bccField);
			break;
		}
		return result;

	}

	/*
	 * Moves the focus to the specified field.
	 */
	public void removeField(int index) {
		// Despite its name, this method only moves focus. Any index outside 1 to 6 falls back to
		// subjectField.
		FormItem toRemove = (FormItem) subjectField;

		switch (index) {
		case 1:
			toRemove = (FormItem) toField;
			break;
		case 2:
			toRemove = (FormItem) subjectField;
			break;
		case 3:
			toRemove = (FormItem) bodyField;
			break;
		case 4:
			toRemove = (FormItem) fromField;
			break;
		case 5:
			toRemove = (FormItem) ccField;
			break;
		case 6:
			toRemove = (FormItem) bccField;
			break;
		}

		((MenuScreen) editorForm).setFocusedItem(toRemove);

	}

	/**
	 * Reverse of the getFieldText numbering, matched by object identity; null or an unrelated item
	 * gives 0.
	 */
	public final int fieldIndex(Object fieldItem) {
		int index = 0;

		if (fieldItem == null)
			index = 0;
		else if (fieldItem == toField)
			index = 1;
		else if (fieldItem == subjectField)
			index = 2;
		else if (fieldItem == bodyField)
			index = 3;
		else if (fieldItem == fromField)
			index = 4;
		else if (fieldItem == ccField)
			index = 5;
		else if (fieldItem == bccField)
			index = 6;

		return index;
	}

	public void showEditor() {
		DisplayManager.setScreen((MenuScreen) editorForm);
	}

	/*
	 * Checks the supplied state of the fields, and enforces integrity
	 * constraints.
	 */
	public final boolean validateRecipients(boolean forSend) {
		// Two modes. For saving (forSend true), every type except 2 and 6 needs at least one of
		// indexes 2 to 6 filled, otherwise alert 1066. For sending, types other than 1, 2, 5 and 6
		// need index 2, 5 or 6 filled, otherwise alert 44. Both alerts are shown immediately and
		// the result is false.
		boolean result = true;

		Object alertForm = null;

		if (forSend && sendType != 2 && sendType != 6)
			if (TextUtil.isEmpty(this.getFieldText(2))
					&& TextUtil.isEmpty(this.getFieldText(3))
					&& TextUtil.isEmpty(this.getFieldText(4))
					&& TextUtil.isEmpty(this.getFieldText(5))
					&& TextUtil.isEmpty(this.getFieldText(6))) {
				alertForm = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(1066), this, null);
				DisplayManager.setScreen((MenuScreen) alertForm);
				result = false;
			}

		if (!forSend && sendType != 2 && sendType != 6
				&& TextUtil.isEmpty(this.getFieldText(2))
				&& TextUtil.isEmpty(this.getFieldText(5))
				&& TextUtil.isEmpty(this.getFieldText(6))
				&& sendType != 1 && sendType != 5) {
			alertForm = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(44), this, null);
			DisplayManager.setScreen((MenuScreen) alertForm);
			result = false;
		}

		return result;
	}

	/**
	 * Returns true only when indexes 2 to 6 are all empty, so the back command reads a false
	 * result as "something was typed".
	 */
	private boolean hasRecipients() {
		if (TextUtil.isEmpty(this.getFieldText(2))
				&& TextUtil.isEmpty(this.getFieldText(3))
				&& TextUtil.isEmpty(this.getFieldText(4))
				&& TextUtil.isEmpty(this.getFieldText(5))
				&& TextUtil.isEmpty(this.getFieldText(6)))
			return true;
		return false;
	}

	/*
	 * Checks if the specified command is one that relates to this form, and
	 * performs the associated action.
	 */
	public final void onCommand(Command command, TimedComponent item,
			MenuScreen menuScreen) {

		// Saving a non-draft (types 0 to 3) is refused with alert 58 once the draft folder holds
		// 10 or more messages.
		if (command == saveCommand) {
			if (sendType >= 0 && sendType <= 3
					&& ((AppContext) requestData).draftFolder.messages.count >= 10) {
				Object alert = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(58), this, null);
				DisplayManager.setScreen((MenuScreen) alert);
			} else {
				String[] messageDetails = null;
				String[] ccRecipients = null;
				String[] bccRecipients = null;

				// Replies and forwards record the original's id, key, mailbox name, mailbox id and
				// subject, plus its to and cc lists, so the draft can later be sent against it.
				if ((sendType == 1
						|| sendType == 2
						|| sendType == 3) && mailbox != null && !TextUtil.isEmpty(messageId)) {
					messageDetails = new String[5];
					messageDetails[0] = messageId;
					messageDetails[1] = messageCache.keyOf(messageId);
					messageDetails[2] = mailbox.name;
					messageDetails[3] = mailbox.id;
					messageDetails[4] = subject;
					ccRecipients = EmailAccounts.toArray(messageCache
							.getToList(messageId));
					bccRecipients = EmailAccounts.toArray(messageCache
							.getCcList(messageId));
				} else if (sendType >= 4 && sendType <= 7 && mailbox != null
						&& !TextUtil.isEmpty(messageId)) {
					// For a draft being saved again, the original's details come from the cache's
					// original* arrays; any lookup exception leaves index at -1 and messageDetails
					// null.
					int index = -1;

					try {
						index = messageCache.indexOf(messageId);
					} catch (Exception exp) {
					}

					if (index > -1) {
						messageDetails = new String[5];
						messageDetails[0] = messageCache.originalIds[index];
						messageDetails[1] = messageCache.originalUids[index];
						messageDetails[2] = messageCache.originalSubjects[index];
						messageDetails[3] = messageCache.originalFroms[index];
						messageDetails[4] = messageCache.originalDates[index];
						ccRecipients = EmailAccounts
								.toArray(messageCache.originalTo[index]);
						bccRecipients = EmailAccounts
								.toArray(messageCache.originalCc[index]);
					}

				}

				boolean valid = false;
				// Drafts pass their plain kind and whether they already exist; for example
				// sendType 6 with a message id submits kind 2 with the flag true, while sendType 1
				// submits kind 1 with false.
				if (validateRecipients(true)) {
					controller.submitMessage(this.splitAddresses(getFieldText(2)),
							getFieldText(3), getFieldText(4), this
									.splitAddresses(getFieldText(5)), this
									.splitAddresses(getFieldText(6)),
							requestData, sendType >= 4 ? !TextUtil
									.isEmpty(messageId) : false,
							sendType >= 4 ? (sendType - 4) : sendType,
							messageDetails, ccRecipients, bccRecipients);

				}
			}
		}

		else if (command == sendCommand) {
			boolean valid = false;
			String[] accountConfig;
			if (checkBoxField != null) {
				if (checkBoxField.isChecked(0)) {
					if (EmailAccounts.isReadOnly()) {
						accountConfig = EmailAccounts
								.getAccountConfig(EmailAccounts
										.getCurrentAccountIndex());
						String address = accountConfig[9];
						String bccFieldText = "";
						boolean isTrailSeparator = false;

						if ((bccFieldText = this.getFieldText(6)).length() != 0) {
							char lastcar = bccFieldText.charAt(bccFieldText
									.length() - 1);

							// Check for trailing separator.
							for (int i = 0; i < MessageComposer.SEPARATORS
									.length(); i++)
								if (lastcar == MessageComposer.SEPARATORS
										.charAt(i)) {
									isTrailSeparator = true;
									break;
								}

							if (!isTrailSeparator)
								bccFieldText += ";";
						}
						bccFieldText += address + ";";
						this.setFieldText(6, bccFieldText);
					}
				}
			}
			if (validateRecipients(false)) {
				send();
			}
		}

		else if (command == backCommand) {

			// Typed content triggers a yes/no dialog whose answers come back as yesCommand
			// (dispatch the session) or noCommand (resume requestData); an empty form dispatches
			// at once.
			if (!hasRecipients()) // Some data has been entered, so ask.
			{
				yesCommand = new Command(LocaleStrings.get(50), Command.SCREEN, 1);
				noCommand = new Command(LocaleStrings.get(51), Command.SCREEN, 1);
				MenuScreen step = ScreenFactory.createDialog(LocaleStrings.get(1088),
						yesCommand, noCommand, this, 1114673,
						false, true, false);
				controller.setDisplayable(step);
			} else {
				MobileClient.engine.dispatch(sessionData);
			}
		}

		else if (command == addCommand) {
			// Reveals subjectField, which is hidden in the toField layouts, and focuses it.
			pendingCount++;
			this.setFieldVisible(2, true);
			this.removeField(2);
			this.setState((short) 0); // back to the composer
		}

		else if (command == MenuScreen.closeCommand) {
			this.setState((short) 0); // back to the composer
		} else if (command == clearCommand || command == clearConfirmCommand) {
			// Clearing is two-step: clearCommand on a non-blank index 2 opens a confirm dialog
			// whose yes is clearConfirmCommand. That command, or clearCommand on a blank field,
			// empties and hides index 2.
			if (command == clearCommand
					&& this.getFieldText(2).trim().length() > 0) {
				clearConfirmCommand = new Command(LocaleStrings.get(50), Command.SCREEN,
						1);
				MenuScreen step = ScreenFactory.createDialog(LocaleStrings.get(70),
						clearConfirmCommand, MenuScreen.closeCommand, this,
						1114673, false, true, false);
				controller.setDisplayable(step);
			} else {
				this.setFieldText(2, "");
				this.setFieldVisible(2, false);
				this.setState((short) 0); // back to the composer
			}
		}

		else if (command == cancelCommand) {
			// Reveals both cc and bcc and focuses cc; getCommands offers this only while both are
			// hidden.
			focusedField = ccField;
			this.setFieldVisible(5, true);
			this.setFieldVisible(6, true);
			this.removeField(5);
			this.setState((short) 0); // back to the composer 
		}

		else if (command == addressCommand || command == removeCommand) {
			// Same two-step pattern for cc/bcc: content triggers a confirm dialog whose yes is
			// removeCommand, which empties and hides both and moves focus to the body.
			if (command == addressCommand
					&& (this.getFieldText(5).trim().length() > 0 || this
							.getFieldText(6).trim().length() > 0)) {
				removeCommand = new Command(LocaleStrings.get(50), Command.SCREEN,
						1);
				MenuScreen step = ScreenFactory.createDialog(LocaleStrings.get(70),
						removeCommand, MenuScreen.closeCommand, this,
						1114673, false, true, false);
				controller.setDisplayable(step);
			} else {
				// When confirmation came through the dialog and the current displayable is not a
				// Form, requestData is resumed before returning to the composer.
				if (command == removeCommand
						&& !(MailAppController.instance.display.getCurrent() instanceof Form)) {
					controller.resume(requestData);
				}

				focusedField = bodyField;
				this.setFieldText(5, "");
				this.setFieldText(6, "");
				this.setFieldVisible(5, false);
				this.setFieldVisible(6, false);
				this.setState((short) 0); // back to the composer 
			}
		} else if (command == yesCommand) {
			MobileClient.engine.dispatch(sessionData);
		} else if (command == noCommand) {
			controller.resume(requestData);
		} else if (command == viewBccCommand || command == viewCcCommand
				|| command == viewToCommand) {
			// Loads the contacts and address-group folders into the contact list and selects the
			// contacts folder before the picker opens.
			MailboxList addressBook, tasks;

			addressBook = ((AppContext) requestData).contactList;
			tasks = ((AppContext) requestData).mailboxes;
			addressBook.putFolder(LocaleStrings.get(1089), ((AppContext) requestData).contacts);
			addressBook.putFolder(LocaleStrings.get(1018), ((AppContext) requestData).addressGroups);
			addressBook.select(LocaleStrings.get(1089));

			// Sets the item that appendRecipients will fill after picking; the to-view targets
			// subjectField, not toField.
			if (command == viewBccCommand)
				focusedField = bccField;
			else if (command == viewCcCommand)
				focusedField = ccField;
			else
				focusedField = subjectField;

			this.setState((short) 1);
		}

		else if (command == helpCommand) {
			// The help command opens the recipient list screen built by showAttachmentForm.
			this.setState((short) 2);
		} else {
			setState((short) 0); // back to the composer

		}
	}

	/*
	 * Sets the behaviour of the screen.
	 */
	public final void setState(short newState) {
		// Every screen switch goes through here, so nextAction always matches the screen last
		// shown.
		nextAction = newState;
		dispatchState();
	}

	private String[] splitAddresses(String addresses) {
		if (TextUtil.isEmpty(addresses))
			return new String[0];

		Vector aux = new Vector();
		int[] limits;
		int startIndex = skipSeparators(addresses, 0);

		limits = findSeparator(addresses, startIndex);

		// findSeparator returns -1 once startIndex passes the end, which ends the loop; a trailing
		// separator therefore adds no empty piece.
		while (limits[0] > -1) {
			aux.addElement(addresses.substring(startIndex, limits[0]));
			startIndex = limits[1];
			limits = findSeparator(addresses, startIndex);
		}

		String[] result = new String[aux.size()];
		for (int i = 0; i < aux.size(); i++)
			result[i] = ((String) aux.elementAt(i)).trim();

		return result;
	}

	/**
	 * Space, comma, semicolon, angle brackets, ampersand and both quote marks all count as address
	 * separators.
	 */
	public static String SEPARATORS = new String(" ,;><&'\"");

	/**
	 * Returns {position of the earliest separator at or after start, first non-separator after
	 * it}. With no separator the position is data.length(), so the rest of the string becomes the
	 * last piece.
	 */
	private static final int[] findSeparator(String data, int start) {
		// Check for null "data"
		if (TextUtil.isEmpty(data))
			return new int[] { -1, -1 };

		if (start >= data.length() || start < 0)
			return new int[] { -1, -1 };

		int result = data.length();

		// Look up for separators.
		for (int i = 0; i < MessageComposer.SEPARATORS.length(); i++) {
			int idx = data.indexOf(MessageComposer.SEPARATORS.charAt(i), start);

			// idx must be in the range [0, data.length()-1]
			if (idx < result && idx > -1)
				result = idx;
		}

		// For "a, b" from 0 the separator is ',' at 1, and skipping from 2 passes the space to
		// give {1, 3}.
		int nextStart = MessageComposer.skipSeparators(data, result + 1);
		return new int[] { result, nextStart };
	}

	/**
	 * Returns the first index at or after start whose character is not a separator, or
	 * data.length() when none remains. A start past the end is returned unchanged.
	 */
	private static final int skipSeparators(String data, int start) {
		boolean continueLoop = true; // Assume we are starting at a separator.
		while (start < data.length() && continueLoop) {
			continueLoop = (MessageComposer.SEPARATORS.indexOf(data
					.charAt(start)) > -1);
			if (continueLoop)
				start++;
		}

		return (start);
	}

	public final void appendRecipients(String[] recipients, boolean isSubject) {
		if (recipients == null)
			return;// No recipients.

		// Initialize the value determining if a superfluous separator is
		// at the end of the destination field.
		boolean isTrailingSeparator = false;

		String fieldText = this.getFieldText(this.fieldIndex(focusedField));

		if (fieldText.length() != 0) {
			char lastcar = fieldText.charAt(fieldText.length() - 1);

			// Check for trailing separator.
			for (int i = 0; i < MessageComposer.SEPARATORS.length(); i++)
				if (lastcar == MessageComposer.SEPARATORS.charAt(i)) {
					isTrailingSeparator = true;
					break;
				}

			if (!isTrailingSeparator && !isSubject)
				fieldText += ";";
		}

		for (int i = 0; i < recipients.length; i++) {
			// Append recipients to the current field text
			fieldText += recipients[i];

			if (!isSubject)
				fieldText += ";";
		}

		this.setFieldText(this.fieldIndex(focusedField), fieldText);
	}

	/*
	 * Dispatches the action to execute the user's choice.
	 */
	public final void dispatchState() {
		// Codes other than 0, 1 and 2 leave the display unchanged.
		switch (nextAction) {
		case 0:
			showEditor();
			break;
		case 1:
			openPicker();
			break;
		case 2:
			showAttachmentForm();
			break;
		}
	}

	private int findInvalidAddress(String[] addresses) {
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i].indexOf(" ")!=-1) {
				return i;
			}
			int aidx = addresses[i].indexOf("@");
			int pidx = addresses[i].indexOf(".", aidx);
			int plen = addresses[i].length();

			if (aidx <= 0 || pidx <= aidx + 1 || pidx >= ((plen - 1)))
				return i;
		}

		return -1;
	}

	private void send() {
		int invalidIdx = -1;
		// Fields are checked in the order 2, 5, 6; the first bad one gets focus and alert 118, and
		// nothing is sent.
		String[] toAddresses = this.splitAddresses(getFieldText(2));
		invalidIdx = findInvalidAddress(toAddresses);
		if (invalidIdx != -1) {
			this.removeField(2);
			Object alert = ScreenFactory.createFormWithArgs(1114674,LocaleStrings.get(118), this, null);
			DisplayManager.setScreen((MenuScreen) alert);
			return;
		} else {
			toAddresses = this.splitAddresses(getFieldText(5));
			invalidIdx = findInvalidAddress(toAddresses);
			if (invalidIdx != -1) {
				this.removeField(5);
				Object alert = ScreenFactory.createFormWithArgs(
						1114674, LocaleStrings.get(118), this, null);
				DisplayManager.setScreen((MenuScreen) alert);
				return;
			} else {
				toAddresses = this.splitAddresses(getFieldText(6));
				invalidIdx = findInvalidAddress(toAddresses);
				if (invalidIdx != -1) {
					this.removeField(6);
					Object alert = ScreenFactory.createFormWithArgs(
							1114674, LocaleStrings.get(118),
							this, null);
					DisplayManager.setScreen((MenuScreen) alert);
					return;
				}
			}
		}

		// When index 2 is empty, the cc text becomes the primary list and index 5 is cleared so
		// those addresses are not also passed as cc.
		String toField = getFieldText(2);
		if (TextUtil.isEmpty(toField)) {
			toField = getFieldText(5);
			this.setFieldText(5, "");
		}

		((AppContext) requestData).setRecipients(this.splitAddresses(toField));
		String emailAddress = mailbox == null ? "" : mailbox.name;
		String messageUid = messageId;

		// For draft kinds 5 to 7, the original's originalSubjects and originalIds entries replace
		// the mailbox name and message id passed on; lookup failures keep the defaults.
		if (sendType >= 5 && sendType <= 7 && !TextUtil.isEmpty(messageId)) {
			int index = messageCache.indexOf(messageId);
			try {
				messageCache.load(index);// Load the data before accessing.
				emailAddress = messageCache.originalSubjects[index];
				messageUid = messageCache.originalIds[index];
			} catch (IndexOutOfBoundsException e) {
			}
		}

		// Each plain kind shares a branch with its draft kind; the draft's own message id is
		// passed only for the draft kind, and an empty string otherwise.
		switch (sendType) {
		case 0:
		case 4:
			controller.sendDraft(this.splitAddresses(toField), getFieldText(3),
					getFieldText(4), this
							.splitAddresses(getFieldText(5)), this
							.splitAddresses(getFieldText(6)), requestData,
					sendType == 4 ? messageId : "");
			break;

		case 1:
		case 5:
			controller.sendMessage(this.splitAddresses(toField), this
					.splitAddresses(getFieldText(5)), this
					.splitAddresses(getFieldText(6)), getFieldText(3),
					getFieldText(4), emailAddress, messageUid, requestData,
					sendType == 5 ? messageId : "");
			break;

		case 2:
		case 6:
			controller.sendWithBody(this.splitAddresses(toField), this
					.splitAddresses(getFieldText(5)), this
					.splitAddresses(getFieldText(6)), getFieldText(3),
					getFieldText(4), emailAddress, messageUid, requestData,
					sendType == 6 ? messageId : "");
			break;
		case 3:
		case 7:
			// A forward names the original's attachments, as the list's cache holds them.
			int original = messageCache == null ? -1 : messageCache.indexOf(messageUid);
			String[] names = null;
			String[] ids = null;
			// names and ids stay null when the original is not in the cache or has no attachment
			// list.
			if (original >= 0 && messageCache.attachmentNames[original] != null) {
				messageCache.attachmentNames[original].copyInto(names = new String[messageCache.attachmentNames[original].size()]);
				messageCache.attachmentIds[original].copyInto(ids = new String[messageCache.attachmentIds[original].size()]);
			}
			controller.sendReply(this.splitAddresses(toField), this
					.splitAddresses(getFieldText(5)), this
					.splitAddresses(getFieldText(6)), getFieldText(3),
					getFieldText(4), emailAddress, messageUid, names, ids, requestData,
					sendType == 7 ? messageId : "");
			break;

		}
	}

	/*
	 * Returns the commands available for the focused item.
	 */
	public final Command[] getCommands(TimedComponent affectedItem,
			MenuScreen menuScreen) {

		// Each focus change passes through here, which keeps focusedField on the item the user
		// last moved to.
		if (focusedField != affectedItem)
			focusedField = affectedItem;

		Vector alphaList = new Vector(1);

		// Help appears only on toField; send is always offered.
		if (affectedItem == toField) {
			alphaList.addElement(helpCommand);
		}
		alphaList.addElement(sendCommand);

		if (affectedItem == subjectField) {
			alphaList.addElement(viewToCommand);
		} else if (affectedItem == ccField) {
			alphaList.addElement(viewCcCommand);
		} else if (affectedItem == bccField) {
			alphaList.addElement(viewBccCommand);
		}

		boolean isFolder = true;
		// Save is offered except for types 0 to 3 when AppContext has no draft folder; draft types
		// always get it.
		if (sendType >= 0 && sendType <= 3)
			if (((AppContext) requestData).draftFolder != null)
				isFolder = true;
			else
				isFolder = false;

		if (isFolder)
			alphaList.addElement(saveCommand);

		// The first operand is true exactly for the layout where subjectField is added directly,
		// and that layout gets neither add nor clear. In the two toField layouts, clear is offered
		// while subjectField is shown and add while it is hidden.
		if ((sendType != 2 && sendType != 6)
				&& (sendType != 1 && sendType != 5 || EmailAccounts.getCurrentProvider() != 1)
				|| this.isFieldShown(2)) {
			if ((sendType == 2 || sendType == 6)
					|| (sendType == 1 || sendType == 5)
					&& EmailAccounts.getCurrentProvider() == 1)
				alphaList.addElement(clearCommand);
		} else
			alphaList.addElement(addCommand);

		// Remove-cc/bcc (addressCommand) is offered while either field is shown, otherwise the
		// command that reveals them.
		if (this.isFieldShown(5) || this.isFieldShown(6))
			alphaList.addElement(addressCommand);
		else
			alphaList.addElement(cancelCommand);

		Command[] commandList = new Command[alphaList.size()];

		alphaList.copyInto((Object[]) commandList);

		return commandList;
	}

	/*
	 * Toggles the checked state when the read-only checkbox changes.
	 */
	public final void onItemChanged(TimedComponent itemChanged,
			MenuScreen menuScreen) {
		// Each change event that arrives with the box ticked on a read-only account flips checked.
		if (itemChanged == checkBoxField) {
			if (checkBoxField.isChecked(0) && EmailAccounts.isReadOnly()) {
				// Only works if we're allowed readonly.
				checked = !checked;
			}

		}

	}

	private void openPicker() {
		MailboxList contactList;
		ScreenFactory picker;
		// The picker opens only when AppContext has a contact list; otherwise the display is left
		// as it was.
		if ((contactList = ((AppContext) requestData).contactList) != null) {
			picker = new ScreenFactory(controller);
			picker.showMain(requestData);

		}
	}

	/*
	 * Shows a read-only list of the message recipients.
	 */
	private void showAttachmentForm() {

		// A new MenuScreen is built on each call and kept in editor; it lists recipients as text
		// only.
		editor = new MenuScreen(this);
		editor.autoAlign = false;
		String[] recipients = null;
		String[] ccRecipients = null;
		String[] others;
		Object toField = null;

		// Types 1 and 5 list only the subject address and only for provider 1, so other providers
		// show just the label. Type 6 uses the draft's arrays, and every other type reads the
		// cached original's lists, each without ownAddress.
		switch (sendType) {
		case 1:
		case 5:
			if (EmailAccounts.getCurrentProvider() == 1) {
				(recipients = new String[1])[0] = subject;
				recipients = removeAddress(recipients, ownAddress);
			}
			break;
		case 6:
			others = removeAddress(toAddresses, ownAddress);
			recipients = new String[others.length + 1];
			recipients[0] = subject;
			System.arraycopy(others, 0, recipients, 1, others.length);

			ccRecipients = removeAddress(ccAddresses, ownAddress);
			break;
		default:
			others = removeAddress(EmailAccounts.toArray(messageCache
					.getToList(messageId)), ownAddress);
			recipients = new String[others.length + 1];
			recipients[0] = subject;
			System.arraycopy(others, 0, recipients, 1, others.length);
			ccRecipients = removeAddress(EmailAccounts.toArray(messageCache
					.getCcList(messageId)), ownAddress);
			break;

		}

		toField = FormItem.createText(editor, LocaleStrings.get(1057),
				false, true);

		editor.addItem((TimedComponent) toField);

		// Adds a comma after every recipient but the last, so {"a", "b"} shows "a," then "b". The
		// arrays are new ones from removeAddress or built here, so the stored address fields are
		// not altered.
		if (recipients != null && recipients.length > 0) {
			for (int i = 0; i < recipients.length; i++) {
				// Every recipient except the last gets a trailing comma.
				if (i != recipients.length - 1)
					recipients[i] += ",";
				editor.addItems(FormItem.createItems(editor,
						recipients[i], false, false, 0, false, 0, false), true);
			}
		}

		// The cc block is preceded by a blank text item and its own label, and appears only when
		// cc recipients remain.
		if (ccRecipients != null && ccRecipients.length > 0) {
			editor.addItem(FormItem.createText(editor, " ",
					false, true));
			toField = FormItem.createText(editor, LocaleStrings.get(1061),
					false, true);
			editor.addItem((TimedComponent) toField);
			for (int i = 0; i < ccRecipients.length; i++) {
				if (i != ccRecipients.length - 1)
					ccRecipients[i] += ",";
				editor.addItems(FormItem.createItems(editor,
						ccRecipients[i], false, false, 0, false, 0, false),
						true);
			}
		}

		editor.addCommand((Command) null);
		// okCommand is MenuScreen.closeCommand, which onCommand routes back to the composer.
		editor.setDefaultCommand(okCommand);
		DisplayManager.setScreen(editor);
	}

	public final String[] removeAddress(String[] original, String removeThis) {
		String mail = removeThis.trim();
		Vector aux = new Vector(1);
		for (int i = 0; i < original.length; i++) {
			String toComp = original[i].trim();
			if (toComp.compareTo(mail) != 0) {
				aux.addElement(original[i]);
			}
		}

		original = new String[aux.size()];
		aux.copyInto((Object[]) original);
		return original;
	}
}
