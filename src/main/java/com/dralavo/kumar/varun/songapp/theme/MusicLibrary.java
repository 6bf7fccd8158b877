/*
 * Holds the device's audio library in one shared instance and builds list views of it from
 * MediaStore queries. Each query reads external audio rows through the context last passed to
 * getInstance, skips rows flagged as alarm, notification or ringtone, and wraps each kept row in a
 * Song. The grouping methods then sort those tracks and collapse runs of equal album or artist
 * into one Song per group, with the run length in the slot that loadSongs fills with the year.
 * Results are stored in the public list fields as well as returned, and the artwork bitmap and two
 * stored ints also live here.
 */
package com.dralavo.kumar.varun.songapp.theme;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.dralavo.kumar.varun.songapp.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MusicLibrary {

    /**
     * Each list is filled by one method: songs by loadSongs, artists and albumTracks by
     * groupByArtist, groupedSongs by groupByAlbum, and genres by getGenres. Each stays null until
     * its method runs.
     */
    public List<Song> songs, artists, genres, albumTracks, groupedSongs;

    public Bitmap artwork;

    private int currentIndex, currentOffset;

    /**
     * Overwritten on every getInstance call, so queries use whichever context was passed most
     * recently. It must be set before any query method runs.
     */
    private static Context appContext;

    private List<Song> allTracks;

    private MusicLibrary() {
    }

    /**
     * The nested holder class is initialized on first access, which creates the instance lazily
     * and only once. JVM class-initialization locking guards concurrent first calls.
     */
    private static class InstanceHolder {
        private static final MusicLibrary instance = new MusicLibrary();
    }

    public static MusicLibrary getInstance(Context context) {
        MusicLibrary.appContext = context;
        return InstanceHolder.instance;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getCurrentOffset() {
        return currentOffset;
    }

    public void setCurrentOffset(int currentOffset) {
        this.currentOffset = currentOffset;
    }

    /**
     * Reloads tracks through loadTracks, sorts them by album ignoring case, then counts runs of
     * equal album names. Example: albums A, a, B sort in that order. The loop counts A twice, then
     * on reaching B emits (A, 2) and restarts the count at 1, and the final add emits (B, 1).
     */
    public List<Song> groupByAlbum() {

        loadTracks();
        groupedSongs = new ArrayList<>();

        Collections.sort(allTracks, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                // A null album compares after every named album, so those tracks gather at the end
                // of the list.
                if (rhs.getAlbum() == null) {
                    return lhs.getAlbum() == null ? 0 : -1;
                } else {
                    return lhs.getAlbum() == null ? 1 : lhs.getAlbum().toLowerCase().compareTo(rhs.getAlbum().toLowerCase());
                }
            }
        });
        // An empty library returns allTracks itself and leaves groupedSongs as the new empty list.
        if (allTracks.size() == 0) {
            return allTracks;
        } else {
            Song first = allTracks.get(0);
            int n = 0;
            for (Song current : allTracks) {
                // A null album never matches, so each track that has one closes the current group
                // and starts an entry of its own.
                if (current.getAlbum() != null && current.getAlbum().equalsIgnoreCase(first.getAlbum())) {
                    n++;
                } else {
                    groupedSongs.add(new Song(first.getId(), 0, null, null, first.getAlbum(), null, null, null, n, null));
                    // reset count number;
                    n = 1;
                    first = current;
                }
            }

            groupedSongs.add(new Song(first.getId(), 0, null, null, first.getAlbum(), null, null, null, n,
                    null));
            return groupedSongs;
        }
    }

    /**
     * Queries every external audio row and keeps rows whose alarm, notification and ringtone flags
     * sum to zero and whose duration is not null. The result is sorted by title.
     */
    public List<Song> loadSongs() {
        songs = new ArrayList<Song>();
        ContentResolver musicResolver = appContext.getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // With a null or empty cursor the loop is skipped and an empty list is returned.
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            // get columns
            int titleColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
            int idColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
            int albumIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
            int albumColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM);
            int durationColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);
            int dataColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA);
            int dateColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int yearAddedColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
            int isAlarm = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.IS_ALARM);
            int isNotification = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION);
            int isRingtone = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.IS_RINGTONE);
            do {
                // Here the Song id is the track's own media id and the second argument is its
                // album id, unlike in loadTracks.
                long thisId = musicCursor.getLong(idColumn);
                long albumId = musicCursor.getLong(albumIdColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtistName = musicCursor.getString(artistColumn);
                String thisAlbumName = musicCursor.getString(albumColumn);
                String thisTrackSource = musicCursor.getString(dataColumn);
                String durationString = musicCursor.getString(durationColumn);
                String dateAddedString = musicCursor.getString(dateColumn);
                int yearAddedInt = musicCursor.getInt(yearAddedColumn);
                // Each flag is 0 or 1 per row, so any nonzero sum marks a system sound that is
                // left out.
                int which = musicCursor.getInt(isAlarm) + musicCursor.getInt(isNotification) + musicCursor.getInt(isRingtone);
                if (which == 0) {
                    if (durationString != null) {
                        songs.add(new Song(thisId, albumId, thisTitle, thisArtistName, thisAlbumName, dateAddedString,
                                durationString, thisTrackSource, yearAddedInt, null));
                    }
                }

            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) musicCursor.close();

        // sort by title
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getTitle() == null) {
                    return lhs.getTitle() == null ? 0 : -1;
                } else {
                    return lhs.getTitle() == null ? 1 : lhs.getTitle().compareTo(rhs.getTitle());
                }
            }
        });

        return songs;
    }

    /**
     * Same filtering as loadSongs, but the album id goes into the first Song argument and 0 into
     * the second. groupByAlbum therefore reports album ids.
     */
    public List<Song> loadTracks() {
        // allTracks is rebuilt on every call, so groupByAlbum always works from a fresh query.
        allTracks = new ArrayList<Song>();
        ContentResolver musicResolver = appContext.getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            // get columns
            int titleColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
            int albumIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
            int albumColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM);
            int durationColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);
            int dataColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA);
            int dateColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int yearAddedColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
            int isAlarm = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.IS_ALARM);
            int isNotification = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION);
            int isRingtone = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.IS_RINGTONE);
            do {
                long albumId = musicCursor.getLong(albumIdColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtistName = musicCursor.getString(artistColumn);
                String thisAlbumName = musicCursor.getString(albumColumn);
                String thisTrackSource = musicCursor.getString(dataColumn);
                String durationString = musicCursor.getString(durationColumn);
                String dateAddedString = musicCursor.getString(dateColumn);
                int yearAddedInt = musicCursor.getInt(yearAddedColumn);
                int which = musicCursor.getInt(isAlarm) + musicCursor.getInt(isNotification) + musicCursor.getInt(isRingtone);
                if (which == 0) {
                    if (durationString != null) {
                        allTracks.add(new Song(albumId, 0, thisTitle, thisArtistName, thisAlbumName, dateAddedString, durationString,
                                thisTrackSource, yearAddedInt, null));
                    }
                }
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) musicCursor.close();
        // sort by title
        Collections.sort(allTracks, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getTitle() == null) {
                    return lhs.getTitle() == null ? 0 : -1;
                } else {
                    return lhs.getTitle() == null ? 1 : lhs.getTitle().compareTo(rhs.getTitle());
                }
            }
        });

        return allTracks;
    }

    /**
     * Loads tracks keyed by artist id, sorts them by artist ignoring case with nulls last, and
     * emits one Song per artist run. Each entry carries the artist id and name, the first track's
     * album-id string in the dateAdded slot, its path, and the run length as the count. Example:
     * artists Bo, bo, Cy give (Bo, 2) and (Cy, 1).
     */
    public List<Song> groupByArtist() {

        // albumTracks must be a fresh list before loadAlbumTracks runs, because that method
        // appends to it without creating it.
        albumTracks = new ArrayList<Song>();
        artists = new ArrayList<Song>();
        loadAlbumTracks();

        Collections.sort(albumTracks, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getArtist() == null) {
                    return lhs.getArtist() == null ? 0 : -1;
                } else {
                    return lhs.getArtist() == null ? 1 : lhs.getArtist().compareToIgnoreCase(rhs.getArtist());
                }
            }
        });
        // With no rows, the empty albumTracks list is returned and artists stays empty.
        if (albumTracks.size() == 0) {
            return albumTracks;
        } else {
            Song first = albumTracks.get(0);
            int n = 0;
            for (Song current : albumTracks) {
                if (current.getArtist() != null && current.getArtist().equalsIgnoreCase(first.getArtist())) {
                    n++;
                } else {
                    artists.add(new Song(first.getId(), 0, null, first.getArtist(), null, first.getDateAdded(), null, first.getPath(), n, null));
                    n = 1;
                    first = current;
                }
            }

            // The final artist entry, like the others, takes the id of its first track.
            artists.add(new Song(first.getId(), 0, null, albumTracks.get(albumTracks.size() - 1).getArtist(),
                    null, first.getDateAdded(), null, first.getPath(), n, null));
            return artists;
        }
    }

    /**
     * Appends one Song per non-system audio row to albumTracks, which the caller must already have
     * set. Unlike loadSongs, it keeps rows with a null duration and does not sort.
     */
    public void loadAlbumTracks() {

        ContentResolver musicResolver = appContext.getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);
        // A null cursor returns before close; otherwise the cursor is closed whether or not it had
        // rows.
        if (musicCursor == null) {
            return;
        } else if (musicCursor.moveToFirst()) { // get columns

            int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int albumColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int dataColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int isAlarm = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.IS_ALARM);
            int isNotification = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION);
            int isRingtone = musicCursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);

            // add songs to list
            do {
                long artistId = musicCursor.getLong(artistIdColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtistName = musicCursor.getString(artistColumn);
                String thisAlbumName = musicCursor.getString(albumColumn);
                String thisTrackSource = musicCursor.getString(dataColumn);
                // The album id is read as a string and stored in the dateAdded slot of Song.
                // groupByArtist copies that slot into each artist entry.
                String albumId = musicCursor.getString(albumIdColumn);
                int which = musicCursor.getInt(isAlarm) + musicCursor.getInt(isNotification) + musicCursor.getInt(isRingtone);
                if (which == 0)
                    albumTracks.add(new Song(artistId, 0, thisTitle, thisArtistName, thisAlbumName, albumId, null, thisTrackSource, 0, null));
            } while (musicCursor.moveToNext());
        }
        musicCursor.close();
    }

    /**
     * Rebuilds genres through queryGenres and sorts them by name, which each entry keeps in its
     * dateAdded slot, with nulls last.
     */
    public List<Song> getGenres() {

        genres = new ArrayList<Song>();
        queryGenres();

        Collections.sort(genres, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getDateAdded() == null) {
                    return lhs.getDateAdded() == null ? 0 : -1;
                } else {
                    return lhs.getDateAdded() == null ? 1 : lhs.getDateAdded().compareTo(rhs.getDateAdded());
                }
            }
        });
        return genres;
    }

    /**
     * For each genre row, runs a second query on that genre's members and adds a Song holding the
     * genre id, its name in the dateAdded slot and the member count. Genres with no members are
     * skipped. genres must already be a list, which getGenres ensures.
     */
    public void queryGenres() {
        final String[] columns = {android.provider.MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID};
        final String[] c_id = {MediaStore.Audio.Genres.Members.DISPLAY_NAME};
        Cursor cursor = null;
        Cursor cursor1 = null;
        long id = 0;
        cursor = appContext.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, columns, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                // The _ID value is read as text and parsed, so a non-numeric value would throw
                // NumberFormatException.
                id = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID)));

                Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);

                cursor1 = appContext.getContentResolver().query(uri, c_id, null, null, null);
                if (cursor1 != null && cursor1.getCount() > 0) {
                    genres.add(new Song(id, 0, null, null, null, cursor.getString(nameColumn), null, null, cursor1.getCount(), null));
                }
                // Each member cursor is closed inside the loop, so at most one is open at a time.
                if (cursor1 != null) cursor1.close();

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Renders the drawable into a new ARGB_8888 bitmap at its intrinsic size and stores it in
     * artwork. The drawable must not be null.
     */
    public void setArtwork(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                artwork = bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap = null;
        // Drawables with no intrinsic size, such as plain colors, report -1, so a 1x1 bitmap is
        // used for them. Example: a 96x96 icon yields a 96x96 bitmap, and a color drawable yields
        // a single pixel.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the caller's drawable, which keeps this bitmap's size after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        artwork =  bitmap;
    }
}
