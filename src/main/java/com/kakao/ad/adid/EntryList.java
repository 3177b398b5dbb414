package com.kakao.ad.adid;

import java.util.LinkedList;

/**
 * A list of cache entries which is kept sorted by timestamp.
 */
public final class EntryList extends LinkedList<JournalCache.Entry> {
    /**
     * Add a new entry to the list and keep it sorted.
     */
    @Override
    public boolean add(JournalCache.Entry element) {
        // The scan runs from the tail because new entries usually have the newest timestamp, so
        // appending is the common case.
        int index = size() - 1;
        // The >= moves a new entry in front of existing entries with equal timestamps. Example:
        // adding 5 to [3, 5, 7] gives [3, 5(new), 5, 7].
        while (index >= 0 && get(index).getTimestamp() >= element.getTimestamp()) {
            index--;
        }

        super.add(index + 1, element);
        return true; // always returns true to keep the consistency of the java.util.LinkedList
    }
}
