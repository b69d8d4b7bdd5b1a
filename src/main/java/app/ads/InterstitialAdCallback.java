/*
 * Ad-loading callback bound to one WidgetVpnConnectActivity: a successful load stores the ad in
 * the activity's interstitialAd field, and a failed load sets that field back to null.
 */
package app.ads;

import com.android.freevpn.activities.WidgetVpnConnectActivity;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class InterstitialAdCallback extends InterstitialAdLoadCallback {
   public final WidgetVpnConnectActivity activity;

   public InterstitialAdCallback(WidgetVpnConnectActivity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public void onAdFailedToLoad(LoadAdError adError) {
      // Clearing here also drops any ad kept from an earlier successful load.
      this.activity.interstitialAd = null;
   }

   @Override
   public void onAdLoaded(InterstitialAd ad) {
      this.activity.interstitialAd = ad;
   }
}
