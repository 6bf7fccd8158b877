package com.dralavo.kumar.varun.songapp.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;

import com.dralavo.kumar.varun.songapp.model.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers over the media store, the files' tags, playlists and bitmaps.
 */
public class MediaHelper {

    private static final String TAG = MediaHelper.class.getSimpleName();
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    private MediaHelper() {
    }

    /** One column of the audio row with this id, or null when there is no such row. */
    private static String column(long id, Context context, String column) {
        Cursor cursor = context.getContentResolver().query(AUDIO, new String[]{column},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The songs of a query on audio rows (or on members views, whose audio id is idColumn). */
    private static List<Song> songs(Context context, Uri uri, String idColumn, String selection, String[] args) {
        List<Song> songs = new ArrayList<>();
        Cursor c = context.getContentResolver().query(uri, null, selection, args, MediaStore.Audio.Media.TITLE);
        if (c == null) return songs;
        while (c.moveToNext()) {
            songs.add(new Song(c.getLong(c.getColumnIndex(idColumn)),
                    c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                    c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                    c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                    c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                    c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)),
                    c.getString(c.getColumnIndex(MediaStore.Audio.Media.DURATION)),
                    c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)),
                    c.getInt(c.getColumnIndex(MediaStore.Audio.Media.YEAR)), null));
        }
        c.close();
        return songs;
    }

    public static Song getSong(long id, Context context) {
        List<Song> songs = songs(context, AUDIO, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)});
        return songs.isEmpty() ? null : songs.get(0);
    }

    /** The _id of the first row of uri whose column equals value, or none when there is no such row. */
    private static long idWhere(Context context, Uri uri, String column, String value, long none) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{BaseColumns._ID},
                column + "=?", new String[]{value}, null);
        if (cursor == null) return none;
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : none;
        } finally {
            cursor.close();
        }
    }

    /** The id of the audio row of this file, or 0 when the media store has none. */
    public static long getSongIdByPath(Context context, String path) {
        return idWhere(context, AUDIO, MediaStore.Audio.Media.DATA, path, 0);
    }

    public static String getDataPath(long id, Context context) {
        return column(id, context, MediaStore.Audio.Media.DATA);
    }

    public static String getSongTitle(long id, Context context) {
        return column(id, context, MediaStore.Audio.Media.TITLE);
    }

    public static String getArtistName(long id, Context context) {
        return column(id, context, MediaStore.Audio.Media.ARTIST);
    }

    public static String getAlbumName(long id, Context context) {
        return column(id, context, MediaStore.Audio.Media.ALBUM);
    }

    public static String getYear(long id, Context context) {
        return column(id, context, MediaStore.Audio.Media.YEAR);
    }

    /** The duration in milliseconds. */
    public static String getDuration(long id, Context context) {
        return column(id, context, MediaStore.Audio.Media.DURATION);
    }

    public static String getAlbumId(long id, Context context) {
        return column(id, context, MediaStore.Audio.Media.ALBUM_ID);
    }

    /** The artist of the first song of this album, or null. */
    public static String getArtistForAlbum(String album, Context context) {
        List<Song> songs = getSongsByAlbum(context, album);
        return songs.isEmpty() ? null : songs.get(0).getArtist();
    }

    public static List<Song> getSongsByArtist(Context context, String artist) {
        return songs(context, AUDIO, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST + "=?", new String[]{artist});
    }

    public static List<Song> getSongsByAlbum(Context context, String album) {
        return songs(context, AUDIO, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM + "=?", new String[]{album});
    }

    public static List<Song> getSongsByGenre(Context context, String genreId) {
        return songs(context, MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genreId)),
                MediaStore.Audio.Genres.Members.AUDIO_ID, null, null);
    }

    /** The id of the genre with this name, or -1. */
    public static long getGenreId(Context context, String name) {
        return idWhere(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, MediaStore.Audio.Genres.NAME, name, -1);
    }

    /** "m:ss" of a duration in milliseconds. */
    public static String formatDurationMillis(String millis) {
        return formatDurationSeconds(String.valueOf(Long.parseLong(millis) / 1000));
    }

    /** "m:ss" of a duration in seconds. */
    public static String formatDurationSeconds(String seconds) {
        long s = Long.parseLong(seconds);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** The mean colour of the bitmap's pixels, opaque. */
    public static int averageColor(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        long r = 0, g = 0, b = 0;
        for (int p : pixels) {
            r += Color.red(p);
            g += Color.green(p);
            b += Color.blue(p);
        }
        int n = Math.max(1, pixels.length);
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /** Scales the bitmap by scale, then box-blurs it across and down with the given radius. */
    public static Bitmap blurBitmap(Bitmap source, float scale, int radius) {
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        pixels = boxBlur(boxBlur(pixels, w, h, radius, 1, w), w, h, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One pass of a box blur along lines whose pixels lie step apart, the lines next apart. */
    private static int[] boxBlur(int[] in, int w, int h, int radius, int step, int next) {
        int[] out = new int[in.length];
        int length = step == 1 ? w : h, lines = step == 1 ? h : w;
        for (int line = 0; line < lines; line++) {
            int base = line * next;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
                    int p = in[base + k * step];
                    a += Color.alpha(p);
                    r += Color.red(p);
                    g += Color.green(p);
                    b += Color.blue(p);
                }
                out[base + i * step] = Color.argb(a / n, r / n, g / n, b / n);
            }
        }
        return out;
    }

    /** Appends the song to the playlist's members. */
    public static void addToPlaylist(ContentResolver resolver, int audioId, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members._ID}, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, count + 1);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        resolver.insert(uri, values);
    }

    public static void removeFromPlaylist(ContentResolver resolver, int audioId, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(audioId)});
    }

    /**
     * Writes title, artist, album and genre (tags[0..3]) into the file, each only where its entry
     * is not empty, and tags[4] as the album art when it names an image file; the audio row with
     * this id takes the new title, artist and album.
     */
    public static void updateTags(Context context, String path, long id, List<String> tags) {
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE};
        String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM};
        ContentValues values = new ContentValues();
        try {
            AudioFile file = AudioFileIO.read(new File(path));
            Tag tag = file.getTagOrCreateAndSetDefault();
            for (int i = 0; i < keys.length && i < tags.size(); i++) {
                String value = tags.get(i);
                if (value == null || value.trim().isEmpty()) continue;
                tag.setField(keys[i], value.trim());
                if (i < columns.length) values.put(columns[i], value.trim());
            }
            if (tags.size() > 4 && tags.get(4) != null && new File(tags.get(4)).isFile()) {
                tag.deleteArtworkField();
                tag.setField(ArtworkFactory.createArtworkFromFile(new File(tags.get(4))));
            }
            file.commit();
        } catch (Exception e) {
            Log.e(TAG, "Could not write the tags of " + path, e);
            return;
        }
        if (values.size() > 0) {
            context.getContentResolver().update(ContentUris.withAppendedId(AUDIO, id), values, null, null);
        }
    }

    /** Asks the media scanner to read these files again. */
    public static void scanMediaFiles(Context context, String[] paths) {
        for (String path : paths) {
            if (path != null) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
            }
        }
    }

    /** Tints the text cursor of the field. */
    public static void setCursorColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= 29) {
            Drawable cursor = editText.getTextCursorDrawable();
            if (cursor != null) {
                cursor = cursor.mutate();
                cursor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                editText.setTextCursorDrawable(cursor);
            }
        }
    }
}
