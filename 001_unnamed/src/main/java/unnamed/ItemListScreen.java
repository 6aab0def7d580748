/*
 * Drives a two-mode list screen: mode 0 lists the configured accounts from EmailAccounts, and mode
 * 1 lists the provider templates used to add an account. switchMode loads the rows, builds a fresh
 * MenuScreen for the mode under the shared static lock, and then shows it. When a command arrives,
 * onCommand parses the focused item's title into selectedIndex or rowIndex and passes the command
 * to handleCommand (mode 0) or handleSecondaryCommand (mode 1). The row arrays must be loaded
 * before buildScreen reads them. Only the first instance, and only when no accounts exist, starts
 * in mode 1.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;

public final class ItemListScreen implements CommandHandler
{
    private MailAppController controller;
    private MenuScreen m_messageList;
    private MenuScreen currentScreen;

    /**
     * Account rows, one per account and indexed like the account index, with columns read by
     * position: [0] parsed as account id, [3] as provider index, [4] as label, [11] as a layout
     * flag.
     */
    private String[][] mainRows;
    /**
     * Provider template rows from getProviderTable; buildScreen reads column 0 as label, column 2
     * as provider index and column 8 as the title that later becomes rowIndex.
     */
    private String[][] secondaryRows;
    /**
     * Static, so loading, clearing and building are serialised across every instance, not just
     * within one.
     */
    private static Object lock = new Object();
    /**
     * Cleared by the first constructor, so every later instance opens in mode 0 whatever the
     * account count.
     */
    private static boolean firstRun = true;
    /**
     * Set when the confirmation dialog opens; the yes and no branches act only while it is true,
     * so only the first answer counts.
     */
    public boolean confirmPending = false;

    private MenuScreen m_settings;
    /**
     * Alert shown when the account limit is hit; any command coming from this form only redisplays
     * the list.
     */
    private MenuScreen pendingAlert;

    /**
     * Row position in mainRows of the last chosen account, set in onCommand; it keeps its old
     * value when the item's title is empty or not a number.
     */
    public int selectedIndex;
    /**
     * Template index taken from the last chosen provider row's title and used by
     * handleSecondaryCommand.
     */
    public int rowIndex;
    /**
     * Kept so getCommands can hide the account-only commands while this last row has focus.
     */
    private FormItem footerItem;
    /**
     * 0 is the account list and 1 is the provider list; any other value gives no commands and
     * ignores input.
     */
    private short mode;

    public Command openCommand;
    public Command retryCommand;
    public Command deleteCommand;
    public Command editCommand;
    public Command confirmYesCommand;
    public Command confirmNoCommand;
    public Command backCommand;
    public Command okCommand;
    public Command helpCommand;
    public Command exitCommand;
    public Command linkCommand;

    /**
     * When true, the next show() rebuilds the current mode instead of redisplaying the cached
     * screen.
     */
    private boolean suppressReload;

    public ItemListScreen(Object[] data, MailAppController appController)
    {
        controller = appController;
        suppressReload = false;
        EmailAccounts.selectProvider(-1, true);
        mode = 0;
        // Provider rows are loaded only here; switchMode reloads account rows on each switch to
        // mode 0 but reuses this provider table for mode 1.
        loadRows(1);
        EmailAccounts.getGlobalInt((short)7);
        if(!firstRun || EmailAccounts.getAccountCount() > 0)
        {
            switchMode((short)0);
        } else
        {
            switchMode((short)1);
        }
        firstRun = false;
        show();
    }

    /**
     * Either rebuilds the current mode after skipNextRefresh or puts the cached screen back; if no
     * screen has been built yet, nothing is displayed.
     */
    public final void show()
    {
        EmailAccounts.selectProvider(-1, true);
        if(suppressReload)
        {
            // Must be cleared before switchMode, because switchMode ends by calling show() again
            // and would otherwise recurse.
            suppressReload = false;
            switchMode(mode);
            return;
        }
        if(currentScreen != null)
        {
            DisplayManager.setScreen(currentScreen);
        }
    }

    public final void skipNextRefresh()
    {
        suppressReload = true;
    }

    /**
     * Loads and builds inside the lock but calls show() outside it.
     */
    private void switchMode(short mode)
    {
        synchronized(lock)
        {
            // buildScreen and addCommands read this.mode, so it must be assigned before they run.
            this.mode = mode;
            if(mode == 0)
            {
                loadRows(0);
            }
            buildScreen();
            // For an unknown mode, currentScreen keeps pointing at the previous screen.
            switch(mode)
            {
            case 0: // '\0'
                currentScreen = m_messageList;
                break;

            case 1: // '\001'
                currentScreen = m_settings;
                break;
            }
        }
        show();
    }

    /**
     * Index 0 fills mainRows with one configuration per account; index 1 replaces secondaryRows
     * with the provider table, so the array allocated in the first switch is overwritten.
     */
    private void loadRows(int index)
    {
        synchronized(lock)
        {
            int acc = -1;
            String arr[][] = (String[][])null;
            switch(index)
            {
            case 0: // '\0'
                acc = EmailAccounts.getAccountCount();
                mainRows = new String[acc][];
                arr = mainRows;
                break;

            case 1: // '\001'
                acc = EmailAccounts.getProviderCount();
                secondaryRows = new String[acc][];
                arr = secondaryRows;
                break;

            default:
                return;
            }
            if(acc < 0)
            {
                acc = 0;
            }
            switch(index)
            {
            case 0: // '\0'
                for(int i = 0; i < acc; i++)
                {
                    // Row i is fetched with account index i, which is why selectedIndex can be
                    // passed directly to setCurrentAccountIndex.
                    arr[i] = EmailAccounts.getAccountConfig(i);
                }
                return;

            case 1: // '\001'
                secondaryRows = EmailAccounts.getProviderTable();
                return;

            default:
                return;
            }
        }
    }

    /**
     * Drops only the cached screen reference for that mode; the next buildScreen creates a new
     * one.
     */
    private void clearScreen(int mode)
    {
        synchronized(lock)
        {
            switch(mode)
            {
            case 0: // '\0'
                m_messageList = null;
                break;

            case 1: // '\001'
                m_settings = null;
                break;
            }
        }
    }

    private void buildScreen()
    {
        synchronized(lock)
        {
            // A MenuScreen is constructed, and not kept, only while the static
            // MenuScreen.submitCommand is still null.
            if(MenuScreen.submitCommand == null)
            {
                new MenuScreen(this);
                Object obj = null;
            }
            switch(mode)
            {
            case 0: // '\0'
                m_messageList = new MenuScreen(this);
                m_messageList.reset();
                m_messageList.autoAlign = false;
                m_messageList.imageId = 0x110500;
                // The image row comes first, so account rows start at item position 1 and the
                // footer comes last.
                m_messageList.addItem(FormItem.createImageItemSimple(m_messageList, 0x111400, "", false));
                if(mainRows != null)
                {
                    // An empty list gets a single text row; a null mainRows gets neither text nor
                    // account rows.
                    if(mainRows.length <= 0)
                    {
                        m_messageList.addItem(FormItem.createText(m_messageList, LocaleStrings.get(3), false, false));
                    } else
                    {
                        FormItem focus = null;
                        // The row whose position equals the current account index receives focus,
                        // so the list opens on the active account.
                        int current = EmailAccounts.getCurrentAccountIndex();
                        for(int j = 0; j < mainRows.length; j++)
                        {
                            // A non-numeric column 3 or 11 makes parseInt throw
                            // NumberFormatException during the build.
                            int provIndex = Integer.parseInt(mainRows[j][3]);
                            int extraFlag = Integer.parseInt(mainRows[j][11]);
                            String prov = EmailAccounts.providerNames[provIndex];
                            String labels[];
                            int icons[];
                            int layout[];
                            // A positive column 11 adds an empty second label and a status-colour
                            // icon from getStatusColor, together with the four-entry layout;
                            // otherwise there is one label and one icon.
                            if(extraFlag > 0)
                            {
                                labels = (new String[] {
                                    mainRows[j][4], ""
                                });
                                icons = (new int[] {
                                    EmailAccounts.findProviderCode(0x110300, prov), EmailAccounts.getStatusColor(provIndex)
                                });
                                layout = (new int[] {
                                    2, 1, 2, 0
                                });
                            } else
                            {
                                labels = (new String[] {
                                    mainRows[j][4]
                                });
                                icons = (new int[] {
                                    EmailAccounts.findProviderCode(0x110300, prov)
                                });
                                layout = (new int[] {
                                    2, 0
                                });
                            }
                            FormItem rb = FormItem.createMultiSelector(m_messageList, labels, icons, layout, false, false, (short)0);
                            rb.segmentGap = 0;
                            // The row position is stored as the title. onCommand parses it
                            // back into selectedIndex, so titles must stay plain non-negative
                            // integers.
                            rb.title = Integer.toString(j);
                            m_messageList.addItem(rb);
                            if(current == j)
                            {
                                focus = rb;
                            }
                        }

                        if(focus != null)
                        {
                            m_messageList.setFocusedItem(focus);
                        }
                    }
                }
                // The footer is appended whether or not accounts exist, and its label, string 5,
                // is also openCommand's long label.
                footerItem = FormItem.createMultiSelector(m_messageList, (new String[] {
                    LocaleStrings.get(5)
                }), (new int[] {
                    0x110d00
                }), (new int[] {
                    2, 0
                }), false, false, (short)0);
                m_messageList.addItem(footerItem);
                // Commands are recreated on every build, so the identity checks in handleCommand
                // always match the latest screen's objects.
                addCommands();
                break;

            case 1: // '\001'
                m_settings = new MenuScreen(this);
                m_settings.reset();
                m_settings.autoAlign = false;
                m_settings.imageId = 0x110500;
                m_settings.addItem(FormItem.createImageItemSimple(m_settings, 0x111400, "", false));
                if(secondaryRows != null)
                {
                    // The heading text is added only when at least one template exists.
                    if(secondaryRows.length > 0)
                    {
                        m_settings.addItems(FormItem.createItems(m_settings, LocaleStrings.get(1079), false, true, -1, false, 0, false), true);
                    }
                    for(int k = 0; k < secondaryRows.length; k++)
                    {
                        // The provider index is turned into a name only to look up the row icon.
                        String provider = secondaryRows[k][2];
                        provider = EmailAccounts.providerNames[Integer.parseInt(provider)];
                        TimedComponent rb = FormItem.createMultiSelector(m_settings, (new String[] {
                            secondaryRows[k][0]
                        }), (new int[] {
                            EmailAccounts.findProviderCode(0x110300, provider)
                        }), (new int[] {
                            2, 0
                        }), false, false, (short)0);
                        // Column 8 becomes the title. onCommand parses it into rowIndex, which
                        // is then used as the template index.
                        rb.title = secondaryRows[k][8];
                        m_settings.addItem(rb);
                    }

                }
                addCommands();
                break;
            }
        }
    }

    /**
     * Drops the account-list screen and flags the next show() to rebuild the current mode with
     * freshly loaded rows.
     */
    public final void reset()
    {
        synchronized(lock)
        {
            clearScreen(0);
            skipNextRefresh();
        }
    }

    /**
     * Requires the current mode's screen to exist already, since it creates the commands on
     * m_messageList or m_settings.
     */
    private void addCommands()
    {
        switch(mode)
        {
        case 0: // '\0'
            okCommand = m_messageList.createBackCommandWithLongLabel(LocaleStrings.get(48), LocaleStrings.get(68));
            openCommand = m_messageList.createBackCommandWithLongLabel(LocaleStrings.get(48), LocaleStrings.get(5));
            retryCommand = m_messageList.createBackCommand(LocaleStrings.get(6));
            deleteCommand = m_messageList.createBackCommand(LocaleStrings.get(7));
            editCommand = m_messageList.createBackCommand(LocaleStrings.get(8));
            backCommand = m_messageList.createBackCommand(LocaleStrings.get(9));
            linkCommand = m_messageList.createBackCommand(LocaleStrings.get(1099));
            helpCommand = m_messageList.createBackCommand(LocaleStrings.get(4));
            exitCommand = m_messageList.createBackCommand(LocaleStrings.get(71));
            // The screen's default key maps to the shared MenuScreen.exitCommand, which
            // handleCommand treats as leaving the list while saving the selection.
            m_messageList.setDefaultCommand(MenuScreen.exitCommand);
            break;

        case 1: // '\001'
            okCommand = m_settings.createBackCommand(LocaleStrings.get(48));
            // Without accounts there is no list to return to, so the default leads to the home
            // navigation instead of closeCommand's switch back to mode 0.
            if(EmailAccounts.getAccountCount() > 0)
            {
                m_settings.setDefaultCommand(MenuScreen.closeCommand);
            } else
            {
                m_settings.setDefaultCommand(MenuScreen.exitCommand);
            }
            break;
        }
    }

    /**
     * Dispatches by object identity against the fields filled in by addCommands, so a command from
     * an older build matches none of them.
     */
    public final void handleCommand(Command cmd, TimedComponent item, MenuScreen form) {
        if (form == pendingAlert) {
            show();
            return;
        }

        // exit - save state and navigate to main screen
        if (cmd == MenuScreen.exitCommand) {
            clearScreen(mode);
            EmailAccounts.setCurrentAccountIndex(selectedIndex);
            controller.navigateHome(true, false, false);
            return;
        }

        // exit app
        if (cmd == exitCommand) {
            controller.mailEngine.startUpgrade(true);
            return;
        }

        // open external link
        if (cmd == linkCommand) {
            if (EmailAccounts.appLabel != "") {
                try {
                    if (MobileClient.midlet.platformRequest(EmailAccounts.appLabel)) {
                        ((MobileClient) MobileClient.midlet).terminate();
                    }
                } catch (ConnectionNotFoundException ex) {
                    // ignore
                }
            }
            return;
        }

        // show help
        if (cmd == helpCommand) {
            MenuScreen helpForm = ScreenFactory.createAboutForm(controller, true);
            controller.setDisplayable(helpForm);
            return;
        }

        // back - open settings
        if (cmd == backCommand) {
            controller.resumeFromState();
            SettingsForm sf = new SettingsForm(controller, null, false);
            sf.refresh();
            return;
        }

        // open/retry - check account limit (10 max)
        if (cmd == openCommand || cmd == retryCommand) {
            // For example, with 9 accounts the provider list opens; with 10 or more, string 12 is
            // shown with %1 replaced by "10".
            if (EmailAccounts.getAccountCount() < 10) {
                switchMode((short) 1);
            } else {
                pendingAlert = ScreenFactory.createFormNoPad(
                        0x110232,
                        LocaleStrings.getFormatted(12, new String[]{String.valueOf(10)}),
                        this, null);
                DisplayManager.setScreen(pendingAlert);
            }
            return;
        }

        // OK - open selected account
        if (cmd == okCommand) {
            // The cached screen is dropped before leaving, so returning forces a rebuild.
            clearScreen(mode);
            EmailAccounts.setCurrentAccountIndex(selectedIndex);
            EmailAccounts.selectProvider(Integer.parseInt(mainRows[selectedIndex][3]), false);
            int accId = Integer.parseInt(mainRows[selectedIndex][0]);
            // Shift binds tighter than &, so this tests bit accId of global int 5; account id 3
            // tests mask 8. Java uses only the low five bits of the shift count, so id 32 tests
            // bit 0 again.
            boolean oauthDone = (1 << accId & EmailAccounts.getGlobalInt(
                    (short) 5)) != 0;
            boolean needsOAuth = !oauthDone;

            // provider 1 with an empty field 17 also goes through setup
            if (1 == Integer.parseInt(mainRows[selectedIndex][3])) {
                int cur = EmailAccounts.getCurrentAccountIndex();
                if (TextUtil.isEmpty(
                        EmailAccounts.getAccountConfig(cur)[17])) {
                    // Column 17 is read from a fresh copy of the configuration for the current
                    // account, which was just set to selectedIndex.
                    needsOAuth = true;
                }
            }

            // In read-only mode the setup path is skipped and the login request is dispatched
            // directly.
            if (needsOAuth && !EmailAccounts.isReadOnly()) {
                controller.setNumber(accId, true);
                return;
            }

            String[] cfg = EmailAccounts
                    .getAccountConfig(
                            EmailAccounts.getCurrentAccountIndex());
            if (cfg != null) {
                // Column 7 equal to "1" becomes the boolean flag, and column 0 is parsed as the
                // numeric id.
                MobileClient.engine.dispatch(
                        MailAppController.buildMessageArgs(
                                (short) 4103,
                                cfg[5],
                                EmailAccounts.decryptPassword(cfg),
                                Integer.parseInt(cfg[0]),
                                cfg[7].equals("1"),
                                EmailAccounts
                                        .getCurrentAccountIndex(),
                                false,
                                EngineBase.buildTextMessage(""),
                                EngineBase.buildCancel()));
            }
            return;
        }

        // delete
        if (cmd == deleteCommand) {
            // Sets the current account and flushes the global config before handing control to
            // composeMessage with -1.
            clearScreen(mode);
            EmailAccounts.setCurrentAccountIndex(selectedIndex);
            EmailAccounts.flushGlobalConfig();
            controller.composeMessage(-1, null);
            return;
        }

        // edit - show confirmation
        if (cmd == editCommand) {
            confirmPending = true;
            Object args = null;
            String accName = EmailAccounts
                    .getAccountConfig(selectedIndex)[4];
            String confirmText = LocaleStrings
                    .getFormatted(77, new String[]{accName});
            // New yes and no commands are made for each dialog, so only answers from the most
            // recent dialog match.
            confirmYesCommand = new Command(
                    LocaleStrings.get(50), 1, 1);
            confirmNoCommand = new Command(
                    LocaleStrings.get(51), 1, 1);
            MenuScreen dialog = ScreenFactory.createDialog(
                    confirmText,
                    confirmYesCommand, confirmNoCommand,
                    this, 0x110231, false, false, false);
            controller.setDisplayable(dialog);
            return;
        }

        // edit confirmed
        if (cmd == confirmYesCommand) {
            if (confirmPending) {
                confirmPending = false;
                // Yes passes the selected index to openLink; no passes -1, which only dispatches a
                // cancel.
                openLink(selectedIndex);
            }
            return;
        }
        if (cmd == confirmNoCommand && confirmPending) {
            confirmPending = false;
            openLink(-1);
        }
    }

    /**
     * Given an index, it deletes that account through EmailAccounts and then reads the row still
     * cached in mainRows. An empty column 10 dispatches a cancel. Otherwise replyToMessage
     * receives columns 10, 2 and 8, the id parsed from column 0, and column 5 with column 17
     * appended when it is non-empty. Rows therefore need at least 18 columns.
     */
    private void openLink(int index)
    {
        if(index != -1)
        {
            EmailAccounts.deleteAccount(index);
            if(TextUtil.isEmpty(mainRows[selectedIndex][10]))
            {
                MobileClient.engine.dispatch(EngineBase.buildCancel());
                return;
            }
            String text = mainRows[selectedIndex][5];
            String suffix;
            if((suffix = mainRows[selectedIndex][17]) != null && suffix.length() > 0)
            {
                text = (new StringBuffer()).append(text).append(suffix).toString();
            }
            controller.replyToMessage(mainRows[selectedIndex][10], mainRows[selectedIndex][2], mainRows[selectedIndex][8], Integer.parseInt(mainRows[selectedIndex][0]), EmailAccounts.isAuthenticated(index), text);
        } else
        {
            MobileClient.engine.dispatch(EngineBase.buildCancel());
        }
    }

    public final void handleSecondaryCommand(Command cmd, TimedComponent item, MenuScreen screen)  {
        if (cmd == MenuScreen.closeCommand) {
            switchMode((short) 0);
            return;
        }
        if (cmd == MenuScreen.exitCommand) {
            controller.navigateHome(true, false, false);
            return;
        }
        if (cmd == okCommand) {
            int idx = rowIndex;
            // The current account index is set to -1 before the template is used.
            EmailAccounts.setCurrentAccountIndex(-1);
            String[] row = EmailAccounts
                    .getProviderTemplate((short) idx);
            EmailAccounts.selectProvider(
                    Integer.parseInt(row[2]), false);
            // This is the same bit test as in handleCommand, but keyed by the template index
            // rather than an account id; provider 1 always takes the setup path here.
            boolean needsOAuth = (1 << idx & EmailAccounts
                    .getGlobalInt((short) 5)) == 0;
            if (1 == Integer.parseInt(row[2])) {
                needsOAuth = true;
            }
            if (needsOAuth) {
                controller.setNumber(idx, false);
            } else {
                controller.composeMessage(idx, null);
            }
        }
    }

    /**
     * Built fresh on each call. In mode 0, ok, delete and edit are offered only when accounts
     * exist and the focused item is not the footer, while the other five commands are always
     * offered. Mode 1 offers only ok.
     */
    public final Command[] getCommands(TimedComponent item, MenuScreen screen)
    {
        Vector vector = new Vector();
        switch(mode)
        {
        case 0: // '\0'
            if(mainRows.length > 0 && item != footerItem)
            {
                vector.addElement(okCommand);
            }
            if(mainRows.length > 0 && item != footerItem)
            {
                vector.addElement(deleteCommand);
                vector.addElement(editCommand);
            }
            vector.addElement(openCommand);
            vector.addElement(exitCommand);
            vector.addElement(linkCommand);
            vector.addElement(helpCommand);
            vector.addElement(backCommand);
            break;

        case 1: // '\001'
            vector.addElement(okCommand);
            break;
        }
        Command[] cmds = new Command[vector.size()];
        vector.copyInto(cmds);
        return cmds;
    }

    /**
     * Converts the item's title into a row position before dispatching. For example, a title of
     * "2" sets selectedIndex to 2 in mode 0, while an empty or non-numeric title leaves i at -1
     * and keeps the previous selection.
     */
    public final void onCommand(Command command, TimedComponent item, MenuScreen form)
    {
        int i = -1;
        String s = null;
        if(item != null)
        {
            s = item.title;
        }
        if(!TextUtil.isEmpty(s))
        {
            try
            {
                i = Integer.parseInt(s);
            }
            catch(NumberFormatException numberformatexception) { }
        }
        switch(mode)
        {
        case 0: // '\0'
            if(i > -1)
            {
                selectedIndex = i;
            }
            handleCommand(command, item, form);
            return;

        case 1: // '\001'
            if(i > -1)
            {
                rowIndex = i;
            }
            // handleSecondaryCommand reads neither item nor screen, so nulls are passed.
            handleSecondaryCommand(command, null, null);
            return;

        case 2: // '\002'
        default:
            return;
        }
    }

    /**
     * Focus changes are not tracked; the selection is taken only when a command arrives through
     * onCommand.
     */
    public final void onItemChanged(TimedComponent item, MenuScreen form)
    {
        int i = 0;
    }

}
