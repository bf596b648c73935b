// Stand-in for the client of a data-server node's watchdog.
package com.appian.data.server;

import com.appian.data.client.AdsException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.net.HostAndPort;
import com.torneno.host.Host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class WatchdogClient {
  private final HostAndPort watchdogHp;
  private final String password;

  public WatchdogClient(HostAndPort watchdogHp, String password) {
    this.watchdogHp = watchdogHp;
    this.password = password;
  }

  /** A failure to connect throws an AdsException caused by the IOException; an error answer, one without a cause. */
  @SuppressWarnings("unchecked")
  public PatchesResult getPatches() {
    byte[] body;
    try {
      HttpURLConnection connection = (HttpURLConnection) URI.create("http://" + watchdogHp + "/patches").toURL().openConnection();
      connection.setRequestProperty(Watchdog.PASSWORD_HEADER, password);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new AdsException("The watchdog at " + watchdogHp + " answered " + connection.getResponseCode());
      }
      try (InputStream in = connection.getInputStream()) {
        body = in.readAllBytes();
      }
    } catch (IOException e) {
      throw new AdsException("Cannot reach the watchdog at " + watchdogHp, e);
    }
    Map<String, Object> result = Host.read(new ByteArrayInputStream(body), new TypeReference<Map<String, Object>>() {});
    return new PatchesResult((Long) result.get("lastTxId"), (List<Map<String, Object>>) result.get("patches"));
  }
}
