/*
 * Draws the home-screen player widget and turns its button taps into broadcasts for the music
 * service. A tap comes back to onReceive as an update intent with an "act" extra, and
 * relayBroadcast resends it as a broadcast whose action is that extra, starting MusicService first
 * if it is not running. Other update intents carry a "pause" state, or a song "id" and an "exit"
 * value. onReceive copies these into fields and then calls onUpdate, which draws them into every
 * widget and clears the one-shot fields.
 */
package com.dralavo.kumar.varun.songapp.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.services.MusicService;
import com.wave.music.player.pro.R;

public class MusicAppWidgetProvider extends AppWidgetProvider {

    private static final String TAG = MusicAppWidgetProvider.class.getName();

    /**
     * Rebuilt at the start of each onUpdate and shared by every widget id in that pass.
     */
    RemoteViews remoteViews;
    /**
     * Song to draw on the next onUpdate, where 0 means none. onUpdate resets it to 0 once drawn,
     * so it acts only once.
     */
    long songId = 0;
    /**
     * Starts true, so the button shows the pause icon unless a "pause" state of "play" or a
     * non-"exit" exit value turns it off.
     */
    boolean playing = true;
    // The song last drawn, which a play state broadcast draws again under its new button. Static,
    // as each broadcast reaches a new provider instance.
    static long shownSongId = 0;
    /**
     * Taken from the "exit" extra. "exit" puts placeholder text and the default image back; any
     * other non-null value only switches to the play icon.
     */
    private String exitAction = null;
    boolean verbose = true;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.music_appwidget);
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // A song to draw takes precedence: when songId is set, the exit value is not looked at
            // in this pass.
            if (songId != 0) {

                long album = Long.parseLong(MediaHelper.getAlbumId(songId, context));
                Uri artUri = ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"), album);

                remoteViews.setImageViewUri(R.id.img2, artUri);
                remoteViews.setTextViewText(R.id.title, MediaHelper.getSongTitle(songId, context));
                remoteViews.setTextViewText(R.id.album, MediaHelper.getAlbumName(songId,context));
                remoteViews.setTextViewText(R.id.song_artist, MediaHelper.getArtistName(songId, context));
                remoteViews.setImageViewResource(R.id.pause2, R.drawable.pause_noti);

                // shownSongId is kept so a later pause broadcast can redraw this song; songId is
                // cleared so the song is drawn only once.
                shownSongId = songId;
                songId = 0;
            } else if (exitAction != null) {
                if (exitAction.equals("exit")) {
                    remoteViews.setTextViewText(R.id.title, "Title");
                    remoteViews.setTextViewText(R.id.album, "Album");
                    remoteViews.setTextViewText(R.id.song_artist, "Artist");
                    remoteViews.setImageViewResource(R.id.pause2, R.drawable.pause_noti);
                    remoteViews.setImageViewResource(R.id.img2, R.drawable.def_icon);


                } else {
                    remoteViews.setImageViewResource(R.id.pause2, R.drawable.play_noti);
                    playing = false;
                }
                // Cleared so this exit value is applied only once.
                exitAction = null;

                Log.i(TAG, "" + verbose);

            }

            // The icon set here overrides any set above, so the button always ends up following
            // playing.
            if (playing) {
                remoteViews.setImageViewResource(R.id.pause2, R.drawable.pause_noti);
            } else {
                remoteViews.setImageViewResource(R.id.pause2, R.drawable.play_noti);
            }

            // Register an onClickListener
            Intent intent = new Intent(context, MusicAppWidgetProvider.class);

            // Taps come back to this provider as update intents, and the "act" extra tells
            // onReceive to relay them instead of redrawing.
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            Bundle b = new Bundle();
            b.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            b.putString("act", "pause");
            intent.putExtras(b);
            // The request codes 3, 0, 1 and 2 are all different. Otherwise these broadcasts, which
            // match on component and action, would share one PendingIntent, and
            // FLAG_UPDATE_CURRENT would overwrite its "act" extra.
            PendingIntent pisp = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent intent1 = new Intent(context, MusicAppWidgetProvider.class);

            intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            Bundle b1 = new Bundle();
            b1.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            b1.putString("act", "forward");
            intent1.putExtras(b1);

            PendingIntent pisp1 = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent intent2 = new Intent(context, MusicAppWidgetProvider.class);

            intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            Bundle b2 = new Bundle();
            b2.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            b2.putString("act", "previous");
            intent2.putExtras(b2);

            PendingIntent pisp2 = PendingIntent.getBroadcast(context, 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent intent3 = new Intent(context, MainActivity.class);
            // Tapping the album art or the text area opens MainActivity.
            PendingIntent pisp3 = PendingIntent.getActivity(context, 2, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.pause_widget, pisp);
            remoteViews.setOnClickPendingIntent(R.id.forward_widget, pisp1);
            remoteViews.setOnClickPendingIntent(R.id.previous_widget, pisp2);
            remoteViews.setOnClickPendingIntent(R.id.img2, pisp3);
            remoteViews.setOnClickPendingIntent(R.id.text_layout, pisp3);


            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        }


    }

    @Override
    public void onReceive(final Context context, Intent intent) {


        // super.onReceive is not called, so the system's own update broadcasts also end up here.
        // They carry neither "act" nor "pause", so they fall into the last branch with id 0 and
        // redraw the widget in its current state.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

            Bundle extras = intent.getExtras();
            if (extras != null) {

                if (extras.containsKey("act")) {

                    // If the service is not running, it is started and the relay is posted one
                    // second later on a Handler, giving the new service time before the broadcast
                    // goes out.
                    if (!MusicService.running) {
                        context.startService(new Intent(context, MusicService.class));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                relayBroadcast(extras, context);
                            }
                        }, 1000);
                    } else {
                        relayBroadcast(extras, context);
                    }
                } else if (extras.containsKey("pause")) {

                    String state = extras.getString("pause");

                    // A state of "play", in any case, means playback is paused, so the play icon
                    // is shown; any other value, including null, shows the pause icon.
                    if (state != null && state.equalsIgnoreCase("play")) {
                        playing = false;
                    } else {
                        playing = true;
                    }
                    // A shown song no longer in the library has no album id: no song is drawn then.
                    songId = MediaHelper.getAlbumId(shownSongId, context) != null ? shownSongId : 0;
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext()); //Get the instance of AppWidgetManager for the application
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), MusicAppWidgetProvider.class));
                    if (appWidgetIds != null && appWidgetIds.length > 0) {

                        //AppWidgetManager has no onUpdate() method, so we call the AppWidgetProvider onUpdate() method with required parameters

                        onUpdate(context, appWidgetManager, appWidgetIds);
                    }
                } else {

                    // getLong returns 0 when "id" is absent, so no song is drawn; "exit" may be
                    // null, which leaves the exit branch unused.
                    songId = extras.getLong("id");
                    exitAction = extras.getString("exit");
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext()); //Get the instance of AppWidgetManager for the application
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), MusicAppWidgetProvider.class));
                    if (appWidgetIds != null && appWidgetIds.length > 0) {

                        //AppWidgetManager has no onUpdate() method, so we call the AppWidgetProvider onUpdate() method with required parameters

                        onUpdate(context, appWidgetManager, appWidgetIds);
                    }
                }
            }

        }

    }

    /**
     * Sends a broadcast whose action is the "act" value, such as "forward" or "previous". It
     * carries only the widget ids and drops the rest of the extras.
     */
    public void relayBroadcast(Bundle extras, Context context) {

        Intent i = new Intent(extras.getString("act"));
        Bundle bundle = new Bundle();

        bundle.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        i.putExtras(bundle);
        context.sendBroadcast(i);


    }
}
