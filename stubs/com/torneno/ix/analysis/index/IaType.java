// Stand-in for the platform's design-object types.
package com.torneno.ix.analysis.index;

public enum IaType {
  INTERFACE
}
