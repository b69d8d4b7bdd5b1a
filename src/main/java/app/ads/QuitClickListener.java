/*
 * Quit button handler that stops the VPN if it is connected, then finishes the host activity and
 * closes the dialog.
 */
package app.ads;

import android.content.DialogInterface;

import com.android.freevpn.MyApplication;
import com.android.freevpn.services.VpnManagerService;

public final class QuitClickListener implements DialogInterface.OnClickListener {
   public final BaseActivity activity;

   public QuitClickListener(BaseActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      BaseActivity host = this.activity;
      if (MyApplication.vpnConnected) {
         VpnManagerService.stopVpn(host);
      }

      // Set before finish() so that the host's destroy handling sees it.
      host.killOnDestroy = true;
      host.finish();
      dialog.dismiss();
   }
}
