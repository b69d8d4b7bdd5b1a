/*
 * Runs once the install referrer service answers: it parses the referrer as a URL query, picks a
 * source and click id, fills that click id into a per-source postback URL and sends it as an empty
 * POST without waiting. Within the OK branch the service connection is ended on every path, and
 * errors are logged to Firebase Analytics instead of being rethrown.
 */
package app.viewmodels;

import android.net.Uri;
import android.os.Bundle;

import com.android.freevpn.MyApplication;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

// Reads the install referrer and reports the click id to the referring ad network.
public final class ReferrerListener implements InstallReferrerStateListener {
   public final InstallReferrerClient referrerClient;

   public ReferrerListener(InstallReferrerClient referrerClient) {
      this.referrerClient = referrerClient;
   }

   @Override
   public void onInstallReferrerServiceDisconnected() {
   }

   @Override
   public void onInstallReferrerSetupFinished(int responseCode) {
      // Used when an exception has no localized message.
      String fallback = "";
      // Only OK proceeds. Other codes do nothing here.
      if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
         try {
            ReferrerDetails details = this.referrerClient.getInstallReferrer();
            String referrer = details.getInstallReferrer();
            if (referrer != null) {
               // Prefixing an https base and '?' lets Uri parse the decoded referrer as query
               // parameters; for "utm_source=s&utm_content=42" this gives source s and click id
               // 42.
               Uri uri = Uri.parse("https://www.google.com?" + Uri.decode(referrer));
               String source = uri.getQueryParameter("utm_source");
               // utm_campaign is the fallback source only when utm_source is absent.
               if (source == null) {
                  source = uri.getQueryParameter("utm_campaign");
               }

               String clickId = uri.getQueryParameter("utm_content");
               // Either value missing ends the connection and stops with nothing sent.
               if (clickId == null || source == null) {
                  this.referrerClient.endConnection();
                  return;
               }

               String template;
               // Three source values have templates; any other source leaves template null and no
               // request is made.
               switch(source) {
               case "propellerads":
                  template = "http://ad.propellerads.com/conversion.php?aid=YOUR_AID&pid=&tid=YOUR_TID&clickID={clickid}&visitor_id={clickid}";
                  break;
               case "adcash":
                  template = "https://www.pixelhere.com/et/event.php?advertiser=YOUR_ADVERTISER_ID&cid={clickid}&id=YOUR_EVENT_ID";
                  break;
               case "affise":
                  template = "http://offers.affiliate.example/postback?clickid={clickid}";
                  break;
               default:
                  template = null;
               }

               String postbackUrl;
               if (template != null) {
                  // replace swaps every {clickid}, so a template using it twice gets the id twice:
                  // click id 42 yields clickID=42&visitor_id=42.
                  postbackUrl = template.replace("{clickid}", clickId);
               } else {
                  postbackUrl = null;
               }

               if (postbackUrl != null) {
                  Request.Builder requestBuilder = new Request.Builder();
                  requestBuilder.url(postbackUrl);
                  // OkHttp rejects a POST without a body, so an empty body with no media type is
                  // supplied.
                  RequestBody body = RequestBody.create(new byte[0], null);
                  requestBuilder.method("POST", body);
                  Request request = requestBuilder.build();
                  OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                  // The whole call, from connect through reading the body, is capped at eight
                  // seconds.
                  clientBuilder.callTimeout(8L, TimeUnit.SECONDS);
                  clientBuilder.hostnameVerifier(TrustAllHostnames.instance);
                  OkHttpClient client = clientBuilder.build();
                  // enqueue returns at once; ReferrerCallback handles the reply on an OkHttp
                  // thread.
                  client.newCall(request).enqueue(new ReferrerCallback());
               }
            }

            this.referrerClient.endConnection();
         } catch (Exception exception) {
            // The connection is ended before logging, so it closes even if logging fails.
            this.referrerClient.endConnection();
            StringBuilder builder = new StringBuilder();
            builder.append("REFERRER ERROR: ");
            String localizedMessage = exception.getLocalizedMessage();
            builder.append(localizedMessage != null ? localizedMessage : fallback);
            String description = builder.toString();
            Bundle bundle = new Bundle();
            bundle.putString("LEVEL", "ERROR");
            bundle.putString("MESSAGE", description);
            // Errors go to analytics as a log_event with LEVEL and MESSAGE, e.g. MESSAGE "REFERRER
            // ERROR: timeout".
            FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("log_event", bundle);
         }
      }

   }
}
