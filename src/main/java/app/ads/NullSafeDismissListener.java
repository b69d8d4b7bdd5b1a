/*
 * Shared stateless dialog button handler that dismisses the dialog it is given and ignores a null
 * dialog.
 */
package app.ads;

import android.content.DialogInterface;

public final class NullSafeDismissListener implements DialogInterface.OnClickListener {
   public static final NullSafeDismissListener INSTANCE = new NullSafeDismissListener();

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if (dialog != null) {
         dialog.dismiss();
      }

   }
}
