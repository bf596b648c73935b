// Stand-in for one step of a schema's migration path.
package com.appian.data.migration;

import com.appian.data.client.DataClient;

public interface AdsMigration {
  void migrate(DataClient client, long branchId);
}
