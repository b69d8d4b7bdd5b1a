/*
 * Click handler for the two buttons of the disconnect dialog built in VpnConnectionActivity. The
 * mode chooses between disconnecting and cancelling, and both paths close the shared disconnect
 * dialog.
 */
package app.ads;

import android.view.View;

import app.viewmodels.VpnViewModel;
import app.model.ConnectionState;

import com.android.freevpn.MyApplication;
import com.android.freevpn.services.VpnManagerService;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Mode 0 disconnects and mode 1 only closes the dialog. Any other mode throws a
 * NullPointerException.
 */
public final class DialogButtonClickListener implements View.OnClickListener {
   public final int mode;
   public final VpnConnectionActivity activity;

   public DialogButtonClickListener(int mode, VpnConnectionActivity activity) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      if (mode != 0) {
         if (mode != 1) {
            throw null;
         }

         AppCompatDialog dialog = this.activity.disconnectDialog;
         if (dialog != null) {
            dialog.dismiss();
         }
      } else {
         // The interstitial is shown only if one has already loaded; otherwise disconnecting goes
         // on without an ad.
         InterstitialAd ad = this.activity.interstitialAd;
         if (ad != null) {
            ad.show(this.activity);
         }

         // Posts DISCONNECTING for the activity's state observer and stops the VPN service; both
         // steps are skipped while viewModel is unset.
         if (this.activity.viewModel != null) {
            VpnViewModel.connectionState.postValue(ConnectionState.DISCONNECTING);
            VpnManagerService.stopVpn(MyApplication.getInstance());
         }

         // Dismissing fires the activity's dismiss listener, which builds a fresh dialog for the
         // next use.
         AppCompatDialog dialog = this.activity.disconnectDialog;
         if (dialog != null) {
            dialog.dismiss();
         }
      }

   }
}
