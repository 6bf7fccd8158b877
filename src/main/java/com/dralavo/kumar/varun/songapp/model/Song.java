package com.dralavo.kumar.varun.songapp.model;

/**
 * One entry of any list in the app: a song, or an album, artist, genre, folder or picker entry
 * whose slots take the caller's own meaning (see the getters).
 */
public class Song {

    private long id;
    private long albumId;
    private String title;
    private String artist;
    private String album;
    /** The date added, a genre name, a genre id or an album id, by caller. */
    private String extra;
    private String duration;
    private String path;
    /** A year, a count, a track number, a negative folder count or the picker's folder flag. */
    private int number;
    private String info;

    public Song() {
    }

    public Song(long id) {
        this.id = id;
    }

    public Song(long id, long albumId, String title, String artist, String album, String extra,
                String duration, String path, int number, String info) {
        this.id = id;
        this.albumId = albumId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.extra = extra;
        this.duration = duration;
        this.path = path;
        this.number = number;
        this.info = info;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getArtistId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getDateAdded() {
        return extra;
    }

    public String getGenre() {
        return extra;
    }

    public String getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public String getAlbumArt() {
        return path;
    }

    public int getCount() {
        return number;
    }

    public int getSongCount() {
        return number;
    }

    public int getTrackNumber() {
        return number;
    }

    public int getType() {
        return number;
    }

    public String getYear() {
        return String.valueOf(number);
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
