// Stand-in for the platform's loader of a schema into the data server and runner of its migrations.
package com.torneno.ads.core.schema;

import com.appian.data.client.DataClient;
import com.appian.data.migration.AdsInitialization;
import com.appian.data.migration.AdsMigration;
import com.appian.data.migration.SchemaResult;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AdsSchemaAdmin {
  private static final Logger LOG = Logger.getLogger(AdsSchemaAdmin.class);
  /** The stand-in data server has one store, so any branch id serves. */
  private static final long BRANCH_ID = 1;

  private final DataClient client;
  private final SchemaMetricKey metricKey;

  protected AdsSchemaAdmin(DataClient client, SchemaMetricKey metricKey) {
    this.client = client;
    this.metricKey = metricKey;
  }

  public abstract String getSchemaUuid();

  public abstract String getSchemaName();

  public abstract InputStream getJsonSchema();

  public abstract InputStream getSchemaAliases();

  public abstract AdsInitialization getInitialization();

  public abstract ImmutableMap<String, AdsMigration> getMigrationPath();

  public abstract String getLatestVersion();

  /**
   * Loads and initializes the schema where the data server does not hold it; else runs each
   * migration after the version held. Either way, records the latest version.
   */
  public SchemaResult run() {
    try {
      String held = client.getSchemaVersion(getSchemaUuid());
      if (held == null) {
        client.loadSchema(getSchemaUuid(), getJsonSchema(), getSchemaAliases());
        LOG.info(getSchemaName() + " schema: " + getInitialization().getDescription());
        getInitialization().run(client, BRANCH_ID);
        LOG.info(metricKey.getCreated());
      } else {
        LOG.info(metricKey.getExisted() + " at " + held);
        boolean after = false;
        for (Map.Entry<String, AdsMigration> migration : getMigrationPath().entrySet()) {
          if (after) {
            LOG.info(getSchemaName() + " schema: migrating to " + migration.getKey());
            migration.getValue().migrate(client, BRANCH_ID);
          }
          after |= migration.getKey().equals(held);
        }
      }
      client.setSchemaVersion(getSchemaUuid(), getLatestVersion());
      return new SchemaResult(null);
    } catch (RuntimeException e) {
      return new SchemaResult(e);
    }
  }
}
