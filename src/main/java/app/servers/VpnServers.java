/*
 * Fixed server list built once when the class loads; the first entry, id -1, is a global choice
 * labelled with a localized string, so MyApplication must already exist by then.
 */
package app.servers;

import com.android.freevpn.MyApplication;

import garuda.android.vpn.R;

import app.model.VpnServer;

public final class VpnServers {
   public static final VpnServer[] servers;

   static {
      String bestLocation = MyApplication.getInstance().getString(R.string.BestLocation);
      servers = new VpnServer[]{new VpnServer(-1, "de.vpnhost.example", "global", bestLocation), new VpnServer(1, "de.vpnhost.example", "de", "Germany"), new VpnServer(2, "ch.vpnhost.example", "ch", "Switzerland")};
   }
}
