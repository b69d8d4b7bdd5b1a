package app.ads;

import com.android.freevpn.activities.MainActivity;

/**
 * Detaches itself, clears the activity's interstitial and starts loading another, so one is ready
 * for the next use.
 */
public final class InterstitialDismissCallback extends h.b.b.d.a.l_2 {

   public final InterstitialLoadCallback loader;

   public InterstitialDismissCallback(InterstitialLoadCallback loader){
      this.loader = loader;
   }
   @Override
   public void a() {
      h.b.b.d.a.a0.a ad = loader.activity.interstitialAd;
      if (ad != null) {
         ad.c(null);
      }

      MainActivity activity = loader.activity;
      activity.interstitialAd = null;
      MainActivity.loadInterstitialAd(activity);
   }
}
