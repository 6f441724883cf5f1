package cgi.collections;

import java.util.List;

/**
 * This singleton class encapsulates the decision, what queue to use for internal
 * {@link LinkedQueue} implementations in this library (which wrap the items).
 * 
 */
public class LinkedQueueBuilder {

	/**
	 * Default singleton instance.
	 */
	private static final LinkedQueueBuilder DEFAULT_INSTANCE = 
			new LinkedQueueBuilder();

	/**
	 * Below this item count the queue will be non-map.
	 */
	private static final int SIMPLE_QUEUE_MAX_ITEM_COUNT_DEFAULT = 50;
			
	/**
	 * Lists smaller than this value go to SimpleLinkedQueue; lists of this size or larger go to
	 * MapLinkedQueue.
	 */
	private final int simpleQueueMaxItemCount;
	
	/**
	 * Builds the Singleton instance of {@link LinkedQueueBuilder} using the default values. <p>
	 */
	private LinkedQueueBuilder() {
		simpleQueueMaxItemCount = SIMPLE_QUEUE_MAX_ITEM_COUNT_DEFAULT;
	}

	/**
	 * Builds an instance of {@link LinkedQueueBuilder} with a new value for 
	 * the maximum number of items in a list used in constructor. <p>
	 * 
	 * 
	 * @param simpleQueueMaxItemCount The new maximum size, which by default is {@value #SIMPLE_QUEUE_MAX_ITEM_COUNT_DEFAULT}
	 */
	private LinkedQueueBuilder(final int simpleQueueMaxItemCount) {
		this.simpleQueueMaxItemCount = simpleQueueMaxItemCount;
	}

	/**
	 * 
	 * @return The singleton instance to return a {@link LinkedQueue}
	 */
	public static LinkedQueueBuilder getInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * 
	 * @return A new instance (with custom parameter value for 
	 * <b>simpleQueueMaxItemCount</b>) to return a {@link LinkedQueue}
	 */
	public static LinkedQueueBuilder getInstance(
		final int simpleQueueMaxItemCount
	) {
		// Each call creates a new builder; only the no-argument getInstance returns the shared
		// one.
		return new LinkedQueueBuilder(simpleQueueMaxItemCount);
	}
	/**
	 *
	 * @param objects
	 * @return The queue that was built containing the given objects
	 */
	public <T> LinkedQueue<T> build(final List<T> objects) {
		LinkedQueue<T> result;
		// With the default of 50, a 49-item list gets a SimpleLinkedQueue and a 50-item list gets
		// a MapLinkedQueue. The choice is made once from the initial list size and is not
		// revisited as the queue grows.
		if (objects.size() < simpleQueueMaxItemCount) {
			result = new SimpleLinkedQueue<T>();
		} else {
			result = new MapLinkedQueue<T>();
		}
		result.append(objects);
		return result;
	}
	
}
