// Stand-in for the platform's migration flag: it keeps the migrations that occurred, under the
// flag's name, in the host's state.
package com.torneno.common.initialize;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torneno.host.Host;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DefaultMigrationFlag implements MigrationFlag {
  private static final TypeReference<Map<String, Set<Integer>>> FLAGS = new TypeReference<>() {};
  private final Path file = Host.state("migration-flags.json");
  private final String name;

  public DefaultMigrationFlag(String name) {
    this.name = name;
  }

  @Override
  public boolean hasMigrationOccurred(int migration) {
    return Host.read(file, FLAGS, Map.of()).getOrDefault(name, Set.of()).contains(migration);
  }

  @Override
  public void setMigrationOccurred(int migration) {
    Map<String, Set<Integer>> flags = Host.read(file, FLAGS, new TreeMap<>());
    flags.computeIfAbsent(name, key -> new TreeSet<>()).add(migration);
    Host.write(file, flags);
  }
}
