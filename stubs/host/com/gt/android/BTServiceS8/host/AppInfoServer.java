package com.gt.android.BTServiceS8.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app-info server (appinfo.example), answered through HostServer: it holds the
 * version it lists for each package and answers /game_list/inc/getPlayStoreInfo.php?pkgname=P with
 * {"appVer": that version}; a package it does not list gets 404 and {"error": "unknown package"}.
 */
public class AppInfoServer {

    private static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();

    /** Serves under appinfo.example, listing no package. */
    public static void start() throws IOException {
        VERSIONS.clear();
        HostServer.serve("appinfo.example", AppInfoServer::answer);
    }

    /** Lists this version as the package's current one. */
    public static void publish(String pkgname, String version) {
        VERSIONS.put(pkgname, version);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String version = null;
        if (exchange.getRequestURI().getPath().equals("/game_list/inc/getPlayStoreInfo.php") && query != null
                && query.startsWith("pkgname=")) {
            version = VERSIONS.get(query.substring(8));
        }
        try {
            if (version == null) {
                HostServer.reply(exchange, 404, new JSONObject().put("error", "unknown package").toString());
            } else {
                HostServer.reply(exchange, 200, new JSONObject().put("appVer", version).toString());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
