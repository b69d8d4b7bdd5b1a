/*
 * Every observer is registered wrapped in a SequencedObserver that holds this same sequence
 * counter, and every setValue bumps the counter first, so the wrapper can compare counts.
 */
package app.viewmodels;

import java.util.concurrent.atomic.AtomicInteger;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

// A LiveData whose observers only get values set after they registered.
public final class SingleLiveEvent<T> extends MutableLiveData<T> {
   /**
    * Advances with every new value; postValue ends in setValue on the main thread.
    */
   public final AtomicInteger sequence = new AtomicInteger();

   @Override
   public void observe(LifecycleOwner owner, Observer<? super T> observer) {
      super.observe(owner, new SequencedObserver<T>(this.sequence, observer));
   }

   @Override
   public void setValue(T value) {
      // Bumped before the value is stored, so the count is already new while observers are being
      // notified.
      this.sequence.incrementAndGet();
      super.setValue(value);
   }
}
