/*
 * install empties and re-registers the single shared instance, so hold calls belong after it.
 * handle tries the key first, where the last held match wins, and only then the search, which
 * compares title and artist ignoring case and keeps the earlier song when distances are equal.
 */
package com.gt.android.BTServiceS8.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the lyrics server (lyrics.example, served through HostServer). It holds lyrics for
 * songs and answers GET /lyrics?key=K with the lyrics held under key K. A search request (the same
 * with title, artist and duration in ms added) that the key misses gets those of the song with
 * that title and artist whose length is nearest. The answer is the lyrics as text (200), or 404.
 */
public class LyricsServer implements HttpHandler {
    private static final LyricsServer SERVER = new LyricsServer();
    private final List<Song> songs = new CopyOnWriteArrayList<>();

    private static class Song {
        String key, artist, title, lyrics;
        long millis;
    }

    /** Serves under lyrics.example, holding nothing yet. */
    public static LyricsServer install() throws IOException {
        SERVER.songs.clear();
        HostServer.serve("lyrics.example", SERVER);
        return SERVER;
    }

    /** Holds lyrics for a song known by its key (or null) and by artist, title and length in ms. */
    public LyricsServer hold(String key, String artist, String title, long millis, String lyrics) {
        Song song = new Song();
        song.key = key;
        song.artist = artist;
        song.title = title;
        song.millis = millis;
        song.lyrics = lyrics;
        songs.add(song);
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        Song found = null;
        if (exchange.getRequestURI().getPath().equals("/lyrics")) {
            for (Song song : songs) {
                if (song.key != null && song.key.equals(query.get("key"))) found = song;
            }
            String title = query.get("title");
            if (found == null && title != null) {
                long millis = Long.parseLong(query.get("duration"));
                for (Song song : songs) {
                    if (title.equalsIgnoreCase(song.title) && query.get("artist").equalsIgnoreCase(song.artist)
                        && (found == null || Math.abs(song.millis - millis) < Math.abs(found.millis - millis))) {
                        found = song;
                    }
                }
            }
        }
        HostServer.reply(exchange, found == null ? 404 : 200, found == null ? "" : found.lyrics);
    }
}
