// Stand-in for the first step of a migration path: the schema as first loaded, nothing to change.
package com.appian.data.migration;

import com.appian.data.client.DataClient;

public class InitialMigration implements AdsMigration {
  @Override
  public void migrate(DataClient client, long branchId) {
  }
}
