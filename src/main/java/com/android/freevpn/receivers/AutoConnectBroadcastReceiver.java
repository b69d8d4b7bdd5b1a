/*
 * Reacts to network broadcasts by either re-running a connection check or restarting the VPN
 * manager service in auto-connect mode. A CONNECTIVITY_ACTION broadcast only launches
 * CheckConnectionCoroutine on the main dispatcher. Any other action passes through guards on the
 * VPN network type, the application reference and the active network. Only then does it send
 * AUTOCONNECT_VPN_SERVICE to VpnManagerService.
 */
package com.android.freevpn.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.viewmodels.CheckConnectionCoroutine;
import app.viewmodels.ConnectionViewModel;

import com.android.freevpn.MyApplication;
import com.android.freevpn.services.VpnManagerService;

import java.lang.ref.WeakReference;
import java.util.Objects;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

public final class AutoConnectBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    // Read before the action check but only used by the non-connectivity path below.
    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
      // Throws NullPointerException here, before anything is launched, if instance has not been
      // set.
      Objects.requireNonNull(ConnectionViewModel.instance);
      // Re-check the connection on the main dispatcher
      BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, new CheckConnectionCoroutine(null));
      return;
    }
    // An event about a VPN-type network is ignored while the manager service is not running.
    if (networkInfo != null && ConnectivityManager.TYPE_VPN == networkInfo.getType() && !VpnManagerService.isRunning) {
      return;
    }
    WeakReference<MyApplication> weakReference = MyApplication.instance;
    // Stops when the application reference is unset or already cleared, before getInstance is
    // called below.
    if ((weakReference != null ? weakReference.get() : null) == null) {
      return;
    }
    Object systemService = MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A service object of another type is treated as no connectivity manager, which leaves the
    // active network null.
    if (!(systemService instanceof ConnectivityManager)) {
      systemService = null;
    }
    ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
    NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

    // Taken together, this fires only when the active network is connected or connecting, the
    // manager service is running and vpnConnected is false.
    if (((activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) || MyApplication.vpnConnected) && VpnManagerService.isRunning && !MyApplication.vpnConnected) {
      Intent vpnIntent = VpnManagerService.buildIntent(context, "AUTOCONNECT_VPN_SERVICE");
      vpnIntent.putExtra("EXTRA_SHOULD_AUTOCONNECT", false);
      try {
        context.startService(vpnIntent);
      } catch (IllegalStateException e) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          vpnIntent.putExtra("fromBackground", true);
          context.startForegroundService(vpnIntent);
        }
      }
    }
  }
}
