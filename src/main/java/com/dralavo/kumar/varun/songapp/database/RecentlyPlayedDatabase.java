/*
 * Records played song ids in an SQLite table and returns up to 25 of them, newest first, as Song
 * objects built through MediaHelper. addRecentlyPlayed moves an id to the newest place by deleting
 * its old row and inserting a fresh one. getRecentlyPlayed walks the rows backwards. Both methods
 * close the database in a finally block.
 */
package com.dralavo.kumar.varun.songapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;

import java.util.ArrayList;

public class RecentlyPlayedDatabase extends SQLiteOpenHelper {

    private static RecentlyPlayedDatabase instance;

    private final Context context;

    public RecentlyPlayedDatabase(Context context) {
        // Version 5: a version change drops the table and clears the history.
        super(context, "recentlyPlayed", null, 5);
        this.context = context;
    }

    public static RecentlyPlayedDatabase getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new RecentlyPlayedDatabase(context.getApplicationContext());
        }
        return instance;
    }

    //creating Table
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recentlyPlayed(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "recentlyPlayed TEXT)");

    }

    //upgrading table after version increase
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS recentlyPlayed");
        onCreate(db);

    }

    public void addRecentlyPlayed(final long id) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor cursor = db.query("recentlyPlayed", new String[]{"id", "recentlyPlayed"}, "recentlyPlayed=?", new String[]{id + ""}, null, null, null, null);

            // query returns a cursor even when nothing matches, so this delete runs on every call;
            // deleting an id that is absent removes nothing.
            if (cursor != null) {
                db.delete("recentlyPlayed", "recentlyPlayed=?", new String[]{id + ""});
                cursor.close();
            }

            ContentValues cv = new ContentValues();
            cv.put("recentlyPlayed", id);
            // The new row gets a higher autoincrement id than any existing row. Playing songs 5, 9
            // and then 5 again leaves row 9 followed by row 5, so song 5 is listed first.
            db.insert("recentlyPlayed", null, cv);

        } finally {
            db.close();
        }

    }



    public ArrayList<Song> getRecentlyPlayed() {

        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<Song> recentlyPlayed = new ArrayList<>();

        try {
            Cursor cursor = db.query("recentlyPlayed", new String[]{"id","recentlyPlayed"}, null, null, null, null, null, null);
            int column = cursor.getColumnIndex("recentlyPlayed");
            // On an empty table moveToLast fails and leaves the cursor before the first row, so
            // the loop does not run.
            cursor.moveToLast();

            // The limit counts rows read, so ids whose songs are missing still use up slots.
            for (int i = 0; !cursor.isBeforeFirst() && i < 25; i++) {
                long songId = cursor.getLong(column);
                try {
                    Song song = MediaHelper.getSong(songId, context);
                    // Songs that are gone from the media store are left out.
                    if (song != null) recentlyPlayed.add(song);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                cursor.moveToPrevious();
            }
            cursor.close();

        } finally {
            db.close();
        }

        return recentlyPlayed;
    }
}
