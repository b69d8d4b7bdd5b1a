// Stand-in for a coroutine internal that src/main/java/l/a/*.kt extend or call under this short
// name (no library exposes it so): only the members those files use.
package l.a;

/** Job states. */
public final class h1 {
    /** The empty, active state. */
    public static final Object c = new Object();

    private h1() {
    }
}
