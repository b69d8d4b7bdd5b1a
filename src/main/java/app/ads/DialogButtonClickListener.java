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
 * NullPointerException. target must be a VpnConnectionActivity.
 */
public final class DialogButtonClickListener implements View.OnClickListener {
   public final int mode;
   public final Object target;

   public DialogButtonClickListener(int mode, Object target) {
      this.mode = mode;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      if (mode != 0) {
         if (mode != 1) {
            throw null;
         }

         AppCompatDialog dialog = ((VpnConnectionActivity)this.target).disconnectDialog;
         if (dialog != null) {
            dialog.dismiss();
         }
      } else {
         InterstitialAd ad = ((VpnConnectionActivity)this.target).interstitialAd;
         if (ad != null) {
            ad.show((VpnConnectionActivity)this.target);
         }

         if (((VpnConnectionActivity)this.target).viewModel != null) {
            // DISCONNECTING is published before the service is stopped, matching the order used
            // when connecting.
            VpnViewModel.connectionState.postValue(ConnectionState.DISCONNECTING);
            VpnManagerService.stopVpn(MyApplication.getInstance());
         }

         AppCompatDialog dialog = ((VpnConnectionActivity)this.target).disconnectDialog;
         if (dialog != null) {
            dialog.dismiss();
         }
      }

   }
}
