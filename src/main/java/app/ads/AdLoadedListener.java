/*
 * Once the mobile ads SDK reports that initialization is complete, builds a standard banner,
 * attaches it to the main screen's ad container and requests an ad for it. It then starts the
 * interstitial load through MainActivity. The held activity serves both as the banner's context
 * and as the place where the container is looked up.
 */
package app.ads;

import android.widget.LinearLayout;

import com.android.freevpn.activities.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import garuda.android.vpn.R;

public final class AdLoadedListener implements OnInitializationCompleteListener {

   public final MainActivity activity;

   public AdLoadedListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onInitializationComplete(InitializationStatus p0) {
      AdView adView = new AdView(activity);
      AdSize adSize = AdSize.BANNER;
      adView.setAdSize(adSize);
      adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
      LinearLayout layout = (LinearLayout)activity.findViewById(R.id.adViewLayout);

      // Without the container the banner is never shown, but the ad request and the interstitial
      // load below still run.
      if (layout != null) {
         layout.addView(adView);
      }

      AdRequest request = new AdRequest.Builder().build();
      adView.loadAd(request);
      MainActivity.loadInterstitialAd(activity);
   }
}
