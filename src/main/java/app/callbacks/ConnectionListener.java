package app.callbacks;

public interface ConnectionListener {
   void onConnected2();

   void onDisconnected2();

   void onReconnecting();

   /**
    * Receives status text on each change, separate from the lifecycle callbacks.
    */
   void onStatusChanged(String status);
}
