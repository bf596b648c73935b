// Stand-in for the platform's Spring configuration of the deployment package service.
package com.torneno.deploymentpackages;

import com.torneno.deploymentpackages.persistence.service.PackageMigrationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeploymentPackagesServiceSpringConfig {
  @Bean
  public PackageMigrationService packageMigrationService() {
    return new PackageMigrationService();
  }
}
