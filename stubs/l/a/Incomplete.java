// Stand-in for the kotlinx.coroutines internal Incomplete, which the library keeps to itself:
// only the members src/main/java/l/a/*.kt use.
package l.a;

/** An incomplete job state: whether it is active, and its node list (null for a single node). */
public interface Incomplete {
    boolean isActive();

    NodeList getList();
}
