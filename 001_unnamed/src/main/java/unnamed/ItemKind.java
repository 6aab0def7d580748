package unnamed;

/**
 * A mail folder: its path and id on the server, its shown name, its kind (an index of
 * SettingsTable.FOLDERS), its rights and its messages.
 */
public final class ItemKind {
	/** Key in MailboxList: the folder path. */
	public String key;
	/** Path on the server. */
	public String name;
	/** Id on the server (the query of its LocURI). */
	public String id;
	/** Name shown. */
	public String folderName;
	public short owner;
	public short kind;
	public boolean isDefault;
	public boolean serviceOnly;
	public boolean refreshing;
	public boolean loaded;
	/** A folder of messages (opened as a list). */
	public boolean leaf = true;
	/** Kept on the server (false for the local drafts folder). */
	public boolean online = true;
	public boolean readOnly;
	/** Every message of the folder is listed. */
	public boolean complete;
	public boolean canDelete;
	public boolean canRename;
	public int unread;
	public int total;
	/** Rows of a body page. */
	public int level;
	public MailAppController controller;
	public MessageCache messages;

	public ItemKind(String path, String id, String name, short owner, short kind, boolean read, boolean write,
			boolean delete, boolean rename, int unread, int total, int capacity) {
		this.key = path;
		this.name = path;
		this.id = id;
		this.folderName = name;
		this.owner = owner;
		this.kind = kind;
		this.readOnly = !write;
		this.canDelete = delete;
		this.canRename = rename;
		this.unread = unread;
		this.total = total;
		this.messages = new MessageCache(capacity);
	}

	/** Takes the messages as the folder's loaded content. */
	public final void attach(MessageCache cache) {
		this.messages = cache;
		this.loaded = true;
		cache.loaded = true;
	}
}
