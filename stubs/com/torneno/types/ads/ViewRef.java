// Stand-in for a reference to a data server view by its uuid.
package com.torneno.types.ads;

public final class ViewRef {
  private final String value;

  private ViewRef(String value) {
    this.value = value;
  }

  public static ViewRef of(String value) {
    return new ViewRef(value);
  }

  public String getValue() {
    return value;
  }
}
