/*
 * Robolectric tests that drive the settings screen, the protocol list, the About and Rate entries
 * and the "Send logs" mail from end to end, and check what each action stores, shows or starts.
 * Every activity is opened through start, which records its controller so the @After method can
 * tear it down. reset clears static app state both before and after each test, so values one test
 * stores never reach the next. The helpers read back what a screen produced: mail attachments as
 * file text, the check image of an item, and the generated VPN config.
 */
package com.android.freevpn.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ui.OpenVpnServiceWrapper;
import app.model.Protocol;
import app.prefs.AppLogger;
import app.prefs.PrefsStore;
import app.settings.AppSettings;
import app.vpn.VpnNotifications;

import com.android.freevpn.MyApplication;
import com.android.freevpn.views.SettingsItem;
import com.filelog.core.writer.LogCollector;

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

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
   /**
    * Controllers of every activity opened through start, in opening order; destroyActivities walks
    * this list, so an activity created any other way is never torn down.
    */
   private final List<ActivityController<?>> started = new ArrayList<>();

   @After
   public void destroyActivities() throws Exception {
      for (ActivityController<?> controller : started) {
         // Drives each activity down through pause, stop and destroy, undoing the create, start
         // and resume that setup() ran.
         controller.pause().stop().destroy();
      }
      // reset runs again after teardown so the cached preferences, black list and connected flag
      // this test left never reach a later test in the same JVM.
      reset();
   }

   @Before
   public void reset() throws Exception {
      // FileProvider keeps each authority's roots in a static cache: this test's files dir is new
      Field cache = FileProvider.class.getDeclaredField("sCache");
      // The cache field is private, so reflection has to open it before it can be read.
      cache.setAccessible(true);
      ((Map<?, ?>) cache.get(null)).clear();
      // Drops the preferences object the previous test held;
      // protocolReadBackAndLegacyValueReadsAsTcp nulls it the same way to check that a stored
      // value is read back.
      PrefsStore.preferences = null;
      AppSettings.blackList = null;
      MyApplication.vpnConnected = false;
   }

   <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
      // setup() takes the activity through create, start, post-create, resume and becoming
      // visible; a null intent is accepted, as settings() shows.
      ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
      started.add(controller);
      T activity = controller.get();
      // Runs the work the activity posted to the main looper, such as list layout and dialog
      // updates, before any assertion looks at its views.
      ShadowLooper.idleMainLooper();
      return activity;
   }

   SettingsActivity settings() {
      return start(SettingsActivity.class, null);
   }

   /** The text of the files-dir file a content URI of the app's FileProvider names. */
   static String read(Context context, Uri uri) throws Exception {
      assertEquals("garuda.android.vpn.fileprovider", uri.getAuthority());
      assertEquals("files", uri.getPathSegments().get(0));
      File file = new File(context.getFilesDir(), uri.getPath().substring("/files/".length()));
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }

   static String raw(int id) {
      InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id);
      // The delimiter "\\A" matches only at the start of input, so next() returns the whole
      // resource as one token; an empty resource would throw NoSuchElementException.
      return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
   }

   static int imageOf(SettingsItem item) {
      // The drawable's shadow records the resource it was inflated from, which tells whether the
      // item shows check_active or check_inactive.
      return shadowOf(((ImageButton) item.findViewById(R.id.checkButton)).getDrawable()).getCreatedFromResId();
   }

   /** The attachments of the mail that "Send logs" opens. */
   static ArrayList<Uri> sendLogs(SettingsActivity activity) {
      activity.findViewById(R.id.screens_send_logs).performClick();
      // getNextStartedActivity removes the intent it returns, so a second sendLogs call sees only
      // the second mail.
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
      assertArrayEquals(new String[]{"support@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
      // The result is the attachment list itself, and the tests below expect an empty list rather
      // than null when nothing is attached.
      return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
   }

   static String config() {
      // The host and port are fixed values; the tests only search the result for its "proto" line.
      return new OpenVpnServiceWrapper().buildConfig("127.0.0.1", "3000");
   }

   @Test
   public void hideConnectionInfoTogglesStoredValueAndNotification() {
      MyApplication app = MyApplication.getInstance();
      NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      // The connected flag must be set before the update call, so that notification 2 is posted
      // and hiding it can later be seen.
      MyApplication.vpnConnected = true;
      VpnNotifications.instance.updateProtectionNotification(app);
      assertNotNull(shadowOf(manager).getNotification(2));

      SettingsActivity activity = settings();
      SettingsItem hide = activity.findViewById(R.id.hideConnection);
      assertEquals(R.drawable.check_inactive, imageOf(hide));
      // A click on the whole item toggles the setting; the test clicks the check button itself
      // further down to show that it toggles as well.
      hide.performClick();
      assertTrue(AppSettings.isHideConnectionInfo());
      assertEquals(R.drawable.check_active, imageOf(hide));
      assertNull("hidden even while connected", shadowOf(manager).getNotification(2));
      // a new screen shows the stored value; its check toggles back
      SettingsItem again = settings().findViewById(R.id.hideConnection);
      assertEquals(R.drawable.check_active, imageOf(again));
      again.findViewById(R.id.checkButton).performClick();
      assertFalse(AppSettings.isHideConnectionInfo());
      // Turning hiding off while still connected brings notification 2 back at once.
      assertNotNull(shadowOf(manager).getNotification(2));

      activity.findViewById(R.id.backButton).performClick();
      assertTrue(activity.isFinishing());
   }

   @Test
   public void sendLogsMailsCollectorFilesAndOpenVpnLogThenRestartsCollector() throws Exception {
      SettingsActivity activity = settings();
      try (FileWriter out = new FileWriter(new File(activity.getFilesDir(), "OpenVpn.log"))) {
         out.write("openvpn line\n");
      }
      // writeLog returns 1 when the entry is accepted; the last test shows it returning 0 when the
      // entry is dropped.
      assertEquals(1, AppLogger.INSTANCE.writeLog("Test", "hello log"));

      ArrayList<Uri> uris = sendLogs(activity);
      // OpenVpn.log comes first and the collector's file second, and the assertions below depend
      // on that order.
      assertEquals(2, uris.size());
      assertEquals("openvpn line\n", read(activity, uris.get(0)));
      // The entry's tag and message are written on one line, separated by a space.
      assertTrue(read(activity, uris.get(1)).contains("Test hello log"));
      // the collector runs again: a new entry is queued and ends up in the next mail
      assertEquals(1, AppLogger.INSTANCE.writeLog("Test", "after restart"));
      // get(1) is the collector file again, so the entry written after the first mail shows that
      // collecting started again.
      assertTrue(read(activity, sendLogs(activity).get(1)).contains("Test after restart"));
   }

   @Test
   public void onlyNonEmptyCollectorFilesAndAnExistingOpenVpnLogAreAttached() throws Exception {
      SettingsActivity activity = settings();
      LogCollector collector = (LogCollector) AppLogger.logger;
      File openVpnLog = new File(activity.getFilesDir(), "OpenVpn.log");
      // The OpenVpn.log created here is empty, but it is still attached because it exists.
      assertTrue(openVpnLog.createNewFile());
      // This creates the collector's first file, index 0, with no entries, so it must be left out
      // of the mail.
      assertTrue(new File(collector.mDirectory, collector.mFileName + "_0.log").createNewFile());

      ArrayList<Uri> uris = sendLogs(activity);
      assertEquals(1, uris.size());
      assertTrue(uris.get(0).getPath().endsWith("/OpenVpn.log"));

      assertTrue(openVpnLog.delete());
      // With OpenVpn.log gone and the collector file still empty, the mail carries no attachments
      // at all.
      assertTrue(sendLogs(activity).isEmpty());
   }

   @Test
   public void loggerHandsFullBatchesToTheWriterAndDropsEntriesWhileStopping() throws Exception {
      LogCollector collector = (LogCollector) AppLogger.logger;
      // One more entry than a batch holds: 51 in all with mBatchSize 50, so one full batch is
      // handed to the writer and one entry stays pending.
      for (int i = 0; i < collector.mBatchSize + 1; i++) {
         assertEquals(1, AppLogger.INSTANCE.writeLog("Test", "entry " + i));
      }
      // the full batch reaches the file well before the periodic flush
      File file = new File(collector.mDirectory, collector.mFileName + "_0.log");
      // Polls for at most 60 × 50 ms = 3 s, which is less than FLUSH_INTERVAL_MS of 5 s, so only
      // the handoff of a full batch can make the file reach mBatchSize lines in time.
      for (int i = 0; i < 60 && (!file.exists() || Files.readAllLines(file.toPath()).size() < collector.mBatchSize); i++) {
         Thread.sleep(50);
      }
      assertTrue(Files.readAllLines(file.toPath()).size() >= collector.mBatchSize);
      // stopping hands over every pending entry
      Uri last = sendLogs(settings()).get(0);
      // Expects mBatchSize + 1 = 51 lines, the full batch plus the pending entry; split drops the
      // trailing empty string left by the final newline.
      assertEquals(collector.mBatchSize + 1, read(RuntimeEnvironment.getApplication(), last).split("\n").length);

      // While the stop flag is set, writeLog refuses entries and returns 0.
      collector.mShouldProcessPendingLogsAndStop.set(true);
      assertEquals(0, AppLogger.INSTANCE.writeLog("Test", "dropped"));
      // The flag is set back by hand because reset does not touch the collector, and later tests
      // expect their writes to be accepted.
      collector.mShouldProcessPendingLogsAndStop.set(false);
   }

   @Test
   public void protocolPickIsStoredAndUsedByTheNextConfig() {
      SettingsActivity settings = settings();
      settings.findViewById(R.id.screens_protocol).performClick();
      Intent next = shadowOf(settings).getNextStartedActivity();
      assertEquals(ProtocolListActivity.class.getName(), next.getComponent().getClassName());

      // The activity is started with the very intent the settings row fired.
      ProtocolListActivity list = start(ProtocolListActivity.class, next);
      RecyclerView rows = list.findViewById(R.id.list);
      assertEquals("OpenVPN (TCP)", ((TextView) rows.getChildAt(0).findViewById(R.id.display_name)).getText().toString());
      assertEquals("OpenVPN (UDP)", ((TextView) rows.getChildAt(1).findViewById(R.id.display_name)).getText().toString());
      // UDP is the default and highlighted
      assertEquals(0xFFF1F1F1, ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
      assertEquals(0xFFFFFFFF, ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
      // The newlines on both sides match the whole "proto udp" line, not a longer option that
      // merely contains it.
      assertTrue(config().contains("\nproto udp\n"));

      rows.getChildAt(0).performClick();
      assertEquals(Protocol.OPEN_VPN_TCP, AppSettings.getProtocol());
      // When disconnected, picking a row stores the choice and closes the list with no dialog.
      assertTrue(list.isFinishing());
      assertTrue(config().contains("\nproto tcp\n"));
   }

   @Test
   public void protocolChangeWhileConnectedAsksForReconnectUntilTurnedOff() {
      MyApplication.vpnConnected = true;
      ProtocolListActivity list = start(ProtocolListActivity.class, null);
      ((RecyclerView) list.findViewById(R.id.list)).getChildAt(0).performClick();
      assertEquals(Protocol.OPEN_VPN_TCP, AppSettings.getProtocol());
      // While connected, the list stays open until the reconnect dialog is answered.
      assertFalse(list.isFinishing());
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals(list.getString(R.string.Settings_ChangeRequiresReconnect),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
      ((CheckBox) dialog.findViewById(R.id.screens_dont_show_again)).setChecked(true);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertTrue(list.isFinishing());
      // The default of true is passed, so false here can only come from the checked "don't show
      // again" box.
      assertFalse(PrefsStore.getBoolean("show reconnect msg", true));

      // turned off: the next change closes at once
      ProtocolListActivity second = start(ProtocolListActivity.class, null);
      ((RecyclerView) second.findViewById(R.id.list)).getChildAt(1).performClick();
      assertEquals(Protocol.OPEN_VPN_UDP, AppSettings.getProtocol());
      // The latest dialog is still the first one, which proves the second change showed no dialog.
      assertSame(dialog, ShadowDialog.getLatestDialog());
      assertTrue(second.isFinishing());
   }

   @Test
   public void protocolReadBackAndLegacyValueReadsAsTcp() {
      // With nothing stored, the protocol reads as UDP.
      assertEquals(Protocol.OPEN_VPN_UDP, AppSettings.getProtocol());
      // The older stored value "OPEN_VPN" is read as TCP, and the config below follows it.
      PrefsStore.putString("CONNECTION_PROTOCOL", "OPEN_VPN");
      assertEquals(Protocol.OPEN_VPN_TCP, AppSettings.getProtocol());
      assertTrue(config().contains("\nproto tcp\n"));
      AppSettings.setProtocol(Protocol.OPEN_VPN_UDP);
      // The cached preferences are dropped after the setter, so the next read cannot come from the
      // object the setter wrote to.
      PrefsStore.preferences = null;
      assertEquals(Protocol.OPEN_VPN_UDP, AppSettings.getProtocol());
   }

   @Test
   public void aboutListsPolicyAndTermsEachOpeningItsPage() {
      SettingsActivity activity = settings();
      String[][] pages = {
            {activity.getString(R.string.Settings_PrivacyPolicyTitle), raw(R.raw.privacy_policy)},
            {activity.getString(R.string.SettingsPage_TermsOfService), raw(R.raw.terms_of_service)}};
      for (int i = 0; i < pages.length; i++) {
         // The About dialog is opened again on each pass, because choosing an item closes it.
         activity.findViewById(R.id.screens_about).performClick();
         AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
         assertEquals(2, dialog.getListView().getAdapter().getCount());
         assertEquals(pages[i][0], dialog.getListView().getAdapter().getItem(i));
         // The arguments are a null view, position i and id i, so pass 0 opens the privacy policy
         // and pass 1 opens the terms.
         dialog.getListView().performItemClick(null, i, i);
         ShadowLooper.idleMainLooper();
         assertFalse(dialog.isShowing());
         Intent page = shadowOf(activity).getNextStartedActivity();
         assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
         assertEquals(pages[i][0], page.getStringExtra("title"));
         assertEquals(pages[i][1], page.getStringExtra("html"));
      }
   }

   @Test
   public void rateOpensTheStoreAppElseTheStoreWebPage() {
      SettingsActivity activity = settings();
      activity.findViewById(R.id.screens_rate).performClick();
      Intent store = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, store.getAction());
      // By default Robolectric starts any intent, so the market link goes through as it is.
      assertEquals("market://details?id=garuda.android.vpn", store.getDataString());

      // From here on, the market link has no handler, and the second click must fall back to the
      // web page.
      String web = noStoreAppOnlyABrowser();
      activity.findViewById(R.id.screens_rate).performClick();
      assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
   }

   /** From now on only a browser handles this app's store links; returns the web page's address. */
   public static String noStoreAppOnlyABrowser() {
      String web = "https://play.google.com/store/apps/details?id=garuda.android.vpn";
      ResolveInfo browser = new ResolveInfo();
      browser.activityInfo = new ActivityInfo();
      browser.activityInfo.packageName = "com.example.browser";
      browser.activityInfo.name = "com.example.browser.Main";
      // Only the web address is given a handler, so the market link stays unresolved.
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
      // With activity checking on, starting an intent that nothing resolves throws
      // ActivityNotFoundException, instead of being recorded as started.
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
      return web;
   }
}
