/*
 * Plays music in the background. It holds a MediaPlayer, a copied playlist and an index into that
 * playlist, and moves through the list when a track completes, when a notification, widget or
 * session control fires, and on audio-focus and call events. Most controls send in-package
 * "pause", "forward", "previous" or "end" broadcasts. One receiver registered in onCreate turns
 * these into player calls, icon changes on the notification and widget RemoteViews, and broadcasts
 * to the widget provider and the UI. playCurrent resets the player and prepares the current entry
 * asynchronously; onPrepared then starts it, or leaves it cued at the list's end, and queues
 * showNotification, which puts the service in the foreground. Bound clients reach the instance
 * through LocalBinder and hear about song changes and pause or resume requests through
 * PlaybackListener, while flags such as paused, skipping, reachedEnd, playState and
 * foregroundShown tie these paths together.
 */
package com.dralavo.kumar.varun.songapp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.c.a.s;
import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.activity.ServiceProvider;
import com.dralavo.kumar.varun.songapp.database.MostPlayedDatabase;
import com.dralavo.kumar.varun.songapp.database.RecentlyPlayedDatabase;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.receivers.MusicAppWidgetProvider;
import com.wave.music.player.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, ServiceProvider {

    /**
     * Static, so other code can tell whether an instance exists without binding; onCreate sets it
     * and onDestroy clears it.
     */
    public static boolean running = false;
    public final int ACTION_FLAG_ONE = 1;
    public final int ACTION_FLAG_TWO = 2;
    PlaybackStateCompat playbackState;
    /**
     * One builder is reused by every updateMediaSession call, so a key put once, such as album
     * art, stays on it until it is overwritten.
     */
    MediaMetadataCompat.Builder metadataBuilder;
    Notification.Builder notificationBuilder;
    /**
     * Set by playNext when the last song ends without repeat. onPrepared consumes it to leave the
     * first song loaded but paused, and playCurrent skips play counting while it is set.
     */
    public boolean reachedEnd;
    public PlaybackListener listener;
    /**
     * Filled by ArtLoadTask from albumArt just before the notification views are updated.
     */
    Bitmap cachedArt = null;
    /**
     * Set in onTaskRemoved so that onCompletion no longer advances the list after the app's task
     * is gone.
     */
    boolean taskRemoved = false;
    AppWidgetManager widgetManager;
    AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * True only after startForeground in showNotification, and cleared on "end" and task removal.
     * Every notify call checks it because notification stays null until the first
     * showNotification.
     */
    public boolean foregroundShown;
    private BroadcastReceiver callReceiver;
    private static final String TAG = MusicService.class.getName();
    public MediaPlayer player;
    public List<Song> playlist;

    /**
     * Media id of the current entry. Entries with an id of 0 or less are not songs, and the skip
     * logic passes over them.
     */
    public long songId = 0;
    /**
     * Extras of the last action intent that the receiver handled; ArtLoadTask reads it afterwards.
     */
    Bundle extras;
    private final IBinder binder = new LocalBinder();
    private String currentTitle = "";

    private MediaSessionCompat mediaSession;
    private Bitmap albumArt;
    /**
     * Position of the current song in playlist; playCurrent reads playlist.get(index), so it must
     * be in range before playback.
     */
    public int index;
    /**
     * The noisy and call receivers pass the literal 1 to notify, which matches this id.
     */
    private int notificationId = 1;
    public boolean shuffle = false;
    private Random random;
    public boolean paused = false;
    /**
     * Set by the forward and previous actions. While it is set and the notification is shown,
     * showNotification leaves the views alone, and playNext wraps from the last song to the first.
     */
    public boolean skipping = false;
    /**
     * Set when a track finishes on its own; playNext clears it when the list ends and the first
     * song is only cued.
     */
    public boolean completed = false;
    public boolean queueChanged = false;
    public boolean serviceBoundFlag = false;
    /**
     * 1 for about one second after playCurrent starts loading a track, then reset to 0 by a
     * delayed Handler post.
     */
    public int preparing;

    /**
     * Applied as the background colour of both notification layouts in showNotification and
     * applyNotificationArt.
     */
    public int backgroundColor;
    public RemoteViews bigView;
    public RemoteViews smallView;
    public RemoteViews widgetView;
    public NotificationManager notificationManager;
    public Notification notification;
    /**
     * 1 repeats the current song, 2 wraps from the end of the list to the start, and any other
     * value stops at the end with the first song cued.
     */
    public int repeatMode = 0;
    /**
     * 1 means playing, 0 means paused by a noisy-audio or call event. showNotification and
     * applyNotificationArt choose the pause or play icon from it.
     */
    public int playState = 1;
    private BroadcastReceiver actionReceiver;
    private BroadcastReceiver noisyReceiver;
    AudioManager audioManager;


    @Override
    public void onCreate() {
        super.onCreate();
        // Stays empty until setPlaylist supplies songs, so nothing can be played before that.
        playlist = new ArrayList<>();
        // Preferences are initialised first because playCurrent and playNext read and write the
        // queue and last-played entries.
        AppPrefs.getInstance().init(this);
        s.a(this, "YOUR_API_KEY");
        running = true;
        this.index = 0;
        this.random = new Random();
        // The player must exist and be configured before initMediaSession, which asks it whether
        // it is playing.
        this.player = new MediaPlayer();
        configurePlayer();
        metadataBuilder = new MediaMetadataCompat.Builder();
        widgetManager = AppWidgetManager.getInstance(this);
        // All three views are created now so that the receivers below can set icons even before
        // the first notification is built.
        widgetView = new RemoteViews(getPackageName(), R.layout.music_appwidget);
        bigView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_layout_big);
        smallView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_layout_small);

        // A single builder is kept and reused by every showNotification call.
        notificationBuilder = new android.app.Notification.Builder(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Besides the session, this fetches audioManager, which playCurrent, resumePlayback and
        // the focus listener rely on.
        initMediaSession();
        // Handles the in-package actions sent by notification buttons, session callbacks and focus
        // loss, and keeps player, notification, widget and UI in step.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                    // "pause" is a toggle: the branch is chosen from paused, not from the extra
                    // that was sent, so the same broadcast pauses a playing song and resumes a
                    // paused one.
                    if (action.equalsIgnoreCase("pause")) {


                    // Pause branch: the listener is told first, then the icons switch to play so
                    // that the button now offers resume.
                    if (!paused) {
                        try {
                            listener.onPauseRequested();
                        } catch (Exception e) {

                            Toast.makeText(getApplicationContext(), R.string.err, Toast.LENGTH_SHORT).show();
                            s.a(e);
                        }
                        bigView.setImageViewResource(R.id.pause,
                                R.drawable.play_noti);
                        smallView.setImageViewResource(R.id.pause1,
                                R.drawable.play_noti);
                        widgetView.setImageViewResource(R.id.pause2,
                                R.drawable.play_noti);
                        // pausePlayback sets paused, so the next "pause" broadcast takes the
                        // resume branch.
                        pausePlayback();


                        // The changed views reach the screen only through this notify; before the
                        // first notification exists it is skipped.
                        if (foregroundShown) {
                            notificationManager.notify(notificationId, notification);
                        }


                        // "change_pause" with state "play" tells in-app listeners that the toggle
                        // should now show the play icon.
                        Intent change = new Intent("change_pause");
                        change.putExtra("state", "play");
                        extras = intent.getExtras();
                        // The provider rebuilds the widget, with its buttons, through a broadcast
                        // carrying the same state.
                        Intent intent1 = new Intent(MusicService.this,
                                MusicAppWidgetProvider.class);
                        intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        Bundle b = new Bundle();
                        b.putString("pause", "play");
                        intent1.putExtras(b);
                        sendBroadcast(intent1);
                        sendBroadcast(change);
                    } else {
                        try {
                            listener.onResumeRequested();
                        } catch (Exception e) {

                            Toast.makeText(getApplicationContext(), R.string.err, Toast.LENGTH_SHORT).show();
                            s.a(e);
                        }
                        // Resume branch, mirroring the pause branch with the pause icon and state
                        // "pause".
                        bigView.setImageViewResource(R.id.pause,
                                R.drawable.pause_noti);
                        smallView.setImageViewResource(R.id.pause1,
                                R.drawable.pause_noti);
                        widgetView.setImageViewResource(R.id.pause2,
                                R.drawable.pause_noti);
                        getPosition();
                        // Requests audio focus again, starts the player, clears paused and sets
                        // playState to 1.
                        resumePlayback();


                        if (foregroundShown) {
                            notificationManager.notify(notificationId, notification);
                        }


                        Intent change = new Intent("change_pause");
                        change.putExtra("state", "pause");
                        extras = intent.getExtras();
                        Intent intent1 = new Intent(MusicService.this,
                                MusicAppWidgetProvider.class);
                        intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        Bundle b = new Bundle();
                        b.putString("pause", "pause");
                        intent1.putExtras(b);
                        sendBroadcast(intent1);
                        sendBroadcast(change);
                    }
                    // Runs after either branch so that the session's playback state matches the
                    // player.
                    updateMediaSession();
                } else if (action.equalsIgnoreCase("forward")) {

                    // Marking the change as a skip makes playNext wrap at the end of the list
                    // instead of stopping, and keeps showNotification from rebuilding while the
                    // notification is up.
                    skipping = true;
                    extras = intent.getExtras();
                    playNext();
                } else if (action.equalsIgnoreCase("previous")) {
                    //variable to indicate skipping
                    skipping = true;
                    extras = intent.getExtras();
                    //play previous
                    playPrevious();
                } else if (action.equalsIgnoreCase("end")) {

                    // "end" pauses, shows the play icon everywhere, then removes the notification
                    // and stops the service.
                    try {
                        listener.onPauseRequested();
                    } catch (Exception e) {

                        Toast.makeText(getApplicationContext(), R.string.err, Toast.LENGTH_SHORT).show();
                        s.a(e);
                    }
                    bigView.setImageViewResource(R.id.pause,
                            R.drawable.play_noti);
                    smallView.setImageViewResource(R.id.pause1,
                            R.drawable.play_noti);
                    widgetView.setImageViewResource(R.id.pause2,
                            R.drawable.play_noti);


                    Intent change = new Intent("change_pause");
                    change.putExtra("state", "play");
                    sendBroadcast(change);
                    pausePlayback();

                    Intent intent1 = new Intent(MusicService.this,
                            MusicAppWidgetProvider.class);
                    intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    Bundle b = new Bundle();
                    b.putString("pause", "play");
                    intent1.putExtras(b);
                    sendBroadcast(intent1);

                    // stopForeground(true) also removes the notification, and stopSelf leads to
                    // onDestroy, which stops and releases the player.
                    stopForeground(true);
                    stopSelf();
                    foregroundShown = false;

                } else if (action.equalsIgnoreCase("app")) {

                    // "app" brings MainActivity to the front.
                    Intent intentAlert = new Intent(MusicService.this,
                            MainActivity.class);
                        startActivity(intentAlert);
                }
            }
        };

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("pause");
        actionFilter.addAction("forward");
        actionFilter.addAction("previous");
        actionFilter.addAction("end");
        actionFilter.addAction("app");
        // The filter lists exactly the five actions handled above; any other action never reaches
        // the receiver.
        registerAppReceiver(actionReceiver, actionFilter);

        // Reacts to the system's becoming-noisy broadcast, for example when headphones are
        // unplugged, and only while something is playing.
        noisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Pause the playback
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
                    // The player is paused before the icons change; the views are updated only
                    // when bigView exists.
                    pausePlayback();
                    if (bigView != null) {
                        bigView.setImageViewResource(R.id.pause,
                                R.drawable.play_noti);
                        smallView.setImageViewResource(R.id.pause1,
                                R.drawable.play_noti);
                        widgetView.setImageViewResource(R.id.pause2,
                                R.drawable.play_noti);
                        if (foregroundShown) {
                            notificationManager.notify(1, notification);
                        }
                    }
                    // With playState 0, the next notification rebuild draws the play icon.
                    playState = 0;
                    try {
                        listener.onPauseRequested();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Some error occurred", Toast.LENGTH_SHORT).show();
                        s.a(e);
                    }
                }
            }
        };

        IntentFilter becomingNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered with the plain call because the system sends this broadcast.
        registerReceiver(noisyReceiver, becomingNoisyFilter);


        // On every "incoming_call" broadcast it switches icons and pauses, whether or not anything
        // is playing.
        callReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (bigView != null) {
                    bigView.setImageViewResource(R.id.pause,
                            R.drawable.play_noti);
                    smallView.setImageViewResource(R.id.pause1,
                            R.drawable.play_noti);
                    widgetView.setImageViewResource(R.id.pause2,
                            R.drawable.play_noti);
                    if (foregroundShown) {
                        notificationManager.notify(1, notification);
                    }
                }
                playState = 0;
                // The listener is told after the pause; its exceptions are caught so the pause
                // itself stands.
                pausePlayback();
                try {
                    listener.onPauseRequested();
                } catch (Exception e) {
                    s.a(e);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("incoming_call");
        registerAppReceiver(callReceiver, filter);

        // Ringing and off-hook both become an in-package "incoming_call" broadcast. Idle sends
        // nothing, so playback stays paused after a call.
        PhoneStateListener callStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        Intent intent = new Intent("incoming_call");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Intent intent1 = new Intent("incoming_call");
                        intent1.setPackage(getPackageName());
                        sendBroadcast(intent1);
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service no call listener is set, so calls do not pause playback.
        if (tm != null) {
            tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // Only a permanent focus loss acts. Transient losses and all gains are only logged.
        focusListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.i(TAG, "AUDIOFOCUS_GAIN");
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // Focus is given up, and the pause goes through the same "pause" broadcast
                        // as a button press. It is sent only if not paused, so the toggle cannot
                        // turn into a resume.
                        audioManager.abandonAudioFocus(focusListener);
                        if (!paused) {
                            Intent intent1 = new Intent("pause");
                            intent1.setPackage(getPackageName());
                            intent1.putExtra("button", "pause");
                            sendBroadcast(intent1);
                        }
                        Log.e(TAG, "AUDIOFOCUS_LOSS");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        break;
                }
            }
        };

    }


    /**
     * Works only while the notification is shown. It rebuilds all three views from their layouts,
     * attaches them to the existing notification and rebinds the buttons, then lets ArtLoadTask
     * fill in text and art.
     */
    public void refreshNotificationArt(long id) {
        if (foregroundShown) {
            widgetView = new RemoteViews(getPackageName(),
                    R.layout.music_appwidget);

            bigView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_layout_big);
            smallView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_layout_small);
            notification.contentView = smallView;
            notification.bigContentView = bigView;
            setNotificationButtons();
            // The lookups run off the main thread; applyNotificationArt then updates the views and
            // posts the notification.
            ArtLoadTask theTask = new ArtLoadTask();
            theTask.execute(new Long[]{id});

        }
    }

    // configure the player
    public void configurePlayer() {
        //set properties
        player.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        // Together with the partial wake lock set above, the CPU keeps running during playback
        // with the screen off. The music stream ties output to the media volume.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //set listeners
        player.setOnPreparedListener(this);
        // The service itself receives prepared, completion and error callbacks, which drive
        // onPrepared, onCompletion and onError.
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * The list is copied into a new ArrayList, so later changes to the caller's list do not shift
     * indexes. The Song objects are shared, so setId in playCurrent changes the caller's entries
     * too.
     */
    public void setPlaylist(List<Song> passedSongs) {
        playlist = new ArrayList<Song>(passedSongs);
    }

    @Override
    public MusicService getMusicService() {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returning false means the system will not call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Loads playlist[index] into the player and starts asynchronous preparation, records play
     * statistics, and tells the widget provider about the new song. Playback itself starts in
     * onPrepared.
     */
    public void playCurrent() {
        //prepare current song for play
        preparing = 1;
        // A Handler made here is tied to the calling thread's Looper, so this must run on a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                preparing = 0;
            }
        }, 1000);
        // Focus is requested for every track, so the focus listener keeps receiving loss events.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // reset returns the player to the idle state; setDataSource throws IllegalStateException
        // on a player that still holds the previous track.
        player.reset();
        this.songId = playlist.get(index).getId();

        // For real songs the id is looked up again from the file path and written back into the
        // Song, so later reads use the id resolved for that path.
        if (songId > 0) {
            songId = MediaHelper.getSongIdByPath(this, playlist.get(index)
                    .getPath());
            playlist.get(index).setId(songId);
        }

        this.currentTitle = MediaHelper.getSongTitle(
                this.songId, this);

        // With no data path a toast is shown and nothing is prepared; the player stays reset and
        // onPrepared never runs.
        String trackUri = MediaHelper.getDataPath(songId, this);
        if (trackUri == null) {
            Toast.makeText(this, R.string.err_laoding_track, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Uri trackUri1 = Uri.parse(trackUri);
            try {
                player.setDataSource(getApplicationContext(), trackUri1);
                // prepareAsync returns at once; onPrepared is called when the track is ready.
                player.prepareAsync();
                // The index is saved as a decimal string, for example 7 becomes "7".
                AppPrefs.getInstance().setLastPlayed(index + "");

                MediaHelper.addToPlaylist(getContentResolver(), (int)this.songId,
                        0L);
                // The row is created before the first increment, so every play goes through
                // incrementPlayCount. A song only loaded at the end of the list is not a play.
                if (!reachedEnd) {
                    if (MostPlayedDatabase.getInstance(this).getPlayCount(
                            (int)this.songId) < 1) {
                        MostPlayedDatabase.getInstance(this)
                                .insertSong(this.songId + "");
                    }
                    MostPlayedDatabase.getInstance(this).incrementPlayCount(
                            (int)this.songId);
                    RecentlyPlayedDatabase.getInstance(this)
                            .addRecentlyPlayed(this.songId);
                }


                // The provider receives every widget id of this app and the new song id, so it can
                // redraw all widgets.
                Intent intent1 = new Intent(this, MusicAppWidgetProvider.class);
                intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                Bundle b = new Bundle();
                b.putIntArray("appWidgetIds", widgetManager.getAppWidgetIds(
                        new ComponentName(this, MusicAppWidgetProvider.class)));
                b.putLong("id", this.songId);
                intent1.putExtras(b);
                sendBroadcast(intent1);
            } catch (Exception e) {
                // Any exception from setDataSource, prepareAsync, the database calls or the widget
                // broadcast lands here, and the steps after the failing one are skipped.
                Toast.makeText(this, R.string.err_laoding_track, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Media button intents go to the session callbacks first. A play/pause key is then also
     * toggled here directly, and only while the session reports playing or paused.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mediaSession != null) {
            MediaButtonReceiver.handleIntent(mediaSession, intent);

            if ( intent!=null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the key-up event acts, so one press gives one toggle and not two.
                if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == ke.getKeyCode() && ke.getAction() == KeyEvent.ACTION_UP) {
                    // The direction comes from the session's recorded state, not from
                    // player.isPlaying, so updateMediaSession must keep that state current.
                    if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING || mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED) {
                        if(mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                            player.pause();
                        }
                        else {
                            player.start();
                        }
                        updateMediaSession();
                    }
                }
            }

        }

        // START_STICKY makes the system restart the service after it is killed, with a null
        // intent, which the null check above allows for.
        return START_STICKY;
    }

    public void initMediaSession() {

        String MEDIA_SESSION_TAG = "PlayerSession";
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        // The MediaButtonReceiver component is given so that media buttons pressed while the
        // session is inactive can still reach this service.
        mediaSession = new MediaSessionCompat(this, MEDIA_SESSION_TAG, mediaButtonReceiver, null);

        // These flags route hardware media buttons and transport controls to sessionCallback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        long actions = PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_STOP;

        // The player has not been started yet at this point, so the session begins in the paused
        // state.
        int state = player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

        PlaybackStateCompat.Builder playBackStateBuilder = new PlaybackStateCompat.Builder().setActions(actions);
        // Position 0 and speed 0, as nothing is playing yet.
        playBackStateBuilder.setState(state, 0L, 0.0F);
        playbackState = playBackStateBuilder.build();

        mediaSession.setPlaybackState(playbackState);


        // sessionCallback is set in its field initializer, which runs during construction, so it
        // is already non-null when onCreate calls this.
        mediaSession.setCallback(sessionCallback);
        // audioManager is set only here; playCurrent and resumePlayback would fail if this had not
        // run.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mediaSession.setActive(true);
    }

    public void updateMediaSession() {
        // The state is read from the player itself, so this should run after the player has been
        // started or paused.
        int state = player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

        // Art is added only when a bitmap exists and has a config; otherwise only artist and title
        // are replaced and any art already on the builder stays.
        if (albumArt != null && albumArt.getConfig() != null)
            metadataBuilder
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, MediaHelper.getArtistName(songId, this))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, MediaHelper.getSongTitle(songId, this));
        else {
            metadataBuilder
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, MediaHelper.getArtistName(songId, this))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, MediaHelper.getSongTitle(songId, this));
        }

        mediaSession.setMetadata(metadataBuilder.build());


        // The speed is state - 2. With STATE_PLAYING (3) it is 1.0 and with STATE_PAUSED (2) it is
        // 0.0. The position is always reported as 0.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(state, 0L, state - 2)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .build());
    }

    /**
     * This only moves the index; nothing plays until playCurrent or a skip.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The bitmap is later read by showNotification, updateMediaSession and ArtLoadTask; the views
     * are refreshed only if the notification is shown.
     */
    public void setAlbumArt(Bitmap bm) {
        albumArt = bm;
        refreshNotificationArt(songId);
    }

    // on track completion, continue with the next track
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances only when the task has not been removed and the player reports a position above
        // 0.
        if (!taskRemoved && player.getCurrentPosition() > 0) {
            mp.reset();
            if (repeatMode == 1) {
                // Repeat-one: the index is stepped back so that playNext's increment lands on the
                // same song, for example 4 becomes 3 and playNext makes it 4 again.
                index -= 1;
            }
            // A completion is not a user skip, so the notification is rebuilt and playNext stops
            // at the end unless repeatMode is 2.
            skipping = false;
            completed = true;
            playNext();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //remove service from foreground and stop
        super.onTaskRemoved(rootIntent);
        // Set first so that a completion arriving during shutdown does not start the next track.
        taskRemoved = true;
        pausePlayback();
        Intent intent = new Intent(this, MusicAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        Bundle b = new Bundle();
        b.putString("pause", "play");
        intent.putExtras(b);
        sendBroadcast(intent);
        // The notification goes with the foreground state, and stopSelf ends the service, which
        // triggers onDestroy.
        stopForeground(true);
        stopSelf();
        foregroundShown = false;
    }

    // on error, reset the player
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // reset returns the player to idle, so the next playCurrent can set a new data source.
        mp.reset();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    //on prepare just play
    @Override
    public void onPrepared(MediaPlayer mp) {
        // At the end of the list the first song is only loaded, paused.
        if (reachedEnd) {
            // reachedEnd is consumed here, and paused is set so that the next "pause" action
            // resumes the cued song.
            reachedEnd = false;
            paused = true;
        } else {
            mp.start();
        }
        // Either way the notification is refreshed for the newly prepared song.
        postNotificationUpdate();
    }

    public void postNotificationUpdate() {
        // Removing the pending runnable first collapses a burst of requests into a single
        // showNotification.
        handler.removeCallbacks(notifyRunnable);
        handler
                .post(notifyRunnable);
    }

    /**
     * Created while the service is constructed, so notifyRunnable runs on that thread's Looper,
     * normally the main thread.
     */
    final Handler handler = new Handler();
    Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            showNotification();
        }
    };

    public void showNotification() {

        Intent notIntent = new Intent(this, MainActivity.class);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tapping the notification opens MainActivity. CLEAR_TOP reuses an existing instance
        // instead of stacking a new one.
        PendingIntent pendInt = PendingIntent.getActivity(this, 0,
                notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The views are rebuilt when no notification is shown yet or when the change is not a
        // skip. During a skip with the notification up, nothing here changes except clearing
        // skipping.
        if (!foregroundShown || !skipping) {
            String songTitle = MediaHelper.getSongTitle(songId, this);
            String albumName = MediaHelper.getAlbumName(songId, this);
            String artistName = MediaHelper.getArtistName(songId, this);

            bigView.setInt(R.id.notification_layout, "setBackgroundColor",
                    backgroundColor);
            smallView.setInt(R.id.notification_layout_small,
                    "setBackgroundColor", backgroundColor);
            bigView.setTextViewText(R.id.title, songTitle);
            bigView.setTextViewText(R.id.song_artist, artistName);
            bigView.setTextViewText(R.id.album, albumName);
            bigView.setImageViewBitmap(R.id.img, albumArt);

            smallView.setTextViewText(R.id.title1, songTitle);
            smallView.setTextViewText(R.id.song_artist1, artistName);
            smallView.setImageViewBitmap(R.id.img1, albumArt);

            // Icon choice: playState 1 shows pause, anything else shows play.
            if (playState == 1) {
                bigView.setImageViewResource(R.id.pause,
                        R.drawable.pause_noti);
                smallView.setImageViewResource(R.id.pause1,
                        R.drawable.pause_noti);
            } else {
                bigView.setImageViewResource(R.id.pause,
                        R.drawable.play_noti);
                smallView.setImageViewResource(R.id.pause1,
                        R.drawable.play_noti);
            }
            // The shared builder is reused, so settings from earlier builds remain unless they are
            // set again.
            notification = notificationBuilder
                    .setContentIntent(pendInt)
                    .setSmallIcon(getSmallIconRes())
                    .setTicker(currentTitle)
                    .setOngoing(true)
                    .setContentTitle("Playing")
                    .setStyle(
                            new Notification.BigTextStyle().bigText("Song App"))
                    .setContentText(currentTitle)
                    .setPriority(Notification.PRIORITY_MAX).build();

            // The custom views replace the builder's standard layout for the collapsed and
            // expanded forms.
            notification.contentView = smallView;
            notification.bigContentView = bigView;
            notification.contentIntent = pendInt;
            setNotificationButtons();
            // Using the same id each time replaces the notification instead of adding a second
            // one.
            startForeground(notificationId, notification);
            foregroundShown = true;
        }
        // Always cleared, so a skip holds back only the next notification update.
        skipping = false;
    }

    /**
     * Points the notification's pause, next, previous and close buttons at the service's actions.
     */
    private void setNotificationButtons() {
        Intent pauseintent = new Intent("pause");
        pauseintent.setPackage(getPackageName());
        pauseintent.putExtra("button", "pause");
        // All four PendingIntents share request code 100 but have different actions, so
        // Intent.filterEquals treats them as separate. FLAG_UPDATE_CURRENT refreshes their extras.
        PendingIntent pausepending = PendingIntent.getBroadcast(this, 100,
                pauseintent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The same view ids exist in both layouts, so one PendingIntent serves both.
        bigView.setOnClickPendingIntent(R.id.pause_parent, pausepending);
        smallView.setOnClickPendingIntent(R.id.pause_parent, pausepending);

        Intent forwardintent = new Intent("forward");
        forwardintent.setPackage(getPackageName());
        forwardintent.putExtra("button", "forward");
        PendingIntent forwandpending = PendingIntent.getBroadcast(this,
                100, forwardintent, PendingIntent.FLAG_UPDATE_CURRENT);

        bigView.setOnClickPendingIntent(R.id.forward_parent, forwandpending);
        smallView
                .setOnClickPendingIntent(R.id.forward_parent, forwandpending);

        Intent previousintent = new Intent("previous");
        previousintent.setPackage(getPackageName());
        previousintent.putExtra("button", "previous");
        PendingIntent previouspending = PendingIntent.getBroadcast(this,
                100, previousintent, PendingIntent.FLAG_UPDATE_CURRENT);

        bigView.setOnClickPendingIntent(R.id.previous_parent,
                previouspending);
        smallView.setOnClickPendingIntent(R.id.previous_parent,
                previouspending);

        Intent quitintent = new Intent("end");
        quitintent.setPackage(getPackageName());
        quitintent.putExtra("button", "end");
        PendingIntent quitpending = PendingIntent.getBroadcast(this, 100,
                quitintent, PendingIntent.FLAG_UPDATE_CURRENT);

        bigView.setOnClickPendingIntent(R.id.end_parent, quitpending);
        smallView.setOnClickPendingIntent(R.id.end_parent, quitpending);
    }

    @SuppressWarnings("deprecation")
    private int getSmallIconRes() {

        // From Lollipop the system draws small icons from their alpha channel only, so a separate
        // status-bar icon is used there.
        boolean post_lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        int icon = (post_lollipop) ? R.drawable.ic_stat_logo_sil :
                R.drawable.logo;

        return icon;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and later dynamic receivers must declare whether they are exported; not
        // exported limits them to this app's broadcasts, which is why every sender sets the
        // package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public int getPosition() {
        int position = 0;
        // If the player throws, for example in a state that has no position, 0 is returned instead
        // of an exception.
        try {
            position = this.player.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return position;
    }

    public int getDuration() {
        // In milliseconds; MediaPlayer only knows it once a track is prepared.
        return this.player.getDuration();
    }

    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    public void pausePlayback() {
        // Only paused is changed here. Callers that need the play icon on a rebuild set playState
        // to 0 themselves.
        this.player.pause();
        paused = true;
    }

    public void seekTo(int position) {
        this.player.seekTo(position);
    }

    public void resumePlayback() {
        // Focus is requested before start, so the focus listener sees later losses.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        this.player.start();
        paused = false;
        playState = 1;
    }

    public void stopPlayback() {
        // After stop the player needs a new prepare before it can start, and the inactive session
        // stops receiving media buttons.
        this.player.stop();
        mediaSession.setActive(false);
    }

    //skip to previous track
    public synchronized void playPrevious() {

        // Wraps backwards, for example with 5 entries index 0 becomes -1 and then 4. Shuffle is
        // not used here.
        index--;
        if (index < 0) {
            index = playlist.size() - 1;
        }
        // False only for an empty playlist, where the wrap gives -1.
        if (index >= 0) {

            songId = playlist.get(index).getId();

            // The recursive call over an entry that is no song plays the one before it, while the
            // list holds a song at all.
            if (songId <= 0) {
                for (Song song : playlist) {
                    if (song.getId() > 0) {
                        playPrevious();
                        break;
                    }
                }
                return;
            }


                // Loads the entry, then reports the new index as a string, for example "3".
                playCurrent();
                if (listener != null) {
                    listener.onSongChanged(index + "");
                }



        }
    }

    /**
     * Selects the next index, either a queued entry, the next entry in order with wrap or
     * end-of-list handling, or a random song, and plays it. Like playPrevious it is synchronized,
     * so concurrent skips do not interleave on index.
     */
    public synchronized void playNext() {



        // A queued entry stored in preferences takes precedence over order and shuffle; it is
        // played once and then cleared.
        if (AppPrefs.getInstance().getQueue() != null && AppPrefs.getInstance().getQueue().length() > 0) {
            // The stored values must be decimal integers; anything else makes parseInt throw
            // NumberFormatException.
            index = Integer.parseInt(AppPrefs.getInstance().getQueue());
            songId = Integer.parseInt(AppPrefs.getInstance().getId());
            playCurrent();
            if (listener != null) {
                listener.onSongChanged(index + "");
            }
            AppPrefs.getInstance().setQueueAndId("", "");
            return;
        }

        if (!shuffle) {

            boolean wrapped = false;

            // Reached at the last index, for example index 4 with 5 entries.
            if (index >= playlist.size() - 1) {
                // Repeat-all or a user skip wraps: index -1 is incremented to 0 below.
                if (repeatMode == 2 || skipping) {
                    // An empty list has nothing to wrap to, so nothing happens.
                    if (playlist.size() == 0) {
                        return;
                    }
                    index = -1;
                    wrapped = true;
                } else {
                    // The list ended naturally. For example with 3 entries and index 2 this holds,
                    // and the first song is loaded but not started.
                    if (playlist.size() == index + 1) {
                        reachedEnd = true;
                        // The first song is only loaded, so the screen shows it as not playing.
                        completed = false;

                        if (playlist.size() != 0) {
                            // If the first entry is not a song, the second one is cued instead.
                            if (playlist.get(0).getId() > 0) {
                                index = 0;
                            } else {
                                index = 1;
                            }
                            songId = playlist.get(index).getId();
                            playCurrent();
                            if (listener != null) {
                                listener.onSongChanged(index + "");
                            }
                            // The widget is told to show the play icon because the cued song is
                            // not playing.
                            Intent intent1 = new Intent(this, MusicAppWidgetProvider.class);
                            intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            Bundle b = new Bundle();
                            b.putString("pause", "play");
                            intent1.putExtras(b);
                            sendBroadcast(intent1);
                        }
                    }
                    return;

                }

            }
            // In the ordered case with index below the last, this moves to the next entry, for
            // example 1 to 2.
            index++;


            songId = playlist.get(index).getId();

            // skip invalid entries; after wrapping around, only try once
            while (songId <= 0) {
                playNext();
                if (wrapped) {
                    return;
                }

            }
            if (songId > 0) {
                songId = MediaHelper.getSongIdByPath(this, playlist.get(index)
                        .getPath());
                playlist.get(index).setId(songId);
            }
            playCurrent();
            if (listener != null) {
                listener.onSongChanged(index + "");
            }


        } else {
            // For example, with 4 entries where entry 0 is not a song and index 2, songs is 3 and
            // the loop draws until it gets 1 or 3.
            int newSong = index;
            int songs = 0;
            for (Song song : playlist) {
                if (song.getId() > 0) songs++;
            }
            // Picks a random song different from the current one, skipping entries that are no
            // song (id 0 or less), as the ordered branch does. With one song the same index
            // replays. An empty playlist makes nextInt(0) throw IllegalArgumentException.
            while ((newSong == index && songs > 1) || (songs > 0 && playlist.get(newSong).getId() <= 0)) {
                newSong = random.nextInt(playlist.size());
            }
            index = newSong;
            playCurrent();
            if (listener != null) {
                listener.onSongChanged(index + "");
            }
        }
    }

    @Override
    public void onDestroy() {
        // The player is stopped before release, and the session is deactivated by stopPlayback
        // before it is released.
        stopPlayback();
        player.release();
        running = false;
        mediaSession.release();
        // Each receiver registered in onCreate is unregistered here; unregisterReceiver throws
        // IllegalArgumentException for one that was never registered.
        unregisterReceiver(actionReceiver);
        unregisterReceiver(callReceiver);
        unregisterReceiver(noisyReceiver);

    }

    /**
     * Only playNext reads shuffle, so the change applies from the next forward step.
     */
    public void toggleShuffle() {

        if (shuffle)
            shuffle = false;
        else
            shuffle = true;
    }

    /**
     * Lets in-process clients that bind get the running service directly.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    public void setListener(PlaybackListener listeners) {
        this.listener = listeners;
    }

    /**
     * onSongChanged receives the new index as a decimal string.
     */
    public interface PlaybackListener {
        public void onSongChanged(String newIndex);

        public void onPauseRequested();

        public void onResumeRequested();
    }

    public PlaybackListener getListener() {
        return listener;
    }


    /**
     * Transport controls are turned into the same in-package broadcasts the notification buttons
     * send, so every control path runs through the action receiver.
     */
    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();

            // onPlay and onPause send the same toggle; the receiver decides from paused whether to
            // pause or resume.
            Intent intent4 = new Intent("pause");
            intent4.setPackage(getPackageName());
            intent4.putExtra("button", "pause");
            sendBroadcast(intent4);
        }

        @Override
        public void onPause() {
            super.onPause();
            Intent intent4 = new Intent("pause");
            intent4.setPackage(getPackageName());
            intent4.putExtra("button", "pause");
            sendBroadcast(intent4);
        }


        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            // Going through the broadcast sets skipping, so the skip is handled the same as a
            // notification button press.
            Intent intent4 = new Intent("previous");
            intent4.setPackage(getPackageName());
            intent4.putExtra("button", "previous");
            sendBroadcast(intent4);

        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Intent intent4 = new Intent("forward");
            intent4.setPackage(getPackageName());
            intent4.putExtra("button", "forward");
            sendBroadcast(intent4);
        }

        // Logs the first key-down of play, pause and play/pause keys, and always returns the
        // default handling, which dispatches to the callbacks above.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String intentAction = mediaButtonEvent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                int keycode = event.getKeyCode();
                int action = event.getAction();
                // Repeated key-down events from a held button are not logged.
                if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
                    switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Log.d("MPS", "KEYCODE_MEDIA_PLAY");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            Log.d("MPS", "KEYCODE_MEDIA_PAUSE");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            Log.d("MPS", "KEYCODE_MEDIA_PLAY_PAUSE");
                            break;
                    }
                }
            }

            // The default handling is what calls onPlay, onPause and the skip callbacks for these
            // keys.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

    };

    /**
     * Looks up song text in doInBackground off the main thread, then updates the notification and
     * widget views in onPostExecute on the main thread.
     */
    class ArtLoadTask extends AsyncTask {
        String songTitle;
        String albumName;
        String artistName;

        @Override
        protected Object doInBackground(Object[] params) {
            // The task is started with a Long[] holding the song id, which is cast back here.
            return loadSongInfo((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the bitmap taken from albumArt.
            applyNotificationArt((Bitmap) result);
        }

        protected Bitmap loadSongInfo(Long... ids) {

            songTitle = MediaHelper.getSongTitle(ids[0],
                    MusicService.this);
            albumName = MediaHelper.getAlbumName(ids[0],
                    MusicService.this);
            artistName = MediaHelper.getArtistName(ids[0],
                    MusicService.this);

            // Art is not loaded by id; the bitmap set through setAlbumArt is used as it is and may
            // be null.
            cachedArt = albumArt;

            return cachedArt;

        }

        protected void applyNotificationArt(Bitmap bitmap) {
            if (paused) {
                // A song cued at the list's end (playState 0) stays paused and shows the play icon.
                int icon = playState == 1 ? R.drawable.pause_noti : R.drawable.play_noti;
                bigView.setImageViewResource(R.id.pause,
                        icon);
                smallView.setImageViewResource(R.id.pause1,
                        icon);
                widgetView.setImageViewResource(R.id.pause2,
                        icon);
                // With playState 1 this clears paused, so the next "pause" action pauses instead
                // of resuming.
                paused = playState != 1;
            }

            Bitmap bitmap2 = null;
            try {
                // Scaled to 200 by 200 pixels. A null or unusable bitmap throws and is caught, and
                // the original bitmap is used below.
                bitmap2 = Bitmap.createScaledBitmap(
                        bitmap, 200,
                        200, true);
            } catch (Exception e) {
                s.a("MusicService: Handled exception","bitmap2 null",e);
            }
            bigView.setInt(R.id.notification_layout,
                    "setBackgroundColor", backgroundColor);
            smallView.setInt(R.id.notification_layout_small, "setBackgroundColor", backgroundColor);

            bigView.setTextViewText(R.id.title, "" + songTitle);
            bigView.setTextViewText(R.id.song_artist,
                    artistName);
            bigView.setTextViewText(R.id.album, albumName);

            // The scaled copy is preferred; otherwise the original bitmap, which may be null, is
            // set.
            if (bitmap2 != null) {
                bigView.setImageViewBitmap(R.id.img, bitmap2);
            } else {
                bigView.setImageViewBitmap(R.id.img, bitmap);

            }
            smallView.setTextViewText(R.id.title1, songTitle);
            smallView.setTextViewText(R.id.song_artist1,
                    artistName);

            if (bitmap2 != null) {
                smallView.setImageViewBitmap(R.id.img1, bitmap2);
            } else {
                smallView.setImageViewBitmap(R.id.img1, bitmap);
            }

            // The notification shows the refreshed views only while it is in the foreground.
            if (foregroundShown) {
                notificationManager.notify(notificationId,
                        notification);
            }



            if (bitmap2 != null) {
                widgetView.setImageViewBitmap(R.id.img2, bitmap2);
            } else {
                widgetView.setImageViewBitmap(R.id.img2, bitmap);
            }
            // These widget views are updated here after the notification has been posted.
            widgetView.setTextViewText(R.id.title, songTitle);
            widgetView.setTextViewText(R.id.song_artist, artistName);
            widgetView.setTextViewText(R.id.album, albumName);

            if (extras != null) {
                extras.getIntArray("appWidgetIds");
            }

        }
    }
}
