// Stand-in for the platform's package service: it saves packages in the host's state, in place of
// the platform's relational store.
package com.torneno.deploymentpackages.persistence.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.host.Host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class PackageMigrationService {
  private final Path file = Host.state("packages.json");

  public Package.Builder packageBuilder() {
    return new Package.Builder();
  }

  public PackageObject.Builder packageObjectBuilder() {
    return new PackageObject.Builder();
  }

  public synchronized List<Package> createAll(List<Package> packages) {
    List<Package> saved = list();
    saved.addAll(packages);
    Host.write(file, saved);
    return packages;
  }

  public synchronized List<Package> list() {
    return Host.read(file, new TypeReference<List<Package>>() {}, new ArrayList<>());
  }
}
