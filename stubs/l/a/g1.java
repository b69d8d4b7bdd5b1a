// Stand-in for a coroutine internal that src/main/java/l/a/*.kt extend or call under this short
// name (no library exposes it so): only the members those files use.
package l.a;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** A job whose state is swapped atomically. */
public class g1 implements c1 {
    public static final AtomicReferenceFieldUpdater<g1, Object> e0 =
            AtomicReferenceFieldUpdater.newUpdater(g1.class, Object.class, "state");

    private volatile Object state = h1.c;

    /** The current state. */
    public Object q() {
        return state;
    }
}
