// Stand-in for the kotlinx.coroutines internal DEBUG (Debug.kt), which the library keeps to
// itself: only the members src/main/java/l/a/*.kt use.
package l.a;

/** Debug switches. */
public final class DebugKt {
    /** Debug mode: the "kotlinx.coroutines.debug" system property is "on". */
    public static final boolean DEBUG = "on".equals(System.getProperty("kotlinx.coroutines.debug"));

    private DebugKt() {
    }
}
