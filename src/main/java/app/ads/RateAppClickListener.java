package app.ads;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.prefs.PrefsStore;

import org.joda.time.DateTime;

/**
 * Mode 0 ("never") disables the prompt for good. Mode 1 stores now as the new base time. Other
 * modes throw.
 */
public final class RateAppClickListener implements View.OnClickListener {
   public final int mode;
   public final AlertDialog dialog;

   public RateAppClickListener(int mode, AlertDialog dialog) {
      this.mode = mode;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      if (mode != 0) {
         if (mode != 1) {
            throw null;
         }

         DateTime now = new DateTime();
         PrefsStore.putLong("RATE_APP_MILLIS", now.getMillis());
         this.dialog.dismiss();
      } else {
         PrefsStore.putBoolean("RATE_APP_DISABLED", true);
         this.dialog.dismiss();
      }

   }
}
