/*
 * Robolectric tests that drive the real connect path through MainActivity and the services and
 * check the visible result. Each test resets statics, builds the screen with mainScreen when it
 * needs one, and steps the app with await and host until a condition holds. The CSR endpoint is
 * chosen per test through the csr.url system property, pointing at a local HttpServer or a
 * CsrServer. The latest ShadowDialog dialog is the main thing checked, read through message and
 * rateDialog.
 */
package app.callbacks.ui;

import static com.android.freevpn.ConnectFlowTest.await;
import static com.android.freevpn.ConnectFlowTest.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.model.ConnectionState;
import app.pem.PemWriter;
import app.prefs.PrefsStore;
import app.settings.AppSettings;
import app.viewmodels.VpnViewModel;
import app.vpn.VpnConnectionState;

import com.android.freevpn.AndroidHost;
import com.android.freevpn.ConnectFlowTest;
import com.android.freevpn.activities.MainActivity;
import com.android.freevpn.activities.SettingsScreensTest;
import com.android.freevpn.services.VpnManagerService;
import com.sun.net.httpserver.HttpServer;

import csr.CsrServer;

import garuda.android.vpn.R;

import org.bouncycastle.util.io.pem.PemHeader;
import org.bouncycastle.util.io.pem.PemObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The rules the connect job rests on: CSR answers, auth-failure retry, certificate reuse, rate-app timing, PEM. */
@RunWith(RobolectricTestRunner.class)
public class ConnectRulesTest {
   /**
    * Passed to await and asked to runStartedServices after the screen is built.
    */
   private final AndroidHost host = new AndroidHost();
   /**
    * Stays null in tests that never build the screen, so tearDown skips them.
    */
   private ActivityController<MainActivity> controller;

   @Before
   public void setUp() throws Exception {
      ConnectFlowTest.resetStatics();
   }

   @After
   public void tearDown() {
      if (controller != null) {
         // Takes the activity back down in lifecycle order.
         controller.pause().stop().destroy();
      }
   }

   private MainActivity mainScreen() throws Exception {
      // setup() drives the activity through create, start and resume.
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      host.runStartedServices();
      return controller.get();
   }

   private static String message(Dialog dialog) {
      // android.R.id.message is the TextView an AlertDialog shows its message in.
      return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
   }

   private static String string(int id) {
      return RuntimeEnvironment.getApplication().getString(id);
   }

   @Test
   public void csrAnswersShowTheirMessagesAndLeaveDisconnected() throws Exception {
      // A one-slot array so the handler lambda can read the status each round sets.
      int[] status = new int[1];
      // Port 0 binds any free port; the real port is read back from getAddress.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         // A length of -1 sends the status with no body.
         exchange.sendResponseHeaders(status[0], -1);
         exchange.close();
      });
      server.start();
      MainActivity activity = mainScreen();
      // Disabling the rate prompt keeps it from becoming the latest dialog after a failed connect.
      PrefsStore.putBoolean("RATE_APP_DISABLED", true);
      // codes and texts pair by index: 400 and 410 share one text, 502 and 504 share another, and
      // 404, 418 and the transport failure get the generic error.
      int[] codes = {400, 410, 500, 502, 503, 504, 404, 418, 0};
      int[] texts = {R.string.code_410, R.string.code_410, R.string.code_500, R.string.code_502, R.string.code_503,
            R.string.code_502, R.string.Message_CreateUserInternalServerError, R.string.Message_CreateUserInternalServerError,
            R.string.Message_CreateUserInternalServerError};
      // The port is taken and then freed, so the URL names a port where nothing listens; the
      // second close from try-with-resources does nothing.
      try (ServerSocket closed = new ServerSocket(0)) {
         String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/v1/CSR";
         closed.close();
         for (int i = 0; i < codes.length; i++) {
            status[0] = codes[i];
            // code 0: nothing listens, a transport failure
            System.setProperty("csr.url", codes[i] == 0 ? refused : "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/CSR");
            // Captured so the wait below needs a new dialog, not the one from the last round.
            Dialog before = ShadowDialog.getLatestDialog();
            activity.findViewById(R.id.connectButton).performClick();
            // Waits for both the new dialog and the button label back at Connect.
            await(host, () -> ShadowDialog.getLatestDialog() != before && "Connect".equals(label(activity)));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("code " + codes[i], string(texts[i]), message(dialog));
            assertEquals(ConnectionState.DISCONNECTED, VpnViewModel.connectionState.getValue());
            // 400 asks to update or quit; every other answer has only OK
            boolean update = codes[i] == 400;
            assertEquals(update ? string(R.string.update) : string(R.string.Common_OK), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals(update, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
            // Dismissed so the next round starts with no error dialog showing.
            dialog.dismiss();
         }
      } finally {
         server.stop(0);
      }
   }

   @Test
   public void authFailureIsRetriedOnceThenReported() throws Exception {
      // certificates that lapse at once: the engine refuses them on every attempt
      CsrServer csr = CsrServer.start(0, 0);
      System.setProperty("csr.url", csr.url());
      try {
         MainActivity activity = mainScreen();
         activity.findViewById(R.id.connectButton).performClick();
         await(host, () -> OpenVpnServiceWrapper.Companion.getConnectionState() == VpnConnectionState.AUTH_FAILED);
         assertEquals(VpnConnectionState.AUTH_FAILED, OpenVpnServiceWrapper.Companion.getConnectionState());
         // After the first failure no dialog shows yet; the retry is still pending.
         assertNull(activity.alertDialog);
         // the retry comes 2.5 s later, fails again and the screen shows why
         await(host, () -> activity.alertDialog != null);
         assertEquals("error_failed_reconnect", message(activity.alertDialog));
      } finally {
         // Stopped in finally so a failed assertion does not leave the server running.
         csr.stop();
      }
   }

   @Test
   public void certificateIsReusedUntilItExpires() throws Exception {
      // The 24 matches the 24-hour lifetime the expiry check below expects.
      CsrServer csr = CsrServer.start(0, 24);
      System.setProperty("csr.url", csr.url());
      Application app = RuntimeEnvironment.getApplication();
      try {
         // Started straight through the service, with no screen.
         VpnManagerService.startVpn(app);
         await(host, () -> OpenVpnServiceWrapper.Companion.getConnectionState() == VpnConnectionState.CONNECTED);
         String stored = PrefsStore.getString("OPEN_VPN_CERTIFICATE", "");
         // certificate.id holds the expiry in epoch milliseconds.
         long expiry = AppSettings.certificate.id;
         // Expiry should be 24 h minus 5 min from now: 86,400,000 - 300,000 = 86,100,000 ms ahead,
         // within one minute either way.
         long expected = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24) - TimeUnit.MINUTES.toMillis(5);
         assertTrue(Math.abs(expiry - expected) < TimeUnit.MINUTES.toMillis(1));

         // after a restart the stored certificate is read back and no new one is asked for
         AppSettings.certificate = null;
         // Clearing the in-memory certificate forces a read back from preferences, and with the
         // CSR server stopped any new request would fail, so reaching CONNECTED proves the stored
         // certificate was reused.
         csr.stop();
         VpnManagerService.startVpn(app);
         // No await here: running the started services is enough to reach CONNECTED.
         host.runStartedServices();
         assertEquals(VpnConnectionState.CONNECTED, OpenVpnServiceWrapper.Companion.getConnectionState());
         assertEquals(stored, PrefsStore.getString("OPEN_VPN_CERTIFICATE", ""));

         // an expired one is replaced
         csr = CsrServer.start(0, 24);
         // A fresh server is needed because the first one was stopped above.
         System.setProperty("csr.url", csr.url());
         // One millisecond in the past counts as expired.
         AppSettings.certificate.id = System.currentTimeMillis() - 1;
         VpnManagerService.startVpn(app);
         await(host, () -> !stored.equals(PrefsStore.getString("OPEN_VPN_CERTIFICATE", "")));
         assertNotEquals(stored, PrefsStore.getString("OPEN_VPN_CERTIFICATE", ""));
         assertTrue(AppSettings.certificate.id > System.currentTimeMillis());
      } finally {
         csr.stop();
      }
   }

   private static Dialog rateDialog() {
      Dialog dialog = ShadowDialog.getLatestDialog();
      // A dialog counts as the rate prompt only if it is showing and has a never button; anything
      // else gives null.
      return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.neverButton) != null ? dialog : null;
   }

   private static Dialog disconnected() {
      // Posting DISCONNECTED again still notifies observers, as LiveData does not compare with the
      // old value; idling the main looper delivers the post.
      VpnViewModel.connectionState.postValue(ConnectionState.DISCONNECTED);
      ShadowLooper.idleMainLooper();
      return rateDialog();
   }

   @Test
   public void rateAppPromptTiming() throws Exception {
      MainActivity activity = mainScreen();
      long day = TimeUnit.DAYS.toMillis(1);
      // Six days since the last mark gives no prompt and eight days gives one, so the threshold
      // lies between them.
      PrefsStore.putLong("RATE_APP_MILLIS", System.currentTimeMillis() - 6 * day);
      assertNull(disconnected());
      PrefsStore.putLong("RATE_APP_MILLIS", System.currentTimeMillis() - 8 * day);
      Dialog dialog = disconnected();
      dialog.findViewById(R.id.notNowButton).performClick();
      assertFalse(dialog.isShowing());
      // Not now restarts the wait from the current time.
      assertTrue(System.currentTimeMillis() - PrefsStore.getLong("RATE_APP_MILLIS", 0) < 60_000);
      assertNull(disconnected());

      // 0 is the epoch, far enough back for a prompt; never then turns prompts off.
      PrefsStore.putLong("RATE_APP_MILLIS", 0);
      disconnected().findViewById(R.id.neverButton).performClick();
      assertNull(disconnected());

      // Re-enabled so OK can be tried; OK opens the store page and turns prompts off again.
      PrefsStore.putBoolean("RATE_APP_DISABLED", false);
      disconnected().findViewById(R.id.okButton).performClick();
      Intent store = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, store.getAction());
      assertEquals("market://details?id=garuda.android.vpn", store.getDataString());
      assertNull(disconnected());

      // no store app: the same page on the web
      String web = SettingsScreensTest.noStoreAppOnlyABrowser();
      // web is the address the browser fallback is expected to open; prompts are re-enabled
      // because the OK above turned them off.
      PrefsStore.putBoolean("RATE_APP_DISABLED", false);
      disconnected().findViewById(R.id.okButton).performClick();
      assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
   }

   @Test
   public void tapWhileConnectingStopsTheAttempt() throws Exception {
      MainActivity activity = mainScreen();
      activity.findViewById(R.id.connectButton).performClick();
      // Idling lets the first tap's work run, so the second tap lands while connecting.
      ShadowLooper.idleMainLooper();
      activity.findViewById(R.id.connectButton).performClick();
      Application app = RuntimeEnvironment.getApplication();
      // Started services come back in order: the start, then the stop.
      assertEquals("START_VPN_SERVICE", shadowOf(app).getNextStartedService().getAction());
      assertEquals("STOP_VPN_SERVICE", shadowOf(app).getNextStartedService().getAction());
   }

   /** VpnService.prepare as it fails on a device without VPN support or under another app's lockdown. */
   @Implements(VpnService.class)
   public static class FailingVpnService extends ShadowVpnService {
      /**
       * Set by each test before the tap; prepare throws it.
       */
      static RuntimeException failure;

      @Implementation
      protected static Intent prepare(Context context) {
         throw failure;
      }
   }

   @Test
   @Config(shadows = FailingVpnService.class)
   public void vpnUnsupportedAndLockdownShowTheirMessages() throws Exception {
      MainActivity activity = mainScreen();
      // IllegalStateException maps to the lockdown message, NullPointerException below to not
      // supported.
      FailingVpnService.failure = new IllegalStateException();
      activity.findViewById(R.id.connectButton).performClick();
      assertEquals(string(R.string.Message_VPNNotSupportedLockdown), message(ShadowDialog.getLatestDialog()));
      FailingVpnService.failure = new NullPointerException();
      activity.findViewById(R.id.connectButton).performClick();
      assertEquals(string(R.string.Message_VPNNotSupported), message(ShadowDialog.getLatestDialog()));
      // Neither failure leaves the button in a connecting state.
      assertEquals("Connect", label(activity));
   }

   @Test
   public void pemWriterWritesHeadersAndBodyLinesOf64() throws Exception {
      // 100 bytes encode to 136 Base64 characters, which the writer breaks into lines of 64, 64
      // and 8.
      byte[] content = new byte[100];
      Arrays.fill(content, (byte) 7);
      StringWriter out = new StringWriter();
      PemWriter writer = new PemWriter(out);
      // The header line is followed by a blank line before the body.
      writer.writeCertificate(new PemObject("CERTIFICATE", Collections.singletonList(new PemHeader("Proc-Type", "4,CRYPT")), content));
      writer.flush();
      String body = Base64.getEncoder().encodeToString(content);
      // The writer ends lines with the platform separator, so the expected text uses it too.
      String nl = System.lineSeparator();
      assertEquals("-----BEGIN CERTIFICATE-----" + nl + "Proc-Type: 4,CRYPT" + nl + nl + body.substring(0, 64) + nl
            + body.substring(64, 128) + nl + body.substring(128) + nl + "-----END CERTIFICATE-----" + nl, out.toString());
   }
}
