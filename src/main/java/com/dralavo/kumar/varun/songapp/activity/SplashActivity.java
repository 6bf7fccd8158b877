/*
 * Shows the splash layout, restores the stored colors into the shared MusicLibrary, then loads the
 * library on a background thread. That thread loads songs, builds the artist grouping, sets
 * default artwork and starts ArtistArtIntentService. MainActivity is started even if loading
 * throws, and the splash finishes itself as soon as it pauses.
 */
package com.dralavo.kumar.varun.songapp.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;

import com.sdk.core.SdkClient;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.services.ArtistArtIntentService;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.wave.music.player.pro.R;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkClient.init(this, "YOUR_API_KEY");

        setContentView(R.layout.activity_splash);

        // Prefs must be initialized before the color getters below read them.
        AppPrefs.getInstance().init(this);
        // The index is seeded from the stored toolbar color, the offset from the stored status bar
        // color.
        MusicLibrary.getInstance(this).setCurrentIndex(AppPrefs.getInstance().getColor());
        MusicLibrary.getInstance(this).setCurrentOffset(AppPrefs.getInstance().getStatusBarColor());

        loadThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause drops the splash once MainActivity covers it, so Back never returns
        // here.
        finish();
    }

    Thread loadThread = new Thread() {
        @Override
        public void run() {
            // The finally block still launches MainActivity when a query or the service start
            // throws, although the exception then ends this thread.
            try {
                MusicLibrary ml = MusicLibrary.getInstance(SplashActivity.this);
                ml.loadSongs();
                ml.groupByArtist();

                // set default artwork
                Resources res = SplashActivity.this.getResources();
                Drawable d = ResourcesCompat.getDrawable(res, R.drawable.def_icon, null);
                ml.setArtwork(d);

                // Now start artist art service.
                Intent artistIntent = new Intent(SplashActivity.this, ArtistArtIntentService.class);
                SplashActivity.this.startService(artistIntent);
            } finally {
                // launch main activity
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                SplashActivity.this.startActivity(mainIntent);
            }
        }
    };
}
