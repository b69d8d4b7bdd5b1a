/*
 * OK-button handler of the connection error dialog that marks the current error id as dismissed,
 * both in memory and in preferences.
 */
package app.ads;

import android.content.DialogInterface;

import app.prefs.PrefsStore;

public final class ConnectionDismissListener implements DialogInterface.OnClickListener {
   public final VpnConnectionActivity host;

   public ConnectionDismissListener(VpnConnectionActivity host) {
      this.host = host;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      VpnConnectionActivity activity = this.host;
      // Matching ids make showErrorDialog skip this error. For example, dismissing error 5 stores
      // 5, and only error 6 shows again.
      activity.dismissedConnectionId = activity.errorConnectionId;
      PrefsStore.putLong("dismissed_connection_id", host.dismissedConnectionId);
      dialog.dismiss();
   }
}
