/*
 * Extends the OpenVPN service to forward its state and traffic updates to a client ResultReceiver,
 * with code 100 for state and 200 for traffic. The receiver comes from the start intent's
 * STATUS_RECEIVER extra or from a SEND_RECEIVER broadcast or command. Either SEND_RECEIVER path
 * replays the latest kept bundles at once. A DISCONNECT_OPENVPN_SERVICE broadcast stops the
 * tunnel. Each start also restarts the log writer thread, adds IPv6 routes and may enter the
 * foreground. The base class's notifications are suppressed.
 */
package com.android.freevpn.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import app.vpn.VpnNotifications;

import com.android.freevpn.MyApplication;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogFileHandler;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import garuda.android.vpn.R;

import java.io.File;

public final class ExtendedOpenVPNService extends OpenVPNService {
  /**
   * Activity opened from the graph pending intent; it is only read in this class.
   */
  public static Class<?> mainActivityClass;
  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  public final StatusReceiver statusReceiver = new StatusReceiver();
  /**
   * While null, state and traffic updates are not forwarded.
   */
  public ResultReceiver resultReceiver;
  /**
   * Latest state and traffic updates, replaced on each call and null until the first one; kept so
   * a newly attached receiver can be sent them.
   */
  public Bundle stateBundle;
  public Bundle trafficBundle;
  private class StatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // DISCONNECT goes straight to stopVpnService. SEND_RECEIVER returns from inside the try, so
      // only an exception there reaches the stop below. Other actions are ignored.
      if (!"DISCONNECT_OPENVPN_SERVICE".equals(intent.getAction())) {
        if (!"SEND_RECEIVER".equals(intent.getAction())) {
          return;
        }

        try {
          Parcelable parcelableExtra = intent.getParcelableExtra("STATUS_RECEIVER");
          // An extra of another type clears the receiver to null.
          if (!(parcelableExtra instanceof ResultReceiver)) {
            parcelableExtra = null;
          }

          ExtendedOpenVPNService.this.resultReceiver = (ResultReceiver)parcelableExtra;
          if (ExtendedOpenVPNService.this.resultReceiver != null) {
            ResultReceiver receiver = ExtendedOpenVPNService.this.resultReceiver;
            if (receiver != null) {
              // Before the first updateState the bundle sent here is null.
              receiver.send(100, ExtendedOpenVPNService.this.stateBundle);
            }
          }

          if (ExtendedOpenVPNService.this.resultReceiver != null) {
            ResultReceiver receiver = ExtendedOpenVPNService.this.resultReceiver;
            if (receiver != null) {
              receiver.send(200, ExtendedOpenVPNService.this.trafficBundle);
            }
          }

          return;
        } catch (Exception ignored) {

        }
      }
      stopVpnService();
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // A SEND_RECEIVER start only attaches the receiver and replays updates, then asks the
      // service to stop and returns without running the base start logic.
      if ("SEND_RECEIVER".equals(intent.getAction())) {
        statusReceiver.onReceive(MyApplication.getInstance(), intent);
        stopSelf();
        return START_NOT_STICKY;
      }
      // Replaced on every start; an intent without the extra leaves it null.
      this.resultReceiver = intent.getParcelableExtra("STATUS_RECEIVER");
      String logDir = intent.getStringExtra("OPENVPN_LOG_DIR");
      if (logDir == null) {
        logDir = "";
      }

      File logDirFile = new File(logDir);
      Context baseContext = this.getBaseContext();
      // Start the log writer thread and pass it the context and the log directory; an earlier
      // start's thread ends after its pending messages.
      if (VpnStatus.mHandlerThread != null) {
        VpnStatus.mHandlerThread.quitSafely();
      }
      VpnStatus.mHandlerThread = new HandlerThread("LogFileWriter", 1);
      VpnStatus.mHandlerThread.start();
      VpnStatus.mLogFileHandler = new LogFileHandler(VpnStatus.mHandlerThread.getLooper());
      // Both messages go to the one looper and are handled in send order, so SET_CONTEXT is
      // processed before LOG_INIT.
      Message contextMessage = VpnStatus.mLogFileHandler.obtainMessage(LogFileHandler.SET_CONTEXT, baseContext);
      VpnStatus.mLogFileHandler.sendMessage(contextMessage);
      Message logDirMessage = VpnStatus.mLogFileHandler.obtainMessage(LogFileHandler.LOG_INIT, logDirFile);
      VpnStatus.mLogFileHandler.sendMessage(logDirMessage);
      // The two /1 routes cover all of IPv6: ::/1 holds addresses whose top bit is 0 and 8000::/1
      // those whose top bit is 1.
      this.addRoutev6("::/1", "vpnservice-tun");
      this.addRoutev6("8000::/1", "vpnservice-tun");
      // A service started with startForegroundService must call startForeground soon after; the
      // callers set fromBackground only on that path.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent.getBooleanExtra("fromBackground", false)) {
        this.startForeground(1, VpnNotifications.instance.buildServiceNotification(this));
      }
    }

    // Runs for every start that is not SEND_RECEIVER, including a null intent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void updateByteCount(long bytesIn, long bytesOut, long byteDiffIn, long byteDiffOut) {
    // A new bundle per update, so a bundle already sent is not changed later.
    trafficBundle = new Bundle();
    if (trafficBundle != null) {
      trafficBundle.putLong("bytesIn", bytesIn);
    }
    if (trafficBundle != null) {
      trafficBundle.putLong("bytesOut", bytesOut);
    }
    if (trafficBundle != null) {
      trafficBundle.putLong("byteDiffIn", byteDiffIn);
    }
    if (trafficBundle != null) {
      trafficBundle.putLong("byteDiffOut", byteDiffOut);
    }
    ResultReceiver resultReceiver = this.resultReceiver;
    if (resultReceiver != null) {
      resultReceiver.send(200, trafficBundle);
    }
    // The receiver is sent the update before the base class handles it.
    super.updateByteCount(bytesIn, bytesOut, byteDiffIn, byteDiffOut);
  }

  // Suppresses the notifications of the base service.
  @Override
  public void showNotification(String msg, String detail, String channel, long diffUsecs, ConnectionStatus status) {
  }

  /**
   * Stops the tunnel and removes the foreground notification. A RemoteException is logged to
   * VpnStatus and any other exception is swallowed.
   */
  public final void stopVpnService() {
    try {
      stopVPN(false);
      stopForeground(true);
    } catch (RemoteException e) {
      VpnStatus.logException(e);
    } catch (Exception e) {
      e.getLocalizedMessage();
    }
  }

  @Override
  public void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level) {
    stateBundle = new Bundle();
    if (stateBundle != null) {
      stateBundle.putString("state", state);
    }
    if (stateBundle != null) {
      stateBundle.putString("logmessage", logMessage);
    }
    if (stateBundle != null) {
      stateBundle.putInt("localizedResId", localizedResId);
    }
    if (stateBundle != null) {
      // Sent as the enum ordinal, so a reader must decode it with the same ConnectionStatus order.
      stateBundle.putInt("connectionStatus", level.ordinal());
    }
    ResultReceiver resultReceiver = this.resultReceiver;
    if (resultReceiver != null) {
      resultReceiver.send(100, stateBundle);
    }
    super.updateState(state, logMessage, localizedResId, level);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    IntentFilter filter = new IntentFilter();
    filter.addAction("DISCONNECT_OPENVPN_SERVICE");
    filter.addAction("SEND_RECEIVER");

    try {
      // From Android 13 a runtime receiver must declare whether it is exported;
      // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(statusReceiver, filter);
      }
    } catch (Exception e) {
      String message = e.getMessage();
      Log.e("Register error", message == null ? "" : message);
    }
  }

  @Override
  public void onDestroy() {
    try {
      this.unregisterReceiver(statusReceiver);
    } catch (Exception e) {
      String message = e.getMessage();
      Log.e("Unregister error", message == null ? "" : message);
    }

    // Sends a final not-connected state to the client receiver before the base class tears down.
    this.updateState("NOPROCESS", "No process running.", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
    super.onDestroy();
  }

  @Override
  public PendingIntent getGraphPendingIntent() {
    Intent intent = new Intent(this.getBaseContext(), mainActivityClass);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Request code 0 and FLAG_IMMUTABLE, so the receiver of the pending intent cannot change it.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    return pendingIntent;
  }
}
