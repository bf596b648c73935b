/*
 * Runs the patch-to-package migration on a host started with five patches from two users and
 * checks the packages it makes. Each patch with contents becomes one package named after its
 * owner, holding its app, owner and objects, and the patch without contents makes none. Further
 * tests check that a second run adds nothing and that a repeated owner name in one app gets a
 * count. They also check that pages over the row cap still give every package, and that other
 * query errors are thrown after one try.
 */
package com.torneno.applicationpatch.migration;

import static com.torneno.applicationpatch.TestHost.INTERFACE;
import static com.torneno.applicationpatch.TestHost.RULE;
import static com.torneno.applicationpatch.TestHost.content;
import static com.torneno.applicationpatch.TestHost.patch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.torneno.applicationpatch.TestHost;
import com.torneno.common.initialize.DefaultMigrationFlag;
import com.torneno.deploymentpackages.persistence.service.PackageMigrationService;
import com.torneno.host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchToPackageMigrationTest {
  /**
   * Each entry is name, app, owner and the sorted objects, as packages() prints them. rule-4's
   * package gets "(1)" because user-ann has two patches in app-a, while app-b's package is plain
   * "Ann Lee".
   */
  private static final List<String> PACKAGES = List.of(
      "Bo Chen, app-a, user-bo, [rule-2 " + RULE + "]",
      "Ann Lee, app-a, user-ann, [rule-3 " + RULE + "]",
      "Ann Lee (1), app-a, user-ann, [rule-4 " + RULE + "]",
      "Ann Lee, app-b, user-ann, [form-1 " + INTERFACE + ", rule-1 " + RULE + "]");

  @TempDir
  Path folder;

  @BeforeEach
  void host() throws Exception {
    TestHost.use(folder);
    // The user names that package names are built from.
    TestHost.input("users.json", List.of(Map.of("uuid", "user-ann", "firstName", "Ann", "lastName", "Lee"),
        Map.of("uuid", "user-bo", "firstName", "Bo", "lastName", "Chen")));
    // The last patch, user-bo's in app-b, has no contents and yields no package.
    TestHost.node("node1.json", 1, List.of(
        patch("app-b", "user-ann", content("form-1", INTERFACE), content("rule-1", RULE)),
        patch("app-a", "user-bo", content("rule-2", RULE)),
        patch("app-a", "user-ann", content("rule-3", RULE)),
        patch("app-a", "user-ann", content("rule-4", RULE)),
        patch("app-b", "user-bo")));
    // The start itself runs the migration, so the packages exist before each test body runs.
    TestHost.start();
  }

  private static List<String> packages() {
    // A TreeSet fixes the objects' order in the printed string, so "form-1 ..." sorts before
    // "rule-1 ...".
    return new PackageMigrationService().list().stream()
        .map(pkg -> String.join(", ", pkg.name, pkg.appUuid, pkg.createdByUserUuid, pkg.packageObjects.stream()
            .map(object -> object.objectUuid + " " + object.objectType).collect(Collectors.toCollection(TreeSet::new)).toString()))
        .collect(Collectors.toList());
  }

  private static PatchToPackageMigration migration(DataClient client) {
    return new PatchToPackageMigration(client, new PackageMigrationService());
  }

  @Test
  void patchesBecomePackagesOnce() throws Exception {
    assertEquals(PACKAGES, packages());
    assertTrue(new DefaultMigrationFlag(PatchToPackageMigration.MIGRATION_NAME)
        .hasMigrationOccurred(PatchToPackageMigration.PATCH_TO_PACKAGE_MIGRATION));
    // A second migrate on the same state leaves the list unchanged, with no duplicate packages.
    migration(new DataClient()).migrate();
    assertEquals(PACKAGES, packages());
  }

  @Test
  void aRepeatedNameInAnAppTakesACount() {
    // A null client is enough here, because getPackageName works without querying.
    PatchToPackageMigration migration = migration(null);
    ResourceBundle bundle = ResourceBundle.getBundle(PatchToPackageMigration.TEXT_BUNDLE, Locale.US);
    // The counts for each app and name carry over from one call to the next.
    Map<String, Map<String, Integer>> counts = new HashMap<>();
    assertEquals("Ann Lee", migration.getPackageName(bundle, counts, "app-a", "Ann Lee"));
    assertEquals("Ann Lee (1)", migration.getPackageName(bundle, counts, "app-a", "Ann Lee"));
    // "ANN LEE" counts as the third use of the same name in app-a, so matching ignores case while
    // the name keeps its own casing.
    assertEquals("ANN LEE (2)", migration.getPackageName(bundle, counts, "app-a", "ANN LEE"));
    assertEquals("Bo Chen", migration.getPackageName(bundle, counts, "app-a", "Bo Chen"));
    // The counts are kept per app, so the same name in app-b starts again with no count.
    assertEquals("Ann Lee", migration.getPackageName(bundle, counts, "app-b", "Ann Lee"));
  }

  @Test
  void aPageTooLargeIsHalvedUntilItFits() throws Exception {
    // Deleting the package and migration-flag files lets migrate run again from scratch.
    Files.delete(Host.state("packages.json"));
    Files.delete(Host.state("migration-flags.json"));
    // A cap of three rows fails any larger page with the max-rows error, yet migrate must still
    // produce the same packages.
    System.setProperty("ads.maxQueryRows", "3");
    migration(new DataClient()).migrate();
    assertEquals(PACKAGES, packages());
  }

  @Test
  void otherQueryErrorsAreRethrown() {
    // With a one-row cap, a page of up to 100 of the five patches is over the cap, and
    // querySingleBatch itself throws the max-rows error.
    System.setProperty("ads.maxQueryRows", "1");
    assertEquals(DataClient.MAX_ROWS_ERROR_CODE,
        assertThrows(AdsUserInputException.class, () -> migration(new DataClient()).querySingleBatch(null, 100)).getCode());
    // calls is an array so the anonymous class can count into it.
    int[] calls = {0};
    // Every query on this client fails with an error code other than the max-rows one.
    DataClient failing = new DataClient() {
      @Override
      public synchronized Map<String, Object> query(Query query) {
        calls[0]++;
        throw new AdsUserInputException("APNX-3-1000-001", "another error");
      }
    };
    assertEquals("APNX-3-1000-001",
        assertThrows(AdsUserInputException.class, () -> migration(failing).querySingleBatch(null, 100)).getCode());
    // Exactly one call: an error other than max rows is not retried.
    assertEquals(1, calls[0]);
  }
}
