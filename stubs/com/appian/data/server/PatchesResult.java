// Stand-in for a watchdog's answer: a node's patches.json.
package com.appian.data.server;

import java.util.List;
import java.util.Map;

public class PatchesResult {
  private final long lastTxId;
  private final List<Map<String, Object>> patches;

  public PatchesResult(long lastTxId, List<Map<String, Object>> patches) {
    this.lastTxId = lastTxId;
    this.patches = patches;
  }

  public long getLastTxId() {
    return lastTxId;
  }

  public List<Map<String, Object>> getPatches() {
    return patches;
  }
}
