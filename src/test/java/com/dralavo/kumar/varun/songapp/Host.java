package com.dralavo.kumar.varun.songapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.activity.SplashActivity;
import com.dralavo.kumar.varun.songapp.services.ArtistArtIntentService;
import com.dralavo.kumar.varun.songapp.services.DiscogsService;
import com.dralavo.kumar.varun.songapp.services.MusicService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mediaprovider.MediaProvider;

import static org.robolectric.Shadows.shadowOf;

/** The host's part, as Android would play it: the media provider, the player's media, services and the start. */
public class Host {

    public MediaProvider provider;
    public MusicService musicService;
    public MainActivity activity;

    /** Registers the media provider over the audio files of the folder and gives the player their media. */
    public Host(File music) {
        provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        provider.scan(music);
        DiscogsService.baseUrl = System.getProperty("discogs.base.url", "http://localhost:1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts SplashActivity, follows it to MainActivity and runs the services they start. */
    public MainActivity start() throws InterruptedException {
        musicService = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicService.class), musicService.onBind(null));
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent main = null;
        for (int i = 0; i < 200 && main == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            main = shadowOf(app()).getNextStartedActivity();
            if (main == null) Thread.sleep(50);
        }
        activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        runServices();
        return activity;
    }

    /** Runs the services started so far, as the system would. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                musicService.onStartCommand(intent, 0, 1);
            } else if (ArtistArtIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(ArtistArtIntentService.class, intent).create().handleIntent();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a small MP3 file of silent frames and tags it. */
    public static File writeSong(File folder, String name, String title, String artist, String album,
                                 String genre, String year, String track) throws Exception {
        File file = new File(folder, name + ".mp3");
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x44;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 80; i++) out.write(frame);
        }
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.GENRE, genre);
        tag.setField(FieldKey.YEAR, year);
        tag.setField(FieldKey.TRACK, track);
        audio.commit();
        return file;
    }
}
