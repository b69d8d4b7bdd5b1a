// Stand-in for the kotlinx.coroutines internal DispatchedTask, which the library keeps to itself:
// only the members src/main/java/l/a/*.kt use.
package l.a;

/** A dispatched task. */
public interface DispatchedTask<T> extends Runnable {
}
