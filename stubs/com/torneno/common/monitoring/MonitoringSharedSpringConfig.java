// Plain stand-in for the platform's monitoring configuration: empty, nothing is monitored here.
package com.torneno.common.monitoring;

import org.springframework.context.annotation.Configuration;

@Configuration
public class MonitoringSharedSpringConfig {
}
