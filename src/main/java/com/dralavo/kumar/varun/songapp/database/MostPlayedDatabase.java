/*
 * Counts plays per song id and lists the most played songs. Each song has one row holding its
 * count, and the song column is UNIQUE. insertSong creates the row, incrementPlayCount raises the
 * count, and getMostPlayed reads rows highest count first and builds Song objects through
 * MediaHelper with a "N times" label. incrementPlayCount only updates an existing row, so
 * insertSong must run for a song before its count can grow.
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

public class MostPlayedDatabase extends SQLiteOpenHelper {

    private Context context;

    private static MostPlayedDatabase instance;

    public static MostPlayedDatabase getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new MostPlayedDatabase(context.getApplicationContext());
        }
        return instance;
    }

    //Database creation
    public MostPlayedDatabase(Context context) {
        // Version 6: onUpgrade drops the table, so a version change resets every count.
        super(context, "mostPlayed", null, 6);
        this.context = context;

    }

    //creating Table
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mostPlayed(id INTEGER PRIMARY KEY AUTOINCREMENT,song TEXT UNIQUE,count INTEGER)");

    }

    //upgrading table after version increase
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS mostPlayed");
        onCreate(db);

    }

    /**
     * song_id must be a decimal integer string because it is parsed for getPlayCount; anything
     * else throws NumberFormatException. A new song starts at 0. For a song already stored, the
     * UNIQUE constraint rejects the insert, insert returns -1 and the stored count stays.
     */
    public void insertSong(String song_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            ContentValues cv = new ContentValues();
            cv.put("song", song_id);
            cv.put("count", getPlayCount(Integer.parseInt(song_id)));

            db.insert("mostPlayed", null, cv);
        } finally {
            db.close();
        }
    }

    public void incrementPlayCount(int song_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Read then write: a stored count of 3 becomes 4. With no row, getPlayCount gives 0 and
        // the update matches nothing, so nothing is stored.
        int number = getPlayCount(song_id);
        number++;
        ContentValues values = new ContentValues();
        values.put("count", number);
        db.update("mostPlayed", values, "song = ?",
                new String[]{String.valueOf(song_id)});
        db.close();
    }

    public int getPlayCount(int song_id) {
        SQLiteDatabase dba = this.getReadableDatabase();

        Cursor cursor = dba.query("mostPlayed", new String[]{"id", "song", "count"}, "song= ?", new String[]{String.valueOf(song_id)}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        int result;
        try {
            // An empty cursor throws here and the catch turns that into 0, so an unknown song
            // reports 0 plays.
            result = cursor.getInt(2);
        }catch(Exception e) {
            result = 0;
        }
        if (cursor != null) cursor.close();
        return result;
    }


    public ArrayList<Song> getMostPlayed() {


        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<Song> mostPlayed = new ArrayList<>();

        try {
            Cursor cursor = db.query("mostPlayed", new String[]{"id","song"}, null, null, null, null, "count DESC");
            int column = cursor.getColumnIndex("song");
            cursor.moveToFirst();

            // The limit counts rows, not songs, so a row whose song is missing from the media
            // store still uses one of the 25 slots.
            for (int i = 0; !cursor.isAfterLast() && i < 25; i++) {
                long songId = cursor.getLong(column);

                Song song = MediaHelper.getSong(songId, context);

                // Songs that are gone from the media store are left out.
                if (song != null) {
                    // For example, a count of 12 sets the info to "12 times".
                    song.setInfo(getPlayCount((int) songId) + " times");
                    mostPlayed.add(song);
                }
                cursor.moveToNext();
            }

            cursor.close();

        } finally {
            db.close();
        }

        return mostPlayed;
    }


}
