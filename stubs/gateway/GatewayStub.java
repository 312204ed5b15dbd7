/*
 * Stand-in for the payment gateway, which cannot be had here: a small server on the JDK's HTTP
 * server, started in-process by the tests and the examples at the address the settings
 * (src/main/res/values/settings.xml) name. It keeps the orders it creates in memory and answers
 * them unpaid (PENDING) until a test's own call sets their status.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayStub implements HttpHandler {

  private static class Order {
    final Map<String, String> fields;
    final String token = UUID.randomUUID().toString();
    volatile String txStatus = "PENDING";

    Order(Map<String, String> fields) {
      this.fields = fields;
    }
  }

  /** Each eventLog that the analytics endpoint got, in order. */
  public final List<String> eventLogs = new CopyOnWriteArrayList<>();
  private final Map<String, Order> orders = new ConcurrentHashMap<>();
  private final HttpServer server;

  private GatewayStub(URI address) throws IOException {
    server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
    server.createContext("/", this);
    server.start();
  }

  /** Listens on the host and port of the given gateway address. */
  public static GatewayStub start(String gatewayUrl) throws IOException {
    return new GatewayStub(URI.create(gatewayUrl));
  }

  public void stop() {
    server.stop(0);
  }

  /** What a payment would do at the gateway: sets the status of the order with this orderId. */
  public void setStatus(String orderId, String txStatus) {
    order(orderId).txStatus = txStatus;
  }

  /** The status of the order with this orderId, or null when none was created. */
  public String status(String orderId) {
    Order order = order(orderId);
    return order == null ? null : order.txStatus;
  }

  private Order order(String orderId) {
    for (Order order : orders.values()) {
      if (orderId.equals(order.fields.get("orderId"))) {
        return order;
      }
    }
    return null;
  }

  @Override public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String path = exchange.getRequestURI().getPath();
    JSONObject answer;
    try {
      if (path.endsWith("/order/create")) {
        answer = create(form);
      } else if (path.endsWith("/order/verify") || path.endsWith("/order/cancel")) {
        answer = transaction(form, path.endsWith("/order/cancel"));
      } else if (path.endsWith("/analytics")) {
        eventLogs.add(form.get("eventLog"));
        answer = new JSONObject().put("status", "OK");
      } else {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JSONObject create(Map<String, String> form) throws JSONException {
    String problem = null;
    if (isEmpty(form.get("appId"))) {
      problem = "appId is missing";
    } else if (isEmpty(form.get("orderId"))) {
      problem = "orderId is missing";
    } else {
      try {
        if (!(Double.parseDouble(form.get("orderAmount")) > 0)) {
          problem = "orderAmount must be positive";
        }
      } catch (NullPointerException | NumberFormatException e) {
        problem = "orderAmount is not a number";
      }
    }
    if (problem != null) {
      return new JSONObject().put("status", "ERROR").put("message", problem);
    }
    String transactionId = UUID.randomUUID().toString();
    Order order = new Order(form);
    orders.put(transactionId, order);
    return new JSONObject().put("status", "OK").put("transactionId", transactionId)
        .put("jwtToken", order.token);
  }

  /** Verify answers the order's status with its fields; cancel marks it CANCELLED first. */
  private JSONObject transaction(Map<String, String> form, boolean cancel) throws JSONException {
    String transactionId = form.get("transactionId");
    Order order = transactionId == null ? null : orders.get(transactionId);
    if (order == null || !order.token.equals(form.get("token"))) {
      return new JSONObject().put("status", "ERROR").put("message", "Unknown transaction");
    }
    if (cancel) {
      order.txStatus = "CANCELLED";
      return new JSONObject().put("status", "OK");
    }
    JSONObject answer = new JSONObject(order.fields).put("txStatus", order.txStatus)
        .put("referenceId", transactionId);
    return answer.put("txMsg", "Transaction " + order.txStatus.toLowerCase());
  }

  private static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
