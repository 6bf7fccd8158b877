// Stand-in for Android's media provider (authority "media"), which the host registers: SQLite tables under
// MediaStore's column names for audio, genres and playlists with their members, filled by reading with
// jaudiotagger the tags of the audio files it is asked to scan, as the system's media scanner does, also
// on ACTION_MEDIA_SCANNER_SCAN_FILE broadcasts.
package mediaprovider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {

    private static final List<String> AUDIO_FILES = Arrays.asList("mp3", "m4a", "ogg", "flac", "wav", "wma");
    private static final int AUDIO = 1, AUDIO_ID = 2, GENRES = 3, GENRE_ID = 4, GENRE_MEMBERS = 5,
            PLAYLISTS = 6, PLAYLIST_ID = 7, PLAYLIST_MEMBERS = 8, PLAYLIST_MEMBER_ID = 9, ALBUM_ART = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Every volume segment ("external", "internal" or any other) reaches the same tables, and
        // only these uris match; artists, albums and other MediaStore uris that Android's provider
        // serves make target throw IllegalArgumentException.
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#", GENRE_ID);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so every row, including playlists, is gone when the
        // process ends, unlike the persistent database of Android's provider.
        db = SQLiteDatabase.create(null);
        // Only these MediaStore columns exist, so a projection or selection naming any other
        // column fails in SQLite.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, year INTEGER, track INTEGER, mime_type TEXT, size INTEGER,"
                + " is_music INTEGER DEFAULT 1, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_ringtone INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                + " playlist_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio._id AS audio_id, genre_id FROM audio"
                + " JOIN audio_genres_map m ON m.audio_id = audio._id");
        db.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id,"
                + " m.play_order AS play_order, a._data, a._display_name, a.title, a.artist, a.artist_id, a.album,"
                + " a.album_id, a.duration, a.date_added, a.year, a.track, a.mime_type, a.is_music"
                + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanFile(new File(intent.getData().getPath()));
            }
        }, filter);
        return true;
    }

    /** Scans every audio file below the folder. */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) scan(file);
            else if (AUDIO_FILES.contains(extension(file))) scanFile(file);
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    /** Reads the file's tags into its audio row, or drops the row of a file that is gone. */
    public void scanFile(File file) {
        String path = file.getAbsolutePath();
        if (!file.isFile()) {
            long id = idOf("SELECT _id FROM audio WHERE _data=?", path);
            db.delete("audio_genres_map", "audio_id=?", new String[]{String.valueOf(id)});
            db.delete("audio_playlists_map", "audio_id=?", new String[]{String.valueOf(id)});
            db.delete("audio", "_data=?", new String[]{path});
            notifyChange();
            return;
        }
        AudioFile audio;
        try {
            audio = AudioFileIO.read(file);
        } catch (Exception e) {
            return;
        }
        Tag tag = audio.getTag();
        String name = file.getName();
        String title = field(tag, FieldKey.TITLE, name.substring(0, name.lastIndexOf('.')));
        String artist = field(tag, FieldKey.ARTIST, "<unknown>");
        String album = field(tag, FieldKey.ALBUM, file.getParentFile().getName());
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", title);
        values.put("artist", artist);
        // artist_id and album_id are taken from the audio table itself: a name already present
        // reuses its id, and a new name gets one more than the highest id so far, for example 4
        // when the highest is 3.
        values.put("artist_id", groupId("artist_id", "artist", artist));
        values.put("album", album);
        values.put("album_id", groupId("album_id", "album", album));
        values.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
        values.put("year", number(field(tag, FieldKey.YEAR, "")));
        values.put("track", number(field(tag, FieldKey.TRACK, "")));
        values.put("mime_type", "audio/" + extension(file));
        values.put("size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        long id = idOf("SELECT _id FROM audio WHERE _data=?", path);
        if (id > 0) {
            db.update("audio", values, "_id=?", new String[]{String.valueOf(id)});
        } else {
            values.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert("audio", null, values);
        }
        db.delete("audio_genres_map", "audio_id=?", new String[]{String.valueOf(id)});
        String genre = field(tag, FieldKey.GENRE, "");
        if (!genre.isEmpty()) {
            long genreId = idOf("SELECT _id FROM genres WHERE name=?", genre);
            if (genreId <= 0) {
                ContentValues g = new ContentValues();
                g.put("name", genre);
                genreId = db.insert("genres", null, g);
            }
            ContentValues member = new ContentValues();
            member.put("audio_id", id);
            member.put("genre_id", genreId);
            db.insert("audio_genres_map", null, member);
        }
        notifyChange();
    }

    private static String field(Tag tag, FieldKey key, String fallback) {
        String value = tag == null ? null : tag.getFirst(key);
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static int number(String text) {
        String digits = text.replaceAll("^\\D*(\\d+).*$", "$1");
        return digits.matches("\\d+") ? Integer.parseInt(digits) : 0;
    }

    /** The id the artist or album already has, or the next free one. */
    private long groupId(String idColumn, String nameColumn, String name) {
        long id = idOf("SELECT " + idColumn + " FROM audio WHERE " + nameColumn + "=?", name);
        return id > 0 ? id : DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", null);
    }

    private long idOf(String sql, String arg) {
        Cursor c = db.rawQuery(sql, new String[]{arg});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://media/external/"), null);
    }

    /** The table, and the condition of the uri's ids, that a uri addresses. */
    private String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case AUDIO: return new String[]{"audio", null};
            case AUDIO_ID: return new String[]{"audio", "_id=" + s.get(3)};
            case GENRES: return new String[]{"genres", null};
            case GENRE_ID: return new String[]{"genres", "_id=" + s.get(3)};
            case GENRE_MEMBERS: return new String[]{"genre_members", "genre_id=" + s.get(3)};
            case PLAYLISTS: return new String[]{"playlists", null};
            case PLAYLIST_ID: return new String[]{"playlists", "_id=" + s.get(3)};
            case PLAYLIST_MEMBERS: return new String[]{"playlist_members", "playlist_id=" + s.get(3)};
            case PLAYLIST_MEMBER_ID: return new String[]{"playlist_members", "playlist_id=" + s.get(3) + " AND _id=" + s.get(5)};
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static String where(String own, String selection) {
        if (own == null) return selection;
        return selection == null || selection.isEmpty() ? own : own + " AND (" + selection + ")";
    }

    /** Members are written through their map tables. */
    private static String writable(String table) {
        return table.equals("playlist_members") ? "audio_playlists_map" : table.equals("genre_members") ? "audio_genres_map" : table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] t = target(uri);
        if (sortOrder == null && t[0].equals("playlist_members")) sortOrder = "play_order";
        Cursor c = db.query(t[0], projection, where(t[1], selection), args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        values = new ContentValues(values);
        if (t[0].equals("playlist_members")) {
            String playlist = uri.getPathSegments().get(3);
            if (idOf("SELECT _id FROM playlists WHERE _id=?", playlist) <= 0) return null;
            values.put("playlist_id", playlist);
        }
        long id = db.insert(writable(t[0]), null, values);
        notifyChange();
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = target(uri);
        int n = db.update(writable(t[0]), values, where(t[1], selection), args);
        notifyChange();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri);
        int n;
        if (t[0].equals("playlist_members") || t[0].equals("genre_members")) {
            String owner = t[0].equals("playlist_members") ? "playlist_id" : "genre_id";
            n = db.delete(writable(t[0]), where(owner + "=" + uri.getPathSegments().get(3), selection), args);
        } else {
            n = db.delete(t[0], where(t[1], selection), args);
        }
        notifyChange();
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives a null type here, where Android's provider answers MIME types such as
        // vnd.android.cursor.dir/audio.
        return null;
    }

    /** The album art: the embedded picture of the album's first song that has one. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art can be opened; Android's provider also opens the audio files themselves
        // through their media uris.
        if (MATCHER.match(uri) != ALBUM_ART) throw new FileNotFoundException(uri.toString());
        Cursor c = db.rawQuery("SELECT _data FROM audio WHERE album_id=?", new String[]{uri.getLastPathSegment()});
        try {
            while (c.moveToNext()) {
                Tag tag = AudioFileIO.read(new File(c.getString(0))).getTag();
                Artwork art = tag == null ? null : tag.getFirstArtwork();
                if (art == null) continue;
                File out = new File(getContext().getCacheDir(), "albumart" + uri.getLastPathSegment());
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    stream.write(art.getBinaryData());
                }
                return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException(e.toString());
        } finally {
            c.close();
        }
        throw new FileNotFoundException("No art for " + uri);
    }
}
