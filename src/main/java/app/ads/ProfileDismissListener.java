/*
 * On dialog dismiss, resets the profile's selected flag from the stored blacklist, so the flag is
 * true exactly when the profile's subtitle is absent from that list.
 */
package app.ads;

import android.content.DialogInterface;

import app.settings.AppSettings;
import app.model.NavItem;

public final class ProfileDismissListener implements DialogInterface.OnDismissListener {
   public final NavItem profile;

   public ProfileDismissListener(NavItem profile) {
      this.profile = profile;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      this.profile.selected = !AppSettings.getBlackList().contains(this.profile.subtitle);
   }
}
