/*
 * Robolectric tests of the navigation drawer on the main screen, and of the screen that shows web
 * pages. Each test first clears shared statics through ConnectFlowTest.resetStatics. It then
 * starts its activities through start, so that tearDown can end every one of them. It reads the
 * drawer out of MainActivity by reflection and drives it with clicks. Because no frames are drawn,
 * settle steps the open and close slides by hand before isDrawerOpen is checked. Rows are found by
 * their title text among the list's attached children.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.freevpn.ConnectFlowTest;
import com.android.freevpn.activities.ConnectionPerAppActivity;
import com.android.freevpn.activities.MainActivity;
import com.android.freevpn.activities.NetworkProtectionActivity;
import com.android.freevpn.activities.SettingsActivity;
import com.android.freevpn.activities.WebViewActivity;
import com.android.freevpn.views.AppTextView;
import com.mikepenz.materialdrawer.Drawer;

import garuda.android.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
   /**
    * Every controller that start has built, so that tearDown can take each one through the rest of
    * its lifecycle; it is an instance field, so it holds only the activities of one test.
    */
   private final List<ActivityController<?>> started = new ArrayList<>();

   @Before
   public void setUp() throws Exception {
      // Statics such as preferences and VPN state survive between tests in the same JVM, so each
      // MainActivity here begins from cleared values.
      ConnectFlowTest.resetStatics();
   }

   @After
   public void tearDown() {
      for (ActivityController<?> controller : started) {
         // pause, stop and destroy follow the lifecycle back down from the resumed state that
         // setup() leaves.
         controller.pause().stop().destroy();
      }
   }

   private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
      // setup() runs create, start and resume and lays out the views; main() passes a null intent.
      ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
      started.add(controller);
      return controller.get();
   }

   MainActivity main() {
      MainActivity activity = start(MainActivity.class, null);
      // Runs the work posted during launch, so the drawer is built before a test reads it.
      ShadowLooper.idleMainLooper();
      return activity;
   }

   /** Runs the drawer's slide to its end: the frames Robolectric does not draw advance it. */
   static void settle(Drawer drawer) {
      // Thirty rounds of 20 ms give the slide 600 ms of looper time, and each computeScroll call
      // moves the DrawerLayout one step further.
      for (int i = 0; i < 30; i++) {
         ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
         drawer.getDrawerLayout().computeScroll();
      }
      ShadowLooper.idleMainLooper();
   }

   static Drawer drawer(MainActivity activity) throws Exception {
      // Reads the private field drawerController; renaming that field makes this throw
      // NoSuchFieldException, and the cast expects a NavigationDrawer.
      java.lang.reflect.Field field = MainActivity.class.getDeclaredField("drawerController");
      field.setAccessible(true);
      return ((NavigationDrawer) field.get(activity)).drawer;
   }

   static View row(Drawer drawer, String title) {
      RecyclerView list = drawer.getRecyclerView();
      // Only the children the RecyclerView has attached are searched, so a row scrolled out of
      // view is not found; contentEquals compares the text whatever CharSequence holds it.
      for (int i = 0; i < list.getChildCount(); i++) {
         TextView text = list.getChildAt(i).findViewById(R.id.title);
         if (text != null && title.contentEquals(text.getText())) {
            return list.getChildAt(i);
         }
      }
      // A missing row fails the test with its title, rather than with a NullPointerException
      // later.
      throw new AssertionError("no drawer row " + title);
   }

   static String raw(int id) {
      InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getResources().openRawResource(id);
      // The delimiter \A matches only at the start of input, so next() returns the whole resource
      // as one token.
      return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
   }

   @Test
   public void drawerButtonOpensDrawerAndRowOpensItsScreen() throws Exception {
      MainActivity activity = main();
      Drawer drawer = drawer(activity);
      activity.findViewById(R.id.drawerButton).performClick();
      settle(drawer);
      assertTrue(drawer.isDrawerOpen());

      // The row is found by the text that MenuOption.SPLIT_TUNNEL's title resource resolves to, so
      // this still works if the rows are reordered.
      row(drawer, activity.getString(app.model.MenuOption.SPLIT_TUNNEL.titleRes)).performClick();
      // getNextStartedActivity takes the intent that the click started off the shadow's queue.
      Intent next = shadowOf(activity).getNextStartedActivity();
      assertEquals(ConnectionPerAppActivity.class.getName(), next.getComponent().getClassName());

      // The close button sits in the drawer's header view, not in a list row.
      drawer.getHeader().findViewById(R.id.closeButton).performClick();
      settle(drawer);
      assertFalse(drawer.isDrawerOpen());
   }

   @Test
   public void everyRowTagMapsToItsAction() throws Exception {
      MainActivity activity = main();
      Drawer drawer = drawer(activity);
      // rows below the header: the spacer, then one per MenuOption (tag = its index)
      RecyclerView list = drawer.getRecyclerView();
      // Eight children: the spacer and seven option rows.
      assertEquals(8, list.getChildCount());
      Intent[] started = new Intent[7];
      for (int i = 0; i < 7; i++) {
         // Child i + 1 skips the spacer at child 0. Each intent is taken right after its click, so
         // started[i] belongs to row i.
         list.getChildAt(i + 1).performClick();
         started[i] = shadowOf(activity).getNextStartedActivity();
         // The items list starts with the spacer, whose tag is null, and then item k carries tag k
         // - 1; for example item 4 has tag 3.
         assertEquals(i == 0 ? null : i - 1, drawer.getDrawerItems().get(i).getTag());
      }
      // The first option starts no activity.
      assertNull(started[0]);
      assertEquals(Intent.ACTION_VIEW, started[1].getAction());
      assertEquals("market://details?id=garuda.android.vpn", started[1].getDataString());
      // The share action is wrapped in a chooser, and the send intent travels inside it as
      // EXTRA_INTENT.
      Intent share = started[2].getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_CHOOSER, started[2].getAction());
      assertEquals(Intent.ACTION_SEND, share.getAction());
      // The shared text is the format string filled with the share link.
      assertEquals(activity.getString(R.string.Message_ShareContent, "https://app.example/share"),
            share.getStringExtra(Intent.EXTRA_TEXT));
      assertEquals(SettingsActivity.class.getName(), started[3].getComponent().getClassName());
      assertEquals(NetworkProtectionActivity.class.getName(), started[4].getComponent().getClassName());
      assertEquals(ConnectionPerAppActivity.class.getName(), started[5].getComponent().getClassName());
      // FAQ: the whole raw page and its title
      assertEquals(WebViewActivity.class.getName(), started[6].getComponent().getClassName());
      // The complete raw FAQ resource is passed in the html extra, not a path to it.
      assertEquals(raw(R.raw.faq), started[6].getStringExtra("html"));
      assertEquals("FAQ", started[6].getStringExtra("title"));
   }

   @Test
   public void backClosesOpenDrawerElseLeavesScreen() throws Exception {
      MainActivity activity = main();
      Drawer drawer = drawer(activity);
      // With animate false, openDrawer opens the drawer at once, so there is nothing to settle
      // before the check.
      drawer.getDrawerLayout().openDrawer(drawer.getSlider(), false);
      assertTrue(drawer.isDrawerOpen());
      // While the drawer is open, back only closes it.
      activity.onBackPressed();
      settle(drawer);
      assertFalse(drawer.isDrawerOpen());
      assertFalse(activity.isFinishing());
      // Once the drawer is closed, back leaves the screen.
      activity.onBackPressed();
      assertTrue(activity.isFinishing());
   }

   @Test
   public void webViewShowsUrlBeforeHtmlWithTitleAndCloses() {
      // All three extras are given, to see which source the screen prefers.
      Intent intent = new Intent().putExtra("url", "http://127.0.0.1/page").putExtra("html", "<p>x</p>").putExtra("title", "Page");
      WebViewActivity both = start(WebViewActivity.class, intent);
      ShadowWebView web = shadowOf((android.webkit.WebView) both.findViewById(R.id.webView));
      // The url is loaded, and loadDataWithBaseURL is never called when a url is present.
      assertEquals("http://127.0.0.1/page", web.getLastLoadedUrl());
      assertNull(web.getLastLoadDataWithBaseURL());
      assertEquals("Page", ((AppTextView) both.findViewById(R.id.action_bar_title)).getText().toString());

      // With only html, the markup is loaded as data.
      WebViewActivity html = start(WebViewActivity.class, new Intent().putExtra("html", "<p>x</p>"));
      assertEquals("<p>x</p>", shadowOf((android.webkit.WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
      // The screen's back button finishes the activity.
      html.findViewById(R.id.backButton).performClick();
      assertTrue(html.isFinishing());
   }
}
