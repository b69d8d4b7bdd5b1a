// Stand-in for the kotlinx.coroutines internal EMPTY_ACTIVE (JobSupport.kt), which the library
// keeps to itself: only the members src/main/java/l/a/*.kt use.
package l.a;

/** Job states. */
public final class JobSupportKt {
    /** The empty, active state. */
    public static final Object EMPTY_ACTIVE = new Object();

    private JobSupportKt() {
    }
}
