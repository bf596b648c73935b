// Stand-in for the platform's user.
package com.torneno.suiteapi.personalization;

/**
 * Holds only a uuid and two names, with no setters.
 */
public class User {
  private String uuid;
  private String firstName;
  private String lastName;

  public String getUuid() {
    return uuid;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }
}
