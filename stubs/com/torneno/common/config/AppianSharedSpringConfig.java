// Stand-in for the platform's shared Spring configuration: it registers the ApplicationContextHolder.
package com.torneno.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianSharedSpringConfig {
  @Bean
  public ApplicationContextHolder applicationContextHolder() {
    return new ApplicationContextHolder();
  }
}
