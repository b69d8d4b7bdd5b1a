package app.ads;

import com.android.freevpn.activities.MainActivity;

/**
 * Forwards each value to setNetworkAvailable. A null Boolean is passed through unchanged.
 */
public final class BooleanObserver<T> implements n.o.r_2 {

   public final MainActivity activity;

   public BooleanObserver(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void a(Object value) {
      Boolean it = (Boolean)value;
      activity.setNetworkAvailable(it);
   }
}
