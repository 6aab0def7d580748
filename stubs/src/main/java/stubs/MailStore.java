package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the e-mail client's mail server: the accounts, folders and messages it keeps in
 * memory, loaded from a plain text file at start (format in stubs/accounts.txt), and the changes
 * the client's commands make to them. Every change is logged on standard output.
 */
final class MailStore {

	/** A name and an address, as in "Bob <bob@mail.test>". */
	static final class Address {
		final String name;
		final String address;

		Address(String name, String address) {
			this.name = name;
			this.address = address;
		}

		public String toString() {
			return name.isEmpty() ? address : name + " <" + address + ">";
		}
	}

	static final class Attachment {
		final String id;
		final String name;
		final String mimeType;
		final int size;

		Attachment(String id, String name, String mimeType, int size) {
			this.id = id;
			this.name = name;
			this.mimeType = mimeType;
			this.size = size;
		}
	}

	static final class Message {
		String id;
		Address from = new Address("", "");
		List<Address> to = new ArrayList<Address>();
		List<Address> cc = new ArrayList<Address>();
		List<Address> bcc = new ArrayList<Address>();
		String subject = "";
		String date = "";
		String body = "";
		boolean seen;
		boolean answered;
		boolean flagged;
		List<Attachment> attachments = new ArrayList<Attachment>();

		/** A copy under another id, with its own flags. */
		Message copy(String newId, boolean isSeen) {
			Message m = new Message();
			m.id = newId;
			m.from = from;
			m.to = to;
			m.cc = cc;
			m.bcc = bcc;
			m.subject = subject;
			m.date = date;
			m.body = body;
			m.seen = isSeen;
			m.attachments = attachments;
			return m;
		}
	}

	static final class Folder {
		final String path;
		/** inbox, outbox, spam, sent, draft, trash or other (a folder of the user's own). */
		final String function;
		/** Newest first. */
		final List<Message> messages = new ArrayList<Message>();

		Folder(String path, String function) {
			this.path = path;
			this.function = function;
		}

		int unseen() {
			int n = 0;
			for (Message m : messages) {
				if (!m.seen) {
					n++;
				}
			}
			return n;
		}

		int indexOf(String id) {
			for (int i = 0; i < messages.size(); i++) {
				if (messages.get(i).id.equals(id)) {
					return i;
				}
			}
			return -1;
		}
	}

	static final class Account {
		final String login;
		final String password;
		/** Profile entries by "category/id": user/email, user/name, notification/status, ... */
		final Map<String, String> profile = new LinkedHashMap<String, String>();
		final List<Folder> folders = new ArrayList<Folder>();
		/** The SessionIDs this account has signed in under (the client's account digest). */
		final List<String> sessions = new ArrayList<String>();
		/** The header status of every reply to this account (0: none given, the reply's own). */
		int status;
		private int lastId;

		Account(String login, String password) {
			this.login = login;
			this.password = password;
			profile.put("notification/status", "off");
		}

		String email() {
			String e = profile.get("user/email");
			return e == null ? login : e;
		}

		String name() {
			String n = profile.get("user/name");
			return n == null ? "" : n;
		}

		String newId() {
			return Integer.toString(++lastId);
		}

		/** The folder of that path, ignoring case (the client renames INBOX to Inbox). */
		Folder folder(String path) {
			for (Folder f : folders) {
				if (f.path.equalsIgnoreCase(path)) {
					return f;
				}
			}
			return null;
		}

		/** The first folder of that function, or null. */
		Folder folderOf(String function) {
			for (Folder f : folders) {
				if (f.function.equals(function)) {
					return f;
				}
			}
			return null;
		}

		/** The folder holding the message of that id, or null. Message ids are unique in an account. */
		Folder folderHolding(String id) {
			for (Folder f : folders) {
				if (f.indexOf(id) >= 0) {
					return f;
				}
			}
			return null;
		}
	}

	static final String[] FUNCTIONS = {"inbox", "outbox", "spam", "sent", "draft", "trash", "other"};

	final List<Account> accounts = new ArrayList<Account>();
	/** Text of the provider's terms, asked for before first use (ProfileView category term). */
	String terms = "";
	/** The upgrade the upgrade check answers (url null: none): offered (its version) or required. */
	String upgradeVersion = "";
	String upgradeUrl;
	String upgradeText = "";
	boolean upgradeRequired;

	/** Loads the data file; see stubs/accounts.txt for its format. */
	static MailStore load(String file) throws IOException {
		MailStore store = new MailStore();
		Account account = null;
		Message message = null;
		int lineNo = 0;
		try (BufferedReader in = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				lineNo++;
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#")) {
					continue;
				}
				int sp = trimmed.indexOf(' ');
				String key = sp < 0 ? trimmed : trimmed.substring(0, sp);
				String value = sp < 0 ? "" : trimmed.substring(sp + 1).trim();
				if (key.equals("terms")) {
					store.terms = value;
				} else if (key.equals("upgrade")) {
					String[] w = value.split("\\s+", 3);
					if (w.length != 3) {
						throw new IOException(file + ":" + lineNo + ": upgrade VERSION|required URL TEXT");
					}
					store.upgradeRequired = w[0].equals("required");
					store.upgradeVersion = store.upgradeRequired ? "" : w[0];
					store.upgradeUrl = w[1];
					store.upgradeText = w[2];
				} else if (key.equals("account")) {
					String[] w = value.split("\\s+");
					if (w.length != 2) {
						throw new IOException(file + ":" + lineNo + ": account LOGIN PASSWORD");
					}
					account = new Account(w[0], w[1]);
					store.accounts.add(account);
					message = null;
				} else if (account == null) {
					throw new IOException(file + ":" + lineNo + ": '" + key + "' before the first account");
				} else if (key.equals("email")) {
					account.profile.put("user/email", value);
				} else if (key.equals("name")) {
					account.profile.put("user/name", value);
				} else if (key.equals("notification")) {
					account.profile.put("notification/status", value);
				} else if (key.equals("status")) {
					account.status = Integer.parseInt(value);
				} else if (key.equals("folder")) {
					String[] w = value.split("\\s+");
					if (w.length != 2 || !isFunction(w[1]) || account.folder(w[0]) != null) {
						throw new IOException(file + ":" + lineNo + ": folder PATH FUNCTION, a new path, FUNCTION one of "
								+ String.join(" ", FUNCTIONS));
					}
					account.folders.add(new Folder(w[0], w[1]));
				} else if (key.equals("message")) {
					Folder f = account.folder(value);
					if (f == null) {
						throw new IOException(file + ":" + lineNo + ": no folder '" + value + "' in this account");
					}
					message = new Message();
					message.id = account.newId();
					message.date = now();
					// The file lists messages oldest first; a folder keeps them newest first.
					f.messages.add(0, message);
				} else if (message == null) {
					throw new IOException(file + ":" + lineNo + ": '" + key + "' outside a message");
				} else if (key.equals("from")) {
					message.from = parseAddress(value);
				} else if (key.equals("to")) {
					message.to = parseAddresses(value);
				} else if (key.equals("cc")) {
					message.cc = parseAddresses(value);
				} else if (key.equals("subject")) {
					message.subject = value;
				} else if (key.equals("date")) {
					message.date = value;
				} else if (key.equals("seen")) {
					message.seen = value.equals("true");
				} else if (key.equals("flag")) {
					message.answered |= value.equals("answered");
					message.flagged |= value.equals("flagged");
				} else if (key.equals("attachment")) {
					String[] w = value.split("\\s+", 4);
					if (w.length != 4) {
						throw new IOException(file + ":" + lineNo + ": attachment ID SIZE MIMETYPE NAME");
					}
					message.attachments.add(new Attachment(w[0], w[3], w[2], Integer.parseInt(w[1])));
				} else if (key.equals("body")) {
					StringBuilder body = new StringBuilder();
					while ((line = in.readLine()) != null && !line.equals(".")) {
						lineNo++;
						body.append(body.length() == 0 ? "" : "\n").append(line);
					}
					lineNo++;
					message.body = body.toString();
				} else {
					throw new IOException(file + ":" + lineNo + ": unknown key '" + key + "'");
				}
			}
		}
		for (Account a : store.accounts) {
			if (a.folderOf("inbox") == null || a.folderOf("sent") == null) {
				throw new IOException(file + ": account " + a.login + " needs an inbox and a sent folder");
			}
		}
		return store;
	}

	private static boolean isFunction(String s) {
		for (String f : FUNCTIONS) {
			if (f.equals(s)) {
				return true;
			}
		}
		return false;
	}

	/** "Name <address>" or a bare address. */
	static Address parseAddress(String s) {
		s = s.trim();
		int lt = s.lastIndexOf('<');
		if (lt >= 0 && s.endsWith(">")) {
			return new Address(s.substring(0, lt).trim(), s.substring(lt + 1, s.length() - 1).trim());
		}
		return new Address("", s);
	}

	/** Comma-separated addresses. */
	static List<Address> parseAddresses(String s) {
		List<Address> list = new ArrayList<Address>();
		for (String part : s.split(",")) {
			if (!part.trim().isEmpty()) {
				list.add(parseAddress(part));
			}
		}
		return list;
	}

	/** A date in the form the client writes ("Dec 18, 11:35:28 AM UTC"). */
	static String now() {
		return new SimpleDateFormat("MMM d, hh:mm:ss a z", Locale.US).format(new Date());
	}

	static void log(String text) {
		System.out.println("[mail-server] " + text);
		System.out.flush();
	}

	/** The account signing in with this user name: its login or its e-mail address. */
	Account findUser(String user) {
		for (Account a : accounts) {
			if (a.login.equals(user) || a.email().equalsIgnoreCase(user)) {
				return a;
			}
		}
		return null;
	}

	/** The account that signed in before under this SessionID, or null. */
	Account findSession(String sessionId) {
		for (Account a : accounts) {
			if (a.sessions.contains(sessionId)) {
				return a;
			}
		}
		return null;
	}

	void addSession(Account a, String sessionId) {
		if (sessionId.isEmpty() || a.sessions.contains(sessionId)) {
			return;
		}
		for (Account other : accounts) {
			other.sessions.remove(sessionId);
		}
		a.sessions.add(sessionId);
		log(a.login + ": signed in under SessionID " + sessionId);
	}

	void setSeen(Account a, Folder f, Message m, boolean seen) {
		m.seen = seen;
		log(a.login + ": " + f.path + " #" + m.id + " seen=" + seen);
	}

	void setProfile(Account a, String category, String id, String value) {
		if (a == null) {
			log("(no account): profile " + category + "/" + id + " = " + value);
			return;
		}
		a.profile.put(category + "/" + id, value);
		log(a.login + ": profile " + category + "/" + id + " = " + value);
	}

	/** Moves a message to the trash folder, or removes it for good when it is in the trash already. */
	void delete(Account a, Folder f, Message m) {
		f.messages.remove(m);
		Folder trash = a.folderOf("trash");
		if (trash != null && trash != f) {
			trash.messages.add(0, m);
			log(a.login + ": " + f.path + " #" + m.id + " moved to " + trash.path);
		} else {
			log(a.login + ": " + f.path + " #" + m.id + " deleted");
		}
	}

	/**
	 * Stores a message sent by the account in its sent folder and delivers a copy to the inbox of
	 * every To, Cc and Bcc address this server holds. A reply marks its original answered.
	 */
	void send(Account a, String kind, Message m, Message original) {
		Folder sent = a.folderOf("sent");
		m.id = a.newId();
		m.seen = true;
		sent.messages.add(0, m);
		log(a.login + ": " + kind + " '" + m.subject + "' stored in " + sent.path + " #" + m.id
				+ (original == null ? "" : " (original #" + original.id + ")"));
		if (original != null && kind.startsWith("Reply")) {
			original.answered = true;
			log(a.login + ": #" + original.id + " answered");
		}
		List<Account> reached = new ArrayList<Account>();
		List<Address> all = new ArrayList<Address>(m.to);
		all.addAll(m.cc);
		all.addAll(m.bcc);
		for (Address to : all) {
			Account r = null;
			for (Account x : accounts) {
				if (x.email().equalsIgnoreCase(to.address)) {
					r = x;
				}
			}
			if (r == null) {
				log(a.login + ": " + to.address + " is not held here, not delivered");
			} else if (!reached.contains(r)) {
				reached.add(r);
				Folder inbox = r.folderOf("inbox");
				Message copy = m.copy(r.newId(), false);
				inbox.messages.add(0, copy);
				// With alerts on, the client is told by a push SMS (CI = the client's account digest,
				// which it sends as SessionID).
				boolean alerts = "all".equals(r.profile.get("notification/status")) && !r.sessions.isEmpty();
				log(r.login + ": new message from " + a.email() + " in " + inbox.path + " #" + copy.id
						+ (alerts ? "" : ", alerts off or never signed in"));
				if (alerts) {
					SmsPush.send("OZMAIL CI=" + r.sessions.get(r.sessions.size() - 1) + " MC=1 SE=" + a.email()
							+ " SB=" + m.subject);
				}
			}
		}
	}

	/** All accounts, folders and messages, as text. */
	String dump() {
		StringBuilder b = new StringBuilder();
		for (Account a : accounts) {
			b.append("account ").append(a.login).append(" <").append(a.email()).append(">");
			for (Map.Entry<String, String> e : a.profile.entrySet()) {
				b.append(' ').append(e.getKey()).append('=').append(e.getValue());
			}
			b.append(" sessions=").append(a.sessions).append('\n');
			for (Folder f : a.folders) {
				b.append("  folder ").append(f.path).append(" (").append(f.function).append(") ")
						.append(f.messages.size()).append(" messages, ").append(f.unseen()).append(" unseen\n");
				for (Message m : f.messages) {
					b.append("    #").append(m.id).append(m.seen ? " seen" : " unseen")
							.append(m.answered ? " answered" : "").append(" from ").append(m.from)
							.append(" to ").append(m.to).append(m.cc.isEmpty() ? "" : " cc " + m.cc)
							.append(" '").append(m.subject).append("' ").append(m.body.length()).append(" chars");
					for (Attachment at : m.attachments) {
						b.append(" [").append(at.name).append(']');
					}
					b.append('\n');
				}
			}
		}
		return b.toString();
	}
}
