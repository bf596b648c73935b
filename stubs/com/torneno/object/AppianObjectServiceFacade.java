// Stand-in for the platform's object service: the design objects of the host's design-objects.json.
package com.torneno.object;

import com.google.common.collect.ImmutableMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.host.Host;
import com.torneno.ix.analysis.index.TypedUuid;

import java.util.List;
import java.util.Map;

public class AppianObjectServiceFacade {
  public AppianObjectServiceFacade(AppianScriptContext context) {
  }

  /** For each uuid that is a design object of the type it is asked under, its asked properties. */
  public ImmutableMap<String, Dictionary> getAll(List<TypedUuid> typedUuids, ObjectPropertyName[] properties) {
    List<Map<String, Object>> objects = Host.read(Host.input("design-objects.json"), Host.ROWS, List.of());
    ImmutableMap.Builder<String, Dictionary> found = ImmutableMap.builder();
    for (TypedUuid typedUuid : typedUuids) {
      objects.stream()
          .filter(object -> typedUuid.getUuid().equals(object.get("uuid")) && typedUuid.getType().name().equals(object.get("type")))
          .findFirst()
          .ifPresent(object -> {
            Dictionary dictionary = new Dictionary();
            for (ObjectPropertyName property : properties) {
              dictionary.put(property.getKey(), object.get(property.getKey()));
            }
            found.put(typedUuid.getUuid(), dictionary);
          });
    }
    return found.buildKeepingLast();
  }
}
