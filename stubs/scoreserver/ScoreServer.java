/*
 * Stand-in for the score server, not part of the app. It takes the Score screen's POST of
 * "initials" and "score" (form-encoded) on /score, keeps every score it is sent, and answers with
 * the sender's rank among them as plain text. Run it with: java stubs/scoreserver/ScoreServer.java [port]
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
  private final HttpServer server;
  private final List<Long> scores = new ArrayList<>();

  public ScoreServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/score", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    String answer;
    int status = 200;
    try {
      if (!"POST".equals(exchange.getRequestMethod()) || !form.containsKey("initials")) {
        throw new IllegalArgumentException();
      }
      long score = Long.parseLong(form.get("score"));
      int rank = 1;
      int total;
      synchronized (scores) {
        scores.add(score);
        for (long other : scores) {
          if (other > score) {
            rank++;
          }
        }
        total = scores.size();
      }
      answer = form.get("initials") + " " + score + ": rank " + rank + " of " + total;
    } catch (IllegalArgumentException error) {
      status = 400;
      answer = "expected a POST of initials and a numeric score";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    new ScoreServer(port);
    System.out.println("Score server listening on http://localhost:" + port + "/score");
  }
}
