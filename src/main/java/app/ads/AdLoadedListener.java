package app.ads;

import android.widget.LinearLayout;

import com.android.freevpn.activities.MainActivity;

import garuda.android.vpn.R;

/**
 * Each call adds a new ad view. The ad request is made even when adViewLayout is missing, and
 * interstitial loading always starts afterwards.
 */
public final class AdLoadedListener implements h.b.b.d.a.y.c {

   public final MainActivity activity;

   public AdLoadedListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void a(h.b.b.d.a.y.b p0) {
      h.b.b.d.a.k adView = new h.b.b.d.a.i(activity);
      h.b.b.d.a.g adSize = h.b.b.d.a.g.n;
      adView.setAdSize(adSize);
      adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
      LinearLayout layout = (LinearLayout)activity.getCachedView(R.id.adViewLayout);

      if (layout != null) {
         layout.addView(adView);
      }

      h.b.b.d.a.f request = new h.b.b.d.a.f(new h.b.b.d.a.f.a());
      adView.a(request);
      MainActivity.loadInterstitialAd(activity);
   }
}
