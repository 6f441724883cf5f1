/*
 * Tests WeakList and SoftList: adding, reading, removing by index, item or iterator, and the
 * listener called when a list becomes empty. Other tests force garbage collection to check that
 * reclaimed items leave the lists, and that an iterator still removes the right slot after its
 * item is reclaimed. They also check that SoftPool lends the most recently returned object, and
 * that a remove by item does not take in an item another thread adds meanwhile.
 */
package cgi.weaklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class WeakListTest {

    @Test
    void listsAddGetRemoveAndIterate() {
        AtomicInteger empties = new AtomicInteger();
        // The listener counts the times the list becomes empty.
        WeakList<String> weak = new WeakList<>(empties::incrementAndGet);
        weak.add("a");
        weak.add("b");
        weak.add("c");
        assertEquals("b", weak.get(1));
        List<String> seen = new ArrayList<>();
        for (String item : weak) {
            seen.add(item);
        }
        assertEquals(List.of("a", "b", "c"), seen);
        Iterator<String> it = weak.iterator();
        assertEquals("a", it.next());
        it.remove();
        assertEquals("b", it.next());
        // After the iterator removed a, removing "b" by item leaves only c, now at index 0.
        weak.remove("b");
        assertEquals(1, weak.size());
        assertEquals("c", weak.get(0));
        // The listener is not called while an item remains; it fires once the index removal
        // empties the list.
        assertEquals(0, empties.get());
        weak.remove(0);
        assertEquals(1, empties.get());

        List<SoftList<String>> softEmpties = new ArrayList<>();
        // The SoftList's listener receives the list itself, so the test can check which list
        // became empty.
        SoftList<String> soft = new SoftList<>(new ArrayList<>(), softEmpties::add);
        soft.add("x");
        soft.add("y");
        for (Iterator<String> its = soft.iterator(); its.hasNext();) {
            its.next();
            its.remove();
        }
        assertEquals(0, soft.size());
        // Emptying the list through its iterator calls the listener once, with this list.
        assertEquals(List.of(soft), softEmpties);
    }

    @Test
    void reclaimedItemsLeaveTheListsAndEmptyIsTold() throws InterruptedException {
        AtomicInteger empties = new AtomicInteger();
        WeakList<Object> weak = new WeakList<>(empties::incrementAndGet);
        List<SoftList<Object>> softEmpties = new ArrayList<>();
        SoftList<Object> soft = new SoftList<>(new ArrayList<>(), softEmpties::add);
        weak.add(new Object());
        soft.add("kept");
        soft.add(new Object());
        // Collection is not guaranteed on request, so the loop calls for it up to 200 times, 10 ms
        // apart, until the unreferenced objects are gone.
        for (int i = 0; i < 200 && (weak.size() > 0 || soft.size() > 1); i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertEquals(0, weak.size());
        // The weak list emptied by reclamation, so its listener ran once; the soft list keeps the
        // literal "kept", so its listener never ran.
        assertEquals(1, empties.get());
        assertEquals(1, soft.size());
        assertEquals("kept", soft.get(0));
        assertEquals(List.of(), softEmpties);
    }

    @Test
    void itemReclaimedDuringIterationKeepsItsSlotForRemove() throws InterruptedException {
        // A null listener is accepted.
        WeakList<String> weak = new WeakList<>(null);
        // new String gives distinct objects; B has no other reference, so it can be reclaimed
        // while the iterator points at it.
        String a = new String("A"), c = new String("C"), d = new String("D");
        weak.add(a);
        weak.add(new String("B"));
        weak.add(c);
        weak.add(d);
        Iterator<String> it = weak.iterator();
        assertSame(a, it.next());
        it.next();
        // Waits until slot 1 reads null, meaning B was reclaimed after next returned it.
        for (int i = 0; i < 200 && weak.get(1) != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        // The removal must still hit slot 1, so C and D stay and the list becomes a,c,d with three
        // entries.
        it.remove();
        assertSame(c, it.next());
        assertSame(d, it.next());
        assertEquals(3, weak.size());
        assertEquals(List.of(a, c, d), List.of(weak.get(0), weak.get(1), weak.get(2)));
    }

    @Test
    void poolLendsTheLastReturnedObjectElseMakesOne() {
        AtomicInteger made = new AtomicInteger();
        // The factory numbers each object it makes, so the text shows how many were created.
        SoftPool<StringBuilder> pool = new SoftPool<>(() -> new StringBuilder("new" + made.incrementAndGet()));
        StringBuilder first = pool.borrowObject();
        StringBuilder second = pool.borrowObject();
        assertNotSame(first, second);
        pool.returnObject(first);
        pool.returnObject(second);
        // Returned objects are lent newest first, and once both are out again the factory makes a
        // third, "new3".
        assertSame(second, pool.borrowObject());
        assertSame(first, pool.borrowObject());
        assertEquals("new3", pool.borrowObject().toString());
    }

    @Test
    void removeByItemKeepsAnAddOfAnotherThreadOutOfItsLoop() throws InterruptedException {
        // A null listener is accepted here too.
        SoftList<Object> soft = new SoftList<>(new ArrayList<>(), null);
        soft.add("kept");
        CountDownLatch added = new CountDownLatch(1);
        Thread adder = new Thread(() -> {
            soft.add("kept");
            added.countDown();
        });
        // Called inside remove's loop: another thread adds meanwhile, and waits while the list is held
        soft.remove(new Object() {
            @Override
            public boolean equals(Object other) {
                adder.start();
                try {
                    added.await(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return false;
            }
        });
        adder.join();
        // Size 2 shows that remove matched nothing and that the other thread's add completed once
        // remove had released the list.
        assertEquals(2, soft.size());
    }
}
