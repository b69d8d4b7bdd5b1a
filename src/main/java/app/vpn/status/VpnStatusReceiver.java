package app.vpn.status;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import o.a.a.c.d;
import o.a.a.c.u_2;

import q.p.c.h_2;

public final class VpnStatusReceiver extends ResultReceiver {
   public u_2.d statusListener;
   public u_2.a trafficListener;

   public VpnStatusReceiver(Handler handler) {
      super(handler);
      h_2.e(handler, "handler");
   }

   // 100 carries a state update, 200 a traffic update.
   @Override
   public void onReceiveResult(int resultCode, Bundle resultData) {
      // Each block is skipped silently when its listener is unset or the bundle is null.
      if (resultCode == 100 && this.statusListener != null && resultData != null) {
         String state = resultData.getString("state");
         String logMessage = resultData.getString("logmessage");
         // Missing int keys read as 0.
         int localizedResId = resultData.getInt("localizedResId");
         // connectionStatus indexes d.values() by ordinal. A missing key picks the first value; an
         // out-of-range one throws ArrayIndexOutOfBoundsException.
         d status = d.values()[resultData.getInt("connectionStatus")];
         u_2.d listener = this.statusListener;
         if (listener != null) {
            listener.g0(state, logMessage, localizedResId, status);
         }
      }

      if (resultCode == 200 && this.trafficListener != null && resultData != null) {
         // Missing long keys read as 0, so an empty bundle reports zero traffic.
         long bytesIn = resultData.getLong("bytesIn");
         long bytesOut = resultData.getLong("bytesOut");
         long byteDiffIn = resultData.getLong("byteDiffIn");
         long byteDiffOut = resultData.getLong("byteDiffOut");
         u_2.a listener = this.trafficListener;
         if (listener != null) {
            listener.F(bytesIn, bytesOut, byteDiffIn, byteDiffOut);
         }
      }

   }
}
