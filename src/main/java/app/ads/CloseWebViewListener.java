/*
 * Click handler that finishes the held WebViewActivity, so any view it is set on acts as that
 * screen's close control.
 */
package app.ads;

import android.view.View;

import com.android.freevpn.activities.WebViewActivity;

public final class CloseWebViewListener implements View.OnClickListener {

   public final WebViewActivity activity;

   public CloseWebViewListener(WebViewActivity activity){
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      this.activity.finish();
   }
}
