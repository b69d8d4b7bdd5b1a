package app.viewmodels;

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
   public CoroutineScope p$;

   public CheckConnectionCoroutine(kotlin.coroutines.Continuation completion) {
      super(2, completion);
   }

   @Override
   public final kotlin.coroutines.Continuation<Unit> create(Object scope, kotlin.coroutines.Continuation<?> completion) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(completion, "completion");
      CheckConnectionCoroutine coroutine = new CheckConnectionCoroutine(completion);
      coroutine.p$ = (CoroutineScope)scope;
      return (kotlin.coroutines.Continuation<Unit>)(kotlin.coroutines.Continuation)coroutine;
   }

   @Override
   public final Object invoke(CoroutineScope scope, kotlin.coroutines.Continuation<? super Unit> continuation) {
      Unit unit = Unit.INSTANCE;
      kotlin.coroutines.Continuation completion = (kotlin.coroutines.Continuation)continuation;
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(completion, "completion");
      completion.getContext();
      CoroutineScope receiver = (CoroutineScope)scope;
      ResultKt.throwOnFailure(unit);
      ConnectionViewModel viewModel = ConnectionViewModel.nullInstance;
      MutableLiveData<Boolean> connected = ConnectionViewModel.connected;
      // The service name "connectivity" matches Context.CONNECTIVITY_SERVICE.
      Object systemService = MyApplication.getInstance().getSystemService("connectivity");
      NetworkInfo info = null;
      // A missing or unexpected service leaves info null, which yields false.
      ConnectivityManager manager = (ConnectivityManager)(systemService instanceof ConnectivityManager ? systemService : null);
      if (manager != null) {
         info = manager.getActiveNetworkInfo();
      }

      // True for a network that is connected or still connecting. No active network gives false.
      connected.postValue(info != null && info.isConnectedOrConnecting());
      return unit;
   }

   // Publishes whether the device currently has an active network.
   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      ConnectionViewModel viewModel = ConnectionViewModel.nullInstance;
      MutableLiveData<Boolean> connected = ConnectionViewModel.connected;
      Object systemService = MyApplication.getInstance().getSystemService("connectivity");
      NetworkInfo info = null;
      ConnectivityManager manager = (ConnectivityManager)(systemService instanceof ConnectivityManager ? systemService : null);
      if (manager != null) {
         info = manager.getActiveNetworkInfo();
      }

      connected.postValue(info != null && info.isConnectedOrConnecting());
      return Unit.INSTANCE;
   }
}
