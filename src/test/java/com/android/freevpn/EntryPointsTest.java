/*
 * Checks the ways into a VPN connection other than the main connect button: the protection
 * notification, the toggle screen, boot autoconnect, the always-on system start and Quit.
 * Connection states are pushed into the static VpnViewModel LiveData and delivered by idling the
 * main looper. Service starts are usually only read back from the application shadow. They
 * actually run only where AndroidHost.runStartedServices or ConnectFlowTest.await is given the
 * host. Every test gets reset statics and its own CsrServer, whose url reaches the app through the
 * csr.url system property, and tearDown destroys every activity started through start before
 * stopping that server.
 */
package com.android.freevpn;

import static com.android.freevpn.ConnectFlowTest.await;
import static com.android.freevpn.ConnectFlowTest.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.callbacks.ui.OpenVpnServiceWrapper;
import app.error.ApiException;
import app.model.ConnectionState;
import app.model.Protocol;
import app.prefs.PrefsStore;
import app.servers.VpnServers;
import app.settings.AppSettings;
import app.viewmodels.BaseViewModel;
import app.viewmodels.ConnectionViewModel;
import app.viewmodels.VpnViewModel;
import app.vpn.VpnConnectionState;

import com.android.freevpn.activities.MainActivity;
import com.android.freevpn.activities.WidgetVpnConnectActivity;
import com.android.freevpn.services.ProxyService;
import com.android.freevpn.services.VpnManagerService;

import csr.CsrServer;

import de.blinkt.openvpn.core.ProfileManager;

import garuda.android.vpn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** The notification, the quick toggle, autoconnect, the always-on entry and Quit. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
   /**
    * Runs queued service starts and hands back the service instance it ran, so fields of
    * VpnManagerService can be asserted.
    */
   private final AndroidHost host = new AndroidHost();
   private final Application app = RuntimeEnvironment.getApplication();
   private CsrServer csr;
   /**
    * Controllers of every activity built through start, kept so tearDown can take each one down to
    * destroyed.
    */
   private final List<ActivityController<?>> started = new ArrayList<>();

   @Before
   public void setUp() throws Exception {
      // Statics such as MyApplication.vpnConnected, VpnManagerService.isRunning and the
      // VpnViewModel LiveData outlive a test, so the shared reset runs before anything else.
      ConnectFlowTest.resetStatics();
      csr = CsrServer.start(0, 24);
      // The server url must be in place before any connect is started, since it is only passed
      // through this property.
      System.setProperty("csr.url", csr.url());
      // Stored before any activity is built, so every screen created in the test reads it already
      // set.
      PrefsStore.putBoolean("RATE_APP_DISABLED", true);
   }

   @After
   public void tearDown() {
      for (ActivityController<?> controller : started) {
         // Pause, stop, destroy is the lifecycle order a resumed activity needs, and the server is
         // stopped only after this loop.
         controller.pause().stop().destroy();
      }
      csr.stop();
   }

   private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
      // setup drives the activity through create, start and resume, so its views and observers
      // exist when the test continues.
      ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
      started.add(controller);
      return controller.get();
   }

   private static void publish(ConnectionState state) {
      // postValue only queues the value; idling the main looper right after delivers it, so
      // observers such as the notification code have reacted before the next assert.
      VpnViewModel.connectionState.postValue(state);
      ShadowLooper.idleMainLooper();
   }

   private Intent nextService() {
      // Pops the oldest queued service start and gives null once the queue is empty, so every call
      // consumes one intent.
      return shadowOf(app).getNextStartedService();
   }

   /** The actions of every service start queued since the last call. */
   private Set<String> sentActions() {
      Set<String> actions = new HashSet<>();
      // Drains the whole queue; a start carrying EXTRA_SHOULD_AUTOCONNECT becomes
      // "AUTOCONNECT_VPN_SERVICE+autoconnect", so starts with and without the flag stay apart.
      // Being a set, two identical starts from the two receiver copies collapse into one entry.
      for (Intent intent; (intent = nextService()) != null; ) {
         actions.add(intent.getAction() + (intent.getBooleanExtra("EXTRA_SHOULD_AUTOCONNECT", false) ? "+autoconnect" : ""));
      }
      return actions;
   }

   private static boolean progressShows(WidgetVpnConnectActivity widget, int text) {
      // A dialog that was never created or has been closed gives false instead of a
      // NullPointerException; otherwise the shown loading_msg text must equal the given string
      // resource.
      return widget.progressDialog != null && widget.progressDialog.isShowing()
            && widget.getString(text).equals(((TextView) widget.progressDialog.findViewById(R.id.loading_msg)).getText().toString());
   }

   @Test
   public void protectionNotificationOpensMainAndDisableVpnAsksToDisconnect() throws Exception {
      publish(ConnectionState.CONNECTED);
      // Notification id 2 is the one the CONNECTED state posts and the DISCONNECTED state removes.
      Notification notification = shadowOf(notifications()).getNotification(2);
      assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
      assertEquals("Disable VPN", notification.actions[0].title.toString());
      // The intent the Disable VPN action would launch, read from its PendingIntent without firing
      // it.
      Intent disable = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
      assertEquals(WidgetVpnConnectActivity.class.getName(), disable.getComponent().getClassName());

      WidgetVpnConnectActivity widget = start(WidgetVpnConnectActivity.class, disable);
      // Idling lets the screen, opened with the action's intent, show its disconnect dialog
      // instead of toggling at once.
      ShadowLooper.idleMainLooper();
      assertNotNull(widget.interstitialAd);
      assertTrue(widget.disconnectDialog.isShowing());
      widget.disconnectDialog.findViewById(R.id.disconnectButton).performClick();
      // The click only queues the stop; the service is not run, so the queued action is the whole
      // effect checked.
      assertEquals("STOP_VPN_SERVICE", nextService().getAction());

      // hidden connection info: no notification even while connected
      publish(ConnectionState.DISCONNECTED);
      assertNull(shadowOf(notifications()).getNotification(2));
      // With this flag set, vpnConnected still follows the state but no notification is posted.
      PrefsStore.putBoolean("HIDE_CONNECTION_INFO", true);
      publish(ConnectionState.CONNECTED);
      assertTrue(MyApplication.vpnConnected);
      assertNull(shadowOf(notifications()).getNotification(2));
   }

   @Test
   public void widgetTogglesConnectionAndClosesWhenItSettles() throws Exception {
      // Started while disconnected, the toggle screen begins connecting and shows the Connecting
      // progress.
      WidgetVpnConnectActivity widget = start(WidgetVpnConnectActivity.class, null);
      ShadowLooper.idleMainLooper();
      assertTrue(progressShows(widget, R.string.MainForm_ConnectionState_Connecting));
      // The screen finishes itself once the connection settles, which is what await waits for.
      await(host, widget::isFinishing);
      assertTrue(widget.isFinishing());
      assertTrue(MyApplication.vpnConnected);

      // Taken before the second screen exists, so the elapsed time below covers its whole life,
      // from start to finish.
      long start = SystemClock.uptimeMillis();
      WidgetVpnConnectActivity off = start(WidgetVpnConnectActivity.class, null);
      ShadowLooper.idleMainLooper();
      assertTrue(progressShows(off, R.string.MainForm_ConnectionState_Disconnecting));
      // The state turns DISCONNECTED before the screen closes, because the Disconnecting progress
      // is held for at least 2000 ms.
      await(host, () -> VpnViewModel.connectionState.getValue() == ConnectionState.DISCONNECTED);
      // disconnected, but the progress stays for its two seconds
      assertFalse(off.isFinishing());
      await(host, off::isFinishing);
      assertTrue(off.isFinishing());
      assertTrue(SystemClock.uptimeMillis() - start >= 2000);
      assertFalse(MyApplication.vpnConnected);
   }

   @Test
   public void widgetClosesWhenConsentIsRefusedOrAfterAnError() {
      // A non-null prepare result means VPN consent is still needed, so the screen asks for it
      // with request code 1010.
      ShadowVpnService.setPrepareResult(new Intent("consent"));
      WidgetVpnConnectActivity refused = start(WidgetVpnConnectActivity.class, null);
      ShadowActivity.IntentForResult consent = shadowOf(refused).getNextStartedActivityForResult();
      assertEquals(1010, consent.requestCode);
      // Returning RESULT_CANCELED from the consent screen makes the toggle screen finish without
      // connecting.
      shadowOf(refused).receiveResult(consent.intent, android.app.Activity.RESULT_CANCELED, null);
      assertTrue(refused.isFinishing());

      // A null prepare result means consent is held, so this screen goes straight to connecting.
      ShadowVpnService.setPrepareResult(null);
      WidgetVpnConnectActivity failed = start(WidgetVpnConnectActivity.class, null);
      ShadowLooper.idleMainLooper();
      // A status message during the connect opens the screen's alert; the screen stays open until
      // its positive button is pressed.
      VpnViewModel.statusMessage.postValue("no route");
      ShadowLooper.idleMainLooper();
      assertFalse(failed.isFinishing());
      failed.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertTrue(failed.isFinishing());
   }

   @Test
   public void autoConnectReceiverConditions() throws Exception {
      // VpnManagerService registers the receiver when it is created
      app.startService(VpnManagerService.buildIntent(app, "REGISTER_RECEIVER"));
      // Running the queued start is what makes VpnManagerService register the receiver;
      // app.startService alone only queues it.
      host.runStartedServices();
      Intent boot = new Intent("android.intent.action.BOOT_COMPLETED");

      // the receiver is also declared in the manifest: both copies see each broadcast
      app.sendBroadcast(boot);
      ShadowLooper.idleMainLooper();
      // VpnManagerService.isRunning is still false here, so the boot broadcast sends no start.
      assertTrue("not running", sentActions().isEmpty());

      VpnManagerService.isRunning = true;
      app.sendBroadcast(boot);
      ShadowLooper.idleMainLooper();
      // Both receiver copies send the start, but the set holds it once, and without the
      // +autoconnect suffix, so the flag is not set on it.
      assertEquals(Collections.singleton("AUTOCONNECT_VPN_SERVICE"), sentActions());

      MyApplication.vpnConnected = true;
      app.sendBroadcast(boot);
      ShadowLooper.idleMainLooper();
      // Already connected, so the boot broadcast sends nothing.
      assertTrue("connected", sentActions().isEmpty());

      MyApplication.vpnConnected = false;
      ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A null active network stands for no network at all, which also blocks the autoconnect
      // start.
      shadowOf(connectivity).setActiveNetworkInfo(null);
      app.sendBroadcast(boot);
      ShadowLooper.idleMainLooper();
      assertTrue("no network", sentActions().isEmpty());

      // a connectivity change only checks the network again
      app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
      ShadowLooper.idleMainLooper();
      assertTrue(sentActions().isEmpty());
      // The connectivity check publishes FALSE because the active network is still null.
      assertEquals(Boolean.FALSE, ConnectionViewModel.connected.getValue());
   }

   @Test
   public void autoConnectBranches() throws Exception {
      // Reused for two starts below; the flag is what makes the service reconnect instead of
      // stopping.
      Intent autoconnect = VpnManagerService.buildIntent(app, "AUTOCONNECT_VPN_SERVICE").putExtra("EXTRA_SHOULD_AUTOCONNECT", true);

      // consent held: reconnects at once
      app.startService(autoconnect);
      // The start only turns into a connection while ConnectFlowTest.await runs with host, and the
      // assert after it repeats the condition.
      await(host, () -> OpenVpnServiceWrapper.Companion.getConnectionState() == VpnConnectionState.CONNECTED);
      assertEquals(VpnConnectionState.CONNECTED, OpenVpnServiceWrapper.Companion.getConnectionState());
      assertTrue(VpnManagerService.isRunning);

      // without the flag while connected: the disconnect time is stored and the VPN stops
      app.startService(VpnManagerService.buildIntent(app, "AUTOCONNECT_VPN_SERVICE"));
      await(host, () -> VpnViewModel.connectionState.getValue() == ConnectionState.DISCONNECTED);
      assertEquals(ConnectionState.DISCONNECTED, VpnViewModel.connectionState.getValue());
      // The default empty string means nothing was stored, so a non-empty value proves the
      // disconnect time was written.
      assertFalse(PrefsStore.getString("Disconnect time", "").isEmpty());

      // no consent yet: the toggle screen is opened to ask for it
      ShadowVpnService.setPrepareResult(new Intent("consent"));
      app.startService(autoconnect);
      // Running the start with consent missing makes the service open the toggle screen instead of
      // connecting.
      host.runStartedServices();
      Intent opened = shadowOf(app).getNextStartedActivity();
      assertEquals(WidgetVpnConnectActivity.class.getName(), opened.getComponent().getClassName());
      // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a service context, which is
      // where this start comes from.
      assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
   }

   @Test
   public void alwaysOnStartIsForwardedWithTheChosenServerAndProtocol() throws Exception {
      // Server index 2 and TCP are read back below from the manager service and from
      // ProfileManager.tmpprofile, where TCP shows as mUseUdp false.
      AppSettings.server = VpnServers.servers[2];
      AppSettings.setProtocol(Protocol.OPEN_VPN_TCP);
      // Android starts the one service that answers the VPN action in this package
      Intent alwaysOn = new Intent("android.net.VpnService").setPackage(app.getPackageName());
      // Resolving against the manifest proves that ProxyService is the component that answers the
      // VPN action.
      ServiceInfo resolved = app.getPackageManager().resolveService(alwaysOn, 0).serviceInfo;
      assertEquals(ProxyService.class.getName(), resolved.name);
      // The intent is sent to the resolved class by name, as the system would deliver it.
      app.startService(alwaysOn.setClassName(app, resolved.name));
      await(host, () -> OpenVpnServiceWrapper.Companion.getConnectionState() == VpnConnectionState.CONNECTED);
      assertEquals(VpnConnectionState.CONNECTED, OpenVpnServiceWrapper.Companion.getConnectionState());
      // ProxyService forwards the start, so the chosen server and protocol end up on the
      // VpnManagerService instance that host ran.
      VpnManagerService manager = host.service(VpnManagerService.class);
      assertEquals("ch.vpnhost.example", manager.gatewayIp);
      assertEquals(Protocol.OPEN_VPN_TCP, manager.protocolType);
      assertEquals("ch.vpnhost.example", ProfileManager.tmpprofile.mServerName);
      assertFalse(ProfileManager.tmpprofile.mUseUdp);

      // a start from the background puts the service in the foreground with its notification
      app.startService(VpnManagerService.buildIntent(app, "REGISTER_RECEIVER").putExtra("fromBackground", true));
      host.runStartedServices();
      // Only a start with fromBackground set puts the service in the foreground, and its
      // notification uses the vpn_connection channel.
      Notification foreground = shadowOf(manager).getLastForegroundNotification();
      assertEquals("vpn_connection", foreground.getChannelId());
   }

   @Test
   public void quitStopsTheVpnAndEndsTheApp() throws Exception {
      MainActivity activity = start(MainActivity.class, null);
      // Runs the services MainActivity started while it was being created.
      host.runStartedServices();
      publish(ConnectionState.CONNECTED);
      // This error, posted on the shared BaseViewModel.errors while connected, makes MainActivity
      // show an AlertDialog whose negative button is the path under test.
      BaseViewModel.errors.postValue(new ApiException(activity.getString(R.string.code_410), 400));
      ShadowLooper.idleMainLooper();
      AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      ShadowLooper.idleMainLooper();
      // One click both queues the stop start and finishes the activity.
      assertEquals("STOP_VPN_SERVICE", nextService().getAction());
      assertTrue(activity.isFinishing());
      // killOnDestroy is set by the same click.
      assertTrue(activity.killOnDestroy);
   }
}
