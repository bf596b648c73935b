// Stand-in for the last step of a migration path: it retires the schema.
package com.appian.data.migration;

import com.appian.data.client.DataClient;
import com.torneno.ads.core.schema.AdsSchemaAdmin;

public class TerminalMigration implements AdsMigration {
  private final AdsSchemaAdmin schema;
  private final boolean dropData;

  /** With dropData, the data server drops the schema's records and views. */
  public TerminalMigration(AdsSchemaAdmin schema, boolean dropData) {
    this.schema = schema;
    this.dropData = dropData;
  }

  @Override
  public void migrate(DataClient client, long branchId) {
    if (dropData) {
      client.dropSchema(schema.getSchemaUuid());
    }
  }
}
