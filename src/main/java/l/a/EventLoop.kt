/*
 * Keeps two things for a coroutine dispatcher: a packed use count that decides when shutdown runs,
 * and a growable ring buffer of unconfined tasks. dispatchUnconfined appends at tail and
 * processUnconfinedEvent takes one task from head and runs it, so tasks run first in, first out.
 * Each incrementUseCount must be paired with a decrementUseCount carrying the same flag.
 */
package l.a

import kotlinx.coroutines.CoroutineDispatcher
import l.a.a.ArrayQueue

internal abstract class EventLoop : CoroutineDispatcher() {
    /**
     * Packs both counts: one true and two false increments give 0x100000002.
     */
    var useCount: Long = 0

    /**
     * Set by the first false increment and never cleared here.
     */
    var shared = false

    var unconfinedQueue: ArrayQueue<DispatchedTask<*>>? = null

    /**
     * Ring buffer; indices wrap by masking, which relies on the array length being a power of two.
     */
    fun dispatchUnconfined(task: DispatchedTask<*>) {
        val queue = unconfinedQueue ?: ArrayQueue<DispatchedTask<*>>().also { unconfinedQueue = it }
        val elements = queue.elements
        val tail = queue.tail
        // Growing right after the write whenever tail meets head keeps head == tail meaning empty,
        // never full, which processUnconfinedEvent relies on.
        elements[tail] = task
        // With length 16, tail 15 wraps to 0.
        queue.tail = (tail + 1) and (elements.size - 1)
        val head = queue.head
        // Queue full: double the array and unwrap the elements into it
        if (queue.tail == head) {
            val size = elements.size
            val grown = arrayOfNulls<Any>(size shl 1)
            elements.copyInto(grown, 0, head, elements.size)
            val current = queue.elements
            val currentHead = queue.head
            // Example: length 8, head 3: slots 3..7 go to 0..4, slots 0..2 to 5..7, and the tail
            // becomes 8.
            current.copyInto(grown, current.size - currentHead, 0, currentHead)
            queue.elements = grown
            queue.head = 0
            // Head 0 and tail size now cover the whole old contents, with the upper half of the
            // array free.
            queue.tail = size
        }
    }

    /**
     * Runs at most one queued task; false when there is no queue or it is empty.
     */
    fun processUnconfinedEvent(): Boolean {
        val queue = unconfinedQueue ?: return false
        var task: DispatchedTask<*>? = null
        val head = queue.head
        if (head != queue.tail) {
            val elements = queue.elements
            val element = elements[head]
            // Clearing the slot drops the queue's reference to the task being run.
            elements[head] = null
            queue.head = (head + 1) and (elements.size - 1)
            task = element as DispatchedTask<*>
        }
        if (task != null) {
            task.run()
            return true
        }
        return false
    }

    /**
     * True while the count is at least 0x100000000, that is, while a true increment is
     * outstanding, given fewer than 2^32 false ones.
     */
    fun isUnconfinedLoopActive(): Boolean = useCount >= delta(true)

    /**
     * incrementUseCount(true) adds 0x100000000 and incrementUseCount(false) adds 1, so
     * isUnconfinedLoopActive() holds while any true-count is outstanding.
     */
    fun delta(unbounded: Boolean) =
        if (unbounded) 0x100000000L else 1L

    fun incrementUseCount(unconfined: Boolean) {
        useCount += delta(unconfined)
        if (!unconfined) shared = true
    }

    fun decrementUseCount(unconfined: Boolean) {
        useCount -= delta(unconfined)
        // shutdown runs only once the count drops to zero and an incrementUseCount(false) has set
        // shared.
        if (useCount > 0) return
        if (shared) shutdown()
    }

    public open fun shutdown() {}
}
