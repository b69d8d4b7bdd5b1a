/*
 * Marks REFERRER_SENT true once the postback gets a 2xx reply; a failure or any other status
 * leaves the flag unchanged.
 */
package app.viewmodels;

import java.io.IOException;

import app.prefs.PrefsStore;

import okhttp3.Response;

public final class ReferrerCallback implements okhttp3.Callback {
   @Override
   public void onFailure(okhttp3.Call call, IOException e) {
   }

   @Override
   public void onResponse(okhttp3.Call call, Response response) {
      int code = response.code();
      if (200 <= code && 299 >= code) {
         PrefsStore.putBoolean("REFERRER_SENT", true);
      }
      // Closing frees the connection for every status code.
      response.close();

   }
}
