/*
 * Checks how a start cleans up imported patch contents against design-objects.json. A content
 * whose object is an interface there but is typed otherwise gets the interface type. A content
 * repeated within one patch keeps only its first occurrence. The second test shows that repeats
 * count only within a patch, that a lower-case interface name is left as written, and that all 150
 * retyped contents of one patch are saved.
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

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateInterfaceTypeTest {
  @TempDir
  Path folder;

  @BeforeEach
  void host() {
    TestHost.use(folder);
  }

  /**
   * One design-objects.json entry: an object's uuid and its type name.
   */
  private static Map<String, Object> designObject(String uuid, String type) {
    return Map.of("uuid", uuid, "type", type);
  }

  @Test
  void retypesInterfacesAndDeletesRepeats() throws Exception {
    // form-2 is an interface here but is typed as a rule in the patch below.
    TestHost.input("design-objects.json", List.of(designObject("form-1", "INTERFACE"), designObject("form-2", "INTERFACE"),
        designObject("rule-1", "RULE")));
    // form-1 appears twice in the same patch.
    node("node1.json", 1, List.of(patch("app-a", "user-ann",
        content("form-1", INTERFACE), content("form-2", RULE), content("rule-1", RULE), content("form-1", INTERFACE))));
    start();
    // form-2 is retyped to interface, the second form-1 is gone, and the order of first
    // appearances is kept.
    assertEquals(List.of(patch("app-a", "user-ann", content("form-1", INTERFACE), content("form-2", INTERFACE), content("rule-1", RULE))),
        patches());
  }

  @Test
  void repeatsAreOnlyThoseWithinAPatchAndEveryBatchIsWritten() throws Exception {
    String lowerCaseInterface = INTERFACE.toLowerCase();
    List<Map<String, Object>> objects = new ArrayList<>(List.of(designObject("form-1", "INTERFACE")));
    List<Map<String, Object>> asRules = new ArrayList<>();
    List<Map<String, Object>> asInterfaces = new ArrayList<>();
    // form-2 to form-151 are interface objects, given as rules in the patch and expected back as
    // interfaces.
    for (int i = 0; i < 150; i++) {
      objects.add(designObject("form-" + (i + 2), "INTERFACE"));
      asRules.add(content("form-" + (i + 2), RULE));
      asInterfaces.add(content("form-" + (i + 2), INTERFACE));
    }
    TestHost.input("design-objects.json", objects);
    // user-bo's patch repeats rule-1 from user-ann's patch in the same app. app-b's patch is a
    // plain Map.of because patch() takes its contents as varargs.
    node("node1.json", 1, List.of(
        patch("app-a", "user-ann", content("form-1", lowerCaseInterface), content("rule-1", RULE), content("rule-1", RULE)),
        patch("app-a", "user-bo", content("rule-1", RULE)),
        Map.of("appUuid", "app-b", "ownerUuid", "user-ann", "contents", asRules)));
    start();
    // form-1 stays lower case, user-ann's rule-1 drops to one, user-bo's rule-1 stays, and all 150
    // of app-b's contents become interfaces.
    assertEquals(List.of(
        patch("app-a", "user-ann", content("form-1", lowerCaseInterface), content("rule-1", RULE)),
        patch("app-a", "user-bo", content("rule-1", RULE)),
        Map.of("appUuid", "app-b", "ownerUuid", "user-ann", "contents", asInterfaces)), patches());
  }
}
