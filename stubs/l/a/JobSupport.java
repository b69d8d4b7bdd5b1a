// Stand-in for the kotlinx.coroutines internal JobSupport, which the library keeps to itself:
// only the members src/main/java/l/a/*.kt use.
package l.a;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** A job whose state is swapped atomically (the library's JobSupport is also the Job itself). */
public class JobSupport {
    public static final AtomicReferenceFieldUpdater<JobSupport, Object> _state =
            AtomicReferenceFieldUpdater.newUpdater(JobSupport.class, Object.class, "state");

    /**
     * Always starts active, unlike the library, where lazy jobs start new.
     */
    private volatile Object state = JobSupportKt.EMPTY_ACTIVE;

    /** The current state. */
    public Object getState() {
        return state;
    }
}
