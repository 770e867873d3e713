/*
 * The HTTP plumbing the stand-in servers in this folder (SmsGatewayServer, SupportChatServer) share,
 * on the JDK's com.sun.net.httpserver: a server bound to 127.0.0.1 on daemon threads, each request
 * logged and answered with JSON (a RuntimeException answers 400 with {"error":…}), and a main that
 * keeps running until the process is ended.
 */
package servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

abstract class JsonHttpServer {

    static final ObjectMapper JSON = new ObjectMapper();

    final HttpServer server;

    /** A server on the port (0: any free port), not yet started, that hands the contexts' requests to handle. */
    JsonHttpServer(int port, String threadName, String... contexts) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        }));
        for (String context : contexts) {
            server.createContext(context, this::exchange);
        }
    }

    /** Answers one request; the exchange is closed afterwards. */
    abstract void handle(HttpExchange ex, String path, String method) throws IOException;

    private void exchange(HttpExchange ex) throws IOException {
        try {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            handle(ex, ex.getRequestURI().getPath(), ex.getRequestMethod());
        } catch (RuntimeException e) {
            reply(ex, 400, error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** For a main: the server threads are daemons, so the main thread keeps the process alive until it ends. */
    static void keepRunning(JsonHttpServer running) {
        Runtime.getRuntime().addShutdownHook(new Thread(running::stop));
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    static ObjectNode error(String message) {
        return JSON.createObjectNode().put("error", message);
    }

    static void reply(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
