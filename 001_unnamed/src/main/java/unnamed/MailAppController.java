/*
 * Drives a MIDP mail client's screens and lifecycle around one InboxController held in mailEngine,
 * which runLoop creates once and which almost every handler calls. Engine messages arrive in
 * dispatch as Object[] arrays whose element 0 is a Short event code. Each code frees cached
 * screens through cleanupForAction, then hands off to a builder that creates a result list,
 * editor, composer, dialog or progress page and records a numeric screen state in state. Dialogs
 * shown through setDisplayable(MenuScreen) and progress pages from openAddress park the underlying
 * state in previousState, so navigate(-1), resume and dispatchAction can rebuild the screen that
 * was left. startEngine, pauseEngine and destroyEngine handle the application lifecycle, while run
 * is a low-priority idle timer that waits on the shared monitor. setAttribute turns pushed
 * notification text into unread counts and alerts, and onCommand routes dialog commands by
 * identity back into these flows.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MailAppController extends EngineBase implements CommandHandler, Runnable {

   /**
    * Null until runLoop builds it; the constructor does not, so any handler that touches
    * mailEngine assumes runLoop has already run.
    */
   public InboxController mailEngine;
   /**
    * Size limit handed to every mailEngine.moveMessage call in fetchMessageBody, both for a first
    * body fetch and for the next or previous page.
    */
   public static int maxBodySize = 3072;

   /**
    * Started in runLoop on the port named by the SMSConnPort application property (3708 when
    * absent) and stopped on the same port in destroyEngine, which skips the stop while it is still
    * null.
    */
   private SmsConnection smsConnection = null;

   /**
    * True when PushRegistry.listConnections(true), which lists connections with input waiting,
    * returned any entry at startup. setAttribute treats the next parsed text as the push payload
    * and clears the flag; if it is still set afterwards, setAttribute falls back to the home
    * screen.
    */
   public boolean pushPending = false;

   /**
    * Assigned in the constructor, so it holds the most recently built controller.
    */
   public static MailAppController instance;

   /**
    * Numeric screen state, starting at 256, which is also what resetView sets. The builders set
    * the others: 257 and 258 in editor flows, 259 to 262 and 272 in composer flows, 264 for the
    * message view, 265 in setDisplayable(MenuScreen), 266 in openMessageWithDetail, 268 for result
    * lists, 270, 273, 274 and 277 for their dialogs and tasks, and 278 in openAddressWithMode.
    * dispatchAction turns a state back into a screen.
    */
   public int state = 256;

   /**
    * State to return to while a dialog (265) or progress page (278) is on top; -1 means none, and
    * resume then falls back to state. setDisplayable and openAddressWithMode never copy a current
    * state of 265 or 278 into it, so stacked dialogs keep the original state.
    */
   public int previousState = -1;

   /**
    * State saved by openMessageWithDetail before it switches to 266, so the progress page that
    * follows records the screen under 266 as previousState rather than 266 itself.
    */
   private int savedState = -1;

   /**
    * Form last shown by setDisplayable(MenuScreen); notifyNewMail compares it with confirmForm to
    * tell whether the new-mail dialog is on screen. cleanupForAction drops it for every action
    * code except 4111.
    */
   private MenuScreen currentForm;

   /**
    * Progress page built by createPage, or the form returned by a result list or message view when
    * one of them hosts the progress text.
    */
   private MenuScreen bodyForm;

   private String pendingAddress;

   /**
    * Item whose gauge updateStatus moves: the gauge createPage adds, or the search or focus item
    * of a reused screen.
    */
   private FormItem currentView;

   /**
    * Makes runLoop a one-time initializer; later calls return 0 without work.
    */
   private boolean initialized;

   /**
    * Set by pauseEngine and cleared by startEngine; while set, the timer thread waits on monitor
    * without a timeout.
    */
   public boolean paused;

   public Displayable savedDisplayable;

   /**
    * Set only by destroyEngine; the timer loop checks it before and after each wait and returns
    * once it is true.
    */
   private boolean shuttingDown;

   /**
    * Lock the timer thread waits on; run creates it only when timeoutMillis is positive, which is
    * why startEngine checks it for null before notifying.
    */
   public static Object monitor;

   /**
    * Idle timeout in milliseconds, from the first semicolon-separated value of the AppTimeouts
    * property, given in seconds: "120;0" gives 120000, and the default 0 makes run exit at once.
    */
   public static int timeoutMillis;

   public static Thread timerThread;

   /**
    * Time of the last user activity, refreshed by shutdownEngine while no idle alert is up, by
    * dismissing a dialog in onCommand, and by run after a pause ends so paused time does not
    * count.
    */
   public static long lastActivityTime;

   /**
    * Idle warning dialog, non-null from the moment run shows it until onCommand clears it. While
    * it is set, run shows no second alert and shutdownEngine stops refreshing lastActivityTime, so
    * the timeout-plus-60-seconds branch in run can fire.
    */
   public MenuScreen idleAlert;

   /**
    * Start time of a pending startup load; run calls resetView once it is more than 40 seconds
    * old. -1 disables the check, and runLoop and setAttribute set it so.
    */
   public static long fetchDeadline;

   /**
    * Sign-on dialog built by openPage; restorePending shows it again when state 273 is resumed,
    * and onCommand clears it after either of its two commands.
    */
   public MenuScreen errorForm;

   /**
    * Chooses what the primary and secondary commands do: true after openNext, which restores
    * returnState, false after setNumber(int, boolean).
    */
   private boolean returnToHome = false;

   /**
    * State captured by openNext before the sign-on dialog replaces it.
    */
   private int returnState;

   /**
    * These commands are created per dialog and recognised in onCommand by identity, so a dialog's
    * commands match only while they are the current instances.
    */
   public Command primaryCommand;

   public Command secondaryCommand;

   public Command retryCommand;

   /**
    * Account index whose bit is set in global setting 5 when the primary command is chosen.
    */
   public int activeAccount;

   /**
    * When returnToHome is false, true makes the primary command reload the mailbox and false makes
    * it open a fresh editor for activeAccount.
    */
   public boolean reloadOnReturn;

   /**
    * Address kept by setDisplayableAlias and later used by the retry command to start a session.
    */
   public String targetAddress;

   /**
    * URL shown in linkPrompt and passed back to setNumber when the prompt is confirmed.
    */
   private String pendingUrl;

   private MenuScreen linkPrompt;

   /**
    * Cached editor; resetToDefault and sendComposed re-show it instead of building a new one while
    * it is non-null.
    */
   private ItemEditor accountEditor;

   private MessageComposer composer;

   /**
    * Message view form and the factory that built it; fetchMessageBody reuses them for the same
    * message and pollReturn re-shows them.
    */
   private MenuScreen messageForm;

   private ScreenFactory messageFormFactory;

   /**
    * Result list for the current leaf item; createPage hands its search item the progress text
    * while state 268 is active.
    */
   private ResultListScreen folderFormFactory;

   /**
    * New-mail dialog; its userData holds the AppContext to resume, or null when the alert was
    * raised silently.
    */
   private MenuScreen confirmForm;

   /**
    * Splash form with a spinner, shown by startEngine on first start; cleanupForAction drops it on
    * action 4112.
    */
   public static MenuScreen splashForm;

   /**
    * Array last passed to dispatch. When bit 16384 is set in its element 0 code, restoreForm and
    * createPage leave the screen alone; restoreForm forgets the array after any switch it does
    * make.
    */
   public Object[] lastMessage;

   /**
    * Unread badge registered with MenuScreen.addGlobalItem; dispatch removes it whenever the
    * current account's unread count is 0.
    */
   private FormItem statusPanel;

   /**
    * Home list screen, registered as an EmailAccounts listener when first created; saveAccount and
    * several cleanup codes unregister it and set it to null, so the next resetView builds it
    * afresh.
    */
   private ItemListScreen progressTask;

   private Command acceptCommand;

   private Command declineCommand;

   /**
    * Runs static setup through FormItem and EmailAccounts, selects provider -1, then builds the
    * splash form with a spinner; mailEngine is left for runLoop.
    */
   public MailAppController(Display display) {
      this.display = display;
      instance = this;
      FormItem.initSymbols();
      EmailAccounts.applyDefaults();
      EmailAccounts.selectProvider(-1, true);
      splashForm = new MenuScreen(this);
      splashForm.reset();
      splashForm.addItem(SpinnerItem.create(splashForm));
   }

   /**
    * Releases cached screens through clearReferences and always returns 0.
    */
   public final int getStatus() {
      return this.clearReferences();
   }

   /**
    * Drops cached editors, lists and views so their memory can be reclaimed; the flows that use
    * them rebuild on demand, e.g. sendComposed falls back to composeMessage when accountEditor is
    * null.
    */
   private int clearReferences() {
      this.accountEditor = null;
      this.messageForm = null;
      this.folderFormFactory = null;
      this.confirmForm = null;
      this.bodyForm = null;
      this.composer = null;
      return 0;
   }

   /**
    * With force, or when global setting 9 is 1, the engine closes and restarts directly; otherwise
    * a settings screen is shown with the same two flags. destroyEngine always passes force.
    */
   public final void navigateHome(boolean confirmed, boolean reload, boolean force) {
      if (force || EmailAccounts.getGlobalInt((short)9) == 1) {
         this.mailEngine.closeAndRestart(confirmed, reload);
      } else {
         ScreenFactory factory = new ScreenFactory(this);
         factory.showSettings(this.mailEngine.request, confirmed, reload);
      }
   }

   public final void setDisplayable(MenuScreen form) {
      // Keeps the state under a dialog or progress page: from 268, a first dialog saves 268, and a
      // second dialog over it (state now 265) leaves 268 in place.
      if (this.state != 265 && this.state != 278) {
         this.previousState = this.state;
      }

      this.currentForm = form;
      this.restoreForm();
      this.state = 265;
   }

   private void restoreForm() {
      boolean needsRestore = true;
      // A last message whose code has bit 16384 set keeps the current screen; code 4096 has the
      // bit clear (4096 & 16384 is 0), so it switches.
      if (this.lastMessage != null && (((Short)this.lastMessage[0]).shortValue() & 16384) != 0) {
         needsRestore = false;
      }

      if (needsRestore) {
         this.lastMessage = null;
         DisplayManager.setScreen(this.currentForm);
      }
   }

   /**
    * Passing null blanks the display, as pauseEngine and destroyEngine do.
    */
   public final void setDisplayable(Displayable displayable) {
      this.display.setCurrent(displayable);
   }

   private Displayable getDisplayable() {
      return this.display.getCurrent();
   }

   public final void openAddress(String message, int count) {
      this.openAddressWithMode(message, count, false);
   }

   /**
    * Shows a progress page with message as its text and enters state 278; reversed is stored in
    * the chosen progress item's gaugeLocked.
    */
   public final void openAddressWithMode(String message, int count, boolean reversed) {
      if (this.state != 265 && this.state != 278) {
         this.previousState = this.state;
         // Coming from 266, the state before it (savedState) is recorded, so returning from the
         // progress page skips the transient 266.
         if (this.state == 266) {
            this.previousState = this.savedState;
         }
      }

      this.pendingAddress = message;
      this.createPage(count);
      this.currentView.gaugeLocked = reversed;
      this.state = 278;
   }

   private void createPage(int count) {
      boolean allowScroll = true;
      // Unlike restoreForm, this leaves lastMessage in place; with the 16384 flag set nothing is
      // built and bodyForm and currentView keep their previous values.
      if (this.lastMessage == null || (((Short)this.lastMessage[0]).shortValue() & 16384) == 0) {
         allowScroll = false;
      }

      if (!allowScroll) {
         // A result list on screen, or under a progress page, hosts the progress text in its own
         // search item instead of a new form.
         if ((this.state == 268 || this.state == 278 && this.previousState == 268) && this.folderFormFactory != null) {
            this.bodyForm = this.folderFormFactory.openWithMessage(this.pendingAddress);
            this.currentView = this.folderFormFactory.searchItem;
            return;
         }

         // The message view in state 264 does the same through its factory's prompt.
         if (this.state == 264 || this.state == 278 && this.previousState == 264 && this.messageFormFactory != null) {
            this.bodyForm = this.messageFormFactory.showPrompt(this.pendingAddress, this.messageForm);
            this.currentView = this.messageFormFactory.focusItem;
            return;
         }

         this.bodyForm = new MenuScreen(this);
         this.bodyForm.autoAlign = true;
         this.bodyForm.clearImageId();
         boolean showText = false;
         // Otherwise a plain page is built with one of two fixed images: the first while a request
         // is loading, or a refresh is pending outside state 258; the second in every other case.
         if (this.mailEngine.request.loading || InboxController.refreshPending && this.state != 258) {
            showText = true;
            this.bodyForm.reset();
            this.bodyForm.addItem(FormItem.createImageItemSimple(this.bodyForm, 1115136, "", false));
         }

         if (!showText) {
            this.bodyForm.addItem(FormItem.createImageItemSimple(this.bodyForm, 1049344, "", true));
         }

         // The gauge starts at 0 with pendingAddress as its label; updateStatus moves it later.
         this.currentView = FormItem.createGauge(this.bodyForm, (short)0, this.pendingAddress);
         this.bodyForm.addItem(this.currentView);
         DisplayManager.setScreen(this.bodyForm);
      }
   }

   public final void resumeFromState() {
      this.previousState = this.state;
   }

   /**
    * -1 means go back: the current state, or previousState when a dialog or progress page is on
    * top. Other values are dispatched directly, e.g. code 4106 in dispatch passes 257.
    */
   public final void navigate(short target) {
      if (target == -1) {
         if (this.state != 265 && this.state != 278) {
            target = (short)this.state;
         } else {
            target = (short)this.previousState;
         }
      }

      this.dispatchAction(target, this.mailEngine.request);
   }

   /**
    * Rebuilds the screen under the current dialog or progress page; with previousState at -1 the
    * current state is rebuilt. data must be an AppContext.
    */
   public final void resume(Object data) {
      int action = this.previousState == -1 ? this.state : this.previousState;
      this.dispatchAction(action, (AppContext)data);
   }

   /**
    * Maps a state back to the call that rebuilds its screen. States not listed, such as 265, 266,
    * 270, 277 and 278, do nothing, so resuming into them leaves the display unchanged.
    */
   private void dispatchAction(int action, AppContext context) {
      switch(action) {
      case 256:
         this.resetView(0);
         break;
      case 257:
         this.resetToDefault();
         break;
      case 258:
         this.sendComposed();
         break;
      case 259:
      case 260:
      case 261:
      case 262:
      case 272:
         // All composer states go through setAttachment with no files, which derives the state
         // again from the cached composer's send type.
         this.setAttachment(null, false);
         break;
      case 264:
         this.pollReturn();
         break;
      case 268:
         // With a mailbox list present, a text message built from string 1012 is dispatched to the
         // engine instead of rebuilding the list.
         MailboxList mailbox = context.mailboxes;
         if (mailbox == null) {
            this.resetView(0);
         } else {
            String statusMsg = LocaleStrings.get(1012);
            MobileClient.engine.dispatch(EngineBase.buildTextMessage(statusMsg));
         }
         break;
      case 273:
         this.restorePending();
         break;
      case 274:
         this.openComposer();
      }

   }

   /**
    * Cancels any request, drops cached screens and returns to state 256. The home list is created
    * and registered as an account listener only when none exists; otherwise the existing one is
    * shown again.
    */
   public final void resetView(int reason) {
      this.mailEngine.cancelRequest();
      this.clearReferences();
      this.state = 256;
      if (this.progressTask == null) {
         this.progressTask = new ItemListScreen(null, this);
         EmailAccounts.addListener(this.progressTask);
      } else {
         this.progressTask.show();
      }

   }

   /**
    * Reads the current account's unread count (field 11) and label (field 5, or 9 when 5 is
    * empty), then decides on an alert, on sound and vibration, and on a badge. A missing config
    * gives count 0 and an empty label.
    */
   public final void notifyNewMail(AppContext context, String address, String subject, boolean silent) {
      int accountIdx = EmailAccounts.getCurrentAccountIndex();
      String[] accountConfig = EmailAccounts.getAccountConfig(accountIdx);
      int unreadCount;
      String label;
      if (accountConfig != null) {
         unreadCount = EmailAccounts.parseIntOr(accountConfig[11], 0);
         label = TextUtil.isEmpty(accountConfig[5]) ? accountConfig[9] : accountConfig[5];
      } else {
         label = "";
         unreadCount = 0;
      }

      boolean doPlaySound = true;
      // setAttribute passes silent for a push launch: the alert is then attempted without a
      // context and regardless of state.
      if (silent) {
         this.showNewMailAlert((AppContext)null, address, subject, unreadCount, label, silent);
      } else {
         switch(this.state) {
         // From home the list is reset when still registered, then control falls through to the
         // break, so no alert appears; editor, composer and progress states show none either.
         case 256:
            if (EmailAccounts.hasListener(this.progressTask)) {
               this.resetView(0);
            }
         case 257:
         case 258:
         case 259:
         case 260:
         case 261:
         case 262:
         case 272:
         case 278:
            break;
         // Over a dialog, a fresh alert replaces it only when the new-mail dialog itself is
         // showing and a context exists; sound is skipped either way.
         case 265:
            if (context != null && this.currentForm == this.confirmForm) {
               this.showNewMailAlert(context, address, subject, unreadCount, label, silent);
            }

            doPlaySound = false;
            break;
         default:
            if (context != null) {
               this.showNewMailAlert(context, address, subject, unreadCount, label, silent);
            }
         }
      }

      if (doPlaySound) {
         String soundFile = "newemail.wav";
         String audioType = "audio/x-wav";
         // Global setting 16 picks the notification: 0 plays at volume 100, 2 skips the sound, 3
         // skips sound and vibration, any other value plays at 90. Vibration lasts 2000 ms.
         int gain = EmailAccounts.getGlobalInt((short)16);
         if (gain != 2 && gain != 3) {
            int volume;
            switch(gain) {
            case 0:
               volume = 100;
               break;
            default:
               volume = 90;
            }

            EmailAccounts.playSound(soundFile, audioType, volume);
         }

         gain = EmailAccounts.getGlobalInt((short)16);
         if (gain != 3) {
            this.display.vibrate(2000);
         }
      }

      // Badge only for the account of the active request, when there is unread mail and the
      // screen, or the one under a dialog, is past 258. unreadCount above 0 implies accountConfig
      // was found, so field 3 can be read.
      if (context != null && this.mailEngine.request.account.compareTo(context.account) == 0 && unreadCount > 0 && this.state > 258 && (this.state != 265 || this.previousState > 258)) {
         int totalUnread = 0;
         MenuScreen.removeGlobalItem(this.statusPanel);
         String unreadLabel = (new StringBuffer()).append("(").append(unreadCount).append(")").toString();
         int iconIdx = EmailAccounts.parseIntOr(accountConfig[3], 0);
         this.statusPanel = FormItem.createImageItem(null, EmailAccounts.getStatusColor(iconIdx), "", 1, 2);
         MenuScreen.addGlobalItem(this.statusPanel);
         // Setting the current screen again redraws it with the new global item.
         DisplayManager.setScreen(DisplayManager.getScreen());
      }

   }

   public final void openMessageLink(Object data) {
      int accountIdx = EmailAccounts.getCurrentAccountIndex();
      String[] accountConfig = EmailAccounts.getAccountConfig(accountIdx);
      boolean showAll = false;
      // Field 19 equal to "all" turns on showAll; saveAccount gives new accounts "off".
      if (accountConfig != null && accountConfig[19].compareTo("all") == 0) {
         showAll = true;
      }

      ScreenFactory factory = new ScreenFactory(this);
      factory.showChoice(data, showAll);
   }

   private void showNewMailAlert(AppContext context, String address, String subject, int msgCount, String folderName, boolean silent) {
      // A count of 0 shows nothing. The text is string 1053 followed by folderName; accept and
      // decline commands are created fresh each time, so only this dialog's commands match in
      // onCommand.
      if (msgCount > 0) {
         this.acceptCommand = new Command(LocaleStrings.get(1), 1, 1);
         this.declineCommand = new Command(LocaleStrings.get(2), 1, 1);
         String addrStr = TextUtil.isEmpty(address) ? "" : (new StringBuffer()).append(address).append(" ").toString();
         String countStr = LocaleStrings.get(msgCount == 1 ? 1094 : 1095);
         String message = (new StringBuffer()).append(LocaleStrings.get(1053)).append(" ").append(folderName).append("! ").append("\n").toString();
         this.confirmForm = ScreenFactory.createDialog(message, this.declineCommand, this.acceptCommand, this, 1049600, false, true, false);
         // For a silent alert the state is forced to 256 first, so setDisplayable records 256 as
         // previousState and a later resume returns home.
         if (silent) {
            this.state = 256;
         }

         this.confirmForm.clearImageId();
         // onCommand resumes with this context on accept or refreshes it on decline; when it is
         // null it takes the navigateHome or tryLoadMailbox path instead.
         this.confirmForm.userData = context;
         this.setDisplayable(this.confirmForm);
      }
   }

   /**
    * Enters state 274 and opens an editor filled from the current account's config; a current
    * account must exist, since field 0 is parsed directly.
    */
   public final void openComposer() {
      this.state = 274;
      int accountIdx = EmailAccounts.getCurrentAccountIndex();
      String[] accountConfig = EmailAccounts.getAccountConfig(accountIdx);
      int accountId = Integer.parseInt(accountConfig[0]);
      Image whoImage = TextUtil.getIcon(1048576);
      boolean isImap = accountConfig[7].equals("1");
      this.accountEditor = new ItemEditor(accountId, whoImage, accountConfig[5], accountConfig[6], accountConfig[8], accountConfig[17], isImap, true, false, false, accountIdx, null, null, this);
      this.accountEditor.showEditor();
   }

   /**
    * Returns true when it started loading or opened the editor. Loading needs IMAP (field 7 "1")
    * plus either a stored password when provider template field 7 is "1", or authentication when
    * it is not. skipCheck bypasses loading; forceLoad only adds System.gc calls.
    */
   public final boolean tryLoadMailbox(boolean forceLoad, boolean allowEdit, boolean skipCheck) {
      int accountIdx = EmailAccounts.getCurrentAccountIndex();
      String[] accountConfig = EmailAccounts.getAccountConfig(accountIdx);
      if (accountConfig == null) {
         return false;
      } else {
         int providerId = Integer.parseInt(accountConfig[0]);
         String[] providerConfig = EmailAccounts.getProviderTemplate(providerId);
         boolean hasBrand = "1".equals(providerConfig[7]);
         boolean signedOn = EmailAccounts.isAuthenticated(accountIdx);
         boolean isImap = accountConfig[7].equals("1");
         boolean hasAlias = !TextUtil.isEmpty(EmailAccounts.decryptPassword(accountConfig));
         // Bit 2 of field 14 picks the dispatch path below. saveAccount stores "1" in field 14 for
         // new accounts, and 1 & 2 is 0, so they take the openAccount path until that field
         // changes.
         boolean isGmail = (EmailAccounts.parseIntOr(accountConfig[14], 0) & 2) != 0;
         if (!skipCheck && (isImap && hasBrand && hasAlias || isImap && !hasBrand && signedOn)) {
            if (isGmail) {
               EmailAccounts.setAccountProperty(accountIdx, 1, "", true);
               // Clears account field 1 and sends lastMessage back to the engine paired with a
               // heartbeat.
               MobileClient.engine.dispatch(EngineBase.buildPair(this.lastMessage, EngineBase.buildHeartbeat()));
               if (forceLoad) {
                  System.gc();
               }

               return true;
            } else {
               String pass = EmailAccounts.decryptPassword(accountConfig);
               String accountName = LocaleStrings.get(1090);
               // Otherwise the account is opened with its decrypted password and string 1090 as
               // the name.
               this.mailEngine.openAccount(accountIdx, pass, accountName, false, false, null);
               return true;
            }
         } else if (this.state != 257 && allowEdit) {
            Image altImage = TextUtil.getIcon(1048576);
            String subject = accountConfig[5];
            String body = accountConfig[6];
            String signature = accountConfig[8];
            String cc = accountConfig[17];
            boolean imapFlag = accountConfig[7].equals("1");
            this.accountEditor = new ItemEditor(providerId, altImage, subject, body, signature, cc, imapFlag, false, false, false, accountIdx, null, null, this);
            this.state = 257;
            this.accountEditor.showEditor();
            if (forceLoad) {
               System.gc();
            }

            return true;
         } else {
            if (forceLoad) {
               System.gc();
            }

            return false;
         }
      }
   }

   private void showFormFor(AppContext context, Object[] args, Object[] inlineImages) {
      // Enters state 277 and starts a SyncTask for the current account with the file and image
      // arrays from a 4107 message.
      this.state = 277;
      int accountIdx = EmailAccounts.getCurrentAccountIndex();
      String[] accountConfig = EmailAccounts.getAccountConfig(accountIdx);
      Image whoImage = TextUtil.getIcon(1048576);
      SyncTask syncTask = new SyncTask(whoImage, accountIdx, context, null, args, inlineImages);
      syncTask.start();
   }

   /**
    * Re-shows a cached editor; otherwise tryLoadMailbox with skipCheck builds one, which does
    * nothing when state is already 257.
    */
   private void resetToDefault() {
      if (this.accountEditor != null) {
         this.state = 257;
         this.accountEditor.showEditor();
      } else {
         this.tryLoadMailbox(true, true, true);
      }

   }

   public final void composeMessage(int accountType, Object recipients) {
      // Cleanup code 4113 unregisters and drops the home list. State 258 is entered only when no
      // recipients are given.
      this.cleanupForAction(this.state, 4113);
      if (recipients == null) {
         this.state = 258;
      }

      int accountIdx = EmailAccounts.getCurrentAccountIndex();
      String[] accountConfig = EmailAccounts.getAccountConfig(accountIdx);
      if (accountConfig != null) {
         // Existing account: its provider (field 3) is selected and the editor is filled from
         // stored fields and the decrypted password.
         EmailAccounts.selectProvider(Integer.parseInt(accountConfig[3]), false);
         this.accountEditor = new ItemEditor(Integer.parseInt(accountConfig[0]), TextUtil.getIcon(1048576), accountConfig[4], accountConfig[5], EmailAccounts.decryptPassword(accountConfig), accountConfig[8], accountConfig[17], accountConfig[9], accountConfig[7].equals("1"), false, false, true, accountIdx, recipients, null, this);
         this.accountEditor.showEditor();
      } else {
         // No current account: the record is saved and an empty editor opens for accountType with
         // its domain suffix and account index -1.
         this.mailEngine.saveRecord(false);
         this.accountEditor = new ItemEditor(accountType, TextUtil.getIcon(1048576), "", "", "", EmailAccounts.getDomainSuffix(accountType), true, false, false, true, -1, recipients, null, this);
         this.accountEditor.showEditor();
      }

   }

   /**
    * Re-shows a cached editor in state 258; otherwise composeMessage with type -1 and no
    * recipients builds one.
    */
   public final void sendComposed() {
      if (this.accountEditor != null) {
         this.state = 258;
         this.accountEditor.showEditor();
      } else {
         this.composeMessage(-1, (Object)null);
      }

   }

   /**
    * Maps the cached composer's send type to a state (1 to 261, 2 to 262, 3 to 260, 4 through 7 to
    * 272, anything else to 259), matching the reply modes applyMailAction assigns, then appends
    * the files and restarts the composer at state 0. Without a composer nothing happens.
    */
   public final void setAttachment(String[] filePaths, boolean clear) {
      if (this.composer != null) {
         int sendType = this.composer.sendType;
         if (sendType == 1) {
            this.state = 261;
         } else if (sendType == 2) {
            this.state = 262;
         } else if (sendType == 3) {
            this.state = 260;
         } else if (sendType != 4 && sendType != 5 && sendType != 6 && sendType != 7) {
            this.state = 259;
         } else {
            this.state = 272;
         }

         this.composer.appendRecipients(filePaths, clear);
         this.composer.setState((short)0);
         this.composer.dispatchState();
      }

   }

   private void openMessageLinkInternal(Object data) {
      this.openMessageLinkFor(((AppContext)data).mailboxes, data);
   }

   /**
    * Opens a new result list on the current item's selection in state 268; with no current item
    * the state is left as it was.
    */
   private void openMessageLinkFor(MailboxList mailbox, Object data) {
      ItemKind item = ((AppContext)data).mailboxes.currentItem();
      if (item != null) {
         this.state = 268;
         ResultListScreen screen = new ResultListScreen(data, this);
         int index = item.messages.selectedIndex;
         screen.loadState(item, item.messages.count, index, (short)0);
         screen.showForm();
      }

   }

   /**
    * Synchronized on the controller. A modified list replaces its current item; otherwise the
    * current item is added and a null-text message is dispatched.
    */
   public final synchronized void toggleFlag(Object data) {
      ItemKind item;
      if (((AppContext)data).mailboxes.modified) {
         item = ((AppContext)data).mailboxes.currentItem();
         ((AppContext)data).mailboxes.replaceItem(item);
      } else {
         item = ((AppContext)data).mailboxes.currentItem();
         if (item != null) {
            ((AppContext)data).mailboxes.addItem(item);
            String text = null;
            MobileClient.engine.dispatch(EngineBase.buildTextMessage(text));
         }
      }

   }

   private void applyMailAction(Object[] args, Object data, int actionCode) {
      // Only codes 259 to 262 and 272 act, each with a reply mode (259 gives 0, 261 1, 262 2, 260
      // 3, 272 4). E.g. code 4098 in dispatch becomes 261: mode 1, the selected message id, and
      // string 1050 as starting text.
      if (actionCode >= 259 && actionCode <= 262 || actionCode == 272) {
         int replyMode = 0;
         if (actionCode == 261) {
            replyMode = 1;
         } else if (actionCode == 262) {
            replyMode = 2;
         } else if (actionCode == 260) {
            replyMode = 3;
         } else if (actionCode == 272) {
            replyMode = 4;
         }

         AppContext context = this.mailEngine.request;
         if (context != null) {
            MailboxList mailbox = context.mailboxes;
            ItemKind item = mailbox.currentItem();
            if (item != null) {
               MessageCache message = item.messages;
               if (message != null) {
                  String id = message.getId(message.selectedIndex);
                  this.state = actionCode;
                  String[] accountConfig = null;
                  accountConfig = EmailAccounts.getAccountConfig(EmailAccounts.getCurrentAccountIndex());
                  int providerId = 0;
                  if (accountConfig != null) {
                     providerId = Integer.parseInt(accountConfig[0]);
                  }

                  // Code 259 passes no message id; 260 starts with string 1048, 261 and 262 with
                  // 1050, 272 with empty text.
                  String defaultText = actionCode == 260 ? LocaleStrings.get(1048) : "";
                  this.composer = new MessageComposer(args, item, actionCode != 259 ? id : null, (short)replyMode, actionCode != 261 && actionCode != 262 ? defaultText : LocaleStrings.get(1050), data, this);
                  this.composer.dispatchState();
               }
            }
         }
      }

   }

   public final void showMessageError(Object data, String message) {
      // An empty message is replaced with string 89 before the item is opened.
      this.applyMailMessage(((AppContext)data).mailboxes, data, TextUtil.isEmpty(message) ? LocaleStrings.get(89) : message);
   }

   /**
    * Opens the current item: non-leaf items become a result list; leaf items first request their
    * message list when the cache is ready but not loaded, otherwise show the list they hold.
    */
   private void applyMailMessage(MailboxList mailbox, Object data, String message) {
      if (mailbox != null) {
         ItemKind item = null;
         item = mailbox.currentItem();
         if (item != null) {
            if (!item.leaf) {
               this.openMessageLinkFor(mailbox, data);
               return;
            }

            MessageCache cache = item.messages;
            if (cache == null) {
               return;
            }

            this.state = 268;
            // With state already 268, this cleanup matches no per-action case and clears no image
            // cache, so it only drops the current form and progress page.
            this.cleanupForAction(this.state, 268);
            this.folderFormFactory = new ResultListScreen(data, this);
            this.folderFormFactory.initForm(item);
            if (!cache.loaded && cache.isReady()) {
               cache.prepare();
               String id = "";
               String subject = "";
               // Cache kind 201 reads from the primary neighbour, 202 from the secondary, any
               // other kind from the secondary when present, else the primary.
               boolean isReply = cache.kind == 201;
               boolean isForward = cache.kind == 202;
               MessageCache nextFolder = null;
               if (isReply) {
                  nextFolder = cache.primary;
               } else if (isForward) {
                  nextFolder = cache.secondary;
               } else {
                  nextFolder = cache.secondary != null ? cache.secondary : cache.primary;
               }

               boolean isCurrent = isReply || isForward;
               if (isCurrent) {
                  // For 201 and 202 the filter starts at the neighbour's last entry (201) or first
                  // entry (202) and ends at that entry's key; 202 also limits to unread, and
                  // selection resets to 0.
                  cache.filterStart = id = isReply ? nextFolder.getId(nextFolder.count - 1) : nextFolder.getId(0);
                  cache.filterEnd = subject = nextFolder.keyOf(id);
                  cache.unreadOnly = isForward;
                  cache.select(0);
               }

               // A cache with no neighbour is attached to its item unless its kind is 203.
               if (nextFolder == null && cache.kind != 203) {
                  item.attach(cache);
               }

               // Loading the first item with a kind other than 201 or 202 resets the account's
               // unread counter (field 11) to "0".
               if (mailbox.currentIndex() == 0 && !isCurrent) {
                  EmailAccounts.setAccountProperty(EmailAccounts.getCurrentAccountIndex(), 11, "0", true);
               }

               if (cache.kind == 202 || cache.kind == 201) {
                  // 201 passes true and 202 false as the first request flag; other kinds pass the
                  // inverse of unreadOnly with the cache's own filter bounds.
                  this.mailEngine.requestMessageList(isCurrent ? isReply : true, 0, item.name, item.id, id, subject, message);
                  return;
               }

               this.mailEngine.requestMessageList(!cache.unreadOnly, 0, item.name, item.id, cache.filterStart, cache.filterEnd, message);
               return;
            }

            this.showItemForm(item, data, false);
         }

      }
   }

   /**
    * Reuses an existing result list when present and loads it with the item's message count and
    * selection.
    */
   private void showItemForm(ItemKind item, Object data, boolean unused) {
      if (this.folderFormFactory == null) {
         this.folderFormFactory = new ResultListScreen(data, this);
      }

      int index = item.messages.selectedIndex;
      this.folderFormFactory.loadState(item, item.messages.count, index, (short)0);
      this.folderFormFactory.showForm();
   }

   /**
    * mode 0 loads the selected message's first body page, 1 the next and -1 the previous; the view
    * is then rebuilt or reused and shown, or covered by a progress page while the engine works.
    */
   private void fetchMessageBody(short mode, Object data) {
      AppContext context = this.mailEngine.request;
      MailboxList mailbox = null;
      if (context != null) {
         mailbox = context.mailboxes;
      }

      if (mailbox != null) {
         ItemKind item = null;
         item = mailbox.currentItem();
         if (item != null) {
            MessageCache message = item.messages;
            if (message != null) {
               boolean fetching = false;
               // An unloaded cache only dispatches a null-text message.
               if (!message.loaded) {
                  String alertMessage = null;
                  MobileClient.engine.dispatch(EngineBase.buildTextMessage(alertMessage));
               } else {
                  String msgId = message.getId(message.selectedIndex);
                  PageInfo info = message.getPart(msgId);
                  if (info == null) {
                     // No page info yet: fetch from offset 0. A false return from moveMessage
                     // marks the body as still being fetched; a true return means the page info
                     // can be read now.
                     boolean failed = !this.mailEngine.moveMessage(0, maxBodySize, item, item.id, msgId, message.keyOf(msgId), null, "Fetching Mail Body", true, message);
                     if (failed) {
                        fetching = true;
                     } else {
                        info = message.getPart(msgId);
                     }
                  } else if (mode == 1) {
                     info.state = 1;
                     // The next page id is at pos - 1 + offset + 1; with pos 2 and offset 0 that
                     // is ids[2].
                     this.mailEngine.moveMessage(info.ids[info.pos - 1 + info.offset + 1], maxBodySize, item, item.id, msgId, message.keyOf(msgId), null, "Fetching Mail Body", false, message);
                     fetching = true;
                  } else if (mode == -1) {
                     int totalPages = info.ids.length;
                     info.state = -1;
                     // The previous page uses ids[offset - 1] when there are more than two ids,
                     // else offset 0.
                     this.mailEngine.moveMessage(totalPages > 2 ? info.ids[info.offset - 1] : 0, maxBodySize, item, item.id, msgId, message.keyOf(msgId), null, "Fetching Mail Body", false, message);
                     fetching = true;
                  }

                  // An unread message that is not being fetched gets flag 3 through
                  // showFlagChoice, and below a progress page with string 1097 is shown.
                  boolean unread = !message.seen[message.indexOf(msgId)];
                  if (unread && !fetching) {
                     this.mailEngine.showFlagChoice(item.name, msgId, new short[]{3}, true);
                  }

                  this.state = 264;
                  String text = message.getBody(msgId);
                  String subject = message.getSubject(msgId);
                  int mailIdx = message.indexOf(msgId);
                  // The existing view is kept only for the same message id with no prompt open and
                  // dirty content; otherwise it is rebuilt, keeping the old factory's display
                  // mode.
                  boolean skipCreate = this.messageForm != null && this.messageFormFactory != null;
                  if (skipCreate) {
                     skipCreate = this.messageFormFactory.title.equals(msgId);
                  }

                  if (!skipCreate || this.messageFormFactory.hasPrompt() || !this.messageFormFactory.dirty) {
                     short displayMode = this.messageFormFactory != null ? this.messageFormFactory.state : 0;
                     this.messageForm = null;
                     this.messageFormFactory = null;
                     // References are dropped and the screen cleared before System.gc, so the old
                     // view's memory can be reclaimed before the new one is allocated.
                     DisplayManager.clearScreen();
                     System.gc();
                     this.messageFormFactory = new ScreenFactory(this);
                     this.messageFormFactory.state = displayMode;
                     this.messageForm = this.messageFormFactory.createMessageView(msgId, message.fromNames[mailIdx], message.getSender(msgId), message.getDate(msgId), subject, -1, message.getSizeOf(msgId), data, fetching, message.toNames[mailIdx], message.toAddresses[mailIdx], message.toTruncated[mailIdx] ? "..." : "", message.ccNames[mailIdx], message.ccAddresses[mailIdx], message.ccTruncated[mailIdx] ? "..." : "");
                     System.gc();
                  }

                  // Fetching shows string 1013 and unread shows 1097 as progress; a kept dirty
                  // view is shown as is; otherwise the page is built with first-page (offset 0)
                  // and last-page flags, e.g. total 3, offset 0, pos 3 gives 2 == 2, the last
                  // page.
                  if (fetching) {
                     this.openAddress(LocaleStrings.get(1013), -1);
                  } else if (unread) {
                     this.openAddress(LocaleStrings.get(1097), -1);
                  } else if (skipCreate && this.messageFormFactory.dirty) {
                     DisplayManager.setScreen(this.messageForm);
                  } else {
                     int pageSize = info.size;
                     String[] accountConfig = EmailAccounts.getAccountConfig(EmailAccounts.getCurrentAccountIndex());
                     int providerId = 0;
                     if (accountConfig != null) {
                        providerId = Integer.parseInt(accountConfig[0]);
                     }

                     this.messageForm = this.messageFormFactory.buildPage(info.offset == 0, info.state, info.mode, info.pos - 1 + info.offset == info.total - 1, pageSize, providerId, item.level, this.messageForm);
                     DisplayManager.setScreen(this.messageForm);
                  }
               }
            }
         }
      }
   }

   /**
    * Returns to the message view in state 264 when form and factory exist; with a prompt open, an
    * empty text message goes through dispatch instead of showing the form.
    */
   public final void pollReturn() {
      if (this.messageForm != null && this.messageFormFactory != null) {
         this.state = 264;
         if (this.messageFormFactory.hasPrompt()) {
            String text = "";
            this.dispatch(EngineBase.buildTextMessage(text));
         } else {
            DisplayManager.setScreen(this.messageForm);
         }
      }

   }

   /**
    * Shows string 83 as progress (84 in state 272) and asks the engine to update the mailbox;
    * includeId sends the selected message id, else an empty one. Nothing happens without a current
    * item.
    */
   public final void submitMessage(String[] to, String subject, String cc, String[] altTo, String[] altCc, Object data, boolean includeId, int savedId, String[] attachments, String[] contentIds, String[] inlineKinds) {
      ItemKind item = ((AppContext)data).mailboxes.currentItem();
      String statusMsg = LocaleStrings.get(83);
      if (this.state == 272) {
         statusMsg = LocaleStrings.get(84);
      }

      if (item == null) {
         return;
      }

      MessageCache message = item.messages;
      if (message != null) {
         this.openAddress(statusMsg, -1);
         String savedFrom = includeId ? message.getId(message.selectedIndex) : "";
         this.mailEngine.updateMailbox(savedFrom, to, subject, cc, altTo, altCc, savedId, attachments, contentIds, inlineKinds);
      }

   }

   public final void replyToMessage(String to, String subject, String body, int savedId, boolean deleteOriginal, String inReplyTo) {
      this.mailEngine.startSession(to, subject, body, savedId, false, deleteOriginal, inReplyTo);
   }

   /**
    * true shows string 1003 and passes 0 as the last notification argument; false shows 1002 and
    * passes 1.
    */
   public final void confirmSend(boolean savedId, Object data) {
      int state = savedId ? 1003 : 1002;
      String successMsg = LocaleStrings.get(state);
      this.openAddress(successMsg, -1);
      this.mailEngine.setNotifications((String)null, (String)null, (String)null, false, savedId ? 0 : 1);
   }

   /**
    * This and the three send methods below share one shape: progress with string 1049, inReplyTo
    * stored as pending text, then one engine call; here sendNotice.
    */
   public final void sendDraft(String[] to, String subject, String cc, String[] altTo, String[] altCc, Object data, String inReplyTo) {
      int state = 1049;
      String successMsg = LocaleStrings.get(state);
      this.openAddress(successMsg, -1);
      this.mailEngine.setPendingText(inReplyTo);
      this.mailEngine.sendNotice(to, subject, cc, altTo, altCc);
   }

   /**
    * Same shape, ending in sendMailMessage, which also receives inReplyTo.
    */
   public final void sendReply(String[] to, String[] attachments, String[] altAttachments, String subject, String cc, String body, String url, String[] altTo, String[] altCc, Object data, String inReplyTo) {
      int state = 1049;
      String successMsg = LocaleStrings.get(state);
      this.openAddress(successMsg, -1);
      this.mailEngine.setPendingText(inReplyTo);
      this.mailEngine.sendMailMessage(to, attachments, altAttachments, subject, cc, body, url, altTo, altCc, inReplyTo);
   }

   /**
    * Same shape, ending in sendFolder.
    */
   public final void sendMessage(String[] to, String[] attachments, String[] altAttachments, String subject, String cc, String body, String url, Object data, String inReplyTo) {
      int state = 1049;
      String successMsg = LocaleStrings.get(state);
      this.openAddress(successMsg, -1);
      this.mailEngine.setPendingText(inReplyTo);
      this.mailEngine.sendFolder(to, attachments, altAttachments, subject, cc, body, url);
   }

   /**
    * Same shape, ending in sendDraft.
    */
   public final void sendWithBody(String[] to, String[] attachments, String[] altAttachments, String subject, String cc, String body, String url, Object data, String inReplyTo) {
      int state = 1049;
      String successMsg = LocaleStrings.get(state);
      this.openAddress(successMsg, -1);
      this.mailEngine.setPendingText(inReplyTo);
      this.mailEngine.sendDraft(to, attachments, altAttachments, subject, cc, body, url);
   }

   /**
    * Without showFolderDialog and with folders present, those folders and their alternate names
    * are sent; otherwise only the selected message's id and uid. savedState keeps the screen under
    * 266 for the progress page's return.
    */
   public final void openMessageWithDetail(Object data, boolean showFolderDialog) {
      AppContext context = this.mailEngine.request;
      if (context != null) {
         ItemKind currentItem = context.mailboxes.currentItem();
         if (currentItem != null) {
            MessageCache message = currentItem.messages;
            if (message != null) {
               int mailIdx = message.selectedIndex;
               String[] folderIds = message.getFolders();
               String[] folderNames;
               if (!showFolderDialog && folderIds != null) {
                  folderNames = message.getAltFolders();
               } else {
                  folderIds = new String[]{message.getId(mailIdx)};
                  folderNames = new String[]{message.uids[mailIdx]};
               }

               this.savedState = this.state;
               this.state = 266;
               String statusMsg = LocaleStrings.get(1014);
               this.openAddress(statusMsg, -1);
               this.mailEngine.sendMessages(currentItem.name, folderIds, currentItem.id, folderNames, message);
            }
         }
      }

   }

   /**
    * Targets come from an explicit savedId, else the cache's folders, else the selected message
    * id. Progress text is string 1074 plus "s" for more than one target and "..."; the context
    * then gets post code 1 with the targets. An empty folders array posts nothing.
    */
   public final void saveAttachments(Object data, String savedId, int savedFrom) {
      ItemKind item = ((AppContext)data).mailboxes.currentItem();
      if (item == null) {
         return;
      }

      MessageCache message = item.messages;
      if (message != null) {
         String[] folders = message.getFolders();
         if (!TextUtil.isEmpty(savedId)) {
            folders = new String[]{savedId};
         } else if (folders == null) {
            folders = new String[]{message.ids[message.selectedIndex]};
         }

         if (folders != null && folders.length > 0) {
            String statusMsg = (new StringBuffer()).append(LocaleStrings.get(1074)).append(folders.length > 1 ? "s" : "").append("...").toString();
            this.openAddress(statusMsg, -1);
            ((AppContext)data).post(1, folders);
         }
      }

   }

   /**
    * Views the selected message through viewAttachment with keepUnread true.
    */
   public final void openAttachmentPreview(Object data) {
      AppContext context = this.mailEngine.request;
      if (context != null) {
         ItemKind currentItem = context.mailboxes.currentItem();
         if (currentItem != null) {
            MessageCache message = currentItem.messages;
            if (message != null) {
               String id = message.getId(message.selectedIndex);
               this.viewAttachment(currentItem.name, id, true, data);
            }
         }
      }

   }

   public final void viewAttachment(String url, String folder, boolean keepUnread, Object data) {
      String statusMsg = LocaleStrings.get(1096);
      this.openAddress(statusMsg, -1);
      // The last flag is the inverse of keepUnread, so openAttachmentPreview passes false and
      // fetchMessageBody's own call passes true.
      this.mailEngine.showFlagChoice(url, folder, new short[]{3}, !keepUnread);
   }

   /**
    * Creates or updates an account record, then opens the account or finishes the current flow.
    * providerId is the account index (-1 means current) and confirmFlag the provider template id
    * stored in field 0. A duplicate shows string 13 and returns before any change.
    */
   public final void saveAccount(int providerId, String signature, String savedAsName, String savedFrom, String domain, String sendToAddr, String defaultName, boolean smtp, Object header, int confirmFlag, boolean enabled, boolean addToExisting) {
      int unusedCount = 0;
      boolean addressChanged = false;
      this.mailEngine.saveRecord(false);
      if (providerId == -1) {
         providerId = EmailAccounts.getCurrentAccountIndex();
      }

      String[] accountVec = EmailAccounts.getAccountConfig(providerId);
      boolean isNew = false;
      boolean needsSync = true;
      boolean enabledAccount = false;
      String oldAddress = "";
      if (accountVec == null) {
         // A missing record starts as a blank 25-field array.
         accountVec = new String[25];
         isNew = true;
      }

      String[] templateVec = EmailAccounts.getProviderTemplate(confirmFlag);
      boolean hasMultipleAccounts = "1".equals(templateVec[7]);
      if (EmailAccounts.isDuplicateAccount(savedFrom, confirmFlag, providerId, domain)) {
         this.mailEngine.showError(LocaleStrings.get(13), false);
         return;
      }

      if (isNew) {
         // New records keep only the part before @: "a@b" becomes "a".
         int atIdx = savedFrom.indexOf("@");
         if (atIdx != -1 && atIdx < savedFrom.length()) {
            savedFrom = savedFrom.substring(0, atIdx);
         }

         if (TextUtil.isEmpty(signature)) {
            accountVec[4] = savedFrom;
         } else {
            accountVec[4] = signature;
         }

         // Field 6 takes sendToAddr only when smtp is set and template field 7 is "1"; field 7
         // records smtp as "1" or "0".
         accountVec[6] = smtp & hasMultipleAccounts ? sendToAddr : "";
         accountVec[7] = smtp ? "1" : "0";
         accountVec[5] = savedFrom;
         accountVec[12] = "";
         accountVec[20] = "";
         accountVec[21] = "0";
         accountVec[22] = "0";
         accountVec[23] = "0";
         accountVec[24] = "0";
         accountVec[19] = "off";
         if (TextUtil.isEmpty(savedAsName)) {
            accountVec[9] = this.buildAddress(savedFrom, domain, confirmFlag);
         } else {
            accountVec[9] = savedAsName;
         }

         accountVec[8] = "";
         // Fields 3, 1 and 2 are copied from template fields 2, 0 and 1.
         accountVec[3] = templateVec[2];
         accountVec[1] = templateVec[0];
         accountVec[2] = templateVec[1];
         accountVec[0] = Integer.toString(confirmFlag);
         accountVec[17] = domain == null ? "" : domain;
         accountVec[14] = String.valueOf(1);
         // Added to an existing set, the record goes to providerId, otherwise to providerId - 1;
         // in that case the store is saved and providerId becomes current.
         this.mailEngine.setRecord(accountVec, addToExisting ? providerId : providerId - 1);
         if (!addToExisting) {
            this.mailEngine.saveRecord(true);
            EmailAccounts.setCurrentAccountIndex(providerId);
            EmailAccounts.flushGlobalConfig();
         }
      } else {
         // Existing record: option 0 marks a changed address, option 1 a changed password or
         // non-smtp, option 2 neither.
         addressChanged = !savedFrom.equals(accountVec[5]);
         boolean aliasChanged = !sendToAddr.equals(EmailAccounts.decryptPassword(accountVec));
         if (addressChanged) {
            oldAddress = accountVec[5];
         }

         if (addressChanged) {
            EmailAccounts.setOption(providerId, 0, true);
         }

         if (aliasChanged || !smtp) {
            EmailAccounts.setOption(providerId, 1, true);
         }

         if (!EmailAccounts.hasOption(providerId, 0) && !EmailAccounts.hasOption(providerId, 1)) {
            EmailAccounts.setOption(providerId, 2, true);
         }

         // Given both names, empty ones are derived (address through buildAddress, signature from
         // it), stored, and no sync is needed; otherwise, for an enabled account, field 4 becomes
         // the address and field 9 is derived when empty and the template is not 0 or 4.
         if (signature != null && savedAsName != null) {
            if (TextUtil.isEmpty(savedAsName)) {
               savedAsName = this.buildAddress(savedFrom, domain, Integer.parseInt(accountVec[0]));
            }

            if (TextUtil.isEmpty(signature)) {
               signature = savedAsName;
            }

            EmailAccounts.setAccountProperty(providerId, 4, signature, false);
            EmailAccounts.setAccountProperty(providerId, 9, savedAsName, false);
            needsSync = false;
         } else if (enabledAccount = EmailAccounts.isAccountEnabled(providerId)) {
            signature = savedFrom;
            EmailAccounts.setAccountProperty(providerId, 4, signature, false);
            if (TextUtil.isEmpty(savedAsName) && confirmFlag != 0 && confirmFlag != 4) {
               savedAsName = this.buildAddress(savedFrom, domain, confirmFlag);
               EmailAccounts.setAccountProperty(providerId, 9, savedAsName, false);
            }
         }

         EmailAccounts.setAccountProperty(providerId, 6, smtp & hasMultipleAccounts ? sendToAddr : "", false);
         EmailAccounts.setAccountProperty(providerId, 7, smtp ? "1" : "0", false);
         EmailAccounts.setAccountProperty(providerId, 5, savedFrom, false);
         // A changed password or non-smtp account resets field 18 to "0" and field 16 to one
         // millisecond before now.
         if (aliasChanged || !smtp) {
            EmailAccounts.setAccountProperty(providerId, 18, "0", false);
            EmailAccounts.setAccountProperty(providerId, 16, String.valueOf(System.currentTimeMillis() - 1L), false);
         }

         if (addressChanged) {
            EmailAccounts.setAccountProperty(providerId, 18, "0", false);
         }

         // A changed address with no names given, or with a header, rewrites fields 5, 4 and 9 and
         // forces a sync.
         if (addressChanged && (signature == null && savedAsName == null || header != null)) {
            EmailAccounts.setAccountProperty(providerId, 5, savedFrom, false);
            EmailAccounts.setAccountProperty(providerId, 4, savedFrom, false);
            savedAsName = this.buildAddress(savedFrom, domain, confirmFlag);
            EmailAccounts.setAccountProperty(providerId, 9, savedAsName, false);
            needsSync = true;
         }

         EmailAccounts.persistAccountConfig(providerId);
      }

      // Syncing unregisters the home list and opens the account with sendToAddr, named string 1009
      // when new and 1090 otherwise; the old-account flag is set for new, enabled, re-addressed or
      // unauthenticated accounts.
      if (needsSync) {
         EmailAccounts.removeListener(this.progressTask);
         this.progressTask = null;
         boolean signedOn = EmailAccounts.isAuthenticated(providerId);
         boolean oldAccount = isNew || enabledAccount || addressChanged || !signedOn;
         this.mailEngine.openAccount(providerId, sendToAddr, isNew ? LocaleStrings.get(1009) : LocaleStrings.get(1090), oldAccount, enabled, oldAddress);
         TextUtil.clearImageCache(-1, true);
         System.gc();
         return;
      }

      // Without sync, in state 258 a new or unchanged-address account dispatches a cancel, and a
      // changed one restarts its session with the old address when one was recorded. In state 268
      // the header is an AppContext whose query becomes savedAsName.
      if (this.state == 258) {
         if (!addressChanged || isNew) {
            MobileClient.engine.dispatch(EngineBase.buildCancel());
            return;
         }

         if (accountVec == null) {
            this.dispatch(EngineBase.buildCancel());
            return;
         }

         if (!TextUtil.isEmpty(oldAddress)) {
            this.mailEngine.startSession(accountVec[10], accountVec[2], accountVec[8], Integer.parseInt(accountVec[0]), true, false, oldAddress);
            return;
         }
      } else if (this.state == 268) {
         ((AppContext)header).query = savedAsName;
         MobileClient.engine.dispatch(EngineBase.buildTextMessage((String)null));
      }

   }

   /**
    * Joins the local part of username with domain, prefixing "@" when domain lacks it and using
    * the provider domain when it is empty: username "a@b" with domain "c" gives "a@c". A domain
    * already holding "@", as dispatch passes, is used as is.
    */
   private String buildAddress(String username, String domain, int confirmFlag) {
      if (username == null) {
         username = "";
      }

      if (domain == null) {
         domain = "";
      }

      int atIdx = username.indexOf("@");
      String sendToAddr;
      if (atIdx > -1) {
         sendToAddr = username.substring(0, atIdx);
         username = sendToAddr;
      }

      if (!TextUtil.isEmpty(domain)) {
         atIdx = domain.indexOf("@");
         if (atIdx <= -1) {
            domain = (new StringBuffer()).append("@").append(domain).toString();
         }
      }

      String suffix = domain;
      if (TextUtil.isEmpty(domain)) {
         suffix = EmailAccounts.getProviderDomain((short)confirmFlag);
      }

      sendToAddr = (new StringBuffer()).append(username).append(suffix).toString();
      return sendToAddr;
   }

   public final void updateStatus(String json, int status, RequestFactory item, Object data) {
      // Moves the progress gauge to status with json as its text, if a progress item exists.
      if (this.currentView != null) {
         this.currentView.setGauge((short)status, json);
      }

   }

   /**
    * onCommand passes true for the primary command and false for the secondary one.
    */
   private void resumeFromStateInternal(boolean isAuthenticated) {
      // returnState was saved by openNext before the sign-on prompt. accountEditor must be non-null
      // here.
      this.state = this.returnState;
      this.accountEditor.setConfirmed(isAuthenticated);
   }

   public final void openNext(int retryIdx, boolean reloadCurrent) {
      // Remembers the current state so the sign-on dialog's commands can return to it.
      this.returnState = this.state;
      this.setActiveAccount(retryIdx, reloadCurrent, true);
   }

   public final void setNumber(int accountIdx, boolean reloadOnReturn) {
      this.setActiveAccount(accountIdx, reloadOnReturn, false);
   }

   /**
    * Stores the routing flags and builds the retry and give-up commands (strings 1091 and 1092)
    * before asking the engine for identity, so they exist when openPage shows them.
    */
   public final void setActiveAccount(int retryIdx, boolean reloadCurrent, boolean resumeState) {
      this.returnToHome = resumeState;
      this.reloadOnReturn = reloadCurrent;
      this.activeAccount = retryIdx;
      String retryText = LocaleStrings.get(1091);
      String giveUpText = LocaleStrings.get(1092);
      this.primaryCommand = new Command(retryText, 1, 1);
      this.secondaryCommand = new Command(giveUpText, 1, 1);
      this.mailEngine.sendIdentityRequest((short)0, (short)retryIdx, false);
   }

   public final void openPage(String message) {
      // Sets 273; setDisplayable then moves it into previousState and enters 265, so resuming
      // calls restorePending, which shows errorForm again.
      this.state = 273;
      this.errorForm = ScreenFactory.createDialog(message, this.primaryCommand, this.secondaryCommand, this, 1114673, true, true, true);
      this.setDisplayable(this.errorForm);
   }

   public final void restorePending() {
      if (this.errorForm != null) {
         this.setDisplayable(this.errorForm);
      }

   }

   public final void openFolderDialog(Object data) {
      ScreenFactory factory = new ScreenFactory(this);
      factory.showList(data);
   }

   /**
    * Requests a fresh list for the first item with string 1075 as progress and marks the current
    * item refreshing. Without a mailbox list, string 1012 goes to showMessageError, which does
    * nothing for a null list.
    */
   public final void markAsRead(Object data) {
      MailboxList mailbox = ((AppContext)data).mailboxes;
      if (mailbox != null) {
         ItemKind item = mailbox.first();
         mailbox.currentItem().refreshing = true;
         String msg = LocaleStrings.get(1075);
         this.mailEngine.requestMessageList(false, 0, item.name, item.id, "", "", msg);
      } else {
         String statusMsg = LocaleStrings.get(1012);
         this.showMessageError(data, statusMsg);
      }

   }

   /**
    * Offers the account at address with one command of type 4 (Command.OK). The state is set to
    * 270, and setDisplayable then records 270 as previousState and enters 265.
    */
   public final void setDisplayableAlias(String address) {
      this.targetAddress = address;
      EmailAccounts.selectProvider(1, true);
      String currentAccountsTitle = LocaleStrings.get(50);
      this.retryCommand = new Command(currentAccountsTitle, 4, 1);
      MenuScreen form = ScreenFactory.createDialog(LocaleStrings.get(1076), this.retryCommand, null, this, 1114672, false, false, false);
      this.previousState = this.state;
      this.state = 270;
      form.clearImageId();
      this.setDisplayable(form);
   }

   /**
    * Returns 0 either way. Resuming restores the saved screen and wakes the timer; a first start
    * shows the splash, reads the timeout, stamps activity and fetchDeadline with the current time,
    * and starts the timer thread.
    */
   public final int startEngine() {
      if (this.paused) {
         this.setDisplayable(this.savedDisplayable);
         this.paused = false;
         // the timer thread creates the monitor only when a timeout is configured
         if (monitor != null) {
            synchronized(monitor) {
               monitor.notify();
            }
         }
      } else {
         DisplayManager.setScreen(splashForm);
         String[] values = TextUtil.splitSemicolon(TextUtil.getAppPropertyOr("AppTimeouts", "0;0"));
         timeoutMillis = EmailAccounts.parseIntOr(values[0], 0) * 1000;
         lastActivityTime = System.currentTimeMillis();
         // fetchDeadline starts at now, giving a push-started load 40 seconds before run resets
         // the view; runLoop sets it to -1 when it shows the home screen.
         fetchDeadline = lastActivityTime;
         timerThread = new Thread(this);
         timerThread.start();
      }

      return 0;
   }

   /**
    * Order matters: navigateHome is forced and config flushed, the SMS listener stopped, the
    * display cleared, then shuttingDown set before the timer is woken and joined, so the loop sees
    * the flag when it wakes. Errors during the join are ignored.
    */
   public final int destroyEngine(boolean unconditional) throws MIDletStateChangeException {
      this.navigateHome(true, true, true);
      EmailAccounts.flushGlobalConfig();
      if (this.smsConnection != null) {
         String key = TextUtil.getAppPropertyOr("SMSConnPort", "3708");
         this.smsConnection.stop(2, "", "", Integer.parseInt(key));
      }

      this.setDisplayable((Displayable)null);
      this.savedDisplayable = null;
      this.paused = false;
      this.shuttingDown = true;
      if (timerThread != null) {
         try {
            synchronized(monitor) {
               monitor.notify();
            }

            timerThread.join();
         } catch (Throwable e) {
         }
      }

      return 0;
   }

   /**
    * Saves the current screen for startEngine and blanks the display; the timer then waits without
    * a timeout.
    */
   public final int pauseEngine() {
      this.savedDisplayable = this.getDisplayable();
      this.setDisplayable((Displayable)null);
      this.paused = true;
      return 0;
   }

   /**
    * One-time setup that returns 0: creates the engine, installs a TokenCodec as the HTTP
    * compressor, checks push connections, loads accounts and starts the SMS listener.
    */
   public final int runLoop() {
      if (this.initialized) {
         return 0;
      } else {
         this.mailEngine = new InboxController(this);
         this.mailEngine = this.mailEngine;
         TokenCodec compressor = new TokenCodec();
         HttpConnectionManager.compressor = compressor;
         String[] allConnections = PushRegistry.listConnections(true);
         if (allConnections != null && allConnections.length > 0) {
            this.pushPending = true;
         }

         EmailAccounts.loadAccounts();
         // Read before the listener starts: it may take the pushed text and clear pushPending
         // before the check below.
         boolean pushed = this.pushPending;
         this.smsConnection = new SmsConnection(this, MobileClient.resources);
         String key = TextUtil.getAppPropertyOr("SMSConnPort", "3708");
         boolean smsInitStatus = this.smsConnection.start(2, "", "", Integer.parseInt(key));
         // The home screen appears unless the launch came from a push and the SMS listener
         // started; only then is fetchDeadline left armed, so run can fall back home after 40
         // seconds.
         if (!pushed || pushed && !smsInitStatus) {
            this.mailEngine.showHome();
            fetchDeadline = -1L;
         }

         this.initialized = true;
         return 0;
      }
   }

   /**
    * Packs a message array in the slot order dispatch reads: 0 event code, 1 tag, 2 icon URL, 3
    * id, 4 flag, 5 body, 6 freeze, 7 integer, 8 flag.
    */
   public static final Object[] buildMessageArgs(short eventCode, String tag, String iconUrl, int msgId, boolean payloadText, int isHtml, boolean unused, Object[] body, Object[] freeze) {
      Object[] args = new Object[9];
      args[0] = new Short(eventCode);
      args[1] = tag;
      args[2] = iconUrl;
      args[3] = new Integer(msgId);
      args[4] = new Boolean(payloadText);
      args[7] = new Integer(isHtml);
      args[8] = new Boolean(unused);
      args[5] = body;
      args[6] = freeze;
      return args;
   }

   /**
    * Routes an engine message by the Short in element 0; other codes do nothing and 0 is always
    * returned. First the badge is removed when the account's unread count is 0, and the array is
    * kept in lastMessage for restoreForm and createPage.
    */
   public final int dispatch(Object[] args) {
      short id = ((Short)args[0]).shortValue();
      int accountIdx = EmailAccounts.getCurrentAccountIndex();
      String[] accountConfig = EmailAccounts.getAccountConfig(accountIdx);
      if (accountConfig != null) {
         int unreadCount = EmailAccounts.parseIntOr(accountConfig[11], 0);
         if (unreadCount == 0) {
            MenuScreen.removeGlobalItem(this.statusPanel);
         }
      }

      AppContext context = this.mailEngine.request;
      this.lastMessage = args;
      // 4103 and 20488 set up an account and are handled in the else branch below.
      if (id != 4103 && id != 20488) {
         if (id == 4096) {
            if (context != null) {
               this.cleanupForAction(this.state, id);
               String msg = (String)args[1];
               this.applyMailMessage(context.mailboxes, context, TextUtil.isEmpty(msg) ? LocaleStrings.get(89) : msg);
            }
         } else if (id >= 4097 && id <= 4100) {
            this.cleanupForAction(this.state, id);
            if (context != null) {
               switch((Short)args[0]) {
               case 4097:
                  this.applyMailAction(args, context, 259);
                  break;
               case 4098:
                  this.applyMailAction(args, context, 261);
                  break;
               case 4099:
                  this.applyMailAction(args, context, 262);
                  break;
               case 4100:
                  this.applyMailAction(args, context, 260);
               }
            }
         } else if (id == 4101) {
            if (context != null) {
               this.cleanupForAction(this.state, id);
               this.applyMailAction(args, context, 272);
            }
         } else if (id == 4107) {
            Object[] files = (Object[])args[1];
            Object[] images = (Object[])args[2];
            this.showFormFor(this.mailEngine.request, files, images);
         } else if (id == 4102) {
            this.cleanupForAction(this.state, id);
            this.fetchMessageBody(((Short)args[1]).shortValue(), (Object)this.mailEngine.request);
         } else if (id == 4109) {
            this.openMessageLinkInternal(this.mailEngine.request);
         } else if (id == 4105) {
            // 4105 navigates to the Integer in element 1, narrowed to a short; -1 means back.
            this.navigate((short)((Integer)args[1]).intValue());
         } else if (id == 4106) {
            this.navigate((short)257);
         } else if (id == 4112) {
            this.cleanupForAction(this.state, id);
            if (this.progressTask != null) {
               this.progressTask.skipNextRefresh();
            }

            MenuScreen.removeGlobalItem(this.statusPanel);
            this.resetView(0);
            EmailAccounts.setCurrentAccountIndex(-1);
         }
      } else {
         // Account setup first tries the existing account; only when tryLoadMailbox returns false
         // is a record saved. Element 1 is split at @ ("a@b" gives "a" and "@b"), element 2
         // becomes sendToAddr, 3 the provider template, 4 the smtp flag and 7 the index.
         boolean quietly = id == 4103 ? (Boolean)args[4] : (Boolean)args[4];
         EmailAccounts.removeListener(this.progressTask);
         String accountNumber;
         if (!this.tryLoadMailbox(true, true, false)) {
            accountNumber = id == 4103 ? (String)args[1] : (String)args[1];
            String baseAddr = accountNumber;
            int accessCode = (Integer)args[3];
            int splitIndex = baseAddr.indexOf("@");
            String domainAddr = "";
            if (splitIndex > -1) {
               domainAddr = baseAddr.substring(splitIndex, baseAddr.length());
               baseAddr = baseAddr.substring(0, splitIndex);
            }

            String pass = null;
            String name = null;
            String domain = null;
            domain = id == 4103 ? (String)args[2] : (String)args[2];
            this.saveAccount((Integer)args[7], pass, name, baseAddr, domainAddr, domain, null, quietly, null, accessCode, true, true);
         }
      }

      return 0;
   }

   /**
    * Frees memory before an action: the image cache is cleared when leaving home (or a progress
    * page over it) for any action but 4112, or for 4112 from any state but 256. The current form
    * survives only 4111, the progress page only 4110, and each listed action drops its own caches.
    */
   private void cleanupForAction(int fromState, int toState) {
      if ((fromState == 256 || fromState == 278 && this.previousState == 256) && toState != 4112 || (fromState != 256 || fromState == 278 && this.previousState != 256) && toState == 4112) {
         TextUtil.clearImageCache(-1, true);
         System.gc();
      }

      if (toState != 4111) {
         this.currentForm = null;
      }

      if (toState != 4110) {
         this.bodyForm = null;
         this.currentView = null;
         this.pendingAddress = null;
      }

      switch(toState) {
      case 4096:
         this.accountEditor = null;
         EmailAccounts.removeListener(this.progressTask);
         this.progressTask = null;
         this.composer = null;
         this.messageForm = null;
         this.messageFormFactory = null;
         break;
      case 4102:
         this.folderFormFactory = null;
         break;
      case 4103:
      case 4113:
         EmailAccounts.removeListener(this.progressTask);
         this.progressTask = null;
         break;
      case 4112:
         splashForm = null;
         this.folderFormFactory = null;
         this.accountEditor = null;
      }

      System.gc();
   }

   // Parses a push text of the form "... OZMAIL ... CI=<account> MC=<count> SE=<sender> SB=<subject>".
   // Text without the marker is taken as padded with its first character, which is stripped out.
   private static String[] parseServerResponse(String raw) {
      // Always returns four strings, empty where nothing was found: account, count, sender,
      // subject.
      String[] tokens = new String[4];

      for(int i = 0; i < tokens.length; ++i) {
         tokens[i] = "";
      }

      if (TextUtil.isEmpty(raw)) {
         return tokens;
      } else {
         String cleaned = raw;
         int anchor = raw.indexOf("OZMAIL");
         if (anchor == -1) {
            // Compaction copies every character different from the first into an array half the
            // input long; text with more such characters than that throws, and setAttribute's
            // catch leaves it unparsed.
            char[] chars = raw.toCharArray();
            char first = chars[0];
            char[] compact = new char[chars.length / 2];
            int idx = 0;

            for(int i = 0; i < chars.length; ++i) {
               if (chars[i] != first) {
                  compact[idx++] = chars[i];
               }
            }

            String clipped = new String(compact);
            cleaned = clipped;
         }

         int marker = cleaned.indexOf("OZMAIL");
         if (marker == -1) {
            return tokens;
         } else {
            // Fields are read in order, each ending at the next marker: "OZMAIL CI=7 MC=2 SE=x
            // SB=y" gives 7, 2, x, y. Without " MC=" nothing is stored; without " SE=" the rest
            // becomes the count; without " SB=" the rest becomes the sender but the count stays
            // empty.
            int ciStart = cleaned.indexOf(" CI=", marker + "OZMAIL".length());
            if (ciStart > -1) {
               ciStart += " CI=".length();
               int micIdx = cleaned.indexOf(" MC=", ciStart);
               String start = null;
               String id = null;
               String from = null;
               if (micIdx > -1) {
                  start = cleaned.substring(ciStart, micIdx);
                  tokens[0] = start;
                  micIdx += " MC=".length();
                  int sndIdx = cleaned.indexOf(" SE=", micIdx);
                  if (sndIdx > -1) {
                     id = cleaned.substring(micIdx, sndIdx);
                     sndIdx += " SE=".length();
                     int subjectIdx = cleaned.indexOf(" SB=", sndIdx);
                     if (subjectIdx > -1) {
                        from = cleaned.substring(sndIdx, subjectIdx);
                        String subject = cleaned.substring(subjectIdx += " SB=".length(), cleaned.length());
                        tokens[0] = start;
                        tokens[1] = id;
                        tokens[2] = from;
                        tokens[3] = subject;
                     } else {
                        tokens[2] = cleaned.substring(sndIdx, cleaned.length());
                     }
                  } else {
                     tokens[1] = cleaned.substring(micIdx, cleaned.length());
                  }
               }
            }

            return tokens;
         }
      }
   }

   /**
    * Handles pushed notification text. While the launch push is pending, empty text is ignored so
    * the real payload can follow. A known account with a positive count updates its unread total
    * and raises a notification; otherwise a pushed launch offers the alias dialog. Exceptions are
    * swallowed, and a push still pending afterwards falls back home.
    */
   public final void setAttribute(String filterTokens, String accessCode) {
      boolean wasPushed = this.pushPending;
      if (this.pushPending && TextUtil.isEmpty(filterTokens)) {
         return;
      }

      // Any text stops run's 40-second fallback.
      fetchDeadline = -1L;

      try {
         if (!TextUtil.isEmpty(filterTokens)) {
            String[] tokens = new String[0];

            try {
               tokens = parseServerResponse(filterTokens);
            } catch (Exception ex) {
            }

            if (tokens != null && tokens.length == 4 && !TextUtil.isEmpty(tokens[0]) && !TextUtil.isEmpty(tokens[1])) {
               int folderNo = EmailAccounts.parseIntOr(tokens[1], 0);
               int accountIdx = -1;
               if (folderNo > 0) {
                  // addUnreadCount returns the account index, or a negative value that skips the
                  // notification.
                  accountIdx = EmailAccounts.addUnreadCount(tokens[0], folderNo);
               }

               if (this.pushPending) {
                  this.pushPending = false;
               }

               if (accountIdx > -1) {
                  AppContext context = null;
                  // The context is passed only when the active request is for the same account,
                  // which is what enables the badge in notifyNewMail.
                  if (this.mailEngine.request != null && this.mailEngine.request.account.equals(tokens[0])) {
                     context = this.mailEngine.request;
                  }

                  // A push launch first makes the notified account current and selects its
                  // provider from field 3.
                  if (wasPushed) {
                     int foundIdx = EmailAccounts.findAccountIndex(tokens[0]);
                     EmailAccounts.setCurrentAccountIndex(foundIdx);
                     EmailAccounts.selectProvider(Integer.parseInt(EmailAccounts.getAccountConfig(foundIdx)[3]), false);
                     EmailAccounts.flushGlobalConfig();
                  }

                  this.notifyNewMail(context, tokens[2], tokens[3], wasPushed);
               } else if (wasPushed) {
                  this.setDisplayableAlias(tokens[0]);
               }
            }
         }
      } catch (Exception ex) {
      }

      if (this.pushPending) {
         this.mailEngine.showHome();
         this.pushPending = false;
      }

   }

   /**
    * Records user activity unless the idle alert is showing, so only dismissing the alert can
    * postpone termination.
    */
   public final void shutdownEngine() {
      if (this.idleAlert == null) {
         lastActivityTime = System.currentTimeMillis();
      }

   }

   /**
    * Idle timer on a priority-1 thread, checking about every 10 seconds. With timeout 300000 the
    * alert appears after 300 s of inactivity and termination after 360 s; each check can lag by up
    * to 10 s.
    */
   public final void run() {
      timerThread.setPriority(1);
      // A zero or negative timeout ends the thread without creating monitor.
      if (timeoutMillis <= 0) {
         timerThread = null;
         return;
      }

      monitor = new Object();

      while(!this.shuttingDown) {
         try {
            synchronized(monitor) {
               if (this.paused) {
                  monitor.wait();
                  lastActivityTime = System.currentTimeMillis();
               } else {
                  monitor.wait(10000L);
               }
            }
         } catch (InterruptedException e) {
         }

         if (this.shuttingDown) {
            return;
         }

         long now = System.currentTimeMillis();
         long delay = now - lastActivityTime;
         // The alert needs a current screen; with none this branch still runs but does nothing, so
         // the termination branch is reached only once the alert is up.
         if (delay > (long)timeoutMillis && this.idleAlert == null) {
            Displayable current = this.getDisplayable();
            if (current != null) {
               EmailAccounts.playTonePattern(0);
               Display.getDisplay(MobileClient.midlet).flashBacklight(0);
               String message = LocaleStrings.get(69);
               this.idleAlert = ScreenFactory.createDialog(message, MenuScreen.moreCommand, null, this, 1114673, false, false, false);
               this.setDisplayable(this.idleAlert);
            }
         } else if (delay > (long)(timeoutMillis + 60000)) {
            // no reaction to the idle alert: shut the application down
            timerThread = null;
            ((MobileClient)MobileClient.midlet).terminate();
         }

         // A pending startup load older than 40 seconds is abandoned and the view reset to home.
         if (fetchDeadline > 0L && fetchDeadline + 40000L < now) {
            fetchDeadline = -1L;
            this.resetView(0);
         }
      }
   }

   /**
    * Dispatches on the command instance; anything not matched is handled only in state 265, for
    * the link prompt or for the idle and other dialogs.
    */
   public final void onCommand(Command command, TimedComponent component, MenuScreen screen) {
      if (command == this.primaryCommand) {
         // Confirms the account: bit activeAccount is set in global setting 5 (index 2 ORs in 4)
         // and flag bit 0 on the account, then the saved state, a mailbox reload or a fresh editor
         // follows.
         int activeAccounts = EmailAccounts.getGlobalInt((short)5);
         EmailAccounts.setGlobalInt((short)5, activeAccounts | 1 << this.activeAccount);
         EmailAccounts.setFlagBit(this.activeAccount, 0, true);
         EmailAccounts.flushGlobalConfig();
         if (this.returnToHome) {
            this.resumeFromStateInternal(true);
         } else if (this.reloadOnReturn) {
            this.tryLoadMailbox(false, true, false);
         } else {
            this.composeMessage(this.activeAccount, (Object)null);
         }

         this.errorForm = null;
      } else if (command == this.secondaryCommand) {
         if (this.returnToHome) {
            this.resumeFromStateInternal(false);
         } else {
            this.resetView(0);
         }

         this.errorForm = null;
      } else if (command == this.retryCommand) {
         short accountType = EmailAccounts.getFirstAccountType();
         String[] template = EmailAccounts.getProviderTemplate(accountType);
         String hostname = template[1];
         // The retry command starts a session for targetAddress against field 1 of the first
         // account type's template, with a fixed string argument.
         this.mailEngine.startSession(this.targetAddress, hostname, "1234567890", accountType, true, false, "");
      } else if (command == this.acceptCommand) {
         // Accept resumes with the dialog's context, returning to previousState; a null context
         // restarts home.
         if (this.confirmForm.userData == null) {
            this.navigateHome(true, false, false);
         } else {
            Object userData = this.confirmForm.userData;
            this.resume(userData);
         }
      } else if (command == this.declineCommand) {
         // Decline tries to load the mailbox when there is no context, else refreshes the first
         // item through markAsRead.
         if (this.confirmForm.userData == null) {
            this.tryLoadMailbox(false, true, false);
         } else {
            this.markAsRead(this.confirmForm.userData);
         }
      } else if (this.state == 265) {
         if (this.linkPrompt != null) {
            if (command == MenuScreen.moreCommand) {
               try {
                  // Called while linkPrompt is still set, so setNumber takes its platformRequest
                  // branch instead of building another prompt.
                  this.setNumber(this.pendingUrl, 0);
               } catch (Exception e) {
               }
            }

            this.pendingUrl = null;
            this.linkPrompt = null;
            this.resume(this.mailEngine.request);
         } else {
            // Idle alert or other dialog: activity is stamped, then an array stored in the
            // screen's userData is dispatched, or the screen under the dialog is resumed.
            this.idleAlert = null;
            lastActivityTime = System.currentTimeMillis();
            Object[] userArgs;
            if ((userArgs = (Object[])screen.userData) != null) {
               MobileClient.engine.dispatch(userArgs);
            } else {
               this.resume(this.mailEngine.request);
            }
         }
      }

   }

   public final Command[] getCommands(TimedComponent item, MenuScreen form) {
      return new Command[0];
   }

   public final void onItemChanged(TimedComponent item, MenuScreen form) {
   }

   public final void setNumber(String serviceCenterAddress, int port) {
      // Port 12 is sent through the engine as a 4097 packet. Anything else is first offered in
      // the link prompt; its OK comes back here and goes to the platform, and the app terminates
      // when the platform asks it to exit first.
      if (port == 12) {
         Object[] httpParams = null;
         // The request wraps a packet holding a null-text message.
         httpParams = EngineBase.buildRequest((short)4097, serviceCenterAddress, EngineBase.buildPacket((short)0, EngineBase.buildTextMessage((String)null)), false);
         MobileClient.engine.dispatch(httpParams);
      } else if (this.linkPrompt == null) {
         // First call for a port other than 12: the address is kept for onCommand and shown in a
         // prompt with more and close commands.
         this.pendingUrl = serviceCenterAddress;
         this.linkPrompt = ScreenFactory.createDialog(serviceCenterAddress, MenuScreen.moreCommand, MenuScreen.closeCommand, this, 1114673, false, false, false);
         this.setDisplayable(this.linkPrompt);
      } else {
         try {
            boolean platformRequest = MobileClient.midlet.platformRequest(serviceCenterAddress);
            if (platformRequest) {
               ((MobileClient)MobileClient.midlet).terminate();
            }
         } catch (Exception e) {
         }
      }

   }
}
