package app.ads;

import android.app.Activity;

import androidx.appcompat.app.AlertController;

import app.error.ApiException;

import com.android.freevpn.activities.MainActivity;

import garuda.android.vpn.R;

/**
 * Code 400 gets a two-choice update/quit dialog. Any other code, or none, gets a plain OK.
 */
public final class ErrorObserver<T> implements n.o.r_2 {

   public final MainActivity activity;

   public ErrorObserver(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void a(Object value) {
      ApiException it = (ApiException)value;
      Activity host = this.activity;
      n.b.c.g.a builder = new n.b.c.g.a(host);
      String title = host.getString(R.string.app_name);
      AlertController.b params = builder.a;
      params.d = title;
      params.f = it.message;
      Integer code = it.code;
      // The null check comes first, because comparing a null Integer to 400 would throw while
      // unboxing.
      if (code != null && code == 400) {
         builder.a.k = false;
         String update = host.getString(R.string.update);
         builder.c(update, new DialogActionListener(0, host));
         String quit = host.getString(R.string.Action_Quit);
         builder.b(quit, new DialogActionListener(1, host));
      } else {
         String ok = host.getString(R.string.Common_OK);
         builder.c(ok, NullSafeDismissListener.INSTANCE);
      }

      builder.e();
   }
}
