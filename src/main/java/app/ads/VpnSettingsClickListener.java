/*
 * Dialog button handler that closes the dialog if one is present, then opens the system VPN
 * settings screen for a result with request code 0.
 */
package app.ads;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.android.freevpn.activities.NetworkProtectionActivity;

public final class VpnSettingsClickListener implements DialogInterface.OnClickListener {

   public final NetworkProtectionActivity activity;

   public VpnSettingsClickListener(NetworkProtectionActivity activity){
      this.activity = activity;
   }
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if (dialog != null) {
         dialog.dismiss();
      }

      Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
      activity.startActivityForResult(intent, 0);
   }
}
