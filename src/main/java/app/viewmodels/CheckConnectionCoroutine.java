/*
 * Coroutine body that samples the active network once and posts true or false to
 * ConnectionViewModel.connected. Launching goes through create, which copies the scope onto a
 * fresh instance, then invokeSuspend; invoke runs the same check directly. No suspension points
 * exist, so each run finishes in one step.
 */
package app.viewmodels;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.freevpn.MyApplication;

import kotlinx.coroutines.CoroutineScope;

import androidx.lifecycle.MutableLiveData;

import kotlin.ResultKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@kotlin.coroutines.jvm.internal.DebugMetadata(
   c = "com.android.freevpn.viewmodels.ConnectionViewModel$checkConnection$1",
   f = "ConnectionViewModel.kt",
   l = {},
   m = "invokeSuspend"
)
public final class CheckConnectionCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<CoroutineScope, kotlin.coroutines.Continuation<? super Unit>, Object> {
   public CoroutineScope scope;

   // Arity 2 matches the scope and continuation arguments of Function2.
   public CheckConnectionCoroutine(kotlin.coroutines.Continuation completion) {
      super(2, completion);
   }

   @Override
   public final kotlin.coroutines.Continuation<Unit> create(Object scope, kotlin.coroutines.Continuation<?> completion) {
      // A new instance per launch keeps the scope field from being shared between runs.
      CheckConnectionCoroutine coroutine = new CheckConnectionCoroutine(completion);
      coroutine.scope = (CoroutineScope)scope;
      return (kotlin.coroutines.Continuation<Unit>)(kotlin.coroutines.Continuation)coroutine;
   }

   @Override
   public final Object invoke(CoroutineScope scope, kotlin.coroutines.Continuation<? super Unit> continuation) {
      MutableLiveData<Boolean> connected = ConnectionViewModel.connected;
      Object systemService = MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = null;
      // A missing or differently typed service leaves manager null, which posts false rather than
      // throwing.
      ConnectivityManager manager = (ConnectivityManager)(systemService instanceof ConnectivityManager ? systemService : null);
      if (manager != null) {
         info = manager.getActiveNetworkInfo();
      }

      // postValue hands the value to the main thread, so this may run on any dispatcher; several
      // quick posts can collapse into the last one.
      connected.postValue(info != null && info.isConnectedOrConnecting());
      return Unit.INSTANCE;
   }

   // Publishes whether the device currently has an active network.
   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows if the coroutine was resumed with a failure.
      ResultKt.throwOnFailure(result);
      MutableLiveData<Boolean> connected = ConnectionViewModel.connected;
      Object systemService = MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = null;
      ConnectivityManager manager = (ConnectivityManager)(systemService instanceof ConnectivityManager ? systemService : null);
      if (manager != null) {
         info = manager.getActiveNetworkInfo();
      }

      connected.postValue(info != null && info.isConnectedOrConnecting());
      return Unit.INSTANCE;
   }
}
