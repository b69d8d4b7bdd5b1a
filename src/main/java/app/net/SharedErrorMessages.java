/*
 * Reuses the inherited status-code message lookup and adds a static field for one shared instance.
 */
package app.net;

public final class SharedErrorMessages extends HttpErrorMessages {
   public static SharedErrorMessages instance;
}
