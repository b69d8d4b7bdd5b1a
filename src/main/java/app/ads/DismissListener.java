/*
 * Shared stateless dialog button handler that dismisses the dialog it is given; unlike the
 * null-checking variants, it expects a non-null dialog.
 */
package app.ads;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
   public static final DismissListener INSTANCE = new DismissListener();

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
