// Plain stand-in for the platform's builder of expression contexts.
package com.torneno.core.expr;

import com.torneno.services.ServiceContext;

public final class AppianScriptContextBuilder {
  public static AppianScriptContextBuilder init() {
    return new AppianScriptContextBuilder();
  }

  public AppianScriptContextBuilder serviceContext(ServiceContext serviceContext) {
    return this;
  }

  public AppianScriptContext build() {
    return new AppianScriptContext();
  }
}
