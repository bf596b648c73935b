// Plain stand-in for the platform's factory of service contexts.
package com.torneno.services;

public final class ServiceContextFactory {
  public static ServiceContext getAdministratorServiceContext() {
    return new ServiceContext();
  }

  private ServiceContextFactory() {
  }
}
