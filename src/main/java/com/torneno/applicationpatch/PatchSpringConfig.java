/*
 * Spring configuration that brings in the configurations listed in @Import, so their beans can be
 * injected, and exposes the Patch schema as a bean built from the shared data client, the design
 * object schema and the patch-to-package migration.
 */
package com.torneno.applicationpatch;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.ads.designobjects.schema.DesignObjectSchema;
import com.torneno.ads.designobjects.schema.DesignObjectSpringConfig;
import com.torneno.applicationpatch.migration.PatchMigrationSpringConfig;
import com.torneno.applicationpatch.migration.PatchToPackageMigration;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.monitoring.MonitoringSharedSpringConfig;
import com.torneno.common.persistence.data.AppianDataSpringConfig;
import com.torneno.deploymentpackages.DeploymentPackagesServiceSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    AppianDataSpringConfig.class,
    AppianSharedSpringConfig.class,
    DeploymentPackagesServiceSpringConfig.class,
    DesignObjectSpringConfig.class,
    MonitoringSharedSpringConfig.class,
    PatchMigrationSpringConfig.class
})
public class PatchSpringConfig {

  // Lives in the same package as PatchSchema, which lets it call that class's protected
  // constructor.
  @Bean
  public PatchSchema patchSchema(
      DataClientSingletonSupplier dataClientSingletonSupplier,
      DesignObjectSchema designObjectSchema,
      PatchToPackageMigration patchToPackageMigration) {
    // The supplier's get() is called once, when the bean is created, and the schema keeps that
    // client for its lifetime.
    return new PatchSchema(dataClientSingletonSupplier.get(), designObjectSchema, patchToPackageMigration);
  }
}
