/*
 * Plays songs through the app's own controls and its outside entry points, then checks the music
 * service's state and what the screen, notification and home-screen widget show. Each test starts
 * from a fresh temporary library through Host. Time moves only when the main looper is advanced,
 * so a song's end is reached by idling 61 s. Some tests read the service's playlist, index,
 * repeatMode, shuffle and skipping fields, and some set them directly to steer a case.
 */
package com.dralavo.kumar.varun.songapp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.Host;
import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.database.MostPlayedDatabase;
import com.dralavo.kumar.varun.songapp.database.RecentlyPlayedDatabase;
import com.dralavo.kumar.varun.songapp.fragment.SongListFragment;
import com.dralavo.kumar.varun.songapp.receivers.MusicAppWidgetProvider;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.malinskiy.materialicons.Iconify;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.wave.music.player.pro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File music;
    private Host host;
    private MainActivity activity;
    private MusicService service;

    @Before
    public void start() throws Exception {
        music = temp.newFolder("music");
        host = Host.startWithLibrary(music);
        activity = host.activity;
        service = host.musicService;
    }

    private RecyclerView songsList() {
        return (RecyclerView) host.tab(SongListFragment.class).getView()
                .findViewById(R.id.activity_stickylistheaders_listview);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String playing() {
        // The title at the service's current index, which is what the player holds.
        return service.playlist.get(service.index).getTitle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /** Plays the Songs tab's row (1 Airegin, 2 Blue Train, 3 Come Together, 4 Something). */
    private void play(int row) {
        Host.clickRow(songsList(), row);
        host.settle();
    }

    /**
     * Advances the paused main looper's clock and runs everything due in that span, so the
     * playback position and timed callbacks move without real waiting.
     */
    private void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapOnASongPlaysItAndShowsThePanel() {
        play(2);

        String path = new File(music, "a.mp3").getAbsolutePath();
        // The player must get the file's path as its data source.
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
        assertTrue(service.isPlaying());
        assertEquals(PanelState.COLLAPSED, activity.slidingLayout.getPanelState());
        assertEquals("Blue Train", text(R.id.song_title1));
        assertEquals("John Coltrane", text(R.id.song_artist1));
        // Starting a song counts one play and puts it first in recently played.
        assertEquals(1, MostPlayedDatabase.getInstance(activity).getPlayCount((int) service.songId));
        assertEquals(service.songId, RecentlyPlayedDatabase.getInstance(activity).getRecentlyPlayed().get(0).getId());
    }

    @Test
    public void shufflePlayRowPlaysTheWholeListFromItsFirstSong() {
        // Row 0 is the shuffle row: all four songs are queued from index 0, and the panel title
        // must match whichever song is there.
        play(0);

        assertEquals(4, service.playlist.size());
        assertEquals(0, service.index);
        assertTrue(service.isPlaying());
        assertEquals(playing(), text(R.id.song_title1));
    }

    @Test
    public void panelExpandsAndItsButtonsControlPlayback() {
        play(2);
        click(R.id.parent);
        host.settle();
        assertEquals(PanelState.EXPANDED, activity.slidingLayout.getPanelState());

        click(R.id.play_layout);
        assertFalse(service.isPlaying());
        click(R.id.play_layout);
        assertTrue(service.isPlaying());

        click(R.id.forward);
        // skipping is cleared by hand after each skip, before the next skip is clicked.
        service.skipping = false;
        assertEquals("Come Together", playing());
        click(R.id.previous);
        service.skipping = false;
        assertEquals("Blue Train", playing());
        // Previous from the first song plays the last one once.
        click(R.id.previous);
        service.skipping = false;
        click(R.id.previous);
        assertEquals("Something", playing());
        // Wrapping round to the last song counts a single play.
        assertEquals(1, MostPlayedDatabase.getInstance(activity).getPlayCount((int) service.songId));
    }

    @Test
    public void collapsedHeaderTogglesPlayAndPause() {
        play(2);
        click(R.id.pause_panel);
        assertFalse(service.isPlaying());
        click(R.id.pause_panel);
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekBarFollowsPlaybackAndSeeksWhenDragged() {
        play(2);
        wait(3000);
        // Whole seconds of position; the label may lag one second behind it, so either value
        // passes. Example: 3400 ms gives 3, which accepts 0:03 or 0:02.
        int seconds = service.getPosition() / 1000;
        assertTrue(seconds >= 3);
        assertTrue(text(R.id.time).equals("0:0" + seconds) || text(R.id.time).equals("0:0" + (seconds - 1)));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.timeline);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Calls the listener in the order a drag produces (start, change with fromUser true, stop)
        // to seek to 30000 ms.
        listener.onStartTrackingTouch(seekBar);
        listener.onProgressChanged(seekBar, 30000, true);
        listener.onStopTrackingTouch(seekBar);
        wait(1000);
        assertTrue(service.getPosition() >= 30000);
        // One second later the label shows 0:30 or 0:31.
        assertTrue(text(R.id.time).equals("0:30") || text(R.id.time).equals("0:31"));
    }

    @Test
    public void repeatCyclesOffAllOneAndShuffleToggles() {
        play(2);
        click(R.id.repeat_button);
        // Each press moves repeatMode from 0 to 2, then 1, then back to 0, and a snackbar names
        // the new mode.
        assertEquals(2, service.repeatMode);
        assertEquals(activity.getString(R.string.repeat_all), snackbarText());
        click(R.id.repeat_button);
        assertEquals(1, service.repeatMode);
        click(R.id.repeat_button);
        assertEquals(0, service.repeatMode);
        assertEquals(activity.getString(R.string.repeat_off), snackbarText());

        click(R.id.shuffle_button);
        assertTrue(service.shuffle);
        assertEquals(activity.getString(R.string.shuffle_on), snackbarText());
        click(R.id.shuffle_button);
        assertFalse(service.shuffle);
    }

    private String snackbarText() {
        View bar = activity.findViewById(android.support.design.R.id.snackbar_text);
        return ((TextView) bar).getText().toString();
    }

    @Test
    public void flingOnTheArtSkipsForwardAndBack() {
        play(2);
        View area = activity.findViewById(R.id.swipable_area);
        // A fling from x 600 to 100 goes left and skips forward; 100 to 600 goes back.
        fling(area, 600, 100);
        service.skipping = false;
        assertEquals("Come Together", playing());
        fling(area, 100, 600);
        assertEquals("Blue Train", playing());
    }

    private static void fling(View view, float fromX, float toX) {
        // Down, move and up are sent 10 ms apart at y 300, the move halfway between the ends,
        // making a fast horizontal fling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
        Host.idle();
    }

    @Test
    public void songEndPlaysTheNextAndTheListEndStops() throws Exception {
        play(3);
        // Each song ends within 61 s of looper time; after row 3 comes the last song, which is
        // counted once.
        wait(61000);
        assertEquals("Something", playing());
        assertTrue(service.isPlaying());
        assertEquals(1, MostPlayedDatabase.getInstance(activity).getPlayCount((int) service.songId));

        // The song change's art refresh lands after the cued song is prepared.
        PausedExecutorService art = new PausedExecutorService();
        // AsyncTask work waits in a paused executor until runAll, after the list end has been
        // handled.
        ShadowPausedAsyncTask.overrideExecutor(art);
        wait(61000);
        art.runAll();
        Host.idle();
        assertFalse(service.isPlaying());
        // The first song is loaded, not played: play icons, no count, and one tap plays it.
        assertEquals("Airegin", playing());
        assertEquals(R.drawable.play, shadowOf(((ImageView) activity.findViewById(R.id.pause_activity)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.play_noti, shadowOf(((ImageView) service.notification.bigContentView.apply(Host.app(), null)
                .findViewById(R.id.pause)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.play_noti, shadowOf(((ImageView) service.notification.contentView.apply(Host.app(), null)
                .findViewById(R.id.pause1)).getDrawable()).getCreatedFromResId());
        assertEquals(Iconify.compute("{zmdi-play}").toString(), text(R.id.header_parallax_media_play1));
        // The loaded first song has no play count and is not the latest recently played entry.
        assertEquals(0, MostPlayedDatabase.getInstance(activity).getPlayCount((int) service.songId));
        assertNotEquals(service.songId, RecentlyPlayedDatabase.getInstance(activity).getRecentlyPlayed().get(0).getId());
        // Sending pause_parent's pending intent stands for a tap on the notification.
        Host.clickIntent(service.notification.bigContentView, R.id.pause_parent).send();
        Host.idle();
        assertTrue(service.isPlaying());
        assertEquals("Airegin", playing());
        click(R.id.pause_panel);
        assertFalse(service.isPlaying());
    }

    @Test
    public void songEndFollowsRepeatOneAndShuffle() {
        play(3);
        // repeatMode 1 replays the song that just ended.
        service.repeatMode = 1;
        wait(61000);
        assertEquals("Come Together", playing());
        assertTrue(service.isPlaying());

        service.repeatMode = 0;
        service.shuffle = true;
        // The shuffle's first draw lands on the list's placeholder row, its second on the last song.
        ReflectionHelpers.setField(service, "random", new Random() {
            int draws;

            @Override
            public int nextInt(int bound) {
                return draws++ == 0 ? 0 : bound - 1;
            }
        });
        wait(61000);
        assertTrue(service.isPlaying());
        assertEquals("Something", playing());
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsWorkAfterASkip() throws Exception {
        play(2);
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertNotNull(notification);

        Host.clickIntent(notification.bigContentView, R.id.forward_parent).send();
        host.settle();
        assertEquals("Come Together", playing());

        // The notification built after the skip must have working intents as well.
        Notification now = service.notification;
        Host.clickIntent(now.contentView, R.id.pause_parent).send();
        Host.idle();
        assertFalse(service.isPlaying());
        Host.clickIntent(now.bigContentView, R.id.previous_parent).send();
        Host.idle();
        assertEquals("Blue Train", playing());
        Host.clickIntent(now.bigContentView, R.id.end_parent).send();
        Host.idle();
        // end_parent takes the service out of the foreground.
        assertFalse(service.foregroundShown);
    }

    @Test
    public void widgetShowsTheSongAndItsButtonsWork() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // The widget id returned is used to read the widget's views.
        int id = widgets.createWidget(MusicAppWidgetProvider.class, R.layout.music_appwidget);
        // The host builds the widget anew from each full update, as a launcher does when it starts again.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        play(2);
        // Rebuilt views replace the old ones, so getViewFor is called again after each action.
        View widget = widgets.getViewFor(id);
        assertEquals("Blue Train", ((TextView) widget.findViewById(R.id.title)).getText().toString());

        widget.findViewById(R.id.forward_widget).performClick();
        host.settle();
        assertEquals("Come Together", playing());
        widgets.getViewFor(id).findViewById(R.id.pause_widget).performClick();
        Host.idle();
        assertFalse(service.isPlaying());
        assertEquals("Come Together", ((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.play_noti, shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.pause2))
                .getDrawable()).getCreatedFromResId());
        widgets.getViewFor(id).findViewById(R.id.pause_widget).performClick();
        Host.idle();
        assertTrue(service.isPlaying());
        widgets.getViewFor(id).findViewById(R.id.previous_widget).performClick();
        host.settle();
        assertEquals("Blue Train", playing());
        assertEquals("Blue Train", ((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText().toString());
        widgets.getViewFor(id).findViewById(R.id.img2).performClick();
        // The start is recorded on the application, not the activity.
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // The shown song deleted as the song menu does: a pause tap draws no song and the play button.
        File shown = new File(service.playlist.get(service.index).getPath());
        // The scan broadcast goes out before the delete, then the library reloads without the
        // file.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(shown)));
        assertTrue(shown.delete());
        MusicLibrary.getInstance(activity).loadSongs();
        widgets.getViewFor(id).findViewById(R.id.pause_widget).performClick();
        Host.idle();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.play_noti, shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.pause2))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mediaKeysAndSystemEventsControlPlayback() throws Exception {
        play(2);
        host.mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Come Together", playing());
        service.skipping = false;
        host.mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Blue Train", playing());
        host.mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service.isPlaying());
        host.mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.isPlaying());

        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertFalse(service.isPlaying());

        click(R.id.pause_panel);
        assertTrue(service.isPlaying());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Focus loss is delivered through the listener of the service's last focus request.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.idle();
        assertFalse(service.isPlaying());

        // Unplugged, the app left and playback resumed from the notification: the next song shows pause.
        click(R.id.pause_panel);
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The activity is taken down, so only the service and the notification are left to act.
        host.screen.pause().stop().destroy();
        Host.clickIntent(service.notification.bigContentView, R.id.pause_parent).send();
        Host.idle();
        assertTrue(service.isPlaying());
        // 61 s lets the song end and the next one start; its notification must then show the pause
        // icon.
        wait(61000);
        assertEquals(R.drawable.pause_noti, shadowOf(((ImageView) service.notification.bigContentView.apply(Host.app(), null)
                .findViewById(R.id.pause)).getDrawable()).getCreatedFromResId());
    }

}
