// Stand-in for the data server's topology: its nodes, each with its watchdog's address.
package com.appian.data;

import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;

public class Topology {
  private final ImmutableList<DataServerNode> nodes;

  public Topology(ImmutableList<DataServerNode> nodes) {
    this.nodes = nodes;
  }

  public ImmutableList<DataServerNode> getNodes() {
    return nodes;
  }

  public static class DataServerNode {
    private final HostAndPort watchdogHp;

    public DataServerNode(HostAndPort watchdogHp) {
      this.watchdogHp = watchdogHp;
    }

    public HostAndPort getWatchdogHp() {
      return watchdogHp;
    }
  }
}
