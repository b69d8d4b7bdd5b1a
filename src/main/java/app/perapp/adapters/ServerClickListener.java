/*
 * Click handler for an app row that passes its NavItem to the owning view holder's current
 * listener.
 */
package app.perapp.adapters;

import android.view.View;

import app.model.NavItem;

public final class ServerClickListener implements View.OnClickListener {
   public final NavItem item;
   public final AppListAdapter.AppViewHolder owner;

   public ServerClickListener(AppListAdapter.AppViewHolder owner, NavItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onClick(View view) {
      AppListAdapter.AppClickListener listener = this.owner.getListener();
      // Fetched per click, so a listener attached after construction still gets it; null drops the
      // click.
      if (listener != null) {
         listener.onAppSelected(this.item);
      }

   }
}
