package com.android.freevpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.freevpn.activities.MainActivity;

import csr.CsrServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (mvn -B test -Dtest=AppStart): the certificate server stand-in on
 * this machine, the app's csr.url setting pointing at it, then the launcher activity with the
 * services it starts. Writes the screen to target/main-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

   @Test
   public void start() throws Exception {
      CsrServer csr = CsrServer.start(0, 24 * 7);
      System.setProperty("csr.url", csr.url());
      System.out.println("Certificate server stand-in: " + csr.url());
      AndroidHost host = new AndroidHost();
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      host.runStartedServices();
      screenshot(activity.getWindow().getDecorView().getRootView(), "main-screen.png");
      printTexts(activity.getWindow().getDecorView().getRootView());
      csr.stop();
   }

   static void screenshot(View root, String name) throws Exception {
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File file = new File("target", name);
      try (OutputStream out = new FileOutputStream(file)) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screen written to " + file.getPath());
   }

   static void printTexts(View view) {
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
