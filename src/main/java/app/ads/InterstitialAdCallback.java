package app.ads;

import com.android.freevpn.activities.WidgetVpnConnectActivity;

import q.p.c.h_2;

/**
 * Bridges interstitial ad load results into the activity's interstitialAd field. Both outcomes
 * overwrite that field.
 */
public final class InterstitialAdCallback extends h.b.b.d.a.a0.b {
   public final WidgetVpnConnectActivity activity;

   public InterstitialAdCallback(WidgetVpnConnectActivity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public void a(h.b.b.d.a.m_2 adError) {
      h_2.e(adError, "adError");
      this.activity.interstitialAd = null;
   }

   @Override
   public void b(Object loaded) {
      // The loaded object must be of this ad type, or the cast throws ClassCastException.
      h.b.b.d.a.a0.a ad = (h.b.b.d.a.a0.a) loaded;
      h_2.e(ad, "interstitialAd");
      this.activity.interstitialAd = ad;
   }
}
