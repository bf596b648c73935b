/*
 * Helpers for tests that run a host of their own. use points the input and state folders into a
 * temporary folder, and patch, content and node build node files as plain maps and lists. start
 * runs Host.start with watchdogs up, and patches reads the data server back in the node-file
 * shape, so a test can compare what it wrote with what was imported by plain equality.
 */
package com.torneno.applicationpatch;

import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.server.Watchdog;
import com.torneno.applicationpatch.generated._Patch;
import com.torneno.applicationpatch.generated._PatchContent;
import com.torneno.core.expr.portable.Type;
import com.torneno.host.Host;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** A host of a test's own, in a temporary folder, started as the start command starts it. */
public final class TestHost {
  public static final String INTERFACE = Type.INTERFACE.getQNameAsString();
  public static final String RULE = "{urn:host:types}Rule";

  public static void use(Path folder) {
    System.setProperty("host.input", folder.resolve("input").toString());
    System.setProperty("host.state", folder.resolve("state").toString());
    // Clears any row cap an earlier test set, so the data server falls back to its default of
    // 1000.
    System.clearProperty("ads.maxQueryRows");
  }

  @SafeVarargs
  public static Map<String, Object> patch(String appUuid, String ownerUuid, Map<String, Object>... contents) {
    // Map equality ignores key order, so these maps equal the rows patches() reads back.
    return Map.of("appUuid", appUuid, "ownerUuid", ownerUuid, "contents", List.of(contents));
  }

  public static Map<String, Object> content(String objectUuid, String typeQName) {
    return Map.of("objectUuid", objectUuid, "typeQName", typeQName);
  }

  public static void input(String file, Object value) {
    Host.write(Host.input(file), value);
  }

  public static void node(String file, long lastTxId, List<Map<String, Object>> patches) {
    // A node file holds the node's last transaction id and its patches.
    input(file, Map.of("lastTxId", lastTxId, "patches", patches));
  }

  public static void start() throws IOException {
    // The watchdogs are stopped in the finally block, so even a failed start leaves none running.
    List<Watchdog> watchdogs = Host.startWatchdogs();
    try {
      Host.start();
    } finally {
      watchdogs.forEach(Watchdog::stop);
    }
  }

  /** The patches in the data server, in the shape of the node files. */
  public static List<Map<String, Object>> patches() {
    // limit(1) makes each page hold one patch, so the row cap counts only that patch and its
    // nested contents: a patch with three contents counts 4 rows against 1000. The typeQName alias
    // matches content()'s key.
    return Host.queryAll(new DataClient(), Query.searchSpace(_Patch._VIEW_REF).limit(1)
        .project("appUuid", Query.Projection.target(_Patch.APP_UUID))
        .project("ownerUuid", Query.Projection.target(_Patch.OWNER_UUID))
        .project("contents", Query.NestedQuery.target(_Patch.CONTENTS)
            .project("objectUuid", Query.Projection.target(_PatchContent.OBJECT_UUID))
            .project("typeQName", Query.Projection.target(_PatchContent.TYPE_QNAME))));
  }

  private TestHost() {
  }
}
