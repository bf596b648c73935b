// Stand-in for the platform's user service: the users of the host's users.json.
package com.torneno.suiteapi.personalization;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torneno.host.Host;

import java.util.Arrays;
import java.util.List;

public class UserService {
  /** The users whose uuid is asked; an unknown uuid is left out. */
  public User[] getUsersByUuid(String[] uuids) {
    List<User> users = Host.read(Host.input("users.json"), new TypeReference<List<User>>() {}, List.of());
    List<String> asked = Arrays.asList(uuids);
    return users.stream().filter(user -> asked.contains(user.getUuid())).toArray(User[]::new);
  }
}
