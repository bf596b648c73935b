// Stand-in for the names of the design-object properties the object service gives.
package com.torneno.expr.server.fn.object;

public enum ObjectPropertyName {
  UUID("uuid");

  private final String key;

  ObjectPropertyName(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
