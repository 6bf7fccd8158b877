/*
 * For each artist in the music library, asks Discogs for an image URI and profile text and stores
 * them in the artwork database under the id of that artist's song. groupByArtist supplies one song
 * per artist. The work runs on the IntentService worker thread and ignores the intent's contents.
 */
package com.dralavo.kumar.varun.songapp.services;

import android.content.Intent;

import com.c.a.s;
import com.dralavo.kumar.varun.songapp.database.ArtworkDatabase;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;

import java.util.ArrayList;
import java.util.List;

public class ArtistArtIntentService extends DiscogsService {

    private List<String> artistNames;

    public ArtistArtIntentService() {
        super(ArtistArtIntentService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        artistNames = new ArrayList<>();
        s.a(this, "YOUR_APP_KEY");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        List<Song> songs = MusicLibrary.getInstance(this).groupByArtist();

        for (Song song : songs) {

            try {

                String artworkString;
                String info;
                String artistName = song.getArtist();
                // Null means the search or the detail lookup failed, so nothing is stored for this
                // artist.
                String[] fetchedInfo = searchArtistInfo(artistName);

                if(fetchedInfo != null){
                    artworkString = fetchedInfo[0];
                    info = fetchedInfo[1];
                }

                else {
                    artworkString = null;
                    info = null;
                }
                if(fetchedInfo!=null) {
                    // Stored against the song's id, not the artist's name.
                    ArtworkDatabase.getInstance(this).insertArtwork(artworkString, song.getId(), info);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
