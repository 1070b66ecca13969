/*
 * setupContentProvider runs onCreate, which builds the in-memory tables, before install adds
 * songs. addSong writes the WAV and cover, registers the file with ShadowMediaPlayer at its
 * length, then goes through insert. insert fills duration from the header, numbers album and
 * artist and derives relative_path. Queries read those rows, and openFile finds an album's cover
 * through any of its rows.
 */
package com.gt.android.BTServiceS8.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone's media provider (MediaStore, authority "media"), which Robolectric
 * lacks. It keeps the audio rows the app queries (external/audio/media), playlists and their
 * members, and serves an album's art (external/audio/albumart/ID) from the cover.png beside its
 * files. Like the phone's scanner it reads each inserted file's WAV header for the duration and
 * numbers albums and artists. install() registers it and writes a few short WAV songs for the run.
 */
public class MediaStoreHost extends ContentProvider {
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int AUDIO = 1, PLAYLISTS = 2, MEMBERS = 3, ALBUM_ART = 4;

    static {
        URIS.addURI("media", "external/audio/media", AUDIO);
        URIS.addURI("media", "external/audio/playlists", PLAYLISTS);
        URIS.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        URIS.addURI("media", "external/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    /** Registers the provider, writes three songs in two albums and tells the player of them. */
    public static MediaStoreHost install(Context context) {
        MediaStoreHost host = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        host.addSong("First Light", "Ana Lee", "Pop", 1, "Morning Walk", 0xFFCC3333, 2000);
        host.addSong("First Light", "Ana Lee", "Pop", 2, "Evening Run", 0xFFCC3333, 3000);
        host.addSong("City Lines", "Ben Ortiz", "Jazz", 1, "Night Drive", 0xFF3333CC, 4000);
        return host;
    }

    /** Writes the song as a WAV file (and its album's cover) and adds it as the scanner would. */
    public Uri addSong(String album, String artist, String genre, int track, String title, int coverColor,
            int millis) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), album);
        File file = new File(dir, track + " " + title + ".wav");
        try {
            dir.mkdirs();
            writeWav(file, millis);
            BufferedImage cover = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 64; i++) cover.setRGB(i % 64, i / 64, coverColor);
            ImageIO.write(cover, "png", new File(dir, "cover.png"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
            new ShadowMediaPlayer.MediaInfo(millis, 0));
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", title);
        values.put("album", album);
        values.put("artist", artist);
        values.put("album_artist", artist);
        values.put("composer", artist);
        values.put("genre", genre);
        values.put("track", track);
        return insert(Uri.parse("content://media/external/audio/media"), values);
    }

    /** 8 kHz, 8-bit mono PCM: a 440 Hz tone of the given length. */
    private static void writeWav(File file, int millis) throws IOException {
        int samples = millis * 8;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) out.write(128 + (int) (100 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        }
    }

    /** Length in ms from the header: data size / byte rate. */
    private static long wavMillis(String path) {
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            // Only a canonical 44-byte WAV header is read, with byte rate at 28 and data size at
            // 40; the platform's scanner reads many formats' metadata instead, and an unreadable
            // file gets 0 here.
            in.seek(28);
            long byteRate = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
            in.seek(40);
            return (Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL) * 1000 / byteRate;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
            + " album TEXT, artist TEXT, album_id INTEGER, artist_id INTEGER, duration INTEGER, track INTEGER,"
            + " is_music INTEGER, genre TEXT, composer TEXT, album_artist TEXT, relative_path TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
            + " audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW playlist_audio AS SELECT members._id AS _id, playlist_id, audio_id, play_order,"
            + " _data, title, album, artist, album_id, artist_id, duration, track FROM members"
            + " JOIN audio ON audio._id = audio_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URIS.match(uri)) {
        case AUDIO:
            return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        case PLAYLISTS:
            return db.query("playlists", projection, selection, selectionArgs, null, null, sortOrder);
        case MEMBERS:
            return db.query("playlist_audio", projection, DatabaseUtils.concatenateWhere("playlist_id=?", selection),
                DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(3) },
                    selectionArgs != null ? selectionArgs : new String[0]),
                null, null, sortOrder);
        default:
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        switch (URIS.match(uri)) {
        case AUDIO: {
            String path = values.getAsString("_data");
            values.put("duration", wavMillis(path));
            values.put("is_music", 1);
            values.put("album_id", numberFor("album_id", "album", values.getAsString("album")));
            values.put("artist_id", numberFor("artist_id", "artist", values.getAsString("artist")));
            String root = Environment.getExternalStorageDirectory().getPath() + "/";
            String dir = new File(path).getParent() + "/";
            values.put("relative_path", dir.startsWith(root) ? dir.substring(root.length()) : dir);
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }
        case PLAYLISTS:
            return ContentUris.withAppendedId(uri, db.insert("playlists", null, values));
        case MEMBERS:
            values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
            return ContentUris.withAppendedId(uri, db.insert("members", null, values));
        default:
            return null;
        }
    }

    /** The number the column already gives the name, else the next free one. */
    private long numberFor(String column, String nameColumn, String name) {
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM audio WHERE " + nameColumn + "=?"
            + " UNION ALL SELECT IFNULL(MAX(" + column + "), 0) + 1 FROM audio", new String[] { name })) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URIS.match(uri) == ALBUM_ART) {
            try (Cursor c = db.query("audio", new String[] { "_data" }, "album_id=?",
                new String[] { uri.getLastPathSegment() }, null, null, null)) {
                if (c.moveToFirst()) {
                    File cover = new File(new File(c.getString(0)).getParentFile(), "cover.png");
                    if (cover.exists()) return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always 0 with nothing removed, where the platform's media provider deletes the matching
        // rows and returns their count.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always 0 with nothing changed, where the platform's provider updates the matching rows,
        // for example to rename a playlist.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where the platform's media provider gives a MIME type for its audio and
        // playlist URIs.
        return null;
    }
}
