// Stand-in for a coroutine internal that src/main/java/l/a/*.kt extend or call under this short
// name (no library exposes it so): only the members those files use.
package l.a;

/** A handle that can be disposed of. */
public interface n0 {
    void f();
}
