package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One mail session with a provider's server: the account it signs in as, the header fields of
 * its requests, the requests it has on the connection, the folders the server listed, the local
 * drafts folder and the addresses the composer offers.
 *
 * Each request is sent as a ClientSession whose data is the request's purpose (one of the Short
 * tokens below, compared by identity). When the reply comes, the status of each command is
 * recorded in the SyncResponse and the reply goes on to the listener the request was sent with.
 */
public final class AppContext implements ResultListener {

	public static final Short LOGIN = new Short((short) 1);
	public static final Short LIST = new Short((short) 2);
	public static final Short FETCH = new Short((short) 3);
	public static final Short DELETE = new Short((short) 6);
	public static final Short UPGRADE = new Short((short) 16);
	public static final Short IDENTITY = new Short((short) 14);
	public static final Short IDENTITY_SESSION = new Short((short) 14);
	public static final Short NOTIFY_ON = new Short((short) 15);
	public static final Short NOTIFY_OFF = new Short((short) 15);
	public static final Short FORWARD = new Short((short) 0);
	public static final Short REPLY = new Short((short) 4);
	public static final Short REPLY_ALL = new Short((short) 12);
	public static final Short SEND_MAIL = new Short((short) 5);
	public static final Short MARK_SEEN = new Short((short) 11);
	public static final Short MARK_UNSEEN = new Short((short) 11);
	/** Purpose of a request that must not be answered from the cookie cache. */
	public static final Object UNCACHED_REQUEST = new Object();
	public static boolean upgradePending = false;

	/** Local drafts folders, by account, kept for the run. */
	private static Hashtable draftFolders = new Hashtable();
	private static int draftSequence = 0;

	/** The account digest: SessionID of the requests and the CI of the push text. */
	public String account;
	public short accountType;
	public String accountName;
	public String userName;
	public String userEmail;
	public String appName;
	/** End of the sign-on's validity (ms); the sign-on does not run out. */
	public long appVersion = Long.MAX_VALUE;
	public String pendingKey = "";
	/** Added to the header's target as its query. */
	public String query = "";
	/** The server accepted the credentials. */
	public boolean secure;
	public boolean manualUpgrade;
	/** A request is on the connection. */
	public boolean loading;
	public Object pendingCookie;
	public SyncResponse pendingResponse;

	public MailboxList mailboxes;
	public MailboxList contactList = new MailboxList(true);
	public String[] contacts = new String[0];
	public String[] addressGroups;
	public ItemKind draftFolder;
	public HttpConnectionManager connection;

	private String server;
	private String signature;
	private String password;
	private String clientId;
	private short connMode;
	private int priority;
	private ResultListener listener;
	private MailAppController host;
	private CommandHandler handler;
	private Vector sessions = new Vector();

	public AppContext(String server, String account, short accountType, String userId, String signature,
			String userName, String userEmail, String password, String clientId, String appName, short connMode,
			int priority, ResultListener listener, MailAppController host, CommandHandler handler,
			boolean registered, String flowType, ObjectList resources) {
		this.server = server;
		this.account = account == null ? "" : account;
		this.accountType = accountType;
		this.signature = signature;
		this.password = password;
		this.accountName = TextUtil.isEmpty(signature) ? userId : signature;
		this.userName = userName;
		this.userEmail = userEmail;
		this.clientId = clientId;
		this.appName = appName == null ? "" : appName;
		this.connMode = connMode;
		this.priority = priority;
		this.listener = listener;
		this.host = host;
		this.handler = handler;
		this.secure = registered;
		this.connection = resources.stateMachine;
		if ((draftFolder = (ItemKind) draftFolders.get(this.account)) == null) {
			draftFolder = new ItemKind("!@$234*@_DRAFTS_FOLDER", "", LocaleStrings.get(1017), (short) 0, (short) 6,
					true, true, true, false, 0, 0, 10);
			draftFolder.online = false;
			draftFolder.complete = true;
			draftFolder.attach(draftFolder.messages);
			draftFolders.put(this.account, draftFolder);
		}
		register(resources);
	}

	/** Takes a free slot of the resource list, or the slot of an idle session. */
	private void register(ObjectList resources) {
		Object[] items = resources.items;
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null || !((AppContext) items[i]).isActive()) {
				items[i] = this;
				return;
			}
		}
		Object[] grown = new Object[items.length + 1];
		System.arraycopy(items, 0, grown, 0, items.length);
		grown[items.length] = this;
		resources.items = grown;
	}

	/**
	 * A fresh set of header fields for one command: session id, target (provider), -, credentials,
	 * device id, target query and the suffix of the credentials type.
	 */
	public final String[] nextCmdId() {
		String cred = "";
		if (!TextUtil.isEmpty(signature) && !TextUtil.isEmpty(password)) {
			try {
				cred = Base64Encoder.encode(new StringBuffer(signature).append(':').append(password).toString()
						.getBytes("UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				cred = Base64Encoder.encode(new StringBuffer(signature).append(':').append(password).toString()
						.getBytes());
			}
		}
		return new String[] { account, EmailAccounts.getProviderName(accountType), "", cred, clientId,
				query == null ? "" : query, "" };
	}

	public final boolean isActive() {
		return sessions.size() > 0;
	}

	/** Puts the commands on the connection; the reply goes to listener with purpose as its data. */
	public final void send(SyncCommand[] commands, ResultListener listener, Short purpose,
			MailAppController owner) {
		ClientSession session = new ClientSession(commands, new Relay(listener), purpose, null, owner);
		session.setPending(server, connMode, HttpConnectionManager.netState, (short) priority, (short) -1,
				"application/vnd.syncml+xml");
		resend(session);
	}

	public final void resend(ClientSession session) {
		if (!(session.resolver instanceof Relay)) {
			session.resolver = new Relay(session.resolver);
		}
		sessions.addElement(session);
		loading = true;
		connection.start();
		connection.addRequest(session);
	}

	/** Takes this session's requests off the connection; with release it also gives up its slot. */
	public final void stop(boolean flush, boolean release) {
		for (int i = 0; i < sessions.size(); i++) {
			ClientSession session = (ClientSession) sessions.elementAt(i);
			((Relay) session.resolver).cancelled = true;
			connection.removeRequest(session);
		}
		sessions.removeAllElements();
		loading = false;
		if (release) {
			Object[] items = MobileClient.resources.items;
			for (int i = 0; i < items.length; i++) {
				if (items[i] == this) {
					items[i] = null;
				}
			}
		}
	}

	/**
	 * Carries out a local action and reports it to the controller: 0 a draft was saved, 1 the
	 * drafts with the given ids are deleted, 9 the queued session goes on.
	 */
	public final void post(int action, String[] args) {
		if (action == 1 && args != null && draftFolder != null) {
			MessageCache drafts = draftFolder.messages;
			for (int i = 0; i < args.length; i++) {
				removeMessage(drafts, drafts.indexOf(args[i]));
			}
			drafts.setLoadState(true, true);
		}
		((InboxController) handler).onCommandResult(0, null, null, new Object[] { this, new Integer(action) });
	}

	private static void removeMessage(MessageCache cache, int index) {
		if (index < 0) {
			return;
		}
		int last = cache.count - 1;
		for (int i = index; i < last; i++) {
			cache.ids[i] = cache.ids[i + 1];
			cache.uids[i] = cache.uids[i + 1];
			cache.subjects[i] = cache.subjects[i + 1];
			cache.fromAddresses[i] = cache.fromAddresses[i + 1];
			cache.fromNames[i] = cache.fromNames[i + 1];
			cache.dates[i] = cache.dates[i + 1];
			cache.toAddresses[i] = cache.toAddresses[i + 1];
			cache.toNames[i] = cache.toNames[i + 1];
			cache.ccAddresses[i] = cache.ccAddresses[i + 1];
			cache.ccNames[i] = cache.ccNames[i + 1];
			cache.bcc[i] = cache.bcc[i + 1];
			cache.toCounts[i] = cache.toCounts[i + 1];
			cache.ccCounts[i] = cache.ccCounts[i + 1];
			cache.draftTypes[i] = cache.draftTypes[i + 1];
			cache.originalIds[i] = cache.originalIds[i + 1];
			cache.originalUids[i] = cache.originalUids[i + 1];
			cache.originalSubjects[i] = cache.originalSubjects[i + 1];
			cache.originalFroms[i] = cache.originalFroms[i + 1];
			cache.originalDates[i] = cache.originalDates[i + 1];
			cache.originalTo[i] = cache.originalTo[i + 1];
			cache.originalCc[i] = cache.originalCc[i + 1];
			cache.seen[i] = cache.seen[i + 1];
		}
		cache.ids[last] = null;
		cache.count = last;
		cache.selectedIndex = Math.min(cache.selectedIndex, last - 1);
	}

	/** A new id for a local draft. */
	public final String newMessageId() {
		return new StringBuffer("draft").append(++draftSequence).append('-').append(System.currentTimeMillis())
				.toString();
	}

	/** Whether the message's body is already held, so no request is needed. */
	public final boolean showCachedMessage(ItemKind folder, String id) {
		return folder != null && folder.messages != null && folder.messages.getPart(id) != null;
	}

	/** The rest of a partly loaded body is fetched page by page from the message view. */
	public final void openMessages(ItemKind folder, Vector ids) {
	}

	/** Adds the addresses written to to the contacts the address picker offers. */
	public final void setRecipients(String[] addresses) {
		if (addresses == null) {
			return;
		}
		String[] all = new String[contacts.length + addresses.length];
		System.arraycopy(contacts, 0, all, 0, contacts.length);
		System.arraycopy(addresses, 0, all, contacts.length, addresses.length);
		Vector unique = TextUtil.toUniqueVector(all);
		contacts = new String[unique.size()];
		unique.copyInto(contacts);
	}

	/**
	 * Records the status of each command of the reply, then hands the reply on with the header
	 * status as the status when the header reports a failure (0 otherwise).
	 */
	public final void onComplete(int status, String text, RequestFactory reply, Object data) {
		try {
			deliver(listener, status, text, reply, data);
		} catch (Exception e) {
			// As the connection does for a failed reply, the listener is told of the failure.
			try {
				deliver(listener, 2009, "", null, data);
			} catch (Exception ignored) {
			}
		}
	}

	private void deliver(ResultListener target, int status, String text, RequestFactory reply, Object data)
			throws Exception {
		if (reply instanceof SyncResponse) {
			SyncResponse response = (SyncResponse) reply;
			InboxController.Cursor cursor = new InboxController.Cursor();
			String entry;
			while (!TextUtil.isEmpty(entry = SyncResponse.readElementDetail(response.syncBody, "Status", null, null,
					cursor, cursor.offset, false))) {
				try {
					response.setItemCode(SyncResponse.getElementText(entry, "CmdRef"),
							(short) Integer.parseInt(SyncResponse.getElementText(entry, "Data").trim()));
				} catch (NumberFormatException e) {
				}
			}
			short code = response.statusCode;
			if (status == 0 && code != 200 && code != 210) {
				status = code;
				text = response.getStatusText(code);
			} else if (status == 0 && !TextUtil.isEmpty(password)) {
				secure = true;
			}
		} else if (status != 0 && TextUtil.isEmpty(text)) {
			text = LocaleStrings.get(14);
		}
		if (target != null) {
			target.onComplete(status, text, reply, data);
		}
	}

	/** Passes a reply on to the listener a request was sent with, unless the request was stopped. */
	private final class Relay implements ResultListener {
		private ResultListener target;
		boolean cancelled;

		Relay(ResultListener target) {
			this.target = target;
		}

		public void onComplete(int status, String text, RequestFactory reply, Object data) throws Exception {
			for (int i = sessions.size() - 1; i >= 0; i--) {
				if (((ClientSession) sessions.elementAt(i)).resolver == this) {
					sessions.removeElementAt(i);
				}
			}
			loading = sessions.size() > 0;
			if (!cancelled) {
				deliver(target == AppContext.this ? listener : target, status, text, reply, data);
			}
		}
	}
}
