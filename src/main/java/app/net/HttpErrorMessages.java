/*
 * Maps an HTTP status code to a localized message read from the application's resources.
 */
package app.net;

import com.android.freevpn.MyApplication;

import garuda.android.vpn.R;

public class HttpErrorMessages {
   public final String getErrorMessage(int code) {
      String message;
      // 410, 500 and 503 each have their own string; 502 and 504 share one; any other code,
      // success codes included, yields an empty string rather than null.
      if (code != 410) {
         if (code != 500) {
            switch (code) {
               case 502:
               case 504:
                  String serverMessage = MyApplication.getInstance().getResources().getString(R.string.code_502);
                  return serverMessage;
               case 503:
                  serverMessage = MyApplication.getInstance().getResources().getString(R.string.code_503);
                  return serverMessage;
               default:
                  return "";
            }
         }

         message = MyApplication.getInstance().getResources().getString(R.string.code_500);
      } else {
         message = MyApplication.getInstance().getResources().getString(R.string.code_410);
      }

      return message;
   }
}
