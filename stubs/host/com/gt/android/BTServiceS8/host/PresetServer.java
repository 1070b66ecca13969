/*
 * PRESETS is static, so clear must come before add when a run needs a fresh list; start only
 * registers the handler. handle splits the query at its first '=' only, so any further pairs
 * become part of the value. A key other than model or id, or a value no preset has, gets 200 with
 * empty items.
 */
package com.gt.android.BTServiceS8.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the premium EQ preset server (presets.example), served through HostServer. It holds
 * presets and answers /app/musicmode/get.php: "?model=<model code>" lists the presets of that model
 * (id, name, model, writer), "?id=<id>" gives one preset with its five bands; both as {"items":[...]}.
 */
public class PresetServer {

    private static final List<JSONObject> PRESETS = new CopyOnWriteArrayList<>();

    /** Registers the server under its host name. */
    public static void start() throws IOException {
        HostServer.serve("presets.example", PresetServer::handle);
    }

    public static void clear() {
        PRESETS.clear();
    }

    /** Holds a preset; bands are {frequency, gain, q} for bands 1..5. */
    public static void add(int id, String model, String name, String writer, String description, String regdate,
                           float[][] bands) {
        try {
            JSONObject preset = new JSONObject().put("id", String.valueOf(id)).put("name", name).put("model", model)
                .put("writer", writer).put("description", description).put("regdate", regdate);
            for (int i = 1; i <= 5; i++) {
                preset.put("frequency" + i, String.valueOf((int) bands[i - 1][0]))
                    .put("gain" + i, String.valueOf(bands[i - 1][1])).put("q" + i, String.valueOf(bands[i - 1][2]));
            }
            PRESETS.add(preset);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (!exchange.getRequestURI().getPath().equals("/app/musicmode/get.php") || query == null || !query.contains("=")) {
            HostServer.reply(exchange, 404, "");
            return;
        }
        String key = query.substring(0, query.indexOf('='));
        String value = URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
        JSONArray items = new JSONArray();
        try {
            for (JSONObject preset : PRESETS) {
                if (key.equals("model") && preset.getString("model").equals(value)) {
                    items.put(new JSONObject().put("id", preset.get("id")).put("name", preset.get("name"))
                        .put("model", preset.get("model")).put("writer", preset.get("writer")));
                } else if (key.equals("id") && preset.getString("id").equals(value)) {
                    items.put(preset);
                }
            }
            HostServer.reply(exchange, 200, new JSONObject().put("items", items).toString());
        } catch (JSONException e) {
            HostServer.reply(exchange, 500, "");
        }
    }
}
