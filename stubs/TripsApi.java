// Stand-in for the trips API of the app's own back end, which is not part of this project. It does
// the back end's work for the one call that NlpTrackingService makes: POST
// /trips/{id}/locations with "Authorization: Bearer TOKEN" and {"points":[{"lat","lng","ts"}]}
// stores the points under that trip, prints the batch and answers 200; a wrong or missing token
// answers 401, a trip that it was told has ended 400, anything else 404. It listens on 127.0.0.1.
// Run: java stubs/TripsApi.java PORT TOKEN [ENDED_TRIP_ID...]   (the tests start it in-process)
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TripsApi {
  public record Point(double lat, double lng, long ts) {}

  private static final Pattern PATH = Pattern.compile("/trips/(\\d+)/locations");
  private static final Pattern POINT = Pattern.compile("\\{[^{}]*\\}");
  private static final String NUMBER = "\"%s\"\\s*:\\s*(-?[0-9.eE+-]+)";

  private final HttpServer server;
  private final String token;
  private final Set<Integer> ended;
  private final Map<Integer, List<Point>> trips = new ConcurrentHashMap<>();
  private volatile Headers lastHeaders;

  public TripsApi(int port, String token, Set<Integer> ended) throws IOException {
    this.token = token;
    this.ended = ended;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }

  public List<Point> points(int tripId) { return trips.getOrDefault(tripId, List.of()); }

  public Headers lastHeaders() { return lastHeaders; }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange ex) throws IOException {
    Matcher path = PATH.matcher(ex.getRequestURI().getPath());
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    lastHeaders = ex.getRequestHeaders();
    int code;
    if (!"POST".equals(ex.getRequestMethod()) || !path.matches()) {
      code = 404;
    } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
      code = 401;
    } else if (ended.contains(Integer.parseInt(path.group(1)))) {
      code = 400;
    } else {
      int trip = Integer.parseInt(path.group(1));
      List<Point> batch = new ArrayList<>();
      Matcher m = POINT.matcher(body);
      while (m.find()) {
        batch.add(new Point(number(m.group(), "lat"), number(m.group(), "lng"), (long) number(m.group(), "ts")));
      }
      List<Point> all = trips.computeIfAbsent(trip, k -> new ArrayList<>());
      synchronized (all) { all.addAll(batch); }
      System.out.println("trips api: trip " + trip + " got " + batch.size() + " points, "
          + all.size() + " in all; last " + (batch.isEmpty() ? "-" : batch.get(batch.size() - 1)));
      code = 200;
    }
    byte[] answer = ("{\"status\":" + code + "}").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, answer.length);
    ex.getResponseBody().write(answer);
    ex.close();
  }

  private static double number(String object, String key) {
    Matcher m = Pattern.compile(String.format(NUMBER, key)).matcher(object);
    return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
  }

  public static void main(String[] args) throws IOException {
    Set<Integer> ended = ConcurrentHashMap.newKeySet();
    for (int i = 2; i < args.length; i++) ended.add(Integer.parseInt(args[i]));
    TripsApi api = new TripsApi(Integer.parseInt(args[0]), args[1], ended);
    System.out.println("trips api: listening on http://127.0.0.1:" + api.port());
  }
}
