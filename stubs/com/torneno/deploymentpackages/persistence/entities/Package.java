// Stand-in for the platform's deployment package entity.
package com.torneno.deploymentpackages.persistence.entities;

import java.util.Set;

public class Package {
  public String name;
  public String createdByUserUuid;
  public String appUuid;
  public Set<PackageObject> packageObjects;

  public static class Builder {
    private final Package pkg = new Package();

    public Builder setName(String name) {
      pkg.name = name;
      return this;
    }

    public Builder setCreatedByUserUuid(String createdByUserUuid) {
      pkg.createdByUserUuid = createdByUserUuid;
      return this;
    }

    public Builder setAppUuid(String appUuid) {
      pkg.appUuid = appUuid;
      return this;
    }

    public Builder setPackageObjects(Set<PackageObject> packageObjects) {
      pkg.packageObjects = packageObjects;
      return this;
    }

    public Package build() {
      return pkg;
    }
  }
}
