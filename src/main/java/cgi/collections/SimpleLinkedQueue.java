package cgi.collections;

/**
 * A concrete {@link LinkedQueue} implementation using simply 
 * the linked structure of the base class, useful for quite small lists. <p>
 * Searching for an item walks through the whole queue, so performance
 * gets worse if the queue gets bigger. <p>
 * 
 */
public class SimpleLinkedQueue<T> extends AbstractLinkedQueue<T> {
	
	/**
	 * Remove an item.
	 */
	protected T remove(final AbstractLinkedQueue<T>.SimpleQueueItemHolder itemHolder) {
		if (itemHolder != null) {
			return itemHolder.remove();
		} else {
			return null;
		}
	}
	
	
	/**
	 * Overridden {@link AbstractLinkedQueue#find(Object)} to return the 
	 * {@link AbstractLinkedQueue#SimpleQueueItemHolder} using oldfashioned means (up-down search through the data). <p>
	 * The slow method should only be used for "smaller" lists. 
	 * 
	 * @param object The item to find a surrounding wrapper for
	 * @return Returns the {@link AbstractLinkedQueue#SimpleQueueItemHolder} surrounding the given <b>object</b>
	 *              or <b>null</b> if there is no {@link AbstractLinkedQueue#SimpleQueueItemHolder} for the given <b>object</b>.
	 */
	protected SimpleQueueItemHolder find(final T object) {
		SimpleQueueItemHolder result = headItemHolder;
		// Linear scan from the head that returns the first equal item; a null object throws
		// NullPointerException once the queue is not empty.
		while ((result != null) && (!object.equals(result.item))) {
			result = result.next;
		}
		return result;
	}
	
}
