// Stand-in for a coroutine internal that src/main/java/l/a/*.kt extend or call under this short
// name (no library exposes it so): only the members those files use.
package l.a.a;

/** A node of a circular doubly linked list; a lone node points at itself. */
public class j {
    private j next = this;
    private j prev = this;

    /** The next node. */
    public Object h() {
        return next;
    }

    /** The next node, as a node. */
    public j i() {
        return next;
    }

    /** Unlinks this node; false when it was not linked. */
    public boolean m() {
        synchronized (j.class) {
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
