/*
 * Forwards each start, ignoring the incoming intent, to VpnManagerService as START_VPN_SERVICE
 * with the saved server host and protocol enum name. A plain start refused on Android O or later
 * is retried as a foreground start flagged fromBackground; below O it is dropped.
 */
package com.android.freevpn.services;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import app.settings.AppSettings;

import com.android.freevpn.MyApplication;

public final class ProxyService extends VpnService {
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Context context = MyApplication.getInstance();
    Intent vpnIntent = new Intent(context, VpnManagerService.class);
    vpnIntent.setAction("START_VPN_SERVICE");
    vpnIntent.putExtra("EXTRA_GATEWAY_IP", AppSettings.getServerHost()).putExtra("EXTRA_PROTOCOL_TYPE", AppSettings.getProtocol().name());
    try {
      context.startService(vpnIntent);
    } catch (IllegalStateException e) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vpnIntent.putExtra("fromBackground", true);
        context.startForegroundService(vpnIntent);
      }
    }
    // The system is not asked to restart this service if it is killed.
    return START_NOT_STICKY;
  }
}
