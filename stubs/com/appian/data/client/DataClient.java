// Stand-in for the data server and its client: one in-memory store, kept in the host's state folder.
// It has no branches: a write to any branch lands straight in that one store.
package com.appian.data.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;
import com.torneno.host.Host;
import com.torneno.types.ads.AttrRef;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DataClient {
  public static final String ID = "00001001-FFFF-4FFF-8FFF-FFFFFFFFFFFF";
  public static final String UUID = "00001002-FFFF-4FFF-8FFF-FFFFFFFFFFFF";
  public static final String MAX_ROWS_ERROR_CODE = "APNX-3-1000-015";
  private static final String VIEW = "view";

  /** What the data server keeps: schema versions, each schema's views, and the records. */
  public static final class State {
    public long nextId = 1;
    public Map<String, String> versions = new TreeMap<>();
    /** Schema uuid to view uuid to attribute uuid to type; "list X" lists the records whose X is this one. */
    public Map<String, Map<String, Map<String, String>>> schemas = new TreeMap<>();
    public TreeMap<Long, Map<String, Object>> records = new TreeMap<>();
  }

  private final Path file = Host.state("data-server.json");
  private final State state = Host.read(file, new TypeReference<State>() {}, new State());

  public synchronized String getSchemaVersion(String schemaUuid) {
    return state.versions.get(schemaUuid);
  }

  public synchronized void setSchemaVersion(String schemaUuid, String version) {
    state.versions.put(schemaUuid, version);
    save();
  }

  /** Loads a schema written with aliases: views of attributes and their types, and each alias's uuid. */
  public synchronized void loadSchema(String schemaUuid, InputStream schema, InputStream aliases) {
    Map<String, Map<String, String>> views = Host.read(schema, new TypeReference<>() {});
    Map<String, String> uuids = Host.read(aliases, new TypeReference<>() {});
    Map<String, Map<String, String>> loaded = new LinkedHashMap<>();
    views.forEach((view, attrs) -> {
      Map<String, String> types = new LinkedHashMap<>();
      attrs.forEach((attr, type) -> types.put(uuids.get(view + "." + attr),
          type.startsWith("list ") ? "list " + uuids.get(type.substring(5)) : type));
      loaded.put(uuids.get(view), types);
    });
    state.schemas.put(schemaUuid, loaded);
    save();
  }

  /** Drops the schema's views and their records; its version stays. */
  public synchronized void dropSchema(String schemaUuid) {
    Map<String, Map<String, String>> views = state.schemas.remove(schemaUuid);
    state.records.values().removeIf(record -> views.containsKey(record.get(VIEW)));
    save();
  }

  /**
   * Each op is an entity, keyed by attribute uuid, or ["delete", {"ids": [...]}]. An entity with a
   * negative id is new, and other entities of the same write may refer to it by that id.
   */
  @SuppressWarnings("unchecked")
  public synchronized void write(List<Object> ops, Map<String, Object> options) {
    Map<Object, Object> placeholders = new HashMap<>();
    for (Object op : ops) {
      if (op instanceof List) {
        ((List<Long>) ((Map<String, Object>) ((List<?>) op).get(1)).get("ids")).forEach(state.records::remove);
        continue;
      }
      Map<String, Object> entity = new LinkedHashMap<>((Map<String, Object>) op);
      entity.replaceAll((attr, value) -> placeholders.getOrDefault(value, value));
      long id = (Long) entity.get(ID);
      if (id < 0) {
        placeholders.put(id, state.nextId);
        entity.put(ID, state.nextId);
        entity.putIfAbsent(UUID, java.util.UUID.randomUUID().toString().toUpperCase());
        entity.put(VIEW, viewOf(entity));
        state.records.put(state.nextId++, entity);
      } else if (state.records.containsKey(id)) {
        state.records.get(id).putAll(entity);
      } else {
        throw new AdsException("No record has the id " + id);
      }
    }
    save();
  }

  /**
   * Gives {"page": rows keyed by the query's aliases, "pageInfo": {"next": cursor}}; the cursor is
   * "inull" after the last page.
   */
  public synchronized Map<String, Object> query(Query query) {
    Comparator<Map<String, Object>> order = Comparator.comparing(record -> 0);
    for (Query.Sort sort : query.sorts) {
      Comparator<Map<String, Object>> bySort = Comparator.comparing(
          record -> (Comparable<Object>) record.get(sort.attr.getValue()), Comparator.nullsFirst(Comparator.naturalOrder()));
      order = order.thenComparing(sort.ascending ? bySort : bySort.reversed());
    }
    List<Map<String, Object>> rows = state.records.values().stream()
        .filter(record -> query.view.getValue().equals(record.get(VIEW)))
        .sorted(order)
        .collect(Collectors.toList());
    int[] count = {0};
    if (query.groups != null) {
      rows = rows.stream().map(record -> {
        Map<String, Object> row = new LinkedHashMap<>();
        query.groups.groups.forEach(group -> row.put(group.alias, value(record, group.attr)));
        return row;
      }).distinct().collect(Collectors.toList());
    }
    String cursor = query.getOptions().cursor;
    int from = cursor == null ? 0 : Integer.parseInt(cursor.substring(1));
    int to = (int) Math.min((long) from + query.limit, rows.size());
    List<Map<String, Object>> page = new ArrayList<>();
    for (Map<String, Object> record : rows.subList(from, to)) {
      page.add(query.groups != null ? record : project(record, query, count));
    }
    int maxRows = Integer.parseInt(Host.setting("ads.maxQueryRows", "1000"));
    if (page.size() + count[0] > maxRows) {
      throw new AdsUserInputException(MAX_ROWS_ERROR_CODE,
          String.format("The query gives %d rows, more than the largest query of %d.", page.size() + count[0], maxRows));
    }
    return ImmutableMap.of("page", page, "pageInfo", ImmutableMap.of("next", to < rows.size() ? "i" + to : "inull"));
  }

  private Map<String, Object> project(Map<String, Object> record, Query query, int[] count) {
    Map<String, Object> row = new LinkedHashMap<>();
    query.projections.forEach((alias, projection) -> {
      boolean nested = projection instanceof Query.NestedQuery;
      Object value = value(record, nested ? ((Query.NestedQuery) projection).attr : ((Query.Projection) projection).attr);
      if (nested && value != null) {
        Function<Object, Object> nest = id -> {
          count[0]++;
          return project(state.records.get(id), (Query) projection, count);
        };
        value = value instanceof List ? ((List<?>) value).stream().map(nest).collect(Collectors.toList()) : nest.apply(value);
      }
      row.put(alias, value);
    });
    return row;
  }

  private Object value(Map<String, Object> record, AttrRef attr) {
    String type = attrs(record.get(VIEW)).getOrDefault(attr.getValue(), "");
    if (!type.startsWith("list ")) {
      return record.get(attr.getValue());
    }
    String reference = type.substring(5);
    return state.records.values().stream()
        .filter(other -> record.get(ID).equals(other.get(reference)))
        .map(other -> other.get(ID))
        .collect(Collectors.toList());
  }

  private Map<String, String> attrs(Object view) {
    return state.schemas.values().stream().map(views -> views.get(view)).filter(Objects::nonNull).findFirst().orElse(Map.of());
  }

  /** The view whose attributes hold all of the entity's. */
  private String viewOf(Map<String, Object> entity) {
    return state.schemas.values().stream().flatMap(views -> views.entrySet().stream())
        .filter(view -> view.getValue().keySet().containsAll(entity.keySet()))
        .map(Map.Entry::getKey)
        .findFirst()
        .orElseThrow(() -> new AdsException("No view holds the attributes " + entity.keySet()));
  }

  private void save() {
    Host.write(file, state);
  }
}
