package app.callbacks.ui;

public interface LogListener {
   /**
    * Each call passes a single message. onClear carries no data.
    */
   void onLog(String message);

   void onClear();
}
