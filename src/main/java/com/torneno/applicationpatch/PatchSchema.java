/*
 * Defines the ADS schema named Patch and runs it alongside the design object schema and the legacy
 * patch-to-package data migration. The constructor builds an insertion-ordered migration path: the
 * initial migration always, plus a terminal migration when the patch-to-package migration already
 * reports complete. run() first runs the design object schema, then the base schema run, then
 * moves legacy Patch and PatchItem data. The last migration key doubles as the latest schema
 * version.
 */
package com.torneno.applicationpatch;

import com.appian.data.client.DataClient;
import com.appian.data.migration.AdsInitialization;
import com.appian.data.migration.AdsMigration;
import com.appian.data.migration.InitialMigration;
import com.appian.data.migration.SchemaResult;
import com.appian.data.migration.TerminalMigration;
import com.torneno.ads.core.schema.AdsSchemaAdmin;
import com.torneno.ads.core.schema.SchemaMetricKey;
import com.torneno.ads.designobjects.schema.DesignObjectSchema;
import com.torneno.applicationpatch.migration.PatchToPackageMigration;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.InputStream;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Loads the Appian Data Server (ADS) schema
 */
public final class PatchSchema extends AdsSchemaAdmin {
  private static final Logger LOG = Logger.getLogger(PatchSchema.class);

  static final String SCHEMA_UUID = "9AAC51AB-FF78-4418-A669-E7A41D5FB658";
  static final String SCHEMA_NAME = "Patch";
  /**
   * Resolved against the classpath root, so these become "data-server/Patch.json" and
   * "data-server/Patch.aliases.json".
   */
  private static final String SCHEMA_JSON_FILE = "data-server/" + SCHEMA_NAME + ".json";
  private static final String SCHEMA_ALIASES_FILE = "data-server/" + SCHEMA_NAME + ".aliases.json";

  private final PatchToPackageMigration patchToPackageMigration;
  private final AdsInitialization initialization;
  /**
   * Immutable and insertion-ordered, so key order is migration order and the last key is the
   * latest version.
   */
  private final ImmutableMap<String, AdsMigration> migrationPath;
  private final DesignObjectSchema designObjectSchema;

  protected PatchSchema(
      DataClient dataClient,
      DesignObjectSchema designObjectSchema,
      PatchToPackageMigration patchToPackageMigration) {
    // Metric key pair handed to the base class for this schema.
    super(dataClient, new SchemaMetricKey("startup.ads.patchSchema.created", "startup.ads.patchSchema.existed"));
    this.designObjectSchema = designObjectSchema;
    this.patchToPackageMigration = patchToPackageMigration;
    this.initialization = new PatchInitialization();
    ImmutableMap.Builder<String, AdsMigration> migrationPathBuilder = ImmutableMap.<String, AdsMigration>builder()
        .put("2019_05_02_initial", new InitialMigration());
    // Checked only once, at construction, so a migration that completes during this run adds the
    // terminal step only when a later instance is built.
    if (patchToPackageMigration.isComplete()) {
      migrationPathBuilder.put("2021_03_11_terminateSchema", new TerminalMigration(this, true));
    }
    this.migrationPath = migrationPathBuilder.build();
  }

  /**
   * Runs the initialization (if necessary).
   */
  @Override
  @Nullable
  public SchemaResult run() {
    // Delegate design object feed data to its own schema object
    this.designObjectSchema.run();
    SchemaResult schemaResult = super.run();
    // Called before migrate() so any exception it raises ends run() before legacy data is moved.
    schemaResult.throwIfException();

    // Push legacy Patch and PatchItem data into the deployment package/item model
    try {
      this.patchToPackageMigration.migrate();
      return schemaResult;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getSchemaUuid() {
    return SCHEMA_UUID;
  }

  @Override
  public String getSchemaName() {
    return SCHEMA_NAME;
  }

  @Override
  public InputStream getJsonSchema() {
    // getResourceAsStream returns null rather than throwing when the resource is absent from the
    // classpath.
    return getClass().getClassLoader().getResourceAsStream(SCHEMA_JSON_FILE);
  }

  @Override
  public InputStream getSchemaAliases() {
    return getClass().getClassLoader().getResourceAsStream(SCHEMA_ALIASES_FILE);
  }

  @Override
  public AdsInitialization getInitialization() {
    return initialization;
  }

  @Override
  public ImmutableMap<String, AdsMigration> getMigrationPath() {
    return migrationPath;
  }

  @Override
  public String getLatestVersion() {
    // With the path {"2019_05_02_initial"} this returns "2019_05_02_initial"; once the terminal
    // step is added it returns "2021_03_11_terminateSchema".
    return Iterables.getLast(migrationPath.keySet());
  }
}
