// Stand-in for the names of a schema's start-up metrics: created, or found existing.
package com.torneno.ads.core.schema;

public class SchemaMetricKey {
  private final String created;
  private final String existed;

  public SchemaMetricKey(String created, String existed) {
    this.created = created;
    this.existed = existed;
  }

  public String getCreated() {
    return created;
  }

  public String getExisted() {
    return existed;
  }
}
