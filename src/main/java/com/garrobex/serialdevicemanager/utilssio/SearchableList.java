package com.garrobex.serialdevicemanager.utilssio;

import java.util.ArrayList;

/**
 * A list whose items are also found by a text key: an item's key is its toString() (a device's
 * address, a tag's value).
 */
public class SearchableList<T> extends ArrayList<T> {

    /**
     * Returns the first item whose key equals the given one, or null.
     */
    public T get(String key) {
        for (T item : this) {
            // Null items are skipped, and a null key matches nothing.
            if (item != null && item.toString().equals(key))
                return item;
        }
        return null;
    }

    /**
     * Removes the first item with this key; true when one was removed.
     */
    public boolean remove(String key) {
        T item = get(key);
        // A String argument picks this overload over ArrayList.remove(Object). super.remove drops
        // the first element equal to the match.
        return item != null && super.remove(item);
    }

    /**
     * Replaces the item with this key; its index, or -1 when there is none (nothing is added).
     */
    public int set(String key, T item) {
        // indexOf compares with equals, so the index is that of the first item equal to the match.
        int index = indexOf(get(key));
        // ArrayList's set(int, T) keeps the item's position in the list.
        if (index >= 0)
            set(index, item);
        return index;
    }
}
