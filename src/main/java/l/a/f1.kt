package l.a

internal abstract class f1<out J : c1>(job: J) : s_2(), n0, x0 {

    @JvmField
    val h0: J = job

    override fun a(): Boolean = true
    override fun d(): l1? = null

    // Detaches this node from its job: clears a single-node state or unlinks it from the node list.
    override fun f() {
        val job = h0 as g1
        while (true) {
            val state = job.q()
            if (state !is f1<*>) {
                // For a node list, removal is left to m().
                if (state is x0 && state.d() != null) m()
                return
            }
            // Only the job's sole-node state is swapped for h1.c; a failed swap retries with fresh
            // state.
            if (state !== this || g1.e0.compareAndSet(job, state, h1.c)) return
        }
    }
}
