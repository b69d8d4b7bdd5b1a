/*
 * Forwards each network-availability value from a LiveData, null included, to
 * MainActivity.setNetworkAvailable.
 */
package app.ads;

import androidx.lifecycle.Observer;

import com.android.freevpn.activities.MainActivity;

public final class BooleanObserver implements Observer<Boolean> {

   public final MainActivity activity;

   public BooleanObserver(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onChanged(Boolean value) {
      activity.setNetworkAvailable(value);
   }
}
