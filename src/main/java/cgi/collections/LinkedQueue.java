package cgi.collections;

import java.util.Iterator;
import java.util.List;

/**
 * This interface expands {@link Iterable} with methods 
 * to handle the items as a queue. These methods do not only append
 * to the end of the queue, but also take items from the front. <p>
 *  
 */
public interface LinkedQueue<T> extends Iterable<T> {

	/**
	 * Append all items of a {@link List} to the queue.
	 * Produces the same result as executing {@link #append(Object)}
	 * on all those objects given in the parameter list.
	 */
	void append(List<T> objects);
	
	/**
	 * Append an item at the end of the queue.
	 */
	void append(T object);
	
	/**
	 * Append an item at the end of the queue,
	 * but only if the queue does not already contain it.
	 * @param object the new item
	 */
	void appendUnique(T object);
	
	/**
	 * Return (and remove) an item from the front of the queue,
	 * i.e. return the oldest (first) one.
	 * @return the returned item or <b>null</b> if there are no items in the queue.
	 */
	T poll();
	
	/**
	 * @param object
	 * @return <b>true</b> if the queue contains the given object, <b>false</b> otherwise
	 */
	boolean isInQueue(T object);
	
	/**
	 * Iteration runs from the oldest item to the newest.
	 */
	Iterator<T> iterator();

}
