package cgi.weaklist;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class has nearly identical interface to the java classes which implement
 * {@link java.util.List}.<br>
 * The basic element added to this list is {@link WeakReference} and hidden from
 * the user. So <br>
 * the code like:<br>
 * <code>
 * list.add(Object)<br>
 * list.get(0)
 * </code> <br>
 * is logically identical to the usual list code, but the reference is never held<br>
 * except until one of the java garbage collectors collects it; {@link #size()} then drops it. 
 */
public class SoftList<I> implements Iterable<I> {

	public interface OnEmpty<L> {
		void action(SoftList<L> list);
	}

	private List<WeakListItem<I>> list;
	private OnEmpty<I> onListEmpty;
	private final ReferenceQueue<I> referenceQueue = new ReferenceQueue<>();

	/**
	 * Isolating implementation of the underlying {@code List} class.
	 *
	 * @param <L> Weak list base type
	 * @param list Collection to hold weak items
	 * @param onListEmpty Callback to notify external listener about list
	 *        cleanup.
	 */
	public <L extends List<WeakListItem<I>>> SoftList(L list, OnEmpty<I> onListEmpty) {
		// Every access goes through a synchronized wrapper, so the caller's list must not be
		// touched directly once passed in.
		this.list = Collections.synchronizedList(list);
		this.onListEmpty = onListEmpty;
	}

	/**
	 * Add item to the list.
	 *
	 * @param item resource to add
	 */
	public void add(final I item) {
		// The item keeps a reference to the wrapped list so that enqueue() can remove it from that
		// same list.
		list.add(new WeakListItem<>(item, list, referenceQueue));
	}

	/**
	 * Get item for the index, if item was garbage collected 'null' is returned.
	 *
	 * @param index requested item index
	 *
	 * @return item or null
	 */
	public I get(final int index) {
		final WeakListItem<I> weakItem = list.get(index);
		// A slot holds null only if null was added directly to the backing list; a collected
		// referent shows up as a null from get() until size() drops it.
		if (weakItem == null) {
			return null;
		}
		return weakItem.get();
	}

	/**
	 * Remove item by index from the list.
	 *
	 * @param index Item position
	 */
	public void remove(final int index) {
		list.remove(index);
		// Explicit removals and the reclaimed items dropped by size() fire the empty callback;
		// removal from enqueue() does not reach checkIfEmpty().
		checkIfEmpty();
	}

	/**
	 * Current list size.
	 *
	 * @return Number of items in the list
	 */
	public int size() {
		boolean reclaimed = false;
		for (Reference<? extends I> item; (item = referenceQueue.poll()) != null;) {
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
	public void remove(final I item) {
		// The list's lock is held for the whole loop, so no other thread changes it meanwhile.
		synchronized (list) {
			for (Iterator<WeakListItem<I>> iterator = list.iterator(); iterator.hasNext();) {
				WeakListItem<I> weakItem = iterator.next();
				if (weakItem == null) {
					continue;
				}
				// Slots whose referent was collected return null from get() and never match; size()
				// drops them.
				if (item.equals(weakItem.get())) {
					iterator.remove();
				}
			}
		}
		checkIfEmpty();
	}

	/**
	 * Called after removals, so the callback can run once per removal while the list stays empty.
	 */
	private void checkIfEmpty() {
		if (list.isEmpty() && onListEmpty != null) {
			onListEmpty.action(this);
		}
	}

	/**
	 * Iterator implementation.
	 */
	class WeakListIterator implements Iterator<I> {

		private SoftList<I> weakList;
		/**
		 * Positions are looked up on each call, so removals by other threads can shift later items
		 * past this index.
		 */
		int index = 0;

		/**
		 * Iterator constructor.
		 *
		 * @param weakList List to iterate
		 */
		WeakListIterator(final SoftList<I> weakList) {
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
		public I next() {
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

	/**
	 * The enqueue override removes this item from its owning list before handing it to the
	 * reference queue.
	 */
	class ReferenceListItem<L> extends SoftReference<L> {

		private List<ReferenceListItem<L>> list;

		/**
		 * Classical list item as described in java ref API.
		 *
		 * @param referent resource reference to hold, but not prevent from garbage
		 *        collection
		 * @param list Manipulate the list, the item belong to
		 */
		public ReferenceListItem(L referent, List<ReferenceListItem<L>> list) {
			super(referent);
			this.list = list;
		}

		/*
		 * Explicit enqueue: list is updating to remove the element.
		 *
		 * @return Element passed notification
		 */
		public boolean enqueue() {
			list.remove(this);
			return super.enqueue();
		}

	}

	@Override
	public Iterator<I> iterator() {
		return new WeakListIterator(this);
	}
}
