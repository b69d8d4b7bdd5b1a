package app.callbacks;

public interface ConnectionListener {
   void onConnecting();

   void onDisconnected();

   void onConnected();

   /**
    * Receives the status text of a failed authentication, separate from the lifecycle callbacks.
    */
   void onStatusChanged(String status);
}
