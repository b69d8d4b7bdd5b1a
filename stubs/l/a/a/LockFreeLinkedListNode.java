// Stand-in for the kotlinx.coroutines internal LockFreeLinkedListNode, which the library keeps to
// itself: only the members src/main/java/l/a/*.kt use.
package l.a.a;

/** A node of a circular doubly linked list; a lone node points at itself. */
public class LockFreeLinkedListNode {
    private LockFreeLinkedListNode next = this;
    private LockFreeLinkedListNode prev = this;

    /** The next node. */
    public Object getNext() {
        return next;
    }

    /** The next node, as a node. */
    public LockFreeLinkedListNode getNextNode() {
        return next;
    }

    /** Unlinks this node; false when it was not linked. */
    public boolean remove() {
        // Unlinks under one lock shared by all nodes; the library unlinks with compare-and-set,
        // without locks.
        synchronized (LockFreeLinkedListNode.class) {
            if (next == this) {
                return false;
            }
            prev.next = next;
            next.prev = prev;
            next = this;
            prev = this;
            return true;
        }
    }
}
