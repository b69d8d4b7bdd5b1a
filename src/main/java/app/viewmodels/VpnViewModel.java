/*
 * Shares connection state and status text through static event streams and starts the VPN
 * permission flow for an activity. prepareVpn either shows an error dialog, calls back RESULT_OK
 * directly, or opens the system consent screen; any other exception from prepare ends it silently.
 */
package app.viewmodels;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.android.freevpn.MyApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import garuda.android.vpn.R;

import androidx.lifecycle.ViewModel;

import app.ads.BaseActivity;
import app.ads.VpnConnectionActivity;
import app.model.ConnectionState;

public final class VpnViewModel extends ViewModel {
   /**
    * Static streams are shared by every screen.
    */
   public static SingleLiveEvent<ConnectionState> connectionState = new SingleLiveEvent<>();
   public static SingleLiveEvent<String> statusMessage = new SingleLiveEvent<>();

   // Asks for VPN permission; 1010 is the request code handed back to the activity.
   public final void prepareVpn(VpnConnectionActivity activity) {
      Intent intent;
      try {
         intent = VpnService.prepare(activity);
      } catch (Exception exception) {
         // IllegalStateException and NullPointerException get distinct messages; any other
         // exception returns with no dialog.
         if (exception instanceof IllegalStateException) {
            String message = activity.getString(R.string.Message_VPNNotSupportedLockdown);
            activity.showErrorDialog(message, false);
         } else if (exception instanceof NullPointerException) {
            String message = activity.getString(R.string.Message_VPNNotSupported);
            activity.showErrorDialog(message, false);
         }

         return;
      }

      if (intent == null) {
         // Permission is already held, so the activity receives RESULT_OK as if consent had just
         // been given.
         activity.onActivityResult(1010, Activity.RESULT_OK, activity.getIntent());
         return;
      }

      try {
         // The user's answer arrives in the activity's onActivityResult with request code 1010.
         activity.startActivityForResult(intent, 1010);
      } catch (ActivityNotFoundException exception) {
         // No activity can handle the consent intent: the case is logged to analytics, then the
         // user sees the not-supported message.
         Bundle bundle = new Bundle();
         bundle.putString("LEVEL", "ERROR");
         bundle.putString("MESSAGE", "VPN not supported");
         FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("log_event", bundle);
         String message = activity.getString(R.string.Message_VPNNotSupported);
         activity.showErrorDialog(message);
      }
   }
}
