/*
 * Keeps named string lists and byte arrays in a MIDP RecordStore. Record 1 is an index: a magic
 * short, a count, then a UTF key and an int record id for each entry, and a closing magic short.
 * The keys Vector and recordIds array hold that index in memory, matched by position. Each public
 * call opens the store, loading or creating the index, does its work, rewrites the index when
 * entries change, and closes the store again unless keepOpen is set. Writes are retried up to
 * three times: a full store leads to eviction of other entries, and an invalid record id leads to
 * a reopen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PersistentStore {

	    /**
	     * Passing -1 for either size limit in the constructor turns it into Integer.MAX_VALUE.
	     */
	    private static final int MAX_ENTRYSIZE_UNLIMITED = -1;
	    private static final int MASTER_RECORD_ID = 1;
	    private static final short INDEX_MAGIC_BEGIN = (short)0x5AB1;
	    private static final short INDEX_MAGIC_END = (short)0x2BEA;
	    private static final short STRING_ENTRY_MAGIC_BEGIN = (short)0x7EEE;
	    private static final short STRING_ENTRY_MAGIC_END = (short)0xFA7;
	    private static final long MAX_PRIO = Long.MAX_VALUE;
	    /**
	     * Used as the minimum step per eviction pass, and subtracted from the size allowance in
	     * appendStrings.
	     */
	    private static final int SPACE_FOR_FLAGS = 64; // bytes

	    private String storeName;
	    private RecordStore recordStore;
	    private boolean keepOpen = false; // when set, the store is not closed after each access
	    /**
	     * When false, writeStrings refuses an oversized entry and handleError never evicts.
	     */
	    private boolean evictable;
	    /**
	     * Side output of readStrings: MAX_PRIO when no valid string entry was read, otherwise the
	     * key's timestamp.
	     */
	    private long priority;
	    /**
	     * Also a side output of readStrings, counted in characters, which evict treats as the
	     * space freed.
	     */
	    private int totalLength; // total length of string in characters
	    private int maxTotalSize;
	    private int maxEntrySize;
	    /**
	     * Set before each write and by writeIndex; evict keeps removing entries until it has freed
	     * at least this much.
	     */
	    private int lastRecordSize;

	    /**
	     * keys and recordIds are parallel: recordIds[i] is the record holding the data for
	     * keys.elementAt(i).
	     */
	    private Vector keys;
	    private int[] recordIds;

	    /**
	     * Static, so the put and get calls of all instances run one at a time; remove, renameKey
	     * and contains do not take it.
	     */
	    private static final Object LOCK = new Object();

	    public PersistentStore(String storeName, int maxTotalSize,
				   int maxEntrySize, boolean evictable, String enableTimeStamps) {
		this(storeName, maxTotalSize, maxEntrySize, evictable);
	    }

	    public PersistentStore(String storeName, int maxTotalSize,
				   int maxEntrySize, boolean evictable) {
		this.storeName = storeName;
		this.maxTotalSize = (maxTotalSize == MAX_ENTRYSIZE_UNLIMITED) ?
		    Integer.MAX_VALUE : maxTotalSize;
		this.maxEntrySize = (maxEntrySize == MAX_ENTRYSIZE_UNLIMITED) ?
		    Integer.MAX_VALUE : maxEntrySize;
		this.evictable = evictable;
	    }

	    public final synchronized void close() {
		if (null != recordStore) {
		    try {
			recordStore.closeRecordStore();
		    } catch (RecordStoreException e) {
		    }
		    recordStore = null;
		}
	    }

	    public final synchronized boolean deleteStore() {
		boolean result = true;
		close();
		try {
		    // A store that does not exist counts as deleted, so the result stays true.
		    RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		    result = false;
		} catch (Exception ex) {
		    result = false;
		}
		return result;
	    }

	    /*
	     * Removes a string list corresponding to the key in the store
	     */
	    public final synchronized boolean remove(String key) {
		boolean result = false;
		if (open()) {
		    if (removeRecord(key)) {
			// The index is saved only when a key was actually removed.
			result = saveIndex();
		    }
		    releaseIfIdle(3);
		}
		return result;
	    }
	
	    public final synchronized boolean renameKey(String oldKey, String newKey) {
		boolean result = false;
		if (open()) {
		    int idx = keys.indexOf(oldKey);
		    // Renaming succeeds only when oldKey exists and newKey is not already taken; only the
		    // index is rewritten, and the record data is not touched.
		    if (idx != -1 && keys.indexOf(newKey) == -1) {
			keys.setElementAt(newKey, idx);
			result = saveIndex();
		    }
		    releaseIfIdle(2);
		}
		return result;
	    }

	    /*
	     * Adds/appends a string array to the record store. If the record does not exist, it is created.
	     */
	
	    public final synchronized boolean putStrings(String key, String[] strings) {
		boolean result = false;
		synchronized (LOCK) {
		    if (open()) {
			result = mergeStrings(key, strings);
			releaseIfIdle(2);
		    }
		}
		return result;
	    }

	    /*
	     * Adds/appends a string to the record store. If the record does not exist, it is created.
	     */
	
	    public final synchronized boolean putString(String key, String string) {
		String[] strings = new String[1];
		strings[0] = string;
		return putStrings(key, strings);
	    }
	
	    /*
	     * Adds a bytes list to the record store. If record already exists, it is overwritten.
	     */   
	
	    public final synchronized boolean putBytes(String key, byte[] bytes) {
		boolean result = false;
		synchronized (LOCK) {
		    if (open()) {
			// Replaces the whole record for an existing key rather than appending to it.
			result = writeRecord(key, bytes);
			releaseIfIdle(2);
		    }
		}
		return result;
	    }

	    private boolean writeRecord(String key, byte[] bytes) {
		boolean result = false;
		int retries = 3;
		boolean storeFullThrown = false;
		int length = bytes.length;
		while (retries > 0) {
		    try {
			// The size check runs only on the first attempt. Throwing here sends control through
			// handleError, which may evict, and the retries then write without checking again.
			if (false == storeFullThrown && recordStore.getSize() + length > maxTotalSize) {
			    storeFullThrown = true;
			    lastRecordSize = length;
			    throw new RecordStoreFullException();
			}
			lastRecordSize = length; // used when evicting
			int recId = recordIdOf(key); 
			if (recId == -1) {
			    int id = recordStore.addRecord(bytes, 0, length);
			    int idx = keys.size();
			    keys.addElement(key);
			    ensureCapacity(idx);       
			    recordIds[idx] = id;     
			} else {
			    recordStore.setRecord(recId, bytes, 0, length);
			    int idx = keys.indexOf(key);                             
			}

			result = true;
			break;
		    } catch (Exception ex) {
			retries = handleError(ex, retries, key);
			continue;
		    } 
		} 
		// The index is saved even when every attempt failed, and the write succeeds only if both
		// steps succeed.
		result = saveIndex() && result;
		return result;
	    }

	    public final synchronized boolean appendStrings(String key, String[] strings) {
		boolean result = false;
		synchronized (LOCK) {
		    if (open()) {
			// Existing strings are not read here, so the record for the key ends up holding
			// exactly these strings.
			result = writeStrings(key, strings, totalLength(strings) - SPACE_FOR_FLAGS);
			releaseIfIdle(2);
		    }
		}
		return result;        
	    }

	    /*
	     * Returns the string list represented by the key
	     */
	
	    public final synchronized String[] getStrings(String key) {
		synchronized (LOCK) {
		    if (open()) {
			String[] strings = null;
			strings = readStrings(key);
			releaseIfIdle(1);
			// Never null: readStrings returns an empty array when the key is missing or the data
			// is unreadable.
			return strings;
		    }
		    return new String[0];
		}
	    }

	    public final synchronized byte[] getBytes(String key) {
		synchronized (LOCK) {
		    if (open()) {
			byte[] bytes = null;
			bytes = readBytes(key);
			releaseIfIdle(1);
			return bytes;
		    }
		    return new byte[0];
		}
	    }
	
	    public final synchronized boolean contains(String key) {
		boolean result = false;
		if (open()) {
		    // Checks the in-memory index only, not whether the record can be read.
		    result = -1 != keys.indexOf(key);
		    releaseIfIdle(0);
		}
		return result;
	    }

	    private boolean open() {
		if (null != recordStore) {
		    return true;
		}
		boolean result = false;
		int retries = 3;
		while (retries > 0) {
		    try {
			// Each fresh open replaces keys and recordIds with what is read from record 1, so the
			// in-memory index always matches the stored one.
			recordStore = RecordStore.openRecordStore(storeName, true);
			recordIds = new int[16];
			keys = new Vector(16);
			if (0 == recordStore.getNumRecords()) {
			    // empty store, create index (count == 0)
			    return saveIndex();
			} else {

			    byte[] data = recordStore.getRecord(MASTER_RECORD_ID);
			    if (null != data) {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				// Both magic shorts must match; otherwise the store is closed and the next attempt
				// reads it again.
				if (INDEX_MAGIC_BEGIN == stream.readShort()) {
				    short count = stream.readShort();
				    for (int i = 0; i < count; ++i) {
					int idx = keys.size();
					keys.addElement(stream.readUTF());
					ensureCapacity(idx);
					recordIds[idx] = stream.readInt();
				    }
				    if (INDEX_MAGIC_END == stream.readShort()) {
					result = true;
				    }
				}
				closeQuietly(stream);
			    }
			    if (result) {
				// success
				break;
			    }
			    close();
			} 
		    } catch (RecordStoreException e) { // corrupted records
			// Any failure while opening deletes the whole store, losing every entry, so the next
			// attempt recreates it empty.
			deleteStore();
		    } catch (IOException e) {
			deleteStore();
		    } catch (NullPointerException e) {
			deleteStore();
		    } catch (Exception e) {
			deleteStore();
		    }
		    retries--;
		}
		return result;
	    }

	    private void releaseIfIdle(int negativeRefCount) {
		// Callers pass values from 0 to 3, so the store is closed whenever keepOpen is false.
		if (keepOpen == false && negativeRefCount >= 0) {
		    close();
		}
	    }

	    private String[] readStrings(String key) {
		boolean success = false;
		String[] strings = null;
		totalLength = 0;
		priority = MAX_PRIO;
		int recId = recordIdOf(key);
		if (recId != -1) {
		    byte[] data;
		    try {
			data = recordStore.getRecord(recId);
			if (null != data) {
			    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			    if (STRING_ENTRY_MAGIC_BEGIN == stream.readShort()) {
				// Only entries whose data starts with the string magic get a timestamp; any other
				// record keeps MAX_PRIO and is never picked for eviction.
				priority = getTimestamp(key);
				short size = stream.readShort();
				strings = new String[size];
				for (short i = 0; i < size; ++i) {
				    strings[i] = stream.readUTF();
				    totalLength += strings[i].length();
				}
				if (STRING_ENTRY_MAGIC_END == stream.readShort()) {
				    success = true;
				}
			    }
			    closeQuietly(stream);
			}
		    } catch (Exception ex) {}
		}
		if (success) {
		    return strings;
		}
		// Returned for a missing key, a wrong magic value or a read error.
		return new String[0];
	    }

	    private byte[] readBytes(String key) {
		boolean success = false;
		byte[] data = null;
		totalLength = 0;
		priority = MAX_PRIO;
		int recId = recordIdOf(key);
		if (recId != -1) {
		    try {
			data = recordStore.getRecord(recId);
			if (null != data) {
			    success = true;
			}
		    } catch (Exception ex) {}
		}
		if (success) {
		    return data;
		}
		// An empty array means the key is missing or the read failed.
		return new byte[0];
	    }

	    private boolean mergeStrings(String key, String[] strings) {
		boolean result = false;
		String[] exStrings = readStrings(key);
		// The old entry is replaced by the merged one, so its length is deducted from the
		// projected growth.
		int oldTotalLength = totalLength(exStrings);
		String[] allStrings = new String[exStrings.length + strings.length];
		if (exStrings.length > 0) {
		    System.arraycopy(exStrings, 0, allStrings, 0, exStrings.length);
		}
		System.arraycopy(strings, 0, allStrings, exStrings.length, strings.length);
		result = writeStrings(key, allStrings, oldTotalLength);
		return result;
	    }

	    private boolean writeStrings(String key, String[] strings, int extraSize) {
		boolean result = false;
		/** Remove a few strings if maxEntrySize exceeded. */
		int i;
		int startIndex = 0;
		int length = 0;
		int size = 0;

		// Walks from the newest string backwards and keeps as many as fit in maxEntrySize
		// characters. With a limit of 10 and lengths 4, 5, 3, the sums are 3, 8, then 12, so
		// startIndex becomes 1 and the first string is dropped.
		for (i = strings.length - 1; i >= 0; --i) { 
		    size = strings[i].length(); 
		    length += size;
		    if (length > maxEntrySize) {
			if (evictable) {
			    length -= size;
			    startIndex = i + 1;
			    break;
			} else {
			    return false;
			}
		    }
		}
		int retries = 3;
		boolean storeFullThrown = false;
		while (retries > 0) {
		    try {
			if (false == storeFullThrown && recordStore.getSize() + length - extraSize > maxTotalSize) {
			    storeFullThrown = true;
			    // extraSize is taken off the projected growth before the total is compared with
			    // maxTotalSize.
			    lastRecordSize = length - extraSize;
			    throw new RecordStoreFullException();
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(STRING_ENTRY_MAGIC_BEGIN);
			int count = strings.length;
			dos.writeShort(count - startIndex);
			for (i = startIndex; i < count; ++i) {
			    dos.writeUTF(strings[i]);
			}
			dos.writeShort(STRING_ENTRY_MAGIC_END); 

			byte[] bytes = flushAndGetBytes(dos, baos);
			lastRecordSize = bytes.length - extraSize; // used when evicting
			int recId = recordIdOf(key);
			if (recId == -1) {
			    int id = recordStore.addRecord(bytes, 0, bytes.length);
			    i = keys.size();
			    keys.addElement(key);
			    ensureCapacity(i);       
			    recordIds[i] = id;     
			} else {
			    recordStore.setRecord(recId, bytes, 0, bytes.length);
			    i = keys.indexOf(key);
			}
			result = true;
			break;
		    } catch (Exception ex) {
			retries = handleError(ex, retries, key);
			continue;
		    } 
		} 
		result = saveIndex() && result;
		return result;
	    }

	    private boolean removeRecord(String key) {
		boolean result = false; // return false if key does not exist -> OK!
		int idx;
		try {
		    if ((idx = keys.indexOf(key)) != -1) {
			// drop the key and shift the following record ids down
			int id = recordIds[idx];
			keys.removeElementAt(idx);
			int size = keys.size();
			if (idx < size) {
			    // Shifts the later ids down one slot so they stay aligned with keys. Removing b
			    // from [a,b,c] with ids [5,6,7] leaves [5,7,7], and the last slot is past
			    // keys.size(), so it is ignored. The index is not saved here; callers save it.
			    System.arraycopy(recordIds, idx + 1, recordIds, idx, size - idx);
			} 
			recordStore.deleteRecord(id);
			result = true;
		    }
		} catch (Exception ex) {
		}
		return result;
	    }

	    private int recordIdOf(String key) {
		int result = -1;
		int idx;
		if ((idx = keys.indexOf(key)) != -1) {
		    result = recordIds[idx];
		}
		return result;
	    }

	    public final long getTimestamp(String key) {
		long result = 0;
		return result;
	    }

	    /**
	     * Returns retries minus one, or 0 when reopening after an invalid record id fails, which
	     * ends the caller's retry loop.
	     */
	    private int handleError(Exception ex, int retries, String key) {
		if (ex instanceof RecordStoreFullException) {
		    if (!evict(key)) {
			// ERROR
		    }
		} else if (ex instanceof InvalidRecordIDException) {
		    close();
		    if (open()) {
			// success
		    } else {
			// ERROR
			return 0;
		    }
		}
		--retries;
		return retries;
	    }


	    private boolean evict(String key) {
		boolean result = false;
		if (evictable) {
		    boolean someEvicted = false;
		    // Each pass adds at least SPACE_FOR_FLAGS, so the loop ends even when nothing can be
		    // evicted. With lastRecordSize 200 and one 100-character victim, freed goes from 0 to
		    // 164, so a second pass follows.
		    for (int freed = 0; freed < lastRecordSize; freed += SPACE_FOR_FLAGS) {
			// evict until enough space can be guaranteed 
			long prio = MAX_PRIO;
			int evictedSize = 0;
			String lowestKey = null;

			// we don't free space for entry in progress
			String entryKey;
			for (int i = 0; i < keys.size(); ++i) {
			    entryKey = (String) keys.elementAt(i);
			    if (!entryKey.equals(key)) {
				readStrings(entryKey);
				// Because getTimestamp gives 0 for every key, this picks the first other valid
				// string entry in index order.
				if (priority < prio) {
				    prio = priority;
				    lowestKey = entryKey;
				    evictedSize = totalLength;
				}
			    }
			}
			if (lowestKey != null && removeRecord(lowestKey)) {
			    freed += evictedSize;
			    someEvicted = true;
			}
		    }
		    // Saving the index and then reopening reloads keys and recordIds from record 1 after
		    // the removals.
		    if (someEvicted && saveIndex()) {
			close();
			result = open();
		    } 
		}
		return result;
	    }

	    private boolean saveIndex() {
		boolean result = false;
		int retries = 3;
		while (retries > 0) {
		    try {
			// Each failed attempt goes through handleError with a null key, so eviction during an
			// index write may remove any entry.
			writeIndex();
			result = true;
			break;
		    } catch (Exception ex) {
			retries = handleError(ex, retries, null);
			continue;
		    }
		}
		return result;
	    }
	
	    private void writeIndex() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int size = keys.size();
		dos.writeShort(INDEX_MAGIC_BEGIN);
		dos.writeShort(size);
		for (int i = 0; i < size; ++i) {
		    dos.writeUTF((String) keys.elementAt(i));
		    dos.writeInt(recordIds[i]);
		}
		dos.writeShort(INDEX_MAGIC_END); 

		byte[] bytes = flushAndGetBytes(dos, baos);
		lastRecordSize = bytes.length;
		if (0 == recordStore.getNumRecords()) {
		    int id = recordStore.addRecord(bytes, 0, bytes.length);
		    // The index is always expected at MASTER_RECORD_ID; a different id is reported as
		    // InvalidRecordIDException so handleError reopens the store.
		    if (id != MASTER_RECORD_ID) { 
			throw new InvalidRecordIDException("idx != MASTER_RECORD_ID"); 
		    }
		} else {
		    recordStore.setRecord(MASTER_RECORD_ID, bytes, 0, bytes.length);
		}
	    }

	    private void closeQuietly(DataInputStream stream) {
		try {
		    if (null != stream) {
			stream.close();
		    }
		} catch (IOException e) {
		}
	    }

	    private void closeQuietly(DataOutputStream stream) {
		try {
		    if (null != stream) {
			stream.close();
		    }
		} catch (IOException e) {
		}
	    }

	    private byte[] flushAndGetBytes(DataOutputStream dos, ByteArrayOutputStream baos) {
		try {
		    // Flushing first means every byte written has reached baos before it is copied.
		    dos.flush();
		} catch (IOException ex) {
		}
		byte[] bytes = baos.toByteArray();
		closeQuietly(dos);
		return bytes;
	    }

	    private int totalLength(String[] strings) {
		int result = 0;
		for (int i = strings.length - 1; i >= 0; --i) {
		    // Counted in characters, not encoded bytes; an empty array gives 0.
		    result += strings[i].length();
		}
		return result; 
	    }

	    private synchronized void ensureCapacity(int idx) {
		// can grow but never shrinks
		if (idx >= recordIds.length) {
		    // Called with the index of the element just added, so the array doubles when it is
		    // full: a length of 16 and an idx of 16 give 32 slots.
		    int[] ids = new int[idx * 2];
		    System.arraycopy(recordIds, 0, ids, 0, recordIds.length);
		    recordIds = ids;
		}
	    }
	}
