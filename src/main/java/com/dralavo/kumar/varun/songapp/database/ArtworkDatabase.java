/*
 * Stores one artwork string and one info string per artist id in an SQLite table and reads back
 * the first match for an artist. The single shared instance comes from getInstance. Rows are
 * written with insertArtwork and read with findArtworkByArtist.
 */
package com.dralavo.kumar.varun.songapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ArtworkDatabase extends SQLiteOpenHelper {

    private static ArtworkDatabase instance;

    //Database creation
    public ArtworkDatabase(Context context) {
        // Version 7: onUpgrade drops the table on any version change, so raising this number
        // erases all stored artwork.
        super(context, "artwork", null, 7);
    }

    public static ArtworkDatabase getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new ArtworkDatabase(context.getApplicationContext());
        }
        return instance;
    }


    //creating Table
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE artwork(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "artwork TEXT," +
                "info TEXT," +
                "artist_id TEXT)");

    }

    //upgrading table after version increase
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS artwork");
        onCreate(db);
    }


    public void insertArtwork(String song_artwork, long artist_track_id, String info){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("artwork", song_artwork);
        cv.put("info", info);
        // The long id goes into a TEXT column, and findArtworkByArtist matches it by its decimal
        // string, so artist 42 is found as "42".
        cv.put("artist_id", artist_track_id);
        db.insert("artwork", null, cv);
    }

    /**
     * Returns a two-slot array holding the artwork and the info from the first matching row. With
     * no match both slots stay null, but the array itself is still returned.
     */
    public String[] findArtworkByArtist(final long artistId) {

        SQLiteDatabase db = this.getReadableDatabase();


        String[] strings = new String[2];

        Cursor cursor = db.query("artwork", new String[]{"id", "artwork", "artist_id", "info"}, "artist_id=?", new String[]{artistId +""}, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            // Indexes 1 and 3 follow the projection order id, artwork, artist_id, info.
            strings[0] = cursor.getString(1);
            strings[1] = cursor.getString(3);
        }
        if (cursor != null) cursor.close();
        return strings;
    }


}
