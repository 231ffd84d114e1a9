/*
 * Keeps pushed messages in a single SQLite table, one row per message with an auto-assigned id, so
 * rows can be counted, listed newest first or appended. The SQLiteOpenHelper base creates the
 * table on first open through onCreate and handles version changes through onUpgrade; each method
 * asks the helper for a database handle on every call.
 */
package com.dalsano.mobile.dialer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The messages received by push, shown in the messages list.
 */
public class CallDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "messages.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_MESSAGES = "messages";

    public CallDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns 'tittle' and 'subtittle' are what insertMessage() writes and what readers of
        // the cursor must ask for.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " ("
                + "message_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type INTEGER, "
                + "datetime TEXT, "
                + "tittle TEXT, "
                + "subtittle TEXT, "
                + "first INTEGER, "
                + "imageurl TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored message before recreating the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(db);
    }

    public int countMessages() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MESSAGES);
    }

    /** Every stored message, newest first. */
    public Cursor getMessages() {
        // Ordering by the autoincrement id gives reverse insertion order; the caller owns the
        // returned cursor and must close it.
        return getReadableDatabase().query(TABLE_MESSAGES, null, null, null, null, null, "message_id DESC");
    }

    public void insertMessage(String datetime, int type, String title, String message, int first, String imageUrl) {
        ContentValues values = new ContentValues();
        values.put("datetime", datetime);
        values.put("type", type);
        values.put("tittle", title);
        values.put("subtittle", message);
        values.put("first", first);
        values.put("imageurl", imageUrl);
        getWritableDatabase().insert(TABLE_MESSAGES, null, values);
    }
}
