package app.callbacks.ui;

public interface LogListener {
   /**
    * Starts a connection to the gateway. disconnect ends it and carries no data.
    */
   void connect(String gatewayIp);

   void disconnect();
}
