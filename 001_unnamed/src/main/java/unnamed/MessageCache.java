package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The messages of a folder, one slot per message in parallel arrays, with the list's selection,
 * its check marks, its page position and the loaded bodies.
 */
public final class MessageCache {

	public int count;
	public int capacity;
	public int selectedIndex = -1;

	public String[] ids, uids, subjects, fromAddresses, fromNames, replyToAddresses, replyToNames, dates,
			headerLabels, originalIds, originalUids, originalSubjects, originalFroms, originalDates;
	public Vector[] toAddresses, toNames, ccAddresses, ccNames, bcc, bccAddresses, originalTo, originalCc,
			attachmentNames, attachmentIds, attachmentSizes, attachmentTypes, attachmentEncodings;
	public boolean[] toTruncated, ccTruncated, deleted, flagged, answered, seen, attachmentsLoaded, checked,
			expanded;
	public int[] toCounts, ccCounts, sizes, draftTypes, sources;
	public Object[] previews;

	/** The list was loaded from the server (or is local and needs no load). */
	public boolean loaded;
	/** A page move is waiting to be requested. */
	public boolean ready;
	public boolean anyChecked;
	public boolean searchMode;
	public boolean unreadOnly;
	public boolean historyLoaded;
	private boolean lastPage = true;
	private boolean firstPage = true;
	/** The page move waiting: 201 next (older), 202 previous (newer), 203 none. */
	public int kind = 203;
	/** The page the move starts from. */
	public MessageCache primary, secondary;
	public MessageCache parent;
	/** Message the page starts from: its id and uid. */
	public String filterStart = "", filterEnd = "";

	private Hashtable parts = new Hashtable();

	public MessageCache(int capacity) {
		this.capacity = capacity;
		ids = new String[capacity];
		uids = new String[capacity];
		subjects = new String[capacity];
		fromAddresses = new String[capacity];
		fromNames = new String[capacity];
		replyToAddresses = new String[capacity];
		replyToNames = new String[capacity];
		dates = new String[capacity];
		headerLabels = new String[capacity];
		originalIds = new String[capacity];
		originalUids = new String[capacity];
		originalSubjects = new String[capacity];
		originalFroms = new String[capacity];
		originalDates = new String[capacity];
		toAddresses = new Vector[capacity];
		toNames = new Vector[capacity];
		ccAddresses = new Vector[capacity];
		ccNames = new Vector[capacity];
		bcc = new Vector[capacity];
		bccAddresses = new Vector[capacity];
		originalTo = new Vector[capacity];
		originalCc = new Vector[capacity];
		attachmentNames = new Vector[capacity];
		attachmentIds = new Vector[capacity];
		attachmentSizes = new Vector[capacity];
		attachmentTypes = new Vector[capacity];
		attachmentEncodings = new Vector[capacity];
		toTruncated = new boolean[capacity];
		ccTruncated = new boolean[capacity];
		deleted = new boolean[capacity];
		flagged = new boolean[capacity];
		answered = new boolean[capacity];
		seen = new boolean[capacity];
		attachmentsLoaded = new boolean[capacity];
		checked = new boolean[capacity];
		expanded = new boolean[capacity];
		toCounts = new int[capacity];
		ccCounts = new int[capacity];
		sizes = new int[capacity];
		draftTypes = new int[capacity];
		sources = new int[capacity];
		previews = new Object[capacity];
	}

	public final int indexOf(String id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] != null && ids[i].equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** Whether slot index can take a message. */
	public final boolean reserve(int index, String id) {
		return index >= 0 && index < capacity;
	}

	/** Throws IndexOutOfBoundsException for an index that holds no message. */
	public final void load(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException();
		}
	}

	public final String getId(int index) {
		return index < 0 || index >= count ? null : ids[index];
	}

	public final String keyOf(String id) {
		return field(uids, id);
	}

	public final String getSubject(String id) {
		return field(subjects, id);
	}

	public final String getSender(String id) {
		return field(fromAddresses, id);
	}

	public final String getReplyTo(String id) {
		return field(replyToAddresses, id);
	}

	public final String getDate(String id) {
		return field(dates, id);
	}

	public final Vector getToList(String id) {
		return list(toAddresses, id);
	}

	public final Vector getCcList(String id) {
		return list(ccAddresses, id);
	}

	public final Vector getBccList(String id) {
		return list(bcc, id);
	}

	/** The names of the message's attachments. */
	public final Vector getSizeOf(String id) {
		return list(attachmentNames, id);
	}

	private String field(String[] values, String id) {
		int i = indexOf(id);
		return i < 0 ? "" : values[i];
	}

	private Vector list(Vector[] values, String id) {
		int i = indexOf(id);
		return i < 0 ? null : values[i];
	}

	public final PageInfo get(String id) {
		return (PageInfo) parts.get(id);
	}

	public final PageInfo getPart(String id) {
		return (PageInfo) parts.get(id);
	}

	public final String getBody(String id) {
		PageInfo part = (PageInfo) parts.get(id);
		return part == null ? "" : part.body;
	}

	/**
	 * Stores a chunk of a body that starts at offset (-1 for the start) of a body of fullSize
	 * chars. A local body is whole and is kept as one page.
	 */
	public final void setContent(String id, int fullSize, int contentSize, String converted, boolean ended,
			int offset, String text, boolean local, boolean append) {
		PageInfo part = (PageInfo) parts.get(id);
		if (part == null) {
			parts.put(id, part = new PageInfo());
		}
		if (text == null) {
			text = "";
		}
		int pageSize = MailAppController.maxBodySize;
		if (offset < 0) {
			offset = 0;
		}
		if (append && part.body != null) {
			part.body = part.body + text;
		} else {
			part.body = text;
			part.mode.removeAllElements();
		}
		part.size = part.body.length();
		part.complete = local || ended;
		part.mode.addElement(text);
		if (local) {
			part.total = 1;
			part.offset = 0;
			part.ids = new int[] { 0 };
		} else {
			part.total = Math.max(1, (Math.max(fullSize, offset + text.length()) + pageSize - 1) / pageSize);
			part.ids = new int[part.total];
			for (int i = 0; i < part.total; i++) {
				part.ids[i] = i * pageSize;
			}
			part.offset = Math.min(offset / pageSize, part.total - 1);
		}
		part.pos = 1;
	}

	/** Marks the list loaded or not; with clearChecks the check marks are dropped. */
	public final void setLoadState(boolean loaded, boolean clearChecks) {
		this.loaded = loaded;
		if (loaded) {
			ready = false;
			kind = 203;
		}
		if (clearChecks) {
			for (int i = 0; i < capacity; i++) {
				checked[i] = false;
			}
			anyChecked = false;
		}
	}

	/** The page's end marker tells of the direction asked (unreadOnly: the newer one; refresh asks it again). */
	public final void setLastPage(boolean last) {
		if (unreadOnly) {
			firstPage = last;
			lastPage = false;
		} else {
			lastPage = last;
		}
	}

	/** The newest page is loaded again, with no message to start from: the page position starts anew. */
	public final void toNewest() {
		unreadOnly = false;
		firstPage = true;
		filterStart = filterEnd = "";
	}

	/** Drops every message, keeping the page position. */
	public final void clear() {
		for (int i = 0; i < count; i++) {
			ids[i] = null;
			checked[i] = false;
			expanded[i] = false;
		}
		count = 0;
		selectedIndex = -1;
		anyChecked = false;
		parts = new Hashtable();
	}

	/** Asks for the list to be loaded again at the same page. */
	public final void reload() {
		loaded = false;
	}

	/** Asks for the next (older) or the previous (newer) page. */
	public final void fetchPage(boolean next) {
		kind = next ? 201 : 202;
		primary = this;
		secondary = this;
		firstPage = false;
		loaded = false;
		ready = true;
	}

	/** Whether the list is to be requested: a page was asked for, or the list is not loaded. */
	public final boolean isReady() {
		return ready || !loaded;
	}

	/** Called before the list is built from the messages: keeps the selection inside the list. */
	public final void prepare() {
		if (selectedIndex >= count) {
			selectedIndex = count - 1;
		}
	}

	/** Whether a newer page (0) and an older page (1) can be fetched. */
	public final boolean[] hasMore() {
		return new boolean[] { !firstPage && !searchMode, !lastPage };
	}

	public final void select(int index) {
		selectedIndex = index;
	}

	/** Recounts the check marks. */
	public final void update() {
		anyChecked = getCheckedCount() > 0;
	}

	public final void setChecked(int index, boolean on) {
		checked[index] = on;
		update();
	}

	public final int getCheckedCount() {
		int n = 0;
		for (int i = 0; i < count; i++) {
			if (checked[i]) {
				n++;
			}
		}
		return n;
	}

	public final void setFlag(boolean[] flags, int index, boolean on) {
		flags[index] = on;
	}

	/** Ids of the checked messages, or null when none is checked. */
	public final String[] getFolders() {
		return checkedOf(ids);
	}

	/** Uids of the checked messages, or null when none is checked. */
	public final String[] getAltFolders() {
		return checkedOf(uids);
	}

	private String[] checkedOf(String[] values) {
		int n = getCheckedCount();
		if (n == 0) {
			return null;
		}
		String[] result = new String[n];
		for (int i = 0, j = 0; i < count; i++) {
			if (checked[i]) {
				result[j++] = values[i];
			}
		}
		return result;
	}
}
