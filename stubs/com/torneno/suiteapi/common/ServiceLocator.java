// Stand-in for the platform's locator of its services.
package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.globalization.GlobalizationService;
import com.torneno.suiteapi.personalization.UserService;

/**
 * Each getter ignores the service context and returns a new service.
 */
public final class ServiceLocator {
  public static GlobalizationService getGlobalizationService(ServiceContext sc) {
    return new GlobalizationService();
  }

  public static UserService getUserService(ServiceContext sc) {
    return new UserService();
  }

  private ServiceLocator() {
  }
}
