/*
 * Runs the app by hand for a look at its screens. It starts CsrServer, points csr.url at it,
 * launches MainActivity with its services, saves the screen as a PNG and prints its texts. Each
 * name in the taps property is then looked for in the open drop-down, then in the dialog, then in
 * the activity, and tapped. After a tap, settle lets about four seconds pass while answering
 * consent requests and opening the app's own activities. The topmost window is then saved and
 * printed together with the posted notifications. BACK_STACK holds the activities covered by ones
 * that settle opened.
 */
package com.android.freevpn;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.VpnService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.freevpn.activities.MainActivity;

import csr.CsrServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (mvn -B test -Dtest=AppStart): the certificate server stand-in on
 * this machine, the app's csr.url setting pointing at it, then the launcher activity with the
 * services it starts. Writes the screen to target/main-screen.png and prints its texts.
 * -Dtaps=connectButton,disconnectButton,... then taps those views (by id, or by the text they
 * show, in the open drop-down, the dialog on top or the screen) as a user would, the host granting the VPN consent, and records each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

   @Test
   public void start() throws Exception {
      // Port 0 lets the system choose a free port, which url() then reports.
      CsrServer csr = CsrServer.start(0, 24 * 7);
      // Set before the activity is built, so that the app reads the local server's address.
      System.setProperty("csr.url", csr.url());
      System.out.println("Certificate server stand-in: " + csr.url());
      AndroidHost host = new AndroidHost();
      Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      host.runStartedServices();
      screenshot(activity.getWindow().getDecorView().getRootView(), "main-screen.png");
      printTexts(activity.getWindow().getDecorView().getRootView());
      int step = 0;
      // An unset property gives a single empty name, and doubled commas give empty ones; both are
      // skipped.
      for (String id : System.getProperty("taps", "").split(",")) {
         if (id.isEmpty()) {
            continue;
         }
         // getIdentifier returns 0 for an unknown id name, and find then matches by text alone.
         int viewId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
         Dialog dialog = ShadowDialog.getLatestDialog();
         // Searched from the top down: drop-down, dialog, screen, so a tap lands on what the user
         // would see.
         View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
         PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
         View view = popup != null && popup.isShowing() ? find(popup.getContentView().getRootView(), viewId, id) : null;
         if (view == null && top != null) {
            view = find(top, viewId, id);
         }
         if (view == null) {
            view = find(activity.getWindow().getDecorView(), viewId, id);
         }
         System.out.println("Tap " + id + (view == null ? ": not on screen" : ""));
         if (view != null) {
            // A row inside a list is selected through performItemClick so that the list's item
            // listener runs, which a plain performClick on the row would not do.
            if (view.getParent() instanceof AdapterView) {
               // a row of a list or drop-down: its list hands the tap on
               AdapterView<?> list = (AdapterView<?>) view.getParent();
               int position = list.getPositionForView(view);
               list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
               view.performClick();
            }
            // settle may return a different activity, either a newly opened one or the one beneath
            // a finished one.
            activity = settle(host, activity);
            View shown = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                  ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
            // Files are named by step and tap, for example screen-1-connectButton.png.
            screenshot(shown.getRootView(), "screen-" + (++step) + "-" + id + ".png");
            printTexts(shown.getRootView());
            printNotifications(activity);
         }
      }
      csr.stop();
   }

   /**
    * Activities push here when settle opens another activity over them, and pop when the one on
    * top finishes.
    */
   static final java.util.Deque<Activity> BACK_STACK = new java.util.ArrayDeque<>();

   /** The view with that id, else the tappable view showing that text. */
   static View find(View root, int viewId, String text) {
      // Recursive calls pass 0, so only the top call looks up by id.
      View view = viewId == 0 ? null : root.findViewById(viewId);
      if (view == null && root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
         view = root;
         // Climbs to the nearest clickable ancestor, but stops at a list row so that the row
         // itself is tapped.
         while (!view.isClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
            view = (View) view.getParent();
         }
      }
      // Depth-first over the children; the first match wins.
      for (int i = 0; view == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
         view = find(((ViewGroup) root).getChildAt(i), 0, text);
      }
      return view;
   }

   /** Lets the app work for a few seconds, doing the host's part: consent, activities, services. */
   static Activity settle(AndroidHost host, Activity activity) throws Exception {
      // Forty rounds of 100 ms looper time plus 100 ms real sleep, so about four seconds of each.
      for (int i = 0; i < 40; i++) {
         // When the current activity finishes, control returns to the one beneath it.
         if (activity.isFinishing() && !BACK_STACK.isEmpty()) {
            activity = BACK_STACK.pop();
         }
         Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
         // The intent equals the one VpnService.prepare would start, so it is the consent request.
         // Setting the prepare result to null makes later prepare calls return null, and RESULT_OK
         // is delivered to the activity as the user's consent.
         if (next != null && next.filterEquals(VpnService.prepare(activity))) {
            System.out.println("  the host grants the VPN consent");
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
         } else if (next != null && next.getComponent() != null && activity.getPackageName().equals(next.getComponent().getPackageName())) {
            System.out.println("  opens " + next.getComponent().getShortClassName());
            BACK_STACK.push(activity);
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
         } else if (next != null) {
            System.out.println("  hands to the system: " + next);
         }
         host.runStartedServices();
         ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
         // the display draws a frame, which moves what animates (the drawer's slide)
         View root = activity.getWindow().getDecorView();
         root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
         Thread.sleep(100);
      }
      return activity;
   }

   static void screenshot(View root, String name) throws Exception {
      // The bitmap takes the view's laid-out size; with w360dp-h640dp at xhdpi, which is twice the
      // base density, that is 720 by 1280 pixels.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // The path is relative to the working directory, so the target directory must already exist.
      File file = new File("target", name);
      try (OutputStream out = new FileOutputStream(file)) {
         // PNG is lossless, so the quality value 100 has no effect.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screen written to " + file.getPath());
   }

   static void printNotifications(Activity activity) {
      // Prints the title and text of every notification that is currently posted.
      for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
         System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
   }

   static void printTexts(View view) {
      // A hidden view is skipped together with all its children.
      if (!view.isShown()) {
         return;
      }
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
         System.out.println("  text: " + ((TextView) view).getText());
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
         }
      }
   }
}
