package app.viewmodels;

import java.util.concurrent.atomic.AtomicInteger;

import n.o.r_2;

import q.p.c.h_2;

// Skips values until the sequence has moved past its value at registration,
// then forwards everything to the wrapped observer.
public final class SequencedObserver<T> implements r_2<T> {
   public AtomicInteger currentSeq;
   public r_2<? super T> guard;
   public final r_2<? super T> observer;
   public final int expectedSeq;

   public SequencedObserver(AtomicInteger currentSeq, r_2<? super T> observer) {
      h_2.e(currentSeq, "currentSeq");
      h_2.e(observer, "observer");
      this.currentSeq = currentSeq;
      this.observer = observer;
      // The sequence is captured at registration. Values delivered before it moves on are dropped.
      this.expectedSeq = currentSeq.get();
      this.guard = new r_2<T>() {
         @Override
         public final void a(T value) {
            // Any change counts, not just an increase.
            if (SequencedObserver.this.currentSeq.get() != SequencedObserver.this.expectedSeq) {
               r_2<? super T> target = SequencedObserver.this.observer;
               // After the first pass the guard becomes the observer itself. Later values skip the
               // check, even if the sequence returns to its old value.
               SequencedObserver.this.guard = target;
               target.a(value);
            }

         }
      };
   }

   @Override
   public void a(T value) {
      this.guard.a(value);
   }
}
