package app.ads;

import com.android.freevpn.activities.MainActivity;

/**
 * Failure leaves no interstitial. Success stores it and attaches the callback that reloads it
 * afterwards.
 */
public final class InterstitialLoadCallback extends h.b.b.d.a.a0.b {

   public final MainActivity activity;

   public InterstitialLoadCallback(MainActivity activity){
      this.activity = activity;
   }

   @Override
   public void a(h.b.b.d.a.m_2 adError) {
      activity.interstitialAd = null;
   }

   @Override
   public void b(Object loaded) {
      h.b.b.d.a.a0.a interstitialAd = (h.b.b.d.a.a0.a)loaded;
      activity.interstitialAd = interstitialAd;
      interstitialAd.c(new InterstitialDismissCallback(this));
   }
}
