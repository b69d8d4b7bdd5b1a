/*
 * Exercises the always-on dialog and the local-network toggle of NetworkProtectionActivity, and
 * MainActivity's no-network handling, faking the active network through the ConnectivityManager
 * shadow. The local-network choice is stored under LOCAL_NETWORK, and one test follows it from the
 * toggle to the next connection's ProfileManager.tmpprofile. check runs CheckConnectionCoroutine
 * directly and reads its result from the static ConnectionViewModel.connected LiveData. That
 * LiveData is replaced before each test, so no earlier value leaks in.
 */
package com.android.freevpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;

import app.prefs.PrefsStore;
import app.viewmodels.CheckConnectionCoroutine;
import app.viewmodels.ConnectionViewModel;
import app.viewmodels.VpnViewModel;

import com.android.freevpn.AndroidHost;
import com.android.freevpn.ConnectFlowTest;
import com.android.freevpn.services.VpnManagerService;

import csr.CsrServer;

import de.blinkt.openvpn.core.ProfileManager;

import garuda.android.vpn.R;

import kotlin.Unit;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

/** Network protection screen, local-network setting and the network state. */
@RunWith(RobolectricTestRunner.class)
public class NetworkProtectionTest {
   private Application app;
   private final List<ActivityController<?>> started = new ArrayList<>();

   @Before
   public void reset() throws Exception {
      app = RuntimeEnvironment.getApplication();
      ConnectFlowTest.resetStatics();
      // Cleared so the polling loop in localNetworkOffReachesNextConnectionProfile waits for a
      // profile built in this test, not one left from before.
      ProfileManager.tmpprofile = null;
      // A fresh LiveData has no value, so any value read later was posted in this test.
      ConnectionViewModel.connected = new MutableLiveData<>();
   }

   @After
   public void deliverPending() {
      // Activities are destroyed before the final idle, so the idle also delivers whatever their
      // teardown posted.
      for (ActivityController<?> controller : started) {
         controller.pause().stop().destroy();
      }
      // a value posted but not delivered would block the static LiveData's later posts
      ShadowLooper.idleMainLooper();
   }

   @Test
   public void alwaysOnDialogOpensVpnSettingsOrCancelsAndCloseReturns() {
      NetworkProtectionActivity activity = start(NetworkProtectionActivity.class);

      // Each opening goes through the always-on row and fetches the latest dialog, so a second
      // opening gets a new dialog.
      AlertDialog dialog = openAlwaysOnDialog(activity);
      assertEquals(activity.getString(R.string.AutoConnect_AlwaysOnDescription),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
      // The positive button closes the dialog and starts the system VPN settings, seen here both
      // as a start for result with request code 0 and as a start with the VPN_SETTINGS action.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertFalse(dialog.isShowing());
      assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
      assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

      dialog = openAlwaysOnDialog(activity);
      // The negative button only closes the dialog: no activity is started.
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertFalse(dialog.isShowing());
      assertNull(shadowOf(activity).getNextStartedActivity());

      activity.findViewById(R.id.backButton).performClick();
      assertTrue(activity.isFinishing());
   }

   @Test
   public void localNetworkToggleStoresValueAndShowsIcon() {
      NetworkProtectionActivity activity = start(NetworkProtectionActivity.class);
      ImageButton toggle = activity.findViewById(R.id.local_network);
      // With nothing stored, the toggle shows the active icon, that is, local network on.
      assertEquals(R.drawable.check_active, iconOf(toggle));

      toggle.performClick();
      // Read with default true, so false proves that false was actually stored.
      assertFalse(PrefsStore.getBoolean("LOCAL_NETWORK", true));
      assertEquals(R.drawable.check_inactive, iconOf(toggle));
      // a new screen shows the stored value
      NetworkProtectionActivity again = start(NetworkProtectionActivity.class);
      assertEquals(R.drawable.check_inactive, iconOf(again.findViewById(R.id.local_network)));

      // The whole row toggles too; read with default false, so true proves it was stored back.
      activity.findViewById(R.id.screens_local_network_row).performClick();
      assertTrue(PrefsStore.getBoolean("LOCAL_NETWORK", false));
      assertEquals(R.drawable.check_active, iconOf(toggle));
   }

   @Test
   public void localNetworkOffReachesNextConnectionProfile() throws Exception {
      CsrServer csr = CsrServer.start(0, 24);
      System.setProperty("csr.url", csr.url());
      AndroidHost host = new AndroidHost();
      try {
         // One click turns local network off, since it starts on when nothing is stored.
         start(NetworkProtectionActivity.class).findViewById(R.id.local_network).performClick();
         // A connected wifi network and a null prepare result, meaning consent is held, let the
         // connect go ahead.
         setActiveNetwork(wifi());
         ShadowVpnService.setPrepareResult(null);
         MainActivity main = start(MainActivity.class);
         // Runs the services MainActivity started; the next run carries the connect the click
         // queued.
         host.runStartedServices();
         main.findViewById(R.id.connectButton).performClick();
         host.runStartedServices();
         // tmpprofile is not yet set when the click returns, so the loop polls for up to 10
         // seconds, idling the main looper every 20 ms.
         long end = System.currentTimeMillis() + 10_000;
         while (ProfileManager.tmpprofile == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
         }
         assertNotNull(ProfileManager.tmpprofile);
         assertFalse(ProfileManager.tmpprofile.mAllowLocalLAN);
      } finally {
         // Stops the VPN and runs the stop before the server goes away, so no connection outlives
         // the test; the property is cleared too.
         VpnManagerService.stopVpn(app);
         host.runStartedServices();
         csr.stop();
         System.clearProperty("csr.url");
      }
   }

   @Test
   public void noNetworkNoticeComesAndGoesWithConnectivityBroadcast() throws Exception {
      setActiveNetwork(null);
      AndroidHost host = new AndroidHost();
      MainActivity main = start(MainActivity.class);
      host.runStartedServices();
      View notice = main.findViewById(R.id.no_network_view);
      View connect = main.findViewById(R.id.connectButton);

      // Forced invisible first, so a visible notice afterwards proves the click showed it.
      notice.setVisibility(View.INVISIBLE);
      connect.performClick();
      host.runStartedServices();
      assertEquals(View.VISIBLE, notice.getVisibility());
      // With no network the service never takes a gateway, and the button keeps its connect text.
      assertNull(host.service(VpnManagerService.class).gatewayIp);
      assertEquals(main.getString(R.string.UI_Tray_Connect), ((TextView) connect).getText().toString());

      // the receiver VpnManagerService registered hears the network come back
      setActiveNetwork(wifi());
      // Once the network is back, the receiver hides the notice, enables the button and publishes
      // TRUE.
      app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
      ShadowLooper.idleMainLooper();
      assertEquals(View.INVISIBLE, notice.getVisibility());
      assertTrue(connect.isEnabled());
      assertEquals(Boolean.TRUE, ConnectionViewModel.connected.getValue());
   }

   @Test
   public void networkCheckPublishesWhetherAnActiveNetworkConnects() {
      setActiveNetwork(null);
      // No NetworkInfo gives FALSE, a DISCONNECTED one also gives FALSE, and a CONNECTING one
      // gives TRUE, so a network that is still connecting counts as connected.
      assertEquals(Boolean.FALSE, check());
      setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
      assertEquals(Boolean.FALSE, check());
      setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
      assertEquals(Boolean.TRUE, check());
   }

   private <T extends android.app.Activity> T start(Class<T> type) {
      ActivityController<T> controller = Robolectric.buildActivity(type).setup();
      started.add(controller);
      return controller.get();
   }

   private static NetworkInfo wifi() {
      // A connected wifi NetworkInfo, used wherever the test needs a working network.
      return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
   }

   private static AlertDialog openAlwaysOnDialog(NetworkProtectionActivity activity) {
      activity.findViewById(R.id.screens_always_on).performClick();
      // Idling lets the dialog the row opens show before the latest dialog is read.
      ShadowLooper.idleMainLooper();
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      return dialog;
   }

   private static int iconOf(ImageButton button) {
      // The icon is told apart by the resource id its drawable was created from, so the
      // check_active and check_inactive states compare as ints.
      return shadowOf(button.getDrawable()).getCreatedFromResId();
   }

   private void setActiveNetwork(NetworkInfo info) {
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
   }

   private static Boolean check() {
      // The body of CheckConnectionCoroutine runs synchronously on the test thread with a null
      // continuation, and idling then delivers the value it posted.
      new CheckConnectionCoroutine(null).invokeSuspend(Unit.INSTANCE);
      ShadowLooper.idleMainLooper();
      return ConnectionViewModel.connected.getValue();
   }
}
