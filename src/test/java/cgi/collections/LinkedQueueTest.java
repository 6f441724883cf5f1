/*
 * Checks that LinkedQueueBuilder returns a SimpleLinkedQueue when the list is below its threshold
 * and a MapLinkedQueue when the list reaches it. Each behaviour test runs the same steps on one
 * queue of each kind, so both must agree on FIFO order, appendUnique, isInQueue, iterator removal
 * and duplicates.
 */
package cgi.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class LinkedQueueTest {

    /** A SimpleLinkedQueue (threshold above the size) and a MapLinkedQueue (threshold 1). */
    private static List<LinkedQueue<String>> queues(String... items) {
        // Each queue is built from its own new ArrayList, so the two queues under test are never
        // handed the same list.
        return List.of(LinkedQueueBuilder.getInstance(99).build(new ArrayList<>(List.of(items))),
                LinkedQueueBuilder.getInstance(1).build(new ArrayList<>(List.of(items))));
    }

    @Test
    void builderChoosesTheQueueBySize() {
        LinkedQueueBuilder builder = LinkedQueueBuilder.getInstance(3);
        // With threshold 3, two items stay below it, while the three items on the next line reach
        // it and give the map-backed queue.
        assertInstanceOf(SimpleLinkedQueue.class, builder.build(new ArrayList<>(List.of("a", "b"))));
        LinkedQueue<String> map = builder.build(new ArrayList<>(List.of("a", "b", "c")));
        assertInstanceOf(MapLinkedQueue.class, map);
        assertEquals("a,b,c", map.toString());
    }

    @Test
    void queuesKeepFifoOrderAndTellMembership() {
        for (LinkedQueue<String> queue : queues("a", "b")) {
            queue.append("c");
            // "a" is already queued, so appendUnique adds nothing, while "d" is new; the queue
            // becomes a,b,c,d,e,f with six entries.
            queue.appendUnique("a");
            queue.appendUnique("d");
            queue.append(List.of("e", "f"));
            assertEquals("a,b,c,d,e,f", queue.toString());
            // The size is read through AbstractLinkedQueue, which both queue kinds are cast to
            // here.
            assertEquals(6, ((AbstractLinkedQueue<String>) queue).size());
            assertTrue(queue.isInQueue("e"));
            assertEquals("a", queue.poll());
            // Once polled, "a" no longer counts as queued, because no other copy of it is left.
            assertFalse(queue.isInQueue("a"));
            assertEquals("b", queue.poll());
            assertEquals("c,d,e,f", queue.toString());
        }
    }

    @Test
    void iteratorRemovesAtHeadMiddleAndTail() {
        for (LinkedQueue<String> queue : queues("a", "b", "c", "d", "e")) {
            Iterator<String> it = queue.iterator();
            assertEquals("a", it.next());
            it.remove();
            // A second remove without a call to next in between throws NoSuchElementException.
            assertThrows(NoSuchElementException.class, it::remove);
            assertEquals("b", it.next());
            assertEquals("c", it.next());
            it.remove();
            assertEquals("d", it.next());
            assertEquals("e", it.next());
            it.remove();
            assertFalse(it.hasNext());
            // Removing a at the head, c in the middle and e at the tail leaves b,d, and c no
            // longer counts as queued.
            assertEquals("b,d", queue.toString());
            assertEquals(2, ((AbstractLinkedQueue<String>) queue).size());
            assertFalse(queue.isInQueue("c"));
            // An append after iterator removals still lands at the tail, so polls give b, d, f and
            // then null once the queue is empty.
            queue.append("f");
            assertEquals("b", queue.poll());
            assertEquals("d", queue.poll());
            assertEquals("f", queue.poll());
            assertNull(queue.poll());
        }
    }

    @Test
    void duplicateStaysInQueueUntilItsLastCopyLeaves() {
        for (LinkedQueue<String> queue : queues("dup", "x")) {
            // "dup" is now queued twice, at the head and the tail.
            queue.append("dup");
            assertEquals("dup", queue.poll());
            // The tail copy keeps "dup" in the queue after the head copy is polled; the message
            // names the queue class if the check fails.
            assertTrue(queue.isInQueue("dup"), queue.getClass().getSimpleName());
            assertEquals("x", queue.poll());
            assertEquals("dup", queue.poll());
            assertFalse(queue.isInQueue("dup"));
        }
    }
}
