package com.gt.android.BTServiceS8.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This machine's stand-in for the servers the app names (appinfo.example, lyrics.example,
 * presets.example, gamelist.example): one HTTP server on a free loopback port, made the JVM's HTTP
 * proxy, so every http:// request of the app reaches it and nothing leaves the machine. Each
 * stand-in server registers a handler under its host name; other hosts get 404.
 */
public class HostServer {

    private static HttpServer server;
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();

    public static synchronized void serve(String host, HttpHandler handler) throws IOException {
        HOSTS.put(host, handler);
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getHost();
            if (name == null) name = exchange.getRequestHeaders().getFirst("Host");
            HttpHandler target = name == null ? null : HOSTS.get(name.replaceFirst(":\\d+$", ""));
            if (target != null) target.handle(exchange);
            else reply(exchange, 404, "");
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
