/*
 * Static LiveData of network availability, empty until the connection check posts to it, plus one
 * shared instance.
 */
package app.viewmodels;

import androidx.lifecycle.MutableLiveData;

public final class ConnectionViewModel extends BaseViewModel {
   public static final ConnectionViewModel instance = new ConnectionViewModel();
   public static MutableLiveData<Boolean> connected;

   static {
      MutableLiveData<Boolean> liveData = new MutableLiveData<>();
      connected = liveData;
   }
}
