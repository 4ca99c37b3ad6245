package app.devtool.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/**
 * Ambient-lease lookup: reads the LeaseKey element from the caller's coroutine
 * context and builds a lease from the driver it holds.
 */
public final class ResourceLeases {
   public static final Object acquire(Continuation<? super DriverBinding> $completion) {
      LeaseKey key = (LeaseKey)(Object)$completion.getContext().get((CoroutineContext.Key)LeaseKey.Key);
      // No LeaseKey or session in the context yields null; acquire never suspends.
      DriverSession it = key != null ? key.getSession() : null;
      return it != null ? new DriverBinding(it, it.getConfig()) : null;
   }

   public static final void release(DriverBinding lease) {
      if (lease != null) {
         DriverSession driver = lease.getDriver();
         if (driver != null) {
            // Hands back the config captured when the lease was built.
            driver.release(lease.getConfig());
         }
      }

   }
}
