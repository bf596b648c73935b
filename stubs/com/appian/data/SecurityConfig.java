// Stand-in for the data server's security settings: the watchdog password.
package com.appian.data;

public class SecurityConfig {
  private final String password;

  public SecurityConfig(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }
}
