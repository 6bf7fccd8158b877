package com.dralavo.kumar.varun.songapp;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.RemoteViews;

import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.activity.SplashActivity;
import com.dralavo.kumar.varun.songapp.database.ArtworkDatabase;
import com.dralavo.kumar.varun.songapp.database.FavoritesDatabase;
import com.dralavo.kumar.varun.songapp.database.MostPlayedDatabase;
import com.dralavo.kumar.varun.songapp.database.RecentlyPlayedDatabase;
import com.dralavo.kumar.varun.songapp.fragment.FolderFragment;
import com.dralavo.kumar.varun.songapp.fragment.MainFragment;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.services.ArtistArtIntentService;
import com.dralavo.kumar.varun.songapp.services.DiscogsService;
import com.dralavo.kumar.varun.songapp.services.MusicService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.wave.music.player.pro.R;

import discogs.DiscogsServer;
import hotchemi.android.rate.AppRate;
import mediaprovider.MediaProvider;

import static org.robolectric.Shadows.shadowOf;

/** The host's part, as Android would play it: the media provider, the player's media, services and the start. */
public class Host {

    /** The Discogs stand-in, one for the whole run. */
    private static DiscogsServer discogs;
    public MediaProvider provider;
    public MusicService musicService;
    public MainActivity activity;
    /** The main screen's lifecycle, as the system drives it. */
    public ActivityController<MainActivity> screen;

    /** Registers the media provider over the audio files of the folder and gives the player their media. */
    public Host(File music) throws Exception {
        resetSingletons();
        provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        provider.scan(music);
        if (discogs == null) discogs = new DiscogsServer(new File("stubs/discogs/artists.json"));
        DiscogsService.baseUrl = discogs.baseUrl();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Each test is a fresh install: the app's process-wide singletons start empty. */
    private static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{ArtworkDatabase.class, FavoritesDatabase.class, MostPlayedDatabase.class,
                RecentlyPlayedDatabase.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ReflectionHelpers.setStaticField(FolderFragment.class, "parentFragment", null);
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        Field initialized = AppPrefs.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(AppPrefs.getInstance(), false);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts SplashActivity, follows it to MainActivity and runs the services they start (the
     * artist lookups the splash starts run before the main screen shows).
     */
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
        runServices();
        screen = Robolectric.buildActivity(MainActivity.class, main).setup();
        activity = screen.get();
        // A device's bass boost starts at strength 0; Robolectric's has none until one is set.
        if (activity.mBassBoost != null) activity.mBassBoost.setStrength((short) 0);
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

    /** Lays the list out on a phone-sized screen and taps its row at this adapter position. */
    public static void clickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.scrollToPosition(position);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Lets the screen draw and animate for a second, as a device's frames would, so the panel settles. */
    public void settle() {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            screen.draw(canvas);
            activity.slidingLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The PendingIntent that a notification or widget sends when its view with this id is tapped. */
    public static PendingIntent clickIntent(RemoteViews views, int viewId) throws Exception {
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(views)) {
            if (!action.getClass().getSimpleName().equals("SetOnClickResponse")) continue;
            Field id = action.getClass().getSuperclass().getDeclaredField("mViewId");
            id.setAccessible(true);
            if (id.getInt(action) != viewId) continue;
            Field response = action.getClass().getDeclaredField("mResponse");
            response.setAccessible(true);
            Object r = response.get(action);
            Field intent = r.getClass().getDeclaredField("mPendingIntent");
            intent.setAccessible(true);
            return (PendingIntent) intent.get(r);
        }
        return null;
    }

    /**
     * A media key pressed and released, as the system delivers it: the MEDIA_BUTTON intent that
     * MediaButtonReceiver hands to the service, and the key routed to the media session's callback.
     */
    public void mediaKey(int keyCode) {
        MediaSessionCompat session = ReflectionHelpers.getField(musicService, "mediaSession");
        MediaSessionManager.RemoteUserInfo system = new MediaSessionManager.RemoteUserInfo("android", 1000, 1000);
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The system passes the session's state on to its controllers.
            shadowOf((MediaController) session.getController().getMediaController())
                    .setPlaybackState(ReflectionHelpers.<PlaybackState>getField(session.getMediaSession(), "mPlaybackState"));
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            musicService.onStartCommand(intent, 0, 1);
            ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchMediaButton",
                    ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, system),
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the view showing this text in the dialog on top (a menu row or a button). */
    public static void tapInDialog(String text) {
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No \"" + text + "\" in the dialog");
        view.performClick();
        idle();
    }

    /** Taps the item with this title in the popup menu on top. */
    public static void tapInPopup(String title) {
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = windows.size() - 1; i >= 0; i--) {
            ListView list = find(windows.get(i), ListView.class);
            for (int p = 0; list != null && p < list.getAdapter().getCount(); p++) {
                Object item = list.getAdapter().getItem(p);
                if (item instanceof MenuItem && title.equals(((MenuItem) item).getTitle().toString())) {
                    list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("No \"" + title + "\" in a popup");
    }

    /** Every text shown in the dialog on top, in order. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Types into the text field of the dialog on top. */
    public static void typeInDialog(String text) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of a list's rows at this view id, top to bottom. */
    public static List<String> texts(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView text = (TextView) holder.itemView.findViewById(id);
            texts.add(text == null ? "" : text.getText().toString());
        }
        return texts;
    }

    /** Reads one tag of an audio file. */
    public static String tag(File file, FieldKey key) throws Exception {
        return AudioFileIO.read(file).getTag().getFirst(key);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the library most tests use into the folder and starts the app on it. */
    public static Host startWithLibrary(File music) throws Exception {
        writeLibrary(music);
        Host host = new Host(music);
        host.start();
        return host;
    }

    /** The library most tests use: four songs by three artists on three albums in two genres. */
    public static void writeLibrary(File folder) throws Exception {
        writeSong(folder, "a", "Blue Train", "John Coltrane", "Blue Train", "Jazz", "1957", "1");
        writeSong(folder, "b", "Airegin", "Sonny Rollins", "Saxophone Colossus", "Jazz", "1956", "2");
        writeSong(folder, "c", "Come Together", "The Beatles", "Abbey Road", "Rock", "1969", "1");
        writeSong(folder, "d", "Something", "The Beatles", "Abbey Road", "Rock", "1969", "2");
    }

    /** The fragment of this class that the main screen's pager shows. */
    public <T extends Fragment> T tab(Class<T> type) {
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.parent_container);
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("No " + type.getSimpleName());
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
