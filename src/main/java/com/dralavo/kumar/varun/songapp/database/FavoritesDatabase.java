/*
 * Keeps favourite song ids in a one-column SQLite table and turns them back into Song objects
 * through MediaHelper. addFavorite and removeFavorite write ids, and getFavorites reads every row
 * and looks each id up. Each method opens the database and closes it in a finally block. The
 * shared instance is created lazily by getInstance.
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

public class FavoritesDatabase extends SQLiteOpenHelper {

    private static FavoritesDatabase instance;

    private ArrayList<Song> cache = new ArrayList<>();

    /**
     * Passed to MediaHelper.getSong; when built through getInstance it is the application context.
     */
    private final Context context;

    //Database creation
    public FavoritesDatabase(Context context) {

        // Version 5: onUpgrade drops the table, so a version change clears all favourites.
        super(context,"favorites", null, 5);
        this.context = context;

    }
    public static FavoritesDatabase getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new FavoritesDatabase(context.getApplicationContext());
        }
        return instance;
    }

    //creating Table
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favorites(id INTEGER PRIMARY KEY AUTOINCREMENT,favorites TEXT)");

    }

    //upgrading table after version increase
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS favorites");
        onCreate(db);

    }

    public void addFavorite(final long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            db.query("favorites", new String[]{"id","favorites"}, "favorites=?", new String[]{id+""}, null, null, null, null).close();
            // Deleting any existing row for this id before inserting keeps one row per song, and
            // re-adding a favourite gives it a new, higher row id.
            db.delete("favorites","favorites=?",new String[] {id+""});

            ContentValues cv = new ContentValues();
            cv.put("favorites", id);
            db.insert("favorites", null, cv);
        } finally {
            db.close();
        }
    }

    /**
     * Deletes every row holding this id; an id that is not stored changes nothing.
     */
    public void removeFavorite(final long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.query("favorites", new String[]{"id","favorites"}, "favorites=?", new String[]{id+""}, null, null, null, null).close();
            db.delete("favorites","favorites=?",new String[] {id+""});


        } finally {
            db.close();
        }
    }

    public ArrayList<Song> getFavorites() {

        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<Song> favorites = new ArrayList<>();

        try {
            Cursor cursor = db.query("favorites", new String[]{"id","favorites"}, null, null, null, null, null, null);
            // Songs come back in the order the cursor yields rows. An empty table gives an empty
            // list, because isAfterLast is true straight after moveToFirst.
            int column = cursor.getColumnIndex("favorites");
            cursor.moveToFirst();

            while ((!cursor.isAfterLast())) {
                long id = cursor.getLong((column));
                try {
                    // A lookup that throws is printed and skipped, so one bad id does not stop the
                    // rest of the list.
                    Song song = MediaHelper.getSong(id, context);
                    // Songs that are gone from the media store are left out.
                    if (song != null) favorites.add(song);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }

            cursor.close();

        } finally {
            db.close();
        }

        return favorites;
    }



}
