/*
 * After a shown interstitial is dismissed, detaches this callback from it, clears the activity's
 * interstitialAd and starts loading a fresh one.
 */
package app.ads;

import com.android.freevpn.activities.MainActivity;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public final class InterstitialDismissCallback extends FullScreenContentCallback {

   public final InterstitialLoadCallback loader;

   public InterstitialDismissCallback(InterstitialLoadCallback loader){
      this.loader = loader;
   }
   @Override
   public void onAdDismissedFullScreenContent() {
      InterstitialAd ad = loader.activity.interstitialAd;
      if (ad != null) {
         ad.setFullScreenContentCallback(null);
      }

      MainActivity activity = loader.activity;
      // An ad is shown once, so the field is cleared before the new load starts. Until that load
      // succeeds, the field stays null.
      activity.interstitialAd = null;
      MainActivity.loadInterstitialAd(activity);
   }
}
