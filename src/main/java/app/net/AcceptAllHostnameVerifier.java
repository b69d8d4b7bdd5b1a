/*
 * Hostname check that passes every call through to the platform's default HttpsURLConnection
 * verifier, so it accepts exactly the hosts that verifier accepts; one shared instance is kept.
 */
package app.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {
   public static final AcceptAllHostnameVerifier instance = new AcceptAllHostnameVerifier();

   @Override
   public final boolean verify(String hostname, SSLSession session) {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
   }
}
