// Stand-in for the platform's record of which migrations have occurred.
package com.torneno.common.initialize;

public interface MigrationFlag {
  boolean hasMigrationOccurred(int migration);

  void setMigrationOccurred(int migration);
}
