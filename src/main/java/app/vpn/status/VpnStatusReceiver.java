/*
 * Receives VPN status bundles through ResultReceiver and hands them to one of two listeners,
 * chosen by result code; the Handler given to the constructor decides which thread runs the
 * listeners. Either listener may be null, which drops that kind of update.
 */
package app.vpn.status;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public final class VpnStatusReceiver extends ResultReceiver {
   public VpnStatus.StateListener statusListener;
   public VpnStatus.ByteCountListener trafficListener;

   public VpnStatusReceiver(Handler handler) {
      super(handler);
   }

   // 100 carries a state update, 200 a traffic update.
   @Override
   public void onReceiveResult(int resultCode, Bundle resultData) {
      // A null bundle is ignored; missing string keys give null and a missing localizedResId gives
      // 0.
      if (resultCode == 100 && this.statusListener != null && resultData != null) {
         String state = resultData.getString("state");
         String logMessage = resultData.getString("logmessage");
         int localizedResId = resultData.getInt("localizedResId");
         // connectionStatus indexes ConnectionStatus.values() by ordinal. A missing key picks the
         // first value; an out-of-range one throws ArrayIndexOutOfBoundsException.
         ConnectionStatus status = ConnectionStatus.values()[resultData.getInt("connectionStatus")];
         VpnStatus.StateListener listener = this.statusListener;
         // The field is read once into a local so the null check and the call see the same
         // listener.
         if (listener != null) {
            listener.updateState(state, logMessage, localizedResId, status);
         }
      }

      if (resultCode == 200 && this.trafficListener != null && resultData != null) {
         // Absent counts read as 0; totals and per-interval differences pass through unchanged.
         long bytesIn = resultData.getLong("bytesIn");
         long bytesOut = resultData.getLong("bytesOut");
         long byteDiffIn = resultData.getLong("byteDiffIn");
         long byteDiffOut = resultData.getLong("byteDiffOut");
         VpnStatus.ByteCountListener listener = this.trafficListener;
         if (listener != null) {
            listener.updateByteCount(bytesIn, bytesOut, byteDiffIn, byteDiffOut);
         }
      }

   }
}
