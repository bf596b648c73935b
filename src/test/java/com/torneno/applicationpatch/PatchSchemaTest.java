/*
 * Starts a host on node files and follows the patch schema through its life. The first start loads
 * the schema and fills it from the node, and the next start gives it its terminal version and
 * leaves it empty. Queries check that a patch and its contents are joined both ways. An empty
 * users input must stop the start before any package is written, and the latest version the schema
 * reports depends on the patch-to-package migration flag.
 */
package com.torneno.applicationpatch;

import static com.torneno.applicationpatch.TestHost.INTERFACE;
import static com.torneno.applicationpatch.TestHost.RULE;
import static com.torneno.applicationpatch.TestHost.content;
import static com.torneno.applicationpatch.TestHost.node;
import static com.torneno.applicationpatch.TestHost.patch;
import static com.torneno.applicationpatch.TestHost.patches;
import static com.torneno.applicationpatch.TestHost.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.torneno.ads.designobjects.schema.DesignObjectSchema;
import com.torneno.applicationpatch.generated._Patch;
import com.torneno.applicationpatch.generated._PatchContent;
import com.torneno.applicationpatch.migration.PatchToPackageMigration;
import com.torneno.common.initialize.DefaultMigrationFlag;
import com.torneno.deploymentpackages.persistence.service.PackageMigrationService;
import com.torneno.host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchSchemaTest {
  /**
   * One patch with contents of two types, written as the only node's patches and expected back
   * unchanged after the first start.
   */
  private static final List<Map<String, Object>> PATCHES = List.of(
      patch("app-a", "user-ann", content("rule-1", RULE), content("form-1", INTERFACE)));

  @TempDir
  Path folder;

  @BeforeEach
  void host() {
    // The temporary folder is new for each test, so each host starts with no stored state.
    TestHost.use(folder);
  }

  @Test
  void firstStartFillsTheSchemaAndTheNextRetiresIt() throws Exception {
    node("node1.json", 3, PATCHES);
    // The first start loads the schema at its initial version and imports the node's patches.
    start();
    assertEquals("2019_05_02_initial", new DataClient().getSchemaVersion(PatchSchema.SCHEMA_UUID));
    assertEquals(PATCHES, patches());

    // On the second start the migration is already done, so the schema moves to the terminal
    // version and its records are dropped.
    start();
    assertEquals("2021_03_11_terminateSchema", new DataClient().getSchemaVersion(PatchSchema.SCHEMA_UUID));
    assertEquals(List.of(), patches());

    // Snapshot of the data server and package files once the schema is terminal. A third start
    // must leave both exactly as they were, so nothing is migrated or written again.
    String state = Files.readString(Host.state("data-server.json")) + Files.readString(Host.state("packages.json"));
    start();
    assertEquals(state, Files.readString(Host.state("data-server.json")) + Files.readString(Host.state("packages.json")));
  }

  @Test
  void projectionsNestTheRecordsTheyReferTo() throws Exception {
    node("node1.json", 3, PATCHES);
    start();
    DataClient ads = new DataClient();
    // Going down from a patch, contents lists the records whose parent is that patch, in the order
    // they were created, each cut to its objectUuid.
    assertEquals(List.of(Map.of("ownerUuid", "user-ann", "contents", List.of(Map.of("objectUuid", "rule-1"), Map.of("objectUuid", "form-1")))),
        Host.queryAll(ads, Query.searchSpace(_Patch._VIEW_REF).projectAll(
            _Patch.projection().ownerUuid().contents(_PatchContent.projection().objectUuid()).build())));
    // Going up from a content, parentPatch is a single reference, so it nests as one map and not
    // as a list.
    assertEquals(List.of(Map.of("typeQname", RULE, "parentPatch", Map.of("appUuid", "app-a")),
            Map.of("typeQname", INTERFACE, "parentPatch", Map.of("appUuid", "app-a"))),
        Host.queryAll(ads, Query.searchSpace(_PatchContent._VIEW_REF).projectAll(
            _PatchContent.projection().typeQname().parentPatch(_Patch.projection().appUuid()).build())));
  }

  @Test
  void anInitializationErrorEndsTheStartBeforeAnyPackage() {
    // With an empty users input, the start must fail with IllegalStateException.
    TestHost.input("users.json", List.of());
    assertThrows(IllegalStateException.class, TestHost::start);
    // The package list stays empty because the failed start wrote none.
    assertEquals(List.of(), new PackageMigrationService().list());
  }

  @Test
  void theLatestVersionIsTheTerminalOneOnceTheMigrationIsComplete() {
    PatchToPackageMigration migration = new PatchToPackageMigration(new DataClient(), new PackageMigrationService());
    // No start has run in this test, so the migration flag is unset and the latest version is the
    // initial one.
    assertEquals("2019_05_02_initial", new PatchSchema(new DataClient(), new DesignObjectSchema(), migration).getLatestVersion());
    // Setting the flag by hand marks the migration as done without running it. A PatchSchema built
    // afterwards then reports the terminal version.
    new DefaultMigrationFlag(PatchToPackageMigration.MIGRATION_NAME).setMigrationOccurred(PatchToPackageMigration.PATCH_TO_PACKAGE_MIGRATION);
    assertEquals("2021_03_11_terminateSchema", new PatchSchema(new DataClient(), new DesignObjectSchema(), migration).getLatestVersion());
  }
}
