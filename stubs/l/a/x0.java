// Stand-in for a coroutine internal that src/main/java/l/a/*.kt extend or call under this short
// name (no library exposes it so): only the members those files use.
package l.a;

/** An incomplete job state: whether it is active, and its node list (null for a single node). */
public interface x0 {
    boolean a();

    l1 d();
}
