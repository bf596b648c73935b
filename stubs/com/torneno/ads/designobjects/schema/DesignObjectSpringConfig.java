// Stand-in for the platform's Spring configuration of the design-object schema.
package com.torneno.ads.designobjects.schema;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignObjectSpringConfig {
  @Bean
  public DesignObjectSchema designObjectSchema() {
    return new DesignObjectSchema();
  }
}
