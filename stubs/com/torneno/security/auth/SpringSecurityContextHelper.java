// Stand-in for the platform's security helper: there is no security context here, so the call
// simply runs.
package com.torneno.security.auth;

import java.util.function.Supplier;

public final class SpringSecurityContextHelper {
  public static Object runAsAdmin(Supplier<?> call) {
    return call.get();
  }

  private SpringSecurityContextHelper() {
  }
}
