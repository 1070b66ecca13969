/*
 * Keeps a local SQLite table of games that importGames fills from a JSON array, and returns it as
 * cursors for listing, title search and package lookup. Each entry is upserted by its id, then
 * every row whose id was not in the batch is deleted, so the table matches the last import. An
 * upsert that changes a row's icon clears that row's cached image blob, which updateImage fills by
 * package name. open() must run before any other method, because each method uses the database
 * field it sets.
 */
package com.gt.android.BTServiceS8;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListDatabase {
    /**
     * Creates the version-1 gamelist schema. upsertGame writes every column except image, which
     * only updateImage sets.
     */
    public static class GameListDbHelper extends SQLiteOpenHelper {
        public GameListDbHelper(Context context, String name, CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table gamelist ("
                    +"_id integer primary key autoincrement,"
                    +"pkgname text, "
                    +"title text, "
                    +"en_title text, "
                    +"icon text, "
                    +"memo text, "
                    +"en_memo text, "
                    +"reg_date datetime, "
                    +"last_update datetime, "
                    +"isDelete integer, "
                    +"image blob "
                    +");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops all rows, cached images included, and rebuilds an empty
            // table; nothing is migrated.
            db.execSQL("DROP TABLE IF EXISTS gamelist");
            onCreate(db);
        }
    }

    /**
     * Null until open() runs; close() closes it but keeps the reference.
     */
    private SQLiteDatabase database;
    private final Context context;

    private GameListDbHelper dbHelper;

    public GameListDatabase(Context _context) {
        context = _context;
        dbHelper = new GameListDbHelper(context, "gamelist.db", null, 1);
    }

    public GameListDatabase open() {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        database.close();
    }

    /**
     * Inserts when no row has this id, otherwise overwrites all text columns of that row. A null
     * memo or en_memo is stored as an empty string; the other values are stored as given.
     */
    public void upsertGame(String id, String pkgName, String title, String en_title, String icon, String memo, String en_memo, String reg_date, String last_udpate, String is_delete) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("pkgname", pkgName);
        values.put("title", title);
        values.put("en_title", en_title);
        values.put("icon", icon);
        values.put("memo", (memo != null) ? memo : "");
        values.put("en_memo", (en_memo != null) ? en_memo : "");
        values.put("reg_date", reg_date);
        values.put("last_update", last_udpate);
        values.put("isDelete", is_delete);

        if (getRowId(id) == -1) {
            database.insert("gamelist", null, values);
        } else {
            // The stored icon is read before the update so the comparison sees the old value. For
            // example, stored "a.png" and new "b.png" also set image to NULL, while an unchanged
            // icon keeps the cached image.
            String old_icon = getIcon(id);
            if (!icon.equals(old_icon)) {
                values.putNull("image");
            }
            database.update("gamelist", values, "_id=?", new String[] { id });
        }
    }

    /**
     * Returns true only if at least one row was deleted; a null or empty list deletes every row
     * instead of none.
     */
    public boolean deleteAllExcept(List<String> regIds) {
        if (regIds != null && !regIds.isEmpty()) {
            // The placeholders bind the ids themselves, e.g. ids ["3","8"] give "_id NOT IN (?,?)"
            // with args "3","8".
            String whereStr = "_id NOT IN " + toSqlList(regIds);
            long rst = database.delete("gamelist", whereStr, regIds.toArray(new String[regIds.size()]));

            return (rst > 0);
        } else {
            return deleteAll();
        }
    }

    public boolean deleteAll() {
        long rst = database.delete("gamelist", null, null);
        return (rst > 0);
    }

    /**
     * Hides rows whose isDelete is 1. Rows whose isDelete is NULL are left out too, because
     * NULL!=1 is not true in SQL.
     */
    public Cursor getAllGames() {
        return database.query("gamelist", new String[] { "_id", "pkgname", "title", "en_title",
                            "icon", "memo", "en_memo", "reg_date", "last_update", "isDelete", "image" },
                            "isDelete!=1", null, null, null, "_id asc");
    }

    /**
     * Matches the key anywhere in title, but not in en_title. A % or _ in the key acts as a LIKE
     * wildcard.
     */
    public Cursor searchByTitle(String key) {
        return database.query("gamelist", new String[] { "_id", "pkgname", "title", "en_title",
                        "icon", "memo", "en_memo", "reg_date", "last_update", "isDelete", "image" },
                        "isDelete!=1 AND title like ?", new String[] { "%" + key + "%" }, null, null, "_id asc");
    }

    /**
     * Returns null when no row has this id; the finally block closes the cursor on both paths.
     */
    public String getPackageName(long id) {
        Cursor c = database.query("gamelist", new String [] {"pkgname"},
                     "_id=?", new String[] { Long.toString(id) }, null, null, null, null);

        try {
            if (c.moveToFirst()) {
                return c.getString(c.getColumnIndex("pkgname"));
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    /**
     * A null or empty key lists all visible games; any other key searches titles. The cursor is
     * moved to its first row so callers can read it at once; on an empty result it has no current
     * row.
     */
    public Cursor queryGames(String searchKey) {
        Cursor cursor;

        if (searchKey == null || searchKey.length() == 0) {
            cursor = getAllGames();
        } else {
            cursor = searchByTitle(searchKey);
        }

        if (cursor != null) cursor.moveToFirst();

        return cursor;
    }

    private int getRowId(String id) {
        int rowId = -1;
        Cursor c = database.query("gamelist", new String[] { "_id" }, "_id=?", new String[] { id }, null, null, null, null);
        if (c.moveToFirst()) {
            rowId = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();

        return rowId;
    }

    private String getIcon(String id) {
        String icon = null;
        Cursor c = database.query("gamelist", new String[] { "icon" }, "_id=?", new String[] { id }, null, null, null, null);
        if (c.moveToFirst()) {
            icon = c.getString(c.getColumnIndex("icon"));
        }
        c.close();

        return icon;
    }

    /**
     * Builds one ? per id for an IN clause, e.g. three ids give "(?,?,?)"; an empty list would
     * give "()", which deleteAllExcept never passes.
     */
    private String toSqlList(List<String> ids) {
        StringBuilder sb = new StringBuilder();

        sb.append("(");
        int count = ids.size();
        for (int i=0; i<count; i++) {
            sb.append("?");

            if (i< count - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Matches by pkgname, not _id, so every row with this package gets the same image. Returns how
     * many rows changed, 0 if none.
     */
    public int updateImage(String packageName, byte[] imgBuf) {
        ContentValues values = new ContentValues();
        values.put("image", imgBuf);

        int count = database.update("gamelist", values, "pkgname=?", new String[] { packageName });

        return count;
    }

    /**
     * Upserts the whole batch in one transaction and returns results.length(), which counts
     * skipped entries too. Entries that fail to parse never reach regIds, so the cleanup deletes
     * their rows. The cleanup is part of the transaction: after an SQLException nothing changes
     * and -1 is returned.
     */
    public int importGames(JSONArray results) {
        // count is both the loop index and the return value, so after the loop it equals
        // results.length().
        int count = 0;

        List<String> regIds = new ArrayList<String>();
        try {
            database.beginTransaction();

            for (; count < results.length(); count++) {
                try {
                    // Every getString argument is evaluated before upsertGame runs, so an entry
                    // missing any key throws here and writes nothing.
                    JSONObject game = results.getJSONObject(count);

                    String gameId = game.getString("id");
                    upsertGame(gameId,
                            game.getString("pkgname"),
                            game.getString("title"),
                            game.getString("en_title"),
                            game.getString("icon"),
                            game.getString("memo"),
                            game.getString("en_memo"),
                            game.getString("regdate"),
                            game.getString("last_update"),
                            game.getString("isDelete"));

                    regIds.add(gameId);
                } catch (JSONException e) {
                    continue;
                }
            }

            // delete games that won't be included in this import
            deleteAllExcept(regIds);

            database.setTransactionSuccessful();
        } catch (SQLException ex) {
            count = -1;
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise the
            // upserts and the delete roll back together.
            database.endTransaction();
        }

        return count;
    }
}
