package app.viewmodels;

import android.net.Uri;
import android.os.Bundle;

import com.android.freevpn.MyApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.TimeUnit;

import app.servers.VpnServers;

import q.p.c.h_2;

import s.b0;
import s.d0;
import s.e0;

// Reads the install referrer and reports the click id to the referring ad network.
public final class ReferrerListener implements h.a.b.a.c {
   public final h.a.b.a.a referrerClient;

   public ReferrerListener(h.a.b.a.a referrerClient) {
      this.referrerClient = referrerClient;
   }

   @Override
   public void onInstallReferrerServiceDisconnected() {
   }

   @Override
   public void onInstallReferrerSetupFinished(int responseCode) {
      String fallback = "";
      // Only response code 0 proceeds. Other codes do nothing here.
      if (responseCode == 0) {
         try {
            h.a.b.a.d details = this.referrerClient.b();
            h_2.d(details, "referrerClient.installReferrer");
            String referrer = details.a();
            if (referrer != null) {
               // The decoded referrer becomes the query of a dummy base URL so Uri can parse it.
               // For example, "utm_source=x&utm_content=42" yields source x and click id 42.
               Uri uri = Uri.parse("https://www.google.com?" + Uri.decode(referrer));
               String source = uri.getQueryParameter("utm_source");
               // utm_campaign stands in only when utm_source is absent.
               if (source == null) {
                  source = uri.getQueryParameter("utm_campaign");
               }

               String clickId = uri.getQueryParameter("utm_content");
               // Without both a source and a click id nothing is sent, and the client is closed
               // before returning.
               if (clickId == null || source == null) {
                  this.referrerClient.a();
                  return;
               }

               String template;
               // Every hash match is confirmed with equals. A string with a colliding hash
               // therefore gets no template and sends nothing.
               switch(source.hashCode()) {
               case -2141177919:
                  if (source.equals("propellerads")) {
                     VpnServers servers = VpnServers.instance;
                     // The template marks each click id position with {clickid}.
                     template = "http://ad.propellerads.com/conversion.php?aid=YOUR_AID&pid=&tid=YOUR_TID&clickID={clickid}&visitor_id={clickid}";
                     break;
                  }

                  template = null;
                  break;
               case -1422541354:
                  if (source.equals("adcash")) {
                     VpnServers servers = VpnServers.instance;
                     template = "https://www.pixelhere.com/et/event.php?advertiser=YOUR_ADVERTISER_ID&cid={clickid}&id=YOUR_EVENT_ID";
                     break;
                  }

                  template = null;
                  break;
               case -1420597254:
                  if (source.equals("affise")) {
                     VpnServers servers = VpnServers.instance;
                     template = "http://offers.affiliate.example/postback?clickid={clickid}";
                     break;
                  }

                  template = null;
                  break;
               default:
                  template = null;
               }

               String postbackUrl;
               if (template != null) {
                  postbackUrl = q.t.e.s(template, "{clickid}", clickId, false, 4);
               } else {
                  postbackUrl = null;
               }

               if (postbackUrl != null) {
                  d0.a requestBuilder = new d0.a();
                  requestBuilder.e(postbackUrl);
                  h_2.e("", "$this$toRequestBody");
                  // The POST body is empty; all data travels in the URL.
                  byte[] bytes = "".getBytes(q.t.a.a);
                  h_2.d(bytes, "(this as java.lang.String).getBytes(charset)");
                  int length = bytes.length;
                  h_2.e(bytes, "$this$toRequestBody");
                  s.l0.c.b(bytes.length, 0, length);
                  e0 body = new e0(bytes, null, length, 0);
                  h_2.e(body, "body");
                  requestBuilder.c("POST", body);
                  d0 request = requestBuilder.a();
                  b0.a clientBuilder = new b0.a();
                  clientBuilder.a(8L, TimeUnit.SECONDS);
                  clientBuilder.b(TrustAllHostnames.instance);
                  b0 client = new b0(clientBuilder);
                  h_2.e(request, "request");
                  // ReferrerCallback handles the response, and it alone sets REFERRER_SENT.
                  new s.l0.g.e(client, request, false).e(new ReferrerCallback());
               }
            }

            // Runs once the referrer has been read, whether or not a request was built.
            this.referrerClient.a();
         } catch (Exception exception) {
            // Failures are only reported to analytics as a log_event bundle with level ERROR;
            // nothing propagates to the caller.
            StringBuilder builder = new StringBuilder();
            builder.append("REFERRER ERROR: ");
            String localizedMessage = exception.getLocalizedMessage();
            // A null localized message leaves just "REFERRER ERROR: ".
            builder.append(localizedMessage != null ? localizedMessage : fallback);
            String description = builder.toString();
            h_2.e(description, "description");
            h_2.e(exception, "t");
            Bundle bundle = new Bundle();
            bundle.putString("LEVEL", "ERROR");
            bundle.putString("MESSAGE", description);
            FirebaseAnalytics.getInstance(MyApplication.getInstance()).a_4.b(null, "log_event", bundle, false, true, null);
         }
      }

   }
}
