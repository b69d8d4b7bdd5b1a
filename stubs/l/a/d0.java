// Stand-in for a coroutine internal that src/main/java/l/a/*.kt extend or call under this short
// name (no library exposes it so): only the members those files use.
package l.a;

/** Debug switches. */
public final class d0 {
    /** Debug mode: the "kotlinx.coroutines.debug" system property is "on". */
    public static final boolean a = "on".equals(System.getProperty("kotlinx.coroutines.debug"));

    private d0() {
    }
}
