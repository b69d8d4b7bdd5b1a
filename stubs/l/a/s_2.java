// Stand-in for a coroutine internal that src/main/java/l/a/*.kt extend or call under this short
// name (no library exposes it so): only the members those files use.
package l.a;

/** A node of a job: a node of the lock-free list. */
public abstract class s_2 extends l.a.a.j {
}
