/*
 * Hostname check that defers every call to the platform default HttpsURLConnection verifier and
 * returns its answer unchanged; a single instance is created when the class loads.
 */
package app.viewmodels;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class TrustAllHostnames implements HostnameVerifier {
   public static final TrustAllHostnames instance;

   static {
      instance = new TrustAllHostnames();
   }

   @Override
   public final boolean verify(String hostname, SSLSession session) {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
   }
}
