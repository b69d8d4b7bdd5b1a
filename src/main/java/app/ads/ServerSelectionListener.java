/*
 * Spinner listener that takes the chosen server from the main screen's adapter, makes it the
 * current server in AppSettings and saves it as JSON under the SERVER preference.
 */
package app.ads;

import android.view.View;
import android.widget.AdapterView;

import app.settings.AppSettings;
import app.perapp.adapters.ServerListAdapter;
import app.model.VpnServer;
import app.prefs.PrefsStore;

import com.android.freevpn.activities.MainActivity;

public final class ServerSelectionListener implements AdapterView.OnItemSelectedListener {

   public final MainActivity activity;

   public ServerSelectionListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      ServerListAdapter adapter = activity.serverAdapter;
      VpnServer server;
      if (adapter != null) {
         // The position indexes the adapter's servers array directly, so that array must be in the
         // same order as the spinner items.
         server = adapter.servers[position];
      } else {
         server = null;
      }

      // A missing adapter or a null entry only prints a message, and the previous server stays
      // selected.
      if (server != null) {
         AppSettings.server = server;
         PrefsStore.putString("SERVER", AppSettings.gson.toJson(server, VpnServer.class));
      } else {
         System.out.print("selected server is empty");
      }

   }
}
