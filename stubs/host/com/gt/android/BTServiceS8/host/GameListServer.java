package com.gt.android.BTServiceS8.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game-list server (gamelist.example), answered through HostServer: it holds the
 * games it is given and answers /game_list/getsbyjson.php?rowCount=N (-1 for all) with
 * {"total": all games, "rows": [{"id", "pkgname", "title", "en_title", "icon", "memo", "en_memo",
 * "regdate", "last_update", "isDelete"}, ...]}.
 */
public class GameListServer {

    private static final List<JSONObject> GAMES = new CopyOnWriteArrayList<>();

    /** Serves the list under gamelist.example, starting with no games. */
    public static void start() throws IOException {
        GAMES.clear();
        HostServer.serve("gamelist.example", GameListServer::answer);
    }

    /** A game the server lists; isDelete 1 marks one withdrawn from the list. */
    public static void add(int id, String pkgname, String title, String enTitle, String memo, String enMemo, int isDelete) {
        try {
            GAMES.add(new JSONObject().put("id", String.valueOf(id)).put("pkgname", pkgname).put("title", title)
                .put("en_title", enTitle).put("icon", "http://gamelist.example/icon/" + id + ".png").put("memo", memo)
                .put("en_memo", enMemo).put("regdate", "2019-05-20 10:00:00").put("last_update", "2019-05-20 10:00:00")
                .put("isDelete", String.valueOf(isDelete)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void remove(int id) {
        GAMES.removeIf(game -> game.optString("id").equals(String.valueOf(id)));
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (!exchange.getRequestURI().getPath().equals("/game_list/getsbyjson.php") || query == null
                || !query.matches("rowCount=-?\\d+")) {
            HostServer.reply(exchange, 404, "");
            return;
        }
        int count = Integer.parseInt(query.substring(9));
        JSONArray rows = new JSONArray();
        for (JSONObject game : GAMES) {
            if (count >= 0 && rows.length() == count) break;
            rows.put(game);
        }
        try {
            HostServer.reply(exchange, 200, new JSONObject().put("total", GAMES.size()).put("rows", rows).toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
