// Stand-in for the kotlinx.coroutines internal LockFreeLinkedListHead, which the library keeps to
// itself: only the members src/main/java/l/a/*.kt use.
package l.a.a;

/** The head of a circular list. */
public class LockFreeLinkedListHead extends LockFreeLinkedListNode {
}
