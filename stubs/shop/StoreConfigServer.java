/*
 * The main method takes the port and the icon from its first two arguments and sets inConfig to
 * false only when a third argument equals script-only. The start method builds both bodies once,
 * so every request gets the same bytes.
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the store's config server (shop.example), which can't be had here. It serves, on
 * 127.0.0.1 at the port it is given, only the two calls the app makes: GET /api/app-config (JSON
 * with the store's current icon choice as appIcon, or without it) and GET /api/store.js (a script
 * holding "appIcon":N). Anything else is 404.
 * Run: {@code java stubs/shop/StoreConfigServer.java PORT ICON [script-only]}.
 */
public final class StoreConfigServer {

   /** Starts the server; with inConfig false the app-config JSON has no appIcon. */
   public static HttpServer start(int port, int icon, boolean inConfig) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      String config = inConfig ? "{\"appIcon\":" + icon + "}" : "{\"name\":\"store\"}";
      String script = "window.__STORE__={\"name\":\"store\",\"appIcon\":" + icon + "};";
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         boolean get = "GET".equals(exchange.getRequestMethod());
         if (get && path.equals("/api/app-config")) answer(exchange, 200, "application/json", config);
         else if (get && path.equals("/api/store.js")) answer(exchange, 200, "application/javascript", script);
         else answer(exchange, 404, "text/plain", "not found");
      });
      server.start();
      return server;
   }

   private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   public static void main(String[] args) throws IOException {
      int port = Integer.parseInt(args[0]);
      start(port, Integer.parseInt(args[1]), args.length < 3 || !args[2].equals("script-only"));
      System.out.println("store config stand-in on http://127.0.0.1:" + port + "/");
   }
}
