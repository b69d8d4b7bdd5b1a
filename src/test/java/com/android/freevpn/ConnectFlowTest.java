/*
 * Checks the main flow end to end. Before each test it clears shared statics, starts a fresh
 * CsrServer and points csr.url at it. The test then builds MainActivity, lets AndroidHost run the
 * VPN services the app starts and uses await to wait for the button label to change. resetStatics,
 * await, label and notifications are public static helpers that other tests use too.
 */
package com.android.freevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import app.callbacks.ui.OpenVpnServiceWrapper;
import app.prefs.PrefsStore;
import app.settings.AppSettings;
import app.vpn.VpnConnectionState;
import app.vpn.VpnStateHolder;

import com.android.freevpn.activities.MainActivity;
import com.android.freevpn.services.VpnManagerService;

import csr.CsrServer;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import garuda.android.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The main job: Connect on the main screen reaches Connected, Disconnect brings it back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {
   /**
    * A server per test: started in setUp and stopped in tearDown.
    */
   private CsrServer csr;
   private final AndroidHost host = new AndroidHost();
   private ActivityController<MainActivity> controller;

   /** Resets the statics that outlive a test; shared with the other connect tests. */
   public static void resetStatics() throws Exception {
      // engines started by earlier tests are never destroyed under Robolectric: stop them listening
      Field listeners = VpnStatus.class.getDeclaredField("stateListeners");
      // stateListeners is a private static list, reached through reflection.
      listeners.setAccessible(true);
      ((List<?>) listeners.get(null)).clear();
      // a retry an earlier test scheduled (2.5 s) finds no listener and is skipped
      if (VpnStateHolder.instance != null) {
         VpnStateHolder.instance.listener = null;
      }
      PrefsStore.preferences = null;
      AppSettings.certificate = null;
      AppSettings.server = null;
      AppSettings.blackList = null;
      ProfileManager.tmpprofile = null;
      OpenVpnServiceWrapper.instance = null;
      OpenVpnServiceWrapper.statusReceiver = null;
      // The setter is reached through Companion, which is how this type exposes its shared state
      // to Java.
      OpenVpnServiceWrapper.Companion.setConnectionState(VpnConnectionState.DISCONNECTED);
      VpnStateHolder.instance = null;
      VpnManagerService.isRunning = false;
      MyApplication.vpnConnected = false;
      // A null prepare result makes VpnService.prepare report that consent is already granted.
      ShadowVpnService.setPrepareResult(null);
   }

   /** Lets the host run started services and the main looper until the condition holds (10 s at most). */
   public static void await(AndroidHost host, BooleanSupplier condition) throws Exception {
      // The condition is checked before every round, and 200 rounds of 50 ms looper time plus 50
      // ms sleep bound the wait at about 10 s of each.
      for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
         host.runStartedServices();
         ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
         Thread.sleep(50);
      }
      // One last pass, so services started in the final round are run even when the condition held
      // from the start.
      host.runStartedServices();
   }

   public static String label(MainActivity activity) {
      // The text of the connect button serves as the connection state: "Connect" or "Disconnect".
      return ((TextView) activity.findViewById(R.id.connectButton)).getText().toString();
   }

   public static NotificationManager notifications() {
      return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
   }

   @Before
   public void setUp() throws Exception {
      resetStatics();
      csr = CsrServer.start(0, 24);
      System.setProperty("csr.url", csr.url());
   }

   @After
   public void tearDown() {
      if (controller != null) {
         controller.pause().stop().destroy();
      }
      csr.stop();
   }

   @Test
   public void connectThenDisconnect() throws Exception {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      // Runs the services started on launch before the first assertion.
      host.runStartedServices();
      assertEquals("Connect", label(activity));

      activity.findViewById(R.id.connectButton).performClick();
      await(host, () -> "Disconnect".equals(label(activity)));
      assertEquals("Disconnect", label(activity));
      assertTrue(MyApplication.vpnConnected);
      String timer = ((TextView) activity.findViewById(R.id.durationText)).getText().toString();
      assertTrue(timer, timer.startsWith("Connected to " + AppSettings.getServer().displayName));
      // "00:00:0" means fewer than ten seconds have passed since connecting.
      assertTrue(timer, timer.contains("Duration: 00:00:0"));
      // The notification with id 2 is posted while connected and cancelled on disconnect.
      assertNotNull(shadowOf(notifications()).getNotification(2));

      // Cancel only closes the disconnect dialog
      activity.findViewById(R.id.connectButton).performClick();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      dialog.findViewById(R.id.cancelButton).performClick();
      assertFalse(dialog.isShowing());
      assertEquals("Disconnect", label(activity));

      activity.findViewById(R.id.connectButton).performClick();
      dialog = ShadowDialog.getLatestDialog();
      // Disconnect in the dialog is what actually ends the connection.
      dialog.findViewById(R.id.disconnectButton).performClick();
      await(host, () -> "Connect".equals(label(activity)));
      assertEquals("Connect", label(activity));
      assertEquals(false, MyApplication.vpnConnected);
      assertNull(shadowOf(notifications()).getNotification(2));
   }
}
