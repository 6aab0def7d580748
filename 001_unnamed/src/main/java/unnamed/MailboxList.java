package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * MailboxList keeps an ordered list with a current selection.
 * <p>
 * In item mode it holds mailbox items indexed by key; the default mailbox
 * is kept first. In folder mode it holds one key array per folder name.
 * </p>
 */
public final class MailboxList {
    // Entries in display order (items, or key arrays in folder mode)
    private Vector items;
    public boolean modified;
    // Folder names, parallel to items in folder mode
    private Vector folderNames;
    // 0 = item mode, 1 = folder mode
    private int mode;
    // The currently selected entry (ItemKind or String[] folder keys)
    private Object current;
    // Fast lookup of items by key
    private Hashtable itemsByKey;
    // True after the default mailbox has been placed first
    private boolean defaultLocked = false;

    /**
     * true selects folder mode (1), false item mode (0).
     */
    public MailboxList(boolean singleItem) {
        items = new Vector(1);
        itemsByKey = new Hashtable(1);
        current = null;
        modified = false;
        if (singleItem) {
            folderNames = new Vector(1);
            mode = 1;
            return;
        }
        mode = 0;
    }

    /**
     * Add an item. Returns the last item in the list, or null if duplicate or not accepted.
     */
    public final synchronized ItemKind addItem(ItemKind newItem) {
        if (mode == 1) {
            return null;
        }
        // Items of kind 4 are never listed.
        if (newItem.kind == 4) {
            return null;
        }
        if (!defaultLocked) {
            // Default mailbox goes first
            if (newItem.key.toLowerCase().equals(SettingsTable.FOLDERS[0]) || newItem.key.equals(new String("0"))) {
                newItem.isDefault = true;
                items.insertElementAt(newItem, 0);
                current = items.elementAt(0);
                defaultLocked = true;
            } else if (newItem.folderName.equals(LocaleStrings.get(1017))) {
                // Before the default is placed, a folder-1017 item goes to index 1 only if at
                // least two items exist. Otherwise it is left out of the list but still indexed by
                // key.
                if (items.size() > 1) {
                    items.insertElementAt(newItem, 1);
                }
            } else {
                items.addElement(newItem);
            }
        } else if (newItem.folderName.equals(LocaleStrings.get(1017))) {
            if (items.size() >= 1) {
                items.insertElementAt(newItem, 1);
            }
        } else {
            // Duplicate keys are rejected only in this branch. The other branches overwrite the
            // key index.
            ItemKind existing = (ItemKind) itemsByKey.get(newItem.key);
            if (existing != null) {
                return null;  // duplicate
            }
            items.addElement(newItem);
        }
        // Register with hash index for fast lookups
        itemsByKey.put(newItem.key, newItem);
        if (items.isEmpty()) {
            return null;
        }
        if (current == null) {
            current = items.lastElement();
        }
        // Returns the list's last element, which is not necessarily newItem.
        return (ItemKind) items.lastElement();
    }

    /**
     * Replace an existing item with updated content.
     */
    public final synchronized ItemKind replaceItem(ItemKind newItem) {
        ItemKind existing;
        if (mode == 1) {
            return null;
        }
        existing = (ItemKind) itemsByKey.get(newItem.key);
        if (existing == null) {
            return null;
        }
        int idx = items.indexOf(existing);
        if (idx <= -1) {
            return null;
        }
        // Keeps the selection on the replacement object if the old one was selected.
        boolean wasCurrent = current == items.elementAt(idx);
        items.setElementAt(newItem, idx);
        if (wasCurrent) {
            current = items.elementAt(idx);
        }
        // Update hash index
        itemsByKey.remove(newItem.key);
        itemsByKey.put(newItem.key, newItem);
        if (current == null) {
            current = items.lastElement();
        }
        return newItem;
    }

    /**
     * Add a folder with its keys, or replace the keys if the folder already exists.
     */
    public final synchronized void putFolder(String folderName, String[] folderKeys) {
        if (mode == 0) {
            return;
        }
        // Folder names and key arrays stay parallel: a new folder appends to both, and an existing
        // one replaces its keys at the same index.
        int idx = folderNames.indexOf(folderName);
        Vector unique = TextUtil.toUniqueVector(folderKeys);
        // Convert to fixed size array
        int size = unique.size();
        unique.capacity();
        String[] arr = new String[size];
        for (int i = 0; i < size; i++) {
            arr[i] = (String) unique.elementAt(i);
        }
        if (idx == -1) {
            items.addElement(arr);
            folderNames.addElement(folderName);
        } else {
            items.setElementAt(arr, idx);
        }
        if (current == null) {
            current = items.lastElement();
        }
    }

    /**
     * Move current selection by delta. Negative wraps from end.
     * Fires navigation callback on the selected item after moving.
     */
    public final synchronized void move(int delta) {
        if (current != null) {
            int idx = items.indexOf(current);
            if (delta < 0) {
                // Negative steps wrap around. Example: size 5, index 0, delta -1 gives 4. Steps
                // must not go below -size.
                delta = items.size() + delta;
            }
            current = items.elementAt((idx + delta) % items.size());
            if (current instanceof ItemKind) {
                MailAppController navTarget;
                navTarget = ((ItemKind) current).controller;
                if (navTarget != null) {
                    // The selected item's controller is resumed with itself as owner.
                    navTarget.resume(navTarget);
                }
            }
        }
    }

    /**
     * Get the first item in the list.
     */
    public final synchronized ItemKind first() {
        // Throws if the list is empty.
        return (ItemKind) items.elementAt(0);
    }

    public final synchronized ItemKind currentItem() {
        return (ItemKind) current;
    }

    public final synchronized String[] currentArray() {
        return (String[]) current;
    }

    /**
     * Index of current item in the list.
     */
    public final synchronized int currentIndex() {
        if (items == null) {
            return -1;
        }
        return items.indexOf(current);
    }

    /**
     * Look up an item by its key (via hash index).
     */
    public final synchronized ItemKind getByKey(String key) {
        return (ItemKind) itemsByKey.get(key);
    }

    /**
     * Get all folder names as a String array.
     */
    public final synchronized String[] names() {
        // In item mode the names come from each item's folderName. In folder mode they come from
        // folderNames in the same order.
        String[] result = new String[items.size()];
        if (mode == 0) {
            for (int i = 0; i < result.length; i++) {
                result[i] = ((ItemKind) items.elementAt(i)).folderName;
            }
        } else {
            for (int i = 0; i < result.length; i++) {
                result[i] = (String) folderNames.elementAt(i);
            }
        }
        return result;
    }

    /**
     * Get localized folder names.
     */
    public final synchronized String[] localizedNames() {
        String[] names = names();
        for (int i = 0; i < names.length; i++) {
            String folder = names[i];
            if (folder.equals(LocaleStrings.get(1016))) {
                names[i] = LocaleStrings.get(1021);
                continue;
            }
            if (folder.equals(LocaleStrings.get(1017))) {
                names[i] = LocaleStrings.get(1022);
                continue;
            }
            if (folder.equals(LocaleStrings.get(1020))) {
                names[i] = LocaleStrings.get(1025);
                continue;
            }
            if (folder.equals(LocaleStrings.get(1018))) {
                names[i] = LocaleStrings.get(1023);
                continue;
            }
            if (folder.equals(LocaleStrings.get(1019))) {
                names[i] = LocaleStrings.get(1024);
            }
        }
        return names;
    }

    /**
     * Find a folder by name and make it current.
     */
    public final synchronized void select(String nameOrKey) {
        // Only works in folder mode; in item mode folderNames is null.
        int idx = folderNames.indexOf(nameOrKey);
        if (idx >= 0 && idx < items.size()) {
            current = items.elementAt(idx);
        }
    }
}
