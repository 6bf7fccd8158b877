/*
 * Robolectric tests drive the Playlists tab through its UI and check both the screen and what the
 * content resolver stores. Before the activity starts, setup writes a temporary music library,
 * gives one file a custom tag and inserts a saved playlist of three songs. Helpers open a row of
 * the playlists list, find the PlaylistFragment that appears as a child fragment, read its row
 * titles and query playlist members back by id. The smart search's AsyncTask is routed to a paused
 * executor, so a test can look at the list before and after the results arrive. The service's
 * playlist and index tell which song is playing.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dralavo.kumar.varun.songapp.Host;
import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.database.FavoritesDatabase;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.services.MusicService;
import com.wave.music.player.pro.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File music;
    private Host host;
    private MainActivity activity;
    private MusicService service;
    /**
     * Id of the "Road Trip" playlist, taken from the last path segment of the Uri the insert
     * returns; tests read its members by this id.
     */
    private long roadTrip;

    /** The library, with a saved playlist "Road Trip" of Come Together, Airegin and Something. */
    @Before
    public void start() throws Exception {
        music = temp.newFolder("music");
        Host.writeLibrary(music);
        AudioFile tagged = AudioFileIO.read(new File(music, "a.mp3"));
        // Gives one file the CUSTOM1 value "cool,,", so the tag search for "cool" has a match;
        // commit writes it to disk before Host is built from the folder.
        tagged.getTag().setField(FieldKey.CUSTOM1, "cool,,");
        tagged.commit();
        host = new Host(music);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        Uri playlist = Host.app().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        roadTrip = Long.parseLong(playlist.getLastPathSegment());
        for (String title : new String[]{"Come Together", "Airegin", "Something"}) {
            // addToPlaylist takes an int audio id, so the long from id() is narrowed.
            MediaHelper.addToPlaylist(Host.app().getContentResolver(), (int) id(title), roadTrip);
        }
        // The activity starts only after the playlist exists, so the Playlists tab already lists
        // it at row 5.
        activity = host.start();
        service = host.musicService;
    }

    /**
     * Returns the _ID of the first media row whose TITLE equals the given title exactly.
     */
    private static long id(String title) {
        Cursor c = Host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.TITLE + "=?", new String[]{title}, null);
        c.moveToFirst();
        return c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
    }

    private PlaylistsFragment playlists() {
        return host.tab(PlaylistsFragment.class);
    }

    /** Opens the Playlists tab's row: 0 smart, 1 recently added, 2 played, 3 most played, 4 favourites, 5 on saved. */
    private PlaylistFragment open(int row) {
        ListView list = (ListView) playlists().getView().findViewById(R.id.activity_stickylistheaders_listview);
        // Position and id both take the row number; no item view is passed.
        list.performItemClick(null, row, row);
        // Lets the click's pending work run before shown() looks for the opened fragment.
        Host.idle();
        return shown();
    }

    /**
     * Returns the first PlaylistFragment among the Playlists tab's child fragments, or null once
     * none is left; the back test relies on that null.
     */
    private PlaylistFragment shown() {
        for (android.support.v4.app.Fragment f : playlists().getChildFragmentManager().getFragments()) {
            if (f instanceof PlaylistFragment) return (PlaylistFragment) f;
        }
        return null;
    }

    private RecyclerView list(PlaylistFragment playlist) {
        return (RecyclerView) playlist.getView().findViewById(R.id.activity_stickylistheaders_listview);
    }

    /**
     * Row titles as a list string, for example "[, Shuffle play, Blue Train, Airegin]", where the
     * smart list starts with an empty-titled row.
     */
    private String rows(PlaylistFragment playlist) {
        return Host.texts(list(playlist), R.id.list_item_sticky_header_media_album_name).toString();
    }

    private String playing() {
        return service.playlist.get(service.index).getTitle();
    }

    private void back() {
        activity.onBackPressed();
        Host.idle();
    }

    /**
     * Titles of the playlist's members, in the order the members cursor returns them.
     */
    private List<String> members(long playlist) {
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                null, null, null, null);
        List<String> titles = new ArrayList<>();
        while (c.moveToNext()) titles.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        return titles;
    }

    private void smartDialog(String from, String to, String tag) {
        smartDialog(from, to, tag, null);
    }

    /**
     * Row 0 opens the smart dialog. The first three EditTexts in view order are taken as
     * from-year, to-year and tag. A genre, when given, is picked by calling the spinner's listener
     * with the adapter position of that name.
     */
    private void smartDialog(String from, String to, String tag, String genre) {
        ListView list = (ListView) playlists().getView().findViewById(R.id.activity_stickylistheaders_listview);
        list.performItemClick(null, 0, 0);
        host.settle();
        if (genre != null) {
            Spinner genres = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class);
            @SuppressWarnings("unchecked")
            int position = ((ArrayAdapter<Object>) genres.getAdapter()).getPosition(genre);
            genres.getOnItemSelectedListener().onItemSelected(genres, null, position, position);
        }
        List<EditText> fields = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        fields.get(0).setText(from);
        fields.get(1).setText(to);
        fields.get(2).setText(tag);
        // Must come before OK is tapped, so the search task that OK starts is queued on the paused
        // executor instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(search);
        Host.tapInDialog(activity.getString(R.string.ok));
    }

    /**
     * Depth-first in child order, so the fields come out in layout order, which smartDialog relies
     * on.
     */
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), fields);
        }
    }

    /** The smart search's background work, held until a test runs it. */
    private final PausedExecutorService search = new PausedExecutorService();

    /**
     * Runs the queued background search, then idles so its results reach the list on the main
     * thread.
     */
    private void awaitSearch() {
        search.runAll();
        Host.idle();
    }

    @Test
    public void smartPlaylistPicksByYearsAndTagAndSavesItsSongs() throws Exception {
        // From 1955 to 1960 with no tag, Blue Train and Airegin match.
        smartDialog("1955", "1960", "");
        search.runAll();
        // The search works in the background and leaves the shown list alone until it hands its results on.
        assertEquals(0, list(shown()).getAdapter().getItemCount());
        Host.idle();
        assertEquals("[, Shuffle play, Blue Train, Airegin]", rows(shown()));

        // Row 2 is Blue Train, after the empty row and Shuffle play.
        Host.clickRow(list(shown()), 2);
        assertEquals("Blue Train", playing());
        // The empty-titled first row opens the dialog that offers to create a playlist from the
        // results.
        Host.clickRow(list(shown()), 0);
        Host.tapInDialog(activity.getString(R.string.create_playlist));
        Host.typeInDialog("Fifties");
        Host.tapInDialog(activity.getString(R.string.create));
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Playlists.NAME + "=?", new String[]{"Fifties"}, null);
        assertTrue(c.moveToFirst());
        long fifties = c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID));
        assertEquals("[Blue Train, Airegin]", members(fifties).toString());
        Cursor order = activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", fifties),
                null, null, null, null);
        order.moveToFirst();
        // The first stored member has PLAY_ORDER 1, so saved order is counted from 1, not 0.
        assertEquals(1, order.getInt(order.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER)));

        back();
        // Tag "cool" across 1900 to 2000 leaves one match; three adapter items are the two leading
        // rows plus Blue Train.
        smartDialog("1900", "2000", "cool");
        awaitSearch();
        assertTrue(rows(shown()).endsWith(", Blue Train]"));
        assertEquals(3, list(shown()).getAdapter().getItemCount());

        back();
        // A song whose tag has no year is still held to the chosen genre.
        AudioFile airegin = AudioFileIO.read(new File(MediaHelper.getDataPath(id("Airegin"), activity)));
        airegin.getTag().deleteField(FieldKey.YEAR);
        airegin.commit();
        // Rock across 1900 to 2000 lists Something and then Come Together, and not Airegin, whose
        // year was just removed.
        smartDialog("1900", "2000", "", "Rock");
        awaitSearch();
        assertEquals("[, Shuffle play, Something, Come Together]", rows(shown()));

        back();
        // A range starting at 1800 is rejected with the invalid-year toast.
        smartDialog("1800", "1960", "");
        assertEquals(activity.getString(R.string.invalid_year), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentlyAddedPlayedMostPlayedAndFavourites() throws Exception {
        ContentValues old = new ContentValues();
        // DATE_ADDED is in seconds; 20 × 24 × 3600 = 1,728,000 seconds puts Something twenty days
        // back, out of the recently added list.
        old.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - 20 * 24 * 3600);
        activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, old,
                MediaStore.Audio.Media.TITLE + "=?", new String[]{"Something"});
        assertEquals("[Come Together, Airegin, Blue Train]", rows(open(1)));
        back();

        RecyclerView songs = (RecyclerView) host.tab(SongListFragment.class).getView().findViewById(R.id.activity_stickylistheaders_listview);
        // Row 3 is played twice and row 2 once; the played and most played lists then both expect
        // Come Together before Blue Train.
        for (int row : new int[]{2, 3, 3}) {
            Host.clickRow(songs, row);
            host.settle();
        }
        assertEquals("[Come Together, Blue Train]", rows(open(2)));
        back();
        assertEquals("[Come Together, Blue Train]", rows(open(3)));
        back();
        // Come Together is made a favourite and then deleted from the media store; the played and
        // most played lists must then drop it.
        FavoritesDatabase.getInstance(activity).addFavorite(id("Come Together"));
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.TITLE + "=?", new String[]{"Come Together"});
        assertEquals("[Blue Train]", rows(open(3)));
        back();
        assertEquals("[Blue Train]", rows(open(2)));
        back();

        FavoritesDatabase.getInstance(activity).addFavorite(id("Airegin"));
        FavoritesDatabase.getInstance(activity).addFavorite(id("Something"));
        // Row 4 lists the favourites that still exist as songs, with Shuffle play first and no
        // empty row.
        PlaylistFragment favourites = open(4);
        assertEquals("[Shuffle play, Something, Airegin]", rows(favourites));
        Host.clickRow(list(favourites), 0);
        // Shuffle play queues both listed favourites.
        assertEquals(2, service.playlist.size());
        assertTrue(service.isPlaying() || service.playlist.get(service.index).getId() > 0);

        // A long press on row 1 (Something) offers removal; afterwards the favourites database
        // holds a single entry.
        list(favourites).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Host.idle();
        Host.tapInDialog(activity.getString(R.string.remove_from_playlist));
        assertEquals("[Shuffle play, Airegin]", rows(favourites));
        assertEquals(1, FavoritesDatabase.getInstance(activity).getFavorites().size());
    }

    /**
     * Reaches the ItemTouchHelper callback through the private fields touchHelper and mCallback,
     * so tests call onMove and onSwiped without gestures.
     */
    private ItemTouchHelper.Callback touch(PlaylistFragment playlist) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(playlist, "touchHelper"), "mCallback");
    }

    @Test
    public void savedPlaylistPlaysSortsReordersAndRemoves() {
        PlaylistFragment playlist = open(5);
        assertEquals("[Shuffle play, Airegin, Come Together, Something]", rows(playlist));
        Host.clickRow(list(playlist), 2);
        // Row 2, after Shuffle play, is Come Together.
        assertEquals("Come Together", playing());
        Host.clickRow(list(playlist), 0);
        // Shuffle play queues all three members.
        assertEquals(3, service.playlist.size());

        // The Shuffle play row's overflow menu sorts the list; the Z-A order stays after
        // reopening, while the last-sort preference stays "none".
        list(playlist).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.expanded_menu).performClick();
        Host.tapInPopup("Sort Z-A");
        assertEquals("[Shuffle play, Something, Come Together, Airegin]", rows(playlist));
        assertEquals("none", AppPrefs.getInstance().getLastSort());
        back();
        assertEquals("[Shuffle play, Something, Come Together, Airegin]", rows(open(5)));
        assertEquals("none", AppPrefs.getInstance().getLastSort());
        back();

        playlist = open(5);
        // Starting from Z-A [Something, Come Together, Airegin], Airegin moves from row 3 to row
        // 2, then from row 2 to row 1, giving [Airegin, Something, Come Together]; reopening shows
        // the same order, so the move is kept.
        for (int row = 3; row > 1; row--) {
            rows(playlist);
            touch(playlist).onMove(list(playlist), list(playlist).findViewHolderForAdapterPosition(row),
                    list(playlist).findViewHolderForAdapterPosition(row - 1));
        }
        assertEquals("[Shuffle play, Airegin, Something, Come Together]", rows(playlist));
        back();
        playlist = open(5);
        assertEquals("[Shuffle play, Airegin, Something, Come Together]", rows(playlist));

        // A left swipe on row 3 (Come Together) removes it from the list and from the stored
        // playlist, and it stays gone after reopening.
        touch(playlist).onSwiped(list(playlist).findViewHolderForAdapterPosition(3), ItemTouchHelper.LEFT);
        assertEquals("[Shuffle play, Airegin, Something]", rows(playlist));
        assertFalse(members(roadTrip).contains("Come Together"));
        back();
        assertEquals("[Shuffle play, Airegin, Something]", rows(open(5)));
    }

    @Test
    public void backReturnsToTheListAndLongPressRenamesOrDeletes() {
        open(5);
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.parent_container);
        // While a playlist is open, the main tab bar is hidden; back restores it and turns paging
        // on again.
        assertEquals(View.GONE, main.tabLayout.getVisibility());
        back();
        assertEquals(null, shown());
        assertEquals(View.VISIBLE, main.tabLayout.getVisibility());
        assertTrue(ReflectionHelpers.<Boolean>getField(main.viewPager, "pagingEnabled"));

        ListView list = (ListView) playlists().getView().findViewById(R.id.activity_stickylistheaders_listview);
        // A long press on row 5, the saved playlist, opens rename and delete options.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 5, 5);
        Host.tapInDialog(activity.getString(R.string.rename));
        Host.typeInDialog("Long Drive");
        // The rename label is tapped again, this time in the naming dialog, to confirm the new
        // name.
        Host.tapInDialog(activity.getString(R.string.rename));
        assertTrue(playlists().playlistIds.containsValue("Long Drive"));
        // Renaming keeps all three members.
        assertEquals(3, members(roadTrip).size());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 5, 5);
        Host.tapInDialog(activity.getString(R.string.delete_playlist));
        // Deleting empties the tab's id map and leaves no playlist rows in the store.
        assertTrue(playlists().playlistIds.isEmpty());
        assertEquals(0, activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null, null, null, null).getCount());
    }
}
