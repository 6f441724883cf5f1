/*
 * Tests SimpleQueue, whose elements carry the holder the queue links them by. The tests cover
 * removal by element, re-adding an element that is already queued, removal through the iterator,
 * and moving an element from one queue to another. The drain helper polls until the queue is empty
 * and returns the names in the order they left.
 */
package cgi.collections.squeue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class SimpleQueueTest {

    /**
     * The queue stores its holder in the element through these accessors; after a removal the
     * holder reads null.
     */
    static final class Item implements SimpleQueueElement<Item> {
        private final String name;
        private SimpleQueueElementHolder<Item> holder;

        Item(String name) {
            this.name = name;
        }

        public SimpleQueueElementHolder<Item> getQueueElementHolder() {
            return holder;
        }

        public void setQueueElementHolder(SimpleQueueElementHolder<Item> holder) {
            this.holder = holder;
        }
    }

    private static SimpleQueue<Item> queue(Item... items) {
        SimpleQueue<Item> queue = new SimpleQueue<>();
        for (Item item : items) {
            queue.add(item);
        }
        return queue;
    }

    private static String drain(SimpleQueue<Item> queue) {
        StringBuilder names = new StringBuilder();
        while (!queue.isEmpty()) {
            names.append(queue.poll().name);
        }
        // poll on an empty queue returns null instead of throwing.
        assertNull(queue.poll());
        return names.toString();
    }

    @Test
    void elementsLeaveInPlaceAndRequeueAtTheTail() {
        Item a = new Item("a"), b = new Item("b"), c = new Item("c"), d = new Item("d");
        SimpleQueue<Item> queue = queue(a, b, c, d);
        assertTrue(queue.remove(b));
        // b is already out, so a second removal reports false.
        assertFalse(queue.remove(b));
        assertNull(b.getQueueElementHolder());
        // a is still at the head, so adding it again moves it to the tail; the order becomes
        // c,d,a, which makes c the head and the drain "cda".
        queue.add(a);
        assertSame(c, queue.element());
        assertTrue(queue.contains(d));
        assertFalse(queue.contains(b));
        assertEquals("cda", drain(queue));
        // The argument-less remove throws on an empty queue, unlike poll.
        assertThrows(NoSuchElementException.class, queue::remove);

        queue = queue(a, b);
        queue.clear();
        assertTrue(queue.isEmpty());
        queue.offer(b);
        queue.offer(a);
        assertEquals("ba", drain(queue));
    }

    @Test
    void iteratorRemovesAtHeadMiddleAndTail() {
        Item a = new Item("a"), c = new Item("c"), e = new Item("e");
        SimpleQueue<Item> queue = queue(a, new Item("b"), c, new Item("d"), e);
        Iterator<Item> it = queue.iterator();
        assertSame(a, it.next());
        // Removing a, c and e through the iterator leaves b,d; a is then appended after f, giving
        // "bdfa".
        it.remove();
        assertEquals("b", it.next().name);
        assertSame(c, it.next());
        it.remove();
        assertEquals("d", it.next().name);
        assertSame(e, it.next());
        it.remove();
        assertFalse(it.hasNext());
        assertEquals("b", queue.peek().name);
        queue.add(new Item("f"));
        queue.add(a);
        assertEquals("bdfa", drain(queue));
    }

    @Test
    void elementMovesBetweenQueuesAndOnlyItsQueueRemovesIt() {
        Item a = new Item("a"), b = new Item("b");
        SimpleQueue<Item> first = queue(a, b), second = queue(new Item("c"));
        // a belongs to the first queue, so the second queue refuses to remove it.
        assertFalse(second.remove(a));
        // Adding a to the second queue takes it out of the first, so b becomes the first queue's
        // head.
        second.add(a);
        assertSame(b, first.peek());
        second.add(b);
        // Once b moves as well, the first queue is empty and the second holds c,a,b.
        assertTrue(first.isEmpty());
        assertEquals("cab", drain(second));
    }
}
