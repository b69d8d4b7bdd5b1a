/*
 * Shows an API error delivered through a LiveData as an alert titled with the app name and
 * carrying the error's message.
 */
package app.ads;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import app.error.ApiException;

import com.android.freevpn.activities.MainActivity;

import garuda.android.vpn.R;

public final class ErrorObserver implements Observer<ApiException> {

   public final MainActivity activity;

   public ErrorObserver(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onChanged(ApiException error) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      String title = activity.getString(R.string.app_name);
      builder.setTitle(title);
      builder.setMessage(error.message);
      Integer code = error.code;
      // Code 400 makes the dialog non-cancelable, with update and quit actions handled by
      // DialogActionListener modes 0 and 1. Any other code, or a null code, gets a plain OK button
      // that only dismisses.
      if (code != null && code == 400) {
         builder.setCancelable(false);
         String update = activity.getString(R.string.update);
         builder.setPositiveButton(update, new DialogActionListener(0, activity));
         String quit = activity.getString(R.string.Action_Quit);
         builder.setNegativeButton(quit, new DialogActionListener(1, activity));
      } else {
         String ok = activity.getString(R.string.Common_OK);
         builder.setPositiveButton(ok, NullSafeDismissListener.INSTANCE);
      }

      builder.show();
   }
}
