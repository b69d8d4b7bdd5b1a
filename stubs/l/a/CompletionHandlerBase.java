// Stand-in for the kotlinx.coroutines internal CompletionHandlerBase, which the library keeps to
// itself: only the members src/main/java/l/a/*.kt use.
package l.a;

/** A node of a job: a node of the lock-free list. */
public abstract class CompletionHandlerBase extends l.a.a.LockFreeLinkedListNode {
}
