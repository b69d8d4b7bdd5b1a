package app.ads;

import androidx.lifecycle.Observer;

import com.android.freevpn.activities.MainActivity;

/**
 * Forwards each value to setNetworkAvailable. A null Boolean is passed through unchanged.
 */
public final class BooleanObserver<T> implements Observer<T> {

   public final MainActivity activity;

   public BooleanObserver(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onChanged(Object value) {
      Boolean it = (Boolean)value;
      activity.setNetworkAvailable(it);
   }
}
