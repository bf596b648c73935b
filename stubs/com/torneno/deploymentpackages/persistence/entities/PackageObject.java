// Stand-in for the platform's entity of one design object in a deployment package.
package com.torneno.deploymentpackages.persistence.entities;

public class PackageObject {
  public String objectType;
  public String objectUuid;

  public static class Builder {
    private final PackageObject object = new PackageObject();

    public Builder setObjectType(String objectType) {
      object.objectType = objectType;
      return this;
    }

    public Builder setObjectUuid(String objectUuid) {
      object.objectUuid = objectUuid;
      return this;
    }

    public PackageObject build() {
      return object;
    }
  }
}
