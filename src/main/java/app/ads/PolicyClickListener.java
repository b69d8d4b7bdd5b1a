/*
 * Handles a choice in a settings dialog that lists the legal documents. It reads the chosen raw
 * HTML resource as UTF-8 text, then opens WebViewActivity with that HTML and a matching title
 * passed as extras.
 */
package app.ads;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.android.freevpn.activities.SettingsActivity;
import com.android.freevpn.activities.WebViewActivity;

import garuda.android.vpn.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class PolicyClickListener implements DialogInterface.OnClickListener {

   public final SettingsActivity activity;

   public PolicyClickListener(SettingsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      Intent intent = new Intent(activity, WebViewActivity.class);
      Resources resources = activity.getResources();
      BufferedReader reader;
      String html;
      // Index 0 picks the privacy policy; every other index, not only 1, picks the terms of
      // service.
      if (which == 0) {
         InputStream stream = resources.openRawResource(R.raw.privacy_policy);
         InputStreamReader streamReader = new InputStreamReader(stream, kotlin.text.Charsets.UTF_8);
         // 8192 is the buffer size in characters, and the whole resource is read into one string.
         reader = new BufferedReader(streamReader, 8192);

         try {
            html = kotlin.io.TextStreamsKt.readText(reader);
         } catch (Throwable e) {
            // If reading fails, the reader is closed with the error attached and the error is
            // rethrown, so no activity is started.
            try {
               throw e;
            } finally {
               kotlin.io.CloseableKt.closeFinally(reader, e);
            }
         }
      } else {
         InputStream stream = resources.openRawResource(R.raw.terms_of_service);
         InputStreamReader streamReader = new InputStreamReader(stream, kotlin.text.Charsets.UTF_8);
         reader = new BufferedReader(streamReader, 8192);

         try {
            html = kotlin.io.TextStreamsKt.readText(reader);
         } catch (Throwable e) {
            try {
               throw e;
            } finally {
               kotlin.io.CloseableKt.closeFinally(reader, e);
            }
         }
      }

      // Reached only after a successful read, this closes the reader that the chosen branch
      // opened.
      kotlin.io.CloseableKt.closeFinally(reader, null);
      String title;
      if (which == 0) {
         title = this.activity.getString(R.string.Settings_PrivacyPolicyTitle);
      } else {
         title = this.activity.getString(R.string.SettingsPage_TermsOfService);
      }

      intent.putExtra("html", html);
      intent.putExtra("title", title);
      activity.startActivity(intent);
   }
}
