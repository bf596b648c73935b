// Stand-in for a reference to a data server attribute by its uuid.
package com.torneno.types.ads;

public final class AttrRef {
  private final String value;

  private AttrRef(String value) {
    this.value = value;
  }

  public static AttrRef of(String value) {
    return new AttrRef(value);
  }

  public String getValue() {
    return value;
  }
}
