package app.viewmodels;

import java.io.IOException;

import app.AppSettings;
import app.prefs.PrefsStore;

import q.p.c.h_2;

import s.g0;

public final class ReferrerCallback implements s.g {
   @Override
   public void b(s.f call, IOException e) {
      h_2.e(call, "call");
      h_2.e(e, "e");
   }

   @Override
   public void a(s.f call, g0 response) {
      h_2.e(call, "call");
      h_2.e(response, "response");
      int code = response.h0;
      // Only a 2xx status, 200 through 299, sets REFERRER_SENT.
      if (200 <= code && 299 >= code) {
         AppSettings settings = AppSettings.INSTANCE;
         PrefsStore.putBoolean("REFERRER_SENT", true);
      }

   }
}
