package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;

public final class ResultListScreen implements CommandHandler {

    /** The actual screen. */
    private MenuScreen form = null;

    /** The item kind which is used to display list search items */
    private ItemKind state;

    /** The search result data of items matching the current search query. */
    private MessageCache listData;

    /** Current mode: 0 = list, 1 = mailbox panel, 2 = confirmation, 3 = check confirmation, 5 = check mode. */
    private short mode = 0;

    /** This flag is set when a fetch more next/next is displayed. */
    private boolean hasTopRow, hasBottomRow;

    /** This flag is true when the user has been asked for confirmation. */
    private boolean pendingConfirm = false;

    /** Reference to the long text displyed by the long text form. */
    public String helpText = null;

    /** A reference to the parent application context. */
    private Object owner = null;

    /** A reference to the "main" controller. */
    private MailAppController listener = null;

    /** The list of items corresponding to current state. */
    private Vector items = null;

    /** The fetch more next/next item at the beginning. */
    private TimedComponent topItem = null;

    /** The fetch more next/next item at the end. */
    private TimedComponent bottomItem = null;

    /** The main list item. Cached. */
    private FormItem mainItem;

    /** The label item shown in check mode. Cached. */
    private FormItem errorItem;

    /** A message displayed at a certain location. Non-cached. */
    public FormItem messageItem;

    /** The gauge icon to show during search. Non-cached. */
    public FormItem searchItem;

    /** The fonts used to display messages.*/
    public Font font;

    /** List of commands used at different time. */
    public Command hideCommand, showCommand, openCommand, refreshCommand, resetCommand, checkCommand,
            uncheckCommand, detailCommand, backCommand, webCommand, infoCommand, closeCommand,
            homeCommand, settingsCommand, prefsCommand, searchHelpCommand, aboutCommand;

    /**
     * Constructor.
     * @param listener
     */
    public ResultListScreen(Object owner, MailAppController listener) {
        this.owner = owner;
        this.listener = listener;

        // Creates the fonts:
        this.font = EmailAccounts.getDefaultFont();
        // A bold copy of the default font, with the same face and size, is kept for unread
        // messages.
        this.font = Font.getFont(this.font.getFace(), this.font.getStyle() | Font.STYLE_BOLD,
                this.font.getSize());

        // Sets a description text at the top:
        int k;
        String[] config, template;
        // The help text is kept only when the current account's config and its provider template
        // both exist and template entry 9 has more than one character. config[0] must parse as an
        // integer.
        if (((config = EmailAccounts.getAccountConfig(k = EmailAccounts.getCurrentAccountIndex())) != null)
                && ((template = EmailAccounts.getProviderTemplate(Integer.parseInt(config[0]))) != null)
                && (template[9] != null) && (template[9].length() > 1)) {
            this.helpText = template[9];
        }

        // Prepares collection aggregation for list items:
        this.items = new Vector();
    }

    /**
     * Initializes the frame.
     */
    public final void initForm(ItemKind state) {
        // Resets the display items to be null:
        this.messageItem = null;
        this.searchItem = null;

        // INITIALIZES THE FORM:
        this.form = new MenuScreen(this);
        this.form.autoAlign = false;
        this.form.scrollMode = 1;

        // With a null state the form stays empty, and the previous state and items are left
        // unchanged.
        if (state == null) {
            return;
        }

        // Clears the previous items:
        this.clearItems();
        this.state = state;

        // In check mode, simply shows a label:
        if (this.mode == 5) {
            // In check mode the form holds only this label and no mailbox selector, so mainItem is
            // neither created nor attached on this path.
            this.errorItem = FormItem.createLabel(this.form, LocaleStrings.get(1098));
            this.form.addItem(errorItem);
            return;
        }

        // Normal mode - adds a selector item with name of mailboxes:
        MailboxList mailboxList;
        String[] mailboxes = (mailboxList = ((AppContext) owner).mailboxes).names();
        short mailboxIndex = (short) mailboxList.currentIndex();
        // The list item is cached to make back/forth navigation lighter:
        if (this.mainItem == null) {
            // The selector is created once and re-attached to each new form, because initForm
            // replaces the form on every call.
            this.mainItem = FormItem.createTicker(this.form, mailboxes, 1116705, 1116704);
        } else {
            this.mainItem.setOwner(this.form);
        }

        this.form.addItem(this.mainItem);
        // The selection is applied after the item is added and follows the mailbox list's current
        // index.
        this.mainItem.selectedIndex = (short)mailboxIndex;
    }

    /**
     * Loads the item content into the state item. The count and index are
     * taken from the messages of the state.
     * @param state
     * @param mode
     */
    public final synchronized void loadState(ItemKind state, int newCount, int index, short mode) {
        // The mode must be assigned before initForm, because initForm builds the check-mode label
        // or the mailbox selector depending on it.
        this.mode = mode;
        this.initForm(state);
        // The count and the selected index are always read from state.messages, not from the
        // arguments.
        this.buildItems(state.messages.count, state.messages.selectedIndex);
        this.createCommands();
    }

    /**
     * Builds a graphical user interface out of data.
     */
    private void buildItems(int count, int index) {
        this.listData = this.state.messages;
        this.listData.prepare();

        // Sets the number of items to display:
        int dataCount = this.listData.count;
        // The shown count is capped at the loaded data. A request for 30 with 20 messages loaded
        // shows 20.
        if (count > dataCount) {
            count = dataCount;
        }

        // If nothing to show, displays a default label and completes:
        if (count < 1) {
            this.form.addItem(FormItem.createText(this.form, LocaleStrings.get(1071), false, false));
            return;
        }

        // Adds the fetch more top item if required:
        boolean[] hasMore = this.listData.hasMore();
        this.hasTopRow = hasMore[0];
        this.hasBottomRow = hasMore[1];
        // Paging rows are left out in check mode, so only messages can be focused there.
        if (this.hasTopRow && this.mode != 5) {
            this.topItem = FormItem.createMultiSelector(this.form, new String[] { LocaleStrings.get(37) },
                    new int[] { -1 }, new int[] { 1 }, false, false, (short) 1);
            this.form.addItem(this.topItem);
        }

        // Adds each message as a form item to display, also caches the item:
        for (int i = 0; i < count; i++) {
            // Items are appended in message order, so position i in the items vector matches
            // message i. reloadState relies on this.
            this.items.addElement(this.createItem(i));
        }

        // Adds the fetch more bottom item if required:
        if (this.hasBottomRow && this.mode != 5) {
            this.bottomItem = FormItem.createMultiSelector(this.form, new String[] { LocaleStrings.get(38) },
                    new int[] { -1 }, new int[] { 1 }, false, false, (short) 1);
            this.form.addItem(this.bottomItem);
        }

        // Sets the current index to be present on display:
        this.reloadState(index);
    }

    /**
     * Displays the form, e.g. to refresh it after an item update.
     */
    public final void showForm() {
        DisplayManager.setScreen(this.form);
    }

    /**
     * Short utility method to create the label.
     * @param index
     * @return
     */
    private String resolveLabel(int index) {
        // Online states, except type 3, always use the stored name or address.
        if (this.state.online && this.state.kind != 3) {
            return this.plainLabel(index);
        }
        String label;
        // The sender is resolved as a contact unless the message has source 1 and the current
        // provider is 1; in that case the header label stored with the message is used.
        if ((this.listData.sources[index] != 1)||(EmailAccounts.getCurrentProvider() != 1)) {
            // Converts the sender entity to label:
            label = EmailAccounts.resolveContactName(this.listData.fromAddresses[index], this.listData.fromNames[index]);
        } else {
            // Uses the label stored with the message:
            label = this.listData.headerLabels[index];
        }
        if (TextUtil.isEmpty(label)) {
            // Falls back to the plain label:
            label = this.plainLabel(index);
        }
        // The stored header label is used as a last resort only for messages with source 1 or 2.
        if ((TextUtil.isEmpty(label))&&((this.listData.sources[index] == 2)||(this.listData.sources[index] == 1))) {
            // As a last resort, uses the stored label:
            label = this.listData.headerLabels[index];
        }
        return label;
    }

    /**
     * @param index
     * @return the name, or the address if the name is empty
     */
    private String plainLabel(int index) {
        String label;
        return (label = TextUtil.isEmpty(this.listData.fromNames[index]) ? this.listData.fromAddresses[index] : this.listData.fromNames[index]);
    }

    /**
     * Protocol method to pick the correct message label.
     * @param first
     * @return
     */
    private String pickLabel(boolean first, int index) {
        // Global 1 sets the line order. With 0, the sender goes on the first line and the subject
        // on the second; any other value swaps them.
        if (EmailAccounts.getGlobalInt((short) 1) == 0) {
            return first ? this.resolveLabel(index) : this.listData.subjects[index];
        }
        return !first ? this.resolveLabel(index) : this.listData.subjects[index];
    }

    // DISPLAY DISPATCHING METHODS ====================================================================

    /**
     * Creates the list item for the message at the given index and adds it
     * to the form.
     * @param index
     */
    private FormItem createItem(int index) {
        int[] icons, styles;

        // Outside check mode, only the state icon is shown:
        if ((this.mode != 5) && (!this.listData.anyChecked)) {
            icons = new int[] {
                (this.listData.seen[index]) ?
                (this.listData.flagged[index] ?
                    1049285 : 1049280)
                :
                (this.listData.flagged[index] ? 1049286
                    : 1049281)
            };

            styles = new int[] { 2, Item.PLAIN };
        } else {
            icons = new int[] {
                (this.listData.checked[index] ? 1049283
                    : 1049284),
                (this.listData.seen[index]) ? (this.listData.flagged[index] ? 1049285
                    : 1049280) : (this.listData.flagged[index] ? 1049286
                    : 1049281)
            };

            styles = new int[] { 2, 2, Item.PLAIN };
        }

        // Creates a multiple-selector object with the corresponding icon,
        // with the default content:
        String label;
        // An empty label is replaced by text 119 so that no row is blank.
        if (TextUtil.isEmpty(label = this.pickLabel(true, index))) {
            label = LocaleStrings.get(119);
        }

        // Creates the form item and caches it:
        FormItem item = FormItem.createMultiSelector(this.form, new String[] { label }, icons,
                styles, false, false, (short) 0);
        // Unread messages use the bold font derived in the constructor.
        if (!this.listData.seen[index]) {
            item.bodyFont = this.font;
        }

        // If enabled, adds a second line:
        if (EmailAccounts.getGlobalInt((short) 3) == 1) {
            item.selected = true;
            if (TextUtil.isEmpty(label = this.pickLabel(false, index))) {
                label = LocaleStrings.get(119);
            }
            item.labels = new String[] { label, this.listData.dates[index] };
        }
        // The title carries the message index as text; getCommands parses it back to find the
        // focused message.
        item.title = Integer.toString(index);
        this.form.addItem(item);
        return item;
    }

    /**
     * Selects the item at the given index.
     */
    private void reloadState(int index) {
        // Focus is set only for an index inside the items vector. The data selection is also
        // limited to the loaded count.
        if ((index >= 0) && index < this.items.size()) {
            FormItem item = (FormItem)this.items.elementAt(index);
            this.form.focusItem(item);
            item.focused = true;
            // Sets an explicit state for the selected image - nominal case:
            if ((index >= 0) && (index < this.listData.count)) {
                this.listData.select(index);
            }
        }
    }

    /**
     * Clears all attached resources to form items process.
     */
    private synchronized void clearItems() {
        // Items are removed from the current form, and a new vector replaces the old one. The
        // paging rows are removed separately and their fields set to null.
        for (int i = 0; i < this.items.size(); i++) {
            FormItem item = (FormItem)this.items.elementAt(i);
            this.form.removeItem(item);
        }
        this.items = new Vector();
        if (this.topItem != null) {
            this.form.removeItem(this.topItem);
            this.topItem = null;
        }
        if (this.bottomItem != null) {
            this.form.removeItem(this.bottomItem);
            this.bottomItem = null;
        }
    }

    // COMMAND MANAGEMENT =============================================================================

    /**
     * Retrieves the command associated with current focused screen object.
     * @param c
     * @param frame
     * @return the commands, or null outside the list and check modes
     */
    public final Command[] getCommands(TimedComponent c, MenuScreen frame) {
        // Resets command list:
        Vector vector = new Vector();
        // Components without a title, such as the paging rows and labels, give index -1.
        String token = c.title;
        int index = -1;
        if (!TextUtil.isEmpty(token)) {
            index = Integer.parseInt(token);
        }

        // Checks index and sets the state of the current item:
        if (this.mode == 0 || this.mode == 5) {
            if (index < 0 && index >= this.listData.count) {
                this.listData.select(-1);
            } else {
                this.listData.select(index);
            }
        }

        // Checks/unchecks the message in check mode:
        if (this.mode == 5 && index >= 0) {
            // In check mode the focused component must carry a message index, because
            // checked[index] is read directly.
            if (this.listData.checked[index]) {
                vector.addElement(this.uncheckCommand);
            } else {
                vector.addElement(this.checkCommand);
            }
        }

        // Other modes have no item commands:
        if (this.mode != 0 && this.mode != 5) {
            // Panel modes offer no item commands, so null is returned instead of an array.
            return null;
        }
        if (this.mode != 5) {
            // Open command is not available for read-only items:
            if (index > -1 && !this.state.readOnly) {
                vector.addElement(this.openCommand);
            }
            // Adds the select command on the paging items:
            if (this.bottomItem == c) {
                vector.addElement(MenuScreen.submitCommand);
            } else if (this.topItem == c) {
                vector.addElement(MenuScreen.submitCommand);
            }
            // The cache is updated after the selection has been applied above.
            this.listData.update();

            // Adds detail and back commands:
            if (index > -1) {
                vector.addElement(this.detailCommand);
                vector.addElement(this.backCommand);
            }
            // Hide/show commands only apply when the second line is off:
            if (EmailAccounts.getGlobalInt((short) 3) == 0) {
                if (index > -1) {
                    if (((FormItem) c).expanded) {
                        vector.addElement(this.hideCommand);
                    } else {
                        vector.addElement(this.showCommand);
                    }
                }
            }
        }
        // The commands are returned in the order they were added.
        Command[] output = new Command[vector.size()];
        vector.copyInto(output);
        return output;
    }

    /**
     * Allows to localize the commands according to current scope.
     */
    private void createCommands() {
        // In check mode, only the detail and cancel commands are shown:
        if (this.mode == 5) {
            this.form.clearCommands();
            this.form.addCommand(this.detailCommand);
            this.form.setDefaultCommand(MenuScreen.CANCEL_COMMAND);
            return;
        }

        // Initializes commands:
        this.hideCommand = this.form.createCommand(LocaleStrings.get(1026));
        this.showCommand = this.form.createCommand(LocaleStrings.get(1027));
        this.openCommand = this.form.createCommand(LocaleStrings.get(1028));
        this.refreshCommand = this.form.addCommand(this.form.createCommandWithLongLabel(LocaleStrings.get(1030),LocaleStrings.get(1029)));
        this.detailCommand = this.form.createCommand(LocaleStrings.get(1035));
        this.backCommand = this.form.createCommand(LocaleStrings.get(1033));
        this.checkCommand = this.form.createCommand(LocaleStrings.get(45));
        this.uncheckCommand = this.form.createCommand(LocaleStrings.get(1036));
        this.homeCommand = this.form.addCommand(this.form.createCommand(LocaleStrings.get(1034)));

        // Menu commands:
        this.settingsCommand = this.form.addCommand(this.form.createBackCommand(LocaleStrings.get(1037)));
        this.closeCommand = this.form.addCommand(this.form.createBackCommand(LocaleStrings.get(1001)));
        this.prefsCommand = this.form.addCommand(this.form.createBackCommand(LocaleStrings.get(1031)));

        // Gets the selected mailbox index:
        short mailboxIndex;
        MailboxList mailboxList;
        mailboxIndex = (short) (mailboxList = ((AppContext) this.owner).mailboxes).currentIndex();

        // Adds reset command according to state:
        if (!this.state.complete && this.state.online) {
            this.resetCommand = this.form.addCommand(this.form.createBackCommand(LocaleStrings.get(1032)));
        }

        // Adds the help command if a help text exists and the first mailbox is selected:
        if (this.helpText != null && mailboxIndex == 0) {
            this.searchHelpCommand = this.form.addCommand(this.form.createCommand(LocaleStrings.get(1073)));
        }

        // Adds credits and details:
        this.infoCommand = this.form.addCommand(this.form.createBackCommand(LocaleStrings.get(1038)));
        this.webCommand = this.form.addCommand(this.form.createBackCommand(LocaleStrings.get(1099)));

        // The about command:
        this.aboutCommand = this.form.setDefaultCommand(MenuScreen.closeCommand);
    }

    /**
     * Catches the command and performs the action matching the current mode.
     * Commands not handled by the panel modes 1 and 3 are handled as in the
     * list mode.
     * @param command
     * @param component
     * @param frame
     */
    public final void onCommand(Command command, TimedComponent component, MenuScreen frame) {
        // Only OK is handled in mode 1. Every other command falls through to the list-mode
        // handling below.
        if (this.mode == 1) {
            if (command == MenuScreen.OK_COMMAND) {
                short mailboxIndex;
                MailboxList mailboxList;
                String[] mailboxes = (mailboxList = ((AppContext) this.owner).mailboxes).names();
                mailboxIndex = (short) mailboxList.currentIndex();
                // The index correponds to the list selected index:
                this.listener.showMessageError(this.owner, LocaleStrings.getFormatted(1015,
                        new String[] { mailboxes[mailboxIndex] }));
                return;
            }
        } else if (this.mode == 2) {
            // Remembers the option of the confirmation panel:
            if ((this.messageItem != null) && (this.messageItem.firstChecked() >= 0)) {
                EmailAccounts.setGlobalInt((short) 2,1);
            }
            if (command == MenuScreen.OK_COMMAND) {
                if (this.state.online) {
                    // This branch runs only in mode 2, so the flag passed here is always true.
                    this.listener.openMessageWithDetail(this.owner, this.mode == 2);
                } else {
                    this.listener.saveAttachments(this.owner, null,268);
                }
            } else {
                // Loads the item with the default mode:
                this.loadState(this.state, this.state.messages.count, this.state.messages.selectedIndex, (short) 0);
                this.showForm();
            }
            return;
        } else if (this.mode == 3) {
            // Remembers the option of the confirmation panel:
            if ((this.messageItem != null) && (this.messageItem.firstChecked() >= 0)) {
                EmailAccounts.setGlobalInt((short) 2,1);
            }
            if (command == MenuScreen.OK_COMMAND) {
                this.listener.openMessageWithDetail(this.owner, false);
                this.mainItem.disabled = false;
                this.loadState(this.state, this.state.messages.count, this.state.messages.selectedIndex, (short) 0);
                return;
            } else if (command == MenuScreen.CANCEL_COMMAND) {
                this.mainItem.disabled = false;
                this.loadState(this.state, this.state.messages.count, this.state.messages.selectedIndex, (short) 5);
                this.showForm();
                return;
            }
        } else if (this.mode == 5) {
            // If pending confirmation is active, returns to check mode:
            if (this.pendingConfirm) {
                this.pendingConfirm = false;
                // Refreshes the UI in check mode without changing mode:
                this.loadState(this.state, this.state.messages.count, this.listData.selectedIndex, (short) 5);
                // Redisplay the form:
                this.showForm();
            } else // Treat navigation command:
            if (command == this.detailCommand) {
                // With nothing checked, a dialog is shown and pendingConfirm routes the next
                // command back to check mode.
                if (!this.listData.anyChecked) {
                    this.pendingConfirm = true;
                    MenuScreen confirm = ScreenFactory.createFormWithArgs(1114674,LocaleStrings.get(1102),this,null);
                    DisplayManager.setScreen(confirm);
                } else // Tests the opening state and treats command:
                if (EmailAccounts.getGlobalInt((short) 2) == 1) {
                    // The listener takes the command next in chain:
                    this.listener.openMessageWithDetail(this.owner, false);
                    this.mainItem.disabled = false;
                    this.loadState(this.state, this.state.messages.count, this.state.messages.selectedIndex, (short) 0);
                } else {
                    // The mode must be 3 before the panel is built: showErrorPanel calls initForm,
                    // which adds only the label when the mode is 5, and the confirmation commands
                    // are then routed to the mode 3 branch.
                    this.mode = 3;
                    String label;
                    // Different texts are used for several checked messages and for a single one.
                    if (this.listData.getCheckedCount() > 1) {
                        label = LocaleStrings.get(1100);
                    } else {
                        label = LocaleStrings.get(1101);
                    }
                    this.showErrorPanel(MenuScreen.OK_COMMAND, MenuScreen.CANCEL_COMMAND, label, (short) 41);
                }
            } else if ((command == this.checkCommand) || (command == this.uncheckCommand)) {
                int index = this.listData.selectedIndex;
                // The check on the selected message is toggled, then check mode is rebuilt so its
                // icon is refreshed.
                this.listData.setChecked(index, !this.listData.checked[index]);
                // Refreshes the UI in check mode:
                this.loadState(this.state, this.state.messages.count, this.listData.selectedIndex, (short) 5);

                // Redisplay the form:
                this.showForm();
            } else if (command == MenuScreen.CANCEL_COMMAND) // Leaves check mode:
            {
                // Unchecks all messages:
                for (int i = 0; i < this.listData.count; i++) {
                    this.listData.setChecked(i, false);
                }
                this.mainItem.disabled = false;
                // Loads the item with the default mode:
                this.loadState(this.state, this.state.messages.count, this.listData.selectedIndex, (short)0);
                this.showForm();
            }
            return;
        }

        // The basic mode:
        {
            // Back enters check mode:
            if (command == this.backCommand) {
                // The mailbox selector is disabled while in check mode. Every path that returns to
                // mode 0 enables it again.
                this.mainItem.disabled = true;
                // Refreshes the UI in check mode:
                this.loadState(this.state, this.state.messages.count, this.listData.selectedIndex, (short) 5);
                // Redisplay the form:
                this.showForm();
                return;
            }

            // Handles simple and interactive commands:
            if (command == this.aboutCommand) {
                MobileClient.engine.dispatch(EngineBase.buildCancel());
                return;
            } else if (command == this.closeCommand) {
                this.listener.openFolderDialog(this.owner);
                return;
            } else if (command == this.webCommand) {
                if (EmailAccounts.appLabel != "") {
                    try {
                        // Under MIDP, platformRequest returns true when the MIDlet must exit
                        // before the request can be served, so the client is terminated only in
                        // that case. If no handler exists, the exception is caught and the screen
                        // stays as it is.
                        if (MobileClient.midlet.platformRequest(EmailAccounts.appLabel)) {
                            ((MobileClient) MobileClient.midlet).terminate();
                        }
                    } catch (ConnectionNotFoundException e) {
                    }
                }
                return;
            } else if (command == this.settingsCommand) {
                this.listener.openMessageLink(this.owner);
                return;
            }
            // Fetch next row page handling:
            else if (command == MenuScreen.submitCommand && component != null) {
                // Bottom item corresponds:
                if (component == this.bottomItem) {
                    // The bottom row fetches the next page and the top row fetches the previous
                    // one. Either way a status event is raised and the list is not rebuilt here.
                    listData.fetchPage(true);
                    this.listener.dispatch(EngineBase.buildTextMessage(LocaleStrings.get(1077)));
                    return;
                }
                // Top item corresponds:
                if (component == this.topItem) {
                    listData.fetchPage(false);
                    this.listener.dispatch(EngineBase.buildTextMessage(LocaleStrings.get(1077)));
                    return;
                }
                // SELECT on any component other than the paging rows is ignored.
                return;
            } else if (command == this.prefsCommand) {
                this.listener.markAsRead(this.owner);
            }

            // Derives convenience accounts commands:
            if (command == this.resetCommand) {
                this.listData.setLoadState(false, true);
                // Refreshes the form and requests details from main server:
                MobileClient.engine.dispatch(EngineBase.buildTextMessage(LocaleStrings.get(1078)));
                return;
            } else if (command == this.infoCommand) {
                this.listener.resumeFromState();
                // Adds the credit form:
                SettingsForm credits = new SettingsForm(this.listener, this.owner,true);
                credits.refresh();
                return;
            } else if (command == this.searchHelpCommand) {
                this.listener.setNumber(this.helpText,10);
                return;
            } else if (command == this.refreshCommand) {
                MobileClient.engine.dispatch(EngineBase.buildRequest((short) 4097, null, EngineBase.buildTextMessage(null), false));
                return;
            } else if (command == this.homeCommand) {
                this.listener.composeMessage(-1,this.owner);
                return;
            }

            // The following commands depend on the cached index beeing set:
            int cachedIndex = this.listData.selectedIndex;

            // Handles application commands:
            if (command == this.openCommand) {
                if (this.state.online) {
                    MobileClient.engine.dispatch(EngineBase.buildPacket((short)0,EngineBase.buildTextMessage(null)));
                } else {
                    MobileClient.engine.dispatch(EngineBase.buildRequest((short)4101,null,EngineBase.buildClose(),true));
                }
                return;
            }

            // Tests the opening state and treats command:
            if (command == this.detailCommand) {
                // Global 2 equal to 1 means the confirmation was answered before, so the panel is
                // skipped.
                if (EmailAccounts.getGlobalInt((short) 2) == 1) {
                    // The listener takes the command next in chain:
                    if (this.state.online) {
                        this.listener.openMessageWithDetail(this.owner, true);
                    } else {
                        this.listener.saveAttachments(this.owner, null,268);
                    }
                } else {
                    // Mode 2 is set before the panel so that its OK and cancel are handled by the
                    // confirmation branch.
                    this.mode = 2;
                    this.showErrorPanel(MenuScreen.OK_COMMAND, MenuScreen.CANCEL_COMMAND, LocaleStrings.get(1051), (short) 41);
                }
                return;
            }

            // Hides or shows the second line of the selected message:
            if (command == this.hideCommand || command == this.showCommand) {
                // This locks on the same monitor as loadState, so the flag and the focused item
                // are not changed during a rebuild.
                synchronized (this) {
                    // Reversed as this indicates the command as needed:

                    listData.setFlag(this.listData.expanded, cachedIndex,
                            !this.listData.expanded[cachedIndex]);

                    // Swaps the display of the selected item - without swapping
                    // the static entry in the item container:
                    TimedComponent focus;
                    if ((focus = this.form.focusedItem) != null) {
                        if (command == this.showCommand) {
                            String label;
                            if (TextUtil.isEmpty(label = this.pickLabel(false, cachedIndex))) {
                                label = LocaleStrings.get(119);
                            }
                            // The second line is rebuilt on show, because a collapsed item may
                            // have only its first label.
                            focus.labels = new String[] { label, this.listData.dates[cachedIndex] };
                            ((FormItem) focus).setExpanded(true);
                        } else {
                            ((FormItem) focus).setExpanded(false);
                        }
                        // Reloads the form that should exist:
                        this.showForm();
                    }
                }
            }
        }
        return;
    }

    /**
     * This method handles user clicking in the form: a click on the mailbox
     * list switches to the selected mailbox.
     * @param item
     * @param frame
     */
    public final void onItemChanged(TimedComponent item, MenuScreen frame) {
        // Ensures the correct item is clicked:
        if (item == this.mainItem) {
            // Moves the mailbox selection to the index selected in the item:
            short selectedItem;
            MailboxList mailboxList;
            // moveBy takes a relative step. With the current mailbox at 1 and the selector at 3,
            // it moves by 2.
            selectedItem = this.mainItem.selectedIndex;
            mailboxList = ((AppContext) this.owner).mailboxes;
            mailboxList.move(
                    selectedItem - mailboxList.currentIndex());
            ItemKind state;
            if ((state = mailboxList.currentItem()) != null) {
                MessageCache messages;
                // A mailbox whose messages are missing or not ready gets a panel instead of a
                // list. Mask -1 leaves out the checkbox, and mode 1 is set afterwards so that OK
                // reports the mailbox name.
                if (((messages = state.messages) != null) && messages.ready) {
                    // Reloads and displays the item immediately:
                    int index = messages.selectedIndex;
                    this.loadState(state, messages.count, index, (short) 0);
                    this.showForm();
                    return;
                }
                // Displays an error panel with a pseudo status of -1:
                String label = mailboxList.names()[(short) mailboxList.currentIndex()];
                this.showErrorPanel(MenuScreen.OK_COMMAND, MenuScreen.closeCommand,
                        LocaleStrings.getFormatted(1072, new String[] { label }),
                        (short) -1);
                // Sets the mode handling the panel commands:
                this.mode = 1;
            }
        }
    }

    // UI helpers =====================================================================================

    /**
     * Displays a gauge with the given label in the form.
     * @param label
     * @return the form
     */
    public final MenuScreen openWithMessage(String label) {
        // mainItem must already exist, which means the form was last built outside check mode with
        // a non-null state.
        this.initForm(this.state);
        this.form.autoAlign = true;
        this.form.clearCommands();
        this.mainItem.disabled = true;
        // Adds spinner icon:
        this.form.addItem(FormItem.createImageItemSimple(this.form,1049344,null,true));
        // Adds the gauge:
        this.searchItem = FormItem.createGauge(this.form, (short) 0, label);
        this.form.addItem(searchItem);
        this.showForm();
        return this.form;
    }

    /**
     * Displays a panel in the form with an image and a text to be displayed in
     * the center.
     * @param c1
     * @param c2
     * @param label
     * @param mask
     */
    private void showErrorPanel(Command c1, Command c2, String label, short mask) {
        // The panel replaces the whole form through initForm, so the current mode decides whether
        // the mailbox selector heads it.
        this.initForm(this.state);
        this.form.clearCommands();
        this.form.autoAlign = true;

        // Registers the displayed item - can reload if required:
        FormItem item = FormItem.createImageItemSimple(this.form,1114673, null, true);
        // Panel items are tracked in items so that the next clearItems removes them.
        this.items.addElement(item);
        this.form.addItem(item);

        // Adds an empty item:
        this.form.addItem(FormItem.createText(this.form, " ", false, true));

        // Handles multi paragraph output:
        FormItem[] paragraphs = FormItem.createItems(this.form, label, false, false, -1, false, Item.PLAIN, false);
        this.form.addItems(paragraphs, true);
        for (int i = 0; i < paragraphs.length; i++) {
            this.items.addElement(paragraphs[i]);
        }

        // Displays mask:
        if (mask >= 0) {
            // Displays optional message:
            int[] res = new int[] { 1117248, 1117249 };
            this.messageItem = FormItem.createChoiceGroup(this.form, null,
                    Choice.MULTIPLE,
                    new String[] { LocaleStrings.get(mask) }, res);
            this.form.addItem(this.messageItem);
            this.items.addElement(this.messageItem);
        }

        // Sets the command status appropriately:
        if (c1 != null) {
            this.form.addCommand(MenuScreen.OK_COMMAND);
        }
        // A null c2 clears the right soft command.
        if (c2 != null) {
            this.form.setDefaultCommand(c2);
        } else {
            this.form.setDefaultCommand((Command) null);
        }

        // Displays the form immediately:
        this.showForm();
    }
}
