// Stand-in for the platform that loads this module: its settings, its state folder and its start.
package com.torneno.host;

import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.Query;
import com.appian.data.server.Watchdog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.applicationpatch.PatchSchema;
import com.torneno.applicationpatch.PatchSpringConfig;
import com.torneno.applicationpatch.generated._Patch;
import com.torneno.applicationpatch.generated._PatchContent;
import com.torneno.applicationpatch.migration.PatchToPackageMigration;
import com.torneno.deploymentpackages.persistence.service.PackageMigrationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.BasicConfigurator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Settings are Java system properties: host.input (the host's input files), host.state (what the
 * host keeps between starts), watchdog.addresses, watchdog.password, ads.maxQueryRows and
 * site.locale.
 */
public final class Host {
  /**
   * Runs this module outside its platform. Settings come from system properties, and file names
   * are resolved under the input or state folder. main starts a watchdog for each node file,
   * builds the Spring context and runs the patch schema, prints the patches and packages, and then
   * stops the watchdogs even if start fails.
   */
  public static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);
  public static final TypeReference<List<Map<String, Object>>> ROWS = new TypeReference<>() {};

  public static String setting(String name, String defaultValue) {
    return System.getProperty(name, defaultValue);
  }

  public static Path input(String file) {
    return Paths.get(setting("host.input", "stubs/host")).resolve(file);
  }

  public static Path state(String file) {
    return Paths.get(setting("host.state", "target/host-state")).resolve(file);
  }

  public static <T> T read(InputStream in, TypeReference<T> type) {
    try (in) {
      return JSON.readValue(in, type);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Reads a JSON file, or gives the default where the file does not exist. */
  public static <T> T read(Path file, TypeReference<T> type, T absent) {
    try {
      return Files.exists(file) ? read(Files.newInputStream(file), type) : absent;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void write(Path file, Object value) {
    try {
      Files.createDirectories(file.getParent());
      JSON.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), value);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Starts a watchdog for each node file of the input folder and points the topology at them. */
  public static List<Watchdog> startWatchdogs() throws IOException {
    List<Watchdog> watchdogs = new ArrayList<>();
    try (DirectoryStream<Path> nodes = Files.newDirectoryStream(input(""), "node*.json")) {
      for (Path node : nodes) {
        watchdogs.add(new Watchdog(node, setting("watchdog.password", "watchdog"), 0));
      }
    }
    System.setProperty("watchdog.addresses",
        watchdogs.stream().map(w -> w.getHostAndPort().toString()).collect(Collectors.joining(",")));
    return watchdogs;
  }

  /** Does what the platform does at start-up, then prints what the data server and packages hold. */
  public static void start() throws IOException {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(PatchSpringConfig.class)) {
      PatchSchema schema = context.getBean(PatchSchema.class);
      schema.run();
      DataClient ads = context.getBean(DataClientSingletonSupplier.class).get();
      System.out.println("Patch schema version: " + ads.getSchemaVersion(schema.getSchemaUuid()));
      List<Map<String, Object>> patches = queryAll(ads, Query.searchSpace(_Patch._VIEW_REF).limit(1).projectAll(
          _Patch.projection().id().appUuid().ownerUuid().contents(_PatchContent.projection().objectUuid().typeQname()).build()));
      System.out.println("Patches in the data server: " + patches.size());
      patches.forEach(patch -> System.out.println("  " + patch));
      List<?> packages = context.getBean(PackageMigrationService.class).list();
      System.out.println("Packages: " + packages.size());
      for (Object pkg : packages) {
        System.out.println("  " + JSON.writeValueAsString(pkg));
      }
    }
  }

  public static List<Map<String, Object>> queryAll(DataClient ads, Query query) {
    List<Map<String, Object>> rows = new ArrayList<>();
    // Starts with a null cursor and keeps querying until the next cursor in the page info equals
    // the end cursor; with the limit of one used in start, that means one query per row.
    for (String next = null; !PatchToPackageMigration.END_CURSOR.equals(next); ) {
      query.getOptions().cursor(next);
      Map<String, Object> result = ads.query(query);
      rows.addAll((List<Map<String, Object>>) result.get("page"));
      next = (String) ((Map<String, Object>) result.get("pageInfo")).get("next");
    }
    return rows;
  }

  public static void main(String[] args) throws IOException {
    BasicConfigurator.configure();
    List<Watchdog> watchdogs = startWatchdogs();
    try {
      start();
    } finally {
      watchdogs.forEach(Watchdog::stop);
    }
  }

  private Host() {
  }
}
