package app.viewmodels;

import n.o.q_2;

public final class ConnectionViewModel extends BaseViewModel {
   /**
    * Always null.
    */
   public static final ConnectionViewModel nullInstance = null;
   public static final ConnectionViewModel instance = new ConnectionViewModel();
   /**
    * Created once in the static block and shared by every reader.
    */
   public static q_2<Boolean> connected;

   static {
      q_2<Boolean> liveData = new q_2<>();
      connected = liveData;
   }
}
