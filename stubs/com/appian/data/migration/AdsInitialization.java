// Stand-in for the data server's first filling of a schema when it is loaded.
package com.appian.data.migration;

import com.appian.data.client.DataClient;

public abstract class AdsInitialization {
  private final String description;

  protected AdsInitialization(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public abstract void run(DataClient client, long branchId);
}
