package cgi.weaklist;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A weak reference that knows which list it belongs to, so it can take itself out of that list
 * when enqueued.
 */
public class WeakListItem<L> extends WeakReference<L> {

    private List<WeakListItem<L>> list;

    /**
     * Classical list item as described in java ref API.
     *
     * @param referent resource reference to hold, but not prevent from garbage
     * collection
     * @param list Manipulate the list, the item belong to
     * @param queue Queue the collector puts the item on once the referent is reclaimed
     */
    public WeakListItem(L referent, List<WeakListItem<L>> list, ReferenceQueue<? super L> queue) {
        super(referent, queue);
        this.list = list;
    }

    /*
     * Explicit enqueue: list is updating to remove the element. The collector does not call this;
     * the owning list drops reclaimed items by polling the queue.
     *
     * @return Element passed notification
     */
    public boolean enqueue() {
        // The item is taken out of the list first, so it is gone before it reaches any queue.
        list.remove(this);
        return super.enqueue();
    }

}
