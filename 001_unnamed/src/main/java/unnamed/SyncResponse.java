/*
 * Parses an XML sync reply by plain string searching. The constructor keeps the header's session
 * ID and source LocURI, cuts the body after its first Status element, and reads the status code,
 * next anchor and passcode challenge from that Status. readElementDetail is the core lookup used
 * by getElementText, readElement and collectElements: it finds a start tag, returns the decoded
 * text up to the closing tag, and can read quoted attributes and advance a Cursor. Status codes
 * are checked against SettingsTable.CODES, and each command's entry is indexed by name and by id
 * for later code lookup and update.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SyncResponse extends RequestFactory {
	public String xml = null;
	public String sessionId = null;
	public String locUri = null;
	public String syncBody = null;
	public String status = null;
	public short statusCode = -1;
	public String nextAnchor = null;
	public boolean authPasscode;
	public String headerXml;

	private Hashtable itemsByName;
	private Hashtable itemsByCode;

	/**
	 * 200, 210, 205 and 405 count as success, but only after normalizing: 205 or 405 missing from
	 * SettingsTable.CODES becomes -1 and so fails. 212 survives normalizing yet is a failure
	 * because it is not in the success list.
	 */
	public final boolean isFailure(short i_code) {
		i_code = this.normalizeStatus(i_code);
		return (i_code != 200) && (i_code != 210) && (i_code != 205)
			 && (i_code != 405);
	}

	public final short getStatusCode() {
		// Gives -1 for a parsed code that is neither 200, 210, 212 nor listed in CODES.
		return this.normalizeStatus(this.statusCode);
	}

	public final String getStatusText(short code) {
		int i;
		boolean v_found_code = false;
		// CODE_PARAMS is read in parallel with CODES, giving the LocaleStrings id for the matched
		// code; a code not found falls back to string 14.
		for (i = 0; i < SettingsTable.CODES.length; ++i) {
			if (code == SettingsTable.CODES[i]) {
				v_found_code = true;
				break;
			}
		}
		if (v_found_code) {
			return LocaleStrings.get(SettingsTable.CODE_PARAMS[i]);
		}
		return LocaleStrings.get(14);	// unknown error;
	}

	private short normalizeStatus(short i_code) {
		int i;
		// These three codes are accepted even when absent from CODES.
		if (i_code == 200 || i_code == 212 || i_code == 210) {
			return i_code;
		}
		for (i = 0; i < SettingsTable.CODES.length; ++i) {
			if (i_code == SettingsTable.CODES[i]) {
				return i_code;
			}
		}
		return (short)-1;
	}

	public static final String[] splitQuery(String i_query_name, String i_uri) {
		// 0 = target
		// 1 = query
		String[] t_res = new String[2];
		// The target is everything after the first occurrence of i_query_name and the query
		// everything after the first '?'. With "/email/" and "/email/box?x=1" the target is first
		// "box?x=1", then cut at the '?' to "box", and the query is "x=1". Without i_query_name in
		// the URI the target stays empty even if a query exists.
		String t_target = "";
		String t_query = "";
		int t_pos = 0;
		int t_pos_end = 0;
		if ((t_pos = i_uri.indexOf(i_query_name)) > -1) {
			t_pos += i_query_name.length();
			t_target = i_uri.substring(t_pos);
		}
		if ((t_pos_end = i_uri.indexOf("?")) > -1) {
			t_query = i_uri.substring(t_pos_end + 1);
			if (!TextUtil.isEmpty(t_target)) {
				t_target = i_uri.substring(t_pos, t_pos_end);
			}
		}
		t_res[0] = t_target;
		t_res[1] = t_query;
		return t_res;
	}

	/**
	 * Collects element values from source
	 * @param ip_obj Position object
	 * @param i_source Source
	 * @param ip_values Values vector
	 * @param ip_params Params vector
	 * @param i_element_name Name of element
	 * @param i_param_name Name of parameter
	 */
	public static final void collectElements(InboxController.Cursor ip_obj, String i_source, Vector ip_values, Vector ip_params,
		String i_element_name, String i_param_name) {
		// Reads successive occurrences of the element starting at ip_obj.offset, each call moving
		// ip_obj.offset past the element read, and stops at the first occurrence whose parameter is
		// missing or empty.
		String[] t_param_names = new String[] { i_param_name };
		// Single-slot arrays because readElementDetail reads a list of attribute names and values.
		String[] t_param_vals = new String[1];
		String t_val = "";
		t_val = SyncResponse.readElementDetail(i_source,
			i_element_name,
			t_param_names, t_param_vals, ip_obj, ip_obj.offset, false);
		while (!TextUtil.isEmpty(t_param_vals[0])) {
			ip_values.addElement(t_val);
			ip_params.addElement(new String(t_param_vals[0]));
			// A fresh array is allocated for each round; readElementDetail also resets the entries
			// to empty before reading.
			t_param_vals = new String[1];
			t_val = SyncResponse.readElementDetail(i_source,
				i_element_name,
				t_param_names, t_param_vals, ip_obj, ip_obj.offset, false);
		}
	}

	/**
	 * The three tables are parallel: index i of numericEntities or entityNames maps to the
	 * character at entityChars[i], and lookupEntity relies on their equal lengths.
	 */
	public static final String[] numericEntities = new String[] {
		"#38",	// &
		"#60",	// <
		"#62",	// >
		"#39",	// "'"
		"#34",	// "\""
	};
	public static final String[] entityNames = new String[] {
		"amp",
		"lt",
		"gt",
		"apos",
		"quot"
	};
	public static final String[] entityChars = new String[] {
		"&",
		"<",
		">",
		"'",
		"\""
	};

	/**
	 * Names of elements whose text decodeEntities decodes; the text of any other named element is
	 * returned undecoded.
	 */
	public static final String[] knownTags = new String[] {
        "ProfileEntry",
        "Attachment",
        "Recipient",
        "DevID",
        "CmdRef",
        "LocURI",
        "Unseen",
        "Total",
        "TargetRef",
        "Subject",
        "Date",
        "DisplaySize",
        "MimeType",
        "Encoding",
        "VerDTD",
        "VerProto",
        "SessionID",
        "MsgID",
        "Target",
        "Source",
        "Next",
        "Type",
        "MailboxName",
        "Properties",
        "Page",
        "From",
        "ReplyTo",
        "To",
        "Cc",
        "Bcc",
        "Flag",
        "ContentData",
    };

	/**
	 * Returns element value from given source
	 * @param i_source Source string
	 * @param i_name Element name
	 * @return Element value
	 */
	public static final String getElementText(String i_source, String i_name) {
		// Searches the whole source from its start, with no attributes and no cursor.
		return SyncResponse.readElementDetail(i_source, i_name, null, null, null, -1, false);
	}

	/**
	 * An empty tag name always decodes, which is how attribute values get decoded.
	 */
	private static final String decodeEntities(String i_tagname, String i_src) {
		if (TextUtil.isEmpty(i_src)) {
			return "";
		}
		boolean v_decode = false;
		if (!TextUtil.isEmpty(i_tagname)) {
			for (int i = 0; i < SyncResponse.knownTags.length; i++) {
				if (SyncResponse.knownTags[i].equals(i_tagname)) {
					v_decode = true;
					break;
				}
			}
		} else {
			v_decode = true;
		}
		if (!v_decode) {
			return i_src;
		}
		int t_srclen = i_src.length();
		int[] t_entptr;
		// Entities are found in i_src but edited in t_result; t_shrink counts characters removed
		// so far, so an i_src position p maps to p - t_shrink in t_result.
		StringBuffer t_result = new StringBuffer(i_src);
		int t_strptr = i_src.indexOf(38);
		int t_strend = -1;
		if (t_strptr > -1) {
			t_strend = i_src.indexOf(59, t_strptr);
		}
		int t_shrink = 0;		// difference += what was taken by entity
		// Each entity runs from a '&' (char code 38) to the next terminator found by indexOf(59);
		// the loop ends when either is missing.
		while (t_strptr > -1 && t_strend > -1) {
			String t_temp = i_src.substring(t_strptr, t_strend);
			char t_char = 0;
			// is it one of the known entities?
			t_entptr = lookupEntity(i_src, t_strptr + 1, t_strend);
			// For "a&amp;b", lookupEntity on "amp" gives {0, 3}, so 3 + 2 characters "&amp;" are
			// replaced by "&" and t_shrink grows by 4, leaving "a&b".
			if (t_entptr[0] > -1 && t_entptr[1] > 0) {
				// remove string and insert character
				t_result.delete(t_strptr - t_shrink, (t_strptr - t_shrink) + (t_entptr[1] + 2));
				t_result.insert(t_strptr - t_shrink, entityChars[t_entptr[0]]);
				// add difference
				t_shrink += t_entptr[1] + 1;
			} else {
				// check if numerical
				t_srclen = t_temp.length();
				// Numeric entities not in the table: for "&#233;" the text "&#233" has length 5,
				// six characters are replaced by char 233 and t_shrink grows by 5; an unparsable
				// number inserts '?'. Text not starting with "&#" is left unchanged.
				t_char = '?';
				if (t_temp.indexOf("&#") == 0) {
				try {
					t_char = (char)Integer.parseInt(t_temp.substring(2));
				}
				catch(Exception e) {}
				// delete string
				t_result.delete(t_strptr - t_shrink, (t_strptr - t_shrink) + (t_srclen + 1));
				// append
				t_result.insert(t_strptr - t_shrink, t_char);
				// add difference
				t_shrink += t_srclen;
				}
			}
			// find next
			if ((t_strptr = i_src.indexOf(38, t_strend)) > -1) {
				// Searching resumes from the previous terminator, in i_src coordinates.
				t_strend = i_src.indexOf(59, t_strptr);
			}
		}
		return t_result.toString();
	}

	/**
	 * Returns {table index, name length} for the text between i_from and i_to (excluded), e.g.
	 * "lt" gives {1, 2}, or {-1, -1} when nothing matches or i_to is not inside the string and
	 * after i_from.
	 */
	private static final int[] lookupEntity(String i_source, int i_from, int i_to) {
		if (TextUtil.isEmpty(i_source)) {
			return new int[] { -1, -1 };
		}
		if (i_from >= i_source.length() ||
			i_to >= i_source.length() ||
			i_to <= i_from) {
			// wrong parameters
			return new int[] { -1, -1 };
		}
		for (int i = 0; i < SyncResponse.numericEntities.length; i++) {
			if (SyncResponse.numericEntities[i].equals(i_source.substring(i_from, i_to))) {
				// numerical
				return new int[] { i, SyncResponse.numericEntities[i].length() };
			}
			if (SyncResponse.entityNames[i].equals(i_source.substring(i_from, i_to))) {
				// alphabetical
				return new int[] { i, SyncResponse.entityNames[i].length() };
			}
		}
		return new int[] { -1, -1 };
	}


	/**
	 * Finds element and returns data between <element and </element>. Also sets given position object
	 * to the end of the element.
	 * @param i_source Source (xml)
	 * @param i_pos offset (start searching for after offset)
	 * @param i_element element name
	 * @param ip_position position object
	 * @return <true> if element is found, <false> otherwise
	 */
	public static final boolean findElement(String i_source, int i_pos, String i_element, InboxController.Cursor ip_position) {
		// Matches the first "<"+name at or after i_pos, so a longer tag starting with the same
		// name also matches. On a hit the cursor gets the raw text between the tags and an offset
		// just past the closing tag; with no start tag the text is cleared and the offset stays at
		// i_pos; with no closing tag it returns false and leaves the cursor unchanged.
		int t_strbegin = 0;
		int t_ptr1 = 0;
		int t_ptr2 = 0;
		// find next element
		if ((t_strbegin = i_source.indexOf("<" + i_element, i_pos)) == -1) {
			ip_position.text = "";
			ip_position.offset = i_pos;
			return false;
		}
		t_ptr1 = i_source.indexOf(">", t_strbegin) + 1;
		t_ptr2 = i_source.indexOf("</" + i_element + ">", t_ptr1);
		t_strbegin = i_source.indexOf(">", t_ptr2) + 1;
		if (t_ptr2 < t_ptr1) {
			return false;
		}
		ip_position.text = i_source.substring(t_ptr1, t_ptr2);
		ip_position.offset = t_strbegin;
		return true;
	}

	public static final String readElement(String i_source, String i_element, String[] i_params, String[] ip_values) {
		// Always reads the first occurrence of the element in the source.
		return SyncResponse.readElementDetail(i_source, i_element, i_params, ip_values, null, -1, false);
	}

	public static final String readElementDetail(String i_source, String i_element, String[] i_params,
		String[] ip_values,
		InboxController.Cursor ip_position,
		int i_offset,
	boolean i_existence_test) {
		// Uses a cursor only when both ip_position and a non-negative i_offset are given;
		// otherwise it searches from the start. Attributes are parsed only when both arrays are
		// given with equal lengths.
		if(TextUtil.isEmpty(i_source) || TextUtil.isEmpty(i_element)) {
		return "";
	    }
		boolean v_missing_params = false;
		boolean v_is_no_closing_tag = false;
		if (i_params == null) {
			v_missing_params = true;
		}
		if (ip_values == null || ip_values.length != i_params.length) {
			v_missing_params = true;
		}
		// Values are cleared first, so every early return, including element not found, leaves
		// them empty; collectElements depends on this to stop.
		if (ip_values != null) {
			for (int i = 0; i < ip_values.length; i++) {
				ip_values[i] = ""; // clear params
			}
		}
		int t_begin_strptr = 0;
		if (ip_position != null && i_offset > -1) {
			t_begin_strptr = i_source.indexOf("<" + i_element, i_offset);	// get beginning of element
		} else {
			t_begin_strptr = i_source.indexOf("<" + i_element);
		}
		if (t_begin_strptr == -1) {
			if (ip_position != null) {
				ip_position.text = "";
				// The offset is kept as given, so a cursor loop does not move on a miss.
				ip_position.offset = i_offset;
			}
		    return "";
		}
        String result;
		if (ip_position != null) {
			int t_end_tag_begin = 0;
			int t_end_tag_end = 0;
			int t_closing_pos = i_source.indexOf(">", t_begin_strptr) + 1; // set start pointer to end of opening tag
			int t_block_end = 0;
			// In cursor mode a further "<name " start tag before the closing tag marks the current
			// element as having no closing tag.
			int t_next_tag = i_source.indexOf("<" + i_element + " ", t_closing_pos);
			t_end_tag_begin = i_source.indexOf("</" + i_element + ">", t_closing_pos);
			// check if next tag is in front of closing tag
			if (t_next_tag > -1 && t_next_tag < t_end_tag_begin) {
				// if yes, set closing tag pos to -1
				t_end_tag_begin = -1;
			}
			if (t_end_tag_begin > -1) {
				t_end_tag_end = i_source.indexOf(">", t_end_tag_begin) + 1;
				// set block end pointer
				t_block_end = t_end_tag_begin;
			} else {
				// Without a closing tag the text is empty and the cursor moves just past the
				// opening tag.
				v_is_no_closing_tag = true;
				t_end_tag_end = t_closing_pos;
				t_end_tag_begin = t_closing_pos;
				t_block_end = t_end_tag_begin;
			}
			if (t_block_end < t_closing_pos) {
				return "";
			}
			 result = i_source.substring(t_closing_pos, t_block_end);
			// The cursor keeps the raw text, while the returned text is decoded.
			ip_position.text = result;
			ip_position.offset = t_end_tag_end;
			result = SyncResponse.decodeEntities(i_element, result);
		} else {	// no position
			int t_end_tag_begin = 0;
			int t_closing_pos = i_source.indexOf(">", t_begin_strptr) + 1; // set start pointer to end of opening tag
			int t_block_end = 0;
			if ((t_end_tag_begin
				= i_source.indexOf("</" + i_element + ">", t_closing_pos)) > -1) {
				// closing tag found
				// set block end pointer
				t_block_end = t_end_tag_begin;
			} else {
				v_is_no_closing_tag = true;
				t_end_tag_begin = t_closing_pos;
				t_block_end = t_end_tag_begin;
			}
			if (t_block_end < t_closing_pos) {
				return "";
			}
			// Without a cursor a missing closing tag gives "", and an existence test returns the
			// marker "checkOK" instead of the text.
			if (v_is_no_closing_tag) {
				result = "";
			} else if (!i_existence_test) {
				result = i_source.substring(t_closing_pos, t_block_end);
				result = SyncResponse.decodeEntities(i_element, result);
			} else {
				result = "checkOK"; // no concrete value here
			}
		}
		if (v_missing_params == false) {
			String ending_char;
			// Attributes end at "/>" for a tag with no closing tag, otherwise at the first '>'
			// after the start tag.
			if (v_is_no_closing_tag) {
				ending_char = "/>";
			} else {
				ending_char = ">";
			}
			int t_closing_pos = 0;
			if ((t_closing_pos = i_source.indexOf(ending_char, t_begin_strptr)) == -1) {
				return "";
			}
			// The attribute text starts right after "<name"; for <Item id="7" a='x'> and the name
			// "id" the value read is 7.
			String t_params = i_source.substring(t_begin_strptr + ("<" + i_element).length(), t_closing_pos);
			for(int i = 0; i<i_params.length; i++) {
				// A plain substring search, so "id=" also matches inside "uid=".
				int t_space = t_params.indexOf(i_params[i] + "=");
				if(t_space == -1) {
				ip_values[i] = "";
				} else {
				// found
				String t_ftext = t_params.substring(t_space + (i_params[i] + "=").length());
				int t_quote = 0;
				// Whichever quote comes first delimits the value; a value with no closing quote
				// makes indexOf return -1 and substring throw.
				if((t_quote = t_ftext.indexOf("\"")) > -1
					&& (t_ftext.indexOf("'") == -1 || t_quote < t_ftext.indexOf("'"))) {
					t_ftext = t_ftext.substring(t_quote + 1);
					ip_values[i] = t_ftext.substring(0, t_ftext.indexOf("\""));
				} else if((t_quote = t_ftext.indexOf("'")) > -1) {
					t_ftext = t_ftext.substring(t_quote + 1);
					ip_values[i] = t_ftext.substring(0, t_ftext.indexOf("'"));
				} else {
					// An unquoted value reads as "".
					ip_values[i] = "";
					continue;
				}
				// Attribute values are always decoded, since an empty tag name is passed.
				ip_values[i] = SyncResponse.decodeEntities("", ip_values[i]);
				}
			}
		}
		return result;
	}


	public SyncResponse(String i_xml, SyncCommand[] i_commands) {
		xml = i_xml;
		String t_buffer = "";
		String t_session_hdr = SyncResponse.getElementText(i_xml, "SyncHdr");
		headerXml = t_session_hdr;
		SyncResponse.getElementText(t_session_hdr, "VerDTD");
		SyncResponse.getElementText(t_session_hdr, "VerProto");
		sessionId = SyncResponse.getElementText(t_session_hdr, "SessionID");
		SyncResponse.getElementText(t_session_hdr, "MsgID");

		// Command type 16 builds the LocURI from the first email account's provider name instead
		// of reading the header's Source.
		if (i_commands[0].type != 16) {
			this.getLocUri(SyncResponse.getElementText(t_session_hdr, "Target"));
			locUri = this.getLocUri(SyncResponse.getElementText(t_session_hdr, "Source"));
		} else {
			locUri = "/email/" + EmailAccounts.getProviderName(EmailAccounts.getFirstAccountType());
		}
		syncBody = SyncResponse.getElementText(i_xml, "SyncBody");

		t_buffer = "";
		InboxController.Cursor t_position = new InboxController.Cursor();
		// Only the first Status in the body is read; syncBody is then cut to start just after it.
		if (SyncResponse.findElement(syncBody, t_position.offset, "Status", t_position)) {
			status = t_position.text;
			t_buffer = t_position.text;
			syncBody = syncBody.substring(t_position.offset, syncBody.length());
		}
		if (TextUtil.isEmpty(t_buffer)) {
			// A reply with no Status is treated as success.
			this.statusCode = (short)200; /* success */
		} else {
			try {
				// A missing Data element gives "", which fails parseInt and leaves -1.
				statusCode = (short)Integer.parseInt(SyncResponse.getElementText(t_buffer, "Data"));
			}
			catch (NumberFormatException e) {
				statusCode = -1;
			}
			String t_anchor = SyncResponse.getElementText(t_buffer, "Anchor");
			if (!TextUtil.isEmpty(t_anchor)) {
				nextAnchor = SyncResponse.getElementText(t_anchor, "Next");
			}
			String t_chal = SyncResponse.getElementText(t_buffer, "Chal");
			// authPasscode is set only when a Chal element exists; otherwise it keeps its default
			// false.
			if (!TextUtil.isEmpty(t_chal)) {
				// check passcode authentication
				authPasscode = "ozmail:auth-passcode".equals(SyncResponse.getElementText(t_chal, "Type"));
			}
		}

		// Only each command's first entry is indexed; a later command with the same name or id
		// replaces the earlier one. i_commands must not be empty, since element 0 is read above.
		itemsByName = new Hashtable(i_commands.length);
		itemsByCode = new Hashtable(i_commands.length);
		for (int i = 0; i < i_commands.length; i++) {
			SyncCommand t_command = i_commands[i];
			t_command.size();
			// --- get entry
			SettingsTable.SettingsEntry t_entry = t_command.getEntry(0);
			itemsByName.put(t_entry.name, t_entry);
			itemsByCode.put(new Short(t_entry.id), t_entry);
		}
	}

	public final short getItemCode(short i_code) {
		// Looks up by entry id and returns that entry's current code, or -1 for an unknown id.
		SettingsTable.SettingsEntry t_entry = (SettingsTable.SettingsEntry)itemsByCode.get(new Short(i_code));
		if (t_entry == null) {
			return (short)-1;
		}
		return t_entry.code;
	}

	public final String getItemName(short i_code) {
		SettingsTable.SettingsEntry t_entry = (SettingsTable.SettingsEntry)itemsByCode.get(new Short(i_code));
		if (t_entry == null) {
			return "";
		}
		return t_entry.name;
	}

	public final void setItemCode(String i_name, short i_new_code) {
		if (TextUtil.isEmpty(i_name)) {
			return;
		}
		SettingsTable.SettingsEntry t_entry = (SettingsTable.SettingsEntry)itemsByName.get(i_name);
		if (t_entry == null) {
			return;
		}
		// The same entry object sits in both tables, so the new code is also seen by getItemCode
		// for that entry's id.
		t_entry.code = i_new_code;
	}

	/**
	 * Returns the text of the LocURI element
	 *
	 * @param i_original_uri source URI
	 * @return processed URI
	 */
	private String getLocUri(String i_original_uri) {
		// Takes the LocURI child of the given Target or Source text, or "" when it is absent.
		return SyncResponse.getElementText(i_original_uri, "LocURI");
	}
}
