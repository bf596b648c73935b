package com.torneno.applicationpatch;

import com.appian.data.client.DataClient;
import com.appian.data.migration.AdsInitialization;

/**
 * See {@link AdsInitialization} for more.
 *
 * Reimports patches from the patches.json file to create new patch entities in ADS and then updates
 * the type of interface patch contents if necessary.
 */
public class PatchInitialization extends AdsInitialization { 

  PatchInitialization() {
    super("Re-imports patches from patches.json file and updates interface types if necessary.");
  }

  /**
   * Reimport runs first, so the interface type update sees the patch contents it has just written
   * on the same branch.
   */
  @Override
  public void run(DataClient client, long branchId) {
	ReimportPatches.run(client, branchId);
	UpdateInterfaceType.run(client, branchId);
  }

}
