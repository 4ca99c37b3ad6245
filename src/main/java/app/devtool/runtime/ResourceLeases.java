package app.devtool.runtime;

import kotlin.coroutines.Continuation;

/**
 * Ambient-lease lookup: reads the LeaseKey element from the caller's coroutine
 * context and builds a lease from the driver it holds.
 */
public final class ResourceLeases {
   public static final Object acquire(Continuation<? super DriverBinding> continuation) {
      LeaseKey key = continuation.getContext().get(LeaseKey.Key);
      // No LeaseKey or session in the context yields null; acquire never suspends.
      DriverSession session = key != null ? key.getSession() : null;
      return session != null ? new DriverBinding(session, session.getConfig()) : null;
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
