package cgi.collections;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A helper base class (implemented as a template pattern) to hold 
 * several internal {@link LinkedQueue} implementations 
 * with very similar iterator implementation 
 * and constructors from {@link java.util.List}s. <p>
 * 
 */
public abstract class AbstractLinkedQueue<T> implements LinkedQueue<T> {
	
	/**
	 * The iterator implementation for the internal {@link LinkedQueue}(s).
	 * Uses method {@link AbstractLinkedQueue#remove(cgi.collections.AbstractLinkedQueue.SimpleQueueItemHolder)} 
	 * during certain methods.
	 */
	private class LinkedQueueIterator implements Iterator<T> {
		
		/**
		 * Sentinel in front of the real head, so the first call to next() lands on headItemHolder
		 * and remove() has a node to step back to.
		 */
		private final AbstractLinkedQueue<T>.SimpleQueueItemHolder head = new SimpleQueueItemHolder(null);
		
		private AbstractLinkedQueue<T>.SimpleQueueItemHolder current;

		/**
		 * Constructor
		 */
		LinkedQueueIterator() {
			// Captured once at construction; if the head is polled before the first next(),
			// iteration still starts from the old head node.
			head.next = headItemHolder;
			current = head;
		}
		
		@Override
		public boolean hasNext() {
			return current.next != null;
		}

		@Override
		public T next() {
			if (current.next == null) {
				throw new NoSuchElementException();
			}
			current = current.next;
			return current.item;
		}

		@Override
		public void remove() {
			// remove() is legal only after next() has moved off the sentinel.
			if ((current == null) || (current == head)) {
				throw new NoSuchElementException();
			}
			AbstractLinkedQueue<T>.SimpleQueueItemHolder delete = current;
			// Removing the head leaves no previous node, so the cursor falls back to the sentinel,
			// pointed at the new head for the following next().
			if (current == headItemHolder) {
				head.next = current.next;
				current = head;
			} else {
				current = current.previous;
			}
			// The cursor is moved back before unlinking, because the removed holder loses its next
			// and previous links.
			AbstractLinkedQueue.this.remove(delete);		
		}

	}

	/**
	 * A class that stores the real items and has references to the "parent queue".
	 * If implements the double linked list items. Special care must be taken to
	 * adjust the reference of parent queue when the parent queue changes.
	 */
	protected class SimpleQueueItemHolder {

		/**
		 * The real thing in the queue.
		 */
		protected T item;

		/**
		 * The reference to the instance that represents the "next" item holder
		 * in the queue.
		 */
		protected AbstractLinkedQueue<T>.SimpleQueueItemHolder next;

		/**
		 * The reference to the instance that represents the "previous" item holder
		 * in the queue.
		 */
		protected AbstractLinkedQueue<T>.SimpleQueueItemHolder previous;

		/**
		 * Constructor. Just sets the stored value.
		 * 
		 * @param item
		 *            The real item stored in the queue.
		 */
		protected SimpleQueueItemHolder(final T item) {
			this.item = item;
		}
		
		/**
		 * Constructor. Sets the stored value and increments the size of
		 * parent queue in AbstractLinkedQueue instance.
		 * 
		 * @param appendTo
		 *            An instance to link up to
		 * @param item
		 *            The real item stored in the queue.
		 */
		protected SimpleQueueItemHolder(
				final AbstractLinkedQueue<T>.SimpleQueueItemHolder appendTo, 
				final T item) {
			// Links this holder after appendTo and counts it in the enclosing queue's size; the
			// caller must store the returned holder as tailItemHolder.
			this.item = item;
			this.previous = appendTo;
			if (appendTo != null) {
				appendTo.next = this;
			}
			// On an empty queue the first created holder becomes the head, so the first append
			// sets both head and tail.
			if (headItemHolder == null) {
				headItemHolder = (appendTo != null) ? appendTo : this;
			}
			++AbstractLinkedQueue.this.size;
		}
		
		/**
		 * Unlinks this holder in O(1) and repairs head and tail of the enclosing queue; it must be
		 * called at most once per holder, since every call decrements size.
		 */
		public T remove() {

			if (next != null) {
				next.previous = previous;
			}
	
			if (previous != null) {
				previous.next = next;
			}
	
			if (this == headItemHolder) {
				headItemHolder = next;
			}
	
			if (this == tailItemHolder) {
				tailItemHolder = previous;
			}
	
			// Cleared links make a second removal leave neighbours untouched.
			previous = null;
			next = null;
			
			--AbstractLinkedQueue.this.size;
			
			return item;
		}
		
	}
	
	/**
	 * Changed only by the holder constructor (+1) and by SimpleQueueItemHolder.remove() (-1).
	 */
	private int size = 0;

	/**
	 * The item holder that points to the head item holder, the next item in the
	 * queue.
	 */
	protected SimpleQueueItemHolder headItemHolder;
	
	/**
	 * The item holder that points to the tail item holder, the last item in the
	 * queue.
	 */
	protected AbstractLinkedQueue<T>.SimpleQueueItemHolder tailItemHolder;
	
	/**
	 * Constructor
	 */
	AbstractLinkedQueue() {
		// Nothing to init
	}

	/**
	 * Concrete implementation of the method to append all items of a list
	 * to the very end of a linked queue. <p>
	 * Iterates through the list and invokes {@link #appendTo(cgi.collections.AbstractLinkedQueue.SimpleQueueItemHolder, Object)}.
	 */
	public synchronized void append(List<T> objects) {
		// Starts from the current tail, so appending an empty list leaves the queue unchanged.
		SimpleQueueItemHolder currItemHolder = tailItemHolder;
		for (T object : objects) {
			currItemHolder = appendTo(currItemHolder, object);
		}
		// The tail is written once after the loop; during the loop the chain runs past the stored
		// tailItemHolder.
		tailItemHolder = currItemHolder;
	}

	/**
	 * Concrete implementation of the method to append an item to the very end 
	 * of a linked queue.
	 */
	public synchronized void append(T object) {
		tailItemHolder = appendTo(tailItemHolder, object);
	}
	
	/**
	 * @see cgi.collections.LinkedQueue#appendUnique(java.lang.Object)
	 */
	public synchronized void appendUnique(final T object) {
		// Lookup and append run inside one synchronized call, so two concurrent calls cannot both
		// add the same item.
		if (find(object) == null) {
			tailItemHolder = appendTo(tailItemHolder, object);
		}
	}
		
	/**
	 * @see cgi.collections.LinkedQueue#poll()
	 */
	public synchronized T poll() {
		// On an empty queue headItemHolder is null, and both concrete remove(...) methods return
		// null for a null holder.
		return remove(headItemHolder);
	}
	
	@Override
	public synchronized boolean isInQueue(final T object) {
		return find(object) != null;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<T> iterator() {
		// Not synchronized, so it does not lock the queue while iterating.
		return new LinkedQueueIterator();
	}
	
	/**
	 * Remove the wrapper containing the head of the internal queue. <p>
	 * Returns the item.
	 * 
	 * @param itemHolder the item holder, can stand in middle of queue, too. 
	 */
	protected abstract T remove(final AbstractLinkedQueue<T>.SimpleQueueItemHolder itemHolder);
	
	/**
	 * Find a {@link AbstractLinkedQueue#SimpleQueueItemHolder} 
	 * by the item it holds.
	 * 
	 * @param object The item to find a surrounding wrapper for
	 * @return Returns the {@link AbstractLinkedQueue#SimpleQueueItemHolder} surrounding the given <b>object</b>
	 *              or <b>null</b> if there is no {@link AbstractLinkedQueue#SimpleQueueItemHolder} for the given <b>object</b>.
	 */
	protected abstract AbstractLinkedQueue<T>.SimpleQueueItemHolder find(final T object);
	
	/**
	 * Append to the very end of the queue, i.e. after the tail item. <p>
	 *
	 * @param currTailItemHolder Just as a parameter to make this a 
	 *            functional way (without side-effects); practically, tailItemHolder and
	 *            this method are coupled very tightly together (the queue implementation
	 *            and such).
	 * @param object The object to append to the queue
	 * @return the appended, new tail item holder
	 */
	protected AbstractLinkedQueue<T>.SimpleQueueItemHolder appendTo(final SimpleQueueItemHolder currTailItemHolder, final T object) {
		// Creating the holder links it and updates size and, for an empty queue, the head.
		return new SimpleQueueItemHolder(currTailItemHolder, object);
	}
	
	/**
	 * Return number of elements in queue. <p>
	 * 
	 * @return Number of elements
	 */
	public int size() {
		return size;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// Items are joined with commas and no spaces, for example "a,b,c"; a null item throws
		// NullPointerException.
		for (T item : this) {
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(item.toString());
		}
		return result.toString();
	}

}
