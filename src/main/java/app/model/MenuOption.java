/*
 * Fixed menu entries, each tying a numeric id to a title string resource and an icon drawable
 * resource.
 */
package app.model;

import garuda.android.vpn.R;

public enum MenuOption {
   REVIEW_US(0, R.string.ReviewUs, R.drawable.cloud),
   TELL_FRIEND(1, R.string.TellFriend, R.drawable.share),
   SETTINGS(2, R.string.Common_Settings, R.drawable.settings),
   KILL_SWITCH(3, R.string.UI_settingsForm_BindInternetToVPN, R.drawable.lock),
   SPLIT_TUNNEL(4, R.string.AppsUsingVPN, R.drawable.filter),
   FAQ(5, R.string.SettingsPage_FAQ, R.drawable.question);

   public final int iconRes;
   public final int id;
   public final int titleRes;

   /**
    * id is set explicitly and runs 0 to 5 in declaration order, so here it equals ordinal().
    */
   private MenuOption(int id, int titleRes, int iconRes) {
      this.id = id;
      this.titleRes = titleRes;
      this.iconRes = iconRes;
   }
}
