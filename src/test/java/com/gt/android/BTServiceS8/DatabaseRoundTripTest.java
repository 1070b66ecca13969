/*
 * Round-trips data through the app's SQLite stores on Robolectric: LyricsDatabase by song key,
 * GameListDatabase by JSON import, and the pedometer tables that PedometerDbHelper creates. Each
 * test opens its store on the test application context, writes, reads back and closes. The lyrics
 * test also reopens a fresh instance to show that the rows persist in the file.
 */
package com.gt.android.BTServiceS8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.gt.android.BTServiceS8.pedometer.PedometerDbHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseRoundTripTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void lyricsAreReadBackByKeyOldestFirst() {
        // open() returns the database object itself, so construction and opening chain.
        LyricsDatabase db = new LyricsDatabase(context).open();
        db.save("song-1", "[00:01.00]first");
        db.save("song-1", "[00:01.00]second");
        // A second save under the same key does not replace the first; getLyric returns the oldest
        // row.
        assertEquals("[00:01.00]first", db.getLyric("song-1"));
        assertNull(db.getLyric("song-2"));
        db.close();
        assertEquals("[00:01.00]first", new LyricsDatabase(context).open().getLyric("song-1"));
    }

    /**
     * Builds a game entry with every field the import reads; isDelete is a string, and "1" hides
     * the game from queryGames.
     */
    private static JSONObject game(String id, String title, String isDelete) throws Exception {
        return new JSONObject().put("id", id).put("pkgname", "pkg." + id).put("title", title)
            .put("en_title", title).put("icon", "").put("memo", "m").put("en_memo", "m")
            .put("regdate", "2020-01-01").put("last_update", "2020-01-02").put("isDelete", isDelete);
    }

    @Test
    public void gameImportReplacesRowsAndHidesDeleted() throws Exception {
        GameListDatabase db = new GameListDatabase(context).open();
        db.importGames(new JSONArray().put(game("1", "Alpha", "0")).put(game("2", "Beta", "0")));
        JSONArray second = new JSONArray().put(game("2", "Beta", "0")).put(game("3", "Gamma", "1"))
            .put(new JSONObject().put("id", "4"));
        // The second import replaces the first list and returns 3 for its three entries, the
        // id-only entry 4 included.
        assertEquals(3, db.importGames(second));

        // Only Beta is listed: Alpha went with the old rows, Gamma is flagged deleted and entry 4
        // does not appear.
        Cursor all = db.queryGames(null);
        assertEquals(1, all.getCount());
        assertEquals("Beta", all.getString(all.getColumnIndex("title")));
        // getPackageName still finds the deleted game 3 but not Alpha, which the import removed.
        assertEquals("pkg.3", db.getPackageName(3));
        assertNull(db.getPackageName(1));
        // The filter matches inside the title, so "et" hits Beta only.
        assertEquals(1, db.queryGames("et").getCount());

        // a database error part way through an import leaves the games as they were
        context.openOrCreateDatabase("gamelist.db", 0, null)
            .execSQL("create trigger broken before update on gamelist begin select raise(abort, 'disk'); end");
        // The trigger, added through a second connection to the same file, aborts any update of
        // gamelist. importGames then reports -1, and game 3 is still found.
        assertEquals(-1, db.importGames(new JSONArray().put(game("2", "Beta 2", "0"))));
        assertEquals("pkg.3", db.getPackageName(3));
        db.close();
    }

    @Test
    public void pedometerTablesStoreHourAndDayRows() {
        // The helper is given the file name and its own DATABASE_VERSION, and getWritableDatabase
        // creates the tables on first use.
        SQLiteDatabase db = new PedometerDbHelper(context, "pedometer.db", null,
            PedometerDbHelper.DATABASE_VERSION).getWritableDatabase();
        ContentValues day = new ContentValues();
        day.put(PedometerDbHelper.DAY, 20240102);
        day.put(PedometerDbHelper.COUNT, 1234);
        day.put(PedometerDbHelper.KILLOMETER, 0.9f);
        day.put(PedometerDbHelper.KCAL, 50);
        // insertOrThrow raises an exception instead of returning -1, so a missing table or column
        // fails the test here.
        db.insertOrThrow(PedometerDbHelper.TABLE_PEDOMETER_DAY, null, day);
        Cursor c = db.query(PedometerDbHelper.TABLE_PEDOMETER_DAY, null, null, null, null, null, null);
        // moveToFirst places the cursor on the single inserted row before any column is read.
        c.moveToFirst();
        assertEquals(1234, c.getInt(c.getColumnIndex(PedometerDbHelper.COUNT)));
        // The hour table exists but is empty, because only a day row was written.
        assertEquals(0, db.query(PedometerDbHelper.TABLE_PEDOMETER_HOUR, null, null, null, null, null, null).getCount());
        db.close();
    }
}
