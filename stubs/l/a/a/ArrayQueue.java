// Stand-in for the kotlinx.coroutines internal ArrayQueue, which the library keeps to itself:
// only the members src/main/java/l/a/*.kt use.
package l.a.a;

/** An array queue: elements, head index and tail index; the length stays a power of two. */
public class ArrayQueue<T> {
    /**
     * Only the fields; the library's ArrayQueue also adds, removes and grows through methods.
     */
    public Object[] elements = new Object[16];
    public int head;
    public int tail;
}
