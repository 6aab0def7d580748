/*
 * Builds SyncML 1.2 XML requests for a mail and profile service: static factories create commands
 * whose short type picks the request, and encode turns an array of commands into one UTF-8
 * document. The first command supplies the header (session, optional target mailbox, optional
 * basic-auth credentials, device id). Each command then adds one Get, Put, Replace or Delete
 * element, filled by fillPlaceholders from its meta strings, its recipient and attachment arrays
 * and its SettingsTable values. Each command takes a session number from a class-wide counter and
 * a message id that is also recorded as an entry with status 200. setCredentials must run before
 * encode for the header to carry credentials.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A SyncML mail command and the encoding of a batch of commands.
 */
public final class SyncCommand extends ChunkCodec {

	/**
	 * Selects the XML template in encode: 1 account, 2 mailbox, 3 message content, 11 seen flag,
	 * 0/4/5/12 forward/reply/send/reply-all, 6 delete, 14 to 17 profile and upgrade; any other
	 * value adds no element.
	 */
	public short type;
	/**
	 * Three-digit value from nextSequence, written as the header MsgID and used as the prefix of
	 * every message id of this command.
	 */
	private String sessionId;

	// main array data
	private String[] params;
	/**
	 * Values for encode's per-type templates: the string array that each factory passes in the
	 * position after its own meta parameter.
	 */
	private String[] meta;
	/**
	 * Only flags[0] is read, as the seen value of a type 11 command.
	 */
	private boolean[] flags;
	/**
	 * For mail commands: names, To, Cc and Bcc arrays at 0 to 3, and attachment names and ids at 4
	 * and 5.
	 */
	private Object[] extra;

	/**
	 * Supplies the values of the filter, content, profile and answer types; it must exist before
	 * nextMessageId runs, because addEntry creates its entries.
	 */
	public SettingsTable data;
	/**
	 * A command built with no parent is its own parent.
	 */
	private SyncCommand parent;

	/**
	 * One SettingsTable entry per call to nextMessageId, so a new command already holds one.
	 */
	private Vector entries = new Vector(1);

	/**
	 * Records the message id under the command type with the given status.
	 */
	private void addEntry(short type, String msgId, short status) {
		entries.addElement(data.newEntry(type, msgId, status));
	}
	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size() - 1.
	 */
	public final SettingsTable.SettingsEntry getEntry(int i)
	{
		if(entries != null)return (SettingsTable.SettingsEntry)entries.elementAt(i);
		return null;
	}
	/**
	 * Returns -1 to signal that there is no entry list at all, as opposed to an empty one.
	 */
	public final int size()
	{
		if(entries == null)return -1;
		return entries.size();
	}
	/**
	 * The factories pass their own meta array as params (header values) and their string array as
	 * meta (body values).
	 */
	private SyncCommand(
		SyncCommand parent,
		short type,
		String[] params,
		String[] meta,
		int[] ints,
		boolean[] flag,
		Object[] reply) {
		// Self-reference keeps parent from being null.
		if (parent == null) {
			this.parent = this;
		} else {
			this.parent = parent;
		}

		this.type = type;
		// Must run before nextMessageId, which prefixes the message id with sessionId.
		sessionId = nextSequence();

		this.params = params;
		this.meta = meta;
		this.flags = flag;
		this.extra = reply;

		// Created before the message id because nextMessageId calls addEntry, which needs data,
		// and it records this.type, which is already set.
		data = new SettingsTable();
		// Only this call sets messageId, so later public calls to nextMessageId add entries but do
		// not change the CmdID that encode writes.
		messageId = nextMessageId();
	}

	/**
	 * Concatenates every command into one SyncBody; for an empty array nothing is built and the
	 * empty byte array is returned.
	 */
	public static final byte[] encode(SyncCommand[] cmd, short serviceId) {
		final int len = cmd.length;
		StringBuffer xml = null;
		for (int i = 0; i < len; i++) {

			SyncCommand p = cmd[i];
			short type = p.type;
			// Only the first command's type, sessionId and params shape the header, so the
			// commands of one batch are expected to share a session.
			if (i == 0) {
				xml = new StringBuffer();
				String header = SyncCommand.
					buildHeader(type,
					false, p.sessionId, p.params);

				xml.append(header).append("<SyncBody>");
			}

			String cmdXML = null;
			String[] args = null;

			if (type == 1) {
				// account view
				args = new String[] {
					p.messageId
				};
				cmdXML =
					"<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./AccountView/</LocURI></Target></Item></Get>";
			} else if (
				type == 2) {
				// mailbox view, optionally relative to a message
				String filter = "";
				// The relative filter is added only when a reference message is given in meta[2];
				// its query comes from meta[3], and the direction is data.modeValues[1].
				if ((p.data != null) &&
					!TextUtil.isEmpty(p.meta[2])) {
					String uri = buildLocUri("./MessageView/",
							p.meta[2], p.meta[3]);

					filter = "<Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"mode\">relative</PropParam><PropParam name=\"direction\">%1</PropParam><PropParam name=\"message\">%2</PropParam></OzMail></Data></Item></Record></Filter>";

					String[] filterValues = new String[] {
						p.data.modeValues[1], uri
					};
					filter = fillPlaceholders(filter, filterValues);
				}

				// %2 is the mailbox URI from meta[0] plus the query meta[1]; %3 is the filter or
				// "".
				args = new String[] {
					p.messageId,
					buildLocUri("./MailboxView/",
						p.meta[0], p.meta[1]),
						filter
				};
				cmdXML =
					"<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\"" +
					">xml</Format><Type xmlns=\"syncml:metinf\">application/v" +
					"nd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2" +
					"</LocURI>%3</Target></Item></Get>";
			} else if (type == 11) {
				// seen flag of a message
				args = new String[] {
					p.messageId,
					buildLocUri("./MessageView/",
						p.meta[1], p.meta[3]),
						buildLocUri("./MailboxView/",
						p.meta[0], p.meta[2]),
						p.flags[0] ? "true" : "false"
				};
				// %2 is the message URI (meta[1], query meta[3]), %3 the parent mailbox URI
				// (meta[0], query meta[2]), and %4 the text "true" or "false" from flags[0].
				cmdXML = "<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI></Target><TargetParent><LocURI>%3</LocURI></TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header seen=\"%4\"/></Message></OzMail></Data></Item></Replace>";
			} else if ((type == 3)) {
				// message content from an offset
				args = new String[] {
					p.messageId,
					buildLocUri("./MessageView/",
						p.meta[1], p.meta[3]),
						Integer.toString(p.data.intPair[0]),
						Integer.toString(p.data.intPair[1]),
						buildLocUri("./MailboxView/",
						p.meta[0], p.meta[2])
				};
				// The offset and maxsize properties come from data.intPair[0] and intPair[1], so
				// the caller sets them on data before encoding.
				cmdXML = "<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><Filter><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"all\"/><PropParam name=\"offset\">%3</PropParam><PropParam name=\"maxsize\">%4</PropParam></OzMail></Data></Item></Field></Filter></Target><TargetParent><LocURI>%5</LocURI></TargetParent></Item></Get>";
			} else if (type == 5 ||
				type == 12 ||
				type == 4 ||
				type == 0) {
				// send, reply all, reply, forward
				args = new String[] {
					p.messageId,
					buildLocUri("./MessageView/",
						p.meta[1], p.meta[3]),
					(type == 5 ? "Send" :
						(type == 12 ? "ReplyAll" :
						(type == 4 ? "Reply" :
						"Forward"))),
						buildLocUri("./MailboxView/",
						p.meta[0], p.meta[2]),
						escapeXml(p.meta[4]),
						TextUtil.isEmpty(p.meta[6]) ? "" :
							escapeXml(p.meta[6]),
							TextUtil.isEmpty(p.meta[5]) ? "" :
							escapeXml(p.meta[5]),
							buildElement("To",
							buildRecipients((String[])p.extra[1],
							(String[])(p.extra[0] != null ?
							p.extra[0] : null))),
							p.extra[2] == null ? "" :
								((String[])p.extra[2]).length == 0 ? "" :
							buildElement("Cc",
							buildRecipients((String[])p.extra[2], null)),
							p.extra[3] == null ? "" :
								((String[])p.extra[3]).length == 0 ? "" :
							buildElement("Bcc",
							buildRecipients((String[])p.extra[3], null)),
							buildElement("Date", escapeXml(p.meta[7])),
							type == 0 ?
							buildAttachments(
							(String[])p.extra[4],
							(String[])p.extra[5]) : "",
							TextUtil.isEmpty(p.meta[8]) ? "0" :
							Integer.toString(p.meta[8].length()),
							
							TextUtil.isEmpty(p.meta[8]) ? "" :
								escapeXml(p.meta[8])
				};
				// %6 is the escaped sender address from meta[6], %7 the name from meta[5], and %8
				// to %a the To, Cc and Bcc elements, Cc and Bcc left out when null or empty. %b is
				// the date, and %c the attachments, type 0 only. currentsize is the character
				// count of the unescaped body, so "hello" gives 5 even though the escaped text in
				// %e may be longer.
				cmdXML = "<Put><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><LocName>%3</LocName></Target><TargetParent><LocURI>%4</LocURI></TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header><Subject>%5</Subject><From address=\"%6\">%7</From>%8%9%a%b%c</Header><Content><ContentData currentsize=\"%d\">%e</ContentData></Content></Message></OzMail></Data></Item></Put>";
			} else if (type == 6) {
				// delete a message
				args = new String[] {
					p.messageId,
					buildLocUri("./MessageView/",
						p.meta[1], p.meta[3]),
						buildLocUri("./MailboxView/",
						p.meta[0], p.meta[2])
				};

				// Same URI layout as the seen command: message URI at %2, parent mailbox URI at
				// %3.
				cmdXML = "<Delete><CmdID>%1</CmdID><Meta><Format" +
					" xmlns=\"syncml:metinf\">xml</Format><Type xmlns=" +
					"\"syncml:metinf\">application/vnd.syncml-oz+xml</Type>" +
					"</Meta><Item><Target><LocURI>%2</LocURI><LocName>Delete" +
					"</LocName></Target><TargetParent><LocURI>%3</LocURI></Ta" +
					"rgetParent></Item></Delete>";
			}
			else if(type == 15)
			{
				// profile entry
				args = new String[] {
					p.messageId,
					SettingsTable.TERMS[1],
					SettingsTable.STATUS_NAMES[0],
					p.data.optionValues[0]
				};
				// Category, entry id and value come from SettingsTable's TERMS[1] and
				// STATUS_NAMES[0] and from data.optionValues[0].
				cmdXML = "<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI></Target>"+
							"<Data><OzMail xmlns=\"syncml:ozmail\"><Profile category=\"%2\"><ProfileEntry id=\"%3\">%4</ProfileEntry></Profile></OzMail></Data></Item></Replace>";

			}else if (type == 14)
			{
				// profile of a category
				args = new String[]
				{
					p.messageId,p.data.termValues[0]

				};
				// The category filter value is data.termValues[0].
				cmdXML = "<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta>"+
							"<Item><Target><LocURI>./ProfileView</LocURI><Filter><Record><Item><Data>"+
							"<OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"category\">%2</PropParam></OzMail>"+
							"</Data></Item></Record></Filter></Target></Item></Get>";

			}
			else if(type == 16)
			{
				// software upgrade
				args = new String[]
				{
					p.messageId
				};
				// The request carries only its CmdID; buildHeader has already cleared the target
				// fields for type 16.
				cmdXML = "<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./SoftwareUpgrade</LocURI></Target></Item></Get>";
				
			}else if(type == 17)
			{
				// answer profile entry
				args = new String[]
				{
					p.messageId,
					SettingsTable.TERMS[0],
					SettingsTable.ANSWER[0],
					p.data.acceptedValues[0]
				};
				// The profile category is TERMS[0], the entry is ANSWER[0], and the value is
				// data.acceptedValues[0].
				cmdXML = "<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item>"+
							"<Target><LocURI>./ProfileView</LocURI></Target>"+
							"<Data><OzMail xmlns=\"syncml:ozmail\"><Profile category=\"%2\"><ProfileEntry id=\"%3\">%4</ProfileEntry>"+
							"</Profile></OzMail></Data></Item></Replace>";

			}
			// Unknown types leave cmdXML null and contribute nothing, but the header and closing
			// tags are still written.
			if (cmdXML != null) {
				xml.append(fillPlaceholders(cmdXML, args));
			}
		}

		if (xml != null) {
			xml.append("</SyncBody></SyncML>");
			try {
				String dx = xml.toString();
				// The whole document is encoded as UTF-8 to match the encoding declared in the
				// header.
				return dx.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Reached for an empty batch, or after a failed UTF-8 encoding, in which case the partial
		// XML is dropped.
		return "".getBytes();
	}
	//---------------------------------------------
	// sync mail commands
	//---------------------------------------------
	public final static SyncCommand createSendMail(SyncCommand p, String[] meta,
		String mailbox, String message, String mailboxQuery, String messageQuery,
		String subject, String fromName, String fromAddress,
		String[] toNames, String[] to, String[] cc, String[] bcc,
		String date, String body,
		String[] attachNames, String[] attachIds) {
		// Type 0 is the only mail type that encodes attachments, and it is written as LocName
		// "Forward".
		return new SyncCommand(p, (short) 0, meta,
			new String[] {
			mailbox, message, mailboxQuery, messageQuery, subject,
			fromName, fromAddress, date, body
			},
				null, null,
				new Object[] {
					toNames, to, cc, bcc, attachNames, attachIds
				});
	}

	/**
	 * Type 1 needs no body values; only the header params are used.
	 */
	public final static SyncCommand createGetAccount(SyncCommand p,
		String[] meta)
	{
		return new SyncCommand(p,
			(short) 1, meta, null, null, null, null);
	}

	/**
	 * Type 3 fetches message content; the strings fill meta[0] to meta[3] for the mailbox and
	 * message URIs.
	 */
	public final static SyncCommand createGetMessages(SyncCommand p,
		String[] meta, String email, String name,
		String imapUrl, String filter) {
		return new SyncCommand(p, (short) 3, meta,
			new String[] {
			email, name, imapUrl, filter
			}, null, null, null);
	}

	/**
	 * Type 2; the filter string lands in meta[3], which becomes the query of the relative message
	 * URI.
	 */
	public final static SyncCommand createFilterMessage(SyncCommand p,
		String[] meta, int offset, String email, String name,
		String imapUrl, String filter, boolean paging) {
		return new SyncCommand(p, (short) 2, meta,
			new String[] {
			email, name, imapUrl, filter
			}, new int[] {
			offset
			}, new boolean[] {
			paging
			}, null);
	}

	/**
	 * Type 4, encoded as LocName "Reply"; extra has no attachment slots, which encode reads only
	 * for type 0.
	 */
	public final static SyncCommand createReply(SyncCommand p,
		String[] meta,
		String mailbox, String message, String mailboxQuery, String messageQuery,
		String subject, String fromName, String fromAddress,
		String[] toNames, String[] to, String[] cc,
		String[] bcc, String date, String body) {
		return new SyncCommand(p, (short) 4, meta,
			new String[] {
			mailbox, message, mailboxQuery, messageQuery, subject,
			fromName, fromAddress, date, body
			},
				null, null,
				new Object[] {
					toNames, to, cc, bcc
				});
	}

	/**
	 * Type 5, encoded as LocName "Send".
	 */
	public final static SyncCommand createSend(SyncCommand p,
		String[] meta,
		String mailbox, String message, String mailboxQuery, String messageQuery,
		String subject, String fromName, String fromAddress,
		String[] toNames, String[] to, String[] cc,
		String[] bcc, String date, String body) {
		return new SyncCommand(p, (short) 5, meta,
			new String[] {
			mailbox, message, mailboxQuery, messageQuery, subject,
			fromName, fromAddress, date, body
			},
				null, null,
				new Object[] {
					toNames, to, cc, bcc
				});
	}

	/**
	 * Type 6; meta order matches the URI indexes that encode uses for delete.
	 */
	public final static SyncCommand createDelete(SyncCommand p,
		String[] meta,
		String email, String name, String imapUrl, String messageId) {
		return new SyncCommand(p, (short) 6, meta,
			new String[] {
			email, name, imapUrl, messageId
			}, null, null, null);
	}

	/**
	 * The flags array is kept in extra[0]; toMark becomes the flags field, and toMark[0] is the
	 * seen value that is written.
	 */
	public final static SyncCommand createMarkSeen(SyncCommand p,
		String[] meta,
		String email, String name, String imapUrl, String messageId,
		short[] flags, boolean[] toMark) {
		return new SyncCommand(p, (short) 11, meta,
			new String[] {
			email, name, imapUrl, messageId
			}, null, toMark, new Object[] {
			flags
			});
	}

	/**
	 * Type 12, encoded as LocName "ReplyAll".
	 */
	public final static SyncCommand createReplyAll(SyncCommand p,
		String[] meta,
		String mailbox, String message, String mailboxQuery, String messageQuery,
		String subject, String fromName, String fromAddress,
		String[] toNames, String[] to, String[] cc,
		String[] bcc, String date, String body) {
		return new SyncCommand(p, (short) 12, meta,
				new String[] {
					mailbox, message, mailboxQuery, messageQuery, subject,
					fromName, fromAddress, date, body
				},
				null, null,
				new Object[] {
					toNames, to, cc, bcc
				});
	}
	/**
	 * Type 14; the category is read from data.termValues[0] at encode time.
	 */
	public final static SyncCommand createGetProfile(SyncCommand p,
		String[] meta) {
		return new SyncCommand(p,
			(short) 14, meta,
			null, null, null, null);
	}
	/**
	 * Type 16; buildHeader blanks params[1] and params[5] for it.
	 */
	public final static SyncCommand createGetUpgrade(SyncCommand p,
	String[] meta)
	{
		return new SyncCommand(p, (short) 16,meta,null,null,null,null);
	}
	/**
	 * Type 15; the Replace body takes its value from data.optionValues[0].
	 */
	public final static SyncCommand createSetProfileEntry(SyncCommand p, String[] meta, String mailUrl, String email, String extraUrl,boolean enabled,int value)
	{

		return new SyncCommand(p, (short) 15, meta, new String[]{email,mailUrl,extraUrl},
				new int[]{value},null,null);
	}
	/**
	 * Type 17; the Replace body takes its value from data.acceptedValues[0].
	 */
	public final static SyncCommand createUpdateProfile(SyncCommand p,
		String[] meta,int on)
	{
		return new SyncCommand(p, (short) 17, meta,
				null,new int[]{on},null,null);
	}

	/**
	 * The counter is static, so every new command advances it, while the lock is on this instance.
	 */
	private String nextSequence() {
		String sid = null;
		synchronized (this) {
			int psid = sessionSeq;
			// Cycles through 101, 102, …, 199, 100, 101: from 199, 100 + (99 + 1) % 100 gives 100,
			// so the string always has three digits.
			sessionSeq = 100 + ((psid - 100) + 1) % 100;
			sid = Integer.toString(sessionSeq);
		}
		return sid;
	}

	/**
	 * Advances this command's own counter, builds sessionId plus the counter text, and records it
	 * with status 200.
	 */
	public final String nextMessageId() {
		// The counter runs 1 to 99 and then wraps to 0.
		messageSeq = ++messageSeq % 100;
		String id = null;
		id = Integer.toString(messageSeq);
		// Counters below 10 give one character, which is passed to padString with '0' and a width
		// of 2 ("100".length() - 1).
		if (id.length() < "100".length() - 1) {
			id = EmailAccounts.padString(true, '0', "100".length() - 1, id);
		}

		// For example, session "101" and counter 7 give "101" followed by the padded "7".
		id = sessionId + id;
		// Adds one entry per call, so size() grows with every id drawn.
		addEntry(type, id, (short) 200);
		return id;
	}

	private String messageId;
	private int messageSeq = 0;
	private static int sessionSeq = 100;

	//---------------------------------------------
	public final void setCredentials(String userName, String password) {
		// Both parts must be non-empty; otherwise params[3] keeps its value and no "user:password"
		// pair is stored.
		if (!(TextUtil.isEmpty(userName) || TextUtil.isEmpty(password))) {
			userName = userName + ":" + password;
			// params[3] non-empty later switches buildHeader to the header forms that include
			// Cred.
			params[3] = Base64Encoder.encode(userName.getBytes());
		}
	}
	//--------------------------------------------
	private static String buildHeader(
		short type,
		boolean isInit,
		String sessionId,
		String[] meta) {

				// This writes into the command's own params array, so the target and its query
				// stay empty for any later use of that array.
				if (type == 16) {
					meta[1] = "";
					meta[5] = "";
				}

				// Four header forms: credentials in meta[3] choose Cred, and a mailbox in meta[1]
				// chooses Target. In all four, meta[0] fills SessionID, the command's sessionId
				// fills MsgID and meta[4] fills DevID.
				if (TextUtil.isEmpty(meta[3])) {
					if (TextUtil.isEmpty(meta[1])) {
						// No credentials and no target: only the session, message and device ids.
						String f = "" +
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1." +
						"2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID>" +
							"<Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/v" +
							"nd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%3</DevID></Devinf></" +
							"Data></Meta></SyncHdr>";
						return fillPlaceholders(f, new String[] {
							meta[0],
								sessionId, meta[4]
						});

					}
					// The target URI is /email/ plus meta[1], plus "?" and meta[5] when meta[5] is
					// non-empty; LocName is the bare meta[1].
					String f = "" +
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1." +
					"2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Target><L" +
						"ocURI>/email/%3</LocURI><LocName>%4</LocName></Target>" +
						"<Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/v" +
						"nd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%5</DevID></Devinf></" +
						"Data></Meta></SyncHdr>";
					return fillPlaceholders(f, new String[] {
						meta[0],
							sessionId,
							meta[1] + (TextUtil.isEmpty(meta[5]) ? "" : "?" + meta[5]),
							meta[1], meta[4]
					});
				}

				// Credentials without a target: meta[6] is appended right after
				// "syncml:auth-basic" in the Cred type, and meta[3] is the credential data.
				if (TextUtil.isEmpty(meta[1])) {
					String f = "" +
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr>" +
					"<VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID>" +
						"<MsgID>%2</MsgID><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic%3</Type>" +
						"</Meta><Data>%4</Data></Cred>" +
						"<Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vn" +
						"d.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%5</DevID></Devinf></D" +
						"ata></Meta></SyncHdr>";
					return fillPlaceholders(f, new String[] {
						meta[0],
							sessionId, meta[6], meta[3], meta[4]
					});
				}

				// Credentials and target together, with the same value sources as the two forms
				// above.
				String f = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2" +
					"</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID>" +
						"<Target><LocURI>/email/%3</LocURI><LocName>%4</LocName></Target>" +
						"<Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic%5</Type></Meta><Data>%6</Data></Cred>" +
						"<Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.s" +
						"yncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%7</DevID></Devinf></Data>" +
						"</Meta></SyncHdr>";
				return fillPlaceholders(f, new String[] {
					meta[0], sessionId,
						meta[1] + (TextUtil.isEmpty(meta[5]) ? "" : "?" + meta[5]),
						meta[1], meta[6],
						meta[3], meta[4]
				});
	}

	/**
	 * With null replacements the template is returned unchanged.
	 */
	private static String fillPlaceholders(
		String template,
		String[] replacements) {

		if (null != replacements) {
			// Position i maps to %(t[i]). Example: index 9 is %a, index 13 is %e. Markers exist
			// for at most 37 replacements.
			char[] t = "123456789abcdefghijklmnopqrstuvwxyz[]".
					toCharArray();
			String markers = new String(t);
			StringBuffer out = new StringBuffer();
			int index = 0;
			int at;
			// A single pass over the template, so text inserted from a replacement is never
			// searched again.
			while ((at = template.indexOf('%', index)) != -1) {
				// A '%' as the last character, or followed by a character outside the marker set,
				// gives i = -1.
				int i = (at + 1 < template.length()) ?
					markers.indexOf(template.charAt(at + 1)) : -1;
				// An unknown marker, or one beyond the array, is copied literally: "%z" with two
				// replacements stays "%z", and "%%1" gives "%" followed by replacement 0.
				if (i < 0 || i >= replacements.length) {
					out.append(template.substring(index, at + 1));
					index = at + 1;
					continue;
				}
				out.append(template.substring(index, at));
				// A null replacement removes its marker and inserts nothing.
				if (replacements[i] != null) {
					out.append(replacements[i]);
				}
				index = at + 2;
			}
			out.append(template.substring(index));
			template = out.toString();
		}

		return (template);
	}

	/**
	 * For example ("./MailboxView/", "a@b", "x") gives "./MailboxView/a@b?x"; an empty or null
	 * query adds no "?".
	 */
	private static String buildLocUri(String mailbox,
		String email, String query) {
		mailbox += email;
		mailbox += withQuery(query);
		return mailbox;
	}

	private final static String withQuery(String query) {
		if (query != null && query.length() > 0) {
			return "?" + query;
		}
		return "";
	}

	/**
	 * Each pass replaces every occurrence of SyncResponse.entityChars[i] with '&', entityNames[i]
	 * and ';'. Passes run in array order over the previous pass's output, so characters that one
	 * pass inserts are searched by later passes.
	 */
	public final static String escapeXml(String t) {

		if (TextUtil.isEmpty(t)) {
			return "";
		}
		int len = SyncResponse.entityChars.length;
		for (int i = 0; i < len; i++) {
			// The buffer starts from the current t, while positions are looked up in t.
			StringBuffer buff = new StringBuffer(t);
			// positions found in t move right by every entity inserted into buff
			int shift = 0;
			int pos = t.indexOf(SyncResponse.entityChars[i], 0);
			while (pos != -1) {
				int at = pos + shift;
				buff.setCharAt(at, '&');
				// With a two-letter entity name, each hit adds 3 characters, so a second hit at
				// position 3 of t is rewritten at position 6 of buff.
				buff.insert(at + 1, SyncResponse.entityNames[i] + ";");
				shift += SyncResponse.entityNames[i].length() + 1;
				if (pos >= t.length()) {
					pos = -1;
				} else {
					pos = t.indexOf(SyncResponse.entityChars[i], pos + 1);
				}
			}
			t = buff.toString();
		}

		return t;
	}

	/**
	 * Builds one Recipient element per address, with the escaped address always in an address
	 * attribute and the escaped name, when present, as the body. A null addr gives "".
	 */
	private final static String buildRecipients(String[] addr, String[] names) {
		StringBuffer buff = new StringBuffer();

		String[] args = new String[] {
			"Recipient", "address"
		};
		if (addr != null) {
			// With names, only the first min(names.length, addr.length) pairs are written; for
			// example {"A"} with {"a@x"} gives <Recipient address="a@x">A</Recipient>.
			if (names != null) {
				for (int i = 0; i < names.length && i < addr.length; i++) {
					buff.append(buildElementWithAttrs(args[0],
						TextUtil.isEmpty(names[i]) ? "" :
							escapeXml(names[i]),
						((TextUtil.isEmpty(args[1]) ? "" :
						args[1] + "=\"") + (
						TextUtil.isEmpty(addr[i]) ? "" : escapeXml(addr[i])) +
							"\"")));
				}
			} else {
				// Without names, each address becomes a self-closing <Recipient address="..."/>.
				for (int i = 0; i < addr.length; i++) {
					buff.append(buildElementWithAttrs(args[0],
						"",
						((TextUtil.isEmpty(args[1]) ? "" :
						args[1] + "=\"") + (
						TextUtil.isEmpty(addr[i]) ? "" : escapeXml(addr[i])) +
							"\"")));
				}
			}
			return buff.toString();
		}

		return "";
	}

	/**
	 * Used for To, Cc, Bcc and Date, so an empty list or date still yields an empty element such
	 * as <Date/>.
	 */
	public final static String buildElement(String element, String body) {
		return buildElementWithAttrs(element, body, "");
	}

	/**
	 * attrs is inserted verbatim after a space, so callers must escape attribute values and supply
	 * the quotes.
	 */
	public final static String buildElementWithAttrs(String element, String body,
		String attrs) {
		StringBuffer buff = new StringBuffer();
		buff.append("<");
		buff.append(element);

		if (!TextUtil.isEmpty(attrs)) {
			buff.append(" ");
			buff.append(attrs);
		}

		// An empty body gives a self-closing element, for example <Attachment name="a" id="1"/>.
		if (TextUtil.isEmpty(body)) {
			buff.append("/>");
		} else {
			buff.append(">");
			buff.append(body);
			buff.append("</");
			buff.append(element);
			buff.append(">");
		}
		return buff.toString();
	}

	/**
	 * Pairs names and ids up to the shorter array; when either array is null the result is "".
	 */
	private final static String buildAttachments(
		String[] names, String[] ids) {
		StringBuffer buff = new StringBuffer();
		// Each attachment is written as a self-closing Attachment element with escaped name and id
		// attributes.
		if (names != null && ids != null) {
			String ins = "";
			int i = 0;
			for (int len = ids.length; i < len &&
				i < names.length; i++) {
				ins = "name=\"" + escapeXml(names[i]) + "\" " +
					"id=\"" + escapeXml(ids[i]) + "\"";
				buff.append(buildElementWithAttrs("Attachment", "", ins));
			}
		}
		return buff.toString();
	}

}
