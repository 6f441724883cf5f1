package cgi.collections.squeue;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * An implementation of Queue whose elements must implement the
 * {@link SimpleQueueElement} interface to hold their own holder references.
 * At the same time it imposes the following limitation:<br/>
 * if an element of type T is in this queue then it can't be in any other queue.
 *
 *
 * @param <T> Any class that implements {@link SimpleQueueElement} interface.
 */
public class SimpleQueue<T extends SimpleQueueElement<T>> implements Queue<T> {


    private SimpleQueueElementHolder<T> head;
    private SimpleQueueElementHolder<T> tail;


    /**
     * Appends the specified element to the end of this {@link Queue}.
     * 
     * @param e 
     *      element to insert
     * 
     * @return {@code true} 
     *      if insertion succeeded (this is always the case)
     */
    @Override
    public boolean add(final T e) {

        // An element already sitting in a queue, this one or another, is first unlinked from that
        // queue and its head and tail pointers, so add moves it here instead of duplicating it.
        SimpleQueueElementHolder<T> holder = e.getQueueElementHolder();
        if (holder != null) {
            holder.queue.removeInternal(holder);
        }

        // The new holder registers itself on the element as a side effect of its constructor.
        holder = new SimpleQueueElementHolder<T>(e, this);
        if (head == null) {
            head = holder;
        } else {
            holder.appendToTail(tail);
        }

        tail = holder;
        return true;
    }

    /**
     * Appends the specified element to the end of this {@link Queue}.
     * 
     * @param e 
     *      element to add
     * 
     * @return {@code true} 
     *      if insertion succeeded (this is always the case)
     */
    @Override
    public boolean offer(final T e) {
        return add(e);
    }

    /**
     * Removes the head of this {@link Queue} and returns it.
     * If the queue is empty throws {@link NoSuchElementException}.
     * 
     * @return head of the queue
     * 
     * @throws {@link NoSuchElementException}
     */
    @Override
    public T remove() {
        if (head == null) {
            throw new NoSuchElementException();
        }
        return poll();
    }

    /**
     * Removes the head of this {@link Queue} and returns it.
     * If the queue is empty returns {@code null}.
     * 
     * @return head of the queue
     */
    @Override
    public T poll() {
        if (head == null) {
            return null;
        }
        final SimpleQueueElementHolder<T> oldHead = head;

        // The head is advanced before oldHead.remove() clears the element's holder reference.
        head = oldHead.getNext();
        if (head == null) { // removing the only element from the queue
            tail = null;
        }

        return oldHead.remove();
    }

    /**
     * Returns the head of this {@link Queue} not removing it.
     * If the queue is empty throws {@link NoSuchElementException}.
     * 
     * @return head of the queue
     * 
     * @throws {@link NoSuchElementException}
     */
    @Override
    public T element() {
        if (head == null) {
            throw new NoSuchElementException();
        }

        return peek();
    }

    /**
     * Returns the head of this {@link Queue} not removing it.
     * If the queue is empty returns {@code null}.
     * 
     * @return head of the queue
     */
    @Override
    public T peek() {
        if (head == null) {
            return null;
        }

        return head.getQueueElement();
    }

    /**
     * Not implemented.
     */
    @Override
    public int size() {
        // No element count is kept; only emptiness can be checked, in O(1).
        throw new UnsupportedOperationException("Why do you need \"size\" of a queue? Use isEmpty instead.");
    }

    /**
     * Returns {@code true} if the queue is empty and {@code false} otherwise.
     * 
     * @return {@code true} if the queue is empty ({@code false} otherwise
     */
    @Override
    public boolean isEmpty() {
        return head == null;
    }

    /**
     * Checks for object existence in this {@link Queue}.
     * 
     * @return {@code true} if the object is contained and {@code false} otherwise
     */
    @Override
    public boolean contains(final Object object) {
        if (object == null) {
            return false;
        }

        for (SimpleQueueElementHolder<T> curr = head; curr != null; curr = curr.getNext()) {
            // Also matches a holder passed directly, by identity, besides matching elements by
            // equals.
            if ((object == curr) || (object.equals(curr.getQueueElement()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Iterator implementation for the {@link SimpleQueue}.
     */
    class SimpleQueueIterator<I extends SimpleQueueElement<I>> implements Iterator<I> {

        /**
         * Dummy holder with a null element serves as the cursor before the first real holder.
         */
        private SimpleQueueElementHolder<I> current = new SimpleQueueElementHolder<I>();

        /**
         * Constructor
         */
        SimpleQueueIterator(final SimpleQueueElementHolder<I> head) {
            current.setNext(head);
        }

        /**
         * See the interface description.
         */
        @Override
        public boolean hasNext() {
            return current.getNext() != null;
        }

        /**
         * See the interface description.
         */
        @Override
        public I next() {
            // Throws NullPointerException rather than NoSuchElementException when the iterator is
            // exhausted.
            return (current = current.getNext()).getQueueElement();
        }

        /**
         * See the interface description. <p>
         * 
         * Implements {@link Iterator#remove()} by removing the current 
         * item (the one last returned by {@link #next()}. <p>
         * Note: {@link #next()} must be called once before this method.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void remove() {
            // The removed holder keeps its next link for the following next() call; removeInternal
            // also moves the queue's head or tail off it.
            removeInternal((SimpleQueueElementHolder<T>) current);
        }

    }
    
    /**
     * Returns {@link Iterator} for this {@link SimpleQueue}.
     * 
     * @see java.lang.Iterable#iterator()
     */
    public Iterator<T> iterator() {
        return new SimpleQueueIterator<T>(head);
    }

    @Override
    public Object[] toArray() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E> E[] toArray(final E[] a) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes the single instance of the specified element from 
     * this queue, if it is present. 
     * 
     * @param o
     *      element to be removed from this queue, if present
     * 
     * @return 
     *      {@code true} if this queue changed as a result of the 
     *      call
     *
     * @throws java.lang.IllegalArgumentException
     *      if the element is not a {@link SimpleQueueElement}
     */
    @Override
    public boolean remove(final Object o) {
        if (o == null) {
            return false;
        }

        // Any other type is rejected with IllegalArgumentException, not false.
        if (o instanceof SimpleQueueElement<?>) {
            @SuppressWarnings("unchecked")
            final SimpleQueueElementHolder<T> holder = ((SimpleQueueElement<T>) o).getQueueElementHolder();
            // An element in another queue is left there.
            if (holder != null && holder.queue == this) {
                removeInternal(holder);
                return true;
            }
            
            // The item is not enqueued here
            return false;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Removes a holder from the queue.
     * 
     * @param holder
     *      the holder to remove. Assumes {@code holder != null}
     */
    private void removeInternal(final SimpleQueueElementHolder<T> holder) {
        // Head and tail are updated before holder.remove() clears the holder's element link.
        if (holder == head) {
            head = holder.getNext();
        }
        if (tail == holder) {
            tail = holder.getPrevious();
        }

        holder.remove();
    }

    /**
     * Not implemented.
     */
    @Override
    public boolean containsAll(final Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     */
    @Override
    public boolean addAll(final Collection<? extends T> c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     */
    @Override
    public boolean removeAll(final Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     */
    @Override
    public boolean retainAll(final Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Clears the queue by polling every element, so that each
     * element's holder reference is reset.
     */
    @Override
    public void clear() {
        // Polling resets each element's holder, so the elements can be enqueued again afterwards.
        while (head != null) {
            poll();
        }
    }

}
