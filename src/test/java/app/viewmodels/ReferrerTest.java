/*
 * Tests the install-referrer path and attribution. The referrer string is served by
 * InstallReferrerService, which is registered in the shadow package manager so that the referrer
 * library binds to it. ReferrerListener reads that string, picks an ad network from utm_source or,
 * failing that, utm_campaign, and posts a conversion built from utm_content. The local HttpServer
 * records each request it receives. ReferrerCallback sets REFERRER_SENT only on a 2xx answer.
 * AttributionListener keeps the conversion data in MyApplication.extras, where the first CONNECTED
 * state can find it.
 */
package app.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import app.model.ConnectionState;
import app.prefs.PrefsStore;
import app.settings.AttributionListener;

import com.android.freevpn.MyApplication;
import com.android.freevpn.activities.MainActivity;
import com.android.installreferrer.api.InstallReferrerClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import store.referrer.InstallReferrerService;

/**
 * Install referrer postbacks and attribution. The ad networks' host names resolve to
 * 127.0.0.1 through the test hosts file (pom.xml), where an HTTP server on port 80 stands for them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
   /**
    * A single server for the whole class, started once before any test and stopped after the last.
    */
   private static HttpServer server;
   /**
    * Synchronized, because the server's handler threads append to it while the test thread reads
    * it; reset cleans it before each test.
    */
   private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

   private Application app;
   private ActivityController<MainActivity> controller;

   @BeforeClass
   public static void startServer() throws IOException {
      // Backlog 0 lets the system choose the queue length.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
      server.createContext("/", exchange -> {
         // An entry reads as method, space, Host header and then URI, for example "POST
         // host/path?query", which is the form of the expected strings.
         requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
               + exchange.getRequestURI());
         // A length of -1 sends the headers with no body.
         exchange.sendResponseHeaders(200, -1);
         exchange.close();
      });
      server.start();
   }

   @AfterClass
   public static void stopServer() {
      server.stop(0);
   }

   @Before
   public void reset() {
      app = RuntimeEnvironment.getApplication();
      // Together with the lines below, this starts each test with no stored flags, no attribution
      // data and a disconnected VPN, as the first assertions of each test expect.
      PrefsStore.preferences = null;
      MyApplication.extras = null;
      MyApplication.vpnConnected = false;
      requests.clear();
      // No referrer for this package until a test sets one.
      InstallReferrerService.setInstallReferrer(app.getPackageName(), null);
      // the store: its package, and its referrer service that the library binds to
      PackageInfo store = new PackageInfo();
      store.packageName = InstallReferrerService.COMPONENT.getPackageName();
      store.versionCode = 80837300;
      // Installs the store's package, so that the library finds it on the device.
      shadowOf(app.getPackageManager()).installPackage(store);
      // The service, its action filter and the bind mapping let the library's bindService connect
      // to an in-process InstallReferrerService.
      shadowOf(app.getPackageManager()).addServiceIfNotPresent(InstallReferrerService.COMPONENT);
      shadowOf(app.getPackageManager()).addIntentFilterForService(InstallReferrerService.COMPONENT,
            new IntentFilter(InstallReferrerService.ACTION));
      shadowOf(app).setComponentNameAndServiceForBindService(InstallReferrerService.COMPONENT,
            new InstallReferrerService());
   }

   @After
   public void tearDown() {
      if (controller != null) {
         controller.pause().stop().destroy();
      }
   }

   @Test
   public void referrerPostbackReachesAdNetworkAndSetsReferrerSent() throws Exception {
      // Has both a source and a content value; utm_content becomes both clickID and visitor_id in
      // the postback.
      InstallReferrerService.setInstallReferrer(app.getPackageName(), "utm_source=propellerads&utm_content=abc123");
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      // The postback goes over real HTTP on another thread, so the loop keeps polling for up to 10
      // s and idles the main looper so that callbacks posted to it can run.
      long end = System.currentTimeMillis() + 10_000;
      while (!PrefsStore.getBoolean("REFERRER_SENT", false) && System.currentTimeMillis() < end) {
         ShadowLooper.idleMainLooper();
         Thread.sleep(20);
      }
      assertTrue(PrefsStore.getBoolean("REFERRER_SENT", false));
      // Exactly one request is expected, so a repeated postback fails the test.
      assertEquals(Arrays.asList("POST ad.propellerads.com/conversion.php?aid=YOUR_AID&pid=&tid=YOUR_TID"
            + "&clickID=abc123&visitor_id=abc123"), requests);
   }

   @Test
   public void sourceFallsBackToCampaignAndIncompleteOrUnknownReferrersSendNothing() throws Exception {
      // nothing is sent for these, and the client is closed
      for (String referrer : new String[] {null, "utm_source=other&utm_content=c0",
            "utm_source=propellerads", "utm_content=c0"}) {
         // The four cases are no referrer, an unknown source, a source without content and content
         // without a source.
         assertFalse(readReferrer(referrer).isReady());
      }
      // With no utm_source, utm_campaign chooses the network.
      readReferrer("utm_campaign=affise&utm_content=c1");
      // When utm_source is present it wins over utm_campaign.
      readReferrer("utm_source=propellerads&utm_campaign=affise&utm_content=c2");
      long end = System.currentTimeMillis() + 10_000;
      while (requests.size() < 2 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      List<String> got = new ArrayList<>(requests);
      // The two posts finish on separate threads in either order, so they are sorted before
      // comparing.
      Collections.sort(got);
      assertEquals(Arrays.asList("POST ad.propellerads.com/conversion.php?aid=YOUR_AID&pid=&tid=YOUR_TID"
            + "&clickID=c2&visitor_id=c2", "POST offers.affiliate.example/postback?clickid=c1"), got);
   }

   @Test
   public void onlyA2xxAnswerSetsReferrerSent() {
      OkHttpClient client = new OkHttpClient();
      Request request = new Request.Builder().url("http://ad.propellerads.com/conversion.php").build();
      ReferrerCallback callback = new ReferrerCallback();
      // A transport failure leaves the flag unset.
      callback.onFailure(client.newCall(request), new IOException("refused"));
      // 199 is just below the 2xx range and 300 just above it; 404 and 500 are error answers.
      for (int code : new int[] {199, 300, 404, 500}) {
         callback.onResponse(client.newCall(request), answer(request, code));
      }
      assertFalse(PrefsStore.getBoolean("REFERRER_SENT", false));
      // 299, the top of the range, counts as success.
      callback.onResponse(client.newCall(request), answer(request, 299));
      assertTrue(PrefsStore.getBoolean("REFERRER_SENT", false));
   }

   @Test
   public void failureReadingReferrerSendsReferrerErrorEvent() {
      // a client that is not connected fails when asked for the referrer
      InstallReferrerClient client = InstallReferrerClient.newBuilder(app).build();
      ShadowLog.clear();
      // Response code 1 logs no event; code 0 goes on to ask for the referrer, which fails on this
      // unconnected client.
      new ReferrerListener(client).onInstallReferrerSetupFinished(1);
      assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
      new ReferrerListener(client).onInstallReferrerSetupFinished(0);
      // Under Robolectric the analytics events show up as log lines under this tag; the first one
      // is the error event.
      String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
      assertTrue(event, event.startsWith("log_event"));
      assertTrue(event, event.contains("MESSAGE=REFERRER ERROR: Service not connected"));
      assertTrue(event, event.contains("LEVEL=ERROR"));
   }

   @Test
   public void conversionDataIsKeptAndFirstConnectIsSentOnceItArrived() {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      // A connection made before conversion data has arrived does not record FIRST_CONNECT.
      VpnViewModel.connectionState.setValue(ConnectionState.CONNECTED);
      assertFalse(PrefsStore.getBoolean("FIRST_CONNECT", false));

      Map<String, Object> data = new HashMap<>();
      data.put("is_first_launch", Boolean.TRUE);
      AttributionListener listener = new AttributionListener(MyApplication.getInstance());
      listener.onConversionDataSuccess(data);
      // A null result is ignored, so extras still holds the same map object from the call before.
      listener.onConversionDataSuccess(null);
      assertSame(data, MyApplication.extras);

      // Once the data is present, the next CONNECTED state records FIRST_CONNECT.
      VpnViewModel.connectionState.setValue(ConnectionState.CONNECTED);
      assertTrue(PrefsStore.getBoolean("FIRST_CONNECT", false));
   }

   /** Asks the store for the referrer through the app's listener, as MainActivity does. */
   private InstallReferrerClient readReferrer(String referrer) {
      // The referrer is set before the client is built, so the bound service returns it.
      InstallReferrerService.setInstallReferrer(app.getPackageName(), referrer);
      InstallReferrerClient client = InstallReferrerClient.newBuilder(app).build();
      client.startConnection(new ReferrerListener(client));
      // Runs the connection callback and the listener on the main looper before the client is
      // returned.
      ShadowLooper.idleMainLooper();
      return client;
   }

   /**
    * Builds an answer with the given status code and an empty body, without any network, so the
    * callback can be fed any code.
    */
   private static Response answer(Request request, int code) {
      return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("answer")
            .body(ResponseBody.create("", null)).build();
   }
}
