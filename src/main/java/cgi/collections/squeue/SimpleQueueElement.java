package cgi.collections.squeue;

/**
 * An object that is capable to be enqueued
 * in one {@link SimpleQueue} only at any moment.
 *
 *
 * @param <T> 
 *      any class implementing SimpleQueueElement
 */
public interface SimpleQueueElement<T extends SimpleQueueElement<T>> {

    /**
     * Returns null when the element is not in any queue; SimpleQueue relies on this to tell
     * whether the element is enqueued.
     */
    SimpleQueueElementHolder<T> getQueueElementHolder();

    void setQueueElementHolder(SimpleQueueElementHolder<T> holder);

}
