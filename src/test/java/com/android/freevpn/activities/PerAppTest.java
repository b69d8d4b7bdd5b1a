/*
 * Installs three launcher apps into the PackageManager shadow and drives ConnectionPerAppActivity.
 * The screen lists the apps, and a row's dialog sets one app, or all of them, to use or bypass the
 * VPN, storing the bypassed package names under BLACK_LIST. Helpers read the list back as "name:
 * tag" rows, tap a row by its display name and read the stored set. reset runs before and after
 * each test, clearing the cached preferences, the black list, vpnConnected and the certificate, so
 * every load starts from storage.
 */
package com.android.freevpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ui.OpenVpnServiceWrapper;
import app.model.ProfileInfo;
import app.prefs.PrefsStore;
import app.settings.AppSettings;
import app.vpn.status.VpnStatusReceiver;

import com.android.freevpn.MyApplication;
import com.android.freevpn.views.CustomSearchView;

import de.blinkt.openvpn.VpnProfile;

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
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PerAppTest {
   private final List<ActivityController<?>> started = new ArrayList<>();

   @Before
   public void installApps() {
      reset();
      PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
      // Installed in the order Mail, Chat, Notes, so the Chat, Mail, Notes order of the first
      // listing is the screen's own sorting by label.
      for (String[] app : new String[][]{{"com.b.mail", "Mail"}, {"com.a.chat", "Chat"}, {"com.c.notes", "Notes"}}) {
         PackageInfo info = new PackageInfo();
         info.packageName = app[0];
         info.applicationInfo = new ApplicationInfo();
         info.applicationInfo.packageName = app[0];
         info.applicationInfo.nonLocalizedLabel = app[1];
         shadowOf(pm).installPackage(info);
         // Each package gets a launcher activity (MAIN action, LAUNCHER category) with a plain
         // color icon.
         ComponentName main = new ComponentName(app[0], app[0] + ".Main");
         shadowOf(pm).addActivityIfNotPresent(main);
         IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
         launcher.addCategory(Intent.CATEGORY_LAUNCHER);
         shadowOf(pm).addIntentFilterForActivity(main, launcher);
         shadowOf(pm).addActivityIcon(main, new ColorDrawable(Color.BLUE));
      }
   }

   @After
   public void destroyActivities() {
      for (ActivityController<?> controller : started) {
         controller.pause().stop().destroy();
      }
      reset();
   }

   public void reset() {
      // Nulling the cached statics makes the next read go back to stored preferences.
      PrefsStore.preferences = null;
      AppSettings.blackList = null;
      MyApplication.vpnConnected = false;
      AppSettings.certificate = null;
   }

   ConnectionPerAppActivity open() throws Exception {
      ActivityController<ConnectionPerAppActivity> controller = Robolectric.buildActivity(ConnectionPerAppActivity.class).setup();
      started.add(controller);
      ConnectionPerAppActivity activity = controller.get();
      // The app list loads after setup returns, so this waits up to 200 × 50 ms = 10 s for allApps
      // to fill, idling the main looper each round, then idles once more to deliver the last
      // update.
      for (int i = 0; i < 200 && activity.allApps.isEmpty(); i++) {
         Thread.sleep(50);
         ShadowLooper.idleMainLooper();
      }
      ShadowLooper.idleMainLooper();
      return activity;
   }

   static RecyclerView list(ConnectionPerAppActivity activity) {
      return activity.findViewById(R.id.list);
   }

   /** The shown rows as "name: tag". */
   static List<String> rows(ConnectionPerAppActivity activity) {
      // Idles first so adapter changes are laid out; only attached children are read, in their
      // on-screen order.
      ShadowLooper.idleMainLooper();
      RecyclerView list = list(activity);
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < list.getChildCount(); i++) {
         View row = list.getChildAt(i);
         rows.add(((TextView) row.findViewById(R.id.display_name)).getText() + ": "
               + ((TextView) row.findViewById(R.id.description)).getText());
      }
      return rows;
   }

   /** Taps the row of the named app and returns the dialog it opens. */
   static AlertDialog tap(ConnectionPerAppActivity activity, String name) {
      RecyclerView list = list(activity);
      for (int i = 0; i < list.getChildCount(); i++) {
         View row = list.getChildAt(i);
         if (((TextView) row.findViewById(R.id.display_name)).getText().toString().equals(name)) {
            row.performClick();
            // The click opens the dialog without idling, so the latest dialog is the one this row
            // opened.
            return (AlertDialog) ShadowDialog.getLatestDialog();
         }
      }
      // No attached row with that name is a test failure, not a null result.
      throw new AssertionError("no row " + name);
   }

   static HashSet<String> stored() {
      // A missing key gives an empty set; copying into a HashSet lets assertEquals compare it by
      // content with set(...).
      return new HashSet<>(PrefsStore.preferences.getStringSet("BLACK_LIST", Collections.<String>emptySet()));
   }

   static HashSet<String> set(String... names) {
      return new HashSet<>(Arrays.asList(names));
   }

   @Test
   public void screenListsAppsAndStoresTheChosenBypass() throws Exception {
      ConnectionPerAppActivity activity = open();
      assertEquals(View.GONE, activity.findViewById(R.id.loading_progress).getVisibility());
      assertEquals(View.VISIBLE, list(activity).getVisibility());
      // Nothing is stored yet, so every app shows "Use VPN", in label order.
      assertEquals(Arrays.asList("Chat: Use VPN", "Mail: Use VPN", "Notes: Use VPN"), rows(activity));

      AlertDialog dialog = tap(activity, "Mail");
      assertEquals("Mail", ((TextView) dialog.findViewById(R.id.display_name)).getText().toString());
      dialog.findViewById(R.id.bypass_button).performClick();
      // The bypass button switches to the active icon as soon as it is pressed, before OK is
      // clicked.
      assertEquals(R.drawable.check_active, shadowOf(((android.widget.ImageButton) dialog.findViewById(R.id.bypass_button)).getDrawable()).getCreatedFromResId());
      dialog.findViewById(R.id.okButton).performClick();
      assertFalse(dialog.isShowing());
      assertEquals(set("com.b.mail"), stored());
      // After OK, the bypassed Mail moves to the top while Chat and Notes keep their order, so
      // bypassed apps are listed first.
      assertEquals(Arrays.asList("Mail: Bypass VPN", "Chat: Use VPN", "Notes: Use VPN"), rows(activity));

      // after a restart the stored choice is shown again
      AppSettings.blackList = null;
      // open builds a new screen, and with blackList cleared it can only show the stored choice.
      assertEquals(Arrays.asList("Mail: Bypass VPN", "Chat: Use VPN", "Notes: Use VPN"), rows(open()));
   }

   @Test
   public void applyToOneOrToAllWithReconnectHintWhileConnected() throws Exception {
      ConnectionPerAppActivity activity = open();
      AlertDialog dialog = tap(activity, "Chat");
      dialog.findViewById(R.id.bypass_button).performClick();
      dialog.findViewById(R.id.okButton).performClick();
      assertEquals(set("com.a.chat"), stored());
      // While disconnected, applying a change shows no toast.
      assertEquals(0, ShadowToast.shownToastCount());

      // With vpnConnected true, the same kind of change shows the reconnect toast checked below.
      MyApplication.vpnConnected = true;
      dialog = tap(activity, "Notes");
      dialog.findViewById(R.id.bypass_button).performClick();
      ((CheckBox) dialog.findViewById(R.id.apply_to_all)).setChecked(true);
      dialog.findViewById(R.id.okButton).performClick();
      assertEquals(set("com.a.chat", "com.b.mail", "com.c.notes"), stored());
      assertEquals(Arrays.asList("Chat: Bypass VPN", "Mail: Bypass VPN", "Notes: Bypass VPN"), rows(activity));
      assertEquals(activity.getString(R.string.Settings_ChangeRequiresReconnect), ShadowToast.getTextOfLatestToast());

      dialog = tap(activity, "Mail");
      // Use with apply to all clears the whole set, even though the tapped app was only one of
      // three.
      dialog.findViewById(R.id.use_button).performClick();
      ((CheckBox) dialog.findViewById(R.id.apply_to_all)).setChecked(true);
      dialog.findViewById(R.id.okButton).performClick();
      assertEquals(set(), stored());
      assertEquals(Arrays.asList("Chat: Use VPN", "Mail: Use VPN", "Notes: Use VPN"), rows(activity));
   }

   @Test
   public void closeOrDismissWithoutApplyRestoresTheStoredChoice() throws Exception {
      ConnectionPerAppActivity activity = open();
      AlertDialog dialog = tap(activity, "Mail");
      dialog.findViewById(R.id.bypass_button).performClick();
      dialog.findViewById(R.id.cancelButton).performClick();
      assertFalse(dialog.isShowing());
      // Index 1 is Mail; selected is back to true, the value it has while Mail uses the VPN,
      // because Cancel drops the pending bypass.
      assertTrue(activity.adapter.apps.get(1).selected);

      dialog = tap(activity, "Mail");
      dialog.findViewById(R.id.bypass_button).performClick();
      // cancel closes the dialog without any button, the other way out, which must also drop the
      // pending choice.
      dialog.cancel();
      ShadowLooper.idleMainLooper();
      assertTrue(activity.adapter.apps.get(1).selected);
      assertEquals(set(), stored());
      assertEquals(Arrays.asList("Chat: Use VPN", "Mail: Use VPN", "Notes: Use VPN"), rows(activity));
   }

   @Test
   public void searchFiltersByNameIgnoringCase() throws Exception {
      ConnectionPerAppActivity activity = open();
      CustomSearchView search = activity.findViewById(R.id.screens_search);
      // Matching ignores case, so "MA" keeps only "Mail"; then "o" keeps only "Notes", as neither
      // "Mail" nor "Chat" contains an o.
      search.setQuery("MA", false);
      assertEquals(Arrays.asList("Mail: Use VPN"), rows(activity));
      search.setQuery("o", false);
      assertEquals(Arrays.asList("Notes: Use VPN"), rows(activity));
      search.setQuery("", false);
      assertEquals(3, rows(activity).size());
   }

   @Test
   public void nextConnectionsProfileDisallowsTheBlackList() throws Exception {
      // preferences was nulled by reset, so it is set up again before the black list is written
      // straight into it.
      PrefsStore.ensureInit();
      PrefsStore.preferences.edit().putStringSet("BLACK_LIST", set("com.b.mail", "com.c.notes")).commit();
      // startVpn is called directly, so a status receiver on the main looper is put on the static
      // field first.
      OpenVpnServiceWrapper.statusReceiver = new VpnStatusReceiver(new Handler(Looper.getMainLooper()));
      // startVpn runs once the certificate and key are stored
      AppSettings.certificate = new ProfileInfo();
      AppSettings.certificate.name = "certificate";
      AppSettings.certificate.address = "key";
      // The profile is written to temporary-vpn-profile.vp, and it is read back below with Java
      // deserialization.
      new OpenVpnServiceWrapper().startVpn("127.0.0.1");
      // the profile the service loads
      VpnProfile profile;
      try (ObjectInputStream in = new ObjectInputStream(MyApplication.getInstance().openFileInput("temporary-vpn-profile.vp"))) {
         profile = (VpnProfile) in.readObject();
      }
      assertEquals(set("com.b.mail", "com.c.notes"), profile.mAllowedAppsVpn);
      // The flag is true, so the two stored packages are the apps left out of the VPN, not the
      // only ones let in.
      assertTrue(profile.mAllowedAppsVpnAreDisallowed);
   }
}
