/*
 * Spring configuration that builds the patch-to-package migration bean, importing the data-client
 * and deployment-package service configurations so that both constructor dependencies can be
 * injected.
 */
package com.torneno.applicationpatch.migration;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.common.persistence.data.AppianDataSpringConfig;
import com.torneno.deploymentpackages.DeploymentPackagesServiceSpringConfig;
import com.torneno.deploymentpackages.persistence.service.PackageMigrationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    AppianDataSpringConfig.class,
    DeploymentPackagesServiceSpringConfig.class
})
public class PatchMigrationSpringConfig {

    @Bean
    public PatchToPackageMigration patchToPackageMigration(DataClientSingletonSupplier dataClientSingletonSupplier, PackageMigrationService packageMigrationService) {
        // The data client is taken from the supplier once, here, and the migration keeps that
        // instance for as long as it exists.
        return new PatchToPackageMigration(dataClientSingletonSupplier.get(), packageMigrationService);
    }
}
