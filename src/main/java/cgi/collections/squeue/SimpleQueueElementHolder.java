package cgi.collections.squeue;

/**
 * A class that is capable of holding a queue's element
 * and making it remove from the queue in O(1).
 * 
 */
public class SimpleQueueElementHolder<T extends SimpleQueueElement<T>> {

    private final T queueElement;
    /**
     * The queue this holder is linked into; {@code null} for a dummy holder.
     */
    final SimpleQueue<T> queue;
    private SimpleQueueElementHolder<T> next;
    private SimpleQueueElementHolder<T> previous;

    /**
     * Constructor creating a dummy holder. Used to tie a chain.
     */
    SimpleQueueElementHolder() {
        // Only the iterator uses this dummy holder; remove() on it would throw
        // NullPointerException because queueElement is null.
        queueElement = null;
        queue = null;
    }

    /**
     * Constructor.
     *
     * @param queueElement
     *      the queue enabled element
     * @param queue
     *      the queue the holder is linked into
     */
    SimpleQueueElementHolder(final T queueElement, final SimpleQueue<T> queue) {
        this.queueElement = queueElement;
        this.queue = queue;
        // Binds the element to this holder, replacing any earlier reference, so one element maps
        // to one holder.
        queueElement.setQueueElementHolder(this);
    }

    /**
     * Returns the queue element; {@code null} for a dummy holder.
     *
     * @return queue element
     */
    public T getQueueElement() {
        return queueElement;
    }

    /**
     * Returns the queue holder holding the next queue element.
     *
     * @return next queue holder or {@code null} if queue is exhausted
     */
    public SimpleQueueElementHolder<T> getNext() {
        return next;
    }

    void setNext(final SimpleQueueElementHolder<T> next) {

        this.next = next;
    }

    /**
     * Returns the queue holder holding the previous queue element.
     *
     * @return previous queue holder or {@code null} if queue's first element
     */
    public SimpleQueueElementHolder<T> getPrevious() {
        return previous;
    }

    void insertBefore(final SimpleQueueElementHolder<T> holder) {
        next = holder;
        previous = holder.previous;
        if (previous != null) {
            previous.next = this;
        }
        holder.previous = this;
    }

    void insertAfter(final SimpleQueueElementHolder<T> holder) {
        next = holder.next;
        previous = holder;
        if (next != null) {
            next.previous = this;
        }
        holder.next = this;
    }

    /**
     * Expects tail to be non-null and to be the actual last holder; the caller updates its own
     * tail reference.
     */
    void appendToTail(final SimpleQueueElementHolder<T> tail) {
        previous = tail;
        tail.next = this;
    }

    /**
     * The holder's own next and previous links are kept after unlinking, so the callers read
     * getNext() and getPrevious() before or after calling this.
     */
    T remove() {
        // pipes previous and next
        if (previous != null) {
            previous.next = next;
        }

        // links next back to previous
        if (next != null) {
            next.previous = previous;
        }

        // reset the holder so that queue element could be enqueued again
        queueElement.setQueueElementHolder(null);
        return queueElement;
    }

    // A helper method to setup this holder in preparation to become "the new tail".
    // Unlinks this holder from its neighbours and disconnects it from the next.
    void prepareTail() {
        // pipes previous and next
        if (previous != null) {
            previous.next = next;
        }

        // links next back to previous and drops the reference to next
        if (next != null) {
            next.previous = previous;
            next = null;
        }
    }
}
