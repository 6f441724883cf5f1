package cgi.weaklist;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;

/**
 * Soft reference pool.
 * @param <I> Pooled types
 */
public class SoftPool<I> {

	public interface ObjectFactory<I> {
		public I create();
	}

  private ObjectFactory<I> objectFactory;
	private ExecutorService executorService;
	/**
	 * Every pooled item registers with this queue, so cleanUp() can drop items whose referents
	 * were reclaimed.
	 */
	private ReferenceQueue<I> referenceQueue = new ReferenceQueue<>();
  private static final short DEFAULT_CLEANING_FREQUENCY = 30;
	private short cleaningFrequency = DEFAULT_CLEANING_FREQUENCY;
	/**
	 * Updated outside the lock, so concurrent returns may miss or repeat a count.
	 */
	private short cleanUpCounter = 0;

	/**
	 * A doubly linked list node with head as the newest entry; all changes to the links happen
	 * while holding the pool's monitor.
	 */
	private class SoftPoolItem extends SoftReference<I> {

		private SoftPoolItem previous;
		private SoftPoolItem next;
    private boolean removed = false;

		private SoftPoolItem(final I referent) {
			// The constructor links the node in as the new head, so creating the node is the whole
			// act of returning an object.
			super(referent, referenceQueue);
			if (SoftPool.this.head != null) {
				SoftPool.this.head.previous = this;
				this.next = SoftPool.this.head;
			}
			SoftPool.this.head = this;
		}

		private I remove() {
			// Read before clear(), otherwise a live object would be thrown away.
			I object = this.get();
			// The removed flag makes unlinking run only once, whether it is started by borrowing
			// or by the queue clean-up.
			if (!this.removed) {
				this.clear();
				if (this.next != null) {
					this.next.previous = this.previous;
				}
				if (this.previous != null) {
					this.previous.next = this.next;
				} else {
					SoftPool.this.head = this.next;
				}
				this.next = null;
				this.previous = null;
				this.removed = true;
			}
			return object;
		}
	}

	private SoftPoolItem head;

  /**
   * Initialize pool.
   * @param objectFactory Factory to create missing objects
   */
  public SoftPool(final SoftPool.ObjectFactory<I> objectFactory) {
    if (objectFactory == null) {
      throw new NullPointerException("objectFactory can't be null");
    }
    this.objectFactory = objectFactory;
  }

	/**
	 * Takes a still reachable object from the pool, or creates a new one.
   * @return pooled or newly created object
   */
	public I borrowObject() {
		synchronized (SoftPool.this) {
			// Nodes whose referent was already reclaimed come back as null; they are unlinked and
			// skipped.
			while (this.head != null) {
				I object = this.head.remove();
				if (object != null) {
					return object;
				}
			}
		}
    // Called outside the lock so a slow factory does not block other borrowers.
    return this.objectFactory.create();
	}

  /**
   * Puts the object back into the pool and periodically schedules a clean-up.
   * @param object object to return
   */
	public void returnObject(final I object) {
		// With the default of 30, a clean-up is scheduled on the 32nd return, because the
		// comparison is strict and uses a post-increment.
		if (this.cleanUpCounter++ > this.cleaningFrequency) {
			this.cleanUpCounter = 0;
			this.scheduleCleanUp();
		}
		synchronized (SoftPool.this) {
			new SoftPoolItem(object);
		}
	}
	
	/**
	 * Executor running the clean-ups; a daemon thread is used when none is set.
	 * @param executorService executor for clean-ups
	 */
	public void setExecutorService(final ExecutorService executorService) {
		this.executorService = executorService;
	}

  /**
   * Number of returned objects after which a clean-up is scheduled.
   *
   * @param cleaningFrequency returns between clean-ups
   */
  public void setCleaningFrequency(final short cleaningFrequency) {
    this.cleaningFrequency = cleaningFrequency;
  }

	private void scheduleCleanUp() {
		if (this.executorService != null) {
			this.executorService.execute(this::cleanUp);
		} else {
			Thread thread = new Thread(this::cleanUp);
			thread.setDaemon(true);
			thread.start();
		}
   }
	
	private void cleanUp() {
		synchronized (SoftPool.this) {
			Reference<? extends I> reference;
			while ((reference = SoftPool.this.referenceQueue.poll()) != null) {
				// The only references registered with this queue are SoftPoolItem nodes, so the
				// cast always holds.
				SoftPoolItem refItem = (SoftPoolItem) reference;
				refItem.remove();
			}
		}
	}
}
