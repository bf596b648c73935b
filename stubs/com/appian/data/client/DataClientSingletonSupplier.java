// Stand-in for the platform's supplier of its one DataClient.
package com.appian.data.client;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

public class DataClientSingletonSupplier implements Supplier<DataClient> {
  private final Supplier<DataClient> client = Suppliers.memoize(DataClient::new);

  @Override
  public DataClient get() {
    return client.get();
  }
}
