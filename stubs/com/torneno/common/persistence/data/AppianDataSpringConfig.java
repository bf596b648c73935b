// Stand-in for the platform's data server configuration: the DataClient, the topology and the
// security settings, from the host's settings.
package com.torneno.common.persistence.data;

import com.appian.data.SecurityConfig;
import com.appian.data.Topology;
import com.appian.data.client.DataClientSingletonSupplier;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;
import com.torneno.host.Host;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianDataSpringConfig {
  @Bean
  public DataClientSingletonSupplier dataClientSingletonSupplier() {
    return new DataClientSingletonSupplier();
  }

  @Bean
  public Topology topology() {
    return new Topology(Splitter.on(',').trimResults().omitEmptyStrings()
        .splitToStream(Host.setting("watchdog.addresses", ""))
        .map(address -> new Topology.DataServerNode(HostAndPort.fromString(address)))
        .collect(ImmutableList.toImmutableList()));
  }

  @Bean
  public SecurityConfig securityConfig() {
    return new SecurityConfig(Host.setting("watchdog.password", "watchdog"));
  }
}
