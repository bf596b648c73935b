// Stand-in for a design object's uuid with the type it is asked under.
package com.torneno.ix.analysis.index;

public final class TypedUuid {
  private final IaType type;
  private final String uuid;

  public TypedUuid(IaType type, String uuid) {
    this.type = type;
    this.uuid = uuid;
  }

  public IaType getType() {
    return type;
  }

  public String getUuid() {
    return uuid;
  }
}
