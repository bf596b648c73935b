// Stand-in for the data server's query API: what a query selects, projects, sorts, groups and pages.
package com.appian.data.client;

import com.torneno.types.ads.AttrRef;
import com.torneno.types.ads.ViewRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
  final ViewRef view;
  final Map<String, Object> projections = new LinkedHashMap<>();
  final List<Sort> sorts = new ArrayList<>();
  int limit = Integer.MAX_VALUE;
  Groups groups;
  private final Options options = new Options();

  Query(ViewRef view) {
    this.view = view;
  }

  public static Query searchSpace(ViewRef view) {
    return new Query(view);
  }

  public Query addSort(Sort sort) {
    sorts.add(sort);
    return this;
  }

  public Query limit(int limit) {
    this.limit = limit;
    return this;
  }

  /** Takes a {@link Projection} or a {@link NestedQuery}. */
  public Query project(String alias, Object projection) {
    projections.put(alias, projection);
    return this;
  }

  public Query projectAll(Map<String, Object> projections) {
    this.projections.putAll(projections);
    return this;
  }

  /** One row a distinct combination of the groups' values. */
  public Query group(Groups groups) {
    this.groups = groups;
    return this;
  }

  public Options getOptions() {
    return options;
  }

  public static final class Options {
    String cursor;

    public Options cursor(String cursor) {
      this.cursor = cursor;
      return this;
    }
  }

  public static final class Sort {
    final AttrRef attr;
    final boolean ascending;

    private Sort(AttrRef attr, boolean ascending) {
      this.attr = attr;
      this.ascending = ascending;
    }

    public static Sort of(AttrRef attr, String direction) {
      return new Sort(attr, !"desc".equalsIgnoreCase(direction));
    }
  }

  public static final class Groups {
    final List<Group> groups;

    private Groups(List<Group> groups) {
      this.groups = groups;
    }

    public static Groups of(Group... groups) {
      return new Groups(List.of(groups));
    }
  }

  public static final class Group {
    final String alias;
    final AttrRef attr;

    private Group(String alias, AttrRef attr) {
      this.alias = alias;
      this.attr = attr;
    }

    public static Group of(String alias, AttrRef attr) {
      return new Group(alias, attr);
    }
  }

  public static final class Projection {
    final AttrRef attr;

    private Projection(AttrRef attr) {
      this.attr = attr;
    }

    public static Projection target(AttrRef attr) {
      return new Projection(attr);
    }
  }

  /** Projects the records that a reference, or a list of them, points at. */
  public static final class NestedQuery extends Query {
    final AttrRef attr;

    private NestedQuery(AttrRef attr) {
      super(null);
      this.attr = attr;
    }

    public static NestedQuery target(AttrRef attr) {
      return new NestedQuery(attr);
    }
  }
}
