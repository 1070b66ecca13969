/*
 * Binds game rows from a cursor to the item_game layout, choosing the Korean or English text
 * columns by the device's language and decoding each row's image blob into the icon. CursorAdapter
 * calls newView once per recycled view and bindView for each row shown, so all per-row work sits
 * in bindView. The cursor passed to the constructor stays owned by the adapter and is handed back
 * through getListCursor.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Game list rows from GameListDatabase: icon, title and memo. Korean locales show title/memo,
 * others en_title/en_memo. The item id is the row's _id.
 */
public class GameListAdapter extends CursorAdapter {

    public GameListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    public Cursor getListCursor() {
        return getCursor();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_game, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Only the language part of the locale is compared, so any Korean region such as ko_KR
        // shows the Korean columns, and every other language falls back to the en_ columns.
        boolean isKorean = context.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("ko");
        String title = cursor.getString(cursor.getColumnIndex(isKorean ? "title" : "en_title"));
        String memo = cursor.getString(cursor.getColumnIndex(isKorean ? "memo" : "en_memo"));
        ((TextView) view.findViewById(R.id.game_title)).setText(title);
        ((TextView) view.findViewById(R.id.game_memo)).setText(memo);

        ImageView icon = (ImageView) view.findViewById(R.id.game_icon);
        // The image is decoded again on every bind, since views are recycled across rows; a row
        // with a null blob gets the launcher icon, so a recycled view never keeps the previous
        // row's picture.
        byte[] image = cursor.getBlob(cursor.getColumnIndex("image"));
        if (image != null)
            icon.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        else
            icon.setImageResource(R.drawable.ic_launcher);
    }
}
