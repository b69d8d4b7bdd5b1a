/*
 * Handles the confirm button of a per-app profile dialog. It applies the profile's blacklist
 * choice, together with the dialog's apply-to-all checkbox, to both the full and the filtered app
 * lists. It then re-sorts, refreshes the adapter and closes the dialog.
 */
package app.ads;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.perapp.adapters.AppListAdapter;
import app.model.NavItem;

import com.android.freevpn.MyApplication;
import com.android.freevpn.activities.ConnectionPerAppActivity;

import garuda.android.vpn.R;

import java.util.ArrayList;

public final class ApplyToAllClickListener implements View.OnClickListener {

   public final ConnectionPerAppActivity activity;
   public final AlertDialog dialog;

   public final View view;
   public final NavItem profile;

   public ApplyToAllClickListener(ConnectionPerAppActivity activity, AlertDialog dialog, NavItem profile, View view) {
      this.activity = activity;
      this.dialog = dialog;
      this.profile = profile;
      this.view = view;
   }

   @Override
   public final void onClick(View clicked) {
      // Cleared before dismiss() below, so the dialog's dismiss listener does not run for this
      // confirmed change.
      dialog.setOnDismissListener(null);
      CheckBox applyToAll = (CheckBox)view.findViewById(R.id.apply_to_all);
      ConnectionPerAppActivity.updateBlackListSelection(activity, profile, activity.allApps, applyToAll.isChecked());
      // Both lists are updated so that the visible filtered list agrees with the full one.
      ConnectionPerAppActivity.updateBlackListSelection(activity, profile, activity.filteredApps, applyToAll.isChecked());
      this.activity.sortApps();
      AppListAdapter adapter = this.activity.adapter;
      if (adapter != null) {
         // The adapter gets a new list, so later changes to filteredApps do not reach it until
         // setApps is called again.
         adapter.setApps(new ArrayList<>(this.activity.filteredApps));
      }

      this.dialog.dismiss();
      if (MyApplication.vpnConnected) {
         // The change applies only to the next connection.
         Toast.makeText(this.activity, R.string.Settings_ChangeRequiresReconnect, Toast.LENGTH_LONG).show();
      }
   }
}
