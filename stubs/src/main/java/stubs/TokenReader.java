package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the e-mail client's mail server: reads a request body written by the client's
 * TokenCodec. The body starts with the two bytes 01 02, then holds big-endian 16-bit values: a
 * value up to 150 stands for the string of that index in the table below (the client's token
 * table, same order), a value above 1000 is followed by (value - 1000) bytes of raw UTF-8 text.
 */
final class TokenReader {

	private static final String[] TOKENS = {
		"userid\">", "user", "type", "true", "text\">", "term", "subject", "status\">", "service",
		"oz+xml</Type></Meta><Item><Target><LocURI>./", "oz+xml</Type></Meta><Item><Source><LocURI>./", "offset",
		"notification", "name\">", "message/rfc822", "maxsize", "maxSize", "function", "from", "false", "email\">",
		"devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>",
		"devinf+xml</Type><Data><DevInf xmlns=\"syncml:devinf\"><SwV>", "d></Filter><", "category", "available\">",
		"attachment", "absolute", "\">user", "\">devid", "\"><MimeType>", "\"/></To><Date>", "\"/></To></Header",
		"\"/></Mailbox", "\"/></Content></", "\"/><", "\" totalsize=\"", "\" size=\"", "\" offset=\"",
		"\" name=\"", "\" ended=\"true", "\" downloadable=\"true", "View/", "View", "Upgrade><", "TargetParent",
		"Status", "SoftwareUpgrade", "Results", "Replace", "Ref><Item/></", "PropParam name=\"", "Profile",
		"Profile category=\"notification\"><ProfileEntry id=\"", "Page\">", "PageSize\">", "Mode\">", "Message",
		"MailboxView/", "Mailbox><MailboxName Type=\"user\">", "Mailbox><MailboxName Type=\"service\">", "MSISDN:",
		"LocName>", "Item><Source", "Filter><Record><Item", "Filter", "Entry><", "Entry id=\"", "Displaysize",
		"Delete", "Cred", "Account", "><To count=\"", "><Text>", "><Source><LocURI>", "><Recipient address=\"",
		"><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-",
		"><LocURI>./MailboxView/", "><Header><Subject>", "><Header seen=\"", "><Get", "><Field><Item",
		"><Data><OzMail xmlns=\"syncml:ozmail\"><", "><Data>210",
		"><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic</Type></Meta><Data>",
		"><Content><ContentData currentsize=\"", "><CmdID>", "></SyncBody></SyncML>", "></OzMail></Data></Item><",
		"></Message></OzMail></Data></Item><Item><Source><LocURI>./MessageView/", "></Item></Get",
		"></Item></Delete><Get", "></Header><Content><ContentData currentsize=\"", "=\"user\"><", "=\"term\"><",
		"=\"devid\"><",
		"<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>OzMail/A</VerProto><SessionID>",
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>",
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "</Url></Upgrade", "</Text><Url>",
		"</SwV></DevInf></Data></Meta></Item></Status><", "</Subject><From address=\"",
		"</Size></Header><Attachment id=\"", "</Size", "</SessionID><MsgID>", "</Recipient></To><Date>",
		"</PropParam", "</Next></Anchor></Meta></Item><Item", "</MsgRef><CmdRef>",
		"</MsgRef><Cmd>SyncHdr</Cmd><Data>200</Data></Status><", "</MsgRef><Cmd>SyncHdr</Cmd><Data>",
		"</MsgID><Target><LocURI>/email/", "</MsgID><Target><LocURI/></Target><Source><LocURI>/email/",
		"</MsgID><Target><LocURI", "</MsgID", "</MimeType><Encoding>none</Encoding></Attachment",
		"</MimeType><Encoding>base64</Encoding></Attachment", "</MailboxName><Properties function=\"",
		"</LocURI></Source><Data><OzMail xmlns=\"syncml:ozmail\"><",
		"</LocURI></Source></SyncHdr><SyncBody><Status><CmdID>", "</LocURI><", "</LocName></Target", "</From><To",
		"</From><To count=\"1\"><Recipient address=\"", "</From",
		"</DevID></Devinf></Data></Meta></SyncHdr><SyncBody><", "</Date><Size>",
		"</Date></Header><Attachment id=\"", "</Date></Header", "</Date",
		"</Data><Item><Meta><Anchor xmlns=\"syncml:metinf\"><Next xmlns=\"syncml:metinf\">", "</Data></",
		"</ContentData></Content", "</CmdRef><TargetRef>./MailboxView/", "</CmdRef><Data>200</Data></Status",
		"</CmdRef", "</CmdID><MsgRef>", "</CmdID", "205</Data><Item",
		"/Target><Source/></SyncHdr><SyncBody><Status", "/Target></Item></Get", "/Target", "/Source", "/Recor",
		"/Put", "/Fiel", "/><Date>", " seen=\"true\"", " seen=\"false\"", " attachment=\"true\"><Header><Subject>"
	};

	private TokenReader() {
	}

	/** Whether the body carries the TokenCodec header bytes. */
	static boolean isCompressed(byte[] body) {
		return body.length >= 2 && body[0] == 1 && body[1] == 2;
	}

	/** Decodes a TokenCodec body into its text. */
	static String decode(byte[] body) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(body.length * 3);
		int pos = 2;
		while (pos + 1 < body.length) {
			int value = ((body[pos] & 0xFF) << 8) | (body[pos + 1] & 0xFF);
			pos += 2;
			if (value < TOKENS.length) {
				byte[] token = TOKENS[value].getBytes(StandardCharsets.UTF_8);
				out.write(token, 0, token.length);
			} else if (value > 1000 && pos + value - 1000 <= body.length) {
				out.write(body, pos, value - 1000);
				pos += value - 1000;
			} else {
				throw new IOException("bad token value " + value + " at byte " + (pos - 2));
			}
		}
		if (pos != body.length) {
			throw new IOException("odd byte at the end of the body");
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
