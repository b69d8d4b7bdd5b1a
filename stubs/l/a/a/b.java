// Stand-in for a coroutine internal that src/main/java/l/a/*.kt extend or call under this short
// name (no library exposes it so): only the members those files use.
package l.a.a;

/** An array queue: elements, head index and tail index; the length stays a power of two. */
public class b<T> {
    public Object[] a = new Object[16];
    public int b;
    public int c;
}
