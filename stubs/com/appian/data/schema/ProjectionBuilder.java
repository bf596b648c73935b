// Stand-in for the base of the generated projection builders: the projections chosen, by alias.
package com.appian.data.schema;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ProjectionBuilder<T> {
  protected final Attrs attrs = new Attrs();

  /** What {@code Query.projectAll} takes. */
  public Map<String, Object> build() {
    return new LinkedHashMap<>(attrs);
  }

  protected static final class Attrs extends LinkedHashMap<String, Object> {
    public void add(String alias, Object projection) {
      put(alias, projection);
    }
  }
}
