/*
 * Shared stateless dialog button handler that dismisses the dialog it is given and does nothing
 * when that dialog is null.
 */
package app.ads;

import android.content.DialogInterface;

public final class CloseDialogListener implements DialogInterface.OnClickListener {
   public static final CloseDialogListener INSTANCE = new CloseDialogListener();

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if (dialog != null) {
         dialog.dismiss();
      }

   }
}
