/*
 * Calls pass through guard, which starts as a checking observer and replaces itself with the
 * wrapped observer on the first change it forwards.
 */
package app.viewmodels;

import java.util.concurrent.atomic.AtomicInteger;

import androidx.lifecycle.Observer;

// Skips values until the sequence has moved past its value at registration,
// then forwards everything to the wrapped observer.
public final class SequencedObserver<T> implements Observer<T> {
   public AtomicInteger currentSeq;
   public Observer<? super T> guard;
   public final Observer<? super T> observer;
   public final int expectedSeq;

   public SequencedObserver(AtomicInteger currentSeq, Observer<? super T> observer) {
      this.currentSeq = currentSeq;
      this.observer = observer;
      // Snapshot of the counter; e.g. 3 here drops values until something moves it off 3.
      this.expectedSeq = currentSeq.get();
      this.guard = new Observer<T>() {
         @Override
         public final void onChanged(T value) {
            if (SequencedObserver.this.currentSeq.get() != SequencedObserver.this.expectedSeq) {
               Observer<? super T> target = SequencedObserver.this.observer;
               // After the swap no further checks run, so later values pass even if the counter
               // returns to 3.
               SequencedObserver.this.guard = target;
               target.onChanged(value);
            }

         }
      };
   }

   @Override
   public void onChanged(T value) {
      this.guard.onChanged(value);
   }
}
