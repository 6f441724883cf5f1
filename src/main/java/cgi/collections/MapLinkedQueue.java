package cgi.collections;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A concrete {@link LinkedQueue} implementation using a 
 * helper {@link MapLinkedQueue#itemMap} for faster access. <p>
 * The {@link #append(List)} creates the map object for this.<p>
 * The base class functionality must be extended in the places where the map must be handled. <p>
 * 
 */
public class MapLinkedQueue<T> extends AbstractLinkedQueue<T> {
	
	/**
	 * A helper map reduces access to items in queue from order O(n) to O(1).
	 */
	private Map<T, SimpleQueueItemHolder> itemMap;
	
	/**
	 * Constructor.
	 */
	MapLinkedQueue() {
		// Nothing to init
	}
	
	/**
	 * Appends all objects in a list at the same time. <p>
	 * Extended concrete implementation to be able initialize the internal 
	 * {@link #itemMap} when needed. <p>
	 * Provides the same functionality as {@link AbstractLinkedQueue#append(List)} on the outside.
	 */
	public synchronized void append(final List<T> objects) {
		// The map is created only here, so appendTo, find and remove throw NullPointerException
		// until append(List) has run at least once.
		if (itemMap == null) {
			// Sized from the initial list plus a small margin; HashMap resizes when the queue
			// grows beyond that.
			itemMap = new HashMap<T, SimpleQueueItemHolder>(objects.size() + 2);
		}
		super.append(objects);
	}
	
	/**
	 * Remove an item.
	 */
	protected T remove(final AbstractLinkedQueue<T>.SimpleQueueItemHolder itemHolder) {
		if (itemHolder != null) {
			T result = itemHolder.remove();
			// Drops the map entry only if it belongs to this holder, so an equal item added later
			// stays findable.
			itemMap.remove(result, itemHolder);
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Overridden {@link AbstractLinkedQueue#find(Object)} to return the 
	 * {@link AbstractLinkedQueue#SimpleQueueItemHolder} immediately using the {@link #itemMap}.
	 * 
	 * @param object The item to find a surrounding wrapper for
	 * @return Returns the {@link AbstractLinkedQueue#SimpleQueueItemHolder} surrounding the given <b>object</b>
	 *              or <b>null</b> if there is no {@link AbstractLinkedQueue#SimpleQueueItemHolder} for the given <b>object</b>.
	 */
	protected AbstractLinkedQueue<T>.SimpleQueueItemHolder find(final T object) {
		return itemMap.get(object);
	}
	
	/**
	 * Append to the very end of the queue, i.e. after the tail item. <p>
	 * Overridden to insert into the map, too.
	 * 
	 * @param currTailItemHolder Just as a parameter to make this a 
	 *            functional way (without side-effects); practically, 
	 *            tailItemHolder and this method are coupled very tightly together 
	 *            (the queue implementation and such).
	 * @param object The object to append to the queue
	 * @return the appended, new tail item holder
	 */
	protected AbstractLinkedQueue<T>.SimpleQueueItemHolder appendTo(
		final SimpleQueueItemHolder currTailItemHolder,
		final T object
	) {
		SimpleQueueItemHolder result = super.appendTo(currTailItemHolder, object);
		// Equal items share one key, so the map keeps only the holder added last.
		itemMap.put(object, result);
		return result;
	}

}
