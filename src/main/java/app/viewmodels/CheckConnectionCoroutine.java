package app.viewmodels;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.freevpn.MyApplication;

import l.a.a0;

import n.o.q_2;

import o.a.a.c.r_2;

import q.k;
import q.p.b.p_2;

@q.n.j.a.e(
   c = "com.android.freevpn.viewmodels.ConnectionViewModel$checkConnection$1",
   f = "ConnectionViewModel.kt",
   l = {},
   m = "invokeSuspend"
)
public final class CheckConnectionCoroutine extends q.n.j.a.h_2 implements p_2<a0, q.n.d<? super k>, Object> {
   public a0 p$;

   public CheckConnectionCoroutine(q.n.d completion) {
      super(2, completion);
   }

   @Override
   public final q.n.d<k> e(Object scope, q.n.d<?> completion) {
      q.p.c.h_2.e(completion, "completion");
      CheckConnectionCoroutine coroutine = new CheckConnectionCoroutine(completion);
      coroutine.p$ = (a0)scope;
      return (q.n.d<k>)(q.n.d)coroutine;
   }

   @Override
   public final Object d(Object scope, Object continuation) {
      k unit = k.a;
      q.n.d completion = (q.n.d)continuation;
      q.p.c.h_2.e(completion, "completion");
      completion.getContext();
      a0 receiver = (a0)scope;
      r_2.t0(unit);
      ConnectionViewModel viewModel = ConnectionViewModel.nullInstance;
      q_2<Boolean> connected = ConnectionViewModel.connected;
      // The service name "connectivity" matches Context.CONNECTIVITY_SERVICE.
      Object systemService = MyApplication.getInstance().getSystemService("connectivity");
      NetworkInfo info = null;
      // A missing or unexpected service leaves info null, which yields false.
      ConnectivityManager manager = (ConnectivityManager)(systemService instanceof ConnectivityManager ? systemService : null);
      if (manager != null) {
         info = manager.getActiveNetworkInfo();
      }

      // True for a network that is connected or still connecting. No active network gives false.
      connected.h(info != null && info.isConnectedOrConnecting());
      return unit;
   }

   // Publishes whether the device currently has an active network.
   @Override
   public final Object h(Object result) {
      r_2.t0(result);
      ConnectionViewModel viewModel = ConnectionViewModel.nullInstance;
      q_2<Boolean> connected = ConnectionViewModel.connected;
      Object systemService = MyApplication.getInstance().getSystemService("connectivity");
      NetworkInfo info = null;
      ConnectivityManager manager = (ConnectivityManager)(systemService instanceof ConnectivityManager ? systemService : null);
      if (manager != null) {
         info = manager.getActiveNetworkInfo();
      }

      connected.h(info != null && info.isConnectedOrConnecting());
      return k.a;
   }
}
