/*
 * Checks which node's patches a start imports, and how. The node with the higher last transaction
 * id wins, and node1 wins a tie. An empty node writes nothing, and 300 patches come back whole.
 * Two tests run watchdogs by hand: one comes up two seconds after the start begins and its node is
 * still read, and one with a different password makes the start fail with a causeless AdsException
 * and import nothing.
 */
package com.torneno.applicationpatch;

import static com.torneno.applicationpatch.TestHost.RULE;
import static com.torneno.applicationpatch.TestHost.content;
import static com.torneno.applicationpatch.TestHost.node;
import static com.torneno.applicationpatch.TestHost.patch;
import static com.torneno.applicationpatch.TestHost.patches;
import static com.torneno.applicationpatch.TestHost.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.appian.data.client.AdsException;
import com.appian.data.client.DataClient;
import com.appian.data.server.Watchdog;
import com.torneno.deploymentpackages.persistence.service.PackageMigrationService;
import com.torneno.host.Host;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReimportPatchesTest {
  private static final List<Map<String, Object>> OLDER = List.of(patch("app-a", "user-ann", content("rule-1", RULE)));
  /**
   * NEWER keeps app-a's patch with one more content and adds an app-b patch, so the two lists
   * differ whichever node is imported.
   */
  private static final List<Map<String, Object>> NEWER = List.of(
      patch("app-a", "user-ann", content("rule-1", RULE), content("rule-2", RULE)),
      patch("app-b", "user-bo", content("rule-3", "{urn:host:types}Expression")));

  @TempDir
  Path folder;

  @BeforeEach
  void host() {
    TestHost.use(folder);
  }

  @Test
  void importsThePatchesOfTheMostUpToDateNode() throws Exception {
    // The last transaction ids are 5 and 9, so node2 is ahead and its patches are the ones
    // imported.
    node("node1.json", 5, OLDER);
    node("node2.json", 9, NEWER);
    start();
    assertEquals(NEWER, patches());
  }

  @Test
  void onATieTheEarlierNodeWins() throws Exception {
    // Both ids are 7; node1 comes first, so its patches win.
    node("node1.json", 7, OLDER);
    node("node2.json", 7, NEWER);
    start();
    assertEquals(OLDER, patches());
  }

  @Test
  void noPatchesWritesNothingAndTheStartGoesOn() throws Exception {
    // The schema is still loaded at its initial version, but neither patches nor packages are
    // written.
    node("node1.json", 4, List.of());
    start();
    assertEquals("2019_05_02_initial", new DataClient().getSchemaVersion(PatchSchema.SCHEMA_UUID));
    assertEquals(List.of(), patches());
    assertEquals(List.of(), new PackageMigrationService().list());
  }

  @Test
  void patchesPastABatchAreWrittenWholeWithTheirOwnContents() throws Exception {
    // 300 patches of three contents each make 300 patch records and 900 content records, 1200 in
    // all. Each patch must come back with its own three contents and no others.
    List<Map<String, Object>> many = new ArrayList<>();
    for (int i = 0; i < 300; i++) {
      many.add(patch("app-" + i, "user-" + i, content("rule-" + i, RULE), content("form-" + i, RULE), content("expr-" + i, RULE)));
    }
    node("node1.json", 1, many);
    start();
    assertEquals(many, patches());
  }

  @Test
  void aNodeIsReadOnceItsWatchdogIsUp() throws Exception {
    node("late.json", 2, NEWER);
    int port;
    // Opening a socket on port 0 and closing it finds a free port for the late watchdog.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Points the host at that port, where nothing listens until the delayed watchdog starts.
    System.setProperty("watchdog.addresses", "localhost:" + port);
    // The watchdog is built on another thread after two seconds, while the start below is already
    // trying to reach it.
    CompletableFuture<Watchdog> watchdog = CompletableFuture.supplyAsync(() -> {
      try {
        return new Watchdog(Host.input("late.json"), "watchdog", port);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }, CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS));
    try {
      // Host.start is called directly, because TestHost.start would also call Host.startWatchdogs.
      Host.start();
    } finally {
      // get() waits for the delayed watchdog, so it is stopped even if the start ended before the
      // watchdog came up.
      watchdog.get().stop();
    }
    assertEquals(NEWER, patches());
  }

  @Test
  void aWrongPasswordEndsTheStart() throws Exception {
    node("node1.json", 2, NEWER);
    // The password differs from the "watchdog" the late-watchdog test uses, and port 0 takes any
    // free port.
    Watchdog watchdog = new Watchdog(Host.input("node1.json"), "another password", 0);
    System.setProperty("watchdog.addresses", watchdog.getHostAndPort().toString());
    try {
      // The start must end with an AdsException that has no cause.
      assertNull(assertThrows(AdsException.class, Host::start).getCause());
    } finally {
      watchdog.stop();
    }
    assertEquals(List.of(), patches());
  }
}
