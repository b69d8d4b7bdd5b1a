/*
 * Receives the result of an interstitial ad load and stores it on the activity. A loaded ad is
 * saved with a dismiss callback that reloads after showing; a failure leaves the field null.
 */
package app.ads;

import com.android.freevpn.activities.MainActivity;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {

   public final MainActivity activity;

   public InterstitialLoadCallback(MainActivity activity){
      this.activity = activity;
   }

   @Override
   public void onAdFailedToLoad(LoadAdError adError) {
      // No retry is made here, so the field stays null until another load is started.
      activity.interstitialAd = null;
   }

   @Override
   public void onAdLoaded(InterstitialAd interstitialAd) {
      activity.interstitialAd = interstitialAd;
      interstitialAd.setFullScreenContentCallback(new InterstitialDismissCallback(this));
   }
}
