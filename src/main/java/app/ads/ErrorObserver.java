package app.ads;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import app.error.ApiException;

import com.android.freevpn.activities.MainActivity;

import garuda.android.vpn.R;

/**
 * Code 400 gets a two-choice update/quit dialog. Any other code, or none, gets a plain OK.
 */
public final class ErrorObserver<T> implements Observer<T> {

   public final MainActivity activity;

   public ErrorObserver(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onChanged(Object value) {
      ApiException it = (ApiException)value;
      Activity host = this.activity;
      AlertDialog.Builder builder = new AlertDialog.Builder(host);
      String title = host.getString(R.string.app_name);
      builder.setTitle(title);
      builder.setMessage(it.message);
      Integer code = it.code;
      // The null check comes first, because comparing a null Integer to 400 would throw while
      // unboxing.
      if (code != null && code == 400) {
         builder.setCancelable(false);
         String update = host.getString(R.string.update);
         builder.setPositiveButton(update, new DialogActionListener(0, host));
         String quit = host.getString(R.string.Action_Quit);
         builder.setNegativeButton(quit, new DialogActionListener(1, host));
      } else {
         String ok = host.getString(R.string.Common_OK);
         builder.setPositiveButton(ok, NullSafeDismissListener.INSTANCE);
      }

      builder.show();
   }
}
