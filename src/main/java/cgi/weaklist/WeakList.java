package cgi.weaklist;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WeakList<L> implements Iterable<L> {

    public interface OnEmpty {
        void action();
    }

    private List<WeakListItem<L>> list;
    private OnEmpty onListEmpty;
    private final ReferenceQueue<L> referenceQueue = new ReferenceQueue<>();

    /**
     * Classical weak list: {@link #size()} removes the dead {@link WeakReference}s the
     * garbage collector has queued.
     *
     * @param onListEmpty Callback to notify external listener about list
     * cleanup.
     */
    public WeakList(final OnEmpty onListEmpty) {
        // Every access goes through a synchronized wrapper.
        this.list = Collections.synchronizedList(new ArrayList<WeakListItem<L>>());
        this.onListEmpty = onListEmpty;
    }

    /**
     * Add item to the list.
     *
     * @param item resource to add
     */
    public void add(final L item) {
        // The item keeps the list so enqueue() can remove it.
        list.add(new WeakListItem<>(item, list, referenceQueue));
    }

    /**
     * Get item for the index, if item was garbage collected 'null' is returned.
     *
     * @param index requested item index
     *
     * @return item or null
     */
    public L get(final int index) {
        final WeakListItem<L> weakItem = list.get(index);
        // A collected referent gives null, and its slot keeps its position until size() is called.
        return weakItem == null ? null : weakItem.get();
    }

    /**
     * Remove item by index from the list.
     *
     * @param index Item position
     */
    public void remove(final int index) {
        list.remove(index);
        checkIfEmpty();
    }

    /**
     * Current list size.
     *
     * @return Number of items in the list
     */
    public int size() {
        boolean reclaimed = false;
        for (Reference<? extends L> item; (item = referenceQueue.poll()) != null;) {
            reclaimed |= list.remove(item);
        }
        if (reclaimed) {
            checkIfEmpty();
        }
        return list.size();
    }

    /**
     * Remove item from the list.
     *
     * @param item Item to remove
     */
    public void remove(final L item) {
        // The list's lock is held for the whole loop, so no other thread changes it meanwhile.
        synchronized (list) {
            for (Iterator<WeakListItem<L>> iterator = list.iterator(); iterator.hasNext();) {
                WeakListItem<L> weakItem = iterator.next();
                if (weakItem == null) {
                    continue;
                }
                // Items whose referent was collected return null here and never match; size() drops them.
                if (item.equals(weakItem.get())) {
                    iterator.remove();
                }
            }
        }
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        if (list.isEmpty() && onListEmpty != null) {
            onListEmpty.action();
        }
    }

    @Override
    public Iterator<L> iterator() {
        return new WeakListIterator(this);
    }

    class WeakListIterator implements Iterator<L> {

        private WeakList<L> weakList;
        int index = 0;

        /**
         * Iterator constructor.
         *
         * @param weakList List to iterate
         */
        WeakListIterator(final WeakList<L> weakList) {
            this.weakList = weakList;
        }

        /**
         * Tells if there are more elements.
         *
         * @return true if there are more elements
         */
        public boolean hasNext() {
            /*
             * Removals may change the list size during the iteration; reclaimed items keep their
             * slots (next() gives null), as size() would drop them and shift the later items.
             */
            return index < weakList.list.size();
        }

        /**
         * Return the element just after the last taken element.
         *
         * @return Element, or null if it was garbage collected
         */
        public L next() {
            return weakList.get(index++);
        }

        /*
         * Remove at index the element, which was taken last time.
         */
        public void remove() {
            // After next() the index points one past the returned item, so the item to remove is
            // at index - 1, and the next item moves down to it.
            if (index > 0 && index <= weakList.list.size()) {
                weakList.remove(--index);
            }
        }
    }
}
