/*
 * Hosts the app's single screen: a library area in parent_container, a sliding-up now-playing
 * panel, and overlay screens (equalizer, queue, settings, FAQ, about, what's new) placed in the
 * queue_replace container with back-stack entries. Playback lives in MusicService, which is bound
 * in onResume; once connected, showTrack fills the panel header for the service's current index
 * and bindTrackControls fills the full player, and the activity registers as the service's
 * listener so onSongChanged repeats that pair for each new track. bindTrackControls and
 * ArtworkLoadTask read the artwork and albumArtUri fields that showTrack sets, which is why every
 * caller runs showTrack first for the same index. A "show_panel" broadcast takes the same path for
 * a given queue position, forcing playback to start there. Back presses unwind overlay fragments
 * first, then the expanded panel, then search, then the nested back stacks inside the library
 * tabs.
 */
package com.dralavo.kumar.varun.songapp.activity;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.c.a.s;
import com.dralavo.kumar.varun.songapp.adapters.CursorListAdapter;
import com.dralavo.kumar.varun.songapp.database.FavoritesDatabase;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.fragment.AboutFragment;
import com.dralavo.kumar.varun.songapp.fragment.AlbumListFragment;
import com.dralavo.kumar.varun.songapp.fragment.ArtistDetailFragment;
import com.dralavo.kumar.varun.songapp.fragment.ArtistFragment;
import com.dralavo.kumar.varun.songapp.fragment.EqualizerFragment;
import com.dralavo.kumar.varun.songapp.fragment.FaqFragment;
import com.dralavo.kumar.varun.songapp.fragment.FolderFragment;
import com.dralavo.kumar.varun.songapp.fragment.GenresTabFragment;
import com.dralavo.kumar.varun.songapp.fragment.MainFragment;
import com.dralavo.kumar.varun.songapp.fragment.PlaylistsFragment;
import com.dralavo.kumar.varun.songapp.fragment.QueueFragment;
import com.dralavo.kumar.varun.songapp.fragment.SearchFragment;
import com.dralavo.kumar.varun.songapp.fragment.SettingsFragment;
import com.dralavo.kumar.varun.songapp.fragment.SongListFragment;
import com.dralavo.kumar.varun.songapp.fragment.WhatsNewFragment;
import com.dralavo.kumar.varun.songapp.media.ImageRequestOptions;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.receivers.MusicAppWidgetProvider;
import com.dralavo.kumar.varun.songapp.services.MusicService;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.dralavo.kumar.varun.songapp.theme.SwipeListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.wave.music.player.pro.R;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Most view fields below are looked up with findViewById inside showTrack and bindTrackControls
 * rather than in onCreate, so they stay null until a track has been shown; the layout methods
 * null-check them for that reason.
 */
public class MainActivity extends AppCompatActivity implements ServiceProvider, SongListFragment.OnSongsChangedListener,
       MusicService.PlaybackListener, SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Set only in onServiceConnected. showTrack, togglePlayPause, bindTrackControls and the
     * control listeners dereference it directly, so they must run after the service connection has
     * been made.
     */
    public MusicService musicService;
    /**
     * Set to true on connection and again in bindTrackControls, and back to false in
     * onServiceDisconnected.
     */
    public boolean serviceBound=false;
    /**
     * After showTrack or onServiceConnected this is the service's own playlist object (a plain
     * reference assignment), so the pos arguments of addToFavorites, shareTrack, showSongDetails
     * and showPlaylistPicker index the live queue.
     */
    private List<Song> queueSongs = new ArrayList<>();

    LinearLayout parentLayout;
    public List<Song> albums;


    /**
     * Static, so the last panel state outlives this instance and can be read without a reference
     * to it: 1 after onPanelExpanded, 0 after onPanelCollapsed, and unchanged by anchored or
     * hidden states.
     */
    public static int panelOpenState;
    View outerLineView;

    public SlidingUpPanelLayout slidingLayout;
    LinearLayout pausePanel, queueLayout, visualizerLayout;
    SearchView searchView;
    MenuItem searchMenuItem;
    private CursorListAdapter suggestionsAdapter;
    private TextView headerPlayText = null;
    /**
     * The fragment placed in parent_container by onCreate; onBackPressed and refresh reach into
     * its toolbar, titleView and pagerAdapter, so those must exist by the time a back press or
     * refresh arrives.
     */
    MainFragment homeFragment=new MainFragment();
    /**
     * Only the value 1 is tested in this class: with pendingCollapse set, losing search focus then
     * collapses the panel after a delay.
     */
    public int searchMode = 0;
    private BroadcastReceiver showPanelReceiver;

    int minBandLevel, maxBandLevel;
    public Equalizer mEqualizer = null;
    public BassBoost mBassBoost = null;

    /**
     * One handler for the sleep timer, so the start button can cancel any earlier timer with
     * removeCallbacksAndMessages(null) before posting a new one.
     */
    Handler timerHandler = new Handler();
    /**
     * Read and cleared by the search view's focus listener; while true (and searchMode is 1)
     * losing focus schedules a panel collapse 1.5 s later.
     */
    boolean pendingCollapse = false;


    /**
     * Used by showCollapsedLayout only while useCustomStatusBar is true; otherwise the color from
     * AppPrefs wins. Each back-navigation path in onBackPressed resets the flag to false.
     */
    public int statusBarColor;
    public boolean useCustomStatusBar = false;
    /**
     * Consulted in onPrepareOptionsMenu; code that changes it calls invalidateOptionsMenu so the
     * search item is re-shown or hidden at once.
     */
    public boolean searchMenuVisible=true;
    public boolean isMainScreen = true;

    ImageView mainImage;
    LinearLayout rootLayout;
    LinearLayout backContainer;
    /**
     * artwork is the full-size album art (or placeholder) loaded in showTrack and handed to the
     * service by ArtworkLoadTask in mode 1; smallArtwork is a 30 dp thumbnail; blurredBackground
     * is built by blurBackground and its average color tints the status bar and the service
     * background.
     */
    Bitmap artwork, smallArtwork, artworkBitmap, blurredBackground;
    Uri albumArtUri;

    TextView songTitleView, songArtistView;

    /**
     * Playlist id to name, filled from MediaStore rows in showPlaylistPicker and by the
     * create-playlist flow; getPlaylistId searches it by name.
     */
    Map<Long, String> playlistNames = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s.a(this,"YOUR_API_KEY");
        // Later calls such as getIconColor and getStatusBarColor go through this singleton, so it
        // is initialised before any track or layout code runs.
        AppPrefs.getInstance().init(this);

        setContentView(R.layout.activity_main);


        // shouldShowWhatsNew returns true only the first time its key is missing and writes the
        // key at once, so this showcase appears once per set of stored preferences.
        if(shouldShowWhatsNew())
            new ShowcaseView.Builder(MainActivity.this, true)
                    .setTarget(Target.NONE)
                    .setContentTitle(R.string.note)
                    .setContentText(R.string.whats_new_message)
                    .setStyle(R.style.CustomShowcaseTheme1)
                    .hideOnTouchOutside()
                    .build();

        // On a first run shouldClearData and shouldShowAlert are called only to write their flags;
        // their results are ignored. That way a fresh install never clears its data in onDestroy
        // and never sees the theme alert below.
        if(isFirstRun()) {
            shouldClearData();
            shouldShowAlert();
            new ShowcaseView.Builder(MainActivity.this, true)
                    .setTarget(Target.NONE)
                    .setContentTitle(R.string.note)
                    .setContentText(R.string.long_press_message)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .hideOnTouchOutside()
                    .build();
        }

        else if(shouldShowAlert()) {
            // Reached only on non-first runs; shouldShowAlert is true just once there, when the
            // alert_shown flag has never been written, so this dialog is shown at most once. Both
            // buttons only dismiss it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Some theme changes introduced in the last version might not be working properly, if you updated the app. If you did a fresh install then please ignore this." + "This problem will be fixed when you restart the app or try to change the theme for the first time." +
                    "Your preferences will be reset. Really sorry for the inconvenience.");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Not a problem, I understand :)",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            s.a("Love pressed");
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(
                    "Very angry, this should not happen again",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            s.a("Hate pressed");
                            dialog.cancel();
                        }
                    });


            AlertDialog alert = builder.create();
            alert.show();
        }

        // If the Equalizer constructor itself throws, mEqualizer stays null, and the equalizer
        // menu entries test for null and show eq_init_failed instead of opening EqualizerFragment.
        // A parse error in the saved levels also lands in this catch.
        try {
            initEqualizer();
        } catch (Exception e) {
            View view = findViewById(R.id.queue_replace);
            Snackbar.make(view, R.string.eq_init_failed, Snackbar.LENGTH_LONG).show();
            s.a(e);
        }

        parentLayout = (LinearLayout) findViewById(R.id.parent);
        // Maps cursor columns "cityName" and "artist" to the title and sub-text views of
        // listentry. The last argument 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER. With a
        // null cursor the adapter is empty until one is swapped in.
        final String[] from = new String[] {"cityName", "artist"};
        final int[] to = new int[] {R.id.title_text, R.id.sub_text};
        cursorAdapter = new SimpleCursorAdapter(this, R.layout.listentry, null, from, to, 2);

        // Starts with no cursor; onCreateOptionsMenu attaches it to the SearchView as its
        // suggestions adapter.
        suggestionsAdapter = new CursorListAdapter(this, null);
        albums= MusicLibrary.getInstance(this).groupByAlbum();

        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The panel starts HIDDEN so nothing shows before a track is known; every path that shows
        // a track sets it to COLLAPSED first.
        if (slidingLayout != null) {
            slidingLayout.setPanelSlideListener(this);
            slidingLayout.setPanelState(PanelState.HIDDEN);

            // 51 dp converted to pixels is the collapsed height, for example 153 px at density
            // 3.0. The header (R.id.parent) is both the drag handle and a tap target that expands
            // the panel.
            slidingLayout.setPanelHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getResources().getDisplayMetrics()));
            slidingLayout.setDragView(R.id.parent);
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slidingLayout.setPanelState(PanelState.EXPANDED);
                }
            });
        }

        // Puts the home fragment into the library container; no back-stack entry, so back presses
        // never pop it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.parent_container, homeFragment);
        ft.commit();

        // Handles "show_panel" broadcasts that carry a queue position as the string extra "pos". A
        // non-numeric value, an unbound service, a null playlist or an index outside 0..size-1
        // makes it return silently. With a 5-song playlist and pos "3", the panel collapses and
        // the fourth song is shown with showPause 1, which forces playback to restart there even
        // if something else is playing.
        showPanelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String s = intent.getAction();
                if (s.equalsIgnoreCase("show_panel")) {
                    String pos = intent.getStringExtra("pos");
                    int index;
                    try {
                        index = Integer.parseInt(pos);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (musicService == null || musicService.playlist == null
                            || index < 0 || index >= musicService.playlist.size()) {
                        return;
                    }
                    slidingLayout.setPanelState(PanelState.COLLAPSED);
                    showTrack(index, 1);
                    bindTrackControls(pos, 1);
                }
            }
        };

        // Registered for the activity's lifetime and unregistered in onDestroy, so broadcasts are
        // handled only while this instance exists.
        IntentFilter showPanelFilter = new IntentFilter();
        showPanelFilter.addAction("show_panel");
        registerReceiver(showPanelReceiver, showPanelFilter);
    }

    @Override
    protected void onStart() {
        // AppRate prompts once at least 1 day has passed since install and the app has been
        // launched at least 3 times, with a 2-day reminder after "later"; monitor() counts this
        // launch and the next call shows the dialog only when those conditions hold. The button
        // callback just logs the chosen button index.
        super.onStart();
        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int i) {
                        String TAG=MainActivity.class.getName();
                        Log.d(TAG,Integer.toString(i));
                    }
                }).monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Audio session 0 attaches both effects to the global output mix at priority 0, so they shape
     * all playback rather than one player. BassBoost is created here but given no strength.
     */
    private void initEqualizer()
    {
        mEqualizer = new Equalizer(0, 0);
        mBassBoost = new BassBoost(0,0);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The enabled flag is stored as a string; parseBoolean yields true only for "true" (any
        // case), so a missing key, "false" or any other text leaves the equalizer disabled.
        String saved = settings.getString("EQ_CHECKED", "false");
        mEqualizer.setEnabled(Boolean.parseBoolean(saved));

        // The band range is kept in fields because applyEqualizerLevels needs it to map the saved
        // 0..30 values.
        final short[] range = mEqualizer.getBandLevelRange();
        minBandLevel = range[0];
        maxBandLevel = range[1];

        applyEqualizerLevels();
    }

    private void applyEqualizerLevels() {
        // With no saved "LEVELS" string the device's current band levels are left as they are. The
        // string must hold at least five comma-separated integers, for bands 0 to 4.
        SharedPreferences sp = getSharedPreferences("EQUALISER", MODE_PRIVATE);
        final String s = sp.getString("LEVELS", null);
        if(s != null) {
            String[] levels = s.split(",");

            // Saved levels are on a 0..30 scale and are mapped onto the device's band range
            for (int i = 0; i < 5; i++) {
                final int level = Integer.parseInt(levels[i]);
                // The multiplication comes before the integer division so small steps are not
                // lost. With a range of -1500..1500: saved 15 gives 15*3000/30-1500 = 0, saved 30
                // gives 1500, and saved 7 gives 21000/30-1500 = -800.
                final int realLevel = (level * (maxBandLevel - minBandLevel)) / 30 + minBandLevel;
                mEqualizer.setBandLevel((short) i, (short) realLevel);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // BIND_AUTO_CREATE creates the service if needed for the binding, and startService also
        // makes it a started service, so it keeps running after the activity unbinds in onDestroy.
        // This runs on every resume.
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        startService(intent); // Start the service
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result is reported as a failed artwork update and is not forwarded.
        if(resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.err_updating_artwork, Toast.LENGTH_SHORT).show();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            // Result codes other than RESULT_CANCELED are passed on through super and then to a
            // fragment.
            List<Fragment> fragList = getSupportFragmentManager().getFragments();
            // Only the first fragment receives the result
            for (Fragment fragment : fragList) {
                fragment.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Synchronized so that concurrent callers (the receiver, the service callback, the connection)
     * update the header one at a time. pos indexes the service playlist; only the upper bound is
     * checked, so it must be non-negative, and an index at or past the end does nothing at all.
     */
    public synchronized void showTrack(int pos, int showPause) {

        // Ensures the service reports track changes back here even when showTrack is reached
        // before onServiceConnected has registered the listener.
        if (musicService != null && musicService.getListener() == null) {
            musicService.setListener(this);
        }

        queueSongs = musicService.playlist;
        if (pos < queueSongs.size()) {
            long songId = queueSongs.get(pos).getId();
            // An id of 0 means the Song carries no MediaStore id, so one is looked up from its
            // file path. The result is written back into the Song below, so later calls skip the
            // lookup; on failure a toast is shown and the id stays 0.
            if (songId == 0) {
                try {
                    if (queueSongs.get(pos).getPath() != null)
                        songId = MediaHelper.getSongIdByPath(MainActivity.this, queueSongs.get(pos).getPath());
                    else
                        songId = MediaHelper.getSongIdByPath(MainActivity.this,
                                MediaHelper.getDataPath(songId, MainActivity.this));
                } catch (Exception e) {
                    Toast.makeText(this, R.string.err_laoding_track, Toast.LENGTH_SHORT).show();
                }
            }
            queueSongs.get(pos).setId(songId);

            // Playback starts only when the service is idle (neither playing, paused nor preparing)
            // or the caller forces it with showPause == 1. It never starts while a skip is in
            // progress.
            if ((!musicService.isPlaying() && !musicService.paused && musicService.preparing == 0 || showPause == 1) && !musicService.skipping) {
                // Traced: when called from onSongChanged (showPause 0) while the service is
                // already playing, the condition is false and nothing restarts; the show_panel
                // broadcast passes 1, so playback jumps to pos even mid-song, unless a skip is in
                // progress.
                musicService.setIndex(pos);
                musicService.playCurrent();
            }

            // Views are looked up again on every call; the layout methods below depend on these
            // fields being non-null.
            rootLayout = (LinearLayout) findViewById(R.id.parent);
            rootLayout.setBackground(null);
            pausePanel = (LinearLayout) findViewById(R.id.pause_panel);
            queueLayout = (LinearLayout) findViewById(R.id.queue);
            visualizerLayout = (LinearLayout) findViewById(R.id.visualizer);
            headerPlayText = (TextView) findViewById(R.id.header_parallax_media_play1);
            mainImage = (ImageView) findViewById(R.id.main_img1);
            songTitleView = (TextView) findViewById(R.id.song_title1);
            songArtistView = (TextView) findViewById(R.id.song_artist1);
            backContainer = (LinearLayout) findViewById(R.id.back_container);
            outerLineView = (View) findViewById(R.id.panel_outerline);
            // The album art URI is the MediaStore album-art base with the song's album id
            // appended, so every song of one album maps to the same image.
            albumArtUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"),
                    queueSongs.get(pos).getAlbumId());
            try {
                // getBitmap throws IOException when the album has no art, so the placeholder for
                // the current icon color is used instead. The Picasso branch further down is
                // reached only if getBitmap returns null without throwing.
                artwork = MediaStore.Images.Media.getBitmap(this.getContentResolver(), albumArtUri);
            } catch (IOException e) {
                e.printStackTrace();
                artwork = BitmapFactory.decodeResource(getResources(), new ImageRequestOptions().getPlaceholderResId(AppPrefs.getInstance().getIconColor()));
            }
            // The header takes the layout of the panel's current state; onPanelSlide switches it
            // again while the user drags.
            if(slidingLayout.getPanelState() == PanelState.EXPANDED)
                showExpandedLayout();
            else
                showCollapsedLayout();

            songTitleView.setText(MediaHelper.getSongTitle(songId,MainActivity.this));
            songArtistView.setText(MediaHelper.getArtistName(songId,MainActivity.this));

            if (artwork != null) {
                mainImage.setImageBitmap(artwork);
            } else {
                Picasso.with(MainActivity.this).load(albumArtUri).resize(100, 100)
                        .placeholder(new ImageRequestOptions().getPlaceholderResId(AppPrefs.getInstance().getIconColor())).into(mainImage);
            }

            backContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slidingLayout.setPanelState(PanelState.COLLAPSED);
                }
            });

            // The popup actions capture the position as it was when this track was shown, not the
            // service's index at click time.
            final int index = pos;
            pausePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapsed, the header button is play/pause; expanded, the same button shows
                    // the "more" icon and opens the track menu. Menu items are matched by
                    // comparing their title with resource strings, so a title change in the menu
                    // must match the string used here.
                    if (slidingLayout.getPanelState() != PanelState.EXPANDED) {
                        togglePlayPause();
                        musicService.updateMediaSession();
                    } else {
                        PopupMenu popup = new PopupMenu(MainActivity.this, pausePanel);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_play, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getTitle().equals(getResources().getString(R.string.equalizer))) {
                                    if (mEqualizer != null) {
                                        showEqualizer();
                                    } else {
                                        View view = findViewById(R.id.queue_replace);
                                        Snackbar.make(view, R.string.eq_init_failed, Snackbar.LENGTH_SHORT).show();
                                    }
                                } else if (item.getTitle().equals(getResources().getString(R.string.add_to_playlist))) {
                                    showAddToPlaylist(index);
                                } else if (item.getTitle().equals(getResources().getString(R.string.add_to_fav))) {
                                    addToFavorites(index);
                                } else if (item.getTitle().equals(getResources().getString(R.string.track_info))) {
                                    showTrackInfo(index);
                                } else if (item.getTitle().equals(getResources().getString(R.string.share))) {
                                    shareTrack(index);
                                }
                                return true;
                            }
                        });

                        popup.show();
                    }
                }
            });

            queueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The queue opens only from the expanded panel. commitAllowingStateLoss lets
                    // the commit go through even after the activity has saved its state, where a
                    // plain commit would throw.
                    if (!isFinishing() && slidingLayout.getPanelState() == PanelState.EXPANDED) {
                        QueueFragment queue = new QueueFragment();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.queue_replace, queue);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    }
                }
            });

            visualizerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isFinishing()) {
                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing VisualizerActivity on the
                        // task and clears activities above it instead of stacking another copy.
                        Intent intent = new Intent(MainActivity.this,
                                VisualizerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    public void showEqualizer() {
        // Goes into the overlay container with a back-stack entry, which is what lets
        // onBackPressed recognise and pop it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        EqualizerFragment equalizer = new EqualizerFragment();
        equalizer.setArguments(null);
        ft.replace(R.id.queue_replace, equalizer);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Both checked exceptions from the picker are only printed; the user gets no message.
     */
    public void showAddToPlaylist( final int pos) {
        try {
            showPlaylistPicker(pos);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void showTrackInfo(int pos) {
        showSongDetails(pos);
    }

    public void addToFavorites( int pos) {
        // Stores the song's MediaStore id, so a song whose id stayed 0 in showTrack is stored
        // under 0.
        FavoritesDatabase favDB = FavoritesDatabase.getInstance(MainActivity.this);
        favDB.addFavorite(queueSongs.get(pos).getId());

        View view = findViewById(R.id.queue_replace);
        Snackbar.make(view, R.string.added_to_fav, Snackbar.LENGTH_SHORT).show();
    }

    public void shareTrack( int pos) {
        // Shares the song's file path as a file Uri; the MIME type is audio/mp3 whatever the file
        // format is, and the user picks the target from a chooser.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(new File(queueSongs.get(pos).getPath()));
        shareIntent.setType("audio/mp3");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(
                Intent.createChooser(shareIntent, getResources().getString(R.string.share_audio_via)));
    }

    public void showExpandedLayout() {

        // When search is open, its action view is collapsed first so the search field does not sit
        // over the expanded player.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.parent_container);
        if (f instanceof SearchFragment) {
            SearchFragment sf = (SearchFragment) f;
            sf.menu.getItem(sf.searchMenuIndex).collapseActionView();
        }
        if (rootLayout != null)
            rootLayout.setBackground(null);
        if (mainImage != null)
            mainImage.setVisibility(View.GONE);
        if (backContainer != null)
            backContainer.setVisibility(View.VISIBLE);
        if (songTitleView != null)
            songTitleView.setVisibility(View.GONE);
        if (songArtistView != null)
            songArtistView.setVisibility(View.GONE);
        if (outerLineView != null)
            outerLineView.setVisibility(View.GONE);

        if (queueLayout != null)
            queueLayout.setVisibility(View.VISIBLE);
        if (visualizerLayout != null)
            visualizerLayout.setVisibility(View.VISIBLE);
        // The header text uses the icon-font placeholder form "{zmdi-...}"; in the expanded state
        // it becomes the overflow icon at 25 sp, which togglePlayPause and the callbacks avoid
        // overwriting.
        if (headerPlayText != null) {
            headerPlayText.setText("{zmdi-more-vert}");
            headerPlayText.setTextSize(25);
        }

    }

    public void showCollapsedLayout() {


        if (songTitleView != null)
            songTitleView.setVisibility(View.VISIBLE);
        if (songArtistView != null)
            songArtistView.setVisibility(View.VISIBLE);

        if (mainImage != null)
            mainImage.setVisibility(View.VISIBLE);

        if (backContainer != null)
            backContainer.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the queue and visualizer buttons' space, so the
        // collapsed header does not reflow.
        if (queueLayout != null)
            queueLayout.setVisibility(View.INVISIBLE);
        if (visualizerLayout != null)
            visualizerLayout.setVisibility(View.INVISIBLE);
        if (outerLineView != null)
            outerLineView.setVisibility(View.VISIBLE);

        // setStatusBarColor takes effect only when the window draws system bar backgrounds and the
        // translucent status flag is cleared, hence the two flag changes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


            if (!useCustomStatusBar)
                window.setStatusBarColor(AppPrefs.getInstance().getStatusBarColor());
            else
                window.setStatusBarColor(statusBarColor);
        }

        // The icon reflects musicService.paused, not isPlaying. Before the service is bound
        // musicService is null and the catch shows a loading error instead of crashing.
        try {
            if (headerPlayText != null) {
                headerPlayText.setTextSize(40);
                if (musicService.paused) {
                    headerPlayText.setText("{zmdi-play}");
                } else {
                    headerPlayText.setText("{zmdi-pause}");
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.err_laoding_track,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Branches on whether the service is currently playing. Each branch updates the full-player
     * button, the header icon (only when collapsed, because the expanded header shows the menu
     * icon), the service's playState (0 paused, 1 playing), the notification remote views and the
     * home-screen widget, in that mirrored order.
     */
    public void togglePlayPause() {

        if (musicService != null && musicService.isPlaying())
        {
            playPauseButton.setImageResource(R.drawable.play);
            if (slidingLayout.getPanelState() != PanelState.EXPANDED) {
                headerPlayText.setText("{zmdi-play}");
            }
            musicService.playState=0;
            musicService.pausePlayback();

            // The notification views exist only once the service has built them. The widget is
            // told which icon to show through the "pause" extra ("play" here), and the
            // notification is re-posted under id 1 only while the service is in the foreground, so
            // no notification is posted otherwise.
            if (musicService.bigView != null) {
                musicService.bigView.setImageViewResource(R.id.pause, R.drawable.play_noti);
                musicService.smallView.setImageViewResource(R.id.pause1, R.drawable.play_noti);

                musicService.widgetView.setImageViewResource(R.id.pause2, R.drawable.play_noti);
                Intent intent = new Intent(MainActivity.this, MusicAppWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                Bundle b = new Bundle();
                b.putString("pause", "play");
                intent.putExtras(b);
                MainActivity.this.sendBroadcast(intent);
                if (musicService.foregroundShown) {
                    musicService.notificationManager.notify(1, musicService.notification);
                }
            }
        }
        else
        {
            playPauseButton.setImageResource(R.drawable.pause);
            if (slidingLayout.getPanelState() != PanelState.EXPANDED) {
                headerPlayText.setText("{zmdi-pause}");
            }
            // After resuming, updateProgress restarts the once-per-second seek bar updates that a
            // seek gesture may have cancelled.
            musicService.resumePlayback();
            updateProgress();

            if (musicService.bigView != null) {
                musicService.bigView.setImageViewResource(R.id.pause, R.drawable.pause_noti);
                musicService.smallView.setImageViewResource(R.id.pause1, R.drawable.pause_noti);
                musicService.widgetView.setImageViewResource(R.id.pause2, R.drawable.pause_noti);

                Intent intent = new Intent(MainActivity.this, MusicAppWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                Bundle b = new Bundle();
                b.putString("pause", "pause");
                intent.putExtras(b);
                MainActivity.this.sendBroadcast(intent);
                if (musicService.foregroundShown) {
                    musicService.notificationManager.notify(1, musicService.notification);
                }
            }

            musicService.playState=1;
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast to LocalBinder holds because MusicService runs in this process and returns
            // that binder.
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            musicService = binder.getService();
            if (musicService.playlist != null) {
                queueSongs = musicService.playlist;
            }
            serviceBound = true;
            // Only a service that is already playing or paused gets its track shown. Passing
            // showPause 0 means no restart: a playing service fails the "not playing" test and a
            // paused one fails the "not paused" test in showTrack.
            if (musicService.isPlaying() || musicService.paused) {
                slidingLayout.setPanelState(PanelState.COLLAPSED);
                int index = musicService.index;
                showTrack(index, 0);
                bindTrackControls(index+"", 0);
            }
            musicService.setListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service process dies unexpectedly, not on unbindService.
            serviceBound = false;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }


    ImageView playPauseButton, shuffleButton, repeatButton;
    private int currentSeconds;
    private SeekBar timelineSeekBar;
    private int seekProgress;
    private SimpleCursorAdapter cursorAdapter;

    /**
     * Fills the expanded player for the queue index given as a decimal string (it is parsed three
     * times). An empty queue or an index past its end does nothing. It depends on showTrack having
     * set artwork and albumArtUri for the same index, and ends by wiring every control, starting
     * progress updates and selecting the row in the queue.
     */
    public synchronized void bindTrackControls(String index,int showPause) {
        if (queueSongs.size() > 0) {
            if (Integer.parseInt(index) <= queueSongs.size() - 1) {
                long songId = queueSongs.get(Integer.parseInt(index)).getId();

                LinearLayout activitySong = (LinearLayout) findViewById(R.id.activity_song);
                ImageView iv = (ImageView) findViewById(R.id.main_img);

                // Uses the artwork field loaded by showTrack; the ArtworkLoadTask started next
                // reads albumArtUri from the same call.
                blurBackground(artwork, activitySong);
                // Mode 1 makes the task return the full artwork and hand it to the service.
                new ArtworkLoadTask(iv, activitySong, 1).execute();
                playPauseButton = (ImageView) findViewById(R.id.pause_activity);
                shuffleButton = (ImageView) findViewById(R.id.shuffle);
                repeatButton = (ImageView) findViewById(R.id.repeat);

                LinearLayout playLayout = (LinearLayout) findViewById(R.id.play_layout);
                LinearLayout shuffleLayout = (LinearLayout) findViewById(R.id.shuffle_button);
                LinearLayout repeatLayout = (LinearLayout) findViewById(R.id.repeat_button);
                LinearLayout forwardLayout = (LinearLayout) findViewById(R.id.forward);
                LinearLayout backwardLayout = (LinearLayout) findViewById(R.id.previous);

                timeText = (TextView) findViewById(R.id.time);
                TextView songTitle = (TextView) findViewById(R.id.song_title);
                TextView songArtist = (TextView) findViewById(R.id.song_artist);
                TextView songDuration = (TextView) findViewById(R.id.duration);

                timelineSeekBar = (SeekBar) findViewById(R.id.timeline);
                if(timelineSeekBar != null)
                    timelineSeekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));

                String songDurationValue = MediaHelper.getDuration(songId, MainActivity.this);

                // The duration string holds milliseconds, so the seek bar's max and the service
                // position share a unit: "215000" gives a max of 215000, and a position of 107500
                // puts the thumb half way.
                if (songDurationValue != null)
                    timelineSeekBar.setMax(Integer.parseInt(songDurationValue));
                else
                    timelineSeekBar.setMax(Integer.parseInt("0"));

                // onProgressChanged records every change, including the ones updateProgress makes.
                // Touching the bar cancels the pending progress update so it cannot move the thumb
                // from under the finger; on release the service seeks to the last recorded value
                // and the updates restart.
                timelineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        seekProgress = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        timelineSeekBar.removeCallbacks(progressUpdater);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        timelineSeekBar.removeCallbacks(progressUpdater);
                        musicService.seekTo(seekProgress);
                        updateProgress();
                    }
                });

                timeText.setText("0:00");
                if (songTitle != null) {
                    songTitle.setText(MediaHelper.getSongTitle(songId, MainActivity.this));
                }
                if (songArtist != null) {
                    songArtist.setText(MediaHelper.getArtistName(songId, MainActivity.this));
                }

                if (songDurationValue != null && songDuration != null) {
                    songDuration.setText(MediaHelper.formatDurationMillis(songDurationValue));
                }

                // The pause icon is shown when playback is forced, already running, or about to
                // continue because the previous track completed or a skip is under way; in all
                // other cases the play icon is shown and playState becomes 0.
                if (showPause==1 || (musicService != null && musicService.isPlaying())|| musicService.completed || musicService.skipping) {
                    playPauseButton.setImageResource(R.drawable.pause);
                    if (slidingLayout.getPanelState() != PanelState.EXPANDED) {
                        headerPlayText.setText("{zmdi-pause}");
                    }

                    if (musicService.bigView != null) {
                        musicService.bigView.setImageViewResource(R.id.pause, R.drawable.pause_noti);
                        musicService.smallView.setImageViewResource(R.id.pause1, R.drawable.pause_noti);
                        musicService.widgetView.setImageViewResource(R.id.pause2, R.drawable.pause_noti);
                    }
                    musicService.playState=1;
                } else {
                    playPauseButton.setImageResource(R.drawable.play);
                    if (slidingLayout.getPanelState() != PanelState.EXPANDED) {
                        headerPlayText.setText("{zmdi-play}");
                    }
                    if (musicService.bigView != null) {
                        musicService.bigView.setImageViewResource(R.id.pause, R.drawable.play_noti);
                        musicService.smallView.setImageViewResource(R.id.pause1, R.drawable.play_noti);
                        musicService.widgetView.setImageViewResource(R.id.pause2, R.drawable.play_noti);
                    }
                    musicService.playState=0;
                }
                // onSongChanged clears autoStart just before calling this method, and this line
                // sets it back.
                autoStart = true;

                // repeatMode 1 is repeat-one, 2 is repeat-all and any other value, 0 included, is
                // off, matching the snackbar messages in the repeat listener below.
                if (musicService.repeatMode == 1) {
                    repeatButton.setImageResource(R.drawable.rone);
                } else if (musicService.repeatMode == 2) {
                    repeatButton.setImageResource(R.drawable.rep);
                } else {
                    repeatButton.setImageResource(R.drawable.rgray);
                }

                if (musicService.shuffle) {
                    shuffleButton.setImageResource(R.drawable.arrows);
                } else {
                    shuffleButton.setImageResource(R.drawable.shuffle_grey);
                }

                // The paused flag is cleared once the icons have been chosen from it.
                if (musicService.paused) {
                    musicService.paused = false;
                }

                playLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        togglePlayPause();
                        musicService.updateMediaSession();
                    }
                });

                forwardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // skipping is set before playNext so a second tap or swipe during the
                        // change is ignored; showTrack also refuses to start playback while it is
                        // set.
                        if (!musicService.skipping) {
                            musicService.skipping = true;
                            musicService.playNext();
                        }
                    }
                });

                backwardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!musicService.skipping) {
                            musicService.skipping = true;
                            musicService.playPrevious();
                        }
                    }
                });

                repeatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap cycles off (0) to all (2) to one (1) and back to off, updating
                        // the icon and showing a top-aligned snackbar. The cast to
                        // FrameLayout.LayoutParams relies on the snackbar view sitting in a
                        // FrameLayout parent.
                        if (musicService.repeatMode == 2) {
                            musicService.repeatMode = 1;
                            repeatButton.setImageResource(R.drawable.rone);

                            View view = findViewById(R.id.queue_replace);
                            Snackbar snackbar = Snackbar.make(view, R.string.repeat_one, Snackbar.LENGTH_LONG);

                            View snackbarView = snackbar.getView();
                            FrameLayout.LayoutParams params =
                                    (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                            params.gravity = Gravity.TOP;
                            snackbarView.setLayoutParams(params);
                            snackbar.show();

                        } else if (musicService.repeatMode == 0) {
                            musicService.repeatMode = 2;
                            repeatButton.setImageResource(R.drawable.rep);

                            View view = findViewById(R.id.queue_replace);
                            Snackbar snackbar = Snackbar.make(view, R.string.repeat_all, Snackbar.LENGTH_LONG);

                            View snackbarView = snackbar.getView();
                            FrameLayout.LayoutParams params =
                                    (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                            params.gravity = Gravity.TOP;
                            snackbarView.setLayoutParams(params);
                            snackbar.show();
                        } else {
                            musicService.repeatMode = 0;
                            repeatButton.setImageResource(R.drawable.rgray);

                            View view = findViewById(R.id.queue_replace);
                            Snackbar snackbar = Snackbar.make(view, R.string.repeat_off, Snackbar.LENGTH_LONG);

                            View snackbarView = snackbar.getView();
                            FrameLayout.LayoutParams params =
                                    (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                            params.gravity = Gravity.TOP;
                            snackbarView.setLayoutParams(params);
                            snackbar.show();
                        }
                    }
                });

                shuffleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The state is toggled first and then read back, so the icon and message
                        // describe the new setting.
                        musicService.toggleShuffle();

                        if (musicService.shuffle) {
                            shuffleButton.setImageResource(R.drawable.arrows);
                            View view = findViewById(R.id.queue_replace);
                            Snackbar snackbar = Snackbar.make(view, R.string.shuffle_on, Snackbar.LENGTH_LONG);

                            View snackbarView = snackbar.getView();
                            FrameLayout.LayoutParams params =
                                    (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                            params.gravity = Gravity.TOP;
                            snackbarView.setLayoutParams(params);
                            snackbar.show();
                        } else {
                            shuffleButton.setImageResource(R.drawable.shuffle_grey);
                            View view = findViewById(R.id.queue_replace);
                            Snackbar snackbar = Snackbar.make(view, R.string.shuffle_off, Snackbar.LENGTH_LONG);

                            View snackbarView = snackbar.getView();
                            FrameLayout.LayoutParams params =
                                    (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                            params.gravity = Gravity.TOP;
                            snackbarView.setLayoutParams(params);
                            snackbar.show();

                        }
                    }
                });

                // Progress updates start here, and completed is reset after the icon choice above
                // has used it.
                serviceBound = true;
                updateProgress();
                musicService.completed = false;

                LinearLayout swipePane = (LinearLayout) findViewById(R.id.swipable_area);

                // A right swipe plays the previous track and a left swipe the next one, with the
                // same skipping guard as the buttons.
                swipePane.setOnTouchListener(new SwipeListener(this) {

                    @Override
                    public void onSwipeRight() {
                        if (!musicService.skipping) {
                            musicService.skipping = true;
                            musicService.playPrevious();
                        }
                    }

                    @Override
                    public void onSwipeLeft() {
                        if (!musicService.skipping) {
                            musicService.skipping = true;
                            musicService.playNext();
                        }
                    }

                });
                scrollToCurrent();
            }
        }
    }

    /**
     * Reads the service position (in ms) into the seek bar and the time label on the UI thread,
     * then posts progressUpdater to run again after 1000 ms, so one call keeps the display ticking
     * about once a second until the callbacks are removed.
     */
    public synchronized void updateProgress() {
        final TextView tv = (TextView) findViewById(R.id.time);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timelineSeekBar.setProgress(musicService.getPosition());
                // Milliseconds become whole seconds for the label: a position of 125400 gives 125,
                // which is handed to the formatter as "125".
                currentSeconds = musicService.getPosition() / 1000;
                if (tv != null) {
                    tv.setText("" + MediaHelper.formatDurationSeconds(currentSeconds + ""));
                }
            }
        });
        timelineSeekBar.postDelayed(progressUpdater, 1000);
    }
    /**
     * A single Runnable instance, so removeCallbacks in the seek listener can cancel exactly what
     * updateProgress posted.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    boolean autoStart = true;

    @Override
    public void onBackPressed() {

        // Back is handled in order: an overlay fragment in queue_replace is popped, then the
        // expanded panel collapses, then search unwinds, and only then are the library's nested
        // back stacks tried.
        if (getSupportFragmentManager().findFragmentById(R.id.queue_replace) instanceof EqualizerFragment) {
            getSupportFragmentManager().popBackStack();
        } else if (getSupportFragmentManager().findFragmentById(R.id.queue_replace) instanceof QueueFragment) {
            getSupportFragmentManager().popBackStack();
        } else if (getSupportFragmentManager().findFragmentById(R.id.queue_replace) instanceof AboutFragment) {
            getSupportFragmentManager().popBackStack();
        } else if (getSupportFragmentManager().findFragmentById(R.id.queue_replace) instanceof SettingsFragment) {
            getSupportFragmentManager().popBackStack();
        } else if (getSupportFragmentManager().findFragmentById(R.id.queue_replace) instanceof WhatsNewFragment) {
            getSupportFragmentManager().popBackStack();
        } else if (getSupportFragmentManager().findFragmentById(R.id.queue_replace) instanceof FaqFragment) {
            getSupportFragmentManager().popBackStack();
        } else if (slidingLayout.getPanelState() == PanelState.EXPANDED) {
            // Collapsing the panel consumes the back press; the header is made visible again
            // first.
            if (parentLayout != null)
                parentLayout.setVisibility(View.VISIBLE);
            slidingLayout.setPanelState(PanelState.COLLAPSED);
        } else {
            Fragment sf = getSupportFragmentManager().findFragmentById(R.id.parent_container);
            if (sf instanceof SearchFragment) {

                // Inside search, an open result fragment is popped and the search is reopened by
                // expanding menu item 5's action view and restoring the old query without
                // submitting it. Otherwise the search fragment itself is popped and the default
                // status bar color applies again.
                if (sf.getChildFragmentManager().findFragmentById(R.id.search_layout) != null) {
                    sf.getChildFragmentManager().popBackStack();
                    SearchFragment f = (SearchFragment) sf;
                    f.menu.getItem(5).expandActionView();
                    f.searchView.setQuery(f.query, false);
                } else {
                    getSupportFragmentManager().popBackStack();
                    useCustomStatusBar=false;
                }
            } else {
                FragmentManager fm = getSupportFragmentManager();
                List<Fragment> fragList = getSupportFragmentManager().getFragments();
                // The tab strip of the home fragment is made visible again before any nested stack
                // is popped.
                for (Fragment f1 : fragList) {
                    if (f1 instanceof MainFragment) {
                        MainFragment f = (MainFragment) f1;
                        if (f.tabLayout != null)
                            f.tabLayout.setVisibility(View.VISIBLE);
                    }
                }

                // Pop the deepest nested back stack that has entries; counts how many were popped
                List<Fragment> fragments = fm.getFragments();
                int popped = 0;
                for (Fragment f : fragments) {
                    if (f != null && f.isVisible()) {
                        FragmentManager childFm = f.getChildFragmentManager();
                        if (childFm != null && childFm.getFragments() != null &&
                                childFm.getFragments().size() > 0) {
                            for (Fragment fm1 : childFm.getFragments()) {
                                if (fm1.getChildFragmentManager().getBackStackEntryCount() > 0) {
                                    // Artist screens nest one level deeper: the artist fragment's
                                    // child holds an ArtistDetailFragment whose own child
                                    // fragments (positions 0, 1, then 2) may have back stacks. The
                                    // first non-empty one is popped; if none has entries, the
                                    // artist fragment's own stack is popped and the home toolbar
                                    // is restored as the action bar.
                                    if (fm1 instanceof ArtistFragment) {
                                        for (Fragment fm2 : fm1.getChildFragmentManager().getFragments()) {
                                            if (fm2.getChildFragmentManager().getFragments() != null &&
                                                    fm2.getChildFragmentManager().getFragments().size() > 0 &&
                                                    fm2.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getBackStackEntryCount() > 0) {
                                                fm2.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().popBackStack();
                                                popped++;
                                                // Returning to an album list inside artist details
                                                // brings its collapsing toolbar back; the status bar
                                                // is reset to the preference color in each of these
                                                // branches.
                                                if (fm2.getChildFragmentManager().getFragments().get(0) instanceof AlbumListFragment)
                                                    ((ArtistDetailFragment) fm2).collapsingToolbar.setVisibility(View.VISIBLE);
                                                useCustomStatusBar = false;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    Window window = getWindow();
                                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                                    window.setStatusBarColor(AppPrefs.getInstance().getStatusBarColor());
                                                }

                                            } else if (fm2.getChildFragmentManager().getFragments() != null &&
                                                    fm2.getChildFragmentManager().getFragments().size() > 1 &&
                                                    fm2.getChildFragmentManager().getFragments().get(1).getChildFragmentManager().getBackStackEntryCount() > 0) {
                                                fm2.getChildFragmentManager().getFragments().get(1).getChildFragmentManager().popBackStack();
                                                popped++;
                                                if (fm2.getChildFragmentManager().getFragments().get(1) instanceof AlbumListFragment)
                                                    ((ArtistDetailFragment) fm2).collapsingToolbar.setVisibility(View.VISIBLE);
                                                useCustomStatusBar = false;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    Window window = getWindow();
                                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                                    window.setStatusBarColor(AppPrefs.getInstance().getStatusBarColor());
                                                }
                                            } else if (fm2.getChildFragmentManager().getFragments() != null &&
                                                    fm2.getChildFragmentManager().getFragments().size() > 2 &&
                                                    fm2.getChildFragmentManager().getFragments().get(2).getChildFragmentManager().getBackStackEntryCount() > 0) {
                                                fm2.getChildFragmentManager().getFragments().get(2).getChildFragmentManager().popBackStack();
                                                popped++;
                                                if (fm2.getChildFragmentManager().getFragments().get(2) instanceof AlbumListFragment)
                                                    {
                                                        ((ArtistDetailFragment) fm2).collapsingToolbar.setVisibility(View.VISIBLE);
                                                        // The MainFragment is reached through two parent
                                                        // hops from the detail fragment, and its toolbar is
                                                        // hidden while the album list's own collapsing
                                                        // toolbar is shown.
                                                        MainFragment mf=(MainFragment)((ArtistDetailFragment) fm2).getParentFragment().getParentFragment();
                                                        mf.toolbar.setVisibility(View.GONE);
                                                    }
                                                useCustomStatusBar = false;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    Window window = getWindow();
                                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                                    window.setStatusBarColor(AppPrefs.getInstance().getStatusBarColor());
                                                }
                                            }else if(fm1.getChildFragmentManager().getBackStackEntryCount() > 0) {
                                                fm1.getChildFragmentManager().popBackStack();
                                                popped++;
                                                searchMenuVisible = true;
                                                setSupportActionBar(homeFragment.toolbar);
                                                getSupportActionBar().setDisplayShowTitleEnabled(false);
                                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                                getSupportActionBar().setDisplayShowHomeEnabled(false);
                                                invalidateOptionsMenu();
                                            }
                                        }
                                        // The home title is set to artists after the artist stack
                                        // has been handled, whichever branch ran.
                                        homeFragment.titleView.setText(R.string.title_artists);

                                    } else {
                                        // For the other tabs, the title matching the fragment type
                                        // is set and the tab's own back stack is popped; an album
                                        // list also restores the default status bar color.
                                        if (fm1 instanceof AlbumListFragment) {
                                            useCustomStatusBar = false;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                Window window = getWindow();
                                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                                                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                                window.setStatusBarColor(AppPrefs.getInstance().getStatusBarColor());
                                            }
                                            homeFragment.titleView.setText(R.string.title_albums);
                                        }

                                        if(fm1 instanceof PlaylistsFragment)
                                            homeFragment.titleView.setText(R.string.title_playlist);

                                        if(fm1 instanceof GenresTabFragment)
                                            homeFragment.titleView.setText(R.string.title_genres);

                                        fm1.getChildFragmentManager().popBackStack();
                                        popped++;
                                    }
                                }

                                // Genre and playlist tabs bring the search item back, even when
                                // nothing was popped for them.
                                if(fm1 instanceof GenresTabFragment ||  fm1 instanceof PlaylistsFragment) {
                                    searchMenuVisible = true;
                                    invalidateOptionsMenu();
                                }
                            }
                        }
                    }
                }
                // popped counts pops made above. When it is zero, the default back behaviour runs.
                if (popped <= 0)
                    super.onBackPressed();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each overlay entry below replaces queue_replace and adds a back-stack entry, which is
        // how onBackPressed recognises it.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        MenuItem equaliser = menu.findItem(R.id.equaliser);
        equaliser.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Same action as showEqualizer, but guarded: with no equalizer it shows
                // eq_init_failed instead.
                if (mEqualizer != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    EqualizerFragment equalizer = new EqualizerFragment();
                    equalizer.setArguments(null);
                    ft.replace(R.id.queue_replace, equalizer);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    View view = findViewById(R.id.queue_replace);
                    Snackbar.make(view, R.string.eq_init_failed, Snackbar.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        MenuItem settings = menu.findItem(R.id.settings);
        settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                SettingsFragment af = new SettingsFragment();
                af.setArguments(null);
                ft.replace(R.id.queue_replace, af);
                ft.addToBackStack(null);
                ft.commit();

                return true;
            }
        });

        MenuItem share = menu.findItem(R.id.share);
        share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Sends a fixed text share with no chooser, so the system picks or asks for the
                // handling app.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        "2131230834: https://play.google.com/store/apps/details?id=com.wave.music.player");
                sharingIntent.setType("text/plain");
                startActivity(sharingIntent);

                return true;
            }
        });

        MenuItem timer = menu.findItem(R.id.sleep_timer);
        timer.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSleepTimerDialog();
                return true;
            }
        });

        MenuItem rate = menu.findItem(R.id.rate);
        rate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                final Intent rateIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.wave.music.player"));
                startActivity(rateIntent);

                return true;
            }
        });

        MenuItem faq = menu.findItem(R.id.faq);
        faq.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                FaqFragment aaf = new FaqFragment();
                aaf.setArguments(null);
                ft.replace(R.id.queue_replace, aaf);
                ft.addToBackStack(null);
                ft.commit();
                return true;
            }
        });

        MenuItem about = menu.findItem(R.id.about);
        about.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                AboutFragment af = new AboutFragment();
                af.setArguments(null);
                ft.replace(R.id.queue_replace, af);
                ft.addToBackStack(null);
                ft.commit();
                return true;
            }
        });

        MenuItem wn = menu.findItem(R.id.whatsnew);
        wn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                WhatsNewFragment wf = new WhatsNewFragment();
                wf.setArguments(null);
                ft.replace(R.id.queue_replace, wf);
                ft.addToBackStack(null);
                ft.commit();
                return true;
            }
        });

        MenuItem goPro = menu.findItem(R.id.goPro);
        goPro.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.wave.music.player.pro")));
                return true;
            }
        });
        // The SearchView is wired to this activity's searchable configuration and to the
        // suggestions adapter created in onCreate.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String newText) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() == 0) {
                    FragmentManager fm = getSupportFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();
                    SearchFragment fragment = new SearchFragment();
                    Bundle b = new Bundle();
                    b.putString("query_string", newText);
                    fragment.setArguments(b);
                    ft.replace(R.id.parent_container, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                searchView.clearFocus();

                return true;
            }

        });


        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus is lost while a collapse is pending in search mode 1, the panel
                // collapses 1500 ms later and the pending flag is cleared then.
                if (!hasFocus) {
                    if (pendingCollapse) {
                        if (searchMode == 1) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    slidingLayout.setPanelState(PanelState.COLLAPSED);
                                    pendingCollapse = false;
                                }
                            }, 1500);
                        }
                    }
                }
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // searchMenuItem is set in onCreateOptionsMenu, which runs before this method.
        if (searchMenuVisible)
            searchMenuItem.setVisible(true);
        else
            searchMenuItem.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    private void showSleepTimerDialog() {

        // The dialog is shown before its views are wired, so the lookups search the inflated view
        // directly.
        View v = View.inflate(this, R.layout.timer_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
        dialog.setView(v);
        dialog.show();

        final EditText hour = (EditText) v.findViewById(R.id.hour);
        final EditText min = (EditText) v.findViewById(R.id.min);
        final EditText sec = (EditText) v.findViewById(R.id.sec);
        Button start = (Button) v.findViewById(R.id.start);
        Button reset = (Button) v.findViewById(R.id.reset);

        // A sleep timer can be started only while a track is playing. When it fires, it pauses
        // what is still playing.
        start.setOnClickListener(new View.OnClickListener() {
            // Kept on the listener so the posted Runnable's delay uses the most recent input.
            long totalSeconds;

            @Override
            public void onClick(View view) {
                if (musicService.isPlaying()) {
                    // All three fields must be non-empty. Example: 1 h, 30 min, 15 s gives 3600 +
                    // 1800 + 15 = 5415 s, posted as a 5,415,000 ms delay. After reset all fields
                    // read "00", so starting then gives a zero delay and fires at once.
                    if (!hour.getText().toString().equals("") && !min.getText().toString().equals("") && !sec.getText().toString().equals("")) {
                        totalSeconds = Long.parseLong(hour.getText().toString()) * 60 * 60 + Long.parseLong(min.getText().toString()) * 60 + Long.parseLong(sec.getText().toString());
                        Toast.makeText(getApplicationContext(), R.string.timer_started, Toast.LENGTH_SHORT).show();
                        // Clearing the handler first means at most one timer is pending; starting
                        // again replaces the old one.
                        timerHandler.removeCallbacksAndMessages(null);

                        timerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The timer pauses only if music is still playing, because
                                // togglePlayPause would resume playback if it were already paused.
                                if (musicService.isPlaying()) togglePlayPause();
                                Toast.makeText(getApplicationContext(), R.string.timer_ended, Toast.LENGTH_SHORT).show();
                            }
                        }, totalSeconds * 1000);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.field_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.song_not_playing, Toast.LENGTH_LONG).show();
                }
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset fills the fields with "00" rather than clearing them, so they still pass
                // the non-empty check.
                hour.setText("00");
                min.setText("00");
                sec.setText("00");
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the Up button and action_settings behave like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_settings:
                onBackPressed();
                break;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // shouldClearData is true only when its flag was never written. A first run writes it in
        // onCreate, so this happens on the first destroy of a run that skipped that path; on API
        // 19+ clearApplicationUserData then wipes the app's data and ends the process.
        if(shouldClearData()) {
            if(Build.VERSION.SDK_INT>=19)
                ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
        }
        // Pairs with the registration in onCreate, and the binding with onResume's.
        unregisterReceiver(showPanelReceiver);
        unbindService(serviceConnection);
        if (musicService != null) {
            // Detaching the listener keeps the service from calling into this destroyed activity.
            musicService.setListener(null);
        }
        // A static field that would otherwise outlive this activity is cleared here.
        FolderFragment.restoredPath = null;
    }

    @Override
    public MusicService getMusicService() {
        // Null until the service connection has been made.
        return this.musicService;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

        // The panel counts as expanded once its header is near the top of the screen
        int location[] = new int[2];
        findViewById(R.id.parent).getLocationOnScreen(location);
        int py = location[1];

        // Traced: a header at y = 250 px counts as expanded, so the player layout is used and the
        // status bar takes the average color of the blurred artwork; at y = 900 the collapsed
        // layout is applied. This runs on every slide step, so the layouts are re-applied many
        // times per drag.
        if (py < 400) {
            showExpandedLayout();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(MediaHelper.averageColor(blurredBackground));
            }
        } else {
            showCollapsedLayout();
        }
    }

    @Override
    public void onPanelCollapsed(View panel) {
        // Only the final collapsed and expanded states are recorded; anchored and hidden leave the
        // value unchanged.
        panelOpenState = 0;
    }

    @Override
    public void onPanelExpanded(View panel) {
        panelOpenState = 1;
    }

    @Override
    public void onPanelAnchored(View panel) {
    }

    @Override
    public void onPanelHidden(View panel) {
    }


    @Override
    public void refresh() {
        // Redraws the home pager's pages so list fragments pick up song changes.
        homeFragment.pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Highlights the current track in the queue list, one below the service index (index 4 selects
     * 3). Any failure, such as no QueueFragment being open, is swallowed, so it is a no-op when
     * the queue is not shown.
     */
    public void scrollToCurrent() {
        try{
            QueueFragment queueFragment = (QueueFragment) getSupportFragmentManager().findFragmentById(R.id.queue_replace);
            queueFragment.adapter.setSelectedPosition(musicService.index - 1);
        } catch(Exception e) {

        }
    }

    @Override
    public void onSongChanged(String newIndex) {
        // An empty index resets the player to a stopped state: the label and seek bar go to zero,
        // the service is paused 250 ms later, and the header, button, notification and widget
        // switch to the play icon. Any other value is parsed as a queue index and the track is
        // re-shown without forcing a restart.
        if(newIndex.equalsIgnoreCase("")) {
            timeText.setText("0:00");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    musicService.pausePlayback();
                }
            }, 250);
            // The progress is reset both directly and through runOnUiThread, where currentSeconds
            // is zeroed too.
            timelineSeekBar.setProgress(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timelineSeekBar.setProgress(0);
                    currentSeconds = 0;
                }
            });
            if (slidingLayout.getPanelState() != PanelState.EXPANDED) {
                if(headerPlayText != null)
                    headerPlayText.setText("{zmdi-play}");
            }
            if(playPauseButton != null)
                playPauseButton.setImageResource(R.drawable.play);
            if (musicService.bigView != null) {
                musicService.bigView.setImageViewResource(R.id.pause, R.drawable.play_noti);
                musicService.smallView.setImageViewResource(R.id.pause1, R.drawable.play_noti);

                musicService.widgetView.setImageViewResource(R.id.pause2, R.drawable.play_noti);
                Intent intent = new Intent(MainActivity.this, MusicAppWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                Bundle b = new Bundle();
                b.putString("pause", "play");
                intent.putExtras(b);
                MainActivity.this.sendBroadcast(intent);
                if (musicService.foregroundShown) {
                    musicService.notificationManager.notify(1, musicService.notification);
                }
            }
        }
        else {
            autoStart=false;
            showTrack(Integer.parseInt(newIndex), 0);
            bindTrackControls(newIndex, 0);
        }
    }

    @Override
    public void onPauseRequested() {
        // Only the icons change here; the header is left alone while expanded because it then
        // shows the menu icon.
        if (slidingLayout.getPanelState() != PanelState.EXPANDED) {
            if(headerPlayText != null)
                headerPlayText.setText("{zmdi-play}");
        }
        if(playPauseButton != null)
            playPauseButton.setImageResource(R.drawable.play);
    }

    @Override
    public void onResumeRequested() {
        if (slidingLayout.getPanelState() != PanelState.EXPANDED) {
            if(headerPlayText != null)
                headerPlayText.setText("{zmdi-pause}");
        }
        if(playPauseButton != null)
            playPauseButton.setImageResource(R.drawable.pause);
    }

    TextView timeText;

    /**
     * Blurs the artwork with MediaHelper.blurBitmap(bkg, 0.2f, 20) and copies it into a mutable
     * ARGB_8888 bitmap backed by a canvas; that bitmap is kept in blurredBackground for the color
     * averages used elsewhere. Any failure shows a generic error snackbar.
     */
    private void blurBackground(final Bitmap bkg, final LinearLayout layout) {
        try {
            Bitmap blurred = MediaHelper.blurBitmap(bkg, 0.2f, 20);
            blurredBackground = Bitmap.createBitmap(blurred.getWidth(), blurred.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(blurredBackground);
            canvas.drawBitmap(blurred, 0, 0, null);
            final Paint paint = new Paint();
            paint.setAlpha(127);
            // Posted so it runs after layout, when getWidth and getHeight return the laid-out
            // size; it then draws a layout-sized bitmap at alpha 127 (about half) over the blur
            // and uses the result as the layout's background.
            layout.post(new Runnable() {
                public void run() {

                    int width = layout.getWidth();
                    int height = layout.getHeight();
                    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    canvas.drawBitmap(b, 0, 0, paint);
                    BitmapDrawable ob = new BitmapDrawable(getResources(), blurredBackground);
                    layout.setBackground(ob);
                }
            });
        } catch (Exception e) {
            View view = findViewById(R.id.queue_replace);
            Snackbar.make(view, R.string.err, Snackbar.LENGTH_SHORT).show();
        }

    }


    private void showSongDetails(final int pos) {
        // Builds the track-info dialog in code under the device default theme: a label at 15 sp
        // and a value at 12 sp for each field, every value starting as "na" until filled below.
        // Padding values are raw pixels.
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(
                new ContextThemeWrapper(MainActivity.this, android.R.style.Theme_DeviceDefault)).create();
        ScrollView scrollView = new ScrollView(this);
        LinearLayout scrollLayout = new LinearLayout(this);
        scrollView.addView(scrollLayout);
        scrollLayout.setOrientation(LinearLayout.VERTICAL);

        TextView titleTitle=new TextView(this);
        titleTitle.setText(R.string.title);
        titleTitle.setTextColor(Color.WHITE);
        titleTitle.setPadding(60, 60, 30, 0);
        scrollLayout.addView(titleTitle);

        TextView title=new TextView(this);
        title.setText("na");
        title.setTextColor(Color.WHITE);
        title.setPadding(60, 30, 60, 0);
        scrollLayout.addView(title);

        TextView albumTitle=new TextView(this);
        albumTitle.setText(R.string.album);
        albumTitle.setTextColor(Color.WHITE);
        albumTitle.setPadding(60, 60, 30, 0);
        scrollLayout.addView(albumTitle);

        TextView album=new TextView(this);
        album.setText("na");
        album.setTextColor(Color.WHITE);
        album.setPadding(60, 30, 60, 0);
        scrollLayout.addView(album);

        TextView artistTitle=new TextView(this);
        artistTitle.setText(R.string.artist);
        artistTitle.setTextColor(Color.WHITE);
        artistTitle.setPadding(60, 60, 30, 0);
        scrollLayout.addView(artistTitle);

        TextView artist=new TextView(this);
        artist.setText( "na");
        artist.setTextColor(Color.WHITE);
        artist.setPadding(60, 30, 60, 0);
        scrollLayout.addView(artist);

        TextView genreTitle=new TextView(this);
        genreTitle.setText(R.string.genre);
        genreTitle.setTextColor(Color.WHITE);
        genreTitle.setPadding(60, 60, 30, 0);
        scrollLayout.addView(genreTitle);

        TextView genre=new TextView(this);
        genre.setText("na");
        genre.setTextColor(Color.WHITE);
        genre.setPadding(60, 30, 60, 0);
        scrollLayout.addView(genre);

        TextView yearT = new TextView(this);
        yearT.setText(R.string.year);
        yearT.setTextColor(Color.WHITE);
        yearT.setPadding(60, 60, 30, 0);
        scrollLayout.addView(yearT);

        TextView year = new TextView(this);
        year.setText("na");
        year.setTextColor(Color.WHITE);
        year.setPadding(60, 30, 60, 0);
        scrollLayout.addView(year);

        TextView durationTitle=new TextView(this);
        durationTitle.setText(R.string.duration);
        durationTitle.setTextColor(Color.WHITE);
        durationTitle.setPadding(60, 60, 30, 0);
        scrollLayout.addView(durationTitle);

        TextView duration=new TextView(this);
        duration.setText("na");
        duration.setTextColor(Color.WHITE);
        duration.setPadding(60, 30, 60, 80);
        scrollLayout.addView(duration);

        title.setTextSize(12);
        titleTitle.setTextSize(15);
        album.setTextSize(12);
        artist.setTextSize(12);
        artistTitle.setTextSize(15);
        genreTitle.setTextSize(15);
        albumTitle.setTextSize(15);
        genre.setTextSize(12);
        yearT.setTextSize(15);
        year.setTextSize(12);
        durationTitle.setTextSize(15);
        duration.setTextSize(12);

        Song currSong = queueSongs.get(pos);
        long curr = currSong.getId();

        AudioFile f = null;
        // Tags are read only when the song has a path; every read failure is printed and leaves
        // the tag null, so genre then stays "na" and year comes from MediaHelper.
        try {
            if (currSong.getPath() != null) f = AudioFileIO.read(new File(currSong.getPath()));
        } catch (CannotReadException e) {
                e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TagException e) {
            e.printStackTrace();
        } catch (ReadOnlyFileException e) {
            e.printStackTrace();
        } catch (InvalidAudioFrameException e) {
            e.printStackTrace();
        }
        Tag tag = null;
        if(f!=null)
            tag = f.getTag();

        // Title, artist and album come from the Song when set and otherwise from MediaStore by id;
        // genre is taken only from the file tag.
        title.setText(currSong.getTitle() == null ? MediaHelper.getSongTitle(curr,
                this): currSong.getTitle());
        artist.setText(currSong.getArtist()==null ? MediaHelper.getArtistName(curr,
                MainActivity.this) : currSong.getArtist());
        album.setText(currSong.getAlbum()==null ? MediaHelper.getAlbumName(curr,
                MainActivity.this) : currSong.getAlbum());
        if(tag != null)
            genre.setText(tag.getFirst(FieldKey.GENRE));
        year.setText((tag==null || tag.getFirst(FieldKey.YEAR) == null) ? MediaHelper.getYear(curr, MainActivity.this) :
                tag.getFirst(FieldKey.YEAR));
        duration.setText(MediaHelper.formatDurationMillis(
                MediaHelper.getDuration(curr, MainActivity.this) + ""));

        alertDialog.setCancelable(true);

        alertDialog.setTitle(queueSongs.get(pos).getTitle());
        alertDialog.setView(scrollView);
        alertDialog.show();
    }


    /**
     * Lists every MediaStore playlist by name in sorted order, with a "create playlist" entry
     * inserted at position 0. Each row's tag is its position: 0 opens the create dialog, and any
     * other row adds the song at pos to the playlist of that name.
     */
    private void showPlaylistPicker(final int pos) throws IOException, ClassNotFoundException {

        final ArrayList<String> playlists = new ArrayList<>();
        final ContentResolver resolver = MainActivity.this.getContentResolver();

        final Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor pcursor = resolver.query(playlistsUri, new String[]{"*"}, null, null, null);

        if (pcursor != null && pcursor.getCount() > 0) {
            pcursor.moveToFirst();
            do {
                // Names and ids are also stored in playlistNames, which getPlaylistId later
                // searches by name.
                final String playlistName = pcursor.getString(pcursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                playlists.add(playlistName);
                playlistNames.put(pcursor.getLong(pcursor.getColumnIndex(MediaStore.Audio.Playlists._ID)), playlistName);
            }
            while (pcursor.moveToNext());
        }
        if (pcursor != null) pcursor.close();

        Collections.sort(playlists);
        playlists.add(0,getResources().getString(R.string.create_playlist));

        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(
                new ContextThemeWrapper(MainActivity.this, android.R.style.Theme_DeviceDefault)).create();
        ScrollView sview = new ScrollView(this);

        LinearLayout layout = new LinearLayout(this);
        sview.addView(layout);
        layout.setOrientation(LinearLayout.VERTICAL);
        int position = 0;
        for (final String playlistName : playlists) {
            final int top, bottom;
            // Padding traced for three playlists: position 0 (create) gets 60 top and 30 bottom,
            // positions 1 and 2 get 30 and 30, and position 3, the last, gets 30 and 60. With no
            // playlists the lone create row hits the first branch and keeps 60/30.
            if (position == 0) {
                top = 60;


                bottom = 30;

            } else if (position == playlists.size() - 1) {
                top = 30;
                bottom = 60;
            } else {
                top = 30;
                bottom = 30;
            }

            TextView tv = new TextView(this);
            tv.setText(playlistName);
            tv.setTextColor(Color.WHITE);
            tv.setPadding(60, top, 60, bottom);
            layout.addView(tv);
            tv.setTag(position);
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (view.getTag().equals(0)) {

                        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(new ContextThemeWrapper(
                                MainActivity.this, android.R.style.Theme_DeviceDefault));
                        final EditText edittext = new EditText(MainActivity.this);
                        alert.setMessage(getResources().getString(R.string.enter_playlist_name));
                        alert.setTitle(getResources().getString(R.string.enter_playlist_name));

                        alert.setView(edittext);

                        alert.setPositiveButton(getResources().getString(R.string.create), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                final String editTextString = edittext.getText().toString();
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.Playlists.NAME, editTextString);
                                // MediaStore date columns are in seconds, hence the division of
                                // the millisecond clock by 1000.
                                values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                                resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

                                Cursor pcursor = resolver.query(playlistsUri, new String[]{"*"}, null, null, MediaStore.Audio.Playlists._ID);
                                // Ids only grow, so the last row by id is the playlist just
                                // inserted.
                                if (pcursor != null && pcursor.moveToLast()) {
                                    String pname = pcursor.getString(pcursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                                    playlistNames.put(pcursor.getLong(pcursor.getColumnIndex(MediaStore.Audio.Playlists._ID)), pname);
                                    // The song id is narrowed to int for
                                    // MediaHelper.addToPlaylist.
                                    MediaHelper.addToPlaylist(MainActivity.this.getContentResolver(), (int) queueSongs.get(pos).getId(),

                                            pcursor.getLong(pcursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                                    FragmentManager fm = getSupportFragmentManager();
                                    List<Fragment> fragList = fm.getFragments();
                                    // The new playlist is pushed into an open playlists tab so it
                                    // appears without a reload. The first fragment of the activity
                                    // is taken to be MainFragment, and only the first
                                    // PlaylistsFragment found is updated.
                                    for (Fragment fragment : ((MainFragment) fragList.get(0)).getChildFragmentManager().getFragments()) {
                                        if (fragment instanceof PlaylistsFragment) {
                                            ((PlaylistsFragment) fragment).adapter.add(editTextString);
                                            ((PlaylistsFragment) fragment).playlistIds.put(pcursor.getLong(pcursor.getColumnIndex(MediaStore.Audio.Playlists._ID)),
                                                    pname);
                                            ((PlaylistsFragment) fragment).adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                    pcursor.close();
                                }

                            }
                        });
                        alert.show();

                    } else {
                        // The row's name is turned back into an id; playlistNames must already
                        // hold it, which the query at the top of this method ensures for listed
                        // playlists.
                        long id = getPlaylistId(playlists.get((int) view.getTag()));
                        MediaHelper.addToPlaylist(MainActivity.this.getContentResolver(), (int) queueSongs.get(pos).getId(), id);
                    }
                    dialog.dismiss();
                }
            });

            position++;
        }

        dialog.setTitle(getResources().getString(R.string.select_playlist));

        dialog.setView(sview);
        dialog.show();

    }

    /**
     * Linear search by name. It returns 0 when no playlist has that name, and with duplicate names
     * the match is whichever one the HashMap yields first.
     */
    public long getPlaylistId(String pname) {
        long pid = 0;
        for (Map.Entry<Long, String> playlist : playlistNames.entrySet()) {
            if (playlist.getValue().equals(pname)) {
                pid = playlist.getKey();
                break;
            }
        }
        return pid;
    }

    /**
     * Returns true only when "RanBefore" was never stored and writes it at once, so later calls,
     * this run included, return false. The three helpers below follow the same read-then-mark
     * pattern with their own keys.
     */
    private boolean isFirstRun(){

        SharedPreferences wmbPreference = getPreferences(MODE_PRIVATE);
        boolean isFirstRun = wmbPreference.getBoolean("RanBefore", false);
        if (!isFirstRun){
            SharedPreferences.Editor editor = wmbPreference.edit();
            editor.putBoolean("RanBefore", true);
            editor.apply();
        }
        return !isFirstRun;
    }

    /**
     * True once for the "New2.010" key, which gates the what's-new showcase in onCreate.
     */
    private boolean shouldShowWhatsNew(){
        SharedPreferences wmbPreference = getPreferences(MODE_PRIVATE);
        boolean isFirstRun = wmbPreference.getBoolean("New2.010", false);
        if (!isFirstRun){
            SharedPreferences.Editor editor = wmbPreference.edit();
            editor.putBoolean("New2.010", true);
            editor.apply();
        }
        return !isFirstRun;
    }

    /**
     * True once for "force_clear_data"; onCreate's first-run branch and onDestroy both consume it,
     * whichever runs first.
     */
    private boolean shouldClearData(){
        SharedPreferences wmbPreference = getPreferences(MODE_PRIVATE);
        boolean shouldClear = wmbPreference.getBoolean("force_clear_data", false);
        if (!shouldClear){
            SharedPreferences.Editor editor = wmbPreference.edit();
            editor.putBoolean("force_clear_data", true);
            editor.apply();
        }
        return !shouldClear;
    }

    /**
     * True once for "alert_shown"; a first run consumes it so the theme alert never appears for a
     * fresh install.
     */
    private boolean shouldShowAlert(){
        SharedPreferences wmbPreference = getPreferences(MODE_PRIVATE);
        boolean shouldClear = wmbPreference.getBoolean("alert_shown", false);
        if (!shouldClear){
            SharedPreferences.Editor editor = wmbPreference.edit();
            editor.putBoolean("alert_shown", true);
            editor.apply();
        }
        return !shouldClear;
    }

    /**
     * Loads the artwork off the main thread and returns either the full artwork (mode 1, also
     * handed to the service) or a 30 dp thumbnail. The ImageView is held weakly so a pending task
     * does not keep a discarded view alive; onPostExecute then pushes colors and state to the
     * service.
     */
    class ArtworkLoadTask extends AsyncTask<Long, Object, Bitmap> {
        private final WeakReference<ImageView> imageViewRef;
        private LinearLayout layout;
        int mode;

        public ArtworkLoadTask(ImageView imageView, LinearLayout layout, int mode) {
            imageViewRef = new WeakReference<>(imageView);
            this.layout = layout;
            this.mode = mode;
            // The constructor clears the activity's shared thumbnail fields, so they hold nothing
            // until this task fills them.
            smallArtwork = null;
            artworkBitmap = null;
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            Bitmap composeArtwork;

            // 30 dp in pixels for the thumbnail, for example 60 by 60 px at density 2.0.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

            try {
                // A local bitmap is decoded only for the thumbnail; mode 1 returns the artwork
                // field set by showTrack unless one of the fallbacks below replaces it.
                Bitmap art = MediaStore.Images.Media.getBitmap(MainActivity.this.getContentResolver(), albumArtUri);
                if (art == null) {
                    art = BitmapFactory.decodeResource(getResources(), new ImageRequestOptions().getPlaceholderResId(AppPrefs.getInstance().getIconColor()));
                }
                smallArtwork = Bitmap.createScaledBitmap(art, width, height, true);
            } catch (Exception e1) {
                try {
                    artwork = BitmapFactory.decodeResource(getResources(), new ImageRequestOptions().getPlaceholderResId(AppPrefs.getInstance().getIconColor()));
                    smallArtwork = Bitmap.createScaledBitmap(artwork, width, height, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    artwork = BitmapFactory.decodeResource(getResources(), new ImageRequestOptions().getPlaceholderResId(AppPrefs.getInstance().getIconColor()));
                    smallArtwork = Bitmap.createScaledBitmap(artwork, width, height, true);
                }
            }

            if(mode==1) {
                // setAlbumArt is called from the background thread.
                musicService.setAlbumArt(artwork);
                composeArtwork = artwork;
            }
            else
                composeArtwork = smallArtwork;
            return composeArtwork;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    int newColor;

                    newColor = MediaHelper.averageColor(blurredBackground);
                    musicService.backgroundColor = newColor;
                    // When the service's serviceBoundFlag is set, the player is reset through
                    // onSongChanged("") and the flag is cleared, so this happens once; 600 ms
                    // later the service is marked paused and the notification and widget show the
                    // play icon.
                    if(musicService.serviceBoundFlag) {

                        onSongChanged("");
                        musicService.serviceBoundFlag=false;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                musicService.paused = true;

                                if (musicService.bigView != null) {
                                    musicService.bigView.setImageViewResource(R.id.pause, R.drawable.play_noti);
                                    musicService.smallView.setImageViewResource(R.id.pause1, R.drawable.play_noti);
                                    musicService.widgetView.setImageViewResource(R.id.pause2, R.drawable.play_noti);
                                    Intent intent = new Intent(MainActivity.this, MusicAppWidgetProvider.class);
                                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                    Bundle b = new Bundle();
                                    b.putString("pause", "play");
                                    intent.putExtras(b);
                                    MainActivity.this.sendBroadcast(intent);
                                    if (musicService.foregroundShown) {
                                        musicService.notificationManager.notify(1, musicService.notification);
                                    }
                                }
                            }
                        }, 600);
                    }
                    musicService.updateMediaSession();
                    Handler handler = new Handler();
                    // After 10 ms the status bar takes the artwork color, but only on API 21+ and
                    // only while the panel is expanded.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= 21 && slidingLayout.getPanelState() == PanelState.EXPANDED) {
                                Window window = getWindow();
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                window.setStatusBarColor(MediaHelper.averageColor(blurredBackground));
                            }
                        }
                    }, 10);

                    handler = new Handler();
                    // After one second the notification is shown if the service is not yet in the
                    // foreground.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!musicService.foregroundShown) {
                                musicService.showNotification();
                            }
                        }
                    }, 1000);
                }
            }
        }
    }
}
