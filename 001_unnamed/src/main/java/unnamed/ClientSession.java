/*
 * Holds one request's state for a MailAppController: the chunk list, a ResultListener, caller data
 * and status fields that move from pending to resolved. setPending writes text, state, code,
 * level, index and label and marks the session unresolved. setResolved also stores the primary and
 * secondary codes and a message, then marks the session resolved, and getCode picks its answer by
 * that flag.
 */
package unnamed;

import java.util.Hashtable;

public final class ClientSession {

	public MailAppController owner;
	public Hashtable attributes;
	public short code;
	public short state;
	public ResultListener resolver;
	public ChunkCodec[] children;
	public int flags = 0;
	public Object data;
	public short index;
	public String label;
	public short level;
	public String text;
	public short secondaryCode;
	public short primaryCode;
	public String message;
	public boolean resolved;
	public int retryCount;

	public ClientSession(ChunkCodec[] cursor, ResultListener target, Object data, String name, MailAppController engine) {
		this.text = "";
		this.state = 0;
		this.code = 0;
		this.level = 0;
		// index starts at -1, and the two codes start as snapshots of
		// HttpConnectionManager.netMode and netState.
		this.index = -1;
		this.primaryCode = HttpConnectionManager.netMode;
		this.secondaryCode = HttpConnectionManager.netState;
		this.owner = engine;
		this.children = cursor;
		this.resolver = target;
		this.data = data;
	}

	public final void setResolved(String message, short newState, short newCode, short index, String label, boolean flag, short primaryCode, short secondaryCode, String net) {
		this.secondaryCode = secondaryCode;
		this.primaryCode = primaryCode;
		this.message = net;
		// The chosen primary or secondary code is stored as code, and newCode is stored as level.
		// setPending clears resolved, so resolved has to be set after this call.
		this.setPending(message,newState,flag?this.primaryCode:this.secondaryCode,newCode,index,label);
		this.resolved = true;
	}

	public final void setPending(String net, short newState, short newCode, short newValue, short index, String label) {
		this.text = net;
		this.state = newState;
		this.code = newCode;
		this.level = newValue;
		this.index = index;
		this.label = label;
		this.resolved = false;
	}

	/**
	 * Copies the fields shown here; attributes, flags and retryCount keep their defaults in the
	 * copy.
	 */
	public ClientSession(ClientSession other) {
		this.owner = other.owner;
		this.children = other.children;
		this.resolver = other.resolver;
		this.data = other.data;
		this.state = other.state;
		this.code = other.code;
		this.level = other.level;
		this.index = other.index;
		this.text = other.text;
		this.label = other.label;
		this.secondaryCode = other.secondaryCode;
		this.primaryCode = other.primaryCode;
		this.message = other.message;
		this.resolved = other.resolved;
	}

	public final void putAttribute(String key, String value) {
		// Null or empty values are dropped, and the table is created only when the first value is
		// stored.
		if (value == null || value.equals(""))
			return;

		if (this.attributes == null)
			this.attributes = new Hashtable();

		this.attributes.put(key,value);
	}

	public final short getCode(boolean alt) {
		// An unresolved session returns code; a resolved one returns primaryCode when alt is true,
		// else secondaryCode.
		return !this.resolved ? this.code : !alt ? this.secondaryCode : this.primaryCode;
	}
}
