/*
 * Runs an email client's conversations with its server. It builds batches of protocol commands for
 * login, identity lookup, upgrade checks, folder listing, message fetch, send, delete and
 * notification settings, and sends them through the session held in `request`. It then reads each
 * answer in onComplete, choosing a branch by the purpose tag that was sent with the batch.
 * openAccount, startSession, sendIdentityRequest and startUpgrade replace `request`, and the
 * sending methods dereference it directly, so one of those must run first. An account record under
 * verification waits in savedRecord until a successful login or identity answer stores it through
 * saveRecord. Answers are parsed from the XML body with SyncResponse scanners into MailboxList and
 * MessageCache arrays, and screens are shown through the host controller.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;

/**
 * Serves as the result listener for the requests it sends and as the command handler for the
 * dialogs it builds, so onComplete and onCommand share the same fields: the command objects,
 * `request` and savedRecord.
 */
public final class InboxController
        implements ResultListener, CommandHandler {

    /**
     * Shared by every instance. While true, sendIdentityRequest picks the upgrade title for kind
     * 0. An UPGRADE answer clears it and dispatches a cancel bundle before reading the result.
     */
    public static boolean verifying = false;

    /** Account record kept while it is being verified (null otherwise). */
    private String[] savedRecord;

    /** Index of the account being edited (-1 for a new one). */
    private int savedIndex = -1;

    /**
     * Title given to the last openAccount call. It is reused when an identity answer for a stored
     * account opens that account again.
     */
    private String pendingTitle;

    /**
     * Active session used by every sending method, none of which checks it for null. It is
     * replaced whenever a session is started.
     */
    public AppContext request;

    /**
     * Controller that receives screens, dispatched bundles and navigation calls, and whose
     * lastMessage drives findStoredItems and hasStatus.
     */
    private MailAppController host;

    /** "Open link" command of the upgrade form. */
    public Command linkCommand;

    /** Second command of the upgrade form. */
    public Command actionCommand;

    /** Retry command of the upgrade form. */
    public Command retryCommand;

    /** Opens the settings page offered by the status 921 dialog. */
    private Command settingsCommand;

    /**
     * Exit command of the status 921 dialog; choosing it terminates the application in onCommand.
     */
    private Command closeCommand;

    /**
     * Set by startSession. The next onComplete consumes it: it clears the flag, dispatches a
     * cancel bundle and skips all other handling of that answer.
     */
    public static boolean refreshPending = false;

    /**
     * Kind given to the last sendIdentityRequest call, -1 before any. When state is 3, identity
     * failures reset the current account to provider template 0.
     */
    public short state = -1;

    /**
     * FIFO of five-element arrays {sessionId, server, userId, accountType, signature}. addPending
     * appends to it and startSession(null, ...) takes from the front.
     */
    public Vector pendingRequests = new Vector();

    public InboxController(MailAppController appController) {
        host = appController;
    }

    /**
     * Dispatches the cancel bundle through the host.
     */
    public final void showHome() {
        host.dispatch(EngineBase.buildCancel());
    }

    /**
     * With stop true, it only stops the session, and only when requeue is also true. With stop
     * false, it stops any session, then terminates the midlet when requeue is true or suspends it
     * otherwise. For example, (false, false) stops the session and suspends.
     */
    public final void closeAndRestart(boolean requeue, boolean stop) {
        if (stop) {
            if (requeue && request != null) {
                request.stop(true, true);
            }
            return;
        }
        if (request != null) {
            request.stop(true, true);
        }
        if (requeue) {
            ((MobileClient) MobileClient.midlet).terminate();
            return;
        }
        ((MobileClient) MobileClient.midlet).suspend();
    }

    /** Cancel the running request. */
    public final void cancelRequest() {
        if (request != null) {
            request.stop(false, false);
        }
    }

    /**
     * Keeps an account record that is stored once its verification succeeds.
     */
    public final void setRecord(String[] record, int accountIndex) {
        // The record is kept as given, and saveRecord reads entries up to index 20, so it needs at
        // least 21 entries. An index of -1 makes saveRecord create a new account slot.
        savedRecord = record;
        savedIndex = accountIndex;
    }

    /**
     * Stores the kept account record when {@code setCurrent} is true and
     * forgets it in any case.
     *
     * @return index of the stored account, or -1
     */
    public final int saveRecord(boolean setCurrent) {
        // Stays -1 when nothing is stored, including when setCurrent is false or no record is
        // kept.
        int idx = -1;
        if (setCurrent && savedRecord != null) {
            if (request != null) {
                // Copies the record's email (field 9) and name (field 12) onto the live session
                // before storing. Empty values are skipped so the session keeps what it had.
                if (!TextUtil.isEmpty(savedRecord[9])) {
                    request.userEmail = savedRecord[9];
                }
                if (!TextUtil.isEmpty(savedRecord[12])) {
                    request.userName = savedRecord[12];
                }
            }
            // Field 0 is parsed as the account type, with -1 when it is not a number. Fields 4 to
            // 6 go in as given and field 7 becomes true only for "1". savedIndex picks the slot,
            // and the returned index is used by the property writes below.
            idx = EmailAccounts.createAccount(
                    EmailAccounts.parseIntOr(savedRecord[0], -1),
                    savedRecord[4],
                    savedRecord[5],
                    savedRecord[6],
                    savedRecord[7].equals("1"),
                    savedRecord[9],
                    savedRecord[12],
                    savedIndex,
                    savedRecord[10],
                    savedRecord[19],
                    savedRecord[20]);
            // Fields 15, 16, 17 and 14 are copied after creation. Only the final write passes true
            // as its last argument, so the batch ends with that call.
            EmailAccounts.setAccountProperty(idx, 15, savedRecord[15], false);
            EmailAccounts.setAccountProperty(idx, 16, savedRecord[16], false);
            EmailAccounts.setAccountProperty(idx, 17, savedRecord[17], false);
            EmailAccounts.setAccountProperty(idx, 14, savedRecord[14], false);
            // Field 18 records whether the session is secure: "1" or "0", or "0" when no session
            // exists.
            EmailAccounts.setAccountProperty(idx, 18,
                    request == null ? "0" : (request.secure ? "1" : "0"), true);
        }
        // Cleared in every case, so saveRecord(false) is how callers throw away a record that
        // failed verification.
        savedRecord = null;
        savedIndex = -1;
        return idx;
    }

    /**
     * Starts a session for a stored account (or the kept record) and logs in,
     * or first requests the identity when {@code flag} asks for it on
     * account types 0 and 4.
     */
    public final void openAccount(int accountIndex, String viewEntry,
            String headingViewEntry, boolean flag,
            boolean isAutoConfig, String flowType) {
        String[] record;
        // Falls back to the kept record when the index has no stored configuration. This lets a
        // record being verified log in before it is stored.
        if ((record = EmailAccounts.getAccountConfig(accountIndex)) == null) {
            record = savedRecord;
        }
        if (record == null) {
            // Neither a stored configuration nor a kept record exists; an error form is shown and
            // no session is made.
            showError(LocaleStrings.get(1010), false);
            return;
        }
        // Field 0 must be a decimal number, otherwise parseInt throws out of this method.
        int accountType = Integer.parseInt(record[0]);
        String signature = buildSignature(record);
        pendingTitle = viewEntry;
        String title = viewEntry;
        String server = record[2];
        String userId = record[8];
        String userEmail = record[9];
        String userName = record[12];
        String appName = record[15];
        String clientId = EmailAccounts.clientId;
        boolean registered = EmailAccounts.isAuthenticated(accountIndex);
        // The session id is the MD5 of the signature followed by the type text. For example,
        // signature "abc" with type "0" hashes "abc0".
        String digest = EmailAccounts.md5(
                new StringBuffer().append(signature).append(record[0]).toString());
        // When the digest differs from field 10 (empty counts as ""), it is written back. It goes
        // into the kept record while one is being verified, otherwise into the stored account.
        if (digest.compareTo(TextUtil.isEmpty(record[10]) ? "" : record[10]) != 0) {
            if (savedRecord == null) {
                EmailAccounts.setAccountProperty(accountIndex, 10, digest, true);
            } else {
                savedRecord[10] = digest;
            }
        }
        // Replaces any earlier session. This controller is passed as listener and handler, and
        // `registered` comes from the stored account's authentication state.
        request = new AppContext(server, digest, (short) accountType, userId, signature, userName, userEmail,
                title, clientId, appName, (short) 3, 2, this, host, this, registered, flowType,
                MobileClient.resources);
        // Reads as (type is neither 0 nor 4) or !flag. For example, type 4 with flag true goes to
        // the identity request, and type 4 with flag false logs in at once.
        if (accountType != 0 && accountType != 4 || !flag) {
            connectAccount(headingViewEntry, accountType);
            return;
        }
        // Kind 3 asks for the subscriber id; isAutoConfig decides whether a session entry is
        // added. Field 11 of the current account is then reset to "0".
        sendIdentityRequest((short) 3, (short) accountType, isAutoConfig);
        EmailAccounts.setAccountProperty(EmailAccounts.getCurrentAccountIndex(), 11, "0", true);
    }

    /** Items of the last message for status 4103 or 20488, else null. */
    private Object[] findStoredItems() {
        // Stays null when the host holds no last message.
        Object[] items = null;
        if (host.lastMessage != null) {
            int index = -1;
            // Slot 0 of the last message is a Short status. For status 4103 the follow-up items
            // sit in slot 6, and for 20488 in slot 5.
            if (((Short) host.lastMessage[0]).shortValue() == 4103) {
                index = 6;
            } else if (((Short) host.lastMessage[0]).shortValue() == 20488) {
                index = 5;
            }
            // Any other status yields null, so callers fall back to a default bundle.
            if (index == -1) {
                return null;
            }
            items = (Object[]) host.lastMessage[index];
        }
        return items;
    }

    /** Whether the last message carries the given status. */
    private boolean hasStatus(short status) {
        // With no last message, no status matches.
        if (host.lastMessage == null) {
            return false;
        }
        if (((Short) host.lastMessage[0]).shortValue() == status) {
            return true;
        }
        return false;
    }

    public final void showError(String message, boolean useDefault) {
        // The running request is stopped before the error is shown.
        cancelRequest();
        Object[] items = findStoredItems();
        // useDefault forces the cancel bundle as the follow-up, even when the last message stored
        // items.
        if (useDefault || items == null) {
            items = EngineBase.buildCancel();
        }
        MenuScreen form = ScreenFactory.createFormWithArgs(1114674, message, host, items);
        host.setDisplayable(form);
    }

    /** Sends the login request with the folder list and the inbox page. */
    public final void connectAccount(String title, int accountType) {
        // Builds the login batch in this order: firm profile query, optional subscriber profile
        // query, optional profile update, account query, then the first inbox page. Each command
        // takes the next command id from the session.
        Vector commands = new Vector(3);
        SyncCommand firmCommand;
        (firmCommand = SyncCommand.createGetProfile(null, request.nextCmdId())).data.applySetting((short) 300, false, 1,
                null);
        commands.addElement(firmCommand);
        String[] account = EmailAccounts.getAccountConfig(EmailAccounts.getCurrentAccountIndex());
        // The subscriber query is added only when the current account is not authenticated and has
        // no field 20 yet, or when no configuration exists. Field 20 needs at least 21 entries,
        // and a login answer fills it with the email.
        if (!EmailAccounts.isAuthenticated(EmailAccounts.getCurrentAccountIndex())
                && (account == null || account[20].length() == 0)) {
            SyncCommand subscriberCommand;
            (subscriberCommand = SyncCommand.createGetProfile(null, request.nextCmdId())).data.applySetting((short) 300,
                    false, 3, null);
            commands.addElement(subscriberCommand);
        }
        // Bit 0 of the account type flags asks for a profile update carrying the first accepted
        // value. The LOGIN branch of onComplete clears that bit again.
        if (EmailAccounts.hasFlagBit(accountType, 0)) {
            SyncCommand settingsRequest;
            (settingsRequest = SyncCommand.createUpdateProfile(null, request.nextCmdId(), 0)).data.acceptedValues[0] =
                    SettingsTable.ACCEPTED[0];
            commands.addElement(settingsRequest);
        }
        SyncCommand foldersCommand;
        (foldersCommand = SyncCommand.createGetAccount(null, request.nextCmdId())).data.applySetting((short) 3, false, 0,
                null);
        foldersCommand.data.applySetting((short) 0, false, 0, null);
        commands.addElement(foldersCommand);
        // Field 11 of the current account is reset to "0" before the batch goes out.
        EmailAccounts.setAccountProperty(EmailAccounts.getCurrentAccountIndex(), 11, "0", true);
        // The inbox page is requested with full bodies, start -1 and the reset flag set.
        commands.addElement(buildMessageItem(true, -1, "Inbox", "", "", "", true));
        host.openAddress(title, -1);
        SyncCommand[] array = new SyncCommand[commands.size()];
        commands.copyInto(array);
        // LOGIN tags the answer; onComplete's LOGIN branch reads the profile, folder and message
        // results in it.
        request.send(array, request, AppContext.LOGIN, host);
    }

    /**
     * Starts a session from the given values, or from the oldest queued one
     * when {@code sessionId} is null.
     */
    public final void startSession(String sessionId, String server, String userId, int accountType,
            boolean manual, boolean registered, String signature) {
        // Stays true when the caller passed the session values; it decides below whether the
        // values are queued.
        boolean fromArguments = true;
        if (sessionId == null) {
            fromArguments = false;
            // With no queued values and no sessionId, it returns without touching the session.
            if (pendingRequests.size() == 0) {
                return;
            }
            String[] pending;
            // Takes the oldest queued entry and removes it, so each queued session is started at
            // most once this way.
            sessionId = (pending = (String[]) pendingRequests.firstElement())[0];
            server = pending[1];
            userId = pending[2];
            // accountType comes back from its decimal text form stored by addPending.
            accountType = Integer.parseInt(pending[3]);
            signature = pending[4];
            pendingRequests.removeElementAt(0);
        }
        // The next answer received by onComplete is consumed by the refresh path only.
        refreshPending = true;
        request = new AppContext(server, sessionId, (short) accountType, userId, signature, "", "", "",
                EmailAccounts.clientId, "", (short) 3, 2, this, host, this, registered, null,
                MobileClient.resources);
        // Sessions passed as arguments with both a signature and an id are queued again, so a
        // later startSession(null, ...) can replay them, and post(9) is used. Otherwise a
        // notification setting is sent.
        if (fromArguments && !TextUtil.isEmpty(signature) && !TextUtil.isEmpty(sessionId)) {
            addPending(sessionId, server, userId, Integer.toString(accountType), signature);
            host.openAddressWithMode(LocaleStrings.get(80), -1, true);
            request.post(9, new String[]{""});
            return;
        }
        host.openAddress(manual ? LocaleStrings.get(79) : LocaleStrings.get(80), -1);
        // Kind 1 is tagged NOTIFY_OFF, but refreshPending makes onComplete dispatch a cancel
        // instead of reading it.
        setNotifications(null, null, null, false, 1);
    }

    /** Requests the available upgrade; a fresh session is made when {@code runMidlet} is true. */
    public final void startUpgrade(boolean runMidlet) {
        short accountType;
        // Uses the provider template of the first account type; its entry 1 is the server address.
        String[] provider = EmailAccounts.getProviderTemplate(accountType = EmailAccounts.getFirstAccountType());
        Date now;
        // The cast to int keeps only the low 32 bits of the millisecond time, so the signature can
        // be negative. For example, 4294967297 ms gives "1".
        String sessionSignature = Integer.toString((int) (now = new Date(System.currentTimeMillis())).getTime());
        // With runMidlet false the current session is reused, so `request` must already exist.
        if (runMidlet) {
            try {
                request = new AppContext(
                        provider[1],
                        sessionSignature,
                        accountType,
                        "15550100199",
                        null,
                        "",
                        "account@mail.example",
                        null,
                        TextUtil.getAppPropertyOr("EmailClientID", EmailAccounts.clientId),
                        "",
                        (short) 3,
                        2,
                        this,
                        this.host,
                        this,
                        false,
                        null,
                        MobileClient.resources);
            } catch (Exception ex) {
                new StringBuffer().append("Exception caught creating upgrade request").append(ex.toString())
                        .toString();
            }
        }
        SyncCommand upgradeCommand = SyncCommand.createGetUpgrade(null, request.nextCmdId());
        String title = LocaleStrings.get(42);
        SyncCommand[] commands;
        (commands = new SyncCommand[1])[0] = upgradeCommand;
        Short purpose = AppContext.UPGRADE;
        // Tells the UPGRADE branch of onComplete whether the check was asked for by the user. A
        // manual check that finds no upgrade shows a form; otherwise the host navigates back.
        request.manualUpgrade = runMidlet;
        this.host.openAddress(title, -1);
        request.send(commands, request, purpose, this.host);
    }

    /**
     * Requests the firm id (kind 0), the subscriber id (kind 2) or the
     * subscriber id with an optional session entry (kind 3).
     */
    public final void sendIdentityRequest(short kind, short accountType, boolean withSession) {
        // Set before sending so failure handling in onComplete can tell a kind 3 request apart.
        state = kind;
        // Only kind 0 builds a fresh session from the provider template; kinds 2 and 3 reuse
        // `request`, which must exist.
        if (kind == 0) {
            short type = accountType;
            String[] provider = EmailAccounts.getProviderTemplate(accountType);
            Date now;
            // The int cast keeps the low 32 bits of the current time, as in startUpgrade.
            String sessionSignature = Integer.toString((int) (now = new Date(System.currentTimeMillis())).getTime());
            request = new AppContext(provider[1], sessionSignature, type, "15550100199", null, "",
                    "account@mail.example", null, TextUtil.getAppPropertyOr("EmailClientID", EmailAccounts.clientId),
                    "", (short) 3, 2, this, host, this, false, null, MobileClient.resources);
        }
        String title = LocaleStrings.get(88);
        SyncCommand[] commands = null;
        Short purpose = null;
        if (kind == 0) {
            SyncCommand firmCommand;
            (firmCommand = SyncCommand.createGetProfile(null, request.nextCmdId())).data.applySetting((short) 300, false, 0,
                    null);
            // The firm id title depends on whether an upgrade check or verification is running.
            if (!verifying && !request.manualUpgrade) {
                title = LocaleStrings.get(21);
            } else {
                title = LocaleStrings.get(42);
            }
            (commands = new SyncCommand[1])[0] = firmCommand;
            purpose = AppContext.IDENTITY;
        } else if (kind == 2) {
            SyncCommand subscriberCommand;
            (subscriberCommand = SyncCommand.createGetProfile(null, request.nextCmdId())).data.applySetting((short) 300,
                    false, 1, null);
            title = LocaleStrings.get(40);
            (commands = new SyncCommand[1])[0] = subscriberCommand;
            purpose = AppContext.IDENTITY;
        } else if (kind == 3) {
            SyncCommand subscriberCommand;
            (subscriberCommand = SyncCommand.createGetProfile(null, request.nextCmdId())).data.applySetting((short) 300,
                    false, 3, null);
            title = LocaleStrings.get(39);
            SyncCommand sessionCommand = null;
            boolean wantSession;
            // The session entry is added only when withSession is true and provider template entry
            // 4 is "1".
            if (wantSession = withSession && EmailAccounts.getProviderTemplate(accountType)[4].equals("1")) {
                (sessionCommand = SyncCommand.createSetProfileEntry(null, request.nextCmdId(), "", "", "", false, 0))
                        .data.optionValues[0] = SettingsTable.OPTIONS[0];
            }
            (commands = new SyncCommand[sessionCommand != null ? 2 : 1])[0] = subscriberCommand;
            if (commands.length > 1) {
                commands[1] = sessionCommand;
            }
            // IDENTITY_SESSION makes a 401 answer show an error directly in onComplete instead of
            // the generic form.
            purpose = sessionCommand != null ? AppContext.IDENTITY_SESSION : AppContext.IDENTITY;
        }
        if (!verifying && !request.manualUpgrade) {
            host.openAddress(title, -1);
        } else {
            host.openAddress(title, -1);
        }
        request.send(commands, request, purpose, host);
    }

    /** Sends a notification setting; kind 0 switches notifications on. */
    public final void setNotifications(String address, String value, String extra,
            boolean enabled, int kind) {
        SyncCommand settingCommand;
        (settingCommand = SyncCommand.createSetProfileEntry(null, request.nextCmdId(), address, value, extra, enabled,
                kind)).data.optionValues[0] = SettingsTable.OPTIONS[kind];
        Short purpose = AppContext.NOTIFY_OFF;
        // Kind 0 is tagged NOTIFY_ON and every other kind NOTIFY_OFF. onComplete then stores "all"
        // or "off" in field 19.
        if (kind == 0) {
            purpose = AppContext.NOTIFY_ON;
        }
        request.send(new SyncCommand[]{settingCommand}, request, purpose, host);
    }

    /** Stores a draft message in the request's draft folder. */
    public final void updateMailbox(String messageId, String[] to, String subject, String body, String[] cc,
            String[] bcc, int draftType, String[] original, String[] originalTo, String[] originalCc) {
        ItemKind existing;
        // Without a draft folder nothing is stored and nothing is posted.
        if ((existing = request.draftFolder) == null) {
            return;
        }
        if (TextUtil.isEmpty(messageId)) {
            // An empty id is replaced by a new one from the session, so the same draft can later
            // be found and overwritten by this id.
            messageId = request.newMessageId();
        }
        MessageCache cache;
        if ((cache = existing.messages) == null) {
            return;
        }
        // Attaches the cache to the folder first when the folder is not loaded yet.
        if (!existing.loaded) {
            existing.attach(cache);
        }
        // New drafts go at the end of the cache. A known id overwrites its own slot, and when
        // reserve refuses the slot the draft is dropped silently.
        int recordIndex = cache.count;
        int foundIndex;
        if ((foundIndex = cache.indexOf(messageId)) > -1) {
            recordIndex = foundIndex;
        } else if (!cache.reserve(recordIndex, messageId)) {
            return;
        }
        // Every parallel array is written at the same index. to, cc and bcc must be non-null
        // because their lengths are read.
        cache.ids[recordIndex] = messageId;
        cache.uids[recordIndex] = "";
        cache.subjects[recordIndex] = subject;
        cache.fromAddresses[recordIndex] = "";
        cache.fromNames[recordIndex] = "";
        cache.replyToAddresses[recordIndex] = "";
        cache.replyToNames[recordIndex] = "";
        cache.toAddresses[recordIndex] = EmailAccounts.toVector(to);
        cache.toNames[recordIndex] = new Vector();
        cache.toTruncated[recordIndex] = false;
        // The count is the array length; for example, two recipients give 2.
        cache.toCounts[recordIndex] = to.length;
        cache.ccAddresses[recordIndex] = EmailAccounts.toVector(cc);
        cache.ccNames[recordIndex] = new Vector();
        cache.ccTruncated[recordIndex] = false;
        cache.ccCounts[recordIndex] = cc.length;
        cache.bcc[recordIndex] = EmailAccounts.toVector(bcc);
        cache.bccAddresses[recordIndex] = new Vector();
        cache.dates[recordIndex] = EmailAccounts.getCurrentDateString();
        cache.deleted[recordIndex] = false;
        cache.flagged[recordIndex] = false;
        cache.answered[recordIndex] = false;
        cache.seen[recordIndex] = false;
        cache.sizes[recordIndex] = 0;
        cache.attachmentsLoaded[recordIndex] = false;
        cache.draftTypes[recordIndex] = draftType;
        // Original-message data is used only with exactly five entries: id, uid, subject, from and
        // date. Any other array blanks all original fields.
        if (original != null && original.length == 5) {
            cache.originalIds[recordIndex] = original[0];
            cache.originalUids[recordIndex] = original[1];
            cache.originalSubjects[recordIndex] = original[2];
            cache.originalFroms[recordIndex] = original[3];
            cache.originalDates[recordIndex] = original[4];
            cache.originalTo[recordIndex] = EmailAccounts.toVector(originalTo);
            cache.originalCc[recordIndex] = EmailAccounts.toVector(originalCc);
        } else {
            cache.originalIds[recordIndex] = "";
            cache.originalUids[recordIndex] = "";
            cache.originalSubjects[recordIndex] = "";
            cache.originalFroms[recordIndex] = "";
            cache.originalDates[recordIndex] = "";
            cache.originalTo[recordIndex] = new Vector(0);
            cache.originalCc[recordIndex] = new Vector(0);
        }
        cache.previews[recordIndex] = null;
        // The count grows only for a new slot and only after all arrays are filled, so readers
        // never see a half-written record.
        if (foundIndex <= -1) {
            cache.count++;
        }
        // The body length is stored as the size, and post(0) hands the id on after the body is
        // stored.
        cache.setContent(messageId, body.length(), 0, "", false, 0, body, true, false);
        request.post(0, new String[]{messageId});
    }

    /** Stores the key that is handled once the next send completes. */
    public final void setPendingText(String key) {
        // Empty keys are ignored, so an earlier key stays. onComplete clears the key when a send
        // answer arrives; a non-empty key there leads to saveAttachments instead of the
        // confirmation form.
        if (!TextUtil.isEmpty(key)) {
            request.pendingKey = key;
        }
    }

    public final void sendNotice(String[] to, String subject, String body, String[] cc, String[] bcc) {
        // The sender name falls back to the account name when the session has no user name. The to
        // list is passed in two argument positions.
        SyncCommand credentialCommand = SyncCommand.createSend(null, request.nextCmdId(), "", "", "", "",
                subject, TextUtil.isEmpty(request.userName) ? request.accountName : request.userName,
                request.userEmail, to, to, cc, bcc, EmailAccounts.getCurrentDateString(), body);
        // The FORWARD tag makes onComplete read result key 5.
        request.send(new SyncCommand[]{credentialCommand}, request, AppContext.FORWARD, host);
    }

    public final void sendMailMessage(String[] to, String[] cc, String[] bcc, String subject, String body,
            String originalId, String originalUid, String[] attachmentNames, String[] attachmentIds,
            String unused) {
        // The original message id and uid link the new mail to the message it answers. The
        // attachment names and ids travel with it, and the result is read under key 0.
        SyncCommand credentialCommand = SyncCommand.createSendMail(null, request.nextCmdId(), originalId,
                originalUid, "", "", subject,
                TextUtil.isEmpty(request.userName) ? request.accountName : request.userName,
                request.userEmail, null, to, cc, bcc, EmailAccounts.getCurrentDateString(), body,
                attachmentNames, attachmentIds);
        request.send(new SyncCommand[]{credentialCommand}, request, AppContext.SEND_MAIL, host);
    }

    public final void sendFolder(String[] to, String[] cc, String[] bcc, String subject, String body,
            String originalId, String originalUid) {
        // Builds a reply to the given original message; the answer is tagged REPLY and read under
        // key 4.
        SyncCommand credentialCommand = SyncCommand.createReply(null, request.nextCmdId(), originalId,
                originalUid, "", "", subject,
                TextUtil.isEmpty(request.userName) ? request.accountName : request.userName,
                request.userEmail, null, to, cc, bcc, EmailAccounts.getCurrentDateString(), body);
        request.send(new SyncCommand[]{credentialCommand}, request, AppContext.REPLY, host);
    }

    public final void sendDraft(String[] to, String[] cc, String[] bcc, String subject, String body,
            String originalId, String originalUid) {
        // Builds a reply-all to the given original message; the answer is tagged REPLY_ALL and
        // read under key 12.
        SyncCommand credentialCommand = SyncCommand.createReplyAll(null, request.nextCmdId(), originalId,
                originalUid, "", "", subject,
                TextUtil.isEmpty(request.userName) ? request.accountName : request.userName,
                request.userEmail, null, to, cc, bcc, EmailAccounts.getCurrentDateString(), body);
        request.send(new SyncCommand[]{credentialCommand}, request, AppContext.REPLY_ALL, host);
    }

    /** Deletes messages and reloads the visible list. */
    public final void sendMessages(String folderName, String[] ids, String folderId, String[] uids,
            MessageCache view) {
        int len = ids.length;
        int count;
        // Ids and uids are paired up to the shorter length, with one extra slot for the list
        // command. For example, 3 ids and 2 uids give 2 deletes and an array of 3.
        SyncCommand[] commands = new SyncCommand[(count = uids.length < len ? uids.length : len) + 1];
        for (int i = 0; i < count; i++) {
            commands[i] = SyncCommand.createDelete(null, request.nextCmdId(), folderName, ids[i], folderId,
                    uids[i]);
        }
        // When every row of the view is deleted, a top-level view has its load state reset, and a
        // sub-view is replaced by its parent, which reloads. Any other case reloads the current
        // view.
        boolean isRemovingAll = count == view.count;
        if (!view.searchMode && isRemovingAll && view.parent == null) {
            view.setLoadState(false, true);
        } else if (!view.searchMode && isRemovingAll && view.parent != null) {
            (view = view.parent).reload();
        } else {
            view.reload();
        }
        // The list command uses the filter of the view chosen above, which can be the parent. Full
        // bodies are requested unless the view shows unread messages only.
        commands[count] = buildMessageItem(!view.unreadOnly, 0, folderName, folderId, view.filterStart,
                view.filterEnd, false);
        // Unlike the other senders, this controller is passed as the listener here.
        request.send(commands, this, AppContext.DELETE, host);
    }

    /** Marks messages as seen or unseen. */
    public final void showFlagChoice(String folderName, String folderId, short[] positions, boolean seen) {
        // One seen value applies to all given positions.
        SyncCommand credentialCommand = SyncCommand.createMarkSeen(null, request.nextCmdId(), folderName, folderId,
                "", "", positions, new boolean[]{seen});
        request.send(new SyncCommand[]{credentialCommand}, request,
                seen ? AppContext.MARK_SEEN : AppContext.MARK_UNSEEN, host);
    }

    /**
     * Fetches a message, leaving out the given attachment indexes.
     *
     * @return true when a cached copy was shown instead
     */
    public final boolean moveMessage(int start, int length, ItemKind folder, String messageId, String uid,
            String part, Vector skippedAttachments, String title, boolean useCache, MessageCache view) {
        // When a cached copy is shown, no request is sent.
        if (useCache && request.showCachedMessage(folder, uid)) {
            return true;
        }
        SyncCommand credentialCommand = SyncCommand.createGetMessages(null, request.nextCmdId(), folder.name, uid,
                messageId, part);
        // Setting 205 is added first, then one setting per skipped attachment index offset by 100.
        // For example, index 2 becomes setting 102.
        if (skippedAttachments != null && skippedAttachments.size() > 0) {
            credentialCommand.data.applySetting((short) 205, false, -1, "");
            for (int i = 0; i < skippedAttachments.size(); i++) {
                credentialCommand.data.applySetting(
                        (short) (((Integer) skippedAttachments.elementAt(i)).intValue() + 100), true, -1, "");
            }
        }
        // Settings 109 and 110 carry the start and length of the content window.
        credentialCommand.data.applySetting((short) 109, false, start, "");
        credentialCommand.data.applySetting((short) 110, false, length, "");
        request.send(new SyncCommand[]{credentialCommand}, request, AppContext.FETCH, host);
        return false;
    }

    public final void requestMessageList(boolean fullBody, int start, String folderName, String folderId,
            String filterStart, String filterEnd, String title) {
        SyncCommand listCommand = buildMessageItem(fullBody, start, folderName, folderId, filterStart, filterEnd,
                false);
        // The title screen opens before the list request goes out; the answer is read under key 2.
        host.openAddress(title, -1);
        request.send(new SyncCommand[]{listCommand}, request, AppContext.LIST, host);
    }

    private SyncCommand buildMessageItem(boolean fullBody, int start, String folderName, String folderId,
            String filterStart, String filterEnd, boolean reset) {
        SyncCommand c;
        (c = SyncCommand.createFilterMessage(null, request.nextCmdId(), start, folderName, folderId, filterStart,
                filterEnd, reset)).data.applySetting((short) 205, false, -1, "");
        c.data.applySetting((short) 200, false, 1, "");
        // Setting 201 is 0 for full bodies and 1 otherwise.
        c.data.applySetting((short) 201, false, fullBody ? 0 : 1, "");
        return c;
    }

    /** Handles the response to a request sent by this controller. */
    public final void onComplete(int statusCode, String outText,
            RequestFactory response, Object cookie) {
        SyncResponse resp;
        short responseStatus;
        // Server status 921 is checked before anything else and ends handling with a dialog
        // offering settings or exit.
        if ((resp = (SyncResponse) response) != null && (responseStatus = resp.statusCode) == 921) {
            settingsCommand = new Command(LocaleStrings.get(1082), Command.OK, 1);
            closeCommand = new Command(LocaleStrings.get(52), Command.EXIT, 1);
            MenuScreen alert = ScreenFactory.createDialog(LocaleStrings.get(109), settingsCommand, closeCommand,
                    this, 1114673, true, false, false);
            EngineBase engine;
            // When the global engine is the mail controller, the dialog goes through it; otherwise
            // it goes directly to the display manager.
            if ((engine = MobileClient.engine) instanceof MailAppController) {
                ((MailAppController) engine).setDisplayable(alert);
                return;
            }
            DisplayManager.setScreen(alert);
            return;
        }
        // An answer to a refresh started by startSession only dispatches a cancel.
        if (refreshPending) {
            refreshPending = false;
            host.dispatch(EngineBase.buildCancel());
            return;
        }
        // Status 205 during an upgrade check compares the SwV text in the status DevInf with the
        // version stored as global string 10.
        if (statusCode == 205 && (AppContext.upgradePending || this.request.manualUpgrade)) {
            String statusXml;
            String devInf;
            String version = SyncResponse.getElementText(
                    devInf = SyncResponse.getElementText(statusXml = resp.status, "DevInf"), "SwV");
            String storedVersion;
            // When no version is stored or the versions differ, the answer and cookie are parked
            // on the session and an upgrade request is sent on the current session. retryCommand
            // later replays them through request.onComplete.
            if (TextUtil.isEmpty(storedVersion = EmailAccounts.getGlobalString((short) 10))
                    || !TextUtil.isEmpty(storedVersion) && !storedVersion.equals(version)) {
                this.request.pendingResponse = resp;
                this.request.pendingCookie = cookie;
                startUpgrade(false);
                return;
            }
            // With the same version, the pending flag is cleared and the answer falls through to
            // the purpose branches below.
            AppContext.upgradePending = false;
        } else {
            // Status 405 always starts an upgrade request on the current session.
            if (statusCode == 405) {
                String devInf;
                SyncResponse.getElementText(devInf = SyncResponse.getElementText(resp.headerXml, "Devinf"), "DevID");
                startUpgrade(false);
                return;
            }
            // Any other positive status is handled as an error here; zero or negative statuses go
            // on to the purpose branches.
            if (statusCode > 0) {
                // A 407 with the passcode flag sets bit 2 in field 14 of the current account, or
                // of the kept record when there is no current account. For example, flags "5"
                // become "7". The last message is then dispatched again, paired with a cancel
                // bundle.
                if (statusCode == 407 && resp != null && resp.authPasscode) {
                    int accountIdx;
                    if ((accountIdx = EmailAccounts.getCurrentAccountIndex()) != -1) {
                        String[] account;
                        int flags;
                        if (((flags = EmailAccounts.parseIntOr(
                                (account = EmailAccounts.getAccountConfig(accountIdx))[14], 0)) & 2) == 0) {
                            EmailAccounts.setAccountProperty(accountIdx, 14, String.valueOf(flags | 2), true);
                        }
                    } else if (savedRecord != null) {
                        int flags = EmailAccounts.parseIntOr(savedRecord[14], 0);
                        savedRecord[14] = String.valueOf(flags | 2);
                    }
                    MobileClient.engine.dispatch(EngineBase.buildPair(host.lastMessage, EngineBase.buildCancel()));
                    return;
                }
                boolean wrongCode;
                // Every error except a wrong passcode (401 with the passcode flag) discards the
                // kept record.
                if (!(wrongCode = statusCode == 401 && resp.authPasscode)) {
                    saveRecord(false);
                }
                // Any pending key is cleared so a later send does not act on it.
                if (!TextUtil.isEmpty(this.request.pendingKey)) {
                    this.request.pendingKey = "";
                }
                int configuredAccountIndex = EmailAccounts.getCurrentAccountIndex();
                // A failed kind 3 identity request resets the current account slot from provider
                // template 0, with blank fields and notifications "off".
                if (state == 3 && cookie == AppContext.IDENTITY && configuredAccountIndex >= 0) {
                    EmailAccounts.createAccount(0, EmailAccounts.getProviderTemplate(0)[0], "", "", false, "", "",
                            configuredAccountIndex, "", "off", "");
                }
                // A plain 407 on a provider and account that both have field 7 set to "1" replays
                // the last session. Each command gets fresh credentials built from the account's
                // signature and its stored password (field 6, unscrambled). When the retried
                // session does not hold a SyncCommand array, nothing is shown at all.
                if (statusCode == 407 && configuredAccountIndex >= 0) {
                    String[] acct;
                    ClientSession lastSession;
                    // Provider template entry 7 is looked up by the account's parsed type, with -1
                    // when the type is not a number.
                    if ("1".equals(EmailAccounts.getProviderTemplate(EmailAccounts.parseIntOr(
                            (acct = EmailAccounts.getAccountConfig(configuredAccountIndex))[0], -1))[7])
                            && "1".equals(acct[7])
                            && (lastSession = this.request.connection.currentRequest) != null) {
                        ClientSession retry;
                        if (!((retry = new ClientSession(lastSession)).children instanceof SyncCommand[])) {
                            return;
                        }
                        for (int i = 0; i < ((SyncCommand[]) retry.children).length; i++) {
                            String sig = buildSignature(acct);
                            ((SyncCommand[]) retry.children)[i].setCredentials(sig, EmailAccounts.decryptPassword(acct));
                        }
                        this.request.resend(retry);
                        if (retry.owner != null) {
                            retry.owner.updateStatus(LocaleStrings.get(1093), 10, null, retry.data);
                        }
                        return;
                    }
                    // A 407 that cannot be replayed shows an error with the cancel bundle as
                    // follow-up.
                    showError("Authentication required", true);
                    return;
                }
                // A wrong passcode shows a form whose follow-up repeats the last message, paired
                // with a cancel bundle.
                if (wrongCode) {
                    MenuScreen errForm = ScreenFactory.createFormWithArgs(1114674,
                            "The code you entered is incorrect. Please try again", host,
                            EngineBase.buildPair(host.lastMessage, EngineBase.buildCancel()));
                    host.setDisplayable(errForm);
                    return;
                }
                Object[] items;
                // For 401, a login clears bit 0 of the account flags. Login and identity-session
                // failures, and the case with no current account, show the server text directly;
                // other 401s use int message 274 as the follow-up.
                if (statusCode == 401) {
                    if (cookie == AppContext.LOGIN && EmailAccounts.hasFlagBit(this.request.accountType, 0)) {
                        EmailAccounts.setFlagBit(this.request.accountType, 0, false);
                    }
                    if (cookie == AppContext.LOGIN || cookie == AppContext.IDENTITY_SESSION
                            || EmailAccounts.getCurrentAccountIndex() == -1) {
                        showError(outText, true);
                        return;
                    }
                    items = EngineBase.buildIntMessage(274);
                } else if ((items = findStoredItems()) == null) {
                    items = EngineBase.buildIntMessage(-1);
                } else {
                    cancelRequest();
                }
                MenuScreen alert;
                // Upgrade errors use the form variant without padding.
                if (cookie != null && cookie == AppContext.UPGRADE) {
                    alert = ScreenFactory.createFormNoPad(1114674, outText, host, items);
                } else {
                    alert = ScreenFactory.createFormWithArgs(1114674, outText, host, items);
                }
                host.setDisplayable(alert);
                return;
            }
        }
        // Purposes are compared by reference with the AppContext constants, so the cookie must be
        // one of those exact Short objects.
        Short purpose = (Short) cookie;
        boolean hasAlert = false;
        String alertText;
        // The header alert text is shown after the purpose handling. Branches that return early
        // never show it.
        if (!TextUtil.isEmpty(alertText = parseAlert(resp))) {
            hasAlert = true;
        }
        if (purpose != AppContext.NOTIFY_ON && purpose != AppContext.NOTIFY_OFF) {
            if (purpose == AppContext.LOGIN) {
                // The login result is read under key 1. A failure, 204 or 404 shows message 24
                // when a kept record was being verified (and discards it), otherwise message 25.
                short resultCode = resp.getItemCode((short) 1);
                boolean hasError = resp.isFailure(resultCode);
                if (EmailAccounts.hasFlagBit(this.request.accountType, 0)) {
                    EmailAccounts.setFlagBit(this.request.accountType, 0, false);
                }
                if (hasError || resultCode == 204 || resultCode == 404) {
                    if (savedRecord != null) {
                        saveRecord(false);
                        showError(LocaleStrings.get(24), false);
                    } else {
                        showError(LocaleStrings.get(25), false);
                    }
                    EmailAccounts.flushGlobalConfig();
                    return;
                }
                // Email, name and notification status come from the profile entries. The email is
                // written to both fields 9 and 20, and only found values are written.
                String email = findProfileEntry(resp, "user", "email");
                String name = findProfileEntry(resp, "user", "name");
                String notification = findProfileEntry(resp, "notification", "status");
                if (savedRecord != null) {
                    if (email != null) {
                        savedRecord[20] = email;
                        savedRecord[9] = email;
                    }
                    if (name != null) {
                        savedRecord[12] = name;
                    }
                    if (notification != null) {
                        savedRecord[19] = notification;
                    }
                } else {
                    int accountIdx;
                    EmailAccounts.getAccountConfig(accountIdx = EmailAccounts.getCurrentAccountIndex());
                    if (email != null) {
                        // Only the last write of each group passes true as its last argument.
                        EmailAccounts.setAccountProperty(accountIdx, 20, email, false);
                        EmailAccounts.setAccountProperty(accountIdx, 9, email, true);
                    }
                    if (name != null) {
                        EmailAccounts.setAccountProperty(accountIdx, 12, name, true);
                    }
                    if (notification != null) {
                        EmailAccounts.setAccountProperty(accountIdx, 19, notification, true);
                    }
                }
                MailboxList mailboxes;
                // Folders are parsed from the results whose CmdRef matches the name of item 1.
                // Having none discards the record and shows message 26.
                if ((mailboxes = parseMailboxes(resp, resp.getItemName((short) 1))) == null) {
                    saveRecord(false);
                    showError(LocaleStrings.get(26), false);
                    EmailAccounts.flushGlobalConfig();
                    return;
                }
                this.request.mailboxes = mailboxes;
                ItemKind drafts;
                // The session's draft folder is carried into the new list, and the list is marked
                // modified.
                if ((drafts = this.request.draftFolder) != null) {
                    mailboxes.addItem(drafts);
                    mailboxes.modified = true;
                }
                boolean listFailed;
                // The inbox page result is read under key 2; a failure shows message 27.
                if (listFailed = resp.isFailure(resp.getItemCode((short) 2))) {
                    saveRecord(false);
                    showError(LocaleStrings.get(27), false);
                    EmailAccounts.flushGlobalConfig();
                    return;
                }
                // The current folder is emptied before the inbox page is parsed into it.
                this.request.mailboxes.currentItem().messages.clear();
                Vector loaded = parseMessages(this.request.mailboxes, resp, false, resp.getItemName((short) 2));
                // For a kept record, the app name and version go into fields 15 and 16, the record
                // is stored and becomes current. After that, a failed message parse still shows
                // message 26.
                if (savedRecord != null) {
                    savedRecord[15] = new String(this.request.appName);
                    savedRecord[16] = String.valueOf(this.request.appVersion);
                    int accountIdx;
                    if ((accountIdx = saveRecord(true)) >= 0) {
                        EmailAccounts.setCurrentAccountIndex(accountIdx);
                    }
                    if (loaded == null) {
                        showError(LocaleStrings.get(26), false);
                        EmailAccounts.flushGlobalConfig();
                        return;
                    }
                }
                // After a 4103 message, the bundle in its slot 5 is dispatched; otherwise an empty
                // text message is dispatched.
                if (hasStatus((short) 4103)) {
                    MobileClient.engine.dispatch((Object[]) host.lastMessage[5]);
                } else {
                    MobileClient.engine.dispatch(EngineBase.buildTextMessage(null));
                }
                EmailAccounts.flushGlobalConfig();
            } else if (purpose == AppContext.LIST) {
                // The list result is read under key 2. A failure or 404 shows message 27 with no
                // follow-up.
                short resultCode = resp.getItemCode((short) 2);
                boolean hasError;
                if ((hasError = resp.isFailure(resultCode)) || resultCode == 404) {
                    MenuScreen form = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(27), host, null);
                    host.setDisplayable(form);
                    return;
                }
                // 204 means an empty folder: it is marked loaded and an empty text message is
                // dispatched.
                if (resultCode == 204) {
                    this.request.mailboxes.currentItem().messages.setLoadState(true, false);
                    MobileClient.engine.dispatch(EngineBase.buildTextMessage(null));
                    return;
                }
                // 508 resets the load state and dispatches message 1078.
                if (resultCode == 508) {
                    this.request.mailboxes.currentItem().messages.setLoadState(false, true);
                    MobileClient.engine.dispatch(EngineBase.buildTextMessage(LocaleStrings.get(1078)));
                    return;
                }
                MailboxList mailboxes;
                ItemKind folder;
                boolean refreshing;
                // A refreshing folder clears its flag, moves back to index 0 (for example,
                // move(-3) from index 3), resets and clears that first folder, jumps to its newest
                // page and parses into it.
                if (refreshing = (folder = (mailboxes = this.request.mailboxes).currentItem()).refreshing) {
                    folder.refreshing = false;
                    mailboxes.move(-mailboxes.currentIndex());
                    ItemKind current;
                    (current = mailboxes.currentItem()).messages.setLoadState(false, true);
                    current.messages.clear();
                    current.messages.toNewest();
                    parseMessages(mailboxes, resp, false, resp.getItemName((short) 2));
                } else {
                    folder.messages.clear();
                    parseMessages(mailboxes, resp, false, resp.getItemName((short) 2));
                }
                // After a refresh, field 11 of the current account is reset to "0".
                if (refreshing) {
                    EmailAccounts.setAccountProperty(EmailAccounts.getCurrentAccountIndex(), 11, "0", true);
                }
                MobileClient.engine.dispatch(EngineBase.buildTextMessage(null));
            } else if (purpose == AppContext.FETCH) {
                // The fetch result is read under key 3. A failure, 404, 424 or 204 shows message
                // 28.
                short resultCode = resp.getItemCode((short) 3);
                boolean hasError;
                if ((hasError = resp.isFailure(resultCode)) || resultCode == 404 || resultCode == 424) {
                    MenuScreen form = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(28), host, null);
                    host.setDisplayable(form);
                    return;
                }
                if (resultCode == 204) {
                    MenuScreen form = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(28), host, null);
                    host.setDisplayable(form);
                    return;
                }
                Vector loaded;
                // When at least one message content was read, an empty text packet is dispatched.
                // If the first message's content is still incomplete, openMessages continues
                // loading it.
                if ((loaded = parseMessages(this.request.mailboxes, resp, true, resp.getItemName((short) 3))) != null
                        && loaded.size() > 0) {
                    MobileClient.engine.dispatch(EngineBase.buildPacket((short) 0,
                            EngineBase.buildTextMessage(null)));
                    MessageCache messages;
                    if ((messages = this.request.mailboxes.currentItem().messages) != null
                            && !messages.get((String) loaded.elementAt(0)).complete) {
                        this.request.openMessages(this.request.mailboxes.currentItem(), loaded);
                    }
                } else {
                    // No message content in the answer shows message 29.
                    MenuScreen form = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(29), host, null);
                    host.setDisplayable(form);
                }
            } else if (purpose != AppContext.FORWARD && purpose != AppContext.REPLY
                    && purpose != AppContext.REPLY_ALL && purpose != AppContext.SEND_MAIL
                    && purpose != AppContext.MARK_UNSEEN && purpose != AppContext.MARK_SEEN) {
                // Send and mark purposes go to the final else branch; here only DELETE, UPGRADE
                // and the identity purposes are handled, and any other purpose falls through
                // without action.
                if (purpose == AppContext.DELETE) {
                    // The delete result is read under key 6. On success the current folder is
                    // emptied and refilled from the list command's results under key 2.
                    short resultCode = resp.getItemCode((short) 6);
                    boolean hasError;
                    // Status 211 is treated as a failure for delete, even though isFailure does not
                    // report it as one.
                    if (!(hasError = resp.isFailure(resultCode)) && resultCode != 211) {
                        this.request.mailboxes.currentItem().messages.clear();
                        parseMessages(this.request.mailboxes, resp, false, resp.getItemName((short) 2));
                        MobileClient.engine.dispatch(EngineBase.buildTextMessage(null));
                        return;
                    }
                    MenuScreen form = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(32), host, null);
                    host.setDisplayable(form);
                    return;
                }
                if (purpose == AppContext.UPGRADE) {
                    // A pending verification is ended with a cancel before the upgrade answer is
                    // read.
                    if (verifying) {
                        verifying = false;
                        host.dispatch(EngineBase.buildCancel());
                    }
                    // The upgrade result is read under key 16.
                    short resultCode = resp.getItemCode((short) 16);
                    boolean hasError;
                    // Statuses 205 and 405 are accepted even when isFailure flags them. The element
                    // Status inside Upgrade selects the dialog: 205 offers the upgrade with a
                    // version that gets remembered, 405 offers a link with Back, and anything else
                    // means no upgrade is available.
                    if (!(hasError = resp.isFailure(resultCode)) && resultCode != 211 || resultCode == 205
                            || resultCode == 405) {
                        String upgrade;
                        String text = SyncResponse.getElementText(
                                upgrade = SyncResponse.getElementText(resp.syncBody, "Upgrade"), "Text");
                        String url = SyncResponse.getElementText(upgrade, "Url");
                        String version = "";
                        String status = SyncResponse.getElementText(upgrade, "Status");
                        // The link command is always offered. The second command depends on the
                        // Status element, and version stays empty unless the status is 205.
                        linkCommand = new Command(LocaleStrings.get(75), Command.OK, 1);
                        if ("205".equals(status)) {
                            String devInf;
                            version = SyncResponse.getElementText(
                                    devInf = SyncResponse.getElementText(upgrade, "DevInf"), "SwV");
                            actionCommand = new Command(LocaleStrings.get(74), Command.CANCEL, 1);
                        } else {
                            if (!"405".equals(status)) {
                                // A manual check with no upgrade clears the manual flag and shows
                                // message 73; an automatic one sends the host back to its state.
                                if (this.request.manualUpgrade) {
                                    this.request.manualUpgrade = false;
                                    MenuScreen errForm = ScreenFactory.createFormNoPad(1114672,
                                            LocaleStrings.get(73), host, EngineBase.buildCancel());
                                    host.setDisplayable(errForm);
                                    return;
                                }
                                host.navigate((short) host.state);
                                return;
                            }
                            actionCommand = MenuScreen.BACK_COMMAND;
                        }
                        MenuScreen alert;
                        (alert = ScreenFactory.createSimpleDialog(text, this, linkCommand, actionCommand,
                                "205".equals(status) ? 1114673 : 1114674)).userData = new Object[]{url, version};
                        host.setDisplayable(alert);
                        return;
                    }
                    // A failed upgrade check shows message 33.
                    MenuScreen form = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(33), host, null);
                    host.setDisplayable(form);
                    return;
                }
                if (purpose == AppContext.IDENTITY || purpose == AppContext.IDENTITY_SESSION) {
                    // The identity result is read under key 14, with the same acceptance rule as
                    // the upgrade branch.
                    short resultCode = resp.getItemCode((short) 14);
                    boolean hasError;
                    if (!(hasError = resp.isFailure(resultCode)) && resultCode != 211 || resultCode == 205
                            || resultCode == 405) {
                        String terms;
                        // Terms text takes priority: when present, its page is opened and nothing
                        // else is read.
                        if ((terms = findProfileEntry(resp, "term", "text")) != null) {
                            host.openPage(terms);
                            return;
                        }
                        String email;
                        if ((email = findProfileEntry(resp, "user", "email")) != null) {
                            String address = email;
                            if (email == null) {
                                address = "";
                            }
                            String name;
                            if ((name = findProfileEntry(resp, "user", "name")) == null) {
                                name = "";
                            }
                            // For a kept record, the email, name and app details are stored and
                            // the account becomes current. Types 0 and 4 set the host's previous
                            // state to 257, and then the login batch is sent.
                            if (savedRecord != null) {
                                savedRecord[9] = address;
                                savedRecord[20] = address;
                                savedRecord[12] = name;
                                savedRecord[15] = new String(this.request.appName);
                                savedRecord[16] = String.valueOf(this.request.appVersion);
                                int accountIdx;
                                if ((accountIdx = saveRecord(true)) >= 0) {
                                    EmailAccounts.setCurrentAccountIndex(accountIdx);
                                }
                                String[] account;
                                int accountType;
                                if ((account = EmailAccounts.getAccountConfig(accountIdx)) != null
                                        && ((accountType = Integer.parseInt(account[0])) == 0 || accountType == 4)) {
                                    host.previousState = 257;
                                }
                                connectAccount(LocaleStrings.get(1090), this.request.accountType);
                                return;
                            }
                            // For a stored account, email and name are written, and openAccount
                            // runs again with flag false. Since flag is false, it logs in at once
                            // instead of asking for the identity again.
                            int accountIdx;
                            EmailAccounts.getAccountConfig(accountIdx = EmailAccounts.getCurrentAccountIndex());
                            EmailAccounts.setAccountProperty(accountIdx, 9, address, false);
                            EmailAccounts.setAccountProperty(accountIdx, 20, address, false);
                            EmailAccounts.setAccountProperty(accountIdx, 12, name, true);
                            openAccount(accountIdx, pendingTitle, LocaleStrings.get(1090), false, false, null);
                        }
                        return;
                    }
                    // A failed kind 3 identity request discards the kept record and resets the
                    // current account from provider template 0.
                    if (state == 3) {
                        saveRecord(false);
                        int accountIdx;
                        if ((accountIdx = EmailAccounts.getCurrentAccountIndex()) >= 0) {
                            EmailAccounts.createAccount(0, EmailAccounts.getProviderTemplate(0)[0], "", "", false,
                                    "", "", accountIdx, "", "off", "");
                        }
                    }
                    MenuScreen form = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(33), host, null);
                    host.setDisplayable(form);
                    return;
                }
            } else {
                // The pending key is taken and cleared before the status is checked, so it is used
                // up even when sending fails.
                String existingKey = "";
                if (!TextUtil.isEmpty(this.request.pendingKey)) {
                    existingKey = new String(this.request.pendingKey);
                    this.request.pendingKey = "";
                }
                // statusCode is replaced by the result under each purpose's key: FORWARD 5, REPLY
                // 4, REPLY_ALL 12, SEND_MAIL 0, and 11 for marking.
                if (purpose == AppContext.FORWARD) {
                    statusCode = resp.getItemCode((short) 5);
                } else if (purpose == AppContext.REPLY) {
                    statusCode = resp.getItemCode((short) 4);
                } else if (purpose == AppContext.REPLY_ALL) {
                    statusCode = resp.getItemCode((short) 12);
                } else if (purpose == AppContext.SEND_MAIL) {
                    statusCode = resp.getItemCode((short) 0);
                } else if (purpose == AppContext.MARK_UNSEEN || purpose == AppContext.MARK_SEEN) {
                    statusCode = resp.getItemCode((short) 11);
                }
                boolean hasError;
                // A failure or 404 shows message 30 for MARK_UNSEEN and message 31 for every other
                // purpose here.
                if ((hasError = resp.isFailure((short) statusCode)) || statusCode == 404) {
                    if (purpose == AppContext.MARK_UNSEEN) {
                        MenuScreen form = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(30), host,
                                null);
                        host.setDisplayable(form);
                        return;
                    }
                    MenuScreen form = ScreenFactory.createFormWithArgs(1114674, LocaleStrings.get(31), host, null);
                    host.setDisplayable(form);
                    return;
                }
                // Marking updates the seen flag of the selected message in the current folder,
                // when one exists.
                if (purpose == AppContext.MARK_UNSEEN) {
                    ItemKind item;
                    MessageCache cache;
                    if ((item = this.request.mailboxes.currentItem()) != null && (cache = item.messages) != null) {
                        cache.seen[cache.selectedIndex] = false;
                    }
                    host.showMessageError(this.request, LocaleStrings.get(1096));
                    return;
                }
                if (purpose == AppContext.MARK_SEEN) {
                    ItemKind item;
                    MessageCache cache;
                    if ((item = this.request.mailboxes.currentItem()) != null && (cache = item.messages) != null) {
                        cache.seen[cache.selectedIndex] = true;
                    }
                    MobileClient.engine.dispatch(EngineBase.buildPacket((short) 0,
                            EngineBase.buildTextMessage(null)));
                    return;
                }
                // A pending key sends its attachments through the host instead of showing a
                // confirmation.
                if (!TextUtil.isEmpty(existingKey)) {
                    host.saveAttachments(this.request, existingKey, 268);
                    return;
                }
                // Maps each send purpose to the status a matching last message carries. When it
                // matches, the follow-up is that message's slot 3 bundle; otherwise an empty text
                // message is used.
                int templateKey = -1;
                if (purpose == AppContext.FORWARD) {
                    templateKey = 4097;
                } else if (purpose == AppContext.REPLY) {
                    templateKey = 4098;
                } else if (purpose == AppContext.REPLY_ALL) {
                    templateKey = 4099;
                } else if (purpose == AppContext.SEND_MAIL) {
                    templateKey = 4100;
                }
                if (templateKey != -1) {
                    Object[] items = EngineBase.buildTextMessage("");
                    if (hasStatus((short) templateKey)) {
                        items = (Object[]) host.lastMessage[3];
                    }
                    host.setDisplayable(ScreenFactory.createFormDelayed(1114672, LocaleStrings.get(82), host, items));
                }
            }
        } else {
            // The notification result is read under key 15. A failure or 404 shows message 43 for
            // 406 and message 22 otherwise.
            short resultCode = resp.getItemCode((short) 15);
            boolean hasError;
            if ((hasError = resp.isFailure(resultCode)) || resultCode == 404) {
                MenuScreen form = ScreenFactory.createFormWithArgs(1114674,
                        resultCode == 406 ? LocaleStrings.get(43) : LocaleStrings.get(22), host, null);
                host.setDisplayable(form);
                return;
            }
            int accountIdx;
            EmailAccounts.getAccountConfig(accountIdx = EmailAccounts.getCurrentAccountIndex());
            // The notification state "all" or "off" goes into field 19 of the kept record or of
            // the current account.
            if (savedRecord != null) {
                if (purpose == AppContext.NOTIFY_ON) {
                    savedRecord[19] = "all";
                } else {
                    savedRecord[19] = "off";
                }
            } else if (purpose == AppContext.NOTIFY_ON) {
                EmailAccounts.setAccountProperty(accountIdx, 19, "all", false);
            } else {
                EmailAccounts.setAccountProperty(accountIdx, 19, "off", false);
            }
            MenuScreen successForm = ScreenFactory.createFormDelayed(1114672, LocaleStrings.get(23), host, null);
            host.setDisplayable(successForm);
        }
        // A header alert replaces the screen set above.
        if (hasAlert) {
            MenuScreen form = ScreenFactory.createFormWithArgs(1114674, alertText, host, null);
            host.setDisplayable(form);
        }
    }

    /** Account signature: field 5, followed by field 17 except for account type 6. */
    private String buildSignature(String[] acct) {
        // Only records with exactly 25 fields give a signature; others give "".
        if (acct != null && acct.length == 25) {
            String sig = acct[5];
            int accountType;
            // Field 17 is appended unless the type is 6 or the field is empty. For example, field
            // 5 "abc" with field 17 "xy" gives "abcxy" for type 2 and "abc" for type 6.
            if ((accountType = Integer.parseInt(acct[0])) != 6 && !TextUtil.isEmpty(acct[17])) {
                sig = new StringBuffer().append(sig).append(acct[17]).toString();
            }
            return sig;
        }
        return "";
    }

    /** Returns the text of the profile entry {@code id} in profile {@code category}, or null. */
    private static String findProfileEntry(SyncResponse parser,
            String category, String id) {
        String matchData = null;
        Cursor results = new Cursor();
        String[] attrs = new String[1];
        String resultsContent;
        // Walks every Results element of the body and, in each, the first Item, Data, inner
        // wrapper and Profile element in turn.
        while ((resultsContent = SyncResponse.readElementDetail(parser.syncBody, "Results", null, null, results,
                results.offset, false)) != null && resultsContent.length() > 0) {
            Cursor item;
            (item = new Cursor()).text = results.text;
            item.offset = -1;
            String itemContent = SyncResponse.readElementDetail(resultsContent, "Item", null, null, item,
                    item.offset, false);
            Cursor data = new Cursor();
            String dataContent = SyncResponse.readElementDetail(itemContent, "Data", null, null, data, data.offset,
                    false);
            Cursor ozmail = new Cursor();
            String ozmailContent = SyncResponse.readElementDetail(dataContent, "OzMail", null, null, ozmail,
                    ozmail.offset, false);
            Cursor profile = new Cursor();
            String profileContent = SyncResponse.readElementDetail(ozmailContent, "Profile",
                    new String[]{"category"}, attrs, profile, profile.offset, false);
            // attrs holds the category attribute read from Profile; only a Profile with the
            // requested category is searched.
            if (!TextUtil.isEmpty(attrs[0]) && attrs[0].compareTo(category) == 0) {
                Cursor entry;
                (entry = new Cursor()).text = profile.text;
                entry.offset = -1;
                String entryContent;
                // Every ProfileEntry is visited until one is empty or has no id. Because the loops
                // never break, the last matching entry across all results wins.
                while ((entryContent = SyncResponse.readElementDetail(profileContent, "ProfileEntry",
                        new String[]{"id"}, attrs, entry, entry.offset, false)) != null
                        && entryContent.length() > 0 && attrs[0] != null && attrs[0].length() > 0) {
                    if (attrs[0].compareTo(id) == 0) {
                        matchData = entryContent;
                    }
                }
            }
        }
        return matchData;
    }

    /** Builds the folder list from the results answering {@code commandRef}. */
    private MailboxList parseMailboxes(SyncResponse response, String commandRef) {
        // Finds the Results element whose CmdRef equals commandRef and returns null when there is
        // none.
        MailboxList list = new MailboxList(false);
        Cursor scan = new Cursor();
        boolean found = false;
        String mailData;
        for (mailData = SyncResponse.readElementDetail(response.syncBody, "Results", null, null, scan, scan.offset,
                false); !TextUtil.isEmpty(mailData); mailData = SyncResponse.readElementDetail(response.syncBody,
                        "Results", null, null, scan, scan.offset, false)) {
            String pathValue;
            if (!TextUtil.isEmpty(pathValue = SyncResponse.getElementText(mailData, "CmdRef"))
                    && pathValue.equals(commandRef)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return null;
        }
        Cursor item = new Cursor();
        // Each Item's Source LocURI is split after the MailboxView prefix into path and id; items
        // with no path are skipped.
        while (SyncResponse.findElement(mailData, item.offset, "Item", item)) {
            String source;
            String locUri;
            if (!TextUtil.isEmpty(locUri = SyncResponse.getElementText(
                    source = SyncResponse.getElementText(item.text, "Source"), "LocURI"))) {
                String[] pathAndId;
                String mailboxPath = (pathAndId = SyncResponse.splitQuery("./MailboxView/", locUri))[0];
                String mailboxId = pathAndId[1];
                if (TextUtil.isEmpty(mailboxPath)) {
                    continue;
                }
                String details;
                String ozmail;
                String mailbox = SyncResponse.getElementText(ozmail = SyncResponse.getElementText(
                        details = SyncResponse.getElementText(item.text, "Data"), "OzMail"), "Mailbox");
                String[] typeAttr = new String[1];
                String mailboxName = SyncResponse.readElement(mailbox, "MailboxName", new String[]{"Type"},
                        typeAttr);
                // Owner and folder indexes come from looking up the Type and function attributes
                // by name in SettingsTable.
                short ownerIdx = SettingsTable.indexOfName(SettingsTable.OWNERS, typeAttr[0]);
                String[] functionAttr = new String[1];
                SyncResponse.readElement(mailbox, "Properties", new String[]{"function"}, functionAttr);
                short folderIdx = SettingsTable.indexOfName(SettingsTable.FOLDERS, functionAttr[0]);
                // Each ANSWER attribute of Properties becomes a flag that is true when its value
                // contains "true".
                String[] values = new String[SettingsTable.ANSWER.length];
                SyncResponse.readElementDetail(mailbox, "Properties", SettingsTable.ANSWER, values, null, -1,
                        true);
                boolean[] flags = new boolean[values.length];
                for (int j = 0; j < values.length; j++) {
                    if (!TextUtil.isEmpty(values[j])) {
                        flags[j] = values[j].indexOf("true") > -1;
                    } else {
                        flags[j] = false;
                    }
                }
                String unseen;
                int unread;
                // A missing Unseen or Total counts as 0, but a non-numeric value skips the whole
                // folder.
                if (!TextUtil.isEmpty(unseen = SyncResponse.getElementText(mailbox, "Unseen"))) {
                    try {
                        unread = Integer.parseInt(unseen);
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                } else {
                    unread = 0;
                }
                String total;
                int count;
                if (!TextUtil.isEmpty(total = SyncResponse.getElementText(mailbox, "Total"))) {
                    try {
                        count = Integer.parseInt(total);
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                } else {
                    count = 0;
                }
                // Well-known folders get localized names.
                if (folderIdx == 0) {
                    mailboxName = LocaleStrings.get(1016);
                } else if (folderIdx == 2) {
                    mailboxName = LocaleStrings.get(1020);
                } else if (folderIdx == 3) {
                    mailboxName = LocaleStrings.get(1018);
                } else if (folderIdx == 4) {
                    mailboxName = LocaleStrings.get(1017);
                } else if (folderIdx == 5) {
                    mailboxName = LocaleStrings.get(1019);
                }
                ItemKind entry;
                if ((entry = new ItemKind(mailboxPath, mailboxId, mailboxName, ownerIdx, folderIdx, flags[0],
                        flags[1], flags[2], flags[3], unread, count, 20)).name.equals("INBOX")) {
                    entry.name = "Inbox";
                }
                // Folders with index 5 are marked service-only.
                if (folderIdx == 5) {
                    entry.serviceOnly = true;
                }
                list.addItem(entry);
            }
        }
        return list;
    }

    /** Data of the first alert item without meta data, or "". */
    private String parseAlert(SyncResponse response) {
        String result = "";
        Cursor alert = new Cursor();
        // The cursor is reused, so after the second find alert.text holds the first Item of the
        // first Alert.
        if (SyncResponse.findElement(response.headerXml, 0, "Alert", alert)
                && SyncResponse.findElement(alert.text, 0, "Item", alert)) {
            Cursor meta = new Cursor();
            // Data is returned only for an item without a Meta element; otherwise the result stays
            // "".
            if (!SyncResponse.findElement(alert.text, 0, "Meta", meta)) {
                result = SyncResponse.getElementText(alert.text, "Data");
            }
        }
        return result;
    }

    /**
     * Stores the messages answering {@code commandRef} in their folder.
     *
     * @return ids of the messages whose content was read, or null
     */
    private Vector parseMessages(MailboxList mailboxList, SyncResponse response, boolean isDetailFetch,
            String commandRef) {
        Cursor scan = new Cursor();
        boolean found = false;
        String mailData;
        // Finds the Results element answering commandRef; without one, nothing is parsed and null
        // is returned.
        for (mailData = SyncResponse.readElementDetail(response.syncBody, "Results", null, null, scan, scan.offset,
                false); !TextUtil.isEmpty(mailData); mailData = SyncResponse.readElementDetail(response.syncBody,
                        "Results", null, null, scan, scan.offset, false)) {
            String pathValue;
            if (!TextUtil.isEmpty(pathValue = SyncResponse.getElementText(mailData, "CmdRef"))
                    && pathValue.equals(commandRef)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return null;
        }
        Cursor item = new Cursor();
        // The TargetRef path selects the folder, and matchMailbox copies its id onto the folder. A
        // missing list, folder or path match gives null.
        String targetRef = SyncResponse.getElementText(mailData, "TargetRef");
        String[] parts = SyncResponse.splitQuery("./MailboxView/", targetRef);
        if (mailboxList == null) {
            return null;
        }
        ItemKind mailbox;
        if ((mailbox = mailboxList.getByKey(parts[0])) == null) {
            return null;
        }
        if (!matchMailbox(mailbox, targetRef, "./MailboxView/")) {
            return null;
        }
        // Ids are added only for detail fetches, so list parsing returns an empty vector on
        // success.
        Vector successList = new Vector(isDetailFetch ? 1 : 0);
        boolean isLastPage = false;
        while (SyncResponse.findElement(mailData, item.offset, "Item", item)) {
            String[] pageAttr = new String[1];
            // A Page item carries no message. An ended value containing "true" marks the last
            // page; once it is set, later Page items keep it.
            SyncResponse.readElement(item.text, "Page", new String[]{"ended"}, pageAttr);
            if (!TextUtil.isEmpty(pageAttr[0])) {
                if (pageAttr[0].indexOf("true") > -1) {
                    isLastPage = true;
                }
                mailbox.messages.setLastPage(isLastPage);
                // Reaching the last page while history is not loaded resets field 11 of the
                // current account to "0".
                if (isLastPage && !mailbox.messages.historyLoaded) {
                    EmailAccounts.setAccountProperty(EmailAccounts.getCurrentAccountIndex(), 11, "0", true);
                }
                continue;
            }
            String source;
            String locUri;
            if (!TextUtil.isEmpty(locUri = SyncResponse.getElementText(
                    source = SyncResponse.getElementText(item.text, "Source"), "LocURI"))) {
                String[] messageParts;
                // The message id and uid come from splitting the Source LocURI after the
                // MessageView prefix; items without an id are skipped.
                String messageId = (messageParts = SyncResponse.splitQuery("./MessageView/", locUri))[0];
                String uid = messageParts[1];
                if (TextUtil.isEmpty(messageId)) {
                    continue;
                }
                String dataContent = SyncResponse.getElementText(item.text, "Data");
                String[] messageAttrs = new String[2];
                String message = SyncResponse.readElement(dataContent, "Message",
                        new String[]{"attachment", "seen"}, messageAttrs);
                boolean hasAttachment = messageAttrs[0].indexOf("true") > -1;
                boolean seen = messageAttrs[1].indexOf("true") > -1;
                String header;
                // Header fields are stored only when a Header exists, using the same slot rule as
                // updateMailbox, and slots at or past capacity are skipped.
                if (!TextUtil.isEmpty(header = SyncResponse.getElementText(message, "Header"))) {
                    MessageCache msgCache = mailbox.messages;
                    if (!mailbox.loaded) {
                        mailbox.attach(msgCache);
                    }
                    int idx = msgCache.count;
                    int matchIndex;
                    if ((matchIndex = msgCache.indexOf(messageId)) > -1) {
                        idx = matchIndex;
                    } else if (!msgCache.reserve(idx, messageId)) {
                        continue;
                    }
                    if (idx >= msgCache.capacity) {
                        continue;
                    }
                    msgCache.ids[idx] = messageId;
                    msgCache.uids[idx] = uid;
                    msgCache.subjects[idx] = SyncResponse.getElementText(header, "Subject");
                    String[] attr = new String[1];
                    // The From text is the sender name and its address attribute the sender
                    // address.
                    msgCache.fromNames[idx] = SyncResponse.readElement(header, "From", new String[]{"address"},
                            attr);
                    msgCache.fromAddresses[idx] = new String(attr[0]);
                    String replyToHeader = SyncResponse.readElement(header, "ReplyTo", new String[]{"count"}, attr);
                    Vector replyToNames = new Vector(1);
                    Vector replyToAddresses = new Vector(1);
                    Cursor replyCursor;
                    SyncResponse.collectElements(replyCursor = new Cursor(), replyToHeader, replyToNames,
                            replyToAddresses, "Recipient", "address");
                    // Only the first ReplyTo recipient is kept; without one, both fields are "".
                    msgCache.replyToNames[idx] = replyToNames.size() >= 1 ? (String) replyToNames.elementAt(0) : "";
                    msgCache.replyToAddresses[idx] = replyToAddresses.size() >= 1
                            ? (String) replyToAddresses.elementAt(0)
                            : "";
                    // The truncated attribute marks a partial To list. The count stays -1 when
                    // absent or not numeric.
                    boolean toTruncated = SyncResponse.readElement(header, "To", new String[]{"truncated"}, attr)
                            .indexOf("true") > -1;
                    String toHeader = "";
                    int toCount = -1;
                    try {
                        toHeader = SyncResponse.readElement(header, "To", new String[]{"count"}, attr);
                        String count;
                        if (!TextUtil.isEmpty(count = attr[0])) {
                            toCount = Integer.parseInt(count);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    Vector toNames = new Vector(1);
                    Vector toAddresses = new Vector(1);
                    Cursor toCursor;
                    SyncResponse.collectElements(toCursor = new Cursor(), toHeader, toNames, toAddresses,
                            "Recipient", "address");
                    msgCache.toAddresses[idx] = toAddresses;
                    msgCache.toNames[idx] = toNames;
                    msgCache.toTruncated[idx] = toTruncated;
                    msgCache.toCounts[idx] = toCount;
                    // Cc is read the same way as To: truncated flag, count (-1 when unreadable)
                    // and recipient names and addresses.
                    boolean ccTruncated = SyncResponse.readElement(header, "Cc", new String[]{"truncated"}, attr)
                            .indexOf("true") > -1;
                    String ccHeader = "";
                    int ccCount = -1;
                    try {
                        ccHeader = SyncResponse.readElement(header, "Cc", new String[]{"count"}, attr);
                        String count;
                        if (!TextUtil.isEmpty(count = attr[0])) {
                            ccCount = Integer.parseInt(count);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    Vector ccNames = new Vector(1);
                    Vector ccAddresses = new Vector(1);
                    Cursor ccCursor;
                    SyncResponse.collectElements(ccCursor = new Cursor(), ccHeader, ccNames, ccAddresses,
                            "Recipient", "address");
                    String[] bccAttr = new String[1];
                    // Bcc is read as a single element: its text and its address attribute, each
                    // added only when non-empty.
                    String bccText = SyncResponse.readElement(header, "Bcc", new String[]{"address"}, bccAttr);
                    String bccAddress = new String(bccAttr[0]);
                    Vector bcc = new Vector(1);
                    Vector bccAddresses = new Vector(1);
                    if (!TextUtil.isEmpty(bccText)) {
                        bcc.addElement(bccText);
                    }
                    if (!TextUtil.isEmpty(bccAddress)) {
                        bccAddresses.addElement(bccAddress);
                    }
                    msgCache.ccAddresses[idx] = ccAddresses;
                    msgCache.ccNames[idx] = ccNames;
                    msgCache.ccTruncated[idx] = ccTruncated;
                    msgCache.ccCounts[idx] = ccCount;
                    msgCache.bcc[idx] = bcc;
                    msgCache.bccAddresses[idx] = bccAddresses;
                    msgCache.dates[idx] = SyncResponse.getElementText(header, "Date");
                    msgCache.seen[idx] = seen;
                    new Cursor();
                    String flagContent = SyncResponse.getElementText(header, "FlagSet");
                    String[] flagAttrs = new String[1];
                    // Answered, flagged and deleted are true when the Flag text read from FlagSet
                    // contains those words.
                    msgCache.answered[idx] = SyncResponse.readElement(flagContent, "Flag", new String[]{"id"},
                            flagAttrs).indexOf("answered") > -1;
                    msgCache.flagged[idx] = SyncResponse.readElement(flagContent, "Flag", new String[]{"id"},
                            flagAttrs).indexOf("flagged") > -1;
                    msgCache.deleted[idx] = SyncResponse.readElement(flagContent, "Flag", new String[]{"id"},
                            flagAttrs).indexOf("deleted") > -1;
                    // A missing or non-numeric DisplaySize leaves the size at 0.
                    int size = 0;
                    String displaySize = SyncResponse.getElementText(header, "DisplaySize");
                    try {
                        if (!TextUtil.isEmpty(displaySize)) {
                            size = Integer.parseInt(displaySize);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    msgCache.sizes[idx] = size;
                    msgCache.attachmentsLoaded[idx] = false;
                    // Server messages are not drafts, so the draft type is -1 and the
                    // original-message fields are blanked.
                    msgCache.draftTypes[idx] = -1;
                    msgCache.originalIds[idx] = "";
                    msgCache.originalUids[idx] = "";
                    msgCache.originalSubjects[idx] = "";
                    msgCache.originalFroms[idx] = "";
                    msgCache.originalDates[idx] = "";
                    msgCache.originalTo[idx] = new Vector(0);
                    msgCache.originalCc[idx] = new Vector(0);
                    msgCache.previews[idx] = null;
                    // As in updateMailbox, the count grows only after a new slot is fully written.
                    if (matchIndex <= -1) {
                        msgCache.count++;
                    }
                }
                MessageCache attachmentCache;
                int position;
                // Attachments are read only when the message has the attachment attribute and is
                // in the cache.
                if (hasAttachment && (position = (attachmentCache = mailbox.messages).indexOf(messageId)) > -1) {
                    boolean replace = true;
                    String[] attachmentAttrs = {"name", "id", "size"};
                    Vector names = new Vector(1);
                    Vector ids = new Vector(1);
                    Vector sizes = new Vector(1);
                    Vector types = new Vector(1);
                    Vector encodings = new Vector(1);
                    Cursor attachmentCursor = new Cursor();
                    String[] values = new String[3];
                    String attachment = SyncResponse.readElementDetail(message, "Attachment", attachmentAttrs,
                            values, attachmentCursor, attachmentCursor.offset, false);
                    // Each Attachment element gives name, id and size attributes plus MimeType and
                    // Encoding texts. The loop ends at the first element without a name.
                    while (!TextUtil.isEmpty(values[0])) {
                        names.addElement(new String(values[0]));
                        ids.addElement(new String(values[1]));
                        sizes.addElement(new String(values[2]));
                        types.addElement(SyncResponse.getElementText(attachment, "MimeType"));
                        encodings.addElement(SyncResponse.getElementText(attachment, "Encoding"));
                        values = new String[3];
                        attachment = SyncResponse.readElementDetail(message, "Attachment", attachmentAttrs, values,
                                attachmentCursor, attachmentCursor.offset, false);
                    }
                    // Keep attachments already known when the response lists none.
                    if (names.size() <= 0 && attachmentCache.attachmentNames != null
                            && attachmentCache.attachmentNames[position] != null
                            && attachmentCache.attachmentNames[position].size() > 0) {
                        replace = false;
                    }
                    // Replacing also marks the attachments as loaded.
                    if (replace) {
                        attachmentCache.attachmentsLoaded[position] = true;
                        attachmentCache.attachmentNames[position] = names;
                        attachmentCache.attachmentIds[position] = ids;
                        attachmentCache.attachmentSizes[position] = sizes;
                        attachmentCache.attachmentTypes[position] = types;
                        attachmentCache.attachmentEncodings[position] = encodings;
                    }
                }
                // Detail fetches read ContentData with its totalsize, currentsize, converted,
                // ended and offset attributes. Unreadable sizes stay 0 and the offset stays -1.
                if (isDetailFetch) {
                    String[] contentAttrs = {"totalsize", "currentsize", "converted", "ended", "offset"};
                    int fullSize = 0;
                    int contentSize = 0;
                    int offset = -1;
                    String[] contentValues = new String[contentAttrs.length];
                    String content;
                    if (!TextUtil.isEmpty(content = SyncResponse.getElementText(message, "Content"))) {
                        String contentData = SyncResponse.readElement(content, "ContentData", contentAttrs,
                                contentValues);
                        try {
                            if (!TextUtil.isEmpty(contentValues[0])) {
                                fullSize = Integer.parseInt(contentValues[0]);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                        try {
                            if (!TextUtil.isEmpty(contentValues[1])) {
                                contentSize = Integer.parseInt(contentValues[1]);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                        String converted = contentValues[2];
                        boolean ended = contentValues[3].indexOf("true") > -1;
                        try {
                            if (!TextUtil.isEmpty(contentValues[4])) {
                                offset = Integer.parseInt(contentValues[4]);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                        mailbox.messages.setContent(messageId, fullSize, contentSize, converted, ended, offset,
                                contentData, false, false);
                        // Only messages whose Content was present are reported as read.
                        successList.addElement(messageId);
                    }
                }
            }
        }
        // The folder is marked loaded after every item has been walked.
        mailbox.messages.setLoadState(true, false);
        return successList;
    }

    /** Takes the folder id from {@code locUri} when its path names this folder. */
    public final boolean matchMailbox(ItemKind item, String locUri, String prefix) {
        String[] parts;
        // Splits locUri after the prefix. The folder id is updated only when the path equals the
        // folder's name, and false leaves the folder untouched.
        String path = (parts = SyncResponse.splitQuery(prefix, locUri))[0];
        String id = parts[1];
        if (!path.equals(item.name)) {
            return false;
        }
        item.id = id;
        return true;
    }

    public final void onCommandResult(int statusCode, String outText,
            Object source, Object data) {
        // Array data must be {AppContext, Integer action}; arrays of any other length end the
        // call, and non-array data resumes the session.
        if (data != null && data instanceof Object[]) {
            Object[] arr;
            if ((arr = (Object[]) data).length != 2) {
                return;
            }
            int action = ((Integer) arr[1]).intValue();
            Object[] bundle = null;
            String successForm = null;
            // Action 2 toggles a flag and action 9 opens an empty reply. Action 10 shows message
            // 87 followed by a cancel, and actions 0 and 1 show messages 85 and 86 followed by an
            // empty text message.
            if (action == 2) {
                host.toggleFlag((AppContext) arr[0]);
                return;
            }
            if (action == 9) {
                host.replyToMessage(null, null, null, -1, false, "");
                return;
            }
            if (action == 10) {
                successForm = LocaleStrings.get(87);
                bundle = EngineBase.buildCancel();
            } else if (action == 0) {
                successForm = LocaleStrings.get(85);
                bundle = EngineBase.buildTextMessage("");
            } else if (action == 1) {
                successForm = LocaleStrings.get(86);
                bundle = EngineBase.buildTextMessage("");
            }
            if (bundle != null) {
                if (!TextUtil.isEmpty(successForm)) {
                    host.setDisplayable(ScreenFactory.createFormDelayed(1114672, successForm, host, bundle));
                    return;
                }
                host.dispatch(bundle);
                return;
            }
        }
        // Unknown actions and non-array data resume the session.
        host.resume(request);
    }

    /** Queues session values for a later {@link #startSession} call. */
    public final void addPending(String sessionId, String server,
            String userId, String accountType, String signature) {
        // Queued values are read back in this order by startSession; accountType must be decimal
        // text.
        String[] rec = {sessionId, server, userId, accountType, signature};
        pendingRequests.addElement(rec);
    }

    @Override
    public final void onCommand(Command cmd, TimedComponent screen,
            MenuScreen form) {
        if (cmd == closeCommand) {
            ((MobileClient) MobileClient.midlet).terminate();
            return;
        }
        // MIDP platformRequest returns true when the midlet must exit before the request can be
        // served, so only then is the application terminated.
        if (cmd == this.settingsCommand) {
            try {
                boolean ok;
                if (ok = MobileClient.midlet.platformRequest(LocaleStrings.get(110))) {
                    ((MobileClient) MobileClient.midlet).terminate();
                }
                return;
            } catch (ConnectionNotFoundException ex) {
                return;
            }
        }
        if (cmd != linkCommand && cmd != actionCommand) {
            // Retry replays the answer parked during the version check with status 0, so the
            // purpose branches handle it this time.
            if (cmd == this.retryCommand) {
                request.onComplete(0, null, request.pendingResponse, request.pendingCookie);
                return;
            }
        } else {
            Object[] cmdData;
            // The dialog's user data is {url, version}, as set in the UPGRADE branch of
            // onComplete.
            String navigationUrl = (String) (cmdData = (Object[]) form.userData)[0];
            String version;
            // Remember the offered version so the upgrade is not offered again.
            if (!TextUtil.isEmpty(version = (String) cmdData[1])) {
                AppContext.upgradePending = false;
                EmailAccounts.setGlobalString((short) 10, version);
                EmailAccounts.flushGlobalConfig();
            }
            if (cmd == linkCommand) {
                // With no URL, the session simply resumes.
                if (TextUtil.isEmpty(navigationUrl)) {
                    host.resume(request);
                    return;
                }
                if (!navigationUrl.toLowerCase().startsWith("http")) {
                    navigationUrl = new StringBuffer().append("http://").append(navigationUrl).toString();
                }
                try {
                    MobileClient.midlet.platformRequest(navigationUrl);
                    host.navigateHome(true, false, true);
                    return;
                } catch (ConnectionNotFoundException ex) {
                    // When the platform cannot open the URL, the session resumes instead.
                    host.resume(request);
                    return;
                }
            }
            if (cmd == actionCommand) {
                // BACK is only used by the 405 dialog and returns home.
                if (cmd == MenuScreen.BACK_COMMAND) {
                    host.navigateHome(true, false, true);
                    return;
                }
                // A manual check resumes the session. Otherwise an OK form with message 72 is
                // shown with this controller as handler, so choosing OK reaches the retry branch
                // above.
                if (request.manualUpgrade) {
                    host.resume(request);
                    return;
                }
                this.retryCommand = MenuScreen.OK_COMMAND;
                MenuScreen retryForm = ScreenFactory.createFormNoPad(1114672, LocaleStrings.get(72), this, null);
                host.setDisplayable(retryForm);
                return;
            }
        }
    }

    @Override
    public final Command[] getCommands(TimedComponent screen, MenuScreen form) {
        // The dialogs built here need no extra commands.
        return new Command[0];
    }

    @Override
    public final void onItemChanged(TimedComponent screen, MenuScreen form) {
    }

    /** Read position shared with the {@link SyncResponse} element scanners. */
    static final class Cursor {
        /**
         * Text of the last element a scanner matched; some call sites copy it into a new cursor.
         */
        public String text;
        /**
         * Position where the next scan starts, 0 by default. Some call sites set it to -1 before
         * scanning.
         */
        public int offset = 0;
    }
}
