package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the e-mail client's mail server: answers one SyncML request of the client from the
 * store. The reply holds the header status first, then one Status and one Results per command,
 * each with CmdRef = the command's CmdID.
 *
 * Commands: Get ./AccountView/ (folders), Get ./MailboxView/PATH (at most 20 messages, newest
 * first; with the filter "direction" next = the older ones after the filter's "message", previous
 * = the newer ones before it; the Page marker's "ended" says no more messages follow
 * in the direction asked), Get ./MessageView/ID (the body from "offset", at most "maxsize"
 * chars), Replace ./MessageView/ID (Header seen="true|false"), Put with LocName Send, Reply,
 * ReplyAll or Forward (a reply goes to the original's sender too, a reply to all also to the
 * original's recipients), Delete ./MessageView/ID, Get and Replace ./ProfileView (categories
 * term, user, notification, devid, ...), Get ./SoftwareUpgrade (the data file's upgrade: 205
 * offered, 405 required, 200 none). A message or folder is named by the path of its LocURI, or
 * by the query when the path is empty.
 *
 * Sign-in: the header Cred (Base64 of "user:password", user = login or e-mail address) is checked
 * against the account: a wrong one gets header status 401 with a Chal. A request without Cred is
 * taken as the account that signed in before under the same SessionID; if there is none, it gets
 * 407 with a Chal, unless it asks only for the terms, the device id or an upgrade. While an upgrade
 * is required, every reply but one to an upgrade check alone has header status 405; else an
 * account's replies have the header status its data gives (e.g. 921).
 */
final class SyncSession {

	private static final int PAGE = 20;
	private static final String MAILBOX = "./MailboxView/";
	private static final String MESSAGE = "./MessageView/";
	private static final String OZMAIL = "<OzMail xmlns=\"syncml:ozmail\">";
	private static int replies;

	/** What one command gives: its status, and the content of its Results. */
	private static final class Result {
		final int status;
		String targetRef;
		final StringBuilder items = new StringBuilder();

		Result(int status) {
			this.status = status;
		}
	}

	private final MailStore store;
	private final Element header;
	private final Element body;
	private final String msgId;
	private MailStore.Account account;
	private final StringBuilder out = new StringBuilder();
	private int cmdId = 1;

	SyncSession(MailStore store, Element root) {
		this.store = store;
		this.header = child(root, "SyncHdr");
		this.body = child(root, "SyncBody");
		this.msgId = text(header, "MsgID");
		if (header == null || body == null) {
			throw new IllegalArgumentException("no SyncHdr or SyncBody");
		}
	}

	/** A reply to a request that could not be read. */
	static String badRequest() {
		return open("", "", "") + status(1, "", "0", "SyncHdr", 400, "") + close();
	}

	String answer() {
		String sessionId = text(header, "SessionID");
		String cred = text(header, "Cred", "Data");
		int code = 200;
		String user = "";
		if (!cred.isEmpty()) {
			String[] up = MailServer.decodeCred(cred);
			user = up == null ? "?" : up[0];
			account = up == null ? null : store.findUser(up[0]);
			if (account == null || !account.password.equals(up[1])) {
				MailStore.log("sign-in refused for '" + user + "'");
				account = null;
				code = 401;
			} else {
				store.addSession(account, sessionId);
			}
		} else if (!sessionId.isEmpty()) {
			account = store.findSession(sessionId);
		}
		List<Element> commands = elements(body, null);
		boolean upgradeCheck = true;
		for (int i = 0; i < commands.size(); i++) {
			upgradeCheck &= upgradeCheck(commands.get(i));
			if (code == 200 && account == null && !anonymous(commands.get(i))) {
				code = 407;
			}
		}
		if (code == 200 && store.upgradeRequired && !upgradeCheck) {
			code = 405;
		} else if (code == 200 && account != null && account.status != 0) {
			code = account.status;
		}
		out.append(open(sessionId, text(header, "Meta", "Data", "Devinf", "DevID"),
				text(header, "Target", "LocURI")));
		String chal = code != 401 && code != 407 ? ""
				: "<Chal><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic</Type>"
				+ "<Format xmlns=\"syncml:metinf\">b64</Format></Meta></Chal>";
		out.append(status(1, msgId, "0", "SyncHdr", code, chal));
		StringBuilder log = new StringBuilder("MsgID " + msgId + " " + (account != null ? account.login
				: user.isEmpty() ? "(no Cred)" : user) + " [" + code + "]:");
		for (Element cmd : commands) {
			Element item = child(cmd, "Item");
			String ref = text(cmd, "CmdID");
			Result r = code != 200 ? new Result(code) : item == null ? new Result(400) : handle(cmd.getTagName(), item);
			out.append(status(++cmdId, msgId, ref, cmd.getTagName(), r.status, ""));
			if (code == 200) {
				out.append("<Results><CmdID>").append(++cmdId).append("</CmdID><MsgRef>").append(esc(msgId))
						.append("</MsgRef><CmdRef>").append(esc(ref)).append("</CmdRef>");
				if (r.targetRef != null) {
					out.append("<TargetRef>").append(esc(r.targetRef)).append("</TargetRef>");
				}
				out.append(r.items).append("</Results>");
			}
			String locName = text(item, "Target", "LocName");
			log.append(' ').append(cmd.getTagName()).append(' ').append(text(item, "Target", "LocURI"))
					.append(locName.isEmpty() ? "" : " " + locName).append(" -> ").append(r.status).append(';');
		}
		MailStore.log(log.toString());
		return out.append(close()).toString();
	}

	/** Whether the command may be answered without an account: terms, device id, upgrade. */
	private static boolean anonymous(Element cmd) {
		Element item = child(cmd, "Item");
		String uri = text(item, "Target", "LocURI");
		if (upgradeCheck(cmd)) {
			return true;
		}
		String category = cmd.getTagName().equals("Get")
				? params(path(item, "Target", "Filter", "Record", "Item", "Data", "OzMail")).get("category")
				: attr(path(item, "Data", "OzMail", "Profile"), "category");
		return uri.startsWith("./ProfileView") && ("term".equals(category) || "devid".equals(category));
	}

	private static boolean upgradeCheck(Element cmd) {
		return cmd.getTagName().equals("Get") && text(cmd, "Item", "Target", "LocURI").startsWith("./SoftwareUpgrade");
	}

	private Result handle(String cmd, Element item) {
		Element target = child(item, "Target");
		String uri = text(target, "LocURI");
		if (cmd.equals("Get")) {
			if (uri.startsWith("./AccountView")) {
				return folders();
			} else if (uri.startsWith(MAILBOX)) {
				return list(name(MAILBOX, uri), params(path(target, "Filter", "Record", "Item", "Data", "OzMail")));
			} else if (uri.startsWith(MESSAGE)) {
				return fetch(name(MESSAGE, uri), params(path(target, "Filter", "Field", "Item", "Data", "OzMail")));
			} else if (uri.startsWith("./ProfileView")) {
				return profile(params(path(target, "Filter", "Record", "Item", "Data", "OzMail")).get("category"));
			} else if (uri.startsWith("./SoftwareUpgrade")) {
				return upgrade();
			}
			return new Result(404);
		} else if (cmd.equals("Put")) {
			return send(text(target, "LocName"), name(MESSAGE, uri), path(item, "Data", "OzMail", "Message"));
		} else if (cmd.equals("Replace") && uri.startsWith(MESSAGE)) {
			return seen(name(MESSAGE, uri), path(item, "Data", "OzMail", "Message", "Header"));
		} else if (cmd.equals("Replace") && uri.startsWith("./ProfileView")) {
			Element profile = path(item, "Data", "OzMail", "Profile");
			List<Element> entries = elements(profile, "ProfileEntry");
			if (entries.isEmpty()) {
				return new Result(400);
			}
			for (Element e : entries) {
				store.setProfile(account, attr(profile, "category"), attr(e, "id"), e.getTextContent());
			}
			return new Result(200);
		} else if (cmd.equals("Delete") && uri.startsWith(MESSAGE)) {
			MailStore.Folder f = account.folderHolding(name(MESSAGE, uri));
			if (f == null) {
				return new Result(404);
			}
			store.delete(account, f, f.messages.get(f.indexOf(name(MESSAGE, uri))));
			Result r = new Result(200);
			r.targetRef = folderUri(f);
			return r;
		}
		return cmd.equals("Get") || cmd.equals("Replace") || cmd.equals("Delete") ? new Result(404) : new Result(406);
	}

	/** The data file's upgrade: Status 205 with the version offered or 405 required, with Url and Text; else 200. */
	private Result upgrade() {
		Result r = new Result(store.upgradeUrl == null ? 200 : store.upgradeRequired ? 405 : 205);
		r.items.append("<Item><Data><Upgrade><Status>").append(r.status).append("</Status>");
		if (r.status == 205) {
			r.items.append("<DevInf><SwV>").append(esc(store.upgradeVersion)).append("</SwV></DevInf>");
		}
		if (r.status != 200) {
			r.items.append("<Url>").append(esc(store.upgradeUrl)).append("</Url><Text>").append(esc(store.upgradeText))
					.append("</Text>");
		}
		r.items.append("</Upgrade></Data></Item>");
		return r;
	}

	private Result folders() {
		Result r = new Result(200);
		for (MailStore.Folder f : account.folders) {
			boolean own = f.function.equals("other");
			r.items.append("<Item><Source><LocURI>").append(esc(folderUri(f))).append("</LocURI></Source><Data>")
					.append(OZMAIL).append("<Mailbox><MailboxName Type=\"").append(own ? "user" : "system")
					.append("\">").append(esc(f.path)).append("</MailboxName><Properties function=\"")
					.append(f.function).append("\" read=\"true\" write=\"true\" delete=\"true\" rename=\"")
					.append(own).append("\"/><Unseen>").append(f.unseen()).append("</Unseen><Total>")
					.append(f.messages.size()).append("</Total></Mailbox></OzMail></Data></Item>");
		}
		return r;
	}

	private Result list(String path, Map<String, String> filter) {
		MailStore.Folder f = account.folder(path);
		if (f == null) {
			return new Result(404);
		}
		int size = f.messages.size();
		int from = 0;
		int to = Math.min(size, PAGE);
		String anchor = filter.containsKey("message") ? name(MESSAGE, filter.get("message")) : "";
		if (!anchor.isEmpty()) {
			int at = f.indexOf(anchor);
			if (at < 0) {
				return new Result(404);
			}
			if ("previous".equals(filter.get("direction"))) {
				from = Math.max(0, at - PAGE);
				to = at;
			} else {
				from = at + 1;
				to = Math.min(size, from + PAGE);
			}
		}
		boolean ended = "previous".equals(filter.get("direction")) ? from == 0 : to >= size;
		Result r = new Result(200);
		r.targetRef = folderUri(f);
		for (int i = from; i < to; i++) {
			message(r.items, f.messages.get(i), "");
		}
		r.items.append("<Item><Page ended=\"").append(ended).append("\"/></Item>");
		return r;
	}

	private Result fetch(String id, Map<String, String> filter) {
		MailStore.Folder f = account.folderHolding(id);
		if (f == null) {
			return new Result(404);
		}
		MailStore.Message m = f.messages.get(f.indexOf(id));
		int total = m.body.length();
		int offset = Math.min(total, Math.max(0, number(filter.get("offset"), 0)));
		int max = number(filter.get("maxsize"), 0);
		int end = max > 0 ? offset + Math.min(total - offset, max) : total;
		String chunk = m.body.substring(offset, end);
		Result r = new Result(200);
		r.targetRef = folderUri(f);
		message(r.items, m, "<Content><ContentData totalsize=\"" + total + "\" currentsize=\"" + chunk.length()
				+ "\" ended=\"" + (end >= total) + "\" offset=\"" + offset + "\">" + esc(chunk)
				+ "</ContentData></Content>");
		return r;
	}

	private Result profile(String category) {
		StringBuilder entries = new StringBuilder();
		if ("term".equals(category)) {
			entry(entries, "text", store.terms);
		} else if ("devid".equals(category)) {
			entry(entries, "devid", text(header, "Meta", "Data", "Devinf", "DevID"));
		} else if ("user".equals(category)) {
			entry(entries, "email", account.email());
			entry(entries, "name", account.name());
		} else {
			for (Map.Entry<String, String> e : account.profile.entrySet()) {
				if (e.getKey().startsWith(category + "/")) {
					entry(entries, e.getKey().substring(category.length() + 1), e.getValue());
				}
			}
		}
		if (entries.length() == 0) {
			return new Result(404);
		}
		Result r = new Result(200);
		r.items.append("<Item><Source><LocURI>./ProfileView</LocURI></Source><Data>").append(OZMAIL)
				.append("<Profile category=\"").append(esc(category)).append("\">").append(entries)
				.append("</Profile></OzMail></Data></Item>");
		return r;
	}

	private static void entry(StringBuilder b, String id, String value) {
		b.append("<ProfileEntry id=\"").append(esc(id)).append("\">").append(esc(value)).append("</ProfileEntry>");
	}

	private Result seen(String id, Element messageHeader) {
		MailStore.Folder f = account.folderHolding(id);
		String seen = attr(messageHeader, "seen");
		if (f == null) {
			return new Result(404);
		}
		if (!seen.equals("true") && !seen.equals("false")) {
			return new Result(400);
		}
		store.setSeen(account, f, f.messages.get(f.indexOf(id)), seen.equals("true"));
		Result r = new Result(200);
		r.targetRef = folderUri(f);
		return r;
	}

	private Result send(String kind, String originalId, Element message) {
		if (!kind.equals("Send") && !kind.equals("Reply") && !kind.equals("ReplyAll") && !kind.equals("Forward")
				|| message == null) {
			return new Result(400);
		}
		MailStore.Message original = null;
		if (!originalId.isEmpty()) {
			MailStore.Folder f = account.folderHolding(originalId);
			if (f == null) {
				return new Result(404);
			}
			original = f.messages.get(f.indexOf(originalId));
		}
		Element h = child(message, "Header");
		MailStore.Message m = new MailStore.Message();
		m.subject = text(h, "Subject");
		Element from = child(h, "From");
		m.from = new MailStore.Address(from == null ? account.name() : from.getTextContent(),
				attr(from, "address").isEmpty() ? account.email() : attr(from, "address"));
		m.to = recipients(child(h, "To"));
		m.cc = recipients(child(h, "Cc"));
		m.bcc = recipients(child(h, "Bcc"));
		if (original != null && kind.startsWith("Reply")) {
			// The client sends only the addresses added by hand: a reply goes to the original's
			// sender as well, a reply to all also to the original's other recipients, less this account.
			List<MailStore.Address> implied = new ArrayList<MailStore.Address>();
			implied.add(original.from);
			if (kind.equals("ReplyAll")) {
				implied.addAll(original.to);
				implied.addAll(original.cc);
			}
			for (MailStore.Address a : implied) {
				if (!a.address.equalsIgnoreCase(account.email()) && !holds(m, a.address)) {
					m.to.add(a);
				}
			}
		}
		if (m.to.isEmpty() && m.cc.isEmpty() && m.bcc.isEmpty()) {
			return new Result(400);
		}
		m.date = text(h, "Date").isEmpty() ? MailStore.now() : text(h, "Date");
		m.body = text(message, "Content", "ContentData");
		List<Element> named = elements(h, "Attachment");
		named.addAll(elements(message, "Attachment"));
		for (Element a : named) {
			MailStore.Attachment found = null;
			for (int i = 0; original != null && i < original.attachments.size(); i++) {
				if (original.attachments.get(i).id.equals(attr(a, "id"))) {
					found = original.attachments.get(i);
				}
			}
			if (found == null) {
				MailStore.log(account.login + ": attachment " + attr(a, "id") + " '" + attr(a, "name")
						+ "' is not in the original, left out");
			} else {
				m.attachments.add(found);
			}
		}
		store.send(account, kind, m, original);
		Result r = new Result(200);
		r.targetRef = folderUri(account.folderOf("sent"));
		return r;
	}

	private static boolean holds(MailStore.Message m, String address) {
		List<MailStore.Address> all = new ArrayList<MailStore.Address>(m.to);
		all.addAll(m.cc);
		all.addAll(m.bcc);
		for (MailStore.Address a : all) {
			if (a.address.equalsIgnoreCase(address)) {
				return true;
			}
		}
		return false;
	}

	private static List<MailStore.Address> recipients(Element list) {
		List<MailStore.Address> result = new ArrayList<MailStore.Address>();
		for (Element e : elements(list, "Recipient")) {
			if (!attr(e, "address").isEmpty()) {
				result.add(new MailStore.Address(e.getTextContent(), attr(e, "address")));
			}
		}
		return result;
	}

	/** One message as a Results Item; content is the Content element of a fetch, or "". */
	private static void message(StringBuilder b, MailStore.Message m, String content) {
		b.append("<Item><Source><LocURI>").append(MESSAGE).append(esc(m.id)).append('?').append(esc(m.id))
				.append("</LocURI></Source><Data>").append(OZMAIL).append("<Message attachment=\"")
				.append(!m.attachments.isEmpty()).append("\" seen=\"").append(m.seen).append("\"><Header><Subject>")
				.append(esc(m.subject)).append("</Subject><From address=\"").append(esc(m.from.address)).append("\">")
				.append(esc(m.from.name)).append("</From>");
		addresses(b, "To", m.to);
		if (!m.cc.isEmpty()) {
			addresses(b, "Cc", m.cc);
		}
		if (!m.bcc.isEmpty()) {
			b.append("<Bcc address=\"").append(esc(m.bcc.get(0).address)).append("\">")
					.append(esc(m.bcc.get(0).name)).append("</Bcc>");
		}
		b.append("<Date>").append(esc(m.date)).append("</Date><DisplaySize>").append(m.body.length())
				.append("</DisplaySize>");
		if (m.answered || m.flagged) {
			b.append("<FlagSet>").append(m.answered ? "<Flag>answered</Flag>" : "")
					.append(m.flagged ? "<Flag>flagged</Flag>" : "").append("</FlagSet>");
		}
		b.append("</Header>");
		for (MailStore.Attachment a : m.attachments) {
			b.append("<Attachment name=\"").append(esc(a.name)).append("\" id=\"").append(esc(a.id))
					.append("\" size=\"").append(a.size).append("\"><MimeType>").append(esc(a.mimeType))
					.append("</MimeType><Encoding>none</Encoding></Attachment>");
		}
		b.append(content).append("</Message></OzMail></Data></Item>");
	}

	private static void addresses(StringBuilder b, String element, List<MailStore.Address> list) {
		b.append('<').append(element).append(" count=\"").append(list.size()).append("\" truncated=\"false\">");
		for (MailStore.Address a : list) {
			b.append("<Recipient address=\"").append(esc(a.address)).append("\">").append(esc(a.name))
					.append("</Recipient>");
		}
		b.append("</").append(element).append('>');
	}

	private static String folderUri(MailStore.Folder f) {
		return MAILBOX + f.path + "?" + f.path;
	}

	private static String open(String sessionId, String devId, String target) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2"
				+ "</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>" + esc(sessionId) + "</SessionID><MsgID>"
				+ nextReply() + "</MsgID><Target><LocURI>" + esc(devId) + "</LocURI></Target><Source><LocURI>"
				+ esc(target) + "</LocURI></Source></SyncHdr><SyncBody>";
	}

	private static synchronized int nextReply() {
		return ++replies;
	}

	private static String status(int id, String msgRef, String cmdRef, String cmd, int code, String chal) {
		return "<Status><CmdID>" + id + "</CmdID><MsgRef>" + esc(msgRef)
				+ "</MsgRef><CmdRef>" + esc(cmdRef) + "</CmdRef><Cmd>" + cmd + "</Cmd>" + chal + "<Data>" + code
				+ "</Data></Status>";
	}

	private static String close() {
		return "</SyncBody></SyncML>";
	}

	/** The path of a LocURI after the prefix, or its query when the path is empty. */
	private static String name(String prefix, String uri) {
		String rest = uri.startsWith(prefix) ? uri.substring(prefix.length()) : uri;
		int q = rest.indexOf('?');
		if (q < 0) {
			return rest;
		}
		return q > 0 ? rest.substring(0, q) : rest.substring(q + 1);
	}

	private static int number(String s, int fallback) {
		try {
			return s == null ? fallback : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	/** PropParam values of an OzMail element, by name. */
	private static Map<String, String> params(Element ozmail) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Element p : elements(ozmail, "PropParam")) {
			map.put(attr(p, "name"), p.getTextContent());
		}
		return map;
	}

	private static String attr(Element e, String name) {
		return e == null ? "" : e.getAttribute(name);
	}

	/** The child elements of that name (all of them when name is null). */
	private static List<Element> elements(Element e, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element child(Element e, String name) {
		List<Element> list = elements(e, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static Element path(Element e, String... names) {
		for (String n : names) {
			e = child(e, n);
		}
		return e;
	}

	private static String text(Element e, String... names) {
		e = path(e, names);
		return e == null ? "" : e.getTextContent();
	}
}
