package l.a

internal abstract class q0 : w() {
    var e0_2: Long = 0

    var f0 = false

    var g0: l.a.a.b<l0<*>>? = null

    /**
     * Ring buffer; indices wrap by masking, which relies on the array length being a power of two.
     */
    fun c0(task: l0<*>) {
        val queue = g0 ?: l.a.a.b<l0<*>>().also { g0 = it }
        val elements = queue.a
        val tail = queue.c
        elements[tail] = task
        // With length 16, tail 15 wraps to 0.
        queue.c = (tail + 1) and (elements.size - 1)
        val head = queue.b
        // Queue full: double the array and unwrap the elements into it
        if (queue.c == head) {
            val size = elements.size
            val grown = arrayOfNulls<Any>(size shl 1)
            elements.copyInto(grown, 0, head, elements.size)
            val current = queue.a
            val currentHead = queue.b
            // Example: length 8, head 3: slots 3..7 go to 0..4, slots 0..2 to 5..7, and the tail
            // becomes 8.
            current.copyInto(grown, current.size - currentHead, 0, currentHead)
            queue.a = grown
            queue.b = 0
            queue.c = size
        }
    }

    /**
     * Runs at most one queued task; false when there is no queue or it is empty.
     */
    fun f0(): Boolean {
        val queue = g0 ?: return false
        var task: l0<*>? = null
        val head = queue.b
        if (head != queue.c) {
            val elements = queue.a
            val element = elements[head]
            elements[head] = null
            queue.b = (head + 1) and (elements.size - 1)
            task = element as l0<*>
        }
        if (task != null) {
            task.run()
            return true
        }
        return false
    }

    fun e0(): Boolean = e0_2 >= b0(true)

    /**
     * d0(true) adds 0x100000000 and d0(false) adds 1, so e0() holds while any true-count is
     * outstanding.
     */
    fun b0(unbounded: Boolean) =
        if (unbounded) 0x100000000L else 1L

    fun d0(unconfined: Boolean) {
        e0_2 += b0(unconfined)
        if (!unconfined) f0 = true
    }

    fun a0(unconfined: Boolean) {
        e0_2 -= b0(unconfined)
        // shutdown runs only once the count drops to zero and a d0(false) has set f0.
        if (e0_2 > 0) return
        if (f0) shutdown()
    }

    public open fun shutdown() {}
}
