// Stand-in for a data-server node's watchdog: serves the node's patches.json, one node file of the
// host folder, on loopback, to a caller that gives the right password.
package com.appian.data.server;

import com.google.common.net.HostAndPort;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class Watchdog {
  static final String PASSWORD_HEADER = "X-Watchdog-Password";
  private final HttpServer server;

  /** Port 0 takes a free one. */
  public Watchdog(Path nodeFile, String password, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/patches", exchange -> {
      if (password.equals(exchange.getRequestHeaders().getFirst(PASSWORD_HEADER))) {
        byte[] body = Files.readAllBytes(nodeFile);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        exchange.getResponseBody().write(body);
      } else {
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAUTHORIZED, -1);
      }
      exchange.close();
    });
    server.start();
  }

  public HostAndPort getHostAndPort() {
    return HostAndPort.fromParts(server.getAddress().getHostString(), server.getAddress().getPort());
  }

  public void stop() {
    server.stop(0);
  }
}
