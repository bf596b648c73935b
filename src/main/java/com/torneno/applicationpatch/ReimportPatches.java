package com.torneno.applicationpatch;

import com.appian.data.SecurityConfig;
import com.appian.data.Topology;
import com.appian.data.client.AdsException;
import com.appian.data.client.DataClient;
import com.appian.data.server.PatchesResult;
import com.appian.data.server.WatchdogClient;
import com.torneno.applicationpatch.generated._Patch;
import com.torneno.applicationpatch.generated._PatchContent;
import com.torneno.common.config.ApplicationContextHolder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Reloads patches from the patches.json file to create new patch entities in ADS.
 */
public final class ReimportPatches {

  private static final Logger LOG = Logger.getLogger(ReimportPatches.class);
  private static final long BATCH_SIZE = 1000;

  /**
   * Reloads patches from the patches.json file to create new patch entities in ADS.
   *
   * @param client - data client from the migration context
   */
  public static void run(DataClient client, long branchId) {
	LOG.info("Re-importing any existing patches from patches.json into ADS");
    Topology t = ApplicationContextHolder.getBean(Topology.class);
    SecurityConfig sc = ApplicationContextHolder.getBean(SecurityConfig.class);

    final ImmutableList<Topology.DataServerNode> nodes = t.getNodes();
    // At least one node is required, because retrievePatches takes node 0 as its default host
    // before polling any node.
    Preconditions.checkState(nodes.size() > 0, "Invalid state. The number of data server nodes is not greater than 0.");

    final List<Map<String, Object>> patches = retrievePatches(nodes, sc);
    if (patches.size() == 0) {
	  LOG.info("No patch objects found. Nothing to re-import.");
	  return;
    }
	writePatches(client, patches, branchId);
  }

  /**
   * Retrieve a list of patches from the dataserver nodes by calling getPatches endpoint
   * on each node and returning the patches from the node that has the most up to date
   * last transaction id.
   */
  private static List<Map<String, Object>> retrievePatches(final List<Topology.DataServerNode> nodes, SecurityConfig sc) {
	// Starts at -1, so the first node reporting a last transaction id of zero or more is taken.
	// The strict greater-than keeps the earlier node on a tie. If no node goes above -1, the
	// result is empty and the log names node 0.
	long maxLastTxId = -1;
	HostAndPort maxHp = nodes.get(0).getWatchdogHp();
	List<Map<String, Object>> patches = new ArrayList<>();

	for (Topology.DataServerNode n : nodes) {
	  HostAndPort watchdogHp = n.getWatchdogHp();
	  final PatchesResult patchesResult = getPatchesWithRetry(watchdogHp, sc.getPassword());
	  final long lastTxId = patchesResult.getLastTxId();
	  if (lastTxId > maxLastTxId) {
		maxLastTxId = lastTxId;
		patches = patchesResult.getPatches();
		maxHp = watchdogHp;
	  }
	}
	LOG.info(String.format("Found %d patches with lastTxId=%d from %s.", patches.size(), maxLastTxId, maxHp.toString()));
	return patches;
  }

  /**
   * Retry fetching the latest Patches data from the DataServer nodes until successful.
   * @return PatchesResult
   */
  private static PatchesResult getPatchesWithRetry(HostAndPort watchdogHp, String password){
	WatchdogClient wdClient = new WatchdogClient(watchdogHp, password);
	while (true) {
	  LOG.info(String.format("Retrieving patches from %s...", watchdogHp.toString()));
	  try {
		final PatchesResult patches = wdClient.getPatches();
		LOG.info(String.format("Successfully retrieved patches from %s...", watchdogHp.toString()));
		return patches;
	  } catch (AdsException e) {
        // Only an IOException cause is read as ADS not yet being up, and it is retried every 10
        // seconds with no limit. Any other AdsException propagates and ends the run.
        if (e.getCause() instanceof IOException){
		  LOG.info(String.format("Unable to retrieve patches from %s due to an " +
			  "IOException. Assuming ADS is not up. Will try again in 10 seconds.", watchdogHp.toString()));
		  Uninterruptibles.sleepUninterruptibly(10, TimeUnit.SECONDS);
		} else {
		  throw e;
		}
	  }
	}
  }

  /**
   * Writes the patches and their contents using negative placeholder ids. A patch and its contents
   * always go into the same batch, so each content can refer to its parent's placeholder id.
   */
  @VisibleForTesting
  static void writePatches(DataClient client, List<Map<String, Object>> patches, long branchId) {
	LOG.info(String.format("Starting import of %d patches into ADS.", patches.size()));

	final List<Object> txData = new ArrayList<>();
    long nextNegativeId = -1;

    for (Map<String, Object> patch : patches){
      // Ids count down from -1 and are never reset, so placeholders stay unique across batches.
      // Example: a patch with two contents takes -1, -2 and -3, and the next patch starts at -4.
      final long thisPatchId = nextNegativeId--;
      _Patch thisPatch = new _Patch()
          .setId(thisPatchId)
          .setAppUuid((String) patch.get(_Patch.APP_UUID_ALIAS))
          .setOwnerUuid((String) patch.get(_Patch.OWNER_UUID_ALIAS));
	  txData.add(thisPatch);

	  // Every patch map must carry a contents list. A missing one throws NullPointerException in
	  // the loop below.
	  final List<Map<String, Object>> contents = (List<Map<String, Object>>) patch.get(_Patch.CONTENTS_ALIAS);
	  for (Map<String, Object> content : contents) {
        _PatchContent thisContent = new _PatchContent()
            .setId(nextNegativeId--)
            .setObjectUuid((String) content.get(_PatchContent.OBJECT_UUID_ALIAS))
            .setTypeQname((String) content.get("typeQName"))
            .setParentPatch(thisPatchId);
        txData.add(thisContent);
	  }
	  // Checked only after a whole patch, so contents never split from their parent. A batch can
	  // therefore pass BATCH_SIZE: 990 entries plus a patch with 20 contents writes 1011.
	  if (txData.size() >= BATCH_SIZE) {
		client.write(txData, ImmutableMap.of("branchId", branchId));
		txData.clear();
	  }
    }

	// Writes the remainder. This is skipped when the last patch closed a full batch.
	if (!txData.isEmpty()) {
	  client.write(txData, ImmutableMap.of("branchId", branchId));
	}
	LOG.info(String.format("Successfully re-imported %d patches into ADS.", patches.size()));
  }

  private ReimportPatches() {
  }

}
