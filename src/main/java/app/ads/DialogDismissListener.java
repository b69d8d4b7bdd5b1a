/*
 * When the error dialog closes, clears the host's alertDialog so that showErrorDialog can open a
 * new one, then calls the host's onErrorDialogDismissed hook.
 */
package app.ads;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
   public final VpnConnectionActivity host;

   public DialogDismissListener(VpnConnectionActivity host) {
      this.host = host;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      this.host.alertDialog = null;
      this.host.onErrorDialogDismissed();
   }
}
