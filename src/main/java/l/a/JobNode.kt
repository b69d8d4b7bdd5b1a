/*
 * A completion handler that is itself an incomplete job state: when it is the job's only handler,
 * the job's state is this node, active and without a list. dispose detaches it in a retry loop
 * over the job's current state.
 */
package l.a

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

internal abstract class JobNode<out J : Job>(job: J) :
    CompletionHandlerBase(), DisposableHandle, Incomplete {

    @JvmField
    val job: J = job

    override fun isActive(): Boolean = true
    override fun getList(): NodeList? = null

    // Detaches this node from its job: clears a single-node state or unlinks it from the node list.
    override fun dispose() {
        // Assumes the job is a JobSupport; any other Job makes this cast throw ClassCastException.
        val jobSupport = job as JobSupport
        while (true) {
            val state = jobSupport.getState()
            if (state !is JobNode<*>) {
                // For a node list, removal is left to remove().
                if (state is Incomplete && state.getList() != null) remove()
                return
            }
            // Only the job's sole-node state is swapped for EMPTY_ACTIVE; a failed swap retries
            // with fresh state.
            if (state !== this ||
                JobSupport._state.compareAndSet(jobSupport, state, JobSupportKt.EMPTY_ACTIVE)) return
        }
    }
}
